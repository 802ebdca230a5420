/*
 * Exposes a matrix device listing and a device join route, both backed by matrixService and
 * exchanging JSON.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;
import com.valleto.director.enums.DeviceStreamType;

import java.util.Map;

import spark.Spark;

public class MatrixApi extends ApiBase {

	public MatrixApi() {
		Spark.get("/api/v2/matrix/devices", (req, res) -> {
			res.type("application/json");
			String group = "ALL_DEVICES";
			// streamType is required and must match a DeviceStreamType constant exactly, or
			// valueOf throws; group falls back to ALL_DEVICES.
			DeviceStreamType streamType = DeviceStreamType.valueOf(req.queryParams("streamType"));
			if (req.queryParams("group") != null) {
				group = req.queryParams("group");
			}
			return matrixService.getMatrixData(group, streamType);
		}, new JsonTransformer());
		Spark.post("/api/v2/matrix/join", (req, res) -> {
			Map dataMap = Utils.readJson(req.body(), Map.class);
			// joinDevices receives the parsed map with the fixed flags true and false.
			return matrixService.joinDevices(dataMap, true, false);

		}, new JsonTransformer());
	}

}
