public final class EntityUtil {
	/**
	 * Joins the actor's neighbours in both doubly linked chains (nextActor/prevActor and
	 * nextTail/prevTail) to each other, then zeroes its per-run state.
	 */
	static void unlinkEntity(Actor actor) {
		Actor next = actor.nextActor;
		Actor prev = actor.prevActor;
		// The locals still hold the old links, so the actor's own links can be cleared before its
		// neighbours are rewired.
		actor.nextActor = null;
		actor.prevActor = null;
		if (prev != null) {
			prev.nextActor = next;
		}
		if (next != null) {
			next.prevActor = prev;
		}
		Actor nextTail = actor.nextTail;
		Actor prevTail = actor.prevTail;
		actor.nextTail = null;
		actor.prevTail = null;
		if (prevTail != null) {
			prevTail.nextTail = nextTail;
		}
		if (nextTail != null) {
			nextTail.prevTail = prevTail;
		}
		actor.zOrder = 0;
		actor.clearRuntimeState();
		actor.hitCount = 0;
		actor.frameCounter = 0;
		actor.stepIndex = 0;
		actor.pendingCount = 0;
		actor.sequenceId = 0;
		actor.actionState = 0;
		actor.actionId = 0;
		actor.sentinel = -86065491;
		if (actor.counters != null) {
			for (int index = 0; index < actor.counters.length; index++) {
				actor.counters[index] = 0;
			}
		}
		if (actor.linkedActors != null) {
			for (int index = 0; index < actor.linkedActors.length; index++) {
				actor.linkedActors[index] = null;
			}
		}
		if (actor.animator != null) {
			actor.animator.play(-1, -1);
		}
	}

	/**
	 * While a reset is pending, this frame's input is dropped: all flags are cleared once and the
	 * request is consumed.
	 */
	public static void initGameFlags() {
		if (Actor.resetRequested) {
			Actor.resetRequested = false;
			resetGameFlags();
			return;
		}
		Actor.keyA = 7;
		Actor.keyB = 13;
		Actor.keyC = 15;
		Actor.keyD = 9;
		Actor.keyE = 1;
		Actor.keyF = 2;
		// Each flag reads its assigned key code or a fixed alternate code, so either key works.
		Actor.moveLeftHeld = MathUtil.isKeyHeld(Actor.keyE) || MathUtil.isKeyHeld(8);
		Actor.moveRightHeld = MathUtil.isKeyHeld(Actor.keyF) || MathUtil.isKeyHeld(14);
		Actor.moveLeftPressed = MathUtil.isKeyPressed(Actor.keyE) || MathUtil.isKeyPressed(8);
		Actor.moveRightPressed = MathUtil.isKeyPressed(Actor.keyF) || MathUtil.isKeyPressed(14);
		Actor.actionGPressed = MathUtil.isKeyPressed(Actor.keyG);
		Actor.actionGHeld = MathUtil.isKeyHeld(Actor.keyG);
		Actor.keyAHeld = MathUtil.isKeyHeld(Actor.keyA);
		Actor.keyDHeld = MathUtil.isKeyHeld(Actor.keyD);
		// Also counts as pressed when codes 3 and 1 are pressed together.
		Actor.keyAPressed = MathUtil.isKeyPressed(Actor.keyA) || (MathUtil.isKeyPressed(3) && MathUtil.isKeyPressed(1));
		Actor.keyDPressed = MathUtil.isKeyPressed(Actor.keyD) || (MathUtil.isKeyPressed(4) && MathUtil.isKeyPressed(1));
		Actor.upPressed = MathUtil.isKeyPressed(3) || MathUtil.isKeyPressed(10);
		Actor.downPressed = MathUtil.isKeyPressed(4) || MathUtil.isKeyPressed(12);
		Actor.upHeld = MathUtil.isKeyHeld(3) || MathUtil.isKeyHeld(10);
		Actor.downHeld = MathUtil.isKeyHeld(4) || MathUtil.isKeyHeld(12);
		Actor.actionTapped = MathUtil.isKeyReleased(5) || MathUtil.isKeyReleased(11);
		Actor.actionHeld = MathUtil.isKeyHeld(5) || MathUtil.isKeyHeld(11);
		Actor.actionPressed = MathUtil.isKeyPressed(5) || MathUtil.isKeyPressed(11);
		Actor.keyBPressed = MathUtil.isKeyPressed(Actor.keyB) || (MathUtil.isKeyPressed(3) && MathUtil.isKeyPressed(2));
		Actor.keyCPressed = MathUtil.isKeyPressed(Actor.keyC) || (MathUtil.isKeyPressed(4) && MathUtil.isKeyPressed(2));
		Actor.keyBHeld = MathUtil.isKeyHeld(Actor.keyB);
		Actor.keyCHeld = MathUtil.isKeyHeld(Actor.keyC);
		Actor.specialPressed = MathUtil.isKeyPressed(16) || MathUtil.isKeyHeld(16);
	}

	/**
	 * The next link is saved before the body because removeFromLists can unlink the current actor.
	 */
	static void updateEntities() {
		Actor actor = Actor.actorsByLayer[3];
		Object unused = null;
		Actor next;
		for (; actor != null; actor = next) {
			next = actor.nextActor;
			if (actor.isInsideView()) {
				actor.advance();
			}
			// Other types stay only while flag 16384 keeps being set: it is cleared here, and an
			// actor found without it is marked 4096 and removed. Types -13 and -7 leave only once
			// already marked 4096.
			if (actor.actorType != -13 && actor.actorType != -7) {
				if (actor.hasStateFlag(16384)) {
					actor.clearStateFlag(16384);
				} else {
					actor.addStateFlag(4096);
					actor.removeFromLists(3);
				}
			} else if (actor.hasStateFlag(4096)) {
				actor.removeFromLists(3);
			}
		}
	}

	public static void resetGameFlags() {
		Actor.moveLeftHeld = false;
		Actor.moveRightHeld = false;
		Actor.moveLeftPressed = false;
		Actor.moveRightPressed = false;
		Actor.actionGPressed = false;
		Actor.actionGHeld = false;
		Actor.keyAHeld = false;
		Actor.keyDHeld = false;
		Actor.keyAPressed = false;
		Actor.keyDPressed = false;
		Actor.upPressed = false;
		Actor.downPressed = false;
		Actor.upHeld = false;
		Actor.downHeld = false;
		Actor.actionHeld = false;
		Actor.actionTapped = false;
		Actor.actionPressed = false;
		Actor.keyBPressed = false;
		Actor.keyCPressed = false;
		Actor.keyBHeld = false;
		Actor.keyCHeld = false;
		Actor.specialPressed = false;
		MathUtil.clearKeys();
	}

	public static Actor createEntity(int type, int x, int y) {
		return Actor.spawnActor(type, x, y, 0, 0, null);
	}

	/**
	 * Sends action -1 to every actor in the layer that is not marked 4096. The next link is saved
	 * first in case the action unlinks the actor. Always returns true.
	 */
	public static boolean removeEntityList(int layer) {
		Actor actor = Actor.actorsByLayer[layer];
		Object unused = null;
		Actor next;
		for (; actor != null; actor = next) {
			next = actor.nextActor;
			if (!actor.hasStateFlag(4096)) {
				SpriteUpdater.performAction(actor, -1, 0, 0);
			}
		}
		return true;
	}

	static void resetGameState() {
		GameState.resetLayers();
		GameState.activeDialog = null;
		GameState.stateCounterA = 0;
		GameState.stateCounterB = 0;
		GameState.stateCounterC = 0;
		GameState.transitionPending = false;
		GameState.timerA = 0;
		GameState.sentinel = -86065491;
		Actor.inputState = null;
		Actor.eventCounter = 0;
		GameState.resetCamera();
		Actor.spawnCounter = 0;
		Actor.flagC = true;
		Actor.flagD = false;
		Actor.flagE = false;
		Actor.flagF = false;
		Actor.maxDistance = 2048;
		Actor.emitCounter = 0;
		// Grid sprites are killed but kept in the grid; clearEntityArrays also resets them.
		for (int row = 0; row < Actor.actorGrid.length; row++) {
			if (Actor.actorGrid[row] != null) {
				for (int col = 0; col < Actor.actorGrid[row].length; col++) {
					if (Actor.actorGrid[row][col] != null) {
						SpriteUpdater.killSprite(Actor.actorGrid[row][col]);
					}
				}
			}
		}
		ActorAi.setSpeed(768);
	}

	/**
	 * Picks the first listed target whose bounds contain the player's position. The id list ends
	 * at the first -1 or at the array end. If nothing matches, targetActor is left unchanged.
	 */
	static void selectTarget() {
		for (int index = 0; index < Actor.targetIds.length && Actor.targetIds[index] != -1; index++) {
			Actor actor;
			if ((actor = SpriteUpdater.getSprite(Actor.targetIds[index])) != null
					&& TileUtil.containsPoint(GameState.playerActor.posX, GameState.playerActor.posY, actor.bounds)) {
				Actor.targetActor = actor;
				return;
			}
		}
	}

	public static void requestReset() {
		Actor.resetRequested = true;
	}

	/**
	 * Only types 18 and 20 keep spawn data; for them spawnParams must have at least one element.
	 * The array is stored by reference.
	 */
	public static Actor createEntityWithData(int type, int[] spawnParams) {
		Actor actor = new Actor();
		switch (type) {
			case 18:
			case 20:
				actor.spawnValue = spawnParams[0];
				actor.spawnParams = spawnParams;
				break;
		}
		SpriteUpdater.insertByPriority(actor, 2);
		return actor;
	}

	static void clearEntityArrays() {
		for (int index = 0; index < Actor.pendingList.length; index++) {
			Actor.pendingList[index] = null;
		}
		for (int index = 0; index < Actor.actorsList.length; index++) {
			Actor.actorsList[index] = null;
		}
		Actor.itemList = null;
		Actor.player = null;
		Actor.bestRowCache = null;
		GameState.clearPending();
		GameState.pendingFrame = null;
		GameState.activeDialog = null;
		for (int row = 0; row < Actor.actorGrid.length; row++) {
			if (Actor.actorGrid[row] != null) {
				for (int col = 0; col < Actor.actorGrid[row].length; col++) {
					if (Actor.actorGrid[row][col] != null) {
						SpriteUpdater.killSprite(Actor.actorGrid[row][col]);
						Actor.actorGrid[row][col].reset();
					}
				}
			}
		}
	}

	/**
	 * Collects layer-1 actors that overlap the target's bounds, plus every actor of type 500, 501
	 * or 0, and ends the list with null. targetActor must be set, and allActors needs room for one
	 * entry past the last match.
	 */
	static void collectVisibleEntities() {
		int count = 0;
		for (Actor actor = Actor.actorsByLayer[1]; actor != null; actor = actor.nextActor) {
			if (TileUtil.rectsIntersect(Actor.targetActor.bounds, actor.updateBounds()) || actor.actorType == 501
					|| actor.actorType == 500 || actor.actorType == 0) {
				Actor.allActors[count] = actor;
				count++;
			}
		}
		Actor.allActors[count] = null;
	}

	static void resetAll() {
		resetGameState();
		clearEntityArrays();
		GameState.frameTick = 0;
		for (int index = 0; index < Actor.scratchCounters.length; index++) {
			Actor.scratchCounters[index] = 0;
		}
	}
}
