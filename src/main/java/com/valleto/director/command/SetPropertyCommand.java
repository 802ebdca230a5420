/*
 * Handles the console command that changes one setting on a device. validate checks the token
 * count and property name. executeCommand then resolves the target, checks the device status for
 * the role the property needs, and calls setPropertyValue. That method builds a settings update
 * request from the device and checks that the device is an encoder or decoder where the property
 * needs one. It then calls a per-property setter, which validates the value, writes it onto the
 * request's device and sends it through updateDeviceSettings.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.RestDevice;
import com.valleto.director.domains.RestDeviceSettingUpdateRequest;
import com.valleto.director.edid.EdidDecoder;
import com.valleto.director.enums.AudioSource;
import com.valleto.director.enums.DeviceSettingType;
import com.valleto.director.enums.DisplayStatus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sets a device property.
 * Format: set &lt;property&gt; &lt;device|group&gt; &lt;value&gt;
 * The edid property may also be applied to a group of devices.
 */
public class SetPropertyCommand extends DirectorCommandBase implements CommandHandler
{

    /**example: 
     * set audio_source &lt;device&gt; analog|hdmi|auto
     */
    @Override
    public String executeCommand() throws IOException, AppException 
    {
        // The device token is captured before lowercasing, so the lookup gets it as typed. Only
        // the first three tokens are lowercased, leaving the value in tokens[3] in its original
        // case. tokens[3] is read without a length check, so this relies on validate having
        // accepted at least four tokens.
        String deviceToken = tokens[2];
        for (int i = 0; i < 3; i++)
            tokens[i] = tokens[i].toLowerCase();
        
        String property = tokens[1];
        String propertyValue = tokens[3];
        String result = "";

        // Rejects unknown properties before any device lookup, using the same list as validate.
        if(!Arrays.asList(new String[]{"edid", "audio_source", "video_quality", 
                                       "volume", "rotation", "video_mute", 
                                       "frame_converter", "scaler"})
                                        .contains(property.toLowerCase()))
        {
            throw new DataException(getApiString("invalidProperty", tokens[0], tokens[1]));
        }
                
        if(Utils.checkEquals(property, "edid"))
        {
            // For a group only connected devices are kept, so a group whose members are all
            // disconnected ends in the noDevices error.
            DeviceList deviceList = this.getDeviceList(deviceToken, false);
            if(deviceList.getType() == TargetType.GROUP)
                deviceList.setDevices(deviceList.getDevices().stream().filter(item -> item.isConnected()).collect(Collectors.toList()));

            var devices = deviceList.getDevices();
            if(devices.isEmpty())
            {
                if(deviceList.getType() != TargetType.DEVICE)
                    throw new DataException(getApiString("noDevices", tokens[0], tokens[1]));
                else
                    throw new DataException(getApiString("encoderNotFound", tokens[0], tokens[1], deviceToken));
            }

            // The all-receivers target is refused after the empty check, since edid requires an
            // encoder; all-senders goes on to the loop.
            if(deviceList.getType() == TargetType.ALL_RX)
                throw new DataException(getApiString("encoderNotFound", tokens[0], tokens[1], deviceToken));

            // Each device is checked and updated in turn. An exception on any device stops the
            // loop and leaves earlier devices already updated. result keeps the value from the
            // last device.
            for(Device device : devices)
            {
                checkDeviceStatusByType(device.getName(), device, property);

                result = setPropertyValue(device, property, propertyValue);
            }
            return result;
        }
        else
        {
            // Non-edid properties must resolve through getSoleDevice, and the status check gets
            // the token as typed.
            DeviceList deviceList = this.getDeviceList(deviceToken, true);
            Device device = deviceList.getSoleDevice();
            
            checkDeviceStatusByType(deviceToken, device, property);

            return setPropertyValue(device, property, propertyValue);
        }
    }
    
    /**
     * Picks the role passed to checkDeviceStatus: encoder-side properties check as sender,
     * rotation and video_mute as receiver, and volume and scaler pass null.
     */
    protected void checkDeviceStatusByType(String deviceToken, Device device, String property)
    {
        if(Arrays.asList(new String[]{"edid", "audio_source", 
                                        "video_quality", "frame_converter"})
                                .contains(property.toLowerCase()))
        {
            checkDeviceStatus(deviceToken, device, "sender");
        }
        else if(Arrays.asList(new String[]{"rotation", "video_mute"}).contains(property.toLowerCase()))
        {
            checkDeviceStatus(deviceToken, device, "receiver");
        }
        else
        {
            checkDeviceStatus(deviceToken, device, null);
        }
    }
    
    /**
     * The request starts from the device's current REST form with reboot off, so each setter
     * changes just one field before sending. The method returns null after a successful update,
     * and executeCommand passes that back as its result.
     */
    protected String setPropertyValue(Device device, String property, String propertyValue) throws IOException, AppException 
    {
        RestDeviceSettingUpdateRequest request = new RestDeviceSettingUpdateRequest();
        RestDevice restDevice = serviceManager.getDeviceService().toRestDevice(device);
        request.setDevice(restDevice);
        request.setReboot(false);
        
        switch (property.toLowerCase()) 
        {
            case "edid":
                checkIfEncoder(device);
                setEdid(request, propertyValue);
                break;
            case "audio_source":
                checkIfEncoder(device);
                setAudioSource(request, propertyValue);
                break;
            case "video_quality":
                checkIfEncoder(device);
                setVideoQuality(request, propertyValue);
                break;
            case "frame_converter":
                checkIfEncoder(device);
                setFrameConverter(request, propertyValue);
                break;
            case "rotation":
                checkIfDecoder(device);
                setRotation(request, propertyValue);
                break;
            case "video_mute":
                checkIfDecoder(device);
                setVideoMute(request, propertyValue);
                break;
            case "scaler":
                checkIfDecoder(device);
                setScaler(request, propertyValue);
                break;
            
            // Volume has no encoder or decoder check, matching the null role in
            // checkDeviceStatusByType.
            case "volume":
                setVolume(request, propertyValue);
                break;
            // Only reached by a property name outside the switch, which executeCommand has already
            // rejected.
            default:
                throw new DataException(getApiString("invalidProperty", tokens[0], tokens[1]));
        }

        return null;
    }

    protected void setEdid(RestDeviceSettingUpdateRequest request, String edid) throws IOException, AppException
    {
        // Requires exactly 512 hex characters, that is 256 bytes, starting with the fixed
        // 14-character header prefix; all three tests must pass before decoding.
        if( edid.length() != 512 || !edid.toLowerCase().startsWith("00ffffffffffff") || !Utils.isHexData(edid))
        {
            throw new DataException(getApiString("setEdidError", tokens[0], tokens[1]));                
        }
        else
        {
            // The decoder's text description is lowercased and scanned line by line. Any line
            // reporting valid: no rejects the whole value before anything is sent.
            String edidDescription = EdidDecoder.describeEdidHex(edid);
            List<String> list = Utils.getValueAsList(edidDescription.toLowerCase(), "\n");
            for(String line : list)
            {
                if(line.contains("valid: no"))
                    throw new DataException(getApiString("setEdidError", tokens[0], tokens[1])); 
            }

            request.getDevice().setEdid(edid);
            updateDeviceSettings(request, DeviceSettingType.EDID, false);
        }
    }
    protected void setAudioSource(RestDeviceSettingUpdateRequest request, String audioSource) throws IOException, AppException
    {
        // Because of this check, valueOf below is only reached with HDMI, ANALOG or AUTO after
        // uppercasing.
        if(!Arrays.asList(new String[]{"hdmi", "analog", "auto"}).contains(audioSource.toLowerCase()))
                throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], audioSource));  

        request.getDevice().setAudioSource(AudioSource.valueOf(audioSource.toUpperCase()));
        updateDeviceSettings(request, DeviceSettingType.AUDIO_SOURCE, false);
    }
    protected void setVideoQuality(RestDeviceSettingUpdateRequest request, String videoQuality) throws IOException, AppException
    {
        try
        {
            // Accepts -1 to 5 inclusive. Non-numeric text such as abc throws
            // NumberFormatException, which becomes the same invalidValue error as an out-of-range
            // number like 6.
            int quality = Integer.valueOf(videoQuality);
            if((quality < -1) || (quality > 5))
            throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], videoQuality));

            request.getDevice().setVideoQuality(quality);
            updateDeviceSettings(request, DeviceSettingType.VIDEO_QUALITY, false);
        }
        catch(NumberFormatException ex)
        {
            throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], videoQuality));
        }
    }
    protected void setRotation(RestDeviceSettingUpdateRequest request, String rotation) throws IOException, AppException
    {
        try
        {
            // Accepts 0 to 7 inclusive; for example 8 fails the range test and x fails parsing,
            // and both give invalidValue.
            int rotationValue = Integer.valueOf(rotation);
            if((rotationValue < 0) || (rotationValue > 7))
            throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], rotation));
            
            request.getDevice().setRotation(rotationValue);
            updateDeviceSettings(request, DeviceSettingType.ROTATION, false);
        }
        catch(NumberFormatException ex)
        {
            throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], rotation));
        }
    }
    protected void setVideoMute(RestDeviceSettingUpdateRequest request, String videoMute) throws IOException, AppException
    {
        // Only true or false, in any case, get through to Utils.getBoolean.
        if(!Utils.checkEqualsIgnoreNullAndCase(videoMute, "true") && 
           !Utils.checkEqualsIgnoreNullAndCase(videoMute, "false"))
            throw new DataException(getApiString("invalidState", tokens[0], tokens[1], videoMute));

        request.getDevice().setVideoMute(Utils.getBoolean(videoMute));
        updateDeviceSettings(request, DeviceSettingType.VIDEO_MUTE, false);
    }
    
    protected void setScaler(RestDeviceSettingUpdateRequest request, String scaler) throws IOException, AppException
    {
        // Only these seven names pass, so from this path getResolutionValue is only given one of
        // them.
        if(!Arrays.asList(new String[]{"auto", "original", "2160p30", "1080p60", "1080p50", "720p60", "720p50"}).contains(scaler.toLowerCase()))
            throw new DataException(getApiString("invalidModeError", tokens[0], tokens[1], scaler));
        
        // auto needs the device to report a connected monitor; the other modes skip this test.
        if(Utils.checkEqualsIgnoreNullAndCase(scaler, "auto") && request.getDevice().getDisplayStatus() != DisplayStatus.MONITOR_CONNECTED)
        {
            throw new DataException(getApiString("monitorNotDetected", tokens[0], tokens[1]));
        }

        String resolution = getResolutionValue(scaler.toLowerCase());
        request.getDevice().setResolution(resolution);
        // Scaler is the only setting sent with apiValue true.
        updateDeviceSettings(request, DeviceSettingType.RESOLUTION, true);
    }
    
    // Maps a scaler name to the device's resolution code; unknown names fall back to "0" (original)
    protected String getResolutionValue(String scaler)
    {
        switch (scaler) 
        {
            case "auto":
                return "auto";
            case "original":
                return "0";
            //4K resolution 30Hz
            case "2160p30":
                return "8000005F";
            //4K resolution 25Hz
            case "2160p25":
                return "8000005E";
            //4K resolution 24Hz
            case "2160p24":
                return "8000005D";

            //1080P resolution 60Hz
            case "1080p60":
                return "80000010";
            //1080P resolution 50Hz
            case "1080p50":
                return "8000001F";
            
                //1080P resolution 30Hz
            case "1080p30":
                return "80000022";
            //1080P resolution 25Hz
            case "1080p25":
                return "80000021";
            //1080P resolution 24Hz
            case "1080p24":
                return "80000020";

            //720P resolution 60Hz
            case "720p60":
                return "80000004";
            //720P resolution 50Hz
            case "720p50":
                return "80000013";
            
                //720P resolution 30Hz
            case "720p30":
                return "8000003E";
            //720P resolution 25Hz
            case "720p25":
                return "8000003D";
            
            default:
                return "0";
        }
    }
    protected void setVolume(RestDeviceSettingUpdateRequest request, String volume) throws IOException, AppException
    {
        try
        {
            // Accepts 0 to 100 inclusive and stores it as the analog audio volume under the
            // AUDIO_OUTPUT setting type.
            int volumeValue = Integer.valueOf(volume);
            if((volumeValue < 0) || (volumeValue > 100))
            throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], volume));
            
            request.getDevice().setAnalogAudioVolume(volumeValue);
            updateDeviceSettings(request, DeviceSettingType.AUDIO_OUTPUT, false);
        }
        catch(NumberFormatException ex)
        {
            throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], volume));
        }
    }
    
    protected void setFrameConverter(RestDeviceSettingUpdateRequest request, String frameRate) throws IOException, AppException
    {
        try
        {
            // Accepts 0 to 59 inclusive; for example 60 is rejected with invalidValue.
            int rate = Integer.valueOf(frameRate);
            if((rate < 0) || (rate > 59))
                throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], frameRate));
            
            request.getDevice().setFrameConverter(rate);
            updateDeviceSettings(request, DeviceSettingType.FRAME_CONVERTER, false);
        }
        catch(NumberFormatException ex)
        {
            throw new DataException(getApiString("invalidValue", tokens[0], tokens[1], frameRate));
        }
    }
        
    protected void updateDeviceSettings(RestDeviceSettingUpdateRequest request, DeviceSettingType settingType, boolean apiValue) throws IOException, AppException
    {
        // Each update carries exactly one setting type, the one the calling setter changed, and is
        // addressed by the device's MAC address.
        request.setSettingTypes(Utils.<DeviceSettingType>createList(settingType));
        serviceManager.getDeviceService().updateSettings(request.getDevice().getMacAddress(), request, true, true, apiValue, true);
    }
    
    @Override
    public String validate() 
    {
        // Returns null when at least four tokens are present, otherwise a message. set alone gives
        // incomplete, set with an unknown property gives unknownCommand, and set volume without
        // device or value gives incompleteCommand.
        if(tokens.length < 4)
        {
            if(tokens.length == 1)
            {
                return getApiString("incomplete", String.valueOf(getCmdType()).toLowerCase());
            }
            else if(!Arrays.asList(new String[]{"edid", "audio_source", "video_quality", 
                                       "volume", "rotation", "video_mute", 
                                       "frame_converter", "scaler"}).contains(tokens[1].toLowerCase()))
            {
                    return getApiString("unknownCommand", String.valueOf(getCmdType()).toLowerCase());
            }
            else
            {
                return getApiString("incompleteCommand", String.valueOf(getCmdType()).toLowerCase(), tokens[1]);
            }
        }
                
        return null;
    }
    
    public static void main(String[] args) 
    {
        System.out.println("0112ef".getBytes().length);
    }
}
