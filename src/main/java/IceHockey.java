/*
 * Runs the hockey game's lifecycle. startApp builds the shared canvas and loads sounds, then the
 * canvas repeatedly drives updateFrame and paint. These step appState from a timed splash, through
 * resource loading, into alternating HockeyScreen and GameScreen2 instances. Settings, league
 * standings and career and season stats live in static fields that the constructor fills from a
 * record store, and createRecordData and readRecordData must agree on field order. endGame tears
 * everything down and ends the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that runs the game as a state machine on appState: 0 splash, 1 loading, 2
 * HockeyScreen, 3 GameScreen2. Only one of the two screens exists at a time.
 */
public class IceHockey extends MIDlet implements PlayerListener {

	/**
	 * Holds each team index 0–29 exactly once, in a fixed order.
	 */
	public static int[] teamOrder = { 25, 10, 5, 6, 20, 11, 15, 21, 16, 26, 17, 22, 12, 27, 23, 7, 18, 0, 1, 2, 8, 3, 28, 4, 29, 19, 13, 9, 24, 14 };
	public GameScreen gameScreen;
	public static GameScreen2 gameScreen2;
	public static HockeyScreen hockeyScreen;
	public static boolean isRecordOpen;
	public static String[] strings;
	public static String[] teamNames = new String[30];
	public static String[] teamShortNames = new String[30];
	/**
	 * Nine integers per team, parsed by loadTeamsStats from the numeric strings in teamstats.bin.
	 */
	public static int[][] teamStats = new int[30][9];
	private RecordStore rs;
	public static int matchEnd;
	public static int period;
	public static int[] matchTeams = new int[2];
	public static int[] matchScores = new int[2];
	public static int gameMode;
	public static int iSoundOff;
	public static int iCamera;
	public static int iMatchLength;
	/**
	 * One row per team. Column 0 always ends up holding the row's own team index, because
	 * resetLeague, createRecordData and readRecordData all set it to i; columns 1–5 are cleared by
	 * resetLeague and saved with the record.
	 */
	public static int standings[][] = new int[30][6];
	public static int playerSlot;
	public static int leagueTeam;
	public static int leagueRound;
	// career (index 0) and season (index 1) stats, stored in the record
	public static int[] statOvertimeLosses;
	public static int[] statGoalsFor;
	public static int[] statGoalsAgainst;
	public static int[] statTies;
	public static int champion;
	public static int[] statGames;
	public static int[] statWins;
	public static int[] statLosses;
	public static int cupsWon;
	public static int screenWidth;
	public static int screenHeight;
	private boolean isStart;
	private int appState;
	public static Image[] images;
	public InputStream is;
	private static int MAX_STRINGS;
	/**
	 * While true, updateFrame and paint return at once; startApp sets it to false on every start
	 * or resume.
	 */
	public static boolean isGameRunning = true;
	public long start;
	public static boolean isSoundOn;
	public static boolean isCheatOn;
	public static int SOUND_COUNT = 7;
	public static String appVersion;
	public Object[] midi;
	/**
	 * Set by playerUpdate when a player reports started, so stopSound knows which player to stop.
	 */
	public Player currentMidi;

	public IceHockey() {
		initStrings();

		rs = null;
		isStart = false;
		appState = 0;

		// getAppProperty returns null for a missing attribute, so equals throws; the catch then
		// leaves the flags not yet set at their default false, and appVersion may stay null.
		try {
			if (getAppProperty("MIDLet-sound").equals("true")) {
				isSoundOn = true;
			} else {
				isSoundOn = false;
			}
			if (getAppProperty("MIDLet-cheat").equals("true")) {
				isCheatOn = true;
			} else {
				isCheatOn = false;
			}
			appVersion = getAppProperty("MIDlet-Version");
		} catch (Exception e) {
			System.out.println("error in getAppProperty =" + e);
		}

		// The stat arrays must exist before loadRecord, because both readRecordData and clearAll
		// write into them.
		statGames = new int[2];
		statWins = new int[2];
		statLosses = new int[2];
		statOvertimeLosses = new int[2];
		statTies = new int[2];
		statGoalsFor = new int[2];
		statGoalsAgainst = new int[2];
		loadRecord();
	}

	private static void initStrings() {
		MAX_STRINGS = 123;
		strings = new String[MAX_STRINGS];
	}

	public final void startApp() throws MIDletStateChangeException {
		// The isStart guard makes this setup run only once; a later startApp after pauseApp just
		// clears isGameRunning and shows the canvas again.
		if (!isStart) {
			gameScreen = new GameScreen(this);
			screenWidth = gameScreen.getWidth();
			screenHeight = gameScreen.getHeight();
			this.appState = 0;
			isStart = true;
			loadSounds();
			System.gc();
			try {
				GameScreen.splashImage = Image.createImage("/aesplash.png");
			} catch (Exception e) {
				System.out.println("Error loading image in IceHockey.startApp");
				e.printStackTrace();
			}

			// Timestamps the splash; updateFrame leaves state 0 once more than 3000 ms have passed
			// since this moment.
			start = System.currentTimeMillis();
		}

		isGameRunning = false;
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		closeRecord();
		gameScreen.stopGame();
	}

	public final void updateFrame() {
		if (isGameRunning) {
			return;
		}

		// Once the menu flags exiting, no state logic runs; exitTimer counts calls, and on the
		// 30th the splash is freed and endGame ends the MIDlet.
		if (hockeyScreen != null && hockeyScreen.exiting) {
			hockeyScreen.exitTimer++;
			if (hockeyScreen.exitTimer >= 30) {
				gameScreen.freeSplash();
				endGame();
			}
			return;
		}

		switch (this.appState) {
		case 0:
			if (System.currentTimeMillis() - start > 3000L) {
				start = 0L;
				gameScreen.freeSplash();
				gameScreen.loadSplash();
				this.appState = 1;
			}
			break;
		case 1:
			// Stays in the loading state while loadNextImage returns zero or less; the first
			// positive result loads text and team data and opens the menu, which happens once per
			// run.
			if (gameScreen.loadNextImage() <= 0)
				break;
			loadStrings("/english.bin");
			loadTeamsStats();
			matchEnd = 0;
			hockeyScreen = new HockeyScreen(this);
			this.appState = 2;
			gameScreen.freeSplash();
			break;
		case 2:
			int i;
			// A tick result of 1 swaps the menu for a match: the canvas is repainted, the menu
			// released and nulled, and only GameScreen2 remains. A result of 2 sets the menu's
			// dialogOpen flag instead.
			if ((i = hockeyScreen.tick()) == 1) {
				gameScreen.repaintNow();
				hockeyScreen.release();
				hockeyScreen = null;
				gameScreen2 = new GameScreen2(this);
				this.appState = 3;
			}
			if (i == 2)
				hockeyScreen.dialogOpen = true;
			break;
		case 3:
			// A positive result from update ends the match; it is disposed and a fresh
			// HockeyScreen is built, returning to state 2.
			if (gameScreen2.update() > 0) {
				gameScreen2.dispose();
				gameScreen2 = null;
				hockeyScreen = new HockeyScreen(this);
				this.appState = 2;
			}
			break;
		}
	}

	public final void endGame() {
		// Releases the menu and stops the canvas and players, then destroyApp closes the record
		// store and calls stopGame again before notifyDestroyed.
		appState = 0;
		hockeyScreen.release();
		hockeyScreen = null;
		gameScreen.stopPlayer();
		gameScreen.stopGame();
		releaseSounds();
		destroyApp(false);
		notifyDestroyed();
	}

	public final void paint(Graphics g) {
		if (isGameRunning)
			return;

		switch (this.appState) {
		case 0:
			// The splash is centered on a white fill; if the image failed to load, only the white
			// screen shows.
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (GameScreen.splashImage != null) {
				g.drawImage(GameScreen.splashImage, screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			break;
		case 1:
			gameScreen.drawLoading(g);
			break;
		case 2:
			if (hockeyScreen != null)
				hockeyScreen.paint(g);
			break;
		case 3:
			if (gameScreen2 != null)
				gameScreen2.paint(g);
			break;
		}
	}

	/**
	 * Reads up to MAX_STRINGS UTF entries into strings in order. Entries that are empty or start with
	 * "//" are dropped without using a slot. An EOF is the normal end of a shorter file.
	 */
	public final void loadStrings(String fileName) {
		// i counts stored strings and j counts every entry read, including skipped ones. So a file
		// with 3 comment entries among its first 123 entries fills only 120 slots.
		int i = 0;
		try {
			this.is = getClass().getResourceAsStream(fileName);
			DataInputStream dis = new DataInputStream(this.is);
			String s = "";
			for (int j = 0; j < IceHockey.MAX_STRINGS; j++) {
				s = dis.readUTF();
				if (s.length() > 0)
					if (s.startsWith("//"))
						continue;
					else {
						// Before storing, '^' and '`' are replaced by the characters written as
						// the octal escapes '\256' and '\251'.
						s = s.replace('^', '\256');
						IceHockey.strings[i++] = s.replace('`', '\251');
					}
			}

			this.is.close();
			this.is = null;
		} catch (EOFException eof) {
			try {
				this.is.close();
			} catch (Exception e) {
			}
			this.is = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Each of the 30 teams is read as a full name, a short name, then teamStats[i].length (9)
	 * numeric strings, all UTF entries in that order. A file that ends early leaves later teams as
	 * they were, and a non-numeric value stops loading at that team.
	 */
	public final void loadTeamsStats() {
		try {
			this.is = getClass().getResourceAsStream("/teamstats.bin");
			DataInputStream dis = new DataInputStream(this.is);
			String s = "";
			for (int i = 0; i < 30; i++) {
				teamNames[i] = dis.readUTF().replace('^', '\256');
				teamShortNames[i] = dis.readUTF();
				for (int j = 0; j < teamStats[i].length; j++) {
					s = dis.readUTF();
					teamStats[i][j] = Integer.parseInt(s);
				}
			}
			this.is.close();
			this.is = null;
		} catch (EOFException eof) {
			try {
				this.is.close();
			} catch (Exception e) {
			}
			this.is = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Passes a key to whichever screen exists; updateFrame keeps only one alive, so each key
	 * reaches one screen.
	 */
	public static final void keyEvent(int keyCode, int gameAction) {
		if (hockeyScreen != null) {
			hockeyScreen.keyPressed(keyCode, gameAction);
		}

		if (gameScreen2 != null) {
			gameScreen2.keyPressed(keyCode, gameAction);
		}
	}

	/**
	 * Clears every team's points while keeping column 0 as its index, zeroes the playoff arrays,
	 * and sets leagueTeam to -1.
	 */
	public final void resetLeague() {
		for (int i = 0; i < 30; i++) {
			standings[i][0] = i;
			standings[i][1] = 0;
			standings[i][2] = 0;
			standings[i][3] = 0;
			standings[i][4] = 0;
			standings[i][5] = 0;
		}
		champion = 0;
		HockeyScreen.roundScores[0] = 0;
		HockeyScreen.roundScores[1] = 0;
		HockeyScreen.roundScores[2] = 0;
		HockeyScreen.roundScores[3] = 0;
		HockeyScreen.playoffTeams[0] = 0;
		HockeyScreen.playoffTeams[1] = 0;
		HockeyScreen.playoffTeams[2] = 0;
		HockeyScreen.playoffTeams[3] = 0;
		leagueRound = 0;
		leagueTeam = -1;
	}

	private void resetCareerStats() {
		statGames[0] = 0;
		statWins[0] = 0;
		statLosses[0] = 0;
		statOvertimeLosses[0] = 0;
		statTies[0] = 0;
		statGoalsFor[0] = 0;
		statGoalsAgainst[0] = 0;
	}

	public final void resetSeasonStats() {
		statGames[1] = 0;
		statWins[1] = 0;
		statLosses[1] = 0;
		statOvertimeLosses[1] = 0;
		statTies[1] = 0;
		statGoalsFor[1] = 0;
		statGoalsAgainst[1] = 0;
	}

	private void clearAll() {
		iCamera = 0;
		iMatchLength = 0;
		iSoundOff = 0;
		resetLeague();
		resetCareerStats();
		resetSeasonStats();
	}

	/**
	 * The store holds a single record: the first addRecord gets ID 1, so later saves overwrite
	 * record 1. Returns false when the store is not open or a store call throws.
	 */
	public final boolean saveRecord() {
		boolean resp = false;
		if (rs != null) {
			byte[] data = createRecordData();
			try {
				if (rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
				resp = true;
			} catch (Exception ignored) {
			}
		}
		return resp;
	}

	public final void loadRecord() {
		// The static flag opens the store only once per run. It is set even when opening fails,
		// leaving rs null so saveRecord returns false.
		if (isRecordOpen) {
			return;
		}
		try {
			// The store is created if missing; with no record yet, clearAll's defaults are written
			// at once so later saves can use setRecord.
			rs = RecordStore.openRecordStore("powershot2", true);
			if (rs != null && rs.getNumRecords() > 0) {
				readRecordData(rs.getRecord(1));
			} else {
				clearAll();
				saveRecord();
			}

		} catch (Exception ignored) {
		}
		isRecordOpen = true;
	}

	public final void closeRecord() {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Layout is 209 big-endian ints (836 bytes): 3 settings, 30×6 team ints, 4 round scores, 4
	 * playoff ids, 3 league ints, 2×7 stats, 1 cup count. The order must match readRecordData
	 * exactly.
	 */
	private byte[] createRecordData() {
		byte[] data = null;
		try {
			ByteArrayOutputStream oByteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream oDataOutputStream = new DataOutputStream(
					oByteArrayOutputStream);
			oDataOutputStream.writeInt(iCamera);
			oDataOutputStream.writeInt(iMatchLength);
			oDataOutputStream.writeInt(iSoundOff);
			for (int i = 0; i < 30; i++) {
				// Column 0 is set to the team index before writing, so the saved value is always
				// i.
				standings[i][0] = i;
				for (int j = 0; j < standings[i].length; j++)
					oDataOutputStream.writeInt(standings[i][j]);
			}
			oDataOutputStream.writeInt(HockeyScreen.roundScores[0]);
			oDataOutputStream.writeInt(HockeyScreen.roundScores[1]);
			oDataOutputStream.writeInt(HockeyScreen.roundScores[2]);
			oDataOutputStream.writeInt(HockeyScreen.roundScores[3]);
			oDataOutputStream.writeInt(HockeyScreen.playoffTeams[0]);
			oDataOutputStream.writeInt(HockeyScreen.playoffTeams[1]);
			oDataOutputStream.writeInt(HockeyScreen.playoffTeams[2]);
			oDataOutputStream.writeInt(HockeyScreen.playoffTeams[3]);
			oDataOutputStream.writeInt(champion);
			oDataOutputStream.writeInt(leagueTeam);
			oDataOutputStream.writeInt(leagueRound);

			for (int i = 0; i < 2; i++) {
				oDataOutputStream.writeInt(statGames[i]);
				oDataOutputStream.writeInt(statWins[i]);
				oDataOutputStream.writeInt(statLosses[i]);
				oDataOutputStream.writeInt(statOvertimeLosses[i]);
				oDataOutputStream.writeInt(statTies[i]);
				oDataOutputStream.writeInt(statGoalsFor[i]);
				oDataOutputStream.writeInt(statGoalsAgainst[i]);
			}
			oDataOutputStream.writeInt(cupsWon);
			data = oByteArrayOutputStream.toByteArray();

			oDataOutputStream.close();
		} catch (Exception ignore) {
		}
		return data;
	}

	/**
	 * Reads fields in the same order as createRecordData. A shorter record stops at the EOF, and the
	 * fields after it keep their previous values.
	 */
	private void readRecordData(byte[] data) {
		try {
			DataInputStream oDataInputStream = new DataInputStream(
					new ByteArrayInputStream(data));

			iCamera = oDataInputStream.readInt();
			iMatchLength = oDataInputStream.readInt();
			iSoundOff = oDataInputStream.readInt();
			for (int i = 0; i < 30; i++) {
				for (int j = 0; j < standings[i].length; j++)
					standings[i][j] = oDataInputStream.readInt();
				// Replaces whatever column 0 held in the record with the row's index.
				standings[i][0] = i;
			}
			HockeyScreen.roundScores[0] = oDataInputStream.readInt();
			HockeyScreen.roundScores[1] = oDataInputStream.readInt();
			HockeyScreen.roundScores[2] = oDataInputStream.readInt();
			HockeyScreen.roundScores[3] = oDataInputStream.readInt();
			HockeyScreen.playoffTeams[0] = oDataInputStream.readInt();
			HockeyScreen.playoffTeams[1] = oDataInputStream.readInt();
			HockeyScreen.playoffTeams[2] = oDataInputStream.readInt();
			HockeyScreen.playoffTeams[3] = oDataInputStream.readInt();
			champion = oDataInputStream.readInt();
			leagueTeam = oDataInputStream.readInt();
			leagueRound = oDataInputStream.readInt();


			for (int i = 0; i < 2; i++) {
				statGames[i] = oDataInputStream.readInt();
				statWins[i] = oDataInputStream.readInt();
				statLosses[i] = oDataInputStream.readInt();
				statOvertimeLosses[i] = oDataInputStream.readInt();
				statTies[i] = oDataInputStream.readInt();
				statGoalsFor[i] = oDataInputStream.readInt();
				statGoalsAgainst[i] = oDataInputStream.readInt();
			}
			cupsWon = oDataInputStream.readInt();

			oDataInputStream.close();
		} catch (Exception ignore) {
		}
	}

	public final void loadSounds() {
		// The array is allocated before the try, so releaseSounds can loop over it even if loading
		// fails.
		midi = new Object[SOUND_COUNT];
		try {
			int i = 0;
			// Loads /s0.mid through /s6.mid. A failure on one file ends the loop, leaving that
			// slot and the later ones null, which playSound skips.
			for (; i < SOUND_COUNT; i++) {
				InputStream is = midi.getClass().getResourceAsStream("/s" + i + ".mid");
				midi[i] = Manager.createPlayer(is, "audio/midi");
				((Player) midi[i]).addPlayerListener(this);
			}

		} catch (Exception e) {
		}
	}

	public final void playSound(int index) {
		// Nothing plays when the saved iSoundOff setting is nonzero or the MIDLet-sound property
		// turned sound off.
		if (iSoundOff != 0 || !isSoundOn)
			return;
		try {
			Player p;

			if ((p = (Player) midi[index]) == null)
				return;
			// Stops the player that last reported started, so one tune at a time plays. The chosen
			// player is realized and prefetched before start.
			stopSound();
			p.realize();
			p.prefetch();
			p.start();
		} catch (Exception e1) {
			System.out.println("play midi: " + e1 + " -> " + index);
		}
	}

	public final void stopSound() {
		if (currentMidi != null) {
			try {
				currentMidi.stop();
				currentMidi = null;
			} catch (Exception e1) {
				System.out.println("Stop Sound " + e1);
			}
		}
	}

	public final void releaseSounds() {
		// Closes every loaded player and drops the array; afterwards loadSounds must run again
		// before playSound can find a player.
		for (int i = 0; i < SOUND_COUNT; i++) {
			Player p;
			if ((p = (Player) midi[i]) != null) {
				p.close();
			}
			midi[i] = null;
		}
		midi = null;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// A started event records the current player, end of media stops it, and a stopped event
		// clears currentMidi so stopSound has nothing left to stop.
		if (event == "started") {
			currentMidi = player;
		} else if (event == "endOfMedia") {
			try {
				player.stop();
			} catch (Exception e) {
			}
		} else if (event == "stopped") {
			currentMidi = null;
		}
	}

	/**
	 * Dialog box with a shadow. The black rectangle sits 2 px right and down and is 2 px larger,
	 * so with screenWidth=176 the white box spans 13–163 and a 4 px shadow shows at 163–167. The
	 * action value (0 or 1) picks which option is drawn in fontMain. This requires loadStrings to
	 * have filled strings[87..91].
	 */
	public static final void drawConfirmation(Graphics g, int action,
			boolean afterGameOver) {
		try {
			// The clip is reset to the full screen first, since earlier drawing such as
			// Sprite.paint leaves a narrow clip behind.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(15, 45, screenWidth - 26 + 2, screenHeight - 86 + 2);
			g.setColor(0xffffff);
			g.fillRect(13, 43, screenWidth - 26, screenHeight - 86);
           
			g.setFont(HockeyScreen.regularFont);
			int cX = screenWidth / 2;
			g.setColor(0, 0, 0);
			// Line two is strings[89] after a finished game, otherwise strings[88]; the two
			// options below are strings[90] and strings[91].
			g.drawString(strings[87], cX, 60, Graphics.TOP | Graphics.HCENTER);
			if (afterGameOver) {
				g.drawString(strings[89], cX, 80, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(strings[88], cX, 80, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0, 0, 0);
			if (action == 0) {
				g.setFont(HockeyScreen.boldFont);
			} else {
				g.setFont(HockeyScreen.regularFont);
			}
			g.drawString(strings[90], cX + 1, 106, Graphics.TOP | Graphics.HCENTER);
			if (action == 1) {
				g.setFont(HockeyScreen.boldFont);
			} else {
				g.setFont(HockeyScreen.regularFont);
			}
			g.drawString(strings[91], cX + 1, 126, Graphics.TOP | Graphics.HCENTER);
			// images[53] is drawn 20 px from the left with its bottom 45 px above the screen
			// bottom; for example, screenHeight 208 and image height 20 give y=143.
			g.drawImage(images[53], 20, screenHeight - images[53].getHeight()
					- 45, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			System.out.println("error in DrawConfirmation() =" + e);
		}
	}

}
