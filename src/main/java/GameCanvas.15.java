/*
 * Holds the game's shared state in static fields and drives it from one canvas. The constructor
 * builds the key tables, starts the sprite system and records the start time. handleStateEvent and
 * handleDialogEvent react to integer event codes: 0 sets up, 1 updates on input, 2 paints, and 4
 * and 5 are the numbers that showNotify and hideNotify pass to setPhase. A dialog is loaded by
 * loadDialogLines, then stepped and drawn by handleDialogEvent. startLevel and restoreGame build a
 * level, fresh or from saved bytes, and registerActor and sortAndReleaseActors collect actors and
 * release them in depth order.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameConstants, UiConstants {
   public static Platform device;
   private static int[][] levelTables;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static int levelIndex;
   public static int lastGameMode;
   public static int gameMode;
   private static int pendingGameMode;
   public static boolean gameModeChanged;
   private static boolean firstUpdate;
   public static int animFrame3;
   private static int modeTimer;
   private static byte[] levelData;
   private static boolean loading;
   private static int[] levelScores;
   private static byte[] collisionMapB;
   private static int[] itemCounts;
   private static byte[] levelFlags;
   private static String statusText;
   public static int[] settingsValues;
   public static byte[] startFrames;
   private static byte[] unlockedLevels;
   public static int mode;
   private static boolean soundPaused;
   private static boolean hudVisible;
   private static boolean sceneReady;
   public static byte[] cacheBytes;
   /**
    * Read cursor into cacheBytes; restoreGame starts it at 26 and advances it by the width of each
    * value it reads.
    */
   private static int saveOffset;
   /**
    * Per-entity save stream; restoreGame reads it from saveOffset onward.
    */
   private static short[][][] animationData;
   private static short[][] frameData;
   private static boolean dirtyBottom;
   private static boolean actionPending;
   static int x;
   static int y;
   private static short[][] collisionShapes;
   private static boolean levelComplete;
   public static int cursorIndexA;
   private static int[] palette;
   private static boolean gameOver;
   private static boolean confirmExit;
   public static int heldBits;
   public static int coins2;
   public static int keys;
   public static int ammo;
   public static int hudX;
   private static boolean suspended;
   /**
    * Sprite sheets by slot; the dialog code uses 9 for frames and arrows, 24 for the box and 100
    * for the font.
    */
   public static Sprite2[] layers;
   private static boolean needsRedraw;
   private static boolean resumeRequested;
   private static int exitState;
   public static boolean dirty4;
   private static Sprite dialogBox;
   private static int[] speakerNameIds;
   /**
    * Text of each loaded dialog line, filled by loadDialogLines in parallel with dialogStarts
    * (speaker) and dialogEnds (style).
    */
   private static String[] assetNames;
   private static int[] dialogStarts;
   private static int[] dialogEnds;
   /**
    * Only element 0 is read: the first visible wrapped line of the current dialog text, always 0
    * or a multiple of 3.
    */
   private static int[] choiceX;
   /**
    * Only element 0 is read: how many pixel rows of the current three-line window are revealed.
    */
   private static int[] choiceY;
   private static int dialogIndex;
   private static int dialogCount;
   private static boolean dialogActive;
   /**
    * Count of actors in the actors array, not a page number; registerActor raises it and
    * sortAndReleaseActors sets it back to 0.
    */
   private static int dialogPage;
   private static GameEngine[] actors;
   public static int animFrame;
   public static boolean npcTalking;
   private static byte[][] resourceBlocks;
   public static Graphics screenGraphics = null;
   static int lastKeyCode;
   private static boolean forceRedraw;
   private static Display display;
   private static boolean running;
   private static MIDlet midlet;
   private long startTime;
   static int frameDelta;
   private static long lastTickTime;
   static GameCanvas instance;
   private static Hashtable keypadMap;
   private static Hashtable arrowKeyMap;

   /**
    * Each event code is checked on its own in turn, so exactly one branch runs per call.
    */
   private static void handleStateEvent(int event) {
      if (event == 0) {
         setPendingAction(-1, -1, false);
         stopSound(0);
         needsRedraw = true;
         if (resumeRequested) {
            resumeRequested = false;
            // A resumed message box is put back as it was rather than replaced by string 52.
            MessageBox.restore();
         } else {
            MessageBox.show(getString2(52), 0);
         }
      }

      if (event == 1) {
         // The switch below folds pairs of input bits into one code for MessageBox.handleKey. Each
         // pair is a keypadMap bit and the bit given to the same key code in the mapKey calls. For
         // example, key 50 maps to bit 1 and is passed with 8 to mapKey, so bits 1 and 8 both give
         // 21. Bits with no case give 0.
         int heldBit = highestHeldBit();
         int soundbyte = 0;
         switch (heldBit) {
            case 1:
            case 8:
               soundbyte = 21;
               break;
            case 2:
            case 14:
               soundbyte = 32;
               break;
            case 3:
            case 10:
               soundbyte = 23;
               break;
            case 4:
            case 12:
               soundbyte = 24;
               break;
            case 5:
            case 11:
            case 18:
               soundbyte = 25;
               break;
            case 19:
               soundbyte = 26;
               break;
            default:
               break;
         }

         // Only when the box reports it has closed is the pending action flagged and 6 passed to
         // setScrollOffset.
         boolean closed = MessageBox.handleKey(soundbyte);
         if (closed) {
            actionPending = true;
            setScrollOffset(6);
         }
      }

      if (event == 2) {
         MessageBox.paint(screenGraphics);
      }

      if (event == 4) {
         MessageBox.setActive(false);
      }

      if (event == 5) {
         MessageBox.setActive(false);
      }
   }

   GameCanvas(Object midletObject, Object displayObject) {
      super();
      // Set before anything else so static code run from initialize() can reach this canvas.
      instance = this;
      lastKeyCode = -1;
      running = true;
      midlet = (MIDlet) midletObject;
      display = (Display) displayObject;
      initialize();
      arrowKeyMap = new Hashtable<>();
      // keypad key codes to input bits
      (keypadMap = new Hashtable<>()).put(new Integer(48), new Integer(6));
      keypadMap.put(new Integer(49), new Integer(7));
      keypadMap.put(new Integer(50), new Integer(1));
      keypadMap.put(new Integer(51), new Integer(9));
      keypadMap.put(new Integer(52), new Integer(3));
      keypadMap.put(new Integer(53), new Integer(5));
      keypadMap.put(new Integer(54), new Integer(4));
      keypadMap.put(new Integer(55), new Integer(13));
      keypadMap.put(new Integer(56), new Integer(2));
      keypadMap.put(new Integer(57), new Integer(15));
      keypadMap.put(new Integer(35), new Integer(17));
      keypadMap.put(new Integer(42), new Integer(16));
      keypadMap.put(new Integer(-6), new Integer(18));
      keypadMap.put(new Integer(-7), new Integer(19));
      keypadMap.put(new Integer(-8), new Integer(24));
      // arrow and fire key codes to input bits
      arrowKeyMap.put(new Integer(-5), new Integer(5));
      arrowKeyMap.put(new Integer(-1), new Integer(1));
      arrowKeyMap.put(new Integer(-2), new Integer(2));
      arrowKeyMap.put(new Integer(-3), new Integer(3));
      arrowKeyMap.put(new Integer(-4), new Integer(4));
      // Both clocks start from the same reading, so elapsed time and frame timing share one base.
      lastTickTime = System.currentTimeMillis();
      startTime = lastTickTime;
      Sprite2.init(getScreenMode());
      // palette is read only after initialize() has run, so it must be filled by then or this loop
      // fails.
      for (int i = 0; i < palette.length; i++) {
         Sprite2.setPaletteColor(i, palette[i]);
      }
      device = Platform.create(this);
      mapKey(false, 50, 8);
      mapKey(false, 52, 10);
      mapKey(false, 54, 12);
      mapKey(false, 56, 14);
      mapKey(false, 53, 11);
      gameMode = 1;
      lastGameMode = -1;
      pendingGameMode = -1;
      gameModeChanged = false;
      firstUpdate = true;
      animFrame3 = 0;
      modeTimer = 0;
   }

   public final void hideNotify() {
      // Runs when the canvas leaves the screen, then hands phase 5, the code that sets suspended
      // in handleDialogEvent.
      initOnce();
      setPhase(5);
   }

   public final void showNotify() {
      // Phase 4 clears suspended in handleDialogEvent; a menu screen also gets an action flagged
      // on return.
      onResume();
      setPhase(4);
      if (isMenuScreen()) {
         actionPending = true;
      }
   }

   private void handleDialogEvent(int event) {
      if (event == 0) {
         // With touch controls the pending action gets 5 instead of -1; the second value is -2 in
         // both cases.
         if (TouchControls.isActive()) {
            setPendingAction(5, -2, false);
         } else {
            setPendingAction(-1, -2, false);
         }

         GameEngine.dialogTimer = 0;
         dirty4 = true;
         dialogBox = new Sprite(layers[24], 0, 0);
      }

      if (event == 3) {
         exitState = 0;
         dialogBox = null;
      }

      if (event == 4) {
         exitState = 10;
      }

      if (event == 5) {
         exitState = 10;
      }

      if (event == 1) {
         updateSoundState();
         int heldBit = highestHeldBit();
         // Because && binds tighter than ||, bit 18 suspends even when already suspended, while
         // forceRedraw only does so when not suspended.
         if (heldBit == 18 || forceRedraw && !suspended) {
            suspended = true;
            setScrollOffset(11);
         }

         // Bits 11 and 5 are the bits fire key 53 is given in mapKey and keypadMap, so either one
         // advances the dialog.
         if (isPressedBitSet(11) || isPressedBitSet(5)) {
            playMusic(23);
            Sprite2 font = layers[100];
            String text = assetNames[dialogIndex];
            int style = dialogEnds[dialogIndex];
            int wrapWidth = 260;
            // Styles 4 and above wrap at 300 pixels, lower styles at 260.
            if (style >= 4) {
               wrapWidth = 300;
            }

            short[] lines;
            short lineCount;
            int pageHeight;
            // height of the three lines shown from the current first line
            if ((lineCount = (lines = font.wrapText(text, wrapWidth, false))[0]) > choiceX[0] + 3) {
               if (choiceX[0] >= 3) {
                  pageHeight = lines[(choiceX[0] + 3 - 1) * 3 + 1] - lines[(choiceX[0] - 1) * 3 + 1];
               } else {
                  pageHeight = lines[(choiceX[0] + 3 - 1) * 3 + 1];
               }
            } else if (choiceX[0] > 1) {
               pageHeight = lines[(lineCount - 1) * 3 + 1] - lines[(choiceX[0] - 1) * 3 + 1];
            } else {
               pageHeight = lines[(lineCount - 1) * 3 + 1];
            }

            // Windows for 8 lines start at 0, 3 and 6; at 6 the test 6 < 5 fails, so the window is
            // the last one. A first press reveals the whole window at once. A second press, once
            // it is fully shown, moves to the next window or to the next dialog line.
            if (choiceX[0] < lineCount - 3) {
               if (choiceY[0] >= pageHeight) {
                  choiceX[0] = choiceX[0] + 3;
                  choiceY[0] = 0;
               } else {
                  choiceY[0] = pageHeight;
               }
            } else if (choiceY[0] >= pageHeight) {
               dialogIndex++;
               choiceX[0] = 0;
               choiceY[0] = 0;
            } else {
               choiceY[0] = pageHeight;
            }

            // Input is cleared so one press does not advance more than once.
            resetInputState();
         }

         // Skipping jumps straight to the end of the dialog and returns early, so the box is not
         // animated and entities are not updated on this frame.
         if (isPressedBitSet(19) && TouchControls.isActive()) {
            dialogIndex = dialogCount;
            if (TouchControls.isActive()) {
               TouchControls.skipRequested = true;
            }

            dirty4 = false;
            setScrollOffset(14);
            resetInputState();
            return;
         }

         dialogBox.animate(frameDelta);
         updateEntities();
         // When the index has passed the last line, the same end step as the skip runs here.
         if (dialogIndex == dialogCount) {
            dirty4 = false;
            setScrollOffset(14);
         }

         GameEngine.process(0);
         updateScene();
      }

      if (event == 2) {
         GameEngine.process(0);
         npcTalking = true;
         paintHud();
         if (dialogIndex != dialogCount) {
            npcTalking = true;
            Graphics graphics = screenGraphics;
            Sprite2 font;
            (font = layers[100]).setFont(3);
            int style = dialogEnds[dialogIndex];
            int wrapWidth = 260;
            if (style >= 4) {
               wrapWidth = 300;
            }

            String text;
            if ((text = assetNames[dialogIndex]) != null) {
               // Styles above 5 still keep the 300-pixel wrap chosen above but are laid out as
               // style 0, in the top box.
               if (style > 5) {
                  style = 0;
               }

               short[] lines;
               short lineCount;
               int pageHeight;
               if ((lineCount = (lines = font.wrapText(text, wrapWidth, false))[0]) > choiceX[0] + 3) {
                  if (choiceX[0] >= 3) {
                     pageHeight = lines[(choiceX[0] + 3 - 1) * 3 + 1] - lines[(choiceX[0] - 1) * 3 + 1];
                  } else {
                     pageHeight = lines[(choiceX[0] + 3 - 1) * 3 + 1];
                  }
               } else if (choiceX[0] > 1) {
                  pageHeight = lines[(lineCount - 1) * 3 + 1] - lines[(choiceX[0] - 1) * 3 + 1];
               } else {
                  pageHeight = lines[(lineCount - 1) * 3 + 1];
               }

               // typing effect: reveal one more pixel row per frame
               if (choiceY[0] < pageHeight) {
                  choiceY[0]++;
               }

               int speaker = dialogStarts[dialogIndex];
               int textY;
               int arrowY;
               // Styles 2, 3 and 5 draw the frame low, at y 129 with text at 146; others draw it
               // high, at y 9 with text at 38.
               if (style >= 2 && style != 4) {
                  textY = 146;
                  arrowY = 232;
                  Sprite2 frame = layers[9];
                  frame.drawFrame(screenGraphics, 2, 0, 35, 129, 0, 0, 0);
               } else {
                  textY = 38;
                  arrowY = 104;
                  Sprite2 frame = layers[9];
                  frame.drawFrame(screenGraphics, 2, 0, 35, 9, 0, 0, 0);
               }

               // Only in game mode 18 is an animated arrow drawn, its frame cycling with
               // animFrame3 through group 16 of sheet 9.
               if (gameMode == 18) {
                  Sprite2 frame = layers[9];
                  int arrowFrame = animFrame3 % layers[9].getFrameCount(16);
                  frame.drawFrame(screenGraphics, 16, arrowFrame, 35, arrowY, 0, 0, 0);
               }

               // Draws three lines from choiceX[0], cut off after choiceY[0] revealed rows.
               font.drawWrappedText(graphics, text, lines, 80, textY, choiceX[0], 3, 20, choiceY[0]);
               font.resetClip();
               font.resetColor();
               int savedFont = font.getFont();
               font.setFont(1);
               // speaker name
               if (style < 4) {
                  font.drawString(screenGraphics, getString2(speakerNameIds[speaker]), 80, 19, 20);
               }

               font.setFont(savedFont);
            }
         } else {
            npcTalking = false;
         }

         drawHud2();
      }

      if (event == 4) {
         suspended = false;
      }

      if (event == 5) {
         suspended = true;
      }
   }

   /**
    * Returns false and leaves the state untouched when firstIndex is -1. A lastIndex below
    * firstIndex is raised to it, so one line is loaded.
    */
   public static boolean loadDialogLines(int sectionId, int keyBase, int firstIndex, int lastIndex) {
      if (firstIndex == -1) {
         return false;
      }

      if (lastIndex < firstIndex) {
         lastIndex = firstIndex;
      }

      dialogCount = lastIndex - firstIndex + 1;

      // each line: speaker digit, style digit, then the text
      for (int k = 0; k < dialogCount; k++) {
         String s1 = getDialogString(keyBase, firstIndex + k);
         dialogStarts[k] = s1.charAt(0) - 48;
         dialogEnds[k] = s1.charAt(1) - 48;
         assetNames[k] = s1.substring(2, s1.length()).trim();
      }

      dialogIndex = 0;

      // Both slots of the window indices are cleared, although only slot 0 is used by the dialog
      // code.
      for (int i = 0; i < 2; i++) {
         choiceY[i] = 0;
         choiceX[i] = 0;
      }

      return true;
   }

   private static String getDialogString(int group, int index) {
      // The group is shifted into the bits above the low ten, so group 3, index 5 gives key 3077.
      // An index of 1024 or more would spill into the group bits.
      int key = group << 10 | index;
      return getString2(key);
   }

   private static void startLevel() {
      GameEngine.reset();
      TouchControls.reset();
      GameEngine.initLevel();
      // One parameter array is shared by all three spawns below.
      int[] spawnParams = new int[] {-10, 0, 0, -1, 196608, 0};
      // Each level owns five entries in collisionMapB; entries 0 and 1 decide whether objects 501
      // and 502 are spawned, while 500 is always spawned.
      if (collisionMapB[levelIndex * 5] != -1) {
         GameEngine.spawn(501, spawnParams).setDepth(-1);
      }

      if (collisionMapB[levelIndex * 5 + 1] != -1) {
         GameEngine.spawn(502, spawnParams).setDepth(-1);
      }

      GameEngine.spawn(500, spawnParams).setDepth(-1);
      loadEntities(levelData);

      // Zeroing the save header leaves scene id 0 at offset 0, which makes a later restoreGame
      // fall back to startLevel.
      for (int i = 0; i < GameEngine.saveData.length; i++) {
         GameEngine.saveData[i] = 0;
      }

      setScrollOffset(14);
      GameEngine.resetCamera();
      x = -1;
      y = -1;
      dialogActive = true;
      // startFrames holds two entries per level, picked by mode; level 3 in mode 1 reads index 7.
      animFrame = startFrames[(levelIndex << 1) + mode];
      heldBits = 0;
      keys = 0;
   }

   /**
    * Offset 0 of saveData holds the saved scene id. When it is 0 the level starts fresh through
    * startLevel; otherwise the header and the per-entity stream in cacheBytes are applied.
    */
   private static void restoreGame() {
      stopSound(0);
      GameEngine.resetForLoad();
      TouchControls.reset();
      // Counted on every restore, including the fallback to startLevel.
      coins2++;
      short sceneId = readShort(GameEngine.saveData, 0);
      GameEngine.resetCamera();
      if (sceneId != 0) {
         GameEngine.player.posX = readShort(GameEngine.saveData, 2);
         GameEngine.player.posY = readShort(GameEngine.saveData, 4);
         GameEngine checkpoint = GameEngine.findById(sceneId);
         GameEngine.player.setFlipped(readShort(GameEngine.saveData, 10) == 1);
         GameEngine.worldFlag = readShort(GameEngine.saveData, 27) == 1;
         GameEngine.eventFlag = readShort(GameEngine.saveData, 29) == 1;
         keys = readShort(GameEngine.saveData, 31);
         ammo = readShort(GameEngine.saveData, 33);
         GameEngine entity = GameEngine.entityLists[0];
         saveOffset = 26;
         short music;
         if ((music = readShort(GameEngine.saveData, 43)) > 0) {
            stopSound(0);
            // Music tracks 7 and 8 are not restarted and leave cursorIndexA at -1.
            if (music != 7 && music != 8) {
               cursorIndexA = music;
               playSound(music, true);
            } else {
               cursorIndexA = -1;
            }
         }

         // dirtyBottom is cleared while entities are rewritten and restored after the loop.
         boolean savedDirtyBottom = dirtyBottom;
         dirtyBottom = false;
         while (entity != null) {
            // The next entity is taken before detaching, so removing this one does not break the
            // walk along next.
            if (entity.hasFlag(268435456)) {
               GameEngine flagged = entity;
               entity = entity.next;
               flagged.linked.detach();
               continue;
            }

            if (entity.hasFlag(2097152)) {
               // Entities with this flag are reset, except type -4 in sub-state 4 or 20, which are
               // left exactly as they are.
               if (entity.type == -4 && (entity.subState == 4 || entity.subState == 20)) {
                  entity = entity.next;
                  continue;
               }

               entity.resetState();
               entity = entity.next;
               continue;
            }

            if (entity.type == 10 && entity.state == 1) {
               entity.setAction(2);
            } else if (entity.health > 0 || entity == GameEngine.companion) {
               GameEngine restored = entity;
               if (!entity.hasFlag(2097152) && restored != GameEngine.companion && restored.type >= 0 && restored.type != 10) {
                  // per-type flags tell which fields were written to the save
                  int saveFlags;
                  if (((saveFlags = GameEngine.typeSaveFlags[restored.type]) & 2) != 0) {
                     restored.setX(readShort(cacheBytes, saveOffset));
                     saveOffset += 2;
                     restored.setY(readShort(cacheBytes, saveOffset));
                     saveOffset += 2;
                  } else {
                     restored.setX(restored.defaults[1]);
                     restored.setY(restored.defaults[2]);
                  }

                  if ((saveFlags & 0x10) != 0) {
                     restored.flags = readInt(cacheBytes, saveOffset);
                     saveOffset += 4;
                     restored.extraFlags = readInt(cacheBytes, saveOffset);
                     saveOffset += 4;
                  } else {
                     // Without saved flags, bits 0x3030000 of the current flags survive over the
                     // defaults.
                     int keptFlags = restored.flags & 0x3030000;
                     restored.flags = restored.defaults[4];
                     restored.flags |= keptFlags;
                     restored.extraFlags = restored.defaults[5];
                  }

                  if ((saveFlags & 4) != 0) {
                     // Motion values are stored as shorts and shifted left 8 to return to the
                     // engine's scale.
                     restored.speedX = readShort(cacheBytes, saveOffset) << 8;
                     saveOffset += 2;
                     restored.speedY = readShort(cacheBytes, saveOffset) << 8;
                     saveOffset += 2;
                     restored.accelX = readShort(cacheBytes, saveOffset) << 8;
                     saveOffset += 2;
                     restored.accelY = readShort(cacheBytes, saveOffset) << 8;
                     saveOffset += 2;
                  } else {
                     restored.resetMotion();
                  }

                  if ((saveFlags & 8) != 0 && restored.vars != null) {
                     for (int i = 0; i < restored.vars.length; i++) {
                        restored.vars[i] = readInt(cacheBytes, saveOffset);
                        saveOffset += 4;
                     }
                  }

                  if ((saveFlags & 0x40) != 0) {
                     short animId = readShort(cacheBytes, saveOffset);
                     saveOffset += 2;
                     short animFrameIndex = readShort(cacheBytes, saveOffset);
                     saveOffset += 2;
                     int animState = readInt(cacheBytes, saveOffset);
                     saveOffset += 4;
                     // The stored int is split into the high 16 bits for flags and the low 16 bits
                     // for a parameter. A fixed marker value instead selects a plain setAnimation
                     // with flag 536870912 set.
                     int animFlags = animState & ~0xffff;
                     int animParam = animState & 0xffff;
                     if (animState != -86065491) {
                        restored.savedAnim = animState;
                        restored.clearFlag(536870912);
                        restored.playAnimation(animId, animFlags, animParam);
                        restored.animation.setFrame(animFrameIndex);
                     } else {
                        restored.savedAnim = animState;
                        restored.setFlag(536870912);
                        restored.setAnimation(animId);
                        restored.animation.setFrame(animFrameIndex);
                     }
                  } else {
                     if (restored.animation != null) {
                        restored.setAnimation(restored.defaults[3]);
                     }

                     restored.savedAnim = -86065491;
                  }

                  restored.subState = 0;
                  restored.state = 0;
                  restored.stateTimer = 0;
                  restored.velocityX = 0;
                  restored.velocityY = 0;
                  restored.spawnX = restored.posX;
                  restored.spawnY = restored.posY;
                  if ((saveFlags & 0x20) != 0) {
                     // All twelve bytes are consumed even when the movement is not applied, so the
                     // offset stays aligned for the next field.
                     int moveX = readShort(cacheBytes, saveOffset) << 16;
                     saveOffset += 2;
                     short moveSpeed = readShort(cacheBytes, saveOffset);
                     saveOffset += 2;
                     int savedVelocityX = readInt(cacheBytes, saveOffset);
                     saveOffset += 4;
                     int savedVelocityY = readInt(cacheBytes, saveOffset);
                     saveOffset += 4;
                     if (!restored.hasFlag(1048576) && restored.canMove()) {
                        restored.setMovement(moveX, moveSpeed);
                        restored.velocityX = savedVelocityX;
                        restored.velocityY = savedVelocityY;
                     }
                  }

                  // The && means the byte is read only when bit 0x80 is set, and this must run
                  // before the setMode choice below, which tests that flag.
                  if ((saveFlags & 0x80) != 0 && cacheBytes[saveOffset++] != 0) {
                     restored.setFlag(1048576);
                  }

                  if (!restored.hasFlag(1048576)) {
                     restored.setMode(-2, 0, 0);
                  } else {
                     restored.setMode(-3, 0, 0);
                  }

                  if ((saveFlags & 0x100) != 0 && cacheBytes[saveOffset++] == 0) {
                     restored.deactivate();
                  }
               }
            }

            entity = entity.next;
         }

         // The player is placed 40 above the checkpoint and dropped to the ground. States 6, 7 and
         // 61 keep their movement.
         if (checkpoint != null && !checkpoint.hasAttribute(8)) {
            GameEngine.player.setPosition(checkpoint.posX, checkpoint.posY - 40);
            GameEngine.player.snapToGround();
            GameEngine.player.resetMotion();
            if (GameEngine.player.state != 6 && GameEngine.player.state != 7 && GameEngine.player.state != 61) {
               GameEngine.player.setMovement(0, 0);
            }
         }

         GameEngine.player.setDirection(GameEngine.player.getDirection());
         GameEngine.player.vars[23] = GameEngine.itemSlots[hudX];
         dirtyBottom = savedDirtyBottom;
         GameEngine.player.setMode(-2, -1, -1);
         // A companion takes its kind, position and state from header offsets 35 to 41. Otherwise
         // the player stands at the checkpoint, or, with none, gets the same movement call as a
         // checkpoint with attribute 64.
         if (hasCompanion()) {
            short companionKind = readShort(GameEngine.saveData, 35);
            GameEngine.companion.setKind(companionKind);
            GameEngine.companion.setX(readShort(GameEngine.saveData, 39));
            GameEngine.companion.setY(readShort(GameEngine.saveData, 41) - GameEngine.kindOffset(companionKind));
            GameEngine.companionState = readShort(GameEngine.saveData, 37);
            GameEngine.player.setAction(302);
         } else if (checkpoint != null && !checkpoint.hasAttribute(8)) {
            GameEngine.player.setPosition(checkpoint.getX(), checkpoint.getY());
            if (checkpoint.hasAttribute(64)) {
               // 131072 is 2 << 16, the same shift applied to the saved movement value at 609.
               GameEngine.player.setMovement(131072, 203);
               GameEngine.player.resetMotion();
            } else {
               GameEngine.player.snapToGround();
            }

            GameEngine.player.setTarget(GameEngine.player);
            GameEngine.centerCamera();
         } else {
            GameEngine.player.setMovement(131072, 203);
            GameEngine.player.resetMotion();
            GameEngine.player.setTarget(GameEngine.player);
            GameEngine.centerCamera();
         }

         setScrollOffset(14);
         GameEngine.resetCamera();
         return;
      }

      startLevel();
   }

   public static void registerActor(GameEngine actor) {
      // The array of 12 is made on first use.
      if (actors == null) {
         actors = new GameEngine[12];
      }

      actors[dialogPage++] = actor;
   }

   /**
    * Actors are sorted by ascending depth, then each is set to mode 14 in that order unless it has
    * flag 64 or 1048576.
    */
   public static void sortAndReleaseActors() {
      // selection sort by depth
      for (int i = 0; i < dialogPage; i++) {
         GameEngine lowest = actors[i];
         int lowestIndex = i;

         for (int k = i; k < dialogPage; k++) {
            if (actors[k].depth < lowest.depth) {
               lowest = actors[k];
               lowestIndex = k;
            }
         }

         GameEngine swap = actors[i];
         actors[i] = lowest;
         actors[lowestIndex] = swap;
      }

      for (int i = 0; i < dialogPage; i++) {
         GameEngine actor = actors[i];
         if (!actor.hasFlag(64) && !actor.hasFlag(1048576)) {
            actor.setMode(14, -1, -1);
         }

         // Each slot is nulled so released actors are no longer referenced, and the count returns
         // to 0 for the next batch.
         actors[i] = null;
      }

      dialogPage = 0;
   }
}
