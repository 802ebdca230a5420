/*
 * Finds, downloads and installs director software updates. getUpdateStatus posts the registration
 * key to the update server and caches the reply in updateStatusMap; checkUpdate compares the
 * cached version, or failing that the highest zip in the local update folder, with the running
 * version and records the chosen file in availableFileName. downloadUpdate fetches the cached URL
 * into the update folder and hands off to applyLocalUpdate and applyDirectorUpdate, which unpack
 * into the home directory, prune older packages and, off Windows, run the configured reboot
 * command. Calls must follow that order, since later steps read what earlier steps set.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Os;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.enums.UpdateStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateManager extends DirectorServiceBase {
	/**
	 * Zip name chosen by the last server or local check, or by the setter; downloadUpdate and the
	 * apply methods build their file paths from it.
	 */
	private String availableFileName;
	/**
	 * Last parsed server reply; stays empty, and checkServerUpdate reports no update, until
	 * getUpdateStatus parses a reply.
	 */
	private Map<String, String> updateStatusMap = new HashMap<>();

	public Map<String, String> getUpdateStatus() {
		Map statusMap = new HashMap<>();
		try {
			String macAddr = serviceManager.getNetworkService().getMacAddress();
			String registrationKey = getConfigService().getStringValue("registrationKey");
			// The MAC address is Base64-encoded into the path, while the registration key travels
			// in the form body.
			String url = getConfigService().getStringValue("updateServerUrl") + "/api/latestUpdate/" + Utils.encodeBase64(macAddr);
			HttpClient httpClient = Utils.createHttpClient();
			HttpPost post = new HttpPost(url);
			List<NameValuePair> urlParameters = new ArrayList<>();

			urlParameters.add(new BasicNameValuePair("registrationKey", registrationKey));
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			LogManager.logInfo("Sending post requeston url : " + post.getURI());
			LogManager.logInfo("params : registrationKey=****");
			HttpResponse response = httpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			boolean redirect = false;
			// A 404 means the server has nothing for this device; the empty map is returned and
			// the cached status is left as it was.
			if (status == 404) {
				return statusMap;
			}
			if (status != 200) {
				if (status == 302 || status == 301 || status == 303) {
					redirect = true;
				}
			}
			// After a 301, 302 or 303 the request is repeated once against the configured base URL
			// with a leading http: replaced by https:, and the second reply is used whatever its
			// status.
			if (redirect) {
				url = getConfigService().getStringValue("updateServerUrl").replaceFirst("^http:", "https:") + "/api/latestUpdate/" + Utils.encodeBase64(macAddr);
				post = new HttpPost(url);
				urlParameters = new ArrayList<>();
				urlParameters.add(new BasicNameValuePair("registrationKey", registrationKey));
				post.setEntity(new UrlEncodedFormEntity(urlParameters));
				response = httpClient.execute(post);
				status = response.getStatusLine().getStatusCode();
			}
			String responseStr = EntityUtils.toString(response.getEntity());
			if (status == 404) {
				return statusMap;
			}
			// A 500 body is replaced by a fixed JSON message so the caller still gets a map with a
			// readable message field.
			if (status == 500) {
				JSONObject object = new JSONObject();
				object.put("message", "Director-Internal server error");
				responseStr = Utils.getString(object);
			}
			LogManager.logDebug("Update Status result :" + responseStr);
			statusMap = Utils.readJson(responseStr, Map.class);
			// Any other status is parsed as JSON and cached for checkServerUpdate and
			// downloadUpdate.
			this.updateStatusMap = statusMap;
		} catch (Exception e) {
			// Network or parse failures reach the caller through the unableToConnect entry instead
			// of an exception.
			statusMap.put("unableToConnect", "true");
			LogManager.logError(e.getMessage());
		}
		return statusMap;
	}

	public Map<String, Object> checkUpdate(String updateSection) {
		Map updateMap = checkServerUpdate(updateSection);
		LogManager.logInfo("check update for " + updateSection + " return " + updateMap);
		// Server results take priority; the local folder is scanned only when the server offers
		// nothing newer, and it may add to the same map.
		if (!Utils.getBoolean(updateMap.get("updateAvailable"))) {
			return checkLocalDirectory(updateSection, updateMap);
		} else {
			return updateMap;
		}
	}

	public Map<String, Object> checkServerUpdate(String updateSection) {
		Map map = new HashMap<>();
		map.put("updateAvailable", false);
		LogManager.logInfo("Checking server update for: " + updateSection);
		if (updateStatusMap.isEmpty())
			return map;
		String filePrefix = null;
		int currentLocalVersion = 0;
		// Only the software section sets a local version; for any other section it stays 0 and
		// availableFileName is not changed here.
		switch (updateSection) {
		case "software":
			currentLocalVersion = Utils.convertVersionToInt(DirectorConstants.THUNDER_VERSION);
			filePrefix = "thunder_director_";
			break;
		}
		int availableHighestVersion = 0;
		String fileVersion;
		String[] arr;
		String fileName;
		String availableVersionFileName = null;

		if (Utils.checkEquals(updateStatusMap.get("status"), UpdateStatus.FILE_NOT_FOUND.name()) || updateStatusMap.get("url") == null) {
			return map;
		} else {
			fileVersion = updateStatusMap.get("version");
			// The file name is the last path segment of the url, e.g.
			// files/thunder_director_2_1_0.zip gives thunder_director_2_1_0.zip.
			arr = updateStatusMap.get("url").split("/");
			fileName = arr[arr.length - 1];
			LogManager.logDebug("File Name \t:\t" + fileName);
			try {
				// Underscores become dots before conversion, so version 2_1_0 is read as 2.1.0; a
				// value that fails to convert is logged and leaves the highest version at 0, which
				// reports no update.
				if (Utils.convertVersionToInt(fileVersion.replace("_", ".")) > availableHighestVersion) {
					availableHighestVersion = Utils.convertVersionToInt(fileVersion.replace("_", "."));
					availableVersionFileName = fileName;
				}
			} catch (Exception e) {
				LogManager.logError("Error converting version to int :" + fileVersion);
			}
		}
		// An update is reported only when the server version is strictly higher than
		// THUNDER_VERSION.
		if (availableHighestVersion > currentLocalVersion) {
			switch (updateSection) {
			case "software":
				availableFileName = availableVersionFileName;
				break;
			}
			map.put("updateAvailable", true);
		}
		return map;
	}

	public Map<String, Object> checkLocalDirectory(String updateSection, Map<String, Object> updateMap) {
		LogManager.logInfo("Checking local update for: " + updateSection);
		String filePrefix = null;
		String localDirectory = null;
		String homeDir = getConfigService().getHomeDir();
		String localUpdateFileName = "";

		switch (updateSection) {
		case "software":
			localDirectory = homeDir + File.separator + "update";
			filePrefix = "thunder_director_";
			break;
		}
		int currentLocalVersion = 0;
		File folder = new File(localDirectory);

		// Every file in the update folder is a candidate; its name must contain the prefix and
		// .zip, compared without regard to case.
		List<File> listOfFiles = new ArrayList<File>(Arrays.asList(folder.listFiles()));

		for (File f : listOfFiles) {
			LogManager.logInfo(f.getName());
			if (Utils.indexOfIgnoreCase(f.getName(), filePrefix) != -1
					&& Utils.indexOfIgnoreCase(f.getName(), ".zip") != -1) {
				String fileVersionStr = null;
				// The version sits between the prefix and the first dot, e.g.
				// thunder_director_2_1_0.zip yields 2_1_0.
				fileVersionStr = f.getName().substring(filePrefix.length(), f.getName().indexOf("."));

				try {
					if (Utils.convertVersionToInt(fileVersionStr.replace("_", ".")) > currentLocalVersion) {
						currentLocalVersion = Utils.convertVersionToInt(fileVersionStr.replace("_", "."));
						localUpdateFileName = f.getName();
					}
				} catch (Exception e) {
					LogManager.logError("Error converting version to int :" + fileVersionStr);
				}
			}
		}
		Map currentVersionMap = serviceManager.getSettingsService().getVersions();
		// Local packages are compared with the version the settings service records for this
		// section, not with THUNDER_VERSION; a missing or empty recorded version means no local
		// update.
		if (!Utils.checkNullEmpty(currentVersionMap.get(updateSection))
				&& currentLocalVersion > Utils.convertVersionToInt((String) currentVersionMap.get(updateSection))) {
			switch (updateSection) {
			case "software":
				availableFileName = localUpdateFileName;
				break;
			}
			updateMap.put("updateAvailable", true);
			// Records that the package came from the update folder rather than the server.
			updateMap.put(updateSection, "local");
			return updateMap;
		} else {
			return updateMap;
		}
	}

	public boolean downloadUpdate(String updateSection) {
		String fileName = null;
		String localDirectory = null;
		String homeDir = getConfigService().getHomeDir();


		LogManager.logInfo("Downloading device update for : " + updateSection);
		
		switch (updateSection) {
		case "software":
			fileName = availableFileName;
			localDirectory = homeDir + File.separator + "update";
			break;
		}
		try {
			// The download URL is taken from the cached server reply; with no cached url nothing
			// is downloaded.
			String url = updateStatusMap.get("url");
			if (Utils.checkNullEmpty(url))
				return false;
			HttpClient httpClient = Utils.createHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status != 200)
				return false;
			InputStream is = entity.getContent();
			// The body is written byte by byte into the update folder under availableFileName,
			// replacing any file of that name.
			FileOutputStream output = new FileOutputStream(localDirectory + File.separator + fileName);
			int inByte;
			while ((inByte = is.read()) != -1) {
				output.write(inByte);
			}
			is.close();
			output.close();
			LogManager.logInfo("File Download Completed");
			return applyLocalUpdate(updateSection);
		} catch (Exception e) {
			LogManager.logError("Error in downloading upgrade file", e);
		}
		return false;
	}

	public void deletePreviousFiles(String localDirectory, String fileName, String filePrefix, boolean removeAllFiles) {
		LogManager.logDebug("Deleting previous files if any");
		File folder = new File(localDirectory);
		List<File> listOfFiles = new ArrayList<File>(Arrays.asList(folder.listFiles()));

		for (File f : listOfFiles) {
			// Because && binds tighter than ||, removeAllFiles deletes every file; otherwise only
			// files containing the prefix other than fileName go, e.g. keeping
			// thunder_director_2_1_0.zip removes thunder_director_2_0_0.zip but leaves notes.txt.
			if (removeAllFiles || !Utils.checkEqualsIgnoreNullAndCase(fileName, f.getName())
					&& Utils.indexOfIgnoreCase(f.getName(), filePrefix) != -1) {
				LogManager.logInfo("Deleting file " + f.getName() + " after downloading " + fileName);
				f.delete();
			}
		}
	}

	public void unZip(String zipFilePath, String destDirectory) throws IOException {
		LogManager.logInfo("Unzipping file " + zipFilePath + " to " + destDirectory);
		ZipFile zip = new ZipFile(zipFilePath);
		try {
			Enumeration entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = (ZipArchiveEntry) entries.nextElement();
				File entryDestination = new File(destDirectory, entry.getName());
				// Entries whose canonical path falls outside destDirectory, such as ../x, stop the
				// extraction with an IOException.
				if (!entryDestination.getCanonicalFile().toPath().startsWith(new File(destDirectory).getCanonicalFile().toPath())) {
					throw new IOException("Invalid entry name: " + entry.getName());
				}
				if (entry.isDirectory()) {
					entryDestination.mkdirs();
				} else {
					entryDestination.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(entryDestination);
					IOUtils.copy(in, out);
					IOUtils.closeQuietly(in);
					out.close();
				}
			}
		} catch (Exception e) {
			// On failure the archive is closed and deleted before the error is rethrown with only
			// its message, which the apply methods compare against fixed strings.
			if (!Utils.checkNullEmpty(zip))
				zip.close();
			File zipFile = new File(zipFilePath);
			zipFile.delete();
			LogManager.logDebug("Deleting zip file: " + zipFilePath);
			LogManager.logError("Error while unzip file ", e);
			throw new IOException(e.getMessage());
		} finally {
			if (!Utils.checkNullEmpty(zip))
				zip.close();
		}
	}

	public static void main(String[] args) throws IOException {
	}

	/**
	 * This method applies the upgrade and rebuild the device
	 */
	public boolean applyLocalUpdate(String updateComponent) throws Exception {
		try {
			String fileName = null;
			String localDirectory = "";
			String homeDir = getConfigService().getHomeDir();

			switch (updateComponent) {
			case "software":
				// Only software is handled; for any other component nothing is applied and true is
				// returned.
				fileName = availableFileName;
				localDirectory = homeDir + File.separator + "update";
				if (!applyDirectorUpdate(localDirectory + File.separator + fileName)) return false;
				break;
			}
		} catch (Exception e) {
			LogManager.logError("", e);
			// Known messages become AppExceptions carrying invalidFile or invalidUpdate; any other
			// failure reports false.
			if ("archive is not a ZIP archive".equals(e.getMessage()))
				throw new AppException("invalidFile");
			else if ("invalidUpdate".equals(e.getMessage()))
				throw new AppException("invalidUpdate");
			else
				return false;
		}
		return true;
	}

	/**
	 * This method applies director update
	 */
	public boolean applyDirectorUpdate(String file) throws Exception {
		try {
			String filePrefix = null;
			String fileName = null;
			String localDirectory = "";
			String homeDir = getConfigService().getHomeDir();

			Runtime rt = Runtime.getRuntime();
			fileName = availableFileName;
			filePrefix = "thunder_director_";
			localDirectory = homeDir + File.separator + "update";
			// The archive is unpacked straight into the home directory, so its entry paths are
			// taken relative to that directory.
			unZip(file, homeDir);
			File fileZip = new File(file);
			fileZip.delete();
			LogManager.logDebug("Deleting zip file: " + file);
			// Other packages with the director prefix in the update folder are removed, keeping
			// only the one named by availableFileName.
			deletePreviousFiles(localDirectory, fileName, filePrefix, false);
			if (Os.isFamily("windows")) {
				return true;
			} else {
				String rebootFilePath = getConfigService().getStringValue("reboot");
				if (!Utils.checkNullEmpty(rebootFilePath)) {
					int retryCount = 0;
					LogManager.logInfo("Check if any IO script is processing " + getConfigService().isIoScriptProcessing());
					// Waits at most 10 times 500 ms, about 5 seconds, for IO script processing;
					// the reboot runs afterwards even if processing is still under way.
					while (getConfigService().isIoScriptProcessing() && retryCount < 10) {
						retryCount++;
						LogManager.logInfo("Waiting for IO operations to finish before reboot");
						Thread.sleep(500);
					}
					LogManager.logInfo("Running the reboot file");
					LogManager.logInfo("File path found at: " + rebootFilePath);
					// The configured reboot command is started and not awaited, so true only means
					// it was launched.
					rt.exec(rebootFilePath);
					return true;
				} else {
					LogManager.logInfo("reboot file path not found in config file");
					return false;
				}
			}
		} catch (Exception e) {
			LogManager.logError("", e);
			// A file that is not a zip is deleted so the local folder scan does not pick it up
			// again.
			if ("archive is not a ZIP archive".equals(e.getMessage())) {
				File invalidZip = new File(file);
				invalidZip.delete();
				throw new AppException("invalidFile");
			} else if ("invalidUpdate".equals(e.getMessage()))
				throw new AppException("invalidUpdate");
			else
				return false;
		}
	}

	public String getAvailableThunderFileName() {
		return this.availableFileName;
	}

	public void setAvailableThunderFileName(String availableThunderFileName) {
		this.availableFileName = availableThunderFileName;
	}
}
