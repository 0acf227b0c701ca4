/*
 * Plays a league season through the menus, running t1 to t6 in name order on one shared launch, so
 * each test starts where the last one stopped. newLeague, nextMatch and playMatch chain the menu
 * states and the test keys. The tests check the static standings, statistics, playoff arrays and
 * saved record, and they set leagueRound and the win columns directly to reach the playoffs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6 and 7: a league season, its standings and its statistics. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/** From the main menu: League, New league, the team at cursor steps left of the first. */
	private static void newLeague(int stepsLeft) {
		Phone.waitScreen(0);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(2);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(13);
		// Zero steps pick team 25 (t1), and six steps pick team 29 (t4).
		for (int i = 0; i < stepsLeft; i++) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
	}

	/** Next match from the hub: the intro names the two teams of your game. */
	private static void nextMatch(int home, int away) {
		Phone.press(Phone.FIRE);
		Phone.waitScreen(5);
		assertEquals(home, IceHockey.matchTeams[0]);
		assertEquals(away, IceHockey.matchTeams[1]);
	}

	private static void playMatch(int periods, boolean homeScores) {
		for (int period = 0; period < periods; period++) {
			Phone.press(Phone.FIRE);
			Phone.match();
			// The star key scores only while isCheatOn is set, and an earlier Phone.endPeriod call
			// has already set it by the last period.
			if (homeScores && period == periods - 1) {
				Phone.press('*');
			}
			Phone.endPeriod();
		}
	}

	private static int games() {
		// Sums columns 1 to 3 over all 30 rows; the tests expect 0 in a fresh league and 24 after
		// one round.
		int games = 0;
		for (int team = 0; team < 30; team++) {
			games += IceHockey.standings[team][1] + IceHockey.standings[team][2] + IceHockey.standings[team][3];
		}
		return games;
	}

	@Test
	public void t1_newLeagueThenYourGameAndTheRestOfTheRound() throws Exception {
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(2);
		assertEquals("no league to continue yet", 1, HockeyScreen.itemCount);
		Phone.press(Phone.RIGHT_SOFT);
		newLeague(0);
		// The league team is also saved at int 192 of the record, and the round at int 193.
		assertEquals(25, IceHockey.leagueTeam);
		assertEquals(25, Phone.record()[192]);
		assertTrue(Phone.shows(IceHockey.strings[56] + " 1"));

		nextMatch(25, 26);
		playMatch(3, true);
		Phone.waitScreen(1);
		assertEquals(1, IceHockey.leagueRound);
		assertEquals(24, games());
		// Team 25 beat team 26 at home, so column 1 of the winner's row and column 2 of the
		// loser's row each hold 1. The statistics move at index 1 and stay 0 at index 0.
		assertEquals(1, IceHockey.standings[25][1]);
		assertEquals(1, IceHockey.standings[26][2]);
		assertEquals(1, IceHockey.statGames[1]);
		assertEquals(1, IceHockey.statWins[1]);
		assertEquals(0, IceHockey.statGames[0]);
		assertEquals(1, Phone.record()[193]);

		assertTrue(Phone.shows(IceHockey.strings[38]));
		Phone.press(Phone.LEFT);
		assertTrue(Phone.shows(IceHockey.strings[43]));
		assertTrue(Phone.shows(IceHockey.teamShortNames[25]));
		assertTrue(Phone.shows(IceHockey.teamShortNames[28]));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
		assertTrue(Phone.shows(IceHockey.strings[56] + " 2"));
	}

	@Test
	public void t2_standingsPerGroupSortedWithYourTeamHighlighted() {
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(6);
		assertTrue(Phone.shows(IceHockey.strings[38]));
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertTrue(Phone.shows(IceHockey.strings[43]));
		List<Integer> rows = new ArrayList<Integer>();
		for (Phone.Text t : Phone.screen()) {
			for (int team = 25; team < 30; team++) {
				// Standings rows are the team names drawn at x 19, and only the league team 25 is
				// drawn in 0xE02020.
				if (t.x == 19 && t.text.equals(IceHockey.teamShortNames[team])) {
					rows.add(team);
					assertEquals(team == 25, t.color == 0xE02020);
				}
			}
		}
		assertEquals(5, rows.size());
		for (int i = 1; i < 5; i++) {
			assertTrue(score(rows.get(i - 1)) >= score(rows.get(i)));
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(4);
	}

	private static int score(int team) {
		int[] row = IceHockey.standings[team];
		// Sorts by points first, then column 1, then column 5, provided both columns stay below
		// 100. For example, 3 points, 2 in column 1 and 4 in column 5 give 30204.
		return HockeyScreen.pointsOf(team) * 10000 + row[1] * 100 + row[5];
	}

	@Test
	public void t3_seasonStatsShowYourLeagueGames() {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(7);
		assertTrue(Phone.shows(IceHockey.strings[70]));
		assertTrue(Phone.shows(IceHockey.strings[93]));
		assertEquals("games, wins and goals for", 3, Phone.count("1"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(4);
		// Goes back to the main menu, where the league menu now offers a second item that
		// continues to the hub. The last presses leave the hub again for t4.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(0);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(2);
		assertEquals("a league to continue", 2, HockeyScreen.itemCount);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(4);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
	}

	@Test
	public void t4_aRoundWithoutYourTeamIsSimulated() {
		newLeague(6);
		assertEquals(29, IceHockey.leagueTeam);
		assertEquals(0, games());
		assertEquals(0, IceHockey.statGames[1]);
		// Team 29 has no game in round 1, so FIRE from the hub simulates the whole round and goes
		// straight to the results in state 1. Team 29 ends it with no points and nothing in column
		// 2.
		Phone.press(Phone.FIRE);
		Phone.waitScreen(1);
		assertEquals(1, IceHockey.leagueRound);
		assertEquals(24, games());
		assertEquals(0, HockeyScreen.pointsOf(29) + IceHockey.standings[29][2]);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
	}

	@Test
	public void t5_playoffsUntilTheScoreDiffersThenTheFinalAndTheCup() throws Exception {
		// Jumping to round 10 with these column-1 counts puts team 29 at home against team 20 in a
		// playoff.
		IceHockey.leagueRound = 10;
		IceHockey.standings[0][1] = 9;
		IceHockey.standings[1][1] = 8;
		IceHockey.standings[29][1] = 9;
		IceHockey.standings[20][1] = 8;
		nextMatch(29, 20);
		playMatch(3, false);
		// Three scoreless periods give state 16 and an overtime period instead of a result.
		Phone.waitScreen(16);
		assertTrue("overtime", Phone.shows(IceHockey.strings[24]));
		playMatch(1, false);
		Phone.waitScreen(16);
		assertTrue("level playoff games go on", Phone.shows(IceHockey.strings[24]));
		playMatch(1, true);
		Phone.waitScreen(19);
		assertEquals(11, IceHockey.leagueRound);
		// Team 29's 1–0 overtime win sits at indices 2 and 3, and the simulated other semifinal is
		// never level.
		assertEquals(1, HockeyScreen.roundScores[2]);
		assertEquals(0, HockeyScreen.roundScores[3]);
		assertFalse(HockeyScreen.roundScores[0] == HockeyScreen.roundScores[1]);

		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
		assertTrue(Phone.shows(IceHockey.strings[56] + " " + IceHockey.strings[58]));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(5);
		assertEquals(29, IceHockey.matchTeams[1]);
		playMatch(3, false);
		Phone.waitScreen(16);
		playMatch(1, false);
		Phone.waitScreen(16);
		IceHockey.isCheatOn = true;
		Phone.press(Phone.FIRE);
		Phone.match();
		// The 0 key gives the away side, here team 29, a goal and the cup; the champion is also
		// written at int 191.
		Phone.press('0');
		Phone.endPeriod();
		Phone.waitScreen(20);
		assertEquals(29, IceHockey.champion);
		assertEquals(1, IceHockey.cupsWon);
		assertEquals(29, Phone.record()[191]);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(21);
		assertTrue(Phone.shows(IceHockey.teamNames[29]));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(21);
	}

	@Test
	public void t6_playoffsWithoutYourTeamAreSimulated() {
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		newLeague(0);
		IceHockey.leagueRound = 10;
		// Pairs of team and column-1 wins give teams 3, 7, 20 and 21 the values 5, 4, 6 and 5,
		// while team 25 has none. Team 25 therefore misses the playoffs, and both semifinals and
		// the final are simulated.
		int[] wins = { 3, 5, 7, 4, 20, 6, 21, 5 };
		for (int i = 0; i < wins.length; i += 2) {
			IceHockey.standings[wins[i]][1] = wins[i + 1];
		}
		Phone.press(Phone.FIRE);
		Phone.waitScreen(19);
		assertArrayEquals(new int[] { 3, 7, 20, 21 }, HockeyScreen.playoffTeams);
		assertEquals(11, IceHockey.leagueRound);
		int[] r = HockeyScreen.roundScores;
		assertTrue(r[0] != r[1] && r[2] != r[3]);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(20);
		// Semifinals pair 3 with 7 and 20 with 21, and the two winners meet in the final, after
		// which the round reaches 12.
		assertEquals(r[0] > r[1] ? 3 : 7, HockeyScreen.finalTeams[0]);
		assertEquals(r[2] > r[3] ? 20 : 21, HockeyScreen.finalTeams[1]);
		int[] f = HockeyScreen.finalScores;
		assertEquals(HockeyScreen.finalTeams[f[0] > f[1] ? 0 : 1], IceHockey.champion);
		assertEquals(12, IceHockey.leagueRound);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(21);
	}
}
