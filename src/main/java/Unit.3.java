/**
 * Runs the player unit's behaviour from a single event method that sets the unit up, steps it once
 * a frame, vets requested states and reacts once a state has changed. Each frame it reads the
 * static Pressed and Held input flags and advances a two-level state machine, picked first by
 * stateGroup and then by state, and then keeps the unit inside the camera view and the map.
 * Timers, targets, headings, gravity and the effect bits live in static fields, so every instance
 * shares them, while stats, bounds, position and velocity belong to each unit. Velocities carry
 * eight fractional bits, so 2304 is 9 whole units and 256 is one.
 */
final class Unit implements GameFlags, ScreenLayout, Renderable {
    static boolean globalPause = false;
    static Unit[] slotUnits = new Unit[4];
    static Unit[] reserveUnits = new Unit[4];
    static Unit playerUnit;
    /**
     * Fixed table of 25 enemy slots. The missile burst in flying state 31 walks every slot and
     * skips null entries and enemies that are not targetable, so empty slots are fine.
     */
    static Unit[] enemies = new Unit[25];
    public static boolean enabled = true;
    static int[] enemyStates = new int[25];
    static Unit[] allUnits = new Unit[100];
    static Unit selectedUnit;
    public static int KIND_TANK = 7;
    public static int KIND_JET = 13;
    public static int KIND_SHIP = 15;
    public static int KIND_INFANTRY = 9;
    public static int KIND_BASE = 1;
    public static int KIND_HQ = 2;

    // Input state: "Pressed" flags are set for the frame a key goes down, "Held" flags while it stays down.
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean guardHeld;
    public static boolean superPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upLeftPressed;
    public static boolean upRightPressed;
    public static boolean upLeftHeld;
    public static boolean upRightHeld;
    public static boolean downLeftHeld;
    public static boolean downRightHeld;
    public static boolean downLeftPressed;
    public static boolean downRightPressed;
    public static boolean actionPressed;
    public static boolean firePressed;
    public static boolean fireHeld;
    public static boolean chargeHeld;

    /**
     * Compared on landing against 4032 and 6144 to choose between a landing pause (state 4) and
     * walking on (state 1).
     */
    int fallDistance;
    Unit ownerUnit;
    Unit linkedUnit;
    Unit heldUnit;
    /**
     * Position in whole pixels: the clamps add margins >> 8 to posX, and steps such as the
     * 11-pixel drop change posY directly.
     */
    int posX;
    int posY;
    int baseAccelX;
    int baseAccelY;
    /**
     * Velocity with eight fractional bits. The clamps shift it right by 8 or pass it through
     * Fixed.toInt to get pixels, and in flight any value whose magnitude is at most 256 (one whole
     * unit) is zeroed each frame.
     */
    int moveDX;
    int moveDY;
    /**
     * State 42 passes the target's preciseY to moveTowards as is, next to an X built with
     * Fixed.toFixed, so it is in the same fixed-point form.
     */
    int preciseY;
    /**
     * Numbered per-unit slots. Here 32 holds a time checked against GameWorld.time (0 means
     * unset), 37 a time used by the walk-fire check, 42 the flying travel timer, 43 and 44 are set
     * to 100 at setup, and 45 to 47 drive a timed effect where 47 is its id and -1 means none.
     */
    int[] stats;
    int[] levelParams = null;
    Unit[] children = null;
    /**
     * Box edges as left, top, right, bottom: indexes 0 and 2 are checked against cameraX and the
     * screen width, and indexes 1 and 3 against cameraY and the map bottom.
     */
    int[] bounds;
    /**
     * Besides the four groups named on dispatch, the code also tests 196608, 327680 and 393216;
     * every group value is a multiple of 65536.
     */
    int stateGroup;
    int state;
    /**
     * Raised each frame while the ground shot state runs and once on entering it; past 8 the shot
     * ends. The dying state 706 waits for it to reach 15.
     */
    public int stateCounter;
    /**
     * Only read by ground state 7, which returns to idle once this passes 250.
     */
    public int stateTime;
    Sprite sprite;
    static Unit[][] pool = new Unit[16][];
    static int[] cache = new int[150];
    static int[] slotCounts = new int[4];
    private static int[] lastPerLayer = new int[4];
    /**
     * Tile codes around the unit. Code 20 beside the unit blocks the up-diagonal flying moves and
     * ends wall states 23, 24 and 41, and code 23 below lets a down press drop through.
     */
    static int tileAbove;
    static int tileBelow;
    static int tileLeft;
    static int tileRight;
    static boolean worldPaused;
    /**
     * Passed as the third argument to moveTowards while the grab state 42 closes in on its target.
     */
    private static int mapWidthCap = 5120;
    /**
     * 0 means no wait. 1 clears on any direction press, 2 holds the frame until fire is pressed,
     * and 3 holds it until super is pressed.
     */
    public static int tutorialWait;
    /**
     * Energy regeneration runs only while this is 0.
     */
    static int regenMode = 0;
    /**
     * When set, the next frame skips the timed effect check, regeneration and the whole state
     * machine; it is cleared at the end of every event-0 frame, so it lasts one frame.
     */
    static boolean skipUpdate;
    /**
     * Set by ground state 5 and read before it is cleared, so it suppresses the contact update on
     * the next frame rather than the current one.
     */
    private static boolean skipContacts;
    /**
     * Hit requests for states 6 and 205 are refused while this is above zero. An airborne hit sets
     * it to 5 and it drops by one each frame.
     */
    static int invulnerableTicks;
    /**
     * ORs in firePressed every frame and is cleared on each state change, so it records whether
     * fire was pressed at any time since the last change.
     */
    private static boolean fireLatched;
    public static Sprite sharedSprite;
    /**
     * Milliseconds of walking with a direction held, with canFly set, before the unit lifts 11
     * pixels and starts flying.
     */
    private static int flyDelay;
    /**
     * Vertical acceleration. Its sign picks which box edge counts as the floor in the snap and
     * landing code, and 768 is the value restored when effect bit 2 ends.
     */
    static int gravity;
    /**
     * Tile below as it was on the previous frame; the walk state reads it when support is lost to
     * decide whether to snap to the grid first.
     */
    private static int previousTileBelow;
    static boolean boostActive;
    /**
     * Rebuilt from zero every frame. An effect stays on only if something sets its bit again
     * before the end-of-frame check, and any bit that drops out is treated as ended.
     */
    static int activeEffects;
    private static int previousEffects;
    private static int regenTimer;
    private static int regenInterval;
    /**
     * Next frame in a combo chain, -1 when none is queued. On the ground it starts at 91 and stops
     * advancing at 93.
     */
    private static int comboFrame;
    /**
     * Only counted down here, one per idle frame while above zero.
     */
    private static int cooldownTicks;
    /**
     * Per-instance millisecond timer shared by the hold-to-charge check, the walk-to-fly delay and
     * the charged shot, each resetting it to 0 when it exits.
     */
    private int holdTimer;
    /**
     * Allows up presses and long walks to switch the unit into the flying group.
     */
    public static boolean canFly;
    private static boolean overEmptyTile;
    /**
     * The target held for the current shot. A ground shot re-aims each frame only while
     * nearestTarget differs from it.
     */
    static Unit lockedTarget;
    /**
     * The candidate used for aiming, combos and grabs; each use checks it for null first except
     * facing on combo entry.
     */
    private static Unit nearestTarget;
    /**
     * Wanted and current flight direction in degrees for steering state 24.
     */
    private static int targetHeading;
    private static int heading;
    /**
     * Grows by frameTime on every updated frame. Steering only reads new direction keys once it is
     * at least 100.
     */
    private static int inputHoldTime;
    /**
     * Dash frame chosen in steering just before the unit enters state 41; reset to -1 on idle and
     * on landing from steering.
     */
    private static int dashFrame;
    /**
     * Milliseconds of flying travel in state 1 before the unit drops into state 23.
     */
    private static int dashLimit;
    /**
     * Inputs to the hurt states. The amount is subtracted from health, and the X and Y knockback
     * become the airborne velocity on a hit in state 205.
     */
    static int damageAmount;
    static int knockbackX;
    static int knockbackY;
    public static byte[] buffer;
    /**
     * Cleared when the missile burst in state 31 starts and set again once state 32 runs.
     */
    public static boolean burstFinished;
    static final int[] sharedTable;

    /**
     * Handles a unit event: -2 and -1 initialise the unit, 0 runs one frame,
     * 1 asks whether {@code requestedState} may be entered, 2 reacts to a state change.
     * State groups: 65536 on the ground, 131072 airborne, 458752 dying, 524288 flying.
     */
    final boolean dispatch(int event, int targetGroup, int requestedState) {
        // Event -2 has no break, so after choosing the starting group it falls into the -1 setup
        // as well.
        switch (event) {
            case -2:
                {
                    // The start group comes from the level type: a level of type 2 starts in
                    // flying group 524288, any other in ground group 65536. The choice and
                    // updateBounds run both before and after setStatus(Integer.MIN_VALUE).
                    this.stateGroup = 0;
                    this.state = 0;
                    if (GameWorld.levelTypes[GameWorld.level] == 2) {
                        setState(524288, 0);
                    } else {
                        setState(65536, 0);
                    }
                    updateBounds();
                    setStatus(Integer.MIN_VALUE);
                    if (GameWorld.levelTypes[GameWorld.level] == 2) {
                        setState(524288, 0);
                    } else {
                        setState(65536, 0);
                    }
                    updateBounds();
                    // Zero makes the walk-fire test GameWorld.time - stats[37] <= getParam(0)
                    // measure from time zero.
                    stats[37] = 0;
                }
            case -1:
                // Setup puts the unit on layer 3. Each later frame moves it to layer 0 unless it
                // is in the dying group.
                GameWorld.layers.assign(this, 3);
                setHitPoints(640);
                setMaxHitPoints(640);
                stats[44] = 100;
                stats[43] = 100;
                // previousEffects is left as it is, so any bit it still holds is reported as ended
                // on the next frame.
                activeEffects = 0;
                clearFlag(2);
                break;
            case 0:
                {
                    fireLatched |= firePressed;
                    tutorial: {
                        // While a tutorial step waits for a certain input, nothing else is updated.
                        if (tutorialWait == 1) {
                            if (upPressed || downPressed || leftPressed || rightPressed || downLeftPressed
                                    || downRightPressed || upLeftPressed || upRightPressed) {
                                tutorialWait = 0;
                            }
                        } else if (tutorialWait == 2) {
                            // Waits 2 and 3 leave the labelled block at once, skipping contacts,
                            // triggers and the state machine; the bookkeeping after the block
                            // still runs. Wait 1 clears on any direction press and does not stop
                            // the frame.
                            if (!firePressed) {
                                break tutorial;
                            }
                            tutorialWait = 0;
                        } else if (tutorialWait == 3) {
                            if (!superPressed) {
                                break tutorial;
                            }
                            tutorialWait = 0;
                        }
                        // No contact update in group 327680 or while dying, nor on the frame after
                        // state 5 asked to skip it.
                        if (!skipContacts && stateGroup != 327680 && stateGroup != 458752) {
                            Combat.updateContacts(this, true);
                        }
                        // Stage trigger 2 starts death state 701 and trigger 3 starts falling
                        // death state 703. Both act on playerUnit, not on this.
                        if (Stage.isTriggered(2)) {
                            playerUnit.setState(458752, 701);
                        } else if (Stage.isTriggered(3)) {
                            playerUnit.setState(458752, 703);
                        }
                        skipContacts = false;
                        // Everything up to the end of the group switch runs only on frames not
                        // marked by skipUpdate.
                        if (!skipUpdate) {
                            inputHoldTime += MathHelper.frameTime;
                            // The timed effect ends once its elapsed count in stats[45] reaches
                            // the length in stats[46]. For example id 5 with length 500 and
                            // elapsed 500 calls endTimedEffect(5) and sets the id to -1. A length
                            // of 0 never ends it here.
                            if (stats[47] != -1 && stats[46] > 0 && stats[45] >= stats[46]) {
                                if (stats[47] != -1) {
                                    endTimedEffect(stats[47]);
                                }
                                stats[47] = -1;
                            }
                            // The timer carries frameTime. With an interval of 1000 and frames of
                            // 50 ms, the 21st frame makes it 1050 and adds 10 energy; the timer
                            // then restarts at 0, so the overshoot is lost.
                            if (regenMode == 0 && (regenTimer += MathHelper.frameTime) > regenInterval) {
                                regenTimer = 0;
                                addEnergy(10);
                            }
                            // break update leaves the group switch at once, skipping the
                            // screen-edge clamps at the end of the group.
                            update: switch (stateGroup) {
                                case 65536:
                                    {
                                        // Movement is applied before the state logic, so the edge
                                        // clamps below see this frame's new position.
                                        applyMovement();
                                        switch (state) {
                                            // Idle-like ground states 0, 4 and 14. A hold of fire
                                            // with at least 25 energy is checked first, so a
                                            // charge can start before a tap is read.
                                            case 0:
                                            case 4:
                                            case 14:
                                                stop();
                                                if (cooldownTicks > 0) {
                                                    cooldownTicks--;
                                                }
                                                if (sprite.isFinished()) {
                                                    setAnimation(0);
                                                }
                                                // With 50 ms frames, six frames of holding reach 300
                                                // and enter charge state 37. Letting go or dropping
                                                // below 25 energy resets the timer.
                                                if (fireHeld && getEnergy() >= 25) {
                                                    holdTimer += MathHelper.frameTime;
                                                    if (holdTimer >= 300) {
                                                        enterState(37);
                                                        holdTimer = 0;
                                                        break update;
                                                    }
                                                } else {
                                                    holdTimer = 0;
                                                }
                                                // A fire tap picks, in order, a combo if one is
                                                // ready, a grab that goes through flying state 42,
                                                // and else a plain shot in ground state 3.
                                                if (firePressed) {
                                                    if (comboReady()) {
                                                        enterState(25);
                                                    } else if (canGrab()) {
                                                        setState(524288, 42);
                                                    } else {
                                                        setState(65536, 3);
                                                    }
                                                } else if (!upPressed && !upLeftPressed && !upRightPressed) {
                                                    // Down input drops through only when the tile below
                                                    // is code 23. Otherwise left or right starts
                                                    // walking, and up starts flight only when canFly is
                                                    // set.
                                                    if (!downPressed && !downLeftPressed && !downRightPressed || tileBelow != 23) {
                                                        if (rightHeld) {
                                                            setState(65536, 1);
                                                        } else if (leftHeld) {
                                                            setState(65536, 1);
                                                        }
                                                    } else {
                                                        // Drop down through the tile below.
                                                        posY += 11;
                                                        setState(524288, 0);
                                                    }
                                                } else if (canFly) {
                                                    setState(524288, 0);
                                                }
                                                // Super needs 50 energy. It ends the idle handling
                                                // for this frame even when there is too little, so a
                                                // charge is not tried on the same frame.
                                                if (superPressed) {
                                                    if (getEnergy() >= 50) {
                                                        startSuper();
                                                    }
                                                    break;
                                                }
                                                // Charging needs the charge key, no guard and
                                                // canCharge().
                                                if (!guardHeld && chargeHeld && canCharge()) {
                                                    enterState(34);
                                                }
                                                break;
                                            case 1:
                                                // Walking. Without up input, fire, release and the
                                                // fly delay are handled and ground support is
                                                // checked. With up input the timer resets and the
                                                // unit flies only if canFly.
                                                if (!upPressed && !upLeftPressed && !upRightPressed) {
                                                    if (!firePressed && !fireHeld) {
                                                        if (!rightHeld && !leftHeld) {
                                                            holdTimer = 0;
                                                            setState(65536, 14);
                                                        } else if (canFly) {
                                                            // Walking with canFly for flyDelay ms lifts the unit
                                                            // 11 pixels, one grid cell, into the flying group.
                                                            holdTimer += MathHelper.frameTime;
                                                            if (holdTimer >= flyDelay) {
                                                                posY -= 11;
                                                                setState(524288, 0);
                                                                holdTimer = 0;
                                                            }
                                                        }
                                                    } else {
                                                        if (comboReady()) {
                                                            enterState(25);
                                                        } else if ((!rightHeld || !isFacingRight()) && (!leftHeld || !isFacingLeft())) {
                                                            if (stats[35] != 0 && GameWorld.time - stats[37] <= getParam(0)) {
                                                                setState(65536, 0);
                                                            } else {
                                                                setState(65536, 3);
                                                            }
                                                        }
                                                        holdTimer = 0;
                                                    }
                                                    if (!isSupported()) {
                                                        // Snap onto the tile grid before giving up the ground.
                                                        if (Util.isSnapTile(previousTileBelow)) {
                                                            // Rounds the floor edge to the 11-pixel grid. With
                                                            // normal gravity a bottom of 100 gives (100 + 10) /
                                                            // 11 * 11 = 110. With reversed gravity a top of 100
                                                            // gives (100 - 10) / 11 * 11 + 11 = 99.
                                                            if (gravity >= 0) {
                                                                setY((bounds[3] + 11 - 1) / 11 * 11);
                                                            } else {
                                                                setY((bounds[1] - 11 + 1) / 11 * 11 + 11);
                                                            }
                                                        }
                                                        // Checked again after the snap, so a snap that lands
                                                        // on support keeps the unit walking.
                                                        if (!isSupported()) {
                                                            setState(524288, 0);
                                                        }
                                                    }
                                                    break;
                                                }
                                                holdTimer = 0;
                                                if (canFly) {
                                                    setState(524288, 0);
                                                }
                                                break;
                                            case 3:
                                                {
                                                    int nextState = -86065491;
                                                    // Turns to the nearest target each frame. It re-aims
                                                    // only when that target is alive and differs from
                                                    // the one locked at the start of the shot.
                                                    if (nearestTarget != null) {
                                                        faceTowards(nearestTarget);
                                                        if (lockedTarget != nearestTarget && nearestTarget.isAlive()) {
                                                            int direction;
                                                            // The direction is one of 16 buckets of 15 degrees.
                                                            // Adding 23 picks the level variant when both
                                                            // bottoms fall in the same 11-pixel row: bottoms 109
                                                            // and 100 give rows 110 and 99, so no variant.
                                                            if ((direction = directionIndex(aimX(nearestTarget) - eyeX(),
                                                                    aimY(nearestTarget) - eyeY(playerUnit), 16,
                                                                    MathHelper.toAngle(15))) < 16 && nearestTarget != null
                                                                    && (nearestTarget.bounds[3] + 1) / 11 * 11
                                                                    == (bounds[3] + 1) / 11 * 11) {
                                                                direction += 23;
                                                            }
                                                            playAnimation(direction, nextState);
                                                        }
                                                    }
                                                    // A shot is fired every frame of this state, and the
                                                    // state returns to idle once stateCounter passes 8.
                                                    fireShot(0, 16, sprite.getFrame(), sprite.getSequence(), 12);
                                                    stateCounter++;
                                                    if (stateCounter > 8) {
                                                        enterState(0);
                                                    }
                                                    break;
                                                }
                                            case 5:
                                                skipContacts = true;
                                                break;
                                            case 7:
                                                if (stateTime > 250) {
                                                    setState(65536, 0);
                                                }
                                                break;
                                            case 25:
                                                // A fire press on the frame the chain expects moves
                                                // it on: from 91 to 92, then 93, where it stops. The
                                                // % 94 keeps it at or below 93.
                                                if (firePressed && comboFrame != 93 && comboFrame == sprite.getFrame()) {
                                                    comboFrame = ++comboFrame % 94;
                                                }
                                                if (sprite.isFinished()) {
                                                    // When an animation ends and the queued frame
                                                    // differs from the one shown, the next combo part
                                                    // plays. Otherwise the chain ends in a grab if one
                                                    // is possible, else in idle.
                                                    if (comboFrame != -1 && comboFrame != sprite.getFrame()) {
                                                        playAnimation(comboFrame, 0);
                                                        break;
                                                    }
                                                    comboFrame = -1;
                                                    if (canGrab()) {
                                                        setState(524288, 42);
                                                        break;
                                                    }
                                                    enterState(0);
                                                }
                                                break;
                                            case 30:
                                                {
                                                    // Ground state 30 only hands over to flying state
                                                    // 30.
                                                    setState(524288, 30);
                                                    break;
                                                }
                                            case 34:
                                                // The charge lasts while the key is held and
                                                // canCharge() holds, then moves to release state 35.
                                                // Flash and shake are set on every charging frame.
                                                if (chargeHeld) {
                                                    if (!canCharge()) {
                                                        enterState(35);
                                                    }
                                                } else {
                                                    enterState(35);
                                                }
                                                GameWorld.screenFlash = true;
                                                GameWorld.screenShake = true;
                                                break;
                                            case 37:
                                                // Holding fire grows the charge. On release, 200 ms
                                                // or more fires the charged shot in state 38 and
                                                // costs 25 energy, and a shorter hold just goes
                                                // idle.
                                                if (fireHeld) {
                                                    holdTimer += MathHelper.frameTime;
                                                    break;
                                                }
                                                if (holdTimer >= 200) {
                                                    enterState(38);
                                                    addEnergy(-25);
                                                } else {
                                                    enterState(0);
                                                }
                                                holdTimer = 0;
                                                break;
                                            case 702:
                                                setAnimation(4);
                                                GameWorld.setScreen(27);
                                                break;
                                            default:
                                                break;
                                        }
                                        // Keep the unit inside the visible area horizontally.
                                        if (bounds[0] - GameWorld.cameraX - 14 <= getMargins()[0] >> 8 && moveDX < 0) {
                                            setX(posX + (getMargins()[0] >> 8));
                                            stats[42] = 0;
                                            // In states 27, 33 and 40 the unit keeps going and
                                            // only vertical speed is zeroed; any other state goes
                                            // idle and stops.
                                            if (state != 27 && state != 33 && state != 40) {
                                                enterState(0);
                                                stop();
                                            } else {
                                                moveDY = 0;
                                            }
                                        }
                                        // The right edge is tested with the next step's pixels
                                        // (moveDX >> 8) removed, and only while moving right.
                                        if (bounds[2] - (moveDX >> 8) - GameWorld.cameraX + 14
                                                >= ScreenLayout.screenWidth - (getMargins()[0] >> 8) && moveDX > 0) {
                                            setX(posX - (getMargins()[0] >> 8));
                                            stats[42] = 0;
                                            if (state != 27 && state != 33 && state != 40) {
                                                enterState(0);
                                                stop();
                                                break;
                                            }
                                            moveDY = 0;
                                        }
                                        break;
                                    }
                                case 131072:
                                    {
                                        // Fall states 202 to 205 end on landing. A fall under 4032
                                        // lands in state 4, or walks on if a side is held; under
                                        // 6144 it walks on only with a side held; anything longer
                                        // lands in state 4.
                                        switch (state) {
                                            case 202:
                                            case 203:
                                            case 204:
                                            case 205:
                                                if (hasLanded()) {
                                                    // The floor edge is read before the state change
                                                    // because the new state can change the box. Bottom
                                                    // 120 before and 118 after with posY 100 gives posY
                                                    // 102, so the feet stay put.
                                                    int edgeBefore = gravity >= 0 ? bounds[3] : bounds[1];
                                                    if (fallDistance < 4032) {
                                                        if (!leftHeld && !rightHeld) {
                                                            setState(65536, 4);
                                                        } else {
                                                            setState(65536, 1);
                                                        }
                                                    } else if (fallDistance < 6144 && (leftHeld || rightHeld)) {
                                                        setState(65536, 1);
                                                    } else {
                                                        setState(65536, 4);
                                                    }
                                                    int edgeAfter = gravity >= 0 ? bounds[3] : bounds[1];
                                                    setY(posY - edgeAfter + edgeBefore);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Checked again because the landing above may have left
                                        // the airborne group.
                                        if (stateGroup == 131072) {
                                            // In the air, a side input that turns the unit around
                                            // drops horizontal speed to 0. Flag 1 is set when left
                                            // is held and cleared when right is held.
                                            if (!upRightHeld && !rightHeld) {
                                                if (upLeftHeld || leftHeld) {
                                                    if (isFacingRight()) {
                                                        moveDX = 0;
                                                    }
                                                    setFlag(1);
                                                }
                                            } else {
                                                if (isFacingLeft()) {
                                                    moveDX = 0;
                                                }
                                                clearFlag(1);
                                            }
                                            // While fire is held, charge time counts frames from 1
                                            // and wraps to 0 at getParam(3). The frame shown at
                                            // its start is stored with setBaseFrame.
                                            if (fireHeld) {
                                                if (getChargeTime() == 0) {
                                                    setBaseFrame(sprite.getFrame());
                                                }
                                                setChargeTime(getChargeTime() + 1);
                                                if (getChargeTime() >= getParam(3)) {
                                                    setChargeTime(0);
                                                }
                                            } else {
                                                setChargeTime(0);
                                            }
                                            // Falling speed is capped at 6144, that is 24 whole
                                            // units.
                                            if (moveDY > 6144) {
                                                moveDY = 6144;
                                            }
                                        }
                                        break;
                                    }
                                case 458752:
                                    // Dying: state 703 waits until the unit leaves the screen and
                                    // state 706 waits for stateCounter 15, then each switches to
                                    // screen 27.
                                    switch (state) {
                                        case 703:
                                            if (!isOnScreen()) {
                                                GameWorld.setScreen(27);
                                            }
                                            break;
                                        case 706:
                                            if (stateCounter >= 15) {
                                                GameWorld.setScreen(27);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 524288:
                                    {
                                        applyMovement();
                                        // Any speed of at most one whole unit either way becomes
                                        // 0, so drift does not last forever.
                                        if (MathHelper.abs(moveDX) <= 1 << 8) {
                                            moveDX = 0;
                                        }
                                        if (MathHelper.abs(moveDY) <= 1 << 8) {
                                            moveDY = 0;
                                        }
                                        switch (state) {
                                            case 0:
                                            case 14:
                                                {
                                                    dashFrame = -1;
                                                    // The same hold-to-charge rule as on the ground. In
                                                    // flight, attacks use actionPressed rather than
                                                    // firePressed.
                                                    if (fireHeld && getEnergy() >= 25) {
                                                        holdTimer += MathHelper.frameTime;
                                                        if (holdTimer >= 300) {
                                                            enterState(37);
                                                            holdTimer = 0;
                                                            break update;
                                                        }
                                                    } else {
                                                        holdTimer = 0;
                                                    }
                                                    // The action input stops acceleration, then picks a
                                                    // combo, a grab or a flying shot in that order.
                                                    if (actionPressed) {
                                                        setAcceleration(0, 0);
                                                        if (comboReady()) {
                                                            enterState(25);
                                                            break;
                                                        }
                                                        if (canGrab()) {
                                                            enterState(42);
                                                            break;
                                                        }
                                                        setState(524288, 3);
                                                        break;
                                                    }
                                                    if (superPressed) {
                                                        if (getEnergy() >= 50) {
                                                            startSuper();
                                                        }
                                                        break;
                                                    }
                                                    if (chargeHeld) {
                                                        if (canCharge()) {
                                                            enterState(34);
                                                        }
                                                        break;
                                                    }
                                                    // With no direction held, all motion stops unless
                                                    // guard is held.
                                                    if (!upHeld && !upLeftHeld && !upRightHeld && !downHeld && !downLeftHeld
                                                            && !downRightHeld && !rightHeld && !leftHeld) {
                                                        if (!guardHeld) {
                                                            moveDX = 0;
                                                            moveDY = 0;
                                                        }
                                                        break;
                                                    }
                                                    // Records whether the tile at the position is 0.
                                                    // Moving downward reads this to decide whether a
                                                    // landing should end the flight.
                                                    if (tileAt(posX, posY) == 0) {
                                                        overEmptyTile = true;
                                                    } else {
                                                        overEmptyTile = false;
                                                    }
                                                    // A move goes straight to a dash when canDash()
                                                    // allows it, else to flying move state 1.
                                                    if (canDash()) {
                                                        startDash();
                                                        break;
                                                    }
                                                    setState(524288, 1);
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    // Travel time adds up while moving. Once it reaches
                                                    // dashLimit the unit enters state 23 and leaves the
                                                    // group switch.
                                                    stats[42] += MathHelper.frameTime;
                                                    if (stats[42] >= dashLimit) {
                                                        enterState(23);
                                                        stats[42] = 0;
                                                        break update;
                                                    }
                                                    setMoveFrame(157);
                                                    int frame = sprite.getFrame();
                                                    // Steering runs when no direction is held or a dash
                                                    // is not possible; otherwise the unit dashes. Each
                                                    // branch sets a speed of 2304 and a frame: 160
                                                    // sideways, 158 up, 159 up-diagonal, 162 down, 161
                                                    // down-diagonal.
                                                    if (!upHeld && !upLeftHeld && !upRightHeld && !downHeld && !downLeftHeld
                                                            && !downRightHeld && !rightHeld && !leftHeld || !canDash()) {
                                                        if (firePressed) {
                                                            if (comboReady()) {
                                                                enterState(25);
                                                            } else {
                                                                setState(524288, 3);
                                                            }
                                                        } else if (superPressed) {
                                                            if (getEnergy() >= 50) {
                                                                startSuper();
                                                            }
                                                        } else if (chargeHeld) {
                                                            if (canCharge()) {
                                                                enterState(34);
                                                            }
                                                        } else if (!upHeld && !upLeftHeld && !upRightHeld) {
                                                            if (!downHeld && !downLeftHeld && !downRightHeld) {
                                                                if (rightHeld) {
                                                                    // While the current velocity still points against
                                                                    // the held side, nothing is changed this frame. The
                                                                    // same rule holds for the vertical and diagonal
                                                                    // cases.
                                                                    if (moveDX < 0) {
                                                                        break;
                                                                    }
                                                                    frame = 160;
                                                                    if (isFacingLeft()) {
                                                                        faceRight();
                                                                    }
                                                                    setVelocityX(2304);
                                                                } else {
                                                                    if (!leftHeld) {
                                                                        // Releasing every direction stops all motion and
                                                                        // goes to flying state 14.
                                                                        setVelocityX(0);
                                                                        setVelocityY(0);
                                                                        setAcceleration(0, 0);
                                                                        setState(524288, 14);
                                                                        break;
                                                                    }
                                                                    if (moveDX > 0) {
                                                                        break;
                                                                    }
                                                                    frame = 160;
                                                                    if (isFacingRight()) {
                                                                        faceLeft();
                                                                    }
                                                                    setVelocityX(-2304);
                                                                }
                                                            } else {
                                                                if (moveDY < 0) {
                                                                    break;
                                                                }
                                                                // Moving down only lands the unit when it touches
                                                                // ground and was over an empty tile at the last idle
                                                                // check.
                                                                if (hasLanded() && overEmptyTile) {
                                                                    setState(65536, 4);
                                                                    break;
                                                                }
                                                                frame = 162;
                                                                if (downLeftHeld) {
                                                                    if (moveDX > 0) {
                                                                        break;
                                                                    }
                                                                    frame = 161;
                                                                    if (isFacingRight()) {
                                                                        setFlag(1);
                                                                    }
                                                                    moveDX = -2304;
                                                                } else if (downRightHeld) {
                                                                    if (moveDX < 0) {
                                                                        break;
                                                                    }
                                                                    frame = 161;
                                                                    if (isFacingLeft()) {
                                                                        clearFlag(1);
                                                                    }
                                                                    setVelocityX(2304);
                                                                }
                                                                setVelocityY(2304);
                                                            }
                                                        } else {
                                                            if (moveDY > 0) {
                                                                break;
                                                            }
                                                            // An up-diagonal into a code-20 tile on that side
                                                            // stops the unit instead of moving.
                                                            if (upRightHeld && tileRight == 20 || upLeftHeld && tileLeft == 20) {
                                                                stop();
                                                                break;
                                                            }
                                                            frame = 158;
                                                            if (upLeftHeld) {
                                                                if (moveDX > 0) {
                                                                    break;
                                                                }
                                                                frame = 159;
                                                                if (isFacingRight()) {
                                                                    setFlag(1);
                                                                }
                                                                moveDX = -2304;
                                                            } else if (upRightHeld) {
                                                                if (moveDX < 0) {
                                                                    break;
                                                                }
                                                                frame = 159;
                                                                if (isFacingLeft()) {
                                                                    clearFlag(1);
                                                                }
                                                                moveDX = 2304;
                                                            }
                                                            moveDY = -2304;
                                                        }
                                                        playAnimation(frame, 1);
                                                        break;
                                                    }
                                                    // Reached only when a direction is held and
                                                    // canDash() is true.
                                                    startDash();
                                                    break;
                                                }
                                            case 8:
                                                // Guard replays its current frame once the animation
                                                // ends, for as long as guard is held.
                                                if (animationDone() && guardHeld) {
                                                    playAnimation(getFrameId(), 0);
                                                }
                                                break;
                                            case 11:
                                                if (animationDone()) {
                                                    setState(524288, 0);
                                                }
                                                break;
                                            case 23:
                                                {
                                                    int frameId = getFrameId();
                                                    // State 23 lasts while no code-20 tile is beside the
                                                    // unit or the frame is 145 or 153, and ends on
                                                    // landing. Otherwise it goes idle and the unit is
                                                    // moved 11 pixels away: +11 when facing left, -11
                                                    // when facing right.
                                                    if (tileLeft != 20 && tileRight != 20 || frameId == 145 || frameId == 153) {
                                                        if (hasLanded()) {
                                                            setState(65536, 4);
                                                        }
                                                        break;
                                                    }
                                                    enterState(0);
                                                    setX(posX + (isFacingLeft() ? 11 : -11));
                                                    break;
                                                }
                                            case 24:
                                                {
                                                    int frameId = getFrameId();
                                                    // Steering goes on unless a code-20 tile is beside
                                                    // the unit (frames 69 and 81 excepted), frame 75
                                                    // meets a code-20 tile below, or frame 69 meets one
                                                    // above. Landing ends it, except on frame 72.
                                                    if ((tileLeft != 20 && tileRight != 20 || frameId == 69 || frameId == 81)
                                                            && (frameId != 75 || tileBelow != 20) && (frameId != 69 || tileAbove != 20)) {
                                                        if (hasLanded() && frameId != 72) {
                                                            setState(65536, 4);
                                                            dashFrame = -1;
                                                            break;
                                                        }
                                                        // Turn the heading toward the wanted one by 15 degrees a frame.
                                                        if (targetHeading != heading) {
                                                            // Headings are in degrees, with 0 right, 90 down,
                                                            // 180 left and 270 up. When the gap is over 180, one
                                                            // side is raised by 360 so the turn goes the short
                                                            // way. For example, heading 0 and target 270 make
                                                            // heading 360, which then steps down through 345 to
                                                            // 270 instead of up through 15.
                                                            int difference;
                                                            if ((difference = targetHeading - heading) > 180) {
                                                                heading += 360;
                                                            } else if (difference < -180) {
                                                                targetHeading += 360;
                                                            }
                                                            if (heading < targetHeading) {
                                                                if ((heading += 15) >= targetHeading) {
                                                                    heading = targetHeading;
                                                                }
                                                            } else if ((heading -= 15) <= targetHeading) {
                                                                heading = targetHeading;
                                                            }
                                                            // Both angles are folded back below 360 after the
                                                            // turn step.
                                                            if (heading >= 360) {
                                                                heading -= 360;
                                                            }
                                                            if (targetHeading >= 360) {
                                                                targetHeading -= 360;
                                                            }
                                                        }
                                                        // While the turn is still in progress, steering is
                                                        // forced on; once heading matches, a dash or key
                                                        // input decides below.
                                                        boolean steering = true;
                                                        if (targetHeading == heading) {
                                                            boolean keepSteering;
                                                            // When canDash() allows it, the held direction picks
                                                            // a dash frame unless playerUnit's current velocity
                                                            // opposes it. A pick faces playerUnit, not this, and
                                                            // puts it in state 41.
                                                            if (canDash()) {
                                                                int dash = -1;
                                                                if (upLeftHeld) {
                                                                    if (playerUnit.moveDY >= 0) {
                                                                        dash = 159;
                                                                        if (playerUnit.isFacingRight()) {
                                                                            playerUnit.faceLeft();
                                                                        }
                                                                    }
                                                                } else if (downLeftHeld) {
                                                                    if (playerUnit.moveDY <= 0) {
                                                                        dash = 161;
                                                                        if (playerUnit.isFacingRight()) {
                                                                            playerUnit.faceLeft();
                                                                        }
                                                                    }
                                                                } else if (upRightHeld) {
                                                                    if (playerUnit.moveDY >= 0) {
                                                                        dash = 159;
                                                                        if (playerUnit.isFacingLeft()) {
                                                                            playerUnit.faceRight();
                                                                        }
                                                                    }
                                                                } else if (downRightHeld) {
                                                                    if (playerUnit.moveDY <= 0) {
                                                                        dash = 161;
                                                                        if (playerUnit.isFacingLeft()) {
                                                                            playerUnit.faceRight();
                                                                        }
                                                                    }
                                                                } else if (upHeld) {
                                                                    if (playerUnit.moveDY >= 0) {
                                                                        dash = 158;
                                                                    }
                                                                } else if (downHeld) {
                                                                    if (playerUnit.moveDY <= 0) {
                                                                        dash = 162;
                                                                    }
                                                                } else if (leftHeld) {
                                                                    if (playerUnit.moveDX >= 0) {
                                                                        dash = 160;
                                                                        if (playerUnit.isFacingRight()) {
                                                                            playerUnit.faceLeft();
                                                                        }
                                                                    }
                                                                } else if (rightHeld && playerUnit.moveDX <= 0) {
                                                                    dash = 160;
                                                                    if (playerUnit.isFacingLeft()) {
                                                                        playerUnit.faceRight();
                                                                    }
                                                                }
                                                                if (dash != -1) {
                                                                    dashFrame = dash;
                                                                    playerUnit.enterState(41);
                                                                    keepSteering = false;
                                                                } else {
                                                                    keepSteering = true;
                                                                }
                                                            } else {
                                                                // Without a dash, keys held for at least 100 ms set
                                                                // the next heading: right 0, down-right 45, down 90,
                                                                // down-left 135, left 180, up-left 225, up 270,
                                                                // up-right 315.
                                                                if (inputHoldTime >= 100) {
                                                                    if (upLeftHeld) {
                                                                        targetHeading = 225;
                                                                    } else if (downLeftHeld) {
                                                                        targetHeading = 135;
                                                                    } else if (upRightHeld) {
                                                                        targetHeading = 315;
                                                                    } else if (downRightHeld) {
                                                                        targetHeading = 45;
                                                                    } else if (upHeld) {
                                                                        targetHeading = 270;
                                                                    } else if (downHeld) {
                                                                        targetHeading = 90;
                                                                    } else if (leftHeld) {
                                                                        targetHeading = 180;
                                                                    } else if (rightHeld) {
                                                                        targetHeading = 0;
                                                                    }
                                                                }
                                                                keepSteering = true;
                                                            }
                                                            steering = keepSteering;
                                                            // A target of 360 left by the short-way turn is
                                                            // stored as 0.
                                                            if (targetHeading == 360) {
                                                                targetHeading = 0;
                                                            }
                                                        }
                                                        if (steering) {
                                                            int angle = heading;
                                                            // Splits the speed of 2304 along the heading, so
                                                            // heading 0 gives pure positive X and heading 90
                                                            // pure positive Y. The facing follows the sign of
                                                            // the X part.
                                                            int velocityX = 2304 * MathHelper.cos(MathHelper.toAngle(angle)) >> 8;
                                                            int velocityY = 2304 * MathHelper.sin(MathHelper.toAngle(angle)) >> 8;
                                                            if (velocityX > 0) {
                                                                faceRight();
                                                            } else if (velocityX < 0) {
                                                                faceLeft();
                                                            }
                                                            setVelocity(velocityX, velocityY);
                                                            // Folds the heading into -90..90 for a frame from 69
                                                            // to 81. Heading 225 gives 180 - 225 = -45 and -45 /
                                                            // 15 + 75 = 72; 270 becomes -90 and frame 69; 90
                                                            // gives frame 81.
                                                            int frameAngle = heading;
                                                            if (frameAngle >= 270) {
                                                                frameAngle -= 360;
                                                            } else if (frameAngle >= 90) {
                                                                frameAngle = 180 - frameAngle;
                                                            }
                                                            setAnimation(frameAngle / 15 + 75);
                                                        }
                                                        // The action input leaves steering for flying idle
                                                        // at once.
                                                        if (actionPressed) {
                                                            enterState(0);
                                                        }
                                                        setAcceleration(0, 0);
                                                        // If steering produced no motion at all, the unit
                                                        // drops to flying state 14.
                                                        if (steering && moveDX == 0 && moveDY == 0) {
                                                            setState(524288, 14);
                                                        }
                                                        break;
                                                    }
                                                    // Meeting a wall ends steering: the unit goes idle,
                                                    // moves 11 pixels away as in state 23, and sound 15
                                                    // plays.
                                                    enterState(0);
                                                    setX(posX + (isFacingLeft() ? 11 : -11));
                                                    GameWorld.playSound(15);
                                                    break;
                                                }
                                            case 25:
                                                // The flying combo chain runs the same way as the
                                                // ground one but stops at 98, using % 99.
                                                if (firePressed && comboFrame != 98 && comboFrame == getFrameId()) {
                                                    comboFrame = ++comboFrame % 99;
                                                }
                                                if (animationDone()) {
                                                    if (comboFrame != -1 && comboFrame != getFrameId()) {
                                                        playAnimation(comboFrame, 0);
                                                        break;
                                                    }
                                                    comboFrame = -1;
                                                    if (canGrab()) {
                                                        setState(524288, 42);
                                                        break;
                                                    }
                                                    enterState(0);
                                                }
                                                break;
                                            // States 26 and 27 fly right at 1792 (7 units). State
                                            // 27 also moves vertically at 2304 while down or up is
                                            // held.
                                            case 26:
                                                setVelocityX(1792);
                                                break;
                                            case 27:
                                                setVelocityX(1792);
                                                if (downHeld) {
                                                    setVelocityY(2304);
                                                    break;
                                                }
                                                if (upHeld) {
                                                    setVelocityY(-2304);
                                                    break;
                                                }
                                                setVelocityY(0);
                                                break;
                                            case 31:
                                                {
                                                    // Fire a burst of six homing missiles at every targetable enemy.
                                                    boolean fired = false;
                                                    // One burst per targetable enemy. With 25 slots this
                                                    // can spawn up to 150 missiles in a single frame.
                                                    for (int index = 0; index < enemies.length; index++) {
                                                        Unit enemy;
                                                        if ((enemy = enemies[index]) != null && enemy.isTargetable()) {
                                                            boolean ahead = true;
                                                            int startX;
                                                            int startY;
                                                            int angle;
                                                            // Facing right, shots leave the bottom-left corner
                                                            // at 77 to 80 degrees; facing left they leave the
                                                            // top-right corner at 208 to 211. An enemy on the
                                                            // far side of the centre is marked as behind.
                                                            if (isFacingRight()) {
                                                                startX = bounds[0];
                                                                startY = bounds[3];
                                                                angle = MathHelper.random(77, 80);
                                                                if (midX(enemy.bounds) < midX(bounds)) {
                                                                    ahead = false;
                                                                }
                                                            } else {
                                                                startX = bounds[2];
                                                                startY = bounds[1];
                                                                angle = MathHelper.random(208, 211);
                                                                if (midX(enemy.bounds) > midX(bounds)) {
                                                                    ahead = false;
                                                                }
                                                            }
                                                            burstFinished = false;
                                                            // Each missile steps the angle by 25, so a start of
                                                            // 78 gives 78, 103, 128, 153, 178 and 203.
                                                            for (int shot = 0; shot < 6; shot++) {
                                                                Unit missile = spawn(-15, startX, startY, 0, 0, GameWorld.animations[69]);
                                                                missile.stats[13] = 20;
                                                                // stats[13] holds the count of slots, and stats[14]
                                                                // up to stats[33] start at -1.
                                                                for (int slot = 0; slot < missile.stats[13]; slot++) {
                                                                    missile.stats[slot + 14] = -1;
                                                                }
                                                                missile.stats[12] = 14;
                                                                int[] velocity = Util.vector(Fixed.toFixed(15), MathHelper.toAngle(angle));
                                                                missile.setVelocity(velocity[0], velocity[1]);
                                                                // Drift opposes a fifth of the X speed for enemies
                                                                // ahead and adds a twenty-fifth for enemies behind.
                                                                if (ahead) {
                                                                    missile.setDrift(-velocity[0] / 5);
                                                                } else {
                                                                    missile.setDrift(velocity[0] / 25);
                                                                }
                                                                // Each missile aims at a random point inside the
                                                                // enemy's box, converted with Fixed.toFixed.
                                                                missile.stats[10] = Fixed.toFixed(MathHelper.random(enemy.bounds[0], enemy.bounds[2]));
                                                                missile.stats[11] = Fixed.toFixed(MathHelper.random(enemy.bounds[1], enemy.bounds[3]));
                                                                missile.setFlag(256);
                                                                missile.stats[4] = 4;
                                                                angle += 25;
                                                                angle %= 360;
                                                                // After the third missile, the remaining three leave
                                                                // from the other vertical edge.
                                                                if (shot == 2) {
                                                                    if (isFacingRight()) {
                                                                        startY = bounds[1];
                                                                    } else {
                                                                        startY = bounds[3];
                                                                    }
                                                                }
                                                                fired = true;
                                                            }
                                                            GameWorld.playSound(12);
                                                        }
                                                    }
                                                    // The 50-energy cost is charged once per burst, and
                                                    // only if at least one missile was spawned.
                                                    if (fired) {
                                                        addEnergy(-50);
                                                    }
                                                    enterState(32);
                                                    break;
                                                }
                                            case 32:
                                                burstFinished = true;
                                                break;
                                            case 33:
                                                setVelocityY(-1792);
                                                if (rightHeld) {
                                                    setVelocityX(2304);
                                                    break;
                                                }
                                                if (leftHeld) {
                                                    setVelocityX(-2304);
                                                    break;
                                                }
                                                setVelocityX(0);
                                                break;
                                            case 34:
                                                if (chargeHeld) {
                                                    if (!canCharge()) {
                                                        enterState(35);
                                                    }
                                                } else {
                                                    enterState(35);
                                                }
                                                GameWorld.screenFlash = true;
                                                GameWorld.screenShake = true;
                                                break;
                                            case 37:
                                                if (fireHeld) {
                                                    holdTimer += MathHelper.frameTime;
                                                    break;
                                                }
                                                if (holdTimer >= 200) {
                                                    enterState(38);
                                                    addEnergy(-25);
                                                } else {
                                                    enterState(0);
                                                }
                                                holdTimer = 0;
                                                break;
                                            case 40:
                                                setVelocityY(1792);
                                                if (rightHeld) {
                                                    setVelocityX(2304);
                                                    break;
                                                }
                                                if (leftHeld) {
                                                    setVelocityX(-2304);
                                                    break;
                                                }
                                                setVelocityX(0);
                                                break;
                                            case 41:
                                                {
                                                    int frameId = getFrameId();
                                                    if (tileLeft != 20 && tileRight != 20 || frameId == 146 || frameId == 154) {
                                                        if (hasLanded()) {
                                                            setState(65536, 4);
                                                        }
                                                        break;
                                                    }
                                                    enterState(0);
                                                    setX(posX + (isFacingLeft() ? 11 : -11));
                                                    break;
                                                }
                                            case 42:
                                                // Flies toward the point 11 pixels outside the
                                                // target's near side at its preciseY; once
                                                // moveTowards returns true the attack starts in
                                                // state 43.
                                                if (nearestTarget != null && moveTowards(posX < nearestTarget.posX
                                                        ? Fixed.toFixed(nearestTarget.bounds[0] - 11)
                                                        : Fixed.toFixed(nearestTarget.bounds[2] + 11), nearestTarget.preciseY, mapWidthCap)) {
                                                    enterState(43);
                                                }
                                                break;
                                            case 43:
                                                // The target takes sendHit(1002, 350, ...) on every
                                                // frame whose current frame has at least one hitbox.
                                                if (nearestTarget != null && sprite.frameSet.countHitboxes(
                                                        sprite.frameSet.indexOf(getFrameId(), sprite.getSequence())) > 0) {
                                                    nearestTarget.sendHit(1002, 350, 0, 0, this);
                                                }
                                                if (animationDone()) {
                                                    // When the attack animation ends, the unit moves 30
                                                    // pixels forward and 25 up before going idle.
                                                    posX += isFacingRight() ? 30 : -30;
                                                    posY -= 25;
                                                    enterState(0);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Keep the unit inside the visible area and the map.
                                        if (bounds[1] - GameWorld.cameraY - 32 <= (getMargins()[1] >> 8) + 9 && moveDY < 0) {
                                            setY(GameWorld.cameraY + (bounds[3] - bounds[1]) + 32);
                                            if (state != 26 && state != 27 && state != 33 && state != 40) {
                                                enterState(0);
                                                stop();
                                            } else {
                                                setVelocityY(0);
                                            }
                                        }
                                        // Bottom clamp: moving down so the next step would pass
                                        // the map bottom places the unit at the bottom less that
                                        // step.
                                        if (bounds[3] - GameWorld.cameraY >= GameWorld.mapBounds[3] - Fixed.toInt(moveDY) - GameWorld.cameraY
                                                && moveDY > 0) {
                                            setY(GameWorld.mapBounds[3] - Fixed.toInt(moveDY));
                                            if (state != 26 && state != 27 && state != 33 && state != 40) {
                                                enterState(0);
                                                stop();
                                            } else {
                                                setVelocityY(0);
                                            }
                                        }
                                        // The same left-edge clamp as on the ground, except the
                                        // excepted states zero vertical speed through
                                        // setVelocityY.
                                        if (bounds[0] - GameWorld.cameraX - 14 <= getMargins()[0] >> 8 && moveDX < 0) {
                                            setX(posX + (getMargins()[0] >> 8));
                                            stats[42] = 0;
                                            if (state != 27 && state != 33 && state != 40) {
                                                enterState(0);
                                                stop();
                                            } else {
                                                setVelocityY(0);
                                            }
                                        }
                                        if (bounds[2] - Fixed.toInt(moveDX) - GameWorld.cameraX + 14
                                                >= ScreenLayout.screenWidth - (getMargins()[0] >> 8) && moveDX > 0) {
                                            setX(posX - (getMargins()[0] >> 8));
                                            // In state 41 the right-edge clamp also undoes this
                                            // frame's X step and zeroes X speed.
                                            if (state == 41) {
                                                setX(posX - (moveDX >> 8));
                                                setVelocityX(0);
                                            }
                                            stats[42] = 0;
                                            if (state != 27 && state != 33 && state != 40) {
                                                enterState(0);
                                                stop();
                                                break;
                                            }
                                            setVelocityY(0);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    // Saved after the state machine so that the next frame's walk state sees this
                    // frame's tile.
                    previousTileBelow = tileBelow;
                    afterUpdate();
                    // The skip flag is cleared here, so a set skipUpdate covers exactly one frame.
                    skipUpdate = false;
                    if (invulnerableTicks > 0) {
                        invulnerableTicks--;
                    }
                    // Effects that were active last frame but are not any more.
                    if ((previousEffects & ~activeEffects) != 0) {
                        // Bits that were on and are now off. Previous 0x86 and current 0x04 give
                        // 0x82, so the boost ends and gravity is restored.
                        int endedEffects = previousEffects & ~activeEffects;
                        Unit player = playerUnit;
                        if ((endedEffects & 4) != 0) {
                            boostActive = false;
                        }
                        if ((endedEffects & 0x80) != 0) {
                            boostActive = false;
                        }
                        if ((endedEffects & 2) != 0) {
                            gravity = 768;
                            GameWorld.onGravityChanged();
                            // On a return to gravity 768, a unit carrying flag 2 is moved to its
                            // bottom edge, loses the flag and has its box rebuilt.
                            if (gravity == 768 && player.hasFlag(2)) {
                                player.setY(player.bounds[3]);
                                player.clearFlag(2);
                                player.updateBounds();
                            }
                            // An airborne player takes the restored gravity as acceleration; one
                            // in state 3 goes idle.
                            if (player.stateGroup == 131072) {
                                player.setAcceleration(0, gravity);
                            } else if (player.state == 3) {
                                player.enterState(0);
                            }
                        }
                    }
                    // The current bits become last frame's and the set is emptied, so effects must
                    // be set again every frame to last.
                    previousEffects = activeEffects;
                    activeEffects = 0;
                    if (this.stateGroup != 458752) {
                        GameWorld.layers.assign(this, 0);
                    }
                    break;
                }
            case 1:
                {
                    // Group and state are copied before the hit check, whose setStatus call may
                    // change the live fields.
                    int currentGroup = this.stateGroup;
                    int currentState = state;
                    switch (requestedState) {
                        case 6:
                        case 205:
                            // A hit is allowed only when not invulnerable, not in states 15 or 16,
                            // not in group 327680, and either no earlier hit is stored or two
                            // frame durations have passed; with 50 ms that is 100 ms.
                            if (invulnerableTicks <= 0 && state != 15 && state != 16
                                    && (GameWorld.time - stats[32] >= ScreenLayout.frameDuration << 1 || stats[32] == 0)
                                    && stateGroup != 327680) {
                                // An allowed hit still goes on to the group checks below.
                                setStatus(Integer.MIN_VALUE);
                                break;
                            }
                            return false;
                        case 7:
                            // State 7 may be entered only from the ground, airborne or 196608
                            // groups.
                            if (stateGroup != 65536 && stateGroup != 131072 && stateGroup != 196608) {
                                return false;
                            }
                            return true;
                        case 8:
                            // State 8 needs status 1 and a current target.
                            if (hasStatus(1) && nearestTarget != null) {
                                return true;
                            }
                            return false;
                        default:
                            break;
                    }
                    switch (currentGroup) {
                        // While dying, state 701 accepts only 702, and every other dying state
                        // refuses any request.
                        case 458752:
                            switch (currentState) {
                                case 701:
                                    if (requestedState != 702) {
                                        return false;
                                    }
                                    return true;
                                default:
                                    return false;
                            }
                        default:
                            switch (currentState) {
                                case 5:
                                    {
                                        // Since + binds tighter than >>, X becomes (rect[0] +
                                        // rect[2]) >> 1; 40 and 60 give 50.
                                        int[] rect = getFrameRect();
                                        setPosition(rect[0] + rect[2] >> 1, posY);
                                        return true;
                                    }
                                default:
                                    return true;
                            }
                    }
                }
            case 2:
                {
                    // Every state change clears the fire latch and the locked target.
                    fireLatched = false;
                    lockedTarget = null;
                    switch (targetGroup) {
                        case 131072:
                            {
                                boolean lowGravity = Stage.isLowGravity();
                                // Entering the airborne group sets gravity as acceleration, halved
                                // in low gravity: 768 becomes 384.
                                setAcceleration(baseAccelX, lowGravity ? gravity >> 1 : gravity);
                                setChargeTime(0);
                                break;
                            }
                        default:
                            break;
                    }
                    switch (stateGroup) {
                        case 131072:
                            switch (state) {
                                // Fall starts 202 and 204 play animation 7 and then continue in
                                // 203.
                                case 202:
                                case 204:
                                    playAnimation(7, 203);
                                    break;
                                case 203:
                                    setAnimation(7);
                                    break;
                                // An airborne hit sets knockback, 5 frames of invulnerability and
                                // the damage. Health at or below 0 starts death state 701.
                                case 205:
                                    if (state != 24) {
                                        setAcceleration(0, baseAccelY);
                                        if (state != 37) {
                                            playSequence(2, 202);
                                        }
                                        setVelocity(knockbackX, knockbackY);
                                        invulnerableTicks = 5;
                                        Combat.changeHealth(this, -damageAmount);
                                        if (getHealth() <= 0) {
                                            setState(458752, 701);
                                        }
                                        Effects.current().mode = 6;
                                        GameWorld.playSound(15);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 524288:
                            // Any entry into the flying group goes through enterFlight, whatever
                            // the state.
                            enterFlight();
                            break;
                        default:
                            switch (state) {
                                case 0:
                                    stop();
                                    setAnimation(0);
                                    break;
                                case 1:
                                    {
                                        if (rightHeld) {
                                            faceRight();
                                        } else if (leftHeld) {
                                            faceLeft();
                                        }
                                        // Walking faces the held side and moves at 2048, or 1024
                                        // in low gravity, with no acceleration.
                                        int speed = Stage.isLowGravity() ? 1024 : 2048;
                                        setAcceleration(0, 0);
                                        setAnimation(126);
                                        setMoveSpeed(speed, 0);
                                        break;
                                    }
                                case 2:
                                    playAnimation(0, 0);
                                    break;
                                case 3:
                                    {
                                        stop();
                                        // By default the shot aims 150 pixels ahead at eye height.
                                        // A nearest target replaces that point and becomes the
                                        // locked target.
                                        int originX = eyeX();
                                        int originY = eyeY(this);
                                        int aimAtX = isFacingRight() ? originX + 150 : originX - 150;
                                        int aimAtY = originY;
                                        if (nearestTarget != null) {
                                            lockedTarget = nearestTarget;
                                            aimAtX = aimX(nearestTarget);
                                            aimAtY = aimY(nearestTarget);
                                        }
                                        aim: {
                                            // On the ground or in group 393216, with fire not
                                            // pressed this frame, a frame already in 10..17 is
                                            // replayed, and one in 23..35 is mirrored if in 23..28
                                            // and then moved down by 13: frame 30 becomes 17.
                                            if ((stateGroup == 65536 || stateGroup == 393216) && !firePressed) {
                                                if (sprite.getFrame() >= 23 && sprite.getFrame() <= 35) {
                                                    int frame;
                                                    if ((frame = sprite.getFrame()) >= 23 && frame <= 28) {
                                                        frame = mirrorFrame(frame);
                                                    }
                                                    playAnimation(frame + 16 - 29, 0);
                                                    break aim;
                                                }
                                                if (sprite.getFrame() >= 10 && sprite.getFrame() <= 17) {
                                                    playAnimation(sprite.getFrame(), 0);
                                                    break aim;
                                                }
                                            }
                                            int direction;
                                            int frame;
                                            // Otherwise the aim direction gives frame direction +
                                            // 13. If that lands in 23..28, the mirrored frame
                                            // decides the direction, and the same-row + 23 rule
                                            // applies.
                                            if ((frame = (direction = directionIndex(aimAtX - originX, aimAtY - originY, 16,
                                                    MathHelper.toAngle(15))) + 29 - 16) >= 23 && frame <= 28) {
                                                direction = mirrorFrame(frame) - 29 + 16;
                                            }
                                            if (direction < 16 && nearestTarget != null
                                                    && (nearestTarget.bounds[3] + 1) / 11 * 11 == (bounds[3] + 1) / 11 * 11) {
                                                direction += 23;
                                            }
                                            playAnimation(direction, 0);
                                        }
                                        // Starts the shot sequence from base frame 16 and clears
                                        // stats[40].
                                        setBaseFrame(16);
                                        stats[40] = 0;
                                        stateCounter++;
                                        if (stateCounter > 8) {
                                            enterState(0);
                                        }
                                        GameWorld.playSound(13);
                                        break;
                                    }
                                case 4:
                                    // Landing from frame 81, the straight-down steering frame,
                                    // also plays sound 15.
                                    if (getFrameId() == 81) {
                                        GameWorld.playSound(15);
                                    }
                                    stop();
                                    playAnimation(8, 0);
                                    break;
                                case 6:
                                    // Hurt: play sequence 2, stop, take the damage, and start
                                    // death state 701 once health is at or below 0.
                                    if (state != 24) {
                                        playSequence(2, 0);
                                        stop();
                                        Combat.changeHealth(this, -damageAmount);
                                        if (getHealth() <= 0) {
                                            setState(458752, 701);
                                        }
                                        GameWorld.playSound(15);
                                    }
                                    break;
                                case 7:
                                    setAnimation(126);
                                    break;
                                case 11:
                                    stop();
                                    break;
                                case 14:
                                    stop();
                                    setAnimation(0);
                                    break;
                                case 25:
                                    faceTowards(nearestTarget);
                                    stop();
                                    comboFrame = 91;
                                    playAnimation(comboFrame, 0);
                                    break;
                                case 34:
                                    sprite.setFrame(165, -1);
                                    GameWorld.playSound(17);
                                    break;
                                case 35:
                                    playAnimation(163, 0);
                                    break;
                                case 37:
                                    setAnimation(164);
                                    GameWorld.playSound(17);
                                    break;
                                case 38:
                                    playAnimation(166, 0);
                                    GameWorld.playSound(16);
                                    break;
                                case 39:
                                    playAnimation(94, 0);
                                    break;
                                case 44:
                                    // The hurt variant 44 also pushes the unit at 2048 away from
                                    // the way it faces.
                                    if (state != 24) {
                                        playSequence(83, 0);
                                        setVelocityX(isFacingLeft() ? 2048 : -2048);
                                        Combat.changeHealth(this, -damageAmount);
                                        if (getHealth() <= 0) {
                                            setState(458752, 701);
                                        }
                                        GameWorld.playSound(15);
                                    }
                                    break;
                                case 701:
                                    {
                                        // Death clears invulnerability and resets the stage, then
                                        // plays animation 3 and moves on to 702.
                                        invulnerableTicks = 0;
                                        Stage.reset();
                                        stop();
                                        playAnimation(3, 702);
                                        break;
                                    }
                                case 702:
                                    setAnimation(4);
                                    GameWorld.setScreen(27);
                                    break;
                                case 703:
                                    invulnerableTicks = 0;
                                    setAnimation(112);
                                    // The falling death starts at 768 downward if not already
                                    // moving vertically, and keeps 768 as acceleration.
                                    if (moveDY == 0) {
                                        setVelocityY(768);
                                    }
                                    setAcceleration(0, 768);
                                    break;
                                case 706:
                                    {
                                        finishDeath();
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                    }
                    break;
                }
            default:
                // Any other event code goes to handleOtherEvent, and dispatch returns true.
                handleOtherEvent(event);
                break;
        }
        return true;
    }
}
