import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the suite in MicroEmulator's headless host inside this JVM (the game's
 * classes come from the system class loader, so the tests read its state), presses the phone's
 * keys and reads what the screen shows.
 */
final class Phone {
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	interface Condition {
		boolean holds();
	}

	/** One string drawn on the screen, with its x and its colour. */
	static final class Text {
		final String text;
		final int x, color;

		Text(String text, int x, int color) {
			this.text = text;
			this.x = x;
			this.color = color;
		}
	}

	/** Starts the MIDlet from the suite's descriptor; extra arguments go to the emulator first. */
	static void launch(String... emulatorArgs) {
		List<String> args = new ArrayList<String>();
		for (String arg : emulatorArgs) {
			args.add(arg);
		}
		args.add("--appclassloader");
		args.add("system");
		args.add("IceHockey");
		args.add("--propertiesjad");
		args.add(System.getProperty("jad.file", "target/jad/IceHockey.jad"));
		Headless.main(args.toArray(new String[0]));
	}

	/** Starts the MIDlet and waits for the main menu. */
	static void start(String... emulatorArgs) {
		launch(emulatorArgs);
		waitScreen(0);
	}

	static IceHockey midlet() {
		return (IceHockey) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases each key in turn, a few frames apart, as a player would. */
	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			pause(100);
			display().keyReleased(key);
			pause(100);
		}
	}

	/** True when the menus show the given state's script with its items at rest. */
	static boolean on(int state) {
		return IceHockey.hockeyScreen != null && HockeyScreen.script == HockeyScreen.scripts[state]
				&& HockeyScreen.animMode == 1;
	}

	static void waitScreen(final int state) {
		waitFor("menu state " + state, new Condition() {
			public boolean holds() {
				return on(state);
			}
		});
	}

	/** Waits for a match in play (after its face-off) and returns it. */
	static GameScreen2 match() {
		waitFor("a match in play", new Condition() {
			public boolean holds() {
				return IceHockey.gameScreen2 != null && IceHockey.gameScreen2.mode == 2;
			}
		});
		return IceHockey.gameScreen2;
	}

	/** Ends the period in play with the test key # and waits for the menus. */
	static void endPeriod() {
		match();
		IceHockey.isCheatOn = true;
		press('#');
		waitFor("the end of the period", new Condition() {
			public boolean holds() {
				return IceHockey.hockeyScreen != null;
			}
		});
	}

	/** Holds the game loop, so that a test can set up a match between two frames. */
	static void hold(boolean held) {
		IceHockey.isGameRunning = held;
		pause(150);
	}

	/** Runs the match's own frame update while the game loop is held. */
	static void frames(GameScreen2 match, int count) {
		for (int i = 0; i < count; i++) {
			match.update();
		}
	}

	/** Starts a quick match from the main menu with the teams the cards open on. */
	static GameScreen2 quickMatch() {
		press(FIRE);
		waitScreen(11);
		press(FIRE);
		waitScreen(12);
		press(FIRE);
		waitScreen(14);
		press(FIRE);
		return match();
	}

	/** Paints the current screen into an image and returns the strings drawn, in order. */
	static List<Text> screen() {
		final List<Text> texts = new ArrayList<Text>();
		J2SEMutableImage image = new J2SEMutableImage(IceHockey.screenWidth, IceHockey.screenHeight);
		Graphics2D g = (Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		midlet().paint(new J2SEDisplayGraphics(g, image) {
			public void drawString(String s, int x, int y, int anchor) {
				texts.add(new Text(s, x, getColor() & 0xffffff));
				super.drawString(s, x, y, anchor);
			}
		});
		return texts;
	}

	static boolean shows(String text) {
		return count(text) > 0;
	}

	/** How many times the current screen draws the given string. */
	static int count(String text) {
		int count = 0;
		for (Text t : screen()) {
			count += t.text.equals(text) ? 1 : 0;
		}
		return count;
	}

	/**
	 * The saved record, read through RMS as the game wrote it: 209 big-endian ints. The store is
	 * left open, as closing it here would close the game's handle too.
	 */
	static int[] record() throws Exception {
		byte[] data = RecordStore.openRecordStore("powershot2", false).getRecord(1);
		int[] ints = new int[data.length / 4];
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
		for (int i = 0; i < ints.length; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	/** Reads a private field of the game, for state that no public member shows. */
	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}
}
