/*
 * Keeps presets as UTF-8 text files of console lines, and their QR confirmation settings as JSON
 * files in a sibling directory, both under the home directory and keyed by preset name. Every
 * preset path comes from presetFile and every directory from dir, so name checks and directory
 * creation happen on each access. Running is left to subclasses through executePreset and
 * executeCommandsContainingIfElse; this class wraps their text reply into a
 * RestPresetCommandResponse. Renaming and deleting move or remove the QR JSON together with the
 * preset file, and zip export and import share the name-plus-.txt entry layout, so an exported zip
 * can be imported back.
 */
package com.valleto.common.services;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valleto.common.domains.Preset;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.rest.RestPresetCommand;
import com.valleto.common.rest.RestPresetCommandResponse;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.Part;

import spark.Request;

/**
 * Presets: named lists of console lines in homeDir/data/presets/&lt;name&gt;.txt, run line by line through
 * the console router (with if/else scripts), exported and imported as zips (.exp), and reachable
 * from QR codes whose confirmation settings are kept in homeDir/data/qrresults/&lt;name&gt;.json.
 */
public abstract class CommonPresetsService extends CommonAbstractService {

    /**
     * Suffix of preset files and of zip entries; stripped again when names are listed or unzipped.
     */
    private static final String EXT = ".txt";

    /** Runs the preset lines, which may hold if/else blocks; returns the collected replies. */
    protected abstract String executeCommandsContainingIfElse(List<String> commands) throws IOException;

    /** Runs "preset load &lt;name&gt;" and returns its reply. */
    protected abstract String executePreset(String presetName);

    public abstract String getLocalIP();

    /**
     * mkdirs runs on every call, so listing and writing work before any preset exists; its result
     * is not checked.
     */
    private File dir(String name) {
        File dir = new File(commonServiceManager.getCommonConfigService().getHomeDir(), "data" + File.separator + name);
        dir.mkdirs();
        return dir;
    }

    private File presetFile(String name) throws AppException {
        // Rejects separators and a leading dot, so a name such as "a/b" or ".cfg" cannot point
        // outside the presets directory or at a hidden file.
        if (Utils.checkNullEmpty(name) || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new AppException("invalidPresetName");
        }
        return new File(dir("presets"), name + EXT);
    }

    public List<String> getPresetNames() {
        List<String> names = new ArrayList<>();
        // list() gives null when the directory cannot be read; that is treated as no presets.
        String[] files = dir("presets").list();
        for (String file : files == null ? new String[0] : files) {
            if (file.endsWith(EXT)) {
                names.add(file.substring(0, file.length() - EXT.length()));
            }
        }
        // Case-insensitive order, e.g. "alpha", "Beta", "gamma" rather than "Beta" first.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public List<String> getPresetCommands(String name) throws IOException, AppException {
        File file = presetFile(name);
        if (!file.exists()) {
            throw new AppException("presetNotFound");
        }
        // Carriage returns are removed first, so files with CRLF endings split into the same lines
        // as LF files.
        return Utils.getValueAsList(new String(Utils.readFile(file), StandardCharsets.UTF_8).replace("\r", ""), "\n");
    }

    public Object addPreset(Preset preset) throws IOException, AppException {
        // presetFile rejects an invalid name before the existence check; an existing name is
        // refused rather than overwritten.
        if (presetFile(preset.getName()).exists()) {
            throw new AppException("duplicatePresetName");
        }
        writePreset(preset.getName(), preset.getCommands());
        return getPresetNames();
    }

    /** Saves the lines; a changed name (oldName) renames the preset. */
    public Object editPreset(Preset preset) throws IOException, AppException {
        // An empty oldName means no rename: the preset is saved under its current name.
        String oldName = Utils.checkNullEmpty(preset.getOldName()) ? preset.getName() : preset.getOldName();
        if (!Utils.checkEquals(oldName, preset.getName())) {
            if (presetFile(preset.getName()).exists()) {
                throw new AppException("duplicatePresetName");
            }
            // The new name is checked for collisions before the old file is deleted; the QR
            // settings file is renamed so the confirmation settings follow the preset, and when
            // there is none, renameTo simply returns false.
            presetFile(oldName).delete();
            File qr = new File(dir("qrresults"), oldName + ".json");
            qr.renameTo(new File(dir("qrresults"), preset.getName() + ".json"));
        }
        writePreset(preset.getName(), preset.getCommands());
        return getPresetNames();
    }

    private void writePreset(String name, List<String> commands) throws IOException, AppException {
        // Lines are joined with "\n" and no trailing newline; null commands give an empty file.
        Utils.saveAsFile(presetFile(name), String.join("\n", commands == null ? new ArrayList<>() : commands)
                .getBytes(StandardCharsets.UTF_8));
    }

    public Object deletePresetByPresetName(String name) throws AppException {
        // Delete results are ignored, so removing a preset that does not exist still returns the
        // name list.
        presetFile(name).delete();
        new File(dir("qrresults"), name + ".json").delete();
        return getPresetNames();
    }

    /** Runs a saved preset; the reply counts as an error when it contains "error". */
    public RestPresetCommandResponse execute(String presetName) {
        RestPresetCommandResponse response = new RestPresetCommandResponse();
        try {
            // Checked here so a missing preset answers "presetNotFound" without being run; an
            // invalid name throws AppException and is answered by the catch below with its
            // message.
            if (!presetFile(presetName).exists()) {
                response.setError(true);
                response.setMessage("presetNotFound");
                return response;
            }
            // The subclass reply text decides the error flag in toResponse.
            return toResponse(executePreset(presetName));
        }
        catch (Exception e) {
            LogManager.logError("Error executing preset " + presetName, e);
            response.setError(true);
            response.setMessage(e.getMessage());
            return response;
        }
    }

    /** Runs command lines edited in the web UI, for the named section of the UI. */
    public RestPresetCommandResponse executeEditedCommands(RestPresetCommand presetCommand, String section) {
        try {
            LogManager.logInfo("Executing edited commands of " + presetCommand.getName() + " from " + section);
            // Text from the editor is split on line breaks after removing carriage returns, as for
            // saved presets.
            List<String> lines = Utils.getValueAsList(presetCommand.getCommand().replace("\r", ""), "\n");
            return toResponse(executeCommandsContainingIfElse(lines));
        }
        catch (Exception e) {
            LogManager.logError("Error executing commands", e);
            RestPresetCommandResponse response = new RestPresetCommandResponse();
            response.setError(true);
            response.setMessage(e.getMessage());
            return response;
        }
    }

    private RestPresetCommandResponse toResponse(String result) {
        RestPresetCommandResponse response = new RestPresetCommandResponse();
        response.setMessage(result);
        // A case-insensitive substring test: replies such as "ERROR: device offline" or "errors:
        // 0" both set the flag, and a null reply counts as success.
        response.setError(result != null && result.toLowerCase().contains("error"));
        return response;
    }

    /**
     * Stores how a QR scan of the preset is confirmed and answers the QR code (base64 PNG) of the
     * preset's URL in result: "url", "qrCode".
     */
    public void saveAndGenerateQRCode(Request req, String preset, String remoteIp, String controlUI,
            String qrConfirmation, int size, Map result) throws IOException, WriterException {
        // Starts from the stored or default data, so keys this request does not set keep their
        // earlier values.
        Map<String, Object> data = getPresetConfirmationData(preset);
        data.put("confirmation", qrConfirmation);
        // Whether a controlUI is given decides the interface type: "QR_RESULT" with one,
        // "STANDARD" without.
        data.put("userInterfaceType", controlUI != null ? "QR_RESULT" : "STANDARD");
        if (controlUI != null) {
            data.put("controlUI", controlUI);
        }
        // successUI and errorUI come from the JSON request body; keys absent or null there keep
        // the stored values.
        Map<String, Object> body = Utils.readJson(req.body(), Map.class);
        for (String page : new String[] { "successUI", "errorUI" }) {
            if (body != null && body.get(page) != null) {
                data.put(page, body.get(page));
            }
        }
        // The settings are written before the QR image is encoded, so a failed encoding still
        // leaves them saved.
        Utils.writeJson(new File(dir("qrresults"), preset + ".json"), data);
        String url = commonServiceManager.getControlUIExecutionService().generatePresetUrl(remoteIp, preset);
        BufferedImage image = MatrixToImageWriter
                .toBufferedImage(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        result.put("url", url);
        // The PNG bytes are base64 encoded so they can travel in a JSON reply next to the URL.
        result.put("qrCode", Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    /** Keys: confirmation (none, static, user_interface), userInterfaceType, controlUI, successUI, errorUI. */
    public Map<String, Object> getPresetConfirmationData(String preset) {
        File file = new File(dir("qrresults"), preset + ".json");
        Map<String, Object> data = new LinkedHashMap<>();
        // Defaults are put first and the file's values override them; a file that cannot be read
        // is logged and the defaults are returned.
        data.put("confirmation", "none");
        data.put("userInterfaceType", "STANDARD");
        try {
            if (file.exists()) {
                data.putAll(Utils.readJson(file, Map.class));
            }
        }
        catch (Exception e) {
            LogManager.logError("Error reading " + file, e);
        }
        return data;
    }

    /** A picture telling that the preset ran ("success") or failed (anything else). */
    public byte[] getPresetConfirmationImage(String preset, String confirmation) throws IOException {
        boolean success = "success".equalsIgnoreCase(confirmation);
        // A 400 by 200 RGB image: green background for success, red otherwise, with the preset
        // name at y 80 and the status at y 130.
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(success ? new Color(0x2E7D32) : new Color(0xC62828));
        g.fillRect(0, 0, 400, 200);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(preset, 20, 80);
        g.drawString(success ? "Success" : "Error", 20, 130);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image has no alpha channel, which suits the JPEG encoding.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public Object exportPresetZip(String name) throws IOException, AppException {
        // A single preset yields a zip with one entry.
        return zip(Arrays.asList(name));
    }

    public Object exportPresets() throws IOException, AppException {
        return zip(getPresetNames());
    }

    private byte[] zip(List<String> names) throws IOException, AppException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                // Each preset becomes one entry named name plus ".txt" with the file's bytes
                // unchanged.
                zip.putNextEntry(new ZipEntry(name + EXT));
                zip.write(Utils.readFile(presetFile(name)));
                zip.closeEntry();
            }
        }
        // The bytes are taken after try-with-resources has closed the zip stream, which writes the
        // zip's central directory; reading them earlier would give an incomplete archive.
        return out.toByteArray();
    }

    /** Imports the first preset of an exported zip under the given name. */
    public Object importPreset(String name, Part part) throws IOException, AppException {
        // Only the first preset in zip order is used (the map keeps entry order); its entry name
        // is ignored, and an existing preset with the given name is overwritten.
        Map<String, byte[]> presets = unzip(part.getInputStream());
        if (presets.isEmpty()) {
            throw new AppException("invalidFile");
        }
        Utils.saveAsFile(presetFile(name), presets.values().iterator().next());
        return getPresetNames();
    }

    /** Imports every preset of a zip; importOption "overwrite" replaces presets of the same name. */
    public Object importAllPresets(String importOption, Part part) throws IOException, AppException {
        Map<String, byte[]> presets = unzip(part.getInputStream());
        if (presets.isEmpty()) {
            throw new AppException("invalidFile");
        }
        for (Map.Entry<String, byte[]> entry : presets.entrySet()) {
            File file = presetFile(entry.getKey());
            // Without "overwrite" existing presets are kept; an entry whose name presetFile
            // rejects throws and ends the import, leaving entries already written in place.
            if (!file.exists() || "overwrite".equalsIgnoreCase(importOption)) {
                Utils.saveAsFile(file, entry.getValue());
            }
        }
        return getPresetNames();
    }

    private Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> presets = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Folder parts of the entry name are dropped, e.g. "backup/Morning.txt" becomes
                // "Morning.txt"; when two folders hold the same file name, the later entry
                // replaces the earlier.
                String name = new File(entry.getName()).getName();
                if (!entry.isDirectory() && name.endsWith(EXT)) {
                    // readAllBytes reads only up to the end of the current entry.
                    presets.put(name.substring(0, name.length() - EXT.length()), zip.readAllBytes());
                }
            }
        }
        return presets;
    }
}
