/*
 * Plays a whole quick match through key presses on the emulated phone and checks the game state
 * after each step. It picks the home team by moving once to the right in the team list and then
 * plays three periods. After a 1–0 result it reads the saved record: the seven career slots from
 * index 194 hold the new counts, and the seven season slots from 201 stay zero. Finally, a menu
 * screen opened from the main menu must show those counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 7: a quick match from the team cards to the final score, counted in the career. */
public class QuickMatchTest {

	@Test
	public void pickTeamsPlayThreePeriodsAndCountTheResult() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitScreen(11);
		assertTrue(Phone.shows(IceHockey.teamNames[IceHockey.teamOrder[0]]));
		assertTrue(Phone.shows(IceHockey.strings[29]));
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.shows(IceHockey.teamNames[IceHockey.teamOrder[1]]));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(12);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(14);
		// One RIGHT press moved the choice to the second team in teamOrder, so that team is home;
		// the away side is expected to be teamOrder[15].
		int home = IceHockey.teamOrder[1], away = IceHockey.teamOrder[15];
		assertEquals(home, IceHockey.matchTeams[0]);
		assertEquals(away, IceHockey.matchTeams[1]);
		assertTrue(Phone.shows(IceHockey.strings[21]));
		assertTrue(Phone.shows(IceHockey.teamShortNames[away]));

		for (int period = 0; period < 3; period++) {
			Phone.press(Phone.FIRE);
			Phone.match();
			if (period == 1) {
				// The '*' key is pressed in the second period only; the checks after the loop
				// expect the home score to be 1 and the away score 0.
				Phone.press('*');
			}
			Phone.endPeriod();
			// The first two periods end on screen 15, and the third ends on screen 17.
			Phone.waitScreen(period < 2 ? 15 : 17);
		}
		assertEquals(1, IceHockey.matchScores[0]);
		assertEquals(0, IceHockey.matchScores[1]);
		assertTrue(Phone.shows(IceHockey.strings[55]));

		int[] career = { 1, 1, 0, 0, 0, 1, 0 };
		int[] saved = Phone.record();
		for (int i = 0; i < 7; i++) {
			assertEquals(career[i], saved[194 + i]);
			assertEquals("no season stats", 0, saved[201 + i]);
		}
		assertEquals(1, IceHockey.statGames[0]);
		assertEquals(1, IceHockey.statWins[0]);

		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(22);
		assertTrue(Phone.shows(IceHockey.strings[92]));
		// Games, wins and goals for are each 1 after this match, so the screen text contains
		// exactly three "1"s.
		assertEquals("games, wins and goals for", 3, Phone.count("1"));
		assertTrue(Phone.shows("0(0)"));
	}
}
