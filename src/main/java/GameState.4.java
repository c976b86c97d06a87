public final class GameState extends MathUtil implements Updatable, MenuLayout, HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable {

    public static int currentMode;

    public static int currentState;

    public static int frameCounter;

    public static int elapsedTicks;

    public static final int[] dirKeys =
    { 30, 1, 31, 32, 0 };

    public static final int[] hintKeys =
    { 52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34 };

    public static final int[] levelMenuItems =
    { 46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42 };

    public static final int[] downKeys =
    { 24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42 };

    static String[] resourcePaths = { "/11", "/12", "/13", "/14", "/15", "/16", "/17" };

    static final int[] gridSizes = { 2, 2, 2, 2, 2, 2, 2 };

    public static int lives;

    static byte[][] tileTable = { { 1, 0, 5 }, { 1, 1, 5 }, { 10, 0, 14 }, { 10, 0, 14 }, { 10, 1, 14 }, { 15, 0, 18 }, { 15, 0, 18 } };

    public static byte[] audioBuffer;

    public static int bufferPos;

    public static byte[] recordBuffer;

    public static int[] activeItemTable;

    public static int menuMode;

    public static int loadProgress;

    public static int loadTotal;

    public static boolean hasSave;

    public static boolean hasBonus;

    public static boolean isFinished;

    public static SpriteFrames currentLevel;

    static byte[] levelBytes; // Raw level data

    public static int currentTrack;

    public static int[] enemyIds;

    public static int bonusCount2;

    public static int[] frameCounts;

    public static final int[] menuOrder;

    public static final int[] menuItems;

    public static final int[] defaultSlots;

    public static int[] cursorSlots;

    public static int[] itemIds;

    public static int[] itemCodes;

    public static int countdown;

    public static int cursorIndex;

    public static int flashLimit;

    public static int heldFrames;

    public static int fadeLevel;

    public static int menuSubMode;

    public static boolean needsRedraw;

    public static boolean soundOn;

    public static boolean actionPending;

    public static int actionCode;

    public static int actionArg;

    public static byte[] levelFlags;

    public static byte[] levelScores;

    public static boolean soundOn2;

    public static boolean vibrateOn;

    public static boolean paused2;

    public static int cameraX;

    public static int cameraY;

    public static int frameTicks;

    public static int flashColor;

    public static int cursorX;

    public static int cursorY;

    public static int lastDirection;

    public static int[] pageSizes;

    public static int idxX;

    public static int idxY;

    public static int idxDir;

    public static int idxStep;

    public static int idxFlag;

    public static int speed;

    public static int[] moveState;

    public static int slowTicks;

    static boolean loading;

    static int lastSegment;

    static boolean restoreFlag;

    static int shakeAmplitude;

    static int shakeInitial;

    public static final int[] titleSeq;

    public static final int[] konamiSeq;

    public static final int[] secretSeq;

    public static int titleSeqPos;

    public static int konamiSeqPos;

    public static int secretSeqPos;

    public static boolean cheatFound;

    public static boolean levelCompleted;

    static Actor mapData;

    public static boolean hasSelection;

    public static boolean firstVisit;

    static int[] enabledFlags;

    static final int[] excludedIds;

    static int mapColumns;

    static int mapRows;

    public static byte[] tileTypes;

    boolean needsClear;

    static boolean exitRequested;

    static boolean restoreFlag2;

    public static long loadTimestamp;

    public static int saveVersion;

    public static boolean muted;

    public static boolean resumeRequested;

    public static SpriteFrames[] sprites2;

    public static SpriteFrames fadePanel;

    public static String loadingText;

    public static int screenTimer;

    public static short[] loadingTextLines;

    public static boolean dirty;

    public static boolean dirtyRequest;

    private static int countMatches(int tileCode) {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (isSlotFlag(i, tileCode)) {
                count++;
            }
        }
        return count;
    }

    private static void queueMove(int x, int y) {
        // Puts the point centerX from the left edge and one and a half centerY from the top; with
        // centerY 100 it sits 150 pixels down. Step 3 makes updateMovement jump there directly.
        setMoveState(x - ScreenConstants.centerX, y - ScreenConstants.centerY - (ScreenConstants.centerY >> 1), -1, 3, 2);
    }

    // Only replaces the queued move when the new step has at least the same priority
    public static void setMoveState(int x, int y, int dir, int step, int flag) {
        if (step >= moveState[idxStep]) {
            moveState[idxX] = x;
            moveState[idxY] = y;
            moveState[idxDir] = dir;
            moveState[idxStep] = step;
            moveState[idxFlag] = flag;
        }
    }

    public static void resetMoveState() {
        moveState[idxX] = cameraX;
        moveState[idxY] = cameraY;
        moveState[idxDir] = 0;
        moveState[idxStep] = 0;
        moveState[idxFlag] = 0;
    }

    private static void updateMove() {
        updateMovement();
    }

    private static void skipNextUpdate() {
        loading = true;
    }

    // Moves the camera toward the queued target, keeps it inside the map and applies screen shake
    public static void updateMovement() {
        // skipNextUpdate makes exactly one call return here. moveState is not reset, so the queued
        // target still applies on the next call.
        if (loading) {
            loading = false;
            return;
        }
        int rate = 20;
        int mode;
        frameTicks = moveState[idxX];
        flashColor = moveState[idxY];
        lastDirection = moveState[idxDir];
        switch (mode = moveState[idxStep]) {
        case 5:
        case 6:
        case 2:
        case 1:
        case 0:
            if (slowTicks > 0) {
                rate = 12;
                slowTicks--;
            }
            // Horizontal easing is limited by the dir slot of the request. Vertical easing is
            // limited by rate: 20 normally, 12 while slowTicks counts down.
            cursorX = clampSpeed(frameTicks - cameraX, lastDirection);
            cursorY = clampSpeed(flashColor - cameraY, rate);
            // Mode 5 ignores the eased X and moves by speed, held inside the window that starts at
            // spawnParams[1] and is spawnParams[8] wide. Mode 6 moves Y by speed, with only a
            // lower bound at spawnParams[2].
            if (mode == 5) {
                cameraX += speed;
                if (cameraX < mapData.spawnParams[1]) {
                    cameraX = mapData.spawnParams[1];
                } else if (cameraX + ScreenConstants.screenWidth > mapData.spawnParams[1] + mapData.spawnParams[8]) {
                    cameraX = mapData.spawnParams[1] + mapData.spawnParams[8] - ScreenConstants.screenWidth;
                }
            } else {
                cameraX += cursorX;
            }
            if (mode == 6) {
                cameraY += speed;
                if (cameraY < mapData.spawnParams[2]) {
                    cameraY = mapData.spawnParams[2];
                }
            } else {
                cameraY += cursorY;
            }
            // Modes 1 and 2 snap one axis to the target after the other axis has eased.
            if (mode == 1) {
                cameraX = frameTicks;
            } else if (mode == 2) {
                cameraY = flashColor;
            }
            break;
        // Modes 3 and 4 jump straight to the target. Any other mode leaves the camera where it is
        // before clamping.
        case 4:
        case 3:
            cameraX = frameTicks;
            cameraY = flashColor;
            break;
        }
        int mapWidth = Animator.getLayerWidth(0);
        int mapHeight = Animator.getLayerHeight(0);
        // Zeroing the step at an edge keeps cursorX and cursorY equal to the movement actually
        // made this frame.
        if (cameraX < 0) {
            cameraX = 0;
            cursorX = 0;
        } else if (cameraX > mapWidth - ScreenConstants.innerWidth) {
            cameraX = mapWidth - ScreenConstants.innerWidth;
            cursorX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
            cursorY = 0;
        } else if (cameraY > mapHeight - ScreenConstants.innerHeight) {
            cameraY = mapHeight - ScreenConstants.innerHeight;
            cursorY = 0;
        }
        // Shake is added after the map clamp, so while it lasts the view can sit up to the
        // amplitude past the map edge.
        if (lastSegment > 0) {
            if (restoreFlag) {
                int amplitude;
                // Steady shake alternates +amplitude and -amplitude by frame parity and does not
                // count lastSegment down, so it runs until lastSegment or restoreFlag changes
                // elsewhere.
                if (frameCounter % 2 == 1) {
                    amplitude = shakeAmplitude;
                } else {
                    amplitude = -shakeAmplitude;
                }
                cameraY += amplitude;
            } else {
                // Decaying shake: the offset shrinks with the frames left and flips sign on odd
                // counts. With amplitude 6 over 4 frames the offsets are +6, -4, +3, -1, then it
                // stops. The zero check keeps the division defined.
                int offset = (shakeInitial == 0) ? shakeAmplitude : (shakeAmplitude * lastSegment) / shakeInitial;
                if ((lastSegment & 1) != 0) {
                    offset = -offset;
                }
                cameraY += offset;
                lastSegment--;
            }
        }
        // Visible rectangle as left, top, right, bottom, including the shake offset.
        pageSizes[0] = cameraX;
        pageSizes[1] = cameraY;
        pageSizes[2] = cameraX + ScreenConstants.innerWidth;
        pageSizes[3] = cameraY + ScreenConstants.innerHeight;
        // Only layer 0 follows the camera; layer 1 keeps its own offset.
        for (int i = 0; i < 2; i++) {
            if (i != 1) {
                Animator.setLayerOffset(i, cameraX, cameraY);
            }
        }
        // The request is consumed. Next frame starts from the current camera with step 0, so any
        // new request replaces it.
        resetMoveState();
    }

    private static int clampSpeed(int value, int limit) {
        // On tracks whose grid size is not 2, the distance is halved before the limit applies. For
        // example, 30 with limit 20 gives 20; halved it gives 15.
        if (gridSizes[currentTrack] != 2) {
            value /= 2;
        }
        if (value > limit) {
            value = limit;
        } else if (value < -limit) {
            value = -limit;
        }
        return value;
    }

    private static void startShake(int length, int amplitude, boolean horizontal) {
        restoreFlag = horizontal;
        // Negative lengths count the same as positive ones. The length is also kept as the decay
        // base.
        lastSegment = Math.abs(length);
        shakeAmplitude = amplitude;
        shakeInitial = lastSegment;
    }

    /**
     * Both sequences are fed from one key per call. A key of -1 leaves progress alone. Any other
     * wrong key resets to 0 and is not counted as a new first key. The secret sequence is only
     * matched outside state 6, and a completed first sequence returns before the second is
     * checked.
     */
    private static boolean checkCheatCode() {
        int key;
        if ((key = getPressedKey()) == konamiSeq[konamiSeqPos]) {
            konamiSeqPos++;
            if (konamiSeqPos == konamiSeq.length) {
                konamiSeqPos = 0;
                cheatFound = true;
                return true;
            }
        } else if (key != -1) {
            konamiSeqPos = 0;
        }
        if (key == secretSeq[secretSeqPos] && currentState != 6) {
            secretSeqPos++;
            if (secretSeqPos == secretSeq.length) {
                secretSeqPos = 0;
                queueState(32);
                return true;
            }
        } else if (key != -1) {
            secretSeqPos = 0;
        }
        return false;
    }

    private static boolean checkTitleCode() {
        int key;
        if ((key = getPressedKey()) == titleSeq[titleSeqPos]) {
            titleSeqPos++;
            if (titleSeqPos == titleSeq.length) {
                titleSeqPos = 0;
                levelCompleted = true;
                menuSubMode = 2;
                showText(getText(61));
                return true;
            }
        } else if (key != -1) {
            titleSeqPos = 0;
        }
        return false;
    }

    private static void buildEnabledFlags() {
        for (int j = 0; j < 73; j++) {
            enabledFlags[j] = 0;
        }
        int pos = 0;
        // This walk must match the record layout read by loadScript. Each record is a code byte
        // and a two-byte id. Codes 18 and 20 then have a count byte and that many shorts. Other
        // codes have x and y shorts, a count byte and that many shorts. A code-18 record with 2
        // values is 8 bytes; another record with 1 value is 10 bytes.
        while (pos < levelBytes.length) {
            int code = readByte(levelBytes, pos) & 0xFF;
            pos++;
            if (code == 18 || code == 20) {
                pos += 2;
                int argCount = readByte(levelBytes, pos) & 0xFF;
                pos++;
                int argTotal = 1 + argCount;
                for (int k = 1; k < argTotal; k++) {
                    pos += 2;
                }
            } else {
                pos += 2;
                pos += 2;
                pos += 2;
                int argCount = readByte(levelBytes, pos) & 0xFF;
                pos++;
                for (int argIndex = 3; argIndex < 3 + argCount; argIndex++) {
                    pos += 2;
                }
                // Codes beyond nextStates, codes mapped to -1 and excluded codes mark nothing.
                if (code < Drawable.nextStates.length && Drawable.nextStates[code] != -1 && !isExcludedId(code)) {
                    enabledFlags[Drawable.nextStates[code]] = 1;
                }
            }
        }
        // These entries are set after the scan whatever the level holds. 49 is set only on track
        // 0, 30 also follows 31, 67 copies 66 and 54 is always cleared.
        enabledFlags[13] = 1;
        enabledFlags[8] = 1;
        enabledFlags[16] = 1;
        enabledFlags[33] = 1;
        enabledFlags[28] = 1;
        enabledFlags[49] = (currentTrack == 0) ? 1 : 0;
        enabledFlags[30] |= enabledFlags[31];
        enabledFlags[23] = 1;
        enabledFlags[54] = 0;
        enabledFlags[67] = enabledFlags[66];
        enabledFlags[69] = 1;
        enabledFlags[70] = 1;
    }

    private static void loadScript(byte[] script) {
        int start = 0;
        int pos = 0;
        int audioSize = 215;
        int recordCount = 0;
        int trackIndex = 0;
        while (pos < script.length) {
            int code = readByte(script, pos) & 0x000000FF;
            pos++;
            int id = readShort(script, pos) & 0x0000FFFF;
            pos += 2;
            if (code == 18 || code == 20) {
                int argc = readByte(script, pos) & 0x000000FF;
                pos++;
                int[] args = new int[1 + argc];
                args[0] = id;
                for (int j = 1; j < 1 + argc; j++) {
                    args[j] = readShort(script, pos);
                    pos += 2;
                }
                EntityUtil.createEntityWithData(code, args);
                recordCount++;
            } else {
                int x = readShort(script, pos);
                pos += 2;
                int y = readShort(script, pos);
                pos += 2;
                int argc = readByte(script, pos) & 0x000000FF;
                pos++;
                int size = 3 + argc;
                // At least 6 slots, so args[3] to args[5] exist and stay 0 when the record has
                // fewer extra values.
                if (size < 6) {
                    size = 6;
                }
                int[] args = new int[size];
                args[0] = id;
                args[1] = x;
                args[2] = y;
                for (int j = 3; j < 3 + argc; j++) {
                    args[j] = readShort(script, pos);
                    pos += 2;
                }
                // Excluded records are still read in full above, so pos stays aligned with the
                // next record.
                if (!isExcludedId(code)) {
                    Actor actor = Actor.createAt(code, args);
                    // The audio size is 215 plus the size of each actor actually created.
                    audioSize += getEntitySize(code);
                    // Code-17 actors fill linkedIds in script order.
                    if (code == 17) {
                        Actor.linkedIds[trackIndex] = actor.id;
                        trackIndex++;
                    }
                }
            }
        }
        // Removal, sorting and linking run once after all records exist, in this order.
        EntityUtil.removeEntityList(1);
        EntityUtil.sortEntities();
        EntityUtil.linkEntities();
        // Buffers are sized only when null, so they keep the size from the first level loaded
        // until the main menu sets them to null again.
        if (audioBuffer == null) {
            audioBuffer = new byte[audioSize];
        }
        if (recordBuffer == null) {
            // Six bytes per code-18 or code-20 record.
            recordBuffer = new byte[recordCount * 6];
        }
    }

    private static void finishLoad() {
        EntityUtil.clearEntityArrays();
    }

    private static boolean isExcludedId(int id) {
        for (int i = 0; i < excludedIds.length; i++) {
            if (id == excludedIds[i]) {
                return true;
            }
        }
        return false;
    }

    private static void onStateChange(int state) {
        if (state == 0) {
            setEncoding("UTF-8");
            // 78 sprite slots; slot 75 holds the sprite used to wrap and draw text on the loading
            // screen.
            sprites2 = new SpriteFrames[78];
            allocateSlots();
            allocateSounds();
            soundOn2 = false;
            vibrateOn = false;
            muted = false;
            saveVersion = defaultSlots[0];
        }
        if (state == 1) {
            queueState(2);
        }
        if (state == 4) {
            muted = false;
        }
        if (state == 5) {
            muted = true;
        }
    }

    private static void paintStage(int stage) {
        if (stage == 0) {
            openResource("/4");
            sprites2[0] = createSpriteBasic(0, 1, true, true);
            sprites2[1] = createSpriteBasic(1, 1, true, true);
            resetEngine();
            pauseEngine();
            dirty = true;
            activeItemTable = dirKeys;
            resetQueue();
        }
        if (stage == 1) {
            // The splash advances once elapsedTicks passes 8000 with more than two frames counted.
            // Before 4000 the first image is shown, then the second.
            if (elapsedTicks > 8000 && frameCounter > 2) {
                if (hasSave && hasBonus) {
                    dirty = true;
                } else {
                    runNextStep();
                }
            }
            if (hasSave && hasBonus && elapsedTicks >= 8000) {
                activeItemTable = hintKeys;
                queueState(4);
            }
        }
        if (stage == 2 && (dirty || forceRepaint)) {
            if (elapsedTicks < 4000) {
                setDrawColor(0);
                fillArea(0, 0, getScreenWidth(), getScreenHeight());
                sprites2[0].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
            } else {
                setDrawColor(0);
                fillArea(0, 0, getScreenWidth(), getScreenHeight());
                sprites2[1].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
            }
        }
        if (stage == 4) {
            if (!hasSave || !hasBonus) {
                loadProgress = 0;
                resetQueue();
            }
            resumeEngine();
        }
        if (stage == 5) {
            pauseEngine();
        }
        if (stage == 3) {
            // Splash images are released when this stage ends.
            sprites2[0] = null;
            sprites2[1] = null;
        }
    }

    // Tile type at the given map cell, 20 outside the map or for unknown tiles
    public static int getTileType(int x, int y) {
        // Cells outside the map and tile indices past tileTypes both give 20. The tile index is
        // masked to 0..255.
        if (x >= 0 && y >= 0 && x < mapColumns && y < mapRows) {
            int tile;
            if ((tile = Animator.getTileAt(0, x, y) & 0xff) < tileTypes.length) {
                return tileTypes[tile];
            }
            return 20;
        }
        return 20;
    }

    private static void onLoadingScreen(int event) {
        if (event == 0) {
            setSelection(-1, -1, false);
            dirty = true;
            resetQueue();
            setBusyState(1);
            resetFrame();
            // When the level menu table is active, layer 0 and currentLevel are released before
            // loading.
            if (activeItemTable == levelMenuItems) {
                releaseLayer(0);
                currentLevel = null;
            }
            loadingText = getText(menuOrder[randomInt(0, menuOrder.length)]);
            // The text is wrapped once here to the screen width less 35 and reused on each redraw.
            loadingTextLines = sprites2[75].wrapText(loadingText, ScreenConstants.screenWidth - 35, 0);
            Actor.resetPending = true;
        }
        if (event == 3) {
            setBusyState(-1);
            loadTimestamp = 0L;
        }
        if (event == 1) {
            if (!hasBonus) {
                runNextStep();
                if (activeItemTable != levelMenuItems && activeItemTable != downKeys) {
                    completeLoading();
                }
            } else {
                int key;
                // With hasBonus, loading finishes only on key 5 or 11. Without it, level tables
                // wait and other tables finish right after runNextStep.
                if ((key = getPressedKey()) == 5 || key == 11) {
                    completeLoading();
                    showInfo(20);
                }
                dirty = true;
            }
        }
        if (event == 2) {
            setClipArea(0, 0, getScreenWidth(), getScreenHeight());
            int barOffset = 0;
            // loadTotal must be nonzero here or the division throws. The bar advances through 21
            // frames starting at frame 14; 10 of 40 loaded draws frame 19.
            int progress = loadProgress * 21 / loadTotal;
            // The two branches never run in the same frame. The bar is drawn unless bonus is on
            // with a level table; in that case a blinking prompt is drawn instead.
            if (!hasBonus || activeItemTable != levelMenuItems && activeItemTable != downKeys) {
                if (dirty || forceRepaint) {
                    drawBackground(graphics, -1);
                    if (activeItemTable == levelMenuItems || activeItemTable == downKeys) {
                        sprites2[75].drawText(graphics, getText(LayoutTable.trackNameIds[currentTrack]).toUpperCase(), ScreenConstants.centerX, 20, 3);
                        sprites2[75].drawTextBlock(graphics, loadingText, loadingTextLines, ScreenConstants.centerX, ScreenConstants.centerY, 0, -1, 3);
                    }
                    dirty = false;
                }
                // Progress bar frame and background
                graphics.setColor(16777215);
                graphics.fillRect(17, ScreenConstants.screenHeight - 20, ScreenConstants.screenWidth - 34, 14);
                graphics.setColor(0);
                graphics.fillRect(18, ScreenConstants.screenHeight - 20 + 1, ScreenConstants.screenWidth - 36, 12);
                sprites2[2].drawFrame(graphics, 14 + progress, 120, ScreenConstants.screenHeight - 20 + 2, 0);
            }
            if (hasBonus && (activeItemTable == levelMenuItems || activeItemTable == downKeys)) {
                if (dirty || forceRepaint) {
                    drawBackground(graphics, -1);
                    if (activeItemTable == levelMenuItems || activeItemTable == downKeys) {
                        sprites2[75].drawText(graphics, getText(LayoutTable.trackNameIds[currentTrack]).toUpperCase(), ScreenConstants.centerX, 20, 3);
                        sprites2[75].drawTextBlock(graphics, loadingText, loadingTextLines, ScreenConstants.centerX, ScreenConstants.centerY, 0, -1, 3);
                    }
                    dirty = false;
                }
                // Bit 0x200 of the clock toggles every 512 ms, which makes the prompt blink.
                if ((currentTimeMillis() & 0x200L) != 0L) {
                    sprites2[75].drawText(graphics, getText(82), ScreenConstants.centerX + 0, (178 + MenuLayout.promptOffsetY >> 1) + 25, 3);
                }
            }
        }
        if (event == 4) {
            pauseEngine();
        }
        if (event == 5) {
            pauseEngine();
        }
    }

    private void onIntroScreen(int event) {
        if (event == 0) {
            needsClear = true;
            setSelection(-1, -1, false);
            screenTimer = 0;
            applyStepChecked(0, false);
        }
        int key;
        if (event == 1 && ((key = getPressedKey()) == 5 || key == 11)) {
            showInfo(20);
            queueState(6);
        }
        if (event == 2) {
            // After the first frame, only the 20-pixel strip ending at hintY is redrawn, which is
            // where the hint blinks.
            if (!needsClear && !forceRepaint) {
                setClipArea(0, ScreenConstants.hintY - 10 - 10, ScreenConstants.screenWidth, 20);
            } else {
                setClipArea(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                needsClear = false;
            }
            fadePanel.setFrame(0);
            fadePanel.drawFrame(graphics, 0, ScreenConstants.screenWidth / 2, ScreenConstants.screenHeight / 2, 0);
            showLabel(75, 0, getText(26), getScreenWidth() >> 1, getScreenHeight() - 15, 3);
            if ((currentTimeMillis() & 0x200L) != 0L) {
                showLabel(75, 0, getText(20), (ScreenConstants.screenWidth >> 1) + 0, ScreenConstants.hintY - 10, 3);
            }
        }
        if (event == 3) {
            fadePanel = null;
        }
        if (event == 5) {
            resetFrame();
        }
    }

    private void onMainMenu(int event) {
        if (event == 0) {
            setPlaylist(0, menuItems, 6);
            setSelection(0, -3, false);
            screenTimer = 0;
            dirty = true;
            // Dropping the buffers lets the next loadScript size them for the new level.
            recordBuffer = null;
            audioBuffer = null;
            if (currentMode == 4) {
                applyStepChecked(0, false);
            }
            // Item 46 is kept only when a continue exists, and item 47 only when extras exist.
            if (ResourceLoader.hasContinue()) {
                replaceItem(46, 1610612782);
            } else {
                removeItem(46, true);
            }
            if (!ResourceLoader.hasExtra()) {
                removeItem(47, true);
            } else {
                replaceItem(47, 1610612783);
            }
            if (firstVisit) {
                replaceItem(84, 65);
            }
            restoreFlag2 = false;
            // Returning after exitRequested puts the cursor on item 46. If that item is not in the
            // list, cursorSlots[0] stays unchanged.
            if (exitRequested) {
                cursorIndex = 0;
                while (cursorIndex < itemIds.length) {
                    if (itemIds[cursorIndex] == 46) {
                        cursorSlots[0] = cursorIndex;
                        break;
                    }
                    cursorIndex++;
                }
                if (restoreFlag2) {
                    cursorSlots[0] = --cursorIndex;
                    restoreFlag2 = false;
                }
                exitRequested = false;
            }
        }
        if (event == 3) {
            // Saves the cursor so the menu reopens on the same item.
            cursorSlots[0] = cursorIndex;
        }
        if (event == 1) {
            checkTitleCode();
            if (actionPending) {
                actionPending = false;
                screenTimer = 0;
                // Prompt 21 confirmed: the thread sleeps 800 ms, then exit is requested and the
                // rest of the frame is skipped.
                if (actionCode == 21 && actionArg == 1) {
                    try {
                        Thread.sleep(800L);
                    } catch (Exception ex) {
                        Exception caught = ex;
                        ex.printStackTrace();
                    }
                    requestExit();
                    dirty = false;
                    return;
                } else if (actionCode == 59 && actionArg == 1) {
                    resetState();
                    saveState();
                    if (hasSelection) {
                        menuSubMode = 1;
                        menuMode = 20;
                        activeItemTable = levelMenuItems;
                        currentTrack = 0;
                        hasSelection = true;
                        cursorSlots[1] = 0;
                        return;
                    } else {
                        queueState(7);
                        currentTrack = 0;
                        cursorSlots[1] = 0;
                        return;
                    }
                }
            } else {
                handleNavigation();
                int key;
                if ((key = getPressedKey()) == 18 || key == 5 || key == 11) {
                    // Item codes are compared on their low 28 bits; the top four bits are ignored.
                    if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 84) {
                        resetFrame();
                        if (firstVisit) {
                            hasSelection = true;
                            menuSubMode = 2;
                            showPrompt(59, 0, false);
                        } else {
                            menuSubMode = 1;
                            menuMode = 20;
                            activeItemTable = levelMenuItems;
                            currentTrack = 0;
                            hasSelection = true;
                            resumeRequested = false;
                            cursorSlots[1] = 0;
                            firstVisit = true;
                            saveState();
                        }
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 65) {
                        resetFrame();
                        menuSubMode = 1;
                        menuMode = 20;
                        activeItemTable = levelMenuItems;
                        currentTrack = loadScreenId();
                        cursorSlots[1] = 0;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 45) {
                        resetFrame();
                        hasSelection = false;
                        menuSubMode = 1;
                        menuMode = 20;
                        activeItemTable = levelMenuItems;
                        currentTrack = 0;
                        cursorSlots[1] = 0;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 124) {
                        menuSubMode = 4;
                        menuMode = 8;
                        currentTrack = -1;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 46) {
                        resetFrame();
                        menuSubMode = 4;
                        menuMode = 12;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 47) {
                        resetFrame();
                        ResourceLoader.prepareExtra();
                        ResourceLoader.showExtra(graphics);
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 50) {
                        menuSubMode = 4;
                        menuMode = 14;
                        cursorSlots[8] = 0;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 51) {
                        menuSubMode = 4;
                        menuMode = 34;
                        cursorSlots[5] = 0;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 53) {
                        menuSubMode = 4;
                        menuMode = 21;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 37) {
                        menuSubMode = 4;
                        menuMode = 10;
                        currentTrack = -1;
                    } else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 55) {
                        menuSubMode = 2;
                        showPrompt(21, 0, true);
                    }
                    // Every choice except items 46 and 47 shows info 20.
                    if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 84 || (itemCodes[cursorIndex] & 0xFFFFFFF) == 65) {
                        showInfo(20);
                    } else if (!((itemCodes[cursorIndex] & 0xFFFFFFF) == 46 || (itemCodes[cursorIndex] & 0xFFFFFFF) == 47)) {
                        showInfo(20);
                    }
                } else if (key == 19) {
                    menuSubMode = 2;
                    showPrompt(21, 0, true);
                    showInfo(20);
                }
            }
            handleMenuAction(true);
        }
        if (event == 2) {
            // A redraw request becomes a full redraw at paint time.
            if (dirtyRequest) {
                dirty = true;
                dirtyRequest = false;
            }
            if (dirty || forceRepaint || needsRedraw) {
                setClipArea(0, 0, getScreenWidth(), getScreenHeight());
                if (!soundOn) {
                    drawItemList(0);
                    setClipArea(0, 0, getScreenWidth(), getScreenHeight());
                }
            }
        }
        if (event == 4) {
            dirty = true;
        }
        if (event == 5) {
            resetFrame();
        }
    }
}
