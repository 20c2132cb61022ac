/*
 * Runs the first-run path from Home into Tutorial against StubServer, which is started once before
 * both tests. Home starts the Tutorial only on a first run, so each test builds Home first and
 * takes the tutorial intent from it. Building a second Home in the same test proves the first run
 * was recorded. The first test checks both buttons, the background set-up with its notification,
 * the files left on external storage and the video link. The second checks that skipping still
 * leaves the stations that Bike sharing reads.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import globe.trotter.bike.milano.R;
import globe.trotter.utils.CostantStrings;

/** The first run set-up, from Home. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@BeforeClass
	public static void server() throws Exception {
		stubs.StubServer.start();
	}

	@Test
	public void firstRunSkipsOrShowsGuideCopiesPlacesAndDownloadsExtras() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Intent guide = shadowOf(home).getNextStartedActivity();
		assertNull("only on the first run", shadowOf(Robolectric.buildActivity(Home.class).setup().get()).getNextStartedActivity());

		Tutorial skipped = Robolectric.buildActivity(Tutorial.class, guide).setup().get();
		// Skipping finishes the tutorial at once, without the set-up.
		find(skipped, "Salta").performClick();
		assertTrue(skipped.isFinishing());

		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, guide).setup().get();
		MenuBuilder menu = NearGenericPlacesTest.menu(tutorial);
		assertEquals("Ok", menu.getItem(0).getTitle().toString());
		// Ok stays disabled until the set-up has finished.
		assertFalse(menu.getItem(0).isEnabled());

		View mostra = find(tutorial, "Mostra");
		mostra.performClick();
		// Mostra disables itself, so the set-up cannot start twice, and it opens the five guide
		// tabs.
		assertFalse(mostra.isEnabled());
		assertEquals(5, tutorial.getSupportActionBar().getTabCount());
		NotificationManager notifications = (NotificationManager) tutorial.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the work runs, notification 55 carries the wait title. It is gone once the work
		// has settled.
		assertEquals(tutorial.getString(R.string.wait), shadowOf(shadowOf(notifications).getNotification(55)).getContentTitle());
		NearGenericPlacesTest.settle();
		assertTrue(menu.getItem(0).isEnabled());
		assertNull(shadowOf(notifications).getNotification(55));
		// After four more seconds of looper time, the download-done message is on screen. find()
		// fails unless exactly one view shows it.
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		find(tutorial, tutorial.getString(R.string.dwn_ok));
		String storage = Environment.getExternalStorageDirectory().getPath();
		assertTrue(new File(storage + CostantStrings.PATH_DB + "db").length() > 0);
		assertTrue(new File(storage + CostantStrings.PATH_EXTRA).isDirectory());
		// The extras archive fetched from the stub holds a page and a picture for each place.
		ZipFile extras = new ZipFile(storage + CostantStrings.PATH_DB + "extras-milano.zip");
		assertNotNull(extras.getEntry("extras/1monumenti.html"));
		assertNotNull(extras.getEntry("extras/1monumenti.JPG"));
		extras.close();

		View video = tutorial.findViewById(R.id.imageView1);
		video.performClick();
		assertEquals("vnd.youtube:rdlqBnBdfms", shadowOf(tutorial).getNextStartedActivity().getDataString());
		// From here on no activity resolves intents, so the same click falls back to a toast
		// naming YouTube.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		video.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("YouTube"));

		menu.performItemAction(menu.getItem(0), 0);
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void skippedGuideStillGivesBikeSharingItsStations() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Tutorial skipped = Robolectric.buildActivity(Tutorial.class, shadowOf(home).getNextStartedActivity()).setup().get();
		find(skipped, "Salta").performClick();
		home.BikeSharing(null);
		NearGenericPlaces near = NearGenericPlacesTest.nearMe(shadowOf(home).getNextStartedActivity(), 45.4642, 9.1916);
		// 29 stations near the Duomo come from the data copied even though the guide was skipped.
		// The first tab is labelled for the first ten.
		assertEquals(29, near.obj.size());
		assertEquals("1 - 10", near.getSupportActionBar().getTabAt(0).getText());
	}

	private static View find(Tutorial tutorial, String text) {
		ArrayList<View> found = new ArrayList<View>();
		tutorial.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must contain the text, so a click never lands on a different view that
		// shows it.
		assertEquals(text, 1, found.size());
		return found.get(0);
	}
}
