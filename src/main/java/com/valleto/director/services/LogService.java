/*
 * Serves the director's logging settings and files: it reads and changes the log level, returns
 * the current software.log as text, and packs the log files into an in-memory zip. The level is
 * both applied to LogManager at runtime and stored in config under "logLevel", so getLogLevel
 * reads back what setLogLevel stored. Both file methods look in the "logs" folder under the
 * configured home directory.
 */
package com.valleto.director.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Class LogService.
 */
public class LogService extends DirectorServiceBase {
    /**
     * Gets the log level.
     *
     * @return the log level
     */
    public String getLogLevel() {
        // Reads the stored value rather than asking LogManager, so it reflects the last level
        // saved through setLogLevel.
        return getConfigService().getStringValue("logLevel");
    }

    /**
     * Sets the log level.
     *
     * @param logLevel the log level
     * @return the string
     */
    public String setLogLevel(String logLevel) {
        LogManager.logInfo("Setting log level to: " + logLevel);
        // The new level is applied to the running logger first and then written to config, so it
        // takes effect immediately and is also kept in config.
        LogManager.setLogLevel(logLevel);
        getConfigService().setValue("logLevel", logLevel, true);
        return logLevel;
    }

    /**
     * Gets the system log.
     *
     * @return the system log
     */
    public String getSystemLog() {
        String fileDirectory = null;

        String homeDir = getConfigService().getHomeDir();

        // Only the current software.log is read here; rotated files are reached through getLogZip.
        fileDirectory = homeDir + File.separator + "logs" + File.separator + "software.log";
        File file = new File(fileDirectory);
        if (!file.exists()) {
            LogManager.logError(fileDirectory + " logs not found.");
            // Callers get the literal string "false", not null, when the file is missing or cannot
            // be read.
            return "false";
        }

        byte[] data = null;
        if (file.exists()) {
            try {
                data = Utils.readFileLines(file);
                // The whole file is returned as a single string decoded as UTF-8.
                return new String(data, "UTF-8");
            } catch (Exception e1) {
                LogManager.logError("Log file not found.", e1);
                return "false";
            }
        }

        return "false";
    }

    public byte[] getLogZip() throws IOException {
        String fileDirectory = null;
        String homeDir = getConfigService().getHomeDir();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);

        try {

            fileDirectory = homeDir + File.separator + "logs" + File.separator;
            String name = "software";
            File folder = new File(fileDirectory);
            // If the logs folder does not exist, listFiles returns null and the resulting
            // exception is logged by the catch below.
            List<File> listOfFiles = new ArrayList<>(Arrays.asList(folder.listFiles()));
            for (File f : listOfFiles) {
                // Any file whose name contains "software" is included, e.g. software.log and a
                // rotated software.log.1, each stored under its bare file name.
                if (f.exists() && f.getName().contains(name)) {
                    ZipEntry ze = new ZipEntry(f.getName());
                    zos.putNextEntry(ze);
                    try (FileInputStream fstream = new FileInputStream(f.getAbsolutePath())) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read signals end of file.
                        while ((len = fstream.read(buffer)) > 0)
                            zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
            zos.close();
        } catch (Exception e1) {
            // On failure the error is only logged; the method still returns whatever bytes the zip
            // stream has produced.
            LogManager.logError("Error creating zip", e1);
        } finally {
            zos.close();
        }

        return baos.toByteArray();
    }

}
