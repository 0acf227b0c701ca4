/*
 * Plays one quick match through t1 to t6 in name order, each test resuming where the last one
 * stopped. Phone.match waits for play, and Phone.hold with Phone.frames stops the loop and steps
 * it. The tests check the face-off, skating by direction and number keys, control switching, a
 * goal, a fight, the test keys that end a period, holding while the canvas is hidden, and the
 * pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 13 and 14: one quick match, played through. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

	@BeforeClass
	public static void startAQuickMatch() {
		Phone.start();
		Phone.quickMatch();
	}

	@Test
	public void t1_faceOffThenSkatingWithTheKeys() throws Exception {
		GameScreen2 match = Phone.match();
		for (int i = 13; i <= 40; i++) {
			// Images 13 to 40 must be loaded once the match is in play.
			assertNotNull("team sheet " + i, IceHockey.images[i]);
		}
		assertTrue(GameScreen2.puckCarrier == match.players[1] || GameScreen2.puckCarrier == match.players[4]);
		assertTrue(Phone.shows(IceHockey.strings[25]));
		assertEquals("a period of 3 minutes", 180, Phone.field(match, "gameSeconds"));
		assertTrue(Phone.shows(IceHockey.teamNames[IceHockey.matchTeams[1]]));

		Phone.hold(true);
		Player2 skater = match.players[1];
		GameScreen2.cameraTarget = skater;
		GameScreen2.puckCarrier = skater;
		// Moves the other skaters away so nothing meets the controlled skater.
		int[] away = { 2, 4, 5 };
		for (int i = 0; i < 3; i++) {
			match.players[away[i]].setPosX(300);
			match.players[away[i]].setPosY(150 + 150 * i);
		}
		skater.setPosX(100);
		skater.setPosY(300);
		skater.facing = 0;
		int x = skater.getPosX();
		// Keys go straight to the display and need a pause before the key state shows them.
		Phone.display().keyPressed(Phone.RIGHT);
		Phone.pause(100);
		assertEquals(2, GameScreen.getKeyState());
		Phone.frames(match, 8);
		assertEquals(90, skater.facing);
		assertTrue(skater.getPosX() > x);
		Phone.display().keyReleased(Phone.RIGHT);
		Phone.display().keyPressed('1');
		Phone.pause(100);
		Phone.frames(match, 8);
		// Holding key 1 turns the skater to 315, up and to the left.
		assertEquals(315, skater.facing);
		Phone.display().keyReleased('1');
		Phone.pause(100);
		assertEquals(0, GameScreen.getKeyState());
		Phone.hold(false);

		Phone.hold(true);
		// With player 4 carrying the puck, key 5 passes control from player 1 to player 2.
		GameScreen2.puckCarrier = match.players[4];
		GameScreen2.cameraTarget = match.players[1];
		Phone.hold(false);
		Phone.press('5');
		assertTrue("control switches to a teammate", GameScreen2.cameraTarget == match.players[2]);
	}

	@Test
	public void t2_aGoalCountsWithTheCrowd() throws Exception {
		GameScreen2 match = Phone.match();
		Phone.hold(true);
		GameScreen2.puckCarrier = null;
		GameScreen2.cameraTarget = null;
		match.startX = 206;
		match.startY = 104;
		match.resetPuckState();
		// Speed 30 straight up from (206, 104) puts the puck in the top net within two frames,
		// which credits team 0 and starts the crowd.
		match.puckSpeed = 30 << 16;
		match.puckAngle = 0;
		Phone.frames(match, 2);
		assertEquals(3, match.mode);
		assertEquals(1, ((int[]) Phone.field(match, "scores"))[0]);
		assertEquals(1, Phone.field(match, "crowdAnimStep"));
		// The start point is reset before the loop resumes, so the face-off puts the puck at x
		// 190.
		match.startX = 190;
		match.startY = 302;
		Phone.hold(false);
		Phone.match();
		assertEquals("a face-off follows", 190, GameScreen2.puckX());
	}

	@Test
	public void t3_aFightStunsTheLoser() throws Exception {
		final GameScreen2 match = Phone.match();
		Phone.hold(true);
		match.beginChoice(1, 4);
		Phone.hold(false);
		assertEquals(5, match.mode);
		Phone.waitFor("the prompts", new Phone.Condition() {
			public boolean holds() {
				try {
					return (Integer) Phone.field(match, "animStep") == 6;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Phone.display().keyPressed('1');
		Phone.waitFor("the end of the fight", new Phone.Condition() {
			public boolean holds() {
				return match.mode == 2;
			}
		});
		Phone.display().keyReleased('1');
		assertTrue(match.players[1].isStunned() ^ match.players[4].isStunned());
	}

	@Test
	public void t4_testKeysAddGoalsAndEndThePeriod() throws Exception {
		GameScreen2 match = Phone.match();
		int[] scores = (int[]) Phone.field(match, "scores");
		int home = scores[0], away = scores[1];
		IceHockey.isCheatOn = false;
		// With isCheatOn cleared, the test keys do nothing and play goes on.
		Phone.press('*', '0', '#');
		assertEquals(home, scores[0]);
		assertEquals(2, match.mode);
		IceHockey.isCheatOn = true;
		// The star key adds a home goal, and each 0 adds an away goal.
		Phone.press('*', '0', '0');
		assertEquals(home + 1, scores[0]);
		assertEquals(away + 2, scores[1]);
		Phone.press('#');
		// The # key ends the period with mode 4, then state 15 follows with the score carried into
		// matchScores and period set to 1.
		assertEquals(4, match.mode);
		assertTrue(Phone.shows(IceHockey.strings[54]));
		Phone.waitScreen(15);
		assertEquals(home + 1, IceHockey.matchScores[0]);
		assertEquals(1, IceHockey.period);
	}

	@Test
	public void t5_hidingTheCanvasHoldsTheMatch() {
		Phone.press(Phone.FIRE);
		GameScreen2 match = Phone.match();
		Display display = Phone.display().getDisplay();
		javax.microedition.lcdui.Displayable canvas = display.getCurrent();
		// While a Form covers the canvas, isGameRunning is true, which is the flag Phone.hold uses
		// to stop the loop, so player 5 stays put. Showing the canvas again clears the flag.
		display.setCurrent(new Form("call"));
		Phone.pause(300);
		assertTrue(IceHockey.isGameRunning);
		int x = match.players[5].getPosX(), y = match.players[5].getPosY();
		Phone.pause(300);
		assertEquals(x, match.players[5].getPosX());
		assertEquals(y, match.players[5].getPosY());
		display.setCurrent(canvas);
		Phone.pause(300);
		assertFalse(IceHockey.isGameRunning);
	}

	@Test
	public void t6_pauseMenuResumesOrQuits() throws Exception {
		GameScreen2 match = Phone.match();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, match.mode);
		assertTrue(Phone.shows(IceHockey.strings[49]));
		Phone.press(Phone.FIRE);
		assertEquals(2, match.mode);
		// The pause menu's second item asks for confirmation, then quits to the main menu with
		// matchEnd 2.
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.shows(IceHockey.strings[89]));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
		assertEquals(2, IceHockey.matchEnd);
	}
}
