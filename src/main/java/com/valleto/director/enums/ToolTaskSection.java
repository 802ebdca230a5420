/*
 * Names the tool task sections, from RS232 and IR to video wall.
 */
package com.valleto.director.enums;

public enum ToolTaskSection {
    RS232,
    IR,
    API,
    REBOOT,
    FIRMWARE,
    MATRIX,
    RESET,
    VIDEO_WALL
}
