package com.valleto.director.enums;

/**
 * Represents the status of a monitor
 */
public enum DisplayStatus {
    /**
     * Some names repeat DeviceStatus constants, but the two enums are not interchangeable.
     */
    SOURCE_AVAILABLE,
    MONITOR_CONNECTED,
    CONNECTED,
    DISCONNECTED,
    OUT_OF_RANGE,
    ERROR
}
