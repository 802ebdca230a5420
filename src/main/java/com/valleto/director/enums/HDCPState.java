package com.valleto.director.enums;

/**
 * Represents the possible HDCP states: original, HDCP 1.x, 2.2 and invalid.
 */
public enum HDCPState {
    ORIGINAL,
    HDCP1X,
    HDCP22,
    /**
     * INVALID is an ordinary constant, so callers must test for it explicitly.
     */
    INVALID
}
