/*
 * Downloads a zip archive through the system DownloadManager, checks its length and MD5, unpacks
 * it into the app's external files directory and deletes the archive. doWork validates the input
 * data and free space, then performDownloadAndExtract resumes or enqueues a download, polls it,
 * and runs verify, extract and cleanup in that order. The current phase, status text and download
 * id are kept in fields and published to observers as progress Data on each change. The download
 * id and start time are also stored in SharedPreferences, so a worker that is stopped or restarted
 * can pick up a download already in flight instead of starting over.
 */
package edu.byu.scriptures.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.model.ConfigurationConstants;
import edu.byu.scriptures.model.Constants;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.DeviceIdentity;
import edu.byu.scriptures.util.FileHandler;
import edu.byu.scriptures.util.HttpHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Worker that downloads and extracts the database files required by the
 * application. It uses the DownloadManager to let the OS handle the
 * download in the background. Our progress observer polls the OS at regular
 * intervals, gets the progress and updates accordingly.
 */

public class DownloadWorker extends Worker {
    /**
     * Input keys read by doWork; KEY_ENQUEUED_DOWNLOAD_ID is also the SharedPreferences key for
     * the persisted DownloadManager id.
     */
    public static final String KEY_FILENAME = "SCI_FILENAME";
    public static final String KEY_FILELENGTH = "SCI_FILELENGTH";
    public static final String KEY_MD5HASH = "SCI_MD5HASH";
    public static final String KEY_ENQUEUED_DOWNLOAD_ID = "SCI_DOWNLOADID";
    private static final String KEY_ENQUEUED_DOWNLOAD_START_TIME = "SCI_DOWNLOADSTART";
    /**
     * Size of the shared read buffer and of the buffered zip input and file output streams.
     */
    private static final int CHUNK_SIZE = 32768;
    /**
     * Progress is reported on a 0..10000 scale, so 2500 means 25 percent.
     */
    private static final int MAX_PROGRESS = 10000;
    /**
     * Keys of the Data published as progress and returned as output; STATE_KEY holds the
     * DownloadState ordinal.
     */
    public static final String PROGRESS_KEY = "progress";
    public static final String STATE_KEY = "state";
    public static final String STATUS_KEY = "status";
    public static final String START_TIME_KEY = "start_time";

    /**
     * The state of the download.
     */
    public enum DownloadState {
        /**
         * Observers get these states as ordinals, so reordering or inserting constants changes the
         * numbers they decode.
         */
        DOWNLOADING,
        VERIFYING,
        EXTRACTING,
        CLEANING_UP,
        SUCCEEDED,
        FAILED,
        CANCELED
    }

    /**
     * createOutputData calls mState.ordinal(), so every path sets mState before it publishes
     * anything.
     */
    private DownloadState mState;
    private String mStatusText;
    private long mDownloadFileLength;
    private String mDownloadFilename;
    private String mDownloadFileHash;
    /**
     * DownloadManager id of the current request; zero or less means no request, and
     * saveEnqueuedRequest then clears the stored keys.
     */
    private long mEnqueuedRequest;
    /**
     * Wall-clock millis when the request was enqueued, restored from preferences on resume and
     * published under START_TIME_KEY.
     */
    private long mEnqueuedStartTime;

    /**
     * Absolute external files directory ending in a separator; archive and extracted paths are
     * built by appending names to it.
     */
    private String mDataPath;
    /**
     * One buffer reused by the MD5 pass and by entry extraction; those steps run one after the
     * other, never together.
     */
    private final byte[] mBuffer = new byte[CHUNK_SIZE];

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns success when the files are already complete or the run ends in SUCCEEDED. Bad input,
     * low space and FAILED runs return failure with state and status in the output. A cancel or an
     * uncaught exception returns failure with no output data.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.d("SciApplication", "DownloadWorker doWork");
        Context context = getApplicationContext();

        // Skips all network and file work when a previous run already left the extracted files at
        // their expected sizes.
        if (downloadedFilesComplete(context)) {
            Log.d("SciApplication", "Download complete, returning success");
            return Result.success();
        }

        Data input = getInputData();
        mDownloadFileHash = input.getString(KEY_MD5HASH);
        mDownloadFileLength = input.getLong(KEY_FILELENGTH, 0);
        mDownloadFilename = input.getString(KEY_FILENAME);
        Log.d("SciApplication", "Download hash " + mDownloadFileHash + ", filename " + mDownloadFilename + ", length " + mDownloadFileLength);
        // A missing length reads back as 0, so any missing input is treated as an internal error
        // before anything is enqueued.
        if (mDownloadFileHash == null || mDownloadFilename == null || mDownloadFileLength <= 0) {
            mState = DownloadState.FAILED;
            mStatusText = getApplicationContext().getString(R.string.download_internal_error);
            publishProgress(0);
            return Result.failure(createOutputData());
        }

        mState = DownloadState.DOWNLOADING;
        mStatusText = getApplicationContext().getString(R.string.download_status_running);
        // getExternalFilesDir can return null when external storage is unavailable; the free-space
        // check below is then skipped.
        File dir = getApplicationContext().getExternalFilesDir(null);
        if (dir != null) {
            mDataPath = dir.getAbsolutePath() + File.separator;
        }

        // This threshold covers the archive and the extracted files together; after the download
        // it is reduced by the archive length.
        long freeSpaceNeeded = Constants.getLocaleConstants().getFreeSpaceMinimumThreshold();

        // check if we have enough space on the storage to start the download
        if (dir != null && dir.getFreeSpace() < freeSpaceNeeded) {
            mState = DownloadState.FAILED;
            mStatusText = getApplicationContext().getString(R.string.download_activity_freespace_message);
            publishProgress(0);
            return Result.failure(createOutputData());
        }

        try {
            performDownloadAndExtract(dir);
        } catch (Exception e) {
            Log.e("SciApplication", "Worker failed", e);
            return Result.failure();
        }
        // A cancel returns plain failure so no error status is shown; any other non-success state
        // carries its status text out.
        if (mState == DownloadState.SUCCEEDED) {
            return Result.success();
        } else if (mState == DownloadState.CANCELED) {
            return Result.failure();
        } else {
            return Result.failure(createOutputData());
        }
    }

    /**
     * Returns whether the download/extraction is complete.
     *
     * @param context The application context.
     * @return True if downloading and extraction are complete.
     */
    public static boolean downloadedFilesComplete(Context context) {
        // Completion is decided purely by sizes: both database files and the Lucene directory must
        // match the locale constants exactly, so a partly extracted tree or a missing directory
        // returns false.
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            String dataPath = dir.getAbsolutePath() + File.separator;
            ConfigurationConstants constants = Constants.getLocaleConstants();
            String contentPath = dataPath + constants.getContentDatabaseFilename();
            String corePath = dataPath + constants.getCoreDatabaseFilename();
            String luceneIndexPath = dataPath + constants.getLuceneDirectory();
            long contentDbFileLength = FileHandler.fileLength(contentPath);
            long coreDbFileLength = FileHandler.fileLength(corePath);
            long luceneIndexPathLength = FileHandler.directoryLength(luceneIndexPath);
            if (contentDbFileLength == constants.getContentDatabaseFilelength() && coreDbFileLength == constants.getCoreDatabaseFilelength() && luceneIndexPathLength == constants.getLuceneSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resumes a stored request or enqueues a new one, polls it to completion, then verifies,
     * extracts and cleans up. It returns normally in every case and leaves the outcome in mState
     * and mStatusText. Exceptions from verify, extract and cleanup are caught here, but a failing
     * DownloadManager lookup or the free-space IOException before extraction is not guarded the
     * same way.
     */
    private void performDownloadAndExtract(File dir) throws IOException, DownloaderException {
        Log.d("SciApplication", "performDownloadAndExtract " + this);
        SharedPreferences preferences = Preferences.getSharedPreferencesForContext(getApplicationContext());
        // Picking up the stored id lets a download that continued in the OS while the worker was
        // stopped be reused.
        if (preferences.contains(KEY_ENQUEUED_DOWNLOAD_ID)) {
            mEnqueuedRequest = preferences.getLong(KEY_ENQUEUED_DOWNLOAD_ID, 0);
            mEnqueuedStartTime = preferences.getLong(KEY_ENQUEUED_DOWNLOAD_START_TIME, 0);
        }

        DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            throw new RuntimeException("DownloadManager service is null");
        }

        boolean haveZipFile = false;

        // A stored id yields true only when its file is complete and the right length. A failed,
        // vanished or bad request resets the id to 0. A pending, paused or running request keeps
        // its id and is polled below.
        if (mEnqueuedRequest > 0) {
            //  Looks like we have something enqueued. Let's see what it is
            haveZipFile = findZipFileStatusForDownloadManager(downloadManager);
        }
        // New request only when no id survived the lookup; a still-running stored request is never
        // enqueued twice.
        if ((mEnqueuedRequest <= 0) && !haveZipFile) {
            // Didn't have a useful queue id.
            enqueueDownloadRequestForManager(downloadManager);
        }

        // Persisting before the wait means a worker killed while polling can find the same request
        // on its next run.
        saveEnqueuedRequest();
        // The archive is present and the extracted files already match, so nothing is cleared or
        // re-extracted.
        if (haveZipFile && downloadedFilesComplete(getApplicationContext())) {
            Log.d("SciApplication", "haveZipFile && downloadedFilesComplete");
            mState = DownloadState.SUCCEEDED;
            return;
        }

        // clean any existing extracted files before proceeding
        FileHandler.deleteNonZipTree(dir);
        Log.d("SciApplication", "deleteNonZipTree");

        // Count of one: the receiver releases it when our download finishes, ending the two-second
        // wait early. After that, every later await returns at once.
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // ACTION_DOWNLOAD_COMPLETE is sent for every finished download, so only our
                // enqueued id releases the latch.
                if (id == mEnqueuedRequest) {
                    latch.countDown();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // On Android 13 and later, a runtime receiver must be registered with an explicit export
        // flag; here it is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(downloadFinishedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            @SuppressWarnings("UnspecifiedRegisterReceiverFlag")
            Intent ignored = getApplicationContext().registerReceiver(downloadFinishedReceiver, intentFilter);
        }
        // read DownloadManager progress to here
        try {
            // Loops until the archive is on disk with the right length, or exits on stop,
            // DownloadManager failure, a vanished row, or a successful download with a bad file.
            while (!haveZipFile) {
                // A WorkManager stop removes the request and forgets the stored id, so the next
                // run starts a fresh download.
                if (isStopped()) {
                    mState = DownloadState.CANCELED;
                    cancelDownload();
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(mEnqueuedRequest);
                try (Cursor cursor = downloadManager.query(query)) {
                    // If the row has vanished, the download is gone and the worker fails.
                    if (cursor != null && cursor.moveToFirst()) {
                        long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        Log.d("SciApplication", "Download status: " + status + ", reason: " + reason);
                        if (status == DownloadManager.STATUS_RUNNING) {
                            mStatusText = getApplicationContext().getString(R.string.download_status_running);
                        } else {
                            mStatusText = downloadManagerStatusMessage(status, reason);
                        }
                        // Example: 3,000,000 of 12,000,000 bytes gives 3,000,000 * 10000 /
                        // 12,000,000 = 2500. While the total size is still unknown, progress shows
                        // a token 1.
                        int progress = (totalBytes > 0) ? (int) (bytesSoFar * (double) MAX_PROGRESS / totalBytes) : 1;
                        // The failure state is published together with the reason text before the
                        // loop returns below.
                        if (status == DownloadManager.STATUS_FAILED) {
                            mState = DownloadState.FAILED;
                        } else {
                            mState = DownloadState.DOWNLOADING;
                        }
                        publishProgress(progress);

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // zipFileIsDownloaded deletes a file of the wrong length, so a false
                            // result here also removes the bad file.
                            haveZipFile = zipFileIsDownloaded();
                            Log.d("SciApplication", "Download successful, haveZipFile = " + haveZipFile);
                            if (!haveZipFile) {
                                // the downloaded file is unusable; verification reports the failure
                                break;
                            }
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            mState = DownloadState.FAILED;
                            // The download id stays saved, so the next run finds it failed, removes
                            // it and enqueues a new request.
                            return;
                        }
                    } else {
                        mState = DownloadState.FAILED;
                        mStatusText = getApplicationContext().getString(R.string.download_status_failed);
                        return;
                    }

                }
                // Bounded wait, so cancellation and status changes are checked at least every two
                // seconds even without a broadcast.
                try {
                    // wait a few seconds or until the download completes
                    latch.await(2, TimeUnit.SECONDS);
                }
                catch (InterruptedException ie) {
                }
            }
        }
        finally {
            // Runs on every exit from the loop, including the early returns, so the receiver never
            // outlives this call.
            getApplicationContext().unregisterReceiver(downloadFinishedReceiver);
        }

        // Any exception from verify, extract or cleanup ends as FAILED, with the exception text
        // shown as the status.
        try {
            verify();
            Log.d("SciApplication", "verified");
            // the minimal free space needed for extraction is the threshold
            // minus the already downloaded compressed file size.
            long freeSpaceNeeded = Constants.getLocaleConstants().getFreeSpaceMinimumThreshold() - mDownloadFileLength;
            File file = getApplicationContext().getExternalFilesDir(null);
            if (file != null && file.getFreeSpace() < freeSpaceNeeded) {
                throw new IOException(getApplicationContext().getString(R.string.download_activity_freespace_message));
            } else {
                extract();
                Log.d("SciApplication", "extracted");
                cleanup();
                Log.d("SciApplication", "cleaned up");
                mState = DownloadState.SUCCEEDED;
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.d("SciApplication", sw.toString());
            // Besides the log, the exception text is sent with a hashed device id through
            // HttpHandler.
            HttpHandler.reportMessage(e.toString(), DeviceIdentity.getSharedInstance().getDeviceIdHash());
            mStatusText = e.toString();
            mState = DownloadState.FAILED;
        }
        // Final publish, so observers see the end state (SUCCEEDED or FAILED) with zero progress.
        publishProgress(0);
    }

    /**
     * Does not wait for the update; each call sends the current state, status and start time along
     * with the given progress.
     */
    private void publishProgress(int progress) {
        setProgressAsync(createOutputData(progress));
    }

    private Data createOutputData() {
        return createOutputData(0);
    }

    /**
     * The same layout serves as progress and as the failure output, so observers read both with
     * the same keys.
     */
    private Data createOutputData(int progress) {
        return new Data.Builder()
                .putInt(PROGRESS_KEY, progress)
                .putInt(STATE_KEY, mState.ordinal())
                .putLong(START_TIME_KEY, mEnqueuedStartTime)
                .putString(STATUS_KEY, mStatusText)
                .build();
    }

    /**
     * Only Wi-Fi or mobile networks, never while roaming. The file lands in the app's external
     * files dir under mDownloadFilename, which is the path that zipFileIsDownloaded, verify and
     * extract read. The id and start time stay in fields until saveEnqueuedRequest stores them.
     */
    private void enqueueDownloadRequestForManager(DownloadManager downloadManager) {
        ConfigurationConstants constants = Constants.getLocaleConstants();
        DownloadManager.Request dmRequest = new DownloadManager.Request(Uri.parse("https://scriptures.example/" + mDownloadFilename))
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setDescription(getApplicationContext().getString(R.string.download_version, constants.getCoreDatabaseVersion()))
                .setDestinationInExternalFilesDir(getApplicationContext(), null, mDownloadFilename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setVisibleInDownloadsUi(false)
                .setMimeType("application/lds-sci")
                .setTitle(getApplicationContext().getString(R.string.splash_title));
        mEnqueuedRequest = downloadManager.enqueue(dmRequest);
        mEnqueuedStartTime = System.currentTimeMillis();
        Log.d("SciApplication", "Enqueued download request: " + mEnqueuedRequest + " for " + mDownloadFilename);
    }

    /**
     * Returns true only for a successful request whose file has the expected length. Failed
     * requests are removed from DownloadManager, and missing rows or bad files reset the id so a
     * new request is enqueued. Pending, paused or running requests keep their id and return false.
     */
    private boolean findZipFileStatusForDownloadManager(DownloadManager downloadManager) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(mEnqueuedRequest);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Both the byte count and the status must say complete; a successful status alone
                // is not trusted.
                if (bytesSoFar >= totalBytes && status == DownloadManager.STATUS_SUCCESSFUL) {
                    if (!zipFileIsDownloaded()) {
                        // previous download has gone bad, start again
                        mEnqueuedRequest = 0;
                        mEnqueuedStartTime = 0;
                        return false;
                    } else {
                        return true;
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // previous download failed, start again
                    downloadManager.remove(mEnqueuedRequest);
                    mEnqueuedRequest = 0;
                    mEnqueuedStartTime = 0;
                    return false;
                } else {
                    return false;
                }
            } else {
                // No row for the stored id, so the request is gone and the id is cleared for
                // re-enqueueing.
                mEnqueuedRequest = 0;
                mEnqueuedStartTime = 0;
            }
        }
        return false;
    }

    /**
     * Checks length only; the hash is checked later in verify. A file of the wrong length is
     * reported to analytics and deleted so it is downloaded again.
     */
    private boolean zipFileIsDownloaded() {
        String path = mDataPath + mDownloadFilename;
        File file = new File(path);
        if (file.exists()) {
            if (file.length() == mDownloadFileLength) {
                return true;
            } else {
                AnalyticsManager.report("sci_error", "length " + file.length() + " not " + mDownloadFileLength);
                // this file won't work
                file.delete();
            }
        }
        return false;
    }

    /**
     * Verifies a successful download.
     *
     * @throws IOException Thrown when an unhandled IOException occurs.
     */
    private void verify() throws DownloaderException, IOException {
        // Checks run in order of cost: existence, then exact length, then a full MD5 pass. A
        // failure deletes the file where it is unusable and throws DownloaderException.
        mState = DownloadState.VERIFYING;
        publishProgress(0);

        // first see if the file exists
        String path = mDataPath + mDownloadFilename;
        File file = new File(path);
        if (!file.exists()) {
            // this file isn't here
            throw new DownloaderException("File does not exist: " + file);
        }

        // correct length?
        long fileSize = file.length();
        if (fileSize != mDownloadFileLength) {
            // this file won't work
            file.delete();
            throw new DownloaderException("Length doesn't match. Expected " +
                    mDownloadFileLength + ", got " + fileSize);
        }

        if (mDownloadFileHash == null) {
            // no checksum to verify against
            return;
        }

        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new DownloaderException("MD5 not supported");
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            int chunkSize;
            // read returns -1 at end of file, which ends the loop; each chunk length limits the
            // digest to bytes actually read.
            while ((chunkSize = fis.read(mBuffer)) > 0) {
                md5.update(mBuffer, 0, chunkSize);
            }
        }

        // valid MD5?
        StringBuilder sb = new StringBuilder();
        for (byte b : md5.digest()) {
            // With a Byte argument, %02x prints the unsigned value as two hex digits, so byte -1
            // becomes "ff". equalsIgnoreCase then also accepts an upper-case expected hash.
            sb.append(String.format("%02x", b));
        }

        if (!sb.toString().equalsIgnoreCase(mDownloadFileHash)) {
            // this file won't work
            file.delete();
            throw new DownloaderException("MD5 mismatch");
        }
    }

    /**
     * Extracts the content of the downloaded zip file to the local data store,
     * publishing progress based on the total uncompressed size of its entries.
     *
     * @throws IOException Thrown when an unhandled IOException occurs.
     */
    private void extract() throws IOException {

        // Two passes over the zip entries. The first sums the uncompressed sizes into a total for
        // progress. The second writes each file entry, carrying the running byte count across
        // entries so progress rises smoothly over the whole archive.
        mState = DownloadState.EXTRACTING;
        publishProgress(0);

        // enumerate all files to compute the total file size
        try (ZipFile zip = new ZipFile(mDataPath + mDownloadFilename)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            long totalBytes = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                totalBytes += entry.getSize();
            }
            if (totalBytes <= 0) {
                // Edge case; avoid division by zero.
                totalBytes = 1;
            }

            // extract all the files
            entries = zip.entries();
            long dataRead = 0;
            while (entries.hasMoreElements()) {
                // A stop during extraction surfaces as an IOException, so
                // performDownloadAndExtract records FAILED, not CANCELED.
                if (isStopped()) {
                    throw new IOException("Worker stopped during extraction");
                }
                ZipEntry ze = entries.nextElement();
                // Directory entries are skipped because parent directories are created for each
                // file entry as it is written.
                if (ze.isDirectory()) {
                    continue;
                }

                try (InputStream zis = new BufferedInputStream(zip.getInputStream(ze), CHUNK_SIZE)) {
                    dataRead = extractZipEntryToFile(ze, zis, dataRead, totalBytes);
                }
            }
        }
    }

    /**
     * Extracts one file from a zip archive.
     *
     * @param ze        the ZipEntry (file)
     * @param zis       the input stream of the entry
     * @param dataRead  the amount of data read from the ZipFile before this call
     * @param totalSize the total size of data from the whole ZipFile
     * @return the updated dataRead value
     * @throws IOException Thrown when an unhandled IOException occurs.
     */
    private long extractZipEntryToFile(ZipEntry ze, InputStream zis, long dataRead, long totalSize) throws IOException {
        // Canonical paths resolve any "../" in the entry name; an entry landing outside mDataPath
        // is rejected. The trailing separator in the prefix stops a sibling directory such as
        // "files2" matching "files".
        File f = new File(mDataPath, ze.getName());
        if (!f.getCanonicalPath().startsWith(new File(mDataPath).getCanonicalPath() + File.separator)) {
            throw new IOException("Zip Slip attempt");
        }
        File dirForFile = f.getParentFile();
        if (dirForFile != null && !dirForFile.exists() && !dirForFile.mkdirs()) {
            throw new IOException("Unable to create dir: " + dirForFile.getAbsolutePath());
        }
        // Open streams to the source and destination files.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f), CHUNK_SIZE)) {
            int bytesRead;
            // Starts from the progress already reached by earlier entries. Later updates are
            // published only after at least 100 units (1 percent) more, or on reaching 10000.
            // Example: from 2500, 2599 is skipped and 2600 is published.
            long lastProgress = (int) (dataRead * (double) MAX_PROGRESS / totalSize);
            while ((bytesRead = zis.read(mBuffer)) > 0) {
                if (isStopped()) {
                    throw new IOException("Worker stopped during file write");
                }
                bos.write(mBuffer, 0, bytesRead);
                dataRead += bytesRead;
                int progress = (int) (dataRead * (double) MAX_PROGRESS / totalSize);
                if (progress < lastProgress + 100 && progress != MAX_PROGRESS) {
                    // don't report this often
                    continue;
                }
                lastProgress = progress;
                publishProgress(progress);
            }
        }
        // Returned so extract can pass the cumulative count into the next entry.
        return dataRead;
    }

    /**
     * Removes the finished download from the DownloadManager and deletes
     * the zip file after extraction.
     */
    private void cleanup() {
        // Removes the finished request from DownloadManager, clears the stored id and deletes the
        // archive. The return value of the file delete is ignored.
        mState = DownloadState.CLEANING_UP;
        publishProgress(0);

        DownloadManager downloadManager = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.remove(mEnqueuedRequest);
        }
        mEnqueuedRequest = 0;
        mEnqueuedStartTime = 0;
        saveEnqueuedRequest();
        File file = new File(mDataPath + mDownloadFilename);
        file.delete();
    }

    /**
     * Removes the request only if one exists, then clears the stored keys. The cast requires the
     * application context to be a SciApplication.
     */
    private void cancelDownload() {
        DownloadManager downloadManager = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null && mEnqueuedRequest != 0) {
            downloadManager.remove(mEnqueuedRequest);
        }
        mEnqueuedRequest = 0;
        mEnqueuedStartTime = 0;
        removeEnqueuedRequest((SciApplication) getApplicationContext());
        publishProgress(0);
    }

    /**
     * Writes with apply, so the change is stored in the background. A non-positive id removes both
     * keys instead of storing a zero.
     */
    private void saveEnqueuedRequest() {
        SharedPreferences preferences = Preferences.getSharedPreferencesForContext(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        if (mEnqueuedRequest <= 0) {
            editor.remove(KEY_ENQUEUED_DOWNLOAD_ID);
            editor.remove(KEY_ENQUEUED_DOWNLOAD_START_TIME);
        } else {
            editor.putLong(KEY_ENQUEUED_DOWNLOAD_ID, mEnqueuedRequest);
            editor.putLong(KEY_ENQUEUED_DOWNLOAD_START_TIME, mEnqueuedStartTime);
        }
        editor.apply();
    }

    /**
     * Static, so code outside the worker can forget a stored request; both keys are always removed
     * together.
     */
    public static void removeEnqueuedRequest(Context context) {
        SharedPreferences preferences = Preferences.getSharedPreferencesForContext(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_ENQUEUED_DOWNLOAD_ID);
        editor.remove(KEY_ENQUEUED_DOWNLOAD_START_TIME);
        editor.apply();
    }

    /**
     * Builds the text shown while the download is not running. Paused states add a suffix only for
     * the three listed reasons, failures add the numeric reason, and unknown status codes are
     * shown raw.
     */
    private String downloadManagerStatusMessage(int status, int reason) {
        String result;
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                result = getApplicationContext().getString(R.string.download_status_paused);
                switch (reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        result += " - Waiting for Wi-Fi";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        result += " - Waiting for network";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        result += " - Waiting to retry";
                        break;
                }
                break;
            case DownloadManager.STATUS_PENDING:
                result = getApplicationContext().getString(R.string.download_status_pending);
                break;
            case DownloadManager.STATUS_RUNNING:
                result = getApplicationContext().getString(R.string.download_status_running);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                result = getApplicationContext().getString(R.string.download_status_successful);
                break;
            case DownloadManager.STATUS_FAILED:
                result = getApplicationContext().getString(R.string.download_status_failed) + " (" + reason + ")";
                break;
            default:
                result = "Status = " + status;
                break;
        }
        return result;
    }
}
