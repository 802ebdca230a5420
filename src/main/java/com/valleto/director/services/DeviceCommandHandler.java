/*
 * Sends commands to devices looked up by MAC through serviceManager: reboot, reset, serial,
 * infrared and CEC. It also routes TCP control commands and loads JSON option and CEC code files.
 * Reboot and reset are queued on the thread executor without waiting for them. Serial commands run
 * as one Callable per device, and their results are gathered in submission order and joined with
 * spaces. Infrared and CEC loop over the devices in the calling thread and concatenate results
 * with no separator, and the isAll and isGroup flags decide whether a failure becomes result text,
 * is skipped, or stops the call.
 */
package com.valleto.director.services;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.HexUtils;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceCommandRequest;
import com.valleto.director.domains.RestDevice;
import com.valleto.director.enums.SoipProtocol;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;

public class DeviceCommandHandler extends DirectorServiceBase {
	/**
	 * Reboot the devices
	 *
	 * @param macAddresses
	 * @throws ConnectionFailedException
	 * @throws CommandFailedException
	 */
	public Boolean rebootDevices(final List<String> macAddresses)
			throws ConnectionFailedException, CommandFailedException {
		// Returns true as soon as the tasks are queued; a failed reboot is only logged for its MAC
		// and never reaches the caller.
		LogManager.logDebug("Reboot devices: " + macAddresses);
		macAddresses.forEach(macAddress -> {
			serviceManager.getThreadExecutor().execute(new Runnable() {
				public void run() {
					try {
						serviceManager.getDeviceCommunicationService().rebootDevice(macAddress);
					} catch (ConnectionFailedException | CommandFailedException e) {
						LogManager.logInfo(String.format(" Error on Rebooting device '%s''", macAddress));
					}
				}
			});
		});

		return true;

	}

	/**
	 * Resets the devices
	 *
	 * @param devices
	 * @throws ConnectionFailedException
	 * @throws CommandFailedException
	 */
	public List<RestDevice> resetDevices(final List<String> devices) throws ConnectionFailedException, CommandFailedException {
		LogManager.logDebug("Reset devices: " + devices);
		// A synchronized list is needed because worker threads add to it concurrently; it is
		// returned without waiting, so its contents grow as resets finish, and failed resets add
		// nothing.
		final List<RestDevice> restDevices = Collections.synchronizedList(new ArrayList<RestDevice>());
		devices.forEach(macAddress -> {
			serviceManager.getThreadExecutor().execute(new Runnable() {
				public void run() {
					try {
						RestDevice device = getDeviceService().resetDevice(macAddress);
						restDevices.add(device);
					} catch (ConnectionFailedException | CommandFailedException e) {
						LogManager.logDebug("Error in Device Reset", e);
					}
				}
			});

		});
		return restDevices;

	}

	public String sendSerialCommand(final DeviceCommandRequest serialData) throws ConnectionFailedException, CommandFailedException {
		final List<String> allResults = new ArrayList<String>();
		final List<String> devices = serialData.getDevices();
		String command = serialData.getCommand();
		boolean isFeedback = serialData.isFeedback();
		boolean isSendFormatHex = false;
		boolean appendCr = serialData.isAppendCr();
		boolean appendLf = serialData.isAppendLf();
		final boolean isAll = serialData.isAll();
		final String commandFormat = serialData.getCommandFormat();
		// commandFormat must be non-null here; "HEX" in any letter case selects hex mode.
		if (commandFormat.equalsIgnoreCase("HEX")) {
			isSendFormatHex = true;
		}
		// strip a trailing CR/LF from the command and turn it into append flags
		if (!Utils.checkNullEmpty(command)) {
			if (isSendFormatHex) {
				// "0D0A" is tested before "0D" and "0A" because it also ends in "0A": "AABB0D0A"
				// becomes "AABB" with both flags set, and "AABB0A" becomes "AABB" with only
				// appendLf.
				if (command.endsWith("0D0A") || command.endsWith("0d0a")) {
					command = command.substring(0, command.length() - "0d0a".length());
					appendCr = true;
					appendLf = true;
				} else if (command.endsWith("0D") || command.endsWith("0d")) {
					command = command.substring(0, command.length() - "0d".length());
					appendCr = true;
					appendLf = false;
				} else if (command.endsWith("0A") || command.endsWith("0a")) {
					command = command.substring(0, command.length() - "0a".length());
					appendCr = false;
					appendLf = true;
				}
			} else {
				// In text mode the endings are literal backslash-x escapes, so "PWR\x0D" becomes
				// "PWR" with appendCr set and appendLf cleared.
				if (command.endsWith("\\x0D\\x0A") || command.endsWith("\\x0d\\x0a")) {
					command = command.substring(0, command.length() - "\\x0d\\x0a".length());
					appendCr = true;
					appendLf = true;
				} else if (command.endsWith("\\x0D") || command.endsWith("\\x0d")) {
					command = command.substring(0, command.length() - "\\x0d".length());
					appendCr = true;
					appendLf = false;
				} else if (command.endsWith("\\x0A") || command.endsWith("\\x0a")) {
					command = command.substring(0, command.length() - "\\x0a".length());
					appendCr = false;
					appendLf = true;
				}
			}
		}
		// Non-API requests always wait for feedback. A non-empty command that HexUtils.toPureStr
		// reduces to empty is rejected before any device is contacted.
		if (!serialData.isApi()) {
			isFeedback = true;

			if (!Utils.checkNullEmpty(command))
				if (Utils.checkNullEmpty(HexUtils.toPureStr(command))) {
					return "invalid HEX data";
				}
		}

		final List<Future<String>> futureList = new ArrayList<>();
		for (String deviceMac : devices) {

			String commandStr = command;
			final Device device = serviceManager.getDataService().getDeviceByMacAddress(deviceMac);
			if (!serialData.isApi()) {

				// For non-API requests the command is converted to match the device's SoIP
				// protocol: text goes to hex for HEX devices, and hex goes through
				// Utils.convertHexCommand for ASCII devices. API commands are sent unchanged.
				if (!isSendFormatHex && device.getSoipProtocol() == SoipProtocol.HEX) {
					if (!Utils.checkNullEmpty(commandStr)) {
						commandStr = HexUtils.asciiToHex(HexUtils.toPureStr(commandStr), false, false);
					}
				}
				if (isSendFormatHex && device.getSoipProtocol() == SoipProtocol.ASCII) {
					if (!Utils.checkNullEmpty(commandStr)) {
						commandStr = Utils.convertHexCommand(commandStr);
					}
				}

			}

			// A non-empty command is sent wrapped in double quotes.
			if (!Utils.checkNullEmpty(commandStr)) {
				commandStr = "\"" + commandStr + "\"";
			}
			// Final copies let the anonymous Callable capture this iteration's values.
			final String finalCommandStr = commandStr;
			final boolean isFinalSendFormatHex = isSendFormatHex;
			final boolean finalAppendCr = appendCr;
			final boolean finalAppendLf = appendLf;
			final boolean isFinalFeedback = isFeedback;
			Future<String> future = serviceManager.getThreadExecutor().submit(
					new Callable<String>() {
						public String call() throws Exception {
							String result = null;
							try {
								result = serviceManager.getDeviceCommunicationService().sendSerialCommand(device, finalCommandStr, isFinalSendFormatHex, finalAppendCr, finalAppendLf, isFinalFeedback, serialData.isApi(), false);
								// Without feedback, a separate task reads the serial reply through
								// executeSerialCommand and pushes it to the notification service,
								// keyed by the device MAC.
								if (!isFinalFeedback) {
									serviceManager.getThreadExecutor().execute(new Runnable() {
										@Override
										public void run() {
											final String serialDataResult = executeSerialCommand(device, isFinalSendFormatHex, finalAppendCr, finalAppendLf);
											serviceManager.getNotificationService().notifySerialData(device.getMacAddress(), serialDataResult);
										}
									});
								}

							} catch (ConnectionFailedException | CommandFailedException e) {
								LogManager.logDebug("Error in send serial", e);
								// For an all-devices request that is not a group, the error
								// message becomes this device's result. Otherwise a disconnect
								// message is built and thrown, and it reaches the collector below
								// as an ExecutionException.
								if (isAll && !serialData.isGroup()) {
									return result = e.getMessage();
								} else {
									result = serviceManager.getDeviceCommunicationService().getApiString(
											"deviceDisconnected", "send", "serial", device.getName());
									LogManager.logDebug(" Device Not disconnected.. " + result);
									throw new CommandFailedException(result);
								}

							}
							return result;
						}
					}
					);
			futureList.add(future);
		}

		// Futures are awaited in submission order, so the results keep the order of the device
		// list.
		for (Future<String> future : futureList) {
			try {
				final String result = future.get();
				if (!Utils.checkNullEmpty(result)) {
					// Group requests drop results that contain the connection-failure text.
					if (serialData.isGroup() && result.contains("Device connection failed")) {
					} else {
						allResults.add(result);
					}
				}
			} catch (InterruptedException | ExecutionException e) {
				LogManager.logDebug("Error in send serial thread", e);
				// Unless isAll is set, the first failed device ends the call with its cause's
				// message and the results gathered so far are dropped; with isAll the failure is
				// skipped.
				if (!isAll) {
					return e.getCause().getMessage();
				}

			}

		}
		return Utils.getTokenSeparatedString(allResults, " ");
	}

	/**
	 * Waits (up to serial_timeout) for what the device's serial port answers to the command just
	 * sent, in hex notation for hex sends.
	 */
	String executeSerialCommand(Device device, boolean hex, boolean appendCr, boolean appendLf) {
		String data = serviceManager.getUDPService().getSerialData(device.getMacAddress());
		// Hex conversion applies only to non-empty data; null or empty data is returned as it is.
		if (hex && !Utils.checkNullEmpty(data)) {
			return HexUtils.asciiToHex(data, false, false);
		}
		return data;
	}

	/**
	 * Returns the URI json for tools API Options
	 *
	 * @return the uri options for tools API
	 * @throws IOException
	 * @throws JSONException
	 */
	public String getToolsApiOptions() throws IOException, JSONException {
		InputStream inputStr = null;

		// The JSON resource is chosen from the config, and its bytes are decoded as UTF-8.
		if (serviceManager.getConfigService().isControlUIAppOnly()) {
			inputStr = this.getClass().getResourceAsStream("/data/commands_control_ui_only.json");
		} else {
			inputStr = this.getClass().getResourceAsStream("/data/commands.json");
		}

		byte[] data = Utils.readInputStream(inputStr);

		return new String(data, "UTF-8");
	}

	public String sendInfraredCommand(DeviceCommandRequest request) throws ConnectionFailedException, CommandFailedException {
		final List<String> allResults = new ArrayList<String>();
		final List<String> devices = request.getDevices();
		final String commandData = request.getCommand();
		final boolean isAll = request.isAll();
		String result = null;
		for (String deviceMac : devices) {
			Device device = serviceManager.getDataService().getDeviceByMacAddress(deviceMac);
			try {
				result = serviceManager.getDeviceCommunicationService().sendInfraredCommand(device, commandData);
			} catch (DataException e) {
				LogManager.logDebug("Error in send ir", e);
				String disconnectResult = serviceManager.getDeviceCommunicationService().getApiString(
						"deviceDisconnected", "send", "ir", device.getName());
				// The error text is kept when the request is neither all nor group, or when it is
				// all plus group and the message lacks the device-disconnected text; every other
				// failure skips the device.
				if ((!isAll && !request.isGroup() || isAll && !e.getMessage().contains(disconnectResult) && request.isGroup() && !e.getMessage().contains(disconnectResult))) {
					result = e.getMessage();
				} else {
					continue;
				}
			}
			// result carries over between iterations and is only ever assigned, so each added
			// entry is this device's reply or error.
			allResults.add(result);
		}
		return Utils.getTokenSeparatedString(allResults, "");
	}

	public boolean compareResultData(final String data, final String stringToCompare, boolean isEquals) {
		// Either input null or empty gives false. With isEquals false the test is
		// HexUtils.isContains, and with true it is HexUtils.isEquals.
		if ((!Utils.checkNullEmpty(stringToCompare) && !Utils.checkNullEmpty(data)) && HexUtils.isContains(data, stringToCompare) && isEquals == false) {
			return true;
		} else if ((!Utils.checkNullEmpty(stringToCompare) && !Utils.checkNullEmpty(data)) && HexUtils.isEquals(data, stringToCompare) && isEquals) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Exceute any control service command received from TCP server
	 *
	 * @param command
	 * @param ipAddress
	 * @return the return result
	 */
	public String executeControlCommand(String command, String ipAddress) {
		String result = "";
		try {
			// The key check returns the command string that is then parsed; a DataException's
			// message is returned as the reply and nothing is executed.
			command = serviceManager.getSecurityKeyService().validateTCPKey(command);
		} catch (DataException e) {
			return e.getMessage();
		} catch (Exception e) {
			LogManager.logError("Error validating key", e);
			return e.getMessage();
		}
		try {
			// Any exception from parsing or handling becomes the reply text, so the method does
			// not throw.
			CommonCommandHandler handler = CommandRouter.getInstance().parseCommand(command);
			handler.setIpAddress(ipAddress);
			result = handler.handle();
			LogManager.logDebug("Result: " + result);
		} catch (Exception e) {
			LogManager.logError("Error while executing API command", e);
			result = e.getMessage();
		}
		return result;
	}

	public String sendCecCommand(DeviceCommandRequest request) throws ConnectionFailedException, CommandFailedException {
		final List<String> allResults = new ArrayList<String>();
		final List<String> devices = request.getDevices();
		String commandData = request.getCommand();
		final boolean isAll = request.isAll();
		String result = null;

		if (request.isApi()) {
			commandData = insertColons(commandData);
		}

		for (String deviceMac : devices) {
			Device device = serviceManager.getDataService().getDeviceByMacAddress(deviceMac);
			try {
				result = serviceManager.getDeviceCommunicationService().sendCecCommand(device, commandData);
			} catch (DataException e) {
				LogManager.logDebug("Error in send cec", e);
				String disconnectResult = serviceManager.getDeviceCommunicationService().getApiString(
						"deviceDisconnected", "send", "cec", device.getName());
				// Same keep-or-skip rule for errors as the infrared path above.
				if ((!isAll && !request.isGroup() || isAll && !e.getMessage().contains(disconnectResult) && request.isGroup() && !e.getMessage().contains(disconnectResult))) {
					result = e.getMessage();
				} else {
					continue;
				}
			}
			allResults.add(result);
		}
		return Utils.getTokenSeparatedString(allResults, "");
	}

	private String insertColons(String propertyValue) {
		// Existing colons are removed first. The pieces from Utils.splitString are then joined
		// with colons, so if it yields [44, AB] the result is "44:AB".
		propertyValue = Utils.replace(propertyValue, ":", "");

		List<String> list = Utils.splitString(propertyValue, 2);
		String finalString = "";
		for (String s : list) {
			// This identity check works because finalString starts as the same "" literal and
			// changes only after the first piece.
			if (finalString == "") {
				finalString = s;
			} else {
				finalString = finalString + ":" + s;
			}
		}
		return finalString;
	}

	public String sendAPICommand(Device device, String command) throws ConnectionFailedException, CommandFailedException {
		return serviceManager.getDeviceCommunicationService().sendAPICommand(device, command);
	}

	public List getCECCodes() throws IOException {
		File file = new File(serviceManager.getConfigService().getHomeDir() + File.separator + "data" + File.separator + "cecHexCode.json");
		byte[] data = null;
		String fileData = "";

		// A missing file is created empty, and an empty file yields an empty list.
		if (!file.exists()) {
			FileWriter fw = new FileWriter(file, file.exists());
			fw.close();
		}

		try {
			data = Utils.readFile(file);
			fileData = new String(data, "UTF-8");

		} catch (Exception e) {
			LogManager.logError("Error while reading cecHexCode.json : ", e);
		}

		if (Utils.checkNullEmpty(fileData)) {
			return new ArrayList<>();
		} else {
			// A non-empty file is parsed as a JSON array into a List.
			return Utils.readJson(fileData, List.class);
		}

	}

	/**
	 * Convert the command string to Hex string
	 *
	 * @param dataStr
	 *            Command string
	 * @return Hex string for the command string
	 */
	public String convertCommandStringToHex(String dataStr) {

		// Null or empty input returns null.
		if (!Utils.checkNullEmpty(dataStr)) {
			return HexUtils.asciiToHex(HexUtils.toPureStr(dataStr), false, false);
		}
		return null;
	}
}
