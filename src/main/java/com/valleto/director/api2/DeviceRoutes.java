/*
 * Registers device-management routes under /api/v2/devices, plus EDID, CSV import/export and
 * device preview routes. Most handlers delegate to deviceService or dataService and serialize
 * through JsonTransformer. The download routes set octet-stream headers and return their body
 * without a transformer. The idle image and settings import uploads share one flow: configure
 * multipart, copy the upload into a temp folder beside the home directory through fileInDirectory,
 * call the service with that folder and name, then clean up. getSelectedDevices supplies the
 * target devices for the idle image upload.
 */
package com.valleto.director.api2;

import static spark.Spark.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DisplayControl;
import com.valleto.director.domains.RestDeviceSettingUpdateRequest;
import com.valleto.director.edid.EdidDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import spark.Request;

public class DeviceRoutes extends ApiBase {

	public DeviceRoutes() {


		path("/api/v2/devices", () -> {
			get("", (req, res) -> dataService.getfilteredDevicesOnCount(), new JsonTransformer());

			get("/healthCheck", (req, res) -> {
				// A missing or empty group falls back to "ALL_DEVICES".
				String group = Utils.checkNullEmpty(req.queryParams("group")) ? "ALL_DEVICES" : req.queryParams("group");
				return deviceService.healthCheck(group);
			}, new JsonTransformer());
			get("/:id", (req, res) -> deviceService.getDeviceByMacAddress(req.params("id")), new JsonTransformer());

			get("/:id/export", (req, res) -> {
				Device d = dataService.getDeviceByMacAddress(req.params("id"));
				res.raw().setContentType("application/octet-stream .ini");
				res.raw().setHeader("Content-Disposition", "attachment; filename=" + d.getName() + ".ini");
				// Encoders and decoders have different status exports. Either one is written as
				// JSON text by a fresh ObjectMapper into the .ini attachment.
				if (d.isEncoder())
					return new ObjectMapper().writeValueAsString(deviceService.getEncoderStatusExport(d));
				else
					return new ObjectMapper().writeValueAsString(deviceService.getDecoderStatusExport(d));
			});

			get("/:id/streams", (req, res) -> deviceService.getStreams(req.params("id")), new JsonTransformer());

			get("/:id/subscriptions", (req, res) -> deviceService.getSubscriptions(req.params("id")), new JsonTransformer());

			get("/:id/settings", (req, res) -> deviceService.getCurrentDeviceSetting(req.params("id")), new JsonTransformer());

			post("/:id/settings", (req, res) -> {
				deviceService.updateSettings(req.params("id"), Utils.readJson(req.body(), RestDeviceSettingUpdateRequest.class), false, true, false, false);
				// Settings are read back after the update, so the response shows the stored state
				// rather than echoing the request.
				return deviceService.getCurrentDeviceSetting(req.params("id"));
			}, new JsonTransformer());

			post("/:id/reboot", (req, res) -> deviceService.rebootDevice(req.params("id")), new JsonTransformer());

			post("/:id/identify", (req, res) -> deviceService.identifyDevice(req.params("id")), new JsonTransformer());

			post("/:id/statusCommands", (req, res) -> deviceService.executeStatusCommands(req.params("id"), Utils.readJson(req.body(), Map.class)), new JsonTransformer());

			post("/:id/displayControl", (req, res) -> deviceService.executeDisplayControlCommand(req.params("id"), Utils.readJson(req.body(), DisplayControl.class)), new JsonTransformer());

			post("/:id/saveResolution", (req, res) -> deviceService.saveResolution(req.params("id"), req.body()), new JsonTransformer());

			post("/:id/idleImage", (req, res) -> {
				req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(director.getConfigService().getHomeDir()));
				// rebootDevices and selectedDevices/selectedGroups come from multipart form
				// fields, not the query string.
				boolean rebootDevices = Utils.getBoolean(req.raw().getParameter("rebootDevices"));
				Part filePart = req.raw().getPart("file");
				List<Device> deviceList = getSelectedDevices(req);
				String fileName = filePart.getSubmittedFileName();
				File homeDir = new File(director.getConfigService().getHomeDir());
				Object result = null;
				try (InputStream inputStream = filePart.getInputStream()) {
					File file = new File(homeDir.getParent() + File.separator + "temp");
					// mkdir creates only the last folder level, so the home directory's parent
					// must already exist.
					if (!file.exists()) file.mkdir();
					// fileInDirectory rejects submitted names that resolve outside the temp
					// folder, such as "../x.png", before anything is written.
					try (OutputStream outputStream = new FileOutputStream(fileInDirectory(file, fileName))) {
						IOUtils.copy(inputStream, outputStream);
						outputStream.flush();
					}
					// The inner try has already closed the output stream, so the service sees the
					// complete file when it reads it from the folder.
					result = deviceService.uploadIdleImage(req.params("id"), file, fileName, deviceList, rebootDevices);
					// If the uploaded file is the folder's only entry, the whole temp folder is
					// removed; otherwise only this file is deleted and other files stay. This runs
					// only when the service call returns normally.
					if (Utils.checkEquals(file.listFiles().length, 1)) FileUtils.deleteDirectory(file);
					else {
						File f = new File(file.getAbsolutePath() + File.separator + fileName);
						f.delete();
					}
				}
				return result;
			}, new JsonTransformer());

			post("/:id/removeDisconnected/:clearAllDeviceData", (req, res) -> {
				// The second path segment is turned into a flag by Utils.getBoolean.
				boolean clearAllDeviceData = Utils.getBoolean(req.params(":clearAllDeviceData"));
				return deviceService.removeDisconnectedDevice(req.params("id"), clearAllDeviceData);

			}, new JsonTransformer());

		});

		get("/api/v2/deviceSummaries", (req, res) -> {
			res.type("application/json");
			boolean includeDisconnected = false;
			String group = "ALL_DEVICES";
			if (req.queryParams("group") != null) group = req.queryParams("group");
			if (req.queryParams("includeDisconnected") != null)
				includeDisconnected = Boolean.parseBoolean(req.queryParams("includeDisconnected").toUpperCase());
			return deviceService.getDeviceSummaries(req.queryParams("deviceType"), group, includeDisconnected);
		}, new JsonTransformer());


		get("/api/v2/edid/defaultOptions", (req, res) -> deviceService.getDefaultEdidOptions(), new JsonTransformer());


		get("/api/v2/edid/default/:name", (req, res) -> {
			Map edidDetails = new HashMap();
			// The default EDID is wrapped under the key "edid" so the client receives a JSON
			// object.
			edidDetails.put("edid", deviceService.getDefaultEdid(req.params("name")));
			return edidDetails;
		}, new JsonTransformer());


		get("/api/v2/edid/decode/:edid", (req, res) -> {
			try {
				// The path segment is treated as a hex EDID. A decode failure is logged and
				// answered with an empty string.
				String desc = EdidDecoder.describeEdidHex(req.params(":edid"));
				Map edidDetails = new HashMap();
				edidDetails.put("description", desc);
				return edidDetails;
			} catch (Exception e) {
				LogManager.logError("Error parsing edid data: " + e.getMessage());
				return "";
			}
		}, new JsonTransformer());


		get("/api/v2/edid/file/:fileName/:edid", (req, res) -> {
			try {
				String fileName = req.params(":fileName");
				res.raw().setContentType("application/octet-stream");
				res.raw().setHeader("Content-Disposition", "attachment; filename=" + fileName + ".edid");
				// The hex text becomes the raw file bytes. Odd-length or non-hex input throws,
				// which is logged, and null is returned.
				return Hex.decodeHex(req.params("edid").toCharArray());
			} catch (Exception e) {
				LogManager.logError("Error in Edid file download", e);
				return null;
			}
		});


		get("/api/v2/deviceNames", (req, res) -> deviceService.getDeviceNames(), new JsonTransformer());


		get("/api/v2/exportDeviceSettings", (req, res) -> {
			res.raw().setContentType("application/octet-stream");
			res.raw().setHeader("Content-Disposition", "attachment; filename=DeviceExport.csv");
			String group = Utils.checkNullEmpty(req.queryParams("group")) ? "ALL_DEVICES" : req.queryParams("group");
			return director.getDeviceImportExportService().getCsvReport(group);
		});


		post("/api/v2/importDeviceSettings/:group", (req, res) -> {
			String group = req.params(":group");
			req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(director.getConfigService().getHomeDir()));
			Part filePart = req.raw().getPart("file");
			String fileName = filePart.getSubmittedFileName();
			File homeDir = new File(director.getConfigService().getHomeDir());
			Object result = null;
			try (InputStream inputStream = filePart.getInputStream()) {
				File file = new File(homeDir.getParent() + File.separator + "temp");
				if (!file.exists()) file.mkdir();
				try (OutputStream outputStream = new FileOutputStream(fileInDirectory(file, fileName))) {
					IOUtils.copy(inputStream, outputStream);
					outputStream.flush();
				}
				// The import service also receives the request itself, along with the folder and
				// the file name.
				result = director.getDeviceImportExportService().importDeviceSettings(req, group, file, fileName);
				if (Utils.checkEquals(file.listFiles().length, 1)) FileUtils.deleteDirectory(file);
				else {
					File f = new File(file.getAbsolutePath() + File.separator + fileName);
					f.delete();
				}
			}
			// A non-null, non-Boolean result is taken as a list of import errors. Null or any
			// Boolean, including false, produces the success message.
			if (result != null && !(result instanceof Boolean)) {
				Map<String, Object> errorMap = new HashMap<>();
				errorMap.put("errorList", result);
				return errorMap;
			} else {
				Map<String, Object> dataMap = new HashMap<>();
				dataMap.put("successMessage", "executedSuccessfully");
				return dataMap;
			}
		}, new JsonTransformer());


		get("/api/v2/exportStatusReport", (req, res) -> {
			res.raw().setContentType("application/octet-stream");
			res.raw().setHeader("Content-Disposition", "attachment; filename=StatusExport.csv");
			String group = Utils.checkNullEmpty(req.queryParams("group")) ? "ALL_DEVICES" : req.queryParams("group");
			return deviceService.getStatusReport(group);
		});

		get("/api/v2/getEdid/:mac", (req, res) -> deviceService.getEdidWithSelectedOption(req.params("mac")), new JsonTransformer());

		get("/api/v2/public/common/devices/:deviceName/preview", (req, res) -> {
			// Returns the preview as a raw octet-stream without a JSON transformer.
			res.raw().setContentType("application/octet-stream");
			return deviceService.getDevicePreview(req.params("deviceName"));
		});
	}


	/**
	 * Resolves name inside dir and compares canonical paths. For example, dir /opt/temp with name
	 * "../etc/x" becomes /opt/etc/x, which does not start with "/opt/temp/", so an IOException is
	 * thrown. An empty name resolves to the folder itself and is rejected as well.
	 */
	private static File fileInDirectory(File dir, String name) throws IOException {
		File target = new File(dir.getAbsolutePath() + File.separator + name);
		if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			throw new IOException("Invalid file name: " + name);
		return target;
	}


	/**
	 * Builds the devices to receive the idle image. The edited device is always included, then
	 * devices named by MAC in selectedDevices and only the decoders of each selectedGroups group
	 * are added. Keying by MAC removes duplicates, and the result order follows the HashMap.
	 */
	private List<Device> getSelectedDevices(final Request req) {
		Map<String, Device> deviceMap = new HashMap<>();
		Device editedDevice = director.getDataService().getDeviceByMacAddress(req.params("id"));
		deviceMap.put(editedDevice.getMacAddress(), editedDevice);
		if (!Utils.checkNullEmpty(req.raw().getParameter("selectedDevices"))) {
			List<String> devices = Utils.readJson(req.raw().getParameter("selectedDevices"), List.class);
			for (String mac : devices) {
				Device d = director.getDataService().getDeviceByMacAddress(mac);
				// MACs with no matching device are skipped.
				if (!Utils.checkNullEmpty(d)) deviceMap.put(d.getMacAddress(), d);
			}
		}
		if (!Utils.checkNullEmpty(req.raw().getParameter("selectedGroups"))) {
			List<String> groups = Utils.readJson(req.raw().getParameter("selectedGroups"), List.class);
			for (String group : groups) {
				List<Device> devices = director.getDataService().getDevicesByGroup(group);
				for (Device d : devices) {
					if (!Utils.checkNullEmpty(d) && d.isDecoder()) deviceMap.put(d.getMacAddress(), d);
				}
			}
		}
		return new ArrayList<>(deviceMap.values());
	}
}
