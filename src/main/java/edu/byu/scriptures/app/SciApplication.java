/*
 * Holds process-wide state: the device identity, the app's storage root and whether external
 * storage can be written. initializeApplication fills these in, not onCreate. The download service
 * is stopped when the process terminates.
 */
package edu.byu.scriptures.app;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import edu.byu.scriptures.download.DownloadService;
import edu.byu.scriptures.download.Utilities;
import edu.byu.scriptures.util.DeviceIdentity;

import java.io.File;

public class SciApplication extends Application {

	public static final String LOG_TAG = "SciApplication";
	public static final String APP_STORAGE_DIR = "/sci/";

	public DeviceIdentity deviceIdentity;
	public String appRootDir;
	public DownloadService downloadService;
	public boolean sdCardCanWrite;

	public DownloadService getDownloadService() {
		return downloadService;
	}

	public void initializeApplication(Handler downloadHandler)
	{
		deviceIdentity = new DeviceIdentity(this);
		
		String sdCardRootDir = Utilities.getStorageDirectory();
		if (sdCardRootDir != null) {
			appRootDir = sdCardRootDir + APP_STORAGE_DIR;
		}
		
		String cardState = Environment.getExternalStorageState();
		// sdCardCanWrite becomes true when storage is mounted or that directory exists, and false
		// when storage is mounted read-only. In any other state it is left unchanged.
		if (cardState.equals(Environment.MEDIA_MOUNTED) || new File("/media/B&N Downloads").isDirectory()) {
			sdCardCanWrite = true;
		} else if (cardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			sdCardCanWrite = false;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onTerminate() {

		Log.d(LOG_TAG, "onTerminate");
		try {
			stopService( new Intent( this, DownloadService.class) );
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "Exception: " + e);
		}
	}
}
