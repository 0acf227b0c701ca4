/*
 * Checks the static league, match and record state shared by IceHockey and HockeyScreen. The phone
 * is held, and the league is reset before each case, so every case starts from the same standings.
 * The cases cover recording games and results, simulating playoff and regular games, the periods
 * set by the HockeyScreen constructor, the save/load round trip, and reading the string table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the league, the results, the record and the string table rest on. */
public class RulesTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Before
	public void hold() {
		Phone.hold(true);
		Phone.midlet().resetLeague();
	}

	@After
	public void release() {
		Phone.hold(false);
	}

	@Test
	public void recordGameCountsWinsLossesTiesOvertimeAndGoals() {
		// Trace of the four games: team 3 wins 2–1, ties 1–1, loses 0–1 with a last argument of 4,
		// and wins 3–2 with 4. That gives 2 wins, 1 loss, 1 tie, 1 overtime loss and 2+1+0+3 = 6
		// goals. A loss decided with 4 appears both in column 2 and in column 4.
		HockeyScreen.recordGame(3, 2, 4, 1, 3);
		HockeyScreen.recordGame(3, 1, 4, 1, 3);
		HockeyScreen.recordGame(3, 0, 4, 1, 4);
		HockeyScreen.recordGame(4, 2, 3, 3, 4);
		assertArrayEquals(new int[] { 3, 2, 1, 1, 1, 6 }, IceHockey.standings[3]);
		assertArrayEquals(new int[] { 4, 1, 2, 1, 1, 5 }, IceHockey.standings[4]);
		// The points come out as two per win plus one per tie and one per overtime loss: 2·2+1+1 =
		// 6 for team 3 and 1·2+1+1 = 4 for team 4.
		assertEquals(6, HockeyScreen.pointsOf(3));
		assertEquals(4, HockeyScreen.pointsOf(4));
	}

	@Test
	public void recordResultCountsForTheTeamInTheCareerOrTheSeason() {
		Phone.midlet().resetSeasonStats();
		int careerGames = IceHockey.statGames[0];
		IceHockey.matchTeams[0] = 3;
		IceHockey.matchTeams[1] = 4;
		IceHockey.matchScores[0] = 2;
		IceHockey.matchScores[1] = 3;
		// With false, results go to slot 1 of the stat arrays, and slot 0 must stay equal to
		// careerGames. Only the two calls that pair teams 3 and 4 are counted: goals for and goals
		// against are each 2+3 = 5. The call with team 7 adds nothing.
		HockeyScreen.recordResult(3, 4, false);
		HockeyScreen.recordResult(4, 3, false);
		HockeyScreen.recordResult(7, 3, false);
		assertEquals(2, IceHockey.statGames[1]);
		assertEquals("wins", 1, IceHockey.statWins[1]);
		assertEquals("losses", 1, IceHockey.statLosses[1]);
		assertEquals("overtime losses", 1, IceHockey.statOvertimeLosses[1]);
		assertEquals("ties", 0, IceHockey.statTies[1]);
		assertEquals("goals for", 5, IceHockey.statGoalsFor[1]);
		assertEquals("goals against", 5, IceHockey.statGoalsAgainst[1]);
		assertEquals(careerGames, IceHockey.statGames[0]);
	}

	@Test
	public void simulatedPlayoffGamesNeverEndLevel() {
		HockeyScreen menus = IceHockey.hockeyScreen;
		HockeyScreen.finalTeams[0] = 8;
		HockeyScreen.finalTeams[1] = 9;
		for (int i = 0; i < 200; i++) {
			// leagueRound is set again before each call. In round 10 the pair of scores is
			// expected in roundScores[2] and [3], and in round 11 the winner of finalScores must
			// become the champion.
			IceHockey.leagueRound = 10;
			menus.simulateGame(1, 2, 1);
			assertFalse(HockeyScreen.roundScores[2] == HockeyScreen.roundScores[3]);
			IceHockey.leagueRound = 11;
			menus.simulateGame(8, 9, 0);
			int[] score = HockeyScreen.finalScores;
			assertFalse(score[0] == score[1]);
			assertEquals(score[0] > score[1] ? 8 : 9, IceHockey.champion);
		}
		IceHockey.leagueRound = 3;
		// In a regular round exactly one of wins, losses or ties grows for team 1. The slot of
		// roundGames named by the last argument gets 1 in column 0 and team 2's goal total in
		// column 3.
		menus.simulateGame(1, 2, 4);
		assertEquals(1, IceHockey.standings[1][1] + IceHockey.standings[1][2] + IceHockey.standings[1][3]);
		assertEquals(1, menus.roundGames[4][0]);
		assertEquals(IceHockey.standings[2][5], menus.roundGames[4][3]);
	}

	@Test
	public void aSimulatedTieIsWonInOvertimeByEitherTeam() {
		int firstLosses = IceHockey.standings[1][4], secondLosses = IceHockey.standings[2][4];
		// After 300 runs of the same regular game, both teams must have gained overtime losses, so
		// a tie that goes past regulation can fall to either side.
		for (int i = 0; i < 300; i++) {
			IceHockey.leagueRound = 3;
			IceHockey.hockeyScreen.simulateGame(1, 2, 4);
		}
		assertTrue(IceHockey.standings[1][4] > firstLosses);
		assertTrue(IceHockey.standings[2][4] > secondLosses);
	}

	@Test
	public void aLevelThirdPeriodGoesToOvertimeAndAPlayoffGameGoesOn() {
		IceHockey midlet = Phone.midlet();
		int ties = IceHockey.statTies[0];
		int[][] cases = { // gameMode, leagueRound, period before, after, screen
				{ 1, 0, 0, 1, 15 }, { 1, 0, 2, 3, 15 }, { 1, 0, 3, 4, 17 }, { 0, 10, 3, 3, 16 }, { 0, 3, 1, 2, 16 } };
		IceHockey.matchTeams[0] = 3;
		IceHockey.matchTeams[1] = 4;
		IceHockey.matchScores[0] = 1;
		IceHockey.matchScores[1] = 1;
		// With the score level at 1–1, quick-match periods advance 0→1, 2→3 and 3→4, and the last
		// of these ends on screen 17. A playoff game in round 10 keeps period 3 on screen 16, and
		// round 3 moves from period 1 to 2.
		for (int[] c : cases) {
			IceHockey.matchEnd = 1;
			IceHockey.gameMode = c[0];
			IceHockey.leagueRound = c[1];
			IceHockey.period = c[2];
			new HockeyScreen(midlet);
			assertEquals(c[3], IceHockey.period);
			assertTrue(HockeyScreen.script == HockeyScreen.scripts[c[4]]);
		}
		assertEquals("the level quick match counts as a tie", ties + 1, IceHockey.statTies[0]);
		// The construction with matchEnd 2 has no assertions; it only has to return without an
		// exception.
		IceHockey.matchEnd = 2;
		IceHockey.gameMode = 1;
		new HockeyScreen(midlet);
	}

	@Test
	public void saveAndLoadRoundTripTheRecord() {
		IceHockey midlet = Phone.midlet();
		IceHockey.iMatchLength = 1;
		IceHockey.standings[5][0] = 9;
		IceHockey.standings[5][4] = 7;
		HockeyScreen.playoffTeams[3] = 21;
		IceHockey.leagueTeam = 12;
		IceHockey.statGoalsAgainst[1] = 44;
		IceHockey.cupsWon = 2;
		assertTrue(midlet.saveRecord());
		// Every saved value is overwritten before the load, so each assertion afterwards can pass
		// only through loadRecord. Row 5, column 0 is written as 9 but expected back as 5, so that
		// column does not come from the record.
		IceHockey.iMatchLength = 0;
		IceHockey.standings[5][4] = 0;
		HockeyScreen.playoffTeams[3] = 0;
		IceHockey.leagueTeam = -1;
		IceHockey.statGoalsAgainst[1] = 0;
		IceHockey.cupsWon = 0;
		IceHockey.isRecordOpen = false;
		midlet.loadRecord();
		assertEquals(1, IceHockey.iMatchLength);
		assertEquals(5, IceHockey.standings[5][0]);
		assertEquals(7, IceHockey.standings[5][4]);
		assertEquals(21, HockeyScreen.playoffTeams[3]);
		assertEquals(12, IceHockey.leagueTeam);
		assertEquals(44, IceHockey.statGoalsAgainst[1]);
		assertEquals(2, IceHockey.cupsWon);
		// iMatchLength is static and is read by other cases, so it goes back to 0.
		IceHockey.iMatchLength = 0;
	}

	@Test
	public void loadStringsDropsEmptyAndCommentEntries() throws Exception {
		// The file is written next to Phone.class, in the class-path root, so the resource path
		// "/strings-test.bin" finds it.
		File table = new File(new File(RulesTest.class.getResource("/Phone.class").toURI()).getParentFile(),
				"strings-test.bin");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(table));
		for (String s : new String[] { "first", "// a comment", "", "second", "^tm`" }) {
			out.writeUTF(s);
		}
		out.close();
		IceHockey midlet = Phone.midlet();
		midlet.loadStrings("/strings-test.bin");
		String[] read = { IceHockey.strings[0], IceHockey.strings[1], IceHockey.strings[2] };
		midlet.loadStrings("/english.bin");
		// The comment line and the empty entry are dropped, and '^' and '`' become ® and ©. The
		// values are copied before english.bin is reloaded, because the reload restores the table
		// that other cases use.
		assertArrayEquals(new String[] { "first", "second", "\u00aetm\u00a9" }, read);
	}
}
