/*
 * Keeps and changes the matrix of which encoder feeds each decoder channel. joinDevices checks the
 * decoder, the encoder, the permission and the stream key, and can set the decoder resolution. It
 * then sends the join or leave command picked from CHANNELS over the TCP service, writes the
 * expected channels into the decoder's channel map and records an analytics event. Afterwards it
 * can read the real channels back, either inline or on the thread executor, through fetchChannels
 * and readChannels. toChannelTypes expands combined stream types into the single channels the
 * channel map is keyed by; joining, updateAndNotifyMatrixChanges and setConnectedDevices all use
 * it. Changes are published with devicesUpdated on the data service.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.ShellCommands;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.RawDeviceData;
import com.valleto.director.domains.RestMatrixData;
import com.valleto.director.edid.EdidDecoder;
import com.valleto.director.enums.AnalyticEventType;
import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.VideoMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The matrix: which encoder each decoder's video, audio, IR, serial and USB channels are joined to,
 * and the joins and leaves that change it ("e e_reconnect::&lt;encoder MAC|NULL&gt;::&lt;channels&gt;" on the
 * decoder).
 */
public class MatrixService extends DirectorServiceBase {

    /**
     * Keyed by stream name, with "VIDEO_AV" and "VIDEO_KVM" used for video when HDMI audio is not
     * separate. Index 0 holds the join command, whose "P_DEVICE_MAC" is replaced with the encoder
     * MAC; index 1 holds the leave command. As a HashMap it finds nothing for a null key, so a
     * missing stream ends as an invalid stream error.
     */
    private static final Map<String, String[]> CHANNELS = new HashMap<>();

    static {
        // stream (+ "_KVM" / "_AV") to { join command, leave command }
        CHANNELS.put("VIDEO", new String[] { ShellCommands.RECONNECT_MAC_V, ShellCommands.RECONNECT_NULL_V });
        CHANNELS.put("VIDEO_AV", new String[] { ShellCommands.RECONNECT_MAC_AV, ShellCommands.RECONNECT_NULL_AV });
        CHANNELS.put("VIDEO_KVM", new String[] { ShellCommands.RECONNECT_MAC_AVU, ShellCommands.RECONNECT_NULL_AVU });
        CHANNELS.put("AUDIO", new String[] { ShellCommands.RECONNECT_MAC_A, ShellCommands.RECONNECT_NULL_A });
        CHANNELS.put("INFRARED", new String[] { ShellCommands.RECONNECT_MAC_R, ShellCommands.RECONNECT_NULL_R });
        CHANNELS.put("SERIAL", new String[] { ShellCommands.RECONNECT_MAC_S, ShellCommands.RECONNECT_NULL_S });
        CHANNELS.put("USB", new String[] { ShellCommands.RECONNECT_MAC_U, ShellCommands.RECONNECT_NULL_U });
        CHANNELS.put("ALL", new String[] { ShellCommands.RECONNECT_MAC_Z, ShellCommands.RECONNECT_NULL_Z });
    }

    /** One row per device of the group, with the encoders joined to each decoder for the stream type. */
    public Object getMatrixData(String group, DeviceStreamType streamType) {
        // Rows follow the order in which the data service returns the group's devices, and each
        // row's id is the device MAC address.
        List<RestMatrixData> rows = new ArrayList<>();
        for (Device device : getDataService().getDevicesByGroup(group)) {
            RestMatrixData row = new RestMatrixData();
            row.setId(device.getMacAddress());
            row.setName(device.getName());
            row.setAlias(device.getAlias());
            row.setMacAddress(device.getMacAddress());
            // String.valueOf turns a null stream type or status into the text "null" instead of
            // failing.
            row.setDeviceStreamType(String.valueOf(streamType));
            row.setReceiver(device.isDecoder());
            row.setDisplayStatus(String.valueOf(device.getDisplayStatus()));
            row.setDeviceStatus(String.valueOf(device.getStatus()));
            row.setHdmiMode(String.valueOf(device.getHdmiMode()));
            row.setResolution(device.getResolution());
            row.setFirmwareVersion(device.getFirmware());
            row.setVideoPreviewEnabled(device.isVideoPreviewEnabled());
            row.setVideoPreviewUrl(device.getVideoPreviewUrl());
            row.setVideoMute(device.isVideoMute());
            row.setRotation(device.getRotation());
            row.setStretchType(device.getStretchType());
            // Milliseconds since the epoch, or null when the device has no last update time.
            row.setDeviceLastUpdated(device.getLastUpdated() == null ? null : device.getLastUpdated().getTime());
            List<String> connected = new ArrayList<>();
            // Encoders always get an empty list; for decoders setConnectedDevices adds each
            // distinct encoder MAC found in the channels the stream type covers.
            if (device.isDecoder()) {
                setConnectedDevices(connected, streamType, device);
            }
            row.setConnectedDevices(connected);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Joins (or with isLeave leaves) a decoder's channels. Keys: sender and receiver (MACs), stream
     * (DeviceStreamType name), isSeperateHDMIAudio, isKVM, isLeave, resolution ("auto", "0" or
     * "1920x1080x60"). With fetchDecoderChannels the decoder's channels are read back, later and
     * repeatedly when delayed.
     */
    public Object joinDevices(Map<String, String> data, boolean fetchDecoderChannels, boolean delayDecoderChannelsFetch)
            throws ConnectionFailedException, CommandFailedException {
        Device decoder = getDataService().getDeviceByMacAddress(data.get("receiver"));
        Device encoder = getDataService().getDeviceByMacAddress(data.get("sender"));
        boolean leave = Utils.getBoolean(data.get("isLeave"));
        String stream = data.get("stream");
        // String.valueOf keeps the error messages working when stream is missing, giving "null" as
        // the stream name.
        String action = leave ? "leave" : "join", streamName = String.valueOf(stream).toLowerCase();
        // The decoder must exist and be a decoder for both join and leave; the encoder is checked
        // only for a join, so a leave may name no sender.
        if (decoder == null || !decoder.isDecoder()) {
            throw new DataException(getApiString("decoderNotFound", action, streamName, data.get("receiver")));
        }
        if (!leave && (encoder == null || !encoder.isEncoder())) {
            throw new DataException(getApiString("encoderNotFound", action, streamName, data.get("sender")));
        }
        // The permission rules apply to joins only; a leave is never refused on these grounds.
        if (!leave && !serviceManager.getPermissionService().checkIfPermitted(encoder.getName(), decoder.getName())) {
            throw new DataException(getApiString("joinNotPermitted", action, streamName));
        }
        // Example: stream "VIDEO" with isSeperateHDMIAudio false and isKVM true gives "VIDEO_KVM",
        // and with isKVM false gives "VIDEO_AV". With isSeperateHDMIAudio true the key stays
        // "VIDEO". Any other stream is used as the key unchanged.
        String key = stream;
        if ("VIDEO".equals(stream) && !Utils.getBoolean(data.get("isSeperateHDMIAudio"))) {
            key = Utils.getBoolean(data.get("isKVM")) ? "VIDEO_KVM" : "VIDEO_AV";
        }
        String[] commands = CHANNELS.get(key);
        if (commands == null) {
            throw new DataException(getApiString("invalidStream", action, streamName, stream));
        }
        // A resolution is sent only on joins with a non-empty value, and before the join command.
        // "auto" becomes the EDID's preferred resolution, or "0" when the decoder has no EDID. The
        // value is turned into a resolution code, with the video wall flag passed when the decoder
        // is in video wall mode.
        if (!leave && !Utils.checkNullEmpty(data.get("resolution"))) {
            String resolution = data.get("resolution");
            if ("auto".equalsIgnoreCase(resolution)) {
                resolution = Utils.checkNullEmpty(decoder.getEdid()) ? "0" : EdidDecoder.getPreferredResolution(decoder.getEdid());
            }
            serviceManager.getTCPService().saveDeviceResolution(decoder.getIpAddress(), getDeviceService().getResolutionCode(resolution),
                    decoder.getVideoMode() == VideoMode.VIDEO_WALL);
        }
        // The encoder is only read on the join side, because for a leave it may be null.
        String command = leave ? commands[1] : Utils.replace(commands[0], "P_DEVICE_MAC", encoder.getMacAddress());
        String result = serviceManager.getTCPService().joinOrLeaveDevice(decoder.getIpAddress(), command);
        // A null or empty reply counts as success, here and in the "success" field of the
        // response.
        if (Utils.checkNullEmpty(result)) {
            // The channels as the command set them, until they are read back.
            DeviceStreamType type = "VIDEO_AV".equals(key) ? DeviceStreamType.AUDIO_VIDEO
                    : "VIDEO_KVM".equals(key) ? DeviceStreamType.KVM : DeviceStreamType.valueOf(key);
            // Example: key "VIDEO_KVM" maps to KVM, so VIDEO, AUDIO and USB are set to the encoder
            // MAC. A leave writes an empty string, which setConnectedDevices skips just as it
            // skips null.
            toChannelTypes(type).forEach(t -> decoder.getChannelsMap().put(t, leave ? "" : encoder.getMacAddress()));
            // Subscriptions are recomputed from the updated map at once, before any read-back.
            getDeviceService().updateSubscriptions(decoder);
        }
        // The event is created whether or not the command succeeded; analyticType derives its type
        // from the key.
        serviceManager.getAnalyticsService().createEvent(analyticType(leave, key), encoder, decoder, command);
        if (fetchDecoderChannels) {
            if (delayDecoderChannelsFetch) {
                // key is reassigned above, so it is not effectively final and the lambda needs
                // this copy.
                String channelKey = key;
                // Delayed case: fetchChannels runs on the executor and the response below returns
                // at once with the channels as set locally. For a leave the expected MAC is null.
                serviceManager.getThreadExecutor().execute(() -> fetchChannels(decoder, leave ? null : encoder.getMacAddress(), channelKey));
            }
            else {
                // Undelayed case: the caller's thread waits the initial delay, reads once and
                // publishes, so the response carries the channels as read back.
                Utils.threadSleep(getConfigService().getIntValue("matrix.subscriptionFetchInitialDelay"));
                readChannels(decoder);
                getDataService().devicesUpdated();
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("success", Utils.checkNullEmpty(result));
        response.put("result", result);
        response.put("channels", decoder.getChannelsMap());
        return response;
    }

    private String getApiString(String key, Object... args) {
        // String.format fills the language service's template for the key, so its placeholders
        // must match the arguments in count and type.
        return String.format(getLanguageService().getApiString(key), args);
    }

    private AnalyticEventType analyticType(boolean leave, String key) {
        // Example: a leave with "VIDEO_AV" gives "LEAVE_AV", a join with "VIDEO_KVM" gives
        // "JOIN_KVM", a join with "INFRARED" gives "JOIN_IR" and a join with "VIDEO" gives
        // "JOIN_VIDEO".
        String name = (leave ? "LEAVE_" : "JOIN_") + key.replace("VIDEO_AV", "AV").replace("VIDEO_KVM", "KVM")
                .replace("INFRARED", "IR");
        try {
            return AnalyticEventType.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            // A name with no matching AnalyticEventType constant falls back to the plain LEAVE or
            // JOIN event instead of throwing.
            return leave ? AnalyticEventType.LEAVE : AnalyticEventType.JOIN;
        }
    }

    /** Reads the decoder's channels until the expected encoder shows, at most matrix.subscriptionFetchCount times. */
    private void fetchChannels(Device decoder, String expectedMac, String key) {
        Utils.threadSleep(getConfigService().getIntValue("matrix.subscriptionFetchInitialDelay"));
        // There is at least one read even when the configured count is zero or negative.
        int count = Math.max(1, getConfigService().getIntValue("matrix.subscriptionFetchCount"));
        // Video keys are checked on the VIDEO channel; other keys map by name, for example
        // "AUDIO".
        DeviceStreamType type = DeviceStreamType.valueOf(key.startsWith("VIDEO") ? "VIDEO" : key);
        for (int i = 0; i < count; i++) {
            readChannels(decoder);
            // For ALL one read is enough. Otherwise reading stops once the channel shows the
            // expected MAC, and each unmatched read, the last one included, is followed by the
            // fetch delay.
            if (type == DeviceStreamType.ALL || Utils.checkEquals(decoder.getChannelsMap().get(type), expectedMac)) {
                break;
            }
            Utils.threadSleep(getConfigService().getIntValue("matrix.subscriptionFetchDelay"));
        }
        // Published once at the end, whether or not the expected MAC showed up.
        getDataService().devicesUpdated();
    }

    private void readChannels(Device decoder) {
        try {
            // Reads over TCP all channel data of this one decoder.
            List<RawDeviceData> raws = serviceManager.getTCPService().getAllDecoderChannels(decoder.getIpAddress(),
                    Utils.createList(decoder));
            for (RawDeviceData raw : raws) {
                // Subscriptions and the timestamp are updated only when updateChannelsMap returns
                // a non-empty result for a reply.
                if (!Device.updateChannelsMap(decoder, raw).isEmpty()) {
                    getDeviceService().updateSubscriptions(decoder);
                    decoder.setLastUpdated(new Date());
                }
            }
        }
        catch (Exception e) {
            // Any failure is logged at debug level and swallowed, so callers carry on and still
            // publish devicesUpdated.
            LogManager.logDebug("Error reading channels of " + decoder.getName(), e);
        }
    }

    /**
     * After joins (encoder given) or leaves (encoder null): sets the decoders' channels of the stream
     * type, updates streams and subscriptions, and publishes the change.
     */
    public void updateAndNotifyMatrixChanges(Device encoder, boolean notify, DeviceStreamType streamType, List<Device> decoders) {
        // A null encoder means a leave, and null is then written into each covered channel.
        String mac = encoder == null ? null : encoder.getMacAddress();
        for (Device decoder : decoders) {
            // Example: AUDIO_VIDEO sets VIDEO and AUDIO on every listed decoder; a null stream
            // type is treated as ALL.
            for (DeviceStreamType type : toChannelTypes(streamType)) {
                decoder.getChannelsMap().put(type, mac);
            }
            getDeviceService().updateSubscriptions(decoder);
            decoder.setLastUpdated(new Date());
        }
        // Only a join touches the encoder's streams and timestamp.
        if (encoder != null) {
            getDeviceService().updateStreams(encoder);
            encoder.setLastUpdated(new Date());
        }
        // With notify false the caller has to publish the change itself.
        if (notify) {
            getDataService().devicesUpdated();
        }
    }

    private List<DeviceStreamType> toChannelTypes(DeviceStreamType streamType) {
        // null counts as ALL, so the default branch never receives null.
        switch (streamType == null ? DeviceStreamType.ALL : streamType) {
        case ALL:
            return Utils.createList(DeviceStreamType.VIDEO, DeviceStreamType.AUDIO, DeviceStreamType.INFRARED,
                    DeviceStreamType.SERIAL, DeviceStreamType.USB);
        case AUDIO_VIDEO:
            return Utils.createList(DeviceStreamType.VIDEO, DeviceStreamType.AUDIO);
        case KVM:
            return Utils.createList(DeviceStreamType.VIDEO, DeviceStreamType.AUDIO, DeviceStreamType.USB);
        case VIDEO_KVM:
            return Utils.createList(DeviceStreamType.VIDEO, DeviceStreamType.USB);
        default:
            // Any other type, for example AUDIO, is its own single channel.
            return Utils.createList(streamType);
        }
    }

    /** Adds the MAC of the encoder the decoder's channel of the stream type is joined to. */
    public void setConnectedDevices(List<String> connected, DeviceStreamType streamType, Device decoder) {
        for (DeviceStreamType type : toChannelTypes(streamType)) {
            String mac = decoder.getChannelsMap().get(type);
            // Null, empty and "XXXX" values are skipped, and a MAC already in the list is not
            // added again. A KVM decoder joined to one encoder on VIDEO, AUDIO and USB therefore
            // yields one entry.
            if (!Utils.checkNullEmpty(mac) && !Utils.checkEquals(mac, "XXXX") && !connected.contains(mac)) {
                connected.add(mac);
            }
        }
    }

    /** Names of the decoders whose video comes from the encoder. */
    public Set<String> getConnectedDecoderNames(String encoderName) {
        // Keeps decoders in the order getDecoders returns them; an unknown encoder name gives an
        // empty set.
        Set<String> names = new LinkedHashSet<>();
        Device encoder = getDataService().getDeviceByName(encoderName);
        if (encoder != null) {
            for (Device decoder : getDataService().getDecoders()) {
                // Only the VIDEO channel counts, so a decoder joined only on audio or USB is not
                // listed.
                if (Utils.checkEquals(decoder.getChannelsMap().get(DeviceStreamType.VIDEO), encoder.getMacAddress())) {
                    names.add(decoder.getName());
                }
            }
        }
        return names;
    }

    /** An encoder that is not streaming starts its streams before a decoder joins it. */
    public void startDeviceStreamBeforeJoin(Device encoder, DeviceStreamType streamType)
            throws ConnectionFailedException, CommandFailedException {
        // Nothing is sent for a null, non-encoder, disconnected or already STREAMING device.
        if (encoder != null && encoder.isEncoder() && encoder.isConnected()
                && encoder.getStatus() != com.valleto.director.enums.DeviceStatus.STREAMING) {
            serviceManager.getDeviceCommunicationService().executeDeviceStatusCommand(encoder.getMacAddress(),
                    Utils.createList(ShellCommands.RECONNECT), false);
            // The status is set locally right after the command, without being read back.
            encoder.setStatus(com.valleto.director.enums.DeviceStatus.STREAMING);
        }
    }

    /** Clears the "no stream" flag of the stream type on the encoder. */
    public void enableStream(RawDeviceData rawDeviceData, DeviceStreamType streamType)
            throws ConnectionFailedException, CommandFailedException {
        if (rawDeviceData == null) {
            return;
        }
        // At most one flag is cleared: the one for the stream type, and only if the raw data shows
        // it set. VIDEO and ALL clear none.
        String flag = null;
        if ((streamType == DeviceStreamType.SERIAL) && rawDeviceData.isNoSoip()) {
            flag = "no_soip";
        }
        else if (streamType == DeviceStreamType.INFRARED && rawDeviceData.isNoIr()) {
            flag = "no_ir";
        }
        else if (streamType == DeviceStreamType.USB && rawDeviceData.isNoUsb()) {
            flag = "no_usb";
        }
        else if (streamType == DeviceStreamType.AUDIO && rawDeviceData.isNoI2S()) {
            flag = "no_i2s";
        }
        if (flag != null) {
            // The flag is set to "n" through the formatted GBPARAM_SET command sent to the
            // device's IP.
            serviceManager.getTCPService().executeCommand(rawDeviceData.getIpAddress(), false,
                    new String[] { String.format(ShellCommands.GBPARAM_SET, flag, "n") });
        }
    }
}
