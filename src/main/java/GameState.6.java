import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state machine.
 */
public final class GameState extends MathUtil implements Updatable, MenuLayout, HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable
{
    /** Identifier of the current state. */
    public static int currentMode;

    public static boolean pendingFlag;

    public static int frameCounter;

    public static int pendingState = -1;

    public static final int[] noItemTable = null;
    public static final int[] hintKeys = {52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    public static final int[] levelMenuItems =
    {
        46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55,
        2, 41, 40, 0, 55, 9, 53, 0, 42
    };
    public static final int[] menuTableB = {24, 22, 21, 20, 23, 25, 57, 52, 6, 140, 0, 55};
    public static final int[] menuTableC =
    {
        24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55,
        7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42
    };
    /**
     * One entry per track 0 to 6; currentTrack indexes it directly.
     */
    static final int[] gridSizes = {2, 2, 2, 2, 2, 2, 2};

    public static int lives;
    public static int modeReady = 1;
    public static int modeRunning = 2;

    public static byte[] audioBuffer;

    public static int bufferPos;

    public static byte[] recordBuffer;

    public static int cursor;

    /** Menu item table in use. */
    public static int[] activeItemTable;

    public static int menuMode;

    /** Vertical position of the scrolling title text. */
    public static int textScroll;

    public static int pageCode;

    public static int extraCount;

    public static SpriteFrames currentLevel;

    public static SpriteFrames[] panels;

    /** Index of the current level. */
    public static int currentTrack;

    public static int[] enemyIds;
    public static int bonusCount;

    static short[] glyphWidths;

    public static int frameCount;

    static ByteArrayInputStream[] soundStreams;

    public static int[] frameCounts;

    public static final int[] choiceIds;

    public static int[] cursorSlots;

    public static int[] itemCodes;

    public static int pageSize;

    /** Selected entry of the level list. */
    public static int cursorIndex;

    public static int countdown;

    public static int flashCounter;
    public static int flashLimit;

    public static int focusIndex;

    public static boolean needsRedraw;

    public static boolean soundOn;

    /** Set when a prompt has been answered. */
    public static boolean actionPending;

    public static int heldFrames;

    /** Prompt that was answered and the chosen answer. */
    public static int actionCode;
    public static int actionArg;

    public static int frameTicks;

    public static final int textFlags;
    public static int backX;
    public static int backY;
    public static int backWidth;
    public static int backHeight;

    public static int messageRow;
    public static boolean hasMessage;

    static int frameNum;
    public static boolean paused2;

    public static int scrollTotal;
    public static int cameraX;

    public static int cursorX;
    public static int cursorY;

    public static int[] valueTable;

    public static boolean levelCompleted;

    static Actor player;

    public static boolean hasSelection;

    public static boolean firstVisit;

    public static boolean menuOpen2;

    public static Image backBuffer;
    public static int textWidth;

    public static boolean bonusUnlocked;
    public static boolean confirming;
    public static boolean animating;

    public static int eventCount;
    public static boolean scrolling;
    public static int scrollAcc;
    public static final int maxScroll;

    /** Dialogue lines, their speaker types, first shown line and drawn length. */
    public static String[] labels;
    public static int[] labelTypes;
    static int[] cursorPos;
    public static int[] cursorOffset;
    public static int labelIndex;

    public static int labelCount;
    static String[] speakerNames;
    public static Animator portraitAnim;
    public static long elapsedMillis;
    public static int retryCount;
    public static int attemptCount;
    public static boolean statsDone;
    public static boolean exitRequested2;
    static boolean hasSaved;

    public static Actor[] sprites;

    public static int fadeTarget;
    public static boolean muted;
    public static boolean bonusPending;

    public static SpriteFrames[] sprites2;
    public static String currentText;
    public static int barWidthUnits;
    public static short[] textWidths;
    public static boolean dirty;

    /** Title screen with the scrolling version text. */
    private static void updateLoading(int phase)
    {
        if (phase == 0)
        {
            initBackBuffer();

            if (menuOpen2)
            {
                if (ResourceLoader.isReady())
                {
                    setSelection(4, -1, false);
                }
                else
                {
                    setSelection(4, -1, false);
                }
            }
            else
            {
                setSelection(-1, 2, false);
            }

            currentText = getText(74);
            currentText = MathUtil.insertArg(currentText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
            textWidths = sprites2[75].wrapText(currentText, ScreenConstants.barY, 0);
            textWidth = textWidths[0];
            // The text starts at the lower edge of the band that the paint phase clips to, y 30 to
            // 30 + gridRowY.
            textScroll = 30 + ScreenConstants.gridRowY;
            dirty = true;
        }

        if (phase == 1)
        {
            int key = MathUtil.pollKey();
            int step = 2;

            // The back key leaves only while menuOpen2 is clear.
            if (key == 19)
            {
                if (!menuOpen2)
                {
                    queueState(6);
                    showInfo(18);
                }
            }
            else if ((MathUtil.isKeyDown(2) || (MathUtil.isKeyDown(14))))
            {
                step = 4;
            }
            else if ((key == 18) || (key == 5) || (key == 11))
            {
                // Confirm keys act only while menuOpen2 is set, as handleOptionsInput leaves it in
                // mode 32. State 26 needs ResourceLoader ready; otherwise the game goes to state
                // 6.
                if (menuOpen2 && ResourceLoader.isReady())
                {
                    menuOpen2 = false;
                    queueState(26);
                    showInfo(20);
                }
                else if (menuOpen2)
                {
                    queueState(6);
                    menuOpen2 = false;
                    showInfo(20);
                }
            }

            // Keys are cleared every frame, so a press is not handled twice.
            MathUtil.clearKeys();

            // The text moves up until it has passed -textWidth, then stops.
            if (textScroll > -textWidth)
            {
                textScroll -= step;
            }

            if (backHeight >= (textWidth + 5))
            {
                backHeight = 0;
            }

            backX += step;

            if (backX >= ScreenConstants.gridRowY)
            {
                backX = 0;
            }

            // With step 2, backY changes every ten frames.
            backY = backX / 20;

            if (backWidth == (ScreenConstants.gridRowY / 20))
            {
                backWidth = 0;
            }

            if (backY == backWidth)
            {
                drawScrollRow(75);
            }

            applyStepChecked(0, false);
        }

        if (phase == 2)
        {
            MathUtil.setColor(0x3f66);
            MathUtil.fillRect(0, 0, MathUtil.viewWidth(), ScreenConstants.screenHeight);
            drawTitle(53);
            MathUtil.setClip(0, 30, ScreenConstants.screenWidth, ScreenConstants.gridRowY);
            drawScrolledImage(backBuffer, 0, 30, ScreenConstants.screenWidth, ScreenConstants.gridRowY);
            MathUtil.graphics.setColor(0x28e7f3);
            MathUtil.graphics.drawRect(0, 50, ScreenConstants.screenWidth, 0);
            MathUtil.graphics.drawRect(0, 30 + ScreenConstants.gridRowY, ScreenConstants.screenWidth, 0);
            MathUtil.setColor(0xffffffff);
            drawStripe(ScreenConstants.screenWidth / 2, ScreenConstants.screenHeight - 14, 1, 5);
            dirty = true;
            drawOverlay();
        }

        if (phase == 3)
        {
            releaseBuffers();
        }

        if (phase == 4)
        {
            muted = false;
        }

        if (phase == 5)
        {
            muted = true;
            resetFrame();
        }
    }

    /** Running level: timing, pause key and painting. */
    private void updateGame(int phase)
    {
        if (phase == 0)
        {
            // noItemTable is null, so no item table is active while the level runs.
            activeItemTable = noItemTable;

            // Mode 4 starts a fresh run. The state is saved first, then the time and counters
            // shown by updateResults are cleared.
            if (currentMode == 4)
            {
                saveState();
                elapsedMillis = 0L;
                retryCount = 0;
                attemptCount = 0;
                fadeTarget = 0;
                paused2 = false;
                eventCount = 0;
                animating = false;
                Actor.cameraOffset = 0;
                Actor.needsReset = true;
            }

            if (hasActiveScripts())
            {
                if (hasSaved)
                {
                    setSelection(-2, 5, false);
                }
                else
                {
                    setSelection(-2, -1, false);
                }

                if (hasMessage)
                {
                    currentText = getTableText(1, messageRow);
                    textWidths = sprites2[75].wrapText(currentText, ScreenConstants.barY, textFlags);
                }
            }
            else
            {
                setSelection(-2, -1, false);
            }

            resetRedrawFlags();

            if ((currentTrack == 0) && hasSelection && (currentMode != 17))
            {
                showInfo(4);
            }
        }

        if (phase == 1)
        {
            // The level clock stops only while scripts are active and a save exists. This is the
            // time shown on the results screen.
            if (!hasActiveScripts() || !hasSaved)
            {
                elapsedMillis += (long) MathUtil.frameMillis;
            }

            tick();

            int code;

            // && binds tighter than ||. The pause key counts only while the player's action is not
            // 458752, but an interruption counts whenever muted is clear. The interruption is the
            // only way into the state 27 branch below.
            if (((code = MathUtil.readKey()) == 18) && (player.actionId != 458752) || MathUtil.interrupted && !muted)
            {
                if (player.actionId == 458752)
                {
                    queueState(27);
                }
                else
                {
                    // muted is set before queuing state 17, so later frames of the same
                    // interruption do not queue it again.
                    muted = true;
                    showInfo(20);
                    queueState(17);
                }
            }
        }

        if (phase == 2)
        {
            // gridSizes is indexed by currentTrack, which must be 0 to 6 here.
            if (((currentMode == 28) || (currentMode == 30)) && (frameCounter <= 3) && (gridSizes[currentTrack] != 2))
            {
                drawFrame();
                MathUtil.graphics.setColor(0);
                MathUtil.graphics.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                return;
            }

            // The first frames of the level are painted black.
            if (frameNum <= 2)
            {
                MathUtil.setColor(0);
                MathUtil.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                return;
            }

            drawFrame();

            if (fadeTarget > 0)
            {
                return;
            }
        }

        if (phase == 4)
        {
            muted = false;
            resetRedrawFlags();
        }

        if (phase == 5)
        {
            muted = true;
            resetFrame();
        }
    }

    private void updatePause(int phase)
    {
        if (phase == 1)
        {
            // Phase 1 does nothing for the first three frames. After that it releases the entities
            // and goes to state 20.
            if (frameCounter > 3)
            {
                EntityUtil.release();
                EntityUtil.reset();
                queueState(20);
                updateMove();
                return;
            }
        }
        else
        {
            if (phase == 2)
            {
                SpriteUpdater.setMode(1);
                drawFrame();
                MathUtil.graphics.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                return;
            }

            updateGame(phase);
        }
    }

    private void updateMenu(int phase)
    {
        // Phase 0 returns before updateGame, so the level setup in updateGame phase 0 does not run
        // here.
        if (phase == 0)
        {
            skipNextUpdate();
            return;
        }

        if (phase == 1)
        {
            if (frameCounter > 3)
            {
                if (gridSizes[currentTrack] != 2)
                {
                    Actor.setRespawn(player.centerX(), player.bounds[1]);
                    EntityUtil.reset();
                }

                queueState(20);
            }

            EntityUtil.update();
            skipNextUpdate();
            updateGame(phase);
            return;
        }

        if (phase == 2)
        {
            SpriteUpdater.setMode(1);
            drawFrame();
            MathUtil.graphics.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            return;
        }

        ActorAi.update();
        updateGame(phase);
    }

    /** Prompt shown over the level; handles the answer to it. */
    private void handleOptionsInput(int phase)
    {
        if (phase == 0)
        {
            focusIndex = 2;

            if (currentMode == 32)
            {
                if (hasSelection)
                {
                    showMessage(76);
                    hasSelection = false;
                }
                else
                {
                    showMessageWithDetail(86, bonusUnlocked ? 87 : -1);
                    bonusUnlocked = false;
                }
            }
            else
            {
                applyStepChecked(6, false);
                showPrompt(71, 1, true);
            }
        }

        if (phase == 1)
        {
            if (actionPending)
            {
                actionPending = false;

                if (actionCode == 71)
                {
                    if (Actor.cameraOffset != 0)
                    {
                        Actor.cameraOffset = 0;
                    }

                    // Answers 0 and 2 open the menu; 1 reloads the level and counts a restart.
                    if ((actionArg == 0) || (actionArg == 2))
                    {
                        activeItemTable = menuTableB;
                        menuMode = 6;
                        queueState(4);
                        return;
                    }

                    if (actionArg == 1)
                    {
                        loadLevel(true);
                        Actor.restartCount++;
                        clearSelection();
                    }
                }

                if (actionCode == 22)
                {
                    activeItemTable = menuTableB;
                    menuMode = 6;
                    queueState(4);
                    return;
                }

                // In mode 32 any answer saves and opens menu mode 21 with menuOpen2 set, which the
                // title screen checks.
                if (currentMode == 32)
                {
                    saveState();
                    menuOpen2 = true;
                    activeItemTable = menuTableB;
                    menuMode = 21;
                    queueState(4);
                    return;
                }
            }
            else
            {
                handleMenuAction(true);
            }
        }
    }

    /** Full-screen text page closed by a confirm key. */
    private static void drawSplash(int phase)
    {
        if (phase == 0)
        {
            setSelection(1, -1, false);
            currentText = getText(119);
            textWidths = sprites2[75].wrapText(currentText, ScreenConstants.screenWidth - 0, 0);
            dirty = true;
        }

        int key;

        if (phase == 1)
        {
            if (((key = MathUtil.pollKey()) == 18) || (key == 5) || (key == 11))
            {
                queueState(12);
                showInfo(20);
            }
        }

        if (phase == 2)
        {
            if (dirty || MathUtil.interrupted)
            {
                MathUtil.setColor(0);
                MathUtil.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                sprites2[75].setPalette(0);
                sprites2[75].drawWrapped(MathUtil.graphics, currentText, textWidths, ScreenConstants.centerX, ScreenConstants.centerY, 0, -1, 3);
            }
        }
    }

    /** Dialogue sequence: pages through the lines and scrolls the actors. */
    private void updateCredits(int phase)
    {
        if (phase == 0)
        {
            if (labelCount > 1)
            {
                setSelection(-2, 5, false);
            }
            else
            {
                setSelection(-2, -1, false);
            }

            dirty = true;
            confirming = true;
        }

        // Only a finished sequence clears the scrolling and confirming flags.
        if ((phase == 3) && (labelIndex == labelCount))
        {
            scrolling = false;
            confirming = false;
            resetRedrawFlags();
        }

        if (phase == 1)
        {
            int code;

            if (((code = MathUtil.readKey()) == 5) || (code == 11))
            {
                short[] widths;
                short width;
                short offset;

                // This wrap width must match the one in drawLabel so both work on the same line
                // table. Element 0 is the line count, and each line takes three entries; entry
                // (line - 1) * 3 + 1 is taken as that line's end. With cursorPos[0] at 0, five
                // lines end the page at widths[7] and two lines at widths[4].
                if ((width = (widths = sprites2[75].wrapText(labels[labelIndex], (labelTypes[labelIndex] == -1) ? UiLayout.buttonRight : ScreenConstants.anchorX, -1))[0]) > (cursorPos[0] + 3))
                {
                    offset = widths[((cursorPos[0] + 3) - 1) * 3 + 1];
                }
                else
                {
                    offset = widths[(width - 1) * 3 + 1];
                }

                // First press completes the visible lines, the next one moves to the following page or line.
                if (cursorPos[0] < (width - 3))
                {
                    if (cursorOffset[0] >= offset)
                    {
                        cursorPos[0] = cursorPos[0] + 3;
                        cursorOffset[0] = 0;
                    }
                    else
                    {
                        cursorOffset[0] = offset;
                    }
                }
                else
                {
                    // A page holds three lines. With seven lines, presses move cursorPos[0] from 0
                    // to 3 and then to 6; at 6 no line lies past the page, so the next completed
                    // press moves to the next label. labelIndex can reach labelCount here, and the
                    // check further down then queues state 20.
                    if (cursorOffset[0] >= offset)
                    {
                        labelIndex++;
                        cursorPos[0] = cursorOffset[0] = 0;
                    }
                    else
                    {
                        cursorOffset[0] = offset;
                    }
                }

                showInfo(19);
            }

            // The skip key counts only with more than one line, the same case in which phase 0
            // passes 5 to setSelection. A set hasSelection skips at once without playing the
            // sound.
            if (((code == 19) && (labelCount > 1)) || hasSelection)
            {
                labelIndex = labelCount;
                exitRequested2 = true;

                if (!hasSelection)
                {
                    showInfo(19);
                }

                queueState(20);
                MathUtil.clearKeys();
                return;
            }

            if ((code == 18) || MathUtil.interrupted)
            {
                showInfo(20);
                queueState(17);
                MathUtil.clearKeys();
                return;
            }

            if (labelIndex == labelCount)
            {
                queueState(20);
            }

            if ((labelIndex != labelCount) && scrolling)
            {
                int delta = 0;
                int step = 25;
                Actor actor;

                // The loop stops at the first null entry, so the actors must be packed at the
                // start of sprites.
                for (int idx = 0; (idx < sprites.length) && ((actor = sprites[idx]) != null); idx++)
                {
                    // Once a left-facing actor of type 73 or 0 is found, step stays -25 for it and
                    // every later actor, while earlier actors have already moved by +25. The final
                    // step is what scrollAcc and scrollTotal receive.
                    if ((actor != null) && actor.facingLeft() && ((actor.actorType == 73) || (actor.actorType == 0)))
                    {
                        step = -25;
                    }

                    if (actor != null)
                    {
                        actor.setX(actor.posX + step);
                    }

                    if (actor != null)
                    {
                        SpriteUpdater.updateActor(actor);
                    }
                }

                scrollAcc += step;
                scrollTotal += step;

                // When the accumulated shift reaches maxScroll, every actor moves back by it and
                // scrollTotal loses the same amount, so positions stay bounded. After the wrap,
                // scrollTotal is back to its value at the previous wrap.
                if (MathUtil.abs(scrollAcc) >= maxScroll)
                {
                    scrollTotal -= scrollAcc;

                    Actor shifted;

                    for (int idx = 0; (idx < sprites.length) && ((shifted = sprites[idx]) != null); idx++)
                    {
                        if (shifted != null)
                        {
                            shifted.setX(shifted.posX - scrollAcc);
                        }
                    }

                    scrollAcc = 0;
                }

                updateMove();
            }
            else
            {
                scrollAcc = 0;
            }
        }

        if (phase == 2)
        {
            dirty = true;

            if (dirty || MathUtil.interrupted)
            {
                // Nothing is drawn once the last line has been passed, so labels is never read at
                // index labelCount.
                if (labelIndex == labelCount)
                {
                    return;
                }

                SpriteUpdater.setMode(1);
                drawFrame();
                drawLabel();
            }
        }

        if (phase == 5)
        {
            muted = true;
            resetFrame();
        }
    }

    /** Draws the current dialogue line with its speaker. */
    private static void drawLabel()
    {
        Graphics graphics = MathUtil.graphics;
        SpriteFrames frames = sprites2[75];
        String label = labels[labelIndex];
        short[] widths;
        short lineCount = (widths = frames.wrapText(label, (labelTypes[labelIndex] == -1) ? UiLayout.buttonRight : ScreenConstants.anchorX, -1))[0];
        int start = 0;
        short end;

        if (lineCount > (cursorPos[0] + 3))
        {
            end = widths[((cursorPos[0] + 3) - 1) * 3 + 1];
        }
        else
        {
            end = widths[(lineCount - 1) * 3 + 1];
        }

        // The page end is stored each time the label is drawn, so once a page has been painted it
        // counts as complete and the next confirm turns the page.
        cursorOffset[0] = end;

        int type;

        drawBanner(type = labelTypes[labelIndex]);
        frames.setPalette(0);
        // Text starts at x 12 for a line without a speaker and at 70 otherwise. Three lines are
        // drawn, starting at line cursorPos[0].
        frames.drawWrappedLines(graphics, label, widths, (type == -1) ? 12 : 70, 8, cursorPos[0], 3, 20, cursorOffset[0]);
        frames.resetState();
        frames.finishDraw();
    }

    private static void loadLabels()
    {
        // 21 speaker names come from text ids 89 to 109, loaded once on first use.
        speakerNames = new String[21];

        for (int i = 0; i < speakerNames.length; i++)
        {
            speakerNames[i] = getText(89 + i);
        }
    }

    /** Loads the dialogue lines firstRow..lastRow of a text table; the first character of each line selects the speaker. */
    public static boolean setupMenu(int menuId, int table, int firstRow, int lastRow)
    {
        // A first row of -1 loads nothing and leaves labelIndex and labelCount as they were.
        if (firstRow == -1)
        {
            return false;
        }

        if (speakerNames == null)
        {
            loadLabels();
        }

        // A last row before the first loads just the first row.
        if (lastRow < firstRow)
        {
            lastRow = firstRow;
        }

        // Rows are inclusive, so rows 4 to 6 give three lines. labels, labelTypes, cursorPos and
        // cursorOffset are filled here but not allocated, so they must already hold enough
        // entries.
        labelCount = (lastRow - firstRow) + 1;

        for (int i = 0; i < labelCount; i++)
        {
            String entry = getTableText(table, firstRow + i);

            // The first character is a digit. '0' gives -1, a line shown without a speaker name,
            // and '1' gives 0, the first entry of speakerNames. Every entry needs at least two
            // characters, since the text starts after the digit and one separator.
            labelTypes[i] = entry.charAt(0) - 0x30 - 1;

            if (labelTypes[i] == -1)
            {
                labels[i] = entry.substring(2, entry.length()).trim();
            }
            else
            {
                labels[i] = new StringBuffer().append(speakerNames[labelTypes[i]]).append(" : ").append(entry.substring(2, entry.length()).trim()).toString();
            }
        }

        labelIndex = 0;

        for (int i = 0; i < 2; i++)
        {
            cursorOffset[i] = 0;
            cursorPos[i] = 0;
        }

        cursorX = 0;
        cursorY = 0;

        // The portrait animator is created once. drawBanner uses it, so setupMenu must run before
        // any label is drawn.
        if (portraitAnim == null)
        {
            portraitAnim = new Animator();
            portraitAnim.setSprite(sprites2[8]);
        }

        portraitAnim.setAnimation(19, -1);
        portraitAnim.setPosition(220, 80);
        return true;
    }

    /** Text key is the table number in the upper bits and the row in the lower ten. */
    static String getTableText(int table, int row)
    {
        int key;

        // The key keeps the table number above the low ten bits and the row in them, so a row must
        // stay below 1024 or it spills into the table bits. Table 1, row 5 gives 1029.
        return MathUtil.loadString(key = ((table << 10) | row));
    }

    private static void drawBanner(int iconIndex)
    {
        sprites2[8].drawSprite(MathUtil.graphics, 65, 120, 40, 0);

        if (iconIndex != -1)
        {
            sprites2[16].drawFrameAt(MathUtil.graphics, iconIndex, 0, 35, 45, 0, 0, 0);
        }

        portraitAnim.draw();
        // The portrait advances by one frame time per paint, after it has been drawn.
        portraitAnim.update(MathUtil.frameMillis);
    }

    /** Level results: records progress and reveals the statistics one after another. */
    private static void updateResults(int phase)
    {
        if (phase == 0)
        {
            firstVisit = true;

            // The bonus is granted once, only when track 6 is finished with character 0;
            // bonusCount stops at 1.
            if ((currentTrack == 6) && (bonusCount < 1) && (Actor.characterIndex == 0))
            {
                bonusCount++;
                bonusUnlocked = true;
            }

            // Progress is only raised, and is capped at 6. Finishing track 3 with 2 stored stores
            // 4; finishing track 6 stores 6.
            if (enemyIds[Actor.characterIndex] <= currentTrack)
            {
                enemyIds[Actor.characterIndex] = (currentTrack + 1 > 6) ? 6 : currentTrack + 1;
            }

            for (int i = 0; i < Actor.levelFlags.length; i++)
            {
                Actor.levelFlags[i] = 0;
            }

            if (currentTrack == 6)
            {
                setSelection(0, -1, false);
            }
            else
            {
                setSelection(0, 2, false);
            }

            dirty = true;
            recordBuffer = null;
            audioBuffer = null;
            MathUtil.stateTicks = 0;
            statsDone = false;
            applyStepChecked(7, false);
            // The level is cleared and the counters reset before saveState, so the save holds the
            // new progress.
            clearLevel();
            saveState();
            MathUtil.clearKeys();
        }

        if (phase == 1)
        {
            int code;

            if (((code = MathUtil.readKey()) != 5) && (code != 11) && (code != 18))
            {
                if (code == 19)
                {
                    // Key 19 advances only below the last track, but the sound plays either way.
                    if (currentTrack < 6)
                    {
                        currentTrack++;
                        activeItemTable = menuTableB;
                        menuMode = 6;
                        queueState(4);
                    }

                    showInfo(18);
                }
            }
            else
            {
                showInfo(20);

                // The first confirm only skips the reveal of the statistics.
                if (!statsDone)
                {
                    // A timer of 200 passes every threshold in the paint phase, so the next paint
                    // shows all lines and sets statsDone. A second confirm then leaves.
                    MathUtil.stateTicks = 200;
                    return;
                }

                int lastLevel;

                // After track 6 the game goes to state 27; any other track opens menu mode 20 for
                // the next one.
                if ((lastLevel = (currentTrack == 6) ? 1 : 0) == 0)
                {
                    menuMode = 20;
                    activeItemTable = menuTableC;
                    currentTrack++;
                    queueState(4);
                }
                else
                {
                    queueState(27);
                }
            }
        }

        if ((phase == 2) && !pendingFlag)
        {
            int valueX = ScreenConstants.valueColumnX;

            barWidthUnits = 500;
            drawBackground(MathUtil.graphics, -1);
            drawTitle(77);
            sprites2[75].drawString(MathUtil.graphics, getText(LayoutTable.levelNameIds[currentTrack]).toUpperCase(), ScreenConstants.centerX, 55, 3);
            sprites2[75].setPalette(0);
            sprites2[75].drawString(MathUtil.graphics, getText(78), 3, 114, 6);

            // 125000 ms gives "02 : 05"; minutes above 99 show three digits.
            int minutes = (int) (elapsedMillis / 60L / 1000L);
            int seconds = (int) (elapsedMillis / 1000L % 60L);

            sprites2[75].drawString(MathUtil.graphics,
                    new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(" : ").append(seconds < 10 ? "0" : "")
                    .append(seconds).toString(), valueX, 114, 10);

            // Each further line appears once the state timer has passed its threshold.
            if (MathUtil.stateTicks <= 15)
            {
                return;
            }

            sprites2[75].drawString(MathUtil.graphics, getText(79), 3, 148, 6);
            sprites2[75].drawString(MathUtil.graphics, new StringBuffer().append("").append(player.counters[10]).toString(), valueX, 148, 10);

            if (MathUtil.stateTicks <= 30)
            {
                return;
            }

            sprites2[75].drawString(MathUtil.graphics, getText(80), 3, 182, 6);
            sprites2[75].drawString(MathUtil.graphics, new StringBuffer().append("").append(retryCount).toString(), valueX, 182, 10);

            if (MathUtil.stateTicks <= 45)
            {
                return;
            }

            sprites2[75].drawString(MathUtil.graphics, getText(81), 3, 216, 6);
            sprites2[75].drawString(MathUtil.graphics, new StringBuffer().append("").append(attemptCount).toString(), valueX, 216, 10);

            if (MathUtil.stateTicks <= 60)
            {
                return;
            }

            // statsDone is set only here, after the timer has passed 60 and only while pendingFlag
            // is clear.
            statsDone = true;
        }

        if (phase == 5)
        {
            resetFrame();
        }
    }

    /** Level selection list. */
    private void updateLevelSelect(int phase)
    {
        if (phase == 0)
        {
            setPlaylist(6, choiceIds, 5);
            setSelection(0, 2, false);
            barWidthUnits = 0;
            dirty = true;

            // Choices past bonusCount are removed: with bonusCount 0 only the first stays, and
            // with 1 the first two.
            for (int i = 0; i < choiceIds.length; i++)
            {
                if (i > bonusCount)
                {
                    removeItem(choiceIds[i], false);
                }
            }
        }

        if (phase == 3)
        {
            cursorSlots[3] = cursorIndex;
        }

        if (phase == 1)
        {
            if (actionPending)
            {
                actionPending = false;
                barWidthUnits = 0;

                if ((actionCode == 25) && (actionArg == 1))
                {
                    // The selected character's progress is reset to track 0 and saved.
                    if (actionCode == 25)
                    {
                        enemyIds[Actor.characterIndex] = 0;
                        currentTrack = 0;
                        hasSelection = false;
                        firstVisit = true;
                        bonusPending = false;
                        saveState();
                        cursorIndex = 0;
                        levelCompleted = false;
                        cursorSlots[0]--;
                        focusIndex = 1;
                        menuMode = 20;
                        activeItemTable = levelMenuItems;
                        showInfo(20);
                        cursorSlots[1] = 0;
                        soundOn = false;
                        return;
                    }
                    else
                    {
                        menuMode = 20;
                        activeItemTable = levelMenuItems;
                        currentTrack = 0;
                        cursorSlots[1] = 0;
                        soundOn = false;
                        queueState(4);
                        return;
                    }
                }
            }
            else
            {
                handleNavigation();
                int code;

                if (((code = MathUtil.readKey()) == 18) || (code == 5) || (code == 11))
                {
                    Actor.characterIndex = cursorIndex;

                    // currentTrack is -1 only after key 19 below. A character with progress then
                    // goes to menu mode 10.
                    if ((currentTrack < 0) && (enemyIds[cursorIndex] > 0))
                    {
                        focusIndex = 4;
                        menuMode = 10;
                    }
                    else
                    {
                        if (focusIndex == 1)
                        {
                            return;
                        }

                        if (currentTrack == 0)
                        {
                            if (!bonusPending)
                            {
                                focusIndex = 2;
                                showPrompt(25, 0, true);
                            }
                            else
                            {
                                focusIndex = 1;
                                menuMode = 20;
                                activeItemTable = levelMenuItems;
                                hasSelection = false;
                                bonusPending = false;
                                firstVisit = true;
                                saveState();
                                showInfo(20);
                            }
                        }
                        else
                        {
                            focusIndex = 4;
                            menuMode = 10;
                        }
                    }

                    showInfo(20);
                }
                else if (code == 19)
                {
                    currentTrack = -1;
                    focusIndex = 4;
                    menuMode = 8;
                    showInfo(18);
                }
            }

            handleMenuAction(true);
        }

        if (phase == 2)
        {
            if (needsRedraw)
            {
                dirty = true;
            }

            if (dirty || MathUtil.interrupted || needsRedraw)
            {
                drawBackground(MathUtil.graphics, 29);

                if (!soundOn)
                {
                    drawItemList(0);
                    MathUtil.setClip(0, 0, MathUtil.viewWidth(), MathUtil.viewHeight());
                }

                // The low 28 bits hold the item code and the top bit is a flag, so 0x8000001F is
                // code 31 with the flag set.
                if (((itemCodes[cursorIndex] & 0xfffffff) == 31) && ((itemCodes[1] & 0x80000000) == Integer.MIN_VALUE))
                {
                    String text = getText(88).toUpperCase();
                    short[] widths = sprites2[75].wrapText(text, ScreenConstants.screenWidth - 10, 0);

                    sprites2[75].drawWrapped(MathUtil.graphics, text, widths, ScreenConstants.centerX, ScreenConstants.centerY + 70, 0, -1, 3);
                }
            }
        }

        if (phase == 4)
        {
            dirty = true;
        }

        if (phase == 5)
        {
            resetFrame();
        }
    }
}
