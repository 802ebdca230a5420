/*
 * Scope a device argument resolves to: one device, all, or a group.
 */
package com.valleto.director.command;

public enum TargetType {
  DEVICE, ALL, ALL_RX, ALL_TX, GROUP;
}
