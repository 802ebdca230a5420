/*
 * Carries the result of a preset command back over REST: an error flag that starts false and an
 * optional message.
 */
package com.valleto.common.rest;

public class RestPresetCommandResponse {
    private boolean error = false;
    private String message;

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
