/*
 * Runs a game as a message-driven state machine. handleStateMessage sends each message code to the
 * branch for the current gameState. Nearly all data lives in static fields shared by every branch:
 * input flags, menu lists and cursors, dialog results, load progress, save data and cheat
 * progress. A state usually hands off by setting nextState, and loadSteps when assets must load,
 * and then calling setState or startTransition. The boot state runs bootSteps, the loading state
 * runs loadSteps and draws a progress bar, the menu states react to select and back keys, and
 * state 14 updates and draws the running level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all states read and write one shared set of values no matter which
 * GameCanvas object receives the message.
 */
public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    /**
     * Touch-area controller. States register, remove, clear and query numbered screen areas
     * through it, for example area 53 for the whole screen while the loading screen waits for a
     * key.
     */
    public static TouchMenuController engine;
    public static int[][] layoutTable;
    private static int[][] frameTable;
    public static int keyState;
    public static int keyRepeat;
    /**
     * Scroll offset of the options list; it is reset to 0 on entering states 8 and 12 and passed
     * to drawScrollBar when painting.
     */
    static int scrollPos;
    private static int scrollTarget;
    private static int scrollSpeed;
    /**
     * Each of these flags is set false at the start of every level update, before
     * GameEngine.updateInput runs. A flag is therefore true only if something sets it again during
     * that update.
     */
    public static boolean inputLeft;
    public static boolean inputRight;
    public static boolean inputUp;
    public static boolean inputDown;
    public static boolean inputFire;
    public static boolean inputJump;
    public static boolean inputSpecial;
    public static boolean inputSwitch;
    public static boolean inputLocked;
    public static boolean inputEnabled;
    /**
     * Set true on entering the level; when painting, it picks frame 11 (true) or 12 (false) for
     * the toggle button.
     */
    public static boolean toggleOn;
    public static int cameraX;
    public static int cameraY;
    public static boolean inputPause;
    public static int viewOffset;
    /**
     * Incremented once per level update; records are saved on the update where it equals 20,
     * unless the screen is being touched or the player's action is one of the listed values.
     */
    public static long levelFrames;
    /**
     * Position passed to drawScrollBar for the options lists.
     */
    private static int scrollBarX;
    private static int scrollBarY;
    /**
     * Level index used in the save-record offset and in the level-specific setup on entering state
     * 14. It is 0 for a new game, getLastLevel() when continuing, and directLevel - 1 for a direct
     * start.
     */
    public static int selectedLevel;
    /**
     * Refreshed from Hints.isShowing() on every non-debug level update.
     */
    public static boolean hintVisible;
    /**
     * State left on the last change; many enter and update branches test it to behave differently
     * depending on where control came from (4 loading, 6 main menu, 31, 14, 18, 24).
     */
    public static int previousState;
    /**
     * Selects which switch branch in handleStateMessage handles each message.
     */
    public static int gameState;
    /**
     * When leaving the loading state after arriving from state 6 or 24, uiSprites[1] is released
     * only if this equals 14.
     */
    private static int loadingState;
    private static boolean screenReady;
    /**
     * Compared with small counts (3 in the pause menu, 1 on the first level paints, 2 in the
     * credits) and taken modulo 6 to blink the fire button.
     */
    public static int stateFrames;
    /**
     * At 500 or less, the boot paint reloads the two boot images when slot 97 is empty. On
     * entering the loading state it is also copied into menuAnimTime.
     */
    private static int memoryBudget;
    public static int menuCount;
    private static byte[] saveData;
    private static boolean saveDirty;
    /**
     * Step lists for loading. loadSteps points at one of them, and the loading state tells them
     * apart by reference (==), not by content.
     */
    private static int[] bootSteps;
    private static int[] levelLoadSteps;
    private static int[] resumeLoadSteps;
    private static int[] menuLoadSteps;
    private static byte[] recordBuffer;
    private static byte[] settingsBuffer;
    /**
     * Step list the loading state runs. It must be set before setState(4), because entering that
     * state reads loadSteps.length. Leaving the state sets it back to null.
     */
    private static int[] loadSteps;
    /**
     * Destination after loading or after a menu transition; it becomes -1 once loading finishes.
     */
    private static int nextState;
    /**
     * Number of completed load steps, counted against loadCount for the progress bar.
     */
    private static int loadIndex;
    private static int loadCount;
    /**
     * loadPending is true until the finished-load branch has run once; loadDone is read only
     * together with it.
     */
    private static boolean loadPending;
    private static boolean loadDone;
    /**
     * While a step keeps stepInProgress set, the step index holds and subStep counts its partial
     * runs; subStepCount scales that share into the progress bar.
     */
    private static boolean stepInProgress;
    private static int subStep;
    private static int subStepCount;
    /**
     * Vertical position of the scrolling credits text; the loading state also sets it to 140 and
     * the pause state sets it to 0 on leave.
     */
    private static int creditsY;
    /**
     * Parsed from the QPL application property. When it is 0 or more, the menus are skipped and
     * loading heads straight into level directLevel - 1.
     */
    private static int directLevel;
    /**
     * Both are sized to 108 entries at startup, the same size as layers.
     */
    private static byte[] backgroundImages;
    private static short[] bgOffsets;
    private static int[] levelScores;
    private static byte[] packedData;
    /**
     * Item lists handed to buildMenu for the main, pause and options menus.
     */
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    private static int[] helpMenuItems;
    private static int[] extraMenuItems;
    /**
     * Its first element is copied into defaultOption at startup.
     */
    private static int[] defaultValues;
    /**
     * Cursor saved when leaving a menu: slot 0 for the main menu, 2 for options, 3 for pause.
     */
    private static int[] menuCursors;
    /**
     * Items of the current menu. Each entry's low 28 bits (mask 0xfffffff) are the item id that
     * the handlers compare, so higher bits added by replaceMenuItem do not change the match.
     */
    public static int[] menuItems;
    public static int menuCursor;
    public static int menuTop;
    public static int menuSize;
    /**
     * Type 2 goes with the dialog actions and sets transitionPhase to 3 directly; types 1 and 4
     * normally start phase 2 with transitionTime 500 first.
     */
    private static int transitionType;
    /**
     * Set to 1 or 2 together with the option items that lead to states 10 and 13.
     */
    private static int subMenuMode;
    /**
     * Set true whenever showMessage is called from a menu or cheat; while true, the options menu
     * in state 8 skips drawing its contents.
     */
    public static boolean messageShown;
    /**
     * dialogClosed is checked on each update of a dialog-owning state and cleared there; dialogId
     * says which dialog closed, and a dialogChoice of 1 takes the confirming branch.
     */
    private static boolean dialogClosed;
    private static int dialogId;
    private static String dialogText;
    public static int dialogChoice;
    private static boolean dialogOpen;
    /**
     * Restored into dialogChoice when the canvas is shown again while a dialog is still open, so
     * the highlighted answer survives hiding.
     */
    private static int savedChoice;
    public static int[] soundIds;
    /**
     * Two bytes per level, one for each difficulty, indexed as (selectedLevel << 1) + difficulty.
     */
    public static byte[] levelProgress;
    private static byte[] unlockFlags;
    /**
     * Used as 0 or 1; it is added to the level-progress index, and a value of 1 triggers a
     * one-time resetSession when loading.
     */
    public static int difficulty;
    private static boolean levelStarted;
    /**
     * Each flag lets resumeSession's caller reset the session only once: gameStarted on the first
     * new-game load into state 14, hardStarted on the first load with difficulty 1.
     */
    private static boolean gameStarted;
    private static boolean hardStarted;
    private static int bonusCount;
    private static boolean settingsChanged;
    public static boolean newGame;
    /**
     * 1 when the main menu starts a new game, 2 when it continues from getLastLevel().
     */
    private static int startMode;
    /**
     * 40 layout slots, cleared at startup; the menus draw mapLayers[1][1], [1][3] and [1][4].
     */
    private static short[][][] mapLayers;
    private static short[][][] frameData;
    /**
     * Six UI sprite slots: [1] holds the loading screen frames, [3] the back button and [5] the
     * level HUD.
     */
    static Sprite2[] uiSprites;
    private static short[][] itemData;
    private static short[][] mapTilesB;
    private static Sprite[] sprites2;
    /**
     * Phase 3 makes the next finished updateTransition call startTransition; phase 2 with
     * transitionTime 500 is set for timed transitions.
     */
    private static int transitionPhase;
    private static int transitionTime;
    private static boolean resourcesLoaded;
    /**
     * Both sound flags start false at startup and are switched on only when boot completes; the
     * option items toggle them later.
     */
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    /**
     * endTimer grows by frameDelta while levelEnding is set; once it passes 200, a finishing sound
     * is chosen from livesLost and finishType and finishLevel is called.
     */
    private static int endTimer;
    static boolean levelEnding;
    static int livesLost;
    static int finishType;
    public static int levelTime;
    /**
     * Set together with fadeActive when a state wants a fade; the values 1 and 5 are used.
     */
    private static int fadeMode;
    private static boolean fadeActive;
    /**
     * hintTimer counts down by frameDelta during unfrozen level updates; when it drops to 0 or
     * below, pendingHint is shown.
     */
    static int hintTimer;
    static int hintDelay;
    static int pendingHint;
    /**
     * Cleared on every non-debug level update; while true, the hint countdown and the playTime
     * accumulation are skipped.
     */
    public static boolean frozen;
    private static Sprite playerAnim;
    /**
     * Negative means idle; otherwise it counts up by frameDelta and returns to -1 once it exceeds
     * 500.
     */
    private static int flashTimer;
    private static short[][] textLayouts;
    public static int powerLevel;
    /**
     * Key sequences matched against readKey(); each paired ...Pos field counts how many keys of
     * its sequence have matched so far.
     */
    private static int[] cheatToggle;
    private static int[] cheatFlag;
    private static int[] cheatDebug;
    private static int[] cheatWeapons;
    private static int[] cheatOverlay;
    private static int[] cheatExtras;
    private static int cheatExtrasPos;
    public static boolean cheatsEnabled;
    private static int cheatTogglePos;
    private static int cheatDebugPos;
    private static int cheatFlagPos;
    public static int cheatWeaponsPos;
    private static int cheatOverlayPos;
    /**
     * Toggled by a cheat; while set, the level runs GameEngine.updateDebug instead of the normal
     * update.
     */
    public static boolean debugMode;
    public static boolean overlayEnabled;
    /**
     * Set when bootIndex reaches half of bootSteps, switching the boot screen from image 97 to
     * image 98.
     */
    private static boolean halfLoaded;
    private static int bootIndex;
    /**
     * Time of the last throttled paint in the boot and loading screens; -1 forces the next paint.
     */
    private static long lastDrawTime;
    /**
     * True once a level load has finished and the loading screen waits for a key or tap before
     * entering the level.
     */
    private static boolean waitForKey;
    /**
     * Describe the info popup in state 22; both are reset to -1 when that state is left.
     */
    public static int popupId;
    public static int popupParam;
    private static boolean popupShown;
    private static int[][] popupData;
    private static int packNumber;
    /**
     * Per-session counters, zeroed when state 14 is entered from the loading state; playTime grows
     * by frameDelta on unfrozen updates.
     */
    public static int playTime;
    public static int kills;
    public static int pickups;
    public static int hits;
    private static boolean tipsShown;
    private static boolean autoSave;
    private static boolean screenFlip;
    private static boolean lowQuality;
    /**
     * Cleared when the error state 17 is left.
     */
    private static String errorText;
    private static int defaultOption;
    /**
     * Set by the hidden message and cleared by the shown message. It is also set when the level
     * pauses, so a pending fullRepaint pauses the level only once.
     */
    private static boolean hidden;
    /**
     * Set when no valid save record is found on entering the level.
     */
    private static boolean freshSave;
    /**
     * 108 image or font slots. Slots 97 and 98 hold the two boot images, and slot 100 is the font
     * used for credits, notices and the error text.
     */
    public static Sprite2[] layers;
    private static String noticeText;
    private static String creditsText;
    private static int menuAnimStep;
    private static int menuAnimTime;
    private static short[] noticeLines;
    private static short[] creditsLines;
    /**
     * Paint gate for several states: the menus redraw only when it or fullRepaint is set, and the
     * loading screen draws its background frame only while it is set.
     */
    private static boolean needsRedraw;
    /**
     * false for menu items 83–85 and true for item 86, both of which lead to state 35.
     */
    private static boolean restoreMode;
    /**
     * Read from the URL-SUPPORT application property and possibly null; the pause menu opens it
     * only when it is non-null.
     */
    public static String supportUrl;
    /**
     * Chooses where the pause menu's back key returns: state 18 when true, 14 otherwise.
     */
    public static boolean inLevel;
    /**
     * While set, the pause menu paints black instead of its contents, and the level paints one
     * black frame and then clears it.
     */
    private static boolean blankScreen;
    /**
     * Counted down by frameDelta on each normal level update while positive.
     */
    public static int shakeTimer;
    public static int levelRating;
    private static Sprite effectAnim;
    /**
     * Target of every paint branch.
     */
    public static Graphics screenGraphics = null;
    /**
     * Set to -1 when the quit dialog 55 is confirmed from the main or pause menu.
     */
    static int exitCode;
    /**
     * Forces a paint in the throttled and gated states; in the level it also pauses when the
     * canvas is not hidden.
     */
    private static boolean fullRepaint;
    /**
     * Default 400×240 size used to size and centre the boot image, credits and text wrapping.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static MIDlet midlet;
    private long frameStart;
    static int frameDelta;
    static GameCanvas instance;
    /**
     * The pause menu sets both before starting a UrlOpener thread.
     */
    static boolean urlPending = false;
    private static String url = null;
    /**
     * Set to UTF-8 during startup.
     */
    private static String encoding;
    private static String[][] texts;

    /**
     * Sends a message to the handler of the current state:
     * 0 enter, 1 update, 2 paint, 3 leave, 4 shown, 5 hidden.
     */
    private void handleStateMessage(int message) {
        // A try wraps the whole dispatch: any exception from a handler ends that message early,
        // and the caller sees a normal return. A break inside a case leaves the switch and reaches
        // the final return.
        try {
            // States 18, 21 and 23 to 35 delegate to their own handlers; all other handled states
            // are written out inline below.
            switch (gameState) {
                case 1:
                    {
                        // Startup: allocates the image, map and sprite slots and sets default
                        // options. Sound and music stay off until boot completes.
                        if (message == 0) {
                            encoding = "UTF-8";
                            layers = new Sprite2[108];
                            backgroundImages = new byte[108];
                            bgOffsets = new short[108];
                            packedData = new byte[33];
                            soundEnabled = false;
                            musicEnabled = false;
                            vibrationEnabled = false;
                            hidden = false;
                            autoSave = true;
                            screenFlip = false;
                            lowQuality = false;
                            defaultOption = defaultValues[0];
                            // A null result is allowed here; the pause menu checks supportUrl
                            // before using it.
                            supportUrl = midlet.getAppProperty("URL-SUPPORT");
                            String appProperty;
                            // A non-numeric QPL value makes parseInt throw; the outer catch then
                            // ends this enter message before the map and sprite slots below are
                            // created.
                            if ((appProperty = midlet.getAppProperty("QPL")) != null) {
                                directLevel = Integer.parseInt(appProperty);
                            }
                            mapLayers = new short[40][][];
                            frameData = new short[40][][];
                            for (int i = 0; i < 40; i++) {
                                mapLayers[i] = null;
                                frameData[i] = null;
                            }
                            uiSprites = new Sprite2[6];
                            for (int i = 0; i < 6; i++) {
                                uiSprites[i] = null;
                            }
                            itemData = null;
                            mapTilesB = null;
                            sprites2 = null;
                            resourcesLoaded = false;
                        }
                        // The startup state does no per-frame work and moves straight to boot on
                        // its first update.
                        if (message == 1) {
                            setState(2);
                        }
                        // Shown and hidden messages only update the hidden flag in this state.
                        if (message == 4) {
                            hidden = false;
                        }
                        if (message == 5) {
                            hidden = true;
                        }
                        return;
                    }
                case 2:
                    {
                        if (message == 0) {
                            // The pack number comes from the pack path after its leading slash:
                            // "/4".substring(1) is "4", which parses to 4.
                            packNumber = Integer.parseInt("/4".substring(1));
                            // Images 0 and 1 of the pack fill slots 97 and 98 between openPack and
                            // closePack, so the boot screen can be drawn before any boot step
                            // runs.
                            openPack("/4");
                            layers[97] = loadImage(0, 1, true, true);
                            layers[98] = loadImage(1, 1, true, true);
                            closePack();
                            needsRedraw = true;
                            // -1 makes the first boot paint draw immediately, without waiting for
                            // the 2.5-second throttle.
                            lastDrawTime = -1L;
                        }
                        if (message == 1) {
                            // One boot step runs per update message. Once bootIndex reaches the
                            // end of bootSteps, sound and music are enabled and the title state 5
                            // starts.
                            if (bootIndex >= bootSteps.length) {
                                soundEnabled = true;
                                musicEnabled = true;
                                setState(5);
                            } else {
                                // The switch to the second boot image happens once, at the
                                // midpoint by integer division: with 9 boot steps it happens when
                                // bootIndex reaches 9 / 2 = 4.
                                if (!halfLoaded && bootIndex == bootSteps.length / 2) {
                                    halfLoaded = true;
                                    needsRedraw = true;
                                }
                                // An exception from a boot step is ignored; the step then counts
                                // as done unless it left stepInProgress set.
                                try {
                                    runBootStep(bootSteps[bootIndex]);
                                } catch (Exception e) {}
                                // A step that leaves stepInProgress true is run again on the next
                                // update with subStep one higher. The index advances only after
                                // the step clears the flag, and subStep then restarts at 0.
                                if (stepInProgress) {
                                    subStep++;
                                } else {
                                    bootIndex++;
                                    subStep = 0;
                                }
                            }
                        }
                        if (message == 2) {
                            // For example, after a paint at 1000 ms, a paint message at 3499 ms
                            // draws nothing and one at 3500 ms redraws, unless fullRepaint forces
                            // it earlier.
                            long now = System.currentTimeMillis();
                            // the boot screen is redrawn at most every 2.5 seconds
                            if (fullRepaint || lastDrawTime == -1L || now - lastDrawTime >= 2500L) {
                                lastDrawTime = now;
                                screenGraphics.setColor(-16777216);
                                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                                // With a budget of 500 or less and slot 97 empty, both boot images
                                // are loaded again from pack "/4" before drawing.
                                if (memoryBudget <= 500 && layers[97] == null) {
                                    openPack("/4");
                                    layers[97] = loadImage(0, 1, true, true);
                                    layers[98] = loadImage(1, 1, true, true);
                                    closePack();
                                }
                                // The chosen image is centred: screenWidth >> 1 and screenHeight
                                // >> 1 give (200, 120) at the default 400×240.
                                if (halfLoaded) {
                                    layers[98].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                                } else {
                                    layers[97].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                                }
                            }
                        }
                        // Leaving boot releases both boot images.
                        if (message == 3) {
                            layers[97] = null;
                            layers[98] = null;
                            needsRedraw = false;
                        }
                        return;
                    }
                case 4:
                    {
                        // Entering the loading state clears the soft keys and touch areas 12 and
                        // 13 and restarts the progress counters from the current loadSteps. If
                        // loadSteps is null, loadSteps.length throws here and the rest of the
                        // enter message is skipped.
                        if (message == 0) {
                            setSoftKeys(-1, -1, false);
                            engine.removeArea(12);
                            engine.removeArea(13);
                            loadDone = false;
                            loadPending = true;
                            loadIndex = 0;
                            loadCount = loadSteps.length;
                            stepInProgress = false;
                            creditsY = 140;
                            waitForKey = false;
                            menuAnimTime = memoryBudget;
                            // For every step list except the level list, each loaded image among
                            // slots 0–96 gets setImageState(i, 65535, 1, 0), and compactImages
                            // runs afterwards.
                            if (loadSteps != levelLoadSteps) {
                                for (int i = 0; i < 97; i++) {
                                    if (isImageLoaded(i)) {
                                        setImageState(i, 65535, 1, 0);
                                    }
                                }
                                compactImages();
                            }
                            if (isMusicPlaying()) {
                                stopMusic(0);
                            }
                            // Coming from the main menu (6) or state 24 also unloads the menu
                            // images.
                            if (previousState == 24 || previousState == 6) {
                                unloadMenuImages();
                            }
                            // A new game (startMode 1) heading into the level resets the session
                            // once, guarded by gameStarted. Otherwise the first load with
                            // difficulty 1 resets it once, guarded by hardStarted.
                            if (startMode == 1 && nextState == 14 && !gameStarted) {
                                gameStarted = true;
                                resetSession();
                            } else if (!hardStarted && difficulty == 1) {
                                hardStarted = true;
                                resetSession();
                            }
                            needsRedraw = true;
                            // A level load unloads sprite bank 1, and a menu load loads bank 1
                            // from "/3" if it is absent; an exception from either call is ignored.
                            if (loadSteps == levelLoadSteps) {
                                try {
                                    Sprite.unloadBank(1);
                                } catch (Exception e) {}
                            } else if (loadSteps == menuLoadSteps) {
                                try {
                                    if (!Sprite.isBankLoaded(1)) {
                                        Sprite.loadBank("/3", 1, true, 1);
                                    }
                                } catch (Exception e) {}
                                closePack();
                            }
                            lastDrawTime = -1L;
                        }
                        // Leaving the loading state drops loadSteps, so every later setState(4)
                        // needs a list assigned first. uiSprites[1] is released only for a level
                        // load that came from the main menu or state 24.
                        if (message == 3) {
                            loadSteps = null;
                            needsRedraw = false;
                            if ((previousState == 24 || previousState == 6) && loadingState == 14) {
                                uiSprites[1] = null;
                            }
                        }
                        // continueLoading runs on each update until loading finishes and the
                        // screen begins waiting for a key.
                        if (message == 1) {
                            if (!waitForKey) {
                                continueLoading();
                            }
                            // The finished-load branch runs once, because loadPending is cleared.
                            // Menu-type lists go straight to nextState. Level and resume lists
                            // enter the level at once when directLevel is 0 or more, and otherwise
                            // wait for a key.
                            if (loadPending && loadDone) {
                                if (loadSteps != levelLoadSteps && loadSteps != resumeLoadSteps) {
                                    setState(nextState);
                                } else if (directLevel >= 0) {
                                    setState(14);
                                } else {
                                    waitForKey = true;
                                }
                                loadPending = false;
                                nextState = -1;
                            }
                            // While waiting, the whole screen is registered as touch area 53 on
                            // every update. Key 5, key 11 or a set newGame flag starts the level
                            // with sound 18.
                            if (waitForKey) {
                                int key = readKey();
                                engine.addArea(0, 0, BaseMetrics.SCREEN_WIDTH, BaseMetrics.SCREEN_HEIGHT, 53);
                                if (key == 5 || key == 11 || newGame) {
                                    playSound(18);
                                    setState(14);
                                }
                                needsRedraw = true;
                            }
                        }
                        // Paints are throttled to once per 2.5 seconds like the boot screen,
                        // except while waiting for a key, when every paint message draws so the
                        // prompt can blink.
                        if (message == 2) {
                            long now = System.currentTimeMillis();
                            if (!waitForKey && !fullRepaint && lastDrawTime != -1L && now - lastDrawTime < 2500L) {
                                return;
                            }
                            lastDrawTime = now;
                            // The full background (frame 0) is drawn only on the first paint after
                            // needsRedraw was set; later paints only redraw the bar area over it.
                            if (needsRedraw) {
                                uiSprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                                needsRedraw = false;
                            }
                            // The bar is 207 pixels wide and centred; the shift binds after the
                            // subtraction, so with a screen width of 400 this is (400 - 207) >> 1
                            // = 96, and barY sits 38 pixels above the bottom edge.
                            int barX = BaseMetrics.SCREEN_WIDTH - 207 >> 1;
                            int barY = BaseMetrics.SCREEN_HEIGHT - 38;
                            if (!waitForKey) {
                                uiSprites[1].drawFrame(screenGraphics, 1, barX, barY, 0, 0, 0);
                                // For example, loadIndex 4 of loadCount 10 gives 207 * 4 / 10 =
                                // 82. With a step in progress at subStep 2 of subStepCount 5, it
                                // adds 207 * 2 / 10 / 5 = 8, giving 90 pixels.
                                int progress = 207 * loadIndex / loadCount;
                                if (stepInProgress) {
                                    progress += 207 * subStep / loadCount / subStepCount;
                                }
                                // the filled bar is clipped to the loaded share
                                setClip(screenGraphics, barX, 0, progress, BaseMetrics.SCREEN_HEIGHT, true);
                                uiSprites[1].drawFrame(screenGraphics, 2, barX, barY, 0, 0, 0);
                                setClip(screenGraphics, 0, 0, BaseMetrics.SCREEN_WIDTH, BaseMetrics.SCREEN_HEIGHT, true);
                            } else if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                try {
                                    drawTextById(54, 0, 1, 0, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (message == 4) {
                            needsRedraw = true;
                        }
                        if (message == 5) {
                            needsRedraw = true;
                        }
                        return;
                    }
                case 5:
                    {
                        // The title screen clears the soft keys and starts music track 1.
                        if (message == 0) {
                            setSoftKeys(-1, -1, false);
                            menuAnimStep = 1;
                            menuAnimTime = 0;
                            stopMusic(0);
                            playMusic(1, false);
                        }
                        if (message == 1) {
                            int key;
                            // Key 5, key 11 or a direct-level start moves on to the main menu with
                            // sound 18.
                            if ((key = readKey()) == 5 || key == 11 || directLevel >= 0) {
                                playSound(18);
                                setState(6);
                            }
                            needsRedraw = true;
                        }
                        if (message == 2) {
                            drawBackground(0, 0, 0, 0);
                            // The prompt blinks on the same 512 ms clock bit as the loading
                            // screen.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawTextById(54, 0, 1, 0, 0);
                                return;
                            }
                        }
                        return;
                    }
                case 6:
                    {
                        if (message == 0) {
                            // The fade runs only when the menu is reached straight from loading.
                            if (previousState == 4) {
                                fadeMode = 1;
                                fadeActive = true;
                            }
                            uiSprites[0] = null;
                            TouchMenuController.pressedArea = 0;
                            // Main-menu entries come from mainMenuItems. Once a game has started,
                            // item 81 (new game, level 0, startMode 1) is replaced by 131, which
                            // resumes at getLastLevel() with startMode 2.
                            buildMenu(0, mainMenuItems, 10);
                            setSoftKeys(107, 0, false);
                            menuAnimStep = 1;
                            menuAnimTime = 0;
                            needsRedraw = true;
                            if (gameStarted) {
                                replaceMenuItem(81, 131);
                                newGame = false;
                            }
                            // Item 83 is removed when Extras has no first entry. Otherwise it is
                            // replaced by a value with extra high bits: 1610612819 & 0xfffffff =
                            // 83, so the handlers still match it as 83.
                            switch (Extras.hasFirstEntry() ? 0 : -1) {
                                case -1:
                                    removeMenuItem(83, true);
                                    break;
                                default:
                                    replaceMenuItem(83, 1610612819);
                                    break;
                            }
                            // The same applies to item 86: 536870998 & 0xfffffff = 86.
                            if (!Extras.hasSecondEntry()) {
                                removeMenuItem(86, true);
                            } else {
                                replaceMenuItem(86, 536870998);
                            }
                            layoutMenu(0, 8, 0, 3, 0, 3);
                            refreshMenu();
                            menuCursor = 0;
                        }
                        if (message == 3) {
                            menuCursors[0] = menuCursor;
                        }
                        if (message == 1) {
                            // A closed dialog takes the whole update. Confirming the quit dialog
                            // 55 (choice 1) sets exitCode to -1 and breaks out of the switch,
                            // skipping the transition update below.
                            if (dialogClosed) {
                                dialogClosed = false;
                                menuAnimTime = 0;
                                menuAnimStep = 1;
                                if (dialogId == 55 && dialogChoice == 1) {
                                    exitCode = -1;
                                    break;
                                }
                            } else {
                                // key sequences entered on the main menu
                                cheats: {
                                    int cheatKey;
                                    if ((cheatKey = readKey()) == cheatToggle[cheatTogglePos]) {
                                        if (++cheatTogglePos == cheatToggle.length) {
                                            cheatTogglePos = 0;
                                            cheatsEnabled = !cheatsEnabled;
                                            messageShown = true;
                                            if (cheatsEnabled) {
                                                showMessage(getText(126));
                                                break cheats;
                                            }
                                            showMessage(getText(128));
                                            break cheats;
                                        }
                                    } else if (cheatKey != -1) {
                                        cheatTogglePos = 0;
                                    }
                                    // Completing the flag sequence on the menu sets debugMode on
                                    // rather than toggling it. It uses the same position counter
                                    // as the in-level flag sequence.
                                    if (cheatKey == cheatFlag[cheatFlagPos]) {
                                        if (++cheatFlagPos == cheatFlag.length) {
                                            cheatFlagPos = 0;
                                            debugMode = true;
                                            transitionType = 2;
                                            showMessage(getText(127));
                                            break cheats;
                                        }
                                    } else if (cheatKey != -1) {
                                        cheatFlagPos = 0;
                                    }
                                    // The extras sequence loads the menu assets and opens the
                                    // notice state 36, but only when Extras.isReady() is true.
                                    if (cheatKey == cheatExtras[cheatExtrasPos]) {
                                        if (++cheatExtrasPos == cheatExtras.length) {
                                            cheatExtrasPos = 0;
                                            if (Extras.isReady()) {
                                                loadSteps = menuLoadSteps;
                                                nextState = 36;
                                                setState(4);
                                                playSound(18);
                                            }
                                        }
                                    } else if (cheatKey != -1) {
                                        cheatExtrasPos = 0;
                                    }
                                }
                                updateMenu();
                                int key = readKey();
                                // A direct start overrides the menu on every update: QPL 3, for
                                // example, gives selectedLevel 2 with the level step list.
                                if (directLevel >= 0) {
                                    transitionType = 1;
                                    nextState = 14;
                                    loadSteps = levelLoadSteps;
                                    selectedLevel = directLevel - 1;
                                }
                                // Each branch compares the item id with the mask applied. Item 82
                                // loads level 0 directly. Items 83, 84 and 85 open state 35 with
                                // restoreMode false. Item 86 opens it with restoreMode true.
                                if (isSelectKey(key)) {
                                    playSound(18);
                                    if ((menuItems[menuCursor] & 0xfffffff) == 82) {
                                        transitionType = 1;
                                        nextState = 14;
                                        loadSteps = levelLoadSteps;
                                        selectedLevel = 0;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) != 83 && (menuItems[menuCursor] & 0xfffffff) != 84
                                            && (menuItems[menuCursor] & 0xfffffff) != 85) {
                                        if ((menuItems[menuCursor] & 0xfffffff) == 86) {
                                            restoreMode = true;
                                            transitionType = 4;
                                            nextState = 35;
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 89) {
                                            transitionType = 4;
                                            nextState = 8;
                                            menuCursors[2] = 0;
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 90) {
                                            transitionType = 4;
                                            nextState = 30;
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 105) {
                                            transitionType = 4;
                                            nextState = 15;
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 62) {
                                            transitionType = 4;
                                            nextState = 21;
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 121) {
                                            transitionType = 4;
                                            nextState = 25;
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 107) {
                                            transitionType = 2;
                                            openDialog(55, 0, true);
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 81) {
                                            newGame = true;
                                            startMode = 1;
                                            selectedLevel = 0;
                                            transitionType = 4;
                                            nextState = 24;
                                            engine.clearAreas();
                                        } else if ((menuItems[menuCursor] & 0xfffffff) == 131) {
                                            selectedLevel = getLastLevel();
                                            newGame = false;
                                            startMode = 2;
                                            transitionType = 4;
                                            nextState = 24;
                                            engine.clearAreas();
                                        }
                                    } else {
                                        restoreMode = false;
                                        transitionType = 4;
                                        nextState = 35;
                                    }
                                    // Dialog actions (type 2) set phase 3 at once, so
                                    // startTransition can run on the next finished update; every
                                    // other selection starts a 500-long phase 2.
                                    if (transitionType == 2) {
                                        transitionPhase = 3;
                                    } else {
                                        transitionPhase = 2;
                                        transitionTime = 500;
                                    }
                                } else if (key == 19 && canGoBack()) {
                                    playSound(18);
                                    transitionType = 2;
                                    openDialog(55, 0, true);
                                    transitionPhase = 3;
                                }
                            }
                            // updateTransition advances by frameDelta and reports whether it
                            // finished; startTransition is called only when it finished and the
                            // phase is 3. A direct start forces both, so the level load begins on
                            // the first menu update.
                            boolean finished = updateTransition(frameDelta);
                            if (directLevel >= 0) {
                                finished = true;
                                transitionPhase = 3;
                            }
                            if (finished) {
                                needsRedraw = true;
                                if (transitionPhase == 3) {
                                    startTransition(transitionType, nextState, loadSteps);
                                }
                            }
                            // needsRedraw is set on every update, so the menu repaints on every
                            // paint message.
                            needsRedraw = true;
                        }
                        if (message == 2 && (needsRedraw || fullRepaint)) {
                            drawPanel(7);
                            drawMenu();
                            needsRedraw = false;
                        }
                        // When the canvas is shown again with the quit dialog still open, the
                        // saved choice is restored.
                        if (message == 4 && dialogId == 55 && !dialogClosed) {
                            dialogChoice = savedChoice;
                        }
                        return;
                    }
                case 8:
                    {
                        // The options menu resets its scroll and builds from optionsMenuItems.
                        // Item 108 is removed before any game has started. When sound or music is
                        // off, the "off" variant of its toggle is shown instead: item 34 replaces
                        // 33, and item 27 replaces 26.
                        if (message == 0) {
                            scrollTarget = 0;
                            scrollPos = 0;
                            scrollSpeed = 0;
                            buildMenu(2, optionsMenuItems, 10);
                            if (!gameStarted) {
                                removeMenuItem(108, true);
                            }
                            if (!soundEnabled) {
                                replaceMenuItem(33, 34);
                            }
                            if (!musicEnabled) {
                                replaceMenuItem(26, 27);
                            }
                            setSoftKeys(2, 0, false);
                            layoutMenu(2, 2, 0, 3, 0, 3);
                            setMenuScroll(2, 0);
                            refreshMenu();
                            menuAnimStep = 1;
                            menuAnimTime = 0;
                            needsRedraw = true;
                        }
                        // Leaving applies the chosen options and saves the cursor in slot 2.
                        if (message == 3) {
                            applyOptions();
                            menuCursors[2] = menuCursor;
                        }
                        if (message == 1) {
                            if (dialogClosed) {
                                dialogClosed = false;
                                menuAnimTime = 0;
                                menuAnimStep = 1;
                                // Confirming dialog 123 saves settings and records, removes item
                                // 108, lays the list out again, and resets the options, flags,
                                // bonusCount and stats. It then shows text 124.
                                if (dialogId == 123 && dialogChoice == 1) {
                                    saveSettings();
                                    saveRecords();
                                    removeMenuItem(108, true);
                                    layoutMenu(2, 2, 0, 3, 0, 3);
                                    setMenuScroll(2, 0);
                                    refreshMenu();
                                    resetOptions();
                                    settingsChanged = false;
                                    autoSave = true;
                                    screenFlip = false;
                                    lowQuality = false;
                                    bonusCount = 0;
                                    resetStats();
                                    showMessage(getText(124));
                                    messageShown = true;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if (isSelectKey(key = readKey())) {
                                    if ((menuItems[menuCursor] & 0xfffffff) == 108) {
                                        playSound(18);
                                        transitionType = 2;
                                        openDialog(123, 0, true);
                                        transitionPhase = 3;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 24) {
                                        transitionType = 4;
                                        nextState = 10;
                                        subMenuMode = 1;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 24) {
                                        transitionType = 4;
                                        nextState = 13;
                                        subMenuMode = 1;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 33) {
                                        replaceMenuItem(33, 34);
                                        soundEnabled = false;
                                        settingsChanged = true;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 34) {
                                        replaceMenuItem(34, 33);
                                        soundEnabled = true;
                                        initSounds();
                                        playSound(18);
                                        settingsChanged = true;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 26) {
                                        replaceMenuItem(26, 27);
                                        stopMusic(0);
                                        musicEnabled = false;
                                        settingsChanged = true;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 27) {
                                        replaceMenuItem(27, 26);
                                        musicEnabled = true;
                                        settingsChanged = true;
                                        playMusic(1, false);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 90) {
                                        transitionType = 4;
                                        nextState = 30;
                                        transitionPhase = 2;
                                        transitionTime = 500;
                                        playSound(18);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 109) {
                                        transitionType = 4;
                                        nextState = 10;
                                        subMenuMode = 2;
                                    }
                                } else if (key == 19 && canGoBack()) {
                                    transitionPhase = 2;
                                    transitionTime = 500;
                                    transitionType = 4;
                                    nextState = 6;
                                    playSound(17);
                                }
                            }
                            boolean finished;
                            if (finished = updateTransition(frameDelta)) {
                                needsRedraw = true;
                                if (transitionPhase == 3) {
                                    startTransition(transitionType, nextState, loadSteps);
                                }
                            }
                            needsRedraw = true;
                        }
                        // While a message is shown, the options contents are not drawn. The scroll
                        // bar is given menuSize - 3 rows, except that a result of 1 is passed as
                        // 2: menuSize 4 gives 2, and menuSize 6 gives 3.
                        if (message == 2 && (needsRedraw || fullRepaint)) {
                            if (!messageShown) {
                                drawBackground(1, 0, 0, 0);
                                drawLayout(mapLayers[1][1]);
                                drawText(getText(89), 1, 2, 0, 0);
                                drawMenu();
                                drawScrollBar(scrollBarX, scrollBarY, scrollPos, menuSize - 3 == 1 ? 2 : menuSize - 3, 20, false);
                            }
                            needsRedraw = false;
                        }
                        // Restores the reset dialog's choice when the canvas is shown again before
                        // the dialog has closed.
                        if (message == 4 && dialogId == 123 && !dialogClosed) {
                            dialogChoice = savedChoice;
                        }
                        return;
                    }
                case 11:
                    {
                        // Pause menu entry: for each of three slots, used slots get item 13's
                        // frame i + 1 lowered by 3, while unused slots have the same frame written
                        // back unchanged.
                        if (message == 0) {
                            initSounds();
                            buildMenu(3, pauseMenuItems, 10);
                            setSoftKeys(2, 0, false);
                            for (int i = 0; i < 3; i++) {
                                if (isSlotUsed(i)) {
                                    setItemFrame(13, i + 1, getItemFrame(13, i + 1) - 3);
                                } else {
                                    setItemFrame(13, i + 1, getItemFrame(13, i + 1));
                                }
                            }
                            layoutMenu(3, 22, 0, 3, 0, 3);
                            refreshMenu();
                            menuAnimStep = 1;
                            menuAnimTime = 0;
                            needsRedraw = true;
                        }
                        if (message == 3) {
                            menuCursors[3] = menuCursor;
                            creditsY = 0;
                        }
                        if (message == 1) {
                            // The third update after pausing from state 14 or 18 plays sound 18.
                            if (stateFrames == 3 && (previousState == 14 || previousState == 18)) {
                                playSound(18);
                            }
                            if (dialogClosed) {
                                dialogClosed = false;
                                menuAnimTime = 0;
                                menuAnimStep = 1;
                                // Confirming dialog 135 returns to the main menu through a
                                // menu-asset load. Confirming 55 sets exitCode to -1. Both break
                                // out, skipping the rest of the update.
                                if (dialogId == 135 && dialogChoice == 1) {
                                    loadSteps = menuLoadSteps;
                                    nextState = 6;
                                    setState(4);
                                    break;
                                }
                                if (dialogId == 55 && dialogChoice == 1) {
                                    exitCode = -1;
                                    break;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if (isSelectKey(key = readKey())) {
                                    playSound(18);
                                    // Item 132 returns to the level. Item 137 sets urlPending and
                                    // url before starting the opener thread, then sets menuCursor
                                    // to -1, so the phase check below starts no transition.
                                    if ((menuItems[menuCursor] & 0xfffffff) == 132) {
                                        transitionType = 4;
                                        nextState = 14;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 137) {
                                        try {
                                            if (supportUrl != null) {
                                                String target = supportUrl;
                                                urlPending = true;
                                                url = target;
                                                new Thread(new UrlOpener()).start();
                                            }
                                        } catch (Exception e) {}
                                        menuCursor = -1;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 89) {
                                        transitionType = 4;
                                        nextState = 12;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 157) {
                                        transitionType = 4;
                                        nextState = 28;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 90) {
                                        transitionType = 4;
                                        nextState = 30;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 140) {
                                        transitionType = 4;
                                        nextState = 34;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 80) {
                                        // Items 80 and 107 open their dialogs and reset the cursor
                                        // and top to 0; item 80 also saves settings first.
                                        transitionType = 2;
                                        openDialog(135, 0, true);
                                        saveSettings();
                                        menuCursor = 0;
                                        menuTop = 0;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 107) {
                                        transitionType = 2;
                                        openDialog(55, 0, true);
                                        menuCursor = 0;
                                        menuTop = 0;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 153) {
                                        transitionType = 4;
                                        nextState = 26;
                                    }
                                    // A cursor of -1 marks the support-link case, which skips the
                                    // timed transition.
                                    if (transitionType == 2) {
                                        transitionPhase = 3;
                                    } else if (menuCursor != -1) {
                                        transitionPhase = 2;
                                        transitionTime = 500;
                                    }
                                } else if (key == 19 && canGoBack()) {
                                    transitionType = 4;
                                    if (inLevel) {
                                        nextState = 18;
                                    } else {
                                        nextState = 14;
                                    }
                                    playSound(17);
                                    saveSettings();
                                    transitionPhase = 2;
                                    transitionTime = 500;
                                }
                                // Here the transition is updated only on updates where no dialog
                                // has just closed.
                                boolean finished;
                                if (finished = updateTransition(frameDelta)) {
                                    needsRedraw = true;
                                    if (transitionPhase == 3) {
                                        startTransition(transitionType, nextState, loadSteps);
                                    }
                                }
                            }
                        }
                        // The world is drawn first and the menu on top of it, unless a message is
                        // shown or blankScreen asks for a black screen instead.
                        if (message == 2 && (needsRedraw || fullRepaint)) {
                            GameEngine.prepareFrame(0);
                            drawWorld();
                            if (!messageShown && !blankScreen) {
                                GameEngine.fillScreen(0, 0, BaseMetrics.SCREEN_WIDTH, BaseMetrics.SCREEN_HEIGHT, Integer.MIN_VALUE);
                                drawLayout(mapLayers[1][1]);
                                drawText(getText(129), 1, 2, 0, 0);
                                drawLayoutItem(mapLayers[1][3]);
                                drawLayoutItem(mapLayers[1][4]);
                                drawMenu();
                                drawPanel(13);
                                drawText(getText(153), 1, 2, 42, 28);
                            }
                            if (blankScreen) {
                                screenGraphics.setColor(-16777216);
                                fillRect(screenGraphics, 0, 0, BaseMetrics.SCREEN_WIDTH, BaseMetrics.SCREEN_HEIGHT);
                            }
                            drawSoftKeys();
                        }
                        // On being shown, the choice of an open dialog 135, 136 or 55 is restored,
                        // and the cursor is cleared to -1 with the list scrolled to the top.
                        if (message == 4) {
                            if ((dialogId == 135 || dialogId == 136 || dialogId == 55) && !dialogClosed) {
                                dialogChoice = savedChoice;
                            }
                            menuCursor = -1;
                            menuTop = 0;
                        }
                        if (message == 3) {
                            needsRedraw = false;
                        }
                        return;
                    }
                case 12:
                    {
                        // The in-level options mirror state 8. Item 108 is always removed, items
                        // 24 and 109 lead to state 13, turning music on restarts track 8, and back
                        // saves settings and returns to the pause menu 11.
                        if (message == 0) {
                            scrollTarget = 0;
                            scrollPos = 0;
                            scrollSpeed = 0;
                            buildMenu(2, optionsMenuItems, 10);
                            removeMenuItem(108, true);
                            if (!soundEnabled) {
                                replaceMenuItem(33, 34);
                            }
                            if (!musicEnabled) {
                                replaceMenuItem(26, 27);
                            }
                            setSoftKeys(2, 0, false);
                            layoutMenu(2, 2, 0, 3, 0, 3);
                            setMenuScroll(2, 0);
                            refreshMenu();
                            menuAnimStep = 1;
                            menuAnimTime = 0;
                            needsRedraw = true;
                        }
                        if (message == 3) {
                            applyOptions();
                            menuCursors[2] = menuCursor;
                        }
                        if (message == 1) {
                            updateMenu();
                            int key;
                            if (isSelectKey(key = readKey())) {
                                if ((menuItems[menuCursor] & 0xfffffff) == 24) {
                                    transitionType = 4;
                                    nextState = 13;
                                    subMenuMode = 1;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 33) {
                                    replaceMenuItem(33, 34);
                                    soundEnabled = false;
                                    settingsChanged = true;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 34) {
                                    replaceMenuItem(34, 33);
                                    soundEnabled = true;
                                    initSounds();
                                    playSound(18);
                                    settingsChanged = true;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 26) {
                                    replaceMenuItem(26, 27);
                                    stopMusic(0);
                                    musicEnabled = false;
                                    settingsChanged = true;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 27) {
                                    replaceMenuItem(27, 26);
                                    musicEnabled = true;
                                    stopMusic(0);
                                    playMusic(8, false);
                                    settingsChanged = true;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 90) {
                                    transitionType = 4;
                                    nextState = 30;
                                    transitionPhase = 2;
                                    transitionTime = 500;
                                    playSound(18);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 109) {
                                    transitionType = 4;
                                    nextState = 13;
                                    subMenuMode = 2;
                                }
                                // needsRedraw is set only after a select key, unlike state 8,
                                // which sets it on every update.
                                needsRedraw = true;
                            } else if (key == 19 && canGoBack()) {
                                transitionType = 4;
                                nextState = 11;
                                playSound(17);
                                saveSettings();
                                transitionPhase = 2;
                                transitionTime = 500;
                            }
                            boolean finished;
                            if (finished = updateTransition(frameDelta)) {
                                needsRedraw = true;
                                if (transitionPhase == 3) {
                                    startTransition(transitionType, nextState, loadSteps);
                                }
                            }
                        }
                        // Paints the world under the options list; the scroll bar here gets
                        // menuSize - 3 without the 1-to-2 adjustment used in state 8.
                        if (message == 2 && (needsRedraw || fullRepaint)) {
                            GameEngine.prepareFrame(0);
                            drawWorld();
                            drawLayout(mapLayers[1][1]);
                            drawText(getText(89), 1, 2, 0, 0);
                            drawMenu();
                            drawScrollBar(scrollBarX, scrollBarY, scrollPos, menuSize - 3, 20, false);
                            drawSoftKeys();
                        }
                        return;
                    }
                case 14:
                    {
                        // The skip soft key (5) appears only while frozen and when Hints.canSkip()
                        // allows it.
                        if (message == 0) {
                            if (frozen && Hints.canSkip()) {
                                setSoftKeys(5, -2, false);
                            } else {
                                setSoftKeys(-1, -2, false);
                            }
                            loadSteps = null;
                            // Arriving from loading zeroes the stats, resets the session and reads
                            // the save record. A record counts only if it is non-null, at least
                            // 124 bytes long and has 1 in its first byte. For level 3 at
                            // difficulty 1, for example, the index is (3 << 1) + 1 = 7 and the
                            // byte is read from record[103].
                            if (previousState == 4) {
                                playTime = 0;
                                kills = 0;
                                pickups = 0;
                                hits = 0;
                                resetSession();
                                log("Loading RMS...");
                                byte[] record;
                                byte rating;
                                if ((record = readRecord("IronMan3_v")) != null && record.length >= 124 && record[0] == 1) {
                                    levelProgress[(selectedLevel << 1) + difficulty] = record[96 + (selectedLevel << 1) + difficulty];
                                    rating = levelProgress[(selectedLevel << 1) + difficulty];
                                } else {
                                    freshSave = true;
                                    createSave();
                                    difficulty = 0;
                                    rating = 0;
                                }
                                levelRating = rating;
                            }
                            needsRedraw = false;
                            // Levels 3 and 7 get levelParams[1] = 30 and a type-5 fade; every
                            // other level gets 19.
                            if (selectedLevel != 3 && selectedLevel != 7) {
                                GameEngine.levelParams[1] = 19;
                            } else {
                                GameEngine.levelParams[1] = 30;
                                fadeMode = 5;
                                fadeActive = true;
                            }
                            toggleOn = true;
                        }
                        if (message == 1) {
                            inputLeft = false;
                            inputUp = false;
                            inputRight = false;
                            inputDown = false;
                            inputFire = false;
                            inputJump = false;
                            inputSwitch = false;
                            inputPause = false;
                            inputSpecial = false;
                            // The record save happens only when levelFrames is exactly 20 at this
                            // check and the listed player actions and touch are absent; it is not
                            // retried on later updates.
                            if (levelFrames == 20L && gameState == 14 && !TouchMenuController.touching && GameEngine.player.action != 249
                                    && GameEngine.player.action != 54 && GameEngine.player.action != 76
                                    && GameEngine.player.action != 267 && GameEngine.player.action != 357
                                    && GameEngine.player.action != 358) {
                                saveRecords();
                            }
                            levelFrames += 1L;
                            playerAnim.update(frameDelta);
                            GameEngine.updateInput();
                            int key = readKey();
                            // key sequences, only while cheats are enabled
                            cheats: {
                                if (cheatsEnabled && key == cheatDebug[cheatDebugPos]) {
                                    if (++cheatDebugPos == cheatDebug.length) {
                                        cheatDebugPos = 0;
                                        debugMode = !debugMode;
                                        messageShown = true;
                                        if (debugMode) {
                                            showMessage(getText(127));
                                            break cheats;
                                        }
                                        showMessage(getText(128));
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    cheatDebugPos = 0;
                                }
                                if (cheatsEnabled && key == cheatFlag[cheatFlagPos]) {
                                    if (++cheatFlagPos == cheatFlag.length) {
                                        cheatFlagPos = 0;
                                        if (GameEngine.player.hasFlag(67108864)) {
                                            GameEngine.player.clearFlag(67108864);
                                            showMessage(getText(128));
                                            messageShown = true;
                                            break cheats;
                                        }
                                        GameEngine.player.setFlag(67108864);
                                        showMessage(getText(127));
                                        messageShown = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    cheatFlagPos = 0;
                                }
                                if (cheatsEnabled && key == cheatWeapons[cheatWeaponsPos]) {
                                    if (++cheatWeaponsPos == cheatWeapons.length) {
                                        cheatWeaponsPos = 0;
                                        levelRating = 7;
                                        powerLevel = 7;
                                        GameEngine.player.restoreEnergy(1020);
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    cheatWeaponsPos = 0;
                                }
                                if (cheatsEnabled && key == cheatOverlay[cheatOverlayPos]) {
                                    if (++cheatOverlayPos == cheatOverlay.length) {
                                        cheatOverlayPos = 0;
                                        overlayEnabled = !overlayEnabled;
                                    }
                                } else if (key != -1) {
                                    cheatOverlayPos = 0;
                                }
                            }
                            // tick advances on every level update, debug mode included.
                            GameEngine.tick++;
                            // Debug mode replaces the normal update and skips the effect animation
                            // and the shake countdown. Otherwise a visible hint runs updateHint
                            // instead of GameEngine.update, holding the game logic while the hint
                            // is up.
                            if (debugMode) {
                                GameEngine.prepareFrame(0);
                                GameEngine.updateDebug();
                            } else {
                                frozen = false;
                                if (hintVisible = Hints.isShowing()) {
                                    GameEngine.prepareFrame(0);
                                    updateHint();
                                } else {
                                    GameEngine.update();
                                }
                                effectAnim.update(frameDelta);
                                if (shakeTimer > 0) {
                                    shakeTimer -= frameDelta;
                                }
                            }
                            // The countdown shows the pending hint once, on the update where it
                            // crosses zero: hintTimer 30 with frameDelta 40 becomes -10 and shows
                            // the hint, and the next update finds it no longer positive.
                            if (!frozen) {
                                if (hintTimer > 0 && (hintTimer -= frameDelta) <= 0) {
                                    Hints.show(pendingHint, 0, false);
                                }
                                playTime += frameDelta;
                            }
                            updateTimers();
                            // For example, 480 + 40 = 520 exceeds 500, so the flash ends and
                            // flashTimer becomes -1.
                            if (flashTimer >= 0 && (flashTimer += frameDelta) > 500) {
                                flashTimer = -1;
                            }
                            updateEffects();
                            updateCamera();
                            // Once the end timer passes 200, the finishing sound is 32 if any life
                            // was lost, 31 for finishType 6, and 22 otherwise, followed by
                            // finishLevel().
                            if (levelEnding) {
                                endTimer += frameDelta;
                            }
                            if (endTimer > 200) {
                                if (livesLost >= 1) {
                                    playSound(32);
                                } else if (finishType == 6) {
                                    playSound(31);
                                } else {
                                    playSound(22);
                                }
                                finishLevel();
                            }
                            int pauseKey;
                            // Key 18 pauses. A fullRepaint also pauses, but only while not hidden,
                            // and setting hidden here stops it repeating; && binds before ||.
                            if ((pauseKey = readKey()) == 18 || fullRepaint && !hidden) {
                                hidden = true;
                                setState(11);
                            }
                        }
                        if (message == 2) {
                            // The first paints after loading (stateFrames 0 or 1), or a pending
                            // blankScreen, draw a black frame instead of the world; blankScreen is
                            // cleared here.
                            if (previousState == 4 && stateFrames <= 1 || blankScreen) {
                                blankScreen = false;
                                screenGraphics.setColor(-16777216);
                                fillRect(screenGraphics, 0, 0, BaseMetrics.SCREEN_WIDTH, BaseMetrics.SCREEN_HEIGHT);
                            } else {
                                drawWorld();
                                if (!isHudHidden()) {
                                    // The HUD pad base is frame 0 at (8, 126). Stick frame 23
                                    // follows the touch point while it is inside the pad, sits at
                                    // the clamped pad position when the touch is outside, and
                                    // rests at (59, 177) when area 10000 is disabled.
                                    uiSprites[5].drawFrame(screenGraphics, 0, 8, 126, 0, 0, 0);
                                    if (engine.isAreaEnabled(10000)) {
                                        if (TouchMenuController.isInsidePad(TouchMenuController.touchX, TouchMenuController.touchY)) {
                                            uiSprites[5].drawFrame(screenGraphics, 23, TouchMenuController.touchX, TouchMenuController.touchY, 0, 0, 0);
                                        } else {
                                            TouchMenuController.clampToPad(TouchMenuController.touchX, TouchMenuController.touchY);
                                            uiSprites[5].drawFrame(screenGraphics, 23, TouchMenuController.padX, TouchMenuController.padY, 0, 0, 0);
                                        }
                                    } else {
                                        uiSprites[5].drawFrame(screenGraphics, 23, 59, 177, 0, 0, 0);
                                    }
                                    if (engine.hasArea(5) && !TouchMenuController.isLocked()) {
                                        int frame;
                                        // Frame 9 is used when the target is visible, or when it
                                        // is farther than both 40 and the range (220 when
                                        // attribute 27 exceeds 1, else 90). Otherwise frame 13 is
                                        // used. With range 90, for example, a distance of 100
                                        // gives 9 and a distance of 60 gives 13. Without a target,
                                        // carrying gives 9.
                                        if (GameEngine.target != null) {
                                            int distance = GameEngine.distance(GameEngine.player.x - GameEngine.target.x,
                                                    GameEngine.player.y - GameEngine.target.y);
                                            int range = GameEngine.player.attributes[27] > 1 ? 220 : 90;
                                            if (GameEngine.isTargetVisible(GameEngine.target)) {
                                                frame = 9;
                                            } else if (distance > 40 && distance > range) {
                                                frame = 9;
                                            } else {
                                                frame = 13;
                                            }
                                        } else if (isCarrying()) {
                                            frame = 9;
                                        } else {
                                            frame = 13;
                                        }
                                        if (frame != -1) {
                                            // With frame 9 and fire held, every sixth state frame
                                            // draws frame 10 instead. While carrying, the button
                                            // is drawn 27 pixels further right.
                                            if (frame == 9 && inputFire && stateFrames % 6 == 0) {
                                                drawUiFrame(5, frame + 1, Layout.actionX, Layout.actionY);
                                            } else if (isCarrying()) {
                                                drawUiFrame(5, frame, Layout.actionX + 27, Layout.actionY);
                                            } else {
                                                drawUiFrame(5, frame, Layout.actionX, Layout.actionY);
                                            }
                                        }
                                    }
                                    // The toggle button is hidden while carrying.
                                    if (engine.hasArea(21) && !isCarrying()) {
                                        uiSprites[5].drawFrame(screenGraphics, toggleOn ? 11 : 12, Layout.toggleX, 125, 0, 0, 0);
                                    }
                                    if (engine.hasArea(0) && !inputPause) {
                                        drawUiFrame(0, 15, Layout.pauseX, 0);
                                    }
                                }
                                drawOverlay();
                            }
                        }
                        if (message == 4) {
                            hidden = false;
                        }
                        if (message == 5) {
                            hidden = true;
                        }
                        return;
                    }
                case 15:
                    {
                        if (message == 0) {
                            // The credits fade in when arriving from state 6 or 31, unless a fade
                            // is already active; arriving from 31 also gets different soft keys.
                            if ((previousState == 6 || previousState == 31) && !fadeActive) {
                                fadeMode = 1;
                                fadeActive = true;
                            }
                            if (previousState == 31) {
                                setSoftKeys(-1, 4, false);
                            } else {
                                setSoftKeys(2, -1, false);
                            }
                            // Text 147 is formatted with the MIDlet-Version property and wrapped
                            // to screenWidth - 20 (380 at the default width). Scrolling starts 32
                            // pixels above the bottom edge.
                            String template = getText(147);
                            creditsText = template;
                            String version = midlet.getAppProperty("MIDlet-Version");
                            creditsText = format(template, new String[]{version});
                            creditsLines = layers[100].wrapText(creditsText, screenWidth - 20, false);
                            creditsY = screenHeight - 32;
                        }
                        if (message == 1) {
                            int key = readKey();
                            int speed = 2;
                            // Select is accepted only after stateFrames exceeds 2, and only when
                            // arriving from state 31: it loads the menu assets and opens the
                            // notice 36 when Extras is ready, otherwise the main menu. Back works
                            // only when not arriving from 31. Holding key 2 or 14 doubles the
                            // speed to 4.
                            if (isSelectKey(key) && stateFrames > 2) {
                                if (previousState == 31) {
                                    if (Extras.isReady()) {
                                        loadSteps = menuLoadSteps;
                                        nextState = 36;
                                        setState(4);
                                        playSound(18);
                                    } else {
                                        loadSteps = menuLoadSteps;
                                        nextState = 6;
                                        setState(4);
                                        playSound(18);
                                    }
                                }
                            } else if (key == 19) {
                                if (previousState != 31) {
                                    setState(6);
                                    playSound(17);
                                }
                            } else if (isKeyHeld(2) || isKeyHeld(14)) {
                                speed = 4;
                            }
                            if (isKeyPressed(2) || isKeyPressed(14)) {
                                playSound(23);
                            }
                            Sprite2 font = layers[100];
                            // creditsLines[0] + 1 is taken as the line count. For example, 10
                            // lines with line height 14 and spacing 2 give 10 * 14 + 9 * 2 = 158,
                            // so the text scrolls until creditsY reaches -158.
                            int lines = creditsLines[0] + 1;
                            int textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
                            // scroll up until the whole text has passed, then start again from below
                            if (creditsY > -textHeight) {
                                creditsY -= speed;
                            } else {
                                // The text restarts at 260, below the 240-high clip area, and
                                // scrolls up from there.
                                creditsY = 260;
                            }
                        }
                        // Title 105 is centred at y 20. The text is clipped to a band starting at
                        // y 40, and the two gradients shade the top and bottom 35 pixels of that
                        // band. The clip is restored before drawing the back button, which uses
                        // frame 87 while area 8 is pressed.
                        if (message == 2) {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            layers[100].drawString(screenGraphics, getText(105), BaseMetrics.SCREEN_WIDTH >> 1, 20, 3);
                            setClip(screenGraphics, 10, 40, BaseMetrics.SCREEN_WIDTH - 20, BaseMetrics.SCREEN_HEIGHT - 80, true);
                            layers[100].drawWrapped(screenGraphics, creditsText, creditsLines, BaseMetrics.SCREEN_WIDTH >> 1, creditsY, 0, 999, 17, -1, false);
                            drawGradient(0, 40, screenWidth, 35, 0, -16777216, 16);
                            drawGradient(0, 165, screenWidth, 35, -16777216, 0, 16);
                            screenGraphics.setColor(-1);
                            setClip(screenGraphics, 0, 0, BaseMetrics.SCREEN_WIDTH, BaseMetrics.SCREEN_HEIGHT, true);
                            uiSprites[3].drawFrame(screenGraphics, !engine.isAreaPressed(8) ? 86 : 87, Layout.backX, 220, 0, 0, 0);
                        }
                        // Leaving the credits after arriving from state 31 starts a type-5 fade.
                        if (message == 3 && previousState == 31) {
                            fadeMode = 5;
                            fadeActive = true;
                        }
                        return;
                    }
                case 17:
                    {
                        if (message == 3) {
                            errorText = null;
                        }
                        // Any key returns from the error screen to the state that was active
                        // before it.
                        if (message == 1) {
                            pollInput();
                            int pressed;
                            if ((pressed = readAnyKey()) != -1) {
                                setState(previousState);
                            }
                        }
                        if (message == 2) {
                            screenGraphics.setColor(-16777216);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            layers[100].drawString(screenGraphics, "404 - An Exception is watching you", 120, 0, 17);
                        }
                        return;
                    }
                case 18:
                    handleState18(message);
                    return;
                case 19:
                    {
                        // Opens the result dialog 136, switches to music track 0 and resets
                        // GameEngine.eventStep.
                        if (message == 0) {
                            prepareResult();
                            openDialog(136, 1, true);
                            transitionType = 2;
                            stopMusic(0);
                            playMusic(0, false);
                            GameEngine.eventStep = 0;
                        }
                        if (message == 1) {
                            // Choice 1 on dialog 136 retries the level; any other closed dialog
                            // returns to the main menu through a menu-asset load and breaks out
                            // before updateScene.
                            if (dialogClosed) {
                                dialogClosed = false;
                                if (dialogId != 136 || dialogChoice != 1) {
                                    loadSteps = menuLoadSteps;
                                    nextState = 6;
                                    setState(4);
                                    break;
                                }
                                retryLevel();
                            }
                            // The scene keeps updating on each update message, including the one
                            // in which a retry started.
                            updateScene(true);
                        }
                        if (message == 2 && (needsRedraw || fullRepaint) && !blankScreen) {
                            GameEngine.prepareFrame(0);
                            drawWorld();
                        }
                        if (message == 4) {
                            hidden = false;
                            if (dialogId == 136 && !dialogClosed) {
                                dialogChoice = savedChoice;
                            }
                        }
                        if (message == 5) {
                            hidden = true;
                        }
                        return;
                    }
                case 21:
                    handleState21(message);
                    return;
                case 22:
                    {
                        if (message == 0) {
                            openInfo();
                        }
                        int key;
                        // The popup closes back to the level on key 6 + popupId; popupId 3, for
                        // example, needs key 9. Popup 5 also accepts key 5, and popup 16 also
                        // accepts a pressed key 16. readKey runs first in every case.
                        if (message == 1 && ((key = readKey()) == 6 + popupId || popupId == 5 && key == 5 || popupId == 16 && isKeyPressed(16))) {
                            setState(14);
                        }
                        if (message == 2) {
                            GameEngine.prepareFrame(0);
                            drawWorld();
                            drawInfo();
                        }
                        if (message == 3) {
                            popupId = -1;
                            popupParam = -1;
                        }
                        return;
                    }
                case 23:
                    handleState23(message);
                    return;
                case 24:
                    handleState24(message);
                    return;
                case 25:
                    handleState25(message);
                    return;
                case 26:
                    handleState26(message);
                    return;
                case 27:
                    handleState27(message);
                    return;
                case 28:
                    handleState28(message);
                    return;
                case 29:
                    handleState29(message);
                    return;
                case 30:
                    handleState30(message);
                    return;
                case 31:
                    handleState31(message);
                    return;
                case 32:
                    handleState32(message);
                    return;
                case 33:
                    handleState33(message);
                    return;
                case 34:
                    handleState34(message);
                    return;
                case 35:
                    handleState35(message);
                    return;
                case 36:
                    {
                        // The notice shows text 182, wrapped to screenWidth - 20 and centred on
                        // screen; select moves on to state 35.
                        if (message == 0) {
                            setSoftKeys(-1, 1, false);
                            noticeText = getText(182);
                            noticeLines = layers[100].wrapText(noticeText, screenWidth - 20, false);
                            needsRedraw = true;
                        }
                        if (message == 1 && isSelectKey(readKey())) {
                            setState(35);
                            playSound(18);
                        }
                        if (message == 2 && (needsRedraw || fullRepaint)) {
                            // needsRedraw is never cleared in this state, so every paint message
                            // redraws the notice.
                            if (fullRepaint) {
                                needsRedraw = true;
                            }
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, BaseMetrics.SCREEN_WIDTH, BaseMetrics.SCREEN_HEIGHT);
                            layers[100].setColorIndex(0);
                            layers[100].drawWrapped(screenGraphics, noticeText, noticeLines, BaseMetrics.CENTER_X, BaseMetrics.CENTER_Y, 0, -1, 3, -1, false);
                        }
                        return;
                    }
                // An unregistered state only logs the state number and message, then leaves the
                // switch.
                default:
                    log(new StringBuffer().append("State [").append(gameState).append("] is undefined. Message sent was: ")
                            .append(message).toString());
                    log("Please make sure to register any state");
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
