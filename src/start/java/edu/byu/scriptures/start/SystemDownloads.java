package edu.byu.scriptures.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import edu.byu.scriptures.util.FileHandler;

/**
 * Plays the system download service, which Robolectric's DownloadManager leaves out (it records
 * the requests and downloads nothing): it serves each enqueued request from a zip of the stand-in
 * data set and marks it finished. That zip's length and MD5 are not those of the real file.
 */
public class SystemDownloads {

	/**
	 * Numbers the requests from 1, as the system does (they are rows of its database); Robolectric
	 * starts at 0, which DownloadWorker takes for "no request".
	 */
	public static void install() {
		// Only a negative counter is reset, so calling this again after requests were made leaves
		// their numbering alone.
		if (ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter") < 0) {
			ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
		}
	}

	/** A zip of the stand-in data set as the download brings it: the two databases and lucene/. */
	public static File zip(Context context) throws IOException {
		// Both the extracted files and the zip sit in the cache dir, so nothing is written where
		// the app looks for its data.
		File dir = new File(context.getCacheDir(), "stand-in");
		// StubData.install writes into getExternalFilesDir; this wrapper sends every such call to
		// dir instead.
		StubData.install(new ContextWrapper(context) {
			@Override
			public File getExternalFilesDir(String type) {
				// Created on each call, since StubData may ask before anything exists there; the
				// result of mkdirs is not checked.
				dir.mkdirs();
				return dir;
			}
		});
		File zip = new File(context.getCacheDir(), "stand-in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			add(out, dir, "");
		}
		// Only the tree is removed; the zip lies beside dir, not in it, and is kept.
		FileHandler.deleteNonZipTree(dir);
		return zip;
	}

	private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
		// Entries follow listFiles order, which is not fixed, so two zips of the same tree may
		// differ in byte order.
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				add(out, file, prefix + file.getName() + "/");
			} else {
				// Zip entry names always use "/", whatever the platform's separator.
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Serves every enqueued request not yet finished: writes the zip to its destination, marks
	 * it successful with all bytes received and broadcasts that it is complete.
	 */
	public static void serve(Context context, File zip) throws IOException {
		DownloadManager manager = context.getSystemService(DownloadManager.class);
		try (Cursor cursor = manager.query(new DownloadManager.Query())) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
				ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
				// Finished requests are skipped, so serving twice neither rewrites the file nor
				// broadcasts again.
				if (request.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
					Files.copy(zip.toPath(), new File(request.getDestination().getPath()).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
					// Total and received are the same length, so the request reads as fully
					// downloaded.
					request.setTotalSize(zip.length());
					request.setBytesSoFar(zip.length());
					request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
					// The status is set before broadcasting, so a receiver that queries the
					// manager sees success.
					context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
							.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
				}
			}
		}
	}
}
