/*
 * Registers preset routes for listing, adding, editing, deleting, executing, exporting and
 * importing presets, for generating QR codes, and two public routes that run a preset from a
 * scanned QR code and serve its confirmation image. Execution results can trigger email
 * notifications through the notification mail service, with the message text localized by the
 * language service. The public QR route checks a security key, runs "preset load <name>" through
 * the command router, and then picks its response from the preset's confirmation data. Each import
 * route configures Jetty multipart handling before it reads the uploaded part.
 */
package com.valleto.director.api2;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.domains.Preset;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.rest.RestPresetCommand;
import com.valleto.common.rest.RestPresetCommandResponse;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.SystemInfo;
import com.valleto.common.util.Utils;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.services.DirectorServiceManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import spark.Spark;

public class PresetApi extends ApiBase {

	public PresetApi() {
		Spark.get("/api/v2/preset/presetNames", (req, res) -> presetsService.getPresetNames(), new JsonTransformer());
		Spark.get("/api/v2/preset/loadCommands", (req, res) -> {
			return presetsService.getPresetCommands(req.queryParams("presetName"));
		}, new JsonTransformer());
		Spark.post("/api/v2/preset/add", (req, res) -> presetsService.addPreset(Utils.readJson(req.body(), Preset.class)),
				new JsonTransformer());
		Spark.post("/api/v2/preset/edit",
				(req, res) -> presetsService.editPreset(Utils.readJson(req.body(), Preset.class)), new JsonTransformer());
		Spark.post("/api/v2/preset/execute", (req, res) -> {
			RestPresetCommand presetCommand = Utils.readJson(req.body(), RestPresetCommand.class);
			RestPresetCommandResponse presetCommandResponse = new RestPresetCommandResponse();
			// With no command in the body, the named preset runs as stored and only a failure can
			// notify; otherwise the edited command text runs for its section, and both success and
			// failure can notify.
			if (presetCommand.getCommand() == null) {
				presetCommandResponse = presetsService.execute(presetCommand.getName());
				if (presetCommandResponse.isError()) {
					if (DirectorServiceManager.getInstance().getNotificationMailService()
							.isNotificationEnabled(NotificationType.PRESET_ERROR)) {
						// The format pattern is first looked up as a localization key, so any
						// translation must keep both %s placeholders in order: preset name first,
						// then error message.
						String message = String.format(
								DirectorServiceManager.getInstance().getLanguageService().getString(
										"Preset %s has returned with the following error: %s"),
								presetCommand.getName(), presetCommandResponse.getMessage());
						DirectorServiceManager.getInstance().getNotificationMailService().processNotification(
								NotificationType.PRESET_ERROR, presetCommand.getName(), null, message);

					}
				}
			} else {
				// Curly double quotes U+201C and U+201D become straight quotes before execution,
				// so text such as “on” is run as "on".
				presetCommand.setCommand(
						presetCommand.getCommand().replaceAll("\u201C", "\"").replaceAll("\u201D", "\""));
				presetCommandResponse = presetsService.executeEditedCommands(presetCommand, presetCommand.getSection());
				if (!presetCommandResponse.isError()) {
					if (DirectorServiceManager.getInstance().getNotificationMailService()
							.isNotificationEnabled(NotificationType.PRESET_EXECUTE)) {
						String message = String.format(
								DirectorServiceManager.getInstance().getLanguageService()
										.getString("Preset %s has been executed."),
								presetCommand.getName());
						DirectorServiceManager.getInstance().getNotificationMailService().processNotification(
								NotificationType.PRESET_EXECUTE, presetCommand.getName(), null, message);

					}
				} else {
					if (DirectorServiceManager.getInstance().getNotificationMailService()
							.isNotificationEnabled(NotificationType.PRESET_ERROR)) {
						String message = String.format(
								DirectorServiceManager.getInstance().getLanguageService().getString(
										"Preset %s has returned with the following error: %s"),
								presetCommand.getName(), presetCommandResponse.getMessage());
						DirectorServiceManager.getInstance().getNotificationMailService().processNotification(
								NotificationType.PRESET_ERROR, presetCommand.getName(), null, message);

					}
				}
			}
			return presetCommandResponse;
		}, new JsonTransformer());
		Spark.delete("/api/v2/preset/:presetName", (req, res) -> {
			// Spark resolves the parameter with or without the leading colon, so ":presetName"
			// here matches the route segment.
			return presetsService.deletePresetByPresetName(req.params(":presetName"));
		}, new JsonTransformer());

		//QRCode functions
		Spark.post("/api/v2/generatePresetQRCode/:preset/:remoteIp/:size/:qrConfirmation/:controlUI", (req, res) -> {
			Map map = new HashMap<>();
			String preset = req.params("preset");
			// The remote IP segment is URL-decoded with the platform default charset.
			String remoteIp = URLDecoder.decode(req.params("remoteIp"));
			// The literal strings "undefined" and "null" in this segment are turned into a real
			// null before they reach the service.
			String controlUI = !(req.params("controlUI")).equals("undefined") && !(req.params("controlUI"))
					.equals("null") ? req.params("controlUI") : null;
			String qrConfirmation = req.params("qrConfirmation");
			// A non-numeric size makes parseInt throw NumberFormatException before any QR code
			// work starts.
			int size = Integer.parseInt(req.params("size"));

			// The service fills the passed map, and the route then writes it as JSON itself
			// instead of registering JsonTransformer.
			presetsService.saveAndGenerateQRCode(req, preset, remoteIp, controlUI, qrConfirmation, size, map);

			return Utils.writeJson(map);
		});

		Spark.get("/api/v2/preset/confirmationData/:presetName", (req, res) -> {
			String presetName = req.params("presetName");
			Map map = presetsService.getPresetConfirmationData(presetName);
			return Utils.writeJson(map);
		});
		Spark.get("/api/v2/preset/download/:presetName", (req, res) -> {
			try {
				res.raw().setContentType("application/zip");
				String presetName = req.params(":presetName");
				// The download name is the preset name plus ".exp", so preset "Lobby" downloads as
				// Lobby.exp even though the content type is zip.
				res.raw().setHeader("Content-Disposition", "attachment; filename=" + presetName + ".exp");
				return presetsService.exportPresetZip(presetName);
			} catch (Exception e) {
				LogManager.logError("Error in download zip ", e);
				res.status(500);
			}
			return "";
		});
		Spark.get("/api/v2/preset/downloadAll", (req, res) -> {
			try {
				res.raw().setContentType("application/zip");
				res.raw().setHeader("Content-Disposition", "attachment; filename=presets.exp");
				return presetsService.exportPresets();
			} catch (Exception e) {
				LogManager.logError("Error in download zip ", e);
				res.status(500);
			}
			return "";
		});
		Spark.post("/api/v2/preset/import/:presetName", (req, res) -> {
			req.attribute("org.eclipse.jetty.multipartConfig",
					new MultipartConfigElement(director.getConfigService().getHomeDir()));
			String presetName = req.params("presetName");
			Part filePart = req.raw().getPart("file");
			// importPreset receives the raw multipart Part, and reading and storing its content is
			// left to the service.
			return presetsService.importPreset(presetName, filePart);
		}, new JsonTransformer());
		Spark.post("/api/v2/preset/importAll/:importOption", (req, res) -> {
			req.attribute("org.eclipse.jetty.multipartConfig",
					new MultipartConfigElement(director.getConfigService().getHomeDir()));
			String importOption = req.params("importOption");
			Part filePart = req.raw().getPart("file");
			return presetsService.importAllPresets(importOption, filePart);
		}, new JsonTransformer());
		//Public api to execute preset directly.
		Spark.get("/api/v2/public/preset/qr/:preset/:securityKey", (req, res) -> {
			String presetName = req.params("preset");
			if (!securityKeyService.isValidSecurityKey(req.params("securityKey"))) {
				return director.getLanguageService().getString("invalidKey");
			}
			String requestUrl = req.url();
			String path = req.uri();
			String baseUrl = requestUrl.substring(0, requestUrl.length() - path.length());
			baseUrl = baseUrl.replace("http://", "");
			LogManager.logInfo(baseUrl);
			LogManager.logInfo("Execute preset: " + presetName);
			String command = "preset load " + presetName;
			CommonCommandHandler handler = CommandRouter.getInstance().parseCommand(command);
			String commandReturn = handler.handle();
			Map data = presetsService.getPresetConfirmationData(presetName);
			// The fourth space-separated word of the handler's reply is taken as the run status,
			// so the reply must contain at least four words; the status is compared with "success"
			// below.
			String commandRunStatus = commandReturn.split(" ")[3];
			// Confirmation "none" returns the command text, "static" returns HTML pointing at the
			// confirmation image route with the status, "user_interface" redirects to a control
			// UI, and any other value returns the command text.
			if (data.get("confirmation").equals("none")) {
				return commandReturn;
			} else if (data.get("confirmation").equals("static")) {
				res.type("text/html");
				return "<html><img src='/api/v2/public/preset/confirmationImage/" + presetName + "/" + commandRunStatus
						+ "'></html>";
			} else if (data.get("confirmation").equals("user_interface")) {
				String localIp = presetsService.getLocalIP();
				// With no local IP configured, the system IP is used; otherwise the local IP is
				// used when it equals the request base, and the request base, with any port it
				// carries, is used when it differs.
				String ip = Utils.checkNullEmpty(localIp) ? SystemInfo.getIPAddress()
						: Utils.checkEqualsIgnoreNull(localIp, baseUrl) ? localIp : baseUrl;
				String userInterfaceType = (String) data.get("userInterfaceType");
				String controlUI = null;
				// QR_RESULT uses one control UI for both outcomes and adds a success flag to the
				// URL; STANDARD chooses successUI or errorUI and adds no flag.
				if (userInterfaceType.equals("QR_RESULT"))
					controlUI = (String) data.get("controlUI");
				if (userInterfaceType.equals("STANDARD")) {
					if (commandRunStatus.equalsIgnoreCase("success"))
						controlUI = (String) data.get("successUI");
					else
						controlUI = (String) data.get("errorUI");
				}
				// The request port is appended only when the local IP equals the request base, so
				// the URL still reaches the port this request arrived on.
				if (Utils.checkEqualsIgnoreNull(localIp, baseUrl)) {
					ip = ip + ":" + req.port();
				}
				String url = director.getControlUIExecutionService().generateControlUIUrl(ip, controlUI);
				if (!userInterfaceType.equals("STANDARD")) {
					if (commandRunStatus.equalsIgnoreCase("success")) {
						url += "?success=true";
					} else {
						url += "?success=false";
					}
				}
				// After the redirect is issued, control falls through and the handler returns an
				// empty string.
				res.redirect(url);
			} else {
				return commandReturn;
			}
			return "";
		});

		//add a spark endpoint to return the confirmation image.
		Spark.get("/api/v2/public/preset/confirmationImage/:presetName/:confirmation", (req, res) -> {
			String confirmation = req.params("confirmation");
			String presetName = req.params(":presetName");
			LogManager.logInfo("Fetching preset images : " + confirmation + " - " + presetName);
			HttpServletResponse raw = res.raw();
			res.header("Content-Disposition", "attachment; filename=image.jpg");

			// Image bytes are written only for a non-empty preset name other than the literal
			// "null"; otherwise the response is an empty attachment.
			if (!Utils.checkNullEmpty(presetName) && presetName != null && !presetName.equals("null")) {
				raw.getOutputStream().write(presetsService.getPresetConfirmationImage(presetName, confirmation));
			}

			raw.getOutputStream().flush();
			raw.getOutputStream().close();
			// The body has already been written and the stream closed, so the returned object adds
			// nothing further to the response.
			return raw;
		});

	}
}
