/*
 * Pairs an integer version, starting at 0, with a file string; nothing here checks either value.
 */
package com.valleto.director.domains;

public class PatchData {

    private int version;
    private String file;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
