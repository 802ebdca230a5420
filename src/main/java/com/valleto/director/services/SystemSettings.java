/*
 * Reads and writes controller settings held by the config service and reconciles the stored
 * multicast address prefix with the prefixes that connected devices report. It also starts the
 * restart and reboot commands taken from config on background threads, and packs or unpacks
 * settings files as a zip. Advanced settings are written key by key, then a backup file is created
 * and the config is saved. A multicast change sends a command to each connected device whose
 * prefix differs and queues a reboot for it; devices that already match get their streams or
 * subscriptions refreshed and devicesUpdated signalled. Export names zip entries relative to the
 * home directory's parent, and import unzips into that same parent before the network is
 * reconfigured with the config map read before the import.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Os;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.Stream;
import com.valleto.director.domains.Subscription;
import com.valleto.director.rest.RestMulticastData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * service class responsible for advance settings, multicast settings,
 * restart/reboot of the controller and export/import of settings
 */
public class SystemSettings extends DirectorServiceBase {

    /**
     * returns the advance system settings as json.
     *
     * @return advance system settings. e.g timeout,refresh time
     */
    public String getAdvanceSettings() {

        // Keys are the UI names, not the config keys (for example serial_timeout becomes
        // serialTimeout). setAdvanceSettings reads the same UI names, so a rename on one side must
        // be matched on the other.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("devicesDataRefreshTime", getConfigService().getLongValue("devices.dataRefreshTime"));
        map.put("leaveSubscriptionsSystemStart", getConfigService().getBooleanValue("leaveSubscriptionsSystemStart"));
        map.put("consoleConnections", getConfigService().getLongValue("consoleConnections"));
        map.put("serialTimeout", getConfigService().getLongValue("serial_timeout"));
        map.put("tcpTimeout", getConfigService().getLongValue("tcp_command_timeout"));
        map.put("globalCacheTimeout", getConfigService().getLongValue("gc_command_timeout"));
        map.put("jpgImagePreview", getConfigService().getBooleanValue("jpgImagePreview"));
        map.put("previewCacheInterval", getConfigService().getIntValue("previewCacheInterval"));

        // The map is returned as a JSON string, not as a map.
        return Utils.writeJson(map);
    }

    /**
     * sets the advance settings.
     *
     * @param map
     * @return boolean true/false
     */
    public boolean setAdvanceSettings(Map<String, Object> map) {

        try {
            // Each incoming value is turned into a string and then parsed to long or boolean. Any
            // exception in the block lands in the catch, which returns false. Keys already set
            // before the failing step are not rolled back here.
            getConfigService().setValue("devices.dataRefreshTime", Utils.getLong(Utils.getString(map.get("devicesDataRefreshTime"))), false);
            getConfigService().setValue("leaveSubscriptionsSystemStart", Utils.getBoolean(Utils.getString(map.get("leaveSubscriptionsSystemStart"))), false);
            getConfigService().setValue("consoleConnections", Utils.getLong(Utils.getString(map.get("consoleConnections"))), false);
            getConfigService().setValue("serial_timeout", Utils.getLong(Utils.getString(map.get("serialTimeout"))), false);
            getConfigService().setValue("tcp_command_timeout", Utils.getLong(Utils.getString(map.get("tcpTimeout"))), false);
            getConfigService().setValue("gc_command_timeout", Utils.getLong(Utils.getString(map.get("globalCacheTimeout"))), false);

            // The preview toggle is handled only when the requested value differs from the current
            // one, so sending the same value again neither clears nor re-initialises the preview
            // cache.
            if (getConfigService().getBooleanValue("jpgImagePreview") != Utils.getBoolean(Utils.getString(map.get("jpgImagePreview")))) {
                getConfigService().setValue("jpgImagePreview", Utils.getBoolean(Utils.getString(map.get("jpgImagePreview"))), false);
                // All devices are fetched before the branch, but the list is used only when
                // previews are being turned off.
                List<Device> devices = getDataService().getDevicesByGroup("ALL_DEVICES");
                // This reads back the value just set. False means previews were switched off, so
                // cached previews are deleted and every device's lastUpdated is stamped before a
                // single devicesUpdated call.
                if (!getConfigService().getBooleanValue("jpgImagePreview")) {
                    DirectorServiceManager.getInstance().getPreviewCacheService().deleteAllCachedPreviews();
                    for (Device device : devices) {
                        device.setLastUpdated(new Date());
                    }
                    getDataService().devicesUpdated();
                } else {
                    DirectorServiceManager.getInstance().getPreviewCacheService().initPreviewCache();
                }
            }
            // previewCacheInterval is optional: when the key is absent the stored interval is left
            // as it is, unlike the keys above, which are always written.
            if (map.containsKey("previewCacheInterval")) {
                getConfigService().setValue("previewCacheInterval", Utils.getLong(Utils.getString(map.get("previewCacheInterval"))), false);
            }
            // The backup file is created before saveConfig writes the new values.
            getConfigService().createBackupFile();
            getConfigService().saveConfig();
        } catch (Exception ex) {
            LogManager.logError("Error setting config values from UI");
            return false;
        }
        return true;
    }

    /**
     * if all connected devices share one multicast ip prefix that differs from the director setting,
     * updates the director setting to that prefix
     */
    public void fixMulticastIPPrefix() {
        // Collects the distinct multicast prefixes reported by connected devices and acts only
        // when exactly one distinct value exists. Example: devices report 225 and 225 while the
        // setting is 224, so the set is {225} and the setting becomes 225. With 225 and 226 the
        // set has two values; with no connected devices it is empty; in both cases nothing
        // changes.
        Integer systemMulticastIpPrefix = getConfigService().getIntValue("multicast.rangeStart");
        Set<Integer> deviceMultiPrefixes = new HashSet<Integer>();
        for (Device device : getDataService().getDevices()) {
            if (device.isConnected()) {
                deviceMultiPrefixes.add(Utils.getInt(device.getRawDeviceData().getMulticastPrefix()));
            }
        }
        if (deviceMultiPrefixes.size() == 1) {
            // Copying the set to an array is how its single element is taken out.
            Integer deviceMultiPrefix = (deviceMultiPrefixes.toArray(new Integer[deviceMultiPrefixes.size()]))[0];
            if (!Utils.checkEquals(systemMulticastIpPrefix, deviceMultiPrefix)) {
                LogManager.logInfo("Fixing multicast ip prefix : Updating  Prefix in setting : " + deviceMultiPrefix);
                getConfigService().setValue("multicast.rangeStart", deviceMultiPrefix);
                // After the setting changes, each connected encoder has its streams refreshed and
                // each connected decoder its subscriptions. devicesUpdated is called once per
                // connected device, inside the loop.
                for (Device device : getDataService().getDevices()) {
                    if (device.isConnected()) {
                        if (device.isEncoder()) {
                            getDeviceService().updateStreams(device);
                        } else if (device.isDecoder()) {
                            getDeviceService().updateSubscriptions(device);
                        }
                        device.setLastUpdated(new Date());
                        serviceManager.getDataService().devicesUpdated();
                    }
                }

            }
        }
    }

    /**
     * Sets differentIPPrefix to true if any stream of a connected encoder, or any subscription of
     * a connected decoder, reports isDifferentIPPrefix. The flag is never reset to false.
     */
    public RestMulticastData getMulticastData() {
        RestMulticastData restMulticastData = new RestMulticastData();
        restMulticastData.setMulticastRangeStart(getConfigService().getIntValue("multicast.rangeStart"));
        for (Device device : getDataService().getDevices()) {
            if (device.isConnected()) {
                if (device.isEncoder()) {
                    for (Stream stream : device.getStreams()) {
                        if (stream.isDifferentIPPrefix()) {
                            restMulticastData.setDifferentIPPrefix(true);
                            break;
                        } else if (restMulticastData.isDifferentIPPrefix()) {
                            break;
                        }
                    }
                } else if (device.isDecoder()) {
                    for (Subscription sub : device.getSubscriptions()) {
                        if (sub.isDifferentIPPrefix()) {
                            restMulticastData.setDifferentIPPrefix(true);
                            break;
                        } else if (restMulticastData.isDifferentIPPrefix()) {
                            break;
                        }
                    }
                }
            }

        }
        return restMulticastData;
    }

    /**
     * The value is cast from the map to Integer and must lie between 224 and 239 inclusive, the
     * first-octet range of IPv4 multicast addresses. For example, 240 or 223 throws AppException
     * with the key rangeStartMulticastOutOfRange.
     */
    public boolean setMulticastData(Map<String, Object> map) throws AppException {
        Integer multicastRangeStart = (Integer) map.get("multicastRangeStart");
        if (multicastRangeStart > 239 || multicastRangeStart < 224) {
            throw new AppException("rangeStartMulticastOutOfRange");
        } else {
            // The setting is stored before any device is contacted, so it changes even if every
            // device command fails.
            getConfigService().setValue("multicast.rangeStart", multicastRangeStart);
            // Devices are handled concurrently on a parallel stream, so logging, refreshes and
            // devicesUpdated may run on several threads at once. forEach waits for every device,
            // but the queued reboots may still be pending when this method returns.
            getDataService().getDevices().parallelStream().forEach(device -> {
                if (device.isConnected()) {
                    // Compares the prefix the device currently reports with the newly requested
                    // one.
                    if (!Utils.checkEquals(Utils.getInt(device.getRawDeviceData().getMulticastPrefix()), multicastRangeStart)) {

                        LogManager.logInfo(String.format("Executing multi cast  ip command on device '%s'", device.getIpAddress()) + " - " + device.getName() + " (" + (device.isDecoder() ? "decoder" : "encoder") + ")");
                        try {
                            // A reboot is queued only if the multicast command returns without
                            // throwing. Failures of either step are only logged, and the method
                            // still returns true.
                            serviceManager.getTCPService().executeMulticastIpCommand(device.getIpAddress(), multicastRangeStart);
                            serviceManager.getThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        serviceManager.getDeviceCommunicationService().rebootDevice(device.getMacAddress());
                                    } catch (ConnectionFailedException | CommandFailedException e1) {

                                        LogManager.logInfo(String.format(" Error on Executing (reboot) after  multi cast ip  command on device '%s'", device.getIpAddress()));
                                    }
                                }
                            });
                        } catch (ConnectionFailedException | CommandFailedException e) {
                            LogManager.logInfo(String.format(" Error on Executing multi cast ip  command on device '%s'", device.getIpAddress()));
                        }
                    } else {
                        //same ip prefix
                        LogManager.logInfo("Same Ip Prefix found - " + device.getName() + " (" + (device.isDecoder() ? "decoder" : "encoder") + ")");
                        // A device already on the new prefix is refreshed the same way
                        // fixMulticastIPPrefix does it, without a command or a reboot.
                        if (device.isEncoder()) {
                            getDeviceService().updateStreams(device);
                        } else if (device.isDecoder()) {
                            getDeviceService().updateSubscriptions(device);
                        }
                        device.setLastUpdated(new Date());
                        serviceManager.getDataService().devicesUpdated();
                    }
                }
            });

        }

        // True is returned for any value that passes the range check, whatever happened on the
        // devices.
        return true;

    }

    /**
     * Holds a single entry, "software", set from a constant.
     */
    public Map<String, String> getVersions() {
        Map<String, String> versions = new HashMap<String, String>();
        versions.put("software", DirectorConstants.THUNDER_VERSION);

        return versions;
    }

    /**
     * restarts the controller
     *
     * @return
     */
    public Boolean restartController() {
        // Runs only when the OS family is not Windows. On Windows nothing happens, but true is
        // still returned. Elsewhere the call returns at once and the command from the "restart"
        // config key runs about one second later on a new thread.
        if (!Os.isFamily("windows")) {
            Runtime rt = Runtime.getRuntime();
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    // Failures of the exec are logged on the background thread and never reach the
                    // caller.
                    rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("restart"));
                } catch (Exception e) {
                    LogManager.logError("Error rebooting after network settings changed", e);
                }
            });
            t.start();
        }
        return true;
    }

    /**
     * reboots controller
     *
     * @return
     */
    public Boolean rebootController() {
        if (!Os.isFamily("windows")) {
            Runtime rt = Runtime.getRuntime();
            LogManager.logInfo("Executing reboot");
            Thread t = new Thread(() -> {
                try {
                    int retryCount = 0;
                    // Waits at most 10 × 500 ms = 5 s while an IO script is processing, then runs
                    // the "reboot" command whether or not that processing has finished.
                    while (getConfigService().isIoScriptProcessing() && retryCount < 10) { /*will try IO reboot check for 5sec (10x500ms)*/
                        retryCount++;
                        LogManager.logInfo("Waiting for IO operations to finish before reboot");
                        Thread.sleep(500);
                    }
                    rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("reboot"));
                } catch (Exception e) {
                    LogManager.logError("Error rebooting after network settings changed", e);
                }
            });
            t.start();
        }
        return true;
    }

    /**
     * reboot time of director
     *
     * @return map
     */
    public Map<String, Object> getRebootConfig() {

        Map<String, Object> map = new HashMap<String, Object>();
        // rebootTime is returned as a long here, while importDirectorSettings reads the same key
        // as an int.
        map.put("rebootTime", serviceManager.getConfigService().getLongValue("rebootTime"));
        return map;

    }

    /**
     * Builds the zip in memory from the paths returned by listSettingsFiles. Listed paths that no
     * longer exist are logged and skipped.
     */
    public byte[] exportDirectorSettings() throws IOException {
        File homeDir = new File(serviceManager.getConfigService().getHomeDir());
        ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
        try {
            List<String> fileList = listSettingsFiles();
            for (String file : fileList) { //zipping each file
                File filePath = new File(file);
                if (filePath.exists()) {
                    addFileToZip(zipOutputStream, filePath, homeDir);
                } else {
                    LogManager.logError("File not found " + file);
                }
                zipOutputStream.closeEntry();
            }
            // The zip stream must be closed before the bytes are read so that the zip's trailing
            // directory is written into the buffer.
            zipOutputStream.close();
        } catch (FileNotFoundException ex) {
            LogManager.logError("Error while exporting user data zip", ex);
        } finally {
            zipOutputStream.close();
        }
        // On FileNotFoundException the error is logged and whatever bytes were written so far are
        // returned.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Starts from a fixed set of paths under the home directory and skips paths that do not exist.
     * Files are added as they are, and directories are expanded two levels: direct children, plus
     * the children of child directories. For example, data/presets/x/y.json is listed. A deeper
     * directory is listed as a path, and addFileToZip later walks it recursively, so its contents
     * still reach the zip.
     */
    private List<String> listSettingsFiles() {
        List<String> filesList = new ArrayList<>();
        String homeDir = serviceManager.getConfigService().getHomeDir();
        String[] directories = {homeDir + File.separator + "config.json", homeDir + File.separator + "custom",
            homeDir + File.separator + "data" + File.separator + "presets",
            homeDir + File.separator + "data" + File.separator + "director_data.json",
            homeDir + File.separator + "data" + File.separator + "qrresults",
            homeDir + File.separator + "data" + File.separator + "userVar.json",
            homeDir + File.separator + "data" + File.separator + "globalcache.json",
            homeDir + File.separator + "data" + File.separator + "sendSerial.json",
            homeDir + File.separator + "data" + File.separator + "sendTcp.json",
            homeDir + File.separator + "data" + File.separator + "setListener.json"
        };

        for (String dir : directories) {
            File filePath = new File(dir);
            if (filePath.exists()) {
                if (filePath.isFile()) {
                    filesList.add(filePath.getAbsolutePath());
                }//if
                else if (filePath.isDirectory()) {
                    File[] dirFiles = filePath.listFiles();
                    for (File file : dirFiles) {
                        if (file.isDirectory()) {
                            File[] subDirFiles = file.listFiles();
                            for (File subDirFile : subDirFiles) {
                                filesList.add(subDirFile.getAbsolutePath());
                            }
                        } else {
                            filesList.add(file.getAbsolutePath());
                        }
                    }
                }//elseif
            }//isExist
        }//forloop
        return filesList;
    }

    /**
     * adds files to zip
     *
     * @param zipOutputStream
     * @param file
     * @param homeDir
     */
    private void addFileToZip(ZipOutputStream zipOutputStream, File file, File homeDir
    ) {
        // Recurses into directories and writes each file as one entry. Any exception is logged and
        // swallowed, so one unreadable file does not stop the rest of the export.
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    for (File f : file.listFiles()) {
                        addFileToZip(zipOutputStream, f, homeDir);
                    }
                } else { //File
                    // Example: with home dir /opt/app/director, the parent /opt/app is cut from
                    // /opt/app/director/config.json, leaving /director/config.json and then the
                    // entry director/config.json. Entries therefore start with the home
                    // directory's own name.
                    String filePath = file.getAbsolutePath();
                    // the below snippet shaves off leading '/' or '\\' to have the entry relative to the home dir's parent
                    String entryPath = filePath.substring(homeDir.getParent().length(), filePath.length());
                    if (entryPath.startsWith("/") || entryPath.startsWith("\\")) {
                        entryPath = entryPath.substring(1);
                    }
                    LogManager.logInfo("Export:" + filePath + "\t" + entryPath);
                    ZipEntry entry = new ZipEntry(entryPath);
                    zipOutputStream.putNextEntry(entry);
                    FileInputStream fileInputStream = new FileInputStream(filePath);
                    // Copies in 1024-byte chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fileInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                    fileInputStream.close();
                }
            }
        } catch (Exception ex) {
            LogManager.logError("Error in adding file/folder to zip", ex);
        }

    }

    public Map<String, Object> importDirectorSettings(Part filePart, String fileName) throws IOException {

        // The config map is captured before the upload is unpacked and is later handed to
        // configureNetworkIp.
        Map<String, Object> oldConfigMap = serviceManager.getConfigService().getConfigMap();

        File homeDir = new File(serviceManager.getConfigService().getHomeDir());
        try (InputStream inputStream = filePart.getInputStream();) {
            //creating temp folder 
            File tempFile = new File(homeDir.getParent() + File.separator + "temp");
            if (!tempFile.exists()) {
                tempFile.mkdir();
            }
            File uploadFile = new File(tempFile.getAbsolutePath() + File.separator + fileName);
            // Compares canonical paths so that a name resolving outside the temp folder is
            // rejected. For example, ../x.zip throws IOException before anything is written.
            if (!uploadFile.getCanonicalFile().toPath().startsWith(tempFile.getCanonicalFile().toPath())) {
                throw new IOException("Invalid file name: " + fileName);
            }
            OutputStream out = new FileOutputStream(tempFile.getAbsolutePath() + File.separator + fileName);
            IOUtils.copy(inputStream, out);
            out.flush();
            out.close();
            // Unzips into the home directory's parent, which matches export entry names that begin
            // with the home directory's name.
            serviceManager.getDirectorUpdateService().unZip(tempFile.getAbsolutePath() + File.separator + fileName, homeDir.getParent());
            // If the upload is the only thing in the temp folder, the whole folder is deleted.
            // Otherwise deletePreviousFiles is called with the file name minus ".zip".
            if (Utils.checkEquals(tempFile.listFiles().length, 1)) {
                FileUtils.deleteDirectory(tempFile);
            } else {
                serviceManager.getDirectorUpdateService().deletePreviousFiles(tempFile.getAbsolutePath(), fileName.replace(".zip", ""), ".zip", false);
            }

        }
        // Runs only after the upload block completes; an IOException from that block propagates
        // and skips the network step. The returned map is extended with rebootTime read as an int.
        Map<String, Object> map = serviceManager.getNetworkService().configureNetworkIp(oldConfigMap);
        int rebootTime = serviceManager.getConfigService().getIntValue("rebootTime");
        map.put("rebootTime", rebootTime);
        return map;
    }
}
