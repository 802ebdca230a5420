/*
 * Starts the director web server: main reads an optional port, then startServer initializes
 * services in a fixed order (home directory, logging, configuration, analytics, scheduler,
 * language, network, license, data) before configuring Spark and registering routes. initRoutes
 * installs CORS handling for the self endpoint, a session-checking filter over the v2 API paths,
 * the route-defining objects, a default JSON content type and the mapping from exceptions to
 * status codes. The port lives in a static field so main can set it before the instance hands it
 * to Spark. Later steps read settings and services prepared by earlier ones, so the order in
 * startServer matters.
 */
package com.valleto.director.server;

import com.valleto.common.controllers.CommonGeneralController;
import com.valleto.common.controllers.CommonLanguageController;
import com.valleto.common.domains.ListenerManager;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.exceptions.AccessDeniedException;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.controlui.ControlUIController;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.api2.CustomImageRoutes;
import com.valleto.director.api2.DeviceRoutes;
import com.valleto.director.api2.DocumentRoutes;
import com.valleto.director.api2.EventRoutes;
import com.valleto.director.api2.FirmwareApi;
import com.valleto.director.api2.GcRoutes;
import com.valleto.director.api2.GroupRoutes;
import com.valleto.director.api2.LanguageRoutes;
import com.valleto.director.api2.LicenseRoutes;
import com.valleto.director.api2.LogRoutes;
import com.valleto.director.api2.LoginRoutes;
import com.valleto.director.api2.MatrixApi;
import com.valleto.director.api2.NotificationApi;
import com.valleto.director.api2.PresetApi;
import com.valleto.director.api2.ReportApi;
import com.valleto.director.api2.SchedulerRoutes;
import com.valleto.director.api2.SecurityApi;
import com.valleto.director.api2.SystemRoutes;
import com.valleto.director.api2.ToolsRoutes;
import com.valleto.director.api2.UserRoutes;
import com.valleto.director.api2.VideoWallRoutes;
import com.valleto.director.api2.ApiRoutes;
import com.valleto.director.api2.ConfigurationApi;
import com.valleto.director.command.ConsoleServer;
import com.valleto.director.services.DirectorServiceManager;

import java.util.List;

import spark.Spark;

public class DirectorApplication {
	/**
	 * Defaults to 80; main may overwrite it from the first argument before startServer passes it
	 * to Spark.port.
	 */
	private static int port = 80;

	private DirectorApplication() {
	}

	private void startServer() {
		Utils.logInfo("Starting Server");
		DirectorServiceManager serviceManager = DirectorServiceManager.getInstance();
		serviceManager.initServices();

		serviceManager.getConfigService().initHomeDir();
		// LogManager is initialized once the home directory exists and again after initConfig has
		// loaded the configuration.
		LogManager.initialize();
		serviceManager.getConfigService().initConfig();
		LogManager.initialize();
		LogManager.logInfo(
				"Product name : " + (serviceManager.getConfigService().isControlUIAppOnly() ? "CUI" : "JPEG2000"));
		LogManager.logInfo("Version number : 1.3.7");
		serviceManager.getAnalyticsService().init();

		// The scheduler is given the configured dbRetentionPeriod integer, so initConfig must
		// already have run.
		serviceManager.getCommonEventSchedularService().init(
				DirectorServiceManager.getInstance().getConfigService().getIntValue("dbRetentionPeriod"));
		
		serviceManager.getLanguageService().init();
		serviceManager.getNetworkService().initNetworkConfig();

		serviceManager.getLicenseService().loadRegistrationAndLicense();
		serviceManager.getDirectorDataService().initData();
		ConsoleServer.getInstance().start(DirectorConstants.CONSOLE_PORT);
		serviceManager.getConfigService().startConfigLog();
		// Spark requires the port and static file location to be set before any route or filter is
		// mapped, which is why both precede initRoutes.
		Spark.port(port);
		Spark.staticFiles.location("/public/frontend");
		serviceManager.getBroadcastService().start();

		// When cloudEnabled is set, IoT startup is handed to the shared executor instead of
		// running inline here.
		if (serviceManager.getConfigService().getBooleanValue("cloudEnabled")) {
			serviceManager.getThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					serviceManager.getIotService().start();
				}
			});
		}

		initRoutes();

		// The localized "System Started" message is sent only when the SYSTEM_START notification
		// type is enabled.
		if (serviceManager.getNotificationMailService().isNotificationEnabled(NotificationType.SYSTEM_START)) {
			String message = serviceManager.getLanguageService().getString("System Started");
			serviceManager.getNotificationMailService().processNotification(NotificationType.SYSTEM_START, null, null,
					message);
		}

		// Firmware, preview cache and data update start only when the config service does not
		// report control-UI-only mode.
		if (!serviceManager.getConfigService().isControlUIAppOnly()) {
			serviceManager.getFirmwareService().init();
			
			serviceManager.getPreviewCacheService().initPreviewCache();
			serviceManager.getDataService().startDataUpdate();
		}

		ListenerManager.getInstance().init();
	}

	public void initRoutes() {

		// Answers CORS preflight for the self endpoint by echoing back the headers and method the
		// browser asked for; a missing request header leaves the matching allow header unset.
		Spark.options("/api/v2/self", (request, response) -> {
			String accessControlRequestHeaders = request.headers("Access-Control-Request-Headers");
			if (accessControlRequestHeaders != null) {
				response.header("Access-Control-Allow-Headers", accessControlRequestHeaders);
			}

			String accessControlRequestMethod = request.headers("Access-Control-Request-Method");
			if (accessControlRequestMethod != null) {
				response.header("Access-Control-Allow-Methods", accessControlRequestMethod);
			}

			return "OK";
		});

		// Before filters apply to every method, so preflight and normal requests to the self
		// endpoint both get the wildcard origin.
		Spark.before("/api/v2/self", (request, response) -> {

				response.header("Access-Control-Allow-Origin", "*");
		});

		// Every API call outside the public URLs requires a valid session
		Spark.before("/api/v2/*", (req, res) -> {
			LogManager.logDebug(String.format("%s %s%s", req.requestMethod().toUpperCase(), req.pathInfo(),
					req.queryString() == null ? "" : "?" + req.queryString()));

			// Exact-match list compared with req.uri(), which carries no query string, so
			// /api/v2/login?x=1 still counts as public.
			List publicUrls = Utils.createList("/api/v2/configProperties", "/api/v2/login",
					"/api/v2/public/common/layout/config", "/api/v2/languages", "/api/v2/self", "/api/v2/getLanguage",
					"/api/v2/selectedLanguage", "/api/v2/license", "/api/v2/license/validate",
					"/api/v2/license/register", "/api/v2/custom/images", "/api/v2/custom/read/copyrightTxt",
					"/api/v2/custom/read/disclaimerTxt", "/api/v2/custom/read/softwareName",
					"/api/v2/images/custom/favicon.ico", "/api/v2/images/custom/brand_logo.png",
					"/api/v2/images/custom/product_logo.png", "/api/v2/images/custom/software_logo.png",
					"/api/v2/images/custom/background.png",
					"/api/v2/tools/stopItachTranslatorDiscovery", "/api/command", "/api/updateNetwork",
					"/api/v2/public/common/devices");
			String url = req.uri();
			// Example: /api/v2/users is not listed and has neither prefix, so the login service
			// must recognize the session id or Spark.halt ends the request with 401;
			// /api/v2/public/anything passes by prefix alone.
			if (!publicUrls.contains(url) && !url.startsWith("/api/v2/public/") && !url.startsWith("/api/command")) {
				boolean isSessionExists = DirectorServiceManager.getInstance().getLoginService()
						.checkCurrentSession(req.session().id());
				if (!isSessionExists) {
					Spark.halt(401, "Access Denied");
				}
			}
		});

		// Each route object is constructed only for its constructor's effect; no instance is kept.
		new UserRoutes();
		new LoginRoutes();
		new GroupRoutes();
		new DeviceRoutes();
		new MatrixApi();
		new ApiRoutes();
		new LogRoutes();
		new SystemRoutes();
		new ToolsRoutes();
		new ConfigurationApi();
		new LicenseRoutes();
		new LanguageRoutes();
		new DocumentRoutes();
		new SecurityApi();
		new CustomImageRoutes();
		new ReportApi();
		new FirmwareApi();
		new PresetApi();
		new NotificationApi();
		new VideoWallRoutes();
		new GcRoutes();

		new ControlUIController();

		new CommonGeneralController();
		new CommonLanguageController();
		new SchedulerRoutes();
		new EventRoutes();

		// Reboots one fixed device through the device communication service and serializes the
		// result with JsonTransformer; the path is not public, so the session filter applies.
		Spark.post("/api/v2/internal", (req, res) -> {

			return DirectorServiceManager.getInstance().getDeviceCommunicationService()
					.rebootDevice("341B22FFEE02");

		}, new JsonTransformer());

		// Runs after each route; application/json is only a default and never replaces a type a
		// route already set.
		Spark.after((request, response) -> {
			if (response.type() == null)
				response.type("application/json");
		});

		// AccessDeniedException gives 401 with a fixed body; AppException and any other Exception
		// give 500 with the exception message as body, each logged first.
		Spark.exception(AccessDeniedException.class, (exception, request, response) -> {
			LogManager.logError("Error", exception);
			response.status(401);
			response.body("Access Denied");
		});

		Spark.exception(AppException.class, (exception, request, response) -> {
			LogManager.logError("Error", exception);
			response.status(500);
			response.body(exception.getMessage());
		});

		Spark.exception(Exception.class, (exception, request, response) -> {
			LogManager.logError("Error", exception);
			response.status(500);
			response.body(exception.getMessage());
		});
	}

	/**
	 * args[0], when present, is parsed by Utils.getInt with 80 as the fallback.
	 */
	public static void main(String[] args) {
		if (args != null && args.length >= 1) {
			port = Utils.getInt(args[0], 80);
		}

		new DirectorApplication().startServer();
	}
}
