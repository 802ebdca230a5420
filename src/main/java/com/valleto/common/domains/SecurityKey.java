/*
 * Holds a pair of string keys, one labelled HTTP and one labelled TCP, as a serializable bean. It
 * has no constructor logic and does no validation, so both keys stay null until their setters are
 * called.
 */
package com.valleto.common.domains;

import java.io.Serializable;

public class SecurityKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String httpSecurityKey;
	private String tcpSecurityKey;
	
	public String getHttpSecurityKey() {
		return httpSecurityKey;
	}
	
	public String getTcpSecurityKey() {
		return tcpSecurityKey;
	}

	public void setHttpSecurityKey(String httpSecurityKey) {
		this.httpSecurityKey = httpSecurityKey;
	}

	public void setTcpSecurityKey(String tcpSecurityKey) {
		this.tcpSecurityKey = tcpSecurityKey;
	}
	
	
}
