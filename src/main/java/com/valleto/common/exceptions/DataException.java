package com.valleto.common.exceptions;

/**
 * Unchecked error whose message is the reply text shown to the user or console client.
 */
public class DataException extends RuntimeException {

    public DataException(String message) {
        super(message);
    }

    public DataException(Throwable cause) {
        super(cause);
    }
}
