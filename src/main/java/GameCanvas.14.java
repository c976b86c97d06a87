/*
 * Runs the game's menu screens: a per-slot setup screen, twelve scrolling text pages, a
 * full-screen info image, a mode picker for starting over, a five-entry difficulty browser and a
 * two-entry level launcher. Each screen is a handler driven by an event code: 0 sets up, 1 reads
 * input once per update, 2 paints to screenGraphics, and 3, 4 and 5 release resources, resume or
 * suspend. The handlers share static state. This includes the menu cursor and codes, phase and
 * phaseTimer, which advancePhase steps before startTransition fires with actionType and
 * nextAction, and save fields such as checksum, counters and flagBits, which are written back
 * through syncSaveData or writeSaveRecord. A message started with showMessageId is answered on a
 * later update, which reads loaded, lastKeyCode and highlightIndex2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Almost every field is static, startTime2 being the only instance field, so all handlers and
 * instances share one menu and save state.
 */
public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static TouchMenuController engine;
    public static int[][] cellGrid;
    private static int[][] grid;

    public static boolean dirty2;
    public static boolean paused;
    public static int levelIndex;
    public static int levelIndex2;
    public static int gameMode;
    private static boolean inGame;
    public static int pixelHeight;
    private static int[] pageFlags;
    private static int[] cooldowns;
    private static int[] activeMenu;
    private static int nextAction;
    private static boolean animating;
    private static boolean flashing;
    private static boolean inShop;
    private static int textScroll;
    private static int[] doorTypes;
    private static int[] powerUpTypes;
    private static int[] iconIds;
    private static int[] labelIds;
    private static int[] effectBuffer;
    public static int[] codes;
    public static int cursor;
    public static int scrollTop;
    private static int actionType;
    private static int actionParam;
    public static boolean isPaused;
    private static boolean loaded;
    private static int lastKeyCode;
    public static int highlightIndex2;
    private static int pendingHighlight;
    public static int[] counters;
    /**
     * Interleaved by mode: entry (i << 1) + mode holds level i's value for mode 0 or 1, so ten
     * levels fill indices 0 to 19; checkAchievements counts 7 as complete.
     */
    public static byte[] flagBits;
    /**
     * Uses the same interleaved layout as flagBits and is cleared together with it when a mode is
     * reset.
     */
    private static byte[] bitPlaneA;
    private static byte[] bitPlaneB;
    private static byte[] bitPlaneC;
    public static int mode;
    private static boolean flagL;
    private static boolean confirmPending;
    private static int difficulty;
    private static int delay;

    private static short[][][] mapLayers;
    private static short[][][] frameData;
    static Sprite2[] sprites;
    private static short[][] itemData;
    /**
     * Set to 2 with phaseTimer 500 to wait before acting, or to 3 to act at once; when
     * advancePhase reports a step while phase is 3, startTransition runs.
     */
    private static int phase;
    private static int phaseTimer;
    private static int pendingAction2;
    private static boolean actionPending;
    static int cursorX3;
    static int cursorY2;
    static int frameCounter3;
    private static short[][] levelGrid;
    private static short[][] altTiles;
    /**
     * Bitmask with one bit per setup slot: bit actionParam is set by entry 31 and cleared by entry
     * 32 on the setup screen, and the whole mask is zeroed when a mode is reset.
     */
    private static byte checksum;
    public static int coins;
    private static int[][] difficultyTable;
    private static int[] ammoCounts;
    private static int[] bossAttackTable;
    public static boolean bossDefeated;
    private static boolean flagU;
    private static boolean touchEnabled;
    private static boolean flagW;
    private static boolean dirty;
    /**
     * Page index shared by the text pages (0 to 11) and the difficulty browser, which only uses
     * its value mod 5.
     */
    private static int hourIndex;
    /**
     * Pixel height of the wrapped page text minus 20; above 107 the text scrolls.
     */
    private static int hudHeight;
    private static boolean lowDetail;
    public static int hudX;
    public static int currentLevel;
    private static String currentResource;
    private static boolean suspended;
    public static Sprite2[] layers;
    private static String labelText;
    private static int fadeState;
    private static int fadeLevel;
    /**
     * Filled by wrapText; element 0 is read as the line count.
     */
    private static short[] textWidths;
    private static boolean needsRedraw;
    private static String[] assetNames;
    private static boolean dialogActive;
    private static GameEngine[] actors;
    private static Sprite cursorSprite;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    private static MIDlet midlet;
    private long startTime2;

    static int frameDelta;

    /**
     * Works on the slot named by actionParam. The menu only moves when isColumnFull(actionParam,
     * 0) holds; otherwise the two layer-17 frame values are drawn shifted by 35 from frameData,
     * and the action argument is -1 instead of 0.
     */
    private void handleSetupScreen(int g) {
        if (g == 0) {
            setItemList(16, doorTypes, 10);
            if (isColumnFull(actionParam, 0)) {
                setPendingAction(2, 0, false);
                mapLayers[17][1][3] = frameData[17][1][3];
                mapLayers[17][2][3] = frameData[17][2][3];
            } else {
                setPendingAction(2, -1, false);
                mapLayers[17][1][3] = (short)(frameData[17][1][3] + 35);
                mapLayers[17][2][3] = (short)(frameData[17][2][3] + 35);
            }
            // Restarts the fade and forces the first paint.
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
            drawStatusIcon(17, 1, actionParam);
            loadMenu(16, 18, 0, 19, 0, 3);
            layoutItems(18, 0);
            resetPhase();
        }
        // Keeps the cursor in effectBuffer[16] when the screen is left.
        if (g == 3) {
            effectBuffer[16] = cursor;
        }
        if (g == 1) {
            if (isColumnFull(actionParam, 0)) {
                updateCursor();
            }
            int key;
            // The action key only counts when the slot's column is full; the chosen entry is
            // compared by its code with the high bits masked off.
            if (isActionKey(key = highestHeldBit()) && isColumnFull(actionParam, 0)) {
                playMusic(18);
                if ((codes[cursor] & 268435455) == 31) {
                    drawStatusIcon(17, 1, actionParam);
                    int slot = actionParam;
                    // Sets this slot's bit, e.g. actionParam 2 sets bit value 4 in checksum.
                    checksum |= 1 << slot;
                    // For slot 1 with progress above zero, stats[23] is reset from stats[24].
                    if (slot == 1 && GameEngine.current.getProgress() > 0) {
                        GameEngine.current.stats[23] = GameEngine.current.stats[24];
                    }
                    resetMenuState();
                    actionType = 4;
                    nextAction = 28;
                    phase = 2;
                    phaseTimer = 500;
                } else
                if ((codes[cursor] & 268435455) == 32) {
                    drawStatusIcon(17, 1, actionParam);
                    int slot = actionParam;
                    checksum = (byte)(checksum & ~(1 << slot));
                    resetMenuState();
                    actionType = 4;
                    nextAction = 28;
                    phase = 2;
                    phaseTimer = 500;
                }
                // actionType 2 goes straight to phase 3; any other value waits in phase 2 with a
                // fresh 500 on the timer.
                if (actionType == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    phaseTimer = 500;
                }
            } else if (key == 19 && isPhaseActive()) {
                playMusic(17);
                actionType = 4;
                nextAction = 28;
                phase = 2;
                phaseTimer = 500;
            }
            boolean advanced;
            // advancePhase consumes frameDelta; on a step the screen repaints, and in phase 3 the
            // queued transition starts with activeMenu.
            if (advanced = advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }
        }
        // Paints only when something changed or forceRedraw is set; while paused only drawHud3
        // runs.
        if (g == 2 && (needsRedraw || forceRedraw)) {
            if (!isPaused) {
                GameEngine.prepareFrame(0);
                paintHud();
                drawSpriteClipped(mapLayers[1][1]);
                // Title and label strings are indexed by slot: 158 + actionParam and 161 +
                // actionParam.
                drawTextAt(getString2(158 + actionParam), 1, 2, 0, 0);
                drawRow(17);
                drawStringAt(getString2(161 + actionParam), 17, 2, 0, 0, true);
                if (isColumnFull(actionParam, 0)) {
                    paintItems();
                }
            }
            drawHud3();
        }
    }

    /**
     * Shows twelve wrapped text pages with a page counter; pages taller than the band scroll
     * upward in a loop, and key 19 returns to the screen held in levelIndex2.
     */
    private static void handleClockScreen(int eventType) {
        if (eventType == 0) {
            setPendingAction(2, -1, false);
            fadeState = 1;
            fadeLevel = 0;
            hourIndex = 0;
            hudHeight = 0;
            updateClockText();
            textScroll = BaseMetrics.baseHeight;
        }
        if (eventType == 1) {
            // Scroll speed in pixels per update; it becomes 4 while key 2 or 14 is held.
            int step = 2;
            int key;
            // Keys 3 and 10 go back a page and 4 and 12 go forward; each page change reloads the
            // text and restarts the scroll at the bottom edge.
            if ((key = highestHeldBit()) != 3 && key != 10) {
                if (key == 4 || key == 12) {
                    playMusic(23);
                    hourIndex++;
                    updateClockText();
                    textScroll = BaseMetrics.baseHeight;
                    // hourIndex reaches 12 before this wrap, so updateClockText sees 12, and 12 %
                    // 12 = 0 gives the same page as after the wrap.
                    if (hourIndex >= 12) {
                        hourIndex = 0;
                    }
                    // Page 11 starts 100 pixels further down, so it takes longer to scroll in.
                    if (hourIndex == 11) {
                        textScroll += 100;
                    }
                } else if (isKeyHeld(2) || isKeyHeld(14)) {
                    // holding the key scrolls the text faster
                    step = 4;
                }
            }
            else {
                playMusic(23);
                // Going back from page 0: -1 becomes abs(-1 + 12) = 11.
                if (--hourIndex < 0) {
                    hourIndex = Math.abs(hourIndex + 12);
                }
                updateClockText();
                textScroll = BaseMetrics.baseHeight;
                if (hourIndex == 11) {
                    textScroll += 100;
                }
            }
            if (key == 19) {
                playMusic(17);
                setScrollOffset(levelIndex2);
            }

            if ((isPressedBitSet(2) || isPressedBitSet(14)) && hudHeight > 107) {
                playMusic(23);
            }
            Sprite2 font = layers[100];
            short lineCount = textWidths[0];
            // Text block height, e.g. 10 lines of height 12 with spacing 2 give 120 + 18 - 20 =
            // 118, which is above 107, so the page scrolls.
            hudHeight = lineCount * font.getLineHeight() + (lineCount - 1) * font.getLineSpacing() - 20;
            if (hudHeight > 107) {
                // Scrolls until the text top passes half the screen height above the top, then
                // restarts at the bottom.
                if (textScroll > -(BaseMetrics.baseHeight >> 1)) {
                    textScroll -= step;
                } else {
                    textScroll = BaseMetrics.baseHeight;
                    if (hourIndex == 11) {
                        textScroll += 100;
                    }
                }
            }

            // updateAction is skipped when returning to screen 12.
            if (levelIndex2 != 12) {
                updateAction();
            }
        }
        if (eventType == 2) {
            // Clears to black before drawing the title.
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, BaseMetrics.baseWidth,
                    BaseMetrics.baseHeight);

            layers[100].drawString(screenGraphics, getString2(90),
                    BaseMetrics.baseWidth >> 1, 20, 3);
            // Clips to the text band, inset 45 pixels per side to match the wrap width baseWidth -
            // 90, so scrolled lines outside it are hidden; the clip is reset right after.
            setClipRect(screenGraphics, 45, 40, BaseMetrics.baseWidth - 90,
                    147, true);
            // Text that fits is centred vertically instead of scrolled.
            if (hudHeight > 107) {
                layers[100].drawWrapped(screenGraphics, labelText, textWidths,
                        BaseMetrics.baseWidth >> 1, textScroll, 0, 999, 3, -1, false);
            } else {
                layers[100].drawWrapped(screenGraphics, labelText, textWidths,
                        BaseMetrics.baseWidth >> 1, BaseMetrics.baseHeight >> 1, 0, 999, 3, -1, false);
            }
            setClipRect(screenGraphics, 0, 0, BaseMetrics.baseWidth,
                    BaseMetrics.baseHeight, true);

            // The counter is 1-based: hourIndex 0 shows 1 / 12 and 11 shows 12 / 12.
            layers[100].drawString(screenGraphics, new StringBuffer().append((hourIndex + 1) % 12 == 0 ? 12 : (hourIndex + 1) % 12).append(" / ").append(12).toString(), BaseMetrics.baseWidth >> 1, BaseMetrics.baseHeight - 20, 3);

            screenGraphics.setColor(16777215);
            Sprite2 font = layers[100];
            short lineCount = textWidths[0];
            // Recomputed during paint, so the scroll icon below matches the height of the text
            // wrapped last.
            hudHeight = lineCount * font.getLineHeight() + (lineCount - 1) * font.getLineSpacing() - 20;

            // Arrow icons switch to their pressed frame while engine reports the matching area
            // pressed.
            sprites[3].drawFrame(screenGraphics, !engine.isPressed(4) ? 66 : 67, 23, 113, 0, 0, 0);
            sprites[3].drawFrame(screenGraphics, !engine.isPressed(6) ? 64 : 65, IconLayout.clockNextIconX, 113, 0, 0, 0);
            if (hudHeight > 107) {
                sprites[3].drawFrame(screenGraphics, !engine.isPressed(8) ? 86 : 87, IconLayout.scrollIconX, 200, 0, 0, 0);
            }
        }
        // On event 4, unless the return target is screen 12, actionPending is raised.
        if (eventType == 4 && levelIndex2 != 12) {
            actionPending = true;
        }
    }

    /**
     * Loads page string 91 + hourIndex % 12, puts the MIDlet-Version app property into it with
     * formatString, and wraps it to baseWidth - 90, the same width as the paint clip.
     */
    private static void updateClockText() {
        if (hourIndex % 12 >= 12) {
            labelText = getString2(91 + (hourIndex + 1) % 12);
        } else {
            labelText = getString2(91 + hourIndex % 12);
        }
        labelText = formatString(labelText, new String[]{midlet
                .getAppProperty("MIDlet-Version")});
        textWidths = layers[100].wrapText(labelText,
                BaseMetrics.baseWidth - 90, false);
    }

    /**
     * Shows a full-screen image with one label. The first action press in mode 0 turns on
     * lowDetail, saves it and swaps the label; any later press loads resource /3 and moves to
     * screen 15.
     */
    private static void handleInfoScreen(int eventType) {
        if (eventType == 0) {
            stopSound(0);
            setPendingAction(-1, 1, false);

            assetNames[0] = getString2(70);

            // The image is loaded only if absent and is kept until event 3 drops it.
            if (sprites[4] == null) {
                setResourceName("/6");
                sprites[4] = loadSprite(4, 1, true, true);
                resetStream();
            }
            pendingAction2 = 1;
            actionPending = true;
        }
        int key;
        if (eventType == 1 && isActionKey(key = highestHeldBit())) {
            playMusic(18);
            if (mode == 0 && !lowDetail) {
                lowDetail = true;
                syncSaveData();
                assetNames[0] = getString2(71);
            } else {
                Sprite.loadResource("/3", 1, true, 1);
                setScrollOffset(15);
            }
        }
        if (eventType == 2) {
            sprites[4].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawStringAt(assetNames[0], 10, 7, 0, 50, true);
        }
        // Events 4 and 5 clear and set suspended.
        if (eventType == 4) {
            suspended = false;
        }
        if (eventType == 5) {
            suspended = true;
        }
        if (eventType == 3) {
            sprites[4] = null;
        }
    }

    /**
     * Picks mode 0 or 1 for a new run and shows message 59 before wiping a mode that has progress;
     * the answer comes back on a later update through loaded.
     */
    private static void handleShopScreen(int eventType) {
        if (eventType == 0) {
            setItemList(-1, powerUpTypes, 10);
            setPendingAction(2, 0, false);
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
            countSaves();
            // Entry 66 is removed unless difficulty is 1 or the boss is defeated; in that state
            // the cursor also stays still and string 72 is painted.
            if (difficulty != 1 && !bossDefeated) {
                removeItem(66, false);
            }
            loadMenu(-1, 2, 0, 3, 0, 3);
            layoutItems(2, 0);
            resetPhase();
        }
        if (eventType == 1) {
            if (loaded) {
                loaded = false;
                fadeLevel = 0;
                fadeState = 1;
                // An answer of 1 to message 59 resets only the chosen mode's progress, then moves
                // on to actionParam.
                if (lastKeyCode == 59
                        && highlightIndex2 == 1) {
                    delay = 1;
                    levelIndex = 0;
                    counters[mode] = 0;
                    // Clears the ten interleaved entries of this mode, e.g. mode 1 clears indices
                    // 1, 3, ..., 19 in all four arrays.
                    for (int i = 0; i <= 9; i++) {
                        flagBits[(i << 1) + mode] = 0;
                        bitPlaneA[(i << 1) + mode] = 0;
                        bitPlaneB[(i << 1) + mode] = 0;
                        bitPlaneC[(i << 1) + mode] = 0;
                    }
                    checksum = 0;
                    // Achievements are re-evaluated after the wipe, hudX is reset, and the save
                    // record is written.
                    checkAchievements();
                    hudX = 0;
                    writeSaveRecord(-1, true);
                    phase = 3;
                    actionType = 4;
                    nextAction = actionParam;
                } else
                if (lastKeyCode == 123
                        && highlightIndex2 == 1) {
                    // An answer of 1 to message 123 resets the whole save through resetSaveState
                    // instead.
                    resetSaveState();
                    delay = 1;
                    levelIndex = 0;
                    syncSaveData();
                    phase = 3;
                    actionType = 4;
                    nextAction = actionParam;
                }
            } else {
                if (difficulty == 1 || bossDefeated) {
                    updateCursor();
                }
                int key;
                if (!isActionKey(key = highestHeldBit())) {
                    if (key == 19 && isPhaseActive()) {
                        phase = 2;
                        phaseTimer = 500;

                        actionType = 4;
                        nextAction = 25;
                        playMusic(17);
                    }
                } else {
                    playMusic(18);
                    if ((codes[cursor] & 268435455) == 65) {
                        mode = 0;
                    } else
                    if ((codes[cursor] & 268435455) == 66) {
                        mode = 1;
                    }
                    // Starting over (actionParam 24) asks first when the chosen mode's counter is
                    // above zero, or flagL is set for mode 0, or confirmPending for mode 1;
                    // otherwise it moves straight to actionParam.
                    if (actionParam == 24 && (counters[mode] > 0
                            || flagL && mode == 0
                            || confirmPending && mode == 1)) {
                        actionType = 2;
                        showMessageId(59, 0, true);
                    } else {
                        actionType = 4;
                        nextAction = actionParam;
                    }
                    if (actionType == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        phaseTimer = 500;
                    }
                }
            }
            boolean advanced;
            if (advanced = advancePhase(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(actionType, nextAction, activeMenu);
                }
            }

            // Set on every update, so this screen repaints each frame whatever advancePhase
            // returns.
            needsRedraw = true;
        }
        if (eventType == 2 && (needsRedraw || forceRedraw)) {
            drawTile(1, 0, 0, 0);
            drawSpriteClipped(mapLayers[1][1]);
            drawTextAt(getString2(63), 1, 2, 0, 0);
            paintItems();
            if (phase == 1 && difficulty != 1
                    && !bossDefeated) {
                drawStringAt(getString2(72), 1, 7, 0, 0, true);
            }
            // Cleared after painting; the update step sets it again.
            needsRedraw = false;
        }
    }

    /**
     * Browses five entries with left and right keys; only an entry that isSeen reports can be
     * picked, and the pick is stored in hudX and saved.
     */
    private static void handleDifficultyScreen(int eventType) {
        if (eventType == 0) {
            if (layers[95] == null) {
                setResourceName("/5");
                layers[95] = loadSprite(95, 1, true,
                        false);
                resetStream();
            }
            // The cursor sprite is anchored at the position stored in frameData[20][6].
            cursorSprite = new Sprite(layers[95], 0, 0);
            cursorSprite.setAnimation(0, -1);
                short x = frameData[20][6][2];
                short y = frameData[20][6][3];
                cursorSprite.setAnchor(2);
                cursorSprite.x = x;
                cursorSprite.y = y;
            refreshDifficultyView();
        }
        if (eventType == 1) {
            cursorSprite.update(frameDelta);
            int key;
            // Keys 18, 5 and 11 select; picking an unseen entry or the one already chosen does
            // nothing.
            if ((key = highestPressedBit()) == 18 || key == 5 || key == 11) {
                if (isSeen(currentLevel) && hudX != currentLevel) {
                    playMusic(18);
                    hudX = currentLevel;
                    syncSaveData();
                }
            } else if (key == 19) {
                playMusic(17);
                setScrollOffset(25);
            }
            if (key == 3 || key == 10) {
                playMusic(23);
                // Back from 0 wraps: abs(-1 + 5) = 4.
                if (--hourIndex < 0) {
                    hourIndex = Math.abs(hourIndex + 5);
                }
                currentLevel = hourIndex % 5;
                refreshDifficultyView();
                onPageChanged();
            } else if (key == 4 || key == 12) {
                playMusic(23);
                // Forward only increments; hourIndex is left unbounded and the view uses hourIndex
                // % 5, e.g. 7 gives entry 2.
                hourIndex++;
                onPageChanged();
            }
            // Recomputed after every update, so the view follows either key.
            currentLevel = hourIndex % 5;
            refreshDifficultyView();
        }
        if (eventType == 2) {
            drawTile(1, 0, 0, 0);
            drawSpriteClipped(mapLayers[1][1]);
            drawTextAt(getString2(35), 1, 2, 0, 0);
            drawRow(20);
            // A marker is drawn when the shown entry is the chosen one.
            if (hudX == currentLevel && isSeen(currentLevel)) {
                short x = frameData[20][8][2];
                short y = frameData[20][8][3];
                    sprites[2].drawAnimFrame(screenGraphics, 17, 0, x, y, 0, 0,
                            0);
            }
            // Shows the four percentages in columns 0 to 3 of difficultyTable, or dashes for an
            // unseen entry.
            if (isSeen(currentLevel)) {
                drawTextAt(
                        new StringBuffer()
                                .append(difficultyTable[currentLevel][0])
                                .append("%").toString(), 20, 11, 0, 0);
                drawTextAt(
                        new StringBuffer()
                                .append(difficultyTable[currentLevel][1])
                                .append("%").toString(), 20, 13, 0, 0);
                drawTextAt(
                        new StringBuffer()
                                .append(difficultyTable[currentLevel][2])
                                .append("%").toString(), 20, 15, 0, 0);
                drawTextAt(
                        new StringBuffer()
                                .append(difficultyTable[currentLevel][3])
                                .append("%").toString(), 20, 17, 0, 0);
                drawEntry(184, 20, 18, 0, 0);
            } else {
                drawTextAt("---", 20, 11, 0, 0);
                drawTextAt("---", 20, 13, 0, 0);
                drawTextAt("---", 20, 15, 0, 0);
                drawTextAt("---", 20, 17, 0, 0);
                drawEntry(51, 20, 18, 0, 0);
            }

            drawTextAt(getString2(41 + currentLevel), 20, 21, 0, 0);

            if (!isSeen(currentLevel)) {
                drawStringAt(getString2(46 + currentLevel), 20, 19, 0, 0, true);
            }

            // UI mode is on only around this draw; the frame is the entry index, or 5 for unseen
            // entries, and overrides the frame set by refreshDifficultyView.
            cursorSprite.sheet.setUiMode(true);
            if (isSeen(currentLevel)) {
                cursorSprite.frame = currentLevel;
            } else {
                cursorSprite.frame = 5;
            }
            cursorSprite.draw();
            cursorSprite.sheet.setUiMode(false);
            sprites[3].drawFrame(screenGraphics, !engine.isPressed(4) ? 66 : 67, 22, 112, 0, 0, 0);
            sprites[3].drawFrame(screenGraphics, !engine.isPressed(6) ? 64 : 65, IconLayout.levelNextIconX,
                    112, 0, 0, 0);
        }
        if (eventType == 3) {
            layers[95] = null;
        }
    }

    /**
     * Syncs menu items with the current entry. A seen entry gets action argument 0 when it differs
     * from hudX and -1 otherwise, an unseen entry always -1, and the fixed item and slot values
     * switch between the two states. Slot 7 takes column 4 of the table and the cursor frame
     * column 5.
     */
    private static void refreshDifficultyView() {
        if (isSeen(currentLevel)) {
            if (currentLevel != hudX) {
                setPendingAction(2, 0, false);
            } else {
                setPendingAction(2, -1, false);
            }
            setFixedItemValue(20, 8, 0);
            setSlotValue(20, 20, 15);
        } else {
            setPendingAction(2, -1, false);
            setFixedItemValue(20, 8, 1);
            setSlotValue(20, 20, 45);
        }
        setSlotValue(20, 7, difficultyTable[currentLevel][4]);
        cursorSprite.frame = difficultyTable[currentLevel][5];
    }

    /**
     * Recomputes four achievement flags from save state and returns true if any markSeen call
     * returned true. Each flag is cleared when its condition fails, except the third, which is
     * only cleared in mode 1 with gameMode 32.
     */
    private static boolean checkAchievements() {
        boolean result = false;

        boolean allA = true;
        // Achievement 1 needs all ten mode-0 entries, the even indices, equal to 7; the loop stops
        // at the first miss.
        for (int i = 0; i < 10; i++) {
            if (flagBits[i << 1] != 7) {
                allA = false;
                break;
            }
        }
        if (allA) {
            if (markSeen(1)) {
                result = true;
            }
        } else {
            clearSeen(1);
        }
        boolean allB = true;
        // Achievement 2 checks the odd indices, the mode-1 entries, the same way.
        for (int i = 0; i < 10; i++) {
            if (flagBits[(i << 1) + 1] != 7) {
                allB = false;
                break;
            }
        }
        if (allB) {
            if (markSeen(2)) {
                result = true;
            }
        } else {
            clearSeen(2);
        }
        // Achievement 3 is set on this exact combination and cleared when mode is 1 and gameMode
        // is 32 without it. Other states leave it unchanged.
        if (counters[1] == 9 && levelIndex == 9
                && mode == 1 && gameMode == 32) {
            if (markSeen(3)) {
                result = true;
            }
        } else {
            if (mode == 1 && gameMode == 32) {
                clearSeen(3);
            }
        }
        int total = 0;
        // Achievement 4 needs countFlags summed over groups 0 to 2 to equal exactly 30.
        for (int i = 0; i < 3; i++) {
            total += countFlags(i, 1);
        }
        if (total == 30) {
            if (markSeen(4)) {
                result = true;
            }
        } else {
            clearSeen(4);
        }
        return result;
    }

    /**
     * Offers two entries; codes 133 and 139 show messages 134 and 138, and an answer of 1 to
     * either runs runFirstLevel or runSecondLevel.
     */
    private void handleSoundScreen(int eventType) {
        if (eventType == 0) {
            setItemList(21, labelIds, 10);
            setPendingAction(2, 0, false);
            loadMenu(-1, 2, 0, 3, 0, 3);
            layoutItems(2, 0);
            resetPhase();
            short result;
            // When the save data's first short reads 0, the second entry is removed.
            if ((result = readShort(GameEngine.saveData, 0)) == 0) {
                removeItem(labelIds[1], false);
            }
            fadeState = 1;
            fadeLevel = 0;
            needsRedraw = true;
        }
        if (eventType == 1) {
            if (loaded) {
                loaded = false;
                fadeLevel = 0;
                fadeState = 1;
                // An answer of 1 returns early, so this update skips cursor input and the phase
                // step.
                if (lastKeyCode == 134 && highlightIndex2 == 1) {
                    runFirstLevel();
                    resetPendingAction();
                    needsRedraw = true;
                    return;
                } else
                if (lastKeyCode == 138 && highlightIndex2 == 1) {
                    runSecondLevel();
                    resetPendingAction();
                    needsRedraw = true;
                    return;
                }
            } else {
                updateCursor();
                int key;
                if (!isActionKey(key = highestHeldBit())) {
                    if (key == 19 && isPhaseActive()) {
                        actionType = 4;
                        nextAction = 11;
                        playMusic(17);
                        phase = 2;
                        phaseTimer = 500;
                    }
                } else {
                    playMusic(18);
                    if ((codes[cursor] & 268435455) == 133) {
                        actionType = 2;
                        showMessageId(134, 0, true);
                        // Cursor and scroll go back to the top while the message is up.
                        cursor = 0;
                        scrollTop = 0;
                    } else
                    if ((codes[cursor] & 268435455) == 139) {
                        actionType = 2;
                        showMessageId(138, 0, true);
                        cursor = 0;
                        scrollTop = 0;
                    }
                    if (actionType == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        phaseTimer = 500;
                    }
                }
                boolean advanced;
                if (advanced = advancePhase(frameDelta)) {
                    needsRedraw = true;
                    if (phase == 3) {
                        startTransition(actionType, nextAction, activeMenu);
                    }
                }
            }
        }
        if (eventType == 2 && (needsRedraw || forceRedraw)) {
            GameEngine.prepareFrame(0);
            paintHud();
            // While a message is up, the list is not drawn and the screen is filled instead.
            if (!isPaused && !dialogActive) {
                drawSpriteClipped(mapLayers[1][1]);
                drawTextAt(getString2(140), 1, 2, 0, 0);
                paintItems();
            }
            if (dialogActive) {
                screenGraphics.setColor(0xFF000000);
                fillRect(screenGraphics, 0, 0,
                        BaseMetrics.baseWidth, BaseMetrics.baseHeight);
            }
            drawHud3();
        }
        if (eventType == 4) {
            // On event 4 after either message, if no answer has been taken yet, highlightIndex2 is
            // restored from pendingHighlight; cursor and scroll are reset in every case.
            if (lastKeyCode == 134 || lastKeyCode == 138) {
                if (!loaded) {
                    highlightIndex2 = pendingHighlight;
                }
            }
            cursor = 0;
            scrollTop = 0;
        }
    }
}
