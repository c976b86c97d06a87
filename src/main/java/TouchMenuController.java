/**
 * Turns touch input into the key presses that a keypad-driven game canvas expects. firePressed,
 * dragAimed and releaseAimed only record the latest point and contact kind in static fields. tick,
 * run once per frame, detects a change of GameCanvas.screenMode and rebuilds that screen's touch
 * layout from three kinds of target: 23 fixed key slots, up to 20 draw-command rectangles and up
 * to 20 regions keyed by id. It then hit-tests the stored touch and calls pressKey or releaseKey,
 * which remap some codes before forwarding them to the canvas. Keys pressed by a tap are released
 * on a later tick through the dirty-slot flags, and region 10000 acts as a circular direction pad
 * that turns finger position into direction keys.
 */
public final class TouchMenuController {
   /**
    * Screen mode seen on the previous tick. It starts at -1, so the first tick counts as a change
    * unless screenMode is itself -1. lastSubState and lastMode are only ever set to -1 here, so in
    * practice screenMode alone decides whether a change is reported.
    */
   private int lastGameState = -1;
   private int lastSubState = -1;
   private int lastMode = -1;
   /**
    * True on a tick whose screenMode differed from lastGameState. The screen cases in tick then
    * rebuild their layout on that tick.
    */
   private boolean stateChanged = true;
   /**
    * One flag per row of slots. A set flag means the key in that row was pressed by a tap and must
    * be released on the next tick that is not counting down a delayed fire. slotsDirty lets tick
    * skip the scan when no flag is set.
    */
   private boolean[] dirtySlots = new boolean[23];
   private boolean slotsDirty = false;
   /**
    * True while a delayed press counts down in popupTimer. While it is set, tick does nothing
    * else, so layout, touch and pad handling pause until the press fires.
    */
   static boolean inSubmenu = false;
   private int popupTimer = -1;
   /**
    * Selects the delayed action that runs when popupTimer drops below zero: 1 presses the key of
    * activeSlot and 2 presses pendingKey.
    */
   private int popupMode = 0;
   /**
    * Set by tick only around its final hit-testing pass. handleSlotTouch, handleTouch and
    * updateTouchDrag skip their hit tests while it is false.
    */
   private boolean drawing = false;
   /**
    * The screen cases in tick run their touch handling only while this is negative.
    * clearPressState sets it to -1, and a non-negative value counts down by one on each tick
    * without a screen change.
    */
   private int delayCounter = 0;
   /**
    * Set by requestRedraw. It makes the current screen case rebuild its layout once on the next
    * tick, as if the screen had changed, but without the full reset.
    */
   private boolean forceRedraw = false;
   /**
    * Each row holds {x, y, width, height, key code, state, type, delay}. State 0 is inactive, 1 is
    * active and idle, 2 is held under the finger. Type 0 holds its key while touched, type 1 fires
    * on lift and type 2 fires on first contact. A delay above zero makes the press wait in
    * popupTimer. The key codes in column 4 are fixed: resetSlots keeps them, and markDirtyByKey
    * finds rows by them.
    */
   public int[][] slots = new int[][]{{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0}, {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0}, {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0}, {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0}, {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, 9999, 0, 0, 0}, {-1, -1, -1, -1, 9998, 0, 0, 0}, {-1, -1, -1, -1, 9995, 0, 0, 0}, {-1, -1, -1, -1, 9996, 0, 0, 0}, {-1, -1, -1, -1, 9994, 0, 0, 0}, {-1, -1, -1, -1, 9993, 0, 0, 0}, {-1, -1, -1, -1, 9992, 0, 0, 0}, {-1, -1, -1, -1, 9991, 0, 0, 0}, {-1, -1, -1, -1, 9990, 0, 0, 0}};
   /**
    * activeSlot, popupValue and popupFlags describe the pending delayed fire: the row whose key is
    * pressed, the state written back to it, and a bit set in which 1 drops the stored touch, 2
    * writes popupValue into the slot state and 4 marks the key for release.
    */
   private int activeSlot = -1;
   private int popupValue = -1;
   private int popupFlags = 0;
   /**
    * Slot highlighted after a hit. focusSlot sets focusTimer to 1 and the next handleSlotTouch
    * call counts it to 0, so isSlotFocused reports the slot only until that call.
    */
   private int focusedSlot = -1;
   private int focusTimer = 0;
   private int drawCount;
   /**
    * Up to 20 rectangles of five ints each: x, y, width, height and the key pressed when a tap
    * lands inside. drawCount says how many are live.
    */
   private int[] drawCommands = new int[100];
   /**
    * Index of the draw command under the current press, or -1. A lift fires a command's key only
    * if it is still this index.
    */
   private static int hoverSlot;
   /**
    * pendingKey is the key that a delayed fire in popupMode 2 presses. resetDrawState zeroes
    * pendingCount.
    */
   private int pendingCount = 0;
   private int pendingKey = 0;
   /**
    * Up to 20 regions of six ints each: id, x, y, width, height and flags. Flag 1 marks the entry
    * in use, 2 enables it for hit tests, and 4 means it is under the finger now. addTouchRegion
    * keeps the entries sorted by id for the binary search.
    */
   private int[] touchRegions = new int[120];
   private int touchRegionCount = 0;
   /**
    * Touch tracking for regions. -9999 means no position has been recorded yet. touchMode
    * remembers the kind last handled by updateTouchDrag.
    */
   private int touchMode = -9999;
   private int touchX = -9999;
   private int dragStartX = -9999;
   private int touchY = -9999;
   private int dragStartY = -9999;
   /**
    * Index, not id, of the region under the current contact. Each active updateTouchDrag call
    * recomputes it, and the screen cases compare it with lastRegion to notice the finger moving
    * between regions.
    */
   private int touchedRegion = -1;
   private int lastRegion = -1;
   /**
    * Id of the enabled region in which a touch was lifted, or -1. The screen cases call closePopup
    * when it is set and then reset it.
    */
   private int selectedRegion = -1;
   /**
    * Offset of the current contact from the point where it first landed in an enabled region.
    * -9999 means no drag is in progress. That is why tests for a leftward or upward swipe also
    * exclude -9999, a value that is itself below -5.
    */
   public int dragDeltaX = -9999;
   public int dragDeltaY = -9999;
   private int frameIndex;
   private PlayerState[] menuItems = new PlayerState[20];
   private int anchorSlot = -1;
   private PlayerState selectedItem;
   private int prevX = -9999;
   private int prevY = -9999;
   private int prevMode = -1;
   private int lastDragX = -9999;
   private int lastDragY = -9999;
   private boolean needsRebuild = false;
   private int[] cachedBounds = new int[4];
   private int[] cachedAnchor = new int[4];
   /**
    * Read by drawSoftKeys: leftSoftKeyVisible controls slot 12 and rightSoftKeyVisible controls
    * slot 13. setSoftKeyVisibility stores its first argument in rightSoftKeyVisible.
    */
   public static boolean leftSoftKeyVisible = false;
   public static boolean rightSoftKeyVisible = false;
   /**
    * Selects the alternative soft-key placement in drawSoftKeys. That branch sets it back to false
    * as soon as either soft key is hidden.
    */
   private static boolean menuLocked = false;
   /**
    * Vertical base of the direction pad. centerY lies 21 px below it, at 179, and resetPopup
    * derives the pad region from it.
    */
   private static int menuBaseY = 158;
   /**
    * Twelve key codes in four groups of three, one group per quadrant after pickPopupSlot rotates
    * the offset. Within a group the entries run from the shallowest angle to the steepest.
    */
   private static int[] directionKeys = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
   private static int centerY;
   /**
    * Direction-pad state. popupOpen means the pad is live, popupHitId is the key under the finger,
    * activePopupId is the key currently held down, and popupState must be 0 for tick to drive the
    * pad.
    */
   public static boolean popupOpen;
   public static int popupHitId;
   private static int activePopupId;
   private static int popupState;
   private static boolean popupBlocked;
   /**
    * Point on the 25 px aiming circle, computed by computeAim.
    */
   public static int aimX;
   public static int aimY;
   /**
    * Counter for the key sequence that pressKey checks on screen 6.
    */
   public static int keyPressCount;
   /**
    * Set by pressKey and cleared by releaseKey and by closing the pad.
    */
   public static boolean keyHeld;
   private static GameCanvas gameCanvas;
   /**
    * -1 means no touch to process. Kind 1 is handled everywhere as the end of a touch: hold slots
    * release, draw commands fire and drag deltas reset. Kinds 0 and 2 are handled as ongoing
    * contact. firePressed stores 2, dragAimed 0 and releaseAimed 1.
    */
   private static int pressKind;
   private static TouchMenuController instance;
   /**
    * Latest touch point, or -9999 when there is none. It is read on the next tick, not when the
    * callback arrives.
    */
   public static int pressX;
   public static int pressY;

   /**
    * Records a new contact as kind 2 for the next tick and passes the same point to
    * JoystickHelper. No hit testing happens here.
    */
   final void firePressed(int x, int y) {
      int[] point = makePoint(x, y);
      pressX = point[0];
      pressY = point[1];
      pressKind = 2;
      JoystickHelper.press(pressX, pressY);
   }

   /**
    * Records a moving contact as kind 0. The slot and draw-command handlers treat it like a press,
    * except that type-2 slots fire only on kind 2.
    */
   final void dragAimed(int x, int y) {
      int[] point = makePoint(x, y);
      pressX = point[0];
      pressY = point[1];
      pressKind = 0;
      JoystickHelper.drag(pressX, pressY);
   }

   /**
    * Records the end of a contact as kind 1, forwards it to JoystickHelper and zeroes
    * GameCanvas.lastKeyTime, as pressKey and releaseKey also do.
    */
   final void releaseAimed(int x, int y) {
      int[] point = makePoint(x, y);
      pressX = point[0];
      pressY = point[1];
      pressKind = 1;
      JoystickHelper.release(pressX, pressY);
      GameCanvas.lastKeyTime = 0L;
   }

   /**
    * True for three player states. In screen 14, slot 8 then follows the target cursor.
    */
   public static boolean isCombatScreen() {
      return GameEngine.player.state == 340 || GameEngine.player.state == 342 || GameEngine.player.state == 338;
   }

   /**
    * Combines player states, player flags and canvas modes. Screen 14 uses the result to decide
    * whether slot 5 follows the target cursor or sits at the fixed fire-button position.
    */
   public static boolean needsSoftKeyHint() {
      return GameEngine.activeTarget == null && (GameEngine.player.state == 218 || GameEngine.player.state == 241) && GameEngine.player.hasFlag(268435456) || GameEngine.player.state == 502 && !GameEngine.player.hasFlag(-2147483648) || GameEngine.currentMode() == 1 && GameCanvas.subMode == 2 || GameEngine.player.state == 332 && GameCanvas.subMode != 7 || GameEngine.player.state == 254 || GameCanvas.popupVisible || isMenuScreen() || GameEngine.player.hasFlag(16777216) || GameEngine.player.extraFlags == 524288 || GameCanvas.cursorMode || GameEngine.player.state == 241 || GameEngine.player.state == 261 || GameEngine.player.state == 260;
   }

   /**
    * When true, screen 14 adds region 30000 over the whole screen.
    */
   private static boolean isWaitScreen() {
      return GameEngine.player.state == 502;
   }

   /**
    * When true, screen 14 enables region 40000 and turns drags into the direction named by
    * attributes[41].
    */
   public static boolean isMenuScreen() {
      return GameEngine.player.state == 255 || GameEngine.player.state == 233 || GameEngine.player.state == 60 || GameEngine.player.state == 354;
   }

   /**
    * Consumes the stored touch: kind -1 and coordinates -9999, so later handlers in the same tick,
    * and later ticks, see no contact. Setting delayCounter to -1 also lets the screen cases run
    * their touch handling.
    */
   public final void clearPressState() {
      pressX = -9999;
      pressY = -9999;
      pressKind = -1;
      delayCounter = -1;
   }

   /**
    * Must run once per frame. It either advances a pending delayed fire and does nothing else, or
    * it releases last tick's tapped keys, resets everything on a screen change, runs the current
    * screen's case, drives the direction pad and finally hit-tests the stored touch.
    */
   public final void tick() {
      if (inSubmenu) {
         // Example: a type-1 soft key with delay 5 is lifted, so popupTimer becomes 5. This branch
         // then counts it down to 4, 3, 2, 1, 0 and -1, and the key is pressed on the sixth tick
         // after the lift.
         popupTimer--;
         if (popupTimer < 0) {
            inSubmenu = false;
            if (popupMode == 1) {
               int slot = this.activeSlot;
               this.pressKey(this.slots[slot][4]);
               // handleSlotTouch always sets popupFlags to 7, so all three follow-ups run: drop
               // the stored touch, restore the slot state to popupValue, and mark the key so the
               // next ordinary tick releases it.
               if ((this.popupFlags & 1) != 0) {
                  this.clearPressState();
               }

               if ((this.popupFlags & 2) != 0) {
                  this.slots[slot][5] = this.popupValue;
               }

               if ((this.popupFlags & 4) != 0) {
                  this.markDirtyByKey(this.slots[slot][4]);
               }
            } else if (popupMode == 2) {
               this.pressKey(this.pendingKey);
               this.markDirtyByKey(this.pendingKey);
            }
         }

      } else {
         // Releases every key that a tap pressed on an earlier tick. Clearing pressKind with each
         // release stops a finished tap from being handled again this tick.
         if (this.slotsDirty) {
            this.slotsDirty = false;

            for(int i = 0; i < 23; ++i) {
               if (this.dirtySlots[i]) {
                  releaseKey(this.slots[i][4]);
                  pressKind = -1;
                  this.dirtySlots[i] = false;
               }
            }
         }

         int newStateCode = GameCanvas.screenMode;
         boolean changed;
         // A change is any difference in screenMode. The new value is stored at once, so only the
         // first tick after a switch sees stateChanged set.
         if (newStateCode == this.lastGameState && -1 == this.lastMode && -1 == this.lastSubState) {
            changed = false;
         } else {
            this.lastGameState = newStateCode;
            this.lastSubState = -1;
            this.lastMode = -1;
            changed = true;
         }

         this.stateChanged = changed;
         if (this.stateChanged) {
            // Everything built for the old screen is discarded: the stored touch, draw commands,
            // slot states (the keys in column 4 are kept), regions, menu selection, soft keys and
            // the pad. Each case below therefore starts from an empty layout.
            this.clearPressState();
            this.resetDrawState();
            this.resetSlots();
            this.touchRegionCount = 0;
            this.resetMenu();
            GameCanvas.refresh();
            setSoftKeyVisibility(false, false);
            this.clearAllSlots();
            this.needsRebuild = false;
            this.prevX = -1;
            this.prevY = -1;
            this.prevMode = -1;
            this.lastDragX = -1;
            this.lastDragY = -1;
            setPopupOpen(false);
         } else if (this.delayCounter >= 0) {
            --this.delayCounter;
         }

         // Each case rebuilds its layout when the screen changed or requestRedraw was called, and
         // then, once delayCounter is negative, runs the touch handlers it needs. Screens without
         // a case add nothing. A change of touchedRegion closes the pad if some region had been
         // touched before, and a region selected on lift closes it as well before being cleared.
         switch(this.lastGameState) {
         case 0:
         case 2:
         case 4:
         case 7:
         case 9:
         case 16:
         case 17:
         case 20:
         case 22:
         default:
            break;
         case 3:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               // Both soft keys are enabled and then placed as slots 12 and 13 by drawSoftKeys.
               setSoftKeyVisibility(true, true);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 5:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               // One command covering 400 by 240 px makes a tap anywhere on this screen press key
               // 53.
               this.addDrawCommand(0, 0, 400, 240, 53);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 6:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               // A simple menu has no row commands and shows both soft keys. A full menu gets one
               // draw command per row, and only slot 13 stays.
               if (GameCanvas.isSimpleMenu) {
                  setSoftKeyVisibility(true, true);
               } else {
                  for(int i = 0; i < GameCanvas.menuRows.length; ++i) {
                     // Rows whose rowFlags has bit 31 set get their command shifted right by
                     // BaseMetrics.baseWidth, which moves their hit box by the same amount. The
                     // command index still equals the row index, and handleTouch relies on that
                     // when it sets selectedRow.
                     if ((GameCanvas.rowFlags[i] & -2147483648) != Integer.MIN_VALUE) {
                        this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     } else {
                        this.addDrawCommand(GameCanvas.menuRows[i][0] + BaseMetrics.baseWidth, GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     }
                  }

                  setSoftKeyVisibility(true, false);
               }

               // Type-0 slots 18 and 19 sit in the two top corners and hold their keys while
               // touched.
               this.setSlot(18, 0, 0, 50, 50, 0);
               this.setSlot(19, ScreenLayout.screenWidth - 50, 0, 50, 50, 0);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 8:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  // Both soft keys appear only for a simple menu of non-zero kind. With tab 2
                  // selected the second call leaves only slot 13.
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  }

                  if (GameCanvas.selectedTab == 2) {
                     setSoftKeyVisibility(true, false);
                  }
               } else {
                  // With a panel shown, region 20000 covers the list. handleTouch then acts on
                  // draw commands only when the touch lies in an enabled region.
                  if (GameCanvas.hasPanel()) {
                     this.addTouchRegion(20000, 0, 45, PanelOffsets.listWidth, PanelOffsets.listHeight);
                  }

                  for(int i = 0; i < GameCanvas.rowCount; ++i) {
                     if ((GameCanvas.rowFlags[i] & -2147483648) != Integer.MIN_VALUE) {
                        // Row boxes are offset by GameCanvas.scrollOffset, so the hit boxes follow
                        // the scrolled list.
                        this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     } else {
                        this.addDrawCommand(GameCanvas.menuRows[i][0] + BaseMetrics.baseWidth, GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     }
                  }

                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               // replayDrag follows handleTouchUp here, so region tracking for this tick happens
               // after the draw commands have been tested.
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 10:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               setSoftKeyVisibility(true, true);

               for(int i = 0; i < GameCanvas.rowCount; ++i) {
                  this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 11:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     // In a simple menu of kind 0, one command over 400 by 240 px turns any tap
                     // into key -6. That is also slot 12's key, so markDirtyByKey finds the row
                     // and the key gets released.
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }

                  if (GameCanvas.selectedTab == 2) {
                     setSoftKeyVisibility(true, false);
                  }
               } else {
                  for(int i = 0; i < GameCanvas.menuRows.length; ++i) {
                     // Row 0 keeps its position only when label is set and is not "0". Otherwise
                     // it is shifted right by baseWidth, like rows with bit 31 set.
                     if ((GameCanvas.rowFlags[i] & -2147483648) != Integer.MIN_VALUE && (i != 0 || GameCanvas.label != null && !GameCanvas.label.equals("0"))) {
                        this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     } else {
                        this.addDrawCommand(GameCanvas.menuRows[i][0] + BaseMetrics.baseWidth, GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     }
                  }

                  setSoftKeyVisibility(true, false);
               }

               // Three type-0 slots run along the top: the left corner, the centre (halfWidth - 25
               // for a 50 px box) and the right corner.
               this.setSlot(18, 0, 0, 50, 50, 0);
               this.setSlot(19, ScreenLayout.halfWidth - 25, 0, 50, 50, 0);
               this.setSlot(20, ScreenLayout.screenWidth - 50, 0, 50, 50, 0);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 12:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }

                  if (GameCanvas.selectedTab == 2) {
                     setSoftKeyVisibility(true, false);
                  }
               } else {
                  if (GameCanvas.hasPanel()) {
                     this.addTouchRegion(20000, 0, 45, PanelOffsets.listWidth, PanelOffsets.listHeight);
                  }

                  for(int i = 0; i < GameCanvas.rowCount; ++i) {
                     this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                  }

                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 13:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               setSoftKeyVisibility(true, true);

               for(int i = 0; i < GameCanvas.rowCount; ++i) {
                  this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 14:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               // If the player is ready, the pad is closed and slot 0 may be tied to the target
               // position. Otherwise the pad region is registered, the fire and skill slots are
               // placed, and region 40000 is added.
               setSoftKeyVisibility(true, true);
               if (GameEngine.player.isReady()) {
                  this.clearSlot(5);
                  setPopupOpen(false);
                  if (PlayerInfo.rank == 0 && (!PlayerInfo.hasRank() || !PlayerInfo.isPremium)) {
                     // setSlot ignores an active slot, so when the target has moved the slot is
                     // cleared first and then placed again. lastTargetX and lastTargetY record the
                     // position used, so the next check can tell whether it changed.
                     if (!this.isSlotActive(0) || GameCanvas.lastTargetX != GameCanvas.targetX || GameCanvas.lastTargetY != GameCanvas.targetY) {
                        this.clearSlot(0);
                        this.setSlot(0, GameCanvas.targetX, GameCanvas.targetY, 50, 50, 0);
                        GameCanvas.lastTargetX = GameCanvas.targetX;
                        GameCanvas.lastTargetY = GameCanvas.targetY;
                     }
                  } else {
                     this.clearSlot(0);
                  }

                  if (isWaitScreen()) {
                     // Region 30000 spans the whole screen, so any touch on the wait screen lands
                     // in an enabled region.
                     this.addTouchRegion(30000, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  }
               } else {
                  // resetPopup registers region 10000 for the pad before setPopupOpen makes it
                  // live.
                  this.resetPopup(0);
                  setPopupOpen(true);
                  if (!GameCanvas.isAltLayout()) {
                     this.setSlot(5, PanelOffsets.fireButtonX, PanelOffsets.fireButtonY, 55, 55, 0);
                  } else {
                     // In the alternative layout the fire slot sits 27 px further right.
                     this.setSlot(5, PanelOffsets.fireButtonX + 27, PanelOffsets.fireButtonY, 55, 55, 0);
                  }

                  this.setSlot(0, PanelOffsets.skillButtonX, 0, 49, 49, 0);
                  if (isMenuScreen()) {
                     // Both branches add region 40000. Only the non-menu branch then disables it,
                     // so hit tests skip it there.
                     this.addTouchRegion(40000, 0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight);
                  } else {
                     this.addTouchRegion(40000, 0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight);
                     this.clearRegionFlag(40000);
                  }

                  if (isWaitScreen()) {
                     this.addTouchRegion(30000, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  }
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               if (GameEngine.player.isReady()) {
                  // While the player is ready, region 10000 is disabled and the pad is closed, so
                  // the pad cannot press keys.
                  this.clearRegionFlag(10000);
                  setPopupOpen(false);
                  if (GameCanvas.hasAlt) {
                     if (!this.isSlotActive(11)) {
                        this.setSlot(11, 35, 5, 65, 80, 0);
                     }
                  } else {
                     this.clearSlot(11);
                  }

                  if (GameCanvas.selectMode) {
                     if (!this.isSlotActive(17) || GameCanvas.lastTargetX != GameCanvas.targetX || GameCanvas.lastTargetY != GameCanvas.targetY) {
                        this.clearSlot(17);
                        this.setSlot(17, GameCanvas.targetX - 25, GameCanvas.targetY - 25, 50, 50, 0);
                        GameCanvas.lastTargetX = GameCanvas.targetX;
                        GameCanvas.lastTargetY = GameCanvas.targetY;
                     }
                  } else {
                     this.clearSlot(17);
                  }

                  this.clearSlot(22);
                  this.clearSlot(5);
                  setSoftKeyVisibility(true, true);
                  this.drawSoftKeys();
               } else {
                  // The first argument false leaves only the left soft key (slot 12) enabled. The
                  // slots change at the next drawSoftKeys call.
                  setSoftKeyVisibility(false, true);
                  this.clearSlot(13);
                  this.clearSlot(17);
                  if (GameCanvas.needsHint()) {
                     setPopupOpen(false);
                  }

                  // Reopens the pad after needsHint closed it, which re-registers region 10000 and
                  // resets the pad's tracking state.
                  if (!popupOpen) {
                     this.resetPopup(0);
                     setPopupOpen(true);
                  }

                  // decides whether the skill button (slot 0) can be shown
                  boolean skillAvailable;
                  check: {
                     // Any blocking condition gives false: pause, blocked actions, pick mode,
                     // cursor mode or certain player states. Outside mode 1, a usable target skill
                     // or special skill gives true at once, where usable means attributes[23] plus
                     // the cost is non-negative. Flag 4194304 skips straight to the last test,
                     // which needs canAct and attributes[23] of at least 45. Example:
                     // attributes[23] = 40 gives 40 - 45 = -5, so false.
                     if (!GameEngine.isPaused() && !GameCanvas.actionsBlocked && !GameCanvas.pickMode && GameEngine.player.state != 245 && GameEngine.player.state != 14 && GameEngine.player.state != 241 && (GameEngine.player.depth > 3 || GameEngine.player.prevState != 245 && GameEngine.player.prevState != 14) && !GameCanvas.skillBlocked && !GameCanvas.cursorMode) {
                        if (GameEngine.currentMode() != 1) {
                           if (GameEngine.player.attributes[23] + GameEngine.targetSkillCost >= 0 && GameEngine.activeTarget != null && GameCanvas.subMode != 0) {
                              skillAvailable = true;
                              break check;
                           }

                           if (GameEngine.player.hasFlag(262144) && GameEngine.player.attributes[23] + GameEngine.specialSkillCost >= 0) {
                              skillAvailable = true;
                              break check;
                           }
                        }

                        if (!GameEngine.player.hasFlag(4194304)) {
                           if (GameEngine.player.hasFlag(262144) && GameEngine.player.attributes[23] + GameEngine.specialSkillCost >= 0) {
                              skillAvailable = true;
                           } else if (GameEngine.activeTarget != null && GameEngine.player.attributes[23] + GameEngine.targetSkillCost >= 0 && GameCanvas.subMode != 0) {
                              skillAvailable = true;
                           } else {
                              skillAvailable = GameEngine.player.canAct() && GameEngine.player.attributes[23] - 45 >= 0;
                           }
                        } else {
                           skillAvailable = GameEngine.player.canAct() && GameEngine.player.attributes[23] - 45 >= 0;
                        }
                     } else {
                        skillAvailable = false;
                     }
                  }

                  if (skillAvailable) {
                     this.setSlot(0, PanelOffsets.skillButtonX, 0, 49, 49, 0);
                  } else {
                     this.clearSlot(0);
                  }

                  // Slot 22 covers the target panel. With subMode not 0 it is 50 px narrower and
                  // shorter by the strip between fireButtonY and the screen bottom. For instance,
                  // with fireButtonY 40 px above the bottom, the height drops by 40.
                  if ((GameEngine.player.state == 218 || GameEngine.player.state == 240) && GameEngine.player.hasFlag(268435456) && !GameEngine.panelHidden && GameCanvas.subMode == 0) {
                     this.setSlot(22, 150, 0, PanelOffsets.targetPanelWidth, PanelOffsets.targetPanelHeight, 0);
                  } else if (GameEngine.player.state == 218 && GameEngine.player.hasFlag(268435456) && !GameEngine.panelHidden && GameCanvas.subMode != 0) {
                     this.setSlot(22, 150, 0, PanelOffsets.targetPanelWidth - 50, PanelOffsets.targetPanelHeight - (ScreenLayout.screenHeight - PanelOffsets.fireButtonY), 0);
                  } else {
                     this.clearSlot(22);
                  }

                  // When needsSoftKeyHint holds, slot 5 becomes a 50 px box centred on the target
                  // cursor, or is removed while no cursor or popup is showing. Otherwise it goes
                  // back to the fixed fire-button position.
                  if (needsSoftKeyHint()) {
                     if (!GameCanvas.cursorVisible && !GameCanvas.popupVisible && !GameCanvas.cursorMode) {
                        this.clearSlot(5);
                     } else if (!this.isSlotActive(5) || GameCanvas.lastTargetX != GameCanvas.targetX || GameCanvas.lastTargetY != GameCanvas.targetY) {
                        this.clearSlot(5);
                        this.setSlot(5, GameCanvas.targetX - 25, GameCanvas.targetY - 25, 50, 50, 0);
                        GameCanvas.lastTargetX = GameCanvas.targetX;
                        GameCanvas.lastTargetY = GameCanvas.targetY;
                     }
                  } else if (!GameCanvas.isAltLayout()) {
                     // The slot is cleared when the recorded position differs from the fire
                     // button. That lets the following setSlot move it, since setSlot leaves
                     // active slots alone.
                     if (PanelOffsets.fireButtonX != GameCanvas.lastTargetX || PanelOffsets.fireButtonY != GameCanvas.lastTargetY) {
                        this.clearSlot(5);
                     }

                     this.setSlot(5, PanelOffsets.fireButtonX, PanelOffsets.fireButtonY, 55, 55, 0);
                     GameCanvas.lastTargetX = PanelOffsets.fireButtonX;
                     GameCanvas.lastTargetY = PanelOffsets.fireButtonY;
                  } else {
                     this.setSlot(5, PanelOffsets.fireButtonX + 27, PanelOffsets.fireButtonY, 55, 55, 0);
                     this.clearSlot(13);
                  }

                  // Slot 21 is hidden in any of these player states, flags or canvas modes, and
                  // shown as a 50 by 49 px box at menuButtonX, y 125, otherwise.
                  if ((GameEngine.player.state == 218 || GameEngine.player.state == 232 || GameEngine.player.state == 241 || GameEngine.player.state == 240) && GameEngine.player.hasFlag(268435456) || GameEngine.player.state == 502 && !GameEngine.player.hasFlag(-2147483648) || GameEngine.currentMode() == 1 && (GameCanvas.subMode == 2 || GameCanvas.subMode == 4) || GameEngine.player.state == 332 || GameEngine.player.hasFlag(1048576) || GameEngine.player.state == 254 || GameEngine.player.state == 64 || GameEngine.player.extraFlags == 524288 || GameCanvas.actionsBlocked || GameEngine.player.state == 260 || GameEngine.player.state == 261) {
                     this.clearSlot(21);
                  } else {
                     this.setSlot(21, PanelOffsets.menuButtonX, 125, 50, 49, 0);
                  }

                  if (GameCanvas.pickMode && GameCanvas.subMode != 0) {
                     if (!this.isSlotActive(16) || GameCanvas.lastTargetX != GameCanvas.targetX || GameCanvas.lastTargetY != GameCanvas.targetY) {
                        this.clearSlot(16);
                        this.setSlot(16, GameCanvas.targetX - 25, GameCanvas.targetY - 25, 50, 50, 0);
                        GameCanvas.lastTargetX = GameCanvas.targetX;
                        GameCanvas.lastTargetY = GameCanvas.targetY;
                     }
                  } else {
                     this.clearSlot(16);
                  }

                  if (GameCanvas.hasAlt && !GameCanvas.starHidden) {
                     if (!this.isSlotActive(11)) {
                        this.setSlot(11, 35, 5, 65, 80, 0);
                     }
                  } else {
                     this.clearSlot(11);
                  }
               }

               if (isCombatScreen()) {
                  if (!this.isSlotActive(8) || GameCanvas.lastTargetX != GameCanvas.targetX || GameCanvas.lastTargetY != GameCanvas.targetY) {
                     this.clearSlot(8);
                     this.setSlot(8, GameCanvas.targetX - 25, GameCanvas.targetY - 25, 50, 50, 0);
                     GameCanvas.lastTargetX = GameCanvas.targetX;
                     GameCanvas.lastTargetY = GameCanvas.targetY;
                  }
               } else {
                  this.clearSlot(8);
               }

               // Region 40001 is enabled only when select mode is on with selectionIndex 4 or 6 in
               // subMode 3, or selectionIndex 8 in subMode 0, the cases the swipe code below
               // reacts to. Drag deltas are measured only inside an enabled region.
               if (!GameCanvas.selectMode || (GameCanvas.selectionIndex != 4 && GameCanvas.selectionIndex != 6 || GameCanvas.subMode != 3) && (GameCanvas.selectionIndex != 8 || GameCanvas.subMode != 0)) {
                  this.addTouchRegion(40001, 0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight);
                  this.clearRegionFlag(40001);
               } else {
                  this.addTouchRegion(40001, 0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight);
               }

               if (isMenuScreen()) {
                  this.addTouchRegion(40000, 0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight);
               } else {
                  this.addTouchRegion(40000, 0, 0, BaseMetrics.baseWidth, BaseMetrics.baseHeight);
                  this.clearRegionFlag(40000);
               }

               // swipes while selecting are turned into direction key presses
               if (GameEngine.player != null && GameCanvas.selectMode) {
                  int key = -1;
                  // A leftward drag of more than 5 px gives key 52 and a rightward one gives 54.
                  // For example, dragDeltaX = -12 with selectionIndex 4 and subMode 3 presses 52.
                  // The check repeats on every tick while the delta lasts.
                  if (GameCanvas.selectionIndex == 4 && GameCanvas.subMode == 3 && GameCanvas.touchMenu.dragDeltaX < -5 && GameCanvas.touchMenu.dragDeltaX != -9999) {
                     key = 52;
                  }

                  if (GameCanvas.selectionIndex == 6 && GameCanvas.subMode == 3 && GameCanvas.touchMenu.dragDeltaX > 5) {
                     key = 54;
                  }

                  if (key == 52 || key == 54) {
                     this.pressKey(key);
                  }

                  if (GameCanvas.selectionIndex == 8 && GameCanvas.subMode == 0 && GameCanvas.touchMenu.dragDeltaY > 5) {
                     this.pressKey(56);
                  }
               }

               if (GameEngine.player != null && isMenuScreen()) {
                  GameCanvas.hintArrow = false;
                  int key = -1;
                  // attributes[41] names the direction expected. A drag of more than 5 px that way
                  // presses the matching key and sets hintArrow. Example: attributes[41] = 8 and
                  // dragDeltaY = 9 press 56.
                  if (GameEngine.player.attributes[41] == 2 && GameCanvas.touchMenu.dragDeltaY < -5 && GameCanvas.touchMenu.dragDeltaY != -9999) {
                     key = 50;
                  } else if (GameEngine.player.attributes[41] == 8 && GameCanvas.touchMenu.dragDeltaY > 5) {
                     key = 56;
                  } else if (GameEngine.player.attributes[41] == 4 && GameCanvas.touchMenu.dragDeltaX < -5 && GameCanvas.touchMenu.dragDeltaX != -9999) {
                     key = 52;
                  } else if (GameEngine.player.attributes[41] == 6 && GameCanvas.touchMenu.dragDeltaX > 5) {
                     key = 54;
                  }

                  if (key != -1) {
                     GameCanvas.hintArrow = true;
                     this.pressKey(key);
                  }
               }

               // This case runs replayTouch and replayDrag but not handleTouchUp, so no draw
               // commands are tested here.
               this.replayTouch();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 15:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               // Slot 8 is a 40 px type-0 box centred on okButtonX at y 200. popupMode 31 decides
               // which single soft key is shown.
               this.setSlot(8, PanelOffsets.okButtonX - 20, 200, 40, 40, 0);
               if (GameCanvas.popupMode == 31) {
                  setSoftKeyVisibility(false, true);
               } else {
                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 18:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               setSoftKeyVisibility(true, true);
               // One command covers the screen from x 35 rightwards, so a tap anywhere except the
               // 35 px left strip presses 53. That strip matches the 35 px soft-key slot placed
               // there on this screen.
               this.addDrawCommand(35, 0, ScreenLayout.screenWidth - 35, ScreenLayout.screenHeight, 53);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 19:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 21:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               setSoftKeyVisibility(true, false);
               if (GameCanvas.hasPanel()) {
                  this.addTouchRegion(20000, 0, 45, PanelOffsets.listWidth, PanelOffsets.listHeight);
               }

               // The number of rows comes from rowCounts for currentRow, not from rowCount as on
               // the other list screens.
               for(int i = 0; i < GameCanvas.rowCounts[GameCanvas.currentRow]; ++i) {
                  this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 23:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               setSoftKeyVisibility(true, true);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 24:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               setSoftKeyVisibility(true, true);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 25:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }
               } else {
                  if (GameCanvas.hasPanel()) {
                     this.addTouchRegion(20000, 0, 45, PanelOffsets.listWidth, PanelOffsets.listHeight);
                  }

                  for(int i = 0; i < GameCanvas.rowCount; ++i) {
                     if ((GameCanvas.rowFlags[i] & -2147483648) != Integer.MIN_VALUE) {
                        this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     } else {
                        this.addDrawCommand(GameCanvas.menuRows[i][0] + BaseMetrics.baseWidth, GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     }
                  }

                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 26:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               GameCanvas.logText("devuser****************************:");
               setSoftKeyVisibility(true, false);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 27:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               // Region 20000 is disabled first. The non-simple branch adds it again at the grid,
               // and because addTouchRegion writes flags 3 it becomes enabled again; in a simple
               // menu it stays disabled.
               this.clearRegionFlag(20000);
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }
               } else {
                  this.addTouchRegion(20000, 35, 96, PanelOffsets.gridWidth, PanelOffsets.gridHeight);
                  // Slots 4 and 6 are type 1, so these arrows fire when the finger lifts inside
                  // them.
                  this.setSlot(4, 2, 92, 40, 40, 1);
                  this.setSlot(6, PanelOffsets.rightArrowX - 20, 92, 40, 40, 1);
                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 28:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind == 0) {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  } else {
                     setSoftKeyVisibility(true, false);
                  }
               } else {
                  for(int i = 0; i < GameCanvas.rowCount; ++i) {
                     this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                  }

                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 29:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind == 0) {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }
               } else {
                  for(int i = 0; i < GameCanvas.menuRows.length; ++i) {
                     if ((GameCanvas.rowFlags[i] & -2147483648) != Integer.MIN_VALUE) {
                        this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     } else {
                        this.addDrawCommand(GameCanvas.menuRows[i][0] + BaseMetrics.baseWidth, GameCanvas.menuRows[i][1], GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     }
                  }
               }

               setSoftKeyVisibility(true, false);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 30:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               this.setSlot(4, 3, 93, 40, 40, 1);
               this.setSlot(6, PanelOffsets.pageArrowX - 20, 93, 40, 40, 1);
               // Arrow slots 4 and 6 fire on lift, and confirm slot 8 is a type-0 box centred on
               // confirmButtonX.
               this.setSlot(8, PanelOffsets.confirmButtonX - 20, 180, 40, 40, 0);
               setSoftKeyVisibility(true, false);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 31:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               // Only a simple menu of kind 0 gets the full-screen -6 command; every other state
               // shows both soft keys.
               if (GameCanvas.isSimpleMenu && GameCanvas.simpleMenuKind == 0) {
                  this.addDrawCommand(0, 0, 400, 240, -6);
               } else {
                  setSoftKeyVisibility(true, true);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 32:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }
               } else {
                  if (GameCanvas.hasPanel()) {
                     this.addTouchRegion(20000, 0, 45, PanelOffsets.listWidth, PanelOffsets.listHeight);
                  }

                  for(int i = 0; i < GameCanvas.rowCount; ++i) {
                     if ((GameCanvas.rowFlags[i] & -2147483648) != Integer.MIN_VALUE) {
                        this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     } else {
                        this.addDrawCommand(GameCanvas.menuRows[i][0] + BaseMetrics.baseWidth, GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     }
                  }

                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 33:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }
               } else {
                  this.setSlot(4, 2, 92, 40, 40, 1);
                  this.setSlot(6, PanelOffsets.rightArrowX - 20, 92, 40, 40, 1);
                  // With a delay in column 7, a lift on these slots starts the countdown in tick
                  // instead of pressing at once.
                  this.setSlotDelay(4, 5);
                  this.setSlotDelay(6, 5);
                  if (GameCanvas.isOptionEnabled(GameCanvas.lastOption)) {
                     // The confirm slot is 164 by 94 px, centred horizontally (half the screen
                     // width minus 82) and starting 47 px above the bottom edge. It is placed only
                     // while the last option is enabled.
                     this.setSlot(5, (ScreenLayout.screenWidth >> 1) - 82, ScreenLayout.screenHeight - 47, 164, 94, 1);
                     this.setSlotDelay(5, 5);
                  } else {
                     this.clearSlot(5);
                  }

                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 34:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               if (GameCanvas.isSimpleMenu) {
                  if (GameCanvas.simpleMenuKind != 0) {
                     setSoftKeyVisibility(true, true);
                  } else {
                     this.addDrawCommand(0, 0, 400, 240, -6);
                  }

                  if (GameCanvas.selectedTab == 2) {
                     setSoftKeyVisibility(true, false);
                  }
               } else {
                  if (GameCanvas.hasPanel()) {
                     this.addTouchRegion(20000, 0, 45, PanelOffsets.listWidth, PanelOffsets.listHeight);
                  }

                  for(int i = 0; i < GameCanvas.rowCount; ++i) {
                     if ((GameCanvas.rowFlags[i] & -2147483648) != Integer.MIN_VALUE) {
                        this.addDrawCommand(GameCanvas.menuRows[i][0], GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     } else {
                        this.addDrawCommand(GameCanvas.menuRows[i][0] + BaseMetrics.baseWidth, GameCanvas.menuRows[i][1] + GameCanvas.scrollOffset, GameCanvas.menuRows[i][2], GameCanvas.menuRows[i][3], 53);
                     }
                  }

                  setSoftKeyVisibility(true, false);
               }

               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.handleTouchUp();
               this.replayDrag();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
            break;
         case 36:
            if (this.stateChanged || this.forceRedraw) {
               this.forceRedraw = false;
               this.resetDrawState();
               // The first argument false leaves only slot 12 enabled.
               setSoftKeyVisibility(false, true);
               this.drawSoftKeys();
            }

            if (this.delayCounter < 0) {
               this.replayTouch();
               this.handleTouchUp();
               if (this.lastRegion != this.touchedRegion) {
                  if (this.lastRegion >= 0) {
                     this.closePopup();
                  }

                  this.lastRegion = this.touchedRegion;
               }

               if (this.selectedRegion >= 0) {
                  this.closePopup();
                  this.selectedRegion = -1;
               }
            }
         }

         // the direction pad presses the key under the finger and releases the previous one
         if (popupOpen) {
            if (popupOpen && popupState == 0) {
               // isKeyPressedSet reports whether the pad region is under the finger. While it is,
               // a change of sector releases the old key before pressing the new one, so at most
               // one pad key is held; moving from the sector for 54 to the one for 57 releases 54,
               // then presses 57. The dead-zone result -9999 only releases. When the finger
               // leaves, both tracked keys are released and reset.
               if (this.isKeyPressedSet(10000)) {
                  popupHitId = this.pickPopupSlot();
                  if (activePopupId != popupHitId) {
                     if (activePopupId >= 0) {
                        this.releaseKey(activePopupId);
                        activePopupId = -1;
                     }

                     if (popupHitId >= 0) {
                        activePopupId = popupHitId;
                        this.pressKey(popupHitId);
                     }
                  }
               } else {
                  if (popupHitId >= 0) {
                     this.releaseKey(popupHitId);
                  }

                  if (activePopupId >= 0) {
                     this.releaseKey(activePopupId);
                  }

                  popupHitId = -1;
                  activePopupId = -1;
               }
            }
         }

         // Only while this is true do the three handlers below hit-test.
         drawing = true;
         if (pressKind != -1) {
            // Slots are tested first. A slot tap calls clearPressState, and pressKind is read
            // again for handleTouch, so the same touch then reaches the draw commands as kind -1.
            this.handleSlotTouch(pressX, pressY, pressKind);
            this.handleTouch(pressX, pressY, pressKind);
         }

         // Region tracking runs only when some region exists. It also records the touch point that
         // the pad's sector lookup reads.
         if (this.touchRegionCount > 0) {
            this.updateTouchDrag(pressX, pressY, pressKind);
         }

         drawing = false;
      }
   }

   public final void requestRedraw() {
      this.forceRedraw = true;
   }

   /**
    * Marks only the first row whose key matches. A key that no slot carries is never marked, so
    * tick does not release it.
    */
   private void markDirtyByKey(int key) {
      for(int i = 0; i < 23; ++i) {
         if (this.slots[i][4] == key) {
            this.slotsDirty = true;
            this.dirtySlots[i] = true;
            return;
         }
      }

   }

   /**
    * True while a delayed fire of slot 12 is counting down.
    */
   public final boolean isFrameMenuOpen(int slot) {
      return inSubmenu && popupMode == 1 && this.activeSlot == 12;
   }

   /**
    * Active means state 1 (idle) or 2 (held).
    */
   public final boolean isSlotActive(int slot) {
      return this.slots[slot][5] > 0;
   }

   /**
    * Deactivating sets state 0 and leaves the geometry as it is. No release is sent for a held
    * key.
    */
   public final void clearSlot(int slot) {
      if (this.isSlotActive(slot)) {
         this.slots[slot][5] = 0;
      }

   }

   /**
    * Writes geometry and type only to an inactive slot and makes it active. Called on an active
    * slot it changes nothing, which is why moving a slot needs clearSlot first. The delay in
    * column 7 is left unchanged.
    */
   public final void setSlot(int slot, int x, int y, int width, int height, int flags) {
      if (!this.isSlotActive(slot)) {
         this.slots[slot][0] = x;
         this.slots[slot][1] = y;
         this.slots[slot][2] = width;
         this.slots[slot][3] = height;
         this.slots[slot][5] = 1;
         this.slots[slot][6] = flags;
      }

   }

   /**
    * Places a type-1 slot, one that fires when the finger lifts.
    */
   private void setSlotTimed(int slot, int x, int y, int width, int height) {
      this.setSlot(slot, x, y, width, height, 1);
   }

   public final void clearAllSlots() {
      for(int i = 0; i < this.slots.length; ++i) {
         this.clearSlot(i);
      }

   }

   private void replayTouch() {
      this.handleSlotTouch(pressX, pressY, pressKind);
   }

   /**
    * Slots are scanned from the highest index down, and the first one containing the point takes
    * the touch; lower slots that overlap it see hit already set. Bounds here include both edges,
    * so a 50 px slot at x 0 accepts x from 0 to 50.
    */
   private void handleSlotTouch(int x, int y, int kind) {
      // The focus countdown runs on every call, even while drawing is false.
      if (this.focusTimer > 0) {
         --this.focusTimer;
         if (this.focusTimer == 0) {
            this.focusedSlot = -1;
         }
      }

      if (drawing) {
         if (kind == -1) {
            hoverSlot = -1;
         } else {
            boolean hit = false;
            int[] currentSlot = null;

            int slotIndex;
            for(slotIndex = this.slots.length - 1; slotIndex >= 0; --slotIndex) {
               currentSlot = this.slots[slotIndex];
               if (this.isSlotActive(slotIndex)) {
                  switch(currentSlot[6]) {
                  case 0:
                     // Type 0 holds the key while the finger is inside. It is pressed once on
                     // entry, since state 2 blocks a repeat, and released on lift, when the finger
                     // slides out, or when another slot took the touch first.
                     if (!hit && x >= currentSlot[0] && x <= currentSlot[0] + currentSlot[2] && y >= currentSlot[1] && y <= currentSlot[1] + currentSlot[3]) {
                        hit = true;
                        if (kind == 1) {
                           releaseKey(currentSlot[4]);
                           // Setting kind to -1 makes the remaining slots in this scan treat the
                           // touch as gone.
                           kind = -1;
                           currentSlot[5] = 1;
                           this.clearPressState();
                           continue;
                        }

                        if (kind != 2 && kind != 0) {
                           continue;
                        }

                        if (currentSlot[5] != 2) {
                           this.pressKey(currentSlot[4]);
                        }

                        this.focusSlot(slotIndex);
                        currentSlot[5] = 2;
                        continue;
                     }

                     if (currentSlot[5] == 2) {
                        releaseKey(currentSlot[4]);
                     }

                     currentSlot[5] = 1;
                     continue;
                  case 1:
                     // Type 1 fires only on a lift inside the slot; press and drag just highlight
                     // it. An immediate fire is marked dirty so tick releases it, while a slot
                     // with a delay starts the popupTimer countdown instead.
                     if (hit || x < currentSlot[0] || x > currentSlot[0] + currentSlot[2] || y < currentSlot[1] || y > currentSlot[1] + currentSlot[3]) {
                        currentSlot[5] = 1;
                        continue;
                     }

                     hit = true;
                     if (kind == 1) {
                        if (currentSlot[7] > 0) {
                           inSubmenu = true;
                           popupMode = 1;
                           popupTimer = currentSlot[7];
                           this.activeSlot = slotIndex;
                           this.popupValue = 1;
                           this.popupFlags = 7;
                        } else {
                           this.pressKey(currentSlot[4]);
                           this.clearPressState();
                           currentSlot[5] = 1;
                           this.markDirtyByKey(currentSlot[4]);
                           this.focusSlot(slotIndex);
                        }
                        continue;
                     }

                     if (kind != 2 && kind != 0) {
                        continue;
                     }

                     this.focusSlot(slotIndex);
                     currentSlot[5] = 2;
                     continue;
                  case 2:
                     // Type 2 fires on first contact (kind 2), and drags do not fire it.
                     // clearPressState changes only the static kind, so the local kind is still 2
                     // and the slot is then shown as held.
                     if (hit || x < currentSlot[0] || x > currentSlot[0] + currentSlot[2] || y < currentSlot[1] || y > currentSlot[1] + currentSlot[3]) {
                        currentSlot[5] = 1;
                        continue;
                     }

                     hit = true;
                     if (kind == 2) {
                        if (currentSlot[7] > 0) {
                           inSubmenu = true;
                           popupMode = 1;
                           popupTimer = currentSlot[7];
                           this.activeSlot = slotIndex;
                           this.popupValue = 1;
                           this.popupFlags = 7;
                        } else {
                           this.pressKey(currentSlot[4]);
                           this.clearPressState();
                           this.markDirtyByKey(currentSlot[4]);
                           currentSlot[5] = 1;
                        }
                     }

                     if (kind == 2 || kind == 0) {
                        this.focusSlot(slotIndex);
                        currentSlot[5] = 2;
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * A slot counts as focused while held, or for the short window after focusSlot while it is idle
    * again.
    */
   public final boolean isSlotFocused(int slot) {
      return this.slots[slot][5] == 2 || slot == this.focusedSlot && this.slots[slot][5] == 1 && this.focusTimer > 0;
   }

   /**
    * Column 7 receives 5 here. handleSlotTouch copies it into popupTimer when the slot fires.
    */
   private void setSlotDelay(int slot, int delay) {
      this.slots[slot][7] = 5;
   }

   /**
    * Zeroes every column except the key code, so all slots become inactive while each row keeps
    * its key.
    */
   public final void resetSlots() {
      for(int i = 0; i < this.slots.length; ++i) {
         for(int j = 0; j < this.slots[i].length; ++j) {
            if (j != 4) {
               this.slots[i][j] = 0;
            }
         }
      }

   }

   private void focusSlot(int slot) {
      this.focusedSlot = slot;
      this.focusTimer = 1;
   }

   /**
    * Drops all draw commands and the hover. It runs before each rebuild and when a vertical drag
    * starts scrolling.
    */
   public final void resetDrawState() {
      this.drawCount = 0;
      hoverSlot = -1;
      this.pendingCount = 0;
   }

   /**
    * Commands beyond 20 are dropped without notice. base = drawCount * 5, so the third command
    * (drawCount 2) fills entries 10 to 14.
    */
   public final void addDrawCommand(int x, int y, int width, int height, int key) {
      if (this.drawCount < 20) {
         int base = this.drawCount * 5;
         this.drawCommands[base] = x;
         this.drawCommands[base + 1] = y;
         this.drawCommands[base + 2] = width;
         this.drawCommands[base + 3] = height;
         this.drawCommands[base + 4] = key;
         ++this.drawCount;
      }
   }

   private int handleTouchUp() {
      return this.handleTouch(pressX, pressY, pressKind);
   }

   /**
    * Returns the index of the draw command under the point, or -1. Press and drag select a row or
    * tab, and a lift on the same command presses its key and marks it for release.
    */
   private int handleTouch(int x, int y, int kind) {
      if (!drawing) {
         return -1;
      }

      // With a panel shown, draw commands react only when the point lies in an enabled region. The
      // first such region's id becomes selectedRegion, unless one is already selected, in which
      // case nothing is found and -1 is returned.
      if (GameCanvas.hasPanel()) {
         boolean found = false;
         int base = 0;

         for(int i = 0; i < this.touchRegionCount; ++i) {
            if (this.selectedRegion < 0 && (this.touchRegions[base + 5] & 1) != 0 && (this.touchRegions[base + 5] & 2) != 0 && isPointInRect(x, y, this.touchRegions[base + 1], this.touchRegions[base + 2], this.touchRegions[base + 3], this.touchRegions[base + 4])) {
               this.selectedRegion = this.touchRegions[base];
               found = true;
            }

            // Every region's touched bit is cleared here. updateTouchDrag sets it again for the
            // region under the finger.
            this.touchRegions[base + 5] &= -5;
            base += 6;
         }

         if (!found) {
            return -1;
         }
      }

      if (kind == -1) {
         hoverSlot = -1;
         return -1;
      }

      int selectedIndex = -1;
      int base = 0;

      for(int i = 0; i < this.drawCount; ++i) {
         int screenX = this.drawCommands[base];
         int screenY = this.drawCommands[base + 1];
         int width = this.drawCommands[base + 2];
         int height = this.drawCommands[base + 3];
         base += 5;
         // Left and top edges count as inside and right and bottom do not. The first command in
         // build order wins.
         if (x >= screenX && y >= screenY && x < screenX + width && y < screenY + height) {
            selectedIndex = i;
            break;
         }
      }

      if (selectedIndex >= 0) {
         switch(kind) {
         case 0:
         case 2:
            hoverSlot = selectedIndex;
            if (GameCanvas.isSimpleMenu) {
               // In a simple menu the command index maps to a tab: command 0 selects tab 1 and
               // command 1 selects tab 0.
               if (GameCanvas.selectedTab != (selectedIndex + 1) % 2) {
                  GameCanvas.selectedTab = (selectedIndex + 1) % 2;
               }
               break;
            }

            GameCanvas.selectedRow = selectedIndex;
            break;
         case 1:
            // A lift fires only if it lands on the command that the press was hovering, and then
            // only strictly inside its edges. A lift elsewhere just drops the stored touch.
            if (hoverSlot == selectedIndex) {
               int left = this.drawCommands[selectedIndex * 5];
               int top = this.drawCommands[selectedIndex * 5 + 1];
               int width = this.drawCommands[selectedIndex * 5 + 2];
               int height = this.drawCommands[selectedIndex * 5 + 3];
               if (pressX > left && pressY > top && pressX < left + width && pressY < top + height) {
                  if (GameCanvas.isSimpleMenu) {
                     GameCanvas.selectedTab = (selectedIndex + 1) % 2;
                  } else if (GameCanvas.screenMode == 11 && selectedIndex < 5) {
                     GameCanvas.selectedRow = GameCanvas.rowBase + selectedIndex;
                  }

                  this.pressKey(this.drawCommands[selectedIndex * 5 + 4]);
                  this.markDirtyByKey(this.drawCommands[selectedIndex * 5 + 4]);
               }
               break;
            }

            this.clearPressState();
            break;
         default:
            break;
         }
      } else {
         // A miss clears the hover and, except on screen 27, the selected row.
         if (hoverSlot >= 0) {
            hoverSlot = selectedIndex;
         }

         if (GameCanvas.screenMode != 27) {
            GameCanvas.selectedRow = -1;
         }
      }

      return selectedIndex;
   }

   /**
    * Reuses the entry with the same id, otherwise the first entry whose in-use bit is clear,
    * otherwise appends while fewer than 20 exist; an unplaceable new id is ignored. The entry gets
    * flags 3, so adding a disabled region again enables it.
    */
   private void addTouchRegion(int id, int x, int y, int w, int h) {
      int where = -1;
      int base = 0;

      for(int i = 0; i < this.touchRegionCount; ++i) {
         if (this.touchRegions[base] == id) {
            where = i;
            break;
         }

         base += 6;
      }

      if (where == -1) {
         base = 0;

         for(int i = 0; i < this.touchRegionCount; ++i) {
            if ((this.touchRegions[base + 5] & 1) == 0) {
               where = i;
               break;
            }

            base += 6;
         }
      }

      if (where == -1 && this.touchRegionCount < 20) {
         where = this.touchRegionCount;
         ++this.touchRegionCount;
      }

      if (where >= 0) {
         int offset = where * 6;
         this.touchRegions[offset] = id;
         this.touchRegions[offset + 1] = x;
         this.touchRegions[offset + 2] = y;
         this.touchRegions[offset + 3] = w;
         this.touchRegions[offset + 4] = h;
         this.touchRegions[offset + 5] = 3;
      }

      // keep regions sorted by id for findRegionIndex
      int outer = 0;
      int[] temp = new int[6];

      // Exchange sort over whole six-int records: each entry is compared with every later one and
      // swapped when its id is larger. Example: ids 40000, 10000, 20000 become 10000, 40000, 20000
      // after the first pass and 10000, 20000, 40000 after the second.
      for(int i = 0; i < this.touchRegionCount - 1; ++i) {
         int inner = outer + 6;

         for(int k = i + 1; k < this.touchRegionCount; ++k) {
            if (this.touchRegions[outer] > this.touchRegions[inner]) {
               System.arraycopy(this.touchRegions, outer, temp, 0, 6);
               System.arraycopy(this.touchRegions, inner, this.touchRegions, outer, 6);
               System.arraycopy(temp, 0, this.touchRegions, inner, 6);
            }

            inner += 6;
         }

         outer += 6;
      }

   }

   /**
    * Clears the enabled bit (value 2) of region id and keeps the entry in use, so hit tests skip
    * it until addTouchRegion writes flags 3 again. An unknown id does nothing.
    */
   private void clearRegionFlag(int id) {
      int m;
      if ((m = this.findRegionIndex(id)) >= 0) {
         this.touchRegions[m * 6 + 5] &= -3;
      }

   }

   /**
    * Forgets every region at once. The entries stay in the array and are overwritten by later
    * additions.
    */
   public final void clearTouchRegions() {
      this.touchRegionCount = 0;
   }

   /**
    * Stores the touch point, then updates region flags and drag deltas by kind. touchedRegion and
    * selectedRegion are reset first, so they describe only this call.
    */
   private void updateTouchDrag(int touchPosX, int touchPosY, int kind) {
      if (drawing) {
         if (this.touchRegionCount != 0) {
            this.touchX = touchPosX;
            this.touchY = touchPosY;
            this.touchedRegion = -1;
            this.selectedRegion = -1;
            switch(kind) {
            case -1:
               // touchMode makes the clear run once per idle period instead of on every tick.
               if (this.touchMode != -1) {
                  this.touchMode = -1;

                  for(int i = 0; i < this.touchRegionCount; ++i) {
                     this.touchRegions[i * 6 + 5] &= -5;
                  }
               }

               return;
            case 0:
            case 2:
               this.touchMode = kind;
               boolean found = false;

               for(int i = 0; i < this.touchRegionCount; ++i) {
                  if ((this.touchRegions[i * 6 + 5] & 1) != 0 && (this.touchRegions[i * 6 + 5] & 2) != 0) {
                     int left = this.touchRegions[i * 6 + 1];
                     int top = this.touchRegions[i * 6 + 2];
                     int width = this.touchRegions[i * 6 + 3];
                     int height = this.touchRegions[i * 6 + 4];
                     if (!found && isPointInRect(touchPosX, touchPosY, left, top, width, height)) {
                        found = true;
                        // A delta of -9999 means this contact has no start yet, so the current
                        // point becomes the start and the first delta is 0.
                        if (this.dragDeltaX == -9999 || this.dragDeltaY == -9999) {
                           this.dragStartX = this.touchX;
                           this.dragStartY = this.touchY;
                        }

                        // On screen 14 the raw contact point is copied into player attributes 19
                        // and 20.
                        if (GameCanvas.screenMode == 14) {
                           GameEngine.player.attributes[19] = touchPosX;
                           GameEngine.player.attributes[20] = touchPosY;
                        }

                        this.dragDeltaX = this.touchX - this.dragStartX;
                        this.dragDeltaY = this.touchY - this.dragStartY;
                        this.touchRegions[i * 6 + 5] |= 4;
                        this.touchedRegion = i;
                        // Example: a press at y 100 that moves to y 106 gives dragDeltaY 6. That
                        // drops all draw commands and the selected row, so a scroll cannot end as
                        // a tap on a row.
                        if (Math.abs(this.dragDeltaY) >= 5 && GameCanvas.hasPanel() && GameCanvas.screenMode != 27) {
                           this.resetDrawState();
                           GameCanvas.selectedRow = -1;
                        }
                     } else {
                        this.touchRegions[i * 6 + 5] &= -5;
                     }
                  }
               }

               return;
            case 1:
               // Resetting the deltas to -9999 ends the drag, so the swipe checks in screen 14
               // stop firing.
               this.dragDeltaX = -9999;
               this.dragDeltaY = -9999;
               this.touchMode = kind;

               for(int i = 0; i < this.touchRegionCount; ++i) {
                  if (this.selectedRegion < 0 && (this.touchRegions[i * 6 + 5] & 1) != 0 && (this.touchRegions[i * 6 + 5] & 2) != 0 && isPointInRect(touchPosX, touchPosY, this.touchRegions[i * 6 + 1], this.touchRegions[i * 6 + 2], this.touchRegions[i * 6 + 3], this.touchRegions[i * 6 + 4])) {
                     this.selectedRegion = this.touchRegions[i * 6];
                  }

                  this.touchRegions[i * 6 + 5] &= -5;
               }

               // A lift inside an enabled region consumes the stored touch. The next tick's screen
               // case then sees selectedRegion and calls closePopup.
               if (this.selectedRegion >= 0) {
                  this.clearPressState();
               }
            }

         }
      }
   }

   private void replayDrag() {
      this.updateTouchDrag(pressX, pressY, pressKind);
   }

   /**
    * Looks up region 10000 and reports whether its touched bit (4) is set, as maintained by
    * updateTouchDrag.
    */
   public final boolean isKeyPressedSet(int id) {
      int m;
      return (m = this.findRegionIndex(10000)) >= 0 && (this.touchRegions[m * 6 + 5] & 4) != 0;
   }

   /**
    * Binary search over the ids, which addTouchRegion keeps sorted. Example with ids 10000, 20000,
    * 40000 and id 30000: mid 1 holds 20000, so low becomes 2; mid 2 holds 40000, so high becomes 2
    * and the loop ends with -1.
    */
   private int findRegionIndex(int id) {
      int low = 0;
      int high = this.touchRegionCount;

      while(high > low) {
         int mid = low + (high - low >> 1);
         int midId = this.touchRegions[mid * 6];
         if (id > midId) {
            low = mid + 1;
            continue;
         }

         if (id >= midId) {
            return mid;
         }

         high = mid;
      }

      return -1;
   }

   /**
    * Clears the menu frame and selected item when the screen changes.
    */
   public final void resetMenu() {
      this.frameIndex = 0;
      this.selectedItem = null;
   }

   /**
    * Places soft-key slots 12 and 13 as type-1 slots with a delay, so a soft key fires after
    * tick's countdown once the finger lifts. Because setSlot skips active slots, a soft key that
    * is already placed keeps its position.
    */
   private void drawSoftKeys() {
      if (!menuLocked) {
         if (leftSoftKeyVisible) {
            if (GameCanvas.isSimpleMenu) {
               this.setSlotTimed(12, 0, PanelOffsets.leftSoftKeyY, 54, 40);
               this.setSlotDelay(12, 5);
            } else if (GameCanvas.screenMode == 14 || GameCanvas.screenMode == 18) {
               this.setSlotTimed(12, 0, 0, 35, 35);
               this.setSlotDelay(12, 5);
            } else {
               this.setSlotTimed(12, 0, PanelOffsets.leftSoftKeyY, 54, 40);
               this.setSlotDelay(12, 5);
            }
         } else {
            this.clearSlot(12);
         }

         if (rightSoftKeyVisible) {
            if (GameCanvas.isSimpleMenu) {
               this.setSlotTimed(13, PanelOffsets.rightSoftKeyX, PanelOffsets.rightSoftKeyY, 54, 40);
               this.setSlotDelay(13, 5);
            } else {
               this.setSlotTimed(13, PanelOffsets.rightSoftKeyX, PanelOffsets.rightSoftKeyY, 54, 40);
               this.setSlotDelay(13, 5);
            }
         } else {
            this.clearSlot(13);
         }

      } else {
         // The alternative placement puts slot 12 at x 300 (100 by 40 px) and slot 13 near the
         // top-left corner, and sets no delays.
         if (leftSoftKeyVisible) {
            this.setSlotTimed(12, 300, 0, 100, 40);
         } else {
            this.clearSlot(12);
            menuLocked = false;
         }

         if (rightSoftKeyVisible) {
            this.setSlotTimed(13, 7, 7, 40, 40);
         } else {
            this.clearSlot(13);
            menuLocked = false;
         }

      }
   }

   /**
    * The first argument goes to rightSoftKeyVisible and the second to leftSoftKeyVisible. For
    * example, (true, false) enables only slot 13.
    */
   private static void setSoftKeyVisibility(boolean rightVisible, boolean leftVisible) {
      leftSoftKeyVisible = leftVisible;
      rightSoftKeyVisible = rightVisible;
   }

   /**
    * Edges are excluded. For a rect at left 0 with width 50, x must be 1 to 49.
    */
   private static boolean isPointInRect(int x, int y, int left, int top, int width, int height) {
      return x > left && y > top && x < left + width && y < top + height;
   }

   /**
    * Resets pad tracking and registers region 10000 as a 184 px square at x -33, y 87 (158 - 82 -
    * 10 + 21). Its centre, (59, 179), is the point pickPopupSlot measures from.
    */
   private void resetPopup(int mode) {
      popupOpen = false;
      popupHitId = -1;
      activePopupId = -1;
      popupState = 0;
      popupBlocked = false;
      addTouchRegion(10000, -33, menuBaseY - 82 - 10 + 21, 184, 184);
   }

   /**
    * Presses the current sector's key only when popupState is not 0, the case in which tick's pad
    * block is not driving keys. The key is marked so the next tick releases it, and a dead-zone
    * result is not pressed.
    */
   private void closePopup() {
      if (popupOpen) {
         if (popupOpen && popupState != 0) {
            popupHitId = this.pickPopupSlot();
            if (popupHitId >= 0) {
               this.pressKey(popupHitId);
               this.markDirtyByKey(popupHitId);
            }
         }

         popupHitId = -1;
      }
   }

   /**
    * Closing the pad also clears keyHeld.
    */
   private static void setPopupOpen(boolean open) {
      popupOpen = open;
      if (!open) {
         keyHeld = false;
      }

   }

   // maps the touch position around the pad centre to one of twelve direction sectors
   private int pickPopupSlot() {
      // Offsets are measured from (59, centerY), that is (59, 179).
      int dy = this.touchY - centerY;
      int dx = this.touchX - 59;
      int region = 0;
      // The offset is rotated into the quadrant where dx and dy are both non-negative, and region
      // becomes 0, 3, 6 or 9 to choose that quadrant's group in directionKeys.
      if (dx < 0 && dy < 0) {
         region = 6;
         dx = -dx;
         dy = -dy;
      } else if (dx < 0) {
         region = 3;
         int tmp = -dx;
         dx = dy;
         dy = tmp;
      } else if (dy < 0) {
         region = 9;
         int tmp = -dy;
         dy = dx;
         dx = tmp;
      }

      // Both components under 11 px means the finger is in the central dead zone, and -9999 is
      // returned.
      if (dx < 11 && dy < 11) {
         return -9999;
      } else {
         if (dx != 0) {
            // ratio is dy/dx scaled by 256, and squared is its square over 256. Example: dx = 30,
            // dy = 30 gives ratio 256 and squared 256, which is above 54 and up to 1200, so the
            // middle key of the group is returned. dx = 30, dy = 0 gives 0 and the first key.
            int ratio = (dy << 8) / dx;
            int squared;
            if ((squared = ratio * ratio >> 8) <= 54) {
               return directionKeys[region];
            }

            if (squared <= 1200) {
               return directionKeys[region + 1];
            }

            return directionKeys[region + 2];
         }

         return directionKeys[region + 2];
      }
   }

   /**
    * The distance is truncated by the int cast. Example: dx = dy = 18 gives sqrt(648) ≈ 25.4,
    * which truncates to 25, so the point is outside.
    */
   public static boolean isInsideCircle(int x, int y) {
      int dx = x - 59;
      int dy = y - 177;
      return (int)Math.sqrt(dx * dx + dy * dy) < 25;
   }

   /**
    * Projects the point onto a 25 px circle around (59, 177). Example: (89, 137) gives dx 30 and
    * dy 40, so distance 50, stepX 15 and stepY 20, which puts the aim at (74, 157). The point must
    * not be the centre itself, because the distance is the divisor.
    */
   public static void computeAim(int x, int y) {
      int dx = x - 59;
      int dy = 177 - y;
      int distance;
      int stepX = dx * 25 / (distance = (int)Math.sqrt(dx * dx + dy * dy));
      int stepY = (int)Math.sqrt(625 - stepX * stepX);
      aimX = stepX + 59;
      if (y > 177) {
         aimY = 177 - -stepY;
      } else {
         aimY = 177 - stepY;
      }

   }

   /**
    * Wraps the two coordinates in a new two-element array.
    */
   private static int[] makePoint(int x, int y) {
      int[] point;
      return point = new int[]{x, y};
   }

   /**
    * Sets keyHeld, resets lastKeyTime and applies per-screen remaps or side effects before
    * forwarding the key to the canvas. releaseKey repeats the screen-14 remaps, so a press and its
    * release reach the canvas with the same code as long as selectionIndex has not changed in
    * between.
    */
   private void pressKey(int key) {
      keyHeld = true;
      GameCanvas.lastKeyTime = 0L;
      if (GameCanvas.screenMode == 14) {
         // On screen 14, 9996 becomes 48 plus selectionIndex for indexes 0 to 9 (index 3 gives
         // 51), and any other index leaves 9996. The rank check that follows can override the
         // result with 53.
         if (key == 9996) {
            if (GameCanvas.selectionIndex == 0) {
               key = 48;
            } else if (GameCanvas.selectionIndex == 1) {
               key = 49;
            } else if (GameCanvas.selectionIndex == 2) {
               key = 50;
            } else if (GameCanvas.selectionIndex == 3) {
               key = 51;
            } else if (GameCanvas.selectionIndex == 4) {
               key = 52;
            } else if (GameCanvas.selectionIndex == 5) {
               key = 53;
            } else if (GameCanvas.selectionIndex == 6) {
               key = 54;
            } else if (GameCanvas.selectionIndex == 7) {
               key = 55;
            } else if (GameCanvas.selectionIndex == 8) {
               key = 56;
            } else if (GameCanvas.selectionIndex == 9) {
               key = 57;
            }

            if (PlayerInfo.rank == 5 && (!PlayerInfo.hasRank() || !PlayerInfo.isPremium)) {
               key = 53;
            }
         } else if (key == 9995) {
            key = 48;
         } else if (key == 9990) {
            key = 48;
         } else if (key == 9991 && (GameCanvas.quickMenuOpen = !GameCanvas.quickMenuOpen)) {
            GameCanvas.openScreen(18);
         }
      } else if (GameCanvas.screenMode == 6) {
         if (key == 9994) {
            // 9994 advances the counter but resets it when it lands on 4 to 7 or above 9. 9993
            // advances it and keeps it only on 3 to 8 or from 10 upwards. Example: from 0, three
            // 9994 presses reach 3, and a 9993 then reaches 4, which is kept.
            ++keyPressCount;
            if (keyPressCount > 3 && keyPressCount < 8 || keyPressCount > 9) {
               keyPressCount = 0;
            }
         } else if (key == 9993) {
            ++keyPressCount;
            if (GameCanvas.debugMode) {
               GameCanvas.debugOption = !GameCanvas.debugOption;
            } else {
               GameCanvas.debugOption = false;
            }

            // a full key sequence toggles the debug mode
            if (keyPressCount >= 3 && (keyPressCount <= 8 || keyPressCount >= 10)) {
               if (keyPressCount == 10) {
                  keyPressCount = 0;
                  GameCanvas.debugMode = !GameCanvas.debugMode;
               }
            } else {
               keyPressCount = 0;
            }
         } else if (key == 9992 && GameCanvas.debugMode) {
            GameCanvas.debugOption = !GameCanvas.debugOption;
         }
      } else if (GameCanvas.screenMode == 11) {
         // On screen 11, these keys act only in debug mode: 9994 flips debugDisplay, 9993 flips
         // player flag 67108864, and 9992 resets the HUD values and sets player mode 1020.
         if (key == 9994 && GameCanvas.debugMode) {
            GameCanvas.debugDisplay = !GameCanvas.debugDisplay;
         } else if (key == 9993 && GameCanvas.debugMode) {
            if (GameEngine.player.hasFlag(67108864)) {
               GameEngine.player.clearFlag(67108864);
            } else {
               GameEngine.player.setFlag(67108864);
            }
         } else if (key == 9992 && GameCanvas.debugMode) {
            GameCanvas.hudX = 0;
            GameCanvas.hudY = 7;
            GameCanvas.hudZ = 7;
            GameEngine.player.setMode(1020);
         }
      }

      // The key is forwarded in every case, remapped or not.
      gameCanvas.keyPressed(key);
   }

   public static void refreshGame() {
      GameCanvas.refresh();
   }

   /**
    * Clears keyHeld, resets lastKeyTime and applies the same screen-14 remaps as pressKey, reading
    * selectionIndex at release time, before forwarding to keyReleased.
    */
   private void releaseKey(int key) {
      keyHeld = false;
      GameCanvas.lastKeyTime = 0L;
      if (GameCanvas.screenMode == 14) {
         if (key == 9996) {
            if (GameCanvas.selectionIndex == 0) {
               key = 48;
            } else if (GameCanvas.selectionIndex == 1) {
               key = 49;
            } else if (GameCanvas.selectionIndex == 2) {
               key = 50;
            } else if (GameCanvas.selectionIndex == 3) {
               key = 51;
            } else if (GameCanvas.selectionIndex == 4) {
               key = 52;
            } else if (GameCanvas.selectionIndex == 5) {
               key = 53;
            } else if (GameCanvas.selectionIndex == 6) {
               key = 54;
            } else if (GameCanvas.selectionIndex == 7) {
               key = 55;
            } else if (GameCanvas.selectionIndex == 8) {
               key = 56;
            } else if (GameCanvas.selectionIndex == 9) {
               key = 57;
            }

            if (PlayerInfo.rank == 5 && (!PlayerInfo.hasRank() || !PlayerInfo.isPremium)) {
               key = 53;
            }
         } else if (key == 9995) {
            key = 48;
         } else if (key == 9990) {
            key = 48;
         }
      }

      gameCanvas.keyReleased(key);
   }

   /**
    * Private, so getInstance is the only way to create the controller. The canvas is kept in a
    * static field shared by pressKey and releaseKey.
    */
   private TouchMenuController(GameCanvas canvas) {
      gameCanvas = canvas;
      pressX = -9999;
      pressY = -9999;
   }

   /**
    * Creates the instance on the first call. Later calls return it and ignore canvas, so
    * gameCanvas keeps the first canvas passed.
    */
   public static TouchMenuController getInstance(GameCanvas canvas) {
      if (instance == null) {
         instance = new TouchMenuController(canvas);
      }

      return instance;
   }

   static {
      // centerY is 158 + 21 = 179, the centre of the pad region registered by resetPopup.
      centerY = menuBaseY + 21;
      popupOpen = false;
      popupHitId = -1;
      activePopupId = -1;
      // popupState starts at -1, so tick's pad block stays inactive until resetPopup sets it to 0.
      popupState = -1;
      popupBlocked = false;
      keyPressCount = 0;
      keyHeld = false;
      pressKind = -1;
   }
}
