/*
 * Holds how a display is switched: the control method, the on and off command strings, a free-form
 * state, and two flags for appending carriage return and line feed. Nothing here sends commands or
 * applies the flags.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.DisplayControlMethod;

public class DisplayControl {

    /**
     * A new instance uses CEC until another method is set; the command strings start null.
     */
    private DisplayControlMethod displayControlMethod = DisplayControlMethod.CEC;
    private String onCommand;
    private String offCommand;
    private String state;
    /**
     * Both append flags start false rather than null, though the setters accept null.
     */
    private Boolean displayControlAppendCR = false;
    private Boolean displayControlAppendLF = false;

    public DisplayControlMethod getDisplayControlMethod() {
        return this.displayControlMethod;
    }

    public String getOnCommand() {
        return this.onCommand;
    }

    public String getOffCommand() {
        return this.offCommand;
    }

    public void setDisplayControlMethod(DisplayControlMethod displayControlMethod) {
        this.displayControlMethod = displayControlMethod;
    }

    public void setOnCommand(String onCommand) {
        this.onCommand = onCommand;
    }

    public void setOffCommand(String offCommand) {
        this.offCommand = offCommand;
    }

    public Boolean getDisplayControlAppendCR() {
        return displayControlAppendCR;
    }

    public void setDisplayControlAppendCR(Boolean displayControlAppendCR) {
        this.displayControlAppendCR = displayControlAppendCR;
    }

    public Boolean getDisplayControlAppendLF() {
        return displayControlAppendLF;
    }

    public void setDisplayControlAppendLF(Boolean displayControlAppendLF) {
        this.displayControlAppendLF = displayControlAppendLF;
    }

    public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
