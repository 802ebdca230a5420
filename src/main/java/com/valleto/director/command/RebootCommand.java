/*
 * Resolves the first argument to a target, then asks the device communication service to reboot
 * the chosen devices. A single device must exist and be connected, and a failed reboot is rethrown
 * as a DataException. For any other target, every connected device is rebooted in parallel and
 * failures are only logged. On success both paths return the fixed text "reboot success".
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;

import java.util.List;
import java.util.Random;

/**
 * Reboots a single device, or all connected devices of the target list.
 */
public class RebootCommand extends DirectorCommandBase {

  @Override
  public String executeCommand() throws DataException {

    // Taken before lowercasing, so lookup and the disconnected message use the entered spelling.
    String deviceToken = tokens[1];
    for (int i = 0; i < tokens.length; i++) {
      tokens[i] = tokens[i].toLowerCase();
    }

    DeviceList deviceList = getDeviceList(deviceToken, false);
    if (deviceList.getType() == TargetType.DEVICE) {
      Device device = deviceList.getSoleDevice();
      if (device == null) {
        throw new DataException(getApiString("rebootDeviceNotFound", tokens[0], tokens[1]));
      }
      if (!device.isConnected()) {
        throw new DataException(getApiString("rebootDeviceDisconnected", tokens[0], deviceToken));
      }

      try {
        serviceManager.getDeviceCommunicationService().rebootDevice(device.getMacAddress(), false);
      } catch (Exception ex) {
        throw new DataException(ex.getMessage());
      }
    } else {
      // group reboot or all reboot
      List<Device> devices = deviceList.getDevices();

      // A failure on one device is logged at debug level and does not stop the others, so the
      // command still reports success.
      devices.parallelStream().forEach(device -> {
        if (device.isConnected()) {
          // random delay so the devices do not all reboot at the same moment
          Utils.threadSleep(new Random().nextInt(200));
          try {
            serviceManager.getDeviceCommunicationService().rebootDevice(device.getMacAddress(), true);
          } catch (Exception ex) {
            LogManager.logDebug("Error in cmd", ex);
          }
        }
      });

    }

    return "reboot success";
  }

  @Override
  public String validate() {
    // Only checks that a target was given; "reboot" alone is incomplete.
    if (tokens.length < 2) {
      return String.format(getApiString("incomplete"), String.valueOf(getCmdType()).toLowerCase());
    }
    return null;
  }

}
