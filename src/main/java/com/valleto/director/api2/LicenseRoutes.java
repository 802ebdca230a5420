/*
 * Registers license routes that read the current license details, update or register a key from a
 * JSON RestLicenseDetails body, and validate a raw key string. Each route delegates to the license
 * service and serializes through JsonTransformer.
 */
package com.valleto.director.api2;

import static spark.Spark.*;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;
import com.valleto.director.rest.RestLicenseDetails;

public class LicenseRoutes extends ApiBase {
	public LicenseRoutes() {

		path("/api/v2/license", () -> {
			get("", (req, res) -> director.getLicenseService().getLicenseDetails(), new JsonTransformer());

			post("", (req, res) -> director.getLicenseService().updateLicenseKey((RestLicenseDetails) Utils.readJson(req.body(), RestLicenseDetails.class)), new JsonTransformer());

			post("/register", (req, res) -> director.getLicenseService().registerLicenseKey((RestLicenseDetails) Utils.readJson(req.body(), RestLicenseDetails.class)), new JsonTransformer());

			// The body is passed as plain text, not parsed as JSON.
			post("/validate", (req, res) -> director.getLicenseService().validateKeyWithUniqueKey(req.body()), new JsonTransformer());
		});



	}
}
