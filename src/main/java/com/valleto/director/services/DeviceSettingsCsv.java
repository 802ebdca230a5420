/*
 * Exports the devices of one group to a CSV spreadsheet and imports an edited copy to change their
 * settings. On export, getReport turns each device into a RestDevice and writes one row of 38
 * cells per device, in the column order of csvHeaders, after a row of allowed values and a row of
 * tab names. On import, the first line must equal csvHeaders. Each later row is matched to a
 * stored device by MAC and copied into a new RestDevice by the validate and apply helpers, which
 * all append error maps to one shared list; a map holds a message key, a sheet row and usually a
 * column letter. Only when that list stays empty for the whole file are the devices ordered to
 * avoid IP address clashes and then sent their settings one by one.
 */
package com.valleto.director.services;

import com.valleto.common.enums.DeviceSelectionType;
import com.valleto.common.enums.ObjectType;
import com.valleto.common.exceptions.AccessDeniedException;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.CsvReportWriter;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.RestDevice;
import com.valleto.director.domains.RestDeviceSettingUpdateRequest;
import com.valleto.director.edid.EdidDecoder;
import com.valleto.director.enums.AudioSource;
import com.valleto.director.enums.DeviceSettingType;
import com.valleto.director.enums.DisplayControlMethod;
import com.valleto.director.enums.HDCPState;
import com.valleto.director.enums.IpMode;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipParity;
import com.valleto.director.enums.SoipProtocol;
import com.valleto.director.enums.VideoStretchType;
import com.valleto.director.exceptions.DirectorException;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import spark.Request;

/**
 * Gets the data, device, group, config and language services it uses from DirectorServiceBase;
 * each instance has its own column-letter map, filled by the constructor.
 */
public class DeviceSettingsCsv extends DirectorServiceBase {

    /**
     * Maps internal setting keys to spreadsheet column letters, used only as the "col" value of
     * error maps; columns without a key here get their letter computed from the column index in
     * getValidatedValue.
     */
    private Map<String, String> columnNames = new HashMap<>();

    public DeviceSettingsCsv() {
        // Fills columnNames before any import runs, since the validators read letters from it.
        initColumnNames();
    }

    /**
     * First row of an export and the required first row of an import, 38 entries after the split.
     * Index n here is the same column as validOptions[n] and record[n]; columns 6 to 8 are
     * spacers, one titled "** AV **", filled with empty cells.
     */
    private static final String[] csvHeaders = ("DEVICE MAC,DEVICE TYPE,DEVICE IP MODE,DEVICE IP,DEVICE SUBNET," +
            "DEVICE GATEWAY,,** AV **,,DEVICE NAME,DEVICE GROUP,DEVICE ALIAS," +
            "GROUP ICON,ENCODER EDID,ENCODER VIDEO QUALITY,PREVIEW," +
            "ENCODER AUDIO SOURCE,ENCODER ANALOG AUDIO OUTPUT,RS232 SERIAL MODE,RS232 SERIAL PROTOCOL,DEVICE RS232 BAUD," +
            "DEVICE RS232 DATA BITS,DEVICE RS232 STOP BITS,DEVICE RS232 PARITY,DECODER RESOLUTION,DECODER HDCP," +
            "DECODER VIDEO MUTE,DECODER DETECT VIDEO LOSS,DECODER DETECT VIDEO LOSS TIMEOUT,DECODER TURN OFF DISPLAY,DECODER VIDEO STRETCH TYPE," +
            "DECODER ROTATION,DECODER ANALOG AUDIO OUTPUT,DECODER DISPLAY CONTROL METHOD,DECODER DISPLAY CONTROL SERIAL ON,DECODER DISPLAY CONTROL SERIAL OFF," +
            "DECODER DISPLAY CONTROL SERIAL APPEND CR,DECODER DISPLAY CONTROL SERIAL APPEND LF").split(",");

    /**
     * Second row of the export and the validation table for import. An entry with brackets lists
     * allowed values, as in "[7] [8]", or a range, as in "[0...100]"; entries without brackets,
     * such as "CHANGE AS REQUIRED", accept any text.
     */
    private static final String[] validOptions = ("DO NOT CHANGE,DO NOT CHANGE," +
            "[AUTO] [MANUAL] [DEFAULT],CHANGE ONLY IF IP MANUAL,CHANGE ONLY IF IP MANUAL,CHANGE ONLY IF IP MANUAL,,,," +
            "CHANGE AS REQUIRED,CHANGE AS REQUIRED,CHANGE AS REQUIRED,CHANGE AS REQUIRED,CHANGE AS REQUIRED," +
            "auto[-1] best[0][1][2][3][4][5]worst,[Enabled] [Disabled]," +
            "[AUTO] [HDMI] [ANALOG],[0...100],[MATRIX] [CONTROL],[HEX] [ASCII],[300] [600] [1200] [2400] [4800] [9600] [19200] [38400] [57600] [115200],[7] [8],[1] [2],[NONE] [ODD] [EVEN]," +
            "[Original] [2160p30] [1080p60] [1080p50] [720p60] [720p50],[Original] [1.4] [2.2],[Enabled] [Disabled]," +
            "[Enabled] [Disabled],[-1...60],[Enabled] [Disabled],[FIT] [STRETCH],[0][3][5][6],[0...100],[cec] [serial]," +
            "CHANGE AS REQUIRED,CHANGE AS REQUIRED,[FALSE] [TRUE],[FALSE] [TRUE]").split(",");


    /**
     * Builds the export for one group and returns its bytes; the file is created, read and deleted
     * within this one call.
     */
    public byte[] getCsvReport(String group) throws IOException {
        LogManager.logInfo("Settings CSV Report starts");
        byte[] data = null;
        // openFile runs before getReport, whose writeReport call goes through this same singleton
        // writer.
        CsvReportWriter.getInstance().openFile("DeviceExport.csv");
        getReport(group);
        // The bytes are read from DeviceExport.csv in the data folder under the configured home
        // directory.
        File csvFile = new File(getConfigService().getHomeDir() + File.separator + "data" + File.separator + "DeviceExport.csv");
        try {
            data = Utils.readFile(csvFile);
        } catch (IOException e) {
            LogManager.logError("Error reading csv file", e);
            // A read failure reaches the caller as DataException, not as the declared IOException.
            throw new DataException("Error creating csv file");
        }finally {
            // Runs whether or not the read succeeded, so no export file is left on disk.
            csvFile.delete();
        }
        LogManager.logInfo("Settings CSV Report ends");
        return data;

    }

    /**
     * Writes one export through CsvReportWriter with csvHeaders as header: the validOptions row,
     * the tab-name row, then one row per device, with each value at the index the import reads it
     * back from.
     */
    public void getReport(String group) throws IOException {
        List<Device> devices = new ArrayList<>(getDataService().getDevicesByGroup(group));
        List<RestDevice> devicesList = new ArrayList<>();
        for (Device device : devices) {
            // toRestDevice is called with true for every device, and its result supplies all the
            // cell values below.
            devicesList.add(getDeviceService().toRestDevice(device, true));
        }
        // Boolean.compare puts false before true, so non-decoders (encoders) come first and
        // decoders last; List.sort is stable, so the data service's order is kept within each
        // kind.
        devicesList.sort(new Comparator<RestDevice>() {
            @Override
            public int compare(RestDevice o1, RestDevice o2) {
                return Boolean.compare(o1.isDecoder(), o2.isDecoder());
            }
        });
        // Icons are loaded once per report; a device's icon is written as its 1-based position in
        // the source list for encoders or in the display list otherwise.
        List<String> sourceIconList = getGroupService().loadIcons().get("source");
        List<String> displayIconList = getGroupService().loadIcons().get("display");
        List<List> rows = new ArrayList<>();
        // Third row of the export, naming the settings tab for each column; its 38 entries line up
        // with csvHeaders.
        String[] tabNames = (",,Network Interface,Network Interface,Network Interface,Network Interface," +
                ",,,Name Tab,Group Tab,Group Tab,Group Tab," +
                "HDMI Interface,HDMI Interface,HDMI Interface,Audio Interface,Audio Interface," +
                "RS232 Serial Parameters,RS232 Serial Parameters,RS232 Serial Interface Parameters," +
                "RS232 Serial Interface Parameters,RS232 Serial Interface Parameters,RS232 Serial Interface Parameters," +
                "HDMI Interface,HDMI Interface,HDMI Interface,HDMI Interface,HDMI Interface,HDMI Interface,HDMI Interface," +
                "HDMI Interface,Analog Audio Interface,Display Control,Display Control,Display Control,Display Control," +
                "Display Control").split(",");
        // These two rows come before any device row; on import they are read as ordinary records
        // after the header and go through the same MAC lookup.
        rows.add(Arrays.asList(validOptions));
        rows.add(Arrays.asList(tabNames));
        for (RestDevice restDevice : devicesList) {
            ArrayList<Object> arrList = new ArrayList<>();
            // Group names are joined with a trailing comma that the regex then strips: groups
            // Lobby and Bar give "Lobby,Bar," and then "Lobby,Bar"; a device with no groups gets
            // an empty cell.
            String groupList = "";
            for (RestGroup g : restDevice.getGroups()) {
                groupList += (g.getName() + ",");
            }
            groupList = groupList.replaceAll(",$", "");
            arrList.add(restDevice.getMacAddress());
            arrList.add(restDevice.isEncoder() ? "ENCODER" : "DECODER");
            arrList.add(restDevice.getIpMode());
            arrList.add(restDevice.getIpAddress());
            arrList.add(restDevice.getNetmask());
            arrList.add(restDevice.getGatewayIp());
            // Three empty cells fill the spacer columns 6 to 8.
            arrList.add("");
            arrList.add("");
            arrList.add("");
            arrList.add(restDevice.getName());
            arrList.add(groupList.toString());
            arrList.add(restDevice.getAlias());
            int iconIndex = 0;
            // indexOf gives -1 for an icon not in the list, so iconIndex becomes 0 and the cell is
            // left empty; the third icon in the list is written as 3.
            iconIndex = restDevice.isEncoder() ? sourceIconList.indexOf(restDevice.getIcon()) + 1 :
                    displayIconList.indexOf(restDevice.getIcon()) + 1;
            arrList.add(iconIndex != 0 ? iconIndex : "");
            // Encoder columns 13 to 17 are empty for decoders, matching the import, which reads
            // them only for encoders.
            arrList.add(restDevice.isEncoder() ? ((Utils.checkNullEmpty(restDevice.getEdid()) ? "" : restDevice.getEdid())) : "");
            arrList.add(restDevice.isEncoder() ? ((Utils.checkNullEmpty(restDevice.getVideoQuality()) ? "" : restDevice.getVideoQuality())) : "");
            arrList.add(restDevice.isEncoder() ? (restDevice.isVideoPreviewEnabled() ? "Enabled" : "Disabled") : "");
            arrList.add(restDevice.isEncoder() ? (restDevice.getAudioSource()) : "");
            // Analog volume goes to column 17 for encoders and to column 32 for other devices, the
            // same split that applyAnalogAudioVolume uses.
            arrList.add(restDevice.isEncoder() ? restDevice.getAnalogAudioVolume() : "");
            // Serial columns 18 to 23 are written for every device, since applySoipSettings reads
            // them for every row.
            arrList.add(Utils.checkNullEmpty(restDevice.getSoipFeedbackMode()) ? "" : restDevice.getSoipFeedbackMode());
            // The protocol is written only when the feedback mode is CONTROL, the only case in
            // which applySoipSettings reads column 19.
            arrList.add(!Utils.checkNullEmpty(restDevice.getSoipProtocol()) && restDevice.getSoipFeedbackMode() == SoipFeedbackMode.CONTROL ? restDevice.getSoipProtocol().toString() : "");
            arrList.add(restDevice.getBaudRate());
            arrList.add(restDevice.getDataBits());
            arrList.add(restDevice.getStopBits());
            arrList.add(restDevice.getSoipParity());
            // Decoder columns 24 to 37 are empty for encoders; resolution, HDCP and
            // display-control method go through the to-CSV converters so the cells hold the
            // spellings listed in validOptions.
            arrList.add(restDevice.isDecoder() ? (Utils.checkNullEmpty(restDevice.getResolution()) ? "" : toCsvResolution(restDevice.getResolution())) : "");
            arrList.add(restDevice.isDecoder() ? (Utils.checkNullEmpty(restDevice.getHdcpState()) ? "" : hdcpStateToCsv(restDevice.getHdcpState())) : "");
            arrList.add(restDevice.isDecoder() ? (Utils.checkNullEmpty(restDevice.isVideoMute()) ? "" : (restDevice.isVideoMute() ? "Enabled" : "Disabled")) : "");
            arrList.add(restDevice.isDecoder() ? (restDevice.isDetectVideoLossEnabled() ? "Enabled" : "Disabled") : "");
            arrList.add(restDevice.isDecoder() ? restDevice.getVideoTimeout() : "");
            arrList.add(restDevice.isDecoder() ? (restDevice.isTurnOffDisplayEnabled() ? "Enabled" : "Disabled") : "");
            arrList.add(restDevice.isDecoder() ? (restDevice.getStretchType()) : "");
            arrList.add(restDevice.isDecoder() ? restDevice.getRotation() : "");
            arrList.add(restDevice.isDecoder() ? restDevice.getAnalogAudioVolume() : "");
            arrList.add(restDevice.isDecoder() && !Utils.checkNullEmpty(restDevice.getDisplayControlMethod()) ? displayControlMethodToCsv(restDevice.getDisplayControlMethod()) : "");
            arrList.add(restDevice.isDecoder() ? restDevice.getOnCommand() : "");
            arrList.add(restDevice.isDecoder() ? restDevice.getOffCommand() : "");
            // Booleans are written as "true" or "false"; the import compares them with "TRUE"
            // ignoring case.
            arrList.add(restDevice.isDecoder() ? String.valueOf(restDevice.isDisplayControlAppendCR()) : "");
            arrList.add(restDevice.isDecoder() ? String.valueOf(restDevice.isDisplayControlAppendLF()) : "");
            rows.add(arrList);
        }
        CsvReportWriter.getInstance().writeReport(csvHeaders, rows);
    }


    /**
     * Returns true when the import finished without any error map, and otherwise the list of error
     * maps. An empty result, which also covers a wrong header or a missing file, adds a single
     * noDevicesToImport entry to that list.
     */
    public Object importDeviceSettings(Request req, String group, File tempFile, String fileName) throws IOException, JSONException, AppException {
        List<Map<String, Object>> errorList = new ArrayList<>();
        LogManager.logInfo("Start import CSV Report");
        List<RestDevice> restDeviceList = importDeviceSettings(req, tempFile, fileName, errorList);
        if (Utils.checkNullEmpty(restDeviceList)) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "noDevicesToImport");
            errorList.add(errorMap);
            return errorList;
        }
        LogManager.logInfo("End import CSV Report");
        LogManager.logInfo("Error List while importing devices" + Utils.writeJson(errorList));
        if (errorList.size() > 0)
            return errorList;
        return true;
    }

    /**
     * Reads the uploaded file fileName inside the folder tempFile and returns a RestDevice for
     * each row that matched a connected device, rows with errors included. Settings are pushed to
     * devices only if no row of the file produced an error.
     */
    public List<RestDevice> importDeviceSettings(Request req, File tempFile, String fileName, List<Map<String, Object>> errorList) throws IOException, AppException {
        List<RestDevice> list = new ArrayList<>();
        try {
            CSVReader reader = new CSVReader(new FileReader(tempFile.getAbsolutePath() + File.separator + fileName));
            String[] record = null;
            // The first line must equal csvHeaders exactly, with the same case, order and number
            // of columns; otherwise "Invalid file" is logged and the empty list returned. An empty
            // file gives null here, which also fails the comparison.
            String[] heading = reader.readNext();
            if (Arrays.equals(csvHeaders, heading)) {
                // index counts records read after the header, starting at 0; index + 2 is the
                // sheet row, because the header is row 1, so the record at index 2 is reported as
                // row 4.
                int index = 0;
                List<RestDevice> devicesList = new ArrayList<>();
                while ((record = reader.readNext()) != null) {
                    RestDevice restDevice = new RestDevice();
                    try {
                        restDevice.setMacAddress(record[0]);
                        // Only records whose first cell finds a stored device are processed; when
                        // the lookup finds none, the record adds nothing to either list.
                        Device device = getDataService().getDeviceByMacAddress(restDevice.getMacAddress());
                        if (!Utils.checkNullEmpty(device)) {
                            LogManager.logInfo("Updating device : " + device.getIpAddress());
                            // A disconnected device is skipped without an error map; index is
                            // advanced here because continue jumps past the increment at the end
                            // of the loop.
                            if (!device.isConnected()) {
                                LogManager.logInfo("Out of range/disconnected device " + device.getIpAddress() + " not imported.");
                                index++;
                                continue;
                            }
                            // A type cell other than ENCODER or DECODER, in any case, leaves both
                            // flags false; such a row gets no encoder or decoder settings, its
                            // icon comes from the display list and its volume from column 32.
                            restDevice.setEncoder(record[1].equalsIgnoreCase("ENCODER"));
                            restDevice.setDecoder(record[1].equalsIgnoreCase("DECODER"));
                            // The order of these steps matters: applySoipSettings sets the
                            // feedback mode and protocol that applyDecoderSettings checks for the
                            // on and off commands, and the type flags set above decide which
                            // columns each step reads.
                            validateAndSetIpMode(device, record, errorList, restDevice, index);
                            validateAndSetName(device, record, errorList, restDevice, index);
                            applyGroupsAliasAndIcon(device, record, errorList, restDevice, req, index);
                            applyEncoderSettings(device, record, errorList, restDevice, index);
                            applyAnalogAudioVolume(device, record, errorList, restDevice, index);
                            applySoipSettings(device, record, errorList, restDevice, index);
                            applyDecoderSettings(device, record, errorList, restDevice, index);
                            // A row joins devicesList only while no error has been recorded so far
                            // in this file; since any error blocks the update below, this list is
                            // used only when the whole file is valid.
                            if (errorList.isEmpty()) {
                                devicesList.add(restDevice);
                            }
                            // Every matched row goes into list, valid or not, so the caller gets a
                            // non-empty result and reports the errors rather than
                            // noDevicesToImport.
                            list.add(restDevice);
                        }
                    } catch (Exception e) {
                        LogManager.logError("Error in importing device " + restDevice.getIpAddress(), e);
                        // A row that cannot be read, e.g. an unknown IP mode or icon number, is an
                        // error of that row, so the import is refused as for any other error.
                        Map<String, Object> errorMap = new HashMap<>();
                        errorMap.put("error", "invalidOption");
                        // Only the row is known here, so this error map carries no column.
                        errorMap.put("row", index + 2);
                        errorList.add(errorMap);
                        list.add(restDevice);
                    }
                    index++;
                }
                // All or nothing: settings are sent only when no row produced an error.
                if (errorList.isEmpty()) {
                    try {
                        // Ordering can still fail on an IP conflict; that AppException's message
                        // becomes an error map without a row.
                        List<RestDevice> newDeviceList = orderDevicesForUpdate(devicesList);
                        applyImportedSettings(newDeviceList);
                    } catch (AppException ex) {
                        LogManager.logError("Import Error", ex);
                        Map<String, Object> errorMap = new HashMap<>();
                        errorMap.put("error", ex.getMessage());
                        errorList.add(errorMap);
                    }
                }
            }
            else LogManager.logInfo("Invalid file");
            reader.close();
        } catch (FileNotFoundException e) {
            // A missing file is logged and the empty list returned, which the caller turns into
            // noDevicesToImport.
            LogManager.logError("Error in importing", e);
        }
        return list;
    }

    /**
     * Sends each device's settings in the given order, one update at a time, each with a reboot
     * request and a list of the setting types to apply. An exception for one device is logged and
     * the next device still runs; nothing is added to the error list here.
     */
    private void applyImportedSettings(List<RestDevice> newDeviceList) throws AppException {
        newDeviceList.forEach(d -> {
            try {
                LogManager.logDebug("Importing settings for " + d.getMacAddress());
                List<DeviceSettingType> settingTypes = new ArrayList<>();
                settingTypes.add(DeviceSettingType.NAME);
                settingTypes.add(DeviceSettingType.ALIAS);
                settingTypes.add(DeviceSettingType.GROUP);
                settingTypes.add(DeviceSettingType.VIDEO_PREVIEW);
                settingTypes.add(DeviceSettingType.AUDIO_OUTPUT);
                settingTypes.add(DeviceSettingType.SIP);
                // Encoders get the EDID, audio source and video quality types; any other device,
                // including one with neither flag set, gets the decoder types.
                if (d.isEncoder()) {
                    settingTypes.add(DeviceSettingType.EDID);
                    settingTypes.add(DeviceSettingType.AUDIO_SOURCE);
                    settingTypes.add(DeviceSettingType.VIDEO_QUALITY);
                } else {
                    settingTypes.add(DeviceSettingType.RESOLUTION);
                    settingTypes.add(DeviceSettingType.HDCP);
                    settingTypes.add(DeviceSettingType.VIDEO_MUTE);
                    settingTypes.add(DeviceSettingType.VIDEO_LOSS);
                    settingTypes.add(DeviceSettingType.VIDEO_TIMEOUT);
                    settingTypes.add(DeviceSettingType.TURN_OFF_DISPLAY);
                    settingTypes.add(DeviceSettingType.STRETCH_TYPE);
                    settingTypes.add(DeviceSettingType.ROTATION);
                    settingTypes.add(DeviceSettingType.DISPLAY_CONTROL);
                }
                settingTypes.add(DeviceSettingType.NETWORK);
                RestDeviceSettingUpdateRequest request = new RestDeviceSettingUpdateRequest();
                request.setDevice(d);
                request.setReboot(true);
                request.setSettingTypes(settingTypes);
                serviceManager.getDeviceService().updateSettings(d.getMacAddress(), request, true, false, false, false);
                // Waits two seconds after each device before the next update, so a file of 20
                // devices spends at least 40 seconds in these waits.
                Utils.threadSleep(2000);
            } catch (Exception e) {
                LogManager.logError("Error in importing device " + d.getMacAddress(), e);
            }
        });
    }

    /**
     * Orders devices so that no manual address is applied while another device still holds it. It
     * uses a MAC-to-IP map of current addresses that is updated as each device is placed.
     */
    private List<RestDevice> orderDevicesForUpdate(List<RestDevice> devicesList) throws AppException {
        Map<String, String> existingAddresses = getDataService().getMacIpMap();
        List<RestDevice> newDevicesOrder = new ArrayList<>();
        LogManager.logDebug("Device Update Order:");
        // Each pass places one device or throws, so the loop ends after at most as many passes as
        // there are devices.
        while (devicesList.size() > 0) {
            RestDevice nextDevice = null;
            for (RestDevice newDevice : devicesList) {
                // A device can go now if it is not manual, has no address, keeps its current
                // address, or wants an address no device in the map holds. Example: A holds .5 and
                // wants .6, and B holds .6 and wants .7; A is blocked, B goes and the map shows B
                // at .7, and A goes next.
                if (newDevice.getIpMode() != IpMode.MANUAL ||
                        Utils.checkNullEmpty(newDevice.getIpAddress()) ||
                        Utils.checkEquals(newDevice.getIpAddress(), existingAddresses.get(newDevice.getMacAddress()))) {
                    nextDevice = newDevice;
                    break;
                } else if (!existingAddresses.containsValue(newDevice.getIpAddress())) {
                    nextDevice = newDevice;
                    break;
                }
            }
            // No device can go, as when two devices swap addresses; the message names the address
            // of the first device still waiting.
            if (nextDevice == null) {
                throw new AppException("IP Address conflict detected in devices import for " + devicesList.get(0).getIpAddress());
            }
            LogManager.logDebug(nextDevice.getMacAddress() + " " + existingAddresses.get(nextDevice.getMacAddress()) + "->" + nextDevice.getIpAddress());
            newDevicesOrder.add(nextDevice);
            devicesList.remove(nextDevice);
            // Records the new address so later checks see it; a device with a null address is
            // removed from the map instead, which frees its old address for the devices after it.
            if (nextDevice.getIpAddress() != null) {
                existingAddresses.put(nextDevice.getMacAddress(), nextDevice.getIpAddress());
            } else {
                existingAddresses.remove(nextDevice.getMacAddress());
            }
        }
        return newDevicesOrder;
    }


    /**
     * Replaces the map made by the field initializer; its keys are read only by the validators
     * when they build error maps.
     */
    private void initColumnNames() {
        columnNames = new HashMap<>();
        columnNames.put("deviceMac", "A");
        columnNames.put("deviceType", "B");
        columnNames.put("deviceIpMode", "C");
        columnNames.put("deviceIp", "D");
        columnNames.put("deviceSubnet", "E");
        columnNames.put("deviceGateway", "F");
        columnNames.put("deviceName", "J");
        columnNames.put("deviceGroup", "K");
        columnNames.put("deviceAlias", "L");
        columnNames.put("groupIcon", "M");
        columnNames.put("encoderEdid", "N");
        columnNames.put("videoQuality", "O");
        columnNames.put("preview", "P");
        columnNames.put("encoderAudioSource", "Q");
        columnNames.put("encoderAudioOutput", "R");
        columnNames.put("rs232Baud", "S");
        columnNames.put("rs232DataBits", "T");
        columnNames.put("rs232StopBits", "U");
        columnNames.put("rs232Parity", "V");
        columnNames.put("decoderResolution", "W");
        columnNames.put("decoderHdcp", "X");
        columnNames.put("decoderVideoMute", "Y");
        columnNames.put("decoderVideoLoss", "Z");
        columnNames.put("decoderVideoLossTimeout", "AA");
        columnNames.put("decoderTurnOffDisplay", "AB");
        columnNames.put("decoderStretchType", "AC");
        columnNames.put("decoderRotation", "AD");
        columnNames.put("decoderAudioOutput", "AE");
    }

    /**
     * Reads columns 2 to 5. For MANUAL it checks the formats of the address, subnet and gateway,
     * then checks that the address fits the gateway and subnet, adding one error map per failed
     * check and going on to the next check.
     */
    private void validateAndSetIpMode(Device device, String[] record, List<Map<String, Object>> errorList, RestDevice restDevice, int index) {
        // The cell is upper-cased first, so "manual" and "Manual" both parse to MANUAL.
        IpMode ipMode = IpMode.valueOf(record[2].toUpperCase());
        String ipAddress = record[3];
        String deviceSubnet = record[4];
        String deviceGateway = record[5];
        // IpMode.valueOf already throws on names outside IpMode, and the per-row catch reports
        // that as an invalid option. This check only rejects IpMode constants other than these three.
        if (!Arrays.asList(IpMode.AUTO, IpMode.MANUAL, IpMode.DEFAULT).contains(ipMode)) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "invalidOption");
            errorMap.put("row", index + 2);
            errorMap.put("col", columnNames.get("deviceIpMode"));
            errorList.add(errorMap);
        }
        if (ipMode == IpMode.MANUAL) {
            if(!Utils.validIpPattern(ipAddress)) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("error", "invalidAddress");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceIp"));
                errorList.add(errorMap);
            }
            if(!Utils.validIpPattern(deviceSubnet)) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("error", "invalidAddress");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceSubnet"));
                errorList.add(errorMap);
            }
            if(!Utils.validIpPattern(deviceGateway)) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("error", "invalidAddress");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceGateway"));
                errorList.add(errorMap);
            }
            // The out-of-range message is a localized template, with the address inserted by
            // String.format.
            if (!getDeviceService().checkIpRange(ipAddress, deviceGateway, deviceSubnet)) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("error", String.format(getLanguageService().getString("ipAddressOutOfRange"), ipAddress));
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceIp"));
                errorList.add(errorMap);
            }
        }
        // The mode is always set, but the address, subnet and gateway are copied only for MANUAL,
        // even when one of the checks above failed; for AUTO and DEFAULT columns D to F are
        // ignored.
        restDevice.setIpMode(ipMode);
        if (ipMode == IpMode.MANUAL) {
            restDevice.setIpAddress(ipAddress);
            restDevice.setNetmask(deviceSubnet);
            restDevice.setGatewayIp(deviceGateway);
        }
    }

    /**
     * Takes the name from column 9 and falls back to the stored name after a failed check or for
     * an empty cell, so restDevice gets either the CSV name or the current one.
     */
    private void validateAndSetName(Device device, String[] record, List<Map<String, Object>> errorList, RestDevice restDevice, int index) {
        String deviceName = record[9];
        int deviceNameMaxLength = getConfigService().getIntValue("deviceNameMaxLength");
        // A name over the configured maximum length is reported as deviceNameCharLimit even if it
        // also contains a space; only one of the two errors is added.
        if (deviceName.length() > deviceNameMaxLength || deviceName.contains(" ")) {
            Map<String, Object> errorMap = new HashMap<>();
            if (deviceName.length() > deviceNameMaxLength) {
                errorMap.put("error", "deviceNameCharLimit");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceName"));
            } else {
                errorMap.put("error", "spaceNotAllowed");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceName"));
            }
            errorList.add(errorMap);
            deviceName = device.getName();
        }
        try {
            // The general name rules run for every name, but the device-service check runs only
            // when the name differs from the stored one, so an unchanged name skips that second
            // check.
            serviceManager.getNameValidationService().validateName(deviceName, ObjectType.DEVICE);
            if(!Utils.checkEquals(device.getName(), deviceName)) {
                getDeviceService().validateName(device.getMacAddress(), deviceName);
            }
        } catch (AppException ex) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", ex.getMessage());
            errorMap.put("row", index + 2);
            errorMap.put("col", columnNames.get("deviceName"));
            errorList.add(errorMap);
            deviceName = device.getName();
        }
        // An empty cell keeps the stored name.
        if (Utils.checkNullEmpty(deviceName)) {
            deviceName = device.getName();
        }
        restDevice.setName(deviceName);
    }

    /**
     * Handles columns 10 to 12. Groups named in the cell are matched to existing groups or
     * created, the alias is checked like the name, and the icon number picks from the source or
     * display icon list by device kind.
     */
    private void applyGroupsAliasAndIcon(Device device, String[] record, List<Map<String, Object>> errorList, RestDevice restDevice, Request req, int index) throws AccessDeniedException, IOException, AppException {
        List<String> sourceIconList = getGroupService().loadIcons().get("source");
        List<String> displayIconList = getGroupService().loadIcons().get("display");
        // An empty group cell leaves the groups on restDevice unset.
        if (!Utils.checkNullEmpty(record[10])) {
            List<String> groups = Utils.getValueAsList(record[10]);
            List<RestGroup> restGroups = new ArrayList<>();
            List<String> allGroupsNameList = new ArrayList<>();
            List<RestGroup> allGroups = serviceManager.getGroupService().getGroups(req);
            for (RestGroup g : allGroups) {
                allGroupsNameList.add(g.getName());
            }
            // Case-insensitive split of the CSV group names. newGroupNames keeps names that match no
            // existing group; allGroupsNameList keeps existing groups that were named, with their
            // stored spelling and id. Example: CSV "lobby,Bar" with existing "Lobby" reuses Lobby
            // and creates Bar.
            List<String> newGroupNames = new ArrayList<String>(groups);
            Set<String> unknownNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            unknownNames.addAll(newGroupNames);
            Set<String> existingNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            existingNames.addAll(allGroupsNameList);
            unknownNames.removeAll(existingNames);
            newGroupNames.retainAll(unknownNames);
            Set<String> csvNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            csvNames.addAll(groups);
            existingNames.retainAll(csvNames);
            allGroupsNameList.retainAll(existingNames);
            for (String g : allGroupsNameList) {
                RestGroup group = new RestGroup();
                group.setName(g);
                // Matching ignores case; if several groups share a name, the last one in allGroups
                // supplies the id.
                for (RestGroup gr : allGroups) {
                    if (Utils.checkEqualsIgnoreNullAndCase(gr.getName(), g))
                        group.setId(gr.getId());
                }
                restGroups.add(group);
            }
            if (!newGroupNames.isEmpty()) {
                for (String newGroupName : newGroupNames) {
                    RestGroup group = new RestGroup();
                    group.setName(newGroupName);
                    group.setJoinAllowInGroupOnly(false);
                    group.setDevices(new ArrayList<>());
                    group.setDeviceSelectionType(DeviceSelectionType.INDIVIDUAL.name());
                    // New groups are saved here, while rows are still being checked, so they exist
                    // even if a later error stops the import; the group returned by save is the
                    // one added to the device.
                    RestGroup newGroup = getGroupService().save(group);
                    restGroups.add(newGroup);
                }
            }
            restDevice.setGroups(restGroups);
        }
        String deviceAlias = record[11];
        int deviceNameMaxLength = getConfigService().getIntValue("deviceNameMaxLength");
        // Same length and space rules as the device name, with the same configured maximum.
        if (deviceAlias.length() > deviceNameMaxLength || deviceAlias.contains(" ")) {
            Map<String, Object> errorMap = new HashMap<>();
            if (deviceAlias.length() > deviceNameMaxLength) {
                errorMap.put("error", "deviceNameCharLimit");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceAlias"));
            } else {
                errorMap.put("error", "spaceNotAllowed");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("deviceAlias"));
            }
            errorList.add(errorMap);
            deviceAlias = device.getAlias();
        }
        try {
            // Unlike the name, the alias always goes through the service check, with the device's
            // MAC passed along.
            serviceManager.getDataHelperService().validateAlias(device.getMacAddress(), deviceAlias);
        } catch (AppException ex) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", ex.getMessage());
            errorMap.put("row", index + 2);
            errorMap.put("col", columnNames.get("deviceAlias"));
            errorList.add(errorMap);
            deviceAlias = device.getAlias();
        }
        if (Utils.checkNullEmpty(deviceAlias)) {
            deviceAlias = device.getAlias();
        }
        restDevice.setAlias(deviceAlias);
        // A non-numeric cell throws NumberFormatException, and the per-row catch reports
        // invalidOption for the row.
        Integer iconIndex = !Utils.checkNullEmpty(record[12]) ? Integer.parseInt(record[12]) : null;
        if (!Utils.checkNullEmpty(iconIndex)) {
            // The CSV number is 1-based: 3 selects index 2. A value of 0 or below gives a negative
            // index, which List.get rejects with an exception that the per-row catch handles.
            iconIndex = iconIndex - 1;
            // Encoders pick from the source list and all other devices from the display list, as
            // the export does.
            if (restDevice.isEncoder()) {
                if (iconIndex < sourceIconList.size()) {
                    restDevice.setIcon(sourceIconList.get(iconIndex));
                } else {
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("error", "iconsNotAvailable");
                    errorMap.put("row", index + 2);
                    errorMap.put("col", columnNames.get("groupIcon"));
                    errorList.add(errorMap);
                }
            } else {
                if (iconIndex < displayIconList.size()) {
                    restDevice.setIcon(displayIconList.get(iconIndex));
                } else {
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("error", "iconsNotAvailable");
                    errorMap.put("row", index + 2);
                    errorMap.put("col", columnNames.get("groupIcon"));
                    errorList.add(errorMap);
                }
            }
        }
    }

    /**
     * Checks record[columnIndex] against validOptions[columnIndex] and returns the accepted text;
     * a column whose option has no brackets returns the cell unchanged. On failure it adds an
     * invalidOption map and throws DirectorException, which each caller catches, so the other
     * columns of the row are still checked.
     */
    private String getValidatedValue(String[] record, int columnIndex, int rowIndex, List<Map<String, Object>> errorList) throws DirectorException {
        String validValues = validOptions[columnIndex];
        if (validValues.contains("[") && validValues.contains("]")) {
            if (!Utils.checkNullEmpty(record[columnIndex])) {
                if (validValues.contains("...")) {
                    // For "[-1...60]" the substring drops the brackets, giving "-1...60", and
                    // splitting on the escaped "..." gives min -1 and max 60.
                    String valRange = validValues.trim().substring(1, validValues.length() - 1);
                    String separator = "\\.\\.\\.";
                    int minValue = Utils.getInt(valRange.trim().split(separator)[0].trim());
                    int maxValue = Utils.getInt(valRange.trim().split(separator)[1].trim());
                    try {
                        // The returned text is the parsed integer passed through Utils.getString;
                        // a non-number or a value outside min..max falls through to the error
                        // below.
                        int correctedValue = Integer.parseInt(record[columnIndex]);
                        if (correctedValue >= minValue && correctedValue <= maxValue) {
                            return Utils.getString(correctedValue);
                        }
                    } catch (NumberFormatException e) {
                        //do nothing
                    }
                } else {
                    // The lazy group captures each bracket's contents; for column 14 this gives -1
                    // and 0 to 5, while the words auto, best and worst outside the brackets are
                    // not options.
                    Pattern p = Pattern.compile("\\[(.*?)\\]");
                    Matcher m = p.matcher(validValues);
                    List<String> validStringValues = new ArrayList<>();
                    while (m.find()) {
                        validStringValues.add(m.group(1));
                    }
                    for (String v : validStringValues) {
                        if (record[columnIndex] != null && Utils.checkEqualsIgnoreNullAndCase(record[columnIndex], v)) {
                            // Returns the option's own spelling, so "fit" becomes "FIT";
                            // VideoStretchType.valueOf and SoipParity.valueOf get this text
                            // without any upper-casing.
                            return v;
                        }
                    }
                }
            }
            // An empty or unmatched cell on a bracketed column records invalidOption and throws.
            // The column letter is 1-based like a spreadsheet: index 28 gives firstLetter = 1,
            // lastLetter = 2, so "AC"; index 24 gives "Y".
            String a2z = "abcdefghijklmnopqrstuvwxyz";
            int firstLetter = columnIndex / 26;
            int lastLetter = columnIndex % 26;
            String columnLetter = ((firstLetter > 0 ? String.valueOf(a2z.charAt(firstLetter - 1)) : "") + String.valueOf(a2z.charAt(lastLetter))).toUpperCase();
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "invalidOption");
            errorMap.put("row", rowIndex + 2);
            errorMap.put("col", columnLetter);
            errorList.add(errorMap);
            throw new DirectorException();
        }
        // Reached only for columns whose option has no brackets.
        return record[columnIndex];
    }

    /**
     * Reads encoder columns 13 to 16 only for encoder rows; each setting is checked on its own, so
     * one bad cell adds its error and the rest are still read.
     */
    private void applyEncoderSettings(Device device, String[] record, List<Map<String, Object>> errorList, RestDevice restDevice, int index) throws IOException, AppException {
        if (restDevice.isEncoder()) {
            String edid = record[13];
            try {
                // The EDID is accepted only if EdidDecoder produces a non-empty description; an
                // exception and an empty description both give invalidEdid for column N, and no
                // EDID is set.
                String desc = EdidDecoder.describeEdidHex(edid);
                if (Utils.checkNullEmpty(desc)) {
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("error", "invalidEdid");
                    errorMap.put("row", index + 2);
                    errorMap.put("col", columnNames.get("encoderEdid"));
                    errorList.add(errorMap);
                } else restDevice.setEdid(edid);
            } catch (Exception e) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("error", "invalidEdid");
                errorMap.put("row", index + 2);
                errorMap.put("col", columnNames.get("encoderEdid"));
                errorList.add(errorMap);
            }
            //videoQuality
            try{
                // Column 14 yields "-1" to "5" as text, converted to int here.
                int videoQuality = Utils.getInt(getValidatedValue(record, 14, index, errorList));
                restDevice.setVideoQuality(videoQuality);
            } catch (DirectorException ignored) {
                //do nothing
            }
            //preview
            try{
                restDevice.setVideoPreviewEnabled(getValidatedValue(record, 15, index, errorList).equalsIgnoreCase("Enabled"));
            } catch (DirectorException ignored) {
                //do nothing
            }
            //audioSource
            try{
                // The accepted option is already upper case; toUpperCase keeps valueOf from
                // depending on that.
                AudioSource audioSource = AudioSource.valueOf(getValidatedValue(record, 16, index, errorList).toUpperCase());
                restDevice.setAudioSource(audioSource);
            } catch (DirectorException ignored) {
                //do nothing
            }
        }
    }

    /**
     * Reads decoder columns 24 to 37 for decoder rows, each in its own try, so a failed cell only
     * adds its error map.
     */
    private void applyDecoderSettings(Device device, String[] record, List<Map<String, Object>> errorList, RestDevice restDevice, int index) throws IOException, AppException {
        if (restDevice.isDecoder()) {
            //resolution
            try{
                // toDeviceResolution turns the CSV label back into the device form, for example
                // "1080p50" into "1920x1080x50".
                restDevice.setResolution(toDeviceResolution(getValidatedValue(record, 24, index, errorList)));
            } catch (DirectorException ignored) {
                //do nothing
            }
            //hdcp
            try{
                HDCPState hdcpState = parseHdcpState(getValidatedValue(record, 25, index, errorList));
                restDevice.setHdcpState(hdcpState);
            } catch (DirectorException ignored) {
                //do nothing
            }
            //videoMute
            try{
                restDevice.setVideoMute(getValidatedValue(record, 26, index, errorList).equalsIgnoreCase("Enabled"));
            } catch (DirectorException ignored) {
                //do nothing
            }
            //videoLoss
            try{
                restDevice.setDetectVideoLossEnabled(getValidatedValue(record, 27, index, errorList).equalsIgnoreCase("Enabled"));
            } catch (DirectorException ignored) {
                //do nothing
            }
            //videoTimeout
            try{
                // Column 28 accepts whole numbers from -1 to 60.
                int videoTimeout = Utils.getInt(getValidatedValue(record, 28, index, errorList));
                restDevice.setVideoTimeout(videoTimeout);
            } catch (DirectorException ignored) {
                //do nothing
            }
            //turnOffDisplay
            try{
                restDevice.setTurnOffDisplayEnabled(getValidatedValue(record, 29, index, errorList).equalsIgnoreCase("Enabled"));
            } catch (DirectorException ignored) {
                //do nothing
            }
            //stretch
            try{
                VideoStretchType stretch = VideoStretchType.valueOf(getValidatedValue(record, 30, index, errorList));
                restDevice.setStretchType(stretch);
            } catch (DirectorException ignored) {
                //do nothing
            }
            //rotation
            try{
                int rotation = Utils.getInt(getValidatedValue(record, 31, index, errorList));
                restDevice.setRotation(rotation);
            } catch (DirectorException ignored) {
                //do nothing
            }
            //displayControlMethod
            try{
                // Has to be set before the on and off commands below, whose hex checks read it.
                restDevice.setDisplayControlMethod(parseDisplayControlMethod(getValidatedValue(record, 33, index, errorList)));
            } catch (DirectorException ignored) {
                //do nothing
            }

            //onCommand
            try{
                // Column 34 has no brackets, so any text is returned, an empty cell included.
                String onValue = getValidatedValue(record, 34, index, errorList);
                // The hex check applies only when the serial mode is CONTROL, display control is
                // RS232 and the protocol is HEX; in any other case any text is accepted.
                if (!Utils.checkNullEmpty(onValue) && 
                restDevice.getSoipFeedbackMode() == SoipFeedbackMode.CONTROL && 
                restDevice.getDisplayControlMethod().equals(DisplayControlMethod.RS232) && 
                !Utils.checkNullEmpty(restDevice.getSoipProtocol()) && 
                restDevice.getSoipProtocol().equals(SoipProtocol.HEX) && 
                !isHexString(onValue)) {
                    String a2z = "abcdefghijklmnopqrstuvwxyz";
                    // Fixed letters for column index 34: "a" followed by the ninth letter gives
                    // "AI", the same result getValidatedValue's scheme gives for 34.
                    int firstLetter = 1;
                    int lastLetter = 8;
                    String columnLetter = ((firstLetter > 0 ? String.valueOf(a2z.charAt(firstLetter - 1)) : "") + String.valueOf(a2z.charAt(lastLetter))).toUpperCase();
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("error", "invalidData");
                    errorMap.put("row", index+2);
                    errorMap.put("col", columnLetter);
                    errorList.add(errorMap);
                }
                // The command is set even when the hex check failed; the error map alone stops the
                // import.
                restDevice.setOnCommand(onValue);
            } catch (DirectorException ignored) {
                //do nothing
            }
            //offCommand
            try{
                String offValue = getValidatedValue(record, 35, index, errorList);
                if (!Utils.checkNullEmpty(offValue) && 
                restDevice.getSoipFeedbackMode() == SoipFeedbackMode.CONTROL && 
                restDevice.getDisplayControlMethod().equals(DisplayControlMethod.RS232) && 
                !Utils.checkNullEmpty(restDevice.getSoipProtocol()) && 
                restDevice.getSoipProtocol().equals(SoipProtocol.HEX) && 
                !isHexString(offValue)) {
                    String a2z = "abcdefghijklmnopqrstuvwxyz";
                    // Index 35 gives "AJ" by the same scheme.
                    int firstLetter = 1;
                    int lastLetter = 9;
                    String columnLetter = ((firstLetter > 0 ? String.valueOf(a2z.charAt(firstLetter - 1)) : "") + String.valueOf(a2z.charAt(lastLetter))).toUpperCase();
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("error", "invalidData");
                    errorMap.put("row", index+2);
                    errorMap.put("col", columnLetter);
                    errorList.add(errorMap);
                }
                restDevice.setOffCommand(offValue);
            } catch (DirectorException ignored) {
                //do nothing
            }
            //appendCR
            try{
                // The CR and LF flags accept TRUE or FALSE in any case.
                restDevice.setDisplayControlAppendCR(getValidatedValue(record, 36, index, errorList).equalsIgnoreCase("TRUE"));
            } catch (DirectorException ignored) {
                //do nothing
            }
            //appendLF
            try{
                restDevice.setDisplayControlAppendLF(getValidatedValue(record, 37, index, errorList).equalsIgnoreCase("TRUE"));
            } catch (DirectorException ignored) {
                //do nothing
            }
        }
    }

    /**
     * Reads the 0 to 100 volume from column 17 for encoders and from column 32 for every other
     * device, where the export put it.
     */
    private void applyAnalogAudioVolume(Device device, String[] record, List<Map<String, Object>> errorList, RestDevice restDevice, int index) throws IOException, AppException {
        try{
            int volume = Utils.getInt(getValidatedValue(record, restDevice.isEncoder() ? 17 : 32, index, errorList));
            restDevice.setAnalogAudioVolume(volume);
        } catch (DirectorException ignored) {
            //do nothing
        }
    }

    /**
     * Reads serial columns 18 to 23 for every device type, each in its own try.
     */
    private void applySoipSettings(Device device, String[] record, List<Map<String, Object>> errorList, RestDevice restDevice, int index) throws IOException, AppException {
        //soip feedback mode
        try{
            SoipFeedbackMode mode = SoipFeedbackMode.valueOf(getValidatedValue(record, 18, index, errorList).toUpperCase());
            restDevice.setSoipFeedbackMode(mode);
        } catch (DirectorException ignored) {
            //do nothing
        }
        //soip protocol
        if(!Utils.checkNullEmpty(restDevice.getSoipFeedbackMode()) && restDevice.getSoipFeedbackMode() == SoipFeedbackMode.CONTROL) {
            try{
                SoipProtocol protocol = SoipProtocol.valueOf(getValidatedValue(record, 19, index, errorList).toUpperCase());
                restDevice.setSoipProtocol(protocol);
            } catch (DirectorException ignored) {
                //do nothing
            }
        }
        //baud
        try{
            // Baud rate, data bits and stop bits accept only the listed values, so 9600 passes and
            // 9601 does not.
            int baudRate = Utils.getInt(getValidatedValue(record, 20, index, errorList));
            restDevice.setBaudRate(baudRate);
        } catch (DirectorException ignored) {
            //do nothing
        }
        //data bits
        try{
            int dataBits = Utils.getInt(getValidatedValue(record, 21, index, errorList));
            restDevice.setDataBits(dataBits);
        } catch (DirectorException ignored) {
            //do nothing
        }
        //stop bits
        try{
            int stopBits = Utils.getInt(getValidatedValue(record, 22, index, errorList));
            restDevice.setStopBits(stopBits);
        } catch (DirectorException ignored) {
            //do nothing
        }
        //parity
        try{
            // No upper-casing here: the accepted option text, NONE, ODD or EVEN, goes straight to
            // valueOf.
            SoipParity parity = SoipParity.valueOf(getValidatedValue(record, 23, index, errorList));
            restDevice.setSoipParity(parity);
        } catch (DirectorException ignored) {
            //do nothing
        }
        // The token timeout is copied from the stored device; no CSV column holds it.
        restDevice.setSoipTokenTimeout(device.getSoipTokenTimeout());
    }

    /**
     * Maps the device's width x height x rate form, ignoring case, to the labels of
     * validOptions[24]. Any other value gives "0", which is not an option of that column, so
     * re-importing the file unchanged reports invalidOption there.
     */
    private String toCsvResolution(String resolution) {
        if (resolution.equalsIgnoreCase("Original")) return "Original";
        if (resolution.equalsIgnoreCase("3840x2160x30")) return "2160p30";
        if (resolution.equalsIgnoreCase("1920x1080x60")) return "1080p60";
        if (resolution.equalsIgnoreCase("1920x1080x50")) return "1080p50";
        if (resolution.equalsIgnoreCase("1280x720x60")) return "720p60";
        if (resolution.equalsIgnoreCase("1280x720x50")) return "720p50";
        return "0";
    }

    /**
     * Inverse of toCsvResolution for the six labels; the final "0" is not reached for input that
     * passed getValidatedValue on column 24.
     */
    private String toDeviceResolution(String resolution) {
        if (resolution.equalsIgnoreCase("Original")) return "Original";
        if (resolution.equalsIgnoreCase("2160p30")) return "3840x2160x30";
        if (resolution.equalsIgnoreCase("1080p60")) return "1920x1080x60";
        if (resolution.equalsIgnoreCase("1080p50")) return "1920x1080x50";
        if (resolution.equalsIgnoreCase("720p60")) return "1280x720x60";
        if (resolution.equalsIgnoreCase("720p50")) return "1280x720x50";
        return "0";
    }

    /**
     * A state not listed here exports an empty HDCP cell, which the import rejects as
     * invalidOption for decoders.
     */
    private String hdcpStateToCsv(HDCPState hdcpState) {
        if (hdcpState == HDCPState.ORIGINAL) return "Original";
        if (hdcpState == HDCPState.HDCP1X) return "1.4";
        if (hdcpState == HDCPState.HDCP22) return "2.2";
        return "";
    }

    /**
     * Exact match on the validated spelling; "Original" and any other text give ORIGINAL.
     */
    private HDCPState parseHdcpState(String hdcp) {
        if (hdcp.equals("1.4")) return HDCPState.HDCP1X;
        if (hdcp.equals("2.2")) return HDCPState.HDCP22;
        return HDCPState.ORIGINAL;
    }

    /**
     * Any method other than RS232 exports as "cec".
     */
    private String displayControlMethodToCsv(DisplayControlMethod dcm) {
        if (dcm == DisplayControlMethod.CEC) return "cec";
        if (dcm == DisplayControlMethod.RS232) return "serial";
        return "cec";
    }

    /**
     * Any text other than "serial" gives CEC.
     */
    private DisplayControlMethod parseDisplayControlMethod(String dcm) {
        if (dcm.equalsIgnoreCase("cec")) return DisplayControlMethod.CEC;
        if (dcm.equalsIgnoreCase("serial")) return DisplayControlMethod.RS232;
        return DisplayControlMethod.CEC;
    }

    /**
     * Accepts only an even number of hex digits, one pair per byte: "0D0A" passes, while "D0A" and
     * "0G" do not.
     */
    private static boolean isHexString(String text) {
        return text.matches("^[A-Fa-f0-9]+$") && text.length()%2==0;
    }

}
