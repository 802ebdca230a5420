/*
 * Tests control-UI state set and read through console commands, and preset execution by the
 * control-UI execution service. Preset placeholders are filled from a button name or from encoder
 * and decoder values. It also checks that the public preset routes list presets but refuse to run
 * them. Presets come from PresetsTest.add, and the page design is written to data/controlui.json
 * before init() loads it.
 */
package com.valleto.director.presets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.controlui.ControlUIService;
import com.valleto.director.TestServer;
import com.valleto.director.services.DirectorServiceManager;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControlUITest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void consoleSetsAndReadsControlUIState() {
        assertEquals("set var room success", TestServer.console("set var room \"Main Hall\""));
        // The quoted value is stored without its quotes, and "get var" prints it after the
        // variable name.
        assertEquals("get var room Main Hall", TestServer.console("get var room"));
        // A set without a value answers incomplete rather than storing an empty string.
        assertEquals("set var incomplete", TestServer.console("set var room"));
        assertEquals("set ui_slider main vol success", TestServer.console("set ui_slider main vol 40"));
        assertEquals("get ui_slider main vol 40", TestServer.console("get ui_slider main vol"));
        assertEquals("set ui_button main power success", TestServer.console("set ui_button main power state disabled"));
        assertEquals("get ui_button main power disabled", TestServer.console("get ui_button main power"));
        // An unknown element name gives a not-found error.
        assertEquals("get ui_button main nope error [not found]", TestServer.console("get ui_button main nope"));
        assertEquals("set ui_label main title success", TestServer.console("set ui_label main title Hello there"));
        assertEquals("set ui_page main success", TestServer.console("set ui_page main"));
        ControlUIService ui = DirectorServiceManager.getInstance().getControlUIService();
        // Values set through the console remain readable after init(), as the next three checks
        // show.
        ui.init();
        assertEquals("Hello there", ui.getElement("main", "title", null).getText());
        assertEquals("Main Hall", ui.getVariable("room"));
        assertEquals("main", ui.getCurrentPage());
    }

    @Test
    void buttonAndSplitPresetsRunBehindTheTab() throws Exception {
        // The page design: three buttons of one group
        Files.writeString(new File(TestServer.HOME, "data/controlui.json").toPath(), "{\"src\":{"
                + "\"b1\":{\"name\":\"b1\",\"type\":\"button\",\"group\":\"g\"},\"b2\":{\"name\":\"b2\",\"type\":\"button\",\"group\":\"g\"},"
                + "\"b3\":{\"name\":\"b3\",\"type\":\"button\",\"group\":\"g\"},\"b4\":{\"name\":\"b4\",\"type\":\"button\"}}}");
        // init() must follow the file write so the service loads this design.
        DirectorServiceManager.getInstance().getControlUIService().init();
        // In "pick", <<button_name>> is replaced by the button passed to the service.
        PresetsTest.add("pick", "set ui_button src <<button_name>> state enabled", "set ui_button src b1 state disabled");
        // What the controlUI routes call once the tab allows them
        var service = DirectorServiceManager.getInstance().getControlUIExecutionService();
        var result = new HashMap<String, Object>();
        // The result map gets an "error" key only on failure. Tracing "b2": b2 is enabled and b1
        // disabled by the second command. b3, named by no command, ends disabled because it shares
        // group g, while b4, in no group, stays enabled.
        service.executePresetCommands("pick", "b2", result);
        assertFalse(result.containsKey("error"));
        assertEquals("get ui_button src b2 enabled", TestServer.console("get ui_button src b2"));
        assertEquals("get ui_button src b1 disabled", TestServer.console("get ui_button src b1"));
        assertEquals("get ui_button src b3 disabled", TestServer.console("get ui_button src b3"));
        assertEquals("get ui_button src b4 enabled", TestServer.console("get ui_button src b4"));

        PresetsTest.add("split", "set var source <<Encoder>>", "set var display <<decoder>>");
        // Placeholders take the values passed in: <<Encoder>> becomes enc7 and <<decoder>> becomes
        // dec9. The call returns false when no command failed.
        assertFalse(service.executeSplitPresetCommands("split", "enc7", "dec9", null, result));
        assertEquals("get var source enc7", TestServer.console("get var source"));
        assertEquals("get var display dec9", TestServer.console("get var display"));
        PresetsTest.add("broken", "set var x 1", "nonsense");
        // The unparseable "nonsense" command makes the call return true and sets result
        // error=true.
        assertTrue(service.executeSplitPresetCommands("broken", "e", "d", null, result));
        assertEquals(true, result.get("error"));
        PresetsTest.add("capital", "set var word Error", "get var word");
        // Also returns true when a reply carries the word Error, as the value read back here does.
        assertTrue(service.executeSplitPresetCommands("capital", "e", "d", null, new HashMap<>()));
    }

    @Test
    void routesNamePresetsAndRunThemOnlyBehindTheTab() throws Exception {
        PresetsTest.add("tabbed", "set var tabbed yes");
        // The anonymous list route names the preset. The next three POSTs to load, execute and
        // split each get 500 with "not supported".
        assertTrue(TestServer.anonymousGet("/api/v2/public/common/presets").body().contains("\"tabbed\""));
        for (String path : new String[] { "load/tabbed", "execute/tabbed?button=b1", "split/tabbed?encoder=e&decoder=d" }) {
            HttpResponse<String> refused = TestServer.post("/api/v2/public/common/preset/" + path, "");
            assertEquals(500, refused.statusCode());
            assertEquals("not supported", refused.body());
        }
        assertEquals("not supported", TestServer.anonymousGet("/api/v2/public/common/preview/enc1").body());
        // The variable is still empty, so none of the refused requests ran the preset.
        assertEquals("get var tabbed ", TestServer.console("get var tabbed"));
    }
}
