package com.valleto.director.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.SerialDevice;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores serial device definitions in data/sendSerial.json, following the same rules as the TCP
 * device list.
 */
public class SerialCommandService extends DirectorServiceBase {
	
	final ObjectMapper objectMapper = new ObjectMapper();
	
	public File getSerialDeviceFile() {
		String devicesJsonStr = null;
		String homeDir = serviceManager.getConfigService().getHomeDir();
	    String dataDirPath = homeDir + File.separator +"data";
	    File dataDir =new File(dataDirPath);
	    if(!dataDir.exists()) {
	    		dataDir.mkdirs();
	    }
	    devicesJsonStr = dataDirPath+File.separator+"sendSerial.json";
	    return new File(devicesJsonStr);
	}
	
	/**
	 * A missing, empty or unparseable file yields an empty list; the error is only logged.
	 */
	public List<SerialDevice> getSerialDevicesList(){
		File serialDeviceFile = getSerialDeviceFile();
		List<SerialDevice> deviceList = new ArrayList<SerialDevice>();
		byte[] data = null;
		String fileData = "";
		try {
		if (serialDeviceFile.exists()) {
			data = Utils.readFile(serialDeviceFile);
			fileData = new String(data, "UTF-8");
			if (!fileData.isEmpty()) {
				deviceList = objectMapper.readValue(fileData, new TypeReference<List<SerialDevice>>() {});
			}
		}	
		} catch (Exception ex) {
			LogManager.logError("Error fetching Serial devices list", ex);
		}
		return deviceList;
	}
	
	/**
	 * A device without an id gets a new one and is appended. With an id, the entry is replaced, or
	 * dropped when the alias is empty. An unknown id adds nothing. A stored file that cannot be read
	 * or parsed is left as it is and nothing is saved. Returns the list re-read from disk.
	 */
	public List<SerialDevice> saveSerialDeviceList(SerialDevice device) {
		List<SerialDevice> deviceList = new ArrayList<SerialDevice>();
		List<SerialDevice> newList = new ArrayList<SerialDevice>();
		File file = getSerialDeviceFile();
		try {
			// Read here, not through getSerialDevicesList, so a file that cannot be read or parsed
			// stops the save instead of being overwritten with an empty list.
			if (file.exists() && file.length() > 0) {
				deviceList = objectMapper.readValue(file, new TypeReference<List<SerialDevice>>() {});
			}
			if(Utils.checkNullEmpty(device.getId())){
				newList.addAll(deviceList);
				device.setId(Utils.getUniqueInternalId());
				newList.add(device);
			} else {
				for (SerialDevice d: deviceList) {
					if (!Utils.checkEquals(d.getId(), device.getId())) {
						newList.add(d);	
					} else {
						if(!Utils.checkNullEmpty(device.getAlias())) {
							newList.add(device);
							}
						}
					}
			}
			writeDeviceFile(newList,file);
		} catch (Exception e) {
			LogManager.logError("Error in add device", e);
		}
		return getSerialDevicesList();
	}
	
	/**
	 * Replaces the entire file contents. Write failures are only logged.
	 */
	public void writeDeviceFile(List<SerialDevice> devices, File file) {
		try {
			PrintWriter writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
			writer.println(Utils.writeJson(devices));
			writer.close();
		} catch (IOException e) {
			LogManager.logError("Error in writting devices file", e);
		}
	
	}
}
