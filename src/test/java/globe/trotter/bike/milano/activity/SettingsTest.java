/*
 * Drives the Settings screen through Robolectric, clicking its rows in the order a user would and
 * checking what each one saves, shows or starts. The rows come from two LinearLayouts found once
 * at the start. A MySharedPreferences built on the same activity reads back what the dialogs
 * stored, so each check sees the effect of the click before it. The theme step finishes the
 * activity, yet the later cache and information steps still click on that finished instance, while
 * the restarted one is built only to read its theme.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import globe.trotter.bike.milano.R;
import globe.trotter.utils.MySharedPreferences;

/** Home > Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void precisionThemeCacheAndAboutRows() throws Exception {
		// setup() takes the activity through create, start and resume, so the rows are inflated
		// and listening before the first click.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		LinearLayout rows = (LinearLayout) settings.findViewById(R.id.impostazioni);
		LinearLayout info = (LinearLayout) settings.findViewById(R.id.informazioni);
		MySharedPreferences prefs = new MySharedPreferences(settings);

		// precision: dialog alto/normale/basso, the choice is saved and shown
		rows.getChildAt(0).performClick();
		AlertDialog precision = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alto", shadowOf(precision).getItems()[0].toString());
		shadowOf(precision).clickOnItem(0);
		// The first item of the dialog is shown as Alto but stored as the R.string.alto resource
		// id, not as text.
		assertEquals(R.string.alto, prefs.getPrecision());
		assertEquals("Alto", text(rows.getChildAt(0)));
		assertFalse(precision.isShowing());

		// theme: the check mark moves to the tapped colour, the button restarts the screen in it
		rows.getChildAt(1).performClick();
		Dialog themes = ShadowDialog.getLatestDialog();
		// With no theme saved yet, the first colour carries the check mark.
		assertEquals(R.drawable.ic_ok, mark(themes, R.id.theme1));
		themes.findViewById(R.id.theme5).performClick();
		assertEquals(R.drawable.ic_ok, mark(themes, R.id.theme5));
		// The old mark is not hidden: its image is set to the transparent colour.
		assertEquals(R.color.trasparent, mark(themes, R.id.theme1));
		assertEquals(R.style.Theme_Orange, prefs.getTheme());
		themes.findViewById(R.id.button1).performClick();
		// Confirming finishes this instance and queues a new Settings intent. Building an activity
		// from that intent is what proves the saved style is applied at start.
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.class.getName(), restart.getComponent().getClassName());
		Settings again = Robolectric.buildActivity(Settings.class, restart).setup().get();
		assertEquals(R.style.Theme_Orange, (int) shadowOf(again).callGetThemeResId());

		// clear cache: the cache folder empties and the message shows
		File junk = new File(settings.getCacheDir(), "junk");
		junk.createNewFile();
		rows.getChildAt(2).performClick();
		// The file is deleted and the message shown only after the main looper has run what the
		// click posted, so the checks wait for it.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(junk.exists());
		ArrayList<View> message = new ArrayList<View>();
		settings.getWindow().getDecorView().findViewsWithText(message, "Chace deleted", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(message.get(0).isShown());

		// rate, version, site, mail
		info.getChildAt(1).performClick();
		assertEquals("market://details?id=globe.trotter.bike.milano", shadowOf(settings).getNextStartedActivity().getDataString());
		assertEquals("1.0", text(info.getChildAt(2)));
		info.getChildAt(3).performClick();
		assertEquals("http://www.appsite.example", shadowOf(settings).getNextStartedActivity().getDataString());
		info.getChildAt(4).performClick();
		// The mail row starts a chooser, so the send intent is read from its EXTRA_INTENT extra
		// rather than from the started intent itself.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
	}

	private static String text(View row) {
		// Every settings and information row shows its value in a child with the id testo.
		return ((TextView) row.findViewById(R.id.testo)).getText().toString();
	}

	private static int mark(Dialog dialog, int id) {
		// Returns the resource id the ImageView's drawable was created from, which tells the check
		// mark apart from the transparent placeholder.
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
