/*
 * Writes a preset and a custom file into the test home, downloads the settings export and unpacks
 * it in memory. It then deletes every exported file and uploads the same bytes to the import
 * route. It checks that each file comes back byte for byte, that the temp folder next to the home
 * is gone, that the import ran the network config script, and that exactly one reboot followed.
 */
package com.valleto.director.updates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** A settings backup taken from the running program and restored into a home emptied of those settings. */
class SettingsBackupTest {

    @Test
    void backupIsRestoredIntoAnEmptyHome() throws Exception {
        TestServer.start();
        FileUtils.write(new File(TestServer.HOME, "data/presets/backup-test.json"), "{\"name\":\"backup-test\"}", "UTF-8");
        FileUtils.write(new File(TestServer.HOME, "custom/softwareName.txt"), "Backed up", "UTF-8");
        HttpResponse<byte[]> export = TestServer.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + TestServer.PORT + "/api/v2/exportDirectorSettings")), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("attachment; filename=UIsettings.exp", export.headers().firstValue("Content-Disposition").orElse(""));

        Map<File, byte[]> saved = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export.body()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                // Entry names begin with the home folder's own name, so resolving them against the
                // home's parent gives paths inside the home, as the check below expects.
                saved.put(new File(TestServer.HOME.getParentFile(), entry.getName()), zip.readAllBytes());
            }
        }
        for (String name : new String[] { "config.json", "data/director_data.json", "data/presets/backup-test.json", "custom/softwareName.txt" }) {
            assertTrue(saved.containsKey(new File(TestServer.HOME, name)), name);
        }
        // The files are deleted so that the comparison after the import shows the import wrote
        // them back.
        saved.keySet().forEach(File::delete);
        long reboots = UpdatesTest.reboots();

        HttpResponse<String> r = UpdatesTest.upload("/api/v2/importDirectorSettings", "UIsettings.exp", export.body());
        assertTrue(r.body().contains("\"result\":true") && r.body().contains("\"rebootTime\":60"), r.body());
        for (Map.Entry<File, byte[]> file : saved.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(file.getKey().toPath()), file.getKey().getName());
        }
        assertFalse(new File(TestServer.HOME.getParentFile(), "temp").exists());
        // Waits up to 50 rounds of 100 ms for the reboot count to move.
        for (int i = 0; i < 50 && UpdatesTest.reboots() == reboots; i++) {
            Thread.sleep(100);
        }
        String osLog = FileUtils.readFileToString(new File(TestServer.HOME, "os.log"), "UTF-8");
        // The os.log line shows that the import passed these three addresses to config.sh.
        assertTrue(osLog.contains("config.sh 127.0.0.1 255.0.0.0 127.0.0.1"), osLog);
        assertEquals(reboots + 1, UpdatesTest.reboots());
        // Only the files this test added are removed; the restored config and data files stay.
        new File(TestServer.HOME, "data/presets/backup-test.json").delete();
        FileUtils.deleteDirectory(new File(TestServer.HOME, "custom"));
    }
}
