/*
 * Turns the director's device records into REST views, summaries, health counts, CSV reports and
 * status exports, and carries out single-device actions such as settings, reboot, reset, identify,
 * display control and idle-image upload. Devices are looked up by MAC address through the data
 * service, and changes go out through the TCP controller and the device communication service.
 * Streams and subscriptions are not stored as given: they are rebuilt from the configured
 * multicast prefix and the decoders' channel maps, so the export and list methods call
 * updateStreams or updateSubscriptions before reading them. Default EDIDs are read once into a
 * cached field and used to name the EDID a device presents.
 */
package com.valleto.director.services;

import com.valleto.common.domains.Group;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.CsvReportWriter;
import com.valleto.director.domains.DecoderStatusExport;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceAttributeValue;
import com.valleto.director.domains.DeviceMetaData;
import com.valleto.director.domains.DisplayControl;
import com.valleto.director.domains.EncoderStatusExport;
import com.valleto.director.domains.RestDevice;
import com.valleto.director.domains.RestDeviceSettingUpdateRequest;
import com.valleto.director.domains.RestDeviceSummary;
import com.valleto.director.domains.RestStreamDetails;
import com.valleto.director.domains.RestSubscriptionDetails;
import com.valleto.director.domains.Stream;
import com.valleto.director.domains.Subscription;
import com.valleto.director.edid.EdidDecoder;
import com.valleto.director.enums.DeviceAttribute;
import com.valleto.director.enums.DeviceSettingType;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.DisplayControlMethod;
import com.valleto.director.enums.DisplayControlState;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.enums.IpMode;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.StreamStatus;
import com.valleto.director.enums.VideoMode;
import com.valleto.director.enums.VideoStretchType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

/**
 * The devices as the REST API and the console see them: views, settings, single-device actions,
 * streams and subscriptions, exports and previews.
 */
public class DeviceService extends DirectorServiceBase {

    /** Resolution codes of the decoders' scaler (v_output_timing_convert). */
    private static final String[][] RESOLUTIONS = { { "3840x2160x30", "8000005F" }, { "3840x2160x25", "8000005E" },
            { "3840x2160x24", "8000005D" }, { "1920x1080x60", "80000010" }, { "1920x1080x50", "8000001F" },
            { "1920x1080x30", "80000022" }, { "1920x1080x25", "80000021" }, { "1920x1080x24", "80000020" },
            { "1280x720x60", "80000004" }, { "1280x720x50", "80000013" }, { "1280x720x30", "8000003E" },
            { "1280x720x25", "8000003D" }, { "Original", "0" } };

    /**
     * Cache of default EDID name to EDID text, filled in file order on first use by
     * loadDefaultEdids and null until then.
     */
    private Map<String, String> defaultEdids;

    /**
     * Lookup for entry points that must fail on an unknown MAC: it throws AppException
     * "deviceNotFound" where getDeviceByMacAddress returns null and resetDevice and getEncoderEdid
     * throw ConnectionFailedException.
     */
    private Device device(String macAddress) throws AppException {
        Device device = getDataService().getDeviceByMacAddress(macAddress);
        if (device == null) {
            throw new AppException("deviceNotFound");
        }
        return device;
    }

    /**
     * The plain view: no EDID read from the encoder and no joined-encoder lookup.
     */
    public RestDevice toRestDevice(Device device) {
        return toRestDevice(device, false);
    }

    /**
     * The REST view of a device; withDeviceData adds what is only read on request: the EDID a
     * connected encoder presents to its source, and the encoder a decoder's video is joined to.
     */
    public RestDevice toRestDevice(Device device, boolean withDeviceData) {
        // Starts from a generic copy of the device's fields; the lines after it override or fill
        // in what the copy does not give correctly.
        RestDevice rest = Utils.convertValue(device, RestDevice.class);
        rest.setDecoder(device.isDecoder());
        // A device with no stored display control method is shown as using CEC.
        if (device.getDisplayControlMethod() == null) {
            rest.setDisplayControlMethod(DisplayControlMethod.CEC);
        }
        // The live EDID is read only from connected encoders; a failed read is logged at debug
        // level and the view is still returned, keeping whatever EDID the field copy gave.
        if (withDeviceData && device.isEncoder() && device.isConnected()) {
            try {
                rest.setEdid(getEncoderEdid(device.getMacAddress()));
            }
            catch (ConnectionFailedException | CommandFailedException e) {
                LogManager.logDebug("Cannot read the EDID of " + device.getName(), e);
            }
        }
        List<RestGroup> groups = new ArrayList<>();
        for (Group group : device.getGroups()) {
            RestGroup restGroup = new RestGroup();
            restGroup.setId(group.getId());
            restGroup.setName(group.getName());
            groups.add(restGroup);
        }
        rest.setGroups(groups);
        // Runs after the optional live read, so the option name matches the EDID actually shown;
        // with no EDID it is null, and an EDID matching no default is "custom".
        rest.setSelectedEdid(getEdidOptionName(rest.getEdid()));
        // Only the video channel counts here; if the channel is unset or its MAC is no longer
        // known, the status is null rather than an error.
        if (withDeviceData && device.isDecoder()) {
            String encoderMac = device.getChannelsMap().get(DeviceStreamType.VIDEO);
            Device encoder = encoderMac == null ? null : getDataService().getDeviceByMacAddress(encoderMac);
            rest.setVideoEncoderStatus(encoder == null ? null : encoder.getName());
        }
        return rest;
    }

    public RestDevice getDeviceByMacAddress(String macAddress) {
        Device device = getDataService().getDeviceByMacAddress(macAddress);
        return device == null ? null : toRestDevice(device);
    }

    public RestDevice getCurrentDeviceSetting(String macAddress) throws AppException {
        return toRestDevice(device(macAddress), true);
    }

    /**
     * getfilteredDevicesOnCount decides which devices are listed; this only projects their names
     * in its order.
     */
    public List<String> getDeviceNames() {
        List<String> names = new ArrayList<>();
        getDataService().getfilteredDevicesOnCount().forEach(d -> names.add(d.getName()));
        return names;
    }

    /** Counts of the group's devices by state. */
    public Object healthCheck(String group) {
        // All seven keys are seeded with zero in a fixed order, so an empty group still yields
        // every key; for example a connected device in ERROR adds one to total, connected and
        // error.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String key : Arrays.asList("total", "connected", "disconnected", "error", "outOfRange", "sourceAvailable",
                "monitorConnected")) {
            counts.put(key, 0);
        }
        for (Device device : getDataService().getDevicesByGroup(group)) {
            counts.merge("total", 1, Integer::sum);
            // Every device lands in exactly one of connected or disconnected, so those two always
            // add up to total.
            counts.merge(device.isConnected() ? "connected" : "disconnected", 1, Integer::sum);
            if (device.getStatus() == DeviceStatus.ERROR) {
                counts.merge("error", 1, Integer::sum);
            }
            if (device.getStatus() == DeviceStatus.OUT_OF_RANGE) {
                counts.merge("outOfRange", 1, Integer::sum);
            }
            if (device.getDisplayStatus() == DisplayStatus.SOURCE_AVAILABLE) {
                counts.merge("sourceAvailable", 1, Integer::sum);
            }
            if (device.getDisplayStatus() == DisplayStatus.MONITOR_CONNECTED) {
                counts.merge("monitorConnected", 1, Integer::sum);
            }
        }
        return counts;
    }

    /** deviceType "sender" or "receiver" (null: both). */
    public List<RestDeviceSummary> getDeviceSummaries(String deviceType, String group, boolean includeDisconnected) {
        List<RestDeviceSummary> list = new ArrayList<>();
        for (Device device : getDataService().getDevicesByGroup(group)) {
            // && binds tighter than ||, so any one of the three tests skips the device; a
            // deviceType other than "sender" or "receiver", null included, filters nothing by
            // type.
            if (!includeDisconnected && !device.isConnected()
                    || "sender".equalsIgnoreCase(deviceType) && !device.isEncoder()
                    || "receiver".equalsIgnoreCase(deviceType) && !device.isDecoder()) {
                continue;
            }
            // The device is converted through a map so the group objects can be dropped before the
            // summary conversion; the summary's groups are then filled with group names only.
            Map<String, Object> values = Utils.convertValue(device, Map.class);
            values.remove("groups");
            RestDeviceSummary summary = Utils.convertValue(values, RestDeviceSummary.class);
            summary.setMac(device.getMacAddress());
            // A device that is not an encoder is always reported as "receiver", whatever its
            // actual flags.
            summary.setDeviceType(device.isEncoder() ? "sender" : "receiver");
            summary.setStatus(String.valueOf(device.getStatus()));
            summary.setDisplayStatus(String.valueOf(device.getDisplayStatus()));
            summary.setGroups(new ArrayList<>());
            device.getGroups().forEach(g -> summary.getGroups().add(g.getName()));
            list.add(summary);
        }
        return list;
    }

    public EncoderStatusExport getEncoderStatusExport(Device device) {
        EncoderStatusExport export = new EncoderStatusExport(device);
        // Streams are rebuilt first, so the export shows the encoder's current streaming state
        // instead of a stale list.
        updateStreams(device);
        export.setVideoQuality(device.getVideoQuality());
        export.setAudioSource(device.getAudioSource());
        export.setStreams(device.getStreams());
        return export;
    }

    public DecoderStatusExport getDecoderStatusExport(Device device) {
        DecoderStatusExport export = new DecoderStatusExport(device);
        // Subscriptions are rebuilt first from the channel map, so only channels whose encoder
        // still exists are exported.
        updateSubscriptions(device);
        export.setVideoMode(device.getVideoMode());
        export.setHdcp(device.isHdcp());
        export.setVideoMute(device.isVideoMute());
        export.setHdcpState(device.getHdcpState());
        export.setDetectVideoLossEnabled(device.isDetectVideoLossEnabled());
        export.setTurnOffDisplayEnabled(device.isTurnOffDisplayEnabled());
        export.setVideoTimeout(device.getVideoTimeout());
        export.setStretchType(device.getStretchType());
        export.setRotation(device.getRotation());
        export.setOnCommand(device.getOnCommand());
        export.setOffCommand(device.getOffCommand());
        export.setDisplayControlMethod(device.getDisplayControlMethod());
        export.setDisplayControlAppendCR(device.isDisplayControlAppendCR());
        export.setDisplayControlAppendLF(device.isDisplayControlAppendLF());
        export.setSubscriptions(device.getSubscriptions());
        return export;
    }

    /** StatusExport.csv: one row per device of the group. */
    public byte[] getStatusReport(String group) throws IOException {
        String[] heading = { "Name", "MAC Address", "Type", "Model", "Firmware", "IP Address", "Status", "Display Status",
                "Resolution", "Groups" };
        // Raw rows in heading order; groups are joined with commas into one cell, so a device in
        // no group gets an empty cell.
        List<List> rows = new ArrayList<>();
        for (Device d : getDataService().getDevicesByGroup(group)) {
            List<String> groups = new ArrayList<>();
            d.getGroups().forEach(g -> groups.add(g.getName()));
            rows.add(Arrays.asList(d.getName(), d.getMacAddress(), d.isEncoder() ? "ENCODER" : "DECODER", d.getModel(),
                    d.getFirmware(), d.getIpAddress(), String.valueOf(d.getStatus()), String.valueOf(d.getDisplayStatus()),
                    d.getResolution(), String.join(",", groups)));
        }
        // The writer is expected to put the file at home/data/StatusExport.csv, the path read back
        // below; both names must change together.
        CsvReportWriter.getInstance().openFile("StatusExport.csv");
        CsvReportWriter.getInstance().writeReport(heading, rows);
        File csv = new File(getConfigService().getHomeDir(), "data" + File.separator + "StatusExport.csv");
        try {
            return Utils.readFile(csv);
        }
        finally {
            // The temporary CSV is removed even when reading it fails, so each report starts from
            // a fresh file.
            csv.delete();
        }
    }

    public List<RestStreamDetails> getStreams(String macAddress) throws AppException {
        Device device = device(macAddress);
        updateStreams(device);
        List<RestStreamDetails> list = new ArrayList<>();
        for (Stream stream : device.getStreams()) {
            RestStreamDetails details = new RestStreamDetails();
            details.setType(String.valueOf(stream.getType()));
            details.setIpAddress(stream.getIpAddress());
            details.setStatus(String.valueOf(stream.getStatus()));
            if (stream.getType() == DeviceStreamType.VIDEO && device.getResolution() != null) {
                // Example: "1920x1080x60" gives resolution "1920x1080" and frame rate 60; a value
                // without "x", such as "Original", keeps the whole string and leaves the frame
                // rate null.
                String[] parts = device.getResolution().split("x");
                details.setResolution(parts[0] + (parts.length > 1 ? "x" + parts[1] : ""));
                details.setFrameRate(parts.length > 2 ? Utils.getInt(parts[2]) : null);
            }
            list.add(details);
        }
        return list;
    }

    public List<RestSubscriptionDetails> getSubscriptions(String macAddress) throws AppException {
        Device device = device(macAddress);
        updateSubscriptions(device);
        List<RestSubscriptionDetails> list = new ArrayList<>();
        for (Subscription subscription : device.getSubscriptions()) {
            RestSubscriptionDetails details = new RestSubscriptionDetails();
            details.setType(String.valueOf(subscription.getType()));
            details.setIpAddress(subscription.getIpAddress());
            details.setStatus(String.valueOf(subscription.getStatus()));
            details.setStream(subscription.getEncoderName());
            list.add(details);
        }
        return list;
    }

    /** An encoder's streams: one multicast address per stream type, streaming while the encoder streams. */
    public void updateStreams(Device device) {
        // Only encoders with a MAC get streams; for other devices the stored list is left
        // untouched.
        if (!device.isEncoder() || Utils.checkNullEmpty(device.getMacAddress())) {
            return;
        }
        String prefix = getConfigService().getStringValue("multicast.rangeStart");
        // Every stream of the encoder shares one status: streaming only while the device itself is
        // STREAMING.
        StreamStatus status = device.getStatus() == DeviceStatus.STREAMING ? StreamStatus.STREAMING : StreamStatus.STOPPED;
        List<Stream> streams = new ArrayList<>();
        // One stream per type returned for the prefix and MAC; the flag is true when the device
        // reported its own multicast prefix and it differs from the configured one.
        Device.calculateMulticastAddresses(prefix, device.getMacAddress()).forEach((type, ip) -> streams.add(new Stream(type, status, ip,
                device.getRawDeviceData() != null && !Utils.checkEquals(device.getRawDeviceData().getMulticastPrefix(), prefix),
                device.getSoipFeedbackMode())));
        device.setStreams(streams);
    }

    /** A decoder's subscriptions: the encoder stream each of its channels is joined to. */
    public void updateSubscriptions(Device device) {
        if (!device.isDecoder()) {
            return;
        }
        String prefix = getConfigService().getStringValue("multicast.rangeStart");
        List<Subscription> subscriptions = new ArrayList<>();
        // A channel whose MAC is null or unknown is skipped, so the rebuilt list can be shorter
        // than the channel map.
        device.getChannelsMap().forEach((type, mac) -> {
            Device encoder = mac == null ? null : getDataService().getDeviceByMacAddress(mac);
            if (encoder != null) {
                Subscription subscription = new Subscription();
                subscription.setType(type);
                subscription.setMacAddress(mac);
                subscription.setEncoderName(encoder.getName());
                // The address is derived from the encoder's MAC and the same prefix the encoder's
                // streams use, so both sides report the same multicast address for a type.
                subscription.setIpAddress(Device.calculateMulticastAddresses(prefix, mac).get(type));
                // A subscription's status follows its encoder, not the decoder.
                subscription.setStatus(encoder.getStatus() == DeviceStatus.STREAMING ? StreamStatus.STREAMING : StreamStatus.STOPPED);
                subscription.setFeedbackMode(device.getSoipFeedbackMode());
                subscriptions.add(subscription);
            }
        });
        device.setSubscriptions(subscriptions);
    }

    /** After an encoder starts ("START") or stops its streams: its streams and its decoders' subscriptions. */
    public void updateStreamsAndSubscription(Device encoder, List<Device> decoders, String action) {
        // Any action other than "START", compared ignoring case, marks the encoder stopped.
        encoder.setStatus("START".equalsIgnoreCase(action) ? DeviceStatus.STREAMING : DeviceStatus.STOPPED);
        updateStreams(encoder);
        // With a null list all decoders are checked; only those with a channel pointing at this
        // encoder are rebuilt, and listeners are told once at the end.
        for (Device decoder : decoders == null ? getDataService().getDecoders() : decoders) {
            if (decoder.getChannelsMap().containsValue(encoder.getMacAddress())) {
                updateSubscriptions(decoder);
            }
        }
        getDataService().devicesUpdated();
    }

    /**
     * Applies the setting types of the request to the device. forceApply writes values even when they
     * equal the current ones; notify publishes the change; apiValue means the resolution is already
     * the device's code; console requests come from the console's "set".
     */
    public void updateSettings(String macAddress, RestDeviceSettingUpdateRequest request, boolean forceApply,
            boolean notify, boolean apiValue, boolean console) throws IOException, AppException {
        // Fails with "deviceNotFound" before anything is sent to the device.
        Device device = device(macAddress);
        RestDevice rest = request.getDevice();
        // The address captured before the loop is used for every command, including the network
        // change, so all writes go to where the device is now.
        String ip = device.getIpAddress();
        BaseDeviceController tcp = serviceManager.getTCPService();
        // Simple attributes are collected here and sent in one updateDeviceAttributes call after
        // the loop; NETWORK, RESOLUTION and SIP use their own controller calls inside the loop.
        List<DeviceAttributeValue> attributes = new ArrayList<>();
        boolean rebootNeeded = false;
        boolean metaDataChanged = false;
        // Metadata is loaded or created with the MAC as its id, then saved only if a metadata
        // setting type was in the request.
        DeviceMetaData metaData = getDirectorDataService().getDeviceMetaDataByMac(macAddress);
        if (metaData == null) {
            metaData = new DeviceMetaData();
            metaData.setId(macAddress);
        }
        // A null list of types applies nothing; then only the final notify branch can run.
        List<DeviceSettingType> types = request.getSettingTypes() == null ? new ArrayList<>() : request.getSettingTypes();
        for (DeviceSettingType type : types) {
            switch (type) {
            case NAME:
                // forceApply re-sends an unchanged name; the uniqueness check runs only when the
                // name changes other than in case, and validateName ignores this device's own MAC
                // anyway.
                if (forceApply || !Utils.checkEquals(device.getName(), rest.getName())) {
                    if (!Utils.checkEqualsIgnoreNullAndCase(device.getName(), rest.getName())) {
                        validateName(macAddress, rest.getName());
                    }
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.NAME, rest.getName()));
                }
                break;
            case ALIAS:
                // The alias is validated on every request, even when it is unchanged.
                serviceManager.getDataHelperService().validateAlias(macAddress, rest.getAlias());
                metaData.setAlias(rest.getAlias());
                metaDataChanged = true;
                break;
            case GROUP:
                List<String> ids = new ArrayList<>();
                // The requested groups replace the stored list: entries without an id are found by
                // name, others by id in the director data, and entries matching nothing are
                // dropped without error.
                for (RestGroup group : rest.getGroups() == null ? new ArrayList<RestGroup>() : rest.getGroups()) {
                    Group stored = Utils.checkNullEmpty(group.getId()) ? getGroupService().getGroupByName(group.getName())
                            : getDirectorDataService().getDirectorData().getGroups().stream()
                                    .filter(g -> Utils.checkEquals(g.getId(), group.getId())).findFirst().orElse(null);
                    if (stored != null) {
                        ids.add(stored.getId());
                    }
                }
                metaData.setGroups(ids);
                // The icon is stored with the GROUP type, not under a type of its own.
                metaData.setIcon(rest.getIcon());
                metaDataChanged = true;
                break;
            case DISPLAY_CONTROL:
                metaData.setDisplayControlMethod(rest.getDisplayControlMethod());
                metaData.setOnCommand(rest.getOnCommand());
                metaData.setOffCommand(rest.getOffCommand());
                metaData.setDisplayControlAppendCR(rest.isDisplayControlAppendCR());
                metaData.setDisplayControlAppendLF(rest.isDisplayControlAppendLF());
                metaDataChanged = true;
                break;
            case NETWORK:
                // Written (and the device rebooted) only when the settings change.
                if (rest.getIpMode() != null && (rest.getIpMode() != device.getIpMode() || rest.getIpMode() == IpMode.MANUAL
                        && (!Utils.checkEquals(rest.getIpAddress(), device.getIpAddress()) || !Utils.checkEquals(rest.getNetmask(), device.getNetmask())
                                || !Utils.checkEquals(rest.getGatewayIp(), device.getGatewayIp())))) {
                    // A null IP mode skips the change. In manual mode a change of address, netmask
                    // or gateway alone is enough; in other modes only a mode change counts.
                    tcp.updateDeviceNetworkSettings(ip, rest.getIpMode(), rest.getIpAddress(), rest.getNetmask(),
                            rest.getGatewayIp());
                    rebootNeeded = true;
                }
                break;
            case EDID:
                // EDIDs are only written to encoders, and an empty EDID is never sent.
                if (device.isEncoder() && !Utils.checkNullEmpty(rest.getEdid())
                        && (forceApply || !Utils.checkEqualsIgnoreNullAndCase(rest.getEdid(), device.getEdid()))) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.EDID, rest.getEdid()));
                }
                break;
            case AUDIO_SOURCE:
                if (rest.getAudioSource() != null) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.AUDIO_SOURCE, rest.getAudioSource().name().toLowerCase()));
                }
                break;
            case AUDIO_OUTPUT:
                if (rest.getAnalogAudioVolume() != null) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.AUDIO_OUTPUT, String.valueOf(rest.getAnalogAudioVolume())));
                }
                break;
            case RESOLUTION:
                if (device.isDecoder() && rest.getResolution() != null) {
                    // apiValue passes the request's value through unchanged; otherwise labels and
                    // codes go through getResolutionCode, which yields "0" for anything unknown.
                    String code = apiValue ? rest.getResolution() : getResolutionCode(rest.getResolution());
                    // "auto" becomes "0" when the decoder has no EDID, else the code for the
                    // EDID's preferred resolution, which is also "0" when that resolution is not
                    // in the table.
                    if ("auto".equalsIgnoreCase(code)) {
                        code = Utils.checkNullEmpty(device.getEdid()) ? "0"
                                : getResolutionCode(EdidDecoder.getPreferredResolution(device.getEdid()));
                    }
                    // Sent at once, with a flag telling the controller whether the decoder is in
                    // video-wall mode.
                    tcp.saveDeviceResolution(ip, code, device.getVideoMode() == VideoMode.VIDEO_WALL);
                }
                break;
            case HDCP:
                if (rest.getHdcpState() != null) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.HDCP, rest.getHdcpState().name()));
                }
                break;
            case VIDEO_QUALITY:
                if (rest.getVideoQuality() != null) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.VIDEO_QUALITY, String.valueOf(rest.getVideoQuality())));
                }
                break;
            case BIT_RATE:
                if (!Utils.checkNullEmpty(rest.getBitRate())) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.BIT_RATE, rest.getBitRate()));
                }
                break;
            case VIDEO_PREVIEW:
                attributes.add(new DeviceAttributeValue(DeviceAttribute.VIDEO_PREVIEW_ENABLED, rest.isVideoPreviewEnabled() ? "y" : "n"));
                break;
            case VIDEO_MUTE:
                attributes.add(new DeviceAttributeValue(DeviceAttribute.VIDEO_MUTE, rest.isVideoMute() ? "enable" : "disable"));
                break;
            case VIDEO_LOSS:
            case VIDEO_TIMEOUT:
                // VIDEO_LOSS and VIDEO_TIMEOUT write the same value: seconds times 1000, or -1
                // when detection is off or no timeout is given; e.g. enabled with 10 gives
                // "10000".
                int timeout = rest.isDetectVideoLossEnabled() && rest.getVideoTimeout() != null ? rest.getVideoTimeout() * 1000 : -1;
                attributes.add(new DeviceAttributeValue(DeviceAttribute.VIDEO_TIMEOUT, String.valueOf(timeout)));
                break;
            case TURN_OFF_DISPLAY:
                attributes.add(new DeviceAttributeValue(DeviceAttribute.TURN_OFF_DISPLAY, rest.isTurnOffDisplayEnabled() ? "y" : "n"));
                break;
            case ROTATION:
                attributes.add(new DeviceAttributeValue(DeviceAttribute.ROTATION, String.valueOf(rest.getRotation())));
                break;
            case STRETCH_TYPE:
                if (rest.getStretchType() != null) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.STRETCH_TYPE,
                            rest.getStretchType() == VideoStretchType.FIT ? "1" : "2"));
                }
                break;
            case FRAME_CONVERTER:
                if (rest.getFrameConverter() != null) {
                    attributes.add(new DeviceAttributeValue(DeviceAttribute.FRAME_CONVERTER, String.valueOf(rest.getFrameConverter())));
                }
                break;
            case SIP:
                // Serial settings are sent only when a parity is given; feedback mode defaults to
                // CONTROL and token timeout to 1.
                if (rest.getSoipParity() != null) {
                    tcp.updateSerialInterfaceSettings(ip, rest.getSoipFeedbackMode() == null ? SoipFeedbackMode.CONTROL : rest.getSoipFeedbackMode(),
                            rest.getSoipProtocol(), rest.getSoipParity(), rest.getBaudRate(), rest.getDataBits(), rest.getStopBits(),
                            rest.getSoipTokenTimeout() == null ? 1 : rest.getSoipTokenTimeout(),
                            rest.getSoipFeedbackMode() != device.getSoipFeedbackMode());
                }
                break;
            default:
                break;
            }
        }
        if (!attributes.isEmpty()) {
            tcp.updateDeviceAttributes(ip, attributes);
        }
        if (metaDataChanged) {
            // Metadata is saved first, then pushed onto the live device so its view picks up the
            // alias, groups and display control values.
            getDirectorDataService().saveDeviceMetaData(metaData);
            serviceManager.getDeviceCommunicationService().updateDeviceWithDeviceMetaData(device, metaData);
        }
        LogManager.logInfo("Settings " + types + " of " + device.getName() + " updated" + (console ? " from the console" : ""));
        // A reboot happens only when network settings were written and the request asks for one;
        // rebootDevice gets the inverse of notify.
        if (rebootNeeded && request.isReboot()) {
            serviceManager.getDeviceCommunicationService().rebootDevice(macAddress, !notify);
        }
        else if (!attributes.isEmpty() || rebootNeeded || types.contains(DeviceSettingType.RESOLUTION)
                || types.contains(DeviceSettingType.SIP)) {
            // When something was sent without a reboot, rebootRequired records whether network
            // settings are still pending a restart before the device detail is refreshed.
            device.setRebootRequired(rebootNeeded);
            serviceManager.getDeviceCommunicationService().updateDeviceDetail(macAddress, notify);
        }
        else if (notify) {
            getDataService().devicesUpdated();
        }
    }

    /** "1920x1080x60" (or a known code) to the scaler code; unknown values give "0" (original). */
    String getResolutionCode(String resolution) {
        // Matches the label or the code ignoring case and returns the code column, so a code
        // already valid passes through; e.g. "Original" or "0" both give "0".
        for (String[] row : RESOLUTIONS) {
            if (row[0].equalsIgnoreCase(resolution) || row[1].equalsIgnoreCase(resolution)) {
                return row[1];
            }
        }
        // "auto" is kept for updateSettings to resolve from the EDID; anything else, null
        // included, becomes "0".
        return "auto".equalsIgnoreCase(resolution) ? "auto" : "0";
    }

    /** The body is the resolution ("1920x1080x60", "Original", "auto" or a scaler code). */
    public Object saveResolution(String macAddress, String body) throws IOException, AppException {
        Device device = device(macAddress);
        RestDeviceSettingUpdateRequest request = new RestDeviceSettingUpdateRequest();
        RestDevice rest = toRestDevice(device);
        // The body may arrive as a JSON string, so quotes are stripped and space trimmed:
        // "\"1920x1080x60\"" becomes 1920x1080x60.
        rest.setResolution(body == null ? null : body.replace("\"", "").trim());
        request.setDevice(rest);
        request.setSettingTypes(Utils.createList(DeviceSettingType.RESOLUTION));
        // forceApply and notify are set, and apiValue is off so the value goes through
        // getResolutionCode, which still accepts raw codes.
        updateSettings(macAddress, request, true, true, false, false);
        return toRestDevice(device);
    }

    public Object rebootDevice(String macAddress) throws ConnectionFailedException, CommandFailedException, AppException {
        // Called only for its "deviceNotFound" check; the view returned is built from the device
        // the reboot call returns.
        device(macAddress);
        return toRestDevice(serviceManager.getDeviceCommunicationService().rebootDevice(macAddress));
    }

    public RestDevice resetDevice(String macAddress) throws ConnectionFailedException, CommandFailedException {
        Device device = getDataService().getDeviceByMacAddress(macAddress);
        if (device == null) {
            throw new ConnectionFailedException();
        }
        serviceManager.getTCPService().resetDevice(device.getIpAddress());
        // After the reset the device is marked disconnected and listeners are told at once,
        // without waiting for it to drop off.
        serviceManager.getDeviceCommunicationService().setDeviceDisconnected(device);
        getDataService().devicesUpdated();
        return toRestDevice(device);
    }

    /** Shows the device's name on its display for identify.onOffInterval seconds. */
    public Object identifyDevice(String macAddress) throws Exception {
        Device device = device(macAddress);
        BaseDeviceController tcp = serviceManager.getTCPService();
        tcp.executeIdentifyOnCommand(device.getIpAddress(), device.getName());
        // Read in seconds; the wait is computed as a long, e.g. 5 gives 5000 ms.
        int seconds = getConfigService().getIntValue("identify.onOffInterval");
        // The off command runs on the executor after the wait so the request returns at once; a
        // failure there can only be logged.
        serviceManager.getThreadExecutor().execute(() -> {
            Utils.threadSleep(seconds * 1000L);
            try {
                tcp.executeIdentifyOffCommand(device.getIpAddress());
            }
            catch (Exception e) {
                LogManager.logError("Error ending identify of " + device.getName(), e);
            }
        });
        return true;
    }

    /** {"action": "start"|"stop"}: an encoder starts or stops its streams. */
    public Object executeStatusCommands(String macAddress, Map map) throws Exception {
        Device device = device(macAddress);
        // Anything other than "stop", a missing action included, starts the streams.
        boolean start = !"stop".equalsIgnoreCase(Utils.getString(map.get("action")));
        serviceManager.getDeviceCommunicationService().executeDeviceStatusCommand(macAddress,
                Utils.createList(start ? "e e_reconnect" : "e e_stop_link"), true);
        // The command goes to any device, but stream and subscription bookkeeping is updated only
        // for encoders.
        if (device.isEncoder()) {
            updateStreamsAndSubscription(device, null, start ? "START" : "STOP");
        }
        return toRestDevice(device);
    }

    /** Turns the display of a decoder on or off, over CEC or with its RS232 on/off command. */
    public Object executeDisplayControlCommand(String macAddress, DisplayControl control) throws Exception {
        Device device = device(macAddress);
        // The state is uppercased and matched by enum name, so an unknown state throws
        // IllegalArgumentException before anything is sent.
        DisplayControlState state = DisplayControlState.valueOf(control.getState().toUpperCase());
        String command = state == DisplayControlState.ON ? control.getOnCommand() : control.getOffCommand();
        if (command != null) {
            // The suffixes are the escape text "\x0D" and "\x0A", not control bytes; a null flag
            // counts as false, and a null command, as for CEC, gets no suffix.
            command += (Boolean.TRUE.equals(control.getDisplayControlAppendCR()) ? "\\x0D" : "")
                    + (Boolean.TRUE.equals(control.getDisplayControlAppendLF()) ? "\\x0A" : "");
        }
        serviceManager.getTCPService().executeDisplayControlCommand(device.getIpAddress(), state,
                control.getDisplayControlMethod(), command, serviceManager.getDeviceCommunicationService().getSoipParams(device));
        return true;
    }

    /**
     * Sends the idle (no signal) picture to the decoders over their HTTP upload, then reboots them
     * when asked.
     */
    public Object uploadIdleImage(String macAddress, File tempDir, String fileName, List<Device> devices, boolean reboot)
            throws Exception {
        File image = new File(tempDir, fileName);
        List<String> failed = new ArrayList<>();
        // Each decoder is tried on its own; an IOException marks only that decoder failed and the
        // loop goes on.
        for (Device decoder : devices) {
            try {
                HttpPost post = new HttpPost("http://" + decoder.getIpAddress() + "/cgi-bin/idle_image.cgi");
                post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", image).build());
                int status = Utils.createHttpClient().execute(post, response -> {
                    // The response body is consumed inside the handler before the status is
                    // returned.
                    EntityUtils.consume(response.getEntity());
                    return response.getStatusLine().getStatusCode();
                });
                if (status != 200) {
                    failed.add(decoder.getName());
                }
                else if (reboot) {
                    serviceManager.getDeviceCommunicationService().rebootDevice(decoder.getMacAddress(), true);
                }
            }
            catch (IOException e) {
                LogManager.logError("Idle image upload to " + decoder.getName() + " failed", e);
                failed.add(decoder.getName());
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // success is true only when no decoder failed; failedDevices lists names in upload order.
        result.put("success", failed.isEmpty());
        result.put("failedDevices", failed);
        return result;
    }

    /** Forgets a disconnected device; with clearAllDeviceData its stored metadata goes too. */
    public Object removeDisconnectedDevice(String macAddress, boolean clearAllDeviceData) throws AppException {
        Device device = device(macAddress);
        // Connected devices cannot be removed; they fail with "deviceConnected".
        if (device.isConnected()) {
            throw new AppException("deviceConnected");
        }
        if (clearAllDeviceData) {
            // Stored entries whose "id" equals the MAC ignoring case are removed and the data
            // saved before the live device is dropped.
            getDirectorDataService().getDirectorData().getDevices()
                    .removeIf(m -> Utils.checkEqualsIgnoreNullAndCase(m.get("id"), macAddress));
            getDirectorDataService().saveData();
        }
        getDataService().removeDeviceByMacAddress(macAddress);
        return true;
    }

    /** The default EDIDs shipped in data/edid/defaults.json, read once. */
    private Map<String, String> loadDefaultEdids() {
        // A missing resource is cached as an empty map; an IOException returns an empty map
        // without caching, so the next call tries the file again.
        if (defaultEdids == null) {
            try (InputStream in = getClass().getResourceAsStream("/data/edid/defaults.json")) {
                defaultEdids = in == null ? new LinkedHashMap<>() : Utils.readJson(new String(in.readAllBytes(), "UTF-8"), LinkedHashMap.class);
            }
            catch (IOException e) {
                LogManager.logError("Error reading default EDIDs", e);
                return new LinkedHashMap<>();
            }
        }
        return defaultEdids;
    }

    public Object getDefaultEdidOptions() {
        // Option names in file order, since the JSON is read into a LinkedHashMap.
        return new ArrayList<>(loadDefaultEdids().keySet());
    }

    public String getDefaultEdid(String name) {
        return loadDefaultEdids().get(name);
    }

    /** The name of the default EDID equal to the given one, else "custom". */
    private String getEdidOptionName(String edid) {
        if (Utils.checkNullEmpty(edid)) {
            return null;
        }
        // The first default whose text equals the EDID ignoring case wins, in file order; no match
        // gives "custom".
        return loadDefaultEdids().entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(edid)).map(Map.Entry::getKey)
                .findFirst().orElse("custom");
    }

    public Object getEdidWithSelectedOption(String macAddress) throws AppException {
        // Uses the full view, so for a connected encoder the EDID is read live and its option name
        // follows it.
        RestDevice device = toRestDevice(device(macAddress), true);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("edid", device.getEdid());
        map.put("selectedEdid", device.getSelectedEdid());
        return map;
    }

    public String getEncoderEdid(String macAddress) throws ConnectionFailedException, CommandFailedException {
        Device device = getDataService().getDeviceByMacAddress(macAddress);
        if (device == null) {
            throw new ConnectionFailedException();
        }
        // A null device fails here as ConnectionFailedException before any connection is tried.
        return serviceManager.getTCPService().getEncoderEdid(device.getIpAddress());
    }

    public byte[] getDevicePreview(String deviceName) {
        // Looks the device up by name; an unknown name gives null, not an error.
        Device device = getDataService().getDeviceByName(deviceName);
        return device == null ? null : getPreviewCacheService().readDevicePreview(device.getMacAddress());
    }

    public String generatePreviewCacheUrl(String deviceName) {
        // The device name is placed in the path as given.
        return "/api/v2/public/common/devices/" + deviceName + "/preview";
    }

    /** The preview of the encoder whose video the decoder shows. */
    public String getDecoderPreviewUrl(Device decoder) {
        String mac = decoder.getChannelsMap().get(DeviceStreamType.VIDEO);
        Device encoder = mac == null ? null : getDataService().getDeviceByMacAddress(mac);
        // Without a video encoder, or when that encoder's preview is disabled, a relative
        // placeholder image path is returned.
        if (encoder == null || !encoder.isVideoPreviewEnabled()) {
            return "../../../../assets/images/preview_not_available.jpg";
        }
        // With jpgImagePreview the cached preview URL, keyed by the encoder's name, is used
        // instead of the encoder's own preview URL.
        return getConfigService().getBooleanValue("jpgImagePreview") ? generatePreviewCacheUrl(encoder.getName())
                : encoder.getVideoPreviewUrl();
    }

    /** A status notification from a new address means the device moved: follow it. */
    public void checkAndUpdateDeviceIpAddress(BaseUdpDeviceDiscovery.NotificationData data) {
        Device device = getDataService().getDeviceByMacAddress(data.getMacAddress());
        // Only a known device with a non-empty new address that differs from the stored one is
        // moved.
        if (device != null && !Utils.checkNullEmpty(data.getIpAddress())
                && !Utils.checkEquals(device.getIpAddress(), data.getIpAddress())) {
            LogManager.logInfo("Device " + device.getName() + " moved to " + data.getIpAddress());
            // The session for the old address is closed before the stored address changes.
            serviceManager.getTCPService().closeSession(device.getIpAddress());
            device.setIpAddress(data.getIpAddress());
        }
    }

    public boolean checkIpRange(String ip, String gateway, String subnet) {
        return serviceManager.getNetworkService().checkIpRange(ip, gateway, subnet);
    }

    /** A device name must be unique among the devices' names and aliases. */
    public void validateName(String macAddress, String name) throws AppException {
        // The device being renamed is skipped by MAC; names and aliases of all others are compared
        // ignoring case, and the first clash throws "duplicateName".
        for (Device device : getDataService().getDevices()) {
            if (!Utils.checkEquals(device.getMacAddress(), macAddress) && (Utils.checkEqualsIgnoreNullAndCase(device.getName(), name)
                    || Utils.checkEqualsIgnoreNullAndCase(device.getAlias(), name))) {
                throw new AppException("duplicateName");
            }
        }
    }
}
