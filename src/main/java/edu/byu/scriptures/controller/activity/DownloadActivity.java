/*
 * Runs the first-run download of scripture data through WorkManager and then opens MainActivity.
 * onCreate returns early if the files are already complete; otherwise it re-enqueues a download
 * when a download ID preference exists, or else checks free space. onStart either shows the start
 * prompt or, when the data is present, loads the book cache on a background thread before
 * launching MainActivity. The download is one unique work request. A single lifecycle-bound
 * observer set up in onResume turns its progress and final states into progress bar, message and
 * button updates. The button's current label decides whether a click starts or cancels.
 */
package edu.byu.scriptures.controller.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.fragment.dialog.OkayFinishDialogFragment;
import edu.byu.scriptures.download.DownloadWorker;
import edu.byu.scriptures.model.ConfigurationConstants;
import edu.byu.scriptures.model.Constants;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.TimeEstimator;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity that downloads the scripture data the application needs and then starts the main activity.
 */
public class DownloadActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this activity instance; it holds the latest status from worker
     * progress or failure output and can be null.
     */
    private static String sStatusText;

    /**
     * Used as the unique work name for enqueue, cancel and observe, and also as the request tag.
     */
    private static final String DOWNLOAD_WORK_NAME = "sci_download_work";

    private boolean mCoreAvailable;
    private DownloadWorker.DownloadState mDownloadState = DownloadWorker.DownloadState.DOWNLOADING;
    /**
     * Cached so a state ordinal sent by the worker can be mapped back to its enum constant; the
     * ordinal must be within this array's bounds.
     */
    private final DownloadWorker.DownloadState[] mDownloadStateValues = DownloadWorker.DownloadState.values();
    private ConfigurationConstants mConstants;
    private boolean mHasSufficientFreeSpace;
    private int mProgress;
    /**
     * Base time for the remaining-time estimate: set in onStart, overwritten by the worker's
     * "start_time" and zeroed while verifying, which turns estimation off.
     */
    private long mStartTime;
    private ProgressBar mProgressBar;
    private TextView mProgressMessage;
    private TextView mActivityTitle;
    private View mMessageText;
    private Button mDownloadButton;
    private TimeEstimator mTimeEstimator;
    private ExecutorService mInitializerExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes cache loading and the MainActivity launch happen at most once, even though onStart
     * runs on every return to the foreground.
     */
    private final AtomicBoolean mInitializerStarted = new AtomicBoolean(false);
    /**
     * Stops repeated onResume calls from adding a second observer.
     */
    private boolean mObservingWork;

    @Override
    @SuppressWarnings("deprecation")
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // The 500 ms delay lets the new layout settle before scrolling to the bottom.
        ScrollView scroller = findViewById(R.id.scroller);
        if (scroller != null)
            scroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroller.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCoreAvailable = false;
        mHasSufficientFreeSpace = true;

        this.setTheme(R.style.SciDownloadTheme);
        setContentView(R.layout.splash);
        mActivityTitle = findViewById(R.id.activityTitle);
        mProgressBar = findViewById(R.id.progress_horizontal);
        mProgressMessage = findViewById(R.id.progressMessage);
        mDownloadButton = findViewById(R.id.startDownload);
        mMessageText = findViewById(R.id.message);

        mConstants = Constants.getLocaleConstants();
        mTimeEstimator = new TimeEstimator();

        // Hide the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.hide(); }

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the label to the cancel string; after a cancel the button is reset only
                // when the observer sees the CANCELLED state.
                if (DownloadActivity.this.mDownloadButton.getText().equals(getString(R.string.download_cancel)))
                { cancelDownload(); }
                else if (mHasSufficientFreeSpace) {
                    startDownload();
                    DownloadActivity.this.mDownloadButton.setText(R.string.download_cancel);
                }
                else {
                    AnalyticsManager.report("sci_error", "freespace");
                    // Posting the dialog defers it until after the click handler returns.
                    new Handler().post(new Runnable() { public void run() { showFreespaceDialog(); } });
                }
            }
        });


        // When the files are complete the early return leaves the prompt hidden, and onStart then
        // starts the initializer instead.
        this.mCoreAvailable = DownloadWorker.downloadedFilesComplete(this.getApplication());
        if (this.mCoreAvailable) { return; }

        this.mCoreAvailable = false;

        var preferences = SciApplication.getPreferences();
        // A stored "SCI_DOWNLOADID" means a download was requested before, so it is re-enqueued
        // with no free-space check.
        if (preferences.containsKey("SCI_DOWNLOADID")) { startDownload(); }
        else {     // get file system stats, see if there's enough free space to download stuff
            var externalFilesDir = this.getApplication().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                // Skipped when there is no external files directory, so space is then assumed
                // sufficient; free space exactly at the threshold counts as too little.
                if (externalFilesDir.getFreeSpace() <= this.mConstants.getFreeSpaceMinimumThreshold())
                { this.mHasSufficientFreeSpace = false; }
            }
        }
   }

    @Override
    public void onResume() {
        super.onResume();
        observeWorkProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        mStartTime = System.currentTimeMillis();
        var app = (SciApplication) this.getApplication();
        // Runs on every start, so the locale suffix follows the current device language.
        app.initializeApplication();
        AnalyticsManager.report("sci_download", "");

        // Files are checked again here because a download may have finished while the activity was
        // stopped.
        if (!mCoreAvailable && !DownloadWorker.downloadedFilesComplete(app))
        { mMessageText.setVisibility(View.VISIBLE); }
        else { startInitializer(); }
    }

    @Override
    protected void onDestroy() {
        // Interrupts any cache load still running, and the next line drops a pending MainActivity
        // launch.
        if (mInitializerExecutor != null)
            mInitializerExecutor.shutdownNow();
        mMainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startInitializer() {
        if (!mInitializerStarted.compareAndSet(false, true)) { return; }

        if (mInitializerExecutor == null) { mInitializerExecutor = Executors.newSingleThreadExecutor(); }

        var appContext = this.getApplicationContext();

        mInitializerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The return value is unused; the call is made off the main thread before
                // MainActivity starts.
                ScriptureBookCache.getSingleton(appContext);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been finished or destroyed while the cache was
                        // loading.
                        if (isFinishing() || isDestroyed()) { return; }
                        startMainActivity();
                    }
                });
            }
        });
    }

    private void cancelDownload() {
        WorkManager.getInstance(this).cancelUniqueWork(DOWNLOAD_WORK_NAME);
    }

    private void ensureProgressVisible() {
        if (this.mActivityTitle.getVisibility() != View.VISIBLE) {
            mActivityTitle.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressMessage.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.GONE);
        }

        // Sets the cancel label every time, even when progress is already visible.
        mDownloadButton.setText(R.string.download_cancel);
    }

    private void resetDownloadProgress() {
        if (this.mActivityTitle.getVisibility() == View.VISIBLE) {
            mActivityTitle.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mProgressMessage.setVisibility(View.GONE);
            mMessageText.setVisibility(View.VISIBLE);
        }

        mDownloadButton.setText(R.string.download_start);
    }

    private void observeWorkProgress() {
        if (mObservingWork) { return; }
        mObservingWork = true;
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(DOWNLOAD_WORK_NAME).observe(this,
                new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        if (workInfos == null || workInfos.isEmpty())
                        { return; }

                        // Only the first entry is read.
                        WorkInfo workInfo = workInfos.get(0);
                        if (workInfo.getState().isFinished()) {
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED)
                            { reportSuccess(); }
                            else if (workInfo.getState() == WorkInfo.State.CANCELLED)
                            { reportCanceled(); }
                            else {
                                Data outputData = workInfo.getOutputData();
                                // If the failure output has no "status" string, the previous
                                // status text is kept.
                                if (outputData.hasKeyWithValueOfType("status", String.class))
                                    sStatusText = outputData.getString("status");
                                reportFailure();
                            }
                        }
                        else {
                            Data progressData = workInfo.getProgress();
                            // Progress data with no "state" key, such as before the worker reports
                            // anything, is ignored.
                            if (progressData.hasKeyWithValueOfType("state", Integer.class))
                                updateUIFromData(progressData);
                        }
                    }
                }
        );
    }

    private void updateUIFromData(Data progress) {
        // Falls back to the current state's ordinal when "state" is absent.
        int stateOrdinal = progress.getInt("state", mDownloadState.ordinal());
        mDownloadState = mDownloadStateValues[stateOrdinal];
        mProgress = progress.getInt("progress", 0);
        mStartTime = progress.getLong("start_time", mStartTime);
        // getString gives null when "status" is absent, so the status text can become null here.
        sStatusText = progress.getString("status");

        switch (mDownloadState) {
            case SUCCEEDED: reportSuccess(); break;
            case CANCELED: reportCanceled(); break;
            case FAILED: reportFailure(); break;
            case CLEANING_UP: reportCleaningUp(); break;
            case DOWNLOADING: reportProgress(); break;
            case EXTRACTING: reportExtracting(); break;
            case VERIFYING: reportVerifying(); break;
        }
    }

    private void reportCanceled() { resetDownloadProgress(); }

    private void reportCleaningUp() {
        this.mProgressBar.setIndeterminate(true);
        ensureProgressVisible();
        this.mProgressMessage.setText(getString(R.string.download_activity_cleaning_up));
    }

    private void reportExtracting() {
        ensureProgressVisible();
        // This undivided value is overwritten at once by reportProgress, which sets the bar to
        // mProgress / 100.
        mProgressBar.setProgress(this.mProgress);
        reportProgress();
    }

    private void reportFailure() {
        ensureProgressVisible();
        this.mProgressMessage.setText(sStatusText);

        AnalyticsManager.report("sci_error", "download");
        DownloadWorker.removeEnqueuedRequest(this.getApplicationContext());

        // Posted so the UI updates above are applied before the bar is forced full and determinate
        // and the dialog is shown.
        new Handler().post(new Runnable() { public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(100);
                }

                showFailureDialog();
            }});
    }

    private void reportProgress() {
        if (mDownloadState == DownloadWorker.DownloadState.CANCELED) {
            resetDownloadProgress();
            return;
        }

        // Holds the current wall-clock time; the elapsed time is the difference from the start
        // time, taken below.
        long elapsedMilliseconds = System.currentTimeMillis();

        // The worker's value is divided by 100, so 4550 sets the bar to 45.
        mProgressBar.setProgress(mProgress / 100);

        // Set the appropriate title
        if (mDownloadState == DownloadWorker.DownloadState.EXTRACTING)
            mActivityTitle.setText(getString(R.string.download_activity_extract_title));
        else mActivityTitle.setText(getString(R.string.download_activity_title));

        // Show the estimated time remaining once there is enough progress to estimate from.
        long progressStartTime;
        // Estimation is skipped when progress is 1 or less, the start time is unset (0 after
        // verifying) or the clock is before it; the assignment runs only if the first test fails.
        // Example: mProgress 500 and a start 60 s ago pass 60000 ms and 500 to the estimator.
        if (mProgress <= 1 || (progressStartTime = mStartTime) <= 0 || elapsedMilliseconds < progressStartTime) {
            mProgressMessage.setText(sStatusText);
            mProgressBar.setIndeterminate(true);
        }
        else {
            String fmt = mTimeEstimator.estimateTimeRemaining(this, elapsedMilliseconds - progressStartTime,
                    mProgress);
            mProgressMessage.setText(fmt);
            // An empty estimate keeps the bar indeterminate.
            mProgressBar.setIndeterminate(fmt.length() > 0 ? false : true);
        }

        ensureProgressVisible();
    }

    private void reportSuccess()
    {
        ensureProgressVisible();
        this.mProgressMessage.setText(R.string.download_status_successful);

        // Success launches MainActivity directly, without the cache load that startInitializer
        // does.
        startMainActivity();
    }

    private void reportVerifying() {
        // A zero start time makes reportProgress show the status text instead of an estimate until
        // the worker sends a new "start_time".
        mStartTime = 0;
        ensureProgressVisible();
        this.mProgressMessage.setText(getString(R.string.download_activity_verifying));
        this.mProgressBar.setProgress(0);
        this.mProgressBar.setIndeterminate(true);
    }

    private void startDownload() {
            Data data = new Data.Builder().putString("SCI_FILENAME", mConstants.getDownloadZipFilename())
                    .putLong("SCI_FILELENGTH", mConstants.getZipFilelength())
                    .putString("SCI_MD5HASH", mConstants.getZipMd5Hash()).build();
            OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .setInputData(data).addTag(DOWNLOAD_WORK_NAME).build();

        // With KEEP, a request is dropped while work under this name is still pending or running,
        // so a repeated start does not restart the download.
        WorkManager.getInstance(this).enqueueUniqueWork(DOWNLOAD_WORK_NAME, ExistingWorkPolicy.KEEP,
                downloadRequest);
    }

    private void showFailureDialog() {
        var failureDialog = new OkayFinishDialogFragment();
        var args = new Bundle();
        args.putInt("dti", R.string.download_activity_download_stopped);
        args.putInt("mi", R.string.download_activity_failure);
        failureDialog.setArguments(args);
        failureDialog.show(getSupportFragmentManager(), "failure");
    }

    private void showFreespaceDialog() {
        var freeSpaceDialog = new OkayFinishDialogFragment();
        var args = new Bundle();
        args.putInt("dti", R.string.download_activity_freespace_title);
        args.putInt("mi", R.string.download_activity_freespace_message);
        freeSpaceDialog.setArguments(args);
        freeSpaceDialog.show(getSupportFragmentManager(), "freespace");
    }

    private void startMainActivity() {
        var intent = new Intent(this, MainActivity.class);
        // The activity finishes after the launch, so the download screen is not left on the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        this.startActivity(intent);
        this.finish();
    }
}
