/*
 * A mutable holder for a preset. The commands list starts empty and keeps its order. setCommands
 * keeps the caller's list.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;

/**
 * A preset: a named list of console command lines.
 */
public class Preset {

    private String name;
    /**
     * Stored apart from name. Nothing in this class keeps the two in step or requires them to
     * differ.
     */
    private String oldName;
    private List<String> commands = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }
}
