/*
 * Handles console commands for the control UI, reading the token array and command text it
 * inherits, and records each command with the analytics service before parsing it. The second
 * token picks the branch: "var" reads or writes a named variable, "ui_page" switches the current
 * page, and every other kind looks up one element by page and name, then reports it or changes it.
 * Only an element "set" ends with ui.save(). Each reply starts with the first two tokens, for
 * example "set ui_label", and ends with a value, "success", "incomplete" or "error [not found]".
 */
package com.valleto.common.telnet.command;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.controlui.ControlUIService;
import com.valleto.controlui.domains.RestControlUIElement;

import java.util.Arrays;

/**
 * Console commands of the control UI:
 * set|get ui_button &lt;page&gt; &lt;button&gt; [state enabled|disabled | text &lt;text&gt;],
 * set ui_label &lt;page&gt; &lt;label&gt; &lt;text&gt;, set|get ui_slider &lt;page&gt; &lt;slider&gt; [value],
 * set ui_image &lt;page&gt; &lt;image&gt; &lt;file&gt;, set ui_page &lt;page&gt;,
 * set|get ui &lt;page&gt; &lt;element&gt; [value], set|get var &lt;name&gt; [value].
 */
public class ControlUICommandHandler extends CommonCommandHandler {

    @Override
    public String handle() {
        CommonServiceManager manager = CommonServiceManager.getInstance();
        ControlUIService ui = manager.getControlUIService();
        manager.getControlUIAnalyticsService().record(command);
        String[] t = tokens;
        boolean set = "set".equalsIgnoreCase(t[0]);
        String what = t.length > 1 ? t[1].toLowerCase() : "";
        String prefix = t[0] + " " + t[1];
        if ("var".equals(what)) {
            // A get needs only the name ("get var x", 3 tokens), while a set also needs a value
            // ("set var x on", 4 tokens).
            if (t.length < 3 || set && t.length < 4) {
                return prefix + " incomplete";
            }
            if (set) {
                // The value is rebuilt from every token after the name, so a value containing
                // spaces reaches the variable as one string.
                ui.setVariable(t[2], String.join(" ", Arrays.copyOfRange(t, 3, t.length)));
                return prefix + " " + t[2] + " success";
            }
            String value = ui.getVariable(t[2]);
            return prefix + " " + t[2] + " " + (value == null ? "" : value);
        }
        if ("ui_page".equals(what)) {
            // There is no "get ui_page": a get of the page always answers "incomplete".
            if (!set || t.length < 3) {
                return prefix + " incomplete";
            }
            ui.setCurrentPage(t[2]);
            return prefix + " " + t[2] + " success";
        }
        // Element commands need a page and an element name (4 tokens); a set also needs at least
        // one value token (5).
        if (t.length < 4 || set && t.length < 5) {
            return prefix + " incomplete";
        }
        // "ui_button" gives "button" and "ui_slider" gives "slider"; the generic "ui" form gives
        // null.
        String type = what.startsWith("ui_") ? what.substring(3) : null;
        // The element type is passed only on a set, where the generic "ui" form becomes "element";
        // a get passes null.
        RestControlUIElement element = ui.getElement(t[2], t[3], set ? (type == null ? "element" : type) : null);
        String name = prefix + " " + t[2] + " " + t[3];
        if (element == null) {
            return name + " error [not found]";
        }
        if (!set) {
            // A button reports its state, and every other element reports its value, with null
            // shown as "".
            return name + " " + ("button".equals(type) ? element.getState()
                    : element.getValue() == null ? "" : element.getValue());
        }
        String value = String.join(" ", Arrays.copyOfRange(t, 4, t.length));
        // "set ui_button p b state Enabled" sets the state "enabled"; a button set with neither
        // keyword falls through to setValue with the whole remaining text.
        if ("button".equals(type) && t.length > 5 && "state".equalsIgnoreCase(t[4])) {
            element.setState(t[5].toLowerCase());
        }
        else if ("button".equals(type) && t.length > 5 && "text".equalsIgnoreCase(t[4])) {
            element.setText(String.join(" ", Arrays.copyOfRange(t, 5, t.length)));
        }
        else if ("label".equals(type)) {
            element.setText(value);
        }
        else {
            element.setValue(value);
        }
        // Only element changes are saved here; variables and page switches return without a save.
        ui.save();
        return name + " success";
    }
}
