/*
 * Keeps the director's view of one networked audio-video device and merges three kinds of incoming
 * snapshots into it: UDP discovery data, raw parameter data and metadata. The static update
 * methods first check that the snapshot's MAC address matches, then compare it with the stored
 * copy to decide whether lastUpdated moves. They then copy and convert fields, and finish by
 * recomputing displayStatus from status, the encoder flag, resolution and EDID. Raw data goes to
 * an encoder or a decoder helper depending on the encoder flag. Those helpers parse capture
 * windows, timing codes, HDCP flags, serial settings and channel selections. Small static
 * converters turn device codes into enums, and one helper derives per-stream multicast addresses
 * from a MAC address.
 */
package com.valleto.director.domains;

import com.google.common.base.Enums;
import com.valleto.common.domains.CommonDevice;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.enums.AudioSource;
import com.valleto.director.enums.DeviceAttribute;
import com.valleto.director.enums.DeviceFunction;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DeviceStreamType;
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
import com.valleto.director.services.DirectorServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Name and MAC address accessors come from CommonDevice; everything else about the device's video,
 * audio, serial, video-wall and display-control state lives in the fields below.
 */
public class Device extends CommonDevice {
	
	/**
	 * Matches text such as "[1920]X[1080] [60]" followed by anything, and captures the three
	 * bracketed numbers. Each group may be empty because of \d*, and find() lets the match start
	 * anywhere in the input.
	 */
	private static final Pattern						captureWindowsPattern	= Pattern.compile("\\[(\\d*)\\]X\\[(\\d*)\\]\\s\\[(\\d*)\\].*");
	/**
	 * Shared by every instance and read by the static update methods to ask the firmware service
	 * whether the device at a given IP address is being updated; fetched once when the class
	 * initialises.
	 */
	protected static DirectorServiceManager				serviceManager			= DirectorServiceManager.getInstance();
	
	private String										ipAddress;
	/**
	 * Cleared by setDeviceDisconnected and otherwise changed only through its setter.
	 */
	private boolean 									lmparamDataFetched = false;
	private DeviceType									type;
	private DeviceFunction								function;
	private DeviceStatus								status;
	private String										model;
	private String										firmware;
	private String										hostName;
	/**
	 * Taken from the UDP type (true only for HOST) or from the raw host flag, whichever update ran
	 * last. It selects both the encoder or decoder branch of the raw update and the way
	 * displayStatus is chosen.
	 */
	private boolean										encoder;
	private IpMode										ipMode;
	private String										netmask;
	private String										gatewayIp;
	private String										resolution;
	private String										videoFormat;
	private Integer										videoQuality;
	private String										bitRate;
	private boolean										hdcp;
	private boolean										videoMute;
	private VideoMode									videoMode;
	private HDCPState									hdcpState;
	private VideoStretchType							stretchType;
	private String										edid;
	private boolean										videoPreviewEnabled;
	private String										videoPreviewUrl;
	private boolean										detectVideoLossEnabled;
	private boolean										turnOffDisplayEnabled;
	private Integer										videoTimeout;
	private int											rotation;
	private AudioSource									audioSource;
	private Integer										analogAudioVolume;
	private int											baudRate;
	private int											dataBits;
	private int											stopBits;
	private SoipParity									soipParity;
	private SoipFeedbackMode							soipFeedbackMode;
	private SoipProtocol								soipProtocol;
	private Integer										soipTokenTimeout;
	private String										defaultName;
	/**
	 * Written only by updateDisplayStatus, so call that again after changing status, encoder,
	 * resolution or edid.
	 */
	private DisplayStatus								displayStatus;
	private String										icon;

	private boolean										rebootRequired			= false;
	/**
	 * The isChanged overloads compare an incoming snapshot with this stored one, so the update
	 * methods must call them before replacing it.
	 */
	private RawDeviceData								rawDeviceData;
	private UDPDeviceData								udpDeviceData;
	private DeviceMetaData								deviceMetaData;

	private List<Stream>								streams					= new ArrayList<Stream>();
	private List<Subscription>							subscriptions			= new ArrayList<Subscription>();
	
	private VideoMode									hdmiMode;
	/**
	 * Channel selection per stream type. updateChannelsMap edits this same map through its getter
	 * instead of replacing it.
	 */
	private Map<DeviceStreamType, String>				channelsMap				= new HashMap<DeviceStreamType, String>();
	/**
	 * Starts at construction time. After that it is refreshed when an update detects a change or
	 * when the device is marked disconnected.
	 */
	private Date										lastUpdated				= new Date();
	private String										onCommand;
	private String										offCommand;
	private DisplayControlMethod						displayControlMethod;
	private boolean										displayControlAppendCR	= false;
	private boolean										displayControlAppendLF	= false;
	/**
	 * applySerialSettings records the serial feedback mode here as well as in the device's own
	 * field.
	 */
	private DeviceSettings								changedSettings			= new DeviceSettings();
	private Integer										frameConverter;
	private boolean										initialFetchNeeded		= true;
	/**
	 * Both support flags are the negation of the raw data's no-IR and no-SOIP flags.
	 */
	private boolean 									irSupported;
	private boolean										soipSupported;
	private long 										previewUpdated;
	private Integer vwRow;
	private Integer vwColumn;
	private Integer vwMoninfoHa;
	private Integer vwMoninfoHt;
	private Integer vwMoninfoVa;
	private Integer vwMoninfoVt;
	private Integer vWVarMaxRow;
	private Integer vWVarMaxColumn;
	String vOutputTimingConvert;
	
	/**
	 * Marks the device offline in every place that carries state. The new status is mirrored onto
	 * the UDP snapshot, and the raw snapshot is flagged as not connected. Display status is then
	 * recomputed from the new status and the time is stamped. Finally, the lmparam flag is reset
	 * so isLmparamDataFetched reports false until it is set again.
	 */
	public void setDeviceDisconnected(DeviceStatus newStatus) {
		setStatus(newStatus);
		if (rawDeviceData != null) {
			rawDeviceData.setConnected(false);
		}
		if (udpDeviceData != null) {
			udpDeviceData.setStatus(newStatus);
		}
		updateDisplayStatus(this);
		setLastUpdated(new Date());
		setLmparamDataFetched(false);
	}
	
	/**
	 * Only DISCONNECTED, OUT_OF_RANGE and ERROR count as offline. Every other status counts as
	 * connected, including a null status that no update has set yet.
	 */
	public boolean isConnected() {
		return !(status == DeviceStatus.DISCONNECTED || status == DeviceStatus.OUT_OF_RANGE || status == DeviceStatus.ERROR);
	}
	
	/**
	 * Uses field-by-field reflection and ignores only lastUpdated, so two snapshots that differ
	 * only in their timestamp count as unchanged.
	 */
	public boolean isChanged(UDPDeviceData udpDeviceData) {
		return !EqualsBuilder.reflectionEquals(getUdpDeviceData(), udpDeviceData, new String[] { "lastUpdated" });
	}
	
	public boolean isChanged(RawDeviceData rawDeviceData) {
		return !EqualsBuilder.reflectionEquals(getRawDeviceData(), rawDeviceData, new String[] { "lastUpdated" });
	}
	
	/**
	 * Delegates to DeviceMetaData.checkDeepEquals rather than reflection, and reports a change
	 * when that check says the two are not equal.
	 */
	public boolean isChanged(DeviceMetaData deviceMetaData) {
		return !DeviceMetaData.checkDeepEquals(getDeviceMetaData(), deviceMetaData);
	}
	
	/**
	 * Returns the attribute's current value as text through String.valueOf. Booleans become "true"
	 * or "false", enums use their toString, and attributes without a case here leave the value
	 * null.
	 */
	public String getDeviceAttribute(DeviceAttribute attribute) {
		Object value = null;
		switch (attribute) {
			case NAME:
				value = getName();
				break;
			case VIDEO_QUALITY:
				value = getVideoQuality();
				break;
			case HDCP:
				value = getHdcpState();
				break;
			case EDID:
				value = getEdid();
				break;
			case VIDEO_PREVIEW_ENABLED:
				value = isVideoPreviewEnabled();
				break;
			case VIDEO_MUTE:
				value = isVideoMute();
				break;
			case VIDEO_TIMEOUT:
				value = getVideoTimeout();
				break;
			case TURN_OFF_DISPLAY:
				value = isTurnOffDisplayEnabled();
				break;
			case ROTATION:
				value = getRotation();
				break;
			case AUDIO_SOURCE:
				value = getAudioSource();
				break;
			case AUDIO_OUTPUT:
				value = getAnalogAudioVolume();
				break;
			case RESOLUTION:
				value = getResolution();
			default:
				break;
		}

		// A missing value is returned as null rather than the text "null", so callers can tell
		// "unset" from a value.
		if (value != null) {
			return String.valueOf(value);
		} else {
			return null;
		}
	}
	
	/**
	 * Maps the numeric type codes 0 to 3 to ANY, HOST, CLIENT and MONITOR. Any other number
	 * returns null.
	 */
	public static DeviceType convertType(int typeInt) {
		switch (typeInt) {
			case 0:
				return DeviceType.ANY;
			case 1:
				return DeviceType.HOST;
			case 2:
				return DeviceType.CLIENT;
			case 3:
				return DeviceType.MONITOR;
		}
		return null;
	}
	
	/**
	 * Maps the numeric function codes 0 to 4 to enum constants in declaration order. Codes outside
	 * that range return null.
	 */
	public static DeviceFunction convertFunction(int functionInt) {
		switch (functionInt) {
			case 0:
				return DeviceFunction.ANY;
			case 1:
				return DeviceFunction.USB;
			case 2:
				return DeviceFunction.DIGITAL;
			case 3:
				return DeviceFunction.ANALOG;
			case 4:
				return DeviceFunction.UNKNOWN;
		}
		return null;
	}
	
	/**
	 * "s_srv_on", "s_attaching" or the string form of DeviceStatus.STREAMING all give STREAMING,
	 * and "s_error" gives ERROR. Any other value, including an idle state, falls back to STOPPED.
	 */
	public static DeviceStatus convertStatus(String statusStr) {
		return (Utils.checkEquals(statusStr, "s_srv_on") ||
				Utils.checkEquals(statusStr, "s_attaching") || Utils.checkEquals(statusStr, Utils.getString(DeviceStatus.STREAMING)))
				? DeviceStatus.STREAMING : (Utils.checkEquals(statusStr, "s_error") ? DeviceStatus.ERROR : DeviceStatus.STOPPED);
	}
	
	/**
	 * Reverses convertStatus for the two statuses it can express, writing "s_srv_on" or "s_idle"
	 * into the stored raw data. Other statuses leave the raw state untouched, and rawDeviceData
	 * must already be set.
	 */
	public void updateStateFromStatus() {
		if (status == DeviceStatus.STREAMING) {
			rawDeviceData.setState("s_srv_on");
		} else if (status == DeviceStatus.STOPPED) {
			rawDeviceData.setState("s_idle");
		}
	}
	
	/**
	 * Case-sensitive mapping: "static" gives MANUAL, "dhcp" gives AUTO, and any other text gives
	 * DEFAULT. Only a null input returns null.
	 */
	public static IpMode getIpMode(String rawIpMode) {
		if (rawIpMode != null) {
			switch (rawIpMode) {
			case "static":
				return IpMode.MANUAL;
			case "dhcp":
				return IpMode.AUTO;
			default:
				return IpMode.DEFAULT;
			}
		}
		return null;
	}
	
	/**
	 * Updates the passed in Device Object with the passed in UDP Data
	 * 
	 * @param device
	 *            : Device to update
	 * @param udpDeviceData
	 *            : UDP data for device
	 * @return boolean true if the UDP data differed from the stored data, false otherwise
	 */
	public static boolean updateDeviceWithUdpData(Device device, UDPDeviceData udpDeviceData) {
		// Ignore data that belongs to a different MAC address
		if (device.getMacAddress() != null && !Utils.checkEquals(device.getMacAddress(), udpDeviceData.getMacAddress())) {
			return false;
		}
		// The comparison must run before the stored UDP snapshot is replaced below, otherwise it
		// would compare the snapshot with itself.
		boolean changed = device.isChanged(udpDeviceData);
		device.setMacAddress(udpDeviceData.getMacAddress());
		device.setUdpDeviceData(udpDeviceData);
		// The IP address is copied before the firmware check, so that check looks up the address
		// the device has just reported.
		device.setIpAddress(udpDeviceData.getIpAddress());
		device.setType(udpDeviceData.getType());
		// A device counts as an encoder exactly when its UDP type is HOST.
		device.setEncoder(device.getType() == DeviceType.HOST);
		device.setName(udpDeviceData.getName());
		if (serviceManager.getFirmwareService().isFirmwareUpdating(device.getIpAddress())) {
			device.setStatus(DeviceStatus.DISCONNECTED);
		} else {
			device.setStatus(udpDeviceData.getStatus());
		}
		device.setModel(udpDeviceData.getModel());
		// Strip a leading "v" from the firmware version
		String firmwareString = udpDeviceData.getFirmware();
		// Only a leading "v" or "V" is dropped, so "v2.1.0" becomes "2.1.0". Null or empty
		// firmware is passed through unchanged.
		if (!Utils.checkNullEmpty(firmwareString) && firmwareString.toLowerCase().startsWith("v")) {
			firmwareString = firmwareString.substring(1);
		}
		// Unlike the raw-data path, this path stores the firmware even when it is null or empty.
		device.setFirmware(firmwareString);
		device.setFunction(udpDeviceData.getFunction());
		// A null UDP name keeps the previous host name. The raw snapshot, if any, is still given
		// the UDP name as it stands.
		if (udpDeviceData.getName() != null) {
			device.setHostName(udpDeviceData.getName());
		}
		if (device.getRawDeviceData() != null) {
			device.getRawDeviceData().setHostName(udpDeviceData.getName());
		}
		// lastUpdated moves only when isChanged found a difference, so an identical repeat packet
		// leaves the timestamp alone.
		if (changed) {
			device.setLastUpdated(new Date());
		}
		// Runs last because the display status depends on the status and encoder flag set above.
		updateDisplayStatus(device);
		return changed;
	}
	
	/**
	 * Updates the passed in device with the rawDeviceData
	 * 
	 * @param device:
	 *            Device Object To update
	 * @param rawDeviceData:
	 *            raw device data
	 */
	public static void updateDeviceWithRawData(Device device, RawDeviceData rawDeviceData) {
		// Ignore data that belongs to a different MAC address
		if (device.getMacAddress() != null && !Utils.checkEquals(device.getMacAddress(), rawDeviceData.getMacAddress())) {
			return;
		}
		// Computed before rawDeviceData is replaced, for the same reason as in the UDP path.
		// Unlike that path, this method does not return the result.
		boolean changed = device.isChanged(rawDeviceData);
		// A disconnected report forces DISCONNECTED and refreshes the display status even when the
		// snapshot is empty and the method stops below.
		if (!rawDeviceData.isConnected()) {
			device.setStatus(DeviceStatus.DISCONNECTED);
			updateDisplayStatus(device);
		}
		// An empty snapshot never replaces the stored raw data or any other field.
		if (rawDeviceData.isEmpty()) {
			return;
		}
		device.setRawDeviceData(rawDeviceData);
		// Host name and model are filled from raw data only while still unset, so values already
		// present, such as the UDP name, take precedence.
		if (device.getHostName() == null) {
			device.setHostName(rawDeviceData.getHostName());
		}
		if (device.getModel() == null && rawDeviceData.getModel() != null) {
			device.setModel(rawDeviceData.getModel());
		}
		device.setIpAddress(rawDeviceData.getIpAddress());
		device.setMacAddress(rawDeviceData.getMacAddress());
		// The status is re-derived from the raw state only when the device is connected and not
		// mid-firmware-update. Otherwise the DISCONNECTED or earlier status stays.
		if (rawDeviceData.isConnected() && !serviceManager.getFirmwareService().isFirmwareUpdating(device.getIpAddress())) {
			device.setStatus(convertStatus(rawDeviceData.getState()));
		}
		// The raw host flag overrides the encoder flag set from the UDP type.
		device.setEncoder(rawDeviceData.isHost());
		// Network settings are only overwritten when present in the raw data
		if (!Utils.checkNullEmpty(rawDeviceData.getIpMode())) {
			device.setIpMode(getIpMode(rawDeviceData.getIpMode()));
		}
		if (!Utils.checkNullEmpty(rawDeviceData.getNetmask())) {
			device.setNetmask(rawDeviceData.getNetmask());
		}
		if (!Utils.checkNullEmpty(rawDeviceData.getGatewayIp())) {
			device.setGatewayIp(rawDeviceData.getGatewayIp());
		}
		// Strip a leading "v" from the firmware version
		String firmwareString = rawDeviceData.getFirmware();
		if (!Utils.checkNullEmpty(firmwareString) && firmwareString.toLowerCase().startsWith("v")) {
			firmwareString = firmwareString.substring(1);
		}
		// Empty firmware keeps the previously stored version instead of clearing it.
		if (!Utils.checkNullEmpty(firmwareString)) {
			device.setFirmware(firmwareString);
		}
		
		device.setEdid(rawDeviceData.getEdid());
		device.setVideoPreviewEnabled(rawDeviceData.isVideoPreviewEnabled());
		// The raw flags describe what is missing, so they are negated. For example, isNoIr() true
		// stores irSupported false.
		device.setIrSupported(!rawDeviceData.isNoIr());
		device.setSoipSupported(!rawDeviceData.isNoSoip());
		device.setvWVarMaxRow(rawDeviceData.getvWVarMaxRow());
		device.setvWVarMaxColumn(rawDeviceData.getvWVarMaxColumn());
		device.setVwRow(rawDeviceData.getVwRow());
		device.setVwColumn(rawDeviceData.getVwColumn());
		device.setVwMoninfo_ha(rawDeviceData.getVwMoninfo_ha());
		device.setVwMoninfo_ht(rawDeviceData.getVwMoninfo_ht());
		device.setVwMoninfo_va(rawDeviceData.getVwMoninfo_va());
		device.setVwMoninfo_vt(rawDeviceData.getVwMoninfo_vt());
		device.setvOutputTimingConvert(rawDeviceData.getvOutputTimingConvert());

		// Serial parsing runs before the encoder or decoder branch and is independent of it.
		applySerialSettings(device, rawDeviceData);
		// A missing volume stays null; a volume that parses to -1 is stored as 0
		device.setAnalogAudioVolume(rawDeviceData.getAnalogAudioVolume() == null ? null : Utils.getInt(rawDeviceData.getAnalogAudioVolume()) != -1 ? Utils.getInt(rawDeviceData.getAnalogAudioVolume()) : 0);
		// A missing token timeout defaults to 1. A present value is stored as parsed by
		// Utils.getInt.
		device.setSoipTokenTimeout(rawDeviceData.getSoipType2TokenTimeout() == null ? 1 : Utils.getInt(rawDeviceData.getSoipType2TokenTimeout()));

		// The encoder flag set just above picks the helper. Both helpers recompute the display
		// status after setting resolution or EDID.
		if (device.isEncoder()) {
			updateEncoderFromRawData(device, rawDeviceData);
		} else {
			updateDecoderFromRawData(device, rawDeviceData);
		}
		if (device.isVideoPreviewEnabled()) {
			device.setVideoPreviewUrl(String.format("http://%s/stream", device.getIpAddress()));
		} else {
			device.setVideoPreviewUrl(null);
		}
		if (changed) {
			device.setLastUpdated(new Date());
		}
	}
	
	/**
	 * Fills the source-side video and audio fields of an encoder. The display status then depends
	 * on whether a resolution could be parsed from the capture windows.
	 */
	private static void updateEncoderFromRawData(Device device, RawDeviceData rawDeviceData) {
		String captureWindows = rawDeviceData.getCaptureWindows();
		// Resolution is reset first, so a missing or unmatched capture-windows string leaves it
		// null. updateDisplayStatus then reports CONNECTED instead of SOURCE_AVAILABLE.
		device.setResolution(null);
		if (!Utils.checkNullEmpty(captureWindows)) {
			Matcher matcher = captureWindowsPattern.matcher(captureWindows);
			// The pattern always has three groups, so the count check passes whenever find
			// succeeds. For example, "[1920]X[1080] [60] extra" yields "1920x1080x60".
			if (matcher.find() && matcher.groupCount() >= 3) {
				String resolution = String.format("%sx%sx%s", matcher.group(1), matcher.group(2), matcher.group(3));
				device.setResolution(resolution);
			}
		}
		// The scan mode is upper-cased for display, and null stays null.
		device.setVideoFormat(rawDeviceData.getScanMode() == null ? null : rawDeviceData.getScanMode().toUpperCase());
		device.setHdcp(rawDeviceData.isHdcp());
		device.setBitRate(rawDeviceData.getBitRate());
		// Video quality falls back to -1 when Utils.getInt uses its default.
		device.setVideoQuality(Utils.getInt(rawDeviceData.getvQualityMode(), -1));
		// Enums.getIfPresent looks up the upper-cased name and returns null for an unknown name
		// instead of throwing.
		device.setAudioSource(rawDeviceData.getAudioSource() != null
				? Enums.getIfPresent(AudioSource.class, rawDeviceData.getAudioSource().toUpperCase()).orNull() : null);
		device.setFrameConverter(rawDeviceData.getFrameConverter());
		updateDisplayStatus(device);
	}
	
	/**
	 * Fills the sink-side fields of a decoder: output resolution, video-wall mode, HDCP state,
	 * video-loss timeout, rotation, stretch and channel selections.
	 */
	private static void updateDecoderFromRawData(Device device, RawDeviceData rawDeviceData) {
		String timingConvert = rawDeviceData.getVOutputTimingConvert();
		// Resolution comes from the output timing code table in getResolutionValueByTimingConvert
		// rather than from capture windows.
		String resolution = getResolutionValueByTimingConvert(timingConvert);

		device.setResolution(resolution);
		// Video wall when the sum of row, column, max row and max column is positive
		if (rawDeviceData.getvWVarMaxRow() != null && rawDeviceData.getvWVarMaxColumn() != null && (rawDeviceData.getVwRow() + rawDeviceData.getVwColumn() + rawDeviceData.getvWVarMaxRow() + rawDeviceData.getvWVarMaxColumn() > 0)) {
			// For example, row 0, column 1, max row 1 and max column 1 sum to 3, which selects
			// VIDEO_WALL; all zeros select FAST. HDMI mode and video mode are always set to the
			// same value.
			device.setHdmiMode(VideoMode.VIDEO_WALL);
			
			device.setVideoMode(VideoMode.VIDEO_WALL);
		} else {
			device.setHdmiMode(VideoMode.FAST);
			device.setVideoMode(VideoMode.FAST);
		}
		device.setVideoFormat(rawDeviceData.getScanMode() == null ? null : rawDeviceData.getScanMode().toUpperCase());
		device.setVideoMute(rawDeviceData.isVideoMute());
		// The two flags combine as follows: always-on alone gives HDCP1X, the 2.2 flag alone gives
		// HDCP22, both give INVALID, and neither gives ORIGINAL.
		HDCPState state = null;
		if (rawDeviceData.isHdcpAlwaysOn()) {
			if (rawDeviceData.isHdcpAlwaysOn22()) {
				state = HDCPState.INVALID;
			} else {
				state = HDCPState.HDCP1X;
			}
		} else {
			if (rawDeviceData.isHdcpAlwaysOn22()) {
				state = HDCPState.HDCP22;
			} else {
				state = HDCPState.ORIGINAL;
			}
		}
		device.setHdcpState(state);
		// -1, whether parsed or Utils.getInt's default, disables video-loss detection. In that
		// case -1 is stored as the timeout and display turn-off is forced off.
		int time = Utils.getInt(rawDeviceData.getvSrcUnavailableTimeout(), -1);
		if (time == -1) {
			device.setDetectVideoLossEnabled(false);
			device.setVideoTimeout(time);
			device.setTurnOffDisplayEnabled(false);
		} else {
			device.setDetectVideoLossEnabled(true);
			// Otherwise the raw value is divided by 1000 with integer truncation, so 5500 is
			// stored as 5. Display turn-off then follows the raw power-save flag.
			device.setVideoTimeout(time / 1000);
			device.setTurnOffDisplayEnabled(rawDeviceData.isvTurnOffScreenOnPwrSave());
		}
		// Rotation defaults to 0 when Utils.getInt uses its default.
		device.setRotation(Utils.getInt(rawDeviceData.getvWRotate(), 0));
		// Stretch code 2 gives STRETCH and 1 gives FIT. An empty value or any other code gives
		// null.
		device.setStretchType(Utils.checkNullEmpty(rawDeviceData.getVwStretchType()) ? null : rawDeviceData.getVwStretchType() == 2 ? VideoStretchType.STRETCH : (rawDeviceData.getVwStretchType() == 1 ? VideoStretchType.FIT : null));
		updateDisplayStatus(device);
		// Channel selections are refreshed on every decoder update.
		updateChannelsMap(device, rawDeviceData);
	}
	
	/**
	 * Converts an output timing code into a "WIDTHxHEIGHTxRATE" string by exact match against the
	 * listed codes. A code not in the list returns null.
	 */
	public static String getResolutionValueByTimingConvert(String timingConvert) {
		String resolution = null;
		// Null, "0" and "10000000" all mean no conversion and return "Original". Any other code
		// falls through the comparisons below.
		if (timingConvert != null && !timingConvert.equals("0") && !timingConvert.equals("10000000")) {
			if (timingConvert.equals("8000005F")) 
				resolution = "3840x2160x30";
			else if (timingConvert.equals("8000005E")) 
				resolution = "3840x2160x25";
			else if (timingConvert.equals("8000005D")) 
				resolution = "3840x2160x24";
			else if (timingConvert.equals("80000010")) 
				resolution = "1920x1080x60";
			else if (timingConvert.equals("8000001F")) 
				resolution = "1920x1080x50";
			else if (timingConvert.equals("80000022")) 
				resolution = "1920x1080x30";
			else if (timingConvert.equals("80000021")) 
				resolution = "1920x1080x25";
			else if (timingConvert.equals("80000020")) 
				resolution = "1920x1080x24";
			else if (timingConvert.equals("80000004")) 
				resolution = "1280x720x60";
			else if (timingConvert.equals("80000013")) 
				resolution = "1280x720x50";
			else if (timingConvert.equals("8000003E")) 
				resolution = "1280x720x30";
			else if (timingConvert.equals("8000003D")) 
				resolution = "1280x720x25";
		} else {
			// Reached only for the three no-conversion values above.
			resolution = "Original";
		}
		return resolution;
	}
	
	/**
	 * Failure statuses come first in a fixed order. After that, an encoder is SOURCE_AVAILABLE
	 * when it has a resolution, and a decoder is MONITOR_CONNECTED when it has a non-empty EDID.
	 * Otherwise the result is CONNECTED. For example, a streaming encoder with resolution
	 * "1920x1080x60" becomes SOURCE_AVAILABLE.
	 */
	public static void updateDisplayStatus(Device device) {
		if (device.getStatus() == DeviceStatus.DISCONNECTED) {
			device.setDisplayStatus(DisplayStatus.DISCONNECTED);
		} else if (device.getStatus() == DeviceStatus.OUT_OF_RANGE) {
			device.setDisplayStatus(DisplayStatus.OUT_OF_RANGE);
		} else if (device.getStatus() == DeviceStatus.ERROR) {
			device.setDisplayStatus(DisplayStatus.ERROR);
		} else if (device.isEncoder()) {
			if (device.getResolution() != null) {
				device.setDisplayStatus(DisplayStatus.SOURCE_AVAILABLE);
			} else {
				device.setDisplayStatus(DisplayStatus.CONNECTED);
			}
		} else {
			if (!Utils.checkNullEmpty(device.getEdid())) {
				device.setDisplayStatus(DisplayStatus.MONITOR_CONNECTED);
			} else {
				device.setDisplayStatus(DisplayStatus.CONNECTED);
			}
		}
	}
	
	/**
	 * Updates the device's channels map from the raw data.
	 * 
	 * @return the stream types whose channel changed
	 */
	public static List<DeviceStreamType> updateChannelsMap(Device device, RawDeviceData rawDeviceData) {
		// The device's own map is edited in place, so anyone holding it sees the new channels.
		Map<DeviceStreamType, String> channelsMap = device.getChannelsMap();
		// The list collects the types whose stored channel differed, in the order VIDEO, AUDIO,
		// SERIAL, INFRARED, USB. For example, a stored video channel of "5" and a raw value of "7"
		// stores "7" and adds VIDEO.
		List<DeviceStreamType> changed = new ArrayList<>();
		// A null raw channel also counts as a change when the stored one is set, and null is then
		// stored.
		if (!Utils.checkEquals(channelsMap.get(DeviceStreamType.VIDEO), rawDeviceData.getChSelectV())) {
			channelsMap.put(DeviceStreamType.VIDEO, rawDeviceData.getChSelectV());
			changed.add(DeviceStreamType.VIDEO);
		}
		if (!Utils.checkEquals(channelsMap.get(DeviceStreamType.AUDIO), rawDeviceData.getChSelectA())) {
			channelsMap.put(DeviceStreamType.AUDIO, rawDeviceData.getChSelectA());
			changed.add(DeviceStreamType.AUDIO);
		}
		if (!Utils.checkEquals(channelsMap.get(DeviceStreamType.SERIAL), rawDeviceData.getChSelectS())) {
			channelsMap.put(DeviceStreamType.SERIAL, rawDeviceData.getChSelectS());
			changed.add(DeviceStreamType.SERIAL);
		}
		if (!Utils.checkEquals(channelsMap.get(DeviceStreamType.INFRARED), rawDeviceData.getChSelectR())) {
			channelsMap.put(DeviceStreamType.INFRARED, rawDeviceData.getChSelectR());
			changed.add(DeviceStreamType.INFRARED);
		}
		if (!Utils.checkEquals(channelsMap.get(DeviceStreamType.USB), rawDeviceData.getChSelectU())) {
			channelsMap.put(DeviceStreamType.USB, rawDeviceData.getChSelectU());
			changed.add(DeviceStreamType.USB);
		}
		return changed;
	}
	
	/**
	 * Parses the raw serial string "<baud>-<bits><parity><stop>" along with the feedback flags. A
	 * missing string, or one without a dash, leaves every serial field as it was.
	 */
	private static void applySerialSettings(Device device, RawDeviceData rawDeviceData) {
		String s0Baudrate = rawDeviceData.getS0Baudrate();
		if (!Utils.checkNullEmpty(s0Baudrate)) {
			String[] tokens = s0Baudrate.split("-");
			if (tokens.length >= 2) {
				device.setBaudRate(Utils.getInt(tokens[0]));
				// Second token: data bits, parity and stop bits, one character each
				if (tokens[1].length() >= 3) {
					// For example, "115200-8n1" gives baud 115200, 8 data bits, NONE parity and 1
					// stop bit.
					device.setDataBits(Utils.getInt(tokens[1].substring(0, 1)));
					String parityChar = tokens[1].substring(1, 2);
					// A parity character other than n, o or e leaves the previous parity
					// unchanged.
					switch (parityChar) {
					case "n":
						device.setSoipParity(SoipParity.NONE);
						break;
					case "o":
						device.setSoipParity(SoipParity.ODD);
						break;
					case "e":
						device.setSoipParity(SoipParity.EVEN);
						break;
					}
					device.setStopBits(Utils.getInt(tokens[1].substring(2, 3)));
				}
				// Feedback mode "n" selects MATRIX, and any other value selects CONTROL. The mode
				// is mirrored into changedSettings.
				if (Utils.checkEqualsIgnoreNullAndCase(rawDeviceData.getSoipFeedbackMode(), "n")) {
					device.setSoipFeedbackMode(SoipFeedbackMode.MATRIX);
					device.getChangedSettings().setSoipFeedbackMode(SoipFeedbackMode.MATRIX);
				} else {
					device.setSoipFeedbackMode(SoipFeedbackMode.CONTROL);
					device.getChangedSettings().setSoipFeedbackMode(SoipFeedbackMode.CONTROL);
				}
	
				// The hex flag chooses HEX; otherwise the protocol is ASCII.
				if (rawDeviceData.isSoipFeedbackHex()) {
					device.setSoipProtocol(SoipProtocol.HEX);
				} else {
					device.setSoipProtocol(SoipProtocol.ASCII);
				}
			}
		}
	}
	
	/**
	 * Builds one multicast address per stream type from a prefix and a MAC string of at least 12
	 * characters. The address is made from the hex digit at index 7 and the hex pairs at 8–9 and
	 * 10–11. A shorter string or non-hex characters make the substring or parse calls throw.
	 */
	public static Map<DeviceStreamType, String> calculateMulticastAddresses(String multicastPrefix, String macAddress) {
		Map<DeviceStreamType, String> multicastAddresses = new HashMap<DeviceStreamType, String>();
		// For the MAC "0A1B2C3D4E5F", the digit at index 7 is D (13), "4E" is 78 and "5F" is 95.
		int nibble = Integer.valueOf(macAddress.substring(7, 8), 16);
		int secondOctet = Integer.valueOf(macAddress.substring(8, 10), 16);
		int lastOctet = Integer.valueOf(macAddress.substring(10, 12), 16);

		multicastAddresses.put(DeviceStreamType.VIDEO, multicastPrefix + "." + (32 + nibble) + "." + secondOctet + "." + lastOctet);
		multicastAddresses.put(DeviceStreamType.AUDIO, multicastPrefix + "." + (48 + nibble) + "." + secondOctet + "." + lastOctet);
		multicastAddresses.put(DeviceStreamType.INFRARED, multicastPrefix + "." + (64 + nibble) + "." + secondOctet + "." + lastOctet);
		multicastAddresses.put(DeviceStreamType.SERIAL, multicastPrefix + "." + (80 + nibble) + "." + secondOctet + "." + lastOctet);
		multicastAddresses.put(DeviceStreamType.USB, multicastPrefix + "." + (112 + nibble) + "." + secondOctet + "." + lastOctet);
		return multicastAddresses;
	}
	
	/**
	 * Returns a stream whose type equals the requested one, or null when none matches. A null
	 * streamType throws.
	 */
	public Stream getStream(DeviceStreamType streamType) {
		return streams.stream().filter(stream -> streamType.equals(stream.getType())).findAny().orElse(null);
	}
	
	/**
	 * Returns the live list, not a copy, so changes by callers affect this device.
	 */
	public List<Stream> getStreams() {
		return streams;
	}
	
	public void setStreams(List<Stream> streams) {
		this.streams = streams;
	}
	
	public List<Subscription> getSubscriptions() {
		return subscriptions;
	}
	
	public void setSubscriptions(List<Subscription> subscriptions) {
		this.subscriptions = subscriptions;
	}
	
	public boolean isEncoder() {
		return encoder;
	}
	
	public void setEncoder(boolean encoder) {
		this.encoder = encoder;
	}
	
	/**
	 * Every device that is not flagged as an encoder counts as a decoder.
	 */
	public boolean isDecoder() {
		return !isEncoder();
	}
	
	public RawDeviceData getRawDeviceData() {
		return rawDeviceData;
	}
	
	public void setRawDeviceData(RawDeviceData rawDeviceData) {
		this.rawDeviceData = rawDeviceData;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public DeviceType getType() {
		return type;
	}
	
	public void setType(DeviceType type) {
		this.type = type;
	}
	
	public DeviceFunction getFunction() {
		return function;
	}
	
	public void setFunction(DeviceFunction function) {
		this.function = function;
	}
	
	public DeviceStatus getStatus() {
		return status;
	}
	
	public void setStatus(DeviceStatus status) {
		this.status = status;
	}
	
	public String getModel() {
		return model;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public IpMode getIpMode() {
		return ipMode;
	}
	
	public void setIpMode(IpMode ipMode) {
		this.ipMode = ipMode;
	}
	
	public String getNetmask() {
		return netmask;
	}
	
	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}
	
	public String getGatewayIp() {
		return gatewayIp;
	}
	
	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}
	
	public String getFirmware() {
		return firmware;
	}
	
	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}
	
	public String getResolution() {
		return resolution;
	}
	
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	
	public String getVideoFormat() {
		return videoFormat;
	}
	
	public void setVideoFormat(String videoFormat) {
		this.videoFormat = videoFormat;
	}
	
	public Integer getVideoQuality() {
		return videoQuality;
	}
	
	public void setVideoQuality(Integer videoQuality) {
		this.videoQuality = videoQuality;
	}
	
	public boolean isHdcp() {
		return hdcp;
	}
	
	public void setHdcp(boolean hdcp) {
		this.hdcp = hdcp;
	}
	
	public boolean isVideoMute() {
		return videoMute;
	}
	
	public void setVideoMute(boolean videoMute) {
		this.videoMute = videoMute;
	}
	
	public VideoMode getVideoMode() {
		return videoMode;
	}
	
	public void setVideoMode(VideoMode videoMode) {
		this.videoMode = videoMode;
	}
	
	public HDCPState getHdcpState() {
		return hdcpState;
	}
	
	public void setHdcpState(HDCPState hdcpState) {
		this.hdcpState = hdcpState;
	}
	
	public String getEdid() {
		return edid;
	}
	
	public void setEdid(String edid) {
		this.edid = edid;
	}
	
	public boolean isVideoPreviewEnabled() {
		return videoPreviewEnabled;
	}
	
	public void setVideoPreviewEnabled(boolean videoPreviewEnabled) {
		this.videoPreviewEnabled = videoPreviewEnabled;
	}
	
	public String getVideoPreviewUrl() {
		return videoPreviewUrl;
	}
	
	public void setVideoPreviewUrl(String videoPreviewUrl) {
		this.videoPreviewUrl = videoPreviewUrl;
	}
	
	public boolean isDetectVideoLossEnabled() {
		return detectVideoLossEnabled;
	}
	
	public void setDetectVideoLossEnabled(boolean detectVideoLossEnabled) {
		this.detectVideoLossEnabled = detectVideoLossEnabled;
	}
	
	public boolean isTurnOffDisplayEnabled() {
		return turnOffDisplayEnabled;
	}
	
	public void setTurnOffDisplayEnabled(boolean turnOffDisplayEnabled) {
		this.turnOffDisplayEnabled = turnOffDisplayEnabled;
	}
	
	public Integer getVideoTimeout() {
		return videoTimeout;
	}
	
	public void setVideoTimeout(Integer videoTimeout) {
		this.videoTimeout = videoTimeout;
	}
	
	public int getRotation() {
		return rotation;
	}
	
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	
	public AudioSource getAudioSource() {
		return audioSource;
	}
	
	public void setAudioSource(AudioSource audioSource) {
		this.audioSource = audioSource;
	}
	
	public Integer getAnalogAudioVolume() {
		return analogAudioVolume;
	}
	
	public void setAnalogAudioVolume(Integer analogAudioVolume) {
		this.analogAudioVolume = analogAudioVolume;
	}
	
	public int getBaudRate() {
		return baudRate;
	}
	
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}
	
	public int getDataBits() {
		return dataBits;
	}
	
	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}
	
	public int getStopBits() {
		return stopBits;
	}
	
	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}
	
	public SoipParity getSoipParity() {
		return soipParity;
	}
	
	public void setSoipParity(SoipParity soipParity) {
		this.soipParity = soipParity;
	}
	
	public SoipFeedbackMode getSoipFeedbackMode() {
		return soipFeedbackMode;
	}
	
	public void setSoipFeedbackMode(SoipFeedbackMode soipFeedbackMode) {
		this.soipFeedbackMode = soipFeedbackMode;
	}
	
	public SoipProtocol getSoipProtocol() {
		return soipProtocol;
	}
	
	public void setSoipProtocol(SoipProtocol soipProtocol) {
		this.soipProtocol = soipProtocol;
	}
	
	public Integer getSoipTokenTimeout() {
		return soipTokenTimeout;
	}
	
	public void setSoipTokenTimeout(Integer soipTokenTimeout) {
		this.soipTokenTimeout = soipTokenTimeout;
	}
	
	public static void main(String[] args) throws IOException {
	}
	
	public boolean isRebootRequired() {
		return rebootRequired;
	}
	
	public void setRebootRequired(boolean rebootRequired) {
		this.rebootRequired = rebootRequired;
	}

	public String getIcon() {
		return this.icon;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getDefaultName() {
		return defaultName;
	}
	
	public DisplayStatus getDisplayStatus() {
		return displayStatus;
	}
	
	public void setDisplayStatus(DisplayStatus displayStatus) {
		this.displayStatus = displayStatus;
	}
	
	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}
	
	public VideoMode getHdmiMode() {
		return hdmiMode;
	}
	
	public void setHdmiMode(VideoMode hdmiMode) {
		this.hdmiMode = hdmiMode;
	}
	
	public Map<DeviceStreamType, String> getChannelsMap() {
		return channelsMap;
	}
	
	public void setChannelsMap(Map<DeviceStreamType, String> channelsMap) {
		this.channelsMap = channelsMap;
	}
	
	public Date getLastUpdated() {
		return lastUpdated;
	}
	
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	public String getOnCommand() {
		return onCommand;
	}
	
	public String getOffCommand() {
		return offCommand;
	}
	
	public DisplayControlMethod getDisplayControlMethod() {
		return displayControlMethod;
	}
	
	public void setOnCommand(String onCommand) {
		this.onCommand = onCommand;
	}
	
	public void setOffCommand(String offCommand) {
		this.offCommand = offCommand;
	}
	
	public void setDisplayControlMethod(DisplayControlMethod displayControlMethod) {
		this.displayControlMethod = displayControlMethod;
	}
	
	public boolean isDisplayControlAppendCR() {
		return displayControlAppendCR;
	}
	
	public void setDisplayControlAppendCR(boolean displayControlAppendCR) {
		this.displayControlAppendCR = displayControlAppendCR;
	}
	
	public boolean isDisplayControlAppendLF() {
		return displayControlAppendLF;
	}
	
	public void setDisplayControlAppendLF(boolean displayControlAppendLF) {
		this.displayControlAppendLF = displayControlAppendLF;
	}
	
	public DeviceSettings getChangedSettings() {
		return changedSettings;
	}
	
	public void setChangedSettings(DeviceSettings changedSettings) {
		this.changedSettings = changedSettings;
	}
	
	public UDPDeviceData getUdpDeviceData() {
		return udpDeviceData;
	}
	
	public void setUdpDeviceData(UDPDeviceData udpDeviceData) {
		this.udpDeviceData = udpDeviceData;
	}
	
	public DeviceMetaData getDeviceMetaData() {
		return deviceMetaData;
	}
	
	public void setDeviceMetaData(DeviceMetaData deviceMetaData) {
		this.deviceMetaData = deviceMetaData;
	}
	
	public Integer getFrameConverter() {
		return frameConverter;
	}
	
	public void setFrameConverter(Integer frameConverter) {
		this.frameConverter = frameConverter;
	}
	
	public VideoStretchType getStretchType() {
		return stretchType;
	}
	
	public void setStretchType(VideoStretchType stretchType) {
		this.stretchType = stretchType;
	}
	
	public boolean isInitialFetchNeeded() {
		return initialFetchNeeded;
	}
	
	public void setInitialFetchNeeded(boolean initialFetchNeeded) {
		this.initialFetchNeeded = initialFetchNeeded;
	}
	
	public boolean isIrSupported() {
		return this.irSupported;
	}
	
	public void setIrSupported(boolean isIrSupported) {
		this.irSupported = isIrSupported;
	}
	
	public boolean isSoipSupported() {
		return this.soipSupported;
	}
	
	public void setSoipSupported(boolean isSoipSupported) {
		this.soipSupported = isSoipSupported;
	}
	
	public long  getPreviewUpdated() {
		return this.previewUpdated;
	}
	
	public void setPreviewUpdated(long previewUpdated) {
		this.previewUpdated = previewUpdated;
	}
	
	public boolean isLmparamDataFetched() {
		return lmparamDataFetched;
	}

	public void setLmparamDataFetched(boolean isLmparamDataFetched) {
		this.lmparamDataFetched = isLmparamDataFetched;
	}

	public Integer getVwRow() {
		return vwRow;
	}

	public void setVwRow(Integer vwRow) {
		this.vwRow = vwRow;
	}

	public Integer getVwColumn() {
		return vwColumn;
	}

	public void setVwColumn(Integer vwColumn) {
		this.vwColumn = vwColumn;
	}

	public Integer getVwMoninfo_ha() {
		return vwMoninfoHa;
	}

	public void setVwMoninfo_ha(Integer vwMoninfo_ha) {
		this.vwMoninfoHa = vwMoninfo_ha;
	}

	public Integer getVwMoninfo_ht() {
		return vwMoninfoHt;
	}

	public void setVwMoninfo_ht(Integer vwMoninfo_ht) {
		this.vwMoninfoHt = vwMoninfo_ht;
	}

	public Integer getVwMoninfo_va() {
		return vwMoninfoVa;
	}

	public void setVwMoninfo_va(Integer vwMoninfo_va) {
		this.vwMoninfoVa = vwMoninfo_va;
	}

	public Integer getVwMoninfo_vt() {
		return vwMoninfoVt;
	}

	public void setVwMoninfo_vt(Integer vwMoninfo_vt) {
		this.vwMoninfoVt = vwMoninfo_vt;
	}

	public Integer getvWVarMaxRow() {
		return vWVarMaxRow;
	}

	public void setvWVarMaxRow(Integer vWVarMaxRow) {
		this.vWVarMaxRow = vWVarMaxRow;
	}

	public Integer getvWVarMaxColumn() {
		return vWVarMaxColumn;
	}

	public void setvWVarMaxColumn(Integer vWVarMaxColumn) {
		this.vWVarMaxColumn = vWVarMaxColumn;
	}

	public String getvOutputTimingConvert() {
		return vOutputTimingConvert;
	}

	public void setvOutputTimingConvert(String vOutputTimingConvert) {
		this.vOutputTimingConvert = vOutputTimingConvert;
	}

	public String getBitRate() {
		return bitRate;
	}

	public void setBitRate(String bitRate) {
		this.bitRate = bitRate;
	}

	/**
	 * Logs the previous crop values before overwriting them, so the debug line shows both the old
	 * and the new settings.
	 */
	public void setCropSettings(Integer vWVarMaxRow, Integer vWVarMaxColumn, Integer VwRow, Integer VwColumn) {
		LogManager.logDebug("Crop Settings For " + this.getName() + " Current Settings - " + this.getCropSettings() + " New Settings - " + vWVarMaxRow + "_" + vWVarMaxColumn + "_" + VwRow + "_" + VwColumn);
		this.vWVarMaxRow = vWVarMaxRow;
		this.vWVarMaxColumn = vWVarMaxColumn;
		this.vwRow = VwRow;
		this.vwColumn = VwColumn;
	}
	
	/**
	 * Format is maxRow_maxColumn_row_column, for example "2_2_0_1". Unset values appear as "null".
	 */
	public String getCropSettings() {
		return this.vWVarMaxRow + "_" + this.vWVarMaxColumn + "_" + this.vwRow + "_" + this.vwColumn;
	}
	
	/**
	 * Logs the previous monitor info before storing the four new values, the same way
	 * setCropSettings does.
	 */
	public void setMoninfo(Integer ha, Integer ht, Integer va, Integer vt) {
		LogManager.logDebug("Moninfo for " + this.getName() + " Current - " + this.getMonInfo() + " New - " + ha + "_" + ht + "_" + va + "_" + vt);
		this.vwMoninfoHa = ha;
		this.vwMoninfoHt = ht;
		this.vwMoninfoVa = va;
		this.vwMoninfoVt = vt;
	}
	
	/**
	 * Format is ha_ht_va_vt. Unset values appear as "null".
	 */
	public String getMonInfo() {
		return this.vwMoninfoHa + "_" + this.vwMoninfoHt + "_" + this.vwMoninfoVa + "_" + this.vwMoninfoVt;
	}
	
}
