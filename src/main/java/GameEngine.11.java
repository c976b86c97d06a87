/*
 * Runs a game's screen flow on a full-screen MIDP canvas, with nearly all state held in static
 * fields that every scene method shares. Each scene method takes a phase id: 0 sets the scene up,
 * 1 reads keys and advances it, 2 draws it, 3 drops resources it loaded, and 4 and 5 toggle state
 * around the scene being hidden or shown. Scenes leave either at once through setLevel, or by
 * storing nextState and nextScreen, setting animTimer and actionTimer, and letting tickTimer start
 * the transition later. The constructor must run first, because it publishes the instance, builds
 * the key tables and starts the frame clock.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A single instance is expected: the constructor stores itself in the static instance field, and
 * almost every other member is static.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {

    public static int level;
    public static boolean dirtyScreen;
    private static int currentScreen;
    public static int gameMode;
    /**
     * Holds -1 until a screen is entered, as set in the constructor.
     */
    private static int lastScreenId;
    public static boolean debugMode2;
    private static boolean firstRun;
    public static int animFrame;
    private static int pendingAction;
    private static int menuCursor;
    /**
     * Index bases for selection ids, such as 0 for the first entry.
     */
    private static byte[] tileData;
    private static int frame;
    private static byte[] levelData;
    private static int buttonId;
    private static int frameCount;
    private static int[] cellY;
    private static String[] menuLabels;
    private static int[] ledSprites;
    private static byte[] levelTable;
    private static int[] activeOptions;
    private static int nextScreen;
    private static boolean hasSave;
    private static boolean gameOver;
    /**
     * Vertical position of the scrolling title-screen text. It counts down from screenHeight while
     * the text scrolls.
     */
    private static int scrollY;
    public static Image logoImage;
    private static Graphics backGraphics;
    private static short[] textLayout;
    private static int[] cellCounts;
    private static int[] cellFlags;
    private static int[] menuIds;
    private static int[] buttonIds;
    private static int[] flags;
    private static int commandIndex;
    private static int commandSub;
    private static int nextState;
    private static int pendingSubMode;
    private static boolean overlayShown;
    private static boolean gameOver2;
    private static int keyCode;
    private static String statusText;
    private static int dialogY;
    private static boolean hasKeyC;
    private static int dialogX;
    private static int[] unlockCounts;
    /**
     * Per-level progress for two players, interleaved: the entry for a level and player is at
     * (level << 1) + player. blockFlagsC, blockFlagsA and animData use the same layout.
     */
    public static byte[] saveData;
    private static byte[] blockFlagsC;
    private static byte[] blockFlagsA;
    private static byte[] animData;
    public static int currentPlayer;
    private static boolean fastMode;
    private static boolean checkedSave;
    private static int controlMode;
    private static int introStep;
    private static short[][][] levelTiles;
    private static short[][][] layerAttributes;
    private static Sprite[] animationSets;
    private static short[][] pathTable;
    private static Animation[] actors;
    private static int animTimer;
    private static int actionTimer;
    private static boolean isReady;
    private static boolean isLoaded;
    private static boolean isVisible;
    public static int coins;
    private static boolean isActive;
    private static int introOption;
    private static boolean busy;
    static int cursorX;
    static int cursorY;
    static int cursorState;
    public static boolean dirty;
    private static byte lastButton;
    public static int gameTicks;
    private static int[][] frameTable;
    private static boolean debugMode;
    private static boolean isSelected;
    private static boolean isLocked;
    private static boolean isEnabled;
    private static int[] fixedSlots;
    private static boolean isFinished;
    public static int bonusTimeLimit;
    public static int collectedCount;
    /**
     * Page counter that is shared by two scenes. The title scene keeps it in 0..12, while the
     * stats scene reduces it modulo 5 into selectedTab.
     */
    private static int menuPage;
    /**
     * The wrapped text height minus 20. Above 180, the title text is treated as too tall and is
     * scrolled.
     */
    private static int menuTop;
    private static boolean isStarted;
    private static boolean isWaiting;
    private static boolean backlightOn;
    public static int currentLevel;
    private static int selectedTab;
    private static boolean inputActive;
    public static Sprite[] layers;
    private static String helpText;
    private static String message2;
    private static int fadeDirection;
    private static int barWidth;
    private static short[] helpLayout;
    private static short[] angleTable;
    private static boolean needsRedraw;
    private static boolean confirmPending;
    /**
     * Text slots filled by loadLines. The help scene also reuses slot 0 for its message.
     */
    private static String[] lines;
    private static int[] digitsA;
    private static int[] digitsB;
    private static int[] scoresA;
    private static int[] scoresB;
    private static int currentStep;
    private static int lineCount;
    private static boolean isDialogueMode;
    public static int levelProgress;
    private static Animation currentActor;
    public static Graphics screenGraphics = null;
    private static int canvasState;
    private static boolean forceRedraw;
    /**
     * Starts at 240, so the about screen wraps its text to 220 pixels unless this value is
     * changed.
     */
    private static int screenWidth = 240;
    private static Display display;
    private static boolean inPaint;
    private static MIDlet midlet;
    private long lastFrameTime2;
    static int frameDeltaMs;
    private static long lastTime;
    static GameEngine instance;
    private static String cachedText = null;
    /**
     * Maps raw key codes to internal key ids. The keys '0' to '9' arrive as their character codes
     * 48 to 57, and '#' and '*' arrive as 35 and 42.
     */
    private static Hashtable keyMap;
    /**
     * Maps the negative key codes -1 to -5 to the ids 1 to 5.
     */
    private static Hashtable buttonToKey;
    private static byte[] chunkBuffer;

    // Phase 0 initialises the screen, 1 updates it and 2 draws it.
    private static void runTitleScreen(int id) {
        // Phase 0 restarts the page counter at page 0 and places the text just below the screen,
        // ready to scroll up.
        if (id == 0) {
            setMessage(2, -1, false);
            fadeDirection = 1;
            barWidth = 0;
            menuPage = 0;
            menuTop = 0;
            updateVersionText();
            scrollY = screenHeight;
        }

        if (id == 1) {
            int dragV = 2;
            int num;
            // Keys 3 and 10 step back a page and keys 4 and 12 step forward. Keys 2 and 14 only
            // double the scroll speed when neither of those was pressed.
            if ((num = lastHeldKey()) != 3 && num != 10) {
                if (num != 4 && num != 12) {
                    if (isButtonHeld(2) || isButtonHeld(14)) {
                        dragV = 4;
                    }
                } else {
                    playSound(23);
                    ++menuPage;
                    // The text is refreshed before the wrap check, so menuPage can briefly be 13.
                    // updateVersionText reduces it modulo 13 and therefore loads the page 0 text,
                    // which agrees with the wrap that follows.
                    updateVersionText();
                    scrollY = screenHeight;
                    if (menuPage >= 13) {
                        menuPage = 0;
                    }

                    // Page 11 starts 100 pixels further down than the others, both here and after
                    // a backward step or a scroll restart.
                    if (menuPage == 11) {
                        scrollY += 100;
                    }
                }
            } else {
                playSound(23);
                --menuPage;
                if (menuPage < 0) {
                    // Wraps backward: from page 0, menuPage becomes -1 and abs(-1 + 13) gives 12,
                    // the last page.
                    menuPage = Math.abs(menuPage + 13);
                }

                updateVersionText();
                scrollY = screenHeight;
                if (menuPage == 11) {
                    scrollY += 100;
                }
            }

            if (num == 19) {
                playSound(17);
                // Key 19 leaves by passing the current screen id to setLevel.
                setLevel(currentScreen);
            }

            if ((isPressed(2) || isPressed(14)) && menuTop > 180) {
                playSound(23);
            }

            // The text height is measured again on every update. It decides whether the text
            // scrolls or stays centred.
            menuTop = layers[102].getTextHeight(angleTable[0]) - 20;
            if (menuTop > 180) {
                // The text rises by dragV each update until its start passes half a screen above
                // the top, then restarts from the bottom. For example, with a height of 320,
                // scrollY runs from 320 down to -160.
                if (scrollY > -(screenHeight >> 1)) {
                    scrollY -= dragV;
                } else {
                    scrollY = screenHeight;
                    if (menuPage == 11) {
                        scrollY += 100;
                    }
                }
            }

            if (currentScreen != 12) {
                updateTransition2();
            }
        }

        if (id == 2) {
            screenGraphics.setColor(0);
            fillRect(0, 0, tileSize, screenHeight);
            // tileSize serves as the screen width in these draws, so half of it centres the title.
            layers[102].drawString(screenGraphics, getChunkString(90), tileSize >> 1, 30, 3);
            // Clips the text to the band that starts 50 pixels down, so scrolled lines cannot
            // overlap the title or the page counter.
            setClip(0, 50, tileSize, 230);
            if (menuTop > 180) {
                layers[102].drawWrappedText(screenGraphics, message2, angleTable, tileSize >> 1, scrollY, 0, 999, 3);
            } else {
                layers[102].drawWrappedText(screenGraphics, message2, angleTable, tileSize >> 1, screenHeight >> 1, 0, 999, 3);
            }

            setClip(0, 0, tileSize, screenHeight);
            // Shows the page as 1 to 13. For menuPage 12, (12 + 1) % 13 is 0, which is replaced by
            // 13.
            layers[102].drawString(screenGraphics, String.valueOf((menuPage + 1) % 13 == 0 ? 13 : (menuPage + 1) % 13) + " / " + 13, tileSize >> 1, screenHeight - 20, 3);
            screenGraphics.setColor(-1);
            drawRing((tileSize >> 1) - 40, screenHeight - 20, 2, 5);
            drawRing((tileSize >> 1) + 40, screenHeight - 20, 3, 5);
            menuTop = layers[102].getTextHeight(angleTable[0]) - 20;
            if (menuTop > 180) {
                // The third ring is drawn only when the text is tall enough to scroll.
                drawRing(tileSize >> 1, screenHeight - 10, 1, 5);
            }
        }

        if (id == 4 && currentScreen != 12) {
            busy = true;
        }

    }

    private static void updateVersionText() {
        int textId;
        // Page text comes from chunk 91 plus the page, so pages 0 to 12 use chunks 91 to 103. The
        // MIDlet-Version application property is then formatted into it.
        message2 = getChunkString(textId = 91 + menuPage % 13);
        message2 = formatMessage(message2, midlet.getAppProperty("MIDlet-Version"));
        // Wraps to the width minus 20. angleTable is the layout that phases 1 and 2 measure and
        // draw with.
        angleTable = layers[102].wrapText(message2, tileSize - 20, 0);
    }

    private static void runHelpScene(int id) {
        int key;
        if (id == 0) {
            stopSound(0);
            setMessage(-1, 1, false);
            lines[0] = getChunkString(70);
            // The background sprite set is loaded on first entry only. It is created between
            // openArchive and closeArchive because it reads from the archive "/6" that they open.
            if (animationSets[4] == null) {
                openArchive("/6");
                animationSets[4] = createSprite(4, 1, true, true);
                closeArchive();
            }

            introOption = 1;
            busy = true;
        }

        if (id == 1) {
            if (canInteract(key = lastHeldKey())) {
                playSound(18);
                // Player 0 sees a second message (chunk 71) once, recorded through backlightOn and
                // saved. Only the next confirm preloads "/3" and moves to screen 15, while player
                // 1 goes straight there.
                if (currentPlayer == 0 && !backlightOn) {
                    backlightOn = true;
                    updateSave();
                    lines[0] = getChunkString(71);
                } else {
                    Animation.preload("/3", 1);
                    setLevel(15);
                }
            }
        }

        if (id == 2) {
            animationSets[4].drawFrame(screenGraphics, 0, 0, 0, 0);
            drawTextAt(lines[0], 10, 7, 0, 50, true);
        }

        if (id == 4) {
            inputActive = false;
        }

        if (id == 5) {
            inputActive = true;
        }

        if (id == 3) {
            // Releases the sprite set, so the null check in phase 0 loads it again on the next
            // entry.
            animationSets[4] = null;
        }

    }

    private static void runGameScene(int id) {
        if (id == 0) {
            setList(-1, menuIds, 9);
            setMessage(2, 0, false);
            fadeDirection = 1;
            barWidth = 0;
            needsRedraw = true;
            loadSave();
            // Item 66 stays in the list only in control mode 1 or debug mode. It is also the item
            // whose selection makes player 1 current.
            if (controlMode != 1 && !debugMode) {
                removeItem(66, false);
            }

            buildLayer(-1, 2, 0, 3, 0, 3);
            assignShading(2, 0);
            resetTimer();
        }

        if (id == 1) {
            // The branch runs once a dialog has closed. keyCode is compared with the ids passed to
            // showDialog, and dialogY 1 is taken as the confirming answer.
            if (gameOver2) {
                gameOver2 = false;
                barWidth = 0;
                fadeDirection = 1;
                if (keyCode == 59 && dialogY == 1) {
                    introStep = 1;
                    level = 0;
                    unlockCounts[currentPlayer] = 0;

                    // Clears levels 0 to 9 of the current player only. For player 1, that zeroes
                    // indices 1, 3, ... up to 19 in all four arrays.
                    for (int i = 0; i <= 9; ++i) {
                        saveData[(i << 1) + currentPlayer] = 0;
                        blockFlagsC[(i << 1) + currentPlayer] = 0;
                        blockFlagsA[(i << 1) + currentPlayer] = 0;
                        animData[(i << 1) + currentPlayer] = 0;
                    }

                    lastButton = 0;
                    // The unlocks are re-evaluated against the cleared data before saving, so
                    // unlocks that no longer hold are released.
                    checkAchievements();
                    currentLevel = 0;
                    saveSlotData(-1, true);
                    // With animTimer at 3, the stored nextState and nextScreen are passed to
                    // startTransition when tickTimer next reports that it has elapsed.
                    animTimer = 3;
                    nextState = 4;
                    nextScreen = pendingSubMode;
                } else if (keyCode == 123 && dialogY == 1) {
                    reset();
                    introStep = 1;
                    level = 0;
                    updateSave();
                    animTimer = 3;
                    nextState = 4;
                    nextScreen = pendingSubMode;
                }
            } else {
                int key;
                if (controlMode == 1 || debugMode) {
                    updateSelection();
                }

                if (canInteract(key = lastHeldKey())) {
                    playSound(18);
                    // Only the low 28 bits of the item's flags are compared with the item ids, so
                    // any bits above them do not affect the match.
                    if ((flags[commandIndex] & 268435455) == 65) {
                        currentPlayer = 0;
                    } else if ((flags[commandIndex] & 268435455) == 66) {
                        currentPlayer = 1;
                    }

                    // Entering screen 24 with existing progress for the chosen player first asks
                    // for confirmation through dialog 59. The answer returns through the gameOver2
                    // branch above.
                    if (pendingSubMode == 24 && (unlockCounts[currentPlayer] > 0
                            || fastMode && currentPlayer == 0
                            || checkedSave && currentPlayer == 1)) {
                        nextState = 2;
                        showDialog(59, 0, true);
                    } else {
                        nextState = 4;
                        nextScreen = pendingSubMode;
                    }

                    // A dialog waits with animTimer 3. A direct move uses animTimer 2 with a 500
                    // ms delay.
                    if (nextState == 2) {
                        animTimer = 3;
                    } else {
                        animTimer = 2;
                        actionTimer = 500;
                    }
                } else if (key == 19 && isBusy()) {
                    animTimer = 2;
                    actionTimer = 500;
                    nextState = 4;
                    nextScreen = 25;
                    playSound(17);
                }
            }

            if (tickTimer(frameDeltaMs)) {
                needsRedraw = true;
                if (animTimer == 3) {
                    startTransition(nextState, nextScreen, activeOptions);
                }
            }

            // Set after every update, so phase 2 redraws after each update even when the timer has
            // not fired.
            needsRedraw = true;
        }

        if (id == 2 && (needsRedraw || forceRedraw)) {
            drawBackground(1, 0, 0, 0);
            drawItem(levelTiles[1][1]);
            drawScriptAt(getChunkString(63), 1, 2, 0, 0);
            drawSprites();
            // Hint chunk 72 is shown only while animTimer is 1 and item 66 is hidden.
            if (animTimer == 1 && controlMode != 1 && !debugMode) {
                drawTextAt(getChunkString(72), 1, 7, 0, 0, true);
            }

            needsRedraw = false;
        }

    }

    private static void runStatsScene(int id) {
        if (id == 0) {
            // Layer 98 is loaded lazily from the archive "/5" and released in phase 3.
            if (layers[98] == null) {
                openArchive("/5");
                layers[98] = createSprite(98, 1, true, false);
                closeArchive();
            }

            currentActor = new Animation(layers[98], 0, 0);
            currentActor.startAnimation(0, -1);
            // The actor's anchor position comes from entry 2 of layer attribute set 20. Entry 3 of
            // the same set places the marker drawn in phase 2.
            short x = layerAttributes[20][2][2];
            short y = layerAttributes[20][2][3];
            currentActor.setAnchor(2);
            currentActor.setPosition(x, y);
            drawStatsRows();
        }

        if (id == 1) {
            int key2;
            currentActor.update(frameDeltaMs);
            // A confirm key makes the shown tab the current level, but only when that tab is
            // unlocked and not already current. The change is saved immediately.
            if (((key2 = lastPressedKey()) == 18 || key2 == 5 || key2 == 11) && isKeyPressed(selectedTab) && currentLevel != selectedTab) {
                playSound(18);
                currentLevel = selectedTab;
                updateSave();
            } else if (key2 == 19) {
                playSound(17);
                setLevel(25);
            }

            if (key2 == 3 || key2 == 10) {
                playSound(23);
                --menuPage;
                if (menuPage < 0) {
                    // Wraps backward: from page 0, menuPage becomes -1 and abs(-1 + 5) gives 4.
                    menuPage = Math.abs(menuPage + 5);
                }

                selectedTab = menuPage % 5;
                drawStatsRows();
            } else if (key2 == 4 || key2 == 12) {
                playSound(23);
                // Forward steps are never wrapped here. The % 5 below does the wrapping instead,
                // so menuPage 7 shows tab 2.
                ++menuPage;
            }

            selectedTab = menuPage % 5;
            drawStatsRows();
        }

        if (id == 2) {
            drawBackground(1, 0, 0, 0);
            drawItem(levelTiles[1][1]);
            drawScriptAt(getChunkString(35), 1, 2, 0, 0);
            showText(20);
            // The marker shows which unlocked tab is the current level.
            if (currentLevel == selectedTab && isKeyPressed(selectedTab)) {
                short x = layerAttributes[20][3][2];
                short y = layerAttributes[20][3][3];
                animationSets[2].drawModule(screenGraphics, 17, 0, x, y, 0);
            }

            if (isKeyPressed(selectedTab)) {
                // An unlocked tab shows entries 0 to 3 of its frameTable row as percentages. A
                // locked tab shows dashes and the hint chunk 46 plus the tab.
                drawScriptAt(String.valueOf(frameTable[selectedTab][0]) + "%", 20, 6, 0, 0);
                drawScriptAt(String.valueOf(frameTable[selectedTab][1]) + "%", 20, 8, 0, 0);
                drawScriptAt(String.valueOf(frameTable[selectedTab][2]) + "%", 20, 10, 0, 0);
                drawScriptAt(String.valueOf(frameTable[selectedTab][3]) + "%", 20, 12, 0, 0);
                runNamedScript(184, 20, 13, 0, 0);
            } else {
                drawScriptAt("---", 20, 6, 0, 0);
                drawScriptAt("---", 20, 8, 0, 0);
                drawScriptAt("---", 20, 10, 0, 0);
                drawScriptAt("---", 20, 12, 0, 0);
                runNamedScript(51, 20, 13, 0, 0);
            }

            drawScriptAt(getChunkString(41 + selectedTab), 20, 16, 0, 0);
            if (!isKeyPressed(selectedTab)) {
                drawTextAt(getChunkString(46 + selectedTab), 20, 14, 0, 0, true);
            }

            // The actor's sprite is enabled only for this draw. This keeps it hidden everywhere
            // else.
            currentActor.sprite.setEnabled(true);
            if (isKeyPressed(selectedTab)) {
                // Unlocked tabs play the animation numbered by the tab. Locked tabs play animation
                // 5, replacing the one chosen in drawStatsRows.
                currentActor.setAnimation(selectedTab);
            } else {
                currentActor.setAnimation(5);
            }

            currentActor.draw();
            currentActor.sprite.setEnabled(false);
        }

        if (id == 3) {
            layers[98] = null;
        }

    }

    private static void drawStatsRows() {
        // The first message argument is 0 only for an unlocked tab that is not yet current, and -1
        // otherwise. Script fields 3 and 15 of set 20 take different values for locked and
        // unlocked tabs.
        if (isKeyPressed(selectedTab)) {
            if (selectedTab != currentLevel) {
                setMessage(2, 0, false);
            } else {
                setMessage(2, -1, false);
            }

            setScriptField10(20, 3, 0);
            setScriptValue(20, 15, 15);
        } else {
            setMessage(2, -1, false);
            setScriptField10(20, 3, 1);
            setScriptValue(20, 15, 45);
        }

        // Entry 4 of the tab's frameTable row feeds script field 1, and entry 5 selects the actor
        // animation.
        setScriptValue(20, 1, frameTable[selectedTab][4]);
        currentActor.setAnimation(frameTable[selectedTab][5]);
    }

    private static boolean checkAchievements() {
        int col;
        boolean row = true;
        boolean changed = false;

        // Key 1 is unlocked when all ten even entries of saveData, which belong to player 0, equal
        // 7. Otherwise it is released.
        for (col = 0; col < 10; ++col) {
            if (saveData[col << 1] != 7) {
                row = false;
                break;
            }
        }

        if (row) {
            if (tryPressKey(1)) {
                changed = true;
            }
        } else {
            releaseKey(1);
        }

        row = true;

        // Key 2 applies the same test to the odd entries, which belong to player 1.
        for (col = 0; col < 10; ++col) {
            if (saveData[(col << 1) + 1] != 7) {
                row = false;
                break;
            }
        }

        if (row) {
            if (tryPressKey(2)) {
                changed = true;
            }
        } else {
            releaseKey(2);
        }

        // In mode 32, player 1 unlocks key 3 with all nine of unlockCounts[1] on level 9 and has it
        // released otherwise. In every other case its state is left as it was.
        if (unlockCounts[1] == 9 && level == 9 && currentPlayer == 1 && gameMode == 32) {
            if (tryPressKey(3)) {
                changed = true;
            }
        } else if (currentPlayer == 1 && gameMode == 32) {
            releaseKey(3);
        }

        col = 0;

        // col is reused as a running total. Key 4 needs countBlockFlags(i, 1) to add up to 30 over
        // i = 0, 1 and 2.
        for (int i = 0; i < 3; ++i) {
            col += countBlockFlags(i, 1);
        }

        if (col == 30) {
            if (tryPressKey(4)) {
                changed = true;
            }
        } else {
            releaseKey(4);
        }

        // True only when some tryPressKey call returned true during this check.
        return changed;
    }

    private void runLevelScene(int id) {
        int selKey;
        if (id == 0) {
            setList(21, buttonIds, 9);
            setMessage(2, 0, false);
            buildLayer(-1, 2, 0, 3, 0, 3);
            assignShading(2, 0);
            resetTimer();
            short unlocked;
            // The second button is removed when the first short of Unit.spriteData is zero.
            if ((unlocked = readShortAt(Unit.spriteData, 0)) == 0) {
                removeItem(buttonIds[1], false);
            }

            fadeDirection = 1;
            barWidth = 0;
            needsRedraw = true;
        }

        if (id == 1) {
            if (gameOver2) {
                gameOver2 = false;
                barWidth = 0;
                fadeDirection = 1;
                // Dialog 134 confirmed resets the game, and dialog 138 confirmed loads a level.
                // Both return before the selection and timer code below.
                if (keyCode == 134 && dialogY == 1) {
                    this.resetGame();
                    this.clearMessage();
                    needsRedraw = true;
                    return;
                }

                if (keyCode == 138 && dialogY == 1) {
                    this.loadLevel();
                    this.clearMessage();
                    needsRedraw = true;
                    return;
                }
            } else {
                this.updateSelection();
                if (canInteract(selKey = lastHeldKey())) {
                    playSound(18);
                    // Items 133 and 139 each open their own dialog and reset the selection to its
                    // first entry. In this scene, the timer is ticked only outside the
                    // dialog-result branch.
                    if ((flags[commandIndex] & 268435455) == 133) {
                        nextState = 2;
                        showDialog(134, 0, true);
                        commandIndex = 0;
                        commandSub = 0;
                    } else if ((flags[commandIndex] & 268435455) == 139) {
                        nextState = 2;
                        showDialog(138, 0, true);
                        commandIndex = 0;
                        commandSub = 0;
                    }

                    if (nextState == 2) {
                        animTimer = 3;
                    } else {
                        animTimer = 2;
                        actionTimer = 500;
                    }
                } else if (selKey == 19 && isBusy()) {
                    nextState = 4;
                    nextScreen = 11;
                    playSound(17);
                    animTimer = 2;
                    actionTimer = 500;
                }

                if (tickTimer(frameDeltaMs)) {
                    needsRedraw = true;
                    if (animTimer == 3) {
                        startTransition(nextState, nextScreen, activeOptions);
                    }
                }
            }
        }

        if (id == 2 && (needsRedraw || forceRedraw)) {
            Unit.flushDirty(0);
            this.renderHud();
            // The menu is drawn over the HUD, filled with the given colour, only when no overlay
            // is shown and dialogue mode is off.
            if (!overlayShown && !isDialogueMode) {
                Unit.fillRectAlpha(0, 0, tileSize, screenHeight, -1560281088);
                drawItem(levelTiles[1][1]);
                drawScriptAt(getChunkString(140), 1, 2, 0, 0);
                drawSprites();
            }

            if (isDialogueMode) {
                screenGraphics.setColor(-16777216);
                fillRect(0, 0, tileSize, screenHeight);
            }

            this.drawMessage();
        }

        if (id == 4) {
            // If one of this scene's dialogs is still open when phase 4 runs, dialogX is copied
            // into dialogY as its answer.
            if ((keyCode == 134 || keyCode == 138) && !gameOver2) {
                dialogY = dialogX;
            }

            commandIndex = 0;
            commandSub = 0;
        }

    }

    private static void runShopScene(int id) {
        if (id == 0) {
            setMessage(-1, -1, false);
            stopSound(0);
            needsRedraw = true;
            // After a confirmation, the previous menu is restored instead of opening a new one
            // with title chunk 52.
            if (confirmPending) {
                confirmPending = false;
                Menu.restore();
            } else {
                Menu.open(getChunkString(52), 0);
            }
        }

        if (id == 1) {
            int key = lastHeldKey();
            int menuKey = 0;
            // Translates scene key ids into Menu codes. The paired ids, such as 1 and 8 or 3 and
            // 10, receive the same code.
            switch (key) {
                case 1:
                case 8:
                    menuKey = 21;
                    break;
                case 2:
                case 14:
                    menuKey = 32;
                    break;
                case 3:
                case 10:
                    menuKey = 23;
                    break;
                case 4:
                case 12:
                    menuKey = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    menuKey = 25;
                    break;
                case 19:
                    menuKey = 26;
                    break;
                default:
                    break;
            }

            // When Menu.handleKey returns true, the scene ends by moving to screen 6.
            if (Menu.handleKey(menuKey)) {
                busy = true;
                setLevel(6);
            }
        }

        if (id == 2) {
            Menu.paint(screenGraphics);
        }

        // Phases 4 and 5 both hide the menu.
        if (id == 4) {
            Menu.setVisible(false);
        }

        if (id == 5) {
            Menu.setVisible(false);
        }

    }

    private void runAboutScene(int id) {
        int key;
        if (id == 0) {
            setMessage(-1, 1, false);
            helpText = getChunkString(182);
            // Wraps the help chunk 182 to screenWidth minus 20 and draws it centred on centerX and
            // centerY.
            helpLayout = layers[102].wrapText(helpText, screenWidth - 20, 0);
            needsRedraw = true;
        }

        if (id == 1) {
            // Any key that canInteract accepts moves to screen 35.
            if (canInteract(key = lastHeldKey())) {
                setLevel(35);
                playSound(18);
            }
        }

        if (id == 2 && (needsRedraw || forceRedraw)) {
            if (forceRedraw) {
                needsRedraw = true;
            }

            screenGraphics.setColor(0);
            fillRect(0, 0, tileSize, screenHeight);
            layers[102].selectPalette(0);
            layers[102].drawWrappedText(screenGraphics, helpText, helpLayout, centerX, centerY, 0, -1, 3);
        }

    }

    GameEngine(Object midletObject, Object displayObject) {
        super();
        instance = this;
        // canvasState starts at -1 and inPaint at true.
        canvasState = -1;
        inPaint = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Full-screen mode is applied before the key tables and the frame clock are built.
        this.applyFullScreen();
        buttonToKey = new Hashtable();
        keyMap = new Hashtable();
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        buttonToKey.put(new Integer(-5), new Integer(5));
        buttonToKey.put(new Integer(-1), new Integer(1));
        buttonToKey.put(new Integer(-2), new Integer(2));
        buttonToKey.put(new Integer(-3), new Integer(3));
        buttonToKey.put(new Integer(-4), new Integer(4));
        // Both frame clocks start from the same moment, so the first frame delta measures from
        // construction.
        lastTime = System.currentTimeMillis();
        lastFrameTime2 = lastTime;
        // The sprite slot count and each fixed slot are configured before any sprite is created.
        Sprite.setSlotCount(countSpawnSlots());

        for (int i = 0; i < fixedSlots.length; ++i) {
            Sprite.setFixedSlot(i, fixedSlots[i]);
        }

        // Pairs the digit keys '2', '4', '6', '8' and '5' with second ids 8, 10, 12, 14 and 11.
        // These match the pairs 1/8, 3/10, 4/12, 2/14 and 5/11 that the scene code tests together.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);
        gameMode = 1;
        // currentScreen and lastScreenId start at -1, so no screen is active until one is entered.
        currentScreen = -1;
        lastScreenId = -1;
        debugMode2 = false;
        firstRun = true;
        animFrame = 0;
        pendingAction = 0;
    }

    public final void showNotify() {
        this.resumeGame();
        // Resumes first, then sends message 4. busy is set afterwards if the screen can be paused.
        dispatchMessage(4);
        if (isPausableScreen()) {
            busy = true;
        }

    }

    public final void hideNotify() {
        // Audio is paused before message 5 is sent.
        AudioPlayer.pause();
        dispatchMessage(5);
    }

    public static boolean loadLines(int sub, int area, int chunkBegin, int chunkEnd) {
        // A chunkBegin of -1 loads nothing and returns false.
        if (chunkBegin == -1) {
            return false;
        } else {
            // An end before the start is clamped to the start. For example, begin 10 and end 7
            // load one line.
            if (chunkEnd < chunkBegin) {
                chunkEnd = chunkBegin;
            }

            lineCount = chunkEnd - chunkBegin + 1;

            // Each entry starts with two digit characters followed by the text.
            for (int i = 0; i < lineCount; ++i) {
                String s = lookupString(area, chunkBegin + i);
                // Subtracting 48 turns the digit characters '0' to '9' into the values 0 to 9.
                // digitsA, digitsB and lines must hold at least lineCount entries.
                digitsA[i] = s.charAt(0) - 48;
                digitsB[i] = s.charAt(1) - 48;
                lines[i] = s.substring(2, s.length()).trim();
            }

            // Loading restarts at step 0 and clears both two-entry score arrays.
            currentStep = 0;

            for (int i = 0; i < 2; ++i) {
                scoresB[i] = 0;
                scoresA[i] = 0;
            }

            return true;
        }
    }

    private static String lookupString(int ruleId, int speaker) {
        // Builds a chunk id with ruleId in the bits above the low ten and speaker in the low ten.
        // For example, 3 and 5 give 3 << 10 | 5 = 3077; a speaker of 1024 or more would overlap
        // ruleId's bits.
        int key = ruleId << 10 | speaker;
        return getChunkString(key);
    }

    private static void resetGame() {
        // Existing units and sounds are cleared before the spawns below, so a restart begins from
        // an empty set.
        Unit.reset();
        SoundPlayer.stopAll();
        Unit.clearLists();
        // The same argument array is passed to every create call.
        int[] spawnArgs = new int[]{-10, 0, 0, -1, 196608, 0};
        Unit.create(106, spawnArgs).getFlagState(-1);
        // levelTable holds five bytes per level. Units 101 and 102 are created only when the first
        // or second byte for the level is not -1.
        if (levelTable[level * 5] != -1) {
            Unit.create(101, spawnArgs).getFlagState(-1);
        }

        if (levelTable[level * 5 + 1] != -1) {
            Unit.create(102, spawnArgs).getFlagState(-1);
        }

        Unit.create(100, spawnArgs).getFlagState(-1);
        parseLevelRecords(levelData);

        // Every spriteData entry is zeroed after the level records are parsed.
        for (int i = 0; i < Unit.spriteData.length; ++i) {
            Unit.spriteData[i] = 0;
        }

        // Moves to screen 14 before activating the new units.
        setLevel(14);
        Unit.activateAll();
        cursorX = -1;
        cursorY = -1;
        isDialogueMode = true;
        // Progress is read back from the interleaved per-player save entry for this level, such as
        // index 7 for level 3 and player 1.
        levelProgress = saveData[(level << 1) + currentPlayer];
        bonusTimeLimit = 0;
        collectedCount = 0;
    }

}
