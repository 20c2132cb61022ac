/*
 * Drives the place rows of the near-me list and of the free tour under Robolectric. The tutorial's
 * Mostra runs the set-up, then a bike-sharing list near a fixed point is built and the menus on
 * its rows are tapped. The test checks the navigate and share intents, then marks one row
 * favourite and another worst. It confirms that a newly built list shows both marks read back from
 * ProfileDatabase. A free-tour place row must add a description item that opens Extra.
 */
package globe.trotter.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.Extra;
import globe.trotter.bike.milano.activity.FreeTour;
import globe.trotter.bike.milano.activity.MapsRoute2;
import globe.trotter.bike.milano.activity.NearGenericPlaces;
import globe.trotter.bike.milano.activity.NearGenericPlacesTest;
import globe.trotter.bike.milano.activity.Tutorial;
import globe.trotter.database.ProfileDatabase;

/** The actions of a place row, on the places and extras that the first run set-up stores. */
@RunWith(RobolectricTestRunner.class)
public class ViewBikeTest {

	@Test
	public void rowNavigatesSharesDescribesAndMarksFavouriteOrWorst() throws Exception {
		// The set-up downloads data, so the stub server must be listening before Mostra runs.
		// start() returns at once if a server already exists.
		stubs.StubServer.start();
		Tutorial guide = Robolectric.buildActivity(Tutorial.class).setup().get();
		guide.Mostra(new View(guide));
		NearGenericPlacesTest.settle();
		Intent bikeSharing = new Intent().putExtra("typeOfPlace", 1);
		NearGenericPlaces near = NearGenericPlacesTest.nearMe(bikeSharing, 45.4642, 9.1916);
		View station = row(near, 2); // Piazza del Duomo - Galleria: id 201, 30 stands, a picture in the extras

		// 124 m in miles is 124 / 1609.344 ≈ 0.077, shown to two places as 0.08.
		assertEquals("0.08 Miles da te", ((TextView) station.findViewById(R.id.distance)).getText()); // 124 m, English device
		// The picture from the extras must reach the row icon 120 pixels wide.
		assertEquals(120, ((BitmapDrawable) ((ImageView) station.findViewById(R.id.icona_poi)).getDrawable()).getBitmap().getWidth());
		ShadowAlertDialog menu = tap(station);
		// A bike-sharing row offers only navigate, share and cancel. The free-tour row below adds
		// Descrizione as the second item.
		assertArrayEquals(new String[] { "Naviga", "Condividi", "Annulla" }, menu.getItems());
		menu.clickOnItem(0);
		Intent navigate = shadowOf(near).getNextStartedActivity();
		assertEquals(MapsRoute2.class.getName(), navigate.getComponent().getClassName());
		// The route's end is written as lat!lng and is the station's own position, not the
		// device's 45.4642, 9.1916.
		assertEquals("45.465!9.1905", navigate.getStringExtra("end"));
		tap(station).clickOnItem(1);
		// Sharing starts a chooser, so the text is read from the intent wrapped in its
		// EXTRA_INTENT.
		Intent share = shadowOf(near).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Piazza del Duomo - Galleria"));

		// In the mark menu, choice 0 makes a favourite and choice 1 a worst, as the icon that mark
		// checks shows.
		mark(station, 0);
		mark(row(near, 0), 1);
		// Favourites are looked up by place id and stand count as strings: 201 and 30 for the
		// station in row 2.
		assertTrue(new ProfileDatabase(near).poiFavouriteExist("201", "30"));
		assertEquals("216", new ProfileDatabase(near).getAllWorst().get(0).getPoiID());
		// A new list must read the marks back from the database, so they can't come from the old
		// rows' views.
		NearGenericPlaces again = NearGenericPlacesTest.nearMe(bikeSharing, 45.4642, 9.1916);
		assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.icona_favourite).getVisibility());
		assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.icona_shit).getVisibility());
		// Row 1 was never marked, so its favourite icon stays hidden.
		assertEquals(View.GONE, row(again, 1).findViewById(R.id.icona_favourite).getVisibility());

		// a place row adds the description to the menu
		FreeTour tour = NearGenericPlacesTest.fix(Robolectric.buildActivity(FreeTour.class).setup().get(), 45.4642, 9.1916);
		View duomo = ((ViewGroup) tour.findViewById(R.id.lista_dei_poi)).getChildAt(0);
		menu = tap(duomo);
		assertArrayEquals(new String[] { "Naviga", "Descrizione", "Condividi", "Annulla" }, menu.getItems());
		menu.clickOnItem(1);
		Intent description = shadowOf(tour).getNextStartedActivity();
		assertEquals(Extra.class.getName(), description.getComponent().getClassName());
		// The id, type, titolo, lng and lat extras are joined into one string so that a single
		// assertion checks them all.
		assertEquals("1 monumenti Duomo di Milano 45.4642!9.1916", description.getStringExtra("id") + " " + description.getStringExtra("type")
				+ " " + description.getStringExtra("titolo") + " " + description.getStringExtra("lng") + "!" + description.getStringExtra("lat"));
	}

	/**
	 * Clicks the row's linearLayout1 and returns the latest alert dialog. Each tap must open a new
	 * dialog, or an older one would be returned.
	 */
	private static ShadowAlertDialog tap(View row) {
		row.findViewById(R.id.linearLayout1).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Opens the row's mark menu through the view with id delete and picks choice. It checks that
	 * the matching icon turns visible at once, before any reload.
	 */
	private static void mark(View row, int choice) {
		row.findViewById(R.id.delete).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		assertEquals(View.VISIBLE, row.findViewById(choice == 0 ? R.id.icona_favourite : R.id.icona_shit).getVisibility());
	}

	/**
	 * Rows are the children of lista_dei_poi in the view of near's fragmentCommunicator1, so i
	 * counts rows in layout order.
	 */
	private static View row(NearGenericPlaces near, int i) {
		return ((ViewGroup) near.fragmentCommunicator1.getView().findViewById(R.id.lista_dei_poi)).getChildAt(i);
	}
}
