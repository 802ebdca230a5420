/*
 * Registers login and logout and turns InvalidCredentialsException into a 401 JSON error. A failed
 * login counts attempts in the HTTP session only while login-failure notifications are enabled.
 * Every failure ends in the exception handler registered at the end of the constructor.
 */
package com.valleto.director.api2;

import static spark.Spark.*;

import com.valleto.common.enums.NotificationType;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.rest.RestUser;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.RestErrorResponse;
import com.valleto.director.services.DirectorServiceBase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.InvalidCredentialsException;

import spark.Session;

public class LoginRoutes extends DirectorServiceBase {
	public LoginRoutes() {


		post("/api/v2/login", (req, res) -> {
			Map loginData = Utils.readJson(req.body(), HashMap.class);
			RestUser user = serviceManager.getLoginService().login((String)loginData.get("username"), (String)loginData.get("password"), req);
			int attempt;
			long diffTime;
			Session session = req.session();
			// A successful login returns the user immediately and leaves the failure counter
			// untouched.
			if (user != null )
				return user;
			if(serviceManager.getNotificationMailService().isNotificationEnabled(NotificationType.LOGIN_FAILURE)) {

				if (session.attribute("failedLoginCount") == null) {
					session.attribute("failedLoginCount", 0);
					attempt = 0;
				} else
					attempt = session.attribute("failedLoginCount");

				// Trace: the first failure stores 1 and the second stores 2. On the third, if the
				// session was last accessed 30 or more minutes ago, it is replaced and counting
				// restarts; otherwise a notification is sent. Either way the counter goes back to
				// 0.
				if (attempt >= 2) {
					long lastAccessTime = session.lastAccessedTime();
					Date date = new Date();
					long time = date.getTime();
					diffTime = time - lastAccessTime;

					if (diffTime >= DirectorConstants.THIRTY_MIN_TIME_OFFSET) {
						session.invalidate();
						session = req.session();
						attempt = 0;
					} else {
						String message = String.format(getLanguageService().getString("User login unsuccessful for: %s"), loginData.get("username"));
						serviceManager.getNotificationMailService().processNotification(NotificationType.LOGIN_FAILURE, null, null, message);
						attempt = 0;
					}
				} else {
					attempt = attempt + 1;
				}
				// Written to the current session, which may be the fresh one created above.
				session.attribute("failedLoginCount", attempt);
			}
			// Reached for every failed login, whether notifications are enabled or not.
			throw new InvalidCredentialsException();
		}, new JsonTransformer());

		get("/api/v2/logout", (req, res) -> serviceManager.getLoginService().logout(req), new JsonTransformer());

		exception(InvalidCredentialsException.class, (e, request, response) -> {
			response.status(401);
			response.body(Utils.writeJson(new RestErrorResponse("invalidCredentials")));
		});
	}
 }
