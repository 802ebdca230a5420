/*
 * Names the Soip parity options: none, odd and even.
 */
package com.valleto.director.enums;

public enum SoipParity {
    NONE,
    ODD,
    EVEN
}
