/*
 * Adds a group id, held as a string, to the fields inherited from AbstractDomain.
 */
package com.valleto.director.domains;

public class GroupPermission extends AbstractDomain {

    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
