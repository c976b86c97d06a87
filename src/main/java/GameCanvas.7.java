/*
 * Keeps the game's shared state in static fields and drives four jobs from it: a table of layer
 * slots, a table of sprite entries, a scrolling item menu with fade transitions and messages, and
 * a fixed 124-byte save record. Slot work runs in two phases: setSlotState, configureSlots and
 * initSlots only record load or release requests in objectFlags and frames, and updateActiveSlots
 * later carries them out and clears the request bits. Sprite entries in compressedData are handled
 * the same way by hasPendingStates, at most one sprite load per call. Every save method checks
 * that the stored record is at least 124 bytes with byte 0 equal to 1, and rebuilds it with
 * writeSaveData if not.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static TouchMenuController engine;
    public static int[][] cellGrid;
    private static int[][] grid;
    public static boolean gameOver;
    public static boolean dirty2;
    public static boolean paused;
    public static int frameCounter2;
    public static int focusIndex2;
    public static int levelIndex;
    private static int[] cooldowns;
    private static int[] activeMenu;
    private static int nextAction;
    private static byte[] objectFlags;
    private static short[] frames;
    private static int[] neededFlags;
    private static byte[] compressedData;
    private static int[] effectBuffer;
    public static int[] codes;
    public static int cursor;
    public static int scrollTop;
    public static int itemCount;
    private static int visibleRows;
    private static int actionType;
    public static boolean isPaused;
    public static int messageState;
    private static int lastKeyCode;
    private static String lastLabel;
    public static int highlightIndex2;
    private static boolean busy;
    private static int pendingHighlight;
    public static int[] counters;
    public static byte[] flagBits;
    private static byte[] bitPlaneA;
    private static byte[] bitPlaneB;
    private static byte[] bitPlaneC;
    public static int mode;
    private static boolean soundEnabled;
    private static boolean flagL;
    private static boolean confirmPending;
    private static int difficulty;
    private static int difficulty2;
    private static boolean hintsOn;
    private static short[][][] frameData;
    private static boolean dirtyBottom;
    private static boolean demoMode;
    private static boolean flagR;
    static int slotCount;
    public static int scrollX;
    static int cursorX3;
    static int cursorY2;
    static int frameCounter3;
    private static byte checksum;
    public static int coins;
    private static int[] ammoCounts;
    private static int[] bossAttackTable;
    private static boolean autoAim;
    private static boolean autoFire;
    private static boolean lowDetail;
    private static int lastChoice;
    public static int hudX;
    private static byte[] keyCodeTable;
    private static int playerLevel;
    private static boolean saveFailed;
    public static Sprite2[] layers;
    private static String labelText;
    private static int fadeState;
    private static int fadeLevel;
    private static boolean needsRedraw;
    private long startTime2;
    static int frameDelta;
    static GameCanvas instance;
    private static Hashtable cache;

    /**
     * Applies every pending slot request in index order. The scan restarts at the same slot each
     * time, so it relies on refreshSlot clearing that slot's bit 1 or bit 2; otherwise it would
     * find the same slot again.
     */
    private static void updateActiveSlots() {
        int slot = nextActiveSlot(0);
        while (slot != -1) {
            refreshSlot(slot);
            slot = nextActiveSlot(slot);
        }
    }

    // Bit 1 of a slot's flags requests a load, bit 2 an unload or a partial image release.
    private static boolean refreshSlot(int index) {
        boolean result = false;
        if ((objectFlags[index] & 1) != 0) {
            // A load always builds a new layer, so any existing layer is disposed first.
            if (layers[index] != null) {
                layers[index].dispose();
                layers[index] = null;
            }
            if (layers[index] == null) {
                // Flag bits 8, 0x10, 0x20 and 0x80 are option bits passed on to createLayer; they
                // survive the request being cleared below.
                boolean hasFlag8 = (objectFlags[index] & 8) != 0;
                boolean hasFlag10 = (objectFlags[index] & 0x10) != 0;
                boolean hasFlag20 = (objectFlags[index] & 0x20) != 0;
                boolean hasFlag80 = (objectFlags[index] & 0x80) != 0;
                layers[index] = createLayer(index, frames[index], 0, 0, hasFlag8, hasFlag10, hasFlag20, hasFlag80);
                // Masking with -8 clears bits 1, 2 and 4 and keeps the option bits, so the slot no
                // longer counts as pending.
                objectFlags[index] = (byte) (objectFlags[index] & -8);
            }
        } else if ((objectFlags[index] & 2) != 0) {
            // A mask with all 16 bits set means the whole layer is released, not single images.
            if ((frames[index] & '\uffff') == '\uffff') {
                if (layers[index] != null) {
                    layers[index].dispose();
                    reloadWidget("/5", index);
                    layers[index] = null;
                }
                objectFlags[index] = 0;
            } else {
                // Only images that were both requested and are currently held are released. For
                // example, requested 0b0110 and held 0b0011 release image 1 only.
                int mask = getSlotMask(index);
                for (int bit = 0; bit < 16; bit++) {
                    if ((mask & frames[index] & 1 << bit) != 0) {
                        layers[index].releaseImage(bit, -1);
                    }
                }
                // Masking with -3 clears only the release request and keeps the option bits.
                objectFlags[index] = (byte) (objectFlags[index] & -3);
            }
            frames[index] = 0;
            result = true;
        } else if ((objectFlags[index] & 4) != 0) {
            result = true;
        }
        return result;
    }

    /**
     * Queues a release of every image for slots 0 to 96, skipping slot 9 and any slot whose flags
     * have bit 4 or bit 64 set (68 is 64 plus 4).
     */
    private static void initSlots() {
        for (int index = 0; index < 97; ++index) {
            if ((objectFlags[index] & 68) == 0 && index != 9) {
                setSlotState(index, '\uffff', 1, 0);
            }
        }
    }

    // kind 0 requests loading the images in value, kind 1 requests releasing them.
    private static void setSlotState(int index, int value, int kind, int bits) {
        if (kind == 0) {
            // Non-zero when value asks for an image that getSlotMask does not report as held.
            int maskChanged = (~getSlotMask(index) & value) != 0 ? 1 : 0;
            // Non-zero when bits asks for an option bit that the slot does not already carry.
            int bitsChanged = (~(objectFlags[index] & -8) & bits) != 0 ? 1 : 0;
            // A load request is dropped only when a layer exists and nothing new is asked for.
            if (layers[index] != null && maskChanged == 0 && bitsChanged == 0) {
                return;
            }
        } else if (kind == 1) {
            // A release cancels a load that has not run yet, and nothing is queued when there is
            // no layer to release.
            if ((objectFlags[index] & 1) != 0) {
                objectFlags[index] = 0;
            }
            if (layers[index] == null) {
                return;
            }
        }

        // Replaces the slot's flags with the request bit plus the options: a load with bits 24
        // gives 1 or 24, which is 25, and a release gives 2. frames keeps the image mask for
        // refreshSlot.
        objectFlags[index] = (byte) (1 << kind | bits);
        frames[index] = (short) value;
    }

    /**
     * Returns the first slot at or after from, up to 107, with a load or release request, or -1 if
     * there is none.
     */
    private static int nextActiveSlot(int from) {
        for (int slot = from; slot < 108; ++slot) {
            if ((objectFlags[slot] & 3) != 0) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Counts only pending loads (bit 1), not releases.
     */
    private static int countActiveSlots() {
        int count = 0;

        for (int slot = 0; slot < 108; ++slot) {
            if ((objectFlags[slot] & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    // Bit mask of the images the slot's layer currently holds.
    private static int getSlotMask(int index) {
        if (layers[index] == null) {
            return 0;
        } else {
            int mask = 0;
            for (int bit = 0; bit < 16; ++bit) {
                // With option bit 32 set, alternative images also count as held.
                if (layers[index].hasImage(bit) || (objectFlags[index] & 32) != 0 && layers[index].hasAltImage(bit)) {
                    mask |= 1 << bit;
                }
            }

            return mask;
        }
    }

    /**
     * For each of slots 0 to 96 whose neededFlags entry is non-zero, queues a load with a
     * slot-specific image mask and option bits 0, 8 or 24 (8 plus 16). Slots that are already
     * loaded with the same images and options are skipped inside setSlotState.
     */
    private static void configureSlots() {
        for (int index = 0; index < 97; ++index) {
            if (neededFlags[index] != 0) {
                switch (index) {
                    case 0:
                        // Slot 0 loads the single image hudX; the option bits depend on whether
                        // hudX is above zero.
                        if (hudX <= 0) {
                            setSlotState(index, 1 << hudX, 0, 8);
                        } else {
                            setSlotState(index, 1 << hudX, 0, 1);
                        }
                        break;
                    case 1:
                        // Levels 2 and 8 load images 0 and 1 (mask 3); other levels load image 0
                        // only.
                        setSlotState(index, levelIndex != 2 && levelIndex != 8 ? 1 : 3, 0, 24);
                        break;
                    case 2:
                    case 23:
                    case 24:
                    case 29:
                    case 46:
                        setSlotState(index, 1, 0, 0);
                        break;
                    case 3:
                    case 9:
                    case 15:
                        setSlotState(index, 1, 0, 8);
                        break;
                    case 5:
                    case 80:
                        setSlotState(index, 3, 0, 24);
                        break;
                    case 8:
                        setSlotState(index, 1, 0, 0);
                        break;
                    case 14:
                    case 19:
                    case 22:
                    case 25:
                    case 73:
                    case 74:
                        // The image set follows the level: level 1 gives mask 4 (image 2), level 2
                        // gives mask 2 (image 1), level 3 gives mask 3 (images 0 and 1), and any
                        // other level gives image 0.
                        if (levelIndex == 1) {
                            setSlotState(index, 4, 0, 24);
                        } else if (levelIndex == 2) {
                            setSlotState(index, 2, 0, 24);
                        } else if (levelIndex == 3) {
                            setSlotState(index, 3, 0, 24);
                        } else {
                            setSlotState(index, 1, 0, 24);
                        }
                        break;
                    case 18:
                        setSlotState(index, 1, 0, 24);
                        break;
                    case 20:
                        setSlotState(index, 1, 0, 24);
                        break;
                    case 27:
                    case 35:
                        // Like slot 0, these load only the image numbered hudX.
                        setSlotState(index, 1 << hudX, 0, 24);
                        break;
                    case 28:
                    case 38:
                    case 91:
                        setSlotState(index, 1, 0, 0);
                        break;
                    case 31:
                        setSlotState(index, 1, 0, 0);
                        break;
                    case 39:
                        setSlotState(index, 1, 0, 8);
                        break;
                    case 43:
                        setSlotState(index, 1, 0, 8);
                        break;
                    case 45:
                        if (levelIndex == 5) {
                            setSlotState(index, 1, 0, 24);
                        } else {
                            setSlotState(index, 1, 0, 8);
                        }
                        break;
                    case 47:
                        setSlotState(index, 1, 0, 24);
                        break;
                    case 50:
                        if (levelIndex != 5 && levelIndex != 9) {
                            setSlotState(index, 1, 0, 24);
                        } else {
                            setSlotState(index, 1, 0, 8);
                        }
                        break;
                    case 75:
                        setSlotState(index, 1, 0, 0);
                        break;
                    case 76:
                        // Mask 15 loads images 0 to 3 together.
                        setSlotState(index, 15, 0, 24);
                        break;
                    case 86:
                        setSlotState(index, 1, 0, 8);
                        break;
                    default:
                        setSlotState(index, 1, 0, 24);
                }
            }
        }
    }

    /**
     * Processes sprite entries in order until processState returns false, which a load does. Each
     * call therefore loads at most one sprite. It returns true when a non-zero entry still follows
     * the one it stopped at, and false once the scan runs off the end.
     */
    private static boolean hasPendingStates() {
        int state = nextStateIndex(0);
        boolean processed;

        for (boolean done = state == -1; !done; done = !processed || state == -1) {
            processed = processState(state);
            state = nextStateIndex(state + 1);
        }

        if (state >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Entry 0 needs nothing. Bits 1 or 4 ask for a load and bits 2 or 8 ask for an unload. A load
     * returns false, and so does an entry with none of these four bits, which stops the caller's
     * loop. A load that throws also returns false, while an unload that throws is treated as done.
     */
    private static boolean processState(int index) {
        boolean result = false;

        if (compressedData[index] == 0) {
            return true;
        } else if ((compressedData[index] & 5) != 0) {
            if (Sprite.isLoaded(index)) {
                return true;
            } else {
                try {
                    // Linear search of keyCodeTable for this index; the result is passed to
                    // Sprite.load as its third argument.
                    int candidate = index;
                    int pos = 0;

                    boolean found;
                    while (true) {
                        if (pos >= keyCodeTable.length) {
                            found = false;
                            break;
                        }

                        if (candidate == keyCodeTable[pos]) {
                            found = true;
                            break;
                        }

                        ++pos;
                    }

                    Sprite.load("/3", index, found);
                    // Only bit 0 is cleared, so a load asked by bit 4 stays in the entry; later
                    // passes then see the sprite loaded and move on.
                    compressedData[index] = (byte) (compressedData[index] & -2);
                    return result;
                } catch (Exception e) {
                    return false;
                }
            }
        } else {
            if ((compressedData[index] & 10) != 0) {
                if (!Sprite.isLoaded(index)) {
                    return true;
                }

                try {
                    Sprite.unload(index);
                } catch (Exception e) {
                    return true;
                }

                result = true;
            }

            return result;
        }
    }

    /**
     * Sprite entries run from 0 to 32; any non-zero entry counts as pending.
     */
    private static int nextStateIndex(int from) {
        for (int state = from; state < 33; ++state) {
            if (compressedData[state] != 0) {
                return state;
            }
        }

        return -1;
    }

    /**
     * Counts only entries still asking for a bit-0 load.
     */
    private static int countStates() {
        int count = 0;

        for (int state = 0; state < 33; ++state) {
            if ((compressedData[state] & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Copies the items into codes and shows them in a window of 10 rows. The cursor comes back
     * from effectBuffer[index], or starts at 0 when index is negative, and is reset to 0 when it
     * is past the list's end.
     */
    private static void setItemList(int index, int[] items, int extra) {
        itemCount = items.length;

        for (int idx = 0; idx < itemCount; ++idx) {
            codes[idx] = items[idx];
        }

        int visible = 10;
        int start = index;
        scrollTop = 0;
        visibleRows = visible;
        cursor = start < 0 ? 0 : effectBuffer[start];
        if (cursor >= itemCount) {
            cursor = 0;
        }

        // Scrolls so that the cursor is on the last visible row. For example, cursor 12 with 10
        // rows gives scrollTop 3.
        if (cursor > visibleRows - 1) {
            scrollTop = cursor - (visibleRows - 1);
        }
    }

    // The top bit of an item code marks the item as disabled.
    private static void removeItem(int code, boolean shift) {
        int found = 0;

        for (int idx = 0; idx < itemCount; ++idx) {
            // Only the low 28 bits are compared, so flag bits in the top nibble, including the
            // disabled bit, do not stop a match.
            if ((codes[idx] & 268435455) == code) {
                codes[idx] |= Integer.MIN_VALUE;
                // Without shift the item is only marked disabled. With shift, every entry from the
                // match on takes the value of the next one, which removes the item and shortens
                // the list by one.
                if (shift) {
                    found = 1;
                }
            }

            if (found != 0) {
                codes[idx] = codes[idx + 1];
            }
        }

        if (found != 0) {
            --itemCount;
            // Keeps the cursor inside the shorter list and scrolls so it stays visible.
            if (cursor >= itemCount) {
                cursor = 0;
            }

            if (cursor > visibleRows - 1) {
                scrollTop = cursor - (visibleRows - 1);
            }
        }

    }

    private static void replaceItem(int oldCode, int newCode) {
        // The cursor is cleared whether or not a match is found.
        cursor = -1;

        for (int idx = 0; idx < itemCount; ++idx) {
            // Matching uses the full code, disabled bit included, and only the first match is
            // replaced.
            if (codes[idx] == oldCode) {
                codes[idx] = newCode;
                return;
            }
        }

    }

    /**
     * Held bits 1 or 8 move up and 2 or 14 move down, with sound 23. Each move repeats until it
     * lands on an entry without the disabled top bit, and it wraps at both ends.
     */
    private static void handleNavigation() {
        int heldBit;
        if ((heldBit = highestHeldBit()) == 1 || heldBit == 8) {
            playMusic(23);
            do {
                --cursor;
                if (cursor < scrollTop) {
                    --scrollTop;
                }

                if (cursor < 0) {
                    // Wrapping up from the top selects the last item and scrolls to the end. For
                    // example, 15 items with 10 rows gives cursor 14 and scrollTop 5.
                    cursor = itemCount - 1;
                    scrollTop = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                }
            } while ((codes[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            needsRedraw = true;
        }

        if (heldBit == 2 || heldBit == 14) {
            playMusic(23);
            do {
                ++cursor;
                if (cursor > scrollTop + visibleRows - 1) {
                    ++scrollTop;
                }

                if (cursor == itemCount) {
                    // Wrapping down from the last item returns to the top of the list.
                    cursor = 0;
                    scrollTop = 0;
                }
            } while ((codes[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            needsRedraw = true;
        }

    }

    /**
     * Steps the fade once per frame by frameDelta, between 0 and 300, and returns true on the
     * frame a fade ends. When a fade-out ends, the pending action runs: 4 scrolls to nextAction, 1
     * scrolls to 4, and 2 or 3 reset the game, set isPaused to true or false, and start a fade-in.
     */
    private static boolean updateTransition(boolean flag) {
        // A pending action with no fade running starts a fade-out, so the action waits until the
        // screen has faded.
        if (actionType != 0 && fadeState == 0) {
            fadeState = -1;
        }

        if (fadeState > 0) {
            fadeLevel += frameDelta;
            needsRedraw = true;
            // Starting from 0 with frameDelta 50, the fade-in ends on the sixth frame.
            if (fadeLevel > 300) {
                fadeLevel = 300;
                fadeState = 0;
                return true;
            }
        } else if (fadeState < 0) {
            fadeLevel -= frameDelta;
            needsRedraw = true;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeState = 0;
                if (actionType == 4) {
                    setScrollOffset(nextAction);
                } else if (actionType == 1) {
                    setScrollOffset(4);
                } else if (actionType == 2) {
                    resetGame();
                    isPaused = true;
                    fadeState = 1;
                } else if (actionType == 3) {
                    resetGame();
                    isPaused = false;
                    fadeState = 1;
                }

                actionType = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the action at once, without a fade. Actions 4 and 1 need next to be at least 0 and
     * return true; actions 2 and 3 run whatever next is, start a fade-in and return false.
     */
    private static boolean startTransition(int action, int next, int[] menu) {
        boolean result = false;
        activeMenu = menu;
        nextAction = next;
        actionType = action;
        if (action != 0 && nextAction >= 0 || actionType == 2 || actionType == 3) {
            if (action == 4) {
                setScrollOffset(nextAction);
                nextAction = -1;
                result = true;
            } else if (action == 1) {
                setScrollOffset(4);
                result = true;
            } else if (actionType == 2) {
                resetGame();
                isPaused = true;
                fadeState = 1;
            } else if (actionType == 3) {
                resetGame();
                isPaused = false;
                fadeState = 1;
            }
        }

        // actionType is cleared on every path, so updateTransition never sees an action passed
        // here.
        actionType = 0;
        return result;
    }

    /**
     * Shows a free-text message in state 0 with no message id. The text is wrapped to the view
     * width minus 20 by the layer in slot 100.
     */
    private static void showMessage(String text) {
        messageState = 0;
        lastKeyCode = -1;
        lastLabel = text;
        labelText = layers[100].wrapText(lastLabel, HudOffsets.VIEW_WIDTH - 20);
        Sprite2 layer = layers[100];
        String label = labelText;
        Sprite2 layerCopy = layer;
        layer.setText(label, null);
        needsRedraw = true;
    }

    /**
     * Shows the string looked up by id in state 1 and marks the canvas busy.
     */
    private static void showMessageId(int id, int highlight, boolean flag) {
        if (highlight != -1) {
            highlight = -1;
        }

        messageState = 1;
        busy = true;
        lastKeyCode = id;
        lastLabel = getString2(id);
        highlightIndex2 = highlight;
        pendingHighlight = highlight;
        labelText = layers[100].wrapText(lastLabel, HudOffsets.VIEW_WIDTH - 20);
        Sprite2 layer = layers[100];
        String label = labelText;
        Sprite2 layerCopy = layer;
        layer.setText(label, null);
        needsRedraw = true;
        // Copies fields 2, 3, 5 and 6 of frame entries 8 and 9 of frameData[10] into a new two-row
        // grid.
        grid = new int[2][4];
        grid[0][0] = frameData[10][8][2];
        grid[0][1] = frameData[10][8][3];
        grid[0][2] = frameData[10][8][5];
        grid[0][3] = frameData[10][8][6];
        grid[1][0] = frameData[10][9][2];
        grid[1][1] = frameData[10][9][3];
        grid[1][2] = frameData[10][9][5];
        grid[1][3] = frameData[10][9][6];
    }

    private static void saveProgress() {
        writeSaveData();
    }

    /**
     * Builds a new record in which byte 0 is 1, the mark the readers check for. Bytes that are not
     * set stay 0, so this also resets the stored level, counters, mode, difficulty, per-level
     * bytes and checksum.
     */
    private static void writeSaveData() {
        String message = "Saving RMS...";
        byte[] data;
        (data = new byte[124])[0] = 1;
        data[1] = (byte) playerLevel;
        data[2] = (byte) (dirtyBottom ? 1 : 0);
        data[12] = (byte) (demoMode ? 1 : 0);
        data[3] = (byte) Sprite.savedSetting;
        data[4] = (byte) (flagR ? 1 : 0);
        // Byte 117 is stored inverted: it is 0 when autoAim is on.
        data[117] = (byte) (autoAim ? 0 : 1);
        data[119] = (byte) (autoFire ? 1 : 0);
        data[118] = (byte) (lowDetail ? 1 : 0);
        data[11] = soundEnabled ? (byte) 1 : (byte) 0;
        data[14] = flagL ? (byte) 1 : (byte) 0;
        data[120] = confirmPending ? (byte) 1 : (byte) 0;
        data[116] = hintsOn ? (byte) 1 : (byte) 0;
        // A lastChoice of 0 is stored as 1.
        if (lastChoice != 0) {
            data[122] = (byte) lastChoice;
        } else {
            data[122] = 1;
        }

        data[121] = (byte) hudX;
        saveRecord("IronMan3_v", data);
    }

    /**
     * Writes the same settings as writeSaveData, but into the stored record, so the level,
     * per-level and checksum bytes are kept. A missing or invalid record is rebuilt from scratch
     * instead.
     */
    private static void syncSaveData() {
        String message = "Saving RMS...";
        byte[] data;
        if ((data = loadRecord("IronMan3_v")) != null && data.length >= 124 && data[0] == 1) {
            data[0] = 1;
            data[1] = (byte) playerLevel;
            data[2] = (byte) (dirtyBottom ? 1 : 0);
            data[12] = (byte) (demoMode ? 1 : 0);
            data[3] = (byte) Sprite.savedSetting;
            data[4] = (byte) (flagR ? 1 : 0);
            data[117] = (byte) (autoAim ? 0 : 1);
            data[119] = (byte) (autoFire ? 1 : 0);
            data[118] = (byte) (lowDetail ? 1 : 0);
            data[11] = soundEnabled ? (byte) 1 : (byte) 0;
            data[14] = flagL ? (byte) 1 : (byte) 0;
            data[120] = confirmPending ? (byte) 1 : (byte) 0;
            data[116] = hintsOn ? (byte) 1 : (byte) 0;
            if (lastChoice != 0) {
                data[122] = (byte) lastChoice;
            } else {
                data[122] = 1;
            }

            data[121] = (byte) hudX;
            saveRecord("IronMan3_v", data);
        } else {
            saveFailed = true;
            writeSaveData();
        }
    }

    /**
     * Restores mode from byte 13 and difficulty from byte 10, and returns the level stored in byte
     * 6. If the record is invalid, a new one is written and all three become 0.
     */
    private static int loadSaveData() {
        String message = "Loading RMS...";
        byte[] data;
        if ((data = loadRecord("IronMan3_v")) != null && data.length >= 124 && data[0] == 1) {
            mode = data[13];
            difficulty = data[10];
            return data[6];
        } else {
            saveFailed = true;
            writeSaveData();
            mode = 0;
            difficulty = 0;
            return 0;
        }
    }

    /**
     * Stores the checksum in the record's last byte, 123.
     */
    private static void saveChecksum() {
        String message = "Loading RMS...";
        byte[] data;
        if ((data = loadRecord("IronMan3_v")) != null && data.length >= 124 && data[0] == 1) {
            data[123] = checksum;
            saveRecord("IronMan3_v", data);
        } else {
            saveFailed = true;
            writeSaveData();
        }
    }

    private static void saveSettings() {
        String message = "Loading RMS...";
        byte[] data;
        // An invalid record is rewritten first and then read again, so that the updates below have
        // a record to work on.
        if ((data = loadRecord("IronMan3_v")) == null || data.length < 124 || data[0] != 1) {
            saveFailed = true;
            writeSaveData();
            data = loadRecord("IronMan3_v");
        }

        // The stored level and, when flagL is set, counters[0] are capped at 9.
        data[6] = (byte) levelIndex;
        if (data[6] > 9) {
            data[6] = 9;
        }

        if (!flagL) {
            data[7] = 0;
        } else {
            data[7] = (byte) counters[0];
        }

        data[8] = (byte) counters[1];
        data[9] = (byte) counters[2];
        if (data[7] > 9) {
            data[7] = 9;
        }

        data[15] = (byte) difficulty2;
        // Per-level bytes are indexed by level times 2 plus mode, two per level. Bytes from 96 are
        // always overwritten. Bytes from 36, 56 and 76 are set only while still 0, so the first
        // stored value is kept. For example, level 3 and mode 1 give index 7, which means bytes
        // 103, 43, 63 and 83.
        data[96 + (levelIndex << 1) + mode] = flagBits[(levelIndex << 1) + mode];
        if (data[36 + (levelIndex << 1) + mode] == 0) {
            data[36 + (levelIndex << 1) + mode] = bitPlaneA[(levelIndex << 1) + mode];
        }

        if (data[56 + (levelIndex << 1) + mode] == 0) {
            data[56 + (levelIndex << 1) + mode] = bitPlaneB[(levelIndex << 1) + mode];
        }

        if (data[76 + (levelIndex << 1) + mode] == 0) {
            data[76 + (levelIndex << 1) + mode] = bitPlaneC[(levelIndex << 1) + mode];
        }

        data[13] = (byte) mode;
        data[10] = (byte) difficulty;
        data[11] = soundEnabled ? (byte) 1 : (byte) 0;
        data[14] = flagL ? (byte) 1 : (byte) 0;
        data[120] = confirmPending ? (byte) 1 : (byte) 0;
        if (lastChoice != 0) {
            data[122] = (byte) lastChoice;
        } else {
            data[122] = 1;
        }

        data[121] = (byte) hudX;
        saveRecord("IronMan3_v", data);
    }
}
