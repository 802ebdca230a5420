/*
 * Enumeration whose only constant, DEVICE, is the one object type defined.
 */
package com.valleto.common.enums;

public enum ObjectType {
    DEVICE
}
