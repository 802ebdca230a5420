/*
 * Saves and reads device metadata by converting it with Jackson to and from a plain map for the
 * inherited map-based store, keyed by MAC address.
 */
package com.valleto.director.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.services.CommonDirectorDataService;
import com.valleto.director.domains.DeviceMetaData;

import java.util.Map;

public class DeviceMetaDataService extends CommonDirectorDataService {
	
	public DeviceMetaData saveDeviceMetaData(DeviceMetaData deviceMetaData) {
		ObjectMapper objectMapper= new ObjectMapper();
		Map deviceMetaDataMap = objectMapper.convertValue(deviceMetaData, Map.class);
		// The map returned by the store is converted back, so the result reflects what was stored
		// rather than the argument.
		return objectMapper.convertValue(saveDeviceMetaDataMap(deviceMetaDataMap),DeviceMetaData.class);
	}
	
	public DeviceMetaData getDeviceMetaDataByMac(String macAddress) {
		ObjectMapper objectMapper= new ObjectMapper();
		return objectMapper.convertValue(getDeviceMetaDataMapByMac(macAddress),DeviceMetaData.class);
	}

}
