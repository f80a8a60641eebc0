/*
 * Immutable bundle of per-language release values, all set once by the constructor. The config
 * address and the database and zip file names are built by joining a fixed prefix, the language
 * suffix, a dot, a version number and an extension, while the Lucene directory name uses only its
 * prefix and the suffix. getFreeSpaceMinimumThreshold adds three stored lengths to a fixed margin.
 */
package edu.byu.scriptures.model;

/**
 * Contains information needed to load or save app data.
 *
 * The supplied data consists of RELEASE INFORMATION
 * which helps the app manage database and Lucene search
 * files.
 */
public class ConfigurationConstants {

    private final int mCoreDatabaseVersion;
    private final long mCoreDatabaseFilelength;
    private final int mContentDatabaseVersion;
    private final long mContentDatabaseFilelength;
    private final long mZipFilelength;
    private final String mZipMd5Hash;
    private final long mLuceneSize;
    private final String mLanguageSuffix;

    /**
     * Margin of 102400 added to the free-space threshold on top of the summed file lengths.
     */
    private static final int EXTRA_BUFFER_LENGTH = 100*1024;

    public ConfigurationConstants(int coreDatabaseVersion,
                                  long coreDatabaseFilelength,
                                  int contentDatabaseVersion,
                                  long contentDatabaseFilelength,
                                  long zipFilelength,
                                  String zipFileHash,
                                  long luceneSize,
                                  String languageSuffix) {

        mCoreDatabaseVersion        = coreDatabaseVersion;
        mCoreDatabaseFilelength     = coreDatabaseFilelength;
        mContentDatabaseVersion     = contentDatabaseVersion;
        mContentDatabaseFilelength  = contentDatabaseFilelength;
        mZipFilelength              = zipFilelength;
        mZipMd5Hash                 = zipFileHash;
        mLuceneSize                 = luceneSize;
        mLanguageSuffix             = languageSuffix;
    }

    /**
     * Joins a fixed base address, the language suffix, a dot, the core version and .config; suffix
     * "-es" with version 53 gives a name ending in sci-es.53.config.
     */
    public String getConfigurationUrl() {
        return "https://downloads.example/sci" + mLanguageSuffix + "." + mCoreDatabaseVersion + ".config";
    }

    public long getContentDatabaseFilelength() {
        return mContentDatabaseFilelength;
    }

    /**
     * With suffix "" and content version 53 this gives content.53.db.
     */
    public String getContentDatabaseFilename() {
        return "content" + mLanguageSuffix + "." + mContentDatabaseVersion + ".db";
    }

    public int getContentDatabaseVersion() {
        return mContentDatabaseVersion;
    }

    public long getCoreDatabaseFilelength() {
        return mCoreDatabaseFilelength;
    }

    public String getCoreDatabaseFilename() {
        return "core" + mLanguageSuffix + "." + mContentDatabaseVersion + ".db";
    }

    public int getCoreDatabaseVersion() {
        return mCoreDatabaseVersion;
    }

    /**
     * Uses the core version: suffix "-es" with version 53 gives sci-es.53.zip.
     */
    public String getDownloadZipFilename() {

        return "sci" + mLanguageSuffix + "." + mCoreDatabaseVersion + ".zip";
    }

    /**
     * Adds the zip, content and core lengths plus the margin, leaving out the Lucene size; lengths
     * 1000, 500 and 400 give 1900 + 102400 = 104300.
     */
    public long getFreeSpaceMinimumThreshold() {

        return  mZipFilelength +
                mContentDatabaseFilelength +
                mCoreDatabaseFilelength +
                EXTRA_BUFFER_LENGTH;
    }

    public String getZipMd5Hash() { return mZipMd5Hash; }

    public long getZipFilelength() { return mZipFilelength; }

    public String getLanguageSuffix() { return mLanguageSuffix; }

    /**
     * No version part: suffix "-es" gives lucene-es.
     */
    public String getLuceneDirectory() { return "lucene" + mLanguageSuffix; }

    public long getLuceneSize() { return mLuceneSize; }
}
