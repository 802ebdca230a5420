/*
 * Holds the devices a command targets and the kind of target they came from; a new list starts as
 * an empty DEVICE target.
 */
package com.valleto.director.command;

import com.valleto.director.domains.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceList {
	private TargetType type;
	private List<Device> devices;

	public DeviceList(){
		this.type = TargetType.DEVICE;
		this.devices = new ArrayList<>();
	}

	public TargetType getType() {
		return type;
	}

	public void setType(TargetType deviceListType) {
		this.type = deviceListType;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	/**
	 * Null when the list is null, empty or holds more than one device.
	 */
	public Device getSoleDevice() {
		return devices != null && devices.size() == 1 ? devices.get(0) : null;
	}
}
