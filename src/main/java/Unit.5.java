/**
 * Holds the state of one game entity (position, movement deltas, stat and configuration arrays,
 * linked child units) alongside static globals that all units share: direction keys, toggle flags,
 * aim angles and the current aim target. updateState switches on frameStep to pick animations, set
 * movement, fire projectiles and play sounds. The handle methods take an event code: -1 or -2
 * resolves linked units from levelParams, 0 is per-tick polling against frameStep, and 1004
 * performs the triggered action. After 1004 a trigger either re-arms itself with tryStep or
 * removes itself with World.remove.
 */
final class Unit implements GameFlags, ScreenLayout, Renderable {
    static boolean initialized = false;
    static Unit[] squad = new Unit[4];
    static Unit playerUnit;
    static Unit[] activeSprites2 = new Unit[25];
    public static boolean effectsOn = true;
    static int[] activeSpriteIds = new int[25];
    static Unit[] allUnits = new Unit[100];
    public static int columnCount = 13;
    public static int rowCount = 15;
    public static int borderSize = 2;
    public static boolean isSelectable;
    public static boolean musicOn2;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean fullscreen;
    public static boolean isVeteran;
    public static boolean gameOver;
    public static boolean drawGrid;
    public static boolean keyUpLeft;
    public static boolean keyUpRight;
    public static boolean keyDownLeft;
    public static boolean keyDownRight;
    public static boolean isTargeted;
    public static boolean isSpawning;
    public static boolean autoFire;
    int tileX;
    int tileY;
    Unit linkedUnit;
    Unit nextUnit;
    Unit ownerUnit;
    int type;
    int health;
    int posX;
    int posY;
    int moveDX;
    int moveDY;
    /**
     * Per-unit stat slots: index 42 is zeroed at the start of every updateState call, and index 34
     * of the player's array is compared with Game.stageCount - 1 to retire triggers on the last
     * stage.
     */
    int[] stats;
    /**
     * Configuration read by the handlers without null checks, so it must be set before any event
     * reaches them: [3] trigger kind, [8] and [9] unit ids passed to the lookups, [10] flag mask
     * or subtype, [11] to [13] forwarded event arguments.
     */
    int[] levelParams = null;
    /**
     * Linked units: slot 0 is the unit a trigger watches, and slot 1 is a second link that
     * handleMoveTarget resolves from levelParams[9].
     */
    Unit[] children = null;
    /**
     * Box as left, top, right, bottom, judging by the spawn arithmetic in handleMoveTarget and the
     * satellite placed 30 above bounds[1].
     */
    int[] bounds;
    int pendingState;
    /**
     * State selector for updateState and for the polling branch of every handler; tryStep moves
     * units between these states.
     */
    int frameStep;
    /**
     * Besides health, trigger kind 1 uses it as a counter that fires at 5 and is then reset to 0,
     * and updateState state 3 leaves for state 0 once it exceeds 8.
     */
    public int hitPoints;
    Sprite sprite;
    static Unit[][] unitGroups = new Unit[16][];
    static byte[] mapData;
    static int[] layerCounts = new int[4];
    static int dragCount;
    public static Sprite board;
    public static int savedX;
    public static int savedY;
    /**
     * Only its sign is used: when negative, the shot angle in state 3 is mirrored.
     */
    static int direction;
    private static int lastClickSlot;
    private static boolean isMusicOn;
    static Unit enemyUnit;
    /**
     * Current aim target; while null, state 3 aims straight ahead and fires with angle 0.
     */
    private static Unit dragEntity;
    static Unit[] unitPool;
    /**
     * Degrees chosen in state 24 from the launch animation, with right-facing and left-facing
     * values mirrored, for example 315 and 225.
     */
    private static int aimAngle;
    private static int baseAimAngle;
    /**
     * Read by state 41 to choose among five launch directions keyed by animations 158 to 162.
     */
    private static int aimAnim;
    static Unit selectedUnit;
    /**
     * Amount taken from health by World.adjustHealth on each use of states 6 and 44.
     */
    static int costPerTick;
    public static byte[] saveData;
    static final int[] STEP_TABLE;
    public static final int[] FRAME_TABLE;
    /**
     * Set by handleMoveTarget while the robot overlaps this unit without key 6 held; cleared on
     * activation or when the robot leaves.
     */
    public boolean promptVisible = false;
    public static int lastIndex;
    public static long lastTime;

    private void updateState() {
        // Cleared before the dispatch so that no state inherits a value from the previous call.
        stats[42] = 0;
        switch (this.frameStep) {
            case 0: {
                this.prepareAttack();
                this.clearAndSet(157);
                break;
            }
            case 1: {
                // Up keys are checked before down keys, and both before plain left and right; pure
                // up or pure down leaves facing unchanged. Flag 1 is added when a key points away
                // from the current right-facing direction and removed when it points right.
                if (!keyUp && !keyUpLeft && !keyUpRight) {
                    if (!keyDown && !keyDownLeft && !keyDownRight) {
                        if (keyRight) {
                            if (isFacingLeft()) this.removeFlag(1);
                            break;
                        }
                        if (keyLeft && isFacingRight()) this.addFlag(1);
                        break;
                    }
                    if (keyDownLeft) {
                        if (isFacingRight()) this.addFlag(1);
                        break;
                    }
                    if (keyDownRight && isFacingLeft()) this.removeFlag(1);
                    break;
                }
                if (keyUpLeft) {
                    if (isFacingRight()) this.addFlag(1);
                    break;
                }
                if (keyUpRight && isFacingLeft()) this.removeFlag(1);
                break;
            }
            // Aims and fires: the default aim point is 150 units ahead of the centre at the same
            // edge height, replaced by the aim target's left x and edge y when one exists.
            case 3: {
                Unit self = this;
                int baseCX = getCenterX();
                int baseY = getEdgeY(self);
                int dx = self.isFacingRight() ? baseCX + 150 : baseCX - 150;
                int dy = baseY;
                
                if (self == playerUnit) { self.chooseTarget(); }
                
                int angle;
                if (dragEntity != null) {
                    enemyUnit = dragEntity;
                    dx = getLeftX(dragEntity);
                    dy = getEdgeY(dragEntity);
                }

                if (dragEntity != null) {
                    self.followTarget(dragEntity);
                    int trackDX = dx - baseCX;
                    int trackDY = dy - baseY;
                    // 29 is the straight pose; calcLaneOffset turns the delta into a pose near it,
                    // scaled by Util.getValue(15).
                    angle = calcLaneOffset(trackDX, trackDY, 29, Util.getValue(15));
                    // fall back to the straight pose when the aim is too far off
                    if (Util.abs(angle - 29) > 6) { angle = 29; }
                } else {
                    angle = 29;
                }
                self.setTarget(angle, 0);
                
                Unit bndUnit = this;
                Unit shootUnit = this;
                if (this == playerUnit) { shootUnit.chooseTarget(); }
                // A projectile spawns only on animation frames whose event value is positive, so
                // firing follows the animation rather than each call.
                if (shootUnit.sprite.data.eventAt(shootUnit.sprite.data.frameIndex(shootUnit.sprite.getAnimation(), shootUnit.sprite.getFrame())) > 0) {
                    int[] bndBox = bndUnit.transformBounds(layerCounts, 0);
                    // Addition binds tighter than shift, so this is (left + right) >> 1; for
                    // instance 100 and 140 give 120.
                    int spawnCX = bndBox[0] + bndBox[2] >> 1;
                    int spawnCY = bndBox[1] + bndBox[3] >> 1;
                    // The pose offset from 29 is scaled by Util.getValue(15) and mirrored for
                    // negative direction. For example, animation 31 yields -2 times that step.
                    int as_raw = 29 - shootUnit.sprite.getAnimation();
                    int as = as_raw * Util.getValue(15);
                    as = (direction < 0) ? -as : as;
                    if (dragEntity == null) { as = 0; }
                    // Java's % keeps the sign of the dividend, so a negative angle stays negative
                    // after reduction.
                    int aFrac = as % Util.angleRange;
                    int[] vel = Trig.polar(30, aFrac);
                    // The projectile starts at the box centre minus the vector Trig.polar gives
                    // for length 30 at that angle.
                    Unit proj = shootUnit.spawnProjectile(spawnCX - vel[0], spawnCY - vel[1], aFrac, 0);
                    proj.applySpeed(aFrac, Util.getValue(15));
                    Game.playSound(13);
                    proj.isBlocked();
                }
                // Sound 13 plays on every pass through this state, in addition to the one played
                // when a projectile spawns.
                Game.playSound(13);
                // Both paths break; the only difference is the return to state 0 once hitPoints
                // exceeds 8.
                if (this.hitPoints > 8) { this.tryStep(0); break; }
                break;
            }
            case 6: {
                // Each use costs costPerTick health; if getLinkedCount then reports none left,
                // tryMoveTo is called. The main unit is also tagged with pendingState 6.
                this.resetAndSet(87, 0);
                this.prepareAttack();
                dragCount = 10;
                World.adjustHealth(this, -costPerTick);
                if (this.getLinkedCount() <= 0) {
                    tryMoveTo(458752, 701);
                }
                Game.playSound(15);
                Director.mainUnit().pendingState = 6;
                break;
            }
            case 43: {
                this.prepareAttack();
                this.sprite.play(123, 1);
                break;
            }
            case 14: {
                this.setTarget(157, 0);
                break;
            }
            case 37: {
                this.clearAndSet(165);
                Game.playSound(17);
                break;
            }
            case 44: {
                if (this.frameStep != 24) {
                    this.resetAndSet(83, 0);
                    // Pushes the unit opposite to the way it faces, 2048 per step.
                    moveDX = this.isFacingLeft() ? 2048 : -2048;
                    World.adjustHealth(this, -costPerTick);
                    if (this.getLinkedCount() <= 0) {
                        this.tryMoveTo(458752, 701);
                    }
                    Game.playSound(15);
                }
                break;
            }
            case 32: {
                this.setTarget(116, 0);
                break;
            }
            case 34: {
                this.sprite.play(165, -1);
                Game.playSound(17);
                break;
            }
            case 33: {
                this.clearAndSet(117);
                break;
            }
            case 40: {
                this.clearAndSet(121);
                break;
            }
            case 35: {
                this.setTarget(163, 0);
                break;
            }
            case 38: {
                this.setTarget(167, 0);
                Game.playSound(16);
                break;
            }
            case 30: {
                this.setTarget(113, 31);
                break;
            }
            case 31: {
                this.sprite.play(115, -1);
                break;
            }
            case 25: {
                this.followTarget(dragEntity);
                this.prepareAttack();
                lastClickSlot = 96;
                this.setTarget(lastClickSlot, 0);
                break;
            }
            case 26: {
                this.prepareAttack();
                this.setTarget(149, 27);
                break;
            }
            case 27: {
                this.clearAndSet(119);
                break;
            }
            case 28: {
                this.setTarget(83, 0);
                break;
            }
            case 29: {
                this.setTarget(158, 0);
                break;
            }
            // Maps the aiming poses 158 to 162 to launch animations 145 to 153, but only when the
            // tracked tile coordinate differs from the position. Pose 160 compares x and the
            // others compare y; otherwise the unit returns to pose 157.
            case 23: {
                this.setOffset(0, 0);
                int anim = this.sprite.getAnimation();
                int nextAnim;
                if (anim == 158 && this.tileY != this.posY) {
                    nextAnim = 145;
                } else if (anim == 159 && this.tileY != this.posY) {
                    nextAnim = 147;
                } else if (anim == 160 && this.tileX != this.posX) {
                    nextAnim = 149;
                } else if (anim == 161 && this.tileY != this.posY) {
                    nextAnim = 151;
                } else if (anim == 162 && this.tileY != this.posY) {
                    nextAnim = 153;
                } else {
                    this.setTarget(157, 0);
                    break;
                }
                this.setTarget(nextAnim, 24);
                break;
            }
            // Uses the stored aimAnim rather than the current animation to set launch velocity:
            // 158 gives only negative moveDY, 162 only positive. 159 and 161 combine a
            // facing-signed moveDX with negative or positive moveDY, and 160 is horizontal only.
            case 41: {
                this.setOffset(0, 0);
                int nextAnim;
                int sfxId = aimAnim;
                if (sfxId == 158) {
                    nextAnim = 146;
                    board.play(186, 1);
                    this.moveDY = -4608;
                } else if (sfxId == 159) {
                    nextAnim = 148;
                    this.moveDX = this.isFacingLeft() ? -4608 : 4608;
                    this.moveDY = -4608;
                    board.play(this.isFacingLeft() ? 185 : 184, 1);
                } else if (sfxId == 160) {
                    nextAnim = 150;
                    this.moveDX = this.isFacingLeft() ? -4608 : 4608;
                    board.play(this.isFacingLeft() ? 185 : 184, 1);
                } else if (sfxId == 161) {
                    nextAnim = 152;
                    board.play(this.isFacingLeft() ? 185 : 184, 1);
                    this.moveDX = this.isFacingLeft() ? -4608 : 4608;
                    this.moveDY = 4608;
                } else if (sfxId == 162) {
                    nextAnim = 154;
                    board.play(187, 1);
                    this.moveDY = 4608;
                } else {
                    this.setTarget(157, 0);
                    break;
                }
                this.setTarget(nextAnim, 24);
                // The launch start point is kept in the statics so it can be read after the unit
                // moves.
                savedX = this.posX;
                savedY = this.posY;
                break;
            }
            case 24: {
                isMusicOn = true;
                int anim = this.sprite.getAnimation();
                int nextAnim;
                // Each launch animation pair maps to an angle and a follow-up animation. For
                // example, 151 facing left gives 135 degrees and animation 78, while 153 gives 90
                // regardless of facing.
                if (anim == 145 || anim == 146) {
                    aimAngle = 270;
                    nextAnim = 69;
                } else if (anim == 147 || anim == 148) {
                    aimAngle = isFacingRight() ? 315 : 225;
                    nextAnim = 72;
                } else if (anim == 149 || anim == 150) {
                    aimAngle = isFacingRight() ? 0 : 180;
                    nextAnim = 75;
                } else if (anim == 151 || anim == 152) {
                    aimAngle = isFacingRight() ? 45 : 135;
                    nextAnim = 78;
                } else if (anim == 153 || anim == 154) {
                    aimAngle = 90;
                    nextAnim = 81;
                } else {
                    this.setTarget(157, 0);
                    break;
                }
                // baseAimAngle keeps the launch angle so aimAngle can be compared with or restored
                // to it later.
                baseAimAngle = aimAngle;
                this.clearAndSet(nextAnim);
                this.getNeighbours();
                break;
            }
            case 42: {
                // Keeps tracking and resumes the animation while a target exists; without one, it
                // returns to state 0.
                if (dragEntity != null) {
                    this.followTarget(dragEntity);
                    this.prepareAttack();
                    this.sprite.resume();
                    break;
                }
                this.tryStep(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each mask bit selects one global flag: 1 gameOver, 2 isSelectable, 4 drawGrid, 8 fullscreen,
     * 0x10 autoFire, 0x20 isVeteran, 0x40 isTargeted, 0x80 musicOn2, 0x100 isSpawning. The result
     * is the OR of the selected flags, and when clear is true each selected flag is reset after
     * being read. Example: mask 0x22 with only isSelectable set returns true and, with clear,
     * leaves both false.
     */
    private static boolean clearPendingFlags(int mask, boolean clear) {
        boolean result = false;
        if ((mask & 1) != 0) {
            result = false | gameOver;
            gameOver &= !clear;
        }
        if ((mask & 2) != 0) {
            result |= isSelectable;
            isSelectable &= !clear;
        }
        if ((mask & 4) != 0) {
            result |= drawGrid;
            drawGrid &= !clear;
        }
        if ((mask & 8) != 0) {
            result |= fullscreen;
            fullscreen &= !clear;
        }
        if ((mask & 0x10) != 0) {
            result |= autoFire;
            autoFire &= !clear;
        }
        if ((mask & 0x20) != 0) {
            result |= isVeteran;
            isVeteran &= !clear;
        }
        if ((mask & 0x40) != 0) {
            result |= isTargeted;
            isTargeted &= !clear;
        }
        if ((mask & 0x80) != 0) {
            result |= musicOn2;
            musicOn2 &= !clear;
        }
        if ((mask & 0x100) != 0) {
            result |= isSpawning;
            isSpawning &= !clear;
        }
        // These two bits read key state through Util.isKeyPressed and are never cleared.
        if ((mask & 0x400) != 0) {
            result |= Util.isKeyPressed(16);
        }
        if ((mask & 0x200) != 0) {
            result |= Util.isKeyPressed(6);
        }
        return result;
    }

    public final boolean handleEvent2(int eventType) {
        Unit proxy;
        boolean fullReset;
        // Setup event: the watched unit comes from levelParams[8] when positive, otherwise it is
        // the robot. Trigger kind 1 also sets flag 32768.
        if (eventType == -1) {
            if (this.children[0] == null) {
                if (this.levelParams[8] > 0) {
                    this.children[0] = findById(this.levelParams[8], false);
                } else {
                    this.children[0] = Game.robot;
                }
            }
            if (this.levelParams[3] == 1) {
                this.addFlag(32768);
            }
            return true;
        }
        // Performs the trigger: extra flag 1 clears game state first, and flags 2, 4 and 8 become
        // the three booleans passed to Game.loadLevel. Extra flag 16 re-arms into state 2;
        // otherwise the trigger is removed.
        if (eventType == 1004) {
            boolean noOverrides = hasExtraFlag(2);
            if (hasExtraFlag(1)) {
                Game.clearState();
            }
            boolean noEvents = hasExtraFlag(4);
            boolean noMonsters = hasExtraFlag(8);
            Game.loadLevel(Game.levelForId(this.levelParams[9]), noOverrides, noEvents, noMonsters);
            if (hasExtraFlag(16)) {
                this.tryStep(2);
            } else {
                World.remove(this);
            }
            return true;
        }
        if (eventType != 0) {
            return true;
        }
        // Extra flag 64 retires the trigger once the player's stats[34] has reached the last stage
        // index.
        if (hasExtraFlag(64) && playerUnit.stats[34] == Game.stageCount - 1) {
            World.remove(this);
            return true;
        }
        Unit targetUnit = this.children[0];
        switch (this.frameStep) {
            case 0: {
                boolean triggered = false;
                int levelType = this.levelParams[3];
                // Kind 0 fires on overlap with the watched unit, and kind 5 on overlap with the
                // camera. Kind 1 waits for hitPoints to reach 5 and then asks isIdleAndReady,
                // resetting the counter either way. Kind 2 needs overlap and a set flag in the
                // levelParams[10] mask.
                switch (levelType) {
                    case 0: {
                        proxy = targetUnit;
                        if (Tools.overlaps(proxy.bounds, this.bounds)) {
                            triggered = true;
                        }
                        break;
                    }
                    case 5: {
                        if (Tools.overlaps(Game.cameraBounds, this.bounds)) {
                            triggered = true;
                        }
                        break;
                    }
                    case 1: {
                        if (this.hitPoints >= 5) {
                            fullReset = targetUnit == null ? true : isIdleAndReady(targetUnit);
                            triggered = fullReset;
                            this.hitPoints = 0;
                        }
                        break;
                    }
                    case 2: {
                        proxy = targetUnit;
                        int pendingMask = this.levelParams[10];
                        // Because && short-circuits, the mask flags are read and cleared only when
                        // the overlap test passes.
                        if (Tools.overlaps(proxy.bounds, this.bounds) && clearPendingFlags(pendingMask, true)) {
                            triggered = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (triggered) {
                    // With extra flag 32 and no pending player action, firing is deferred to state
                    // 1, which fires once the player has one.
                    boolean hasPlayerPending = hasExtraFlag(32) && !playerUnit.hasPendingAction();
                    if (!hasPlayerPending) {
                        handleEvent(1004, 0, 0, 0, this);
                    } else {
                        this.tryStep(1);
                    }
                }
                break;
            }
            case 1: {
                if (playerUnit.hasPendingAction()) {
                    handleEvent(1004, 0, 0, 0, this);
                }
                break;
            }
            // Re-arms only after the watched unit has left this trigger's bounds, so one visit
            // fires once.
            case 2: {
                proxy = targetUnit;
                if (!Tools.overlaps(proxy.bounds, this.bounds)) {
                    this.tryStep(0);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Decides whether a unit counts as ready for trigger kind 1; units of type 17 use a different
     * rule from the rest.
     */
    private static boolean isIdleAndReady(Unit unit) {
        if (unit.type == 17) {
            Unit saved = unit;
            saved.getNeighbours();
            int nearbyCount = 0;
            // The scan stops at the first null, so allUnits is expected to hold its units at the
            // front.
            for (int i = 0; i < allUnits.length && allUnits[i] != null; i++) {
                Unit other = allUnits[i];
                if (other.isAlive()) {
                    Unit check = other;
                    // Units with flag 0x1000 or 0x20 are skipped, so only living, in-combat units
                    // inside the bounds block readiness.
                    if (!check.hasFlag(0x1000) && !check.hasFlag(0x20) && check.isInCombat()) {
                        if (Tools.contains(check.posX, check.posY, saved.bounds)) {
                            ++nearbyCount;
                        }
                    }
                }
            }
            return nearbyCount == 0;
        }
        // Any other unit is ready if it has flag 0x1000, is alive and not in combat, or has flag
        // 0x20.
        if (unit.hasFlag(0x1000)) return true;
        if (unit.isAlive() && !unit.isInCombat()) return true;
        if (unit.hasFlag(0x20)) return true;
        return false;
    }

    public final boolean handleCommand(int evtType, int data) {
        switch (evtType) {
            case -1:
            case -2: {
                if (this.children[0] == null) {
                    if (this.levelParams[8] > 0) {
                        this.children[0] = findById(this.levelParams[8], false);
                    } else {
                        this.children[0] = Game.robot;
                    }
                }
                if (this.levelParams[3] == 1) {
                    this.addFlag(32768);
                }
                // The listed subtypes get extra flag 1 and flag 32768, so after firing in event
                // 1004 they re-arm to state 0 instead of being removed.
                int subType = this.levelParams[10];
                if (subType == 70 || subType == 57 || subType == 46 || subType == 41 || subType == 42 || subType == 15) {
                    this.addExtraFlag(1);
                    this.addFlag(32768);
                }
                // Subtype 41 is forced to trigger kind 4, the point-inside test.
                if (this.levelParams[10] == 41) {
                    this.levelParams[3] = 4;
                }
                return true;
            }
            case 1004: {
                Unit evtSender;
                // The receiver is looked up in the second list for subtype 99. Otherwise it is the
                // player when levelParams[9] is 0 or less, or found by id. If the lookup gives
                // null it falls back to the watched unit.
                if (this.levelParams[10] == 99) {
                    evtSender = findInSecondList(this.levelParams[9]);
                } else {
                    evtSender = this.levelParams[9] <= 0 ? playerUnit : findById(this.levelParams[9], false);
                }
                if (evtSender == null) {
                    evtSender = this.children[0];
                }
                // levelParams[10] is forwarded as the event code, with [11] to [13] as its
                // arguments.
                evtSender.handleEvent(this.levelParams[10], this.levelParams[11], this.levelParams[12], this.levelParams[13], this);
                if (hasExtraFlag(1)) {
                    this.tryStep(0);
                } else {
                    World.remove(this);
                }
                return true;
            }
            case 0: {
                boolean hasPending;
                if (hasExtraFlag(64)) {
                    hasPending = playerUnit.stats[34] == Game.stageCount - 1;
                } else hasPending = false;
                if (hasPending) {
                    World.remove(this);
                    return true;
                }
                switch (this.frameStep) {
                    case 0: {
                        boolean triggered = false;
                        Unit targetUnit = this.children[0];
                        Unit proxy;
                        switch (this.levelParams[3]) {
                            case 0: {
                                // In level mode 2 with no watched unit, camera overlap stands in
                                // for the target overlap test.
                                if (Game.levelModes[Game.levelIndex] == 2 && targetUnit == null) {
                                    if (Tools.overlaps(Game.cameraBounds, this.bounds)) {
                                        triggered = true;
                                    }
                                } else {
                                    proxy = targetUnit;
                                    if (proxy != null && Tools.overlaps(proxy.bounds, this.bounds)) {
                                        triggered = true;
                                    }
                                }
                                break;
                            }
                            case 5: {
                                if (Tools.overlaps(Game.cameraBounds, this.bounds)) {
                                    triggered = true;
                                }
                                break;
                            }
                            case 1: {
                                if (this.hitPoints >= 5) {
                                    triggered = targetUnit == null || isIdleAndReady(targetUnit);
                                    this.hitPoints = 0;
                                }
                                break;
                            }
                            // Tests the watched unit's position point rather than its box, and
                            // reads targetUnit without a null check.
                            case 4: {
                                int refX = targetUnit.posX;
                                int refY = targetUnit.posY;
                                triggered = Tools.contains(refX, refY, this.bounds);
                                break;
                            }
                            default:
                                break;
                        }
                        if (triggered) {
                            boolean hasPlayerPending = hasExtraFlag(32) && !playerUnit.hasPendingAction();
                            if (!hasPlayerPending) {
                                handleEvent(1004, 0, 0, 0, this);
                            } else {
                                this.tryStep(1);
                            }
                        }
                        return true;
                    }
                    case 1: {
                        if (playerUnit.hasPendingAction()) {
                            handleEvent(1004, 0, 0, 0, this);
                        }
                        return true;
                    }
                    default: return true;
                }
            }
            case 3:
            case 4: {
                // Only data 32 is handled. The sign of levelParams[11] combined with the event
                // type chooses the slot: for example, a positive offset with event 3 gives slot 2,
                // and with event 4 gives 0.
                if (data == 32) {
                    int centerOffset = this.levelParams[11];
                    boolean isMirrored = (centerOffset > 0 && evtType == 3) || (centerOffset < 0 && evtType == 4);
                    int logicalSlot = isMirrored ? 2 : 0;
                    int levelType = this.levelParams[10];
                    if (levelType == 41) {
                        Unit obj3;
                        // Steps to state 3 each type-5 unit that overlaps the focus unit, has
                        // animation 0 to 3 and shares this unit's health value in levelParams[8].
                        // Units already showing the chosen slot or already in state 1 are skipped.
                        for (int i = 0; i < activeSprites2.length && (obj3 = activeSprites2[i]) != null; i++) {
                            if (obj3.type != 5) continue;
                            Unit dstUnit = Game.focusUnit;
                            boolean inBounds = dstUnit != null && Tools.overlaps(obj3.bounds, dstUnit.bounds);
                            if (!inBounds) continue;
                            boolean inSingleZone = obj3.sprite.getAnimation() >= 0 && obj3.sprite.getAnimation() <= 3;
                            if (!inSingleZone || obj3.levelParams[8] != this.health) continue;
                            if (obj3.sprite.getAnimation() == logicalSlot) continue;
                            if (obj3.frameStep == 1) continue;
                            obj3.tryStep(3);
                        }
                    }
                }
                return true;
            }
            default: return true;
        }
    }

    final boolean handleMoveTarget(int evtType) {
        if (evtType == -1 || evtType == -2) {
            // Unlike the other handlers, there is no robot fallback, so either link may stay null
            // when its id is not positive.
            if (this.children[0] == null && this.levelParams[8] > 0) {
                this.children[0] = findById(this.levelParams[8], false);
            }
            if (this.children[1] == null && this.levelParams[9] > 0) {
                this.children[1] = findById(this.levelParams[9], false);
            }
            return true;
        }
        if (evtType == 2) {
            return true;
        }
        if (evtType != 0) {
            return true;
        }
        Unit robot = Game.robot;
        Unit playerSpawn = this.children[0];
        Unit targetUnit = this.children[1];
        switch (this.frameStep) {
            case 0: {
                if (Tools.overlaps(Game.robot.bounds, this.bounds)) {
                    if (Util.isKeyDown(6)) {
                        this.promptVisible = false;
                        lastIndex = 0;
                        boolean isFacingRight = playerSpawn.isFacingRight();
                        // Coordinates snap to a grid of 11: facing right, the right edge is
                        // rounded down and one cell is added, so 50 gives 55; facing left, 50
                        // gives 44. The bottom 100 gives y 98.
                        int spawnBaseX = isFacingRight
                                ? playerSpawn.bounds[2] / 11 * 11 + 11
                                : playerSpawn.bounds[0] / 11 * 11;
                        int spawnBaseY = playerSpawn.bounds[3] / 11 * 11 - 1;
                        // Extra flag 64 only places the robot and updates targeting; otherwise the
                        // robot is turned to face away from the spawn unit and pushed 2048
                        // outward. The camera is then moved above the spawn point and transition
                        // 28 starts.
                        if (hasExtraFlag(64)) {
                            robot.setPosition(spawnBaseX, spawnBaseY);
                            updateTargeting(robot, 0);
                        } else {
                            robot.tryMoveTo(524288, 0);
                            robot.prepareAttack();
                            if (isFacingRight) {
                                robot.removeFlag(1);
                            } else {
                                robot.addFlag(1);
                            }
                            robot.setPosition(spawnBaseX, spawnBaseY);
                            robot.moveDX = isFacingRight ? 2048 : -2048;
                            Game.moveCamera(spawnBaseX - ScreenLayout.HALF_WIDTH,
                                    spawnBaseY - ScreenLayout.HALF_HEIGHT - (ScreenLayout.HALF_HEIGHT >> 1),
                                    -1, 3, 2);
                            Game.startTransition(28);
                        }
                        // After the move, the spawn unit goes to state 1, and the linked units go
                        // to states 5 and 4.
                        playerSpawn.tryStep(1);
                        if (targetUnit != null) {
                            targetUnit.tryStep(5);
                        }
                        if (playerSpawn.children[1] != null) {
                            playerSpawn.children[1].tryStep(4);
                        }
                        Director.resetCamera();
                        Director.resetInput();
                    } else {
                        this.promptVisible = true;
                    }
                } else {
                    this.promptVisible = false;
                }
                break;
            }
            case 1: {
                // Waits until the robot leaves state 7, then re-arms and moves the second link to
                // state 5 unless it is already in state 6.
                if (robot.frameStep != 7) {
                    this.tryStep(0);
                    if (this.children[1] != null && this.children[1].frameStep != 6) {
                        this.children[1].tryStep(5);
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    public final boolean handleTargetAction(int evtType) {
        if (evtType == -1) {
            if (this.children[0] == null) {
                if (this.levelParams[8] > 0) {
                    this.children[0] = findById(this.levelParams[8], false);
                } else {
                    this.children[0] = Game.robot;
                }
            }
            return true;
        }
        if (evtType == 2) {
            switch (this.frameStep) {
                case 1: {
                    // The combined test reduces to extra flag 64 alone, which makes the director
                    // flash.
                    boolean hasPending = hasExtraFlag(64) || hasExtraFlag(128);
                    if (!hasPending || !hasExtraFlag(64)) break;
                    Director.flash();
                    break;
                }
                default:
                    break;
            }
            return true;
        }
        if (evtType == 0) {
            Unit targetUnit = this.children[0];
            switch (this.frameStep) {
                case 0: {
                    boolean triggered = false;
                    if (Tools.overlaps(targetUnit.bounds, this.bounds)) {
                        triggered = true;
                    }
                    if (triggered) {
                        this.tryStep(1);
                    }
                    break;
                }
                case 1: {
                    int pendingMask = this.levelParams[10];
                    boolean hasPlayerPending = hasExtraFlag(32) && !targetUnit.hasPendingAction();
                    // The mask is read without clearing; the trigger is blocked if none of its
                    // flags is set, or if extra flag 32 is on and the watched unit has no pending
                    // action.
                    boolean hasConditions = pendingMask != 0 && !clearPendingFlags(pendingMask, false);
                    if (!hasPlayerPending & !hasConditions) {
                        handleEvent(1004, 0, 0, 0, this);
                    } else {
                        if (hasExtraFlag(64) || hasExtraFlag(128)) {
                            if (hasExtraFlag(64)) {
                                Director.flash();
                            }
                            Unit self = this;
                            // The satellite's slot in children comes from type property 6; it is
                            // placed 30 units above the top of the watched unit and advanced one
                            // turn.
                            int slot = Tools.typeProperty(self.type, 6);
                            Unit satellite = self.children[slot];
                            if (satellite != null) {
                                satellite.setPosition(this.children[0].posX, this.children[0].bounds[1] - 30);
                                satellite.advanceTurn();
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    // Reduces to: re-arm when extra flag 256 is set or the watched unit no longer
                    // overlaps.
                    if (!hasExtraFlag(256) && !Tools.overlaps(targetUnit.bounds, this.bounds) || hasExtraFlag(256)) {
                        this.tryStep(0);
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
        if (evtType == 1004) {
            // A positive levelParams[9] is looked up in the second list and hit; when no unit is
            // found there, the same id is loaded as a level, using the same extra-flag meanings as
            // in handleEvent2.
            if (this.levelParams[9] > 0) {
                Unit target = findInSecondList(this.levelParams[9]);
                if (target != null) {
                    target.onHitBy(this);
                } else {
                    boolean noOverrides = hasExtraFlag(2);
                    if (hasExtraFlag(1)) {
                        Game.clearState();
                    }
                    boolean noEvents = hasExtraFlag(4);
                    boolean noMonsters = hasExtraFlag(8);
                    Game.loadLevel(Game.levelForId(this.levelParams[9]), noOverrides, noEvents, noMonsters);
                }
            }
            if (hasExtraFlag(16)) {
                this.tryStep(2);
            } else {
                World.remove(this);
            }
            return true;
        }
        return true;
    }

    public final boolean handleRecovery(int evtType) {
        boolean allReady;
        if (evtType == 0) {
            // Kind 1 is ready when every id in levelParams[8] to [10] is -1, matches no unit, or
            // matches a unit with flag 0x1000; any other kind is ready at once.
            switch (this.levelParams[3]) {
                case 1: {
                    allReady = true;
                    int slotIdx = 8;
                    while (slotIdx < 11) {
                        if (this.levelParams[slotIdx] != -1) {
                            Unit slotUnit = findById(this.levelParams[slotIdx], false);
                            Unit slotUnit2 = slotUnit;
                            if (slotUnit2 != null && !slotUnit2.hasFlag(0x1000)) {
                                allReady = false;
                                break;
                            }
                        }
                        ++slotIdx;
                    }
                    break;
                }
                default: {
                    allReady = true;
                }
            }
            // Once ready, the unit removes itself and then triggers spawn slot 12.
            if (allReady) {
                World.remove(this);
                triggerSpawnSlot(12);
            }
        } else if (evtType == 3 || evtType == 4) {
            if (this.levelParams[3] == 1) {
                this.addFlag(32768);
                int slotIdx = 8;
                while (slotIdx < 11) {
                    Unit slotUnit3;
                    // Kind 1 units on events 3 or 4 mark as dead each linked unit that has flag 32
                    // but not flag 0x1000.
                    if (this.levelParams[slotIdx] != -1 && (slotUnit3 = findById(this.levelParams[slotIdx], false)) != null && !slotUnit3.hasFlag(0x1000) && slotUnit3.hasFlag(32)) {
                        slotUnit3.markDead();
                    }
                    ++slotIdx;
                }
            }
        }
        return true;
    }

}
