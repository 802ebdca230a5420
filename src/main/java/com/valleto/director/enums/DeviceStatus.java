package com.valleto.director.enums;

/**
 * Represents the status of a device
 */
public enum DeviceStatus {
    /**
     * STREAMING and STOPPED also exist in StreamStatus, but the types are distinct.
     */
    STREAMING,
    STOPPED,
    OUT_OF_RANGE,
    DISCONNECTED,
    ERROR
}
