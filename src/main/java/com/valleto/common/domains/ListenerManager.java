package com.valleto.common.domains;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global Cache units saved as listeners (homeDir/data/setListener.json). Each one is followed over its
 * TCP port; a "sensornotify,1:&lt;port&gt;,&lt;state&gt;" it sends runs the preset of the matching rule
 * (set by the console's "set listener").
 */
public class ListenerManager {

    private static final ListenerManager INSTANCE = new ListenerManager();

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();
    /** MAC to "port:state" to preset. */
    private final Map<String, Map<String, String>> rules = new ConcurrentHashMap<>();
    private final Map<String, Socket> sockets = new ConcurrentHashMap<>();

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    private File getFile() {
        return new File(CommonServiceManager.getInstance().getCommonConfigService().getHomeDir(),
                "data" + File.separator + "setListener.json");
    }

    /** Loads the saved listeners and starts following them. */
    public synchronized void init() {
        listeners.clear();
        try {
            if (getFile().exists()) {
                List<Listener> list = mapper.readValue(getFile(), new TypeReference<List<Listener>>() {
                });
                list.forEach(l -> listeners.put(l.getMac(), l));
            }
        }
        catch (Exception e) {
            LogManager.logError("Error reading listener units", e);
        }
        listeners.values().forEach(this::follow);
    }

    public Map getListenerDevices() {
        return new LinkedHashMap<>(listeners);
    }

    /** Saves or replaces (by "mac") one listener unit. */
    public synchronized void saveListenerDeviceList(Map deviceJson) {
        Listener listener = mapper.convertValue(deviceJson, Listener.class);
        listeners.put(listener.getMac(), listener);
        write();
        follow(listener);
    }

    /** Takes the address, port and model of discovered units for the saved listeners. */
    public synchronized void changeSavedDeviceFile(Map<String, Map<String, String>> unitsByMac) {
        unitsByMac.forEach((mac, unit) -> {
            Listener listener = listeners.get(mac);
            if (listener != null) {
                listener.setIp(unit.get("ip"));
                listener.setPort(unit.get("port"));
                listener.setType(unit.get("model"));
            }
        });
        write();
    }

    private void write() {
        Utils.writeJson(getFile(), new ArrayList<>(listeners.values()));
    }

    /** Sets (or, with preset "none", removes) the preset run when the unit's sensor port takes the state. */
    public boolean setRule(String unit, String port, String state, String preset) {
        Listener listener = listeners.values().stream().filter(l -> Utils.checkEqualsIgnoreNullAndCase(l.getMac(), unit)
                || Utils.checkEqualsIgnoreNullAndCase(l.getAlias(), unit)).findFirst().orElse(null);
        if (listener == null) {
            return false;
        }
        Map<String, String> unitRules = rules.computeIfAbsent(listener.getMac(), k -> new ConcurrentHashMap<>());
        if ("none".equalsIgnoreCase(preset)) {
            unitRules.remove(port + ":" + state);
        }
        else {
            unitRules.put(port + ":" + state, preset);
        }
        follow(listener);
        return true;
    }

    /** Runs the rule of a sensor message such as "sensornotify,1:3,1". */
    public void sensorChanged(String mac, String message) {
        String[] parts = message.trim().split(",");
        if (parts.length < 3 || !parts[0].equalsIgnoreCase("sensornotify")) {
            return;
        }
        String port = parts[1].contains(":") ? parts[1].substring(parts[1].indexOf(':') + 1) : parts[1];
        String preset = rules.getOrDefault(mac, Map.of()).get(port + ":" + parts[2].trim());
        if (preset != null) {
            LogManager.logInfo("Sensor " + port + " of " + mac + " is " + parts[2] + ": running preset " + preset);
            CommonServiceManager.getInstance().getCommonPresetsService().execute(preset);
        }
    }

    private void follow(Listener listener) {
        Socket old = sockets.get(listener.getMac());
        if (old != null && !old.isClosed() && Utils.checkEquals(old.getInetAddress().getHostAddress(), listener.getIp())) {
            return;
        }
        CommonServiceManager.getInstance().getThreadExecutor().execute(() -> {
            try (Socket socket = Utils.connectSocket(listener.getIp(), Utils.getInt(listener.getPort(), 4998))) {
                sockets.put(listener.getMac(), socket);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = readLine(reader)) != null) {
                    sensorChanged(listener.getMac(), line);
                }
            }
            catch (Exception e) {
                LogManager.logDebug("Listener " + listener.getMac() + " stopped: " + e.getMessage());
            }
            finally {
                sockets.remove(listener.getMac());
            }
        });
    }

    /** Global Cache units end their messages with "\r". */
    private String readLine(BufferedReader reader) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\r' || c == '\n') {
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
            else {
                sb.append((char) c);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
