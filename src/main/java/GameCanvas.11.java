/*
 * Holds the game's shared static state on a Java ME canvas, paints the menu item lists and the
 * in-game HUD, and drives channel 0 of the audio through Sprite. paintItems has two layouts. One
 * draws each item with an eased slide and fade. The other draws a windowed, wrapping list whose
 * vertical shift follows touch drags and feeds draw commands to touchMenu. All sound requests
 * funnel into startTrack, which plays on channel 0 behind the music and effects flags and a
 * priority table in FrameTable. setPending with updateSoundState, and actionPending with
 * updateAction, defer a track change to later frames. The key helpers record the last key and
 * restart keyTimer so checkKeyRelease can report a quick tap.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
  public static TouchMenuController touchMenu;
  /**
   * Four values per item that paintItems passes to addDrawCommand; index 1 is moved by
   * scrollOffset, and index 0 is moved right by baseWidth for items whose code has the high bit
   * set.
   */
  public static int[][] cellGrid;
  private static int[][] grid;
  public static int lastKeyA;
  public static int lastKeyC;
  /**
   * Current vertical shift of the scrolled list; while a drag is active it is held between
   * frameCount (the lowest value) and 0.
   */
  static int scrollOffset;
  /**
   * When this falls between (screenWidth - 165) / 2 and screenWidth - 82, the list snaps back to
   * animDelay and any drag is cancelled.
   */
  private static int animFrame2;
  /**
   * Shift committed at the end of the last drag; drag deltas are added to this value rather than
   * to scrollOffset.
   */
  private static int animDelay;
  private static int frameCount;
  public static boolean soundOn;
  public static boolean musicOn;
  public static boolean sfxOn;
  public static boolean dirty2;
  public static boolean paused;
  public static long elapsedTime;
  public static int levelIndex;
  public static int gameMode;
  private static byte[] levelData;
  private static int[] itemSizes;
  private static int[] itemVisible;
  private static boolean inShop;
  private static byte[] compressedData;
  /**
   * Per-item codes: the sign bit marks an item for the alternate style, and only the low 28 bits
   * are passed on for drawing.
   */
  public static int[] codes;
  public static int cursor;
  public static int scrollTop;
  public static int itemCount;
  private static int visibleRows;
  private static boolean loaded;
  private static boolean busy;
  public static int[] counters;
  private static byte[] bitPlaneA;
  private static boolean soundEnabled;
  private static boolean flagL;
  private static boolean confirmPending;
  private static boolean hintsOn;
  private static short[][][] mapLayers;
  private static short[][][] frameData;
  static Sprite2[] sprites;
  private static short[][] itemData;
  private static Sprite[] sprites2;
  private static int phase;
  private static int phaseTimer;
  private static int highlightIndex;
  private static int menuId;
  private static int menuSub;
  private static boolean audioReady;
  private static boolean effectsEnabled;
  private static boolean musicEnabled;
  private static int lastMusicTrack;
  private static int lastSfxTrack;
  private static int currentTrack;
  private static int frameCounter;
  static boolean gameOver2;
  static int pauseTime;
  static int animFrame4;
  public static int scrollX;
  private static boolean backEnabled;
  private static int levelTimer;
  private static int bonusTimer;
  private static int pendingAction2;
  private static boolean actionPending;
  private static int actionTimer;
  static int timeLeftMs;
  public static boolean pauseRequested;
  private static Sprite archive;
  private static int lastKey;
  /**
   * Set to 0 when an accepted key is pressed and reset to -1 once a release has been checked;
   * values from 0 to 499 count as a tap.
   */
  private static int keyTimer;
  public static boolean debugOverlay;
  public static int deadlineMs;
  private static boolean dirty;
  public static Sprite2[] layers;
  public static Graphics screenGraphics = null;
  static int screenWidth = 400;
  static int screenHeight = 240;
  static int frameDelta;
  static int[][] effectParams;

  /**
   * In the first layout, itemData holds three entries per item: index idx*3 is the picture and
   * idx*3+1 is the label. In the second, it holds six blocks of itemCount entries: normal,
   * selected and flagged backgrounds, then normal, selected and flagged labels.
   */
  private static void paintItems() {
    if (audioReady) {
      int[] codeArr = codes;
      int menu = menuId;
      int cur = cursor;
      int count = itemCount;
      int cursorIdx = cur;
      int menuIdx = menu;
      int[] codeVals = codeArr;
      for (int idx = 0; idx < count; idx++) {
        int slotA = idx * 3;
        int slotB = idx * 3 + 1;
        if (itemData[slotA] != null) {
          int slotC = idx * 3 + 1;
          // The cursor item takes animation 7 of its menu row and unflagged items take animation
          // 6; flagged items keep whatever animation they had.
          if (cursorIdx == idx) {
            sprites2[slotA].setAnimation(mapLayers[menuIdx][slotC][7], -1);
          } else if ((codeVals[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            sprites2[slotA].setAnimation(mapLayers[menuIdx][slotC][6], -1);
          }
          // The eased drawing applies only to the first four items, because slotA is idx*3 and
          // must stay under 12.
          if (frameData[menuIdx][0][6] == 0 && slotA < 12) {
            short[] item = itemData[slotA];
            int offY = 0;
            int offX = 0;
            short[] itemArr = item;
            short spriteId = item[5];
            short frameId = itemArr[6];
            short amp1 = itemArr[17];
            short amp2 = itemArr[14];
            short amp3 = itemArr[15];
            short amp4 = itemArr[16];
            short amp5 = itemArr[18];
            int alpha = 100;
            Sprite2 sp;
            if ((sp = sprites[spriteId]) != null) {
              // Outside phases 0 and 2, and when phaseTimer is non-zero, the offsets stay 0 and
              // alpha stays 100, so the item is drawn at rest.
              if (phase == 0 || phase == 2 || phaseTimer == 0) {
                // Eases the item in from its start offset; negative steps give a short overshoot.
                int t;
                // tD counts 20 ms steps after the item's delay (field 14); integer division
                // truncates toward zero, so a tA anywhere from -19 to 19 gives 0.
                int tA = (t = 400 - phaseTimer) - amp2;
                int tB = -(amp3 * 5) / 100;
                int tC = -(amp4 * 5) / 100;
                int tD;
                // sumA is 1+…+20 = 210, and sumA - sumB adds the k below tD, so the travel
                // fraction rises quadratically from 0 at tD ≤ 1 to 1 at tD ≥ 21. For example, tD =
                // 11 gives sumB = 155 and a fraction of 55/210, so offX = tB + amp3·55/210. The
                // motion starts from tB, which is -5% of the travel.
                if ((tD = tA * 50 / 1000) >= 0) {
                  int sumA = 0;
                  int sumB = 0;
                  for (int k1 = 1; k1 <= 20; k1++) {
                    sumA += k1;
                    if (k1 >= tD) {
                      sumB += k1;
                    }
                  }
                  offX = 0 + (tB + amp3 * (sumA - sumB) / sumA);
                  offY = 0 + (tC + amp4 * (sumA - sumB) / sumA);
                  alpha = 100 + (5 + amp5 * (sumA - sumB) / sumA);
                } else {
                  // Before the delay runs out, sumA is 15 and sumB adds the k from -tD to 5. tD =
                  // -1 gives the full tB offset and alpha 105, tD = -3 gives 12/15 of it, and tD ≤
                  // -6 gives no offset.
                  int sumA = 0;
                  int sumB = 0;
                  for (int k1 = 1; k1 <= 5; k1++) {
                    sumA += k1;
                    if (k1 >= -tD) {
                      sumB += k1;
                    }
                  }
                  offX = 0 + tB * sumB / sumA;
                  offY = 0 + tC * sumB / sumA;
                  alpha = 100 + sumB * 5 / sumA;
                }
              }
              // Palette 8 of the item replaces the sprite's palette only when field 9 is 1; the
              // saved palette is put back after drawing, so other users of the shared sprite are
              // unaffected.
              int savedState = sp.getPalette();
              if (itemArr[9] == 1) {
                sp.setPalette(itemArr[8]);
              }
              Sprite lk;
              // A linked sprite in field 17 with a valid animation is moved to the eased position
              // and drawn. Without one, frame 6 of the sprite in field 5 is drawn straight to the
              // screen.
              if (amp1 >= 0 && (lk = sprites2[amp1]).animation >= 0) {
                Sprite lk1 = sprites2[amp1];
                int px = itemArr[2] + offX;
                int py = itemArr[3] + offY;
                int px2 = px;
                Sprite lk2 = lk1;
                lk1.x = px2;
                lk2.y = py;
                // Effect 13 carries the fade alpha only around this one draw, and it is cleared
                // right after so later drawing is not faded.
                if (alpha != 100 && itemArr[18] != 0) {
                  setFlag(13, false);
                  effectParams[13][1] = alpha;
                  drawSelection(amp1, itemArr, offX, offY);
                  sprites2[amp1].draw();
                  clearFlag(13, false);
                } else {
                  drawSelection(amp1, itemArr, offX, offY);
                  sprites2[amp1].draw();
                }
              } else {
                Graphics gfx = screenGraphics;
                int px = itemArr[2] + offX;
                int py = itemArr[3] + offY;
                int px2 = px;
                Graphics graphics = gfx;
                Sprite2 sp1 = sp;
                sp.drawFrame(graphics, frameId, px2, py, 0, 0, 0);
              }
              sp.setPalette(savedState);
            }
          } else {
            drawActor(itemData[slotA], 0, 0);
          }
          // In the eased layout, a label is drawn only for the cursor item that is not
          // highlighted, and only while the slide phase is running.
          if (frameData[menuIdx][0][6] == 0 && slotB < 13) {
            if (highlightIndex == idx || cursorIdx != idx || phase == 0 || phase == 2 || phaseTimer == 0) {
              continue;
            }
          } else if (cursorIdx == idx && mapLayers[menuIdx][slotA + 1][15] > 0) {
            short saved = itemData[slotB][8];
            itemData[slotB][8] = mapLayers[menuIdx][slotA + 1][15];
            drawEntryAt(codeVals[idx] & 268435455, menuIdx, itemData[slotB], 0, 0);
            itemData[slotB][8] = (short) saved;
            continue;
          }
          drawEntryAt(codeVals[idx] & 268435455, menuIdx, itemData[slotB], 0, 0);
        }
      }
      return;
    }
    int[] codeArr = codes;
    int menu = menuId;
    int subMenu = menuSub;
    int cur = cursor;
    int count = itemCount;
    int top = scrollTop;
    int visible = visibleRows;
    int firstRow = top;
    int rowCount = count;
    int selected = cur;
    int subIdx = subMenu;
    int menuSel = menu;
    int[] codeVals = codeArr;
    short rowH1 = mapLayers[menuSel][subIdx][9];
    short rowH2 = mapLayers[menuSel][subIdx][10];
    int boxW = PanelOffsets.listWidth;
    int boxH = PanelOffsets.listHeight;
    Graphics gfx;
    // Clips drawing to the list panel starting at y 45; the full-screen clip is set again at the
    // end.
    setClipRect(gfx = screenGraphics, 0, 45, boxW, boxH, true);
    if (gameMode != 29) {
      GameEngine.fillArea(0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight, Integer.MIN_VALUE);
    }
    if (isSpecialScreen()) {
      if (animFrame2 >= (ScreenLayout.screenWidth - 165) / 2 && animFrame2 <= ScreenLayout.screenWidth - 82) {
        scrollOffset = animDelay;
        TouchMenuController menu1 = touchMenu;
        // -9999 marks "no drag" for both axes; the later branch tests dragDeltaY against it.
        touchMenu.dragDeltaY = -9999;
        menu1.dragDeltaX = -9999;
        for (int idx = 0; idx < itemCount; idx++) {
          if ((codes[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            touchMenu.addDrawCommand(
                cellGrid[idx][0],
                cellGrid[idx][1] + scrollOffset,
                cellGrid[idx][2],
                cellGrid[idx][3],
                53);
          } else {
            touchMenu.addDrawCommand(
                cellGrid[idx][0] + BaseMetrics.baseWidth,
                cellGrid[idx][1] + scrollOffset,
                cellGrid[idx][2],
                cellGrid[idx][3],
                53);
          }
        }
      } else if (touchMenu.dragDeltaY != -9999) {
        // The drag delta is added to the shift saved at the start of the drag. Going past 0 or
        // below frameCount clamps to that end, saves it, and ends the drag.
        if ((scrollOffset = animDelay + touchMenu.dragDeltaY) > 0) {
          animDelay = 0;
          scrollOffset = 0;
          TouchMenuController menu1 = touchMenu;
          touchMenu.dragDeltaY = -9999;
          menu1.dragDeltaX = -9999;
        } else if (scrollOffset < frameCount) {
          scrollOffset = animDelay = frameCount;
          TouchMenuController menu1 = touchMenu;
          touchMenu.dragDeltaY = -9999;
          menu1.dragDeltaX = -9999;
        }
      } else {
        // With no drag, touch commands are sent again when the shift has changed since the last
        // frame or sits at either end. The new shift is then saved.
        if (animDelay != scrollOffset || animDelay == 0 && scrollOffset == 0 || animDelay == frameCount && scrollOffset == frameCount) {
          for (int idx = 0; idx < itemCount; idx++) {
            if ((codes[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
              touchMenu.addDrawCommand(
                  cellGrid[idx][0],
                  cellGrid[idx][1] + scrollOffset,
                  cellGrid[idx][2],
                  cellGrid[idx][3],
                  53);
            } else {
              touchMenu.addDrawCommand(
                  cellGrid[idx][0] + BaseMetrics.baseWidth,
                  cellGrid[idx][1] + scrollOffset,
                  cellGrid[idx][2],
                  cellGrid[idx][3],
                  53);
            }
          }
        }
        animDelay = scrollOffset;
      }
    } else {
      animDelay = 0;
      scrollOffset = 0;
    }
    // Draws at most visibleRows rows from scrollTop, wrapping with the modulo. When itemCount is 0
    // the loop runs zero times, so there is no division by zero.
    for (int idx = 0; idx < (rowCount < visible ? rowCount : visible); idx++) {
      int row = (firstRow + idx) % rowCount;
      // The same shift applies to every row, since each entry holds its own position. For example,
      // scrollTop 2 with row heights 20 and 4 gives -48 + scrollOffset.
      int yPos = -(firstRow * (rowH1 + rowH2)) + scrollOffset;
      int pA;
      int pB;
      if (selected == row) {
        pA = row + rowCount;
        pB = row + (rowCount << 2);
      } else if ((codeVals[row] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
        pA = row + (rowCount << 1);
        pB = row + rowCount * 5;
      } else {
        pA = row + 0;
        pB = row + rowCount * 3;
      }
      drawActor(itemData[pA], 0, yPos);
      if (highlightIndex != row) {
        // The highlighted row keeps its background but has its label left out.
        drawEntryAt(codeVals[row] & 268435455, menuSel, itemData[pB], 0, yPos);
      }
    }
    int baseW = BaseMetrics.baseWidth;
    int baseH = BaseMetrics.baseHeight;
    int w1 = baseW;
    Graphics gfx2 = screenGraphics;
    int h1 = baseH;
    int w2 = w1;
    Graphics graphics2 = gfx2;
    setClipRect(gfx2, 0, 0, w2, h1, true);
  }

  /**
   * Even items get a travel of +300 and odd items -300, with a delay of 50 per item, so item 3
   * waits 150. Fields 14 to 16 of the background entries are the delay and x/y travel that
   * paintItems reads in its eased branch.
   */
  private static void layoutItems(int startVal, int stepVal) {
    short step = 0;
    for (int idx = 0; idx < itemCount; idx++) {
      int parity;
      int dir;
      if ((parity = idx % 2) % 2 == 0) {
        dir = 1;
      } else {
        dir = -1;
      }
      int count = itemCount;
      int slot0 = idx + 0;
      int slot3 = idx + itemCount * 3;
      itemData[slot0][15] = (short) (dir * 300);
      itemData[slot0][16] = 0;
      itemData[slot0][14] = step;
      itemData[slot3][13] = (short) (dir * 300);
      itemData[slot3][14] = 0;
      itemData[slot3][12] = step;
      int slot1 = idx + itemCount;
      int slot4 = idx + (itemCount << 2);
      itemData[slot1][15] = (short) (dir * 300);
      itemData[slot1][16] = 0;
      itemData[slot1][14] = step;
      itemData[slot4][13] = (short) (dir * 300);
      itemData[slot4][14] = 0;
      itemData[slot4][12] = step;
      int slot2 = idx + (itemCount << 1);
      int slot5 = idx + itemCount * 5;
      itemData[slot2][15] = (short) (dir * 300);
      itemData[slot2][16] = 0;
      itemData[slot2][14] = step;
      itemData[slot5][13] = (short) (dir * 300);
      itemData[slot5][14] = 0;
      itemData[slot5][12] = step;
      step += 50;
    }
  }

  private static void unloadSprites() {
    // Only indices 0, 2 and 4 are cleared and reloaded from "/6"; 1, 3 and 5 stay loaded.
    for (int idx = 0; idx < 6; idx++) {
      if (idx != 1 && idx != 1
          && idx != 3
          && idx != 5) {
        sprites[idx] = null;
        reloadWidget("/6", idx);
      }
    }
    sprites2 = null;
    // Requests a collection after dropping sprites2 so its memory can be reused before reloading.
    System.gc();
  }

  private static String getLabel(int id) {
    // Ids 1 to 3 give the three level labels for levelIndex and ids 5 and 6 give stage labels; any
    // other id returns null.
    switch (id) {
      case 1:
        return buildLevelLabel(levelIndex, 0);
      case 2:
        return buildLevelLabel(levelIndex, 1);
      case 3:
        return buildLevelLabel(levelIndex, 2);
      case 5:
        return stageLabel(1);
      case 6:
        return stageLabel(2);
    }
    return null;
  }

  private static int getElapsedSeconds() {
    // A tile value of 0 counts down deadlineMs. Otherwise the magnitude of player stat 47 is used,
    // so -2500 gives 2 seconds.
    switch (getTile2(levelIndex, 0)) {
      case 0:
        return deadlineMs / 1000;
      default:
        {
          int tmp;
          return Math.abs(tmp = GameEngine.player.stats[47]) / 1000;
        }
    }
  }

  public static void playEffect(int track) {
    int t = 0;
    int trackVal = track;
    if (track >= 0 && effectsEnabled) {
      // Slot 1 only chooses the effects flag as the gate; startTrack always plays on channel 0.
      startTrack(1, trackVal, false);
      return;
    }
  }

  private static void playSound(int id, boolean loop) {
    if (id < 0) {
      return;
    }
    if (musicEnabled) {
      int offs = id << 1;
      try {
        startTrack(0, id, loop);
        return;
      } catch (Exception err) {
        try {
          int frameVal = FrameTable.frameData[offs];
          String name = "/3";
          Sprite.playResource("/3", frameVal, true, 1);
          resetStream();
          return;
        } catch (Exception err2) {
          return;
        }
      }
    }
  }

  public static void playSfx(int slot, int id) {
    if (id >= 0 && effectsEnabled) {
      try {
        // Skips an id that matches either recorded track or is already playing on channel 1 or 2.
        // If this check throws, the error is printed and the track still starts.
        if (lastMusicTrack != -1 && lastMusicTrack == id || lastSfxTrack != -1 && lastSfxTrack == id
            || Sprite.isPlaying(1) && Sprite.getPlayingId(1) == id
            || Sprite.isPlaying(2) && Sprite.getPlayingId(2) == id) {
          return;
        }
      } catch (Exception err) {
        Exception err2 = err;
        err.printStackTrace();
      }
      startTrack(slot, id, false);
      return;
    }
  }

  public static void stopSound(int id) {
    // Stops only when music is on and channel 0 is playing a track id from 0 to 9.
    if (musicEnabled && isSoundReady()) {
      resetSound();
      return;
    }
  }

  public static void stopAll() {
    resetSound();
  }

  private static void resetSound() {
    // The 200 ms sleeps on either side block the calling thread for about 0.4 s around stopping
    // channel 0 and resetting all channels.
    if (effectsEnabled || musicEnabled) {
      try {
        Thread.sleep(200L);
      } catch (Exception err) {
      }
      Sprite.stop(0);
      Sprite.resetChannels();
      try {
        Thread.sleep(200L);
        return;
      } catch (Exception err) {
        return;
      }
    }
  }

  private static void setVolume(int id) {
    if (isSoundReady()) {
      Sprite.setVolume(0, 100);
    }
  }

  private static void startTrack(int slot, int trackId, boolean loop) {
    if (!effectsEnabled && slot >= 1) {
      return;
    }
    if (!musicEnabled && slot == 0) {
      return;
    }
    int frameVal;
    // FrameTable holds two values per track; the second, at 2·id+1, is both the value passed to
    // play and the priority, and a negative value means the track is never played.
    if ((frameVal = FrameTable.frameData[(trackId << 1) + 1]) < 0) {
      return;
    }
    // A new track plays over the current one only if its table value is lower. For example, with 3
    // playing, a track of value 5 is skipped and one of value 2 starts. A failed check is printed
    // and playback goes on.
    try {
      // A playing track of equal or higher priority is not interrupted.
      if (Sprite.isPlaying(0)
          && FrameTable.frameData[(trackId << 1) + 1]
              >= FrameTable.frameData[(currentTrack << 1) + 1]) {
        return;
      }
      if (Sprite.isPlaying(0) && trackId == Sprite.getPlayingId(0)) {
        return;
      }
    } catch (Exception err) {
      Exception err2 = err;
      err.printStackTrace();
    }
    try {
      Sprite.play(0, trackId, loop ? 0 : 1, 100, frameVal);
      // currentTrack changes only after play succeeds, so later priority checks compare against
      // the track that actually started.
      currentTrack = trackId;
      return;
    } catch (Exception err) {
      Exception err2 = err;
      err.printStackTrace();
      return;
    }
  }

  public static void resetPlayback() {
    frameCounter = 0;
    gameOver2 = false;
    pauseTime = 0;
    animFrame4 = 0;
  }

  private static void updateSoundState() {
    // Deferred music switch. State 0 waits for a positive scrollX, so track 0 never triggers. If a
    // track 0–9 is playing, it sets volume and waits in state 1; otherwise it goes straight to
    // state 2. State 2 stops the old music, plays the pending track and returns to state 0.
    switch (levelTimer) {
      case 0:
        if (scrollX > 0) {
          try {
            if (isSoundReady()) {
              bonusTimer = 0;
              levelTimer = 1;
              setVolume(100);
              break;
            }
            levelTimer = 2;
            return;
          } catch (Exception err) {
            return;
          }
        }
        break;
      case 1:
        // The wait ends at the first total above 1000 ms; with 50 ms frames that is the 21st
        // frame.
        if ((bonusTimer += frameDelta) > 1000) {
          levelTimer = 2;
          return;
        }
        break;
      case 2:
        stopSound(0);
        playSound(scrollX, backEnabled);
        clearPending();
        break;
      default:
        break;
    }
  }

  /**
   * scrollX -1 marks "nothing pending" for state 0 of updateSoundState.
   */
  public static void clearPending() {
    bonusTimer = 0;
    levelTimer = 0;
    scrollX = -1;
    backEnabled = false;
  }

  public static void setPending(int value, boolean flag) {
    scrollX = value;
    backEnabled = flag;
  }

  private static void updateAction() {
    actionTimer += frameDelta;
    // Track 1 plays once and restarts the one-second timer; track 5 loops. For any other value the
    // pending flag is simply cleared.
    if (actionPending) {
      if (pendingAction2 == 1) {
        if (gameMode != 15) {
          stopSound(0);
        }
        playSound(pendingAction2, false);
        actionTimer = 0;
      } else if (pendingAction2 == 5) {
        stopSound(0);
        playSound(pendingAction2, true);
      }
      actionPending = false;
    }
    // Once track 1 has run more than a second and channel 0 is idle, mode 15 queues track 1 again
    // so it repeats. Other modes queue -1, which only clears the flag on the next call.
    if (pendingAction2 == 1 && actionTimer > 1000 && !Sprite.isPlaying(0)) {
      if (gameMode == 15) {
        pendingAction2 = 1;
      } else {
        pendingAction2 = -1;
      }
      actionPending = true;
    }
  }

  private static boolean isMenuScreen() {
    if (gameMode != 6
        && gameMode != 21
        && gameMode != 27
        && gameMode != 32
        && gameMode != 33
        && gameMode != 25
        && gameMode != 15
        && gameMode != 31) {
      return false;
    }
    return true;
  }

  private static boolean isSoundReady() {
    try {
      // A track counts as ready only while channel 0 is playing an id from 0 to 9; any exception
      // counts as not ready.
      if (!Sprite.isPlaying(0) || Sprite.getPlayingId(0) < 0 || Sprite.getPlayingId(0) > 9) {
        return false;
      }
      return true;
    } catch (Exception err) {
      return false;
    }
  }

  private static void paintHud() {
    // Only modes 11, 12, 19, 26, 28, 29 and 34 draw the game scene and HUD; every other mode only
    // paints the Sprite screen.
    if ((gameMode != 11
            && gameMode != 12
            && gameMode != 19
            && gameMode != 28
            && gameMode != 26
            && gameMode != 29
            && gameMode != 34
        ? 1
        : 0)
        != 0) {
      Graphics gfx;
      Sprite.paintScreen(gfx = screenGraphics, 0, 0, 0);
      return;
    }
    int w = screenWidth;
    int h = screenHeight;
    Graphics gfx;
    setClipRect(gfx = screenGraphics, 0, 0, w, h, true);
    GameEngine.renderAll();
    drawHud();
    highestPressedBitHolder();
    if (timeLeftMs > 0 && !pauseRequested && !GameEngine.timerHidden) {
      // Converts milliseconds to minutes and seconds, so 125000 shows 2:05; the digits are drawn
      // with palette 0, and the old palette is restored afterwards.
      int mins = timeLeftMs / 1000 / 60;
      int secs = timeLeftMs / 1000 % 60;
      int savedState = layers[100].getPalette();
      layers[100].setPalette(0);
      Sprite2 sp = layers[100];
      Graphics gfxA = screenGraphics;
      Sprite2 sp1 = sp;
      sp.drawNumber(gfxA, mins, 10, 2, 195, 193, 10, true);
      Sprite2 sp2 = layers[100];
      Graphics gfxB = screenGraphics;
      String colon = ": ";
      Graphics graphics = gfxB;
      Sprite2 sp3 = sp2;
      Sprite2.charSpacing = -1;
      sp3.drawText(graphics, colon, 200, 193, 3, true);
      Sprite2.charSpacing = -1;
      Sprite2 sp4 = layers[100];
      Graphics gfxC = screenGraphics;
      Sprite2 sp5 = sp4;
      sp4.drawNumber(gfxC, secs, 10, 2, 205, 193, 6, true);
      layers[100].setPalette(savedState);
    }
    if (PlayerInfo.status == 0) {
      archive.setAnimation(12, -1);
      Sprite arch = archive;
      int jv = PanelOffsets.badgeX;
      Sprite lk = arch;
      arch.x = jv;
      lk.y = 0;
      archive.draw();
    }
    if (debugOverlay) {
      // Black box with the player position and zoom in red (0xFF0000), drawn only when
      // debugOverlay is set.
      screenGraphics.setColor(0);
      fillRect(screenGraphics, 0, 30, 60, 30);
      screenGraphics.setColor(16711680);
      String info =
          new StringBuffer()
              .append(GameEngine.player.posX)
              .append(",")
              .append(GameEngine.player.posY)
              .toString();
      int x1 = 20;
      int y1 = 30;
      int z1 = 0;
      String infoStr = info;
      try {
        screenGraphics.drawString(infoStr, 0, 30, 20);
      } catch (Exception err) {
      }
      screenGraphics.drawString(
          new StringBuffer().append("zoom:").append(GameEngine.player.getZoom()).toString(), 0, 50, 20);
    }
    drawBox();
  }

  private static void updateEntities() {
    GameEngine next;
    for (GameEngine ent = GameEngine.lists[0]; ent != null; ent = next) {
      // next is read before setState so the walk continues from the saved link.
      next = ent.next;
      // Sends kind -4 entities in state 4 or 20, and all kind -17 entities, to state 11.
      if (ent.kind == -4 && (ent.state == 4 || ent.state == 20) || ent.kind == -17) {
        ent.setState(11, -1, -1);
      }
    }
  }

  public static void handleRotation(int angle) {
    int keyVal;
    // -1 means no key is pressed; otherwise the key is recorded even if the angle does not accept
    // it.
    if ((keyVal = highestPressedBit()) == -1) {
      return;
    }
    GameCanvas.lastKey = keyVal;
    int lk1 = GameCanvas.lastKey;
    int ang = angle;
    int flag;
    // Each right angle accepts two key codes, and any other angle accepts none; a match starts the
    // tap window.
    switch (angle) {
      case 0:
        flag = lk1 != 12 && lk1 != 4 ? 0 : 1;
        break;
      case 90:
        flag = lk1 != 14 && lk1 != 2 ? 0 : 1;
        break;
      case 180:
        flag = lk1 != 10 && lk1 != 3 ? 0 : 1;
        break;
      case 270:
        flag = lk1 != 8 && lk1 != 1 ? 0 : 1;
        break;
      default:
        flag = 0;
        break;
    }
    if (flag != 0) {
      GameCanvas.keyTimer = 0;
    }
  }

  public static void handleSoftKey(boolean left) {
    int keyVal;
    if ((keyVal = highestPressedBit()) == -1) {
      return;
    }
    GameCanvas.lastKey = keyVal;
    boolean isLeft = left;
    int k = keyVal;
    // The left soft key accepts codes 1, 3, 4, 7–10 and 12; the right accepts 1–4, 7–10 and 12–15.
    if ((isLeft
            ? k >= 1 && k <= 4 && k != 2 || k >= 7 && k <= 12 && k != 11 ? 1 : 0
            : k >= 1 && k <= 4 || k >= 7 && k <= 15 && k != 11 ? 1 : 0)
        != 0) {
      GameCanvas.keyTimer = 0;
    }
  }

  public static boolean checkKeyRelease() {
    int keyVal;
    if ((keyVal = highestPressedBit()) == -1) {
      return false;
    }
    // Reports a tap only for the recorded key released within 500 ms. Both paths reset lastKey and
    // keyTimer to -1, so each press is reported at most once.
    if (GameCanvas.lastKey != -1 && GameCanvas.lastKey == keyVal && GameCanvas.keyTimer >= 0 && GameCanvas.keyTimer < 500) {
      GameCanvas.lastKey = -1;
      GameCanvas.keyTimer = -1;
      return true;
    } else {
      GameCanvas.lastKey = -1;
      GameCanvas.keyTimer = -1;
      return false;
    }
  }
}
