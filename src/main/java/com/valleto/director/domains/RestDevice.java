package com.valleto.director.domains;

import com.valleto.common.rest.RestGroup;
import com.valleto.director.enums.AudioSource;
import com.valleto.director.enums.DeviceFunction;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DeviceType;
import com.valleto.director.enums.DisplayControlMethod;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.enums.HDCPState;
import com.valleto.director.enums.IpMode;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipParity;
import com.valleto.director.enums.SoipProtocol;
import com.valleto.director.enums.VideoMode;
import com.valleto.director.enums.VideoStretchType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * This is the REST representation of a device.
 */
public class RestDevice implements Serializable
{
	/**
	 * Fixed at 1, so streams written before a field was added still read, with the new field left
	 * at its default. Changing a field's type makes older streams fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String							ipAddress;
	private String							macAddress;
	/**
	 * Enum-typed fields start null; only displayControlMethod below has a default.
	 */
	private DeviceType						type;
	private DeviceFunction					function;
	private DeviceStatus					status;
	private String							name;
	private String							model;
	private String							firmware;
	private String							hostName;
	/**
	 * Separate flags; nothing in this class stops both, or neither, from being true.
	 */
	private boolean							encoder;
	private boolean							decoder;
	/**
	 * Typed here as IpMode, while RawDeviceData keeps the same setting as text that becomes
	 * "default" when empty.
	 */
	private IpMode							ipMode;
	private String							netmask;
	private String							gatewayIp;
	private String							resolution;
	private String							videoFormat;
	/**
	 * Boxed, so null stays distinct from zero. The same applies to videoTimeout,
	 * analogAudioVolume, soipTokenTimeout and frameConverter.
	 */
	private Integer							videoQuality;
	private boolean							hdcp;
	private boolean							videoMute;
	private VideoMode						videoMode;
	private HDCPState						hdcpState;
	private String							edid;
	private String							selectedEdid;
	private boolean							videoPreviewEnabled;
	private String							videoPreviewUrl;
	private boolean							detectVideoLossEnabled;
	private boolean							turnOffDisplayEnabled;
	private Integer							videoTimeout;
	/**
	 * Primitive, so it reads 0 until set and cannot show that a value is missing.
	 */
	private int								rotation;
	private AudioSource						audioSource;
	private Integer							analogAudioVolume;
	private VideoStretchType				stretchType;
	
	/**
	 * These three serial values are primitives and read 0 until set, so 0 is the only sign that a
	 * value was never given.
	 */
	private int								baudRate;
	private int								dataBits;
	private int								stopBits;
	private SoipParity						soipParity;
	private SoipFeedbackMode				soipFeedbackMode;
	private SoipProtocol					soipProtocol;
	
	private Integer							soipTokenTimeout;
	private String							defaultName;
	private DisplayStatus					displayStatus;
	
	private boolean							updateAlias;
	private String							alias;
	/**
	 * Starts as an empty list, so getGroups returns an empty list rather than null until setGroups
	 * is called. setGroups keeps the given list itself, and null is accepted.
	 */
	private List<RestGroup>					groups 									= new ArrayList<>();
	private String							icon;
	private boolean							rebootRequired 							= false;
	/**
	 * CEC applies when no method is set; passing null to setDisplayControlMethod removes this
	 * default.
	 */
	private DisplayControlMethod			displayControlMethod					= DisplayControlMethod.CEC;
	
	private String							onCommand;
	private String							offCommand;
	
	private boolean							displayControlAppendCR 					= false;
	private boolean							displayControlAppendLF 					= false;
	
	/**
	 * Unlike RawDeviceData, no timestamp is set at construction, so this stays null until
	 * setLastUpdated is called.
	 */
	private Date 							lastUpdated;
	
	private String							idleImageUrl;
	private String							idleImageName;
	private Integer							frameConverter;
	private String							videoEncoderStatus;
	
	/**
	 * Primitive long, 0 until set.
	 */
	private long							previewUpdated;
	
	private String							bitRate;

	/**
	 * @return the ipAddress
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * @return the macAddress
	 */
	public String getMacAddress()
	{
		return macAddress;
	}

	/**
	 * @return the type
	 */
	public DeviceType getType()
	{
		return type;
	}

	/**
	 * @return the function
	 */
	public DeviceFunction getFunction()
	{
		return function;
	}

	/**
	 * @return the status
	 */
	public DeviceStatus getStatus()
	{
		return status;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the model
	 */
	public String getModel()
	{
		return model;
	}

	/**
	 * @return the firmware
	 */
	public String getFirmware()
	{
		return firmware;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * @return the encoder
	 */
	public boolean isEncoder()
	{
		return encoder;
	}

	/**
	 * @return the decoder
	 */
	public boolean isDecoder()
	{
		return decoder;
	}

	/**
	 * @return the ipMode
	 */
	public IpMode getIpMode()
	{
		return ipMode;
	}

	/**
	 * @return the netmask
	 */
	public String getNetmask()
	{
		return netmask;
	}

	/**
	 * @return the gatewayIp
	 */
	public String getGatewayIp()
	{
		return gatewayIp;
	}

	/**
	 * @return the resolution
	 */
	public String getResolution()
	{
		return resolution;
	}

	/**
	 * @return the videoFormat
	 */
	public String getVideoFormat()
	{
		return videoFormat;
	}

	/**
	 * @return the videoQuality
	 */
	public Integer getVideoQuality()
	{
		return videoQuality;
	}

	/**
	 * @return the hdcp
	 */
	public boolean isHdcp()
	{
		return hdcp;
	}

	/**
	 * @return the videoMute
	 */
	public boolean isVideoMute()
	{
		return videoMute;
	}

	/**
	 * @return the videoMode
	 */
	public VideoMode getVideoMode()
	{
		return videoMode;
	}

	/**
	 * @return the hdcpState
	 */
	public HDCPState getHdcpState()
	{
		return hdcpState;
	}

	/**
	 * @return the edid
	 */
	public String getEdid()
	{
		return edid;
	}

	/**
	 * @return the selectedEdid
	 */
	public String getSelectedEdid()
	{
		return selectedEdid;
	}

	/**
	 * @param selectedEdid
	 *            the selectedEdid to set
	 */
	public void setSelectedEdid(String selectedEdid)
	{
		this.selectedEdid = selectedEdid;
	}

	/**
	 * @return the videoPreviewEnabled
	 */
	public boolean isVideoPreviewEnabled()
	{
		return videoPreviewEnabled;
	}

	/**
	 * @return the videoPreviewUrl
	 */
	public String getVideoPreviewUrl()
	{
		return videoPreviewUrl;
	}

	/**
	 * @return the detectVideoLossEnabled
	 */
	public boolean isDetectVideoLossEnabled()
	{
		return detectVideoLossEnabled;
	}

	/**
	 * @return the turnOffDisplayEnabled
	 */
	public boolean isTurnOffDisplayEnabled()
	{
		return turnOffDisplayEnabled;
	}

	/**
	 * @return the videoTimeout
	 */
	public Integer getVideoTimeout()
	{
		return videoTimeout;
	}

	/**
	 * @return the rotation
	 */
	public int getRotation()
	{
		return rotation;
	}

	public DisplayStatus getDisplayStatus()
	{
		return displayStatus;
	}

	public void setDisplayStatus(DisplayStatus displayStatus)
	{
		this.displayStatus = displayStatus;
	}

	/**
	 * @return the audioSource
	 */
	public AudioSource getAudioSource()
	{
		return audioSource;
	}

	/**
	 * @return the analogAudioVolume
	 */
	public Integer getAnalogAudioVolume()
	{
		return analogAudioVolume;
	}

	/**
	 * @return the baudRate
	 */
	public int getBaudRate()
	{
		return baudRate;
	}

	/**
	 * @return the dataBits
	 */
	public int getDataBits()
	{
		return dataBits;
	}

	/**
	 * @return the stopBits
	 */
	public int getStopBits()
	{
		return stopBits;
	}

	public SoipParity getSoipParity()
	{
		return soipParity;
	}

	public SoipFeedbackMode getSoipFeedbackMode()
	{
		return soipFeedbackMode;
	}

	public SoipProtocol getSoipProtocol()
	{
		return soipProtocol;
	}

	public Integer getSoipTokenTimeout()
	{
		return soipTokenTimeout;
	}

	public void setSoipTokenTimeout(Integer soipTokenTimeout)
	{
		this.soipTokenTimeout = soipTokenTimeout;
	}

	/**
	 * @return the defaultName
	 */
	public String getDefaultName()
	{
		return defaultName;
	}

	/**
	 * @return the alias
	 */
	public String getAlias()
	{
		return alias;
	}

	/**
	 * @return the icon
	 */
	public String getIcon()
	{
		return icon;
	}

	/**
	 * @return the rebootRequired
	 */
	public boolean isRebootRequired()
	{
		return rebootRequired;
	}

	/**
	 * @param ipAddress
	 *            the ipAddress to set
	 */
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * @param macAddress
	 *            the macAddress to set
	 */
	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(DeviceType type)
	{
		this.type = type;
	}

	/**
	 * @param function
	 *            the function to set
	 */
	public void setFunction(DeviceFunction function)
	{
		this.function = function;
	}

	public void setStatus(DeviceStatus status)
	{
		this.status = status;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	/**
	 * @param firmware
	 *            the firmware to set
	 */
	public void setFirmware(String firmware)
	{
		this.firmware = firmware;
	}

	/**
	 * @param hostName
	 *            the hostName to set
	 */
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	/**
	 * @param encoder
	 *            the encoder to set
	 */
	public void setEncoder(boolean encoder)
	{
		this.encoder = encoder;
	}

	/**
	 * @param decoder
	 *            the decoder to set
	 */
	public void setDecoder(boolean decoder)
	{
		this.decoder = decoder;
	}

	/**
	 * @param ipMode
	 *            the ipMode to set
	 */
	public void setIpMode(IpMode ipMode)
	{
		this.ipMode = ipMode;
	}

	public void setNetmask(String netmask)
	{
		this.netmask = netmask;
	}

	/**
	 * @param gatewayIp
	 *            the gatewayIp to set
	 */
	public void setGatewayIp(String gatewayIp)
	{
		this.gatewayIp = gatewayIp;
	}

	/**
	 * @param resolution
	 *            the resolution to set
	 */
	public void setResolution(String resolution)
	{
		this.resolution = resolution;
	}

	/**
	 * @param videoFormat
	 *            the videoFormat to set
	 */
	public void setVideoFormat(String videoFormat)
	{
		this.videoFormat = videoFormat;
	}

	/**
	 * @param videoQuality
	 *            the videoQuality to set
	 */
	public void setVideoQuality(Integer videoQuality)
	{
		this.videoQuality = videoQuality;
	}

	public void setHdcp(boolean hdcp)
	{
		this.hdcp = hdcp;
	}

	/**
	 * @param videoMute
	 *            the videoMute to set
	 */
	public void setVideoMute(boolean videoMute)
	{
		this.videoMute = videoMute;
	}

	/**
	 * @param videoMode
	 *            the videoMode to set
	 */
	public void setVideoMode(VideoMode videoMode)
	{
		this.videoMode = videoMode;
	}

	/**
	 * @param hdcpState
	 *            the hdcpState to set
	 */
	public void setHdcpState(HDCPState hdcpState)
	{
		this.hdcpState = hdcpState;
	}

	/**
	 * @param edid
	 *            the edid to set
	 */
	public void setEdid(String edid)
	{
		this.edid = edid;
	}

	/**
	 * @param videoPreviewEnabled
	 *            the videoPreviewEnabled to set
	 */
	public void setVideoPreviewEnabled(boolean videoPreviewEnabled)
	{
		this.videoPreviewEnabled = videoPreviewEnabled;
	}

	/**
	 * @param videoPreviewUrl
	 *            the videoPreviewUrl to set
	 */
	public void setVideoPreviewUrl(String videoPreviewUrl)
	{
		this.videoPreviewUrl = videoPreviewUrl;
	}

	/**
	 * @param detectVideoLossEnabled
	 *            the detectVideoLossEnabled to set
	 */
	public void setDetectVideoLossEnabled(boolean detectVideoLossEnabled)
	{
		this.detectVideoLossEnabled = detectVideoLossEnabled;
	}

	/**
	 * @param turnOffDisplayEnabled
	 *            the turnOffDisplayEnabled to set
	 */
	public void setTurnOffDisplayEnabled(boolean turnOffDisplayEnabled)
	{
		this.turnOffDisplayEnabled = turnOffDisplayEnabled;
	}

	/***
	 * @return the groups
	 */
	public List<RestGroup> getGroups()
	{
		// Returns the live list; adding to it or removing from it changes this device's groups
		// directly.
		return groups;
	}

	/***
	 * @param groups
	 *            the groups to set
	 */
	public void setGroups(List<RestGroup> groups)
	{
		this.groups = groups;
	}

	/**
	 * @param videoTimeout
	 *            the videoTimeout to set
	 */
	public void setVideoTimeout(Integer videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	/**
	 * @param rotation
	 *            the rotation to set
	 */
	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}

	/**
	 * @param audioSource
	 *            the audioSource to set
	 */
	public void setAudioSource(AudioSource audioSource)
	{
		this.audioSource = audioSource;
	}

	/**
	 * @param analogAudioVolume
	 *            the analogAudioVolume to set
	 */
	public void setAnalogAudioVolume(Integer analogAudioVolume)
	{
		this.analogAudioVolume = analogAudioVolume;
	}

	/**
	 * @param baudRate
	 *            the baudRate to set
	 */
	public void setBaudRate(int baudRate)
	{
		this.baudRate = baudRate;
	}

	/**
	 * @param dataBits
	 *            the dataBits to set
	 */
	public void setDataBits(int dataBits)
	{
		this.dataBits = dataBits;
	}

	/**
	 * @param stopBits
	 *            the stopBits to set
	 */
	public void setStopBits(int stopBits)
	{
		this.stopBits = stopBits;
	}

	/**
	 * @param soipParity
	 *            the soipParity to set
	 */
	public void setSoipParity(SoipParity soipParity)
	{
		this.soipParity = soipParity;
	}

	/**
	 * @param soipFeedbackMode
	 *            the soipFeedbackMode to set
	 */
	public void setSoipFeedbackMode(SoipFeedbackMode soipFeedbackMode)
	{
		this.soipFeedbackMode = soipFeedbackMode;
	}

	/**
	 * @param soipProtocol
	 *            the soipProtocol to set
	 */
	public void setSoipProtocol(SoipProtocol soipProtocol)
	{
		this.soipProtocol = soipProtocol;
	}

	/**
	 * @param defaultName
	 *            the defaultName to set
	 */
	public void setDefaultName(String defaultName)
	{
		this.defaultName = defaultName;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	/**
	 * @param icon
	 *            the icon to set
	 */
	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	/**
	 * @return the displayControlMethod
	 */
	public DisplayControlMethod getDisplayControlMethod()
	{
		return displayControlMethod;
	}

	/**
	 * @param displayControlMethod
	 *            the displayControlMethod to set
	 */
	public void setDisplayControlMethod(DisplayControlMethod displayControlMethod)
	{
		this.displayControlMethod = displayControlMethod;
	}

	/**
	 * @param rebootRequired
	 *            the rebootRequired to set
	 */
	public void setRebootRequired(boolean rebootRequired)
	{
		this.rebootRequired = rebootRequired;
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

	public boolean isUpdateAlias()
	{
		return updateAlias;
	}

	public String getOnCommand()
	{
		return onCommand;
	}

	public String getOffCommand()
	{
		return offCommand;
	}

	public void setOnCommand(String onCommand)
	{
		this.onCommand = onCommand;
	}

	public void setOffCommand(String offCommand)
	{
		this.offCommand = offCommand;
	}

	public void setUpdateAlias(boolean updateAlias)
	{
		this.updateAlias = updateAlias;
	}

	/***
	 * @return the lastUpdated
	 */
	public Date getLastUpdated()
	{
		return lastUpdated;
	}

	/***
	 * @param lastUpdated
	 *            the lastUpdated to set
	 */
	public void setLastUpdated(Date lastUpdated)
	{
		// Keeps the caller's Date by reference, and getLastUpdated returns the same object.
		this.lastUpdated = lastUpdated;
	}

	/***
	 * @return the stretchType
	 */
	public VideoStretchType getStretchType()
	{
		return stretchType;
	}

	/***
	 * @param stretchType
	 *            the stretchType to set
	 */
	public void setStretchType(VideoStretchType stretchType)
	{
		this.stretchType = stretchType;
	}

	/**
	 * @return the idleImageUrl
	 */
	public String getIdleImageUrl()
	{
		return idleImageUrl;
	}

	/**
	 * @param idleImageUrl
	 *            the idleImageUrl to set
	 */
	public void setIdleImageUrl(String idleImageUrl)
	{
		this.idleImageUrl = idleImageUrl;
	}

	/**
	 * @return the frameConverter
	 */
	public Integer getFrameConverter()
	{
		return frameConverter;
	}

	/**
	 * @param frameConverter
	 *            the frameConverter to set
	 */
	public void setFrameConverter(Integer frameConverter)
	{
		this.frameConverter = frameConverter;
	}

	/**
	 * @return the idleImageName
	 */
	public String getIdleImageName()
	{
		return idleImageName;
	}

	/**
	 * @param idleImageName
	 *            the idleImageName to set
	 */
	public void setIdleImageName(String idleImageName)
	{
		this.idleImageName = idleImageName;
	}

	/**
	 * @return the videoEncoderStatus
	 */
	public String getVideoEncoderStatus()
	{
		return videoEncoderStatus;
	}

	/**
	 * @param videoEncoderStatus
	 *            the videoEncoderStatus to set
	 */
	public void setVideoEncoderStatus(String videoEncoderStatus)
	{
		this.videoEncoderStatus = videoEncoderStatus;
	}

	/**
	 * @return the previewUpdated
	 */
	public long getPreviewUpdated()
	{
		return previewUpdated;
	}

	/**
	 * @param previewUpdated
	 *            the previewUpdated to set
	 */
	public void setPreviewUpdated(long previewUpdated)
	{
		this.previewUpdated = previewUpdated;
	}

	/**
	 * @return the bitRate
	 */
	public String getBitRate() {
		return bitRate;
	}

	/**
	 * @param bitRate the bitRate to set
	 */
	public void setBitRate(String bitRate) {
		this.bitRate = bitRate;
	}

}
