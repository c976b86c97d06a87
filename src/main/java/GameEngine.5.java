/*
 * Manages four kinds of state: a table of sprite layers driven by per-slot request flags, a queue
 * of audio track load and unload requests, a scrolling item list with a cursor, and a timed bar
 * that triggers screen changes. It also shows wrapped text in layer 102 and stores settings and
 * progress in one 124-byte record. Slot requests are posted by setSlot, initSlots and resetSlots
 * into slotFlags and frameDelays, then carried out by processSlots. Audio requests live in
 * levelData2 and are worked through by hasPendingWork. Byte 0 of the record must equal 1, and
 * per-level, per-player bytes sit in four 20-byte blocks at 36, 56, 76 and 96, indexed by
 * level*2+player.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
	public static int level;
	public static byte[] saveData;
	public static Sprite[] layers;
	public static int currentPlayer;
	public static int currentLevel;
	static int frameDeltaMs;
	private static boolean isLoaded;
	private static boolean confirmPending;
	private static boolean canGoBack;
	private static boolean bonusUnlocked2;
	private static boolean bonusUnlocked;
	private static boolean gameOver3;
	private static boolean checkedSave;
	private static boolean fastMode;
	private static boolean hasKeyC;
	private static boolean bonusLocked;
	private static boolean backlightOn;
	private static boolean dirty3;
	private static boolean hasSaved;
	private static boolean audioEnabled;
	private static boolean needsRedraw;
	private static boolean inGame;
	private static int nextScreen;
	private static int commandIndex;
	private static int commandSub;
	private static int nextState;
	private static int fadeDirection;
	private static int barWidth;
	private static int difficulty;
	private static int lastLevel;
	private static int itemCount;
	private static int visibleCount;
	private static int keyCode;
	private static int dialogType;
	private static int dialogX;
	private static int dialogY;
	private static int introStep;
	private static int characterId;
	private static byte lastButton;
	/**
	 * Per-slot 16-bit bit mask that goes with the request in slotFlags; a stored 65535 reads back
	 * as -1 and means "release".
	 */
	private static short[] frameDelays;
	private static int[] unlockCounts;
	private static int[] menuOptsA;
	private static int[] cellFlags;
	private static int[] actorTimers;
	private static int[] progressValues;
	private static int[] actorStates;
	private static int[] actorIds;
	private static int[] activeOptions;
	/**
	 * Per-slot request byte: 1 asks for a (re)load, 2 asks for a mask update, 4 keeps the slot
	 * pending and out of resetSlots; 8, 16, 32 and 128 are load options passed to loadSprite.
	 */
	private static byte[] slotFlags;
	private static byte[] blockFlagsC;
	private static byte[] blockFlagsA;
	private static byte[] animData;
	/**
	 * Per-track audio request bits for 33 tracks: 1 or 4 asks for a load, 2 or 8 asks for an
	 * unload.
	 */
	private static byte[] levelData2;
	private static String commandNames = null;
	private static String message2;
	private static String statusText;
	private static Random random;
	private static InputStream resourceStream;

	private static void processSlots() {
		// Each updateSlot call clears bits 1 and 2 of the slot it handles, so starting the next
		// scan at that same slot still moves forward.
		for (int slot = nextActiveSlot(0); slot != -1; slot = nextActiveSlot(slot)) {
			updateSlot(slot);
		}
	}

	/**
	 * Returns true after an update request or while the hold bit is set, and false after a load or
	 * when the slot is idle.
	 */
	private static boolean updateSlot(int slot) {
		boolean result = false;

		if ((slotFlags[slot] & 1) != 0) {
			if (layers[slot] != null) {
				layers[slot].release();
				layers[slot] = null;
			}
			if (layers[slot] == null) {
				boolean flagA = (slotFlags[slot] & 0x8) != 0;
				boolean flagB = (slotFlags[slot] & 0x10) != 0;
				boolean flagC = (slotFlags[slot] & 0x20) != 0;
				boolean flagD = (slotFlags[slot] & 0x80) != 0;

				layers[slot] = loadSprite(slot, frameDelays[slot], 0, 0, flagA, flagB, flagC, flagD);
				// -8 clears only the three request bits and keeps the option bits, so getSlotMask
				// can still test option 32 later.
				slotFlags[slot] &= -8;
			}
		}
		else if ((slotFlags[slot] & 2) != 0) {
			// A mask of 0xffff releases the whole layer and empties the flags; any other mask
			// calls setFlag(k, -1) on bits present in both the layer and the request. For example,
			// request 0b101 against a layer mask of 0b011 touches bit 0 only.
			if ((frameDelays[slot] & 0xffff) == 0xffff) {
				if (layers[slot] != null) {
					layers[slot].release();
					activateSlot("/5", slot);
					layers[slot] = null;
				}

				slotFlags[slot] = 0;
			}
			else {
				int sf = getSlotMask(slot);
				for (int k = 0; k < 16; k++) {
					if ((sf & frameDelays[slot] & (1 << k)) != 0) {
						layers[slot].setFlag(k, -1);
					}
				}

				// Only the update bit is cleared here; the option bits stay.
				slotFlags[slot] &= -3;
			}

			// The mask is consumed by both update paths, so a later request starts from zero.
			frameDelays[slot] = 0;
			result = true;
		}
		else if ((slotFlags[slot] & 4) != 0) {
			result = true;
		}

		return result;
	}

	/**
	 * Posts a release (mode 1, mask 65535) for slots 0..98, skipping slot 10 and slots with bit 4
	 * or 64 set. Slots without a layer just lose any pending load.
	 */
	private static void resetSlots() {
		for (int slot = 0; slot < 99; slot++) {
			if ((slotFlags[slot] & 0x44) == 0 && slot != 10) {
				setSlot(slot, 65535, 1, 0);
			}
		}
	}

	/**
	 * Mode 0 asks for a load, mode 1 for an update. A load is skipped when the layer already
	 * exists, already covers every requested bit and already has the requested options. For
	 * example, mask 1 with options 24 does nothing if bit 0 is present and bits 8 and 16 are
	 * already set.
	 */
	private static void setSlot(int slot, int mask, int mode, int flags) {
		if (mode == 0) {
			int sf = getSlotMask(slot);
			boolean b = (~sf & mask) != 0;
			boolean b2 = (~(slotFlags[slot] & -8) & flags) != 0;

			if (layers[slot] != null && !b && !b2) {
				return;
			}
		}
		else if (mode == 1) {
			// A pending load is cancelled first; with no layer there is nothing to update.
			if ((slotFlags[slot] & 1) != 0) {
				slotFlags[slot] = 0;
			}

			if (layers[slot] == null) {
				return;
			}
		}

		// The whole byte is overwritten, so earlier option bits are replaced by flags rather than
		// merged with them.
		slotFlags[slot] = (byte) ((1 << mode) | flags);
		frameDelays[slot] = (short) mask;
	}

	/**
	 * The search starts at from itself, inclusive, and runs over 110 slots, looking for a pending
	 * load or update.
	 */
	private static int nextActiveSlot(int from) {
		for (int slot = from; slot < 110; slot++) {
			if ((slotFlags[slot] & 3) != 0) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Counts slots whose load request has not yet been handled by updateSlot.
	 */
	private static int countActiveSlots() {
		int count = 0;
		for (int i = 0; i < 110; i++) {
			if ((slotFlags[i] & 1) != 0) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Builds the layer's 16-bit mask from hasBit, and also from hasAltBit when option 32 is set; a
	 * slot with no layer gives 0.
	 */
	private static int getSlotMask(int slot) {
		if (layers[slot] == null) {
			return 0;
		}
		else {
			int mask = 0;
			for (int k = 0; k < 16; k++) {
				if (layers[slot].hasBit(k)) {
					mask |= (1 << k);
				}
				else if ((slotFlags[slot] & 32) != 0 && layers[slot].hasAltBit(k)) {
					mask |= (1 << k);
				}
			}

			return mask;
		}
	}

	/**
	 * Posts a load for every slot 0..98 with a nonzero unlockCounts entry, using a slot-specific
	 * mask and options. For example, on level 2 slots 15, 20, 23, 26, 75 and 76 request mask 2,
	 * and slots 28 and 36 request bit currentLevel.
	 */
	private static void initSlots() {
		for (int slot = 0; slot < 99; slot++) {
			if (unlockCounts[slot] != 0) {
				switch (slot) {
				case 2:
				case 3:
				case 24:
				case 25:
				case 30:
				case 48:
					setSlot(slot, 1, 0, 0);
					break;
				case 4:
				case 16:
					setSlot(slot, 1, 0, 8);
					break;
				case 9:
					setSlot(slot, 1, 0, 0);
					break;
				case 10:
					setSlot(slot, 1, 0, 24);
					break;
				case 0:
				case 29:
				case 32:
				case 39:
				case 93:
					setSlot(slot, 1, 0, 0);
					break;
				case 6:
				case 82:
					setSlot(slot, 3, 0, 24);
					break;
				case 77:
					setSlot(slot, 1, 0, 0);
					break;
				case 78:
					setSlot(slot, 1, 0, 0);
					break;
				case 28:
				case 36:
					setSlot(slot, 1 << currentLevel, 0, 24);
					break;
				case 40:
					setSlot(slot, 1, 0, 8);
					break;
				case 49:
					setSlot(slot, 1, 0, 24);
					break;
				case 19:
					setSlot(slot, 1, 0, 24);
					break;
				case 21:
					setSlot(slot, 1, 0, 24);
					break;
				case 75:
				case 76:
				case 20:
				case 23:
				case 26:
				case 15:
					if (level == 1) {
						setSlot(slot, 4, 0, 24);
					}
					else if (level == 2) {
						setSlot(slot, 2, 0, 24);
					}
					else if (level == 3) {
						setSlot(slot, 3, 0, 24);
					}
					else {
						setSlot(slot, 1, 0, 24);
					}
					break;
				case 47:
					if (level != 5) {
						setSlot(slot, 1, 0, 8);
					}
					else {
						setSlot(slot, 1, 0, 24);
					}
					break;
				case 45:
					setSlot(slot, 1, 0, 8);
					break;
				case 88:
					setSlot(slot, 1, 0, 8);
					break;
				case 52:
					if (level == 5 || level == 9) {
						setSlot(slot, 1, 0, 8);
					}
					else {
						setSlot(slot, 1, 0, 24);
					}
					break;
				default:
					setSlot(slot, 1, 0, 24);
					break;
				}
			}
		}
	}

	// Processes pending entries until one is not finished; true if another entry follows it.
	private static boolean hasPendingWork() {
		int index = nextPending(0);
		boolean done = index == -1;

		while (!done) {
			boolean flag = !processPending(index);
			// The index moves past the entry just handled even when that entry is unfinished.
			index = nextPending(index + 1);
			done = flag || index == -1;
		}

		return (index < 0) ? false : true;
	}

	/**
	 * An empty entry, an already loaded track on a load request, or an absent track on an unload
	 * request counts as finished. A load just issued returns false, so only one load happens per
	 * hasPendingWork call.
	 */
	private static boolean processPending(int slot) {
		boolean result = false;

		if (levelData2[slot] == 0) {
			return true;
		}

		if ((levelData2[slot] & 5) != 0) {
			if (AudioPlayer.isLoaded(slot)) {
				return true;
			}

			try {
				AudioPlayer.loadTrack("/3", slot);
				// The load bit is cleared only after loadTrack returns; after an exception it
				// stays set and the load is retried.
				levelData2[slot] &= ~1;
			}
			catch (Exception ex) {
				// Loading errors are ignored.
			}

			result = false;
		}
		else if ((levelData2[slot] & 10) != 0) {
			if (!AudioPlayer.isLoaded(slot)) {
				return true;
			}

			try {
				AudioPlayer.unloadTrack(slot);
			}
			catch (Exception ex) {
				// Cleanup errors are ignored.
			}

			result = true;
		}

		return result;
	}

	private static int nextPending(int from) {
		for (int i = from; i < 33; i++) {
			if (levelData2[i] != 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Counts tracks whose load bit is still set, meaning loadTrack has not yet succeeded for them.
	 */
	private static int countPending() {
		int result = 0;
		for (int i = 0; i < 33; i++) {
			if ((levelData2[i] & 1) != 0) {
				result++;
			}
		}

		return result;
	}

	/**
	 * Copies the ids into actorIds and shows nine rows. The cursor is restored from actorStates[i]
	 * when i is not negative. For example, index 11 gives a window start of 11-8=3, so rows 3..11
	 * are visible.
	 */
	private static void setList(int i, int[] array, int i2) {
		itemCount = array.length;

		for (int k = 0; k < itemCount; k++) {
			actorIds[k] = array[k];
		}

		visibleCount = 9;
		commandIndex = (i < 0) ? 0 : actorStates[i];
		commandSub = 0;

		if (commandIndex > itemCount) {
			commandIndex = 0;
		}

		if (commandIndex > visibleCount - 1) {
			commandSub = commandIndex - (visibleCount - 1);
		}
	}

	/**
	 * Ids are compared on their low 28 bits, and the top bit marks an entry as hidden. With shift,
	 * the following entries move down one place and the count drops; without shift, the entry
	 * stays but moveCursor skips it.
	 */
	private static void removeItem(int itemId, boolean shift) {
		boolean found = false;

		for (int i = 0; i < itemCount; i++) {
			if ((actorIds[i] & 268435455) == itemId) {
				actorIds[i] |= Integer.MIN_VALUE;

				if (shift) {
					found = true;
				}
			}

			if (found) {
				actorIds[i] = actorIds[i + 1];
			}
		}

		if (found) {
			itemCount--;

			if (commandIndex > itemCount) {
				commandIndex = 0;
			}

			if (commandIndex > visibleCount - 1) {
				commandSub = commandIndex - (visibleCount - 1);
			}
		}
	}

	private static void replaceItem(int match, int replacement) {
		for (int i = 0; i < itemCount; i++) {
			// The comparison includes the hidden bit, so a marked entry only matches a marked
			// value.
			if (actorIds[i] == match) {
				actorIds[i] = replacement;
				break;
			}
		}
	}

	private static void moveCursor() {
		int op;

		// Codes 1 or 8 move up and 2 or 14 move down; each loop repeats until it lands on an
		// unmarked entry.
		if ((op = lastHeldKey()) == 1 || op == 8) {
			playSound(23);

			do {
				if (--commandIndex < commandSub) {
					commandSub--;
				}

				if (commandIndex < 0) {
					// Wrapping to the bottom places the window at its end. For example, 15 items
					// in 9 rows gives commandSub 6.
					commandIndex = itemCount - 1;
					commandSub = (0 > (itemCount - visibleCount)) ? 0 : (itemCount - visibleCount);
				}
			} while ((actorIds[commandIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

			needsRedraw = true;
		}

		if (op == 2 || op == 14) {
			playSound(23);

			do {
				if (++commandIndex > commandSub + visibleCount - 1) {
					commandSub++;
				}

				if (commandIndex == itemCount) {
					commandIndex = 0;
					commandSub = 0;
				}
			} while ((actorIds[commandIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

			needsRedraw = true;
		}
	}

	/**
	 * A pending nextState forces a shrink first. The width moves by frame time and is clamped to
	 * 0..300, so with 50 ms frames a full bar takes six frames to empty. Returns true when a grow
	 * or shrink finishes.
	 */
	private static boolean updateFade(boolean arg) {
		if (nextState != 0 && fadeDirection == 0) {
			fadeDirection = -1;
		}

		if (fadeDirection > 0) {
			barWidth += frameDeltaMs;
			needsRedraw = true;

			if (barWidth > 300) {
				barWidth = 300;
				fadeDirection = 0;
				return true;
			}
		}
		else if (fadeDirection < 0) {
			barWidth -= frameDeltaMs;
			needsRedraw = true;

			if (barWidth <= 0) {
				barWidth = 0;
				fadeDirection = 0;

				// At empty width, state 4 switches to nextScreen, state 1 switches to level 4, and
				// states 2 and 3 set confirmPending and start growing again.
				if (nextState == 4) {
					setLevel(nextScreen);
				}
				else if (nextState == 1) {
					setLevel(4);
				}
				else if (nextState == 2) {
					confirmPending = true;
					fadeDirection = 1;
				}
				else if (nextState == 3) {
					confirmPending = false;
					fadeDirection = 1;
				}

				nextState = 0;
				return true;
			}
		}

		return false;
	}

	/**
	 * Acts on the request at once instead of waiting for the bar to run out. States 2 and 3 run
	 * even with a negative screen. Returns true only when a level switch happened. nextState is
	 * cleared at the end, so updateFade does not repeat the request.
	 */
	private static boolean startTransition(int state, int screen, int[] data) {
		boolean result = false;

		activeOptions = data;
		nextScreen = screen;
		nextState = state;

		if (nextState != 0 && nextScreen >= 0 || nextState == 2 || nextState == 3) {
			if (nextState == 4) {
				setLevel(nextScreen);
				nextScreen = -1;
				result = true;
			}
			else if (nextState == 1) {
				setLevel(4);
				result = true;
			}
			else if (nextState == 2) {
				confirmPending = true;
				fadeDirection = 1;
			}
			else if (nextState == 3) {
				confirmPending = false;
				fadeDirection = 1;
			}
		}

		nextState = 0;
		return result;
	}

	private static void showText(String text) {
		dialogType = 0;
		keyCode = -1;
		statusText = text;
		// Text is wrapped to 20 pixels less than rightBound before it goes into layer 102.
		message2 = layers[102].wrapText(statusText, rightBound - 20);
		layers[102].setText(message2);
		needsRedraw = true;
	}

	/**
	 * Same as showText, but the text comes from getChunkString(key) and dialogType 1 marks a keyed
	 * dialog.
	 */
	private static void showDialog(int key, int x, boolean arg) {
		dialogType = 1;
		dirty3 = true;
		keyCode = key;
		statusText = getChunkString(key);
		dialogX = x;
		dialogY = x;
		message2 = layers[102].wrapText(statusText, rightBound - 20);
		layers[102].setText(message2);
		needsRedraw = true;
	}

	private static String lookupText(int index) {
		return getChunkString(index);
	}

	private static void saveData() {
		writeSave();
	}

	/**
	 * Builds a new record with version byte 1 and the current settings. Bytes 6, 10 and 13 and all
	 * per-level blocks stay zero, so loadSave then reports level 0 and player 0.
	 */
	private static void writeSave() {
		String status = "Saving RMS...";

		byte[] arr = new byte[124];
		arr[0] = 1;
		arr[1] = (byte) characterId;
		arr[2] = (byte) (audioEnabled ? 1 : 0);
		arr[12] = (byte) (bonusUnlocked ? 1 : 0);
		arr[3] = 0;
		arr[4] = (byte) (hasKeyC ? 1 : 0);
		// Stored inverted: 1 means canGoBack is false.
		arr[117] = (byte) (canGoBack ? 0 : 1);
		arr[119] = (byte) (bonusLocked ? 1 : 0);
		arr[118] = (byte) (backlightOn ? 1 : 0);
		arr[11] = (byte) (gameOver3 ? 1 : 0);
		arr[14] = (byte) (fastMode ? 1 : 0);
		arr[120] = (byte) (checkedSave ? 1 : 0);
		arr[116] = (byte) (bonusUnlocked2 ? 1 : 0);

		// A lastLevel of 0 is saved as 1.
		if (lastLevel != 0) {
			arr[122] = (byte) lastLevel;
		}
		else {
			arr[122] = 1;
		}

		arr[121] = (byte) currentLevel;
		saveRecord("IronMan3_v", arr);
	}

	/**
	 * Rewrites only the settings bytes in an existing valid record, keeping its progress; a
	 * missing, short or wrong-version record is rebuilt by writeSave.
	 */
	private static void updateSave() {
		String status = "Saving RMS...";

		byte[] arr;
		if ((arr = loadRecord("IronMan3_v")) == null || arr.length < 124 || arr[0] != 1) {
			writeSave();
		}
		else {
			arr[0] = (byte) 1;
			arr[1] = (byte) characterId;
			arr[2] = (byte) (audioEnabled ? 1 : 0);
			arr[12] = (byte) (bonusUnlocked ? 1 : 0);
			arr[3] = (byte) 0;
			arr[4] = (byte) (hasKeyC ? 1 : 0);
			arr[117] = (byte) (canGoBack ? 0 : 1);
			arr[119] = (byte) (bonusLocked ? 1 : 0);
			arr[118] = (byte) (backlightOn ? 1 : 0);
			arr[11] = (byte) (gameOver3 ? 1 : 0);
			arr[14] = (byte) (fastMode ? 1 : 0);
			arr[120] = (byte) (checkedSave ? 1 : 0);
			arr[116] = (byte) (bonusUnlocked2 ? 1 : 0);

			if (lastLevel != 0) {
				arr[122] = (byte) lastLevel;
			}
			else {
				arr[122] = 1;
			}

			arr[121] = (byte) currentLevel;
			saveRecord("IronMan3_v", arr);
		}
	}

	/**
	 * Returns the saved level from byte 6 and restores currentPlayer and introStep. Any unusable
	 * record is replaced with defaults and 0 is returned.
	 */
	private static int loadSave() {
		String status = "Loading RMS...";

		byte[] arr;
		if ((arr = loadRecord("IronMan3_v")) != null && arr.length >= 124) {
			if (arr[0] != 1) {
				writeSave();
				currentPlayer = 0;
				introStep = 0;
				return 0;
			}
			else {
				currentPlayer = arr[13];
				introStep = arr[10];
				return arr[6];
			}
		}
		else {
			writeSave();
			currentPlayer = 0;
			introStep = 0;
			return 0;
		}
	}

	/**
	 * Stores lastButton in byte 123 of a valid record; otherwise it writes a fresh one.
	 */
	private static void saveChecksumOnly() {
		String status = "Loading RMS...";

		byte[] arr;
		if ((arr = loadRecord("IronMan3_v")) != null && arr.length >= 124) {
			if (arr[0] != 1) {
				writeSave();
			}
			else {
				arr[123] = lastButton;
				saveRecord("IronMan3_v", arr);
			}
		}
		else {
			writeSave();
		}
	}

	/**
	 * Byte 6 holds the level clamped to 9. Byte 7 is nonzero only in fastMode. For level 3 and
	 * player 1 the block index is 7, so bytes 43, 63, 83 and 103 are used.
	 */
	private static void saveProgress() {
		String status = "Loading RMS...";

		byte[] arr;
		if ((arr = loadRecord("IronMan3_v")) == null || arr.length < 124 || arr[0] != 1) {
			writeSave();
			arr = loadRecord("IronMan3_v");
		}

		arr[6] = (byte) level;

		if (arr[6] > 9) {
			arr[6] = 9;
		}

		if (!fastMode) {
			arr[7] = 0;
		}
		else {
			arr[7] = (byte) progressValues[0];
		}

		arr[8] = (byte) progressValues[1];
		arr[9] = (byte) progressValues[2];

		if (arr[7] > 9) {
			arr[7] = 9;
		}

		arr[15] = (byte) difficulty;
		arr[96 + (level << 1) + currentPlayer] = (byte) saveData[(level << 1) + currentPlayer];

		// Blocks 36, 56 and 76 are written only while still zero, so the first recorded value is
		// kept; block 96 is always overwritten.
		if (arr[36 + (level << 1) + currentPlayer] == 0) {
			arr[36 + (level << 1) + currentPlayer] = (byte) blockFlagsC[(level << 1) + currentPlayer];
		}

		if (arr[56 + (level << 1) + currentPlayer] == 0) {
			arr[56 + (level << 1) + currentPlayer] = (byte) blockFlagsA[(level << 1) + currentPlayer];
		}

		if (arr[76 + (level << 1) + currentPlayer] == 0) {
			arr[76 + (level << 1) + currentPlayer] = (byte) animData[(level << 1) + currentPlayer];
		}

		arr[13] = (byte) currentPlayer;
		arr[10] = (byte) introStep;
		arr[11] = (byte) (gameOver3 ? 1 : 0);
		arr[14] = (byte) (fastMode ? 1 : 0);
		arr[120] = (byte) (checkedSave ? 1 : 0);

		if (lastLevel != 0) {
			arr[122] = (byte) lastLevel;
		}
		else {
			arr[122] = 1;
		}

		arr[121] = (byte) currentLevel;
		saveRecord("IronMan3_v", arr);
	}

	/**
	 * A negative slot stores level 0. Slot -1 with save copies all ten levels for the current
	 * player; otherwise only the current level is copied, and save forces the three blocks to be
	 * overwritten.
	 */
	private static void saveSlotData(int slot, boolean save) {
		String status = "Loading RMS...";

		byte[] arr;
		if ((arr = loadRecord("IronMan3_v")) == null || arr.length < 124 || arr[0] != 1) {
			writeSave();
			arr = loadRecord("IronMan3_v");
		}

		arr[6] = (slot < 0) ? (byte) 0 : (byte) slot;

		if (arr[6] > 9) {
			arr[6] = 9;
		}

		if (!fastMode) {
			arr[7] = 0;
		}
		else {
			arr[7] = (byte) progressValues[0];
		}

		arr[8] = (byte) progressValues[1];
		arr[9] = (byte) progressValues[2];

		if (arr[7] > 9) {
			arr[7] = 9;
		}

		arr[13] = (byte) currentPlayer;

		if (slot == -1 && save) {
			for (int i = 0; i <= 9; i++) {
				arr[96 + (i << 1) + currentPlayer] = (byte) saveData[(i << 1) + currentPlayer];
				arr[36 + (i << 1) + currentPlayer] = (byte) blockFlagsC[(i << 1) + currentPlayer];
				arr[56 + (i << 1) + currentPlayer] = (byte) blockFlagsA[(i << 1) + currentPlayer];
				arr[76 + (i << 1) + currentPlayer] = (byte) animData[(i << 1) + currentPlayer];
			}
		}
		else {
			arr[96 + (level << 1) + currentPlayer] = (byte) saveData[(level << 1) + currentPlayer];

			if (arr[36 + (level << 1) + currentPlayer] == 0 || save) {
				arr[36 + (level << 1) + currentPlayer] = (byte) blockFlagsC[(level << 1) + currentPlayer];
			}

			if (arr[56 + (level << 1) + currentPlayer] == 0 || save) {
				arr[56 + (level << 1) + currentPlayer] = (byte) blockFlagsA[(level << 1) + currentPlayer];
			}

			if (arr[76 + (level << 1) + currentPlayer] == 0 || save) {
				arr[76 + (level << 1) + currentPlayer] = (byte) animData[(level << 1) + currentPlayer];
			}
		}

		arr[15] = (byte) difficulty;
		arr[14] = (byte) (fastMode ? 1 : 0);
		arr[120] = (byte) (checkedSave ? 1 : 0);
		arr[13] = (byte) currentPlayer;
		arr[10] = (byte) introStep;
		arr[11] = (byte) (gameOver3 ? 1 : 0);

		if (lastLevel != 0) {
			arr[122] = (byte) lastLevel;
		}
		else {
			arr[122] = 1;
		}

		arr[121] = (byte) currentLevel;
		arr[123] = (byte) lastButton;
		saveRecord("IronMan3_v", arr);
	}
}
