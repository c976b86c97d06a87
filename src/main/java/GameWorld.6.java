/*
 * Loads a packed table of timed scripts, then advances every running script by one tick per
 * stepScripts call. Each tick it moves the camera or units toward keyframe targets, changes unit
 * flags and values, and fires one-shot commands such as dialogs, screen shake, fades, map changes
 * and chaining to another script. loadScript splits the raw bytes into per-block arrays and
 * per-block cursors, and resetScripts and runScript set the per-script tick counters that
 * stepScripts reads and advances. All of this state lives in static fields shared by these
 * methods, so loadScript must run before findScript, runScript or stepScripts use the arrays. A
 * script ends once no block keeps it running this tick, and it is then either kept as finished or
 * rewound, after which a queued script may start.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Holds the world state and runs the timed scripts.
 */
public final class GameWorld extends ByteIO implements GameFlags, ScreenLayout, ActionTable, MenuConstants, Layout, Renderable, Navigable {
    private static boolean announcePending = false;
    private static boolean punished;

    private static int[] playerShowHP = {52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};

    private static byte[][] attackCooldownLevels = {{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14},
            {15, 0, 18}, {15, 0, 18}};

    public static byte[] cachedSaveData;
    private static Animation currentScene;
    /**
     * Upper bound for camera X when opcodes 0x0b and 0x0c clamp their target: X is capped at
     * mapWidth minus maxX.
     */
    private static int mapWidth;
    /**
     * Used by stepScripts as the Y extent when clamping camera targets: Y is capped at
     * currentStage minus maxY.
     */
    public static int currentStage;
    /**
     * Added to 1 to pick the text group that opcodes 105 and 108 read from.
     */
    public static int cameraOffset;
    private static short[] scriptBytes;
    public static Player bgmPlayer;
    private static int[] slotLevels;
    private static int firstVisibleItem;
    private static boolean dialogOpen;
    private static Graphics offscreenGraphics;
    private static boolean choiceActive;
    private static boolean menuActive;
    private static int choiceIndex;

    /**
     * X of the view that target-type 1 blocks move toward their keyframe and pass to moveViewport;
     * columnIndex is the matching Y.
     */
    public static int flashTimer;
    public static int columnIndex;
    /**
     * Camera movement for the current tick only, computed by the last camera block that moved;
     * stepScripts zeroes it at the start of each call.
     */
    private static int stepDX;
    private static int stepDY;
    public static int rowIndex;

    public static int languageId;
    static int shakeAmount;
    static boolean shakeEnabled;
    static int shakeTime;
    static int shakeDuration;
    /**
     * Unit whose offsets and move deltas runScript zeroes when hasPending is set, and whose target
     * position opcode 114 sets.
     */
    static Unit activeSprite;

    public static boolean checkpointReached;
    public static int maxItems;
    public static int pageCount;
    private static boolean dialogVisible;
    private static int currentStageIdx;
    private static int maxProgress;
    /**
     * Created on the first valid fade command (opcode 112) with fontSet[8], then reused and
     * re-centered each time.
     */
    private static Sprite gameView;

    public static int deathCount;

    /**
     * Set by opcode 112; fadeEnd is later looked up as a script key by opcode 113 to choose the
     * chained script.
     */
    private static int fadeStart;
    private static int fadeEnd;

    /**
     * Opcode 112 maps fade types 0 to 9 onto the values 6 to 15, e.g. type 3 gives 9.
     */
    private static int chainKey;
    /**
     * Only fade types 5 and 8 change this (to 5 and 2), other valid types reuse the last value,
     * and an out-of-range type sets -1; the value is passed to gameView.setMode.
     */
    private static int fadeStyle;
    /**
     * While true, stepScripts leaves pressed keys intact and opcode 113 may start the chained
     * script.
     */
    private static boolean chainActive;

    /**
     * Indexed by script, then by block; each block array ends with two extra bytes holding the
     * offset of its first step, written by loadScript.
     */
    private static byte[][][] scriptData;
    /**
     * Per-script lookup key read from the table; findScript maps a key to the script index that
     * the other methods use.
     */
    private static short[] mapCoordsA;
    /**
     * Per-script tick counter: 0 or more while running, -1 when idle or rewound, -2 when finished
     * and kept as done. stepScripts reads the value and then increments it, so the first step sees
     * tick 0.
     */
    private static short[] mapCoordsB;
    /**
     * Per-block cursor into scriptData pointing at the current step; a cursor at the block length
     * minus 2 means the block has no steps left.
     */
    private static int[][] scriptOffsets;
    /**
     * Set by key 19 in fast mode, or by a reached checkpoint in opcode 105; while set, dialogs,
     * text, shake and the start of a queued script are suppressed.
     */
    private static boolean finishRequested;
    /**
     * Index of the script to start when the current one ends; -1 means none, and -2 means
     * runScript started another script first, so the next opcode 101 clears it instead of
     * queueing.
     */
    private static int pendingPower;
    /**
     * When set, runScript clears activeSprite's offsets and move deltas; hasActiveScripts resets
     * it once no script is running.
     */
    public static boolean hasPending;


    /**
     * Chosen per run; only when true can key 19 request an early finish, and it selects prompt
     * mode 5 in runScript.
     */
    private static boolean fastMode;
    /** Whether a finished script stays marked as done instead of being rewound. */
    private static boolean saveAfterRun;

    /**
     * Target-type 0 blocks compare the current key with choiceStack[choiceDepth] while the depth
     * is above zero, and set choiceChosen on the first match.
     */
    private static int choiceDepth;
    private static boolean choiceChosen;
    private static int[] choiceStack;



    /**
     * Maximum number of units stepScripts records in menuItems; targets beyond it are still driven
     * but not recorded.
     */
    private static int queueCapacity;
    /**
     * Units taken over by scripts, in order of first use; spriteIndices holds the block slot for
     * each and spriteCount the number filled. Target-type 3 blocks find their unit here by a key
     * stored in its health field.
     */
    private static Unit[] menuItems;
    private static int[] spriteIndices;
    private static int spriteCount;

    /**
     * Set to 18 when a run starts in fast mode or with resetExitDelay, and to 0 when every script
     * has stopped; two-value timing commands set it to half of baseDelay, to 18 or to 0.
     */
    private static int exitDelay;

    /**
     * Opcodes 110 and 111 set animPending along with these fields; 111 always stores its delay
     * negated, while 110 with -1 sets animHeight to half the screen height and a delay of 0.
     */
    private static int animHeight;
    private static boolean animPending;
    private static int defaultAnimDelay;
    private static int animDelay;

    /**
     * Element 8 is the animation given to gameView when it is first created.
     */
    public static Animation[] fontSet;

    public static boolean creditsUnlocked;

    // ===== Script engine =====

    /**
     * Parses the script table and splits every block into its own byte array;
     * the last two bytes of each block hold the offset where its actions start.
     */
    private static void loadScript(byte[] data) {
        // A null table changes nothing, and any earlier script arrays stay in place.
        if (data == null) return;
        int pos = 0;
        // The first byte is the script count; every later value that spans two bytes is stored low
        // byte first.
        int scriptCount = data[pos++];
        scriptData = new byte[scriptCount][][];
        mapCoordsA = new short[scriptCount];
        scriptOffsets = new int[scriptCount][];
        for (int i = 0; i < scriptCount; i++) {
            // Two-byte key for this script, e.g. bytes 0x34 0x12 give 0x1234.
            mapCoordsA[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            // One byte of block count follows, then two bytes that are skipped.
            int blockCount = data[pos++];
            pos += 2;
            scriptData[i] = new byte[blockCount][];
            scriptOffsets[i] = new int[blockCount];
            for (int j = 0; j < blockCount; j++) {
                int start = pos;
                // Each block starts with a target type and one byte that is skipped; types 2 and 3
                // add a two-byte unit id, which stepScripts reads at offsets 2 and 3.
                int targetType = data[pos++];
                pos++;
                switch (targetType) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                }
                // Number of steps in this block; each step is a two-byte end tick, a one-byte
                // action count, then the actions.
                int actionCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                // The first step's offset within the block is kept so the cursor can be rewound
                // later.
                int opsStart = pos;
                for (int k = 0; k < actionCount; k++) {
                    pos += 2;
                    int nArgs = data[pos++];
                    for (int l = 0; l < nArgs; l++) {
                        int opcode = data[pos++];
                        // Opcodes of 100 or more carry a run of argument bytes whose length comes
                        // from toTableIndex, the same call stepScripts uses, so both walks stay in
                        // step.
                        if (opcode >= 100) {
                            pos += toTableIndex(opcode);
                            continue;
                        }
                        // Argument sizes per opcode must match what stepScripts consumes; an
                        // opcode not listed here takes no argument bytes.
                        switch (opcode) {
                            case 0x0b:
                            case 0x0c:
                            case 0x15:
                            case 0x1f:
                            case 0x29:
                                // Movement opcodes take an X and a Y of two bytes each.
                                pos += 2;
                                pos += 2;
                                break;
                            case 0x16:
                                pos += 2;
                                break;
                            case 0x17:
                            case 0x18:
                            case 0x2b:
                            case 0x2c:
                                // Flag opcodes take a four-byte mask.
                                pos += 4;
                                break;
                            case 0x19:
                                pos += 2;
                                break;
                            case 0x20:
                            case 0x2a:
                                // Single-byte amount for 0x20 and 0x2a, against two bytes for 0x16
                                // above.
                                pos++;
                                break;
                            case 0x22:
                            case 0x23:
                            case 0x24: {
                                // 0x22 to 0x24 carry one, two or three two-byte values after a
                                // two-byte unit id, e.g. 0x23 gives (1 % 3) + 1 = 2 values, so 4 +
                                // 2 = 6 bytes.
                                int pairs = (opcode - 0x22) % 3 + 1;
                                pos += pairs << 1;
                                pos += 2;
                                break;
                            }
                            case 0x25:
                            case 0x26:
                            case 0x27: {
                                // 0x25 to 0x27 wrap round to one, two or three values with no unit
                                // id, e.g. 0x25 gives (3 % 3) + 1 = 1 value, 2 bytes.
                                int pairs = (opcode - 0x22) % 3 + 1;
                                pos += pairs << 1;
                                break;
                            }
                        }
                    }
                }
                // The block is copied with two spare bytes on the end holding the step offset, low
                // byte first, so resetScripts can restore cursors from the block alone.
                int blockLen = pos - start;
                scriptData[i][j] = new byte[blockLen + 2];
                scriptOffsets[i][j] = opsStart - start;
                System.arraycopy(data, start, scriptData[i][j], 0, blockLen);
                scriptData[i][j][blockLen] = (byte) scriptOffsets[i][j];
                scriptData[i][j][blockLen + 1] = (byte) (scriptOffsets[i][j] >> 8);
            }
        }
        // Tick counters are created here and set to idle by resetScripts, which also drops any
        // queued script.
        mapCoordsB = new short[scriptCount];
        resetScripts();
    }

    /**
     * Marks every script idle (-1), drops any queued script and sets each block cursor back from
     * the trailing bytes that loadScript appended.
     */
    private static void resetScripts() {
        pendingPower = -1;
        // The null checks let this run before any table has been loaded.
        if (mapCoordsB != null) {
            for (int i = 0; i < mapCoordsB.length; i++) {
                mapCoordsB[i] = -1;
            }
        }
        if (mapCoordsA != null) {
            for (int i = 0; i < mapCoordsA.length; i++) {
                byte[][] scriptBlock = scriptData[i];
                for (int j = 0; j < scriptBlock.length; j++) {
                    byte[] bytes = scriptBlock[j];
                    scriptOffsets[i][j] = (bytes[bytes.length - 2] & 0xff)
                            + (bytes[bytes.length - 1] << 8 & 0xff);
                }
            }
        }
    }

    /**
     * Starts the script at the given index in fast mode, resetting the exit delay and keeping it
     * marked done when it ends; the index comes from findScript, not the raw key.
     */
    public static void startScript(int coord) {
        runScript(coord, true, true, true);
    }

    /**
     * coord is a script index; a negative one, such as findScript's -1 for an unknown key, is
     * ignored.
     */
    public static void runScript(int coord, boolean fastMode, boolean resetExitDelay, boolean saveAfterRun) {
        if (coord < 0) return;
        // These flags apply to all scripts until the next run, since stepScripts reads them as
        // shared state.
        GameWorld.fastMode = fastMode;
        GameWorld.saveAfterRun = saveAfterRun;
        if (hasPending) {
            activeSprite.offsetX = 0;
            activeSprite.moveDX = 0;
            activeSprite.offsetY = 0;
            activeSprite.moveDY = 0;
        }
        // Passing false for both keeps whatever exit delay is already set.
        if (fastMode || resetExitDelay) {
            exitDelay = 18;
        }
        // Setting the counter to 0 runs the script from its current cursors; a script kept as done
        // still has its cursors at the end, so it finishes on its next tick unless its cursors
        // were rewound.
        mapCoordsB[coord] = 0;
        // Starting a different script while one is queued marks the queue -2, so the next opcode
        // 101 clears it rather than replacing it.
        if (pendingPower >= 0 && coord != pendingPower) {
            pendingPower = -2;
        }
        if (fastMode) {
            setPromptModes(-2, 5, false);
        } else {
            setPromptModes(-2, -1, false);
        }
        menuActive = false;
    }

    /**
     * Linear search of the script keys; returns the first matching index, or -1 when no script has
     * that key.
     */
    public static int findScript(int coord) {
        for (int i = 0; i < mapCoordsA.length; i++) {
            if (mapCoordsA[i] == coord) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True while any counter is 0 or more; finished (-2) and idle (-1) scripts both count as
     * stopped, and hasPending is cleared when nothing runs.
     */
    public static boolean hasActiveScripts() {
        if (mapCoordsB != null) {
            for (int i = 0; i < mapCoordsB.length; i++) {
                if (mapCoordsB[i] >= 0) {
                    return true;
                }
            }
        }
        hasPending = false;
        return false;
    }

    /** Advances every running script by one tick. */
    private static void stepScripts() {
        // Camera step deltas hold only this tick's movement.
        stepDX = 0;
        stepDY = 0;
        Unit skippedUnit = null;
        // In fast mode key 19 asks to finish: dialogs and shakes are then skipped and no queued
        // script starts. Otherwise keys are cleared each tick unless key 18 is current or was
        // last, or a fade chain is active.
        if (fastMode && ByteIO.isKeyPressed(19)) {
            finishRequested = true;
            ByteIO.resetKeys();
        } else if (ByteIO.getKeyCode() != 18 && ByteIO.getLastKeyCode() != 18) {
            if (!chainActive) {
                ByteIO.resetKeys();
            }
        }
        for (int scriptId = 0; scriptId < mapCoordsA.length; scriptId++) {
            if (mapCoordsB[scriptId] < 0) continue;
            boolean wrapped = true;
            byte[][] scriptBlock = scriptData[scriptId];
            // Post-increment: this pass runs with the old value, e.g. a script just started sees
            // tick 0 and its counter becomes 1.
            int tick = mapCoordsB[scriptId]++;
            for (int slot = 0; slot < scriptBlock.length; slot++) {
                Unit scriptTarget = null;
                byte[] bytes = scriptBlock[slot];
                // A block whose cursor sits on its trailing offset bytes is done; it is removed as
                // a task and does not keep the script running.
                if (scriptOffsets[scriptId][slot] >= bytes.length - 2) {
                    removeTask(slot);
                    continue;
                }
                int targetType = bytes[0];
                switch (targetType) {
                    case 0:
                        // Target type 0 has no unit; it only records the first time the current
                        // key matches the awaited choice key.
                        if (choiceDepth > 0 && ByteIO.getKeyCode() == choiceStack[choiceDepth] && !choiceChosen) {
                            choiceChosen = true;
                        }
                        break;
                    case 2: {
                        int gid = (bytes[2] & 0xff) + ((bytes[3] & 0xff) << 8);
                        scriptTarget = Unit.findById(gid, false);
                        // If the unit is missing, the block is skipped without moving its cursor
                        // and does not keep the script alive this tick.
                        if (scriptTarget == null) continue;
                        break;
                    }
                    case 3: {
                        // Type 3 units are found by a key packing script, slot and unit id, e.g.
                        // script 2, slot 1, id 5 gives 0x200 + 1 + 0x50000 = 328193, matched
                        // against each tracked unit's health field.
                        int tag = (scriptId << 8) + slot;
                        int gid = (bytes[2] & 0xff) + ((bytes[3] & 0xff) << 8);
                        int key = tag + (gid << 16);
                        scriptTarget = null;
                        for (int i = 0; i < spriteCount; i++) {
                            if (menuItems[i] != null && menuItems[i].health == key) {
                                scriptTarget = menuItems[i];
                                break;
                            }
                        }
                        if (scriptTarget == null) continue;
                        break;
                    }
                }
                if (scriptTarget != null) {
                    // Scripted units are shielded and given flag 65536 on every tick, and are
                    // recorded once in menuItems along with their slot.
                    scriptTarget.setShielded(true);
                    scriptTarget.addFlag(65536);
                    boolean tracked = false;
                    for (int i = 0; i < spriteCount; i++) {
                        if (menuItems[i] == scriptTarget) {
                            tracked = true;
                            break;
                        }
                    }
                    if (!tracked) {
                        if (spriteCount < queueCapacity) {
                            spriteIndices[spriteCount] = slot;
                            menuItems[spriteCount++] = scriptTarget;
                        }
                    }
                }
                // Only the step at the cursor is read: its end tick, then its action count and
                // actions.
                int ptr = scriptOffsets[scriptId][slot];
                short endTime = -1;
                short hpEnd = -1;
                short hpTarget = 0;
                int targetX = 0;
                int targetY = 0;
                short endTick = (short) ((bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8));
                ptr += 2;
                int actionCount = bytes[ptr++];
                for (int k = 0; k < actionCount; k++) {
                    int opcode = bytes[ptr++];
                    if (opcode >= 100) {
                        // Arguments are read from a copy; the cursor skips them as a whole.
                        int argPtr = ptr;
                        // The argument length is taken before any reads, so the cursor skips the
                        // whole run even when the command does not fire this tick.
                        int argLen = toTableIndex(opcode);
                        // Commands of 100 or more fire once, exactly on the step's end tick; on
                        // any other tick their bytes are only skipped.
                        if (tick == endTick) {
                            switch (opcode) {
                                case 105: {
                                    // Opcode 105: a first value of 1 sets the dialog flag, then a
                                    // text id and a scene id go to openStageMenu; when that
                                    // returns true, a reached checkpoint jumps to maxProgress and
                                    // requests a finish, and otherwise effect 31 plays.
                                    dialogVisible = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8)) == 1;
                                    argPtr += 2;
                                    int textId = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    int sceneId = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    if (!finishRequested && openStageMenu(0, 1 + cameraOffset, textId, sceneId)) {
                                        if (checkpointReached) {
                                            currentStageIdx = maxProgress;
                                            finishRequested = true;
                                        } else {
                                            playEffect(31);
                                        }
                                    }
                                    break;
                                }
                                case 113: {
                                    // Opcode 113: only with a fade chain active, the script keyed
                                    // by fadeEnd is queued, the chain is reset and navigate(8) is
                                    // called.
                                    if (chainActive) {
                                        pendingPower = findScript(fadeEnd);
                                        resetChain();
                                        navigate(8);
                                    }
                                    break;
                                }
                                case 109: {
                                    // Opcode 109: a unit id above zero toggles that unit, marking
                                    // it dead if it has flag 32 and alive otherwise; a missing
                                    // unit is ignored.
                                    int gid = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    if (gid > 0) {
                                        Unit u = Unit.findById(gid, false);
                                        if (u != null) {
                                            if (u.hasFlag(32)) {
                                                u.markDead();
                                            } else {
                                                u.markAlive();
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 102: {
                                    // Opcode 102 stops playback before navigating to the given map
                                    // number; 103 only stops playback.
                                    int mapNo = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    stopPlayback();
                                    navigate(mapNo);
                                    break;
                                }
                                case 103:
                                    stopPlayback();
                                    break;
                                case 101: {
                                    int coord = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    // Opcode 101 queues the script with this key to start when the
                                    // current one ends, unless runScript marked the queue -2, in
                                    // which case that mark is consumed and nothing is queued.
                                    if (pendingPower == -2) {
                                        pendingPower = -1;
                                    } else {
                                        pendingPower = findScript(coord);
                                    }
                                    break;
                                }
                                case 114: {
                                    // Opcode 114 sets activeSprite's target from an X and Y pair;
                                    // 115 turns Unit sound on only for the value 1; 116 sets
                                    // Unit's scroll offset.
                                    int x = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    int y = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    activeSprite.setTargetPos(x, y);
                                    break;
                                }
                                case 115: {
                                    int val = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    Unit.soundEnabled = val == 1;
                                    break;
                                }
                                case 116: {
                                    Unit.scrollOffset = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    break;
                                }
                                case 110: {
                                    // Opcode 110: -1 sets the height to half the screen with no
                                    // delay; 0 uses the default delay; any other value becomes the
                                    // delay, with zero height.
                                    int duration = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    animPending = true;
                                    if (duration == -1) {
                                        animDelay = 0;
                                        animHeight = halfScreenHeight;
                                    } else {
                                        animHeight = 0;
                                        animDelay = duration == 0 ? defaultAnimDelay : duration;
                                    }
                                    break;
                                }
                                case 111: {
                                    // Opcode 111 stores its delay negated, and zero or negative
                                    // input takes the default, e.g. 12 becomes -12.
                                    int duration = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    animPending = true;
                                    animDelay = duration <= 0 ? defaultAnimDelay : duration;
                                    animDelay = -animDelay;
                                    break;
                                }
                                case 104: {
                                    // Opcode 104 reads a shake amount, a time and a flag byte; the
                                    // amount's sign is dropped, the duration starts equal to the
                                    // amount, and shaking is enabled when the flag byte is 0.
                                    // Nothing changes while a finish is requested.
                                    int amount = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    int time = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    if (!finishRequested) {
                                        shakeEnabled = (bytes[argPtr] & 0xff) == 0;
                                        shakeAmount = Math.abs(amount);
                                        shakeTime = time;
                                        shakeDuration = shakeAmount;
                                    }
                                    break;
                                }
                                case 108: {
                                    // Opcode 108 shows text from group 1 plus cameraOffset and
                                    // marks a dialog open, unless a finish was requested.
                                    int textId = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    if (!finishRequested) {
                                        showText(lookupText(1 + cameraOffset, textId));
                                        dialogOpen = true;
                                    }
                                    break;
                                }
                                case 106: {
                                    // Opcode 106 passes four values to the block's own unit, which
                                    // is also given as the last argument.
                                    int a = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    int b = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    int c = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    int d = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    scriptTarget.handleEvent(a, b, c, d, scriptTarget);
                                    break;
                                }
                                case 112: {
                                    // Opcode 112 sets up a fade: two script keys, then a type that
                                    // chooses chainKey and sometimes fadeStyle.
                                    fadeStart = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    fadeEnd = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    argPtr += 2;
                                    int type = (short) ((bytes[argPtr] & 0xff) + ((bytes[argPtr + 1] & 0xff) << 8));
                                    switch (type) {
                                        case 0:
                                            chainKey = 6;
                                            break;
                                        case 1:
                                            chainKey = 7;
                                            break;
                                        case 2:
                                            chainKey = 8;
                                            break;
                                        case 3:
                                            chainKey = 9;
                                            break;
                                        case 4:
                                            chainKey = 10;
                                            break;
                                        case 5:
                                            chainKey = 11;
                                            fadeStyle = 5;
                                            break;
                                        case 6:
                                            chainKey = 12;
                                            break;
                                        case 7:
                                            chainKey = 13;
                                            break;
                                        case 8:
                                            chainKey = 14;
                                            fadeStyle = 2;
                                            break;
                                        case 9:
                                            chainKey = 15;
                                            break;
                                        default:
                                            // Any other type ends the chain and sets no style.
                                            resetChain();
                                            fadeStyle = -1;
                                            break;
                                    }
                                    // For a valid type the chain starts, any queued script is
                                    // dropped, and the shared gameView is centered and given the
                                    // current style.
                                    if (type >= 0 && type <= 9) {
                                        chainActive = true;
                                        pendingPower = -1;
                                        if (gameView == null) {
                                            gameView = new Sprite();
                                            gameView.setAnimation(fontSet[8]);
                                        }
                                        gameView.setPosition(halfScreenWidth, halfScreenHeight);
                                        gameView.setMode(fadeStyle, -1);
                                    }
                                    break;
                                }
                            }
                        }
                        // Skip the whole argument run, whatever was read above.
                        ptr += argLen;
                        continue;
                    }
                    // Opcodes below 100 act on the block's unit or on the camera; unlike the
                    // commands above, they act from the end tick onward or interpolate up to it.
                    switch (opcode) {
                        case 0x16:
                        case 0x20:
                        case 0x2a: {
                            // Stop commands fire on or after the end tick; a negative amount gets
                            // 256 added, so byte 0xC8 (-56) becomes 200.
                            if (endTick <= tick) {
                                int amount = bytes[ptr];
                                if (opcode == 0x16) {
                                    amount = (short) ((bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8));
                                }
                                if (amount < 0) {
                                    amount += 256;
                                }
                                scriptTarget.stopAndNotify(amount);
                            }
                            if (opcode == 0x16) {
                                ptr += 2;
                            } else {
                                ptr++;
                            }
                            break;
                        }
                        case 0x17:
                        case 0x2b: {
                            // Flag masks are 32-bit, low byte first, and are added (0x17, 0x2b) or
                            // removed (0x18, 0x2c) on or after the end tick.
                            if (endTick <= tick) {
                                int flags = (bytes[ptr] & 0xff)
                                        + ((bytes[ptr + 1] & 0xff) << 8)
                                        + ((bytes[ptr + 2] & 0xff) << 16)
                                        + ((bytes[ptr + 3] & 0xff) << 24);
                                scriptTarget.addFlag(flags);
                            }
                            ptr += 4;
                            break;
                        }
                        case 0x18:
                        case 0x2c: {
                            if (endTick <= tick) {
                                int flags = (bytes[ptr] & 0xff)
                                        + ((bytes[ptr + 1] & 0xff) << 8)
                                        + ((bytes[ptr + 2] & 0xff) << 16)
                                        + ((bytes[ptr + 3] & 0xff) << 24);
                                scriptTarget.removeFlag(flags);
                            }
                            ptr += 4;
                            break;
                        }
                        case 0x19: {
                            // Opcode 0x19 sets a value target that the unit approaches until the
                            // end tick; see the interpolation after the action loop.
                            int newHP = (short) ((bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8));
                            ptr += 2;
                            if (tick <= endTick) {
                                hpEnd = endTick;
                                hpTarget = (short) newHP;
                            }
                            break;
                        }
                        case 0x0b:
                        case 0x0c:
                        case 0x15:
                        case 0x1f:
                        case 0x29: {
                            // Movement targets apply up to and including the end tick and drive
                            // the interpolation below.
                            int x = (short) ((bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8));
                            ptr += 2;
                            int y = (short) ((bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8));
                            ptr += 2;
                            if (tick <= endTick) {
                                targetX = x;
                                targetY = y;
                                // For 0x15 a negative coordinate keeps the unit's current value on
                                // that axis.
                                if (opcode == 0x15) {
                                    if (targetX < 0) targetX = scriptTarget.posX;
                                    if (targetY < 0) targetY = scriptTarget.posY;
                                }
                                // 0x0c treats the point as a center and shifts it by half the
                                // view, then 0x0b and 0x0c clamp it into the map, e.g. with map
                                // width 480, view 240 and half 120, X 400 becomes 280 and then
                                // 240.
                                if (opcode == 0x0c) {
                                    targetX -= halfMaxX;
                                    targetY -= halfMaxY;
                                }
                                if (opcode == 0x0b || opcode == 0x0c) {
                                    if (targetX < 0) targetX = 0;
                                    else if (targetX > mapWidth - maxX) {
                                        targetX = mapWidth - maxX;
                                    }
                                    if (targetY < 0) targetY = 0;
                                    else if (targetY > currentStage - maxY) {
                                        targetY = currentStage - maxY;
                                    }
                                }
                                endTime = endTick;
                            }
                            // A type 3 unit whose step ends at tick 0 is placed at once and
                            // prepared to attack, without waiting for interpolation.
                            if (targetType == 3 && tick == 0 && endTick == 0) {
                                scriptTarget.setPosition(x, y);
                                scriptTarget.prepareAttack();
                            }
                            break;
                        }
                        case 0x22:
                        case 0x23:
                        case 0x24: {
                            // 0x22 to 0x24 name a unit first; when that unit is found, the shared
                            // handling below only consumes the values that follow.
                            int gid = (bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8);
                            ptr += 2;
                            skippedUnit = Unit.findById(gid, false);
                            // falls through to the shared argument handling below
                        }
                        case 0x25:
                        case 0x26:
                        case 0x27: {
                            // The value count is 1, 2 or 3 by the same formula as in loadScript; a
                            // third value is skipped.
                            int pairs = (opcode - 0x22) % 3 + 1;
                            int x = -1;
                            int y = -1;
                            if (pairs >= 1) {
                                x = (bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8);
                                ptr += 2;
                            }
                            if (pairs >= 2) {
                                y = (bytes[ptr] & 0xff) + ((bytes[ptr + 1] & 0xff) << 8);
                                ptr += 2;
                            }
                            if (pairs >= 3) {
                                ptr += 2;
                            }
                            if (skippedUnit != null) {
                                skippedUnit = null;
                            } else if (tick == endTick && pairs == 2) {
                                switch (x) {
                                    case 0:
                                        exitDelay = baseDelay >> 1;
                                        break;
                                    case 1:
                                        exitDelay = 18;
                                        break;
                                    case 2:
                                        exitDelay = 0;
                                        break;
                                    case 7:
                                    case 8:
                                        menuActive = true;
                                        choiceIndex = y;
                                        choiceActive = true;
                                        break;
                                }
                            }
                            break;
                        }
                    }
                }
                // The cursor moves past this step once its end tick is reached or passed; before
                // that, the same step is read again on the next tick.
                if (endTick == tick) {
                    scriptOffsets[scriptId][slot] = ptr;
                } else if (endTick < tick) {
                    scriptOffsets[scriptId][slot] = ptr;
                }
                // Any block with steps left keeps the script running.
                if (scriptOffsets[scriptId][slot] < bytes.length - 2) {
                    wrapped = false;
                }
                // Interpolation divides the remaining distance by the ticks left, so the target is
                // reached at the end tick. Example: camera X 0, target 100, tick 6, end 9 gives a
                // step of 100 / 4 = 25, then 75 / 3 = 25 at tick 7, and so on until X is 100 at
                // tick 9.
                if (endTime >= 0) {
                    // Target type 1 moves the camera and scrolls the viewport; other types move
                    // their unit.
                    if (targetType == 1) {
                        stepDX = (targetX - flashTimer) / (endTime - tick + 1);
                        flashTimer += stepDX;
                        stepDY = (targetY - columnIndex) / (endTime - tick + 1);
                        columnIndex += stepDY;
                        moveViewport(flashTimer, columnIndex, 0, 3, 2);
                    } else if (scriptTarget != null) {
                        int nextX = scriptTarget.posX + ((targetX - scriptTarget.posX) / (endTime - tick + 1));
                        int nextY = scriptTarget.posY + ((targetY - scriptTarget.posY) / (endTime - tick + 1));
                        scriptTarget.setPosition(nextX, nextY);
                    }
                }
                if (hpEnd >= 0) {
                    if (scriptTarget != null) {
                        // The value interpolation works the same way and passes each tick's
                        // in-between value to applyDamage.
                        int nextAtk = scriptTarget.getAttribute() + ((hpTarget - scriptTarget.getAttribute()) / (hpEnd - tick + 1));
                        scriptTarget.applyDamage(nextAtk);
                    }
                }
            }
            // The script is over: every block either ran out of steps or was skipped this tick.
            if (wrapped) {
                // Marked done (-2); when no other script still runs, the exit delay and flags are
                // cleared too.
                mapCoordsB[scriptId] = -2;
                boolean allStopped = true;
                for (int i = 0; i < mapCoordsB.length; i++) {
                    if (mapCoordsB[i] >= 0) {
                        allStopped = false;
                    }
                }
                if (allStopped) {
                    exitDelay = 0;
                    resetFlags();
                }
                clearTasks();
                // Without saveAfterRun the script goes back to idle with its cursors rewound, so
                // it can run again from the start.
                if (!saveAfterRun) {
                    mapCoordsB[scriptId] = -1;
                    byte[][] scriptBlockReset = scriptData[scriptId];
                    for (int i = 0; i < scriptBlockReset.length; i++) {
                        byte[] bytesReset = scriptBlockReset[i];
                        scriptOffsets[scriptId][i] = (bytesReset[bytesReset.length - 2] & 0xff)
                                + (bytesReset[bytesReset.length - 1] << 8 & 0xff);
                    }
                }
                // Prompt, choice and offscreen state are cleared whether or not other scripts
                // still run.
                setPromptModes(-2, -1, false);
                choiceActive = false;
                offscreenGraphics = null;
                resetFlags();
                // A queued script starts now unless a finish was requested; if its index is above
                // the current one, it is stepped later in this same pass. This script's cursors
                // are rewound too, but when saveAfterRun was set its counter stays -2.
                if (pendingPower >= 0 && !finishRequested) {
                    runScript(pendingPower, true, true, true);
                    pendingPower = -1;
                    byte[][] scriptBlockReset = scriptData[scriptId];
                    for (int i = 0; i < scriptBlockReset.length; i++) {
                        byte[] bytesReset = scriptBlockReset[i];
                        scriptOffsets[scriptId][i] = (bytesReset[bytesReset.length - 2] & 0xff)
                                + (bytesReset[bytesReset.length - 1] << 8 & 0xff);
                    }
                }
            }
        }
    }
}
