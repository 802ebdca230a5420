/*
 * Describes a TCP device entry: identity text, a target address and port, a disconnect flag, a
 * format, and outgoing data and feedback strings, each with its own pair of append flags. Every
 * field is stored as given with no validation, and the class is not `Serializable`.
 */
package com.valleto.director.domains;

public class TcpDevice {

    private String id;
    private String alias;
    private String description;
    /**
     * Held as a string, with no parsing or resolution here.
     */
    private String address;
    /**
     * Defaults to 0, and any `int` is accepted. Values outside 0 to 65535, the range of TCP ports,
     * are not rejected here.
     */
    private int port;
    /**
     * Defaults to false until `setDisconnect(true)` is called.
     */
    private boolean disconnect;
    private String format;
    /**
     * Outgoing data. Its Cr and Lf options live in `appendCrData` and `appendLfData`.
     */
    private String dataString;
    
    /**
     * The data flags and the feedback flags are four independent booleans, all false by default.
     */
    private boolean appendCrData;
    private boolean appendLfData;
    private String feedback;
    /**
     * Paired with `appendCrFeedback` and `appendLfFeedback`, not with the data flags.
     */
    private String feedbackString;
    private boolean appendCrFeedback;
    private boolean appendLfFeedback;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    /**
     * Stores the port unchecked, so 0 or a negative value is kept as is.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public boolean isDisconnect() {
        return disconnect;
    }

    public void setDisconnect(boolean disconnect) {
        this.disconnect = disconnect;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public boolean isAppendCrData() {
        return appendCrData;
    }

    public void setAppendCrData(boolean appendCrData) {
        this.appendCrData = appendCrData;
    }

    public boolean isAppendLfData() {
        return appendLfData;
    }

    public void setAppendLfData(boolean appendLfData) {
        this.appendLfData = appendLfData;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getFeedbackString() {
        return feedbackString;
    }

    public void setFeedbackString(String feedbackString) {
        this.feedbackString = feedbackString;
    }

    public boolean isAppendCrFeedback() {
        return appendCrFeedback;
    }

    public void setAppendCrFeedback(boolean appendCrFeedback) {
        this.appendCrFeedback = appendCrFeedback;
    }

    public boolean isAppendLfFeedback() {
        return appendLfFeedback;
    }

    public void setAppendLfFeedback(boolean appendLfFeedback) {
        this.appendLfFeedback = appendLfFeedback;
    }
}
