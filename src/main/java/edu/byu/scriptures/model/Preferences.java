/*
 * Keeps an in-memory copy of user settings and downloaded-file metadata backed by one private
 * SharedPreferences file. The constructor reads every value once, getters return the fields, and
 * setters change only the fields until saveAll writes all of them back. loadConfiguration fills
 * the download, content, core and Lucene metadata from a configuration XML document, picking
 * entries by the current locale's file names from Constants. The static helpers read or write the
 * same file directly and bypass any instance.
 */
package edu.byu.scriptures.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import edu.byu.scriptures.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Preferences {

    /**
     * Attribute and tag names that loadConfiguration reads from the configuration XML.
     */
    private static final String ATTR_LUCENE = "lucene";
    private static final String ATTR_MD5 = "md5";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_SCHEMA = "schema";
    private static final String ATTR_SIZE = "size";
    private static final String ATTR_VERSION = "version";
    /**
     * Keys under which each field is stored in the preferences file.
     */
    private static final String KEY_CONTENT_MD5HASH = "content_md5";
    private static final String KEY_CONTENT_SCHEMA_VERSION = "content_version";
    private static final String KEY_CONTENT_SIZE = "content_size";
    public static final String KEY_CORE_DOWNLOADED = "core_downloaded";
    private static final String KEY_CORE_MD5HASH = "core_md5";
    private static final String KEY_CORE_SCHEMA_VERSION = "core_version";
    private static final String KEY_CORE_SIZE = "core_size";
    private static final String KEY_DOWNLOAD_MD5HASH = "download_md5";
    private static final String KEY_DOWNLOAD_SIZE = "download_size";
    private static final String KEY_DOWNLOAD_VERSION = "download_version";
    private static final String KEY_LUCENE_SIZE = "lucene_size";
    public static final String KEY_NIGHT_MODE = "night_mode";
    private static final String KEY_OPEN_SCRIPTURES_GL = "open_scrip_gl";
    private static final String KEY_OPEN_TALKS_GL = "open_talks_gl";
    public static final String KEY_TEXT_ZOOM = "text_zoom";
    public static final String KEY_VIEWED_APP_VERSION = "SCI_VERSION_VIEWED";
    private static final String TAG_ENTRY = "entry";
    private static final String TAG_FILE = "file";
    /**
     * An index into mTextZoomLevels, not a zoom value; returned when the stored zoom matches no
     * level.
     */
    private static final int ZOOM_LEVEL_DEFAULT = 4;

    private final Context mContext;
    /**
     * Zoom values from the text_zoom_levels resource; a zoom level is an index into this array.
     */
    private final int[] mTextZoomLevels;

    private boolean mNightMode;
    private boolean mOpenScripturesGospelLibrary;
    private boolean mOpenTalksGospelLibrary;
    /**
     * The zoom value itself, not its index into mTextZoomLevels.
     */
    private int mTextZoom;

    private String mContentMd5Hash;
    private long mContentSize;
    private int mContentVersion;
    private String mCoreMd5Hash;
    private long mCoreSize;
    private int mCoreVersion;
    private String mDownloadMd5Hash;
    private long mDownloadSize;
    private int mDownloadVersion;
    private long mLuceneSize;
    private String mViewedAppVersion;

    /**
     * Reads every field from the file once, so later writes made straight to the file are not seen
     * here; missing keys default to false, null, 0 or an empty viewed version.
     */
    public Preferences(Context context) {
        mContext = context;
        SharedPreferences pref = getSharedPreferencesForContext(context);
        mNightMode = pref.getBoolean(KEY_NIGHT_MODE, false);
        mOpenScripturesGospelLibrary = pref.getBoolean(KEY_OPEN_SCRIPTURES_GL, false);
        mOpenTalksGospelLibrary = pref.getBoolean(KEY_OPEN_TALKS_GL, false);
        // Defaults to 100, which getTextZoomLevel maps to an index only if text_zoom_levels
        // contains that value.
        mTextZoom = pref.getInt(KEY_TEXT_ZOOM, 100);
        mContentMd5Hash = pref.getString(KEY_CONTENT_MD5HASH, null);
        mContentSize = pref.getLong(KEY_CONTENT_SIZE, 0);
        mContentVersion = pref.getInt(KEY_CONTENT_SCHEMA_VERSION, 0);
        mCoreMd5Hash = pref.getString(KEY_CORE_MD5HASH, null);
        mCoreSize = pref.getLong(KEY_CORE_SIZE, 0);
        mCoreVersion = pref.getInt(KEY_CORE_SCHEMA_VERSION, 0);
        mDownloadMd5Hash = pref.getString(KEY_DOWNLOAD_MD5HASH, null);
        mDownloadSize = pref.getLong(KEY_DOWNLOAD_SIZE, 0);
        mDownloadVersion = pref.getInt(KEY_DOWNLOAD_VERSION, 0);
        mLuceneSize = pref.getLong(KEY_LUCENE_SIZE, 0);
        mViewedAppVersion = pref.getString(KEY_VIEWED_APP_VERSION, "");

        mTextZoomLevels = mContext.getResources().getIntArray(R.array.text_zoom_levels);
    }

    /**
     * Checks the stored preferences, not this object's fields, so a value changed by a setter but
     * not yet saved is not reflected.
     */
    public boolean containsKey(String key) {

        return getSharedPreferencesForContext(mContext).contains(key);
    }

    public String getContentMd5Hash() {
        return mContentMd5Hash;
    }

    public long getContentSize() {
        return mContentSize;
    }

    public int getContentVersion() {
        return mContentVersion;
    }

    public String getCoreMd5Hash() {
        return mCoreMd5Hash;
    }

    public long getCoreSize() {
        return mCoreSize;
    }

    public int getCoreVersion() {
        return mCoreVersion;
    }

    public String getDownloadMd5Hash() {
        return mDownloadMd5Hash;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public int getDownloadVersion() {
        return mDownloadVersion;
    }

    public long getLuceneSize() {
        return mLuceneSize;
    }

    /**
     * Highest valid index: seven levels give 6.
     */
    public int getMaxTextZoomLevel() {

        return mTextZoomLevels.length-1;
    }

    public int getTextZoom() {
        return mTextZoom;
    }

    /**
     * Linear search for an exact match of the stored zoom: with levels 80, 100 and 120 a zoom of
     * 100 gives 1, while a zoom matching no level gives ZOOM_LEVEL_DEFAULT.
     */
    public int getTextZoomLevel() {

        for (int zoomLevel=0; zoomLevel < mTextZoomLevels.length; zoomLevel++) {
            if (mTextZoom == mTextZoomLevels[zoomLevel]) {
                return zoomLevel;
            }
        }
        return ZOOM_LEVEL_DEFAULT;
    }

    public String getViewedAppVersion() {
        return mViewedAppVersion;
    }

    public boolean isNightMode() {
        return mNightMode;
    }

    public boolean openScripturesInGospelLibrary() {
        return mOpenScripturesGospelLibrary;
    }

    public boolean openTalksInGospelLibrary() {
        return mOpenTalksGospelLibrary;
    }

    /**
     * Fills the fields only and does not save; saveAll must be called afterwards to persist them.
     */
    public void loadConfiguration(Document doc) {

        String version = doc.getDocumentElement().getAttribute(ATTR_VERSION);
        NodeList entries = doc.getElementsByTagName(TAG_ENTRY);
        // Only the first file element supplies the download size and hash.
        Element file = (Element) doc.getElementsByTagName(TAG_FILE).item(0);
        // Entry names are compared with the current locale's file names, so an entry for another
        // language is ignored.
        ConfigurationConstants constants = Constants.getLocaleConstants();

        Element contentEntry = null;
        Element coreEntry = null;
        Element luceneEntry = null;

        // There is no break, so if several entries share a name the last one wins.
        for (int i=0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String filename = entry.getAttribute(ATTR_NAME);
            if (filename.equals(constants.getContentDatabaseFilename())) {
                contentEntry = entry;
            } else if (filename.equals(constants.getCoreDatabaseFilename())) {
                coreEntry = entry;
            } else if (filename.equals(ATTR_LUCENE)) {
                luceneEntry = entry;
            }
        }

        // Download values are set before any entry is read; a missing attribute reads as an empty
        // string, so a missing or non-numeric value makes parseInt or parseLong throw
        // NumberFormatException, leaving the fields already set changed.
        setDownloadVersion(Integer.parseInt(version));
        setDownloadSize(Long.parseLong(file.getAttribute(ATTR_SIZE)));
        setDownloadMd5Hash(file.getAttribute(ATTR_MD5));
        // An entry absent from the document leaves the earlier values in place.
        if (contentEntry != null) {
            setContentMd5Hash(contentEntry.getAttribute(ATTR_MD5));
            setContentSize(Long.parseLong(contentEntry.getAttribute(ATTR_SIZE)));
            setContentVersion(Integer.parseInt(contentEntry.getAttribute(ATTR_SCHEMA)));
        }
        if (coreEntry != null) {
            setCoreMd5Hash(coreEntry.getAttribute(ATTR_MD5));
            setCoreSize(Long.parseLong(coreEntry.getAttribute(ATTR_SIZE)));
            setCoreVersion(Integer.parseInt(coreEntry.getAttribute(ATTR_SCHEMA)));
        }
        if (luceneEntry != null) {
            setLuceneSize(Long.parseLong(luceneEntry.getAttribute(ATTR_SIZE)));
        }
    }

    /**
     * Writes every field, so any key changed straight in the file after this object was built is
     * replaced by this object's value.
     */
    public void saveAll() {

        SharedPreferences.Editor editor = getSharedPreferencesForContext(mContext).edit();

        editor.putBoolean(KEY_NIGHT_MODE, mNightMode);
        editor.putBoolean(KEY_OPEN_SCRIPTURES_GL, mOpenScripturesGospelLibrary);
        editor.putBoolean(KEY_OPEN_TALKS_GL, mOpenTalksGospelLibrary);
        editor.putInt(KEY_TEXT_ZOOM, mTextZoom);
        editor.putString(KEY_CONTENT_MD5HASH, mContentMd5Hash);
        editor.putLong(KEY_CONTENT_SIZE, mContentSize);
        editor.putInt(KEY_CONTENT_SCHEMA_VERSION, mContentVersion);
        editor.putString(KEY_CORE_MD5HASH, mCoreMd5Hash);
        editor.putLong(KEY_CORE_SIZE, mCoreSize);
        editor.putInt(KEY_CORE_SCHEMA_VERSION, mCoreVersion);
        editor.putString(KEY_DOWNLOAD_MD5HASH, mDownloadMd5Hash);
        editor.putLong(KEY_DOWNLOAD_SIZE, mDownloadSize);
        editor.putInt(KEY_DOWNLOAD_VERSION, mDownloadVersion);
        editor.putLong(KEY_LUCENE_SIZE, mLuceneSize);
        editor.putString(KEY_VIEWED_APP_VERSION, mViewedAppVersion);

        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }

    /**
     * The metadata setters are private and called only from loadConfiguration.
     */
    private void setContentMd5Hash(String contentMd5Hash) {
        mContentMd5Hash = contentMd5Hash;
    }

    private void setContentSize(long contentSize) {
        mContentSize = contentSize;
    }

    private void setContentVersion(int contentVersion) {
        mContentVersion = contentVersion;
    }

    private void setCoreMd5Hash(String coreMd5Hash) {
        mCoreMd5Hash = coreMd5Hash;
    }

    private void setCoreSize(long coreSize) {
        mCoreSize = coreSize;
    }

    private void setCoreVersion(int coreVersion) {
        mCoreVersion = coreVersion;
    }

    private void setDownloadMd5Hash(String downloadMd5Hash) {
        mDownloadMd5Hash = downloadMd5Hash;
    }

    private void setDownloadSize(long downloadSize) {
        mDownloadSize = downloadSize;
    }

    private void setDownloadVersion(int downloadVersion) {
        mDownloadVersion = downloadVersion;
    }

    private void setLuceneSize(long luceneSize) {
        mLuceneSize = luceneSize;
    }

    public void setNightMode(boolean nightMode) {
        mNightMode = nightMode;
    }

    public void setOpenScripturesInGospelLibrary(boolean openScripturesInGospelLibrary) {
        mOpenScripturesGospelLibrary = openScripturesInGospelLibrary;
    }

    public void setOpenTalksInGospelLibrary(boolean openTalksInGospelLibrary) {
        mOpenTalksGospelLibrary = openTalksInGospelLibrary;
    }

    /**
     * Stores any value, even one not in mTextZoomLevels; getTextZoomLevel then reports the default
     * level.
     */
    public void setTextZoom(int textZoom) {
        mTextZoom = textZoom;
    }

    /**
     * Clamps the index to the array bounds before looking up its value: with seven levels, -3
     * becomes 0 and 10 becomes 6.
     */
    public void setTextZoomLevel(int zoomLevel) {
        if (zoomLevel < 0) {
            zoomLevel = 0;
        } else if (zoomLevel >= mTextZoomLevels.length) {
            zoomLevel = mTextZoomLevels.length-1;
        }

        mTextZoom = mTextZoomLevels[zoomLevel];
    }

    public void setViewedAppVersion(String viewedAppVersion) {
        mViewedAppVersion = viewedAppVersion;
    }

    /**
     * Every instance method and static helper here goes through this one private file, named after
     * the package with _preferences appended.
     */
    public static SharedPreferences getSharedPreferencesForContext(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Uses the fragment's host activity as the context.
     */
    public static SharedPreferences getSharedPreferencesForFragment(Fragment fragment) {
        return getSharedPreferencesForContext(fragment.getActivity());
    }

    /**
     * Writes one boolean straight to the file without touching any Preferences instance, whose
     * fields keep the value they had.
     */
    public static void storeKeyValueForActivity(String key, boolean b, Activity activity) {

        SharedPreferences.Editor editor = getSharedPreferencesForContext(activity).edit();
        editor.putBoolean(key, b);
        editor.apply();
    }

    public static void storeKeyValueForFragment(String key, boolean b, Fragment fragment) {

        FragmentActivity activity = fragment.getActivity();

        // A fragment with no host activity makes this a no-op.
        if (activity != null) {
            SharedPreferences.Editor editor = getSharedPreferencesForContext(activity).edit();
            editor.putBoolean(key, b);
            editor.apply();
        }
    }
}
