import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameState extends MathUtil implements Updatable, MenuLayout, HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable
{
    public static int frameCounter;
    static String[] resourcePaths = {
        "/11", "/12", "/13", "/14",
        "/15", "/16", "/17"
    };
    public static int[] activeItemTable;
    public static int menuMode;
    public static SpriteFrames[] panels;
    public static int currentTrack;
    static short[] glyphWidths;
    public static int bonusCount2;
    public static int frameCount;
    public static Player bgmPlayer;
    public static int[] frameCounts;
    public static final int[] menuOrder;
    public static final int[] menuLabels;
    public static int[] cursorSlots;
    public static int[] itemIds;
    public static int[] itemCodes;
    public static int countdown;
    public static int cursorIndex;
    public static int hudTicker;
    public static int flashLimit;
    public static int itemCount;
    public static int heldFrames;
    public static int focusIndex;
    public static boolean needsRedraw;
    public static boolean soundOn;
    public static int actionCode;
    public static String statusText;
    public static int actionArg;
    public static byte[] levelStars;
    public static long startTime;
    public static int backWidth;
    public static boolean blackout;
    public static boolean paused2;
    public static int hintCount;
    public static int cameraY;
    public static int frameTicks;
    public static int flashColor;
    static boolean paused;
    public static boolean showFps;
    static Actor player;
    public static boolean hasSelection;
    public static boolean bossDefeated;
    public static boolean scrolling;
    public static int bonusCount3;
    public static int bonusTimer;
    public static boolean exitRequested2;
    public static int pendingScript;
    public static int maxActors;
    public static Actor[] sprites;
    public static int[] actorOrder;
    public static int actorCount;
    public static int fadeTarget;
    public static int fadeOffset;
    public static int fadeCurrent;
    public static boolean inputLocked;
    public static int defaultFade;
    public static int fadeStep;
    public static boolean isSpecialItem;
    public static SpriteFrames[] sprites2;
    public static String currentText;
    public static int barWidthUnits;
    public static short[] textWidths;
    public static boolean dirty;
    public static int fpsFrames;
    public static int fps;
    public static long fpsStartTime;
    static int idleTimer;
    public static PlaybackThread hud;
    public static int batteryLevel;
    public static int signalLevel;
    public static boolean hudBatteryDirty;
    public static boolean hudSignalDirty;
    public static boolean hudSpecialDirty;
    public static boolean hudExtraDirty;
    public static int bannerTimer;
    public static int bannerX;

    private static void applyCommand(int opcode, int p1, int p2)
        {
            // Only p2 == 2 changes anything. Under it, opcodes 0, 1 and 2 set the bar target to
            // half the screen height, 50 and 0 (retracted).
            if (p2 == 1)
                return;
            switch (p2)
            {
            case 2:
                switch (opcode)
                {
                case 0:
                    fadeTarget = SCREEN_HEIGHT >> 1;
                    break;

                case 1:
                    fadeTarget = 50;
                    break;

                case 2:
                    fadeTarget = 0;
                    break;

                case 3:
                    break;

                case 4:
                    break;

                case 5:
                    break;

                case 7:
                    paused2 = true;
                    hintCount = p1;
                    blackout = true;
                    break;

                case 8:
                    paused2 = true;
                    hintCount = p1;
                    blackout = true;
                    break;

                default:
                    break;
                }
                break;
            }
        }

        private static int lookupOpcode(int opcode)
        {
            // The table is indexed from opcode 100, so opcode must be at least 100 and within the
            // table's length.
            return slotCodes[opcode - 100];
        }

        // Runs one script command; its arguments are little-endian 16-bit values starting at pos.
        private static int runOpcode(int opcode, byte data[], int pos,
                                     int step, int flag, Actor actor) {
            int slotIndex = lookupOpcode(opcode);
            if (step != flag)
                return slotIndex;
            switch (opcode)
            {
            case 100:
            {
                int level = 0;
                int currency = 0;
                int health = 0;
                break;
            }
            case 101:
            {
                short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                // A pending value of -2 is replaced by -1 instead of being looked up.
                if (pendingScript != -2)
                    pendingScript = findScriptIndex(actorId);
                else
                    pendingScript = -1;
                break;
            }

            case 102:
            {
                short switchId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                int slotId = 0;
                resetFrame();
                showInfo(switchId);
                break;
            }
            case 103:
                resetFrame();
                break;
            case 104:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                // Reads two 16-bit arguments, then one byte; a zero byte passes true.
                if (!exitRequested2)
                    startShake(arg1, arg2, (data[pos] & 0xff) == 0);
                break;
            }
            case 105:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                if (arg1 == 1)
                    scrolling = true;
                else
                    scrolling = false;
                pos += 2;
                short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short arg3 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                // The menu result matters only when exitRequested2 is clear and setupMenu returns
                // true.
                if (!exitRequested2 && setupMenu(0, 1 + currentTrack, arg2, arg3))
                    if (!hasSelection)
                        queueState(31);
                    else
                    {
                        bonusCount3 = bonusTimer;
                        exitRequested2 = true;
                    }
                break;
            }
            case 106:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short arg3 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                // Reads four 16-bit arguments (eight bytes) and passes the same actor as both
                // receiver and last argument.
                actor.sendCommand(arg1, arg2, arg3, (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)), actor);
                break;
            }
            case 108:
            {
                short textId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                if (exitRequested2)
                    break;
                showText(getText(1 + currentTrack, textId));
                soundOn = true;
                break;
            }
            case 109:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                // Ids of zero or below are ignored. Otherwise the command toggles: an actor with
                // state flag 32 set is disabled, any other is enabled.
                if (arg1 > 0)
                {
                    Actor target = SpriteUpdater.getSprite(arg1);
                    if (target != null)
                        if (target.hasStateFlag(32))
                            target.disableActor();
                        else
                            target.enableActor();
                }
                break;
            }
            case 110:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                startFadeIn(arg1);
                break;
            }
            case 111:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                startFadeOut(arg1);
                break;
            }
            case 112:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                setTarget(arg1, arg2, (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)));
                break;
            }
            case 113:
                confirmTarget();
                break;
            case 114:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                player.setRange(arg1, arg2);
                break;
            }
            case 115:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                Actor.flagOn = arg1 == 1;
                break;
            }
            case 116:
            {
                short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                Actor.speedLevel = arg1;
                break;
            }
            default:
                break;
            }
            return slotIndex;
        }

        /**
         * Adding an actor already in the list, or adding to a full list, does nothing. Both arrays
         * share the index, so actorOrder[i] is always the slot of sprites[i].
         */
        private static void registerActor(Actor actor, int slot)
        {
            for (int index = 0; index < actorCount; index++)
                if (sprites[index] == actor)
                    return;

            if (actorCount >= maxActors)
                return;
            actorOrder[actorCount] = slot;
            sprites[actorCount++] = actor;
        }

        /**
         * Removes only the first entry whose slot matches, then shifts the later entries down one
         * place so that sprites and actorOrder stay parallel and packed.
         */
        private static void removeActor(int slot) {
            for (int index = 0; index < actorCount; index++) {
                if (actorOrder[index] != slot)
                    continue;
                sprites[index].clearStateFlag(65536);
                // -86065491 marks an actor without a stored move target
                if (sprites[index].moveParam != -86065491)
                    sprites[index].moveTo(
                            sprites[index].getFrameIndex(),
                            sprites[index].moveParam & 0xffff0000,
                            sprites[index].moveParam & 0xffff);
                else if ((sprites[index] == Actor.player)
                        && ((Actor.player.actionId == 65536) || (Actor.player.actionId == 131072))) {
                    sprites[index].velocityY = -1;
                    int yAdjust = SpriteUpdater
                            .findGroundOffset(sprites[index]);
                    sprites[index]
                            .adjustPosY(sprites[index].posY - yAdjust);
                    sprites[index].finishMove();
                    if (Actor.player.actionId != 131072) {
                        sprites[index].tryMoveTo(65536, 0);
                    }
                }
                if (sprites[index].hasFlag(14))
                    sprites[index].setMark(0);
                for (int j = index; j < actorCount; j++) {
                    // The last array slot has no successor to copy from, so it is cleared instead.
                    if (j == maxActors - 1) {
                        sprites[j] = null;
                        actorOrder[j] = 0;
                        break;
                    }
                    sprites[j] = sprites[j + 1];
                    actorOrder[j] = actorOrder[j + 1];
                }

                actorCount--;
                sprites[actorCount] = null;
                break;
            }
        }

        /**
         * Removes from the end so that each removal shifts nothing. Every pass lowers actorCount,
         * because the last entry's own slot always finds a match.
         */
        public static void clearActors() {
            while (actorCount > 0) {
                removeActor(actorOrder[actorCount - 1]);
            }
            actorCount = 0;
        }

        private static Actor findActor(int uniqueId) {
            for (int index = 0; index < actorCount; index++) {
                if ((sprites[index] != null)
                        && (sprites[index].uniqueId == uniqueId)) {
                    return sprites[index];
                }
            }
            return null;
        }

        /**
         * Type -1 starts fully covered with a step of zero, so the bars stay closed until a
         * fade-out is started. Type 0 uses defaultFade, and any other value is the step per frame.
         */
        private static void startFadeIn(int type) {
            inputLocked = true;
            if (type == -1) {
                fadeOffset = CENTER_Y;
                fadeStep = 0;
            } else {
                fadeOffset = 0;
                fadeStep = type == 0 ? defaultFade : type;
            }
        }

        private static void startFadeOut(int type) {
            inputLocked = true;
            // Zero or negative types use defaultFade. The step is negated so that updateFade
            // shrinks the bars.
            fadeStep = type <= 0 ? defaultFade : type;
            fadeStep = -fadeStep;
        }

        /**
         * While input is locked, two black bars close in from the top and bottom by fadeStep per
         * frame. They stop once fadeOffset reaches CENTER_Y and may pass it by up to one step.
         * Input unlocks only after a negative or zero step has brought the offset to zero or
         * below.
         */
        private static void updateFade() {
            if (inputLocked) {
                if (fadeStep > 0) {
                    if (fadeOffset < CENTER_Y) {
                        fadeOffset += fadeStep;
                    }
                } else if (fadeOffset > 0) {
                    fadeOffset += fadeStep;
                } else {
                    inputLocked = false;
                    resetRedrawFlags();
                }
                MathUtil.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (fadeOffset > 0) {
                    MathUtil.setColor(0);
                    MathUtil.fillRect(0, 0, SCREEN_WIDTH, fadeOffset);
                    MathUtil.fillRect(0, SCREEN_HEIGHT - fadeOffset, SCREEN_WIDTH, fadeOffset);
                }
            } else {
                // Without a fade, a bar at the bottom slides toward fadeTarget by 20 per frame and
                // snaps once it is within 20: from 0 to a target of 50 it goes 20, 40, 50.
                if ((fadeTarget <= 0) && (fadeCurrent <= 0)) {
                    return;
                }
                if (fadeTarget != fadeCurrent) {
                    int distance = fadeTarget - fadeCurrent;
                    if ((distance > -20) && (distance < 20)) {
                        fadeCurrent = fadeTarget;
                    } else {
                        fadeCurrent += distance > 0 ? 20 : -20;
                    }
                    resetRedrawFlags();
                }
                MathUtil.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (fadeCurrent > 0)
                {
                    MathUtil.setColor(0);
                    MathUtil.fillRect(0, FULL_HEIGHT - fadeCurrent, FULL_WIDTH, fadeCurrent);
                    // The one-pixel coloured edge line is drawn only while the bar covers at most
                    // half the screen height.
                    if (fadeCurrent <= (SCREEN_HEIGHT >> 1))
                    {
                        MathUtil.setColor(9221549);
                        MathUtil.fillRect(0, FULL_HEIGHT - fadeCurrent, FULL_WIDTH, 1);
                    }
                }
            }
        }

        private void onMenuEvent(int arg)
        {
            if (arg == 0)
            {
                setPlaylist(5, menuLabels, 5);
                setSelection(0, 2, false);
                barWidthUnits = 0;
                dirty = true;
            }
            if (arg == 3)
            {
                cursorSlots[3] = cursorIndex;
                if (menuMode == 17)
                {
                    bossDefeated = false;
                    cursorSlots[9] = 3;
                }
            }
            if (arg == 1)
            {
                handleNavigation();
                int keyCode = MathUtil.getPressedKey();
                if (keyCode == 18 || keyCode == 5 || keyCode == 11)
                {
                    focusIndex = 4;
                    menuMode = 33;
                    // Only the low 28 bits of the item code are compared, so the top four bits do
                    // not affect the match.
                    isSpecialItem = (itemCodes[cursorIndex] & 0xfffffff) == 114;
                    cursorSlots[1] = 0;
                    showInfo(20);
                } else
                if (keyCode == 19)
                {
                    focusIndex = 4;
                    menuMode = 14;
                    showInfo(18);
                }
                handleMenuAction(true);
            }
            if (arg == 2 && (dirty || MathUtil.repaintAll || needsRedraw))
            {
                if (!bossDefeated)
                    drawOverlay(MathUtil.screenGraphics, 51);
                if (!soundOn)
                {
                    if (bossDefeated)
                        drawOverlay(MathUtil.screenGraphics, -1);
                    if (bossDefeated)
                        drawTitle(51);
                    drawItemList(10);
                    MathUtil.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
            }
        }

        private static void onPageEvent(int arg)
        {
            if (arg == 0)
            {
                setPlaylist(7, menuOrder, 5);
                setSelection(-1, 2, false);
                barWidthUnits = 0;
                dirty = true;
                currentText = getString(menuOrder[cursorIndex]);
                textWidths = sprites2[75].layoutText(currentText, TEXT_WIDTH, 0);
            }
            if (arg == 3)
                cursorSlots[3] = cursorIndex;
            if (arg == 1)
            {
                int keyCode = MathUtil.getPressedKey();
                if (keyCode == 3 || keyCode == 10)
                {
                    showInfo(19);
                    // skip entries flagged in the top bit
                    do
                    {
                        cursorIndex--;
                        if (cursorIndex < 0)
                            cursorIndex = itemCount - 1;
                        if (cursorIndex < flashLimit)
                            flashLimit--;
                    } while ((itemCodes[cursorIndex] & 0x80000000) == 0x80000000);
                    dirty = true;
                }
                if (keyCode == 4 || keyCode == 12)
                {
                    showInfo(19);
                    do
                    {
                        cursorIndex++;
                        if (cursorIndex >= itemCount)
                            cursorIndex = 0;
                        if (cursorIndex > (flashLimit + heldFrames) - 1)
                            flashLimit++;
                    } while ((itemCodes[cursorIndex] & 0x80000000) == 0x80000000);
                    dirty = true;
                }
                currentText = getString(menuOrder[cursorIndex]);
                textWidths = sprites2[75].layoutText(currentText, TEXT_WIDTH, 0);
                if (keyCode == 19)
                {
                    // When focus is already 4, this returns before handleMenuAction runs.
                    if (focusIndex == 4)
                        return;
                    focusIndex = 4;
                    menuMode = 14;
                    showInfo(18);
                }
                handleMenuAction(true);
            }
            if (arg == 2 && (dirty || MathUtil.repaintAll))
            {
                drawOverlay(MathUtil.screenGraphics, -1);
                if (isSpecialItem)
                {
                }
                drawTitle(51);

                // Text layout is recomputed every update, because the cursor may have moved.
                sprites2[75].draw(MathUtil.screenGraphics, currentText, textWidths, SCREEN_WIDTH / 2, (FOOTER_Y + 15) / 2 + 0, 0, -1, 3);
                sprites2[75].draw(MathUtil.screenGraphics, "" + (cursorIndex + 1) + "/" + itemCount, SCREEN_WIDTH / 2, FOOTER_Y + 0, 3);
                MathUtil.setColor(-1);
                drawStripe(LEFT_BUTTON_X, FOOTER_Y + 0, 2, 5);
                drawStripe(RIGHT_BUTTON_X, FOOTER_Y + 0, 3, 5);
                MathUtil.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
            if (arg == 5)
                resetFrame();
        }

        GameState(Object midlet, Object canvas)
        {
            super(midlet, canvas);
            // Key bindings are set before resetState2, and the HUD thread is started last, once
            // the state it may read exists.
            MathUtil.bindKey(false, 50, 8);
            MathUtil.bindKey(false, 52, 10);
            MathUtil.bindKey(false, 54, 12);
            MathUtil.bindKey(false, 56, 14);
            MathUtil.bindKey(false, 53, 11);
            resetState2();
            SpriteFrames.setFrameSet(5);
            hud = new PlaybackThread();
            (new Thread(hud)).start();
        }
    final void tick2()
        throws Exception
    {
        updateGame();
        updateIntro();
        if (showFps)
        {
            fpsFrames++;
            long currentTime;
            if ((currentTime = currentTimeMillis()) - fpsStartTime > 1000L)
            {
                // Averaged over a window just over one second: 30 frames in 1200 ms show as 25.
                fps = 1000 * fpsFrames / (int)(currentTime - fpsStartTime);
                fpsFrames = 0;
                fpsStartTime = currentTime;
            }
            if (sprites2 != null && sprites2[75] != null && sprites2[75].image != null)
            {
                MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
                MathUtil.setColor(-16777216);
                MathUtil.fillRect(0, 0, MathUtil.getScreenWidth() / 3, 20);
                sprites2[75].setAlpha(1);
                sprites2[75].draw(MathUtil.screenGraphics, "FPS = " + fps, 5, 5, 20);
            }
        }
        // After hideNotify sets 8000 ms, every tick forces a redraw until the time runs out. The
        // timer then rests at -1.
        if (idleTimer > 0)
        {
            dirty = true;
            idleTimer -= MathUtil.frameTime;
        } else
        {
            idleTimer = -1;
        }
    }
    public final void hideNotify()
    {
        idleTimer = 8000;
        super.hideNotify();
        dispatchState(5);
    }

    public final void showNotify()
    {
        dirty = true;
        // actionArg records whether the action was 72 when the app became visible again. It must
        // be set before the state-4 dispatch.
        if (actionCode == 72)
            actionArg = 1;
        else
            actionArg = 0;
        super.showNotify();
        dispatchState(4);
    }
        private static void resetRedrawFlags()
        {
            hudBatteryDirty = true;
            hudSignalDirty = true;
            hudSpecialDirty = true;
            hudExtraDirty = true;
        }

        /**
         * Nothing is drawn while either the bar target or the fade bars are above zero.
         */
        private static void drawHud(Graphics graphics)
        {
            if (fadeTarget > 0 || fadeOffset > 0)
                return;
            MathUtil.screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            Actor actor = player;

            int heartIndex = 0;
            int flagPoleIndex = 0;
            int coinIndex = 0;
            if (hudBatteryDirty)
            {
                batteryLevel = actor.getHealth();
                int percent;
                // 640 health is full. For example, 320 gives 50 percent, which is not above 50 but
                // is above 40, so index 6. Anything from 1 to 20 percent gives 9, and 0 or below
                // gives 10.
                if ((percent = batteryLevel * 100 / 640) <= 0)
                    heartIndex = 10;
                else
                if (percent >= 100)
                    heartIndex = 0;
                else
                if (percent >= 90)
                    heartIndex = 1;
                else
                if (percent >= 80)
                    heartIndex = 2;
                else
                if (percent >= 70)
                    heartIndex = 3;
                else
                if (percent >= 60)
                    heartIndex = 4;
                else
                if (percent > 50)
                    heartIndex = 5;
                else
                if (percent > 40)
                    heartIndex = 6;
                else
                if (percent > 30)
                    heartIndex = 7;
                else
                if (percent > 20)
                    heartIndex = 8;
                else
                if (percent > 10)
                    heartIndex = 9;
                else
                if (percent > 0)
                    heartIndex = 9;
            }

            if (hudSignalDirty)
            {
                signalLevel = Actor.getPlayerHealth();
                // Negative values clamp to 0, which gives index 10. A level of 73 gives (100 - 73)
                // / 10 = 2.
                if (signalLevel < 0)
                    signalLevel = 0;
                flagPoleIndex = (100 - signalLevel) / 10;
            }

            // True only when every part is redrawn. In that case the black clearing fills under
            // the counters are skipped.
            boolean clearedExtra = hudBatteryDirty && hudSignalDirty && hudSpecialDirty && hudExtraDirty;
            if (hudBatteryDirty)
                sprites2[33].draw(graphics, 13 + heartIndex, 34, 19, 0);

            if (hudSignalDirty)
                sprites2[33].draw(graphics, 1 + flagPoleIndex, 38, 25, 0);

            if (hudBatteryDirty || hudSignalDirty || clearedExtra)
                sprites2[33].draw(graphics, 34, 20, 25, 0);

            if (hudSpecialDirty)
            {
                if (!clearedExtra)
                {
                    MathUtil.setColor(0);
                    MathUtil.fillRect(200, 0, 40, 48);
                }
                sprites2[28].draw(graphics, 1, 180, 21, 0);
                sprites2[75].draw(graphics, player.counters[10], 0, 205, 16, 0);
            }

            if (hudExtraDirty && currentTrack == 1)
            {
                if (!clearedExtra)
                    MathUtil.fillRect(110, 0, 50, 48);
                sprites2[70].draw(graphics, 6, 125, 21, 0);
                sprites2[75].draw(graphics, player.counters[45], 0, 143, 16, 0);
            }

            // Leaves all four flags set, so the next call redraws every part again.
            hudBatteryDirty = true;
            hudSignalDirty = true;
            hudSpecialDirty = true;
            hudExtraDirty = true;
        }

    private static void drawBanner()
    {
            if (bannerTimer > 0)
            {
                // The text is skipped on every fifth frame, which makes it blink while it moves 7
                // pixels per frame.
                if (frameCounter % 5 != 0)
                    sprites2[75].draw(MathUtil.screenGraphics, getString(85), CENTER_X, 60, 17);
                bannerX += 7;
                if (bannerX >= SCREEN_WIDTH)
                    bannerX = -86065491;
                bannerTimer -= MathUtil.frameTime;
            }
    }
}
