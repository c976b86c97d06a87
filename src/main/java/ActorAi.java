/**
 * AI state machines for several unit types, plus small input and resource helpers.
 */
public final class ActorAi {

    /**
     * Adds value to reserve while the reserve is below 20.
     *
     * @param delta amount to add to reserve
     * @return new reserve value, or 20 if the reserve was already at the cap
     */
    static int addCapped(int delta) {
        // The cap is checked before adding, so the reserve can pass 20. For example, 19 + 5 stores
        // and returns 24. Once the reserve is at 20 or more it stays unchanged and 20 is returned,
        // even if it is higher.
        int resultReserve = 0;
        if (GameState.statCursor < 20) {
            GameState.statCursor += delta;
            resultReserve = GameState.statCursor;
        } else {
            resultReserve = 20;
        }
        return resultReserve;
    }

    /**
     * Checks if key is one of the action keys.
     *
     * @param keyCode key code to check
     * @return true if key triggers an action
     */
    public static boolean isActionKey(int keyCode) {
        boolean isActionKey = false;
        // Six key codes count as action keys. The second check runs only when the first one
        // failed.
        if (keyCode == 13 || keyCode == 17 || keyCode == 16) {
            isActionKey = true;
        }
        if (!isActionKey && (keyCode == 12 || keyCode == 14 || keyCode == 15)) {
            isActionKey = true;
        }
        return isActionKey;
    }

    /**
     * Sets the skipLogic flag unless the player unit is in frame 458752.
     *
     * @return true if camera lock was set
     */
    static boolean update() {
        // At this frame the lock flag is left as it is, not cleared.
        if (Actor.player.actionId == 458752) {
            return false;
        }
        Actor.skipLogic = true;
        return true;
    }

    /** Returns true if any bit of mask is set in the input flags (callers pass 4). */
    static boolean hasFlag(int mask) {
        // Callers test the mask value 4, which is bit index 2.
        return (Actor.itemBits & mask) != 0;
    }

    /**
     * Checks if key matches any key binding.
     *
     * @param keyCode key code to check
     * @return true if key matches one of the bound values or the cell id at the player unit's position
     */
    static boolean matchesAnyKey(int keyCode) {
        boolean matchesBinding = false;
        // The static bindings are compared first. tileAt runs only when none of them match.
        if (Actor.spareA == keyCode || Actor.spareB == keyCode || Actor.tileBelow == keyCode
                || Actor.tileAbove == keyCode || Actor.tileLeft == keyCode || Actor.tileRight == keyCode
                || Actor.tileAt(Actor.player.posX, Actor.player.posY) == keyCode) {
            matchesBinding = true;
        }
        return matchesBinding;
    }

    /**
     * Runs the state machine of a ground enemy for one event.
     *
     * <p>Each entity has a 2D state machine: (event, animation frame) -> action.
     *
     * @param entity the entity to update
     * @param event event type that triggered the update
     * @param state auxiliary value; compared with 32 for event 4
     * @return false for events 7 and 8 when a linked actor is not dead or the entity is off screen, true otherwise
     */
    public static boolean handleEvent(Actor entity, int event, int state) {
        int lookupId = event;
        Actor player = GameState.player;

        switch (lookupId) {

            case -2:
            case -1:
            case 4:
                if (entity.spawnParams[6] != 1) {
                    entity.currentSequence().mirrorMode = 0;
                    entity.animator.palette = 1;
                }
                // Grid snap, first step and the 32768 flag apply only for events -1 and -2, or
                // event 4 with state 32. Other event-4 states get only the map and animation reset
                // above and the counters[0] reset below.
                if (lookupId == -1 || lookupId == -2 || (lookupId == 4 && state == 32)) {
                    entity.placeOnGround();
                    entity.tryMove(1);
                    entity.addStateFlag(32768);
                    entity.setMaxHealth(entity.spawnParams[10]);
                }
                // counters[0] is reset to -1 on every init event. In Java -1 % 3 is -1, so right
                // after init the checks "% 3 == 0" and "% 3 != 2" both treat the unit as not on a
                // multiple of 3.
                entity.counters[0] = -1;
                break;

            // Event 0: regular tick update
            case 0:
                // Touching the player unit's hitbox makes the unit hit itself and return at once,
                // skipping movement, animation and the ground nudge for this tick.
                if (TileUtil.rectsIntersect(entity.bounds, player.fillBoundsAt(Actor.scratchBounds, 0))) {
                    entity.receiveEvent(1002, 350, 0, 0, entity);
                    return true;
                }
                SpriteUpdater.moveWithCollision(entity, true);

                int cmd = entity.pickByDistance(Actor.pointTable);
                // At a vertical gap of 120 or more the region command is forced to -1, so
                // onHit gets -1 instead of the region found.
                if (MathUtil.abs(player.posY - entity.posY) >= 120) {
                    cmd = -1;
                }

                entity.setAnimWithDir(0, 1);

                switch (entity.actionId) {
                    case 0:
                        switch (entity.actionState) {
                            case 1:
                                if (entity.isInsideView()) {
                                    entity.tryMoveTo(65536, 106);
                                }
                                break;
                        }
                        break;
                    case 65536:
                        switch (entity.actionState) {
                            case 2:
                                if (entity.isOffRoute()) {
                                    entity.snapToRoute();
                                    entity.tryMove(106);
                                } else {
                                    if (entity.distanceTo(player) > 150) {
                                        entity.setAnimId(11);
                                        entity.velocityX = (entity.posX < player.posX) ? 768 : -768;
                                    } else if (entity.distanceTo(player) < 100) {
                                        entity.setAnimId(1);
                                        entity.velocityX = (entity.posX < player.posX) ? 768 : -768;
                                    } else if (entity.tickCounter >= entity.spawnParams[9]) {
                                        entity.tryMove(109);
                                    }
                                }
                                break;
                            case 3:
                            case 114:
                                entity.killSelfIfDone();
                                break;
                            case 105:
                                int stateIdx = entity.getFrameIndex();
                                stateIdx = entity.animator.frames.frameIndex(stateIdx, entity.animator.frame);
                                if (entity.animator.frames.rectCount(stateIdx) > 0) {
                                    int[] bounds = entity.fillBoundsAt(Actor.scratchBounds, 0);
                                    // A hit lands only when the hitbox has nonzero width, overlaps
                                    // the player unit, cooldownA is not positive, and the player
                                    // unit is not at frame 65536 step 6. The push is away from the
                                    // unit: a unit right of the player unit pushes at -768.
                                    if (bounds[0] != bounds[2] && TileUtil.rectsIntersect(bounds, player.bounds) && Actor.cooldownA <= 0 && (player.actionId != 65536 || player.actionState != 6)) {
                                        player.receiveEvent(1036, 400, (entity.centerX() > player.centerX()) ? -768 : 768, -3584, entity);
                                    }
                                }
                                entity.killSelfIfDone();
                                break;
                            case 106:
                                entity.chaseTarget(player);
                                if (entity.getFrameIndex() != 7) {
                                    int levelCmd = entity.spawnParams[6];
                                    // Both levels run onHit unless cmd is not 3 and
                                    // counters[0] is a multiple of 3, in which case step 3 starts.
                                    // Any other spawnParams[6] value does nothing here.
                                    switch (levelCmd) {
                                        case 0:
                                            if (entity.tickCounter >= entity.spawnParams[9]) {
                                                if (cmd == 3) {
                                                    entity.onHit(cmd);
                                                } else if (entity.counters[0] % 3 == 0) {
                                                    entity.tryMove(3);
                                                } else {
                                                    entity.onHit(cmd);
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (entity.tickCounter >= entity.spawnParams[9]) {
                                                if (cmd == 3 || entity.counters[0] % 3 != 0) {
                                                    entity.onHit(cmd);
                                                } else {
                                                    entity.tryMove(3);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    entity.killSelfIfDone();
                                }
                                break;
                            case 109:
                                int stateIndex = entity.getFrameIndex();
                                // Only states 10, 4, 3 and 9 stay in step 109; any other state
                                // cancels the pending move.
                                if (stateIndex != 10 && stateIndex != 4 && stateIndex != 3 && stateIndex != 9) {
                                    entity.killSelfIfDone();
                                } else {
                                    // Before tickCounter reaches 1700 the unit deals contact hits
                                    // without push. From 1700 on it retargets to 6, 106.
                                    if (entity.tickCounter >= 1700) {
                                        entity.setAnimWithDir2(6, 106);
                                        entity.clearMotion();
                                    } else {
                                        int[] bounds = entity.fillBoundsAt(Actor.scratchBounds, 0);
                                        if (bounds[0] != bounds[2] && TileUtil.rectsIntersect(bounds, player.bounds) && Actor.cooldownA <= 0 && (player.actionId != 65536 || player.actionState != 6)
                                        ) {
                                            player.receiveEvent(1036, 400, 0, 0, entity);
                                        }
                                    }
                                    if (Actor.menuKey) {
                                        player.moveBy(4608, 0);
                                    }
                                }
                                break;
                            case 111:
                                entity.tryMove(106);
                                break;
                        }
                        break;
                }
                // Nudge the entity sideways when the tile under it is not 20 or 23
                int tile = GameState.getTileType(entity.posX / 20, (entity.bounds[3] + 20) / 20);
                // This runs after the frame switch for every frame. If the tile below is neither
                // 20 nor 23, the unit moves 10 toward a neighbouring column that is, with the
                // right side checked first.
                if (tile != 20 && tile != 23) {
                    entity.clearAccelX();
                    if (GameState.getTileType(entity.posX / 20 + 1, (entity.bounds[3] + 20) / 20) == 20 || GameState.getTileType(entity.posX / 20 + 1, (entity.bounds[3] + 20) / 20) == 23) {
                        entity.setX(entity.posX + 10);
                    } else if (GameState.getTileType(entity.posX / 20 - 1, (entity.bounds[3] + 20) / 20) == 20 || GameState.getTileType(entity.posX / 20 - 1, (entity.bounds[3] + 20) / 20) == 23) {
                        entity.setX(entity.posX - 10);
                    }
                }
                break;
            case 1001:
            case 1002:
            case 1005:
                SpriteUpdater.addStat(entity, -50);
                // With no linked count left the unit enters step 114, whose completion (event 2)
                // retargets to 12, 115 and then removes the unit.
                if (entity.getHealth() <= 0) {
                    entity.tryMove(114);
                } else {
                    if (entity.actionId == 0) {
                        entity.tryMoveTo(65536, 106);
                    }
                    entity.setCounterA(4);
                }
                break;
            case 1027:
                // Larger threshold first. For example, with spawnParams[10] = 30, a linked count
                // of 15 or more sets 15, 10 to 14 sets 10, and below 10 leaves property 0
                // unchanged.
                if (entity.getHealth() >= (entity.spawnParams[10] >> 1)) {
                    entity.setHealth(entity.spawnParams[10] >> 1);
                } else if (entity.getHealth() >= (entity.spawnParams[10] / 3)) {
                    entity.setHealth(entity.spawnParams[10] / 3);
                }
                entity.setCounterA(4);
                break;
            case 8:
            case 7:
                // && binds tighter than ||, so each linked actor counts only when present and
                // not dead (isDead). Null entries never cause false.
                if (entity.linkedActors[0] != null && !entity.linkedActors[0].isDead() || entity.linkedActors[1] != null && !entity.linkedActors[1].isDead() || entity.linkedActors[2] != null && !entity.linkedActors[2].isDead() || !TileUtil.rectCornersInside(entity.bounds)) {
                    return false;
                }
                return true;
            case 2:
                switch (entity.actionState) {
                    case 3:
                        entity.clearMotion();
                        entity.chaseTarget(player);
                        entity.setAnimWithDir2(2, 106);
                        break;
                    case 114:
                        entity.setAnimWithDir2(12, 115);
                        entity.clearMotion();
                        break;
                    case 106:
                        if (entity.getSequenceHigh() == 0) {
                            entity.setAnim(7, 65536, 106);
                        } else {
                            entity.counters[0]++;
                            entity.setAnimId(0);
                            entity.clearMotion();
                        }
                        break;
                    case 109:
                        switch (entity.spawnParams[6]) {
                            case 0:
                                entity.chaseTarget(player);
                                // Dodge back with state 9 while more than a third of
                                // spawnParams[10] is linked and counters[0] % 3 is not 2. The first
                                // check after init passes because -1 % 3 is -1.
                                if (entity.getHealth() > (entity.spawnParams[10] / 3) && entity.counters[0] % 3 != 2) {
                                    entity.setAnimWithDir2(9, 106);
                                    entity.velocityX = (entity.posX < player.posX) ? 768 : -768;
                                } else {
                                    if (entity.getFrameIndex() == 10) {
                                        entity.setAnimWithDir2(6, 106);
                                        // The table value is used directly as a linkedActors index,
                                        // and only null is checked before removal.
                                        int property = TileUtil.getTileB(entity.actorType, 6);
                                        property += 0;
                                        if (entity.linkedActors[property] != null) {
                                            SpriteUpdater.handleDefeat(entity.linkedActors[property]);
                                        }
                                        entity.clearMotion();
                                    } else if (entity.getFrameIndex() == 11) {
                                        entity.setAnimId(10);
                                        entity.velocityX = (entity.posX < player.posX) ? 512 : -512;
                                    } else {
                                        entity.setAnimWithDir2(11, 109);
                                        entity.velocityX = (entity.posX < player.posX) ? 768 : -768;
                                    }
                                }
                                break;
                            case 1:
                                entity.chaseTarget(player);
                                if (entity.getHealth() > (entity.spawnParams[10] / 3) && entity.counters[0] % 3 != 2) {
                                    entity.setAnimWithDir2(9, 106);
                                    entity.velocityX = (entity.posX < player.posX) ? 768 : -768;
                                } else if (entity.getFrameIndex() == 10 || entity.getFrameIndex() == 3) {
                                    entity.setAnimWithDir2(6, 106);
                                    int flagIndex = TileUtil.getTileB(entity.actorType, 6);
                                    flagIndex += 0;
                                    if (entity.linkedActors[flagIndex] != null) {
                                        SpriteUpdater.handleDefeat(entity.linkedActors[flagIndex]);
                                    }
                                    entity.clearMotion();
                                } else if (entity.getFrameIndex() == 2) {
                                    // Below 30 gives state 3, below 60 gives state 4, and
                                    // everything else gives state 10.
                                    int rand = MathUtil.random(0, 100);
                                    if (rand < 30) {
                                        entity.setAnimId(3);
                                    } else if (rand < 60) {
                                        entity.setAnimId(4);
                                    } else {
                                        entity.setAnimId(10);
                                    }
                                    entity.velocityX = (entity.posX < player.posX) ? 512 : -512;
                                } else {
                                    entity.setAnimWithDir2(2, 109);
                                    entity.velocityX = (entity.posX < player.posX) ? 768 : -768;
                                }
                                break;
                        }
                        break;
                    case 105:
                        entity.clearMotion();
                        if (entity.counters[0] % 3 == 0) {
                            entity.setAnimWithDir2(9, 106);
                        } else {
                            entity.setAnimWithDir2(10, 106);
                        }
                        // Step 105 decrements counters[0] and step 106 increments it, so the modulo-3
                        // choices alternate across attack cycles.
                        entity.counters[0]--;
                        break;
                    case 115:
                        SpriteUpdater.handleDefeat(entity);
                        break;
                    case 2:
                        entity.setAnimId(0);
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Runs the state machine of a unit that chases and attacks the player unit.
     *
     * @param entity the entity to update
     * @param event the event type triggering the update
     * @return always true
     */
    public static boolean handleBattle(Actor entity, int event) {
        switch (event) {
            case -2:
            case -1:
            case 4:
                // Copies spawnParams[11] to [20] into counters[0] to [9], so spawnParams needs at
                // least 21 entries. counters[9] becomes the hit-point threshold of step 8.
                for (int i = 0; i < 10; i++) {
                    entity.counters[i] = entity.spawnParams[i + 11];
                }
                entity.tryMove(1);
                entity.setMaxHealth(entity.spawnParams[10]);
                entity.animator.palette = entity.spawnParams[9];
                break;
            case 0:
                entity.moveLinkedTo(22);
                // The airborne-contact branch does not break, so the chase logic below still runs
                // this tick. Steps 38 and 24 break only on overlap, and step 43 always breaks.
                if (Actor.player.isAttacking() && TileUtil.rectsIntersect(entity.bounds, Actor.player.fillBoundsAt(Actor.scratchBounds, 0))) {
                    GameState.showInfo(15);
                    entity.receiveEvent(1002, 350, 0, 0, entity);
                } else if (Actor.player.actionState == 38) {
                    if (TileUtil.rectsIntersect(Actor.player.fillBoundsAt(Actor.scratchBounds, 0), entity.bounds)) {
                        entity.dropItem();
                        entity.clearMotion();
                        entity.tryMove(3);
                        break;
                    }
                } else if (Actor.player.actionState == 24) {
                    if (TileUtil.rectsIntersect(entity.bounds, Actor.player.bounds)) {
                        entity.receiveEvent(1002, 200, 0, 0, entity);
                        break;
                    }
                } else if (Actor.player.actionState == 43) {
                    SpriteUpdater.addStat(entity, -Actor.evArg1);
                    entity.tryMoveTo(65536, 113);
                    entity.clearMotion();
                    break;
                }
                // Chasing needs an immobile player unit, pendingState other than 3, and
                // canAct. Otherwise the unit resets to step 1.
                if (!Actor.player.isSpecialActive() && Actor.pendingState != 3 && Actor.canAct) {
                    // Steps 3, 4 and 9 are never overridden here. Alignment (within 10 vertically
                    // and 100 horizontally, without overlap) starts step 6 unless already in 6, 7
                    // or 8. From step 1 the unit waits for the range check below.
                    if (entity.actionState != 3 && entity.actionState != 4 && entity.actionState != 9) {
                        if (Math.abs(Actor.player.centerY() - entity.centerY()) <= 10 && Math.abs(Actor.player.centerX() - entity.centerX()) <= 100 && !TileUtil.rectsIntersect(entity.bounds, Actor.player.bounds)) {
                            if (entity.actionState != 6 && entity.actionState != 8 && entity.actionState != 7) {
                                entity.tryMove(6);
                            }
                        } else if (entity.actionState != 1) {
                            entity.tryMove(2);
                        }
                    }
                    switch (entity.actionState) {
                        case 1:
                            // For example, a screenWidth of 240 starts the chase at an approximate
                            // distance of 200.
                            if (TileUtil.maxApprox(Actor.player.centerX() - entity.centerX(), Actor.player.centerY() - entity.centerY()) <= (ScreenConstants.screenWidth - 40)) {
                                entity.tryMove(2);
                            }
                            break;
                        case 2:
                            entity.chaseTarget(Actor.player);
                            // Horizontal dead zone of 40 either side. On overlap inside it the
                            // unit always moves right at 2048, whichever side it is on.
                            if (entity.centerX() + 40 < Actor.player.centerX()) {
                                entity.velocityX = 1024;
                            } else if (entity.centerX() - 40 > Actor.player.centerX()) {
                                entity.velocityX = -1024;
                            } else if (TileUtil.rectsIntersect(entity.bounds, Actor.player.bounds)) {
                                entity.velocityX = 2048;
                            } else {
                                entity.velocityX = 0;
                            }
                            // Vertical dead zone of 5 either side.
                            if (entity.centerY() < Actor.player.centerY() - 5) {
                                entity.velocityY = 1024;
                            } else if (entity.centerY() > Actor.player.centerY() + 5) {
                                entity.velocityY = -1024;
                            } else {
                                entity.velocityY = 0;
                            }
                            break;
                        case 6:
                            entity.tryMove(7);
                            break;
                        case 7:
                            entity.clearMotion();
                            if (entity.animator.frames.rectCount(entity.animator.frames.frameIndex(entity.getFrameIndex(), entity.animator.frame)) > 0) {
                                Actor.player.receiveEvent(1003, 100, 0, 0, entity);
                            }
                            entity.killSelfIfDone();
                            break;
                        case 8:
                            // counters[9] comes from spawnParams[20] at init.
                            if (entity.frameCounter >= entity.counters[9]) {
                                entity.tryMove(7);
                            }
                            break;
                        case 9:
                            entity.killSelfIfDone();
                            break;
                    }
                } else {
                    entity.clearMotion();
                    entity.tryMove(1);
                }
                break;
            case 1002:
            case 1005:
                SpriteUpdater.addStat(entity, -Actor.evArg1);
                if (entity.getHealth() <= 0) {
                    entity.tryMove(3);
                } else {
                    entity.tryMove(9);
                    entity.setCounterA(0);
                }
                break;
            case 1017:
                SpriteUpdater.addStat(entity, -Actor.evArg1);
                entity.tryMoveTo(65536, 113);
                break;
            case 2:
                switch (entity.actionState) {
                    case 3:
                        // The unit is removed before the marker is spawned.
                        SpriteUpdater.handleDefeat(entity);
                        entity.dropItem();
                        break;
                    case 4:
                        entity.setAnimWithDir2(86, 3);
                        break;
                    case 1:
                        entity.setAnimId(157);
                        break;
                    case 2:
                        entity.setAnimId(84);
                        entity.chaseTarget(Actor.player);
                        break;
                    case 6:
                        if (!entity.hasRenderFlag(2)) {
                            entity.setAnimId(84);
                        }
                        break;
                    case 7:
                        if (!entity.hasRenderFlag(2)) {
                            entity.chaseTarget(Actor.player);
                            int targetAnim = 5;
                            // A roll above 3 picks 29, or 174 with extra flag 4, and passes it
                            // through computeAngle. Otherwise 5 is used unchanged.
                            if (MathUtil.random(0, 10) > 3) {
                                targetAnim = 29;
                                if (entity.hasRenderFlag(4)) {
                                    targetAnim = 174;
                                }
                                targetAnim = Actor.computeAngle(Actor.player.centerX() - entity.centerX(), Actor.player.centerY() - entity.centerY(), targetAnim, Actor.angle15);
                            }
                            entity.setAnimWithDir2(targetAnim, 8);
                            GameState.showInfo(11);
                        }
                        break;
                    case 8:
                        if (!entity.hasRenderFlag(2)) {
                            if (entity.isSpecialActive()) {
                                entity.tryMove(1);
                            } else {
                                entity.setAnimId(84);
                            }
                        }
                        break;
                    case 9:
                        entity.setAnimWithDir2(87, 106);
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Runs the state machine of a unit whose movement pattern is chosen by spawnParams[8].
     *
     * @param entity the enemy entity choosing action
     * @param direction the event type triggering the update
     * @param state auxiliary value; compared with 32 for event 4
     * @return always true
     */
    public static boolean handleInput(Actor entity, int direction, int state) {
        Actor player = GameState.player;
        switch (direction) {
            case -1:
            case 4:
                Actor unit = entity;
                // Pattern 6 spawns only on event 4, whatever the state. Event -1 for pattern 6
                // goes to the regular init below. Event -2 is not handled by this method.
                if (unit.spawnParams[8] == 6 && direction != -1) {
                    // The time mark and the static spareY are read back by step 4 of every
                    // pattern-6 unit.
                    Actor.timeStamp = GameState.currentTimeMillis();
                    Actor.spareY++;
                    unit.setAnimId(2);
                    unit.addStateFlag(32768);
                    unit.tryMove(3);
                    unit.posX = GameState.pageSizes[0] + 5;
                } else if (direction == -1 || (direction == 4 && state == 32)) {
                    unit.tryMove(0);
                    unit.addStateFlag(32768);
                    unit.setMaxHealth(unit.spawnParams[6]);
                }
                break;
            case 1017:
            case 1027:
            case 1005:
            case 1002:
                SpriteUpdater.addStat(entity, -Actor.evArg1);
                if (entity.getHealth() <= 0) {
                    entity.tryMove(2);
                } else {
                    // A hit moves a unit from step 0 to step 1, and extra flag 4 quarters its next
                    // step-1 velocity once.
                    if (entity.actionState == 0) {
                        entity.tryMove(1);
                    }
                    entity.setCounterA(4);
                    entity.addRenderFlag(4);
                }
                break;
            case 0:
                entity.moveLinkedTo(9);
                // spareY is static and shared with the pattern-6 spawner. On a fresh count
                // of 0 the first three ticks of contact only raise it to 3, and the fourth removes
                // the unit and resets it to 0.
                if (player.actionState == 38) {
                    if (TileUtil.rectsIntersect(player.fillBoundsAt(Actor.scratchBounds, 0), entity.bounds)) {
                        if (Actor.spareY >= 3) {
                            entity.dropItem();
                            entity.clearMotion();
                            SpriteUpdater.handleDefeat(entity);
                            Actor.spareY = 0;
                        } else {
                            Actor.spareY++;
                        }
                        break;
                    }
                } else if (player.actionState == 24 && TileUtil.rectsIntersect(entity.bounds, player.bounds)) {
                    entity.dropItem();
                    entity.clearMotion();
                    SpriteUpdater.handleDefeat(entity);
                    break;
                }
                // A mobile player unit or no fast-forward puts the unit back to step 0.
                if (player.isSpecialActive() || !Actor.canAct) {
                    entity.clearMotion();
                    entity.tryMove(0);
                    break;
                }
                switch (entity.actionState) {
                    case 0:
                        if (entity.getFrameIndex() == 4) {
                            int collisionData = entity.animator.frames.frameIndex(entity.getFrameIndex(), entity.animator.frame);
                            // A contact hit in state 4 and the distance check below can both run
                            // in the same tick.
                            if (entity.animator.frames.rectCount(collisionData) > 0 && TileUtil.rectsIntersect(entity.fillBoundsAt(Actor.scratchBounds, 0), player.bounds)) {
                                player.receiveEvent(1003, 125, 0, 0, entity);
                                entity.clearMotion();
                                entity.tryMove(2);
                            }
                        }
                        if (TileUtil.maxApprox(player.posX - entity.posX, player.posY - entity.posY) <= entity.spawnParams[7]) {
                            entity.tryMove(1);
                        }
                        break;
                    case 1:
                        if (TileUtil.rectsIntersect(entity.bounds, player.bounds)) {
                            player.receiveEvent(1003, 125, 0, 0, entity);
                            entity.clearMotion();
                            entity.tryMove(2);
                        } else {
                            switch (entity.spawnParams[8]) {
                                case 0:
                                case 3:
                                    entity.chaseTarget(player);
                                    // X is compared by posX and Y by center, against the player
                                    // unit's box, so the unit stops while inside the box.
                                    if (entity.posX < player.bounds[0]) {
                                        entity.velocityX = 512;
                                    } else if (entity.posX > player.bounds[2]) {
                                        entity.velocityX = -512;
                                    } else {
                                        entity.velocityX = 0;
                                    }
                                    if (entity.centerY() < player.bounds[1]) {
                                        entity.velocityY = 512;
                                    } else if (entity.centerY() > player.bounds[3]) {
                                        entity.velocityY = -512;
                                    } else {
                                        entity.velocityY = 0;
                                    }
                                    // Pattern 3 moves counters[1] one step toward 0 per tick and
                                    // applies it scaled by 256 as a vertical offset. For example,
                                    // 15 gives 3840.
                                    if (entity.spawnParams[8] == 3 && entity.counters[1] != 0) {
                                        if (entity.counters[1] > 0) {
                                            entity.counters[1]--;
                                        } else if (entity.counters[1] < 0) {
                                            entity.counters[1]++;
                                        }
                                        entity.setAccel(0, entity.counters[1] << 8);
                                    }
                                    break;
                                case 1:
                                    entity.chaseTarget(player);
                                    // Pattern 1 moves horizontally only once it is vertically
                                    // inside the player unit's box.
                                    if (entity.centerY() < player.bounds[1]) {
                                        entity.velocityY = 512;
                                    } else if (entity.centerY() > player.bounds[3]) {
                                        entity.velocityY = -512;
                                    } else {
                                        entity.velocityY = 0;
                                        // Horizontal movement only once vertically aligned
                                        if (entity.posX < player.bounds[0]) {
                                            entity.velocityX = 512;
                                        } else if (entity.posX > player.bounds[2]) {
                                            entity.velocityX = -512;
                                        } else {
                                            entity.velocityX = 0;
                                        }
                                    }
                                    break;
                                case 2:
                                    // Pattern 2 keeps its previous velocity until tickCounter reaches
                                    // 1000.
                                    if (entity.tickCounter >= 1000) {
                                        entity.chaseTarget(player);
                                        if (entity.posX < player.bounds[0]) {
                                            entity.velocityX = 512;
                                        } else if (entity.posX > player.bounds[2]) {
                                            entity.velocityX = -512;
                                        } else {
                                            entity.velocityX = 0;
                                        }
                                        if (entity.centerY() < player.bounds[1]) {
                                            entity.velocityY = 512;
                                        } else if (entity.centerY() > player.bounds[3]) {
                                            entity.velocityY = -512;
                                        } else {
                                            entity.velocityY = 0;
                                        }
                                    }
                                    break;
                                case 4:
                                    entity.chaseTarget(player);
                                    int targetX = player.centerX();
                                    int targetY = player.centerY();
                                    int currentX = entity.posX;
                                    int currentY = entity.posY;
                                    int idx = entity.counters[2];
                                    int y1 = currentY;
                                    int x1 = currentX;
                                    int y2 = targetY;
                                    int x2 = targetX;
                                    Actor unit2 = entity;
                                    // Pattern 4 circles the player unit: the distance on each axis
                                    // is scaled by 256, divided by the radius in counters[2], then
                                    // scaled by 4. For example, with |dx| 30, |dy| 40 and radius
                                    // 90: 7680 / 90 = 85, times 1024 then shifted right by 8 gives
                                    // 340; 10240 / 90 = 113 gives 452.
                                    int dx = MathUtil.abs(x1 - x2) << 8;
                                    int dy = MathUtil.abs(y1 - y2) << 8;
                                    // A radius at or below zero is clamped to 1 so the divisions
                                    // below never divide by zero.
                                    if (idx <= 0) {
                                        idx = 1;
                                    }
                                    int dx_div = dx / idx;
                                    dy /= idx;
                                    int dx_scaled = dx_div << 10;
                                    int dy_scaled = dy << 10;
                                    dx_scaled >>= 8;
                                    dx = dx_scaled;
                                    dy_scaled >>= 8;
                                    dy = dy_scaled;
                                    // The axes are swapped on purpose, so the velocity is
                                    // perpendicular to the line to the player unit: velocityX takes
                                    // the scaled vertical gap and velocityY the negated horizontal
                                    // gap.
                                    if (y1 <= y2) {
                                        unit2.velocityX = dy;
                                    } else {
                                        unit2.velocityX = -dy;
                                    }
                                    if (x1 <= x2) {
                                        unit2.velocityY = -dx;
                                    } else {
                                        unit2.velocityY = dx;
                                    }
                                    // Outside the current radius the orbit velocity is replaced by
                                    // a straight 512 step toward the player unit's center, which
                                    // pulls the unit back onto the circle.
                                    if (TileUtil.maxApprox(player.centerX() - entity.posX, player.centerY() - entity.posY) > entity.counters[2]) {
                                        if (entity.posX < player.centerX()) {
                                            entity.velocityX = 512;
                                        } else if (entity.posX > player.centerX()) {
                                            entity.velocityX = -512;
                                        } else {
                                            entity.velocityX = 0;
                                        }
                                        if (entity.centerY() < player.centerY()) {
                                            entity.velocityY = 512;
                                        } else if (entity.centerY() > player.centerY()) {
                                            entity.velocityY = -512;
                                        } else {
                                            entity.velocityY = 0;
                                        }
                                    }
                                    // The player unit's own velocity is added last, so the orbit
                                    // moves along with the player unit.
                                    entity.velocityX = entity.velocityX + player.velocityX;
                                    entity.velocityY = entity.velocityY + player.velocityY;
                                    // The radius shrinks by 5 for every whole 1000 of tickCounter: 90
                                    // at the start, 70 at 4000, 0 at 18000, and negative after
                                    // that, which the clamp above turns into 1.
                                    entity.counters[2] = 90 - ((entity.tickCounter / 1000) * 5);
                                    break;
                                case 5:
                                    // Past the last waypoint, the unit heads for the player's box.
                                    if (entity.counters[3] >= ScreenConstants.menuBounds.length) {
                                        if (entity.posX < player.bounds[0]) {
                                            entity.velocityX = 512;
                                        } else if (entity.posX > player.bounds[2]) {
                                            entity.velocityX = -512;
                                        } else {
                                            entity.velocityX = 0;
                                        }
                                        if (entity.centerY() < player.bounds[1]) {
                                            entity.velocityY = 512;
                                        } else if (entity.centerY() > player.bounds[3]) {
                                            entity.velocityY = -512;
                                        } else {
                                            entity.velocityY = 0;
                                        }
                                        break;
                                    }
                                    // counters[3] indexes an x at an even position and its y at the
                                    // next. Both are shifted by the world offset.
                                    int buttonX = ScreenConstants.menuBounds[entity.counters[3]] + GameState.cameraX;
                                    int buttonY = ScreenConstants.menuBounds[entity.counters[3] + 1] + GameState.cameraY;
                                    if (entity.posX < buttonX) {
                                        entity.velocityX = 512;
                                    } else if (entity.posX > buttonX) {
                                        entity.velocityX = -512;
                                    } else {
                                        entity.velocityX = 0;
                                    }
                                    if (entity.centerY() < buttonY) {
                                        entity.velocityY = 512;
                                    } else if (entity.centerY() > buttonY) {
                                        entity.velocityY = -512;
                                    } else {
                                        entity.velocityY = 0;
                                    }
                                    // Within 30 of a waypoint, the index moves on by 2 to the next
                                    // pair.
                                    if (TileUtil.maxApprox(buttonX - entity.posX, buttonY - entity.posY) <= 30) {
                                        entity.counters[3] += 2;
                                    }
                                    break;
                            }
                            // Shifts keep the sign: 512 becomes 128 and -512 becomes -128.
                            if (entity.hasRenderFlag(4)) {
                                entity.velocityX = entity.velocityX >> 2;
                                entity.velocityY = entity.velocityY >> 2;
                                entity.clearRenderFlag(4);
                            }
                        }
                        break;
                    case 4:
                        // Within 500 of the spawn time mark the unit is held at GameState.pageSizes[0] +
                        // 10.
                        if (GameState.currentTimeMillis() - Actor.timeStamp < 500L) {
                            entity.setAnimId(3);
                            entity.posX = GameState.pageSizes[0] + 10;
                        } else {
                            // Each later tick consumes one pending spawn, putting this unit back
                            // to state 2 at GameState.pageSizes[0] + 5.
                            if (Actor.spareY > 0) {
                                entity.setAnimId(2);
                                entity.posX = GameState.pageSizes[0] + 5;
                                Actor.spareY--;
                            }
                            entity.velocityX = 4608;
                            int[] bounds = player.fillBoundsAt(Actor.scratchBounds, 0);
                            // No hit while the player unit is in step 38.
                            if (TileUtil.rectsIntersect(entity.bounds, bounds) && player.actionState != 38) {
                                player.receiveEvent(1003, 900, 0, 0, entity);
                                entity.clearMotion();
                                entity.tryMove(2);
                            }
                            // Despawns once its right edge passes GameState.pageSizes[2].
                            if (entity.bounds[2] > GameState.pageSizes[2]) {
                                entity.requestRemoval();
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (entity.actionState) {
                    case 1:
                        entity.chaseTarget(player);
                        // Step 1 completion seeds each pattern's state: counters[1] for pattern 3,
                        // radius 90 for pattern 4, and waypoint index 0 for pattern 5.
                        if (entity.spawnParams[8] == 3) {
                            entity.counters[1] = MathUtil.random(10, 20);
                        } else if (entity.spawnParams[8] == 4) {
                            entity.counters[2] = 90;
                        } else if (entity.spawnParams[8] == 5) {
                            entity.counters[3] = 0;
                        }
                        break;
                    case 2:
                        entity.dropItem();
                        SpriteUpdater.handleDefeat(entity);
                        break;
                    case 4:
                        entity.setAnimId(2);
                        break;
                    case 0:
                        entity.clearMotion();
                        entity.setAnimId(0);
                        break;
                    case 3:
                        entity.tryMove(4);
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Handles the end states of an entity: victory or defeat flags depending on
     * the sprite state, then moves the entity to step 3.
     *
     * @param entity the entity being updated
     */
    static void registerPickup(Actor entity) {
        // State 9 takes priority over state 8. Any other state sets neither flag, but the steps
        // below still run.
        if (entity.animator.animId == 9) {
            Actor.addStamina(Actor.unusedLimit);
            GameState.hudSignalDirty = true;
        } else if (entity.animator.animId == 8) {
            GameState.player.counters[10] += Actor.fxCount;
            GameState.hudSpecialDirty = true;
        }
        // A counters[3] of zero or below is raised to 2.
        if (GameState.player.counters[3] <= 0) {
            GameState.player.counters[3] = 2;
        }
        entity.tryMove(3);
        long tickTimeNs = GameState.currentTimeMillis();
        // The mark advances only after at least 1000 has passed since the last mark.
        if (tickTimeNs - GameState.lastTime >= 1000L) {
            GameState.lastTime = tickTimeNs;
        }
    }

    /**
     * Applies a movement command (0 to 3) to the entity. When flagCheck is false
     * the entity only resets or faces the player unit.
     */
    static void applyMoveCommand(Actor entity, int action, boolean flagCheck) {

        entity.clearMotion();

        if (!flagCheck) {
            // Without flagCheck, a negative action resets to frame 0, step 1, and any other action
            // only faces the player unit. Actions outside 0 to 3 with flagCheck do nothing after
            // clearMotion.
            if (action < 0) {
                entity.tryMoveTo(0, 1);
            } else {
                entity.chaseTarget(Actor.player);
            }
        } else {

            // Action 2 and action 110 become 1 unless spawnParams[6] is 1.
            if (entity.spawnParams[6] != 1 && (action == 2 || action == 110)) {
                action = 1;
            }

            // spawnParams[6] = 2 ignores the action entirely.
            if (entity.spawnParams[6] == 2) {
                entity.tryMoveTo(65536, 121);
            } else {
                if (action == 3) {
                    // Action 3 needs more than 10 ticks since Actor.counter.
                    if (GameState.frameNum - Actor.counter > 10) {
                        entity.tryMove(105);
                    }
                } else if (action == 2) {
                    // Probes one pixel ahead. If that is out of range, the unit falls back to step
                    // 109.
                    int arrowX = (entity.facingLeft()) ? (entity.posX + 1) : (entity.posX - 1);
                    if (entity.isOutsideRange(arrowX)) {
                        entity.tryMove(109);
                    } else {
                        entity.tryMove(107);

                        int[] bounds = entity.fillBoundsAt(Actor.scratchBounds, 0);
                        // + binds tighter than >>, so these are the hitbox center points. For
                        // example, 10 and 30 give 20. The mirror flag is set when facing right.
                        entity.spawnBullet(0, 2048, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1, (entity.facingLeft()) ? MathUtil.halfTurn : 0);
                    }
                } else if (action == 1) {
                    int animFlags;
                    if ((animFlags = entity.getSequenceLow()) == 110 || animFlags == 107) {
                        entity.tryMove(106);
                    } else {
                        entity.tryMove(109);
                    }
                } else if (action == 0) {
                    // Probes one pixel behind the facing direction.
                    int backX = (entity.facingLeft()) ? (entity.posX - 1) : (entity.posX + 1);
                    if (entity.isOutsideRange(backX)) {
                        entity.tryMove(109);
                    } else {
                        entity.tryMove(110);
                    }
                }
            }
        }
    }

    /**
     * Runs the text box (type -13) for one event. Steps 0, 1, 3 and 4 only request the next step
     * on entry, so the actor waits in step 2, which drawInfoPanel shows as a text box, and in step
     * 5. Step 2 moves on once tickCounter passes 2000; in step 5 the next tick removes the actor.
     *
     * @param actor the text box actor
     * @param phase the event; 0 is the per-tick update, 2 follows a state change
     * @return always true
     */
    static boolean updateState(Actor actor, int phase) {
        switch (phase) {
            case 0: {
                switch (actor.actionState) {
                    case 2: {
                        actor.requestRemoval();
                        if (actor.tickCounter > 2000) {
                            actor.tryMove(3);
                        }
                        break;
                    }
                    case 5: {
                        SpriteUpdater.handleDefeat(actor);
                        break;
                    }
                    default: {
                        actor.requestRemoval();
                        actor.killSelfIfDone();
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (actor.actionState) {
                    case 0: {
                        actor.tryMove(1);
                        break;
                    }
                    case 1: {
                        actor.tryMove(2);
                        break;
                    }
                    case 3: {
                        actor.tryMove(4);
                        break;
                    }
                    case 4: {
                        actor.tryMove(5);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Runs the type-11 enemy for one event. Phase 1 comes before a state change, with the
     * requested frame in itemGroupId and the requested step in newStep; returning false vetoes
     * the change. Phase 2 comes after the change, with each value set to -1 when that part did
     * not change.
     *
     * @param actor the type-11 actor
     * @param phase the event
     * @param itemGroupId the new frame (phases 1 and 2)
     * @param newStep the new step (phases 1 and 2)
     * @return false only when phase 1 vetoes the change
     */
    static boolean handleAction(Actor actor, int phase, int itemGroupId, int newStep) {
        switch (phase) {
            case -1: {
                actor.placeOnGround();
                actor.tryMove(1);
                actor.addStateFlag(32768);
                actor.setMaxHealth(actor.spawnParams[10]);
                // These fields are static and shared, so every type-11 init writes them
                // for all type-11 actors. Both depend only on the current difficulty (modeIndex).
                Actor.flagS = (Actor.modeIndex != 0);
                Actor.frameRateScaled = Actor.scaledTable[Actor.modeIndex];
                return true;
            }
            case 0: {
                // Contact with the player's active hit rectangle damages this actor
                // itself, and the rest of the tick is skipped.
                if (Actor.player.isAttacking() && TileUtil.rectsIntersect(actor.bounds, Actor.player.fillBoundsAt(Actor.scratchBounds, 0))) {
                    GameState.showInfo(15);
                    actor.receiveEvent(1002, 350, 0, 0, actor);
                    return true;
                }
                break;
            }
            case 1: {
                // Entering step 112 needs the actor to be collidable, not already in 112,
                // and at counterC 0. Coming from 109 it is also refused while its health
                // would stay above 0 after paying evArg1. While the actor is in 113,
                // only a move to 115 is accepted. Every other change is allowed.
                if (newStep == 112) {
                    if (!actor.isCollidable() || actor.actionState == 112 || actor.getCounterC() > 0) {
                        return false;
                    }
                    if (actor.actionState == 109 && actor.getHealth() - Actor.evArg1 > 0) {
                        return false;
                    }
                } else if (actor.actionState == 113) {
                    if (newStep != 115) {
                        return false;
                    }
                    return true;
                }
                return true;
            }
            // These phases force frame 65536 and step 112. Because the phase is neither 0
            // nor 2, they then fall through to the final return true.
            case 1001:
            case 1002: {
                actor.tryMoveTo(65536, 112);
                break;
            }
            case 1017: {
                SpriteUpdater.addStat(actor, -Actor.evArg1);
                actor.tryMoveTo(65536, 113);
                break;
            }
            default: {
                break;
            }
        }
        if (phase == 0 || phase == 2) {
            Actor player = GameState.player;
            int nearby = actor.pickByDistance(Actor.kData);
            boolean inRange;
            // inRange holds only when render flag 2 is clear, nearby names a detection zone
            // (>= 0), canSeePlayer agrees and the actor faces the player. nearby keeps its
            // value even when inRange is false.
            if (inRange = !actor.hasRenderFlag(2) && nearby >= 0) {
                inRange = actor.canSeePlayer(nearby);
            }
            if (!actor.isFacingTowards(player)) {
                inRange = false;
            }
            phaseSwitch:
            switch (phase) {
                case 2: {
                    switch (itemGroupId) {
                        // itemGroupId is the new frame, or -1 when only the step changed,
                        // so this block runs only on entering frame 65536.
                        case 65536: {
                            switch (newStep) {
                                case 112: {
                                    // With flagS the counter starts full on
                                    // entering 112, so the next tick in 106 chooses an
                                    // attack at once.
                                    if (Actor.flagS) {
                                        actor.setCounterA(Actor.frameRateScaled);
                                    }
                                    break;
                                }
                                case 113: {
                                    actor.moveBy(-Actor.evArg2, Actor.evArg3);
                                    break;
                                }
                                default: {
                                    actor.chaseTarget(player);
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // newStep is -1 when the step did not change, and -1 matches no case
                    // here.
                    switch (newStep) {
                        case 1: {
                            actor.chaseTarget(player);
                            actor.clearMotion();
                            int animation = 0;
                            if (actor.hasRenderFlag(4)) {
                                animation = 181;
                            }
                            // A spawnParams[6] of 1 skips step 1 and goes straight to step
                            // 2.
                            if (actor.spawnParams[6] == 1) {
                                actor.tryMove(2);
                                break;
                            }
                            actor.setAnim(animation, actor.actionId, 1);
                            break;
                        }
                        case 2: {
                            actor.chaseTarget(player);
                            if (actor.hasRenderFlag(4)) {
                                actor.setAnimId(182);
                            } else {
                                actor.setAnimId(126);
                            }
                            actor.moveBy(1024, 0);
                            break;
                        }
                        case 3: {
                            actor.clearMotion();
                            if (actor.hasRenderFlag(4)) {
                                actor.setAnimWithDir2(182, 4);
                                break;
                            }
                            actor.setAnimWithDir2(126, 4);
                            break;
                        }
                        case 4: {
                            actor.turnAround();
                            int animation = 0;
                            if (actor.hasRenderFlag(4)) {
                                animation = 181;
                            }
                            actor.setAnimId(animation);
                            break;
                        }
                        case 5: {
                            actor.clearMotion();
                            int animation = 0;
                            if (actor.hasRenderFlag(4)) {
                                animation = 181;
                            }
                            actor.setAnim(animation, 65536, 106);
                            break;
                        }
                        case 105: {
                            actor.forceAnimWith(92, 118);
                            break;
                        }
                        case 106: {
                            actor.chaseTarget(player);
                            int animation = 0;
                            if (actor.hasRenderFlag(4)) {
                                animation = 181;
                            }
                            if ((nearby == 1 || actor.getSequenceLow() == 109) && MathUtil.random(0, 10) > 5) {
                                int base = 29;
                                if (actor.hasRenderFlag(4)) {
                                    base = 174;
                                }
                                animation = Actor.computeAngle(player.centerX() - actor.centerX(), player.centerY() - actor.centerY(), base, Actor.angle15);
                            }
                            actor.setAnimId(animation);
                            break;
                        }
                        case 109: {
                            int base = 29;
                            if (actor.hasRenderFlag(4)) {
                                base = 174;
                            }
                            actor.setAnimWithDir2(Actor.computeAngle(player.centerX() - actor.centerX(), player.centerY() - actor.centerY(), base, MathUtil.toAngle(15)),
                                    106);
                            break;
                        }
                        case 110: {
                            if (actor.hasRenderFlag(4)) {
                                actor.forceAnim(182);
                            } else {
                                actor.forceAnim(126);
                            }
                            actor.moveBy(1024, 0);
                            break;
                        }
                        case 111: {
                            actor.setAnimId(0);
                            actor.clearMotion();
                            break;
                        }
                        // Entering 112 costs evArg1 of health. At 0 or below, the
                        // actor moves to 114 when isAtEdge holds and is removed
                        // otherwise. If it survives, counterC 5 keeps it out of 112 until
                        // five ticks outside 112 have counted counterC back to 0; see
                        // the phase 1 rule and the decrement in phase 0.
                        case 112: {
                            SpriteUpdater.addStat(actor, -Actor.evArg1);
                            actor.clearMotion();
                            if (actor.getHealth() <= 0) {
                                if (actor.isAtEdge()) {
                                    actor.tryMove(114);
                                    break;
                                }
                                SpriteUpdater.handleDefeat(actor);
                                break;
                            }
                            int animation = 2;
                            if (actor.hasRenderFlag(4)) {
                                animation = 183;
                            }
                            actor.forceAnimWith(animation, 106);
                            actor.chaseTarget(player);
                            actor.setCounterC(5);
                            break;
                        }
                        case 114: {
                            actor.setAnimWithDir2(3, 115);
                            if (player.getFrameIndex() == 75) {
                                SpriteUpdater.handleDefeat(actor);
                            }
                            break;
                        }
                        case 115: {
                            actor.setAnimWithDir2(4, 116);
                            actor.dropItem();
                            break;
                        }
                        case 116: {
                            SpriteUpdater.handleDefeat(actor);
                            break;
                        }
                        case 118: {
                            if (actor.hasRenderFlag(4)) {
                                actor.setAnimId(183);
                            } else {
                                actor.setAnimId(2);
                            }
                            // Moves right (+2048) when the player is to the left and left
                            // otherwise, always away from the player.
                            if (player.posX < actor.posX) {
                                actor.velocityX = 2048;
                                break;
                            }
                            actor.velocityX = -2048;
                            break;
                        }
                        case 119: {
                            actor.setY(actor.bounds[1]);
                            actor.addStateFlag(2);
                            if (actor.hasRenderFlag(4)) {
                                actor.forceAnim(181);
                                break;
                            }
                            actor.forceAnim(0);
                            break;
                        }
                        case 120: {
                            actor.setY(actor.bounds[3]);
                            actor.clearStateFlag(2);
                            if (actor.hasRenderFlag(4)) {
                                actor.forceAnim(181);
                                break;
                            }
                            actor.forceAnim(0);
                            break;
                        }
                        case 121: {
                            if (actor.hasRenderFlag(4)) {
                                actor.forceAnim(182);
                            } else {
                                actor.forceAnim(126);
                            }
                            actor.moveBy(1024, 0);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return true;
                }
                default: {
                    // Phase 0 lands here because the phase switch only has a case for 2.
                    if (phase == 0) {
                        // counterC drops by one per tick outside step 112 and never goes
                        // below 0.
                        if (actor.actionState != 112 && actor.getCounterC() > 0) {
                            actor.setCounterC(actor.getCounterC() - 1);
                        }
                        // Unless isAtEdge holds, the actor is put back on its previous x
                        // (anchorX2) and sent to step 106, which undoes this tick's
                        // horizontal move.
                        if (!actor.isAtEdge()) {
                            actor.clearAccelX();
                            actor.setX(actor.anchorX2);
                            actor.tryMove(106);
                        }
                        // The unlabeled breaks below leave the phase switch, the innermost
                        // enclosing one. After a removal or with an isSpecialActive player,
                        // nothing further runs this tick.
                        if (player.actionState == 38) {
                            if (TileUtil.rectsIntersect(player.fillBoundsAt(Actor.scratchBounds, 0), actor.bounds)) {
                                actor.dropItem();
                                actor.clearMotion();
                                SpriteUpdater.handleDefeat(actor);
                                break;
                            }
                        } else if (player.actionState == 24 && TileUtil.rectsIntersect(actor.bounds, player.bounds)) {
                            // The horizontal knockback is -1536 when the actor's center is
                            // right of the player's and +1536 otherwise. The vertical part
                            // is always -3584.
                            actor.receiveEvent(1002, 200, (actor.centerX() > player.centerX()) ? -1536 : 1536, -3584, actor);
                            actor.clearMotion();
                        }
                        if (player.isSpecialActive()) {
                            actor.clearMotion();
                            actor.tryMove(1);
                            break;
                        }
                        switch (actor.actionId) {
                            case 0: {
                                switch (actor.actionState) {
                                    case 2: {
                                        if (actor.isOffRoute()) {
                                            actor.snapToRoute();
                                            actor.tryMove(3);
                                        }
                                        break;
                                    }
                                    case 4: {
                                        actor.tryMove(2);
                                        break;
                                    }
                                    case 119: {
                                        if (actor.isAtEdge()) {
                                            actor.tryMove((actor.actionId == 0) ? 1 : 106);
                                        }
                                        // GeometryUtil.computeLinePath returns the point count in
                                        // [0], then one packed point per entry, as decoded
                                        // below. The column is in the high 16 bits and the
                                        // row in the low 16. This traces the top edge from
                                        // the previous position to the current one. Tile 2
                                        // on the path sends the actor to 115 and skips the
                                        // range check below.
                                        int[] linePoints = GeometryUtil.computeLinePath(actor.anchorX2, actor.anchorY2 + actor.bounds[1] - actor.posY, actor.posX, actor.bounds[1]);
                                        for (int k = 1; k <= linePoints[0]; k++) {
                                            int column = linePoints[k] >> 16;
                                            int row = linePoints[k] & 0xFFFF;
                                            if (GameState.getTileType(column, row) == 2) {
                                                actor.tryMove(115);
                                                break phaseSwitch;
                                            }
                                        }
                                        break;
                                    }
                                    case 120: {
                                        if (actor.isAtEdge()) {
                                            actor.tryMove((actor.actionId == 0) ? 1 : 106);
                                        }
                                        break;
                                    }
                                    default: {
                                        actor.killSelfIfDone();
                                        break;
                                    }
                                }
                                // In frame 0 a player in range starts step 5, unless the
                                // actor is already in step 5.
                                if (inRange && actor.actionId == 0 && actor.actionState != 5) {
                                    actor.tryMove(5);
                                }
                                break;
                            }
                            case 65536: {
                                // A delayed close attack. The first qualifying tick stamps
                                // Actor.counter, and step 105 is requested once more
                                // than 10 ticks have passed. counter and pendingLoad are
                                // static, so all type-11 actors share this one timer. A
                                // successful request ends this tick's frame handling,
                                // which also skips the counter update below.
                                if (nearby == 3 && inRange && actor.actionState != 118 && actor.spawnParams[6] != 2) {
                                    if (actor.isCollidable() && actor.actionState != 105) {
                                        if (!Actor.pendingLoad) {
                                            Actor.counter = GameState.frameNum;
                                            Actor.pendingLoad = true;
                                        } else if (GameState.frameNum - Actor.counter > 10 && actor.tryMove(105)) {
                                            break;
                                        }
                                    } else {
                                        Actor.pendingLoad = false;
                                    }
                                }
                                switch (actor.actionState) {
                                    case 105: {
                                        int[] position2;
                                        // A hit rectangle whose left and right edges are
                                        // equal is empty, so only a non-empty one hurts the
                                        // player.
                                        if ((position2 = actor.fillBoundsAt(Actor.scratchBounds, 0))[0] != position2[2] && TileUtil.rectsIntersect(position2, player.bounds)) {
                                            player.receiveEvent(1003, 125, (actor.centerX() > player.centerX()) ? -1536 : 1536,
                                                    -3584, actor);
                                        }
                                        actor.killSelfIfDone();
                                        break phaseSwitch;
                                    }
                                    case 106: {
                                        // The prologue also bumps frameCounter, so in 106 it
                                        // rises by two per tick (2, 4, 6). It passes 5 on
                                        // the third tick, and the actor then drops to frame
                                        // 0, step 1.
                                        actor.frameCounter++;
                                        if (actor.frameCounter > 5) {
                                            actor.tryMoveTo(0, 1);
                                        }
                                        // The actor waits until counterA reaches
                                        // frameRateScaled; an actor with local id 5 never waits.
                                        // counterA is then zeroed, and the update after
                                        // this switch makes it 1.
                                        if (actor.getCounterA() < Actor.frameRateScaled && (actor.getSequenceLow() != 5 || actor.getCounterA() >= Actor.frameRateScaled)) {
                                            break;
                                        }
                                        applyMoveCommand(actor, nearby, inRange);
                                        actor.setCounterA(0);
                                        break;
                                    }
                                    case 107: {
                                        int myDistanceToHero = actor.distanceTo(player);
                                        if (actor.isOffRoute()) {
                                            actor.snapToRoute();
                                            applyMoveCommand(actor, nearby, inRange);
                                            break phaseSwitch;
                                        }
                                        if (myDistanceToHero >= 100) {
                                            applyMoveCommand(actor, nearby, inRange);
                                        }
                                        break phaseSwitch;
                                    }
                                    case 109: {
                                        // hitCount is the number of hit rectangles in the
                                        // current animation frame. The effect or the hit
                                        // therefore repeats on every tick whose frame has
                                        // one.
                                        int hitCount = actor.animator.frames.rectCount(actor.animator.frames.frameIndex(actor.getFrameIndex(), actor.animator.frame));
                                        if (actor.hasRenderFlag(4)) {
                                            if (hitCount > 0) {
                                                int[] position2;
                                                // Effects start from the center of the first hit
                                                // rectangle.
                                                int x = (position2 = actor.fillBoundsAt(Actor.scratchBounds, 0))[0] + position2[2] >> 1;
                                                int y = position2[1] + position2[3] >> 1;
                                                int stateIndex = actor.getFrameIndex();
                                                int base = 29;
                                                if (actor.hasRenderFlag(4)) {
                                                    base = 174;
                                                }
                                                int angle = Actor.angle15 * (base - stateIndex);
                                                // Facing left mirrors the angle about the vertical
                                                // axis. The formula depends on the sign, so the
                                                // result stays within ±halfTurn.
                                                if (actor.facingLeft()) {
                                                    if (angle >= 0) {
                                                        angle = MathUtil.halfTurn - angle;
                                                    } else {
                                                        angle = -MathUtil.halfTurn - angle;
                                                    }
                                                }
                                                int effect = 0;
                                                if (actor.hasRenderFlag(64)) {
                                                    effect = 11;
                                                }
                                                actor.spawnBullet(effect, 2048, x, y, angle);
                                                GameState.showInfo(11);
                                            }
                                        } else if (hitCount > 0) {
                                            player.receiveEvent(1003, 100, 0, 0, actor);
                                        }
                                        if (actor.isAnimFinished()) {
                                            actor.tryMove(106);
                                        }
                                        actor.killSelfIfDone();
                                        break phaseSwitch;
                                    }
                                    case 110: {
                                        if (actor.isOffRoute()) {
                                            actor.snapToRoute();
                                            applyMoveCommand(actor, nearby, inRange);
                                            break phaseSwitch;
                                        }
                                        if (nearby > 0) {
                                            applyMoveCommand(actor, nearby, inRange);
                                        }
                                        break phaseSwitch;
                                    }
                                    case 111: {
                                        applyMoveCommand(actor, nearby, inRange);
                                        break phaseSwitch;
                                    }
                                    case 112: {
                                        break;
                                    }
                                    case 113: {
                                        // After three counted ticks in 113, an actor with
                                        // health at 0 or below moves to 115. Otherwise it
                                        // gets counterC 4, and from frame 0 it returns to
                                        // frame 65536, step 106.
                                        if (actor.frameCounter >= 3) {
                                            if (actor.getHealth() <= 0) {
                                                actor.tryMove(115);
                                            } else {
                                                if (actor.actionId == 0) {
                                                    actor.tryMoveTo(65536, 106);
                                                }
                                                actor.setCounterC(4);
                                            }
                                        }
                                        break phaseSwitch;
                                    }
                                    case 118: {
                                        // The retreat started on entering 118 lasts until
                                        // frameCounter reaches 5.
                                        if (actor.frameCounter == 5) {
                                            actor.tryMove(106);
                                            actor.clearMotion();
                                        }
                                        SpriteUpdater.moveWithCollision(actor, true);
                                        break phaseSwitch;
                                    }
                                    case 119: {
                                        if (actor.isAtEdge()) {
                                            actor.tryMove((actor.actionId == 0) ? 1 : 106);
                                        }
                                        // Step 119 traces the top edge and step 120 traces
                                        // the anchor point, from the previous position to
                                        // the current one. The inner break only ends the
                                        // scan.
                                        int[] linePoints2 = GeometryUtil.computeLinePath(actor.anchorX2, actor.anchorY2 + actor.bounds[1] - actor.posY, actor.posX, actor.bounds[1]);
                                        for (int j = 1; j <= linePoints2[0]; j++) {
                                            int column = linePoints2[j] >> 16;
                                            int row = linePoints2[j] & 0xFFFF;
                                            if (GameState.getTileType(column, row) == 2) {
                                                actor.tryMove(115);
                                                break;
                                            }
                                        }
                                        break phaseSwitch;
                                    }
                                    case 120: {
                                        if (actor.isAtEdge()) {
                                            actor.tryMove((actor.actionId == 0) ? 1 : 106);
                                        }
                                        int[] linePoints2 = GeometryUtil.computeLinePath(actor.anchorX2, actor.anchorY2, actor.posX, actor.posY);
                                        for (int j = 1; j <= linePoints2[0]; j++) {
                                            int column = linePoints2[j] >> 16;
                                            int row = linePoints2[j] & 0xFFFF;
                                            if (GameState.getTileType(column, row) == 2) {
                                                actor.tryMove(115);
                                                break;
                                            }
                                        }
                                        break phaseSwitch;
                                    }
                                    case 121: {
                                        if (TileUtil.rectsIntersect(actor.bounds, player.bounds)) {
                                            player.receiveEvent(1006, 125, (actor.centerX() > player.centerX()) ? -1536 : 1536, -3584,
                                                    actor);
                                            actor.dropItem();
                                            actor.clearMotion();
                                            SpriteUpdater.handleDefeat(actor);
                                        }
                                        break phaseSwitch;
                                    }
                                    default: {
                                        actor.killSelfIfDone();
                                        break phaseSwitch;
                                    }
                                }
                                // Only steps 106 and 112 reach this counter, and every
                                // other case adds 1. Without flagS, step 112 holds
                                // counterA at half of frameRateScaled, so the following wait
                                // in 106 is half as long. Example: frameRateScaled 40 is held
                                // at 20, which leaves 20 more ticks in 106.
                                if (!Actor.flagS && actor.actionState == 112) {
                                    actor.setCounterA(Actor.frameRateScaled >> 1);
                                } else {
                                    actor.setCounterA(actor.getCounterA() + 1);
                                }
                                actor.killSelfIfDone();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Runs the type-12 actor for one event.
     *
     * @param actor the type-12 actor
     * @param phase the event
     * @return always true
     */
    static boolean handleFollow(Actor actor, int phase) {
        switch (phase) {
            case -2:
            case -1: {
                // linkedActors[0] comes from spawnParams[10], with the player as the fallback.
                // linkedActors[1] and render flag 2 are set only when spawnParams[11] is
                // positive. The type-12 draw code relies on linkedActors[0] being set whenever
                // render flag 2 is.
                if (actor.spawnParams[10] > 0) {
                    actor.linkedActors[0] = Actor.findById(actor.spawnParams[10], false);
                }
                if (actor.linkedActors[0] == null) {
                    actor.linkedActors[0] = GameState.player;
                }
                if (actor.spawnParams[11] > 0) {
                    actor.linkedActors[1] = Actor.findById(actor.spawnParams[11], false);
                    actor.addRenderFlag(2);
                }
                break;
            }
            case 0: {
                switch (actor.actionState) {
                    case 0: {
                        actor.tryMove(1);
                        return true;
                    }
                    case 1: {
                        // While the actor overlaps its linked actor, noTargetFlag is set and
                        // the draw code shows icon 18; this does not apply when the linked actor is
                        // the player in step 5. When MathUtil.isKeyPressed(6) succeeds, the
                        // actor drops flag 128 and moves to step 2, and the next tick
                        // removes it.
                        if (actor.hasStateFlag(8)) {
                            Actor childUnit = actor.linkedActors[0];
                            if (TileUtil.rectsIntersect(actor.bounds, childUnit.bounds) && (childUnit != Actor.player || Actor.player.actionState != 5)) {
                                if (MathUtil.isKeyPressed(6)) {
                                    actor.clearStateFlag(128);
                                    actor.tryMove(2);
                                    actor.noTargetFlag = false;
                                } else {
                                    actor.noTargetFlag = true;
                                }
                            } else {
                                actor.noTargetFlag = false;
                            }
                        }
                        return true;
                    }
                    case 2: {
                        SpriteUpdater.handleDefeat(actor);
                        return true;
                    }
                    default: {
                        return true;
                    }
                }
            }
            case 6: {
                actor.clearStateFlag(128);
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Runs the camera zone (type 17) for one event; only the per-tick update does anything.
     *
     * @param actor the zone actor
     * @param phase the event
     * @return always true
     */
    static boolean handleCollision(Actor actor, int phase) {
        if (phase == 0) {
            Actor player2 = GameState.player;
            switch (actor.spawnParams[10]) {
                case 0: {
                    // subX - spareM and subY - distanceCheck undo the last step, which
                    // gives the position before this tick's move. Example: subX 2560
                    // with spareM 512 gives x 8 before the move and 10 now.
                    if (actor.hasRenderFlag(256) && TileUtil.containsPoint(player2.subX - player2.spareM >> 8, player2.subY - player2.distanceCheck >> 8, actor.bounds)) {
                        // A player who was inside a zone with render flag 256 and has just
                        // stepped out is put back on its previous x.
                        if (!TileUtil.containsPoint(player2.posX, player2.posY, actor.bounds)) {
                            player2.setX(player2.subX - player2.spareM >> 8);
                            player2.updateClearFlag();
                        }
                        Actor entity2;
                        // actorsList ends at its first null slot. Actors with table flag 14,
                        // or of type 71, that were inside and are now off screen are shifted
                        // back to the zone edge they crossed.
                        for (int i = 0; i < Actor.actorsList.length && (entity2 = Actor.actorsList[i]) != null; i++) {
                            if ((entity2.hasTableFlag(14) || entity2.actorType == 71) && TileUtil.containsPoint(entity2.subX - entity2.spareM >> 8, entity2.subY - entity2.distanceCheck >> 8, actor.bounds)
                                    && !TileUtil.rectCornersInside(entity2.bounds)) {
                                if (entity2.bounds[0] <= actor.bounds[0]) {
                                    entity2.shiftX(actor.bounds[0], entity2.bounds[0]);
                                } else if (entity2.bounds[2] >= actor.bounds[2]) {
                                    entity2.shiftX(actor.bounds[2], entity2.bounds[2]);
                                }
                                entity2.updateClearFlag();
                            }
                        }
                    }
                    if (TileUtil.containsPoint(player2.posX, player2.posY, actor.bounds)) {
                        int viewX = GameState.moveState[0];
                        int viewY = GameState.moveState[GameState.idxY];
                        int newX = viewX;
                        int newY = viewY;
                        int mode;
                        int modeX = mode = GameState.moveState[GameState.idxStep];
                        int modeY = mode;
                        // Clamp the view to the zone edges selected by the bit mask
                        if ((actor.spawnParams[11] & 1) != 0) {
                            int max = Math.max(GameState.moveState[0], actor.bounds[0]);
                            if (GameState.cameraX < actor.bounds[0]) {
                                modeX = 1;
                            }
                            newX = max;
                        }
                        if ((actor.spawnParams[11] & 4) != 0) {
                            int min = Math.min(newX, actor.bounds[2] - ScreenConstants.innerWidth);
                            if (GameState.cameraX > actor.bounds[2] - ScreenConstants.innerWidth) {
                                modeX = 1;
                            }
                            newX = min;
                        }
                        if ((actor.spawnParams[11] & 2) != 0) {
                            int max = Math.max(GameState.moveState[GameState.idxY], actor.bounds[1]);
                            if (GameState.cameraY < actor.bounds[1]) {
                                modeY = 2;
                            }
                            newY = max;
                        }
                        if ((actor.spawnParams[11] & 8) != 0) {
                            int min = Math.min(newY, actor.bounds[3] - ScreenConstants.innerHeight);
                            if (GameState.cameraY > actor.bounds[3] - ScreenConstants.innerHeight) {
                                modeY = 2;
                            }
                            newY = min;
                        }
                        // An existing mode 3 is kept. A limit on one axis together with
                        // one on the other axis, new or already in the mode, gives 3.
                        // Otherwise the limited axis gives 1 or 2, and with neither the
                        // mode is left as it was.
                        if (mode != 3) {
                            if (modeX == 1 && modeY == 2) {
                                mode = 3;
                            } else if (mode == 1 && modeY == 2) {
                                mode = 3;
                            } else if (mode == 2 && modeX == 1) {
                                mode = 3;
                            } else if (modeX == 1) {
                                mode = 1;
                            } else if (modeY == 2) {
                                mode = 2;
                            }
                        }
                        GameState.setMoveState(newX, newY, GameState.moveState[GameState.idxDir], mode, 1);
                        // Entering a selectable zone (render flag 1) while the view is not
                        // locked clears the old zone's flags. This zone then becomes
                        // GameState.mapData, and its view style is applied.
                        if (actor.hasRenderFlag(1) && !GameState.lockedView && GameState.mapData != actor) {
                            if (GameState.mapData != null) {
                                SpriteUpdater.endFrame();
                            }
                            GameState.mapData = actor;
                            // updatePlayer resets the default entity's frame for render flag 4,
                            // applies the view style (render flag 64: replayCurrent, otherwise
                            // restartCurrent) and restarts the actors that belong to the newly
                            // entered zone: actors in actorsByLayer[1] that carry state flags 16
                            // and 4096 (4096 is set by handleDefeat) and whose spawn point
                            // spawnParams[1], spawnParams[2] lies inside the new zone.
                            SpriteUpdater.updatePlayer();
                        }
                    }
                    break;
                }
                case 1: {
                    if (TileUtil.containsPoint(player2.posX, player2.posY, actor.bounds)) {
                        // spawnParams[12] and [13] offset the view from the player while it
                        // is inside the zone.
                        GameState.moveState[0] = player2.posX + actor.spawnParams[12];
                        GameState.moveState[GameState.idxY] = player2.posY + actor.spawnParams[13];
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Runs the reward sparkle (type 32) for one event; only the per-tick update does anything.
     *
     * @param actor the sparkle actor
     * @param phase the event
     * @return always true
     */
    static boolean handleMove(Actor actor, int phase) {
        if (phase == 0) {
            Actor player2;
            // height is the player's height in 8-bit fixed point, so the distance is
            // measured to a point one player-height above its anchor. At that scale, 17920
            // and 15360 are 70 and 60 pixels.
            int height = (player2 = GameState.player).bounds[3] - player2.bounds[1] << 8;
            int approxDistance = TileUtil.maxApprox(player2.subX - actor.subX, player2.subY - actor.subY - height);
            if (actor.actionState < 3) {
                actor.requestRemoval();
            }
            switch (actor.actionState) {
                case 0: {
                    if (GameState.gridSizes[GameState.currentTrack] == 2 && actor.getFrameIndex() == 6) {
                        if (actor.tickCounter > 100) {
                            if (approxDistance < 17920) {
                                actor.velocityY = -5120;
                                actor.tryMove(1);
                                break;
                            }
                            actor.tryMove(2);
                        }
                        break;
                    }
                    // For the first 500 of tickCounter, the actor drifts by counters[3], counters[4]
                    // scaled by tickCounter/500. The drift is added to the current position
                    // each tick, so the per-tick shift grows: counters[3] 10 at tickCounter 250
                    // moves it 5. Velocity is zeroed so applyVelocity adds nothing.
                    // Nothing happens between 500 and 550.
                    if (actor.tickCounter < 500) {
                        actor.setX(actor.posX + actor.tickCounter * actor.counters[3] / 500);
                        actor.setY(actor.posY + actor.tickCounter * actor.counters[4] / 500);
                        actor.velocityX = 0;
                        actor.velocityY = 0;
                        break;
                    }
                    if (actor.tickCounter >= 550) {
                        if (actor.hasRenderFlag(2)) {
                            actor.velocityY = -5120;
                            actor.tryMove(1);
                            break;
                        }
                        if (approxDistance <= 15360) {
                            if (approxDistance < 17920) {
                                actor.velocityY = -5120;
                                actor.tryMove(1);
                                break;
                            }
                            actor.tryMove(2);
                        }
                    }
                    break;
                }
                case 1: {
                    // Both values are Y in 8-bit fixed point, so 90 is about a third of a
                    // pixel.
                    if (player2.subY - actor.subY > 90) {
                        actor.tryMove(2);
                    }
                    break;
                }
                case 2: {
                    registerPickup(actor);
                    break;
                }
                case 3: {
                    SpriteUpdater.handleDefeat(actor);
                    GameState.hintId = -1;
                    break;
                }
                case 4: {
                    if (actor.tickCounter >= 3) {
                        actor.velocityX = 0;
                        actor.velocityY = 0;
                        actor.tryMove(2);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Runs the pickup (type 70) for one event; only the per-tick update does anything.
     *
     * @param actor the pickup actor
     * @param phase the event
     * @return always true
     */
    static boolean handleChase(Actor actor, int phase) {
        switch (phase) {
            case 0: {
                // In 8-bit fixed point, 3840 is 15 pixels and 10240 is 40. The pickup
                // point sits at the player's height minus 15 pixels above its anchor.
                int offset = (Actor.player.bounds[3] - Actor.player.bounds[1] << 8) - 3840;
                int approxDistance = TileUtil.maxApprox(Actor.player.subX - actor.subX, Actor.player.subY - actor.subY - offset);
                if (Actor.player != null && approxDistance <= 10240) {
                    actor.spawnReward(1);
                    SpriteUpdater.handleDefeat(actor);
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Runs type 89, and the types sent here, for one event.
     *
     * @param actor the actor
     * @param phase the event
     * @return always true
     */
    static boolean handlePursuit(Actor actor, int phase) {
        switch (phase) {
            case -2:
            case -1: {
                // spawnParams[10] seeds both the maximum health and counterB. With
                // spawnParams[6] through [9] all 0, the actor gets render flag 134217728. In
                // level mode 2 it also gets a horizontal velocity of spawnParams[11]
                // pixels, shifted into 8-bit fixed point.
                actor.tryMove(0);
                actor.setMaxHealth(actor.spawnParams[10]);
                actor.setCounterB(actor.spawnParams[10]);
                if (actor.spawnParams[6] == 0 && actor.spawnParams[7] == 0 && actor.spawnParams[8] == 0 && actor.spawnParams[9] == 0) {
                    actor.addRenderFlag(134217728);
                    if (GameState.gridSizes[GameState.currentTrack] == 2) {
                        actor.velocityX = actor.spawnParams[11] << 8;
                        return true;
                    }
                }
                return true;
            }
            case 0: {
                // Contact with the player's active hit rectangle damages this actor. The
                // player's step 38 destroys it on overlap, and step 24 knocks it back.
                if (Actor.player.isAttacking() && TileUtil.rectsIntersect(actor.bounds, Actor.player.fillBoundsAt(Actor.scratchBounds, 0))) {
                    actor.receiveEvent(1002, 350, 0, 0, actor);
                } else if (Actor.player.actionState == 38) {
                    if (TileUtil.rectsIntersect(Actor.player.fillBoundsAt(Actor.scratchBounds, 0), actor.bounds)) {
                        SpriteUpdater.handleDefeat(actor);
                        actor.dropItem();
                        actor.clearMotion();
                    }
                } else if (Actor.player.actionState == 24 && TileUtil.rectsIntersect(actor.bounds, Actor.player.bounds)) {
                    if (actor.actorType == 89) {
                        actor.receiveEvent(1002, 200, (actor.centerX() > Actor.player.centerX()) ? -1536 : 1536, -3584, actor);
                    } else {
                        actor.dropItem();
                        actor.clearMotion();
                        SpriteUpdater.handleDefeat(actor);
                    }
                }
                // The step logic runs only while the player is not isSpecialActive and canAct
                // is set. Otherwise the actor stops attacking and returns to step 0 every
                // tick.
                if (!Actor.player.isSpecialActive() && Actor.canAct) {
                    switch (actor.actionState) {
                        case 0: {
                            // A spawnParams[3] of 4 keeps the actor idle in step 0. A
                            // value of 5 makes it prepare an attack in place instead of
                            // patrolling.
                            if (actor.spawnParams[3] != 4) {
                                // Detection area above the actor
                                Actor.scratchBounds[0] = actor.bounds[0] + actor.bounds[2] - 320 >> 1;
                                Actor.scratchBounds[1] = actor.bounds[1] - 160;
                                Actor.scratchBounds[2] = Actor.scratchBounds[0] + 320;
                                Actor.scratchBounds[3] = Actor.scratchBounds[1] + 320;
                                if (actor.hasRenderFlag(134217728) && actor.actorType != 89) {
                                    if (GameState.gridSizes[GameState.currentTrack] == 2 && TileUtil.rectsIntersect(Actor.scratchBounds, GameState.player.bounds)) {
                                        actor.tryMove(1);
                                    }
                                    break;
                                }
                                if (TileUtil.rectsIntersect(Actor.scratchBounds, GameState.player.bounds)) {
                                    actor.chaseTarget(GameState.player);
                                    actor.tryMove(1);
                                    break;
                                }
                                if (actor.spawnParams[3] == 5) {
                                    actor.clearMotion();
                                    break;
                                }
                                // Patrol between the two configured offsets
                                if (actor.facingRight()) {
                                    // The right limit is spawnParams[1] + spawnParams[8]
                                    // and the left limit is spawnParams[1] +
                                    // spawnParams[6]. At a limit the actor is snapped to
                                    // it, turned and stopped for the tick. Speed 1024 is 4
                                    // pixels per tick in 8-bit fixed point. The
                                    // facing-right branch sets 1073741824 and the
                                    // facing-left branch sets Integer.MIN_VALUE; each
                                    // clears the other.
                                    if (actor.posX >= actor.spawnParams[1] + actor.spawnParams[8]) {
                                        actor.setX(actor.spawnParams[1] + actor.spawnParams[8]);
                                        actor.faceLeft();
                                        actor.velocityX = 0;
                                        actor.clearRenderFlag(536870912);
                                    } else {
                                        actor.velocityX = 1024;
                                    }
                                    actor.clearRenderFlag(Integer.MIN_VALUE);
                                    actor.addRenderFlag(1073741824);
                                    break;
                                }
                                if (actor.posX <= actor.spawnParams[1] + actor.spawnParams[6]) {
                                    actor.setX(actor.spawnParams[1] + actor.spawnParams[6]);
                                    actor.faceRight();
                                    actor.velocityX = 0;
                                    actor.clearRenderFlag(536870912);
                                } else {
                                    actor.velocityX = -1024;
                                }
                                actor.clearRenderFlag(1073741824);
                                actor.addRenderFlag(Integer.MIN_VALUE);
                            }
                            break;
                        }
                        case 1: {
                            // Fires once tickCounter passes spawnParams[12] (mode 5) or 1000.
                            // Until then, returning true also skips the contact check
                            // below.
                            if (actor.spawnParams[3] == 5 && actor.tickCounter <= actor.spawnParams[12]
                                    || actor.spawnParams[3] != 5 && actor.tickCounter <= 1000) {
                                return true;
                            }
                            if (actor.actorType == 89) {
                                int hitCount = actor.animator.frames.rectCount(actor.animator.frames.frameIndex(actor.getFrameIndex(), actor.animator.frame));
                                // Spawns one effect per hit rectangle of the current
                                // frame, aimed at angle45 * (3 - frame index) and
                                // mirrored when facing left, as in type 11.
                                for (int i = 0; i < hitCount; i++) {
                                    int[] position2;
                                    int x = (position2 = actor.fillBoundsAt(Actor.scratchBounds, i))[0] + position2[2] >> 1;
                                    int y = position2[1] + position2[3] >> 1;
                                    int lane = 3 - actor.getFrameIndex();
                                    int angle = Actor.angle45 * lane;
                                    if (actor.facingLeft()) {
                                        if (angle >= 0) {
                                            angle = MathUtil.halfTurn - angle;
                                        } else {
                                            angle = -MathUtil.halfTurn - angle;
                                        }
                                    }
                                    actor.spawnBullet(11, 2048, x, y, angle);
                                }
                                actor.tryMove(0);
                                break;
                            }
                            if (actor.hasRenderFlag(134217728) && GameState.gridSizes[GameState.currentTrack] == 2 && actor.spawnParams[11] != 0) {
                                int[] indexes;
                                int x = (indexes = actor.fillBoundsAt(Actor.scratchBounds, 0))[0] + indexes[2] >> 1;
                                int y = indexes[1] + indexes[3] >> 1;
                                if (actor.facingLeft()) {
                                    Actor shot;
                                    (shot = actor.spawnBullet(0, 2048, x, y, MathUtil.toAngle(135))).setAnimId(14);
                                    shot.setFacingRight(false);
                                } else {
                                    Actor shot;
                                    (shot = actor.spawnBullet(0, 2048, x, y, MathUtil.toAngle(45))).setAnimId(14);
                                    shot.setFacingRight(true);
                                }
                            } else {
                                int[] indexes;
                                int x = (indexes = actor.fillBoundsAt(Actor.scratchBounds, 0))[0] + indexes[2] >> 1;
                                int y = indexes[1] + indexes[3] >> 1;
                                switch (actor.getFrameIndex()) {
                                    case 1: {
                                        Actor shot;
                                        (shot = actor.spawnBullet(0, 2048, x, y, MathUtil.toAngle(45))).setAnimId(14);
                                        shot.setFacingRight(true);
                                        break;
                                    }
                                    case 2: {
                                        actor.spawnBullet(0, 2048, x, y, MathUtil.toAngle(90)).setAnimId(13);
                                        break;
                                    }
                                    case 3: {
                                        Actor shot;
                                        (shot = actor.spawnBullet(0, 2048, x, y, MathUtil.toAngle(135))).setAnimId(14);
                                        shot.setFacingRight(false);
                                        break;
                                    }
                                    case 5: {
                                        Actor shot;
                                        (shot = actor.spawnBullet(0, 2048, x, y, MathUtil.toAngle(135))).setAnimId(14);
                                        shot.setFacingRight(false);
                                        int[] indexes2;
                                        Actor shot2;
                                        (shot2 = actor.spawnBullet(0, 2048,
                                                (indexes2 = actor.fillBoundsAt(Actor.scratchBounds, 1))[0] + indexes2[2] >> 1,
                                                indexes2[1] + indexes2[3] >> 1, MathUtil.toAngle(45))).setAnimId(14);
                                        shot2.setFacingRight(true);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            if (actor.spawnParams[3] != 5) {
                                actor.addRenderFlag(536870912);
                            }
                            actor.tryMove(0);
                            break;
                        }
                        case 2: {
                            SpriteUpdater.handleDefeat(actor);
                            actor.dropItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Touching the actor hurts the player unless the actor is in step 2.
                    if (actor.actionState != 2 && TileUtil.rectsIntersect(actor.bounds, Actor.player.bounds)) {
                        Actor.player.receiveEvent(1003, 125, 0, 0, actor);
                    }
                    return true;
                }
                actor.clearMotion();
                actor.tryMove(0);
                return true;
            }
            case 2: {
                break;
            }
            case 1002:
            case 1017:
            case 1027: {
                // Hits cost evArg1 of health. At 0 or below, the actor moves to
                // step 2, whose phase-0 handling removes it. These phases then fall into
                // the step handling below, like phase 2.
                SpriteUpdater.addStat(actor, -Actor.evArg1);
                if (actor.getHealth() <= 0) {
                    actor.tryMove(2);
                    break;
                }
                actor.counters[2] = 9;
                break;
            }
            // Phase 1 lands here, so type 89 never vetoes a state change.
            default: {
                return true;
            }
        }
        switch (actor.actionState) {
            case 0: {
                if (actor.actorType == 89) {
                    actor.setAnimId(0);
                    break;
                }
                Actor.scratchBounds[0] = actor.bounds[0] + actor.bounds[2] - 320 >> 1;
                Actor.scratchBounds[1] = actor.bounds[1];
                Actor.scratchBounds[2] = Actor.scratchBounds[0] + 320;
                Actor.scratchBounds[3] = Actor.scratchBounds[1] + 320;
                if (actor.hasRenderFlag(134217728)) {
                    if (GameState.gridSizes[GameState.currentTrack] == 2) {
                        actor.velocityX = actor.spawnParams[11] << 8;
                    }
                    break;
                }
                if (actor.spawnParams[3] == 5) {
                    actor.clearMotion();
                }
                break;
            }
            case 1: {
                if (actor.actorType == 89) {
                    if (actor.hasRenderFlag(134217728) && GameState.gridSizes[GameState.currentTrack] == 2 && actor.spawnParams[11] != 0) {
                        break;
                    }
                    actor.velocityX = 0;
                    // Aims with base 3 and spacing angle45, the same values used when
                    // firing in step 1.
                    actor.setAnimId(Actor.computeAngle(Actor.player.centerX() - actor.centerX(), Actor.player.centerY() - actor.centerY(), 3, Actor.angle45));
                    break;
                }
                if (actor.hasRenderFlag(134217728) && GameState.gridSizes[GameState.currentTrack] == 2 && actor.spawnParams[11] != 0) {
                    break;
                }
                if (actor.spawnParams[3] == 5) {
                    actor.clearMotion();
                    break;
                }
                actor.velocityX = 0;
                actor.clearStateFlag(1);
                // Aim at the player: diagonal when far to the side, straight up otherwise
                if (actor.posX < GameState.player.posX) {
                    if (GameState.player.posX - actor.posX > GameState.player.posY - actor.posY >> 1) {
                        actor.setAnimId(1);
                        break;
                    }
                    actor.setAnimId(2);
                    break;
                }
                if (actor.posX - GameState.player.posX > GameState.player.posY - actor.posY >> 1) {
                    actor.setAnimId(3);
                    break;
                }
                actor.setAnimId(2);
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Draws the text box of a type -13 actor while it is in step 2.
     *
     * @param actor the text box actor
     */
    static void drawInfoPanel(Actor actor) {
        Actor dialog = actor;
        if (actor.actionState == 2) {
            // The text comes from string table 1 + currentTrack at entry counters[0] and is
            // upper-cased.
            String value = GameState.getTableText(1 + GameState.currentTrack, dialog.counters[0]).toUpperCase();
            short[] lines;
            short lineCount = (lines = GameState.panels[75].wrapText(value, ScreenConstants.labelX, -1))[0];
            int width = ScreenConstants.labelX + 4;
            // Each line is 20 pixels (14 in the 128x160 build), plus two lines of padding: 3
            // lines give a 100-pixel box.
            int height = (lineCount + 2) * 20;
            int left = (ScreenConstants.screenWidth - width) / 2 - 1;
            MathUtil.graphics.setColor(8280);
            MathUtil.graphics.fillRect(left, 35, width + 3, height + 3);
            MathUtil.graphics.setColor(63720);
            MathUtil.graphics.drawRect(left + 1, 36, width, height);
            // 16777215 is 0xFFFFFF, white in 24-bit RGB.
            MathUtil.graphics.setColor(16777215);
            MathUtil.graphics.drawRect(left + 2, 37, width - 2, height - 2);
            GameState.panels[75].drawString(MathUtil.graphics, GameState.getText(75), ScreenConstants.centerX, 57, 33);
            // wrapText returns the line count in [0] and three values per line starting
            // at index 1. The first value of the last line, at (lineCount - 1) * 3 + 1
            // (index 4 for two lines), goes into counters[1] and limits drawWrappedLines. The
            // text must wrap to at least one line.
            short lastLine = lines[(lineCount - 1) * 3 + 1];
            dialog.counters[1] = lastLine;
            GameState.panels[75].drawWrappedLines(MathUtil.graphics, value, lines, ScreenConstants.centerX, 64, 0, 5, 17, dialog.counters[1]);
        }
    }

    /**
     * Draws a type-11 actor: render flag 4 selects look 3 (mirror mode 3 with render flag 64,
     * otherwise 2), else look 1.
     *
     * @param actor the type-11 actor
     */
    static void updateMode(Actor actor) {
        Actor self = actor;
        if (actor.hasRenderFlag(4)) {
            if (self.hasRenderFlag(64)) {
                self.currentSequence().mirrorMode = 3;
            } else {
                self.currentSequence().mirrorMode = 2;
            }
            self.animator.palette = 3;
        } else {
            self.currentSequence().mirrorMode = 1;
            self.animator.palette = 1;
        }
        self.drawWithFlash(0);
    }

    /** Same as update(); called when the player enters state 701. */
    static void tryEnableHold() {
        update();
    }

    /**
     * Sets the gravity (Actor.globalFacing); its sign is the direction.
     *
     * @param v new gravity, 768 by default
     */
    static void setSpeed(int v) {
        Actor.globalFacing = v;
    }

    /**
     * Sets the animation scale the player uses for its next move (Actor.defaultSpeed), which
     * SpriteUpdater.cycleState then puts back to 256.
     *
     * @param v scale, 256 for normal speed
     */
    static void setStep(int v) {
        Actor.defaultSpeed = v;
    }

    /** Skips the player's edge contacts for the current frame (Actor.skipEdgeCheck). */
    static void tick() {
        Actor.skipEdgeCheck = true;
    }
}
