/*
 * Names the two Soip feedback modes, control and matrix.
 */
package com.valleto.director.enums;

public enum SoipFeedbackMode {
    CONTROL,
    MATRIX
}
