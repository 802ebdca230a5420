package com.valleto.director.enums;

/**
 * Represents the possible device types.
 * @see DeviceSettingType
 * @see ApplicationSection
 */
public enum DeviceType {
    /**
     * ANY is a separate constant declared beside the concrete device types.
     */
    ANY,
    HOST,
    CLIENT,
    MONITOR
}
