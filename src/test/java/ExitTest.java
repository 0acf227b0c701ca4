/*
 * Drives the main menu's exit entry through the emulator. Answering no closes the confirmation and
 * leaves the main menu settled, and other keys keep it open. Answering yes sets exiting and loads
 * the exit image, after which the MIDlet ends and the static hockeyScreen is cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the exit confirmation; yes shows the exit image and the MIDlet ends itself. */
public class ExitTest {

	@Test
	public void noKeepsTheMenuAndYesEndsTheMidlet() {
		Phone.start();
		final IceHockey midlet = Phone.midlet();
		// Six DOWN presses reach the seventh main-menu entry, one past the six that MainMenuTest
		// opens.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue(IceHockey.hockeyScreen.dialogOpen);
		assertTrue(Phone.shows(IceHockey.strings[88]));
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertFalse("no closes the dialog", IceHockey.hockeyScreen.dialogOpen);
		assertTrue(Phone.on(0));

		Phone.press(Phone.FIRE);
		assertTrue(IceHockey.hockeyScreen.dialogOpen);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("other keys leave the dialog open", IceHockey.hockeyScreen.dialogOpen);
		Phone.press(Phone.UP, Phone.LEFT_SOFT);
		assertTrue(IceHockey.hockeyScreen.exiting);
		assertNotNull(GameScreen.splashImage);
		assertEquals(176, GameScreen.splashImage.getWidth());
		// Polls until the emulator's current MIDlet is no longer the one started here.
		Phone.waitFor("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertEquals(null, IceHockey.hockeyScreen);
	}
}
