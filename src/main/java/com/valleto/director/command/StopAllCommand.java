/*
 * Stops encoder streams from the console. A group or all-senders target stops every encoder in it
 * and reports success even if some fail. Any other target must resolve to one device, which is
 * checked as a sender and stopped. Stopping sends a stop-link status command to the device by MAC
 * address, stamps its last-updated time and records a STOP on its streams and subscriptions.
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
 * Stops the stream of a single encoder, or of every encoder in a group or in all senders.
 * Format: stop all &lt;device|group&gt;
 */

public class StopAllCommand extends DirectorCommandBase
{
    @Override
    public String executeCommand() 
        throws DataException, ConnectionFailedException, CommandFailedException
    {
        // The token is read before every token is lowercased, so the lookup uses it as typed.
        String deviceToken = tokens[2];
        for (int i = 0; i < tokens.length; i++)
            tokens[i] = tokens[i].toLowerCase();

        DeviceList deviceList = this.getDeviceList(deviceToken, false);
        if(deviceList.getType() == TargetType.GROUP || deviceList.getType() == TargetType.ALL_TX)
        {
            var devices = deviceList.getDevices();
            if(devices.isEmpty())
                throw new DataException(getApiString("NoEncoders", tokens[0], tokens[2]));
            
            // Non-encoders in the list are skipped, and a failure on one encoder is only logged at
            // debug, so the rest still get stopped.
            for(Device device : devices)
            {
                if(device.isEncoder())
                {
                    try
                    {
                        stopEncoder(device);
                    }
                    catch(Exception ex)
                    {
                        LogManager.logDebug(ex.getMessage());
                    }
                }
            }
            return getApiString("success", tokens[0], "all");
        }
        else
        {
            Device device = deviceList.getSoleDevice();
            checkDeviceStatus(deviceToken, device, "sender");

            return stopEncoder(device);
        }
    }
    
    private String stopEncoder(Device device) 
        throws ConnectionFailedException, CommandFailedException
    {
        // Throws for a non-encoder before any command is sent; in the group path that exception is
        // caught and logged.
        checkIfEncoder(device);
        
        serviceManager.getDeviceCommunicationService().executeDeviceStatusCommand(device.getMacAddress(), 
                                                    Utils.<String>createList("e e_stop_link"), true);
        device.setLastUpdated(new Date());
        serviceManager.getDeviceService().updateStreamsAndSubscription(device, null, "STOP");

        return getApiString("success", tokens[0], "all");
    }
    
    @Override
    public String validate() 
    {
        // Fewer than three tokens returns an incomplete message, while a wrong second word throws
        // DataException instead of returning a message.
        if(tokens.length < 3)
            return getApiString("incomplete", String.valueOf(getCmdType()).toLowerCase() + " all");
        else if(!tokens[1].equalsIgnoreCase("all"))
            throw new DataException(getApiString("invalidMode", tokens[0]));    
        return null;
    }    
}
