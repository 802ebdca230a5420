/*
 * Registers, when constructed, the Spark HTTP routes that manage custom branding files: deleting
 * files, uploading a replacement, reading text settings, removing temporary logos, saving logos,
 * checking which images exist, listing logo names and streaming an image's bytes. Each handler
 * reads its path parameters or body and passes them to customSettingsService. Most results are
 * serialized by JsonTransformer. The image route instead writes bytes straight to the servlet
 * response.
 */
package com.valleto.director.api2;

import static spark.Spark.*;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.File;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class CustomImageRoutes extends ApiBase {
public CustomImageRoutes(){
	get("/api/v2/custom/deleteFiles/:dir", (req, res) -> {
		String dirType = req.params(":dir");
		return customSettingsService.deleteFiles(dirType);
		}, new JsonTransformer());

		post("/api/v2/custom/replace/:dir", (req, res) -> {
			// Jetty only parses the multipart body for getPart when this attribute is set first,
			// and upload temp files go under the home directory.
			req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(director.getConfigService().getHomeDir()));
			Part filePart = req.raw().getPart("file");
			String dir = req.params(":dir");
			return customSettingsService.importFile(filePart, dir);
		}, new JsonTransformer());

		get("/api/v2/custom/read/:fileType", (req, res) -> {
			String fileType = req.params(":fileType");
			String fileName;
			// Maps the requested type to a file in the custom folder, for example "hostname" gives
			// hostname.txt; any unknown type leaves an empty file name, which is still passed to
			// readFile.
			if(fileType.equals("disclaimerTxt") )
				fileName = "disclaimer.txt";
			else if(fileType.equals("copyrightTxt") )
				fileName = "copyright.txt";
			else if(fileType.equals("hostname") )
				fileName = "hostname.txt";
			else if(fileType.equals("softwareName"))
				fileName = "name.txt";
			else
				fileName = "";
			try {
				String file = director.getConfigService().getHomeDir() + File.separator + "custom";
				return customSettingsService.readFile(file, fileName);

			} catch (Exception e) {
				// Any failure while reading is logged and answered with an empty string instead of
				// an error status.
				LogManager.logError("Error : ", e);
				return "";
			}
		}, new JsonTransformer());


		post("/api/v2/custom/deleteLogos/:dir", (req, res) -> {
			String dir = req.params(":dir");
			// The body is read as a JSON array of logo names.
			List<String> logoList = Utils.readJson(req.body(), List.class);
			return customSettingsService.deleteTempLogo(dir, logoList);
		}, new JsonTransformer());


		get("/api/v2/custom/saveLogos", (req, res) -> customSettingsService.saveLogos(), new JsonTransformer());


		post("/api/v2/custom/images/present", (req, res) -> {
			List<String> logoList = Utils.readJson(req.body(), List.class);
			return customSettingsService.customImagesPresent(logoList);
		}, new JsonTransformer());


		get("/api/v2/custom/images", (req, res) -> customSettingsService.logoNameList(), new JsonTransformer());


		get("/api/v2/images/:dir/:imageName", (req, res) -> {
			String dir = req.params(":dir");
			String imageName = req.params(":imageName");
			File homeDir = new File(director.getConfigService().getHomeDir());
			// "custom" resolves inside the home directory, while "temp" is a sibling of it under
			// the home directory's parent; any other value leaves dirPath null and it is passed on
			// as null.
			String dirPath = null;
			if (dir.equals("custom"))
				dirPath = homeDir.getAbsolutePath() + File.separator + "custom";
			else if (dir.equals("temp"))
				dirPath = homeDir.getParent() + File.separator + "temp";

			HttpServletResponse raw = res.raw();
			// The download is always named image.png, whatever imageName was requested.
			res.header("Content-Disposition", "attachment; filename=" + "image.png");
			raw.getOutputStream().write(customSettingsService.fetchLogoImage(dirPath, imageName));
			raw.getOutputStream().flush();
			raw.getOutputStream().close();
			return raw;
		});
	}
}
