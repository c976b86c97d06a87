/*
 * Interprets rows of short[] draw commands held in levelTiles and draws each one onto the shared
 * screenGraphics, choosing the drawing by the command code stored at index 0. Commands can draw a
 * rectangle, a solid or translucent fill, text, a counter value, an m:ss time, a sprite frame, or
 * an overlay. The text helpers turn a box and two alignment codes into a Graphics anchor point.
 * They pick a font layer from layers, apply a shade for the duration of one draw, and then restore
 * it. Sprite and text commands shift, and sprites may also scale, during the window when
 * actionTimer is 0 or 2 or levelIndex2 is 0, and frame selection follows frameCounter2. All state
 * is static, so screenGraphics, layers, animationSets and levelTiles must be filled in before any
 * of these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements GameConstants, DisplayConstants, Runnable {
    public static int state;
    public static boolean active;
    public static int gameMode;
    public static boolean modeChanged;
    /**
     * Shared tick used to choose animation frames: it is capped to a sequence's length in
     * drawSequenceFrame and taken modulo the total frame time in drawRandomFrame.
     */
    public static int frameCounter2;
    private static int[] intTable;
    private static int[] auxTable;
    private static byte[] byteTable;
    private static boolean loaded;
    private static short[] shortList;
    private static int[] counterTable;
    private static String message;
    public static byte[] data;
    /**
     * Indexed as [row][column][field]. Each non-null entry is one command with its code at [0], x
     * at [2], y at [3], width at [5] and height at [6]; the later fields depend on the code.
     */
    private static short[][][] levelTiles;
    /**
     * Read only by getScriptField6, which checks it for code 205 the same way levelTiles is
     * checked.
     */
    private static short[][][] layerAttributes;
    /**
     * Sprite sets looked up by the group number held in field 5 of sprite commands.
     */
    private static Sprite[] animationSets;
    /**
     * Indexed by field 17 of a sprite command; a negative index means the command draws a frame
     * itself instead of playing an actor.
     */
    private static Actor[] actors;
    /**
     * Together with levelIndex2, this opens the interpolation window when it is 0 or 2.
     */
    private static int actionTimer;
    /**
     * Counts the progress of the entry animation: elapsed time is computed as 400 minus this value
     * minus a per-command delay, and a value of 0 also opens the interpolation window.
     */
    private static int levelIndex2;
    /**
     * Width limit passed to measureText for unflagged text in drawTextWithOffset.
     */
    private static int textWidth;
    /**
     * One scroll position shared by every over-wide text box; each such draw advances it by 2
     * pixels.
     */
    private static int scrollOffset;
    public static boolean visible;
    private static short[][] shortGrid;
    private static boolean overlayFlag;
    /**
     * Font layers used for text, indexed by group 102 (text types 0, 1 and any unlisted type) or
     * 103 (type 2).
     */
    public static Sprite[] layers;
    /**
     * Holds the layout most recently measured by drawTextFull; it is overwritten on every measured
     * draw.
     */
    private static short[] layerAttributes2;
    public static boolean alphaFill;
    /**
     * Target of every draw in this class; it must be non-null before a command is run.
     */
    public static Graphics screenGraphics = null;
    static boolean redrawNeeded;
    static boolean clipEnabled = false;
    private static String pendingText = null;
    private static short currentValue;

    /**
     * Runs each command in one row of levelTiles from left to right, so later columns paint over
     * earlier ones.
     */
    private static void runScriptRow(int row) {
        for (int col = 0; col < levelTiles[row].length; col++) {
            int j = row;
            int i = col;
            // Empty slots in a row are allowed and are skipped; unknown codes fall through the
            // switch and draw nothing.
            if (levelTiles[j][i] != null) {
                switch (levelTiles[j][i][0]) {
                    // Code 201 draws a rectangle through drawRectOn, using an opaque RGB color
                    // taken from fields 7 to 9.
                    case 201: {
                        int color = 0;
                        int x = levelTiles[j][i][2];
                        int y = levelTiles[j][i][3];
                        int w = levelTiles[j][i][5];
                        int h = levelTiles[j][i][6];
                        int r = levelTiles[j][i][7] & 0xFF;
                        int g = levelTiles[j][i][8] & 0xFF;
                        int b = levelTiles[j][i][9] & 0xFF;
                        // Each channel is masked to 8 bits first, so r=255, g=128, b=0 packs to
                        // 0xFF8000.
                        color = (r << 16) | (g << 8) | b;
                        screenGraphics.setColor(color);
                        drawRectOn(screenGraphics, x, y, w, h);
                        break;
                        }
                    // Code 202 fills a box, reading alpha from field 7 and RGB from fields 8 to
                    // 10. An alpha of 0 draws nothing, 255 uses a plain fillRect, and any other
                    // value goes through cacheImage and fillTiles.
                    case 202: {
                        int color = 0;
                        int alpha = 0;
                        int x = levelTiles[j][i][2];
                        int y = levelTiles[j][i][3];
                        int w = levelTiles[j][i][5];
                        int h = levelTiles[j][i][6];
                        int r = levelTiles[j][i][8] & 0xFF;
                        int g = levelTiles[j][i][9] & 0xFF;
                        int b = levelTiles[j][i][10] & 0xFF;
                        alpha = levelTiles[j][i][7] & 0xFF;
                        color = (alpha << 24) | (r << 16) | (g << 8) | b;
                        if (alpha != 0) {
                            if (alpha == 255) {
                                screenGraphics.setColor(color);
                                fillRect(x, y, w, h);
                            } else {
                                cacheImage(color);
                                fillTiles(screenGraphics, x, y, w, h);
                            }
                        }
                        break;
                        }
                    case 204: {
                        short[] cmd = levelTiles[j][i];
                        // Field 11 selects dynamic content: 4 is a timer, 6 is counter 2, and 5 is
                        // counter 1 when that counter is not negative. Any other non-zero value
                        // becomes text from getDynamicText, and 0 falls through to the fixed
                        // string in field 15.
                        if (cmd[11] != 0) {
                            if (cmd[11] == 4) {
                                int seconds = getDisplayTime();
                                int x = cmd[2];
                                int y = cmd[3];
                                int w = cmd[5];
                                int h = cmd[6];
                                int hAl = cmd[10];
                                int vAl = cmd[9];
                                int type = cmd[7];
                                int shade = cmd[8];
                                int attr = 0;
                                int px = 0;
                                int py = 0;
                                // Text types 0 and 1, and any other value except 2, use layer 102;
                                // type 2 uses layer 103.
                                int groupID = 102;
                                if (type == 0) {
                                    groupID = 102;
                                } else if (type == 1) {
                                    groupID = 102;
                                } else if (type == 2) {
                                    groupID = 103;
                                }
                                // The code in field 10 picks the vertical anchor, and px takes y,
                                // y plus half of h, or y plus h; an unknown code leaves px at 0
                                // with no vertical anchor bit.
                                switch (hAl) {
                                    case 0:
                                        attr |= Graphics.TOP;
                                        px = y;
                                        break;
                                    case 1:
                                        attr |= Graphics.VCENTER;
                                        px = y + (h >> 1);
                                        break;
                                    case 2:
                                        attr |= Graphics.BOTTOM;
                                        px = y + h;
                                        break;
                                }
                                // The code in field 9 picks the horizontal anchor, and py takes x,
                                // x plus half of w, or x plus w; py is later passed as the x
                                // coordinate.
                                switch (vAl) {
                                    case 0:
                                        attr |= Graphics.LEFT;
                                        py = x;
                                        break;
                                    case 1:
                                        attr |= Graphics.HCENTER;
                                        py = x + (w >> 1);
                                        break;
                                    case 2:
                                        attr |= Graphics.RIGHT;
                                        py = x + w;
                                        break;
                                }
                                // A negative shade keeps the layer's current shade; the old shade
                                // is restored after drawing in every case.
                                int oldShade = layers[groupID].getShade();
                                if (shade >= 0) {
                                    layers[groupID].setShade(shade);
                                }
                                // the time is written as m:ss from the end of the shared character buffer
                                char[] chars;
                                if ((chars = Sprite.charBuffer) == null) {
                                    chars = Sprite.charBuffer = new char[33];
                                }
                                int length = chars.length;
                                int pos = length - 1;
                                boolean negative = seconds < 0;
                                // digits are taken from the non-positive value so the smallest int stays valid
                                if (!negative) {
                                    seconds = -seconds;
                                }
                                // Worked example for 125 seconds, negated to -125: minutes is -2
                                // and secs is -5. '5' goes in the last slot, one '0' pads the
                                // seconds to two digits, ':' comes next, and then '2', so the
                                // buffer ends with "2:05".
                                int minutes = seconds / 60;
                                int secs;
                                for (secs = seconds % 60; secs <= -10; secs /= 10) {
                                    chars[pos--] = (char) (48 - secs % 10);
                                }
                                chars[pos--] = (char) (48 - secs);
                                // Keeps the seconds at two digits, so 7 seconds gives "07".
                                while (length - pos < 3) {
                                    chars[pos--] = '0';
                                }
                                chars[pos--] = ':';
                                for (; minutes <= -10; minutes /= 10) {
                                    chars[pos--] = (char) (48 - minutes % 10);
                                }
                                chars[pos] = (char) (48 - minutes);
                                while (length - pos < 4) {
                                    pos--;
                                    chars[pos] = '0';
                                }
                                // The sign is placed before the minutes only when the original
                                // time was negative.
                                if (negative) {
                                    pos--;
                                    chars[pos] = '-';
                                }
                                // The global character range is saved here, narrowed to the
                                // written tail for one drawChars call, and then put back, so other
                                // users of the range are not affected.
                                int oldStart = Sprite.rangeStart;
                                int oldEnd = Sprite.rangeEnd;
                                Sprite.setRange(pos, 33);
                                layers[groupID].drawChars(screenGraphics, null, Sprite.charBuffer, py, px, attr, false, true);
                                Sprite.setRange(oldStart, oldEnd);
                                layers[groupID].setShade(oldShade);
                                break;
                            }
                            // Counter 1 is drawn as a number only when it is not negative; when it
                            // is negative, code 5 is shown as dynamic text instead.
                            if (cmd[11] != 6 && (cmd[11] != 5 || getCounterValue(1) < 0)) {
                                drawTextFull(getDynamicText(cmd[11]), cmd[2], cmd[3], cmd[5], cmd[6], cmd[10], cmd[9], cmd[7], cmd[8], true);
                                break;
                            }
                            int counterId = cmd[11] == 6 ? 2 : 1;
                            int value = getCounterValue(counterId);
                            int x = cmd[2];
                            int y = cmd[3];
                            int w = cmd[5];
                            int h = cmd[6];
                            int hAl = cmd[10];
                            int vAl = cmd[9];
                            int type = cmd[7];
                            int shade = cmd[8];
                            int attr = 0;
                            int px = 0;
                            int py = 0;
                            int groupID = 102;
                            if (type == 0) {
                                groupID = 102;
                            } else if (type == 1) {
                                groupID = 102;
                            } else if (type == 2) {
                                groupID = 103;
                            }
                            switch (hAl) {
                                case 0:
                                    attr |= Graphics.TOP;
                                    px = y;
                                    break;
                                case 1:
                                    attr |= Graphics.VCENTER;
                                    px = y + (h >> 1);
                                    break;
                                case 2:
                                    attr |= Graphics.BOTTOM;
                                    px = y + h;
                                    break;
                            }
                            switch (vAl) {
                                case 0:
                                    attr |= Graphics.LEFT;
                                    py = x;
                                    break;
                                case 1:
                                    attr |= Graphics.HCENTER;
                                    py = x + (w >> 1);
                                    break;
                                case 2:
                                    attr |= Graphics.RIGHT;
                                    py = x + w;
                                    break;
                            }
                            int oldShade = layers[groupID].getShade();
                            if (shade >= 0) {
                                layers[groupID].setShade(shade);
                            }
                            // The counter value is drawn with the same anchor point and shade
                            // handling as the text paths.
                            layers[groupID].drawNumber(screenGraphics, value, 10, 0, py, px, attr, false);
                            layers[groupID].setShade(oldShade);
                            break;
                        }
                        // Reached only when field 11 is 0; a string id of 0 or less draws nothing.
                        if (cmd[15] > 0) {
                            drawTextFull(getChunkString(cmd[15]), cmd[2], cmd[3], cmd[5], cmd[6], cmd[10], cmd[9], cmd[7], cmd[8], true);
                        }
                        break;
                        }
                    // Code 205 is a sprite command drawn with no extra offset.
                    case 205:
                        drawSpriteCommand(levelTiles[j][i], 0, 0);
                        break;
                    // Codes 206 and 208 both draw the overlay.
                    case 206:
                        drawOverlay();
                        break;
                    case 208:
                        drawOverlay();
                        break;
                }
            }
        }
    }

    /**
     * Draws chunk string id in the box of the command at row and col, using the unmeasured path;
     * the last two arguments are ignored.
     */
    private static void runNamedScript(int id, int row, int col, int unusedC, int unusedD) {
        drawTextWithOffset(getChunkString(id), levelTiles[row][col], 0, 0, -1, false);
    }

    /**
     * Ignores flag and unusedA, and always uses the measured text path with only a vertical
     * offset.
     */
    private static void drawTextAt(String text, int row, int col, int unusedA, int offsetY, boolean flag) {
        drawTextWithOffset(text, levelTiles[row][col], 0, offsetY, -1, true);
    }

    /**
     * Works like runNamedScript, but takes the command array directly and adds a vertical offset.
     */
    private static void drawNamedScript(int id, int unusedA, short[] ss, int unusedB, int offsetY) {
        drawTextWithOffset(getChunkString(id), ss, 0, offsetY, -1, false);
    }

    private static void drawScriptAt(String text, int row, int col, int unusedA, int unusedB) {
        drawTextWithOffset(text, levelTiles[row][col], 0, 0, -1, false);
    }

    /**
     * Draws text in a command's box, shifted by the entry-animation offset. Fields 12 to 14 hold
     * the delay and the total x and y travel, and flag chooses between measured layout and
     * single-line scrolling.
     */
    private static void drawTextWithOffset(String text, short[] params, int offX, int offY, int unusedA, boolean flag) {
        int delay = params[12];
        int sX = params[13];
        int sY = params[14];
        // Outside this window the offsets stay as passed in.
        if (actionTimer == 0 || actionTimer == 2 || levelIndex2 == 0) {
            // offset is interpolated from the progress of the entry animation
            int elapsed = 400 - levelIndex2 - delay;
            // The start position is minus 5% of the travel, so a travel of 100 starts at -5.
            int startX = -(sX * 5) / 100;
            int startY = -(sY * 5) / 100;
            int step;
            // step is elapsed/20 rounded toward zero. A non-negative step runs the 20-step ease
            // toward startX plus the full travel, and a negative step runs the 5-step lead-in.
            if ((step = elapsed * 50 / 1000) >= 0) {
                int total = 0;
                int remaining = 0;
                // total is 210, and remaining sums n from step up to 20. For step 10 remaining is
                // 165, so a travel of 100 gives -5 + 100*45/210 = 16, and from step 21 on the
                // offset rests at 95.
                for (int n = 1; n <= 20; ++n) {
                    total += n;
                    if (n >= step) {
                        remaining += n;
                    }
                }

                offX += startX + (sX * (total - remaining)) / total;
                offY += startY + (sY * (total - remaining)) / total;
            } else {
                // total is 15, and remaining sums n from -step up to 5. Step -1 gives the full
                // startX, step -3 gives startX*12/15, and step -6 or lower gives 0.
                int total = 0;
                int remaining = 0;
                for (int n = 1; n <= 5; ++n) {
                    total += n;
                    if (n >= -step) {
                        remaining += n;
                    }
                }

                offX += (startX * remaining) / total;
                offY += (startY * remaining) / total;
            }
        }

        int pos = params[9];
        // In game mode 6, every text except chunk strings 83 and 86 is upper-cased and forced onto
        // the measured path.
        if (gameMode == 6) {
            if (!text.equals(new String(getChunkString(83)))
                    && !text.equals(new String(getChunkString(86)))) {
                text = text.toUpperCase();
                flag = true;
            }
        }
        if (flag) {
            drawTextFull(text, params[2] + offX, params[3] + offY, params[5], params[6], params[10], pos, params[7], params[8], flag);
        } else {
            int x = params[2] + offX;
            int y = params[3] + offY;
            int w = params[5];
            int h = params[6];
            int hAl = params[10];
            int vAl = pos;
            int type = params[7];
            int shade = params[8];
            int attr = 0;
            int px = 0;
            int py = 0;
            int groupID = 102;
            if (type == 0) {
                groupID = 102;
            } else if (type == 1) {
                groupID = 102;
            } else if (type == 2) {
                groupID = 103;
            }
            switch (hAl) {
                case 0:
                    attr |= Graphics.TOP;
                    px = y;
                    break;
                case 1:
                    attr |= Graphics.VCENTER;
                    px = y + (h >> 1);
                    break;
                case 2:
                    attr |= Graphics.BOTTOM;
                    px = y + h;
                    break;
            }
            switch (vAl) {
                case 0:
                    attr |= Graphics.LEFT;
                    py = x;
                    break;
                case 1:
                    attr |= Graphics.HCENTER;
                    py = x + (w >> 1);
                    break;
                case 2:
                    attr |= Graphics.RIGHT;
                    py = x + w;
                    break;
            }
            int oldShade = layers[groupID].getShade();
            if (shade >= 0) {
                layers[groupID].setShade(shade);
            }
            // Index 2 of the returned layout is compared with the box width to decide whether the
            // text has to scroll.
            short[] data = layers[groupID].measureText(text, textWidth, -1);
            if (data[2] > w) {
                // text wider than its box scrolls inside a clip
                scrollOffset += 2;
                // With w=60 the offset climbs by 2 up to 60 and then jumps to -60, so the text
                // moves left and re-enters from the right.
                if (scrollOffset > w) {
                    scrollOffset = -w;
                }
                // The clip limits drawing to the box column for the full screen height, and it is
                // reset to the tileSize-wide area right after the draw.
                setClip(x, 0, w, DisplayConstants.displayHeight);
                layers[groupID].drawStringFrame(screenGraphics, text, data, py - scrollOffset, px, 0, -1, attr);
                setClip(0, 0, DisplayConstants.tileSize, DisplayConstants.displayHeight);
            } else {
                layers[groupID].drawStringFrame(screenGraphics, text, data, py, px, 0, -1, attr);
            }
            layers[groupID].setShade(oldShade);
        }
    }

    /**
     * Common text drawer: it turns the box and alignment codes into an anchor point, picks the
     * layer by type, applies the shade, and then either lays the text out inside w by h or draws
     * it at one point.
     */
    private static void drawTextFull(String text, int x, int y, int w, int h, int hAl, int vAl, int type, int shade, boolean useMeasure) {
        int attr = 0;
        int px = 0;
        int py = 0;
        int groupID = 102;
        if (type == 0) {
            groupID = 102;
        } else if (type == 1) {
            groupID = 102;
        } else if (type == 2) {
            groupID = 103;
        }
        switch (hAl) {
            case 0:
                attr |= Graphics.TOP;
                px = y;
                break;
            case 1:
                attr |= Graphics.VCENTER;
                px = y + (h >> 1);
                break;
            case 2:
                attr |= Graphics.BOTTOM;
                px = y + h;
                break;
        }
        switch (vAl) {
            case 0:
                attr |= Graphics.LEFT;
                py = x;
                break;
            case 1:
                attr |= Graphics.HCENTER;
                py = x + (w >> 1);
                break;
            case 2:
                attr |= Graphics.RIGHT;
                py = x + w;
                break;
        }
        int oldShade = layers[groupID].getShade();
        if (shade >= 0) {
            layers[groupID].setShade(shade);
        }
        // Null text draws nothing, but the shade is still set and restored.
        if (text != null) {
            if (useMeasure) {
                // Measured layout wraps the text to the box; the result is kept in a shared field
                // and passed to drawStringFrame.
                layerAttributes2 = layers[groupID].measureText(text, w, h);
                layers[groupID].drawStringFrame(screenGraphics, text, layerAttributes2, py, px, 0, -1, attr);
            } else {
                layers[groupID].drawStringAt(screenGraphics, text, py, px, attr);
            }
        }
        layers[groupID].setShade(oldShade);
    }

    /**
     * Draws the frame in field 6 from the sprite group in field 5, or the next frame when
     * getToggleState is non-zero.
     */
    private static void drawToggleFrame(short[] params) {
        int group = params[5];
        int frame = params[6];
        Sprite sprite = animationSets[group];
        if (getToggleState() != 0) {
            sprite.drawFrame(screenGraphics, frame + 1, params[2], params[3], 0);
            return;
        }
        sprite.drawFrame(screenGraphics, frame, params[2], params[3], 0);
    }

    /**
     * Draws one frame of the sequence in field 7 from the sprite group in field 5, at the
     * command's x and y.
     */
    private static void drawSequenceFrame(short[] params) {
        int group = params[5];
        int seq = params[7];
        Sprite sprite = animationSets[group];
        // frameCounter2 is capped at the last frame of the sequence before it is used as the frame index.
        int length = sprite.getSequenceLength(seq);
        sprite.drawFrameSeq(screenGraphics, seq, frameCounter2 < length ? frameCounter2 : length - 1, params[2], params[3], 0);
    }

    /**
     * Runs the sprite command stored at row and col with no extra offset.
     */
    private static void drawSpriteAt(int row, int col, int unusedA, int unusedB) {
        drawSpriteCommand(levelTiles[row][col], 0, 0);
    }

    /**
     * Draws a sprite command. Field 7 picks the path: a negative value draws the single frame in
     * field 6, and any other value is a sequence to animate, or an actor in field 17 to position
     * and play.
     */
    private static void drawSpriteCommand(short[] params, int offX, int offY) {
        int group = params[5];
        int seq = params[6];
        int style = params[7];
        int actId = params[17];
        int delay = params[14];
        int sX = params[15];
        int sY = params[16];
        int scaleStep = params[18];
        // Nothing is drawn unless field 10 is positive and the group's sprite set exists.
        boolean hasScale = params[10] > 0;
        int scale = 100;
        Sprite sprite;
        if ((sprite = animationSets[group]) != null && hasScale) {
            if (actionTimer == 0 || actionTimer == 2 || levelIndex2 == 0) {
                // offset and scale are interpolated from the progress of the entry animation
                int elapsed = 400 - levelIndex2 - delay;
                int startX = -(sX * 5) / 100;
                int startY = -(sY * 5) / 100;
                int step;
                if ((step = elapsed * 50 / 1000) >= 0) {
                    int total = 0;
                    int remaining = 0;
                    for (int n = 1; n <= 20; ++n) {
                        total += n;
                        if (n >= step) {
                            remaining += n;
                        }
                    }

                    offX += startX + (sX * (total - remaining)) / total;
                    offY += startY + (sY * (total - remaining)) / total;
                    // scale is 105 plus the share of scaleStep covered so far; with scaleStep 20
                    // at step 10 this gives 105 + 20*45/210 = 109.
                    scale = 100 + (5 + (scaleStep * (total - remaining)) / total);
                } else {
                    int total = 0;
                    int remaining = 0;
                    for (int n = 1; n <= 5; ++n) {
                        total += n;
                        if (n >= -step) {
                            remaining += n;
                        }
                    }

                    offX += (startX * remaining) / total;
                    offY += (startY * remaining) / total;
                    // In the lead-in, scale falls from 105 at step -1 to 100 once remaining
                    // reaches 0.
                    scale = 100 + (remaining * 5) / total;
                }
            }
            int oldShade = sprite.getShade();
            // The shade in field 8 is applied only when field 9 is 1, and the old shade is
            // restored after drawing.
            if (params[9] == 1) {
                sprite.setShade(params[8]);
            }
            if (style < 0) {
                // Scaling is switched on through feature 13 only when the scale differs from 100
                // and field 18 is non-zero, and it is cleared right after the draw.
                if (scale != 100 && params[18] != 0) {
                    setFeature(13);
                    setSetting(13, 1, scale);
                    // Frames 116, 117 and 118 of group 2 are drawn one pixel further right,
                    // further down, or both while scaled.
                    if (group == 2 && seq == 116) {
                        sprite.drawFrame(screenGraphics, seq, params[2] + offX + 1, params[3] + offY, 0);
                    } else if (group == 2 && seq == 117) {
                        sprite.drawFrame(screenGraphics, seq, params[2] + offX, params[3] + offY + 1, 0);
                    } else if (group == 2 && seq == 118) {
                        sprite.drawFrame(screenGraphics, seq, params[2] + offX + 1, params[3] + offY + 1, 0);
                    } else {
                        sprite.drawFrame(screenGraphics, seq, params[2] + offX, params[3] + offY, 0);
                    }
                    clearFeature(13);
                } else {
                    sprite.drawFrame(screenGraphics, seq, params[2] + offX, params[3] + offY, 0);
                }
            } else if (scale != 100 && params[18] != 0) {
                setFeature(13);
                setSetting(13, 1, scale);
                // A negative actor id animates the sequence directly; otherwise the actor is moved
                // to the offset position and played.
                if (actId < 0) {
                    drawRandomFrame(sprite, style, params[2] + offX, params[3] + offY, 0, -1);
                } else {
                    actors[actId].setPosition(params[2] + offX, params[3] + offY);
                    actors[actId].play();
                }

                clearFeature(13);
            } else if (actId < 0) {
                drawRandomFrame(sprite, style, params[2] + offX, params[3] + offY, 0, -1);
            } else {
                actors[actId].setPosition(params[2] + offX, params[3] + offY);
                actors[actId].play();
            }

            sprite.setShade(oldShade);
        }
    }

    /**
     * Writes v into field 7 (the sprite style) of the command at row and col, but only if it is a
     * code 205 command.
     */
    private static void setScriptField7(int row, int col, int v) {
        if (levelTiles[row][col][0] == 205) {
            levelTiles[row][col][7] = (short) v;
        }
    }

    /**
     * Only b is used: it is written into field 10 of the command at row 20, column 3 if that
     * command has code 205, which controls whether that sprite is drawn.
     */
    private static void setScriptField10(int v, int a, int b) {
        if (levelTiles[20][3][0] == 205) {
            levelTiles[20][3][10] = (short) b;
        }
    }

    /**
     * Writes b into field 6 (the frame or sequence) of the code 205 command at row 13, column a; v
     * is ignored.
     */
    private static void setScriptField6(int v, int a, int b) {
        if (levelTiles[13][a][0] == 205) {
            levelTiles[13][a][6] = (short) b;
        }
    }

    /**
     * Returns field 6 of layerAttributes at row 13, column a, or -1 when that entry does not have
     * code 205.
     */
    private static short getScriptField6(int v, int a) {
        return layerAttributes[13][a][0] != 205 ? -1 : layerAttributes[13][a][6];
    }

    /**
     * Picks the frame by time, not at random: each frame's size acts as its duration, and
     * frameCounter2 wraps over the total; attr and pos are unused.
     */
    private static void drawRandomFrame(Sprite sprite, int seq, int x, int y, int attr, int pos) {
        int v;
        // An empty sequence draws nothing.
        if ((v = sprite.getSequenceLength(seq)) == 0) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < sprite.getSequenceLength(seq); ++i) {
            sum += sprite.getFrameSize(seq, i);
        }
        // pick the frame whose time slot contains the current tick
        v = frameCounter2 % sum;
        // Example: sizes 3, 2 and 5 give a total of 10. frameCounter2 = 14 gives v = 4; the
        // running sums are 3 and then 5, and 4 < 5 selects frame 1.
        sum = 0;
        for (int i = 0; i < sprite.getSequenceLength(seq); ++i) {
            sum += sprite.getFrameSize(seq, i);
            if (v < sum) {
                v = i;
                break;
            }
        }
        sprite.drawFrameSeq(screenGraphics, seq, v, x, y, 0);
    }

    /**
     * Draws the marker of set 3 in one of two forms, chosen by whether the actor's length is odd
     * or even.
     */
    private static void drawAnimatedSprite(int id, short[] params, int offX, int offY) {
        // This test is true when getLength() is odd, including negative odd values.
        if ((3 - actors[id].getLength()) % 2 == 0) {
            animationSets[3].drawFrameSeq(screenGraphics, 0, 0, params[2] + offX, params[3] + offY, 0);
            if (actionTimer != 0 && actionTimer != 2 && levelIndex2 != 0) {
                // Lengths 3, 5 and 7 give sequences 10, 11 and 12 of set 2; this extra frame is
                // drawn only outside the entry-animation window.
                int frame = (actors[id].getLength() - 3) >> 1;
                animationSets[2].drawFrameSeq(screenGraphics, frame + 10, 0, params[2] + offX, params[3] + offY, 0);
                return;
            }
        } else {
            animationSets[3].drawFrameSeq(screenGraphics, 1, 0, params[2] + offX, params[3] + offY, 0);
        }
    }
}
