/*
 * Checks the launcher screen: the tutorial it opens on a first run, the app title, and the caption
 * slideshow, which changes over time and stops with the screen. It also checks the activity each
 * button starts. Buttons are found by walking the window's view tree, so a button without an entry
 * in the expected map fails the count or the lookup. The first test prints the title, caption and
 * button targets it saw.
 */
package globe.trotter.bike.milano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import globe.trotter.bike.milano.R;

/** The launcher screen. Run alone, it also prints what the first screen shows (README). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The stub server is started once for the whole class, before any screen is built.
	 */
	@BeforeClass
	public static void outsideHosts() throws Exception {
		stubs.StubServer.start();
	}

	@Test
	public void showsTitleSlideshowAndOpensEachScreen() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// the first run opens the tutorial over Home
		assertEquals(Tutorial.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		TextView title = (TextView) home.findViewById(R.id.titoloApp);
		TextView caption = (TextView) home.findViewById(R.id.sottotitolo);
		assertEquals("Bike Milano", title.getText().toString());

		// Real time is slept before the main looper is drained, so whatever the slideshow
		// scheduled during the sleep runs before the caption is read.
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		String first = caption.getText().toString();
		assertEquals("Milano all'alba", first);
		// After ten more seconds the caption must differ from the first one.
		Thread.sleep(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(first, caption.getText().toString());

		List<Button> buttons = new ArrayList<Button>();
		collect(home.getWindow().getDecorView(), buttons);
		Map<String, Class<?>> expected = new LinkedHashMap<String, Class<?>>();
		expected.put("Start", BeforeStart.class);
		expected.put("Free tour", FreeTour.class);
		expected.put("Bike sharing", NearGenericPlaces.class);
		expected.put("Bike lane", NearGenericPlaces.class);
		expected.put("My world", MyWorld.class);
		expected.put("Settings", Settings.class);
		// With equal sizes and every text a key, each button maps to a target; an unknown text
		// would give a null target and fail on getName.
		assertEquals(expected.size(), buttons.size());
		StringBuilder screen = new StringBuilder(title.getText() + " / " + caption.getText() + "\n");
		for (Button button : buttons) {
			Class<?> target = expected.get(button.getText().toString());
			button.performClick();
			assertEquals(button.getText().toString(), target.getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			screen.append("[").append(button.getText()).append("] -> ").append(target.getSimpleName()).append("\n");
		}
		System.out.print(screen);
	}

	@Test
	public void slideshowStopsWithTheScreen() throws Exception {
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		TextView caption = (TextView) controller.get().findViewById(R.id.sottotitolo);
		String before = caption.getText().toString();
		// After destroy, the same wait as in the first test leaves the caption as it was, showing
		// that the slideshow no longer changes it.
		controller.pause().stop().destroy();
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, caption.getText().toString());
	}

	/**
	 * Depth first in child order, so buttons are collected in the order they sit in the view tree.
	 */
	private static void collect(View view, List<Button> buttons) {
		if (view instanceof Button)
			buttons.add((Button) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), buttons);
	}
}
