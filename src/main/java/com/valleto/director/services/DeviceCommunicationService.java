/*
 * Keeps the shared device list in step with the network and sends commands to single devices. A
 * full refresh merges a UDP discovery round with TCP detail reads, names each device, applies
 * stored metadata and disconnects devices that were not seen. A lighter status pass uses only UDP
 * and schedules a detail read on the thread executor for each device that comes back. Command
 * methods reach a device by MAC or by Device object and send shell text through the TCP service;
 * serial feedback is collected through the UDP service's waiting flag, and changes are published
 * with the data service's devicesUpdated calls.
 */
package com.valleto.director.services;

import com.valleto.common.domains.Group;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.HexUtils;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.ShellCommands;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceMetaData;
import com.valleto.director.domains.RawDeviceData;
import com.valleto.director.domains.UDPDeviceData;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.SoipProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Device level work by MAC address: discovery and status refresh (UDP, then the telnet details),
 * reboot, status commands and the serial, IR, CEC and API sends.
 */
public class DeviceCommunicationService extends DirectorServiceBase {

    /**
     * Discovers the devices, reads their details, and updates the device list: devices that no
     * longer answer are marked disconnected.
     */
    public void updateDevices() {
        List<UDPDeviceData> udpDevices;
        try {
            // The config flag switches to test data; any exception while discovering ends the
            // round without touching the device list.
            udpDevices = getConfigService().getBooleanValue("dev.testUdpData") ? testUdpData()
                    : serviceManager.getUDPService().getDevices(false);
        }
        catch (Exception e) {
            LogManager.logError("Error discovering devices", e);
            return;
        }
        // A null result counts as no devices, so every connected device is disconnected by the
        // pass below.
        if (udpDevices == null) {
            udpDevices = new ArrayList<>();
        }
        // A non-empty config value overrides the controller IP from the data service.
        String controllerIp = getConfigService().getStringValue("dev.controllerIp");
        if (Utils.checkNullEmpty(controllerIp)) {
            controllerIp = getDataService().getControllerIp();
        }
        List<RawDeviceData> rawDevices = serviceManager.getTCPService().getDevicesDetails(controllerIp, udpDevices);
        // When discovery found nothing, a null detail list does not stop the round, so the
        // disconnect pass still runs.
        if (rawDevices == null && !udpDevices.isEmpty()) {
            return; // a device is busy: try again next round
        }
        List<String> seen = new ArrayList<>();
        for (UDPDeviceData udp : udpDevices) {
            // Entries without a MAC are skipped and are not recorded as seen.
            if (Utils.checkNullEmpty(udp.getMacAddress())) {
                continue;
            }
            seen.add(udp.getMacAddress());
            // A known device is updated in place so its earlier state carries over; an unknown MAC
            // gets a new Device, stored by addDevice below.
            Device device = getDataService().getDeviceByMacAddress(udp.getMacAddress());
            if (device == null) {
                device = new Device();
            }
            Device.updateDeviceWithUdpData(device, udp);
            // Every detail entry with the same MAC is applied; the lmparam flag is set only for a
            // connected entry with data.
            for (RawDeviceData raw : rawDevices == null ? new ArrayList<RawDeviceData>() : rawDevices) {
                if (Utils.checkEquals(raw.getMacAddress(), udp.getMacAddress())) {
                    Device.updateDeviceWithRawData(device, raw);
                    if (raw.isConnected() && !raw.isEmpty()) {
                        device.setLmparamDataFetched(true);
                    }
                }
            }
            // Runs after the raw data so an address error overrides it, and naming runs after it
            // because applyName reads the raw name.
            applyAddressError(device, udp);
            applyName(device);
            DeviceMetaData metaData = getDirectorDataService().getDeviceMetaDataByMac(device.getMacAddress());
            if (metaData != null) {
                updateDeviceWithDeviceMetaData(device, metaData);
            }
            getDataService().addDevice(device);
        }
        // Only connected devices are disconnected, so an already disconnected device does not have
        // its session closed again each round.
        for (Device device : getDataService().getDevices()) {
            if (!seen.contains(device.getMacAddress()) && device.isConnected()) {
                setDeviceDisconnected(device);
            }
        }
        // Published once per round, whether or not anything changed.
        getDataService().devicesUpdated();
    }

    /** A reply that marks the address a duplicate (ERROR) or out of range overrides the device's state. */
    private void applyAddressError(Device device, UDPDeviceData udp) {
        // Other statuses leave the state set by the UDP and raw data.
        if (udp.getStatus() == DeviceStatus.ERROR || udp.getStatus() == DeviceStatus.OUT_OF_RANGE) {
            device.setStatus(udp.getStatus());
            Device.updateDisplayStatus(device);
        }
    }

    /** The device's own name (gbparam NAME), else "&lt;OEM prefix of its model&gt;-&lt;MAC&gt;". */
    private void applyName(Device device) {
        Map<String, String> prefixes = getConfigService().getMapValue("oemNamePrefixMap");
        // With no map or no entry for the model, the model itself is the prefix: model "M1" and
        // MAC "00:11" give "M1-00:11".
        String prefix = prefixes == null ? null : prefixes.get(device.getModel());
        device.setDefaultName((prefix == null ? device.getModel() : prefix) + "-" + device.getMacAddress());
        String name = device.getRawDeviceData() == null ? null : device.getRawDeviceData().getName();
        // A null or empty raw name falls back to the default name.
        device.setName(Utils.checkNullEmpty(name) ? device.getDefaultName() : name);
    }

    /**
     * Wraps the UDP data of the test devices; a null test list gives an empty round.
     */
    private List<UDPDeviceData> testUdpData() {
        List<UDPDeviceData> list = new ArrayList<>();
        List<Device> devices = serviceManager.getUDPService().loadTestData();
        for (Device device : devices == null ? new ArrayList<Device>() : devices) {
            list.add(device.getUdpDeviceData());
        }
        return list;
    }

    /** Refreshes the state of known devices from a UDP round; devices that did not answer are disconnected. */
    public void updateDeviceStatuses() throws Exception {
        List<UDPDeviceData> udpDevices = serviceManager.getUDPService().getDevices(true);
        if (udpDevices == null) {
            udpDevices = new ArrayList<>();
        }
        boolean changed = false;
        for (Device device : getDataService().getDevices()) {
            // First reply with the same MAC; devices are matched one by one against the whole
            // list.
            UDPDeviceData udp = udpDevices.stream().filter(u -> Utils.checkEquals(u.getMacAddress(), device.getMacAddress()))
                    .findFirst().orElse(null);
            if (udp == null) {
                if (device.isConnected()) {
                    setDeviceDisconnected(device);
                    changed = true;
                }
                continue;
            }
            boolean wasConnected = device.isConnected();
            // The name is saved and restored so whatever name the UDP update writes is discarded.
            String name = device.getName();
            // The update's return value tells whether anything changed.
            changed |= Device.updateDeviceWithUdpData(device, udp);
            device.setName(name);
            applyAddressError(device, udp);
            // A device that came back gets its details re-read off this thread, and that read
            // publishes its own update.
            if (!wasConnected && device.isConnected()) {
                changed = true;
                serviceManager.getThreadExecutor().execute(() -> updateDeviceDetail(device.getMacAddress(), true));
            }
        }
        if (changed) {
            getDataService().devicesUpdated();
        }
    }

    /** Reads a device's details again; with notify the change is published. */
    public void updateDeviceDetail(String macAddress, boolean notify) {
        Device device = getDataService().getDeviceByMacAddress(macAddress);
        // Only devices that already have raw data are re-read.
        if (device == null || device.getRawDeviceData() == null) {
            return;
        }
        try {
            // On failure the device keeps its old details, only a debug line is logged, and notify
            // still publishes.
            RawDeviceData raw = serviceManager.getTCPService().getDeviceDetail(device.getIpAddress(), device);
            String name = device.getName();
            Device.updateDeviceWithRawData(device, raw);
            device.setName(name);
            // The final name comes from the new raw name or the default name.
            applyName(device);
            device.setLmparamDataFetched(true);
        }
        catch (ConnectionFailedException | CommandFailedException e) {
            LogManager.logDebug("Error reading details of " + macAddress, e);
        }
        if (notify) {
            getDataService().devicesUpdated();
        }
    }

    /**
     * An unknown MAC is reported as a connection failure, the same exception callers get for an
     * unreachable device.
     */
    private Device getDevice(String macAddress) throws ConnectionFailedException {
        Device device = getDataService().getDeviceByMacAddress(macAddress);
        if (device == null) {
            throw new ConnectionFailedException();
        }
        return device;
    }

    public Device rebootDevice(String macAddress) throws ConnectionFailedException, CommandFailedException {
        // Publishes the change at once.
        return rebootDevice(macAddress, false);
    }

    /** Sends "reboot" and marks the device disconnected; with delayedUpdate the change is published later. */
    public Device rebootDevice(String macAddress, boolean delayedUpdate)
            throws ConnectionFailedException, CommandFailedException {
        Device device = getDevice(macAddress);
        // No reply is awaited; the device is marked disconnected right away and its TCP session
        // closed, until a later UDP round finds it again.
        serviceManager.getTCPService().sendWithoutReply(device.getIpAddress(), ShellCommands.REBOOT_COMMAND);
        setDeviceDisconnected(device);
        if (delayedUpdate) {
            getDataService().devicesUpdatedDelayed();
        }
        else {
            getDataService().devicesUpdated();
        }
        return device;
    }

    public String executeDeviceStatusCommand(String macAddress, List<String> commands, boolean notify)
            throws ConnectionFailedException, CommandFailedException {
        Device device = getDevice(macAddress);
        // With notify the details are re-read on this thread before the result returns, and the
        // update is published.
        String result = serviceManager.getTCPService().executeDeviceStatusCommand(device.getIpAddress(), commands);
        if (notify) {
            updateDeviceDetail(macAddress, true);
        }
        return result;
    }

    /** Leaves every stream the decoder is joined to. */
    public void leaveAllDecoderSubscriptions(Device device) throws ConnectionFailedException, CommandFailedException {
        // A device that is not a decoder or not connected is skipped with no error.
        if (device.isDecoder() && device.isConnected()) {
            serviceManager.getTCPService().joinOrLeaveDevice(device.getIpAddress(), ShellCommands.RECONNECT_NULL_Z);
        }
    }

    /**
     * Sends text (or, with hex, hex digits) out of the device's serial port with soip2, adding CR
     * and LF as asked. With feedback, what the serial port answers within serial_timeout is returned.
     */
    public String sendSerialCommand(Device device, String command, boolean hex, boolean appendCr, boolean appendLf,
            boolean feedback, boolean api, boolean last) throws ConnectionFailedException, CommandFailedException {
        // Fails with a localized message; a null device is named with an empty string.
        if (device == null || !device.isConnected()) {
            throw new CommandFailedException(getApiString("deviceDisconnected", "send", "serial",
                    device == null ? "" : device.getName()));
        }
        String data = command == null ? "" : command;
        // One pair of surrounding quotes is removed: "\"abc\"" becomes abc, while a lone quote
        // character stays.
        if (data.length() >= 2 && data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, data.length() - 1);
        }
        // Hex text is converted for API calls or non-ASCII protocols; with the ASCII protocol
        // outside the API it is sent as typed.
        if (hex && (api || device.getSoipProtocol() != SoipProtocol.ASCII)) {
            data = HexUtils.asciiToHex(Utils.convertHexCommand(data), false, false);
        }
        // CR and LF are appended as the escape text \x0D and \x0A after any hex conversion, so
        // they are not converted themselves.
        data += (appendCr ? "\\x0D" : "") + (appendLf ? "\\x0A" : "");
        // Fills both placeholders; the data is quoted and inner quotes escaped, so a"b becomes
        // "a\"b".
        String shell = Utils.replace(Utils.replace(ShellCommands.SOIP2_PARAMS_CMD, "P_SOIP_PARAMS", getSoipParams(device)),
                "P_DATA_STRING", "\"" + data.replace("\"", "\\\"") + "\"");
        BaseUdpDeviceDiscovery udp = serviceManager.getUDPService();
        if (feedback) {
            // Set before the send; a failed send clears it again below so the UDP service is not
            // left waiting.
            udp.setSerialResultWaiting(true);
        }
        try {
            String result = serviceManager.getTCPService().executeSendSerialCommand(device.getIpAddress(), shell);
            // Output containing "ERR:" is treated as a failed command and carries that output as
            // its message.
            if (!Utils.checkNullEmpty(result) && result.contains("ERR:")) {
                throw new CommandFailedException(result);
            }
        }
        catch (ConnectionFailedException | CommandFailedException e) {
            udp.setSerialResultWaiting(false);
            throw e;
        }
        // Without feedback the result is always empty.
        if (!feedback) {
            return "";
        }
        // No serial reply gives an empty string.
        String reply = udp.getSerialData(device.getMacAddress());
        return reply == null ? "" : reply;
    }

    /** The device's serial port settings as soip2 takes them, e.g. "115200-8n1". */
    public String getSoipParams(Device device) {
        // Baud 115200, 8 data bits, a parity whose name starts with E and 1 stop bit give
        // "115200-8e1"; a null parity gives "n".
        return device.getBaudRate() + "-" + device.getDataBits()
                + (device.getSoipParity() == null ? "n" : device.getSoipParity().toString().toLowerCase().substring(0, 1))
                + device.getStopBits();
    }

    /** Sends a Pronto hex IR code (no spaces) from the device's IR port. */
    public String sendInfraredCommand(Device device, String command) {
        // All whitespace is removed from the code, so "0000 006D" is sent as "0000006D"; send
        // failures become an unchecked DataException.
        checkConnected(device, "ir");
        try {
            return serviceManager.getTCPService().executeSendInfraredCommand(device.getIpAddress(),
                    Utils.replace(ShellCommands.IRS_SEND_CMD, "P_DATA_STRING", command.replaceAll("\\s", "")));
        }
        catch (ConnectionFailedException | CommandFailedException e) {
            throw new DataException(getApiString("deviceDisconnected", "send", "ir", device.getName()));
        }
    }

    /** Sends CEC bytes ("40:04") to the display of the device. */
    public String sendCecCommand(Device device, String command) {
        // The CEC text is passed as given; failures become an unchecked DataException.
        checkConnected(device, "cec");
        try {
            return serviceManager.getTCPService().executeSendCecCommand(device.getIpAddress(),
                    Utils.replace(ShellCommands.CEC_SEND_CMD, "P_DATA_STRING", command));
        }
        catch (ConnectionFailedException | CommandFailedException e) {
            throw new DataException(getApiString("deviceDisconnected", "send", "cec", device.getName()));
        }
    }

    /**
     * Throws the unchecked DataException, unlike the checked exception from sendSerialCommand.
     */
    private void checkConnected(Device device, String what) {
        if (device == null || !device.isConnected()) {
            throw new DataException(getApiString("deviceDisconnected", "send", what, device == null ? "" : device.getName()));
        }
    }

    /** Runs the text in the device's shell and returns what it printed. */
    public String sendAPICommand(Device device, String command) throws ConnectionFailedException, CommandFailedException {
        // A missing or disconnected device gives a ConnectionFailedException without a message.
        if (device == null || !device.isConnected()) {
            throw new ConnectionFailedException();
        }
        return serviceManager.getTCPService().getCommandResult(device.getIpAddress(), command);
    }

    public String getApiString(String key, Object... args) {
        // The key's localized template is filled with the args; deviceDisconnected takes the
        // action, the port and the device name.
        return String.format(getLanguageService().getApiString(key), args);
    }

    /** Serial data a device sent that nobody waited for goes to the console clients. */
    public void serialDataReceived(String macAddress, String data) {
        // Passed straight to the notification service.
        serviceManager.getNotificationService().notifySerialData(macAddress, data);
    }

    public void setDeviceDisconnected(Device device) {
        // The status is set first, then the TCP session to the device's address is closed.
        device.setDeviceDisconnected(DeviceStatus.DISCONNECTED);
        serviceManager.getTCPService().closeSession(device.getIpAddress());
    }

    /** Applies stored metadata: alias, icon, groups and display control. */
    public void updateDeviceWithDeviceMetaData(Device device, DeviceMetaData metaData) {
        device.setDeviceMetaData(metaData);
        device.setAlias(metaData.getAlias());
        device.setIcon(metaData.getIcon());
        device.setDisplayControlMethod(metaData.getDisplayControlMethod());
        device.setOnCommand(metaData.getOnCommand());
        device.setOffCommand(metaData.getOffCommand());
        // A null flag counts as false.
        device.setDisplayControlAppendCR(Boolean.TRUE.equals(metaData.getDisplayControlAppendCR()));
        device.setDisplayControlAppendLF(Boolean.TRUE.equals(metaData.getDisplayControlAppendLF()));
        List<Group> groups = new ArrayList<>();
        // Groups keep the order of the director data; ids with no matching group are dropped, and
        // null metadata groups give an empty list.
        for (Group group : getDirectorDataService().getDirectorData().getGroups()) {
            if (metaData.getGroups() != null && metaData.getGroups().contains(group.getId())) {
                groups.add(group);
            }
        }
        device.setGroups(groups);
    }
}
