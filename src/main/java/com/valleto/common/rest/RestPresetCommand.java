package com.valleto.common.rest;

/**
 * A request to run a saved preset by name, or edited command lines.
 */
public class RestPresetCommand {

    private String name;
    private String command;
    private String section;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }
}
