package com.valleto.director.enums;

/**
 * Represents the function of a device.
 */
public enum DeviceFunction {
    /**
     * ANY and UNKNOWN are ordinary constants declared beside the concrete functions.
     */
    ANY,
    USB,
    DIGITAL,
    ANALOG,
    UNKNOWN;
}
