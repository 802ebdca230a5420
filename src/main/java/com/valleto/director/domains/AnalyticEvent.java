/*
 * Mutable bean for one event between a source and a destination, with fields describing the audio
 * and video state of each end. It holds no logic; every field is read and written through a plain
 * getter and setter pair. Boxed Integer and Boolean fields can be null, so a value can be left
 * unset, while id and datetime are primitives that default to zero.
 */
package com.valleto.director.domains;

public class AnalyticEvent
{
	/**
	 * Primitive, so an event that was never assigned an id reads as 0 rather than null.
	 */
	private long id;
	/**
	 * Stored as a bare long; nothing here fixes its unit or epoch.
	 */
	private long datetime;
	private String type;
	private String source;
	private String destination;
	/**
	 * MAC addresses are kept as text with no format check in this class.
	 */
	private String sourceMac;
	private String destinationMac;
	/**
	 * Free text; no command syntax is enforced by this class.
	 */
	private String command;		
	
	/**
	 * Source-side fields: string statuses are kept exactly as given, and numeric ones stay null
	 * until set.
	 */
	private String sourceVideoInput;
	private String sourceMainVideoStreamStatus;
	private String sourceMainHdmiAudioStreamStatus;
	private String sourceMainAnalogAudioStreamStatus;
	private String sourceScalerVideoStreamStatus;
	private String sourceVideoScanMode;
	/**
	 * A Boolean rather than boolean, so null means not reported and differs from false.
	 */
	private Boolean sourceVideoDetected;
	/**
	 * Width and height are independent values; nothing ties them to each other or to the scaler
	 * size.
	 */
	private Integer sourceVideoWidth;
	private Integer sourceVideoHeight;
	private Integer sourceVideoStatusFps;
	/**
	 * The scaler fields hold a second set of size and rate figures beside the raw video ones
	 * above.
	 */
	private Integer sourceScalerStatusWidth;
	private Integer sourceScalerStatusHeight;
	private Integer sourceScalerStatusFps;
	private Integer sourceScalerFrameRateConverter;
	
	/**
	 * The only audio field not prefixed with source or destination, so it sits in neither side's
	 * group.
	 */
	private String analogAudioDirection;
	
	/**
	 * Destination-side fields, mirroring the source group with status strings, boxed sizes and a
	 * rate.
	 */
	private String destinationVideoStatusMode;
	private String destinationAnalogAudioOutputSignalSource;
	private String destinationHdmiAudioOutputSignalSource;
	private String destinationDeviceStatus;
	private Integer destinationVideoStatusWidth;
	private Integer destinationVideoStatusHeight;
	private Integer destinationVideoFps;
	/**
	 * Null here means display detection was not recorded, as distinct from false.
	 */
	private Boolean destinationDisplayDetected;
	
	public long getId()
	{
		return id;
	}
	/**
	 * Any long is accepted, including negatives; no uniqueness is checked here.
	 */
	public void setId(long id)
	{
		this.id = id;
	}
	/**
	 * Returns 0 when no datetime was set, since the field is a primitive long.
	 */
	public long getDatetime()
	{
		return datetime;
	}
	public void setDatetime(long datetime)
	{
		this.datetime = datetime;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public String getSource()
	{
		return source;
	}
	public void setSource(String source)
	{
		this.source = source;
	}
	public String getDestination()
	{
		return destination;
	}
	public void setDestination(String destination)
	{
		this.destination = destination;
	}
	public String getSourceMac()
	{
		return sourceMac;
	}
	public void setSourceMac(String sourceMac)
	{
		this.sourceMac = sourceMac;
	}
	public String getDestinationMac()
	{
		return destinationMac;
	}
	public void setDestinationMac(String destinationMac)
	{
		this.destinationMac = destinationMac;
	}
	public String getCommand()
	{
		return command;
	}
	public void setCommand(String command)
	{
		this.command = command;
	}
	public String getSourceVideoInput()
	{
		return sourceVideoInput;
	}
	public void setSourceVideoInput(String sourceVideoInput)
	{
		this.sourceVideoInput = sourceVideoInput;
	}
	public String getSourceMainVideoStreamStatus()
	{
		return sourceMainVideoStreamStatus;
	}
	public void setSourceMainVideoStreamStatus(String sourceMainVideoStreamStatus)
	{
		this.sourceMainVideoStreamStatus = sourceMainVideoStreamStatus;
	}
	public String getSourceMainHdmiAudioStreamStatus()
	{
		return sourceMainHdmiAudioStreamStatus;
	}
	public void setSourceMainHdmiAudioStreamStatus(String sourceMainHdmiAudioStreamStatus)
	{
		this.sourceMainHdmiAudioStreamStatus = sourceMainHdmiAudioStreamStatus;
	}
	public String getSourceMainAnalogAudioStreamStatus()
	{
		return sourceMainAnalogAudioStreamStatus;
	}
	public void setSourceMainAnalogAudioStreamStatus(String sourceMainAnalogAudioStreamStatus)
	{
		this.sourceMainAnalogAudioStreamStatus = sourceMainAnalogAudioStreamStatus;
	}
	public String getSourceScalerVideoStreamStatus()
	{
		return sourceScalerVideoStreamStatus;
	}
	public void setSourceScalerVideoStreamStatus(String sourceScalerVideoStreamStatus)
	{
		this.sourceScalerVideoStreamStatus = sourceScalerVideoStreamStatus;
	}
	public String getSourceVideoScanMode()
	{
		return sourceVideoScanMode;
	}
	public void setSourceVideoScanMode(String sourceVideoScanMode)
	{
		this.sourceVideoScanMode = sourceVideoScanMode;
	}
	/**
	 * Callers unboxing this into a boolean must check for null first, or they get a
	 * NullPointerException.
	 */
	public Boolean getSourceVideoDetected()
	{
		return sourceVideoDetected;
	}
	public void setSourceVideoDetected(Boolean sourceVideoDetected)
	{
		this.sourceVideoDetected = sourceVideoDetected;
	}
	/**
	 * Returns null, not 0, when the width was never set.
	 */
	public Integer getSourceVideoWidth()
	{
		return sourceVideoWidth;
	}
	public void setSourceVideoWidth(Integer sourceVideoWidth)
	{
		this.sourceVideoWidth = sourceVideoWidth;
	}
	public Integer getSourceVideoHeight()
	{
		return sourceVideoHeight;
	}
	public void setSourceVideoHeight(Integer sourceVideoHeight)
	{
		this.sourceVideoHeight = sourceVideoHeight;
	}
	public Integer getSourceVideoStatusFps()
	{
		return sourceVideoStatusFps;
	}
	public void setSourceVideoStatusFps(Integer sourceVideoStatusFps)
	{
		this.sourceVideoStatusFps = sourceVideoStatusFps;
	}
	public Integer getSourceScalerStatusWidth()
	{
		return sourceScalerStatusWidth;
	}
	public void setSourceScalerStatusWidth(Integer sourceScalerStatusWidth)
	{
		this.sourceScalerStatusWidth = sourceScalerStatusWidth;
	}
	public Integer getSourceScalerStatusHeight()
	{
		return sourceScalerStatusHeight;
	}
	public void setSourceScalerStatusHeight(Integer sourceScalerStatusHeight)
	{
		this.sourceScalerStatusHeight = sourceScalerStatusHeight;
	}
	public Integer getSourceScalerStatusFps()
	{
		return sourceScalerStatusFps;
	}
	public void setSourceScalerStatusFps(Integer sourceScalerStatusFps)
	{
		this.sourceScalerStatusFps = sourceScalerStatusFps;
	}
	/**
	 * Stored as an Integer rather than a flag, so any number, or null, can be recorded.
	 */
	public Integer getSourceScalerFrameRateConverter()
	{
		return sourceScalerFrameRateConverter;
	}
	public void setSourceScalerFrameRateConverter(Integer sourceScalerFrameRateConverter)
	{
		this.sourceScalerFrameRateConverter = sourceScalerFrameRateConverter;
	}
	public String getAnalogAudioDirection()
	{
		return analogAudioDirection;
	}
	public void setAnalogAudioDirection(String analogAudioDirection)
	{
		this.analogAudioDirection = analogAudioDirection;
	}
	public String getDestinationVideoStatusMode()
	{
		return destinationVideoStatusMode;
	}
	public void setDestinationVideoStatusMode(String destinationVideoStatusMode)
	{
		this.destinationVideoStatusMode = destinationVideoStatusMode;
	}
	public String getDestinationAnalogAudioOutputSignalSource()
	{
		return destinationAnalogAudioOutputSignalSource;
	}
	public void setDestinationAnalogAudioOutputSignalSource(String destinationAnalogAudioOutputSignalSource)
	{
		this.destinationAnalogAudioOutputSignalSource = destinationAnalogAudioOutputSignalSource;
	}
	public String getDestinationHdmiAudioOutputSignalSource()
	{
		return destinationHdmiAudioOutputSignalSource;
	}
	public void setDestinationHdmiAudioOutputSignalSource(String destinationHdmiAudioOutputSignalSource)
	{
		this.destinationHdmiAudioOutputSignalSource = destinationHdmiAudioOutputSignalSource;
	}
	public String getDestinationDeviceStatus()
	{
		return destinationDeviceStatus;
	}
	public void setDestinationDeviceStatus(String destinationDeviceStatus)
	{
		this.destinationDeviceStatus = destinationDeviceStatus;
	}
	public Integer getDestinationVideoStatusWidth()
	{
		return destinationVideoStatusWidth;
	}
	public void setDestinationVideoStatusWidth(Integer destinationVideoStatusWidth)
	{
		this.destinationVideoStatusWidth = destinationVideoStatusWidth;
	}
	public Integer getDestinationVideoStatusHeight()
	{
		return destinationVideoStatusHeight;
	}
	public void setDestinationVideoStatusHeight(Integer destinationVideoStatusHeight)
	{
		this.destinationVideoStatusHeight = destinationVideoStatusHeight;
	}
	public Integer getDestinationVideoFps()
	{
		return destinationVideoFps;
	}
	public void setDestinationVideoFps(Integer destinationVideoFps)
	{
		this.destinationVideoFps = destinationVideoFps;
	}
	/**
	 * The same null rule as the source detection flag applies here.
	 */
	public Boolean getDestinationDisplayDetected()
	{
		return destinationDisplayDetected;
	}
	public void setDestinationDisplayDetected(Boolean destinationDisplayDetected)
	{
		this.destinationDisplayDetected = destinationDisplayDetected;
	}				
}
