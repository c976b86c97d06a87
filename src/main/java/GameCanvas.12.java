/*
 * Drives the game screen's per-level objectives and the overlays drawn over it, keeping almost all
 * state in static fields shared by the methods. Objective data comes from levelGrid, or from
 * altTiles when mode is 1, as (type, value) pairs per column. checkTriggers tests those pairs
 * against keys and GameEngine.state values. startStage records the hit in coins and opens the info
 * box that updateBox animates and drawBox paints. onStateChange runs a menu screen through setup
 * (0), input and phase advance (1) and redraw (2), and updateTitle must fill title before
 * drawTitle wraps it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
  public static TouchMenuController engine;
  private static int[][] grid;
  static int scrollOffset;
  private static int animDelay;
  private static int frameCount;
  public static boolean musicOn;
  public static boolean dirty2;
  public static boolean titleShown;
  public static boolean paused;
  public static long elapsedTime;
  private static int menuX;
  private static int panelY;
  public static int levelIndex;
  public static int levelIndex2;
  public static int gameMode;
  public static int animFrame3;
  public static int equipped;
  public static int pixelHeight;
  private static byte[] saveBuffer;
  private static int[] pageFlags;
  private static int[] spriteIdsB;
  private static String[] levelNames;
  private static byte[] collisionMapA;
  private static byte[] collisionMapB;
  private static int[] activeMenu;
  private static int nextAction;
  private static boolean animating;
  private static boolean flashing;
  private static boolean inShop;
  private static byte[] objectFlags;
  private static short[] frames;
  private static int[] bossFrames;
  private static int[] ammoTypes;
  private static int[] effectBuffer;
  public static int[] codes;
  public static int cursor;
  public static int itemCount;
  private static int actionType;
  public static int[] counters;
  public static byte[] flagBits;
  /**
   * Completion planes indexed by (level << 1) + mode; a byte equal to 1 means set, and hasFlagIn
   * picks the plane by kind.
   */
  private static byte[] bitPlaneA;
  private static byte[] bitPlaneB;
  private static byte[] bitPlaneC;
  public static int mode;
  public static boolean inGame2;
  private static int delay;
  public static byte[] cacheBytes;
  private static short[][][] mapLayers;
  private static short[][][] frameData;
  static Sprite2[] sprites;
  private static short[][] mapTilesB;
  private static int phase;
  private static int phaseTimer;
  private static boolean audioReady;
  private static boolean dirtyBottom;
  private static boolean demoMode;
  private static boolean stageDone;
  public static boolean pauseRequested;
  /**
   * Per-level rows of (type, value) shorts, column c stored at indices 2c and 2c+1; read when mode
   * is not 1.
   */
  private static short[][] levelGrid;
  /**
   * Same layout as levelGrid, read instead when mode is 1.
   */
  private static short[][] altTiles;
  private static int[] rowOffsets;
  public static boolean infoVisible;
  private static int boxY;
  private static int boxTimer;
  private static int boxHeight;
  private static int boxX;
  private static Sprite currentMenu;
  /**
   * Bit set read by isAchieved.
   */
  private static byte checksum;
  /**
   * Bit id is set by startStage once objective id has fired, and isDone tests it.
   */
  public static int coins;
  public static boolean bossDefeated;
  public static int activeSlot;
  private static int[] heartFrames;
  private static int[] heartOffsets;
  private static boolean flagW;
  private static boolean flagX;
  private static int[][] eventTable;
  private static int currentEvent;
  public static int deadlineMs;
  public static int keys;
  /**
   * Bit set kept by markSeen, isSeen and clearSeen.
   */
  private static int lastChoice;
  public static Sprite2[] layers;
  private static String title;
  private static int fadeState;
  private static int fadeLevel;
  private static short[] lineWidths;
  private static boolean needsRedraw;
  private static GameEngine[] actors;
  public static int animFrame;
  public static boolean npcTalking;
  public static Graphics screenGraphics = null;
  private static boolean forceRedraw;
  /**
   * The character literal evaluates to 400; drawTitle wraps text to this width minus 50.
   */
  static int screenWidth = '\u0190';
  private long startTime2;
  static int frameDelta;

  private static String buildLevelLabel(int level, int row) {
    String source;
    String text;
    boolean showCount = true;
    // The label string index is the row's base offset plus the objective type stored in that row's
    // column.
    text = source = getString2(rowOffsets[row] + levelGrid[level][row << 1]);
    // '*' splits the label around the value; a trailing '@' hides the count
    int star = source.indexOf('*');
    if (source.indexOf('@') != -1) {
      showCount = false;
      // Drops the final character, taken to be the '@'.
      text = source.substring(0, source.length() - 1);
    }
    if (star != -1) {
      // When both markers are present, this cut from the untouched source replaces the '@' strip.
      text = source.substring(0, star);
    }
    // A zero or negative value appends nothing, leaving only the prefix text.
    if (getTileValue(level, row) > 0) {
      if (row == 0) {
        // Row 0 holds seconds shown as minutes:seconds with zero-padded seconds, so 125 becomes
        // 2:05.
        text = new StringBuffer().append(text).append(getTileValue(level, row) / 60).append((getTileValue(level, row) % 60 < 10) ? new StringBuffer().append(":").append("0").append(getTileValue(level, row) % 60).toString() : new StringBuffer().append(":").append(getTileValue(level, row) % 60).toString()).toString();
      } else if (showCount) {
        text = new StringBuffer().append(text).append("").append(getTileValue(level, row)).toString();
      }
      if (star != -1)
        text = new StringBuffer().append(text).append("").append(source.substring(star + 1)).toString();
    }
    return text;
  }

  private static boolean hasFlag(int level, int row) {
    return hasFlagIn(level, row, mode);
  }

  private static boolean hasFlagIn(int index, int kind, int sub) {
    byte[] flags;
    // Kinds 0, 1 and 2 select planes B, C and A; any other kind reads as unset.
    switch (kind) {
      case 2:
        flags = bitPlaneA;
        break;
      case 0:
        flags = bitPlaneB;
        break;
      case 1:
        flags = bitPlaneC;
        break;
      default:
        return false;
    }
    // Each level owns two adjacent bytes, one per sub value, so index 3 with sub 1 reads byte 7.
    return (flags[(index << 1) + sub] == 1);
  }

  private static String stageLabel(int id) {
    if (id == 1)
      switch (GameEngine.state.values[48]) {
        case 0:
          return null;
        case 1:
          return null;
        case 4:
          return getString2(165);
        case 3:
          return getString2(164);
      }
    return null;
  }

  private static int stageTarget(int id) {
    // Returns the live progress value each objective is measured against: keys for objective 1 of
    // type 4 (otherwise -1), and for any other id state value 3 or 49 depending on objective 2's
    // type.
    if (id == 1) {
      switch (getTile2(levelIndex, 1)) {
        case 4:
          return keys;
      }
      return -1;
    }
    switch (getTile2(levelIndex, 2)) {
      case 0:
        return GameEngine.state.values[3];
    }
    return GameEngine.state.values[49];
  }

  private static boolean isTileFlagSet(int index, int bit) {
    // Tests bit `bit` of the byte owned by this level and the current mode.
    return ((flagBits[(index << 1) + mode] & 1 << bit) != 0);
  }

  public static short getTile2(int index, int col) {
    if (mode == 1)
      return altTiles[index][col << 1];
    return levelGrid[index][col << 1];
  }

  private static short getTileValue(int index, int col) {
    if (mode == 1)
      return altTiles[index][(col << 1) + 1];
    return levelGrid[index][(col << 1) + 1];
  }

  private static void readTable(byte[] data, short[][] table) {
    int offset = 0;
    int rowIndex = 0;
    while (offset < data.length) {
      // Each record begins with 8 skipped bytes (1 + 2 + 2 + 2 + 1), then six 16-bit values fill
      // one row, so table needs a row per record in data.
      offset++;
      offset += 2;
      offset += 2;
      offset += 2;
      offset++;
      for (int col = 0; col < 6; col++) {
        table[rowIndex][col] = readShort(data, offset);
        offset += 2;
      }
      rowIndex++;
    }
  }

  private static void checkTriggers() {
    int cost2, cost, fire = 0;
    cost2 = 0;
    // Objective 0 is time based; type 0 uses deadlineMs while gameMode is 23, other types use
    // state value 47.
    if (!isDone(0)) {
      cost = getTileValue(levelIndex, 0);
      switch (getTile2(levelIndex, 0)) {
        case 0:
          if (gameMode == 23 && isTimeReached(deadlineMs, cost * 1000))
            cost2 = 1;
          break;
        default:
          if (GameEngine.state.values[47] != 0) {
            // A positive value 47 is a running clock advanced by frame time unless a pause is
            // requested; a negative value holds a stored time whose magnitude is compared.
            if (GameEngine.state.values[47] > 0) {
              if (!pauseRequested)
                GameEngine.state.values[47] += frameDelta;
              break;
            }
            if (isTimeReached(-GameEngine.state.values[47], cost * 1000))
              cost2 = 1;
          }
          break;
      }
      if (cost2 != 0)
        startStage(0);
    }
    fire = 0;
    // Objective 1 is skipped while state value 48 is 4; type 4 fires once keys reach the target,
    // other types when value 48 equals 3.
    if (GameEngine.state.values[48] != 4 && !isDone(1)) {
      cost2 = getTileValue(levelIndex, 1);
      switch (getTile2(levelIndex, 1)) {
        case 4:
          if (keys >= cost2)
            fire = 1;
          break;
        default:
          if (GameEngine.state.values[48] == 3)
            fire = 1;
          break;
      }
      if (fire != 0)
        startStage(1);
    }
    fire = 0;
    // Objective 2 fires when state value 3 (type 0) or value 49 (other types) reaches the target.
    if (!isDone(2)) {
      cost2 = getTileValue(levelIndex, 2);
      switch (getTile2(levelIndex, 2)) {
        case 0:
          if (GameEngine.state.values[3] >= cost2)
            fire = 1;
          break;
        default:
          if (GameEngine.state.values[49] >= cost2)
            fire = 1;
          break;
      }
      if (fire != 0)
        startStage(2);
    }
  }

  // The box slides in during the first 2 s, holds until 7 s, then slides out.
  private static void updateBox() {
    if (infoVisible) {
      // Both the timer and the box sprite advance by the elapsed frame time.
      boxTimer += frameDelta;
      currentMenu.update(frameDelta);
      if (boxTimer < 2000) {
        // Music 27 starts on the last frame before the 2 s mark, with 10 ms of slack.
        if (boxTimer + frameDelta + 10 >= 2000)
          playMusic(27);
        boxY = boxHeight * boxTimer / 2000;
        if (boxY < boxHeight)
          boxY = boxHeight;
      } else if (boxTimer < 7000) {
        // During the hold the frame climbs by 3 per update until it reaches 26 or more, e.g. 23
        // becomes 26 after one step.
        if (currentMenu.frame < 26)
          currentMenu.setFrame(currentMenu.frame + 3, -1);
        boxY = boxHeight;
      } else {
        // Slides out over the next 2 s; at 8000 ms this gives half of boxHeight.
        boxY = boxHeight - boxHeight * (boxTimer - 7000) / 2000;
        if (boxY >= 0)
          resetBoxState();
      }
    }
  }

  private static void drawBox() {
    if (infoVisible) {
      // lineH is the height of frame 57; frames 55 and 57 go at the box top and 57 and 56 one
      // segment lower, all shifted by boxY.
      int lineH = layers[9].frameSize(57);
      layers[9].draw(screenGraphics, 55, BaseMetrics.baseHalfWidth, BaseMetrics.baseHeight + boxY, 0, 0, 0);
      layers[9].draw(screenGraphics, 57, BaseMetrics.baseHalfWidth, BaseMetrics.baseHeight + boxY, 0, 0, 0);
      layers[9].draw(screenGraphics, 57, BaseMetrics.baseHalfWidth, BaseMetrics.baseHeight + boxY + lineH, 0, 0, 0);
      layers[9].draw(screenGraphics, 56, BaseMetrics.baseHalfWidth, BaseMetrics.baseHeight + boxY + lineH, 0, 0, 0);
      currentMenu.x = boxX;
      currentMenu.y = BaseMetrics.baseHeight + boxY + lineH;
      currentMenu.update();
      int half = layers[100].textHeight() >> 1;
      // The caption sits halfway between the screen center and boxX, half a text line below the
      // lower segment's top.
      layers[100].drawText(screenGraphics, getString2(154), BaseMetrics.baseHalfWidth + (boxX >> 1), 0 + BaseMetrics.baseHeight + boxY + lineH + half, 33);
    }
  }

  private static void resetBoxState() {
    currentMenu = null;
    infoVisible = false;
  }

  private static boolean isColumnFull(int index, int col) {
    return (countFlags(index, 0) == 10);
  }

  private static boolean isRowFull(int index) {
    return (countFlags(index, mode) == 10);
  }

  /**
   * Counts how many of the first 10 levels have the flag of kind index set for sub; 10 means all
   * of them.
   */
  private static int countFlags(int index, int sub) {
    int count = 0;
    for (int i = 0; i < 10; i++) {
      if (hasFlagIn(i, index, sub))
        count++;
    }
    return count;
  }

  public static boolean isAchieved(int bit) {
    return ((checksum & 1 << bit) != 0);
  }

  private static boolean hasEnoughUnlocks(int need) {
    // Counts set bits among the low 3 bits of animFrame and needs strictly more than need, e.g.
    // animFrame 5 gives 2, so need 1 is true.
    int unlocked = 0;
    for (int i = 0; i < 3; i++) {
      if ((animFrame & 1 << i) != 0)
        unlocked++;
    }
    return (need < unlocked);
  }

  private static boolean isDone(int id) {
    return ((coins & 1 << id) != 0);
  }

  private static void startStage(int id) {
    // Setting the bit first makes isDone true at once, so checkTriggers fires each objective only
    // once.
    coins |= 1 << id;
    int stageId = id;
    infoVisible = true;
    boxTimer = 0;
    currentMenu = new Sprite(sprites[3], 0, 0);
    // Objective id picks sprite frame 23 + id, so objectives 0 to 2 use frames 23 to 25.
    currentMenu.setFrame(stageId + 23, -1);
  }

  private static boolean isTimeReached(int ms, int limit) {
    // ms is truncated to whole seconds before the comparison, so 4999 counts as 4000.
    return (ms / 1000 * 1000 <= limit);
  }

  public static boolean isSeen(int id) {
    return ((lastChoice & 1 << id) != 0);
  }

  private static boolean markSeen(int id) {
    if (isSeen(id))
      return false;
    lastChoice |= 1 << id;
    return true;
  }

  private static void clearSeen(int id) {
    // XOR with all ones inverts the single-bit mask, clearing only bit id.
    lastChoice &= (1 << id ^ 0xFFFFFFFF);
  }

  private static void onStateChange(int state) {
    if (state == 0) {
      animDelay = 0;
      scrollOffset = 0;
      frameCount = 0;
      loadMenu(10, bossFrames, 10);
      setPendingAction(2, 0, false);
      fadeState = 1;
      fadeLevel = 0;
      needsRedraw = true;
      // Unless the counter for this mode is 9 or the boss is defeated, every bossFrames entry past
      // counters[mode] is removed.
      if (counters[mode] != 9 && !bossDefeated)
        for (int i = 0; i < bossFrames.length; i++) {
          if (i > counters[mode])
            removeItem(bossFrames[i], false);
        }
      loadMenu(10, 9, 0, 3, 0, 3);
      layoutItems(9, 0);
      resetPhase();
    }
    if (state == 3)
      effectBuffer[10] = cursor;
    if (state == 1) {
      updateCursor();
      int key = highestHeldBit();
      if (isActionKey(key)) {
        playMusic(18);
        nextAction = 24;
        actionType = 4;
        // The low 28 bits of an item code hold its id; subtracting 111 gives the level, so code
        // 113 opens level 2.
        levelIndex = (codes[cursor] & 0xFFFFFFF) - 111;
        inGame2 = false;
        delay = 3;
        if (actionType == 2) {
          phase = 3;
        } else {
          phase = 2;
          phaseTimer = 500;
        }
      } else if (key == 19 && isPhaseActive()) {
        phase = 2;
        phaseTimer = 500;
        actionType = 4;
        nextAction = 32;
        playMusic(17);
      }
      boolean done;
      if ((done = advancePhase(frameDelta))) {
        needsRedraw = true;
        engine.refresh();
        // The transition starts only once advancePhase has brought phase to 3.
        if (phase == 3)
          startTransition(actionType, nextAction, activeMenu);
      }
      needsRedraw = true;
    }
    if (state == 2) {
      // Drawing happens only when a redraw is flagged, and the flag is cleared afterwards so idle
      // frames skip it.
      if (needsRedraw || forceRedraw) {
        drawTile(1, 0, 0, 0);
        drawSpriteClipped(mapLayers[1][1]);
        drawTextAt(getString2(62), 1, 2, 0, 0);
        drawSprite(mapLayers[1][3]);
        drawSprite(mapLayers[1][4]);
        paintItems();
        drawSlider(menuX, panelY, scrollOffset, itemCount - 3, 20, false);
      }
      needsRedraw = false;
    }
  }

  public static void updateTitle() {
    // Must run before drawTitle, which wraps whatever title currently holds.
    title = buildTitle(2 + levelIndex, activeSlot);
  }

  public static void drawTitle() {
    npcTalking = true;
    titleShown = true;
    lineWidths = layers[100].wrapText(title, screenWidth - 50, false);
    // lineWidths[0] is used as the wrapped line count, with a gap between each pair of lines.
    int totalH = lineWidths[0] * layers[100].textHeight() + (lineWidths[0] - 1) * layers[100].gap();
    int lineH = layers[9].frameSize(57);
    // Three extra segments pad the text, e.g. 3 lines of 20 px with gap 4 give 68 px, and with
    // lineH 16 that is 4 + 3 = 7 segments.
    int totalLines = totalH / lineH + 3;
    int startY = 60 - lineH;
    layers[9].draw(screenGraphics, 55, ScreenLayout.centerY, startY, 0, 0, 0);
    for (int r = 0; r < totalLines; r++)
      layers[9].draw(screenGraphics, 57, ScreenLayout.centerY, startY + r * lineH, 0, 0, 0);
    layers[9].draw(screenGraphics, 56, ScreenLayout.centerY, startY + (totalLines - 1) * lineH, 0, 0, 0);
    // Text is centered on the screen width and vertically in the middle of the drawn segments.
    layers[100].drawWrapped(screenGraphics, title, lineWidths, screenWidth >> 1, startY + (lineH * totalLines >> 1), 0, 999, 3, -1, false);
  }

  private static int findEvent(int ev, int sub) {
    int result = -1;
    if (ev != -1) {
      // Type 0 rows only set flagW and flagX from bits 1 and 2 of column 3 and return -1; types 1
      // and 2 clear both flags and look up a slot for currentEvent, not for ev.
      if (eventTable[ev][2] == 0) {
        if (isEventReady(ev, eventTable)) {
          if (hasMask(1, eventTable[ev][3])) {
            flagW = true;
          } else {
            flagW = false;
          }
          if (hasMask(2, eventTable[ev][3])) {
            flagX = true;
          } else {
            flagX = false;
          }
        }
      } else if ((eventTable[ev][2] == 1 || eventTable[ev][2] == 2) && isEventReady(ev, eventTable)) {
        flagW = false;
        flagX = false;
        result = findEventSlot(currentEvent, sub);
      }
    } else {
      flagW = false;
      flagX = false;
    }
    return result;
  }

  private static boolean hasMask(int bit, int mask) {
    return ((bit & mask) != 0);
  }

  private static int findIndex(int id, int type, int[][] table) {
    String marker = "/5";
    // Integer.parseInt of the text after '/' gives 5, so id 5 of type 75 is never found on level
    // 0.
    if (id == Integer.parseInt(marker.substring(1)) && type == 75 && levelIndex == 0)
      return -1;
    for (int i = 0; i < table.length; i++) {
      // Linear search returns the first row whose column 0 is id and column 1 is type.
      if (table[i][1] == type && table[i][0] == id)
        return i;
    }
    return -1;
  }

  private static boolean isEventReady(int index, int[][] table) {
    // A row is ready only when its length is at least heartFrames[type] + 2, e.g. 5 when
    // heartFrames gives 3.
    if (heartFrames[table[index][2]] + 2 > table[index].length)
      return false;
    return true;
  }

  private static int countLayers() {
    // Event slots are numbered after the heartOffsets entries, and each type 1 row adds one.
    int count = heartOffsets.length;
    for (int i = 0; i < eventTable.length; i++) {
      if (eventTable[i][2] == 1)
        count++;
    }
    return count;
  }

  private static int findEventSlot(int ev, int sub) {
    // Type 1 rows get sequential slots after heartOffsets.length in table order; type 2 rows carry
    // their slot in column 3. With 4 heartOffsets, the second type 1 row maps to slot 5.
    int slot = heartOffsets.length;
    for (int i = 0; i < eventTable.length; i++) {
      if (eventTable[i][2] == 1) {
        if (eventTable[i][0] == ev && eventTable[i][1] == sub)
          return slot;
        slot++;
      } else if (eventTable[i][2] == 2 && eventTable[i][0] == ev && eventTable[i][1] == sub) {
        return eventTable[i][3];
      }
    }
    return -1;
  }

  private static void reloadWidget(String name, int slot) {
    int eventSlot;
    // The digits after '/' in name are the event id, and only slots past the heartOffsets range
    // are reloaded.
    if ((eventSlot = findEventSlot(Integer.parseInt(name.substring(1)), slot)) != -1 &&
      eventSlot >= heartOffsets.length) {
      Sprite2.prepareSlot(eventSlot);
      if (name == "/6") {
        if (sprites[slot] != null) {
          sprites[slot].unload();
          sprites[slot].load();
        }
      } else if (name == "/5" &&
        layers[slot] != null) {
        layers[slot].unload();
        layers[slot].load();
      }

    }
  }
}
