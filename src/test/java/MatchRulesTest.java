/*
 * Checks match rules on a quick match with the game loop held, driving GameScreen2 and Player2
 * directly between frames. Helpers place a loose puck with a fixed-point speed and step it. The
 * tests cover the angle and square-root helpers, board and goal-frame rebounds, goals and who is
 * credited, contact counts, collisions, the off-screen arrow, the camera option and the direction
 * key bits. Several tests restore the mode, period, camera or carrier they change, because all
 * share one match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on: angles, the puck against boards and goals, the key bits. */
public class MatchRulesTest {
	private static GameScreen2 match;

	@BeforeClass
	public static void holdAMatch() {
		Phone.start();
		match = Phone.quickMatch();
		// Holding the loop and clearing the carrier and camera target leave a loose puck that only
		// the tests move.
		Phone.hold(true);
		GameScreen2.puckCarrier = null;
		GameScreen2.cameraTarget = null;
	}

	@AfterClass
	public static void release() {
		Phone.hold(false);
	}

	@Test
	public void computeAngleIsZeroUpAndTurnsClockwise() {
		// Angles are whole degrees, with 0 pointing to smaller y and values growing clockwise. An
		// offset of (5, -10) gives 22, and equal points give 0.
		assertEquals(0, Player2.computeAngle(100, 100, 100, 50));
		assertEquals(45, Player2.computeAngle(100, 100, 150, 50));
		assertEquals(90, Player2.computeAngle(100, 100, 150, 100));
		assertEquals(180, Player2.computeAngle(100, 100, 100, 150));
		assertEquals(270, Player2.computeAngle(100, 100, 50, 100));
		assertEquals(22, Player2.computeAngle(100, 100, 105, 90));
		assertEquals(0, Player2.computeAngle(100, 100, 100, 100));
	}

	@Test
	public void isqrtRoundsDown() {
		assertEquals(30, Player2.isqrt(900));
		assertEquals(29, Player2.isqrt(899));
		assertEquals(0, Player2.isqrt(0));
		// The root is floored, and the long argument reaches 2^32 - 1, whose floored root is
		// 65535.
		assertEquals(65535, Player2.isqrt(4294967295L));
	}

	/** Puts the loose puck at (x, y) heading at angle with the given whole-pixel speed. */
	private static void shoot(int x, int y, int angle, int speed) {
		match.startX = x;
		match.startY = y;
		match.resetPuckState();
		match.puckAngle = angle;
		// The speed is 16.16 fixed point, so a speed of 2 is stored as 2 << 16.
		match.puckSpeed = speed << 16;
	}

	private static void move(int frames) {
		for (int i = 0; i < frames; i++) {
			// With no skater, each call advances the loose puck by one frame, as these tests use
			// it.
			match.setPuckToSkater(null);
		}
	}

	@Test
	public void boardsMirrorThePuckAndHalveItsSpeed() {
		// The angle mirrors across the board: 300 becomes 60 on the left board, 30 becomes 150 at
		// the top and 150 becomes 30 at the bottom. The puck ends on the board's coordinate, and a
		// speed of 2 leaves at 1.
		int[][] cases = { // x, y, angle, then the board's x or y and the angle after
				{ 33, 300, 300, 32, 60 }, { 346, 300, 60, 346, 300 }, { 100, 33, 30, 32, 150 },
				{ 100, 572, 150, 572, 30 } };
		for (int[] c : cases) {
			shoot(c[0], c[1], c[2], 2);
			move(1);
			// Cases starting at x 100 hit a top or bottom board, so they check y; the others check
			// x.
			int at = c[0] == 100 ? GameScreen2.puckY() : GameScreen2.puckX();
			assertEquals(c[3], at);
			assertEquals(c[4], match.puckAngle);
			assertEquals(1 << 16, match.puckSpeed);
		}
	}

	@Test
	public void goalFramesTurnThePuckBack() {
		// At speed 4, the puck is reversed with no goal when it meets a goal frame moving down
		// from (192, 50), right from (170, 70) or up from (192, 558).
		shoot(192, 50, 180, 4);
		move(4);
		assertFalse(match.goalScored);
		assertEquals(0, match.puckAngle);
		assertTrue(GameScreen2.puckY() < 60);
		shoot(170, 70, 90, 4);
		move(4);
		assertFalse(match.goalScored);
		assertEquals(270, match.puckAngle);
		shoot(192, 558, 0, 4);
		move(4);
		assertFalse(match.goalScored);
		assertEquals(180, match.puckAngle);
	}

	@Test
	public void aPuckInANetIsAGoalAndStaysInside() {
		// Each case gives start x, y, angle, expected faceoffSide and the open y range the puck
		// must end in. The top net gives side 0 and rests between 60 and 80, and the bottom net
		// gives side 1 between 528 and 548.
		int[][] cases = { { 192, 86, 0, 0, 60, 80 }, { 192, 522, 180, 1, 528, 548 } };
		for (int[] c : cases) {
			shoot(c[0], c[1], c[2], 6);
			move(40);
			assertTrue(match.goalScored);
			assertEquals(c[3], match.faceoffSide);
			assertTrue("resting in the net at y " + GameScreen2.puckY(),
					GameScreen2.puckY() > c[4] && GameScreen2.puckY() < c[5]);
		}
	}

	@Test
	public void theGoalIsCreditedByNetAndPeriod() throws Exception {
		int[] scores = (int[]) Phone.field(match, "scores");
		int[][] cases = { // net (faceoffSide), period, team credited
				{ 0, 0, 0 }, { 1, 0, 1 }, { 0, 1, 1 }, { 1, 1, 0 } };
		for (int[] c : cases) {
			int before = scores[c[2]], other = scores[c[2] ^ 1];
			match.faceoffSide = c[0];
			match.goalScored = true;
			match.mode = 2;
			IceHockey.period = c[1];
			// Two updates in play mode with goalScored set count the goal and enter mode 3.
			Phone.frames(match, 2);
			IceHockey.period = 0;
			assertEquals(3, match.mode);
			assertEquals(before + 1, scores[c[2]]);
			assertEquals(other, scores[c[2] ^ 1]);
			match.mode = 2;
			shoot(190, 302, 0, 0);
		}
	}

	@Test
	public void theFifthAndTenthContactStunAndTheFifteenthStartsAFight() {
		Player2 tackler = match.players[1], opponent = match.players[4];
		match.mode = 2;
		// frameCounter is set to 4, 9 and 14 before each tackle. At 4 and 9 the opponent ten
		// pixels away is stunned, and at 14 a fight starts instead.
		int[] counts = { 4, 9, 14 };
		for (int count : counts) {
			tackler.setPosX(150);
			tackler.setPosY(300);
			opponent.setPosX(160);
			opponent.setPosY(300);
			opponent.setState(0);
			match.players[5].setPosX(300);
			GameScreen2.frameCounter = count;
			tackler.onCommand(3);
			assertEquals(count < 14, opponent.isStunned());
		}
		assertEquals("a fight", 5, match.mode);
		assertEquals(1, GameScreen2.sideSelection);
		match.mode = 2;
	}

	@Test
	public void aStealSkipsTheCarrierAndTacklesTheOtherOpponent() {
		Player2 tackler = match.players[1], carrier = match.players[4], opponent = match.players[5];
		match.mode = 2;
		tackler.setPosX(150);
		tackler.setPosY(300);
		carrier.setPosX(300);
		carrier.setPosY(100);
		opponent.setPosX(160);
		opponent.setPosY(300);
		opponent.setState(0);
		GameScreen2.puckCarrier = carrier;
		GameScreen2.frameCounter = 4;
		// Even with a carrier set far off, the tackle lands on the opponent beside the tackler.
		tackler.onCommand(3);
		assertTrue(opponent.isStunned());
		opponent.setState(0);
		GameScreen2.puckCarrier = null;
	}

	@Test
	public void aSkaterHitFromBelowByAGoalieTurnsUpward() throws Exception {
		// Spreads all six skaters 60 pixels apart at y 300, then places player 0 ten pixels below
		// player 1 so only they overlap.
		for (int i = 0; i < 6; i++) {
			match.players[i].setState(0);
			match.players[i].setPosX(40 + 60 * i);
			match.players[i].setPosY(300);
		}
		match.players[0].setPosX(100);
		match.players[0].setPosY(110);
		match.players[1].setPosX(100);
		match.players[1].setPosY(100);
		Method resolveCollisions = GameScreen2.class.getDeclaredMethod("resolveCollisions");
		resolveCollisions.setAccessible(true);
		resolveCollisions.invoke(match);
		assertEquals(0, match.players[1].facing);
	}

	@Test
	public void aPuckOnTheScreensEdgeNeedsNoArrow() throws Exception {
		Sprite arrow = (Sprite) Phone.field(match, "arrowSprite");
		Graphics g = Image.createImage(IceHockey.screenWidth, IceHockey.screenHeight).getGraphics();
		int[][] cases = { // puck's x and y on the screen
				{ 0, 150 }, { IceHockey.screenWidth, 150 }, { 100, GameScreen2.topBarHeight },
				{ 100, IceHockey.screenHeight } };
		IceHockey.iCamera = 0;
		GameScreen2.cameraX = 50;
		GameScreen2.cameraY = 100;
		for (int[] c : cases) {
			// With the camera at (50, 100), the puck is put on each edge of the visible screen,
			// and the arrow frame must stay 0.
			shoot(50 + c[0], 100 + c[1], 0, 0);
			arrow.frame = 0;
			match.drawOffscreenArrow(g);
			assertEquals(0, arrow.frame);
		}
	}

	@Test
	public void theCameraFollowsYourSkaterOrThePuckByTheOption() {
		Player2 skater = match.players[1], carrier = match.players[2];
		for (int option = 0; option < 2; option++) {
			IceHockey.iCamera = option;
			match.mode = 2;
			match.nearBoards = false;
			match.goalScored = false;
			match.players[0].setState(0);
			match.players[3].setState(0);
			skater.setPosX(80);
			skater.setPosY(150);
			carrier.setPosX(300);
			carrier.setPosY(450);
			GameScreen2.cameraTarget = skater;
			GameScreen2.puckCarrier = carrier;
			// After 12 frames the screen centre is nearer the controlled skater with option 0, and
			// nearer the puck held by player 2 with option 1.
			Phone.frames(match, 12);
			int x = GameScreen2.cameraX() + IceHockey.screenWidth / 2;
			int y = GameScreen2.cameraY() + IceHockey.screenHeight / 2;
			int toSkater = GameScreen2.distanceSquared(x, y, skater.getPosX(), skater.getPosY());
			int toPuck = GameScreen2.distanceSquared(x, y, GameScreen2.puckX(), GameScreen2.puckY());
			assertEquals("option " + option, option == 1, toPuck < toSkater);
		}
		IceHockey.iCamera = 0;
		GameScreen2.cameraTarget = null;
		GameScreen2.puckCarrier = null;
	}

	@Test
	public void keyBitsKeepOneDirectionPerAxis() {
		GameScreen canvas = (GameScreen) Phone.display().getCurrent();
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(1, GameScreen.getKeyState());
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		// RIGHT replaces LEFT because each axis keeps one direction, and UP adds bit 4.
		assertEquals(2, GameScreen.getKeyState());
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		assertEquals(6, GameScreen.getKeyState());
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		assertEquals("releasing either key of an axis clears it", 4, GameScreen.getKeyState());
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(8, GameScreen.getKeyState());
		canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyPressed(Canvas.KEY_NUM1);
		canvas.keyPressed(Canvas.KEY_NUM3);
		canvas.keyPressed(Canvas.KEY_NUM7);
		canvas.keyPressed(Canvas.KEY_NUM9);
		// Keys 1, 3, 7 and 9 each own a bit, combine freely and clear one at a time.
		assertEquals(0x2000 | 0x8000 | 0x80000 | 0x200000, GameScreen.getKeyState());
		canvas.keyReleased(Canvas.KEY_NUM3);
		assertEquals(0x2000 | 0x80000 | 0x200000, GameScreen.getKeyState());
		canvas.keyReleased(Canvas.KEY_NUM1);
		canvas.keyReleased(Canvas.KEY_NUM7);
		canvas.keyReleased(Canvas.KEY_NUM9);
		assertEquals(0, GameScreen.getKeyState());
	}
}
