/**
 * Runs the per-actor logic of the game world as static helpers over Entity objects. dispatchEvent
 * is a switch on actor.type that receives a phase code: phase 0 is the per-update tick,
 * setActorState calls it with phase 1 so the type can refuse a state change and with phase 2 after
 * the change, and setup and zone restarts send -1. updatePosition integrates velocity in 8.8 fixed
 * point, and moveWithCollision and getSlopeOffset then fit the actor to a grid of 11-pixel tiles.
 * drawActor paints each type and, in two game modes, also moves the actor. The static
 * Entity.priorityLists are doubly linked chains through leader and parent, kept in ascending
 * getPriority order by insertSortedByPriority and emptied by drainAllQueues, while removeFromWorld
 * marks an actor with flags 4096 and 1024 and runs type-specific cleanup.
 */
public final class ActorUpdater {

    /**
     * Adds flag 1024 to pool entries that already carry 4096, the flag removeFromWorld sets. It
     * also adds 1024 to entries whose bounds test fails, unless flag 512 exempts them.
     */
    static void drainQueue(int index) {
        // The scan ends at the first null slot, so the pool must be filled from index 0 without
        // gaps; entries after a null are never examined.
        for (int i = 0; i < Entity.entityPool.length && Entity.entityPool[i] != null; i++) {
            Entity entity2;
            // An entity already marked 4096 is given 1024 as well, so every 4096 entity ends up
            // with both flags, as removeFromWorld itself arranges.
            if ((entity2 = Entity.entityPool[i]).hasFlag(4096)) {
                entity2.addFlag(1024);
            } else if (!entity2.hasFlag(512) && !entity2.overlapsBounds()) {
                entity2.addFlag(1024);
            }
        }
    }

    /**
     * Undoes the state tied to the current GameWorld.selectedEntity before another zone takes its
     * place. It reads selectedEntity directly, so it needs a non-null selection, which the type-17
     * caller checks first.
     */
    static void resetPlayerState() {
        // Entering and leaving a zone with attribute 4 both zero the currentFrame of
        // GameState.createDefaultEntity().
        if (GameWorld.selectedEntity.hasAttribute(4)) {
            GameState.createDefaultEntity().currentFrame = 0;
        }
        // Bits 2 and 4 of the flag holder and the pending flag are cleared whatever the zone's
        // attributes.
        GameWorld.flagHolder.clearFlag(2);
        GameWorld.flagHolder.clearFlag(4);
        GameWorld.pendingFlag = 0;
    }

    /**
     * Moves an actor through Entity.moveWithCollision with a fixed amount of 256, except the
     * player unit, which uses Entity.speedBoost instead.
     */
    static void requeueActor(Entity actor) {
        if (actor == Entity.playerUnit) {
            Entity.moveWithCollision(actor, Entity.speedBoost);
            // The boost is consumed by one call: it is put back to 256 right after use, so a
            // larger value set elsewhere affects only the next move of the player unit.
            Entity.speedBoost = 256;
            return;
        }
        Entity.moveWithCollision(actor, 256);
    }

    /**
     * Empties all four priority lists and all four pending lists by removing the head entry until
     * the head becomes null.
     */
    static void drainAllQueues() {
        for (int i = 0; i < 4; i++) {
            int list = i;
            // Each while loop ends only because removeFromList advances the head of the list it is
            // called on; a call that left the head in place would keep the loop running.
            while (Entity.priorityLists[list] != null) {
                Entity.priorityLists[list].removeFromList(list);
            }
            while (Entity.pendingLists[list] != null) {
                Entity.pendingLists[list].removeFromList(list);
            }
        }
    }

    /**
     * Links actor into priorityLists[index], which is kept in ascending getPriority order, with
     * leader pointing to the previous entry and parent to the next. The new actor goes in front of
     * the first entry whose priority is equal or higher, so among equal priorities the most
     * recently inserted comes first. Its old leader and parent are overwritten, so it must be
     * unlinked before it is inserted again.
     */
    static void insertSortedByPriority(Entity actor, int index) {
        Entity leastPriority = null;
        Entity greatestPriority;
        // Walks forward while the actor's priority is strictly greater. Afterwards leastPriority
        // is the node to insert after (null when the actor becomes the head) and greatestPriority
        // is the node to insert before (null at the tail). Example: inserting priority 100 into
        // 20, 100, 200 stops at the existing 100 and places the new actor between 20 and it.
        for (greatestPriority = Entity.priorityLists[index]; greatestPriority != null && getPriority(actor) > getPriority(greatestPriority); greatestPriority = greatestPriority.parent) {
            leastPriority = greatestPriority;
        }
        actor.leader = leastPriority;
        actor.parent = greatestPriority;
        // With no predecessor the actor becomes the new head; on an empty list both of its links
        // end up null.
        if (leastPriority == null) {
            Entity.priorityLists[index] = actor;
        } else {
            leastPriority.parent = actor;
        }
        // The back link of the following node is repointed last, completing the four link updates
        // of a doubly linked insertion.
        if (greatestPriority != null) {
            greatestPriority.leader = actor;
        }
    }

    /**
     * Remembers the previous position and advances the actor by its velocity
     * in 8-bit fixed point, following the ground slope while walking.
     */
    public static void updatePosition(Entity actor) {
        // The pixel position before this step is saved in tileX and tileY; moveWithCollision and
        // the type-11 line traces later draw a path from this point to the new position.
        actor.tileX = actor.posX;
        actor.tileY = actor.posY;
        // preciseY holds posX and preciseX holds posY in 8.8 fixed point, as the shifts at the end
        // show. Pixel positions may have been changed directly, as the wall push-out in
        // moveWithCollision does, so each fixed-point value is first moved by the whole-pixel
        // difference while keeping its fraction. Because minus binds tighter than the shift, this
        // is (posX - old pixel) << 8. Example: with preciseY 0x0A80 (pixel 10 plus a half) and
        // posX 12, it adds 512, giving 0x0C80.
        actor.preciseY += actor.posX - (actor.preciseY >> 8) << 8;
        actor.preciseX += actor.posY - (actor.preciseX >> 8) << 8;
        // While flag 1048576 is set, the vector from getPosition is added to the velocity for this
        // step only; the block at the end subtracts it again and clears the flag.
        if (actor.hasFlag(1048576)) {
            int[] position = actor.getPosition();
            actor.moveDX += position[0];
            actor.moveDY += position[1];
        }
        // With no velocity and no acceleration the step is zeroed and the method stops. If flag
        // 1048576 was set with a zero vector, the flag is then kept for the next call.
        if (actor.moveDX == 0 && actor.moveDY == 0 && actor.offsetX == 0 && actor.offsetY == 0) {
            actor.stepY = 0;
            actor.stepX = 0;
            return;
        }
        // Only horizontal movement by type 0 in frame 65536, or by types 11 and 59, follows slope
        // tiles; all other movement keeps its own vertical step.
        boolean climbing = actor.moveDX != 0
                && (actor.type == 0 && actor.currentFrame == 65536
                        || actor.type == 11
                        || actor.type == 59);
        // The step is the average of the velocity before and after offsetX is added below, moveDX
        // + offsetX / 2, which integrates a constant acceleration exactly. Example: moveDX 512 and
        // offsetX 256 give (1024 + 256) >> 1 = 640, a step of 2.5 pixels, and moveDX then becomes
        // 768.
        actor.stepX = (actor.moveDX << 1) + actor.offsetX >> 1;
        actor.stepY = (actor.moveDY << 1) + actor.offsetY >> 1;
        // In fast-forward only the displacement is halved; the velocity still gains the full
        // offset below.
        if (Entity.fastForward) {
            actor.stepX >>= 1;
            actor.stepY >>= 1;
        }
        if (climbing) {
            int tile;
            // The tile just below the bottom edge decides the slope. When it is empty (0), the
            // tile one 11-pixel row lower is tried, so a slope that starts just under the feet
            // still counts.
            if ((tile = Entity.toGridIndex(actor.posX, actor.bounds[3] + 1)) == 0) {
                tile = Entity.toGridIndex(actor.posX, actor.bounds[3] + 11 + 1);
            }
            // Slope tiles turn horizontal movement into vertical movement
            switch (tile) {
                // Tile 12 turns each pixel of x movement into one pixel of y movement with the
                // same sign; tile 13 uses the opposite sign.
                case 12: {
                    actor.stepY = actor.stepX;
                    break;
                }
                case 13: {
                    actor.stepY = -actor.stepX;
                    break;
                }
                case 14:
                case 15: {
                    // Tiles 14 and 15 use 148/256 of the horizontal step, since
                    // (x<<7)+(x<<4)+(x<<2) is 148x. Example: stepX 256 gives stepY 148.
                    // getSlopeOffset uses the same factor for these tiles.
                    actor.stepY = (actor.stepX << 7) + (actor.stepX << 4) + (actor.stepX << 2) >> 8;
                    break;
                }
                case 16:
                case 17: {
                    // Tiles 16 and 17 use the same 148/256 ratio with the sign reversed.
                    actor.stepY = -((actor.stepX << 7) + (actor.stepX << 4) + (actor.stepX << 2) >> 8);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // preciseY advances by the x step and preciseX by the y step. The velocity is updated only
        // after the displacement, which is why the step above uses the averaged value.
        actor.preciseY += actor.stepX;
        actor.preciseX += actor.stepY;
        actor.moveDX += actor.offsetX;
        actor.moveDY += actor.offsetY;
        // The pixel position is the integer part. The arithmetic shift rounds toward negative
        // infinity, so a preciseY of -128 gives posX -1.
        actor.posX = actor.preciseY >> 8;
        actor.posY = actor.preciseX >> 8;
        if (actor.hasFlag(1048576)) {
            int[] position2 = actor.getPosition();
            actor.moveDX -= position2[0];
            actor.moveDY -= position2[1];
            actor.removeFlag(1048576);
        }
    }

    /**
     * Runs the logic of actor.type for one phase and returns whether it succeeded; a false result
     * in phase 1 makes setActorState refuse the change. In phase 1, itemGroupId and newStep carry
     * the requested currentFrame and frameStep. In phase 2 they carry the new values, or -1 for
     * any part that did not change.
     */
    public static boolean dispatchEvent(Entity actor, int phase,
                                              int itemGroupId, int newStep) {
        // selectedIndex is cleared on every dispatch, before any type runs, so a value set during
        // an earlier dispatch does not carry over.
        Entity.selectedIndex = -1;
        // Phase 0 advances the per-state counters hitPoints and elapsed, which setActorState
        // zeroes on each change. In fast-forward they advance only on even ticks, so they count at
        // half rate.
        if (phase == 0) {
            if (!Entity.fastForward) {
                actor.hitPoints++;
                actor.elapsed += ByteIO.deltaTime;
            } else if (GameWorld.tick % 2 == 0) {
                actor.hitPoints++;
                actor.elapsed += ByteIO.deltaTime;
            }
        }
        switch (actor.type) {
            // Types -15, -8, -5, -4, -3, -2 and -1 act only in phase 0 and then fall through to
            // the final return false. Every other phase returns true at once, so these types never
            // refuse a state change.
            case -15: {
                if (phase != 0) {
                    return true;
                }
                actor.tickBehavior();
                break;
            }
            // Type -13 steps through frameStep 0 to 5. Each phase-2 entry into step 0, 1, 3 or 4
            // requests the next step through tryStep, step 2 waits until elapsed exceeds 2000, and
            // step 5 removes the actor. drawActor shows the text box only while frameStep is 2.
            case -13: {
                switch (phase) {
                    case 0: {
                        switch (actor.frameStep) {
                            case 2: {
                                actor.advanceTurn();
                                if (actor.elapsed > 2000) {
                                    actor.tryStep(3);
                                }
                                break;
                            }
                            case 5: {
                                removeFromWorld(actor);
                                break;
                            }
                            default: {
                                actor.advanceTurn();
                                actor.cancelPendingMove();
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (actor.frameStep) {
                            case 0: {
                                actor.tryStep(1);
                                break;
                            }
                            case 1: {
                                actor.tryStep(2);
                                break;
                            }
                            case 3: {
                                actor.tryStep(4);
                                break;
                            }
                            case 4: {
                                actor.tryStep(5);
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
            case -8: {
                if (phase != 0) {
                    return true;
                }
                actor.pickTarget();
                break;
            }
            // Type -7 hands every phase to activate and returns its result, so activate can also
            // veto state changes.
            case -7: {
                return actor.activate();
            }
            case -6: {
                return true;
            }
            case -5: {
                if (phase != 0) {
                    return true;
                }
                break;
            }
            case -4: {
                if (phase != 0) {
                    return true;
                }
                // sprite is used here without a null check, and the turn advances only while the
                // sprite has content.
                if (!actor.sprite.isEmpty()) {
                    actor.advanceTurn();
                }
                break;
            }
            case -3: {
                if (phase != 0) {
                    return true;
                }
                actor.updatePath();
                break;
            }
            case -2: {
                if (phase != 0) {
                    return true;
                }
                actor.tryAggro();
                break;
            }
            case -1: {
                if (phase != 0) {
                    return true;
                }
                actor.removeFromMainList();
                break;
            }
            case 0: {
                // Delegating types pass phase and, where the handler takes them, itemGroupId and
                // newStep straight through, and they return the handler's result unchanged, so
                // that result also decides vetoes.
                return actor.handlePlayerEvent(phase, itemGroupId, newStep);
            }
            case 2: {
                return actor.handleEvent2(phase);
            }
            case 3: {
                return actor.handleType3(phase, itemGroupId);
            }
            case 4: {
                return actor.trySave(phase);
            }
            case 5: {
                return actor.onTimer(phase, newStep);
            }
            case 8: {
                return actor.processEvent(phase, itemGroupId);
            }
            case 10: {
                return actor.handleMoveTarget(phase);
            }
            case 11: {
                switch (phase) {
                    // Setup for type 11: the actor snaps to the grid, requests step 1 and takes
                    // property1 from levelParams[10]. isLayoutDirty and layoutScale are static
                    // fields of Entity, so each type-11 setup overwrites them for every actor,
                    // using the current difficulty. layoutScale is the threshold that property2
                    // counts up to before an attack is chosen in step 106.
                    case -1: {
                        actor.snapToGrid();
                        actor.tryStep(1);
                        actor.addFlag(32768);
                        actor.setProperty1(actor.levelParams[10]);
                        Entity.isLayoutDirty = (Entity.difficulty != 0);
                        Entity.layoutScale = Entity.layoutB[Entity.difficulty];
                        return true;
                    }
                    case 0: {
                        // Contact with the player's hit box from getPosition2 makes this actor
                        // call takeHit with code 1002 and 350. The update then ends at once,
                        // skipping the rest of phase 0.
                        if (Entity.playerUnit.isAlive() && MathHelper.rectsOverlap(actor.bounds, Entity.playerUnit.getPosition2(Entity.layerCounts, 0))) {
                            GameWorld.playSound(15);
                            actor.takeHit(1002, 350, 0, 0, actor);
                            return true;
                        }
                        break;
                    }
                    case 1: {
                        // Phase-1 vetoes. Entering step 112 is refused unless the actor is in
                        // combat, not already in 112 and out of energy. It is also refused from
                        // step 109 while property3 would stay above zero after paying costPerTick.
                        // Example: property3 5 and costPerTick 3 in step 109 leave 2 > 0, so the
                        // change is refused.
                        if (newStep == 112) {
                            if (!actor.isInCombat() || actor.frameStep == 112 || actor.getEnergy() > 0) {
                                return false;
                            }
                            if (actor.frameStep == 109 && actor.getProperty3() - Entity.costPerTick > 0) {
                                return false;
                            }
                        } else if (actor.frameStep == 113) {
                            if (newStep != 115) {
                                return false;
                            }
                            return true;
                        }
                        return true;
                    }
                    // Phases 1001 and 1002 switch the actor to frame 65536, step 112. Phase 1017
                    // first deducts costPerTick through addVelocity and then selects step 113.
                    case 1001:
                    case 1002: {
                        actor.setActorState(65536, 112);
                        break;
                    }
                    case 1017: {
                        addVelocity(actor, -Entity.costPerTick);
                        actor.setActorState(65536, 113);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Phases 0 and 2 share the range test. nearby is the index returned by getIndex
                // for Entity.detectionZones. inRange needs the actor to lack attribute 2, a
                // non-negative index, isInRange for that index and an overlap with the hero, so a
                // negative index always leaves inRange false.
                if (phase == 0 || phase == 2) {
                    Entity player = GameWorld.hero;
                    int nearby = actor.getIndex(Entity.detectionZones);
                    boolean inRange;
                    if (inRange = !actor.hasAttribute(2) && nearby >= 0) {
                        inRange = actor.isInRange(nearby);
                    }
                    if (!actor.isOverlapping(player)) {
                        inRange = false;
                    }
                    phaseSwitch:
                    switch (phase) {
                        case 2: {
                            // When called from setActorState, itemGroupId is the new currentFrame
                            // or -1. This block therefore runs only when the frame actually
                            // changed to 65536, not on every step change inside it.
                            switch (itemGroupId) {
                                case 65536: {
                                    switch (newStep) {
                                        case 112: {
                                            // With a dirty layout, entering step 112 sets
                                            // property2 straight to layoutScale; the phase-0 code
                                            // then keeps counting up from there.
                                            if (Entity.isLayoutDirty) {
                                                actor.setProperty2(Entity.layoutScale);
                                            }
                                            break;
                                        }
                                        case 113: {
                                            actor.setVelocity(-Entity.cursorY, Entity.cursorMode);
                                            break;
                                        }
                                        default: {
                                            actor.followTarget(player);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // newStep is -1 when only currentFrame changed, and -1 matches no
                            // case, so these entry actions run only on a real step change.
                            // Attribute 4 selects the second set of animation ids throughout: 181
                            // for 0, 182 for 126, 183 for 2, and base 174 for base 29.
                            switch (newStep) {
                                case 1: {
                                    actor.followTarget(player);
                                    actor.prepareAttack();
                                    int animation = 0;
                                    if (actor.hasAttribute(4)) {
                                        animation = 181;
                                    }
                                    // A levelParams[6] of 1 skips the step-1 animation and moves
                                    // on to step 2 at once.
                                    if (actor.levelParams[6] == 1) {
                                        actor.tryStep(2);
                                        break;
                                    }
                                    actor.playAnimation(animation, actor.currentFrame, 1);
                                    break;
                                }
                                case 2: {
                                    actor.followTarget(player);
                                    if (actor.hasAttribute(4)) {
                                        actor.clearAndSet(182);
                                    } else {
                                        actor.clearAndSet(126);
                                    }
                                    // Steps 2, 110 and 121 all set the same velocity pair (1024,
                                    // 0) after choosing their animation.
                                    actor.setVelocity(1024, 0);
                                    break;
                                }
                                case 3: {
                                    actor.prepareAttack();
                                    if (actor.hasAttribute(4)) {
                                        actor.setTarget(182, 4);
                                        break;
                                    }
                                    actor.setTarget(126, 4);
                                    break;
                                }
                                case 4: {
                                    actor.clearTargets();
                                    int animation = 0;
                                    if (actor.hasAttribute(4)) {
                                        animation = 181;
                                    }
                                    actor.clearAndSet(animation);
                                    break;
                                }
                                case 5: {
                                    actor.prepareAttack();
                                    int animation = 0;
                                    if (actor.hasAttribute(4)) {
                                        animation = 181;
                                    }
                                    actor.playAnimation(animation, 65536, 106);
                                    break;
                                }
                                case 105: {
                                    actor.resetAndSet(92, 118);
                                    break;
                                }
                                case 106: {
                                    actor.followTarget(player);
                                    int animation = 0;
                                    if (actor.hasAttribute(4)) {
                                        animation = 181;
                                    }
                                    // The hero-facing aim is used only when nearby is 1 or the
                                    // local id is 109, and then only when ByteIO.randomInt(0, 10)
                                    // returns more than 5; otherwise the plain idle animation is
                                    // kept. calcLaneOffset turns the offset from the actor's
                                    // centre to the hero's centre into an animation id counted
                                    // from base in steps of Entity.fixedHeight. Step 109 uses the
                                    // same base and step to turn the id back into a firing angle.
                                    if ((nearby == 1 || actor.getLocalId() == 109) && ByteIO.randomInt(0, 10) > 5) {
                                        int base = 29;
                                        if (actor.hasAttribute(4)) {
                                            base = 174;
                                        }
                                        animation = Entity.calcLaneOffset(player.centerX() - actor.centerX(), player.centerY() - actor.centerY(), base, Entity.fixedHeight);
                                    }
                                    actor.clearAndSet(animation);
                                    break;
                                }
                                case 109: {
                                    int base = 29;
                                    if (actor.hasAttribute(4)) {
                                        base = 174;
                                    }
                                    // The aimed animation is computed as in step 106 but with a
                                    // lane step of ByteIO.toAngle(15), and setTarget is given 106
                                    // as the step to follow.
                                    actor.setTarget(Entity.calcLaneOffset(player.centerX() - actor.centerX(), player.centerY() - actor.centerY(), base, ByteIO.toAngle(15)),
                                            106);
                                    break;
                                }
                                case 110: {
                                    if (actor.hasAttribute(4)) {
                                        actor.resetTo(182);
                                    } else {
                                        actor.resetTo(126);
                                    }
                                    actor.setVelocity(1024, 0);
                                    break;
                                }
                                case 111: {
                                    actor.clearAndSet(0);
                                    actor.prepareAttack();
                                    break;
                                }
                                case 112: {
                                    // Each entry into step 112 deducts costPerTick. If
                                    // getProperty3 is then zero or less, the actor either goes to
                                    // step 114 when isHidden2 is true or is removed outright.
                                    // Otherwise it plays animation 2 or 183, follows the hero and
                                    // gets an energy of 5.
                                    addVelocity(actor, -Entity.costPerTick);
                                    actor.prepareAttack();
                                    if (actor.getProperty3() <= 0) {
                                        if (actor.isHidden2()) {
                                            actor.tryStep(114);
                                            break;
                                        }
                                        removeFromWorld(actor);
                                        break;
                                    }
                                    int animation = 2;
                                    if (actor.hasAttribute(4)) {
                                        animation = 183;
                                    }
                                    actor.resetAndSet(animation, 106);
                                    actor.followTarget(player);
                                    actor.setEnergy(5);
                                    break;
                                }
                                case 114: {
                                    actor.setTarget(3, 115);
                                    // Entering step 114 also removes the actor when the hero's
                                    // state index is 75.
                                    if (player.getStateIndex() == 75) {
                                        removeFromWorld(actor);
                                    }
                                    break;
                                }
                                case 115: {
                                    actor.setTarget(4, 116);
                                    actor.spawnMarker();
                                    break;
                                }
                                case 116: {
                                    removeFromWorld(actor);
                                    break;
                                }
                                case 118: {
                                    if (actor.hasAttribute(4)) {
                                        actor.clearAndSet(183);
                                    } else {
                                        actor.clearAndSet(2);
                                    }
                                    // Moves away from the hero. A hero at a smaller x gives +2048,
                                    // which is 8 pixels per update in the 8.8 units that
                                    // updatePosition uses; otherwise the velocity is -2048.
                                    if (player.posX < actor.posX) {
                                        actor.setMoveDX(2048);
                                        break;
                                    }
                                    actor.setMoveDX(-2048);
                                    break;
                                }
                                case 119: {
                                    // Steps 119 and 120 are a pair: 119 moves to the top edge and
                                    // sets flag 2, while 120 moves to the bottom edge and clears
                                    // it. Each then resets to its idle animation.
                                    actor.setY(actor.bounds[1]);
                                    actor.addFlag(2);
                                    if (actor.hasAttribute(4)) {
                                        actor.resetTo(181);
                                        break;
                                    }
                                    actor.resetTo(0);
                                    break;
                                }
                                case 120: {
                                    actor.setY(actor.bounds[3]);
                                    actor.removeFlag(2);
                                    if (actor.hasAttribute(4)) {
                                        actor.resetTo(181);
                                        break;
                                    }
                                    actor.resetTo(0);
                                    break;
                                }
                                case 121: {
                                    if (actor.hasAttribute(4)) {
                                        actor.resetTo(182);
                                    } else {
                                        actor.resetTo(126);
                                    }
                                    actor.setVelocity(1024, 0);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            return true;
                        }
                        default: {
                            // Phase 0 without a state change. Energy counts down by one per update
                            // except in step 112. It cannot go below zero, because it is only
                            // decremented while positive.
                            if (phase == 0) {
                                if (actor.frameStep != 112 && actor.getEnergy() > 0) {
                                    actor.setEnergy(actor.getEnergy() - 1);
                                }
                                // When isHidden2 is false, the actor drops its acceleration,
                                // returns to the x it had before the last step and asks for step
                                // 106.
                                if (!actor.isHidden2()) {
                                    actor.clearOffsets();
                                    actor.setX(actor.tileX);
                                    actor.tryStep(106);
                                }
                                // A hero in step 38 overlapping this actor destroys it with a
                                // marker. The plain break here leaves the labelled switch, so no
                                // further phase-0 logic runs.
                                if (player.frameStep == 38) {
                                    if (MathHelper.rectsOverlap(player.getPosition2(Entity.layerCounts, 0), actor.bounds)) {
                                        actor.spawnMarker();
                                        actor.prepareAttack();
                                        removeFromWorld(actor);
                                        break;
                                    }
                                } else if (player.frameStep == 24 && MathHelper.rectsOverlap(actor.bounds, player.bounds)) {
                                    actor.takeHit(1002, 200, (actor.centerX() > player.centerX()) ? -1536 : 1536, -3584, actor);
                                    actor.prepareAttack();
                                }
                                // While the hero is mobile, the actor resets its attack and
                                // returns to step 1. This unlabelled break also leaves the
                                // labelled switch, skipping the per-frame logic below.
                                if (player.isMobile()) {
                                    actor.prepareAttack();
                                    actor.tryStep(1);
                                    break;
                                }
                                // Frames 0 and 65536 have their own step logic; any other
                                // currentFrame does nothing in phase 0.
                                switch (actor.currentFrame) {
                                    case 0: {
                                        switch (actor.frameStep) {
                                            case 2: {
                                                if (actor.isMobile2()) {
                                                    actor.clampX();
                                                    actor.tryStep(3);
                                                }
                                                break;
                                            }
                                            case 4: {
                                                actor.tryStep(2);
                                                break;
                                            }
                                            case 119: {
                                                if (actor.isHidden2()) {
                                                    actor.tryStep((actor.currentFrame == 0) ? 1 : 106);
                                                }
                                                // linePoints lists the grid cells on the segment
                                                // from the previous top edge (tileY shifted by the
                                                // box's top offset) to the current top edge. Element
                                                // 0 holds the count, and each entry packs the column
                                                // in the high 16 bits and the row in the low 16.
                                                // Crossing a tile of id 2 sends the actor to step
                                                // 115 and leaves the labelled switch, which skips
                                                // the range check below.
                                                int[] linePoints = LineMath.linePoints(actor.tileX, actor.tileY + actor.bounds[1] - actor.posY, actor.posX, actor.bounds[1]);
                                                for (int k = 1; k <= linePoints[0]; k++) {
                                                    int column = linePoints[k] >> 16;
                                                    int row = linePoints[k] & 0xFFFF;
                                                    if (GameWorld.getTileAt(column, row) == 2) {
                                                        actor.tryStep(115);
                                                        break phaseSwitch;
                                                    }
                                                }
                                                break;
                                            }
                                            case 120: {
                                                if (actor.isHidden2()) {
                                                    actor.tryStep((actor.currentFrame == 0) ? 1 : 106);
                                                }
                                                break;
                                            }
                                            default: {
                                                actor.cancelPendingMove();
                                                break;
                                            }
                                        }
                                        // In frame 0 the range test starts step 5, unless the
                                        // actor is already in it.
                                        if (inRange && actor.currentFrame == 0 && actor.frameStep != 5) {
                                            actor.tryStep(5);
                                        }
                                        break;
                                    }
                                    case 65536: {
                                        // Step 105 is considered only with nearby 3, inRange, a
                                        // step other than 118 and levelParams[6] not 2. The first
                                        // in-combat update records GameWorld.tick in
                                        // Entity.frameCount; once more than 10 ticks have passed,
                                        // step 105 is tried. Example: recorded at tick 100, the
                                        // first try happens at tick 111. frameCount and flagged
                                        // are static, so all type-11 actors share one timer.
                                        if (nearby == 3 && inRange && actor.frameStep != 118 && actor.levelParams[6] != 2) {
                                            if (actor.isInCombat() && actor.frameStep != 105) {
                                                if (!Entity.flagged) {
                                                    Entity.frameCount = GameWorld.tick;
                                                    Entity.flagged = true;
                                                } else if (GameWorld.tick - Entity.frameCount > 10 && actor.tryStep(105)) {
                                                    break;
                                                }
                                            } else {
                                                Entity.flagged = false;
                                            }
                                        }
                                        switch (actor.frameStep) {
                                            case 105: {
                                                int[] position2;
                                                // Step 105 damages the hero only when the hit box
                                                // from getPosition2 has non-zero width (left differs
                                                // from right) and overlaps the hero. The x push
                                                // points away from the actor, so a hero at a smaller
                                                // x gets -1536.
                                                if ((position2 = actor.getPosition2(Entity.layerCounts, 0))[0] != position2[2] && MathHelper.rectsOverlap(position2, player.bounds)) {
                                                    player.takeHit(1003, 125, (actor.centerX() > player.centerX()) ? -1536 : 1536,
                                                            -3584, actor);
                                                }
                                                actor.cancelPendingMove();
                                                break phaseSwitch;
                                            }
                                            case 106: {
                                                // hitPoints also grew by one at the start of this
                                                // phase-0 call, so in step 106 it rises by two per
                                                // update without fast-forward. It exceeds 5 on the
                                                // third update, which returns the actor to frame 0,
                                                // step 1.
                                                actor.hitPoints++;
                                                if (actor.hitPoints > 5) {
                                                    actor.setActorState(0, 1);
                                                }
                                                // With a local id other than 5, the actor waits
                                                // until property2 reaches layoutScale. Local id 5
                                                // attacks on every update, because the second clause
                                                // is then false. After chooseAttack, property2
                                                // restarts at 0, and the increment below makes it 1.
                                                if (actor.getProperty2() < Entity.layoutScale && (actor.getLocalId() != 5 || actor.getProperty2() >= Entity.layoutScale)) {
                                                    break;
                                                }
                                                ActorBehavior.chooseAttack(actor, nearby, inRange);
                                                actor.setProperty2(0);
                                                break;
                                            }
                                            case 107: {
                                                // Step 107 hands over to chooseAttack as soon as
                                                // isMobile2 holds (after clampX) or getCount for the
                                                // hero reaches 100; otherwise it waits.
                                                int myDistanceToHero = actor.getCount(player);
                                                if (actor.isMobile2()) {
                                                    actor.clampX();
                                                    ActorBehavior.chooseAttack(actor, nearby, inRange);
                                                    break phaseSwitch;
                                                }
                                                if (myDistanceToHero >= 100) {
                                                    ActorBehavior.chooseAttack(actor, nearby, inRange);
                                                }
                                                break phaseSwitch;
                                            }
                                            case 109: {
                                                // hitCount is the number of hit rectangles in the
                                                // current animation frame, so the shot or contact
                                                // damage happens only on frames that define one.
                                                int hitCount = actor.sprite.animationSet.rectCount(actor.sprite.animationSet.frameOf(actor.getStateIndex(), actor.sprite.getFrame()));
                                                if (actor.hasAttribute(4)) {
                                                    if (hitCount > 0) {
                                                        int[] position2;
                                                        // The effect starts at the centre of the first hit
                                                        // rectangle. The angle is fixedHeight times the lane
                                                        // distance base - stateIndex, which reverses the
                                                        // calcLaneOffset aim from steps 106 and 109.
                                                        int x = (position2 = actor.getPosition2(Entity.layerCounts, 0))[0] + position2[2] >> 1;
                                                        int y = position2[1] + position2[3] >> 1;
                                                        int stateIndex = actor.getStateIndex();
                                                        int base = 29;
                                                        if (actor.hasAttribute(4)) {
                                                            base = 174;
                                                        }
                                                        int angle = 0 + Entity.fixedHeight * (base - stateIndex);
                                                        // Facing left reflects the angle about the vertical
                                                        // axis: a becomes angle180 - a for a >= 0 and
                                                        // -angle180 - a otherwise, so the result keeps the
                                                        // sign of the original.
                                                        if (actor.isFacingLeft()) {
                                                            if (angle >= 0) {
                                                                angle = ByteIO.angle180 - angle;
                                                            } else {
                                                                angle = -ByteIO.angle180 - angle;
                                                            }
                                                        }
                                                        int effect = 0;
                                                        if (actor.hasAttribute(64)) {
                                                            effect = 11;
                                                        }
                                                        actor.spawnEffect(effect, 2048, x, y, angle);
                                                        GameWorld.playSound(11);
                                                    }
                                                } else if (hitCount > 0) {
                                                    player.takeHit(1003, 100, 0, 0, actor);
                                                }
                                                if (actor.isAnimationDone()) {
                                                    actor.tryStep(106);
                                                }
                                                actor.cancelPendingMove();
                                                break phaseSwitch;
                                            }
                                            case 110: {
                                                if (actor.isMobile2()) {
                                                    actor.clampX();
                                                    ActorBehavior.chooseAttack(actor, nearby, inRange);
                                                    break phaseSwitch;
                                                }
                                                // Step 110 moves on only when isMobile2 is true or
                                                // nearby is above 0.
                                                if (nearby > 0) {
                                                    ActorBehavior.chooseAttack(actor, nearby, inRange);
                                                }
                                                break phaseSwitch;
                                            }
                                            case 111: {
                                                ActorBehavior.chooseAttack(actor, nearby, inRange);
                                                break phaseSwitch;
                                            }
                                            case 112: {
                                                break;
                                            }
                                            case 113: {
                                                // Step 113 waits for three counted updates. Then an
                                                // actor whose getProperty3 is at or below 0 goes to
                                                // step 115, while one with property3 left gets an
                                                // energy of 4.
                                                if (actor.hitPoints >= 3) {
                                                    if (actor.getProperty3() <= 0) {
                                                        actor.tryStep(115);
                                                    } else {
                                                        if (actor.currentFrame == 0) {
                                                            actor.setActorState(65536, 106);
                                                        }
                                                        actor.setEnergy(4);
                                                    }
                                                }
                                                break phaseSwitch;
                                            }
                                            case 118: {
                                                // Step 118 returns to 106 when hitPoints reaches 5,
                                                // counting one per update at the normal rate. It
                                                // also runs moveWithCollision on every update, so
                                                // the velocity set on entry is resolved against
                                                // tiles.
                                                if (actor.hitPoints == 5) {
                                                    actor.tryStep(106);
                                                    actor.prepareAttack();
                                                }
                                                moveWithCollision(actor, true);
                                                break phaseSwitch;
                                            }
                                            case 119: {
                                                if (actor.isHidden2()) {
                                                    actor.tryStep((actor.currentFrame == 0) ? 1 : 106);
                                                }
                                                // This is the same tile-2 test as frame 0, step 119,
                                                // traced from the previous top edge to the current
                                                // one. The inner break only ends the loop, and break
                                                // phaseSwitch follows in any case.
                                                int[] linePoints2 = LineMath.linePoints(actor.tileX, actor.tileY + actor.bounds[1] - actor.posY, actor.posX, actor.bounds[1]);
                                                for (int j = 1; j <= linePoints2[0]; j++) {
                                                    int column = linePoints2[j] >> 16;
                                                    int row = linePoints2[j] & 0xFFFF;
                                                    if (GameWorld.getTileAt(column, row) == 2) {
                                                        actor.tryStep(115);
                                                        break;
                                                    }
                                                }
                                                break phaseSwitch;
                                            }
                                            case 120: {
                                                if (actor.isHidden2()) {
                                                    actor.tryStep((actor.currentFrame == 0) ? 1 : 106);
                                                }
                                                // Step 120 traces between the previous and current
                                                // reference positions instead of the top edges.
                                                int[] linePoints2 = LineMath.linePoints(actor.tileX, actor.tileY, actor.posX, actor.posY);
                                                for (int j = 1; j <= linePoints2[0]; j++) {
                                                    int column = linePoints2[j] >> 16;
                                                    int row = linePoints2[j] & 0xFFFF;
                                                    if (GameWorld.getTileAt(column, row) == 2) {
                                                        actor.tryStep(115);
                                                        break;
                                                    }
                                                }
                                                break phaseSwitch;
                                            }
                                            case 121: {
                                                // Contact in step 121 hits the hero with code 1006
                                                // and a push away from the actor, then removes this
                                                // actor with a marker.
                                                if (MathHelper.rectsOverlap(actor.bounds, player.bounds)) {
                                                    player.takeHit(1006, 125, (actor.centerX() > player.centerX()) ? -1536 : 1536, -3584,
                                                            actor);
                                                    actor.spawnMarker();
                                                    actor.prepareAttack();
                                                    removeFromWorld(actor);
                                                }
                                                break phaseSwitch;
                                            }
                                            default: {
                                                actor.cancelPendingMove();
                                                break phaseSwitch;
                                            }
                                        }
                                        // Only steps 106 and 112 reach this point, because they
                                        // are the two cases that use a plain break. In step 112
                                        // without a dirty layout, property2 is held at half of
                                        // layoutScale; otherwise it counts up by one per update.
                                        if (!Entity.isLayoutDirty && actor.frameStep == 112) {
                                            actor.setProperty2(Entity.layoutScale >> 1);
                                        } else {
                                            actor.setProperty2(actor.getProperty2() + 1);
                                        }
                                        actor.cancelPendingMove();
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
            case 12: {
                switch (phase) {
                    case -2:
                    case -1: {
                        // Setup picks the followed unit. childUnit[0] is the entity with id
                        // levelParams[10] when that id is positive, and it falls back to the hero
                        // while the slot is still null. A positive levelParams[11] fills
                        // childUnit[1] and sets attribute 2, which drawActor uses to choose where
                        // the sprite is drawn.
                        if (actor.levelParams[10] > 0) {
                            actor.childUnit[0] = Entity.getById(actor.levelParams[10], false);
                        }
                        if (actor.childUnit[0] == null) {
                            actor.childUnit[0] = GameWorld.hero;
                        }
                        if (actor.levelParams[11] > 0) {
                            actor.childUnit[1] = Entity.getById(actor.levelParams[11], false);
                            actor.setAttribute(2);
                        }
                        break;
                    }
                    case 0: {
                        switch (actor.frameStep) {
                            // Phase 0 moves from step 0 to step 1 on the first update.
                            case 0: {
                                actor.tryStep(1);
                                return true;
                            }
                            case 1: {
                                // While flag 8 is set, overlap with childUnit[0] makes the actor
                                // selectable, unless that unit is the player unit in step 5.
                                // ByteIO.chance(6) can instead consume it: flag 128 is cleared and
                                // the actor moves to step 2, where the next update removes it.
                                // isSelectable decides whether drawActor shows icon 18.
                                if (actor.hasFlag(8)) {
                                    Entity childUnit = actor.childUnit[0];
                                    if (MathHelper.rectsOverlap(actor.bounds, childUnit.bounds) && (childUnit != Entity.playerUnit || Entity.playerUnit.frameStep != 5)) {
                                        if (ByteIO.chance(6)) {
                                            actor.removeFlag(128);
                                            actor.tryStep(2);
                                            actor.isSelectable = false;
                                        } else {
                                            actor.isSelectable = true;
                                        }
                                    } else {
                                        actor.isSelectable = false;
                                    }
                                }
                                return true;
                            }
                            case 2: {
                                removeFromWorld(actor);
                                return true;
                            }
                            default: {
                                return true;
                            }
                        }
                    }
                    // Phase 6 clears flag 128, the same flag that is cleared when the actor is
                    // consumed.
                    case 6: {
                        actor.removeFlag(128);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
            case 14: {
                return actor.handleType14(phase);
            }
            case 15: {
                return true;
            }
            case 17: {
                // Type 17 is a view zone driven only in phase 0. levelParams[10] of 0 clamps the
                // view to the zone's bounds and can make the zone current. A value of 1 places the
                // view at the hero plus the offsets levelParams[12] and [13].
                if (phase == 0) {
                    Entity player2 = GameWorld.hero;
                    switch (actor.levelParams[10]) {
                        case 0: {
                            // player2.preciseY - stepX >> 8 is the hero's x before the last
                            // updatePosition step, and likewise for y. With attribute 256, a hero
                            // who was inside the bounds but has now left them is put back to the
                            // old x, so the zone's sides hold the hero horizontally.
                            if (actor.hasAttribute(256) && MathHelper.isWithinRange(player2.preciseY - player2.stepX >> 8, player2.preciseX - player2.stepY >> 8, actor.bounds)) {
                                if (!MathHelper.isWithinRange(player2.posX, player2.posY, actor.bounds)) {
                                    player2.setX(player2.preciseY - player2.stepX >> 8);
                                    player2.refreshIfDirty();
                                }
                                Entity entity2;
                                // Active entities with extra flag 14 or of type 71 are shifted
                                // when they were inside the zone before their last step and are
                                // now off screen. shiftX receives the zone's left edge and theirs,
                                // or both right edges. The scan stops at the first null slot.
                                for (int i = 0; i < Entity.activeEntities.length && (entity2 = Entity.activeEntities[i]) != null; i++) {
                                    if ((entity2.hasExtraFlag(14) || entity2.type == 71) && MathHelper.isWithinRange(entity2.preciseY - entity2.stepX >> 8, entity2.preciseX - entity2.stepY >> 8, actor.bounds)
                                            && !MathHelper.isOnScreen(entity2.bounds)) {
                                        if (entity2.bounds[0] <= actor.bounds[0]) {
                                            entity2.shiftX(actor.bounds[0], entity2.bounds[0]);
                                        } else if (entity2.bounds[2] >= actor.bounds[2]) {
                                            entity2.shiftX(actor.bounds[2], entity2.bounds[2]);
                                        }
                                        entity2.refreshIfDirty();
                                    }
                                }
                            }
                            if (MathHelper.isWithinRange(player2.posX, player2.posY, actor.bounds)) {
                                // The clamp bits of levelParams[11] are 1 for left, 4 for right, 2
                                // for top and 8 for bottom. The right and bottom limits subtract
                                // ScreenLayout.maxX and maxY, so the far edge of the view stays
                                // inside the zone.
                                int viewX = GameWorld.viewParams[0];
                                int viewY = GameWorld.viewParams[GameWorld.yIndex];
                                int newX = viewX;
                                int newY = viewY;
                                int mode;
                                int modeX = mode = GameWorld.viewParams[GameWorld.modeIndex];
                                int modeY = mode;
                                // Clamp the view to the zone edges selected by the bit mask
                                if ((actor.levelParams[11] & 1) != 0) {
                                    int max = Math.max(GameWorld.viewParams[0], actor.bounds[0]);
                                    // A focus point outside the zone on x sets modeX to 1, and one
                                    // outside on y sets modeY to 2.
                                    if (GameWorld.focusX < actor.bounds[0]) {
                                        modeX = 1;
                                    }
                                    newX = max;
                                }
                                if ((actor.levelParams[11] & 4) != 0) {
                                    int min = Math.min(newX, actor.bounds[2] - ScreenLayout.maxX);
                                    if (GameWorld.focusX > actor.bounds[2] - ScreenLayout.maxX) {
                                        modeX = 1;
                                    }
                                    newX = min;
                                }
                                if ((actor.levelParams[11] & 2) != 0) {
                                    int max = Math.max(GameWorld.viewParams[GameWorld.yIndex], actor.bounds[1]);
                                    if (GameWorld.focusY < actor.bounds[1]) {
                                        modeY = 2;
                                    }
                                    newY = max;
                                }
                                if ((actor.levelParams[11] & 8) != 0) {
                                    int min = Math.min(newY, actor.bounds[3] - ScreenLayout.maxY);
                                    if (GameWorld.focusY > actor.bounds[3] - ScreenLayout.maxY) {
                                        modeY = 2;
                                    }
                                    newY = min;
                                }
                                // The mode combines like bits: 1 for x and 2 for y make 3, and 3
                                // is never lowered. Example: mode 1 with the focus above the top
                                // edge gives modeY 2 and mode 3, while mode 0 with only an x
                                // overflow gives mode 1.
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
                                GameWorld.setView(newX, newY, GameWorld.viewParams[GameWorld.scrollIndex], mode, 1);
                                // A zone with attribute 1 becomes the selected one when the view
                                // is not locked and the zone is not already selected.
                                // resetPlayerState must run before the assignment, because it
                                // reads the outgoing GameWorld.selectedEntity.
                                if (actor.hasAttribute(1) && !GameWorld.lockedView && GameWorld.selectedEntity != actor) {
                                    if (GameWorld.selectedEntity != null) {
                                        resetPlayerState();
                                    }
                                    GameWorld.selectedEntity = actor;
                                    if (actor.hasAttribute(4)) {
                                        GameState.createDefaultEntity().currentFrame = 0;
                                    }
                                    // Attribute 64 of the new zone chooses applyAlternateView;
                                    // otherwise applyDefaultView is used.
                                    if (GameWorld.selectedEntity.hasAttribute(64)) {
                                        GameWorld.applyAlternateView();
                                    } else {
                                        GameWorld.applyDefaultView();
                                    }
                                    // Restart the actors that belong to the newly entered zone
                                    for (Entity entity2 = Entity.priorityLists[1]; entity2 != null; entity2 = entity2.parent) {
                                        if (entity2.hasFlag(16) && MathHelper.isWithinRange(entity2.levelParams[1], entity2.levelParams[2], GameWorld.selectedEntity.bounds) && entity2.hasFlag(4096)) {
                                            dispatchEvent(entity2, 9, 0, 0);
                                            entity2.frameStep = 0;
                                            entity2.currentFrame = 0;
                                            entity2.initialize(entity2.type, entity2.levelParams);
                                            dispatchEvent(entity2, -1, 0, 0);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (MathHelper.isWithinRange(player2.posX, player2.posY, actor.bounds)) {
                                // Mode 1 writes the view position directly, without clamping or a
                                // mode change.
                                GameWorld.viewParams[0] = player2.posX + actor.levelParams[12];
                                GameWorld.viewParams[GameWorld.yIndex] = player2.posY + actor.levelParams[13];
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
            case 32: {
                if (phase == 0) {
                    Entity player2;
                    // height is the hero's box height in 8.8 fixed point. The distance runs from
                    // the actor to the hero's fixed-point position moved back by that height on y,
                    // so the thresholds below are in 1/256 pixel: 17920 is 70 pixels and 15360 is
                    // 60.
                    int height = (player2 = GameWorld.hero).bounds[3] - player2.bounds[1] << 8;
                    int approxDistance = MathHelper.approxDistance(player2.preciseY - actor.preciseY, player2.preciseX - actor.preciseX - height);
                    // The turn advances only in steps 0 to 2.
                    if (actor.frameStep < 3) {
                        actor.advanceTurn();
                    }
                    switch (actor.frameStep) {
                        case 0: {
                            // In level mode 2 with state index 6, once elapsed passes 100, a hero
                            // closer than 70 pixels makes the actor jump with moveDY -5120 (20
                            // pixels per update) into step 1. A hero farther away sends it to step
                            // 2.
                            if (GameWorld.levelModes[GameWorld.levelIndex] == 2 && actor.getStateIndex() == 6) {
                                if (actor.elapsed > 100) {
                                    if (approxDistance < 17920) {
                                        actor.setMoveDY(-5120);
                                        actor.tryStep(1);
                                        break;
                                    }
                                    actor.tryStep(2);
                                }
                                break;
                            }
                            // Before elapsed reaches 500, the actor moves each update by elapsed *
                            // stats[3] / 500 in x and elapsed * stats[4] / 500 in y while its
                            // velocity is held at zero. Example: elapsed 250 and stats[3] 40 add
                            // 20 pixels. Between 500 and 550 it waits.
                            if (actor.elapsed < 500) {
                                actor.setX(actor.posX + actor.elapsed * actor.stats[3] / 500);
                                actor.setY(actor.posY + actor.elapsed * actor.stats[4] / 500);
                                actor.setMoveDX(0);
                                actor.setMoveDY(0);
                                break;
                            }
                            // From elapsed 550, an actor with attribute 2 jumps at once; otherwise
                            // it jumps when the hero is within 60 pixels.
                            if (actor.elapsed >= 550) {
                                if (actor.hasAttribute(2)) {
                                    actor.setMoveDY(-5120);
                                    actor.tryStep(1);
                                    break;
                                }
                                if (approxDistance <= 15360) {
                                    if (approxDistance < 17920) {
                                        actor.setMoveDY(-5120);
                                        actor.tryStep(1);
                                        break;
                                    }
                                    actor.tryStep(2);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Step 1 hands over to step 2 once the hero's fixed-point y exceeds
                            // the actor's by more than 90.
                            if (player2.preciseX - actor.preciseX > 90) {
                                actor.tryStep(2);
                            }
                            break;
                        }
                        case 2: {
                            // Step 2 is driven by ActorBehavior.launch. Step 3 removes the actor
                            // and clears GameWorld.triggerId.
                            ActorBehavior.launch(actor);
                            break;
                        }
                        case 3: {
                            removeFromWorld(actor);
                            GameWorld.triggerId = -1;
                            break;
                        }
                        case 4: {
                            // Step 4 stops the actor once elapsed reaches 3 and returns it to step
                            // 2.
                            if (actor.elapsed >= 3) {
                                actor.setMoveDX(0);
                                actor.setMoveDY(0);
                                actor.tryStep(2);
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
            case 33: {
                return true;
            }
            case 45: {
                // Types 45, 63 and 71 are handled by ActorBehavior, which receives the actor
                // itself; their results pass through unchanged.
                return ActorBehavior.handleType45(actor, phase, itemGroupId);
            }
            case 56: {
                return actor.handleType56(phase);
            }
            case 57: {
                return actor.handleType57(phase);
            }
            case 63: {
                return ActorBehavior.handleType63(actor, phase);
            }
            case 70: {
                switch (phase) {
                    case 0: {
                        // Type 70 is collected within 40 pixels (10240 in 8.8). The target point
                        // is the player unit's position moved on y by its box height less 15
                        // pixels (3840). Collection grants reward 1 and removes the actor.
                        int offset = (Entity.playerUnit.bounds[3] - Entity.playerUnit.bounds[1] << 8) - 3840;
                        int approxDistance = MathHelper.approxDistance(Entity.playerUnit.preciseY - actor.preciseY, Entity.playerUnit.preciseX - actor.preciseX - offset);
                        if (Entity.playerUnit != null && approxDistance <= 10240) {
                            actor.grantReward(1);
                            removeFromWorld(actor);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
            case 71: {
                return ActorBehavior.handleType71(actor, phase, itemGroupId);
            }
            case 88: {
                return actor.handleType88(phase);
            }
            case 89: {
                switch (phase) {
                    case -2:
                    case -1: {
                        // Setup takes property1 and its base from levelParams[10]. When
                        // levelParams[6] to [9] are all zero, the actor gets attribute 134217728;
                        // in level mode 2 its horizontal speed is then levelParams[11] pixels,
                        // shifted into 8.8.
                        actor.tryStep(0);
                        actor.setProperty1(actor.levelParams[10]);
                        actor.setBaseProperty1(actor.levelParams[10]);
                        if (actor.levelParams[6] == 0 && actor.levelParams[7] == 0 && actor.levelParams[8] == 0 && actor.levelParams[9] == 0) {
                            actor.setAttribute(134217728);
                            if (GameWorld.levelModes[GameWorld.levelIndex] == 2) {
                                actor.setMoveDX(actor.levelParams[11] << 8);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 0: {
                        // Phase 0 checks contact first. Touching the player's hit box makes this
                        // actor call takeHit with 350, and a player unit in step 38 over it
                        // removes it with a marker. A player unit in step 24 touching it makes it
                        // call takeHit with 200, with an x push whose sign follows which centre
                        // lies further right.
                        if (Entity.playerUnit.isAlive() && MathHelper.rectsOverlap(actor.bounds, Entity.playerUnit.getPosition2(Entity.layerCounts, 0))) {
                            actor.takeHit(1002, 350, 0, 0, actor);
                        } else if (Entity.playerUnit.frameStep == 38) {
                            if (MathHelper.rectsOverlap(Entity.playerUnit.getPosition2(Entity.layerCounts, 0), actor.bounds)) {
                                removeFromWorld(actor);
                                actor.spawnMarker();
                                actor.prepareAttack();
                            }
                        } else if (Entity.playerUnit.frameStep == 24 && MathHelper.rectsOverlap(actor.bounds, Entity.playerUnit.bounds)) {
                            if (actor.type == 89) {
                                actor.takeHit(1002, 200, (actor.centerX() > Entity.playerUnit.centerX()) ? -1536 : 1536, -3584, actor);
                            } else {
                                actor.spawnMarker();
                                actor.prepareAttack();
                                removeFromWorld(actor);
                            }
                        }
                        // The step logic runs only while the player unit is not mobile and
                        // Entity.fastForward2 is set. Otherwise the actor resets its attack and
                        // returns to step 0 on every update.
                        if (!Entity.playerUnit.isMobile() && Entity.fastForward2) {
                            switch (actor.frameStep) {
                                case 0: {
                                    if (actor.levelParams[3] != 4) {
                                        // Detection area above the actor
                                        Entity.layerCounts[0] = actor.bounds[0] + actor.bounds[2] - 320 >> 1;
                                        Entity.layerCounts[1] = actor.bounds[1] - 160;
                                        Entity.layerCounts[2] = Entity.layerCounts[0] + 320;
                                        Entity.layerCounts[3] = Entity.layerCounts[1] + 320;
                                        if (actor.hasAttribute(134217728) && actor.type != 89) {
                                            if (GameWorld.levelModes[GameWorld.levelIndex] == 2 && MathHelper.rectsOverlap(Entity.layerCounts, GameWorld.hero.bounds)) {
                                                actor.tryStep(1);
                                            }
                                            break;
                                        }
                                        // Seeing the hero in the box turns the actor toward it and
                                        // starts step 1. With levelParams[3] of 5, the actor stays
                                        // where it is and only resets its attack.
                                        if (MathHelper.rectsOverlap(Entity.layerCounts, GameWorld.hero.bounds)) {
                                            actor.followTarget(GameWorld.hero);
                                            actor.tryStep(1);
                                            break;
                                        }
                                        if (actor.levelParams[3] == 5) {
                                            actor.prepareAttack();
                                            break;
                                        }
                                        // Patrol between the two configured offsets
                                        if (actor.isFacingRight()) {
                                            // levelParams[1] is the reference x. The patrol runs
                                            // from levelParams[1] + levelParams[6] on the left to
                                            // levelParams[1] + levelParams[8] on the right, at a
                                            // speed of 1024 (4 pixels per update). At either end
                                            // the actor is placed exactly on the limit, turned,
                                            // stopped for this update and has attribute 536870912
                                            // cleared.
                                            if (actor.posX >= actor.levelParams[1] + actor.levelParams[8]) {
                                                actor.setX(actor.levelParams[1] + actor.levelParams[8]);
                                                actor.faceLeft();
                                                actor.setMoveDX(0);
                                                actor.clearAttribute(536870912);
                                            } else {
                                                actor.setMoveDX(1024);
                                            }
                                            // Attributes 1073741824 and Integer.MIN_VALUE mirror
                                            // the patrol direction: moving right sets the first
                                            // and clears the second, and moving left does the
                                            // opposite.
                                            actor.clearAttribute(Integer.MIN_VALUE);
                                            actor.setAttribute(1073741824);
                                            break;
                                        }
                                        if (actor.posX <= actor.levelParams[1] + actor.levelParams[6]) {
                                            actor.setX(actor.levelParams[1] + actor.levelParams[6]);
                                            actor.faceRight();
                                            actor.setMoveDX(0);
                                            actor.clearAttribute(536870912);
                                        } else {
                                            actor.setMoveDX(-1024);
                                        }
                                        actor.clearAttribute(1073741824);
                                        actor.setAttribute(Integer.MIN_VALUE);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Step 1 waits until elapsed passes levelParams[12] when
                                    // levelParams[3] is 5, or 1000 otherwise.
                                    if (actor.levelParams[3] == 5 && actor.elapsed <= actor.levelParams[12]
                                            || actor.levelParams[3] != 5 && actor.elapsed <= 1000) {
                                        return true;
                                    }
                                    if (actor.type == 89) {
                                        // One effect 11 is fired from the centre of each hit
                                        // rectangle in the current frame. The angle is
                                        // Entity.buttonRow times 3 - stateIndex, the reverse of
                                        // the calcLaneOffset aim that uses base 3 and the same
                                        // step on entry to step 1. The angle is reflected when
                                        // facing left, as for type 11.
                                        int hitCount = actor.sprite.animationSet.rectCount(actor.sprite.animationSet.frameOf(actor.getStateIndex(), actor.sprite.getFrame()));
                                        for (int i = 0; i < hitCount; i++) {
                                            int[] position2;
                                            int x = (position2 = actor.getPosition2(Entity.layerCounts, i))[0] + position2[2] >> 1;
                                            int y = position2[1] + position2[3] >> 1;
                                            int lane = 3 - actor.getStateIndex();
                                            int angle = 0 + Entity.buttonRow * lane;
                                            if (actor.isFacingLeft()) {
                                                if (angle >= 0) {
                                                    angle = ByteIO.angle180 - angle;
                                                } else {
                                                    angle = -ByteIO.angle180 - angle;
                                                }
                                            }
                                            actor.spawnEffect(11, 2048, x, y, angle);
                                        }
                                        actor.tryStep(0);
                                        break;
                                    }
                                    if (actor.hasAttribute(134217728) && GameWorld.levelModes[GameWorld.levelIndex] == 2 && actor.levelParams[11] != 0) {
                                        int[] indexes;
                                        int x = (indexes = actor.getPosition2(Entity.layerCounts, 0))[0] + indexes[2] >> 1;
                                        int y = indexes[1] + indexes[3] >> 1;
                                        if (actor.isFacingLeft()) {
                                            Entity shot;
                                            (shot = actor.spawnEffect(0, 2048, x, y, ByteIO.toAngle(135))).clearAndSet(14);
                                            shot.setFlipped(false);
                                        } else {
                                            Entity shot;
                                            (shot = actor.spawnEffect(0, 2048, x, y, ByteIO.toAngle(45))).clearAndSet(14);
                                            shot.setFlipped(true);
                                        }
                                    } else {
                                        int[] indexes;
                                        int x = (indexes = actor.getPosition2(Entity.layerCounts, 0))[0] + indexes[2] >> 1;
                                        int y = indexes[1] + indexes[3] >> 1;
                                        switch (actor.getStateIndex()) {
                                            case 1: {
                                                Entity shot;
                                                (shot = actor.spawnEffect(0, 2048, x, y, ByteIO.toAngle(45))).clearAndSet(14);
                                                shot.setFlipped(true);
                                                break;
                                            }
                                            case 2: {
                                                actor.spawnEffect(0, 2048, x, y, ByteIO.toAngle(90)).clearAndSet(13);
                                                break;
                                            }
                                            case 3: {
                                                Entity shot;
                                                (shot = actor.spawnEffect(0, 2048, x, y, ByteIO.toAngle(135))).clearAndSet(14);
                                                shot.setFlipped(false);
                                                break;
                                            }
                                            case 5: {
                                                Entity shot;
                                                (shot = actor.spawnEffect(0, 2048, x, y, ByteIO.toAngle(135))).clearAndSet(14);
                                                shot.setFlipped(false);
                                                int[] indexes2;
                                                Entity shot2;
                                                (shot2 = actor.spawnEffect(0, 2048,
                                                        (indexes2 = actor.getPosition2(Entity.layerCounts, 1))[0] + indexes2[2] >> 1,
                                                        indexes2[1] + indexes2[3] >> 1, ByteIO.toAngle(45))).clearAndSet(14);
                                                shot2.setFlipped(true);
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                    if (actor.levelParams[3] != 5) {
                                        actor.setAttribute(536870912);
                                    }
                                    actor.tryStep(0);
                                    break;
                                }
                                case 2: {
                                    // Step 2 removes the actor with a marker. One way into it is a
                                    // phase of 1002, 1017 or 1027 that leaves getProperty3 at zero
                                    // or less.
                                    removeFromWorld(actor);
                                    actor.spawnMarker();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Every step except 2 damages the player unit on contact, with code
                            // 1003 and 125.
                            if (actor.frameStep != 2 && MathHelper.rectsOverlap(actor.bounds, Entity.playerUnit.bounds)) {
                                Entity.playerUnit.takeHit(1003, 125, 0, 0, actor);
                            }
                            return true;
                        }
                        actor.prepareAttack();
                        actor.tryStep(0);
                        return true;
                    }
                    case 2: {
                        break;
                    }
                    // Phases 1002, 1017 and 1027 deduct costPerTick. An actor with getProperty3
                    // still above zero gets stats[2] set to 9; otherwise it requests step 2. These
                    // phases and phase 2 then fall through to the entry actions below. Every other
                    // phase returns true at once, so phase 1 never refuses a change.
                    case 1002:
                    case 1017:
                    case 1027: {
                        addVelocity(actor, -Entity.costPerTick);
                        if (actor.getProperty3() <= 0) {
                            actor.tryStep(2);
                            break;
                        }
                        actor.stats[2] = 9;
                        break;
                    }
                    default: {
                        return true;
                    }
                }
                switch (actor.frameStep) {
                    case 0: {
                        // Entering step 0 resets the animation to 0.
                        if (actor.type == 89) {
                            actor.clearAndSet(0);
                            break;
                        }
                        Entity.layerCounts[0] = actor.bounds[0] + actor.bounds[2] - 320 >> 1;
                        Entity.layerCounts[1] = actor.bounds[1];
                        Entity.layerCounts[2] = Entity.layerCounts[0] + 320;
                        Entity.layerCounts[3] = Entity.layerCounts[1] + 320;
                        if (actor.hasAttribute(134217728)) {
                            if (GameWorld.levelModes[GameWorld.levelIndex] == 2) {
                                actor.setMoveDX(actor.levelParams[11] << 8);
                            }
                            break;
                        }
                        if (actor.levelParams[3] == 5) {
                            actor.prepareAttack();
                        }
                        break;
                    }
                    case 1: {
                        if (actor.type == 89) {
                            // Entering step 1 stops the actor and picks the animation that faces
                            // the player unit, using calcLaneOffset with base 3 and step
                            // buttonRow. A level-mode-2 walker with attribute 134217728 and a
                            // non-zero levelParams[11] skips this and keeps moving.
                            if (actor.hasAttribute(134217728) && GameWorld.levelModes[GameWorld.levelIndex] == 2 && actor.levelParams[11] != 0) {
                                break;
                            }
                            actor.setMoveDX(0);
                            actor.clearAndSet(Entity.calcLaneOffset(Entity.playerUnit.centerX() - actor.centerX(), Entity.playerUnit.centerY() - actor.centerY(), 3, Entity.buttonRow));
                            break;
                        }
                        if (actor.hasAttribute(134217728) && GameWorld.levelModes[GameWorld.levelIndex] == 2 && actor.levelParams[11] != 0) {
                            break;
                        }
                        if (actor.levelParams[3] == 5) {
                            actor.prepareAttack();
                            break;
                        }
                        actor.setMoveDX(0);
                        actor.removeFlag(1);
                        // Aim at the hero: diagonal when far to the side, straight up otherwise
                        if (actor.posX < GameWorld.hero.posX) {
                            if (GameWorld.hero.posX - actor.posX > GameWorld.hero.posY - actor.posY >> 1) {
                                actor.clearAndSet(1);
                                break;
                            }
                            actor.clearAndSet(2);
                            break;
                        }
                        if (actor.posX - GameWorld.hero.posX > GameWorld.hero.posY - actor.posY >> 1) {
                            actor.clearAndSet(3);
                            break;
                        }
                        actor.clearAndSet(2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
            case 90: {
                return actor.handleType90(phase);
            }
            default: {
                switch (actor.type) {
                    // Type 500 sets the view mode to 5 for attribute 2 or to 6 for attribute 4,
                    // leaves it unchanged otherwise, and refreshes the view on each update.
                    case 500: {
                        if (phase != 0) {
                            return true;
                        }
                        if (actor.hasAttribute(2)) {
                            GameWorld.viewParams[GameWorld.modeIndex] = 5;
                        } else if (actor.hasAttribute(4)) {
                            GameWorld.viewParams[GameWorld.modeIndex] = 6;
                        }
                        GameWorld.refreshView();
                        return true;
                    }
                    default: {
                        if (phase == 0) {
                            // Every other type only keeps its sprite at its screen position, the
                            // world position minus the camera, once per update.
                            int n = actor.posX - Sprite.cameraX();
                            int n2 = actor.posY - Sprite.cameraY();
                            if (actor.sprite != null) {
                                actor.sprite.setPosition(n, n2);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves actor to currentFrame step and frameStep phase. It returns false without changing
     * anything if both already match or if phase 1 of dispatchEvent refuses. Otherwise it records
     * the old state, zeroes the per-state counters and dispatches phase 2 with only the changed
     * parts. A false result from phase 2 is returned, but the new state is kept.
     */
    static boolean setActorState(Entity actor, int step, int phase,
                                       int data, int flags) {
        if (actor.currentFrame == step && actor.frameStep == phase) {
            return false;
        }
        if (!dispatchEvent(actor, 1, step, phase)) {
            return false;
        }
        // Changed parts are passed on and unchanged ones become -1, so phase-2 handlers can tell a
        // frame change from a step change. Example: going from (65536, 106) to (65536, 112) sends
        // -1 and 112.
        int n = ((actor.currentFrame != step) ? step : -1);
        int n2 = ((actor.frameStep != phase) ? phase : -1);
        // The old frame and step are stored as a sum. The frame values used here are multiples of
        // 65536 and the steps are small, so 65536 + 112 gives 65648 with both parts recoverable.
        actor.packedPosition = (actor.currentFrame + actor.frameStep);
        actor.currentFrame = step;
        actor.frameStep = phase;
        actor.hitPoints = 0;
        actor.elapsed = 0;
        // The whole flags word is overwritten with a fixed value rather than changed bit by bit.
        actor.flags = -86065491;
        if (!dispatchEvent(actor, 2, n, n2)) {
            return false;
        }
        return true;
    }

    /**
     * Draws one actor according to its type and may change state while doing so. Type 0 turns the
     * player unit to face right while scrollOffset is 2, and in game modes 20 and 28 every drawn
     * actor is also moved through requeueActor.
     */
    public static void drawActor(Entity actor) {
        if (actor.sprite != null) {
            // Only the low three bits of anchor are used as the sprite orientation.
            actor.sprite.orientation = actor.anchor & 7;
        }
        switch (actor.type) {
            case -13: {
                Entity dialog = actor;
                if (actor.frameStep == 2) {
                    // The box is ScreenLayout.footerY plus 4 wide and 14 pixels per wrapped line
                    // plus two more lines tall, centred horizontally. Example: screen width 240,
                    // footerY 200 and 3 lines give a 204 by 70 box starting at x 17. A filled
                    // rectangle 3 pixels larger is drawn first, then two outlines inset by 1 and 2
                    // pixels.
                    String value = GameWorld.getString(1 + GameWorld.levelIndex, dialog.stats[0]).toUpperCase();
                    short[] lines;
                    short lineCount = (lines = GameWorld.fonts[75].wrapLines(value, ScreenLayout.footerY, -1))[0];
                    int width = ScreenLayout.footerY + 4;
                    int height = (lineCount + 2) * 14;
                    int left = (ScreenLayout.screenWidth - width) / 2 - 1;
                    ByteIO.buffer.setColor(8280);
                    ByteIO.buffer.fillRect(left, 35, width + 3, height + 3);
                    ByteIO.buffer.setColor(63720);
                    ByteIO.buffer.drawRect(left + 1, 36, width, height);
                    ByteIO.buffer.setColor(16777215);
                    ByteIO.buffer.drawRect(left + 2, 37, width - 2, height - 2);
                    GameWorld.fonts[75].drawImage(ByteIO.buffer, GameWorld.getImage(75), ScreenLayout.halfScreenWidth, 57, 33);
                    // wrapLines returns the line count in element 0 and three shorts per line from
                    // element 1. The first short of the last line is stored in stats[1] and passed
                    // to drawWrapped.
                    short lastLine = lines[(lineCount - 1) * 3 + 1];
                    dialog.stats[1] = lastLine;
                    GameWorld.fonts[75].drawWrapped(ByteIO.buffer, value, lines, ScreenLayout.halfScreenWidth, 64, 0, 5, 17, dialog.stats[1]);
                }
                break;
            }
            case -8:
            case -6:
            case 5:
            case 500:
            case 503:
                break;
            case -7: {
                if (!actor.hasFlag(4096)) {
                    actor.updateSpriteOffset();
                }
                break;
            }
            case -4: {
                actor.updateSpriteOffset();
                break;
            }
            case 0: {
                // The shared effect animation is drawn at its world point minus the camera and
                // advanced by ByteIO.deltaTime after painting, so it runs only while the player is
                // being drawn.
                if (Entity.effectAnimation != null && !Entity.effectAnimation.isEmpty()) {
                    int x = Entity.effectX - Sprite.cameraX();
                    int y = Entity.effectY - Sprite.cameraY();
                    Entity.effectAnimation.setPosition(x, y);
                    Entity.effectAnimation.paint();
                    Entity.effectAnimation.advance(ByteIO.deltaTime);
                }
                actor.draw();
                if (Entity.dirtyFlag) {
                    GameWorld.drawIcon(24, ScreenLayout.halfScreenWidth, 50);
                    // Icon 24 stays up while Entity.dirtyFlag holds. replayFrame adds deltaTime on
                    // each draw and, on reaching replayLength, the flag is cleared and replayFrame
                    // restarts at 0.
                    if ((Entity.replayFrame += ByteIO.deltaTime) >= Entity.replayLength) {
                        Entity.dirtyFlag = false;
                        Entity.replayFrame = 0;
                    }
                }
                // A scrollOffset of 2 forces the player unit to face right and shows icon 0 in the
                // screen centre; 3 shows icon 18 there instead.
                if (Entity.scrollOffset == 2) {
                    if (Entity.playerUnit.isFacingLeft()) {
                        Entity.playerUnit.faceRight();
                    }
                    GameWorld.drawIcon(0, ScreenLayout.halfScreenWidth, ScreenLayout.halfScreenHeight);
                    break;
                }
                if (Entity.scrollOffset == 3) {
                    GameWorld.drawIcon(18, ScreenLayout.halfScreenWidth, ScreenLayout.halfScreenHeight);
                }
                break;
            }
            case 1: {
                actor.updateSpriteOffset();
                break;
            }
            case 10: {
                if (actor.isSelectable) {
                    GameWorld.drawIcon(18, actor.centerX() - Sprite.cameraX(), ScreenLayout.halfScreenHeight);
                }
                break;
            }
            case 11: {
                Entity self = actor;
                // Attribute 4 picks frame set 3, with overlay frame 3 under attribute 64 or frame
                // 2 otherwise. Without attribute 4, frame set 1 and overlay frame 1 are used.
                if (actor.hasAttribute(4)) {
                    if (self.hasAttribute(64)) {
                        self.getOverlay().setFrame(3);
                    } else {
                        self.getOverlay().setFrame(2);
                    }
                    self.sprite.setFrameSet(3);
                } else {
                    self.getOverlay().setFrame(1);
                    self.sprite.setFrameSet(1);
                }
                self.renderLayer(0);
                break;
            }
            case 12: {
                int n = actor.posX - Sprite.cameraX();
                int n2 = actor.posY - Sprite.cameraY();
                if (actor.isSelectable) {
                    GameWorld.drawIcon(18, actor.centerX() - Sprite.cameraX(), ScreenLayout.halfScreenHeight);
                }
                // With attribute 2, set during setup when levelParams[11] is positive, the sprite
                // is drawn at the zone's top-left corner when bit 4 of levelParams[13] is set.
                // Otherwise it is drawn 30 pixels above the top of childUnit[0].
                if (actor.hasAttribute(2)) {
                    if ((actor.levelParams[13] & 4) != 0) {
                        n = actor.bounds[0] - Sprite.cameraX();
                        n2 = actor.bounds[1] - Sprite.cameraY();
                    } else {
                        n = actor.childUnit[0].posX - Sprite.cameraX();
                        n2 = actor.childUnit[0].bounds[1] - 30 - Sprite.cameraY();
                    }
                }
                actor.sprite.setPosition(n, n2);
                actor.sprite.paint();
                break;
            }
            case 32: {
                actor.drawType32();
                break;
            }
            case 56: {
                actor.drawType56();
                break;
            }
            case 63: {
                actor.getOverlay().setFrame(1);
                actor.sprite.setFrameSet(2);
                actor.updateSpriteOffset();
                break;
            }
            case 71: {
                actor.drawType71();
                break;
            }
            case 501: {
                Sprite.setLayerOrigin(0, GameWorld.focusX, GameWorld.focusY);
                Sprite.drawLayer(ByteIO.buffer, 0, 0, 0);
                break;
            }
            case 506: {
                // Type 506 clears the whole screen with colour 0.
                ByteIO.setColor(0);
                ByteIO.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                break;
            }
            default: {
                actor.updateSpriteOffset();
                break;
            }
        }
        // In game modes 20 and 28, movement through requeueActor is tied to the draw pass and runs
        // after the type-specific drawing.
        if (GameWorld.gameMode == 20 || GameWorld.gameMode == 28) {
            requeueActor(actor);
        }
    }

    /**
     * Sort key for insertSortedByPriority; lower values sit nearer the head. Types 500, 501 and
     * 503 get the lowest value, 15, and type-17 zones the highest: a mode-0 zone with attribute 1
     * gets 900, just after other zones at 899. Types without a case get 300 when airborne and 200
     * otherwise.
     */
    private static int getPriority(Entity actor) {
        int l;
        switch (actor.type) {
            case -8:
            case -2: {
                l = 200;
                break;
            }
            case -3: {
                l = 301;
                break;
            }
            case 0: {
                l = 100;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 57:
            case 88: {
                l = 20;
                break;
            }
            case 8: {
                l = 30;
                break;
            }
            case 17: {
                if (actor.levelParams[10] == 0 && actor.hasAttribute(1)) {
                    l = 900;
                    break;
                }
                l = 899;
                break;
            }
            case 500:
            case 501:
            case 503: {
                l = 15;
                break;
            }
            default: {
                if (actor.isAirborne()) {
                    l = 300;
                    break;
                }
                l = 200;
                break;
            }
        }
        return l;
    }

    /**
     * Marks actor as removed with flags 4096 and 1024 and runs cleanup for the listed types. Held
     * objects are released when attribute 8 is set, debris and sound 10 are produced, and most
     * listed types call onRemoved. Types without a case only get the flags.
     */
    public static void removeFromWorld(Entity actor) {
        // Entity.trackedUid is cleared only when it refers to this actor.
        if (Entity.trackedUid == actor.uid) {
            Entity.trackedUid = 0;
        }
        actor.addFlag(4096);
        actor.addFlag(1024);
        switch (actor.type) {
            case 11: {
                if (actor.hasAttribute(8)) {
                    actor.releaseHeld();
                }
                actor.spawnDebris(11);
                actor.onRemoved();
                GameWorld.playSound(10);
                return;
            }
            case 29: {
                actor.onRemoved();
                return;
            }
            case 45: {
                // Type 45 skips onRemoved in state index 2 or 4 but still plays the sound.
                if (actor.getStateIndex() != 4 && actor.getStateIndex() != 2) {
                    actor.onRemoved();
                }
                GameWorld.playSound(10);
                return;
            }
            case 54: {
                // Type 54 calls onRemoved only when levelParams[3] is 1.
                if (actor.levelParams[3] == 1) {
                    actor.onRemoved();
                    return;
                }
                break;
            }
            case 59: {
                actor.onRemoved();
                return;
            }
            case 63: {
                if (actor.hasAttribute(8)) {
                    actor.releaseHeld();
                }
                actor.spawnDebris(21);
                actor.onRemoved();
                GameWorld.playSound(10);
                return;
            }
            case 71: {
                actor.spawnDebris(11);
                // Type 71 pays reward 45, adds 10 to the hero's stats[10] and leaves a marker
                // instead of calling onRemoved.
                actor.grantReward(45);
                GameWorld.hero.stats[10] += 10;
                actor.spawnMarker();
                GameWorld.playSound(10);
                break;
            }
            case 89: {
                if (actor.hasAttribute(8)) {
                    actor.releaseHeld();
                }
                actor.spawnDebris(13);
                actor.onRemoved();
                GameWorld.playSound(10);
                return;
            }
            case 90: {
                actor.onRemoved();
                GameWorld.playSound(10);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Adds velocity to the stats slot chosen by MathHelper.toFixed(actor.type, 9). Type 0 is
     * unaffected while GameWorld.invincible is set. For the player unit, a negative amount is
     * scaled by difficulty first and statsChanged is raised.
     */
    public static void addVelocity(Entity actor, int velocity) {
        if (GameWorld.invincible && actor.type == 0) {
            return;
        }
        int n = 0 + MathHelper.toFixed(actor.type, 9);
        if (actor == Entity.playerUnit) {
            if (velocity < 0) {
                // The tick of the last negative change is kept in stats[34].
                actor.stats[34] = GameWorld.tick;
                int n2 = velocity;
                // Scale damage by difficulty, but never let a small hit become a big one
                if ((velocity = velocity * Entity.damageScale[Entity.difficulty] >> 8) <= -640 && n2 > -640) {
                    velocity = -ByteIO.limit(-n2, 560);
                }
            }
            actor.stats[n] += velocity;
            GameWorld.statsChanged = true;
            return;
        }
        actor.stats[n] += velocity;
    }

    /**
     * Returns how far the actor's foot probe lies inside a solid tile, less the surface height of
     * a slope tile at the actor's x, with the sign flipped when Entity.direction is negative. It
     * also sets Entity.onSlope and, for the hero, records the probed tiles in Entity fields. Tiles
     * are 11 pixels square, and ids 12 and up count as solid.
     */
    public static int getSlopeOffset(Entity actor) {
        actor.updateBounds();
        int n = 0;
        // For Entity.direction >= 0 the head is the top edge and the foot probe is one pixel below
        // the bottom. A negative direction swaps them, probing one pixel above the top.
        int y = Entity.direction >= 0 ? actor.bounds[1] : actor.bounds[3];
        int n3 = Entity.direction >= 0 ? actor.bounds[3] + 1 : actor.bounds[1] - 1;
        // onSlope starts true whenever the actor moved vertically in its last step; the checks
        // below may overwrite it.
        Entity.onSlope = actor.stepY != 0;
        int n4;
        // Six tiles are read in and around the actor's column: at the head, one row below the
        // head, at the foot probe, one row inward from the foot probe, and the foot probe's left
        // and right neighbours.
        int getTileAt = GameWorld.getTileAt(n4 = actor.posX / 11, y / 11);
        int getTileAt2 = GameWorld.getTileAt(n4, y / 11 + 1);
        int getTileAt3 = GameWorld.getTileAt(n4, n3 / 11);
        int getTileAt4 = GameWorld.getTileAt(n4, n3 / 11 + (Entity.direction >= 0 ? -1 : 1));
        int getTileAt5 = GameWorld.getTileAt(n4 - 1, n3 / 11);
        int getTileAt6 = GameWorld.getTileAt(n4 + 1, n3 / 11);
        if (actor == GameWorld.hero) {
            Entity.tileAtTop = getTileAt;
            Entity.tileBelow = getTileAt3;
            Entity.tileBelowLeft = getTileAt5;
            Entity.tileBelowRight = getTileAt6;
        }
        // The player unit in frame 131072 gets no offset unless isAbove2 holds for its vertical
        // velocity and direction.
        if (actor == Entity.playerUnit && actor.currentFrame == 131072 && !Entity.isAbove2(actor.moveDY, Entity.direction)) {
            return 0;
        }
        if (getTileAt3 >= 12 && getTileAt3 != 8 && getTileAt3 != 9) {
            // n is the probe's depth into the foot tile, from 0 to 10. Example: a probe at y 57 is
            // 2 pixels into the tile that spans 55 to 65. With a negative direction the depth is
            // measured from the other side, as 10 minus the remainder.
            n = Entity.direction >= 0 ? n3 % 11 : 10 - n3 % 11;
            // A solid head and a solid tile below it clear onSlope. Otherwise, a solid tile one
            // row inward from the probe adds a whole tile of depth and becomes the tile examined
            // below.
            if (getTileAt >= 12 && getTileAt2 >= 12 && getTileAt != 8) {
                Entity.onSlope = false;
            } else if (getTileAt4 >= 12 && getTileAt != 8) {
                n += 11;
                getTileAt3 = getTileAt4;
            }
            int n5 = actor.posX % 11;
            // Tiles 14 to 17 are two-tile slopes: the x within the tile runs 0 to 10 on 14 and 11
            // to 21 on 15, and 16 and 17 mirror it as 22 - x and 11 - x. The surface height is
            // that position times 148/256. Example: tile 15 at x % 11 = 5 gives 16, and 16 * 148
            // >> 8 = 9 is subtracted.
            if (getTileAt3 >= 14 && getTileAt3 <= 17) {
                int n6 = actor.posX % 11;
                if (getTileAt3 != 14) {
                    if (getTileAt3 == 15) {
                        n6 += 11;
                    } else if (getTileAt3 == 16) {
                        n6 = 22 - n6;
                    } else if (getTileAt3 == 17) {
                        n6 = 11 - n6;
                    }
                }
                n -= (n6 << 7) + (n6 << 4) + (n6 << 2) >> 8;
                Entity.onSlope = true;
            } else if (getTileAt3 == 12 && actor.moveDY >= 0) {
                n -= 11 - (11 - n5);
                Entity.onSlope = true;
            } else if (getTileAt3 == 13 && actor.moveDY >= 0) {
                n -= 11 - n5;
                Entity.onSlope = true;
            }
            if (Entity.direction < 0) {
                n = -n;
            }
        }
        return n;
    }

    /**
     * Fits the actor to the tile grid after a move. Fast steps are traced cell by cell, the actor
     * is then lifted onto slope tiles or moved down out of a ceiling tile, and finally it is
     * pushed out of a wall on one side. The hero's surrounding tiles are saved in Entity fields.
     */
    public static void moveWithCollision(Entity actor, boolean force) {
        // A step of 2560 or more in 8.8 (10 pixels) on either axis counts as fast; the trace
        // corrects only the fast axes.
        boolean b2 = Math.abs(actor.stepX) >= 2560;
        boolean b3 = actor.stepY >= 2560 || Math.abs(actor.stepY) >= 2560;
        if (b2 || b3) {
            // Fast movers trace their path tile by tile so they cannot pass through walls
            boolean jumping = b3 && actor.type == 0 && (actor.currentFrame == 131072 || actor.currentFrame == 196608) && actor.stepY < 0;
            int[] linePoints;
            if (jumping) {
                linePoints = LineMath.linePoints(actor.tileX + actor.centerX() - actor.posX, actor.stepY >= 0 ? actor.tileY : actor.tileY + actor.bounds[1] - actor.posY, actor.centerX(),
                        actor.moveDY >= 0 ? actor.posY : actor.bounds[1]);
            } else {
                // Otherwise the trace runs from the previous centre (tileX shifted by the centre's
                // offset from posX) to the current centre at the reference y.
                linePoints = LineMath.linePoints(actor.tileX + actor.centerX() - actor.posX, actor.tileY, actor.centerX(), actor.posY);
            }
            // The first listed cell is skipped, and the first solid cell, with id 12 or more,
            // stops the trace.
            for (int n5 = 2; n5 <= linePoints[0]; n5++) {
                int n6 = linePoints[n5] >> 16;
                int n7 = linePoints[n5] & 0xFFFF;
                int n8;
                if ((n8 = GameWorld.getTileAt(n6, n7)) < 12) {
                    continue;
                }
                int x = n6 * 11;
                int n10 = n7 * 11;
                int y;
                // A platform tile hit while not jumping puts the actor's position at the tile
                // centre, 5 pixels in from the tile's corner.
                if (ActorBehavior.isPlatformTile(n8) && !jumping) {
                    x += 5;
                    y = n10 + 5;
                } else {
                    // Other hits place the box against the tile. Moving right leaves the right
                    // edge 1 pixel inside the tile's left side, and moving left leaves the left
                    // edge at pixel 9 of the tile. Example: tile column 4 starts at x 44, so
                    // moving right gives bounds[2] = 45.
                    x = actor.stepX >= 0 ? x + 1 + (actor.posX - actor.bounds[2]) : x + 11 - 2 + (actor.posX - actor.bounds[0]);
                    if (jumping) {
                        // A jumping trace moving up leaves the top at pixel 9 of the tile row.
                        // Other traces leave the bottom 1 pixel into the tile's top.
                        y = actor.stepY >= 0 ? n10 + 1 + (actor.posY - actor.bounds[3]) : n10 + 11 - 2 + (actor.posY - actor.bounds[1]);
                    } else {
                        y = n10 + 1 + (actor.posY - actor.bounds[3]);
                    }
                }
                if (b2) {
                    actor.setX(x);
                }
                if (b3) {
                    actor.setY(y);
                }
                break;
            }
            actor.updateBounds();
        }
        // Slope correction uses the offset from getSlopeOffset, which also sets Entity.onSlope,
        // together with the tiles just above the top edge and just below the bottom edge, swapped
        // when direction is negative.
        int slopeOffset = getSlopeOffset(actor);
        int top = actor.bounds[1];
        boolean hitLeft = false;
        boolean hitRight = false;
        int maxLeft = 0;
        int maxRight = 0;
        int tileAbove = GameWorld.getTileAt(actor.posX / 11, (actor.bounds[1] - 1) / 11);
        int tileUnder = GameWorld.getTileAt(actor.posX / 11, (actor.bounds[3] + 1) / 11);
        if (Entity.direction < 0) {
            int swap = tileAbove;
            tileAbove = tileUnder;
            tileUnder = swap;
        }
        if (Entity.onSlope) {
            // Standing on a solid tile while isAbove2 is true lifts the actor by the slope offset.
            // Example: a foot 3 pixels into a flat tile gives an offset of 3.
            if (tileUnder >= 12 && Entity.isAbove2(actor.moveDY, Entity.direction)) {
                actor.posY -= slopeOffset;
                if (!Entity.isAbove2(actor.moveDY, Entity.direction)) {
                    actor.setMoveDY(actor.moveDY >> 1);
                }
            } else if (tileAbove >= 12 && tileAbove != 23) {
                actor.posY += Entity.direction >= 0 ? 11 - (top - 1) % 11 : (actor.bounds[3] + 1) % 11;
                if (!Entity.isAbove2(actor.moveDY, Entity.direction)) {
                    actor.setMoveDY(actor.moveDY >> 1);
                }
            }
        }
        actor.updateBounds();
        // Walls are probed one pixel outside each side, from the top row down to 5 pixels above
        // the bottom, leaving the bottom 5 pixels to the slope code.
        int leftX = actor.bounds[0] - 1;
        int rightX = actor.bounds[2] + 1;
        int topY = actor.bounds[1];
        int bottomY = actor.bounds[3] - 5;
        for (int row = topY / 11; row <= bottomY / 11; row++) {
            int leftTile;
            // maxLeft and maxRight keep the highest tile id met on each side. A wall is reported
            // when a new highest id is solid, not a platform tile and not 23, and for type 0 tile
            // 20 is always a wall. The scan stops at the first row that finds a wall.
            if ((leftTile = GameWorld.getTileAt(leftX / 11, row)) > maxLeft) {
                maxLeft = leftTile;
                if (leftTile >= 12 && !ActorBehavior.isPlatformTile(maxLeft) && maxLeft != 23) {
                    hitLeft = true;
                }
            }
            if (actor.type == 0 && leftTile == 20) {
                hitLeft = true;
            }
            int rightTile;
            if ((rightTile = GameWorld.getTileAt(rightX / 11, row)) > maxRight) {
                maxRight = rightTile;
                if (rightTile >= 12 && !ActorBehavior.isPlatformTile(maxRight) && maxRight != 23) {
                    hitRight = true;
                }
            }
            if (actor.type == 0 && rightTile == 20) {
                hitRight = true;
            }
            if (hitLeft || hitRight) {
                break;
            }
        }
        // Push the actor out of a wall on one side only
        if (hitLeft != hitRight) {
            // With walls on both sides nothing moves. A left wall moves the box right until its
            // left edge is the first pixel after the wall column. Example: bounds[0] 26 gives
            // leftX 25, 25 % 11 = 3, a shift of 7 and a new bounds[0] of 33. A right wall moves it
            // left by rightX % 11. Example: bounds[2] 40 gives rightX 41 and a shift of 8. After
            // either push the slope offset is recomputed and applied when standing on solid
            // ground.
            if (actor.moveDX <= 0) {
                if (hitLeft) {
                    // (leftX + 11) % 11 equals leftX % 11 but stays non-negative when leftX is -1.
                    actor.posX += 11 - (leftX + 11) % 11 - 1;
                    int offset = getSlopeOffset(actor);
                    if (Entity.onSlope && tileUnder >= 12) {
                        actor.posY -= offset;
                    }
                } else {
                    actor.posX -= rightX % 11;
                    int offset = getSlopeOffset(actor);
                    if (Entity.onSlope && tileUnder >= 12) {
                        actor.posY -= offset;
                    }
                }
            } else if (hitRight) {
                actor.posX -= rightX % 11;
                int offset = getSlopeOffset(actor);
                if (Entity.onSlope && tileUnder >= 12) {
                    actor.posY -= offset;
                }
            } else {
                actor.posX += 11 - (leftX + 11) % 11 - 1;
                int offset = getSlopeOffset(actor);
                if (Entity.onSlope && tileUnder >= 12) {
                    actor.posY -= offset;
                }
            }
        }
        actor.updateBounds();
        // The hero's foot tile and highest wall ids are stored here; tileUnder replaces the
        // tileBelow value that getSlopeOffset recorded earlier.
        if (actor == GameWorld.hero) {
            Entity.tileBelow = tileUnder;
            Entity.tileLeftWall = maxLeft;
            Entity.tileRightWall = maxRight;
        }
    }
}
