package edu.byu.scriptures.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import edu.byu.scriptures.R;
import edu.byu.scriptures.download.Config;
import edu.byu.scriptures.download.ConfigHandler;
import edu.byu.scriptures.download.Downloader;
import edu.byu.scriptures.download.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A background service to download new versions of the database needed by this app.
 *
 * @see ConfigHandler
 */
public class DownloadService extends Service
{
    /** Message code: the core download succeeded */
    public static final int MSG_CORE_DOWNLOAD_SUCCEEDED = 0;

    /** Message code: the core download failed; warn the user and prompt */
    public static final int MSG_CORE_DOWNLOAD_FAILED = 1;

    /** Message code: Report progress of download */
    public static final int MSG_CORE_REPORT_PROGRESS = 2;

    /** Message code: Display message indicating that the download is being verified */
    public static final int MSG_CORE_REPORT_VERIFYING = 3;

    /** Message code: Display message indicating that the download is being extracted */
    public static final int MSG_CORE_REPORT_EXTRACTING = 4;

    /** Message code: Display message indicating that we are doing some cleanup */
    public static final int MSG_CORE_REPORT_CLEANING_UP = 5;

    /** The local filename we use for config information. This does not change. */
    public static final String LOCAL_CONFIG_FILE = ".downloadConfig";

    /**
     * These file names, like LOCAL_CONFIG_FILE, are relative to the download directory.
     */
    public static final String LOCAL_CONFIG_FILE_TEMP = ".downloadConfig_temp";

    public static final String LOCAL_FILTERED_FILE = ".downloadConfig_filtered";

    private Thread coreDownloader;

    private final IBinder binder = new DownloadBinder();

    /** Provides access to the Android notifications system */
    private NotificationManager noteMan;

    /**
     * Cleared when a core download is needed and set by requestCoreShutdown; the downloader reads
     * it through getSuppressErrorMessages.
     */
    private boolean suppressErrorMessages;

    /**
     * Checks whether the content at the given path is present on the phone's
     * memory card and has the desired version.
     *
     * @param desiredVersion
     *            the version wanted by the app
     * @param dataPath
     *            The path where the downloaded content is kept.
     * @return <code>true</code> if the content is already present with the desired version
     */
    public boolean ensureDownloaded(final String desiredVersion,
            String dataPath)
    {
        // Tracks whether the content is already present
        boolean result;

        //
        // Verify that the directory exists and holds the desired version
        //
        final File dest = new File(dataPath);
        // A directory that is missing, has no config, has an unreadable config, or has a different
        // version all count as not downloaded.
        if(dest.exists() && versionMatches(dest, desiredVersion)) {
            Log.i("SciApplication", "Versions match, no need to download.");
            result = true;
        } else {
            result = false;
        }

        // Return the result
        return result;
    }

    /**
     * Finds and loads the config from disk
     *
     * @param destPath
     *            The path that the config is expected to be in
     * @param configFilename When downloading things, use LOCAL_CONFIG_FILE; For downloading the core content
     * items, use LOCAL_FILTERED_FILE.
     * @return null if can't find, or if some other error
     */
    public static Config getLocalConfig(File destPath, String configFilename)
    {
        // Open local config file if it exists
        final File configPath = new File(destPath, configFilename);
        FileInputStream is;
        try {
            is = new FileInputStream(configPath);
        } catch (FileNotFoundException ex) {
            // A missing config file is a normal case and is reported as null, the same as a file
            // that cannot be parsed.
            return null;
        }

        Config localConfig;
        try {
            localConfig = ConfigHandler.parse(is);
        } catch (Exception ex) {
            Log.e("SciApplication", "Unable to read local config file", ex);
            return null;
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            Utilities.quietClose(is);
        }

        return localConfig;
    }

    /**
     * Compares the version in the local config with the desired version
     *
     * @param dest
     *            the directory holding the local config
     * @param desiredVersion
     *            the version that the app needs
     * @return <code>true</code> if versions match - no need to download.
     *          <code>false</code> if the need to download arises
     */
    private static boolean versionMatches(File dest, String desiredVersion)
    {
        Config localConfig = null;
        localConfig = getLocalConfig(dest, LOCAL_CONFIG_FILE);

        // Checking for the version in the download configuration file
        if (localConfig != null) {
            // This assumes a parsed config always has a version; a null version would throw here.
            if (localConfig.getVersion().equals(desiredVersion)) {
                return true;
            }
        }

        // If we're here, then either
        // - Local config didn't exist (need to download)
        // - Local config was corrupted (need to download)
        // - Local config has a different version number (need to download)
        return false;
    }

    /**
     * Bind
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Gets the notification manager
     */
    @Override
    public void onCreate()
    {
        noteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Destroy
     */
    @Override
    public void onDestroy()
    {
        // Cancel the persistent notification.
        noteMan.cancel(R.string.download_service_started);

    }

    /**
     * Determines whether the specified files are present or not and starts
     * a downloader thread accordingly.
     *
     * @param installStatusHandler
     *            A handler so the DownloadService can communicate with
     *            the calling activity while doing all of the work.
     */
    public void requestCoreDownload(Handler installStatusHandler) {

        // A downloader thread is already running; let it finish.
        if (coreDownloader != null && coreDownloader.isAlive()) {
            return;
        }

        // Create downloader object
        final Downloader downloader = new Downloader(this, installStatusHandler, 0);

        // Is the download needed?
        if (ensureDownloaded("1.0", "/sdcard/sci/download") == false)
        {
            suppressErrorMessages = false;
        }
        else
        {
            // Content is already present; give the downloader a different task.
            downloader.setTask(1);
        }

        // Create thread to run downloader
        coreDownloader = new Thread(downloader, "Downloader");
        // Runs slightly below normal priority so the UI thread stays responsive during the
        // download.
        coreDownloader.setPriority(Thread.NORM_PRIORITY - 1);
        // A call made while a download is running returns early, so only one downloader runs.
        coreDownloader.start();
    }

    /**
     * @return whether error messages should be suppressed
     */
    public boolean getSuppressErrorMessages() {
        return suppressErrorMessages;
    }

    /**
     * Suppresses further error messages.
     */
    public void requestCoreShutdown()
    {
        suppressErrorMessages = true;
    }

    /**
     * Does nothing.
     */
    public void requestUpdateCheck()
    {
    }

    /**
     * Does nothing.
     */
    public void requestBackgoundDownload()
    {
    }

    /**
     * Allows the Activity to retrieve the current Service object.
     */
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

}
