/*
 * Exercises the server's preset store and runner. It covers adding, renaming, listing and deleting
 * presets, running them from the REST route and the console, if/elseif/else blocks, stopping at a
 * failing line, zip export and multipart import, and QR codes. A scanned QR code runs the preset
 * and then shows an image, redirects to a control UI page or answers plain text. Most calls go
 * through TestServer. CLIENT is a second HttpClient that logs in as admin once in the static
 * setup; it is used where raw bytes or a multipart body are needed. The add helper is also used by
 * DevicePresetsTest and SchedulerTest.
 */
package com.valleto.director.presets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valleto.director.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PresetsTest {

    /**
     * The CookieManager keeps the session cookie set by the login in start, so later CLIENT
     * requests carry that session.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        CLIENT.send(req("/api/v2/login").POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Names and lines go into the JSON unescaped, so callers pass only text without quotes or
     * backslashes.
     */
    static void add(String name, String... lines) throws Exception {
        TestServer.post("/api/v2/preset/add", "{\"name\":\"" + name + "\",\"commands\":[\"" + String.join("\",\"", lines) + "\"]}");
    }

    /**
     * Runs an ad-hoc script under the name "edited". Each newline becomes the two characters
     * backslash and n, so "a\nb" is sent as "a\\nb" inside one JSON string.
     */
    private static String execute(String commands) throws Exception {
        return TestServer.post("/api/v2/preset/execute", "{\"name\":\"edited\",\"command\":\"" + commands.replace("\n", "\\n") + "\"}").body();
    }

    @Test
    void presetsAreAddedEditedAndDeleted() throws Exception {
        add("crud", "status");
        // Adding a name that already exists is answered with status 500.
        assertEquals(500, TestServer.post("/api/v2/preset/add", "{\"name\":\"crud\",\"commands\":[]}").statusCode());
        // Renaming through oldName also replaces the commands, and a "# note" line is stored as
        // given.
        TestServer.post("/api/v2/preset/edit", "{\"oldName\":\"crud\",\"name\":\"crud2\",\"commands\":[\"# note\",\"set var crud 1\"]}");
        assertEquals("[\"# note\",\"set var crud 1\"]", TestServer.get("/api/v2/preset/loadCommands?presetName=crud2").body());
        assertTrue(TestServer.get("/api/v2/preset/presetNames").body().contains("\"crud2\""));
        // The delete reply must not mention crud anywhere, so no name containing crud is left.
        assertTrue(TestServer.delete("/api/v2/preset/crud2").body().indexOf("crud") < 0);
        assertEquals(500, TestServer.get("/api/v2/preset/loadCommands?presetName=crud2").statusCode());
    }

    @Test
    void presetRunsFromRouteAndConsole() throws Exception {
        add("inner", "set var runInner yes");
        // Outer starts with a // line and ends by loading inner. The run still reports success,
        // and one execute sets runInner.
        add("outer", "// comment", "set var runOuter 1", "preset load inner");
        assertEquals("{\"error\":false,\"message\":\"preset load outer success\"}",
                TestServer.post("/api/v2/preset/execute", "{\"name\":\"outer\"}").body());
        assertEquals("get var runInner yes", TestServer.console("get var runInner"));
        assertEquals("preset load outer success", TestServer.console("preset load outer"));
        // A missing preset gives an error reply, and a bare "preset" with no arguments is reported
        // as incomplete.
        assertTrue(TestServer.console("preset load missing").startsWith("preset load missing error"));
        assertEquals("preset load incomplete", TestServer.console("preset"));
    }

    @Test
    void ifElseIfElseTakesOneBranch() throws Exception {
        TestServer.console("set var flag false");
        // With flag false, the if test fails and status counts as true, so elseif runs. "if not"
        // negates its test. A line that is not a command, such as nonsense, counts as false and
        // selects else.
        String script = "if (get var flag) {\nset var branch if\n} elseif (status) {\nset var branch elseif\n} else {\nset var branch else\n}\n"
                + "if not (get var flag) {\nset var second yes\n}\nif (nonsense) {\nset var third yes\n} else {\nset var third no\n}";
        assertTrue(execute(script).contains("\"error\":false"));
        assertEquals("get var branch elseif", TestServer.console("get var branch"));
        assertEquals("get var second yes", TestServer.console("get var second"));
        assertEquals("get var third no", TestServer.console("get var third"));
        // "on" is read as true, so the first branch wins.
        TestServer.console("set var flag on");
        execute(script);
        assertEquals("get var branch if", TestServer.console("get var branch"));
        // An if block without its closing brace is rejected as an invalid if block.
        assertTrue(execute("if (status) {\nset var x 1").contains("invalid if block"));
    }

    @Test
    void presetFailingMidwayStopsThere() throws Exception {
        add("failing", "set var step 1", "bogus line", "set var step 2");
        // The run stops at "bogus line": step keeps 1 from the first line, and the reply wraps the
        // command's own error.
        assertEquals("preset load failing error [error [Unknown command]]", TestServer.console("preset load failing"));
        assertEquals("get var step 1", TestServer.console("get var step"));
        String reply = TestServer.post("/api/v2/preset/execute", "{\"name\":\"failing\"}").body();
        assertTrue(reply.contains("\"error\":true"), reply);
    }

    @Test
    void presetsAreExportedAndImported() throws Exception {
        add("exp1", "set var e 1");
        add("exp2", "set var e 2");
        // Fetched as bytes through CLIENT: a zip whose single entry is named after the preset plus
        // .txt and holds its commands.
        byte[] one = CLIENT.send(req("/api/v2/preset/download/exp1").build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(one))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("exp1.txt", entry.getName());
            assertEquals("set var e 1", new String(zip.readAllBytes()));
        }
        // The same zip imported under the name exp3 recreates the preset with exp1's commands.
        assertTrue(upload("/api/v2/preset/import/exp3", one).contains("\"exp3\""));
        assertEquals("[\"set var e 1\"]", TestServer.get("/api/v2/preset/loadCommands?presetName=exp3").body());
        // The full export is taken before exp2 is changed and exp1 is deleted. Import "keep" then
        // restores only the missing exp1 and leaves exp2 changed, while "overwrite" replaces exp2
        // with the exported text.
        byte[] all = CLIENT.send(req("/api/v2/preset/downloadAll").build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        TestServer.post("/api/v2/preset/edit", "{\"name\":\"exp2\",\"commands\":[\"changed\"]}");
        TestServer.delete("/api/v2/preset/exp1");
        upload("/api/v2/preset/importAll/keep", all);
        assertEquals("[\"set var e 1\"]", TestServer.get("/api/v2/preset/loadCommands?presetName=exp1").body());
        assertEquals("[\"changed\"]", TestServer.get("/api/v2/preset/loadCommands?presetName=exp2").body());
        upload("/api/v2/preset/importAll/overwrite", all);
        assertEquals("[\"set var e 2\"]", TestServer.get("/api/v2/preset/loadCommands?presetName=exp2").body());
    }

    @Test
    void qrCodeRunsPresetAndConfirms() throws Exception {
        add("qr", "set var scanned yes");
        // The path after the preset name gives the host the QR URL points at, 200, the
        // confirmation mode "static" and a UI page of "null".
        String json = TestServer.post("/api/v2/generatePresetQRCode/qr/127.0.0.9/200/static/null", "").body();
        String url = json.replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
        // The base64 PNG is decoded with ZXing and must encode exactly the URL from the reply.
        byte[] png = Base64.getDecoder().decode(json.replaceAll(".*\"qrCode\":\"([^\"]+)\".*", "$1"));
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
        assertEquals(url, read);
        assertTrue(url.startsWith("http://127.0.0.9/qr/qr/"), url);
        assertTrue(TestServer.get("/api/v2/preset/confirmationData/qr").body().contains("\"confirmation\":\"static\""));
        // The key is the last path segment of the URL. Appending "x" makes the key invalid.
        String key = url.substring(url.lastIndexOf('/') + 1);
        assertEquals("error [invalid key]", TestServer.anonymousGet("/api/v2/public/preset/qr/qr/" + key + "x").body());
        // Static mode answers a page that shows the success image, and the preset has already run.
        assertEquals("<html><img src='/api/v2/public/preset/confirmationImage/qr/success'></html>",
                TestServer.anonymousGet("/api/v2/public/preset/qr/qr/" + key).body());
        assertEquals("get var scanned yes", TestServer.console("get var scanned"));
        // A fresh client without cookies reads the image, so the public route serves it without a
        // session.
        byte[] jpg = HttpClient.newHttpClient().send(req("/api/v2/public/preset/confirmationImage/qr/success").build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        assertEquals(400, ImageIO.read(new ByteArrayInputStream(jpg)).getWidth());

        // Regenerating keeps the same key, because the earlier key still works. With
        // user_interface mode, a scan then redirects to the named page with success=true.
        TestServer.post("/api/v2/generatePresetQRCode/qr/127.0.0.9/200/user_interface/Room%201", "");
        HttpResponse<String> redirect = TestServer.anonymousGet("/api/v2/public/preset/qr/qr/" + key);
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().endsWith("/controlui/#/Room%201?success=true"));
        // With the page "undefined", successUI from the body is used instead: it is URL-encoded to
        // Done%20Page and has no success flag.
        TestServer.post("/api/v2/generatePresetQRCode/qr/127.0.0.9/200/user_interface/undefined", "{\"successUI\":\"Done Page\"}");
        redirect = TestServer.anonymousGet("/api/v2/public/preset/qr/qr/" + key);
        assertTrue(redirect.headers().firstValue("Location").get().endsWith("/controlui/#/Done%20Page"));
        // Mode "none" answers the plain preset load result.
        TestServer.post("/api/v2/generatePresetQRCode/qr/127.0.0.9/200/none/null", "");
        assertEquals("preset load qr success", TestServer.anonymousGet("/api/v2/public/preset/qr/qr/" + key).body());
    }

    @Test
    void qrCodeOfAPresetNameWithASpace() throws Exception {
        add("qr room", "set var room scanned");
        // The space is sent as %20 and stays encoded in the returned URL.
        String json = TestServer.post("/api/v2/generatePresetQRCode/qr%20room/127.0.0.9/200/none/null", "").body();
        String url = json.replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
        assertTrue(url.startsWith("http://127.0.0.9/qr/qr%20room/"), url);
        assertEquals("preset load qr room success", TestServer.anonymousGet("/api/v2/public/preset/" + url.substring(17)).body());
    }

    @Test
    void standardQrConfirmationRedirectsToTheSuccessOrErrorPage() throws Exception {
        String pages = "{\"successUI\":\"Done page\",\"errorUI\":\"Oops\"}";
        // The preset std is created once with a working line and once with "bogus". The same pages
        // body then leads to successUI or to errorUI.
        for (String line : new String[] { "set var std 1", "bogus" }) {
            add("std", line);
            String url = TestServer.post("/api/v2/generatePresetQRCode/std/127.0.0.9/200/user_interface/undefined", pages).body();
            HttpResponse<String> redirect = TestServer.anonymousGet("/api/v2/public/preset/qr/std/" + url.replaceAll(".*/([^/\"]+)\".*", "$1"));
            assertEquals(302, redirect.statusCode());
            assertTrue(redirect.headers().firstValue("Location").get().endsWith(line.equals("bogus") ? "/controlui/#/Oops" : "/controlui/#/Done%20page"));
            // Deleted each round so the next add creates std anew instead of being refused as a
            // duplicate.
            TestServer.delete("/api/v2/preset/std");
        }
    }

    private static HttpRequest.Builder req(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + path));
    }

    /**
     * Sends one form part named "file" under boundary b. The file bytes are written raw, so a zip
     * passes through unchanged.
     */
    private static String upload(String path, byte[] file) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.exp\"\r\n\r\n".getBytes());
        body.write(file);
        body.write("\r\n--b--\r\n".getBytes());
        return CLIENT.send(req(path).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
