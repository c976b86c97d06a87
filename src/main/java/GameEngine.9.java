/*
 * Runs a game screen as a MIDP Canvas whose state lives entirely in static fields, shared by every
 * method here. Key state is a bitmask in lastLevel, and pointer taps are matched through
 * lastPointerZone and messageTimer. Three per-level objectives are read from bonusTableA or
 * bonusTableB for the current player. checkOverlayTriggers marks a met objective in coins and
 * starts a banner, which updateOverlayFade slides over time and renderOverlay draws, with
 * renderHud drawing it last. updateMenuState is a small state machine: index 0 sets up the level
 * list, 3 stores the cursor, 1 handles input and transitions, and 2 redraws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements LayoutBounds,  ScreenSize, Runnable
{
    public static int level;
    /**
     * Bit set of keys currently held, one bit per key code; tryPressKey and releaseKey keep it.
     */
    private static int pendingAction;
    public static int gameMode;
    private static int lastScreenId;
    private static boolean active;
    private static int frameCounter;
    private static byte[] resourceData;
    private static int[] unlockCounts;
    private static int[] frameCounterLimits;
    private static int[] slotValues;
    private static int[] slotOffsets;
    private static String[] stringTable;
    private static int[] menuItems;
    private static int[] activeOptions;
    private static int nextScreen;
    private static boolean isPaused;
    private static boolean isPressed;
    public static Image backBuffer;
    private static Graphics bufferGraphics;
    private static short[] layoutData;
    private static int[] tileIds;
    private static byte[] stateBytes;
    private static int[] tileFlags;
    private static int[] levelOrder;
    private static int[] listValues;
    private static int [] actorStates;
    private static int[] actorTimers;
    private static int commandIndex;
    private static int nextState;
    private static String statusText;
    private static int[] actorIds;
    public static byte[] saveData;
    private static byte[] blockFlagsC;
    private static byte[] blockFlagsA;
    private static byte[] animData;
    public static int currentPlayer;
    public static boolean isCutscene;
    private static int animTimer;
    public static byte[] settingsData;
    private static short[][][] levelTiles;
    private static short[][][] spriteTables;
    private static Sprite[] animationSets;
    private static short[][] frameTable;
    private static int actionTimer;
    private static int levelIndex2;
    private static int introOption;
    private static boolean hasSaved;
    private static int transitionTimer;
    /**
     * Elapsed milliseconds; renderHud shows it as minutes and seconds when it is positive.
     */
    static int cursorX;
    static int cursorY;
    static int pendingCount;
    public static boolean dirtyScreen;
    /**
     * Pointer zone saved by onRotation or resetHoldTimer, or -1 when none is waiting for
     * consumeTap.
     */
    private static int lastPointerZone;
    /**
     * Tap window in milliseconds; 0 opens it, -1 closes it, and consumeTap accepts only values
     * from 0 up to 499.
     */
    private static int messageTimer;
    /**
     * One row per level with six shorts: type and count pairs for objectives 0, 1 and 2, in that
     * order.
     */
    private static short[][] bonusTableA;
    private static short[][] bonusTableB;
    private static int[] labelBases;
    public static boolean dirty2;
    /**
     * Vertical slide of the objective banner, from 0 down to -60 pixels.
     */
    private static int overlayOffset;
    private static int overlayTimer;
    private static Animation currentMenu;
    private static byte lastButton;
    /**
     * Bit j is set once objective j's banner has started, so each banner starts at most once while
     * the bit stays set.
     */
    public static int coins;
    private static boolean debugMode;
    private static boolean altMode;
    private static boolean canGoBack;
    private static boolean bonusLocked;
    public static int menuIndex;
    private static int[] levelCounts;
    private static int[] fixedSlots;
    private static boolean finished;
    /**
     * Rows hold an id, a file id, a kind and, for kind 2, an explicit slot number.
     */
    private static int[][] hudCells;
    public static int bonusTimeLimit;
    public static int collectedCount;
    private static boolean backlightOn;
    private static boolean buttonHeld;
    private static boolean gameOver;
    private static int lastLevel;
    private static boolean busy;
    public static Sprite[] layers;
    private static String helpText;
    private static int fadeDirection;
    private static int barWidth;
    private static short[] helpLayout;
    private static boolean needsRedraw;
    public static int lastSavedSlot;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    /**
     * Default size; the layout code here assumes a 240 by 320 screen.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Display display;
    static int frameDeltaMs;
    private static String pendingText = null;

    /**
     * Java masks int shift counts to five bits, so key 32 tests the same bit as key 0.
     */
    private static boolean isKeyPressed(int key)
    {
        return (lastLevel & 1 << key) != 0;
    }

    /**
     * Returns true only on the first call after a release; key 3, for example, sets bit value 8
     * and later calls return false until releaseKey(3).
     */
    private static boolean tryPressKey(int key)
    {
        if(isKeyPressed(key))
            return false;
        lastLevel |= 1 << key;
        return true;
    }

    private static void releaseKey(int key)
    {
        lastLevel &= ~(1 << key);
    }

    /**
     * Counts time with transitionTimer; hasSaved works as a one-shot request to restart playback
     * for introOption.
     */
    private static void updateTransition2()
    {
        transitionTimer += frameDeltaMs;
        if(hasSaved)
        {
            if(introOption == 1)
            {
                // Mode 15 restarts the intro track without stopping sound first; other modes stop
                // channel 0 first.
                if(gameMode != 15)
                    stopSound(0);
                if(gameMode == 15)
                    playMusic(introOption, false);
                transitionTimer = 0;
            } else
            if(introOption == 5)
            {
                stopSound(0);
                playMusic(introOption, true);
            }
            hasSaved = false;
        }
        // One second after the intro started and once playback has ended, mode 15 queues the same
        // track again and other modes drop introOption to -1; mode 6 does not re-arm the request.
        if(introOption == 1 && transitionTimer > 1000 && !SoundPlayer.isPlaying())
        {
            if(gameMode == 15)
                introOption = 1;
            else
                introOption = -1;
            if(gameMode != 6)
                hasSaved = true;
        }
    }

    private static boolean isPausableScreen()
    {
        // Eight modes qualify; any other value of gameMode returns false.
        return gameMode == 6 || gameMode == 21 || gameMode == 27 || gameMode == 32 || gameMode == 33 || gameMode == 25 || gameMode == 15 || gameMode == 31;
    }

    /**
     * Returns true only while SoundPlayer is playing a track with index 0 to 9; an exception
     * counts as false.
     */
    private static boolean hasValidSaveData()
    {
        try
        {
            if(!SoundPlayer.isPlaying() || SoundPlayer.currentIndex < 0 || SoundPlayer.currentIndex > 9)
                return false;
        }
        catch(Exception ex)
        {
            return false;
        }
        return true;
    }

    private static void renderHud()
    {
        // Resets the clip to the whole screen before units and HUD are painted.
        setClip(0, 0, screenWidth, screenHeight);
        Unit.sortActive();
        paintHud();
        updateActors();
        if(cursorX > 0 && !dirtyScreen && !Unit.debugEnabled)
        {
            // cursorX of 125000 gives 2 and 5, drawn as minutes then seconds.
            int lhour = cursorX / 1000 / 60;
            int lminute = cursorX / 1000 % 60;
            // The palette of layer 102 is saved and restored so later text on that layer keeps its
            // colours.
            int lcolor2 = layers[102].getPalette();
            layers[102].setPalette(0);
            layers[102].drawNumber(screenGraphics, lhour, 2, 115, 285, 10);
            layers[102].drawText(screenGraphics, ": ", 120, 285, 3, -1);
            layers[102].drawNumber(screenGraphics, lminute, 2, 125, 285, 6);
            layers[102].setPalette(lcolor2);
        }
        if(altMode)
        {
            screenGraphics.setColor(0);
            fillRect(0, 30, 60, 30);
            screenGraphics.setColor(0xff0000);
            String label = "" + Unit.player.posX + "," + Unit.player.posY;
            int anchor1 = 20;
            // 20 is TOP|LEFT in MIDP Graphics, so bit 2 is clear and the anchor stays unchanged.
            if((anchor1 & 2) != 0)
                {anchor1 &= -3; anchor1 |= 0x40;}
            try { screenGraphics.drawString(label, 0, 30, anchor1); } catch (Exception ex) {}
            screenGraphics.drawString("zoom:" + Unit.player.getCounter(), 0, 50, 20);
        }
        // Drawn last so the objective banner sits above the HUD and units.
        renderOverlay();
    }

    private static void cancelExpiredEffects()
    {
        // Walks the linked list of units from players[0]; next is read before applyCommand so the
        // walk goes on even if the command changes this unit's link.
        for(Unit sprite = Unit.players[0]; sprite != null;)
        {
            Unit tsprite = sprite.next;
            // Kind -4 units with flags 4 or 20, and every kind -17 unit, get command 11.
            if((sprite.kind == -4 && (sprite.flags == 4 || sprite.flags == 20)) || sprite.kind == -17)
                sprite.applyCommand(11, -1, -1);
            sprite = tsprite;
        }

    }

    public static void onRotation(int arc)
    {
        boolean grotation = false;
        int keys = lastPressedKey();
        // No pressed key leaves the stored zone and timer as they were.
        if(keys == -1)
            return;
        lastPointerZone = keys;
        // Each angle accepts two zone values; any angle other than 0, 90, 180 or 270 never opens
        // the tap window.
        switch(arc)
        {
        case 0:
            grotation = lastPointerZone == 12 || lastPointerZone == 4;
            break;

        case 90:
            grotation = lastPointerZone == 14 || lastPointerZone == 2;
            break;

        case 180:
            grotation = lastPointerZone == 10 || lastPointerZone == 3;
            break;

        case 270:
            grotation = lastPointerZone == 8 || lastPointerZone == 1;
            break;
        }
        if(grotation)
            messageTimer = 0;
    }

    public static void resetHoldTimer(boolean isHorizontal)
    {
        boolean isValid = false;
        int dir = lastPressedKey();
        if(dir == -1)
            return;
        lastPointerZone = dir;
        // Horizontal accepts zones 1, 3, 4, 7 to 10 and 12; vertical accepts 1 to 4, 7 to 10 and
        // 12 to 15.
        if(isHorizontal)
            isValid = dir >= 1 && dir <= 4 && dir != 2 || dir >= 7 && dir <= 12 && dir != 11;
        else
            isValid = dir >= 1 && dir <= 4 || dir >= 7 && dir <= 15 && dir != 11;
        if(isValid)
            messageTimer = 0;
    }

    public static boolean consumeTap()
    {
        int keys = lastPressedKey();
        if(keys == -1)
            return false;
        // A tap counts only for the same zone within 500 ms of the window opening; both fields are
        // cleared either way, so one tap is consumed once.
        if(lastPointerZone != -1 && lastPointerZone == keys && messageTimer >= 0 && messageTimer < 500)
        {
            lastPointerZone = -1;
            messageTimer = -1;
            return true;
        } else
        {
            lastPointerZone = -1;
            messageTimer = -1;
            return false;
        }
    }

    private static String buildItemLabel(int lx2, int lastCounter)
    {
        // The text id comes from the even column of bonusTableA for objective lastCounter, offset
        // by that objective's base in labelBases.
        short llabel = bonusTableA[lx2][lastCounter << 1];
        String limit = getChunkString(labelBases[lastCounter] + llabel);
        String lcan = limit;
        // '*' marks where the value is inserted, '@' suppresses the value
        int ldelim = limit.indexOf(42);
        boolean txt = true;
        if(limit.indexOf(64) != -1)
        {
            txt = false;
            lcan = limit.substring(0, limit.length() - 1);
        }
        // With a '*', the text before it is the prefix and overrides the '@' trim; text "Score *!"
        // with count 50 becomes "Score 50!".
        if(ldelim != -1)
            lcan = limit.substring(0, ldelim);
        // A count of 0 or less returns only the prefix text, without the value or the suffix.
        if(getStageCount(lx2, lastCounter) > 0)
        {
            // Objective 0 is a time in seconds shown as m:ss: 125 gives "2:05" and 70 gives
            // "1:10".
            if(lastCounter == 0)
                lcan = (new StringBuffer()).append(lcan).append(getStageCount(lx2, lastCounter) / 60).append(getStageCount(lx2, lastCounter) % 60 >= 10 ? ":" : (new StringBuffer()).append(":").append("0").toString()).append(getStageCount(lx2, lastCounter) % 60).toString();
            else
            if(txt)
                lcan = (new StringBuffer()).append(lcan).append("").append(getStageCount(lx2, lastCounter)).toString();
            if(ldelim != -1)
                lcan = (new StringBuffer()).append(lcan).append("").append(limit.substring(ldelim + 1)).toString();
        }
        return lcan;
    }


    private static boolean hasBlockFlag(int row, int col)
    {
        return readBlockFlag(row, col, currentPlayer);
    }

    /**
     * base picks the table (0, 1 or 2, any other value returns false) and col picks one of two
     * interleaved columns, so row 3, col 1 reads index 7.
     */
    private static boolean readBlockFlag(int row, int base, int col)
    {
        byte[] flags;
        switch(base)
        {
        case 0:
            flags = blockFlagsA;
            break;

        case 1:
            flags = animData;
            break;

        case 2:
            flags = blockFlagsC;
            break;

        default:
            return false;
        }
        return flags[(row << 1) + col] == 1;
    }

    private static String getHintText(int j)
    {
        // Only j of 1 has hints: state 3 and 4 of stats[48] give chunk strings 164 and 165;
        // everything else returns null.
        if(j == 1)
            switch(Unit.player.stats[48])
            {
            case 0:
            default:
                break;

            case 1:
                break;

            case 3:
                return getChunkString(164);

            case 4:
                return getChunkString(165);
            }
        return null;
    }

    private static int getStatValue(int j)
    {
        // Mirrors the checks in checkOverlayTriggers: objective 1 reports collectedCount only for
        // type 4 and -1 otherwise, and objective 2 reports stats[3] for type 0, otherwise
        // stats[49].
        if(j == 1)
        {
            switch(getStageValue(level, 1))
            {
            case 4:
                return collectedCount;

            default:
                return -1;
            }
        }
        switch(getStageValue(level, 2))
        {
        case 0:
            return Unit.player.stats[3];
        }
        return Unit.player.stats[49];
    }


    private static boolean hasTileBit(int lx, int lograte)
    {
        // Two bytes per row, one per player, with lograte choosing a bit from 0 to 7.
        return (saveData[(lx << 1) + currentPlayer] & 1 << lograte) != 0;
    }

    public static short getStageValue(int row, int base)
    {
        // Player 1 reads bonusTableB and any other player reads bonusTableA; the even column holds
        // the objective type.
        if(currentPlayer == 1)
            return bonusTableB[row][base << 1];
        else
            return bonusTableA[row][base << 1];
    }

    private static short getStageCount(int row, int base)
    {
        // The odd column beside the type holds the objective's target count.
        if(currentPlayer == 1)
            return bonusTableB[row][(base << 1) + 1];
        else
            return bonusTableA[row][(base << 1) + 1];
    }

    private static void readStageTable(byte bytes[], short sls[][])
    {
        int llen = 0;
        // Each record is 20 bytes, an 8-byte header and six shorts, so record 1's values start at
        // byte 28; sls needs a row for every record in bytes.
        for(int i = 0; llen < bytes.length; i++)
        {
            // skip the 8-byte record header
            llen++;
            llen += 2;
            llen += 2;
            llen += 2;
            llen++;
            for(int j = 0; j < 6; j++)
            {
                sls[i][j] = readShortAt(bytes, llen);
                llen++;
                llen++;
            }

        }

    }

    private static void checkOverlayTriggers()
    {
        // Objective 0 is time based; whole seconds are compared with the count in seconds.
        if(!isOverlayDone(0))
        {
            short lstage = getStageCount(level, 0);
            boolean flag = false;
            switch(getStageValue(level, 0))
            {
            case 0:
                // Type 0 fires in mode 23 when bonusTimeLimit, cut down to whole seconds, is
                // within the limit: 89500 ms against a count of 90 passes.
                if(gameMode == 23 && isTimeReached(bonusTimeLimit, lstage * 1000))
                    flag = true;
                break;

            default:
                // Other types use stats[47] as a timer: positive values run and grow by
                // frameDeltaMs while dirtyScreen is false, negative values hold a finished time to
                // check, and 0 skips.
                if(Unit.player.stats[47] != 0)
                {
                    if(Unit.player.stats[47] > 0)
                    {
                        if(!dirtyScreen)
                            Unit.player.stats[47] += frameDeltaMs;
                        break;
                    }
                    if(isTimeReached(-Unit.player.stats[47], lstage * 1000))
                        flag = true;
                }
                break;
            }
            if(flag)
                startOverlay(0);
        }
        // Objective 1 is skipped while stats[48] is 4; type 4 needs collectedCount to reach the
        // count, and other types need stats[48] to be 3.
        if(Unit.player.stats[48] != 4 && !isOverlayDone(1))
        {
            short lstage = getStageCount(level, 1);
            boolean flag = false;
            switch(getStageValue(level, 1))
            {
            case 4:
                if(collectedCount >= lstage)
                    flag = true;
                break;

            default:
                if(Unit.player.stats[48] == 3)
                    flag = true;
                break;
            }
            if(flag)
                startOverlay(1);
        }
        if(!isOverlayDone(2))
        {
            // Objective 2 compares stats[3] for type 0, otherwise stats[49], with the count.
            short lstage = getStageCount(level, 2);
            boolean flag = false;
            switch(getStageValue(level, 2))
            {
            case 0:
                if(Unit.player.stats[3] >= lstage)
                    flag = true;
                break;

            default:
                if(Unit.player.stats[49] >= lstage)
                    flag = true;
                break;
            }
            if(flag)
                startOverlay(2);
        }
    }

    private static void updateOverlayFade()
    {
        if(dirty2)
        {
            overlayTimer += frameDeltaMs;
            currentMenu.update(frameDeltaMs);
            // slide in for 2s, hold until 7s, then slide out
            if(overlayTimer < 2000)
            {
                // The sound fires in the last frame before the slide ends, with a 10 ms margin.
                if(overlayTimer + frameDeltaMs + 10 >= 2000)
                    playSound(27);
                // After 1000 ms the banner is at -30; the clamp stops it going past -60.
                overlayOffset = (-60 * overlayTimer) / 2000;
                if(overlayOffset < -60)
                    overlayOffset = -60;
            } else
            if(overlayTimer < 7000)
            {
                // startOverlay sets animation 23 to 25, so adding 3 once gives 26 to 28 and stops
                // further steps.
                if(currentMenu.getAnimation() < 26)
                    currentMenu.setAnimation(currentMenu.getAnimation() + 3, -1);
                overlayOffset = -60;
            } else
            {
                // This equals -60 + 60*(t-7000)/2000, so at 8000 ms the offset is -30 and from
                // 9000 ms it reaches 0 and the banner is removed.
                overlayOffset = (-60 - (-60 * (overlayTimer - 7000)) / 2000);
                if(overlayOffset >= 0)
                    clearOverlay();
            }
        }
    }

    private static void renderOverlay()
    {
        if(dirty2)
        {
            int yPos = ScreenSize.centerX;
            int ldisplayHeight = ScreenSize.displayHeight;
            int lRectHeight = layers[10].getFrameHeight(18);
            // The panel is drawn as top frame 16, two body frames 18, a translucent fill and
            // bottom frame 17, all shifted by overlayOffset.
            layers[10].drawFrame(screenGraphics, 16, yPos, ldisplayHeight + overlayOffset, 0);
            layers[10].drawFrame(screenGraphics, 18, yPos, ldisplayHeight + overlayOffset, 0);
            layers[10].drawFrame(screenGraphics, 18, yPos, ldisplayHeight + overlayOffset + lRectHeight, 0);
            Unit.fillTranslucentRect(20, ldisplayHeight + overlayOffset, 199, 2 * lRectHeight - 1, -1400583188);
            layers[10].drawFrame(screenGraphics, 17, yPos, ldisplayHeight + overlayOffset + lRectHeight, 0);
            currentMenu.setPosition(30, ldisplayHeight + overlayOffset + lRectHeight);
            currentMenu.draw();
            int oh2 = layers[102].getLineHeight() >> 1;
            Sprite yVal = layers[102];
            Graphics xVal = screenGraphics;
            String overlayTextD = getChunkString(154);
            yVal.drawLabel(xVal, overlayTextD, yPos + 15, 0 + ldisplayHeight + overlayOffset + lRectHeight + oh2, 33);
        }
    }

    private static void clearOverlay()
    {
        currentMenu = null;
        dirty2 = false;
    }

    private static boolean isFullColumn(int table, int player)
    {
        // player is not used; column 0 of the given table is counted over its ten rows.
        return countBlockFlags(table, 0) == 10;
    }

    private static boolean isFullRow(int lx)
    {
        // True when all ten rows of table lx are set for the current player.
        return countBlockFlags(lx, currentPlayer) == 10;
    }

    private static int countBlockFlags(int loadByteAt, int j)
    {
        int counts = 0;
        for(int k = 0; k < 10; k++)
            if(readBlockFlag(k, loadByteAt, j))
                counts++;

        return counts;
    }

    public static boolean isUnlocked(int j)
    {
        return (lastButton & 1 << j) != 0;
    }

    /**
     * Counts bits 0 to 2 of lastSavedSlot; with bits 0 and 2 set, need 1 returns true and need 2
     * returns false.
     */
    private static boolean hasEnoughMedals(int need)
    {
        int count = 0;
        for(int lx = 0; lx < 3; lx++)
            if((lastSavedSlot & 1 << lx) != 0)
                count++;

        return need < count;
    }

    private static boolean isOverlayDone(int j)
    {
        return (coins & 1 << j) != 0;
    }

    private static void startOverlay(int j)
    {
        // Marking the bit first keeps checkOverlayTriggers from starting the same banner again.
        coins |= 1 << j;
        dirty2 = true;
        overlayTimer = 0;
        currentMenu = new Animation(animationSets[3], 0, 0);
        currentMenu.setAnimation(j + 23, -1);
    }

    private static boolean isTimeReached(int j, int k)
    {
        // j is cut to whole seconds by integer division, so 90999 passes a limit of 90000 and
        // 91000 does not.
        return (j / 1000 * 1000) <= k;
    }

    private static int parseLevelNumber(String rawData)
    {
        // Drops the first character and parses the rest: "/5" gives 5; non-digits throw
        // NumberFormatException.
        int stage = Integer.parseInt(rawData.substring(1));
        return stage;
    }

    private static boolean hasFlag(int addr, int oFlag)
    {
        return (addr & oFlag) != 0;
    }

    private static int findSpawnIndex(int id, int fileId, int spawns[][])
    {
        // Id 5 with file 77 on level 0 is never matched.
        if(id == parseLevelNumber("/5") && fileId == 77 && level == 0)
            return -1;
        for(int i = 0; i < spawns.length; i++)
            if(spawns[i][1] == fileId && spawns[i][0] == id)
                return i;

        return -1;
    }

    private static boolean hasRoom(int j, int spawns[][])
    {
        // The row must hold its count for its group plus two more entries.
        if(levelCounts[spawns[j][2]] + 2 > spawns[j].length)
            return false;
        else
            return true;
    }

    private static int countSpawnSlots()
    {
        int count = fixedSlots.length;
        for(int i = 0; i < hudCells.length; i++)
            if(hudCells[i][2] == 1)
                count++;

        return count;
    }

    private static int findSlotIndex(int id, int fileId)
    {
        // Kind 1 rows get consecutive slots after the fixed ones, in table order; kind 2 rows
        // carry their slot in column 3. With four fixed slots and kinds 1, 2, 1, the first and
        // third rows get slots 4 and 5.
        int currentSlot = fixedSlots.length;
        for(int j = 0; j < hudCells.length; j++)
            if(hudCells[j][2] == 1)
            {
                if(hudCells[j][0] == id && hudCells[j][1] == fileId)
                    return currentSlot;
                currentSlot++;
            } else
            if(hudCells[j][2] == 2 && hudCells[j][0] == id && hudCells[j][1] == fileId)
                return hudCells[j][3];

        return -1;
    }

    private static void activateSlot(String kind, int cid)
    {
        int slot = findSlotIndex(parseLevelNumber(kind), cid);
        // Unknown entries and fixed slots are left alone.
        if(slot == -1 || slot < fixedSlots.length)
            return;
        Sprite.selectSlot(slot);
        // Compares references, so only the same interned literal "/6" or "/5" matches.
        if(kind == "/6")
        {
            if(animationSets[cid] != null)
            {
                animationSets[cid].unload();
                animationSets[cid].reload();
            }
        } else
        if(kind == "/5" && layers[cid] != null)
        {
            layers[cid].unload();
            layers[cid].reload();
        }
    }

    private static void updateMenuState(int index)
    {
        // Setup: fills the level list and, unless debugging or the player's progress is 9, removes
        // entries past that progress.
        if(index == 0)
        {
            setList(10, levelOrder, 9);
            setupScreen(2, 0, false);
            fadeDirection = 1;
            barWidth = 0;
            needsRedraw = true;
            if(actorIds[currentPlayer] != 9 && !debugMode)
            {
                for(int j = 0; j < levelOrder.length; j++)
                    if(j > actorIds[currentPlayer])
                        removeItem(levelOrder[j], false);

            }
            buildLayer(10, 9, 0, 3, 0, 3);
            assignShading(9, 0);
            resetTimer();
        }
        if(index == 3)
            actorStates[10] = commandIndex;
        if(index == 1)
        {
            updateSelection();
            int j = lastHeldKey();
            if(canInteract(j))
            {
                playSound(18);
                nextState = 4;
                nextScreen = 24;
                // Level comes from the low 28 bits minus 111, so 0x10000070 gives level 1.
                level = (actorTimers[commandIndex] & 0xfffffff) - 111;
                isCutscene = false;
                animTimer = 3;
                // nextState is 4 here, so this takes the else branch, setting actionTimer 2 and
                // levelIndex2 500.
                if(nextState == 2)
                    actionTimer = 3;
                else
                {
                    actionTimer = 2;
                    levelIndex2 = 500;
                }
            } else
            if(j == 19 && isBusy())
            {
                actionTimer = 2;
                levelIndex2 = 500;
                nextState = 4;
                nextScreen = 32;
                playSound(17);
            }
            boolean flag = tickTimer(frameDeltaMs);
            if(flag)
            {
                needsRedraw = true;
                // The transition starts only when the timer ticks and actionTimer is 3.
                if(actionTimer == 3)
                    startTransition(nextState, nextScreen, activeOptions);
            }
            needsRedraw = true;
        }
        if(index == 2)
        {
            // Draws only when a redraw was requested or forced, then clears the request.
            if(needsRedraw || forceRedraw)
            {
                runScriptAt(1, 0, 0, 0);
                drawItem(levelTiles[1][1]);
                drawScriptAt(getChunkString(62), 1, 2, 0, 0);
                drawActor(levelTiles[1][3]);
                drawActor(levelTiles[1][4]);
                drawSprites();
            }
            needsRedraw = false;
        }
    }

    public static void buildWrappedText()
    {
        // Help text is looked up by table 2 + level and the current menu index.
        helpText = lookupString(2 + level, menuIndex);
    }

    public static void renderWrappedText()
    {
        helpLayout = layers[102].wrapText(helpText, screenWidth - 40, 0);
        int height1 = layers[102].getTextHeight(helpLayout[0]);
        int height2 = layers[10].getFrameHeight(18);
        // Text 60 high with 20-pixel frames gives 6 rows, starting at 80 and ending with the
        // bottom frame at 180.
        int rows = height1 / height2 + 3;
        int top = 100 - height2;
        layers[10].drawFrame(screenGraphics, 16, MenuLayout.centerX, top, 0);
        for(int i = 0; i < rows; i++)
        {
            layers[10].drawFrame(screenGraphics, 18, MenuLayout.centerX, top + i * height2, 0);
            Unit.fillTranslucentRect(MenuLayout.centerX - ScreenSize.centerX + 20, top + i * height2, 199, height2 - 1, -1400583188);
        }

        layers[10].drawFrame(screenGraphics, 17, MenuLayout.centerX, top + (rows - 1) * height2, 0);
        // The text is centred horizontally and placed at top + rows*height2/2, 140 in that
        // example.
        layers[102].drawWrapped(screenGraphics, helpText, helpLayout, screenWidth >> 1, top + (rows * height2 >> 1), 0, 999, 3);
    }

}
