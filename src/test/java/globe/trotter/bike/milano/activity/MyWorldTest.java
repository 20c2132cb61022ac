/*
 * Fills the four tabs of the My world screen from one stored trip, one favourite place and one
 * worst place. It then checks the profile counts, the trip row, the place rows and the profile
 * picture taken from the gallery. It also checks the vote made in a trip's summary and the name
 * kept across screens. Trips are saved through SummaryCardTest.trip and places through
 * ProfileDatabase, and the screen's loads run inline. The second test holds the loads back across
 * a rotation to show that the late load of the destroyed screen adds no rows.
 */
package globe.trotter.bike.milano.activity;

import static globe.trotter.bike.milano.activity.SummaryCardTest.icon;
import static globe.trotter.bike.milano.activity.SummaryCardTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import globe.trotter.bike.milano.R;
import globe.trotter.database.ProfileDatabase;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.MySharedPreferences;

/** My world's four tabs, from a saved trip and places marked the way a row's side button marks them. */
@RunWith(RobolectricTestRunner.class)
public class MyWorldTest {

	@Test
	public void fillsTheTabsSavesTheProfileAndReloadsTrips() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String id = SummaryCardTest.trip(ctx, 1400068800000L, 1800000, 5.4, 1, "01d", "1!monumenti");
		// The first place database listed on storage is the one both places are saved against.
		String db = FunctionForFile.create_list(ctx).get(0);
		new ProfileDatabase(ctx).addFavourite(db, "1", "monumenti", "9.1916", "45.4642", "45.4642", "9.1916", "");
		new ProfileDatabase(ctx).addWorst(db, "201", "30", "9.1905", "45.465", "45.4642", "9.1916", "");
		ShadowPausedAsyncTask.overrideExecutor(FreeTourTest.DIRECT); // lists ready before the pages
		ActivityController<MyWorld> controller = Robolectric.buildActivity(MyWorld.class).setup();
		MyWorld world = controller.get();
		// Half a second of looper time lets the tab pages be created and filled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(4, world.getSupportActionBar().getTabCount());
		View profile = world.fragmentProfile.getView();
		// Read in this order from the profile page; the trip's 5.4 shows as "5.40 km", with two
		// decimals.
		String[] counts = { "1", "1", "5.40 km", "1", "5.40 km", "00:30:00", "1" };
		int[] views = { R.id.textView1, R.id.textView2, R.id.textView6, R.id.textView11, R.id.textView12, R.id.textView13, R.id.textView14 };
		for (int i = 0; i < views.length; i++)
			assertEquals(counts[i], text(profile, views[i]));
		ViewGroup trips = (ViewGroup) world.fragmentMyTrips.getView().findViewById(R.id.lista_dei_poi);
		assertEquals(1, trips.getChildCount());
		assertEquals("Wednesday 14 May 2014", text(trips, R.id.title));
		assertEquals("Distanza percorsa: 5.40 km", text(trips, R.id.distance));
		assertEquals(R.drawable.ic_walk, icon(trips, R.id.icona_type));
		assertEquals(R.drawable.ic_fav_off, icon(trips, R.id.rating2));
		assertEquals("Duomo di Milano", text(world.fragmentMyFavouritePlace.getView(), R.id.title));
		View worst = world.fragmentMyWorstPlace.getView();
		assertEquals("Piazza del Duomo - Galleria", text(worst, R.id.title));
		assertEquals(R.drawable.ic_bike, icon(worst, R.id.icona_poi));
		// a favourite marked worst there is kept with its own place database
		world.fragmentMyFavouritePlace.getView().findViewById(R.id.delete).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(db, new ProfileDatabase(ctx).getAllWorst().get(1).getPoiDB());

		// the picture: the gallery hands back the content Uri of an image it keeps
		profile.findViewById(R.id.image_profile).performClick();
		IntentForResult pick = shadowOf(world).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
		// Inserting a row gives a content Uri. path reads the file path the media provider
		// assigned to it, and the test writes a 50 by 40 PNG there so the screen has an image to
		// load.
		Uri image = world.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File file = new File(path(world, image));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// For the picked image, the screen stores the file's path in preferences and writes its
		// own profileImage.png in the database directory. It then shows the picture instead of the
		// default icon.
		shadowOf(world).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(file.getPath(), new MySharedPreferences(world).getProfileImage());
		assertTrue(new File(Environment.getExternalStorageDirectory() + CostantStrings.PATH_DB + "profileImage.png").length() > 0);
		assertNotEquals(R.drawable.ic_profile_default, icon(profile, R.id.image_profile));
		// content the gallery has no row for leaves the picture as it is
		shadowOf(world).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 404)));
		assertEquals(file.getPath(), new MySharedPreferences(world).getProfileImage());

		// a trip row opens its summary; a new vote there rebuilds the list
		trips.findViewById(R.id.linearLayout1).performClick();
		// A trip row's click starts the summary for a result, passing the trip's ID.
		IntentForResult open = shadowOf(world).getNextStartedActivityForResult();
		assertEquals(id, open.intent.getStringExtra("ID"));
		ActivityController<SummaryCard> summary = Robolectric.buildActivity(SummaryCard.class, open.intent).setup();
		summary.get().findViewById(R.id.rating3).performClick();
		summary.get().onBackPressed();
		// The summary's result code is handed back to My world as a finished summary would hand
		// it. The trip list is then rebuilt with the vote's icon on.
		shadowOf(world).receiveResult(open.intent, shadowOf(summary.get()).getResultCode(), null);
		summary.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_fav_on, icon(trips, R.id.rating3));
		// its thumbnail is the map snapshot the summary saved on closing
		assertEquals(234, ((BitmapDrawable) ((ImageView) trips.findViewById(R.id.icona_poi)).getDrawable()).getBitmap().getWidth());

		// name and surname are kept when leaving and shown again
		((EditText) profile.findViewById(R.id.editText1)).setText("Ada");
		((EditText) profile.findViewById(R.id.editText2)).setText("Lovelace");
		// Destroying the screen and building it again shows the saved name and surname.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MyWorld.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Ada", text(controller.get().fragmentProfile.getView(), R.id.editText1));
		assertEquals("Lovelace", text(controller.get().fragmentProfile.getView(), R.id.editText2));
		controller.pause().stop().destroy();
	}

	@Test
	public void aRotationWhileLoadingListsEachTripOnce() throws Exception {
		SummaryCardTest.trip(RuntimeEnvironment.getApplication(), 1400068800000L, 1800000, 5.4, 1, "01d");
		final List<Runnable> loads = new ArrayList<Runnable>();
		// The executor only records the loads, so none runs until the rotation has replaced the
		// screen.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<MyWorld> controller = Robolectric.buildActivity(MyWorld.class).setup().recreate();
		for (Runnable load : loads)
			load.run(); // the first screen's load ends after the rotation, then the new one's
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Both loads ran, yet one trip still gives one row.
		assertEquals(1, ((ViewGroup) controller.get().fragmentMyTrips.getView().findViewById(R.id.lista_dei_poi)).getChildCount());
		controller.pause().stop().destroy();
	}

	/**
	 * Returns the DATA column of the first row for that Uri, which is the path of the file the
	 * provider keeps for it.
	 */
	private static String path(Activity activity, Uri uri) {
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		return cursor.getString(0);
	}
}
