/*
 * Game-world controller holding all session state in static fields and reacting to integer event
 * codes passed in by a dispatcher. Three handlers cover in-play frames, a paged dialogue screen
 * and a level-results screen, and they share state. Event 0 sets a screen up, 1 runs per-frame
 * logic, 2 draws, 4 clears the suspended flag, and 5 suspends and stops playback. openStageMenu
 * must run before the dialogue screen: it fills stageTitles and stageFlags, and the handlers then
 * page through them three lines at a time using stageCursor and stageDelay. Every update and draw
 * path reads the same globals, so the order of events matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameWorld extends ByteIO
        implements GameFlags, ScreenLayout, ActionTable, MenuConstants, Layout, Renderable, Navigable {
    private static int gameMode;
    public static boolean paused;
    private static boolean audioEnabled;
    private static int frameCount;
    private static int[] menuLayout = {52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    private static int[] commandCodesA = {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41,
            40, 0, 55, 9, 53, 0, 42};
    /**
     * Installed as activeMenu, together with pendingAction 6, when the results screen skips ahead
     * to the next level with key 19.
     */
    private static int[] commandCodesB = {24, 22, 21, 20, 23, 25, 52, 6, 140, 0, 55};
    /**
     * Installed as activeMenu, together with pendingAction 20, when the results screen is
     * confirmed after all statistics have appeared and a level remains.
     */
    private static int[] commandCodesC = {24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7,
            43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
    /**
     * Indexed by cameraOffset, which the results screen caps at 6, so its seven entries cover
     * every level. An entry of 2 clears Unit.activeSprites while a stop is pending, and it also
     * disables the black opening frames in modes 28 and 30.
     */
    static final int[] levelCounts = {2, 2, 2, 2, 2, 2, 2};
    private static int cursorStep = 2;
    private static byte[][] tileRules = {{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14}, {15, 0, 18},
            {15, 0, 18}};
    public static byte[] fileData;
    private static byte[] dataBuffer;
    private static int[] activeMenu;
    private static int pendingAction;
    private static boolean hasSavedGame;
    private static boolean exitRequested;
    private static boolean busy;
    private static Animation currentScene;
    public static int currentStage;
    public static int cameraOffset;
    private static int[] itemCounts;
    private static int menuScrollIndex;
    private static byte[] slotFlags;
    private static int animationTick;
    public static Player bgmPlayer;
    public static int[] paletteIndices;
    private static int[] creditsItemIds;
    private static int[] colOffsets;
    private static int[] columnHeights;
    private static int[] itemOrder;
    private static int[] itemRows;
    private static int[] itemFlags2;
    private static int firstVisibleItem;
    private static int itemCount2;
    private static byte[] colorTableB;
    private static byte[] colorTableC;
    private static int cellSize;
    private static int animPhase;
    private static int animFrame;
    private static int animLastFrame;
    private static int animCounter;
    private static Graphics offscreenGraphics;
    private static int loadedStage;
    private static boolean choiceActive;
    static int frameCounter;
    private static boolean menuActive;
    private static int choiceIndex;
    public static int flashTimer;
    public static int columnIndex;
    private static int stepDX;
    private static int stepDY;
    public static int rowIndex;
    public static int languageId;
    public static int[] itemFlags;
    static int shakeDuration;
    private static int[] confirmKeySeq;
    public static Unit mainLayer;
    static Unit activeSprite;
    static Unit bossSprite;
    public static boolean checkpointReached;
    private static boolean hasBonus;
    public static int maxItems;
    private static boolean isRetry;
    private static boolean isBonusMode;
    public static boolean autoPlay;
    public static int updatePeriod;
    private static boolean dialogVisible;
    private static int scrollSum;
    private static int scrollLimit;
    /**
     * stageTitles and stageFlags hold one entry per dialogue page, and openStageMenu writes them
     * from index 0 up to maxProgress - 1. openStageMenu does not allocate these arrays or
     * stageCursor and stageDelay, so they must already exist with room for every entry.
     */
    private static String[] stageTitles;
    private static int[] stageFlags;
    /**
     * Slot 0 holds the first visible line of the current entry, and it always moves in steps of
     * three lines.
     */
    private static int[] stageCursor;
    /**
     * Slot 0 holds the reveal progress of the current page. The page advances only once this
     * reaches the page's threshold.
     */
    private static int[] stageDelay;
    private static int currentStageIdx;
    /**
     * Number of dialogue entries. currentStageIdx reaching this value means the dialogue is
     * finished.
     */
    private static int maxProgress;
    private static String[] difficultyNames;
    private static Sprite gameView;
    /**
     * Grows by frameDelay on each update and is reset when gameMode 4 starts. The results screen
     * shows it as minutes and seconds.
     */
    public static long elapsedMillis;
    public static int deathCount;
    private static int exitCounter;
    private static boolean statsShown;
    private static int fadeStart;
    private static int fadeEnd;
    private static int chainKey;
    private static int fadeStyle;
    private static boolean chainActive;
    private static short[] mapCoordsA;
    private static boolean finishRequested;
    private static int pendingPower;
    public static boolean hasPending;
    private static boolean fastMode;
    private static Unit[] menuItems;
    private static int exitDelay;
    private static boolean isSuspended;
    public static Animation[] fontSet;
    private static String currentText;
    private static int barProgress;
    private static short[] textWidths;
    private static boolean forceRedraw;

    private void handleEvent(int event) {
        if (event == 0) {
            activeMenu = null;
            // Mode 4 starts a fresh run: settings are saved first, then the run counters and the
            // caption and scroll state are cleared.
            if (gameMode == 4) {
                saveSettings();
                elapsedMillis = 0L;
                deathCount = 0;
                exitCounter = 0;
                exitDelay = 0;
                menuActive = false;
                updatePeriod = 0;
                autoPlay = false;
                Unit.scrollOffset = 0;
                Unit.isSoundOn = true;
            }
            if (hasActiveScripts()) {
                // With scripts running, fast mode selects prompt mode 5 instead of -1.
                if (fastMode) {
                    setPromptModes(-2, 5, false);
                } else {
                    setPromptModes(-2, -1, false);
                }
                // Lays out the text of the entry already loaded, so a choice overlay that is still
                // active gets its text back when the screen is re-entered.
                if (choiceActive) {
                    currentText = lookupText(1, loadedStage);
                    textWidths = fontSet[75].layoutText(currentText, lowerY, cellSize);
                }
            } else {
                setPromptModes(-2, -1, false);
            }
            resetFlags();
            // Only the first level (cameraOffset 0) triggers navigate(4) on entry, and only after
            // a checkpoint and outside mode 17.
            if (cameraOffset == 0 && checkpointReached && gameMode != 17) {
                navigate(4);
            }
        }
        if (event == 1) {
            // The timer stops only while scripts run in fast mode. In every other case each update
            // adds one frameDelay.
            if (!hasActiveScripts() || !fastMode) {
                elapsedMillis += frameDelay;
            }
            Unit.updateEventTimer();
            if (choiceActive) {
                // The offscreen buffer is created once, on the first frame a choice is active, and
                // reused afterwards.
                if (offscreenGraphics == null) {
                    offscreenGraphics = Sprite.createBuffer();
                }
                // Text is laid out again only when the selection changes. The animation counters
                // restart, and a black strip cellSize tall is cleared across the buffer.
                if (loadedStage != choiceIndex) {
                    currentText = lookupText(1, choiceIndex);
                    textWidths = fontSet[75].layoutText(currentText, lowerY, cellSize);
                    loadedStage = choiceIndex;
                    animPhase = 0;
                    animFrame = 0;
                    animLastFrame = 0;
                    animCounter = 0;
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, 0, screenWidth, cellSize);
                }
                // animPhase steps by 2 and wraps at cellSize. With cellSize 28, animPhase runs 0,
                // 2, … 26, so animFrame is 0 for phases 0 to 12 and 1 for phases 14 to 26.
                if ((animPhase += 2) >= cellSize) {
                    animPhase = 0;
                }
                animFrame = animPhase / 14;
                if (animLastFrame == cellSize / 14) {
                    animLastFrame = 0;
                }
                // paintStatusLine runs only on frames where animFrame equals animLastFrame.
                if (animFrame == animLastFrame) {
                    paintStatusLine();
                }
            }
            frameCounter++;
            if (hasActiveScripts()) {
                // On levels whose levelCounts entry is 2, a pending stop clears the active sprite
                // count before the scripts step.
                if (levelCounts[cameraOffset] == 2 && hasPending) {
                    Unit.activeSprites = 0;
                }
                stepScripts();
            }
            if (!hasPending) {
                // dirty2 uses up one frame: GameState flags are reset, and the input flags keep
                // their previous values for that frame.
                if (Unit.dirty2) {
                    Unit.dirty2 = false;
                    GameState.resetFlags();
                } else {
                    // Refresh the per-frame input flags from the current key state
                    Unit.KIND_TANK = 7;
                    Unit.KIND_JET = 13;
                    Unit.KIND_SHIP = 15;
                    Unit.KIND_INFANTRY = 9;
                    Unit.KIND_BASE = 1;
                    Unit.KIND_HQ = 2;
                    // Each flag accepts either of two key codes. The four attack directions also
                    // fire on a pair of keys held together; for example, attackUp is true when key
                    // 7 is held, or when 3 and 1 are held at once.
                    Unit.isSelectable = isPressed(Unit.KIND_BASE) || isPressed(8);
                    Unit.musicOn2 = isPressed(Unit.KIND_HQ) || isPressed(14);
                    Unit.isLocked = isHeld(Unit.KIND_BASE) || isHeld(8);
                    Unit.downHeld = isHeld(Unit.KIND_HQ) || isHeld(14);
                    Unit.hasFocus = isHeld(Unit.KIND_MINE);
                    Unit.isRepairing = isPressed(Unit.KIND_MINE);
                    Unit.gameOver = isPressed(Unit.KIND_TANK);
                    Unit.drawGrid = isPressed(Unit.KIND_INFANTRY);
                    Unit.attackUp = isHeld(Unit.KIND_TANK) || isHeld(3) && isHeld(1);
                    Unit.attackDown = isHeld(Unit.KIND_INFANTRY) || isHeld(4) && isHeld(1);
                    Unit.debug = isHeld(3) || isHeld(10);
                    Unit.isHidden = isHeld(4) || isHeld(12);
                    Unit.fullscreen = isPressed(3) || isPressed(10);
                    Unit.isVeteran = isPressed(4) || isPressed(12);
                    Unit.autoRun = isReleased(5) || isReleased(11);
                    Unit.autoFire = isPressed(5) || isPressed(11);
                    Unit.isQueued = isHeld(5) || isHeld(11);
                    Unit.attackLeft = isHeld(Unit.KIND_JET) || isHeld(3) && isHeld(2);
                    Unit.attackRight = isHeld(Unit.KIND_SHIP) || isHeld(4) && isHeld(2);
                    Unit.isTargeted = isPressed(Unit.KIND_JET);
                    Unit.isSpawning = isPressed(Unit.KIND_SHIP);
                    Unit.isBurning = isHeld(16) || isPressed(16);
                }

                int activeCount = 0;
                int visible;
                int i;
                // allUnits is scanned until the first null. A unit is kept if it overlaps the
                // bounds, if its type is 0, 500 or 501, or if it is type 3 with levelParams[10]
                // equal to 41 or 42.
                for (i = 0; i < Unit.allUnits.length && Unit.allUnits[i] != null; ++i) {
                    Unit unit;
                    if (((unit = Unit.allUnits[i]).overlapsBounds() || unit.type == 0 || unit.type == 501
                            || unit.type == 500 || unit.type == 3
                            && (unit.levelParams[10] == 41 || unit.levelParams[10] == 42))) {
                        Unit.activeSlots[activeCount++] = unit;
                    }
                    // An eligible attacker spawns from its own centre toward the player's centre.
                    // It must not be flagged 32 or 4096, no scripts may be running, and lastIndex
                    // must be 0 or equal to the unit's health.
                    if (Unit.soundEnabled && (unit.isAttackable() || unit.type == 12 && unit.getStateIndex() == 7)
                            && !unit.hasFlag(32) && !unit.hasFlag(4096) && !hasActiveScripts()
                            && (Unit.lastIndex == 0 || Unit.lastIndex == unit.health)) {
                        unit.spawnUnit(unit.getCenterX(), unit.getCenterY(), Unit.playerUnit.getCenterX(),
                                Unit.playerUnit.getCenterY(), 0, 15);
                    }
                }
                // The null after the last kept unit marks the end of activeSlots for the following
                // loops, so the array needs one spare slot.
                Unit.activeSlots[activeCount] = null;

                visible = 0;
                // A drawable subset of the active units: no 32, 4096 or 8192 flag, a type below
                // 201, and not type 8. This list is null-terminated too.
                for (i = 0; i < Unit.activeSlots.length && Unit.activeSlots[i] != null; ++i) {
                    Unit unit;
                    if (!(unit = Unit.activeSlots[i]).hasFlag(32) && !unit.hasFlag(4096)
                            && !unit.hasFlag(8192) && (unit.type < 201 && unit.type != 8)) {
                        Unit.activeSprites2[visible++] = unit;
                    }
                }
                Unit.activeSprites2[visible] = null;

                for (i = 0; i < Unit.activeSlots.length && Unit.activeSlots[i] != null; ++i) {
                    Unit unit;
                    // Units already flagged 4096 get 1024 added. Those also carrying 2097152 skip
                    // the 8192 removal check below.
                    if ((unit = Unit.activeSlots[i]).hasFlag(4096)) {
                        unit.addFlag(1024);
                        if (unit.hasFlag(2097152)) {
                            continue;
                        }
                    } else if (!(!unit.hasFlag(256) && !unit.hasFlag(32768) && !unit.hasFlag(32768)
                            && (unit.hasFlag(32768) && bossSprite != null || unit.type == 501 || unit.type == 500))) {
                        if (!unit.hasFlag(32)) {
                            if (unit.isShielded()) {
                                unit.setShielded(false);
                                ActorUpdater.dispatchEvent(unit, 11, -1, -1);
                            } else {
                                unit.resetAnimation();
                            }
                        }
                    } else if (!unit.hasFlag(512)) {
                        unit.addFlag(1024);
                    }
                    // Flag 16384 gives a one-frame grace period: the first pass clears it, and the
                    // next pass marks the unit 4096 and removes it from the main list. Type -7 is
                    // exempt.
                    if (unit.hasFlag(8192) && unit.type != -7) {
                        if (unit.hasFlag(16384)) {
                            unit.removeFlag(16384);
                        } else {
                            unit.addFlag(4096);
                            unit.removeFromMainList();
                        }
                    }
                }
                // When the active sprite leaves the boss bounds, the player state is reset and the
                // boss is dropped.
                if (bossSprite != null && !MathHelper.isInsideBounds(activeSprite.posX, activeSprite.posY, bossSprite.bounds)) {
                    ActorUpdater.resetPlayerState();
                    bossSprite = null;
                }
                mainLayer.removeExtraFlag(16);

                Unit next;
                for (Unit unit = Unit.headsByType[3]; unit != null; unit = next) {
                    // The next link is read before the body runs, because unlinkFromList may
                    // change the current unit's link while the walk continues.
                    next = unit.parent;
                    if (unit.overlapsBounds()) {
                        unit.resetAnimation();
                    }
                    // Types -13 and -7 stay in list 3 until they are flagged 4096. Other types
                    // follow the same one-frame 16384 grace period as above.
                    if (unit.type != -13 && unit.type != -7) {
                        if (unit.hasFlag(16384)) {
                            unit.removeFlag(16384);
                        } else {
                            unit.addFlag(4096);
                            unit.unlinkFromList(3);
                        }
                    } else if (unit.hasFlag(4096)) {
                        unit.unlinkFromList(3);
                    }
                }
            } else {
                // While a stop is pending, unit logic is skipped and only the queue is drained.
                ActorUpdater.drainQueue(1);
            }
            if (finishRequested) {
                // The scripts are stepped in one go until they end or clear finishRequested
                // themselves. The flag is then cleared so this happens once.
                while (hasActiveScripts() && finishRequested) {
                    stepScripts();
                }
                finishRequested = false;
            }
            // Advance the caption text by one page of three lines
            if (autoPlay && updatePeriod != 0 && frameCount != 0 && frameCount % updatePeriod == 0) {
                short[] lines;
                short count;
                short threshold;
                // Element 0 of the layout result is the line count, and the threshold is read from
                // the last line of the current three-line page. With 7 lines and cursor 0, it is
                // lines[7]. If the reveal has reached the threshold, the cursor moves to 3.
                // Otherwise the reveal jumps to the threshold first.
                if ((count = (lines = fontSet[75].layoutText(stageTitles[currentStageIdx], sideX, -1))[0])
                        > stageCursor[0] + 3) {
                    threshold = lines[(stageCursor[0] + 3 - 1) * 3 + 1];
                } else {
                    threshold = lines[(count - 1) * 3 + 1];
                }
                if (stageCursor[0] < count - 3) {
                    if (stageDelay[0] >= threshold) {
                        stageCursor[0] += 3;
                        stageDelay[0] = 0;
                    } else {
                        stageDelay[0] = threshold;
                    }
                } else if (stageDelay[0] >= threshold) {
                    // On the last page, a reached threshold moves to the next entry and restarts
                    // its cursor and reveal.
                    ++currentStageIdx;
                    stageCursor[0] = 0;
                    stageDelay[0] = 0;
                } else {
                    stageDelay[0] = threshold;
                }
            }
            if (chainActive) {
                // Chain key 14 is switched to key 2 when 2 is held, so either key can complete the
                // chain.
                if (chainKey == 14 && isHeld(2)) {
                    chainKey = 2;
                }
                // pendingPower = -1 means nothing is recorded yet. Once the script is looked up
                // and stored, the gameView step and navigate(9) do not repeat until pendingPower
                // is reset.
                if (isHeld(chainKey) && pendingPower == -1) {
                    pendingPower = findScript(fadeStart);
                    gameView.setState(gameView.getState() + 1, 1);
                    navigate(9);
                }
            }
            // Key 18 is ignored while the active sprite is on frame 458752. Back, when not
            // suspended, leads to scene 27 on that frame, and otherwise suspends and opens scene
            // 17.
            if ((pollKey() == 18 && activeSprite.currentFrame != 458752) || backPressed && !isSuspended) {
                if (activeSprite.currentFrame == 458752) {
                    changeScene(27);
                } else {
                    isSuspended = true;
                    navigate(20);
                    changeScene(17);
                }
            }
        }
        if (event == 2) {
            // In modes 28 and 30, the first three frames are painted and then covered in black,
            // unless the level's levelCounts entry is 2.
            if ((gameMode == 28 || gameMode == 30) && frameCount <= 3 && levelCounts[cameraOffset] != 2) {
                paintScreen();
                frameGraphics.setColor(0);
                frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }

            // The first two frames after a reset of frameCounter show only a cleared screen.
            if (frameCounter <= 2) {
                clearBuffer(0);
                fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            paintScreen();
            if (exitDelay > 0) {
                return;
            }
        }
        if (event == 4) {
            isSuspended = false;
            resetFlags();
        }
        if (event == 5) {
            isSuspended = true;
            stopPlayback();
        }
    }

    private void handleMenuEvent(int event) {
        int key;
        if (event == 0) {
            // Prompt mode 5 is offered only when there is more than one entry.
            if (maxProgress > 1) {
                setPromptModes(-2, 5, false);
            } else {
                setPromptModes(-2, -1, false);
            }
            forceRedraw = true;
            isBonusMode = true;
        }
        // Event 3 closes the dialogue only after every entry has been consumed.
        if (event == 3 && currentStageIdx == maxProgress) {
            dialogVisible = false;
            isBonusMode = false;
            resetFlags();
        }
        if (event == 1) {
            key = pollKey();
            // Confirm keys 5 and 11 use the same paging rule as auto-play. The layout argument is
            // hudY for entries without a speaker and sideX otherwise.
            if (key == 5 || key == 11) {
                short[] lines;
                short count;
                short threshold;
                if ((count = (lines = fontSet[75].layoutText(stageTitles[currentStageIdx],
                        stageFlags[currentStageIdx] == -1 ? hudY : sideX, -1))[0]) > stageCursor[0] + 3) {
                    threshold = lines[(stageCursor[0] + 3 - 1) * 3 + 1];
                } else {
                    threshold = lines[(count - 1) * 3 + 1];
                }

                if (stageCursor[0] < count - 3) {
                    if (stageDelay[0] >= threshold) {
                        stageCursor[0] += 3;
                        stageDelay[0] = 0;
                    } else {
                        stageDelay[0] = threshold;
                    }
                } else if (stageDelay[0] >= threshold) {
                    ++currentStageIdx;
                    stageCursor[0] = 0;
                    stageDelay[0] = 0;
                } else {
                    stageDelay[0] = threshold;
                }
                navigate(19);
            }
            // Skipping jumps straight past the last entry and sets finishRequested, so the next
            // gameplay update runs the remaining scripts to completion.
            if ((key == 19 && maxProgress > 1) || checkpointReached) {
                currentStageIdx = maxProgress;
                finishRequested = true;
                if (!checkpointReached) {
                    navigate(19);
                }
                changeScene(20);
                endPage();
                return;
            }
            if (key == 18 || backPressed) {
                navigate(20);
                changeScene(17);
                endPage();
                return;
            }
            if (currentStageIdx == maxProgress) {
                changeScene(20);
            }

            int shift;
            if (currentStageIdx != maxProgress && dialogVisible) {
                shift = 25;
                Unit unit;
                // Each item moves 25 pixels per frame. Once a right-facing unit of type 73 or 0 is
                // found, that unit and all later ones move -25 instead, while earlier items have
                // already moved +25.
                for (int i = 0; i < menuItems.length && (unit = menuItems[i]) != null; ++i) {
                    if (unit != null && unit.isFacingRight() && (unit.type == 73 || unit.type == 0)) {
                        shift = -25;
                    }
                    if (unit != null) {
                        unit.setX(unit.posX + shift);
                    }
                    if (unit != null) {
                        ActorUpdater.requeueActor(unit);
                    }
                }
                scrollSum += shift;
                flashTimer += shift;

                // Once scrolled far enough, move the items back by the accumulated offset
                if (clampValue(scrollSum) >= scrollLimit) {
                    flashTimer -= scrollSum;
                    Unit unit1;
                    for (int i = 0; i < menuItems.length && (unit1 = menuItems[i]) != null; ++i) {
                        if (unit1 != null) {
                            unit1.setX(unit1.posX - scrollSum);
                        }
                    }
                    scrollSum = 0;
                }
                refreshLayout();
            } else {
                scrollSum = 0;
            }
        }
        if (event == 2) {
            forceRedraw = true;
            // Nothing is drawn once all entries are consumed, since currentStageIdx would then
            // index past the last title.
            if (currentStageIdx == maxProgress) {
                return;
            }
            ActorUpdater.drainQueue(1);
            paintScreen();
            drawStageSelect();
        }
        if (event == 5) {
            isSuspended = true;
            stopPlayback();
        }
    }

    private static void drawStageSelect() {
        Graphics graphics = frameGraphics;
        Animation font = fontSet[75];
        String title = stageTitles[currentStageIdx];
        short[] lines;
        short count;
        short threshold;
        if ((count = (lines = font.layoutText(title,
                stageFlags[currentStageIdx] == -1 ? hudY : sideX, -1))[0]) > stageCursor[0] + 3) {
            threshold = lines[(stageCursor[0] + 3 - 1) * 3 + 1];
        } else {
            threshold = lines[(count - 1) * 3 + 1];
        }

        // The reveal is set to the page threshold on every draw, so the current page is always
        // drawn complete and the next confirm key turns the page.
        stageDelay[0] = threshold;
        int flag;
        // A speaker index draws its portrait frame at (23, 28) and places the text at x 48. An
        // index of -1 draws no portrait and starts the text at x 12.
        int index = flag = stageFlags[currentStageIdx];
        fontSet[8].drawFrame(graphics, 69, 0, 0, 0);
        if (index != -1) {
            fontSet[16].drawFrameEx(graphics, index, 0, 23, 28, 0, 0, 0);
        }
        gameView.flushBuffer();
        gameView.setFrameDelay(frameDelay);
        font.setPalette(0);
        font.drawTextBlock(graphics, title, lines, flag == -1 ? 12 : 48, 10, stageCursor[0], 3, 20, stageDelay[0]);
        font.endFrame();
        font.releaseBuffer();
    }

    public static boolean openStageMenu(int menuId, int textBase, int k, int mission) {
        // k = -1 means there is no dialogue. The method then returns false and changes no state.
        if (k == -1) {
            return false;
        }
        // The 21 speaker names are read once, from text ids 89 to 109, and kept for later calls.
        if (difficultyNames == null) {
            difficultyNames = new String[21];
            for (int bb = 0; bb < difficultyNames.length; ++bb) {
                difficultyNames[bb] = readText(bb + 89);
            }
        }
        // A last index below the first index is raised to it, which leaves one entry. With k 3 and
        // mission 5, maxProgress is 3.
        if (mission < k) {
            mission = k;
        }
        maxProgress = mission - k + 1;

        // The first character of each entry selects the speaker, '0' meaning none
        for (int kk = 0; kk < maxProgress; ++kk) {
            String entry = lookupText(textBase, k + kk);
            // The digit minus '0' minus 1 gives the speaker. For example, '3' selects
            // difficultyNames[2] as a prefix before " : ". substring(2) drops the digit and the
            // character that follows it.
            stageFlags[kk] = entry.charAt(0) - 48 - 1;
            if (stageFlags[kk] == -1) {
                stageTitles[kk] = entry.substring(2, entry.length()).trim();
            } else {
                stageTitles[kk] = new StringBuffer().append(difficultyNames[stageFlags[kk]]).append(" : ")
                        .append(entry.substring(2, entry.length()).trim()).toString();
            }
        }
        currentStageIdx = 0;
        // Both cursor slots are cleared, even though the paging code reads only slot 0.
        for (k = 0; k < 2; ++k) {
            stageDelay[k] = 0;
            stageCursor[k] = 0;
        }
        stepDX = 0;
        stepDY = 0;
        if (gameView == null) {
            gameView = new Sprite();
            gameView.setAnimation(fontSet[8]);
        }
        gameView.setState(19, -1);
        gameView.setPosition(118, 50);
        return true;
    }

    static String lookupText(int table, int index) {
        // Table and index are packed into one id, with the index in the low 10 bits. Table 1 with
        // index 5 gives 1029, so an index of 1024 or more would spill into the table bits.
        return readText(table << 10 | index);
    }

    private static void handleResultEvent(int event) {
        if (event == 0) {
            hasBonus = true;
            // Finishing the last level on difficulty 0 raises menuScrollIndex at most once and
            // marks a retry.
            if (cameraOffset == 6 && menuScrollIndex < 1 && Unit.difficulty == 0) {
                ++menuScrollIndex;
                isRetry = true;
            }
            // The unlocked level count for the difficulty only grows, capped at 6. Finishing level
            // 2 stores 3.
            if (itemCounts[Unit.difficulty] <= cameraOffset) {
                itemCounts[Unit.difficulty] = cameraOffset + 1 > 6 ? 6 : cameraOffset + 1;
            }
            // The shared buffer is zeroed before it is written to the record store. A failed write
            // is printed and ignored, and the settings are still saved.
            for (int i = 0; i < Unit.buffer.length; ++i) {
                Unit.buffer[i] = 0;
            }
            if (cameraOffset == 6) {
                setPromptModes(0, -1, false);
            } else {
                setPromptModes(0, 2, false);
            }
            forceRedraw = true;
            dataBuffer = null;
            fileData = null;
            pageTimer = 0;
            statsShown = false;
            navigate(7);
            try {
                saveRecord("IM3_RECORD", Unit.buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveSettings();
            endPage();
        }

        if (event == 1) {
            int key;
            // Confirm or back first skips the statistics animation by setting pageTimer to 200.
            // Once statsShown is set, another press leaves: below level 6 it moves to the next
            // level, and on level 6 it goes to scene 27.
            if ((key = pollKey()) == 5 || key == 11 || key == 18) {
                navigate(20);
                if (statsShown) {
                    int lastLevel = cameraOffset == 6 ? 1 : 0;
                    if (lastLevel == 0) {
                        pendingAction = 20;
                        activeMenu = commandCodesC;
                        ++cameraOffset;
                        changeScene(4);
                    } else {
                        changeScene(27);
                    }
                } else {
                    pageTimer = 200;
                }
                return;
            }

            // Key 19 skips to the next level only below level 6, but the navigate(18) call happens
            // in every case.
            if (key == 19) {
                if (cameraOffset < 6) {
                    ++cameraOffset;
                    activeMenu = commandCodesB;
                    pendingAction = 6;
                    changeScene(4);
                }

                navigate(18);
            }
        }

        if (event == 2) {
            if (paused) {
                return;
            }
            int rightX = rightMargin;
            barProgress = 500;
            paintOverlay(frameGraphics, -1);
            drawTitle(77);
            fontSet[75].drawText(frameGraphics, readText(Navigable.labelIds[cameraOffset]).toUpperCase(), centerX, 25, 3);
            fontSet[75].setPalette(0);
            currentText = readText(78);
            textWidths = fontSet[75].layoutText(currentText, joystickGapX, 0);
            fontSet[75].drawTextLines(frameGraphics, currentText, textWidths, 3, 59, 0, -1, 6);
            // The time is shown as zero-padded minutes and seconds. For example, 125000 ms gives
            // "02 : 05".
            int minutes = (int) (elapsedMillis / 60L / 1000L);
            int seconds = (int) (elapsedMillis / 1000L % 60L);
            fontSet[75].drawText(frameGraphics, new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes)
                    .append(" : ").append(seconds < 10 ? "0" : "").append(seconds).toString(), rightX, 59, 10);
            // The statistic rows appear one after another as the page timer runs
            if (pageTimer <= 15) {
                return;
            }
            fontSet[75].drawText(frameGraphics, readText(79), 3, 80, 6);
            fontSet[75].drawText(frameGraphics,
                    new StringBuffer().append("").append(activeSprite.stats[10]).toString(), rightX, 80, 10);
            if (pageTimer <= 30) {
                return;
            }
            fontSet[75].drawText(frameGraphics, readText(80), 3, 101, 6);
            fontSet[75].drawText(frameGraphics, new StringBuffer().append("").append(deathCount).toString(), rightX,
                    101, 10);

            if (pageTimer <= 45) {
                return;
            }

            fontSet[75].drawText(frameGraphics, readText(81), 3, 122, 6);
            fontSet[75].drawText(frameGraphics, new StringBuffer().append("").append(exitCounter).toString(), rightX,
                    122, 10);
            if (pageTimer <= 60) {
                return;
            }

            // statsShown is set only after the last row has appeared, and only on frames where
            // frameCount % 5 is below 3.
            if (frameCount % 5 < 3) {
                statsShown = true;
            }
        }

        if (event == 5) {
            stopPlayback();
        }
    }

    private static void drawResultRows() {
        fontSet[75].drawText(frameGraphics, readText(Navigable.labelIds[cameraOffset]).toUpperCase(),
                centerX, 25, 3);

        // Each level's entryTable row holds three code and value pairs, with row r at indices 2r
        // and 2r + 1. The rows are drawn 35 pixels apart.
        for (int row = 0; row < 3; ++row) {
            int rowY = row * 35;
            int code = Navigable.entryTable[cameraOffset][row << 1];
            String s1;
            String s2 = s1 = readText(code + 125);
            // '*' splits the label around the value, a trailing '@' is dropped
            int star = s1.indexOf(42);
            if (s1.indexOf(64) != -1) {
                s2 = s1.substring(0, s1.length() - 1);
            }

            if (star != -1) {
                s2 = s1.substring(0, star);
            }

            if (Navigable.entryTable[cameraOffset][(row << 1) + 1] > 0) {
                // For codes 0, 5 and 16, the value is a number of seconds shown as m:ss, so 75
                // gives " 1:15" and 9 gives " 0:09". Other codes append the plain number. A value
                // of 0 or less appends nothing.
                if (code == 0 || code == 5 || code == 16) {
                    StringBuffer line = new StringBuffer().append(s2);
                    int minutes = Navigable.entryTable[cameraOffset][(row << 1) + 1] / 60;
                    int seconds;
                    String time;
                    if ((seconds = Navigable.entryTable[cameraOffset][(row << 1) + 1] % 60) < 10) {
                        time = new StringBuffer().append(" ").append(minutes).append(":").append("0").append(seconds)
                                .toString();
                    } else {
                        time = new StringBuffer().append(" ").append(minutes).append(":").append(seconds).toString();
                    }

                    s2 = line.append(time).toString();
                } else {
                    s2 = new StringBuffer().append(s2).append(" ").append(Navigable.entryTable[cameraOffset][(row << 1) + 1]).toString();
                }
            }

            if (code == 9 || code == 14) {
                s2 = new StringBuffer().append(s2).append(" ").append(readText(145)).toString();
            }

            // Text after '*' is appended after the value, so the value appears inside the label.
            if (star != -1) {
                s2 = new StringBuffer().append(s2).append("").append(s1.substring(star + 1)).toString();
            }

            currentText = s2.toUpperCase();
            textWidths = fontSet[75].layoutText(currentText, screenWidth - 10, 0);
            fontSet[75].drawTextLines(frameGraphics, currentText, textWidths, 20, rowY + 48, 0, -1, 4);

            // Each row gets an icon, frame 12 when isAvailable is true and frame 13 otherwise.
            if (isAvailable(cameraOffset, row)) {
                fontSet[2].drawFrame(frameGraphics, 12, 5, rowY + 51, 0);
            } else {
                fontSet[2].drawFrame(frameGraphics, 13, 5, rowY + 51, 0);
            }
        }
    }

    /**
     * -1 marks each chain field as unset. chainKey -1 is only reached when resetChain runs.
     */
    private static void resetChain() {
        chainActive = false;
        fadeStart = -1;
        fadeEnd = -1;
        chainKey = -1;
        fadeStyle = -1;
    }

    public static void showPanel(int panel, int x, int y) {
        if (gameView == null) {
            gameView = new Sprite();
            gameView.setAnimation(fontSet[8]);
        }
        // setState is called only when the panel changes. Each call then moves the view, flushes
        // its buffer and applies the frame delay.
        if (gameView.getState() != panel) {
            gameView.setState(panel, -1);
        }
        gameView.setPosition(x, y);
        gameView.flushBuffer();
        gameView.setFrameDelay(frameDelay);
    }

    public static void requestStop() {
        // The next update then drains the queue instead of running unit logic.
        hasPending = true;
    }
}
