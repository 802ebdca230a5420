/*
 * An immutable value: all three fields are set once in the constructor, and there are no setters.
 */
package com.valleto.common.domains;

/**
 * A device's name, MAC address and type ("sender" or "receiver").
 */
public class CommonDeviceSummary {

    private String name;
    private String macAddress;
    private String type;

    public CommonDeviceSummary(String name, String macAddress, String type) {
        this.name = name;
        this.macAddress = macAddress;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getType() {
        return type;
    }
}
