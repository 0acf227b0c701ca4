/*
 * Simulates one hockey player on the rink: each frame, update() runs the goalkeeper routine, turns
 * the controlled player's key bits into steering, or drives a bot through a five-state machine. It
 * then rebuilds the bounding box and pushes the player back off the boards and the two
 * GameScreen2.rinkBounds obstacles. Positions and speed are 16.16 fixed point, and angles are
 * degrees with 0 up the screen and 90 to the right. Possession lives in the shared
 * GameScreen2.puckCarrier, which tryClaimBall sets and kickBall and shoot clear. Animation scripts
 * time the actions, because their command steps call back into onCommand to pass, shoot or steal.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2
{
    /**
     * Owning screen, read every frame for mode, random, angleTable, normalizeAngle, the players
     * array and the shared puck flags.
     */
    private GameScreen2            game;
    
    // team
    public int                team;
    
    // player's role
    private int            role;
    
    // side
    public int                side;
    
    // player's abilities/stats
    public boolean        goalie;
    /**
     * Top speed in whole pixels per frame, set by setSkills to 5 + skill / 2, so 5..7; turnTo and
     * steer compare speed >> 16 against it.
     */
    private int            maxSpeed;
    /**
     * 1..5 after setSkills. It widens the claim radius by 2 per point, divides the pass lead in
     * kickBall and narrows the random shot spread in shoot. It stays 0 until setSkills runs.
     */
    private int            power;
    /**
     * 10 + awareness, so 11..15; added as whole pixels per frame to the puck speed of every pass
     * and shot.
     */
    private int            reach;
    
    /**
     * Only feeds variant: initRole and reset set 1 for role 1 and 0 for role 2, and role 0 keeps
     * 0.
     */
    private int        mode            = 0;
    /**
     * Clamped to 1..5; the goalkeeper waits 5 - skill frames between sideways steps in think.
     */
    private int        skill;
    /**
     * Clamped to 1..5; the goalkeeper scans for the puck every 6 - awareness frames.
     */
    private int        awareness;
    /**
     * Most degrees facing may change per frame, three times maxSpeed, so 15..21; a smaller
     * remaining gap snaps straight onto the target.
     */
    private int        turnRate;

    // player's movement
    public int                speed            = 0;
    
    // AI/timer
    private int        thinkTimer;

    // position/coordinates
    private int        posX;
    /**
     * Both coordinates are 16.16 fixed point; getPosX/getPosY drop the fraction and
     * setPosX/setPosY clear it.
     */
    private int        posY;
    /**
     * Position at the start of update; restoreIfClear copies it back to undo the whole frame's
     * move.
     */
    private int        savedX;
    private int        savedY;
    
    // delay before the puck can be claimed again
    private int        cooldown        = 0;
    
    // player's puck time
    private int        ballTime;
    
    // AI ranges
    private int        tackleRange        = 30 * 30;
    /**
     * tackleRange above and chaseRange are squared distances, 900 for 30 pixels, compared directly
     * with GameScreen2.distanceSquared results.
     */
    private int        chaseRange        = 30 * 30;
    /**
     * Claim radius in pixels for the goalkeeper; areaRadius below is the field-player radius.
     * tryClaimBall adds bonuses and squares the sum.
     */
    private int        guardRadius        = 8;    
    private int        areaRadius        = 20;    
    /**
     * Squared radius of 15 pixels, used in act as the arrival test for waypoints and line-up
     * spots.
     */
    private int        shootRange        = 15 * 15;

    /**
     * Filled by setTeammates; index 1 is the player that field players pass to, wait on and
     * compare against in planMove.
     */
    private Player2[]    teammates        = new Player2[2];

    // sprite
    private Sprite            sprite;

    // animation/movement
    private static int    ACCEL            = 0x8000;
    private static int    DECEL            = 0x800;
    /**
     * Heading in degrees, matching computeAngle: 0 up, 90 right, 180 down, 270 left.
     * normalizeAngle is applied after each turn.
     */
    public int                     facing;

    // timers
    private int        scanTimer        = 0;    
    /**
     * Frames left in stunned state 4; stun sets 60 and the state ends once the countdown drops
     * below zero.
     */
    private int        kickTimer        = 0;    
    /**
     * Shared by every instance and indexed by team. updateScore keeps each value in 0..1000, and
     * shoot turns the trail on above 900.
     */
    public static int[]            teamScores        = new int[2];

    // player's bounding box    
    private int        boxTop;
    /**
     * Box from updateBox: 24 pixels wide around x, with its bottom 4 pixels above y and its top 14
     * pixels higher. Smaller y is higher on screen, so boxTop < boxBottom.
     */
    private int        boxBottom;
    private int        boxLeft;
    private int        boxRight;

    /**
     * Last four squared goalkeeper-to-puck distances, newest at index 0, shifted once per scan in
     * scanForBall.
     */
    private int[] distHistory = new int[4];

    // finite state machine
    private int        state            = 0;
    /**
     * Frames since the last setState; update adds one each frame and state 1 of act adds another.
     */
    private int        stateTime        = 0; 
    /**
     * Index into WAYPOINTS, already mirrored for side 1 by pickWaypoint.
     */
    private int        waypoint        = 0;  

    // waypoint
    private static final int[][] WAYPOINTS = {
        {100, 148},
        {140, 168},
        {190, 178},
        {240, 168},
        {280, 148},

        {100, 228},
        {140, 238},
        {190, 248},
        {240, 238},
        {280, 228},

        {100, 298},
        {140, 298},
        {190, 298},
        {240, 298},
        {280, 298},

        {100, 398},
        {140, 388},
        {190, 378},
        {240, 388},
        {280, 398},

        {100, 468},
        {140, 468},
        {190, 468},
        {240, 468},
        {280, 468}
    };

    // {x, y}
    private static final int[][] ROLE_POSITIONS = {
        {190, 523},
        {180, 333},    
        {230, 378},    
        {190, 103},
        {190, 303},
        {150, 248}
    };

    // AI waypoint ranges: {first index, count}
    private int        variant;
    /**
     * Row picked by variant as {first index, count} within the 25 waypoints. Row 1 gives 0..14,
     * row 3 gives 9..23 and row 5 covers all 25, so every row stays inside the table.
     */
    private static final int[][] RANDOM_RANGES = {
        {0, 10},
        {0, 15},
        {4, 15},
        {9, 15},
        {14, 10},
        {0, 25}
    };

    // animations
    private static int[] FALL_ANIM = {
        0x8000, 5, 9, 0x8001
    };
    /**
     * Scripts read by runScript: 0x8000 is followed by a delay, plain numbers are frames, and
     * 0x8003 is followed by a command for onCommand. 0x8001 holds the current frame and 0x8002
     * jumps back to index 0, delay included.
     */
    private static int[] IDLE_ANIM = {
        0x8000, 5, 0, 1, 2, 1, 0x8002
    };
    /**
     * Shows frame 3, runs command 2 (shoot if carrying), shows frames 4 and 5, then command 0
     * returns to IDLE_ANIM; started by playShootAnim.
     */
    private static int[] PASS_ANIM = {
        0x8000, 1, 3, 0x8003, 2, 4, 5, 0x8003, 0, 0x8001
    };
    /**
     * This script and the mirrored one below only loop frames and carry no command step.
     */
    private static int[] SHOOT_LEFT_ANIM = {
        0x8000, 5, 6, 7, 8, 0x8002
    };
    private static int[] SHOOT_RIGHT_ANIM = {
        0x8000, 5, 8, 7, 6, 0x8002
    };
    private static int[] FACEOFF_ANIM = {
        0x8000, 10, 9, 10, 0x8002
    };
    /**
     * Shows frame 4, runs command 1 (pass if carrying), shows frame 5, then returns to idle
     * through command 0; started by playKickAnim.
     */
    private static int[] TACKLE_ANIM = {
        0x8000, 1, 4, 0x8003, 1, 5, 0x8003, 0, 0x8001
    };
    /**
     * Command 3 runs inside playAnim itself, because runScript handles the delay marker and then
     * the command in one call. Frame 5 follows, then idle.
     */
    private static int[] CHASE_ANIM = {
        0x8000, 2, 0x8003, 3, 5, 0x8003, 0, 0x8001
    };
    /**
     * Holds frame 11; stun uses it for the stunned state.
     */
    private static int[] CELEBRATE_ANIM = {
        0x8000, 5, 11, 0x8001
    };
    private static int[] STAND_ANIM = {
        0x8000, 5, 12, 0x8001
    };
    /**
     * This script and the three below are the goalkeeper reactions: each holds one frame for a
     * delay of 10, then command 4 returns to STAND_ANIM and state 0.
     */
    private static int[] INTERCEPT_ANIM = {
        0x8000, 10, 15, 0x8003, 4, 0x8001
    };
    private static int[] CLEAR_LEFT_ANIM = {
        0x8000, 10, 13, 0x8003, 4, 0x8001
    };
    private static int[] CLEAR_RIGHT_ANIM = {
        0x8000, 10, 14, 0x8003, 4, 0x8001
    };
    private static int[] BLOCK_ANIM = {
        0x8000, 10, 16, 0x8003, 4, 0x8001
    };

    // sprite frames table
    private static final int[][] FRAME_TABLE = {
        {8, 3, 0, 0, 8, 5, 20, 13, 8, 9, 18, 17, 9},
        {8, 3, 0, 1, 8, 5, 20, 13, 8, 9, 18, 17, 9},
        {8, 3, 0, 2, 8, 5, 20, 13, 8, 9, 18, 17, 9},
        {8, 3, 0, 0, 10, 9, 20, 15, 0, 0, 20, 14, 9},
        {8, 3, 0, 1, 10, 9, 20, 15, 0, 0, 20, 14, 9},
        {8, 3, 0, 2, 10, 9, 20, 15, 0, 0, 20, 14, 9},
        {2, 3, 0, 0, 11, 15, 15, 16, 18, 11, 21, 22, 9},
        {2, 3, 0, 1, 11, 15, 15, 16, 18, 11, 21, 22, 9},
        {2, 3, 0, 2, 11, 15, 15, 16, 18, 11, 21, 22, 9},
        {8, 2, 0, 0, 9, 20, 22, 14, 1, 1, 19, 22, 6},
        {8, 2, 0, 1, 9, 20, 22, 14, 1, 1, 19, 22, 6},
        {2, 1, 0, 0, 12, 4, 20, 17, 4, 27, 22, 17, 28},
        {2, 1, 0, 0, 23, 10, 8},
        {2, 1, 0, 0, 24, 10, 8},
        {2, 1, 0, 0, 25, 10, 8},
        {2, 2, 0, 0, 26, 10, 8},
        {2, 2, 0, 1, 26, 10, 8},
        {8, 3, 0, 0, 8, 5, 20, 27, 8, 9, 32, 17, 9},
        {8, 3, 0, 1, 8, 5, 20, 27, 8, 9, 32, 17, 9},
        {8, 3, 0, 2, 8, 5, 20, 27, 8, 9, 32, 17, 9},
        {8, 3, 0, 0, 10, 9, 20, 29, 0, 0, 34, 14, 9},
        {8, 3, 0, 1, 10, 9, 20, 29, 0, 0, 34, 14, 9},
        {8, 3, 0, 2, 10, 9, 20, 29, 0, 0, 34, 14, 9},
        {2, 3, 0, 0, 11, 15, 15, 30, 18, 11, 35, 22, 9},
        {2, 3, 0, 1, 11, 15, 15, 30, 18, 11, 35, 22, 9},
        {2, 3, 0, 2, 11, 15, 15, 30, 18, 11, 35, 22, 9},
        {8, 2, 0, 0, 9, 20, 22, 28, 1, 1, 33, 22, 6},
        {8, 2, 0, 1, 9, 20, 22, 28, 1, 1, 33, 22, 6},
        {2, 1, 0, 0, 12, 4, 20, 31, 4, 27, 36, 17, 28},
        {2, 1, 0, 0, 37, 10, 8},
        {2, 1, 0, 0, 38, 10, 8},
        {2, 1, 0, 0, 39, 10, 8},
        {2, 2, 0, 0, 40, 10, 8},
        {2, 2, 0, 1, 40, 10, 8},
    };

    /**
     * One {x, y} pair per direction sector, read by getDirX and getDirY; the eight rows match the
     * 8-sector frames.
     */
    private static final int[][] DIRECTION_TABLE = {
        {12, -18},
        {12, -15},
        {12, -12},
        {9, -5},
        {-6, -6},
        {-11, -8},
        {-11, -12},
        {-9, -15},
    };

    // animation state 
    private boolean        animStopped        = true;
    /**
     * Read position in animScript; loopIndex is the target of 0x8002 and is only ever set to 0.
     */
    private int        animIndex;
    private int        loopIndex;
    /**
     * Ticks since the last script step; nextFrame advances the script once it passes animDelay.
     */
    private int        animCounter;    
    private int        animDelay;
    /**
     * Current frame number: 0..16 in the scripts, and paint adds 17 for team 1.
     */
    public int    frame;
    private int[]        animScript;

    /**
     * Players are addressed elsewhere as game.players[team * 3 + role], with role 0 the
     * goalkeeper, which tryClaimBall and tryTackle rely on.
     */
    public Player2(GameScreen2 game, int teamIndex, int role, int side)
    {
        this.game = game;

        team = teamIndex;

        this.role = role;        // player's role: 0 = goalie

        // The side is flipped when the low bit of IceHockey.period is set, so the end a player
        // defends can differ from the argument.
        this.side = side ^ (IceHockey.period & 1);

        facing = 0;
        // Neither STAND_ANIM nor IDLE_ANIM has a command step, so playing one before the sprite
        // and role are set triggers no onCommand.
        if (role == 0)
        {
            playAnim(STAND_ANIM, this);
        }
        else
        {
            playAnim(IDLE_ANIM, this);
        }

        // sprite
        sprite = new Sprite(null, 1);

        // side must already be final here, because reset reads it to choose the start end and
        // facing.
        initRole();
    }

    /**
     * Example: skill 3, power 4 and awareness 2 give maxSpeed 6, turnRate 18, power 4 and reach
     * 12. Each input is first clamped to 1..5.
     */
    public final void setSkills(int skill, int power, int awareness)
    {
        // speed
        if (skill > 5)
        {
            skill = 5;
        }
        if (skill < 1)
        {
            skill = 1;
        }
        
        // Integer division: skill 1 gives 5, skills 2 and 3 give 6, and skills 4 and 5 give 7.
        maxSpeed = 5 + (skill / 2);
        turnRate = maxSpeed * 3;

        // power
        if (power > 5)
        {
            power = 5;
        }
        if (power < 1)
        {
            power = 1;
        }

        this.power = power;

        if (awareness > 5)
        {
            awareness = 5;
        }
        if (awareness < 1)
        {
            awareness = 1;
        }

        reach = 10 + awareness;
        
        this.skill = skill;
        this.awareness = awareness;
    }

    /**
     * Frees the sprite and drops the reference; paint dereferences sprite, so it must not run
     * afterwards.
     */
    public final void release()
    {
        sprite.release();
        sprite = null;
    }

    /**
     * Called once per frame for each player; controlled names the player whose keys count this
     * frame.
     */
    public final void update(Player2 controlled, Player2 carrier)
    {
        // process user input (for manual player)
        int userInput = GameScreen.getKeyState();

        // remember the previous position to step back on collisions
        savedX = posX;
        savedY = posY;

        // clear keys on other modes
        if (game.mode != 2)
        {
            userInput = 0;
        }

        // time holding the puck
        if (GameScreen2.puckCarrier == this)
        {
            ballTime++;
        }

        // update finite state machine time
        stateTime++;

        // update team score
        if (game.mode == 2)
        {
            updateScore();
        }

        // update player for goalkeeper
        if (goalie)
        {
            think();
            updateBox();
            return;
        }

        // update player for manual player ... 
        if (game.active && controlled == this)
        {
            // process player's input
            steer(userInput);
            updateBox();

            // check boundings 
            if (clampToBox())
            {
                speed /= 2;
                if (speed < 0x2000 * 7)
                {
                    playFallAnim();
                }
            }

            // undo the move if it overlaps an obstacle
            restoreIfClear(0);
            restoreIfClear(1);
            return;
        }

        // update automatic state if player doesn't require input processing from real player (bot)
        act();
        updateBox();

        // bounce off the boards
        if (clampToBox())
        {
            facing += 90;
            speed /= 2;
        }

        // turn away from obstacles
        if (restoreIfClear(0))
        {
            facing += 90;
        }
        if (restoreIfClear(1))
        {
            facing -= 90;
        }

        // The turns above can push facing past 359 or below 0, so it is wrapped before the next
        // angleTable lookup in move.
        facing = game.normalizeAngle(facing);
    }

    /**
     * Returns early while IDLE_ANIM is playing, leaving state unchanged in that case. Otherwise it
     * restarts the role's rest animation, STAND_ANIM for goalkeepers, and sets state 0.
     */
    public final void setIdleAnim()
    {
        if (animScript == IDLE_ANIM)
        {
            return;
        }

        if (role == 0)
        {
            playAnim(STAND_ANIM, this);
            setState(0);
            return;
        }
        
        playAnim(IDLE_ANIM, this);
        setState(0);
    }

    /**
     * Field players enter state 2, where act skates them to ROLE_POSITIONS[side * 3 + role];
     * isFree reports 0 until they arrive.
     */
    public final void setStanceAnim()
    {
        if (role == 0)
        {
            playAnim(STAND_ANIM, this);
            setState(0);
            return;
        }

        // skate to the line-up position
        playAnim(IDLE_ANIM, this);
        setState(2);
    }

    /**
     * Only the animation changes and state is left as is. Role 1 loops its left or right frames by
     * side, and role 2 holds frame 9.
     */
    public final void playLineUpAnim()
    {
        if (role == 0)
        {
            playAnim(STAND_ANIM, this);
        }
        if (role == 1)
        {
            if (side == 0)
            {
                playAnim(SHOOT_LEFT_ANIM, this);
            }
            else
            {
                playAnim(SHOOT_RIGHT_ANIM, this);
            }
        }
        if (role == 2)
        {
            playAnim(FALL_ANIM, this);
        }
    }

    public final void setFaceOffAnim()
    {
        playAnim(FACEOFF_ANIM, this);
        // variant 0 limits the next waypoint to indices 0..9, mirrored for side 1.
        variant = 0;
        setState(0);
    }

    public final void stun()
    {
        // With a start of 60 and the below-zero test, the stunned state lasts 61 calls of act or
        // steer.
        kickTimer = 60;
        playAnim(CELEBRATE_ANIM, this);
        setState(4);
    }

    public final boolean isStunned()
    {
        if (state == 4)
        {
            return true;
        }
        return false;
    }

    /**
     * The guard keeps a running CHASE_ANIM from restarting; a restart would rerun its steal
     * command at once.
     */
    public final void playChaseAnim()
    {
        if (animScript != CHASE_ANIM)
        {
            playAnim(CHASE_ANIM, this);
        }
    }

    /**
     * Repeated calls while PASS_ANIM runs do not restart it, so its shoot command fires once per
     * play.
     */
    public final void playShootAnim()
    {
        if (animScript != PASS_ANIM)
        {
            playAnim(PASS_ANIM, this);
        }
    }

    /**
     * Same guard for TACKLE_ANIM, keeping its pass command to one per play.
     */
    public final void playKickAnim()
    {
        if (animScript != TACKLE_ANIM)
        {
            playAnim(TACKLE_ANIM, this);
        }
    }

    public final void playFallAnim()
    {
        if (animScript != FALL_ANIM)
        {
            playAnim(FALL_ANIM, this);
        }
    }

    /**
     * Example: this player carries at y 200 facing 10, adding 3 + 4 + 2 = 9. A teammate carrying
     * while this player is at y 400 adds 1. Any other carrier, or a loose puck, subtracts 15.
     */
    private void updateScore()
    {
        int diff = 0;

        Player2 owner = GameScreen2.puckCarrier;
        
        if (owner == this)
        {
            // player has puck
            diff = 3;

            // more if player is in the upper half
            if (getPosY() < 0x12e)
            {
                diff += 4;
            }

            // Facing within 90 degrees of 0, that is, pointing up the screen.
            if (facing > 270 || facing < 90)
            {
                diff += 2;
            }
        }
        else if (owner == teammates[0] || owner == teammates[1])
        {
            // teammate has puck
            diff = 1;
            
            // more if player is in the upper half
            if (getPosY() < 0x12e)
            {
                diff += 2;
            }
        }
        else
        {
            diff = -15;
        }

        // update score
        teamScores[team] += diff;
        // Clamp after each change, so a team cannot bank more than 1000 or go below 0.
        if (teamScores[team] < 0)
        {
            teamScores[team] = 0;
        }
        if (teamScores[team] > 1000)
        {
            teamScores[team] = 1000;
        }
    }

    /**
     * Example: a player at (190, 528) gets left 178, right 202, bottom 524 and top 510.
     */
    private void updateBox()
    {
        boxLeft = (posX >> 0x10) - 12;
        boxRight = (posX >> 0x10) + 12;

        boxBottom = (posY >> 0x10) - 4;
        boxTop = boxBottom - 14;
    }

    /**
     * Only the integer part of speed moves the player, so a speed of 0.75 pixel per frame moves
     * nothing until it reaches 1.
     */
    public final void move()
    {
        // movement
        int step = speed >> 0x10;
        if (step < 0)
        {
            return;
        }
        
        // A carrier with step 3 moves 2 pixels, while a step of 1 is not reduced, so carriers
        // never stop because of this rule.
        if (step > 1 && GameScreen2.puckCarrier == this)
        {
            // the puck carrier is a bit slower
            step--;
        }
        
        // y is subtracted because facing 0 means up and smaller y is up. Reading facing + 90 gives
        // the other component and needs angleTable entries past 359.
        posX += (game.angleTable[facing] * step);
        posY -= (game.angleTable[facing + 90] * step);
    }

    /**
     * Goalkeeper routine, called every frame from update. It first tries to take the puck and to
     * react to shots. While holding the puck it passes once ballTime exceeds 25 frames. Otherwise
     * it slides one pixel toward the puck's x on its think interval.
     */
    private void think()
    {
        // steal ball
        tryClaimBall();

        // react to a puck coming towards the goal
        scanForBall();
        
        // we have the puck
        if (GameScreen2.puckCarrier == this)
        {
            int timeLimit = 25;
            
            // pass it on after holding it too long
            if (ballTime > timeLimit)
            {
                passToTeammate();
            }
            
            return;
        }
        
        // someone else has the puck or it is loose - wait for the next step
        if (--thinkTimer > 0)
        {
            return;
        }
        
        thinkTimer = 5 - skill;

        // think faster in the near boards state
        if (game.nearBoards)
        {
            // shoot sets nearBoards, so after a shot the goalkeeper reacts one frame sooner.
            thinkTimer--;
        }

        // move over X axis only
        int targetX = GameScreen2.puckX();
        int velocityX = targetX - getPosX();
        // Dividing by 4 makes a dead zone: a puck within 3 pixels of the keeper's x gives 0 and no
        // step.
        velocityX /= 4;

        int step = 0;
        if (velocityX < 0)
        {
            step = -1;
        }
        else if (velocityX > 0)
        {
            step = 1;
        }

        setPosX(getPosX() + step);

        // stay within the goal mouth
        if (getPosX() < (178))
        {
            setPosX(178);
        }
        if (getPosX() > (202))
        {
            setPosX(202);
        }
    }

    public final boolean isChasing()
    {
        if (state == 1)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Goalkeeper only, since think is its sole caller, and only in state 0. Every 6 - awareness
     * frames it samples the puck distance. It blocks a nearby opposing carrier. When a loose puck
     * has come closer on three successive samples and is within about 70 pixels (sqrt 5000), it
     * projects the puck's path to a goal line and moves to meet it.
     */
    private void scanForBall()
    {
        // execute player action only in the specified state
        if (state != 0)
        {
            return;
        }
        
        // we carry the puck. Do nothing...
        if (GameScreen2.puckCarrier == this)
        {
            return;
        }
        
        // do nothing after a goal
        if (game.goalScored)
        {
            return;
        }
        
        // wait till execution update timeout elapses...
        if (--scanTimer > 0)
        {
            return;
        }

        // Awareness 5 scans every frame and awareness 1 every fifth frame.
        scanTimer = 6 - awareness;

        // scan of distances history to current puck position
        distHistory[3] = distHistory[2];
        distHistory[2] = distHistory[1];
        distHistory[1] = distHistory[0];
        // Measured from 7 pixels above the keeper, the same offset tryClaimBall uses.
        distHistory[0] = GameScreen2.distanceSquared(getPosX(), getPosY() - 7, GameScreen2.puckX(), GameScreen2.puckY());

        if (distHistory[0] < chaseRange)
        {
            // puck is near us...
            
            Player2 owner = GameScreen2.puckCarrier;
            if (owner != null)
            {
                // ..and an opponent carries it
                if (owner != teammates[0] && owner != teammates[1])
                {
                    // block
                    playAnim(BLOCK_ANIM, this);
                    setState(1);
                    return;
                }
            }
        }

        // check if the loose puck is going towards us...
        if (GameScreen2.puckCarrier == null
            && distHistory[0] < distHistory[1]
            && distHistory[1] < distHistory[2]
            && distHistory[2] < distHistory[3]
            && distHistory[0] < 5000)
        {
            // follow the puck's path to estimate where to go
            int testRangeX = GameScreen2.puckX() << 0x10;
            int testRangeY = GameScreen2.puckY() << 0x10;

            // direction of the puck
            int puckAngle = game.puckAngle;

            // goal line the puck is heading to
            int sideY = 0;
            {
                // Angles strictly between 90 and 270 point down the screen, toward y 528; all
                // others point toward y 80.
                if ((puckAngle > 90) && (puckAngle < 270))
                {
                    sideY = 528;        // bottom
                }
                else
                {
                    sideY = 80;         // top
                }

                // step along the path until it reaches the goal line or the side boards
                for (;;)
                {
                    // The walk ends within 8 pixels of that goal line, or at the side boards x 32
                    // and 346.
                    if (Math.abs((testRangeY >> 0x10) - sideY) <= 8)
                    {
                        break;
                    }

                    if ((testRangeX >> 0x10) <= 32 || (testRangeX >> 0x10) >= 346)
                    {
                        break;
                    }

                    testRangeX += (game.angleTable[puckAngle] << 3);
                    testRangeY -= (game.angleTable[puckAngle + 90] << 3);
                }

                int distX = Math.abs((testRangeX >> 0x10) - getPosX());

                // Example: projected x 210 with the keeper at 190 gives distX 20, under 50 but not
                // under 15; 210 is not left of 190, so CLEAR_RIGHT_ANIM plays.
                if (distX < 50)
                {
                    // move to puck coming area
                    setState(1);

                    // check if player can catch it immediately!
                    if (distX < 15)
                    {
                        playAnim(INTERCEPT_ANIM, this);
                        return;
                    }
                    if ((testRangeX >> 0x10) < getPosX())
                    {
                        playAnim(CLEAR_LEFT_ANIM, this);
                        return;
                    }

                    playAnim(CLEAR_RIGHT_ANIM, this);
                    return;
                }
            }
        }
    }

    /**
     * Picks a random waypoint from the variant's range and mirrors it for side 1. Example: variant
     * 1 and random index 3 give waypoint 3, which side 1 turns into 21. It ends with setIdleAnim,
     * which sets state 0 only if IDLE_ANIM was not already playing.
     */
    private void pickWaypoint()
    {
        // The remainder's magnitude is below the count, so abs gives 0..count-1 and cannot
        // overflow.
        int index = Math.abs(game.random.nextInt() % RANDOM_RANGES[variant][1]);
        waypoint = RANDOM_RANGES[variant][0] + index;
        if (side == 1)
        {
            // 24 - index mirrors the 5x5 grid end for end, for example index 0 {100,148} to index
            // 24 {280,468}.
            waypoint = WAYPOINTS.length - 1 - waypoint;
        }

        setIdleAnim();
    }

    /**
     * Bot state machine: 0 roams between waypoints, 1 chases the puck, 2 skates to the line-up
     * spot, 3 settles on it facing the attacking end, 4 is stunned. In states 0 and 1, planMove
     * may change the state or animation before the bot steers.
     */
    private void act()
    {
        switch (state)
        {
            case 0:
            {
                planMove();

                int destX = WAYPOINTS[waypoint][0];
                int destY = WAYPOINTS[waypoint][1];

                int dist = GameScreen2.distanceSquared(getPosX(), getPosY(), destX, destY);

                int targetFacing = 0;
                
                // On arrival a new waypoint is picked and the bot turns toward it the same frame,
                // so it does not pause.
                if (dist < shootRange)
                {
                    // reached - pick new one
                    pickWaypoint();

                    int nextX = WAYPOINTS[waypoint][0];
                    int nextY = WAYPOINTS[waypoint][1];
                    
                    targetFacing = computeAngle(getPosX(), getPosY(), nextX, nextY);
                }
                else
                {
                    // navigate to new point
                    targetFacing = computeAngle(getPosX(), getPosY(), destX, destY);
                }

                turnTo(targetFacing);
                return;
            }

            case 1:
            {
                planMove();
                
                // After this switch to state 0, the lines below still steer toward the puck for
                // this frame.
                if (GameScreen2.puckCarrier == this)
                {
                    // been picked up - pick new waypoint!
                    setState(0);
                    pickWaypoint();
                }

                // timeout
                if (stateTime++ > 100)
                {
                    // move again
                    setState(0);
                    pickWaypoint();
                }

                int targetFacing = computeAngle(getPosX(), getPosY(), GameScreen2.puckX(), GameScreen2.puckY());
                turnTo(targetFacing);
                return;
            }

            case 2:
            {
                // skate to the line-up position
                int destX = ROLE_POSITIONS[side * 3 + role][0];
                int destY = ROLE_POSITIONS[side * 3 + role][1];

                int dist = GameScreen2.distanceSquared(getPosX(), getPosY(), destX, destY);

                if (dist < shootRange)
                {
                    // reached - play animation and wait
                    if (role > 0)
                    {
                        // FALL_ANIM ends on a hold, so the player stays on frame 9 while waiting.
                        playAnim(FALL_ANIM, this);
                    }
                    setState(3);
                    return;
                }

                int targetFacing = computeAngle(getPosX(), getPosY(), destX, destY);
                turnTo(targetFacing);
                return;
            }

            // Creeps one whole pixel per axis per frame onto the exact spot while turning to face
            // 0 on side 0 or 180 on side 1. Nothing in act leaves state 3; only a later setState
            // call such as setFaceOffAnim or setIdleAnim does.
            case 3:
            {
                // align line facing
                int targetFacing = (side == 0) ? 0 : 180;

                int destX = ROLE_POSITIONS[side * 3 + role][0];
                int destY = ROLE_POSITIONS[side * 3 + role][1];

                // move to X
                if (getPosX() > destX)
                {
                    setPosX(getPosX() - 1);
                }
                else if (getPosX() < destX)
                {
                    setPosX(getPosX() + 1);
                }

                // move to Y
                if (getPosY() > destY)
                {
                    setPosY(getPosY() - 1);
                }
                else if (getPosY() < destY)
                {
                    setPosY(getPosY() + 1);
                }

                // Same snap-or-turn rule as turnTo, but without changing speed or moving.
                int diff = angleDiff(facing, targetFacing);

                if (diff < turnRate)
                {
                    facing = targetFacing;
                }
                else
                {
                    facing += turnDirection(facing, targetFacing) * turnRate;
                }

                facing = game.normalizeAngle(facing);
                return;
            }

            case 4:
            {
                // stunned: wait, then skate on
                if (--kickTimer < 0)
                {
                    speed = 0;
                    setIdleAnim();
                    pickWaypoint();
                }
                return;
            }
        }
    }

    /**
     * Returns 1 or 0 instead of a boolean; it is 0 only while skating to the line-up spot in state
     * 2.
     */
    public final int isFree()
    {
        if (state != 2)
        {
            return 1;
        }
        
        return 0;
    }

    /**
     * Example: facing 350, target 10, turnRate 18. The raw gap of 340 is too big, turnDirection
     * gives +1, and facing becomes 368 before normalizeAngle. Next frame the gap is small and
     * facing snaps to 10. Speed then moves half a pixel toward maxSpeed, the player moves, and a
     * loose puck may be claimed.
     */
    private void turnTo(int targetAngle)
    {
        // turn smoothly
        int diff = angleDiff(facing, targetAngle);

        if (diff < turnRate)
        {
            facing = targetAngle;
        }
        else
        {
            facing += turnDirection(facing, targetAngle) * turnRate;
        }

        facing = game.normalizeAngle(facing);

        // update speed
        int speedInt = speed >> 0x10;
        // Only the integer part is compared, so acceleration stops as soon as it reaches maxSpeed,
        // for example at exactly 6.0 after 12 steps from 0.
        if (speedInt < maxSpeed)
        {
            speed += ACCEL;
        }
        else if (speedInt > maxSpeed)
        {
            speed -= ACCEL;
        }

        // Moving after the turn means the new heading already applies this frame.
        move();

        // steal ball
        if (GameScreen2.puckCarrier == null)
        {
            if (tryClaimBall())
            {
                // After a claim while skating, variant becomes 0 or 1 and a fresh waypoint sends
                // the bot on with the puck.
                variant = Math.abs(game.random.nextInt() % 2);
                pickWaypoint();
            }
        }
    }

    /**
     * Field-player decisions in mode 2, taken on a random 0..6 frame interval. Near an opponent it
     * starts the chase animation. As carrier it passes, shoots or keeps roaming. Otherwise it
     * moves between states 0 and 1 depending on who holds the puck and whether teammates[1] is
     * already chasing.
     */
    private void planMove()
    {
        int puckDistance = 0;
        int distanceToPuck = 0;

        // perform operations in real game only
        if (game.mode != 2)
        {
            return;
        }

        // wait till execution update timeout elapses...
        if (--scanTimer > 0)
        {
            return;
        }

        // num random 3..6
        scanTimer = Math.abs(game.random.nextInt() % 4 + 3);

        // the two opposing field players
        int opponentFirst = (team ^ 1) * 3 + 1;
        int opponentSecond = (team ^ 1) * 3 + 2;

        // current player's distance to the opponents
        int distToFirstBot = GameScreen2.distanceSquared(getPosX(), getPosY(), game.players[opponentFirst].getPosX(), game.players[opponentFirst].getPosY());
        int distToSecondBot = GameScreen2.distanceSquared(getPosX(), getPosY(), game.players[opponentSecond].getPosX(), game.players[opponentSecond].getPosY());

        // an opponent is close and we don't carry the puck
        if (GameScreen2.puckCarrier != this && (distToFirstBot < tackleRange || distToSecondBot < tackleRange))
        {
            // then play 'chase' animation
            playChaseAnim();
        }

        // our puck!
        if (GameScreen2.puckCarrier == this)
        {
            // close to the goal line while the teammate is not - pass
            int MARGIN_Y = 25;

            boolean nearBoards = false;
            if (side == 0)
            {
                if (getPosY() < 80 + MARGIN_Y)
                {
                    if (teammates[1].getPosY() > 80 + MARGIN_Y)
                    {
                        nearBoards = true;
                    }
                }
            }
            else
            {
                if (getPosY() > 528 - MARGIN_Y)
                {
                    if (teammates[1].getPosY() < 528 - MARGIN_Y)
                    {
                        nearBoards = true;
                    }
                }
            }

            // The pass is made only when teammates[1] lies within 100 degrees of the current
            // facing.
            if (nearBoards && (angleTo(teammates[1].getPosX(), teammates[1].getPosY()) < 100))
            {
                // assume there's pass..
                playKickAnim();
                scanTimer = 5;
                return;
            }

            // decide to play for teammate
            int decision = Math.abs(game.random.nextInt() % 100);
            // decision 0..14, a 15% chance each interval of considering a pass instead of a shot.
            if (decision < 15)
            {
                int goalY = (side == 0) ? 80 : 528;

                int myDistToGoal = GameScreen2.distanceSquared(getPosX(), getPosY(), 192, goalY);
                int distTeammateToGoal = GameScreen2.distanceSquared(teammates[1].getPosX(), teammates[1].getPosY(), 192, goalY);

                int teammateX = teammates[1].getPosX();
                int teammateY = teammates[1].getPosY();

                {
                    // pass if the teammate is closer to the goal and in front of us
                    if (distTeammateToGoal < myDistToGoal && (angleTo(teammateX, teammateY) < 100))
                    {
                        playKickAnim();
                    }
                }

                scanTimer = 5;
                return;
            }

            // determine if we are able to score!
            int goalY = (side == 0) ? 80 : 528;

            // close enough to the goal
            int distToGoal = GameScreen2.distanceSquared(getPosX(), getPosY(), 192, goalY);
            // 300 * 60 = 18000 as a squared distance, about 134 pixels from the goal point (192,
            // goalY).
            if (distToGoal < 300 * 60)
            {
                // are we facing the goal?
                if (angleTo(192, goalY) < 100)
                {
                    // shoot...!
                    playShootAnim();
                    scanTimer = 5;
                    return;
                }
            }

            // Switching variant back to 0 also picks a new waypoint from range {0, 10}.
            if (variant != 0)
            {
                variant = 0;
                pickWaypoint();
            }

            return;
        }

        // teammate has the puck
        if (goalie == false && GameScreen2.puckCarrier == teammates[1])
        {
            // stop chasing
            if (state == 1)
            {
                setState(0);
            }

            if (variant != 0)
            {
                variant = 0;
                pickWaypoint();
            }
            return;
        }

        // loose puck - chase it unless the teammate already does
        if (GameScreen2.puckCarrier == null)
        {
            // Only teammates[1] is checked, so at most this pair's two field players will not both
            // start chasing a loose puck in the same check.
            if (teammates[1].state != 1)
            {
                setState(1);
            }
            return;
        }

        // our team has the puck
        if ((GameScreen2.puckCarrier == this) || (GameScreen2.puckCarrier == teammates[0]) || GameScreen2.puckCarrier == teammates[1])
        {
            // doing nothing
            return;
        }

        // enemy has puck! maybe we can intercept...
        int decision = Math.abs(game.random.nextInt() % 100);
        // decision 61..99, about a 39% chance per interval to start chasing an opposing carrier.
        if (decision > 60)
        {
            if (teammates[1].state != 1)
            {
                // chase the carrier
                setState(1);
            }
            return;
        }
    }

    /**
     * Manual steering. The last matching key bit sets the target heading. Any key adds ACCEL up to
     * maxSpeed; no key coasts down by DECEL and plays the fall animation at a stop. A stunned
     * player only counts down its stun here.
     */
    private void steer(int input)
    {
        // process player's input in the manual mode
        if (isStunned())
        {
            if (--kickTimer < 0)
            {
                speed = 0;
                setIdleAnim();
            }
            return;
        }

        // movement
        int targetFacing = facing;
        boolean noise = false;

        // Each later test overrides the earlier ones, so bits 1 and 4 together give heading 0.
        if ((input & 1) > 0)
        {
            targetFacing = 270;
            noise = true;
        }
        if ((input & 2) > 0)
        {
            targetFacing = 90;
            noise = true;
        }
        if ((input & 4) > 0)
        {
            targetFacing = 0;
            noise = true;
        }
        if ((input & 8) > 0)
        {
            targetFacing = 180;
            noise = true;
        }
        if ((input & 8192) > 0)
        {
            targetFacing = 315;
            noise = true;
        }
        if ((input & 32768) > 0)
        {
            targetFacing = 45;
            noise = true;
        }
        if ((input & 524288) > 0)
        {
            targetFacing = 225;
            noise = true;
        }
        if ((input & 2097152) > 0)
        {
            targetFacing = 135;
            noise = true;
        }

        int prevSpeed = speed;
        if (noise)
        {
            speed += ACCEL;
        }
        else
        {
            // Coasting from 6 pixels per frame takes 6 * 32 = 192 frames to stop.
            speed -= DECEL;
            if (speed < 0)
            {
                speed = 0;
                playFallAnim();
            }
        }

        // Starting from below half a pixel per frame restarts the idle animation, which also sets
        // state 0 unless IDLE_ANIM is already playing.
        if (noise && prevSpeed < 0x8000)
        {
            setIdleAnim();
        }

        if (noise && animScript == FALL_ANIM)
        {
            setIdleAnim();
        }

        // Caps speed at exactly maxSpeed whole pixels, dropping any fraction.
        if ((speed >> 0x10) > maxSpeed)
        {
            speed = maxSpeed << 0x10;
        }

        if (speed < 0)
        {
            speed = 0;
        }

        // face to target angle
        int diff = angleDiff(facing, targetFacing);
        if (diff < turnRate)
        {
            facing = targetFacing;
        }
        else
        {
            facing += turnDirection(facing, targetFacing) * turnRate;
        }

        facing = game.normalizeAngle(facing);

        // update player's position (velocity)
        move();

        // steal ball from the ice surface
        if (GameScreen2.puckCarrier == null)
        {
            tryClaimBall();
        }
    }

    /**
     * Takes the puck when it is within reach and returns true; otherwise returns false. It works
     * only in mode 2 and in states 0 or 1, and never takes the puck from a goalkeeper. A carried
     * puck is taken only after a 40% roll. Each claim, pass or shot sets a 10-call cooldown.
     */
    private boolean tryClaimBall()
    {
        // perform ball claiming only in real game
        if (game.mode != 2)
        {
            return false;
        }
        
        // do not steal puck in the shooting/faceoff mode...
        if (state != 0 && state != 1)
        {
            return false;
        }
        
        // goalies keep the puck
        if (GameScreen2.puckCarrier == game.players[0] ||  GameScreen2.puckCarrier == game.players[3])
        {
            return false;
        }
        
        // already ours
        if (GameScreen2.puckCarrier == this)
        {
            return false;
        }
        
        int range = 0;
        
        // Cooldown drops by one only on calls that get this far, so blocked calls do not shorten
        // it.
        if (cooldown == 0)
        {
            if (GameScreen2.puckCarrier != null)
            {
                // .. trying to steal puck
                int decision = Math.abs(game.random.nextInt() % 100);

                // exit chance to fail tackle...
                if (decision < 60)
                {
                    return false;
                }
                
                // Distance to the carrier's position, measured from 7 pixels above this player.
                range = GameScreen2.distanceSquared(getPosX(), getPosY() - 7, GameScreen2.puckCarrier.getPosX(), GameScreen2.puckCarrier.getPosY());
                
            }
            else
            {
                // ..catching puck from surface
                range = GameScreen2.distanceSquared(getPosX(), getPosY() - 7, GameScreen2.puckX(), GameScreen2.puckY());
            }

            // check distance against the reach radius
            int rangeSqr = (goalie) ? guardRadius : areaRadius;
            if (GameScreen2.puckCarrier != null)
            {
                rangeSqr += 5;
            }

            // stronger players reach further
            rangeSqr += power * 2;

            if (range < rangeSqr * rangeSqr)
            {
                // a loose puck with the trail active knocks field players down instead
                if (game.trailActive && GameScreen2.puckCarrier == null)
                {
                    if (role > 0)
                    {
                        stun();
                    }
                    return false;
                }

                // capture ball
                GameScreen2.puckCarrier = this;
                // Clearing the trail and nearBoards ends the shot effects started by shoot.
                game.trailActive = false;

                // clear near boards state
                game.nearBoards = false;

                cooldown = 10;
                ballTime = 0;

                // the first team controls the player who gets the puck
                if (team == 0)
                {
                    GameScreen2.cameraTarget = this;
                }
                return true;
            }
        }
        else
        {
            cooldown--;
        }

        return false;
    }

    /**
     * Keys for the controlled field player; goalkeepers ignore them. When carrying, -6 or '#'
     * starts PASS_ANIM, whose command shoots, and -5 or '5' starts TACKLE_ANIM, whose command
     * passes. Otherwise the first pair starts the chase with its steal command and the second
     * hands the camera to teammates[1].
     */
    public final void onKey(int keyCode, int gameAction)
    {
        if (goalie)
        {
            return;
        }

        if (GameScreen2.puckCarrier == this)
        {
            // shoot
            if (keyCode == -6 || keyCode == '#')
            {
                playShootAnim();
            }
            
            // pass
            if ((keyCode == -5) || (keyCode == '5'))
            {
                playKickAnim();
                return;
            }
        }
        else
        {
            if ((keyCode == -6) || (keyCode == '#'))
            {
                playChaseAnim();
            }
            
            if ((keyCode == -5) || (keyCode == '5'))
            {
                if (!goalie)
                {
                    GameScreen2.cameraTarget = teammates[1];
                }
            }
        }
    }

    /**
     * Snaps the player inside the rink: box edges past x 32/346 or y 32/572 reset the position to
     * x 45 or 334, or to y 50 or 576. The box is left as it was until the next updateBox.
     */
    private boolean clampToBox()
    {
        // clamp player boxes in case of collision with boards
        boolean collision = false;

        // left board
        if (boxLeft < 32)
        {
            // 2949120 is 45 << 16, so the next box left is 33, just inside the board at 32.
            posX = 2949120;
            collision = true;
        }
        
        // right
        if (boxRight > 346)
        {
            int clipX = 334;
            posX = clipX << 0x10;
            collision = true;
        }
        
        // top
        if (boxTop < 32)
        {
            // y 50 gives boxTop 50 - 4 - 14 = 32, exactly on the limit.
            int clipY = 50;
            posY = clipY << 0x10;
            collision = true;
        }
        
        // bottom
        if (boxBottom > 572)
        {
            // y 576 gives boxBottom 572, exactly on the limit.
            int clipY = 576;
            posY = clipY << 0x10;
            collision = true;
        }
        
        return collision;
    }

    /**
     * Role 0 becomes the goalkeeper; roles 1 and 2 start with variant 1 (waypoints 0..14) and
     * variant 0 (waypoints 0..9).
     */
    private void initRole()
    {
        // setup role...
        if (role == 0)
        {
            goalie = true;
        }
        else
        {
            goalie = false;
        }

        if (role == 1)
        {
            mode = 1;
        }

        if (role == 2)
        {
            mode = 0;
        }

        variant = mode;

        reset();
    }

    /**
     * Places the player at x 190 on its own end (y 528 for side 0, 98 for side 1), facing the far
     * goal, with speed and cooldown cleared. State, animation and ballTime are left unchanged.
     */
    public final void reset()
    {
        posX = 190 << 0x10;
        if (side == 0)
        {
            posY = 528 << 0x10;
        }
        else
        {
            posY = 98 << 0x10;
        }

        if (side == 0)
        {
            facing = 0;
        }
        else
        {
            facing = 180;
        }

        if (role == 1)
        {
            mode = 1;
        }

        if (role == 2)
        {
            mode = 0;
        }

        speed = 0;
        cooldown = 0;
    }

    /**
     * Draws a marker sprite under the player, then the player's cells. The frame row comes from
     * the animation plus a team offset, and the direction column comes from facing.
     */
    public final void paint(Graphics graphics)
    {
        int index;
        int i;
        
        // paint the marker under the player
        sprite.setPosition(getPosX() - GameScreen2.cameraX() - 5, getPosY() - GameScreen2.cameraY() - 15);
        // The camera target always gets marker frame 0 from images[4]. A team 1 carrier gets frame
        // 1 from the same image. Everyone else gets images[3].
        if (GameScreen2.cameraTarget == this)
        {
            // controlled player
            sprite.frame = 0;    // frame index
            sprite.draw(IceHockey.images[4], graphics, 2);
        }
        else
        {
            if ((GameScreen2.puckCarrier == this) && (team == 1))
            {
                // player has puck
                sprite.frame = 1;
                sprite.draw(IceHockey.images[4], graphics, 2);
            }
            else
            {
                sprite.frame = 0;
                sprite.draw(IceHockey.images[3], graphics, 1);
            }
        }

        // calc player on screen position
        int posScreenX = getPosX() - GameScreen2.cameraX() - 23;
        int posScreenY = getPosY() - GameScreen2.cameraY() - 46;

        // fetch next animation frame
        int frameIndex = nextFrame(this);
        if (team == 1)
        {
            // FRAME_TABLE holds 17 rows per team, and team 1 uses rows 17..33.
            frameIndex += 17;
        }

        int imgW = FRAME_TABLE[frameIndex][0];
        int imgH = FRAME_TABLE[frameIndex][1];
        int ofX = FRAME_TABLE[frameIndex][2];
        int ofY = FRAME_TABLE[frameIndex][3];
        
        // Each row is four header values followed by triples of {image index, x offset, y offset};
        // 13-value rows draw 3 cells and 7-value rows draw 1.
        int cells = (FRAME_TABLE[frameIndex].length - 4) / 3;

        // rotation angle
        int angle = facing + 22;
        // The 22-degree shift centres each sector on its heading. With 8 sectors, facing 0..22
        // gives sector 0 and facing 23 gives sector 1.
        angle = game.normalizeAngle(angle);

        // set current frame index
        sprite.frame = angle / (360 / imgW);

        // paint each sprite cell: cell index, relative x, relative y
        index = 4;
        for (i = cells; i > 0; i--)
        {
            sprite.setPosition(posScreenX + FRAME_TABLE[frameIndex][index + 1], posScreenY + FRAME_TABLE[frameIndex][index + 2]);
            sprite.paintSheet(IceHockey.images[FRAME_TABLE[frameIndex][index]], graphics, ofX, ofY, imgW, imgH);
            index += 3;
        }
    }

    public final int getPosX()
    {
        return posX >> 0x10;
    }

    public final int getPosY()
    {
        return posY >> 0x10;
    }

    public final void setPosX(int x)
    {
        posX = x << 0x10;
    }

    public final void setPosY(int y)
    {
        posY = y << 0x10;
    }

    /**
     * Integer square root by the digit-by-digit method: b steps down the powers of four from 2^30
     * while g builds the root. The result is the floor for n below 2^32, for example 900 gives 30
     * and 899 gives 29.
     */
    public static final int isqrt(long n)
    {
        long temp;
        long g = 0;
        long b = 0x40000000;
        do
        {
            if ((temp = g + b) <= n)
            {
                n -= temp;
                g = temp + b;
            }
            g = g >> 1;
        }
        while ((b = b >> 2) != 0);
        return (int) g;
    }

    /**
     * Must run before play; planMove, passToTeammate and updateScore dereference these entries.
     */
    public final void setTeammates(Player2 mate1, Player2 mate2)
    {
        teammates[0] = mate1;
        teammates[1] = mate2;
    }

    /**
     * Axis-aligned overlap test against GameScreen2.rinkBounds[i] read as {left, top, right,
     * bottom}. Any separating edge returns false. On overlap it restores the saved position and
     * returns true. Goalkeepers are never checked.
     */
    public final boolean restoreIfClear(int i)
    {
        if (goalie)
        {
            return false;
        }

        // overlapping this obstacle: step back to the previous position
        if (boxRight < GameScreen2.rinkBounds[i][0])
        {
            return false;
        }
        if (boxLeft > GameScreen2.rinkBounds[i][2])
        {
            return false;
        }
        if (boxTop > GameScreen2.rinkBounds[i][3])
        {
            return false;
        }
        if (boxBottom < GameScreen2.rinkBounds[i][1])
        {
            return false;
        }

        posX = savedX;
        posY = savedY;

        return true;
    }

    /**
     * Returns the squared distance, so callers compare squares or take isqrt.
     */
    public final int distanceToTeammate(int i)
    {
        Player2 t = teammates[i];

        int teamMateX = t.getPosX();
        int teamMateY = t.getPosY();

        int d = GameScreen2.distanceSquared(getPosX(), getPosY(), teamMateX, teamMateY);

        return d;
    }

    /**
     * Example: facing 350 with the point bearing 10 gives 10 - 350 + 360 = 20. Facing 0 with a
     * bearing of 200 gives 160, because the result folds into 0..180.
     */
    public final int angleTo(int posX, int posY)
    {
        // angle between facing and the direction to the point (0..180)
        int newAngle = computeAngle(getPosX(), getPosY(), posX, posY);
        newAngle -= facing;

        if (newAngle < 0)
        {
            newAngle += 360;
        }

        if (newAngle > 359)
        {
            newAngle -= 360;
        }

        if (newAngle > 180)
        {
            newAngle = 360 - newAngle;
        }

        return newAngle;
    }

    /**
     * Bearing from (x, y) to (tx, ty) in 0..359, with 0 up, 90 right, 180 down and 270 left;
     * identical points return 0. Example: a target 10 right and 10 up gives octant 3 with fraction
     * 0, so 135 - 90 = 45.
     */
    public static final int computeAngle(int x, int y, int tx, int ty)
    {
        int fh; // fixed point x
        int fv; // fixed point y

        // convert the coordinates to fixed point
        fh = x - tx;
        fh = fh << 0x10;

        fv = y - ty;
        fv = fv << 0x10;

        int aAbs = Math.abs(fh);
        int bAbs = Math.abs(fv);
        int angle = 0;

        // cover special cases
        if (fh == 0 && fv == 0)
        {
            // the two points are the same
            return 0;
        }

        try
        {
            int octant;
            int fraction;

            // find the octant and the fraction within it from the slope
            if (fh > 0)
            {
                if (fv > 0)
                {
                    if (aAbs < bAbs)
                    {
                        octant = 1;
                        // aAbs is already shifted left by 16, so dividing it by the other
                        // magnitude shifted right by 16 gives the slope ratio with 16 fraction
                        // bits.
                        fraction = 0x10000 - (aAbs / (bAbs >> 0x10));
                    }
                    else
                    {
                        octant = 0;
                        fraction = bAbs / (aAbs >> 0x10);
                    }
                }
                else
                {
                    if (aAbs < bAbs)
                    {
                        octant = 6;
                        fraction = aAbs / (bAbs >> 0x10);
                    }
                    else
                    {
                        octant = 7;
                        fraction = 0x10000 - (bAbs / (aAbs >> 0x10));
                    }
                }
            }
            else
            {
                if (fv > 0)
                {
                    if (aAbs < bAbs)
                    {
                        octant = 2;
                        fraction = aAbs / (bAbs >> 0x10);
                    }
                    else
                    {
                        octant = 3;
                        fraction = 0x10000 - (bAbs / (aAbs >> 0x10));
                    }
                }
                else
                {
                    if (aAbs < bAbs)
                    {
                        octant = 5;
                        fraction = 0x10000 - (aAbs / (bAbs >> 0x10));
                    }
                    else
                    {
                        octant = 4;
                        fraction = bAbs / (aAbs >> 0x10);
                    }
                }
            }

            // 45 degrees per octant, rotated by 90 degrees
            angle = ((fraction + (octant << 0x10)) * 45) >> 16;
            angle -= 90;
            if (angle < 0)
            {
                angle += 360;
            }
        }
        catch (ArithmeticException e)
        {
            // division by zero: the angle stays 0
        }

        return angle;
    }

    /**
     * Returns +1 to turn with increasing angle, -1 to turn the other way, or 0 when equal, always
     * taking the shorter way across 0/360. Example: from 10 to 300 gives -1; from 350 to 10 gives
     * +1.
     */
    private int turnDirection(int from, int to)
    {
        if (to == from)
        {
            return 0;
        }

        if (from >= 180 && to < (from - 180))
        {
            return 1;
        }

        if (from < 180 && to > (from + 180))
        {
            return -1;
        }

        if (to >= from)
        {
            return 1;
        }

        return -1;
    }

    /**
     * Raw difference without wrap-around: 350 and 10 give 340. Callers use it only to decide
     * whether to snap and leave the turn direction to turnDirection.
     */
    private int angleDiff(int a, int b)
    {
        int c = 0;

        if (b == a)
        {
            return 0;
        }

        if (b < a)
        {
            c = a - b;
        }
        else
        {
            c = b - a;
        }

        return c;
    }

    /**
     * Commands come from 0x8003 steps in the animation scripts. 0 plays idle without touching
     * state, 1 passes and 2 shoots when carrying, 3 tries a tackle and then a claim when not
     * carrying, and 4 stands and sets state 0.
     */
    public final void onCommand(int command)
    {
        switch (command)
        {
            case 0x0:
            {
                // back to idle
                playAnim(IDLE_ANIM, this);
                return;
            }

            case 0x1: // pass via command
            {
                // pass to mate
                if (GameScreen2.puckCarrier == this)
                {
                    passToTeammate();
                }
                else
                {
                    return;
                }
                break;
            }
            
            case 0x2: // shoot from command
            {
                if (GameScreen2.puckCarrier == this)
                {
                    shoot();
                }
                else
                {
                    return;
                }
                break;
            }
            
            case 0x03: // stealing from command
            {
                if (GameScreen2.puckCarrier != this)
                {
                    tryIntercept();
                    tryClaimBall();
                }
                else
                {
                    return;
                }
                break;
            }

            case 0x04: // stand and wait
            {
                playAnim(STAND_ANIM, this);
                setState(0);
                break;
            }
        }
    }

    /**
     * Every state change goes through here, so stateTime always restarts at 0.
     */
    public final void setState(int newState)
    {
        state = newState;
        stateTime = 0;
    }

    /**
     * A goalkeeper passes to the nearer teammate, and equal distances choose teammates[1]. Field
     * players always pass to teammates[1]. Team 0 then hands the camera to the receiver.
     */
    private void passToTeammate()
    {
        int[] teammateDistances = new int[2];
        int destination;
        
        if (goalie)
        {
            teammateDistances[0] = distanceToTeammate(0);
            teammateDistances[1] = distanceToTeammate(1);

            if (teammateDistances[0] >= teammateDistances[1])
            {
                destination = 1;
            }
            else
            {
                destination = 0;
            }
        }
        else
        {
            destination = 1;
        }

        kickBall(destination);

        // the first team switches control to the receiver
        if (team == 0)
        {
            GameScreen2.cameraTarget = teammates[destination];
        }
    }

    /**
     * Aims ahead of the receiver. Example: a receiver 90 pixels away (8100 squared) with power 3
     * gives d = 90 / 9 = 10. At a receiver speed of 6, each angleTable component is scaled by 60
     * and then shifted down by 16. An ArithmeticException, possible while power is still 0,
     * abandons the pass with the carrier unchanged.
     */
    private void kickBall(int destination)
    {
        int power = 0;
        int d = 0;
        
        // pass the puck
        int dx = 0;
        int dy = 0;

        try
        {
            // lead the pass by the receiver's speed, scaled by distance and power
            d = isqrt(distanceToTeammate(destination)) / (this.power * 3);

            dx = game.angleTable[teammates[destination].facing] * ((teammates[destination].speed >> 16) * d);
            dy = game.angleTable[teammates[destination].facing + 90] * ((teammates[destination].speed >> 16) * d);

            game.trailActive = false;

            // reset near boards mode
            game.nearBoards = false;

            // aim at the receiver's future position
            game.puckAngle = computeAngle(getPosX(), getPosY() - 7, teammates[destination].getPosX() + (dx >> 0x10), teammates[destination].getPosY() - 7 - (dy >> 0x10));

            // Puck speed is the passer's own speed plus reach whole pixels, for example reach 13
            // adds 13 << 16.
            game.puckSpeed = speed + (reach << 16);

            // the puck is loose until someone claims it
            GameScreen2.puckCarrier = null;
            cooldown = 10;
        }
        catch (ArithmeticException e)
        {}
    }

    /**
     * Shoots at the goal point (192, goalY) with a random x spread, starts the trail when the team
     * score is over 900, sets nearBoards and frees the puck. Example spread: power 5 gives % 8, so
     * -7..7 pixels; power 1 gives % 24, so -23..23.
     */
    private void shoot()
    {
        int targetFacing = 0;

        int goalY;

        // determine which goal is the opponent's one and do a shot there!
        goalY = (side == 0) ? 80 : 528;

        // angle between facing and the goal
        targetFacing = angleTo(192, goalY);

        // hard shot while the team pressure is high
        if (teamScores[team] > 900)
        {
            // With the trail on, tryClaimBall lets nobody claim the loose puck and stuns field
            // players within reach.
            game.trailActive = true;
        }
        else
        {
            game.trailActive = false;
        }

        // set near boards state
        game.nearBoards = true;

        // try to take free shot in the random area of the gates
        if (team == 0)
        {
            // aim at the goal only when facing it, else shoot straight ahead
            if (targetFacing < 100)
            {
                // The remainder can be negative, so the aim lands on either side of x 192.
                int rand = this.game.random.nextInt() % ((7 - power) * 4);
                game.puckAngle = computeAngle(getPosX(), getPosY(), 192 + rand, goalY);
            }
            else
            {
                game.puckAngle = facing;
            }
        }
        else
        {
            // shot to the random area
            int rand = game.random.nextInt() % ((7 - power) * 4);
            game.puckAngle = computeAngle(getPosX(), getPosY(), 192 + rand, goalY);
        }

        game.puckSpeed = speed + (reach << 16);

        // puck is free...
        GameScreen2.puckCarrier = null;
        cooldown = 10;
    }

    /**
     * Looks at the two opposing field players in index order, skipping the carrier and stunned
     * players. The first one within 30 pixels is passed to tryTackle and true is returned.
     */
    private boolean tryIntercept()
    {
        // opposing field players (the goalkeeper is skipped)
        int botNum = (team ^ 1) * 3 + 1;

        int index = 0;
        for (; index < 2; index++)
        {
            // skip the puck carrier and stunned players
            if ((GameScreen2.puckCarrier != game.players[botNum]) && !game.players[botNum].isStunned())
            {
                // check if we are in contact with the player
                int range = GameScreen2.distanceSquared(getPosX(), getPosY(), game.players[botNum].getPosX(), game.players[botNum].getPosY());
                if (range < tackleRange)
                {
                    tryTackle(botNum);
                    return true;
                }
            }
            botNum++;
        }

        return false;
    }

    /**
     * Counts contacts in the static GameScreen2.frameCounter, which is shared by all players. The
     * 5th and 10th contacts stun the tackled player. The 15th stops the timer and starts a choice
     * if sideSelection is still 0. If sideSelection is already set, the counter is not reset and
     * later contacts change nothing here.
     */
    private void tryTackle(int botNum)
    {
        int myBot = team * 3 + role;

        // stunned players can't tackle or be tackled
        if (game.players[botNum].isStunned())
        {
            return;
        }
        if (game.players[myBot].isStunned())
        {
            return;
        }

        // only during play
        if (game.mode == 2)
        {
            // the 5th and 10th contact stun the opponent, the 15th starts a choice
            GameScreen2.frameCounter++;
            if (GameScreen2.frameCounter == 5 || GameScreen2.frameCounter == 10)
            {
                game.players[botNum].stun();
            }
            else
            {
                if (GameScreen2.frameCounter == 15)
                {
                    if (GameScreen2.sideSelection == 0)
                    {
                        game.stopTimer();
                        GameScreen2.sideSelection = 1;

                        game.beginChoice(team * 3 + role, botNum);
                        GameScreen2.frameCounter = 0;
                    }
                }
            }
        }
    }

    /**
     * Uses frame without the team offset and the same 22-degree sector rule as paint. With 8
     * sectors the index stays within the 8 DIRECTION_TABLE rows.
     */
    public final int getDirX()
    {
        // calc current angle/frame sprite
        int index = frame;

        int angle = facing + 22;
        if (angle > 359)
        {
            angle -= 360;
        }

        int dir = angle / (360 / FRAME_TABLE[index][0]);

        return DIRECTION_TABLE[dir][0];
    }

    public final int getDirY()
    {
        // calc current angle/frame sprite
        int index = frame;

        int angle = facing + 22;
        if (angle > 359)
        {
            angle -= 360;
        }

        int dir = angle / (360 / FRAME_TABLE[index][0]);

        return DIRECTION_TABLE[dir][1];
    }

    /**
     * Resets the delay to 5 and runs the first script step at once, so a leading command such as
     * the one in CHASE_ANIM fires inside this call.
     */
    public final void playAnim(int[] animation, Player2 player)
    {
        animScript = animation;
        animDelay = 5;
        animCounter = 0;
        animIndex = loopIndex = 0;
        enableAnim();
        runScript(player);
    }

    /**
     * With animDelay 5 the counter must reach 6, so the script advances every sixth call; the
     * 0x8001 marker freezes frame.
     */
    public final int nextFrame(Player2 player)
    {
        if (!animStopped && animScript != null)
        {
            if (++animCounter > animDelay)
            {
                animCounter = 0;
                runScript(player);
            }
        }

        return frame;
    }

    /**
     * Delay markers and loop jumps recurse so that each call ends on a frame, a command or a hold.
     * A command step leaves frame unchanged, and onCommand may replace animScript through
     * playAnim.
     */
    public final int runScript(Player2 player)
    {
        switch (animScript[animIndex])
        {
            case 0x8000 :
            { // play delay keyframe

                animIndex++;
                animDelay = animScript[animIndex++];
                runScript(player);
                break;
            }

            case 0x8001 : // finished

                break;

            case 0x8002 : // infinite loop
            {
                animIndex = loopIndex;
                runScript(player);
                break;
            }

            case 0x8003 : // execute command
            {
                animIndex++;
                player.onCommand(animScript[animIndex++]);
                break;
            }

            default : // frame number
            {
                frame = animScript[animIndex++];
                break;
            }
        }

        return frame;
    }
    
    public final void enableAnim()
    {
        // playAnim calls this, so a new script always runs even after animStopped was set.
        animStopped = false;
    }
}
