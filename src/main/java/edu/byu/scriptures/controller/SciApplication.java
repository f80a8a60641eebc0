/*
 * Android application subclass that holds process-wide state: a static Preferences object built in
 * onCreate, fixed loader IDs and a locale suffix. getPreferences returns null until onCreate has
 * run. getLocaleSuffix stays empty until initializeApplication is called, which the download
 * activity does on each start.
 */
package edu.byu.scriptures.controller;

import android.app.Application;

import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.StringFormatter;

import java.util.Locale;

/**
 * Extends the Application class to provide a means to access the preferences outside of an activity. It is also a
 * global data store and a place to keep global constants.
 */
public class SciApplication extends Application {
    // Loader exclusive ID's
    public static final int LOADER_ID_CITATION_CHAPTER_GRID = 1;
    public static final int LOADER_ID_CITATION_LIST = 2;
    public static final int LOADER_ID_CITATION_VERSES_LIST = 3;
    public static final int LOADER_ID_CONFERENCE_GRID = 4;
    public static final int LOADER_ID_CONFERENCE_SESSIONS_LIST = 5;
    public static final int LOADER_ID_JOD_LIST = 6;
    public static final int LOADER_ID_TOPICS_GRID = 7;
    public static final int LOADER_ID_TOPICS_LIST = 8;

    public static final String LOG_TAG = "SciApplication";

    /**
     * Static, so it can be reached without an application reference; it is replaced each time
     * onCreate runs.
     */
    private static Preferences sPreferences;
    private String mLocaleSuffix = "";

    public String getLocaleSuffix() { return mLocaleSuffix; }

    public static Preferences getPreferences() { return sPreferences; }

    public void initializeApplication() {
        var locale = Locale.getDefault().getLanguage();
        if (locale.length() >= 2) {
            // Takes the first two letters of the language code, so "fr" becomes "-fr"; codes
            // shorter than two letters give an empty suffix.
            mLocaleSuffix = "-" + locale.substring(0, 2).toLowerCase();
        }
        else { mLocaleSuffix = ""; }

        // English also maps to the empty suffix.
        if (mLocaleSuffix.equals("-en")) { mLocaleSuffix = ""; }

        AnalyticsManager.bootstrap(this.getApplicationContext(), this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StringFormatter.initializeConstants(this.getApplicationContext());
        sPreferences = new Preferences(this);
    }
}
