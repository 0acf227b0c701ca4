/*
 * Points user.home at a fresh temporary folder so that a file-backed record store starts empty.
 * The first start must write defaults: 209 values, slot 2 at zero, and -1 at slot 192. Key presses
 * then change settings and start a league. A separate JVM then starts against the same folder and
 * prints the values it loaded. These must match the ones held in this JVM.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 11: the record store keeps the game, and a new start reads it back. */
public class SavingTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void firstStartWritesDefaultsAndANewStartReadsThemBack() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		Phone.start("--rms", "file");
		int[] saved = Phone.record();
		assertEquals(209, saved.length);
		assertEquals(0, saved[2]);
		assertEquals("no league team", -1, saved[192]);

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(8);
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitScreen(2);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(13);
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		Phone.waitScreen(4);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(1);

		// A second JVM has no static state from this run, so it can only get these values from the
		// record store. jad.file and the headless setting are passed on to it.
		Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Duser.home=" + home.getRoot().getPath(), "-Djad.file=" + System.getProperty("jad.file"),
				"SavingTest$Restart").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()));
		String line, read = null;
		// Only the last line starting with "read " is kept, so other output from the start does
		// not matter.
		while ((line = out.readLine()) != null) {
			if (line.startsWith("read ")) {
				read = line;
			}
		}
		restart.waitFor();
		String expected = "read " + IceHockey.iSoundOff + " " + IceHockey.iMatchLength + " " + IceHockey.leagueTeam
				+ " " + IceHockey.leagueRound + " " + IceHockey.standings[10][5] + " " + IceHockey.standings[27][1];
		// The first 13 characters pin the sound flag, the match length, the league team 29 and the
		// round 1 before the full line is compared.
		assertEquals("read 1 1 29 1", expected.substring(0, 13));
		assertEquals(expected, read);
	}

	/** A second run of the suite on the same record store; prints what it read. */
	public static class Restart {
		public static void main(String[] args) {
			Phone.start("--rms", "file");
			System.out.println("read " + IceHockey.iSoundOff + " " + IceHockey.iMatchLength + " " + IceHockey.leagueTeam
					+ " " + IceHockey.leagueRound + " " + IceHockey.standings[10][5] + " "
					+ IceHockey.standings[27][1]);
			// System.exit ends the process so that the parent's readLine loop reaches the end of
			// the stream.
			System.exit(0);
		}
	}
}
