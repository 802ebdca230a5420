/*
 * Mutable holder for one preset run: preset and state names, a device port, a delay, a UDP flag, a
 * running flag and two Futures for pending work. It has no logic of its own; toString prints
 * state, preset, running and delay, and leaves out the port, the UDP flag and the futures.
 */
package com.valleto.director.command;

import java.util.concurrent.Future;

public class PresetState {
  /**
   * Starts true, so a new instance counts as running until setRunning(false) is called.
   */
  private boolean running = true;
  private boolean udp;
  private String preset = "";
  private String state = "";
  /**
   * Holds -1 until a port is set.
   */
  private int devicePort = -1;
  private int delay = 0;
  private Future stateFuture;
  private Future presetFuture;
  

  public int getDevicePort() {
    return devicePort;
  }

  public void setDevicePort(int devicePort) {
    this.devicePort = devicePort;
  }

  public boolean isRunning() {
    return running;
  }

  @Override
  public String toString() {
    return "state:" + state + " preset:" + preset + " running:" + running + " delay:" + delay;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public String getPreset() {
    return preset;
  }

  public void setPreset(String preset) {
    this.preset = preset;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public int getDelay() {
    return delay;
  }

  public void setDelay(int delay) {
    this.delay = delay;
  }

  public boolean isUdp() {
    return udp;
  }

  public void setUdp(boolean isUdp) {
    this.udp = isUdp;
  }

  public Future getStateFuture() {
    return stateFuture;
  }

  public void setStateFuture(Future future) {
    this.stateFuture = future;
  }

  public Future getPresetFuture() {
    return presetFuture;
  }

  public void setPresetFuture(Future presetFuture) {
    this.presetFuture = presetFuture;
  }

}
