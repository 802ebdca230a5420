/*
 * Handles leave, which detaches decoders from a stream type. executeCommand checks the mode,
 * resolves the target to devices and keeps the decoders that the mode applies to. For each one,
 * leaveDecoder sends a leave request to the matrix service. After that, the matrix service is
 * asked once to update and announce the change for the whole set.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DeviceStreamType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LeaveCommandHandler extends DeviceCommandHandler {

	@Override
	public String executeCommand() throws DataException, ConnectionFailedException, CommandFailedException
	{
		// Read before the tokens are lower-cased, so the device or group name keeps its original
		// case.
		String decodersName = tokens[2];

		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].toLowerCase();
		}
		String mode = tokens[1];
		String response = null;

		List<String> acceptedModes = Arrays.asList("video", "audio", "ir", "serial", "usb", "all", "av", "kvm");
		if (!acceptedModes.contains(mode.toLowerCase())) {
			throw new DataException(getApiString("invalidMode", tokens[0]));
		}

		DeviceList deviceList = getDeviceList(decodersName, false);

		// Disconnected group members are dropped here, so they are skipped instead of failing
		// checkDeviceStatus later.
		if (deviceList.getType() == TargetType.GROUP)
			deviceList.setDevices(deviceList.getDevices()
				.stream()
				.filter(d -> d.isConnected())
				.collect(Collectors.toList()));
		// With a null device and "receiver", checkDeviceStatus always throws, so these target
		// types are refused with decoderNotFound or destinationNotFound.
		if (deviceList.getType() == TargetType.ALL_TX || deviceList.getType() == TargetType.ALL_RX) {
			checkDeviceStatus(decodersName, null, "receiver", mode);
		}

		List<Device> deviceToUpdate = getFilteredDecodersList(deviceList.getDevices(), mode);
		// An empty list is an error, except in serial mode for a target that is not a single
		// device, where the run continues with no decoders.
		if (deviceToUpdate.isEmpty() && !(deviceList.getType() != TargetType.DEVICE && Utils.checkEqualsIgnoreNullAndCase(mode, "serial"))) {
			checkEmptyDevices(decodersName, mode, deviceList.getType());
		}
		// Decoders are handled in parallel. A DataException from any check is thrown to the
		// caller, though other decoders may already be done. Checked failures from leaveDecoder
		// are wrapped in RuntimeException because the lambda cannot throw them.
		deviceToUpdate.parallelStream().forEach(dev -> {
			if (dev.isDecoder()) {
				checkDeviceStatus(dev.getName(), dev, "receiver", mode);
				checkIfDecoder(dev, mode);
				try {
					leaveDecoder(dev, mode, false);
				} catch (ConnectionFailedException | CommandFailedException e) {
					throw new RuntimeException(e);
				}
			}

		});
		serviceManager.getMatrixService().updateAndNotifyMatrixChanges(null, true, convertDeviceStream(mode), deviceToUpdate);
		return response;
	}

	/**
	 * Builds the map joinDevices reads for a leave: isLeave true, the decoder's MAC as receiver,
	 * and a stream plus two flags chosen by mode. av and kvm both send VIDEO and differ only in
	 * isKVM, so "kvm" gives VIDEO, isSeperateHDMIAudio false and isKVM true; plain video sets
	 * isSeperateHDMIAudio true.
	 */
	private String leaveDecoder(Device decoder, String deviceStream, boolean fetchAndSaveChannels) throws ConnectionFailedException, CommandFailedException {
		Map<String, String> map = new HashMap<>();
		map.put("receiver", decoder.getMacAddress());
		map.put("group", "ALL_DEVICES");
		map.put("isSeperateHDMIAudio", "false");
		map.put("isKVM", "false");
		map.put("isLeave", "true");
		switch (deviceStream.toLowerCase()) {
			case "video":
				map.put("stream", DeviceStreamType.VIDEO.name());
				map.put("isSeperateHDMIAudio", "true");
				map.put("isKVM", "false");
				break;
			case "audio":
				map.put("stream", DeviceStreamType.AUDIO.name());
				break;
			case "ir":
				map.put("stream", DeviceStreamType.INFRARED.name());
				break;
			case "serial":
				map.put("stream", DeviceStreamType.SERIAL.name());
				break;
			case "usb":
				map.put("stream", DeviceStreamType.USB.name());
				break;
			case "all":
				map.put("stream", DeviceStreamType.ALL.name());
				break;
			case "av":
				map.put("stream", DeviceStreamType.VIDEO.name());
				map.put("isSeperateHDMIAudio", "false");
				map.put("isKVM", "false");
				break;
			case "kvm":
				map.put("stream", DeviceStreamType.VIDEO.name());
				map.put("isSeperateHDMIAudio", "false");
				map.put("isKVM", "true");
				break;
			default:
				throw new DataException(getApiString("invalidMode", tokens[0]));
		}
		serviceManager.getMatrixService().joinDevices(map, fetchAndSaveChannels, true);
		return null;
	}

	@Override
	public String validate() {

		String validStr = null;
		// Three or more tokens pass. "leave" alone gives incomplete, "leave usb" gives
		// incompleteCommand naming usb, and "leave hdmi" gives unknownCommand.
		if (tokens.length < 3) {
			if (tokens.length == 1) {
				validStr = getApiString("incomplete", String.valueOf(getCmdType()).toLowerCase());
			} else {
				String modes = "video, audio, ir, serial, usb, all, av, kvm";
				List<String> acceptedModes = Arrays.asList(modes.split("\\s*,\\s*"));
				if (!acceptedModes.contains(tokens[1].toLowerCase())) {
					validStr = getApiString("unknownCommand", String.valueOf(getCmdType()).toLowerCase());
				} else {
					validStr = getApiString("incompleteCommand", String.valueOf(getCmdType()).toLowerCase(), tokens[1]);
				}
			}
		}
		return validStr;
	}

}
