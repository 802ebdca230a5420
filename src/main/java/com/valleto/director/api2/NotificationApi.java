/*
 * Maps notification endpoints to notificationMailService: reading and saving email settings,
 * sending a test mail, reading and saving notification settings, and saving subject lines. Each
 * POST parses its JSON body into a domain object or list before calling the service, and
 * JsonTransformer serializes whatever the service returns.
 */
package com.valleto.director.api2;

import com.valleto.common.domains.EmailSettings;
import com.valleto.common.domains.NotificationSetting;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;

import java.util.List;
import java.util.Map;

import spark.Spark;

public class NotificationApi extends ApiBase {
	
	public NotificationApi() {
		Spark.get("/api/v2/notification/emailSettings", (req, res) -> notificationMailService.getEmailSettings(),
				new JsonTransformer());
		Spark.post("/api/v2/notification/emailSettings", (req, res) -> {
			EmailSettings emailSetting = Utils.readJson(req.body(), EmailSettings.class);
			return notificationMailService.saveEmailSettings(emailSetting);
		}, new JsonTransformer());
		Spark.post("/api/v2/notification/testMail", (req, res) -> {
			// The settings to test come from the request body, not from getEmailSettings, so the
			// test can run with values that were never posted to the save route.
			EmailSettings emailSettings = Utils.readJson(req.body(), EmailSettings.class);
			return notificationMailService.testEmailSettings(emailSettings);
		}, new JsonTransformer());
		Spark.get("/api/v2/notification/notificationSettings",
				(req, res) -> notificationMailService.getNotificationSettings(), new JsonTransformer());
		Spark.post("/api/v2/notification/notificationSettings", (req, res) -> {
			NotificationSetting notificationSetting = Utils.readJson(req.body(), NotificationSetting.class);
			return notificationMailService.saveNotificationSettings(notificationSetting);
		}, new JsonTransformer());
		Spark.post("/api/v2/notification/subjectlineSettings", (req, res) -> {
			// The body must be a JSON array of objects with string values; the generic element
			// type is not checked when the JSON is parsed.
			List<Map<String, String>> notifications = Utils.readJson(req.body(), List.class);
			return notificationMailService.saveSubjectLine(notifications);
		}, new JsonTransformer());
	}
}
