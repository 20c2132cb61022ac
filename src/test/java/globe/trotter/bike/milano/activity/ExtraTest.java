/*
 * Runs Tutorial's first-run set-up against a local stub server, with AsyncTasks executed in line.
 * It then opens Extra with the extras a place row would send and checks each action. These cover
 * the page and header picture from the archive, starting and stopping speech, the comments pages
 * and their error page, and the intents for photos, map, dialling and sharing. A second Extra, for
 * a place without a page, checks that its title is spoken instead.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import globe.trotter.bike.milano.R;
import globe.trotter.utils.CostantStrings;

/** A place row's "description" opens Extra on the extras archive of the first-run set-up. */
@RunWith(RobolectricTestRunner.class)
public class ExtraTest {

	@BeforeClass
	public static void server() throws Exception {
		// Started once for the class, so the set-up's download has a server to reach.
		stubs.StubServer.start();
	}

	@Test
	public void showsThePlacePageAndPictureFromTheArchive() throws Exception {
		// the first-run set-up downloads extras-milano.zip (its task run in line)
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		// Mostra is called directly with a throwaway view, as a click would call it; with the
		// in-line executor its background work runs during the call.
		tutorial.Mostra(new View(tutorial));
		String root = Environment.getExternalStorageDirectory().getPath();

		// as a place row's "description" opens it
		Intent intent = new Intent(tutorial, Extra.class);
		intent.putExtra("id", "1");
		// Extra puts lng before lat in its URLs, so with these values the expected strings read
		// 45.4642 first and 9.1916 second.
		intent.putExtra("lat", "9.1916");
		intent.putExtra("lng", "45.4642");
		intent.putExtra("type", "monumenti");
		intent.putExtra("titolo", "Duomo di Milano");
		Extra extra = Robolectric.buildActivity(Extra.class, intent).setup().get();
		assertEquals("Duomo di Milano", extra.getSupportActionBar().getTitle());
		ShadowWebView web = shadowOf((WebView) extra.findViewById(R.id.webview));
		String page = root + CostantStrings.PATH_EXTRA + "1monumenti.html";
		// The page is the extracted file named by id plus type, so it has to exist on storage.
		assertEquals("file:///" + page, web.getLastLoadedUrl());
		assertTrue(new File(page).isFile());
		assertNotNull(((BitmapDrawable) ((ImageView) extra.findViewById(R.id.image_header)).getDrawable()).getBitmap());

		// speak the page's text on the first tap, stop on the next
		ShadowTextToSpeech talker = speak(extra);
		assertTrue(talker.getLastSpokenText(), talker.getLastSpokenText().contains("La cattedrale di Milano, in piazza del Duomo"));
		// The spoken text is the page's text without its HTML tags.
		assertFalse(talker.getLastSpokenText().contains("<"));
		tap(extra, "Ascolta");
		assertTrue(talker.isStopped());

		tap(extra, "Commenti");
		assertEquals("http://comments.example/mobile/commenti/connessione.php?pg=45.46429.1916monumenti", web.getLastLoadedUrl());
		tap(extra, "Commenta");
		assertTrue(web.getLastLoadedUrl().contains("/inserisci.php?"));
		// Reports a load error to the WebView's client, which must then load its own error page as
		// data.
		web.getWebViewClient().onReceivedError(null, -2, "no host", web.getLastLoadedUrl());
		assertTrue(web.getLastLoadData().data.contains("Impossibile caricare la pagina"));

		tap(extra, "Foto");
		// The photo link carries the coordinates URL-encoded as lt=...&ln=... inside its query.
		assertTrue(shadowOf(extra).getNextStartedActivity().getDataString().contains("lt%3D45.4642%26ln%3D9.1916"));
		tap(extra, "Mappa");
		assertTrue(shadowOf(extra).getNextStartedActivity().getDataString().endsWith("q=45.4642+9.1916"));
		tap(extra, "Chiama");
		assertEquals(Intent.ACTION_DIAL, shadowOf(extra).getNextStartedActivity().getAction());
		tap(extra, "Condividi");
		// Sharing starts a chooser, and the share intent inside it carries the map link.
		Intent share = shadowOf(extra).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("q=45.4642+9.1916"));

		// a place without a page: its title is spoken
		intent.putExtra("id", "3").putExtra("titolo", "Palazzo Reale");
		assertEquals("Palazzo Reale", speak(Robolectric.buildActivity(Extra.class, intent).setup().get()).getLastSpokenText());
	}

	private static ShadowTextToSpeech speak(Extra extra) {
		tap(extra, "Ascolta");
		ShadowTextToSpeech talker = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Reports a successful engine start to the activity's listener; the checks then read what
		// it spoke.
		talker.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return talker;
	}

	private static void tap(Extra extra, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds views by their visible text and clicks the first match, so a repeated label
		// resolves to whichever view comes first.
		extra.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
