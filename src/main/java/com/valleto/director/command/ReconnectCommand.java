/*
 * Handles "reconnect all <target>": validate requires the literal "all" as the first argument, and
 * the third token names the target. For a GROUP or ALL_TX target, each encoder in the list is
 * reconnected, and per-device failures are only logged. Any other target must resolve to a single
 * sender, and its failure propagates. A reconnect sends one device status command, stamps the
 * device's last-updated time, and has the device service update streams and subscriptions with
 * "START".
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;

import java.util.Date;
import java.util.List;

/**
 * Reconnects a single encoder, or every encoder of a group or of all senders.
 */
public class ReconnectCommand extends DirectorCommandBase {

  @Override
  public String executeCommand() throws DataException, ConnectionFailedException, CommandFailedException {

    // Read before lowercasing so the lookup keeps the entered case; tokens[1] holds the "all"
    // keyword.
    String deviceToken = tokens[2];
    for (int i = 0; i < tokens.length; i++) {
      tokens[i] = tokens[i].toLowerCase();
    }

    DeviceList deviceList = getDeviceList(deviceToken, false);
    if (deviceList.getType() == TargetType.GROUP || deviceList.getType() == TargetType.ALL_TX) {
      List<Device> devices = deviceList.getDevices();
      // An empty list is an error, but a list whose members are all non-encoders is skipped
      // silently and still reports success.
      if (devices.isEmpty()) {
        throw new DataException(getApiString("NoEncoders", tokens[0], tokens[2]));
      }

      for (Device device : devices) {
        if (device.isEncoder()) {
          try {
            reconnectEncoder(device);
          } catch (Exception e) {
            LogManager.logDebug(e.getMessage());
          }
        }
      }

    } else {
      Device device = deviceList.getSoleDevice();
      checkDeviceStatus(deviceToken, device, "sender");
      reconnectEncoder(device);
    }

    return getApiString("success", tokens[0], "all");
  }

  private String reconnectEncoder(Device device) throws ConnectionFailedException, CommandFailedException {

    // only encoders can be reconnected
    checkIfEncoder(device);

    serviceManager.getDeviceCommunicationService().executeDeviceStatusCommand(device.getMacAddress(),
        Utils.createList("e e_reconnect"), true);

    device.setLastUpdated(new Date());
    serviceManager.getDeviceService().updateStreamsAndSubscription(device, null, "START");

    return getApiString("success", tokens[0], "all");

  }

  @Override
  public String validate() {
    // Fewer than three tokens returns the incomplete message, while a wrong mode word throws
    // instead of returning a message.
    if (tokens.length < 3) {
      return getApiString("incomplete", String.valueOf(getCmdType()).toLowerCase() + " all");
    } else if (!tokens[1].equalsIgnoreCase("all")) {
      throw new DataException(getApiString("invalidMode", tokens[0]));
    }
    return null;
  }

}
