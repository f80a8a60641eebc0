/*
 * Mutable record for one file in a download configuration: its name, an md5 string, a size held in
 * a long and a schema version string, all set by the constructor and each changeable through its
 * own setter.
 */
package edu.byu.scriptures.download.config;

class ConfigEntry {

    private String mFilename;
    private String mMd5Hash;
    private long mFilesize;
    private String mSchema;

    /**
     * Stores the values as given with no checks, so nulls and negative sizes are kept.
     */
    public ConfigEntry(String filename, String md5, long filesize, String schemaVersion) {
        mFilename = filename;
        mMd5Hash = md5;
        mFilesize = filesize;
        mSchema = schemaVersion;
    }

    public String getMd5() {
        return mMd5Hash;
    }

    public long getSize() {
        return mFilesize;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getSchemaVersion() { return mSchema; }


    public void setMd5(String md5Hash) {
        mMd5Hash = md5Hash;
    }

    public void setSize(long filesize) {
        mFilesize = filesize;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setSchemaVersion(String schemaVersion) { mSchema = schemaVersion; }

}
