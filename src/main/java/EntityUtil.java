/**
 * Keeps actors in two independent doubly linked chains (nextActor/prevActor and
 * nextTail/prevTail), with the chain heads held in Actor.actorsByLayer and Actor.layerTable. It
 * also copies key state from MathUtil into static Actor input flags, and it resets shared game
 * state. initGameFlags reads the keys on each call unless requestReset has set Actor.paused. If
 * paused is set, that call clears the flag, runs resetGameFlags and skips reading. resetAll calls
 * resetGameState, then clearEntityArrays, then zeroes the frame number and stateTable.
 */
public final class EntityUtil {
	/**
	 * Splices the actor out of both chains by joining its neighbours to each other, then zeroes
	 * its per-actor state so the object can be reused.
	 */
	static void unlinkEntity(Actor actor) {
		// Both neighbours are read before the actor's own links are nulled; after that they could
		// no longer be reached.
		Actor next = actor.nextActor;
		Actor prev = actor.prevActor;
		actor.nextActor = null;
		actor.prevActor = null;
		if (prev != null) {
			prev.nextActor = next;
		}
		if (next != null) {
			next.prevActor = prev;
		}
		// Same splice for the second chain, which is handled apart from the first.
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
		actor.clearMotion();
		actor.randomPhase = 0;
		actor.chargeTimer = 0;
		actor.tickCounter = 0;
		actor.frameCounter = 0;
		actor.sequenceId = 0;
		actor.actionState = 0;
		actor.actionId = 0;
		actor.pendingSeq = -86065491;
		// counters and linkedActors may be null; the arrays are kept and only their contents
		// cleared, so their lengths stay the same.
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

	public static void initGameFlags() {
		if (Actor.paused) {
			Actor.paused = false;
			resetGameFlags();
			return;
		}
		// constD to constI are rewritten on every reading call before the reads below use them;
		// constJ is read but not assigned here.
		Actor.constD = 7;
		Actor.constE = 13;
		Actor.constF = 15;
		Actor.constG = 9;
		Actor.constH = 1;
		Actor.constI = 2;
		// Held flags come from isKeyHeld and one-shot flags from isKeyPressed, and each accepts
		// either of two codes; for example upKey is true when code 1 or code 8 reads held.
		Actor.upKey = MathUtil.isKeyHeld(Actor.constH) || MathUtil.isKeyHeld(8);
		Actor.downKey = MathUtil.isKeyHeld(Actor.constI) || MathUtil.isKeyHeld(14);
		Actor.cancelKey = MathUtil.isKeyPressed(Actor.constH) || MathUtil.isKeyPressed(8);
		Actor.menuKey = MathUtil.isKeyPressed(Actor.constI) || MathUtil.isKeyPressed(14);
		Actor.ultimateKey = MathUtil.isKeyPressed(Actor.constJ);
		Actor.pauseKey = MathUtil.isKeyHeld(Actor.constJ);
		Actor.upLeftKey = MathUtil.isKeyHeld(Actor.constD);
		Actor.upRightKey = MathUtil.isKeyHeld(Actor.constG);
		// dodgeKey also fires when codes 3 and 1 both read pressed; shieldKey, skillKey and
		// extraKey use the same two-key pattern with 3 or 4 paired with 1 or 2.
		Actor.dodgeKey = MathUtil.isKeyPressed(Actor.constD) || (MathUtil.isKeyPressed(3) && MathUtil.isKeyPressed(1));
		Actor.shieldKey = MathUtil.isKeyPressed(Actor.constG) || (MathUtil.isKeyPressed(4) && MathUtil.isKeyPressed(1));
		Actor.selectKey = MathUtil.isKeyPressed(3) || MathUtil.isKeyPressed(10);
		Actor.itemKey = MathUtil.isKeyPressed(4) || MathUtil.isKeyPressed(12);
		Actor.leftKey = MathUtil.isKeyHeld(3) || MathUtil.isKeyHeld(10);
		Actor.rightKey = MathUtil.isKeyHeld(4) || MathUtil.isKeyHeld(12);
		// attackKey, chargeKey and interactKey all read codes 5 and 11, split across the released,
		// held and pressed checks.
		Actor.attackKey = MathUtil.isKeyReleased(5) || MathUtil.isKeyReleased(11);
		Actor.chargeKey = MathUtil.isKeyHeld(5) || MathUtil.isKeyHeld(11);
		Actor.interactKey = MathUtil.isKeyPressed(5) || MathUtil.isKeyPressed(11);
		Actor.skillKey = MathUtil.isKeyPressed(Actor.constE) || (MathUtil.isKeyPressed(3) && MathUtil.isKeyPressed(2));
		Actor.extraKey = MathUtil.isKeyPressed(Actor.constF) || (MathUtil.isKeyPressed(4) && MathUtil.isKeyPressed(2));
		Actor.downLeftKey = MathUtil.isKeyHeld(Actor.constE);
		Actor.downRightKey = MathUtil.isKeyHeld(Actor.constF);
		Actor.guardKey = MathUtil.isKeyPressed(16) || MathUtil.isKeyHeld(16);
	}

	/**
	 * Walks the layer 3 chain. next is read first so the walk can continue after the actor is
	 * removed from the lists.
	 */
	static void updateEntities() {
		Actor actor = Actor.actorsByLayer[3];
		Object unused = null;
		Actor next;
		for (; actor != null; actor = next) {
			next = actor.nextActor;
			if (actor.isInsideView()) {
				actor.endFrame();
			}
			// For other types, an actor survives a pass only if flag 16384 was set since the last
			// pass; the pass clears that flag. Otherwise the actor is marked 4096 and removed.
			// Types -13 and -7 are removed only once already marked 4096.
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

	/**
	 * Clears each of the 22 flags that initGameFlags assigns, then clears MathUtil's key state.
	 */
	public static void resetGameFlags() {
		Actor.upKey = false;
		Actor.downKey = false;
		Actor.cancelKey = false;
		Actor.menuKey = false;
		Actor.ultimateKey = false;
		Actor.pauseKey = false;
		Actor.upLeftKey = false;
		Actor.upRightKey = false;
		Actor.dodgeKey = false;
		Actor.shieldKey = false;
		Actor.selectKey = false;
		Actor.itemKey = false;
		Actor.leftKey = false;
		Actor.rightKey = false;
		Actor.chargeKey = false;
		Actor.attackKey = false;
		Actor.interactKey = false;
		Actor.skillKey = false;
		Actor.extraKey = false;
		Actor.downLeftKey = false;
		Actor.downRightKey = false;
		Actor.guardKey = false;
		MathUtil.clearKeys();
	}

	public static Actor createEntity(int type, int x, int y) {
		return Actor.spawnTyped(type, x, y, 0, 0, null);
	}

	/**
	 * Calls performAction with -1 on every actor in the chain not marked 4096, saving next first;
	 * always returns true.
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

	/**
	 * Runs SpriteUpdater.handleDefeat on each non-null layerTable entry, skipping null rows.
	 * Unlike clearEntityArrays, it leaves the entries linked.
	 */
	static void resetGameState() {
		GameState.playCurrent();
		GameState.mapData = null;
		GameState.fadeTarget = 0;
		GameState.fadeOffset = 0;
		GameState.fadeCurrent = 0;
		GameState.inputLocked = false;
		GameState.bannerTimer = 0;
		GameState.bannerX = -86065491;
		Actor.eventSource = null;
		Actor.evArg1 = 0;
		GameState.resetMoveState();
		Actor.playCounter = 0;
		Actor.showFlag = true;
		Actor.toggleB = false;
		Actor.toggleC = false;
		Actor.toggleD = false;
		Actor.scaleFactor = 2048;
		Actor.pendingState = 0;
		for (int row = 0; row < Actor.layerTable.length; row++) {
			if (Actor.layerTable[row] != null) {
				for (int col = 0; col < Actor.layerTable[row].length; col++) {
					if (Actor.layerTable[row][col] != null) {
						SpriteUpdater.handleDefeat(Actor.layerTable[row][col]);
					}
				}
			}
		}
		ActorAi.setSpeed(768);
	}

	/**
	 * Scans idList up to the first -1 or the end. The first sprite whose bounds contain the
	 * player's position becomes targetActor; if none matches, targetActor keeps its old value.
	 */
	static void selectTarget() {
		for (int index = 0; index < Actor.idList.length && Actor.idList[index] != -1; index++) {
			Actor actor;
			if ((actor = SpriteUpdater.getSprite(Actor.idList[index])) != null
					&& TileUtil.containsPoint(GameState.player.posX, GameState.player.posY, actor.bounds)) {
				Actor.targetActor = actor;
				return;
			}
		}
	}

	public static void requestReset() {
		Actor.paused = true;
	}

	/**
	 * Only types 18 and 20 use spawnParams: element 0 becomes actorId and the same array reference
	 * is stored, so it must hold at least one element. Every type is inserted with 2.
	 */
	public static Actor createEntityWithData(int type, int[] spawnParams) {
		Actor actor = new Actor();
		switch (type) {
			case 18:
			case 20:
				actor.actorId = spawnParams[0];
				actor.spawnParams = spawnParams;
				break;
		}
		SpriteUpdater.insertByPriority(actor, 2);
		return actor;
	}

	/**
	 * Each layerTable entry gets handleDefeat before unlink, and the entries stay in the table
	 * afterwards.
	 */
	static void clearEntityArrays() {
		for (int index = 0; index < Actor.remoteActors.length; index++) {
			Actor.remoteActors[index] = null;
		}
		for (int index = 0; index < Actor.actorsList.length; index++) {
			Actor.actorsList[index] = null;
		}
		Actor.prevTarget = null;
		Actor.player = null;
		Actor.savedLinked = null;
		GameState.clearActors();
		GameState.focusEntity = null;
		GameState.mapData = null;
		for (int row = 0; row < Actor.layerTable.length; row++) {
			if (Actor.layerTable[row] != null) {
				for (int col = 0; col < Actor.layerTable[row].length; col++) {
					if (Actor.layerTable[row][col] != null) {
						SpriteUpdater.handleDefeat(Actor.layerTable[row][col]);
						Actor.layerTable[row][col].unlink();
					}
				}
			}
		}
	}

	/**
	 * Fills allActors from index 0 and writes a null after the last match, so the array needs room
	 * for the matches plus one. updateBounds runs for every actor before the type test.
	 * targetActor must be non-null whenever layer 1 has actors.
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

	/**
	 * State is reset before the arrays are cleared, so both passes of handleDefeat see the same
	 * layerTable entries.
	 */
	static void resetAll() {
		resetGameState();
		clearEntityArrays();
		GameState.frameNum = 0;
		for (int index = 0; index < Actor.stateTable.length; index++) {
			Actor.stateTable[index] = 0;
		}
	}
}
