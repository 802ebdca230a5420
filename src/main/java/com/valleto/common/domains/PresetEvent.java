/*
 * A mutable holder for one scheduled preset. Its id is a long that defaults to 0, priority
 * defaults to 0, and state defaults to true. No setter checks its value, and time is stored as an
 * unchecked string.
 */
package com.valleto.common.domains;

import java.util.Set;
import java.util.TreeSet;

/**
 * A scheduled preset: at a time of day on chosen days, repeated at an interval, or at start.
 */
public class PresetEvent extends AllEvents {

    private long id;
    private String name;
    private String presetName;
    private int priority;
    private String time;
    /**
     * A TreeSet keeps the days sorted and drops repeats. For example, adding 5, 1 and 5 leaves [1,
     * 5]. setDays keeps the set it is given, which need not be sorted.
     */
    private Set<Integer> days = new TreeSet<>();
    /**
     * interval and onStartup are separate flags. Nothing here stops both, or neither, from being
     * true.
     */
    private boolean interval;
    private boolean onStartup;
    private boolean state = true;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPresetName() {
        return presetName;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Set<Integer> getDays() {
        return days;
    }

    public void setDays(Set<Integer> days) {
        this.days = days;
    }

    public boolean isInterval() {
        return interval;
    }

    public void setInterval(boolean interval) {
        this.interval = interval;
    }

    public boolean isOnStartup() {
        return onStartup;
    }

    public void setOnStartup(boolean onStartup) {
        this.onStartup = onStartup;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
