package com.valleto.common.exceptions;

import java.io.IOException;

/**
 * A command reached the device but did not succeed.
 */
public class CommandFailedException extends IOException {

    public CommandFailedException(String message) {
        super(message);
    }
}
