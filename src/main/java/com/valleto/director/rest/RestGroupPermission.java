/*
 * Serializable pairing of a permission id with a RestGroup, holding only getters and setters.
 */
package com.valleto.director.rest;

import com.valleto.common.rest.RestGroup;

import java.io.Serializable;

public class RestGroupPermission implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String id;
	private RestGroup group;
	
	public String getId() {
		return id;
	}
	
	public RestGroup getGroup() {
		return group;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setGroup(RestGroup group) {
		this.group = group;
	}

}
