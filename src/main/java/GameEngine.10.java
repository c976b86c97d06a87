/*
 * Phase-driven screen handlers for the game's canvas. Each handler takes a phase number: 0 sets up
 * fields and layout values, 1 reads the last held key and chooses where to go next, 2 draws, 3
 * stores the cursor or advances the level, and 4 and 5 clear and set the paused flag. The screens
 * share static fields rather than passing values. A key press stores nextState, nextScreen and
 * sometimes pendingSubMode, then sets actionTimer and new_level. On a later frame, when tickTimer
 * returns true and actionTimer is 3, startTransition runs with those stored values. The completion
 * screen writes per-level item bits and unlock progress, which the level browser, detail and slot
 * screens read back later.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    /**
     * Index of the current level. Index 9 is treated as the final level. In the level browser, -1
     * means the list view is shown instead of a single level.
     */
    public static int level;
    private static int returnScreen;
    private static int targetScreen;
    public static boolean debugMode2;
    public static int animFrame;
    private static int stateTimer;
    private static int stateCounter;
    private static byte[] bufferC;
    static int currentSpriteId;
    private static int[] screenW;
    private static int[] screenH;
    private static int[] menuOptsA;
    private static int[] menuOptsB;
    private static int[] menuOptsC;
    private static int[] menuOptsD;
    private static int[] activeOptions;
    private static int nextScreen;
    private static boolean menuActive;
    public static Image logoImage;
    private static short[] shortValues;
    private static int[] mainMenuIds;
    private static int[] pauseMenuIds;
    private static int[] iconIds2;
    private static int[] bannerIds;
    private static int[] aboutMenuIds;
    private static int[] optionIds;
    private static int[] savedSelection;
    private static int[] menuItems;
    /**
     * Cursor index into menuItems on list menus. In the level browser it is instead the first
     * level shown on the page.
     */
    private static int commandIndex;
    private static int nextState;
    /**
     * Extra selector passed to the next screen. For the slot screens it is the slot number, from 0
     * to 2.
     */
    private static int pendingSubMode;
    private static boolean textShown;
    private static boolean backPressed;
    private static int keyCode;
    private static String pendingText;
    private static int dialogX;
    private static boolean dialogOpen;
    private static int dialogY;
    /**
     * Highest level index each player may select, indexed by currentPlayer and capped at 9 by the
     * completion screen.
     */
    private static int[] unlockedLevels;
    public static byte[] bufferB;
    /**
     * The three item-flag arrays hold two entries per level, indexed by (level << 1) +
     * currentPlayer. Each entry stores one bit of the coins value from a finished level.
     */
    private static byte[] itemFlags2;
    private static byte[] itemFlags0;
    private static byte[] itemFlags1;
    public static int currentPlayer;
    private static boolean resultReady;
    private static boolean justFinishedLevel;
    private static boolean slotsDirty;
    private static int endingStage;
    private static boolean endingShown;
    public static boolean isCutscene;
    private static int animTimer;
    public static byte[] tileBits;
    private static short[][][] layouts;
    private static short[][][] baseLayouts;
    private static Sprite[] menuSprites;
    /**
     * Set to 3 when a transition should start on the next tickTimer hit. The value 2 is set
     * together with new_level = 500 on the other request paths.
     */
    private static int actionTimer;
    private static int new_level;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean saveDirty;
    private static boolean returnRequested;
    static int cursorX;
    static int cursorY;
    private static short[][] columnData;
    /**
     * Bit mask with one bit per slot. It is loaded from byte 123 of the save record, set or
     * cleared by the slot screen, and read nowhere else in these handlers.
     */
    private static byte lastButton;
    public static int coins;
    private static int[] levelTextIds;
    private static int[] levelIconIds;
    private static boolean keepContinueItem;
    private static boolean timerRunning;
    private static boolean selectionChanged;
    public static int selectedItem;
    private static boolean spritesVisible;
    private static int currentDataId;
    private static boolean achievementPending;
    private static int repeatCount;
    /**
     * Number of level rows shown on one page of the level browser. The scroll range of
     * commandIndex is 0 to 10 - itemsPerPage.
     */
    private static int itemsPerPage;
    private static boolean endingSkipped;
    private static boolean hudVisible;
    private static boolean paused;
    public static Sprite[] layers;
    private static String statusText;
    private static int fadeDirection;
    private static int barWidth;
    private static boolean needsRepaint;
    /**
     * Text rows built during setup and drawn later. The completion screen fills rows 1 to 6, and
     * the level browser fills rows 0 to 2 with medal totals.
     */
    private static String[] lines;
    public static Graphics screenGraphics = null;
    private static boolean forceRepaint;
    /**
     * Default canvas size of 240 by 320. The level browser centres its level number and rings
     * using these values.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    static int frameDeltaMs;
    private static String cachedText = null;
    private static Random random;
    private static byte[] bufferD;
    private static byte[] chunkBuffer;

    /**
     * Level-completion screen. Phase 0 records the level's item bits, builds the stats text, frees
     * game resources, loads two menu sprites if needed, unlocks the next level and saves. Phase 1
     * waits for a confirm or back key. Phase 3 moves level forward when leaving for screen 24.
     */
    private void runMainMenu(int phase) {
        if (phase == 0) {
            animTimer = 2;
            checkOverlayTriggers();
            int finishedLevel = level;
            int collected = coins;
            // Worked example: coins = 5 (binary 101) on level 3 for player 1 gives index 7. Bits 0
            // and 2 are OR-ed into itemFlags0[7] and itemFlags2[7], and itemFlags1[7] is left
            // unchanged. Because the bits are OR-ed, replaying a level never clears an item earned
            // earlier.
            int levelIndex = finishedLevel;
            // Store the collected-item bits for this level and player.
            itemFlags0[(levelIndex << 1) + currentPlayer] |= collected & 1;
            itemFlags1[(levelIndex << 1) + currentPlayer] |= collected >> 1 & 1;
            itemFlags2[(levelIndex << 1) + currentPlayer] |= collected >> 2 & 1;
            // Rows 1 to 6 are filled: row 4 holds the elapsed time, row 6 holds stat 2, and row 5
            // holds stat 1 only when that stat is not negative. Every other row, including row 5
            // when stat 1 is negative, takes its text from getLabel.
            for (int row = 1; row < 7; row++) {
                if (row == 4) {
                    String[] target = lines;
                    int targetRow = row;
                    int seconds;
                    int minutes = (seconds = getTimeSeconds()) / 60;
                    int remainder;
                    String text;
                    // Seconds are zero-padded to two digits. For example, 125 seconds gives
                    // minutes 2 and remainder 5, which becomes " 2:05", while 130 seconds becomes
                    // " 2:10". Both strings keep a leading space.
                    if ((remainder = seconds % 60) < 10) {
                        text = new StringBuffer().append(" ").append(minutes).append(":").append("0").append(remainder).toString();
                    } else {
                        text = new StringBuffer().append(" ").append(minutes).append(":").append(remainder).toString();
                    }
                    target[targetRow] = text;
                } else if (row == 6) {
                    String[] target = lines;
                    StringBuffer buffer = new StringBuffer();
                    int stat = 2;
                    target[row] = buffer.append(getStatValue(stat)).append("").toString();
                } else if (row == 5 && getStatValue(1) >= 0) {
                    String[] target = lines;
                    StringBuffer buffer = new StringBuffer();
                    int stat = 1;
                    target[row] = buffer.append(getStatValue(stat)).append("").toString();
                } else {
                    lines[row] = getLabel(row);
                }
            }
            // For each of the three medals, isOverlayDone picks value 17 or 18 for item medal in
            // layout 14. Separately, hasEnoughMedals picks value 14 or 15 for item medal + 2 in
            // layout 6.
            for (int medal = 0; medal < 3; medal++) {
                if (isOverlayDone(medal)) {
                    setScriptField7(14, medal + 0, 17);
                } else {
                    setScriptField7(14, medal + 0, 18);
                }
                if (hasEnoughMedals(medal)) {
                    setScriptField7(6, medal + 2, 14);
                } else {
                    setScriptField7(6, medal + 2, 15);
                }
            }
            // Game-level resources are released before the menu sprites are loaded, and slot
            // processing runs before and after the slot pass below.
            Animation.release(0);
            Animation.release(1);
            Animation.release(0);
            releaseSprites();
            bufferC = null;
            layers[currentSpriteId] = null;
            Unit.clearLists();
            Unit.clearPools(true);
            resetSlots();
            processSlots();
            // Slots 0 to 98 are scanned. Each slot that isRegularSlot accepts and that still has a
            // layer gets setSlot(slot, 65535, 1, 0). The two processSlots calls bracket this pass.
            for (int slot = 0; slot < 99; slot++) {
                if (isRegularSlot(slot) && layers[slot] != null) {
                    setSlot(slot, 65535, 1, 0);
                }
            }
            processSlots();
            // Archive "/6" is opened only when either menu sprite is missing. currentDataId is
            // taken from the same archive path, and the archive is closed again before continuing.
            if (menuSprites[2] == null || menuSprites[1] == null) {
                openArchive("/6");
                currentDataId = parseLevelNumber("/6");
                if (menuSprites[2] == null) {
                    menuSprites[2] = createSprite(2, 1, true, true);
                }
                menuSprites[1] = createSprite(1, 1, true, true);
                if (menuSprites[1] == null) {
                    menuSprites[1] = createSprite(1, 1, true, true);
                }
                closeArchive();
            }
            stopSound(0);
            actionTimer = 3;
            new_level = 500;
            // The final level (index 9) sets message -1. Every other level sets message 2.
            if (level != 9) {
                setMessage(2, 0, false);
            } else {
                setMessage(-1, 0, false);
            }
            // Unlock progress only moves forward, and only when the finished level is at or beyond
            // the current unlock. Example: with unlock 3, finishing level 3 raises it to 4, while
            // finishing level 2 leaves it at 3. Finishing level 9 stays capped at 9.
            if (unlockedLevels[currentPlayer] <= level && level <= 9) {
                unlockedLevels[currentPlayer] = level + 1 > 9 ? 9 : level + 1;
            }
            achievementPending = false;
            // The flag is cleared and then replaced by checkAchievements. Phase 1 uses it to show
            // one extra text before leaving the screen.
            achievementPending = checkAchievements();
            resultReady = true;
            justFinishedLevel = true;
            selectedItem = -1;
            // After the final level the ending sequence is armed at stage 1 and the save is
            // updated, before the slot data below is saved.
            if (level == 9) {
                endingSkipped = false;
                endingStage = 1;
                updateSave();
            }
            // The slot data is saved with the next level index, capped at 9 in the same way as the
            // unlock.
            saveSlotData(level < 9 ? level + 1 : 9, false);
            clearInput();
        }
        if (phase == 1) {
            // playJingle runs on the first five phase-1 frames only. Phase 3 resets repeatCount,
            // so the next entry plays it again.
            if (repeatCount < 5) {
                playJingle(2, false);
                repeatCount++;
            }
            // A pending back flag is consumed here and restarts the fade bar instead of handling a
            // key on this frame.
            if (backPressed) {
                backPressed = false;
                barWidth = 0;
                fadeDirection = 1;
            } else {
                int key;
                // The confirm key is ignored until animFrame passes 2. If an achievement is
                // pending, text 186 is shown and textShown is set. While textShown stays set, this
                // press does not leave the screen.
                if (canInteract(key = lastHeldKey()) && animFrame > 2) {
                    playSound(18);
                    if (achievementPending) {
                        int textId = 186;
                        showText(getChunkString(textId));
                        textShown = true;
                        achievementPending = false;
                    }
                    if (!textShown) {
                        // Levels below 9 request state 4 and screen 24 with a timed transition.
                        // Phase 3 then advances level because the target is screen 24. The final
                        // level instead calls setLevel(31).
                        if (level < 9) {
                            nextState = 4;
                            nextScreen = 24;
                            actionTimer = 2;
                            new_level = 500;
                        } else {
                            setLevel(31);
                        }
                    }
                } else if (key == 19 && animFrame > 2 && level != 9) {
                    playSound(17);
                    activeOptions = menuOptsC;
                    nextScreen = 6;
                    setLevel(4);
                }
            }
            updateScreenState();
            // tickTimer is advanced by the frame time. A transition starts only when the timer
            // fires and actionTimer is 3, so requests that set actionTimer to 2 do not trigger
            // startTransition here.
            if (tickTimer(frameDeltaMs)) {
                needsRepaint = true;
                if (actionTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }
        }
        if (phase == 2) {
            runScriptAt(1, 0, 0, 0);
            drawItem(layouts[1][1]);
            int titleId = 141;
            drawScriptAt(getChunkString(titleId), 1, 2, 0, 0);
            runScriptRow(6);
            int nameId;
            drawScriptAt(getChunkString(nameId = levelTextIds[level]), 6, 1, 0, 0);
            runScriptRow(14);
            // Stats rows 1 to 6 are drawn at items 3 to 8 of layout 14.
            for (int row = 1; row < 7; row++) {
                drawTextAt(lines[row], 14, row + 2, 0, 0, true);
            }
            renderOverlay();
        }
        if (phase == 3) {
            repeatCount = 0;
            // The level is advanced only when this screen is left for screen 24, so the next
            // screen sees the following level.
            if (targetScreen == 24) {
                level++;
            }
            layers[10] = null;
            clearOverlay();
            if (hasValidSaveData()) {
                AudioPlayer.queueStop();
            }
        }
        if (phase == 4) {
            paused = false;
        }
        if (phase == 5) {
            paused = true;
        }
    }

    /**
     * Level detail screen for the current level. It shows per-medal icons, the level's icon pair,
     * a title and a name. Its behaviour depends on whether it was entered with returnScreen 23.
     */
    private static void runOptionsMenu(int phase) {
        if (phase == 0) {
            // When animTimer is 1, message -1 is set instead of message 2. Phase 1 uses the same
            // animTimer test to block the back action.
            if (animTimer == 1) {
                setMessage(-1, 0, false);
            } else {
                setMessage(2, 0, false);
            }
            fadeDirection = 1;
            barWidth = 0;
            needsRepaint = true;
            // With returnScreen 23 the timer is simply reset. Otherwise actionTimer becomes 3, so
            // the next tickTimer hit calls startTransition with whatever nextState and nextScreen
            // already hold.
            if (returnScreen == 23) {
                resetTimer();
            } else {
                actionTimer = 3;
                new_level = 500;
            }
            // Items 4 to 6 of layout 12 show 17 or 18 depending on hasBlockFlag. Items 1 to 3 show
            // 14 or 15 depending on hasTileBit. updateLevelButtons repeats this exact mapping for
            // the detail view.
            for (int medal = 0; medal < 3; medal++) {
                if (hasBlockFlag(level, medal)) {
                    setScriptField7(12, medal + 4, 17);
                } else {
                    setScriptField7(12, medal + 4, 18);
                }
                if (hasTileBit(level, medal)) {
                    setScriptField7(12, medal + 1, 14);
                } else {
                    setScriptField7(12, medal + 1, 15);
                }
            }
            // Items 12 and 13 get a consecutive pair of values starting at the level's entry in
            // levelIconIds.
            setScriptField7(12, 12, levelIconIds[level]);
            setScriptField7(12, 13, levelIconIds[level] + 1);
            selectedItem = -1;
        }
        if (phase == 1) {
            int key;
            // Confirm moves to state 1 and screen 14. It uses menuOptsB when entered from screen
            // 23 and menuOptsA otherwise.
            if (canInteract(key = lastHeldKey())) {
                playSound(18);
                nextState = 1;
                nextScreen = 14;
                if (returnScreen == 23) {
                    activeOptions = menuOptsB;
                } else {
                    activeOptions = menuOptsA;
                }
                new_level = 500;
                actionTimer = 3;
            } else if (key == 19) {
                if (returnScreen == 23) {
                    playSound(17);
                    activeOptions = menuOptsC;
                    nextScreen = 6;
                    setLevel(4);
                } else if (animTimer != 1) {
                    playSound(17);
                    nextState = 4;
                    nextScreen = returnScreen;
                }
                new_level = 500;
                actionTimer = 3;
            }
            if (tickTimer(frameDeltaMs)) {
                needsRepaint = true;
                if (actionTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }
            // needsRepaint is forced on every update frame. As a result phase 2 redraws each
            // frame, even though it clears the flag.
            needsRepaint = true;
            if (returnScreen != 23) {
                updateTransition2();
            }
        }
        if (phase == 2) {
            runScriptAt(1, 0, 0, 0);
            drawItem(layouts[1][1]);
            int titleId;
            // The title string is 111 + level, so level 3 draws string 114. The level browser uses
            // the same numbering.
            drawScriptAt(getChunkString(titleId = 111 + level), 1, 2, 0, 0);
            runScriptRow(12);
            for (int medal = 0; medal < 3; medal++) {
                // The three item labels go to items 7 to 9 of layout 12.
                drawTextAt(buildItemLabel(level, medal), 12, medal + 7, 0, 0, true);
            }
            int nameId;
            drawScriptAt(getChunkString(nameId = levelTextIds[level]), 12, 10, 0, 0);
            needsRepaint = false;
        }
        if (phase == 3) {
            repeatCount = 0;
            // Each screen keeps its cursor in its own savedSelection entry. This one uses 11, and
            // the other screens use 12, 15 and 16.
            savedSelection[11] = commandIndex;
        }
        if (phase == 4) {
            paused = false;
            // Resuming sets returnRequested only when the screen was not entered from screen 23.
            if (returnScreen != 23) {
                returnRequested = true;
            }
        }
        if (phase == 5) {
            paused = true;
        }
    }

    /**
     * Menu screen built from bannerIds in layout 12. Each selected item maps to a target screen
     * and sub-mode. A dialog path resets progress to level 0.
     */
    private static void runContinueMenu(int phase) {
        if (phase == 0) {
            initMenu(12, bannerIds, 9);
            setMessage(2, 0, false);
            // Item 62 is removed unless a level was just finished or keepContinueItem is set.
            if (!justFinishedLevel && !keepContinueItem) {
                removeItem(62, true);
            }
            buildLayer(12, 2, 0, 3, 0, 3);
            assignShading(2, 0);
            resetTimer();
            // Right after a level is finished, the cursor starts on entry 1 instead of the saved
            // position.
            if (justFinishedLevel) {
                commandIndex = 1;
            }
            fadeDirection = 1;
            barWidth = 0;
            needsRepaint = true;
        }
        if (phase == 3) {
            savedSelection[12] = commandIndex;
        }
        if (phase == 1) {
            if (backPressed) {
                backPressed = false;
                barWidth = 0;
                fadeDirection = 1;
                // When the back flag arrives with keyCode 123 and dialogX equal to 1, progress is
                // reset: animTimer becomes 1, level becomes 0, and the save is updated. Then
                // screen 32 is requested with sub-mode 24.
                if (keyCode == 123 && dialogX == 1) {
                    reset();
                    animTimer = 1;
                    level = 0;
                    updateSave();
                    nextState = 4;
                    nextScreen = 32;
                    pendingSubMode = 24;
                }
            } else {
                updateSelection();
                int key;
                if (canInteract(key = lastHeldKey())) {
                    playSound(18);
                    // Menu entries are compared using only their low 28 bits, since 268435455 is
                    // 2^28 - 1. Entry 62 leads to screen 32 with sub-mode 21, entry 122 to screen
                    // 32 with sub-mode 27, entry 35 to screen 33, and entry 82 clears isCutscene
                    // and restarts from level 0 on screen 32 with sub-mode 24.
                    if ((menuItems[commandIndex] & 268435455) == 62) {
                        nextState = 4;
                        nextScreen = 32;
                        pendingSubMode = 21;
                    } else if ((menuItems[commandIndex] & 268435455) == 122) {
                        nextState = 4;
                        nextScreen = 32;
                        pendingSubMode = 27;
                    } else if ((menuItems[commandIndex] & 268435455) == 35) {
                        nextState = 4;
                        nextScreen = 33;
                    } else if ((menuItems[commandIndex] & 268435455) == 82) {
                        isCutscene = false;
                        animTimer = 1;
                        level = 0;
                        nextState = 4;
                        nextScreen = 32;
                        pendingSubMode = 24;
                    }
                    // None of the branches above assign 2 to nextState. So the immediate
                    // actionTimer value 3 is chosen only when nextState already held 2 from
                    // earlier.
                    if (nextState == 2) {
                        actionTimer = 3;
                    } else {
                        actionTimer = 2;
                        new_level = 500;
                    }
                } else if (key == 19 && isBusy()) {
                    actionTimer = 2;
                    new_level = 500;
                    nextState = 4;
                    nextScreen = 6;
                    playSound(17);
                }
            }
            if (tickTimer(frameDeltaMs)) {
                needsRepaint = true;
                if (actionTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }
            needsRepaint = true;
        }
        if (phase == 2) {
            // Drawing is skipped while a text is shown. It also runs only when a repaint is
            // pending or forced.
            if ((needsRepaint || forceRepaint) && !textShown) {
                runScriptAt(1, 0, 0, 0);
                drawItem(layouts[1][1]);
                int titleId = 121;
                drawScriptAt(getChunkString(titleId), 1, 2, 0, 0);
                drawSprites();
            }
            needsRepaint = false;
        }
        // On resume after the keyCode 123 dialog, unless back was pressed, dialogY is copied into
        // dialogX. Phase 1 tests dialogX for the reset path.
        if (phase == 4 && keyCode == 123 && !backPressed) {
            dialogX = dialogY;
        }
    }

    /**
     * Overlay screen drawn over the game frame, showing the layout 13 rows. Only the back key
     * leaves it, for screen 11.
     */
    private void runHelpMenu(int phase) {
        if (phase == 0) {
            setMessage(2, -1, false);
            resetTimer();
            // For each finished overlay, field 6 of item medal + 1 in layout 13 is reduced by 3.
            // Unfinished ones are written back with their current value.
            for (int medal = 0; medal < 3; medal++) {
                if (isOverlayDone(medal)) {
                    setScriptField6(13, medal + 1, getScriptField6(13, medal + 1) - 3);
                } else {
                    setScriptField6(13, medal + 1, getScriptField6(13, medal + 1));
                }
            }
            fadeDirection = 1;
            barWidth = 0;
            needsRepaint = true;
        }
        if (phase == 1) {
            int key;
            if ((key = lastHeldKey()) == 19) {
                nextState = 4;
                nextScreen = 11;
                playSound(17);
                actionTimer = 2;
                new_level = 500;
            }
            if (tickTimer(frameDeltaMs)) {
                needsRepaint = true;
                if (actionTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }
        }
        // Phase 2 draws the game view and HUD first, then a translucent rectangle, then the menu
        // rows and title, and finally the message.
        if (phase == 2 && (needsRepaint || forceRepaint)) {
            Unit.prepareFrame(0);
            renderHud();
            Unit.fillTranslucentRect(0, 0, ScreenSize.tileSize, ScreenSize.displayHeight, -1560281088);
            runScriptRow(13);
            drawItem(layouts[1][1]);
            int titleId = 153;
            drawScriptAt(getChunkString(titleId), 1, 2, 0, 0);
            drawMessage();
        }
    }

    /**
     * Level browser. With level -1 it lists a page of levels with their medals and shows totals
     * per medal type. Stepping level to 0 or above switches to the detail view for that level.
     */
    private static void runLevelMenu(int phase) {
        if (phase == 0) {
            setMessage(2, -1, false);
            fadeDirection = 1;
            barWidth = 0;
            needsRepaint = true;
            commandIndex = 0;
            new_level = 500;
            // Level starts at -1 so the browser opens in list view. Phase 3 sets level to 0 on
            // exit.
            level = -1;
            // Items 19 to 21 of layout 11 show 32 to 34 when isFullRow holds for medal rows 0 to
            // 2, and 35 to 37 otherwise.
            if (isFullRow(0)) {
                setScriptField7(11, 19, 32);
            } else {
                setScriptField7(11, 19, 35);
            }
            if (isFullRow(1)) {
                setScriptField7(11, 20, 33);
            } else {
                setScriptField7(11, 20, 36);
            }
            if (isFullRow(2)) {
                setScriptField7(11, 21, 34);
            } else {
                setScriptField7(11, 21, 37);
            }
            for (int medal = 0; medal < 3; medal++) {
                String[] target = lines;
                StringBuffer buffer = new StringBuffer();
                int medalIndex = medal;
                // Each total reads as a count out of 10. For example, 7 flags for medal 0 gives
                // "7/10" in lines[0].
                target[medal] = buffer.append(countBlockFlags(medalIndex, currentPlayer)).append("/").append(10).toString();
            }
            updateLevelButtons();
        }
        if (phase == 1) {
            int key;
            // Keys 3 and 10 step level down, and keys 4 and 12 step it up. Both directions wrap
            // across -1 to the player's unlock. Example: with unlock 2, stepping up goes -1, 0, 1,
            // 2, then back to -1, and stepping down from -1 goes to 2.
            if ((key = lastHeldKey()) == 19) {
                nextState = 4;
                nextScreen = 32;
                playSound(17);
            } else if (key != 3 && key != 10) {
                if (key == 4 || key == 12) {
                    playSound(23);
                    if (++level > unlockedLevels[currentPlayer]) {
                        level = -1;
                    }
                    updateLevelButtons();
                }
            } else {
                playSound(23);
                if (--level < -1) {
                    level = unlockedLevels[currentPlayer];
                }
                updateLevelButtons();
            }
            // Keys 1 and 8, and keys 2 and 14, scroll the page only in list view. The scroll wraps
            // between 0 and 10 - itemsPerPage. With 4 rows per page, commandIndex ranges over 0 to
            // 6, and 6 + 1 wraps to 0.
            if (key != 1 && key != 8) {
                if (key == 2 || key == 14) {
                    playSound(23);
                    if (level == -1) {
                        if (++commandIndex > 10 - itemsPerPage) {
                            commandIndex = 0;
                        }
                        updateLevelButtons();
                    }
                }
            } else {
                playSound(23);
                if (level == -1) {
                    if (--commandIndex < 0) {
                        commandIndex = 10 - itemsPerPage;
                    }
                    updateLevelButtons();
                }
            }
            if (tickTimer(frameDeltaMs)) {
                needsRepaint = true;
                if (actionTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }
        }
        if (phase == 2) {
            runScriptAt(1, 0, 0, 0);
            drawItem(layouts[1][1]);
            // The title is the level name string 111 + level in detail view, or string 122 in list
            // view.
            if (level != -1) {
                int titleId;
                drawScriptAt(getChunkString(titleId = 111 + level), 1, 2, 0, 0);
            } else {
                int titleId = 122;
                drawScriptAt(getChunkString(titleId), 1, 2, 0, 0);
            }
            if (level != -1) {
                runScriptRow(12);
                for (int medal = 0; medal < 3; medal++) {
                    drawTextAt(buildItemLabel(level, medal), 12, medal + 7, 0, 0, true);
                }
                int nameId;
                drawScriptAt(getChunkString(nameId = levelTextIds[level]), 12, 10, 0, 0);
            } else {
                runScriptRow(11);
                // In list view each row shows string 111 + commandIndex + row at items 13 onward,
                // followed by the three medal totals at items 22 to 24.
                for (int row = 0; row < itemsPerPage; row++) {
                    int nameId;
                    drawScriptAt(getChunkString(nameId = 111 + commandIndex + row), 11, row + 13, 0, 0);
                }
                for (int medal = 0; medal < 3; medal++) {
                    drawScriptAt(lines[medal], 11, medal + 22, 0, 0);
                }
            }
            // The number drawn is level + 2, so list view shows "1" and level 0 shows "2". It sits
            // centred 20 pixels above the bottom, between two rings drawn 40 pixels to either
            // side.
            layers[102].drawString(screenGraphics, new StringBuffer().append(level + 2).append("").toString(), screenWidth >> 1, screenHeight - 20, 3);
            screenGraphics.setColor(-1);
            drawRing((screenWidth >> 1) - 40, screenHeight - 20, 2, 5);
            drawRing((screenWidth >> 1) + 40, screenHeight - 20, 3, 5);
            needsRepaint = false;
        }
        if (phase == 3) {
            commandIndex = 0;
            level = 0;
        }
        if (phase == 4) {
            paused = false;
        }
        if (phase == 5) {
            paused = true;
        }
    }

    /**
     * Sets the layout values the level browser draws. In detail view it uses the same medal and
     * icon mapping as the detail screen. In list view it sets the three medal icons for each
     * visible row.
     */
    private static void updateLevelButtons() {
        if (level != -1) {
            for (int medal = 0; medal < 3; medal++) {
                if (hasBlockFlag(level, medal)) {
                    setScriptField7(12, medal + 4, 17);
                } else {
                    setScriptField7(12, medal + 4, 18);
                }
                if (hasTileBit(level, medal)) {
                    setScriptField7(12, medal + 1, 14);
                } else {
                    setScriptField7(12, medal + 1, 15);
                }
            }
            setScriptField7(12, 12, levelIconIds[level]);
            setScriptField7(12, 13, levelIconIds[level] + 1);
            return;
        }
        // Row r uses items 1 + 3r to 3 + 3r for medals 0 to 2 of level commandIndex + r. Set flags
        // give values 20 to 22, and unset flags give 23 to 25. For example, row 2 writes items 7,
        // 8 and 9.
        for (int row = 0; row < itemsPerPage; row++) {
            if (hasBlockFlag(commandIndex + row, 0)) {
                setScriptField7(11, 1 + row * 3, 20);
            } else {
                setScriptField7(11, 1 + row * 3, 23);
            }
            if (hasBlockFlag(commandIndex + row, 1)) {
                setScriptField7(11, 2 + row * 3, 21);
            } else {
                setScriptField7(11, 2 + row * 3, 24);
            }
            if (hasBlockFlag(commandIndex + row, 2)) {
                setScriptField7(11, 3 + row * 3, 22);
            } else {
                setScriptField7(11, 3 + row * 3, 25);
            }
        }
        // Items 17 and 18 get the fixed values 9 and 7 in list view.
        setScriptField7(11, 17, 9);
        setScriptField7(11, 18, 7);
    }

    /**
     * Slot list screen. It reads the slot mask from the save record, or writes a new save when the
     * record is unusable. It then shows one icon per slot and opens the slot screen for the chosen
     * one.
     */
    private void runLoadMenu(int phase) {
        if (phase == 0) {
            initMenu(15, optionIds, 9);
            setMessage(2, 0, false);
            fadeDirection = 1;
            barWidth = 0;
            needsRepaint = true;
            String status = "Loading RMS...";
            byte[] record;
            // The record is used only if it exists, has at least 124 bytes and starts with byte 1.
            // In that case the mask comes from byte 123. Otherwise writeSave runs and the mask
            // starts at 0.
            if ((record = loadRecord("IronMan3_v")) != null && record.length >= 124 && record[0] == 1) {
                lastButton = record[123];
            } else {
                writeSave();
                lastButton = 0;
            }
            // Slot icons 0 to 2 go to items 1 to 3 of layout 16.
            for (int slot = 0; slot < 3; slot++) {
                drawSlotIcon(16, slot + 1, slot);
            }
            buildLayer(15, 15, 0, 3, 0, 3);
            resetTimer();
        }
        if (phase == 3) {
            savedSelection[15] = commandIndex;
        }
        if (phase == 1) {
            updateSelection();
            int key;
            if (canInteract(key = lastHeldKey())) {
                playSound(18);
                // Entries 158, 159 and 160 open screen 29 with pendingSubMode 0, 1 and 2
                // respectively. The runSlotMenu title numbering, 158 + slot, matches these values.
                if ((menuItems[commandIndex] & 268435455) == 158) {
                    nextState = 4;
                    nextScreen = 29;
                    pendingSubMode = 0;
                } else if ((menuItems[commandIndex] & 268435455) == 159) {
                    nextState = 4;
                    nextScreen = 29;
                    pendingSubMode = 1;
                } else if ((menuItems[commandIndex] & 268435455) == 160) {
                    nextState = 4;
                    nextScreen = 29;
                    pendingSubMode = 2;
                }
                if (nextState == 2) {
                    actionTimer = 3;
                } else {
                    actionTimer = 2;
                    new_level = 500;
                }
            } else if (key == 19 && isBusy()) {
                playSound(17);
                nextState = 4;
                nextScreen = 11;
                actionTimer = 2;
                new_level = 500;
            }
            if (tickTimer(frameDeltaMs)) {
                needsRepaint = true;
                if (actionTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }
        }
        if (phase == 2 && (needsRepaint || forceRepaint)) {
            if (!textShown) {
                Unit.prepareFrame(0);
                renderHud();
                Unit.fillTranslucentRect(0, 0, ScreenSize.tileSize, ScreenSize.displayHeight, -1560281088);
                drawItem(layouts[1][1]);
                int titleId = 157;
                drawScriptAt(getChunkString(titleId), 1, 2, 0, 0);
                runScriptRow(16);
                drawSprites();
            }
            drawMessage();
        }
    }

    /**
     * Chooses a slot's icon value. It uses slot + 29 when isFullColumn holds, raised to slot + 32
     * when the slot is also unlocked, and slot + 35 otherwise. Example: slot 1 gives 30, 33 or 36.
     */
    private static void drawSlotIcon(int layout, int item, int slot) {
        if (isFullColumn(slot, 0)) {
            setScriptField7(layout, item, slot + 29);
            if (isUnlocked(slot)) {
                setScriptField7(layout, item, slot + 32);
                return;
            }
        } else {
            setScriptField7(layout, item, slot + 35);
        }
    }

    /**
     * Screen for a single slot, chosen by pendingSubMode. When isFullColumn holds for the slot,
     * options 31 and 32 set or clear the slot's bit in lastButton and save. Otherwise only back is
     * handled.
     */
    private void runSlotMenu(int phase) {
        if (phase == 0) {
            initMenu(16, iconIds2, 9);
            // Two layout values are rewritten on every entry, either restored from baseLayouts or
            // shifted by 35. Without the restore, a shift made for one slot would carry over to
            // the next slot shown.
            if (isFullColumn(pendingSubMode, 0)) {
                setMessage(2, 0, false);
                layouts[17][1][3] = baseLayouts[17][1][3];
                layouts[17][2][3] = baseLayouts[17][2][3];
            } else {
                setMessage(2, -1, false);
                layouts[17][1][3] = (short) (baseLayouts[17][1][3] + 35);
                layouts[17][2][3] = (short) (baseLayouts[17][2][3] + 35);
            }
            fadeDirection = 1;
            barWidth = 0;
            needsRepaint = true;
            drawSlotIcon(17, 1, pendingSubMode);
            buildLayer(16, 18, 0, 19, 0, 3);
            assignShading(18, 0);
            resetTimer();
        }
        if (phase == 3) {
            savedSelection[16] = commandIndex;
        }
        if (phase == 1) {
            if (isFullColumn(pendingSubMode, 0)) {
                updateSelection();
            }
            int key;
            if (canInteract(key = lastHeldKey()) && isFullColumn(pendingSubMode, 0)) {
                playSound(18);
                if ((menuItems[commandIndex] & 268435455) == 31) {
                    drawSlotIcon(17, 1, pendingSubMode);
                    int slot = pendingSubMode;
                    // Option 31 sets the slot's bit. Example: a mask of binary 101 with slot 1
                    // becomes 111. For slot 1, when the player's stat is above 0, stats[24] is
                    // also copied into stats[23] before saving.
                    lastButton |= 1 << slot;
                    if (slot == 1 && Unit.player.getStat() > 0) {
                        Unit.player.stats[23] = Unit.player.stats[24];
                    }
                    saveChecksumOnly();
                    nextState = 4;
                    nextScreen = 28;
                    actionTimer = 2;
                    new_level = 500;
                } else if ((menuItems[commandIndex] & 268435455) == 32) {
                    drawSlotIcon(17, 1, pendingSubMode);
                    int slot = pendingSubMode;
                    // Option 32 clears the slot's bit. Example: a mask of binary 111 with slot 0
                    // becomes 110.
                    lastButton &= ~(1 << slot);
                    saveChecksumOnly();
                    nextState = 4;
                    nextScreen = 28;
                    actionTimer = 2;
                    new_level = 500;
                }
                if (nextState == 2) {
                    actionTimer = 3;
                } else {
                    actionTimer = 2;
                    new_level = 500;
                }
            } else if (key == 19 && isBusy()) {
                playSound(17);
                nextState = 4;
                nextScreen = 28;
                actionTimer = 2;
                new_level = 500;
            }
            if (tickTimer(frameDeltaMs)) {
                needsRepaint = true;
                if (actionTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }
        }
        if (phase == 2 && (needsRepaint || forceRepaint)) {
            if (!textShown) {
                Unit.prepareFrame(0);
                renderHud();
                Unit.fillTranslucentRect(0, 0, ScreenSize.tileSize, ScreenSize.displayHeight, -1560281088);
                drawItem(layouts[1][1]);
                int titleId;
                // Title and description strings follow the slot number. Slot 2 draws title 160 and
                // description 163.
                drawScriptAt(getChunkString(titleId = 158 + pendingSubMode), 1, 2, 0, 0);
                runScriptRow(17);
                int descriptionId;
                drawTextAt(getChunkString(descriptionId = 161 + pendingSubMode), 17, 2, 0, 0, true);
                // Menu sprites are drawn only for slots where isFullColumn holds, matching the
                // condition for accepting input.
                if (isFullColumn(pendingSubMode, 0)) {
                    drawSprites();
                }
            }
            drawMessage();
        }
    }
}
