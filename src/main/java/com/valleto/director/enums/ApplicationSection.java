/*
 * Lists the application sections, from global and device settings through presenter.
 */
package com.valleto.director.enums;

/**
 * @see DeviceSettingType
 * @see DeviceType
 */
public enum ApplicationSection {
    GLOBAL_SETTINGS,
    DEVICE_SETTINGS,
    STATUS,
    TOOLS,
    MATRIX,
    VIDEO_WALL,
    MULTIVIEW,
    TRANSLATOR,
    PRESENTER
}
