/*
 * Runs the extras search of the Download activity against StubServer with Geocoder shadowed, after
 * laying out the folders and place database that the first run leaves. An unknown city must start
 * nothing. Milano with pictures ticked must save an HTML page and a JPG for each of two places
 * into the extras folder. A repeat with text unticked must add no files. search() holds the shared
 * sequence: type the city, press search, pass the network dialog, then poll until the progress
 * dialog closes.
 */
package globe.trotter.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.Download;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;

/** The Download activity's "Extras" tab saves the encyclopedia pages of the places near a city. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentExtraTest.MilanoGeocoder.class)
public class FragmentExtraTest {

	/** The device's geocoder, which knows Milano only. */
	@Implements(Geocoder.class)
	public static class MilanoGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address milano = new Address(Locale.ITALY);
			milano.setLatitude(45.4642);
			milano.setLongitude(9.1916);
			return "Milano".equals(name) ? Collections.singletonList(milano) : Collections.<Address>emptyList();
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		stubs.StubServer.start();
	}

	@Test
	public void savesThePagesAndPicturesOfThePlacesNearTheCity() throws Exception {
		Download download = Robolectric.buildActivity(Download.class).setup().get();
		// the folders and the place database, as the first-run set-up leaves them
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
		FunctionForFile.createDirIfNotExists(CostantStrings.PATH_EXTRA);
		FunctionForFile.copyAssets(download);
		File extras = new File(Environment.getExternalStorageDirectory() + CostantStrings.PATH_EXTRA);

		// a city the geocoder does not know: no download starts
		((EditText) download.findViewById(R.id.input)).setText("Atlantide");
		download.findViewById(R.id.cerca_button).performClick();
		// No dialog appears at all, so neither the network question nor the progress dialog was
		// reached.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, extras.list().length);

		((CheckBox) download.findViewById(R.id.checkImage)).setChecked(true);
		search(download);
		String[] saved = extras.list();
		Arrays.sort(saved);
		// Each place gives files named by its id and type, a .html page and, with pictures ticked,
		// a .JPG.
		assertArrayEquals(new String[] { "17musei.JPG", "17musei.html", "2monumenti.JPG", "2monumenti.html" }, saved);
		// The saved page is read as UTF-8 and shows the place name in bold.
		assertTrue(new String(Files.readAllBytes(new File(extras, "17musei.html").toPath()), "UTF-8").contains("<b>Pinacoteca di Brera</b>"));

		// nothing ticked: nothing more is saved and the dialog closes all the same
		((CheckBox) download.findViewById(R.id.checkText)).setChecked(false);
		search(download);
		// The folder still holds only the four files from the first search.
		assertEquals(4, extras.list().length);
	}

	/** Types Milano, searches, goes on over the mobile network and waits for the dialog to close. */
	private static void search(Download download) throws Exception {
		((EditText) download.findViewById(R.id.input)).setText("Milano");
		download.findViewById(R.id.cerca_button).performClick();
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button goes ahead over the mobile network instead of waiting for Wi-Fi.
		wifi.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling runs the work the click posted, which opens the progress dialog read next.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// At most 600 polls of 50 ms, about 30 s. Each poll sleeps to let the background work
		// progress, then idles the main looper so its results reach the UI. The assertion below
		// fails if the dialog is still open.
		for (int i = 0; i < 600 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}
}
