import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Menu screens written as event handlers over shared static state. Event 0 sets a screen up, 1
 * reads a key and acts on it, and 2 redraws only when dirty, forceRedraw or needsRedraw is set.
 * Events 3 to 5 do per-screen housekeeping.
 */
public final class GameState extends MathUtil
implements HudLayout, GameConstants, MenuLayout, LayoutTable, Drawable, ScreenConstants,
SlotTable {
  public static int currentMode;

  public static int currentState;

  public static int animTicks;
  public static int listHeight;

  public static int frameCounter;

  static int frameNum;

  public static int elapsedTicks;

  public static int backX;
  public static int backY;
  public static int backWidth;

  public static int backHeight;

  public static Graphics screenGraphics;

  static int lastSegment;

  public static int pendingAction = -1;

  private void onHomeEvent(int event) {
    if (event == 0) {
      setPlaylist(2, levelMenu, 5);
      setSelection(0, 2, false);
      barWidthUnits = 0;
      dirty = true;
    }
    if (event == 3) {
      cursorSlots[2] = 0;
    }
    if (event == 1) {
      if (actionPending) {
        actionPending = false;
        barWidthUnits = 0;
        // Confirmed action 59 resets and saves the state, shows text 60, removes item 56 and steps
        // cursor slot 0 back one.
        if ((actionCode == 59) && (actionArg == 1)) {
          resetState();
          saveState();
          showText(getText(60));
          soundOn = true;
          removeItem(56, true);

          cursorIndex = 0;
          // A reset clears levelCompleted, so the options screen goes back to the per-level limit.
          levelCompleted = false;
          cursorSlots[0]--;
        }
      }
      else {
        handleNavigation();
        int key = getKey();

        if ((key == 18) || (key == 5) || (key == 11)) {
          showInfo(20);
          // The low 28 bits of an item code hold the item's text id.
          if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 28) {
            focusIndex = 4;
            menuMode = 7;
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 75) {
            focusIndex = 4;
            menuMode = 7;
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 45) {
            hasSelection = false;
            currentTrack = 0;
            focusIndex = 4;
            menuMode = 7;
          }
        }
        else if (key == 19) {
          focusIndex = 4;
          menuMode = 6;
          showInfo(18);
        }
      }
      handleMenuAction(true);
    }
    // Nothing is drawn while soundOn is set. The overlay is skipped when only needsRedraw asks for
    // the redraw.
    if ((event == 2) && (dirty || forceRedraw || needsRedraw) && !soundOn) {
      if (!needsRedraw) {
        drawOverlay(graphics, -1);
      }
      drawTitle(124);
      drawItemList(0);
      repaintArea(0, 0, getScreenWidth(), getScreenHeight());
    }
    if (event == 5) {
      resetFrame();
    }
  }

  private void onLevelSelectEvent(int event) {
    if (event == 0) {
      setSelection(-1, 2,
                                                  false);
      barWidthUnits = 0;
      dirty = true;
      cursorIndex = 0;
      currentTrack = -1;
    }
    if (event == 1) {
      int key;
      if ((key = getKey()) == 19) {
        focusIndex = 4;
        menuMode = 7;
        dirty = true;
        showInfo(18);
      }
      else if ((key == 3) || (key == 10)) {
        // currentTrack wraps over -1 to 6, eight values in all. -1 shows the overview list, and 0
        // to 6 show one track each.
        currentTrack -= 1;
        if (currentTrack < -1) {
          currentTrack = 6;
        }
        dirty = true;
      }
      else if ((key == 4) || (key == 12)) {
        currentTrack += 1;
        if (currentTrack > 6) {
          currentTrack = -1;
        }
        dirty = true;
      }

      if ((key == 1) || (key == 8)) {
        if (currentTrack == -1) {
          cursorIndex -= 1;
          if (cursorIndex < 0) {
            cursorIndex = 0;
          }
        }
        dirty = true;
      }
      else if ((key == 2) || (key == 14)) {
        if (currentTrack == -1) {
          cursorIndex += 1;
          // The first visible row may go no further than 7 - visibleItemCount, so the last row
          // never passes entry 6. Scrolling works only on the overview, where currentTrack is -1.
          if (cursorIndex > 7 - visibleItemCount) {
            cursorIndex = (7 - visibleItemCount);
          }
        }
        dirty = true;
      }

      handleMenuAction(true);
    }
    if ((event == 2) && dirty) {
      drawOverlay(graphics, -1);
      if (currentTrack != -1) {
        drawTitle(38 + currentTrack);
        drawSelectionLabels();
      }
      else {
        drawTitle(75);
        drawLevelList();
        sprites2[2]
            .drawFrame(graphics, 7, UiLayout.dialogY, 245, 0);
        sprites2[2].
            drawFrame(graphics, 5, UiLayout.dialogY, 125, 0);
        // The arrow frames 6 and 8 appear only when the list can still scroll that way.
        if (cursorIndex > 0) {
          sprites2[2]
              .drawFrame(graphics, 6, UiLayout.dialogY, 125, 0);
        }
        if (cursorIndex < 7 - visibleItemCount) {
          sprites2[2]
              .drawFrame(graphics, 8, UiLayout.dialogY, 245, 0);
        }
      }
      // The page number is currentTrack + 2, so the overview shows 1 and track 6 shows 8.
      sprites2[75]
          .drawText(graphics, "" + (currentTrack + 2),
             ScreenConstants.screenWidth / 2,
             ScreenConstants.footerY + 0, 3);
      resetClip(-1);
      if (currentTrack >= 0) {
        drawStripe(ScreenConstants.leftButtonX,
                   ScreenConstants.footerY + 0,
                   2, 5);
      }
      drawStripe(ScreenConstants.rightButtonX,
                 ScreenConstants.footerY + 0, 3,
                 5);
    }
    // Leaving this screen returns both the cursor and the track to 0.
    if (event == 3) {
      cursorIndex = (currentTrack = 0);
    }
    if (event == 4) {
      muted = false;
    }
    if (event == 5)
      muted = true;
  }

  private static void drawLevelList() {
    int i;
    // One counter per column, at x 93, 133 and 173. Each shows matches out of 7.
    for (i = 0; i < 3; i++)
      sprites2[75].drawText(graphics, countMatches(i) + "/" + 7, 93 + i * 40, 50, 0);

    if (isLevelDone(0))
      sprites2[2].drawFrame(graphics, 42, 108, 90, 0);
    else
      sprites2[2].drawFrame(graphics, 45, 108, 90, 0);

    if (isLevelDone(1))
      sprites2[2].drawFrame(graphics, 43, 148, 90, 0);
    else
      sprites2[2].drawFrame(graphics, 46, 148, 90, 0);

    if (isLevelDone(2))
      sprites2[2].drawFrame(graphics, 44, 188, 90, 0);
    else
      sprites2[2].drawFrame(graphics, 47, 188, 90, 0);

    // Rows are 40 pixels apart. Names are drawn at y 120 + row and the three flag icons at y 125 +
    // row, at x 105, 145 and 185.
    for (i = 0; i < visibleItemCount; i++) {
      int drawY = i * 40;
      sprites2[75]
          .drawText(graphics, getText(38 + cursorIndex + i).toUpperCase(), 5, 120 + drawY,
             0);
      if (isSlotFlag(cursorIndex + i, 0))
        sprites2[2]
            .drawFrame(graphics, 36, 105, 125 + drawY, 0);
      else
        sprites2[2]
            .drawFrame(graphics, 39, 105, 125 + drawY, 0);
      if (isSlotFlag(cursorIndex + i, 1))
        sprites2[2]
            .drawFrame(graphics, 37, 145, 125 + drawY, 0);
      else
        sprites2[2]
            .drawFrame(graphics, 40, 145, 125 + drawY, 0);
      if (isSlotFlag(cursorIndex + i, 2))
        sprites2[2]
            .drawFrame(graphics, 38, 185, 125 + drawY, 0);
      else
        sprites2[2]
            .drawFrame(graphics, 41, 185, 125 + drawY, 0);
    }
  }

  private void onOptionsEvent(int event) {
    if (event == 0) {
      int maxIndex = enemyIds[Actor.levelIndex];
      setPlaylist(3, optionsMenu, 5);

      if (levelCompleted) { maxIndex = 6; }

      for (int j = 0; j < optionsMenu.length; j++) {
        // Items past the allowed index are removed, and never more than the first seven are kept.
        // Once levelCompleted is set, the limit is always 6.
        if ((j > maxIndex) || (j > 6)) { removeItem(optionsMenu[j], false); }
      }

      setSelection(0, 2, false);
      barWidthUnits = 0;
      flashLimit = 0;

      dirty = true;

      cursorIndex = 0;
    }

    if (event == 3) {
      cursorSlots[3] = cursorIndex;
    }
    if (event == 1) {
      handleNavigation();
      int key = getKey();

      if ((key == 18) || (key == 5) || (key == 11)) {
        focusIndex = 1;
        menuMode = 20;
        activeItemTable = levelMenuItems;
        // Item text ids 38 to 44 map to tracks 0 to 6. For example, item code 41 selects track 3.
        currentTrack = ((itemCodes[cursorIndex] & 0xFFFFFFF) - 38);
        hasSelection = false;
        bonusPending = false;
        firstVisit = true;
        saveState();
        showInfo(20);
        return;
      }
      if (key == 19) {
        focusIndex = 4;
        menuMode = 7;
        showInfo(18);
      }

      handleMenuAction(true);
    }

    if ((event == 2) && (dirty || forceRedraw || needsRedraw)) {
      if (!needsRedraw) {
        drawOverlay(graphics, -1);
        drawTitle(28);
      }
      // The overlay and title can be drawn while soundOn is set, but the list and the repaint wait
      // until it is cleared.
      if (!soundOn) {
        drawItemList(10);
        repaintArea(0, 0, getScreenWidth(), getScreenHeight());
      }
    }

    if (event == 4) {
      dirty = true;
      applyStepChecked(0, false);
    }
    if (event == 5)
      resetFrame();
  }

  private void onShopEvent(int event) {
    if (event == 0) {
      setPlaylist(8, shopMenu, 5);
      // Item 56 stays only on a first visit that is not marked bossDefeated.
      if ((!firstVisit) || (bossDefeated))
        removeItem(56, true);
      setSelection(0, 2, false);
      barWidthUnits = 0;

      dirty = true;
    }

    if (event == 3) {
      cursorSlots[8] = 0;
      // bossDefeated is cleared only when leaving by way of mode 17, which is the back target
      // chosen when it is set.
      if (menuMode == 17)
        bossDefeated = false;
    }

    if (event == 1) {
      if (actionPending) {
        actionPending = false;
        barWidthUnits = 0;

        if ((actionCode == 59) && (actionArg == 1)) {
          resetState();
          saveState();
          showText(getText(60));
          soundOn = true;
          removeItem(56, true);
          cursorIndex = 0;
          levelCompleted = false;
          bonusCount = 0;
          bonusPending = true;
        }
        else {
          soundOn = false;
        }
        dirty = true; needsRedraw = false;
      } else {
        handleNavigation();
        int key;
        if (((key = getKey()) == 18) || (key == 5) || (key == 11)) {
          if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 56) {
            focusIndex = 2;
            showPrompt(59, 0, true);
            resetScroll();
            showInfo(20);
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 11) {
            soundOn2 = (!soundOn2);
            if (soundOn2) {
              resetFrame();
              showInfo(20);
            }
            dirty = true;
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 12) {
            vibrateOn = (!vibrateOn);
            // Turning vibrateOn off resets the frame. Turning it on applies step 2 when
            // bossDefeated is set, and step 0 otherwise.
            if (!vibrateOn)
              resetFrame();
            else if (!bossDefeated)
              applyStepChecked(0, false);
            else
              applyStepChecked(2, false);
            dirty = true;
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 51) {
            focusIndex = 4;
            menuMode = 33;
            cursorSlots[1] = 0;
            showInfo(20);
            cursorSlots[5] = 0;
          }
        }
        else if (key == 19) {
          focusIndex = 4;
          if (bossDefeated) {
            menuMode = 17;
          }
          else {
            menuMode = 6;
          }
          showInfo(18);
        }
      }
      handleMenuAction(true);
    }

    if ((event == 2) && (dirty || forceRedraw || needsRedraw)) {
      if (!needsRedraw) {
        drawOverlay(graphics, 50);
      }
      if (!soundOn) {
        drawItemList(10);
        repaintArea(0, 0, getScreenWidth(), getScreenHeight());
      }
    }

    if (event == 4) {
      dirty = true;
    }
    if (event == 5) {
      resetFrame();
    }
  }

  private void onDialogEvent(int event) {
    if (event == 0) {
      setPlaylist(-1, pauseMenu, 5);
      // The cursor starts on the entry that matches the current soundOn2 value.
      cursorIndex = (soundOn2 ? 0 : 1);
      setSelection(0, 2, false);
      barWidthUnits = 0;

      dirty = true;
    }
    if (event == 1) {
      handleNavigation();
      int key;
      if (((key = getKey()) == 18) || (key == 5) || (key == 11)) {
        // Items 16 and 17 change soundOn2 only when subSelection is 1. Both keys then leave to
        // mode 14 either way.
        if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 16)
          switch (subSelection) {
            case 1:
              soundOn2 = true;
              saveState();
              break;
          }
        else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 17)
          switch (subSelection) {
            case 1:
              resetFrame();
              soundOn2 = false;
              saveState();
              break;
          }
        focusIndex = 4;
        menuMode = 14;
        showInfo(20);
      }
      else if (key == 19) {
        focusIndex = 4;
        menuMode = 14;
      }
      handleMenuAction(true);
    }
    if ((event == 2) && (dirty || forceRedraw || needsRedraw)) {
      if (!needsRedraw)
        drawOverlay(graphics, 11);
      switch (subSelection) {
        case 1:
          sprites2[75]
              .drawText(graphics, getText(11), getScreenWidth() >> 1, 40, 3);
          break;
      }
      drawItemList(10);
      repaintArea(0, 0, getScreenWidth(), getScreenHeight());
    }
  }

  private void onMainMenuEvent(int event)
  {
    if (event == 0) {
      setPlaylist(9, urlMenu, 4);
      serverUrl = ((MIDlet) GloftIRO3.instance)
          .getAppProperty("URL-SUPPORT");
      // A missing property and the value "0" are both treated as no URL, and item 73 is then
      // removed from the menu.
      if ((serverUrl == null) || (serverUrl.equals("0"))) {
        serverUrl = null;
      }
      if (serverUrl == null)
        removeItem(73, true);
      // Item 68 appears only when save data is available.
      if (!Actor.saveAvailable)
        removeItem(68, true);

      setSelection(0, 2, false);
      barWidthUnits = 0;

      dirty = true;
      resetFrame();
    }
    if (event == 3)
      cursorSlots[9] = 0;
    if (event == 1) {
      checkCheatCode();
      if (actionPending) {
        actionPending = false;
        barWidthUnits = 0;
        // Confirmed action 70 switches to menuTableB and queues state 4. It returns at once, so
        // the redraw flags below are not touched.
        if ((actionCode == 70) && (actionArg == 1)) {
          activeItemTable = menuTableB;
          menuMode = 6;
          dirty = false;
          if (confirming)
            confirming = false;
          queueState(4);
          return;
        }
        // Confirmed action 67 starts a new game. Fades, bonuses and timers are cleared before
        // state 20 is queued.
        if ((actionCode == 67) && (actionArg == 1)) {
          if (fadeOffset != 0) {
            fadeOffset = 0;
            fadeStep = 0;
            fadeCurrent = 0;
            inputLocked = false;
          }
          loadLevel(false);

          // On track 0 with no selection, Animator 0's surface is first filled with color 0.
          if ((currentTrack == 0) && (!hasSelection)) {
            Graphics gr = Animator.getGraphics(0);
            gr.setColor(0);
            gr
                .fillRect(0, 0, Animator.getWidth(0),
                          Animator.getHeight(0));
          }

          dirty = false;
          attemptCount = 0;
          elapsedMillis = 0L;
          if (Actor.scoreBonus != 0)
            Actor.scoreBonus = 0;
          if (bonusCount3 != 0)
            bonusCount3 = 0;
          if (bonusTimer != 0)
            bonusTimer = 0;
          if (Actor.bonusActive)
            Actor.bonusActive = false;
          queueState(20);
          return;
        }
        // Confirmed action 69 resumes from the save, and gameMap is dropped afterwards.
        if ((actionCode == 69) && (actionArg == 1)) {
          if (Actor.scoreBonus != 0)
            Actor.scoreBonus = 0;
          if (fadeOffset != 0) {
            fadeOffset = 0;
            fadeStep = 0;
            fadeCurrent = 0;
            inputLocked = false;
          }
          if (Actor.bonusActive)
            Actor.bonusActive = false;
          loadLevel(true);
          gameMap = null;
          queueState(20); return;
        }
        // Waits 800 ms before quitting. An interrupted sleep is only printed and does not stop the
        // quit.
        if ((actionCode == 21) && (actionArg == 1)) {
          try {
            Thread.sleep(800L);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          quit();
          dirty = false; return;
        }

        // Any other confirmation result just closes the prompt and redraws the menu.
        dirty = true; needsRedraw = false;
        soundOn = false;
      }
      else {
        handleNavigation();
        int key;
        if (((key = getKey()) == 18) || (key == 5) || (key == 11)) {
          if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 73) {
            UrlLauncher.configure(GloftIRO3.instance, serverUrl);
            // The launcher runs on its own thread so this input handler is not blocked.
            new Thread(new UrlLauncher()).start();
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 66) {
            focusIndex = 4;
            menuMode = 20;
            resetRedrawFlags();
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 67) {
            focusIndex = 2;
            showPrompt(67, 0, true);
            resetScroll();
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 68) {
            focusIndex = 2;
            showPrompt(69, 0, true);
            resetScroll();
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 11) {
            soundOn2 = (!soundOn2);
            if (!soundOn2)
              resetFrame();
            dirty = true;
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 12) {
            vibrateOn = (!vibrateOn);
            if (!vibrateOn)
              resetFrame();
            else
              applyStepChecked(0, false);
            dirty = true;
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 51) {
            focusIndex = 4;
            menuMode = 34;
            bossDefeated = true;
            cursorSlots[5] = 0;
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 36) {
            focusIndex = 2;
            showPrompt(70, 0, true);
            resetScroll();
          }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 55) {
            focusIndex = 2;
            showPrompt(21, 0, true); resetScroll(); }
          else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 50) {
            bossDefeated = true;
            focusIndex = 4;
            menuMode = 14;
            cursorSlots[8] = 0;
          }
          showInfo(20);
        }
        else if (key == 19) {
          focusIndex = 4;
          // Leaving goes to mode 31 while confirming is set, and to mode 20 otherwise.
          if (confirming) {
            menuMode = 31;
          }
          else {
            menuMode = 20;
            resetRedrawFlags();
          }
          showInfo(18);
        }
        handleMenuAction(true);
      }
    }
    if ((event == 2) && (dirty || forceRedraw || needsRedraw)) {
      if (!needsRedraw) {
        drawOverlay(graphics, -1);
      }
      if (!soundOn) {
        if (!needsRedraw)
          drawTitle(63);
        drawItemList(15);
        repaintArea(0, 0, getScreenWidth(), getScreenHeight());
      }
    }
  }

  // Resumes from the saved data when asked to and when there is any; otherwise starts a new game.
  private static void loadLevel(boolean fromSave) {
    Actor.killCount = 0;
    fadeTarget = 0;

    resetFrame();
    EntityUtil.resetGameState();
    resetScripts();

    if (fromSave) {
      attemptCount += 1;
      lastSegment = 0;
      restoreFlag = false;

      short scriptSize;
      // A zero short at offset 0 means there is nothing to resume. In that case the method calls
      // itself with false and starts a new game instead.
      if ((scriptSize = MathUtil.readShort(Actor.saveData, 0)) != 0) {
        Actor.restoreFromSave();
        player.posX =
            MathUtil.readShort(Actor.saveData, 2);
        player.posY =
            MathUtil.readShort(Actor.saveData, 4);
        player.zOrder =
            MathUtil.readShort(Actor.saveData, 6);

        // Every gridSizes entry is 2, so for tracks 0 to 6 this block always runs. It reads the
        // flags stored at offsets 27 to 43 of the save.
        if (gridSizes[currentTrack] == 2) {
          Actor.checkpointSet = (MathUtil.readShort(Actor.saveData, 27) == 1);
          Actor.checkpointId =
              MathUtil.readShort(Actor.saveData, 29);
          Actor.doorOpen = (MathUtil.readShort(Actor.saveData, 31) == 1);
          Actor.switchOn = (MathUtil.readShort(Actor.saveData, 33) == 1);
          Actor.gateOpen = (MathUtil.readShort(Actor.saveData, 35) == 1);
          Actor.timerSeed = -86065491;
          Actor.timerStart = -86065491L;
          Actor.bridgeDown = (MathUtil.readShort(Actor.saveData, 41) == 1);
          Actor.checkpointCount =
              MathUtil.readShort(Actor.saveData, 43);
        }

        EntityUtil.selectTarget();
        EntityUtil.collectVisibleEntities();

        player.setFacingRight((MathUtil.readShort(
            Actor.saveData, 10) == 1));

        Actor cur = Actor.actorsByLayer[1];

        bufferPos = 215;
        // Each flagged actor's successor is taken before the actor is destroyed, so removing it
        // does not break the walk along nextActor.
        while (cur != null) {
          // Flagged actors are dropped from the list while walking it.
          if (cur.hasStateFlag(2097152)) {
            (cur = cur.nextActor).prevActor.destroy();
            continue;
          }
          // Only living actors other than the player are restored, plus focusEntity even when its
          // health is 0. The same rule applies to the second layer below.
          if (((cur.health > 0) && (cur != player)) || (cur == focusEntity)) {
            loadEntity(cur);
          }

          cur = cur.nextActor;
        }

        Actor other;
        if ((other = Actor.actorsByLayer[2]) != null) {
          for (; other != null; other = other.nextActor) {
            if (((other.health > 0) && (other != player)) || (other == focusEntity)) {
              readRecord(other);
            }
          }
        }
        queueMove(player.posX, player.posY);
        setMoveState(focusEntity.posX, focusEntity.posY, 20,
                                    3, 0);
        updateMovement();

        SpriteUpdater.performAction(player, -2, -1, -1);

        queueState(20);
        return;
      }
      loadLevel(false);
      return;
    }
    Actor.saveAvailable = false;
    EntityUtil.resetAll();
    SpriteUpdater.flushAll();
    finishLoad();
    int[] xywh = { -10, 0, 0, -1, 768, 0 };
    Actor.createAt(501, xywh);
    // Both actors are built from the same six-value array. The second one becomes focusEntity,
    // which the resume path later moves to and restores.
    focusEntity = Actor.createAt(500, xywh);
    loadScript(levelBytes);
    retryCount = 0;
    queueState(20);
  }

  private static void initBackBuffer() {
    backBuffer =
        Image.createImage(ScreenConstants.screenWidth,
                          ScreenConstants.gridRowY);
    screenGraphics = backBuffer.getGraphics();
    screenGraphics.setColor(29596);
    screenGraphics.fillRect(0, 0,
                            ScreenConstants.screenWidth,
                            ScreenConstants.gridRowY);
    // The buffer covers the full width but only gridRowY rows. Its dirty rectangle starts out
    // empty.
    backX = (backY = backWidth = backHeight = 0);
  }

  private static void releaseBuffers() {
    screenGraphics = null;
    backBuffer = null;
    textWidths = null;
    currentText = null;

    // The references are dropped first so the collector can reclaim the buffers and text data.
    System.gc();
  }

  public static final int[] levelMenuItems = { 46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42 };
  public static final int[] menuTableB = { 24, 22, 21, 20, 23, 25, 57, 52, 6, 140, 0, 55 };

  /**
   * One entry per track 0 to 6, indexed by currentTrack.
   */
  static final int[] gridSizes = { 2, 2, 2, 2, 2, 2, 2 };

  static byte[][] tileTable = { { 1, 0, 5 }, { 1, 1, 5 }, { 10, 0, 14 }, { 10, 0, 14 }, { 10, 1, 14 }, { 15, 0, 18 }, { 15, 0, 18 } };
  public static int bufferPos;
  public static int[] activeItemTable;
  public static int menuMode;
  public static int menuSubMode;
  public static boolean isFinished;
  public static SpriteFrames currentLevel;
  static byte[] levelBytes;
  public static int currentTrack;
  public static int[] enemyIds;
  public static int bonusCount;
  public static int bonusCount2;
  public static int[] frameCounts;
  public static int[] levelMenu;
  public static int[] optionsMenu;
  public static int[] urlMenu;
  public static int[] pauseMenu;
  public static int[] shopMenu;
  public static int[] cursorSlots;
  public static int[] itemCodes;
  public static int countdown;
  public static int cursorIndex;
  public static int flashLimit;
  public static int focusIndex;
  public static int subSelection;
  public static boolean needsRedraw;
  public static boolean soundOn;
  public static boolean actionPending;
  public static int frameCount2;
  public static int actionCode;
  public static int actionArg;
  public static byte[] levelScores;
  public static boolean soundOn2;
  public static boolean vibrateOn;
  public static boolean paused2;
  public static int frameTicks;
  static boolean restoreFlag;
  public static boolean levelCompleted;
  public static Actor focusEntity;
  static Actor player;
  public static boolean hasSelection;
  public static boolean firstVisit;
  public static int visibleItemCount;
  public static boolean bossDefeated;
  public static String serverUrl;
  public static Image backBuffer;
  public static boolean confirming;
  public static int bonusCount3;
  public static int bonusTimer;
  public static Animator gameMap;
  public static long elapsedMillis;
  public static int retryCount;
  public static int attemptCount;
  public static int fadeTarget;
  public static int fadeOffset;
  public static int fadeCurrent;
  public static boolean inputLocked;
  public static int fadeStep;
  public static boolean muted;
  public static boolean bonusPending;
  public static SpriteFrames[] sprites2;
  public static String currentText;
  public static int barWidthUnits;
  public static short[] textWidths;
  public static boolean dirty;
}
