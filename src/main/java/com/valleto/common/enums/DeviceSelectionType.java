/*
 * Enumeration whose only constant, INDIVIDUAL, is the one selection kind defined.
 */
package com.valleto.common.enums;

public enum DeviceSelectionType {
    INDIVIDUAL
}
