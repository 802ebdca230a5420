package com.valleto.director.domains;

import com.valleto.director.enums.DeviceSettingType;

import java.io.Serializable;
import java.util.List;

public class RestDeviceSettingUpdateRequest implements Serializable
{
	/**
	 * Fixed at 1, like RestDevice. The device field holds a RestDevice, so that class must also
	 * stay serializable for a request to serialize.
	 */
	private static final long serialVersionUID = 1L;

	private List<DeviceSettingType>	settingTypes;
	private boolean					reboot;
	private RestDevice				device;
	/**
	 * Boxed, so it is null when absent; unboxing it in a condition without a null check throws
	 * NullPointerException.
	 */
	private Boolean bulkRequest;
	private String group;
	
	/**
	 * These lists and settingTypes have no default and stay null until set; each setter keeps the
	 * given list itself rather than a copy.
	 */
	private List<String>	selectedDevices;
	private List<String>	selectedGroups;
	private String bulkDeviceType;

	/**
	 * @return the bulkRequest
	 */
	public Boolean getBulkRequest()
	{
		return bulkRequest;
	}

	/**
	 * @return the group
	 */
	public String getGroup()
	{
		return group;
	}

	/**
	 * @param bulkRequest
	 *            the bulkRequest to set
	 */
	public void setBulkRequest(Boolean bulkRequest)
	{
		this.bulkRequest = bulkRequest;
	}

	/**
	 * @param group
	 *            the group to set
	 */
	public void setGroup(String group)
	{
		this.group = group;
	}

	/**
	 * @return the reboot
	 */
	public boolean isReboot()
	{
		return reboot;
	}

	/**
	 * @return the device
	 */
	public RestDevice getDevice()
	{
		return device;
	}

	/**
	 * @param reboot
	 *            the reboot to set
	 */
	public void setReboot(boolean reboot)
	{
		this.reboot = reboot;
	}

	/**
	 * @param device
	 *            the device to set
	 */
	public void setDevice(RestDevice device)
	{
		this.device = device;
	}

	/***
	 * @return the settingTypes
	 */
	public List<DeviceSettingType> getSettingTypes()
	{
		return settingTypes;
	}

	/***
	 * @param settingTypes
	 *            the settingTypes to set
	 */
	public void setSettingTypes(List<DeviceSettingType> settingTypes)
	{
		this.settingTypes = settingTypes;
	}

	/***
	 * @return the selectedDevices
	 */
	public List<String> getSelectedDevices()
	{
		return selectedDevices;
	}

	/***
	 * @param selectedDevices
	 *            the selectedDevices to set
	 */
	public void setSelectedDevices(List<String> selectedDevices)
	{
		this.selectedDevices = selectedDevices;
	}

	/***
	 * @return the selectedGroups
	 */
	public List<String> getSelectedGroups()
	{
		return selectedGroups;
	}

	/***
	 * @param selectedGroups
	 *            the selectedGroups to set
	 */
	public void setSelectedGroups(List<String> selectedGroups)
	{
		this.selectedGroups = selectedGroups;
	}

	/**
	 * @return the bulkDeviceType
	 */
	public String getBulkDeviceType()
	{
		return bulkDeviceType;
	}

	/**
	 * @param bulkDeviceType
	 *            the bulkDeviceType to set
	 */
	public void setBulkDeviceType(String bulkDeviceType)
	{
		this.bulkDeviceType = bulkDeviceType;
	}

}
