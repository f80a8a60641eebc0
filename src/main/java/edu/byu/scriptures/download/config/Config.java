/*
 * Holds a download configuration: a version string, one ConfigFile, and a list of ConfigEntry
 * items whose sizes getSize adds up.
 */
package edu.byu.scriptures.download.config;

import java.util.ArrayList;
import java.util.List;

class Config {

    private ConfigFile downloadFile;
    private String version;
    private List<ConfigEntry> entries = new ArrayList<>();

    /**
     * Sums every entry's size in a long, so an empty list gives 0 and entries sized 100 and 250
     * give 350.
     */
    public long getSize() {

        long size = 0;
        for (ConfigEntry entry : entries) {
            size += entry.getSize();
        }
        return size;
    }

    public String getVersion() {

        return version;
    }

    public ConfigFile getDownloadFile() {

        return downloadFile;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in getSize.
     */
    public List<ConfigEntry> getEntries() {

        return entries;
    }

    public void setVersion(String version) {

        this.version = version;
    }

    void setDownloadFile(ConfigFile downloadFile) {

        this.downloadFile = downloadFile;
    }

    public void setEntries(List<ConfigEntry> entries) {

        this.entries = entries;
    }
}
