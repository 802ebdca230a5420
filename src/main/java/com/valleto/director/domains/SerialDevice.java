/*
 * Describes a serial device entry: identity text, a device value, a format, an outgoing data
 * string and an expected feedback string. Each of the two strings has its own pair of append
 * flags. Every field is stored as given, and the class is not `Serializable`.
 */
package com.valleto.director.domains;

public class SerialDevice {

    private String id;
    private String alias;
    private String description;
    private String deviceValue;
    private String format;
    /**
     * Outgoing data. Its Cr and Lf options are kept in `appendCrData` and `appendLfData`,
     * separately from those of `feedbackString`.
     */
    private String dataString;
    
    /**
     * Both data flags default to false. Setting one does not affect the other.
     */
    private boolean appendCrData;
    private boolean appendLfData;
    private String feedback;
    /**
     * Paired with `appendCrFeedback` and `appendLfFeedback`, which are independent of the data
     * flags above.
     */
    private String feedbackString;
    /**
     * Defaults to false, like every boolean here.
     */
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

    public String getDeviceValue() {
        return deviceValue;
    }

    public void setDeviceValue(String deviceValue) {
        this.deviceValue = deviceValue;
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
