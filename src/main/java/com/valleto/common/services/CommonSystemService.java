package com.valleto.common.services;

import com.valleto.common.domains.RestSystemClockInfo;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * The controller clock, read and set through the OS scripts named by the config keys "ntp" (prints
 * the NTP server in use, nothing when NTP is off), "setNtp" (arg: server, empty to turn NTP off) and
 * "setTime" (arg: "yyyy-MM-dd HH:mm:ss").
 */
public class CommonSystemService extends CommonAbstractService {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public Object getCurrentTime() throws IOException {
        RestSystemClockInfo info = new RestSystemClockInfo();
        info.setDateTime(new SimpleDateFormat(FORMAT).format(new Date()));
        String server = runScript("ntp").trim();
        info.setNtpEnabled(!server.isEmpty());
        info.setNtpServer(server.isEmpty() ? null : server);
        return info;
    }

    public Object updateCurrentTime(RestSystemClockInfo info) throws IOException {
        if (info.isNtpEnabled()) {
            runScript("setNtp", Utils.checkNullEmpty(info.getNtpServer()) ? "" : info.getNtpServer());
        }
        else {
            runScript("setNtp", "");
            runScript("setTime", info.getDateTime());
        }
        return getCurrentTime();
    }

    private String runScript(String key, String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = commonServiceManager.getCommonConfigService().getStringValue(key);
        System.arraycopy(args, 0, command, 1, args.length);
        LogManager.logInfo("Running " + String.join(" ", command));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        try {
            process.waitFor();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }
}
