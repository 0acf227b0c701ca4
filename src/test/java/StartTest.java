/*
 * Launches the midlet and waits for a 120-pixel-wide splash, and then for a loading screen. That
 * screen must come at least 3000 ms after launch, use a 176-pixel-wide image and show the version.
 * The main menu follows on screen 0. Image slots 13–40, 44, 46, 55, 62 and 63 must then stay null,
 * and every other slot must be loaded. The menu must have seven items under the header strings[0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: splash, loading screen, main menu. */
public class StartTest {

	@Test
	public void splashThenLoadingThenMainMenu() {
		long started = System.currentTimeMillis();
		Phone.launch();
		Phone.waitFor("the splash", new Phone.Condition() {
			public boolean holds() {
				return GameScreen.splashImage != null;
			}
		});
		assertEquals(120, GameScreen.splashImage.getWidth());
		Phone.waitFor("the loading screen", new Phone.Condition() {
			public boolean holds() {
				// The splash field is reused for the loading screen's image; the width check after
				// the wait tells the two apart.
				return IceHockey.images != null && GameScreen.splashImage != null;
			}
		});
		assertTrue(System.currentTimeMillis() - started >= 3000);
		assertEquals(176, GameScreen.splashImage.getWidth());
		assertTrue(Phone.shows(IceHockey.appVersion));
		Phone.waitScreen(0);

		assertEquals("1.0.0", IceHockey.appVersion);
		for (int i = 0; i < GameScreen.imageNames.length; i++) {
			boolean skipped = i >= 13 && i <= 40 || i == 44 || i == 46 || i == 55 || i == 62 || i == 63;
			if (skipped) {
				assertNull(GameScreen.imageNames[i], IceHockey.images[i]);
			} else {
				assertNotNull(GameScreen.imageNames[i], IceHockey.images[i]);
			}
		}
		assertEquals(7, HockeyScreen.itemCount);
		assertEquals(IceHockey.strings[0], HockeyScreen.headerText);
		assertTrue(Phone.shows(IceHockey.strings[2]));
		assertTrue(Phone.shows(IceHockey.strings[6]));
	}
}
