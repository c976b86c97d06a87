import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Holds shared game state as static fields, plus the menu, load and start screen handlers and the
 * timed script player.
 */
public final class GameState extends MathUtil implements Updatable, MenuLayout, HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable {
   public static final int[] emptyArray = null;
   public static final int[] levelMenuItems = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
   static byte[][] tileTable = new byte[][]{{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14}, {15, 0, 18}, {15, 0, 18}};
   public static int[] activeItemTable;
   public static int menuMode;
   public static int pageCount;
   public static SpriteFrames currentLevel;
   public static int mapWidth;
   public static int mapHeight;
   public static int currentTrack;
   public static int bonusCount;
   public static int bonusCount2;
   public static Player bgmPlayer;
   static ByteArrayInputStream[] soundStreams;
   public static int[] frameCounts;
   public static int[] cursorSlots;
   public static int countdown;
   public static int cursorIndex;
   public static int focusIndex;
   public static boolean soundOn;
   public static boolean actionPending;
   public static int actionCode;
   public static String statusText;
   public static int actionArg;
   public static boolean active;
   public static byte[] levelStars;
   public static boolean soundOn2;
   public static boolean vibrateOn;
   public static final int listHeight;
   public static int backX;
   public static int backY;
   public static int backWidth;
   public static int backHeight;
   public static Graphics screenGraphics;
   public static int bgColor;
   public static boolean blackout;
   static int frameNum;
   public static boolean paused2;
   public static int hintCount;
   public static int cameraX;
   public static int cameraY;
   public static int frameTicks;
   public static int cursorX;
   public static int cursorY;
   static boolean loading;
   static Actor player;
   public static boolean firstVisit;
   boolean needsClear;
   static boolean exitRequested;
   public static Animator gameMap;
   public static int targetRow;
   public static int targetCol;
   public static int targetId;
   public static int targetType;
   public static boolean menuOpen;
   public static byte[][][] scriptData;
   public static short[] scriptIds;
   public static short[] scriptTimers;
   public static int[][] scriptPositions;
   public static boolean scriptsStopped;
   public static boolean exitRequested2;
   public static int pendingScript;
   public static boolean hasProgress;
   static boolean hasSaved;
   static boolean clearEvents;
   public static int stepIndex;
   public static boolean keyMatched;
   public static final int[] keyCodes;
   public static int fadeTarget;
   public static boolean muted;
   public static boolean bonusPending;
   public static SpriteFrames[] sprites2;
   public static SpriteFrames fadePanel;
   public static String currentText;
   public static int barWidthUnits;
   public static short[] textWidths;
   public static boolean dirty;

   private void handleMenuEvent(int event) {
      if (event == 0) {
         if (bonusPending) {
            setSelection(0, -1, false);
         } else {
            setSelection(0, 2, false);
         }

         barWidthUnits = 0;
         dirty = true;
      }

      if (event == 1) {
         int key;
         // Keys 18, 5 and 11 all confirm and switch to the level menu.
         if ((key = getPressedKey()) == 18 || key == 5 || key == 11) {
            focusIndex = 1;
            menuMode = 20;
            activeItemTable = levelMenuItems;
            dirty = true;
            firstVisit = true;
            saveState();
            bonusPending = false;
            showInfo(20);
         }

         // Key 19 goes back, but is ignored while a bonus is pending.
         if (key == 19) {
            if (bonusPending) {
               return;
            }

            focusIndex = 4;
            menuMode = 10;
            dirty = true;
            showInfo(18);
         }

         // This runs on every input event, whether or not a key above matched.
         handleMenuAction(true);
      }

      // Only redraws when something marked the screen dirty.
      if (event == 2 && dirty) {
         setSoundState(graphics, -1);
         drawTitle(38 + currentTrack);
         drawSelectionLabels();
      }

      if (event == 3) {
         cursorSlots[4] = cursorIndex;
      }

      if (event == 4) {
         muted = false;
      }

      if (event == 5) {
         muted = true;
      }

   }

   private static void drawSelectionLabels() {
      sprites2[75].drawString(graphics, getText(rowValues[currentTrack]).toUpperCase(), centerX, 55, 3);

      for(int row = 0; row < 3; ++row) {
         // Rows are 60 pixels apart, starting at y 100: 100, 160 and 220.
         int offsetY = row * 60;
         currentText = getMenuLabel(currentTrack, row).toUpperCase();
         textWidths = sprites2[75].wrapText(currentText, screenWidth - 35, 0);
         sprites2[75].drawWrappedText(graphics, currentText, textWidths, 30, 100 + offsetY, 0, -1, 4);
         if (isSlotFlag(currentTrack, row)) {
            sprites2[2].drawFrame(graphics, 12, 12, 100 + offsetY, 0);
         } else {
            sprites2[2].drawFrame(graphics, 13, 12, 100 + offsetY, 0);
         }
      }

   }

   private static void setTarget(int row, int col, int type) {
      targetRow = row;
      targetCol = col;
      // Types 0 to 9 map to targetId type + 6. Only types 5 and 8 set targetType, so the others
      // keep the previous value.
      switch(type) {
      case 0:
         targetId = 6;
         break;
      case 1:
         targetId = 7;
         break;
      case 2:
         targetId = 8;
         break;
      case 3:
         targetId = 9;
         break;
      case 4:
         targetId = 10;
         break;
      case 5:
         targetId = 11;
         targetType = 5;
         break;
      case 6:
         targetId = 12;
         break;
      case 7:
         targetId = 13;
         break;
      case 8:
         targetId = 14;
         targetType = 2;
         break;
      case 9:
         targetId = 15;
         break;
      // An unknown type clears the target and opens no menu.
      default:
         clearTarget();
         targetType = -1;
         return;
      }

      openTargetMenu();
   }

   private static void openTargetMenu() {
      menuOpen = true;
      pendingScript = -1;
      // The animator is created on first use and shared with showMenuAt.
      if (gameMap == null) {
         gameMap = new Animator();
         gameMap.setSprites(sprites2[8]);
      }

      gameMap.setPosition(centerX, centerY);
      gameMap.setAnimation(targetType, -1);
   }

   private static void clearTarget() {
      menuOpen = false;
      targetRow = -1;
      targetCol = -1;
      targetId = -1;
      targetType = -1;
   }

   private static void confirmTarget() {
      if (menuOpen) {
         // Confirming uses the column id. Reaching the target in checkTargetReached uses the row
         // id.
         pendingScript = findScriptIndex(targetCol);
         clearTarget();
         showInfo(8);
      }

   }

   private static void updateMenuCursor() {
      gameMap.update();
      gameMap.render(renderTarget);
      if (gameMap.isFinished()) {
         clearTarget();
      }

   }

   private static void checkTargetReached() {
      // Target 14 also accepts key 2, by switching the awaited key to 2.
      if (targetId == 14 && isKeyPressed(2)) {
         targetId = 2;
      }

      // The pendingScript guard makes this fire only once per target.
      if (isKeyPressed(targetId) && pendingScript == -1) {
         pendingScript = findScriptIndex(targetRow);
         gameMap.setAnimation(gameMap.currentAnimation + 1, 1);
         showInfo(9);
      }

   }

   public static void showMenuAt(int animation, int x, int y) {
      if (gameMap == null) {
         gameMap = new Animator();
         gameMap.setSprites(sprites2[8]);
      }

      // The animation is only reset when it changes, so calling this every frame does not restart
      // it.
      if (gameMap.currentAnimation != animation) {
         gameMap.setAnimation(animation, -1);
      }

      gameMap.setPosition(x, y);
      gameMap.update();
      gameMap.render(renderTarget);
   }

   private void handleLoadEvent(int event) {
      if (event == 0) {
         setSelection(0, -3, false);
         showPrompt(10, 0, false);
         soundOn = true;
         active = true;
         barWidthUnits = 0;
         this.needsClear = true;
      }

      if (event == 1) {
         if (actionPending) {
            actionPending = false;
            // Action 10 turns sound and vibration on together only when its argument is 1. Any
            // other argument turns both off.
            if (actionCode == 10) {
               if (actionArg == 1) {
                  soundOn2 = true;
                  vibrateOn = true;
               } else {
                  soundOn2 = false;
                  vibrateOn = false;
               }
            }
         }

         // This is queued on every input event, after any pending action has been applied.
         queueState(5);
      }

      // Only repaints when it was just entered or a full repaint is needed.
      if (event == 2 && (this.needsClear || repaintAll)) {
         fadePanel.selectPalette(1);
         fadePanel.drawFrame(graphics, 0, screenWidth / 2, screenHeight / 2, 0);
         this.needsClear = false;
      }

      if (event == 4) {
         dirty = true;
      }

   }

   private static void handleStartEvent(int event) {
      if (event == 0) {
         resetFrame();
         setSelection(-1, -1, false);
         ResourceLoader.showMessage(getText(18), 0);
         exitRequested = true;
         applySlotLinks(0);
         currentLevel = null;
      }

      if (event == 1) {
         int key = getPressedKey();
         int stage = 0;
         // Each stage has two or three keys. Any other key leaves stage 0.
         switch(key) {
         case 1:
         case 8:
            stage = 21;
            break;
         case 2:
         case 14:
            stage = 32;
            break;
         case 3:
         case 10:
            stage = 23;
            break;
         case 4:
         case 12:
            stage = 24;
            break;
         case 5:
         case 11:
         case 18:
            stage = 25;
            break;
         case 19:
            stage = 26;
            break;
         default:
            break;
         }

         // Loading is retried on each input event until loadStage reports success. Only then does
         // the state advance.
         if (ResourceLoader.loadStage(stage)) {
            loadResource("/7");
            SpriteFrames.preload(0, 30);
            currentLevel = createSpriteSimple(1, 3, false, false, false);
            currentLevel.setFrame(0);
            resetTimer();
            queueState(6);
         }
      }

      if (event == 2) {
         ResourceLoader.draw(graphics);
      }

   }

   public static void requestReset() {
      hasProgress = true;
   }

   // Splits the packed script data into one block per track. Each block gets two extra
   // bytes holding the offset of its first frame, so the track can be rewound later.
   private static void loadScripts(byte[] data) {
      if (data == null) {
         return;
      }

      int pos = 0;
      // The script count is a single byte. Each script then has a 16-bit id, a track-count byte
      // and two bytes that are skipped.
      short count = (short)data[pos++];
      scriptData = new byte[count][][];
      scriptIds = new short[count];
      scriptPositions = new int[count][];

      for(int script = 0; script < count; ++script) {
         // 16-bit values are little-endian, low byte first. For example, bytes 0x34, 0x12 give
         // 0x1234.
         scriptIds[script] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         pos += 2;
         byte trackCount = data[pos++];
         pos += 2;
         scriptData[script] = new byte[trackCount][];
         scriptPositions[script] = new int[trackCount];

         for(int track = 0; track < trackCount; ++track) {
            // The copied block starts at the track header, so the track type stays at index 0,
            // where updateScripts reads it as data[0].
            int start = pos;
            byte type = data[pos++];
            ++pos;
            // Types 2 and 3 carry a 16-bit object id at block offsets 2 and 3, so the header is
            // two bytes longer.
            switch(type) {
            case 2:
               pos += 2;
               break;
            case 3:
               pos += 2;
               break;
            default:
               break;
            }

            short frameCount = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            int bodyStart = pos;

            // Each frame is a 16-bit tick time, a command-count byte, then the commands. This walk
            // only measures the block, so its argument sizes must match those read in
            // updateScripts, or every later track is cut at the wrong place.
            for(int frame = 0; frame < frameCount; ++frame) {
               pos += 2;
               byte commandCount = data[pos++];

               for(int command = 0; command < commandCount; ++command) {
                  byte op;
                  // Bytes are signed, so only 100..127 take the lookupOpcode branch. Byte values
                  // 128 and up read as negative and count as taking no arguments.
                  if ((op = data[pos++]) >= 100) {
                     pos += lookupOpcode(op);
                  } else {
                     switch(op) {
                     case 11:
                     case 12:
                     case 21:
                     case 31:
                     case 41:
                        pos += 2;
                        pos += 2;
                        break;
                     case 22:
                        pos += 2;
                        break;
                     case 23:
                     case 24:
                     case 43:
                     case 44:
                        pos += 4;
                        break;
                     case 25:
                        pos += 2;
                        break;
                     case 32:
                     case 42:
                        ++pos;
                        break;
                     case 34:
                     case 35:
                     case 36:
                        // This is the linked id plus one to three 16-bit arguments. Op 34 gives
                        // (0+1)<<1 + 2 = 4 bytes, and op 36 gives (2+1)<<1 + 2 = 8.
                        pos += ((op - 34) % 3 + 1 << 1) + 2;
                        break;
                     case 37:
                     case 38:
                     case 39:
                        pos += (op - 34) % 3 + 1 << 1;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }

            int length = pos - start;
            // Two extra bytes hold the first-frame offset, little-endian. An offset of 300 is
            // stored as 44, 1.
            scriptData[script][track] = new byte[length + 2];
            scriptPositions[script][track] = bodyStart - start;
            System.arraycopy(data, start, scriptData[script][track], 0, length);
            scriptData[script][track][length] = (byte)(scriptPositions[script][track] & 255);
            scriptData[script][track][length + 1] = (byte)(scriptPositions[script][track] >> 8 & 255);
         }
      }

      // Timers are created after parsing. -1 means idle, -2 means finished, and 0 or more is the
      // running tick count.
      scriptTimers = new short[count];
      resetScripts();
   }

   private static void resetScripts() {
      scriptsStopped = false;
      pendingScript = -1;
      int index;
      if (scriptTimers != null) {
         for(index = 0; index < scriptTimers.length; ++index) {
            scriptTimers[index] = -1;
         }
      }

      if (scriptIds != null) {
         for(index = 0; index < scriptIds.length; ++index) {
            for(int track = 0; track < scriptData[index].length; ++track) {
               scriptPositions[index][track] = (scriptData[index][track][scriptData[index][track].length - 2] & 255) + ((scriptData[index][track][scriptData[index][track].length - 1] << 8) & 255);
            }
         }
      }

   }

   private static void resetScript(int index) {
      scriptTimers[index] = -1;

      for(int track = 0; track < scriptData[index].length; ++track) {
         scriptPositions[index][track] = (scriptData[index][track][scriptData[index][track].length - 2] & 255) + ((scriptData[index][track][scriptData[index][track].length - 1] << 8) & 255);
      }

   }

   private static void clearScripts() {
      scriptData = (byte[][][])null;
      scriptIds = null;
      scriptTimers = null;
      scriptPositions = (int[][])null;
   }

   public static void startScript(int index) {
      runScript(index, true, true, true);
   }

   public static void runScript(int index, boolean allowSkip, boolean fadeIn, boolean keepPositions) {
      // A negative index, such as the -1 from findScriptIndex when an id is absent, does nothing.
      if (index >= 0) {
         hasSaved = allowSkip;
         clearEvents = keepPositions;
         // hasProgress is set by requestReset. The player's motion is zeroed before the script
         // takes over.
         if (hasProgress) {
            player.speedX = 0;
            player.velocityX = 0;
            player.speedY = 0;
            player.velocityY = 0;
         }

         if (allowSkip || fadeIn) {
            fadeTarget = 50;
         }

         scriptTimers[index] = 0;
         // When a different script was queued, -2 cancels it, because only values of 0 or more get
         // chained when a script finishes.
         if (pendingScript >= 0 && index != pendingScript) {
            pendingScript = -2;
         }

         // hasSaved also makes key 19 end the script early in updateScripts.
         if (hasSaved) {
            setSelection(-2, 5, false);
         } else {
            setSelection(-2, -1, false);
         }

         paused2 = false;
      }
   }

   private static void finishScript(int index) {
      boolean allDone = true;
      // -2 is kept apart from the idle -1, but both are below 0, so neither counts as running.
      scriptTimers[index] = -2;

      for(int other = 0; other < scriptTimers.length; ++other) {
         if (scriptTimers[other] >= 0) {
            allDone = false;
         }
      }

      // The fade target drops to 0 only when no other script is still running.
      if (allDone) {
         fadeTarget = 0;
         resetRedrawFlags();
      }

      clearActors();
      // When keepPositions was passed, the tracks stay at their end and are not reset here.
      if (!clearEvents) {
         resetScript(index);
      }

      setSelection(-2, -1, false);
      blackout = false;
      screenGraphics = null;
      resetRedrawFlags();
   }

   /**
    * Returns -1 when no script has this id. scriptIds must already be loaded.
    */
   public static int findScriptIndex(int id) {
      for(int index = 0; index < scriptIds.length; ++index) {
         if (scriptIds[index] == id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * This also clears hasProgress whenever it returns false.
    */
   public static boolean hasActiveScripts() {
      if (scriptsStopped) {
         hasProgress = false;
         return false;
      } else {
         if (scriptTimers != null) {
            for(int index = 0; index < scriptTimers.length; ++index) {
               if (scriptTimers[index] >= 0) {
                  return true;
               }
            }
         }

         hasProgress = false;
         return false;
      }
   }

   // Advances every running script by one tick and applies the commands of each track.
   private static void updateScripts() {
      if (scriptsStopped) {
         return;
      }

      cursorX = 0;
      cursorY = 0;
      Actor linked = null;
      // Key 19 ends the script only when skipping was allowed. Otherwise buffered keys are dropped
      // unless key 18 is held or pressed, or a target menu is open.
      if (hasSaved && isKeyPressed(19)) {
         exitRequested2 = true;
         clearKeys();
      } else if (getHeldKey() != 18 && getPressedKey() != 18 && !menuOpen) {
         clearKeys();
      }

      for(int script = 0; script < scriptIds.length; ++script) {
         if (scriptTimers[script] >= 0) {
            boolean finished = true;
            byte[][] tracks = scriptData[script];
            // Post-increment, so time is this tick's count: 0 on the first tick after runScript.
            short time = scriptTimers[script]++;

            for(int track = 0; track < tracks.length; ++track) {
               Actor actor = null;
               byte[] data = tracks[track];
               // A track is done once its position reaches the two trailing offset bytes.
               if (scriptPositions[script][track] >= data.length - 2) {
                  removeActor(track);
               } else {
                  byte type;
                  switch(type = data[0]) {
                  case 0:
                     // stepIndex 0 never matches, so keyMatched stays as it is until a step above
                     // 0 is active.
                     if (stepIndex > 0 && getHeldKey() == keyCodes[stepIndex] && !keyMatched) {
                        keyMatched = true;
                     }
                     break;
                  case 2:
                     // When the sprite is missing, the track is skipped for this tick. It then
                     // neither advances nor keeps the script from finishing.
                     if ((actor = SpriteUpdater.getSprite((data[2] & 255) + ((data[3] & 255) << 8))) == null) {
                        continue;
                     }
                     break;
                  case 3: {
                     short objectId = (short)((data[2] & 255) + ((data[3] & 255) << 8));
                     // The lookup key packs the object id into bits 16 and up, the script into
                     // bits 8 to 15 and the track into bits 0 to 7. Object 5, script 2, track 3
                     // gives 327680 + 512 + 3 = 328195.
                     if ((actor = findActor((objectId << 16) + (script << 8) + track)) == null) {
                        continue;
                     }
                     break;
                  }
                  default:
                     break;
                  }

                  if (actor != null) {
                     actor.setActive(true);
                     actor.setScale(65536);
                     registerActor(actor, track);
                  }

                  int pos = scriptPositions[script][track];
                  int targetX = 0;
                  int targetY = 0;
                  short targetCounter = 0;
                  short moveEnd = -1;
                  short counterEnd = -1;
                  // Only the frame at the track's current position is read. It is held until time
                  // reaches its frameTime.
                  short frameTime = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                  pos += 2;
                  byte commandCount = data[pos++];

                  for(int command = 0; command < commandCount; ++command) {
                     byte op;
                     if ((op = data[pos++]) >= 100) {
                        pos += runExtendedCommand(op, data, pos, time, frameTime, actor);
                     } else {
                        switch(op) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                           short valueX = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                           pos += 2;
                           short valueY = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                           pos += 2;
                           // While the frame's time is not yet past, its values become the move
                           // target, and moveEnd marks the tick it must be reached by.
                           if (time <= frameTime) {
                              targetX = valueX;
                              targetY = valueY;
                              if (op == 21) {
                                 // For op 21, a negative coordinate keeps the actor's current
                                 // value on that axis.
                                 if (valueX < 0) {
                                    targetX = actor.posX;
                                 }

                                 if (valueY < 0) {
                                    targetY = actor.posY;
                                 }
                              }

                              // Op 12 gives a point to centre on, so the inner view's centre is
                              // subtracted.
                              if (op == 12) {
                                 targetX -= innerCenterX;
                                 targetY -= innerCenterY;
                              }

                              // Camera targets are clamped to the map. With mapWidth 480 and
                              // innerWidth 240, x stays in 0..240.
                              if (op == 11 || op == 12) {
                                 if (targetX < 0) {
                                    targetX = 0;
                                 } else if (targetX > mapWidth - innerWidth) {
                                    targetX = mapWidth - innerWidth;
                                 }

                                 if (targetY < 0) {
                                    targetY = 0;
                                 } else if (targetY > mapHeight - innerHeight) {
                                    targetY = mapHeight - innerHeight;
                                 }
                              }

                              moveEnd = frameTime;
                           }

                           // A type 3 actor whose frame sits at tick 0 is placed at once, on the
                           // first tick.
                           if (type == 3 && time == 0 && frameTime == 0) {
                              actor.setPosition(valueX, valueY);
                              actor.syncPosition();
                           }
                           continue;
                        }
                        case 22:
                        case 32:
                        case 42:
                           // These take effect only once the frame's time is reached.
                           if (frameTime <= time) {
                              int value = data[pos];
                              if (op == 22) {
                                 value = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                              }

                              // A negative value is shifted up by 256, so a byte of -1 gives frame
                              // 255.
                              if (value < 0) {
                                 value += 256;
                              }

                              actor.setFrame(value);
                           }

                           if (op == 22) {
                              pos += 2;
                              continue;
                           }

                           ++pos;
                           continue;
                        case 23:
                        case 43:
                           if (frameTime <= time) {
                              // The 32-bit argument is little-endian.
                              actor.setScale((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
                           }

                           pos += 4;
                           continue;
                        case 24:
                        case 44:
                           if (frameTime <= time) {
                              actor.setRotation((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
                           }

                           pos += 4;
                           continue;
                        case 25: {
                           short value = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                           pos += 2;
                           if (time <= frameTime) {
                              targetCounter = value;
                              counterEnd = frameTime;
                           }
                           continue;
                        }
                        case 34:
                        case 35:
                        case 36: {
                           // This reads the linked sprite id, then falls through to the shared
                           // argument parsing below.
                           int linkedId = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                           pos += 2;
                           linked = SpriteUpdater.getSprite(linkedId);
                           break;
                        }
                        case 37:
                        case 38:
                        case 39:
                           break;
                        default:
                           continue;
                        }

                        // Commands 34-39 carry one to three 16-bit arguments.
                        int argCount = (op - 34) % 3 + 1;
                        int second = -1;
                        int first = -1;
                        if (argCount >= 1) {
                           first = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                           pos += 2;
                        }

                        if (argCount >= 2) {
                           second = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                           pos += 2;
                        }

                        // The third argument is consumed but not used.
                        if (argCount >= 3) {
                           pos += 2;
                        }

                        // When a linked id was read for this command, the arguments are skipped
                        // over and not applied, and the link is cleared. Otherwise they are
                        // applied only on the exact tick.
                        if (linked != null) {
                           linked = null;
                        } else if (frameTime == time) {
                           applyCommand(first, second, argCount);
                        }
                     }
                  }

                  // Both branches mean frameTime <= time. Until then the same frame is read again
                  // on the next tick.
                  if (frameTime == time) {
                     scriptPositions[script][track] = pos;
                  } else if (frameTime < time) {
                     scriptPositions[script][track] = pos;
                  }

                  if (scriptPositions[script][track] < data.length - 2) {
                     finished = false;
                  }

                  if (moveEnd >= 0) {
                     if (type == 1) {
                        // Each tick moves by the remaining distance divided by the ticks left,
                        // plus one. For a target of 100, a camera at 40, moveEnd 5 and time 2,
                        // that is 60 / 4 = 15. At time == moveEnd the divisor is 1, so the target
                        // is reached exactly. The divisor is always at least 1, since moveEnd is
                        // only set while time <= frameTime.
                        cursorX = (targetX - cameraX) / (moveEnd - time + 1);
                        cameraX += cursorX;
                        cursorY = (targetY - cameraY) / (moveEnd - time + 1);
                        cameraY += cursorY;
                        setMoveState(cameraX, cameraY, 0, 3, 2);
                     } else if (actor != null) {
                        actor.setPosition(actor.posX + (targetX - actor.posX) / (moveEnd - time + 1), actor.posY + (targetY - actor.posY) / (moveEnd - time + 1));
                     }
                  }

                  if (counterEnd >= 0 && actor != null) {
                     // The counter eases toward its target the same way as movement.
                     actor.setCounterOverride(actor.getCounterOverride() + (targetCounter - actor.getCounterOverride()) / (counterEnd - time + 1));
                  }
               }
            }

            if (finished) {
               finishScript(script);
               // A queued script is chained only when no skip was requested.
               if (pendingScript >= 0 && !exitRequested2) {
                  startScript(pendingScript);
                  pendingScript = -1;
                  byte[][] rewound = scriptData[script];

                  for(int track = 0; track < rewound.length; ++track) {
                     byte[] block = rewound[track];
                     scriptPositions[script][track] = (block[block.length - 2] & 255) + ((block[block.length - 1] << 8) & 255);
                  }
               }
            }
         }
      }

   }
}
