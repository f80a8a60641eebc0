/*
 * Exercises the data download against Robolectric's DownloadManager shadow, with SystemDownloads
 * playing the system service. SystemDownloads.serve writes a zip into each unfinished request's
 * destination and broadcasts completion, and SystemDownloads.install numbers requests from 1. The
 * fields share the application's DownloadManager, its preferences and the zip's destination file.
 * waitFor repeats Start.settle until a condition holds, because the worker and the activity react
 * on later turns. The tests cover the activity's progress and failure dialog, leaving and
 * returning, resuming an earlier request, the worker's MD5 check and extraction, and a request
 * removed from the system.
 */
package edu.byu.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.download.DownloadWorker;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.start.Start;
import edu.byu.scriptures.start.SystemDownloads;

/** The data download: DownloadActivity, DownloadWorker and the system DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private final Context mApp = RuntimeEnvironment.getApplication();
	private final DownloadManager mManager = mApp.getSystemService(DownloadManager.class);
	private final SharedPreferences mPreferences = Preferences.getSharedPreferencesForContext(mApp);
	/**
	 * The destination of the requests checked here; the tests expect it deleted after both failure
	 * and success.
	 */
	private final File mZip = new File(mApp.getExternalFilesDir(null), "sci.53.zip");

	@Test
	public void downloadShowsProgressAndRejectsTheStandInZip() throws Exception {
		Activity activity = Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));
		Start.tap(activity, "Download");
		// The first request has id 1, the same value later read under KEY_ENQUEUED_DOWNLOAD_ID.
		waitFor(() -> shadowOf(mManager).getRequestCount() == 1);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(mManager).getRequest(1));
		assertEquals("https://scriptures.example/sci.53.zip", request.getUri().toString());
		assertEquals(mZip.getPath(), request.getDestination().getPath());
		// Once the progress bar is shown, the title and the button have switched to their
		// downloading state.
		waitFor(() -> activity.findViewById(R.id.progress_horizontal).isShown());
		assertEquals("Downloading data", ((TextView) activity.findViewById(R.id.activityTitle)).getText());
		assertEquals("Cancel", ((TextView) activity.findViewById(R.id.startDownload)).getText());
		assertEquals(1, mPreferences.getLong(DownloadWorker.KEY_ENQUEUED_DOWNLOAD_ID, 0));

		// serve writes the zip and broadcasts completion; SystemDownloads notes that its length
		// and MD5 differ from those the download expects. The app therefore shows the failure
		// dialog, deletes the zip and clears the stored id.
		SystemDownloads.serve(mApp, SystemDownloads.zip(mApp));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.download_activity_failure),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(mZip.exists());
		assertFalse(mPreferences.contains(DownloadWorker.KEY_ENQUEUED_DOWNLOAD_ID));
	}

	/** Leaving the screen during the download and coming back: the verdict is still given once. */
	@Test
	public void failureAfterLeavingAndReturningIsShownOnce() throws Exception {
		Start.startWorkManager();
		SystemDownloads.install();
		ActivityController<DownloadActivity> controller =
				Robolectric.buildActivity(DownloadActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		Start.tap(controller.get(), "Download");
		waitFor(() -> shadowOf(mManager).getRequestCount() == 1);
		// The activity is taken through a full stop and restart while the download runs; the
		// verdict that arrives afterwards must still yield just one dialog.
		controller.pause().stop().restart().start().resume();

		SystemDownloads.serve(mApp, SystemDownloads.zip(mApp));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Start.settle();
		// Counts every dialog shown during the test, so a second dialog from the restarted
		// activity would fail here.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void earlierRequestIsResumedWithTimeLeftAndCanceled() throws Exception {
		// install keeps the shadow from handing out id 0, which DownloadWorker reads as "no
		// request".
		SystemDownloads.install();
		long id = mManager.enqueue(new DownloadManager.Request(Uri.parse("https://scriptures.example/sci.53.zip")));
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(mManager).getRequest(id));
		// 2 of 4 bytes received gives the 50 percent the progress bar is checked for below.
		request.setTotalSize(4);
		request.setBytesSoFar(2);
		request.setStatus(DownloadManager.STATUS_RUNNING);
		// The start is stored 90 s in the past; with half the bytes in, the time left works out to
		// about another 90 s. That shows as "1 min 30 sec remaining", and the regex allows any
		// seconds because time passes.
		mPreferences.edit().putLong("SCI_DOWNLOADID", id)
				.putLong("SCI_DOWNLOADSTART", System.currentTimeMillis() - 90000).commit();
		Activity activity = Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));

		TextView message = activity.findViewById(R.id.progressMessage);
		waitFor(() -> message.getText().toString().matches("1 min \\d+ sec remaining"));
		assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progress_horizontal)).getProgress());
		// The activity resumes the stored request instead of enqueuing another one, so the count
		// stays at 1.
		assertEquals(1, shadowOf(mManager).getRequestCount());

		Start.tap(activity, "Cancel");
		// Cancel removes the request from DownloadManager, resets the button to Download and
		// clears the stored id.
		waitFor(() -> shadowOf(mManager).getRequestCount() == 0);
		assertEquals("Download", ((TextView) activity.findViewById(R.id.startDownload)).getText());
		assertFalse(mPreferences.contains(DownloadWorker.KEY_ENQUEUED_DOWNLOAD_ID));
	}

	/** The worker checks the zip against the length and MD5 it is given: a good zip is extracted. */
	@Test
	public void zipIsCheckedByMd5ThenExtracted() throws Exception {
		File zip = SystemDownloads.zip(mApp);
		// %032x pads the hex form to 32 digits, since BigInteger drops leading zero digits.
		String md5 = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))));
		Start.startWorkManager();
		SystemDownloads.install();

		WorkInfo bad = download(zip, "00000000000000000000000000000000", true);
		// A failed check ends the work as FAILED, with a status ending in "MD5 mismatch", and
		// deletes the zip.
		assertEquals(WorkInfo.State.FAILED, bad.getState());
		assertTrue(bad.getOutputData().getString(DownloadWorker.STATUS_KEY).endsWith("MD5 mismatch"));
		assertFalse(mZip.exists());

		// With the computed hash the work succeeds, the extracted files count as complete, and
		// both the zip and the stored id are gone.
		assertEquals(WorkInfo.State.SUCCEEDED, download(zip, md5, true).getState());
		assertTrue(DownloadWorker.downloadedFilesComplete(mApp));
		assertFalse(mZip.exists());
		assertFalse(mPreferences.contains(DownloadWorker.KEY_ENQUEUED_DOWNLOAD_ID));
	}

	/** A download removed from the system's list (canceled there) ends the worker as failed. */
	@Test
	public void removedDownloadFailsTheWorker() throws Exception {
		Start.startWorkManager();
		SystemDownloads.install();
		// Passing false removes the request instead of serving it; the worker then fails with the
		// generic failed status.
		WorkInfo removed = download(SystemDownloads.zip(mApp), "", false);
		assertEquals(WorkInfo.State.FAILED, removed.getState());
		assertEquals(mApp.getString(R.string.download_status_failed),
				removed.getOutputData().getString(DownloadWorker.STATUS_KEY));
	}

	/** Runs the worker for the zip; the system then serves its download, or else removes it. */
	private WorkInfo download(File zip, String md5, boolean served) throws Exception {
		// The input names the file, gives the zip's exact length and gives the hash the worker
		// checks against.
		OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DownloadWorker.class)
				.setInputData(new Data.Builder().putString(DownloadWorker.KEY_FILENAME, "sci.53.zip")
						.putLong(DownloadWorker.KEY_FILELENGTH, zip.length())
						.putString(DownloadWorker.KEY_MD5HASH, md5).build()).build();
		WorkManager workManager = WorkManager.getInstance(mApp);
		workManager.enqueue(work);
		// Waits until the worker has stored its request id and that request's shadow status is
		// still 0, that is, before serve sets it to successful.
		waitFor(() -> mPreferences.contains(DownloadWorker.KEY_ENQUEUED_DOWNLOAD_ID)
				&& shadowOf(shadowOf(mManager).getRequest(mPreferences.getLong("SCI_DOWNLOADID", 0))).getStatus() == 0);
		if (served) {
			SystemDownloads.serve(mApp, zip);
		} else {
			mManager.remove(mPreferences.getLong("SCI_DOWNLOADID", 0));
		}
		// getWorkInfoById returns a future; get waits for the current info.
		waitFor(() -> workManager.getWorkInfoById(work.getId()).get().getState().isFinished());
		return workManager.getWorkInfoById(work.getId()).get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Settles up to 40 times; the final assert then fails on a condition that never came true.
		for (int i = 0; i < 40 && !condition.call(); i++) {
			Start.settle();
		}
		assertTrue(condition.call());
	}
}
