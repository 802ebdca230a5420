/*
 * Export record for a decoder-type device, adding video, HDCP, display control and subscription
 * settings to the fields inherited from DeviceStatusExport. The Jackson annotation fixes the
 * output order of the named properties, so every export lists its keys in the same order.
 * Instances come either empty, for filling by setters or a JSON reader, or from a Device through
 * the parent constructor.
 */
package com.valleto.director.domains;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.valleto.director.enums.DisplayControlMethod;
import com.valleto.director.enums.HDCPState;
import com.valleto.director.enums.VideoMode;
import com.valleto.director.enums.VideoStretchType;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson writes the listed properties first, in this order; a property not named here, such as
 * videoMode, is written after them.
 */
@JsonPropertyOrder(
{ 
	"ipAddress", 
	"macAddress", 
	"status", 
	"firmware", 
	"hostName", 
	"model", 
	"encoder", 
	"decoder",
	"displayStatus", 
	"name", 
	"alias", 
	"defaultName",
	"groups", 
	"icon", 
	"ipMode",
	"netmask", 
	"gatewayIp", 
	"videoPreviewEnabled", 
	"videoPreviewUrl", 
	"videoFormat",
	"resolution", 
	"hdcp", 
	"videoMute", 
	"hdcpState", 
	"detectVideoLossEnabled", 
	"videoTimeout", 
	"turnOffDisplayEnabled", 
	"rotation", 
	"stretchType", 
	"edid",
	"analogAudioVolume",
	"baudRate",
	"dataBits",
	"stopBits",
	"soipParity",
	"soipFeedbackMode",
	"soipProtocol",
	"soipTokenTimeout",	
	"onCommand", 
	"offCommand", 
	"displayControlMethod", 
	"displayControlAppendCR",	
	"displayControlAppendLF",
	"channelsMap", 
	"frameConverter",
	"subscriptions"
})
public class DecoderStatusExport extends DeviceStatusExport
{
	private VideoMode videoMode;
	// Primitive flags read as false until set, while hdcpState and videoTimeout can stay null.
	private boolean hdcp;
	private boolean videoMute;
	private HDCPState hdcpState;
	private boolean detectVideoLossEnabled;
	private boolean turnOffDisplayEnabled;
	// Boxed, so null marks a timeout that was not exported, unlike the primitive fields.
	private Integer videoTimeout;
	private VideoStretchType stretchType;
	// Defaults to 0 until set; no range of angles is enforced here.
	private int rotation;	
	private String onCommand;
	private String offCommand;
	private DisplayControlMethod displayControlMethod;
	// Both append flags start false; an export that omits them keeps that value.
	private boolean displayControlAppendCR = false;
	private boolean displayControlAppendLF = false;
	// Starts as an empty list, so a decoder with no subscriptions serializes as an empty array
	// rather than null, unless the setter stores null.
	private List<Subscription> subscriptions = new ArrayList<Subscription>();
	
	// No-argument constructor for building an instance field by field, as a JSON reader needs.
	public DecoderStatusExport()
	{
	}
	// Fills only what the parent takes from the device; the decoder fields here stay at their
	// defaults for the caller to set.
	public DecoderStatusExport(Device device)
	{
		super(device);
	}
	public VideoMode getVideoMode()
	{
		return videoMode;
	}
	public void setVideoMode(VideoMode videoMode)
	{
		this.videoMode = videoMode;
	}
	
	// The is-prefix makes Jackson name this property hdcp, matching the order list.
	public boolean isHdcp()
	{
		return hdcp;
	}
	public void setHdcp(boolean hdcp)
	{
		this.hdcp = hdcp;
	}
	public boolean isVideoMute()
	{
		return videoMute;
	}
	public void setVideoMute(boolean videoMute)
	{
		this.videoMute = videoMute;
	}
	public HDCPState getHdcpState()
	{
		return hdcpState;
	}
	public void setHdcpState(HDCPState hdcpState)
	{
		this.hdcpState = hdcpState;
	}
	public boolean isDetectVideoLossEnabled()
	{
		return detectVideoLossEnabled;
	}
	public void setDetectVideoLossEnabled(boolean detectVideoLossEnabled)
	{
		this.detectVideoLossEnabled = detectVideoLossEnabled;
	}
	public boolean isTurnOffDisplayEnabled()
	{
		return turnOffDisplayEnabled;
	}
	public void setTurnOffDisplayEnabled(boolean turnOffDisplayEnabled)
	{
		this.turnOffDisplayEnabled = turnOffDisplayEnabled;
	}
	public Integer getVideoTimeout()
	{
		return videoTimeout;
	}
	public void setVideoTimeout(Integer videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}
	public VideoStretchType getStretchType()
	{
		return stretchType;
	}
	public void setStretchType(VideoStretchType stretchType)
	{
		this.stretchType = stretchType;
	}
	public int getRotation()
	{
		return rotation;
	}
	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}	
	public String getOnCommand()
	{
		return onCommand;
	}
	public void setOnCommand(String onCommand)
	{
		this.onCommand = onCommand;
	}
	public String getOffCommand()
	{
		return offCommand;
	}
	public void setOffCommand(String offCommand)
	{
		this.offCommand = offCommand;
	}
	public DisplayControlMethod getDisplayControlMethod()
	{
		return displayControlMethod;
	}
	public void setDisplayControlMethod(DisplayControlMethod displayControlMethod)
	{
		this.displayControlMethod = displayControlMethod;
	}
	public boolean isDisplayControlAppendCR()
	{
		return displayControlAppendCR;
	}
	public void setDisplayControlAppendCR(boolean displayControlAppendCR)
	{
		this.displayControlAppendCR = displayControlAppendCR;
	}
	public boolean isDisplayControlAppendLF()
	{
		return displayControlAppendLF;
	}
	public void setDisplayControlAppendLF(boolean displayControlAppendLF)
	{
		this.displayControlAppendLF = displayControlAppendLF;
	}	
	public List<Subscription> getSubscriptions()
	{
		return subscriptions;
	}
	public void setSubscriptions(List<Subscription> subscriptions)
	{
		// Stores the given list itself, so later changes by the caller show through this export.
		this.subscriptions = subscriptions;
	}
	
	
}
