/**
 * Represents one game entity and, through its static fields, the shared world state: per-type
 * linked lists, packed active-slot arrays, the player reference, global toggles and save buffers.
 * handleEvent is the central dispatcher: it turns numeric event codes into flag changes,
 * turn-speed changes, spawns or focus moves, and it also forwards any code of 1000 or more to
 * ActorUpdater.dispatchEvent. Trigger units chain through levelParams: onHitBy fires a configured
 * event on a delegate, then notifyNearby passes the hit on to another unit by id. trySave writes
 * player, focus and global state into byte buffers, and loadGameState reads the stats and score
 * back. The other methods drive projectiles, trails, targeting, line-of-sight checks and drawing,
 * and they read the shared playerUnit and GameWorld.focusUnit.
 */
final class Unit implements GameFlags, ScreenLayout, Renderable {
    static boolean flagged = false;
    static int frameCount;
    /**
     * Heads of the per-type lists that are linked through parent; trySave walks index 1 and index
     * 2, and event 7 walks index 1.
     */
    static Unit[] headsByType = new Unit[4];
    static Unit[] layerTails = new Unit[4];
    static Unit playerUnit;
    /**
     * Scanned from index 0 up to the first null, so live entries must stay packed at the front.
     */
    static Unit[] activeSprites2 = new Unit[25];
    /**
     * Scanned in full with a null check on each slot, so gaps are allowed here, unlike
     * activeSprites2.
     */
    static Unit[] activeSlots = new Unit[25];
    public static boolean globalActive = true;
    static int[] slotValues = new int[25];
    static Unit[] allUnits = new Unit[100];
    static boolean slotFlag = false;
    public static int KIND_JET = 13;
    public static boolean mapFlipped;
    public static boolean triedSound;
    public static boolean avkActive;
    public static boolean pvkActive;
    public static boolean settingsLoaded;
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    public static boolean exitRequested;
    int spriteId;
    Unit parent;           // Next unit in the same list.
    Unit leader;
    int type;
    int health;
    int posX;
    int posY;
    int cooldown;
    int moveDX;
    int moveDY;
    int anchor;
    int extraFlagBits;
    /**
     * Reused per behaviour: on spawned shots indices 0-3 hold box offsets, 4 the kind and 5 the
     * value sent on hit; the player's first 48 entries are saved; updatePath keeps a trail ring
     * from index 12 on.
     */
    int[] stats;
    /**
     * Per-unit trigger configuration; each behaviour reads the indices differently, for example
     * onHitBy treats index 7 as a chained unit id while onTimer treats it as a delay.
     */
    int[] levelParams = null;
    Unit[] children = null;
    int[] bounds;
    int frameStep;
    public int hitPoints;
    public int elapsed;
    Sprite sprite;
    static int[] altCache = null;
    static byte[] byteBuffer;
    private static int[] lastPerLayer = new int[4];
    static boolean bonusFlag = false;
    public static int activeSprites;
    public static boolean music_on = true;
    public static boolean flipped = false;
    public static boolean forceLayer = false;
    public static int lastSeed = -86065491;
    public static long seed = -86065491L;
    public static boolean isTutorial = false;
    /**
     * Equals 1024; events 50 and 69 store arg << 8 here, so whole units are kept scaled by 256.
     */
    public static int maxSpeed = 0x100 << 2;
    static final int[] difficultyLimits = {100, 150, 200};
    static int direction;
    static int inputFlags;
    private static int blockMask;
    public static boolean isSoundOn;
    private static Unit dragEntity;
    static Unit cursorEntity;
    static int costPerTick;
    static int cursorY;
    static int cursorMode;
    public static byte[] buffer;
    public static boolean saveHeader;
    public static boolean saveDone;
    public static boolean isTargetingDone;
    static final int[] lookupTable;
    public static final int[] layoutB;
    public static long frameTimeNs;

    /**
     * Stores the arguments in static fields before dispatching, so the arguments of the latest
     * event stay readable globally after the call returns.
     */
    public final void handleEvent(int event, int arg, int param, int mode, Unit entity) {
        costPerTick = arg;
        cursorY = param;
        cursorMode = mode;
        cursorEntity = entity;
        switch (event) {
            case 14:
                // An arg of -1 stops turning and clears this unit's current extra bits on both the
                // selected unit and itself.
                if (arg == -1) {
                    GameWorld.turnSpeed = 0;
                    GameWorld.selectedUnit.removeExtraFlag(extraFlagBits);
                    prepareAttack();
                    removeExtraFlag(extraFlagBits);
                    if (type == 74) { tryStep(2); }
                } else {
                    // Args 0, 3, 6 and 9 choose the turn direction and extra flag 4 or 2, and a
                    // nonzero param replaces the default magnitude 3; for example arg 3 with param
                    // 5 gives turnSpeed 5 and flag 2.
                    if (arg == 0) {
                        GameWorld.turnSpeed = -3;
                        if (param != 0) { GameWorld.turnSpeed = -param; };
                        addExtraFlag(4);
                    } else if (arg == 3) {
                        GameWorld.turnSpeed = 3;
                        if (param != 0) GameWorld.turnSpeed = param;
                        addExtraFlag(2);
                    } else if (arg == 6) {
                        GameWorld.turnSpeed = 3;
                        if (param != 0) GameWorld.turnSpeed = param;
                        addExtraFlag(4);
                    } else if (arg == 9) {
                        GameWorld.turnSpeed = -3;
                        if (param != 0) GameWorld.turnSpeed = -param;
                        addExtraFlag(2);
                    }
                    // Runs for every arg other than -1, including args that matched none of the
                    // four directions.
                    if (mode == 1) addExtraFlag(8);
                    else removeExtraFlag(8);
                }
                break;
            case 15:
                ActorUpdater.dispatchEvent(playerUnit, 1012, 0, 0);
                break;
            case 20:
                playerUnit.addExtraFlag(32);
                break;
            case 2: removeFlag(32); break;
            case 3: addFlag(32); break;
            case 4: ActorUpdater.dispatchEvent(this, 1029, -1, -1); break;
            case 5: ActorUpdater.dispatchEvent(this, 1022, -1, -1); break;
            case 7: {
                Unit next;
                for (Unit unit = headsByType[1]; unit != null; unit = next) {
                    // Next is read before the handler runs, so the walk continues even if the
                    // handler relinks this unit.
                    next = unit.parent;
                    // Only idle type-1 units at frameStep 6 qualify; event 4 on each of them
                    // dispatches 1029.
                    if (!unit.hasFlag(32) && !unit.hasFlag(4096) && unit.type == 1 && unit.frameStep == 6) {
                        unit.handleEvent(4, arg, param, mode, entity);
                    }
                }
                break;
            }

            case 41: ActorUpdater.dispatchEvent(playerUnit, 1014, arg << 8, 0); break;
            case 42: ActorUpdater.dispatchEvent(playerUnit, 1019, arg << 8, 0); break;
            case 45: Unit child;
                // Stops at the first empty slot, so this matches the packed layout of
                // activeSprites2.
                for (int i = 0; i<activeSprites2.length && (child = activeSprites2[i]) != null; i++) {
                    if (child.type==11 || child.type==37 || child.type==36 || child.type==77) {
                        child.cooldown = 100;
                        // 256<<8 equals 1<<16, the same call that event 100 makes with arg 1 and
                        // param 114.
                        child.tryMoveTo(256<<8, 114);
                    }
                }
                break;

            case 46: ActorUpdater.dispatchEvent(playerUnit, 1020, arg << 8, 0); break;
            case 71: break;
            // A nonzero param clears the selection first; mode bit 0 picks local space and bit 1
            // protection; the arg entity is focused after the levelParams[9] entity.
            case 8: boolean toFocus = param!=0;
                    boolean localSpace = (mode&1)!=0;
                    if (toFocus) GameWorld.clearSelection();
                    boolean protect = (mode&2)!=0;
                    GameWorld.focusOn(GameWorld.findEntity(levelParams[9]), localSpace, protect, true);
                    GameWorld.focusOn(GameWorld.findEntity(arg), localSpace, protect, true);
                    break;
            // Switching music_on back on also resets activeSprites to 0.
            case 49: music_on = !music_on; if (music_on) activeSprites = 0; break;
            case 50: flipped = !flipped; maxSpeed = arg << 8;
                break;
            case 51:
                lastSeed = arg;
                // param 1 scales maxSpeed, param 0 scales and negates it, and any other param
                // leaves it unchanged.
                if (param == 1) { maxSpeed = ByteIO.scale(maxSpeed); }
                if (param == 0) { maxSpeed = -ByteIO.scale(maxSpeed); }
                break;
            case 52: isTutorial = !isTutorial;
                break;
            // Sound counts as on only when arg is exactly 1; turning it off moves the player as
            // event 100 would with arg 1 and param 0.
            case 101: isSoundOn = arg == 1; if (!isSoundOn) playerUnit.tryMoveTo(1<<16, 0); break;
            case 58: {
                // Marker stats: 0 holds arg, 2 an expiry ten ticks after now, 3 param; flag 768
                // sets bits 256 and 512.
                Unit marker = spawnFromPool(-13, 0, 0, 0, 0, GameWorld.animations[8]);
                marker.stats[0] = arg;
                marker.stats[1] = 0;
                GameWorld.animations[75].setValue(GameWorld.lookupValue(1 + GameWorld.levelIndex, arg));
                marker.stats[2] = GameMap.getTime() + 10;
                marker.stats[3] = param;
                marker.addFlag(768);
                marker.tryStep(1);
                marker.cooldown = 1001;
                break;
            }
            case 64:
                GameWorld.transitionPending = true;
                GameWorld.transitionTarget = arg;
                GameWorld.startTransition(0, 1 + GameWorld.levelIndex, param, mode);
                break;
            case 65: if (!forceLayer) break; break;
            case 66: tryMoveTo(256<<8, 114); break;
            case 69:
                if (arg == 1) {
                    playerUnit.tryMoveTo(1<<16,0);
                } else if (arg==0) {
                    // 8<<16 matches event 100 with arg 8; this branch also toggles music_on and
                    // sets maxSpeed from param, like event 49 together with event 50.
                    playerUnit.tryMoveTo(8<<16,0);
                    music_on = !music_on;
                    maxSpeed = param << 8;
                    if (music_on) { activeSprites = 0; }
                }
                break;
            case 70: applyFlags(128); break;
            case 99: onHitBy(this); break;
            case 100:
                // A negative param means a plain step, and the break skips the facing check below.
                if (param < 0) { tryStep(arg); break; }
                else tryMoveTo(arg << 16, param);
                // Only the pair arg 8, param 26 also clears flag 1 on the focus unit when it faces
                // right.
                if (arg == 8 && param == 26 && GameWorld.focusUnit.isFacingRight()) GameWorld.focusUnit.removeFlag(1);
                break;
            case 13:
                GameWorld.applyFlagToAll(32);
                break;
            case 1:
                clearTargets();
                break;
        }
        // Runs after the switch whatever happened inside it, so codes such as 1004 from
        // notifyNearby reach ActorUpdater.
        if (event >= 1000) ActorUpdater.dispatchEvent(this, event, -1, -1);
    }

    private void onHitBy(Unit entity) {
        // Flag 4096 marks a trigger that has already fired; bit 1 of levelParams[1] makes it fire
        // only once.
        if (!hasFlag(4096)) {
            int delegateId = levelParams[2];
            // An id of -1, or an id that finds no unit, falls back to the hitting entity as the
            // receiver.
            Unit delegate = delegateId == -1 ? null : findById(delegateId, false);
            if (delegate == null) delegate = entity;
            delegate.handleEvent(levelParams[3], levelParams[4], levelParams[5], levelParams[6], entity);
            if ((levelParams[1] & 1) != 0) addFlag(4096);
        }
        // The chained notification runs even when this trigger has already fired.
        notifyNearby(entity, levelParams[7]);
    }

    private static void notifyNearby(Unit target, int nearbyId) {
        // Ids of zero or below mean no chained target.
        if (nearbyId <= 0) return;
        // Units found in the second list are triggers themselves, so the hit recurses through
        // onHitBy.
        Unit inst = findInSecondList(nearbyId);
        if (inst != null) {
            inst.onHitBy(target);
        } else {
            Unit unit = findById(nearbyId, false);
            if (unit != null) {
                if (unit.type == 2) {
                    unit.handleEvent(1004, 0, 0, 0, target);
                } else if (unit.type == 3 && unit.hasExtraFlag(1)) {
                    if (unit.hasFlag(32)) unit.markDead();
                    else unit.addFlag(32);
                } else {
                    Unit dataUnit = GameWorld.findEntity(nearbyId);
                    GameWorld.queueSpawn(dataUnit);
                }
            }
        }
    }

    /**
     * Always returns true; only n 0 on a unit without flag 4096 writes anything.
     */
    final boolean trySave(int n) {
        switch (n) {
            case -2: break;
            case -1: break;
            default:
                if (!hasFlag(4096)) {
                    switch (n) {
                        case 0:
                            // In level 1 the save needs flag 32 to be clear; in other levels it
                            // needs this unit's bounds to overlap the focus unit.
                            if (((GameWorld.levelIndex == 1) ? !hasFlag(32) : (MathHelper.rectsOverlap(bounds, GameWorld.focusUnit.bounds)))) {
                                saveHeader = true;
                                saveDone = true;
                                // Header of 2-byte shorts at offsets 0-10: health, focus position,
                                // focus cooldown, chained id and facing.
                                ByteIO.writeShort(buffer, 0, (short) health);
                                ByteIO.writeShort(buffer, 2, (short) GameWorld.focusUnit.posX);
                                ByteIO.writeShort(buffer, 4, (short) GameWorld.focusUnit.posY);
                                ByteIO.writeShort(buffer, 6, (short) GameWorld.focusUnit.cooldown);
                                ByteIO.writeShort(buffer, 8, (short) levelParams[7]);
                                ByteIO.writeShort(buffer, 10, (short) (GameWorld.focusUnit.hasFlag(1) ? 1 : 0));
                                // Level type 2 adds the global toggles as shorts at offsets 27-43;
                                // seed is cut to its low 16 bits.
                                if (GameWorld.levelTypes[GameWorld.levelIndex] == 2) {
                                    ByteIO.writeShort(buffer, 27, (short) (bonusFlag ? 1 : 0));
                                    ByteIO.writeShort(buffer, 29, (short) activeSprites);
                                    ByteIO.writeShort(buffer, 31, (short) (music_on ? 1 : 0));
                                    ByteIO.writeShort(buffer, 33, (short) (flipped ? 1 : 0));
                                    ByteIO.writeShort(buffer, 35, (short) (forceLayer ? 1 : 0));
                                    ByteIO.writeShort(buffer, 37, (short) lastSeed);
                                    ByteIO.writeShort(buffer, 39, (short) (int) seed);
                                    ByteIO.writeShort(buffer, 41, (short) (isTutorial ? 1 : 0));
                                    ByteIO.writeShort(buffer, 43, (short) maxSpeed);
                                }
                                ActorUpdater.removeFromWorld(this);
                                // The head is read before flushState and before the unit writes
                                // below.
                                Unit unit = headsByType[1];
                                GameWorld.flushState();
                                // Player block: 48 stats, then the global counters from offset 192.
                                for (int j = 0; j < 48; j++) ByteIO.writeInt(GameWorld.saveBuffer, j << 2, playerUnit.stats[j]);
                                // Offset 192 is where the 48 four-byte stats end.
                                ByteIO.writeInt(GameWorld.saveBuffer, 192, playerUnit.anchor);
                                ByteIO.writeInt(GameWorld.saveBuffer, 196, playerUnit.extraFlagBits);
                                ByteIO.writeInt(GameWorld.saveBuffer, 200, inputFlags);
                                ByteIO.writeInt(GameWorld.saveBuffer, 204, blockMask);
                                ByteIO.writeInt(GameWorld.saveBuffer, 208, (int) GameWorld.gameTime);
                                ByteIO.writeShort(GameWorld.saveBuffer, 212, (short) GameWorld.score);
                                for (; unit != null; unit = unit.parent) {
                                    // Units are saved if alive and not the focus unit; the
                                    // selected unit is always saved, whatever its health.
                                    if ((unit.health > 0 && unit != GameWorld.focusUnit) || unit == GameWorld.selectedUnit)
                                        GameWorld.saveUnit(unit);
                                }
                                unit = headsByType[2];
                                GameWorld.beginSave();
                                if (unit != null) {
                                    for (; unit != null; unit = unit.parent) {
                                        if ((unit.health > 0 && unit != GameWorld.focusUnit) || unit == GameWorld.selectedUnit)
                                            GameWorld.saveUnitExtra(unit);
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Uses the layout trySave writes: stats at 4-byte steps from offset 0 and score as a short at
     * 212.
     */
    public static void loadGameState() {
        for (int i = 0; i < 48; i++) {
            playerUnit.stats[i] = ByteIO.readInt(GameWorld.saveBuffer, i << 2);
        }
        GameWorld.score = ByteIO.readShort(GameWorld.saveBuffer, 212);
    }

    final boolean onTimer(int timerId, int kind) {
        int sprFrame = sprite.getFrameIndex();
        switch (timerId) {
            // For kind 1 or 3 the result reports whether the countdown in property2 has reached
            // zero; every other case returns true.
            case 1: if (kind == 1 || kind == 3) { return getProperty2() <= 0; } break;
            case 2: switch (frameStep) {
                // At frameStep 0 or 2 the sprite steps back one frame.
                case 0: clearAndSet(sprFrame - 1);
                    break;
                case 1:
                case 3:
                    setProperty2(ScreenLayout.tileSize);
                    int newFrame = sprite.getFrameIndex();
                    if (frameStep == 1) {
                        // Only frameStep 1 notifies: levelParams[8] when the frame equals
                        // levelParams[3], otherwise levelParams[9].
                        if (newFrame == levelParams[3]) notifyNearby(this, levelParams[8]);
                        else notifyNearby(this, levelParams[9]);
                    }
                    // Steps back one frame within a group of four with wraparound: frame 9 gives
                    // 8, and frame 8 gives 11.
                    setTarget(((newFrame / 4) << 2) + ((newFrame % 4 + 3) % 4), newFrame == levelParams[3] ? 2 : 0);
                    break;
                case 2: clearAndSet(sprFrame - 1); break;
            } break;
            // Counts property2 down and holds it at zero.
            case 0: if (getProperty2() > 0) setProperty2(getProperty2()-1);
                switch (frameStep) {
                    // A negative levelParams[7] turns the timeout off; a value of 3 steps after
                    // elapsed reaches 3000.
                    case 2: if (sprFrame != levelParams[3] && levelParams[7] >= 0 && elapsed >= levelParams[7] * 1000) {
                                tryStep(1);
                        } break;
                    case 1: case 3: cancelPendingMove(); break;
                }
                break;
            case 1002: tryStep(1);
                break;
            // Resolves the linked unit once and caches it; children must already be allocated.
            case -1: if (children[0] == null) children[0] = Unit.findById(levelParams[6], false);
                addFlag(32768); break;
        }
        return true;
    }

    public final boolean processEvent(int n, int flags) {
        switch (n) {
            case -1:
            case -2: addFlag(32768); break;
            case 4: if ((flags & 32) != 0 && levelParams[10] != 0) tryStep(1); break;
        }
        // Only n 0 advances the frameStep machine: 1 goes to 0 after levelParams[10], 2 goes to 4
        // after levelParams[7], and 4 goes straight to 0.
        if (n != 0) return true;
        switch (frameStep) {
            case 1: if (elapsed >= levelParams[10]) { tryStep(0); } break;
            case 2: if (elapsed >= levelParams[7]) { tryStep(4); } break;
            case 4: tryStep(0); break;
        }
        return true;
    }

    public final Unit spawnEffect(int targetSpriteIndex, int yOffset, int cameraX, int cameraY, int bearing) {
        // The offset is projected along the bearing, and the shift right by 8 scales the trig
        // product back down.
        int dx = (yOffset * ByteIO.cos(bearing)) >> 8;
        int dy = (yOffset * ByteIO.sin(bearing)) >> 8;
        // Animation 13 by default, 7 for kind 4 and 69 for kind 11.
        int originIndex = 13;
        switch (targetSpriteIndex) {
            case 4: originIndex = 7; break;
            case 11: originIndex = 69; break;
        }
        Unit proj = spawnFromPool(-2, posX, posY, 0, 0, GameWorld.animations[originIndex]);
        proj.moveDX = dx;
        proj.moveDY = dy;
        proj.stats[4] = targetSpriteIndex;
        proj.stats[5] = 100;
        // The default hit box spans -3 to 3 on each axis; kind 4 widens it to -11 to 11.
        proj.stats[0] = -3;
        proj.stats[1] = -3;
        proj.stats[2] = 3;
        proj.stats[3] = 3;
        switch (targetSpriteIndex) {
            case 0: proj.sprite.setFrameMode(1);
                proj.applySpeed(bearing, ByteIO.nextRandom(15));
                if (GameWorld.levelTypes[GameWorld.levelIndex] == 2) {}
                break;
            case 4: proj.clearAndSet(1);
                proj.sprite.setFrameMode(0);
                proj.stats[0] = -11;
                proj.stats[1] = -11;
                proj.stats[2] = 11;
                proj.stats[3] = 11;
                break;
            case 11: proj.applySpeed(bearing, ByteIO.nextRandom(15));
                break;
        }
        // Position is set after sprite and box setup.
        proj.setPosition(cameraX, cameraY);
        return proj;
    }

    /**
     * Picks a frame from the angle, then normalises a negative angle by one full turn before the
     * mirror test.
     */
    private void applySpeed(int 값, int 값1) {
        clearAndSet(wrapOffset(값, 6, 값1));
        if (값 < 0) 값 += ByteIO.fullAngle;
        // Both bounds are exclusive; this method only ever sets flag 1 and never clears it.
        if (값 > ByteIO.flipAngleMin && 값 < ByteIO.flipAngleMax) {
            addFlag(1);
        }
    }

    public final void tryAggro() {
        boolean blocked = isBlocked();
        // Kind 4 shots keep going over blocking terrain; every other kind stops there.
        if (stats[4] != 4) { if (blocked) { return; } }
        if (!hasFlag(1024)) { advanceTurn(); }
        boolean inFov = false;
        if (MathHelper.rectsOverlap(bounds, playerUnit.bounds)) inFov = true;
        // Overlapping the player sends event 1003 with stats[5], and flag 4096 then marks the shot
        // as spent.
        if (inFov) {
            playerUnit.handleEvent(1003, stats[5], 0, 0, this);
            prepareAttack();
            addFlag(4096);
        }
    }

    private boolean isBlocked() {
        boolean blocked = false;
        int centerX = getCenterX();
        int centerY = getCenterY();
        // With a focus-unit weapon of 0 both box corners are tested; otherwise only the centre; a
        // terrain value of 20 or more blocks.
        if (GameWorld.focusUnit.stats[35] == 0) {
            if (terrainAt(bounds[0], bounds[1]) >= 20 || terrainAt(bounds[2], bounds[3]) >= 20) blocked = true;
        } else if (terrainAt(centerX, centerY) >= 20) blocked = true;
        if (blocked) {
            removeFlag(16384);
        }
        return blocked;
    }

    private int pickFrame(int fallback) {
        // Weapon 1 maps to frame 5, weapon 3 to frame 12, and anything else to the fallback.
        int weaponType = Unit.this.stats[35];
        if (weaponType == 1) return 5;
        else if (weaponType == 3) return 12;
        return fallback;
    }

    private Unit spawnProjectile(int cameraX, int cameraY, int jitterBase, int jitterSpread) {
        int animIndex = 0;
        switch (Unit.this.stats[35]) {
            case 1: animIndex = 4; break;
        }
        // A vector of length 8192 at an angle that makeRange builds from base minus spread to base
        // plus spread.
        int[] vel = LineMath.vectorFromAngle(1 << 13, ByteIO.makeRange(jitterBase - jitterSpread, jitterBase + jitterSpread));
        int velX = vel[0];
        int velY = vel[1];
        Unit shot = spawnFromPool(-8, cameraX, cameraY, 0, 0, GameWorld.animations[13]);
        shot.stats[4] = -8;
        shot.stats[5] = 200;
        // Only the player's shots carry the value 200; shots from other units carry 0.
        if (Unit.this != playerUnit) shot.stats[5] = 0;
        shot.stats[7] = animIndex;
        // Mirrors the horizontal velocity by the player's facing, even when another unit fires.
        if (playerUnit.isFacingRight()) { shot.moveDX = -velX; shot.moveDY = velY; }
        else { shot.moveDX = velX; shot.moveDY = velY; }
        // pickTarget later sets a shot's cooldown to the player's plus 1.
        shot.cooldown = playerUnit.cooldown - 1;
        return shot;
    }

    public final void updatePath() {
        Unit self = this;
        int heading = ByteIO.toDegrees(LineMath.arctan(self.moveDX, self.moveDY));
        // Headings above 180 are mirrored and flagged with 2, so the frames cover 0-180 degrees in
        // steps of 15, rounded; for example 200 becomes 160, which is 10 with remainder 10, so
        // frame 11 + 6 = 17.
        if (heading > (360 >> 1)) { self.addFlag(2); heading = (360 - heading); }
        else { self.removeFlag(2); }
        int frameIdx = heading / 15;
        if (heading % 15 > 7) frameIdx++;
        self.clearAndSet(frameIdx + 6);

        // Trail ring buffer: stats[12] is the write index, stats[13] the ring length, entries start at stats[14].
        int last = (stats[12] - 14 - 2 + stats[13]) % stats[13] + 14;
        // When the previous pair is set, a midpoint pair is written first, which doubles the trail
        // density.
        if (stats[last] != -1) {
            stats[stats[12]++] = ((bounds[0] + stats[last]) >> 1);
            stats[stats[12]++] = ((bounds[1] + stats[last + 1]) >> 1);
            stats[12] = (stats[12] - 14) % stats[13] + 14;
        }
        stats[stats[12]++] = bounds[0];
        stats[stats[12]++] = bounds[1];
        stats[12] = (stats[12] - 14) % stats[13] + 14;
        advanceTurn();
        if (hitPoints == 7) { prepareAttack(); }
        // The range is passed squared: 80*80 = 6400.
        if (hitPoints >= 7 && tryMoveWithinRange(stats[10], stats[11], 80 * 80)) {
            isTargetingDone = true;
            // Casters that can be attacked get event 1002 with their linked count; the others
            // spawn a marker.
            for (int i = 0; i < activeSlots.length; i++) {
                Unit child = activeSlots[i];
                if (child != null && child.isCaster()) {
                    if (child != null && child.isAttackable()) child.handleEvent(1002, child.getLinkedCount(), 0, 0, this);
                    else spawnMarker();
                }
            }
            ActorUpdater.removeFromWorld(this);
        }
    }

    public final void pickTarget() {
        cooldown = playerUnit.cooldown + 1;
        boolean hit = false;
        Unit hitEnt = null;
        Unit entity;
        // Candidates that are already flagged 1024 or do not overlap are marked 1024 and skipped
        // from then on.
        for (int i = 0; i < activeSprites2.length && (entity = activeSprites2[i]) != null; i++) {
            if (entity.isAttackable() && entity.isInCombat()) {
                if (!entity.hasFlag(1024) && entity.overlapsBounds()) {
                    // Kind -8 shots hit any candidate without the rectangle test.
                    if (MathHelper.rectsOverlap(bounds, entity.bounds) || type == -8) hit = true;
                    // When dragEntity is set, only that entity can be hit; the loop then keeps
                    // going with hit already true.
                    if (hit && (dragEntity == null || dragEntity == entity)) { hitEnt = entity; break; }
                } else { entity.addFlag(1024); }
            }
        }
        // Both checks are needed because hit can be true while hitEnt stays null after a
        // dragEntity mismatch.
        if (hit && hitEnt != null) {
            hitEnt.handleEvent(1002, stats[5], 0, 0, this);
            prepareAttack();
            addFlag(4096);
        } else {
            if (isBlocked()) { return; }
            if (!hasFlag(1024)) { advanceTurn(); }
        }
    }

    final void notifyAlarm() {
        // Spawns at the horizontal position and the box's bounds[1] edge.
        spawnFromPool(-7, posX, bounds[1], 0, 0, GameWorld.animations[70]);
    }

    public final boolean tryTouch() {
        if (!hasFlag(4096)) {
            // Sends 1035 and sets anchor bit 0x1000 on every call while overlapping, since flag
            // 4096 is not set here.
            if (playerUnit != null && MathHelper.rectsOverlap(bounds, playerUnit.bounds)) {
                anchor |= 0x1000;
                playerUnit.handleEvent(1035, -1, 1, 0, this);
                return true;
            }
        }
        return true;
    }

    final boolean isInCombat() {
        if (isAlive()) {
            // Units of the listed types are excluded at frameStep 114 or 115; every other type
            // counts as in combat.
            return frameStep != 114 && frameStep != 115;
        }
        return true;
    }

    final boolean isAlive() {
        // True only for the nine listed types.
        if (type != 11 && type != 29 && type != 30 && type != 89 && type != 35 && type != 54 && type != 56 && type != 59 && type != 63) {
            return false;
        }
        return true;
    }

    final boolean isAttackable() {
        // Type 63 is always attackable; the listed states of types 56 and 45 are not; others
        // depend on status bit 2.
        if (type == 56 && frameStep == 1) { return false; }
        if (type == 45 && (frameStep == 4 || sprite.getFrameIndex() == 4)) { return false; }
        if (type == 63) { return true; }
        else return hasStatusBit(2);
    }

    public final int getAttribute() {
        // getAttribute and applyDamage use the same index, so applyDamage overwrites the value
        // rather than subtracting.
        int index = 1 + MathHelper.tableValueA(type, 14);
        return stats[index];
    }

    public final void applyDamage(int amount) {
        int index = 1 + MathHelper.tableValueA(type, 14);
        stats[index] = amount;
    }

    final boolean canReach(int animVariant) {
        Unit focus = GameWorld.focusUnit;
        int cx = getCenterX();
        // Traces from bounds[1]+5 when direction is positive, otherwise from bounds[3]-5.
        int cy = direction > 0 ? bounds[(2 - 1)] + 5 : bounds[3] - 5;
        int tx = focus.getCenterX();
        int ty = focus.getCenterY();
        // Variant 3 fails when the focus centre y is greater than bounds[3].
        if (animVariant == 3 && bounds[3] < ty) return false;
        // cells[0] holds the count; each entry packs x in the high 16 bits and y in the low 16,
        // with the same blocking value of 20 as terrain.
        int[] cells = LineMath.linePoints(cx, cy, tx, ty);
        for (int i = 1; i <= cells[0]; i++) {
            if (GameWorld.cellHeat(cells[i] >> 16, cells[i] & 65535) >= 20) return false;
        }
        return true;
    }

    /**
     * Triples of result, inclusive minimum and exclusive maximum; with {2,0,50, 5,50,120} a
     * distance of 60 returns 5, and -1 means no band matched.
     */
    final int findRegion(int[] bands) {
        int dist = distanceToEntity(GameWorld.focusUnit);
        int n = bands.length / 3;
        for (int i = 0; i < n; i++) {
            if (dist >= bands[i * 3 + 1] && dist < bands[i * 3 + 2]) return bands[i * 3];
        }
        return -1;
    }

    private void drawSprite(int alpha) {
        // Converts the centre position into the top-left corner used for drawing.
        final int drawX = posX - Sprite.halfWidth();
        final int drawY = posY - Sprite.halfHeight();
        if (sprite.getOverlay() != -1) {
            // The overlay layer is restored after drawing so that later draws use the original
            // layer.
            int oldLayer = getMap().getLayer();
            getMap().setLayer(sprite.getOverlay());
            getMap().drawFrame(ByteIO.spriteSheet, sprite.getFrameIndex(), sprite.getPaletteIndex(), drawX, drawY, sprite.transform, 0, 0);
            getMap().setLayer(oldLayer);
        } else {
            getMap().drawFrame(ByteIO.spriteSheet, sprite.getFrameIndex(), sprite.getPaletteIndex(), drawX, drawY, sprite.transform, 0, 0);
        }
    }
}
