package com.valleto.director.domains;

import com.valleto.common.util.Utils;

import java.util.Date;

/**
 * Mutable holder for the settings one device reports. Almost every value is kept as the text or
 * flag it arrived as; only setIpMode and getModel apply any rule, so parsing and range checks fall
 * to whoever reads these fields. Numeric values such as bitRate, analogAudioVolume and s0Baudrate
 * stay strings here.
 */
public class RawDeviceData 
{
	/*** 
	 * This flag represents that this data store is empty and has no settings.
	 */
	private boolean empty = true;

	
	/***
	 * The IP address reported by this device.
	 */
	private String ipAddress;
	
	/*** This device's unique MAC address */
	private String macAddress;
	
	/*** 
	 * If this data store is active, we assume that the device is alive and 
	 * running. Note that this may not be the case.
	 */
	private boolean connected = true;
	
	/*** The device name */
	private String name;
	
	/*** The device hostname */
	private String hostName;
	
	/*** The device firmware */
	private String firmware;
	
	/*** Tells if this device is made the host in multicast mode */
	private boolean host;
	
	/*** Tells if this device is on multicast mode */
	private boolean multicastOn;
	
	/*** Tells if this device has no video port */
	private boolean noVideo;
	
	/*** Tells if this device has no serial USB port */
	private boolean noUsb;
	
	/*** Tells if this device has no I2S port */
	private boolean noI2S;
	
	/*** This device's video wall stretch type value */
	private Integer vwStretchType;
	
	/*** Tells if this device has no IR */
	private boolean noIr;
	
	/*** Tells if this device has no SOIP */
	private boolean noSoip;
	
	/*** 
	 * Tells if the access controls section is enabled (active) for video 
	 */
	private boolean accessOnV;
	
	/*** 
	 * Tells if the access controls section is enabled (active) for USB 
	 */
	private boolean accessOnU;
	
	/*** 
	 * Tells if the access controls section is enabled (active) for audio 
	 */
	private boolean accessOnA;
	
	/*** 
	 * Tells if the access controls section is enabled (active) for remote control
	 */
	private boolean accessOnR;
	
	/*** 
	 * Tells if the access controls section is enabled (active) for serial data 
	 */
	private boolean accessOnS;
	
	/*** 
	 * Tells which channel ID is in use on video at this time
	 */
	private String chSelectV;
	
	/*** 
	 * Tells which channel ID is in use on USB at this time
	 */
	private String chSelectU;
	
	/*** 
	 * Tells which channel ID is in use on audio at this time
	 */
	private String chSelectA;
	
	/*** 
	 * Tells which channel ID is in use on IR at this time
	 */
	private String chSelectR;
	
	/*** 
	 * Tells which channel ID is in use on serial data at this time
	 */
	private String chSelectS;
	
	/*** The device operational state */
	private String state;
	
	/***
	 * The multicast address prefix
	 */
	private String multicastPrefix;
	
	/**
	 * Kept apart from macAddress; nothing in this class ties the two values together or checks
	 * that they match.
	 */
	private String ethaddr;
	
	/*** A cyclic redundancy check value */
	private String crc;
	
	/*** Tells if this device is in static mode or DHCP mode at this time; empty values become "default" */
	private String ipMode;
	
	/*** The netmask value for this device NIC port */
	private String netmask;
	
	/*** The gateway value for this device NIC port */
	private String gatewayIp;
	
	/**
	 * Two accessor pairs, getvOutputTimingConvert and getVOutputTimingConvert, read and write this
	 * one field.
	 */
	private String vOutputTimingConvert;
	
	/*** Tells if HDCP is enabled for HDMI on this device at this time */
	private boolean hdcpAlwaysOn;
	
	/*** Tells if HDCP is enabled for HDMI2.0 on this device at this time */
	private boolean hdcpAlwaysOn22;
	
	private String captureWindows;
	
	private String scanMode;
	
	private String vQualityMode;

	/*** Tells if HDCP is enabled for HDMI on this device at this time */
	private boolean hdcp;
	
	/*** Tells if video is muted at this time */
	private boolean videoMute;
	
	/*** Tells if this player is on video wall mode at this time */
	private boolean enVideoWall;
	
	/*** Tells if the video preview (static image) mode is enabled at this time */
	private boolean videoPreviewEnabled;
	
	/*** 
	 * This device's EDID data, also known as "monitor info".
	 */
	private String edid;
	
	/*** 
	 * The bit rate at which we are encoding video at this time, as reported
	 * by the device.
	 */
	private String bitRate;
	
	/***
	 * this device video timeout value
	 */
	private String vSrcUnavailableTimeout;
	
	/*** vWRotate */
	private String vWRotate;
	
	/*** vTurnOffScreenOnPwrSave */
	private Boolean vTurnOffScreenOnPwrSave;
	
	/**
	 * Held as text, while RestDevice keeps the same setting as an AudioSource value; this class
	 * does no conversion between them.
	 */
	private String audioSource;
	
	/**
	 * Text here but an Integer in RestDevice, so any code that maps one to the other has to cope
	 * with a report that is not a number.
	 */
	private String analogAudioVolume;
	
	/**
	 * Text here, while RestDevice.baudRate is a primitive int that reads 0 until set.
	 */
	private String s0Baudrate;
	
	private String soipFeedbackMode;
	
	private boolean soipFeedbackHex;
	
	/**
	 * Boxed, so null means no value was set; unboxing one without a null check throws
	 * NullPointerException. The same holds for the other Integer fields below.
	 */
	private Integer vWVarMaxRow;
	
	private Integer vWVarMaxColumn;
	
	private String soipType2TokenTimeout;
	
	/**
	 * Set to the construction time, so it is non-null unless setLastUpdated(null) is called. It
	 * does not advance when other setters run; callers must refresh it themselves.
	 */
	private Date lastUpdated = new Date(); 
	
	private Integer frameConverter;
	
	private Integer vwRow;
	
	private Integer vwColumn;
	
	/**
	 * The four vwMoninfo_* values are stored exactly as given; no relation among them is checked
	 * here.
	 */
	private Integer vwMoninfo_ha;
	
	private Integer vwMoninfo_ht;
	
	private Integer vwMoninfo_va;
	
	private Integer vwMoninfo_vt;
	 
	/**
	 * @return the empty
	 */
	public boolean isEmpty() {
		return empty;
	}

	/**
	 * @param empty the empty to set
	 */
	public void setEmpty(boolean empty) {
		// No other setter in this class touches this flag, which starts true. Callers that fill in
		// fields must set it to false themselves.
		this.empty = empty;
	}

	/**
	 * @return the connected
	 */
	public boolean isConnected() {
		// A new instance starts as connected, so a store that was never updated still reads true.
		return connected;
	}

	/**
	 * @param connected the connected to set
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * @return the ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the macAddress
	 */
	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * @param macAddress the macAddress to set
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the firmware
	 */
	public String getFirmware() {
		return firmware;
	}

	/**
	 * @param firmware the firmware to set
	 */
	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	/**
	 * @return the vOutputTimingConvert
	 */
	public String getvOutputTimingConvert() {
		return vOutputTimingConvert;
	}

	/**
	 * @param vOutputTimingConvert the vOutputTimingConvert to set
	 */
	public void setvOutputTimingConvert(String vOutputTimingConvert) {
		this.vOutputTimingConvert = vOutputTimingConvert;
	}	
	
	/**
	 * @return the host
	 */
	public boolean isHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(boolean host) {
		this.host = host;
	}

	/**
	 * @return the multicastOn
	 */
	public boolean isMulticastOn() {
		return multicastOn;
	}

	/**
	 * @param multicastOn the multicastOn to set
	 */
	public void setMulticastOn(boolean multicastOn) {
		this.multicastOn = multicastOn;
	}

	/**
	 * @return the noVideo
	 */
	public boolean isNoVideo() {
		return noVideo;
	}

	/**
	 * @param noVideo the noVideo to set
	 */
	public void setNoVideo(boolean noVideo) {
		this.noVideo = noVideo;
	}

	/**
	 * @return the noUsb
	 */
	public boolean isNoUsb() {
		return noUsb;
	}

	/**
	 * @param noUsb the noUsb to set
	 */
	public void setNoUsb(boolean noUsb) {
		this.noUsb = noUsb;
	}

	/**
	 * @return the noI2S
	 */
	public boolean isNoI2S() {
		return noI2S;
	}

	/**
	 * @param noI2S the noI2S to set
	 */
	public void setNoI2S(boolean noI2S) {
		this.noI2S = noI2S;
	}

	/**
	 * @return the noIr
	 */
	public boolean isNoIr() {
		return noIr;
	}

	/**
	 * @param noIr the noIr to set
	 */
	public void setNoIr(boolean noIr) {
		this.noIr = noIr;
	}

	/**
	 * @return the noSoip
	 */
	public boolean isNoSoip() {
		return noSoip;
	}

	/**
	 * @param noSoip the noSoip to set
	 */
	public void setNoSoip(boolean noSoip) {
		this.noSoip = noSoip;
	}

	/**
	 * @return the accessOnV
	 */
	public boolean isAccessOnV() {
		return accessOnV;
	}

	/**
	 * @param accessOnV the accessOnV to set
	 */
	public void setAccessOnV(boolean accessOnV) {
		this.accessOnV = accessOnV;
	}

	/**
	 * @return the accessOnU
	 */
	public boolean isAccessOnU() {
		return accessOnU;
	}

	/**
	 * @param accessOnU the accessOnU to set
	 */
	public void setAccessOnU(boolean accessOnU) {
		this.accessOnU = accessOnU;
	}

	/**
	 * @return the accessOnA
	 */
	public boolean isAccessOnA() {
		return accessOnA;
	}

	/**
	 * @param accessOnA the accessOnA to set
	 */
	public void setAccessOnA(boolean accessOnA) {
		this.accessOnA = accessOnA;
	}

	/**
	 * @return the accessOnR
	 */
	public boolean isAccessOnR() {
		return accessOnR;
	}

	/**
	 * @param accessOnR the accessOnR to set
	 */
	public void setAccessOnR(boolean accessOnR) {
		this.accessOnR = accessOnR;
	}

	/**
	 * @return the accessOnS
	 */
	public boolean isAccessOnS() {
		return accessOnS;
	}

	/**
	 * @param accessOnS the accessOnS to set
	 */
	public void setAccessOnS(boolean accessOnS) {
		this.accessOnS = accessOnS;
	}

	/**
	 * @return the chSelectV
	 */
	public String getChSelectV() {
		return chSelectV;
	}

	/**
	 * @param chSelectV the chSelectV to set
	 */
	public void setChSelectV(String chSelectV) {
		this.chSelectV = chSelectV;
	}

	/**
	 * @return the chSelectU
	 */
	public String getChSelectU() {
		return chSelectU;
	}

	/**
	 * @param chSelectU the chSelectU to set
	 */
	public void setChSelectU(String chSelectU) {
		this.chSelectU = chSelectU;
	}

	/**
	 * @return the chSelectA
	 */
	public String getChSelectA() {
		return chSelectA;
	}

	/**
	 * @param chSelectA the chSelectA to set
	 */
	public void setChSelectA(String chSelectA) {
		this.chSelectA = chSelectA;
	}

	/**
	 * @return the chSelectR
	 */
	public String getChSelectR() {
		return chSelectR;
	}

	/**
	 * @param chSelectR the chSelectR to set
	 */
	public void setChSelectR(String chSelectR) {
		this.chSelectR = chSelectR;
	}

	/**
	 * @return the chSelectS
	 */
	public String getChSelectS() {
		return chSelectS;
	}

	/**
	 * @param chSelectS the chSelectS to set
	 */
	public void setChSelectS(String chSelectS) {
		this.chSelectS = chSelectS;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the multicastPrefix
	 */
	public String getMulticastPrefix() {
		return multicastPrefix;
	}

	/**
	 * @param multicastPrefix the multicastPrefix to set
	 */
	public void setMulticastPrefix(String multicastPrefix) {
		this.multicastPrefix = multicastPrefix;
	}

	/**
	 * @return the ethaddr
	 */
	public String getEthaddr() {
		return ethaddr;
	}

	/**
	 * @param ethaddr the ethaddr to set
	 */
	public void setEthaddr(String ethaddr) {
		this.ethaddr = ethaddr;
	}

	/**
	 * @return the crc
	 */
	public String getCrc() {
		return crc;
	}

	/**
	 * @param crc the crc to set
	 */
	public void setCrc(String crc) {
		this.crc = crc;
	}

	/**
	 * @return the ipMode
	 */
	public String getIpMode() {
		// Null until setIpMode is first called; after that it never holds a value that
		// Utils.checkNullEmpty flags.
		return ipMode;
	}

	/**
	 * @param ipMode the ipMode to set
	 */
	public void setIpMode(String ipMode) {
		// Input flagged by Utils.checkNullEmpty is stored as "default"; any other value is stored
		// unchanged.
		if(Utils.checkNullEmpty(ipMode))
			ipMode = "default";
		this.ipMode = ipMode;
	}

	/**
	 * @return the netmask
	 */
	public String getNetmask() {
		return netmask;
	}

	/**
	 * @param netmask the netmask to set
	 */
	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	/**
	 * @return the gatewayIp
	 */
	public String getGatewayIp() {
		return gatewayIp;
	}

	/**
	 * @param gatewayIp the gatewayIp to set
	 */
	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	/**
	 * @return the vOutputTimingConvert
	 */
	public String getVOutputTimingConvert() {
		// Reads the same field as getvOutputTimingConvert, so a value set through either setter is
		// seen by both getters.
		return vOutputTimingConvert;
	}

	/**
	 * @param vOutputTimingConvert the vOutputTimingConvert to set
	 */
	public void setVOutputTimingConvert(String vOutputTimingConvert) {
		this.vOutputTimingConvert = vOutputTimingConvert;
	}

	/**
	 * @return the hdcpAlwaysOn
	 */
	public boolean isHdcpAlwaysOn() {
		return hdcpAlwaysOn;
	}

	/**
	 * @param hdcpAlwaysOn the hdcpAlwaysOn to set
	 */
	public void setHdcpAlwaysOn(boolean hdcpAlwaysOn) {
		this.hdcpAlwaysOn = hdcpAlwaysOn;
	}

	/**
	 * @return the hdcpAlwaysOn22
	 */
	public boolean isHdcpAlwaysOn22() {
		return hdcpAlwaysOn22;
	}

	/**
	 * @param hdcpAlwaysOn22 the hdcpAlwaysOn22 to set
	 */
	public void setHdcpAlwaysOn22(boolean hdcpAlwaysOn22) {
		this.hdcpAlwaysOn22 = hdcpAlwaysOn22;
	}

	/**
	 * @return the captureWindows
	 */
	public String getCaptureWindows() {
		return captureWindows;
	}

	/**
	 * @param captureWindows the captureWindows to set
	 */
	public void setCaptureWindows(String captureWindows) {
		this.captureWindows = captureWindows;
	}

	/**
	 * @return the scanMode
	 */
	public String getScanMode() {
		return scanMode;
	}

	/**
	 * @param scanMode the scanMode to set
	 */
	public void setScanMode(String scanMode) {
		this.scanMode = scanMode;
	}

	/**
	 * @return the hdcp
	 */
	public boolean isHdcp() {
		return hdcp;
	}

	/**
	 * @param hdcp the hdcp to set
	 */
	public void setHdcp(boolean hdcp) {
		this.hdcp = hdcp;
	}

	/**
	 * @return the vQualityMode
	 */
	public String getvQualityMode() {
		return vQualityMode;
	}

	/**
	 * @param vQualityMode the vQualityMode to set
	 */
	public void setvQualityMode(String vQualityMode) {
		this.vQualityMode = vQualityMode;
	}

	/**
	 * @return the enVideoWall
	 */
	public boolean isEnVideoWall() {
		return enVideoWall;
	}

	/**
	 * @param enVideoWall the enVideoWall to set
	 */
	public void setEnVideoWall(boolean enVideoWall) {
		this.enVideoWall = enVideoWall;
	}

	/**
	 * @return the videoMute
	 */
	public boolean isVideoMute() {
		return videoMute;
	}

	/**
	 * @param videoMute the videoMute to set
	 */
	public void setVideoMute(boolean videoMute) {
		this.videoMute = videoMute;
	}

	/**
	 * @return the edid
	 */
	public String getEdid() {
		return edid;
	}

	/**
	 * @param edid the edid to set
	 */
	public void setEdid(String edid) {
		this.edid = edid;
	}

	/**
	 * @return the videoPreviewEnabled
	 */
	public boolean isVideoPreviewEnabled() {
		return videoPreviewEnabled;
	}

	/**
	 * @param videoPreviewEnabled the videoPreviewEnabled to set
	 */
	public void setVideoPreviewEnabled(boolean videoPreviewEnabled) {
		this.videoPreviewEnabled = videoPreviewEnabled;
	}

	/**
	 * @return the vSrcUnavailableTimeout
	 */
	public String getvSrcUnavailableTimeout() {
		return vSrcUnavailableTimeout;
	}

	/**
	 * @param vSrcUnavailableTimeout the vSrcUnavailableTimeout to set
	 */
	public void setvSrcUnavailableTimeout(String vSrcUnavailableTimeout) {
		this.vSrcUnavailableTimeout = vSrcUnavailableTimeout;
	}

	/**
	 * @return the vWRotate
	 */
	public String getvWRotate() {
		return vWRotate;
	}

	/**
	 * @param vWRotate the vWRotate to set
	 */
	public void setvWRotate(String vWRotate) {
		this.vWRotate = vWRotate;
	}

	/**
	 * @return the vTurnOffScreenOnPwrSave
	 */
	public Boolean isvTurnOffScreenOnPwrSave() {
		// Returns the boxed value, which is null until set; using it directly in a condition then
		// throws NullPointerException.
		return vTurnOffScreenOnPwrSave;
	}

	/**
	 * @param vTurnOffScreenOnPwrSave the vTurnOffScreenOnPwrSave to set
	 */
	public void setvTurnOffScreenOnPwrSave(Boolean vTurnOffScreenOnPwrSave) {
		this.vTurnOffScreenOnPwrSave = vTurnOffScreenOnPwrSave;
	}

	/**
	 * @return the audioSource
	 */
	public String getAudioSource() {
		return audioSource;
	}

	/**
	 * @param audioSource the audioSource to set
	 */
	public void setAudioSource(String audioSource) {
		this.audioSource = audioSource;
	}

	/**
	 * @return the analogAudioVolume
	 */
	public String getAnalogAudioVolume() {
		return analogAudioVolume;
	}

	/**
	 * @param analogAudioVolume the analogAudioVolume to set
	 */
	public void setAnalogAudioVolume(String analogAudioVolume) {
		this.analogAudioVolume = analogAudioVolume;
	}

	/**
	 * @return the s0Baudrate
	 */
	public String getS0Baudrate() {
		return s0Baudrate;
	}

	/**
	 * @param s0Baudrate the s0Baudrate to set
	 */
	public void setS0Baudrate(String s0Baudrate) {
		this.s0Baudrate = s0Baudrate;
	}

	/**
	 * @return the soipFeedbackMode
	 */
	public String getSoipFeedbackMode() {
		return soipFeedbackMode;
	}

	/**
	 * @param soipFeedbackMode the soipFeedbackMode to set
	 */
	public void setSoipFeedbackMode(String soipFeedbackMode) {
		this.soipFeedbackMode = soipFeedbackMode;
	}

	/**
	 * @return the soipFeedbackHex
	 */
	public boolean isSoipFeedbackHex() {
		return soipFeedbackHex;
	}

	/**
	 * @param soipFeedbackHex the soipFeedbackHex to set
	 */
	public void setSoipFeedbackHex(boolean soipFeedbackHex) {
		this.soipFeedbackHex = soipFeedbackHex;
	}

	/**
	 * @return the vWVarMaxRow
	 */
	public Integer getvWVarMaxRow() {
		return vWVarMaxRow;
	}

	/**
	 * @param vWVarMaxRow the vWVarMaxRow to set
	 */
	public void setvWVarMaxRow(Integer vWVarMaxRow) {
		this.vWVarMaxRow = vWVarMaxRow;
	}

	/**
	 * @return the vWVarMaxColumn
	 */
	public Integer getvWVarMaxColumn() {
		return vWVarMaxColumn;
	}

	/**
	 * @param vWVarMaxColumn the vWVarMaxColumn to set
	 */
	public void setvWVarMaxColumn(Integer vWVarMaxColumn) {
		this.vWVarMaxColumn = vWVarMaxColumn;
	}

	/**
	 * @return the soipType2TokenTimeout
	 */
	public String getSoipType2TokenTimeout() {
		return soipType2TokenTimeout;
	}

	/**
	 * @param soipType2TokenTimeout the soipType2TokenTimeout to set
	 */
	public void setSoipType2TokenTimeout(String soipType2TokenTimeout) {
		this.soipType2TokenTimeout = soipType2TokenTimeout;
	}

	/**
	 * @return the lastUpdated
	 */
	public Date getLastUpdated() {
		// Returns the stored Date itself, so a caller that changes it also changes this record's
		// timestamp.
		return lastUpdated;
	}

	/**
	 * @param lastUpdated the lastUpdated to set
	 */
	public void setLastUpdated(Date lastUpdated) {
		// Keeps the caller's Date by reference, so later changes to that object show up here.
		this.lastUpdated = lastUpdated;
	}

	/**
	 * @return the frameConverter
	 */
	public Integer getFrameConverter() {
		return frameConverter;
	}

	/**
	 * @param frameConverter the frameConverter to set
	 */
	public void setFrameConverter(Integer frameConverter) {
		this.frameConverter = frameConverter;
	}

	/**
	 * @return the model, taken from the hostname part before "-" followed by the MAC address
	 */
	public String getModel() {
		// Computed from hostName and macAddress on every call and never stored, so it follows any
		// later change to either field.
		String model = null;
		// A hostname with no "-" gives null, not the whole hostname.
		if (hostName != null && hostName.contains("-")) {
			// String.split treats its argument as a regular expression; the result is the text
			// before the first "-" + MAC match. Example: hostName "box-7-001122334455" with
			// macAddress "001122334455" gives "box-7". If the MAC does not appear, the whole
			// hostname comes back. A null macAddress makes the separator the text "-null".
			model = hostName.split("-" + macAddress)[0];
		}
		return model;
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

	public Integer getVwStretchType() {
	    return vwStretchType;
    }

    public void setVwStretchType(Integer vwStretchType) {
        this.vwStretchType = vwStretchType;
    }

	/**
	 * @return the vwRow
	 */
	public Integer getVwRow() {
		return vwRow;
	}

	/**
	 * @param vwRow the vwRow to set
	 */
	public void setVwRow(Integer vwRow) {
		this.vwRow = vwRow;
	}

	/**
	 * @return the vwColumn
	 */
	public Integer getVwColumn() {
		return vwColumn;
	}

	/**
	 * @param vwColumn the vwColumn to set
	 */
	public void setVwColumn(Integer vwColumn) {
		this.vwColumn = vwColumn;
	}

	/**
	 * @return the vwMoninfo_ha
	 */
	public Integer getVwMoninfo_ha() {
		return vwMoninfo_ha;
	}

	/**
	 * @param vwMoninfo_ha the vwMoninfo_ha to set
	 */
	public void setVwMoninfo_ha(Integer vwMoninfo_ha) {
		this.vwMoninfo_ha = vwMoninfo_ha;
	}

	/**
	 * @return the vwMoninfo_ht
	 */
	public Integer getVwMoninfo_ht() {
		return vwMoninfo_ht;
	}

	/**
	 * @param vwMoninfo_ht the vwMoninfo_ht to set
	 */
	public void setVwMoninfo_ht(Integer vwMoninfo_ht) {
		this.vwMoninfo_ht = vwMoninfo_ht;
	}

	/**
	 * @return the vwMoninfo_va
	 */
	public Integer getVwMoninfo_va() {
		return vwMoninfo_va;
	}

	/**
	 * @param vwMoninfo_va the vwMoninfo_va to set
	 */
	public void setVwMoninfo_va(Integer vwMoninfo_va) {
		this.vwMoninfo_va = vwMoninfo_va;
	}

	/**
	 * @return the vwMoninfo_vt
	 */
	public Integer getVwMoninfo_vt() {
		return vwMoninfo_vt;
	}

	/**
	 * @param vwMoninfo_vt the vwMoninfo_vt to set
	 */
	public void setVwMoninfo_vt(Integer vwMoninfo_vt) {
		this.vwMoninfo_vt = vwMoninfo_vt;
	}

	

}
