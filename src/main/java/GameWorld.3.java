/*
 * Holds the game's shared static state, runs a loading script one opcode per call, queues and
 * carries out per-slot sprite load and release requests, and writes unit state into byte buffers
 * for saving. resetScript must run first: it takes the script length from scoreTable and arms
 * flushPending. Each runScriptStep call then runs the opcode at scriptIndex, and stays on it while
 * busy is set. Once the last opcode finishes, exitRequested lets flushPending run pendingAction
 * once. setSlot records requests in slotFlags and scriptBytes, and findNextActiveSlot and
 * executeSlot consume them to change allPanels. clearOutBuffer and clearItemBuffer reset the write
 * positions that writeEntityState and writeItemRecord advance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game state, the step-by-step loading script and save-state serialization.
 */
public final class GameWorld extends ByteIO implements GameFlags, ScreenLayout, ActionTable, MenuConstants, Layout, Renderable, Navigable {
    /**
     * Screen id checked by drawPrompts: value 28 hides the drawn prompt shapes, and value 6 picks
     * frame 51 instead of 50 for right mode -3.
     */
    public static int screenState;

    private static boolean audioEnabled;

    /**
     * Prompt mode for the first position: -1 draws nothing, -2 draws a white shape with
     * ByteIO.drawLine, 5 draws frame 52 at rightLimit, and any other value draws frame 48 at
     * screenWidth minus rightLimit.
     */
    private static int cursorIndex = -1;

    /**
     * Prompt mode drawn at rightLimit: -1 draws nothing, -2 draws a white shape near the right
     * screen edge, -3 draws frame 50 or 51, 5 draws frame 52, and any other value draws frame 49.
     */
    private static int bottomPromptMode = -1;

    /**
     * Holds the requestRedraw argument of the last setPromptModes call.
     */
    private static boolean pendingFlag = false;

    /**
     * One resource path per level, chosen by cameraOffset in opcode 2; it has seven entries, like
     * slotModes and levelTable.
     */
    private static String[] resourcePaths = {"/11", "/12", "/13", "/14", "/15", "/16", "/17"};

    /**
     * Per-level mode; 2 starts the extra animation on slot 12.
     */
    static final int[] slotModes = {2, 2, 2, 2, 2, 2, 2};

    /**
     * Column of a levelTable row used as the palette and frame of the level sprite in opcode 43
     * and the refresh methods.
     */
    private static int frameColumn = 1;

    /**
     * Column of a levelTable row naming the byte block read into levelBlob by opcode 43.
     */
    private static int cursorStep = 2;

    /**
     * Rows are indexed by cameraOffset as {frame set, palette/frame, blob block}; for example
     * level 4 gives {10, 1, 14}: frame set 10, palette 1, block 14.
     */
    private static byte[][] levelTable = {{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14}, {15, 0, 18}, {15, 0, 18}};

    /**
     * Output buffer for writeEntityState; clearOutBuffer zeroes all of it, and entity records
     * start at offset 215.
     */
    public static byte[] cachedSaveData;

    /**
     * Next write offset in cachedSaveData; every field written by writeEntityState advances it by
     * the field's size.
     */
    private static int writePos;

    /**
     * Packed item records of 6 bytes each, filled by writeItemRecord at itemCount * 6.
     */
    private static byte[] itemBuffer;

    private static int itemCount;

    /**
     * Opcode list run by runScriptStep; resetScript takes scriptLength from its length, so it must
     * be set before resetScript.
     */
    private static int[] scoreTable;

    /**
     * Action passed to processPendingAction by flushPending, which then sets it to -1.
     */
    private static int pendingAction;

    /**
     * Position of the current opcode in scoreTable; it advances only on steps that end with busy
     * false.
     */
    private static int scriptIndex;

    private static int scriptLength;

    /**
     * Armed by resetScript and cleared by flushPending, so the pending action runs at most once
     * per script run.
     */
    private static boolean hasSavedGame;

    /**
     * Set when scriptIndex reaches scriptLength; once set, runScriptStep stops advancing and
     * flushPending may fire.
     */
    private static boolean exitRequested;

    /**
     * True while a multi-step opcode (140 or 141) still has work, which keeps scriptIndex on that
     * opcode.
     */
    private static boolean busy;

    /**
     * Counts the extra steps spent on a busy opcode; reset to 0 whenever the index advances.
     */
    private static int waitCounter;

    /**
     * Number of requests counted when opcode 140 or 141 first starts.
     */
    private static int requestTotal;

    private static Animation currentScene;

    private static byte[] saveData;

    private static Animation[] panels;

    /**
     * Map width as grid columns times 11, set by opcode 41.
     */
    private static int mapWidth;

    /**
     * Map height as grid rows times 11, set by opcode 41; for example 16 rows give 176.
     */
    public static int currentStage;

    /**
     * Level index from 0 to 6 used to choose rows in resourcePaths, slotModes and levelTable.
     */
    public static int cameraOffset;

    private static int[] itemCounts;

    private static int menuScrollIndex;

    /**
     * Per-slot request bits: 1 asks for a load, 2 asks for a track update or a release, 4 holds a
     * slot with no work, 8 loads tracks on creation, and 16 starts the sprite on creation. Opcode
     * 20 checks bits 4 and 64, and computeSlotMask checks bit 32.
     */
    private static byte[] slotFlags;

    /**
     * Per-slot requested track mask stored as a short; 65535 becomes -1 here and is masked back to
     * 65535 when a release is checked.
     */
    private static short[] scriptBytes;

    private static byte[] inventoryFlags;

    public static int[] paletteIndices;

    private static int[] bankValues;

    private static byte[] colorTableA;

    private static byte[] colorTableB;

    private static byte[] colorTableC;

    private static byte[] colorTableD;

    private static Graphics offscreenGraphics;

    public static int[] itemFlags;

    public static boolean cheatUnlocked;

    public static Unit mainLayer;

    static Unit activeSprite;

    public static boolean checkpointReached;

    private static boolean hasBonus;

    private static int[] slotEnabled;

    /**
     * Grid size read from the map header in opcode 41; mapWidth and currentStage are derived from
     * it.
     */
    private static int gridCols;

    private static int gridRows;

    private static byte[] levelBlob;

    private static Sprite gameView;

    /**
     * Script and map tables; opcode 23 drops all of them.
     */
    private static byte[][][] scriptData;

    private static short[] mapCoordsA;

    private static short[] mapCoordsB;

    private static int[][] scriptOffsets;

    private static int bankIndex;

    /**
     * Set when the common record is missing or fails the checks in opcode 38.
     */
    private static boolean isTrialMode;

    public static Animation[] allPanels;

    private static Animation backgroundSprite;

    private static boolean forceRedraw;

    /**
     * When notPaused is true, leftMode goes to bottomPromptMode and rightMode to cursorIndex;
     * otherwise the two are swapped, so the flag decides which screen position shows each mode.
     */
    private static void setPromptModes(int leftMode, int rightMode, boolean requestRedraw) {
        if (GameFlags.notPaused) {
            cursorIndex = rightMode;
            bottomPromptMode = leftMode;
        } else {
            cursorIndex = leftMode;
            bottomPromptMode = rightMode;
        }
        pendingFlag = requestRedraw;
    }

    private static void drawPrompts() {
        // Does nothing until opcode 31 has created allPanels[75]. Every frame drawn here comes
        // from allPanels[2], which opcode 52 creates.
        if (allPanels == null || allPanels[75] == null) {
            return;
        }
        forceRedraw = false;
        if (cursorIndex != -1) {
            if (cursorIndex == -2) {
                // The drawn shape is skipped when activeSprite.currentFrame equals 458752 or
                // screenState is 28.
                if (activeSprite.currentFrame != 458752 && screenState != 28) {
                    ByteIO.setColor(16777215);
                    ByteIO.drawLine(5 - 3, 149, 15 - 3, 149, 10 - 3, 157);
                }
            } else if (cursorIndex == 5) {
                allPanels[2].draw(ByteIO.graphicsHandle, 52, ScreenLayout.rightLimit, ScreenLayout.screenHeight - 2, 0);
            } else {
                allPanels[2].draw(ByteIO.graphicsHandle, 48, ScreenLayout.screenWidth - ScreenLayout.rightLimit, ScreenLayout.screenHeight - 2, 0);
            }
        }
        if (bottomPromptMode != -1) {
            if (bottomPromptMode == -2) {
                if (activeSprite.currentFrame != 458752 && screenState != 28) {
                    ByteIO.setColor(16777215);
                    ByteIO.drawLine(ScreenLayout.screenWidth - 10 - 3, 148, ScreenLayout.screenWidth - 3, 148, ScreenLayout.screenWidth - 5 - 3, 156);
                }
            } else {
                // Mode -3 has two frames, 51 on screen 6 and 50 on any other screen.
                if (bottomPromptMode == -3) {
                    if (screenState == 6) {
                        allPanels[2].draw(ByteIO.graphicsHandle, 51, ScreenLayout.rightLimit, ScreenLayout.screenHeight - 2, 0);
                    } else {
                        allPanels[2].draw(ByteIO.graphicsHandle, 50, ScreenLayout.rightLimit, ScreenLayout.screenHeight - 2, 0);
                    }
                } else if (bottomPromptMode == 5) {
                    allPanels[2].draw(ByteIO.graphicsHandle, 52, ScreenLayout.rightLimit, ScreenLayout.screenHeight - 2, 0);
                } else {
                    allPanels[2].draw(ByteIO.graphicsHandle, 49, ScreenLayout.rightLimit, ScreenLayout.screenHeight - 2, 0);
                }
            }
        }
    }

    /**
     * Must run before the first runScriptStep: it rewinds the index, clears busy and
     * exitRequested, and arms flushPending for this run.
     */
    private static void resetScript() {
        exitRequested = false;
        hasSavedGame = true;
        scriptIndex = 0;
        scriptLength = scoreTable.length;
        busy = false;
    }

    /**
     * Returns true only on the first call after a script run armed by resetScript has finished. It
     * runs pendingAction, then disarms itself, so later calls return false until the next
     * resetScript.
     */
    private static boolean flushPending() {
        if (!hasSavedGame || !exitRequested) {
            return false;
        }
        processPendingAction(pendingAction);
        hasSavedGame = false;
        pendingAction = -1;
        return true;
    }

    /**
     * Runs one opcode of the loading script; opcodes that need several steps keep busy set.
     */
    private static void runScriptStep() {
        // An exception in any opcode is printed, and the bookkeeping after the switch still runs
        // with the current value of busy.
        try {
            switch (scoreTable[scriptIndex]) {
            case 0:
                ByteIO.flush();
                break;
            case 1:
                ByteIO.loadResource("/2");
                break;
            case 2:
                // Loads the resource for the current level; for example cameraOffset 3 picks the
                // fourth path.
                ByteIO.loadResource(resourcePaths[cameraOffset]);
                break;

            case 6:
                ByteIO.loadResource("/7");
                break;
            case 7:
                ByteIO.loadResource("/10");
                break;
            case 8:
                ByteIO.loadResource("/9");
                break;
            case 9:
                ByteIO.loadResource("/8");
                break;
            case 20:
                // Queues a release for every slot except 2 that has neither bit 4 nor bit 64 set
                // (68 = 4 | 64). setSlot in mode 1 cancels a pending load and skips slots with no
                // sprite. Otherwise it stores flags 2 and mask 65535, which executeSlot treats as
                // a full release.
                for (int idx = 0; idx < 73; ++idx) {
                    if (idx == 2 || (slotFlags[idx] & 68) != 0) {
                        continue;
                    }
                    setSlot(idx, 65535, 1, 0);
                }
                // Runs every queued request in the same step. The index is not incremented, so the
                // loop depends on executeSlot clearing bits 1 and 2 of each slot it handles; a
                // release, for example, sets the flags to 0.
                for (int idx = findNextActiveSlot(0); idx != -1; idx = findNextActiveSlot(idx)) {
                    executeSlot(idx);
                }
                break;

            case 21:
                // Unloads both level layers, drops the level panels, the offscreen graphics and
                // the level blob, and asks for a collection.
                Sprite.unload(0);
                Sprite.unload(1);
                panels[1] = null;
                panels[2] = null;
                panels[3] = null;
                panels[4] = null;
                panels[0] = null;
                offscreenGraphics = null;
                Sprite.setLoaded(0, true);
                System.gc();
                levelBlob = null;
                break;

            case 22:
                // Empties the actor queues and game tables, then clears every unit array so no
                // unit stays referenced.
                ActorUpdater.drainAllQueues();
                GameState.clearTables();
                activeSprite = null;
                Animation.releaseSlot(1);
                Animation.releaseSlot(2);
                Animation.releaseSlot(3);
                for (int i = 0; i < Unit.activeSlots.length; i++) {
                    Unit.activeSlots[i] = null;
                }
                for (int i = 0; i < Unit.allUnits.length; i++) {
                    Unit.allUnits[i] = null;
                }
                for (int i = 0; i < Unit.pool.length; i++) {
                    Unit.pool[i] = null;
                }
                break;

            case 23:
                // Drops the checkpoint flag and all script and map coordinate tables.
                checkpointReached = false;
                scriptData = null;
                mapCoordsA = null;
                mapCoordsB = null;
                scriptOffsets = null;
                break;

            case 24:
                System.gc();
                break;
            case 30:
                ByteIO.loadStage("/18", 0);
                break;

            case 31:
                // Created with load false, so the track mask 7 sets no frames here; drawPrompts
                // checks this panel before drawing.
                allPanels[75] = createSprite(0, 7, false, false);
                Animation.setSlotSpeed(0, 100);
                allPanels[75].setState(0);
                break;

            case 32: {
                // Uses allPanels[75], so it must follow opcode 31 in the script.
                short[] shorts = (short[]) ByteIO.readShortArray(1);
                allPanels[75].setFrameData(shorts);
                break;
            }

            case 33:
                ByteIO.loadResource("/5");
                backgroundSprite = createSprite(0, 7, false, false);
                ByteIO.flush();
                break;

            case 34:
                ByteIO.flush();
                Renderer.render(GloftIRO3.instance, ByteIO.viewport, ByteIO.getOffsetX(), ByteIO.getOffsetY());
                break;

            case 36:
                pendingAction = 5;
                pendingAction = 3;
                break;

            case 37:
                // Builds per-tile lookup tables once, when either table is missing.
                ByteIO.loadResourcePack("/1");
                // Per-row offset tables built from the tile layout
                if ((Unit.byteBuffer == null || Unit.paletteData == null)) {
                    // Each tile row holds one byte per group (half the columnWidths length,
                    // rounded up) plus a final base byte. For example, 5 widths give 3 groups and
                    // a row of 4 bytes.
                    int columnCount = (Renderable.columnWidths.length + 1) / 2 + 1;
                    Unit.byteBuffer = new byte[(Renderable.tileCount + 15) * columnCount];
                    Unit.paletteData = new byte[(Renderable.tileCount + 15) * columnCount];
                    // Rows run from -15 to tileCount - 1. A negative row i is stored at tileCount
                    // - 1 - i, so -1 lands at tileCount and -15 at tileCount + 14, which is why
                    // the arrays hold tileCount + 15 rows.
                    for(int i = -15; i < Renderable.tileCount; i++) {
                        int tileIndex = (i >= 0 ? i : Renderable.tileCount - 1 + -i);
                        int startIndex = 0;
                        int rowIndex = i;
                        int colorPtr = 0;
                        // remap holds triples of (row, first offset, second offset). This first
                        // pass uses the first offset and the even columnWidths entries; the second
                        // pass uses the second offset and the odd entries.
                        for(int j = 0; j < Renderable.remap.length; j += 3) {
                            if (rowIndex == Renderable.remap[j]) {
                                colorPtr += Renderable.remap[j + 1];
                                break;
                            }
                        }
                        // The base byte is the row's remap offset plus the width of every group
                        // (index below 16) whose row list contains the row.
                        for(int palette = 0; palette < (Renderable.columnWidths.length + 1) / 2; palette++) {
                            int paletteIndex = palette + 1;
                            if (16 > paletteIndex) {
                                for(int p = 0; p < Renderable.rowLists[paletteIndex].length; p++) {
                                    if (Renderable.rowLists[paletteIndex][p] == rowIndex) {
                                        colorPtr += Renderable.columnWidths[palette << 1];
                                        break;
                                    }
                                }
                            }
                        }
                        int colorBase = colorPtr;
                        for(int j = 0; j < Renderable.remap.length; j += 3) {
                            if (i == Renderable.remap[j]) {
                                startIndex += Renderable.remap[j + 1];
                                break;
                            }
                        }
                        int index = 0;
                        // Each group entry is -1 when the group's list lacks the row, otherwise
                        // the remap offset plus the widths of earlier matching groups. Example:
                        // offset 4, groups 1 and 3 match with widths 2 and 3; the entries are 4,
                        // -1 and 6, and the base is 9. Values are cast to byte, so sums above 127
                        // wrap.
                        for(int palette = 0; palette < (Renderable.columnWidths.length + 1) / 2; palette++) {
                            int paletteIndex = palette + 1;
                            Unit.byteBuffer[tileIndex * columnCount + paletteIndex - 1] = -1;
                            for(int p = 0; p < Renderable.rowLists[paletteIndex].length; p++) {
                                if (Renderable.rowLists[paletteIndex][p] == i) {
                                    Unit.byteBuffer[tileIndex * columnCount + paletteIndex - 1] = (byte) (startIndex + index);
                                    index += Renderable.columnWidths[palette << 1];
                                    break;
                                }
                            }
                        }
                        Unit.byteBuffer[tileIndex * columnCount + columnCount - 1] = (byte) colorBase;
                    }
                    for(int i = -15; i < Renderable.tileCount; i++) {
                        int tileIndex = (i >= 0 ? i : Renderable.tileCount - 1 + -i);
                        int startIndex = 0;
                        int rowIndex = i;
                        int colorPtr = 0;
                        for(int j = 0; j < Renderable.remap.length; j += 3) {
                            if (rowIndex == Renderable.remap[j]) {
                                colorPtr += Renderable.remap[j + 2];
                                break;
                            }
                        }
                        for(int palette = 0; palette < (Renderable.columnWidths.length + 1) / 2; palette++) {
                            int paletteIndex = palette + 1;
                            if (16 > paletteIndex) {
                                for(int p = 0; p < Renderable.rowLists[paletteIndex].length; p++) {
                                    if (Renderable.rowLists[paletteIndex][p] == rowIndex) {
                                        colorPtr += Renderable.columnWidths[(palette << 1) + 1];
                                        break;
                                    }
                                }
                            }
                        }
                        int colorBase = colorPtr;
                        for(int j = 0; j < Renderable.remap.length; j += 3) {
                            if (i == Renderable.remap[j]) {
                                startIndex += Renderable.remap[j + 2];
                                break;
                            }
                        }
                        int index = 0;
                        for(int palette = 0; palette < (Renderable.columnWidths.length + 1) / 2; palette++) {
                            int paletteIndex = palette + 1;
                            Unit.paletteData[tileIndex * columnCount + paletteIndex - 1] = -1;
                            for(int p = 0; p < Renderable.rowLists[paletteIndex].length; p++) {
                                if (Renderable.rowLists[paletteIndex][p] == i) {
                                    Unit.paletteData[tileIndex * columnCount + paletteIndex - 1] = (byte) (startIndex + index);
                                    index += Renderable.columnWidths[(palette << 1) + 1];
                                    break;
                                }
                            }
                        }
                        Unit.paletteData[tileIndex * columnCount + columnCount - 1] = (byte) colorBase;
                    }
                }
                // Per-row bitmask with bit p set when rowLists[p] contains the row. Bits are ORed
                // and never cleared, so running this again with the same lists leaves the same
                // mask.
                if (Unit.altCache == null) {
                    Unit.altCache = new int[Renderable.tileCount + 15];
                }
                for(int i = -15; i < Renderable.tileCount; i++) {
                    int tileIndex = (i >= 0 ? i : Renderable.tileCount - 1 + -i);
                    for(int p = 0; p < 16; p++) {
                        for(int k = 0; k < Renderable.rowLists[p].length; k++) {
                            if (Renderable.rowLists[p][k] == i) {
                                Unit.altCache[tileIndex] |= 1 << p;
                            }
                        }
                    }
                }
                break;

            case 38:
                try {
                    byte[] data = ByteIO.readResource("IM3_COMMON");
                    // The record needs at least 83 bytes and a first byte of 1; otherwise trial
                    // mode is set and saveSettings runs.
                    if (data == null || data.length < 83 || data[0] != 1) {
                        isTrialMode = true;
                        saveSettings();
                    } else {
                        isTrialMode = false;
                        bankIndex = data[1];
                        hasBonus = data[12] > 0;
                        bankIndex = bankValues[0];
                        itemCounts[0] = data[8];
                        itemCounts[1] = data[9];
                        itemCounts[2] = data[10];
                        menuScrollIndex = data[11];
                        for(int i = 0; i < 7; i++) {
                            // The four tables hold 7 pairs each, one pair per level, and
                            // difficulty picks the entry in each pair. Their sources start at 27,
                            // 41, 55 and 69, each 14 bytes apart. For example level 3 at
                            // difficulty 1 reads data[69 + 7] = data[76]; the largest index, 69 +
                            // 12 + 1 = 82, fits the 83-byte minimum.
                            colorTableA[(i << 1) + Unit.difficulty] = data[69 + (i << 1) + Unit.difficulty];
                        }
                        for(int i = 0; i < 7; i++) {
                            colorTableB[(i << 1) + Unit.difficulty] = data[27 + (i << 1) + Unit.difficulty];
                        }
                        for(int i = 0; i < 7; i++) {
                            colorTableC[(i << 1) + Unit.difficulty] = data[41 + (i << 1) + Unit.difficulty];
                        }
                        for(int i = 0; i < 7; i++) {
                            colorTableD[(i << 1) + Unit.difficulty] = data[55 + (i << 1) + Unit.difficulty];
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 39:
                ByteIO.playSound("/0");
                // Marks inventoryFlags 1 for each of the 24 track ids that isTrackLoaded reports
                // as not loaded.
                for(int i = 0; i < 24; i++) {
                    int trackId = i;
                    if (!isTrackLoaded(i)) {
                        inventoryFlags[trackId] = 1;
                    }
                }
                ByteIO.loadResource("/3");
                break;

            case 40: {
                // The level index is captured before the loads. Block 0 becomes the save data, and
                // block 1 is loaded as the script. Stage levelIndex + 1 is then loaded, while
                // opcode 30 loads stage 0.
                int levelIndex = cameraOffset;
                byte[] saveP1 = ByteIO.readBytes(0);
                byte[] saveP2 = ByteIO.readBytes(1);
                saveData = saveP1;
                parseSaveData();
                loadScript(saveP2);
                ByteIO.loadStage("/18", levelIndex + 1);
                gameView = null;
                Unit.lastIndex = 0;
                break;
            }

            case 41: {
                Sprite.load(0, ByteIO.readBytes(5), ByteIO.readBytes(6), null, panels[1]);
                byte[] mapHeader;
                // Block 5 is read twice, once for the layer load and once as a header whose first
                // two shorts are the grid columns and rows. For example 20 columns give mapWidth
                // 220.
                gridCols = ByteIO.readShort(mapHeader = ByteIO.readBytes(5), 0);
                gridRows = ByteIO.readShort(mapHeader, 2);
                mapWidth = gridCols * 11;
                currentStage = gridRows * 11;
                break;
            }

            case 42: {
                // Both entities are built from the same init array; only the type-500 entity
                // becomes mainLayer. The save data is applied after the entities exist.
                int[] mainUnitData = new int[] {-10, 0, 0, -1, 6 << 7, 0};
                Unit.createEntity(501, mainUnitData);
                mainLayer = Unit.createEntity(500, mainUnitData);
                applySaveData(saveData);
                Unit.isSplitScreen = false;
                break;
            }

            case 43:
                // For example level 2 uses row {10, 0, 14}: frame set 10, palette and frame 0, and
                // blob block 14.
                panels[1] = createSprite(levelTable[cameraOffset][0], 7, false, false);
                panels[1].setPalette(levelTable[cameraOffset][frameColumn]);
                panels[1].setFrame(levelTable[cameraOffset][frameColumn], 0, -1, -1);
                levelBlob = ByteIO.readBytes(levelTable[cameraOffset][cursorStep]);
                System.gc();
                break;

            case 44:
                // Queues a load (mode 0) for each enabled slot from 0 to 72. The last argument is
                // the flag bits: 8 loads tracks, 16 starts the sprite, 24 does both, and 48 adds
                // bit 32 to 16. Slot 39 asks for tracks 0 to 2 (mask 7), and every other slot asks
                // for track 0.
                Animation.setSlotSpeed(2, 90);
                for(int i = 0; i < 73; i++) {
                    if (slotEnabled[i] == 0) {
                        continue;
                    }
                    switch (i) {
                        case 3:
                            setSlot(i, 1, 0, 8);
                            break;
                        case 4:
                            setSlot(i, 1, 0, 16);
                            break;
                        case 5:
                            setSlot(i, 1, 0, 24);
                            break;
                        case 12:
                            setSlot(i, 1, 0, 8);
                            break;
                        case 13:
                            setSlot(i, 1, 0, 8);
                            break;
                        case 24: case 25: case 26: case 30: case 31: case 42: case 44: case 45: case 48: case 51: case 53:
                            setSlot(i, 1, 0, 8);
                            break;
                        case 28:
                            setSlot(i, 1, 0, 24);
                            break;
                        case 39:
                            setSlot(i, 7, 0, 24);
                            break;
                        case 54:
                            setSlot(i, 1, 0, 48);
                            break;
                        default:
                            setSlot(i, 1, 0, 24);
                            break;
                    }
                }
                break;

            case 46:
                // Resets game state and drops the scene and background references.
                GameState.resetAll();
                currentScene = null;
                backgroundSprite = null;
                break;

            case 52:
                ByteIO.loadResource("/7");
                // allPanels[2] supplies the prompt frames used by drawPrompts.
                allPanels[2] = createSprite(2, 3, false, false);
                allPanels[2].setState(0);
                currentScene = createSprite(1, 3, false, false);
                currentScene.setState(0);
                ByteIO.flush();
                break;

            case 53:
                // Fills data blocks only into panels 3 and 53 that already exist; a missing panel
                // is skipped.
                if (allPanels[3] != null) {
                    allPanels[3].setData(0, ByteIO.readBytes(0));
                    allPanels[3].setData(1, ByteIO.readBytes(1));
                    allPanels[3].setData(2, ByteIO.readBytes(2));
                    allPanels[3].setData(3, ByteIO.readBytes(3));
                }
                if (allPanels[53] != null) {
                    allPanels[53].setData(0, ByteIO.readBytes(4));
                    allPanels[53].setData(1, ByteIO.readBytes(5));
                }
                break;

            case 54:
                // Loads only the save part, unlike opcode 40, which also loads a script and a
                // stage.
                saveData = ByteIO.readBytes(0);
                parseSaveData();
                break;

            case 55:
                ByteIO.resetDisplay();
                break;

            case 56:
                Sprite.setOffset(ByteIO.getOffsetX(), ByteIO.getOffsetY());
                break;

            case 140:
                // On first entry counts slots 0 to 77 with a load request. Each step then runs
                // requests until one sprite has loaded, and busy stays true while queued slots
                // remain.
                if (!busy) {
                    busy = true;
                    int count = 0;
                    for (int i = 0; i < 78; i++) {
                        if ((slotFlags[i] & 1) != 0) {
                            count++;
                        }
                    }
                    requestTotal = count;
                    new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SPRITE REQUESTS");
                }
                busy = executeSpriteRequests();
                break;

            case 141:
                // Same pattern for sound: the count is taken once, then the opcode repeats until
                // hasPendingTracks reports none left.
                if (!busy) {
                    busy = true;
                    requestTotal = countActiveTracks();
                    new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SOUND REQUESTS");
                }
                busy = hasPendingTracks();
                break;

            default:
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Once the script has ended, the index and waitCounter are left unchanged.
        if (exitRequested) {
            return;
        }
        if (busy) {
            ++waitCounter;
        } else {
            ++scriptIndex;
            waitCounter = 0;
            // Reaching the end sets exitRequested, which stops the stepping and arms flushPending.
            if (scriptIndex >= scriptLength) {
                exitRequested = true;
            }
        }
    }

    /**
     * Reads frames from block frameSet. When load is true, it sets a frame for each bit in a
     * positive trackBitmask, stopping once no higher bits remain: mask 5 sets tracks 0 and 2. The
     * sprite starts only when load and autoStart are both true.
     */
    private static Animation createSprite(int frameSet, int trackBitmask, boolean load, boolean autoStart) {
        Animation sprite = new Animation();
        sprite.setFrames(ByteIO.readBytes(frameSet), 0);
        for(int t = 0; (trackBitmask >> t) != 0; t++) {
            if (((trackBitmask >> t) & 1) != 0 && load) {
                sprite.setFrame(t, 0, -1, -1);
            }
        }
        if (load && autoStart) {
            sprite.start();
        }
        return sprite;
    }

    public static void refreshSpriteFrame() {
        // Does nothing until opcode 43 has created panels[1]; the two methods below have no such
        // check and need panels[1] to exist.
        if (panels[1] == null) {
            return;
        }
        panels[1].setPalette(levelTable[cameraOffset][frameColumn]);
    }

    public static void reapplySpriteFrame() {
        panels[1].setPalette(levelTable[cameraOffset][frameColumn]);
    }

    public static void syncSpriteFrame() {
        panels[1].setPalette(levelTable[cameraOffset][frameColumn]);
    }

    /**
     * Call before a round of writeEntityState calls: the whole buffer is zeroed and entity records
     * begin at offset 215.
     */
    static void clearOutBuffer() {
        for(int i = 0; i < cachedSaveData.length; i++) {
            cachedSaveData[i] = 0;
        }
        writePos = 215;
    }

    public static void writeEntityState(Unit unit) {
        // Units with flag 8192 or 2097152, and mainLayer itself, write nothing.
        if (unit.hasFlag(8192) || unit.hasFlag(2097152) || unit == mainLayer) {
            return;
        }
        // The unit type's flag bits choose the fields, written in the fixed order 2, 16, 4, 8, 64,
        // 32, 128, so a reader must follow the same order. For example flags 2 | 64 write 4 + 8 =
        // 12 bytes.
        short typeFlags = Renderable.typeFlags[unit.type];
        if ((typeFlags & 2) != 0) {
            ByteIO.writeShort(cachedSaveData, writePos, (short) unit.posX);
            writePos += 2;
            ByteIO.writeShort(cachedSaveData, writePos, (short) unit.posY);
            writePos += 2;
        }
        if ((typeFlags & 16) != 0) {
            ByteIO.writeInt(cachedSaveData, writePos, unit.anchor);
            writePos += 4;
            ByteIO.writeInt(cachedSaveData, writePos, unit.extraFlagBits);
            writePos += 4;
        }
        if ((typeFlags & 4) != 0) {
            // Movement and offset values drop their low 8 bits before being stored as shorts.
            ByteIO.writeShort(cachedSaveData, writePos, (short) (unit.moveDX >> 8));
            writePos += 2;
            ByteIO.writeShort(cachedSaveData, writePos, (short) (unit.moveDY >> 8));
            writePos += 2;
            ByteIO.writeShort(cachedSaveData, writePos, (short) (unit.offsetX >> 8));
            writePos += 2;
            ByteIO.writeShort(cachedSaveData, writePos, (short) (unit.offsetY >> 8));
            writePos += 2;
        }
        // Writes one int per stat, so the record size depends on the stats array length; units
        // with null stats skip this block.
        if ((typeFlags & 8) != 0 && unit.stats != null) {
            for(int i = 0; i < unit.stats.length; i++) {
                ByteIO.writeInt(cachedSaveData, writePos, unit.stats[i]);
                writePos += 4;
            }
        }
        if ((typeFlags & 64) != 0) {
            ByteIO.writeShort(cachedSaveData, writePos, (short) unit.getStateIndex());
            writePos += 2;
            ByteIO.writeShort(cachedSaveData, writePos, (short) unit.sprite.getFrameIndex());
            writePos += 2;
            ByteIO.writeInt(cachedSaveData, writePos, unit.flags);
            writePos += 4;
        }
        if ((typeFlags & 32) != 0) {
            ByteIO.writeShort(cachedSaveData, writePos, (short) unit.currentFrame);
            writePos += 2;
            ByteIO.writeShort(cachedSaveData, writePos, (short) unit.frameStep);
            writePos += 2;
            // Hit points and elapsed are cut to 16 bits before being written as 4-byte ints. For
            // example 70000 becomes 4464.
            ByteIO.writeInt(cachedSaveData, writePos, (int) (short) unit.hitPoints);
            writePos += 4;
            ByteIO.writeInt(cachedSaveData, writePos, (int) (short) unit.elapsed);
            writePos += 4;
        }
        if ((typeFlags & 128) != 0) {
            // One byte, 1 when the unit is highlighted and 0 otherwise.
            cachedSaveData[writePos++] = unit.isHighlighted() ? (byte) 1 : 0;
        }
    }

    /**
     * Call before a round of writeItemRecord calls: the buffer is zeroed and the record count
     * reset.
     */
    static void clearItemBuffer() {
        for(int i = 0; i < itemBuffer.length; i++) {
            itemBuffer[i] = 0;
        }
        itemCount = 0;
    }

    public static void writeItemRecord(Unit unit) {
        byte[] record = new byte[6];
        // Each record is 2 bytes of health and then 4 bytes of anchor cut to 16 bits. The third
        // record, for example, lands at bytes 12 to 17.
        ByteIO.writeShort(record, 0, (short) unit.health);
        ByteIO.writeInt(record, 2, (int) (short) unit.anchor);
        System.arraycopy(record, 0, itemBuffer, (itemCount++) * 6, 6);
    }

    /**
     * Handles queued slot requests until one of them loads a sprite; returns true while requests remain.
     */
    private static boolean executeSpriteRequests() {
        // executeSlot returns false after a load, so at most one sprite loads per call, while
        // releases and track updates continue in the same call. The result is true only when the
        // loop stopped after a load and a later slot is still queued.
        int slot = findNextActiveSlot(0);
        boolean done = slot == -1;
        while (!done) {
            boolean continueStep = executeSlot(slot);
            slot = findNextActiveSlot(slot + 1);
            done = !continueStep || slot == -1;
        }
        return slot >= 0;
    }

    /**
     * Loads or releases the sprite requested for a slot; returns true when the next slot may follow in the same step.
     */
    private static boolean executeSlot(int slot) {
        boolean isFinished = false;
        // Slot 2 is never handled here, and its flags are left as they are.
        if (slot == 2) {
            return false;
        }
        if ((slotFlags[slot] & 1) != 0) {
            // A load request always creates a new sprite, releasing any existing one first.
            if (allPanels[slot] != null) {
                allPanels[slot].release();
                allPanels[slot] = null;
            }
            if (allPanels[slot] == null) {
                boolean loadTracks = (slotFlags[slot] & 8) != 0;
                boolean autoStart = (slotFlags[slot] & 16) != 0;
                // Slot 3 and slots matched by containsSoundId are always created without track
                // frames and without auto-start; they get their own state afterwards.
                if (slot == 3) {
                    autoStart = false;
                    loadTracks = false;
                }
                if (containsSoundId(slot)) {
                    autoStart = false;
                    loadTracks = false;
                }
                allPanels[slot] = createSprite(slot, scriptBytes[slot], loadTracks, autoStart);
                // Clears bits 1, 2 and 4 and keeps the option bits. Returning false after this
                // makes executeSpriteRequests stop for this step.
                slotFlags[slot] &= ~7;
                if (slot == 3) {
                    Animation.setSlotSpeed(1, 150);
                    allPanels[3].setState(1);
                }
                if (containsSoundId(slot)) {
                    allPanels[slot].setState(2);
                }
            }
        } else if ((slotFlags[slot] & 2) != 0) {
            // A mask of 65535 releases the sprite and clears all flags. Any other mask calls
            // setTrack(m, -1) for each of the 16 tracks that is both present and requested.
            if ((scriptBytes[slot] & '\uffff') == 65535) {
                allPanels[slot].release();
                allPanels[slot] = null;
                slotFlags[slot] = 0;
            } else {
                int currentMask = computeSlotMask(slot);
                for(int m = 0; m < 16; m++) {
                    if (((currentMask & scriptBytes[slot]) & 1 << m) != 0) {
                        allPanels[slot].setTrack(m, -1);
                    }
                }
                slotFlags[slot] &= ~2;
            }
            scriptBytes[slot] = 0;
            isFinished = true;
        } else if ((slotFlags[slot] & 4) != 0) {
            isFinished = true;
        }
        // After every handled slot, slot 12 gets animation 153 when it exists and the level's mode
        // is 2.
        if (allPanels[12] != null && slotModes[cameraOffset] == 2) {
            allPanels[12].setAnimation(0, 153);
        }
        return isFinished;
    }

    private static void setSlot(int index, int trackMask, int mode, int flagBits) {
        // Mode 0 queues a load, but skips it when the sprite exists and asks for no new tracks and
        // no new flag bits above the low three. For example, current mask 1 with a request for
        // mask 1 and flag 8 already set changes nothing.
        if (mode == 0) {
            boolean trackChanged = (~computeSlotMask(index) & trackMask) != 0;
            boolean modeChanged = (~(slotFlags[index] & -8) & flagBits) != 0;
            if (allPanels[index] != null && !trackChanged && !modeChanged) {
                return;
            }
        } else if (mode == 1) {
            // Mode 1 cancels a pending load, and does nothing more when the slot has no sprite.
            if ((slotFlags[index] & 1) != 0) {
                slotFlags[index] = 0;
            }
            if (allPanels[index] == null) {
                return;
            }
        }
        // Replaces the slot's flags: mode 0 gives bit 1 and mode 1 gives bit 2, each ORed with
        // flagBits.
        slotFlags[index] = (byte) ((1 << mode) | flagBits);
        scriptBytes[index] = (short) trackMask;
    }

    /**
     * Starting at slot itself, returns the first slot with bit 1 or 2 set, or -1 once the index
     * reaches 78.
     */
    private static int findNextActiveSlot(int slot) {
        while (true) {
            if (slot >= 78) {
                slot = -1;
                break;
            }
            if ((slotFlags[slot] & 3) != 0) {
                break;
            }
            slot++;
        }
        return slot;
    }

    /**
     * Returns one bit per track the slot's sprite has, from 0 to 15, or 0 when the slot has no
     * sprite.
     */
    private static int computeSlotMask(int slot) {
        if (allPanels[slot] == null) {
            return 0;
        }
        int trackMask = 0;
        for(int track = 0; track < 16; track++) {
            if (!allPanels[slot].hasTrack(track)) {
                if ((slotFlags[slot] & 32) != 0) {
                    continue;
                }
            } else {
                trackMask |= 1 << track;
            }
        }
        return trackMask;
    }

}
