package edu.byu.scriptures.app;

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
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.R;
import edu.byu.scriptures.ScriptureBookCache;
import edu.byu.scriptures.citations.CitationBookGridActivity;
import edu.byu.scriptures.download.DownloadService;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.HttpHandler;

/**
 * The first activity seen by the user when starting up the application. It presents the user with
 * an option to begin downloading the citation index if that should be necessary. It then redirects
 * the user to the proper activity to begin ordinary use of the application.
 */
public class SplashActivity extends Activity {

	/**
	 * The maximum progress indicator value.
	 */
	private static final int MAX_PROGRESS = 10000;

	/**
	 * The minimum number of seconds that we have to be computing our estimation of remaining time.
	 * If we are computing it for fewer seconds than this, there is so much variance in the result as
	 * to be useless.
	 */
	private static final int MIN_ELAPSED_SECONDS = 3;

	/**
	 * The minimum progress indicator value before we start trying to estimate remaining time. Below
	 * this minimum, there is so much variance in the result as to be useless.
	 */
	private static final int MIN_ELAPSED_PROGRESS = 50;

	public static final long MS_PER_SECOND = 1000;
	public static final long MS_PER_MINUTE = MS_PER_SECOND * 60;
	public static final long MS_PER_HOUR = MS_PER_MINUTE * 60;
	public static final long MS_PER_DAY = MS_PER_HOUR * 24;

	/**
	 * Was the core database available when we started? If so, the user is not forced to wait for
	 * the download in order to use the application.
	 */
	private boolean coreAvailable = false;

	/**
	 * If we are updating, what time we started, in milliseconds. This is used to calculate remaining
	 * time. Initialized to zero, so that the first time the downloadHandler runs, we will detect
	 * that we haven't started, (or restarted after completion) and reset this variable.
	 */
	private long startTime;

	/**
	 * A reference to the progress bar being shown. This allows routines that run in the
	 * downloadHandler to quickly update it. It must only be accessed from the UI thread.
	 */
	private ProgressBar progressBar;

	/**
	 * A reference to the status/error message being shown. This allows routines that run in the
	 * downloadHandler to quickly update it. It must only be accessed from the UI thread.
	 */
	private TextView progressMessage;

	/**
	 * A reference to the activity title, which is updated to reflect the current download phase.
	 */
	private TextView activityTitle;

	/**
	 * The connection that we are currently using to the background download service.
	 */
	private ServiceConnection serviceConnection;

	/** True from onStart to onStop; the Initializer binds the service only while it is set. */
	private boolean started = false;

	/**
	 * The Handler that listens for progress reports from the background download service.
	 */
	private final Handler downloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message ids: 0 success, 1 failure with the reason String in obj, 2 and 4 progress in
			// arg1 (4 is the extract phase), 3 verifying, 5 cleaning up. Any other id throws, so a
			// new id sent by the service must get a case here first.
			switch (msg.what) {
				case 0:
					onDownloadSucceeded();
					break;

				case 1:
					onDownloadFailed((String) msg.obj);
					break;

				case 2:
				// Both progress phases share one handler; what is passed as the phase so
				// onReportProgress can choose the title.
				case 4:
					onReportProgress(msg.arg1, msg.what);
					break;

				case 3:
					onReportVerifying();
					break;

				case 5:
					onReportCleaningUp();
					break;

				default:
					throw new IllegalArgumentException("Unknown message id " + msg.what);
			}
		}
	};

	/**
	 * Initializes our service connections so they are ready to do work when our activity is
	 * displayed.
	 */
	public void createServiceConnection(final Handler downloadHandler) {
		// The handler is captured here so the core download reports to this activity's
		// downloadHandler. onStop unbinds this connection and sets it to null.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				DownloadService downloadService = ((DownloadService.DownloadBinder) service).getService();
				Log.d("SciApplication", "Download service connected");
				try {
					// Request any downloads that need to be done.
					if (!CitationsProvider.coreDatabaseAvailable()) {
						downloadService.requestCoreDownload(downloadHandler);
					} else {
						downloadService.requestBackgoundDownload();
					}
				} catch (Exception e) {
					// Any exception from the service request is only logged, so a failed request
					// leaves the splash screen with no progress and no error dialog.
					Log.w("SciApplication", "Exception: " + e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				((SciApplication) getApplication()).downloadService = null;
				Log.d("SciApplication", "Download service disconnected");
			}
		};

	}

	/**
	 * Estimate the remaining time of the current phase.
	 * 
	 * @param elapsedTime the elapsed time so far, in milliseconds.
	 * @param progress the progress so far.
	 * @return the estimated remaining time, or an empty string if there is no reliable estimate yet.
	 */
	private String estimateTimeRemaining(long elapsedTime, int progress) {
		String timeRemaining = "";
		// Both thresholds must be passed, which also keeps progress above zero before it is
		// divided. For example, 5 s of elapsed time at progress 60 gives an estimate, but 2 s at
		// progress 5000 gives none.
		if ((elapsedTime > MIN_ELAPSED_SECONDS * MS_PER_SECOND) && (progress > MIN_ELAPSED_PROGRESS)) {
			// We have a good average, so it is worth reporting an estimated time remaining. To calculate
			// this, elapsedTime/progress = totalTime/MAX_PROGRESS. Total time and elapsed time are in
			// milliseconds.
			long timeRemainingMs = (MAX_PROGRESS * elapsedTime / progress) - elapsedTime;
			// Progress above MAX_PROGRESS would give a negative estimate, so it is clamped to
			// zero.
			timeRemainingMs = Math.max(0, timeRemainingMs);
			if (timeRemainingMs > MS_PER_DAY) {
				// Report the estimated time remaining in days.
				timeRemaining = Long.toString((timeRemainingMs + MS_PER_DAY - 1) / MS_PER_DAY) + " "
						+ getString(R.string.download_activity_time_remaining_days);
			} else if (timeRemainingMs > MS_PER_HOUR) {
				// Report the estimated time remaining in hours. Add just less than 1 hour to the estimate
				// so the smallest amount we report will be 1.
				timeRemaining = Long.toString((timeRemainingMs + MS_PER_HOUR - 1) / MS_PER_HOUR) + " "
						+ getString(R.string.download_activity_time_remaining_hours);
			} else if (timeRemainingMs > MS_PER_MINUTE) {
				// Report the estimated time remaining in minutes.
				timeRemaining = Long.toString((timeRemainingMs + MS_PER_MINUTE - 1) / MS_PER_MINUTE) + " "
						+ getString(R.string.download_activity_time_remaining_minutes);
			} else {
				// Report the estimated time remaining in seconds. Add just less than 1 second to the
				// estimate so the smallest amount we report will be 1.
				timeRemaining = Long.toString((timeRemainingMs + MS_PER_SECOND - 1) / MS_PER_SECOND) + " "
						+ getString(R.string.download_activity_time_remaining_seconds);
			}
		}
		return timeRemaining;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reports that the download service has failed and will report no further progress.
	 * 
	 * @param reason A textual description of the reason the service failed.
	 */
	private void onDownloadFailed(final String reason) {
		Log.e("SciApplication", "Download failed: " + reason);
		// This Handler is bound to the calling thread's looper, which is the UI thread when this
		// runs from downloadHandler.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog alert = (new AlertDialog.Builder(SplashActivity.this)).create();
				alert.setTitle(R.string.download_activity_download_stopped);
				alert.setMessage(reason + " " + getString(R.string.download_activity_failure));
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				try {
					alert.show();
				} catch (WindowManager.BadTokenException e) {
					// Ignore errors here.
				}
			}
		});
	}

	/**
	 * Reports that the download service has successfully downloaded the requested files and it has
	 * registered them with the content provider.
	 */
	private void onDownloadSucceeded() {
		progressMessage.setText("Download succeeded");
		// Download is successful. Start process by re-launching this activity.
		startActivity(new Intent(this, SplashActivity.class));
		finish();
	}

	/**
	 * Reports that the download has now entered a clean-up phase. No subsequent progress reports are
	 * expected, although there will be no harm in showing some.
	 */
	private void onReportCleaningUp() {
		progressMessage.setText(getString(R.string.download_activity_cleaning_up));
	}

	/**
	 * Reports that the download service has passed along progress from the download service.
	 * 
	 * @param progress The progress made so far.
	 * @param phase The message id of the current phase (download or extract).
	 */
	private void onReportProgress(int progress, int phase) {
		// Progress arrives on a scale that is 100 times the bar's own scale, so it is divided by
		// 100 before being shown.
		progressBar.setProgress(progress / 100);
		long currentTime = SystemClock.elapsedRealtime();
		// A progress of zero or less marks the start of a new phase. It resets the timer, so the
		// estimate is measured per phase, and sets the title for that phase.
		if (startTime == 0 || progress <= 0) {
			// Start the timer so computing an estimate of remaining time makes sense. Also change the
			// title to match the phase.
			if (phase == 4) {
				activityTitle.setText(getString(R.string.download_activity_extract_title));
			} else {
				activityTitle.setText(getString(R.string.download_activity_title));
			}
			startTime = currentTime;
			progressMessage.setText("");
		}
		long timeElapsed = currentTime - startTime;

		if (activityTitle.getVisibility() != View.VISIBLE) {
			// Show the title and progress views once progress is being reported.
			activityTitle.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressMessage.setVisibility(View.VISIBLE);
		}
		progressMessage.setText(estimateTimeRemaining(timeElapsed, progress));
	}

	/**
	 * Reports that the download service has entered the verification phase. 
	 */
	private void onReportVerifying() {
		progressMessage.setText(getString(R.string.download_activity_verifying));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets up the views for this activity and start download work if it is needed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		started = true;

		FlurryAgent.setLogEnabled(false);
		// Each session opened here is closed by onEndSession in onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

		activityTitle = (TextView) findViewById(R.id.activityTitle);
		progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
		progressMessage = (TextView) findViewById(R.id.progressMessage);

		SciApplication app = (SciApplication) getApplication();
		// initializeApplication receives the handler before any download is requested, so progress
		// reports can reach this activity.
		app.initializeApplication(downloadHandler);
		coreAvailable = CitationsProvider.coreDatabaseAvailable();

		if (coreAvailable) {
			(new Initializer()).start();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("Welcome")
					.setMessage(
							"Welcome to the LDS Scripture Citation Index app.  Before using this app, we first need to download the citation index database.  It takes about 38 megabytes of storage space (you can view it in the 'sci' folder using a file manager).  Be sure you have a good network connection before proceeding.")
					.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							(new Initializer()).start(); // This guy will initialize downloadService
						}
					})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Cancelling the first download exits the whole process,
									// because the app cannot work without the core database.
									System.exit(0);
								}
							}).create();
			dialog.show();
		}
	}

	/**
	 * Unbinds the download service so the system is free to shut it down.
	 */
	@Override
	protected void onStop() {
		try {
			// An IllegalArgumentException from either call is swallowed so that the unbind below
			// still runs.
			super.onStop();
			FlurryAgent.onEndSession(this);
		} catch (IllegalArgumentException e) {
			// Ignore the error.
		}
		synchronized (this) {
			started = false;
			if (serviceConnection != null) {
				// Unbinding lets the system stop the service. The connection is cleared so a second
				// onStop does not unbind twice.
				unbindService(serviceConnection);
				serviceConnection = null;
			}
		}
	}

	/**
	 * Jumps the user to the root page of the application.
	 */
	private void requestRootDisplayIfAvailable() {
		// With no core database nothing opens here. The splash screen stays up until
		// onDownloadSucceeded relaunches it.
		if (coreAvailable) {
			Intent intent = new Intent(this, CitationBookGridActivity.class); 
			startActivity(intent);
			// Finished, so that Back from the book grid leaves the app instead of restarting here.
			finish();
		}
	}

	/**
	 * A private class that initializes, in a background thread, the scripture book cache and our
	 * connection to the download service. Because opening the connection to the download service may
	 * result in a long updating process, we hand this off to a background thread.
	 */
	private class Initializer extends Thread {

		@Override
		public void run() {
			// Wall-clock start time, used only for the timing message reported at the end of this
			// method.
			long time1 = System.currentTimeMillis();
			SciApplication app = (SciApplication) getApplication();
			AnalyticsManager.getInstance().report(app, "sci_splash", "");
			if (coreAvailable) {
				// These statements must be run from the initializer because they run long the first time
				// the application is run.
				ScriptureBookCache.getSingleton(app, SplashActivity.this);
			}
			// The binding is made from this background thread, and the service's callbacks arrive
			// later. It is made only while the screen is started, under the lock that onStop
			// unbinds with, so a screen left before this point binds nothing.
			synchronized (SplashActivity.this) {
				if (started) {
					createServiceConnection(downloadHandler);
					bindService(new Intent(SplashActivity.this, DownloadService.class), serviceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
			// If the card cannot be written and there is no core database, the app cannot go on,
			// so a fatal dialog is shown and the process exits.
			if (!app.sdCardCanWrite && !coreAvailable) {
				// We've got a problem if we were unable to write to the SDCard and the core database
				// is not available.
				try {
					// This worker thread has no looper, and the dialog needs one on its thread to
					// show and to handle clicks.
					Looper.prepare(); // We need a looper running in order to throw up a dialog.
				} catch (Exception e) {
					// Whatever error is thrown (most likely looper already defined), we really don't care.
				}
				AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this).setTitle(
						R.string.dialog_fatal_title).setMessage(R.string.dialog_fatal_message).setPositiveButton(
						R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								System.exit(-1);
							}
						}).create();
				dialog.show();
				try {
					// This will block until the dialog is dismissed. (Actually, we really don't care if we
					// ever resume from this point because we are going to exit. The only reason to hang
					// around is to allow the dialog dismissal function to do its thing.
					Looper.loop();
				} catch (Exception e) {
				} // If something goes wrong, then resume and exit out.

			} else {
				requestRootDisplayIfAvailable();
				try {
					long time2 = System.currentTimeMillis();
					// Any failure in this timing report is ignored, so it never blocks startup.
					HttpHandler.reportMessage("Initializer: " + (time2 - time1) + "ms", app.deviceIdentity.getDeviceIdHash());
				} catch (Exception e) {
					// Don't do anything on error.
				}
			}
		}
	}
}
