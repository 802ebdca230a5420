/*
 * Keeps firmware packages for each device type and uploads them to devices over HTTP. At init,
 * device types are read from a JSON file, and each gets a file-name prefix ("style") cut from its
 * firmware_file value. That prefix links server offers, downloaded archives and local .bin files
 * to a type. Version checks post to a firmware server for each available type, while a scan of the
 * update directory keeps the highest local .bin per type; downloads unzip into that directory and
 * prune older files. Update and rollback requests store a status per MAC, upload on a new thread,
 * and are then polled through text files on the device until their entries expire; init must run
 * first, because nearly every method reads deviceTypeMap.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Os;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceFirmwareUpdateStatus;
import com.valleto.director.enums.DeviceType;
import com.valleto.director.rest.RestDeviceUpdateStatus;
import com.valleto.director.rest.RestFirmwareUpdateDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FirmwareUpdateManager extends DirectorServiceBase {

	/**
	 * Each format takes the device IP; the upload endpoint receives the firmware as a multipart
	 * POST, and the four URLs below are read by getFirmwareUpdateStatus.
	 */
	private static String firmwareUploadUrlFormat = "http://%s/cgi-bin/astfwup.cgi";
	/**
	 * The %d slot is filled with the status entry's updateStarted milliseconds, so every poll of
	 * one update uses the same query value.
	 */
	private static String totalSizeUrlFormat = "http://%s/fw_size_total.js?timestamp=%d";
	private static String remainSizeUrlFormat = "http://%s/fw_size_remain.js?timestamp=%d";
	private static String updateInfoUrlFormat = "http://%s/update_fw_info.txt?timestamp=%d";
	private static String updateResultUrlFormat = "http://%s/update_fw_result.txt?timestamp=%d";

	//after this time span, the device's update status entry gets removed
	protected int MAX_MAP_DEVICE_REMOVAL_INTERVAL = 60000;
	//after successfull update, the status info will last for this amount of time
	protected int UPDATE_SUCCESS_DEVICE_REMOVAL_WAIT_INTERVAL = 10000;

	/**
	 * Keyed by device type; each value holds the download's total size, file name, directory and
	 * start time in ms, so getFirmwareDownloadStatus can compute a percentage; removed on download
	 * failure or after 30 minutes.
	 */
	protected Map<String, Map> firmwareUpdateMap = new HashMap<>();

	/**
	 * Last parsed server response per device model from fetchLatestUpdate; downloadUpgrades reads
	 * its "url" and "size", so that type must have been fetched first.
	 */
	protected Map<String, Map> latestUpdate = new HashMap<>();

	/**
	 * Type id to attribute map; loadDeviceTypes adds a "style" entry beside the JSON's
	 * "firmware_file".
	 */
	protected Map<String, Map<String, String>> deviceTypeMap;

	/**
	 * Non-empty while downloadUpgrades runs and acts as its single-download guard; it is reset to
	 * null on both success and failure.
	 */
	protected String currentDownloadingDeviceType = null;

	protected Map<String, DeviceType> deviceTypeIdToDeviceTypeMap = new HashMap<>();

	/**
	 * Highest dotted version per type among local .bin files; cleared and rebuilt by each
	 * scanLocalVersions.
	 */
	protected Map<String, String> localVersionMap = new HashMap<>();

	/**
	 * Server version per available type; the value is null when the response had no "version", for
	 * example after a 404 or a connection failure.
	 */
	protected Map<String, String> ftpVersionMap = new HashMap<>();

	/**
	 * Name of the .bin file that produced the localVersionMap entry; scans overwrite entries but
	 * never clear the map.
	 */
	protected Map<String, String> fileNameMap = new HashMap<>();
	
	/**
	 * Server "status" per type; a value of "BLOCK" becomes the license error flag in
	 * buildUpdateDetails.
	 */
	protected Map<String, String> statusMap = new HashMap<>();

	/**
	 * File found by the latest rollback lookup per type; rollbackFirmware builds its upload path
	 * from it.
	 */
	protected Map<String, String> rollbackFileNameMap = new HashMap<>();

	/**
	 * Keyed by device MAC; the synchronized wrapper makes single get/put/remove calls atomic, and
	 * getDeviceUpdateStatusList iterates over a copy of the keys.
	 */
	protected Map<String, DeviceFirmwareUpdateStatus> currentUpdateMap = java.util.Collections
			.synchronizedMap(new HashMap<>());
	
	/**
	 * Each type fetched in refreshFtpVersions overwrites this flag, so it reflects only the last
	 * type checked.
	 */
	protected boolean unableToConnect = false;
	
	/**
	 * Must run before the version, download and update methods, which all dereference
	 * deviceTypeMap.
	 */
	public void init() {
		loadDeviceTypes();
	}
	
	//returns true if fw is being updated
	public boolean isFirmwareUpdating(String ipAddress){
		
		// The device's MAC is the key into currentUpdateMap, so the IP must belong to a device the
		// data service knows.
		Device device = getDataService().getDeviceByIpAddress(ipAddress);
		
		// Reports updating only when an entry exists that is neither in error nor stamped
		// complete; a key mapped to a null status also counts as updating.
		if(currentUpdateMap.size() == 0) return false;
		
		if(!currentUpdateMap.containsKey(device.getMacAddress())) return false;
		
		DeviceFirmwareUpdateStatus updateStatus = currentUpdateMap.get(device.getMacAddress());
		
		if(updateStatus != null && updateStatus.isError()) return false;
		
		if(updateStatus != null && updateStatus.getUpdateCompleted() != null) return false;
		
		return true;
	}

	private void loadDeviceTypes() {
		// Reads <home>/data/deviceTypes.json into a map of type id to attribute map.
		String deviceTypePath = serviceManager.getConfigService().getHomeDir() + File.separator + "data" + File.separator + "deviceTypes.json";
		File deviceTypeFile = new File(deviceTypePath);
		deviceTypeMap = Utils.readJson(deviceTypeFile, Map.class);
		
		for (String deviceType : deviceTypeMap.keySet()) {
			String fileNameStyle = deviceTypeMap.get(deviceType).get("firmware_file");
			// The style keeps firmware_file up to and including its first underscore, e.g.
			// "ab_1_2.bin" gives "ab_"; with no underscore, indexOf returns -1 and the style is
			// empty.
			fileNameStyle = fileNameStyle.substring(0, fileNameStyle.indexOf('_') + 1);
			deviceTypeMap.get(deviceType).put("style", fileNameStyle);
		}
	}
	
	public Map<String, Map<String, String>> getDeviceTypeMap(){
		return deviceTypeMap;
	}

	/**
	 * Returns an empty map on a 404, the parsed JSON otherwise, and a map holding
	 * "unableToConnect"="true" on any exception; successful parses are also cached in latestUpdate
	 * under the model.
	 */
	private Map<String, String> fetchLatestUpdate(String deviceModel, String deviceFileStyle) {

		// This local variable hides the statusMap field inside this method.
		Map statusMap = new HashMap();
		try {
			String macAddr = serviceManager.getNetworkService().getMacAddress();
			String registrationKey = this.getConfigService().getStringValue("registrationKey");

			// The endpoint ends with the Base64 form of this host's MAC address, so the server is
			// queried per director installation.
			String url = getConfigService().getStringValue("firmwareServerUrl") + "/api/latestUpdate/firmware/" + Utils.encodeBase64(macAddr);

			HttpClient httpClient = Utils.createHttpClient();
			HttpPost post = new HttpPost(url);

			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("registrationKey", registrationKey));
			urlParameters.add(new BasicNameValuePair("deviceModel", deviceModel));
			urlParameters.add(new BasicNameValuePair("fileNameStyle", deviceFileStyle));

			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			LogManager.logInfo("Sending post requeston url : " + post.getURI());
			// the registration key (first parameter) is kept out of the log
			LogManager.logInfo("params : " + Utils.writeJson(urlParameters.subList(1, urlParameters.size())));
			HttpResponse response = httpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			boolean redirect = false;
			// A 404 returns the empty map before any body is read; a 301, 302 or 303 leads to one
			// further post, and other statuses fall through to body parsing.
			if (status == 404)
			{
				return statusMap;
			}
			else if (status != 200)
			{
				if (status == 302 || status == 301 || status == 303)
					redirect = true;
			}
			if (redirect)
			{
				// The second request rebuilds the URL from the same config values and sends the
				// style under the name fileStyle instead of fileNameStyle.
				url = getConfigService().getStringValue("firmwareServerUrl") + "/api/latestUpdate/firmware/" + Utils.encodeBase64(macAddr);

				post = new HttpPost(url);

				urlParameters = new ArrayList<NameValuePair>();
				urlParameters.add(new BasicNameValuePair("registrationKey", registrationKey));
				urlParameters.add(new BasicNameValuePair("deviceModel", deviceModel));
				urlParameters.add(new BasicNameValuePair("fileStyle", deviceFileStyle));

				LogManager.logInfo("Fetching latest update from server : url -  " + url + " params - " + urlParameters.listIterator());
				post.setEntity(new UrlEncodedFormEntity(urlParameters));
				response = httpClient.execute(post);
				status = response.getStatusLine().getStatusCode();
			}


			// The body is read before the status checks, and a 500 body is replaced with a JSON
			// "message" so the caller always parses an object.
			String responseStr = EntityUtils.toString(response.getEntity());
			if(status == 404) return statusMap;
			if (status == 500){
				JSONObject object = new JSONObject();
				object.put("message", "Director-Internal server error");

				responseStr = Utils.getString(object);
			}

			LogManager.logDebug("Update Status result :" + responseStr);
			statusMap=  Utils.readJson(responseStr, Map.class);
			this.latestUpdate.put(deviceModel, statusMap);

		}  catch (Exception e) {
			// refreshFtpVersions checks for this key to set unableToConnect.
			statusMap.put("unableToConnect", "true");
			LogManager.logError(e.getMessage());
		}
		return statusMap;
	}



	/**
	 * Marks the device disconnected and touched, then posts the file as the multipart part
	 * "fwfile"; the device's response is not inspected, and the call blocks until the device
	 * replies.
	 */
	protected void updateFirmware(Device device, File firmwareFile) throws AppException, IOException {

		// These steps run before the existence check, so a missing file still leaves the device
		// marked disconnected.
		getDeviceCommunicationService().setDeviceDisconnected(device);
		device.setLastUpdated(new Date());
		getDataService().devicesUpdated();
		long startTime = System.currentTimeMillis();

		String url = String.format(firmwareUploadUrlFormat, device.getIpAddress());

		if (!firmwareFile.exists()) throw new AppException("Firmware not found");

		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		entityBuilder.addBinaryBody("fwfile", firmwareFile);
		HttpEntity entity = entityBuilder.build();

		HttpClient client = Utils.createHttpClient();
		HttpPost method = new HttpPost(url);


		method.setEntity(entity);
		client.execute(method);
	}

	/**
	 * Returns null when the MAC has no entry, or when its entry has just expired and been removed;
	 * otherwise it builds a snapshot from the device's progress files or from the stored error.
	 */
	protected RestDeviceUpdateStatus getFirmwareUpdateStatus(String macAddress) {

		RestDeviceUpdateStatus restDeviceUpdateStatus = new RestDeviceUpdateStatus();
		if(currentUpdateMap.containsKey(macAddress)){

			DeviceFirmwareUpdateStatus deviceFirmwareUpdateStatus = currentUpdateMap.get(macAddress);

			if(!deviceFirmwareUpdateStatus.isError()){

				// fetchUrlContent yields null on a non-200 response or any exception, so each of
				// the four values may be missing on its own.
				String info = fetchUrlContent(String.format(updateInfoUrlFormat, deviceFirmwareUpdateStatus.getIpAddress(), deviceFirmwareUpdateStatus.getUpdateStarted()));
				String totalSizeStr = fetchUrlContent(String.format(totalSizeUrlFormat, deviceFirmwareUpdateStatus.getIpAddress(), deviceFirmwareUpdateStatus.getUpdateStarted()));
				String remainSizeStr = fetchUrlContent(String.format(remainSizeUrlFormat, deviceFirmwareUpdateStatus.getIpAddress(), deviceFirmwareUpdateStatus.getUpdateStarted()));
				String updateResult = fetchUrlContent(String.format(updateResultUrlFormat, deviceFirmwareUpdateStatus.getIpAddress(), deviceFirmwareUpdateStatus.getUpdateStarted()));

				String result = "";

				if(info != null){
					result += info;
					result += "\n";
				}

				if(totalSizeStr != null && remainSizeStr != null){

					// Sizes arrive as key=value pairs split on ";"; a missing or unparsable size
					// becomes -1, which skips the percentage.
					Map totalMap = Utils.decodeMap(totalSizeStr, "=", ";");
					Map remainMap = Utils.decodeMap(remainSizeStr, "=", ";");

					int totalSize = Utils.getInt((String)totalMap.get("FWSizeTotal"), -1);
					int remainSize = Utils.getInt((String)remainMap.get("FWSizeRemain"), -1);

					if(totalSize > 0 && remainSize >= 0){
						// Integer arithmetic, e.g. total 1000 and remain 250 give (750*100)/1000 =
						// 75.
						int percentage = (totalSize - remainSize) * 100 / totalSize;
						result += String.format("Progress: %s", percentage + "%");
						restDeviceUpdateStatus.setPercentage(percentage);
					}
				}

				
				
				// The message is the text between the first "Error!" and the next "!", trimmed;
				// e.g. "Error! Bad file! ..." gives "Bad file". The stored status also turns to
				// error, so later polls take the else branch.
				if(info != null && info.contains("Error!")){
					restDeviceUpdateStatus.setError(true);
					deviceFirmwareUpdateStatus.setError(true);
					restDeviceUpdateStatus.setDetails(info);
					restDeviceUpdateStatus.setErrorMessage(info.split("Error!")[1].split("!")[0].trim());
				}
				
				if(updateResult != null && updateResult.contains("DONE. Rebooting...")){
					restDeviceUpdateStatus.setRebooting(true);
				}


				// Replaces the details set above with the combined text, which still starts with
				// info.
				restDeviceUpdateStatus.setDetails(result);
				
				// A completed entry is kept for UPDATE_SUCCESS_DEVICE_REMOVAL_WAIT_INTERVAL ms
				// after its completion stamp, then removed and reported as null.
				if(deviceFirmwareUpdateStatus.getUpdateCompleted() != null && System.currentTimeMillis() - deviceFirmwareUpdateStatus.getUpdateCompleted() > this.UPDATE_SUCCESS_DEVICE_REMOVAL_WAIT_INTERVAL){
					this.currentUpdateMap.remove(macAddress);
					return null;
				}

				// Completion is inferred: when nothing could be read from the device and more than
				// MAX_MAP_DEVICE_REMOVAL_INTERVAL ms have passed since the start, completion is
				// stamped now. E.g. a poll at start+61 s with all fetches failing stamps it, and
				// the first poll more than 10 s later removes it.
				if(Utils.checkNullEmpty(result) && deviceFirmwareUpdateStatus.getUpdateCompleted() == null && ((System.currentTimeMillis() - deviceFirmwareUpdateStatus.getUpdateStarted() ) > this.MAX_MAP_DEVICE_REMOVAL_INTERVAL)){
					

					deviceFirmwareUpdateStatus.setUpdateCompleted(System.currentTimeMillis());
					this.currentUpdateMap.put(macAddress, deviceFirmwareUpdateStatus);

				}	
				
				
				restDeviceUpdateStatus.setCompleted(deviceFirmwareUpdateStatus.getUpdateCompleted());



			} else {

				// Error entries stay visible for MAX_MAP_DEVICE_REMOVAL_INTERVAL ms after the
				// update started, then are dropped.
				if((System.currentTimeMillis() - deviceFirmwareUpdateStatus.getUpdateStarted() ) > this.MAX_MAP_DEVICE_REMOVAL_INTERVAL){
					this.currentUpdateMap.remove(macAddress);
					return null;
				}


				restDeviceUpdateStatus.setDetails(deviceFirmwareUpdateStatus.getErrorMessage());
				restDeviceUpdateStatus.setError(true);
			}
			
			restDeviceUpdateStatus.setName(deviceFirmwareUpdateStatus.getName());
			restDeviceUpdateStatus.setMacAddress(deviceFirmwareUpdateStatus.getMac());

			return restDeviceUpdateStatus;	

		} else {
			return null;
		}


	}

	/**
	 * Each call builds a new client; the body is decoded as UTF-8 only for a 200 response.
	 */
	private String fetchUrlContent(String url){

		HttpClient client = Utils.createHttpClient();
		HttpGet method = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(method);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}

			HttpEntity entity = response.getEntity();

			return EntityUtils.toString(entity, StandardCharsets.UTF_8);

		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Downloads the archive the server offered for the type, unpacks it and returns fresh details
	 * for that type; AppException "alreadyDownloadingUpgradeFile" is thrown while another download
	 * is marked in progress.
	 */
	public RestFirmwareUpdateDetails downloadUpgrades(String deviceType, String version) throws AppException {

		if(!Utils.checkNullEmpty(currentDownloadingDeviceType)) throw new AppException("alreadyDownloadingUpgradeFile");

		try {
			currentDownloadingDeviceType = deviceType;
			// A type with no latestUpdate entry fails here inside the try and is reported as a
			// download error.
			String url = Utils.getString(this.latestUpdate.get(deviceType).get("url"));

			String localDirectory = getLocalApiUpdateDir();
			// The local file name is the URL text after its last slash.
			String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			Object size = this.latestUpdate.get(deviceType).get("size");
			// The progress record is stored before the request so getFirmwareDownloadStatus can
			// report while the bytes are being written.
			Map downloadInfo = new HashMap();
			downloadInfo.put("total", size);
			downloadInfo.put("fileName", fileName);
			downloadInfo.put("directory", localDirectory);
			downloadInfo.put("startTime", new java.util.Date().getTime());
			this.firmwareUpdateMap.put(deviceType, downloadInfo);
			if (!Utils.checkNullEmpty(url))
			{

				HttpClient httpClient = Utils.createHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpGet);
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();



				// Only a 200 writes and extracts; other statuses skip straight to the rescan and
				// still return details.
				if (status == 200) {
					InputStream is = entity.getContent();
					FileOutputStream output = new FileOutputStream(localDirectory + File.separator + fileName);
					int inByte;
					while ((inByte = is.read()) != -1) {
						output.write(inByte);
					}
					is.close();
					output.close();
					LogManager.logInfo("File Download Completed");
					extractUpdateArchive(fileName);
				}
			}
			// Cleared before buildUpdateDetails so the result does not report downloadInProgress;
			// the firmwareUpdateMap entry stays until its 30-minute expiry.
			currentDownloadingDeviceType = null;

			scanLocalVersions();

			return buildUpdateDetails(deviceType);

		}catch (Exception e) {
			// Any failure clears the guard and the progress record and rethrows with the type and
			// version; the version is used only in this message.
			currentDownloadingDeviceType = null;
			this.firmwareUpdateMap.remove(deviceType);
			LogManager.logError("Error in downloading upgrade file", e);
			throw new AppException("Error in downloading upgrade file - " + deviceType + " ("+ version + ") ");
		}
	}

	/**
	 * Combines local and server versions, download state, rollback data, the connection flag and
	 * the license status into one result for the type.
	 */
	private RestFirmwareUpdateDetails buildUpdateDetails(String deviceType){

		RestFirmwareUpdateDetails firmwareUpdateDetails = new RestFirmwareUpdateDetails();

		firmwareUpdateDetails.setDeviceType(deviceType);
		String localVersion = "";
		String ftpVersion = "";
		if(localVersionMap.containsKey(deviceType)){
			localVersion = this.localVersionMap.get(deviceType);
			firmwareUpdateDetails.setLocalVersion(localVersion);	
		}

		if(ftpVersionMap.containsKey(deviceType)){
			ftpVersion = this.ftpVersionMap.get(deviceType);
			firmwareUpdateDetails.setFtpVersion(ftpVersion);	
		}

		if(!Utils.checkNullEmpty(ftpVersion)){
			// Set only when the server version is non-empty: true when there is no local version,
			// otherwise true when convertVersionToInt gives a larger number for the server
			// version.
			firmwareUpdateDetails.setUpdateAvailable(Utils.checkNullEmpty(localVersion) ? true : Utils.convertVersionToInt(ftpVersion) > Utils.convertVersionToInt(localVersion));
		}

		if(!Utils.checkNullEmpty(currentDownloadingDeviceType) && Utils.checkEquals(deviceType, currentDownloadingDeviceType)){
			firmwareUpdateDetails.setDownloadInProgress(true);
		}


		// Both rollback calls scan the update directory and write rollbackFileNameMap as a side
		// effect.
		firmwareUpdateDetails.setRollbackVersion(getRollbackVersion(deviceType));

		firmwareUpdateDetails.setUnableToConnect(unableToConnect);

		firmwareUpdateDetails.setRollbackAvailable(hasRollbackVersion(deviceType));

		// The type has a license error when the server's last status for it was "BLOCK".
		firmwareUpdateDetails.setLicenseError(Utils.checkEquals(statusMap.get(deviceType), "BLOCK"));

		return firmwareUpdateDetails;
	}

	public String getLocalApiUpdateDir(){

		String homeDir = serviceManager.getConfigService().getHomeDir();
		String localDirectory = null;
		// On non-Windows systems a null home falls back to /opt/director/update; otherwise the
		// path is <home>/update.
		if(Os.isFamily("windows")){
			localDirectory = homeDir + File.separator + "update";
		} else {
			if (homeDir == null){
				localDirectory = "/opt/director/update";
			} else {
				localDirectory = homeDir + File.separator + "update";
			}
		}
		return localDirectory;
	}

	/**
	 * Unpacks an archive that already sits in the update directory, renames its .bin entry after
	 * the archive, deletes the archive and prunes older files of the same style; IO errors are
	 * only logged at debug level.
	 */
	private void extractUpdateArchive(String fileName){

		String destDirectory = getLocalApiUpdateDir();

		ZipFile zip = null;
		try {

			String zipFilePath = destDirectory + File.separator + fileName;

			zip = new ZipFile(zipFilePath);
			
			String binFileName = null;

			String destCanonicalPath = new File(destDirectory).getCanonicalPath() + File.separator;

			Enumeration entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = (ZipArchiveEntry) entries.nextElement();
				
				// Set anew for each entry, so it names a .bin only while the current entry is one.
				binFileName =  Utils.getString(entry).indexOf(".bin") != -1 ? Utils.getString(entry) : null; 
				
				File entryDestination = new File(destDirectory,  entry.getName());
				// entries pointing outside the update directory are skipped
				if (!entryDestination.getCanonicalPath().startsWith(destCanonicalPath)) {
					LogManager.logDebug("Skipping entry outside update directory : " + entry.getName());
					continue;
				}
				if (!entry.isDirectory()) {
					entryDestination.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(entryDestination);
					IOUtils.copy(in, out);
					IOUtils.closeQuietly(in);
					out.close();
				}else {
					entryDestination.mkdirs();
				}
				// The extracted .bin takes the archive's base name, e.g. "xy_1_2.zip" gives
				// "xy_1_2.bin"; the archive is then deleted, and only the delete result is logged.
				if(!Utils.checkNullEmpty(binFileName)){
					File binFile = new File(destDirectory + File.separator + binFileName);
					File renamedBinFile = new File(destDirectory + File.separator + fileName.substring(0, fileName.lastIndexOf(".")) + ".bin");
					binFile.renameTo(renamedBinFile);
					File zipFile = new File(zipFilePath);
					LogManager.logDebug("Delete : " + zipFile.delete());
				}
				
			}

				// Pruning runs once, after every entry has been handled.
				deleteOldFirmwareFiles(fileName);
			} catch (IOException e) {
				LogManager.logDebug("Error : " + e.getMessage());
			} finally {
				IOUtils.closeQuietly(zip);
			}


		}

	/**
	 * For each type whose style prefixes fileName, keeps the two highest-versioned files with that
	 * prefix plus the .bin named after fileName and deletes the rest. E.g. files v1 to v4 with v4
	 * current keep v3 and v4; the current file survives even when it is the oldest.
	 */
	private void deleteOldFirmwareFiles(String fileName) {

		for (String key : this.deviceTypeMap.keySet()) {
			Map map = deviceTypeMap.get(key);

			if (map.get("style") != null && fileName.startsWith((String) map.get("style"))) {

				File directory = new File(getLocalApiUpdateDir());
				List<String> matchingFiles = new ArrayList<String>();

				String currentVersion = fileName.replace(".zip", ".bin");

				for (String fName : directory.list()) {
					if (fName.startsWith((String) map.get("style"))) {
						matchingFiles.add(fName);
					}
				}

				// With two files or fewer, nothing is deleted.
				if (matchingFiles.size() > 2) {

					// The sort key is the name after the style with underscores turned into dots,
					// extension included, run through convertVersionToInt.
					Collections.sort(matchingFiles, Comparator.comparingInt(fName -> Utils.convertVersionToInt(fName.substring(((String) map.get("style")).length()).replace('_', '.'))));

					String latestVersion = matchingFiles.get(matchingFiles.size() - 1);
					String latest2Version = matchingFiles.get(matchingFiles.size() - 2);

					for (String fName : matchingFiles) {
						if (!Utils.checkEquals(fName, latestVersion) && !Utils.checkEquals(fName, latest2Version)
								&& !Utils.checkEquals(fName, currentVersion)) {
							File file = new File(getLocalApiUpdateDir() + File.separator + fName);
							
							file.delete();
						}
					}

				}
			}
		}
	}

	/**
	 * Makes one server request per type that is both configured and currently available,
	 * rebuilding ftpVersionMap and statusMap from the responses.
	 */
	private void refreshFtpVersions(){
		
		this.ftpVersionMap.clear();
		
		Set<String> availableDeviceTypes = serviceManager.getDataService().getCurrentAvailableDeviceTypes();
		// Iterates over a copy of the key set.
		Set<String> deviceTypes = new HashSet<>(deviceTypeMap.keySet());
		
		for(String deviceType: deviceTypes){
			
			//if this deviceType is NOT in current device type map dont fetch it
			if(!availableDeviceTypes.contains(deviceType)) continue;
			
			String fileNameStyle = deviceTypeMap.get(deviceType).get("style");
			Map ftpMap = this.fetchLatestUpdate(deviceType, fileNameStyle);
			if(ftpMap.containsKey("unableToConnect")){
				this.unableToConnect = true;
			} else {
				this.unableToConnect = false;
			}
			String ftpVersion = (String) ftpMap.get("version");
			((Map) this.statusMap).put(deviceType, ftpMap.get("status"));
			this.ftpVersionMap.put(deviceType, ftpVersion);
		}
	}

	/**
	 * Finds, for each type, the highest version among .bin files larger than UPDATE_FILE_MIN_SIZE
	 * whose name contains the style (ignoring case). The version is the text between the first '_'
	 * and the last '.', with underscores turned into dots, e.g. "ab_3_1.bin" gives "3.1".
	 */
	private void scanLocalVersions() {

		this.localVersionMap.clear();

		File f = new File(getLocalApiUpdateDir());
		// If the directory is missing, localVersionMap stays empty after the clear.
		if (f.exists()){
			File[] files = f.listFiles();
	
			for (File file : files) {
	
				if (file.getName().endsWith(".bin") && file.length() > DirectorConstants.UPDATE_FILE_MIN_SIZE) {
					try {
						String fileName = file.getName();
						for (String deviceType : deviceTypeMap.keySet()) {
							String fileStyle = deviceTypeMap.get(deviceType).get("style");
							if (Utils.indexOfIgnoreCase(fileName, fileStyle) != -1) {
								String localVersionStr = fileName.substring(fileName.indexOf('_') + 1, fileName.lastIndexOf('.'));
								localVersionStr = localVersionStr.replace('_','.');
								if (localVersionMap.containsKey(deviceType)) {
	
									if (Utils.convertVersionToInt(localVersionMap.get(deviceType)) < Utils.convertVersionToInt(localVersionStr)) {
										this.localVersionMap.put(deviceType, localVersionStr);
										this.fileNameMap.put(deviceType, fileName);
									}
								}else {
									this.localVersionMap.put(deviceType, localVersionStr);
									this.fileNameMap.put(deviceType, fileName);
								}
							}
						}
					}catch (Exception e) {
						// A parsing failure skips the rest of that file only; the scan continues
						// with the next file.
						LogManager.logError("Error reading file Names", e);
					}
	
				}
			}
		}
	}

	private void refreshVersions(){
		// The server check runs before the local scan, so a call makes network requests first.
		refreshFtpVersions();
		scanLocalVersions();
	}

	/**
	 * Returns percent downloaded per type as file bytes * 100 / total, e.g. 5,000,000 of
	 * 20,000,000 gives 25; long arithmetic is used because file.length() is long.
	 */
	public Map<String, Object> getFirmwareDownloadStatus(){
		Map firmwareDownloadMap = new HashMap();
		Iterator iter = this.firmwareUpdateMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			Map map = (Map) entry.getValue();
			if (map.containsKey("startTime")) {
				long time = (long) map.get("startTime");
				// Elapsed whole minutes; an entry is removed once this exceeds 30.
				time = (new java.util.Date().getTime() - time) / (60 * 1000);

				if (time > 30) {
					iter.remove();
					LogManager.logInfo("No download notification received for " + (String) entry.getKey());
					continue;
				}
			}
			String filePath = (String) map.get("directory") + File.separator + (String) map.get("fileName");
			File file = new File(filePath);
			// After extraction the archive may already be deleted, so finished downloads are
			// logged here and left out of the result.
			if (file.exists()) {

				firmwareDownloadMap.put((String) entry.getKey(),
						file.length() * 100 / ((Integer) map.get("total")).intValue());
			} else {
				LogManager.logError("File " + filePath + " not found inside " + (String) map.get("directory"));
			}
		}
		return firmwareDownloadMap;
	}

	/**
	 * Refreshes server and local versions, then returns details for each available configured type
	 * in sorted key order, which the LinkedHashMap keeps; on error it logs and returns what was
	 * built so far.
	 */
	public Map<String, RestFirmwareUpdateDetails> getCurrentLocalVersion() {


		refreshVersions();

		LinkedHashMap dataMap = new LinkedHashMap();
		try{

		Set<String> availableDeviceTypes = serviceManager.getDataService().getCurrentAvailableDeviceTypes();
		
		TreeSet<String> deviceTypes = new TreeSet<>(deviceTypeMap.keySet());
		
		for(String deviceType: deviceTypes){
			
			if(!availableDeviceTypes.contains(deviceType)) continue;
			
			dataMap.put(deviceType, buildUpdateDetails(deviceType));
		}

		LogManager.logDebug("Available versions\n" + Utils.writeJson(dataMap));
		
		} catch (Exception e) {
			LogManager.logError("Error getting available versions", e);
		}



		LogManager.logDebug("local version map\n" + Utils.writeJson(this.localVersionMap));
		LogManager.logDebug("ftp version map\n" + Utils.writeJson(this.ftpVersionMap));	
		LogManager.logDebug("rollback filename map\n" + Utils.writeJson(this.rollbackFileNameMap));

		return dataMap;

	}
	
	
	/**
	 * Returns true for the first directory entry, in listing order, whose name contains the style
	 * and whose version converts lower than the local version; that file is recorded in
	 * rollbackFileNameMap.
	 */
	private boolean hasRollbackVersion(String deviceType){
		
		if (localVersionMap.containsKey(deviceType)) {

			String localDirectory = getLocalApiUpdateDir();

			File folder = new File(localDirectory);
			List<File> listOfFiles = new ArrayList<File>(Arrays.asList(folder.listFiles()));

			for (File f : listOfFiles) {
				String fileNameStyle = deviceTypeMap.get(deviceType).get("style");
				if (Utils.indexOfIgnoreCase(f.getName(), fileNameStyle) == -1) continue;
				// The version is the name after the style's length up to the last '.', e.g.
				// "ab_2_0.bin" with style "ab_" gives "2.0".
				String versionStr = f.getName().substring(fileNameStyle.length(), f.getName().lastIndexOf("."));

				versionStr = versionStr.replaceAll("_", ".");
				
				if (Utils.convertVersionToInt(versionStr) < Utils.convertVersionToInt(localVersionMap.get(deviceType))) {
					rollbackFileNameMap.put(deviceType, f.getName());
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Same scan as hasRollbackVersion but returns the dotted version, or null when there is no
	 * local version or no lower file.
	 */
	public String getRollbackVersion(String deviceType){
		if (localVersionMap.containsKey(deviceType)) {

			String localDirectory = getLocalApiUpdateDir();

			File folder = new File(localDirectory);
			List<File> listOfFiles = new ArrayList<File>(Arrays.asList(folder.listFiles()));

			for (File f : listOfFiles) {
				String fileNameStyle = deviceTypeMap.get(deviceType).get("style");
				if (Utils.indexOfIgnoreCase(f.getName(), fileNameStyle) == -1) continue;
				String versionStr = f.getName().substring(fileNameStyle.length(), f.getName().lastIndexOf("."));

				versionStr = versionStr.replaceAll("_", ".");
				
				if (Utils.convertVersionToInt(versionStr) < Utils.convertVersionToInt(localVersionMap.get(deviceType))) {
					rollbackFileNameMap.put(deviceType, f.getName());
					return versionStr;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Polls every tracked MAC and returns the current statuses; entries that expire during the
	 * poll are removed and left out.
	 */
	public List<RestDeviceUpdateStatus> getDeviceUpdateStatusList(){
		
		int errorCount = 0;
		
		List<RestDeviceUpdateStatus> statusList = new ArrayList<>();
		
		// The keys are copied because getFirmwareUpdateStatus may remove entries while this loop
		// runs.
		List<String> keys = new ArrayList(this.currentUpdateMap.keySet());
		
		for(String macAddress: keys) {
		
			RestDeviceUpdateStatus deviceUpdateStatus = getFirmwareUpdateStatus(macAddress);
			
			if (deviceUpdateStatus == null) continue;
			
			if(deviceUpdateStatus.isError())
				errorCount ++;
			
			statusList.add(deviceUpdateStatus);
		}
		
		// When every returned status is an error, including when none were returned, all tracking
		// is cleared. E.g. two failed devices are returned once, and the next call returns an
		// empty list.
		if(statusList.size() == errorCount){
			this.currentUpdateMap.clear();
		}
		
		return statusList;
	}
	
	/**
	 * Rolls back the firmware of the devices with the given mac addresses.
	 * 
	 * @throws AppException if more devices are given than allowed
	 */
	public boolean rollbackFirmware(List<String> macAddressList) throws AppException{
		// The thrown exception carries only the message key "firmwareUpdateMaxCountExceedError".
		Integer maxDeviceAllowed = serviceManager.getConfigService().getIntValue("firmwareUpdateMaxDeviceCount");
        
        //only allow up to the configured maximum number of devices
        if(macAddressList.size() > maxDeviceAllowed){
			String errorMsg = serviceManager.getLanguageService().getString("firmwareUpdateMaxCountExceedError");
			errorMsg = errorMsg.replace("{{allowedCount}}", Utils.getString(maxDeviceAllowed));
           throw new AppException("firmwareUpdateMaxCountExceedError");
        }
		
		for(String mac: macAddressList){

			// MACs that already have an entry or match no device are skipped; a disconnected
			// device gets no entry, since its status is only stored inside the connected branch.
			if(this.currentUpdateMap.containsKey(mac)) continue;

			Device device = serviceManager.getDataService().getDeviceByMacAddress(mac);

			if(device == null) continue;
			
			final DeviceFirmwareUpdateStatus status = new DeviceFirmwareUpdateStatus();
			status.setMac(mac);
			status.setIpAddress(device.getIpAddress());
			status.setName(device.getName());
			status.setUpdateStarted(System.currentTimeMillis());

					if(device != null && device.isConnected()){
						
						// This lookup also fills rollbackFileNameMap, which the path below reads,
						// so it must run first.
						String rollbackVersion = getRollbackVersion(device.getModel());
						String deviceFirmwareVersion = device.getFirmware();
						if (rollbackVersion == null) {
							LogManager.logInfo("Rollback firmware version not found : " + device.getName() + " ("+device.getModel()+")");
							
							status.setError(true);
							status.setErrorMessage("Rollback firmware version not found : " + device.getName() + " ("+device.getModel()+")");
						} else if (Utils.convertVersionToInt(rollbackVersion) < Utils.convertVersionToInt(deviceFirmwareVersion)){

							LogManager.logInfo("Rollback firmware version  found : " + device.getName() + " ("+device.getModel()+") - " + rollbackVersion);

							String fileName = getLocalApiUpdateDir() + File.separator + rollbackFileNameMap.get(device.getModel());
							
							LogManager.logInfo("Updating firmware of " + device.getName() + " with file : " + fileName);
							
							File file = new File(fileName);
							if(file.exists()){
								
								LogManager.logInfo("Copying firmware -" + fileName + " to ip :" + device.getIpAddress());

								// The upload runs on a new thread; failures mark the same status
								// object that is stored in currentUpdateMap, so polling sees the
								// error.
								Runnable taskRunnable = new Runnable(){
									
									public void run(){
										
										try {
											updateFirmware(device, file);
										} catch (AppException e) {
											status.setError(true);
											LogManager.logError("error on updating firmware (" + device.getName() + ")",  e);
										} catch (IOException e) {
											status.setError(true);
											LogManager.logError("error on updating firmware (" + device.getName() + ")",  e);
										}
									}
								};
								
								Thread t = new Thread(taskRunnable); 
								t.start();
							} else {
								status.setError(true);
								status.setErrorMessage("File not exists : " + fileName);
								LogManager.logInfo("File not exists : " + fileName);
							}
						}else {
							LogManager.logInfo("Rollback firmware version is not less than current version ("+rollbackVersion+") : " + device.getName() + " ("+device.getModel() + "-" + device.getFirmware()+")");
							status.setError(true);
							status.setErrorMessage("Rollback firmware version is not less than current version ("+rollbackVersion+") : " + device.getName() + " ("+device.getModel() + "-" + device.getFirmware()+")");
							
						}
						
						// Stored for started uploads and for every error case of a connected
						// device.
						currentUpdateMap.put(mac, status);
					}
		}
		
		return true;
	}
	
	/**
	 * Uploads the highest local firmware for each device's model, using the same checks, threading
	 * and status tracking as rollbackFirmware.
	 */
	public boolean updateFirmware(List<String> macAddressList) throws AppException {

		Integer maxDeviceAllowed = serviceManager.getConfigService().getIntValue("firmwareUpdateMaxDeviceCount");
        
        //only allow up to the configured maximum number of devices
        if(macAddressList.size() > maxDeviceAllowed){
			String errorMsg = serviceManager.getLanguageService().getString("firmwareUpdateMaxCountExceedError");
			errorMsg = errorMsg.replace("{{allowedCount}}", Utils.getString(maxDeviceAllowed));
           throw new AppException("firmwareUpdateMaxCountExceedError");
        }
		
		for(String mac: macAddressList){

			//skip devices that already have an update status entry
			if(this.currentUpdateMap.containsKey(mac)) continue;

			Device device = serviceManager.getDataService().getDeviceByMacAddress(mac);

			if(device == null) continue;
			
			final DeviceFirmwareUpdateStatus status = new DeviceFirmwareUpdateStatus();
			status.setMac(mac);
			status.setIpAddress(device.getIpAddress());
			status.setName(device.getName());
			status.setUpdateStarted(System.currentTimeMillis());

					if(device != null && device.isConnected()){

						// The device model serves as the device type key, and the entry exists
						// only after scanLocalVersions has found a matching .bin.
						if (localVersionMap.containsKey(device.getModel())) {

							LogManager.logInfo("Local firmware version  found : " + device.getName() + " ("+device.getModel()+") - " + localVersionMap.get(device.getModel()));

							// Uses the file name recorded by the last local scan, which holds the
							// highest version for the model.
							String fileName = getLocalApiUpdateDir() + File.separator + fileNameMap.get(device.getModel());
							
							LogManager.logInfo("Updating firmware of " + device.getName() + " with file : " + fileName);
							
							File file = new File(fileName);
							if(file.exists()){
								
								LogManager.logInfo("Copying firmware -" + fileName + " to ip :" + device.getIpAddress());

								Runnable taskRunnable = new Runnable(){
									
									public void run(){
										
										try {
											updateFirmware(device, file);
										} catch (AppException e) {
											status.setError(true);
											LogManager.logError("error on updating firmware (" + device.getName() + ")",  e);
										} catch (IOException e) {
											status.setError(true);
											LogManager.logError("error on updating firmware (" + device.getName() + ")",  e);
										}
									}
								};
								
								Thread t = new Thread(taskRunnable); 
								t.start();
							} else {
								status.setError(true);
								status.setErrorMessage("File not exists : " + fileName);
								LogManager.logInfo("File not exists : " + fileName);
							}
						} else {
							LogManager.logInfo("Local firmware version not found : " + device.getName() + " ("+device.getModel()+")");
							status.setError(true);
							status.setErrorMessage("Local firmware version not found : " + device.getName() + " ("+device.getModel()+")");
						}
						
						currentUpdateMap.put(mac, status);
					}
		}
		return true;
	}

	
	/**
	 * Returns the configured limit that both update methods enforce.
	 */
	public Object getMaxAllowedDeviceCount(){
	return	serviceManager.getConfigService().getIntValue("firmwareUpdateMaxDeviceCount");
	}
	
	/**
	 * SOFTWARE passes tempFile's path joined with fileName to the director update service and
	 * returns its result. ENCODER and DECODER extract an archive named fileName from the update
	 * directory, not from tempFile. Any other type does nothing and returns true.
	 */
	public Boolean importUpdate(String updateType, File tempFile, String fileName) throws Exception{
		
		if(Utils.checkEquals(updateType, "SOFTWARE")){
			return serviceManager.getDirectorUpdateService().applyDirectorUpdate(tempFile.getAbsolutePath() + File.separator + fileName);

		} else if(Utils.checkEquals(updateType, "ENCODER") || Utils.checkEquals(updateType, "DECODER")){
			
			extractUpdateArchive(fileName);
			
		}
		
		return true;
	}
	
	public static void main(String[] args) throws IOException, AppException{
		
		FirmwareUpdateManager fwUpdate =  new FirmwareUpdateManager();
		
		// Runs a local version scan on a new instance without calling init.
		fwUpdate.scanLocalVersions();
	}

}
