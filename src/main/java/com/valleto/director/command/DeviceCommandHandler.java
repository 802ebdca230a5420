/*
 * Provides shared checks and stream helpers for commands that act on encoders and decoders. The
 * check methods return nothing on success and report failure by throwing DataException with an API
 * message built from tokens[0], tokens[1] and the device name, so callers run them in sequence
 * before doing work. The messages use source/destination wording for ir and serial streams and
 * encoder/decoder wording otherwise. The stream helpers translate console stream words to
 * DeviceStreamType and work out which streams a decoder currently takes from a given encoder.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.SoipFeedbackMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceCommandHandler extends DirectorCommandBase implements CommandHandler {

	/**
	 * A null device is reported first, by deviceType: none gives deviceNotFound, "sender" gives
	 * encoderNotFound or sourceNotFound, and "receiver" gives decoderNotFound or
	 * destinationNotFound.
	 */
	protected void checkDeviceStatus(String deviceName, Device device, String deviceType, String deviceStream)
	{
		// Checking if decoder and encoder are found
		if(null == device){
			if(null == deviceType) {
				throw new DataException(getApiString("deviceNotFound", tokens[0], tokens[1], deviceName));
			} else if (!Utils.checkNullEmpty(deviceStream) && (Utils.checkEqualsIgnoreNullAndCase(deviceStream, "ir") || Utils.checkEqualsIgnoreNullAndCase(deviceStream, "serial"))) {
				if(Utils.checkEquals(deviceType, "sender"))
					throw new DataException(getApiString("sourceNotFound", tokens[0], tokens[1], deviceName));
				else if(Utils.checkEquals(deviceType, "receiver"))
					throw new DataException(getApiString("destinationNotFound", tokens[0], tokens[1], deviceName));
			} else {
				if(Utils.checkEquals(deviceType, "sender"))
					throw new DataException(getApiString("encoderNotFound", tokens[0], tokens[1], deviceName));
				else if(Utils.checkEquals(deviceType, "receiver"))
					throw new DataException(getApiString("decoderNotFound", tokens[0], tokens[1], deviceName));
			}
		}
		// A device that exists but is not connected gives deviceDisconnected, whatever deviceType
		// was passed.
		if(device != null && !device.isConnected()) {
			throw new DataException(getApiString("deviceDisconnected", tokens[0], tokens[1], deviceName));
		}
	}
	/**
	 * Throws only for a device that is not an encoder; stream "IR" or "Serial" matches
	 * case-insensitively and selects sourceNotFound.
	 */
	protected void checkIfEncoder(Device device, String stream) {
		if(!device.isEncoder()){
			if(!Utils.checkNullEmpty(stream) && (Utils.checkEqualsIgnoreNullAndCase(stream, "ir") || Utils.checkEqualsIgnoreNullAndCase(stream, "serial"))) {
				throw new DataException(getApiString("sourceNotFound", tokens[0], tokens[1], device.getName()));
			} else {
				throw new DataException(getApiString("encoderNotFound", tokens[0], tokens[1], device.getName()));
			}
		}
	}
	/**
	 * Mirror of checkIfEncoder for the receiving side, with destination and decoder wording.
	 */
	protected void checkIfDecoder(Device device, String stream) {
		if(!device.isDecoder()){
			if(!Utils.checkNullEmpty(stream) && (Utils.checkEqualsIgnoreNullAndCase(stream, "ir") || Utils.checkEqualsIgnoreNullAndCase(stream, "serial"))) {
				throw new DataException(getApiString("destinationNotFound", tokens[0], tokens[1], device.getName()));
			} else {
				throw new DataException(getApiString("decoderNotFound", tokens[0], tokens[1], device.getName()));
			}
		}
	}
	/**
	 * Serial mode keeps only decoders whose feedback mode is MATRIX; any other mode, including
	 * null, keeps every decoder. Input order is kept.
	 */
	protected List<Device> getFilteredDecodersList(List<Device> devices, String mode){
		List<Device> decoders = new ArrayList<>();
		if(Utils.checkEqualsIgnoreNullAndCase(mode, "serial")) {
			for(Device dev : devices) {
				if(dev.isDecoder() && dev.getSoipFeedbackMode() == SoipFeedbackMode.MATRIX) {
					decoders.add(dev);
				}
			}
		}
		else
		{
			for(Device dev : devices) {
				if(dev.isDecoder()) {
					decoders.add(dev);
				}
			}
		}
		return decoders;
	}
	/**
	 * Never returns normally, because every path throws. For a single-device target, serial on a
	 * device the data service finds gives notSupported; otherwise checkDeviceStatus with a null
	 * device reports the name as a missing decoder or destination. Other target types get
	 * NoDestinations for ir or serial and NoDecoders for the rest.
	 */
	protected void checkEmptyDevices(String deviceName, String stream, TargetType deviceType) {
		if (deviceType == TargetType.DEVICE) {
			if (Utils.checkEqualsIgnoreNullAndCase(stream, "serial")) {
				Device device = getDataService().getDeviceByName(deviceName);
				if (!Utils.checkNullEmpty(device)) {
					throw new DataException(getApiString("notSupported", tokens[0], tokens[1]));
				}
			}
			checkDeviceStatus(deviceName, null, "receiver", stream);
		}
		if (!Utils.checkNullEmpty(stream) && (Utils.checkEqualsIgnoreNullAndCase(stream, "ir") || Utils.checkEqualsIgnoreNullAndCase(stream, "serial"))) {
			throw new DataException(getApiString("NoDestinations", tokens[0], tokens[1]));
		} else {
			throw new DataException(getApiString("NoDecoders", tokens[0], tokens[1]));
		}
	}
	/**
	 * Each requested stream is tested by a substring match of encoderMac in the decoder's channel
	 * string for that type, so a channel string listing several addresses still matches. An
	 * unknown stream word gives an empty list.
	 */
	protected List<String> getStreamsByConnectedDevices(Device device, String stream, String encoderMac) {
		List<String> streamList = new ArrayList<>();
		Map<DeviceStreamType, String> channelMap = device.getChannelsMap();
		// stream must not be null; it is lower-cased, so "AV" and "av" are handled alike.
		switch(stream.toLowerCase()) {
			case "video":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.VIDEO)) && channelMap.get(DeviceStreamType.VIDEO).contains(encoderMac)) {
					streamList.add("video");
				}
				break;
			case "audio":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.AUDIO)) && channelMap.get(DeviceStreamType.AUDIO).contains(encoderMac)) {
					streamList.add("audio");
				}
				break;
			case "serial":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.SERIAL)) && channelMap.get(DeviceStreamType.SERIAL).contains(encoderMac)) {
					streamList.add("serial");
				}
				break;
			case "ir":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.INFRARED)) && channelMap.get(DeviceStreamType.INFRARED).contains(encoderMac)) {
					streamList.add("ir");
				}
				break;
			case "usb":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.USB)) && channelMap.get(DeviceStreamType.USB).contains(encoderMac)) {
					streamList.add("usb");
				}
				break;
			case "all":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.VIDEO)) && channelMap.get(DeviceStreamType.VIDEO).contains(encoderMac)) {
					streamList.add("video");
				}
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.AUDIO)) && channelMap.get(DeviceStreamType.AUDIO).contains(encoderMac)) {
					streamList.add("audio");
				}
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.SERIAL)) && channelMap.get(DeviceStreamType.SERIAL).contains(encoderMac)) {
					streamList.add("serial");
				}
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.INFRARED)) && channelMap.get(DeviceStreamType.INFRARED).contains(encoderMac)) {
					streamList.add("ir");
				}
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.USB)) && channelMap.get(DeviceStreamType.USB).contains(encoderMac)) {
					streamList.add("usb");
				}
				break;
			case "av":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.VIDEO)) && channelMap.get(DeviceStreamType.VIDEO).contains(encoderMac)) {
					streamList.add("video");
				}
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.AUDIO)) && channelMap.get(DeviceStreamType.AUDIO).contains(encoderMac)) {
					streamList.add("audio");
				}
				break;
			case "kvm":
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.VIDEO)) && channelMap.get(DeviceStreamType.VIDEO).contains(encoderMac)) {
					streamList.add("video");
				}
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.AUDIO)) && channelMap.get(DeviceStreamType.AUDIO).contains(encoderMac)) {
					streamList.add("audio");
				}
				if(!Utils.checkNullEmpty(channelMap.get(DeviceStreamType.USB)) && channelMap.get(DeviceStreamType.USB).contains(encoderMac)) {
					streamList.add("usb");
				}
				break;
		}
		// Matched streams are folded into shorthand names, and the exact sizes keep the three
		// tests apart. For "all" with video, audio and usb matched, size 3 gives kvm; with only
		// video and audio matched, size 2 gives av.
		if(streamList.size() == 2 && streamList.contains("video") && streamList.contains("audio")) {
			streamList.clear();
			streamList.add("av");
		}
		if(streamList.size() == 3 && streamList.contains("video") && streamList.contains("audio") && streamList.contains("usb")) {
			streamList.clear();
			streamList.add("kvm");
		}
		if(streamList.size() == 5 && streamList.contains("video") && streamList.contains("audio") && streamList.contains("usb") && streamList.contains("ir") && streamList.contains("serial")) {
			streamList.clear();
			streamList.add("all");
		}
		return streamList;
	}
	/**
	 * Maps a console stream word, in any case, to its DeviceStreamType; "videokvm" is accepted
	 * here too, and an unknown word gives null.
	 */
	public DeviceStreamType convertDeviceStream(String stream) {
		switch(stream.toLowerCase()) {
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
		}
		return null;
	}
}
