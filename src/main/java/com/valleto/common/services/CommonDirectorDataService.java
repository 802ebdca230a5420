/*
 * Holds one CommonDirectorData object in memory, which initData loads and saveData rewrites in
 * full as JSON after each mutating method. The mutators are synchronized on the service, so list
 * edits and file writes do not interleave, but the getters hand out the live lists without
 * locking. A record is updated by removing the entry with a matching id and appending the new one,
 * so an edited entry moves to the end of its list.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDirectorData;
import com.valleto.common.domains.Event;
import com.valleto.common.domains.EventSetting;
import com.valleto.common.domains.NotificationSetting;
import com.valleto.common.domains.PresetEvent;
import com.valleto.common.domains.User;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The program's stored data (users, groups, permissions, preset events, device events, notification
 * settings, security keys, device metadata), kept in homeDir/data/director_data.json and written on
 * each change. A new install gets one administrator account, "admin" with password "admin".
 */
public class CommonDirectorDataService extends CommonAbstractService {

    public static final String DEFAULT_ADMIN = "admin";

    /**
     * Starts out empty so the getters work before initData; it is replaced as a whole on load or
     * through setDirectorData.
     */
    protected CommonDirectorData directorData = new CommonDirectorData();

    /**
     * Built anew on each call from the config service's home directory, so a changed home
     * directory takes effect on the next read or save.
     */
    private File getDataFile() {
        return new File(commonServiceManager.getCommonConfigService().getHomeDir(),
                "data" + File.separator + "director_data.json");
    }

    public synchronized void initData() {
        File file = getDataFile();
        try {
            if (file.exists()) {
                // If reading throws, the catch only logs it and the empty data already in memory
                // stays; a null result is handled just below.
                directorData = Utils.readJson(file, CommonDirectorData.class);
            }
        }
        catch (Exception e) {
            LogManager.logError("Error reading " + file, e);
        }
        if (directorData == null) {
            directorData = new CommonDirectorData();
        }
        // This also applies when the file exists but lists no users. The password is stored as its
        // SHA-256 hex, which is the form CommonLoginService compares against.
        if (directorData.getUsers().isEmpty()) {
            User admin = new User();
            admin.setUsername(DEFAULT_ADMIN);
            admin.setPassword(DigestUtils.sha256Hex(DEFAULT_ADMIN));
            admin.setRole("ADMIN");
            directorData.addUser(admin);
        }
        // Always saved, which writes the file on first start and stores any admin account that was
        // added.
        saveData();
    }

    public CommonDirectorData getDirectorData() {
        return directorData;
    }

    public void setDirectorData(CommonDirectorData directorData) {
        this.directorData = directorData;
    }

    public synchronized void saveData() {
        File file = getDataFile();
        // Creates the data folder on the first save; when it already exists, mkdirs does nothing.
        file.getParentFile().mkdirs();
        Utils.writeJson(file, directorData);
    }

    public List<PresetEvent> getAllPresetEvents() {
        return directorData.getPresetEvents();
    }

    /** An id of 0 marks a new event, which gets the next id; an existing id replaces that event. */
    public synchronized PresetEvent savePresetEvent(PresetEvent event) {
        List<PresetEvent> events = directorData.getPresetEvents();
        if (event.getId() == 0) {
            // getNextId hands out a String for the "presetEvent" kind, which is parsed into the
            // long id that PresetEvent uses.
            event.setId(Long.parseLong(directorData.getNextId("presetEvent")));
            events.add(event);
        }
        else {
            // An id with no match removes nothing, and the event is still appended as a new entry
            // under that id.
            events.removeIf(e -> e.getId() == event.getId());
            events.add(event);
        }
        saveData();
        return event;
    }

    public synchronized void deletePresetEvent(String id) {
        // Compares the id as a string, so "7" matches event 7; an id that matches nothing removes
        // nothing but the data is still saved.
        directorData.getPresetEvents().removeIf(e -> Utils.checkEquals(String.valueOf(e.getId()), id));
        saveData();
    }

    public EventSetting getEventSettings() {
        return directorData.getEventSettings();
    }

    /** An event without id is new and gets the next id; otherwise it replaces the event with its id. */
    public synchronized EventSetting saveEvent(Event event) {
        List<Event> events = directorData.getEventSettings().getEventList();
        // A null id and an empty id both mean a new event.
        if (Utils.checkNullEmpty(event.getEventId())) {
            event.setEventId(directorData.getNextId("event"));
        }
        else {
            events.removeIf(e -> Utils.checkEquals(e.getEventId(), event.getEventId()));
        }
        events.add(event);
        saveData();
        // Returns the whole settings object, so the caller sees the updated list.
        return directorData.getEventSettings();
    }

    public synchronized EventSetting saveRepeatConnect(boolean repeatConnect) {
        directorData.getEventSettings().setRepeatConnect(repeatConnect);
        saveData();
        return directorData.getEventSettings();
    }

    public synchronized EventSetting deleteEvent(String eventId) {
        directorData.getEventSettings().getEventList().removeIf(e -> Utils.checkEquals(e.getEventId(), eventId));
        saveData();
        return directorData.getEventSettings();
    }

    /** The stored metadata of a device (keyed by "id", the MAC address), or null. */
    public Map getDeviceMetaDataMapByMac(String mac) {
        for (Map<String, Object> map : directorData.getDevices()) {
            // The comparison ignores case, so the letter case of the MAC passed in does not
            // matter.
            if (Utils.checkEqualsIgnoreNullAndCase(map.get("id"), mac)) {
                return map;
            }
        }
        return null;
    }

    public synchronized Map saveDeviceMetaDataMap(Map map) {
        // Drops any entry with the same "id", ignoring case, so each device keeps at most one
        // metadata map; the given map itself is the one stored.
        directorData.getDevices().removeIf(m -> Utils.checkEqualsIgnoreNullAndCase(m.get("id"), map.get("id")));
        directorData.getDevices().add(map);
        saveData();
        return map;
    }

    /** Empties the data of a feature the licence does not allow. */
    public synchronized void clearExistingData(String section) {
        // Any other section goes to default and returns without saving.
        switch (section) {
        case "scheduler":
            directorData.setPresetEvents(new ArrayList<>());
            break;
        case "permissions":
            directorData.setDevicePermissions(new ArrayList<>());
            // Clearing permissions also clears every group's join-in-group-only flag.
            directorData.getGroups().forEach(g -> g.setJoinAllowInGroupOnly(false));
            break;
        case "notifications":
            directorData.setNotificationSetting(new NotificationSetting());
            break;
        case "events":
            directorData.getEventSettings().setEventList(new ArrayList<>());
            break;
        default:
            return;
        }
        saveData();
    }
}
