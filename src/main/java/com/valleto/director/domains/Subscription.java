/*
 * Describes one subscription with the same type, status, IP address, feedback mode and prefix flag
 * as `Stream`, plus a MAC address and an encoder name. It has only the implicit no-argument
 * constructor, so every field is filled through setters.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.StreamStatus;

public class Subscription {

	private DeviceStreamType type;
	private StreamStatus status;
	private String ipAddress;
	/**
	 * Null until set. Neither this field nor `encoderName` is checked against the IP address.
	 */
	private String macAddress;
	private String encoderName;
	private SoipFeedbackMode feedbackMode;
	/**
	 * Starts false. The accessors spell it `DifferentIPPrefix`, so the bean property name differs
	 * from the field name in case.
	 */
	private boolean differentIpPrefix = false;

	public DeviceStreamType getType() {
		return type;
	}

	public void setType(DeviceStreamType type) {
		this.type = type;
	}

	public StreamStatus getStatus() {
		return status;
	}

	public void setStatus(StreamStatus status) {
		this.status = status;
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

	public String getEncoderName() {
		return encoderName;
	}

	public void setEncoderName(String encoderName) {
		this.encoderName = encoderName;
	}

	/**
	 * Returns false unless `setDifferentIPPrefix(true)` was called.
	 */
	public boolean isDifferentIPPrefix() {
		return differentIpPrefix;
	}

	public void setDifferentIPPrefix(boolean differentIPPrefix) {
		this.differentIpPrefix = differentIPPrefix;
	}

	public SoipFeedbackMode getFeedbackMode() {
		return feedbackMode;
	}

	public void setFeedbackMode(SoipFeedbackMode feedbackMode) {
		this.feedbackMode = feedbackMode;
	}
}
