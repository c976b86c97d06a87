/*
 * Runs a MIDP Canvas game as a state machine. The static gameMode picks one case of
 * handleStateMessage, and that case handles enter, update, paint, leave, hide and show messages
 * and changes mode through setState. Many changes go through loading mode 4, which works through
 * the step list in activeLoadSteps and then enters nextGameMode. Boot (1), splash (2) and sound
 * question (3) lead to the title (5) and main menu (6), whose items set a target mode and a
 * transition that startTransition performs once updateTransition reports done. Play runs in mode
 * 14, and the pause menu (11), in-game options (12), tutorial overlay (18), restart dialog (19)
 * and key prompt (22) return to it; modes 21 and 23 to 36 go to their own handler methods. State
 * is kept in static fields that every mode shares, such as dialog answers, remembered menu
 * cursors, cheat-sequence progress and redraw flags.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    /**
     * Level index used by play and loading. A new game sets 0, quick play sets the QPL value minus
     * one, and mode 14 combines it with gameVariant to index saveData as (level << 1) +
     * gameVariant.
     */
    public static int level;
    public static boolean scriptRunning;
    /**
     * Mode that was active before the current one. Enter, update and leave handlers read it to
     * choose behaviour: mode 14 resets statistics only when entered from loading mode 4, credits
     * change softkeys and exit rules when entered from mode 31, and loading releases game
     * resources when coming from 24 or 6.
     */
    private static int previousGameMode;
    /**
     * Selects the case of handleStateMessage that receives every message.
     */
    public static int gameMode;
    /**
     * Read when loading mode 4 is left. Together with a previous mode of 24 or 6, a value of 14
     * drops the loading-screen sprite in screenSprites[1].
     */
    private static int queuedGameMode;
    public static boolean debugMode2;
    private static boolean haltRequested;
    /**
     * Compared with small values by several modes: play paints black while it is at most 1 after
     * loading, credits ignore select until it is above 2, and the pause menu plays a sound when it
     * equals 3.
     */
    public static int animFrame;
    /**
     * Compared with 500, 3000 and 6000 by the splash mode, and copied into fadeTime when loading
     * starts.
     */
    private static int timerTicks;
    private static byte[] resourceData;
    private static byte[] packData;
    private static int packOffset;
    /**
     * Step lists for loading mode 4. A list is chosen by assigning one of these arrays to
     * activeLoadSteps before entering mode 4.
     */
    private static int[] bootLoadSteps;
    private static int[] titleLoadSteps;
    private static int[] gameLoadSteps;
    private static int[] resumeLoadSteps;
    private static int[] menuLoadSteps;
    private static int[] extraLoadSteps;
    private static byte[] stepData;
    /**
     * List the loading mode works through. It is compared by reference with gameLoadSteps,
     * resumeLoadSteps and menuLoadSteps to pick what happens when loading ends and which audio to
     * prepare, so it must hold one of those arrays itself and not a copy. Leaving mode 4 sets it
     * to null.
     */
    private static int[] activeLoadSteps;
    /**
     * Mode to enter after loading or after a menu transition. Loading sets it to -1 once it has
     * handed over.
     */
    private static int nextGameMode;
    /**
     * Number of finished load steps; with totalSteps it sets the filled width of the 207-pixel
     * progress bar.
     */
    private static int loadedSteps;
    /**
     * Taken from activeLoadSteps.length when loading starts and used as the bar's divisor.
     */
    private static int totalSteps;
    private static boolean loadingActive;
    private static boolean loadFinished;
    private static boolean stepInProgress;
    /**
     * Progress inside the step that is still running, out of stepProgressMax. While stepInProgress
     * is set it adds a share of one step's bar width.
     */
    private static int stepProgress;
    private static int stepProgressMax;
    /**
     * Shared vertical position: loading sets it to 140, and credits start it 32 above the screen
     * bottom and scroll it upward.
     */
    private static int scrollY;
    /**
     * Level number taken from the QPL application property. A value of zero or more makes the
     * splash, title, main menu and loading screens go on without waiting for keys and sends play
     * to level quickPlayLevel - 1.
     */
    private static int quickPlayLevel;
    public static Image bufferImage;
    private static byte[] spriteFlags;
    private static short[] spriteIds;
    private static int[] menuTable;
    private static byte[] slotBytes;
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    private static int[] extraMenuItems;
    private static int[] defaultValues;
    /**
     * Remembered cursor per menu list, written when a menu is left: index 0 for the main menu, 2
     * for both options menus and 3 for the pause menu.
     */
    private static int[] menuSelections;
    /**
     * Entries of the current menu list. Handlers compare only the low 28 bits, so the values
     * 1610612819 and 536870998 that replaceItem writes still match item ids 83 and 86.
     */
    private static int[] menuEntries;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int transitionType;
    private static int optionsSubMode;
    /**
     * Set by menu handlers while a dialog or text message is on screen. The options menu skips its
     * paint while it is set.
     */
    private static boolean dialogActive;
    /**
     * Set once the current dialog has been answered. Each handler that reads the answer clears it
     * first, so one answer is acted on once.
     */
    private static boolean dialogAnswered;
    /**
     * Id of the question on screen. Handlers check it together with dialogChoice, and in every
     * shown case choice 1 is the one that performs the action: sound on, quit, reset, back to menu
     * or restart.
     */
    private static int dialogId;
    private static int dialogChoice;
    private static boolean inputLocked;
    /**
     * Restored into dialogChoice when the screen is hidden while the dialog is still unanswered.
     */
    private static int savedDialogChoice;
    /**
     * Per-level, per-variant bytes indexed as (level << 1) + gameVariant, so level 3 with variant
     * 1 uses index 7.
     */
    public static byte[] saveData;
    public static int gameVariant;
    private static boolean resourcesLoaded;
    /**
     * Latched true the first time a new story game goes through loading towards mode 14. From then
     * on the main menu shows item 131 in place of 81, and the options menu keeps its reset item
     * 108.
     */
    private static boolean storyStarted;
    /**
     * Latched true the first time loading runs with gameVariant 1, with saveProgress called at
     * that moment.
     */
    private static boolean variantStarted;
    private static int progressCounter;
    private static boolean settingsChanged;
    public static boolean newGame;
    /**
     * Set to 1 by the main menu's item 81 and to 2 by item 131. Loading checks for 1 when it first
     * saves story progress.
     */
    private static int startMode;
    /**
     * Forty slots of tile data. Menu paints use levelTiles[1][1] as the panel and the pause menu
     * also uses [1][3] and [1][4].
     */
    private static short[][][] levelTiles;
    private static short[][][] layerAttributes;
    /**
     * Five shared sprite slots. Slot 1 holds the loading-screen image (frames 0 to 2), and loading
     * also fills slot 3 when it is empty.
     */
    private static Sprite[] screenSprites;
    private static short[][] collisionMap;
    private static short[][] attackMap;
    private static Animation[] actors;
    /**
     * Menu transition phase: selections set 2 with a 500 delay, dialog-opening selections set 3 at
     * once, and startTransition runs when updateTransition reports done while the phase is 3.
     */
    private static int transitionPhase;
    private static int transitionDelay;
    private static boolean worldReady;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean extraOptionEnabled;
    private static int levelEndTimer;
    /**
     * While set, play adds frameDelta to levelEndTimer each update; above 200 the end sound plays
     * and finishLevel runs.
     */
    static boolean levelEnding;
    /**
     * At 1 or more the level-end sound is 32; otherwise endReason 6 gives sound 31 and anything
     * else gives sound 22.
     */
    static int levelResult;
    static int endReason;
    private static boolean introShown;
    /**
     * Event code raised by credits: 1 when entered from modes 6 or 31 with no event pending, 5
     * when credits reached from mode 31 are left. eventPending marks it as waiting.
     */
    private static int pendingEvent;
    private static boolean eventPending;
    /**
     * Countdown in frameDelta units. When it crosses zero during play, SoundPlayer.start runs once
     * with scriptId.
     */
    static int scriptDelay;
    static int scriptId;
    /**
     * Cleared on every unfrozen play update. While freezeMode is on it keeps its last value, and
     * it gates the scriptDelay countdown and playTime.
     */
    public static boolean frozen;
    /**
     * Counts up by frameDelta from zero. Once it passes 500 it is set to -1, and -1 means stopped.
     */
    private static int flashTimer;
    private static short[][] textLayouts;
    public static int unlockedSuits;
    /**
     * Key sequences matched one key per update. Each matching index counts how many keys of its
     * sequence have matched so far, and when it reaches the sequence length the effect fires and
     * the index returns to 0.
     */
    private static int[] cheatModeCode;
    private static int[] unlockCode;
    private static int[] freezeCode;
    private static int[] unlockAllCode;
    private static int[] debugInfoCode;
    private static int[] secretModeCode;
    private static int secretModeCodeIndex;
    private static boolean cheatsEnabled;
    private static int cheatModeCodeIndex;
    private static int freezeCodeIndex;
    private static int unlockCodeIndex;
    private static int unlockAllCodeIndex;
    private static int debugInfoCodeIndex;
    /**
     * While set, play runs only Unit.updatePaused and skips game animation, the effect timer and
     * the normal unit update. The play cheat toggles it; the main menu's unlock sequence only sets
     * it.
     */
    private static boolean freezeMode;
    public static boolean showDebugInfo;
    /**
     * Switches the splash from sprite 99 to sprite 100 once timerTicks passes 3000.
     */
    private static boolean showSecondSplash;
    /**
     * Set when a game or resume load has finished and play waits for key 5 or 11. It also stops
     * advanceLoading from running and swaps the progress bar for blinking text.
     */
    private static boolean waitingForKey;
    /**
     * Key expected by prompt mode 22, and -1 after the prompt is left. promptId is cleared to -1
     * at the same time.
     */
    public static int promptKey;
    public static int promptId;
    private static boolean auxFlag;
    private static boolean miscFlag;
    private static boolean extraFlag;
    private static int archiveEntryCount;
    public static int playTime;
    public static int hits;
    public static int deaths;
    public static int collectedCount;
    private static boolean menuLocked;
    private static boolean introPending;
    private static boolean introPlayed;
    private static boolean outroPlayed;
    private static String errorMessage;
    private static int characterId;
    /**
     * Stops forceRedraw from opening the pause menu again while it is set. Hide clears it and show
     * sets it in boot and the play modes.
     */
    private static boolean pauseShown;
    /**
     * 110 shared sprite slots: 99 and 100 are the splash images, 102 is the font used for credits,
     * tutorial and error text, and 10 and 25 are used by the tutorial.
     */
    public static Sprite[] sprites;
    private static String statusText;
    private static String creditsText;
    /**
     * Both menu enters and the sound question set fadeDirection to 1 and fadeTime to 0, and
     * answered dialogs set them again.
     */
    private static int fadeDirection;
    private static int fadeTime;
    private static short[] creditsLayout;
    /**
     * Set when a mode wants its next paint to redraw everything. Most paint cases run only when it
     * or forceRedraw is set and clear it afterwards.
     */
    private static boolean needsRedraw;
    /**
     * Set true by main-menu item 86 and false by items 83 to 85, both before a transition to mode
     * 35.
     */
    private static boolean alternateStart;
    /**
     * Read from the URL-SUPPORT application property. When it is null or "0" the pause menu
     * removes item 137.
     */
    private static String supportUrl;
    private static int tutorialCooldown;
    /**
     * True while the tutorial overlay is shown. The pause menu's back key returns to mode 18 in
     * place of 14 when it is set.
     */
    public static boolean tutorialActive;
    private static Animation tutorialAnimation;
    private static int[] tutorialTitleIds;
    private static String[] tutorialTexts;
    /**
     * Per-page indexes: tutorialTitleIndex picks an entry in tutorialTitleIds for the title
     * string, and tutorialLayouts picks the box position.
     */
    private static int[] tutorialTitleIndex;
    private static int[] tutorialLayouts;
    /**
     * Single-element arrays read and written only at index 0. tutorialLine holds the first wrapped
     * line on show and moves in steps of 3, and tutorialReveal holds how much of that block is
     * revealed.
     */
    private static int[] tutorialLine;
    private static int[] tutorialReveal;
    /**
     * Page on show. When it equals tutorialPageCount the tutorial ends and play resumes.
     */
    private static int tutorialPage;
    private static int tutorialPageCount;
    /**
     * One-shot flag: the play paint that sees it paints a solid screen and clears it. The pause
     * menu paints solid while it is set, and the restart dialog skips its paint.
     */
    private static boolean blackout;
    /**
     * Counted down by frameDelta on unfrozen play updates while it is above zero.
     */
    public static int effectTimer;
    /**
     * Loaded from the save record when play starts after loading; the unlock-all cheat sets it to
     * 7.
     */
    public static int unlockedLevel;
    private static Animation gameAnimation;
    public static boolean tutorialTextVisible;
    private static int[][] layoutTable;
    private static int[][] offsetTable;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    /**
     * Default size, 240 by 320, used by the splash to fill the screen.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static MIDlet midlet;
    /**
     * Time step added to or subtracted from every timer in this method on each update.
     */
    static int frameDelta;
    /**
     * Set together with urlToOpen by the pause menu's item 137 just before a RepaintTimer thread
     * is started.
     */
    static boolean openUrlPending = false;
    private static String urlToOpen = null;
    private static Random random;
    private static byte[] saveBuffer;
    private static byte[] tempBuffer;
    private static byte[] archiveBuffer;
    private static String encoding;

    // Sends one message (0 enter, 1 update, 2 paint, 3 leave, 4 hide, 5 show) to the current state
    private void handleStateMessage(int message) {
        // Every case returns on its own. Because the whole switch sits in one try, an exception
        // from any handler ends that message, with its later steps not run and nothing reported.
        try {
            switch (gameMode) {
                case 1:
                    {
                        // Boot setup: 110 sprite slots with matching flag and id arrays, all sound
                        // options off, and the intro marked as pending. characterId comes from
                        // defaultValues[0], so defaultValues must be filled before mode 1 is
                        // entered.
                        if (message == 0) {
                            encoding = "UTF-8";
                            sprites = new Sprite[110];
                            spriteFlags = new byte[110];
                            spriteIds = new short[110];
                            slotBytes = new byte[33];
                            soundEnabled = false;
                            musicEnabled = false;
                            extraOptionEnabled = false;
                            pauseShown = false;
                            introPending = true;
                            introPlayed = false;
                            outroPlayed = false;
                            characterId = defaultValues[0];
                            supportUrl = midlet.getAppProperty("URL-SUPPORT");
                            String quickPlay;
                            // QPL is optional; only when it is present does it replace
                            // quickPlayLevel. A non-numeric value makes parseInt throw, and the
                            // outer catch ends the enter message with the level and sprite tables
                            // left unallocated.
                            if ((quickPlay = midlet.getAppProperty("QPL")) != null) {
                                quickPlayLevel = Integer.parseInt(quickPlay);
                            }
                            // Level tiles, layer attributes and five screen-sprite slots start
                            // empty, and the collision, attack and actor data are cleared, so
                            // worldReady is false until a later load builds them.
                            levelTiles = new short[40][][];
                            layerAttributes = new short[40][][];
                            for (int index = 0; index < 40; index++) {
                                levelTiles[index] = null;
                                layerAttributes[index] = null;
                            }
                            screenSprites = new Sprite[5];
                            for (int index = 0; index < 5; index++) {
                                screenSprites[index] = null;
                            }
                            collisionMap = null;
                            attackMap = null;
                            actors = null;
                            worldReady = false;
                        }
                        // Boot needs no frames of its own: its first update goes straight to the
                        // splash mode 2.
                        if (message == 1) {
                            setState(2);
                        }
                        if (message == 4) {
                            pauseShown = false;
                        }
                        if (message == 5) {
                            pauseShown = true;
                        }
                        return;
                    }
                case 2:
                    {
                        // Splash images are loaded from archive /4 as entries 0 and 1 into sprite
                        // slots 99 and 100, with archiveEntryCount taken from the same archive
                        // first.
                        if (message == 0) {
                            archiveEntryCount = countArchiveEntries("/4");
                            openArchive("/4");
                            sprites[99] = loadSprite(0, 1, true, true);
                            sprites[100] = loadSprite(1, 1, true, true);
                            closeArchive();
                            needsRedraw = true;
                        }
                        if (message == 1) {
                            // Stays on the splash until timerTicks exceeds 6000, switching to the
                            // second image once after 3000. For example, at 3001 sprite 100
                            // appears and at 6001 loading starts with titleLoadSteps and target
                            // mode 5. Quick play skips straight to that loading.
                            if (timerTicks <= 6000 && quickPlayLevel < 0) {
                                if (!showSecondSplash && timerTicks > 3000) {
                                    showSecondSplash = true;
                                    needsRedraw = true;
                                }
                            } else {
                                nextGameMode = 5;
                                activeLoadSteps = titleLoadSteps;
                                setState(4);
                            }
                        }
                        // The splash is painted only when a redraw is asked for, on a full-screen
                        // fill, with the chosen image drawn at the screen centre through the width
                        // and height shifted right by one.
                        if (message == 2 && (needsRedraw || forceRedraw)) {
                            screenGraphics.setColor(-16777216);
                            fillRect(0, 0, screenWidth, screenHeight);
                            // If slot 99 is empty during the first 500 ticks, both splash images
                            // are loaded again here before drawing; after 500 ticks nothing
                            // reloads them.
                            if (timerTicks <= 500 && sprites[99] == null) {
                                openArchive("/4");
                                sprites[99] = loadSprite(0, 1, true, true);
                                sprites[100] = loadSprite(1, 1, true, true);
                                closeArchive();
                            }
                            if (showSecondSplash) {
                                sprites[100].drawFrame(screenGraphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                            } else {
                                sprites[99].drawFrame(screenGraphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                            }
                        }
                        // Leaving drops both splash images from their slots and clears the redraw
                        // flag.
                        if (message == 3) {
                            sprites[99] = null;
                            sprites[100] = null;
                            needsRedraw = false;
                        }
                        return;
                    }
                case 3:
                    {
                        // Question 23 is opened on entry with no softkeys; its answer arrives
                        // later through dialogAnswered on an update.
                        if (message == 0) {
                            setSoftkeys(-1, -1, false);
                            showDialog(23, 0, true);
                            dialogActive = true;
                            fadeDirection = 1;
                            fadeTime = 0;
                        }
                        if (message == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                if (dialogId == 23) {
                                    // answer to the sound question switches sound and music together
                                    if (dialogChoice == 1) {
                                        soundEnabled = true;
                                        musicEnabled = true;
                                        // The confirmation sound plays first, then the calling
                                        // thread sleeps 500 ms before the title mode is entered;
                                        // an interrupt during the sleep is ignored.
                                        playSound(18);
                                        try {
                                            Thread.sleep(500L);
                                        } catch (Exception ex) {}
                                    } else {
                                        soundEnabled = false;
                                        musicEnabled = false;
                                    }
                                }
                                // Whatever the answer, the question screen ends and the title mode
                                // 5 follows.
                                dialogActive = false;
                                fadeDirection = 1;
                                setState(5);
                            }
                        }
                        if (message == 2) {
                            drawBackground(0, 0, 0, 0);
                        }
                        // Only an unanswered question 23 gets its earlier choice back on hide.
                        if (message == 4 && dialogId == 23 && !dialogAnswered) {
                            dialogChoice = savedDialogChoice;
                        }
                        return;
                    }
                case 4:
                    {
                        // Loading restarts from zero: the step counters are cleared, totalSteps is
                        // taken from the chosen list, the frame limit is set to 1 until leave sets
                        // it to -1, and fadeTime starts at the current timerTicks.
                        if (message == 0) {
                            setSoftkeys(-1, -1, false);
                            loadFinished = false;
                            loadingActive = true;
                            loadedSteps = 0;
                            totalSteps = activeLoadSteps.length;
                            stepInProgress = false;
                            setFrameLimit(1);
                            scrollY = 140;
                            waitingForKey = false;
                            fadeTime = timerTicks;
                            // Any loading image already in slot 1 is released and dropped, with
                            // System.gc() requested, before slot 1 is loaded again from archive /6
                            // a few steps later.
                            if (screenSprites[1] != null) {
                                screenSprites[1].release();
                                screenSprites[1] = null;
                                System.gc();
                            }
                            // Slots 0 to 98 that report being in use are each passed to setSlot
                            // with 65535, 1 and 0, and processSlots then runs once for all of
                            // them.
                            for (int slot = 0; slot < 99; slot++) {
                                if (isSlotUsed(slot)) {
                                    setSlot(slot, 65535, 1, 0);
                                }
                            }
                            processSlots();
                            if (screenSprites[1] == null) {
                                openArchive("/6");
                                archiveEntryCount = countArchiveEntries("/6");
                                screenSprites[1] = loadSprite(1, 1, false, false);
                                closeArchive();
                            }
                            // Music on channel 0 is stopped only when hasValidSaveData returns
                            // true.
                            if (hasValidSaveData()) {
                                stopMusic(0);
                            }
                            // Loading that follows the main menu (6) or mode 24 releases game
                            // resources before the next load begins.
                            if (previousGameMode == 24 || previousGameMode == 6) {
                                releaseGameResources();
                            }
                            // Slot 3 is filled from archive /6 entry 3 only when empty, so it
                            // survives from one load to the next.
                            if (screenSprites[3] == null) {
                                openArchive("/6");
                                archiveEntryCount = countArchiveEntries("/6");
                                screenSprites[3] = loadSprite(3, 1, true, false);
                                closeArchive();
                            }
                            // Progress is saved once on the first load of a new story game heading
                            // for play, or else once on the first load with gameVariant 1; the
                            // latches stop either save from repeating.
                            if (startMode == 1 && nextGameMode == 14 && !storyStarted) {
                                storyStarted = true;
                                saveProgress();
                            } else if (!variantStarted && gameVariant == 1) {
                                variantStarted = true;
                                saveProgress();
                            }
                            needsRedraw = true;
                            // A game load stops audio channel 1, and a menu load loads /3 into
                            // channel 1 unless it is already there. Audio failures are swallowed
                            // in both cases, and closeArchive runs after the menu attempt either
                            // way.
                            if (activeLoadSteps == gameLoadSteps) {
                                try {
                                    AudioPlayer.stop(1);
                                } catch (Exception ex) {}
                            } else if (activeLoadSteps == menuLoadSteps) {
                                try {
                                    if (!AudioPlayer.isLoaded(1)) {
                                        AudioPlayer.load("/3", 1);
                                    }
                                } catch (Exception ex) {}
                                closeArchive();
                            }
                        }
                        // Leave undoes the frame limit set on entry and drops the step list, so
                        // the next entry to mode 4 needs activeLoadSteps assigned again.
                        if (message == 3) {
                            setFrameLimit(-1);
                            activeLoadSteps = null;
                            needsRedraw = false;
                            if ((previousGameMode == 24 || previousGameMode == 6) && queuedGameMode == 14) {
                                screenSprites[1] = null;
                            }
                        }
                        // advanceLoading is not called while the finished screen waits for a key.
                        if (message == 1) {
                            if (!waitingForKey) {
                                advanceLoading();
                            }
                            // The hand-over block runs once per load: loadingActive is cleared
                            // here while loadFinished stays true. Menu and title loads enter
                            // nextGameMode at once, quick play goes to mode 14, and game or resume
                            // loads switch to waiting for a key. nextGameMode is set to -1 only
                            // after setState has been given it.
                            if (loadingActive && loadFinished) {
                                if (activeLoadSteps != gameLoadSteps && activeLoadSteps != resumeLoadSteps) {
                                    setState(nextGameMode);
                                } else if (quickPlayLevel >= 0) {
                                    setState(14);
                                } else {
                                    waitingForKey = true;
                                }
                                loadingActive = false;
                                nextGameMode = -1;
                            }
                            if (waitingForKey) {
                                int key;
                                // Key 5 or 11 starts play from the finished load. A new game does
                                // not wait: newGame counts as the key press.
                                if ((key = lastHeldKey()) == 5 || key == 11 || newGame) {
                                    playSound(18);
                                    setState(14);
                                }
                                needsRedraw = true;
                            }
                        }
                        if (message == 2) {
                            // The full background frame 0 is drawn only on a requested redraw,
                            // while the bar frames 1 and 2 or the prompt text are drawn on every
                            // paint.
                            if (needsRedraw) {
                                screenSprites[1].drawFrame(screenGraphics, 0, 0, 0, 0);
                                needsRedraw = false;
                            }
                            // Subtraction binds tighter than the shift, so this is (WIDTH - 207) /
                            // 2 and centres the 207-pixel bar.
                            int barX = ScreenSize.WIDTH - 207 >> 1;
                            int barY = ScreenSize.HEIGHT - 38;
                            if (!waitingForKey) {
                                screenSprites[1].drawFrame(screenGraphics, 1, barX, barY, 0);
                                // Integer share of the bar. With totalSteps 10 and loadedSteps 4
                                // it is 207 * 4 / 10 = 82; a running step at stepProgress 1 of 2
                                // adds 207 * 1 / 10 / 2 = 10, giving 92.
                                int filled = 207 * loadedSteps / totalSteps;
                                if (stepInProgress) {
                                    filled += 207 * stepProgress / totalSteps / stepProgressMax;
                                }
                                // Frame 2 is drawn over frame 1 clipped to the filled width, and
                                // then the clip goes back to the full screen so later paints are
                                // not cut.
                                setClip(barX, 0, filled, ScreenSize.HEIGHT);
                                screenSprites[1].drawFrame(screenGraphics, 2, barX, barY, 0);
                                setClip(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                            } else if (!newGame && (System.currentTimeMillis() & 0x200L) != 0L) {
                                try {
                                    drawTextLine(54, 0, 1, 0, 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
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
                        // Title entry restarts music track 1 after stopping channel 0 and sleeping
                        // 200 ms in between.
                        if (message == 0) {
                            setSoftkeys(-1, -1, false);
                            fadeDirection = 1;
                            fadeTime = 0;
                            stopMusic(0);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {}
                            playMusic(1, false);
                        }
                        if (message == 1) {
                            int key;
                            // Key 5 or 11, or quick play, plays the select sound and goes to the
                            // main menu.
                            if ((key = lastHeldKey()) == 5 || key == 11 || quickPlayLevel >= 0) {
                                playSound(18);
                                setState(6);
                            }
                            needsRedraw = true;
                        }
                        if (message == 2) {
                            drawBackground(0, 0, 0, 0);
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawTextLine(54, 0, 1, 0, 0);
                                return;
                            }
                        }
                        return;
                    }
                case 6:
                    {
                        if (message == 0) {
                            // Music restarts only when the main menu is entered straight from
                            // loading.
                            if (previousGameMode == 4) {
                                stopMusic(0);
                                playMusic(1, false);
                            }
                            // Slot 0 is dropped, and an existing loading image in slot 1 gets its
                            // full viewport and a reset before the menu uses it as background.
                            screenSprites[0] = null;
                            if (screenSprites[1] != null) {
                                screenSprites[1].setViewport(0, 0, -1, -1);
                                screenSprites[1].reset();
                            }
                            // The list is edited after setList and before buildLayer. The options
                            // reset path calls buildLayer again after removing an item, so any
                            // change to the list needs buildLayer run after it.
                            setList(0, mainMenuItems, 9);
                            setSoftkeys(107, 0, false);
                            fadeDirection = 1;
                            fadeTime = 0;
                            needsRedraw = true;
                            // Once a story has started, new-game item 81 is replaced by continue
                            // item 131 and newGame is cleared.
                            if (storyStarted) {
                                replaceItem(81, 131);
                                newGame = false;
                            }
                            // Items 83 and 86 are removed when Menu reports them unavailable, and
                            // otherwise rewritten with high bits added; the masked comparisons
                            // below still see 83 and 86.
                            if (!Menu.isContinueAvailable()) {
                                removeItem(83, true);
                            } else {
                                replaceItem(83, 1610612819);
                            }
                            if (!Menu.isExtraModeAvailable()) {
                                removeItem(86, true);
                            } else {
                                replaceItem(86, 536870998);
                            }
                            buildLayer(0, 8, 0, 3, 0, 3);
                            resetTimer();
                        }
                        // Leaving stores the cursor in slot 0 so it can be restored on the next
                        // visit.
                        if (message == 3) {
                            menuSelections[0] = selectedIndex;
                        }
                        if (message == 1) {
                            // An answered dialog takes the whole update, with no menu input read.
                            // Only quit question 55 answered 1 acts here, and the break leaves the
                            // switch to the method's final return.
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                fadeTime = 0;
                                fadeDirection = 1;
                                if (dialogId == 55 && dialogChoice == 1) {
                                    quitGame();
                                    break;
                                }
                            } else {
                                // key sequences typed on the main menu
                                cheats: {
                                    int cheatKey;
                                    // lastHeldKey returns -1 when no key counts for this update,
                                    // and -1 leaves every sequence's progress as it is; any other
                                    // key that does not match resets that sequence to its start.
                                    if ((cheatKey = lastHeldKey()) == cheatModeCode[cheatModeCodeIndex]) {
                                        if (++cheatModeCodeIndex == cheatModeCode.length) {
                                            cheatModeCodeIndex = 0;
                                            cheatsEnabled = !cheatsEnabled;
                                            dialogActive = true;
                                            if (cheatsEnabled) {
                                                showText(getString(126));
                                                break cheats;
                                            }
                                            showText(getString(128));
                                            break cheats;
                                        }
                                    } else if (cheatKey != -1) {
                                        cheatModeCodeIndex = 0;
                                    }
                                    // The same key is tested against each sequence in turn, so one
                                    // key can advance several sequences at once. A sequence that
                                    // completes breaks out of the block, and the sequences below
                                    // it are not checked for that key.
                                    if (cheatKey == unlockCode[unlockCodeIndex]) {
                                        if (++unlockCodeIndex == unlockCode.length) {
                                            unlockCodeIndex = 0;
                                            freezeMode = true;
                                            transitionType = 2;
                                            showText(getString(127));
                                            break cheats;
                                        }
                                    } else if (cheatKey != -1) {
                                        unlockCodeIndex = 0;
                                    }
                                    if (cheatKey == secretModeCode[secretModeCodeIndex]) {
                                        if (++secretModeCodeIndex == secretModeCode.length) {
                                            secretModeCodeIndex = 0;
                                            // The completed secret sequence loads the menu steps
                                            // and enters bonus mode 36 only when Menu reports the
                                            // bonus available; otherwise it does nothing.
                                            if (Menu.isBonusAvailable()) {
                                                activeLoadSteps = menuLoadSteps;
                                                nextGameMode = 36;
                                                setState(4);
                                                playSound(18);
                                            }
                                        }
                                    } else if (cheatKey != -1) {
                                        secretModeCodeIndex = 0;
                                    }
                                }
                                // Menu input runs after the sequences, so a key that completes a
                                // sequence is still seen as menu input.
                                updateMenuInput();
                                int key = lastHeldKey();
                                // Quick play prepares a game load of level quickPlayLevel - 1 on
                                // every update; for example, a QPL value of 3 gives level 2. The
                                // forced transition below then starts it.
                                if (quickPlayLevel >= 0) {
                                    transitionType = 1;
                                    nextGameMode = 14;
                                    activeLoadSteps = gameLoadSteps;
                                    level = quickPlayLevel - 1;
                                }
                                if (isSelectKey(key)) {
                                    playSound(18);
                                    // Dispatch on the item id in the low 28 bits. Each branch
                                    // picks a transition type and, where needed, a target mode;
                                    // setting the target alone does not change mode.
                                    if ((menuEntries[selectedIndex] & 0xfffffff) == 82) {
                                        transitionType = 1;
                                        nextGameMode = 14;
                                        activeLoadSteps = gameLoadSteps;
                                        level = 0;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 83
                                            || (menuEntries[selectedIndex] & 0xfffffff) == 84
                                            || (menuEntries[selectedIndex] & 0xfffffff) == 85) {
                                        // Items 83 to 85 and item 86 lead to mode 35 and differ
                                        // only in alternateStart. Each sleeps 400 ms, waits for
                                        // audio, then sleeps 200 ms on the calling thread.
                                        alternateStart = false;
                                        try {
                                            Thread.sleep(400L);
                                            waitForAudio();
                                            Thread.sleep(200L);
                                        } catch (Exception ex) {}
                                        transitionType = 4;
                                        nextGameMode = 35;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 86) {
                                        alternateStart = true;
                                        try {
                                            Thread.sleep(400L);
                                            waitForAudio();
                                            Thread.sleep(200L);
                                        } catch (Exception ex) {}
                                        transitionType = 4;
                                        nextGameMode = 35;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 89) {
                                        transitionType = 4;
                                        nextGameMode = 8;
                                        menuSelections[2] = 0;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 90) {
                                        transitionType = 4;
                                        nextGameMode = 30;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 105) {
                                        transitionType = 4;
                                        nextGameMode = 15;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 62) {
                                        transitionType = 4;
                                        nextGameMode = 21;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 121) {
                                        transitionType = 4;
                                        nextGameMode = 25;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 107) {
                                        transitionType = 2;
                                        showDialog(55, 0, true);
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 81) {
                                        newGame = true;
                                        startMode = 1;
                                        level = 0;
                                        transitionType = 4;
                                        nextGameMode = 24;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 131) {
                                        level = getContinueLevel();
                                        newGame = false;
                                        startMode = 2;
                                        transitionType = 4;
                                        nextGameMode = 24;
                                    }
                                    // Dialog transitions (type 2) go straight to phase 3; all
                                    // others wait in phase 2 with a 500 delay before phase 3 is
                                    // reached.
                                    if (transitionType == 2) {
                                        transitionPhase = 3;
                                    } else {
                                        transitionPhase = 2;
                                        transitionDelay = 500;
                                    }
                                } else if (key == 19 && isBackAllowed()) {
                                    playSound(18);
                                    transitionType = 2;
                                    showDialog(55, 0, true);
                                    transitionPhase = 3;
                                }
                            }
                            // updateTransition advances by frameDelta and reports when it is done.
                            // Quick play overrides that and forces phase 3, so startTransition
                            // runs with the game load prepared above on the same update.
                            boolean done = updateTransition(frameDelta);
                            if (quickPlayLevel >= 0) {
                                done = true;
                                transitionPhase = 3;
                            }
                            if (done) {
                                needsRedraw = true;
                                if (transitionPhase == 3) {
                                    startTransition(transitionType, nextGameMode, activeLoadSteps);
                                }
                            }
                            needsRedraw = true;
                        }
                        // Background 7 is drawn before the items, so the items appear on top of
                        // it.
                        if (message == 2 && (needsRedraw || forceRedraw)) {
                            drawMenuBackground(7);
                            drawMenuItems();
                            needsRedraw = false;
                        }
                        // An unanswered quit question gets its saved choice back on hide; hide and
                        // show both wait for audio.
                        if (message == 4) {
                            if (dialogId == 55 && !dialogAnswered) {
                                dialogChoice = savedDialogChoice;
                            }
                            waitForAudio();
                        }
                        if (message == 5) {
                            waitForAudio();
                        }
                        return;
                    }
                case 8:
                    {
                        // Options entry: reset item 108 is kept only after a story has started,
                        // and the sound and music items are swapped to their off labels when those
                        // options are off.
                        if (message == 0) {
                            setList(2, optionsMenuItems, 9);
                            if (!storyStarted) {
                                removeItem(108, true);
                            }
                            if (!soundEnabled) {
                                replaceItem(33, 34);
                            }
                            if (!musicEnabled) {
                                replaceItem(26, 27);
                            }
                            setSoftkeys(2, 0, false);
                            buildLayer(2, 2, 0, 3, 0, 3);
                            setMenuStyle(2, 0);
                            resetTimer();
                            fadeDirection = 1;
                            fadeTime = 0;
                            needsRedraw = true;
                        }
                        // Leave writes the settings, so toggles made here are stored only when the
                        // menu is left.
                        if (message == 3) {
                            saveSettings();
                            menuSelections[2] = selectedIndex;
                        }
                        if (message == 1) {
                            // Answer 1 to reset question 123 removes item 108, rebuilds the layer,
                            // clears progress, marks the intro as pending again, writes progress
                            // and then shows message 124.
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                fadeTime = 0;
                                fadeDirection = 1;
                                // confirmed reset of the saved progress
                                if (dialogId == 123 && dialogChoice == 1) {
                                    removeItem(108, true);
                                    buildLayer(2, 2, 0, 3, 0, 3);
                                    setMenuStyle(2, 0);
                                    resetTimer();
                                    resetProgress();
                                    settingsChanged = false;
                                    introPending = true;
                                    introPlayed = false;
                                    outroPlayed = false;
                                    progressCounter = 0;
                                    writeProgress();
                                    showText(getString(124));
                                    dialogActive = true;
                                }
                            } else {
                                updateMenuInput();
                                int key;
                                // This menu plays no select sound for every item; branches that
                                // need one play it themselves.
                                if (isSelectKey(key = lastHeldKey())) {
                                    if ((menuEntries[selectedIndex] & 0xfffffff) == 108) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (Exception ex) {}
                                        playSound(18);
                                        transitionType = 2;
                                        showDialog(123, 0, true);
                                        transitionPhase = 3;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 24) {
                                        transitionType = 4;
                                        nextGameMode = 10;
                                        optionsSubMode = 1;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 24) {
                                        transitionType = 4;
                                        nextGameMode = 13;
                                        optionsSubMode = 1;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 33) {
                                        replaceItem(33, 34);
                                        soundEnabled = false;
                                        settingsChanged = true;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 34) {
                                        replaceItem(34, 33);
                                        soundEnabled = true;
                                        waitForAudio();
                                        try {
                                            Thread.sleep(100L);
                                        } catch (Exception ex) {}
                                        playSound(18);
                                        settingsChanged = true;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 26) {
                                        replaceItem(26, 27);
                                        stopMusic(0);
                                        musicEnabled = false;
                                        settingsChanged = true;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 27) {
                                        replaceItem(27, 26);
                                        musicEnabled = true;
                                        settingsChanged = true;
                                        playMusic(1, false);
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 90) {
                                        transitionType = 4;
                                        nextGameMode = 30;
                                        transitionPhase = 2;
                                        transitionDelay = 500;
                                        playSound(18);
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 109) {
                                        transitionType = 4;
                                        nextGameMode = 10;
                                        optionsSubMode = 2;
                                    }
                                } else if (key == 19 && isBackAllowed()) {
                                    transitionPhase = 2;
                                    transitionDelay = 500;
                                    transitionType = 4;
                                    nextGameMode = 6;
                                    playSound(17);
                                }
                            }
                            if (updateTransition(frameDelta)) {
                                needsRedraw = true;
                                if (transitionPhase == 3) {
                                    startTransition(transitionType, nextGameMode, activeLoadSteps);
                                }
                            }
                            needsRedraw = true;
                        }
                        if (message == 2 && (needsRedraw || forceRedraw)) {
                            // While a dialog or message is up, nothing is drawn here, yet
                            // needsRedraw is still cleared.
                            if (!dialogActive) {
                                drawBackground(1, 0, 0, 0);
                                drawPanel(levelTiles[1][1]);
                                drawTitle(getString(89), 1, 2, 0, 0);
                                drawMenuItems();
                            }
                            needsRedraw = false;
                        }
                        // An unanswered reset question gets its saved choice back on hide.
                        if (message == 4 && dialogId == 123 && !dialogAnswered) {
                            dialogChoice = savedDialogChoice;
                        }
                        return;
                    }
                case 11:
                    {
                        // Pause menu entry waits for audio first. With a support URL the cursor
                        // moves from item 0 to 1; without one, or when it is "0", item 137 is
                        // removed.
                        if (message == 0) {
                            waitForAudio();
                            setList(3, pauseMenuItems, 9);
                            if (supportUrl != null && !supportUrl.equals("0")) {
                                selectedIndex = selectedIndex == 0 ? 1 : selectedIndex;
                            } else {
                                removeItem(137, true);
                            }
                            setSoftkeys(2, 0, false);
                            buildLayer(3, 9, 0, 3, 0, 3);
                            setMenuStyle(9, 0);
                            resetTimer();
                            fadeDirection = 1;
                            fadeTime = 0;
                            needsRedraw = true;
                        }
                        if (message == 3) {
                            menuSelections[3] = selectedIndex;
                        }
                        if (message == 1) {
                            // The select sound plays when animFrame is 3 after coming in from play
                            // or the tutorial.
                            if (animFrame == 3 && (previousGameMode == 14 || previousGameMode == 18)) {
                                playSound(18);
                            }
                            // Answer 1 to question 135 loads the menu steps and returns to mode 6,
                            // and answer 1 to question 55 quits. Other answers leave the pause
                            // menu open.
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                fadeTime = 0;
                                fadeDirection = 1;
                                if (dialogId == 135 && dialogChoice == 1) {
                                    activeLoadSteps = menuLoadSteps;
                                    nextGameMode = 6;
                                    setState(4);
                                    break;
                                }
                                if (dialogId == 55 && dialogChoice == 1) {
                                    quitGame();
                                    break;
                                }
                            } else {
                                updateMenuInput();
                                int key;
                                if (isSelectKey(key = lastHeldKey())) {
                                    playSound(18);
                                    // Item 132 resumes play in mode 14. The others go to options
                                    // (12), modes 28, 30, 34 or 26, or open questions 135 and 55,
                                    // which also reset the cursor and scroll.
                                    if ((menuEntries[selectedIndex] & 0xfffffff) == 132) {
                                        transitionType = 4;
                                        nextGameMode = 14;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 137) {
                                        try {
                                            if (supportUrl != null) {
                                                String url = supportUrl;
                                                openUrlPending = true;
                                                urlToOpen = url;
                                                new Thread(new RepaintTimer()).start();
                                            }
                                        } catch (Exception ex) {}
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 89) {
                                        transitionType = 4;
                                        nextGameMode = 12;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 157) {
                                        transitionType = 4;
                                        nextGameMode = 28;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 90) {
                                        transitionType = 4;
                                        nextGameMode = 30;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 140) {
                                        transitionType = 4;
                                        nextGameMode = 34;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 80) {
                                        transitionType = 2;
                                        showDialog(135, 0, true);
                                        selectedIndex = 0;
                                        scrollOffset = 0;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 107) {
                                        transitionType = 2;
                                        showDialog(55, 0, true);
                                        selectedIndex = 0;
                                        scrollOffset = 0;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) == 153) {
                                        transitionType = 4;
                                        nextGameMode = 26;
                                    }
                                    if (transitionType == 2) {
                                        transitionPhase = 3;
                                    } else if ((menuEntries[selectedIndex] & 0xfffffff) != 137) {
                                        transitionPhase = 2;
                                        transitionDelay = 500;
                                    }
                                } else if (key == 19 && isBackAllowed()) {
                                    transitionType = 4;
                                    if (tutorialActive) {
                                        nextGameMode = 18;
                                    } else {
                                        nextGameMode = 14;
                                    }
                                    playSound(17);
                                    transitionPhase = 2;
                                    transitionDelay = 500;
                                }
                                // Here the transition advances only on updates with no answered
                                // dialog, unlike the other menus, which advance it every update.
                                if (updateTransition(frameDelta)) {
                                    needsRedraw = true;
                                    if (transitionPhase == 3) {
                                        startTransition(transitionType, nextGameMode, activeLoadSteps);
                                    }
                                }
                            }
                        }
                        // The paused game is painted as the background, then, unless a dialog or
                        // blackout is active, a translucent fill, the panel, title 129, two panel
                        // items and the list go on top. Blackout paints solid instead, and the
                        // overlay is drawn last in every case.
                        if (message == 2 && (needsRedraw || forceRedraw)) {
                            Unit.selectLayer(0);
                            paintGame();
                            if (!dialogActive && !blackout) {
                                Unit.fillTranslucentRect(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT, -1560281088);
                                drawPanel(levelTiles[1][1]);
                                drawTitle(getString(129), 1, 2, 0, 0);
                                drawPanelItem(levelTiles[1][3]);
                                drawPanelItem(levelTiles[1][4]);
                                drawMenuItems();
                            }
                            if (blackout) {
                                setColor(-16777216);
                                fillRect(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                            }
                            drawOverlay();
                            needsRedraw = false;
                        }
                        // Hide restores the choice for any unanswered pause question (135, 136 or
                        // 55) and sends the cursor back to the top.
                        if (message == 4) {
                            if ((dialogId == 135 || dialogId == 136 || dialogId == 55) && !dialogAnswered) {
                                dialogChoice = savedDialogChoice;
                            }
                            selectedIndex = 0;
                            scrollOffset = 0;
                        }
                        if (message == 3) {
                            needsRedraw = false;
                        }
                        return;
                    }
                case 12:
                    {
                        // In-game options always remove reset item 108, so progress cannot be
                        // reset from within a game.
                        if (message == 0) {
                            setList(2, optionsMenuItems, 9);
                            removeItem(108, true);
                            if (!soundEnabled) {
                                replaceItem(33, 34);
                            }
                            if (!musicEnabled) {
                                replaceItem(26, 27);
                            }
                            setSoftkeys(2, 0, false);
                            buildLayer(2, 2, 0, 3, 0, 3);
                            setMenuStyle(2, 0);
                            resetTimer();
                            fadeDirection = 1;
                            fadeTime = 0;
                            needsRedraw = true;
                        }
                        if (message == 3) {
                            saveSettings();
                            menuSelections[2] = selectedIndex;
                        }
                        if (message == 1) {
                            updateMenuInput();
                            int key;
                            if (isSelectKey(key = lastHeldKey())) {
                                if ((menuEntries[selectedIndex] & 0xfffffff) == 24) {
                                    transitionType = 4;
                                    nextGameMode = 13;
                                    optionsSubMode = 1;
                                } else if ((menuEntries[selectedIndex] & 0xfffffff) == 33) {
                                    replaceItem(33, 34);
                                    soundEnabled = false;
                                    settingsChanged = true;
                                } else if ((menuEntries[selectedIndex] & 0xfffffff) == 34) {
                                    replaceItem(34, 33);
                                    soundEnabled = true;
                                    waitForAudio();
                                    try {
                                        Thread.sleep(100L);
                                    } catch (Exception ex) {}
                                    playSound(18);
                                    settingsChanged = true;
                                } else if ((menuEntries[selectedIndex] & 0xfffffff) == 26) {
                                    replaceItem(26, 27);
                                    stopMusic(0);
                                    musicEnabled = false;
                                    settingsChanged = true;
                                } else if ((menuEntries[selectedIndex] & 0xfffffff) == 27) {
                                    replaceItem(27, 26);
                                    musicEnabled = true;
                                    stopMusic(0);
                                    playMusic(8, false);
                                    settingsChanged = true;
                                } else if ((menuEntries[selectedIndex] & 0xfffffff) == 90) {
                                    transitionType = 4;
                                    nextGameMode = 30;
                                    transitionPhase = 2;
                                    transitionDelay = 500;
                                    playSound(18);
                                } else if ((menuEntries[selectedIndex] & 0xfffffff) == 109) {
                                    transitionType = 4;
                                    nextGameMode = 13;
                                    optionsSubMode = 2;
                                }
                                needsRedraw = true;
                            } else if (key == 19 && isBackAllowed()) {
                                transitionType = 4;
                                nextGameMode = 11;
                                playSound(17);
                                transitionPhase = 2;
                                transitionDelay = 500;
                            }
                            if (updateTransition(frameDelta)) {
                                needsRedraw = true;
                                if (transitionPhase == 3) {
                                    startTransition(transitionType, nextGameMode, activeLoadSteps);
                                }
                            }
                        }
                        // This paint runs on every requested redraw and does not clear needsRedraw
                        // itself.
                        if (message == 2 && (needsRedraw || forceRedraw)) {
                            Unit.selectLayer(0);
                            paintGame();
                            Unit.fillTranslucentRect(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT, -1560281088);
                            drawPanel(levelTiles[1][1]);
                            drawTitle(getString(89), 1, 2, 0, 0);
                            drawMenuItems();
                            drawOverlay();
                        }
                        return;
                    }
                case 14:
                    {
                        // Softkey 5 is offered only while frozen and the sound player is active.
                        if (message == 0) {
                            if (frozen && SoundPlayer.isActive()) {
                                setSoftkeys(5, -2, false);
                            } else {
                                setSoftkeys(-1, -2, false);
                            }
                            activeLoadSteps = null;
                            // Entering from loading clears the run statistics and saves. A record
                            // counts only when it is present, at least 124 bytes long and starts
                            // with 1; the level's byte is then copied from offset 96. For example,
                            // level 2 with variant 1 copies record[101] into saveData[5].
                            if (previousGameMode == 4) {
                                playTime = 0;
                                hits = 0;
                                deaths = 0;
                                collectedCount = 0;
                                saveProgress();
                                byte[] record;
                                byte savedValue;
                                if ((record = readRecordStore("IronMan3_v")) != null && record.length >= 124 && record[0] == 1) {
                                    saveData[(level << 1) + gameVariant] = record[96 + (level << 1) + gameVariant];
                                    savedValue = saveData[(level << 1) + gameVariant];
                                } else {
                                    // Without a usable record the save data is reset and the
                                    // variant goes back to 0, so the unlocked level becomes 0.
                                    resetSaveData();
                                    gameVariant = 0;
                                    savedValue = 0;
                                }
                                unlockedLevel = savedValue;
                            }
                            needsRedraw = false;
                        }
                        if (message == 1) {
                            // Unit.beginFrame runs before input and updates on every play update.
                            Unit.beginFrame();
                            int key = lastHeldKey();
                            // key sequences typed during play while cheats are enabled
                            cheats: {
                                // The play sequences only advance while cheats are enabled. With
                                // cheats off the test is false, so any key other than -1 keeps
                                // every index at 0.
                                if (cheatsEnabled && key == freezeCode[freezeCodeIndex]) {
                                    if (++freezeCodeIndex == freezeCode.length) {
                                        freezeCodeIndex = 0;
                                        freezeMode = !freezeMode;
                                        dialogActive = true;
                                        if (freezeMode) {
                                            showText(getString(127));
                                            break cheats;
                                        }
                                        showText(getString(128));
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    freezeCodeIndex = 0;
                                }
                                if (cheatsEnabled && key == unlockCode[unlockCodeIndex]) {
                                    if (++unlockCodeIndex == unlockCode.length) {
                                        unlockCodeIndex = 0;
                                        // The unlock sequence toggles a flag bit on the player and
                                        // shows message 128 when it is cleared and 127 when it is
                                        // set.
                                        if (Unit.player.hasFlag(67108864)) {
                                            Unit.player.clearFlag(67108864);
                                            showText(getString(128));
                                            dialogActive = true;
                                            break cheats;
                                        }
                                        Unit.player.setFlag(67108864);
                                        showText(getString(127));
                                        dialogActive = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    unlockCodeIndex = 0;
                                }
                                // The unlock-all sequence sets level and suit unlocks to 7 and
                                // energy to 1020, with no message.
                                if (cheatsEnabled && key == unlockAllCode[unlockAllCodeIndex]) {
                                    if (++unlockAllCodeIndex == unlockAllCode.length) {
                                        unlockAllCodeIndex = 0;
                                        unlockedLevel = 7;
                                        unlockedSuits = 7;
                                        Unit.player.setEnergy(1020);
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    unlockAllCodeIndex = 0;
                                }
                                if (cheatsEnabled && key == debugInfoCode[debugInfoCodeIndex]) {
                                    if (++debugInfoCodeIndex == debugInfoCode.length) {
                                        debugInfoCodeIndex = 0;
                                        showDebugInfo = !showDebugInfo;
                                    }
                                } else if (key != -1) {
                                    debugInfoCodeIndex = 0;
                                }
                            }
                            Unit.frameCount++;
                            // With freezeMode on, only the paused unit update runs; scripts, game
                            // animation and the effect timer do not move.
                            if (freezeMode) {
                                Unit.selectLayer(0);
                                Unit.updatePaused();
                            } else {
                                frozen = false;
                                // The value SoundPlayer.update returns decides the frame: while it
                                // is true the game is only rendered, and while it is false every
                                // unit updates.
                                scriptRunning = SoundPlayer.update();
                                if (scriptRunning) {
                                    Unit.selectLayer(0);
                                    renderGame();
                                } else {
                                    Unit.updateAll();
                                }
                                gameAnimation.update(frameDelta);
                                if (effectTimer > 0) {
                                    effectTimer -= frameDelta;
                                }
                            }
                            // In the freeze branch frozen keeps its last value, so scriptDelay and
                            // playTime advance only if it is false.
                            if (!frozen) {
                                // The countdown fires once as it crosses zero. With scriptDelay 30
                                // and frameDelta 20 it goes to 10, then to -10 and starts script
                                // scriptId; from then on the first test fails.
                                if (scriptDelay > 0 && (scriptDelay -= frameDelta) <= 0) {
                                    SoundPlayer.start(scriptId, 0, false);
                                }
                                playTime += frameDelta;
                            }
                            updateEffects();
                            // The flash runs while flashTimer is zero or more. At frameDelta 100
                            // from 0 it reaches 600 on the sixth update, which is above 500, and
                            // stops at -1.
                            if (flashTimer >= 0 && (flashTimer += frameDelta) > 500) {
                                flashTimer = -1;
                            }
                            updateCamera();
                            checkOverlayTriggers();
                            if (levelEnding) {
                                levelEndTimer += frameDelta;
                            }
                            // The timer must pass 200 before the end sound is chosen and
                            // finishLevel runs. At frameDelta 50 that takes five updates after
                            // levelEnding is set.
                            if (levelEndTimer > 200) {
                                if (levelResult >= 1) {
                                    playSound(32);
                                } else if (endReason == 6) {
                                    playSound(31);
                                } else {
                                    playSound(22);
                                }
                                finishLevel();
                            }
                            // && binds tighter than ||, so key 18 always opens the pause menu,
                            // while forceRedraw opens it only when pauseShown is clear.
                            if (lastHeldKey() == 18 || forceRedraw && !pauseShown) {
                                pauseShown = true;
                                setState(11);
                            }
                        }
                        if (message == 2) {
                            // Read as (from loading and animFrame at most 1) or blackout: the
                            // first frames after loading are painted solid, and a blackout paints
                            // solid once and clears itself.
                            if (previousGameMode == 4 && animFrame <= 1 || blackout) {
                                blackout = false;
                                setColor(-16777216);
                                fillRect(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                            } else {
                                paintGame();
                            }
                        }
                        if (message == 4) {
                            pauseShown = false;
                        }
                        if (message == 5) {
                            pauseShown = true;
                        }
                        return;
                    }
                case 15:
                    {
                        // Event 1 is raised only when credits follow the main menu or mode 31 and
                        // no event is already pending.
                        if (message == 0) {
                            if ((previousGameMode == 6 || previousGameMode == 31) && !eventPending) {
                                pendingEvent = 1;
                                eventPending = true;
                            }
                            if (previousGameMode == 31) {
                                setSoftkeys(-1, 4, false);
                            } else {
                                setSoftkeys(2, -1, false);
                            }
                            // String 147 is formatted with the MIDlet-Version property and wrapped
                            // 20 pixels narrower than the screen with font 102; scrolling starts
                            // 32 pixels above the bottom.
                            creditsText = getString(147);
                            creditsText = formatString(creditsText, midlet.getAppProperty("MIDlet-Version"));
                            creditsLayout = sprites[102].wrapText(creditsText, getScreenWidth() - 20, 0);
                            scrollY = getScreenHeight() - 32;
                        }
                        if (message == 1) {
                            int key = lastHeldKey();
                            int moveSpeed = 2;
                            // Select acts only when credits were reached from mode 31 and
                            // animFrame is above 2. It then loads the menu steps and goes to bonus
                            // mode 36 or the main menu, depending on Menu.isBonusAvailable.
                            if (isSelectKey(key) && animFrame > 2) {
                                if (previousGameMode == 31) {
                                    if (Menu.isBonusAvailable()) {
                                        activeLoadSteps = menuLoadSteps;
                                        nextGameMode = 36;
                                        setState(4);
                                        playSound(18);
                                    } else {
                                        activeLoadSteps = menuLoadSteps;
                                        nextGameMode = 6;
                                        setState(4);
                                        playSound(18);
                                    }
                                }
                            } else if (key == 19) {
                                if (previousGameMode != 31) {
                                    setState(6);
                                    playSound(17);
                                }
                            } else if (isKeyDown(2) || isKeyDown(14)) {
                                moveSpeed = 4;
                            }
                            if (isKeyPressed(2) || isKeyPressed(14)) {
                                playSound(23);
                            }
                            // The wrapped height comes from the first element of the layout plus
                            // one, which the tutorial code also reads as the line count. With
                            // textHeight 400, scrollY steps from -399 to -401 and the next update
                            // restarts it at 260.
                            int textHeight = sprites[102].getTextHeight(creditsLayout[0] + 1);
                            // scroll the credits up and restart them from the bottom
                            if (scrollY > -textHeight) {
                                scrollY -= moveSpeed;
                            } else {
                                scrollY = 260;
                            }
                        }
                        if (message == 2) {
                            setColor(0);
                            fillRect(0, 0, getScreenWidth(), getScreenHeight());
                            sprites[102].drawString(screenGraphics, getString(105), ScreenSize.WIDTH >> 1, 30, 3);
                            // The text is clipped to the band from y 50 to 30 pixels above the
                            // bottom, and the gradients drawn after it cover its top and bottom
                            // edges.
                            setClip(0, 50, ScreenSize.WIDTH, ScreenSize.HEIGHT - 80);
                            sprites[102].drawWrapped(screenGraphics, creditsText, creditsLayout, ScreenSize.WIDTH >> 1, scrollY, 0, 999, 17);
                            fillGradient(0, 20, getScreenWidth(), 70, 0, -16777216, 16);
                            fillGradient(0, 250, getScreenWidth(), 70, -16777216, 0, 16);
                            setColor(-1);
                            setClip(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                            drawRing(getScreenWidth() >> 1, getScreenHeight() - 10, 1, 5);
                        }
                        // Credits reached from mode 31 raise event 5 when left.
                        if (message == 3 && previousGameMode == 31) {
                            pendingEvent = 5;
                            eventPending = true;
                        }
                        return;
                    }
                case 17:
                    {
                        // Error screen: leaving clears errorMessage, and any key read through
                        // readErrorKey returns to the mode the error interrupted.
                        if (message == 3) {
                            errorMessage = null;
                        }
                        if (message == 1) {
                            pollErrorInput();
                            if (readErrorKey() != -1) {
                                setState(previousGameMode);
                            }
                        }
                        if (message == 2) {
                            setColor(-16777216);
                            fillRect(0, 0, getScreenWidth(), getScreenHeight());
                            sprites[102].drawString(screenGraphics, "404 - An Exception is watching you", 120, 0, 17);
                        }
                        return;
                    }
                case 18:
                    {
                        // Softkey 5 is offered only while the sound player is active. The tutorial
                        // animation is built from sprite 25 on entry and dropped on leave.
                        if (message == 0) {
                            if (SoundPlayer.isActive()) {
                                setSoftkeys(5, -2, false);
                            } else {
                                setSoftkeys(-1, -2, false);
                            }
                            Unit.cooldown2 = 0;
                            tutorialActive = true;
                            tutorialAnimation = new Animation(sprites[25], 0, 0);
                        }
                        if (message == 3) {
                            tutorialCooldown = 0;
                            tutorialAnimation = null;
                        }
                        // Hide and show both set the cooldown to 10, and leave resets it to 0.
                        if (message == 4) {
                            tutorialCooldown = 10;
                        }
                        if (message == 5) {
                            tutorialCooldown = 10;
                        }
                        if (message == 1) {
                            // As in play, key 18, or forceRedraw while no pause is shown, opens
                            // the pause menu.
                            checkOverlayTriggers();
                            if (lastHeldKey() == 18 || forceRedraw && !pauseShown) {
                                pauseShown = true;
                                setState(11);
                            }
                            if (isKeyPressed(11) || isKeyPressed(5)) {
                                playSound(23);
                                short[] layout;
                                short lineCount;
                                int revealTarget;
                                // width of the three lines on show, or of the rest of the text
                                if ((lineCount = (layout = sprites[102].wrapText(tutorialTexts[tutorialPage], 200, -1))[0]) > tutorialLine[0] + 3) {
                                    if (tutorialLine[0] >= 3) {
                                        revealTarget = layout[(tutorialLine[0] + 3 - 1) * 3 + 1] - layout[(tutorialLine[0] - 1) * 3 + 1];
                                    } else {
                                        revealTarget = layout[(tutorialLine[0] + 3 - 1) * 3 + 1];
                                    }
                                } else if (tutorialLine[0] > 1) {
                                    revealTarget = layout[(lineCount - 1) * 3 + 1] - layout[(tutorialLine[0] - 1) * 3 + 1];
                                } else {
                                    revealTarget = layout[(lineCount - 1) * 3 + 1];
                                }
                                // first press shows the whole block, the next one moves on
                                if (tutorialLine[0] < lineCount - 3) {
                                    if (tutorialReveal[0] >= revealTarget) {
                                        tutorialLine[0] = tutorialLine[0] + 3;
                                        tutorialReveal[0] = 0;
                                    } else {
                                        tutorialReveal[0] = revealTarget;
                                    }
                                } else if (tutorialReveal[0] >= revealTarget) {
                                    tutorialPage++;
                                    tutorialLine[0] = 0;
                                    tutorialReveal[0] = 0;
                                } else {
                                    tutorialReveal[0] = revealTarget;
                                }
                                clearInput();
                            }
                            // Key 19 while the sound player is active skips every remaining page,
                            // asks the sound player to stop and returns to play at once. The break
                            // skips the camera and render steps for this update.
                            if (isKeyPressed(19) && SoundPlayer.isActive()) {
                                tutorialPage = tutorialPageCount;
                                if (SoundPlayer.isActive()) {
                                    SoundPlayer.pendingStop = true;
                                }
                                tutorialActive = false;
                                setState(14);
                                clearInput();
                                break;
                            }
                            tutorialAnimation.update(frameDelta);
                            updateCamera();
                            // Reaching the page count ends the tutorial; the game keeps rendering
                            // underneath on every update.
                            if (tutorialPage == tutorialPageCount) {
                                tutorialActive = false;
                                setState(14);
                            }
                            Unit.selectLayer(0);
                            renderGame();
                        }
                        if (message == 2) {
                            Unit.selectLayer(0);
                            // The paint computes the same reveal target as the update path and
                            // raises tutorialReveal by one per paint, so a press that sets it to
                            // the target just ends the reveal early.
                            tutorialTextVisible = true;
                            paintGame();
                            if (tutorialPage != tutorialPageCount) {
                                tutorialTextVisible = true;
                                Graphics graphics = screenGraphics;
                                Sprite font;
                                (font = sprites[102]).setFont(3);
                                int layoutType = tutorialLayouts[tutorialPage];
                                String text;
                                if ((text = tutorialTexts[tutorialPage]) != null) {
                                    // Layout types above 5 are treated as 0. Types 2, 3 and 5 put
                                    // the text box low (text at y 173), types 0, 1 and 4 put it
                                    // high (y 40), and only types below 4 draw a title.
                                    if (layoutType > 5) {
                                        layoutType = 0;
                                    }
                                    short[] layout;
                                    short lineCount;
                                    int revealTarget;
                                    if ((lineCount = (layout = font.wrapText(text, 200, -1))[0]) > tutorialLine[0] + 3) {
                                        if (tutorialLine[0] >= 3) {
                                            revealTarget = layout[(tutorialLine[0] + 3 - 1) * 3 + 1] - layout[(tutorialLine[0] - 1) * 3 + 1];
                                        } else {
                                            revealTarget = layout[(tutorialLine[0] + 3 - 1) * 3 + 1];
                                        }
                                    } else if (tutorialLine[0] > 1) {
                                        revealTarget = layout[(lineCount - 1) * 3 + 1] - layout[(tutorialLine[0] - 1) * 3 + 1];
                                    } else {
                                        revealTarget = layout[(lineCount - 1) * 3 + 1];
                                    }
                                    // reveal the text one step per frame
                                    if (tutorialReveal[0] < revealTarget) {
                                        tutorialReveal[0]++;
                                    }
                                    int titleIndex = tutorialTitleIndex[tutorialPage];
                                    int textY;
                                    int arrowY;
                                    if (layoutType >= 2 && layoutType != 4) {
                                        textY = 173;
                                        arrowY = 278;
                                        sprites[10].drawAnimationFrame(screenGraphics, 2, 0, 3, 158, 0);
                                        Unit.fillTranslucentRect(10, 170, 218, 79, -1400583188);
                                    } else {
                                        textY = 40;
                                        arrowY = 120;
                                        sprites[10].drawAnimationFrame(screenGraphics, 2, 0, 3, 9, 0);
                                        Unit.fillTranslucentRect(10, 21, 218, 79, -1400583188);
                                    }
                                    if (gameMode == 18) {
                                        sprites[10].drawAnimationFrame(screenGraphics, 16, animFrame % sprites[10].getFrameCount(16), 200, arrowY, 0);
                                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                            sprites[102].drawFrame(screenGraphics, 7, 217, arrowY - 12, 0);
                                        }
                                    }
                                    // Three lines are drawn from tutorialLine[0], cut off by the
                                    // reveal amount. Font 1 is used for the title and the earlier
                                    // font is put back afterwards.
                                    font.drawWrappedPartial(graphics, text, layout, 20, textY, tutorialLine[0], 3, 20, tutorialReveal[0]);
                                    font.endDraw();
                                    font.resetState();
                                    int previousFont = font.getFont();
                                    font.setFont(1);
                                    if (layoutType < 4) {
                                        font.drawString(screenGraphics, getString(tutorialTitleIds[titleIndex]), 20, 24, 20);
                                    }
                                    font.setFont(previousFont);
                                }
                            } else {
                                tutorialTextVisible = false;
                            }
                        }
                        if (message == 4) {
                            pauseShown = false;
                        }
                        if (message == 5) {
                            pauseShown = true;
                        }
                        return;
                    }
                case 19:
                    {
                        // The game is paused and question 136 opened, with music track 0
                        // restarted.
                        if (message == 0) {
                            pauseGame();
                            showDialog(136, 1, true);
                            transitionType = 2;
                            stopMusic(0);
                            playMusic(0, false);
                            Unit.cooldown2 = 0;
                        }
                        if (message == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                // Any answer other than 1 to question 136 loads the menu steps and
                                // returns to the main menu; answer 1 restarts the level. The world
                                // is still updated on every update with updateWorld(true).
                                if (dialogId != 136 || dialogChoice != 1) {
                                    activeLoadSteps = menuLoadSteps;
                                    nextGameMode = 6;
                                    setState(4);
                                    break;
                                }
                                restartLevel();
                            }
                            updateWorld(true);
                        }
                        // While blackout is set, this paint draws nothing.
                        if (message == 2 && (needsRedraw || forceRedraw) && !blackout) {
                            Unit.selectLayer(0);
                            paintGame();
                        }
                        // Hide restores the choice for an unanswered question 136 and clears
                        // pauseShown.
                        if (message == 4) {
                            pauseShown = false;
                            if (dialogId == 136 && !dialogAnswered) {
                                dialogChoice = savedDialogChoice;
                            }
                        }
                        if (message == 5) {
                            pauseShown = true;
                        }
                        return;
                    }
                case 21:
                    handleState21(message);
                    return;
                case 22:
                    {
                        if (message == 0) {
                            initPrompt();
                        }
                        int key;
                        // The prompt ends when the held key is 6 + promptKey (promptKey 3 needs
                        // key 9), or when promptKey is 5 and key 5 is held, or when promptKey is
                        // 16 and key 16 is pressed.
                        if (message == 1 && ((key = lastHeldKey()) == 6 + promptKey || promptKey == 5 && key == 5 || promptKey == 16 && isKeyPressed(16))) {
                            setState(14);
                        }
                        if (message == 2) {
                            Unit.selectLayer(0);
                            paintGame();
                            drawPrompt();
                        }
                        // Leaving clears the prompt key and id to -1.
                        if (message == 3) {
                            promptKey = -1;
                            promptId = -1;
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
                    handleState36(message);
                    return;
                // A mode without a case gets here, and the message has no effect.
                default:
                    {
                        new StringBuffer().append("State [").append(gameMode).append("] is undefined. Message sent was: ")
                                .append(message).toString();
                        break;
                    }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
