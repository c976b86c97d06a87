/*
 * Loads and drops sound tracks, picks which track or effect plays, runs a scrolling menu, sets up
 * message and prompt text, saves settings to a record store and paints each game frame. Tracks
 * live in 24 slots: inventoryFlags holds request bits per slot, prepareTrack turns those bits into
 * a loaded stream in soundStreams or clears it, and navigate feeds setCurrentTrack, which plays
 * one track at a time. The menu keeps its entries in itemFlags2, with flag bits above the id;
 * setMenuItems fills it, moveSelection moves the cursor and window, and drawMenuItems repaints
 * only the rows that changed unless forceRedraw is set. paintScreen draws units in sort-key order,
 * then the HUD, then the letterbox, bottom-bar, chain and blinking-text effects, all from shared
 * static state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameWorld
extends ByteIO
implements GameFlags,
ScreenLayout,
ActionTable,
MenuConstants,
Layout,
Renderable,
Navigable {
    private static boolean containsSoundId(int n) {
        // Scans from the end and stops at the first match; an empty table gives false.
        for (int i = ScreenLayout.itemIndexTable.length - 1; i >= 0; --i) {
            if (n != ScreenLayout.itemIndexTable[i]) continue;
            return true;
        }
        return false;
    }

    private static boolean hasPendingTracks() {
        int n;
        boolean bl;
        // Walks the flagged slots in index order, calling prepareTrack on each until one returns
        // false or none remain. The result is true only when another flagged slot follows the last
        // one handled. Example: slots 2 and 5 flagged and prepareTrack(2) false gives n = 5, so
        // true; if every call returns true, n ends at -1 and the result is false.
        boolean bl2 = (n = GameWorld.findNextActiveTrack(0)) == -1;
        for (bl = bl2; !bl; bl = bl || n == -1) {
            // Inside the loop bl is always false, so this is just bl = !prepareTrack(n).
            bl = !bl && GameWorld.prepareTrack(n) ? false : true;
            n = GameWorld.findNextActiveTrack(n + 1);
        }
        return n >= 0;
    }

    private static boolean prepareTrack(int n) {
        boolean bl = false;
        // A slot with no bits set needs no work and counts as done.
        if (inventoryFlags[n] == 0) {
            return true;
        }
        // Bits 1 or 4 ask for a load. An already loaded slot returns true at once; otherwise the
        // load is attempted and false is returned, whether or not it worked.
        if ((inventoryFlags[n] & 5) != 0) {
            if (GameWorld.isTrackLoaded(n)) {
                return true;
            }
            try {
                try {
                    if (soundStreams[n] == null) {
                        byte[] byArray = ByteIO.loadResource(n);
                        // The resource type from the same load is kept per slot beside the stream.
                        paletteIndices[n] = ByteIO.lastResourceType;
                        soundStreams[n] = new ByteArrayInputStream(byArray);
                    }
                } catch (Exception exception) {
                    // On a failed load the slot ends with no stream and type -1, the same state as
                    // an unloaded slot.
                    soundStreams[n] = null;
                    paletteIndices[n] = -1;
                }
                // Only bit 1 is cleared, so countActiveTracks drops this slot even when the load
                // failed.
                inventoryFlags[n] &= ~1;
            } catch (Exception exception) {
            }
            bl = false;
        } else if ((inventoryFlags[n] & 0xA) != 0) {
            if (!GameWorld.isTrackLoaded(n)) {
                return true;
            }
            try {
                soundStreams[n] = null;
                paletteIndices[n] = -1;
            } catch (Exception exception) {
            }
            bl = true;
        }
        return bl;
    }

    private static int findNextActiveTrack(int n) {
        // Slots are fixed at 24; a start index of 24 or more returns -1 at once.
        while (n < 24) {
            if (inventoryFlags[n] != 0) {
                return n;
            }
            ++n;
        }
        return -1;
    }

    private static int countActiveTracks() {
        int n = 0;
        for (int i = 0; i < 24; ++i) {
            // Counts only slots whose load bit 1 is still set, that is, loads not yet attempted.
            if ((inventoryFlags[i] & 1) == 0) continue;
            ++n;
        }
        return n;
    }

    private static boolean isTrackLoaded(int n) {
        return soundStreams[n] != null;
    }

    private static void setCurrentTrack(int n) {
        // keep the running track when it is still playing and the new one does not take priority
        if (bgmPlayer != null && animationTick >= 0 && bgmPlayer.getState() == 400
                && (n > maxTrack || n == animationTick || Priorities.trackPriority[n] > Priorities.trackPriority[animationTick])) {
            return;
        }
        AudioController.play(n);
        // animationTick records the id last started; stopPlayback and the test above read it.
        animationTick = n;
    }

    public static String getMimeType(int n) {
        // Maps codes 0 to 3 to MIME types; any other code gives the empty string.
        switch (n) {
            case 0: {
                return "audio/x-wav";
            }
            case 1: {
                return "audio/midi";
            }
            case 2: {
                return "audio/amr";
            }
            case 3: {
                return "audio/mpeg";
            }
        }
        return "";
    }

    private static void setMenuItems(int n, int[] nArray, int n2) {
        itemRows = nArray;
        itemCount2 = itemRows.length;
        // Entries are copied into itemFlags2 so that flag bits can be set on the copy without
        // touching the caller's array.
        for (int i = 0; i < itemCount2; ++i) {
            itemFlags2[i] = itemRows[i];
        }
        visibleCount = n2;
        // A negative n starts the cursor at the top; otherwise itemOrder[n] gives the saved
        // position for menu n.
        cursorIndex2 = n < 0 ? 0 : itemOrder[n];
        firstVisibleItem = 0;
        if (cursorIndex2 > itemCount2) {
            cursorIndex2 = 0;
        }
        // Scrolls so the cursor sits on the last visible row. Example: visibleCount 4 and cursor 6
        // give firstVisibleItem 3, which shows rows 3 to 6.
        if (cursorIndex2 > visibleCount - 1) {
            firstVisibleItem = cursorIndex2 - (visibleCount - 1);
        }
    }

    private static void removeMenuItem(int n, boolean bl) {
        boolean bl2 = false;
        for (int i = 0; i < itemCount2; ++i) {
            if (itemFlags2[i] == n) {
                // The sign bit marks an entry as disabled: moveSelection skips it and
                // drawMenuItems draws it with palette 2.
                itemFlags2[i] = itemFlags2[i] | Integer.MIN_VALUE;
                if (bl) {
                    bl2 = true;
                }
            }
            // When removal is asked for, every entry from the match onward takes the value of the
            // one after it, so the marked entry is overwritten and the rest close the gap.
            if (!bl2) continue;
            itemFlags2[i] = itemFlags2[i + 1];
        }
        // After a removal the count drops by one and the cursor window is clamped in the same way
        // as in setMenuItems.
        if (bl2) {
            --itemCount2;
            if (cursorIndex2 > itemCount2) {
                cursorIndex2 = 0;
            }
            if (cursorIndex2 > visibleCount - 1) {
                firstVisibleItem = cursorIndex2 - (visibleCount - 1);
            }
        }
    }

    private static void replaceMenuItem(int n, int n2) {
        for (int i = 0; i < itemCount2; ++i) {
            // The match is on the whole value, flag bits included, so an entry already marked with
            // the sign bit does not match its plain id.
            if (itemFlags2[i] != n) continue;
            itemFlags2[i] = n2;
            break;
        }
    }

    private static void moveSelection() {
        int n = ByteIO.getKeyAction();
        // Actions 1 and 8 move up, and actions 2 and 14 move down. Each move first sends id 19
        // through navigate; with music on, id 19 plays nothing, since ids above 7 play only while
        // sound is on.
        if (n == 1 || n == 8) {
            GameWorld.navigate(19);
            previousCursor = cursorIndex2;
            do {
                // Moving above the first visible row scrolls the window up by one.
                if (--cursorIndex2 < firstVisibleItem) {
                    --firstVisibleItem;
                }
                if (cursorIndex2 >= 0) continue;
                cursorIndex2 = itemCount2 - 1;
                // Wrapping from the top puts the cursor on the last entry and the window at its
                // end, never below 0. Example: 6 entries and 4 visible give cursor 5 and
                // firstVisibleItem 2.
                firstVisibleItem = 0 > itemCount2 - visibleCount ? 0 : itemCount2 - visibleCount;
            } while ((itemFlags2[cursorIndex2] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw2 = true;
            // Leaving entry 0 forces a full repaint rather than the partial one.
            if (previousCursor == 0) {
                forceRedraw = true;
            }
        }
        if (n == 2 || n == 14) {
            GameWorld.navigate(19);
            previousCursor = cursorIndex2;
            do {
                // Moving below the last visible row scrolls the window down by one; passing the
                // last entry wraps to the top.
                if (++cursorIndex2 > firstVisibleItem + visibleCount - 1) {
                    ++firstVisibleItem;
                }
                if (cursorIndex2 != itemCount2) continue;
                cursorIndex2 = 0;
                firstVisibleItem = 0;
            } while ((itemFlags2[cursorIndex2] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw2 = true;
        }
    }

    private static boolean processPendingCommand() {
        // Command 4 shows the screen held in gameTimer, 1 stops playback and then shows screen 4,
        // and 2 and 3 open and close the dialog. The command is always cleared and true is
        // returned.
        if (pendingCommand == 4) {
            GameWorld.showScreen(gameTimer);
        } else if (pendingCommand == 1) {
            GameWorld.stopPlayback();
            GameWorld.showScreen(4);
        } else if (pendingCommand == 2) {
            dialogOpen = true;
            forceRedraw = true;
        } else if (pendingCommand == 3) {
            dialogOpen = false;
            forceRedraw = true;
        }
        pendingCommand = 0;
        return true;
    }

    private static void drawTitle(int n) {
        fontSet[75].setPalette(0);
        String string = ByteIO.getString(n).toUpperCase();
        ByteIO.setColor(7852543);
        // A 2-pixel band across the screen at y 9 sits under the upper-case title drawn at (47,
        // 10).
        ByteIO.fillRect(0, 9, ScreenLayout.screenWidth, 2);
        fontSet[2].drawFrame(ByteIO.graphics, 4, 47, 10, 0);
        fontSet[75].drawString(ByteIO.graphics, string, 47, 10, 3);
    }

    private static void drawMenuItems(int n) {
        // Rows shown is the smaller of the entry count and visibleCount. Rows are 20 pixels apart
        // and centred on halfScreenHeight, shifted by n. Example: 3 rows put the first at half -
        // 20 + n.
        int n2 = itemCount2 < visibleCount ? itemCount2 : visibleCount;
        int n3 = Layout.menuX;
        int n4 = ScreenLayout.halfScreenHeight - (n2 - 1) * 10 + n;
        // These y values lie 21 pixels above the first row and below the last; the scroll marks
        // are drawn there when more than 3 rows show.
        int n5 = n4 - 21;
        int n6 = ScreenLayout.halfScreenHeight + (n2 - 1) * 10 + n + 21;
        // playerCoins 6 selects a grid layout: row positions come from LayoutConstants.layoutTable
        // and pictures from currentScene frames, in place of a centred list.
        if (playerCoins == 6 && forceRedraw) {
            currentScene.drawFrame(ByteIO.graphics, 11, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 0);
        }
        int n7 = 0;
        for (int i = 0; i < n2; ++i) {
            int n8;
            // The entry index wraps modulo the count, so a window that runs past the end continues
            // from entry 0.
            if ((n8 = (firstVisibleItem + i) % itemCount2) >= 0) {
                int n9 = i;
                int n10 = n8;
                // The low 28 bits hold the string id. Without itemRows, each label is string 0
                // followed by the 1-based entry number.
                String string = itemRows != null ? ByteIO.getString(itemFlags2[n10] & 0xFFFFFFF) : ByteIO.getString(0) + " " + (n10 + 1);
                // Entries with ids 11 and 12 get the sound and music state appended, using string
                // 16 for on and 17 for off.
                if ((itemFlags2[n10] & 0xFFFFFFF) == 11) {
                    string = string + ": " + (soundOn ? ByteIO.getString(16) : ByteIO.getString(17));
                }
                if ((itemFlags2[n10] & 0xFFFFFFF) == 12) {
                    string = string + ": " + (musicOn ? ByteIO.getString(16) : ByteIO.getString(17));
                }
                if ((itemFlags2[n10] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    fontSet[75].setPalette(2);
                } else {
                    fontSet[75].setPalette(0);
                }
                if (i + firstVisibleItem == cursorIndex2) {
                    if (playerCoins == 6) {
                        // Entries with bit 30 set are drawn as a framed text label (frame 54 when
                        // selected, 53 otherwise) rather than as pictures.
                        if ((itemFlags2[n8] & 0x40000000) == 0x40000000) {
                            fontSet[2].drawFrame(ByteIO.graphics, 54, LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                            fontSet[75].drawString(ByteIO.graphics, string.toUpperCase(), LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 3);
                        } else {
                            fontSet[2].drawFrame(ByteIO.graphics, 1, LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                            currentScene.drawFrame(ByteIO.graphics, 0 + (n9 << 1) + 1, LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                            currentScene.drawFrame(ByteIO.graphics, 12 + (cursorIndex2 << 1) + 1, LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                        }
                        // Remembers the selected entry so that its description can be drawn below
                        // after the loop.
                        n7 = itemFlags2[n8];
                    } else {
                        fontSet[2].drawFrame(ByteIO.graphics, 3, n3, n4, 0);
                        fontSet[75].drawString(ByteIO.graphics, string.toUpperCase(), n3, n4, 3);
                    }
                } else if (forceRedraw || i + firstVisibleItem == previousCursor || (cursorIndex2 == firstVisibleItem + n2 - 1 || cursorIndex2 == firstVisibleItem) && n2 < itemCount2) {
                    if (playerCoins == 6) {
                        if ((itemFlags2[n8] & 0x40000000) == 0x40000000) {
                            fontSet[2].drawFrame(ByteIO.graphics, 53, LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                            fontSet[75].drawString(ByteIO.graphics, string.toUpperCase(), LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 3);
                        } else {
                            fontSet[2].drawFrame(ByteIO.graphics, 0, LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                            currentScene.drawFrame(ByteIO.graphics, 0 + (n9 << 1), LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                            currentScene.drawFrame(ByteIO.graphics, LayoutConstants.layoutTable[i][2], LayoutConstants.layoutTable[i][0], LayoutConstants.layoutTable[i][1], 0);
                        }
                    } else {
                        fontSet[2].drawFrame(ByteIO.graphics, 2, n3, n4, 0);
                        fontSet[75].drawString(ByteIO.graphics, string.toUpperCase(), n3, n4, 3);
                    }
                }
                fontSet[75].setPalette(0);
            }
            n4 += 20;
        }
        // In the grid layout the description box is redrawn with the wrapped text of the selected
        // entry, unless that entry is a bit-30 text label.
        if (playerCoins == 6 && (forceRedraw || needsRedraw2)) {
            currentScene.drawFrame(ByteIO.graphics, 10, 64, 80, 0);
            fontSet[75].setPalette(0);
            if ((n7 & 0x40000000) != 0x40000000) {
                currentText = ByteIO.getString(n7 & 0xFFFFFFF);
                textWidths = fontSet[75].wrapLines(currentText, 65, 0);
                fontSet[75].drawWrapped(ByteIO.graphics, currentText, textWidths, 91, 70, 0, -1, 3);
            }
        }
        if (playerCoins != 6 && n2 > 3) {
            fontSet[2].drawFrame(ByteIO.graphics, 6, 64, n5, 0);
            fontSet[2].drawFrame(ByteIO.graphics, 8, 64, n6, 0);
        }
        // Cleared so that the next call repaints only the rows that change.
        needsRedraw2 = false;
    }

    private static void resetCursor() {
        cursorIndex2 = 0;
        firstVisibleItem = 0;
        needsRedraw2 = true;
    }

    private static void showMessage(int n, int n2) {
        // Type 0 is a plain message. lastKey keeps the string id, and a second id of -1 means no
        // subtext; otherwise the subtext follows after a blank line.
        messageType = 0;
        lastKey = n;
        messageText = ByteIO.getString(n);
        messageSubtext = n2 != -1 ? ByteIO.getString(n2) : null;
        currentText = fontSet[75].wrapText(n2 == -1 ? messageText : messageText + "\n\n" + messageSubtext, Layout.textAreaWidth - 12);
        fontSet[75].prepareText(currentText);
        forceRedraw = true;
    }

    private static void showText(String string) {
        messageType = 0;
        // lastKey -1 records that the text did not come from a string id.
        lastKey = -1;
        messageText = string;
        currentText = fontSet[75].wrapText(messageText, Layout.textAreaWidth - 12);
        fontSet[75].prepareText(currentText);
        forceRedraw = true;
    }

    private static void showPrompt(int n, int n2, boolean bl) {
        // Type 1 is a prompt. String id 67 gets a question mark appended, and pendingKey stores n2
        // for when the prompt is answered.
        messageType = 1;
        firstEntry = bl;
        lastKey = n;
        messageText = ByteIO.getString(n);
        if (lastKey == 67) {
            messageText = messageText + "?";
        }
        pendingKey = n2;
        currentText = fontSet[75].wrapText(messageText, Layout.textAreaWidth - 12);
        fontSet[75].prepareText(currentText);
        forceRedraw = true;
    }

    public static final String getText(int n) {
        return ByteIO.getString(n);
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private static void saveSettings() {
        try {
            // Writes an 83-byte record in which unset bytes stay 0: byte 0 is 1, 1 the bank, 2 the
            // sound flag, 7 cameraOffset, 8 to 10 the item counts per difficulty, 11
            // menuScrollIndex, 12 the bonus flag and 13 the difficulty.
            byte[] byArray = new byte[83];
            byArray[0] = 1;
            byArray[1] = (byte)bankIndex;
            byArray[2] = (byte)(soundOn ? 1 : 0);
            byArray[4] = 0;
            byArray[8] = (byte)itemCounts[0];
            byArray[9] = (byte)itemCounts[1];
            byArray[10] = (byte)itemCounts[2];
            // Without the bonus, the count for the current difficulty is saved as 0; values are
            // capped at 6 after the cast to byte.
            if (!hasBonus) {
                byArray[8 + Unit.difficulty] = 0;
            } else {
                byArray[8 + Unit.difficulty] = (byte)itemCounts[Unit.difficulty];
            }
            if (byArray[8 + Unit.difficulty] > 6) {
                byArray[8 + Unit.difficulty] = 6;
            }
            // In mode 32 the saved camera offset is one higher, also capped at 6.
            if (playerCoins == 32) {
                byArray[7] = (byte)(cameraOffset + 1);
            } else {
                byArray[7] = (byte)cameraOffset;
            }
            if (byArray[7] > 6) {
                byArray[7] = 6;
            }
            byArray[12] = hasBonus ? (byte)1 : 0;
            byArray[13] = (byte)Unit.difficulty;
            byArray[11] = (byte)menuScrollIndex;
            ByteIO.saveRecord("IM3_COMMON", byArray);
        } catch (Exception exception) {
            // A failed save is printed and ignored, so the game carries on with its settings
            // unsaved.
            exception.printStackTrace();
        }
    }

    private static void resetSettings() {
        hasBonus = false;
        // Clears progress, the bonus and the four 14-entry tables, then writes the record straight
        // away.
        isTrialMode = true;
        itemCounts[0] = 0;
        itemCounts[1] = 0;
        itemCounts[2] = 0;
        for (int i = 0; i < 14; ++i) {
            colorTableA[i] = 0;
            colorTableB[i] = 0;
            colorTableC[i] = 0;
            colorTableD[i] = 0;
        }
        menuScrollIndex = 0;
        GameWorld.saveSettings();
    }

    // draws a small arrow head; n3 selects the direction (0/1 vertical, 2/3 horizontal)
    private static void drawFrame(int n, int n2, int n3, int n4) {
        if (n3 != 0 && n3 != 1) {
            // For directions 2 and 3, vertical lines shrink from 11 pixels to 1 while x steps left
            // for 2 and right for 3. That gives six lines, from offsets -5..5 down to 0..0.
            int n5 = n;
            int n6 = n2 - 5;
            n2 += 5;
            while (n6 <= n2) {
                ByteIO.drawLine(n5, n6, n5, n2);
                ++n6;
                --n2;
                n5 += n3 == 2 ? -1 : 1;
            }
        } else {
            // For directions 0 and 1, horizontal lines shrink in the same way, with y stepping up
            // for 0 and down for 1.
            int n5 = n - 5;
            n += 5;
            while (n5 <= n) {
                ByteIO.drawLine(n5, n2, n, n2);
                ++n5;
                --n;
                n2 += n3 == 0 ? -1 : 1;
            }
        }
    }

    private static void paintOverlay(Graphics graphics, int n) {
        ByteIO.graphics.setColor(16745);
        // The clip is widened to the full screen only when the menu is not in the middle of a
        // redraw.
        if (!needsRedraw2) {
            ByteIO.setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        }
        // The two gradients mirror each other, so their colour matches where they meet at
        // mid-screen.
        ByteIO.fillGradient(0, ScreenLayout.screenWidth, ScreenLayout.screenHeight >> 1, 15716, 30624);
        ByteIO.fillGradient(ScreenLayout.screenHeight >> 1, ScreenLayout.screenWidth, ScreenLayout.screenHeight >> 1, 30624, 15716);
        // An id of -1 draws the background alone; any other id draws the same title as drawTitle,
        // into the given Graphics.
        if (n != -1) {
            fontSet[75].setPalette(0);
            String string = ByteIO.getString(n).toUpperCase();
            ByteIO.setColor(7852543);
            ByteIO.fillRect(0, 9, ScreenLayout.screenWidth, 2);
            fontSet[2].drawFrame(graphics, 4, 47, 10, 0);
            fontSet[75].drawString(graphics, string, 47, 10, 3);
        }
    }

    public static void setScreen(int n) {
        // Only forwards n to navigate, which picks a sound; nothing else changes here.
        GameWorld.navigate(n);
    }

    private static void navigateTo(int n) {
        GameWorld.navigate(n);
    }

    private static void navigate(int n) {
        // Ids 0 to 7 play only while music is on. Any other id plays only while sound is on, and
        // ids 0 to 7 are dropped when just sound is on.
        if (musicOn && (n == 0 || n == 1 || n == 2 || n == 3 || n == 4 || n == 5 || n == 7 || n == 6)) {
            GameWorld.setCurrentTrack(n);
            return;
        }
        if (soundOn) {
            if (n == 0 || n == 1 || n == 2 || n == 3 || n == 4 || n == 5 || n == 7 || n == 6) return;
            GameWorld.setCurrentTrack(n);
        }
    }

    private static void stopPlayback() {
        // Stops audio only when the id last started is below 8, one of the ids that navigate
        // routes through the music setting.
        if (animationTick < 8) {
            AudioController.stop();
        }
    }

    private static void paintScreen() {
        // forceRedraw is set at the start of every frame paint, so each menu drawn afterwards
        // repaints all its rows.
        forceRedraw = true;
        if (choiceActive) {
            ByteIO.setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            ByteIO.graphics.setColor(0);
            ByteIO.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        } else {
            if (GameWorld.hasActiveScripts() && ByteIO.fullRepaint) {
                ByteIO.setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            } else if (playerCoins == 31) {
                ByteIO.setClipRect(0, 45, ScreenLayout.screenWidth, 185);
            }
            Unit.layerTails[1] = null;
            // insert the visible units into a list sorted by their sort key
            for (int i = 0; i < Unit.activeSlots.length && Unit.activeSlots[i] != null; ++i) {
                Unit unit;
                // Flag 1024 hides a unit for this frame only and is cleared here; flag 128 hides
                // it for as long as it is set.
                if ((unit = Unit.activeSlots[i]).hasFlag(1024)) {
                    unit.removeFlag(1024);
                    continue;
                }
                if (unit.hasFlag(128)) continue;
                unit.childUnit = null;
                unit.nextInCategory = null;
                Unit unit2 = unit;
                Unit unit3 = null;
                Unit unit4 = Unit.layerTails[1];
                while (unit4 != null && unit2.computeSortKey() > unit4.computeSortKey()) {
                    unit3 = unit4;
                    unit4 = unit4.nextInCategory;
                }
                unit2.childUnit = unit3;
                unit2.nextInCategory = unit4;
                if (unit3 == null) {
                    Unit.layerTails[1] = unit2;
                } else {
                    unit3.nextInCategory = unit2;
                }
                if (unit4 == null) continue;
                unit4.childUnit = unit2;
            }
            for (Unit unit = Unit.layerTails[1]; unit != null; unit = unit.nextInCategory) {
                ActorUpdater.drawActor(unit);
            }
            // Units of type 3 are drawn after the sorted list, following the parent links, so they
            // appear on top of it.
            for (Unit unit = Unit.headsByType[3]; unit != null; unit = unit.parent) {
                if (unit.hasFlag(1024)) {
                    unit.removeFlag(1024);
                    continue;
                }
                ActorUpdater.drawActor(unit);
            }
            ByteIO.setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            Graphics graphics = ByteIO.graphics;
            // The HUD is drawn only while neither the bottom bar nor the letterbox covers the
            // screen.
            if (exitDelay <= 0 && animHeight <= 0) {
                ByteIO.graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                Unit unit = activeSprite;
                int n = 0;
                int n2 = 0;
                if (hasHealth) {
                    int n3;
                    // Health is taken as linkedCount out of 640 in percent, then mapped to frame
                    // offsets 0 (full) to 10 (empty). Example: 450 gives 70, offset 3 and frame
                    // 16.
                    if ((n3 = unit.getLinkedCount() * 100 / 640) <= 0) {
                        n = 10;
                    } else if (n3 >= 100) {
                        n = 0;
                    } else if (n3 >= 90) {
                        n = 1;
                    } else if (n3 >= 80) {
                        n = 2;
                    } else if (n3 >= 70) {
                        n = 3;
                    } else if (n3 >= 60) {
                        n = 4;
                    } else if (n3 > 50) {
                        n = 5;
                    } else if (n3 > 40) {
                        n = 6;
                    } else if (n3 > 30) {
                        n = 7;
                    } else if (n3 > 20) {
                        n = 8;
                    } else if (n3 > 10) {
                        n = 9;
                    } else if (n3 > 0) {
                        n = 9;
                    }
                }
                if (hasAmmo) {
                    if ((batteryLevel = Unit.getEnergy()) < 0) {
                        batteryLevel = 0;
                    }
                    // Energy is clamped at 0 and shown in tenths. Example: 35 gives offset 6,
                    // drawn as frame 7.
                    n2 = (100 - batteryLevel) / 10;
                }
                boolean bl = hasHealth && hasAmmo && hasKeys && creditsUnlocked;
                if (hasHealth) {
                    fontSet[33].drawFrame(graphics, n + 13, 15, 11, 0);
                }
                if (hasAmmo) {
                    fontSet[33].drawFrame(graphics, n2 + 1, 15, 16, 0);
                }
                if (hasHealth || hasAmmo || bl) {
                    fontSet[33].drawFrame(graphics, 34, 7, 16, 0);
                }
                if (hasKeys) {
                    // The black boxes behind the counters are filled only when not all four HUD
                    // parts show.
                    if (!bl) {
                        ByteIO.setColor(0);
                        ByteIO.fillRect(120, 0, 55, 30);
                    }
                    fontSet[28].drawFrame(graphics, 1, 94, 15, 0);
                    fontSet[75].drawValue(graphics, activeSprite.stats[10], 0, 104, 11, 0);
                }
                if (creditsUnlocked && cameraOffset == 1) {
                    if (!bl) {
                        ByteIO.fillRect(85, 0, 50, 30);
                    }
                    fontSet[70].drawFrame(graphics, 6, 70, 17, 0);
                    fontSet[75].drawValue(graphics, activeSprite.stats[45], 0, 80, 11, 0);
                }
                // All four flags return to true after each HUD pass, so code that clears one hides
                // that part for one frame only.
                hasHealth = true;
                hasAmmo = true;
                hasKeys = true;
                creditsUnlocked = true;
            }
        }
        if (menuActive) {
            if (GameWorld.hasActiveScripts()) {
                GameWorld.drawBanner(Sprite.currentImage(), 18, ScreenLayout.screenWidth, cellSize);
            }
        } else {
            menuActive = false;
            animPhase = 0;
            animFrame = 0;
            animLastFrame = 0;
            animCounter = 0;
            choiceActive = false;
            // With no menu active, the animation state is reset and loadedStage gets the value the
            // shake test below treats as off.
            loadedStage = -86065491;
        }
        if (autoPlay) {
            if (currentStageIdx == maxProgress) {
                autoPlay = false;
            } else {
                // In modes 17 to 19 the stage delay counts down by one each frame while it is
                // positive.
                if ((playerCoins == 17 || playerCoins == 18 || playerCoins == 19) && stageDelay[0] > 0) {
                    --animStep;
                    --stageDelay[0];
                }
                GameWorld.drawStageSelect();
            }
        }
        if (animPending) {
            // A positive animDelay grows the top and bottom bars until each reaches half the
            // screen. Otherwise the bars shrink by animDelay, and once they are gone the effect
            // ends and resetFlags runs.
            if (animDelay > 0) {
                if (animHeight < ScreenLayout.halfScreenHeight) {
                    animHeight += animDelay;
                }
            } else if (animHeight > 0) {
                animHeight += animDelay;
            } else {
                animPending = false;
                GameWorld.resetFlags();
            }
            ByteIO.setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            if (animHeight > 0) {
                ByteIO.setColor(0);
                ByteIO.fillRect(0, 0, ScreenLayout.screenWidth, animHeight);
                ByteIO.fillRect(0, ScreenLayout.screenHeight - animHeight, ScreenLayout.screenWidth, animHeight);
            }
        } else if (exitDelay > 0 || bonusCounterB > 0) {
            // The bottom bar moves toward exitDelay by at most 20 pixels a frame and snaps once
            // within 20. Example: target 100 from 30 goes 50, 70, 90, 100.
            if (exitDelay != bonusCounterB) {
                int n = exitDelay - bonusCounterB;
                if (n > -20 && n < 20) {
                    bonusCounterB = exitDelay;
                } else {
                    bonusCounterB = bonusCounterB + (n > 0 ? 20 : -20);
                }
                GameWorld.resetFlags();
            }
            ByteIO.setClipRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            if (bonusCounterB > 0) {
                ByteIO.setColor(0);
                ByteIO.fillRect(0, ScreenLayout.maxY - bonusCounterB, ScreenLayout.maxX, bonusCounterB);
                // A 1-pixel coloured edge marks the top of the bar while the bar covers at most
                // half the screen.
                if (bonusCounterB <= ScreenLayout.screenHeight >> 1) {
                    ByteIO.setColor(9221549);
                    ByteIO.fillRect(0, ScreenLayout.maxY - bonusCounterB, ScreenLayout.maxX, 1);
                }
            }
        }
        if (chainActive) {
            gameView.update();
            gameView.advance(ByteIO.frameTime);
            if (gameView.isFinished()) {
                GameWorld.resetChain();
            }
        }
        // The centred text for string 85 blinks, hidden on frames where animStep is a multiple of
        // 5. shakeOffset moves 7 per frame, and on reaching the screen width it takes the value
        // that switches the effect off.
        if (shakeOffset != -86065491 && shakeTimer > 0) {
            if (animStep % 5 != 0) {
                fontSet[75].drawString(ByteIO.graphics, ByteIO.getString(85), ScreenLayout.halfScreenWidth, 60, 17);
            }
            shakeOffset += 7;
            if (shakeOffset >= ScreenLayout.screenWidth) {
                shakeOffset = -86065491;
            }
            shakeTimer -= ByteIO.frameTime;
        }
    }

    private static void paintStatusLine() {
        // Each call fills a 16-pixel band at y animPhase, using a different colour in mode 21,
        // then draws a line of currentText and advances both counters by one.
        if (offscreenGraphics != null) {
            offscreenGraphics.setColor(playerCoins != 21 ? 0 : 29596);
            offscreenGraphics.fillRect(0, animPhase, ScreenLayout.screenWidth, 16);
            fontSet[75].setPalette(0);
            fontSet[75].drawWrapped(offscreenGraphics, currentText, textWidths, ScreenLayout.screenWidth / 2, animFrame * 14 + 3, animCounter, 1, 17);
            ++animCounter;
            ++animLastFrame;
        }
    }

    /**
     * Used across this class as a mode selector: 6 picks the grid menu, 21 the status-line colour,
     * 31 the clipped play band, 32 the saved camera offset, and 17 to 19 the stage delay.
     */
    public static int playerCoins;
    private static boolean audioEnabled;
    private static int animStep;
    private static int[] keyCodesB;
    private static int[] keyCodesC;
    private static int[] keyCodesD;
    private static int gameTimer;
    private static Animation currentScene;
    public static int cameraOffset;
    private static int[] itemCounts;
    private static int menuScrollIndex;
    /**
     * Request bits for each of the 24 track slots: 1 or 4 asks for a load, 2 or 8 asks for an
     * unload.
     */
    private static byte[] inventoryFlags;
    private static int maxTrack;
    private static int animationTick;
    public static Player bgmPlayer;
    static ByteArrayInputStream[] soundStreams;
    /**
     * The resource type of each loaded slot, or -1 when the slot has no stream.
     */
    public static int[] paletteIndices;
    private static int[] itemOrder;
    private static int[] itemRows;
    /**
     * The menu entries in use: the low 28 bits are the string id, bit 30 marks a text-label entry
     * and the sign bit marks a disabled one.
     */
    private static int[] itemFlags2;
    private static int cursorIndex2;
    private static int previousCursor;
    private static int firstVisibleItem;
    private static int itemCount2;
    private static int visibleCount;
    private static int pendingCommand;
    private static boolean needsRedraw2;
    private static boolean dialogOpen;
    /**
     * 0 for a message from showMessage or showText, 1 for a prompt from showPrompt.
     */
    private static int messageType;
    private static int lastKey;
    private static String messageText;
    private static String messageSubtext;
    private static int pendingKey;
    private static boolean firstEntry;
    private static byte[] colorTableA;
    private static byte[] colorTableB;
    private static byte[] colorTableC;
    private static byte[] colorTableD;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int cellSize;
    private static int animPhase;
    private static int animFrame;
    private static int animLastFrame;
    private static int animCounter;
    private static Graphics offscreenGraphics;
    private static int loadedStage;
    private static boolean choiceActive;
    private static boolean menuActive;
    public static int flashTimer;
    public static int languageId;
    public static int[] itemFlags;
    public static int[] rankTable;
    private static int[] confirmKeySeq;
    static Unit activeSprite;
    public static boolean checkpointReached;
    private static boolean hasBonus;
    public static boolean autoPlay;
    private static int[] stageDelay;
    private static int currentStageIdx;
    private static int maxProgress;
    private static Sprite gameView;
    private static boolean chainActive;
    private static short[] mapCoordsA;
    private static int exitDelay;
    private static int animHeight;
    private static int bonusCounterB;
    private static boolean animPending;
    private static int animDelay;
    private static int bankIndex;
    private static boolean isTrialMode;
    public static Animation[] fontSet;
    private static String currentText;
    private static short[] textWidths;
    /**
     * When set, drawMenuItems repaints every row and the description box, not just the rows that
     * changed.
     */
    private static boolean forceRedraw;
    private static int batteryLevel;
    public static boolean hasHealth;
    public static boolean hasAmmo;
    public static boolean hasKeys;
    public static boolean creditsUnlocked;
    public static int shakeTimer;
    /**
     * Holds the value that switches off the blinking text when it is idle; any other value
     * together with a positive shakeTimer runs the effect.
     */
    public static int shakeOffset;

    static {
        keyCodesC = new int[]{24, 22, 21, 20, 23, 25, 52, 6, 140, 0, 55};
        keyCodesB = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
        keyCodesD = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
    }
}
