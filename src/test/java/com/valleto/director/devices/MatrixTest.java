/*
 * Checks joins and leaves between encoders and decoders, made by REST and by console commands.
 * Each join is checked on the decoder's channel parameters read over the program's own shell
 * session, so the check shows what reached the device, not only the program's answer. Before each
 * test, ready() and a "leave all all" clear every join, so each test starts with empty channels.
 * Tests also cover pushes to web clients, encoder stop and start, join permissions set per device
 * and per group, and the licence-gated wall join. Each test puts back any permission, group or
 * encoder state it changes.
 */
package com.valleto.director.devices;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The matrix, joins and leaves, join permissions and video walls (issue 6). */
class MatrixTest {

    /**
     * Reads the video and audio channel selections in one shell call; the answers come back one
     * per line.
     */
    private static final String CHANNELS = "gbparam g ch_select_v;gbparam g ch_select_a";

    @BeforeAll
    static void startDevices() throws Exception {
        start();
    }

    @BeforeEach
    void devicesReady() throws Exception {
        ready();
        // Clears every join so earlier tests' joins cannot show up in this test's channel reads.
        TestServer.console("leave all all");
    }

    private static String join(String encoder, String decoder, String stream, boolean leave) throws Exception {
        return TestServer.post("/api/v2/matrix/join", "{\"sender\":\"" + mac(encoder) + "\",\"receiver\":\"" + mac(decoder) + "\",\"stream\":\""
                + stream + "\",\"isSeperateHDMIAudio\":\"true\",\"isLeave\":\"" + leave + "\"}").body();
    }

    @Test
    void matrixShowsRestJoinsAndLeaves() throws Exception {
        // The REST join answers with the channels read back from the decoder, here VIDEO set to
        // E1's MAC.
        assertTrue(join(E1, D1, "VIDEO", false).contains("\"VIDEO\":\"" + mac(E1) + "\""), "channels read back");
        assertEquals(mac(E1), shell(D1, CHANNELS));
        String matrix = TestServer.get("/api/v2/matrix/devices?streamType=VIDEO").body();
        assertTrue(matrix.contains("\"macAddress\":\"" + mac(D1) + "\",\"deviceStreamType\":\"VIDEO\",\"connectedDevices\":[\"" + mac(E1) + "\"]"), matrix);
        assertTrue(join(E1, D1, "VIDEO", true).contains("\"VIDEO\":\"\""));
        // Trimmed because the empty channel values can still leave line breaks.
        assertEquals("", shell(D1, CHANNELS).trim());
    }

    @Test
    void joinsArePushedToWebClients() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The socket is built from the logged-in admin client, so the upgrade carries that
        // session's cookie.
        WebSocket socket = web().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + TestServer.PORT + "/api/v2/broadcast"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        // The listener receives one message per request, so each handled message
                        // asks for the next one; without it only the first message would arrive.
                        webSocket.request(1);
                        return null;
                    }
                }).join();
        TestServer.console("join video " + name(E1) + " " + name(D1));
        // A console join makes the program push a bare devices-changed message to web clients.
        assertTrue(await(() -> messages.contains("{\"type\":\"devices\"}")));
        socket.abort();
    }

    @Test
    void consoleJoinsAndLeaves() throws Exception {
        assertEquals("join av success", TestServer.console("join av " + name(E1) + " " + name(D1)));
        // "join av" sets both channels to E1; the audio join then moves only the audio channel to
        // E2.
        assertEquals("join audio success", TestServer.console("join audio " + name(E2) + " " + name(D1)));
        assertEquals(mac(E1) + "\n" + mac(E2), shell(D1, CHANNELS));
        assertEquals("leave audio success", TestServer.console("leave audio " + name(D1)));
        TestServer.console("join ir " + name(E1) + " " + name(D1));
        TestServer.console("join usb " + name(E2) + " " + name(D1));
        assertEquals(mac(E1) + "\n" + mac(E2), shell(D1, "gbparam g ch_select_r;gbparam g ch_select_u"));
        // Serial joins are refused on these decoders, and the console reports them as not
        // supported.
        assertEquals("join serial error [not supported]", TestServer.console("join serial " + name(E1) + " " + name(D1)), "serial needs matrix mode");
        // The size option also writes the decoder's output timing parameter, checked next to the
        // video channel.
        assertEquals("join video success", TestServer.console("join video " + name(E2) + " " + name(D1) + " size 720p60"));
        assertEquals(mac(E2) + "\n80000004", shell(D1, "gbparam g ch_select_v;gbparam g v_output_timing_convert"));
        assertEquals("get joins " + name(E2), TestServer.console("get joins " + name(D1) + " video"));
        // Sets the scaler back to original so D1's output timing does not carry over to other
        // tests.
        TestServer.console("set scaler " + name(D1) + " original");
    }

    @Test
    void exclusiveJoinTakesTheEncoderFromOtherDecoders() throws Exception {
        TestServer.console("join video " + name(E1) + " " + name(D1));
        assertEquals("join video success", TestServer.console("join video " + name(E1) + " " + name(D2) + " exclusive"));
        // Waits until the program records D1's video channel as empty. The shell read then shows
        // that the exclusive join cleared D1 on the device and gave E1 to D2.
        assertTrue(await(() -> device(D1).getChannelsMap().get(com.valleto.director.enums.DeviceStreamType.VIDEO).isEmpty()));
        assertEquals("", shell(D1, "gbparam g ch_select_v"));
        assertEquals(mac(E1), shell(D2, "gbparam g ch_select_v"));
    }

    @Test
    void encodersAreStoppedAndStarted() throws Exception {
        // "all_tx" stops every encoder, and both report s_idle; naming one encoder restarts only
        // that one.
        assertEquals("stop all success", TestServer.console("stop all all_tx"));
        assertEquals("s_idle\ns_idle", shell(E1, "lmparam g STATE") + "\n" + shell(E2, "lmparam g STATE"));
        assertEquals("start all success", TestServer.console("start all " + name(E1)));
        assertEquals("s_srv_on", shell(E1, "lmparam g STATE"));
        // Naming a decoder fails with encoder not found; the final start of all_tx leaves both
        // encoders streaming for other tests.
        assertEquals("start all error [encoder " + name(D1) + " not found]", TestServer.console("start all " + name(D1)));
        TestServer.console("start all all_tx");
    }

    @Test
    void devicePermissionsRefuseOtherEncoders() throws Exception {
        // Allows D2 to receive only from E2; the permission's id is read from the answer so the
        // finally block can delete it.
        String saved = TestServer.post("/api/v2/devicePermissions", "{\"decoder\":\"" + mac(D2) + "\",\"encoders\":[\"" + mac(E2) + "\"]}").body();
        String id = saved.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        try {
            assertEquals("join video error [join not permitted]", TestServer.console("join video " + name(E1) + " " + name(D2)));
            assertTrue(join(E1, D2, "VIDEO", false).contains("join video error [join not permitted]"));
            // The refused joins leave D2's video channel empty, showing nothing was sent to the
            // device.
            assertEquals("", shell(D2, "gbparam g ch_select_v"));
            assertEquals("join video success", TestServer.console("join video " + name(E2) + " " + name(D2)));
        }
        finally {
            TestServer.delete("/api/v2/devicePermissions/" + id);
        }
        // With the permission deleted, the join from E1 that was refused above succeeds.
        assertEquals("join video success", TestServer.console("join video " + name(E1) + " " + name(D2)));
    }

    @Test
    void groupPermissionKeepsJoinsInTheGroup() throws Exception {
        String group = TestServer.post("/api/v2/groups", "{\"name\":\"Hall\",\"devices\":[\"" + mac(E1) + "\",\"" + mac(D1) + "\"]}").body();
        String id = group.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        try {
            // A group permission keeps Hall's decoder D1 to encoders inside the group, so E2,
            // which is outside it, is refused and E1 is allowed.
            TestServer.post("/api/v2/addGroupPermission", "{\"id\":\"" + id + "\"}");
            assertTrue(TestServer.get("/api/v2/devicePermissions").body().contains("\"groupPermissions\":[{\"id\":\"" + id + "\""));
            assertEquals("join video error [join not permitted]", TestServer.console("join video " + name(E2) + " " + name(D1)));
            assertEquals("join video success", TestServer.console("join video " + name(E1) + " " + name(D1)));
            TestServer.post("/api/v2/deleteGroupPermission", "{\"id\":\"" + id + "\"}");
            // After the group permission is deleted, E2 can join D1 again; the group itself is
            // removed in finally.
            assertEquals("join video success", TestServer.console("join video " + name(E2) + " " + name(D1)));
        }
        finally {
            TestServer.delete("/api/v2/groups/" + id);
        }
    }

    /** Walls are built by "join wall", which the licence's videoWall tab gates; unlicensed it is not supported. */
    @Test
    void videoWallDefaultsAndTheGatedWallJoin() throws Exception {
        // Defaults of the wall geometry settings, returned as JSON.
        assertEquals("{\"bezelLimit\":0.2,\"minBezelLimit\":1.0,\"minDisplayWidth\":500.0,\"minDisplayHeight\":250.0,\"defaultHeightWidthRatio\":0.5}",
                TestServer.get("/api/v2/videoWall/config").body());
        assertEquals("not supported", TestServer.console("join wall " + name(E1) + " " + name(D1) + " 2x1 1"));
        // The refused wall join leaves D1's video channel empty, as the leave before this test
        // left it.
        assertEquals("", shell(D1, "gbparam g ch_select_v"));
    }
}
