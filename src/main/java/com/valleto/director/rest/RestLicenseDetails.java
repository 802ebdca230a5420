/*
 * Serializable view of license details. It holds company and customer names, a monitor-mode flag,
 * a device count, a validity flag, a map of allowed tabs, a registration key and a unique id.
 */
package com.valleto.director.rest;

import java.io.Serializable;
import java.util.Map;

public class RestLicenseDetails implements Serializable {

	private static final long serialVersionUID = 1L;
	private String companyName;
	private String customerName;
	/**
	 * Primitive fields default to false and 0, so an unfilled object reports an invalid license
	 * with no devices rather than null.
	 */
	private boolean monitorMode;
	private int deviceCount;
	private boolean valid;
	/**
	 * Stored and returned as the same reference, so changes made through the getter's result
	 * affect this object.
	 */
	private Map<String, Boolean> allowedTabs;
	private String regKey;
	private String uniqueId;
	
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public boolean isMonitorMode() {
		return monitorMode;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	public boolean isValid() {
		return valid;
	}

	public Map<String, Boolean> getAllowedTabs() {
		return allowedTabs;
	}

	public String getRegKey() {
		return regKey;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setMonitorMode(boolean monitorMode) {
		this.monitorMode = monitorMode;
	}

	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setAllowedTabs(Map<String, Boolean> allowedTabs) {
		this.allowedTabs = allowedTabs;
	}

	public void setRegKey(String regKey) {
		this.regKey = regKey;
	}

}
