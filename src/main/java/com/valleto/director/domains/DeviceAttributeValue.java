/*
 * Mutable pair of a device attribute and its text value; the only constructor takes both, so every
 * instance starts with the two set.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.DeviceAttribute;

public class DeviceAttributeValue
{
	private DeviceAttribute attribute;
	private String value;

	public DeviceAttributeValue(DeviceAttribute attribute, String value)
	{
		this.attribute = attribute;
		this.value = value;
	}

	public DeviceAttribute getAttribute()
	{
		return this.attribute;
	}

	public void setAttribute(DeviceAttribute attribute)
	{
		this.attribute = attribute;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
