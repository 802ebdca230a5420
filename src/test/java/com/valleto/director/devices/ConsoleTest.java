/*
 * Checks the console over its three entry points: the raw TCP socket on port 6980, command words
 * sent through TestServer.console, and the two HTTP routes that carry the same commands and check
 * a TCP or an HTTP security key. The expected answers show the reply shapes: the command name is
 * repeated, followed by "success", "incomplete" or an error in brackets. Tests that change the
 * shared config (consoleConnections, tcpSecured) restore it in a finally block, so that a failed
 * assertion does not leave the next test with a limit or a key requirement.
 */
package com.valleto.director.devices;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valleto.director.TestServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console (issue 6): its TCP socket, which answers "Invalid License" while the licence is invalid,
 * the command words through the router, and the same commands over HTTP with their security keys.
 */
class ConsoleTest {

    /**
     * start() and then ready() run once, in that order, before any test in the class.
     */
    @BeforeAll
    static void startDevices() throws Exception {
        start();
        ready();
    }

    /**
     * readAllBytes blocks until the server closes the connection, so this returns the server's
     * whole reply and relies on the server hanging up after it.
     */
    private static String consoleSocket() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 6980); InputStream in = socket.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void consoleSocketAnswersInvalidLicenseAndKeepsItsConnectionLimit() throws Exception {
        // While the licence is invalid, the socket sends this one CR-terminated line and then
        // closes.
        assertEquals("Invalid License\r", consoleSocket());
        Map<String, Object> config = SM.getConfigService().getConfigMap();
        // With a limit of 1, the test's connection is already over the limit: the notification
        // client's connection counts toward it.
        config.put("consoleConnections", 1);
        try {
            assertEquals("error [console connections exceeded]\r", consoleSocket(), "the notification client counts");
        }
        finally {
            // Restores 0, the value under which the first connection got the licence answer.
            config.put("consoleConnections", 0);
        }
    }

    @Test
    void commandWordsAreAnswered() {
        assertEquals("Server running", TestServer.console("status"));
        assertEquals("Goodbye...", TestServer.console("exit"));
        assertEquals("reset not implemented yet", TestServer.console("reset all"));
        assertEquals("default not implemented yet", TestServer.console("default all"));
        assertEquals("error [Unknown command]", TestServer.console("bogus"));
        assertEquals("get volume 90", TestServer.console("get volume " + name(D2)));
        // send api passes the lmparam command to the encoder and reports its output in brackets.
        assertEquals("send api success [s_srv_on]", TestServer.console("send api " + name(E1) + " lmparam g STATE"));
    }

    @Test
    void malformedIncompleteAndUnknownTargetsAreRefused() {
        // Each refusal repeats as much of the command as was parsed, then either "incomplete" or a
        // bracketed error.
        assertEquals("join incomplete", TestServer.console("join"));
        assertEquals("join video incomplete", TestServer.console("join video " + name(E1)));
        assertEquals("join error [invalid mode]", TestServer.console("join sideways " + name(E1) + " " + name(D1)));
        // A fourth argument after the encoder and decoder is refused as an invalid parameter.
        assertEquals("join video error [invalid parameter]", TestServer.console("join video " + name(E1) + " " + name(D1) + " twice"));
        assertEquals("join video error [decoder nobody not found]", TestServer.console("join video " + name(E1) + " nobody"));
        assertEquals("leave all incomplete", TestServer.console("leave all"));
        // A serial payload must be quoted, and an unquoted word is refused.
        assertEquals("send serial error [invalid parameter]", TestServer.console("send serial " + name(D1) + " unquoted"));
        assertEquals("send ir error [IR code must start with 0000]", TestServer.console("send ir " + name(D1) + " 1234"));
        assertEquals("set volume error [device nobody not found]", TestServer.console("set volume nobody 5"));
    }

    @Test
    void sendTcpReachesAHost() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort. The
        // socket is bound only to loopback, with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    byte[] b = new byte[64];
                    // A single read of at most 64 bytes takes the whole payload, which is echoed
                    // back after "OK ".
                    int n = s.getInputStream().read(b);
                    s.getOutputStream().write(("OK " + new String(b, 0, n)).getBytes());
                    Thread.sleep(500);
                }
                catch (Exception e) {
                    // the test fails on the reply
                }
            }).start();
            // The \x0D escape inside the quoted payload also appears, in the same escaped form, in
            // the reply the console reports. The trailing "reply" word asks the console to wait
            // for an answer.
            assertEquals("send tcp success [OK PING\\x0D]", TestServer.console("send tcp 127.0.0.1 " + server.getLocalPort() + " \"PING\\x0D\" reply"));
        }
    }

    @Test
    void controlCommandsOverHttpCheckTheTcpKey() throws Exception {
        // tcpSecured is off at this point, so a bare command runs without a key.
        assertEquals("Server running", TestServer.post("/api/v2/tools/executeControlCommand", "status").body());
        // isHttp=false saves the TCP key; the HTTP key is saved separately in the test below.
        TestServer.post("/api/v2/saveSecurityKey?isHttp=false", "tcpkey1");
        TestServer.post("/api/v2/tcpSecured", "true");
        try {
            assertEquals("error [security key missing]", TestServer.post("/api/v2/tools/executeControlCommand", "status").body());
            // The key is given as a "key:" prefix in front of the command word.
            assertEquals("error [invalid security key]", TestServer.post("/api/v2/tools/executeControlCommand", "key:nope status").body());
            assertEquals("Server running", TestServer.post("/api/v2/tools/executeControlCommand", "key:tcpkey1 status").body());
        }
        finally {
            TestServer.post("/api/v2/tcpSecured", "false");
        }
    }

    @Test
    void commandApiChecksTheHttpKey() throws Exception {
        TestServer.post("/api/v2/saveSecurityKey?isHttp=true", "httpkey1");
        // On the GET route the HTTP key is the last path segment, and a wrong key is refused
        // before the command runs.
        assertEquals("Server running", TestServer.anonymousGet("/api/command/status/httpkey1").body());
        assertEquals("error [invalid key]", TestServer.anonymousGet("/api/command/status/nope").body());
        // The POST route takes a JSON body with the command and the key. String.format fills in
        // either a wrong key or the saved one.
        String join = "{\"cmd\":\"join video " + name(E2) + " " + name(D2) + "\",\"key\":\"%s\"}";
        assertEquals("error [invalid key]", TestServer.post("/api/command", String.format(join, "nope")).body());
        assertEquals("join video success", TestServer.post("/api/command", String.format(join, "httpkey1")).body());
    }
}
