/*
 * Registers tools routes: rebooting or resetting the devices listed in a ToolsTask body, sending
 * serial, infrared and control commands, reading CEC codes, converting text to hex, and saving or
 * listing TCP and serial devices. Handlers delegate to toolsService, sendTcpService or
 * sendSerialService. The options and control-command routes have no JsonTransformer, so their
 * results go back to Spark unchanged.
 */
package com.valleto.director.api2;

import static spark.Spark.*;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.DeviceCommandRequest;
import com.valleto.director.domains.SerialDevice;
import com.valleto.director.domains.TcpDevice;
import com.valleto.director.domains.ToolsTask;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ToolsRoutes extends ApiBase {
	public ToolsRoutes() {
		post("/api/v2/tools/reboot", (req, res) -> {
			String reqDataStr = req.body();
			ToolsTask task = Utils.readJson(reqDataStr, ToolsTask.class);
			return toolsService.rebootDevices(task.getDevices());
		}, new JsonTransformer());

		post("/api/v2/tools/reset", (req, res) -> {
			String data = req.body();
			ToolsTask task = Utils.readJson(data, ToolsTask.class);
			return toolsService.resetDevices(task.getDevices());
		}, new JsonTransformer());

		get("/api/v2/tools/options", (req, res) -> toolsService.getToolsApiOptions());

		post("/api/v2/tools/sendSerial", (req, res) -> {
			DeviceCommandRequest serialData = Utils.readJson(req.body(), DeviceCommandRequest.class);
			Map<String, Object> result = new HashMap<>();
			String data = toolsService.sendSerialCommand(serialData);
			result.put("data", data);
			// The receive mode from the request is echoed next to the returned data.
			result.put("receiveMode", serialData.getRecieveMode());
			return result;
		}, new JsonTransformer());

		post("/api/v2/tools/sendInfrared", (req, res) -> {
			DeviceCommandRequest request = Utils.readJson(req.body(), DeviceCommandRequest.class);
			return toolsService.sendInfraredCommand(request);
		}, new JsonTransformer());

		// The control service receives the raw body and the caller's address from getClientIp.
		post("/api/v2/tools/executeControlCommand", (req, res) -> toolsService.executeControlCommand(req.body(), getClientIp(req.raw())));

		get("/api/v2/tools/cecCodes", (req, res) -> toolsService.getCECCodes(), new JsonTransformer());

		get("/api/v2/tools/asciiToHex", (req, res) -> {
			// If dataString is absent, null is passed to the converter.
			String dataStr = req.queryParams("dataString");
			return toolsService.convertCommandStringToHex(dataStr) ;
		}, new JsonTransformer());

		post("/api/v2/tcp/saveDevice", (req, res) -> {
			String request = req.body();
			TcpDevice device = Utils.readJson(request, TcpDevice.class);
			return sendTcpService.saveTcpDeviceList(device);
		}, new JsonTransformer());

		// To save a new serial device
		post("/api/v2/serial/saveDevice", (req, res) -> {
			String request = req.body();
			SerialDevice device = Utils.readJson(request, SerialDevice.class);
			return sendSerialService.saveSerialDeviceList(device);
		}, new JsonTransformer());

		get("/api/v2/tcp/getDevices", (req, res) -> sendTcpService.getTcpDevicesList(), new JsonTransformer());

		// To get list of serial devices
		get("/api/v2/serial/getDevices", (req, res) -> sendSerialService.getSerialDevicesList(), new JsonTransformer());

	}


	/**
	 * Prefers the X-Forwarded-For header and returns it unchanged, so a value like "a, b" passes
	 * through whole. Falls back to the socket's remote address only when the header is missing.
	 */
	public static String getClientIp(HttpServletRequest request) {
		String hostAddress = request.getHeader("X-Forwarded-For");
		if (hostAddress == null) hostAddress = request.getRemoteAddr();
		return hostAddress;
	}

}
