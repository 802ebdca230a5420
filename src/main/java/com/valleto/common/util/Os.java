package com.valleto.common.util;

import java.util.Locale;

/**
 * Tells which operating system family the program runs on.
 */
public final class Os {

    private Os() {
    }

    /** "windows", "mac" or "unix". */
    public static boolean isFamily(String family) {
        String name = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        switch (family.toLowerCase(Locale.ENGLISH)) {
        case "windows":
            return name.contains("windows");
        case "mac":
            return name.contains("mac");
        case "unix":
            return !name.contains("windows");
        default:
            return false;
        }
    }
}
