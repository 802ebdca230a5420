package com.valleto.common.domains;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global Cache units saved as listeners (homeDir/data/setListener.json). A rule set by the console's "set
 * listener" asks the unit (TCP 4998, get_SENSORNOTIFY) for the notify port of its sensor; the unit sends
 * "sensornotify,1:&lt;port&gt;,&lt;state&gt;" datagrams to the beacon group (config gcBeaconAddress) on that port,
 * and a change of state runs the preset of the matching rule.
 */
public class ListenerManager {

    private static final ListenerManager INSTANCE = new ListenerManager();

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();
    /** MAC to "port:state" to preset. */
    private final Map<String, Map<String, String>> rules = new ConcurrentHashMap<>();
    /** "MAC:port" to the last state the unit sent. */
    private final Map<String, String> states = new ConcurrentHashMap<>();
    /** Notify port to its socket. */
    private final Map<Integer, DatagramSocket> sockets = new ConcurrentHashMap<>();

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    private File getFile() {
        return new File(CommonServiceManager.getInstance().getCommonConfigService().getHomeDir(),
                "data" + File.separator + "setListener.json");
    }

    /** Loads the saved listeners. */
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
    }

    public Map getListenerDevices() {
        return new LinkedHashMap<>(listeners);
    }

    /**
     * Saves or replaces (by "mac") one listener unit, as GlobalCacheService does for units: one with
     * neither alias nor description is removed, a missing alias becomes the MAC.
     */
    public synchronized void saveListenerDeviceList(Map deviceJson) {
        Listener listener = mapper.convertValue(deviceJson, Listener.class);
        listeners.remove(listener.getMac());
        if (!Utils.checkNullEmpty(listener.getAlias()) || !Utils.checkNullEmpty(listener.getDescription())) {
            if (Utils.checkNullEmpty(listener.getAlias())) {
                listener.setAlias(listener.getMac());
            }
            listeners.put(listener.getMac(), listener);
        }
        write();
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

    /**
     * Sets (or, with preset "none", removes) the preset run when the unit's sensor port takes the state.
     * Returns null, or why the rule was not set.
     */
    public String setRule(String unit, String port, String state, String preset) {
        Listener listener = listeners.values().stream().filter(l -> Utils.checkEqualsIgnoreNullAndCase(l.getMac(), unit)
                || Utils.checkEqualsIgnoreNullAndCase(l.getAlias(), unit)).findFirst().orElse(null);
        if (listener == null) {
            return "unknown unit";
        }
        Map<String, String> unitRules = rules.computeIfAbsent(listener.getMac(), k -> new ConcurrentHashMap<>());
        if ("none".equalsIgnoreCase(preset)) {
            unitRules.remove(port + ":" + state);
            return null;
        }
        String reply = askUnit(listener, "get_SENSORNOTIFY,1:" + port);
        String[] parts = reply.split(",");
        // SENSORNOTIFY,1:<port>,<notify port>,<timer>,<debounce>
        int notifyPort = parts.length > 2 && parts[0].equalsIgnoreCase("SENSORNOTIFY") ? Utils.getInt(parts[2].trim(), 0) : 0;
        if (notifyPort <= 0) {
            return reply.startsWith("ERR") || reply.contains("timeout") ? reply : "sensor notify port not set";
        }
        try {
            listen(notifyPort);
        }
        catch (IOException e) {
            return e.getMessage();
        }
        unitRules.put(port + ":" + state, preset);
        return null;
    }

    /** One command on the unit's command port (4998); the reply line, or "timeout". */
    private String askUnit(Listener listener, String command) {
        try (Socket socket = Utils.connectSocket(listener.getIp(), 4998)) {
            socket.setSoTimeout(CommonServiceManager.getInstance().getCommonConfigService().getIntValue("gc_command_timeout"));
            socket.getOutputStream().write((command + "\r").getBytes(StandardCharsets.ISO_8859_1));
            String line = readLine(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)));
            return line == null ? "timeout" : line;
        }
        catch (SocketTimeoutException e) {
            return "timeout";
        }
        catch (IOException e) {
            return "device '" + listener.getIp() + "' not found";
        }
    }

    /** Runs the rule of a sensor message such as "sensornotify,1:3,1" when the state has changed. */
    public void sensorChanged(String mac, String message) {
        String[] parts = message.trim().split(",");
        if (parts.length < 3 || !parts[0].equalsIgnoreCase("sensornotify")) {
            return;
        }
        String port = parts[1].contains(":") ? parts[1].substring(parts[1].indexOf(':') + 1) : parts[1];
        String state = parts[2].trim();
        // the unit repeats its state every notify timer; only a change counts
        if (state.equals(states.put(mac + ":" + port, state))) {
            return;
        }
        String preset = rules.getOrDefault(mac, Map.of()).get(port + ":" + state);
        if (preset != null) {
            LogManager.logInfo("Sensor " + port + " of " + mac + " is " + state + ": running preset " + preset);
            CommonServiceManager.getInstance().getCommonPresetsService().execute(preset);
        }
    }

    /** Receives the notify datagrams of one port; each is credited to the listener unit it came from. */
    private synchronized void listen(int notifyPort) throws IOException {
        if (sockets.containsKey(notifyPort)) {
            return;
        }
        MulticastSocket socket = new MulticastSocket(notifyPort);
        InetAddress group = InetAddress.getByName(CommonServiceManager.getInstance().getCommonConfigService().getStringValue("gcBeaconAddress"));
        if (group.isMulticastAddress()) {
            socket.joinGroup(group);
        }
        sockets.put(notifyPort, socket);
        CommonServiceManager.getInstance().getThreadExecutor().execute(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String from = packet.getAddress().getHostAddress();
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                    listeners.values().stream().filter(l -> Utils.checkEquals(l.getIp(), from)).forEach(
                            l -> Arrays.stream(text.split("[\r\n]+")).forEach(line -> sensorChanged(l.getMac(), line)));
                }
            }
            catch (IOException e) {
                LogManager.logDebug("Listener on port " + notifyPort + " stopped: " + e.getMessage());
            }
            finally {
                sockets.remove(notifyPort);
                socket.close();
            }
        });
    }

    /** Global Cache units end their messages with "\r". */
    private String readLine(BufferedReader reader) throws IOException {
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
