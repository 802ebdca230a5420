/*
 * Names single stream kinds and the combined ALL, AUDIO_VIDEO, KVM and VIDEO_KVM.
 */
package com.valleto.director.enums;

public enum DeviceStreamType {
    VIDEO,
    AUDIO,
    SERIAL,
    INFRARED,
    USB,
    ALL,
    AUDIO_VIDEO,
    KVM,
    VIDEO_KVM
}
