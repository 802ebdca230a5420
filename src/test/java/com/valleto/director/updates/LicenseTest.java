/*
 * Checks the licence routes with keys that must all fail. The details route reports this
 * controller's id and no valid licence. Each POST with a bad key answers HTTP 500 with a reason
 * code as its whole body, except validate, which answers false. Afterwards nothing is stored: the
 * licence service still reports no valid licence and registrationKey stays empty.
 */
package com.valleto.director.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.util.Utils;
import com.valleto.director.TestServer;
import com.valleto.director.services.DirectorServiceManager;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence routes: details are shown, and every key is refused for the reason the code gives. */
class LicenseTest {

    static String serial;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The expected uniqueId is the network service's MAC address in Base64.
        serial = Utils.encodeBase64(DirectorServiceManager.getInstance().getNetworkService().getMacAddress());
    }

    @Test
    void detailsShowThisControllerAndNoValidKey() throws Exception {
        String details = TestServer.anonymousGet("/api/v2/license").body();
        assertTrue(details.contains("\"uniqueId\":\"" + serial + "\"") && details.contains("\"valid\":false"), details);
    }

    @Test
    void everyKeyIsRefused() throws Exception {
        refused("/api/v2/license", "{\"regKey\":\"AbCd\"}", "invalidLicense"); // not ending in '='
        refused("/api/v2/license", "{\"regKey\":\"AbCd=\"}", "invalidLicense"); // decodes to nothing
        refused("/api/v2/license/register", "{\"regKey\":\"\",\"companyName\":\"Acme\"}", "emptyLicenseKey");
        refused("/api/v2/license/register", "{\"regKey\":\"AbCd=\",\"companyName\":\"\"}", "emptyCompanyName");
        // The key is refused even with this controller's own uniqueId attached.
        refused("/api/v2/license/register", "{\"regKey\":\"AbCd=\",\"companyName\":\"Acme\",\"uniqueId\":\"" + serial + "\"}",
                "invalidLicense");
        refused("/api/v2/license/validate", "", "emptyKey");
        // Validate with a non-empty key gives a plain false body, not a 500.
        assertEquals("false", TestServer.post("/api/v2/license/validate", "AbCd=").body());
        assertFalse(DirectorServiceManager.getInstance().getLicenseService().isValidLicense());
        assertTrue(Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("registrationKey")));
    }

    static void refused(String path, String body, String reason) throws Exception {
        HttpResponse<String> r = TestServer.post(path, body);
        assertEquals(500, r.statusCode());
        assertEquals(reason, r.body());
    }
}
