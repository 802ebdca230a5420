/*
 * Extends `Properties` so that lookups fall back to lower-case and then upper-case forms of a
 * missing key, and so that properties can be loaded straight from a string.
 */
package com.valleto.director.domains;

import com.valleto.common.util.LogManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class ThunderProperties extends Properties {

    @Override
    public String getProperty(String key) {
        // Lookup order is exact key, then lower case, then upper case. For example, "Host" stored
        // as "HOST" misses twice and hits on the third try. A stored key in mixed case, such as
        // "HostName", is found only by its exact spelling.
        String value = super.getProperty(key);

        if (value == null) {
            value = super.getProperty(key.toLowerCase());
            if (value == null) {
                value = super.getProperty(key.toUpperCase());
            }
        }

        return value;
    }

    /**
     * Null data is skipped silently. Loaded keys are added to the existing entries, and a key that
     * already exists is overwritten.
     */
    public void loadData(String data) {
        if (data != null) {
            try {
                super.load(new StringReader(data));
            } catch (IOException e) {
                // The `IOException` is logged but not rethrown, so callers get no signal that
                // loading failed.
                LogManager.logError("Error while reading properties data", e);
            }
        }
    }

}
