/*
 * Names the analytic events: TRUE/FALSE pairs for display, source and network, plus start, stop,
 * join and leave actions, each with a plain form, an ALL form and per-stream forms.
 */
package com.valleto.director.enums;

public enum AnalyticEventType {
    SYSTEM_START,
    SYSTEM_SHUTDOWN,
    DISPLAY_TRUE,
    DISPLAY_FALSE,
    SOURCE_TRUE,
    SOURCE_FALSE,
    NETWORK_TRUE,
    NETWORK_FALSE,

    START,
    START_ALL,
    START_AUDIO,
    START_VIDEO,
    START_IR,
    START_SERIAL,
    START_USB,
    STOP,
    STOP_ALL,
    STOP_AUDIO,
    STOP_VIDEO,
    STOP_IR,
    STOP_SERIAL,
    STOP_USB,

    JOIN,
    JOIN_ALL,
    JOIN_AUDIO,
    JOIN_VIDEO,
    JOIN_IR,
    JOIN_SERIAL,
    JOIN_USB,
    /**
     * Join and leave also have audio-video, KVM and video-KVM forms, which start and stop lack.
     */
    JOIN_AV,
    JOIN_KVM,
    JOIN_VIDEO_KVM,

    LEAVE,
    LEAVE_ALL,
    LEAVE_AUDIO,
    LEAVE_VIDEO,
    LEAVE_IR,
    LEAVE_SERIAL,
    LEAVE_USB,
    LEAVE_AV,
    LEAVE_VIDEO_KVM,
    LEAVE_KVM
}
