/**
 * Runs the per-frame actor pipeline and the shared physics, camera and state helpers, all through
 * static fields of Actor and GameState. updateFrame fills remoteActors from allActors, copies the
 * collision candidates into actorsList, then walks remoteActors to set or clear state bits such as
 * 1024, 4096 and 8192. The draw pass, updateAll, rebuilds the slot-1 tail list in packedState
 * order and walks the layer-3 list, which insertByPriority keeps sorted. performAction sends
 * events to a type-specific handler: mode 0 is the per-frame update, and setState asks with mode 1
 * before a change and reports with mode 2 after it. applyVelocity turns velocity into step values
 * in 8.8 fixed point, and moveWithCollision consumes those steps against 20-pixel tiles with help
 * from findGroundOffset. followCamera reads the actorsList that buildCollisionList produced.
 */
public final class SpriteUpdater {

	/**
	 * The order matters: buildActiveList writes remoteActors and its null terminator, which
	 * buildCollisionList and processSprites both read. processSprites then sets the bits that the
	 * later passes test.
	 */
	static void updateFrame() {
		EntityUtil.initGameFlags();
		buildActiveList();
		buildCollisionList();
		processSprites(1);
		EntityUtil.updateEntities();
	}

	// Updates the activity flags of every active actor, deactivating or re-spawning them as needed,
	// then drops the focus area once the player has left it.
	private static void processSprites(int listSlot) {
		// The loop stops at the first null entry, which is the terminator written by
		// buildActiveList. It also stops at the end of the array if that array is completely full.
		for (int i = 0; i < Actor.remoteActors.length && Actor.remoteActors[i] != null; i++) {
			Actor actor = Actor.remoteActors[i];
			// An actor with bit 4096 always receives bit 1024. If it also has bit 2097152, it
			// skips the bit-8192 handling further down.
			if (actor.hasStateFlag(4096)) {
				actor.addStateFlag(1024);
				if (actor.hasStateFlag(2097152)) {
					continue;
				}
			} else {
				// Worked through, the inner condition reduces to "neither bit 256 nor bit 32768 is
				// set, and the type is 500 or 501". The 32768 term can never be true once bit
				// 32768 is known to be clear. So outOfView is false only for types 500 and 501
				// that lack both bits; every other actor takes the branch below.
				boolean outOfView = !(!actor.hasStateFlag(256)
						&& !actor.hasStateFlag(32768)
						&& !actor.hasStateFlag(32768)
						&& (actor.hasStateFlag(32768) && GameState.mapData != null || actor.actorType == 501 || actor.actorType == 500));
				if (outOfView) {
					// An actor with bit 32 is left as it is. A high-priority actor loses that
					// status and receives action mode 11 with both arguments set to -1. Any other
					// actor gets endFrame.
					if (!actor.hasStateFlag(32)) {
						if (actor.isHighPriority()) {
							actor.setHighPriority(false);
							performAction(actor, 11, -1, -1);
						}
						else
							actor.endFrame();
					}
				} else if (!actor.hasStateFlag(512)) {
					// This line is reached only by types 500 and 501 that have neither bit 256 nor
					// bit 32768. Bit 512 exempts them from receiving bit 1024.
					actor.addStateFlag(1024);
				}
			}
			// Bit 8192 gives one pass of grace. If bit 16384 is also set, that bit is used up and
			// the actor survives this pass. On the next pass the actor gets bit 4096 and is taken
			// off the default list. Type -7 never goes through this path.
			if (actor.hasStateFlag(8192) && actor.actorType != -7) {
				if (actor.hasStateFlag(16384)) {
					actor.clearStateFlag(16384);
				} else {
					actor.addStateFlag(4096);
					actor.removeFromDefaultList();
				}
			}
		}
		// This runs once after the loop, even when remoteActors is empty.
		clearTarget();
	}

	/**
	 * Each loop keeps removing the current head of its list. The loops end only when
	 * removeFromLists has unlinked the head so that the slot's head reads null.
	 */
	private static void flushLists(int listSlot) {
		while (Actor.actorsByLayer[listSlot] != null) {
			Actor.actorsByLayer[listSlot].removeFromLists(listSlot);
		}
		while (Actor.actorsByLayerTail[listSlot] != null) {
			Actor.actorsByLayerTail[listSlot].removeFromLists(listSlot);
		}
	}

	/**
	 * The slot-1 tail list is rebuilt from nothing on every call. An actor that carries bit 1024
	 * loses the bit and is left out of this rebuild, so bit 1024 excludes it from exactly one
	 * rebuild. Actors with bit 128 are never inserted.
	 */
	private static void rebuildQueue() {
		Actor.actorsByLayerTail[1] = null;
		for (int i = 0; i < Actor.remoteActors.length && Actor.remoteActors[i] != null; i++) {
			Actor actor = Actor.remoteActors[i];
			if (actor.hasStateFlag(1024))
				actor.clearStateFlag(1024);
			else if (!actor.hasStateFlag(128)) {
				// The actor's tail links from the previous list are cleared before insertByOrder
				// relinks it.
				actor.prevTail = null;
				actor.nextTail = null;
				insertByOrder(actor, 1);
			}
		}
	}

	private static void processHits() {
		// This walks the layer-1 list through its nextActor links, not through the tail list.
		Actor i = Actor.actorsByLayer[1];
		for (;;) {
			if (i == null) break;
			// An actor is respawned only if it has both bit 16 and bit 4096 and its spawn point,
			// spawnParams[1] and spawnParams[2], lies inside the current map bounds.
			if (i.hasStateFlag(16)
				 && TileUtil.containsPoint(i.spawnParams[1], i.spawnParams[2], GameState.mapData.bounds)
				 && i.hasStateFlag(4096)) {
				performAction(i, 9, 0, 0);
				// The action id and action state are zeroed before initFromSpawn, so the actor
				// restarts from action 0. The mode 9 event comes before the reset and the mode -1
				// event comes after it.
				i.actionState = 0;
				i.actionId = 0;
				i.initFromSpawn(i.actorType, i.spawnParams);
				performAction(i, -1, 0, 0);
			}
			i = i.nextActor;
		}
	}

	// Marks actors for removal (flag 1024) when they are flagged 4096, or when they
	// are outside the view and not kept by flag 512.
	static void refreshFlags(int listSlot) {
		for (int i = 0; i < Actor.remoteActors.length && Actor.remoteActors[i] != null; i++) {
			Actor actor = Actor.remoteActors[i];
			// Bit 4096 wins over bit 512: a defeated actor is marked even when bit 512 would
			// otherwise keep it.
			if (actor.hasStateFlag(4096)) {
				actor.addStateFlag(1024);
			} else if (!actor.hasStateFlag(512) && !actor.isInsideView()) {
				actor.addStateFlag(1024);
			}
		}
	}

	static void updateAll() {
		// rebuildQueue must run before renderLayer, because renderLayer walks the tail list that
		// rebuildQueue produces.
		rebuildQueue();
		renderLayer(1);
		Actor i = Actor.actorsByLayer[3];
		for (;;) {
			if (i == null) break;
			// rebuildQueue has already cleared bit 1024 on every actor in remoteActors, so this
			// check catches layer-3 actors that still carry the bit. Each such actor is skipped
			// for one pass and loses the bit.
			if (i.hasStateFlag(1024)) {
				i.clearStateFlag(1024);
			} else {
				updateByType(i);
			}
			i = i.nextActor;
		}
	}

	static void endFrame() {
		// This reads GameState.mapData, so mapData must be non-null. clearTarget calls this method
		// before it nulls mapData. Render flag 4 produces a type -6 entity with action 0.
		if (GameState.mapData.hasRenderFlag(4)) {
			EntityUtil.createEntity(-6, 0, 0).actionId = 0;
		}
		GameState.focusEntity.clearRenderFlag(2);
		GameState.focusEntity.clearRenderFlag(4);
		GameState.speed = 0;
	}

	private static void renderLayer(int listSlot) {
		// Actors are drawn in ascending packedState order, the order that insertByOrder built.
		Actor i = Actor.actorsByLayerTail[listSlot];
		for (;;) {
			if (i == null) break;
			updateByType(i);
			i = i.nextTail;
		}
		// While keyRight is held, a coordinate readout is drawn: a black 80x40 box at the top left
		// with the red text "posX,posY". The text shows the player, or nearestTarget when keyFire
		// is also held and a target exists. The colours are ARGB values.
		if (GameState.keyRight) {
			Actor subj = Actor.player;
			if (GameState.keyFire && Actor.nearestTarget != null) {
				subj = Actor.nearestTarget;
			}
			MathUtil.graphics.setColor(0xff000000);
			MathUtil.graphics.fillRect(0, 0, 80, 40);
			MathUtil.graphics.setColor(0xffff0000);
			MathUtil.graphics.drawString(String.valueOf(subj.posX) + "," + String.valueOf(subj.posY), 0, 0, 0);
		}
	}

	// Clears the focus sprite if the player has moved out of its bounds,
	// and releases the follow lock.
	private static void clearTarget() {
		// The focus area ends only when a map is set and the player's position lies outside its
		// bounds. endFrame runs before mapData is nulled, because endFrame reads it.
		if (GameState.mapData != null
			 && !TileUtil.containsPoint(GameState.player.posX, GameState.player.posY, GameState.mapData.bounds)) {
			endFrame();
			GameState.mapData = null;
		}
		// These two resets happen on every call, whether or not the area was left.
		Actor.isDisabled = false;
		GameState.focusEntity.clearRenderFlag(16);
	}

	static void cycleState(Actor actor) {
		// For the player, Actor.defaultSpeed is applied as the animation scale and then set back
		// to 256. A custom value therefore lasts for one call. Every other actor is always scaled
		// with 256.
		if (actor == Actor.player) {
			Actor.setAnimScale(actor, Actor.defaultSpeed);
			Actor.defaultSpeed = 256;
		} else {
			Actor.setAnimScale(actor, 256);
		}
	}

	static void flushAll() {
		// Slots 0 through 3 are emptied, so the layer arrays need at least four entries.
		int i = 0;
		while (i < 4) {
			flushLists(i);
			i++;
		}
	}

	public static Actor getSprite(int code) {
		return Actor.findById(code, false);
	}

	// Collects in-view and always-active actors into remoteActors[] and aims
	// auto-targetable actors at the player.
	private static void buildActiveList() {
		int count = 0;
		// allActors is scanned up to its first null entry.
		for (int i = 0; i < Actor.allActors.length && Actor.allActors[i] != null; i++) {
			Actor actor = Actor.allActors[i];
			// An actor becomes active if it is inside the view, or if it has type 0, 500 or 501,
			// or if it has type 3 with spawnParams[10] equal to 41 or 42.
			if (actor.isInsideView()
					|| actor.actorType == 0
					|| actor.actorType == 501
					|| actor.actorType == 500
					|| (actor.actorType == 3 && (actor.spawnParams[10] == 41 || actor.spawnParams[10] == 42)))  {
				// remoteActors needs room for every active actor plus the terminator written after
				// the loop. Otherwise an ArrayIndexOutOfBoundsException is thrown.
				Actor.remoteActors[count++] = actor;
			}
			// This test runs for every actor in allActors, including actors not added above. A
			// nonzero attackRange limits the indicator to the actor whose id matches it.
			if (Actor.spawnEnabled
					&& (actor.canBeTargeted() || (actor.actorType == 12 && actor.getFrameIndex() == 7))
					&& !actor.hasStateFlag(32)
					&& !actor.hasStateFlag(4096)
					&& !GameState.hasActiveScripts()
					&& (Actor.attackRange == 0 || Actor.attackRange == actor.actorId)) {
				// The indicator runs from the actor's centre to the player's centre, with 0 and 15
				// passed as given.
				actor.spawnIndicator(actor.centerX(), actor.centerY(), Actor.player.centerX(), Actor.player.centerY(), 0, 15);
			}
		}
		// Every loop over remoteActors stops at this null. It also hides entries left over from
		// the previous frame.
		Actor.remoteActors[count] = null;
	}

	static void updatePlayer() {
		// GameState.mapData must be non-null here. Render flag 64 chooses replayCurrent over
		// restartCurrent, and processHits always runs last.
		if (GameState.mapData.hasRenderFlag(4)) {
			EntityUtil.createEntity(-6, 0, 0).actionId = 0;
		}
		if (GameState.mapData.hasRenderFlag(64)) {
			GameState.replayCurrent();
		} else {
			GameState.restartCurrent();
		}
		processHits();
	}

	// Inserts actor into the list by ascending priority.
	static void insertByPriority(Actor actor, int listSlot) {
		// The walk stops at the first node whose priority is equal or higher, and the actor goes
		// in front of it. So a new actor goes ahead of existing actors with the same priority. For
		// example, inserting priority 200 into 15, 100, 300 gives 15, 100, 200, 300. The actor's
		// old links are overwritten without being unlinked.
		Actor actor2 = null;
		Actor actor3 = Actor.actorsByLayer[listSlot];
		while (actor3 != null && priorityOf(actor) > priorityOf(actor3)) {
			actor2 = actor3;
			actor3 = actor3.nextActor;
		}
		actor.prevActor = actor2;
		actor.nextActor = actor3;
		if (actor2 == null) {
			Actor.actorsByLayer[listSlot] = actor;
		} else {
			actor2.nextActor = actor;
		}
		if (actor3 != null) {
			actor3.prevActor = actor;
		}
	}

	// Inserts actor into the list by ascending draw order.
	private static void insertByOrder(Actor actor, int listSlot) {
		// This works like insertByPriority, using the tail links and packedState. An actor whose
		// packedState equals an existing one is placed before it.
		Actor actor2 = null;
		Actor actor3 = Actor.actorsByLayerTail[listSlot];
		while (actor3 != null && actor.packedState() > actor3.packedState()) {
			actor2 = actor3;
			actor3 = actor3.nextTail;
		}
		actor.prevTail = actor2;
		actor.nextTail = actor3;
		if (actor2 == null) {
			Actor.actorsByLayerTail[listSlot] = actor;
		} else {
			actor2.nextTail = actor;
		}
		if (actor3 != null) {
			actor3.prevTail = actor;
		}
	}

	// Copies the active actors that take part in collisions into collisionList[].
	private static void buildCollisionList() {
		int count = 0;
		for (int i = 0; i < Actor.remoteActors.length && Actor.remoteActors[i] != null; i++) {
			Actor b2 = Actor.remoteActors[i];
			// Types 201 and above are excluded, which includes 500 and 501, and so is type 8.
			// Actors carrying bit 32, 4096 or 8192 are also left out.
			if (!b2.hasStateFlag(32) && !b2.hasStateFlag(4096) && !b2.hasStateFlag(8192) && (b2.actorType < 201 && b2.actorType != 8)) {
				Actor.actorsList[count++] = b2;
			}
		}
		// followCamera stops at this null terminator when it scans actorsList.
		Actor.actorsList[count] = null;
	}

	public static void applyVelocity(Actor actor) {
		// The anchors record the position before the move. moveWithCollision traces its path from
		// them, and settleSprite restores x from them.
		actor.anchorX2 = actor.posX;
		actor.anchorY2 = actor.posY;
		// The sub-pixel accumulator is resynced to posX in case posX was changed elsewhere,
		// keeping the fractional part. For example, with subX 0x1280 (pixel 18, fraction 0x80) and
		// posX set to 20, subX becomes 0x1480.
		actor.subX += (actor.posX - (actor.subX >> 8)) << 8;
		actor.subY += (actor.posY - (actor.subY >> 8)) << 8;
		// With bit 1048576, the getMargins deltas are added to velocity for this step only. They
		// are subtracted again, and the bit cleared, after the move.
		if (actor.hasStateFlag(1048576)) {
			int[] delta = actor.getMargins();
			actor.velocityX += delta[0];
			actor.velocityY += delta[1];
		}
		// With no velocity and no acceleration, both step values are zeroed, so moveWithCollision
		// sees no movement.
		if (actor.velocityX == 0 && actor.velocityY == 0
			 && actor.accelX == 0 && actor.accelY == 0) {
			actor.distanceCheck = 0;
			actor.spareM = 0;
			return;
		}
		// Slope following applies only to horizontal motion of type 11, type 59, or type 0 in
		// action 65536.
		boolean flag = actor.velocityX != 0
			 && ((actor.actorType == 0 && actor.actionId == 65536) || actor.actorType == 11 || actor.actorType == 59 );
		// Addition binds tighter than the shift, so the step is (2v + a) >> 1, which is velocity
		// plus half the acceleration. For example, v = 512 and a = 100 give (1024 + 100) >> 1 =
		// 562.
		actor.spareM = (actor.velocityX << 1) + actor.accelX >> 1;
		actor.distanceCheck = (actor.velocityY << 1) + actor.accelY >> 1;
		// In slow mode both steps are halved. Velocity still changes by the full acceleration
		// below.
		if (Actor.slowMode) {
			actor.spareM >>= 1;
			actor.distanceCheck >>= 1;
		}
		// adjustSlope may overwrite the vertical step, so it must run after distanceCheck is
		// computed and before that step is added to subY.
		if (flag) {
			adjustSlope(actor);
		}
		actor.subX += actor.spareM;
		actor.subY += actor.distanceCheck;
		// Velocity is updated after the step has been added, so the step uses the velocity at the
		// start of the frame.
		actor.velocityX += actor.accelX;
		actor.velocityY += actor.accelY;
		// The arithmetic shift rounds down, so negative sub-pixel values round toward negative
		// infinity.
		actor.posX = actor.subX >> 8;
		actor.posY = actor.subY >> 8;
		if (actor.hasStateFlag(1048576)) {
			int[] delta = actor.getMargins();
			actor.velocityX -= delta[0];
			actor.velocityY -= delta[1];
			actor.clearStateFlag(1048576);
		}
	}

	// Adjusts moveY to conform to a slope tile under the actor's feet.
	private static void adjustSlope(Actor actor) {
		// The tile just below the feet is probed first. If that tile reads 0, the tile 20 pixels
		// further down is probed instead, which keeps a descending actor attached to the slope.
		int tileVal = Actor.tileAt(actor.posX, actor.bounds[3] + 1);
		if (tileVal == 0) {
			tileVal = Actor.tileAt(actor.posX, actor.bounds[3] + 20 + 1);
		}
		switch (tileVal) {
			// Tile 12 makes the vertical step equal to the horizontal step, and tile 13 makes it
			// the negative of the horizontal step.
			case 12:
				actor.distanceCheck = actor.spareM;
				return;
			case 13:
				actor.distanceCheck = -actor.spareM;
				return;
			// Tiles 14 and 15 scale the horizontal step by (128 + 16 + 4) / 256 = 148/256. For
			// example, spareM 256 gives 148. Tiles 16 and 17 use the same value negated. Any other
			// tile leaves distanceCheck unchanged.
			case 14:
			case 15:
				actor.distanceCheck = (actor.spareM << 7) + (actor.spareM << 4) + (actor.spareM << 2) >> 8;
				return;
			case 16:
			case 17:
				actor.distanceCheck = -((actor.spareM << 7) + (actor.spareM << 4) + (actor.spareM << 2) >> 8);
				return;
			default:
				break;
		}
	}

	// Dispatches an action event to the handler for the actor's type.
	public static boolean performAction(Actor actor, int mode, int arg1, int arg2) {
		// overrideFlags is reset to -1 at the start of every event, before the handler runs.
		Actor.overrideFlags = -1;
		if (mode == 0) {
			// The frame and tick counters advance only for mode 0. In slow mode they advance only
			// on even frame numbers, which halves the animation rate.
			if (!Actor.slowMode) {
				actor.frameCounter++;
				actor.tickCounter += MathUtil.frameDelta;
			}
			else if (GameState.frameNum % 2 == 0) {
				actor.frameCounter++;
				actor.tickCounter += MathUtil.frameDelta;
			}
		}
		// Types that ignore events other than mode 0 return true for them, so they accept every
		// state change. Types -15, -8, -5, -4, -3, -2 and -1 break out after their mode-0 work and
		// reach the final return false.
		switch (actor.actorType) {
		case -15:
			if (mode != 0) {
				return true;
			}
			actor.updateHoming();
			break;
		case -13:
			return ActorAi.updateState(actor, mode);
		case -8:
			if (mode != 0) {
				return true;
			}
			actor.updatePlayerShot();
			break;
		case -7:
			return actor.updatePickup();
		case -6:
			return Actor.alwaysTrue(mode);
		case -5:
			if (mode != 0) {
				return true;
			}
			break;
		case -4:
			if (mode != 0) {
				return true;
			}
			// Type -4 removes itself once its animator has finished.
			if (!actor.animator.isFinished()) break;
			actor.requestRemoval();
			break;
		case -3:
			if (mode != 0) {
				return true;
			}
			actor.updateMarker();
			break;
		case -2:
			if (mode != 0) {
				return true;
			}
			actor.updateBullet();
			break;
		case -1:
			if (mode != 0) {
				return true;
			}
			// Type -1 leaves the default list on its first mode-0 update.
			actor.removeFromDefaultList();
			break;
		case 0:
			return actor.handleCommand(mode, arg1, arg2);
		case 2:
			return actor.updateTrigger(mode);
		case 3:
			return actor.updateSwitch(mode, arg1);
		case 4:
			return actor.updateSavePoint(mode);
		case 5:
			return actor.updateTurret(mode, arg2);
		case 8:
			return actor.updateTimer(mode, arg1);
		case 10:
			return actor.updateDoor(mode);
		case 11:
			return ActorAi.handleAction(actor, mode, arg1, arg2);
		case 12:
			return ActorAi.handleFollow(actor, mode);
		case 14:
			return actor.updateSpikeTrap(mode);
		case 15:
			return true;
		case 17:
			return ActorAi.handleCollision(actor, mode);
		case 32:
			return ActorAi.handleMove(actor, mode);
		case 33:
			return true;
		case 45:
			return ActorAi.handleInput(actor, mode, arg1);
		case 56:
			return actor.updateBoss(mode);
		case 57:
			return actor.updateExit(mode);
		case 63:
			return ActorAi.handleBattle(actor, mode);
		case 70:
			return ActorAi.handleChase(actor, mode);
		case 71:
			return ActorAi.handleEvent(actor, mode, arg1);
		case 88:
			return actor.updateGroupTrigger(mode);
		case 89:
			return ActorAi.handlePursuit(actor, mode);
		case 90:
			return actor.updateChest(mode);
		case 500:
			if (mode != 0)
				return true;
			// Render flag 2 is checked before flag 4, so 5 is written when both are set.
			// updateMovement runs even when neither flag is set.
			if (actor.hasRenderFlag(2)) {
				GameState.moveState[GameState.idxStep] = 5;
			} else if (actor.hasRenderFlag(4)) {
				GameState.moveState[GameState.idxStep] = 6;
			}
			GameState.updateMovement();
			return true;
		default:
			if (mode != 0) {
				return true;
			}
			// For unlisted types, the animator is placed at the world position minus the view
			// offset. A null animator is skipped.
			int i = actor.posX - Animator.offsetX(0);
			int j = actor.posY - Animator.offsetY(0);
			if (actor.animator != null) {
				actor.animator.setPosition(i, j);
			}
			return true;
		}
		return false;
	}

	// Switches the actor to a new action, asking its handler before and notifying it after;
	// returns false if the change is refused.
	static boolean setState(Actor actor, int state, int id, int action, int duration, int sprite) {
		// Asking for the current id and state again returns false without sending any event.
		if (actor.actionId == state && actor.actionState == id) {
			return false;
		}
		// The mode 1 event receives the new id and state and can refuse the change. On refusal
		// nothing has been modified yet.
		if (!performAction(actor, 1, state, id)) {
			return false;
		}
		// cat and act hold -1 for whichever part is unchanged, so the mode 2 handler sees only
		// what changed. For example, going from (65536, 3) to (65536, 5) sends cat -1 and act 5.
		int cat = actor.actionId == state ? -1 : state;
		int act = actor.actionState == id ? -1 : id;
		// sequenceId stores the sum of the previous id and state before they are overwritten.
		actor.sequenceId = actor.actionId + actor.actionState;
		actor.actionId = state;
		actor.actionState = id;
		// Both counters restart, so timers in the new state count from zero.
		actor.frameCounter = 0;
		actor.tickCounter = 0;
		if (action != -1) {
			actor.setAnim(action, duration, sprite);
		} else {
			// When no animation is given, pendingSeq receives a fixed constant instead.
			actor.pendingSeq = -86065491;
		}
		// At this point the state has already changed. A false from the mode 2 handler is passed
		// on but the change is not rolled back.
		if (!performAction(actor, 2, cat, act)) {
			return false;
		}
		return true;
	}

	private static void updateByType(Actor actor) {
		// The lowest three state-flag bits are copied into the animator's drawFlags before any
		// drawing.
		if(( actor.animator !=null))
			actor.animator.drawFlags = (actor.stateFlags & 7);
		switch (actor.actorType) {
		case -13:
			ActorAi.drawInfoPanel(actor);
			break;
		case -8:
		case -6:
		case 5:
		case 500:
		case 503:
			break;
		case -7:
			if (!actor.hasStateFlag(4096)) {
				actor.drawAnimator();
			}
			break;
		case -4:
			actor.drawAnimator();
			break;
		case 0:
			// An unfinished pending animator is drawn at savedX and savedY and advanced by the
			// frame delta each pass.
			if (Actor.pendingAnimator != null && !Actor.pendingAnimator.isFinished()) {
				int i = Actor.savedX - Animator.offsetX(0);
				int j = Actor.savedY - Animator.offsetY(0);
				Actor.pendingAnimator.setPosition(i, j);
				Actor.pendingAnimator.draw();
				Actor.pendingAnimator.setSpeed(MathUtil.frameDelta);
			}
			actor.drawShadowed();
			// While saveValid is set, menu 24 is shown and frame time builds up in spareY. Once
			// spareY reaches thresholdZ, both are reset and the display stops.
			if (Actor.saveValid) {
				GameState.showMenuAt(24, ScreenConstants.centerX, 50);
				Actor.spareY += MathUtil.frameDelta;
				if (Actor.spareY >= Actor.thresholdZ) {
					Actor.saveValid = false;
					Actor.spareY = 0;
				} 
			}
			// pendingState 2 turns the player to face right and shows menu 0. The break skips the
			// pendingState 3 check.
			if (Actor.pendingState == 2) {
				if (Actor.player.facingLeft()) {
					Actor.player.faceRight();
				}
				GameState.showMenuAt(0, ScreenConstants.centerX, ScreenConstants.centerY);
				break;
			}
			if (Actor.pendingState == 3) {
				GameState.showMenuAt(18, ScreenConstants.centerX, ScreenConstants.centerY);
			}
			break;
		case 1:
			actor.drawAnimator();
			break;
		case 10:
			if (actor.noTargetFlag) {
				GameState.showMenuAt(18, actor.centerX() - Animator.offsetX(0), ScreenConstants.centerY);
			}
			break;
		case 11:
			ActorAi.updateMode(actor);
			break;
		case 12: {
			// Type 12 is drawn at its own position by default. With render flag 2 it is drawn
			// either at its bounds' top-left (spawnParams[13] bit 4) or 30 pixels above the top of
			// linkedActors[0].
			int i = actor.posX - Animator.offsetX(0);
			int j = actor.posY - Animator.offsetY(0);
			if (actor.noTargetFlag) {
				GameState.showMenuAt(18, actor.centerX() - Animator.offsetX(0), ScreenConstants.centerY);
			}
			if (actor.hasRenderFlag(2)) {
				if ((actor.spawnParams[13] & 4) != 0) {
					i = actor.bounds[0] - Animator.offsetX(0);
					j = actor.bounds[1] - Animator.offsetY(0);
				} else {
					i = actor.linkedActors[0].posX - Animator.offsetX(0);
					j = actor.linkedActors[0].bounds[1] - 30 - Animator.offsetY(0);
				}
			}
			actor.animator.setPosition(i, j);
			actor.animator.draw();
			break;
		}
		case 32:
			actor.drawReward();
			break;
		case 56:
			actor.draw();
			break;
		case 63:
			// Type 63's mirror mode and palette are set on every draw, before the animator is
			// drawn.
			actor.currentSequence().mirrorMode = 1;
			actor.animator.palette = 2;
			actor.drawAnimator();
			break;
		case 71:
			actor.drawWithHealthBar();
			break;
		case 501:
			// Type 501 draws Animator layer 0 from the camera position.
			Animator.setView(0, GameState.cameraX, GameState.cameraY);
			Animator.drawAll(MathUtil.graphics, 0, 0, 0);
			break;
		case 506:
			MathUtil.setColor(0);
			MathUtil.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
			break;
		default:
			actor.drawAnimator();
			break;
		}
		// In modes 20 and 28, each drawn actor also has its animation scale set by cycleState.
		if (GameState.currentMode == 20 || GameState.currentMode == 28) {
			cycleState(actor);
		}
	}

	private static int priorityOf(Actor actor) {
		int priority;
		// A lower value sits nearer the head of the layer list, so it is reached earlier in the
		// walk. The order is 15 for types 500, 501 and 503, 20 for types 2, 3, 4, 57 and 88, 30
		// for timers, 100 for the player, 200 for shots and non-enemies, 300 for enemies, 301 for
		// type -3, and 899 or 900 for type 17.
		switch (actor.actorType) {
		case 0:
			priority = 100;
			break;
		case -8:
		case -2:
			priority = 200;
			break;
		case 17:
			// Type 17 ranks 900 only when spawnParams[10] is 0 and render flag 1 is set. Otherwise
			// it ranks 899, just below.
			if (actor.spawnParams[10] == 0 && actor.hasRenderFlag(1)) {
				priority = 900;
			} else {
				priority = 899;
			}
			break;
		case -3:
			priority = 301;
			break;
		case 8:
			priority = 30;
			break;
		case 2:
		case 3:
		case 4:
		case 57:
		case 88:
			priority = 20;
			break;
		case 500:
		case 501:
		case 503:
			priority = 15;
			break;
		default:
			if (actor.isEnemy()) {
				priority = 300;
			} else {
				priority = 200;
			}
			break;
		}
		return priority;
	}

	static Actor obtainSprite(int actorType, int p1, int p2, int p3, int p4, int p5, int p6, SpriteFrames frames) {
		int i = 0;
		boolean flag = (actorType == 32);
		// Type 32 uses pool 0. Any other type uses pool -actorType, so those types must be 0 or
		// negative; type -8, for example, uses pool 8.
		i = flag ? 0 : -actorType;
		if (Actor.layerTable[i] == null) {
			if (flag) {
				Actor.layerTable[0] = new Actor[10];
			} else {
				Actor.layerTable[i] = new Actor[10];
			}
		}
		Actor actor = null;
		int count = 0;
		// The scan counts occupied entries until it finds the first dead actor, which becomes the
		// one to reuse.
		for (int j = 0; j < 10; j++) {
			if (Actor.layerTable[i][j] != null) {
				count++;
				if (Actor.layerTable[i][j].isDead()) {
					actor = Actor.layerTable[i][j];
					break;
				}
			}
		}
		if (actor == null) {
			// A new actor is stored at index count, which assumes the pool fills from index 0
			// without gaps. When all ten entries are live, the new actor is returned without being
			// pooled.
			if (count < 10) {
				Actor newActor = Actor.spawnWith(actorType, 3, new int[]{p1, p2, p3, p4, p5, p6}, frames);
				Actor.layerTable[i][count] = newActor;
				return newActor;
			}
			Actor newActor = Actor.spawnWith(actorType, 3, new int[]{p1, p2, p3, p4, p5, p6}, frames);
			return newActor;
		}
		// A reused actor is unlinked, its first six spawn parameters are overwritten in place, and
		// it is reinitialised. It is then inserted into the layer-3 list by priority.
		EntityUtil.unlinkEntity(actor);
		int[] params = actor.spawnParams;
		params[0] = p1;
		params[1] = p2;
		params[2] = p3;
		params[3] = p4;
		params[4] = p5;
		params[5] = p6;
		actor.initActor(actorType, params, frames, false);
		insertByPriority(actor, 3);
		return actor;
	}

	// Marks the actor as defeated and applies the type-specific rewards.
	public static void handleDefeat(Actor actor) {
		// Releasing attackRange when it names this actor lets buildActiveList show indicators for
		// any actor again.
		if (Actor.attackRange == actor.actorId) {
			Actor.attackRange = 0;
		}
		actor.addStateFlag(4096);
		actor.addStateFlag(1024);
		switch (actor.actorType) {
		case 11:
			if (actor.hasRenderFlag(8)) {
				actor.spawnEffectAt(70, 0);
			}
			actor.setNextAnimFrame(11);
			actor.collectBonus();
			GameState.showInfo(10);
			return;
		case 29:
			actor.collectBonus();
			return;
		case 45:
			// Type 45 gives its bonus unless its frame index is 4 or 2. The info message is shown
			// in either case.
			if (actor.getFrameIndex() != 4 && actor.getFrameIndex() != 2)
				actor.collectBonus();
			GameState.showInfo(10);
			return;
		case 54:
			// Type 54 gives a bonus only when spawnParams[3] is 1.
			if (actor.spawnParams[3] == 1) {
				actor.collectBonus();
				return;
			}
			break;
		case 59:
			actor.collectBonus();
			return;
		case 63:
			if (actor.hasRenderFlag(8)) {
				actor.spawnEffectAt(70, 0);
			}
			actor.setNextAnimFrame(21);
			actor.collectBonus();
			GameState.showInfo(10);
			return;
		case 71:
			actor.setNextAnimFrame(11);
			actor.spawnReward(45);
			// Type 71 adds 10 directly to the player's counters[10], besides spawning reward 45
			// and dropping an item.
			GameState.player.counters[10] += 10;
			actor.dropItem();
			GameState.showInfo(10);
			break;
		case 89:
			if (actor.hasRenderFlag(8)) {
				actor.spawnEffectAt(70, 0);
			}
			actor.setNextAnimFrame(13);
			actor.collectBonus();
			GameState.showInfo(10);
			return;
		case 90:
			actor.collectBonus();
			GameState.showInfo(10);
			return;
		default:
			break;
		}
	}

	// Adjusts a counter on the actor, scaling negative changes for the player by the speed table.
	public static void addStat(Actor actor, int adj) {
		// While freezePlayer is set, changes to any type-0 actor are ignored.
		if (GameState.freezePlayer && actor.actorType == 0)
			return;
		int index = TileUtil.getTileAOuter(actor.actorType, 9);
		if (actor == Actor.player) {
			if (adj < 0) {
				// counters[34] records the frame of the player's last negative change.
				actor.counters[34] = GameState.frameNum;
				int saved = adj;
				// The loss is scaled by staminaSteps[modeIndex] / 256. For example, -400 with a
				// step of 512 becomes -800.
				adj = (adj * Actor.staminaSteps[Actor.modeIndex]) >> 8;
				// When scaling pushes a loss below 640 to 640 or more, the loss is capped at the
				// smaller of its original size and 560. For example, -400 scaled to -800 becomes
				// -400 again, and -600 scaled to -1200 becomes -560.
				if (adj <= -640 && saved > -640) {
					adj = -MathUtil.minInt(-saved, 560);
				}
			}
			actor.counters[index] += adj;
			// Only a change to the player sets GameState.dirty.
			GameState.dirty = true;
			return;
		}
		actor.counters[index] += adj;
	}

	// Moves the actor back to its previous x position when it is not at an edge.
	public static void settleSprite(Actor actor) {
		boolean supported = actor.isAtEdge();
		if (supported)
			return;
		// The x position is restored from anchorX2, which holds the x recorded at the start of
		// applyVelocity, and horizontal acceleration is cleared first.
		actor.clearAccelX();
		actor.setX(actor.anchorX2);
		actor.tryMove(106);
	}

	// Returns the pixel offset from the sprite's bounding-box bottom (facingDir >= 0) or top (facingDir < 0)
	// to the nearest solid tile surface, following slope geometry.
	public static int findGroundOffset(Actor actor) {
		actor.updateBounds();
		int yPos = 0;
		// When globalFacing is negative, top and bottom swap roles: the probe starts just above
		// the top edge and the body reference is the bottom edge.
		int boundY = (Actor.globalFacing >= 0) ? actor.bounds[1] : actor.bounds[3];
		int checkY = (Actor.globalFacing >= 0) ? actor.bounds[3] + 1 : actor.bounds[1] - 1;
		// isInvulnerable starts true whenever there is a vertical step. The slope cases below may
		// set it again or clear it.
		Actor.isInvulnerable = (actor.distanceCheck != 0);
		// Tiles are 20 pixels wide, so this is the tile column under the actor's x position.
		int cx = actor.posX / 20;
		int t0 = GeometryUtil.lookupRatio(cx, boundY / 20);
		int t1 = GeometryUtil.lookupRatio(cx, (boundY / 20) + 1);
		int t2 = GeometryUtil.lookupRatio(cx, checkY / 20);
		int t3 = GeometryUtil.lookupRatio(cx, (checkY / 20) + ((Actor.globalFacing >= 0) ? -1 : 1));
		int t4 = GeometryUtil.lookupRatio(cx - 1, checkY / 20);
		int t5 = GeometryUtil.lookupRatio(cx + 1, checkY / 20);
		if (actor == GameState.player) {
			Actor.tileAbove = t0;
			Actor.tileBelow = t2;
			Actor.tileLeft = t4;
			Actor.tileRight = t5;
		}
		// The player in action 131072 moving against globalFacing gets no ground offset.
		if (actor == Actor.player && actor.actionId == 131072
				 && !Actor.sameSign(actor.velocityY, Actor.globalFacing)) {
			return 0;
		} else if (t2 >= 12 && t2 != 8 && t2 != 9) {
			yPos = (Actor.globalFacing >= 0) ? checkY % 20 : 19 - (checkY % 20);
			int slopeMod = t2;
			// When the tile at the body reference and the tile below it are both solid, the flag
			// is cleared. Otherwise, a solid tile one row back toward the body becomes the
			// surface, 20 pixels deeper.
			if (t0 >= 12 && t1 >= 12 && t0 != 8) {
				Actor.isInvulnerable = false;
			} else if (t3 >= 12 && t0 != 8) {
				yPos += 20;
				slopeMod = t3;
			}
			int localX = actor.posX % 20;
			// Tile 12 lowers yPos by localX and tile 13 by 20 - localX, but only while velocityY
			// is 0 or positive. For example, localX 5 gives 5 and 15.
			if (slopeMod < 14 || slopeMod > 17) {
				if (slopeMod == 12 && actor.velocityY >= 0) {
					yPos -= 20 - (20 - localX);
					Actor.isInvulnerable = true;
				} else if (slopeMod == 13 && actor.velocityY >= 0) {
					yPos -= 20 - localX;
					Actor.isInvulnerable = true;
				}
			} else {
				// Slopes 14 to 17 span two tiles, so slopeXAdj ranges from 0 to 39 before the
				// 148/256 scaling. For example, tile 15 at localX 10 gives 30, and (30 * 148) >> 8
				// = 17.
				int slopeXAdj = actor.posX % 20;
				if (slopeMod == 15) {
					slopeXAdj += 20;
				} else if (slopeMod == 16) {
					slopeXAdj = 40 - slopeXAdj;
				} else if (slopeMod == 17) {
					slopeXAdj = 20 - slopeXAdj;
				}
				yPos -= (slopeXAdj << 7) + (slopeXAdj << 4) + (slopeXAdj << 2) >> 8;
				Actor.isInvulnerable = true;
			}
			// The result is negated when facing is flipped, so callers can always subtract it.
			if (Actor.globalFacing < 0) {
				yPos = -yPos;
			}
		}
		return yPos;
	}

	// Core physics: resolves a fast move against the tiles along its path, then snaps the actor
	// to slopes and walls, updating onSlope, tileBelow and the side tile maxima.
	public static void moveWithCollision(Actor actor, boolean checkWallCollisions) {
		// movedFarY works out to "the absolute value of distanceCheck is at least shiftLeft8(19)",
		// the same test that movedFarX applies to spareM. A step that long is traced cell by cell,
		// because checking only the end point could skip over a solid tile.
		boolean movedFarX = Math.abs(actor.spareM) >= TileUtil.shiftLeft8(19);
		boolean movedFarY = !(actor.distanceCheck < TileUtil.shiftLeft8(19) && Math.abs(actor.distanceCheck) < TileUtil.shiftLeft8(19));
		if (movedFarX || movedFarY) {
			// The special path applies only to type 0 in action 131072 or 196608 moving toward
			// negative y fast enough. It traces from the old top edge instead of the old position.
			boolean slopeFlag = movedFarY && actor.actorType == 0 && (actor.actionId == 131072
					|| actor.actionId == 196608) && actor.distanceCheck < 0;
			int[] linePoints;
			if (slopeFlag) {
				int slopeX = actor.anchorX2 + actor.centerX() - actor.posX;
				int slopeY = (actor.distanceCheck >= 0) ? actor.anchorY2 : (actor.anchorY2 + actor.bounds[1] - actor.posY);
				linePoints = GeometryUtil.computeLinePath(slopeX, slopeY, actor.centerX(),
						(actor.velocityY >= 0) ? actor.posY : actor.bounds[1]);
			} else {
				linePoints = GeometryUtil.computeLinePath(actor.anchorX2 + actor.centerX() - actor.posX,
						actor.anchorY2, actor.centerX(), actor.posY);
			}
			// Entries 2 through linePoints[0] are packed cells, with x in the upper 16 bits and y
			// in the lower 16.
			for (int pointIndex = 2; pointIndex <= linePoints[0]; pointIndex++) {
				int gridX = linePoints[pointIndex] >> 16;
				int gridY = linePoints[pointIndex] & 0xFFFF;
				int colType = GeometryUtil.lookupRatio(gridX, gridY);
				if (colType < 12) {
					continue;
				}
				int worldX = gridX * 20;
				int worldY = gridY * 20;
				int newX;
				int newY;
				// An action-key cell snaps the actor to that cell's centre. Otherwise, moving
				// right puts the right edge at worldX + 1, and moving left puts the left edge at
				// worldX + 18.
				if (ActorAi.isActionKey(colType) && !slopeFlag) {
					newX = worldX + 10;
					newY = worldY + 10;
				} else {
					newX = (actor.spareM >= 0) ? (worldX + 1 + (actor.posX - actor.bounds[2]))
							: (worldX + 20 - 2 + (actor.posX - actor.bounds[0]));
					if (slopeFlag) {
						newY = (actor.distanceCheck >= 0) ? (worldY + 1 + (actor.posY - actor.bounds[3]))
								: (worldY + 20 - 2 + (actor.posY - actor.bounds[1]));
					} else {
						newY = worldY + 1 + (actor.posY - actor.bounds[3]);
					}
				}
				// Only an axis that moved far is corrected, and the loop stops at the first solid
				// cell on the path.
				if (movedFarX) {
					actor.setX(newX);
				}
				if (movedFarY) {
					actor.setY(newY);
				}
				break;
			}
			actor.updateBounds();
		}
		int groundOffset = findGroundOffset(actor);
		int leftBound = actor.bounds[0] - 1;
		int rightBound = actor.bounds[2] + 1;
		int lowerBound = actor.bounds[1];
		// The side probe covers the rows from the top edge down to 10 pixels above the bottom
		// edge.
		int upperBound = actor.bounds[3] - 10;
		int collLeft = 0;
		int collRight = 0;
		int leftTileRatio = 0;
		int rightTileRatio = 0;
		int roofTile = GeometryUtil.lookupRatio(actor.posX / 20, (actor.bounds[1] - 1) / 20);
		int floorTile = GeometryUtil.lookupRatio(actor.posX / 20, (actor.bounds[3] + 1) / 20);
		// After this swap, floorTile is always the tile on the side globalFacing points to.
		if (Actor.globalFacing < 0) {
			int tmp = roofTile;
			roofTile = floorTile;
			floorTile = tmp;
		}
		if (checkWallCollisions) {
			// A vertical snap happens only when findGroundOffset set the flag. A solid floor with
			// motion along globalFacing lifts the actor by groundOffset. Otherwise, a solid roof
			// other than 23 pushes it away; for example, a top edge at 45 moves by 20 - 44 % 20 =
			// 16.
			if (Actor.isInvulnerable) {
				if (floorTile >= 12 && Actor.sameSign(actor.velocityY, Actor.globalFacing)) {
					actor.posY -= groundOffset;
					if (!Actor.sameSign(actor.velocityY, Actor.globalFacing)) {
						actor.velocityY >>= 1;
					}
				} else if (roofTile >= 12 && roofTile != 23) {
					actor.posY += ((Actor.globalFacing >= 0) ? (20 - ((lowerBound - 1) % 20))
							: ((actor.bounds[3] + 1) % 20));
					if (!Actor.sameSign(actor.velocityY, Actor.globalFacing)) {
						actor.velocityY >>= 1;
					}
				}
			}
			// The bounds and probe edges are recomputed after any vertical snap, before the side
			// scan.
			actor.updateBounds();
			leftBound = actor.bounds[0] - 1;
			rightBound = actor.bounds[2] + 1;
			lowerBound = actor.bounds[1];
			upperBound = actor.bounds[3] - 10;
		}
		// Each side keeps the largest tile value it has seen. Contact is set when that value grows
		// to 12 or more and is neither an action key nor 23. For type 0, tile 20 always counts.
		// The scan stops at the first row with contact on either side.
		for (int gridRow = lowerBound / 20; gridRow <= upperBound / 20; gridRow++) {
			int leftTile = GeometryUtil.lookupRatio(leftBound / 20, gridRow);
			if (leftTile > leftTileRatio) {
				leftTileRatio = leftTile;
				if (leftTile >= 12 && !ActorAi.isActionKey(leftTileRatio) && leftTileRatio != 23) {
					collLeft = 1;
				}
			}
			if (actor.actorType == 0 && leftTile == 20) {
				collLeft = 1;
			}
			int rightTile = GeometryUtil.lookupRatio(rightBound / 20, gridRow);
			if (rightTile > rightTileRatio) {
				rightTileRatio = rightTile;
				if (rightTile >= 12 && !ActorAi.isActionKey(rightTileRatio) && rightTileRatio != 23) {
					collRight = 1;
				}
			}
			if (actor.actorType == 0 && rightTile == 20) {
				collRight = 1;
			}
			if (collLeft != 0 || collRight != 0)
				break;
		}
		// x is corrected only when exactly one side is in contact; contact on both sides or
		// neither leaves it unchanged.
		if (checkWallCollisions && collLeft != collRight) {
			if (actor.velocityX <= 0) {
				if (collLeft != 0) {
					// A left contact pushes right to the next tile boundary. For example,
					// leftBound 43 gives +16, which puts the left edge at 60.
					actor.posX += 20 - ((leftBound + 20) % 20) - 1;
					int newGroundOffset = findGroundOffset(actor);
					if (Actor.isInvulnerable && floorTile >= 12) {
						actor.posY -= newGroundOffset;
					}
				} else {
					// A right contact pushes left by rightBound % 20. For example, rightBound 65
					// moves 5 pixels and leaves the right edge at 59. The ground offset is then
					// measured again.
					actor.posX -= rightBound % 20;
					int newGroundOffset = findGroundOffset(actor);
					if (Actor.isInvulnerable && floorTile >= 12) {
						actor.posY -= newGroundOffset;
					}
				}
			} else if (collRight != 0) {
				actor.posX -= rightBound % 20;
				int newGroundOffset = findGroundOffset(actor);
				if (Actor.isInvulnerable && floorTile >= 12) {
					actor.posY -= newGroundOffset;
				}
			} else {
				actor.posX += 20 - ((leftBound + 20) % 20) - 1;
				int newGroundOffset = findGroundOffset(actor);
				if (Actor.isInvulnerable && floorTile >= 12) {
					actor.posY -= newGroundOffset;
				}
			}
		}
		actor.updateBounds();
		if (actor == GameState.player) {
			// Only the player's floor tile and its largest side tile values are cached for use by
			// other code.
			Actor.tileBelow = floorTile;
			Actor.spareA = leftTileRatio;
			Actor.spareB = rightTileRatio;
		}
	}

	// Computes the camera target around the player and nearby actors and moves the camera toward it.
	public static void followCamera(int scrollSpeed) {
		Actor player = GameState.player;
		// Nothing happens until a focus entity exists.
		if (GameState.focusEntity != null) {
			int i = 0;
			boolean facingLeft = player.facingLeft();
			int newCameraX;
			// In action state 27 the base x centres the player; otherwise the player is offset by
			// cardY or cardX depending on facing. In state 40 the player sits a quarter of the way
			// down the screen, otherwise three quarters.
			if (player.actionState == 27) {
				newCameraX = player.posX - (MathUtil.getScreenWidth() >> 1);
			} else {
				newCameraX = player.posX - (facingLeft ? ScreenConstants.cardY : ScreenConstants.cardX);
			}
			int newCameraY;
			if (player.actionState == 40) {
				newCameraY = player.posY - ((MathUtil.getScreenHeight() * 1) / 4);
			} else {
				newCameraY = player.posY - ((MathUtil.getScreenHeight() * 3) / 4);
			}
			// If the player's x changed since the last call, the speed i comes from addCapped with
			// 1, or with 3 for fast motion or when extraFlag is set. An unchanged x sets i to 12.
			if (GameState.transitionH != player.posX) {
				int step = 1;
				if (Math.abs(player.velocityX) > 2048 || Actor.extraFlag) {
					step = 3;
				}
				i = ActorAi.addCapped(step);
			} else {
				i = 12;
			}
			// Outside action 524288, state 17 centres the player horizontally. State 206 places
			// the player at three quarters or one quarter of the width, depending on the sign of
			// velocityX.
			switch (player.actionId) {
			case 524288:
				break;
			default:
				switch (player.actionState) {
				case 17:
					newCameraX = player.posX - (MathUtil.getScreenWidth() >> 1);
					break;
				case 206:
					newCameraX = player.posX
							- ((Actor.player.velocityX < 0) ? ((MathUtil.getScreenWidth() * 3) / 4)
									: ((MathUtil.getScreenWidth() * 1) / 4));
					break;
				default:
					break;
				}
				break;
			}
			// extraFlag is used once and cleared on every call.
			Actor.extraFlag = false;
			Actor leftNear = null;
			Actor leftFar = null;
			Actor rightNear = null;
			Actor rightFar = null;
			Actor target = null;
			// viewRect is the current camera, and scratchRect2 is the proposed one.
			Actor.viewRect[0] = GameState.cameraX;
			Actor.viewRect[1] = GameState.cameraY;
			Actor.viewRect[2] = GameState.cameraX + ScreenConstants.screenWidth;
			Actor.viewRect[3] = GameState.cameraY + ScreenConstants.screenHeight;
			Actor.scratchRect2[0] = newCameraX;
			Actor.scratchRect2[1] = newCameraY;
			Actor.scratchRect2[2] = newCameraX + ScreenConstants.screenWidth;
			Actor.scratchRect2[3] = newCameraY + ScreenConstants.screenHeight;
			int k = 0;
			while (k < Actor.actorsList.length) {
				Actor actor = Actor.actorsList[k];
				if (actor == null)
					break;
				// Only heavy, collidable enemies from actorsList affect framing.
				boolean flag = actor.isHeavyEnemy() && actor.isCollidable();
				if (flag) {
					actor.updateBounds();
					// scratchRect2's x range is recomputed for each enemy so the player sits on
					// the far side: three quarters across when the enemy is to the left, one
					// quarter when it is to the right. The last value is kept for the checks
					// further down.
					if (actor.posX < Actor.player.posX) {
						Actor.scratchRect2[0] = (player.posX - ((MathUtil.getScreenWidth() * 3) / 4));
					} else {
						Actor.scratchRect2[0] = (player.posX - ((MathUtil.getScreenWidth() * 1) / 4));
					}
					Actor.scratchRect2[2] = Actor.scratchRect2[0] + ScreenConstants.screenWidth;
					flag = TileUtil.rectsIntersect(Actor.viewRect, actor.bounds);
					boolean flag2 = TileUtil.rectsIntersect(Actor.scratchRect2, actor.bounds);
					// Enemies count only within 100 pixels vertically of the player, except type
					// 56, which counts at any height.
					if ((flag || flag2)
							&& (Math.abs(actor.posY - player.posY) < 100 || actor.actorType == 56)) {
						// For each side, near is the enemy with the closest inner edge and far is
						// the one with the most distant outer edge.
						if (actor.posX > player.posX) {
							if (rightNear == null || rightNear.bounds[0] > actor.bounds[0]) {
								rightNear = actor;
							}
							if (rightFar == null || rightFar.bounds[2] < actor.bounds[2]) {
								rightFar = actor;
							}
						} else {
							if (leftNear == null || leftNear.bounds[2] < actor.bounds[2]) {
								leftNear = actor;
							}
							if (leftFar == null || leftFar.bounds[0] > actor.bounds[0]) {
								leftFar = actor;
							}
						}
					}
				}
				k++;
			}
			target = null;
			// When enemies are on one side only, that side's far enemy becomes the target. With no
			// enemies at all, target stays null.
			if (rightFar == null) {
				target = leftFar;
			} else if (leftFar == null) {
				target = rightFar;
			}
			if (rightNear != null && leftNear != null) {
				// With enemies on both sides, the first question is whether the gap between the
				// inner edges, widened by 10 on each side, fits the screen. For example, edges 300
				// and 100 give 310 - 90 = 220, which fits a width of 240.
				if (rightNear.bounds[0] + 10 - (leftNear.bounds[2] - 10) <= ScreenConstants.screenWidth) {
					target = null;
					if (TileUtil.rectsIntersect(Actor.viewRect, rightNear.bounds)
							&& TileUtil.rectsIntersect(Actor.viewRect, leftNear.bounds)) {
						newCameraX = GameState.cameraX;
					} else if (TileUtil.rectsIntersect(Actor.scratchRect2, rightNear.bounds)
							&& TileUtil.rectsIntersect(Actor.scratchRect2, leftNear.bounds)) {
						i = ActorAi.addCapped(1);
					} else if (ScreenConstants.screenWidth - (rightNear.bounds[2] - leftNear.bounds[0]) >= 40) {
						newCameraX = player.facingRight() ? (leftNear.bounds[0] - 20)
								: (rightNear.bounds[2] + 20 - ScreenConstants.screenWidth);
						i = ActorAi.addCapped(1);
					} else {
						newCameraX = ((rightNear.bounds[0] + leftNear.bounds[2]) >> 1) - ScreenConstants.centerX;
						i = ActorAi.addCapped(1);
					}
				} else {
					// When the two sides do not fit together, the side whose near enemy is closer
					// to the player is framed, using its far enemy when there is one.
					target = (rightNear.distanceTo(player) < leftNear.distanceTo(player))
							? ((rightFar == null) ? rightNear : rightFar)
							: ((leftFar == null) ? leftNear : leftFar);
				}
			}
			if (target != null) {
				newCameraX = (target.posX > player.posX) ? (player.posX - ((MathUtil.getScreenWidth() * 1) / 4))
						: (player.posX - ((MathUtil.getScreenWidth() * 3) / 4));
				// A target within a quarter of the screen width, or any type 55, is centred
				// instead of offset.
				if (MathUtil.abs(target.posX - player.posX) < (MathUtil.getScreenWidth() >> 2)) {
					newCameraX = target.posX - ScreenConstants.centerX;
				}
				if (target.actorType == 55) {
					newCameraX = target.posX - ScreenConstants.centerX;
				}
				i = ActorAi.addCapped(1);
			}
			// The player's x is stored for the comparison on the next call.
			GameState.transitionH = player.posX;
			// In action 524288 with toggleC set, a fixed speed of 3 replaces scrollSpeed.
			if (player.actionId == 524288 && Actor.toggleC) {
				GameState.setMoveState(newCameraX, newCameraY, i, 3, 0);
			} else {
				GameState.setMoveState(newCameraX, newCameraY, i, scrollSpeed, 0);
			}
		}
	}

	// Resets per-frame state flags.
	static void resetFrameFlags() {
		Actor.flagG = false;
		Actor.skipLogic = false;
		Actor.frozen = false;
		// cooldownA drops by one per call and stops at zero.
		if ((Actor.cooldownA > 0))
			Actor.cooldownA--;
		// Bits set on the previous frame but not this one count as released. For example, itemMask
		// 0110 and itemBits 0100 release 0010.
		if ((Actor.itemMask & ~Actor.itemBits) != 0 ) {
			int released = Actor.itemMask & ~Actor.itemBits;
			Actor.player.applyStateBits(released);
		}
		// The current bits become the previous ones and itemBits is emptied, so this must run once
		// per frame after that frame's bits are collected.
		Actor.itemMask = Actor.itemBits;
		Actor.itemBits = 0;
	}

	// Checks whether the actor may perform the given action in its current state.
	static boolean handleCommand(Actor subj, int source, int action) {
		int curState = subj.actionId;
		int sub = subj.actionState;
		switch (action) {
		case 1:
			if (Actor.flagG)
				return false;
			break;
		// Actions 6 and 205 require cooldownA to be zero or less, a state other than 15 or 16, at
		// least twice frameRate frames since counters[32] (or counters[32] still 0), and an action
		// id other than 327680. On success the top render bit is cleared and the state check below
		// still applies.
		case 6:
		case 205:
			if (Actor.cooldownA <= 0 && (subj.actionState != 15 && subj.actionState != 16)
					&& ((GameState.frameNum - subj.counters[32] >= (ScreenConstants.frameRate * 2))
							|| subj.counters[32] == 0)
					&& subj.actionId != 327680) {
				subj.clearRenderFlag(Integer.MIN_VALUE);
				break;
			}
			return false;
		// Actions 7 and 8 are answered directly and skip the state check below.
		case 7:
			return subj.actionId == 65536 || subj.actionId == 131072 || subj.actionId == 196608;
		case 8:
			return subj.hasRenderFlag(1) && Actor.nearestTarget != null;
		default:
			break;
		}
		switch (curState) {
		// In action 458752, only state 701 accepts anything, and then only action 702.
		case 458752:
			switch (sub) {
			case 701:
				return action == 702;
			default:
				return false;
			}
		default:
			// In any other action, every command is accepted; state 5 first centres the actor.
			switch (sub) {
			case 5:
				subj.centerOn(true, false);
				break;
			default:
				break;
			}
			return true;
		}
	}

	// Main action state machine: runs enter/exit logic for player states.
	static void runStateMachine(Actor spr, int state, int mode) {
		int i = 0;
		// Both fields are reset on every call, before any state logic runs.
		Actor.hasOverride = false;
		Actor.prevTarget = null;
		switch (state) {
		case 131072:
			// Entering action 131072 sets vertical acceleration to globalFacing, halved when flag
			// 4 is set, and resets counter B.
			i = (ActorAi.hasFlag(4)) ? 1 : 0;
			spr.setAccel(spr.accelX, i != 0 ? (Actor.globalFacing >> 1) : Actor.globalFacing);
			spr.setCounterB(0);
			break;
		default:
			break;
		}
		// While the actor's action is 131072, only its sub-states are handled here, and the
		// general state switch below is never reached.
		switch (spr.actionId) {
		case 131072:
			i = 0;
			switch (spr.actionState) {
			case 204:
			case 202:
				spr.setAnimWithDir2(7, 203);
				break;
			case 203:
				spr.setAnimId(7);
				break;
			// The hit in state 205 applies the event velocity, a cooldown of 5 and the damage from
			// evArg1. When health reaches 0 or less, the actor moves to (458752, 701), where only
			// action 702 is accepted.
			case 205:
				if (spr.actionState == 24)
					break;
				spr.setAccel(0, spr.accelY);
				if (spr.actionState != 37)
					spr.forceAnimWith(2, 202);
				spr.setVelocity(Actor.evArg2, Actor.evArg3);
				Actor.cooldownA = 5;
				addStat(spr, -Actor.evArg1);
				if (spr.getHealth() <= 0) {
					spr.tryMoveTo(458752, 701);
				}
				EntityUtil.createEntity(-6, 0, 0).actionId = 6;
				GameState.showInfo(15);
				break;
			default:
				break;
			}
			return;
		case 524288:
			spr.enterState();
			return;
		default:
			break;
		}
		switch (spr.actionState) {
		case 0:
			spr.clearMotion();
			spr.setAnimId(0);
			return;
		// The right key wins over the left key. The walking speed is 1024 when flag 4 is set,
		// otherwise 2048.
		case 1:
			if (Actor.rightKey)
				spr.faceRight();
			else if (Actor.leftKey)
				spr.faceLeft();
			i = 0;
			int speed = (ActorAi.hasFlag(4)) ? 1024 : 2048;
			spr.setAccel(0, 0);
			spr.setAnimId(126);
			spr.moveBy(speed, 0);
			return;
		case 2:
			spr.setAnimWithDir2(0, 0);
			return;
		case 3:
			spr.clearMotion();
			spr.aimWeapon(16, 0);
			spr.fireAt(0, 16);
			spr.counters[40] = 0;
			// frameCounter also rises here, besides performAction's per-frame increment. After it
			// passes 8, tryMove(0) is called.
			spr.frameCounter++;
			if (spr.frameCounter > 8) {
				spr.tryMove(0);
			}
			GameState.showInfo(13);
			return;
		case 4:
			if (spr.getFrameIndex() == 81)
				GameState.showInfo(15);
			spr.clearMotion();
			spr.setAnimWithDir2(8, 0);
			return;
		// This is the same damage and death path as state 205, without knockback or cooldown.
		case 6:
			if (spr.actionState == 24)
				return;
			i = 0;
			spr.forceAnimWith(2, 0);
			spr.clearMotion();
			addStat(spr, -Actor.evArg1);
			if (spr.getHealth() <= 0) {
				spr.tryMoveTo(458752, 701);
			}
			GameState.showInfo(15);
			return;
		case 7:
			spr.setAnimId(126);
			return;
		case 8:
			return;
		case 11:
			spr.clearMotion();
			return;
		case 14:
			spr.clearMotion();
			spr.setAnimId(0);
			return;
		case 25:
			spr.chaseTarget(Actor.nearestTarget);
			spr.clearMotion();
			Actor.queuedAction = 91;
			spr.setAnimWithDir2(Actor.queuedAction, 0);
			return;
		case 34:
			spr.animator.play(165, -1);
			GameState.showInfo(17);
			return;
		case 35:
			spr.setAnimWithDir2(163, 0);
			break;
		case 37:
			spr.setAnimId(164);
			GameState.showInfo(17);
			return;
		case 38:
			spr.setAnimWithDir2(166, 0);
			GameState.showInfo(16);
			return;
		case 39:
			spr.setAnimWithDir2(94, 0);
			return;
		case 44:
			if (spr.actionState == 24)
				return;
			spr.forceAnimWith(83, 0);
			// Knockback pushes opposite to facing: 2048 when facing left, -2048 otherwise.
			spr.velocityX = (spr.facingLeft()) ? 2048 : -2048;
			addStat(spr, -Actor.evArg1);
			if (spr.getHealth() <= 0) {
				spr.tryMoveTo(458752, 701);
			}
			GameState.showInfo(15);
			return;
		case 701:
			// The cooldown is cleared on the way to the death animation.
			Actor.cooldownA = 0;
			ActorAi.tryEnableHold();
			spr.clearMotion();
			spr.setAnimWithDir2(3, 702);
			return;
		case 702:
			spr.setAnimId(4);
			// The follow-up death state queues game state 27.
			GameState.queueState(27);
			return;
		case 703:
			Actor.cooldownA = 0;
			spr.setAnimId(112);
			// A zero vertical velocity is replaced with 768, and acceleration is set to 768, so
			// the actor always starts moving toward positive y.
			if (spr.velocityY == 0)
				spr.velocityY = 768;
			spr.setAccel(0, 768);
			return;
		case 706:
			spr.dropItem();
			return;
		default:
			break;
		}
	}
}
