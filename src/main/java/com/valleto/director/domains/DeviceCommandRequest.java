/*
 * Serializable request describing a command to send to devices: the target list, the command text,
 * and flags and modes that shape how it is sent. Every boolean flag starts false, feedback by the
 * primitive default and the rest explicitly.
 */
package com.valleto.director.domains;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceCommandRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so callers can add targets without a null check.
	 */
	private List<String> devices = new ArrayList<String>();
	private String command;
	private boolean hex = false;
	private boolean appendCr = false;
	private boolean appendLf = false;

	private String commandFormat;
	private boolean api = false;
	private boolean feedback;
	private String receiveMode;
	private boolean all = false;
	private boolean group = false;

	public List<String> getDevices() {
		return devices;
	}

	public void setDevices(List<String> devices) {
		this.devices = devices;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public boolean isHex() {
		return hex;
	}

	public void setHex(boolean hex) {
		this.hex = hex;
	}

	public boolean isAppendCr() {
		return appendCr;
	}

	public void setAppendCr(boolean appendCr) {
		this.appendCr = appendCr;
	}

	public boolean isAppendLf() {
		return appendLf;
	}

	public void setAppendLf(boolean appendLf) {
		this.appendLf = appendLf;
	}

	public String getCommandFormat() {
		return commandFormat;
	}

	public void setCommandFormat(String commandFormat) {
		this.commandFormat = commandFormat;
	}

	public boolean isApi() {
		return api;
	}

	public void setApi(boolean api) {
		this.api = api;
	}

	public boolean isFeedback() {
		return feedback;
	}

	public void setFeedback(boolean feedback) {
		this.feedback = feedback;
	}

	/**
	 * The accessor pair is spelled recieveMode, so bean-based readers and writers see that name
	 * rather than the field's name.
	 */
	public String getRecieveMode() {
		return receiveMode;
	}

	public void setRecieveMode(String recieveMode) {
		this.receiveMode = recieveMode;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public boolean isGroup() {
		return group;
	}

	/**
	 * The parameter name differs from the field, but its value is simply stored as group.
	 */
	public void setGroup(boolean isGroup) {
		this.group = isGroup;
	}

}
