package com.valleto.common.exceptions;

/**
 * The caller has no right to the resource; answered with status 401.
 */
public class AccessDeniedException extends Exception {

    public AccessDeniedException(String message) {
        super(message);
    }
}
