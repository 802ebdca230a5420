package com.valleto.director.enums;

/**
 * Represents the stream on/off state of a device
 */
public enum StreamStatus {
    /**
     * Holds only the two on/off states; DeviceStatus carries the wider set.
     */
    STREAMING,
    STOPPED
}
