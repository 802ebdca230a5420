package com.valleto.director.enums;

/**
 * Represents the possible display control methods.
 *
 * @see DeviceSettingType#DISPLAY_CONTROL
 */
public enum DisplayControlMethod {
    /**
     * valueOf is case-sensitive, so only "CEC" or "RS232" parse; anything else throws.
     */
    CEC,RS232
}
