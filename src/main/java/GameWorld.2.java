/*
 * Runs the game's screen state machine from one handler that switches on the static screenState.
 * For each event it sets a screen up, reads keys and advances it, paints it, or releases its
 * resources. The screens cover the boot logos, the sound prompt, the loading bar, the title, the
 * main, level, records, options and pause menus, a scrolling text screen and the in-game
 * transitions. Most screens leave by writing pendingCommand and pendingAction and then calling
 * processPendingCommand, or by calling changeState directly. All state lives in static fields, so
 * values such as cursorIndex2, cameraOffset, menuLayout and savedCursors carry over from one
 * screen into the next.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field except needsRedraw is static, so the screen logic reads and writes class-wide state
 * that stays in place between screens and between events.
 */
public final class GameWorld extends ByteIO implements GameFlags, ScreenLayout, ActionTable, MenuConstants, Layout, Renderable, Navigable {

    /**
     * Checked by two screens: the main menu calls navigate(0) on entry when this is 4, and state
     * 27 chooses its message set when it is 32.
     */
    private static int gameMode;

    /**
     * Selects the branch in handleStateEvent; the cheatSeqC check in state 17 does not fire while
     * this is 6.
     */
    public static int screenState;

    private static boolean pausedFlag;

    private static int animStep;

    private static int animFrame;

    /**
     * Set back to -1, together with lastTouch, when state 27 advances to the next stage.
     */
    private static int lastKey = -1;

    private static int lastTouch = -1;

    /**
     * Cleared by the next-stage branch of state 27.
     */
    private static boolean musicOnFlag = false;

    /**
     * Becomes menuLayout when the boot logo screen (state 2) starts.
     */
    private static int[] startupCodes = { 30, 1, 31, 32, 0 };

    /**
     * Becomes menuLayout when state 2 ends with both hasSavedGame and exitRequested set, just
     * before the switch to state 4.
     */
    private static int[] menuCodes = { 52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34 };

    /**
     * Marks a fresh stage load: state 4 restores row 0 of the animation frames, draws the stage
     * name and a tip, and once exitRequested is set waits for key 5 or 11.
     */
    private static int[] commandCodesA = { 46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41,
            40, 0, 55, 9, 53, 0, 42 };

    /**
     * Installed before the pause menu or the end-of-stage dialog returns to state 4. With this
     * layout state 4 draws only the bar, never the stage title.
     */
    private static int[] commandCodesB = { 24, 22, 21, 20, 23, 25, 52, 6, 140, 0, 55 };

    /**
     * State 4 handles this the same as commandCodesA for the title, the tip and the wait for a
     * key, and it also skips flushPending while loading.
     */
    private static int[] commandCodesC = { 24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7,
            43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42 };

    /**
     * Indexed by cameraOffset in state 30; an entry other than 2 makes state 30 call
     * Unit.initFromData before returning to state 20. All seven entries here are 2.
     */
    static final int[] slotModes = { 2, 2, 2, 2, 2, 2, 2 };

    /**
     * Set to null, with cachedSaveData, each time the main menu (state 6) is entered.
     */
    public static byte[] cachedSaveBytes;

    private static byte[] cachedSaveData;

    /**
     * State 4 compares this with commandCodesA and commandCodesC by reference, so it must hold one
     * of those arrays itself for the title and wait logic to run.
     */
    private static int[] menuLayout;

    /**
     * Paired with pendingCommand 4 or 1 and read by processPendingCommand. State 14 checks for 17
     * on exit, and state 34 does the same, to clear isHardMode.
     */
    private static int pendingAction;

    /**
     * In state 4 this is the loading progress, mapped to a bar frame through progressMax. State 21
     * reuses it as the scroll position, which starts at 30 + listStep.
     */
    private static int progress;

    /**
     * Divisor for the bar frame in state 4, so it must not be zero when state 4 paints.
     */
    private static int progressMax;

    /**
     * Together with exitRequested, stops state 2 from running script steps and sends it to state 4
     * once animFrame reaches 8000.
     */
    private static boolean hasSavedGame;

    /**
     * While false, state 4 runs the load script on each update. Once true, state 4 waits for key 5
     * or 11, and state 2 stops stepping the script.
     */
    private static boolean exitRequested;

    private static boolean loadFlag;

    private static Animation currentScene;

    /**
     * Shared index with several uses: the stage whose name state 4 draws, the records page in
     * state 9 (-1 for the summary, 0 to 6 for a page), the starting stage chosen in states 6 and
     * 7, and the slotModes index in state 30.
     */
    public static int cameraOffset;

    /**
     * Indexed by difficulty row. State 7 zeroes the chosen entry on a confirmed restart, and it
     * queues action 10 directly when cameraOffset is below 0 and the entry is above zero.
     */
    private static int[] itemCounts;

    /**
     * Highest row index of levelMenuItems that state 7 keeps; rows past it are removed. Set back
     * to 0 by the reset answer in state 14.
     */
    private static int levelsUnlocked;

    /**
     * Allocated with 78 entries in state 1, the same size as fontSet and scriptBytes.
     */
    private static byte[] slotFlags;

    private static short[] scriptBytes;

    private static byte[] inventoryFlags;

    /**
     * Set to -1 by state 1.
     */
    private static int activeStreamIndex;

    /**
     * State 1 allocates 24 slots, the same size as paletteIndices and inventoryFlags.
     */
    static ByteArrayInputStream[] soundStreams;

    public static int[] paletteIndices;

    /**
     * Rows of the level select menu (state 7); its length bounds the unlock loop.
     */
    private static int[] levelMenuItems;

    /**
     * Text ids for loading tips; state 4 picks one entry with randomInt(0, length).
     */
    private static int[] menuItemIds;

    /**
     * Rows of the main menu, installed by state 6.
     */
    private static int[] pageItemIds;

    /**
     * Rows installed by state 34.
     */
    private static int[] creditsItemIds;

    /**
     * Rows installed by state 8.
     */
    private static int[] menuIds3;

    /**
     * Rows of the pause menu, installed by state 17.
     */
    private static int[] bootIds;

    /**
     * Rows installed by state 16.
     */
    private static int[] menuIds5;

    /**
     * Rows installed by state 14.
     */
    private static int[] extrasItemIds;

    /**
     * Its first entry becomes bankIndex in state 1, so it needs at least one entry.
     */
    private static int[] bankValues;

    /**
     * Remembered cursor rows, one slot per menu. Some screens store cursorIndex2 in their slot on
     * exit; others zero another menu's slot before queuing it, so that menu opens at the top.
     */
    private static int[] savedCursors;

    /**
     * Item ids of the current menu rows. State 6 searches it for id 46 to place the cursor.
     */
    private static int[] itemRows;

    /**
     * One word per row of the current menu. Its low 28 bits hold the item id that each menu's
     * selection branch compares, and state 7 tests bit 31 of row 1.
     */
    private static int[] itemFlags2;

    /**
     * Selected row of the current menu. State 9 uses it as the first row shown in its summary
     * list, and state 7 copies it into Unit.difficulty.
     */
    private static int cursorIndex2;

    private static int menuTop;

    private static int menuBottom;

    private static int menuStep;

    /**
     * Command kind read by processPendingCommand. The menus pair 4 with a pendingAction, 2 with
     * showPrompt, showText or showMessage, and 1 with pendingAction 20 and a load layout. State 7
     * ignores a selection while this is 1.
     */
    private static int pendingCommand;

    /**
     * Extra repaint trigger. When set, several menus skip the overlay and title and redraw only
     * their rows.
     */
    private static boolean needsRedraw2;

    /**
     * While true, the menus draw no rows; prompts and reset texts set it, and answers clear it in
     * states 7, 14 and 17.
     */
    private static boolean dialogOpen;

    /**
     * Set when a prompt has been answered. The next update clears it and reads keyCode and
     * pendingKey, skipping the menu's key handling for that update.
     */
    private static boolean actionPending;

    /**
     * Id of the prompt just answered; the checks here match the ids passed to showPrompt, for
     * example 21, 59 and 67.
     */
    private static int keyCode;

    /**
     * Option chosen in the answered prompt. Value 1 is the accepting answer in every check here,
     * and state 27 also tests 0 and 2.
     */
    private static int pendingKey;

    private static boolean promptActive;

    private static byte[] itemBuffer;

    /**
     * Chosen in the sound prompt (state 3) and toggled by row 11 in states 14 and 17; state 16
     * puts its cursor on row 0 when this is true.
     */
    private static boolean soundOn;

    /**
     * Chosen in state 3 with soundOn and toggled by row 12; turning it off calls stopPlayback.
     */
    private static boolean musicOn;

    /**
     * Scroll phase of state 21 in pixels. It grows by the step size and wraps to 0 at listStep.
     */
    private static int animPhase;

    /**
     * animPhase divided by 14, compared with animLastFrame to decide when animTick runs.
     */
    private static int animFrameNo;

    /**
     * Set back to 0 in state 21 when it equals listStep / 14.
     */
    private static int animLastFrame;

    private static int animCounter;

    /**
     * Drawing surface of backgroundImage, used only by state 21 and released on its exit.
     */
    private static Graphics offscreenGraphics;

    static int battleTotal;

    public static int selectedIndex;

    /**
     * Key sequence matched one key per update in state 6; completing it sets selectionMade, queues
     * command 2 and shows text 61.
     */
    private static int[] confirmKeySeq;

    /**
     * Sequence tracked in the pause menu; completing it sets cheatUnlocked.
     */
    private static int[] cheatSeqB;

    /**
     * Second pause-menu sequence; completing it switches to state 32.
     */
    private static int[] cheatSeqC;

    /**
     * Position reached in confirmKeySeq; any key other than the expected one or -1 resets it to 0.
     */
    private static int cheatIndexA;

    private static int cheatIndexB;

    private static int cheatIndexC;

    public static boolean cheatUnlocked;

    private static boolean selectionMade;

    /**
     * Its centre x and bounds[1] are passed to Unit.initFromData by state 30.
     */
    static Unit fxPanel;

    /**
     * Chooses between starting a load right away and opening level select after the reset prompt
     * in state 6. State 27 also uses it to pick message 76 in mode 32.
     */
    public static boolean gameOver;

    /**
     * Set once a game has been started. The main menu then swaps row 84 for row 65, row 84 asks
     * prompt 59 first, and state 14 keeps row 56 only while it is set.
     */
    private static boolean victory;

    /**
     * While true, state 21 ignores key 19 and moves on to state 26 or state 6 when confirmed;
     * state 27 sets it in mode 32.
     */
    private static boolean showIntro;

    private boolean needsRedraw;

    /**
     * Set by state 12; the next entry to state 6 places the cursor on row 46 and clears it.
     */
    private static boolean needsInit;

    /**
     * Number of summary rows shown at once in state 9; the scroll limit is 7 minus this.
     */
    private static int visibleItemCount;

    /**
     * Set when the pause menu opens the options (row 50) or row 51. States 14 and 34 then use
     * different overlays and back actions, and leaving them toward action 17 clears it.
     */
    private static boolean isHardMode;

    /**
     * Holds the URL-SUPPORT application property. It stays null when the property is missing or
     * "0", and row 73 is then removed.
     */
    private static String updateUrl;

    /**
     * Mutable screenWidth by listStep image used as the scrolling strip in state 21.
     */
    private static Image backgroundImage;

    /**
     * First entry of the measured text widths in state 21; the scroll stops once progress is no
     * longer greater than -logoWidth.
     */
    private static int logoWidth;

    /**
     * When set, state 27 passes 87 as the second message id and then clears it.
     */
    private static boolean showCreditsFlag;

    /**
     * While set, leaving the pause menu queues action 31 instead of resuming with action 20.
     */
    private static boolean isBonusMode;

    public static boolean autoPlay;

    private static int currentStageIdx;

    private static int maxProgress;

    /**
     * Set to null by the pause menu's prompt 69 answer.
     */
    private static Sprite gameView;

    public static long elapsedMillis;

    private static int exitCounter;

    private static boolean busy;

    private static boolean triggerFlag;

    private static int animHeight;

    private static int bonusCounterB;

    private static boolean animPending;

    private static int animDelay;

    private static int bankIndex;

    /**
     * Set by event 5 and cleared by event 4 in states 1, 9, 11 and 21.
     */
    private static boolean isSuspended;

    /**
     * Set when row 65 finds no valid stored record, or after the reset in state 14. State 7 then
     * starts loading at once without prompt 25, and state 11 ignores key 19.
     */
    private static boolean isTrialMode;

    /**
     * State 1 allocates 78 slots. Entries 0 and 1 are the boot logos, entry 2 supplies the bar,
     * icon and arrow frames, and entry 75 draws and measures all text.
     */
    public static Animation[] fontSet;

    /**
     * Drawn by states 3 (palette 1) and 5 (palette 0); state 5 sets it to null on exit.
     */
    private static Animation backgroundSprite;

    private static String currentText;

    /**
     * Zeroed on entry to each menu and after prompt answers.
     */
    private static int barProgress;

    /**
     * Line widths produced by measureText for currentText and passed back to drawTextBox.
     */
    private static short[] textWidths;

    private static boolean forceRedraw;

    public static boolean hudVisible;

    /**
     * Handles one event for the current screen. In the branches here, event 0 sets the screen up,
     * 1 reads keys and advances it, 2 paints, 3 stores cursors or releases resources on exit, 4
     * forces a repaint or clears isSuspended, and 5 stops playback or sets isSuspended. A screen
     * state with no case does nothing.
     */
    private void handleStateEvent(int event) {
        // 根据屏幕状态处理
        switch (screenState) {
            // Startup: event 0 allocates the shared tables, and the first update moves to the logo
            // screen.
            case 1:
                {
                    int e = event;
                    // These sizes fix the valid index ranges later code relies on: 78 for fontSet,
                    // slotFlags and scriptBytes, and 24 for the sound, palette and inventory
                    // tables.
                    if (event == 0) {
                        setEncoding("UTF-8");
                        fontSet = new Animation[78];
                        slotFlags = new byte[78];
                        scriptBytes = new short[78];
                        inventoryFlags = new byte[24];
                        activeStreamIndex = -1;
                        soundStreams = new ByteArrayInputStream[24];
                        paletteIndices = new int[24];
                        soundOn = false;
                        musicOn = false;
                        isSuspended = false;
                        bankIndex = bankValues[0];
                    }
                    if (e == 1) {
                        changeState(2);
                    }
                    // Events 4 and 5 only toggle isSuspended on this screen.
                    if (e == 4) {
                        isSuspended = false;
                    }
                    if (e == 5) {
                        isSuspended = true;
                    }
                    return;
                }
            // Boot logos: draws fontSet[0] before animFrame 4000 and fontSet[1] from then on, and
            // steps the startup script.
            case 2:
                {
                    int e = event;
                    if (event == 0) {
                        loadResource("/4");
                        fontSet[0] = createSprite(0, 1, true, true);
                        fontSet[1] = createSprite(1, 1, true, true);
                        beginFrame();
                        endFrame();
                        forceRedraw = true;
                        menuLayout = startupCodes;
                        resetScript();
                    }
                    if (e == 1) {
                        // Script steps start only once animFrame passes 8000 and animStep exceeds
                        // 2. With both hasSavedGame and exitRequested set, the screen only
                        // repaints.
                        if (animFrame > 8000 && animStep > 2) {
                            if (!hasSavedGame || !exitRequested) {
                                runScriptStep();
                            } else {
                                forceRedraw = true;
                            }
                        }
                        // This check uses >= while the script check uses >. At exactly animFrame
                        // 8000 with a saved game and exit requested, only this branch runs,
                        // switching to menuCodes and state 4.
                        if (hasSavedGame && exitRequested && animFrame >= 8000) {
                            menuLayout = menuCodes;
                            changeState(4);
                        }
                    }
                    // Paints only when a redraw is due. The logo is centred by halving width and
                    // height with >> 1; for example, a width of 240 gives x 120.
                    if (e == 2 && (forceRedraw || dirtyScreen)) {
                        if (animFrame < 4000) {
                            setDrawColor(0);
                            setClip(0, 0, getWidth(), getHeight());
                            fontSet[0].drawFrame(screen, 0, getWidth() >> 1, getHeight() >> 1, 0);
                        } else {
                            setDrawColor(0);
                            setClip(0, 0, getWidth(), getHeight());
                            fontSet[1].drawFrame(screen, 0, getWidth() >> 1, getHeight() >> 1, 0);
                        }
                    }
                    // On resume, the script restarts from progress 0 unless the jump to state 4 is
                    // already due.
                    if (e == 4) {
                        if (!hasSavedGame || !exitRequested) {
                            progress = 0;
                            resetScript();
                        }
                        flushBuffer();
                    }
                    if (e == 5) {
                        endFrame();
                    }
                    // Leaving the boot screen drops both logo sprites.
                    if (e == 3) {
                        fontSet[0] = null;
                        fontSet[1] = null;
                    }
                    return;
                }
            // Sound prompt: event 0 opens prompt 10, and the first update applies any answer and
            // moves to state 5.
            case 3:
                if (event == 0) {
                    setPromptModes(0, -3, false);
                    showPrompt(10, 0, false);
                    dialogOpen = true;
                    promptActive = true;
                    barProgress = 0;
                    needsRedraw = true;
                }
                // changeState(5) runs on every update, even when no answer has arrived; sound and
                // music then keep their earlier values, which are both false after state 1.
                if (event == 1) {
                    if (actionPending) {
                        actionPending = false;
                        if (keyCode == 10) {
                            // Answer 1 to prompt 10 turns both sound and music on; any other
                            // answer turns both off.
                            if (pendingKey == 1) {
                                // 启用声音
                                soundOn = true;
                                musicOn = true;
                            } else {
                                soundOn = false;
                                musicOn = false;
                            }
                        }
                    }
                    changeState(5);
                }
                if (event == 2 && (needsRedraw || dirtyScreen)) {
                    // 设置调色板
                    backgroundSprite.setPalette(1);
                    backgroundSprite.drawFrame(screen, 0, screenWidth / 2, screenHeight / 2, 0);
                    needsRedraw = false;
                }
                if (event == 4) {
                    forceRedraw = true;
                }
                return;
            // Loading screen: steps the load script and draws a progress bar. For commandCodesA
            // and commandCodesC it also draws the stage name and a random tip, then waits for a
            // key once loading has finished.
            case 4:
                {
                    int e = event;
                    if (event == 0) {
                        setPromptModes(-1, -1, false);
                        forceRedraw = true;
                        resetScript();
                        setTrack(1);
                        stopPlayback();
                        // Only a fresh stage load restores animation frames; afterwards
                        // currentScene is set to null.
                        if (menuLayout == commandCodesA) {
                            if (Animation.frameData[0] != null) {
                                for (int i = 0; i < Animation.frameData[0].length; i++) {
                                    // 获取动画
                                    Animation anim = Animation.animSlots[0][i];
                                    // Each entry packs an animation index above bit 10 and a frame
                                    // in the low 10 bits, and -1 skips the slot. For example, 2053
                                    // sets animation 2 to frame 5.
                                    short s3 = Animation.frameData[0][i];
                                    if (anim != null && s3 != -1) {
                                        // 设置动画帧
                                        anim.setFrame(s3 >> 10, s3 & 1023);
                                    }
                                }
                            }
                            currentScene = null;
                        }
                        // The tip is measured to a width of screenWidth - 10 here, so paint can
                        // pass the same widths to drawTextBox.
                        currentText = lookupString(menuItemIds[randomInt(0, menuItemIds.length)]);
                        // 计算文本框大小
                        textWidths = fontSet[75].measureText(currentText, screenWidth - 10, 0);
                        Unit.soundEnabled = true;
                    }
                    // On exit the track is set to -1 and elapsedMillis restarts from 0.
                    if (e == 3) {
                        setTrack(-1);
                        elapsedMillis = 0L;
                    }
                    if (e == 1) {
                        // While loading, each update runs one script step. flushPending runs after
                        // it only for layouts other than commandCodesA and commandCodesC.
                        if (!exitRequested) {
                            runScriptStep();
                            if (menuLayout != commandCodesA && menuLayout != commandCodesC) {
                                flushPending();
                            }
                        } else {
                            // After loading, key 5 or 11 flushes pending work and calls
                            // navigate(20). forceRedraw is set on every update so the title and
                            // tip repaint each frame.
                            int k;
                            if ((k = pollKey()) == 5 || k == 11) {
                                flushPending();
                                navigate(20);
                            }
                            forceRedraw = true;
                        }
                    }
                    if (e == 2) {
                        clearRect(0, 0, getWidth(), getHeight());
                        // Integer scaling of progress to 0..21 picks a bar frame. For example,
                        // progress 50 of progressMax 100 gives 10, so frame 24 is drawn at x 65. A
                        // progressMax of 0 would throw here.
                        int barWidth = progress * 21 / progressMax;
                        // The bar is drawn unless the stage title is waiting for a key: a white 10
                        // px outline, then a black 8 px inner bar 1 px inside it.
                        if (!exitRequested || (menuLayout != commandCodesA && menuLayout != commandCodesC)) {
                            if (forceRedraw || dirtyScreen) {
                                paintOverlay(screen, -1);
                                if (menuLayout == commandCodesA || menuLayout == commandCodesC) {
                                    fontSet[75].drawText(screen, lookupString(Navigable.itemIds[cameraOffset]).toUpperCase(), centerX, 10, 3);
                                    fontSet[75].drawTextBox(screen, currentText, textWidths, centerX, centerY, 0, -1, 3);
                                }
                                forceRedraw = false;
                            }
                            screen.setColor(16777215);
                            screen.fillRect(9, screenHeight - 22, screenWidth - 18, 10);
                            screen.setColor(0);
                            screen.fillRect(10, (screenHeight - 22) + 1, screenWidth - 20, 8);
                            fontSet[2].drawFrame(screen, barWidth + 14, 65, (screenHeight - 22) + 2, 0);
                        }
                        // After a stage load, text 82 blinks. Bit 9 of the millisecond clock flips
                        // every 512 ms, so the text shows for about half a second and hides for
                        // half. Its y is midway between 178 and menuBaseY.
                        if (exitRequested && (menuLayout == commandCodesA || menuLayout == commandCodesC)) {
                            if (forceRedraw || dirtyScreen) {
                                paintOverlay(screen, -1);
                                if (menuLayout == commandCodesA || menuLayout == commandCodesC) {
                                    fontSet[75].drawText(screen, lookupString(Navigable.itemIds[cameraOffset]).toUpperCase(), centerX, 10, 3);
                                    fontSet[75].drawTextBox(screen, currentText, textWidths, centerX, centerY, 0, -1, 3);
                                }
                                forceRedraw = false;
                            }
                            if ((System.currentTimeMillis() & 512) != 0) {
                                fontSet[75].drawText(screen, lookupString(82), centerX, (178 + MenuConstants.menuBaseY) >> 1, 3);
                            }
                        }
                    }
                    if (e == 4) {
                        endFrame();
                    }
                    if (e == 5) {
                        endFrame();
                    }
                    return;
                }
            // Title screen: waits for key 5 or 11, then calls navigate(20) and opens the main menu
            // (state 6).
            case 5:
                {
                    if (event == 0) {
                        needsRedraw = true;
                        setPromptModes(-1, -1, false);
                        barProgress = 0;
                        navigate(0);
                    }
                    int k;
                    if (event == 1 && ((k = pollKey()) == 5 || k == 11)) {
                        navigate(20);
                        changeState(6);
                    }
                    if (event == 2) {
                        // Usually only the 25 px strip starting at bottomBarY - 12 is cleared. The
                        // whole screen is cleared once after entry, or when the screen is dirty.
                        if (!needsRedraw && !dirtyScreen) {
                            clearRect(0, bottomBarY - 12, screenWidth, 25);
                        } else {
                            clearRect(0, 0, screenWidth, screenHeight);
                            needsRedraw = false;
                        }
                        backgroundSprite.setPalette(0);
                        backgroundSprite.drawFrame(screen, 0, screenWidth / 2, screenHeight / 2, 0);
                        String str2 = lookupString(26);
                        int x = getWidth() >> 1;
                        int y = getHeight() - 15;
                        fontSet[75].setPalette(0);
                        fontSet[75].drawText(screen, str2, x, y, 3);
                        // Text 20 blinks with the same 512 ms clock bit, wrapped to
                        // UiMetrics.textWidth.
                        if ((System.currentTimeMillis() & 512) != 0) {
                            String str4 = lookupString(20);
                            int x2 = screenWidth >> 1;
                            int y2 = bottomBarY;
                            int width = UiMetrics.textWidth;
                            fontSet[75].setPalette(0);
                            fontSet[75].drawTextBox(screen, str4, fontSet[75].measureText(str4, width, 0), x2, y2, 0, -1, 3);
                        }
                    }
                    // After this, backgroundSprite is null, and states 3 and 5 cannot draw it
                    // until it is set again.
                    if (event == 3) {
                        backgroundSprite = null;
                    }
                    if (event == 5) {
                        stopPlayback();
                    }
                    return;
                }
            // Main menu: builds its rows from pageItemIds, adjusts them to what the device and
            // saved progress allow, and turns a selected row into a queued command.
            case 6:
                if (event == 0) {
                    // 设置菜单项目
                    setMenuItems(0, pageItemIds, 6);
                    setPromptModes(0, -3, false);
                    barProgress = 0;
                    forceRedraw = true;
                    cachedSaveData = null;
                    cachedSaveBytes = null;
                    if (gameMode == 4) {
                        navigate(0);
                    }
                    // Row 46 is kept only when Renderer.isSupported(), and row 47 only when
                    // Renderer.hasSound(). The replacements keep the same id in the low bits with
                    // bits 29 and 30 set: 1610612782 is 0x6000002E, that is id 46.
                    if (Renderer.isSupported()) {
                        replaceMenuItem(46, 1610612782);
                    } else {
                        removeMenuItem(46, true);
                    }
                    if (!Renderer.hasSound()) {
                        removeMenuItem(47, true);
                    } else {
                        replaceMenuItem(47, 1610612783);
                    }
                    // Once victory is set, row 84 is swapped for row 65.
                    if (victory) {
                        replaceMenuItem(84, 65);
                    }
                    // On the first entry after state 12, the cursor is placed on row 46. If no
                    // such row exists, the loop ends with cursorIndex2 equal to itemRows.length,
                    // and savedCursors[0] is left as it was.
                    if (needsInit) {
                        cursorIndex2 = 0;
                        while (cursorIndex2 < itemRows.length) {
                            if (itemRows[cursorIndex2] == 46) {
                                savedCursors[0] = cursorIndex2;
                                break;
                            }
                            cursorIndex2++;
                        }
                        needsInit = false;
                    }
                }
                // Stores the cursor so that returning to the main menu restores it.
                if (event == 3) {
                    savedCursors[0] = cursorIndex2;
                }
                if (event == 1) {
                    int k;
                    // Each key is compared with the next entry of confirmKeySeq. A match advances
                    // the index; any other real key (not -1) restarts it. For a 3-key sequence,
                    // the third matching key brings the index to 3, which resets it and shows text
                    // 61.
                    if ((k = pollKey()) == confirmKeySeq[cheatIndexA]) {
                        if (++cheatIndexA == confirmKeySeq.length) {
                            cheatIndexA = 0;
                            selectionMade = true;
                            pendingCommand = 2;
                            showText(lookupString(61));
                        }
                    } else if (k != -1) {
                        cheatIndexA = 0;
                    }
                    if (actionPending) {
                        actionPending = false;
                        barProgress = 0;
                        // Accepted prompt 21 waits 800 ms, then calls exitApp. The return skips
                        // processPendingCommand.
                        if (keyCode == 21 && pendingKey == 1) {
                            try {
                                Thread.sleep(800L);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            exitApp();
                            forceRedraw = false;
                            return;
                        }
                        // Accepted prompt 59 resets and saves the settings. With gameOver set, a
                        // stage 0 load is queued and the method returns before
                        // processPendingCommand, so the command is handled on a later update;
                        // otherwise level select (state 7) opens.
                        if (keyCode == 59 && pendingKey == 1) {
                            resetSettings();
                            saveSettings();
                            if (gameOver) {
                                pendingCommand = 1;
                                pendingAction = 20;
                                menuLayout = commandCodesA;
                                cameraOffset = 0;
                                gameOver = true;
                                savedCursors[1] = 0;
                                return;
                            }
                            changeState(7);
                            cameraOffset = 0;
                            savedCursors[1] = 0;
                            return;
                        }
                    } else {
                        moveSelection();
                        int k2;
                        // Keys 18, 5 and 11 select the current row; key 19 opens quit prompt 21.
                        if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                            if (k2 == 19) {
                                pendingCommand = 2;
                                showPrompt(21, 0, true);
                                navigate(20);
                            }
                        } else {
                            // 低 28 位为菜单项编号
                            if ((itemFlags2[cursorIndex2] & 268435455) == 84) {
                                // Row 84: once victory is set, prompt 59 must confirm first.
                                // Otherwise a load of stage 0 is queued, trial mode is cleared,
                                // victory is set and the settings are saved.
                                stopPlayback();
                                if (victory) {
                                    gameOver = true;
                                    pendingCommand = 2;
                                    showPrompt(59, 0, false);
                                } else {
                                    pendingCommand = 1;
                                    pendingAction = 20;
                                    menuLayout = commandCodesA;
                                    cameraOffset = 0;
                                    gameOver = true;
                                    isTrialMode = false;
                                    savedCursors[1] = 0;
                                    victory = true;
                                    saveSettings();
                                }
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 65) {
                                stopPlayback();
                                pendingCommand = 1;
                                pendingAction = 20;
                                menuLayout = commandCodesA;
                                byte[] buffer;
                                byte level;
                                if ((buffer = loadBytes("IM3_COMMON")) != null && buffer.length >= 83 && buffer[0] == 1) {
                                    isTrialMode = false;
                                    Unit.difficulty = buffer[13];
                                    level = buffer[7];
                                } else {
                                    isTrialMode = true;
                                    saveSettings();
                                    level = 0;
                                }
                                cameraOffset = level;
                                savedCursors[1] = 0;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 45) {
                                stopPlayback();
                                gameOver = false;
                                pendingCommand = 1;
                                pendingAction = 20;
                                menuLayout = commandCodesA;
                                cameraOffset = 0;
                                savedCursors[1] = 0;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 124) {
                                pendingCommand = 4;
                                pendingAction = 8;
                                cameraOffset = -1;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 46) {
                                stopPlayback();
                                pendingCommand = 4;
                                pendingAction = 12;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 47) {
                                stopPlayback();
                                Renderer.reset();
                                Renderer.render(screen);
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 50) {
                                pendingCommand = 4;
                                pendingAction = 14;
                                savedCursors[8] = 0;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 51) {
                                pendingCommand = 4;
                                pendingAction = 34;
                                savedCursors[5] = 0;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 53) {
                                pendingCommand = 4;
                                pendingAction = 21;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 37) {
                                pendingCommand = 4;
                                pendingAction = 10;
                                cameraOffset = -1;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 55) {
                                pendingCommand = 2;
                                showPrompt(21, 0, true);
                            }
                            // Every selected row except 46 and 47 calls navigate(20); rows 84 and
                            // 65 reach it through the else branch.
                            if ((itemFlags2[cursorIndex2] & 268435455) != 84 && (itemFlags2[cursorIndex2] & 268435455) != 65) {
                                if ((itemFlags2[cursorIndex2] & 268435455) != 46 && (itemFlags2[cursorIndex2] & 268435455) != 47) {
                                    navigate(20);
                                }
                            } else {
                                navigate(20);
                            }
                        }
                    }
                    // Runs after the answer and key handling on every update that does not return
                    // earlier, so a queued command is handled in the same update it was set.
                    processPendingCommand();
                }
                // Paints only when forced, dirty or needsRedraw2 is set, and draws no rows while a
                // dialog is open.
                if (event == 2 && (forceRedraw || dirtyScreen || needsRedraw2)) {
                    clearRect(0, 0, getWidth(), getHeight());
                    if (!dialogOpen) {
                        drawMenuItems(0);
                        clearRect(0, 0, getWidth(), getHeight());
                    }
                }
                if (event == 4) {
                    forceRedraw = true;
                }
                if (event == 5) {
                    stopPlayback();
                }
                return;
            // Level select: shows one row per unlocked level and starts or confirms a game at the
            // chosen difficulty.
            case 7:
                if (event == 0) {
                    // 设置菜单项目
                    setMenuItems(6, levelMenuItems, 5);
                    setPromptModes(0, 2, false);
                    barProgress = 0;
                    forceRedraw = true;
                    // Rows after index levelsUnlocked are removed. For example, with
                    // levelsUnlocked 1, rows 0 and 1 stay and every later row goes.
                    for (int i = 0; i < levelMenuItems.length; i++) {
                        if (i > levelsUnlocked) {
                            removeMenuItem(levelMenuItems[i], false);
                        }
                    }
                }
                if (event == 3) {
                    savedCursors[3] = cursorIndex2;
                }
                if (event == 1) {
                    if (actionPending) {
                        actionPending = false;
                        barProgress = 0;
                        // Accepted prompt 25 zeroes the count for the current difficulty, saves,
                        // queues a stage 0 load with commandCodesA and returns before
                        // processPendingCommand.
                        if (keyCode == 25 && pendingKey == 1) {
                            if (keyCode == 25) {
                                itemCounts[Unit.difficulty] = 0;
                                cameraOffset = 0;
                                gameOver = false;
                                victory = true;
                                isTrialMode = false;
                                saveSettings();
                                cursorIndex2 = 0;
                                selectionMade = false;
                                savedCursors[0]--;
                                pendingCommand = 1;
                                pendingAction = 20;
                                menuLayout = commandCodesA;
                                navigate(20);
                                savedCursors[1] = 0;
                                dialogOpen = false;
                                return;
                            }
                            pendingAction = 20;
                            menuLayout = commandCodesA;
                            cameraOffset = 0;
                            savedCursors[1] = 0;
                            dialogOpen = false;
                            changeState(4);
                            return;
                        }
                    } else {
                        moveSelection();
                        int k2;
                        if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                            // Key 19 queues action 8 with cameraOffset -1 and calls navigate(18).
                            if (k2 == 19) {
                                cameraOffset = -1;
                                pendingCommand = 4;
                                pendingAction = 8;
                                navigate(18);
                            }
                        } else {
                            // The row becomes the difficulty. With cameraOffset below 0 and a
                            // positive count for that row, action 10 is queued directly. Otherwise
                            // stage 0 asks prompt 25, or starts loading at once in trial mode, and
                            // any other stage queues action 10.
                            Unit.difficulty = cursorIndex2;
                            if (cameraOffset >= 0 || itemCounts[cursorIndex2] <= 0) {
                                if (pendingCommand == 1) {
                                    return;
                                }
                                if (cameraOffset == 0) {
                                    if (!isTrialMode) {
                                        pendingCommand = 2;
                                        showPrompt(25, 0, true);
                                    } else {
                                        pendingCommand = 1;
                                        pendingAction = 20;
                                        menuLayout = commandCodesA;
                                        gameOver = false;
                                        isTrialMode = false;
                                        victory = true;
                                        saveSettings();
                                        navigate(20);
                                    }
                                } else {
                                    pendingCommand = 4;
                                    pendingAction = 10;
                                }
                            } else {
                                pendingCommand = 4;
                                pendingAction = 10;
                            }
                            navigate(20);
                        }
                    }
                    processPendingCommand();
                }
                if (event == 2) {
                    if (needsRedraw2) {
                        forceRedraw = true;
                    }
                    if (forceRedraw || dirtyScreen || needsRedraw2) {
                        paintOverlay(screen, 29);
                        if (!dialogOpen) {
                            drawMenuItems(0);
                            clearRect(0, 0, getWidth(), getHeight());
                        }
                        // Text 88 appears below the rows when the selected row's id is 31 and row
                        // 1 has bit 31 set; the mask -2147483648 is that sign bit alone.
                        if ((itemFlags2[cursorIndex2] & 268435455) == 31 && (itemFlags2[1] & -2147483648) == -2147483648) {
                            String str2 = lookupString(88).toUpperCase();
                            short[] widths2 = fontSet[75].measureText(str2, screenWidth - 10, 0);
                            fontSet[75].drawTextBox(screen, str2, widths2, centerX, centerY + 40, 0, -1, 3);
                        }
                    }
                }
                if (event == 4) {
                    forceRedraw = true;
                }
                if (event == 5) {
                    stopPlayback();
                }
                return;
            // Menu built from menuIds3: an accepted prompt 59 resets the settings and removes row
            // 56, and every selectable row queues action 7.
            case 8:
                if (event == 0) {
                    // 设置菜单项目
                    setMenuItems(2, menuIds3, 5);
                    setPromptModes(0, 2, false);
                    barProgress = 0;
                    forceRedraw = true;
                }
                if (event == 3) {
                    savedCursors[2] = 0;
                }
                if (event == 1) {
                    if (actionPending) {
                        actionPending = false;
                        barProgress = 0;
                        // Accepted prompt 59 resets and saves the settings, shows text 60 and
                        // removes row 56. savedCursors[0] is decremented with the cursor at 0.
                        if (keyCode == 59 && pendingKey == 1) {
                            resetSettings();
                            saveSettings();
                            showText(lookupString(60));
                            dialogOpen = true;
                            removeMenuItem(56, true);
                            cursorIndex2 = 0;
                            selectionMade = false;
                            savedCursors[0]--;
                        }
                    } else {
                        moveSelection();
                        int k2;
                        if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                            if (k2 == 19) {
                                pendingCommand = 4;
                                pendingAction = 6;
                                navigate(18);
                            }
                        } else {
                            navigate(20);
                            // Rows 28, 75 and 45 all queue action 7; row 45 also clears gameOver
                            // and sets cameraOffset back to 0.
                            if ((itemFlags2[cursorIndex2] & 268435455) == 28) {
                                pendingCommand = 4;
                                pendingAction = 7;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 75) {
                                pendingCommand = 4;
                                pendingAction = 7;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 45) {
                                gameOver = false;
                                cameraOffset = 0;
                                pendingCommand = 4;
                                pendingAction = 7;
                            }
                        }
                    }
                    processPendingCommand();
                }
                // Paints only while no dialog is open; the overlay is skipped when only the rows
                // need redrawing.
                if (event == 2 && (forceRedraw || dirtyScreen || needsRedraw2) && !dialogOpen) {
                    if (!needsRedraw2) {
                        paintOverlay(screen, -1);
                    }
                    drawTitle(124);
                    drawMenuItems(0);
                    clearRect(0, 0, getWidth(), getHeight());
                }
                if (event == 5) {
                    stopPlayback();
                }
                return;
            // Records screen: cameraOffset pages from -1 (summary) to 6, and on the summary
            // cursorIndex2 scrolls the list of rows.
            case 9:
                if (event == 0) {
                    setPromptModes(-1, 2, false);
                    barProgress = 0;
                    forceRedraw = true;
                    cursorIndex2 = 0;
                    cameraOffset = -1;
                }
                if (event == 1) {
                    int k;
                    if ((k = pollKey()) == 19) {
                        pendingCommand = 4;
                        pendingAction = 7;
                        forceRedraw = true;
                        navigate(18);
                    } else if (k != 3 && k != 10) {
                        if (k == 4 || k == 12) {
                            // Keys 4 and 12 move forward, and keys 3 and 10 move back, wrapping
                            // around. At 6 a forward press gives -1; at -1 a back press gives 6.
                            if (++cameraOffset > 6) {
                                cameraOffset = -1;
                            }
                            forceRedraw = true;
                        }
                    } else {
                        if (--cameraOffset < -1) {
                            cameraOffset = 6;
                        }
                        forceRedraw = true;
                    }
                    if (k != 1 && k != 8) {
                        if (k == 2 || k == 14) {
                            // Only the summary page scrolls. cursorIndex2 stays within 0..7 -
                            // visibleItemCount, for example 0..3 when four rows fit.
                            if (cameraOffset == -1 && ++cursorIndex2 > 7 - visibleItemCount) {
                                cursorIndex2 = 7 - visibleItemCount;
                            }
                            forceRedraw = true;
                        }
                    } else {
                        if (cameraOffset == -1 && --cursorIndex2 < 0) {
                            cursorIndex2 = 0;
                        }
                        forceRedraw = true;
                    }
                    processPendingCommand();
                }
                if (event == 2 && forceRedraw) {
                    paintOverlay(screen, -1);
                    // Pages 0..6 show titles 38 to 44 with drawResultRows. The summary shows three
                    // completed/7 counters, a status icon per column and the visible rows.
                    if (cameraOffset != -1) {
                        drawTitle(38 + cameraOffset);
                        drawResultRows();
                    } else {
                        drawTitle(75);
                        for (int i = 0; i < 3; i++) {
                            // Counters are placed 25 px apart from x 42, giving x 42, 67 and 92.
                            fontSet[75].drawText(screen, new StringBuffer().append(completedCount(i)).append("/").append(7).toString(),
                                    42 + (i * 25), 20, 0);
                        }
                        // Each of the three columns draws frames 42–44 when hasHealth is true and
                        // frames 45–47 when it is false.
                        if (hasHealth(0)) {
                            fontSet[2].drawFrame(screen, 42, 47, 35, 0);
                        } else {
                            fontSet[2].drawFrame(screen, 45, 47, 35, 0);
                        }
                        if (hasHealth(1)) {
                            fontSet[2].drawFrame(screen, 43, 72, 35, 0);
                        } else {
                            fontSet[2].drawFrame(screen, 46, 72, 35, 0);
                        }
                        if (hasHealth(2)) {
                            fontSet[2].drawFrame(screen, 44, 97, 35, 0);
                        } else {
                            fontSet[2].drawFrame(screen, 47, 97, 35, 0);
                        }
                        // Row i shows text id 38 + cursorIndex2 + i and three isFlagSet icons:
                        // frames 36–38 when set and 39–41 when not, 25 px per row.
                        for (int i = 0; i < visibleItemCount; i++) {
                            int y = i * 25;
                            fontSet[75].drawText(screen, lookupString(38 + cursorIndex2 + i).toUpperCase(), 1, y + 55, 0);
                            if (isFlagSet(cursorIndex2 + i, 0)) {
                                fontSet[2].drawFrame(screen, 36, 48, y + 61, 0);
                            } else {
                                fontSet[2].drawFrame(screen, 39, 48, y + 61, 0);
                            }
                            if (isFlagSet(cursorIndex2 + i, 1)) {
                                fontSet[2].drawFrame(screen, 37, 71, y + 61, 0);
                            } else {
                                fontSet[2].drawFrame(screen, 40, 71, y + 61, 0);
                            }
                            if (isFlagSet(cursorIndex2 + i, 2)) {
                                fontSet[2].drawFrame(screen, 38, 95, y + 61, 0);
                            } else {
                                fontSet[2].drawFrame(screen, 41, 95, y + 61, 0);
                            }
                        }
                        fontSet[2].drawFrame(screen, 7, UiMetrics.arrowX, 68, 0);
                        fontSet[2].drawFrame(screen, 5, UiMetrics.arrowX, 120, 0);
                        // Frames 6 and 8 overlay the plain arrows 5 and 7 when more rows exist
                        // above or below the visible ones.
                        if (cursorIndex2 > 0) {
                            fontSet[2].drawFrame(screen, 6, UiMetrics.arrowX, 120, 0);
                        }
                        if (cursorIndex2 < 7 - visibleItemCount) {
                            fontSet[2].drawFrame(screen, 8, UiMetrics.arrowX, 68, 0);
                        }
                    }
                    // The page number shown is cameraOffset + 2, so the summary reads 1 and page 6
                    // reads 8. The left button appears only on pages 0 to 6.
                    fontSet[75].drawText(screen, new StringBuffer().append("").append(cameraOffset + 2).toString(), screenWidth / 2, bottomY + 12,
                            3);
                    setDrawColor(-1);
                    if (cameraOffset >= 0) {
                        drawFrame(leftButtonX, bottomY + 12, 2, 5);
                    }
                    drawFrame(rightButtonX, bottomY + 12, 3, 5);
                }
                // Leaving resets both the scroll row and the page.
                if (event == 3) {
                    cursorIndex2 = 0;
                    cameraOffset = 0;
                }
                if (event == 4) {
                    isSuspended = false;
                }
                if (event == 5) {
                    isSuspended = true;
                }
                return;
            case 10:
                handleMode(event);
                return;
            // Result screen: confirm starts a stage load; back queues action 10 unless in trial
            // mode.
            case 11:
                if (event == 0) {
                    if (isTrialMode) {
                        setPromptModes(0, -1, false);
                    } else {
                        setPromptModes(0, 2, false);
                    }
                    barProgress = 0;
                    forceRedraw = true;
                }
                if (event == 1) {
                    int k2;
                    if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                        if (k2 == 19) {
                            if (isTrialMode) {
                                return;
                            }
                            pendingCommand = 4;
                            pendingAction = 10;
                            forceRedraw = true;
                            setScreen(18);
                        }
                    } else {
                        // Confirm queues a load with commandCodesA and saves with victory set;
                        // isTrialMode is cleared after the save.
                        pendingCommand = 1;
                        pendingAction = 20;
                        menuLayout = commandCodesA;
                        forceRedraw = true;
                        victory = true;
                        saveSettings();
                        isTrialMode = false;
                        navigate(20);
                    }
                    processPendingCommand();
                }
                if (event == 2 && forceRedraw) {
                    paintOverlay(screen, -1);
                    drawTitle(38 + cameraOffset);
                    drawResultRows();
                }
                if (event == 3) {
                    savedCursors[4] = cursorIndex2;
                }
                if (event == 4) {
                    isSuspended = false;
                }
                if (event == 5) {
                    isSuspended = true;
                }
                return;
            // Hands keys to the Renderer. Keys are mapped to codes 21–26 (0 when unmapped), and
            // the screen returns to the main menu when Renderer.canUse accepts the code.
            case 12:
                {
                    int e = event;
                    if (event == 0) {
                        stopPlayback();
                        setPromptModes(-1, -1, false);
                        // Setting needsInit makes the next main menu entry place the cursor on row
                        // 46.
                        Renderer.setLabel(getText(18));
                        needsInit = true;
                    }
                    if (e == 1) {
                        int k2 = pollKey();
                        int e3 = 0;
                        switch (k2) {
                            case 1:
                            case 8:
                                e3 = 21;
                                break;
                            case 2:
                            case 14:
                                e3 = 32;
                                break;
                            case 3:
                            case 10:
                                e3 = 23;
                                break;
                            case 4:
                            case 12:
                                e3 = 24;
                                break;
                            case 5:
                            case 11:
                            case 18:
                                e3 = 25;
                                break;
                            case 19:
                                e3 = 26;
                                break;
                            default:
                                break;
                        }
                        if (Renderer.canUse(e3)) {
                            changeState(6);
                        }
                    }
                    if (e == 2) {
                        Renderer.render(screen);
                    }
                    return;
                }
            // Options menu from extrasItemIds. Opened from the pause menu (isHardMode), it returns
            // there through action 17 and restarts music with navigateTo(2).
            case 14:
                if (event == 0) {
                    // 设置菜单项目
                    setMenuItems(8, extrasItemIds, 5);
                    // Row 56 is removed until a game has been started, and always when the menu is
                    // opened from the pause menu.
                    if (!victory || isHardMode) {
                        removeMenuItem(56, true);
                    }
                    setPromptModes(0, 2, false);
                    barProgress = 0;
                    forceRedraw = true;
                }
                if (event == 3) {
                    savedCursors[8] = 0;
                    // Leaving toward action 17 ends the pause-menu context.
                    if (pendingAction == 17) {
                        isHardMode = false;
                    }
                }
                if (event == 1) {
                    if (actionPending) {
                        actionPending = false;
                        barProgress = 0;
                        // Accepted prompt 59 also sends levelsUnlocked back to 0 and turns trial
                        // mode on; any other answer just closes the dialog.
                        if (keyCode == 59 && pendingKey == 1) {
                            resetSettings();
                            saveSettings();
                            showText(getText(60));
                            dialogOpen = true;
                            removeMenuItem(56, true);
                            cursorIndex2 = 0;
                            selectionMade = false;
                            levelsUnlocked = 0;
                            isTrialMode = true;
                        } else {
                            dialogOpen = false;
                        }
                        forceRedraw = true;
                        needsRedraw2 = false;
                    } else {
                        moveSelection();
                        int k2;
                        if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                            if (k2 == 19) {
                                pendingCommand = 4;
                                if (isHardMode) {
                                    pendingAction = 17;
                                } else {
                                    pendingAction = 6;
                                }
                                setScreen(18);
                            }
                        } else if ((itemFlags2[cursorIndex2] & 268435455) == 56) {
                            pendingCommand = 2;
                            showPrompt(59, 0, true);
                            resetInput();
                            setScreen(20);
                        } else if ((itemFlags2[cursorIndex2] & 268435455) == 11) {
                            // Row 11 toggles sound; switching it on calls stopPlayback, then
                            // setScreen(20).
                            soundOn = !soundOn;
                            if (soundOn) {
                                stopPlayback();
                                setScreen(20);
                            }
                            forceRedraw = true;
                        } else if ((itemFlags2[cursorIndex2] & 268435455) == 12) {
                            // Row 12 toggles music. Off stops playback; on calls navigateTo(0), or
                            // navigateTo(2) when opened from the pause menu.
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopPlayback();
                            } else if (!isHardMode) {
                                navigateTo(0);
                            } else {
                                navigateTo(2);
                            }
                            forceRedraw = true;
                        } else if ((itemFlags2[cursorIndex2] & 268435455) == 51) {
                            pendingCommand = 4;
                            pendingAction = 33;
                            savedCursors[1] = 0;
                            setScreen(20);
                            savedCursors[5] = 0;
                        }
                    }
                    processPendingCommand();
                }
                if (event == 2 && (forceRedraw || dirtyScreen || needsRedraw2)) {
                    if (!needsRedraw2) {
                        paintOverlay(screen, 50);
                    }
                    if (!dialogOpen) {
                        drawMenuItems(10);
                        clearRect(0, 0, getWidth(), getHeight());
                    }
                }
                if (event == 4) {
                    forceRedraw = true;
                }
                if (event == 5) {
                    stopPlayback();
                }
                return;
            // Two-row menu whose cursor starts on row 0 when sound is on and on row 1 otherwise.
            // Confirm and key 19 both queue action 14.
            case 16:
                if (event == 0) {
                    // 设置菜单项目
                    setMenuItems(-1, menuIds5, 5);
                    cursorIndex2 = soundOn ? 0 : 1;
                    setPromptModes(0, 2, false);
                    barProgress = 0;
                    forceRedraw = true;
                }
                if (event == 1) {
                    moveSelection();
                    int k2;
                    if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                        if (k2 == 19) {
                            pendingCommand = 4;
                            pendingAction = 14;
                        }
                    } else {
                        pendingCommand = 4;
                        pendingAction = 14;
                        setScreen(20);
                    }
                    processPendingCommand();
                }
                if (event == 2 && (forceRedraw || dirtyScreen || needsRedraw2)) {
                    if (!needsRedraw2) {
                        paintOverlay(screen, 11);
                    }
                    drawMenuItems(10);
                    clearRect(0, 0, getWidth(), getHeight());
                }
                return;
            // Pause menu: builds rows from bootIds, tracks two key sequences, and handles resume,
            // restart, quit and the other rows.
            case 17:
                if (event == 0) {
                    setMenuItems(9, bootIds, 4);
                    // A missing or "0" URL-SUPPORT property leaves updateUrl null, and row 73 is
                    // removed.
                    if ((updateUrl = ((MIDlet) GloftIRO3.instance).getAppProperty("URL-SUPPORT")) == null
                            || updateUrl.equals("0")) {
                        updateUrl = null;
                    }
                    if (updateUrl == null) {
                        removeMenuItem(73, true);
                    }
                    if (!Unit.isTutorial) {
                        removeMenuItem(68, true);
                    }
                    setPromptModes(0, 2, false);
                    barProgress = 0;
                    forceRedraw = true;
                    stopPlayback();
                }
                if (event == 3) {
                    savedCursors[9] = 0;
                }
                if (event == 1) {
                    // Each key is checked against both sequences. Completing cheatSeqB sets
                    // cheatUnlocked and skips the cheatSeqC check for that key. Completing
                    // cheatSeqC switches to state 32 unless screenState is 6.
                    checkCheats: {
                        int k3;
                        if ((k3 = pollKey()) == cheatSeqB[cheatIndexB]) {
                            if (++cheatIndexB == cheatSeqB.length) {
                                cheatIndexB = 0;
                                cheatUnlocked = true;
                                break checkCheats;
                            }
                        } else if (k3 != -1) {
                            cheatIndexB = 0;
                        }
                        if (k3 == cheatSeqC[cheatIndexC] && screenState != 6) {
                            if (++cheatIndexC == cheatSeqC.length) {
                                cheatIndexC = 0;
                                changeState(32);
                            }
                        } else if (k3 != -1) {
                            cheatIndexC = 0;
                        }
                    }
                    if (actionPending) {
                        actionPending = false;
                        barProgress = 0;
                        // Accepted prompt 70 leaves for the menus through state 4 with
                        // commandCodesB and action 6, clearing bonus mode.
                        if (keyCode == 70 && pendingKey == 1) {
                            menuLayout = commandCodesB;
                            pendingAction = 6;
                            forceRedraw = false;
                            if (isBonusMode) {
                                isBonusMode = false;
                            }
                            changeState(4);
                            return;
                        }
                        // Accepted prompt 67 clears the bonus animation, scroll, stage index,
                        // progress and finished flag, calls setFlag(false) and returns to play
                        // (state 20). The screen is filled black first only when cameraOffset is 0
                        // and gameOver is false.
                        if (keyCode == 67 && pendingKey == 1) {
                            if (animHeight != 0) {
                                animHeight = 0;
                                animDelay = 0;
                                bonusCounterB = 0;
                                animPending = false;
                            }
                            setFlag(false);
                            if (cameraOffset == 0 && !gameOver) {
                                Graphics g = Sprite.getScreenGraphics();
                                g.setColor(0);
                                g.fillRect(0, 0, Sprite.getWidth(), Sprite.getHeight());
                            }
                            forceRedraw = false;
                            exitCounter = 0;
                            elapsedMillis = 0L;
                            if (Unit.scrollOffset != 0) {
                                Unit.scrollOffset = 0;
                            }
                            if (currentStageIdx != 0) {
                                currentStageIdx = 0;
                            }
                            if (maxProgress != 0) {
                                maxProgress = 0;
                            }
                            if (Unit.finishedFlag) {
                                Unit.finishedFlag = false;
                            }
                            changeState(20);
                            return;
                        }
                        // Accepted prompt 69 clears scroll, bonus animation and the finished flag,
                        // calls setFlag(true), sets gameView to null and returns to play.
                        if (keyCode == 69 && pendingKey == 1) {
                            if (Unit.scrollOffset != 0) {
                                Unit.scrollOffset = 0;
                            }
                            if (animHeight != 0) {
                                animHeight = 0;
                                animDelay = 0;
                                bonusCounterB = 0;
                                animPending = false;
                            }
                            if (Unit.finishedFlag) {
                                Unit.finishedFlag = false;
                            }
                            setFlag(true);
                            gameView = null;
                            changeState(20);
                            return;
                        }
                        // Accepted prompt 21 waits 800 ms, then exits the application.
                        if (keyCode == 21 && pendingKey == 1) {
                            try {
                                Thread.sleep(800L);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            exitApp();
                            forceRedraw = false;
                            return;
                        }
                        // Any other answer closes the dialog and repaints the menu.
                        forceRedraw = true;
                        needsRedraw2 = false;
                        dialogOpen = false;
                    } else {
                        moveSelection();
                        int k2;
                        if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                            // Key 19 resumes: bonus mode queues action 31, otherwise action 20
                            // after resumeGame.
                            if (k2 == 19) {
                                pendingCommand = 4;
                                if (isBonusMode) {
                                    pendingAction = 31;
                                } else {
                                    pendingAction = 20;
                                    resumeGame();
                                }
                                setScreen(18);
                            }
                        } else {
                            // Row 73 passes updateUrl to UrlLauncher.open and starts a new
                            // UrlLauncher thread.
                            if ((itemFlags2[cursorIndex2] & 268435455) == 73) {
                                UrlLauncher.open(GloftIRO3.instance, updateUrl);
                                new Thread(new UrlLauncher()).start();
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 66) {
                                pendingCommand = 4;
                                pendingAction = 20;
                                resumeGame();
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 67) {
                                pendingCommand = 2;
                                showPrompt(67, 0, true);
                                resetInput();
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 68) {
                                pendingCommand = 2;
                                showPrompt(69, 0, true);
                                resetInput();
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 11) {
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopPlayback();
                                }
                                forceRedraw = true;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 12) {
                                musicOn = !musicOn;
                                if (!musicOn) {
                                    stopPlayback();
                                } else {
                                    navigateTo(0);
                                }
                                forceRedraw = true;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 51) {
                                pendingCommand = 4;
                                pendingAction = 34;
                                isHardMode = true;
                                savedCursors[5] = 0;
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 36) {
                                pendingCommand = 2;
                                showPrompt(70, 0, true);
                                resetInput();
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 55) {
                                pendingCommand = 2;
                                showPrompt(21, 0, true);
                                resetInput();
                            } else if ((itemFlags2[cursorIndex2] & 268435455) == 50) {
                                isHardMode = true;
                                pendingCommand = 4;
                                pendingAction = 14;
                                savedCursors[8] = 0;
                            }
                            // setScreen(20) runs for every selected row, whichever branch matched.
                            setScreen(20);
                        }
                        // Runs only in the key branch; after a prompt answer the queued command
                        // waits for a later update.
                        processPendingCommand();
                    }
                }
                if (event == 2 && (forceRedraw || dirtyScreen || needsRedraw2)) {
                    if (!needsRedraw2) {
                        paintOverlay(screen, -1);
                    }
                    if (!dialogOpen) {
                        if (!needsRedraw2) {
                            drawTitle(63);
                        }
                        drawMenuItems(5);
                        clearRect(0, 0, getWidth(), getHeight());
                    }
                }
                return;
            case 20:
                handleEvent(event);
                return;
            // Scrolling text screen: text 74 is formatted with the MIDlet-Version property and
            // scrolled across a strip of height listStep.
            case 21:
                {
                    int e = event;
                    if (event == 0) {
                        // The strip is a mutable screenWidth by listStep image filled with one
                        // colour; progress starts at 30 + listStep.
                        backgroundImage = Image.createImage(screenWidth, listStep);
                        offscreenGraphics = backgroundImage.getGraphics();
                        offscreenGraphics.setColor(29596);
                        offscreenGraphics.fillRect(0, 0, screenWidth, listStep);
                        animPhase = 0;
                        animFrameNo = 0;
                        animLastFrame = 0;
                        animCounter = 0;
                        if (showIntro) {
                            if (Renderer.isSupported()) {
                                setPromptModes(4, -1, false);
                            } else {
                                setPromptModes(4, -1, false);
                            }
                        } else {
                            setPromptModes(-1, 2, false);
                        }
                        currentText = getText(74);
                        currentText = format(currentText, midlet.getAppProperty("MIDlet-Version"));
                        // The first measured width becomes logoWidth, which sets how far the text
                        // scrolls before it stops.
                        textWidths = fontSet[75].measureText(currentText, lowerY, 0);
                        logoWidth = textWidths[0];
                        progress = 30 + listStep;
                        forceRedraw = true;
                    }
                    if (e == 1) {
                        int k3 = readKey();
                        int step = 2;
                        // Key 19 leaves for the main menu only outside the intro. During the
                        // intro, confirm goes to state 26 when the Renderer is supported and to
                        // state 6 otherwise.
                        if (k3 == 19) {
                            if (!showIntro) {
                                changeState(6);
                                setScreen(18);
                            }
                        } else if (isKeyHeld(2) || isKeyHeld(14)) {
                            step = 4;
                        } else if (k3 == 18 || k3 == 5 || k3 == 11) {
                            if (showIntro && Renderer.isSupported()) {
                                showIntro = false;
                                changeState(26);
                                setScreen(20);
                            } else if (showIntro) {
                                changeState(6);
                                showIntro = false;
                                setScreen(20);
                            }
                        }
                        flushBuffer();
                        if (progress > -logoWidth) {
                            progress -= step;
                        }
                        if (animCounter >= logoWidth + 5) {
                            animCounter = 0;
                        }
                        // With listStep 28 and step 2, animPhase runs 0, 2, …, 26 and wraps to 0.
                        // animFrameNo = animPhase / 14 is then 0 or 1, and animTick runs whenever
                        // it equals animLastFrame.
                        animPhase += step;
                        if (animPhase >= listStep) {
                            animPhase = 0;
                        }
                        animFrameNo = animPhase / 14;
                        if (animLastFrame == listStep / 14) {
                            animLastFrame = 0;
                        }
                        if (animFrameNo == animLastFrame) {
                            animTick();
                        }
                        navigateTo(0);
                    }
                    // forceRedraw is set at the end of every paint, so the strip repaints on every
                    // frame.
                    if (e == 2) {
                        setDrawColor(16230);
                        setClip(0, 0, getWidth(), screenHeight);
                        drawTitle(53);
                        clearRect(0, 30, screenWidth, listStep);
                        drawImageLayer(backgroundImage, 30, screenWidth, listStep);
                        screen.setColor(2680819);
                        screen.drawRect(0, 44, screenWidth, 0);
                        screen.drawRect(0, 30 + listStep, screenWidth, 0);
                        setDrawColor(-1);
                        drawFrame(screenWidth / 2, screenHeight - 14, 1, 5);
                        forceRedraw = true;
                        paintScreen();
                    }
                    // Leaving releases the strip image, its graphics and the text, then requests
                    // garbage collection.
                    if (e == 3) {
                        offscreenGraphics = null;
                        backgroundImage = null;
                        textWidths = null;
                        currentText = null;
                        System.gc();
                    }
                    if (e == 4) {
                        isSuspended = false;
                    }
                    if (e == 5) {
                        isSuspended = true;
                        stopPlayback();
                    }
                    return;
                }
            // Shows text 119 wrapped to the screen width; confirm opens the Renderer screen (state
            // 12).
            case 26:
                {
                    int e = event;
                    if (event == 0) {
                        setPromptModes(1, -1, false);
                        currentText = getText(119);
                        textWidths = fontSet[75].measureText(currentText, screenWidth, 0);
                        forceRedraw = true;
                    }
                    int k2;
                    if (e == 1 && ((k2 = readKey()) == 18 || k2 == 5 || k2 == 11)) {
                        changeState(12);
                        setScreen(20);
                    }
                    if (e == 2 && (forceRedraw || dirtyScreen)) {
                        setDrawColor(0);
                        setClip(0, 0, screenWidth, screenHeight);
                        fontSet[75].setPalette(0);
                        fontSet[75].drawTextBox(screen, currentText, textWidths, centerX, centerY, 0, -1, 3);
                    }
                    return;
                }
            // End-of-stage dialog. In mode 32 it shows message 76 after a game over, or 86 with
            // optional 87; in any other mode it asks prompt 71.
            case 27:
                if (event == 0) {
                    pendingCommand = 2;
                    if (gameMode == 32) {
                        if (gameOver) {
                            showMessage(76, -1);
                            gameOver = false;
                        } else {
                            showMessage(86, showCreditsFlag ? 87 : -1);
                            showCreditsFlag = false;
                        }
                    } else {
                        navigate(6);
                        showPrompt(71, 1, true);
                    }
                }
                if (event == 1) {
                    if (actionPending) {
                        actionPending = false;
                        if (keyCode == 71) {
                            if (Unit.scrollOffset != 0) {
                                Unit.scrollOffset = 0;
                            }
                            // For prompt 71, answers 0 and 2 return to the menus; answer 1
                            // continues to the next stage and clears the last key and touch.
                            if (pendingKey == 0 || pendingKey == 2) {
                                menuLayout = commandCodesB;
                                pendingAction = 6;
                                changeState(4);
                                return;
                            }
                            if (pendingKey == 1) {
                                setFlag(true);
                                Unit.stageCount++;
                                lastTouch = -1;
                                lastKey = -1;
                                musicOnFlag = false;
                            }
                        }
                        if (keyCode == 22) {
                            menuLayout = commandCodesB;
                            pendingAction = 6;
                            changeState(4);
                            return;
                        }
                        // In mode 32, any answer not handled above saves, sets showIntro and
                        // queues action 21 through state 4.
                        if (gameMode == 32) {
                            saveSettings();
                            showIntro = true;
                            menuLayout = commandCodesB;
                            pendingAction = 21;
                            changeState(4);
                            return;
                        }
                    } else {
                        processPendingCommand();
                    }
                }
                return;
            // Waits until animStep exceeds 3, then resets GameState, collects visible objects,
            // returns to play and ends the level. Events other than 1 and 2 go to handleEvent.
            case 28:
                if (event == 1) {
                    if (animStep > 3) {
                        GameState.reset();
                        GameState.collectVisible();
                        changeState(20);
                        endLevel();
                        return;
                    }
                } else {
                    // Paint drains the actor queue, paints the frame, then fills the whole screen
                    // with the current colour.
                    if (event == 2) {
                        ActorUpdater.drainQueue(1);
                        paintScreenFrame();
                        screen.fillRect(0, 0, screenWidth, screenHeight);
                        return;
                    }
                    handleEvent(event);
                }
                return;
            // Transition back into play: event 0 only refreshes the screen, and once animStep
            // exceeds 3 it returns to state 20.
            case 30:
                {
                    if (event == 0) {
                        refreshScreen();
                        return;
                    }
                    if (event == 1) {
                        if (animStep > 3) {
                            // When slotModes[cameraOffset] is not 2, the unit is placed at
                            // fxPanel's centre x and bounds[1] before returning to play.
                            if (slotModes[cameraOffset] != 2) {
                                Unit.initFromData(fxPanel.getCenterX(), fxPanel.bounds[1]);
                                GameState.collectVisible();
                            }
                            changeState(20);
                        }
                        Unit.soundOnFlag = true;
                        refreshScreen();
                        handleEvent(event);
                        return;
                    }
                    if (event == 2) {
                        ActorUpdater.drainQueue(1);
                        paintScreenFrame();
                        screen.fillRect(0, 0, screenWidth, screenHeight);
                        return;
                    }
                    // Events 3, 4 and 5 run CreatureAi.checkAndSetFlag before the shared
                    // handleEvent.
                    CreatureAi.checkAndSetFlag();
                    handleEvent(event);
                    return;
                }
            case 31:
                handleResultEvent(event);
                break;
            case 32:
                handleMenuEvent(event);
                return;
            case 33:
                handleInput(event);
                return;
            // Menu from creditsItemIds: confirm queues action 33, and key 19 queues action 14.
            case 34:
                if (event == 0) {
                    setMenuItems(5, creditsItemIds, 5);
                    setPromptModes(0, 2, false);
                    barProgress = 0;
                    forceRedraw = true;
                }
                if (event == 3) {
                    savedCursors[3] = cursorIndex2;
                    // Leaving toward action 17 ends the pause-menu context and sets the pause
                    // menu's cursor slot to row 3.
                    if (pendingAction == 17) {
                        isHardMode = false;
                        savedCursors[9] = 3;
                    }
                }
                if (event == 1) {
                    moveSelection();
                    int k2;
                    if ((k2 = pollKey()) != 18 && k2 != 5 && k2 != 11) {
                        if (k2 == 19) {
                            pendingCommand = 4;
                            pendingAction = 14;
                            setScreen(18);
                        }
                    } else {
                        pendingCommand = 4;
                        pendingAction = 33;
                        savedCursors[1] = 0;
                        setScreen(20);
                    }
                    processPendingCommand();
                }
                if (event == 2 && (forceRedraw || dirtyScreen || needsRedraw2)) {
                    // Outside the pause-menu context the overlay uses id 51. Inside it, a plain
                    // overlay and title 51 are drawn, and only while no dialog is open.
                    if (!isHardMode) {
                        paintOverlay(screen, 51);
                    }
                    if (!dialogOpen) {
                        if (isHardMode) {
                            paintOverlay(screen, -1);
                        }
                        if (isHardMode) {
                            drawTitle(51);
                        }
                        drawMenuItems(10);
                        clearRect(0, 0, screenWidth, screenHeight);
                    }
                }
                return;
            default:
                break;
        }
    }

}
