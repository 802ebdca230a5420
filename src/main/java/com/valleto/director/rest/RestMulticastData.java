/*
 * Serializable settings for multicast addressing: a range start and a flag for a different IP
 * prefix.
 */
package com.valleto.director.rest;

import java.io.Serializable;

public class RestMulticastData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, whereas differentIPPrefix always has a value and starts false.
     */
    private Integer multicastRangeStart;
    private boolean differentIPPrefix = false;

    public Integer getMulticastRangeStart() {
        return multicastRangeStart;
    }

    public boolean isDifferentIPPrefix() {
        return differentIPPrefix;
    }

    public void setMulticastRangeStart(Integer multicastRangeStart) {
        this.multicastRangeStart = multicastRangeStart;
    }

    public void setDifferentIPPrefix(boolean differentIPPrefix) {
        this.differentIPPrefix = differentIPPrefix;
    }
}
