package com.valleto.director.enums;

/**
 * Represents an update status
 */
public enum UpdateStatus {
    ALLOW,
    BLOCK,
    /**
     * FILE_NOT_FOUND is a third outcome, separate from ALLOW and BLOCK.
     */
    FILE_NOT_FOUND
}
