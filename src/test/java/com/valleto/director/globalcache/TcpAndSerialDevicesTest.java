/*
 * Covers the HTTP save, rename and delete of TCP and serial device lists, and the "send tcp"
 * console command against sockets the tests open themselves. Servers bind loopback on ephemeral
 * ports, and device files live under TestServer.HOME/data.
 */
package com.valleto.director.globalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The saved TCP and serial device lists, and "send tcp" to a TCP echo server on loopback. */
class TcpAndSerialDevicesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void savesChangesAndRemovesTcpAndSerialDevices() throws Exception {
        // Both kinds run the same sequence: create, rename by id, then delete by saving an empty
        // alias.
        for (String kind : new String[] { "tcp", "serial" }) {
            String saved = TestServer.post("/api/v2/" + kind + "/saveDevice", "{\"alias\":\"Projector\",\"dataString\":\"PWR ON\"}").body();
            // Takes the new id from the save reply. If no id is present, the regex leaves the
            // whole body.
            String id = saved.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
            TestServer.post("/api/v2/" + kind + "/saveDevice", "{\"id\":\"" + id + "\",\"alias\":\"Beamer\",\"dataString\":\"PWR ON\"}");
            String list = TestServer.get("/api/v2/" + kind + "/getDevices").body();
            assertTrue(list.contains("\"alias\":\"Beamer\"") && !list.contains("Projector"), list);
            // Saving an existing id with an empty alias removes the device from the list.
            TestServer.post("/api/v2/" + kind + "/saveDevice", "{\"id\":\"" + id + "\",\"alias\":\"\"}");
            assertFalse(TestServer.get("/api/v2/" + kind + "/getDevices").body().contains(id));
        }
        assertTrue(new java.io.File(TestServer.HOME, "data/sendTcp.json").exists());
        assertTrue(new java.io.File(TestServer.HOME, "data/sendSerial.json").exists());
    }

    @Test
    void aSerialOrTcpDeviceFileThatCannotBeReadIsNotOverwritten() throws Exception {
        // Each pair is the file name and the API kind that writes it.
        for (String[] kind : new String[][] { { "sendSerial.json", "serial" }, { "sendTcp.json", "tcp" } }) {
            java.io.File file = new java.io.File(TestServer.HOME, "data/" + kind[0]);
            // A JSON array with no closing bracket. The save below cannot read it and must leave
            // these bytes unchanged.
            String cut = "[{\"id\":\"s1\",\"alias\":\"Amp\",\"dataString\":\"VOL UP\"}";
            java.nio.file.Files.write(file.toPath(), cut.getBytes());
            TestServer.post("/api/v2/" + kind[1] + "/saveDevice", "{\"alias\":\"Screen\",\"dataString\":\"DOWN\"}");
            assertEquals(cut, new String(java.nio.file.Files.readAllBytes(file.toPath())), kind[0] + " keeps the stored devices");
            // Removes the file so later tests start without it.
            file.delete();
        }
    }

    @Test
    void sendTcpTalksToAnEchoServer() throws Exception {
        try (ServerSocket echo = new ServerSocket()) {
            // Port 0 picks a free port, which getLocalPort reads back for the command.
            echo.bind(new InetSocketAddress("127.0.0.1", 0));
            Thread server = new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[256];
                    // Echoes each chunk until read returns -1. The server accepts only once, so
                    // all four commands below share one connection.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        socket.getOutputStream().write(buffer, 0, n);
                    }
                }
                catch (Exception e) {
                    // closed
                }
            });
            server.start();
            String target = "send tcp 127.0.0.1 " + echo.getLocalPort() + " ";
            // "reply" returns the echo with the CR shown as \x0D. A matching contains gives plain
            // success, and a failed equals gives an error quoting the reply. [disconnect] closes
            // the connection, so the echo read hits end of stream and the thread ends, which join
            // checks.
            assertEquals("send tcp success [PWR ON\\x0D]", TestServer.console(target + "\"PWR ON\\x0D\" reply"));
            assertEquals("send tcp success", TestServer.console(target + "\"VOL 5\" contains \"VOL\""));
            assertEquals("send tcp error [MUTE]", TestServer.console(target + "\"MUTE\" equals \"OK\""));
            assertEquals("send tcp success [disconnected]", TestServer.console(target + "[disconnect]"));
            server.join(2000);
            assertFalse(server.isAlive());
        }
    }

    @Test
    void sendTcpToAHostThatResetsEveryConnectionRetriesOnce() throws Exception {
        try (ServerSocket reset = new ServerSocket()) {
            reset.bind(new InetSocketAddress("127.0.0.1", 0));
            AtomicInteger accepted = new AtomicInteger();
            // Each connection is counted, held for 30 ms, then closed with linger 0 so the client
            // sees a reset.
            Thread server = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = reset.accept();
                        accepted.incrementAndGet();
                        Thread.sleep(30);
                        socket.setSoLinger(true, 0);
                        socket.close();
                    }
                }
                catch (Exception e) {
                    // closed
                }
            });
            server.start();
            // Bounded at 10 s so a retry loop cannot hang the suite.
            String reply = assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> TestServer.console("send tcp 127.0.0.1 " + reset.getLocalPort() + " \"hello\" reply"));
            assertTrue(reply.startsWith("send tcp error"), reply);
            // Exactly two accepts: the first attempt and a single retry before the error.
            assertEquals(2, accepted.get(), reply);
        }
    }
}
