/*
 * Holds one serializable row of per-device data: identifiers, status strings, video settings and
 * the list of connected devices. Its plain setters and getters do no checks.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.VideoStretchType;

import java.io.Serializable;
import java.util.List;

public class RestMatrixData implements Serializable{

	/**
	 * An explicit, non-default UID. It must stay the same for instances serialized earlier to
	 * still deserialize.
	 */
	private static final long serialVersionUID = -4442153846965545954L;
	
	private String id;
	private String name;
	private String alias;
	private String macAddress;
	private String deviceStreamType;
	/**
	 * Unlike the groups list in `RestDeviceSummary`, this has no initial value, so it is null
	 * until `setConnectedDevices` runs.
	 */
	private List<String> connectedDevices;
	private String displayStatus;
	private String deviceStatus;
	private String hdmiMode;
	private String resolution;
	/**
	 * Primitive flag read through `isNtPlusDevice`, so bean tools name this property
	 * `ntPlusDevice` and see false by default.
	 */
	private boolean ntPlusDevice;
	private String rs232Index;
	private String edidFormat;
	private String firmwareVersion;
	/**
	 * Defaults to false. The setter's parameter is named `isReceiver`, but it writes this field,
	 * so the property name stays `receiver`.
	 */
	private boolean receiver;
	private String deviceGroupIcon;
	private boolean videoPreviewEnabled;
	private String videoPreviewUrl;
	private boolean videoMute;
	/**
	 * Any `int` is accepted, and it defaults to 0.
	 */
	private int rotation;
	private VideoStretchType stretchType;
	private String encoderStatus;
	/**
	 * Boxed `Long`, so it is null until set. By contrast, `RestDeviceSummary` uses a `Date` for
	 * its update time.
	 */
	private Long deviceLastUpdated;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDeviceStreamType() {
		return deviceStreamType;
	}

	public void setDeviceStreamType(String deviceStreamType) {
		this.deviceStreamType = deviceStreamType;
	}

	/**
	 * Returns the stored list reference, which may be null.
	 */
	public List<String> getConnectedDevices() {
		return connectedDevices;
	}

	public void setConnectedDevices(List<String> connectedDevices) {
		this.connectedDevices = connectedDevices;
	}

	public String getDisplayStatus() {
		return displayStatus;
	}

	public void setDisplayStatus(String displayStatus) {
		this.displayStatus = displayStatus;
	}

	public String getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(String deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public String getHdmiMode() {
		return hdmiMode;
	}

	public void setHdmiMode(String hdmiMode) {
		this.hdmiMode = hdmiMode;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public boolean isNtPlusDevice() {
		return ntPlusDevice;
	}

	/**
	 * The parameter is called `isNtPlusDevice`, but only the field `ntPlusDevice` is assigned.
	 */
	public void setNtPlusDevice(boolean isNtPlusDevice) {
		this.ntPlusDevice = isNtPlusDevice;
	}

	public String getRs232Index() {
		return rs232Index;
	}

	public void setRs232Index(String rs232Index) {
		this.rs232Index = rs232Index;
	}

	public String getEdidFormat() {
		return edidFormat;
	}

	public void setEdidFormat(String edidFormat) {
		this.edidFormat = edidFormat;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public boolean isReceiver() {
		return receiver;
	}

	public void setReceiver(boolean isReceiver) {
		this.receiver = isReceiver;
	}

	public String getDeviceGroupIcon() {
		return deviceGroupIcon;
	}

	public void setDeviceGroupIcon(String deviceGroupIcon) {
		this.deviceGroupIcon = deviceGroupIcon;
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

	public boolean isVideoMute() {
		return videoMute;
	}

	public void setVideoMute(boolean videoMute) {
		this.videoMute = videoMute;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public VideoStretchType getStretchType() {
		return stretchType;
	}

	public void setStretchType(VideoStretchType stretchType) {
		this.stretchType = stretchType;
	}

	public String getEncoderStatus() {
		return encoderStatus;
	}

	public void setEncoderStatus(String encoderStatus) {
		this.encoderStatus = encoderStatus;
	}

	/**
	 * Callers must handle null before unboxing to `long`.
	 */
	public Long getDeviceLastUpdated() {
		return deviceLastUpdated;
	}

	public void setDeviceLastUpdated(Long deviceLastUpdated) {
		this.deviceLastUpdated = deviceLastUpdated;
	}
}
