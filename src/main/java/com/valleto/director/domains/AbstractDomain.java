/*
 * Base for stored records, giving each an id plus creation and update timestamps that
 * populateTrackingInfo keeps current.
 */
package com.valleto.director.domains;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public abstract class AbstractDomain 
{
	//PROPERTIES
	protected String id;
	protected Date created;
	protected Date updated;
	
	//METHODS
	@JsonIgnore
	public void populateTrackingInfo()
	{
		Date currentDate = new Date();
		
		if (this.created == null)
		{
			this.created = currentDate;
		}
		this.updated = currentDate;
	}
	
	//GET METHODS
	public String getId()
	{
		return id;
	}
	public Date getCreated()
	{
		return created;
	}
	public Date getUpdated()
	{
		return updated;
	}
	
	//SET METHODS
	public void setId(String id)
	{
		this.id = id;
	}
	public void setCreated(Date created)
	{
		this.created = created;
	}
	public void setUpdated(Date updated)
	{
		this.updated = updated;
	}
}
