/*
 * Answers "property <name> <target> [option]" queries by reading fields of a resolved device or by
 * asking the device and matrix services. executeCommand lowercases all tokens, rejects names
 * outside the sixteen allowed ones, and then routes. "devices" lists the connected devices of an
 * all-style target, "status" reports connection or stream state, and every other name goes through
 * checkDeviceStatusByType and then getPropertyValue. Getters that need a fourth token read it from
 * the shared tokens array and throw a DataException when it is missing or not allowed.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.RestDevice;
import com.valleto.director.domains.Stream;
import com.valleto.director.domains.Subscription;
import com.valleto.director.edid.EdidDecoder;
import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.DisplayStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gets all connected devices. Gets device audio source, frame converter,
 * encoder resolution.
 * 
 * <PRE>
 * property [property] [device]
 * </PRE>
 *
 */
public class PropertyCommand extends DirectorCommandBase implements CommandConstants {

  /**
   * Target argument in the case it was entered, kept for lookups and error messages after the
   * tokens are lowercased.
   */
  String deviceToken = null;

  @Override
  public String executeCommand() throws DataException {
    // Read before the loop below lowercases the tokens; validate rejects fewer than three tokens.
    deviceToken = tokens[2];
    for (int i = 0; i < tokens.length; i++) {
      tokens[i] = tokens[i].toLowerCase();
    }

    String property = tokens[1];
    if (!Arrays
        .asList(AUDIO_SOURCE, FRAME_CONVERTER, VIDEO, VIDEO_STATUS, VIDEO_QUALITY, VOLUME, ROTATION, SCALER, EDID,
            DISPLAY_STATUS, VIDEO_MUTE, PREFERRED, DEVICES, STATUS, VERSION, JOINS)
        .contains(property.toLowerCase())) {
      throw new DataException(getApiString("invalidProperty", tokens[0], tokens[1]));
    } else if (Utils.checkEqualsIgnoreNullAndCase(property, DEVICES)) {
      DeviceList deviceList = getDeviceList(deviceToken, false);
      return getConnectedDevices(deviceList);
    } else if (Utils.checkEqualsIgnoreNullAndCase(property, STATUS)) {
      DeviceList deviceList = getDeviceList(deviceToken, true);
      return getDeviceStatus(deviceList.getSoleDevice(), deviceToken);
    } else {
      DeviceList deviceList = getDeviceList(deviceToken, true);
      Device device = deviceList.getSoleDevice();
      // The device is checked against the role the property needs before any value is read.
      checkDeviceStatusByType(deviceToken, device, property);
      return String.format(getApiString("successResponse"), tokens[0], tokens[1], getPropertyValue(device, property));
    }
  }

  /**
   * Maps the property to the role passed to checkDeviceStatus: the five encoder-side properties
   * give "sender", the seven decoder-side ones give "receiver", and volume or ver give null.
   */
  protected void checkDeviceStatusByType(String deviceToken, Device device, String property) {

    if (Arrays.asList(AUDIO_SOURCE, FRAME_CONVERTER, VIDEO, VIDEO_STATUS, VIDEO_QUALITY).contains(property.toLowerCase())) {
      checkDeviceStatus(deviceToken, device, "sender");

    } else if (Arrays.asList(ROTATION, SCALER, EDID, DISPLAY_STATUS, VIDEO_MUTE, JOINS, PREFERRED).contains(property.toLowerCase())) {
      checkDeviceStatus(deviceToken, device, "receiver");
    } else {
      checkDeviceStatus(deviceToken, device, null);
    }

  }

  /**
   * Returns the value of the requested property. Throws an exception for an
   * unknown property.
   */
  protected String getPropertyValue(Device device, String property) {

    String propertyValue = null;
    // Encoder properties call checkIfEncoder and decoder properties call checkIfDecoder before
    // reading; volume and ver are read from any device.
    switch (property.toLowerCase()) {
      case AUDIO_SOURCE:
        checkIfEncoder(device);
        propertyValue = getAudioSource(device);
        break;
      case FRAME_CONVERTER:
        checkIfEncoder(device);
        propertyValue = getFrameConverter(device);
        break;
      case VIDEO:
        checkIfEncoder(device);
        propertyValue = getVideo(device);
        break;
      case VIDEO_STATUS:
        checkIfEncoder(device);
        propertyValue = getVideoStatus(device);
        break;
      case VIDEO_QUALITY:
        checkIfEncoder(device);
        propertyValue = getVideoQuality(device);
        break;
      case VOLUME:
        propertyValue = getVolume(device);
        break;
      case ROTATION:
        checkIfDecoder(device);
        propertyValue = getRotation(device);
        break;
      case SCALER:
        checkIfDecoder(device);
        propertyValue = getScaler(device);
        break;
      case DISPLAY_STATUS:
        checkIfDecoder(device);
        propertyValue = getDisplayStatus(device);
        break;
      case EDID:
        checkIfDecoder(device);
        propertyValue = getEdid(device);
        break;
      case VIDEO_MUTE:
        checkIfDecoder(device);
        propertyValue = getVideoMute(device);
        break;
      case JOINS:
        checkIfDecoder(device);
        propertyValue = getConnectedEncoder(device);
        break;
      case PREFERRED:
        checkIfDecoder(device);
        propertyValue = getPreferred(device);
        break;
      case VERSION:
        propertyValue = getFirmwareVersion(device);
        break;
      // Reached only if a property passes executeCommand's list but has no case here; devices and
      // status are routed elsewhere before this switch.
      default:
        throw new DataException(getApiString("invalidProperty", tokens[0], tokens[1]));
    }
    return propertyValue;

  }

  protected String getAudioSource(Device device) {
    // A null audio source gives null; otherwise the source's string form is lowercased.
    return device.getAudioSource() == null ? null : String.valueOf(device.getAudioSource()).toLowerCase();
  }

  protected String getFrameConverter(Device device) {
    return Utils.getString(device.getFrameConverter());
  }

  protected String getVideo(Device device) {
    // The fourth token picks which part of the resolution to return.
    if (tokens.length < 4) {
      throw new DataException(getApiString("incompleteCommand", tokens[0], tokens[1]));
    }

    String value = tokens[3];
    String finalValue = "";
    if (!Arrays.asList(RESOLUTION_ALL, WIDTH, HEIGHT, FRAME_RATE, VIDEO_FORMAT).contains(tokens[3])) {
      throw new DataException(getApiString("invalidOption", tokens[0], tokens[1], value));
    }

    if (!Utils.checkNullEmpty(device.getResolution())) {
      // The resolution is split on "x" and read by position. For example, "1920x1080x60" answers
      // "1920" for width, "1080" for height and "60" for fps, while sm answers the device's video
      // format.
      List<String> list = Arrays.asList(device.getResolution().split("x"));
      if (Utils.checkEqualsIgnoreNullAndCase(value, WIDTH)) {
        return list.get(0);
      } else if (Utils.checkEqualsIgnoreNullAndCase(value, HEIGHT)) {
        return list.get(1);
      } else if (Utils.checkEqualsIgnoreNullAndCase(value, FRAME_RATE)) {
        return list.get(2);
      } else if (Utils.checkEqualsIgnoreNullAndCase(value, VIDEO_FORMAT)) {
        return device.getVideoFormat();
      }

      // Reached only for "all": the x separators become spaces and the video format is appended,
      // so "1920x1080x60" with format F gives "1920 1080 60 F".
      finalValue = device.getResolution().replace("x", " ") + " " + device.getVideoFormat();
    }
    // With no resolution the answer is "0" for every option, sm included.
    if (Utils.checkNullEmpty(finalValue)) {
      return "0";
    } else {
      return finalValue;
    }
  }

  protected String getVideoStatus(Device device) {
    // Gives "true" when the device reports a non-empty resolution, and "false" otherwise.
    return String.valueOf(!Utils.checkNullEmpty(device.getResolution()));
  }

  protected String getVideoQuality(Device device) {
    return String.valueOf(device.getVideoQuality());
  }

  protected String getVolume(Device device) {
    return String.valueOf(device.getAnalogAudioVolume());
  }

  protected String getRotation(Device device) {
    return String.valueOf(device.getRotation());
  }

  protected String getScaler(Device device) {
    if (tokens.length < 4) {
      throw new DataException(getApiString("incompleteCommand", tokens[0], tokens[1]));
    }
    String value = tokens[3];
    String finalValue = "";
    // Works like getVideo but has no sm option. A device whose resolution is "Original" answers
    // "original" for any option, and a device with no resolution answers an empty string.
    if (!Arrays.asList(RESOLUTION_ALL, WIDTH, HEIGHT, FRAME_RATE).contains(tokens[3])) {
      throw new DataException(getApiString("invalidOption", tokens[0], tokens[1], value));
    }

    if (!Utils.checkNullEmpty(device.getResolution())) {
      if (Utils.checkEqualsIgnoreNullAndCase(device.getResolution(), "Original")) {
        return "original";
      }

      List<String> list = Arrays.asList(device.getResolution().split("x"));
      if (Utils.checkEqualsIgnoreNullAndCase(value, WIDTH)) {
        return list.get(0);
      } else if (Utils.checkEqualsIgnoreNullAndCase(value, HEIGHT)) {
        return list.get(1);
      } else if (Utils.checkEqualsIgnoreNullAndCase(value, FRAME_RATE)) {
        return list.get(2);
      }

      // For "all", the split parts are joined with spaces by getTokenSeparatedString.
      finalValue = Utils.getTokenSeparatedString(list, " ");
    }
    return finalValue;
  }

  protected String getDisplayStatus(Device device) {
    // Reports a display as present when the device holds a non-empty EDID.
    return String.valueOf(!Utils.checkNullEmpty(device.getEdid()));
  }

  protected String getEdid(Device device) {
    // Decoders answer from their stored EDID, and a null EDID is an error. Other devices fetch the
    // encoder EDID by MAC address from the device service; any failure there is logged and
    // reported as noEdidAvailable.
    if (device.isDecoder()) {
      if (device.getEdid() == null) {
        throw new DataException(getApiString("noEdidAvailable", tokens[0], tokens[1], deviceToken));
      }
      return device.getEdid();
    }
    try {
      return serviceManager.getDeviceService().getEncoderEdid(device.getMacAddress());
    }
    catch (Exception ex) {
      LogManager.logError("Error fetching edid", ex);
      throw new DataException(getApiString("noEdidAvailable", tokens[0], tokens[1], deviceToken));
    }
  }

  protected String getVideoMute(Device device) {
    return String.valueOf(device.isVideoMute());
  }

  protected String getConnectedEncoder(Device device) {
    if (tokens.length < 4) {
      throw new DataException(getApiString("incompleteCommand", tokens[0], tokens[1]));
    }

    String option = tokens[3];
    // Only the five single stream types are accepted here, so toDeviceStreamType cannot return
    // null on this path.
    if (!Arrays.asList(VIDEO, AUDIO, SERIAL, INFRARED, USB).contains(tokens[3])) {
      throw new DataException(getApiString("invalidSubscription", tokens[0], tokens[1], option));
    }
    List<String> connectedDevices = new ArrayList<String>();
    // The matrix service fills the list for this device and stream type. Only the first entry is
    // looked up by MAC address and its name returned; an empty list yields null.
    serviceManager.getMatrixService().setConnectedDevices(connectedDevices, toDeviceStreamType(option), device);
    if (connectedDevices.isEmpty()) {
      return null;
    }

    RestDevice restDevice = serviceManager.getDeviceService().getDeviceByMacAddress(connectedDevices.get(0));
    return restDevice.getName();
  }

  /**
   * Maps a stream token such as "ir" or "videokvm" to its enum value; an unmatched token gives
   * null.
   */
  private DeviceStreamType toDeviceStreamType(String streamType) {
    switch (streamType.toLowerCase()) {
      case VIDEO:
        return DeviceStreamType.VIDEO;
      case AUDIO:
        return DeviceStreamType.AUDIO;
      case INFRARED:
        return DeviceStreamType.INFRARED;
      case SERIAL:
        return DeviceStreamType.SERIAL;
      case USB:
        return DeviceStreamType.USB;
      case ALL:
        return DeviceStreamType.ALL;
      case AUDIO_VIDEO:
        return DeviceStreamType.AUDIO_VIDEO;
      case KVM:
        return DeviceStreamType.KVM;
      case VIDEO_KVM:
        return DeviceStreamType.VIDEO_KVM;
    }
    return null;
  }

  protected String getPreferred(Device device) {
    if (tokens.length < 4) {
      throw new DataException(getApiString("incompleteCommand", tokens[0], tokens[1]));
    }
    String option = tokens[3];
    String result = "";
    if (!Arrays.asList(WIDTH, HEIGHT, FRAME_RATE).contains(option)) {
      throw new DataException(getApiString("invalidOption", tokens[0], tokens[1], option));
    }

    // A null or undecodable EDID is an error, while an empty one answers "".
    if (device.getEdid() == null) {
      throw new DataException(getApiString("noPreferredEdidAvailable", tokens[0], tokens[1]));
    }

    if (!Utils.checkNullEmpty(device.getEdid())) {
      String edidDescription;
      try {
        edidDescription = EdidDecoder.describeEdidHex(device.getEdid());
        // The decoded description is lowercased and split into lines. A line "preferred width:
        // 1920" yields "1920" for option width; if several lines match, the last one wins.
        List<String> lines = Utils.getValueAsList(edidDescription.toLowerCase(), "\n");
        for (String line : lines) {
          if (line.contains("preferred " + option + ":")) {
            result = line.trim().substring(("preferred " + option + ":").length()).trim();

          }
        }
      }
      catch (Exception e) {
        LogManager.logError("Error parsing edid data", e);
        throw new DataException(getApiString("noPreferredEdidAvailable", tokens[0], tokens[1]));
      }
    }

    return result;
  }

  protected String getConnectedDevices(DeviceList deviceList) {
    List<String> availableDevices = new ArrayList<String>();

    // Only all-style targets are allowed; a single device or a group is reported as
    // invalidTargetArgument.
    if (deviceList.getType() == TargetType.ALL || deviceList.getType() == TargetType.ALL_RX
        || deviceList.getType() == TargetType.ALL_TX) {
      List<Device> devices = deviceList.getDevices();
      if (devices.isEmpty()) {
        throw new DataException(getApiString("noDevices", tokens[0], tokens[1]));
      }

      for (Device device : devices) {
        if (device.isConnected()) {
          // Each connected device is listed as name-MAC and disconnected ones are left out, so a
          // non-empty target can still answer with an empty list.
          availableDevices.add(device.getName() + "-" + device.getMacAddress());
        }
      }
    } else {
      throw new DataException(getApiString("invalidTargetArgument", tokens[0], tokens[1], deviceToken));
    }
    return String.format(getApiString("successResponse"), tokens[0], tokens[1], Utils.getString(availableDevices));
  }

  /**
   * Returns the connection status of the device, or the status of one of its
   * streams or subscriptions when a stream type is given.
   * 
   * @param device the device to report on
   * @param deviceToken the device argument as entered
   * @return the formatted status response, or null if no matching stream exists
   */
  protected String getDeviceStatus(Device device, String deviceToken) {
    if (device == null) {
      throw new DataException(getApiString("deviceNotFound", tokens[0], tokens[1], deviceToken));
    }

    // Without a stream option the answer is "connected", or the display status name lowercased
    // with its underscores turned into spaces.
    if (tokens.length == 3) {
      if (device.isConnected()) {
        return String.format(getApiString("successResponse"), tokens[0], tokens[1],
            DisplayStatus.CONNECTED.name().toLowerCase());
      } else {
        return String.format(getApiString("successResponse"), tokens[0], tokens[1],
            device.getDisplayStatus().name().replace("_", " ").toLowerCase());
      }
    }

    String streamType = tokens[3];
    if (!Arrays.asList(VIDEO, AUDIO, SERIAL, INFRARED, USB).contains(streamType.toLowerCase())) {
      throw new DataException(getApiString("invalidStream", tokens[0], tokens[1], streamType));
    }

    // A disconnected device answers "disconnected" for any stream.
    if (!device.isConnected()) {
      return String.format(getApiString("successResponse"), tokens[0], tokens[1],
          DisplayStatus.DISCONNECTED.name().toLowerCase());
    }

    if (device.isEncoder()) {
      List<Stream> streams = device.getStreams();
      for (Stream stream : streams) {
        // The token is uppercased to match enum names. "ir" would become "IR", so it is replaced
        // by the INFRARED enum name.
        String streamToCompare = streamType.toUpperCase();
        if (Utils.checkEqualsIgnoreNullAndCase(streamToCompare, INFRARED)) {
          streamToCompare = DeviceStreamType.INFRARED.name();
        }
        if (Utils.checkEquals(stream.getType().name(), streamToCompare)) {
          return String.format(getApiString("successResponse"), tokens[0], tokens[1],
              stream.getStatus().name().replace("_", " ").toLowerCase());
        }
      }
    } else {
      // Decoders are matched against their subscriptions instead of streams.
      if (device.isDecoder()) {
        List<Subscription> subscriptions = device.getSubscriptions();
        for (Subscription subscription : subscriptions) {
          String streamToCompare = streamType.toUpperCase();
          if (Utils.checkEqualsIgnoreNullAndCase(streamToCompare, INFRARED)) {
            streamToCompare = DeviceStreamType.INFRARED.name();
          }
          if (Utils.checkEquals(subscription.getType().name(), streamToCompare)) {
            return String.format(getApiString("successResponse"), tokens[0], tokens[1],
                subscription.getStatus().name().replace("_", " ").toLowerCase());
          }
        }
      }
    }

    // Returns null when no stream or subscription matches, or when the device is neither an
    // encoder nor a decoder.
    return null;
  }

  protected String getFirmwareVersion(Device device) {
    // Removes every lowercase "v", so "v2.1" answers "2.1".
    return device.getFirmware().replace("v", "");
  }

  @Override
  public String validate() {
    // With one token the answer is the generic incomplete message. With two tokens, an unknown
    // property name gets unknownCommand and a known one gets incompleteCommand, because the target
    // is missing.
    if (tokens.length < 3) {
      if (tokens.length == 1) {
        return getApiString("incomplete", String.valueOf(getCmdType()).toLowerCase());
      } else if (!Arrays
          .asList(AUDIO_SOURCE, FRAME_CONVERTER, VIDEO, VIDEO_STATUS, VIDEO_QUALITY, VOLUME, ROTATION, SCALER, EDID,
              DISPLAY_STATUS, VIDEO_MUTE, JOINS, PREFERRED, DEVICES, STATUS, VERSION)
          .contains(tokens[1].toLowerCase())) {
        return getApiString("unknownCommand", String.valueOf(getCmdType()).toLowerCase());
      }
      return getApiString("incompleteCommand", String.valueOf(getCmdType()).toLowerCase(), tokens[1]);
    }
    return null;
  }

}
