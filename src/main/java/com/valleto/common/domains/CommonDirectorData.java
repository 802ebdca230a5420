/*
 * Keeps the director's stored state in memory and hands out ids: getNextId keeps one counter per
 * type name in nextIds, and addUser draws a "user" id from it before appending. The list setters
 * replace the field with a fresh copy-on-write list built from the argument, while the settings
 * setters and setNextIds store the given object itself. Getters return the live fields, so a
 * caller that changes a returned list or map changes this object.
 */
package com.valleto.common.domains;

import com.valleto.common.domains.EventSetting;
import com.valleto.common.domains.Group;
import com.valleto.common.domains.NotificationSetting;
import com.valleto.common.domains.Permission;
import com.valleto.common.domains.PresetEvent;
import com.valleto.common.domains.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.TreeMap;

/**
 * Root object of the director's stored data: users, groups, devices, permissions, id counters and
 * settings. Every list starts empty, and every settings object starts as a new default instance.
 * Background threads iterate the lists while the API changes them, so each change makes a new copy.
 */
public class CommonDirectorData {

    private List<User> users = new CopyOnWriteArrayList<>();
    private List<Group> groups = new CopyOnWriteArrayList<>();
    private List<Map<String, Object>> devices = new CopyOnWriteArrayList<>();
    private List<Permission> devicePermissions = new CopyOnWriteArrayList<>();

    // next id, tracked separately for each object type
    private Map<String, Integer> nextIds = new TreeMap<>();
    private SecurityKey securityKey = new SecurityKey();
    private NotificationSetting notificationSetting = new NotificationSetting();
    private List<PresetEvent> presetEvents = new CopyOnWriteArrayList<>();
    private EventSetting eventSettings = new EventSetting();

    /**
     * Returns the id as a string. The first call for a type stores 1 and returns "1"; each later
     * call adds one to the stored value and returns it, so three calls for "user" yield "1", "2",
     * "3". Counters are separate per type, so "user" and "group" can both hand out "1".
     */
    public String getNextId(String type) {
        if (!this.nextIds.containsKey(type)) {
            this.nextIds.put(type, 1);
            return String.valueOf(1);
        } else {
            this.nextIds.put(type, this.nextIds.get(type) + 1);
            return String.valueOf(this.nextIds.get(type));
        }
    }

    public void addUser(User user) {
        // The id is set before the user is added, so the list never holds this user without its
        // new id; any id already on the user is replaced.
        user.setId(this.getNextId("user"));
        users.add(user);
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        // Copies the elements into a new list, so later changes to the caller's list are not seen
        // here; a null argument makes the copy constructor throw NullPointerException.
        this.users = new CopyOnWriteArrayList<>(users);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = new CopyOnWriteArrayList<>(groups);
    }

    public List<Permission> getDevicePermissions() {
        return devicePermissions;
    }

    public void setDevicePermissions(List<Permission> devicePermissions) {
        this.devicePermissions = new CopyOnWriteArrayList<>(devicePermissions);
    }

    public List<Map<String, Object>> getDevices() {
        return devices;
    }

    public void setDevices(List<Map<String, Object>> devices) {
        this.devices = new CopyOnWriteArrayList<>(devices);
    }

    public Map<String, Integer> getNextIds() {
        return nextIds;
    }

    public void setNextIds(Map<String, Integer> nextIds) {
        this.nextIds = nextIds;
    }

    public SecurityKey getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(SecurityKey securityKey) {
        this.securityKey = securityKey;
    }

    public NotificationSetting getNotificationSetting() {
        return notificationSetting;
    }

    public void setNotificationSetting(NotificationSetting notificationSetting) {
        this.notificationSetting = notificationSetting;
    }

    public List<PresetEvent> getPresetEvents() {
        return presetEvents;
    }

    public void setPresetEvents(List<PresetEvent> presetEvents) {
        this.presetEvents = new CopyOnWriteArrayList<>(presetEvents);
    }

    public EventSetting getEventSettings() {
        return eventSettings;
    }

    public void setEventSettings(EventSetting eventSettings) {
        this.eventSettings = eventSettings;
    }
}
