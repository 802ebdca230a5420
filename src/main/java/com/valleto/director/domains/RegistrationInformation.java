/*
 * Carries three registration strings, a serial number, a company name and a registration key,
 * through plain getters and setters that store each value unchanged, with no validation, so every
 * field stays null until set.
 */
package com.valleto.director.domains;

public class RegistrationInformation
{
	private String serialNumber;
	private String companyName;
	private String registrationKey;
	
	public String getSerialNumber()
	{
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	public String getCompanyName()
	{
		return companyName;
	}
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	public String getRegistrationKey()
	{
		return registrationKey;
	}
	public void setRegistrationKey(String registrationKey)
	{
		this.registrationKey = registrationKey;
	}
	
}
