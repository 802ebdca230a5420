/*
 * A mutable holder linking one decoder to a list of encoders. The list starts empty, and
 * setEncoders keeps the caller's list. Nothing here removes duplicates.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;

/**
 * The encoders a decoder may be joined to.
 */
public class Permission {

    private String id;
    private String decoder;
    private List<String> encoders = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDecoder() {
        return decoder;
    }

    public void setDecoder(String decoder) {
        this.decoder = decoder;
    }

    public List<String> getEncoders() {
        return encoders;
    }

    public void setEncoders(List<String> encoders) {
        this.encoders = encoders;
    }
}
