/*
 * Carries a flat, serializable snapshot of one device's identity, network settings, video state
 * and stream options, filled field by field through setters. It has no logic beyond storing
 * values, so any checks or conversions must happen in the code that fills or reads it. Boxed
 * fields (`Boolean`, `Integer`) can be null and so can mean "not set". Primitive fields fall back
 * to false or zero instead. Collections and dates are held by reference, so callers share them
 * with this object.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipProtocol;
import com.valleto.director.enums.VideoStretchType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RestDeviceSummary implements Serializable {

	/**
	 * Fixed at 1L, so serialization matches streams by this value rather than by a computed hash.
	 * Changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Starts as an empty list, so a fresh summary returns a non-null list that callers can add to
	 * directly. Only `setGroups` can make it null.
	 */
	private List<String> groups= new ArrayList<>();
	private String deviceType;
	private String mac;
	private String alias;
	private String ipAddress;
	private String status;
	private String displayStatus;
	private String type;
	private String firmware;
	private String resolution;
	private String format;
	private String edid;
	private String hdcp;
	/**
	 * Boxed so it can stay null when mute state is unknown. Callers that unbox it without checking
	 * get a `NullPointerException`.
	 */
	private Boolean videoMute;
	private String mode;
	private String subnet;
	private String gateway;
	private String ipMode;
	/**
	 * Boxed like `videoMute`, so null means no value was set rather than zero.
	 */
	private Integer videoQuality;
	/**
	 * Kept as a string, unlike the numeric `videoQuality`, so no parsing or range check applies
	 * here.
	 */
	private String bitRate;
	/**
	 * Primitive, so it reads false until something sets it.
	 */
	private boolean rebootRequired;
	/**
	 * Mutable `Date` held by reference. Changing the returned object changes this summary's value
	 * too.
	 */
	private Date lastUpdated;
	private boolean videoPreviewEnabled;
	private String previewUrl;
	private SoipFeedbackMode soipFeedbackMode;
	private SoipProtocol soipProtocol;

	/**
	 * Boxed integer, so null means no prefix was set. No range is enforced.
	 */
	private Integer multicastIpPrefix;
	private Boolean differentIpPrefix;
	
	private String model;
	private String videoEncoderStatus;
	private VideoStretchType stretchType;
	/**
	 * Any `int` is accepted, and it defaults to 0. No limit to particular angles is applied here.
	 */
	private int rotation;
	private String preferredResolution;
	private String defaultName;
	private String connectedEncoder;
	/**
	 * Primitive `long` defaulting to 0, unlike the `Date` used for `lastUpdated`. Its unit is
	 * whatever the caller stores.
	 */
	private long previewUpdated;
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it show up in this summary.
	 */
	public List<String> getGroups() {
		return groups;
	}

	public String getDeviceType() {
		return deviceType;
	}
	
	public String getMac() {
		return mac;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getType() {
		return type;
	}
	
	public String getFirmware() {
		return firmware;
	}
	
	public String getResolution() {
		return resolution;
	}
	
	public String getFormat() {
		return format;
	}
	
	public String getEdid() {
		return edid;
	}
	
	public String getHdcp() {
		return hdcp;
	}
	
	public Boolean getVideoMute() {
		return videoMute;
	}
	
	public String getMode() {
		return mode;
	}
	
	public String getSubnet() {
		return subnet;
	}

	public String getGateway() {
		return gateway;
	}
	
	public String getIpMode() {
		return ipMode;
	}

	public Integer getVideoQuality() {
		return videoQuality;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Stores the caller's list reference as given, including null. For serialization to succeed,
	 * the list passed in must itself be serializable.
	 */
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setEdid(String edid) {
		this.edid = edid;
	}

	public void setHdcp(String hdcp) {
		this.hdcp = hdcp;
	}

	public void setVideoMute(Boolean videoMute) {
		this.videoMute = videoMute;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setSubnet(String subnet) {
		this.subnet = subnet;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setIpMode(String ipMode) {
		this.ipMode = ipMode;
	}

	public void setVideoQuality(Integer videoQuality) {
		this.videoQuality = videoQuality;
	}

	public boolean isRebootRequired() {
		return rebootRequired;
	}

	public void setRebootRequired(boolean rebootRequired) {
		this.rebootRequired = rebootRequired;
	}

	public String getDisplayStatus() {
		return displayStatus;
	}

	public void setDisplayStatus(String displayStatus) {
		this.displayStatus = displayStatus;
	}

	/**
	 * Returns the stored `Date` instance itself, so callers that need a stable value should copy
	 * it.
	 */
	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean isVideoPreviewEnabled() {
		return videoPreviewEnabled;
	}

	public void setVideoPreviewEnabled(boolean videoPreviewEnabled) {
		this.videoPreviewEnabled = videoPreviewEnabled;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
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

	public Integer getMulticastIpPrefix() {
		return multicastIpPrefix;
	}

	/**
	 * May return null when no value was set, because the field is a boxed `Boolean`.
	 */
	public Boolean getDifferentIpPrefix() {
		return differentIpPrefix;
	}

	public void setMulticastIpPrefix(Integer multicastIpPrefix) {
		this.multicastIpPrefix = multicastIpPrefix;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setDifferentIpPrefix(Boolean differentIpPrefix) {
		this.differentIpPrefix = differentIpPrefix;
	}

	public String getVideoEncoderStatus() {
		return videoEncoderStatus;
	}

	public void setVideoEncoderStatus(String videoEncoderStatus) {
		this.videoEncoderStatus = videoEncoderStatus;
	}

	public VideoStretchType getStretchType() {
		return stretchType;
	}

	public void setStretchType(VideoStretchType stretchType) {
		this.stretchType = stretchType;
	}

	/**
	 * Returns 0 when rotation was never set, because the field is primitive.
	 */
	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public String getPreferredResolution() {
		return preferredResolution;
	}

	public void setPreferredResolution(String preferredResolution) {
		this.preferredResolution = preferredResolution;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	public String getConnectedEncoder() {
		return connectedEncoder;
	}

	public void setConnectedEncoder(String connectedEncoder) {
		this.connectedEncoder = connectedEncoder;
	}

	/**
	 * Returns 0 until `setPreviewUpdated` is called.
	 */
	public long getPreviewUpdated() {
		return previewUpdated;
	}

	public void setPreviewUpdated(long previewUpdated) {
		this.previewUpdated = previewUpdated;
	}

	public String getBitRate() {
		return bitRate;
	}

	public void setBitRate(String bitRate) {
		this.bitRate = bitRate;
	}
}
