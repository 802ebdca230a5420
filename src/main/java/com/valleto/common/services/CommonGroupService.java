/*
 * Builds the REST view of each group by scanning all devices for those whose groups carry the
 * group id. Changes are saved in two steps: first the group record in the director data, then each
 * device's metadata "groups" list through setMembers. For each changed device, setMembers saves
 * the metadata and asks the data helper to update that device from it. save and delete are
 * synchronized on this service; names are compared ignoring case, ids exactly.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.domains.Group;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import spark.Request;

/**
 * Device groups. Members are kept in each device's metadata ("groups": group ids); icons are files under
 * homeDir/systemicons/group/{sourceicon,displayicon,colored}.
 */
public class CommonGroupService extends CommonAbstractService {

    private File iconDir(String name) {
        return new File(commonServiceManager.getCommonConfigService().getHomeDir(),
                "systemicons" + File.separator + "group" + File.separator + name);
    }

    private List<Group> groups() {
        return commonServiceManager.getCommonDirectorDataService().getDirectorData().getGroups();
    }

    public Map<String, List<String>> loadIcons() {
        Map<String, List<String>> icons = new LinkedHashMap<>();
        icons.put("source", listIcons("sourceicon"));
        icons.put("display", listIcons("displayicon"));
        return icons;
    }

    private List<String> listIcons(String dir) {
        // File.list returns null when the folder is missing or cannot be read, which gives an
        // empty list; sorting makes the order independent of the file system.
        String[] names = iconDir(dir).list();
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        list.sort(String::compareTo);
        return list;
    }

    public Object getIcons() {
        return loadIcons();
    }

    public byte[] fetchGroupIcon(String fileName) throws IOException {
        for (String dir : new String[] { "sourceicon", "displayicon", "colored" }) {
            // Only the last part of the path in fileName is used, so "a/x.png" looks for x.png;
            // the folders are tried in order and the first match wins.
            File file = new File(iconDir(dir), new File(fileName).getName());
            if (file.isFile()) {
                return Utils.readFile(file);
            }
        }
        LogManager.logError("Group icon not found: " + fileName);
        // A missing icon gives an empty array rather than an exception.
        return new byte[0];
    }

    public Object getGroupNames(Request req) {
        return groups().stream().map(Group::getName).collect(Collectors.toList());
    }

    public List<RestGroup> getGroups(Request req) {
        List<RestGroup> list = new ArrayList<>();
        for (Group group : groups()) {
            list.add(toRestGroup(group));
        }
        return list;
    }

    public Group getGroupByName(String name) {
        return groups().stream().filter(g -> Utils.checkEqualsIgnoreNullAndCase(g.getName(), name)).findFirst()
                .orElse(null);
    }

    protected RestGroup toRestGroup(Group group) {
        RestGroup rest = new RestGroup();
        rest.setId(group.getId());
        rest.setName(group.getName());
        rest.setIcon(group.getIcon());
        rest.setJoinAllowInGroupOnly(group.isJoinAllowInGroupOnly());
        rest.setDeviceSelectionType(group.getDeviceSelectionType());
        for (CommonDevice device : commonServiceManager.getCommonDataHelperService().getDevices()) {
            // A device is listed when any of its groups has this group's id.
            if (device.getGroups().stream().anyMatch(g -> Utils.checkEquals(g.getId(), group.getId()))) {
                rest.getDevices().add(device.getMacAddress());
            }
        }
        return rest;
    }

    /** Creates the group when it has no id, else updates it; the devices listed become its members. */
    public synchronized RestGroup save(RestGroup restGroup) throws AppException {
        if (restGroup == null || Utils.checkNullEmpty(restGroup.getName())) {
            throw new AppException("invalidRequest");
        }
        Group existing = getGroupByName(restGroup.getName());
        // A name held by another group is rejected, and so is a name that matches ignoring case
        // ("Lobby" clashes with "lobby"). Keeping a group's own name passes because the ids match.
        // A new group has no id, so any existing name is rejected.
        if (existing != null && !Utils.checkEquals(existing.getId(), restGroup.getId())) {
            throw new AppException("duplicateGroupName");
        }
        Group group;
        if (Utils.checkNullEmpty(restGroup.getId())) {
            group = new Group();
            // The new group gets the next "group" id and is added to the list at once; its fields
            // are set just below.
            group.setId(commonServiceManager.getCommonDirectorDataService().getDirectorData().getNextId("group"));
            groups().add(group);
        }
        else {
            // An unknown id is rejected rather than created.
            group = groups().stream().filter(g -> Utils.checkEquals(g.getId(), restGroup.getId())).findFirst()
                    .orElseThrow(() -> new AppException("invalidRequest"));
        }
        group.setName(restGroup.getName());
        group.setIcon(restGroup.getIcon());
        group.setJoinAllowInGroupOnly(restGroup.isJoinAllowInGroupOnly());
        group.setDeviceSelectionType(restGroup.getDeviceSelectionType());
        // The group record is saved before its members, so it is already stored when setMembers
        // runs.
        commonServiceManager.getCommonDirectorDataService().saveData();
        // A null device list leaves membership as it is; an empty list removes every device from
        // the group.
        if (restGroup.getDevices() != null) {
            setMembers(group.getId(), restGroup.getDevices());
        }
        return toRestGroup(group);
    }

    public synchronized Object delete(String groupId) {
        // Members are cleared even when no group had this id; the result tells whether one was
        // removed.
        boolean removed = groups().removeIf(g -> Utils.checkEquals(g.getId(), groupId));
        commonServiceManager.getCommonDirectorDataService().saveData();
        setMembers(groupId, new ArrayList<>());
        return removed;
    }

    /** Puts the group id into the metadata of exactly the given devices, and updates those devices. */
    private void setMembers(String groupId, List<String> macs) {
        CommonDirectorDataService data = commonServiceManager.getCommonDirectorDataService();
        for (CommonDevice device : commonServiceManager.getCommonDataHelperService().getDevices()) {
            String mac = device.getMacAddress();
            Map meta = data.getDeviceMetaDataMapByMac(mac);
            // Works on a copy of the stored list, so the stored metadata changes only through
            // saveDeviceMetaDataMap below.
            List<String> ids = meta == null || meta.get("groups") == null ? new ArrayList<>()
                    : new ArrayList<>((List<String>) meta.get("groups"));
            // MACs in the request are compared ignoring case.
            boolean member = Utils.containsIgnoreCase(macs, mac);
            // Devices whose membership already matches are skipped, so only changed devices are
            // saved and updated. Example with group 5 and macs [A]: device A without 5 gets 5;
            // device B with 5 loses it; device C without 5 is left alone.
            if (member == ids.contains(groupId)) {
                continue;
            }
            if (member) {
                ids.add(groupId);
            }
            else {
                ids.remove(groupId);
            }
            Map<String, Object> newMeta = meta == null ? new LinkedHashMap<>() : new LinkedHashMap<>(meta);
            // A device without metadata gets a new map with its MAC under "id", the key that
            // getDeviceMetaDataMapByMac searches.
            newMeta.put("id", mac);
            newMeta.put("groups", ids);
            data.saveDeviceMetaDataMap(newMeta);
            commonServiceManager.getCommonDataHelperService().updateDeviceWithDeviceMetaData(mac);
        }
    }
}
