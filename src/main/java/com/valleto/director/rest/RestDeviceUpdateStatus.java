/*
 * Serializable progress record for one device update. It is identified by MAC address and name and
 * carries a percentage, rebooting and error flags, and an error message; it has only getters and
 * setters.
 */
package com.valleto.director.rest;

import java.io.Serializable;

public class RestDeviceUpdateStatus implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String macAddress;
	private String name;
	private String details;
	/**
	 * A wrapper type, so it stays null until a caller sets it.
	 */
	private Long completed;

	/**
	 * Starts at 0 rather than null, so a new status reports zero progress before any update
	 * arrives.
	 */
	private Integer percentage = 0;
	private boolean rebooting = false;
	/**
	 * The flag and errorMessage are set independently; nothing here keeps them consistent.
	 */
	private boolean error = false;
	private String errorMessage;

	public String getMacAddress(){
		return macAddress;
	}
	
	public String getName(){
		return name;
	}
	
	public Integer getPercentage(){
		return percentage;
	}

	public String getDetails() {
		return details;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPercentage(Integer percentage) {
		this.percentage = percentage;
	}

	public boolean isRebooting() {
		return rebooting;
	}

	public void setRebooting(boolean rebooting) {
		this.rebooting = rebooting;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public Long getCompleted() {
		return completed;
	}

	public void setCompleted(Long completed) {
		this.completed = completed;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
