/*
 * Changes the options through their menu and checks three things: each change takes effect at once
 * but reaches the saved record only on leaving, the sound entry is skipped when the suite has no
 * sound, and tunes stay unloaded with sound off. The tests run in name order on one shared launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 and 12: the options, and the tunes they let play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void t1_changesApplyAtOnceAndAreSavedOnLeaving() throws Exception {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(8);
		assertTrue(Phone.shows(IceHockey.strings[45]));
		Phone.press(Phone.FIRE);
		assertEquals(1, IceHockey.iSoundOff);
		assertTrue(Phone.shows(IceHockey.strings[46]));
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(1, IceHockey.iMatchLength);
		assertEquals(1, IceHockey.iCamera);
		assertTrue(Phone.shows(IceHockey.strings[48]));
		assertTrue(Phone.shows(IceHockey.strings[53]));
		// The three changes appear as 1 at ints 0, 1 and 2 only after the right soft key leaves
		// the menu.
		assertEquals("not saved yet", 0, Phone.record()[0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		int[] saved = Phone.record();
		assertEquals(1, saved[0]);
		assertEquals(1, saved[1]);
		assertEquals(1, saved[2]);
	}

	@Test
	public void t2_soundEntryHiddenWhenTheSuiteHasNoSound() {
		IceHockey.isSoundOn = false;
		IceHockey.iSoundOff = 0;
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(8);
		// With isSoundOn false the highlight starts on entry 1, and UP cannot reach the hidden
		// entry 0.
		assertEquals(1, HockeyScreen.selectedIndex);
		assertFalse(Phone.shows(IceHockey.strings[45]));
		Phone.press(Phone.UP);
		assertEquals(1, HockeyScreen.selectedIndex);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		IceHockey.isSoundOn = true;
	}

	@Test
	public void t3_tunesPlayOnlyWithTheSoundOptionOn() throws Exception {
		IceHockey.iSoundOff = 1;
		GameScreen2 match = Phone.quickMatch();
		Player faceOff = (Player) Phone.midlet().midi[4];
		assertTrue(faceOff.getState() < Player.REALIZED);
		// The period lasts five minutes because t1 left iMatchLength at 1.
		assertEquals("a period of 5 minutes", 300, Phone.field(match, "gameSeconds"));

		Phone.press(Phone.RIGHT_SOFT);
		IceHockey.iSoundOff = 0;
		Phone.press(Phone.FIRE);
		// After resuming with sound on, starting a fight realizes midi[0] within 200 ms.
		match.beginChoice(1, 4);
		Phone.pause(200);
		assertTrue(((Player) Phone.midlet().midi[0]).getState() >= Player.REALIZED);
	}
}
