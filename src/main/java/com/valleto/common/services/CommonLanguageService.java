/*
 * readLanguageFiles scans homeDir/lang and records, for each language code, the newest version
 * found. getLanguageFileByCode later rebuilds the file name from that record and parses the JSON.
 * Texts are looked up through the abstract getString methods that products implement.
 */
package com.valleto.common.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Language files homeDir/lang/&lt;code&gt;-&lt;version&gt;.json, and the texts of the loaded language.
 */
public abstract class CommonLanguageService extends CommonAbstractService {

    /**
     * The TreeMap keeps codes sorted; it stays empty until readLanguageFiles runs, so lookups
     * return null before then.
     */
    private Map<String, String> langMap = new TreeMap<>();

    public abstract String getString(String code);

    public abstract String getApiString(String code);

    /** Finds the language files; for each code the highest version is kept. */
    public void readLanguageFiles() {
        Map<String, String> map = new TreeMap<>();
        File[] files = new File(commonServiceManager.getCommonConfigService().getHomeDir(), "lang").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            int dash = name.indexOf('-');
            // A name must end in .json and have text before its first dash. For example,
            // "en-1.2.json" gives code "en" and version "1.2"; "readme.json" is skipped.
            if (!name.endsWith(".json") || dash <= 0) {
                continue;
            }
            String code = name.substring(0, dash);
            String version = name.substring(dash + 1, name.length() - ".json".length());
            // Versions are compared through Utils.convertVersionToInt, and the higher one replaces
            // an older file of the same code.
            if (!map.containsKey(code) || Utils.convertVersionToInt(version) > Utils.convertVersionToInt(map.get(code))) {
                map.put(code, version);
            }
        }
        // Built separately and put in place with one assignment, so a rescan replaces the old map
        // instead of editing it.
        langMap = map;
    }

    public Map<String, String> getLangMap() {
        return langMap;
    }

    public Map<String, Object> getLanguageFileByCode(String code) {
        if (!langMap.containsKey(code)) {
            return null;
        }
        File file = new File(commonServiceManager.getCommonConfigService().getHomeDir(),
                "lang" + File.separator + code + "-" + langMap.get(code) + ".json");
        try {
            return Utils.readJson(file, Map.class);
        }
        catch (Exception e) {
            LogManager.logError("Error reading language file " + file, e);
            return null;
        }
    }
}
