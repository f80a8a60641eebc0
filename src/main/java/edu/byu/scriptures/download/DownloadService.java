/*
 * Fetches one zip archive through the system DownloadManager, checks its length and MD5 hash,
 * unpacks it into the app's external files directory, and then deletes the archive. onHandleIntent
 * reads the expected hash, length and file name from the intent extras and calls
 * performDownloadAndExtract. That method resumes a download ID kept in default SharedPreferences
 * or enqueues a new one, polls DownloadManager until the file is on disk, then runs verify,
 * extract and cleanup in that order. Each stage sets mState and broadcasts it with a progress
 * value through LocalBroadcastManager. A cancel extra seen in onStartCommand sets the CANCELED
 * state, and the polling loop stops when it sees that state.
 */
package edu.byu.scriptures.download;

import android.app.Application;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.model.ConfigurationConstants;
import edu.byu.scriptures.model.Constants;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.DeviceIdentity;
import edu.byu.scriptures.util.FileHandler;
import edu.byu.scriptures.util.HttpHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadService extends IntentService {
    /**
     * Progress values are scaled to the range 0..MAX_PROGRESS, so half done is 5000.
     */
    private static final int MAX_PROGRESS = 10000;
    /**
     * 32768 bytes, used both for the shared buffer and for the buffered streams wrapped around zip
     * entries and output files.
     */
    private static final int CHUNK_SIZE = 0x8000;
    private static final String THREAD_NAME = "SCI_DOWNLOAD";
    private static final String KEY_ENQUEUED_DOWNLOAD_START_TIME = "SCI_DOWNLOADSTART";

    public static final String KEY_CANCEL = "SCI_CANCEL";
    public static final String KEY_MD5HASH = "SCI_MD5HASH";
    public static final String KEY_FILENAME = "SCI_FILENAME";
    public static final String KEY_FILELENGTH = "SCI_FILELENGTH";

    // Related to informing calling activity
    public static final String ACTION_PROGRESS = "edu.byu.scriptures.ACTION_PROGRESS";
    public static final String ACTION_PROGRESS_KEY = "edu.byu.scriptures.PROGRESS";
    public static final String ACTION_STATE_KEY = "edu.byu.edu.scriptures.STATE";
    public static final String ACTION_STATUS_KEY = "edu.byu.edu.scriptures.STATUS";
    public static final String ACTION_START_TIME_KEY = "edu.byu.edu.scriptures.START";

    /**
     * Set to true once the polling loop in performDownloadAndExtract starts its first pass.
     */
    public static Boolean sStateDownloading = false;

    /**
     * Sent to listeners only while mState is DOWNLOADING or FAILED; see publishProgress.
     */
    private String mStatusText;

    private SciApplication mApp;
    private DownloadState mState;

    /**
     * Shared by readIntoDigest and extractZipEntryToFile. This works because
     * performDownloadAndExtract calls verify and extract one after the other on the worker thread.
     */
    private final byte[] mBuffer = new byte[CHUNK_SIZE];

    /**
     * Ends with a file separator, so a file name can be appended directly. It stays unset when
     * external storage returns no directory.
     */
    private String mDataPath;
    private File mDataDir;

    private String mDownloadFileHash;
    private long mDownloadFileLength;
    private String mDownloadFilename;

    /**
     * Set at the start of performDownloadAndExtract and cleared on each exit path except the
     * cancel return, where cancelDownload has already cleared it.
     */
    private boolean mPerformingDownloadAndExtract;

    private LocalBroadcastManager mLocalBroadcastManager;

    public static final String KEY_ENQUEUED_DOWNLOAD_ID = "SCI_DOWNLOADID";
    // The last download ID enqueued with Download Manager.
    private long mEnqueuedRequest;
    /**
     * SystemClock.elapsedRealtime() when the request was enqueued, or 0 when no request is
     * tracked. It is persisted together with the ID and broadcast with every progress update.
     */
    private long mEnqueuedStartTime;

    public DownloadService() {
        // THREAD_NAME names the worker thread that IntentService creates to run onHandleIntent.
        super(THREAD_NAME);
        Log.d("SciApplication", "DownloadService constructor");
    }

    /**
     * Runs on the worker thread for each queued intent. It returns early when the extracted files
     * already match their expected sizes, or when the intent carries the cancel extra. Otherwise
     * it requires a hash, a file name and a positive length before it starts the
     * download-and-extract sequence.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("SciApplication", "DownloadService onHandleIntent");

        mApp = (SciApplication) this.getApplication();

        if (DownloadService.downloadedFilesComplete(mApp)) {
            Log.d("SciApplication", "Download complete, stopping self");
            stopSelf();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String canceled = bundle.getString(KEY_CANCEL);
            if (canceled != null) {
                Log.d("SciApplication", "Download canceled onHandleIntent");
                return;
            }

            mDownloadFileHash = bundle.getString(KEY_MD5HASH);
            // The length is read as an int extra, and a missing value reads as 0, which the check
            // below rejects.
            mDownloadFileLength = bundle.getInt(KEY_FILELENGTH);
            mDownloadFilename = bundle.getString(KEY_FILENAME);
        }

        Log.d("SciApplication", "Download hash " + mDownloadFileHash + ", filename " + mDownloadFilename + ", length " + mDownloadFileLength);
        if (mDownloadFileHash == null || mDownloadFilename == null || mDownloadFileLength <= 0) {
            // We can't proceed without the values read from the bundle
            mState = DownloadState.FAILED;
            mStatusText = getString(R.string.download_internal_error);
            publishProgress(0);
            return;
        }

        mState = DownloadState.DOWNLOADING;
        mStatusText = getString(R.string.download_status_running);

        // getExternalFilesDir(null) can return null when shared storage is not available.
        mDataDir = getExternalFilesDir(null);
        if (mDataDir != null) {
            // Add a trailing separator, for downstream usage
            mDataPath = mDataDir.getAbsolutePath() + File.separator;
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Don't call performDownloadAndExtract() again if already running.
        if (!mPerformingDownloadAndExtract) {
            performDownloadAndExtract();
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent. A cancel therefore takes
     * effect while the worker thread is still inside performDownloadAndExtract. The same cancel
     * intent is handled again later by onHandleIntent, which returns at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String canceled = intent.getStringExtra(KEY_CANCEL);
            if (canceled != null) {
                Log.d("SciApplication", "onStartCommand canceled");
                cancelDownload();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes the tracked request and then each download the manager lists. It resets the tracking
     * fields and the saved preferences, and broadcasts CANCELED. The polling loop checks that
     * state at the top of its next pass and returns.
     */
    private void cancelDownload() {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            if (mEnqueuedRequest != 0) {
                manager.remove(mEnqueuedRequest);
            }

            Cursor cursor = manager.query(new DownloadManager.Query());
            if (cursor != null) {
                final int COLUMN_ID = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                // On an empty cursor isAfterLast() is already true, so the loop body is skipped.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int downloadId = cursor.getInt(COLUMN_ID);
                    manager.remove(downloadId);
                    cursor.moveToNext();
                }
            }
        }

        mEnqueuedRequest = 0;
        mEnqueuedStartTime = 0;
        mPerformingDownloadAndExtract = false;
        mStatusText = "";
        mState = DownloadState.CANCELED;

        // With the saved ID gone, the next run cannot resume this request and enqueues a new one.
        removeEnqueuedRequest(mApp);

        publishProgress(0);
        HttpHandler.reportMessage("Canceled download " + mEnqueuedRequest, DeviceIdentity.getSharedInstance().getDeviceIdHash());
    }

    /**
     * Reports completion only when both database files and the total size of the Lucene directory
     * each equal their configured sizes exactly. Any mismatch, or a missing external files
     * directory, gives false and leads to a fresh download.
     */
    public static boolean downloadedFilesComplete(Application app) {
        File dataDir = app.getExternalFilesDir(null);
        if (dataDir == null) {
            return false;
        }

        String dataPath = dataDir.getAbsolutePath() + File.separator;
        ConfigurationConstants constants = Constants.getLocaleConstants();
        String contentDatabasePath = dataPath + constants.getContentDatabaseFilename();
        String coreDatabasePath = dataPath + constants.getCoreDatabaseFilename();

        long contentDatabaseFilelength = FileHandler.fileLength(contentDatabasePath);
        long coreDatabaseFilelength = FileHandler.fileLength(coreDatabasePath);
        long luceneFilelength = FileHandler.directoryLength(dataPath + constants.getLuceneDirectory());

        return (contentDatabaseFilelength == constants.getContentDatabaseFilelength() &&
               coreDatabaseFilelength == constants.getCoreDatabaseFilelength() &&
                    luceneFilelength == constants.getLuceneSize());
    }

    /**
     * Runs after a successful extract. It broadcasts CLEANING_UP, drops the request from
     * DownloadManager, clears the saved ID, and deletes the zip file. A failed delete is only
     * logged, and an exception is reported rather than rethrown.
     */
    private void cleanup() {
        Log.d("SciApplication", "Cleaning up");
        mState = DownloadState.CLEANING_UP;
        publishProgress(0);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            manager.remove(mEnqueuedRequest);
        }

        // Clear the enqueued request ID from Shared Preferences.
        mEnqueuedRequest = 0;
        mEnqueuedStartTime = 0;
        // With the ID now 0, saveEnqueuedRequest removes both preference keys instead of writing
        // zeros.
        saveEnqueuedRequest();

        // Remove the downloaded zip file.
        File zipFile;
        try {
            zipFile = new File(mDataPath + mDownloadFilename);
            if (!zipFile.delete()) {
                Log.d("SciApplication", "Unable to delete " + mDownloadFilename);
            }
        } catch (Exception e) {
            HttpHandler.reportMessage("Cleaning up: " + e, DeviceIdentity.getSharedInstance().getDeviceIdHash());
            Log.d("SciApplication", "cleanup: " + e);
        }
    }

    /**
     * Turns a missing MD5 provider into a DownloaderException, so verify fails through the same
     * catch block in performDownloadAndExtract as a hash mismatch.
     */
    private MessageDigest createDigest() throws DownloaderException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            HttpHandler.reportMessage("NoSuchAlgorithm: " + e, DeviceIdentity.getSharedInstance().getDeviceIdHash());
            throw new DownloaderException("Couldn't create MD5 digest");
        }
        return digest;
    }

    /**
     * Maps a DownloadManager status to localized text. An unknown code such as 42 yields "Download
     * status = 42".
     */
    private String downloadManagerStatusMessage(int statusCode) {
        String statusMessage = null;

        switch (statusCode) {
            case DownloadManager.STATUS_FAILED: {
                statusMessage = getString(R.string.download_status_failed);
                break;
            }
            case DownloadManager.STATUS_PAUSED: {
                statusMessage = getString(R.string.download_status_paused);
                break;
            }
            case DownloadManager.STATUS_PENDING: {
                statusMessage = getString(R.string.download_status_pending);
                break;
            }
            case DownloadManager.STATUS_SUCCESSFUL: {
                statusMessage = getString(R.string.download_status_successful);
                break;
            }
            case DownloadManager.STATUS_RUNNING: {
                statusMessage = getString(R.string.download_status_running);
                break;
            }
            default: {
                statusMessage = "Download status = " + statusCode;
            }
        }

        return statusMessage;
    }

    /**
     * The destination in the external files directory uses mDownloadFilename, which is the same
     * path (mDataPath + mDownloadFilename) that zipFileIsDownloaded, verify and extract later
     * read. The request is not allowed while roaming. The caller persists the new ID and start
     * time through saveEnqueuedRequest.
     */
    private void enqueueDownloadRequestForManager(DownloadManager manager) {
        ConfigurationConstants constants = Constants.getLocaleConstants();
        Request request = new Request(Uri.parse("https://downloads.example/" + mDownloadFilename)).
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).
            setAllowedOverRoaming(false).
            setDescription(getString(R.string.download_version, constants.getCoreDatabaseVersion())).
            setDestinationInExternalFilesDir(mApp, null, mDownloadFilename).
            setNotificationVisibility(Request.VISIBILITY_VISIBLE).
            setVisibleInDownloadsUi(false).
            setMimeType("application/lds-sci").
            setTitle(getString(R.string.splash_title));
        
        mEnqueuedRequest = manager.enqueue(request);
        mEnqueuedStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Makes two passes over the entries. The first sums the uncompressed sizes to get the progress
     * divisor. The second writes each file entry and carries the running byte total from one entry
     * to the next, so progress rises across the whole archive. I/O errors are reported and
     * rethrown as RuntimeException, which performDownloadAndExtract catches and turns into FAILED.
     */
    private void extract() {
        Log.d("SciApplication", "Extracting");
        mState = DownloadState.EXTRACTING;
        publishProgress(0);

        try {
            ZipFile zf = new ZipFile(mDataPath + mDownloadFilename);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            long allExpandedFilesize = 0;
            long totalBytesSoFar = 0;

            // Get the total size that will be expanded.
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                // ZipEntry.getSize() is -1 when an entry's size is unknown, which can lower the
                // sum.
                allExpandedFilesize += zipEntry.getSize();
                Log.d("Download", "Entry: " + zipEntry.getName() + ", size: " + zipEntry.getSize() + ", compressed size: " +
                        zipEntry.getCompressedSize());
            }

            // Guarantee this is never allowed to be a zero.
            if (allExpandedFilesize <= 0) {
                // Keeps the divisor used in the progress calculation above zero.
                allExpandedFilesize = 1;
            }

            // Enumeration is a one-shot.
            entries = zf.entries();
            // Directory entries are skipped; extractZipEntryToFile creates the parent directories
            // of each file as needed.
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();

                if (!ze.isDirectory()) {
                    InputStream inputStream = new BufferedInputStream(zf.getInputStream(ze), CHUNK_SIZE);
                    totalBytesSoFar = extractZipEntryToFile(ze, inputStream, totalBytesSoFar, allExpandedFilesize);
                }
            }

            zf.close();
        } catch (FileNotFoundException e) {
            HttpHandler.reportMessage("File not found: " + e, DeviceIdentity.getSharedInstance().getDeviceIdHash());
            Log.w("SciApplication", "File not found: " + e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            HttpHandler.reportMessage("IO Error: " + e, DeviceIdentity.getSharedInstance().getDeviceIdHash());
            Log.w("SciApplication", "Unable to read or write file: " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies one entry to a file under mDataPath and returns the updated running total. Progress
     * is broadcast only when the scaled value changes. For example, with 2,000,000 bytes in all
     * and 500,000 written so far, progress is 2500.
     */
    private long extractZipEntryToFile(ZipEntry ze, InputStream inputStream, long totalBytesSoFar, long allExpandedFilesize) {
        File outputDir;
        File outputFile;
        BufferedOutputStream outputStream = null;

        try {
            File baseDir = new File(mDataPath).getCanonicalFile();
            File entryFile = new File(baseDir, ze.getName()).getCanonicalFile();
            // Compares canonical paths, so a name like "../x" is rejected. The appended separator
            // stops a sibling such as "/data/files2" from passing a base of "/data/files".
            if (!entryFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
                inputStream.close();
                throw new IOException("Entry is outside of the target directory: " + ze.getName());
            }

            String gamebookDirectory = mDataPath;
            String fileName = ze.getName();
            String parentDirectories;

            // Split the directories from the file name.
            int pos = fileName.lastIndexOf("/");
            // For "a/b/c.db", pos is 3, parentDirectories is "a/b/" and fileName is "c.db". A name
            // with no slash is written directly into mDataPath.
            if (pos > 0) {
                parentDirectories = fileName.substring(0, pos + 1);
                fileName = fileName.substring(pos + 1);
                gamebookDirectory += parentDirectories;
            }

            outputDir = new File(gamebookDirectory);
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    Log.d("SciApplication", "Unable to create non-existent directory: " + gamebookDirectory);
                }
            }

            outputFile = new File(outputDir, fileName);
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile), CHUNK_SIZE);

            int bytesRead;
            // Starts from the total before this entry, so a chunk triggers a broadcast only when
            // it moves the scaled value.
            int lastProgress = (int) (totalBytesSoFar * (double) MAX_PROGRESS / allExpandedFilesize);
            while ((bytesRead = inputStream.read(mBuffer)) > 0) {
                outputStream.write(mBuffer, 0, bytesRead);
                totalBytesSoFar += bytesRead;

                int p = (int) (totalBytesSoFar * (double) MAX_PROGRESS / allExpandedFilesize);
                if (p != lastProgress) {
                    lastProgress = p;
                    publishProgress(p);
                }
            }

            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            HttpHandler.reportMessage("Exception: " + e, DeviceIdentity.getSharedInstance().getDeviceIdHash());
            Log.e("SciApplication", "Exception: " + e);
            throw new RuntimeException(e);
        }

        // The running total is returned once this entry is written; a failure is reported and
        // raised to the caller, which stops extraction.
        return totalBytesSoFar;
    }

    /**
     * Checks a persisted ID against the manager at startup. It returns true only when the manager
     * reports success with all bytes received and the file on disk has the expected length. The ID
     * is reset to 0 when that file is missing or wrong, when the download failed, or when the
     * manager has no row for it; the caller then enqueues a new request. Paused, pending and
     * running downloads keep their ID, so the polling loop resumes them.
     */
    private boolean findZipFileStatusForDownloadManager(DownloadManager manager) {
        Query query = new Query().setFilterById(mEnqueuedRequest);
        Cursor cursor = manager.query(query);
        boolean zipFileDownloaded = false;

        if (cursor != null && cursor.moveToFirst()) {
            final int COLUMN_BYTES_DOWNLOADED_SO_FAR = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            final int COLUMN_TOTAL_SIZE_BYTES = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            // getColumnIndex returns -1 for a missing column, and Math.max keeps the index passed
            // to getLong at 0 or above.
            long bytesDownloadedSoFar = cursor.getLong(Math.max(0, COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long totalSizeBytes = cursor.getLong(Math.max(0, COLUMN_TOTAL_SIZE_BYTES));

            final int COLUMN_STATUS = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int downloadStatus = cursor.getInt(COLUMN_STATUS);

            if (bytesDownloadedSoFar >= totalSizeBytes && downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                zipFileDownloaded = zipFileIsDownloaded();

                // If the download manager says it's all downloaded, but we
                // can't find the file, forget the request.
                if (!zipFileDownloaded) {
                    mEnqueuedRequest = 0;
                    mEnqueuedStartTime = 0;
                }
            } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                // The earlier download failed, so it is removed and requested again.
                manager.remove(mEnqueuedRequest);
                mEnqueuedRequest = 0;
                mEnqueuedStartTime = 0;
            }
        } else {
            // The download manager doesn't know this request, so forget it.
            mEnqueuedRequest = 0;
            mEnqueuedStartTime = 0;
        }

        if (cursor != null) {
            cursor.close();
        }

        return zipFileDownloaded;
    }

    /**
     * Builds lowercase hex, two characters per byte, high nibble first. Masking with 0xF drops the
     * sign extension, so byte -1 gives "ff" and byte 10 gives "0a".
     */
    private String getHash(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xF));
            builder.append(Integer.toHexString((b >> 0) & 0xF));
        }

        return builder.toString();
    }

    /**
     * True when the file exists with exactly mDownloadFileLength bytes. A file of another length
     * is reported to analytics and deleted, so only a new download can supply it. A missing file
     * also gives false.
     */
    private boolean zipFileIsDownloaded() {
        File f = new File(mDataPath + mDownloadFilename);
        if (f.exists()) {
            final long localLength = f.length();
            if (localLength == mDownloadFileLength) {
                return true;
            }

            ConfigurationConstants constants = Constants.getLocaleConstants();
            AnalyticsManager.report("sci_error", "length " + f.length() + " not " + constants.getZipFilelength());
            if (!f.delete()) {
                Log.d("SciApplication", "Unable to delete " + mDownloadFilename);
            }
        }

        return false;
    }

    /**
     * Runs the whole sequence on the worker thread. It restores or enqueues a request, then polls
     * DownloadManager every 40 ms and broadcasts status and progress. Once the zip is on disk it
     * verifies, extracts and cleans up, ending in SUCCEEDED or FAILED, and then stops the service.
     * Cancellation, a failed download and a vanished row each return early from the loop.
     */
    private void performDownloadAndExtract() {
        // Flag that this code is already running
        mPerformingDownloadAndExtract = true;

        Log.d("SciApplication", "performDownloadAndExtract " + this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        if (preferences.contains(KEY_ENQUEUED_DOWNLOAD_ID)) {
            // A saved ID lets a restarted service resume the same download instead of enqueueing a
            // duplicate.
            mEnqueuedRequest = preferences.getLong(KEY_ENQUEUED_DOWNLOAD_ID, 0);
            mEnqueuedStartTime = preferences.getLong(KEY_ENQUEUED_DOWNLOAD_START_TIME, 0);
        }

        boolean haveZipFile = false;

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            // We can't proceed without the download manager.
            throw new RuntimeException("DownloadManager service is null");
        }

        if (mEnqueuedRequest > 0) {
            haveZipFile = findZipFileStatusForDownloadManager(manager);
        }

        // After the status check the ID is 0 whenever the old request was unusable. A new request
        // is made only if there is also no zip on disk.
        if (mEnqueuedRequest <= 0 && !haveZipFile) {
            enqueueDownloadRequestForManager(manager);
        }

        // Writes the current ID and start time, or removes them when the ID is 0.
        saveEnqueuedRequest();

        if (haveZipFile && downloadedFilesComplete(mApp)) {
            // We've got our data, so we'll exit immediately.
            Log.d("SciApplication", "haveZipFile && downloadedFilesComplete");
            mPerformingDownloadAndExtract = false;
            return;
        }

        // Wipe previously extracted files before starting.
        FileHandler.deleteNonZipTree(mDataDir);
        Log.d("SciApplication", "deleteNonZipTree");

        // Do a loop to see when the download is complete and do the installation.
        while (!haveZipFile) {
            // cancelDownload sets CANCELED from the main thread, and this check is how the loop
            // observes it.
            if (mState == DownloadState.CANCELED) {
                return;
            }

            sStateDownloading = true;
            final Query query = new Query().setFilterById(mEnqueuedRequest);
            final Cursor cursor = manager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                final int COLUMN_BYTES_DOWNLOADED_SO_FAR = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                final int COLUMN_TOTAL_SIZE_BYTES = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                long bytesDownloadedSoFar = cursor.getLong(Math.max(0, COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalSizeBytes = cursor.getLong(Math.max(0, COLUMN_TOTAL_SIZE_BYTES));

                final int COLUMN_STATUS = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                int downloadStatus = cursor.getInt(COLUMN_STATUS);

                mStatusText = downloadStatus == DownloadManager.STATUS_RUNNING ?
                        getString(R.string.download_status_running) :
                        downloadManagerStatusMessage(downloadStatus);

                // For example, 3,000,000 of 12,000,000 bytes gives progress 2500.
                int progress = totalSizeBytes >= 0 ?
                        (int) (bytesDownloadedSoFar * (double) MAX_PROGRESS / totalSizeBytes) :
                        1;

                // A status outside these five leaves mState as it was.
                if (downloadStatus == DownloadManager.STATUS_PAUSED ||
                        downloadStatus == DownloadManager.STATUS_PENDING ||
                        downloadStatus == DownloadManager.STATUS_RUNNING ||
                        downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    mState = DownloadState.DOWNLOADING;
                } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                    mState = DownloadState.FAILED;
                }

                // Tell the calling activity
                publishProgress(progress);

                // If the manager reports success but the file has the wrong length,
                // zipFileIsDownloaded deletes it and the loop breaks. verify then throws because
                // the file is gone, and the run ends as FAILED.
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    haveZipFile = zipFileIsDownloaded();
                    Log.d("SciApplication", "Download successful, haveZipFile = " + haveZipFile);
                    if (!haveZipFile) {
                        break;
                    }
                } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                    mPerformingDownloadAndExtract = false;
                    Log.d("SciApplication", "Download failed");
                    return;
                }
            } else {
                // The row has vanished, so the download is gone and the service fails.
                if (cursor != null) {
                    cursor.close();
                }
                mState = DownloadState.FAILED;
                mStatusText = getString(R.string.download_status_failed);
                publishProgress(0);
                mPerformingDownloadAndExtract = false;
                return;
            }

            if (cursor != null) {
                cursor.close();
            }

            // Don't keep hammering at the service
            try {
                // Any interruption is ignored, and polling continues.
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }

        // We have the file downloaded, so now we need to extract and verify
        try {
            // verify runs before extract, so an archive that fails its length or hash check is
            // never unpacked. cleanup deletes the zip only after extraction has finished.
            verify();
            Log.d("SciApplication", "performDownloadAndExtract verified");
            extract();
            Log.d("SciApplication", "performDownloadAndExtract extracted");
            cleanup();
            Log.d("SciApplication", "performDownloadAndExtract cleaned up");
            mState = DownloadState.SUCCEEDED;
        } catch (Exception e) {
            // If it's a failed verification, or a failure to extract, or anything
            // else we haven't anticipated, log it rather than blowing up.
            StringWriter writerJava = new StringWriter();
            e.printStackTrace(new PrintWriter(writerJava));
            Log.d("SciApplication", writerJava.toString());

            HttpHandler.reportMessage(e.toString(), DeviceIdentity.getSharedInstance().getDeviceIdHash());
            // Because FAILED broadcasts include the status text, listeners receive this exception
            // text.
            mStatusText = e.toString();
            mState = DownloadState.FAILED;
        }

        // Tell the calling activity
        publishProgress(0);

        // The broadcast just sent carries the final SUCCEEDED or FAILED state with progress 0.
        mPerformingDownloadAndExtract = false;
        Log.d("SciApplication", "performDownloadAndExtract finished");

        Log.d("SciApplication", "Stopping self");
        stopSelf();
    }

    /**
     * Broadcasts the progress, the ordinal of mState, the start time and, for DOWNLOADING or
     * FAILED, the status text. Receivers decode the state by ordinal, so reordering DownloadState
     * changes what they see. Nothing is sent until onHandleIntent has set mLocalBroadcastManager.
     */
    private void publishProgress(int progress) {
        if (mLocalBroadcastManager != null) {
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add data to the intent
            intent.putExtra(ACTION_PROGRESS_KEY, progress);
            intent.putExtra(ACTION_STATE_KEY, mState.ordinal());
            intent.putExtra(ACTION_START_TIME_KEY, mEnqueuedStartTime);
            if (mState == DownloadState.DOWNLOADING || mState == DownloadState.FAILED) {
                intent.putExtra(ACTION_STATUS_KEY, mStatusText);
            }
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Reads at most size bytes in chunks no larger than the buffer and stops early at end of file.
     * For size 70,000 the chunks are 32768, 32768 and 4464 bytes.
     */
    private void readIntoDigest(FileInputStream inputStream, long size, MessageDigest digest) throws IOException {
        long totalSoFar = 0;
        while (totalSoFar < size) {
            int chunkSize = (int) Math.min(mBuffer.length, size - totalSoFar);
            int bytesRead = inputStream.read(mBuffer, 0, chunkSize);

            if (bytesRead < 0) {
                break;
            }

            updateDigest(digest, bytesRead);
            totalSoFar += bytesRead;
        }
    }

    /**
     * Static so it can also be called outside a running service. It removes the ID and start-time
     * keys together, and writes only when the ID key is present.
     */
    public static void removeEnqueuedRequest(SciApplication app) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = preferences.edit();

        if (preferences.contains(KEY_ENQUEUED_DOWNLOAD_ID)) {
            editor.remove(KEY_ENQUEUED_DOWNLOAD_ID);
            editor.remove(KEY_ENQUEUED_DOWNLOAD_START_TIME);
            editor.apply();
        }
    }

    /**
     * Keeps the persisted pair in step with mEnqueuedRequest and mEnqueuedStartTime, so a later
     * run resumes or enqueues correctly.
     */
    private void saveEnqueuedRequest() {
        // Remove the ID if no longer valid, otherwise save it.
        if (mEnqueuedRequest <= 0) {
            removeEnqueuedRequest(mApp);
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putLong(KEY_ENQUEUED_DOWNLOAD_ID, mEnqueuedRequest);
            editor.putLong(KEY_ENQUEUED_DOWNLOAD_START_TIME, mEnqueuedStartTime);
            editor.apply();
        }
    }

    /**
     * Passes the shared buffer directly when a read filled it. A shorter read is copied into an
     * array of exactly that size, so bytes left from an earlier read are not hashed.
     */
    private void updateDigest(MessageDigest digest, int size) {
        // The buffer will be full most of the time except for very
        // end, which could have a bunch of trailing zeros if the
        // file size is not a multiple of the buffer size.
        if (size == mBuffer.length) {
            digest.update(mBuffer);
        } else {
            byte[] partialBuffer = new byte[size];
            System.arraycopy(mBuffer, 0, partialBuffer, 0, size);
            digest.update(partialBuffer);
        }
    }

    /**
     * Checks, in order, that the zip exists, that its length equals mDownloadFileLength, and that
     * the MD5 of exactly that many bytes matches the expected hash. The file is deleted on a
     * length or hash mismatch. Every check failure throws DownloaderException, which
     * performDownloadAndExtract turns into FAILED.
     */
    private void verify() throws DownloaderException, IOException {
        Log.d("SciApplication", "Verifying");

        mState = DownloadState.VERIFYING;
        publishProgress(0);

        File zipFile = new File(mDataPath + mDownloadFilename);
        if (!zipFile.exists()) {
            final String filename = "File does not exist: " + zipFile.toString();
            Log.e("SciApplication", filename);
            throw new DownloaderException(filename);
        }

        // Now check the length
        final long fileLength = zipFile.length();
        if (fileLength != mDownloadFileLength) {
            final String filename = "Length doesn't match. Expected " + mDownloadFileLength + ", got " + fileLength;
            Log.e("SciApplication", filename);

            // Delete the zip file as it's unlikely to work from now on.
            if (!zipFile.delete()) {
                Log.d("SciApplication", "Unable to delete " + mDownloadFilename);
            }

            throw new DownloaderException(filename);
        }

        FileInputStream is = new FileInputStream(zipFile);
        if (mDownloadFileHash != null) {
            // Now check the MD5 checksum
            MessageDigest digest = createDigest();
            readIntoDigest(is, mDownloadFileLength, digest);

            String digestHash = getHash(digest);
            // The comparison ignores case because getHash always produces lowercase hex, while the
            // expected hash may be uppercase.
            if (!digestHash.equalsIgnoreCase(mDownloadFileHash)) {
                final String filename = "MD5 checksums don't match. " + mDownloadFilename + " Expected " + mDownloadFileHash + ", got " + digestHash;
                Log.e("SciApplication", filename);

                FileHandler.quietClose(is);

                // Delete the zip file as it's unlikely to work from now on.
                if (!zipFile.delete()) {
                    Log.d("SciApplication", "Unable to delete " + mDownloadFilename);
                }

                throw new DownloaderException(filename);
            }
        }
        FileHandler.quietClose(is);
    }

    // States of doing download and extract work.
    public enum DownloadState
    {
        /**
         * publishProgress sends these values by ordinal, so their order is part of the broadcast
         * format.
         */
        DOWNLOADING, VERIFYING, EXTRACTING, CLEANING_UP, SUCCEEDED, FAILED, CANCELED
    }
}
