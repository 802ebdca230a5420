/*
 * Collects the values reported for one discovered device: address, MAC, type, function, status,
 * name, model and firmware. The constructor stamps the entry with its creation time. Only the
 * constructor does anything beyond storing, so each field other than `lastUpdated` is null until
 * set.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.DeviceFunction;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DeviceType;

import java.util.Date;

/**
 * This class is for UDP device identification
 */
public class UDPDeviceData {

    private String ipAddress;
    private String macAddress;
    private DeviceType type;
    private DeviceFunction function;
    private DeviceStatus status;
    private String name;
    private String model;
    private String firmware;
    /**
     * Set to the current time by the constructor, so it is never null unless
     * `setLastUpdated(null)` is called.
     */
    private Date lastUpdated;

    public UDPDeviceData() {
        // Records when this object was built. Code that reuses the object must call
        // `setLastUpdated` to refresh the time.
        lastUpdated = new Date();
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

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public DeviceFunction getFunction() {
        return function;
    }

    public void setFunction(DeviceFunction function) {
        this.function = function;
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

    /**
     * Returns the stored `Date` itself, so changing the returned object also changes this entry's
     * timestamp.
     */
    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
