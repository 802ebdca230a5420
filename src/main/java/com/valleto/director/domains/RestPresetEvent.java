/*
 * Describes one scheduled preset event: a name, a time string, a set of day numbers, the preset to
 * run, and flags for startup, interval and state. Unlike its sibling REST types, it is not
 * `Serializable`.
 */
package com.valleto.director.domains;

import java.util.Set;

public class RestPresetEvent {
	private String id;
	private String name;
	/**
	 * Stored as a plain string. No time format is parsed or checked here.
	 */
	private String time;
	/**
	 * Null until set. A `Set` keeps each day number at most once.
	 */
	private Set<Integer> days;
	private String presetName;
	private boolean onStartup;
	private boolean interval;
	private boolean state;
	/**
	 * Has package access, so classes in this package can read or write it without going through
	 * the accessors. It defaults to 0.
	 */
	int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isInterval() {
		return interval;
	}

	public void setInterval(boolean interval) {
		this.interval = interval;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getPresetName() {
		return presetName;
	}

	public void setPresetName(String presetName) {
		this.presetName = presetName;
	}

	public boolean isOnStartup() {
		return onStartup;
	}

	public void setOnStartup(boolean onStartup) {
		this.onStartup = onStartup;
	}
}
