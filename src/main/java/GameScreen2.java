/*
 * Runs one period of a three-a-side ice hockey match. update() is called once per frame and steps
 * a phase machine: it loads team-coloured skater images one per call, builds the players, rink and
 * puck, and then drives updateGameState, while paint() draws whatever the current phase and mode
 * need. Inside updateGameState a mode value moves play through reset, face-off, open play, goal
 * celebration, end of period, a timed key-press penalty duel and a pause menu. Camera position,
 * puck position and the puck carrier are static fields, so the static camera and drawing helpers
 * and the Player2 objects all read the same state. The puck moves in 16.16 fixed point along
 * angleTable and bounces off the boards and both goal frames, and update() returns 1 once the
 * period ends or is quit.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The match screen
public final class GameScreen2 {

	/**
	 * When true, paint shows only the quit confirmation and keyPressed handles only that dialog;
	 * it is set from the second item of the pause menu.
	 */
	private boolean confirmingQuit;

    /**
     * Cursor of the quit confirmation, toggled between 0 and 1; 0 confirms the quit.
     */
    public int menuCursor;
	public IceHockey game;
	
	/**
	 * 1 loads images, 2 builds the match objects, 3 runs a first state update and 4 runs the
	 * match; paint draws only in phases 1 and 4.
	 */
	private int phase;
	public boolean active;
	private int lastPhase;
	
	/**
	 * Loops over skaters use teamSize * 2, and createPlayers fills slots 0..2 with team 0 and 3..5
	 * with team 1.
	 */
	public static byte teamSize = 3;
	
	/**
	 * Height of the HUD strip above the rink; drawHud fills rows 0..29 and its border reaches row
	 * 30, and the camera may sit up to this many pixels above world y 0.
	 */
	public static int topBarHeight = 31;
    public static int frameCounter = 0;
	public static int sideSelection = 0;
	
	public Player2[] players;
	
	/**
	 * Skater that receives key input in play mode and that the camera follows; null makes the
	 * camera helpers use the puck instead.
	 */
	public static Player2 cameraTarget = null;
	/**
	 * Skater holding the puck; while it is null the puck moves on its own through movePuck, and
	 * drawPlayers sorts it as a separate item.
	 */
	public static Player2 puckCarrier = null;
	
	static {
		Font.getFont(0, 0, 0);
	}
	
	/**
	 * Face 0, style 0 (plain) or 1 (bold), size 8 (small) in Font's constants; the small face
	 * draws team labels and the bold one scores and the clock.
	 */
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(0, 1, 8);
	
	
	/**
	 * 450 entries so that angleTable[angle + 90], the cosine, stays in range for any angle from 0
	 * to 359.
	 */
	public int[] angleTable;
	public Random random;
	public static Random sharedRandom = new Random();
	
	/**
	 * Kept in step with scoreTexts by setScore, which drawHud reads directly.
	 */
	private int[] scores;
	private String[] scoreTexts;
	
	
	/**
	 * Pause menu item: 0 resumes, 1 opens the quit confirmation.
	 */
	private int menuSelection;
	
	/**
	 * Set by resume so that penalty mode, which otherwise draws only its overlay, redraws the rink
	 * once.
	 */
	private boolean redrawPending;
	
	/**
	 * 0 reset, 1 face-off, 2 play, 3 goal, 4 end of period, 5 penalty duel, 6 pause.
	 */
	public int mode;
	/**
	 * Mode restored when the penalty duel ends; beginChoice only runs from mode 2, so this is
	 * always 2.
	 */
	public int returnMode;
	/**
	 * Mode restored by resume after the pause menu.
	 */
	public int savedMode;
	private int prevMode;
	
	/**
	 * Frame counter shared by the face-off, goal and end-of-period steps; each step zeroes it
	 * before counting.
	 */
	private int counter;
	private int subPhase;
	private int scoreStep;
	/**
	 * Step counter of mode 4 (end of period).
	 */
	private int goalStep;
	
	/**
	 * Match time in milliseconds accumulated while the timer runs; startMillis is when the current
	 * running interval began.
	 */
	private long elapsedMillis;
	private long startMillis;
	
	private boolean timerRunning;
	/**
	 * Timer state saved by pause so resume restarts the clock only if it was running.
	 */
	private boolean wasTimerRunning;
	
	/**
	 * Period length in seconds; drawHud subtracts elapsed seconds from it to get the clock.
	 */
	private int gameSeconds;
	/**
	 * Set by drawHud when the clock reaches zero (or by the cheat key); play mode turns it into
	 * mode 4.
	 */
	private boolean timeUp;
	/**
	 * Once true, update returns 1 on each call of phase 4.
	 */
	private boolean finished;
	
	/**
	 * Step of the penalty duel animation in mode 5.
	 */
	private int animStep;
	private Sprite[] penaltySprites;
	
	/**
	 * Half the height of the white banner centred on bannerY; drawPenaltyOverlay draws the banner
	 * only while this is positive.
	 */
	private int bannerHalfHeight;
	
	private int bannerY;
	
	/**
	 * X positions where the two penalty sprites stop sliding in, so that they meet at the centre
	 * of the screen.
	 */
	private int slideStopLeft;
	private int slideStopRight;
	
	private int choiceStep;
	
	/**
	 * Player indices passed to beginChoice; the losing side's player among them becomes
	 * penaltyTarget and is stunned at the end of the duel.
	 */
	private int choiceA;
	private int choiceB;
	public int penaltyTarget;
	
	
	/**
	 * Remaining rounds per side, both starting at maxChoices; the first side to reach 0 loses the
	 * duel.
	 */
	private int[] choicesLeft;
	private int maxChoices;
	
	/**
	 * Five crowd sprites flashed in a sequence after a goal; crowdAnimStep is the sequence step
	 * and crowdTimer counts paints between steps.
	 */
	private Sprite[] crowd;
	private int crowdAnimStep;
	private int crowdTimer;
	

	/**
	 * Next imageNames entry to load in phase 1, running from 0 to 28.
	 */
	private int loadIndex;
	
	/**
	 * Colour indices (1..5) for the two teams' sprites: leftColorIndex and rightColorIndex colour
	 * images 13..26, centerColorIndex and awayColorIndex colour images 27..40, and the same values
	 * pick the fill colours of the penalty overlay.
	 */
	private int centerColorIndex;
	public int leftColorIndex;
	private int rightColorIndex;
	private int awayColorIndex;
	/**
	 * When the current duel prompt appeared; the player has 1750 ms to answer it.
	 */
	private long choiceStartMillis;
	/**
	 * Current duel prompt, 0..3, or -1 while none is shown; lastChoice stops the same prompt being
	 * picked twice in a row.
	 */
	private int choiceDirection;
	private int lastChoice;

	/**
	 * 28 entries, the second 14 repeating the first; phase 1 loads entry n into
	 * IceHockey.images[13 + n] from "/sk3/" plus a colour index, so the two halves become the same
	 * animations in different colours, e.g. entry 0 with colour 2 loads "/sk3/2Mskate_ALL.png".
	 */
	public static final String[] imageNames = new String[] {
		"Mskate_ALL.png",
		"Mstandcel_ALL.png",
		"Mhit_ALL.png",
		"Mfaceoff_ALL.png",
		"Mfall_ALL.png",
		"Tskate_ALL.png",
		"Tstandcel_ALL.png",
		"Thit_ALL.png",
		"Tfaceoff_ALL.png",
		"Tfall_ALL.png",
		"Gready_ALL.png",
		"Gdivel_ALL.png",
		"Gdiver_ALL.png",
		"Gdivef_ALL.png",
		"Mskate_ALL.png",
		"Mstandcel_ALL.png",
		"Mhit_ALL.png",
		"Mfaceoff_ALL.png",
		"Mfall_ALL.png",
		"Tskate_ALL.png",
		"Tstandcel_ALL.png",
		"Thit_ALL.png",
		"Tfaceoff_ALL.png",
		"Tfall_ALL.png",
		"Gready_ALL.png",
		"Gdivel_ALL.png",
		"Gdiver_ALL.png",
		"Gdivef_ALL.png"
	};
	/**
	 * Used when the seconds are below 10, so 125 seconds left are drawn as "2:05" rather than
	 * "2:5".
	 */
	public static String timeSeparator = ":0";
	
	/**
	 * Indexed by the team id from IceHockey.matchTeams.
	 */
	public final byte[] mainColors = {2, 3, 3, 4, 4, 4, 4, 2, 2, 3, 3, 2, 3, 4, 4, 2, 3, 2, 3, 3, 2, 4, 3, 5, 3, 4, 5, 4, 2, 3};
	public final byte[] trimColors = {4, 4, 3, 4, 4, 4, 4, 3, 4, 3, 3, 2, 3, 4, 4, 4, 3, 2, 3, 3, 4, 4, 3, 4, 3, 4, 4, 4, 2, 4};
		
	
	/**
	 * Builds the screen for the period given by IceHockey.period, so that value must be set before
	 * construction. The first period starts in phase 1 with the image loading and zero scores,
	 * while later periods skip to phase 2 and restore the scores from IceHockey.matchScores.
	 * Sprites that need loaded images (arrow, crowd) are created here from IceHockey.images 5 and
	 * 6, while the players, rink and puck wait until phase 2, after the coloured skater images
	 * exist.
	 */
	public GameScreen2(IceHockey game) 
	{
		this.active = true;
		this.players = new Player2[6];
		
		this.angleTable = new int[450];
		this.random = new Random();
		
		this.scores = new int[2];
		this.scoreTexts = new String[2];
		this.redrawPending = false;
		
		this.subPhase = 0;
		this.elapsedMillis = 0L;
		
		this.finished = false;
		
		this.penaltySprites = new Sprite[2];
		this.bannerY = 100;
		
		this.choicesLeft = new int[2];
		this.maxChoices = 5;
		
		this.crowd = new Sprite[5];
		
		this.leftColorIndex = 2;
		
		
		this.confirmingQuit = false;

		
		this.loadIndex = 0;
		this.centerColorIndex = 3;
		this.rightColorIndex = 2;
		this.awayColorIndex = 1;
		this.lastChoice = -1;
		
		this.arrowSprite = new Sprite(IceHockey.images[5], 8);
		
		this.puckAngle = 0;
		this.puckSpeed = 0;
		this.trailActive = false;
		this.goalScored = false;
		this.faceoffSide = 0;
		// Trail buffers of puck positions written by movePuck and terminated by a 0 entry;
		// drawPuck stops at that entry.
		this.trailX = new int[20];
		this.trailY = new int[20];
		// Puck reset position in world pixels, used by resetPuckState.
		this.startX = 190;
		this.startY = 302;
		this.nearBoards = false;
		
		this.game = game;
		
		// Only the first period (period 0) resets sideSelection and tieFlag and runs the image
		// loading phase; later periods start at phase 2.
		if (IceHockey.period == 0) {
			sideSelection = 0;
			HockeyScreen.tieFlag = false;
			this.phase = 1;
		}else
		{
			this.phase = 2;
		}
		
		int i = 0;
		while (i < 5) 
		{
			this.crowd[i] = new Sprite(IceHockey.images[6], 5);
			// The five sprites sit side by side, centred on the screen width (shifted right by 13)
			// and vertically centred in the area below the HUD; each starts on its own frame i.
			this.crowd[i].setPosition(13 + (IceHockey.screenWidth - this.crowd[0].frameWidth * 5) / 2 + i * this.crowd[0].frameWidth, (IceHockey.screenHeight - topBarHeight) / 2 - this.crowd[0].frameHeight / 2);;
			this.crowd[i].frame = i;
			i++;
		}
		
		// mainColors and trimColors hold one entry per team (30 teams), each in the range 2..5.
		// These values serve as image name prefixes and as indices into the colors table in
		// drawPenaltyOverlay.
		this.leftColorIndex = this.mainColors[IceHockey.matchTeams[0]];
		this.rightColorIndex = this.trimColors[IceHockey.matchTeams[0]];
		
		// Replaces the defaults set above: both indices for the second image set start at 1, while
		// the first set takes team 0's table colours.
		centerColorIndex = 1;
		this.awayColorIndex = 1;
		
		// swap the colour indices of the two sides
		if (IceHockey.gameMode == 0 && IceHockey.matchTeams[1] == IceHockey.leagueTeam) 
		{
			int tmp = this.leftColorIndex;
			this.leftColorIndex = centerColorIndex;
			centerColorIndex = tmp;
			
			tmp = this.rightColorIndex;
			this.rightColorIndex = this.awayColorIndex;
			this.awayColorIndex = tmp;
		}
		
		buildAngleTable();
		
		 // Later periods continue from the totals stored in IceHockey.matchScores at the end of
		 // the previous period.
		 if (IceHockey.period == 0) {
	            this.setScore(0, 0, false);
	            this.setScore(1, 0, false);
	        } else {
	            this.setScore(0, IceHockey.matchScores[0], false);
	            this.setScore(1, IceHockey.matchScores[1], false);
	        }
		 
		 // Only iMatchLength 0 (180 s) and iMatchLength 1 (300 s) set a clock. Any other value
		 // leaves gameSeconds at 0, so the first HUD draw reports time up.
		 if (IceHockey.iMatchLength == 0) {
			this.gameSeconds = 180;
		}

		if (IceHockey.iMatchLength == 1) {
			this.gameSeconds = 300;
		}
	}	
	
	/**
	 * Adds amount to, or replaces, a team's score and rebuilds its text; any score change must go
	 * through here or the HUD shows a stale value.
	 */
	public final void setScore(int team, int amount, boolean add) {
		if (add) {
			this.scores[team] += amount;
		} else {
			this.scores[team] = amount;
		}
		this.scoreTexts[team] = Integer.toString(this.scores[team]);
	}

	
	/**
	 * Advances one frame and returns 1 once the period has finished or been quit, 0 otherwise.
	 * Phase 1 loads one image per call to spread the loading over frames, phase 2 builds the
	 * players, rink, puck and penalty sprites, phase 3 runs one state update and resets the mode
	 * to 0 so that phase 4 starts from the reset step, and phase 4 runs updateGameState each
	 * frame.
	 */
	public final int update()
	{
        int colorIndex = 0;

        if (this.phase != this.lastPhase) {
        	lastPhase = this.phase;
        }
        switch (this.phase) {
            default:
                break;
            case 1:
            	// load one player image per frame, coloured by the team's index
            	if (loadIndex >= 0 && loadIndex < 5) colorIndex = this.leftColorIndex;
            		
        		if (loadIndex >= 5 && loadIndex < 10) colorIndex = this.rightColorIndex;
            		
        		if (loadIndex >= 10 && loadIndex < 14) colorIndex = this.leftColorIndex;
            		
        		if (loadIndex >= 14 && loadIndex < 19) colorIndex = this.centerColorIndex;
            		
        		if (loadIndex >= 19 && loadIndex < 24) colorIndex = this.awayColorIndex;
            		
        		if (loadIndex >= 24 && loadIndex < 28) colorIndex = this.centerColorIndex;
        		
        		// A failed load is printed and loading carries on, leaving that image slot as it
        		// was.
        		try {
                    IceHockey.images[13 + loadIndex] = Image.createImage("/sk3/" + colorIndex + imageNames[loadIndex]);
                } catch (Exception ex) {
                    System.out.println("Error loading static_images");
                    ex.printStackTrace();
                }
                ++this.loadIndex;

                if (this.loadIndex >= 28) {
                    this.phase = 2;
                }
                break;
            case 2:
                createPlayers();
                initRink();
                initPuck();
                // Hidden until the penalty duel's second step shows them.
                this.penaltySprites[0] = new Sprite(IceHockey.images[7], 5);
                this.penaltySprites[1] = new Sprite(IceHockey.images[7], 5);
                this.penaltySprites[0].hide();
                this.penaltySprites[1].hide();
                this.phase = 3;
                break;
            case 3:
                updateGameState();
                this.phase = 4;
                this.mode = 0;
                break;
            case 4:
                updateGameState();
                if (this.finished) {
                    return 1;
                }
        }

        return 0;
	}
	
	public static final void setClipToScreen(Graphics g) {
		g.setClip(0, 0, IceHockey.screenWidth, IceHockey.screenHeight);
	}
	
	public final void paint(Graphics g) {
		
		if (this.confirmingQuit) {
            IceHockey.drawConfirmation(g, this.menuCursor, true);
        } else {
            switch (this.phase) {
                default:
                    break;
                case 1:
                    // loading progress bar
                    setClipToScreen(g);
                    // Bar width is screenWidth * loadIndex / 20, e.g. width 240 with loadIndex 5
                    // gives 240 * 500 / 20 / 100 = 60 pixels; the green part of the colour also
                    // follows the width.
                    int w = IceHockey.screenWidth * (loadIndex * 100) / 20 / 100;
                    g.setColor(220, w & 255, 0);
                    g.fillRect(0, IceHockey.screenHeight - 6, w, 6);
                    break;
                case 4:
                    if (this.mode == 6) {
                        this.drawPauseMenu(g);
                    } else {
                        if (this.mode == 5) {
                            // In penalty mode the rink is redrawn only on the final step, when the
                            // banner closes, or once after a resume; on other frames only the
                            // overlay is drawn on top.
                            if (this.animStep == 11) {
                                this.drawRink(g);
                            }

                            if (this.redrawPending) {
                                this.redrawPending = false;
                                this.drawRink(g);
                            }

                            this.drawPenaltyOverlay(g);
                        } else {
                            this.drawRink(g);
                            g.drawImage(IceHockey.images[65], IceHockey.screenWidth - IceHockey.images[65].getWidth(), IceHockey.screenHeight - IceHockey.images[65].getHeight(), Graphics.TOP | Graphics.LEFT);
                        }

                        // updateCrowd both advances and draws the crowd animation, so its timing
                        // counts paint calls rather than update calls.
                        this.updateCrowd(g);
                        if (this.mode == 4) {
                            this.drawCenteredMessage(g);
                        }
                    }
            }

        }
	}
	
	/**
	 * Freezes the match into mode 6. The guard keeps a second pause from overwriting savedMode
	 * with 6, and the timer state is saved before stopTimer clears it.
	 */
	public final void pause() {
		if (this.mode != 6) {
			this.savedMode = this.mode;
			this.wasTimerRunning = this.timerRunning;
			game.stopSound();
			this.menuSelection = 0;
			this.stopTimer();
			this.mode = 6;
		}
	}
	
	/**
	 * Restores the mode saved by pause and restarts the clock only if it was running when paused,
	 * so pausing during a face-off or a goal celebration does not start it early.
	 */
	public final void resume() {
		if (this.wasTimerRunning) {
			this.startTimer();
		}
		this.mode = this.savedMode;
		this.redrawPending = true;
	}
	
	/**
	 * Draws IceHockey.strings[54] twice, black and then white one pixel down and right, giving a
	 * shadowed message in the centre of the screen.
	 */
	private void drawCenteredMessage(Graphics g) {
		setClipToScreen(g);
		g.setFont(HockeyScreen.boldFont);
		int midX = IceHockey.screenWidth / 2;
		int midY = IceHockey.screenHeight / 2;
		g.setColor(0,0,0);
		g.drawString(IceHockey.strings[54], midX, midY, Graphics.TOP | Graphics.HCENTER);
		g.setColor(255, 255, 255);
		g.drawString(IceHockey.strings[54], midX + 1, midY + 1, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Draws a white panel with a black copy two pixels down and right as its shadow, the title
	 * strings[49] and the two items strings[50] and strings[51]; the item matching menuSelection
	 * is drawn bold.
	 */
	private void drawPauseMenu(Graphics g) {
		setClipToScreen(g);
		g.setColor(0, 0, 0);
		g.fillRect(12, 42, IceHockey.screenWidth - 20 + 2, IceHockey.screenHeight - 80 + 2);
		g.setColor(16777215);
		g.fillRect(10, 40, IceHockey.screenWidth - 20, IceHockey.screenHeight - 80);
		
		g.setFont(HockeyScreen.boldFont);
		
		int y = 0;
		int centerX = IceHockey.screenWidth / 2;
	        
		g.setColor(0, 0, 0);
		g.drawString(IceHockey.strings[49], centerX, 70, Graphics.TOP | Graphics.HCENTER);
        
		if (menuSelection == 0) {
			g.setFont(HockeyScreen.boldFont);
		} else {
			g.setFont(HockeyScreen.regularFont);
		}
		g.drawString(IceHockey.strings[50], centerX, 100, Graphics.TOP | Graphics.HCENTER);
        
		if (menuSelection == 1) {
			g.setFont(HockeyScreen.boldFont);
		} else {
			g.setFont(HockeyScreen.regularFont);
		}
		g.drawString(IceHockey.strings[51], centerX, 120, Graphics.TOP | Graphics.HCENTER);
       
		
		g.drawImage(IceHockey.images[53], 15, IceHockey.screenHeight - IceHockey.images[53].getHeight() - 42, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Layers are drawn back to front: background below the HUD, rink markings and goal sprites,
	 * depth-sorted skaters and puck, the top layer, then stamina bar, off-screen arrow and HUD
	 * last so they stay on top. The clip is reset before each layer so a helper that narrows it
	 * cannot cut the next one.
	 */
	private void drawRink(Graphics g) {
		 setClipToScreen(g);
	        g.setColor(0xCCCECC);
	        g.fillRect(0, topBarHeight, IceHockey.screenWidth, IceHockey.screenHeight - topBarHeight);
	        setClipToScreen(g);
	        this.drawRinkObjects(g);
	        setClipToScreen(g);
	        this.drawPlayers(g);
	        setClipToScreen(g);
	        drawRinkTopLayers(g);
	        this.drawStaminaBar(g);
	        this.drawOffscreenArrow(g);
	        this.drawHud(g);
	}
	
	private void drawHud(Graphics g) {
	        // Reading the time also advances the timer (see elapsedTime), so the HUD is where the
	        // clock actually moves forward.
	        long elapsed = this.elapsedTime() / 1000L;
	        int secondsLeft = this.gameSeconds - (int)elapsed;
	        // Clamping to zero also sets timeUp, which play mode turns into the end-of-period
	        // mode.
	        if (secondsLeft <= 0) {
	            secondsLeft = 0;
	            this.timeUp = true;
	        }

	        // Plays on each frame drawn while exactly 60 seconds remain.
	        if (secondsLeft == 60) {
	            this.game.playSound(3);
	        }

	        setClipToScreen(g);
	        g.setColor(0);
	        g.fillRect(0, 0, IceHockey.screenWidth, 30);
	        setClipToScreen(g);
	        g.setFont(smallFont);
	        g.setColor(220, 220, 0);
	        HockeyScreen.drawLabel(g, IceHockey.matchTeams[0], 3, 4, Graphics.TOP | Graphics.LEFT, true);
	        HockeyScreen.drawLabel(g, IceHockey.matchTeams[1], 3, 17, Graphics.TOP | Graphics.LEFT, true);
	        g.setFont(largeFont);
	        g.drawString(this.scoreTexts[0], IceHockey.screenWidth - 29, 4, Graphics.TOP | Graphics.RIGHT);
	        g.drawString(this.scoreTexts[1], IceHockey.screenWidth - 29, 17, Graphics.TOP | Graphics.RIGHT);
	        // Period label comes from strings 25 onward, one per period, e.g. strings[26] in the
	        // second period.
	        g.drawString(IceHockey.strings[25 + IceHockey.period], IceHockey.screenWidth - 16, 4, Graphics.TOP | Graphics.HCENTER);
	        String time = String.valueOf(secondsLeft / 60);
	        String formattedTime;
	        if (secondsLeft % 60 < 10) {
	            formattedTime = time + timeSeparator + String.valueOf(secondsLeft % 60);
	        } else {
	            formattedTime = time + ":" + String.valueOf(secondsLeft % 60);
	        }

	        g.drawString(formattedTime, IceHockey.screenWidth - 14, 17, Graphics.TOP | Graphics.HCENTER);
	        // Blue frame lines: top, bottom, left and right edges of the HUD plus a divider 29
	        // pixels from the right that separates the scores from the period and clock column.
	        g.setColor(10, 30, 220);
	        g.fillRect(0, 0, IceHockey.screenWidth, 2);
	        g.fillRect(0, 29, IceHockey.screenWidth, 2);
	        g.fillRect(0, 0, 2, 30);
	        g.fillRect(IceHockey.screenWidth - 2, 0, 2, 30);
	        g.fillRect(IceHockey.screenWidth - 29, 0, 2, 30);
	}
	
	  /**
	   * While running, folds the time since startMillis into elapsedMillis and calls startTimer to
	   * restart the interval, so each call adds only the new slice and nothing is counted twice.
	   * It returns the total in milliseconds, which stays frozen while the timer is stopped.
	   */
	  private long elapsedTime() {
		if (timerRunning) {
			elapsedMillis += System.currentTimeMillis() - startMillis;
			// Garbage collection runs only when the total is an exact multiple of 15000 ms at the
			// moment of a call.
			if (elapsedMillis % 15000L == 0L) { //15s
				System.gc();
			}
			startTimer();
		}
		return elapsedMillis;
	}
	  
	  /**
	   * Zeroes and stops the clock; the face-off step starts it again when play begins.
	   */
	  private void resetTimer() {
		  elapsedMillis = 0L;
		  timerRunning = false;
		}
		
		public final void startTimer() {
			timerRunning = true;
			startMillis = System.currentTimeMillis();
		}
		
		/**
		 * Folds in the running interval before clearing the flag; clearing it first would drop the
		 * time since the last fold.
		 */
		public final void stopTimer() {
			elapsedTime();
			timerRunning = false;
		}
	
	/**
	 * Shown only while a skater has the puck: Player2.teamScores of the carrier's team fills a red
	 * bar over an 80-pixel green one, a value of 1000 filling it. E.g. 500 gives 50 percent and 50
	 * * 80 / 100 = 40 red pixels.
	 */
	private void drawStaminaBar(Graphics g) {
		if (puckCarrier != null) {
			int team = puckCarrier.team;
			int percentage = Player2.teamScores[team] * 100 / 1000;
			int current = percentage * 80 / 100;
			g.setColor(0, 255, 0);
			g.fillRect(10, IceHockey.screenHeight - 10, 80, 6);
			g.setColor(255, 0, 0);
			g.fillRect(10, IceHockey.screenHeight - 10, current, 6);
		}
	}
	
	// draws players, puck and goals sorted by their y position
	private void drawPlayers(Graphics g) {
		// Items to sort: six skaters plus the two goals, plus one more when the puck is loose; the
		// arrays have room for all nine.
		int npt = teamSize * 2 + 2;
		int[] sort_nums = new int[teamSize * 2 + 3];
		int[] sort_indexes = new int[teamSize * 2 + 3];
		
		int index = 0;
		int i = 0;
		while (i < teamSize * 2) 
		{
			// Skaters are tagged with their player index 0..5; the loose puck, top goal and bottom
			// goal get tags 20, 21 and 22.
			sort_nums[index] = players[i].getPosY();
			sort_indexes[index] = index;
			i++;
			index = i;
		}
		
		if (puckCarrier == null) 
		{
			sort_indexes[index] = 20;
			sort_nums[index++] = puckY();
			npt++;
		}
		
		sort_indexes[index] = 21;
		// Sort keys of the goals are 20 pixels below the y where drawTopGoal and drawBottomGoal
		// place them (53 and 518).
		sort_nums[index++] = 73; 

		sort_indexes[index] = 22;
		sort_nums[index] = 538; 
		
		i = 0;
		
		// Bubble sort by ascending y, so items lower on the rink are drawn later and overlap the
		// ones above; e.g. a skater at y 80 sorts after the top goal's key 73 and is drawn over
		// it.
		while (i < npt - 1) 
		{
			index = 0;
			while (index < npt - 1 - i) 
			{
				if (sort_nums[index] > sort_nums[index + 1]) 
				{
					int curr = sort_nums[index + 1];
					sort_nums[index + 1] = sort_nums[index];
					sort_nums[index] = curr;
					
					curr = sort_indexes[index + 1];
					sort_indexes[index + 1] = sort_indexes[index];
					sort_indexes[index] = curr;
				}
				index++;
			}
			i++;
		}
		
		index = 0;
		while (index < npt) 
		{
			switch (sort_indexes[index]) {
				
				case 20:
					drawPuck(g);
					break;
				case 21:
					drawTopGoal(g);
					break;
				case 22:
					drawBottomGoal(g);
					break;
				default:
					players[sort_indexes[index]].paint(g);
					// A carried puck is not in the sort list, so it is drawn right after its
					// carrier.
					if (puckCarrier == players[sort_indexes[index]]) {
						drawPuck(g);
					}
					break;
				
			}
			index++;
		}
	}
	
	/**
	 * Releases every sprite and drops the arrays; the screen cannot be drawn or updated afterwards
	 * because paint and update use the nulled fields.
	 */
	public final void dispose() {
		int i = 0;
		while (i < teamSize * 2) 
		{
			this.players[i].release();
			i++;
		}
		
		this.players = null;
		this.angleTable = null;
		this.random = null;
		disposeRink();
		disposePuck();
		
		i = 0;
		while (i < 2) 
		{
			this.penaltySprites[i].release();
			this.penaltySprites[i] = null;
			i++;
		}
		
		this.penaltySprites = null;
		i = 0;
		while (i < 5) 
		{
			this.crowd[i].release();
			this.crowd[i] = null;
			i++;
		}
		
		this.crowd = null;
		this.arrowSprite.release();
		this.arrowSprite = null;
		this.trailX = null;
		this.trailY = null;
	}
	
	/**
	 * Fills slots 0..2 with team 0 and 3..5 with team 1, links each skater to its two teammates
	 * and loads skills from IceHockey.teamStats, whose row for a team holds three values per
	 * skater in slot order.
	 */
	private void createPlayers() {
		int index = 0;
		int side = 0;
		
		// Team 0 plays on side 1 when, in gameMode 0, the second match team is the league team;
		// team 1 always gets the other side through side ^ 1.
		if (IceHockey.gameMode == 0 && IceHockey.matchTeams[1] == IceHockey.leagueTeam) 
		{
			side = 1;
		}
		
		int i = 0;
		while (i < 3) 
		{
			this.players[index++] = new Player2(this, 0, i, side);
			i++;
		}
		
		i = 0;
		while (i < 3) 
		{
			this.players[index++] = new Player2(this, 1, i, side ^ 1);
			i++;
		}
				
		players[0].setTeammates(players[1], players[2]);
		this.players[1].setTeammates(this.players[0], this.players[2]);
		this.players[2].setTeammates(this.players[0], this.players[1]);
		
		this.players[3].setTeammates(this.players[4], this.players[5]);
		this.players[4].setTeammates(this.players[3], this.players[5]);
		this.players[5].setTeammates(this.players[3], this.players[4]);

		index = IceHockey.matchTeams[0];
		this.players[0].setSkills(IceHockey.teamStats[index][0], IceHockey.teamStats[index][1], IceHockey.teamStats[index][2]);
		this.players[1].setSkills(IceHockey.teamStats[index][3], IceHockey.teamStats[index][4], IceHockey.teamStats[index][5]);
		this.players[2].setSkills(IceHockey.teamStats[index][6], IceHockey.teamStats[index][7], IceHockey.teamStats[index][8]);
		
		index = IceHockey.matchTeams[1];
		this.players[3].setSkills(IceHockey.teamStats[index][0], IceHockey.teamStats[index][1], IceHockey.teamStats[index][2]);
		this.players[4].setSkills(IceHockey.teamStats[index][3], IceHockey.teamStats[index][4], IceHockey.teamStats[index][5]);
		this.players[5].setSkills(IceHockey.teamStats[index][6], IceHockey.teamStats[index][7], IceHockey.teamStats[index][8]);
	}
	
	/**
	 * Squared distance, so callers compare against a squared radius and need no square root; e.g.
	 * 625 in resolveCollisions is 25 squared.
	 */
	public static final int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}
	
	// fixed-point sine/cosine table over 450 degrees
	public final void buildAngleTable() {
		int i = 0;
		while (i < 90) 
		{
			this.angleTable[i] = sineTable[i];
			this.angleTable[i + 90] = sineTable[90 - i];
			this.angleTable[i + 180] = -sineTable[i];
			this.angleTable[i + 270] = -sineTable[90 - i];
			this.angleTable[i + 360] = sineTable[i];
			i++;
		}
	}
	
	/**
	 * Wraps by one turn only, so inputs must lie between -360 and 719; e.g. -20 gives 340 and 380
	 * gives 20.
	 */
	public final int normalizeAngle(int angle) {
		if (angle < 0) 
		{
			angle += 360;
		}
		if (angle > 359) 
		{
			angle -= 360;
		}
		return angle;
	}
	
	/**
	 * Runs one frame of the current mode; modes 5 and 6 are entered from beginChoice and pause
	 * rather than from here, and mode 6 has no case so the match stands still while paused.
	 */
	private void updateGameState() {
		if (this.mode != this.prevMode) {
			this.prevMode = this.mode;
		}

		int i;
		switch (this.mode) {
		// Reset step: puck back to its start spot, camera jumped onto it (speed 1 moves the full
		// distance), every skater reset and the clock zeroed and stopped, then the face-off
		// begins.
		case 0:
			this.subPhase = 0;
			this.mode = 1;
			this.resetPuckState();
			followPuck(1);
			i = 0;

			while (i < teamSize * 2) {
				this.players[i].reset();
				++i;
			}

			puckCarrier = null;
			cameraTarget = null;
			this.resetTimer();
			this.timeUp = false;
			break;
		case 1: // face-off
			switch (this.subPhase) {
			default:
				
				break;
				
			case 0:
				puckCarrier = null;
				cameraTarget = null;
				this.resetPuckState();
				this.players[0].setStanceAnim();
				this.players[1].setStanceAnim();
				this.players[2].setStanceAnim();
				this.players[3].setStanceAnim();
				this.players[4].setStanceAnim();
				this.players[5].setStanceAnim();
				++this.subPhase;
				// Team values behind the stamina bar restart from zero at each face-off.
				Player2.teamScores[0] = 0;
				Player2.teamScores[1] = 0;
				this.game.playSound(4);
				break;
			case 1:
				this.followSkater(cameraTarget);
				for (i = 0; i < teamSize * 2; ++i) {
					this.players[i].update(cameraTarget, puckCarrier);
				}
				// isFree returns an int per skater, so a sum of 4 means all four outfield skaters
				// (slots 1, 2, 4 and 5) report free.
				int freeCount = this.players[1].isFree() + this.players[2].isFree() + this.players[4].isFree() + this.players[5].isFree();
				if (freeCount == 4) {
					this.counter = 0;
					++this.subPhase;
				}
				break;
			case 2:
				this.followSkater(cameraTarget);
				for (i = 0; i < teamSize * 2; ++i) {
					this.players[i].update(cameraTarget, puckCarrier);
				}
				++this.counter;
				if (this.counter > 25) {
					for (i = 0; i < teamSize * 2; ++i) {
						this.players[i].playLineUpAnim();
					}
					this.counter = 0;
					++this.subPhase;
				}
				break;
			case 3:
				this.followSkater(cameraTarget);
				for (i = 0; i < teamSize * 2; ++i) {
					this.players[i].update(cameraTarget, puckCarrier);
				}
				++this.counter;
				if (this.counter > 20) {
					this.counter = 0;
					++this.subPhase;
				}
				break;
			case 4:
				this.followSkater(cameraTarget);
				// Skaters are not updated in this last wait of 21 frames before the puck is
				// dropped.
				++this.counter;
				if (this.counter <= 20) {
					break;
				}
				// abs(nextInt() % 100) lies in 0..99, so values 51..99 (49 of the 100) give the
				// puck to slot 1 and the rest to slot 4.
				if (Math.abs(this.random.nextInt() % 100) > 50) {
					puckCarrier = this.players[1];
				} else {
					puckCarrier = this.players[4];
				}

				// Slot 1 is always the controlled skater, whichever team got the puck.
				cameraTarget = this.players[1];
				this.players[0].setIdleAnim();
				this.players[1].setIdleAnim();
				this.players[2].setIdleAnim();
				this.players[3].setIdleAnim();
				this.players[4].setIdleAnim();
				this.players[5].setIdleAnim();
				this.mode = 2;
				this.startTimer();
			}
			break;
			
		case 2: // play
			for (i = 0; i < teamSize * 2; ++i) {
				this.players[i].update(cameraTarget, puckCarrier);
			}

			this.resolveCollisions();
			// Moves the puck onto the carrier, or lets it slide freely when nobody has it; a goal
			// found by that movement is handled right below in the same frame.
			this.setPuckToSkater(puckCarrier);
			if (this.goalScored) {
				this.game.playSound(2);
				this.mode = 3;
				this.scoreStep = 0;
				this.stopTimer();
			}

			// The camera tracks the puck when it is near the boards, during a goal, or when slot 0
			// or 3 holds or chases it. Otherwise camera setting 0 follows the controlled skater,
			// and any other setting passes null, which makes followSkater ease towards the puck.
			if (!this.nearBoards && puckCarrier != this.players[0] && puckCarrier != this.players[3] && !this.players[0].isChasing() && !this.players[3].isChasing() && !this.goalScored) {
				if (IceHockey.iCamera == 0) {
					this.followSkater(cameraTarget);
				} else {
					this.followSkater(null);
				}
			} else {
				followPuck(1);
			}

			// Checked after the goal test, so when a goal and the end of time happen in the same
			// frame mode 4 replaces mode 3.
			if (this.timeUp) {
				this.mode = 4;
				this.goalStep = 0;
				this.game.playSound(5);
				break;
			} else {
				break;
			}
		case 3: // goal scored
			switch (this.scoreStep) {
			case 0:
				// Which team scores depends on the box and on period parity. With faceoffSide 0,
				// team 0 is credited in even periods (period 0, 2, ...) and team 1 in odd
				// ones, because the ends swap.
				if (this.faceoffSide == 0) {
					if ((IceHockey.period & 1) == 0) {
						this.setScore(0, 1, true);
					} else {
						this.setScore(1, 1, true);
					}
				} else if ((IceHockey.period & 1) == 0) {
					this.setScore(1, 1, true);
				} else {
					this.setScore(0, 1, true);
				}

				// Starts the crowd animation on the next paint, since updateCrowd advances once
				// its timer drops below zero.
				this.crowdTimer = 0;
				this.crowdAnimStep = 1;
				// Slots 1 and 2 of the team given by faceoffSide play the face-off animation, e.g.
				// faceoffSide 1 picks slots 4 and 5.
				this.players[this.faceoffSide * teamSize + 1].setFaceOffAnim();
				this.players[this.faceoffSide * teamSize + 2].setFaceOffAnim();
				this.counter = 0;

				++this.scoreStep;
				// A goal scored while HockeyScreen.tieFlag is set ends the period at once instead
				// of returning to a face-off.
				if (HockeyScreen.tieFlag) {
					this.mode = 4;
					this.goalStep = 0;
				}
				break;
			case 1:
				// For 51 frames the camera eases towards the puck while the skaters keep updating.
				this.followSkater(null);
				
				for (i = 0; i < 6; ++i) {
					this.players[i].update(cameraTarget, puckCarrier);
				}

				++this.counter;
				if (this.counter > 50) {
					++this.scoreStep;
					this.counter = 0;
				}
				break;
			case 2:
				// Speed 20 gives a slow pan to the puck before the next face-off; the crowd
				// animation is stopped when this step ends.
				followPuck(20);

				for (i = 0; i < 6; ++i) {
					this.players[i].update(cameraTarget, puckCarrier);
				}

				++this.counter;
				if (this.counter > 50) {
					this.subPhase = 0;
					this.mode = 1;
					this.crowdAnimStep = 0;
				}
			}
			break;
		case 4: { // end of match
			switch (this.goalStep) {
				// Skaters keep updating for 51 frames after this step before the result is handed
				// back.
				case 0:
					this.counter = 0;
					++this.goalStep;
					break;
				case 1:
					for (i = 0; i < 6; ++i) {
						this.players[i].update(cameraTarget, puckCarrier);
					}

					this.followSkater(cameraTarget);
					++this.counter;
					// After 50 frames the scores are copied into matchScores for the caller.
					if (this.counter > 50) {
						IceHockey.matchScores[0] = this.scores[0];
						IceHockey.matchScores[1] = this.scores[1];
						IceHockey.matchEnd = 1;
						this.finished = true;
					}
				}
			}
			break;
			
			case 5: // penalty choice
				switch (this.animStep) {
					case 0:
						// Banner starts closed and the two sprites wait just outside the left and
						// right screen edges at 26 pixels above bannerY.
						this.bannerHalfHeight = 0;
						++this.animStep;
						this.penaltySprites[0].setPosition(-this.penaltySprites[0].frameWidth, this.bannerY - 26);
						this.penaltySprites[1].setPosition(IceHockey.screenWidth, this.bannerY - 26);
						this.penaltySprites[0].frame = 1;
						this.penaltySprites[1].frame = 1;
						this.penaltySprites[0].offset = 0;
						this.penaltySprites[1].offset = 0;
						break;
					case 1:
						this.bannerHalfHeight += 6;
						// Banner opens fully at once to a half height of 34, i.e. 68 pixels tall.
						this.bannerHalfHeight = 34;
						++this.animStep;
						// Stop points put the left sprite's right edge and the right sprite's left
						// edge both at the screen centre.
						this.slideStopLeft = IceHockey.screenWidth / 2 - this.penaltySprites[0].frameWidth;
						this.slideStopRight = IceHockey.screenWidth / 2;
						this.penaltySprites[0].show();
						this.penaltySprites[1].show();
						break;
					case 2:
						// Left sprite slides in 5 pixels per frame, then the right one; steps 4, 5
						// and 7 have no work and the sequence jumps from 3 to 6.
						this.penaltySprites[0].x = this.penaltySprites[0].x + 5;
						if (this.penaltySprites[0].x > this.slideStopLeft) {
							this.penaltySprites[0].x = this.slideStopLeft;
							++this.animStep;
						}
						break;
					case 3:
						this.penaltySprites[1].x = this.penaltySprites[1].x - 5;
						if (this.penaltySprites[1].x < this.slideStopRight) {
							this.penaltySprites[1].x = this.slideStopRight;
							this.choiceStep = 0;
							this.animStep = 6;
						}
						break;
					case 4:
					case 5:
					case 7:
					default:
						break;
					case 6:
						// The side whose count reaches 0 loses, and penaltyTarget becomes
						// whichever of choiceA and choiceB belongs to that team; e.g.
						// choicesLeft[0] == 0 picks the team-0 player among the two.
						this.updatePenaltyChoice();
						if (this.choicesLeft[0] == 0) {
							if (this.players[this.choiceA].team == 0) {
								this.penaltyTarget = this.choiceA;
							} else {
								this.penaltyTarget = this.choiceB;
							}
	
							this.animStep = 8;
						}
	
						if (this.choicesLeft[1] == 0) {
							if (this.players[this.choiceA].team == 1) {
								this.penaltyTarget = this.choiceA;
							} else {
								this.penaltyTarget = this.choiceB;
							}
	
							this.animStep = 8;
						}
						break;
					case 8:
						// Frame 1 goes to the sprite of the side that still has rounds left, i.e.
						// the winner.
						this.penaltySprites[this.choicesLeft[0] != 0 ? 0 : 1].frame = 1;
						this.animStep = 9;
						break;
					case 9: {
						// The loser's sprite sinks 4 pixels per frame through its offset until it
						// has dropped a full frame height, then it is hidden.
						int side = this.choicesLeft[0] != 0 ? 1 : 0;
						if (this.choicesLeft[side] != 0) {
							break;
						}
	
						this.penaltySprites[side].offset += 4;
						if (this.penaltySprites[side].offset > this.penaltySprites[side].frameHeight) {
							this.animStep = 10;
							this.penaltySprites[side].hide();
						}
						break;
					}
					case 10: {
						// Winner's sprite slides 5 pixels per frame back out through its own edge.
						int side = this.choicesLeft[0] != 0 ? 0 : 1;
						if (side == 0) {
							this.penaltySprites[0].x = this.penaltySprites[0].x - 5;
							if (this.penaltySprites[0].x < -this.penaltySprites[0].frameWidth) {
								this.penaltySprites[0].hide();
								this.animStep = 11;
							}
						} else {
							this.penaltySprites[1].x = this.penaltySprites[1].x + 5;
							if (this.penaltySprites[1].x > IceHockey.screenWidth) {
								this.penaltySprites[1].hide();
								this.animStep = 11;
							}
						}
						break;
					}
					case 11:
						// Banner shrinks 6 pixels per frame, from 34 down to 4 and then -2, so it
						// closes in six frames; then the chosen player is stunned, the previous
						// mode resumes and the clock restarts.
						this.bannerHalfHeight -= 6;
						if (this.bannerHalfHeight < 0) {
							this.game.playSound(1);
							this.players[this.penaltyTarget].stun();
							this.mode = this.returnMode;
							this.startTimer();
						}
				}
			}
	}
	
	
	/**
	 * Every 11th paint advances the sequence: show all, hide, show, hide, reveal the five sprites
	 * one at a time, then hide all and go idle at step 0. Painting starts once step 1 has run and
	 * the step has become 2.
	 */
	private void updateCrowd(Graphics g) {
		if (--crowdTimer < 0) {
			crowdTimer = 10;
			byte index;
			switch (crowdAnimStep) {
			case 0:
				break;
			case 1:
				for (index = 0; index < 5; ++index) {
					crowd[index].show();
				}
				++crowdAnimStep;
				break;
			case 2:
				for (index = 0; index < 5; ++index) {
					crowd[index].hide();
				}
				++crowdAnimStep;
				break;
			case 3:
				for (index = 0; index < 5; ++index) {
					crowd[index].show();
				}
				++crowdAnimStep;
				break;
			case 4:
				for (index = 0; index < 5; ++index) {
					crowd[index].hide();
				}
				++crowdAnimStep;
				break;
			case 5:
				crowd[0].show();
				++crowdAnimStep;
				break;
			case 6:
				crowd[1].show();
				++crowdAnimStep;
				break;
			case 7:
				crowd[2].show();
				++crowdAnimStep;
				break;
			case 8:
				crowd[3].show();
				++crowdAnimStep;
				break;
			case 9:
				crowd[4].show();
				++crowdAnimStep;
				break;
			case 10:
				for (index = 0; index < 5; ++index) {
					crowd[index].hide();
				}
				crowdAnimStep = 0;
			}
		}

		if (crowdAnimStep > 1) {
			for (byte i = 0; i < 5; ++i) {
				crowd[i].paint(g);
			}
		}
	}
	
	/**
	 * Checks each unordered pair of skaters once. Speeds are 16.16 fixed point, so 65536 is 1.0,
	 * 131072 is 2.0, 196608 is 3.0 and 57344 is 0.875, and any non-goalie left below 0.875 after a
	 * contact falls. E.g. 2.5 (163840) is above 2.0 and drops to 1.5.
	 */
	private void resolveCollisions() {
		int index = 0;
		while (index < 5) {
			int i = index + 1;
			while (i < 6) {
				// A stunned skater in the pair ends the inner loop, so the remaining partners of
				// players[index] are not checked this frame.
				if (this.players[index].isStunned() || this.players[i].isStunned()) {
					break;
				}
				int dx = this.players[index].getPosX() - this.players[i].getPosX();
				int dy = this.players[index].getPosY() - this.players[i].getPosY();
				boolean near = false;
				int angle1 = 0;
				int angle2 = 0;
				// Quick test that at least one axis is within 25 pixels; the exact test against
				// 625 (a 25-pixel radius) follows.
				if (dy < 25) {
					if (dy > -25) {
						near = true;
					}
				}
				if (dx < 25) {
					if (dx > -25) {
						near = true;
					}
				}
				if (near) {
					
					
					
					int distSq = distanceSquared(this.players[index].getPosX(), this.players[index].getPosY(), this.players[i].getPosX(), this.players[i].getPosY());
					if (distSq < 625) {
						// A zero distance is skipped because no direction can be taken between two
						// identical positions.
						if (distSq > 0) {
							angle1 = this.players[index].angleTo(this.players[i].getPosX(), this.players[i].getPosY());
							angle2 = this.players[i].angleTo(this.players[index].getPosX(), this.players[index].getPosY());
							int curang = Player2.computeAngle(this.players[i].getPosX(), this.players[i].getPosY(), this.players[index].getPosX(), this.players[index].getPosY());
							int curang2 = curang + 180;
							if (curang2 > 359) {
								curang2 -= 360;
							}
							
							// Contacts that involve slot 0 or 3 turn the two non-goalies to
							// opposite headings (curang and curang + 180) and take 1.0 off any
							// skater above 2.0.
							if (index == 0 || index == 3 || i == 0 || i == 3) {
								curang = Player2.computeAngle(this.players[i].getPosX(), this.players[i].getPosY(), this.players[index].getPosX(), this.players[index].getPosY());
								if (!this.players[index].goalie) {
									this.players[index].facing = curang;
								}
								curang += 180;
								if (curang > 359) {
									curang -= 360;
								}
								if (!this.players[i].goalie) {
									this.players[i].facing = curang;
								}
								if (this.players[index].speed > 131072) {
									this.players[index].speed -= 65536;
								}
								
								if (this.players[i].speed > 131072) {
									this.players[i].speed -= 65536;
								}
								
								if (this.players[index].speed < 57344 && !this.players[index].goalie) {
									this.players[index].playFallAnim();
								}
								if (this.players[i].speed < 57344 && !this.players[i].goalie) {
									this.players[i].playFallAnim();
								}
							} else {
								// When angle1 is above 150, players[i] is turned to curang2, loses
								// 2.0 if above 3.0, and players[index] gains 2.0. Otherwise
								// players[index] is turned and both lose 1.0 if above 2.0; angle2
								// then applies the same rule the other way round.
								if (angle1 > 150) {
									if (!this.players[i].goalie) {
										this.players[i].facing = curang2;
									}
									if (this.players[i].speed > 196608) {
										this.players[i].speed -= 131072;
									}
									this.players[index].speed += 131072;
								} else {
									if (!this.players[index].goalie) {
										this.players[index].facing = curang;
									}
									if (this.players[index].speed > 131072) {
										this.players[index].speed -= 65536;
									}
									if (this.players[i].speed > 131072) {
										this.players[i].speed -= 65536;
									}
								}
								if (angle2 > 150) {
									if (!this.players[index].goalie) {
										this.players[index].facing = curang;
									}
									if (this.players[index].speed > 196608) {
										this.players[index].speed -= 131072;
									}
									this.players[i].speed += 131072;
								} else {
									if (!this.players[i].goalie) {
										this.players[i].facing = curang2;
									}
									if (this.players[index].speed > 131072) {
										this.players[index].speed -= 65536;
									}
									if (this.players[i].speed > 131072) {
										this.players[i].speed -= 65536;
									}
								}
								
								if (this.players[index].speed < 57344 && !this.players[index].goalie) {
									this.players[index].playFallAnim();
								}
								
								if (this.players[i].speed < 57344 && !this.players[i].goalie) {
									this.players[i].playFallAnim();
								}
							}
						}
					}
				}
				i++;
			}
			index++;
		}
	}
	
	/**
	 * Starts the penalty duel between two players, but only from open play; both sides get
	 * maxChoices rounds and the animation starts at step 0.
	 */
	public final void beginChoice(int choiceA, int choiceB) {
		if (this.mode != 2) {
			return;
		}
		this.choiceA = choiceA;
		this.choiceB = choiceB;
		this.choicesLeft[0] = maxChoices;
		this.choicesLeft[1] = maxChoices;
		this.returnMode = this.mode;
		this.mode = 5;
		this.animStep = 0;
		
		game.playSound(0);
	}

	private void drawPenaltyOverlay(Graphics g) {
		// colour patch corners per sprite frame: top-left and bottom-right of two patches
		int[][] patches = new int[20][];
		patches[0] = new int[]{23, 0};
		patches[1] = new int[]{39, 17};
		patches[2] = new int[]{23, 18};
		patches[3] = new int[]{67, 51};
		patches[4] = new int[]{55, 0};
		patches[5] = new int[]{75, 14};
		patches[6] = new int[]{35, 15};
		patches[7] = new int[]{70, 51};
		patches[8] = new int[]{39, 1};
		patches[9] = new int[]{59, 16};
		patches[10] = new int[]{40, 16};
		patches[11] = new int[]{76, 51};
		patches[12] = new int[]{54, 3};
		patches[13] = new int[]{73, 16};
		patches[14] = new int[]{26, 15};
		patches[15] = new int[]{63, 51};
		patches[16] = new int[]{24, 1};
		patches[17] = new int[]{43, 14};
		patches[18] = new int[]{3, 15};
		patches[19] = new int[]{60, 51};
		// Every colour index in use (1 in the constructor, 2..5 from mainColors and trimColors) must
		// stay within these six entries.
		int[] colors = new int[]{0, 16777215, 14161955, 2700108, 1316887, 2770488};
		// Patches of the left sprite are cut at its unshifted bottom, so while it sinks through
		// offset no colour is drawn below its frame box; both sprites share the same y.
		int bottom = this.penaltySprites[0].y + this.penaltySprites[0].frameHeight;
		setClipToScreen(g);
		if (this.bannerHalfHeight > 0) {
			g.setColor(255, 255, 255);
			g.fillRect(0, this.bannerY - this.bannerHalfHeight, IceHockey.screenWidth, this.bannerHalfHeight << 1);
			g.setColor(140, 180, 140);
			g.fillRect(0, this.bannerY - this.bannerHalfHeight, IceHockey.screenWidth, 2);
			g.fillRect(0, this.bannerY + this.bannerHalfHeight, IceHockey.screenWidth, 2);
		}
		if (this.penaltySprites[0].visible) {
			int row = this.penaltySprites[0].frame * 4;
			int top = this.penaltySprites[0].y + patches[row][1] + this.penaltySprites[0].offset;
			int height = patches[row + 1][1] - patches[row][1] + 1;
			if (top < bottom) {
				if (top + height > bottom) {
					height = bottom - top;
				}
				g.setColor(colors[this.rightColorIndex]);
				g.fillRect(this.penaltySprites[0].x + patches[row][0], top, patches[row + 1][0] - patches[row][0] + 1, height);
			}
			row += 2;
			int top2 = this.penaltySprites[0].y + patches[row][1] + this.penaltySprites[0].offset;
			int height2 = patches[row + 1][1] - patches[row][1] + 1;
			if (top2 < bottom) {
				if (top2 + height2 > bottom) {
					height2 = bottom - top2;
				}
				g.setColor(colors[this.leftColorIndex]);
				g.fillRect(this.penaltySprites[0].x + patches[row][0], top2, patches[row + 1][0] - patches[row][0] + 1, height2);
			}
		}
		if (this.penaltySprites[1].visible) {
			int row = this.penaltySprites[1].frame * 4;
			// Right sprite patches are mirrored horizontally to match paintMirrored. Its offset
			// only decides whether a patch is drawn, and the patch is placed at the unshifted y
			// with full height.
			if (this.penaltySprites[1].y + patches[row][1] + this.penaltySprites[1].offset < bottom) {
				g.setColor(colors[this.awayColorIndex]);
				g.fillRect(this.penaltySprites[1].x + this.penaltySprites[1].frameWidth - patches[row][0] - (patches[row + 1][0] - patches[row][0]), this.penaltySprites[1].y + patches[row][1],
						patches[row + 1][0] - patches[row][0] + 1, patches[row + 1][1] - patches[row][1] + 1);
			}
			row += 2;
			if (this.penaltySprites[1].y + patches[row][1] + this.penaltySprites[1].offset < bottom) {
				g.setColor(colors[this.centerColorIndex]);
				g.fillRect(this.penaltySprites[1].x + this.penaltySprites[1].frameWidth - patches[row][0] - (patches[row + 1][0] - patches[row][0]), this.penaltySprites[1].y + patches[row][1],
						patches[row + 1][0] - patches[row][0] + 1, patches[row + 1][1] - patches[row][1] + 1);
			}
		}
		this.penaltySprites[0].paintClipped(g);
		setClipToScreen(g);
		this.penaltySprites[1].paintMirrored(g);
		if (this.animStep == 6) {
			setClipToScreen(g);
			// Each side's bar covers half the screen in maxChoices segments, and a full count
			// draws exactly half the width so the segment rounding does not show; e.g. width 240
			// gives segment 24, and 3 rounds left draw 72 pixels.
			int segment = IceHockey.screenWidth / 2 / this.maxChoices;
			if (this.choicesLeft[0] > 0) {
				int barWidth;
				if (this.choicesLeft[0] == this.maxChoices) {
					barWidth = IceHockey.screenWidth / 2;
				} else {
					barWidth = segment * this.choicesLeft[0];
				}
				g.setColor(255, 0, 0);
				g.fillRect(0, this.bannerY + 29, barWidth, 3);
			}
			if (this.choicesLeft[1] > 0) {
				int barWidth;
				if (this.choicesLeft[1] == this.maxChoices) {
					barWidth = IceHockey.screenWidth / 2;
				} else {
					barWidth = segment * this.choicesLeft[1];
				}
				g.setColor(255, 255, 0);
				g.fillRect(IceHockey.screenWidth - barWidth, this.bannerY + 29, barWidth, 3);
			}
			g.setColor(255, 255, 255);
			g.fillRoundRect(150, 150, 20, 20, 10, 10);
			g.setColor(100, 70, 90);
			g.setFont(Font.getFont(0, 1, 16));
			// Prompts 2 and 3 both show "3" and both expect the same key (see
			// updatePenaltyChoice).
			switch (this.choiceDirection) {
				case 0:
					g.drawString("1", 160, 154, Graphics.TOP | Graphics.HCENTER);
					break;
				case 1:
					g.drawString("2", 160, 154, Graphics.TOP | Graphics.HCENTER);
					break;
				case 2:
				case 3:
					g.drawString("3", 160, 154, Graphics.TOP | Graphics.HCENTER);
					break;
				default:
					break;
			}
		}
	}
	
	
	/**
	 * One duel round over three steps: a blank step, a step that picks a prompt and stamps its
	 * start time, then a step that waits for a key. A correct key for prompt 0 or 1 costs side 1 a
	 * round, while a wrong key or a wait past 1750 ms on prompt 2 or 3 costs side 0 one; the other
	 * outcomes only change the sprite frames.
	 */
	private void updatePenaltyChoice() {
		switch (this.choiceStep) {
		case 0:
			++this.choiceStep;
			this.choiceDirection = -1;
			break;
		case 1:
			this.choiceStartMillis = System.currentTimeMillis();
			int nr;
			do {
				// nextInt() % 4 lies in -3..3, so negating negatives gives 0..3; the loop redraws
				// until the value differs from the previous prompt.
				nr = random.nextInt() % 4;
				if (nr < 0) {
					nr = -nr;
				}
			} while (nr == this.lastChoice);

			this.choiceDirection = nr;
			this.lastChoice = nr;
			++this.choiceStep;
			break;
		case 2:
			int mask = 0;
			switch (this.choiceDirection) {
			case 0:
				mask = 8192;
				break;
			case 1:
				mask = 16384;
				break;
			case 2:
			case 3:
				mask = 32768;
			}

			int wrongKey = 0;
			int keys = GameScreen.getKeyState();
			// Only the three bits 8192, 16384 and 32768 (57344 together) are considered, so other
			// keys neither answer nor count as wrong.
			keys &= 57344;
			if (keys > 0) {
				if ((keys & mask) == mask) {
					switch (this.choiceDirection) {
					case 0:
						this.penaltySprites[0].frame = 4;
						this.penaltySprites[1].frame = 0;
						--this.choicesLeft[1];
						break;
					case 1:
						this.penaltySprites[0].frame = 3;
						this.penaltySprites[1].frame = 0;
						--this.choicesLeft[1];
						break;
					case 2:
						this.penaltySprites[0].frame = 2;
						this.penaltySprites[1].frame = 4;
						break;
					case 3:
						this.penaltySprites[0].frame = 2;
						this.penaltySprites[1].frame = 3;
					}

					this.choiceDirection = -1;
					this.choiceStep = 0;
				} else {
					wrongKey = 1;
				}
			}

			// After a correct answer choiceDirection is already -1, so this timeout check matches
			// no case and only resets the step again.
			long now = System.currentTimeMillis();
			if (wrongKey != 0 || now > this.choiceStartMillis + 1750L) {
				switch (this.choiceDirection) {
				case 0:
					this.penaltySprites[0].frame = 4;
					this.penaltySprites[1].frame = 2;
					break;
				case 1:
					this.penaltySprites[0].frame = 3;
					this.penaltySprites[1].frame = 2;
					break;
				case 2:
					this.penaltySprites[0].frame = 0;
					this.penaltySprites[1].frame = 4;
					--this.choicesLeft[0];
					break;
				case 3:
					this.penaltySprites[0].frame = 0;
					this.penaltySprites[1].frame = 3;
					--this.choicesLeft[0];
				}

				this.choiceDirection = -1;
				this.choiceStep = 0;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * World is 12 by 19 tiles of 32 pixels, i.e. 384 by 608 pixels, which scrollCamera uses as its
	 * limits. Object sprites are made without images because drawRinkObjects passes the image on
	 * each draw.
	 */
	public final void initRink() {
        System.gc();
        this.topSprite = new Sprite(IceHockey.images[1], 1);
        this.bottomSprite = new Sprite(IceHockey.images[2], 1);
        cameraX = 95;
        cameraY = 253;
        rinkTileWidth = 12;
        rinkTileHeight = 19;
        rinkPixelWidth = rinkTileWidth * 32;
        rinkPixelHeight = rinkTileHeight * 32;
        this.rinkObjects = new Sprite[rinkObjectPositions.length];

        for(int i = 0; i < rinkObjectPositions.length; ++i) {
            this.rinkObjects[i] = new Sprite(null, 1);
        }

        rinkTopLayer = new Sprite(null, 1);
        
        // & binds tighter than ^, so this is 1 ^ (period & 1), and the team shown in the home
        // goal alternates each period.
        int teamIndex = IceHockey.matchTeams[1 ^ IceHockey.period & 1];
        // Goal sheets hold 15 teams each starting at images[58], so e.g. team 17 uses images[59]
        // with frame 2.
        int imageIndex = 58 + teamIndex / 15;
        this.homeGoal = new Sprite(IceHockey.images[imageIndex], 15);
        this.homeGoal.frame = teamIndex >= 15 ? teamIndex - 15 : teamIndex;
        teamIndex = IceHockey.matchTeams[0 ^ IceHockey.period & 1];
        imageIndex = 58 + teamIndex / 15;
        this.awayGoal = new Sprite(IceHockey.images[imageIndex], 15);
        this.awayGoal.frame = teamIndex >= 15 ? teamIndex - 15 : teamIndex;
        rinkHidden = false;
    }
	
	public final void disposeRink() {
       // Set first so drawRinkObjects stops drawing before the sprites are released.
       rinkHidden = true;
       this.topSprite.release();
       this.bottomSprite.release();
       this.homeGoal.release();
       this.awayGoal.release();
       rinkTopLayer.release();
       for(int i = 0; i < rinkObjectPositions.length; ++i) {
           this.rinkObjects[i].release();
           this.rinkObjects[i] = null;
        }

       this.rinkObjects = null;
       System.gc();
	}
	
	public final void drawRinkObjects(Graphics g) {
		if (!rinkHidden) {
			setClipToScreen(g);
			// markers scroll with parallax
			int cameraX = cameraX() / 2;
	        int offsetY = cameraY() / 3;
	        int i;
	        if (markersEnabled) {
	            for(i = 0; i < rinkMarkerPositions.length; ++i) {
	                g.setGrayScale(200);
	                g.fillRoundRect(rinkMarkerPositions[i][0] - cameraX, rinkMarkerPositions[i][1] - offsetY, 16, 10, 5, 5);
	                g.setGrayScale(220);
	                g.fillRoundRect(rinkMarkerPositions[i][0] - cameraX + 2, rinkMarkerPositions[i][1] - offsetY + 1, 12, 8, 5, 5);
	                g.setGrayScale(235);
	                g.fillRoundRect(rinkMarkerPositions[i][0] - cameraX + 4, rinkMarkerPositions[i][1] - offsetY + 2, 8, 6, 5, 5);
	            }
	        }
	        
	        cameraX = cameraX();
	        offsetY = cameraY();
	        for(i = 0; i < this.rinkObjects.length; ++i) {
	            // Objects are placed at their world coordinates minus the camera; images 42 and 61
	            // are drawn a second time directly below themselves, one image height down.
	            this.rinkObjects[i].setPosition(rinkObjectPositions[i][0] - cameraX, rinkObjectPositions[i][1] - offsetY);
	            this.rinkObjects[i].drawFrame(IceHockey.images[rinkObjectPositions[i][2]], g, i == this.rinkObjects.length - 1 || i == 1);
	            if (rinkObjectPositions[i][2] == 42 || rinkObjectPositions[i][2] == 61) {
	                this.rinkObjects[i].setPosition(rinkObjectPositions[i][0] - cameraX, rinkObjectPositions[i][1] - offsetY + IceHockey.images[rinkObjectPositions[i][2]].getHeight());
	                this.rinkObjects[i].drawFrame(IceHockey.images[rinkObjectPositions[i][2]], g, true);
	            }
	        }
	        this.homeGoal.setPosition(176 - cameraX, 160 - offsetY);
	        this.homeGoal.paint(g);
	        this.awayGoal.setPosition(176 - cameraX, 415 - offsetY);
	        this.awayGoal.paint(g);
	    }
	}
	
	/**
	 * Draws images[41] at world (0, 512); any exception is printed and dropped so the rest of the
	 * frame still draws.
	 */
	public static final void drawRinkTopLayers(Graphics g) {
        g.setColor(0);
        try {
            setClipToScreen(g);
            int camX = cameraX();
            int camY = cameraY();
        	rinkTopLayer.setPosition(0 - camX, 512 - camY);
            rinkTopLayer.drawFrame(IceHockey.images[41], g, false);
            return;
        } catch (Exception ex) {
            System.out.println("e in drawRinkTopLayers ");
        }
    }
	
	public final void drawTopGoal(Graphics g) {
		topSprite.setPosition(175 - cameraX(), 53 - cameraY());
		topSprite.paint(g);
	}
	
	public final void drawBottomGoal(Graphics g) {
		bottomSprite.setPosition(175 - cameraX(), 518 - cameraY());
		bottomSprite.paint(g);
	}
	
	// moves the camera towards the point by 1/speed of the distance; true when it did not move
	public static final boolean scrollCamera(int scx, int scy, int speed) {
		// Target top-left puts the point at the screen centre, raised by half the HUD so it is
		// centred in the rink area. Clamped to x 0..rinkPixelWidth - screenWidth - 1 and y
		// -topBarHeight..rinkPixelHeight - screenHeight - 1, e.g. width 240 on the 384-pixel rink
		// allows x up to 143.
		int positions_x1 = scx - IceHockey.screenWidth / 2;
		int positions_y1 = scy - IceHockey.screenHeight / 2 - topBarHeight / 2;
		if (positions_x1 < 0) {
			positions_x1 = 0;
		}
		if (positions_y1 < -topBarHeight) {
			positions_y1 = -topBarHeight;
		}
		if (positions_x1 > rinkPixelWidth - IceHockey.screenWidth - 1) {
			positions_x1 = rinkPixelWidth - IceHockey.screenWidth - 1;
		}
		if (positions_y1 > rinkPixelHeight - IceHockey.screenHeight - 1) {
			positions_y1 = rinkPixelHeight - IceHockey.screenHeight - 1;
		}
		// Moves 1/speed of the remaining gap with truncation, e.g. a gap of 40 at speed 4 moves
		// 10, then 7, and so on; it stops less than speed pixels short and reports true once no
		// step is left. Speed 1 jumps straight there.
		positions_x1 = (positions_x1 - cameraX) / speed;
		positions_y1 = (positions_y1 - cameraY) / speed;
		cameraX += positions_x1;
		cameraY += positions_y1;
		if (positions_x1 == 0 && positions_y1 == 0) {
			return true;
		}
		return false;
	}
	
	public static final boolean followPuck(int value) {
		return scrollCamera(puckX(), puckY(), value);
	}
	
	public final boolean followSkater(Player2 target) {
		if (target != null) {
			// Aims 30 pixels below a side-1 skater and 50 above any other, with easing speed 4;
			// with no target it eases towards the puck instead.
			int offsetY = target.side != 0 ? 30 : -50;
			return scrollCamera(target.getPosX(), target.getPosY() + offsetY, 4);
		}
		return scrollCamera(puckX(), puckY(), 4);
	}
	
	public static final int cameraX() {
		return cameraX;
	}
	
	public static final int cameraY() {
		return cameraY;
	}
	
	private Sprite topSprite;
	private Sprite bottomSprite;
	private Sprite homeGoal;
	private Sprite awayGoal;
	private static Sprite rinkTopLayer;
	private Sprite[] rinkObjects;
	// {x, y, image index}
	private static short[][] rinkObjectPositions = new short[][]{{0, 0, 50}, {0, 64, 49}, {352, 64, 49}, {32, 80, 48}, {192, 80, 48}, {32, 304, 48}, {192, 304, 48}, {32, 528, 48}, {192, 528, 48}, {32, 223, 47}, {192, 223, 47}, {32, 385, 47}, {192, 385, 47}, {55, 105, 42}, {47, 145, 43}, {135, 145, 43}, {250, 105, 42}, {242, 145, 43}, {330, 145, 43}, {55, 426, 42}, {47, 466, 43}, {135, 466, 43}, {250, 426, 42}, {242, 466, 43}, {330, 466, 43}, {162, 274, 64}, {152, 264, 61}, {170, 82, 45}, {170, 500, 45}};
	private static final short[][] rinkMarkerPositions = new short[][]{{40, 114}, {40, 148}, {40, 182}, {40, 216}, {40, 250}, {236, 114}, {236, 148}, {236, 182}, {236, 216}, {236, 250}, {68, 80}, {96, 80}, {124, 80}, {152, 80}, {180, 80}, {208, 80}, {68, 284}, {96, 284}, {124, 284}, {152, 284}, {180, 284}, {208, 284}};
	private static boolean markersEnabled = true;
	
	private int[] trailX;
    private int[] trailY;
    private static int rinkTileWidth;
    private static int rinkTileHeight;
    private static int rinkPixelWidth;
    private static int rinkPixelHeight;
    private static boolean rinkHidden = false;
    /**
     * World coordinates of the view's top-left; world minus camera gives screen position, and a
     * negative y keeps world row 0 below the HUD.
     */
    public static int cameraX;
    public static int cameraY;
    
    // sine of 0..90 degrees in 16.16 fixed point
    public static final int[] sineTable = new int[] {
            0, 1143, 2287, 3429, 4571, 5711,
            6850, 7986, 9120, 10252, 11380,
            12504, 13625, 14742, 15854, 16962,
            18064, 19160, 20251, 21336, 22414,
            23485, 24550, 25606, 26656, 27696,
            28729, 29752, 30767, 31772, 32768,
            33753, 34728, 35693, 36647, 37590,
            38521, 39440, 40347, 41243, 42125,
            42995, 43852, 44695, 45525, 46340,
            47142, 47930, 48702, 49460, 50203,
            50930, 51643, 52339, 53019, 53683,
            54331, 54963, 55577, 56175, 56755,
            57319, 57864, 58393, 58903, 59395,
            59870, 60326, 60763, 61183, 61583,
            61965, 62328, 62672, 62997, 63302,
            63589, 63856, 64103, 64332, 64540,
            64729, 64898, 65047, 65177, 65286,
            65376, 65446, 65496, 65526, 65535
    };
	// goal boxes {left, top, right, bottom}
	public static int[][] rinkBounds = new int[][]{{176, 60, 208, 80}, {176, 528, 208, 548}};
	private Sprite arrowSprite;  
	/**
	 * Heading in degrees 0..359: 0 moves towards smaller y and 90 towards larger x.
	 */
	public int puckAngle;
    /**
     * Speed in 16.16 fixed point; its integer part is the number of pixels movePuck covers per
     * frame.
     */
    public int puckSpeed;
    public boolean trailActive;
    public boolean goalScored;
    /**
     * Goal box the puck went in, 0 for the top one and 1 for the bottom one; the goal step uses it
     * with the period's parity to credit a team.
     */
    public int faceoffSide;
    public int startX;
    public int startY;
    /**
     * Cleared by every board bounce and puck reset; while set, open play keeps the camera on the
     * puck.
     */
    public boolean nearBoards;
     
	/**
	 * Static so the static puckX, puckY and camera helpers can reach the puck position.
	 */
	private static int puckXFixed;
	private static int puckYFixed;
	/**
	 * Position before the current setPuckToSkater call, used to put the puck back when it clips a
	 * goal frame.
	 */
	private static int prevPuckXFixed;
	private static int prevPuckYFixed;
	/**
	 * Integer position before the latest movePuck step; checkRinkCollisions compares it with the
	 * goal box to tell which side the puck came from.
	 */
	private static int lastPuckX;
	private static int lastPuckY;
	private Sprite puckSprite;
	
	public final void initPuck() {
		this.puckSprite = new Sprite(IceHockey.images[0], 1);
		resetPuck();
	}
	
	public final void disposePuck() {
		this.puckSprite.release();
		this.puckSprite = null;
	}
	
	public final void resetPuck() {
		resetPuckState();
	}
	
	/**
	 * Puts the puck at its start spot at rest and clears the goal, boards and trail flags;
	 * face-offs call this before the puck is dropped.
	 */
	public final void resetPuckState() {
		System.gc();
		puckXFixed = this.startX << 16;
		puckYFixed = this.startY << 16;
		this.goalScored = false;
		this.nearBoards = false;
		this.trailActive = false;
		this.puckAngle = 0;
		this.puckSpeed = 0;
	}
	
	public final void setPuckToSkater(Player2 target) {
		prevPuckXFixed = puckXFixed;
		prevPuckYFixed = puckYFixed;
		if (target == null) {
			this.restPuck();
		} else {
			followPuckPosition(target);
		}
	}
	
	public final void drawPuck(Graphics g) {
		// Trail mode draws the puck at every position recorded in the last movePuck call, stopping
		// at the 0 terminator.
		if (this.trailActive && !this.timeUp) {
			int index = 0;
			while (trailX[index] != 0) 
			{
				this.puckSprite.setPosition(trailX[index] - cameraX(), trailY[index] - cameraY());
				this.puckSprite.paint(g);
				index++;
			}
		} else {
			this.puckSprite.setPosition((puckXFixed >> 16) - cameraX(), (puckYFixed >> 16) - cameraY());
			this.puckSprite.paint(g);
		}
	}
	
	/**
	 * Draws an edge arrow when the tracked point (the puck with camera setting 0, else the
	 * controlled skater) is outside the rink view. Frames run clockwise from the top: 0 top, 1
	 * top-right, 2 right, 3 bottom-right, 4 bottom, 5 bottom-left, 6 left, 7 top-left; corner
	 * frames need both coordinates clamped.
	 */
	public final void drawOffscreenArrow(Graphics g) {
		int x;
		int y;
		if (IceHockey.iCamera == 0) {
			x = puckX() - cameraX();
			y = puckY() - cameraY();
		} else if (cameraTarget == null) {
			return;
		} else {
			x = cameraTarget.getPosX() - cameraX();
			y = cameraTarget.getPosY() - cameraY();
		}
		if (x >= 0 && x <= IceHockey.screenWidth && y >= topBarHeight && y <= IceHockey.screenHeight) {
			return;
		} else {
			int frame = -1;
			if (x < 0) {
				x = 0;
				frame = 6;
			} else if (x > IceHockey.screenWidth) {
				x = IceHockey.screenWidth;
				frame = 2;
			}

			if (y < topBarHeight) {
				y = topBarHeight;
				frame = 0;
			} else if (y > IceHockey.screenHeight) {
				y = IceHockey.screenHeight;
				frame = 4;
			}

			if (x == 0 && y == topBarHeight) {
				frame = 7;
			}

			if (x == IceHockey.screenWidth && y == topBarHeight) {
				frame = 1;
			}

			if (x == IceHockey.screenWidth && y == IceHockey.screenHeight) {
				frame = 3;
			}

			if (x == 0 && y == IceHockey.screenHeight) {
				frame = 5;
			}

			// Pulls the arrow 18 pixels in from the right and bottom edges so it stays on screen.
			if (x > IceHockey.screenWidth - 18) {
				x = IceHockey.screenWidth - 18;
			}

			if (y > IceHockey.screenHeight - 18) {
				y = IceHockey.screenHeight - 18;
			}

			arrowSprite.frame = frame;
			arrowSprite.setPosition(x, y);
			arrowSprite.paint(g);
		}
	}
		
	public final void followPuckPosition(Player2 ld) {
		// Addition binds before the shift, so the puck sits at the carrier's position plus its
		// direction offset, converted to fixed point.
		puckXFixed = (ld.getPosX() + ld.getDirX() << 16);
		puckYFixed = (ld.getPosY() + ld.getDirY() << 16);
		this.trailActive = false;
	}
	
	public final void restPuck() {
		this.movePuck();
	}
	
	private void bounceLeftWall() {
		// 90 + (270 - a) is 360 - a, mirroring across the vertical axis, e.g. 300 becomes 60.
		this.puckAngle = 90 + (270 - this.puckAngle);
		this.puckAngle = normalizeAngle(this.puckAngle);
		this.trailActive = false;
	}
	
	private void bounceRightWall() {
		this.puckAngle = 270 + (90 - this.puckAngle);
		this.puckAngle = normalizeAngle(this.puckAngle);
		this.trailActive = false;
	}
	
	private void bounceTopWall() {
		// 180 - a mirrors across the horizontal axis, e.g. 30 becomes 150 and 200 becomes -20,
		// normalised to 340.
		this.puckAngle = 180 - this.puckAngle;
		this.puckAngle = normalizeAngle(this.puckAngle);
		this.trailActive = false;
	}
	
	private void bounceBottomWall() {
		this.puckAngle = 180 - this.puckAngle;
		this.puckAngle = normalizeAngle(this.puckAngle);
		this.trailActive = false;
	}
	
	/**
	 * Play area is x 32..346 and y 32..572; a puck past an edge is put back on it and its speed
	 * halves. The constants are those edges shifted left 16 bits, e.g. 0x15A0000 is 346 << 16.
	 */
	private void checkBoundaries() {
		int x = puckXFixed >> 16;
		int y = puckYFixed >> 16;
		if (x < 32) {
			puckXFixed = 0x200000;
			this.bounceLeftWall();
			this.puckSpeed /= 2;
			this.nearBoards = false;
		}
		
		if (x > 346) {
			puckXFixed = 0x15A0000;
			this.bounceRightWall();
			this.puckSpeed /= 2;
			this.nearBoards = false;
		}

		if (y < 32) {
			puckYFixed = 0x200000;
			this.bounceTopWall();
			this.puckSpeed /= 2;
			this.nearBoards = false;
		}

		if (y > 572) {
			puckYFixed = 0x23C0000;
			this.bounceBottomWall();
			this.puckSpeed /= 2;
			this.nearBoards = false;
		}
	}
	
	// bounces the puck off the goal frames; true when it stops inside a goal
	private boolean checkRinkCollisions() {
		int positions_x1 = puckXFixed >> 16;
		int positions_y1 = puckYFixed >> 16;
		// The half of the rink, split at y 300, picks which goal box is tested; the strict
		// comparisons count the box edges as outside.
		if (positions_y1 < 300) {
			if (positions_x1 > rinkBounds[0][0] && positions_x1 < rinkBounds[0][2] 
					&& positions_y1 > rinkBounds[0][1] && positions_y1 < rinkBounds[0][3]) {
				// The side the puck entered from decides the outcome. Coming from above, left or
				// right, it bounces off the frame; entry through the bottom edge (y 80) counts as
				// a goal, and a puck already inside stays in the net.
				if (lastPuckY <= rinkBounds[0][1]) {
					this.bounceBottomWall();
					puckXFixed = prevPuckXFixed;
					puckYFixed = rinkBounds[0][1] - 1 << 16;
					this.puckSpeed /= 2;
				} else if (lastPuckX <= rinkBounds[0][0]) {
					this.bounceLeftWall();
					puckXFixed = rinkBounds[0][0] - 1 << 16;
					puckYFixed = prevPuckYFixed;
					this.puckSpeed /= 2;
				} else if (lastPuckX >= rinkBounds[0][2]) {
					this.bounceRightWall();
					puckXFixed = rinkBounds[0][2] + 1 << 16;
					puckYFixed = prevPuckYFixed;
					this.puckSpeed /= 2;
				} else if (lastPuckY >= rinkBounds[0][1]) {
					if (!this.goalScored) {
						this.faceoffSide = 0;
					}

					this.goalScored = true;
					this.nearBoards = false;
					this.trailActive = false;
					cameraTarget = null;
					puckCarrier = null;
					this.puckSpeed /= 3;
					// Each frame inside the net divides the speed by 3, and below 1 pixel per
					// frame the puck stops and the caller ends its move.
					if (this.puckSpeed >> 16 < 1) {
						return true;
					}

					// Within 2 pixels of a frame side the puck goes back to its previous position
					// so it stays inside the net.
					if (positions_y1 < rinkBounds[0][1] + 2) {
						puckXFixed = prevPuckXFixed;
						puckYFixed = prevPuckYFixed;
					}

					if (positions_x1 < rinkBounds[0][0] + 2) {
						puckXFixed = prevPuckXFixed;
						puckYFixed = prevPuckYFixed;
					}

					if (positions_x1 > rinkBounds[0][2] - 2) {
						puckXFixed = prevPuckXFixed;
						puckYFixed = prevPuckYFixed;
					}
				}
			}
		} else if (positions_x1 > rinkBounds[1][0] && positions_x1 < rinkBounds[1][2] && positions_y1 > rinkBounds[1][1] && positions_y1 < rinkBounds[1][3]) {
			// Bottom box mirrors the top one: entry through its bottom edge (y 548) bounces, entry
			// from the sides bounces, and entry through the top edge (y 528) is a goal.
			if (lastPuckY >= rinkBounds[1][3]) {
				this.bounceTopWall();
				puckXFixed = prevPuckXFixed;
				puckYFixed = rinkBounds[1][3] + 1 << 16;
			} else if (lastPuckX <= rinkBounds[1][0]) {
				this.bounceLeftWall();
				puckXFixed = rinkBounds[1][0] - 1 << 16;
				puckYFixed = prevPuckYFixed;
			} else if (lastPuckX >= rinkBounds[1][2]) {
				this.bounceRightWall();
				puckXFixed = rinkBounds[1][2] + 1 << 16;
				puckYFixed = prevPuckYFixed;
			} else if (lastPuckY <= rinkBounds[1][3]) {
				if (!this.goalScored) {
					this.faceoffSide = 1;
				}

				this.goalScored = true;
				this.nearBoards = false;
				this.trailActive = false;
				cameraTarget = null;
				puckCarrier = null;
				this.puckSpeed /= 3;
				if (this.puckSpeed >> 16 < 1) {
					return true;
				}

				if (positions_y1 > rinkBounds[1][3] - 2) {
					puckXFixed = prevPuckXFixed;
					puckYFixed = prevPuckYFixed;
				}

				if (positions_x1 < rinkBounds[1][0] + 2) {
					puckXFixed = prevPuckXFixed;
					puckYFixed = prevPuckYFixed;
				}

				if (positions_x1 > rinkBounds[1][2] - 2) {
					puckXFixed = prevPuckXFixed;
					puckYFixed = prevPuckYFixed;
				}
			}
		}
		return false;
	}
	
	public static final int puckX() {
		return puckXFixed >> 16;
	}
	
	public static final int puckY() {
		return puckYFixed >> 16;
	}
	
	// advances the free puck, recording its path for the trail
	private void movePuck() {
		// Each pass moves about 2 pixels and uses 2 steps, so speed 5 runs three passes (5, 3, 1).
		// The trail arrays hold up to 19 positions plus the terminator.
		int steps = this.puckSpeed >> 16;
		if (steps <= 0) {
			this.trailActive = false;
		} else {
			int moves = 0;
			int trailIndex = 0;
			do {
				if (puckXFixed >> 16 != lastPuckX) {
					lastPuckX = puckXFixed >> 16;
				}
				if (puckYFixed >> 16 != lastPuckY) {
					lastPuckY = puckYFixed >> 16;
				}
				// x changes by sin(angle) and y by -cos(angle), each doubled; e.g. angle 30 moves
				// x by 65536 (1 pixel) and y by about -1.73 pixels.
				puckXFixed += this.angleTable[this.puckAngle] << 1;
				puckYFixed -= this.angleTable[this.puckAngle + 90] << 1;
				this.trailX[trailIndex] = puckXFixed >> 16;
				this.trailY[trailIndex] = puckYFixed >> 16;
				++trailIndex;
				this.checkBoundaries();
				// A puck that comes to rest inside a goal ends the loop at once.
				if (this.checkRinkCollisions()) {
					steps = 0;
				}
			} while ((steps -= 2) > 0);

			this.trailX[trailIndex] = 0;
			this.trailY[trailIndex] = 0;
		}
	}
	
	
	public final void keyPressed(int keyCode, int gameAction) {
		
		// With cheats on, * and 0 add a goal for team 0 and team 1, and # ends the period.
		if (IceHockey.isCheatOn) {
            if (keyCode == Canvas.KEY_STAR) {
                this.setScore(0, 1, true);
            }

            if (keyCode == Canvas.KEY_NUM0) {
                this.setScore(1, 1, true);
            }

            if (keyCode == Canvas.KEY_POUND) {
                this.timeUp = true;
                return;
            }
        }
		
		if (this.confirmingQuit) {
            // -6 and -5 act as the confirm keys on this dialog and on the pause menu.
            if (keyCode == -6 || keyCode == -5) {
                if (this.menuCursor == 0) {
                    // matchEnd 2 marks a quit, while the normal end of a match sets 1.
                    IceHockey.matchEnd = 2;
                    this.finished = true;
                } else {
                    this.confirmingQuit = false;
                    this.resume();
                }
            }

            // gameAction 1 and 6 are Canvas.UP and Canvas.DOWN, and 50 and 56 equal
            // Canvas.KEY_NUM2 and KEY_NUM8; with two options either direction toggles the cursor.
            if (gameAction == 1 || gameAction == 50 || gameAction == 6 || gameAction == 56) {
                this.menuCursor = (this.menuCursor + 1) % 2;
            }

        } else if (this.mode == 6) {
            
			if ((gameAction == 1 || gameAction == 50) && this.menuSelection > 0) {
				--this.menuSelection;
			}

			if ((gameAction == 6 || gameAction == 56) && this.menuSelection < 1) {
				++this.menuSelection;
			}

			if (keyCode == -6 || keyCode == -5) {
				if (this.menuSelection == 0) {
					this.resume();
				}

				if (this.menuSelection == 1) {
					this.confirmingQuit = true;
					return;
				}
			}
			
        } else {
        	
			// -7 opens the pause menu; other keys reach the controlled skater only during open
			// play.
			if (keyCode == -7) {
				this.pause();
			}

			if (cameraTarget != null && this.mode == 2) {
				cameraTarget.onKey(keyCode, gameAction);
			}
		}
        
	}

}
