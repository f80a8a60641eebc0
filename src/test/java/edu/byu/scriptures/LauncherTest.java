/*
 * Starts DownloadActivity with a main intent, as the launcher would, and checks which screen
 * results. With no data installed it stays on the download screen, showing its start button and
 * message. After Start.installData the same start ends on MainActivity showing the citation index.
 */
package edu.byu.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.start.Start;

/** The launcher, started as Android starts it: the download screen without data, else the citation index. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherWithoutDataShowsDownloadScreen() throws Exception {
		Activity activity = Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));

		assertEquals(DownloadActivity.class, activity.getClass());
		Button start = activity.findViewById(R.id.startDownload);
		assertEquals(activity.getString(R.string.download_start), start.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
	}

	@Test
	public void launcherWithDataOpensCitationIndex() throws Exception {
		Start.installData();
		// The same DownloadActivity start yields a MainActivity here, as the class check below
		// shows.
		Activity activity = Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));

		assertEquals(MainActivity.class, activity.getClass());
		View screen = activity.getWindow().getDecorView();
		assertNotNull(Start.findText(screen, "Old Testament"));
		// Both the Old Testament count and the Genesis cell read 5, the same five citations
		// CitationIndexTest finds under Genesis chapter 1.
		assertNotNull(Start.findText(screen, "[5]"));
		assertNotNull(Start.findText(screen, "Gen\n[5]"));
	}
}
