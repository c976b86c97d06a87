/*
 * Draws rows of screen-layout cells onto the shared screenGraphics. Each cell is a short array
 * whose element 0 selects its kind: outline rectangle, solid or translucent fill, text or number,
 * scrolling chart, or a call to drawSpecial. Text paths map cell fields to Graphics anchor flags,
 * pick font layer 100 or 101, switch that layer's palette and restore it afterwards. Shared static
 * state ties the calls together: screenGraphics must be assigned before any draw, textScroll and
 * textWobble advance marquee text each frame, and scrollOffset and scrollBase follow the midlet's
 * drag values. drawMessage also slides elements along a motion vector timed by phase and
 * phaseTimer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
        implements Runnable, HudOffsets, BaseMetrics {
    public static GameMidlet midlet;
    private static int[][] grid;
    /**
     * Vertical offset passed to drawChart for the scrolled list; the drag handling in drawRow
     * keeps it between scrollMin and 0.
     */
    private static int scrollOffset;
    /**
     * Offset the current drag is measured from; drawRow copies scrollOffset into it whenever no
     * drag is pending.
     */
    private static int scrollBase;
    /**
     * Most negative offset the scrolled list may reach.
     */
    private static int scrollMin;
    private static int currentCol;
    public static boolean paused;
    public static int screenState;
    public static int gameMode;
    public static int levelIndex;
    private static int[] flags;
    private static boolean inShop;
    /**
     * Horizontal marquee offset for unwrapped drawTextBox text, cycling between -width and width.
     */
    private static int textScroll;
    private static short[][][] mapLayers;
    private static short[][][] frameData;
    static Sprite2[] sprites;
    /**
     * Together with phaseTimer, decides whether drawMessage applies the slide offset.
     */
    private static int phase;
    private static int phaseTimer;
    private static int textStyle;
    /**
     * Marquee offset for over-wide text in drawMessage, kept between -pw and pw; one counter is
     * shared by every overflowing element.
     */
    private static int textWobble;
    public static int currentLevel;
    /**
     * Indexes 100 and 101 are read as the two font layers by the text paths.
     */
    public static Sprite2[] layers;
    /**
     * Layout produced by the most recent wrapped drawTextBox call.
     */
    private static short[] textWidths;
    /**
     * Every drawing method here targets this; it must be assigned before drawRow runs.
     */
    public static Graphics screenGraphics = null;
    private long startTime2;
    private static long cacheStamp;

    /**
     * Draws each cell of one layout row in column order, recording the column in currentCol so
     * case 205 can test it. Cells are dispatched on element 0; kinds not listed are skipped.
     */
    private static void drawRow(int row) {
        for (int col = 0; col < mapLayers[row].length; col++) {
            currentCol = col;

            // Cell 20 of row 20 gets value 14, 15 or 45 in element 7, depending on whether
            // currentLevel has been seen and whether slot 5 is focused.
            if (row == 20 && col == 20) {
                if (isSeen(currentLevel)) {
                    if (midlet.isSlotFocused(5)) {
                        mapLayers[row][col][7] = 14;
                    } else {
                        mapLayers[row][col][7] = 15;
                    }
                } else {
                    mapLayers[row][col][7] = 45;
                }
            }

            // Empty slots draw nothing.
            if (mapLayers[row][col] == null) {
                continue;
            }
            short[] cell = mapLayers[row][col];
            int rowNow = row;
            switch (cell[0]) {
                // Kind 201 is a rectangle outline at (cell[2], cell[3]) of size cell[5] by
                // cell[6].
                case 201: {
                    int spare1 = 0, spare2 = 0;
                    short[] local = cell;
                    short px = local[2], py = local[3], pw = local[5], ph = local[6];
                    // The low bytes of cells 7, 8 and 9 are packed as red, green and blue, e.g.
                    // 255, 128, 0 gives 0xFF8000.
                    int rgb = (local[7] & 0xFF) << 16 | (local[8] & 0xFF) << 8 | (local[9] & 0xFF);
                    screenGraphics.setColor(rgb);
                    drawRect(screenGraphics, px, py, pw, ph);
                    break;
                }
                // Kind 202 is a filled rectangle with alpha in cell[7] and red, green, blue in
                // cells 8 to 10.
                case 202: {
                    int spare1 = 0, spare2 = 0;
                    short[] local = cell;
                    short px = local[2], py = local[3], pw = local[5], ph = local[6];
                    int red = local[8] & 0xFF, green = local[9] & 0xFF, blue = local[10] & 0xFF;
                    int mode = local[7] & 0xFF;
                    int argb = mode << 24 | red << 16 | green << 8 | blue;
                    // Alpha 0 draws nothing, alpha 255 is a plain fill, and any other alpha builds
                    // a translucent tile image and tiles it over the region.
                    if (mode != 0) {
                        if (mode == 255) {
                            screenGraphics.setColor(argb);
                            fillRect(screenGraphics, px, py, pw, ph);
                        } else {
                            createTileImage(argb);
                            drawTiledRegion(screenGraphics, px, py, pw, ph);
                        }
                    }
                    break;
                }
                // Kind 204 is text: cell[11] selects a timer (4), a stage number (5 or 6), a
                // label, or, when it is 0, the string whose id is in cell[15].
                case 204: {
                    int spare1 = 0, spare2 = 0;
                    short[] local = cell;
                    int rowCopy = rowNow;
                    if (local[11] != 0) {
                        if (local[11] == 4) {
                            int elapsed = getElapsedSeconds();
                            int targetLayer = 100;
                            int justify = 0;
                            int refY = 0;
                            int refX = 0;
                            short px = local[2], py = local[3], pw = local[5], ph = local[6];
                            short hAlign = local[10];
                            short vAlign = local[9];
                            short size = local[7];
                            short fontIndex = local[8];
                            // Sizes 0 and 1 use font layer 100 and size 2 uses 101; any other
                            // value keeps 100.
                            if (size == 0) {
                                targetLayer = 100;
                            } else if (size == 1) {
                                targetLayer = 100;
                            } else if (size == 2) {
                                targetLayer = 101;
                            }
                            // cell[10] picks the vertical anchor (Graphics TOP 16, VCENTER 2,
                            // BOTTOM 32) and the y reference: top, middle or bottom edge of the
                            // box.
                            switch (hAlign) {
                                case 0:
                                    justify = 16;
                                    refX = py;
                                    break;
                                case 1:
                                    justify = 2;
                                    refX = py + (ph >> 1);
                                    break;
                                case 2:
                                    justify = 32;
                                    refX = py + ph;
                                    break;
                            }
                            // cell[9] adds the horizontal anchor (LEFT 4, HCENTER 1, RIGHT 8) and
                            // the x reference: left edge, centre or right edge.
                            switch (vAlign) {
                                case 0:
                                    justify |= 0x4;
                                    refY = px;
                                    break;
                                case 1:
                                    justify |= 0x1;
                                    refY = px + (pw >> 1);
                                    break;
                                case 2:
                                    justify |= 0x8;
                                    refY = px + pw;
                                    break;
                            }
                            // The previous palette is kept so the font layer is left as it was
                            // after this cell.
                            int prevIndex = layers[targetLayer].getPalette();
                            if (fontIndex >= 0) {
                                layers[targetLayer].setPalette(fontIndex);
                            }
                            Graphics g = screenGraphics;
                            Sprite2 layer = layers[targetLayer];
                            int fl = justify;
                            int remaining = refX;
                            int seg = refY;
                            int sign = 1;
                            int absval = elapsed;
                            Graphics graphics = g;
                            // Format the seconds as m:ss, filling the shared digit buffer from its end
                            char[] buffer;
                            // The 33-char digit buffer in Sprite2 is shared and created on first
                            // use; text is written from its end backwards.
                            if ((buffer = Sprite2.digitBuffer) == null) {
                                buffer = Sprite2.digitBuffer = new char[33];
                            }
                            int len;
                            int idx = (len = buffer.length) - 1;
                            int sign2;
                            // The value is negated when not negative, so the digit loops work on
                            // negatives, where % yields non-positive remainders and 48 - r gives
                            // the digit.
                            if ((sign2 = absval < 0 ? sign : 0) == 0) {
                                absval = -absval;
                            }
                            // Example: 125 seconds becomes -125, so minutes are -2 and seconds -5;
                            // this writes '5', pads with '0', adds ':' and then '2', giving "2:05"
                            // in indexes 29 to 32.
                            int rem = absval / 60;
                            int rem2;
                            for (rem2 = absval % 60; rem2 <= -10; rem2 /= 10) {
                                int pos = idx;
                                idx = pos - 1;
                                buffer[pos] = (char) (48 - rem2 % 10);
                            }
                            int pos = idx - 1;
                            buffer[idx] = (char) (48 - rem2);
                            // Seconds are padded with '0' until two digits are written.
                            while (len - pos < 3) {
                                int newIdx = pos;
                                pos = newIdx - 1;
                                buffer[newIdx] = '0';
                            }
                            int overflow = pos - 1;
                            buffer[pos] = ':';

                            // Minutes are written before the colon with no fixed width.
                            for (rem2 = rem; rem2 <= -10; rem2 /= 10) {
                                int pos2 = overflow;
                                overflow = pos2 - 1;
                                buffer[pos2] = (char) (48 - rem2 % 10);
                            }
                            buffer[overflow] = (char) (48 - rem2);

                            while (len - overflow < 4) {
                                overflow--;
                                buffer[overflow] = '0';
                            }

                            if (sign2 != 0) {
                                overflow--;
                                buffer[overflow] = '-';
                            }
                            // Sprite2.charStart and charEnd select the range drawChars uses; they
                            // are saved here and restored after drawing so other users of that
                            // range are unaffected.
                            int savedStart = Sprite2.charStart;
                            int savedLen = Sprite2.charEnd;
                            int startPos = overflow;

                            Sprite2.charStart = overflow;
                            Sprite2.charEnd = 33;

                            layer.drawChars(graphics, null, Sprite2.digitBuffer, seg, remaining, fl, false, true);

                            int restoreLen = savedLen;
                            int restoreStart = savedStart;
                            Sprite2.charStart = savedStart;
                            Sprite2.charEnd = restoreLen;
                            layers[targetLayer].setPalette(prevIndex);
                            break;
                        } else if (local[11] != 6 && (local[11] != 5 || stageTarget(1) < 0)) {
                            // Labels in row 13, other than id 5, use the unwrapped marquee path;
                            // all others are wrapped.
                            if (rowCopy == 13 && local[11] != 5) {
                                drawTextBox(getLabel(local[11]), local[2], local[3], local[5], local[6], local[10], local[9], local[7], local[8], false);
                            } else {
                                drawTextBox(getLabel(local[11]), local[2], local[3], local[5], local[6], local[10], local[9], local[7], local[8], true);
                            }
                        } else {
                            int idx1;
                            int idx2;
                            // Code 6 reads stageTarget(2) and code 5 reads stageTarget(1).
                            idx1 = idx2 = (local[11] == 6 ? 2 : 1);
                            int slot = stageTarget(idx1);

                            int targetLayer = 100;
                            int justify = 0;
                            int refY = 0;
                            int refX = 0;
                            short px = local[2], py = local[3], pw = local[5], ph = local[6];
                            short hAlign = local[10];
                            short vAlign = local[9];
                            short size = local[7];
                            short fontIndex = local[8];
                            if (size == 0) {
                                targetLayer = 100;
                            } else if (size == 1) {
                                targetLayer = 100;
                            } else if (size == 2) {
                                targetLayer = 101;
                            }
                            switch (hAlign) {
                                case 0:
                                    justify = 16;
                                    refX = py;
                                    break;
                                case 1:
                                    justify = 2;
                                    refX = py + (ph >> 1);
                                    break;
                                case 2:
                                    justify = 32;
                                    refX = py + ph;
                                    break;
                            }
                            switch (vAlign) {
                                case 0:
                                    justify |= 0x4;
                                    refY = px;
                                    break;
                                case 1:
                                    justify |= 0x1;
                                    refY = px + (pw >> 1);
                                    break;
                                case 2:
                                    justify |= 0x8;
                                    refY = px + pw;
                                    break;
                            }
                            int prevIndex = layers[targetLayer].getPalette();
                            if (fontIndex >= 0) {
                                layers[targetLayer].setPalette(fontIndex);
                            }
                            // The stage value is drawn as a base-10 number at the anchor computed
                            // above.
                            layers[targetLayer].drawNumber(screenGraphics, slot, 10, 0, refY, refX, justify, false);
                            layers[targetLayer].setPalette(prevIndex);
                        }
                    } else if (local[15] > 0) {
                        // With cell[11] at 0, the string id in cell[15] is drawn wrapped; an id of
                        // 0 or less draws nothing.
                        drawTextBox(getString2(local[15]), local[2], local[3], local[5], local[6], local[10], local[9], local[7], local[8], true);
                    }
                    break;
                }
                case 205: {
                    // Kind 205 is a chart; only columns 1 to 30 of row 11 scroll, inside a clip
                    // starting at (35, 96).
                    if (rowNow == 11 && currentCol >= 1 && currentCol < 31) {
                        int clipW = ScreenLayout.widthMinus70Q;
                        int clipH = ScreenLayout.heightMinus118R;
                        Graphics clipGfx1;
                        setClipRect(clipGfx1 = screenGraphics, 35, 96, clipW, clipH, true);
                        // Apply a pending drag to the list scroll, clamped between scrollMin and 0
                        if (midlet.dragDeltaY != -9999) {
                            // Example: base -20 with a drag of +30 gives 10, which is clamped to
                            // 0. Clamping at either end also resets both drag values to -9999,
                            // ending the drag.
                            if ((scrollOffset = scrollBase + midlet.dragDeltaY) > 0) {
                                scrollBase = 0;
                                scrollOffset = 0;
                                midlet.dragDeltaY = -9999;
                                midlet.dragDeltaX = -9999;
                            } else if (scrollOffset < scrollMin) {
                                scrollOffset = scrollBase = scrollMin;
                                midlet.dragDeltaY = -9999;
                                midlet.dragDeltaX = -9999;
                            }
                        } else {
                            // With no drag pending, the current offset becomes the base for the
                            // next drag.
                            scrollBase = scrollOffset;
                        }
                        drawChart(cell, 0, scrollOffset);
                        clipGfx1 = screenGraphics;
                        int clipW2 = BaseMetrics.baseWidth;
                        int clipH2 = BaseMetrics.baseHeight;
                        // The clip is reset to the full base screen so later cells are not cut.
                        setClipRect(clipGfx1, 0, 0, clipW2, clipH2, true);
                    } else {
                        drawChart(cell, 0, 0);
                    }
                    break;
                }
                // Kinds 206 and 208 both call drawSpecial.
                case 206: {
                    drawSpecial();
                    break;
                }
                case 208: {
                    drawSpecial();
                    break;
                }
            }
        }
    }

    /**
     * Draws string id through drawMessage, unwrapped, at the cell's own position.
     */
    private static void drawEntry(int id, int row, int col, int spare1, int spare2) {
        drawMessage(getString2(id), mapLayers[row][col], 0, 0, -1, false);
    }

    /**
     * The only wrapper that asks drawMessage to wrap the text.
     */
    private static void drawStringAt(String text, int row, int col, int spare, int yOff, boolean wrapped) {
        drawMessage(text, mapLayers[row][col], 0, yOff, -1, true);
    }

    private static void drawEntryAt(int id, int row, short[] cell, int spare, int yOff) {
        drawMessage(getString2(id), cell, 0, yOff, -1, false);
    }

    /**
     * Draws text unwrapped, shifted by xOff and yOff from the cell's position.
     */
    private static void drawTextAt(String text, int row, int col, int xOff, int yOff) {
        drawMessage(text, mapLayers[row][col], xOff, yOff, -1, false);
    }

    /**
     * Draws text for one cell, shifted by (x, y) plus a slide offset, then either wraps it in the
     * box or draws it on one line. The box is cell[2], cell[3], cell[5], cell[6]; alignment is in
     * cells 9 and 10; size and palette are in cells 7 and 8. The extra argument is not read.
     */
    private static void drawMessage(String text, short[] cell, int x, int y, int extra, boolean wrap) {
        int targetLayer = 100;
        int justify = 0;
        int refY = 0;
        int refX = 0;
        short motionBase = cell[12];
        short motionX = cell[13];
        short motionY = cell[14];
        // Offset the element along its motion vector according to the transition timer
        if (phase == 0 || phase == 2 || phaseTimer == 0) {
            int elapsedT;
            // Progress counts timer ticks since this element's start delay in cell[12], and k is
            // progress / 20. offX and offY are a -5% lead-in of the motion vector in cells 13 and
            // 14.
            int progress = (elapsedT = 400 - phaseTimer) - motionBase;
            int offX = -(motionX * 5) / 100;
            int offY = -(motionY * 5) / 100;
            int k;
            // For k >= 0 the fraction is the sum of 1..k-1 over 210, an eased ramp. Example:
            // motionX 100 and k 11 give -5 + 100*55/210 = 21; from k 21 onward the full 95 is
            // reached.
            if ((k = progress * 50 / 1000) >= 0) {
                int total = 0, hit = 0, step = 1;
                while (step <= 20) {
                    total += step;
                    if (step >= k) hit += step;
                    step++;
                }
                x += offX + motionX * (total - hit) / total;
                y += offY + motionY * (total - hit) / total;
            } else {
                // Before the start, k from -5 to -1 eases toward the full -5% lead-in, e.g. k -3
                // gives offX*12/15; at k -6 or lower there is no shift.
                int total = 0, hit = 0, step = 1;
                while (step <= 5) {
                    total += step;
                    if (step >= -k) hit += step;
                    step++;
                }
                x += offX * hit / total;
                y += offY * hit / total;
            }
        }
        short alignCode = cell[9];
        // In game mode 6, all text except strings 83 and 86 is upper-cased and forced onto the
        // wrapped path.
        if (gameMode == 6 && !text.equals(new String(getString2(83))) && !text.equals(new String(getString2(86)))) {
            text = text.toUpperCase();
            wrap = true;
        }
        // The wrapped path hands the box to drawTextBox with wrap set.
        if (wrap) {
            drawTextBox(text, cell[2] + x, cell[3] + y, cell[5], cell[6], cell[10], alignCode, cell[7], cell[8], wrap);
        } else {
            int px = cell[2] + x, py = cell[3] + y, pw = cell[5], ph = cell[6];
            short hAlign = cell[10];
            short size = cell[7];
            short fontIndex = cell[8];
            if (size == 0) {
                targetLayer = 100;
            } else if (size == 1) {
                targetLayer = 100;
            } else if (size == 2) {
                targetLayer = 101;
            }
            switch (hAlign) {
                case 0:
                    justify = 16;
                    refX = py;
                    break;
                case 1:
                    justify = 2;
                    refX = py + (ph >> 1);
                    break;
                case 2:
                    justify = 32;
                    refX = py + ph;
                    break;
            }
            switch (alignCode) {
                case 0:
                    justify |= 0x4;
                    refY = px;
                    break;
                case 1:
                    justify |= 0x1;
                    refY = px + (pw >> 1);
                    break;
                case 2:
                    justify |= 0x8;
                    refY = px + pw;
                    break;
            }
            int prevIndex = layers[targetLayer].getPalette();
            if (fontIndex >= 0) {
                layers[targetLayer].setPalette(fontIndex);
            }

            short[] widths;
            // Text wider than its box scrolls horizontally inside a clip
            if ((widths = layers[targetLayer].layoutText(text, textStyle, false))[2] > pw) {
                // Each call moves the text 2 pixels left; after passing pw it restarts at -pw, so
                // it re-enters from the right.
                if ((textWobble += 2) > pw) {
                    textWobble = -pw;
                }
                int baseH = BaseMetrics.baseHeight;
                int pxLocal = px;
                int wSpan = pw;
                int hLocal = baseH;
                Graphics graphics0 = screenGraphics;
                Graphics gClip = screenGraphics;
                Graphics graphics = graphics0;
                // The clip limits drawing to the box's horizontal span over the full screen
                // height.
                setClipRect(graphics0, pxLocal, 0, wSpan, hLocal, true);
                int flagsLocal = justify;
                int textYLocal = refX;
                int textX = refY - textWobble;
                int textXLocal = textX;
                short[] widthsLocal = widths;
                String textLocal = text;
                Graphics g = screenGraphics;
                layers[targetLayer].drawText(g, textLocal, widthsLocal, textXLocal, textYLocal, 0, -1, flagsLocal, -1, false);
                int baseW = BaseMetrics.baseWidth;
                int baseH2 = BaseMetrics.baseHeight;
                int widthLocal = baseW;
                int heightLocal = baseH2;
                int widthLocal2 = widthLocal;
                int heightLocal2 = heightLocal;
                Graphics graphics02 = screenGraphics;
                // The clip is reset to the full base screen after the scrolled draw.
                setClipRect(graphics02, 0, 0, widthLocal2, heightLocal2, true);
            } else {
                int flagsLocal = justify;
                int textYLocal = refX;
                int textXLocal = refY;
                short[] widthsLocal = widths;
                String textLocal = text;
                Graphics g = screenGraphics;
                layers[targetLayer].drawText(g, textLocal, widthsLocal, textXLocal, textYLocal, 0, -1, flagsLocal, -1, false);
            }
            // Restores the palette saved before the font switch.
            layers[targetLayer].setPalette(prevIndex);
        }
    }

    /**
     * Draws text anchored in a box using the same size, anchor and palette rules as drawRow.
     * Wrapped text is laid out to the box width; unwrapped text scrolls as a marquee. Null text
     * draws nothing but still restores the palette.
     */
    private static void drawTextBox(String text, int x, int y, int width, int height, int hAlign, int vAlign, int sizeMode, int fontIndex, boolean wrap) {
        int targetLayer = 100;
        int justify = 0;
        int refY = 0;
        int refX = 0;

        if (sizeMode == 0) {
            targetLayer = 100;
        } else if (sizeMode == 1) {
            targetLayer = 100;
        } else if (sizeMode == 2) {
            targetLayer = 101;
        }
        switch (hAlign) {
            case 0:
                justify = 16;
                refX = y;
                break;
            case 1:
                justify = 2;
                refX = y + (height >> 1);
                break;
            case 2:
                justify = 32;
                refX = y + height;
                break;
        }
        switch (vAlign) {
            case 0:
                justify |= 0x4;
                refY = x;
                break;
            case 1:
                justify |= 0x1;
                refY = x + (width >> 1);
                break;
            case 2:
                justify |= 0x8;
                refY = x + width;
                break;
        }
        int prevIndex = layers[targetLayer].getPalette();
        if (fontIndex >= 0) {
            layers[targetLayer].setPalette(fontIndex);
        }
        if (text != null) {
            if (wrap) {
                // The layout is kept in textWidths as well as used to draw.
                textWidths = layers[targetLayer].layoutText(text, width, false);
                layers[targetLayer].drawText(screenGraphics, text, textWidths, refY, refX, 0, -1, justify, -1, false);
            } else {
                // Marquee: scroll long text leftwards and wrap around
                if (Sprite2.lastWidth > width * 2 / 3) {
                    textScroll -= 2;
                }
                // The scroll advances only while Sprite2.lastWidth exceeds two thirds of the box
                // width (60 for a width of 90), and it wraps from below -width back to +width.
                if (textScroll < -width) {
                    textScroll = width;
                }
                Graphics g;
                // The clip covers the box width and extends 20 pixels above and below it.
                setClipRect(g = screenGraphics, x, y - 20, width, height + 40, true);
                layers[targetLayer].drawString(screenGraphics, text, refY + textScroll, refX, justify);
                // The clip is reset to a fixed 400 by 240 area.
                setClipRect(g = screenGraphics, 0, 0, 400, 240, true);
            }
        }
        layers[targetLayer].setPalette(prevIndex);
    }

    /**
     * Draws frame cell[6] of sprite cell[5] at (cell[2], cell[3]), or the next frame when
     * findLastSlot() is non-zero.
     */
    private static void drawSprite(short[] cell) {
        short spriteIdx = cell[5];
        short frame = cell[6];
        Sprite2 sprite = sprites[spriteIdx];
        if (findLastSlot() != 0) {
            Graphics g = screenGraphics;
            int py = frame + 1;
            short px = cell[2];
            short py2 = cell[3];
            int xPos = px;
            Sprite2 s = sprite;
            sprite.drawFrame(g, py, xPos, py2, 0, 0, 0);
            return;
        }
        Graphics g = screenGraphics;
        int frameNo = frame;
        short px = cell[2];
        short py = cell[3];
        int py2 = px;
        Sprite2 s = sprite;
        sprite.drawFrame(g, frameNo, py2, py, 0, 0, 0);
    }

    /**
     * Draws frame cell[7] of sprite cell[5] at (cell[2], cell[3]), limited to its first levelIndex
     * elements. Example: with a frame length of 8 and levelIndex 3, the count is 3.
     */
    private static void drawSpriteClipped(short[] cell) {
        short spriteIdx = cell[5];
        short frameIdx = cell[7];
        Sprite2 sprite;
        int maxLen = (sprite = sprites[spriteIdx]).getFrameLength(frameIdx);
        Graphics g = screenGraphics;
        int len = levelIndex < maxLen ? levelIndex : maxLen;
        short px = cell[2];
        short py = cell[3];
        int py2 = px;
        int yPos = py;
        int count = len;
        Sprite2 s = sprite;
        sprite.drawFrameClipped(g, frameIdx, count, py2, yPos, 0, 0, 0);
    }

    /**
     * Draws the cell at (row, col) as a chart with zero offsets; the spare arguments are not read.
     */
    private static void drawTile(int row, int col, int spare1, int spare2) {
        int spare3 = 0, spare4 = 0;
        short[] cell = mapLayers[row][col];
        drawChart(cell, spare3, spare4);
    }

}
