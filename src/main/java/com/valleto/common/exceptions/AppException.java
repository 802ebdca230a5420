package com.valleto.common.exceptions;

/**
 * Checked application error; the message is an i18n key or text returned with status 500.
 */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
