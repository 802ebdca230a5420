package com.valleto.director.devices;

import com.valleto.director.TestServer;
import com.valleto.director.command.ConsoleServer;
import com.valleto.director.command.TelnetClientWorker;
import com.valleto.director.services.DirectorServiceManager;
import com.valleto.director.services.UdpDeviceDiscovery;

import com.valleto.director.domains.Device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Hex;

/**
 * Runs stubs/device/device.py (inside the test's network namespace) once per test JVM with two
 * encoders and two decoders, points the program at it and makes the program discover them. The
 * licence-gated notification listener is stood in for by a receiver that hands each frame to the
 * listener's own parsing and processing.
 */
public final class DeviceStandIn {

    public static final String E1 = "127.0.0.2", D1 = "127.0.0.3", D2 = "127.0.0.4", E2 = "127.0.0.5";
    public static final int NOTIFY_PORT = 10001;
    public static final List<String> LOG = new CopyOnWriteArrayList<>();
    /** The lines the program pushes to console clients ("notify ..."). */
    public static final List<String> NOTES = new CopyOnWriteArrayList<>();
    public static final DirectorServiceManager SM = DirectorServiceManager.getInstance();
    private static Writer bench;
    private static HttpClient web;
    private static volatile int mark;

    private DeviceStandIn() {
    }

    /** The MAC the stand-in gives a device at 127.a.b.c; E2 has the one POST /api/v2/internal reboots. */
    public static String mac(String ip) {
        String[] o = ip.split("\\.");
        return ip.equals(E2) ? "341B22FFEE02" : String.format("341B22%02X%02X%02X", Integer.valueOf(o[1]), Integer.valueOf(o[2]), Integer.valueOf(o[3]));
    }

    public static String name(String ip) {
        return SM.getDataService().getDeviceByMacAddress(mac(ip)).getName();
    }

    public static synchronized void start() throws Exception {
        TestServer.start();
        if (bench != null) {
            return;
        }
        Map<String, Object> config = SM.getConfigService().getConfigMap();
        config.put("devices.loginDelay", 20);
        config.put("devices.udpWaitTimeout", 300);
        config.put("matrix.subscriptionFetchInitialDelay", 50);
        config.put("matrix.subscriptionFetchDelay", 50);
        config.put("serial_timeout", 1500);
        Process process = new ProcessBuilder("python3", "stubs/device/device.py", "--boot-time", "0.3", "--notify",
                "127.0.0.1:" + NOTIFY_PORT, "encoder@" + E1, "decoder@" + D1, "decoder@" + D2, "encoder@" + E2 + "/" + mac(E2)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = out.readLine(); line != null && !line.equals("ready"); line = out.readLine()) {
            LOG.add(line);
        }
        daemon(() -> out.lines().forEach(LOG::add));
        DatagramSocket socket = new DatagramSocket(NOTIFY_PORT, InetAddress.getByName("127.0.0.1"));
        var parser = new UdpDeviceDiscovery() {
            void handle(DatagramPacket p) {
                String hex = Hex.encodeHexString(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                NotificationData data = parseMulticastNotificationData(p.getAddress().getHostAddress(), hex);
                if (data != null) {
                    SM.getUDPService().processMulticastNotification(data);
                }
            }
        };
        daemon(() -> {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                try {
                    socket.receive(packet);
                }
                catch (Exception e) {
                    return;
                }
                parser.handle(packet);
            }
        });
        bench = new java.io.OutputStreamWriter(process.getOutputStream());
        ConsoleServer.getInstance().addClient(new TelnetClientWorker(null) {
            @Override
            public void writeNotifications(String message) {
                NOTES.add(message);
            }
        });
        ready();
    }

    /** Discovers until all four devices are there and connected (after reboots of earlier tests). */
    public static void ready() throws Exception {
        for (int i = 0; i < 20; i++) {
            SM.getDeviceCommunicationService().updateDevices();
            if (java.util.stream.Stream.of(E1, D1, D2, E2).map(ip -> SM.getDataService().getDeviceByMacAddress(mac(ip)))
                    .allMatch(d -> d != null && d.isConnected())) {
                mark = LOG.size();
                return;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("devices not ready");
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** A bench action on the stand-in: "source on|off", "monitor on|off", "network on|off", "serial-in text". */
    public static void bench(String ip, String action) throws Exception {
        int from = LOG.size();
        bench.write(ip + " " + action + "\n");
        bench.flush();
        await(() -> LOG.lastIndexOf(ip + " bench " + action + " done") >= from);
    }

    /** What the device's shell prints for the command (read over the program's own session). */
    public static String shell(String ip, String command) throws Exception {
        return SM.getTCPService().getCommandResult(ip, command);
    }

    /** Waits up to 15 s for the condition (a loaded machine is slow). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    public static Device device(String ip) {
        return SM.getDataService().getDeviceByMacAddress(mac(ip));
    }

    /** An HTTP client logged in as admin, with its own session. */
    public static synchronized HttpClient web() throws Exception {
        if (web == null) {
            web = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            web.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + "/api/v2/login"))
                    .POST(BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}")).build(), BodyHandlers.ofString());
        }
        return web;
    }

    /** A multipart POST (file field "file", then name/value pairs) as the logged-in admin. */
    public static HttpResponse<String> multipart(String path, String fileName, byte[] file, String... fields) throws Exception {
        String b = "standin", part = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            out.write((part + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes());
        }
        out.write((part + "file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes());
        out.write(file);
        out.write(("\r\n--" + b + "--\r\n").getBytes());
        return web().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + path))
                .header("Content-Type", "multipart/form-data; boundary=" + b).POST(BodyPublishers.ofByteArray(out.toByteArray())).build(),
                BodyHandlers.ofString());
    }

    /** The stand-in ran the command on the device at ip (since the test began). */
    public static boolean ran(String ip, String command) throws InterruptedException {
        return await(() -> LOG.stream().skip(mark).anyMatch(l -> l.startsWith(ip + " $ ") && l.contains(command)));
    }

    /** The stand-in printed the line (since the test began). */
    public static boolean logged(String line) throws InterruptedException {
        return await(() -> LOG.lastIndexOf(line) >= mark);
    }
}
