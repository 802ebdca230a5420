package com.valleto.common.util;

/**
 * Conversions between plain text and the "\xNN" hex notation used in serial, IR and TCP commands.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /** Resolves every "\xNN" escape to its character; an escape that is not two hex digits gives "". */
    public static String toPureStr(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < value.length()) {
            if (value.startsWith("\\x", i)) {
                if (i + 4 > value.length() || !isHexData(value.substring(i + 2, i + 4))) {
                    return "";
                }
                sb.append((char) Integer.parseInt(value.substring(i + 2, i + 4), 16));
                i += 4;
            }
            else {
                sb.append(value.charAt(i++));
            }
        }
        return sb.toString();
    }

    /** Writes each character as "\xNN", optionally followed by carriage return and line feed. */
    public static String asciiToHex(String value, boolean appendCr, boolean appendLf) {
        StringBuilder sb = new StringBuilder();
        for (char c : (value == null ? "" : value).toCharArray()) {
            sb.append(String.format("\\x%02X", (int) c & 0xFF));
        }
        if (appendCr) {
            sb.append("\\x0D");
        }
        if (appendLf) {
            sb.append("\\x0A");
        }
        return sb.toString();
    }

    /** Keeps printable ASCII and writes every other character as "\xNN". */
    public static String escapeNonPrintable(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c >= 0x20 && c < 0x7F) {
                sb.append(c);
            }
            else {
                sb.append(String.format("\\x%02X", (int) c & 0xFF));
            }
        }
        return sb.toString();
    }

    /** The reply equals the expected text, which may be written in hex notation. */
    public static boolean isEquals(String data, String compare) {
        return data != null && compare != null && (data.equals(compare) || data.equals(toPureStr(compare)));
    }

    public static boolean isContains(String data, String compare) {
        if (data == null || compare == null) {
            return false;
        }
        String pure = toPureStr(compare);
        return data.contains(compare) || (!pure.isEmpty() && data.contains(pure));
    }

    public static boolean isHexData(String value) {
        return Utils.isHexData(value);
    }
}
