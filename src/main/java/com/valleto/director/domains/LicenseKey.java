/*
 * Holds license details, namely company and customer names, a MAC address, monitor and trial
 * flags, a device count, a validity flag, a product code and a map of allowed tabs, plus string
 * constants for a product code and feature names. The class only stores these values; nothing here
 * checks or computes validity.
 */
package com.valleto.director.domains;

import java.util.Map;

public class LicenseKey {

    /**
     * These constants are public static but not final, so any code can reassign them, and every
     * reader sees the current value.
     */
    public static String PRODUCT_CODE = "jpeg2000";
    public static String MULTIVIEW = "multiview";
    public static String VIDEOWALL = "videoWall";
    public static String CONTROLUI = "controlUI";
    public static String SCHEDULER = "scheduler";
    public static String ANALYTICS = "analytics";
    public static String PRESENTER = "presenter";
    public static String ANYCONTROL = "anyControl";

    private String companyName;
    private String customerName;
    private String macAddress;
    /**
     * All flags start false and deviceCount starts at 0, so an instance that is never filled
     * reports itself as not valid.
     */
    private boolean monitorMode;
    private boolean trialMode;
    private int deviceCount;
    private boolean valid;
    private String productCode;

    /**
     * Starts null, not empty; callers must handle a map that was never set.
     */
    private Map<String, Boolean> allowedTabs;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isMonitorMode() {
        return monitorMode;
    }

    public void setMonitorMode(boolean monitorMode) {
        this.monitorMode = monitorMode;
    }

    public boolean isTrialMode() {
        return trialMode;
    }

    public void setTrialMode(boolean trialMode) {
        this.trialMode = trialMode;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public Map<String, Boolean> getAllowedTabs() {
        return allowedTabs;
    }

    public void setAllowedTabs(Map<String, Boolean> allowedTabs) {
        this.allowedTabs = allowedTabs;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
}
