/*
 * Walks the main menu with emulated keys. Each entry opens its own menu state and the right soft
 * key returns, and the highlight stops at the top. Help opens four pages, and About wraps its text
 * to the content width and scrolls by line. The menus still answer after the canvas is hidden and
 * shown again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 9: the main menu, Help and About. */
public class MainMenuTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void highlightMovesAndSelectOpensEachItem() {
		// Lists the menu state opened by each main-menu entry, in the order the highlight reaches
		// them.
		int[] opens = { 11, 2, 22, 8, 9, 10 };
		for (int item = 0; item < opens.length; item++) {
			Phone.waitScreen(0);
			for (int i = 0; i < item; i++) {
				Phone.press(Phone.DOWN);
			}
			assertEquals(item, HockeyScreen.selectedIndex);
			Phone.press(Phone.FIRE);
			// animMode is 2 right after the press and must return to 1 before waitScreen accepts
			// the new state.
			assertEquals("items slide out", 2, HockeyScreen.animMode);
			Phone.waitScreen(opens[item]);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitScreen(0);
			for (int i = 0; i < item; i++) {
				Phone.press(Phone.UP);
			}
			assertEquals(0, HockeyScreen.selectedIndex);
		}
		Phone.press(Phone.UP);
		assertEquals("the highlight stops at the top", 0, HockeyScreen.selectedIndex);
	}

	@Test
	public void helpHasFourPagesAndAboutScrollsWithTheVersion() throws Exception {
		Phone.waitScreen(0);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(9);
		assertEquals(4, HockeyScreen.itemCount);
		for (int page = 0; page < 4; page++) {
			// Each page is reached by counting down from the first item, so this relies on the
			// Help highlight being back on the first item every time state 9 returns.
			for (int i = 0; i < page; i++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			Phone.waitScreen(23 + page);
			assertTrue(Phone.shows(IceHockey.hockeyScreen.wrappedLines[0]));
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitScreen(9);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(10);
		assertTrue(Phone.shows("Version " + IceHockey.appVersion));
		// Every wrapped About line, measured in the bold font, must fit between contentLeft and
		// two pixels short of the right edge.
		int width = IceHockey.screenWidth - HockeyScreen.contentLeft - 2;
		for (String line : IceHockey.hockeyScreen.wrappedLines) {
			if (line != null) {
				assertTrue(line, HockeyScreen.boldFont.stringWidth(line) <= width);
			}
		}
		String first = IceHockey.hockeyScreen.wrappedLines[0];
		assertTrue(Phone.shows(first));
		// One DOWN press scrolls by one line, so the first line is no longer drawn.
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.field(IceHockey.hockeyScreen, "scrollOffset"));
		assertFalse(Phone.shows(first));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.field(IceHockey.hockeyScreen, "scrollOffset"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
	}

	@Test
	public void menusStillWorkAfterTheCanvasIsHiddenAndShown() {
		Phone.waitScreen(0);
		Display display = Phone.display().getDisplay();
		Displayable canvas = display.getCurrent();
		// Showing a Form and then the canvas again mimics an interruption such as a call.
		display.setCurrent(new Form("call"));
		Phone.pause(300);
		display.setCurrent(canvas);
		Phone.pause(300);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(11);
		assertTrue(Phone.shows(IceHockey.teamNames[IceHockey.teamOrder[0]]));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
	}
}
