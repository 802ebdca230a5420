package com.valleto.director.enums;

/**
 * Represents the video stretch types, which are fit and stretch.
 */
public enum VideoStretchType {
    /**
     * There are only two values, and FIT is ordinal 0.
     */
    FIT,
    STRETCH
}
