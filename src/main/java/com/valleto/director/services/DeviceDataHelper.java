/*
 * Adapts the director's device store to the common device type: each getter asks the data service
 * held by the DirectorServiceManager singleton, and list results are copied into a new
 * List<CommonDevice>. It also pushes the stored metadata for one device, matched by MAC address,
 * to that device through the device communication service.
 */
package com.valleto.director.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.services.CommonDataHelperService;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceMetaData;

import java.util.ArrayList;
import java.util.List;

public class DeviceDataHelper extends CommonDataHelperService {

    public List<CommonDevice> getDevices() {
        return convertToCommonDevices(DirectorServiceManager.getInstance().getDataService().getDevices());
    }

    public List<CommonDevice> getDevicesByGroup(String name) {
        return convertToCommonDevices(DirectorServiceManager.getInstance().getDataService().getDevicesByGroup(name));
    }

    public List<CommonDevice> getfilteredDevicesOnCount() {
        return convertToCommonDevices(DirectorServiceManager.getInstance().getDataService().getfilteredDevicesOnCount());
    }

    /**
     * Returns a fresh ArrayList, so callers can change it without touching the data service's
     * list; input that Utils.checkNullEmpty flags yields an empty list rather than null.
     */
    private List<CommonDevice> convertToCommonDevices(List<Device> deviceList) {
        List<CommonDevice> cList = new ArrayList<>();
        if(!Utils.checkNullEmpty(deviceList)) {
        	for(Device device: deviceList) {
        		cList.add(device);
        	}
        }
        return cList;
    }


	public CommonDevice getDeviceByName(String deviceName) {
		return DirectorServiceManager.getInstance().getDataService().getDeviceByName(deviceName);
	}


	public void updateDeviceWithDeviceMetaData(String deviceMac) {
		LogManager.logInfo("updating device metadata in device - " + deviceMac);
		Device device =  DirectorServiceManager.getInstance().getDataService().getDeviceByMacAddress(deviceMac);
		DeviceMetaData deviceMetaData = DirectorServiceManager.getInstance().getDirectorDataService().getDeviceMetaDataByMac(deviceMac);
		// Both lookups must succeed before anything is sent; when both fail, the log names only
		// the missing device.
		if(device != null && deviceMetaData != null) {
			DirectorServiceManager.getInstance().getDeviceCommunicationService().updateDeviceWithDeviceMetaData(device,deviceMetaData);
		} else {
			LogManager.logInfo("Device metadata in device - "+deviceMac+ " not updated : "+(device==null?"device is null ":"device meta data is null") );
		}
	}
}
