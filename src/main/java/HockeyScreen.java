/*
 * Runs every menu and between-match screen of the hockey game from compact short-array scripts,
 * held in scripts and indexed by the STATE_ constants. loadScript interprets a script once to lay
 * out sliding items, the header, a left/right choice list, a GOTO target or STOP, and load-time
 * actions. drawScript replays the same script on each paint for fonts, colors and the action
 * drawings, and skipScript replays it on each tick so team picks and option values are written
 * back. The constructor picks the first script from IceHockey.matchEnd; after a played segment it
 * advances period, records results in the standings and stats, and simulates the rest of the
 * league round, the semifinals or the final. keyPressed moves the selection and cursor, cycles
 * values, follows GOTO targets and starts slideOut, which loads the chosen or previous screen once
 * every item has left. Most state is static and shared with IceHockey's static game data, and tick
 * hands resultCode back to the caller.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screen driven by compact short-array scripts: draws the background,
// sliding menu items, league tables and text pages, and handles the keys.
public final class HockeyScreen {

    // Script opcodes
    static final int OP_TEXT = 0;
    static final int OP_ITEM = 1;
    static final int OP_FLAGS = 2;
    static final int OP_SKIP = 3;
    static final int OP_CHOICE = 4;
    static final int OP_ACTION = 5;
    static final int OP_THEME = 6;
    static final int OP_COLOR = 7;
    static final int OP_GOTO = 8;
    static final int OP_STOP = 9;
    static final int OP_VALUE = 10;
    static final int OP_PARAGRAPH = 11;

    /**
     * Answer selected in the exit confirmation: 0 confirms and starts the exit image, while 1
     * closes the dialog. Up and down flip it with (value + 1) % 2.
     */
    public int dialogChoice = 0;
    /**
     * While true, paint draws the confirmation over the screen and keyPressed handles only the
     * dialog's keys. It opens from the main menu's back key or from its seventh entry.
     */
    public boolean dialogOpen = false;
    private IceHockey game;
    /**
     * Static, so the constructor clears it for each new screen. tick returns it. keyPressed sets 1
     * when a STOP screen is confirmed, slideOut sets 2 when the chosen item targets STATE_EXIT,
     * and cancelling the dialog sets 0.
     */
    private static int resultCode = 0;

    // Script indices into scripts
    private static byte STATE_EXIT = -1;
    /**
     * Each value must equal its script's position in the scripts array built in the static block,
     * because loadScript reads scripts[state] and ITEM entries store these values as their
     * targets.
     */
    private static byte STATE_MAIN_MENU = 0;
    private static byte STATE_ROUND_RESULTS = 1;
    private static byte STATE_LEAGUE_MENU = 2;
    private static byte STATE_NEXT_MATCH = 3;
    private static byte STATE_LEAGUE_HUB = 4;
    private static byte STATE_MATCH_INTRO = 5;
    private static byte STATE_STANDINGS = 6;
    private static byte STATE_SEASON_STATS = 7;
    private static byte STATE_OPTIONS = 8;
    private static byte STATE_HELP = 9;
    private static byte STATE_ABOUT = 10;
    private static byte STATE_PICK_HOME = 11;
    private static byte STATE_PICK_AWAY = 12;
    private static byte STATE_PICK_TEAM = 13;
    private static byte STATE_QUICK_INTRO = 14;
    private static byte STATE_QUICK_INTERVAL = 15;
    private static byte STATE_LEAGUE_INTERVAL = 16;
    private static byte STATE_QUICK_RESULT = 17;
    /**
     * Position 18 of scripts, semifinalsScript, has no named constant.
     */
    private static byte STATE_SEMIFINAL_RESULTS = 19;
    private static byte STATE_FINAL_RESULT = 20;
    private static byte STATE_CUP = 21;
    private static byte STATE_CAREER_STATS = 22;
    private static byte STATE_HELP_PAGE_1 = 23;
    private static byte STATE_HELP_PAGE_2 = 24;
    private static byte STATE_HELP_PAGE_3 = 25;
    private static byte STATE_HELP_PAGE_4 = 26;

    /**
     * Font.getFont(face, style, size) with the system face: regular and small are both plain
     * small, bold is bold small, and large is bold medium.
     */
    public static Font regularFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(0, 1, 8);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(0, 1, 0);

    /**
     * Script of the current screen, set by loadScript. tick and paint both walk it, so a script
     * must be loaded before either of them runs.
     */
    public static short[] script = null;

    /**
     * Back stack of visited states, newest at index 0 and six deep; anything pushed beyond six
     * falls off the end.
     */
    public static int[] history = new int[6];
    /**
     * Teams picked for a quick match. [0] comes from pickHomeScript and [1] from pickAwayScript,
     * and restoreOp writes them on each tick.
     */
    public static int[] playerChoice = new int[2];
    /**
     * Slide offsets in pixels, one per animation step. buildSlideTable fills them until an offset
     * reaches 500.
     */
    public static int[] slideTable = new int[100];
    /**
     * Last slideTable index whose offset is not past the screen width. New items start from here,
     * with each later item two slots further right, and slideOut moves each item until it reaches
     * this slot.
     */
    public static int slideStop;

    /**
     * Background layout: a light strip titleStripHeight rows tall, a title band down to iceTop,
     * then the stripeColors rows. The header text is right-aligned titleMargin from the edge, at
     * titleBaseline.
     */
    public int titleStripHeight = 4;
    public int iceTop = 20;
    public int titleColor = 0;
    public int titleMargin = 6;
    public int titleBaseline = 7;
    /**
     * One-pixel rows drawn from iceTop down; their count also places contentTop at 20 + 6 = 26.
     */
    public int[] stripeColors = {5746397, 7191010, 8832231, 10145515, 11393007, 12115185};
    public static int panelX = 13;
    public int boardTop = 26;
    /**
     * Rows along the board's top and columns down its left edge; the count also gives contentLeft
     * = 13 + 6 = 19.
     */
    public int[] boardColors = {1544403, 3251672, 4958684, 6009312, 7519204, 8241638};
    public int exitTimer;
    public boolean exiting = false;
    public int stripeRowX = 54;
    public int stripeRowY = 26;
    public int stripeColumnX = 13;
    public int stripeColumnY = 63;
    public int highlightColor = 14688288;
    /**
     * Derived once in the constructor from panelX, iceTop and the two color arrays. loadScript,
     * wrapText and every draw method place content from these values.
     */
    public static int contentLeft;
    /**
     * Set by the constructor when a segment ends level and another segment must be played instead
     * of a result being recorded.
     */
    public static boolean tieFlag = false;
    public static int contentWidth;
    public static int centerX;
    public static int contentTop;
    /**
     * Team badges for the card and for the two sides of a matchup. Before each draw, frame is set
     * to the team's position within its 15-team sheet.
     */
    private Sprite leftBadge = new Sprite(null, 1);
    private Sprite rightBadge = new Sprite(null, 1);
    public int selectedTextColor = 16777215;
    public int normalTextColor = 6710886;
    public int selectedFillColor = 0;
    public int normalFillColor = 16777215;
    public int selectedShadowColor = 6710886;
    public int normalShadowColor = 6710886;
    public int lineColor = 1661824;
    public int headingColor = 262660;
    /**
     * State whose script is loaded. Drawing and keys check it for the options screen, the career
     * stats and the team-pick transition.
     */
    private static int currentState;
    /**
     * 0 slides the items in, 1 leaves them at rest and 2 slides them out; advanceAnim does nothing
     * in mode 1.
     */
    public static int animMode;
    /**
     * Where slideOut goes once every item has left: 0 loads the selected item's target, and 1
     * returns to the previous state from history.
     */
    public static int animTarget;
    /**
     * Copy of the script's FLAGS operand. It is cleared when a STOP screen is confirmed, so no
     * soft-key image is drawn while control leaves.
     */
    public static short hudFlags;
    /**
     * Number of entries on this screen. The item arrays below hold eight, and the longest script
     * here, mainMenuScript, has seven.
     */
    public static int itemCount;
    public static int selectedIndex;
    public static int pendingState;
    public static boolean finished;
    /**
     * Target state of an ITEM entry; VALUE entries store -1.
     */
    public static int[] itemKinds = new int[8];
    public static int[] itemX = new int[8];
    public static int[] itemOffsetX = new int[8];
    public static int[] itemSlideIndex = new int[8];
    public static int[] itemY = new int[8];
    /**
     * Current option of a VALUE entry. The label shown is strings[label + value], so the options
     * of one entry must sit in consecutive strings; ITEM entries keep 0.
     */
    public static int[] itemValues = new int[8];
    /**
     * Which setting a VALUE entry starts from: 0 reads iSoundOff and 1 reads iMatchLength.
     */
    public static int[] itemFlagA = new int[8];
    /**
     * Option count of a VALUE entry, and 0 for plain items. Confirming steps the value and wraps
     * it to 0 when it reaches this count.
     */
    public static int[] itemMax = new int[8];
    /**
     * String index of an entry's label; for VALUE entries the current value is added to it.
     */
    public static int[] itemLabelIndex = new int[8];
    /**
     * Header drawn right-aligned in the title band. OP_TEXT sets it, and it keeps the previous
     * screen's text when a script sets none.
     */
    public static String headerText = new String();
    /**
     * The badge box is 37 pixels square. boxOffset, 18, is its half width rounded down and is used
     * to center a box on a point.
     */
    public int boxSize = 37;
    public int boxOffset = 18;
    /**
     * Lines produced by wrapText for a PARAGRAPH; it holds at most 110.
     */
    public String[] wrappedLines = new String[110];
    private int lineCount;
    /**
     * Index of the first wrapped line drawn. Up and down move it between 0 and lineCount -
     * visibleLines.
     */
    private int scrollOffset = 0;
    /**
     * PARAGRAPH's second operand: 0 draws lines left-aligned at contentLeft + 1, and any other
     * value centers them on centerX.
     */
    private int textAlignMode;
    // Standings rows of the two games in each group, per league round
    public int[] slotIndexA = {0, 2, 4, 1, 3, 2, 1, 4, 0, 3, 4, 0, 1, 2, 3, 1, 0, 3, 3, 4};
    /**
     * Round r uses entries 2r and 2r+1 of both arrays, so 20 entries cover rounds 0 to 9. Round 0
     * pairs row 0 with 1 and row 2 with 3 in each group, leaving row 4 out. Round 1 pairs 4 with 0
     * and 1 with 2, leaving row 3 out.
     */
    public int[] slotIndexB = {1, 3, 0, 2, 0, 4, 0, 3, 2, 1, 2, 3, 4, 0, 4, 2, 4, 1, 2, 1};
    /**
     * Position in the current choice list: a teamOrder index on the pick screens, or a group
     * number on the standings and round results. loadScript resets it to 0 before CHOICE sets its
     * start.
     */
    private static int cursorIndex = 0;
    /**
     * Length of the choice list. Left and right wrap cursorIndex within 0 to cursorCount - 1, and
     * the cursor does not move while this is 0.
     */
    private static int cursorCount = 0;
    /**
     * Gap above the main menu's first item.
     */
    public static short scriptDefault = 26;
    /**
     * One row per game of a league round, 6 groups × 2 games. Each row holds home team, away team,
     * home score and away score, and rows 2g and 2g+1 belong to group g.
     */
    public int[][] roundGames = new int[12][4];
    /**
     * Semifinalists: [0] plays [1] and [2] plays [3]. The first pair comes from standings rows
     * 0-14 and the second from rows 15-29, so the final joins one team from each half.
     */
    public static int[] playoffTeams = new int[4];
    /**
     * Semifinal scores in the same order as playoffTeams: [0]-[1] for the first game and [2]-[3]
     * for the second.
     */
    public static int[] roundScores = new int[4];
    /**
     * Winners of the two semifinals, set by assignTeams in round 11.
     */
    public static int[] finalTeams = new int[2];
    /**
     * Final score, with [0] belonging to finalTeams[0]; the higher side becomes champion.
     */
    public static int[] finalScores = new int[2];
    /**
     * One script per screen. The static block builds them all and lists them in scripts by STATE_
     * value.
     */
    public static short[] mainMenuScript;
    public static short[] roundResultsScript;
    public static short[] leagueMenuScript;
    public static short[] nextMatchScript;
    public static short[] leagueHubScript;
    public static short[] matchIntroScript;
    public static short[] standingsScript;
    public static short[] seasonStatsScript;
    public static short[] optionsScript;
    public static short[] helpScript;
    public static short[] aboutScript;
    public static short[] pickHomeScript;
    public static short[] pickAwayScript;
    public static short[] pickTeamScript;
    public static short[] quickIntroScript;
    public static short[] quickIntervalScript;
    public static short[] leagueIntervalScript;
    public static short[] quickResultScript;
    public static short[] semifinalsScript;
    public static short[] semifinalResultsScript;
    public static short[] finalResultScript;
    public static short[] cupScript;
    public static short[] careerStatsScript;
    public static short[] helpPage1Script;
    public static short[] helpPage2Script;
    public static short[] helpPage3Script;
    public static short[] helpPage4Script;
    /**
     * Vertical gap between items, set to 21 in the static block. loadScript and drawScript both
     * step by it, so THEME text stays level with the items.
     */
    public static int itemStride;
    public static short[][] scripts;
    /**
     * Number of wrapped lines that fit on screen, computed in the constructor. drawText draws this
     * many, and key scrolling stops at lineCount - visibleLines.
     */
    private static int visibleLines;

    /**
     * Builds the screen for the state given by IceHockey.matchEnd. The layout values are set
     * before any script loads, since loadScript and wrapText use them.
     */
    public HockeyScreen(IceHockey midlet) {
        this.game = midlet;
        resultCode = 0;

        // On a 176-pixel-wide screen, for example, contentLeft is 19 and centerX is 19 + 157 / 2 =
        // 97.
        contentLeft = panelX + boardColors.length;
        contentWidth = IceHockey.screenWidth - contentLeft;
        centerX = contentLeft + contentWidth / 2;
        contentTop = iceTop + stripeColors.length;

        // Height left under the top and bottom images, measured in bold lines, less one. For
        // example, a 208-pixel-high screen whose two images sum to 96 (78 after subtracting 18),
        // with 13-pixel lines, gives 130 / 13 - 1 = 9.
        visibleLines = (IceHockey.screenHeight
                - (IceHockey.images[5].getHeight() + IceHockey.images[52].getHeight() - 18)) / boldFont.getHeight() - 1;

        // Case 0 opens the main menu and fills the slide table. Case 1 follows a played segment.
        // Case 2 returns to the league hub in league mode or to the main menu in quick mode, and
        // any other value opens the main menu.
        switch (IceHockey.matchEnd) {
            case 0:
                loadScript(STATE_MAIN_MENU, true);
                buildSlideTable();
                break;
            case 1:
                tieFlag = false;
                // After the third segment (period still 2), a level score earns a further
                // segment instead of a result.
                if ((IceHockey.period == 2) && (IceHockey.matchScores[0] == IceHockey.matchScores[1])) {
                    tieFlag = true;
                }
                // From league round 10 on, a level score after that extra segment pulls period
                // back, so a playoff game goes on until the score differs. Elsewhere the game ends
                // after it with period 4, the overtime type in recordGame and recordResult,
                // and it may end level.
                if ((IceHockey.gameMode == 0) && (IceHockey.period == 3) && (IceHockey.leagueRound >= 10) && (IceHockey.matchScores[0] == IceHockey.matchScores[1])) {
                    IceHockey.period--;
                    tieFlag = true;
                }
                // Worked example: a regular game level after three segments sets tieFlag at period
                // 2 and moves to 3, so an interval follows. After the extra segment period goes
                // from 3 to 4 with tieFlag false, and the game is recorded as type 4 even if it is
                // still level.
                IceHockey.period++;
                if ((IceHockey.period >= 3) && !tieFlag) {
                    if (IceHockey.gameMode == 0) {
                        if (IceHockey.leagueRound == 10) {
                            if (IceHockey.playerSlot == 0) {
                                // The semifinal the player is not in is simulated into the other
                                // slot; with leagueRound still 10, simulateGame writes
                                // roundScores.
                                simulateGame(playoffTeams[2], playoffTeams[3], 1);
                            } else {
                                simulateGame(playoffTeams[0], playoffTeams[1], 0);
                            }
                            // The player's semifinal goes into its own roundScores pair
                            // (playerSlot 0 or 1). The other semifinal was simulated just above.
                            roundScores[IceHockey.playerSlot * 2] = IceHockey.matchScores[0];
                            roundScores[IceHockey.playerSlot * 2 + 1] = IceHockey.matchScores[1];
                            // Round 11 makes the next match the final.
                            IceHockey.leagueRound++;
                            midlet.saveRecord();
                            loadScript(STATE_SEMIFINAL_RESULTS, true);
                        } else if (IceHockey.leagueRound == 11) {
                            finalScores[0] = IceHockey.matchScores[0];
                            finalScores[1] = IceHockey.matchScores[1];
                            if (finalScores[0] > finalScores[1]) {
                                IceHockey.champion = finalTeams[0];
                            } else {
                                IceHockey.champion = finalTeams[1];
                            }
                            // Round 12 makes the hub's next match open the cup screen.
                            IceHockey.leagueRound++;
                            // leagueTeam holds the team chosen on STATE_PICK_TEAM, and only its
                            // cup wins are counted.
                            if (IceHockey.champion == IceHockey.leagueTeam) {
                                IceHockey.cupsWon++;
                            }
                            midlet.saveRecord();
                            loadScript(STATE_FINAL_RESULT, true);
                        } else {
                            // The player's game goes into standings and stats first. scheduleGames
                            // then simulates the rest of the round, advances the round, saves and
                            // loads the results. The player's roundGames row is filled
                            // afterwards, since scheduleGames leaves that slot alone.
                            recordGame(IceHockey.matchTeams[0], IceHockey.matchScores[0], IceHockey.matchTeams[1], IceHockey.matchScores[1], IceHockey.period);
                            recordResult(IceHockey.leagueTeam, IceHockey.period, false);
                            scheduleGames();
                            // playerSlot is the slot assignTeams gave the player's game: i*2 or
                            // i*2+1 for group i.
                            roundGames[IceHockey.playerSlot][0] = IceHockey.matchTeams[0];
                            roundGames[IceHockey.playerSlot][1] = IceHockey.matchTeams[1];
                            roundGames[IceHockey.playerSlot][2] = IceHockey.matchScores[0];
                            roundGames[IceHockey.playerSlot][3] = IceHockey.matchScores[1];
                            loadScript(STATE_ROUND_RESULTS, true);
                        }
                    }
                    // A quick match goes into the index 0 stats, the ones shown on the career
                    // screen; the standings are untouched.
                    if (IceHockey.gameMode == 1) {
                        recordResult(IceHockey.matchTeams[0], IceHockey.period, true);
                        midlet.saveRecord();
                        loadScript(STATE_QUICK_RESULT, true);
                    }
                    break;
                }
                // Segments remain or a level score needs another one, so the interval screen for
                // the current mode is shown.
                if (IceHockey.gameMode == 0) {
                    loadScript(STATE_LEAGUE_INTERVAL, true);
                }
                if (IceHockey.gameMode == 1) {
                    loadScript(STATE_QUICK_INTERVAL, true);
                }
                // A level score also plays sound 6 over the interval.
                if (tieFlag) {
                    midlet.playSound(6);
                    break;
                }
                break;
            case 2:
                if (IceHockey.gameMode == 0) {
                    loadScript(STATE_LEAGUE_HUB, true);
                }
                if (IceHockey.gameMode == 1) {
                    loadScript(STATE_MAIN_MENU, true);
                }
                break;
            default:
                loadScript(STATE_MAIN_MENU, true);
                break;
        }
    }

    /**
     * Runs once per frame: moves the sliding items, then replays the script's actions so picks and
     * settings are written back. The caller acts on the returned code.
     */
    public final int tick() {
        advanceAnim();
        skipScript();
        return resultCode;
    }

    /**
     * Once exiting, only the exit image is drawn. Otherwise the layers go background, items,
     * script drawings, and finally the confirmation on top.
     */
    public final void paint(Graphics g) {
        if (exiting) {
            if (GameScreen.splashImage != null)
                g.drawImage(GameScreen.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        GameScreen.clipToScreen(g);
        drawBackground(g);
        drawItems(g);
        drawScript(g);

        // Drawn last so it covers the screen's content.
        if (dialogOpen) {
            IceHockey.drawConfirmation(g, dialogChoice, false);
            return;
        }
    }

    /**
     * Drops the wrapped text and the badges. Afterwards wrappedLines and both badges are null, so
     * this screen must not be loaded or painted again.
     */
    public final void release() {
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = null;
        }
        wrappedLines = null;
        leftBadge.release();
        leftBadge = null;
        rightBadge.release();
        rightBadge = null;
    }

    private void advanceAnim() {
        switch (animMode) {
            case 0:
                slideIn();
                break;
            case 2:
                slideOut();
                break;
        }
    }

    /**
     * Runs once while loading. Action 2 starts a match: it zeroes totals and period, and with
     * gameMode 1 takes both teams from playerChoice. Action 6 loads the settings into the value
     * items. Only action 5 halts loading.
     */
    private boolean executeOp(int opKind, int i) {
        boolean shouldHalt = false;
        switch (opKind) {
            case 2:
                if (IceHockey.gameMode == 1) {
                    // Quick mode copies the picked teams, while league mode keeps the teams that
                    // assignTeams stored.
                    IceHockey.matchTeams[0] = playerChoice[0];
                    IceHockey.matchTeams[1] = playerChoice[1];
                }
                // Scores and period restart from zero for a new match.
                IceHockey.matchScores[0] = 0;
                IceHockey.matchScores[1] = 0;
                IceHockey.period = 0;
                break;
            case 5:
                // assignTeams loads another script itself (match intro, results or cup), replacing
                // script and the items. Halting stops the outer loop from reading the new script
                // with the old pc.
                assignTeams();
                shouldHalt = true;
                break;
            case 6:
                // Overrides what the VALUE ops read. The third options entry reads iMatchLength by
                // its flag and is then set to iCamera here, since this action comes last in
                // optionsScript.
                itemValues[0] = IceHockey.iSoundOff;
                itemValues[1] = IceHockey.iMatchLength;
                itemValues[2] = IceHockey.iCamera;
                break;

            default:
        }
        return shouldHalt;
    }

    /**
     * Write-back half of the actions, run on each tick by skipScript. Action 0 stores the
     * highlighted team in playerChoice[i], and action 6 copies the three option values into the
     * settings.
     */
    private void restoreOp(int opKind, int i) {
        switch (opKind) {
            case 0:
                selectValue(i);
                break;
            case 6:
                IceHockey.iSoundOff = itemValues[0];
                IceHockey.iMatchLength = itemValues[1];
                IceHockey.iCamera = itemValues[2];
                break;
        }
    }

    /**
     * Draw half of the actions, run on each paint by drawScript; actions 2, 5 and 6 draw nothing.
     * Action 4 shows career stats on STATE_CAREER_STATS and season stats otherwise.
     */
    private void drawOp(Graphics g, int i, int i2) {
        switch (i) {
            case 0:
                drawTeamCard(g, i2);
                break;
            case 1:
                drawMatchup(g);
                break;
            case 3:
                drawStandings(g);
                break;
            case 4:
                drawStats(g, currentState == STATE_CAREER_STATS);
                break;
            case 7:
                drawCurrentMatch(g);
                break;
            case 8:
                drawGroupResults(g);
                break;
            case 9:
                drawRound(g);
                break;
            case 10:
                drawSemifinalResults(g);
                break;
            case 11:
                drawSemifinalPairs(g);
                break;
            case 12:
                drawFinalResult(g);
                break;
            case 13:
                drawCupScreen(g);
        }
    }

    // Slides the menu items in from the right
    private void slideIn() {
        // Counts items already at slot 0; once all of them are there, animMode becomes 1. With no
        // items this happens on the first call.
        int steppedCount = 0;
        if (itemCount > 0) {
            for (int idx = 0; idx < itemCount; idx++) {
                // Items start two slots apart, so they arrive one after another: item 0 from
                // slideStop, item 1 from slideStop + 2.
                if (itemSlideIndex[idx] > 0) {
                    itemSlideIndex[idx]--;
                } else {
                    steppedCount++;
                }
                int slot = itemSlideIndex[idx];
                if (slot < 0)
                    slot = 0;
                itemOffsetX[idx] = slideTable[slot];
            }
        }
        if (steppedCount == itemCount) {
            animMode = 1;
        }
    }

    // Slides the menu items out, then opens the next screen
    private void slideOut() {
        // Counts items that have reached slideStop. keyPressed starts item i at slot -2i, which is
        // clamped to slot 0 here, so later items wait before they move.
        int steppedCount = 0;
        if (itemCount > 0) {
            for (int idx = 0; idx < itemCount; idx++) {
                if (itemSlideIndex[idx] < slideStop) {
                    itemSlideIndex[idx]++;
                } else {
                    steppedCount++;
                }
                int slot = itemSlideIndex[idx];
                if (slot < 0)
                    slot = 0;
                itemOffsetX[idx] = slideTable[slot];
            }
        }
        // Every item is off screen, or there were none, so the next screen opens.
        if (steppedCount == itemCount) {
            if (animTarget == 0) {
                // Only the selected item's target decides. STATE_EXIT ends with resultCode 2
                // instead of loading a script.
                if (itemKinds[selectedIndex] == STATE_EXIT) {
                    resultCode = 2;
                } else {
                    loadScript(itemKinds[selectedIndex], true);
                }
            }
            // Back: popHistory yields the previous state, which is loaded without pushing so it is
            // not recorded twice.
            if (animTarget == 1) {
                loadScript(popHistory(), false);
            }
        }
    }

    /**
     * Shifts each entry one place older and puts state first. Example: pushing 23 onto [9, 0, ...]
     * gives [23, 9, 0, ...].
     */
    private static void pushHistory(int state) {
        for (int i = 5; i > 0; i--) {
            history[i] = history[i - 1];
        }
        history[0] = state;
    }

    /**
     * Drops the newest entry and returns the one below it, which is the screen to return to. [23,
     * 9, 0, ...] becomes [9, 0, ...] and returns 9; the oldest slot keeps its value.
     */
    private static int popHistory() {
        for (int i = 0; i < 5; i++) {
            history[i] = history[i + 1];
        }
        return history[0];
    }

    /**
     * Resets per-screen state, selects scripts[state] and interprets it once to build items and
     * settings, then starts the slide-in. Every screen change here goes through this method.
     */
    private void loadScript(int state, boolean push) {
        currentState = state;
        // With isSoundOn false the sound entry is hidden, so the selection starts on the second
        // entry.
        if (!IceHockey.isSoundOn && (currentState == STATE_OPTIONS)) {
            selectedIndex = 1;
        } else {
            selectedIndex = 0;
        }
        int pc = 0;
        itemCount = 0;
        lineCount = 0;
        pendingState = -1;
        finished = false;
        cursorIndex = 0;
        // Clearing the values and maxima of all eight slots stops entries left from a previous
        // screen from cycling or shifting their labels.
        for (int i = 0; i < 8; i++) {
            itemValues[i] = 0;
            itemMax[i] = 0;
        }
        script = scripts[state];
        // Layout cursor: the first item sits at contentTop plus any SKIP, at x 33, and each
        // further item is 21 lower and 6 further right. Example: mainMenuScript's SKIP of 26 puts
        // item 0 at y 52 and item 1 at y 73, x 39.
        int y = contentTop;
        int x = panelX + 20;
        // Items start off screen and slide in.
        int slideIndex = slideStop;
        // Back steps and screens loaded from inside another load pass false, so only forward moves
        // are remembered.
        if (push) {
            pushHistory(state);
        }
        // Interprets each opcode together with its operands. Scripts may contain only these twelve
        // opcodes, as the default case does not move pc.
        do {
            switch (script[pc]) {
                case OP_TEXT:
                    // Operand: header string index.
                    headerText = IceHockey.strings[script[pc + 1]];
                    pc += 2;
                    break;
                case OP_ITEM:
                    // With no team chosen yet (leagueTeam -1), this menu's second entry is dropped
                    // without advancing y, x or slideIndex, so the next entry takes its place.
                    if ((currentState == STATE_LEAGUE_MENU) && (itemCount == 1) && (IceHockey.leagueTeam == -1)) {
                        pc += 3;
                        break;
                    }
                    // Operands: label string, then target state.
                    itemKinds[itemCount] = script[pc + 2];
                    itemLabelIndex[itemCount] = script[pc + 1];
                    itemY[itemCount] = y;
                    itemX[itemCount] = x;
                    itemSlideIndex[itemCount] = slideIndex;
                    itemOffsetX[itemCount] = slideTable[slideIndex];
                    itemMax[itemCount] = 0;
                    itemFlagA[itemCount] = 0;
                    y += itemStride;
                    x += 6;
                    slideIndex += 2;
                    itemCount++;
                    pc += 3;
                    break;
                case OP_FLAGS:
                    hudFlags = script[pc + 1];
                    // Flag bits: 1 draws images[51] and lets key -7 go back. 2 draws images[53]
                    // and lets -6/-5 open the selected item. 4 sets gameMode to 0 and 8 sets it
                    // to 1. For example, leagueMenuScript's 7 is 1|2|4 and pickHomeScript's 11
                    // is 1|2|8.
                    if ((hudFlags & 4) > 0) {
                        IceHockey.gameMode = 0;
                    }
                    if ((hudFlags & 8) > 0) {
                        IceHockey.gameMode = 1;
                    }
                    pc += 2;
                    break;
                case OP_SKIP:
                    // Operand: extra vertical gap in pixels.
                    y += script[pc + 1];
                    pc += 2;
                    break;
                case OP_CHOICE:
                    // The operands are the entry count, then the starting index; pickAwayScript's
                    // 30, 15 opens on entry 15 of 30.
                    cursorIndex = script[pc + 2];
                    cursorCount = script[pc + 1];
                    pc += 3;
                    break;
                case OP_ACTION:
                    // Operands: action code and an argument; executeOp decides whether loading
                    // stops here.
                    boolean shouldHalt = executeOp(script[pc + 1], script[pc + 2]);
                    if (shouldHalt) {
                        return;
                    }
                    pc += 3;
                    break;
                // THEME and COLOR only draw, so loading steps over their three operands.
                case OP_THEME:
                    pc += 4;
                    break;
                case OP_COLOR:
                    pc += 4;
                    break;
                case OP_GOTO:
                    // Confirming this screen will load this state and push it into history.
                    pendingState = script[pc + 1];
                    pc += 2;
                    break;
                case OP_STOP:
                    // Confirming this screen ends it with resultCode 1; the operand is not read.
                    finished = true;
                    pc += 2;
                    break;
                case OP_VALUE:
                    // VALUE operands: label string, option count and setting flag. Like ITEM, it
                    // takes the next row of the layout.
                    itemKinds[itemCount] = -1;
                    itemY[itemCount] = y;
                    itemX[itemCount] = x;
                    itemSlideIndex[itemCount] = slideIndex;
                    itemOffsetX[itemCount] = slideTable[slideIndex];
                    itemMax[itemCount] = script[pc + 2];
                    itemFlagA[itemCount] = script[pc + 3];
                    // Flag 0 reads iSoundOff and flag 1 reads iMatchLength; any other value leaves
                    // the item at 0.
                    if (itemFlagA[itemCount] == 0)
                        itemValues[itemCount] = IceHockey.iSoundOff;
                    if (itemFlagA[itemCount] == 1)
                        itemValues[itemCount] = IceHockey.iMatchLength;
                    itemLabelIndex[itemCount] = script[pc + 1];
                    y += itemStride;
                    x += 6;
                    slideIndex += 2;
                    itemCount++;
                    pc += 4;
                    break;
                case OP_PARAGRAPH:
                    // Wraps the string operand into wrappedLines and resets scrolling; the second
                    // operand is the alignment.
                    wrapText(script[pc + 1]);
                    scrollOffset = 0;
                    textAlignMode = script[pc + 2];
                    pc += 3;
                    break;
                default:
                    break;
            }
        } while (pc < script.length);
        // Starts the slide-in. A halted load returns before this line, but its nested loadScript
        // has already set it.
        animMode = 0;
    }

    /**
     * Per-tick pass that runs only restoreOp for ACTION ops. Every other case steps pc by the same
     * operand count that loadScript uses.
     */
    private void skipScript() {
        int pc = 0;
        do {
            switch (script[pc]) {
                case OP_TEXT:
                    pc += 2;
                    break;
                case OP_ITEM:
                    pc += 3;
                    break;
                case OP_FLAGS:
                    pc += 2;
                    break;
                case OP_SKIP:
                    pc += 2;
                    break;
                case OP_CHOICE:
                    pc += 3;
                    break;
                case OP_ACTION:
                    restoreOp(script[pc + 1], script[pc + 2]);
                    pc += 3;
                    break;
                case OP_THEME:
                    pc += 4;
                    break;
                case OP_COLOR:
                    pc += 4;
                    break;
                case OP_GOTO:
                    pc += 2;
                    break;
                case OP_STOP:
                    pc += 2;
                    break;
                case OP_VALUE:
                    pc += 4;
                    break;
                case OP_PARAGRAPH:
                    pc += 3;
                    break;
                default:
                    break;
            }
        } while (pc < script.length);
    }

    /**
     * Per-paint pass that tracks y exactly as loadScript laid out the items, so THEME text lines
     * up between them, and runs the draw side of each ACTION and PARAGRAPH.
     */
    private void drawScript(Graphics g) {
        int pc = 0;
        int y = contentTop;
        do {
            switch (script[pc]) {
                case OP_TEXT:
                    pc += 2;
                    break;
                case OP_ITEM:
                    // Items take up space here too, matching loadScript's layout.
                    y += itemStride;
                    pc += 3;
                    break;
                case OP_FLAGS:
                    pc += 2;
                    break;
                case OP_SKIP:
                    y += script[pc + 1];
                    pc += 2;
                    break;
                case OP_CHOICE:
                    pc += 3;
                    break;
                case OP_ACTION:
                    drawOp(g, script[pc + 1], script[pc + 2]);
                    pc += 3;
                    break;
                // THEME operands: string index; font, where 0 is regular, 1 bold, 2 small and any
                // other value keeps the current font; and x, where -1 centers on centerX.
                case OP_THEME: {
                    short textID = script[pc + 1];
                    if (script[pc + 2] == 0)
                        g.setFont(regularFont);
                    if (script[pc + 2] == 1)
                        g.setFont(boldFont);
                    if (script[pc + 2] == 2)
                        g.setFont(smallFont);
                    int label;
                    if (script[pc + 3] == -1) {
                        label = centerX - g.getFont().stringWidth(IceHockey.strings[textID]) / 2;
                    } else if (script[pc + 3] == -2) {
                        label = IceHockey.screenWidth - g.getFont().stringWidth(IceHockey.strings[textID]) / 2;
                    } else {
                        label = script[pc + 3];
                    }
                    g.drawString(IceHockey.strings[textID], label, y, Graphics.TOP | Graphics.LEFT);
                    pc += 4;
                    break;
                }
                case OP_COLOR:
                    // COLOR operands are red, green and blue, and they stay in effect for later
                    // drawing in this pass.
                    g.setColor(script[pc + 1], script[pc + 2], script[pc + 3]);
                    pc += 4;
                    break;
                case OP_GOTO:
                    pc += 2;
                    break;
                case OP_STOP:
                    pc += 2;
                    break;
                case OP_VALUE:
                    y += itemStride;
                    pc += 4;
                    break;
                case OP_PARAGRAPH:
                    drawText(g);
                    pc += 3;
                    break;
                default:
                    break;
            }
        } while (pc < script.length);
    }

    /**
     * Stores the team at the highlighted teamOrder position. It runs on each tick, so playerChoice
     * follows the cursor while the pick screen is open.
     */
    private void selectValue(int index) {
        playerChoice[index] = IceHockey.teamOrder[cursorIndex];
    }

    /**
     * Team card for the pick screens: badge box, name and a rule, then offense, defense and goalie
     * star rows from the team's ratings.
     */
    private void drawTeamCard(Graphics g, int slot) {
        int y = contentTop + 12;
        int team = IceHockey.teamOrder[cursorIndex];
        // Teams 0-14 use sheet images[58] and teams 15-29 use images[59], with frame team mod 15;
        // team 17 uses images[59], frame 2.
        int imageIndex = 58 + team / 15;
        int boxX = centerX - boxOffset;
        // images[54] sits left of the box, and a horizontally flipped copy (DirectGraphics flip
        // value 8192) sits on the right.
        g.drawImage(IceHockey.images[54], contentLeft + 40, y + 13, Graphics.TOP | Graphics.LEFT);
        DirectUtils.getDirectGraphics(g)
                .drawImage(IceHockey.images[54], IceHockey.screenWidth - 40 - IceHockey.images[54].getWidth(), y + 13,
                        Graphics.TOP | Graphics.LEFT, 8192);
        // A grey copy one pixel down and right, with the white box drawn over it, gives a drop
        // shadow.
        g.setColor(140, 140, 140);
        g.fillRect(boxX + 1, y + 1, boxSize, boxSize);
        g.setColor(255, 255, 255);
        g.fillRect(boxX, y, boxSize, boxSize);
        leftBadge.frame = team >= 15 ? team - 15 : team;
        leftBadge.setPosition(boxX, y);
        leftBadge.draw(IceHockey.images[imageIndex], g, 15);
        GameScreen.clipToScreen(g);
        int nameY = y + (boxSize + 4);
        g.setFont(regularFont);
        g.setColor(headingColor);
        drawLabel(g, team, centerX - g.getFont().stringWidth(IceHockey.teamNames[team]) / 2, nameY,
                Graphics.TOP | Graphics.LEFT, false);
        int lineY = nameY + (g.getFont().getHeight() + 4);
        g.setColor(lineColor);
        g.drawLine(contentLeft + 5, lineY, IceHockey.screenWidth - 5, lineY);
        lineY += 4;
        g.setFont(regularFont);
        // Star size comes from images[56]; each label sits one line above its row.
        int starWidth = IceHockey.images[56].getWidth();
        int starHeight = IceHockey.images[56].getHeight();
        int fontHeight = g.getFont().getHeight();
        g.setColor(normalTextColor);
        g.drawString(IceHockey.strings[29], centerX - g.getFont().stringWidth(IceHockey.strings[29]) / 2, lineY,
                Graphics.TOP | Graphics.LEFT);
        int starsY = lineY + (fontHeight + 1);
        int count = offenseRating(team);
        // Centers the row: three stars 10 pixels wide start 15 pixels left of centerX.
        int starX = centerX - count * starWidth / 2;
        for (int i = 0; i < count; i++) {
            g.drawImage(IceHockey.images[56], starX, starsY, Graphics.TOP | Graphics.LEFT);
            starX += starWidth;
        }
        int labelY = starsY + (starHeight + 5);
        g.drawString(IceHockey.strings[30], centerX - g.getFont().stringWidth(IceHockey.strings[30]) / 2, labelY,
                Graphics.TOP | Graphics.LEFT);
        starsY = labelY + (fontHeight + 1);
        count = defenseRating(team);
        starX = centerX - count * starWidth / 2;
        for (int i = 0; i < count; i++) {
            g.drawImage(IceHockey.images[56], starX, starsY, Graphics.TOP | Graphics.LEFT);
            starX += starWidth;
        }
        labelY = starsY + (starHeight + 5);
        g.drawString(IceHockey.strings[31], centerX - g.getFont().stringWidth(IceHockey.strings[31]) / 2, labelY,
                Graphics.TOP | Graphics.LEFT);
        starsY = labelY + (fontHeight + 1);
        count = goalieRating(team);
        starX = centerX - count * starWidth / 2;
        for (int i = 0; i < count; i++) {
            g.drawImage(IceHockey.images[56], starX, starsY, Graphics.TOP | Graphics.LEFT);
            starX += starWidth;
        }
    }

    /**
     * Between-segment view: the period title, then both teams with their current scores, centered
     * in the space under the title.
     */
    private void drawMatchup(Graphics g) {
        // The title follows the segment count: string 21 plus period.
        int titleIndex = 21 + IceHockey.period;
        g.setFont(boldFont);
        int x = centerX - g.getFont().stringWidth(IceHockey.strings[titleIndex]) / 2;
        int y = contentTop + 20;
        g.setColor(selectedFillColor);
        g.drawString(IceHockey.strings[titleIndex], x, y, Graphics.TOP | Graphics.LEFT);
        int top = y + (g.getFont().getHeight() + 4);
        // Vertical middle of the area from top down to 6 pixels above the bottom.
        int middle = top + (IceHockey.screenHeight - top - 6) / 2;
        drawTeamPair(g, IceHockey.matchTeams[0], IceHockey.matchTeams[1], IceHockey.matchScores[0],
                IceHockey.matchScores[1], middle, true);
    }

    /**
     * Draws one game centered on (centerX, centerY). images[57] goes in the middle with short
     * lines above and below, a badge box sits 33 pixels to each side, short names go above, and
     * scores go below when showScores is set.
     */
    private void drawTeamPair(Graphics g, int team1, int team2, int score1, int score2, int centerY,
            boolean showScores) {
        g.drawImage(IceHockey.images[57], centerX, centerY - IceHockey.images[57].getHeight() / 2,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(lineColor);
        g.fillRect(centerX, centerY - IceHockey.images[57].getHeight() / 2 - 4 - 18, 1, 18);
        g.fillRect(centerX, centerY + IceHockey.images[57].getHeight() / 2 + 4, 1, 18);
        // boxSize / 2 is 18, so the box centers are at centerX - 33 and centerX + 33.
        int leftX = centerX - 15 - boxSize / 2;
        int rightX = centerX + 15 + boxSize / 2;
        g.setColor(140, 140, 140);
        g.fillRect(leftX - boxOffset + 1, centerY + 1 - boxOffset, boxSize, boxSize);
        g.fillRect(rightX - boxOffset + 1, centerY + 1 - boxOffset, boxSize, boxSize);
        g.setColor(255, 255, 255);
        g.fillRect(leftX - boxOffset, centerY - boxOffset, boxSize, boxSize);
        g.fillRect(rightX - boxOffset, centerY - boxOffset, boxSize, boxSize);
        int leftImage = 58 + team1 / 15;
        leftBadge.setPosition(leftX - boxSize / 2, centerY - boxOffset);
        leftBadge.frame = team1 >= 15 ? team1 - 15 : team1;
        leftBadge.draw(IceHockey.images[leftImage], g, 15);
        int rightImage = 58 + team2 / 15;
        rightBadge.setPosition(rightX - boxSize / 2, centerY - boxOffset);
        rightBadge.frame = team2 >= 15 ? team2 - 15 : team2;
        rightBadge.draw(IceHockey.images[rightImage], g, 15);
        GameScreen.clipToScreen(g);
        // Names sit one font height plus 4 above the boxes, in the current font.
        int nameY = centerY - boxOffset - g.getFont().getHeight() - 4;
        g.setColor(headingColor);
        g.drawString(IceHockey.teamShortNames[team1], leftX, nameY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(IceHockey.teamShortNames[team2], rightX, nameY, Graphics.TOP | Graphics.HCENTER);
        // Pairings without results pass false to leave the scores out.
        if (showScores) {
            int scoreY = centerY + boxOffset + 4;
            g.setColor(selectedFillColor);
            g.drawString(Integer.toString(score1), leftX, scoreY, Graphics.TOP | Graphics.HCENTER);
            g.drawString(Integer.toString(score2), rightX, scoreY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawCurrentMatch(Graphics g) {
        drawTeamPair(g, IceHockey.matchTeams[0], IceHockey.matchTeams[1], IceHockey.matchScores[0],
                IceHockey.matchScores[1], IceHockey.screenHeight / 2, true);
    }

    /**
     * The final is centered at a fixed y of 120.
     */
    private void drawFinalResult(Graphics g) {
        drawTeamPair(g, finalTeams[0], finalTeams[1], finalScores[0], finalScores[1], 120, true);
    }

    /**
     * Semifinals go at fixed heights 70 and 170, with their scores taken from roundScores.
     */
    private void drawSemifinalResults(Graphics g) {
        drawTeamPair(g, playoffTeams[0], playoffTeams[1], roundScores[0], roundScores[1], 70, true);
        drawTeamPair(g, playoffTeams[2], playoffTeams[3], roundScores[2], roundScores[3], 170, true);
    }

    /**
     * Pairings shown before the semifinals are played, without scores.
     */
    private void drawSemifinalPairs(Graphics g) {
        drawTeamPair(g, playoffTeams[0], playoffTeams[1], 0, 0, 70, false);
        drawTeamPair(g, playoffTeams[2], playoffTeams[3], 0, 0, 170, false);
    }

    private void drawGroupResults(Graphics g) {
        // cursorIndex picks the group (0-5 under roundResultsScript's 6 entries). Its two games are
        // roundGames rows 2g and 2g+1, so group 5 uses rows 10 and 11.
        int pair = cursorIndex * 2;
        g.drawImage(IceHockey.images[54], contentLeft + 5, 115, Graphics.TOP | Graphics.LEFT);
        DirectUtils.getDirectGraphics(g)
                .drawImage(IceHockey.images[54], IceHockey.screenWidth - 5 - IceHockey.images[54].getWidth(), 115,
                        Graphics.TOP | Graphics.LEFT, 8192);
        g.setColor(262660);
        g.setFont(boldFont);
        g.drawString(IceHockey.strings[38 + cursorIndex], centerX, 115, Graphics.TOP | Graphics.HCENTER);
        drawTeamPair(g, roundGames[pair][0], roundGames[pair][1], roundGames[pair][2], roundGames[pair][3], 70,
                true);
        drawTeamPair(g, roundGames[pair + 1][0], roundGames[pair + 1][1], roundGames[pair + 1][2],
                roundGames[pair + 1][3], 170, true);
    }

    /**
     * Shows the champion's name, then the cup image near the bottom, 20 pixels right of center.
     * The image is loaded after System.gc on each paint and not kept; if loading fails, only the
     * name shows.
     */
    private void drawCupScreen(Graphics g) {
        g.setColor(titleColor);
        g.setFont(boldFont);
        drawLabel(g, IceHockey.champion, centerX, 45, Graphics.TOP | Graphics.HCENTER, false);
        System.gc();
        Image image;
        try {
            image = Image.createImage("/stanleycup.png");
        } catch (Exception e) {
            System.out.println("Error loading stanleycup.png");
            e.printStackTrace();
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        g.drawImage(image, centerX + 20 - width / 2, IceHockey.screenHeight - height - 10,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawRound(Graphics g) {
        int x = contentLeft + 15;
        int y = contentTop + 26;
        g.setColor(titleColor);
        g.setFont(boldFont);
        // Rounds 10 and 11 show their own labels, 12 shows none, and earlier rounds count from 1
        // (leagueRound 0 shows 1).
        switch (IceHockey.leagueRound) {
            case 10:
                g.drawString(IceHockey.strings[56] + " " + IceHockey.strings[57], x, y,
                        Graphics.TOP | Graphics.LEFT);
                return;
            case 11:
                g.drawString(IceHockey.strings[56] + " " + IceHockey.strings[58], x, y,
                        Graphics.TOP | Graphics.LEFT);
                return;
            case 12:
                return;
            default:
                g.drawString(IceHockey.strings[56] + " " + (IceHockey.leagueRound + 1), x, y,
                        Graphics.TOP | Graphics.LEFT);
                return;
        }
    }

    /**
     * Each entry is a bar from its x plus slide offset to the right edge, height + 4 tall starting
     * 2 above itemY, with a half circle at the left and two shadow rows below. Its label is
     * right-aligned 5 from the right edge plus the same offset, so the whole entry slides
     * together.
     */
    private void drawItems(Graphics g) {
        int height = boldFont.getHeight();
        if (itemCount > 0) {
            g.setFont(boldFont);
            for (int idx = 0; idx < itemCount; idx++) {
                int textColor;
                int fillColor;
                int shadowColor;
                if (idx == selectedIndex) {
                    textColor = selectedTextColor;
                    fillColor = selectedFillColor;
                    shadowColor = selectedShadowColor;
                } else {
                    textColor = normalTextColor;
                    fillColor = normalFillColor;
                    shadowColor = normalShadowColor;
                }
                // With sound off on the options screen, the entry showing string 45 is skipped.
                // optionsScript's first value item has label 45, so it disappears while its value
                // is 0.
                if (IceHockey.isSoundOn || currentState != STATE_OPTIONS || itemLabelIndex[idx] + itemValues[idx] != 45) {
                    g.setColor(fillColor);
                    g.fillRect(itemX[idx] + itemOffsetX[idx], itemY[idx] - 2, IceHockey.screenWidth - itemX[idx],
                            height + 2 + 2);
                    // The arc starts at 270 and sweeps -180 degrees, giving the left half of the
                    // circle that rounds the bar's left end.
                    g.fillArc(itemX[idx] + itemOffsetX[idx] - height / 2, itemY[idx] - 2, height, height + 2 + 2, 270,
                            -180);
                    g.setColor(shadowColor);
                    // Two one-pixel shadow rows, the second shifted 2 pixels right.
                    g.fillRect(itemX[idx] + itemOffsetX[idx], itemY[idx] + height + 2,
                            IceHockey.screenWidth - itemX[idx], 1);
                    g.fillRect(itemX[idx] + itemOffsetX[idx] + 2, itemY[idx] + height + 2 + 1,
                            IceHockey.screenWidth - itemX[idx] + 2, 1);
                    g.setColor(textColor);
                    g.drawString(IceHockey.strings[itemLabelIndex[idx] + itemValues[idx]],
                            IceHockey.screenWidth + itemOffsetX[idx] - 5, itemY[idx], Graphics.TOP | Graphics.RIGHT);
                }
            }
            return;
        }
    }

    /**
     * Draws fixed layers from the top: light strip, title band with header, stripe rows and body
     * fill. Then come the board panel with its boardColors rows and columns, images[52] at the top
     * left, and the soft-key images chosen by hudFlags.
     */
    private void drawBackground(Graphics g) {
        g.setColor(12837627);
        g.fillRect(0, 0, IceHockey.screenWidth, titleStripHeight);
        g.setColor(9489130);
        g.fillRect(0, titleStripHeight, IceHockey.screenWidth, iceTop - titleStripHeight);
        g.setColor(titleColor);
        g.setFont(boldFont);
        g.drawString(headerText, IceHockey.screenWidth - titleMargin, titleBaseline, Graphics.TOP | Graphics.RIGHT);
        for (int i = 0; i < stripeColors.length; i++) {
            g.setColor(stripeColors[i]);
            g.fillRect(0, iceTop + i, IceHockey.screenWidth, 1);
        }
        g.setColor(12837619);
        g.fillRect(0, iceTop + stripeColors.length, IceHockey.screenWidth,
                IceHockey.screenHeight - (iceTop + stripeColors.length));
        g.fillRect(14, 29, 5, 25);
        g.setColor(9489130);
        // Board panel from (panelX, boardTop) to the bottom right.
        g.fillRect(panelX, boardTop, IceHockey.screenWidth - panelX, IceHockey.screenHeight - boardTop);
        g.setColor(12837619);
        g.fillRect(13, 29, 5, 25);
        // Row i runs right from (54, 26 + i) and column i runs down from (13 + i, 63).
        for (int i = 0; i < boardColors.length; i++) {
            g.setColor(boardColors[i]);
            g.fillRect(stripeRowX, stripeRowY + i, IceHockey.screenWidth - stripeRowX, 1);
            g.fillRect(stripeColumnX + i, stripeColumnY, 1, IceHockey.screenHeight - stripeColumnY);
        }
        g.drawImage(IceHockey.images[52], 0, 0, Graphics.TOP | Graphics.LEFT);
        if ((hudFlags & 1) > 0) {
            g.drawImage(IceHockey.images[51], IceHockey.screenWidth - IceHockey.images[51].getWidth(),
                    IceHockey.screenHeight - IceHockey.images[51].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if ((hudFlags & 2) > 0) {
            g.drawImage(IceHockey.images[53], 0, IceHockey.screenHeight - IceHockey.images[53].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        GameScreen.clipToScreen(g);
    }

    /**
     * Offense, defense and goalie average teamStats columns 0/3/6, 1/4/7 and 2/5/8 with integer
     * division; 3, 4 and 4 give 3 stars.
     */
    private int offenseRating(int team) {
        return (IceHockey.teamStats[team][0] + IceHockey.teamStats[team][3] + IceHockey.teamStats[team][6]) / 3;
    }

    private int defenseRating(int team) {
        return (IceHockey.teamStats[team][1] + IceHockey.teamStats[team][4] + IceHockey.teamStats[team][7]) / 3;
    }

    private int goalieRating(int team) {
        return (IceHockey.teamStats[team][2] + IceHockey.teamStats[team][5] + IceHockey.teamStats[team][8]) / 3;
    }

    /**
     * Handles one key. Dialog keys are handled on their own. Otherwise confirm (-6 or -5) runs
     * before back (-7), then left and right move the choice cursor while up and down move the
     * selection and the text scroll. Game actions are matched both as Canvas values (UP 1, LEFT 2,
     * RIGHT 5, DOWN 6) and as the key codes of 2, 4, 6 and 8.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        if (exiting) {
            return;
        }
        // Keys other than -6 and -5 only flip the choice if they are up or down; any other key is
        // ignored.
        if (dialogOpen) {
            if (keyCode != -6 && keyCode != -5) {
                // Up and down toggle dialogChoice between 0 and 1.
                if (gameAction == 1 || gameAction == 50 || gameAction == 6 || gameAction == 56) {
                    dialogChoice = (dialogChoice + 1) % 2;
                }
                return;
            }
            // dialogChoice 0 confirms. Every image is released to make room for the exit image, and
            // after that paint shows only that image and keys are ignored. Phase 1 closes the
            // dialog.
            if (dialogChoice == 0) {
                for (int i = 0; i < IceHockey.images.length; i++) {
                    IceHockey.images[i] = null;
                }
                exiting = true;
                System.gc();
                try {
                    GameScreen.splashImage = Image.createImage("/aeExit.png");
                } catch (Exception e) {
                    System.out.println("Error loading aeExit.png");
                    e.printStackTrace();
                }
                exitTimer = 0;
                return;
            }
            // Any other choice closes the dialog and clears resultCode.
            dialogOpen = false;
            resultCode = 0;
            return;
        }
        // Confirm first steps a value entry, then follows a GOTO, then ends a STOP screen, then
        // opens the selected entry.
        if (keyCode == -6 || keyCode == -5) {
            // Only VALUE entries have itemMax above 0, because loadScript zeroes the rest. With 2
            // options the value goes 0, 1, 0.
            if (itemMax[selectedIndex] > 0 && ++itemValues[selectedIndex] >= itemMax[selectedIndex]) {
                itemValues[selectedIndex] = 0;
            }
            // A GOTO target takes precedence over finishing and menu selection. Going from
            // STATE_PICK_TEAM to the hub calls resetLeague and resetSeasonStats and
            // stores the team in leagueTeam before saving.
            if (pendingState != -1) {
                if (currentState == STATE_PICK_TEAM && pendingState == STATE_LEAGUE_HUB) {
                    game.resetLeague();
                    game.resetSeasonStats();
                    IceHockey.leagueTeam = IceHockey.teamOrder[cursorIndex];
                    game.saveRecord();
                }
                loadScript(pendingState, true);
                return;
            }
            if (finished) {
                resultCode = 1;
                hudFlags = 0;
                return;
            }
            // Confirm opens an entry only when flag 2 is set and the screen has entries.
            if ((hudFlags & 2) > 0 && itemCount > 0) {
                // Index 6 is the seventh entry, which only mainMenuScript has (STATE_EXIT). It
                // opens the confirmation instead of sliding out.
                if (selectedIndex != 6) {
                    animMode = 2;
                    animTarget = 0;
                    for (int i = 0; i < itemCount; i++) {
                        // Stagger: item i starts at slot -2i, so item 0 leaves first.
                        itemSlideIndex[i] = -(i * 2);
                    }
                } else {
                    dialogOpen = true;
                }
            }
        }
        // Back needs flag 1. On the main menu it asks whether to quit instead of leaving.
        if (keyCode == -7 && (hudFlags & 1) > 0) {
            if (currentState == STATE_MAIN_MENU) {
                dialogOpen = true;
                return;
            }
            // Settings already follow the entries on each tick through restoreOp; this saves them.
            if (currentState == STATE_OPTIONS) {
                game.saveRecord();
            }
            animMode = 2;
            animTarget = 1;
            for (int i = 0; i < itemCount; i++) {
                itemSlideIndex[i] = -(i * 2);
            }
        }
        // Left and right wrap: left from 0 goes to cursorCount - 1, and right from the end goes to
        // 0.
        if ((gameAction == 2 || gameAction == 52) && cursorCount > 0 && --cursorIndex < 0) {
            cursorIndex = cursorCount - 1;
        }
        if ((gameAction == 5 || gameAction == 54) && cursorCount > 0 && ++cursorIndex >= cursorCount) {
            cursorIndex = 0;
        }
        // Up moves the selection and scrolls the text. Each is guarded, so on a paragraph screen
        // with no items only scrolling happens.
        if (gameAction == 1 || gameAction == 50) {
            if (selectedIndex > 0 && itemCount > 0) {
                selectedIndex--;
            }
            if (lineCount > 0 && scrollOffset > 0) {
                scrollOffset--;
            }
        }
        if (gameAction == 6 || gameAction == 56) {
            if (selectedIndex < itemCount - 1 && itemCount > 0) {
                selectedIndex++;
            }
            // Scrolling stops once the last line is in view: 20 lines with 9 visible stop at
            // offset 11.
            if (lineCount > 0 && scrollOffset < lineCount - visibleLines) {
                scrollOffset++;
            }
        }
        // Keeps the selection off the hidden sound entry.
        if (currentState == STATE_OPTIONS && selectedIndex == 0 && !IceHockey.isSoundOn) {
            selectedIndex = 1;
        }
    }

    /**
     * Draws rows for games, wins, losses with overtime losses in brackets, ties, goals for and
     * goals against; the season view adds a cups row. Example: 5 losses with 2 in overtime read
     * 5(2).
     */
    private void drawStats(Graphics g, boolean career) {
        int y = contentTop + 35;
        g.setFont(boldFont);
        int left = contentLeft + 4;
        int right = IceHockey.screenWidth - 4;
        int height = g.getFont().getHeight();
        g.setColor(selectedFillColor);
        g.drawString(IceHockey.strings[32], left, y, Graphics.TOP | Graphics.LEFT);
        // career picks index 0 and the season view picks index 1 in every stat array.
        g.drawString(Integer.toString(IceHockey.statGames[career ? 0 : 1]), right, y, Graphics.TOP | Graphics.RIGHT);
        int rowY = y + (height + 1);
        g.drawLine(left, rowY, right, rowY);
        rowY += 3;
        g.setColor(selectedFillColor);
        g.drawString(career ? IceHockey.strings[92] : IceHockey.strings[70], left, rowY, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(IceHockey.statWins[career ? 0 : 1]), right, rowY,
                Graphics.TOP | Graphics.RIGHT);
        g.setColor(lineColor);
        rowY += height + 1;
        g.drawLine(left, rowY, right, rowY);
        rowY += 3;
        g.setColor(selectedFillColor);
        g.drawString(IceHockey.strings[35], left, rowY, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(IceHockey.statLosses[career ? 0 : 1]) + "(" + IceHockey.statOvertimeLosses[career ? 0 : 1]
                + ")", right, rowY, Graphics.TOP | Graphics.RIGHT);
        g.setColor(lineColor);
        rowY += height + 1;
        g.drawLine(left, rowY, right, rowY);
        rowY += 3;
        g.setColor(selectedFillColor);
        g.drawString(IceHockey.strings[34], left, rowY, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(IceHockey.statTies[career ? 0 : 1]), right, rowY,
                Graphics.TOP | Graphics.RIGHT);
        g.setColor(lineColor);
        rowY += height + 1;
        g.drawLine(left, rowY, right, rowY);
        rowY += 3;
        g.setColor(selectedFillColor);
        g.drawString(IceHockey.strings[36], left, rowY, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(IceHockey.statGoalsFor[career ? 0 : 1]), right, rowY, Graphics.TOP | Graphics.RIGHT);
        g.setColor(lineColor);
        rowY += height + 1;
        g.drawLine(left, rowY, right, rowY);
        rowY += 3;
        g.setColor(selectedFillColor);
        g.drawString(IceHockey.strings[37], left, rowY, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(IceHockey.statGoalsAgainst[career ? 0 : 1]), right, rowY, Graphics.TOP | Graphics.RIGHT);
        g.setColor(lineColor);
        rowY += height + 1;
        g.drawLine(left, rowY, right, rowY);
        // Cups won show only in the season view.
        if (!career) {
            rowY += 3;
            g.setColor(selectedFillColor);
            g.drawString(IceHockey.strings[93], left, rowY, Graphics.TOP | Graphics.LEFT);
            g.drawString(Integer.toString(IceHockey.cupsWon), right, rowY, Graphics.TOP | Graphics.RIGHT);
            g.setColor(lineColor);
            rowY += height + 1;
            g.drawLine(left, rowY, right, rowY);
        }
    }

    /**
     * Table for one group, chosen by cursorIndex. Its five standings rows are ranked by teamScore
     * and drawn highest first, with games, wins, losses, ties, overtime losses and points.
     */
    private void drawStandings(Graphics g) {
        // Group g owns rows 5g to 5g+4, so group 2 is rows 10-14.
        int base = cursorIndex * 5;
        int[] sortKeys = new int[5];
        int[] teams = new int[5];
        for (int i = 0; i < 5; i++) {
            // sortKeys and teams are swapped together in the sort below, so each key stays with
            // its team.
            sortKeys[i] = teamScore(IceHockey.standings[base + i][0]);
            teams[i] = IceHockey.standings[base + i][0];
        }
        // Bubble sort by score, lowest first
        for (int pass = 0; pass < 4; pass++) {
            for (int k = 0; k < 4 - pass; k++) {
                if (sortKeys[k] > sortKeys[k + 1]) {
                    int key = sortKeys[k + 1];
                    sortKeys[k + 1] = sortKeys[k];
                    sortKeys[k] = key;
                    int team = teams[k + 1];
                    teams[k + 1] = teams[k];
                    teams[k] = team;
                }
            }
        }
        g.setColor(262660);
        g.setFont(boldFont);
        g.drawString(IceHockey.strings[38 + cursorIndex], centerX, 51, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(IceHockey.images[54], contentLeft + 5, 51, Graphics.TOP | Graphics.LEFT);
        DirectUtils.getDirectGraphics(g)
                .drawImage(IceHockey.images[54], IceHockey.screenWidth - 5 - IceHockey.images[54].getWidth(), 51,
                        Graphics.TOP | Graphics.LEFT, 8192);
        // Header cells for five numeric columns 21 pixels apart from x 44, plus a wider points
        // cell at 149.
        for (int i = 0; i < 5; i++) {
            g.setColor(6655395);
            g.fillRect(44 + i * 21, 74, 20, 14);
            g.fillRect(64 + i * 21, 88, 1, 92);
            g.setColor(16777215);
            g.setFont(smallFont);
            g.drawString(IceHockey.strings[94 + i], 54 + i * 21, 76, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(6655395);
        g.fillRect(149, 74, 26, 14);
        g.setColor(16777215);
        g.drawString(IceHockey.strings[99], 162, 76, Graphics.TOP | Graphics.HCENTER);
        g.setColor(14938874);
        g.fillRect(17, 92, 28, 14);
        g.fillRect(17, 110, 28, 14);
        // teams is sorted lowest first, so teams[4 - i] puts the top entry on the first row.
        for (int i = 0; i < 5; i++) {
            int team = teams[4 - i];
            g.setFont(boldFont);
            g.setColor(7029309);
            // The league team's name is drawn in highlightColor.
            if (IceHockey.standings[team][0] == IceHockey.leagueTeam) {
                g.setColor(highlightColor);
            }
            g.drawString(IceHockey.teamShortNames[team], 19, 94 + i * 18, Graphics.TOP | Graphics.LEFT);
            g.setColor(262660);
            g.setFont(smallFont);
            // Games played is wins + losses + ties; recordGame has already counted overtime losses
            // among the losses.
            g.drawString(Integer.toString(IceHockey.standings[team][1] + IceHockey.standings[team][2]
                    + IceHockey.standings[team][3]), 54, 94 + i * 18, Graphics.TOP | Graphics.HCENTER);
            g.drawString(Integer.toString(IceHockey.standings[team][1]), 75, 94 + i * 18,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString(Integer.toString(IceHockey.standings[team][2]), 96, 94 + i * 18,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString(Integer.toString(IceHockey.standings[team][3]), 117, 94 + i * 18,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString(Integer.toString(IceHockey.standings[team][4]), 138, 94 + i * 18,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString(Integer.toString(pointsOf(team)), 162, 94 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Two points for a win, one for a tie and one for an overtime loss: 3 wins, 1 tie and 2
     * overtime losses give 9.
     */
    public static final int pointsOf(int teamID) {
        return (IceHockey.standings[teamID][1] * 2) + IceHockey.standings[teamID][3] + IceHockey.standings[teamID][4];
    }

    /**
     * Adds one played game to the standings rows whose column 0 matches each team. Column 5 gains
     * goals, columns 1-3 count a win, loss or tie, and a loss in a type 4 game also counts in
     * column 4. The scan covers all 30 rows, so both teams are updated in one pass.
     */
    public static final void recordGame(int team1, int score1, int team2, int score2, int gameType) {
        for (int idx = 0; idx < 30; idx++) {
            if (IceHockey.standings[idx][0] == team1) {
                IceHockey.standings[idx][5] += score1;
                if (score1 == score2)
                    IceHockey.standings[idx][3]++;
                if (score1 < score2) {
                    IceHockey.standings[idx][2]++;
                    if (gameType == 4) { // overtime
                        IceHockey.standings[idx][4]++;
                    }
                }
                if (score1 > score2)
                    IceHockey.standings[idx][1]++;
            }
            if (IceHockey.standings[idx][0] == team2) {
                IceHockey.standings[idx][5] += score2;
                if (score2 == score1)
                    IceHockey.standings[idx][3]++;
                if (score2 < score1) {
                    IceHockey.standings[idx][2]++;
                    if (gameType == 4) { // overtime
                        IceHockey.standings[idx][4]++;
                    }
                }
                if (score2 > score1)
                    IceHockey.standings[idx][1]++;
            }
        }
    }

    /**
     * Adds the match in matchScores to one stat set, seen from teamID's side. ready true uses
     * index 0 (career) and false uses index 1 (season); a team not in matchTeams changes nothing.
     */
    public static final void recordResult(int teamID, int gameType, boolean ready) {
        int teamScore;
        int opponentScore;
        // teamScore is teamID's goals, whichever side it played.
        if (IceHockey.matchTeams[0] == teamID) {
            teamScore = IceHockey.matchScores[0];
            opponentScore = IceHockey.matchScores[1];
        } else if (IceHockey.matchTeams[1] == teamID) {
            teamScore = IceHockey.matchScores[1];
            opponentScore = IceHockey.matchScores[0];
        } else {
            return;
        }
        // One count per game. statGoalsFor gets the team's goals and statGoalsAgainst gets the
        // opponent's.
        IceHockey.statGames[ready ? 0 : 1]++;
        IceHockey.statGoalsFor[ready ? 0 : 1] += teamScore;
        IceHockey.statGoalsAgainst[ready ? 0 : 1] += opponentScore;
        if (teamScore == opponentScore) {
            IceHockey.statTies[ready ? 0 : 1]++;
        }
        if (teamScore < opponentScore) {
            IceHockey.statLosses[ready ? 0 : 1]++;
            if (gameType == 4) { // overtime
                IceHockey.statOvertimeLosses[ready ? 0 : 1]++;
            }
        }
        if (teamScore > opponentScore) {
            IceHockey.statWins[ready ? 0 : 1]++;
        }
    }

    /**
     * Regular rounds go into the standings and roundGames[slot]. Round 10 writes
     * roundScores[slot*2] and [slot*2+1]. Round 11 writes finalScores and sets the champion.
     */
    public final void simulateGame(int team1, int team2, int slot) {
        // Type 3 is a regular win or loss; type 4 marks a game that went level.
        int gameType = 3;
        int currentRound = IceHockey.leagueRound;
        // Math.abs of a remainder by 4 gives each side 0 to 3 goals.
        int score1 = Math.abs(GameScreen2.sharedRandom.nextInt() % 4);
        int score2 = Math.abs(GameScreen2.sharedRandom.nextInt() % 4);
        if (score1 == score2) { // a tie
            // A random side gets 0 to 2 extra goals: 2-2, with side 1 getting 2 extra, becomes
            // 2-4. With 0 extra the game stays level and is counted as a tie.
            int rand = Math.abs(GameScreen2.sharedRandom.nextInt() % 2);
            int overtimeTiebreaker = Math.abs(GameScreen2.sharedRandom.nextInt() % 3);
            if (rand == 0) {
                score1 += overtimeTiebreaker;
            } else {
                score2 += overtimeTiebreaker;
            }
            gameType = 4;
        }
        if (currentRound == 10) { // semi finals
            // Playoff games cannot stay level, so a random side gets one more goal.
            if (score1 == score2) {
                int rand = GameScreen2.sharedRandom.nextInt();
                if ((rand & 1) > 0) {
                    score1++;
                } else {
                    score2++;
                }
            }
            // Semifinal results are kept only in roundScores; standings and roundGames are
            // untouched.
            roundScores[slot * 2] = score1;
            roundScores[slot * 2 + 1] = score2;
            return;
        }
        if (currentRound == 11) { // final
            if (score1 == score2) {
                int rand = GameScreen2.sharedRandom.nextInt();
                if ((rand & 1) > 0) {
                    score1++;
                } else {
                    score2++;
                }
            }
            finalScores[0] = score1;
            finalScores[1] = score2;
            if (finalScores[0] > finalScores[1]) {
                IceHockey.champion = finalTeams[0];
                return;
            }
            IceHockey.champion = finalTeams[1];
            return;
        }
        // Regular rounds update the standings, then the group's roundGames row.
        recordGame(team1, score1, team2, score2, gameType);
        roundGames[slot][0] = team1;
        roundGames[slot][1] = team2;
        roundGames[slot][2] = score1;
        roundGames[slot][3] = score2;
    }

    /**
     * Prepares the next league match for leagueRound. Rounds 0-9 pair the group rows through
     * slotIndexA and slotIndexB, round 10 picks the semifinals, round 11 the final, and round 12
     * opens the cup screen. If the chosen team plays, matchTeams and playerSlot are set and the
     * match intro loads; otherwise scheduleGames simulates the whole stage.
     */
    private void assignTeams() {
        int round = IceHockey.leagueRound;
        boolean playerPlays = false;
        // Round 10: semifinals between the top two teams of each half.
        if (round == 10) {
            pickTopTeams();
            int team1 = playoffTeams[0];
            int team2 = playoffTeams[1];
            if ((team1 == IceHockey.leagueTeam) || (team2 == IceHockey.leagueTeam)) {
                playerPlays = true;
                IceHockey.matchTeams[0] = team1;
                IceHockey.matchTeams[1] = team2;
                IceHockey.playerSlot = 0;
            }
            team1 = playoffTeams[2];
            team2 = playoffTeams[3];
            if ((team1 == IceHockey.leagueTeam) || (team2 == IceHockey.leagueTeam)) {
                playerPlays = true;
                IceHockey.matchTeams[0] = team1;
                IceHockey.matchTeams[1] = team2;
                IceHockey.playerSlot = 1;
            }
            if (playerPlays) {
                loadScript(STATE_MATCH_INTRO, false);
                return;
            }
            scheduleGames();
            return;
        }
        if (round == 11) {
            // The strict > gives the place to the second team only when it won, since semifinals
            // cannot end level.
            if (roundScores[0] > roundScores[1]) {
                finalTeams[0] = playoffTeams[0];
            } else {
                finalTeams[0] = playoffTeams[1];
            }
            if (roundScores[2] > roundScores[3]) {
                finalTeams[1] = playoffTeams[2];
            } else {
                finalTeams[1] = playoffTeams[3];
            }
            if ((finalTeams[0] == IceHockey.leagueTeam) || (finalTeams[1] == IceHockey.leagueTeam)) {
                playerPlays = true;
            }
            if (playerPlays) {
                IceHockey.matchTeams[0] = finalTeams[0];
                IceHockey.matchTeams[1] = finalTeams[1];
                loadScript(STATE_MATCH_INTRO, false);
                return;
            }
            scheduleGames();
            return;
        }
        // After the final, the hub's next match shows the cup screen.
        if (round == 12) {
            loadScript(STATE_CUP, false);
            return;
        }

        // Group i owns standings rows 5i to 5i+4, and every group takes both of the round's games
        // from the same slotIndex entries.
        for (int i = 0; i < 6; i++) {
            int a = IceHockey.standings[(i * 5) + slotIndexA[round * 2]][0];
            int b = IceHockey.standings[(i * 5) + slotIndexB[round * 2]][0];
            int c = IceHockey.standings[(i * 5) + slotIndexA[round * 2 + 1]][0];
            int d = IceHockey.standings[(i * 5) + slotIndexB[round * 2 + 1]][0];

            // The chosen team's game is kept for the player. matchTeams takes its two teams, and
            // playerSlot takes its slot, which later picks its roundGames row.
            if (a == IceHockey.leagueTeam || b == IceHockey.leagueTeam) {
                playerPlays = true;
                IceHockey.matchTeams[0] = a;
                IceHockey.matchTeams[1] = b;
                IceHockey.playerSlot = i * 2;
            }
            if (c == IceHockey.leagueTeam || d == IceHockey.leagueTeam) {
                playerPlays = true;
                IceHockey.matchTeams[0] = c;
                IceHockey.matchTeams[1] = d;
                IceHockey.playerSlot = i * 2 + 1;
            }
        }
        if (playerPlays) {
            loadScript(STATE_MATCH_INTRO, false);
            return;
        }
        scheduleGames();
    }

    /**
     * Simulates every game of the round except the chosen team's, then advances leagueRound and
     * saves before showing results. Round 10 simulates both semifinals and round 11 the final.
     */
    private void scheduleGames() {
        int leagueRound = IceHockey.leagueRound;
        if (leagueRound == 10) {
            simulateGame(playoffTeams[0], playoffTeams[1], 0);
            simulateGame(playoffTeams[2], playoffTeams[3], 1);
            loadScript(STATE_SEMIFINAL_RESULTS, false);
            IceHockey.leagueRound++;
            game.saveRecord();
            return;
        }
        if (leagueRound == 11) {
            simulateGame(finalTeams[0], finalTeams[1], 0);
            loadScript(STATE_FINAL_RESULT, false);
            IceHockey.leagueRound++;
            game.saveRecord();
            return;
        }

        // Every game without leagueTeam is simulated into its own slot; the constructor fills the
        // player's slot after the match.
        for (int i = 0; i < 6; i++) {
            int a = IceHockey.standings[(i * 5) + slotIndexA[leagueRound * 2]][0];
            int b = IceHockey.standings[(i * 5) + slotIndexB[leagueRound * 2]][0];
            int c = IceHockey.standings[(i * 5) + slotIndexA[leagueRound * 2 + 1]][0];
            int d = IceHockey.standings[(i * 5) + slotIndexB[leagueRound * 2 + 1]][0];
            if ((a != IceHockey.leagueTeam) && (b != IceHockey.leagueTeam)) {
                simulateGame(a, b, i * 2);
            }
            if ((c != IceHockey.leagueTeam) && (d != IceHockey.leagueTeam)) {
                simulateGame(c, d, i * 2 + 1);
            }
        }
        // The round advances and is saved before the results show.
        IceHockey.leagueRound++;
        game.saveRecord();
        loadScript(STATE_ROUND_RESULTS, false);
    }

    /**
     * Sort key that ranks by points, then wins, then goals: 9 points, 3 wins and 12 goals give
     * 90312. This ranking holds while wins and goals each stay under 100.
     */
    private static int teamScore(int teamID) {
        return pointsOf(teamID) * 10000 + IceHockey.standings[teamID][1] * 100 + IceHockey.standings[teamID][5];
    }

    // Top two teams of each conference (rows 0-14 and 15-29)
    private static void pickTopTeams() {
        // Picks the highest teamScore in rows 0-14 twice and in rows 15-29 twice, zeroing each
        // pick so it is not taken again. A row must score above 0 to be picked, and on equal
        // scores the lower row wins.
        int[] score = new int[30];
        for (int idx = 0; idx < 30; idx++) {
            score[idx] = teamScore(idx);
        }
        int max = 0;
        int maxI = 0;
        for (int idx = 0; idx < 15; idx++) {
            if (score[idx] > max) {
                maxI = idx;
                max = score[idx];
            }
        }
        playoffTeams[0] = IceHockey.standings[maxI][0];
        score[maxI] = 0;
        max = 0;
        for (int idx = 0; idx < 15; idx++) {
            if (score[idx] > max) {
                maxI = idx;
                max = score[idx];
            }
        }
        playoffTeams[1] = IceHockey.standings[maxI][0];
        score[maxI] = 0;
        max = 0;
        for (int idx = 15; idx < 30; idx++) {
            if (score[idx] > max) {
                maxI = idx;
                max = score[idx];
            }
        }
        playoffTeams[2] = IceHockey.standings[maxI][0];
        score[maxI] = 0;
        max = 0;
        for (int idx = 15; idx < 30; idx++) {
            if (score[idx] > max) {
                maxI = idx;
                max = score[idx];
            }
        }
        playoffTeams[3] = IceHockey.standings[maxI][0];
        score[maxI] = 0;
    }

    // Precomputes the accelerating x offsets used to slide menu items
    private void buildSlideTable() {
        // Uses 16.16 fixed point: speed grows by 1.1875 pixels per step up to a cap of 32, so the
        // offsets run 1, 3, 7, 11 and so on.
        int i = 0;
        int slideVel = 0;
        int slideAccel = 77824;
        int slideMaxVelocity = 2097152;
        int slidePos = 0;
        boolean slideFound = false;
        int x;
        do {
            slideVel += slideAccel;
            if (slideVel > slideMaxVelocity) {
                slideVel = slideMaxVelocity;
            }
            slidePos += slideVel;
            x = slidePos >> 16;
            slideTable[i++] = x;
            // On a 176-pixel-wide screen, for example, the first offset past 176 is 181 at index
            // 16, so slideStop is 15, whose offset is 161.
            if (!slideFound && x > IceHockey.screenWidth) {
                slideStop = i - 2;
                slideFound = true;
            }
        } while (x < 500);
    }

    // Splits a text resource into lines that fit the content width.
    private void wrapText(int textID) {
        // Greedy wrap at spaces: each next word joins the line from start while it fits maxWidth.
        // When it does not fit, the text up to the last space becomes a line and start moves past
        // that space. A '#' ends a line at once, and a line reading Version gets the
        // MIDlet-Version property appended.
        String text = IceHockey.strings[textID];
        int s = text.length();
        int idx = 0;
        int start = 0;
        int n = 0;
        // Lines may use the width from contentLeft to 2 pixels before the right edge.
        int maxWidth = IceHockey.screenWidth - contentLeft - 2;
        Font f = boldFont;
        int cut;
        do {
            int lineW;
            do {
                cut = idx;
                idx = text.indexOf(" ", cut + 1);
                // No more spaces remain: the rest becomes one line, or two lines split at the last
                // space if it is too wide.
                if (idx == -1) {
                    if (f.stringWidth(text.substring(start, s)) > maxWidth) {
                        wrappedLines[n++] = text.substring(start, cut);
                        start = cut + 1;
                    }
                    cut = s;
                    break;
                }
                String line = text.substring(start, idx);
                // A '#' inside a word forces a line break
                int textI = line.indexOf("#");
                if (textI != -1) {
                    wrappedLines[n++] = line.substring(0, textI);
                    if (line.substring(0, textI).equals("Version")) {
                        wrappedLines[n - 1] = wrappedLines[n - 1] + " "
                                + game.getAppProperty("MIDlet-Version");
                    }
                    // Scanning continues after the '#' with lineW set to 0, so the inner loop goes
                    // on.
                    start += textI + 1;
                    idx = start;
                    lineW = 0;
                } else {
                    lineW = f.stringWidth(line);
                }
            } while (lineW <= maxWidth);
            // cut is the last space that still fit.
            wrappedLines[n++] = text.substring(start, cut);
        } while ((start = cut + 1) <= s);
        // lineCount bounds both drawing and scrolling.
        lineCount = n;
    }

    /**
     * Draws up to visibleLines wrapped lines from scrollOffset, each one bold font height plus 1
     * below the last, starting at images[52]'s height less 18. Copies of images[54] rotated by 270
     * at the top and by 90 at the bottom show that more lines lie above or below.
     */
    private void drawText(Graphics g) {
        int lineY = IceHockey.images[52].getHeight() - 18;
        int lineIndex = scrollOffset;
        g.setColor(16316664);
        g.setFont(boldFont);
        // With fewer lines than visibleLines, the remaining rows stay empty.
        for (int i = 0; i < visibleLines; i++) {
            if (lineIndex < lineCount) {
                int anchor;
                int x;
                if (textAlignMode == 0) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                    x = contentLeft + 1;
                } else {
                    anchor = Graphics.TOP | Graphics.HCENTER;
                    x = centerX;
                }
                // '~' stands for a literal '#', since wrapText treats '#' as a break; the stored
                // line is changed as well.
                wrappedLines[lineIndex] = wrappedLines[lineIndex].replace('~', '#');
                // '%' (37) marks an inline icon: the text before it, then a 10 × 4 window of
                // images[60] at iconX, then the rest 10 pixels further right. iconX follows the
                // drawn text by its bold width.
                int u = wrappedLines[lineIndex].indexOf(37);
                if (u == -1) {
                    g.drawString(wrappedLines[lineIndex].replace('~', '#'), x, lineY, anchor);
                } else {
                    g.drawString(wrappedLines[lineIndex].substring(0, u), x, lineY, anchor);
                    int iconX = x + boldFont.stringWidth(wrappedLines[lineIndex].substring(0, u));
                    g.setClip(iconX, lineY, 10, 4);
                    g.drawImage(IceHockey.images[60], iconX, lineY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, IceHockey.screenWidth, IceHockey.screenHeight);
                    g.drawString(wrappedLines[lineIndex].substring(u + 1), iconX + 10, lineY, anchor);
                }
                lineY += g.getFont().getHeight() + 1;
                lineIndex++;
            }
        }
        // The top marker appears only when scrolled down.
        if (scrollOffset > 0) {
            DirectUtils.getDirectGraphics(g).drawImage(IceHockey.images[54], centerX, contentTop + 8,
                    Graphics.TOP | Graphics.HCENTER, 270);
        }
        if (scrollOffset < lineCount - visibleLines) {
            DirectUtils.getDirectGraphics(g).drawImage(IceHockey.images[54], centerX, IceHockey.screenHeight - 12,
                    Graphics.TOP | Graphics.HCENTER, 90);
        }
    }

    /**
     * Draws team name index. A name containing '%' is drawn only up to that character, followed by
     * a 10 × 4 window of images[60]. The image starts 10 pixels (20 when big) left of the window,
     * so a later part of the image shows; for a non-left anchor, iconX adds only half the text
     * width.
     */
    public static final void drawLabel(Graphics g, int index, int x, int y, int anchor, boolean big) {
        int u = IceHockey.teamNames[index].indexOf(37);
        if (u == -1) {
            g.drawString(IceHockey.teamNames[index], x, y, anchor);
            return;
        }
        g.drawString(IceHockey.teamNames[index].substring(0, u), x, y, anchor);
        int iconX;
        if (anchor == (Graphics.TOP | Graphics.LEFT)) {
            iconX = x + g.getFont().stringWidth(IceHockey.teamNames[index].substring(0, u));
        } else {
            iconX = x + g.getFont().stringWidth(IceHockey.teamNames[index].substring(0, u)) / 2;
        }
        g.setClip(iconX, y, 10, 4);
        g.drawImage(IceHockey.images[60], iconX - (big ? 20 : 10), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, IceHockey.screenWidth, IceHockey.screenHeight);
    }

    static {
        // Flags 3 allow back and confirm. The seventh entry, index 6, targets STATE_EXIT, and
        // keyPressed opens the confirmation for it.
        mainMenuScript = new short[] {
                OP_TEXT, 0,
                OP_FLAGS, 3,
                OP_SKIP, scriptDefault,
                OP_ITEM, 2, STATE_PICK_HOME,
                OP_ITEM, 1, STATE_LEAGUE_MENU,
                OP_ITEM, 13, STATE_CAREER_STATS,
                OP_ITEM, 3, STATE_OPTIONS,
                OP_ITEM, 4, STATE_HELP,
                OP_ITEM, 5, STATE_ABOUT,
                OP_ITEM, 6, STATE_EXIT
        };
        // Left and right page through six groups, confirm goes to the hub, and action 8 draws the
        // selected group's two games.
        roundResultsScript = new short[] {
                OP_TEXT, 44,
                OP_FLAGS, 2,
                OP_CHOICE, 6, 0,
                OP_GOTO, STATE_LEAGUE_HUB,
                OP_ACTION, 8, 0
        };
        // loadScript drops the second entry while leagueTeam is -1, so the hub opens from here
        // only after a team has been picked.
        leagueMenuScript = new short[] {
                OP_TEXT, 7,
                OP_FLAGS, 7,
                OP_SKIP, 50,
                OP_ITEM, 8, STATE_PICK_TEAM,
                OP_ITEM, 9, STATE_LEAGUE_HUB
        };
        // Loads nothing itself: action 5 runs assignTeams, which loads the real next screen and
        // halts this one.
        nextMatchScript = new short[] {
                OP_ACTION, 5, 0
        };
        // Action 9 draws the round label above four entries; the last entry returns to the main
        // menu as a new history entry.
        leagueHubScript = new short[] {
                OP_TEXT, 7,
                OP_FLAGS, 2,
                OP_SKIP, 45,
                OP_ACTION, 9, 0,
                OP_ITEM, 11, STATE_NEXT_MATCH,
                OP_ITEM, 12, STATE_STANDINGS,
                OP_ITEM, 13, STATE_SEASON_STATS,
                OP_ITEM, 74, STATE_MAIN_MENU
        };
        // Action 2 resets the match, action 1 draws it, and confirming ends the screen with
        // resultCode 1.
        matchIntroScript = new short[] {
                OP_TEXT, 14,
                OP_FLAGS, 3,
                OP_ACTION, 2, 0,
                OP_ACTION, 1, 0,
                OP_STOP, 1
        };
        // Back only (flag 1). Left and right pick the group, and action 3 draws its table.
        standingsScript = new short[] {
                OP_TEXT, 15,
                OP_FLAGS, 1,
                OP_CHOICE, 6, 0,
                OP_ACTION, 3, 0
        };
        seasonStatsScript = new short[] {
                OP_TEXT, 16,
                OP_FLAGS, 1,
                OP_ACTION, 4, 0
        };
        // Three two-option entries whose labels come from strings 45-46, 47-48 and 52-53. Action 6
        // loads the settings and writes them back.
        optionsScript = new short[] {
                OP_TEXT, 17,
                OP_FLAGS, 1,
                OP_SKIP, 50,
                OP_VALUE, 45, 2, 0,
                OP_VALUE, 47, 2, 1,
                OP_VALUE, 52, 2, 1,
                OP_ACTION, 6, 0
        };
        // Four entries, each opening one help page.
        helpScript = new short[] {
                OP_TEXT, 18,
                OP_FLAGS, 3,
                OP_SKIP, 45,
                OP_ITEM, 75, STATE_HELP_PAGE_1,
                OP_ITEM, 78, STATE_HELP_PAGE_2,
                OP_ITEM, 81, STATE_HELP_PAGE_3,
                OP_ITEM, 84, STATE_HELP_PAGE_4
        };
        // Scrollable left-aligned text from string 62.
        aboutScript = new short[] {
                OP_TEXT, 19,
                OP_FLAGS, 1,
                OP_PARAGRAPH, 62, 0
        };
        // State 11 writes playerChoice[0] through action 0 and goes to state 12. State 12 writes
        // playerChoice[1], starting on entry 15, and goes to state 14. State 14's action 2 copies
        // both into matchTeams, because flag 8 here set gameMode to 1.
        pickHomeScript = new short[] {
                OP_TEXT, 10,
                OP_FLAGS, 11,
                OP_GOTO, STATE_PICK_AWAY,
                OP_CHOICE, 30, 0,
                OP_ACTION, 0, 0
        };
        pickAwayScript = new short[] {
                OP_TEXT, 20,
                OP_FLAGS, 3,
                OP_GOTO, STATE_QUICK_INTRO,
                OP_CHOICE, 30, 15,
                OP_ACTION, 0, 1
        };
        pickTeamScript = new short[] {
                OP_TEXT, 10,
                OP_FLAGS, 3,
                OP_GOTO, STATE_LEAGUE_HUB,
                OP_CHOICE, 30, 0,
                OP_ACTION, 0, 0
        };
        // Same as matchIntroScript apart from the STOP operand, which is not read.
        quickIntroScript = new short[] {
                OP_TEXT, 14,
                OP_FLAGS, 3,
                OP_ACTION, 2, 0,
                OP_ACTION, 1, 0,
                OP_STOP, 0
        };
        // Interval screens show the match and its score; confirming ends the screen with
        // resultCode 1.
        quickIntervalScript = new short[] {
                OP_TEXT, 14,
                OP_FLAGS, 2,
                OP_ACTION, 1, 0,
                OP_STOP, 0
        };
        leagueIntervalScript = new short[] {
                OP_TEXT, 14,
                OP_FLAGS, 2,
                OP_ACTION, 1, 0,
                OP_STOP, 0
        };
        // Result of a quick match, then back to the main menu.
        quickResultScript = new short[] {
                OP_TEXT, 55,
                OP_FLAGS, 2,
                OP_ACTION, 7, 0,
                OP_GOTO, STATE_MAIN_MENU
        };
        // Semifinal pairings without scores, then the next match.
        semifinalsScript = new short[] {
                OP_TEXT, 59,
                OP_FLAGS, 2,
                OP_ACTION, 11, 0,
                OP_GOTO, STATE_NEXT_MATCH
        };
        // Semifinal scores, then the hub.
        semifinalResultsScript = new short[] {
                OP_TEXT, 59,
                OP_FLAGS, 2,
                OP_ACTION, 10, 0,
                OP_GOTO, STATE_LEAGUE_HUB
        };
        // Final score, then the cup screen.
        finalResultScript = new short[] {
                OP_TEXT, 60,
                OP_FLAGS, 2,
                OP_ACTION, 12, 0,
                OP_GOTO, STATE_CUP
        };
        // Champion and cup, then the hub.
        cupScript = new short[] {
                OP_TEXT, 61,
                OP_FLAGS, 2,
                OP_ACTION, 13, 0,
                OP_GOTO, STATE_LEAGUE_HUB
        };
        // Same script as seasonStatsScript; drawOp shows career figures by checking currentState.
        careerStatsScript = new short[] {
                OP_TEXT, 16,
                OP_FLAGS, 1,
                OP_ACTION, 4, 0
        };
        // Each help page is a header plus a paragraph from the next string index.
        helpPage1Script = new short[] {
                OP_TEXT, 76,
                OP_FLAGS, 1,
                OP_PARAGRAPH, 77, 0
        };
        helpPage2Script = new short[] {
                OP_TEXT, 79,
                OP_FLAGS, 1,
                OP_PARAGRAPH, 80, 0
        };
        helpPage3Script = new short[] {
                OP_TEXT, 82,
                OP_FLAGS, 1,
                OP_PARAGRAPH, 83, 0
        };
        helpPage4Script = new short[] {
                OP_TEXT, 85,
                OP_FLAGS, 1,
                OP_PARAGRAPH, 86, 0
        };
        // The static block runs before any constructor, so this is set before the first layout.
        itemStride = 21;
        // The order must match the STATE_ values: position 0 is mainMenuScript, 18 is
        // semifinalsScript and 26 is helpPage4Script.
        scripts = new short[][] {
                mainMenuScript, roundResultsScript, leagueMenuScript, nextMatchScript, leagueHubScript,
                matchIntroScript, standingsScript, seasonStatsScript, optionsScript, helpScript, aboutScript,
                pickHomeScript, pickAwayScript, pickTeamScript, quickIntroScript, quickIntervalScript,
                leagueIntervalScript, quickResultScript, semifinalsScript, semifinalResultsScript, finalResultScript,
                cupScript, careerStatsScript, helpPage1Script, helpPage2Script, helpPage3Script, helpPage4Script
        };
    }
}
