/*
 * Unit is a game entity whose per-type handlers (pushable block, two-phase boss, chest) are driven
 * by integer event codes, with -1/-2 initialising, 0 running each update and 1001/1002 taking
 * hits. Handlers branch on the unit's state number in tick and, for the boss, its phase value.
 * Position and bounds live in tX/tY and the styles rectangle, and per-type data lives in
 * properties. Several static scratch arrays (posBuffer, lastPerLayer, layerCounts) are shared by
 * every unit and are overwritten on the next call. Drop spawning feeds static counters that
 * updateEventTimer turns into one Level event about 200 time units later.
 */
import javax.microedition.lcdui.Graphics;

final class Unit implements Renderable, GameFlags, ScreenLayout {
    static int frameCount;
    static Unit[] headsByType = new Unit[4];
    static Unit[] layerTails = new Unit[4];
    static Unit playerUnit;
    static Unit[] activeSprites2 = new Unit[25];
    public static boolean soundEnabled = true;
    static int[] activeTimers = new int[25];
    static Unit[] allUnits = new Unit[100];
    public static int KIND_JET = 13;
    public static int KIND_INFANTRY = 9;
    public static int KIND_BASE = 1;
    public static boolean musicOn2;
    public static boolean isLocked;
    public static boolean downHeld;
    public static boolean isRepairing;
    public static boolean fullscreen;
    public static boolean drawGrid;
    public static boolean attackRight;
    public static boolean autoRun;
    public static boolean autoFire;
    public static boolean isQueued;
    public static boolean isBurning;
    /**
     * X position a pusher block snaps back to when pushing the player would drive it into a tile
     * numbered 12 or higher.
     */
    int homeX;
    Unit OBJ;
    Unit spawnFlag;
    int type;
    int t;
    int tX;
    int tY;
    int r;
    int interactBlock;
    /**
     * Per-type data, read directly at fixed indices (0 to 4, 10, 42) and through slots computed by
     * Util.propertyOffset.
     */
    int[] properties;
    int[] animThreads = null;
    /**
     * Link slots; the boss keeps its latest projectile effect in index 3, and setLink writes the
     * index that Util.linkOffset picks.
     */
    Unit[] baseNode = null;
    /**
     * Bounding rectangle as left, top, right, bottom: centres are taken as (styles[0] + styles[2])
     * >> 1, and it is the rectangle passed to Util.rectsOverlap.
     */
    int[] styles;
    /**
     * Boss phase value; updateBoss switches on 65536 and 131072 and treats 196608 specially for
     * events 7 and 8.
     */
    int phase;
    /**
     * Current state number; every handler switches on it to pick the work for the current state.
     */
    int tick;
    /**
     * Time counter that handlers compare with thresholds such as 1000, 1500 and 3000 and that the
     * boss adds into properties[0]; drawDrops also scales drop spread by it.
     */
    public int ticks2;
    Sprite currentUnit;
    static Unit[][] pool = new Unit[16][];
    /**
     * Return buffer of getPosition, shared by all units, so a caller must copy the values before
     * the next call.
     */
    static int[] posBuffer = new int[4];
    static int[] altCache = null;
    /**
     * Shared scratch: trackShot stores line endpoints here, and it is the output buffer passed to
     * transformBounds.
     */
    static int[] layerCounts = new int[4];
    /**
     * Shared scratch that trackShot fills with the visible screen rectangle in world coordinates.
     */
    private static int[] lastPerLayer = new int[4];
    /**
     * Rectangle around the boss's projectile, widened by 80 on the sides chosen by its
     * interactBlock sign and by the low bit of the boss's properties[2].
     */
    private static int[] markRect = new int[4];
    static boolean dirty;
    /**
     * Health removed from a boss or chest on each hit event.
     */
    static int costPerTick;
    public static byte[] buffer;
    /**
     * Set to t when trackShot places a marker and to 0 when the unit is inactive.
     */
    public static int lastIndex;
    /**
     * Pusher state-1 timer that accumulates Engine.frameDelta; it is static, so all pushers share
     * one timer.
     */
    private static int hoverX;
    /**
     * Updates left before a pusher in state 2 can hit the player again; it is static and shared by
     * every pusher.
     */
    private static int cooldown2;
    /**
     * Number of successful rolls from the latest spawnDrops; drawDrops draws half of it, rounded
     * up.
     */
    public static int buttonCount;
    /**
     * Set only when the latest spawnDrops came from a unit of type 70, making drawDrops show a
     * single animated sprite.
     */
    private static boolean isHovering;
    /**
     * Static event window: the timer runs while eventActive, eventCount counts extra drops in the
     * window and eventState keeps the frame of the first drop.
     */
    private static int eventTimer;
    private static boolean eventActive;
    private static int eventCount;
    private static int eventState;
    /**
     * Chest variant rolled at init; it also sets the coin reward to (entityGroup + 1) * 5, so a
     * value of 2 gives 15.
     */
    private int entityGroup;
    static final int[] lookupTable;

    /**
     * Spends one charge from the slot that Util.propertyOffset(type, 14) selects, e.g. 3 becomes
     * 2, while 0 stays 0; effect 0 is emitted either way.
     */
    final void useCharge(int mode) {
        Unit self = this;
        int slot = 0 + Util.propertyOffset(self.type, 14);
        int charges = self.properties[slot];
        if (charges > 0 && 4 - charges < 4) {
            emitEffect(0);
            int remaining = charges - 1;
            Unit target = this;
            int targetSlot = 0 + Util.propertyOffset(target.type, 14);
            target.properties[targetSlot] = remaining;
        } else {
            emitEffect(0);
        }
        // Property2 only drops while it is positive, so it never goes below zero from here, and
        // state 112 keeps it unchanged.
        if (tick != 112 && getProperty2() > 0) {
            setProperty2(getProperty2() - 1);
        }
    }

    // Places a marker near the cursor when the line from (fromX, fromY) to (toX, toY) crosses a screen edge
    public final Unit trackShot(int fromX, int fromY, int toX, int toY, int reserved1, int reserved2) {
        // An inactive unit clears its link and lastIndex and returns null without testing.
        if (!isInactive()) {
            // Screen rectangle in world coordinates: camera position plus the screen size.
            lastPerLayer[0] = Level.cameraX;
            lastPerLayer[1] = Level.cameraY;
            lastPerLayer[2] = Level.cameraX + GameFlags.screenWidth;
            lastPerLayer[3] = Level.cameraY + GameFlags.screenHeight;
            int[] screen = lastPerLayer;
            layerCounts[0] = fromX;
            layerCounts[1] = fromY;
            layerCounts[2] = toX;
            layerCounts[3] = toY;
            int[] line = layerCounts;
            // The four tests are the left, right, top and bottom screen edges, and a result of 1
            // from Engine.linesIntersect counts as a crossing.
            if (Engine.linesIntersect(line[0], line[1], line[2], line[3], screen[0], screen[1], screen[0], screen[3]) == 1
                    || Engine.linesIntersect(line[0], line[1], line[2], line[3], screen[2], screen[1], screen[2], screen[3]) == 1
                    || Engine.linesIntersect(line[0], line[1], line[2], line[3], screen[0], screen[1], screen[2], screen[1]) == 1
                    || Engine.linesIntersect(line[0], line[1], line[2], line[3], screen[0], screen[3], screen[2], screen[3]) == 1) {
                // The marker sits 35 pixels from the cursor on each axis toward the direction of
                // travel, e.g. from (0, 0) to (100, -50) gives cursor +35 in x and -35 in y.
                int markerX = Engine.cursorX + (fromX < toX ? 35 : -35);
                int markerY = Engine.cursorY + (fromY < toY ? 35 : -35);
                Unit self = this;
                Unit marker = spawn(-5, markerX, markerY, 0, 0, Level.animations[8]);
                // The marker is stored in this unit's link slot so it can be reached later; it is
                // cleared when the unit becomes inactive.
                self.setLink(0, marker);
                marker.r = 400;
                lastIndex = t;
                int angle;
                // The angle points from the destination back to the source and is snapped with a
                // random jitter before it becomes the marker's direction.
                marker.setDirection(snapAngle(angle = Trig.angle(fromX - toX, fromY - toY), 15, Engine.nextRandom(45)));
                // Wrapping negative angles by a full circle only affects the flip test below,
                // because the unwrapped angle was already passed to setDirection.
                if (angle < 0) {
                    angle += Engine.fullCircle;
                }
                if (angle > Engine.flipAngleMin && angle < Engine.flipAngleMax) {
                    marker.addFlag(1);
                }
                marker.activate();
                return marker;
            }
        } else {
            setLink(0, null);
            lastIndex = 0;
        }
        return null;
    }

    /**
     * Pushable block handler: at init it sets state 0 and refreshes neighbours, and on each update
     * it separates the block from the player before running its own state machine.
     */
    public final boolean updatePusher(int event) {
        switch (event) {
            case -1:
                {
                    r = 50;
                    setState(0);
                    getNeighbours();
                    return true;
                }
            case 0:
                {
                    Unit self = this;
                    Unit player = Level.player;
                    // Horizontal centres decide which side the player is on, e.g. styles 100 to
                    // 120 give a centre of 110.
                    int selfCenter = self.styles[0] + self.styles[2] >> 1;
                    int playerCenter = player.styles[0] + player.styles[2] >> 1;
                    // A zero-width block is skipped, so a collapsed block never pushes.
                    if (self.styles[0] != self.styles[2] && Util.rectsOverlap(self.styles, player.styles)) {
                        // When the player is on the left with a positive interactBlock, the player
                        // is moved back left by the overlap, player right minus block left, e.g.
                        // 105 - 100 = 5.
                        if (playerCenter <= selfCenter && player.interactBlock > 0) {
                            player.tX -= player.styles[2] - self.styles[0];
                            // Tile lookups use an 11-pixel grid; a tile of 12 or more at the
                            // player's new edge, with the block's interactBlock negative, sends
                            // the block home and clears properties[42].
                            if (Level.getTile((player.styles[0] - (player.styles[2] - self.styles[0])) / 11, player.styles[1] / 11) >= 12
                                    && self.interactBlock < 0) {
                                self.setX(self.homeX);
                                self.properties[42] = 0;
                            }
                        } else if (playerCenter >= selfCenter && player.interactBlock < 0) {
                            player.tX += self.styles[2] - player.styles[0];
                            if (Level.getTile((player.styles[2] + (self.styles[2] - player.styles[0])) / 11, player.styles[1] / 11) >= 12
                                    && self.interactBlock > 0) {
                                self.setX(self.homeX);
                                self.properties[42] = 0;
                            }
                        } else if (playerCenter <= selfCenter) {
                            if (Level.getTile((player.styles[0] - (player.styles[2] - self.styles[0])) / 11, player.styles[1] / 11) >= 12
                                    && self.interactBlock < 0) {
                                self.tX += player.styles[2] - self.styles[0];
                            } else {
                                player.tX -= player.styles[2] - self.styles[0];
                            }
                        } else if (playerCenter >= selfCenter) {
                            if (Level.getTile((player.styles[2] + (self.styles[2] - player.styles[0])) / 11, player.styles[1] / 11) >= 12
                                    && self.interactBlock > 0) {
                                self.tX -= self.styles[2] - player.styles[0];
                            } else {
                                player.tX += self.styles[2] - player.styles[0];
                            }
                        }
                        // Neighbours are refreshed on both units after the positions change so
                        // later collision checks see the new positions.
                        player.getNeighbours();
                        self.getNeighbours();
                    }
                    switch (tick) {
                        case 0:
                            {
                                // Resets the shared timer, then turns the value 0 to 3 in
                                // animThreads[11] into direction 1, 3, 5 or 7; any other value
                                // leaves the direction unchanged.
                                hoverX = 0;
                                switch (animThreads[11]) {
                                    case 0:
                                        setDirection(1);
                                        break;
                                    case 1:
                                        setDirection(3);
                                        break;
                                    case 2:
                                        setDirection(5);
                                        break;
                                    case 3:
                                        setDirection(7);
                                        break;
                                    default:
                                        break;
                                }
                                setState(2);
                                return true;
                            }
                        case 1:
                            // Once the accumulated frame time passes animThreads[9], the block
                            // moves to state 2 and advances its target frame by one.
                            if ((hoverX += Engine.frameDelta) > animThreads[9]) {
                                setState(2);
                                setTarget(currentUnit.getFrame() + 1, 0);
                            }
                            return true;
                        case 2:
                            // The cooldown counts down on every update, even without contact;
                            // after a hit it is set to 5, so hits come at most every sixth update.
                            if (--cooldown2 < 0 && Util.rectsOverlap(styles, playerUnit.styles)) {
                                if (playerUnit.tick == 24) {
                                    playerUnit.setState(0);
                                }
                                cooldown2 = 5;
                                playerUnit.handleEvent(1003, 125, 0, 0, this);
                                // Besides event 1003 with value 125, the player is pushed 11
                                // pixels in the direction it faces.
                                playerUnit.tX += playerUnit.isFacingRight() ? 11 : -11;
                            }
                            return true;
                        default:
                            return true;
                    }
                }
            case 1:
                return true;
            case 2:
                switch (tick) {
                    case 2:
                        // Event 2 in state 2 sets the cooldown to -1, so the first contact after
                        // that hits on the next update.
                        cooldown2 = -1;
                        break;
                    default:
                        break;
                }
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the two values at the slot that Util.propertyOffset(type, 10) selects, written into
     * the shared posBuffer; only indices 0 and 1 are set.
     */
    public final int[] getPosition() {
        int[] position = posBuffer;
        int offset = 0 + Util.propertyOffset(type, 10);
        position[0] = properties[offset];
        position[1] = properties[offset + 1];
        return position;
    }

    private void setLink(int slot, Unit unit) {
        int index = 0 + Util.linkOffset(type, 6);
        // A link offset of zero or below is clamped to index 0.
        int linkIndex = index > 0 ? index : 0;
        baseNode[linkIndex] = unit;
    }

    /**
     * Spawns effect type -4 and moves it to the centre of the screen bounds, or of styles when
     * there are none, e.g. bounds (10, 20, 50, 60) place it at (30, 40).
     */
    final Unit spawnDeathEffect() {
        Unit effect;
        (effect = spawn(-4, tX, tY, 2, 0, Level.animations[23])).r = 401;
        int[] bounds;
        if ((bounds = getScreenBounds()) == null) {
            bounds = styles;
        }
        effect.setPosition(bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
        return effect;
    }

    /**
     * Zero counts as matching either sign, so (0, -3) and (4, 0) give true while (2, -3) gives
     * false.
     */
    public static final boolean sameSign(int first, int second) {
        if (first >= 0 && second >= 0) {
            return true;
        }
        else if (first <= 0 && second <= 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Rolls five drops, adds 5 to the player's properties[10] and asks the level to redraw.
     */
    final void grantReward() {
        spawnDrops(5);
        Level.player.properties[10] += 5;
        Level.redrawNeeded = true;
    }

    final void spawnDrops(int rolls) {
        // The first drop in a window records this unit's frame for updateEventTimer, and each
        // later drop before the window closes increments eventCount.
        if (!eventActive) {
            eventActive = true;
            eventState = currentUnit.getFrame();
        } else {
            eventCount = eventCount + 1;
        }
        if (type != 70) {
            Level.tickCount++;
        }
        // Type 70 always yields one button; other types make rolls rolls, each counting when
        // Engine.randomBetween(0, 100) is below 70.
        if (type == 70) {
            buttonCount = 1;
        } else {
            buttonCount = 0;
            for (int roll = 0; roll < rolls; roll++) {
                if (Engine.randomBetween(0, 100) < 70) {
                    buttonCount = buttonCount + 1;
                }
            }
        }
        Unit drop;
        // A frame of 9, or a Level.state of 2, spawns the drop with parameter 10 instead of 0.
        if (currentUnit.getFrame() != 9 && Level.state != 2) {
            drop = spawn(32, tX, tY, 0, 0, Level.animations[28]);
        } else {
            drop = spawn(32, tX, tY, 10, 0, Level.animations[28]);
        }
        isHovering = false;
        if (type == 70) {
            isHovering = true;
        }
        // Indices 3 and 4 hold a random drift per axis that drawDrops scales by ticks2; the drop
        // starts at the centre of this unit's bounds.
        drop.properties[0] = 125;
        drop.properties[1] = 76800;
        drop.properties[2] = 100;
        drop.properties[3] = Engine.randomBetween(-10, 10);
        drop.properties[4] = Engine.randomBetween(-10, 10);
        drop.tX = styles[0] + styles[2] >> 1;
        drop.tY = styles[1] + styles[3] >> 1;
        drop.addExtraFlag(2);
        // The unit that dropped the items is registered, not the drop.
        Registry.add(this);
    }

    /**
     * The static buttonCount and isHovering set by the latest spawnDrops decide how every drop
     * draws.
     */
    final void drawDrops() {
        if (isHovering) {
            currentUnit.moveTo(tX - Level.cameraX, tY - Level.cameraY);
            currentUnit.advance();
            return;
        }
        // Draws half the button count rounded up, e.g. 5 buttons give 2 + 1 = 3 images.
        int visibleDrops = buttonCount / 2 + buttonCount % 2;
        for (int drop = 0; drop < visibleDrops; drop++) {
            // Spread grows with time as ticks2 * drift / 500 plus new jitter each frame, e.g.
            // ticks2 1000 with drift 8 moves 16 pixels.
            int dropX = tX + ticks2 * properties[3] / 500 + Engine.randomBetween(-10, 10);
            int dropY = tY + ticks2 * properties[4] / 500 + Engine.randomBetween(-10, 10);
            // Level.state 2 selects image index 3 of the animation; every other state uses index
            // 0.
            if (Level.state == 2) {
                currentUnit.getAnimation().draw(Engine.graphics, 3, dropX - Level.cameraX, dropY - Level.cameraY, 0);
            } else {
                currentUnit.getAnimation().draw(Engine.graphics, 0, dropX - Level.cameraX, dropY - Level.cameraY, 0);
            }
        }
    }

    /**
     * Runs once per update; the timer only advances inside an open window, and once it passes 200
     * (e.g. the fifth frame at frameDelta 50) exactly one event is posted and the window resets.
     */
    public static void updateEventTimer() {
        if (eventActive) {
            eventTimer += Engine.frameDelta;
        }
        if (eventTimer > 200) {
            // Two or more drops in the window post event 23; a single drop posts 22 or 21 when the
            // first frame was 9 or 8, and otherwise nothing.
            if (eventCount >= 1) {
                Level.postEvent(23);
            } else if (eventState == 9) {
                Level.postEvent(22);
            } else if (eventState == 8) {
                Level.postEvent(21);
            }
            eventTimer = 0;
            eventActive = false;
            eventCount = 0;
            eventState = 0;
        }
    }

    /**
     * Boss handler with two phases: properties[0] banks time, properties[1] counts close
     * approaches and properties[2] counts attacks, and after two attacks the boss teleports and
     * switches phase.
     */
    public final boolean updateBoss(int event) {
        update: switch (event) {
            case -2:
            case -1:
                {
                    // Property1 is set to 40000, the value drawHealthBar divides the linked count
                    // by when sizing the bar.
                    addFlag(32768);
                    setProperty1(40000);
                    setPhase(65536, 0);
                    properties[0] = 0;
                    snapToGrid();
                    break;
                }
            case 0:
                // Contact damage of 75 only applies once banked time plus the current ticks2
                // reaches 3000.
                if (Util.rectsOverlap(styles, playerUnit.styles) && properties[0] + ticks2 >= 3000) {
                    playerUnit.handleEvent(1003, 75, 0, 0, this);
                }
                switch (phase) {
                    case 65536:
                        // The rectangle is only rebuilt while the linked projectile is alive as
                        // type -2 with properties[4] equal to 4 and flag 4096 clear.
                        if (baseNode[3] != null && !baseNode[3].hasFlag(4096) && baseNode[3].type == -2 && baseNode[3].properties[4] == 4) {
                            markRect[0] = baseNode[3].styles[0] - (baseNode[3].interactBlock > 0 ? 0 : 80);
                            markRect[1] = baseNode[3].styles[1] - ((properties[2] & 1) != 0 ? 0 : 80);
                            markRect[2] = baseNode[3].styles[2] + (baseNode[3].interactBlock < 0 ? 0 : 80);
                            markRect[3] = baseNode[3].styles[3] + ((properties[2] & 1) == 0 ? 0 : 80);
                        }
                        switch (tick) {
                            case 0:
                                followTarget(playerUnit);
                                // In state 0 of the first phase, two attacks send the boss to
                                // state 1, 3000 of banked time sends it to state 3, and a first
                                // approach within 120 banks the time and counts the approach.
                                if (properties[2] >= 2) {
                                    setState(1);
                                    break update;
                                }
                                if (properties[0] + ticks2 >= 3000) {
                                    setState(3);
                                    break update;
                                }
                                if (Util.approxDistance(getCenterX() - playerUnit.getCenterX(), getCenterY() - playerUnit.getCenterY()) < 120
                                        && properties[1] < 1) {
                                    properties[0] += ticks2;
                                    setState(1);
                                    properties[1]++;
                                }
                                break update;
                            case 1:
                                // Control falls through to cancelPendingMove before two attacks,
                                // or after two attacks once ticks2 reaches 1000; otherwise it
                                // leaves the handler.
                                if (properties[2] >= 2 && ticks2 >= 1000 || properties[2] < 2) {
                                    break;
                                }
                                break update;
                            case 2:
                                cancelPendingMove();
                                break update;
                            case 3:
                                // The projectile is only spawned on a frame whose bitmap has more
                                // than one part; its origin is the centre of part 1 and its flip
                                // follows the facing.
                                if (currentUnit.animation.partCount(currentUnit.animation.getBitmap(currentUnit.getFrame(), currentUnit.getSequence())) > 1) {
                                    int[] muzzle;
                                    int muzzleX = (muzzle = transformBounds(layerCounts, 1))[0] + muzzle[2] >> 1;
                                    int muzzleY = muzzle[1] + muzzle[3] >> 1;
                                    baseNode[3] = spawnEffect(4, 1792, muzzleX, muzzleY, isFacingLeft() ? 0 : Engine.flipMode);
                                }
                                break;
                            default:
                                break update;
                        }
                        cancelPendingMove();
                        break;
                    case 131072:
                        switch (tick) {
                            case 0:
                                followTarget(playerUnit);
                                // Any local id other than 2 sends this phase to state 1; with id 2
                                // the boss waits 1500 before state 3.
                                if (getLocalId() != 2) {
                                    setState(1);
                                    break;
                                }
                                if (ticks2 >= 1500) {
                                    setState(3);
                                }
                                break;
                            case 1:
                                // The wait before cancelling is 3000 once two volleys have been
                                // fired and 1000 before that.
                                if (properties[2] >= 2 && ticks2 >= 3000) {
                                    cancelPendingMove();
                                    break;
                                }
                                if (properties[2] < 2 && ticks2 >= 1000) {
                                    cancelPendingMove();
                                }
                                break;
                            case 2:
                                cancelPendingMove();
                                break;
                            case 3:
                                // When the animation finishes, three effects are fired: from part
                                // 1 aimed at the player, from part 0 with a random spread, and
                                // from part 2 with a wider spread whose sign follows the facing.
                                if (currentUnit.isFinished()) {
                                    int[] centre;
                                    int centreX = (centre = transformBounds(layerCounts, 1))[0] + centre[2] >> 1;
                                    int centreY = centre[1] + centre[3] >> 1;
                                    int aim = pixelDistance(centreX, centreY, playerUnit.getCenterX(), playerUnit.getCenterY());
                                    spawnEffect(4, 3840, centreX, centreY, aim);
                                    int[] first;
                                    int firstX = (first = transformBounds(layerCounts, 0))[0] + first[2] >> 1;
                                    int firstY = first[1] + first[3] >> 1;
                                    int spread = aim - (isFacingLeft() ? Engine.nextRandom(35) : -Engine.nextRandom(35));
                                    spawnEffect(4, 3840, firstX, firstY, spread);
                                    int[] second;
                                    spawnEffect(4, 3840, (second = transformBounds(layerCounts, 2))[0] + second[2] >> 1, second[1] + second[3] >> 1,
                                            spread + (isFacingLeft() ? Engine.nextRandom(80) : -Engine.nextRandom(80)));
                                    properties[2]++;
                                }
                                cancelPendingMove();
                                break;
                            default:
                                {
                                    setState(0);
                                    break;
                                }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (phase) {
                    case 65536:
                        switch (tick) {
                            // Time spent in states 1 and 2 is banked into properties[0], and state
                            // 3 clears it, so the 3000 threshold measures time since the last
                            // shot.
                            case 1:
                                properties[0] += ticks2;
                                break;
                            case 2:
                                properties[0] += ticks2;
                                break;
                            case 3:
                                properties[0] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case 65536:
                        switch (tick) {
                            case 0:
                                setDirection(0);
                                break;
                            case 1:
                                setTarget(3, 2);
                                break;
                            case 2:
                                // After two attacks the boss rises 80, resets its counters and
                                // changes to phase 131072; the same side swap is done either way.
                                if (properties[2] >= 2) {
                                    properties[0] = 0;
                                    setY(tY - 80);
                                    // The boss reappears 90 pixels on the player's other side;
                                    // within 45 of the boundary it is placed 85 inside instead,
                                    // e.g. a left boundary of 0 and player x 100 give 10, moved to
                                    // 85.
                                    if (tX > playerUnit.tX) {
                                        setX(playerUnit.tX - 90);
                                        if (tX < Level.boundary.styles[0] + 45) {
                                            setX(Level.boundary.styles[0] + 45 + 40);
                                        }
                                    } else {
                                        setX(playerUnit.tX + 90);
                                        if (tX > Level.boundary.styles[2] - 45) {
                                            setX(Level.boundary.styles[2] - 45 - 40);
                                        }
                                    }
                                    properties[1] = 0;
                                    properties[2] = 0;
                                    setOrder(4, 131072, 0);
                                    break;
                                }
                                if (tX > playerUnit.tX) {
                                    setX(playerUnit.tX - 90);
                                    if (tX < Level.boundary.styles[0] + 45) {
                                        setX(Level.boundary.styles[0] + 45 + 40);
                                    }
                                } else {
                                    setX(playerUnit.tX + 90);
                                    if (tX > Level.boundary.styles[2] - 45) {
                                        setX(Level.boundary.styles[2] - 45 - 40);
                                    }
                                }
                                setTarget(4, 0);
                                break;
                            case 3:
                                // The target alternates between 1 and 2 with the low bit of the
                                // attack counter.
                                setTarget(1 + (properties[2] & 1), 1);
                                properties[2] = properties[2] + 1;
                                properties[1] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 131072:
                        switch (tick) {
                            case 0:
                                setDirection(5);
                                break;
                            case 1:
                                setTarget(3, 2);
                                break;
                            case 2:
                                // After two volleys the boss recentres between the boundary edges,
                                // returns to phase 65536 and sends event 1004 to the unit whose id
                                // is in animThreads[7] when it is type 2.
                                if (properties[2] >= 2) {
                                    snapToGrid();
                                    setX(Level.boundary.styles[0] + Level.boundary.styles[2] >> 1);
                                    setOrder(4, 65536, 0);
                                    properties[2] = 0;
                                    Unit linked;
                                    if (animThreads[7] > 0 && (linked = findById(animThreads[7], false)) != null && linked.type == 2) {
                                        linked.handleEvent(1004, 0, 0, 0, linked);
                                    }
                                    break;
                                }
                                if (tX > playerUnit.tX) {
                                    setX(playerUnit.tX - 90);
                                    if (tX < Level.boundary.styles[0] + 45) {
                                        setX(Level.boundary.styles[0] + 45 + 40);
                                    }
                                } else {
                                    setX(playerUnit.tX + 90);
                                    if (tX > Level.boundary.styles[2] - 45) {
                                        setX(Level.boundary.styles[2] - 45 - 40);
                                    }
                                }
                                setTarget(4, 0);
                                break;
                            case 3:
                                setTarget(6, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                if (currentUnit.getFrame() == 4) {
                    setState(4);
                }
                break;
            case 7:
            case 8:
                // These are the only paths that return false: phase 196608, or state 1 with its
                // animation finished.
                if (phase == 196608) {
                    return false;
                }
                if (tick == 1 && currentUnit.isFinished()) {
                    return false;
                }
                return true;
            case 1001:
            case 1002:
                // Hits are ignored while the state 1 animation is still running.
                if (tick == 1 && !currentUnit.isFinished()) {
                    break;
                }
                Combat.changeHealth(this, -costPerTick);
                setProperty2(4);
                // The death effect is spawned before kill, while this unit's bounds are still
                // readable. A linked count of zero or below kills the boss.
                if (getLinkedCount() <= 0) {
                    spawnDeathEffect();
                    Combat.kill(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void refresh() {
        updateSpriteOffset();
    }

    /**
     * Chest handler: at init it sets property1 to 500 and picks a random variant for its map; once
     * opened it gives a reward and spawns 15 drop rolls.
     */
    public final boolean updateChest(int event) {
        switch (event) {
            case -2:
            case -1:
                {
                    setProperty1(500);
                    setState(0);
                    entityGroup = Engine.randomBetween(0, 3);
                    getMap().setVariant(entityGroup);
                    break;
                }
            case 0:
                switch (tick) {
                    case 0:
                        // An attack whose part 0 overlaps the chest makes it hit itself with event
                        // 1002; a player in state 24 overlapping it, or in state 38 with part 0
                        // overlapping, opens it directly.
                        if (playerUnit.isAttacking() && Util.rectsOverlap(styles, playerUnit.transformBounds(layerCounts, 0))) {
                            handleEvent(1002, 350, 0, 0, this);
                            break;
                        }
                        if (playerUnit.tick == 24) {
                            if (Util.rectsOverlap(styles, playerUnit.styles)) {
                                setState(2);
                            }
                            break;
                        }
                        if (playerUnit.tick == 38 && Util.rectsOverlap(styles, playerUnit.transformBounds(layerCounts, 0))) {
                            setState(2);
                        }
                        break;
                    case 1:
                        cancelPendingMove();
                        break;
                    case 2:
                        cancelPendingMove();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (tick) {
                    case 0:
                        setDirection(0);
                        break;
                    case 1:
                        // A map state other than 2 is stored as -1 in Level.state.
                        if ((Level.state = getMap().getState()) != 2) {
                            Level.state = -1;
                        }
                        setTarget(1, 0);
                        Level.postEvent(15);
                        break;
                    case 2:
                        Level.postEvent(15);
                        if ((Level.state = getMap().getState()) == 2) {
                            // Map state 2 gives 25 energy; otherwise coins scale with the variant.
                            adjustEnergy(25);
                        } else {
                            Level.player.properties[10] += (entityGroup + 1) * 5;
                        }
                        spawnDrops(15);
                        Level.redrawNeeded = true;
                        setTarget(2, 3);
                        break;
                    case 3:
                        setDirection(3);
                        break;
                    default:
                        break;
                }
                break;
            case 1002:
                {
                    // A hit that brings the linked count to zero or below opens the chest;
                    // otherwise it moves to state 1.
                    Combat.changeHealth(this, -costPerTick);
                    if (getLinkedCount() <= 0) {
                        setState(2);
                        break;
                    }
                    setState(1);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    public final void drawHealthBar() {
        // A value of 1 in animThreads[6] selects map mode 1 with no sprite flip; any other value
        // selects mode 0 with flip 1.
        if (animThreads[6] == 1) {
            getMap().setMode(1);
            currentUnit.setFlip(0);
        } else {
            getMap().setMode(0);
            currentUnit.setFlip(1);
        }
        updateSpriteOffset();
        Unit self = this;
        // The bar is skipped while flag 32 is set.
        if (!hasFlag(32)) {
            Graphics graphics = Engine.graphics;
            int barWidth = GameFlags.contentWidth;
            int barLeft = GameFlags.contentLeft;
            graphics.setColor(-1);
            graphics.fillRect(barLeft, 40, barWidth + 2, 10);
            graphics.setColor(-16711936);
            // The fill is linked count * width / property1 and sits one pixel inside a frame two
            // pixels wider, e.g. 20000 of 40000 on a 100-pixel bar fills 50.
            graphics.fillRect(barLeft + 1, 41, self.getLinkedCount() * barWidth / self.getProperty1(), 8);
        }
    }

    /**
     * Turns toward the player, then picks state 106, 109 or 105 for direction -1, 1 or 3; any
     * other direction only turns the unit.
     */
    final void reactToPlayer(int direction) {
        followTarget(Level.player);
        switch (direction) {
            case -1:
                {
                    setState(106);
                    break;
                }
            case 1:
                {
                    setState(109);
                    return;
                }
            case 3:
                {
                    setState(105);
                    return;
                }
            default:
                break;
        }
    }
}
