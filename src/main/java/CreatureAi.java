/**
 * AI state machines for several unit types, plus small input and resource helpers.
 */
public final class CreatureAi {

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
        if (GameWorld.reserve < 20) {
            GameWorld.reserve += delta;
            resultReserve = GameWorld.reserve;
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
     * Sets the isCameraLocked flag unless the player unit is in frame 458752.
     *
     * @return true if camera lock was set
     */
    static boolean checkAndSetFlag() {
        // At this frame the lock flag is left as it is, not cleared.
        if (Unit.playerUnit.currentFrame == 458752) {
            return false;
        }
        Unit.isCameraLocked = true;
        return true;
    }

    /** Returns true if bit 4 of the input flags is set. */
    static boolean isFlagSet() {
        // Tests the mask value 4, which is bit index 2.
        return (Unit.inputFlags & 0x4) != 0;
    }

    /**
     * Checks if key matches any key binding.
     *
     * @param keyCode key code to check
     * @return true if key matches one of the bound values or the cell id at the player unit's position
     */
    static boolean matchesKeyBinding(int keyCode) {
        boolean matchesBinding = false;
        // The static bindings are compared first. cellIdAt runs only when none of them match.
        if (Unit.waveIndex == keyCode || Unit.spawnTimer == keyCode || Unit.downLane == keyCode
                || Unit.killCount == keyCode || Unit.buildCount == keyCode || Unit.rightLane == keyCode
                || Unit.cellIdAt(Unit.playerUnit.posX, Unit.playerUnit.posY) == keyCode) {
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
     * @return false for events 7 and 8 when a child is not selectable or the entity is off screen, true otherwise
     */
    public static boolean updateBehavior(Unit entity, int event, int state) {
        int lookupId = event;
        Unit player = GameWorld.mainUnit;

        switch (lookupId) {

            case -2:
            case -1:
            case 4:
                if (entity.levelParams[6] != 1) {
                    entity.getMap().setMode(0);
                    entity.sprite.setAnimation(1);
                }
                // Grid snap, first step and the 32768 flag apply only for events -1 and -2, or
                // event 4 with state 32. Other event-4 states get only the map and animation reset
                // above and the stats[0] reset below.
                if (lookupId == -1 || lookupId == -2 || (lookupId == 4 && state == 32)) {
                    entity.snapToGrid();
                    entity.tryStep(1);
                    entity.addFlag(32768);
                    entity.setProperty1(entity.levelParams[10]);
                }
                // stats[0] is reset to -1 on every init event. In Java -1 % 3 is -1, so right
                // after init the checks "% 3 == 0" and "% 3 != 2" both treat the unit as not on a
                // multiple of 3.
                entity.stats[0] = -1;
                break;

            // Event 0: regular tick update
            case 0:
                // Touching the player unit's hitbox makes the unit hit itself and return at once,
                // skipping movement, animation and the ground nudge for this tick.
                if (MathHelper.rectsOverlap(entity.bounds, player.getHitBox(Unit.layerCounts, 0))) {
                    entity.handleEvent(1002, 350, 0, 0, entity);
                    return true;
                }
                ActorUpdater.moveWithCollision(entity, true);

                int cmd = entity.findRegion(Unit.layoutC);
                // At a vertical gap of 120 or more the region command is forced to -1, so
                // handleCommand gets -1 instead of the region found.
                if (ByteIO.absolute(player.posY - entity.posY) >= 120) {
                    cmd = -1;
                }

                entity.updateAnimation(0);

                switch (entity.currentFrame) {
                    case 0:
                        switch (entity.frameStep) {
                            case 1:
                                if (entity.overlapsBounds()) {
                                    entity.tryMoveTo(65536, 106);
                                }
                                break;
                        }
                        break;
                    case 65536:
                        switch (entity.frameStep) {
                            case 2:
                                if (entity.isOutsideRangeX()) {
                                    entity.clampX();
                                    entity.tryStep(106);
                                } else {
                                    if (entity.distanceToEntity(player) > 150) {
                                        entity.clearAndSet(11);
                                        entity.setMoveDX((entity.posX < player.posX) ? 768 : -768);
                                    } else if (entity.distanceToEntity(player) < 100) {
                                        entity.clearAndSet(1);
                                        entity.setMoveDX((entity.posX < player.posX) ? 768 : -768);
                                    } else if (entity.elapsed >= entity.levelParams[9]) {
                                        entity.tryStep(109);
                                    }
                                }
                                break;
                            case 3:
                            case 114:
                                entity.cancelPendingMove();
                                break;
                            case 105:
                                int stateIdx = entity.getStateIndex();
                                stateIdx = entity.sprite.grid.indexOf(stateIdx, entity.sprite.getDirection());
                                if (entity.sprite.grid.valueAt(stateIdx) > 0) {
                                    int[] bounds = entity.getHitBox(Unit.layerCounts, 0);
                                    // A hit lands only when the hitbox has nonzero width, overlaps
                                    // the player unit, dragCount is not positive, and the player
                                    // unit is not at frame 65536 step 6. The push is away from the
                                    // unit: a unit right of the player unit pushes at -768.
                                    if (bounds[0] != bounds[2] && MathHelper.rectsOverlap(bounds, player.bounds) && Unit.dragCount <= 0 && (player.currentFrame != 65536 || player.frameStep != 6)) {
                                        player.handleEvent(1036, 400, (entity.getCenterX() > player.getCenterX()) ? -768 : 768, -3584, entity);
                                    }
                                }
                                entity.cancelPendingMove();
                                break;
                            case 106:
                                entity.faceToward(player);
                                if (entity.getStateIndex() != 7) {
                                    int levelCmd = entity.levelParams[6];
                                    // Both levels run handleCommand unless cmd is not 3 and
                                    // stats[0] is a multiple of 3, in which case step 3 starts.
                                    // Any other levelParams[6] value does nothing here.
                                    switch (levelCmd) {
                                        case 0:
                                            if (entity.elapsed >= entity.levelParams[9]) {
                                                if (cmd == 3) {
                                                    entity.handleCommand(cmd);
                                                } else if (entity.stats[0] % 3 == 0) {
                                                    entity.tryStep(3);
                                                } else {
                                                    entity.handleCommand(cmd);
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (entity.elapsed >= entity.levelParams[9]) {
                                                if (cmd == 3 || entity.stats[0] % 3 != 0) {
                                                    entity.handleCommand(cmd);
                                                } else {
                                                    entity.tryStep(3);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    entity.cancelPendingMove();
                                }
                                break;
                            case 109:
                                int stateIndex = entity.getStateIndex();
                                // Only states 10, 4, 3 and 9 stay in step 109; any other state
                                // cancels the pending move.
                                if (stateIndex != 10 && stateIndex != 4 && stateIndex != 3 && stateIndex != 9) {
                                    entity.cancelPendingMove();
                                } else {
                                    // Before elapsed reaches 1700 the unit deals contact hits
                                    // without push. From 1700 on it retargets to 6, 106.
                                    if (entity.elapsed >= 1700) {
                                        entity.setTarget(6, 106);
                                        entity.prepareAttack();
                                    } else {
                                        int[] bounds = entity.getHitBox(Unit.layerCounts, 0);
                                        if (bounds[0] != bounds[2] && MathHelper.rectsOverlap(bounds, player.bounds) && Unit.dragCount <= 0 && (player.currentFrame != 65536 || player.frameStep != 6)
                                        ) {
                                            player.handleEvent(1036, 400, 0, 0, entity);
                                        }
                                    }
                                    if (Unit.musicOn2) {
                                        player.updateTargeting(4608, 0);
                                    }
                                }
                                break;
                            case 111:
                                entity.tryStep(106);
                                break;
                        }
                        break;
                }
                // Nudge the entity sideways when the tile under it is not 20 or 23
                int tile = GameWorld.getTileAt(entity.posX / 11, (entity.bounds[3] + 11) / 11);
                // This runs after the frame switch for every frame. If the tile below is neither
                // 20 nor 23, the unit moves 10 toward a neighbouring column that is, with the
                // right side checked first.
                if (tile != 20 && tile != 23) {
                    entity.clearOffsets();
                    if (GameWorld.getTileAt(entity.posX / 11 + 1, (entity.bounds[3] + 11) / 11) == 20 || GameWorld.getTileAt(entity.posX / 11 + 1, (entity.bounds[3] + 11) / 11) == 23) {
                        entity.setX(entity.posX + 10);
                    } else if (GameWorld.getTileAt(entity.posX / 11 - 1, (entity.bounds[3] + 11) / 11) == 20 || GameWorld.getTileAt(entity.posX / 11 - 1, (entity.bounds[3] + 11) / 11) == 23) {
                        entity.setX(entity.posX - 10);
                    }
                }
                break;
            case 1001:
            case 1002:
            case 1005:
                ActorUpdater.addVelocity(entity, -50);
                // With no linked count left the unit enters step 114, whose completion (event 2)
                // retargets to 12, 115 and then removes the unit.
                if (entity.getLinkedCount() <= 0) {
                    entity.tryStep(114);
                } else {
                    if (entity.currentFrame == 0) {
                        entity.tryMoveTo(65536, 106);
                    }
                    entity.setProperty2(4);
                }
                break;
            case 1027:
                // Larger threshold first. For example, with levelParams[10] = 30, a linked count
                // of 15 or more sets 15, 10 to 14 sets 10, and below 10 leaves property 0
                // unchanged.
                if (entity.getLinkedCount() >= (entity.levelParams[10] >> 1)) {
                    entity.setProperty0(entity.levelParams[10] >> 1);
                } else if (entity.getLinkedCount() >= (entity.levelParams[10] / 3)) {
                    entity.setProperty0(entity.levelParams[10] / 3);
                }
                entity.setProperty2(4);
                break;
            case 8:
            case 7:
                // && binds tighter than ||, so each child counts only when present and not
                // selectable. Null children never cause false.
                if (entity.children[0] != null && !entity.children[0].isSelectable() || entity.children[1] != null && !entity.children[1].isSelectable() || entity.children[2] != null && !entity.children[2].isSelectable() || !MathHelper.isOnScreen(entity.bounds)) {
                    return false;
                }
                return true;
            case 2:
                switch (entity.frameStep) {
                    case 3:
                        entity.prepareAttack();
                        entity.faceToward(player);
                        entity.setTarget(2, 106);
                        break;
                    case 114:
                        entity.setTarget(12, 115);
                        entity.prepareAttack();
                        break;
                    case 106:
                        if (entity.getGroupId() == 0) {
                            entity.setOrder(7, 65536, 106);
                        } else {
                            entity.stats[0]++;
                            entity.clearAndSet(0);
                            entity.prepareAttack();
                        }
                        break;
                    case 109:
                        switch (entity.levelParams[6]) {
                            case 0:
                                entity.faceToward(player);
                                // Dodge back with state 9 while more than a third of
                                // levelParams[10] is linked and stats[0] % 3 is not 2. The first
                                // check after init passes because -1 % 3 is -1.
                                if (entity.getLinkedCount() > (entity.levelParams[10] / 3) && entity.stats[0] % 3 != 2) {
                                    entity.setTarget(9, 106);
                                    entity.setMoveDX((entity.posX < player.posX) ? 768 : -768);
                                } else {
                                    if (entity.getStateIndex() == 10) {
                                        entity.setTarget(6, 106);
                                        // The table value is used directly as a children index,
                                        // and only null is checked before removal.
                                        int property = MathHelper.tableValueB(entity.type, 6);
                                        property += 0;
                                        if (entity.children[property] != null) {
                                            ActorUpdater.removeFromWorld(entity.children[property]);
                                        }
                                        entity.prepareAttack();
                                    } else if (entity.getStateIndex() == 11) {
                                        entity.clearAndSet(10);
                                        entity.setMoveDX((entity.posX < player.posX) ? 512 : -512);
                                    } else {
                                        entity.setTarget(11, 109);
                                        entity.setMoveDX((entity.posX < player.posX) ? 768 : -768);
                                    }
                                }
                                break;
                            case 1:
                                entity.faceToward(player);
                                if (entity.getLinkedCount() > (entity.levelParams[10] / 3) && entity.stats[0] % 3 != 2) {
                                    entity.setTarget(9, 106);
                                    entity.setMoveDX((entity.posX < player.posX) ? 768 : -768);
                                } else if (entity.getStateIndex() == 10 || entity.getStateIndex() == 3) {
                                    entity.setTarget(6, 106);
                                    int flagIndex = MathHelper.tableValueB(entity.type, 6);
                                    flagIndex += 0;
                                    if (entity.children[flagIndex] != null) {
                                        ActorUpdater.removeFromWorld(entity.children[flagIndex]);
                                    }
                                    entity.prepareAttack();
                                } else if (entity.getStateIndex() == 2) {
                                    // Below 30 gives state 3, below 60 gives state 4, and
                                    // everything else gives state 10.
                                    int rand = ByteIO.randomInt(0, 100);
                                    if (rand < 30) {
                                        entity.clearAndSet(3);
                                    } else if (rand < 60) {
                                        entity.clearAndSet(4);
                                    } else {
                                        entity.clearAndSet(10);
                                    }
                                    entity.setMoveDX((entity.posX < player.posX) ? 512 : -512);
                                } else {
                                    entity.setTarget(2, 109);
                                    entity.setMoveDX((entity.posX < player.posX) ? 768 : -768);
                                }
                                break;
                        }
                        break;
                    case 105:
                        entity.prepareAttack();
                        if (entity.stats[0] % 3 == 0) {
                            entity.setTarget(9, 106);
                        } else {
                            entity.setTarget(10, 106);
                        }
                        // Step 105 decrements stats[0] and step 106 increments it, so the modulo-3
                        // choices alternate across attack cycles.
                        entity.stats[0]--;
                        break;
                    case 115:
                        ActorUpdater.removeFromWorld(entity);
                        break;
                    case 2:
                        entity.clearAndSet(0);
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
    public static boolean updateTargetBehavior(Unit entity, int event) {
        switch (event) {
            case -2:
            case -1:
            case 4:
                // Copies levelParams[11] to [20] into stats[0] to [9], so levelParams needs at
                // least 21 entries. stats[9] becomes the hit-point threshold of step 8.
                for (int i = 0; i < 10; i++) {
                    entity.stats[i] = entity.levelParams[i + 11];
                }
                entity.tryStep(1);
                entity.setProperty1(entity.levelParams[10]);
                entity.sprite.setAnimation(entity.levelParams[9]);
                break;
            case 0:
                entity.setShielded(22);
                // The airborne-contact branch does not break, so the chase logic below still runs
                // this tick. Steps 38 and 24 break only on overlap, and step 43 always breaks.
                if (Unit.playerUnit.isAirborne() && MathHelper.rectsOverlap(entity.bounds, Unit.playerUnit.getHitBox(Unit.layerCounts, 0))) {
                    GameWorld.playSound(15);
                    entity.handleEvent(1002, 350, 0, 0, entity);
                } else if (Unit.playerUnit.frameStep == 38) {
                    if (MathHelper.rectsOverlap(Unit.playerUnit.getHitBox(Unit.layerCounts, 0), entity.bounds)) {
                        entity.spawnMarker();
                        entity.prepareAttack();
                        entity.tryStep(3);
                        break;
                    }
                } else if (Unit.playerUnit.frameStep == 24) {
                    if (MathHelper.rectsOverlap(entity.bounds, Unit.playerUnit.bounds)) {
                        entity.handleEvent(1002, 200, 0, 0, entity);
                        break;
                    }
                } else if (Unit.playerUnit.frameStep == 43) {
                    ActorUpdater.addVelocity(entity, -Unit.costPerTick);
                    entity.tryMoveTo(65536, 113);
                    entity.prepareAttack();
                    break;
                }
                // Chasing needs an immobile player unit, scrollOffset other than 3, and
                // isFastForward. Otherwise the unit resets to step 1.
                if (!Unit.playerUnit.isMobile() && Unit.scrollOffset != 3 && Unit.isFastForward) {
                    // Steps 3, 4 and 9 are never overridden here. Alignment (within 10 vertically
                    // and 100 horizontally, without overlap) starts step 6 unless already in 6, 7
                    // or 8. From step 1 the unit waits for the range check below.
                    if (entity.frameStep != 3 && entity.frameStep != 4 && entity.frameStep != 9) {
                        if (Math.abs(Unit.playerUnit.getCenterY() - entity.getCenterY()) <= 10 && Math.abs(Unit.playerUnit.getCenterX() - entity.getCenterX()) <= 100 && !MathHelper.rectsOverlap(entity.bounds, Unit.playerUnit.bounds)) {
                            if (entity.frameStep != 6 && entity.frameStep != 8 && entity.frameStep != 7) {
                                entity.tryStep(6);
                            }
                        } else if (entity.frameStep != 1) {
                            entity.tryStep(2);
                        }
                    }
                    switch (entity.frameStep) {
                        case 1:
                            // For example, a screenWidth of 240 starts the chase at an approximate
                            // distance of 200.
                            if (MathHelper.approxDistance(Unit.playerUnit.getCenterX() - entity.getCenterX(), Unit.playerUnit.getCenterY() - entity.getCenterY()) <= (ScreenLayout.screenWidth - 40)) {
                                entity.tryStep(2);
                            }
                            break;
                        case 2:
                            entity.faceToward(Unit.playerUnit);
                            // Horizontal dead zone of 40 either side. On overlap inside it the
                            // unit always moves right at 2048, whichever side it is on.
                            if (entity.getCenterX() + 40 < Unit.playerUnit.getCenterX()) {
                                entity.setMoveDX(1024);
                            } else if (entity.getCenterX() - 40 > Unit.playerUnit.getCenterX()) {
                                entity.setMoveDX(-1024);
                            } else if (MathHelper.rectsOverlap(entity.bounds, Unit.playerUnit.bounds)) {
                                entity.setMoveDX(2048);
                            } else {
                                entity.setMoveDX(0);
                            }
                            // Vertical dead zone of 5 either side.
                            if (entity.getCenterY() < Unit.playerUnit.getCenterY() - 5) {
                                entity.setMoveDY(1024);
                            } else if (entity.getCenterY() > Unit.playerUnit.getCenterY() + 5) {
                                entity.setMoveDY(-1024);
                            } else {
                                entity.setMoveDY(0);
                            }
                            break;
                        case 6:
                            entity.tryStep(7);
                            break;
                        case 7:
                            entity.prepareAttack();
                            if (entity.sprite.grid.valueAt(entity.sprite.grid.indexOf(entity.getStateIndex(), entity.sprite.getDirection())) > 0) {
                                Unit.playerUnit.handleEvent(1003, 100, 0, 0, entity);
                            }
                            entity.cancelPendingMove();
                            break;
                        case 8:
                            // stats[9] comes from levelParams[20] at init.
                            if (entity.hitPoints >= entity.stats[9]) {
                                entity.tryStep(7);
                            }
                            break;
                        case 9:
                            entity.cancelPendingMove();
                            break;
                    }
                } else {
                    entity.prepareAttack();
                    entity.tryStep(1);
                }
                break;
            case 1002:
            case 1005:
                ActorUpdater.addVelocity(entity, -Unit.costPerTick);
                if (entity.getLinkedCount() <= 0) {
                    entity.tryStep(3);
                } else {
                    entity.tryStep(9);
                    entity.setProperty2(0);
                }
                break;
            case 1017:
                ActorUpdater.addVelocity(entity, -Unit.costPerTick);
                entity.tryMoveTo(65536, 113);
                break;
            case 2:
                switch (entity.frameStep) {
                    case 3:
                        // The unit is removed before the marker is spawned.
                        ActorUpdater.removeFromWorld(entity);
                        entity.spawnMarker();
                        break;
                    case 4:
                        entity.setTarget(86, 3);
                        break;
                    case 1:
                        entity.clearAndSet(157);
                        break;
                    case 2:
                        entity.clearAndSet(84);
                        entity.faceToward(Unit.playerUnit);
                        break;
                    case 6:
                        if (!entity.hasExtraFlag(2)) {
                            entity.clearAndSet(84);
                        }
                        break;
                    case 7:
                        if (!entity.hasExtraFlag(2)) {
                            entity.faceToward(Unit.playerUnit);
                            int targetAnim = 5;
                            // A roll above 3 picks 29, or 174 with extra flag 4, and passes it
                            // through calcLaneOffset. Otherwise 5 is used unchanged.
                            if (ByteIO.randomInt(0, 10) > 3) {
                                targetAnim = 29;
                                if (entity.hasExtraFlag(4)) {
                                    targetAnim = 174;
                                }
                                targetAnim = Unit.calcLaneOffset(Unit.playerUnit.getCenterX() - entity.getCenterX(), Unit.playerUnit.getCenterY() - entity.getCenterY(), targetAnim, Unit.fixedHeight);
                            }
                            entity.setTarget(targetAnim, 8);
                            GameWorld.playSound(11);
                        }
                        break;
                    case 8:
                        if (!entity.hasExtraFlag(2)) {
                            if (entity.isMobile()) {
                                entity.tryStep(1);
                            } else {
                                entity.clearAndSet(84);
                            }
                        }
                        break;
                    case 9:
                        entity.setTarget(87, 106);
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Runs the state machine of a unit whose movement pattern is chosen by levelParams[8].
     *
     * @param entity the enemy entity choosing action
     * @param direction the event type triggering the update
     * @param state auxiliary value; compared with 32 for event 4
     * @return always true
     */
    public static boolean chooseMoveAction(Unit entity, int direction, int state) {
        Unit player = GameWorld.mainUnit;
        switch (direction) {
            case -1:
            case 4:
                Unit unit = entity;
                // Pattern 6 spawns only on event 4, whatever the state. Event -1 for pattern 6
                // goes to the regular init below. Event -2 is not handled by this method.
                if (unit.levelParams[8] == 6 && direction != -1) {
                    // The time mark and the static spawnedCount are read back by step 4 of every
                    // pattern-6 unit.
                    Unit.frameTimeNs = GameWorld.getTimeNs();
                    Unit.spawnedCount++;
                    unit.clearAndSet(2);
                    unit.addFlag(32768);
                    unit.tryStep(3);
                    unit.posX = GameWorld.levelParams[0] + 5;
                } else if (direction == -1 || (direction == 4 && state == 32)) {
                    unit.tryStep(0);
                    unit.addFlag(32768);
                    unit.setProperty1(unit.levelParams[6]);
                }
                break;
            case 1017:
            case 1027:
            case 1005:
            case 1002:
                ActorUpdater.addVelocity(entity, -Unit.costPerTick);
                if (entity.getLinkedCount() <= 0) {
                    entity.tryStep(2);
                } else {
                    // A hit moves a unit from step 0 to step 1, and extra flag 4 quarters its next
                    // step-1 velocity once.
                    if (entity.frameStep == 0) {
                        entity.tryStep(1);
                    }
                    entity.setProperty2(4);
                    entity.addExtraFlag(4);
                }
                break;
            case 0:
                entity.setShielded(9);
                // spawnedCount is static and shared with the pattern-6 spawner. On a fresh count
                // of 0 the first three ticks of contact only raise it to 3, and the fourth removes
                // the unit and resets it to 0.
                if (player.frameStep == 38) {
                    if (MathHelper.rectsOverlap(player.getHitBox(Unit.layerCounts, 0), entity.bounds)) {
                        if (Unit.spawnedCount >= 3) {
                            entity.spawnMarker();
                            entity.prepareAttack();
                            ActorUpdater.removeFromWorld(entity);
                            Unit.spawnedCount = 0;
                        } else {
                            Unit.spawnedCount++;
                        }
                        break;
                    }
                } else if (player.frameStep == 24 && MathHelper.rectsOverlap(entity.bounds, player.bounds)) {
                    entity.spawnMarker();
                    entity.prepareAttack();
                    ActorUpdater.removeFromWorld(entity);
                    break;
                }
                // A mobile player unit or no fast-forward puts the unit back to step 0.
                if (player.isMobile() || !Unit.isFastForward) {
                    entity.prepareAttack();
                    entity.tryStep(0);
                    break;
                }
                switch (entity.frameStep) {
                    case 0:
                        if (entity.getStateIndex() == 4) {
                            int collisionData = entity.sprite.grid.indexOf(entity.getStateIndex(), entity.sprite.getDirection());
                            // A contact hit in state 4 and the distance check below can both run
                            // in the same tick.
                            if (entity.sprite.grid.valueAt(collisionData) > 0 && MathHelper.rectsOverlap(entity.getHitBox(Unit.layerCounts, 0), player.bounds)) {
                                player.handleEvent(1003, 125, 0, 0, entity);
                                entity.prepareAttack();
                                entity.tryStep(2);
                            }
                        }
                        if (MathHelper.approxDistance(player.posX - entity.posX, player.posY - entity.posY) <= entity.levelParams[7]) {
                            entity.tryStep(1);
                        }
                        break;
                    case 1:
                        if (MathHelper.rectsOverlap(entity.bounds, player.bounds)) {
                            player.handleEvent(1003, 125, 0, 0, entity);
                            entity.prepareAttack();
                            entity.tryStep(2);
                        } else {
                            switch (entity.levelParams[8]) {
                                case 0:
                                case 3:
                                    entity.faceToward(player);
                                    // X is compared by posX and Y by center, against the player
                                    // unit's box, so the unit stops while inside the box.
                                    if (entity.posX < player.bounds[0]) {
                                        entity.setMoveDX(512);
                                    } else if (entity.posX > player.bounds[2]) {
                                        entity.setMoveDX(-512);
                                    } else {
                                        entity.setMoveDX(0);
                                    }
                                    if (entity.getCenterY() < player.bounds[1]) {
                                        entity.setMoveDY(512);
                                    } else if (entity.getCenterY() > player.bounds[3]) {
                                        entity.setMoveDY(-512);
                                    } else {
                                        entity.setMoveDY(0);
                                    }
                                    // Pattern 3 moves stats[1] one step toward 0 per tick and
                                    // applies it scaled by 256 as a vertical offset. For example,
                                    // 15 gives 3840.
                                    if (entity.levelParams[8] == 3 && entity.stats[1] != 0) {
                                        if (entity.stats[1] > 0) {
                                            entity.stats[1]--;
                                        } else if (entity.stats[1] < 0) {
                                            entity.stats[1]++;
                                        }
                                        entity.setOffset(0, entity.stats[1] << 8);
                                    }
                                    break;
                                case 1:
                                    entity.faceToward(player);
                                    // Pattern 1 moves horizontally only once it is vertically
                                    // inside the player unit's box.
                                    if (entity.getCenterY() < player.bounds[1]) {
                                        entity.setMoveDY(512);
                                    } else if (entity.getCenterY() > player.bounds[3]) {
                                        entity.setMoveDY(-512);
                                    } else {
                                        entity.setMoveDY(0);
                                        // Horizontal movement only once vertically aligned
                                        if (entity.posX < player.bounds[0]) {
                                            entity.setMoveDX(512);
                                        } else if (entity.posX > player.bounds[2]) {
                                            entity.setMoveDX(-512);
                                        } else {
                                            entity.setMoveDX(0);
                                        }
                                    }
                                    break;
                                case 2:
                                    // Pattern 2 keeps its previous velocity until elapsed reaches
                                    // 1000.
                                    if (entity.elapsed >= 1000) {
                                        entity.faceToward(player);
                                        if (entity.posX < player.bounds[0]) {
                                            entity.setMoveDX(512);
                                        } else if (entity.posX > player.bounds[2]) {
                                            entity.setMoveDX(-512);
                                        } else {
                                            entity.setMoveDX(0);
                                        }
                                        if (entity.getCenterY() < player.bounds[1]) {
                                            entity.setMoveDY(512);
                                        } else if (entity.getCenterY() > player.bounds[3]) {
                                            entity.setMoveDY(-512);
                                        } else {
                                            entity.setMoveDY(0);
                                        }
                                    }
                                    break;
                                case 4:
                                    entity.faceToward(player);
                                    int targetX = player.getCenterX();
                                    int targetY = player.getCenterY();
                                    int currentX = entity.posX;
                                    int currentY = entity.posY;
                                    int idx = entity.stats[2];
                                    int y1 = currentY;
                                    int x1 = currentX;
                                    int y2 = targetY;
                                    int x2 = targetX;
                                    Unit unit2 = entity;
                                    // Pattern 4 circles the player unit: the distance on each axis
                                    // is scaled by 256, divided by the radius in stats[2], then
                                    // scaled by 4. For example, with |dx| 30, |dy| 40 and radius
                                    // 90: 7680 / 90 = 85, times 1024 then shifted right by 8 gives
                                    // 340; 10240 / 90 = 113 gives 452.
                                    int dx = ByteIO.absolute(x1 - x2) << 8;
                                    int dy = ByteIO.absolute(y1 - y2) << 8;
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
                                    // perpendicular to the line to the player unit: moveDX takes
                                    // the scaled vertical gap and moveDY the negated horizontal
                                    // gap.
                                    if (y1 <= y2) {
                                        unit2.setMoveDX(dy);
                                    } else {
                                        unit2.setMoveDX(-dy);
                                    }
                                    if (x1 <= x2) {
                                        unit2.setMoveDY(-dx);
                                    } else {
                                        unit2.setMoveDY(dx);
                                    }
                                    // Outside the current radius the orbit velocity is replaced by
                                    // a straight 512 step toward the player unit's center, which
                                    // pulls the unit back onto the circle.
                                    if (MathHelper.approxDistance(player.getCenterX() - entity.posX, player.getCenterY() - entity.posY) > entity.stats[2]) {
                                        if (entity.posX < player.getCenterX()) {
                                            entity.setMoveDX(512);
                                        } else if (entity.posX > player.getCenterX()) {
                                            entity.setMoveDX(-512);
                                        } else {
                                            entity.setMoveDX(0);
                                        }
                                        if (entity.getCenterY() < player.getCenterY()) {
                                            entity.setMoveDY(512);
                                        } else if (entity.getCenterY() > player.getCenterY()) {
                                            entity.setMoveDY(-512);
                                        } else {
                                            entity.setMoveDY(0);
                                        }
                                    }
                                    // The player unit's own velocity is added last, so the orbit
                                    // moves along with the player unit.
                                    entity.setMoveDX(entity.moveDX + player.moveDX);
                                    entity.setMoveDY(entity.moveDY + player.moveDY);
                                    // The radius shrinks by 5 for every whole 1000 of elapsed: 90
                                    // at the start, 70 at 4000, 0 at 18000, and negative after
                                    // that, which the clamp above turns into 1.
                                    entity.stats[2] = 90 - ((entity.elapsed / 1000) * 5);
                                    break;
                                case 5:
                                    // stats[3] indexes an x at an even position and its y at the
                                    // next. Both are shifted by the world offset.
                                    int buttonX = ScreenLayout.buttonCoords[entity.stats[3]] + GameWorld.offsetX;
                                    int buttonY = ScreenLayout.buttonCoords[entity.stats[3] + 1] + GameWorld.offsetY;
                                    if (entity.posX < buttonX) {
                                        entity.setMoveDX(512);
                                    } else if (entity.posX > buttonX) {
                                        entity.setMoveDX(-512);
                                    } else {
                                        entity.setMoveDX(0);
                                    }
                                    if (entity.getCenterY() < buttonY) {
                                        entity.setMoveDY(512);
                                    } else if (entity.getCenterY() > buttonY) {
                                        entity.setMoveDY(-512);
                                    } else {
                                        entity.setMoveDY(0);
                                    }
                                    // Within 30 of a waypoint, the index moves on by 2 to the next
                                    // pair.
                                    if (MathHelper.approxDistance(buttonX - entity.posX, buttonY - entity.posY) <= 30) {
                                        if (entity.stats[3] >= ScreenLayout.buttonCoords.length) {
                                            if (entity.posX < player.bounds[0]) {
                                                entity.setMoveDX(512);
                                            } else if (entity.posX > player.bounds[2]) {
                                                entity.setMoveDX(-512);
                                            } else {
                                                entity.setMoveDX(0);
                                            }
                                            if (entity.getCenterY() < player.bounds[1]) {
                                                entity.setMoveDY(512);
                                            } else if (entity.getCenterY() > player.bounds[3]) {
                                                entity.setMoveDY(-512);
                                            } else {
                                                entity.setMoveDY(0);
                                            }
                                        } else {
                                            entity.stats[3] += 2;
                                        }
                                    }
                                    break;
                            }
                            // Shifts keep the sign: 512 becomes 128 and -512 becomes -128.
                            if (entity.hasExtraFlag(4)) {
                                entity.setMoveDX(entity.moveDX >> 2);
                                entity.setMoveDY(entity.moveDY >> 2);
                                entity.removeExtraFlag(4);
                            }
                        }
                        break;
                    case 4:
                        // Within 500 of the spawn time mark the unit is held at levelParams[0] +
                        // 10.
                        if (GameWorld.getTimeNs() - Unit.frameTimeNs < 500L) {
                            entity.clearAndSet(3);
                            entity.posX = GameWorld.levelParams[0] + 10;
                        } else {
                            // Each later tick consumes one pending spawn, putting this unit back
                            // to state 2 at levelParams[0] + 5.
                            if (Unit.spawnedCount > 0) {
                                entity.clearAndSet(2);
                                entity.posX = GameWorld.levelParams[0] + 5;
                                Unit.spawnedCount--;
                            }
                            entity.setMoveDX(4608);
                            int[] bounds = player.getHitBox(Unit.layerCounts, 0);
                            // No hit while the player unit is in step 38.
                            if (MathHelper.rectsOverlap(entity.bounds, bounds) && player.frameStep != 38) {
                                player.handleEvent(1003, 900, 0, 0, entity);
                                entity.prepareAttack();
                                entity.tryStep(2);
                            }
                            // Despawns once its right edge passes levelParams[2].
                            if (entity.bounds[2] > GameWorld.levelParams[2]) {
                                entity.despawn();
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (entity.frameStep) {
                    case 1:
                        entity.faceToward(player);
                        // Step 1 completion seeds each pattern's state: stats[1] for pattern 3,
                        // radius 90 for pattern 4, and waypoint index 0 for pattern 5.
                        if (entity.levelParams[8] == 3) {
                            entity.stats[1] = ByteIO.randomInt(10, 20);
                        } else if (entity.levelParams[8] == 4) {
                            entity.stats[2] = 90;
                        } else if (entity.levelParams[8] == 5) {
                            entity.stats[3] = 0;
                        }
                        break;
                    case 2:
                        entity.spawnMarker();
                        ActorUpdater.removeFromWorld(entity);
                        break;
                    case 4:
                        entity.clearAndSet(2);
                        break;
                    case 0:
                        entity.prepareAttack();
                        entity.clearAndSet(0);
                        break;
                    case 3:
                        entity.tryStep(4);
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
     * @return always true
     */
    static boolean onTickUpdate(Unit entity) {
        // State 9 takes priority over state 8. Any other state sets neither flag, but the steps
        // below still run.
        if (entity.sprite.getState() == 9) {
            Unit.adjustEnergy(Unit.initialGold);
            GameWorld.victoryPending = true;
        } else if (entity.sprite.getState() == 8) {
            GameWorld.mainUnit.stats[10] += Unit.buttonCount;
            GameWorld.defeatPending = true;
        }
        // A stats[3] of zero or below is raised to 2.
        if (GameWorld.mainUnit.stats[3] <= 0) {
            GameWorld.mainUnit.stats[3] = 2;
        }
        entity.tryStep(3);
        long tickTimeNs = GameWorld.getTimeNs();
        // The mark advances only after at least 1000 has passed since the last mark.
        if (tickTimeNs - GameWorld.lastTimeMark >= 1000L) {
            GameWorld.lastTimeMark = tickTimeNs;
        }
        return true;
    }

    /**
     * Applies a movement command (0 to 3) to the entity. When flagCheck is false
     * the entity only resets or faces the player unit.
     */
    static void applyMoveCommand(Unit entity, int action, boolean flagCheck) {

        entity.prepareAttack();

        if (!flagCheck) {
            // Without flagCheck, a negative action resets to frame 0, step 1, and any other action
            // only faces the player unit. Actions outside 0 to 3 with flagCheck do nothing after
            // prepareAttack.
            if (action < 0) {
                entity.tryMoveTo(0, 1);
            } else {
                entity.faceToward(Unit.playerUnit);
            }
        } else {

            // Action 2 and action 110 become 1 unless levelParams[6] is 1.
            if (entity.levelParams[6] != 1 && (action == 2 || action == 110)) {
                action = 1;
            }

            // levelParams[6] = 2 ignores the action entirely.
            if (entity.levelParams[6] == 2) {
                entity.tryMoveTo(65536, 121);
            } else {
                if (action == 3) {
                    // Action 3 needs more than 10 ticks since Unit.frameCount.
                    if (GameWorld.currentTick - Unit.frameCount > 10) {
                        entity.tryStep(105);
                    }
                } else if (action == 2) {
                    // Probes one pixel ahead. If that is out of range, the unit falls back to step
                    // 109.
                    int arrowX = (entity.isFacingRight()) ? (entity.posX + 1) : (entity.posX - 1);
                    if (entity.isOutOfRange(arrowX)) {
                        entity.tryStep(109);
                    } else {
                        entity.tryStep(107);

                        int[] bounds = entity.getHitBox(Unit.layerCounts, 0);
                        // + binds tighter than >>, so these are the hitbox center points. For
                        // example, 10 and 30 give 20. The mirror flag is set when facing right.
                        entity.spawnEffect(0, 2048, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1, (entity.isFacingRight()) ? ByteIO.flagMirror : 0);
                    }
                } else if (action == 1) {
                    int animFlags;
                    if ((animFlags = entity.getLocalId()) == 110 || animFlags == 107) {
                        entity.tryStep(106);
                    } else {
                        entity.tryStep(109);
                    }
                } else if (action == 0) {
                    // Probes one pixel behind the facing direction.
                    int backX = (entity.isFacingRight()) ? (entity.posX - 1) : (entity.posX + 1);
                    if (entity.isOutOfRange(backX)) {
                        entity.tryStep(109);
                    } else {
                        entity.tryStep(110);
                    }
                }
            }
        }
    }
}
