package com.valleto.director.enums;

/**
 * Represents the possible audio sources.
 */
public enum AudioSource {
    /**
     * AUTO is declared first, so it has ordinal 0 and is values()[0].
     */
    AUTO,
    HDMI,
    ANALOG
}
