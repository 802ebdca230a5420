/*
 * A mutable holder for the mail account. It defaults to port 25, no recipients, and both ssl and
 * startTls false. setRecipients keeps the list it is given.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;

/**
 * SMTP account that notification mails are sent from (config key "email_settings").
 */
public class EmailSettings {

    private String host;
    /**
     * Used when the stored settings give no port. A value set here is not range-checked.
     */
    private int port = 25;
    private String username;
    private String password;
    private String sender;
    private List<String> recipients = new ArrayList<>();
    /**
     * Starts false, like startTls. Nothing in this class stops both flags from being true
     * together.
     */
    private boolean ssl;
    private boolean startTls;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isStartTls() {
        return startTls;
    }

    public void setStartTls(boolean startTls) {
        this.startTls = startTls;
    }
}
