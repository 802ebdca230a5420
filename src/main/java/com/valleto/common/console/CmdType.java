package com.valleto.common.console;

/**
 * The console command words; each constant is the upper-cased word.
 */
public enum CmdType {
    DEFAULT, STATUS, EXIT, REBOOT, GET, SET, RESET, JOIN, LEAVE, START, STOP, SEND, PRESET, EVENTS, LISTENER, GC
}
