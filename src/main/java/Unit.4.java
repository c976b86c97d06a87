/**
 * Unit is a game actor (position, bounds, a stats array, linked child actors and a sprite), with
 * class-wide static state shared by the player, input and targeting code. applyAction and
 * applyControl read the static eventValue and eventAmount, so callers must set those first; both
 * mostly act on the shared playerUnit. chooseTarget scans activeSprites2, tests line of sight over
 * 11-pixel tiles and attaches a marker actor to the nearest visible target, which tickBehavior
 * then moves each tick. tryAttack spawns projectiles and spends charges kept in stats[35],
 * stats[36] and stats[38], the same slots that action codes 1033 and 1034 fill. draw paints a
 * ground shadow and the sprite, the energy helpers keep stats[43] clamped to stats[44], and
 * steerTowardInput turns held directions into a move for the player.
 */
final class Unit implements GameFlags, ScreenLayout, Renderable {
    static int stateCounter;
    static Unit[] headsByType = new Unit[4];
    static Unit[] layerTails = new Unit[4];
    static Unit playerUnit;
    static Unit[] activeSprites2 = new Unit[25];
    public static boolean soundEnabled = true;
    static int[] activeSlots = new int[25];
    static Unit[] allUnits = new Unit[100];
    static Unit selectedUnit;
    public static int checkArmedAction = 7;
    public static int indicatorOffsetY1 = 13;
    public static int centerSpeed = 15;
    public static int indicatorOffsetY2 = 9;
    public static int idleState = 1;
    public static boolean actionPressed;
    public static boolean isLocked;
    public static boolean downHeld;
    public static boolean debug;
    public static boolean hasTarget;
    public static boolean menuPressed;
    public static boolean attackUp;
    public static boolean attackDown;
    public static boolean attackLeft;
    public static boolean attackRight;
    public static boolean autoFire;
    /**
     * Bit flags read by chooseTarget: bit 2 forces a candidate's distance to -100 and bit 4 makes
     * blocking tiles inside the target's bounds count; -1 turns both off.
     */
    public static int noIndex = -1;
    Unit parent;
    Unit leader;
    Unit childUnit;
    int type;
    int posX;
    int posY;
    int cooldown;
    int[] stats;
    int[] levelParams = null;
    /**
     * In a marker actor, slot 0 holds the unit it follows; applyAction stores cursorEntity in slot
     * 1 when that entity is of type 3.
     */
    Unit[] children = null;
    int[] bounds;
    int currentFrame;
    int frameStep;
    Sprite sprite;
    static int[] altCache = null;
    /**
     * Shared scratch rectangle: chooseTarget writes the camera view into it, tryAttack and
     * findBestSlot pass it as the output buffer of transformBoundsAt, and draw writes a
     * ground-tile rectangle into it.
     */
    static int[] layerCounts = new int[4];
    private static int[] scratchRect = new int[4];
    static int killCount;
    static int targetLane;
    static int buildCount;
    static int rightLane;
    static boolean dirty;
    public static int scrollOffset;
    static int difficulty = 0;
    static int hitCooldown;
    static int stepSize;
    private static int drainAmount;
    public static Sprite cursorSprite;
    static int direction;
    static boolean fastForward;
    static int controlFlags;
    /**
     * Control bits in this mask skip the movement handling in applyControl but are still ORed into
     * controlFlags.
     */
    private static int blockedControls;
    private static int retreatAction;
    /**
     * Holds the distance measured by the last shouldRetreat call, or 0 when there was no tracked
     * target.
     */
    private static int actionTimer;
    static Unit enemyUnit;
    private static Unit tracker2;
    private static Unit lastMarker;
    /**
     * Filled by chooseTarget with every unit that passes the line-of-sight test, so it must be
     * allocated with room for all of them.
     */
    static Unit[] candidates;
    private static int lastSlotA;
    private static int holdTicks;
    private static int lastSlotC;
    static Unit cursorEntity;
    static int eventValue;
    static int eventAmount;
    static final int[] typeTable;

    private void applyAction(int action) {
        // Codes below 1000 are ignored. For any other code cursorEntity is dereferenced, so it
        // must be set.
        if (action < 1000) {
            return;
        }
        if (cursorEntity.type == 3) {
            children[1] = cursorEntity;
        }
        switch (action) {
            case 1003:
            case 1028:
                // For 1003 and 1028, frameStep values 24, 27, 40 and 33 take the second path
                // below. Any other step either takes a hit (step 37) or is sent to a state chosen
                // by the player's currentFrame.
                if (frameStep != 24 && frameStep != 27 && frameStep != 40 && frameStep != 33) {
                    if (frameStep == 37) {
                        ActorUpdater.addVelocity(this, -eventValue);
                        if (getLinkedCount() <= 0) {
                            tryMoveTo(458752, 701);
                            return;
                        }
                        break;
                    }
                    // This tests the shared playerUnit's frame, not this actor's, so the target
                    // state depends on what the player is doing.
                    if (playerUnit.currentFrame == 524288) {
                        tryMoveTo(524288, 6);
                        return;
                    }
                    tryMoveTo(65536, 6);
                    return;
                }
                // Steps 27, 40 and 33 take the hit and play sound 15, and they return whether or
                // not the linked count ran out. Step 24 ignores the action.
                if (frameStep != 24) {
                    ActorUpdater.addVelocity(this, -eventValue);
                    if (getLinkedCount() <= 0) {
                        tryMoveTo(458752, 701);
                    }
                    GameWorld.playSound(15);
                    return;
                }
                break;
            case 1006:
                if (frameStep == 37) {
                    ActorUpdater.addVelocity(this, -eventValue);
                    if (getLinkedCount() <= 0) {
                        tryMoveTo(458752, 701);
                        return;
                    }
                    break;
                }
                if (playerUnit.currentFrame == 524288) {
                    tryMoveTo(524288, 6);
                    return;
                }
                tryMoveTo(131072, 205);
                return;
            case 1012:
                return;
            case 1014:
                applyControl(2);
                return;
            case 1019:
                applyControl(4);
                return;
            case 1020:
                applyControl(8);
                return;
            case 1025:
                // Setting hitCooldown to 5 makes later 1025 codes fall through without effect
                // while hitCooldown stays positive.
                if (hitCooldown <= 0) {
                    hitCooldown = 5;
                    ActorUpdater.addVelocity(this, -eventValue);
                    GameWorld.playSound(15);
                    if (getLinkedCount() <= 0) {
                        tryMoveTo(458752, 701);
                        return;
                    }
                    playerUnit.enterState(2, playerUnit.frameStep);
                    return;
                }
                break;
            case 1033:
                // 1033 loads a new mode: the charge count goes into stats[36], the old mode is
                // kept in stats[38] and eventValue becomes the mode in stats[35], which tryAttack
                // switches on.
                stats[36] = eventAmount;
                stats[38] = stats[35];
                stats[35] = eventValue;
                return;
            case 1034:
                // 1034 saves the current mode into stats[38] and clears stats[35];
                // decrementCharges sends this code when charges run out.
                stats[38] = stats[35];
                stats[35] = 0;
                return;
            case 1035:
                // Breaks instead of returning, but nothing follows the switch, so the result is
                // the same.
                stats[45] += eventAmount;
                GameWorld.statsChanged = true;
                break;
            case 1036:
                if (frameStep != 24) {
                    tryStep(44);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Stores a target point in stats[46] (x) and stats[47] (y).
     */
    public final void setGoal(int x, int y) {
        stats[47] = y;
        stats[46] = x;
    }

    private static void applyControl(int control) {
        controlFlags |= control;
        // The control bits are recorded before this check, so a blocked control still appears in
        // controlFlags.
        if ((control & blockedControls) == 0) {
            Unit player = playerUnit;
            if ((control & 0x80) != 0) {
                fastForward = true;
            }
            if ((control & 2) != 0) {
                // The sign of eventValue chooses the side of flag 2. The player is moved one pixel
                // past bounds[1] or bounds[3] before its flag changes and its bounds are rebuilt,
                // so updateBounds must come last.
                if (eventValue < 0) {
                    if (!player.hasFlag(2)) {
                        player.setPosY(player.bounds[1] - 1);
                        player.addFlag(2);
                        player.updateBounds();
                    }
                } else if (player.hasFlag(2)) {
                    player.setPosY(player.bounds[3] + 1);
                    player.removeFlag(2);
                    player.updateBounds();
                }
                // small values are taken as whole units, larger ones as hundredths
                if ((direction = Math.abs(eventValue) <= 32 ? eventValue << 8 : (eventValue << 8) / 100) < 0) {
                    // Example: eventValue 10 gives direction 2560, eventValue 200 gives 51200 /
                    // 100 = 512, and eventValue -40 gives -10240 / 100 = -102, which faces left;
                    // zero faces right.
                    GameWorld.setDirectionLeft();
                } else {
                    GameWorld.setDirectionRight();
                }
                // With player frame 131072 the new direction becomes the player's velocity;
                // otherwise a player on step 3 is moved back to step 0.
                if (player.currentFrame == 131072) {
                    player.setVelocity(0, direction);
                } else if (player.frameStep == 3) {
                    player.tryStep(0);
                }
            }
        }
        // Bit 8 returns here, so a control that carries both 8 and 4 never changes stepSize. This
        // part runs even for blocked bits.
        if ((control & 8) != 0) {
            return;
        }
        if ((control & 4) != 0) {
            // The step is halved to 128 while the player is on frame 327680 or step 0 or 1.
            if (playerUnit.currentFrame == 327680 || playerUnit.frameStep == 1 || playerUnit.frameStep == 0) {
                stepSize = 128;
                return;
            }
            stepSize = 256;
        }
    }

    /**
     * alertAllies counts the units in activeSprites2 for which this returns true.
     */
    private boolean isCaster() {
        if (isAlive() && (type == 63 || type == 45 || type == 89 || type == 11)) {
            return true;
        }
        return false;
    }

    private static boolean shouldFireAtTarget() {
        // Needs a tracked target, a roll of 70 or more from ByteIO.random(0, 100), and the
        // distance stored by the last shouldRetreat being at most 100. Its type set is narrower
        // than the one in shouldRetreat.
        if (tracker2 != null && ByteIO.random(0, 100) >= 70) {
            boolean flag = tracker2.type == 11 || tracker2.type == 63 || tracker2.type == 89;
            if (flag && retreatAction <= 100) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean shouldRetreat() {
        // Reset first, so retreatAction reads 0 whenever there is no tracked target.
        retreatAction = 0;
        if (tracker2 == null) {
            return true;
        }

        boolean flag = tracker2.type == 11 || tracker2.type == 63
                || tracker2.type == 30 || tracker2.type == 89
                || tracker2.type == 45 || tracker2.type == 71;
        retreatAction = tracker2.chebyshevDistance(this);
        // True with no target, or with a target of a listed type within 30 by chebyshevDistance.
        // chooseTarget places a marker only when this is false.
        if (flag && retreatAction <= 30) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Aim point x: type 1 units aim 8 pixels inside bounds[2] when facing left and 8 inside
     * bounds[0] otherwise; every other type aims at its center.
     */
    private static int getLeftX(Unit unit) {
        switch (unit.type) {
            case 1:
                if (unit.isFacingLeft()) {
                    return unit.bounds[2] - 8;
                } else {
                    return unit.bounds[0] + 8;
                }
            default:
                return unit.getCenterX();
        }
    }

    /**
     * Returns the aim point's y. For type 1 the bottom edge is snapped to an 11-pixel row and
     * shifted by the player's own edge offset. Example: bounds[3] = 50, not in range, gives 61 /
     * 11 * 11 = 55; with direction negative the offset is -8, giving 47.
     */
    private static int getRightX(Unit unit) {
        switch (unit.type) {
            case 1:
                int i;
                if (MathHelper.isWithinRange(unit.posX, unit.bounds[3])) {
                    i = unit.bounds[3];
                } else {
                    i = unit.bounds[3] + 11;
                }
                return i / 11 * 11 + (getEdgeY(playerUnit) - playerUnit.bounds[3]);
            default:
                if (playerUnit.currentFrame == 524288) {
                    return unit.getCenterY();
                }

                if (direction >= 0) {
                    return unit.bounds[1] + 11;
                } else {
                    return unit.bounds[3] - 11;
                }
        }
    }

    /**
     * Y of the line-of-sight origin: 8 pixels past bounds[1] when direction is zero or positive,
     * else 8 pixels before bounds[3].
     */
    private static int getEdgeY(Unit unit) {
        if (direction >= 0) {
            return unit.bounds[1] + 8;
        } else {
            return unit.bounds[3] - 8;
        }
    }

    private void tryAttack(int mode, int aimFrame, int animation, int frame, int kind) {
        // In fast-forward mode shots on odd ticks are dropped unless autoFire is set, which halves
        // the firing rate.
        if (fastForward && (GameWorld.tick & 1) == 1 && !autoFire) {
            return;
        }
        if (animation >= 37 && animation <= 42) {
            aimFrame = 43;
        }
        // Fires only when the animation frame has positive length. The muzzle is the center of the
        // player's bounds transformed to that frame.
        if (sprite.animation.frameLength(sprite.animation.indexOf(animation, frame)) > 0) {
            int[] box = playerUnit.transformBoundsAt(layerCounts, animation, frame, 0);
            int centerX = box[0] + box[2] >> 1;
            int centerY = box[1] + box[3] >> 1;
            // The angle is the frame distance from aimFrame in steps of ByteIO.toAngle(15).
            // Example: aimFrame 43 and animation 40 give three steps. It is negated for a negative
            // direction and mirrored around angle180 when the muzzle lies left of this unit's
            // center.
            int angle = (aimFrame - animation) * ByteIO.toAngle(15);
            if (direction < 0) {
                angle = -angle;
            }
            if (centerX < getCenterX()) {
                angle = ByteIO.angle180 - angle;
            }
            int[] offset = LineMath.vectorFromAngle(30, angle);
            // The projectile starts 30 units back along the firing angle, and the tick of the shot
            // is kept in stats[37].
            Unit projectile = spawnProjectile(centerX - offset[0], centerY - offset[1], angle, kind);
            stats[37] = GameWorld.tick;
            switch (stats[35]) {
                case 1:
                    decrementCharges();
                    break;
                // Mode 3 marks the projectile with clearAndSet(5) and returns before applySpeed
                // and the sound, while mode 1 spends a charge and continues.
                case 3:
                    projectile.clearAndSet(5);
                    decrementCharges();
                    return;
                default:
                    break;
            }
            projectile.applySpeed(angle, ByteIO.toAngle(15));
            GameWorld.playSound(13);
        }
    }

    private static void decrementCharges() {
        // Works on the player's stats whatever unit fired. At zero or below it sets actionTimer to
        // 5 and sends code 1034 to the player through handleEvent.
        playerUnit.stats[36]--;
        if (playerUnit.stats[36] <= 0) {
            actionTimer = 5;
            playerUnit.handleEvent(1034, -1, -1, -1, playerUnit);
        }
    }

    private void attackAt(int aimFrame) {
        tryAttack(0, aimFrame, sprite.getAnimation(), sprite.getFrame(), 0);
    }

    private void chooseTarget() {
        // Keeps the current enemy when the player is not on frame 524288, autoFire is off, and
        // that enemy is flagged 4096 or out of combat.
        if (playerUnit.currentFrame != 524288 && !autoFire && enemyUnit != null && (enemyUnit.hasFlag(4096) || !enemyUnit.isInCombat())) {
            return;
        }
        int bestDistance = 6400;
        Unit best = null;
        int count = 0;
        Unit unit1;
        // The scan stops at the first null, so activeSprites2 must be packed from index 0. Only
        // attackable units on the side this unit faces are considered.
        for (int i = 0; i < activeSprites2.length && (unit1 = activeSprites2[i]) != null; i++) {
            if (unit1.isAttackable() && chebyshevDistance(unit1) <= bestDistance
                    && (isFacingLeft() ? unit1.getCenterX() <= getCenterX() : unit1.getCenterX() >= getCenterX())) {
                // Event 7 decides which visibility test applies: an overlap with the camera
                // rectangle or an on-screen check. When it is false, event 8, given the squared
                // distance, decides.
                boolean onScreenMode = ActorUpdater.dispatchEvent(unit1, 7, -1, -1);
                int dx = unit1.getCenterX() - getCenterX();
                int dy = unit1.getCenterY() - getCenterY();
                int distanceSq = dx * dx + dy * dy;
                boolean ignoreInside = true;
                boolean inView;
                if (onScreenMode) {
                    if (playerUnit.currentFrame == 524288) {
                        int[] targetBounds = unit1.bounds;
                        if (targetBounds == null) {
                            inView = false;
                        } else {
                            // current view rectangle
                            layerCounts[0] = GameWorld.cameraX;
                            layerCounts[1] = GameWorld.cameraY;
                            layerCounts[2] = layerCounts[0] + ScreenLayout.VIEW_WIDTH;
                            layerCounts[3] = layerCounts[1] + ScreenLayout.VIEW_HEIGHT;
                            inView = MathHelper.rectsOverlap(layerCounts, targetBounds);
                        }
                    } else {
                        inView = MathHelper.isOnScreen(unit1.bounds);
                    }
                } else {
                    inView = !onScreenMode && ActorUpdater.dispatchEvent(unit1, 8, distanceSq, -1);
                }
                if (noIndex != -1) {
                    if ((noIndex & 2) != 0) {
                        distanceSq = -100;
                    }
                    if ((noIndex & 4) != 0) {
                        ignoreInside = false;
                    }
                }
                // A target out of view loses its marker; the slot index comes from
                // MathHelper.tableValueB for its type.
                if (!inView) {
                    int slot = MathHelper.tableValueB(unit1.type, 2);
                    if (unit1.children[slot] != null) {
                        unit1.children[slot] = null;
                    }
                } else if (unit1.isInCombat()) {
                    boolean blocked = false;
                    // Each entry after points[0] packs tile x in the high 16 bits and tile y in
                    // the low 16. Example: 0x00030007 is tile (3, 7), whose center is (38, 82).
                    // Tiles of 20 or more block the line, and tile 1 also blocks while the player
                    // is on frame 524288.
                    int[] points = LineMath.linePoints(getCenterX(), getEdgeY(this), getLeftX(unit1), getRightX(unit1));
                    for (int j = 1; j <= points[0]; j++) {
                        int tileX = points[j] >> 16;
                        int tileY = points[j] & 0xffff;
                        if ((GameWorld.getTile(tileX, tileY) >= 20 || playerUnit.currentFrame == 524288 && GameWorld.getTile(tileX, tileY) == 1)
                                && (ignoreInside || !MathHelper.isInsideBounds(tileX * 11 + 5, tileY * 11 + 5, unit1.bounds))) {
                            blocked = true;
                            break;
                        }
                    }

                    if (!blocked) {
                        if (best == null) {
                            best = unit1;
                            bestDistance = distanceSq;
                        } else if (distanceSq < bestDistance) {
                            best = unit1;
                            bestDistance = distanceSq;
                        }
                        candidates[count++] = unit1;
                    }
                }
            }
        }

        // tracker2 keeps the nearest visible unit even when shouldRetreat then skips marking it.
        tracker2 = best;
        if (best != null) {
            if (!shouldRetreat()) {
                Unit target = best;
                Unit shooter = this;
                int slot = MathHelper.tableValueB(target.type, 2);
                // The marker from the previous call is reused: it is unlinked from its old target,
                // but only if that target still points to it, then moved to the new one.
                if (target.children[slot] == null && lastMarker != null) {
                    Unit previous = lastMarker.children[0];
                    if (previous != null && previous.children[MathHelper.tableValueB(previous.type, 2)] == lastMarker) {
                        previous.children[MathHelper.tableValueB(previous.type, 2)] = null;
                    }
                    target.children[slot] = lastMarker;
                    lastMarker.children[0] = target;
                }
                // With nothing to reuse, a fresh marker is spawned from the pool using sprite set
                // 8, given a cooldown of 400 and facing the same way as the shooter.
                if (target.children[slot] == null) {
                    Unit marker;
                    (marker = spawnFromPool(-3, getLeftX(target), getRightX(target), 21, 0, GameWorld.sprites[8])).clearAndSet(21);
                    marker.children[0] = target;

                    if (shooter.isFacingRight()) {
                        marker.addFlag(1);
                    }
                    marker.addExtraFlag(2);
                    marker.advanceTurn();

                    target.children[MathHelper.tableValueB(target.type, 2)] = marker;
                    marker.cooldown = 400;
                } else {
                    target.children[slot].addExtraFlag(2);
                    target.children[slot].advanceTurn();
                }
                int trackedSlot = MathHelper.tableValueB(tracker2.type, 2);
                // Remembered so the next call can move this marker instead of spawning another.
                lastMarker = best.children[trackedSlot];
                return;
            }
        } else {
            lastMarker = null;
        }
    }

    final void tickBehavior() {
        // chooseTarget sets extra flag 2 again on every call while this marker's target stays
        // chosen.
        removeExtraFlag(2);
        Unit unit = children[0];
        // The marker removes itself once it has no target or the target carries flag 4096.
        if (unit == null || unit.hasFlag(4096)) {
            ActorUpdater.removeFromWorld(this);
            return;
        }
        switch (frameStep) {
            case 0:
            case 1:
                // Aim points are shifted left 8 bits into fixed point. Example: (100, 50) becomes
                // (25600, 12800).
                tryMoveDefault(getLeftX(unit) << 8, getRightX(unit) << 8);
                ActorUpdater.updatePosition(this);
                prepareAttack();
                break;
            default:
                break;
        }
    }

    private int findBestSlot(int current) {
        int bestDiff = Integer.MAX_VALUE;
        int best = current;
        // Tries current - 1 to current + 1, clamped to 23 to 28, each as animation slot - 13. When
        // current is outside 22 to 29 the range is empty and current is returned. tracker2 must
        // not be null.
        for (int slot = Math.max(23, current - 1); slot <= Math.min(28, current + 1); slot++) {
            int[] box = playerUnit.transformBoundsAt(layerCounts, slot + 16 - 29, 0, 0);
            int angle = pixelDistance(box[0] + box[2] >> 1, box[1] + box[3] >> 1, getLeftX(tracker2), getRightX(tracker2));
            // The slot's nominal angle is mirrored when facing right, and the measured angle is
            // clamped to the facing half-circle before the closest slot wins.
            int slotAngle = (29 - slot) * ByteIO.toAngle(15);
            if (isFacingRight()) {
                slotAngle = ByteIO.angle180 - slotAngle;
                if (angle > ByteIO.angle270) {
                    angle = ByteIO.angle180;
                }
            } else if (angle > ByteIO.angle180) {
                angle = 0;
            }
            if (Math.abs(angle - slotAngle) < bestDiff) {
                bestDiff = Math.abs(angle - slotAngle);
                best = slot;
            }
        }

        return best;
    }

    static int calcLaneOffset(int dx, int dy, int base, int step) {
        // The y offset is negated, and negated back when direction is negative, so its sign
        // follows the facing.
        dy = -dy;
        if (direction < 0) {
            dy = -dy;
        }
        boolean negative = false;
        if (dy < 0) {
            dy = -dy;
            negative = true;
        }
        int angle = 0;
        // A horizontal vector (dy 0, dx not 0) keeps angle 0, and a vertical one uses angle90 or
        // angle270.
        if (dx != 0) {
            if (dy > 0) {
                angle = LineMath.arctan(dx, dy);
            }
        } else {
            angle = dy >= 0 ? ByteIO.angle90 : ByteIO.angle270;
        }
        if (angle >= ByteIO.angle90 + step) {
            angle = ByteIO.angle180 - angle;
        }
        // Rounds to the nearest step away from zero. Example: an angle of 2.4 steps plus half a
        // step gives 2. A result one above angle90 / step is capped back to that value.
        int offset = (angle + ((angle <= 0 ? -step : step) >> 1)) / step;
        if (offset == ByteIO.angle90 / step + 1) {
            offset = ByteIO.angle90 / step;
        }
        if (negative) {
            offset = -offset;
        }
        base += offset;
        return base;
    }

    private static int wrapOffset(int angle, int base, int step) {
        // Folds any angle into 0 to angle90; angles past angle180 give a negative offset. Rounding
        // matches calcLaneOffset.
        if (angle < 0) {
            angle += ByteIO.angle360;
        }
        boolean flag;
        if (flag = angle > ByteIO.angle180) {
            angle = ByteIO.angle360 - angle;
        }
        if (angle > ByteIO.angle90) {
            angle = ByteIO.angle180 - angle;
        }
        int offset = (angle + ((angle <= 0 ? -step : step) >> 1)) / step;
        if (flag) {
            offset = -offset;
        }
        base += offset;
        return base;
    }

    public final void draw() {
        if (currentFrame != 524288) {
            Unit unit1 = this;
            // Shadow width is the bounds width plus 13, never under 2, and x is shifted 4 left or
            // 2 right depending on flag 1.
            int width = bounds[2] - unit1.bounds[0] + 13;
            int x = unit1.bounds[0] + unit1.bounds[2] >> 1;
            if (unit1.hasFlag(1)) {
                x -= 4;
            } else {
                x += 2;
            }
            if (width < 2) {
                width = 2;
            }
            // Snaps to an 11-pixel row. Example: posY 54 gives 55 / 11 * 11 = 55, and posY 53
            // gives 54 / 11 * 11 = 44.
            int y = (unit1.posY + 1) / 11 * 11;
            boolean hidden = false;
            // -86065491 marks an unset shadow row override
            if (unit1.stats[11] != -86065491) {
                y = unit1.stats[11];
                // The override is used once and then cleared.
                unit1.stats[11] = -86065491;
            } else if (!unit1.hasPendingAction() || unit1.currentFrame == 131072
                    || unit1.currentFrame == 196608 || direction < 0) {
                // walk down row by row until a ground tile is found
                while (toGridIndex(x, y) < 12) {
                    y += 11;
                    int top = GameWorld.mapBounds[1];
                    int bottom = GameWorld.mapBounds[3];
                    // Leaving the rows between mapBounds[1] and mapBounds[3], in either order,
                    // hides the shadow.
                    if (!(y >= top && y <= bottom || y >= bottom && y <= top)) {
                        hidden = true;
                        break;
                    }
                }

                int tile;
                if ((tile = toGridIndex(x, y)) >= 12 && tile <= 17) {
                    // A ground tile of 12 to 17 writes its rectangle into the shared scratch
                    // array.
                    layerCounts[0] = x / 11 * 11;
                    layerCounts[1] = y - 1;
                    layerCounts[2] = layerCounts[0] + 11;
                    layerCounts[3] = y + 11;
                }
            } else {
                y = unit1.posY;
            }
            if (!hidden) {
                // ground shadow
                ByteIO.graphics.setColor(0x646464);
                ByteIO.graphics.fillArc(
                        x - Sprite.offsetX() - width / 2,
                        y - Sprite.offsetY() - 4, width, 8,
                        0, 360);
            }
        }
        getMap().setLayer(0);
        sprite.setMode(0);
        // The sprite is placed at its map position minus the camera offset.
        int i1 = posX - Sprite.offsetX();
        int j1 = posY - Sprite.offsetY();
        sprite.setPosition(i1, j1);
        sprite.paint();

        // With scrollOffset 1 and no menu open, frame 36 of sprite set 8 is drawn over the unit.
        if (scrollOffset == 1 && !GameWorld.isMenuOpen()) {
            GameWorld.sprites[8].draw(ByteIO.graphics, 36, i1, j1, 0);
        }
    }

    public static void adjustEnergy(int j) {
        // Clamped to 0 to stats[44]. Example: 90 + 30 with a maximum of 100 stores 100.
        playerUnit.stats[43] += j;
        if (playerUnit.stats[43] > playerUnit.stats[44]) {
            playerUnit.stats[43] = playerUnit.stats[44];
        } else if (playerUnit.stats[43] < 0) {
            playerUnit.stats[43] = 0;
        }
        GameWorld.energyChanged = true;
    }

    public static int getEnergy() {
        return playerUnit.stats[43];
    }

    private static boolean drainEnergy() {
        // Runs only with energy left and a linked count that differs from property 1. The full
        // drainAmount is subtracted (clamped at 0), but only the energy actually present is
        // converted. Example: energy 5, drain 20, property 50 gives 5 * 50 / 100 = 2 at difficulty
        // 0, or 250 / 200 = 1 otherwise.
        int i = drainAmount;
        if (playerUnit.stats[43] > 0 && playerUnit.getLinkedCount() != playerUnit.getProperty1()) {
            int j = playerUnit.stats[43] > i ? i : playerUnit.stats[43];
            adjustEnergy(-i);
            if (difficulty == 0) {
                ActorUpdater.addVelocity(playerUnit, j * playerUnit.getProperty1() / 100);
            } else {
                ActorUpdater.addVelocity(playerUnit, j * playerUnit.getProperty1() / 200);
            }
            // Once the linked count reaches property 1, property 0 is set to the same value.
            if (playerUnit.getLinkedCount() >= playerUnit.getProperty1()) {
                playerUnit.setProperty0(playerUnit.getProperty1());
            }
            return true;
        }
        return false;
    }

    public final boolean isAirborne() {
        return frameStep == 25;
    }

    public final boolean isMobile() {
        return frameStep == 30 || frameStep == 31 || frameStep == 38;
    }

    private void alertAllies() {
        // With alertMode 0 nothing happens. Unlike chooseTarget, this scan goes on past null
        // slots.
        if (GameWorld.alertMode == 0) {
            return;
        }
        int i = 0;
        for (int j = 0; j < activeSprites2.length; j++) {
            Unit unit;
            if ((unit = activeSprites2[j]) != null) {
                if (unit.isCaster()) {
                    i += 1;
                }
            }
        }

        if (i > 0) {
            tryStep(30);
        }
    }

    private static boolean isDoubleTap() {
        int j;
        if ((j = ByteIO.lastKeyPressed()) == -1) {
            return false;
        }
        // True when the same key comes again while holdTicks is under 500; holdTicks is reset in
        // both cases.
        if (lastSlotA == j && holdTicks < 500) {
            holdTicks = 0;
            return true;
        }
        lastSlotA = j;
        holdTicks = 0;
        return false;
    }

    private static void steerTowardInput() {
        // Looks at the tile one 11-pixel tile beyond the player's edge in the held direction; a
        // tile of 20 blocks the move. Example: bounds[2] 40 tests tile column 51 / 11 = 4.
        if (!isLocked && !attackUp && !attackDown) {
            if (!downHeld && !attackLeft && !attackRight) {
                // With no direction held, hasTarget looks right and clears flag 1, while debug
                // looks left and sets it.
                if (hasTarget) {
                    if ((rightLane = GameWorld.getTile(
                            (playerUnit.bounds[2] + 11) / 11,
                            playerUnit.getCenterY() / 11)) == 20) {
                        return;
                    }
                    lastSlotC = 160;
                    if (playerUnit.isFacingRight()) {
                        playerUnit.removeFlag(1);
                    }
                } else if (debug) {
                    if ((buildCount =
                            GameWorld.getTile((playerUnit.bounds[0] - 11) / 11,
                                    playerUnit.getCenterY() / 11)) == 20) {
                        return;
                    }
                    lastSlotC = 160;
                    if (playerUnit.isFacingLeft()) {
                        playerUnit.addFlag(1);
                    }
                }
            } else {
                // Down or sideways input first needs the tile below to be free. A side input then
                // picks 161 and its facing, and down alone picks 162.
                targetLane =
                        GameWorld.getTile(playerUnit.getCenterX() / 11,
                                (playerUnit.bounds[3] + 11) / 11);
                buildCount =
                        GameWorld.getTile((playerUnit.bounds[0] - 11) / 11,
                                playerUnit.getCenterY() / 11);
                rightLane =
                        GameWorld.getTile((playerUnit.bounds[2] + 11) / 11,
                                playerUnit.getCenterY() / 11);
                if (targetLane == 20) {
                    return;
                }
                if (attackLeft) {
                    if (buildCount == 20) {
                        return;
                    }
                    lastSlotC = 161;
                    if (playerUnit.isFacingLeft()) {
                        playerUnit.addFlag(1);
                    }
                } else if (attackRight) {
                    if (rightLane == 20) {
                        return;
                    }
                    lastSlotC = 161;
                    if (playerUnit.isFacingRight()) {
                        playerUnit.removeFlag(1);
                    }
                } else {
                    lastSlotC = 162;
                }
            }
        } else {
            // Up input needs the tile above to be free. attackUp and attackDown then pick 159 with
            // left or right facing, and plain up picks 158.
            killCount =
                    GameWorld.getTile(playerUnit.getCenterX() / 11,
                            (playerUnit.bounds[1] - 11) / 11);
            buildCount =
                    GameWorld.getTile((playerUnit.bounds[0] - 11) / 11,
                            playerUnit.getCenterY() / 11);
            rightLane =
                    GameWorld.getTile((playerUnit.bounds[2] + 11) / 11,
                            playerUnit.getCenterY() / 11);
            if (killCount == 20) {
                return;
            }
            if (attackUp) {
                if (buildCount == 20) {
                    return;
                }
                lastSlotC = 159;
                if (playerUnit.isFacingLeft()) {
                    playerUnit.addFlag(1);
                }
            } else if (attackDown) {
                if (rightLane == 20) {
                    return;
                }
                lastSlotC = 159;
                if (playerUnit.isFacingRight()) {
                    playerUnit.removeFlag(1);
                }
            } else {
                lastSlotC = 158;
            }
        }
        // Also reached when nothing sets lastSlotC, so the value from the previous call is used
        // again.
        playerUnit.tryMoveTo(524288, 41);
    }
}
