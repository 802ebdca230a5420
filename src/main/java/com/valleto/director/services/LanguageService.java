/*
 * Loads localized UI strings and API messages and answers lookups that fall back to the requested
 * code. The language code comes from configuration, defaulting to en, and setSelectedLanguage
 * saves it and reloads the strings. Language files are read as JSON from the home directory's lang
 * folder; in dev.codingEnv they are merged with the bundled English defaults, which also stand in
 * when a file is missing.
 */
package com.valleto.director.services;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.services.CommonLanguageService;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LanguageService extends CommonLanguageService{
	private Map<String, Object> strings;
	private Map<String, String> apiMessages;
	private String language = "en";
	
	public void init() {
		readLanguageFiles();
		loadLanguage();
	}
	
	public String getString(String code) {
		return getLocalizedString(code);
	}
	
	private String getLocalizedString(String code) {
		// A missing code returns the code itself; an entry holding a nested map makes the cast
		// throw ClassCastException, so such entries are read with getSubString.
		return (this.strings != null && this.strings.containsKey(code)) ? (String)this.strings.get(code) : code;
	}
	
	public String getSubString(String code, String subCode) {
		if(this.strings != null && this.strings.containsKey(code) && this.strings.get(code) instanceof Map) {
			Map subMap = (Map)this.strings.get(code);
			if(subMap.containsKey(subCode)) {
				return (String)subMap.get(subCode);
			}
		}
	
		// Falls back to the sub-code, not the parent code, when either level is missing.
		return subCode;
	}

	private void loadLanguage() {
		this.language = DirectorServiceManager.getInstance().getConfigService().getStringValue("language");
		// Only null is replaced here; an empty configured value stays as is, while
		// getSelectedLanguage reports en for it.
		if(this.language == null) {
			this.language = "en";
		}
		this.strings = getLanguageFileByCode(this.language);
		this.apiMessages = loadApiMessages();
		
	}
	
	public String getSelectedLanguage() {
		if(!Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("language"))) {
			return DirectorServiceManager.getInstance().getConfigService().getStringValue("language");
		}
		else {
			return "en";
		}
	}
	
	public void setSelectedLanguage(String lang) {
		try {
			DirectorServiceManager.getInstance().getConfigService().setValue("language", lang, true);
			loadLanguage();
		}
		catch(Exception e) {
			// Any failure, in saving or in reloading, is logged without the exception and the
			// previous strings stay in place.
			LogManager.logError("Error in writing language in config.json");
		}
	}
	

	
	public Map<String, Object> getLanguageFile (String fileName) {
		File file = new File (DirectorServiceManager.getInstance().getConfigService().getHomeDir() + File.separator + "lang" + File.separator + fileName + ".json");

		byte[] data = null;
		if(file.exists()) {
			try {
				data = Utils.readFile (file);
				String fileContent = new String (data, "UTF-8");
				if(DirectorServiceManager.getInstance().getConfigService().getBooleanValue("dev.codingEnv")){
					// File entries win over defaults: a file {a:"x"} merged with defaults {a:"y",
					// b:"z"} gives {a:"x", b:"z"}.
					return mergeWithDefaultReferences(readJson(fileContent, Map.class));
				}
				return readJson(fileContent, Map.class);
			}
			catch(Exception e) {
				LogManager.logError("Error in reading file " + fileName, e);
			}
		}
		// A missing or unreadable file yields the bundled English map in dev.codingEnv and null
		// otherwise.
		if(DirectorServiceManager.getInstance().getConfigService().getBooleanValue("dev.codingEnv")){
			return getDefaultLanguageReferences();
		}
		return null;
	}

	private Map<String, Object> mergeWithDefaultReferences(Map<String, Object> fileReferences) {
		Map<String,Object> merged = new HashMap<>(fileReferences);
		getDefaultLanguageReferences().forEach((key, value) -> merged.merge(key, value, (v1, v2) -> v1));
		return merged;
	}

	public <T> T readJson( String json, Class<T> valueType){
		if( Utils.checkNullEmpty(json)){
			return null;
		}
		try{
			ObjectMapper mapper = new ObjectMapper();
			// Allows raw control characters such as tabs and newlines inside JSON strings; any
			// parse failure is rethrown as DataException.
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
			return mapper.readValue( json, valueType );
		}
		catch( Exception ex){
			throw new DataException(ex);
		}
	}

	public Map<String,Object> getDefaultLanguageReferences() {
		try {
			InputStream languageStream = this.getClass().getClassLoader().getResourceAsStream("data/strings/en.json");
			ObjectMapper objectMapper = new ObjectMapper();
			// On IOException the error is logged and null is returned, which leaves callers
			// without defaults.
			return objectMapper.readValue(languageStream, Map.class);
		} catch (IOException e) {
			LogManager.logError("Error reading default lang references", e);
		}
		return null;
	}

	private Map<String, String> loadApiMessages() {
		try {
			InputStream languageStream = this.getClass().getClassLoader().getResourceAsStream("data/strings/api-messages.json");
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readValue(languageStream, Map.class);
		} catch (IOException e) {
			LogManager.logError("Error reading api messages", e);
		}
		return null;
	}


	public String getApiString(String code) {
		// Unknown codes, or messages that failed to load, return the code unchanged.
		return ((this.apiMessages != null && this.apiMessages.containsKey(code)) ? this.apiMessages.get(code) : code);
	}
}
