/*
 * Writes timestamped log lines to standard output and to a file under the configured home folder.
 * initialize() fills the static file, level and console flag from the configuration service and is
 * safe to repeat: until a home folder is known, logFile stays null and lines reach only the
 * console. Every public log method goes through the synchronized write(), which filters by level,
 * appends any stack trace, rolls the file when it is too large and appends the line.
 */
package com.valleto.common.util;

import com.valleto.common.services.CommonConfigService;
import com.valleto.common.services.CommonServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The program's log: homeDir/logs/software.log (rolled to software.log.1 past 5 MB), and the console
 * while config "logConsole" is true. Levels follow log4j names; "logLevel" sets the lowest one written.
 */
public final class LogManager {

    /**
     * The list order is the ranking: a name's index is compared with level, so with "WARN" (index
     * 4) chosen, DEBUG (2) and INFO (3) lines are dropped.
     */
    private static final List<String> LEVELS = Arrays.asList("ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR",
            "FATAL", "OFF");
    /**
     * The size is checked before each append, so the file can pass 5,242,880 bytes by the length
     * of one line.
     */
    private static final long MAX_SIZE = 5L * 1024 * 1024;

    private static File logFile;
    /**
     * Index into LEVELS; 0 (ALL) lets every line through until a configured level is applied.
     */
    private static int level = 0;
    private static boolean console = true;

    private LogManager() {
    }

    /** Called again once config.json is loaded, so it only reads what is already known. */
    public static synchronized void initialize() {
        CommonServiceManager manager = CommonServiceManager.getInstance();
        CommonConfigService config = manager == null ? null : manager.getCommonConfigService();
        if (config == null || config.getHomeDir() == null) {
            return;
        }
        File dir = new File(config.getHomeDir(), "logs");
        dir.mkdirs();
        logFile = new File(dir, "software.log");
        if (config.getConfigMap() != null) {
            setLogLevel(config.getStringValue("logLevel"));
            // Only the exact text "false" (any case) turns the console off, so a missing value
            // leaves it on.
            console = !"false".equalsIgnoreCase(config.getStringValue("logConsole"));
        }
    }

    public static void setLogLevel(String name) {
        // Surrounding spaces and case are ignored (" warn " gives 4); a null or unknown name falls
        // back to 0, which writes everything.
        int index = name == null ? -1 : LEVELS.indexOf(name.trim().toUpperCase());
        level = index < 0 ? 0 : index;
    }

    public static void logDebug(String message) {
        write("DEBUG", message, null);
    }

    public static void logDebug(String message, Throwable t) {
        write("DEBUG", message, t);
    }

    public static void logInfo(String message) {
        write("INFO", message, null);
    }

    public static void logError(String message) {
        write("ERROR", message, null);
    }

    public static void logError(String message, Throwable t) {
        write("ERROR", message, t);
    }

    private static synchronized void write(String levelName, String message, Throwable t) {
        if (LEVELS.indexOf(levelName) < level) {
            return;
        }
        // Each line holds the timestamp to the millisecond, the level, the thread name in
        // brackets, the message and the platform line separator.
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()))
                .append(' ').append(levelName).append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(message).append(System.lineSeparator());
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            line.append(sw);
        }
        if (console) {
            System.out.print(line);
        }
        if (logFile != null) {
            try {
                // Rolling deletes any earlier ".1" file and renames the current log to it, so one
                // backup is kept and the next write starts a new file.
                if (logFile.length() > MAX_SIZE) {
                    File old = new File(logFile.getPath() + ".1");
                    old.delete();
                    logFile.renameTo(old);
                }
                // Opened in append mode and closed after every line.
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.write(line.toString());
                }
            }
            catch (IOException e) {
                // Write failures are reported on standard error and not thrown, so logging never
                // fails the caller.
                System.err.println("Cannot write log: " + e.getMessage());
            }
        }
    }
}
