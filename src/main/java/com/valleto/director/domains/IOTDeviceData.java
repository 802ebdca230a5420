/*
 * Small device summary with status, name, MAC, IP, and encoder and decoder flags; IOTState stores
 * instances in its desired devices map, keyed by the MAC address.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.DeviceStatus;

public class IOTDeviceData {

    private DeviceStatus status;
    private String name;
    /**
     * Primitive booleans, so an instance that is never set reports false for both encoder and
     * decoder.
     */
    private boolean encoder;
    /**
     * IOTState uses this value as the map key, so two entries with the same MAC replace one
     * another.
     */
    private String macAddress;
    private String ipAddress;
    private boolean decoder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }
}
