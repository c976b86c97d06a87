/*
 * Runs a J2ME game's per-frame loop as a static state machine and keeps a queue of units that have
 * pending tasks. updateFrame swaps in nextState when stateChanged is set, sending state event 3
 * before the swap and 0 after it, then event 1 for input and event 2 for drawing on every frame;
 * hideNotify and showNotify send events 5 and 4. While dialogOpen is set, keys go to the message
 * box instead, and processPendingCommand may close it. handleInput uses the same event codes for a
 * scrolling item list. removeTask restores a unit's order and compacts the parallel menuItems and
 * spriteIndices arrays.
 */
import javax.microedition.media.Player;

public final class GameWorld extends ByteIO implements GameFlags, ScreenLayout, ActionTable, MenuConstants, Layout, Renderable, Navigable {
  private static int tickCounter;

  /**
   * Holds the number of the current state; updateFrame replaces it with nextState and keeps the
   * old value in tickCounter.
   */
  public static int playerCoins;
  /**
   * State to enter on the next updateFrame once stateChanged is set; -1 when none is queued.
   */
  private static int nextState;
  public static boolean stateChanged;
  private static boolean audioEnabled;

  private static int animStep = 0;
  private static int animFrame = 0;

  private static int cursorIndex = -1;
  private static int bottomPromptMode = -1;
  private static boolean soundOn = false;
  private static int[] menuLayoutIds = {
      30, 1, 31, 32, 0, 
  };
  private static int[] keyCodesB = {
      46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42, 
  };
  private static int gameTimer = 0;
  public static Player bgmPlayer;
  private static int[] menuItemIds;
  private static int[] itemOrder;
  private static int[] itemRows;
  private static int[] itemFlags2;
  private static int cursorIndex2;
  private static int firstVisibleItem;
  private static int itemCount2;
  private static int visibleCount;
  private static int pendingCommand;
  private static boolean dialogOpen = false;
  private static boolean actionPending = false;
  private static int messageType;
  private static int lastKey;
  private static int pendingKey;
  private static boolean firstEntry;
  public static int sharedCounter;
  private static int[] confirmKeySeq;
  public static boolean checkpointReached = false;
  private static int queueCapacity;
  /**
   * Queued units, kept parallel to spriteIndices; only the first spriteCount slots are in use.
   */
  private static Unit[] menuItems;
  private static int[] spriteIndices;
  private static int spriteCount;
  public static Animation[] fontSet;
  private static String currentText;
  private static int barProgress;
  private static short[] textWidths;
  private static boolean forceRedraw;
  /**
   * Counts down after hideNotify, forcing redraws while it stays positive.
   */
  private static int fadeTimer;
  private static AudioController backgroundWorker;
  public static boolean hasHealth;
  public static boolean hasAmmo;
  public static boolean hasKeys;
  public static boolean creditsUnlocked;

  /**
   * Maps action codes that start at 100 onto ActionTable.actionCodes, so 100 reads slot 0 and 105
   * reads slot 5; codes below 100 or past the table's end throw.
   */
  private static int toTableIndex(int i) {
    return ActionTable.actionCodes[i - 100];
  }

  /**
   * Removes the first entry whose spriteIndices value matches and restores that unit's state, then
   * shifts later entries left by one so both arrays stay aligned; nothing changes when no entry
   * matches.
   */
  private static void removeTask(int indexToRemove) {
    for (int i = 0; i < spriteCount; i++)
      if (spriteIndices[i] == indexToRemove) {
        menuItems[i].removeFlag(65536);
        // -86065491 marks a unit without a stored order
        if (menuItems[i].flags != -86065491) {
          // The stored flags pack two values in halves, so 0x00030002 gives 0x00030000 and 0x0002.
          menuItems[i].setOrder(menuItems[i].getStateIndex(), menuItems[i].flags & 0xFFFF0000, menuItems[i].flags & 0xFFFF);
        } else if (menuItems[i] == Unit.playerUnit && (Unit.playerUnit.currentFrame == 65536 || Unit.playerUnit.currentFrame == 131072)) {
          menuItems[i].setActionIndex(-1);
          int j = ActorUpdater.getSlopeOffset(menuItems[i]);
          menuItems[i].setY(menuItems[i].posY - j);
          menuItems[i].prepareAttack();
          if (Unit.playerUnit.currentFrame != 131072) menuItems[i].setFrameIndex(65536, 0);
        }
        if (menuItems[i].hasStatusBit(14)) menuItems[i].applyDamage(0);
        for (int k = i; k < spriteCount; k++) {
          // Shifting stops at slot queueCapacity - 1, which is cleared rather than read from past
          // the end.
          if (k == queueCapacity - 1) {
            menuItems[k] = null;
            spriteIndices[k] = 0;
            break;
          }
          menuItems[k] = menuItems[k + 1];
          spriteIndices[k] = spriteIndices[k + 1];
        }
        spriteCount--;
        // The vacated tail slot is nulled so the array keeps no stale unit reference.
        menuItems[spriteCount] = null;
        return;
      }
  }

  public static void clearTasks() {
    // Each pass removes an entry whose value equals the last one, so the count drops by one per
    // pass until the queue is empty.
    while (spriteCount > 0)
      removeTask(spriteIndices[spriteCount - 1]);
    spriteCount = 0;
  }

  private static void handleInput(int i) {
    // Entry phase: builds the list and prompts, clears barProgress and lays out the selected
    // item's text.
    if (i == 0) {
      setMenuItems(7, menuItemIds, 5);
      setPromptModes(-1, 2, false);
      barProgress = 0;
      forceRedraw = true;
      currentText = ByteIO.getText(menuItemIds[cursorIndex2]);
      textWidths = fontSet[75].layoutText(currentText, ScreenLayout.midY, 0);
    }
    if (i == 3) {
      itemOrder[3] = cursorIndex2;
    }
    if (i == 1) {
      int k;
      // Keys 3 and 10 move up and keys 4 and 12 move down, wrapping at either end and shifting
      // firstVisibleItem by one when the cursor leaves the window.
      if ((k = ByteIO.readKey()) == 3 || k == 10) {
        navigate(19);
        // entries with the high bit set are skipped
        do {
          // With itemCount2 at 5 and cursorIndex2 at 0, moving up gives 4, and if entry 4 is
          // flagged the loop goes on to 3; it ends only on an entry whose high bit is clear.
          if (--cursorIndex2 < 0) cursorIndex2 = itemCount2 - 1;
          if (cursorIndex2 < firstVisibleItem) firstVisibleItem--;
        } while ((itemFlags2[cursorIndex2] & 0x80000000) == 0x80000000);
        forceRedraw = true;
      }
      if (k == 4 || k == 12) {
        navigate(19);
        do {
          if (++cursorIndex2 >= itemCount2) cursorIndex2 = 0;
          if (cursorIndex2 > firstVisibleItem + visibleCount - 1) firstVisibleItem++;
        } while ((itemFlags2[cursorIndex2] & 0x80000000) == 0x80000000);
        forceRedraw = true;
      }
      // The text is laid out again on every input frame, so the drawn text matches the cursor.
      currentText = ByteIO.getText(menuItemIds[cursorIndex2]);
      textWidths = fontSet[75].layoutText(currentText, ScreenLayout.midY, 0);
      // Key 19 queues command 4 once; pressing it again while that command is pending returns
      // before processPendingCommand.
      if (k == 19) {
        if (pendingCommand == 4) return;
        pendingCommand = 4;
        gameTimer = 14;
        navigate(18);
      }
      processPendingCommand();
    }
    // The counter is 1-based, so cursor 2 of 5 items draws as "3/5".
    if (i == 2 && (forceRedraw || ByteIO.fullRepaint)) {
      paintOverlay(screenGraphics, -1);
      drawTitle(51);
      fontSet[75].drawWrapped(ByteIO.screenGraphics, currentText, textWidths, ScreenLayout.screenWidth / 2, (ScreenLayout.bottomY + 15) / 2, 0, -1, 3);
      fontSet[75].drawLabel(ByteIO.screenGraphics, new StringBuffer().append("").append(cursorIndex2 + 1).append("/").append(itemCount2).toString(), ScreenLayout.screenWidth / 2, ScreenLayout.bottomY + 12, 3);
      ByteIO.setDrawMode(-1);
      drawFrame(ScreenLayout.leftButtonX, ScreenLayout.bottomY + 12, 2, 5);
      drawFrame(ScreenLayout.rightButtonX, ScreenLayout.bottomY + 12, 3, 5);
      markDirty(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }
    if (i == 5) {
      stopPlayback();
    }
  }

  /**
   * Binds key codes 50, 52, 54, 56 and 53 to 8, 10, 12, 14 and 11, makes 1 the first state with
   * audioEnabled set so the first frame sends its entry event, and starts AudioController on its
   * own thread.
   */
  GameWorld(Object displayable, Object midlet) {
    super(displayable, midlet);
    bindKey(false, 50, 8);
    bindKey(false, 52, 10);
    bindKey(false, 54, 12);
    bindKey(false, 56, 14);
    bindKey(false, 53, 11);
    playerCoins = 1;
    tickCounter = -1;
    nextState = -1;
    stateChanged = false;
    audioEnabled = true;
    animStep = 0;
    animFrame = 0;
    Animation.init();
    backgroundWorker = new AudioController();
    new Thread(backgroundWorker).start();
  }

  final void updateFrame() {
    GameWorld _l = this;
    if (stateChanged) {
      // Event 3 runs while playerCoins still holds the outgoing state.
      _l.handleStateEvent(3);
      stateChanged = false;
      audioEnabled = true;
      tickCounter = playerCoins;
      playerCoins = nextState;
      nextState = -1;
    }
    // audioEnabled works as the entry trigger: the constructor or a state change sets it, and it
    // is cleared here after the animation counters are reset.
    if (audioEnabled) {
      audioEnabled = false;
      animStep = 0;
      animFrame = 0;
      _l.handleStateEvent(0);
    }
    if (dialogOpen) {
      int k;
      // Keys 18, 5 or 11 dismiss the message with pendingKey 1 and command 3; the navigate(20) cue
      // is skipped when lastKey is 10.
      if ((k = readKey()) == 18 || k == 5 || k == 11) {
        if (lastKey != 10)
          navigate(20);
        pendingKey = 1;
        pendingCommand = 3;
        actionPending = true;
        forceRedraw = true;
      }
      // Key 19 on a first-entry type 1 message also closes it, with pendingKey 2.
      if (messageType == 1 && firstEntry && k == 19) {
        actionPending = true;
        pendingCommand = 3;
        forceRedraw = true;
        pendingKey = 0;
        pendingKey = 2;
        navigate(18);
      }
      processPendingCommand();
      // When the command has closed the dialog, input is reset and event 1 still runs this frame.
      if (!dialogOpen) {
        ByteIO.resetInput();
        _l.handleStateEvent(1);
      }
    } else _l.handleStateEvent(1);
    animStep++;
    animFrame += ByteIO.frameDelta;
    _l = this;
    if (dialogOpen) {
      if (forceRedraw || fullRepaint) {
        _l.handleStateEvent(2);
        forceRedraw = true;
        // The bar width scales the canvas width by barProgress/500 and is centred, so a canvas of
        // 240 with barProgress 250 gives width 120 at x 60.
        int i1 = ByteIO.getCanvasWidth() * barProgress / 500;
        markDirty(ByteIO.getCanvasWidth() - i1 >> 1, 0, i1, ByteIO.getCanvasHeight());
        int k1 = Layout.messageY;
        if (messageType == 0) {
          markDirty(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
          // For type 0, the overlay is painted only when no scripts are active or the previous
          // state was 32.
          if (!hasActiveScripts() || tickCounter == 32)
            paintOverlay(screenGraphics, -1);
          fontSet[75].drawMessage(screenGraphics, currentText, ByteIO.getCanvasWidth() >> 1, k1, 3);
        } else if (messageType == 1) {
          markDirty(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
          if (lastKey != 10)
            paintOverlay(screenGraphics, -1);
          int l1 = ScreenLayout.screenHeight / 2;
          fontSet[75].drawMessage(screenGraphics, currentText, ByteIO.getCanvasWidth() >> 1, l1, 3);
        }
        forceRedraw = true;
        // prompts are temporarily replaced while the message is drawn, then restored
        int i2 = cursorIndex;
        int j2 = bottomPromptMode;
        boolean flag = soundOn;
        // State 3 keeps its prompts; otherwise type 1 shows mode 0, with 2 only on firstEntry, and
        // type 0 shows mode 1.
        if (playerCoins != 3)
          if (messageType == 1) {
            if (firstEntry) setPromptModes(0, 2, true);
            else setPromptModes(0, -1, true);
          } else {
            setPromptModes(1, -1, true);
          }
        drawPrompts();
        // The saved prompt values come back, with notPaused choosing the argument order.
        if (notPaused) setPromptModes(j2, i2, flag);
        else setPromptModes(i2, j2, flag);
        forceRedraw = false;
      }
    } else {
      _l.handleStateEvent(2);
      drawPrompts();
    }
    // With a frameDelta of 50, the 8000 set by hideNotify lasts 160 frames, after which the timer
    // rests at -1.
    if (fadeTimer > 0) {
      forceRedraw = true;
      fadeTimer -= ByteIO.frameDelta;
      return;
    }
    fadeTimer = -1;
  }

  public final void hideNotify() {
    // The countdown starts before the platform hide call, and state event 5 follows it.
    fadeTimer = 8000;
    super.hideNotify();
    handleStateEvent(5);
  }

  public final void showNotify() {
    forceRedraw = true;
    // pendingKey becomes 1 only when the last key was 72, before event 4 is sent.
    if (lastKey == 72)
      pendingKey = 1;
    else pendingKey = 0;
    super.showNotify();
    handleStateEvent(4);
  }

  /**
   * Turns on all four content flags together.
   */
  private static void resetFlags() {
    hasHealth = true;
    hasAmmo = true;
    hasKeys = true;
    creditsUnlocked = true;
  }
}
