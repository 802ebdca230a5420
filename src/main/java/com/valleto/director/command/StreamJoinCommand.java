/*
 * Handles a command of the form "<cmd> <stream> <encoder> <target> [options]" that joins one
 * encoder to one or more decoders for a given stream type, and hands "wall" commands to the video
 * wall service. validate runs the checks that can fail early and returns an error string.
 * executeCommand repeats those checks, throwing DataException, then starts the encoder's stream,
 * optionally makes other decoders leave it (exclusive), and sends one join per decoder in
 * parallel. sendJoinCommand and sendLeaveCommand turn the API stream name into the field map that
 * the matrix service's joinDevices expects. getResolutionFromApiValue turns a size keyword into
 * the resolution string carried in that map.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.enums.SoipFeedbackMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StreamJoinCommand extends DeviceCommandHandler {

	@Override
	public String executeCommand() throws DataException, ConnectionFailedException, CommandFailedException {
		// The target token is read before the tokens are lowercased, so the target keeps the case
		// the client typed; the stream type, encoder name and options below are all lowercase.
		String deviceToken = tokens[3];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].toLowerCase();
		}
		
		String streamType = tokens[1];
		String encoderName = tokens[2];
		String videoMode = "";

		String result = null;
		if (streamType.toLowerCase().equals("wall")) {
			// Video wall commands skip every check below, and the wall service's result is
			// returned as the response.
			return serviceManager.getVideoWallService().executeStandardVideoWallCommand(command.toLowerCase());
		}

		List<String> modes = Arrays.asList("video", "audio", "ir", "serial", "usb", "all", "av", "kvm");
		if (!modes.contains(streamType.toLowerCase())) {
			throw new DataException(getApiString("invalidMode", tokens[0]));
		}

		Device encoder = getDataService().getDeviceByName(encoderName);

		DeviceList deviceList = getDeviceList(deviceToken, false);

		// For a group target only members that are currently connected are kept, so offline
		// members are neither permission-checked nor joined.
		if (deviceList.getType() == TargetType.GROUP) {
			deviceList.setDevices(deviceList.getDevices().stream().filter(d -> d.isConnected()).collect(Collectors.toList()));
		}

		checkDeviceStatus(encoderName, encoder, "sender", streamType);
		checkIfEncoder(encoder, streamType);

		// ALL_TX and ALL_RX targets get a status check against the raw target token, with no
		// device object.
		if (deviceList.getType() == TargetType.ALL_TX || deviceList.getType() == TargetType.ALL_RX) {
			checkDeviceStatus(deviceToken, null, "receiver", streamType);
		}

		// A single-device target is permission-checked only when it resolved to a device; any
		// other target type checks every device in its list. The first refused pair aborts the
		// whole command before any stream is touched.
		if (deviceList.getType() == TargetType.DEVICE) {
			if (deviceList.getSoleDevice() != null) {
				boolean permitted = serviceManager.getPermissionService().checkIfPermitted(encoder.getName(),
						deviceList.getSoleDevice().getName());

				if (!permitted) {
					throw new DataException(getApiString("joinNotPermitted", tokens[0], tokens[1]));
				}
			}
		} else if (!Utils.checkNullEmpty(deviceList.getDevices())) {
			for (Device device : deviceList.getDevices()) {
				boolean permitted = serviceManager.getPermissionService().checkIfPermitted(encoder.getName(),
						device.getName());

				if (!permitted) {
					throw new DataException(getApiString("joinNotPermitted", tokens[0], tokens[1]));
				}
			}
		}

		// Serial joins need the encoder in MATRIX feedback mode; see isStreamSupported.
		if (!isStreamSupported(encoder, streamType)) {
			throw new DataException(getApiString("notSupported", tokens[0], tokens[1]));
		}

		// The encoder's stream is started and enabled once the checks above have passed, before
		// any decoder is joined to it.
		serviceManager.getMatrixService().startDeviceStreamBeforeJoin(encoder, this.convertDeviceStream(streamType));

		serviceManager.getMatrixService().enableStream(encoder.getRawDeviceData(), this.convertDeviceStream(streamType));

		// Narrows the target list to decoders for this stream type; this list drives the exclusive
		// exclusion, the join loop and the final matrix update.
		List<Device> devices = getFilteredDecodersList(deviceList.getDevices(), streamType);
		// checkEmptyDevices decides whether an empty decoder list is an error. If it returns
		// normally, no join is sent, but the matrix update at the end still runs with the empty
		// list.
		if (devices.isEmpty()) {
			checkEmptyDevices(deviceToken, streamType, deviceList.getType());
		}

		// Options follow the target, and tokens[4] must be exclusive, auto, original or size. The
		// checks below accept "auto|original [exclusive]", "size <mode> [exclusive]" and
		// "exclusive auto|original|size ...". For example, "<cmd> video tx1 rx1 size 1080p60
		// exclusive" passes, while "<cmd> video tx1 rx1 auto size" fails because the token after
		// auto must be exclusive.
		if (tokens.length > 4) {
			List<String> params = Arrays.asList("exclusive", "auto", "original", "size");
			if (!Utils.containsIgnoreCase(params, tokens[4])) {
				throw new DataException(getApiString("invalidParameter", tokens[0], tokens[1]));
			}

			if (Arrays.asList("auto", "original").contains(tokens[4].toLowerCase()) && tokens.length > 5 && !Utils.checkEqualsIgnoreNullAndCase(tokens[5], "exclusive")) {
				throw new DataException(getApiString("invalidParameter", tokens[0], tokens[1]));
			}

			if (Utils.checkEqualsIgnoreNullAndCase(tokens[4], "size") && tokens.length > 6 && !Utils.checkEqualsIgnoreNullAndCase(tokens[6], "exclusive")) {
				throw new DataException(getApiString("invalidParameter", tokens[0], tokens[1]));
			}

			if (Utils.checkEqualsIgnoreNullAndCase(tokens[4], "exclusive") && tokens.length > 5 && !Arrays.asList("auto", "original", "size").contains(tokens[5].toLowerCase())) {
				throw new DataException(getApiString("invalidParameter", tokens[0], tokens[1]));
			}
			
			// exclusive join: other decoders showing this encoder leave it first
			if ((Utils.checkEqualsIgnoreNullAndCase(tokens[4], "exclusive") || (tokens.length > 5 && Utils.checkEqualsIgnoreNullAndCase(tokens[5], "exclusive")) || tokens.length > 6 && Utils.checkEqualsIgnoreNullAndCase(tokens[6], "exclusive"))
					&& deviceList.getType() != TargetType.ALL) {
				// Takes every decoder of this stream type (only connected ones when the target is
				// a group), minus the decoders about to be joined. Each of them is asked to leave
				// this encoder on every stream that getStreamsByConnectedDevices reports. A target
				// of type ALL skips this step.
				List<Device> decodersList = getFilteredDecodersList(getDataService().getDecoders(), streamType);
				if (deviceList.getType() == TargetType.GROUP) {
					decodersList = decodersList.stream().filter(d -> d.isConnected()).collect(Collectors.toList());
				}
				removeConnectedDecoders(decodersList, devices);
				
				// Leaves run in parallel. A checked failure is rethrown as RuntimeException
				// because the lambda cannot throw it, and it aborts the command before any join,
				// though other leaves may already have been sent.
				decodersList.parallelStream().forEach(decoder -> {
					List<String> streams = getStreamsByConnectedDevices(decoder, streamType, encoder.getMacAddress());
					for (String stream : streams) {
						try {
							sendLeaveCommand(encoder, decoder, stream, false, true);
						} catch (ConnectionFailedException | CommandFailedException e) {
							throw new RuntimeException(e);
						}
					}
				});
			}

			// auto and original may sit at tokens[4] or, after exclusive, at tokens[5]; a size
			// keyword takes its mode from the next token. The case-sensitive checkEquals calls
			// work because every token was lowercased at the start.
			if (Utils.checkEqualsIgnoreNullAndCase(tokens[4], "auto") || (tokens.length > 5 && Utils.checkEqualsIgnoreNullAndCase(tokens[5], "auto"))) {
				videoMode = "auto";
			} else if (Utils.checkEqualsIgnoreNullAndCase(tokens[4], "original") || (tokens.length > 5 && Utils.checkEqualsIgnoreNullAndCase(tokens[5], "original"))) {
				videoMode = "original";
			} else if (tokens.length > 5 && Utils.checkEquals(tokens[4], "size")) {
				// Only these seven modes are accepted, so sizes such as 1080p30 that
				// getResolutionFromApiValue also maps are rejected by this command. For example,
				// "size 720p50" sets videoMode to "720p50", which is later sent as "1280x720x50".
				if (!Arrays.asList("auto", "original", "2160p30", "1080p60", "1080p50", "720p60", "720p50").contains(tokens[5])) {
					throw new DataException(getApiString("invalidModeError", tokens[0], tokens[1], tokens[5]));
				}
				videoMode = tokens[5];
			} else if (tokens.length > 6 && Utils.checkEquals(tokens[5], "size")) {
				if (!Arrays.asList("auto", "original", "2160p30", "1080p60", "1080p50", "720p60", "720p50").contains(tokens[6])) {
					throw new DataException(getApiString("invalidModeError", tokens[0], tokens[1], tokens[6]));
				}
				videoMode = tokens[6];
			}
		}
		
		// Effectively final copy, so the parallel lambda below can read the chosen mode.
		String innerVideoMode = videoMode;
		// Each decoder is status-checked and joined on its own worker thread. The first failure,
		// whether a DataException or a wrapped connection or command failure, propagates out of
		// forEach, and joins already sent are not undone.
		devices.parallelStream().forEach(device -> {
			checkDeviceStatus(device.getName(), device, "receiver", streamType);
			checkIfDecoder(device, streamType);

			// Auto scaling needs a connected monitor on every decoder for stream types that carry
			// video. With no auto option, innerVideoMode is "" or another mode, and this check is
			// skipped.
			if (Arrays.asList("video", "all", "av", "kvm").contains(streamType.toLowerCase()) && Utils.checkEqualsIgnoreNullAndCase(innerVideoMode, "auto")
					&& device.getDisplayStatus() != DisplayStatus.MONITOR_CONNECTED) {
				throw new DataException(getApiString("monitorNotDetected", tokens[0], tokens[1]));
			}

			try {
				// When no mode option was given, the empty mode maps to null here.
				sendJoinCommand(encoder, device, streamType, false, getResolutionFromApiValue(innerVideoMode));
			} catch (ConnectionFailedException | CommandFailedException e) {
				throw new RuntimeException(e);
			}
		});

		// Runs once, after all joins have been sent, with the filtered decoder list.
		serviceManager.getMatrixService().updateAndNotifyMatrixChanges(encoder, true, this.convertDeviceStream(streamType), devices);

		// A successful join returns null.
		return result;
	}

	/**
	 * Maps a size keyword to "WIDTHxHEIGHTxRATE", e.g. "1080p50" to "1920x1080x50"; "auto" is kept
	 * as is and "original" is sent as "0". Any other value, including the empty string, returns
	 * null, and a null argument makes the string switch throw NullPointerException.
	 */
	public static String getResolutionFromApiValue(String scaler) {
		
		switch (scaler) {
			case "auto":
				return "auto";

			case "original":
				return "0";

			case "2160p30":
				return "3840x2160x30";

			case "2160p25":
				return "3840x2160x25";

			case "2160p24":
				return "3840x2160x24";

			case "1080p60":
				return "1920x1080x60";

			case "1080p50":
				return "1920x1080x50";

			case "1080p30":
				return "1920x1080x30";

			case "1080p25":
				return "1920x1080x25";

			case "1080p24":
				return "1920x1080x24";

			case "720p60":
				return "1280x720x60";

			case "720p50":
				return "1280x720x50";

			case "720p30":
				return "1280x720x30";

			case "720p25":
				return "1280x720x25";

		}

		return null;
	}

	/**
	 * Maps the API stream name, ignoring case, to the DeviceStreamType used by the matrix service.
	 * "videokvm" is mapped here even though the join mode lists do not accept it, and unknown
	 * names give null.
	 */
	@Override
	public DeviceStreamType convertDeviceStream(String streamType) {
		switch (streamType.toLowerCase()) {
		case "video":
			return DeviceStreamType.VIDEO;
		case "audio":
			return DeviceStreamType.AUDIO;
		case "ir":
			return DeviceStreamType.INFRARED;
		case "serial":
			return DeviceStreamType.SERIAL;
		case "usb":
			return DeviceStreamType.USB;
		case "all":
			return DeviceStreamType.ALL;
		case "av":
			return DeviceStreamType.AUDIO_VIDEO;
		case "kvm":
			return DeviceStreamType.KVM;
		case "videokvm":
			return DeviceStreamType.VIDEO_KVM;
		default:
			return null;
		}
	}

	/**
	 * Only serial streams are restricted: they are supported when the device's feedback mode is
	 * MATRIX. Every other stream type is supported on any device.
	 */
	private boolean isStreamSupported(Device device, String streamType) {
		if (Utils.checkEqualsIgnoreNullAndCase(streamType, "serial") && device.getSoipFeedbackMode() != SoipFeedbackMode.MATRIX) {
			return false;
		}
		return true;
	}

	/**
	 * Removes from decodersList, in place, every decoder whose MAC address matches one in
	 * connectingDecoders, so the exclusive leave never targets a decoder being joined. Matches are
	 * collected first and removed afterwards, because removing inside forEach would throw
	 * ConcurrentModificationException, and the list must be modifiable.
	 */
	private void removeConnectedDecoders(List<Device> decodersList, List<Device> connectingDecoders) {
		List<Device> excluded = new ArrayList<>();
		decodersList.forEach(decoder -> {
			connectingDecoders.forEach(connecting -> {
				if (Utils.checkEquals(decoder.getMacAddress(), connecting.getMacAddress())) excluded.add(decoder);
			});
		});
		decodersList.removeAll(excluded);
	}

	/**
	 * Builds a leave request (isLeave "true") for one decoder after the same status, decoder and
	 * support checks used for a join. video sends VIDEO with isSeperateHDMIAudio "true", av sends
	 * VIDEO with it "false", and kvm sends VIDEO with isKVM "true". Other types send their own
	 * enum name with both flags "false".
	 */
	private void sendLeaveCommand(Device encoder, Device decoder, String streamType, boolean fetchDecoderChannels, boolean delayDecoderChannelsFetch)
			throws ConnectionFailedException, CommandFailedException {

		LogManager.logDebug("Executing leave commands");
		checkDeviceStatus(decoder.getName(), decoder, "receiver", streamType);
		checkIfDecoder(decoder, streamType);

		if (!isStreamSupported(decoder, streamType)) {
			throw new DataException(getApiString("notSupported", tokens[0], tokens[1]));
		}

		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("sender", encoder.getMacAddress());
		dataMap.put("receiver", decoder.getMacAddress());
		dataMap.put("group", "ALL_DEVICES");
		dataMap.put("isSeperateHDMIAudio", "false");
		dataMap.put("isKVM", "false");
		dataMap.put("isLeave", "true");

		// Each case overwrites the defaults above as needed; an unrecognised stream name throws
		// invalidMode before anything is sent.
		switch (streamType.toLowerCase()) {
		case "video":
			dataMap.put("stream", DeviceStreamType.VIDEO.name());
			dataMap.put("isSeperateHDMIAudio", "true");
			dataMap.put("isKVM", "false");
			break;
		case "audio":
			dataMap.put("stream", DeviceStreamType.AUDIO.name());
			break;
		case "ir":
			dataMap.put("stream", DeviceStreamType.INFRARED.name());
			break;
		case "serial":
			dataMap.put("stream", DeviceStreamType.SERIAL.name());
			break;
		case "usb":
			dataMap.put("stream", DeviceStreamType.USB.name());
			break;
		case "all":
			dataMap.put("stream", DeviceStreamType.ALL.name());

			break;
		case "av":
			dataMap.put("stream", DeviceStreamType.VIDEO.name());
			dataMap.put("isSeperateHDMIAudio", "false");
			dataMap.put("isKVM", "false");
			break;
		case "kvm":
			dataMap.put("stream", DeviceStreamType.VIDEO.name());
			dataMap.put("isSeperateHDMIAudio", "false");
			dataMap.put("isKVM", "true");
			break;
		default:
			throw new DataException(getApiString("invalidMode", tokens[0]));
		}

		serviceManager.getMatrixService().joinDevices(dataMap, fetchDecoderChannels, delayDecoderChannelsFetch);
	}

	/**
	 * Mirrors sendLeaveCommand with isLeave "false" and adds the resolution for video, all, av and
	 * kvm when a mode was chosen; audio, ir, serial and usb never carry one. It always passes true
	 * for the delay flag of joinDevices and returns null.
	 */
	private String sendJoinCommand(Device encoder, Device decoder, String streamType, boolean fetchDecoderChannels, String videoMode)
			throws ConnectionFailedException, CommandFailedException {

		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("sender", encoder.getMacAddress());
		dataMap.put("receiver", decoder.getMacAddress());
		dataMap.put("group", "ALL_DEVICES");
		dataMap.put("isSeperateHDMIAudio", "false");
		dataMap.put("isKVM", "false");
		dataMap.put("isLeave", "false");

		switch (streamType.toLowerCase()) {
		case "video":
			dataMap.put("stream", DeviceStreamType.VIDEO.name());
			dataMap.put("isSeperateHDMIAudio", "true");
			dataMap.put("isKVM", "false");
			if(!Utils.checkNullEmpty(videoMode))
				dataMap.put("resolution", videoMode);
			break;
		case "audio":
			dataMap.put("stream", DeviceStreamType.AUDIO.name());
			break;
		case "ir":
			dataMap.put("stream", DeviceStreamType.INFRARED.name());
			break;
		case "serial":
			dataMap.put("stream", DeviceStreamType.SERIAL.name());
			break;
		case "usb":
			dataMap.put("stream", DeviceStreamType.USB.name());

			break;
		case "all":
			dataMap.put("stream", DeviceStreamType.ALL.name());
			if(!Utils.checkNullEmpty(videoMode))
				dataMap.put("resolution", videoMode);
			break;
		case "av":
			dataMap.put("stream", DeviceStreamType.VIDEO.name());
			dataMap.put("isSeperateHDMIAudio", "false");
			dataMap.put("isKVM", "false");
			if(!Utils.checkNullEmpty(videoMode))
				dataMap.put("resolution", videoMode);
			break;
		case "kvm":
			dataMap.put("stream", DeviceStreamType.VIDEO.name());
			dataMap.put("isSeperateHDMIAudio", "false");
			dataMap.put("isKVM", "true");
			if(!Utils.checkNullEmpty(videoMode))
				dataMap.put("resolution", videoMode);
			break;
		default:
			throw new DataException(getApiString("invalidMode", tokens[0]));
		}

		serviceManager.getMatrixService().joinDevices(dataMap, fetchDecoderChannels, true);
		return null;
	}

	/**
	 * Returns an error string early, or null when the command may run. With fewer than four
	 * tokens, a bare command gives "incomplete", an unknown stream type gives "unknownCommand",
	 * and a known one gives "incompleteCommand"; for example, "<cmd> video tx1" reports
	 * incompleteCommand for video.
	 */
	@Override
	public String validate() {
		if (tokens.length < 4) {
			if (tokens.length == 1) {
				return getApiString("incomplete", String.valueOf(this.getCmdType()).toLowerCase());
			} else {
				List<String> modes = Arrays.asList("video", "audio", "ir", "serial", "usb", "all", "av", "kvm");
				if (!modes.contains(tokens[1].toLowerCase())) {
					return getApiString("unknownCommand", String.valueOf(this.getCmdType()).toLowerCase());
				}
				return getApiString("incompleteCommand", String.valueOf(this.getCmdType()).toLowerCase(), tokens[1]);
			}
		}

		// Unlike executeCommand, this method does not lowercase the tokens, so each comparison
		// lowercases its own value and the encoder is looked up by the name as typed.
		String streamType = tokens[1];
		String encoderName = tokens[2];
		String deviceToken = tokens[3];

		if (streamType.toLowerCase().equals("wall")) {

			return serviceManager.getVideoWallService().validate(tokens);
		}

		List<String> modes = Arrays.asList("video", "audio", "ir", "serial", "usb", "all", "av", "kvm");
		if (!modes.contains(streamType.toLowerCase())) {
			return getApiString("invalidMode", tokens[0]);
		}

		Device encoder = getDataService().getDeviceByName(encoderName);

		checkDeviceStatus(encoderName, encoder, "sender", streamType);
		checkIfEncoder(encoder, streamType);

		DeviceList deviceList = getDeviceList(deviceToken, false);

		if (deviceList.getType() == TargetType.GROUP) {
			deviceList.setDevices(deviceList.getDevices().stream().filter(d -> d.isConnected()).collect(Collectors.toList()));
		}

		if (deviceList.getType() == TargetType.ALL_TX || deviceList.getType() == TargetType.ALL_RX) {
			checkDeviceStatus(deviceToken, null, "receiver", streamType);
		}

		// Only a single-device target is permission-checked here; for other target types,
		// executeCommand checks each member of the list.
		if (deviceList.getType() == TargetType.DEVICE) {
			if (deviceList.getSoleDevice() != null) {
				boolean permitted = serviceManager.getPermissionService().checkIfPermitted(encoder.getName(),
						deviceList.getSoleDevice().getName());

				if (!permitted) {
					return getApiString("joinNotPermitted", tokens[0], tokens[1]);
				}
			}
		}

		if (!isStreamSupported(encoder, streamType)) {
			return getApiString("notSupported", tokens[0], tokens[1]);
		}

		return null;
	}
}
