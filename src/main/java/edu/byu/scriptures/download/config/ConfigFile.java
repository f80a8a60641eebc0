/*
 * Mutable record of a source file's name, md5 string and size; the constructor stores the three
 * values unchecked, and each has a getter and a setter.
 */
package edu.byu.scriptures.download.config;

public class ConfigFile {

    private String mSourceFilename;
    private String mMd5Hash;
    /**
     * Held as a long, so sizes beyond the int range fit.
     */
    private long mFilesize;

    public ConfigFile(String srcFilename, String md5, long filesize) {
        mSourceFilename = srcFilename;
        mMd5Hash = md5;
        mFilesize = filesize;
    }

    public long getFilesize() {
        return mFilesize;
    }

    public String getMd5Hash() {
        return mMd5Hash;
    }

    public String getSourceFilename() {
        return mSourceFilename;
    }

    public void setFilesize(long filesize) {
        mFilesize = filesize;
    }

    public void setMd5Hash(String md5Hash) {
        mMd5Hash = md5Hash;
    }

    public void setSourceFilename(String sourceFilename) {
        mSourceFilename = sourceFilename;
    }
}
