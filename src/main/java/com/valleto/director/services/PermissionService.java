/*
 * Decides whether an encoder may be joined to a decoder, and edits the rules it uses, which live
 * in the director data held by the director data service. Device permissions are keyed by decoder
 * MAC and list the allowed encoder MACs; groups carry a join in group only flag. Each edit is
 * persisted with saveData, and the device and group edits answer with the full listing from
 * getDevicePermissions. The editing methods are synchronized on the service, so concurrent edits
 * of the lists do not interleave.
 */
package com.valleto.director.services;

import com.valleto.common.domains.CommonDirectorData;
import com.valleto.common.domains.Group;
import com.valleto.common.domains.Permission;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.rest.RestGroupPermission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which encoder may feed which decoder. A decoder with a device permission may only be joined to the
 * encoders it lists; a group whose joins are allowed in the group only lets its decoders be joined to
 * encoders of the same group. Decoders under neither rule may be joined to any encoder.
 */
public class PermissionService extends DirectorServiceBase {

    private CommonDirectorData data() {
        return getDirectorDataService().getDirectorData();
    }

    /**
     * Names are looked up first, and an unknown name on either side refuses the join. A device
     * permission whose decoder matches the MAC, ignoring case, refuses any encoder MAC missing
     * from its list. Then every group-only group of the decoder must also be a group of the
     * encoder, compared by id. Example: a decoder in groups 1 and 2, where only 2 is group-only,
     * accepts an encoder in group 2 but refuses one only in group 1.
     */
    public boolean checkIfPermitted(String encoderName, String decoderName) {
        Device encoder = getDataService().getDeviceByName(encoderName);
        Device decoder = getDataService().getDeviceByName(decoderName);
        if (encoder == null || decoder == null) {
            return false;
        }
        for (Permission permission : data().getDevicePermissions()) {
            if (Utils.checkEqualsIgnoreNullAndCase(permission.getDecoder(), decoder.getMacAddress())
                    && !Utils.containsIgnoreCase(permission.getEncoders(), encoder.getMacAddress())) {
                return false;
            }
        }
        for (Group group : decoder.getGroups()) {
            if (group.isJoinAllowInGroupOnly()
                    && encoder.getGroups().stream().noneMatch(g -> Utils.checkEquals(g.getId(), group.getId()))) {
                return false;
            }
        }
        return true;
    }

    /** The device permissions and the groups that allow joins in the group only. */
    public Object getDevicePermissions() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("devicePermissions", data().getDevicePermissions());
        List<RestGroupPermission> groupPermissions = new ArrayList<>();
        // Only groups with the flag set are listed, each entry taking the group's own id.
        for (Group group : data().getGroups()) {
            if (group.isJoinAllowInGroupOnly()) {
                RestGroupPermission permission = new RestGroupPermission();
                permission.setId(group.getId());
                RestGroup restGroup = new RestGroup();
                restGroup.setId(group.getId());
                restGroup.setName(group.getName());
                restGroup.setJoinAllowInGroupOnly(true);
                permission.setGroup(restGroup);
                groupPermissions.add(permission);
            }
        }
        map.put("groupPermissions", groupPermissions);
        return map;
    }

    /** Creates (no id) or replaces the permission of a decoder; one permission per decoder. */
    public synchronized Object saveDevicePermission(Permission permission) throws AppException {
        if (permission == null || Utils.checkNullEmpty(permission.getDecoder())) {
            throw new AppException("invalidRequest");
        }
        List<Permission> permissions = data().getDevicePermissions();
        // Removes any entry with the same id and any entry for the same decoder, ignoring case.
        // The saved permission thus becomes the only one for its decoder, even when an existing id
        // is moved to another decoder.
        permissions.removeIf(p -> Utils.checkEquals(p.getId(), permission.getId())
                || Utils.checkEqualsIgnoreNullAndCase(p.getDecoder(), permission.getDecoder()));
        // A fresh id from the data's "permission" counter is assigned only when none was given.
        if (Utils.checkNullEmpty(permission.getId())) {
            permission.setId(data().getNextId("permission"));
        }
        permissions.add(permission);
        getDirectorDataService().saveData();
        return getDevicePermissions();
    }

    public synchronized Object deletePermission(String id) {
        // The data is saved even when nothing matched; the result tells whether anything was
        // removed.
        boolean removed = data().getDevicePermissions().removeIf(p -> Utils.checkEquals(p.getId(), id));
        getDirectorDataService().saveData();
        return removed;
    }

    public Object saveGroupPermission(RestGroup restGroup) throws AppException {
        return setGroupOnly(restGroup, true);
    }

    public Object deleteGroupPermission(RestGroup restGroup) throws AppException {
        return setGroupOnly(restGroup, false);
    }

    private synchronized Object setGroupOnly(RestGroup restGroup, boolean groupOnly) throws AppException {
        // A group matches by id, or by name ignoring case only when the request has no id, since
        // && binds tighter than ||. No match throws invalidRequest. saveGroupPermission and
        // deleteGroupPermission both come here, to set or clear the flag.
        Group group = data().getGroups().stream().filter(g -> Utils.checkEquals(g.getId(), restGroup.getId())
                || Utils.checkNullEmpty(restGroup.getId()) && Utils.checkEqualsIgnoreNullAndCase(g.getName(), restGroup.getName()))
                .findFirst().orElseThrow(() -> new AppException("invalidRequest"));
        group.setJoinAllowInGroupOnly(groupOnly);
        getDirectorDataService().saveData();
        return getDevicePermissions();
    }
}
