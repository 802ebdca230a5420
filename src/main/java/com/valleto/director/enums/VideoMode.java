/*
 * Names the two video modes, VIDEO_WALL and FAST.
 */
package com.valleto.director.enums;

public enum VideoMode {
    VIDEO_WALL,
    FAST
}
