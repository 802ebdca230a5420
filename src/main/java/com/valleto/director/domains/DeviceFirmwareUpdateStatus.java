/*
 * Mutable record of one device's firmware update: identity, an error flag and message, and start
 * and completion times. The times are boxed Longs, so either can be null until set, while error
 * defaults to false.
 */
package com.valleto.director.domains;

public class DeviceFirmwareUpdateStatus
{
	private String name;
	private String mac;
	private String ipAddress;
	private boolean error;
	/**
	 * No unit or clock is fixed here; callers choose what these numbers mean.
	 */
	private Long updateStarted;
	private Long updateCompleted;
	private String errorMessage;

	public String getMac()
	{
		return mac;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public Long getUpdateStarted()
	{
		return updateStarted;
	}

	public void setMac(String mac)
	{
		this.mac = mac;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setUpdateStarted(Long updateStarted)
	{
		this.updateStarted = updateStarted;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isError()
	{
		return error;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * The error flag and message are set separately, so nothing keeps them in step.
	 */
	public void setError(boolean error)
	{
		this.error = error;
	}

	public Long getUpdateCompleted()
	{
		return updateCompleted;
	}

	public void setUpdateCompleted(Long updateCompleted)
	{
		this.updateCompleted = updateCompleted;
	}
}
