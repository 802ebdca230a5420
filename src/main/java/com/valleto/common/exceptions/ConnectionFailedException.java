package com.valleto.common.exceptions;

import java.io.IOException;

/**
 * The device could not be reached.
 */
public class ConnectionFailedException extends IOException {

    public ConnectionFailedException() {
        super("Connection failed");
    }
}
