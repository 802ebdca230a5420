/*
 * Holds the director's runtime settings in one shared map. It settles the home directory from an
 * environment variable or a per-OS default, creates the folder tree on first run, loads
 * config.json into the map and fills any missing keys with built-in defaults. When config.json is
 * absent or fails to parse, control passes to recoverConfig, which may run a recovery script and
 * reload. Callers read through typed getters that convert via the stored value's text form. They
 * write through setValue overloads that touch the map only on a real change and, if asked, copy
 * the file on disk to config.bak before rewriting it. initHomeDir must run before initConfig,
 * since every file path is built from homeDir.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonConfigService;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Os;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.LicenseKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DirectorConfigService extends CommonConfigService {

    /**
     * Boxed flag that only toggleIoProcessing writes and only isIoScriptProcessing reads; it
     * starts as false and is never written to config.json.
     */
    private Boolean ioScriptProcessing = false;
    /**
     * Must run before initConfig and createBackupFile, because both build their file paths from
     * homeDir.
     */
    public void initHomeDir() {
        ensureHomeDirectory();
        Utils.logInfo("Home dir: " + homeDir);
    }

    public void initConfig() {
        // Set unconditionally on every init, whatever the stored settings say.
        previewImageButtonEnabled = true;
        String configFilePath = homeDir + File.separator + "config.json";
        configFile = new File(configFilePath);
        // An absent config.json goes straight to recoverConfig; an existing one is parsed, and a
        // parse failure there also ends in recoverConfig through loadConfigFile's catch.
        if (!configFile.exists()) {
            recoverConfig();
        }
        else {
            loadConfigFile();
        }
    }

    /**
     * If recoverConfig.sh exists in the home directory, it is run and the file is loaded once the
     * wait ends. Without the script, loadConfigFile runs directly when there is no file, and a
     * file that did not load is not read again: either way this yields defaults only.
     */
    public void recoverConfig() {
        Runtime rt = Runtime.getRuntime();
        String shFilePath = null;
        try {
            shFilePath = homeDir + File.separator + "recoverConfig.sh";
            File shFile = new File(shFilePath);
            if (shFile.exists()) {
                LogManager.logDebug("Executing recoverConfig.sh");
                // exec starts the script without waiting for it, so the one-second sleep and
                // waitForConfigFile give it time to write config.json before the load.
                rt.exec(shFilePath);
                Thread.sleep(1000);
                if (waitForConfigFile(1)) {
                    loadConfigFile();
                }
            }
            else if (!configFile.exists()) {
                loadConfigFile();
            }
            else {
                addDefaultConfigValues();
            }
        }
        catch (IOException | InterruptedException e) {
            LogManager.logError(e.getMessage());
        }
    }

    /**
     * Checks once per second while config.json is absent, recursing with attempt + 1 and stopping
     * at attempt 6. Starting from 1, that is at most five one-second sleeps (attempts 1 to 5). The
     * recursive result is discarded and true is returned in every case, so the caller goes on to
     * load either way.
     */
    private boolean waitForConfigFile(int attempt) {
        try {
            LogManager.logDebug("Delay " + attempt);
            if (!configFile.exists() && attempt < 6) {
                Thread.sleep(1000);
                attempt++;
                waitForConfigFile(attempt);
            }
        }
        catch (InterruptedException e) {
            LogManager.logError("", e);
        }
        return true;
    }

    /**
     * Every entry uses putIfAbsent, so values read from config.json win and a second call only
     * adds keys still missing. Device-related groups sit behind isControlUIAppOnly, so a UI-only
     * install gets a smaller map without device, matrix, OEM or video-wall keys.
     */
    private void addDefaultConfigValues() {

        LogManager.logDebug("Add default values if absent");
        configMap.putIfAbsent("logLevel", "ALL");
        configMap.putIfAbsent("logConsole", true);

        if (!isControlUIAppOnly()) {
            configMap.putIfAbsent("devices.dataRefreshTime", 120000);
            configMap.putIfAbsent("devices.statusRefreshTime", 3000);
        }
        configMap.putIfAbsent("layout.file", "default.json");

        if (!isControlUIAppOnly()) {
            configMap.putIfAbsent("devices.udpWaitTimeout", 2000);
            configMap.putIfAbsent("devices.discoveryAddress", DirectorConstants.UDP_REMOTE_IP);
            configMap.putIfAbsent("devices.discoveryPort", DirectorConstants.UDP_REMOTE_PORT);
            configMap.putIfAbsent("devices.notificationAddress", DirectorConstants.DISPLAY_MULTICAST_GROUP);
            configMap.putIfAbsent("devices.notificationPort", DirectorConstants.DISPLAY_MULTICAST_PORT);
            configMap.putIfAbsent("devices.telnetTimeout", -1);
            configMap.putIfAbsent("devices.loginDelay", 1000);
            configMap.putIfAbsent("devices.telnetReadTimeout", 2000);
            configMap.putIfAbsent("devices.telnetBusyTimeout", 15000);
            configMap.putIfAbsent("matrix.subscriptionFetchInitialDelay", 1000);
            configMap.putIfAbsent("matrix.subscriptionFetchDelay", 500);
            configMap.putIfAbsent("matrix.subscriptionFetchCount", 5);
            configMap.putIfAbsent("identify.onOffInterval", 30);
            configMap.putIfAbsent("identify.onOffInterval", 30);
        }

        configMap.putIfAbsent("consoleConnections", 0);

        if (!isControlUIAppOnly()) {
            configMap.putIfAbsent("leaveSubscriptionsSystemStart", false);
            configMap.putIfAbsent("defaultMulticastRangeStart", DirectorConstants.DEFAULT_MULTICAST_RANGE_START);
            // Copies whatever defaultMulticastRangeStart now holds, so a value from the file, not
            // the constant, seeds multicast.rangeStart. It must stay below the line above it.
            configMap.putIfAbsent("multicast.rangeStart", configMap.get("defaultMulticastRangeStart"));
        }
        configMap.putIfAbsent("restart", "/opt/director/restart.sh");
        configMap.putIfAbsent("reboot", "/opt/director/reboot.sh");
        configMap.putIfAbsent("generateInfoFile", "/opt/director/info.sh");
        configMap.putIfAbsent("infoFilePath", "/opt/director/infoData");
        configMap.putIfAbsent("setInfoFile", "/opt/director/config.sh");
        configMap.putIfAbsent("deleteInfoFile", "/opt/director/delete.sh");

        configMap.putIfAbsent("testDhcpFilePath", "/opt/director/testDHCP.sh");
        configMap.putIfAbsent("testDhcpOutputFilePath", "/opt/director/infoDHCP");

        configMap.putIfAbsent("defaultDhcp", false);
        configMap.putIfAbsent("defaultIpAddr", DirectorConstants.DEFAULT_IP_ADDRESS);
        configMap.putIfAbsent("defaultGateway", DirectorConstants.DEFAULT_GATEWAY);
        configMap.putIfAbsent("defaultDns", DirectorConstants.DEFAULT_DNS);
        configMap.putIfAbsent("defaultMask", DirectorConstants.DEFAULT_MASK);
        configMap.putIfAbsent("defaultHostname", "Thunder");
        configMap.putIfAbsent("defaultIpAddr2", DirectorConstants.DEFAULT_IP_ADDRESS2);
        configMap.putIfAbsent("defaultMask2", DirectorConstants.DEFAULT_MASK2);
        configMap.putIfAbsent("rebootTime", DirectorConstants.DEFAULT_REBOOT_TIME);
        configMap.putIfAbsent("directorRestartTime", DirectorConstants.DEFAULT_DIRECTOR_RESTART_TIME);
        configMap.putIfAbsent("updateServerUrl", "https://update-server.example");
        configMap.putIfAbsent("firmwareServerUrl", "https://updates.vendor.example");
        configMap.putIfAbsent("cloudEndpoint", "YOUR_ENDPOINT_ID-ats.iot.ap-south-1.amazonaws.com");
        if (!isControlUIAppOnly()) {
            // These store a mutable HashMap and a fixed-size Arrays.asList list in the map; both
            // are written to config.json on the next save.
            configMap.putIfAbsent("oemNamePrefixMap", getDefaultOemPrefixMap());
            configMap.putIfAbsent("validModels", getValidModels());
        }

        configMap.putIfAbsent("inactiveSessionTimeout", DirectorConstants.DEFAULT_INACTIVE_SESSION_TIMEOUT);
        if (!isControlUIAppOnly()) {
            configMap.putIfAbsent("serial_timeout", 3000);
        }

        configMap.putIfAbsent("tcpSecured", false);
        configMap.putIfAbsent("tcpConnectionTimeout", 120);
        configMap.putIfAbsent("tcp_command_timeout", 3000);
        configMap.putIfAbsent("gc_command_timeout", 5000);
        configMap.putIfAbsent("tcp_command_timeout_gap", 300);
        configMap.putIfAbsent("gc_command_timeout_gap", 500);

        // Stored as the text "100", unlike the numeric timeouts around it; getIntValue still reads
        // it, since getters go through the string form.
        configMap.putIfAbsent("debounce", "100");
        configMap.putIfAbsent("gcBeaconAddress", DirectorConstants.ITACH_DISCOVERY_IP);
        configMap.putIfAbsent("gcBeaconPort", DirectorConstants.ITACH_DISCOVERY_PORT);
        configMap.putIfAbsent("cloudDatabaseUrl", DirectorConstants.CLOUD_DATABASE_URL);
        configMap.putIfAbsent("ntp", "/opt/director/ntp.sh");
        configMap.putIfAbsent("setNtp", "/opt/director/set-ntp.sh");
        configMap.putIfAbsent("setTime", "/opt/director/time.sh");
        configMap.putIfAbsent("dbRetentionPeriod", 1);
        if (!isControlUIAppOnly()) {
            configMap.putIfAbsent("firmwareUpdateMaxDeviceCount", 50);
            configMap.putIfAbsent("bezelLimit", DirectorConstants.DEFAULT_MAX_BEZEL_LIMIT);
            configMap.putIfAbsent("vw_defaultHeightWidthRatio", DirectorConstants.VW_DEFAULT_HEIGHT_WIDTH_RATIO);
            configMap.putIfAbsent("vw_minWidth", DirectorConstants.VW_MIN_WIDTH);
        }

        configMap.putIfAbsent("email_settings", getEmailSettings());

        configMap.putIfAbsent("customURL", false);
        configMap.putIfAbsent("dateFormat", "dd-MM-yyyy");
        configMap.putIfAbsent("timeFormat", "24H");

        if (!isControlUIAppOnly()) {
            configMap.putIfAbsent("deviceNameMaxLength", DirectorConstants.DEFAULT_DEVICE_NAME_MAX_LENGTH);
            configMap.putIfAbsent("jpgImagePreview", true);
            configMap.putIfAbsent("previewCacheInterval", 10);
        }
    }

    public String getHomeDir() {
        return homeDir;
    }

    private void ensureHomeDirectory() {
        homeDir = Utils.getSystemEnvProperty("DIRECTOR_HOME");
        homeDir = Utils.correctFileSeparator(homeDir);
        if (homeDir == null) {
            if (Os.isFamily("windows")) {
                if (isControlUIAppOnly()) {
                    homeDir = "C:\\director-controlui-only";
                }
                else {
                    homeDir = "C:\\director_thunder";
                }
            }
            else {
                homeDir = "/opt/director";
            }
        }
        // Subfolders are created only when the home directory itself is missing. An existing home
        // directory is left as found, even if some subfolders are absent.
        File homeDirFile = new File(homeDir);
        if (!homeDirFile.exists()) {
            // Create home directory
            Utils.logInfo("Creating home directory");
            homeDirFile.mkdirs();
            String dataDirPath = homeDir + File.separator + "data";
            String presetDirPath = dataDirPath + File.separator + "presets";
            String updateDirPath = homeDir + File.separator + "update";
            String langDirPath = homeDir + File.separator + "lang";
            String systemIcons = homeDir + File.separator + "systemicons";
            // The three icon folders live under systemicons/group; no call creates group on its
            // own, since mkdirs on each icon path makes it as a parent.
            String displayIcon = systemIcons + File.separator + "group" + File.separator + "displayicon";
            String sourceIcon = systemIcons + File.separator + "group" + File.separator + "sourceicon";
            String coloredIcon = systemIcons + File.separator + "group" + File.separator + "colored";
            String manuals = homeDir + File.separator + "manuals";
            String userManuals = manuals + File.separator + "user";
            String custom = homeDir + File.separator + "custom";

            File dataDir = new File(dataDirPath);
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }

            File presetDir = new File(presetDirPath);
            if (!presetDir.exists()) {
                presetDir.mkdirs();
            }

            File updateDir = new File(updateDirPath);
            if (!updateDir.exists()) {
                updateDir.mkdirs();
            }

            File langDir = new File(langDirPath);
            if (!langDir.exists()) {
                langDir.mkdirs();
            }

            File systemIconsDir = new File(systemIcons);
            if (!systemIconsDir.exists()) {
                systemIconsDir.mkdirs();
            }

            File displayIconDir = new File(displayIcon);
            if (!displayIconDir.exists()) {
                displayIconDir.mkdirs();
            }
            File sourceIconDir = new File(sourceIcon);
            if (!sourceIconDir.exists()) {
                sourceIconDir.mkdirs();
            }
            File coloredIconDir = new File(coloredIcon);
            if (!coloredIconDir.exists()) {
                coloredIconDir.mkdirs();
            }

            File manualsDir = new File(manuals);
            if (!manualsDir.exists()) {
                manualsDir.mkdirs();
            }

            File userManualsDir = new File(userManuals);
            if (!userManualsDir.exists()) {
                userManualsDir.mkdirs();
            }

            File customDir = new File(custom);
            if (!customDir.exists()) {
                customDir.mkdirs();
            }
        }
    }

    private void loadConfigFile() {
        try {
            // A new map replaces any earlier one, so stale keys do not survive a reload.
            // LinkedHashMap keeps file keys first and appends defaults after them, and the saved
            // JSON keeps that order. The synchronized wrapper serializes single get and put calls
            // across threads.
            configMap =  Collections.synchronizedMap(new LinkedHashMap<String,Object>());
            if (configFile.exists()) {
                Map fileValues = Utils.readJson(configFile, Map.class);
                LogManager.logDebug("Read config file");
                configMap.putAll(fileValues);
                // The backup is taken only after the file parsed, so config.bak holds a file that
                // last loaded.
                createBackupFile();
            }
            // Also runs when no file exists, which leaves a map of defaults only.
            addDefaultConfigValues();
        }
        catch (Exception e) {
            LogManager.logDebug("Config file is empty");
            recoverConfig();
        }
    }

    public void saveConfig() {
        LogManager.logDebug("Save config");
        // Writes the whole map, so defaults added at load time are persisted on the first save.
        Utils.writeJson(configFile, configMap);
    }

    public Object getValue(String key) {
        return configMap.get(key);
    }

    public String getStringValue(String key) {
        // String.valueOf turns stored numbers and booleans into text, for example 120000 becomes
        // "120000". The int, long and boolean getters parse that text.
        return configMap.get(key) == null ? null : String.valueOf(configMap.get(key));
    }

    public int getIntValue(String key) {
        return Utils.getInt(getStringValue(key));
    }

    public long getLongValue(String key) {
        return Utils.getLong(getStringValue(key));
    }

    @Override
    public boolean getBooleanValue(String key) {
        // A missing key gives false. Otherwise Boolean.valueOf is true only for the text "true" in
        // any case, so a stored "yes" or 1 reads as false.
        return configMap.get(key) == null ? false : Boolean.valueOf(getStringValue(key));
    }

    /**
     * Every setValue overload follows this shape: an unchanged value leaves the map and file
     * alone. When writing, createBackupFile first copies the file still holding the old values to
     * config.bak, then saveConfig overwrites config.json.
     */
    public void setValue(String key, String value, Boolean writeToFile) {
        if (!Utils.checkEqualsIgnoreNull(getStringValue(key), value)) {
            configMap.put(key, value);
            if (writeToFile) {
                createBackupFile();
                saveConfig();
            }
        }
    }

    public void setValue(String key, Long value, Boolean writeToFile) {
        // The old value is read back as a long for the comparison, while the Long itself is
        // stored, replacing any earlier text form under that key.
        if (!Utils.checkEqualsIgnoreNull(getLongValue(key), value)) {
            configMap.put(key, value);
            if (writeToFile) {
                createBackupFile();
                saveConfig();
            }
        }
    }

    public void setValue(String key, Object value, Boolean writeToFile) {
        if (!Utils.checkEqualsIgnoreNull(getValue(key), value)) {
            configMap.put(key, value);
            if (writeToFile) {
                createBackupFile();
                saveConfig();
            }
        }
    }

    public void setValue(String key, Integer value, Boolean writeToFile) {
        // As with the Long overload, the comparison parses the old value, but the Integer object
        // is what gets stored.
        if (!Utils.checkEqualsIgnoreNull(getIntValue(key), value)) {
            configMap.put(key, value);
            if (writeToFile) {
                createBackupFile();
                saveConfig();
            }
        }
    }

    public void setValue(String key, Boolean value, Boolean writeToFile) {
        // A missing key reads as false here, so setting false on an absent key may count as
        // unchanged and add nothing.
        if (!Utils.checkEqualsIgnoreNull(getBooleanValue(key), value)) {
            configMap.put(key, value);
            if (writeToFile) {
                createBackupFile();
                saveConfig();
            }
        }
    }

    public Map getMapValue(String key) {
        return (Map) configMap.get(key);
    }

    public void setValue(String key, List list, boolean writeToFile) {
        if (!Utils.checkEqualsIgnoreNull(getListValue(key), list)) {
            configMap.put(key, list);
            if (writeToFile) {
                createBackupFile();
                saveConfig();
            }
        }
    }

    public List getListValue(String key) {
        return (List) configMap.get(key);
    }

    public void setValue(String key, Map map, boolean writeToFile) {
        if (!Utils.checkEqualsIgnoreNull(getMapValue(key), map)) {
            configMap.put(key, map);
            if (writeToFile) {
                createBackupFile();
                saveConfig();
            }
        }
    }

    /**
     * Returns the live map, not a copy. Changes made through it skip the change check and reach
     * the file only on a later saveConfig.
     */
    public Map<String, Object> getConfigMap() {
        return configMap;
    }

    private Map<String, String> getDefaultOemPrefixMap() {
        // Model names map to prefixes, and each DNT variant shares its base model's prefix.
        Map defaultOemPrefixMap = new HashMap<>();
        defaultOemPrefixMap.put("IPE5000", "TH2001E");
        defaultOemPrefixMap.put("IPD5000", "TH2002D");
        defaultOemPrefixMap.put("IPE5000DNT", "TH2001E");
        defaultOemPrefixMap.put("IPD5000DNT", "TH2002D");
        return defaultOemPrefixMap;
    }

    private List<String> getValidModels() {
        return Arrays.asList("IPE5000", "IPD5000");
    }

    public String getDateTimeFormat(boolean includeSeconds) {
        // With dateFormat "dd-MM-yyyy" and "24H", includeSeconds true gives "dd-MM-yyyy HH:mm:ss".
        // With any other timeFormat and no seconds, it gives "dd-MM-yyyy hh:mm a".
        return getStringValue("dateFormat") + " " + (Utils.checkEquals("24H", getStringValue("timeFormat")) ? "HH:mm" + (includeSeconds ? ":ss" : "") : "hh:mm" + (includeSeconds ? ":ss " : "") + " a");
    }

    public void startConfigLog() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                String mac = DirectorServiceManager.getServiceManager().getNetworkService().getMacAddress();
                String serialNumber = Utils.encodeBase64(mac);
                // The serial number is the Base64 text of the MAC. The theme is layout.file cut at
                // ".json" (split takes a regex), so "default.json" gives "default".
                LogManager.logInfo("Product Info \n--------------------------------------------------------\n"+"Product Name : " + (isControlUIAppOnly() ? "CUI" : "JPEG2000") + "\nBuld Version : " + DirectorConstants.THUNDER_VERSION +"\nTheme : " + (getStringValue("layout.file").split(".json")[0]) + "\nJar Updated : " + getJarUpdatedDate() + "\nSerial Number : "  + serialNumber +"\nMac Address : " + mac + "\nLicense Key : " + maskKey(getStringValue("registrationKey")) +"\n--------------------------------------------------------\n");
            }
        };
        // new Timer(String) starts a non-daemon thread; the task runs once, 30000 ms after this
        // call.
        Timer timer = new Timer("Timer");
        long delay = 30000L;
        timer.schedule(task, delay);
    }

    // Keeps only the last four characters of a key readable for log output
    private String maskKey(String key) {
        if (key == null) {
            return null;
        }
        // For example, "ABCDEFGH" gives "****EFGH", while a key of four or fewer characters
        // becomes just "****". null passes through.
        return key.length() <= 4 ? "****" : "****" + key.substring(key.length() - 4);
    }

    private String getJarUpdatedDate() {
        File file = new File(getHomeDir() + File.separator + "lib" + File.separator + "director.jar");
        if (file.exists()) {
            // Uses the jar's last-modified time in the local zone; if the jar is absent, a fixed
            // message takes the date's place in the log.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(file.lastModified()));
        }
        return "director.jar not found";
    }

    public String getProductCode() {
        // UI-only installs report "cui"; all others report the license product code.
        if (isControlUIAppOnly()) {
            return "cui";
        }
        return LicenseKey.PRODUCT_CODE;
    }


    public void createBackupFile() {
        File backupFile = new File(homeDir + File.separator + "config.bak");
        try {
            // REPLACE_EXISTING keeps a single backup level. If config.json is absent, the copy
            // throws and only a log line results.
            Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LogManager.logInfo("Backup file created successfully!");
        } catch (IOException e) {
            LogManager.logInfo("Failed to create backup file: " + e.getMessage());
        }
    }

    public void toggleIoProcessing(Boolean isProcessing) {
        this.ioScriptProcessing = isProcessing;
    }

    public Boolean isIoScriptProcessing() {
        return ioScriptProcessing;
    }
}
