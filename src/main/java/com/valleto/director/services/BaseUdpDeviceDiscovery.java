/*
 * Finds devices on the network over UDP and follows their multicast status and serial-data
 * notifications; subclasses decode discovery replies through parseDevice. getDevices sends one
 * probe from a fixed local port, collects hex-encoded replies until a read times out or a reply
 * repeats, and filters and marks the resulting devices. startMulticastDisplayListener is a
 * blocking receive loop: it drops quick repeats, parses each packet with
 * parseMulticastNotificationData and hands the result to the thread executor, which calls
 * processMulticastNotification. Serial payloads are either forwarded at once or, while
 * getSerialData is polling, buffered per MAC address in deviceSerialDataMap.
 */
package com.valleto.director.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.UDPDeviceData;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.rest.RestNetworkConfig;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseUdpDeviceDiscovery extends DirectorServiceBase {

	/**
	 * One chunk of serial payload stamped with its creation time in milliseconds; getSerialData
	 * uses that stamp to discard chunks older than the serial timeout.
	 */
	public static class SerialData {
		
		@Override
		public String toString() {
			// Returns only the payload, so logging deviceSerialDataMap prints the data rather than
			// object identities.
			return this.data;
		}
		private String data;
		private int dataType;
		private Long timestamp;
		public SerialData(final int dataType, final String data) {
			this.dataType = dataType;
			this.data = data;
			this.timestamp = System.currentTimeMillis();
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
		public int getDataType() {
			return dataType;
		}
		public void setDataType(int dataType) {
			this.dataType = dataType;
		}
		public Long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(Long time) {
			this.timestamp = time;
		}
	}
	/**
	 * A parsed multicast message. The constants are message ids as hex text with leading zeros
	 * stripped, so the id field "00001003" matches MESSAGE_DECODER_STATUS.
	 */
	public static class NotificationData {

		public static final String MESSAGE_DECODER_STATUS = "1003";
		public static final String MESSAGE_ENCODER_STATUS = "1002";
		public static final String MESSAGE_SERIAL_DATA = "2001";
		private String messageType;
		private String ipAddress;
		private String macAddress;
		private String notificationType;
		private SerialData serialData;

		/**
		 * True only when the status byte of a decoder or encoder message is 1; serial messages
		 * leave it false.
		 */
		private boolean status;
		public String getMessageType() {
			return messageType;
		}
		public void setMessageType(String type) {
			this.messageType = type;
		}
		
		public SerialData getSerialData() {
			return serialData;
		}
		public void setSerialData(SerialData data) {
			this.serialData = data;
		}
		public String getIpAddress() {
			return ipAddress;
		}
		public void setIpAddress(String ipAddress) {
			this.ipAddress = ipAddress;
		}
		public String getMacAddress() {
			return macAddress;
		}
		public void setMacAddress(String macAddress) {
			this.macAddress = macAddress;
		}
		public String getNotificationType() {
			return notificationType;
		}
		public void setNotificationType(String notificationType) {
			this.notificationType = notificationType;
		}
		public boolean getStatus() {
			return status;
		}
		public void setStatus(boolean value) {
			this.status = value;
		}
	}
	/**
	 * This field and the next one, together with lastMulticastIp, let the listener drop an
	 * identical packet from the same sender within 100 ms of the last accepted one.
	 */
	protected String lastMulticastMessage = null;
	protected long lastMulticastTime = 0L;
	/**
	 * Last device count that was logged, so the count is logged only when it changes.
	 */
	protected int udpDevicesCount = 0;
	/**
	 * While true, updateSerialData buffers incoming serial data for getSerialData instead of
	 * forwarding it.
	 */
	protected boolean serialResultWaiting = false;

	private String lastMulticastIp = null;

	/**
	 * Keyed by MAC address; check-then-add and read-then-clear sequences lock the map itself so
	 * they stay atomic across threads.
	 */
	protected Map<String, List<SerialData>> deviceSerialDataMap = Collections.synchronizedMap(new HashMap<String, List<SerialData>>());

	public BaseUdpDeviceDiscovery() {
	}

	/**
	 * Receives the reply as lowercase hex text (two characters per byte) with the sender IP
	 * already set, and must fill the model, since getDevices keeps only models listed in
	 * validModels.
	 */
	public abstract void parseDevice(UDPDeviceData device, String receivedData);

	/**
	 * Synchronized so only one caller binds the fixed local port at a time. Returns null when no
	 * reply arrived or a non-bind error was logged; a BindException is rethrown so callers learn
	 * the port is busy. onlyStatus only suppresses logging of devices with other models.
	 */
	public synchronized List<UDPDeviceData> getDevices(final boolean onlyStatus) throws BindException {

		List<UDPDeviceData> devices = null;
		DatagramSocket socket = null;
		try {

			RestNetworkConfig networkConfig = DirectorServiceManager.getInstance().getNetworkService().getNetworkConfig();
			// Binds to the secondary address when one is configured, so the probe leaves through
			// that interface.
			if (!Utils.checkNullEmpty(networkConfig.getIp2())) {
				socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(networkConfig.getIp2()), DirectorConstants.UDP_LOCAL_PORT));
			} else {
				socket = new DatagramSocket(DirectorConstants.UDP_LOCAL_PORT);
			}

			InetAddress inetAddress = InetAddress.getByName(getConfigService().getStringValue("devices.discoveryAddress"));
			byte[] outData = new byte[8];
			Arrays.fill(outData, (byte)0);

			DatagramPacket sendPkt = new DatagramPacket(outData, outData.length, inetAddress, getConfigService().getIntValue("devices.discoveryPort"));
			socket.send(sendPkt);
			// The timeout applies to each receive, so collection lasts as long as replies keep
			// arriving within udpWaitTimeout milliseconds of each other.
			socket.setSoTimeout(getConfigService().getIntValue("devices.udpWaitTimeout"));
			Set<String> dataset = new HashSet<String>();

			do {
				try {
					UDPDeviceData device = new UDPDeviceData();

					byte[] inData = new byte[1024];
					DatagramPacket packet = new DatagramPacket(inData, inData.length);
					socket.receive(packet);
					// The list is created on the first packet, which is why a quiet network yields
					// null rather than an empty list.
					if (devices == null) {
						devices = new ArrayList<UDPDeviceData>();
					}

					// Only the received length is copied; bytes 0x0A 0xFF become "0aff".
					byte[] byteData = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), packet.getOffset(), byteData, 0, packet.getLength());
					String receivedData = Hex.encodeHexString(byteData);

					// A reply identical to an earlier one ends collection entirely, treating it as
					// the start of a repeated round.
					if (dataset.contains(receivedData)) {
						break;
					}
					dataset.add(receivedData);
					device.setIpAddress(packet.getAddress().getHostAddress());

					parseDevice(device, receivedData);

					List<String> validModels = getConfigService().getListValue("validModels");

					// Out-of-range devices are still kept; only their status changes.
					if (!getDataService().checkIpRange(device.getIpAddress())) {
						device.setStatus(DeviceStatus.OUT_OF_RANGE);
					}
					
					if (validModels.contains(device.getModel())) {
						devices.add(device);
					} else if (!onlyStatus) {
						LogManager.logDebug("Found other device on network: " + device.getIpAddress());
					}

				} catch (java.net.SocketTimeoutException e) {
					// A read timeout is the normal end of collection.
					socket.close();
					break;
				}
			} while (!socket.isClosed());
			if (!socket.isClosed()) {
				socket.close();
			}

		} catch (BindException be) {
			throw be;
		} catch (Exception e) {
			LogManager.logError("Error in getting UDP devices Info", e);
		}

		// Covers the exception paths that skipped the close inside the try block.
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}

		if (devices != null && devices.size() != udpDevicesCount) {
			LogManager.logDebug("UDP Devices: " + devices.size());
			udpDevicesCount = devices.size();
		}
		
		// Runs after the status changes above, so a duplicate IP overrides OUT_OF_RANGE.
		markDuplicateIps(devices);
		
		return devices;
	}
	
	private void markDuplicateIps(List<UDPDeviceData> devices) {
		if (devices == null) {
			return;
		}
		Set<String> duplicateIps = new HashSet<String>();
		Set<String> uniqueIps = new HashSet<String>();
		for (UDPDeviceData device : devices) {
			if (uniqueIps.contains(device.getIpAddress())) {
				duplicateIps.add(device.getIpAddress());
			} else {
				uniqueIps.add(device.getIpAddress());
			}
		}
		for (UDPDeviceData device : devices) {
			if (duplicateIps.contains(device.getIpAddress())) {
				device.setStatus(DeviceStatus.ERROR);
			}
		}
	}

	/**
	 * Blocks the calling thread; the local socket is not closed inside the loop, so it runs until
	 * a non-timeout exception is logged below.
	 */
	public void startMulticastDisplayListener() {
		try {

			LogManager.logDebug("Starting multicast listener");
			// A unicast (e.g. loopback) notification address is only listened on, not joined.
			InetAddress group = Inet4Address.getByName(getConfigService().getStringValue("devices.notificationAddress"));
			MulticastSocket socket = new MulticastSocket(getConfigService().getIntValue("devices.notificationPort"));
			if (group.isMulticastAddress()) {
				socket.joinGroup(group);
			}
			RestNetworkConfig networkConfig = DirectorServiceManager.getInstance().getNetworkService().getNetworkConfig();
			// When a secondary address is configured, the group is also joined on that interface.
			if (group.isMulticastAddress() && !Utils.checkNullEmpty(networkConfig.getIp2())) {
				NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(networkConfig.getIp2()));
				socket.joinGroup(new InetSocketAddress(group, socket.getLocalPort()), nif);
			}
			// Read timeouts are caught below and followed by a two-second sleep, so the license
			// check runs again at least every few seconds while the network is quiet.
			socket.setSoTimeout(2000);
			do {
				try {

					boolean isValidLicense = DirectorServiceManager.getInstance().getLicenseService().isValidLicense();
					
					// No packets are read while the license is invalid; the check repeats every
					// second.
					while (!isValidLicense) {
						Thread.sleep(1000L);
						isValidLicense = DirectorServiceManager.getInstance().getLicenseService().isValidLicense();
					}
					
					byte[] inData = new byte[1024];
					final DatagramPacket packet = new DatagramPacket(inData, inData.length);
					socket.receive(packet);
					byte[] byteData = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), packet.getOffset(), byteData, 0, packet.getLength());

					String receivedData = Hex.encodeHexString(byteData).trim();
					LogManager.logDebug(String.format("Received multicast data '%s': %s", packet.getAddress().getHostAddress(), receivedData));

					// lastMulticastTime moves only on accepted packets, so repeats every 80 ms are
					// accepted at 0 ms, dropped at 80 ms, accepted at 160 ms, and so on.
					if (Utils.checkEquals(lastMulticastMessage, receivedData) && 
							Utils.checkEquals(lastMulticastIp, packet.getAddress().getHostAddress()) &&
							System.currentTimeMillis() - lastMulticastTime <= 100L) {
						continue;
					}
					lastMulticastTime = System.currentTimeMillis();
					lastMulticastMessage = receivedData;
					lastMulticastIp = packet.getAddress().getHostAddress();

					// Parsing stays on the listener thread; processing goes to the executor so the
					// receive loop is not held up.
					final NotificationData notificationData = parseMulticastNotificationData(packet.getAddress().getHostAddress(), receivedData);
					
					if (notificationData != null) {
						serviceManager.getThreadExecutor().execute(new Runnable() {

							@Override
							public void run() {
								processMulticastNotification(notificationData);
							}
						});
					}
					
				} catch (java.net.SocketTimeoutException e) {
					Thread.sleep(2000L);
				}
			} while (!socket.isClosed());
			if (!socket.isClosed()) {
				socket.close();
			}

		} catch (Exception e) {
			LogManager.logError("Error in getting display notifications", e);
		}
	}

	/**
	 * Lets the device service reconcile the sender IP by MAC first. Status messages go to
	 * notifyDeviceUpdate; any other type, which the parser limits to serial data, goes to
	 * updateSerialData.
	 */
	public void processMulticastNotification(final NotificationData notificationData) {
		DirectorServiceManager.getInstance().getDeviceService().checkAndUpdateDeviceIpAddress(notificationData);
		if (notificationData.getMessageType().equals(NotificationData.MESSAGE_DECODER_STATUS) || notificationData.getMessageType().equals(NotificationData.MESSAGE_ENCODER_STATUS)) {
			notifyDeviceUpdate(notificationData);
		} else {
			updateSerialData(notificationData);
		}		
	}
	
	/**
	 * Indices passed to the helpers are byte offsets, doubled internally for the hex text. Bytes
	 * 0-3 hold the message length, 4-7 the id, 24-27 the name length (which counts its own four
	 * bytes), and the name starts at byte 28. Anything shorter than 49 bytes, with an unknown id,
	 * or throwing during parsing yields null.
	 */
	protected NotificationData parseMulticastNotificationData(String ipAddress, String receivedData) {
		try {			
			if (receivedData == null || receivedData.length() < 98) {
				return null;
			}
			int messageLength = convertHexToInt(receivedData, 0, 4);
			if (receivedData.length() < messageLength * 2) {
				LogManager.logDebug("Truncated multicast message received");
				return null;
			}
			// Discards any bytes past the declared message length.
			receivedData = receivedData.substring(0, messageLength * 2);
			String messageId = receivedData.substring(8, 16);
			messageId = StringUtils.stripStart(messageId, "0");
			if (!messageId.equals(NotificationData.MESSAGE_DECODER_STATUS) && !messageId.equals(NotificationData.MESSAGE_ENCODER_STATUS) && !messageId.equals(NotificationData.MESSAGE_SERIAL_DATA)) {
				return null;
			}
			
			int nameLength = convertHexToInt(receivedData, 24, 28);
			
			String deviceName = convertHexToStr(receivedData, 28, 28 + nameLength - 4, false);
			// Expected format: <some string>-<mac address>
			String[] tokens = deviceName.split("-");
			if (tokens.length < 2) {
				return null;
			}
			// With a name such as "a-b-c", only "b" is taken as the MAC.
			String macAddress = tokens[1];
			
			NotificationData notificationData = new NotificationData();
			notificationData.setMessageType(messageId);
			notificationData.setIpAddress(ipAddress);
			notificationData.setMacAddress(macAddress);
			notificationData.setNotificationType(messageId);
			
			if (messageId.equals(NotificationData.MESSAGE_DECODER_STATUS) || messageId.equals(NotificationData.MESSAGE_ENCODER_STATUS)) {
				
				// The single status byte follows the name, at byte 24 + nameLength.
				int status = convertHexToInt(receivedData, 28 + nameLength - 4, 28 + nameLength - 4 + 1);
				LogManager.logDebug(String.format("Notification status for '%s' '%s' is %d", messageId, macAddress, status));
				notificationData.setStatus(status == 1);
				
			} else {
				
				// The serial block is a type byte, then a four-byte length that counts itself,
				// then the data, which ends at startIndex + 1 + length. Type 1 data has its spaces
				// removed.
				int startIndex = 28 + nameLength - 4;
				int dataType = convertHexToInt(receivedData, startIndex, startIndex + 1);
				int length = convertHexToInt(receivedData, startIndex + 1, startIndex + 5);
				String data = convertHexToStr(receivedData, startIndex + 5, startIndex + 1 + length, dataType == 1);
				notificationData.setSerialData(new SerialData(dataType, data));
			}
			return notificationData;
			
		} catch (Exception ex) {
			LogManager.logDebug("Error parsing display multicast message", ex);
			return null;
		}
	}

	/**
	 * Buffered data is only read by getSerialData; it is not forwarded later.
	 */
	protected void updateSerialData(NotificationData data) {
		if (!serialResultWaiting) {
			getDeviceCommunicationService().serialDataReceived(data.getMacAddress(), data.getSerialData().getData());			
		} else {
			synchronized (deviceSerialDataMap) {
				if (deviceSerialDataMap.containsKey(data.getMacAddress()))
					deviceSerialDataMap.get(data.getMacAddress()).add(data.getSerialData());
				else
					deviceSerialDataMap.put(data.getMacAddress(), Utils.createList(data.getSerialData()));
			}
			LogManager.logDebug("Serial data map: " + deviceSerialDataMap);
		}
	}
	
	public void setSerialResultWaiting(boolean serialResultWaiting) {
		this.serialResultWaiting = serialResultWaiting;
	}
	
	/**
	 * Polls every 100 ms for up to serial_timeout milliseconds. It returns at the first poll that
	 * finds a fresh chunk for this MAC, joining all fresh chunks with no separator, so "AB" and
	 * "CD" buffered before one poll give "ABCD", while a chunk arriving after that poll is
	 * forwarded instead. Stale chunks are cleared. Returns null on timeout.
	 */
	public String getSerialData(String macAddress) {
		serialResultWaiting = true;
		long startTime = System.currentTimeMillis();
		int timeout = serviceManager.getConfigService().getIntValue("serial_timeout");
		while (System.currentTimeMillis() - startTime <= timeout)
		{
			synchronized (deviceSerialDataMap) {
				if (deviceSerialDataMap.containsKey(macAddress)) {
					List<String> validList = new ArrayList<>();
					for (SerialData val : deviceSerialDataMap.get(macAddress)) {
						if (System.currentTimeMillis() - val.getTimestamp() <= timeout) {
							validList.add(val.getData());
						}
					}
					if (!validList.isEmpty()) {
						String serialDataResult = Utils.getTokenSeparatedString(validList, "");
						deviceSerialDataMap.get(macAddress).clear();
						serialResultWaiting = false;
						return serialDataResult;
					} else {
						deviceSerialDataMap.get(macAddress).clear();
					}				
				}
			}
			Utils.threadSleep(100);
		}
		serialResultWaiting = false;
		return null;
	}

	/**
	 * Notifications for unknown MACs are ignored. An out-of-range sender only records the IP and
	 * sets both statuses to OUT_OF_RANGE. A status message that does not match the device role,
	 * such as an encoder message for a decoder, changes nothing.
	 */
	protected void notifyDeviceUpdate(final NotificationData data) {
		Device device = serviceManager.getDataService().getDeviceByMacAddress(data.getMacAddress());
		
		if (device != null) {
			boolean updateDeviceData = false;
			if (!getDataService().checkIpRange(data.getIpAddress())) {
				device.setIpAddress(data.getIpAddress());
				device.setStatus(DeviceStatus.OUT_OF_RANGE);
				device.setDisplayStatus(DisplayStatus.OUT_OF_RANGE);
				device.setLastUpdated(new Date());	
				serviceManager.getDataService().devicesUpdated();
			} else if (data.getNotificationType().equals(NotificationData.MESSAGE_DECODER_STATUS) && device.isDecoder()) {
				if (data.getStatus()) {
					device.setDisplayStatus(DisplayStatus.MONITOR_CONNECTED);
				} else {
					device.setDisplayStatus(DisplayStatus.CONNECTED);
				}
				device.setLastUpdated(new Date());	
				serviceManager.getDataService().devicesUpdated();
				updateDeviceData = true;
			} else if (data.getNotificationType().equals(NotificationData.MESSAGE_ENCODER_STATUS) && device.isEncoder()) {
				if (data.getStatus()) {
					device.setDisplayStatus(DisplayStatus.SOURCE_AVAILABLE);
				} else {
					device.setDisplayStatus(DisplayStatus.CONNECTED);
				}
				device.setLastUpdated(new Date());
				serviceManager.getDataService().devicesUpdated();
				updateDeviceData = true;
			}
			
			// For in-range devices, the new IP is stored only in this background task, just before
			// the device details are refreshed.
			if (updateDeviceData) {
				serviceManager.getThreadExecutor().execute(new Runnable() {

					@Override
					public void run() {
						device.setIpAddress(data.getIpAddress());
						serviceManager.getDeviceCommunicationService().updateDeviceDetail(data.getMacAddress(), true);
					}
				});
			}
		}
	}
	
	protected String convertIpToHex(String ip) {
		List<String> values = Utils.getValueAsList(ip, ".");
		String hex = "";
		for (String value : values) {
			hex += (Integer.toHexString(Integer.parseInt(value)).length() > 1 ? Integer.toHexString(Integer.parseInt(value)) : "0" + Integer.toHexString(Integer.parseInt(value)));
		}
		return hex;
	}

	protected String convertToIp(String valueFromIndex) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < valueFromIndex.length() - 1; i = i + 2) {
			String output = valueFromIndex.substring(i, i + 2);
			int decimal = Integer.parseInt(output, 16);
			sb.append(decimal).append(".");
		}
		return sb.substring(0, sb.lastIndexOf("."));
	}

	/**
	 * Both byte indices are inclusive: (s, 2, 3) returns hex characters 4 to 7. Returns an empty
	 * string when the text is shorter than the start offset.
	 */
	protected String getValueFromIndex(String received, int startingIndex, int endingIndex) {
		int startingPoint = startingIndex * 2;
		int endingPoint = startingPoint;
		if (received.length() > (endingPoint - 1)) {
			endingPoint += ((endingIndex - startingIndex) * 2);
			endingPoint += 2;
			return received.substring(startingPoint, endingPoint);
		}
		return "";
	}

	/**
	 * Treats each dotted part as one decimal digit position: "1.2.3" gives ((1 * 10) + 2) * 10 + 3
	 * = 123.
	 */
	protected int convertVersionToInt(String version) {
		version = version.trim();
		int ver = 0;
		List<String> val = Utils.getValueAsList(version, ".", true, true);
		for (String str : val) {
			ver = (ver * 10) + Utils.getInt(str);
		}
		return ver;
	}

	/**
	 * Not a positional conversion: it skips zero bytes and concatenates the decimal values of the
	 * other bytes as text before Utils.getInt parses it. "00000031" gives "49", the ordinary
	 * value, but "0000010a" gives "110" rather than 266, and "0100" gives "1".
	 */
	protected static Integer convertHexToInt(String hex) {
		// A Hex String
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < hex.length() - 1; i = i + 2) {
			String output = hex.substring(i, i + 2);
			if (output.equals("00")) {
				continue;
			}
			int decimal = Integer.parseInt(output, 16);
			digits.append(decimal);
		}
		return Utils.getInt(digits.toString());
	}

	/**
	 * Takes byte offsets, end exclusive, so (s, 0, 4) reads the first four bytes.
	 */
	protected static Integer convertHexToInt(String hex, int startIndex, int endIndex) {
		return convertHexToInt(hex.substring(startIndex * 2, endIndex * 2));
	}

	/**
	 * Maps each byte to one char and skips zero bytes, plus spaces (0x20) when trimInternalSpaces
	 * is set.
	 */
	protected static String convertHexToStr(String value, int startIndex, int endIndex, boolean trimInternalSpaces) {
		String hexStr = value.substring(startIndex * 2, endIndex * 2);
		StringBuilder output = new StringBuilder("");
		for (int i = 0; i < hexStr.length(); i = i + 2) {
			String str = hexStr.substring(i, i + 2);
			if (str.equals("00") || (trimInternalSpaces && str.equals("20"))) {
				continue;
			}
			output.append((char) Integer.parseInt(str, 16));
		}
		return output.toString();
	}

	/**
	 * Receives and hex-encodes packets on the fixed display group and port without using the
	 * result; like the main listener, it runs until a non-timeout exception is logged.
	 */
	protected static void testMulticastListener() {
		
		try {

			MulticastSocket socket = new MulticastSocket(DirectorConstants.DISPLAY_MULTICAST_PORT);
			socket.joinGroup(Inet4Address.getByName(DirectorConstants.DISPLAY_MULTICAST_GROUP));
			socket.setSoTimeout(2000);
			do {
				try {
					byte[] inData = new byte[1024];
					DatagramPacket packet = new DatagramPacket(inData, inData.length);
					socket.receive(packet);
					byte[] byteData = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), packet.getOffset(), byteData, 0, packet.getLength());

					Hex.encodeHexString(byteData);
				} catch (java.net.SocketTimeoutException e) {
					Thread.sleep(2000L);
				}
			} while (!socket.isClosed());
			if (!socket.isClosed()) {
				socket.close();
			}

		} catch (Exception e) {
			LogManager.logError("Error in getting UDP devices Info", e);
		}
	}
	
	/**
	 * Receive loop on the fixed local discovery port that discards each packet; it ends only when
	 * a non-timeout exception is logged.
	 */
	protected static void testUDPListener() {
		
		try {

			DatagramSocket socket = new DatagramSocket(DirectorConstants.UDP_LOCAL_PORT);
			socket.setSoTimeout(2000);
			do {
				try {
					byte[] inData = new byte[1024];
					DatagramPacket packet = new DatagramPacket(inData, inData.length);
					socket.receive(packet);
					byte[] byteData = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), packet.getOffset(), byteData, 0, packet.getLength());

					Hex.encodeHexString(byteData);
				} catch (java.net.SocketTimeoutException e) {
					Thread.sleep(2000L);
				}
			} while (!socket.isClosed());
			if (!socket.isClosed()) {
				socket.close();
			}

		} catch (Exception e) {
			LogManager.logError("Error in getting UDP devices Info", e);
		}
	}


	/**
	 * Reads a device list from a classpath JSON resource with Jackson; an IOException is printed
	 * and null is returned.
	 */
	public List<Device> loadTestData() {
		List<Device> devices = null;

		try {
			ObjectMapper mapper = new ObjectMapper();
			devices = mapper.readValue(getClass().getClassLoader().getResourceAsStream("data/thunder_devices_udp.json"), new TypeReference<List<Device>>() {
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		return devices;
	}


}
