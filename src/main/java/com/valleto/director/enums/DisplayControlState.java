package com.valleto.director.enums;

/**
 * Represents the possible display control state values for the display controls rs232/cec
 *
 * @see DeviceSettingType#DISPLAY_CONTROL
 */
public enum DisplayControlState {
    /**
     * valueOf accepts only "ON" or "OFF" exactly; other text throws IllegalArgumentException.
     */
    ON,OFF
}
