/*
 * Screen handlers for a Canvas game, each taking a step code n: 0 sets the screen up on entry, 1
 * reads keys and advances the transition phase once per frame, 2 paints, 3 runs on leaving, and 4
 * and 5 on resume and suspend, though not every handler takes every code. The handlers share
 * static state instead of returning values. A key press sets actionType, nextAction, actionParam
 * and sometimes activeMenu, then sets phase and phaseTimer; when advancePhase(frameDelta) returns
 * true while phase is 3, those values go to startTransition. Menu icons are chosen by writing
 * frame numbers with setSlotValue into numbered slot groups that the draw helpers paint later.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static Engine engine;
    private static int[][] grid;
    static int scrollOffset;
    private static int animDelay;
    private static int frameCount;
    private static int fontColor;
    public static boolean dirty2;
    public static boolean paused;
    public static int frameCounter2;
    public static long elapsedTime;
    private static int menuX;
    private static int panelY;
    private static int cursorX;
    private static int cursorY;
    public static int levelIndex;
    public static int levelIndex2;
    public static int gameMode;
    private static int pendingAction;
    private static boolean inGame;
    public static int animFrame3;
    public static int equipped;
    private static byte[] saveBuffer;
    private static int[] pageFlags;
    private static int[] itemSizes;
    private static int[] cooldowns;
    private static int[] flags;
    private static String[] levelNames;
    private static int[] activeMenu;
    /**
     * Target screen id handed to startTransition; the stats screen also checks for 24 when it is
     * left, to move on to the next level.
     */
    private static int nextAction;
    private static boolean animating;
    private static boolean flashing;
    private static boolean inShop;
    private static int[] bannerIds;
    private static int[] ammoTypes;
    private static int[] iconIds;
    private static int[] labelIds;
    private static int[] musicIds;
    /**
     * Remembered cursor per screen: entries 11, 12 and 15 are written when the level, save and
     * load screens are left.
     */
    private static int[] effectBuffer;
    /**
     * Item codes of the current menu, indexed by cursor; only the low 28 bits (mask 0xfffffff) are
     * compared when an entry is identified.
     */
    public static int[] codes;
    /**
     * Selected row; on the slot screen it is the first list row shown, kept within 0 to 10 -
     * pickupDelay.
     */
    public static int cursor;
    public static int itemCount;
    private static int actionType;
    private static int actionParam;
    public static boolean isPaused;
    private static boolean confirmPending;
    private static int lastKeyCode;
    private static String lastLabel;
    public static int highlightIndex2;
    private static int pendingHighlight;
    /**
     * Per-mode highest unlocked level, capped at 9; the slot screen lets levelIndex range from -1
     * up to this value.
     */
    public static int[] counters;
    public static byte[] flagBits;
    /**
     * Together with bitPlaneB and bitPlaneC, holds one bit each of a level's three-bit result at
     * index (level << 1) + mode, so each level owns two adjacent entries.
     */
    private static byte[] bitPlaneA;
    private static byte[] bitPlaneB;
    private static byte[] bitPlaneC;
    public static int mode;
    private static boolean soundEnabled;
    private static boolean flagL;
    private static boolean flagM;
    private static int difficulty;
    public static boolean inGame2;
    private static int delay;
    public static byte[] cacheBytes;
    private static short[][][] mapLayers;
    static Sprite2[] sprites;
    /**
     * Transition state: handlers either set 2 with phaseTimer 500 or go straight to 3, and
     * startTransition runs only once advancePhase returns true while this is 3.
     */
    private static int phase;
    private static int phaseTimer;
    private static boolean audioReady;
    private static boolean dirtyBottom;
    private static boolean demoMode;
    private static boolean flagR;
    static int animFrame4;
    public static int scrollX;
    private static boolean backEnabled;
    private static boolean actionPending;
    static int frameCounter3;
    private static short[][] levelGrid;
    private static byte checksum;
    public static int coins;
    private static int[] enemySpeedTable;
    private static int[] enemyHealthTable;
    public static boolean bossDefeated;
    public static int cursorIndexA;
    private static int currentEvent;
    private static boolean dirty;
    /**
     * On the slot screen, the number of list rows drawn at once and the size of the cursor's
     * scroll window.
     */
    private static int pickupDelay;
    private static boolean autoAim;
    private static boolean suspended;
    private static boolean saveFailed;
    public static Sprite2[] layers;
    private static int fadeState;
    private static int fadeLevel;
    private static boolean needsRedraw;
    /**
     * Text cache for the screen in use: the stats screen fills entries 1 to 6, the slot screen
     * entries 0 to 2.
     */
    private static String[] assetNames;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    private long startTime2;
    static int frameDelta;
    static GameCanvas instance;

    /**
     * Stats screen shown after a level ends. Setup records the result, builds six text rows,
     * resets the engine, reloads sprites, raises progress and writes the save record. Input then
     * either continues to the next level (leaving with nextAction 24) or opens the flags menu.
     */
    private void runStatsScreen(int n) {
        if (n == 0) {
            delay = 2;
            checkTriggers();
            int level = levelIndex;
            // Only the low three bits of coins are stored. For example, coins 5 (binary 101) sets
            // the B and A bits and leaves C at 0. Because |= only sets bits, a weaker later result
            // never clears one recorded earlier; coins 8 stores nothing.
            int earned = coins;
            // store the three bits of the result for this level and mode
            bitPlaneB[(level << 1) + mode] |= earned & 1;
            bitPlaneC[(level << 1) + mode] |= earned >> 1 & 1;
            bitPlaneA[(level << 1) + mode] |= earned >> 2 & 1;
            // Rows 1 to 6: row 4 shows the elapsed time and row 6 shows stageTarget(2). Row 5
            // shows stageTarget(1) unless that value is negative, in which case it falls through
            // to getLabel, like rows 1, 2 and 3.
            for (int i2 = 1; i2 < 7; ++i2) {
                if (i2 == 4) {
                    int total = getElapsedSeconds();
                    int minutes = total / 60;
                    int seconds = total % 60;
                    // Seconds are padded to two digits after a leading space: 125 seconds gives "
                    // 2:05", and 130 seconds gives " 2:10".
                    String string = seconds < 10 ? new StringBuffer().append(" ").append(minutes).append(":").append("0").append(seconds).toString() : new StringBuffer().append(" ").append(minutes).append(":").append(seconds).toString();
                    assetNames[i2] = string;
                    continue;
                }
                if (i2 == 6) {
                    assetNames[i2] = new StringBuffer().append(stageTarget(2)).append("").toString();
                    continue;
                }
                if (i2 == 5 && stageTarget(1) >= 0) {
                    assetNames[i2] = new StringBuffer().append(stageTarget(1)).append("").toString();
                    continue;
                }
                assetNames[i2] = getLabel(i2);
            }
            // For each of three goals, slot group 14 rows 0 to 2 show frame 17 when isDone holds
            // and 18 otherwise. Group 6 rows 2 to 4 show frame 14 or 15 depending on
            // hasEnoughUnlocks.
            for (int i4 = 0; i4 < 3; ++i4) {
                if (isDone(i4)) {
                    setSlotValue(14, i4 + 0, 17);
                } else {
                    setSlotValue(14, i4 + 0, 18);
                }
                if (hasEnoughUnlocks(i4)) {
                    setSlotValue(6, i4 + 2, 14);
                    continue;
                }
                setSlotValue(6, i4 + 2, 15);
            }
            ResourceCache.release(0);
            ResourceCache.release(1);
            ResourceCache.release(0);
            unloadLevel();
            saveBuffer = null;
            GameEngine.reset();
            GameEngine.init(true);
            initSlots();
            updateActiveSlots();
            // After the slots are reinitialised, each playable level among indices 0 to 96 whose
            // layer sprite is loaded is reset with setSlotState, and the active slots are then
            // recomputed again.
            for (int i4 = 0; i4 < 97; ++i4) {
                if (!isPlayableLevel(i4) || layers[i4] == null) continue;
                setSlotState(i4, 65535, 1, 0);
            }
            updateActiveSlots();
            // Sprites 1 and 2 are reloaded when either is missing. currentEvent gets 6, parsed
            // from the resource name "/6" with its leading slash cut off. Sprite 2 is loaded only
            // if absent; sprite 1 is always loaded, with a second attempt if the first returns
            // null.
            if (sprites[2] == null || sprites[1] == null) {
                setResourceName("/6");
                currentEvent = Integer.parseInt("/6".substring(1));
                if (sprites[2] == null) {
                    sprites[2] = loadSprite(2, 1, true, true);
                }
                sprites[1] = loadSprite(1, 1, false, false);
                if (sprites[1] == null) {
                    sprites[1] = loadSprite(1, 1, false, false);
                }
                resetStream();
            }
            stopSound(0);
            playSound(2, false);
            phase = 3;
            phaseTimer = 500;
            // Level 9 is handled as the final one: it gets pending action -1 instead of 2, scrolls
            // to offset 31 instead of advancing on continue, and syncs save data below.
            if (levelIndex != 9) {
                setPendingAction(2, 0, false);
            } else {
                setPendingAction(-1, 0, false);
            }
            // Progress only rises. With counters[mode] at 3 and levelIndex 3, it becomes 4. Level
            // 9 leaves it at 9. With counters[mode] at 5 and levelIndex 3, it stays 5.
            if (counters[mode] <= levelIndex && levelIndex <= 9) {
                counters[mode] = levelIndex + 1 > 9 ? 9 : levelIndex + 1;
            }
            dirty = false;
            // While dirty is set, the first accepted confirm shows message 186 and pauses instead
            // of leaving the screen.
            dirty = checkUnlock();
            soundEnabled = true;
            flagL = true;
            cursorIndexA = -1;
            if (levelIndex == 9) {
                autoAim = false;
                difficulty = 1;
                syncSaveData();
            }
            // The save record points at the next level, capped at 9.
            writeSaveRecord(levelIndex < 9 ? levelIndex + 1 : 9, false);
            resetInputState();
        }
        if (n == 1) {
            if (confirmPending) {
                confirmPending = false;
                fadeLevel = 0;
                fadeState = 1;
            } else {
                int key = highestHeldBit();
                // Keys count only once animFrame3 has passed 2.
                if (isActionKey(key) && animFrame3 > 2) {
                    playMusic(18);
                    if (dirty) {
                        showMessage(getString2(186));
                        isPaused = true;
                        dirty = false;
                    }
                    if (!isPaused) {
                        if (levelIndex < 9) {
                            actionType = 4;
                            nextAction = 24;
                            phase = 2;
                            phaseTimer = 500;
                        } else {
                            setScrollOffset(31);
                        }
                    }
                } else if (key == 19 && animFrame3 > 2 && levelIndex != 9) {
                    playMusic(17);
                    activeMenu = flags;
                    nextAction = 6;
                    setScrollOffset(4);
                }
            }
            updateBox();
            if (advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }
        }
        if (n == 2) {
            drawTile(1, 0, 0, 0);
            drawSpriteClipped(mapLayers[1][1]);
            drawTextAt(getString2(141), 1, 2, 0, 0);
            drawRow(6);
            drawTextAt(getString2(enemySpeedTable[levelIndex]), 6, 1, 0, 0);
            drawRow(14);
            for (int i3 = 1; i3 < 7; ++i3) {
                drawStringAt(assetNames[i3], 14, i3 + 2, 0, 0, true);
            }
            drawBox();
        }
        if (n == 3) {
            // levelIndex moves on only when the screen is left through the continue path, which
            // set nextAction 24.
            if (nextAction == 24) {
                ++levelIndex;
            }
            layers[9] = null;
            releaseScreen();
            setVolume(100);
        }
        if (n == 4) {
            suspended = false;
        }
        if (n == 5) {
            suspended = true;
        }
    }

    /**
     * Level briefing screen: shows a level's title, three goal lines and the enemy text. The
     * action key starts play with actionType 1 and nextAction 14. levelIndex2 equal to 23 changes
     * the menu passed on, what key 19 does and whether the preview animates.
     */
    private static void runLevelScreen(int n) {
        if (n == 0) {
            // delay is 1 after a new game starts from the save screen. Here it selects pending
            // action -1 and disables the plain back path below.
            if (delay == 1) {
                setPendingAction(-1, 0, false);
            } else {
                setPendingAction(2, 0, false);
            }
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
            if (levelIndex2 == 23) {
                resetPhase();
            } else {
                phase = 3;
                phaseTimer = 500;
            }
            // Same slot-12 layout that refreshSlotList builds for a chosen level: rows 4 to 6 get
            // frame 17 or 18 by hasFlag, and rows 1 to 3 get 14 or 15 by isTileFlagSet. Rows 12
            // and 13 get the enemyHealthTable value and the value after it.
            for (int i2 = 0; i2 < 3; ++i2) {
                if (hasFlag(levelIndex, i2)) {
                    setSlotValue(12, i2 + 4, 17);
                } else {
                    setSlotValue(12, i2 + 4, 18);
                }
                if (isTileFlagSet(levelIndex, i2)) {
                    setSlotValue(12, i2 + 1, 14);
                    continue;
                }
                setSlotValue(12, i2 + 1, 15);
            }
            setSlotValue(12, 12, enemyHealthTable[levelIndex]);
            setSlotValue(12, 13, enemyHealthTable[levelIndex] + 1);
            cursorIndexA = -1;
        }
        if (n == 1) {
            int key = highestHeldBit();
            if (isActionKey(key)) {
                playMusic(18);
                actionType = 1;
                nextAction = 14;
                activeMenu = levelIndex2 == 23 ? cooldowns : itemSizes;
                phaseTimer = 500;
                phase = 3;
            } else if (key == 19) {
                if (levelIndex2 == 23) {
                    playMusic(17);
                    activeMenu = flags;
                    nextAction = 6;
                    setScrollOffset(4);
                } else if (delay != 1) {
                    playMusic(17);
                    actionType = 4;
                    nextAction = levelIndex2;
                }
                phaseTimer = 500;
                phase = 3;
            }
            if (advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }
            // A redraw is requested every frame here, whatever advancePhase returned.
            needsRedraw = true;
            if (levelIndex2 != 23) {
                animatePreview();
            }
        }
        if (n == 2) {
            drawTile(1, 0, 0, 0);
            drawSpriteClipped(mapLayers[1][1]);
            drawTextAt(getString2(111 + levelIndex), 1, 2, 0, 0);
            drawRow(12);
            for (int i3 = 0; i3 < 3; ++i3) {
                drawStringAt(buildLevelLabel(levelIndex, i3), 12, i3 + 7, 0, 0, true);
            }
            drawTextAt(getString2(enemySpeedTable[levelIndex]), 12, 10, 0, 0);
            needsRedraw = false;
        }
        if (n == 3) {
            effectBuffer[11] = cursor;
        }
        if (n == 4) {
            suspended = false;
            if (levelIndex2 != 23) {
                actionPending = true;
            }
        }
        if (n == 5) {
            suspended = true;
        }
    }

    /**
     * Save menu screen listing item entries. The action key picks a target by the selected entry's
     * code. A confirmation answered with key code 123 and highlight 1 wipes the save and starts
     * from level 0.
     */
    private static void runSaveScreen(int n) {
        if (n == 0) {
            animDelay = 0;
            scrollOffset = 0;
            frameCount = 0;
            setItemList(12, bannerIds, 10);
            setPendingAction(2, 0, false);
            // Entry 62 is dropped from the list unless flagL or bossDefeated holds.
            if (!flagL && !bossDefeated) {
                removeItem(62, true);
            }
            loadMenu(12, 2, 0, 3, 0, 3);
            layoutItems(2, 0);
            resetPhase();
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
        }
        if (n == 3) {
            effectBuffer[12] = cursor;
        }
        if (n == 1) {
            if (confirmPending) {
                confirmPending = false;
                fadeLevel = 0;
                fadeState = 1;
                // This path wipes the save, sets delay 1 and level 0, and heads for screen 32 with
                // parameter 24.
                if (lastKeyCode == 123 && highlightIndex2 == 1) {
                    resetSaveState();
                    delay = 1;
                    levelIndex = 0;
                    syncSaveData();
                    actionType = 4;
                    nextAction = 32;
                    actionParam = 24;
                }
            } else {
                updateCursor();
                int key = highestHeldBit();
                if (isActionKey(key)) {
                    playMusic(18);
                    // Codes 62, 122, 35 and 82 each pick a target. Code 82 also starts at level 0
                    // with delay 1, like the wipe path, but leaves the save untouched.
                    if ((codes[cursor] & 0xfffffff) == 62) {
                        actionType = 4;
                        nextAction = 32;
                        actionParam = 21;
                    } else if ((codes[cursor] & 0xfffffff) == 122) {
                        actionType = 4;
                        nextAction = 32;
                        actionParam = 27;
                    } else if ((codes[cursor] & 0xfffffff) == 35) {
                        actionType = 4;
                        nextAction = 33;
                    } else if ((codes[cursor] & 0xfffffff) == 82) {
                        inGame2 = false;
                        delay = 1;
                        levelIndex = 0;
                        actionType = 4;
                        nextAction = 32;
                        actionParam = 24;
                    }
                    // actionType 2 skips the timed phase. Any other value runs phase 2 for 500,
                    // including a value left from before when no code matched.
                    if (actionType == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        phaseTimer = 500;
                    }
                } else if (key == 19 && isPhaseActive()) {
                    phase = 2;
                    phaseTimer = 500;
                    actionType = 4;
                    nextAction = 6;
                    playMusic(17);
                }
            }
            if (advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }
            needsRedraw = true;
        }
        if (n == 2) {
            if ((needsRedraw || forceRedraw) && !isPaused) {
                drawTile(1, 0, 0, 0);
                drawSpriteClipped(mapLayers[1][1]);
                drawTextAt(getString2(121), 1, 2, 0, 0);
                paintItems();
                // The slider range is itemCount - 3, raised from 1 to 2: 4 items give 2, and 6
                // items give 3.
                drawSlider(menuX, panelY, scrollOffset, itemCount - 3 == 1 ? 2 : itemCount - 3, 20, false);
            }
            needsRedraw = false;
        }
        // On resume, a highlight chosen while the 123 prompt was open is applied once no
        // confirmation is pending.
        if (n == 4 && lastKeyCode == 123 && !confirmPending) {
            highlightIndex2 = pendingHighlight;
        }
    }

    /**
     * Info screen: on entry, three item parameters in group 13 are lowered by 3 for each finished
     * goal. Only key 19 acts here, returning to screen 11. Painting happens only while a redraw is
     * flagged.
     */
    private void runOptionsScreen(int n) {
        if (n == 0) {
            setPendingAction(2, -1, false);
            resetPhase();
            for (int i2 = 0; i2 < 3; ++i2) {
                if (isDone(i2)) {
                    // For example, a parameter of 20 becomes 17.
                    setItemParam(13, i2 + 1, getItemParam(13, i2 + 1) - 3);
                    continue;
                }
                setItemParam(13, i2 + 1, getItemParam(13, i2 + 1));
            }
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
        }
        if (n == 1) {
            int key = highestHeldBit();
            if (key == 19) {
                actionType = 4;
                nextAction = 11;
                playMusic(17);
                phase = 2;
                phaseTimer = 500;
            }
            if (advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }
        }
        if (n == 2 && (needsRedraw || forceRedraw)) {
            GameEngine.clearScreen(0);
            paintHud();
            drawRow(13);
            drawSpriteClipped(mapLayers[1][1]);
            drawTextAt(getString2(153), 1, 2, 0, 0);
            drawOverlay();
        }
    }

    /**
     * Level select screen with two views: levelIndex -1 shows a scrolling list of levels with
     * per-level flag icons, and any other value shows one level's details. Left and right step
     * levelIndex from -1 up to counters[mode] with wrap-around; up and down scroll the list, but
     * only in list view.
     */
    private static void runSlotScreen(int n) {
        if (n == 0) {
            // For example, a width of 240 gives menuX 240 - 30 = 210; panelY is 96 plus half the
            // list panel height.
            menuX = ScreenInfo.screenWidth - (ScreenInfo.screenWidth >> 3);
            panelY = 96 + (PanelOffsets.heightMinus118R >> 1);
            cursorX = 36;
            cursorY = 0;
            setPendingAction(2, -1, false);
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
            cursor = 0;
            phaseTimer = 500;
            levelIndex = -1;
            // Rows 43 to 45 show frames 32 to 34 for full rows and 35 to 37 otherwise.
            if (isRowFull(0)) {
                setSlotValue(11, 43, 32);
            } else {
                setSlotValue(11, 43, 35);
            }
            if (isRowFull(1)) {
                setSlotValue(11, 44, 33);
            } else {
                setSlotValue(11, 44, 36);
            }
            if (isRowFull(2)) {
                setSlotValue(11, 45, 34);
            } else {
                setSlotValue(11, 45, 37);
            }
            for (int i2 = 0; i2 < 3; ++i2) {
                // For example, "4/10" when countFlags returns 4.
                assetNames[i2] = countFlags(i2, mode) + "/" + 10;
            }
            refreshSlotList();
        }
        if (n == 1) {
            int key = highestHeldBit();
            if (key == 19) {
                actionType = 4;
                nextAction = 32;
                playMusic(17);
            } else if (key == 3 || key == 10) {
                playMusic(23);
                // With counters[mode] at 2, left cycles -1, 2, 1, 0, -1, and right cycles -1, 0,
                // 1, 2, -1.
                --levelIndex;
                if (levelIndex < -1) {
                    levelIndex = counters[mode];
                }
                refreshSlotList();
            } else if (key == 4 || key == 12) {
                playMusic(23);
                ++levelIndex;
                if (levelIndex > counters[mode]) {
                    levelIndex = -1;
                }
                refreshSlotList();
            }
            if (key == 1 || key == 8) {
                playMusic(23);
                if (levelIndex == -1) {
                    // The top row index wraps within 0 to 10 - pickupDelay: with pickupDelay 4,
                    // stepping up from 0 gives 6.
                    --cursor;
                    if (cursor < 0) {
                        cursor = 10 - pickupDelay;
                    }
                    refreshSlotList();
                }
            } else if (key == 2 || key == 14) {
                playMusic(23);
                if (levelIndex == -1) {
                    ++cursor;
                    if (cursor > 10 - pickupDelay) {
                        cursor = 0;
                    }
                    refreshSlotList();
                }
            }
            if (advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }
        }
        if (n == 2) {
            drawTile(1, 0, 0, 0);
            drawSpriteClipped(mapLayers[1][1]);
            if (levelIndex != -1) {
                drawTextAt(getString2(111 + levelIndex), 1, 2, 0, 0);
            } else {
                drawTextAt(getString2(122), 1, 2, 0, 0);
            }
            if (levelIndex != -1) {
                drawRow(12);
                for (int i2 = 0; i2 < 3; ++i2) {
                    drawStringAt(buildLevelLabel(levelIndex, i2), 12, i2 + 7, 0, 0, true);
                }
                drawTextAt(getString2(enemySpeedTable[levelIndex]), 12, 10, 0, 0);
            } else {
                drawRow(11);
                // clip the scrolling list while its rows are drawn
                setClipRect(screenGraphics, 35, 96, PanelOffsets.widthMinus70Q, PanelOffsets.heightMinus118R, true);
                for (int i5 = 0; i5 < pickupDelay; ++i5) {
                    // Row i shows title string 111 + cursor + i, the same base used for a single
                    // level's title.
                    drawTextAt(getString2(111 + cursor + i5), 11, i5 + 31, 0, fontColor);
                }
                // The clip is restored to the full base area before the counters and slider are
                // drawn.
                setClipRect(screenGraphics, 0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight, true);
                for (int i8 = 0; i8 < 3; ++i8) {
                    drawTextAt(assetNames[i8], 11, i8 + 46, 0, 0);
                }
                drawSlider(menuX, panelY, cursor, pickupDelay - 3, 12, false);
            }
            Sprite2 sprite = sprites[3];
            // The two arrow frames change to 67 and 65 while isSlotFocused reports slots 4 and 6.
            int frame = !engine.isSlotFocused(4) ? 66 : 67;
            sprite.drawFrame(screenGraphics, frame, 22, 112, 0, 0, 0);
            sprite = sprites[3];
            frame = !engine.isSlotFocused(6) ? 64 : 65;
            sprite.drawFrame(screenGraphics, frame, PanelOffsets.widthMinus22S, 112, 0, 0, 0);
            needsRedraw = false;
        }
        if (n == 3) {
            // Leaving sets cursor and levelIndex to 0; setup puts levelIndex back to -1 on the
            // next entry.
            cursor = 0;
            levelIndex = 0;
        }
        if (n == 4) {
            suspended = false;
        }
        if (n == 5) {
            suspended = true;
        }
    }

    /**
     * Rewrites icon frames for the current view. Detail view uses slot group 12, as on the level
     * screen. In list view, visible row i takes entries 1 + 3i to 3 + 3i of group 11: frames 20,
     * 21 and 22 when hasFlag holds for flags 0, 1 and 2, and 23, 24 and 25 otherwise. For example,
     * row 2 uses entries 7, 8 and 9 for level cursor + 2.
     */
    private static void refreshSlotList() {
        if (levelIndex != -1) {
            for (int i1 = 0; i1 < 3; ++i1) {
                if (hasFlag(levelIndex, i1)) {
                    setSlotValue(12, i1 + 4, 17);
                } else {
                    setSlotValue(12, i1 + 4, 18);
                }
                if (isTileFlagSet(levelIndex, i1)) {
                    setSlotValue(12, i1 + 1, 14);
                } else {
                    setSlotValue(12, i1 + 1, 15);
                }
            }
            setSlotValue(12, 12, enemyHealthTable[levelIndex]);
            setSlotValue(12, 13, enemyHealthTable[levelIndex] + 1);
            return;
        }
        for (int i1 = 0; i1 < pickupDelay; ++i1) {
            if (hasFlag(cursor + i1, 0)) {
                setSlotValue(11, 1 + i1 * 3, 20);
            } else {
                setSlotValue(11, 1 + i1 * 3, 23);
            }
            if (hasFlag(cursor + i1, 1)) {
                setSlotValue(11, 2 + i1 * 3, 21);
            } else {
                setSlotValue(11, 2 + i1 * 3, 24);
            }
            if (hasFlag(cursor + i1, 2)) {
                setSlotValue(11, 3 + i1 * 3, 22);
            } else {
                setSlotValue(11, 3 + i1 * 3, 25);
            }
        }
        setSlotValue(11, 41, 9);
        setSlotValue(11, 42, 7);
    }

    /**
     * Load screen: on entry, reads the stored record and takes its checksum byte; otherwise it
     * marks the save as failed, writes fresh data and uses checksum 0. Entries 158, 159 and 160
     * open screen 29 with parameter 0, 1 or 2, and key 19 returns to screen 11.
     */
    private void runLoadScreen(int n) {
        if (n == 0) {
            setItemList(15, iconIds, 10);
            setPendingAction(2, 0, false);
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
            byte[] byArray;
            // The record is accepted only when present, at least 124 bytes long and starting with
            // 1. Byte 123 is the last of those required bytes.
            if ((byArray = loadRecord("IronMan3_v")) != null && byArray.length >= 124 && byArray[0] == 1) {
                checksum = byArray[123];
            } else {
                saveFailed = true;
                writeSaveData();
                checksum = 0;
            }
            // One icon is set for each of three columns through drawStatusIcon, in group 16, rows
            // 1 to 3.
            for (int i2 = 0; i2 < 3; ++i2) {
                drawStatusIcon(16, i2 + 1, i2);
            }
            loadMenu(15, 15, 0, 3, 0, 3);
            resetPhase();
        }
        if (n == 3) {
            effectBuffer[15] = cursor;
        }
        if (n == 1) {
            updateCursor();
            int key = highestHeldBit();
            if (isActionKey(key)) {
                playMusic(18);
                if ((codes[cursor] & 0xfffffff) == 158) {
                    actionType = 4;
                    nextAction = 29;
                    actionParam = 0;
                } else if ((codes[cursor] & 0xfffffff) == 159) {
                    actionType = 4;
                    nextAction = 29;
                    actionParam = 1;
                } else if ((codes[cursor] & 0xfffffff) == 160) {
                    actionType = 4;
                    nextAction = 29;
                    actionParam = 2;
                }
                if (actionType == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    phaseTimer = 500;
                }
            } else if (key == 19 && isPhaseActive()) {
                playMusic(17);
                actionType = 4;
                nextAction = 11;
                phase = 2;
                phaseTimer = 500;
            }
            if (advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }
        }
        if (n == 2 && (needsRedraw || forceRedraw)) {
            // While paused, only drawOverlay runs.
            if (!isPaused) {
                GameEngine.clearScreen(0);
                paintHud();
                drawSpriteClipped(mapLayers[1][1]);
                drawTextAt(getString2(157), 1, 2, 0, 0);
                drawRow(16);
                paintItems();
            }
            drawOverlay();
        }
    }

    /**
     * Picks one status frame for column n3 in slot n2 of group n. A full column gets 29 + n3,
     * raised to 32 + n3 if the column is also achieved; otherwise it gets 35 + n3. For example,
     * column 1 gets 30, 33 or 36.
     */
    private static void drawStatusIcon(int n, int n2, int n3) {
        if (isColumnFull(n3, 0)) {
            setSlotValue(n, n2, n3 + 29);
            if (isAchieved(n3)) {
                setSlotValue(n, n2, n3 + 32);
                return;
            }
        } else {
            setSlotValue(n, n2, n3 + 35);
        }
    }
}
