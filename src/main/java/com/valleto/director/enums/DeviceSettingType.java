/*
 * Lists the device setting types: naming, network, EDID and group entries first, then audio,
 * video, SIP, display control, stretch, idle image and frame converter settings.
 */
package com.valleto.director.enums;

/**
 * Specify the device setting types
 * @see DeviceType
 * @see ApplicationSection
 */
public enum  DeviceSettingType {
    NAME,
    ALIAS,
    NETWORK,
    EDID,
    GROUP,

    AUDIO_SOURCE,
    AUDIO_OUTPUT,
    RESOLUTION,
    HDCP,
    VIDEO_QUALITY,
    BIT_RATE,
    VIDEO_PREVIEW,
    VIDEO_MUTE,
    VIDEO_LOSS,
    TURN_OFF_DISPLAY,
    VIDEO_TIMEOUT,
    ROTATION,
    SIP,
    DISPLAY_CONTROL,
    STRETCH_TYPE,
    IDLE_IMAGE,
    FRAME_CONVERTER
}
