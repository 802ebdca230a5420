/*
 * Exposes four JSON endpoints through the language service and director inherited from ApiBase:
 * the language table, the translation file for one language, and reading and setting the selected
 * language.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;

import java.util.Map;

import spark.Spark;

public class LanguageRoutes extends ApiBase
{
	public LanguageRoutes()
	{
		Spark.get("/api/v2/languages", (req, res) ->
		{
			return languageService.getLangMap();
		}, new JsonTransformer());
		
		Spark.get("/api/v2/getLanguage", (req, res) ->
		{
			res.raw().setContentType("application/json; charset=utf-8");
			Map<String,String> languageMap = languageService.getLangMap();
			String language = director.getConfigService().getStringValue("language");	
			// Falls back to "en" when the config has no language value.
			language = language == null ? "en" : language;
			
			String requestedLanguage = req.queryParams("deviceType");
			// A deviceType query value replaces the configured language only if it is non-empty
			// and is a key of the language map.
			if (!Utils.checkNullEmpty(requestedLanguage) && languageMap.containsKey(requestedLanguage))
			{
				language = requestedLanguage;
			}
			
			// Joins the code and its map value with a dash, e.g. "en" mapped to "x" gives "en-x".
			String fileName = language + "-" + languageMap.get(language);						
			return languageService.getLanguageFile(fileName);
		}, new JsonTransformer());
		
		Spark.get("/api/v2/selectedLanguage", (req, res) ->
		{
			return languageService.getSelectedLanguage();
		}, new JsonTransformer());
		
		Spark.post("/api/v2/selectedLanguage", (req, res) ->
		{
			// The raw request body is stored as is, with no parsing here.
			languageService.setSelectedLanguage(req.body());
			return true;
		});
	}
	
}
