package com.valleto.common.domains;

/**
 * Common type of device events and scheduled preset events.
 */
public abstract class AllEvents {
}
