/*
 * Every attribute but VIDEO_PREVIEW_ENABLED shares its name with a DeviceSettingType constant,
 * which calls that one VIDEO_PREVIEW.
 */
package com.valleto.director.enums;

/**
 * Specify the device attributes
 * @see DeviceSettingType
 */
public enum DeviceAttribute {
    NAME,
    VIDEO_QUALITY,
    BIT_RATE,
    HDCP,
    EDID,
    VIDEO_PREVIEW_ENABLED,
    VIDEO_MUTE,
    VIDEO_TIMEOUT,
    TURN_OFF_DISPLAY,
    ROTATION,
    STRETCH_TYPE,
    AUDIO_SOURCE,
    AUDIO_OUTPUT,
    RESOLUTION,
    FRAME_CONVERTER
}
