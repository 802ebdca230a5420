/*
 * Describes one stream by its type, status, IP address, feedback mode and a flag for a different
 * IP prefix. It can be built empty and filled through setters, or built in one step through the
 * five-argument constructor.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.StreamStatus;

public class Stream {

	private DeviceStreamType type;
	private StreamStatus status;
	private String ipAddress;
	/**
	 * The explicit false matches the default. The no-argument constructor leaves it false and the
	 * enum fields null.
	 */
	private boolean differentIpPrefix = false;
	private SoipFeedbackMode feedbackMode;

	/**
	 * Leaves `type`, `status`, `ipAddress` and `feedbackMode` null, so callers must set them
	 * before reading.
	 */
	public Stream() {
	}

	/**
	 * Assigns all five fields directly, so null enums or a null address pass through unchanged.
	 */
	public Stream(DeviceStreamType type, StreamStatus status, String ipAddress, boolean differentIPPrefix, SoipFeedbackMode mode) {
		this.type = type;
		this.status = status;
		this.ipAddress = ipAddress;
		this.differentIpPrefix = differentIPPrefix;
		this.feedbackMode = mode;
	}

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

	/**
	 * Bean introspection turns this accessor name into the property `differentIPPrefix`. Tools
	 * that read fields instead see `differentIpPrefix`.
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
