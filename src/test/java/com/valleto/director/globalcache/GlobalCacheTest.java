/*
 * Runs the director's handling of networked IR, relay and serial units end to end. start()
 * launches a Python unit stub and an IR-database stub as child processes and points the live
 * config map at them. The tests then drive discovery, device lists, raw TCP commands, IR learning,
 * sensor listeners, HTTP configuration and database browsing through TestServer's HTTP routes, its
 * console and the director's services. Tests share the static fields and the running director, so
 * any test that changes config puts the old value back in a finally block. The read and get
 * helpers turn failures into empty strings so waitFor can keep polling.
 */
package com.valleto.director.globalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.telnet.command.CommonSetListenerHandler;
import com.valleto.director.TestServer;
import com.valleto.director.api.ConnectionSession;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.command.SendGcCommand;
import com.valleto.director.services.DirectorServiceManager;
import com.valleto.director.services.TcpCommandService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Global Cache jobs against stubs/globalcache (a unit at 127.0.0.20) and stubs/irdb (127.0.0.21:8081). The
 * globalCache licence tab stays closed, so "send gc" and "set listener" answer "not supported"; the TCP work
 * they guard is reached through TcpCommandService (what SendGcCommand sends with) and ListenerManager.
 */
class GlobalCacheTest {

    /**
     * The loopback address the unit stub binds. Tests reach it on ports 4998, 4999 and 5000.
     */
    static final String UNIT = "127.0.0.20";
    /**
     * The MAC the stub announces. The discovered-unit JSON map is keyed by this string, so
     * unit(MAC) finds the stub's entry.
     */
    static final String MAC = "000C1E0A0B0C";
    static Process unit;
    static Process irdb;
    /**
     * The stub's stdin. press() writes lines here to simulate events on the unit, such as an IR
     * burst or a sensor change.
     */
    static OutputStream remote;
    /**
     * Called directly as sendGCCommand(ip, port, command, expectReply). It returns the raw reply,
     * or null when no reply is wanted.
     */
    static TcpCommandService tcp;

    @BeforeAll
    static void start() throws Exception {
        // Must run before the config and service lookups below, because both come from the
        // director that TestServer starts.
        TestServer.start();
        // The map is edited in place. These values therefore hold for every later test that runs
        // against the same director.
        Map<String, Object> config = DirectorServiceManager.getInstance().getConfigService().getConfigMap();
        config.put("gcBeaconAddress", "127.0.0.1");
        config.put("cloudDatabaseUrl", "http://127.0.0.21:8081/api");
        // A short command timeout, so the silent-socket case in
        // gcCommandsGetRepliesErrorsAndTimeouts fails quickly.
        config.put("gc_command_timeout", 1000);
        tcp = DirectorServiceManager.getInstance().getSendTcpService();
        File log = new File(TestServer.HOME, "gc-unit.log");
        // stdout and stderr are merged into gc-unit.log. That file is what the readiness wait
        // below polls.
        unit = new ProcessBuilder("python3", "stubs/globalcache/gc_unit.py", "--ip", UNIT, "--mac", MAC, "--interval", "0.3")
                .redirectErrorStream(true).redirectOutput(log).start();
        remote = unit.getOutputStream();
        irdb = new ProcessBuilder("python3", "stubs/irdb/irdb.py", "127.0.0.21", "8081").redirectErrorStream(true)
                .redirectOutput(new File(TestServer.HOME, "irdb.log")).start();
        // Waits at most about 10 s for the stub to log "ready". The database stub is not awaited
        // here, so browsesTheIrDatabase polls its first request instead.
        waitFor(() -> log.exists() && read(log).contains("ready"));
    }

    @AfterAll
    static void stop() {
        // Ends both child processes. Their log files stay under TestServer.HOME.
        unit.destroy();
        irdb.destroy();
    }

    /**
     * Returns "" on any failure, a missing file included. This lets it sit inside polling
     * conditions without throwing.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks the condition up to 100 times with 100 ms sleeps, roughly 10 s in all. It then
     * asserts it once more, so the test fails if the condition is still false.
     */
    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.get());
    }

    /**
     * Returns only the response body. Any exception becomes "", so waitFor retries and
     * assertEquals reports "" as the actual value.
     */
    static String get(String path) {
        try {
            return TestServer.get(path).body();
        }
        catch (Exception e) {
            return "";
        }
    }

    /** "ip port model" of a discovered unit. */
    static String unit(String mac) throws Exception {
        // Parses the whole gc unit-object map and takes the entry for mac. The method returns null
        // when the MAC is absent, for example for a beacon that discovery ignored.
        Map<String, String> unit = (Map<String, String>) new ObjectMapper().readValue(get("/api/v2/tools/translatorItachUnitObjects/gc"),
                Map.class).get(mac);
        // Joins ip, port and model with single spaces, so each assertion compares all three fields
        // at once.
        return unit == null ? null : unit.get("ip") + " " + unit.get("port") + " " + unit.get("model");
    }

    static void press(String line) throws Exception {
        // The newline ends the stub's input line. Without flush the buffered process stream might
        // hold the line back, and the stub would never act on it.
        remote.write((line + "\n").getBytes());
        remote.flush();
    }

    @Test
    void discoversUnitsAndKeepsUnitAndListenerLists() throws Exception {
        // Starting discovery answers the literal "true". Beacons from the stub then fill the gc
        // map, which is polled until MAC appears.
        assertEquals("true", get("/api/v2/tools/discoverTranslatorItach"));
        waitFor(() -> get("/api/v2/tools/translatorItachUnitObjects/gc").contains(MAC));
        assertEquals("127.0.0.20 4998 iTachIP2CC", unit(MAC));
        String unitJson = "{\"mac\":\"" + MAC + "\",\"ip\":\"127.0.0.99\",\"port\":\"4998\",\"alias\":";
        TestServer.post("/api/v2/gc/saveListenerDevice", unitJson + "\"Door\"}");
        // the listener view shows the alias and updates the saved unit from its beacon
        assertTrue(get("/api/v2/tools/translatorItachUnitObjects/listener").contains("Door@127.0.0.20 (iTachIP2CC)"));
        // The stored listener device now carries the beacon's ip, port and model rather than the
        // posted 127.0.0.99.
        assertTrue(get("/api/v2/gc/getListenerDevices").contains("\"ip\":\"127.0.0.20\",\"port\":\"4998\",\"type\":\"iTachIP2CC\""));
        // Listener devices persist to data/setListener.json under TestServer.HOME.
        assertTrue(read(new File(TestServer.HOME, "data/setListener.json")).contains("Door"));
        assertTrue(TestServer.post("/api/v2/gc/saveDevice", unitJson + "\"Rack\"}").body().contains("Rack"));
        assertTrue(get("/api/v2/gc/getDevices").contains("\"alias\":\"Rack\""));
        get("/api/v2/tools/stopItachTranslatorDiscovery");
        // Once discovery stops, the unit list reports notConnected.
        assertTrue(get("/api/v2/tools/translatorItachUnits").contains("notConnected"));
    }

    @Test
    void beaconsGiveModelMacAndPort() throws Exception {
        get("/api/v2/tools/discoverTranslatorItach");
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            // The MAC is taken from the UUID: after the first underscore in beacons one and three,
            // and between two underscores in the second. The fourth has a different Make and must
            // be ignored. The first model yields port 4999, the others 4998, and the third model's
            // lower-case name comes back in canonical case.
            for (String beacon : new String[] {
                    "AMXB<-UUID=GlobalCache_000C1E000031><-Make=GlobalCache><-Model=iTachIP2SL><-Config-URL=http://127.0.0.31>",
                    "AMXB<-UUID=GC100_000C1E000032_GlobalCache><-Make=GlobalCache><-Model=GC-100-12><-Config-URL=http://127.0.0.32>",
                    "AMXB<-UUID=GlobalCache_000C1E000033><-Make=GlobalCache><-Model=itachflexethernet><-Config-URL=http://127.0.0.33>",
                    "AMXB<-UUID=Other_000C1E000034><-Make=Other><-Model=iTachIP2SL><-Config-URL=http://127.0.0.34>" }) {
                byte[] data = beacon.getBytes();
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 9131));
            }
        }
        // Waits only for the third MAC before checking all four beacons.
        waitFor(() -> get("/api/v2/tools/translatorItachUnitObjects/gc").contains("000C1E000033"));
        assertEquals("127.0.0.31 4999 iTachIP2SL", unit("000C1E000031"));
        assertEquals("127.0.0.32 4998 GC-100-12", unit("000C1E000032"));
        assertEquals("127.0.0.33 4998 iTachFlexEthernet", unit("000C1E000033"));
        assertNull(unit("000C1E000034"));
        // The ip-to-MAC unit list holds exactly one entry, the first beacon's unit.
        assertEquals("{\"127.0.0.31\":\"000C1E000031\"}", get("/api/v2/tools/translatorItachUnits"));
        get("/api/v2/tools/stopItachTranslatorDiscovery");
    }

    @Test
    void globalCacheConsoleIsNotSupportedWithoutTheLicenceTab() throws Exception {
        // Both console lines and the HTTP configuration route refuse. The final line shows the
        // underlying TCP path still works: getstate on 1:3 returns the stub's reply with its
        // trailing CR.
        assertEquals("not supported", TestServer.console("send gc " + UNIT + " 4998 setstate,1:3,1"));
        assertEquals("not supported", TestServer.console("set listener Door 1 1 DoorOpen"));
        // The "+" is replaced because URLEncoder encodes spaces as "+", which a path segment would
        // not decode back to a space.
        assertEquals("not supported", get("/api/v2/gc/configuration/" + URLEncoder.encode("send gc " + UNIT + " 4998 setstate,1:3,1",
                StandardCharsets.UTF_8).replace("+", "%20")));
        assertEquals("state,1:3,0\r", tcp.sendGCCommand(UNIT, 4998, "getstate,1:3", true));
    }

    @Test
    void gcCommandsGetRepliesErrorsAndTimeouts() throws Exception {
        // Replies come back raw, trailing carriage return included. An error reply such as "ERR
        // IR008\r" is returned as a string, not thrown.
        assertEquals("RELAY,1:2,SPDT\r", tcp.sendGCCommand(UNIT, 4998, "set_RELAY,1:2,SPDT", true));
        assertEquals("IR,1:1,RECEIVER\r", tcp.sendGCCommand(UNIT, 4998, "set_IR,1:1,RECEIVER", true));
        assertEquals("ERR IR008\r", tcp.sendGCCommand(UNIT, 4998, "receiveIR,1:2,enabled", true));
        // On port 4999 the reply carries no trailing CR.
        assertEquals("9600 8N1", tcp.sendGCCommand(UNIT, 4999, "9600 8N1", true));
        // With expectReply false nothing is read and the result is null.
        assertNull(tcp.sendGCCommand(UNIT, 5000, "no reply wanted", false));
        // The socket is bound but the test never accepts or answers. The connect completes from
        // the backlog, the read waits out gc_command_timeout, and a DataException naming the
        // device follows.
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress("127.0.0.22", 4998));
            DataException timeout = assertThrows(DataException.class, () -> tcp.sendGCCommand("127.0.0.22", 4998, "getdevices", true));
            assertEquals("device '127.0.0.22' timeout", timeout.getMessage());
        }
    }

    /** The send and reply check of a "send gc" line, which its handle() runs once the licence tab is open. */
    static String sendGc(String line) throws Exception {
        SendGcCommand gc = (SendGcCommand) CommandRouter.getInstance().parseCommand(line);
        String[] tokens = gc.getTokens();
        // commandText is the private field sendAndReceive reads the command from. It is filled
        // here from tokens[4].
        Field text = SendGcCommand.class.getDeclaredField("commandText");
        text.setAccessible(true);
        text.set(gc, tokens[4]);
        // The lookup uses exact parameter types. A change to that private signature makes it throw
        // NoSuchMethodException.
        Method send = SendGcCommand.class.getDeclaredMethod("sendAndReceive", String.class, int.class, ConnectionSession.class,
                boolean.class, boolean.class, String.class);
        send.setAccessible(true);
        try {
            // Passes the parsed address and port, a null session and fixed flag values.
            return (String) send.invoke(gc, tokens[2], Integer.parseInt(tokens[3]), null, true, false, null);
        }
        catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so assertThrows sees the DataException itself. A
            // cause that is not an Exception stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    @Test
    void sendGcAnswersErrorRepliesAndLostConnections() throws Exception {
        // An error reply from the unit becomes a "send gc error [...]" string rather than an
        // exception.
        assertEquals("send gc error [ERR 001]", sendGc("send gc " + UNIT + " 4998 set_LED_LIGHTING,1:1,50"));
        // a unit that accepts every connection and resets it soon after
        try (ServerSocket resetting = new ServerSocket()) {
            resetting.bind(new InetSocketAddress("127.0.0.23", 4998));
            // Accepts connections in a loop. Linger 0 makes each close after 20 ms send a reset.
            // The thread returns once the server socket closes at the end of the try, because
            // accept then throws.
            new Thread(() -> {
                while (true) {
                    try (Socket s = resetting.accept()) {
                        s.setSoLinger(true, 0);
                        Thread.sleep(20);
                    }
                    catch (IOException | InterruptedException e) {
                        return;
                    }
                }
            }).start();
            // The 10 s preemptive bound stops a retry loop from hanging the suite. The
            // DataException passes through it to assertThrows.
            DataException lost = assertThrows(DataException.class,
                    () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> sendGc("send gc 127.0.0.23 4998 getdevices")));
            // A connection the unit keeps resetting is reported as "not found".
            assertEquals("device '127.0.0.23' not found", lost.getMessage());
        }
    }

    @Test
    void learnsIrThroughTheLearnReader() throws Exception {
        // what "send gc <unit> 4998 get_IRL" sends; the learn reader then follows the same connection
        assertEquals("IR Learner Enabled\r", tcp.sendGCCommand(UNIT, 4998, "get_IRL", true));
        // The learn request blocks until a code arrives, so it runs on another thread. An
        // exception becomes its text, which makes the equality check below fail with that message.
        CompletableFuture<String> learned = CompletableFuture.supplyAsync(() -> {
            try {
                return TestServer.post("/api/v2/gc/learnIr",
                        "{\"ip\":\"" + UNIT + "\",\"port\":\"4998\",\"mode\":\"LEARN\",\"ioPort\":\"1\",\"isLearnModeOn\":true}").body();
            }
            catch (Exception e) {
                return e.toString();
            }
        });
        // The one-second pause gives the learn request time to be in place before the simulated
        // burst.
        Thread.sleep(1000);
        // The stub turns this line into a learned code. The route returns it as a JSON string that
        // puts "sendir,1:1,1," before the pressed numbers.
        press("ir 38000,1,1,343,171,21,21");
        assertEquals("\"sendir,1:1,1,38000,1,1,343,171,21,21\"", learned.get());
        // Switches learning off again so later tests find the unit in its normal state.
        assertEquals("IR Learner Disabled\r", tcp.sendGCCommand(UNIT, 4998, "stop_IRL", true));
    }

    @Test
    void listenerRunsPresetWhenSensorChanges() throws Exception {
        // Registers the stub as listener "Door". saveConfiguration then sets IO 0 to sensor notify
        // on port 9132, and its reply is the form page with that IR0PORT value.
        TestServer.post("/api/v2/gc/saveListenerDevice", "{\"mac\":\"" + MAC + "\",\"ip\":\"" + UNIT + "\",\"port\":\"4998\",\"alias\":\"Door\"}");
        assertTrue(TestServer.post("/api/v2/gc/saveConfiguration", "{\"gcIp\":\"" + UNIT
                + "\",\"mode\":\"SENSOR_NOTIFY\",\"selectedIO\":\"0\",\"notifyPort\":\"9132\",\"notifyTimer\":\"1\"}").body()
                .contains("name=\"IR0PORT\" value=\"9132\""));
        // DoorOpen sends setstate,1:4,1 plus a CR to the stub. The backslashes are escaped twice,
        // once for Java and once for JSON.
        TestServer.post("/api/v2/preset/add", "{\"name\":\"DoorOpen\",\"commands\":[\"send tcp " + UNIT + " 4998 \\\"setstate,1:4,1\\\\x0D\\\"\"]}");
        // The handler is called directly because the console refuses "set listener". Four outcomes
        // are checked: success, a unit error for 9, a missing notify port for 2, and an unknown
        // alias.
        CommonSetListenerHandler listener = new CommonSetListenerHandler();
        assertEquals("set listener Door success", listener.handle("set listener Door 1 1 DoorOpen"));
        assertEquals("set listener Door error [ERR 002]", listener.handle("set listener Door 9 1 DoorOpen"));
        assertEquals("set listener Door error [sensor notify port not set]", listener.handle("set listener Door 2 1 DoorOpen"));
        assertEquals("set listener Attic error [unknown unit]", listener.handle("set listener Attic 1 1 DoorOpen"));
        // The stub reports a change on sensor 1. The listener runs DoorOpen, and relay 1:4
        // switching to 1 is polled as the evidence.
        press("sensor 1 1");
        waitFor(() -> tcp.sendGCCommand(UNIT, 4998, "getstate,1:4", true).equals("state,1:4,1\r"));
        // the unit repeats the unchanged state every second; that runs nothing
        tcp.sendGCCommand(UNIT, 4998, "setstate,1:4,0", true);
        // 1.5 s spans at least one repeat of the unchanged state. A state still 0 afterwards shows
        // the preset did not run again.
        Thread.sleep(1500);
        assertEquals("state,1:4,0\r", tcp.sendGCCommand(UNIT, 4998, "getstate,1:4", true));
    }

    @Test
    void configuresUnitsOverHttp() throws Exception {
        // The director relays the stub's HTTP configuration pages, keeping the stub's JSON
        // spacing. Each model segment in the path selects a different page.
        assertTrue(get("/api/v2/gc/getNetworkConfig/" + UNIT + "/iTachFlexEthernet").contains("\"ipAddress\": \"127.0.0.20\""));
        assertTrue(TestServer.post("/api/v2/gc/iTachFlexEthernet/networkConfiguration", "{\"gcIp\":\"" + UNIT + "\",\"ip\":\"" + UNIT
                + "\",\"mode\":\"STATIC\",\"subnet\":\"255.255.255.0\",\"gateway\":\"127.0.0.1\",\"model\":\"iTachFlexEthernet\"}").body()
                .contains("\"subnetMask\": \"255.255.255.0\""));
        assertTrue(get("/api/v2/gc/getNetworkConfig/" + UNIT + "/GC232").contains("\"DHCP\": \"Disabled\""));
        assertTrue(TestServer.post("/api/v2/gc/saveDeviceConfiguration", "{\"gcIp\":\"" + UNIT + "\",\"flexMode\":\"SERIAL232\",\"gender\":"
                + "\"female\",\"baudRate\":\"19200\",\"parity\":\"parity_even\",\"stopBits\":\"2\",\"flowControl\":\"flow_none\"}").body()
                .contains("\"baudrate\": 19200"));
        assertTrue(get("/api/v2/gc/getNetworkConfig/" + UNIT + "/flexSerial").contains("\"gender\": \"female\""));
        assertTrue(TestServer.post("/api/v2/gc/saveConfiguration", "{\"gcIp\":\"" + UNIT + "\",\"mode\":\"2SL\",\"multiport\":\"1\","
                + "\"stopBits\":\"2\",\"dataBits\":\"7\"}").body().contains("name=\"DATABITS\" value=\"7\""));
        assertTrue(get("/api/v2/gc/get/configuration/" + UNIT + "/2SL").contains("name=\"STOPBITS\" value=\"2\""));
        // flcRsMode takes URL-encoded JSON holding a target url and a body, and returns the unit's
        // reply to that request.
        String data = URLEncoder.encode("{\"url\":\"http://" + UNIT + "/api/host/modules/1/switch\",\"body\":\"{\\\"state\\\":\\\"2:3\\\"}\"}",
                StandardCharsets.UTF_8);
        assertEquals("{\"state\": \"2:3\"}", get("/api/v2/gc/flcRsMode?data=" + data));
        // a new address is pinged first; every 127.x address answers
        assertEquals("IP already Exists!", TestServer.post("/api/v2/gc/networkConfiguration",
                "{\"gcIp\":\"" + UNIT + "\",\"ip\":\"127.0.0.99\",\"mode\":\"STATIC\"}").body());
    }

    @Test
    void staticNetworkSettingsAreSentWithTheSaveButton() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.23", 80), 0);
        CompletableFuture<String> form = new CompletableFuture<>();
        page.createContext("/config.htm", exchange -> {
            form.complete(new String(exchange.getRequestBody().readAllBytes()));
            // The content length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        page.start();
        try {
            TestServer.post("/api/v2/gc/networkConfiguration", "{\"gcIp\":\"127.0.0.23\",\"ip\":\"127.0.0.23\",\"mode\":\"STATIC\","
                    + "\"subnet\":\"255.0.0.0\",\"gateway\":\"127.0.0.1\",\"mac\":\"" + MAC + "\"}");
            // The form must include clksubmit=Save. The second form.get() only builds the failure
            // message and returns at once, because the first call already completed the future.
            assertTrue(form.get(5, TimeUnit.SECONDS).contains("clksubmit=Save"), form.get());
        }
        finally {
            // stop(0) releases port 80 without waiting for open exchanges.
            page.stop(0);
        }
    }

    @Test
    void checksUnitConnectionAndAddressRange() throws Exception {
        assertEquals("\"Connected successfully\"", get("/api/v2/isDeviceInRange/" + UNIT + "/4998"));
        assertTrue(get("/api/v2/isDeviceInRange/127.0.0.9/4998").contains("Device not connected"));
        Map<String, Object> config = DirectorServiceManager.getInstance().getConfigService().getConfigMap();
        Object subnet = config.put("apiControllerSubnet", "255.255.255.0");
        try {
            assertEquals("\"invalidIpRange\"", get("/api/v2/isDeviceInRange/127.0.1.9/4998"));
        }
        finally {
            config.put("apiControllerSubnet", subnet);
        }
    }

    @Test
    void browsesTheIrDatabase() throws Exception {
        // Polled because start() does not wait for the database stub to come up.
        waitFor(() -> get("/api/v2/gc/cloudDatabase/getBrandList").contains("{\"Brand\": \"Bang & Olufsen\"}"));
        assertTrue(get("/api/v2/gc/cloudDatabase/getIRDeviceTypeList/Bang%20&%20Olufsen").contains("\"Type\": \"Audio\""));
        assertTrue(get("/api/v2/gc/cloudDatabase/getIRModelList/Sony/TV").contains("\"Model\": \"KDL-40W600B\", \"Codeset\": \"1001\""));
        // Without a valid key, the functions list answers with a request to log in.
        assertTrue(get("/api/v2/gc/cloudDatabase/getIRFunctionsList?codeset=1001&key=x").contains("log in first"));
        // Pulls ApiKey out of the login reply. If the key is missing, the regex leaves the whole
        // body, and the next request then lacks a valid key.
        String key = get("/api/v2/gc/cloudDatabase/account/login").replaceAll(".*\"ApiKey\": \"([^\"]+)\".*", "$1");
        assertTrue(get("/api/v2/gc/cloudDatabase/getIRFunctionsList?codeset=1001&key=" + key).contains("\"Function\": \"POWER ON\""));
        Map<String, Object> config = DirectorServiceManager.getInstance().getConfigService().getConfigMap();
        // Nothing listens on port 8089, so the route reports couldNotConnectGCDB. The finally
        // block restores the URL set in start().
        config.put("cloudDatabaseUrl", "http://127.0.0.21:8089/api");
        try {
            assertEquals("couldNotConnectGCDB", get("/api/v2/gc/cloudDatabase/getBrandList"));
        }
        finally {
            config.put("cloudDatabaseUrl", "http://127.0.0.21:8081/api");
        }
    }
}
