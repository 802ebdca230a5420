/*
 * Reads configuration and status from networked endpoint devices and pushes changes back to them
 * as shell command strings such as gbparam, lmparam and sysfs echo or cat lines, run through the
 * inherited command helpers. Reads go from getDevicesDetails or getDeviceDetail through
 * fetchAdditionalDeviceData into refreshDeviceDetails. That path fills a RawDeviceData from
 * command dumps, using tables that map each dump key to a setter name and a value type. Writes
 * turn each DeviceAttribute into one or more command strings, which are either run at once or
 * returned so a caller can batch them. Reads are skipped when isDeviceBusy reports a device as
 * busy. The first refresh of a device reads its lmparam dump, and later refreshes start from the
 * data already stored on its Device.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.TelnetManager;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceAttributeValue;
import com.valleto.director.domains.RawDeviceData;
import com.valleto.director.domains.ThunderProperties;
import com.valleto.director.domains.UDPDeviceData;
import com.valleto.director.enums.DeviceAttribute;
import com.valleto.director.enums.DeviceType;
import com.valleto.director.enums.DisplayControlMethod;
import com.valleto.director.enums.DisplayControlState;
import com.valleto.director.enums.HDCPState;
import com.valleto.director.enums.IpMode;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipParity;
import com.valleto.director.enums.SoipProtocol;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Handles all device level communication with remote devices. This is the
 * controller class for all Thunder Endpoint devices.
 */
public class DeviceController extends BaseDeviceController {

	/**
	 * Contains attributes and corresponding gbparam command parameter.
	 */
	private final static Map<DeviceAttribute, String> ATTRIBUTE_KEYS = new HashMap<>();

	/**
	 * Maps each IpMode to the value written to the device's ip_mode gbparam key by
	 * updateDeviceNetworkSettings.
	 */
	private final static Map<IpMode, String> IP_MODE_KEYS = new HashMap<>();

	static {
		// populate attributes and corresponding gbparam key.
		ATTRIBUTE_KEYS.put(DeviceAttribute.NAME, "name");
		// VIDEO_QUALITY, ROTATION, AUDIO_SOURCE, AUDIO_OUTPUT and RESOLUTION have their own
		// branches in updateDeviceAttribute, so this map is looked up there only for NAME,
		// VIDEO_PREVIEW_ENABLED, TURN_OFF_DISPLAY, VIDEO_TIMEOUT and BIT_RATE.
		ATTRIBUTE_KEYS.put(DeviceAttribute.VIDEO_QUALITY, "ast_video_quality_mode");
		ATTRIBUTE_KEYS.put(DeviceAttribute.VIDEO_PREVIEW_ENABLED, "preview_enable");
		ATTRIBUTE_KEYS.put(DeviceAttribute.TURN_OFF_DISPLAY, "v_turn_off_screen_on_pwr_save");
		ATTRIBUTE_KEYS.put(DeviceAttribute.VIDEO_TIMEOUT, "v_src_unavailable_timeout");
		ATTRIBUTE_KEYS.put(DeviceAttribute.ROTATION, "vw_rotate");
		ATTRIBUTE_KEYS.put(DeviceAttribute.AUDIO_SOURCE, "a_io_select");
		ATTRIBUTE_KEYS.put(DeviceAttribute.AUDIO_OUTPUT, "a_analog_out_vol");
		ATTRIBUTE_KEYS.put(DeviceAttribute.RESOLUTION, "v_output_timing_convert");
		ATTRIBUTE_KEYS.put(DeviceAttribute.BIT_RATE, "profile");

		// DEFAULT and AUTO are sent as a single ip_mode value; MANUAL is not read from this map
		// but sends its own chained static command.
		IP_MODE_KEYS.put(IpMode.DEFAULT, "autoip");
		IP_MODE_KEYS.put(IpMode.AUTO, "dhcp");
		IP_MODE_KEYS.put(IpMode.MANUAL, "static");
	}

	private Map<String, Long> lastFetchTimes = Collections.synchronizedMap(new HashMap<>());
	private Map<String, TelnetManager> deviceSessions = Collections.synchronizedMap(new HashMap<String, TelnetManager>());

	/**
	 * Fetches details for each device and fills these to the {@link RawDeviceData}
	 * representing a device. If any device is busy, nothing is fetched and null is
	 * returned. Devices sharing an ip address are marked as not connected.
	 */
	@Override
	public List<RawDeviceData> getDevicesDetails(String controllerIp, List<UDPDeviceData> udpDevices) {
		// A null input list returns null, the same result as a busy device, so callers cannot tell
		// the two cases apart.
		if (udpDevices != null) {
			LogManager.logDebug("Get all devices data");
			List<RawDeviceData> devices = Collections.synchronizedList(new ArrayList<RawDeviceData>());
			// check if any device setup is in progress and is busy so skip fetching
			for (UDPDeviceData udpDeviceData : udpDevices) {
				// One busy device stops the whole batch before anything is created or queried.
				if (isDeviceBusy(udpDeviceData.getIpAddress())) {
					LogManager.logDebug(String.format("Skip getDevicesDetails as device busy  '%s'", udpDeviceData.getIpAddress()));
					return null;
				}
			}
			List<RawDeviceData> nodeQueryDeviceList = new ArrayList<>();

			// Builds one RawDeviceData per UDP entry from the discovery fields alone; the
			// device-side values are filled in later by fetchAdditionalDeviceData.
			udpDevices.forEach((udpDevice) -> {
				RawDeviceData rawDeviceData = new RawDeviceData();
				rawDeviceData.setIpAddress(udpDevice.getIpAddress());
				// Every entry starts with the configured multicast range start;
				// fetchMulticastPrefix replaces it when a device is read for the first time.
				rawDeviceData.setMulticastPrefix(getConfigService().getStringValue("multicast.rangeStart"));
				if (rawDeviceData.getHostName() == null) {
					rawDeviceData.setHostName(udpDevice.getName());
				}
				rawDeviceData.setMacAddress(udpDevice.getMacAddress());
				// An entry counts as a host only when its UDP type equals DeviceType.HOST; any
				// other type is handled as a decoder in refreshDeviceDetails.
				rawDeviceData.setHost(Utils.checkEquals(udpDevice.getType(), DeviceType.HOST));
				rawDeviceData.setState(Utils.getString(udpDevice.getStatus()));
				rawDeviceData.setEmpty(false);
				rawDeviceData.setLastUpdated(new Date());
				nodeQueryDeviceList.add(rawDeviceData);
			});

			if (nodeQueryDeviceList != null) {
				// find list of ip addresses that are common to fetched devices.
				Set<String> duplicateIps = findDuplicateIps(nodeQueryDeviceList);

				// But before fetching data for all, check if any device is busy
				for (RawDeviceData rawDeviceData : nodeQueryDeviceList) {
					if (isDeviceBusy(rawDeviceData.getIpAddress())) {
						LogManager.logDebug(String.format("Skip getDevicesDetails as device busy  '%s'", rawDeviceData.getIpAddress()));
						return null;
					}
				}

				long startTime = System.currentTimeMillis();
				// if device ip is not duplicate then fetch its details;
				// this can be done parallel as each device will have different details.
				nodeQueryDeviceList.parallelStream().forEach((rawDeviceData) -> {
					// Each device is queried on a parallel-stream worker, so devices is a
					// synchronized list and its order follows completion order, not the order of
					// udpDevices.
					try {
						// The entry is added before it is queried, so a device whose query throws
						// is still returned, with only its discovery fields set.
						devices.add(rawDeviceData);
						// add a random delay of up to 200 ms so the devices are not queried at the same time.
						Utils.threadSleep(new Random().nextInt(200));
						// Devices that share an IP are not queried at all, because a command sent
						// to that address could reach any of them; every copy, including the
						// first, is marked not connected.
						if (duplicateIps.contains(rawDeviceData.getIpAddress())) {
							rawDeviceData.setConnected(false);
						} else {
							fetchAdditionalDeviceData(rawDeviceData);
						}
					} catch (Exception ex) {
						// Errors are only logged, so one failing device does not stop the others
						// in the stream.
						LogManager.logDebug("Error fetching all devices details", ex);
					}
				});
				LogManager.logDebug("Received all devices data, Time: " + (System.currentTimeMillis() - startTime));
			}
			// Holds every discovered device, whether it was queried, skipped as a duplicate IP or
			// failed.
			return devices;
		}
		return null;
	}

	/**
	 * Returns each IP seen more than once. For the IPs A, B, A, A the result is {A} and B is left
	 * out. Two null addresses also count as a duplicate, because HashSet accepts null.
	 */
	private Set<String> findDuplicateIps(List<RawDeviceData> devices) {
		Set<String> duplicateIps = new HashSet<>();
		Set<String> uniqueIps = new HashSet<>();
		for (RawDeviceData device : devices) {
			if (uniqueIps.contains(device.getIpAddress())) {
				duplicateIps.add(device.getIpAddress());
			} else {
				uniqueIps.add(device.getIpAddress());
			}
		}
		return duplicateIps;
	}

	/**
	 * Gets the details of a device and update the properties in the
	 * {@link RawDeviceData} instance. If device is busy, then retry for 5 times
	 * after some delay. If still busy then return the last data.
	 */
	@Override
	public RawDeviceData getDeviceDetail(String ipAddress, Device device) throws ConnectionFailedException, CommandFailedException {
		return getDeviceDetail(ipAddress, device, 0);
	}

	/**
	 * Waits one second and calls itself again while the device is busy. After five retries, which
	 * is six checks and about five seconds, it returns the data already stored on the Device
	 * instead of reading new data.
	 */
	public RawDeviceData getDeviceDetail(String ipAddress, Device device, int retryCount) throws ConnectionFailedException, CommandFailedException {
		// check if setup is in progress on device

		if (isDeviceBusy(ipAddress)) {
			LogManager.logDebug(String.format("Skip getDeviceDetail as device busy  '%s'", ipAddress));
			if (retryCount < 5) {
				Utils.threadSleep(1000);
				return getDeviceDetail(ipAddress, device, retryCount + 1);
			} else {
				// The stored data may be older than the device's current state; no command is sent
				// on this path.
				return device.getRawDeviceData();
			}
		}

		RawDeviceData rawDeviceData = new RawDeviceData();
		rawDeviceData.setMulticastPrefix(getConfigService().getStringValue("multicast.rangeStart"));
		rawDeviceData.setIpAddress(ipAddress);
		rawDeviceData.setEmpty(false);
		rawDeviceData.setMacAddress(device.getMacAddress());
		// Requires device.getRawDeviceData() to be non-null, because the host flag is taken from
		// it and not from the device.
		rawDeviceData.setHost(device.getRawDeviceData().isHost());
		rawDeviceData.setState(Utils.getString(device.getStatus()));

		// fill properties in this bean
		fetchAdditionalDeviceData(rawDeviceData);
		return rawDeviceData;
	}

	@Override
	public void updateDeviceAttributes(String ipAddress, List<DeviceAttributeValue> deviceAttributeValues)
			throws CommandFailedException, ConnectionFailedException {
		// Gathers the commands for every attribute first and runs them in one executeCommands
		// call, with false as the second argument whatever the attributes are.
		List<String> cmds = new ArrayList<>();
		for (DeviceAttributeValue attributeValue : deviceAttributeValues) {
			// An EDID attribute is still written at once inside updateDeviceAttribute and adds no
			// command to this batch.
			List<String> thisCmds = updateDeviceAttribute(ipAddress, attributeValue.getAttribute(), attributeValue.getValue(), false);
			cmds.addAll(thisCmds);
		}
		executeCommands(ipAddress, false, cmds, true);
	}

	/**
	 * Updates a given attribute of device. The attribute can be a normal attribute
	 * represented in gbparam(like name) or it can be hardware
	 * properties(like edid, hdcp, display off).
	 *
	 * @param ipAddress       the device ip address.
	 * @param deviceAttribute the {@link DeviceAttribute} instance
	 * @param value           the attribute value that needs to be updated
	 */
	@Override
	public List<String> updateDeviceAttribute(String ipAddress, DeviceAttribute deviceAttribute, Object value) throws ConnectionFailedException, CommandFailedException {
		return updateDeviceAttribute(ipAddress, deviceAttribute, value, true);
	}

	/**
	 * Turns one attribute into command strings. Most attributes write both the stored gbparam
	 * value and the live sysfs file, or raise a device event. With executeCmds the list sent to
	 * the device is replaced by a one-item list holding the execution result; otherwise the
	 * commands themselves are returned.
	 */
	@Override
	public List<String> updateDeviceAttribute(String ipAddress, DeviceAttribute deviceAttribute, Object value, boolean executeCmds)
			throws CommandFailedException, ConnectionFailedException {
		List<String> cmds = new ArrayList<>();
		// Stays true for every special-cased attribute and is cleared only in the generic gbparam
		// branch; it is passed as the second argument to executeCommands.
		boolean skipGbparamSave = true;
		if (deviceAttribute == DeviceAttribute.EDID) {
			updateEdid(ipAddress, Utils.getString(value));
		} else if (deviceAttribute == DeviceAttribute.HDCP) {
			String command = null;
			// The value must be the exact name of an HDCPState constant, or valueOf throws
			// IllegalArgumentException. For example, "HDCP1X" sets hdcp_always_on to y and
			// hdcp_always_on_22 to n in one chained command.
			HDCPState hdcpState = HDCPState.valueOf((String) value);
			if (hdcpState == HDCPState.ORIGINAL) {
				command = "gbparam s hdcp_always_on n;gbparam s hdcp_always_on_22 n";
			} else if (hdcpState == HDCPState.HDCP1X) {
				command = "gbparam s hdcp_always_on y;gbparam s hdcp_always_on_22 n";
			} else if (hdcpState == HDCPState.HDCP22) {
				command = "gbparam s hdcp_always_on n;gbparam s hdcp_always_on_22 y";
			}
			cmds.add(command);
		} else if (deviceAttribute == DeviceAttribute.VIDEO_MUTE) {
			// Writes the value as given into the display's screen_off file; fetchVideoMute treats
			// a read-back of "enable" as muted.
			cmds.add(String.format("echo %s > /sys/devices/platform/display/screen_off", value));
		} else if (deviceAttribute == DeviceAttribute.VIDEO_QUALITY) {
			// set at two locations
			cmds.add(String.format("gbparam s ast_video_quality_mode %s", value));
			// The gbparam write keeps the mode across restarts, and the sysfs echo applies it to
			// the running video pipeline.
			cmds.add(String.format("echo %s > /sys/devices/platform/videoip/QualityMode", value));
		} else if (deviceAttribute == DeviceAttribute.RESOLUTION) {
			// set at two locations
			cmds.add(String.format("gbparam s v_output_timing_convert %s", value));
			cmds.add(String.format("echo %s > /sys/devices/platform/videoip/output_timing_convert", value));
		} else if (deviceAttribute == DeviceAttribute.AUDIO_SOURCE) {
			// Audio source writes the live sysfs value before the gbparam value, the reverse of
			// the other two-location attributes.
			cmds.add(String.format("echo %s > /sys/devices/platform/1500_i2s/io_select", value));
			cmds.add(String.format("gbparam s a_io_select %s", value));
		} else if (deviceAttribute == DeviceAttribute.AUDIO_OUTPUT) {
			// set at two locations
			cmds.add(String.format("gbparam s a_analog_out_vol %s", value));
			cmds.add(String.format("echo %s > /sys/devices/platform/1500_i2s/analog_out_vol", value));
		} else if (deviceAttribute == DeviceAttribute.ROTATION) {
			// Rotation and stretch type are sent as event names with the value appended, so
			// rotation 90 becomes "e e_vw_rotate_90".
			cmds.add(String.format("e e_vw_rotate_%s", value));
		} else if (deviceAttribute == DeviceAttribute.STRETCH_TYPE) {
			cmds.add(String.format("e e_vw_stretch_type_%s", value));
		} else if (deviceAttribute == DeviceAttribute.FRAME_CONVERTER) {
			cmds.add(String.format("echo %s > /sys/devices/platform/videoip/frame_rate_control", value));
		} else {
			skipGbparamSave = false;
			// The value is escaped and double-quoted. For example, NAME with Lobby "A" becomes:
			// gbparam s name "Lobby \"A\"".
			cmds.add(String.format("gbparam s %s \"%s\"", ATTRIBUTE_KEYS.get(deviceAttribute), escapeDoubleQuoted(String.valueOf(value))));
		}

		if (executeCmds) {
			List<String> resultList = new ArrayList<>();
			resultList.add(executeCommands(ipAddress, skipGbparamSave, cmds, true));
			return resultList;
		}

		// These unexecuted commands are what updateDeviceAttributes collects for its single batch.
		return cmds;
	}

	/**
	 * Writes the given edid to the device eeprom content as space separated hex
	 * bytes.
	 */
	@Override
	public void updateEdid(String ipAddress, String edid) throws ConnectionFailedException, CommandFailedException {
		StringBuilder hexEdid = new StringBuilder();
		// Expects an even-length hex string and splits it into two-character bytes, so "00FFAB" is
		// written as "00 FF AB" once the trailing space is trimmed.
		for (int i = 0; i < edid.length(); i += 2) {
			hexEdid.append(edid.substring(i, i + 2)).append(" ");
		}
		executeCommand(ipAddress, false, new String[] { String.format("echo \"%s\" > /sys/devices/platform/videoip/eeprom_content", hexEdid.toString().trim()) });
	}

	/**
	 * Sets ip, netmask and gateway ip for the device.
	 *
	 * @param ipAddress    the ip of device
	 * @param ipMode       the {@link IpMode} instance
	 * @param newIpAddress the new ip address value
	 * @param netmask      the mask value
	 * @param gatewayIp    the gatewayIp
	 * @return always null
	 */
	@Override
	public String updateDeviceNetworkSettings(String ipAddress, IpMode ipMode, String newIpAddress, String netmask, String gatewayIp)
			throws ConnectionFailedException, CommandFailedException {
		// The lookup happens before the mode checks; a null or unmapped mode matches neither
		// branch and sends nothing.
		String nativeIpMode = IP_MODE_KEYS.get(ipMode);
		if (ipMode == IpMode.AUTO || ipMode == IpMode.DEFAULT) {
			executeCommand(ipAddress, false, new String[] { String.format("gbparam s ip_mode %s", nativeIpMode) });
		} else if (ipMode == IpMode.MANUAL) {
			// Manual mode chains the mode change and the three addresses into one command line;
			// the values are inserted without quoting.
			executeCommand(ipAddress, false, new String[] {
					String.format("gbparam s ip_mode static;gbparam s ipaddr %s;gbparam s netmask %s;gbparam s gatewayip %s", newIpAddress, netmask, gatewayIp) });
		}
		return null;
	}

	/**
	 * Parse the result of node_query command and then fill necessary properties for {@link RawDeviceData} instance.
	 *
	 * @param deviceData the json response of node_query command
	 * @return list of fetched devices in nodeQuery format
	 */
	private List<RawDeviceData> parseNodeQueryResult(String deviceData, boolean fetchChannels) {
		// keep only the part from the first '{' to the last '}'.
		int startIndex = deviceData.indexOf('{');
		// Text before the first '{' and after the last '}' is dropped, so output with extra lines
		// around the JSON still parses.
		int endIndex = deviceData.lastIndexOf('}');
		// With no JSON object in the output the result is null instead of an empty list.
		if (startIndex == -1 || endIndex == -1) {
			return null;
		}
		deviceData = deviceData.substring(startIndex, endIndex + 1);

		Map root = Utils.readJson(deviceData, Map.class);
		List<Map<String, Object>> nodes = (List) root.get("nodes");
		List<RawDeviceData> nodeQueryDeviceList = new ArrayList<>();
		// Each entry of the "nodes" array becomes one RawDeviceData, in array order.
		for (Map<String, Object> node : nodes) {
			RawDeviceData rawDeviceData = new RawDeviceData();
			rawDeviceData.setMulticastPrefix(getConfigService().getStringValue("multicast.rangeStart"));
			fillNodeFields(node, rawDeviceData, fetchChannels);
			nodeQueryDeviceList.add(rawDeviceData);
		}
		return nodeQueryDeviceList;
	}

	/**
	 * Keeps refresh failures inside one device. A connection failure marks the device not
	 * connected, and a command failure is only logged, leaving whatever fields were already
	 * filled.
	 */
	private void fetchAdditionalDeviceData(RawDeviceData rawDeviceData) {
		try {
			refreshDeviceDetails(rawDeviceData);
		} catch (ConnectionFailedException ex) {
			LogManager.logError("getAdditionalDeviceData", ex);
			rawDeviceData.setConnected(false);
		} catch (CommandFailedException ex) {
			LogManager.logError("getAdditionalDeviceData", ex);
		}
	}

	private void refreshDeviceDetails(RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {
		try {
			// The stored Device is looked up by MAC address and decides whether this is a first
			// full read or a refresh from known data.
			Device device = serviceManager.getDataService().getDeviceByMacAddress(rawDeviceData.getMacAddress());
			// A first read, or one for a device whose lmparam data was never fetched, reads the
			// multicast prefix and the full lmparam dump from the device itself.
			if (Utils.checkNullEmpty(device) || device.isLmparamDataFetched() == false) {
				// Get the lmparam command output
				fetchMulticastPrefix(rawDeviceData.getIpAddress(), rawDeviceData);
				getLmparamData(rawDeviceData.getIpAddress(), rawDeviceData, false);
				LogManager.logDebug("LMPARAM dump fetched initially for " + rawDeviceData.getIpAddress());
			} else {
				try {
					// These freshly discovered values are saved because copyProperties on the next
					// line overwrites every matching property with the stored copy.
					String state = rawDeviceData.getState();
					String ipAddress = rawDeviceData.getIpAddress();
					String multicastPrefix = rawDeviceData.getMulticastPrefix();
					String name = rawDeviceData.getHostName() != null ? rawDeviceData.getHostName() : device.getHostName();
					boolean host = rawDeviceData.isHost();
					boolean connectionStatus = rawDeviceData.isConnected();
					Date lastUpdated = rawDeviceData.getLastUpdated();

					// BeanUtils copies from the stored RawDeviceData (second argument) into the
					// new instance (first argument).
					BeanUtils.copyProperties(rawDeviceData, device.getRawDeviceData());

					rawDeviceData.setIpAddress(ipAddress);
					rawDeviceData.setMulticastPrefix(multicastPrefix);
					rawDeviceData.setHostName(name);
					rawDeviceData.setHost(host);
					rawDeviceData.setState(state);
					rawDeviceData.setEmpty(false);
					rawDeviceData.setConnected(connectionStatus);
					rawDeviceData.setLastUpdated(lastUpdated);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			// The gbparam dump is read on both paths, so settings changed on the device since the
			// last refresh still reach the bean.
			applyDeviceProperties(rawDeviceData.getIpAddress(), rawDeviceData, false);
			applyDefaultValues(rawDeviceData);
			// Runs after applyDeviceProperties so that the no_* flags just read from the gbparam
			// dump decide which flags are cleared.
			sendNoFlagCommands(rawDeviceData);
			if (device != null) {
				// The stored Device receives the merged data before the host-only or decoder-only
				// reads below, so those later fields are not pushed to it here.
				Device.updateDeviceWithRawData(device, rawDeviceData);
			}
			// if device is on host, fetch timing information.
			if (rawDeviceData.isHost()) {
				// fetch the audio source of the encoder if not yet known
				if (rawDeviceData.getAudioSource() == null) {
					// The defaults applied above set a missing audio source to "auto", so this
					// read runs only if that default left it null.
					rawDeviceData.setAudioSource(getCommandResult(rawDeviceData.getIpAddress(), "cat /sys/devices/platform/1500_i2s/io_select"));
				}
				// EDID is not fetched as it is the property for display device
				getTimingInfoData(rawDeviceData.getIpAddress(), rawDeviceData);
				fetchFrameConverter(rawDeviceData.getIpAddress(), rawDeviceData);
			} else {
				if (Utils.checkNullEmpty(device) || device.isLmparamDataFetched() == false) {
					// Channel reset is sent only on a decoder's first read, and
					// sendChannelResetCommands sends it only when all five channel selections are
					// empty.
					sendChannelResetCommands(rawDeviceData);
				}
				fetchVideoMute(rawDeviceData.getIpAddress(), rawDeviceData);
				applyMonitorEdid(rawDeviceData.getIpAddress(), rawDeviceData);
				// Timing info is read for a decoder only when its video channel is set and is not
				// the "XXXX" value.
				if (!Utils.checkNullEmpty(rawDeviceData.getChSelectV()) && !Utils.checkEquals(rawDeviceData.getChSelectV(), "XXXX")) {
					getTimingInfoData(rawDeviceData.getIpAddress(), rawDeviceData);
				}

			}
		} catch (DataException e) {
			// A non-numeric multicast prefix raises DataException in fetchMulticastPrefix; it is
			// caught here, so the remaining refresh steps are skipped and only the message is
			// logged.
			LogManager.logError(e.getMessage());
		}
	}

	// Chains the gbparam commands that clear the set "no" flags into one command and sends it to the device.
	private void sendNoFlagCommands(RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {

		// Each no_* flag read as set gets one command that writes "n" back to that key.
		List<String> commands = new ArrayList<>();
		if (rawDeviceData.isNoVideo()) {
			commands.add(String.format("gbparam s %s %s", "no_video", "n"));
		}
		if (rawDeviceData.isNoI2S()) {
			commands.add(String.format("gbparam s %s %s", "no_i2s", "n"));
		}
		if (rawDeviceData.isNoUsb()) {
			commands.add(String.format("gbparam s %s %s", "no_usb", "n"));
		}
		if (rawDeviceData.isNoSoip()) {
			commands.add(String.format("gbparam s %s %s", "no_soip", "n"));
		}
		if (rawDeviceData.isNoIr()) {
			commands.add(String.format("gbparam s %s %s", "no_ir", "n"));
		}
		String chainedCommand = "";
		for (String cmd : commands) {
			// Joins the commands with ';' into one line. For example, with noVideo and noIr set
			// the line is "gbparam s no_video n;gbparam s no_ir n". With no flags set nothing is
			// sent.
			if (chainedCommand == "") {
				chainedCommand = cmd;
			} else if (!Utils.checkNullEmpty(cmd)) {
				chainedCommand += ";" + cmd;
			}
		}
		if (chainedCommand != "") {
			commands = new ArrayList<String>();
			commands.add(chainedCommand);
			// Sent through the TCP service instead of the inherited executeCommands, with false
			// and true as the flag arguments.
			serviceManager.getTCPService().executeCommands(rawDeviceData.getIpAddress(), false, commands, true);
		}
	}

	/**
	 * Copies node_query keys into the bean. The channel selections and access flags are read only
	 * when fetchChannels is set, so callers that need only identity and state can leave them
	 * unset.
	 */
	private void fillNodeFields(Map<String, Object> node, RawDeviceData rawDeviceData, boolean fetchChannels) {

		rawDeviceData.setIpAddress((String) node.get("MY_IP"));
		if (rawDeviceData.getHostName() == null) {
			rawDeviceData.setHostName((String) node.get("HOSTNAME"));
		}
		rawDeviceData.setMacAddress((String) node.get("MY_MAC"));
		// IS_HOST goes through getBoolean because node_query reports it as text, not as a JSON
		// boolean.
		rawDeviceData.setHost(getBoolean(node.get("IS_HOST")));
		rawDeviceData.setState((String) node.get("STATE"));
		if (fetchChannels) {
			// fetch channels
			rawDeviceData.setChSelectV((String) node.get("CH_SELECT_V"));
			rawDeviceData.setChSelectU((String) node.get("CH_SELECT_U"));
			rawDeviceData.setChSelectA((String) node.get("CH_SELECT_A"));
			rawDeviceData.setChSelectR((String) node.get("CH_SELECT_R"));
			rawDeviceData.setChSelectS((String) node.get("CH_SELECT_S"));

			rawDeviceData.setAccessOnV(getBoolean(node.get("ACCESS_ON_V")));
			rawDeviceData.setAccessOnA(getBoolean(node.get("ACCESS_ON_A")));
			rawDeviceData.setAccessOnU(getBoolean(node.get("ACCESS_ON_U")));
			rawDeviceData.setAccessOnS(getBoolean(node.get("ACCESS_ON_S")));
			rawDeviceData.setAccessOnR(getBoolean(node.get("ACCESS_ON_R")));
		}
		rawDeviceData.setEmpty(false);
	}

	private void fetchMulticastPrefix(String ipAddress, RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {
		// The prefix must parse as an integer to be accepted. Any failure is logged with the raw
		// value and rethrown as DataException, and the configured prefix stays in place.
		String multicastPrefix = getCommandResult(ipAddress, "gbparam r multicast_ip_prefix");
		try {
			Utils.getIntegerValue(multicastPrefix);
			rawDeviceData.setMulticastPrefix(multicastPrefix);
		} catch (Exception e) {
			LogManager.logError("Error in multicast value for " + ipAddress + ": " + multicastPrefix);
			throw new DataException(e);
		}
	}

	@Override
	public void getLmparamData(String ipAddress, RawDeviceData rawDeviceData, boolean onlyState) throws ConnectionFailedException, CommandFailedException {
		// With onlyState the dump is filtered to STATE lines, so only the state setter finds its
		// key; the other table rows see absent keys.
		String cmd = "lmparam dump";
		if (onlyState) {
			cmd = "lmparam dump | grep STATE";
		}
		String dump = getCommandResult(ipAddress, cmd);
		ThunderProperties props = new ThunderProperties();
		props.loadData(dump);

		// Each row is a dump key, a RawDeviceData setter name and a value type: null for a string,
		// or "boolean" or "integer". This table is passed with false and the next one with true as
		// setValues' third argument.
		String[][] propMethodsSetNull = { { "STATE", "setState", null }, { "FIRMWARE", "setFirmware", null }, { "ETHADDR", "setEthaddr", null },
				{ "CRC", "setCrc", null }, { "IP_MODE", "setIpMode", null }, { "MY_NETMASK", "setNetmask", null }, { "MY_GATEWAYIP", "setGatewayIp", null },
				{ "V_OUTPUT_TIMING_CONVERT", "setVOutputTimingConvert", null }, { "V_QUALITY_MODE", "setvQualityMode", null }, { "VW_VAR_ROTATE", "setvWRotate", null },
				{ "EN_VIDEO_WALL", "setEnVideoWall", "boolean" }, { "S0_BAUDRATE", "setS0Baudrate", null }, { "SOIP_FEEDBACK_MODE", "setSoipFeedbackMode", null },
				{ "PROFILE", "setBitRate", null }, { "SOIP_FEEDBACK_HEX", "setSoipFeedbackHex", "boolean" }, };
		String[][] propMethodsCheckNull = { { "VW_VAR_STRETCH_TYPE", "setVwStretchType", "integer" }, { "VW_VAR_MAX_ROW", "setvWVarMaxRow", "integer" },
				{ "VW_VAR_MAX_COLUMN", "setvWVarMaxColumn", "integer" }, { "VW_VAR_ROW", "setVwRow", "integer" }, { "VW_VAR_COLUMN", "setVwColumn", "integer" },
				{ "NO_VIDEO", "setNoVideo", "boolean" }, { "NO_I2S", "setNoI2S", "boolean" }, { "NO_USB", "setNoUsb", "boolean" }, { "NO_SOIP", "setNoSoip", "boolean" },
				{ "NO_IR", "setNoIr", "boolean" }, { "VW_VAR_MONINFO_HA", "setVwMoninfo_ha", "integer" }, { "VW_VAR_MONINFO_HT", "setVwMoninfo_ht", "integer" },
				{ "VW_VAR_MONINFO_VA", "setVwMoninfo_va", "integer" }, { "VW_VAR_MONINFO_VT", "setVwMoninfo_vt", "integer" },
				{ "V_SRC_UNAVAILABLE_TIMEOUT", "setvSrcUnavailableTimeout", null }, };

		setValues(rawDeviceData, props, false, propMethodsSetNull);
		setValues(rawDeviceData, props, true, propMethodsCheckNull);

		if (!onlyState) {
			// set v_turn_off_screen_on_pwr_save
			if (props.getProperty("V_TURN_OFF_SCREEN_ON_PWR_SAVE") != null) {
				// Only the exact texts "y" and "n" map to TRUE and FALSE; any other text gives
				// null.
				rawDeviceData.setvTurnOffScreenOnPwrSave(
						props.getProperty("V_TURN_OFF_SCREEN_ON_PWR_SAVE").equals("y") ? Boolean.TRUE : props.getProperty("V_TURN_OFF_SCREEN_ON_PWR_SAVE").equals("n") ? Boolean.FALSE : null);
			} else {
				// An absent key gives null here, while applyDeviceProperties uses FALSE for the
				// same absent setting.
				rawDeviceData.setvTurnOffScreenOnPwrSave(null);
			}
		}
	}

	/**
	 * Fills each field the device did not report with a fixed fallback, so later code and the
	 * stored Device always see a value. For example, a missing analog volume becomes "90" and a
	 * missing baud setting becomes "115200-8n1".
	 */
	private void applyDefaultValues(RawDeviceData rawDeviceData) {
		rawDeviceData.setAnalogAudioVolume(valueOrDefault(rawDeviceData.getAnalogAudioVolume(), "90"));
		rawDeviceData.setAudioSource(valueOrDefault(rawDeviceData.getAudioSource(), "auto"));
		rawDeviceData.setIpMode(valueOrDefault(rawDeviceData.getIpMode(), Utils.getString(IpMode.DEFAULT)));
		rawDeviceData.setvQualityMode(valueOrDefault(rawDeviceData.getvQualityMode(), "-1"));
		rawDeviceData.setvOutputTimingConvert(valueOrDefault(rawDeviceData.getvOutputTimingConvert(), "10000000"));
		rawDeviceData.setvWRotate(valueOrDefault(rawDeviceData.getvWRotate(), "0"));
		// Stretch type is an Integer, so it is checked with Utils.checkNullEmpty directly and
		// falls back to 2.
		rawDeviceData.setVwStretchType(Utils.checkNullEmpty(rawDeviceData.getVwStretchType()) ? 2 : rawDeviceData.getVwStretchType());
		rawDeviceData.setAudioSource(valueOrDefault(rawDeviceData.getAudioSource(), "auto"));
		rawDeviceData.setS0Baudrate(valueOrDefault(rawDeviceData.getS0Baudrate(), "115200-8n1"));
		rawDeviceData.setSoipFeedbackMode(valueOrDefault(rawDeviceData.getSoipFeedbackMode(), "y"));
		rawDeviceData.setBitRate(valueOrDefault(rawDeviceData.getBitRate(), "auto"));
	}

	private String valueOrDefault(String value, String defaultValue) {
		// The text "not defined", as well as a null or empty value, is replaced by the default, so
		// a dump entry with that text counts as missing.
		return !Utils.checkEquals("not defined", value) && !Utils.checkNullEmpty(value) ? value : defaultValue;
	}

	private void sendChannelResetCommands(RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {
		List<String> commands = new ArrayList<>();
		// Reset is sent only when the decoder has no audio, serial, IR, USB or video channel
		// selected at all.
		if (Utils.checkNullEmpty(rawDeviceData.getChSelectA()) &&
				Utils.checkNullEmpty(rawDeviceData.getChSelectR()) &&
				Utils.checkNullEmpty(rawDeviceData.getChSelectS()) &&
				Utils.checkNullEmpty(rawDeviceData.getChSelectU()) &&
				Utils.checkNullEmpty(rawDeviceData.getChSelectV())) {

			commands.add("e e_reconnect::NULL::z");
			commands.add("e e_stop_link");
		}

		if (!Utils.checkNullEmpty(commands)) {
			// Sent with true as the second argument and false as the fourth, unlike the other
			// command batches in this class.
			serviceManager.getTCPService().executeCommands(rawDeviceData.getIpAddress(), true, commands, false);
		}
	}

	private void applyDeviceProperties(String ipAddress, RawDeviceData rawDeviceData, boolean onlySelectChannels) throws ConnectionFailedException, CommandFailedException {
		// "gbparam dd" reads the full parameter set; the filtered form keeps only lines containing
		// "_select", which is all getAllDecoderChannels needs.
		String cmd = "gbparam dd";
		if (onlySelectChannels) {
			cmd = "gbparam dump | grep _select";
		}
		String dump = getCommandResult(ipAddress, cmd);
		// Only the channel-only read is logged, with its raw dump.
		if (cmd.equals("gbparam dump | grep _select")) {
			LogManager.logDebug("Channels for " + ipAddress + "\n" + dump);
		}

		ThunderProperties props = new ThunderProperties();
		props.loadData(dump);

		// Both the uppercase and lowercase key spellings are used as they appear in the dump. The
		// null-checked table is applied first, then the second table with false, so a setter named
		// in both would end with the second table's value.
		String[][] propCheckNull = { { "NAME", "setName", null }, { "soip_type2_token_timeout", "setSoipType2TokenTimeout", null }, { "VW_MAX_ROW", "setvWVarMaxRow", "integer" },
				{ "VW_MAX_COLUMN", "setvWVarMaxColumn", "integer" }, { "VW_ROW", "setVwRow", "integer" }, { "VW_COLUMN", "setVwColumn", "integer" },
				{ "vw_stretch_type", "setVwStretchType", "integer" }, { "VW_MONINFO_HA", "setVwMoninfo_ha", "integer" }, { "VW_MONINFO_HT", "setVwMoninfo_ht", "integer" },
				{ "VW_MONINFO_VA", "setVwMoninfo_va", "integer" }, { "VW_MONINFO_VT", "setVwMoninfo_vt", "integer" }, };
		String[][] propWithNull = { { "hdcp_always_on", "setHdcpAlwaysOn", "boolean" }, { "PROFILE", "setBitRate", null }, { "soip_feedback_hex", "setSoipFeedbackHex", "boolean" },
				{ "soip_feedback_mode", "setSoipFeedbackMode", null }, { "s0_baudrate", "setS0Baudrate", null }, { "vw_rotate", "setvWRotate", null },
				{ "a_io_select", "setAudioSource", null }, { "v_output_timing_convert", "setvOutputTimingConvert", null }, { "ast_video_quality_mode", "setvQualityMode", null },
				{ "a_analog_out_vol", "setAnalogAudioVolume", null }, { "hdcp_always_on_22", "setHdcpAlwaysOn22", "boolean" },
				{ "preview_enable", "setVideoPreviewEnabled", "boolean" }, { "v_src_unavailable_timeout", "setvSrcUnavailableTimeout", null }, { "ch_select_v", "setChSelectV", null },
				{ "ch_select_u", "setChSelectU", null }, { "ch_select_a", "setChSelectA", null }, { "ch_select_r", "setChSelectR", null }, { "ch_select_s", "setChSelectS", null },
				{ "ch_be_set_v", "setAccessOnV", "boolean" }, { "ch_be_set_u", "setAccessOnU", "boolean" }, { "ch_be_set_a", "setAccessOnA", "boolean" },
				{ "ch_be_set_r", "setAccessOnR", "boolean" }, { "ch_be_set_s", "setAccessOnS", "boolean" }, { "NO_VIDEO", "setNoVideo", "boolean" },
				{ "NO_USB", "setNoUsb", "boolean" }, { "NO_I2S", "setNoI2S", "boolean" }, { "NO_SOIP", "setNoSoip", "boolean" }, { "NO_IR", "setNoIr", "boolean" },
				{ "MULTICAST_ON", "setMulticastOn", "boolean" }, { "ip_mode", "setIpMode", null }, };

		setValues(rawDeviceData, props, true, propCheckNull);
		setValues(rawDeviceData, props, false, propWithNull);

		// set v_turn_off_screen_on_pwr_save
		if (props.getProperty("v_turn_off_screen_on_pwr_save") != null) {
			rawDeviceData.setvTurnOffScreenOnPwrSave(
					props.getProperty("v_turn_off_screen_on_pwr_save").equals("y") ? Boolean.TRUE : props.getProperty("v_turn_off_screen_on_pwr_save").equals("n") ? Boolean.FALSE : null);
		} else {
			rawDeviceData.setvTurnOffScreenOnPwrSave(Boolean.FALSE);
		}
	}

	@Override
	public void getTimingInfoData(String ipAddress, RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {
		String dump = getCommandResult(ipAddress, "cat /sys/devices/platform/videoip/timing_info");
		// The sysfs output is split into lines and key/value pairs on ':'; the keys "Capture
		// Windows", "Scan Mode" and "HDCP" are read from the result.
		Map<String, String> properties = Utils.decodeMap(dump, ":", "\n");

		rawDeviceData.setCaptureWindows(properties.get("Capture Windows"));
		rawDeviceData.setScanMode(properties.get("Scan Mode"));
		// HDCP counts as on only when the value equals "[ON]", ignoring case; any other text or a
		// missing value gives false.
		rawDeviceData.setHdcp(Utils.checkEqualsIgnoreNullAndCase(properties.get("HDCP"), "[ON]"));
	}

	private void fetchVideoMute(String ipAddress, RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {

		String data = getCommandResult(ipAddress, "cat /sys/devices/platform/display/screen_off");
		// Only "enable", after trimming and ignoring case, counts as muted; any other output
		// clears the mute flag.
		if (Utils.checkEqualsIgnoreNullAndCase(data.trim(), "enable")) {
			rawDeviceData.setVideoMute(true);
		} else {
			rawDeviceData.setVideoMute(false);
		}
	}

	@Override
	public String getEncoderEdid(String ipAddress) throws ConnectionFailedException, CommandFailedException {
		String data = getCommandResult(ipAddress, "cat /sys/devices/platform/videoip/edid_cache");
		if (!Utils.checkNullEmpty(data)) {
			// Pipes become spaces, then all whitespace is removed and the text uppercased, so "00
			// ff|ff" becomes "00FFFF".
			data = data.replace('|', ' ').replaceAll("\\s", "").toUpperCase();
			// Accepted only if it starts with the fixed 8-byte EDID header; otherwise null is
			// returned.
			if (data.startsWith("00FFFFFFFFFFFF00")) {
				return data;
			}
		}
		return null;
	}

	private void applyMonitorEdid(String ipAddress, RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {
		String data = getCommandResult(ipAddress, "cat /sys/devices/platform/display/monitor_edid");
		// Cleared first so that a missing or invalid monitor EDID leaves null instead of an EDID
		// from an earlier read.
		rawDeviceData.setEdid(null);
		if (!Utils.checkNullEmpty(data)) {
			data = data.replace('|', ' ').replaceAll("\\s", "").toUpperCase();
			if (data.startsWith("00FFFFFFFFFFFF00")) {
				rawDeviceData.setEdid(data);
			}
		}
	}

	private void fetchFrameConverter(String ipAddress, RawDeviceData rawDeviceData) throws ConnectionFailedException, CommandFailedException {
		if (rawDeviceData.isHost()) {
			String frameRateControl = getCommandResult(ipAddress, "cat /sys/devices/platform/videoip/frame_rate_control");
			// The output uses '=' between key and value; the "frame rate control" entry is
			// converted to an int.
			Map<String, String> properties = Utils.decodeMap(frameRateControl, "=", "\n");
			rawDeviceData.setFrameConverter(Utils.getInt(properties.get("frame rate control")));
		}
	}

	public List<RawDeviceData> getAllDecoderChannelsOld(String controllerIp, List<Device> affectedDecoders) throws ConnectionFailedException, CommandFailedException {

		// Asks the controller for all non-host nodes with their state, MAC and the five channel
		// selections, then parses them with channels included.
		String deviceData = getCommandResult(controllerIp,
				"node_query --json --match_key IS_HOST=n --get_key STATE --get_key MY_MAC --get_key CH_SELECT_V --get_key CH_SELECT_A --get_key CH_SELECT_U --get_key CH_SELECT_R --get_key CH_SELECT_S");
		if (deviceData != null) {
			return parseNodeQueryResult(deviceData, true);
		}
		return null;
	}

	@Override
	public List<RawDeviceData> getAllDecoderChannels(String controllerIp, List<Device> affectedDecoders) throws ConnectionFailedException, CommandFailedException {
		// With no list given, every device known to the data service is checked; the copy is taken
		// so that the stream works on a separate list.
		List<Device> devices = affectedDecoders;

		if (devices == null) {
			devices = new ArrayList<>(getDataService().getDevices());
		}
		List<RawDeviceData> rawDeviceDataList = Collections.synchronizedList(new ArrayList<>());

		// Devices are read in parallel, so results go into a synchronized list whose order follows
		// completion order.
		devices.parallelStream().forEach((device) -> {
			// Only connected decoders are read; hosts and offline devices are left out of the
			// result.
			if (device.isDecoder() && device.isConnected()) {
				RawDeviceData rawDeviceData = new RawDeviceData();
				try {
					// Starts from the stored data so fields absent from the filtered dump keep
					// their last known values.
					BeanUtils.copyProperties(rawDeviceData, device.getRawDeviceData());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Prefix, MAC and IP are set after the copy so the current Device values win over
				// the stored copy.
				rawDeviceData.setMulticastPrefix(getConfigService().getStringValue("multicast.rangeStart"));
				rawDeviceData.setMacAddress(device.getMacAddress());
				rawDeviceData.setIpAddress(device.getIpAddress());
				String ipAddress = rawDeviceData.getIpAddress();
				try {
					applyDeviceProperties(ipAddress, rawDeviceData, true);
				} catch (Exception ex) {
					LogManager.logDebug("Failed to get data", ex);
				}
				// The device is added even when its channel read failed, carrying its stored
				// values.
				rawDeviceDataList.add(rawDeviceData);
			}
		});
		return rawDeviceDataList;
	}

	public static void main(String[] args) throws Exception {
		long startTime;
		Socket tcpSocket;
		Socket currSocket;
		OutputStream outstr;
		startTime = System.currentTimeMillis();
		tcpSocket = new Socket();
		InetSocketAddress ipAddress = new InetSocketAddress("172.30.20.117", 4998);
		try {
			tcpSocket.connect(ipAddress, 1000);
		} catch (SocketTimeoutException s) {
			LogManager.logError("Error creating socket", s);
		}
		currSocket = tcpSocket;
		outstr = currSocket.getOutputStream();
		outstr.write("setstate,3:1,1\r".getBytes());
	}

	@Override
	public void updateSerialInterfaceSettings(String ipAddress, SoipFeedbackMode soipFeedbackMode, SoipProtocol soipProtocol, SoipParity soipParity, int baudRate, int dataBits, int stopBits,
			int soipTokenTimeout, boolean feedbackModeChanged) throws ConnectionFailedException, CommandFailedException {

		List<String> cmds = new ArrayList<>();
		// The feedback mode key is written only when it changed; CONTROL maps to "y" and every
		// other mode to "n".
		if (feedbackModeChanged) {
			cmds.add(String.format("gbparam s %s %s", "soip_feedback_mode", soipFeedbackMode.equals(SoipFeedbackMode.CONTROL) ? "y" : "n"));
		}
		// Builds baud-databits, the first letter of the parity's text in lowercase, then stop
		// bits. For example, 115200, 8 data bits, a parity whose text begins with N and 1 stop bit
		// give "115200-8n1 ", the same format as the baud default.
		String attrValue = Utils.getString(baudRate) + "-" + Utils.getString(dataBits) + "" + soipParity.toString().toLowerCase().substring(0, 1) + Utils.getString(stopBits) + " ";
		// A protocol other than ASCII appends "y"; ASCII or a null protocol appends "n".
		attrValue += (!Utils.checkNullEmpty(soipProtocol) && !soipProtocol.equals(SoipProtocol.ASCII) ? "y" : "n");
		cmds.add("save_soip_feedback.sh " + attrValue);

		executeCommands(ipAddress, false, cmds, true);
	}

	@Override
	public String joinOrLeaveDevice(String ipAddress, String command) throws ConnectionFailedException, CommandFailedException {
		String result = "";
		// An empty or null command sends nothing and returns an empty string.
		if (!Utils.checkNullEmpty(command)) {
			LogManager.logDebug("Receiver ip address : " + ipAddress);
			result = executeCommand(ipAddress, false, new String[] { command });
		}
		return result;
	}

	@Override
	public String executeDeviceStatusCommand(String ipAddress, List<String> commands) throws ConnectionFailedException, CommandFailedException {
		String result = "";
		if (!Utils.checkNullEmpty(commands)) {
			// Each command runs as its own call, so only the result of the last command is
			// returned.
			for (String command : commands) {
				result = executeCommand(ipAddress, false, false, new String[] { command });
			}
		}
		return result;
	}

	@Override
	public void saveDeviceResolution(String ipAddress, String resolutionCommandValue, boolean updateMode) throws ConnectionFailedException, CommandFailedException {
		List<String> commands = new ArrayList<>();
		if (updateMode) {
			// With updateMode the resolution commands are preceded by this video-wall event.
			commands.add("e e_vw_enable_0_0_0_0");
		}
		if (!Utils.checkNullEmpty(resolutionCommandValue)) {
			commands.add(String.format("gbparam s %s %s", "v_output_timing_convert", resolutionCommandValue));
			commands.add(String.format("echo %s > /sys/devices/platform/videoip/output_timing_convert", resolutionCommandValue));
		}
		if (!Utils.checkNullEmpty(commands)) {
			String result = executeCommands(ipAddress, false, commands, true);
			// Any non-empty output is treated as a failure and thrown as the exception message.
			if (!Utils.checkNullEmpty(result)) {
				throw new CommandFailedException(result);
			}
		}
	}

	@Override
	public void changeMode(String ipAddress) throws ConnectionFailedException, CommandFailedException {
		// The same event that saveDeviceResolution sends with updateMode, sent alone; any output
		// counts as a failure.
		String result = executeCommand(ipAddress, false, new String[] { "e e_vw_enable_0_0_0_0" });
		if (!Utils.checkNullEmpty(result)) {
			throw new CommandFailedException(result);
		}
	}

	@Override
	public void executeDisplayControlCommand(String ipAddress, DisplayControlState state, DisplayControlMethod method, String command, String soipParams)
			throws ConnectionFailedException, CommandFailedException, AppException {
		String commandString = null;
		// For CEC, only the ON and OFF states map to a command; any other state sends nothing.
		if (method.equals(DisplayControlMethod.CEC)) {
			if (state.equals(DisplayControlState.ON)) {
				commandString = "e e_cec_one_touch_play";
			} else if (state.equals(DisplayControlState.OFF)) {
				commandString = "e e_cec_system_standby";
			}
		} else if (method.equals(DisplayControlMethod.RS232)) {
			// Both values are escaped for double quotes; String.valueOf turns a null into the text
			// "null", which is sent as is.
			commandString = String.format("soip2 -d /dev/ttyS0 -b \"%s\" -s \"%s\"", escapeDoubleQuoted(String.valueOf(soipParams)), escapeDoubleQuoted(String.valueOf(command)));
		}
		if (!Utils.checkNullEmpty(commandString)) {
			LogManager.logDebug(commandString);
			String result = executeCommand(ipAddress, false, new String[] { commandString });
			LogManager.logDebug(result);
			// Output is checked for the text "ERR:"; other output is logged but accepted.
			if (!Utils.checkNullEmpty(result) && result.contains("ERR:")) {
				throw new AppException(result);
			}
		}
	}

	@Override
	public void executeIdentifyOnCommand(String ipAddress, String deviceName) throws ConnectionFailedException, CommandFailedException, AppException {

		// Sets the text and style through exported environment variables, then runs the two
		// scripts in the same shell line so they see those variables. The device name is escaped
		// before quoting.
		String result = executeCommand(ipAddress, false, new String[] { String.format(
				"export OSD_MAX_Y_SIZE=200;export OSD_STR=\"%s\";export OSD_FONT_SIZE=30;export OSD_FONT_COLOR=\"0xFFFFFFFF\";export OSD_TRANSPARENT=31; osd_on.sh;osd_position.sh 5 0 0",
				escapeDoubleQuoted(String.valueOf(deviceName))) });
		if (!Utils.checkNullEmpty(result) && result.contains("ERR:")) {
			throw new AppException(result);
		}
	}

	/**
	 * Escapes the characters that the shell interprets inside a double quoted
	 * string, so the value is passed on literally.
	 */
	private static String escapeDoubleQuoted(String value) {
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again. For example, a"b$c becomes a\"b\$c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	@Override
	public void executeIdentifyOffCommand(String ipAddress) throws ConnectionFailedException, CommandFailedException, AppException {
		// Turns the identify overlay off; output containing "ERR:" raises AppException.
		String result = executeCommand(ipAddress, false, new String[] { "osd_off.sh 0" });
		if (!Utils.checkNullEmpty(result) && result.contains("ERR:")) {
			throw new AppException(result);
		}
	}

	@Override
	public void executeMulticastIpCommand(String ipAddress, Integer value) throws ConnectionFailedException, CommandFailedException {
		// Writes the prefix with "gbparam w" and then runs "gbparam save ro" in the same line;
		// this is the one command here sent with true as the second argument.
		executeCommand(ipAddress, true, new String[] { String.format("gbparam w multicast_ip_prefix %s;gbparam save ro", Utils.getString(value)) });
	}

	@Override
	public void resetDevice(String ipAddress) throws ConnectionFailedException, CommandFailedException {
		executeCommand(ipAddress, false, new String[] { "reset_to_default.sh" });
	}

	@Override
	public String executeSendSerialCommand(String ipAddress, String command) throws ConnectionFailedException, CommandFailedException {
		return executeCommand(ipAddress, false, false, new String[] { command });
	}

	@Override
	public String executeSendInfraredCommand(String ipAddress, String command) throws ConnectionFailedException, CommandFailedException {
		StringBuilder irCode = new StringBuilder();
		// Splits the code into four-character groups, so "0000006D" is sent as "0000 006D " with
		// the trailing space kept. The length must be a multiple of four, or substring throws.
		for (int i = 0; i < command.length(); i += 4) {
			irCode.append(command.substring(i, i + 4)).append(" ");
		}
		return executeCommand(ipAddress, false, false, new String[] { irCode.toString() });
	}

	@Override
	public String executeSendCecCommand(String ipAddress, String command) throws ConnectionFailedException, CommandFailedException {
		return executeCommand(ipAddress, false, false, new String[] { command });
	}

	@Override
	public boolean checkConnection(String id, String ipAddress) {
		// if basic socket connection fails no need to check any more.
		if (!super.checkConnection(id, ipAddress)) {
			return false;
		}

		try {
			// Only a failure matters: a filtered lmparam read confirms the device answers
			// commands, not just socket connections, and any exception reports it as unreachable.
			getCommandResult(ipAddress, "lmparam dump | grep STATE");
			return true;
		} catch (Exception ex) {
			LogManager.logDebug("Connection failed: " + ipAddress);
			return false;
		}
	}
}
