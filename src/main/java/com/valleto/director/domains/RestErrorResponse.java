/*
 * Wraps one error message string in a serializable object. The only constructor requires the
 * message, and the setter can replace it later.
 */
package com.valleto.director.domains;

import java.io.Serializable;

public class RestErrorResponse implements Serializable{

	private static final long serialVersionUID = 1L;

	private String errorMessage;

	public RestErrorResponse(String errorMessage){
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
