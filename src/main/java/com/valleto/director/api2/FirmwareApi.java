/*
 * Registers firmware routes under /api/v2/firmware that report versions and status, start
 * downloads, update or roll back devices, and import uploaded update files. Each route hands off
 * to the inherited firmwareService and serializes the result with JsonTransformer. The import
 * route first writes the multipart upload into the service's local update directory and then asks
 * the service to process the stored file.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

import spark.Spark;

public class FirmwareApi extends ApiBase {

	public FirmwareApi() {
		Spark.path("/api/v2/firmware", () -> {
			Spark.get("/currentVersion", (req, res) -> {
				return firmwareService.getCurrentLocalVersion();
			}, new JsonTransformer());
			Spark.post("/download/:deviceType", (req, res) -> {
				return firmwareService.downloadUpgrades(req.params("deviceType"), req.queryParams("version"));
			}, new JsonTransformer());
			Spark.get("/downloadStatus", (req, res) -> firmwareService.getFirmwareDownloadStatus(),
					new JsonTransformer());
			Spark.get("/allowedDeviceCount", (req, res) -> firmwareService.getMaxAllowedDeviceCount(),
					new JsonTransformer());
			Spark.get("/updateStatus", (req, res) -> firmwareService.getDeviceUpdateStatusList(), new JsonTransformer());
			Spark.get("/deviceTypes", (req, res) -> firmwareService.getDeviceTypeMap(), new JsonTransformer());
			Spark.post("/update", (req, res) -> {
				// The body is parsed as a plain JSON array and passed to the service unchanged,
				// with no check that its elements are strings; rollback reads its body the same
				// way.
				List<String> list = Utils.readJson(req.body(), List.class);
				return firmwareService.updateFirmware(list);
			}, new JsonTransformer());
			Spark.post("/rollback", (req, res) -> {
				List<String> list = Utils.readJson(req.body(), List.class);
				return firmwareService.rollbackFirmware(list);
			}, new JsonTransformer());
			Spark.get("/downloadStatus", (req, res) -> {
				Map<String, Object> map = new HashMap<>();
				map.put("downloadInProgress", false);
				return map;
			}, new JsonTransformer());
			Spark.post("/importUpdate/:updateType", (req, res) -> {
				// The Jetty multipart attribute must be set before getPart is called, or the
				// servlet cannot parse the upload; the home directory becomes the location for the
				// part data.
				req.attribute("org.eclipse.jetty.multipartConfig",
						new MultipartConfigElement(director.getConfigService().getHomeDir()));
				Part filePart = req.raw().getPart("file");
				String submittedFileName = filePart.getSubmittedFileName();
				// Only the last path segment of the client-supplied name is kept, so "a/b/fw.bin"
				// becomes "fw.bin"; a missing name stays null.
				String fileName = submittedFileName == null ? null : new File(submittedFileName).getName();
				try (InputStream inputStream = filePart.getInputStream()) {
					File dir = new File(firmwareService.getLocalApiUpdateDir());
					// mkdir creates only the last directory level, so the parent of the update
					// directory must already exist.
					if (!dir.exists()) {
						dir.mkdir();
					}
					try (OutputStream outputStream = new FileOutputStream(dir.getAbsolutePath() + File.separator + fileName)) {
						IOUtils.copy(inputStream, outputStream);
						outputStream.flush();
					}
					// The service receives the directory and the bare file name, not the stream,
					// so the copy above must finish and be flushed first.
					return firmwareService.importUpdate(req.params("updateType"), dir, fileName);
				}
			}, new JsonTransformer());
		});
	}
}
