/*
 * Checks three helpers under Robolectric. HTMLParser is tested on search results and picture links
 * served by the stub hosts. MySharedPreferences is tested for its theme and precision defaults and
 * for one theme index. Decompress is tested on extracting a single entry from a zip into a folder.
 * Each test builds its own input, whether the stub server, the preferences or a zip in a temporary
 * folder.
 */
package globe.trotter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import globe.trotter.bike.milano.R;

/** The rules that the settings, the place description and the extras download rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * TemporaryFolder makes a new folder before each test and deletes it afterwards, so the zip
	 * and the output folder always start empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void searchResultsGiveTheArticleTitleAndPagesTheirPicture() throws Exception {
		// The parsers fetch their search pages over HTTP, so the stub server must be answering
		// first.
		stubs.StubServer.start();
		// Queries arrive already URL-encoded (%20). The result is the article title with
		// underscores, as it appears in its wiki link.
		assertEquals("Duomo_di_Milano", HTMLParser.yahooParser("Duomo%20di%20Milano", "it", "Milano"));
		assertEquals("Pinacoteca_di_Brera", HTMLParser.googleParser("Pinacoteca%20di%20Brera", "en", "Milano"));
		// A search with no usable result gives null, while getImage below gives an empty string
		// instead.
		assertNull(HTMLParser.yahooParser("Navigli", "en", "Milano"));

		String page = "<a href=\"/wiki/File:A.jpg\"><img src=\"//upload.wikimedia.org/wikipedia/commons/0/01/A.jpg\" /></a>"
				+ "<img src=\"//upload.wikimedia.org/wikipedia/commons/b/b0/B.JPG\" />";
		// getImage returns the first upload.wikimedia.org img src in the page, keeping the
		// protocol-relative //.
		assertEquals("//upload.wikimedia.org/wikipedia/commons/0/01/A.jpg", HTMLParser.getImage(page));
		// Cutting the page at </a> leaves only the second image, so that is the one found.
		assertEquals("//upload.wikimedia.org/wikipedia/commons/b/b0/B.JPG", HTMLParser.getImage(page.substring(page.indexOf("</a>"))));
		// An upload URL that is not an img src doesn't count, and with no picture the answer is
		// the empty string.
		assertEquals("", HTMLParser.getImage("<p>no picture, //upload.wikimedia.org/wikipedia/en/C.png</p>"));
	}

	@Test
	public void themeAndPrecisionDefaults() {
		MySharedPreferences prefs = new MySharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(R.style.Theme_Black, prefs.getTheme());
		assertEquals(R.color.holo_gray, prefs.getColorBar());
		assertEquals(R.drawable.pressed_theme_1, prefs.getThemeDrawable());
		assertEquals(R.color.holo_gray_selected, prefs.getColorSelect());
		assertEquals(R.string.normale, prefs.getPrecision());
		// Index 7 changes the selected colour to holo_yellow_selected.
		prefs.setThemeIndex(7);
		assertEquals(R.color.holo_yellow_selected, prefs.getColorSelect());
	}

	@Test
	public void decompressExtractsOnlyEntriesThatExist() throws Exception {
		File zip = tmp.newFile("extras-milano.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("extras/1monumenti.html"));
		out.write("<p>Duomo</p>".getBytes("UTF-8"));
		out.close();
		File dir = tmp.newFolder("GlobeTrotterBike");

		// An entry that isn't in the zip writes nothing, not even the extras folder.
		new Decompress(zip.getPath(), dir.getPath() + "/").searchIntoZip("extras/2monumenti.html");
		assertFalse(new File(dir, "extras").exists());
		// A zip file that doesn't exist must fail quietly, without an exception and without
		// writing anything.
		new Decompress(new File(dir, "none.zip").getPath(), dir.getPath() + "/").searchIntoZip("extras/1monumenti.html");
		assertFalse(new File(dir, "extras").exists());
		// The output path ends in "/", and the entry's extras/ folder is created beneath it.
		new Decompress(zip.getPath(), dir.getPath() + "/").searchIntoZip("extras/1monumenti.html");
		assertTrue(new File(dir, "extras/1monumenti.html").isFile());
	}
}
