/*
 * Plain bean for one control UI element, written to and read from JSON by ControlUIService through
 * its getters and setters.
 */
package com.valleto.controlui.domains;

/**
 * An element of a control UI page: a button, label, slider or image, with its current state.
 */
public class RestControlUIElement {

    private String name;
    private String type;
    private String group;
    /**
     * A new element starts with state "enabled" while name, type, group, text and value start
     * null; ControlUIService sets name and type on creation and groups buttons by type "button"
     * and group.
     */
    private String state = "enabled";
    private String text;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
