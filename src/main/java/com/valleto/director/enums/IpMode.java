/*
 * Names the three IP address modes: default, manual and automatic.
 */
package com.valleto.director.enums;

public enum IpMode {
    DEFAULT,
    MANUAL,
    AUTO
}
