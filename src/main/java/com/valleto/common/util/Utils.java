/*
 * Static helpers used across the program: null-tolerant comparisons and number parsing that fall
 * back to defaults instead of throwing, splitting and joining of delimited text, hex and version
 * conversion, JSON through one shared Jackson mapper, and file, socket and HTTP client setup. JSON
 * helpers wrap failures in the unchecked DataException, while the raw file helpers pass
 * IOException on to the caller. The only shared state is the mapper and the IP pattern, both built
 * once and never changed.
 */
package com.valleto.common.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.exceptions.DataException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers shared by every part of the program: null-safe checks, converters, JSON and file IO.
 */
public final class Utils {

    /**
     * Allows raw control characters inside JSON strings and ignores unknown properties, so extra
     * fields in stored or received JSON do not break mapping.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final Pattern IP_PATTERN = Pattern
            .compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private Utils() {
    }

    /** True for null, an empty or blank-free empty String, an empty Collection, Map or array. */
    public static boolean checkNullEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // Any other object counts as present, including the number 0; a String of only spaces is
        // not empty, because only its length is checked.
        return false;
    }

    public static boolean checkEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Compares the text forms, with null read as "". */
    public static boolean checkEqualsIgnoreNull(Object a, Object b) {
        // Null and "" count as equal, and 5 equals "5", because both sides are compared through
        // String.valueOf.
        return textOf(a).equals(textOf(b));
    }

    public static boolean checkEqualsIgnoreNullAndCase(Object a, Object b) {
        return textOf(a).equalsIgnoreCase(textOf(b));
    }

    private static String textOf(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static boolean containsIgnoreCase(List<String> list, String value) {
        // A null entry in the list matches a null or "" value; a null list gives false.
        return list != null && list.stream().anyMatch(s -> checkEqualsIgnoreNullAndCase(s, value));
    }

    public static int indexOfIgnoreCase(String text, String search) {
        // StringUtils returns -1 when either argument is null.
        return StringUtils.indexOfIgnoreCase(text, search);
    }

    public static int getInt(String value) {
        return getInt(value, 0);
    }

    /** Parses the trimmed text; def when it is null or not a number. */
    public static int getInt(String value, int def) {
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            try {
                // A decimal is truncated toward zero: "3.9" gives 3 and "-2.5" gives -2, and "1e3"
                // gives 1000.
                return (int) Double.parseDouble(value.trim());
            }
            catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public static Integer getIntegerValue(String value) {
        // Never returns null: unparsable text gives 0.
        return getInt(value, 0);
    }

    public static long getLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            // Decimals are truncated through getDouble ("2.7" gives 2), and text that is not a
            // number gives 0.
            return (long) getDouble(value);
        }
    }

    public static double getDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? 0 : Double.parseDouble(String.valueOf(value).trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Quotes are stripped first, so "\"true\"" is true; anything but "true" in any case is
        // false.
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim().replace("\"", ""));
    }

    /** Reads a raw request body such as "true" or "\"true\"". */
    public static boolean getBooleanValue(String value) {
        return getBoolean(value);
    }

    public static String getString(Object value) {
        // Null stays null instead of becoming the text "null".
        return value == null ? null : String.valueOf(value);
    }

    public static List<String> getValueAsList(String value) {
        return getValueAsList(value, ",");
    }

    public static List<String> getValueAsList(String value, String separator) {
        return getValueAsList(value, separator, false, false);
    }

    /** Splits on the literal separator; optionally trims the parts and drops empty ones. */
    public static List<String> getValueAsList(String value, String separator, boolean trim, boolean skipEmpty) {
        List<String> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        // Empty tokens between adjacent separators are kept: "a,,b" gives ["a", "", "b"].
        for (String part : StringUtils.splitByWholeSeparatorPreserveAllTokens(value, separator)) {
            String item = trim ? part.trim() : part;
            if (!(skipEmpty && item.isEmpty())) {
                list.add(item);
            }
        }
        // Trailing empty items are always removed, even without skipEmpty: "a,b," gives ["a",
        // "b"].
        while (!list.isEmpty() && list.get(list.size() - 1).isEmpty()) {
            list.remove(list.size() - 1);
        }
        return list;
    }

    public static String getTokenSeparatedString(List<String> list, String separator) {
        // A null list gives "" rather than throwing.
        return list == null ? "" : String.join(separator, list);
    }

    public static String getCommaSeparatedString(List<String> list) {
        return getTokenSeparatedString(list, ",");
    }

    /** Decodes "k1=v1;k2=v2" style text into a map of trimmed keys and values. */
    public static Map<String, String> decodeMap(String text, String keySeparator, String entrySeparator) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String entry : getValueAsList(text, entrySeparator, false, true)) {
            int index = entry.indexOf(keySeparator);
            // Entries without a key separator, or starting with it, are dropped, and a repeated
            // key keeps its last value: "a=1; b = 2;=3" with "=" and ";" gives {a=1, b=2} in input
            // order.
            if (index > 0) {
                map.put(entry.substring(0, index).trim(), entry.substring(index + keySeparator.length()).trim());
            }
        }
        return map;
    }

    /** Splits into chunks of n characters, the last one possibly shorter. */
    public static List<String> splitString(String value, int n) {
        List<String> list = new ArrayList<>();
        // Expects n > 0: "abcde" with n = 2 gives ["ab", "cd", "e"]; null or "" gives an empty
        // list.
        for (int i = 0; value != null && i < value.length(); i += n) {
            list.add(value.substring(i, Math.min(value.length(), i + n)));
        }
        return list;
    }

    public static String replace(String value, String target, String replacement) {
        return StringUtils.replace(value, target, replacement);
    }

    /** Applies backspace editing as typed on a terminal: "abc\bd" gives "abd". */
    public static String replaceBackspace(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\b') {
                // A backspace with nothing before it is ignored.
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String replaceSpaceChar(String value) {
        // Removes every whitespace character, inner ones included.
        return value == null ? null : value.replaceAll("\\s", "");
    }

    /** "1.3.7" or "v1.3.7" as a number that orders like the version. */
    public static int convertVersionToInt(String version) {
        int result = 0;
        for (String part : getValueAsList(version == null ? "" : version.replaceAll("[^0-9.]", ""), ".", true, true)) {
            // Letters are dropped, the text is split on dots and each part takes two decimal
            // places: "v1.3.7" becomes ((1 * 100) + 3) * 100 + 7 = 10307.
            result = result * 100 + getInt(part);
        }
        return result;
    }

    /** Turns hex text such as "\x48\x69" or "4869" into the characters it encodes. */
    public static String convertHexCommand(String hex) {
        // Spaces and "\x" markers are removed first, so "\x48 \x69" becomes "4869" and is then
        // read in pairs.
        return convertHexToString(hex.replace("\\x", "").replaceAll("\\s", ""));
    }

    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        // An odd last digit is skipped ("486" yields one character); a non-hex pair throws
        // NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    public static boolean isHexData(String value) {
        // Needs at least one digit, so "" is false.
        return value != null && value.matches("[0-9a-fA-F]+");
    }

    public static boolean validIpPattern(String ip) {
        return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
    }

    public static String encodeBase64(String value) {
        // Encodes the UTF-8 bytes with the standard Base64 alphabet and padding.
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String correctFileSeparator(String path) {
        // Both slash kinds become the platform separator, so stored paths work on Windows and Unix
        // alike.
        return path == null ? null : path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    }

    /** The environment variable, else the system property of that name; null if neither is set. */
    public static String getSystemEnvProperty(String name) {
        String value = System.getenv(name);
        // An environment variable set to "" counts as unset and falls through to the system
        // property.
        return checkNullEmpty(value) ? System.getProperty(name) : value;
    }

    public static String getUniqueInternalId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Part of the licence check. No decoder for registration keys exists in this program, so nothing is
     * decoded: every key yields null, which the licence check treats as an invalid key.
     */
    public static Map<String, Object> decryptRegistrationData(String regKey) {
        return null;
    }

    @SafeVarargs
    public static <T> List<T> createList(T... items) {
        // A copy in a resizable ArrayList, unlike the fixed-size list from Arrays.asList.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> T readJson(String json, Class<T> valueType) {
        // Null or "" returns null without invoking the parser.
        if (checkNullEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, valueType);
        }
        catch (Exception ex) {
            throw new DataException(ex);
        }
    }

    public static <T> T readJson(File file, Class<T> valueType) {
        try {
            // The whole file is read as UTF-8; a missing file reaches the caller as DataException,
            // not FileNotFoundException.
            return readJson(new String(readFile(file), StandardCharsets.UTF_8), valueType);
        }
        catch (IOException ex) {
            throw new DataException(ex);
        }
    }

    public static String writeJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        }
        catch (IOException ex) {
            throw new DataException(ex);
        }
    }

    public static void writeJson(File file, Object value) {
        try {
            // Overwrites the file with indented JSON.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, value);
        }
        catch (IOException ex) {
            throw new DataException(ex);
        }
    }

    public static <T> T convertValue(Object value, Class<T> type) {
        return MAPPER.convertValue(value, type);
    }

    /** A missing file throws FileNotFoundException, which callers wait on and retry. */
    public static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readInputStream(in);
        }
    }

    public static byte[] readFileLines(File file) throws IOException {
        // Returns the raw bytes, exactly as readFile does.
        return readFile(file);
    }

    public static byte[] readInputStream(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    public static void saveAsFile(File file, byte[] data) throws IOException {
        // Commons IO creates missing parent folders and replaces an existing file.
        FileUtils.writeByteArrayToFile(file, data);
    }

    public static Socket connectSocket(String ip, int port) throws IOException {
        Socket socket = new Socket();
        // Waits at most 5 seconds to connect; the caller owns the socket and must close it.
        socket.connect(new InetSocketAddress(ip, port), 5000);
        return socket;
    }

    public static HttpClient createHttpClient() {
        // 10 s to connect and 60 s per read; LaxRedirectStrategy follows redirects for POST and
        // other methods as well as GET.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(60000).build();
        return HttpClients.custom().setDefaultRequestConfig(config).setRedirectStrategy(new LaxRedirectStrategy())
                .build();
    }

    public static void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep may end early.
            Thread.currentThread().interrupt();
        }
    }

    /** Console output for the start, before LogManager has a home folder. */
    public static void logInfo(String message) {
        // Goes to standard output only, never to the log file.
        System.out.println(message);
    }
}
