/*
 * Registers routes that read, generate and save the HTTP and TCP security keys, read and set the
 * TCP secured flag, and run console commands over HTTP. Both command routes accept a command only
 * with a key that passes isValidSecurityKey. They parse it through CommandRouter, tag the handler
 * with the caller's address from getClientIp, and return the handler's reply or, on an exception,
 * its message. A rejected key is logged and answered with the localized invalidKey text.
 */
package com.valleto.director.api2;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.command.CommandRouter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import spark.Spark;

public class SecurityApi extends ApiBase {
	
	public SecurityApi() {
		Spark.post("/api/v2/httpSecurityKey", (req, res) -> {
			// The body is read as a boolean and passed to the service as its generateNew argument;
			// the TCP key route reads its body the same way.
			boolean generateNew = Utils.getBooleanValue(req.body());
			return director.getSecurityKeyService().getSecurityKey(generateNew);
		}, new JsonTransformer());
		Spark.post("/api/v2/tcpSecurityKey", (req, res) -> {
			boolean generateNew = Utils.getBooleanValue(req.body());
			return director.getSecurityKeyService().getTcpSecurityKey(generateNew);
		}, new JsonTransformer());
		Spark.get("/api/v2/tcpSecured", (req, res) -> {
			String tcpSecured = director.getConfigService().getStringValue("tcpSecured");
			// A null or empty stored value is returned as an empty string, so this route never
			// returns null.
			if (!Utils.checkNullEmpty(tcpSecured)) {
				return tcpSecured;
			}
			return "";
		}, new JsonTransformer());
		Spark.post("/api/v2/saveSecurityKey", (req, res) -> {
			// The isHttp query parameter chooses whether the body text is saved as the HTTP key or
			// as the TCP key.
			boolean isHttp = Utils.getBoolean(req.queryParams("isHttp"));
			String key = Utils.getString(req.body());
			return isHttp ? director.getSecurityKeyService().saveSecurityKey(key)
					: director.getSecurityKeyService().saveTcpSecurityKey(key);
		}, new JsonTransformer());
		Spark.post("/api/v2/tcpSecured", (req, res) -> {
			boolean tcpSecured = Utils.getBooleanValue(req.body());
			return director.getSecurityKeyService().setTcpSecured(tcpSecured);
		}, new JsonTransformer());
		Spark.get("/api/command/:cmd/:securityKey", (req, res) -> {
			String command = req.params("cmd");
			String securityKey = req.params("securityKey");
			LogManager.logInfo("Command received to execute using api get: "+command);

			if (director.getSecurityKeyService().isValidSecurityKey(securityKey)) {
				try {
					CommonCommandHandler handler = CommandRouter.getInstance().parseCommand(command);
					// Each handler is tagged with the caller's address before it runs, so the
					// command knows where the request came from.
					handler.setIpAddress(getClientIp(req.raw()));
					return handler.handle();
				} catch (Exception e) {
					LogManager.logError("Error while executing API command",e);
					return e.getMessage();
				}
			} else {
				LogManager.logError("Invalid security key");
				return director.getLanguageService().getString("invalidKey");
			}
		});

		Spark.post("/api/command", (req, res) -> {
			String request = req.body();
			Map map = Utils.readJson(request, Map.class);
			// The JSON body carries "key" and "cmd"; a missing key reaches the check as null, and
			// any rejected key falls through to the invalidKey reply at the end.
			if (director.getSecurityKeyService().isValidSecurityKey((String) map.get("key"))) {
				String command = (String) map.get("cmd");
				try {
					LogManager.logInfo("Command received to execute using api post: "+command);
					CommonCommandHandler handler = CommandRouter.getInstance().parseCommand(command);
					handler.setIpAddress(getClientIp(req.raw()));
					return handler.handle();
				} catch (Exception e) {
					LogManager.logError("Error while executing API command",e);
					return e.getMessage();
				}
			} else {
				LogManager.logError("Invalid security key");
			}
			return director.getLanguageService().getString("invalidKey");
		});
	}
	public static String getClientIp(HttpServletRequest request) {
		// X-Forwarded-For is used exactly as sent when present, and it can hold several
		// comma-separated addresses; without it the connection's remote address is used.
		String hostAddress = request.getHeader("X-Forwarded-For");
		if (hostAddress == null) {
			hostAddress = request.getRemoteAddr();
		}
		return hostAddress;
	}
}
