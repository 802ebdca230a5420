package com.valleto.common.domains;

/**
 * The controller clock: local date and time (yyyy-MM-dd HH:mm:ss), or an NTP server to follow.
 */
public class RestSystemClockInfo {

    private String dateTime;
    private boolean ntpEnabled;
    private String ntpServer;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public boolean isNtpEnabled() {
        return ntpEnabled;
    }

    public void setNtpEnabled(boolean ntpEnabled) {
        this.ntpEnabled = ntpEnabled;
    }

    public String getNtpServer() {
        return ntpServer;
    }

    public void setNtpServer(String ntpServer) {
        this.ntpServer = ntpServer;
    }
}
