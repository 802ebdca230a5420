/*
 * Serializable summary of firmware update state for one device type. It pairs the local version
 * with the FTP version, carries flags for update, connection, rollback, license and download
 * state, and holds a rollback version. It has only getters and setters, and no logic links one
 * field to another.
 */
package com.valleto.director.rest;

import java.io.Serializable;

public class RestFirmwareUpdateDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceType;

    /**
     * Two separate strings that are never compared here; whoever fills this object decides
     * updateAvailable.
     */
    private String localVersion;
    private String ftpVersion;

    /**
     * These are Boolean wrappers, so each may be null, meaning not set, which a JSON client sees
     * differently from false.
     */
    private Boolean updateAvailable;
    private Boolean unableToConnect;
    private Boolean rollbackAvailable;
    private Boolean licenseError;

    /**
     * Set independently of rollbackAvailable, so it may hold a value while that flag is false or
     * null.
     */
    private String rollbackVersion;
    private Boolean downloadInProgress;

    public void setRollbackVersion(String rollbackVersion) {
        this.rollbackVersion = rollbackVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public String getFtpVersion() {
        return ftpVersion;
    }

    public Boolean getUpdateAvailable() {
        return updateAvailable;
    }

    public Boolean getUnableToConnect() {
        return unableToConnect;
    }

    public Boolean getRollbackAvailable() {
        return rollbackAvailable;
    }

    public Boolean getLicenseError() {
        return licenseError;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }

    public void setFtpVersion(String ftpVersion) {
        this.ftpVersion = ftpVersion;
    }

    public void setUpdateAvailable(Boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public void setUnableToConnect(Boolean unableToConnect) {
        this.unableToConnect = unableToConnect;
    }

    public void setRollbackAvailable(Boolean rollbackAvailable) {
        this.rollbackAvailable = rollbackAvailable;
    }

    public void setLicenseError(Boolean licenseError) {
        this.licenseError = licenseError;
    }

    public String getRollbackVersion() {
        return rollbackVersion;
    }

    public Boolean getDownloadInProgress() {
        return downloadInProgress;
    }

    public void setDownloadInProgress(Boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
    }
}
