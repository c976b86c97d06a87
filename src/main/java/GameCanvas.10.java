/*
 * Builds and drives a menu from layered short-array records. loadMenu reads one layer of mapLayers
 * and builds item and label records into itemData. It also makes one Sprite per slot in sprites2
 * and fills grid with one x, y, width, height touch box per item. updateCursor moves cursor and
 * scrollTop from held keys and skips entries whose codes value has the sign bit set, then ticks
 * the actors of the rows it covers. drawActor draws one record and eases its offset and scale from
 * the phase and phaseTimer that advancePhase and resetPhase keep. All state is static and shared,
 * and loadMenu allocates the sprites2, itemData and grid arrays that the other methods read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas implements Runnable, HudOffsets, BaseMetrics
{
  public static TouchMenuController engine;
  public static int[][] grid;
  private static int[][] cellGrid;
  private static int frameCount;
  public static boolean dirty2;
  public static boolean paused;
  public static int lastHitIndex;
  private static int menuX;
  private static int panelY;
  private static int cursorX;
  private static int cursorY;
  public static int levelIndex2;
  public static int animFrame3;
  private static int[] valueBuffer;
  private static boolean animating;
  private static boolean extraFlag;
  public static int[] codes;
  public static int cursor;
  public static int scrollTop;
  public static int itemCount;
  private static int visibleRows;
  private static String lastLabel;
  public static int[] auxTable;
  private static byte[] bitPlaneB;
  private static short[][][] mapLayers;
  private static short[][][] frameData;
  static Sprite2[] sprites;
  private static short[][] itemData;
  private static short[][] mapTilesB;
  private static Sprite[] sprites2;
  private static int phase;
  private static int phaseTimer;
  private static int highlightIndex;
  private static int menuId;
  private static int menuSub;
  private static int menuItemBase;
  private static int menuItemOffset;
  private static int menuItemCount;
  private static boolean audioReady;
  private static boolean needsRedraw;
  public static String bannerText;
  public static Graphics screenGraphics = null;
  static int frameDelta;
  static int[][] effectParams;

  /**
   * Draws one record only when slot[10] is positive and its sprite bank exists. It reads bank
   * slot[5], frame slot[6], animation slot[7], actor slot[17], stagger slot[14], travel slot[15]
   * and slot[16], and extra scale slot[18].
   */
  private static void drawActor(short[] slot, int x, int y) {
    short spriteIndex = slot[5];
    short frame = slot[6];
    short slotIndex = slot[7];
    short sprite2Index = slot[17];
    short offsetX = slot[14];
    short dx = slot[15];
    short dy = slot[16];
    short alpha = slot[18];
    boolean active = (slot[10] > 0);
    Sprite2 sprite = sprites[spriteIndex];
    int scale = 100;
    if (sprite != null && active) {
      // ease position and scale while the transition is running
      if (phase == 0 || phase == 2 || phaseTimer == 0) {
        // Elapsed time runs as 400 minus phaseTimer, less this record's stagger, and tInterp
        // counts it in steps of 20.
        int t = 400 - phaseTimer;
        int delay = t - offsetX;
        int baseX = -dx * 5 / 100;
        int baseY = -dy * 5 / 100;
        int tInterp;
        if ((tInterp = delay * 50 / 1000) >= 0) {
          int denom = 0;
          int num = 0;
          // The weights 1..20 give a denom of 210, and num keeps the weights at or above tInterp,
          // so (denom-num)/denom eases from 0 up to 1. With tInterp 0, num is 210 and nothing
          // moves. With tInterp 21 or more, num is 0 and the full travel applies, so dx 100 gives
          // x += -5 + 100 = 95.
          for (int j = 1; j <= 20; j++) {
            denom += j;
            if (j >= tInterp)
              num += j;
          }
          x += baseX + dx * (denom - num) / denom;
          y += baseY + dy * (denom - num) / denom;
          scale = 100 + 5 + alpha * (denom - num) / denom;
        } else {
          // Before the start, weights 1..5 give a denom of 15. At tInterp -3, num is 3+4+5 = 12,
          // so the scale is 100 + 5*12/15 = 104. From -6 down, num is 0, which leaves scale 100
          // and no offset.
          int denom = 0;
          int num = 0;
          for (int j = 1; j <= 5; j++) {
            denom += j;
            if (j >= -tInterp)
              num += j;
          }
          x += baseX * num / denom;
          y += baseY * num / denom;
          scale = 100 + 5 * num / denom;
        }
      }

      // The shared bank's frame step is swapped for slot[8] only when slot[9] is 1, and it is
      // restored after drawing so other records see the old step.
      int stepSave = sprite.getFrameStep();
      if (slot[9] == 1) {
        sprite.setFrameStep(slot[8]);
      }

      if (slotIndex < 0) {
        // A scaled draw is wrapped in setFlag and clearFlag of index 13, with effectParams[13][1]
        // holding the scale percentage.
        if (scale != 100 && slot[18] != 0) {
          setFlag(13, false);
          effectParams[13][1] = scale;

          // Frames 116, 117 and 118 of bank 2 are drawn one pixel to the right, one pixel down, or
          // both.
          if (spriteIndex == 2 && frame == 116) {
            sprites[spriteIndex].drawFrame(screenGraphics, frame, slot[2] + x + 1, slot[3] + y, 0, 0, 0);
          } else if (spriteIndex == 2 && frame == 117) {
            sprites[spriteIndex].drawFrame(screenGraphics, frame, slot[2] + x, slot[3] + y + 1, 0, 0, 0);
          } else if (spriteIndex == 2 && frame == 118) {
            sprites[spriteIndex].drawFrame(screenGraphics, frame, slot[2] + x + 1, slot[3] + y + 1, 0, 0, 0);
          } else {
            sprites[spriteIndex].drawFrame(screenGraphics, frame, slot[2] + x, slot[3] + y, 0, 0, 0);
          }

          clearFlag(13, false);
        } else {
          sprites[spriteIndex].drawFrame(screenGraphics, frame, slot[2] + x, slot[3] + y, 0, 0, 0);
        }
      } else {
        if (scale != 100 && slot[18] != 0) {
          setFlag(13, false);
          effectParams[13][1] = scale;

          // A negative actor index draws the timed frame of the animation straight from the bank.
          // Otherwise the actor is moved to the record's spot and draws itself.
          if (sprite2Index < 0) {
            drawRandomFrame(sprite, slotIndex, slot[2] + x, slot[3] + y, 0, -1);
          } else {
            sprites2[sprite2Index].x = slot[2] + x;
            sprites2[sprite2Index].y = slot[3] + y;
            sprites2[sprite2Index].draw();
          }
          clearFlag(13, false);
        } else {
          if (sprite2Index < 0) {
            drawRandomFrame(sprite, slotIndex, slot[2] + x, slot[3] + y, 0, -1);
          } else {
            sprites2[sprite2Index].x = slot[2] + x;
            sprites2[sprite2Index].y = slot[3] + y;
            sprites2[sprite2Index].draw();
          }
        }
      }
      sprite.setFrameStep(stepSave);
    }
  }

  /**
   * Writes v into field 7 of mapLayers[r][c] only when that record is tagged 205.
   */
  private static void setSlotValue(int r, int c, int v) {
    if (mapLayers[r][c][0] == 205) {
      mapLayers[r][c][7] = (short)v;
    }
  }

  private static void setFixedItemValue(int r, int c, int v) {
    if (mapLayers[20][8][0] == 205) {
      mapLayers[20][8][10] = (short)v;
    }
  }

  /**
   * Writes v into field 6 of mapLayers[13][c] when that record is tagged 205.
   */
  private static void playTrackAt(int r, int c, int v) {
    if (mapLayers[13][c][0] == 205) {
      mapLayers[13][c][6] = (short)v;
    }
  }

  /**
   * Returns field 6 of frameData[13][c], or -1 when that record is not tagged 205.
   */
  private static short getItemParam(int r, int c) {
    return (frameData[13][c][0] != 205) ? -1 : frameData[13][c][6];
  }

  // picks the frame of the animation that is due at the current tick
  private static void drawRandomFrame(Sprite2 sprite, int idx, int x, int y, int extra, int mode) {
    int total;
    if ((total = sprite.getFrameCount(idx)) == 0) {
      return;
    }
    int j;
    // The first pass sums every frame duration to get the animation's cycle length.
    for (j = 0, total = 0; j < sprite.getFrameCount(idx); j++) {
      total += sprite.getFrameDuration(idx, j);
    }
    int r;
    // The second pass walks the cumulative durations until animFrame3 modulo the cycle falls
    // inside, then reuses r as the frame index. With durations 2, 3, 1 the cycle is 6. animFrame3
    // 16 gives 4, which lands past 2 but below 5, so frame 1 is drawn.
    for (j = 0, r = animFrame3 % total, total = 0; j < sprite.getFrameCount(idx); j++) {
      total += sprite.getFrameDuration(idx, j);
      if (r < total) {
        r = j;
        break;
      }
    }
    sprite.drawAnimationFrame(screenGraphics, idx, r, x, y, 0, 0, 0);
  }

  /**
   * When the actor's animation number is odd, this draws animation 0 of bank 3. While the phase is
   * settled it also draws bank 2 animation 10 + (animation-3)/2, so animation 5 draws 11. Even
   * numbers draw animation 1 of bank 3.
   */
  private static void drawSelection(int i, short[] slot, int baseX, int baseY) {
    Sprite actor;
    if ((3 - (actor = sprites2[i]).animation) % 2 == 0) {
      sprites[3].drawAnimationFrame(screenGraphics, 0, 0, slot[2] + baseX, slot[3] + baseY, 0, 0, 0);
      int j;
      if (phase != 0 && phase != 2 && phaseTimer != 0) {
        j = (actor = sprites2[i]).animation - 3 >> 1;
        sprites[2].drawAnimationFrame(screenGraphics, j + 10, 0, slot[2] + baseX, slot[3] + baseY, 0, 0, 0);
      }
    } else {
      sprites[3].drawAnimationFrame(screenGraphics, 1, 0, slot[2] + baseX, slot[3] + baseY, 0, 0, 0);
    }
  }

  private static void loadMenu(int r, int c, int subLayer, int startIdx, int srcIdx, int count) {
    // Layers whose first frame record is tagged 206 get a vertical list built from three tile rows
    // of mapLayers[startIdx]. Any other layer takes the fixed-layout branch below.
    if (frameData[c][0][0] == 206) {
      count = 3;
      int offset = 0;
      int base = startIdx;
      int sub = 0;
      int layer = c;

      audioReady = false;

      menuId = layer;
      menuSub = sub;
      menuItemBase = base;
      menuItemOffset = offset;
      menuItemCount = count;

      short[] header = mapLayers[menuId][menuSub];

      mapTilesB = new short[menuItemCount][];

      for (int t = 0; t < menuItemCount; t++) {
        mapTilesB[t] = mapLayers[menuItemBase][menuItemOffset + t];
      }

      setPopupSlots(true);

      // header[8] sets how many rows fit on screen, and the cursor starts at 0 before it is parked
      // at -1 further down.
      short rows = (short)(visibleRows = header[8]);
      short first = 0;
      scrollTop = 0;
      visibleRows = rows;
      cursor = first;

      if (first > itemCount) {
        cursor = 0;
      }

      if (cursor > visibleRows - 1) {
        scrollTop = cursor - (visibleRows - 1);
      }

      highlightIndex = -1;
      int currX = 0;
      int currY = 0;

      short _x = header[2];
      short _y = header[3];
      short period = header[6];
      short stride = header[7];
      short itemW = header[9];
      short itemH = header[10];
      int totalHeight = 0;
      // Each item takes itemW plus a gap of itemH, with no gap after the last one. For example, 4
      // items with itemW 30 and itemH 10 give 160 - 10 = 150.
      for (int t = 0; t < itemCount; t++) {
        totalHeight += itemW + itemH;
      }
      totalHeight -= itemH;

      cursorX = itemW;
      cursorY = itemH;

      menuX = ScreenLayout.screenWidth - (ScreenLayout.screenWidth >> 3);
      panelY = 45 + (PanelOffsets.heightMinus90P >> 1);

      frameCount = -(totalHeight - (PanelOffsets.heightMinus90P - (itemW >> 1)));

      // header[12] is overwritten so that lists of three or fewer items are centred vertically.
      if (itemCount <= 3) {
        header[12] = 1;
      } else {
        header[12] = 0;
      }

      cursor = -1;

      // The horizontal anchor depends on header[11]: 0 uses header[2], 1 adds half of header[6],
      // and 2 adds all of it.
      switch (header[11]) {
        case 0:
          currX = _x;
          break;
        case 1:
          currX = _x + period / 2;
          break;
        case 2:
          currX = _x + period;
          break;
      }

      switch (header[12]) {
        case 0:
          currY = _y;
          break;
        case 1:
          currY = _y + stride / 2 - totalHeight / 2;
          break;
        case 2:
          currY = _y + stride - totalHeight;
          break;
      }

      // one item record per row and tile column, followed by the label records
      for (int row = 0; row < itemCount; row++) {
        int length = mapTilesB.length;
        for (int col = 0; col < length; col++) {
          // Item records fill itemData column by column at itemCount*col+row, each centred
          // vertically in its row. Label records follow after all items at
          // itemCount*(col+length)+row, within the 6 × codes.length slots that setPopupSlots
          // allocated.
          int slotIndex = itemCount * col + row;
          itemData[slotIndex] = buildItemRecord(menuId, slotIndex, currX, currY + (itemW + itemH) * row + itemW / 2, mapTilesB[col]);

          createActor(slotIndex, itemData[slotIndex]);

          short[] menuHeader = mapLayers[menuId][menuSub];
          short[] source = mapTilesB[col];
          int recordLen = frameRecordSize(204);
          short[] label = new short[recordLen + 5];
          label[0] = 204;
          label[1] = (short)menuId;
          label[2] = (short)(_x + 7);
          label[3] = (short)(currY + (itemW + itemH) * row);
          label[4] = (short)recordLen;
          label[5] = (short)(menuHeader[6] - 14);
          label[6] = menuHeader[9];
          label[7] = source[13];
          label[8] = source[14];
          label[9] = menuHeader[13];
          label[10] = menuHeader[14];
          label[11] = 0;
          label[12] = 0;
          label[13] = 0;
          label[14] = 0;
          itemData[itemCount * (col + length) + row] = label;
        }
      }

      grid = new int[itemCount][4];
      int found = 0;
      int[] bounds = new int[4];
      // Touch boxes come from the first itemCount records tagged 205 in the layer, using their
      // sprite frame bounds converted from corner pairs to width and height.
      for (int t = 0; t < mapLayers[layer].length && found < itemCount; t++) {
        if (mapLayers[layer][t] != null && mapLayers[layer][t][0] == 205) {
          _x = mapLayers[layer][t][2];
          _y = mapLayers[layer][t][3];
          short spriteIdx = mapLayers[layer][t][5];
          short frameIndex = mapLayers[layer][t][7];
          sprites[spriteIdx].getFrameBounds(bounds, frameIndex, 0, _x, _y, 0);
          bounds[2] = bounds[2] - bounds[0];
          bounds[3] = bounds[3] - bounds[1];
          grid[found][0] = bounds[0];
          grid[found][1] = bounds[1];
          grid[found][2] = bounds[2];
          grid[found][3] = bounds[3];
          found++;
        }
      }
      if (found == 0) {
        // no placed items: derive the touch areas from the row layout
        for (int t = 0; t < itemCount; t++) {
          grid[t][0] = currX - period / 2;
          grid[t][1] = currY + (itemW + itemH) * t;
          grid[t][2] = period;
          grid[t][3] = itemW;
        }
      }
    } else {
      // Fixed-layout menus store items as triples starting at row 1. Each triple holds an item
      // record, a record copied as-is into the next itemData slot, and a record whose fields 2, 3,
      // 5 and 6 give the touch box.
      int layer = c;

      highlightIndex = -1;

      audioReady = true;

      menuId = layer;
      menuSub = 0;
      menuItemBase = -1;
      menuItemOffset = -1;
      menuItemCount = -1;
      count = mapLayers[layer].length - 1;

      setPopupSlots(false);

      int row;
      for (int t = 0; t < count && (row = 3 * t + 1) < mapLayers[layer].length && mapLayers[layer][row] != null; t++) {
        short _x = mapLayers[layer][row][2];
        short _y = mapLayers[layer][row][3];

        // On layer 22, the first item's animation becomes 71 when bannerText is null or "0".
        if (t == 0 && (bannerText == null || bannerText.equals("0")) && layer == 22) {
          mapLayers[layer][row][6] = 71;
        }

        itemData[3 * t] = buildItemRecord(layer, 3 * t, _x, _y, mapLayers[layer][row]);

        createActor(3 * t, itemData[3 * t]);

        itemData[3 * t + 1] = mapLayers[layer][row + 1];
      }

      cursor = -1;

      grid = new int[itemCount][4];
      int found = 0;
      int[] bounds = new int[4];

      for (int t = 0; t < count && (row = 3 * t + 1) < mapLayers[layer].length && mapLayers[layer][row] != null; t++) {
        if (t < itemCount && row < mapLayers[layer].length && mapLayers[layer][row] != null) {
          short _x = mapLayers[layer][row][2];
          short _y = mapLayers[layer][row][3];
          short _s = mapLayers[layer][row][6];

          sprites2[3 * t].source.getFrameBounds(bounds, _s, 0, _x, _y, 0);
          bounds[2] = bounds[2] - bounds[0];
          bounds[3] = bounds[3] - bounds[1];

          grid[found][0] = mapLayers[layer][row + 2][2];
          grid[found][1] = mapLayers[layer][row + 2][3];
          grid[found][2] = mapLayers[layer][row + 2][5];
          grid[found][3] = mapLayers[layer][row + 2][6];

          found++;
        }
      }
    }
  }

  /**
   * List menus get three actor banks and six record groups per entry in codes, while fixed menus
   * get one actor and two records per entry.
   */
  private static void setPopupSlots(boolean extra) {
    int length, j;
    if (extra) {
      int k = codes.length * 3 + codes.length * 3;
      sprites2 = new Sprite[codes.length * 3];
      itemData = new short[k][];
    } else {
      length = codes.length;
      j = codes.length;
      sprites2 = new Sprite[length];
      itemData = new short[length + j][];
    }
  }

  private static short[] buildItemRecord(int layer, int slot, int _x, int _y, short[] src) {
    // Copies from the source record its bank, its animation (into field 7), its frame step, its
    // stagger and travel in src 18..20, and its extra scale. It marks the record active with the
    // step enabled, leaves the frame at -1, and stores its own slot so drawActor draws through the
    // matching actor.
    int recordLen = frameRecordSize(205);
    short[] record = new short[5 + recordLen];
    record[0] = 205;
    record[1] = (short)layer;
    record[2] = (short)_x;
    record[3] = (short)_y;
    record[4] = (short)recordLen;
    record[5] = src[5];
    record[6] = -1;
    record[7] = src[6];
    record[8] = src[9];
    record[9] = 1;
    record[10] = 1;
    record[11] = 0;
    record[12] = 0;
    record[13] = 0;
    record[14] = src[18];
    record[15] = src[19];
    record[16] = src[20];
    record[17] = (short)slot;
    record[18] = src[21];
    return record;
  }

  private static void resetPhase() {
    phaseTimer = 0;
    phase = 0;
  }

  /**
   * Phase 0 ramps phaseTimer up to 500 and then becomes phase 1, while phase 2 ramps down to 0 and
   * then becomes phase 3. With dt 120, the fifth call clamps 600 to 500. The method returns false
   * only in the settled phase.
   */
  private static boolean advancePhase(int dt) {
    if (phase == 0) {
      phaseTimer += dt;
      if (phaseTimer >= 500) {
        phaseTimer = 500;
        phase = 1;
      }
      return true;
    }
    if (phase == 2) {
      phaseTimer -= dt;
      if (phaseTimer <= 0) {
        phaseTimer = 0;
        phase = 3;
      }
      return true;
    }
    if (phase == 3) {
      return true;
    }
    return false;
  }

  /**
   * Replaces the actor in slot i with a fresh Sprite on bank slot[5], so its animation restarts.
   * The animation is set only when slot[7] is not negative.
   */
  private static void createActor(int i, short[] slot) {
    sprites2[i] = new Sprite(sprites[slot[5]], 0, 0);

    if (slot[7] > -1) {
      new StringBuffer().append("+++++++++++++++1: ").append(i).toString();
      new StringBuffer().append("+++++++++++++++2: ").append(slot[7]).toString();
      sprites2[i].setAnimation(slot[7], -1);
    }
  }

  /**
   * Keys 18, 5 and 11 count only while isPhaseActive, which advancePhase leaves true in phase 1 at
   * 500.
   */
  private static boolean isActionKey(int key) {
    if ((key == 18 || key == 5 || key == 11) && isPhaseActive()) {
      return true;
    }
    return false;
  }

  private static boolean isPhaseActive() {
    return (phase != 0 && phase != 2 && phaseTimer != 0);
  }

  private static void updateCursor() {
    int previous = cursor;
    if (highlightIndex < 0) {
      int key;
      // Keys 1 and 8 move up. Stepping above scrollTop scrolls, and going past the top wraps to
      // the last enabled entry, scrolled so that it is visible.
      if ((key = highestHeldBit()) == 1 || key == 8) {
        int tries = 0;
        do {
        if (--cursor < scrollTop) {
          scrollTop--;
        }

        if (cursor < 0) {
          cursor = findLastSlot();
          scrollTop = (0 > findLastSlot() - visibleRows + 1) ? 0 : (findLastSlot() - visibleRows + 1);
        }
        } while ((codes[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE && ++tries < itemCount);

        // Sound 23 plays only when findLastSlot is nonzero, which is never the case when only
        // index 0 is enabled.
        if (findLastSlot() != 0) {
          playMusic(23);
        }
        needsRedraw = true;
      }
      if (key == 2 || key == 14) {
        // move down, skipping disabled entries
        int tries = 0;
        do {
          if (++cursor > scrollTop + visibleRows - 1) {
            scrollTop++;
          }
          if (cursor == itemCount) {
            cursor = 0;
            scrollTop = 0;
          }
        } while ((codes[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE && ++tries < itemCount);
        if (findLastSlot() != 0) {
          playMusic(23);
        }
        needsRedraw = true;
      }
    }
    // Fixed menus tick the actors at 3*i. Only the rows of the old and new cursor are rebuilt, so
    // only their animations restart.
    if (audioReady) {
      for (int i = 0; i < itemCount; i++) {
        int j = i * 3;
        if (sprites2[j] != null) {
          if (previous != cursor && (i == previous || i == cursor)) {
            createActor(j, itemData[j]);
          }
          sprites2[j].update(frameDelta);
        }
      }
      return;
    }
    int[] flagsCpy = codes;
    // List menus tick just the visible window, wrapping rows modulo itemCount.
    for (int i = 0; i < ((itemCount < visibleRows) ? itemCount : visibleRows); i++) {
      int row = (scrollTop + i) % itemCount;
      int j;
      // the selected row uses the second actor bank, disabled rows the third
      if (cursor == row) {
        j = row + itemCount;
      } else if ((flagsCpy[row] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
        j = row + (itemCount << 1);
      } else {
        j = row + 0;
      }

      if (sprites2[j] != null) {
        if (previous != cursor && (row == previous || row == cursor)) {
          createActor(j, itemData[j]);
        }
        sprites2[j].update(frameDelta);
      }
    }
  }

  /**
   * Returns the highest index whose codes entry lacks the sign bit, or 0 when there is none. For
   * example, 5 entries with 3 and 4 disabled give 2.
   */
  private static int findLastSlot() {
    int l = 0;
    for (int m = 0; m < itemCount; m++) {
      if ((codes[m] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
        l = m;
      }
    }
    return l;
  }
}
