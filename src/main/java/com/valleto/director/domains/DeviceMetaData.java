/*
 * Stored settings for a device: groups, alias, icon and how its display is controlled, plus the id
 * and timestamps from AbstractDomain. checkDeepEquals compares two instances while ignoring the
 * update time, and clone builds a copy with its own group list.
 */
package com.valleto.director.domains;

import com.valleto.common.util.Utils;
import com.valleto.director.enums.DisplayControlMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class DeviceMetaData extends AbstractDomain implements Cloneable 
{
	//PROPERTIES
	private List<String> groups = new ArrayList<String>();
	private String alias;
	private String icon;
	/**
	 * New instances start with CEC and both append flags false.
	 */
	private DisplayControlMethod displayControlMethod = DisplayControlMethod.CEC;
	private String onCommand;
	private String offCommand;
	private Boolean displayControlAppendCR = false;
	private Boolean displayControlAppendLF = false;
	
	//GET METHODS
	public String getAlias()
	{
		return alias;
	}
	public String getIcon()
	{
		return icon;
	}
	public DisplayControlMethod getDisplayControlMethod()
	{
		return displayControlMethod;
	}
	public String getOnCommand()
	{
		return onCommand;
	}
	public String getOffCommand()
	{
		return offCommand;
	}
	//SET METHODS
	public void setAlias(String alias)
	{
		this.alias = alias;
	}
	public void setIcon(String icon)
	{
		this.icon = icon;
	}
	public void setDisplayControlMethod(DisplayControlMethod displayControlMethod)
	{
		this.displayControlMethod = displayControlMethod;
	}	
	public void setOnCommand(String onCommand)
	{
		this.onCommand = onCommand;
	}
	public void setOffCommand(String offCommand)
	{
		this.offCommand = offCommand;
	}
	public List<String> getGroups()
	{
		return groups;
	}
	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}
	
	public Boolean getDisplayControlAppendCR()
	{
		return displayControlAppendCR;
	}
	public void setDisplayControlAppendCR(Boolean displayControlAppendCR)
	{
		this.displayControlAppendCR = displayControlAppendCR;
	}
	public Boolean getDisplayControlAppendLF()
	{
		return displayControlAppendLF;
	}
	public void setDisplayControlAppendLF(Boolean displayControlAppendLF)
	{
		this.displayControlAppendLF = displayControlAppendLF;
	}
	/**
	 * Compares every field by reflection, including the inherited id and created, but skips
	 * updated so two records differing only in update time still match; groups are checked by
	 * Utils.checkEquals instead. Both arguments must be non-null, since their groups are read
	 * directly.
	 */
	public static boolean checkDeepEquals(DeviceMetaData data1, DeviceMetaData data2)
	{
		return (EqualsBuilder.reflectionEquals(data1, data2, new String[] { "updated", "groups"}) 
				&& Utils.checkEquals(data1.groups, data2.groups));
				
	}
	@Override
	public DeviceMetaData clone() 
	{
		// Builds the copy through setters rather than super.clone.
		DeviceMetaData clone = new DeviceMetaData();
		
		clone.setAlias(getAlias());
		// Date objects are passed by reference, so clone and original share the same created and
		// updated instances.
		clone.setCreated(getCreated());
		clone.setDisplayControlAppendCR(getDisplayControlAppendCR());
		clone.setDisplayControlAppendLF(getDisplayControlAppendLF());
		clone.setDisplayControlMethod(getDisplayControlMethod());
		// A fresh list keeps group edits on the clone from reaching the original; groups must be
		// non-null here, or the list constructor throws.
		clone.setGroups(new ArrayList<String>(getGroups()));
		clone.setIcon(getIcon());
		clone.setId(getId());
		clone.setOffCommand(getOffCommand());
		clone.setOnCommand(getOnCommand());
		clone.setUpdated(getUpdated());
		
		return clone;
	}
}
