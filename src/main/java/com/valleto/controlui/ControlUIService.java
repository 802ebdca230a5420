/*
 * Keeps the control UI's page elements and user variables in memory and writes both maps back to
 * two JSON files under the home directory's data folder on save. The pages map goes from page name
 * to that page's elements by element name. The synchronized methods that read the maps call load
 * first, so init runs once on first use. setVariable saves at once, while an element created by
 * getElement is written only by a later save. currentPage is held only in memory.
 */
package com.valleto.controlui;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.services.CommonAbstractService;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.controlui.domains.RestControlUIElement;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the control UI: the elements of each page (homeDir/data/controlui.json), the page shown,
 * and the user variables (homeDir/data/userVar.json).
 */
public class ControlUIService extends CommonAbstractService {

    private Map<String, Map<String, RestControlUIElement>> pages = new LinkedHashMap<>();
    private Map<String, String> variables = new LinkedHashMap<>();
    private String currentPage;
    private boolean loaded;

    private File file(String name) {
        return new File(commonServiceManager.getCommonConfigService().getHomeDir(), "data" + File.separator + name);
    }

    /** Loads the saved state; also done on first use, as the control-UI-only mode has no device fetch. */
    public synchronized void init() {
        // loaded is set before reading, so a failed read is not retried; a missing or unreadable
        // file leaves the current map, which starts empty.
        loaded = true;
        ObjectMapper mapper = new ObjectMapper();
        try {
            if (file("controlui.json").exists()) {
                // Replaces the whole pages map, so elements created before a direct call to init
                // are dropped.
                pages = mapper.readValue(file("controlui.json"),
                        new TypeReference<LinkedHashMap<String, Map<String, RestControlUIElement>>>() {
                        });
            }
            if (file("userVar.json").exists()) {
                variables = mapper.readValue(file("userVar.json"), new TypeReference<LinkedHashMap<String, String>>() {
                });
            }
        }
        catch (Exception e) {
            LogManager.logError("Error reading control UI data", e);
        }
    }

    private void load() {
        if (!loaded) {
            init();
        }
    }

    /** The element, created with the given type when the page does not hold it yet. */
    public synchronized RestControlUIElement getElement(String page, String name, String type) {
        load();
        // computeIfAbsent creates the page even for a plain lookup with null type, which
        // guarantees pages.get(page) below and in getButtonListByGroup is not null.
        RestControlUIElement element = pages.computeIfAbsent(page, p -> new LinkedHashMap<>()).get(name);
        // With type null a missing element stays null and nothing is created; a new element is not
        // written to disk until save is called.
        if (element == null && type != null) {
            element = new RestControlUIElement();
            element.setName(name);
            element.setType(type);
            pages.get(page).put(name, element);
        }
        return element;
    }

    public synchronized void save() {
        Utils.writeJson(file("controlui.json"), pages);
        Utils.writeJson(file("userVar.json"), variables);
    }

    /** The buttons of the page that share the group of the named button, that button included. */
    public synchronized List<RestControlUIElement> getButtonListByGroup(String page, String buttonName) {
        List<RestControlUIElement> list = new ArrayList<>();
        // Null type makes this a pure lookup, so asking for an unknown button never creates one; a
        // missing button or one without a group gives an empty list.
        RestControlUIElement button = getElement(page, buttonName, null);
        if (button == null || button.getGroup() == null) {
            return list;
        }
        for (RestControlUIElement element : pages.get(page).values()) {
            // The named element is part of the result only if its own type is "button", since it
            // is filtered like every other element of the page.
            if ("button".equals(element.getType()) && Utils.checkEquals(element.getGroup(), button.getGroup())) {
                list.add(element);
            }
        }
        return list;
    }

    /**
     * Not synchronized and not saved; it starts null for each instance.
     */
    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public synchronized String getVariable(String name) {
        load();
        return variables.get(name);
    }

    public synchronized void setVariable(String name, String value) {
        load();
        variables.put(name, value);
        // Every variable change rewrites both files, including controlui.json.
        save();
    }
}
