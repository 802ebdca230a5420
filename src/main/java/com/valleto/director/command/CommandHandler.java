package com.valleto.director.command;

/**
 * Marks the console commands that act on devices.
 */
public interface CommandHandler {

    String handle();
}
