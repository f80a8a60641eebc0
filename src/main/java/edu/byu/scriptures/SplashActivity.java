package edu.byu.scriptures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import edu.byu.scriptures.app.CoreContentComponent;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.citations.CitationBookGridActivity;
import edu.byu.scriptures.services.DownloadService;
import edu.byu.scriptures.util.Analytics;
import edu.byu.scriptures.util.TimingTool;

/**
 * The root Activity 
 */
public class SplashActivity extends Activity {
    
    //
    // Constants
    //
    
    private static final int MAX_PROGRESS = 10000;
    /**
     * Progress must pass 50 of 10000 (0.5%) before an estimate is shown, so the first few reports
     * never divide by a tiny progress value.
     */
    private static final int MIN_ELAPSED_PROGRESS = 50;
    /**
     * Together with the progress floor, this keeps the estimate blank for the first three seconds,
     * when the download rate is still noisy.
     */
    private static final int MIN_ELAPSED_SECONDS = 3;
    /**
     * These unit sizes are in milliseconds, to match SystemClock.elapsedRealtime().
     */
    public static final long MS_PER_DAY = 86400000;
    public static final long MS_PER_HOUR = 3600000;
    public static final long MS_PER_MINUTE = 60000;
    public static final long MS_PER_SECOND = 1000;

    //
    // Private instance variables
    //
    
    private TextView activityTitle;
    /**
     * Written by the Initializer thread and read by requestRootDisplayIfAvailable on that same
     * thread.
     */
    private boolean coreAvailable = false;
    
    /** Sets the progress bar on the Screen */
    private ProgressBar progressBar;

    /** Displays messages about the download to the user */
    private TextView progressMessage;

    /** Keeps track of when the download began */
    private long startTime;

    /** The link between the UI and the background service which actually does the download work */
    private ServiceConnection serviceConnection;

    /** True from onStart to onStop; the Initializer binds the service only while it is set. */
    private boolean started = false;
    
    //
    // Private methods
    //
    
    /**
     * Facilitates setup of the download service.
     * 
     * @param downloadHandler
     */
    public void createServiceConnection(final Handler downloadHandler) {
        // The connection is built with the handler the activity already owns, so core download
        // progress reaches this screen.
        serviceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder serice) {
                DownloadService downloadServe = ((DownloadService.DownloadBinder) serice).getService();
                Log.d("SciApplication", "Download service connected");
                try {
                    SciApplication app = (SciApplication) getApplication();
                    CoreContentComponent coreComponent = app.getCoreComponent();
                    // A missing or closed core database means the core content has to be fetched
                    // before anything else can run.
                    if (coreComponent == null || !coreComponent.isValid()) {
                        downloadServe.requestCoreDownload(downloadHandler);
                    } else {
                        downloadServe.requestBackgoundDownload();
                    }
                } catch (Exception e) {
                    Log.w("SciApplication", "Exception: " + e);
                    // not fatal.
                }
            }

            // The application's reference to the service is cleared so later callers do not reach
            // a dead binder.
            public void onServiceDisconnected(ComponentName className) {
                ((SciApplication) getApplication()).setDownloadService(null);
                Log.d("SciApplication", "Download service disconnected");
            }
        };
    }
    
    /**
     * Estimates time remaining until the download is completed.
     * 
     * @param elapsedMillis
     *            amount of milliseconds elapsed since the download was started
     * @param progress
     *            How far the download has come. Min is 0, max is <code>MAX_PROGRESS</code>
     * @return A string of how long is expected to download, with some units included, rounded up to
     *         the next whole unit.
     */
    private String estimateTimeRemaining(long elapsedMillis, int progress) {
        String remaining = "";
        // Both thresholds have to pass; otherwise an empty string comes back and the message line
        // stays blank.
        if (elapsedMillis > MIN_ELAPSED_SECONDS * MS_PER_SECOND && progress > MIN_ELAPSED_PROGRESS) {
            // The total time is extrapolated linearly. Example: 6000 ms elapsed at progress 2000
            // gives 6000*10000/2000 - 6000 = 24000 ms left.
            long remainingMillis = elapsedMillis * MAX_PROGRESS / progress - elapsedMillis;
            if (remainingMillis < 0)
                remainingMillis = 0; // just in case

            // Only the largest unit that the remaining time exceeds is shown.
            if (remainingMillis > MS_PER_DAY) {
                // Adding one unit minus one before dividing rounds up. For example, 25 hours gives
                // 2 days.
                String numDays = Long.toString((remainingMillis + MS_PER_DAY - 1) / MS_PER_DAY);
                remaining += numDays + " " + getString(R.string.download_activity_time_remaining_days);
            } else if (remainingMillis > MS_PER_HOUR) {
                String numHours = Long.toString((remainingMillis + MS_PER_HOUR - 1) / MS_PER_HOUR);
                remaining += numHours + " " + getString(R.string.download_activity_time_remaining_hours);
            } else if (remainingMillis > MS_PER_MINUTE) {
                String numMinutes = Long.toString((remainingMillis + MS_PER_MINUTE - 1) / MS_PER_MINUTE);
                remaining += numMinutes + " " +  getString(R.string.download_activity_time_remaining_minutes);
            } else {
                // Values under a second still round up, to "1"; exactly 0 gives "0".
                String numSeconds = Long.toString((remainingMillis + MS_PER_SECOND - 1) / MS_PER_SECOND);
                remaining += numSeconds + " " + getString(R.string.download_activity_time_remaining_seconds);
            }
        }

        return remaining;
    }
    
    /**
     * Called when the activity is starting. Inflates the splash layout.
     * <p>
     * Always followed by <code>onStart()</code>.
     * </p>
     * 
     * @param savedInstanceState
     *            State of this activity the last time it was shut down or null if none.
     * 
     * @see #onStart()
     * @see #onResume()
     * @see #onStop()
     * @see #onDestroy()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      TimingTool timer = new TimingTool();
        super.onCreate(savedInstanceState);
      timer.addEvent("Called super");
        setContentView(R.layout.splash);
      timer.addEvent("Set content view");
      Log.d("SciApplication", timer.toString());
    }
    
    /**
     * Called before the activity is destroyed by the system (either by the user finishing the
     * activity or by the system to save space). Not guaranteed to be
     * called under some conditions, so critical data should be saved in <em>onStop()</em> too.
     * 
     * @see #onStart()
     * @see #onResume()
     * @see #onStop()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onDownloadFailed(String reason) {
        Log.e("SciApplication", "Download failed: " + reason);
        // The dialog is built on the activity itself, not the application context, because dialogs
        // need a window token.
        AlertDialog alert = new AlertDialog.Builder(SplashActivity.this).create();

        // Set title and message
        alert.setTitle(R.string.download_activity_download_stopped);
        alert.setMessage(reason);

        // Retry asks the service held by the application for a new core download, and reuses the
        // same handler so progress returns here.
        alert.setButton(getString(R.string.download_activity_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Re-attempt the download
                SciApplication app = (SciApplication)getApplication();
                app.getDownloadService().requestCoreDownload(downloadHandler);
            }
        });
        alert.setButton2(getString(R.string.download_activity_quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // By the time the message arrives the activity may already be finishing; showing a dialog
        // then throws BadTokenException.
        try {
            alert.show();
        } catch (WindowManager.BadTokenException ex) {
            // Suppress this exception; there is nothing we can do about it.
        }
    }

    private void onDownloadSucceeded() {
      progressMessage.setText("Download succeeded");
        // The splash screen is launched again so that it reopens the new core content and moves on
        // to the root display.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    private void onReportCleaningUp() {
      progressMessage.setText(getString(R.string.download_activity_cleaning_up));
  }

    private void onReportProgress(int progress, int phase) {
      
        // Progress arrives on a 0 to 10000 scale. Dividing by 100 gives 0 to 100, which assumes
        // the progress bar's own max is 100.
        progressBar.setProgress(progress / 100);
        long currentTime = SystemClock.elapsedRealtime();

        // A zero or negative progress value marks the start of a phase, such as extracting after
        // downloading, so the timer and the title are reset.
        if(startTime == 0 || progress <= 0) {
            if(phase == DownloadService.MSG_CORE_REPORT_EXTRACTING) {
              activityTitle.setText(getString(R.string.download_activity_extract_title));
            } else {
              activityTitle.setText(getString(R.string.download_activity_title));              
            }
            startTime = currentTime;
            progressMessage.setText("");
        }

        long elapsedTime = currentTime - startTime;
        // The progress views only become visible once the first report arrives, so a splash screen
        // with core content present never shows them.
        if(activityTitle.getVisibility() != TextView.VISIBLE) {
          activityTitle.setVisibility(TextView.VISIBLE);
          progressBar.setVisibility(TextView.VISIBLE);
          progressMessage.setVisibility(TextView.VISIBLE);
        }
        progressMessage.setText(estimateTimeRemaining(elapsedTime, progress));     
    }

    private void onReportVerifying() {
      progressMessage.setText(getString(R.string.download_activity_verifying));
    }

    /**
     * Called when the activity is ready to start interacting with the user. At this point the
     * activity is at the top of the activity stack, with user input going to it.
     * <p>
     * Always followed by <em>onPause()</em>.
     * </p>
     * 
     * @see #onStart()
     * @see #onStop()
     * @see #onDestroy()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Called just before the activity becomes visible to the user. Followed by <em>onResume()</em>
     * , or <em>onStop()</em> if this activity becomes hidden.
     * 
     * @see #onDestroy()
     * @see #onResume()
     * @see #onStop()
     */
    @Override
    protected void onStart() {
      // The views are looked up here and not in onCreate, so they are found again each time the
      // activity restarts.
      TimingTool timer = new TimingTool();
        super.onStart();

        //
        // Get commonly used views
        //
        activityTitle = (TextView)findViewById(R.id.activityTitle);
        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        progressMessage = (TextView) findViewById(R.id.progressMessage);
        timer.addEvent("Cached views");

        // Initialization runs off the UI thread. It is started again on every onStart.
        started = true;
        Thread initializer = new Initializer();
        initializer.start();
        timer.addEvent("Built initializer");
        Log.d("SciApplication", timer.toString());
    }
    
    /**
     * Called when you are no longer visible to the user. You will next receive either
     * <em>onRestart()</em>, <em>onDestroy()</em>, or nothing, depending on later user activity.
     * <p>
     * Always preceded by <em>onPause()</em>.
     * </p>
     * 
     * @see #onStart()
     * @see #onResume()
     * @see #onDestroy()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Closing the service connection may cause the Service to close. Only a connection that
        // the Initializer has bound is unbound, and it is cleared so a later onStop does not
        // unbind it twice.
        synchronized (this) {
            started = false;
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
        Log.d("SciApplication", "onStop");
    }
    
    /**
     * Initialization code we need to run on a separate thread.
     */
    private class Initializer extends Thread {
        /**
         * The actual initialization happens here.
         */
        @Override
        public void run() {
          TimingTool timer = new TimingTool();
            //
            // Create the service connection and bind to the service. Binding to the service 
            // automatically starts it.
            //
            SciApplication app = (SciApplication) getApplication();
            // The application receives the handler so that its own work can report download status
            // to this screen.
            app.initializeApplication(downloadHandler);
          Analytics.report(app, "sci_splash", "");
            
            // Tell Activity core is installed or not installed
            app.coreIsAvailable();
            // The result is cached for requestRootDisplayIfAvailable, which runs later on this
            // same thread.
            coreAvailable = app.coreIsAvailable();
                    
            // The connection is made and bound only while the screen is started, under the lock
            // that onStop unbinds with, so a screen left before this point binds nothing.
            synchronized (SplashActivity.this) {
              if (started) {
                // Create service connection
                createServiceConnection(downloadHandler);
              timer.addEvent("Created service connection");

                // Bind the service
                bindService(new Intent(SplashActivity.this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
              timer.addEvent("Requested bindService()");
              }
            }
    
            //
            // The initialization activity requires both us and external storage to work. 
            // If we're not able to complete the download at this point, we must fail. 
            // Display an error message that will abort the program.
          // If the app is already installed and working, we don't really care about
          // external storage. Processing can still continue.
          //
          if (!app.canWriteSdCard() && !coreAvailable) {
              // This thread has no looper, so the dialog is built and shown on the UI thread.
              runOnUiThread(new Runnable() {
                  public void run() {
                      AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                          .setTitle(R.string.dialog_fatal_title)
                          .setMessage(R.string.dialog_fatal_message)
                          .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                                  // Exiting the process is the only way out of this dialog.
                                  System.exit(-1);
                              }
                          })
                          .create();
                      dialog.show();
                  }
              });
          } else {
            timer.addEvent("Checked app core");
            requestRootDisplayIfAvailable();
            timer.addEvent("Requested root display");
            Log.d("SciApplication", timer.toString());
          }
        }
    }
    
    private void requestRootDisplayIfAvailable() {
      // When core content is missing, the screen stays up and waits for the download to finish.
      if (coreAvailable) {
          Intent intent = new Intent(this, CitationBookGridActivity.class);
        startActivity(intent);
        // Finished, so that Back from the book grid leaves the app instead of restarting here.
        finish();
      }
    }
    
    //
    // Handler for download status messages
    //

    /**
     * This gets called when messages are received from the Downloader.
     * Go to that class (the run() method) to see where the messages
     * are generated.
     */
    private final Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Messages are handled on the thread that created this Handler, which is the UI
            // thread, so the views can be updated here.
            switch (msg.what) {
            case DownloadService.MSG_CORE_DOWNLOAD_SUCCEEDED:
                onDownloadSucceeded();
                break;

            case DownloadService.MSG_CORE_DOWNLOAD_FAILED:
                onDownloadFailed((String)msg.obj);
                break;

            case DownloadService.MSG_CORE_REPORT_PROGRESS:
            // Extracting reuses the progress path; msg.what tells onReportProgress which title to
            // show.
            case DownloadService.MSG_CORE_REPORT_EXTRACTING:
                onReportProgress(msg.arg1, msg.what);
                break;

            case DownloadService.MSG_CORE_REPORT_VERIFYING:
                onReportVerifying();
                break;

            case DownloadService.MSG_CORE_REPORT_CLEANING_UP:
                onReportCleaningUp();
                break;

            default:
                // Any unknown code is treated as a programming error and crashes the app instead
                // of being ignored.
                throw new IllegalArgumentException("Unknown message id " + msg.what);
            }
        }
    };
    
}
