/*
 * Registers Spark HTTP routes in the constructor that read and save network configuration, report
 * the director's own URL and address, and check the dual-NIC DHCP range. Each route delegates to
 * the inherited networkService. Most return objects that JsonTransformer serializes, while the
 * redirect and update routes return plain values.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.rest.RestNetworkConfig;

import java.util.HashMap;
import java.util.Map;

import spark.Spark;

public class ConfigurationApi extends ApiBase {

	public ConfigurationApi() {
		Spark.path("/api/v2/configurationSettings", () -> {
			Spark.get("", (req, res) -> networkService.getNetworkData(), new JsonTransformer());
			Spark.post("", (req, res) -> networkService.saveNetworkData(Utils.readJson(req.body(), RestNetworkConfig.class)),
					new JsonTransformer());
		});
		Spark.get("/api/v2/self", (req, res) -> {
			// The self route builds a two-key map, url and ipAddress, which JsonTransformer
			// renders as one JSON object.
			Map map = new HashMap<>();
			map.put("url", networkService.getSelfUrl());
			map.put("ipAddress", networkService.getSelfIpAddress());
			return map;
		}, new JsonTransformer());
		Spark.get("/home", (req, res) -> {
			res.redirect(networkService.getSelfUrl());
			return null;
		});
		Spark.get("/api/updateNetwork", (req, res) -> {
			LogManager.logInfo("IP Update network:" + req.ip());
			String remoteIp = req.ip();
			if (!Utils.checkEqualsIgnoreNull("127.0.0.1", remoteIp)) {
				return "failed";
			} else {
				networkService.getNetworkData();
			}
			return "success";
		});
		
		Spark.path("/api/v2/dualNicDhcpRange", () -> {
			Spark.get("", (req, res) -> networkService.getDualNicDHCPRange(), new JsonTransformer());
		});
		
		Spark.path("/api/v2/checkDualNicInRange", () -> {
			Spark.get("", (req, res) -> networkService.checkDualNicInRange(), new JsonTransformer());
		});
		
	}
}
