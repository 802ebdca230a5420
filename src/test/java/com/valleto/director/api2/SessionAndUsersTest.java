/*
 * Checks login, logout, session expiry and user management through the v2 API, against the shared
 * server from TestServer. Tests that need their own session build a client with a separate cookie
 * manager, so their logins and logouts never touch the admin session TestServer holds.
 * TestServer's helpers are used where admin rights are needed.
 */
package com.valleto.director.api2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;
import com.valleto.director.services.DirectorServiceManager;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionAndUsersTest {

    /**
     * start returns at once when another test class has already started the server.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static HttpResponse<String> send(HttpClient client, String method, String path, String body) throws Exception {
        // A null body sends no body, which is how GET and DELETE are sent here.
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void logInUseAndLogOut() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Without a session cookie the user list is refused with 401.
        assertEquals(401, send(client, "GET", "/api/v2/users", null).statusCode());
        HttpResponse<String> login = send(client, "POST", "/api/v2/login", "{\"username\":\"admin\",\"password\":\"admin\"}");
        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains("\"username\":\"admin\""));
        assertTrue(send(client, "GET", "/api/v2/users/current", null).body().contains("admin"));
        // After logout the same cookie no longer authorises.
        send(client, "GET", "/api/v2/logout", null);
        assertEquals(401, send(client, "GET", "/api/v2/users", null).statusCode());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> login = send(client, "POST", "/api/v2/login", "{\"username\":\"admin\",\"password\":\"nope\"}");
        assertEquals(401, login.statusCode());
        assertTrue(login.body().contains("invalidCredentials"));
    }

    @Test
    void sessionExpiresAfterInactivity() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        send(client, "POST", "/api/v2/login", "{\"username\":\"admin\",\"password\":\"admin\"}");
        assertEquals(200, send(client, "GET", "/api/v2/users", null).statusCode());
        // The timeout is changed directly in the live config map of the in-process server; the
        // test relies on the 50 ms pause outlasting the shortened timeout.
        DirectorServiceManager.getInstance().getConfigService().getConfigMap().put("inactiveSessionTimeout", 0.0001);
        try {
            Thread.sleep(50);
            assertEquals(401, send(client, "GET", "/api/v2/users", null).statusCode());
        }
        finally {
            // Restored in finally so that later tests on the shared server are not logged out by
            // the tiny timeout.
            DirectorServiceManager.getInstance().getConfigService().getConfigMap().put("inactiveSessionTimeout", 30);
        }
    }

    @Test
    void usersAreCreatedChangedAndDeleted() throws Exception {
        String created = TestServer.post("/api/v2/users", "{\"username\":\"operator\",\"password\":\"pw1\",\"role\":\"USER\"}").body();
        // Takes the id from the JSON reply with a regex; without an "id" field the whole body
        // would be kept.
        String id = created.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(200, send(client, "POST", "/api/v2/login", "{\"username\":\"operator\",\"password\":\"pw1\"}").statusCode());
        // The operator changes its own password, and the reply is the text "true".
        assertEquals("true", send(client, "POST", "/api/v2/users/resetPassword", "{\"oldPassword\":\"pw1\",\"newPassword\":\"pw2\"}").body());
        assertTrue(TestServer.get("/api/v2/users/active").body().contains("operator"));
        // A user deleting their own account is expected to get 500.
        assertEquals(500, send(client, "DELETE", "/api/v2/users/" + id, null).statusCode(), "own account");
        assertEquals("true", TestServer.delete("/api/v2/users/" + id).body());
        assertFalse(TestServer.get("/api/v2/users").body().contains("operator"));
        // Once the admin has deleted the account, the operator's existing session is refused.
        assertEquals(401, send(client, "GET", "/api/v2/users", null).statusCode());
    }
}
