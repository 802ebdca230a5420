/*
 * Starts the director once inside the test JVM, on a freshly rebuilt home folder, and sends HTTP
 * requests to it. start must run before the request helpers, because client stays null until then.
 * start wipes the home folder, copies in the project's home folder, the English strings and a
 * config built from the stub template, then calls main and retries the admin login. The client's
 * cookie manager keeps that session, so get, post, delete, upload and send act as admin, while
 * anonymousGet uses a fresh client. console, logLines and holdsOpen look at the same process
 * directly.
 */
package com.valleto.director;

import com.valleto.director.command.CommandRouter;
import com.valleto.director.server.DirectorApplication;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Starts the program once per test run, on port 18080 with the home folder $DIRECTOR_HOME (set by
 * the pom) prepared as start.sh does, and gives tests an HTTP client logged in as admin.
 */
public final class TestServer {

    public static final int PORT = 18080;
    /**
     * Read when the class loads; with DIRECTOR_HOME unset, new File(null) throws
     * NullPointerException.
     */
    public static final File HOME = new File(System.getenv("DIRECTOR_HOME"));
    /**
     * Guarded by the synchronized start, so test classes that each call start share one server.
     */
    private static boolean started;
    private static HttpClient client;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Everything left by an earlier run is deleted first, so each run starts from the same
        // state.
        FileUtils.deleteDirectory(HOME);
        for (String dir : new String[] { "data/presets", "update", "lang", "custom", "manuals/user", "systemicons/group/displayicon",
                "systemicons/group/sourceicon", "systemicons/group/colored" }) {
            new File(HOME, dir).mkdirs();
        }
        // The project's home folder is copied into the newly created folder tree.
        FileUtils.copyDirectory(new File("home"), HOME);
        Files.copy(new File("src/main/resources/data/strings/en.json").toPath(), new File(HOME, "lang/en-1.0.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The template's "@STUBS@" and "@HOME@" become absolute paths, and "logConsole": false is
        // inserted as the first key after the first opening brace.
        String config = new String(Files.readAllBytes(new File("stubs/os/config.json").toPath()))
                .replace("@STUBS@", new File("stubs/os").getAbsolutePath()).replace("@HOME@", HOME.getAbsolutePath()).replaceFirst("\\{", "{\n \"logConsole\": false,");
        Files.write(new File(HOME, "config.json").toPath(), config.getBytes());
        DirectorApplication.main(new String[] { String.valueOf(PORT) });
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Up to 100 login attempts. A failed connection waits 100 ms before the next try, a
        // non-200 reply retries at once, and the loop ends at the first 200.
        for (int i = 0; i < 100; i++) {
            try {
                if (post("/api/v2/login", "{\"username\":\"admin\",\"password\":\"admin\"}").statusCode() == 200) {
                    break;
                }
            }
            catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Set after the loop whatever the login outcome.
        started = true;
    }

    public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(String path, String body) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> delete(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path)).DELETE().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts one file as the multipart field "file". */
    public static HttpResponse<String> upload(String path, String fileName, byte[] data) throws IOException, InterruptedException {
        // The fixed boundary must not occur inside data, or the body would be split there.
        String boundary = "----director-test";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
        // The raw file bytes go between the part headers and the closing boundary.
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes());
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends any request (e.g. a multipart upload, or a download read as bytes) with the admin session. */
    public static <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> body)
            throws IOException, InterruptedException {
        return client.send(request.build(), body);
    }

    /** An HTTP client with no session. */
    public static HttpResponse<String> anonymousGet(String path) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Runs one console line through the router, as the console and /api/command do. */
    public static String console(String line) {
        // Runs on the calling thread, against the server started in this same process.
        return CommandRouter.getInstance().parseCommand(line).handle();
    }

    public static Stream<String> logLines() throws IOException {
        // Files.lines keeps the log open until the stream is closed, so callers should close it.
        return Files.lines(new File(HOME, "logs/software.log").toPath());
    }

    /** Whether the program (this process) holds a file open whose path contains name. */
    public static boolean holdsOpen(String name) throws IOException {
        // Lists this process's descriptors under Linux's /proc/self/fd, so this works only where
        // that exists. A descriptor closed during the listing fails to resolve and counts as no
        // match.
        try (Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
            return handles.anyMatch(handle -> {
                try {
                    return Files.readSymbolicLink(handle).toString().contains(name);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }
}
