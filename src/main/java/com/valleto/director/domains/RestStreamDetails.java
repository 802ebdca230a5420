/*
 * Holds serializable details of one stream: type, IP address, frame rate, status and resolution.
 * These are plain fields with accessors and no checks.
 */
package com.valleto.director.domains;

import java.io.Serializable;

public class RestStreamDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String ipAddress;
	/**
	 * Boxed, so a missing frame rate is null rather than 0. Unboxing it unchecked throws a
	 * `NullPointerException`.
	 */
	private Integer frameRate;
	private String status;
	private String resolution;
	
	public String getType() {
		return type;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public Integer getFrameRate() {
		return frameRate;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getResolution() {
		return resolution;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setFrameRate(Integer frameRate) {
		this.frameRate = frameRate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
}
