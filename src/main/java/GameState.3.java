import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
extends MathUtil
implements Updatable, MenuLayout, HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable {

    public static int currentMode;
    public static int currentState;
    public static boolean paused;
    public static int frameCounter;
    public static int pendingAction = -1;
    public static int pendingState = -1;
    public static boolean savedDirty = false;
    /**
     * Fixed key table read elsewhere; entries are used as they stand.
     */
    public static final int[] hintKeys = new int[]{52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    static String[] resourcePaths = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17"};
    /**
     * Seven entries, one per track, matching the seven resource paths. currentTrack indexes it,
     * which is why the saved track is capped at 6.
     */
    static final int[] gridSizes = new int[]{2, 2, 2, 2, 2, 2, 2};
    static byte[][] tileTable = new byte[][]{{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14}, {15, 0, 18}, {15, 0, 18}};
    public static int cursor;
    public static int menuSubMode;
    public static int pageCode;
    public static int pageOffset;
    public static int pageCount;
    public static SpriteFrames currentLevel;
    public static int mapWidth;
    public static int mapHeight;
    public static int currentTrack;
    public static int[] enemyIds;
    public static int bonusCount;
    static short[] glyphWidths;
    public static int bonusCount2;
    public static int frameCount;
    static ByteArrayInputStream[] soundStreams;
    public static int[] frameCounts;
    public static final int[] menuItems;
    public static final int[] defaultSlots;
    public static int[] itemIds;
    public static int[] itemCodes;
    public static int countdown;
    public static int cursorIndex;
    public static int flashCounter;
    public static int flashLimit;
    public static int heldFrames;
    public static int fadeLevel;
    public static int focusIndex;
    public static boolean needsRedraw;
    public static boolean soundOn;
    public static boolean actionPending;
    public static int frameCount2;
    public static int actionCode;
    public static String statusText;
    public static String messageDetail;
    public static int actionArg;
    public static boolean active;
    public static int frameCounter2;
    /**
     * The four per-level arrays hold two entries per level, indexed level * 2 + Actor.slot: 7
     * levels × 2 = 14 bytes each.
     */
    public static byte[] levelFlags;
    public static byte[] levelScores;
    public static byte[] levelTimes;
    public static byte[] levelStars;
    public static boolean soundOn2;
    public static boolean vibrateOn;
    public static long startTime;
    public static final int listHeight;
    public static int backX;
    public static int backY;
    public static int backWidth;
    public static int backHeight;
    public static Graphics screenGraphics;
    /**
     * Holds the hint id the ticker was last built for. -86065491 means none, so the next blackout
     * tick rebuilds the ticker.
     */
    public static int bgColor;
    public static boolean blackout;
    static int frameNum;
    public static boolean paused2;
    public static int hintCount;
    public static int cameraX;
    public static int cameraY;
    public static int flashColor;
    public static boolean pauseRequested;
    public static boolean toggleHeld;
    public static boolean firstVisit;
    public static boolean animating;
    public static int scrollTotal;
    public static String[] labels;
    static int[] scrollLine;
    public static int[] cursorOffset;
    public static int bonusCount3;
    public static int bonusTimer;
    public static boolean menuOpen;
    public static boolean exitRequested2;
    public static boolean hasProgress;
    public static int saveVersion;
    public static boolean bonusPending;
    public static SpriteFrames[] sprites2;
    public static String currentText;
    public static int barWidthUnits;
    public static short[] textWidths;
    public static boolean dirty;
    /**
     * drawFrame draws the banner only while this differs from -86065491.
     */
    public static int bannerX;

    /**
     * Draws at most min(heldFrames, fadeLevel) rows, 40 px apart and centred on centerY. With 3
     * visible rows, listTop is centerY - 40 + offsetY and the rows sit at -40, 0 and +40. The
     * arrows sit 38 px beyond the first and last rows.
     */
    private static void drawItemList(int offsetY) {
        int visible = heldFrames < fadeLevel ? heldFrames : fadeLevel;
        int centerX = HudLayout.hudCenterX;
        int listTop = ScreenConstants.centerY - (visible - 1) * 20 + offsetY;
        int y = listTop;
        int upperArrowY = listTop - 38;
        int lowerArrowY = ScreenConstants.centerY + (visible - 1) * 20 + offsetY + 38;
        if (currentState == 6 && dirty) {
            currentLevel.drawFrame(MathUtil.graphics, 11, ScreenConstants.screenWidth >> 1, ScreenConstants.screenHeight >> 1, 0);
        }
        int focusedCode = 0;

        for(int row = 0; row < visible; ++row) {
            int i;
            // The index wraps modulo heldFrames, so a window starting at flashLimit can run past
            // the end. If heldFrames is 0, visible is 0 and the loop never reaches this modulo.
            if ((i = (flashLimit + row) % heldFrames) >= 0) {
                // The low 28 bits of an item code are the text id; bits 30 and 31 are flags.
                // itemCodes is read even when itemIds is null, in which case the label is the
                // countdown text plus a 1-based index.
                String label = itemIds != null ? getText(itemCodes[i] & 268435455) : getText(countdown) + " " + (i + 1);
                if ((itemCodes[i] & 268435455) == 11) {
                    label = label + ": " + (soundOn2 ? getText(16) : getText(17));
                }

                if ((itemCodes[i] & 268435455) == 12) {
                    label = label + ": " + (vibrateOn ? getText(16) : getText(17));
                }

                // Bit 31 selects palette 2 for this row's text. It is reset to 0 after each row so
                // later text starts from the default.
                if ((itemCodes[i] & -2147483648) == -2147483648) {
                    sprites2[75].setPalette(2);
                } else {
                    sprites2[75].setPalette(0);
                }

                // The row under the cursor always gets the selected frame. In state 6 its code is
                // kept for the description box below.
                if (row + flashLimit == cursorIndex) {
                    if (currentState == 6) {
                        if ((itemCodes[i] & 1073741824) == 1073741824) {
                            sprites2[2].drawFrame(MathUtil.graphics, 54, LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                            sprites2[75].drawString(MathUtil.graphics, label.toUpperCase(), LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1] - 0, 3);
                        } else {
                            sprites2[2].drawFrame(MathUtil.graphics, 1, LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                            currentLevel.drawFrame(MathUtil.graphics, 0 + (row << 1) + 1, LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                            currentLevel.drawFrame(MathUtil.graphics, 12 + (cursorIndex << 1) + 1, LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                        }

                        focusedCode = itemCodes[i];
                    } else {
                        sprites2[2].drawFrame(MathUtil.graphics, 3, centerX, y, 0);
                        sprites2[75].drawString(MathUtil.graphics, label.toUpperCase(), centerX, y, 3);
                    }
                } else if (dirty || row + flashLimit == flashCounter || (cursorIndex == flashLimit + visible - 1 || cursorIndex == flashLimit) && visible < heldFrames) {
                    if (currentState == 6) {
                        if ((itemCodes[i] & 1073741824) == 1073741824) {
                            sprites2[2].drawFrame(MathUtil.graphics, 53, LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                            sprites2[75].drawString(MathUtil.graphics, label.toUpperCase(), LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1] - 0, 3);
                        } else {
                            sprites2[2].drawFrame(MathUtil.graphics, 0, LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                            currentLevel.drawFrame(MathUtil.graphics, 0 + (row << 1), LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                            currentLevel.drawFrame(MathUtil.graphics, LevelLayout.levelRows[row][2], LevelLayout.levelRows[row][0], LevelLayout.levelRows[row][1], 0);
                        }
                    } else {
                        sprites2[2].drawFrame(MathUtil.graphics, 2, centerX, y, 0);
                        sprites2[75].drawString(MathUtil.graphics, label.toUpperCase(), centerX, y, 3);
                    }
                }

                sprites2[75].setPalette(0);
            }

            y += 40;
        }

        // If the cursor row is outside the window, focusedCode stays 0 and text id 0 is shown.
        // Codes with bit 30 set show no description.
        if (currentState == 6 && (dirty || needsRedraw)) {
            currentLevel.drawFrame(MathUtil.graphics, 10, 162, 130, 0);
            sprites2[75].setPalette(0);
            if ((focusedCode & 1073741824) != 1073741824) {
                currentText = getText(focusedCode & 268435455);
                textWidths = sprites2[75].wrapLines(currentText, 80, 0);
                sprites2[75].drawLines(MathUtil.graphics, currentText, textWidths, 170, 145, 0, -1, 3);
            }
        }

        // Scroll arrows appear only outside state 6 and only when more than three rows are
        // visible.
        if (currentState != 6 && visible > 3) {
            sprites2[2].drawFrame(MathUtil.graphics, 6, 120, upperArrowY, 0);
            sprites2[2].drawFrame(MathUtil.graphics, 8, 120, lowerArrowY, 0);
        }

        // needsRedraw is a one-frame request and is consumed here.
        needsRedraw = false;
    }

    private static void resetScroll() {
        cursorIndex = 0;
        flashLimit = 0;
        needsRedraw = true;
    }

    private static void showMessage(int code) {
        showMessageWithDetail(code, -1);
    }

    /**
     * A secondCode of -1 means no detail line. Text is wrapped to hudWidth - 12 to leave a margin.
     * frameCount2 = 0 selects the plain-message layout in drawDialog.
     */
    private static void showMessageWithDetail(int code, int secondCode) {
        frameCount2 = 0;
        actionCode = code;
        statusText = getText(code);
        messageDetail = secondCode != -1 ? getText(secondCode) : null;
        currentText = sprites2[75].wrapText(secondCode == -1 ? statusText : statusText + "\n\n" + messageDetail, HudLayout.hudWidth - 12);
        sprites2[75].prepareText(currentText);
        frameCounter2 = SpriteFrames.currentTick();
        dirty = true;
    }

    private static void showText(String text) {
        frameCount2 = 0;
        actionCode = -1;
        statusText = text;
        currentText = sprites2[75].wrapText(statusText, HudLayout.hudWidth - 12);
        sprites2[75].prepareText(currentText);
        frameCounter2 = SpriteFrames.currentTick();
        dirty = true;
    }

    /**
     * frameCount2 = 1 selects the prompt layout. active enables key 19 in handleInput as the
     * second answer.
     */
    private static void showPrompt(int code, int yes, boolean active) {
        frameCount2 = 1;
        GameState.active = active;
        actionCode = code;
        statusText = getText(code);
        if (actionCode == 67) {
            statusText = statusText + "?";
        }

        actionArg = yes;
        currentText = sprites2[75].wrapText(statusText, HudLayout.hudWidth - 12);
        sprites2[75].prepareText(currentText);
        frameCounter2 = SpriteFrames.currentTick();
        dirty = true;
    }

    private static void handleInput() {
        int key = MathUtil.lastKey();
        // Keys 18, 5 and 11 confirm with actionArg 1. The sound is skipped when the open dialog is
        // code 10.
        if (key == 18 || key == 5 || key == 11) {
            if (actionCode != 10) {
                showInfo(20);
            }

            actionArg = 1;
            focusIndex = 3;
            actionPending = true;
            dirty = true;
        }

        if (frameCount2 == 1 && active && key == 19) {
            actionPending = true;
            focusIndex = 3;
            dirty = true;
            actionArg = 0;
            actionArg = 2;
            showInfo(18);
        }

        // Runs on every call, whether or not a key matched.
        handleMenuAction(true);
    }

    private static void drawDialog() {
        // The clip width scales the view by barWidthUnits / 500. For example, a 240-wide view with
        // 250 units gives a 120-px clip at x = 60. Both branches below reset the clip to the full
        // screen, so it stays in effect only when frameCount2 is neither 0 nor 1.
        int scaledWidth = MathUtil.viewWidth() * barWidthUnits / 500;
        MathUtil.clipRect((MathUtil.viewWidth() - scaledWidth) >> 1, 0, scaledWidth, MathUtil.viewHeight());
        int centerY = HudLayout.hudCenterY;
        if (frameCount2 == 0) {
            MathUtil.clipRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            if (!hasActiveScripts() || currentMode == 32) {
                drawOverlay(MathUtil.graphics, -1);
            }

            sprites2[75].drawTextBlock(MathUtil.graphics, currentText, (MathUtil.viewWidth() >> 1) + 0, centerY, 3);
        } else if (frameCount2 == 1) {
            MathUtil.clipRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            if (actionCode != 10) {
                drawOverlay(MathUtil.graphics, -1);
            }

            int listHeight = ScreenConstants.screenHeight / 2;
            sprites2[75].drawTextBlock(MathUtil.graphics, currentText, MathUtil.viewWidth() >> 1, listHeight, 3);
        }

    }

    private static void leaveScreen() {
        // The pending mode, state and flag are copied before the calls below, so the restore uses
        // the values held on entry.
        int tmpMode = pendingAction;
        int tmpState = pendingState;
        boolean tmpDirty = savedDirty;
        if (currentState != 3) {
            if (frameCount2 == 1) {
                if (active) {
                    setSelection(0, 2, true);
                } else {
                    setSelection(0, -1, true);
                }
            } else {
                setSelection(1, -1, true);
            }
        }

        closeScreen();
        // When reverseOrder is set, the state and mode arguments are swapped.
        if (Updatable.reverseOrder) {
            setSelection(tmpState, tmpMode, tmpDirty);
        } else {
            setSelection(tmpMode, tmpState, tmpDirty);
        }

    }

    public static final String getText(int idx) {
        return MathUtil.getString(idx);
    }

    private static void runGc() {
        System.gc();
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private static void saveStateQuiet() {
        saveState();
    }

    private static void saveState() {
        try {
            // The record is 83 bytes. Byte 0 = 1 is the marker that the loaders check. Bytes 7
            // (track) and 8-10 (enemy ids) are capped at 6 after the byte cast.
            byte[] buf = new byte[83];
            buf[0] = 1;
            buf[1] = (byte)saveVersion;
            buf[2] = (byte)(soundOn2 ? 1 : 0);
            buf[4] = (byte)Animator.mode;
            buf[8] = (byte)enemyIds[0];
            buf[9] = (byte)enemyIds[1];
            buf[10] = (byte)enemyIds[2];
            if (!firstVisit) {
                buf[8 + Actor.slot] = 0;
            } else {
                buf[8 + Actor.slot] = (byte)enemyIds[Actor.slot];
            }

            if (buf[8 + Actor.slot] > 6) {
                buf[8 + Actor.slot] = 6;
            }

            // In state 32 the next track is stored, still capped at 6.
            if (currentState == 32) {
                buf[7] = (byte)(currentTrack + 1);
            } else {
                buf[7] = (byte)currentTrack;
            }

            if (buf[7] > 6) {
                buf[7] = 6;
            }

            buf[12] = (byte)(firstVisit ? 1 : 0);
            buf[13] = (byte)Actor.slot;
            buf[11] = (byte)bonusCount;
            MathUtil.writeRecord("IM3_COMMON", buf);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void loadState() {
        try {
            byte[] data = MathUtil.readRecord("IM3_COMMON");
            // A missing, short or unmarked record is replaced by a freshly written one, and
            // bonusPending is set.
            if (data != null && data.length >= 83 && data[0] == 1) {
                bonusPending = false;
                saveVersion = data[1];
                firstVisit = data[12] > 0;
                saveVersion = defaultSlots[0];
                enemyIds[0] = data[8];
                enemyIds[1] = data[9];
                enemyIds[2] = data[10];
                bonusCount = data[11];

                int i;
                // Per-level blocks start at 27 (scores), 41 (times), 55 (stars) and 69 (flags), 14
                // bytes each. 69 + 14 = 83, the record length. Only the current slot's half of
                // each block is copied.
                for(i = 0; i < 7; ++i) {
                    levelFlags[i * 2 + Actor.slot] = data[69 + i * 2 + Actor.slot];
                }

                for(i = 0; i < 7; ++i) {
                    levelScores[i * 2 + Actor.slot] = data[27 + i * 2 + Actor.slot];
                }

                for(i = 0; i < 7; ++i) {
                    levelTimes[i * 2 + Actor.slot] = data[41 + i * 2 + Actor.slot];
                }

                for(i = 0; i < 7; ++i) {
                    levelStars[i * 2 + Actor.slot] = data[55 + i * 2 + Actor.slot];
                }

                // A failure here is swallowed; every field above has already been applied by then.
                try {
                    Animator.setMode(data[4]);
                } catch (Exception ignored) {
                }
            } else {
                bonusPending = true;
                saveStateQuiet();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores the slot from byte 13 and returns the saved track from byte 7. A missing or
     * unmarked record returns 0.
     */
    private static int loadScreenId() {
        byte[] data = MathUtil.readRecord("IM3_COMMON");
        if (data != null && data.length >= 83 && data[0] == 1) {
            bonusPending = false;
            Actor.slot = data[13];
            return data[7];
        } else {
            bonusPending = true;
            saveStateQuiet();
            return 0;
        }
    }

    private static void resetState() {
        firstVisit = false;
        bonusPending = true;
        enemyIds[0] = 0;
        enemyIds[1] = 0;
        enemyIds[2] = 0;

        // Clears both slots' entries, not only the current one.
        for(int i = 0; i < 14; ++i) {
            levelFlags[i] = 0;
            levelScores[i] = 0;
            levelTimes[i] = 0;
            levelStars[i] = 0;
        }

        bonusCount = 0;
        saveState();
    }

    private static void saveRecords() {
        try {
            MathUtil.writeRecord("IM3_RECORD", Actor.records);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void showLabel(int index, int visible, String text, int x, int y, int anchor) {
        sprites2[index].setPalette(visible);
        sprites2[index].drawString(MathUtil.graphics, text, x, y, anchor);
    }

    /**
     * For colorIndex 0 or 1, draws horizontal lines that shrink by one pixel at each end per step,
     * moving up for 0 and down for 1. Width 3 gives lines of 7, 5, 3 and 1 px. Other values draw
     * the same shape with vertical lines, stepping left for 2 and right otherwise.
     */
    private static void drawStripe(int dir, int y, int width, int colorIndex) {
        if (colorIndex != 0 && colorIndex != 1) {
            int x1 = dir;
            int y1 = y - width;

            for(int y2 = y + width; y1 <= y2; --y2) {
                MathUtil.drawLine(x1, y1, x1, y2);
                ++y1;
                x1 += colorIndex == 2 ? -1 : 1;
            }
        } else {
            int x1 = dir - width;
            int x2 = dir + width;

            for(int y1 = y; x1 <= x2; --x2) {
                MathUtil.drawLine(x1, y1, x2, y1);
                ++x1;
                y1 += colorIndex == 0 ? -1 : 1;
            }
        }

    }

    /**
     * The gradients always go to MathUtil.graphics; only the title uses g. The lower half mirrors
     * the upper half's colours. The clip is widened to the full screen unless a redraw was
     * requested.
     */
    private static void drawOverlay(Graphics g, int title) {
        MathUtil.graphics.setColor(16745);
        if (!needsRedraw) {
            MathUtil.clipRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        }

        MathUtil.fillGradient(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight >> 1, 30624, 15716, 32);
        MathUtil.fillGradient(0, ScreenConstants.screenHeight >> 1, ScreenConstants.screenWidth, ScreenConstants.screenHeight >> 1, 15716, 30624, 32);
        if (title != -1) {
            sprites2[75].setPalette(0);
            String str = getText(title);
            str = str.toUpperCase();
            MathUtil.setDrawColor(7852543);
            MathUtil.fillBox(0, 15, ScreenConstants.screenWidth, 2);
            sprites2[2].drawFrame(g, 4, 80, 15, 0);
            sprites2[75].drawString(g, str, 80, 15, 3);
        }

    }

    public static void showInfo(int index) {
        applyStep(index, false);
    }

    private static void applyStepChecked(int indexNoSound, boolean isPlaying) {
        applyStep(indexNoSound, isPlaying);
    }

    /**
     * Indices 0-7 play only when vibration is on. All other indices play only when sound is on.
     * Indices 0-7 never fall through to the sound branch with an effect.
     */
    private static void applyStep(int indexNoSound, boolean isPlaying) {
        if (vibrateOn) {
            switch (indexNoSound) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    playIfAllowed(indexNoSound);
                    return;
                default:
            }
        }

        if (soundOn2) {
            switch (indexNoSound) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    return;
                default:
                    playIfAllowed(indexNoSound);
            }
        }

    }

    private static void resetFrame() {
        flushPending();
    }

    private static void drawFrame() {
        dirty = true;
        if (blackout) {
            // Anchor values follow the MIDP Graphics constants: 3 is HCENTER|VCENTER, 17 is
            // TOP|HCENTER and 20 is TOP|LEFT.
            clipRect(0, 0, screenWidth, screenHeight);
            MathUtil.graphics.setColor(0);
            MathUtil.graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            if (hasActiveScripts() && MathUtil.fullRepaint) {
                clipRect(0, 0, screenWidth, screenHeight);
            } else if (currentState == 31) {
                // State 31 limits sprite drawing to the band from y = 50 to 330.
                clipRect(0, 50, screenWidth, 280);
            }

            SpriteUpdater.draw();
            clipRect(0, 0, screenWidth, screenHeight);
            drawHud(MathUtil.graphics);
        }

        if (paused2) {
            if (hasActiveScripts()) {
                drawScrolledImage(Animator.getImage(0), 0, 50, screenWidth, listHeight);
            }
        } else {
            // When not paused, the ticker scroll is reset and blackout is cleared every frame, so
            // blackout lasts only while paused2 holds.
            paused2 = false;
            backX = 0;
            backY = 0;
            backWidth = 0;
            backHeight = 0;
            blackout = false;
            bgColor = -86065491;
        }

        if (animating) {
            // The label animation ends when bonusCount3 reaches bonusTimer. In states 17-19 it
            // also counts frameCounter and the offset down.
            if (bonusCount3 == bonusTimer) {
                animating = false;
            } else {
                if ((currentState == 17 || currentState == 18 || currentState == 19) && cursorOffset[0] > 0) {
                    --frameCounter;
                    cursorOffset[0]--;
                }

                drawLabel();
            }
        }

        updateFade();
        if (menuOpen) {
            updateMenuCursor();
        }

        if (bannerX != -86065491) {
            drawBanner();
        }

    }

    private static void tick() {
        Actor.updateAll();
        if (blackout) {
            // The off-screen graphics are fetched once, on the first blackout tick.
            if (screenGraphics == null) {
                screenGraphics = Animator.getGraphics(0);
            }

            if (bgColor != hintCount) {
                currentText = buildTickerText(1, hintCount);
                textWidths = sprites2[75].wrapLines(currentText, ScreenConstants.barY, listHeight);
                bgColor = hintCount;
                backX = 0;
                backY = 0;
                backWidth = 0;
                backHeight = 0;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, listHeight);
            }

            // The ticker scrolls 2 px per tick and wraps at listHeight. Rows are 20 px tall, so
            // backX = 46 is row 2.
            backX += 2;
            if (backX >= listHeight) {
                backX = 0;
            }

            backY = backX / 20;
            if (backWidth == listHeight / 20) {
                backWidth = 0;
            }

            // backWidth counts rows drawn in this pass and wraps at listHeight / 20. Each row is
            // drawn once, when the scroll position reaches it.
            if (backY == backWidth) {
                drawScrollRow(75);
            }
        }

        ++frameNum;
        if (hasActiveScripts()) {
            if (gridSizes[currentTrack] == 2 && hasProgress) {
                Actor.stepCount = 0;
            }

            updateScripts();
        }

        if (pauseRequested && MathUtil.isKeyPressed(17)) {
            toggleHeld = !toggleHeld;
        }

        if (toggleHeld) {
            requestReset();
            SpriteUpdater.advance(1);
        }

        if (!hasProgress) {
            SpriteUpdater.update();
        } else {
            SpriteUpdater.advance(1);
        }

        if (exitRequested2) {
            // Scripts are run repeatedly within this one tick until none remain active or the flag
            // is cleared.
            while(hasActiveScripts() && exitRequested2) {
                updateScripts();
            }

            exitRequested2 = false;
        }

        // The scrollTotal check keeps the modulo from dividing by zero. Every scrollTotal frames,
        // the label shown advances by a window of three lines.
        if (animating && scrollTotal != 0 && frameCounter != 0 && frameCounter % scrollTotal == 0) {
            // metrics[0] is the line count, then three values per line
            short[] metrics = sprites2[75].wrapLines(labels[bonusCount3], ScreenConstants.anchorX, -1);
            short itemCount = metrics[0];
            short step;
            // The step is taken from the last line of the current window, or from the final line
            // when fewer remain. With 7 lines and scrollLine 0, it is metrics[7].
            if (itemCount > scrollLine[0] + 3) {
                step = metrics[(scrollLine[0] + 3 - 1) * 3 + 1];
            } else {
                step = metrics[(itemCount - 1) * 3 + 1];
            }

            if (scrollLine[0] < itemCount - 3) {
                if (cursorOffset[0] >= step) {
                    scrollLine[0] += 3;
                    cursorOffset[0] = 0;
                } else {
                    cursorOffset[0] = step;
                }
            } else if (cursorOffset[0] >= step) {
                ++bonusCount3;
                scrollLine[0] = 0;
                cursorOffset[0] = 0;
            } else {
                cursorOffset[0] = step;
            }
        }

        if (menuOpen) {
            checkTargetReached();
        }

    }

    private static void drawScrollRow(int slot) {
        if (screenGraphics != null) {
            screenGraphics.setColor(currentState != 21 ? 0 : 29596);
            screenGraphics.fillRect(0, backX, screenWidth, 22);
            sprites2[slot].setPalette(0);
            sprites2[slot].drawLines(screenGraphics, currentText, textWidths, screenWidth / 2, backY * 20 + 3, backHeight, 1, 17);
            ++backHeight;
            ++backWidth;
        }

    }

    private static void drawScrolledImage(Image img, int x, int y, int width, int height) {
        if (screenGraphics != null) {
            MathUtil.graphics.setClip(x, y + 20, width, height - 20);
            // The image is drawn twice, offset by backX, so it wraps vertically. The seam falls at
            // height - backX. The clip skips the first 20 px.
            MathUtil.graphics.drawImage(img, x, y - backX, 20);
            MathUtil.graphics.drawImage(img, x, y + (height - backX), 20);
            MathUtil.graphics.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * rowData holds (text id, value) pairs. A '*' in the text marks where the value goes, and
     * anything after it is appended. With no '*' but an '@', the last character is dropped. Values
     * are added only when above 0. Ids 0, 5 and 16 are shown as minutes:seconds.
     */
    private static String getMenuLabel(int menuId, int entryIndex) {
        int textId = LayoutTable.rowData[menuId][entryIndex * 2];
        String label = getText(125 + textId);
        String result = label;
        int marker1 = label.indexOf(42);
        if (label.indexOf(64) != -1) {
            result = label.substring(0, label.length() - 1);
        }

        if (marker1 != -1) {
            result = label.substring(0, marker1);
        }

        if (LayoutTable.rowData[menuId][entryIndex * 2 + 1] > 0) {
            if (textId == 0 || textId == 5 || textId == 16) {
                result = result + formatTime(menuId, entryIndex);
            } else {
                result = result + " " + LayoutTable.rowData[menuId][entryIndex * 2 + 1];
            }
        }

        if (textId == 9 || textId == 14) {
            result = result + " " + getText(145);
        }

        if (marker1 != -1) {
            result = result + "" + label.substring(marker1 + 1);
        }

        return result;
    }

    /**
     * 125 gives " 2:05"; seconds below 10 get a leading zero.
     */
    private static String formatTime(int menuId, int entryIndex) {
        Object empty = null;
        int level = LayoutTable.rowData[menuId][entryIndex * 2 + 1] / 60;
        int left = LayoutTable.rowData[menuId][entryIndex * 2 + 1] % 60;
        String text;
        if (left < 10) {
            text = " " + level + ":" + "0" + left;
        } else {
            text = " " + level + ":" + left;
        }

        return text;
    }

    /**
     * Category 0 reads times, 1 stars and 2 scores, for the current slot. Only a stored value of
     * exactly 1 counts.
     */
    private static boolean isSlotFlag(int slot, int category) {
        Object empty = null;
        switch (category) {
            case 0:
                if (levelTimes[slot * 2 + Actor.slot] == 1) {
                    return true;
                }

                return false;
            case 1:
                if (levelStars[slot * 2 + Actor.slot] == 1) {
                    return true;
                }

                return false;
            case 2:
                if (levelScores[slot * 2 + Actor.slot] == 1) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    private static boolean isLevelDone(int levelId) {
        return countMatches(levelId) == 7;
    }
}
