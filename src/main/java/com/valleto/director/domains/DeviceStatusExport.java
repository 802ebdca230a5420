/*
 * Flattens a Device into a plain snapshot of identity, network, video, audio, serial-over-IP,
 * display and grouping values for export. The Device constructor reads each value once through the
 * device's getters; after that the snapshot does not follow the device for any field except
 * channelsMap, which holds whatever map object the device returned. Groups are reduced to their
 * names, so the snapshot holds strings instead of Group objects. The no-argument constructor
 * together with the setters lets the object be filled field by field instead.
 */
package com.valleto.director.domains;

import com.valleto.common.domains.Group;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.enums.IpMode;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipParity;
import com.valleto.director.enums.SoipProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceStatusExport {

    private String ipAddress;
    private String macAddress;
    private DeviceStatus status;
    private String name;
    private String firmware;
    private String hostName;
    private String model;
    /**
     * encoder and decoder are independent flags copied from the device; nothing here forces
     * exactly one of them to be true.
     */
    private boolean encoder;
    private boolean decoder;
    private IpMode ipMode;
    private String netmask;
    private String gatewayIp;
    private String resolution;
    private String videoFormat;
    /**
     * Primitive boolean, so a snapshot built with the no-argument constructor reports false rather
     * than an unset value.
     */
    private boolean videoPreviewEnabled;
    private String videoPreviewUrl;
    /**
     * Held as a plain string; this class neither parses nor checks it.
     */
    private String edid;
    private Integer analogAudioVolume;
    /**
     * Serial settings are primitives here, so the no-argument constructor leaves them at 0, while
     * analogAudioVolume and soipTokenTimeout stay boxed and start as null.
     */
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private SoipParity soipParity;
    private SoipFeedbackMode soipFeedbackMode;
    private SoipProtocol soipProtocol;
    private Integer soipTokenTimeout;
    /**
     * defaultName, name and alias are three separate strings copied as they are; nothing here
     * picks one over another.
     */
    private String defaultName;
    private DisplayStatus displayStatus;
    private String alias;
    /**
     * Starts empty so the Device constructor can append to it directly; it holds names, not Group
     * objects.
     */
    private List<String> groups = new ArrayList<>();
    private String icon;
    /**
     * Starts as an empty map, but the Device constructor replaces it with the device's map rather
     * than filling this one.
     */
    private Map<DeviceStreamType, String> channelsMap = new HashMap<>();
    private Integer frameConverter;

    /**
     * Leaves every field at its Java default: null for objects, false and 0 for primitives, plus
     * the empty groups list and channels map from the field initializers.
     */
    public DeviceStatusExport() {

    }

    /**
     * The device must be non-null and must return a non-null group collection, because both are
     * dereferenced without a check.
     */
    public DeviceStatusExport(Device device) {
        ipAddress = device.getIpAddress();
        macAddress = device.getMacAddress();
        status = device.getStatus();
        name = device.getName();
        model = device.getModel();
        firmware = device.getFirmware();
        hostName = device.getHostName();
        encoder = device.isEncoder();
        decoder = device.isDecoder();
        ipMode = device.getIpMode();
        netmask = device.getNetmask();
        gatewayIp = device.getGatewayIp();
        // resolution and videoFormat are free-form strings here, stored without parsing or
        // checking.
        resolution = device.getResolution();
        videoFormat = device.getVideoFormat();
        videoPreviewEnabled = device.isVideoPreviewEnabled();
        videoPreviewUrl = device.getVideoPreviewUrl();
        edid = device.getEdid();
        analogAudioVolume = device.getAnalogAudioVolume();
        baudRate = device.getBaudRate();
        dataBits = device.getDataBits();
        stopBits = device.getStopBits();
        soipParity = device.getSoipParity();
        soipFeedbackMode = device.getSoipFeedbackMode();
        soipProtocol = device.getSoipProtocol();
        soipTokenTimeout = device.getSoipTokenTimeout();
        defaultName = device.getDefaultName();
        displayStatus = device.getDisplayStatus();
        alias = device.getAlias();
        // Keeps one name per group in the device's iteration order, including duplicates and null
        // names, so two groups with the same name give two equal entries.
        for (Group g : device.getGroups()) {
            groups.add(g.getName());
        }
        icon = device.getIcon();
        // Stores the returned map itself without copying it here, so if the device keeps and later
        // changes that map, the change shows through this snapshot.
        channelsMap = device.getChannelsMap();
        frameConverter = device.getFrameConverter();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isEncoder() {
        return encoder;
    }

    public void setEncoder(boolean encoder) {
        this.encoder = encoder;
    }

    public boolean isDecoder() {
        return decoder;
    }

    public void setDecoder(boolean decoder) {
        this.decoder = decoder;
    }

    public IpMode getIpMode() {
        return ipMode;
    }

    public void setIpMode(IpMode ipMode) {
        this.ipMode = ipMode;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(String videoFormat) {
        this.videoFormat = videoFormat;
    }

    public boolean isVideoPreviewEnabled() {
        return videoPreviewEnabled;
    }

    public void setVideoPreviewEnabled(boolean videoPreviewEnabled) {
        this.videoPreviewEnabled = videoPreviewEnabled;
    }

    public String getVideoPreviewUrl() {
        return videoPreviewUrl;
    }

    public void setVideoPreviewUrl(String videoPreviewUrl) {
        this.videoPreviewUrl = videoPreviewUrl;
    }

    public String getEdid() {
        return edid;
    }

    public void setEdid(String edid) {
        this.edid = edid;
    }

    public Integer getAnalogAudioVolume() {
        return analogAudioVolume;
    }

    public void setAnalogAudioVolume(Integer analogAudioVolume) {
        this.analogAudioVolume = analogAudioVolume;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public SoipParity getSoipParity() {
        return soipParity;
    }

    public void setSoipParity(SoipParity soipParity) {
        this.soipParity = soipParity;
    }

    public SoipFeedbackMode getSoipFeedbackMode() {
        return soipFeedbackMode;
    }

    public void setSoipFeedbackMode(SoipFeedbackMode soipFeedbackMode) {
        this.soipFeedbackMode = soipFeedbackMode;
    }

    public SoipProtocol getSoipProtocol() {
        return soipProtocol;
    }

    public void setSoipProtocol(SoipProtocol soipProtocol) {
        this.soipProtocol = soipProtocol;
    }

    public Integer getSoipTokenTimeout() {
        return soipTokenTimeout;
    }

    public void setSoipTokenTimeout(Integer soipTokenTimeout) {
        this.soipTokenTimeout = soipTokenTimeout;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public DisplayStatus getDisplayStatus() {
        return displayStatus;
    }

    public void setDisplayStatus(DisplayStatus displayStatus) {
        this.displayStatus = displayStatus;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Returns the live list, so adding names through it changes this snapshot.
     */
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Replaces the list reference with the argument as given; a null argument leaves groups null.
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Map<DeviceStreamType, String> getChannelsMap() {
        return channelsMap;
    }

    /**
     * Stores the argument itself, so later changes to that map appear here.
     */
    public void setChannelsMap(Map<DeviceStreamType, String> channelsMap) {
        this.channelsMap = channelsMap;
    }

    public Integer getFrameConverter() {
        return frameConverter;
    }

    public void setFrameConverter(Integer frameConverter) {
        this.frameConverter = frameConverter;
    }
}
