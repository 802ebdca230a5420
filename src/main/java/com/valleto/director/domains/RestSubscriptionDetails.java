/*
 * Holds serializable details of one subscription as four strings: type, IP address, status and
 * stream. Every value is stored as given and none is checked.
 */
package com.valleto.director.domains;

import java.io.Serializable;

public class RestSubscriptionDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String ipAddress;
	private String status;
	private String stream;
	
	public String getType() {
		return type;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getStream() {
		return stream;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}
}
