import javax.microedition.lcdui.Graphics;

final class Actor implements GameFlags, Drawable, ScreenConstants {

   static boolean pendingLoad = false;
   static int counter;
   /**
    * Head of each layer's list, chained through nextActor/prevActor; removeFromLists replaces a
    * head when it unlinks the first actor. Layer 1 is the list findById, the event-7 broadcast and
    * the save point walk; layer 2 is the list findActor searches and the save point writes as
    * records.
    */
   static Actor[] actorsByLayer = new Actor[4];
   /**
    * Head of the second chain per layer, linked through nextTail/prevTail and unlinked by
    * removeFromLists together with the first chain.
    */
   static Actor[] actorsByLayerTail = new Actor[4];
   /**
    * The player, set together with GameState.player when a type-0 actor is initialised; static
    * helpers such as addStamina, consumeAmmo and chooseDirection act on it and need it set first.
    */
   static Actor player;
   /**
    * Camera rectangle rebuilt by every isInsideView call; it is shared, so its contents are valid
    * only until the next call.
    */
   static int[] viewRect = new int[4];
   /**
    * Actors considered for targeting and hits. Several loops stop at the first null entry, so live
    * entries are expected to be packed at the front.
    */
   static Actor[] actorsList = new Actor[25];
   /**
    * Actors that a homing trail strikes on arrival; updateHoming scans the whole array and skips
    * null entries.
    */
   static Actor[] remoteActors = new Actor[25];
   public static boolean spawnEnabled = true;
   /**
    * Sprite ids tested by findHitTarget, read in order until the first -1.
    */
   static int[] idList = new int[25];
   /**
    * Actors counted by isTargetCleared, read in order until the first null.
    */
   static Actor[] allActors = new Actor[100];
   /**
    * Actor chosen by findHitTarget, or a type-17 actor passed through disableActor.
    */
   static Actor targetActor;
   static boolean paused = false;
   public static int constD = 7;
   public static int constE = 13;
   public static int constF = 15;
   public static int constG = 9;
   public static int constH = 1;
   public static int constI = 2;
   public static int constJ = 6;
   /**
    * Current key states read by the player's per-frame logic; consumeKeys reports, and can clear,
    * the ones named in a bit mask.
    */
   public static boolean cancelKey;
   public static boolean menuKey;
   public static boolean upKey;
   public static boolean downKey;
   public static boolean leftKey;
   public static boolean rightKey;
   public static boolean pauseKey;
   public static boolean ultimateKey;
   public static boolean selectKey;
   public static boolean itemKey;
   public static boolean dodgeKey;
   public static boolean shieldKey;
   public static boolean upLeftKey;
   public static boolean upRightKey;
   public static boolean downLeftKey;
   public static boolean downRightKey;
   public static boolean skillKey;
   public static boolean extraKey;
   public static boolean attackKey;
   public static boolean interactKey;
   public static boolean chargeKey;
   public static boolean guardKey;
   /**
    * Position as last set by initActor, setX/setY or setSubPosition. Code that changes posX/posY
    * directly (as pushBy does) leaves it behind, so comparing the two shows movement since the
    * last set; enterState case 23, pushBy and tryMoveCore rely on that.
    */
   int anchorX2;
   int anchorY2;
   int spareM;
   /**
    * Compared with 4032 and 6144 by updateRunState to choose the landing state.
    */
   int distanceCheck;
   /**
    * -1 means no override; otherwise bit 2 makes every candidate in updateTargetSearch score a
    * squared distance of -100, and bit 4 stops tiles inside a candidate's own bounds from counting
    * as blockers.
    */
   public static int overrideFlags = -1;
   /**
    * Action and state to enter when the current one-shot animation ends, packed as actionId (upper
    * 16 bits) OR state (lower 16 bits); setAnim fills it, killSelfIfDone consumes it, and
    * -86065491 marks it empty.
    */
   int pendingSeq = -86065491;
   /**
    * Links in this actor's layer list; both are null while it is in no list.
    */
   Actor nextActor;
   Actor prevActor;
   /**
    * Links in the second per-layer chain headed by actorsByLayerTail.
    */
   Actor nextTail;
   Actor prevTail;
   /**
    * Selects per-type behaviour throughout this class. Type 0 becomes the player in initActor,
    * types 0 to 499 look up a sprite set in Drawable.nextStates, and negative types are used for
    * actors made by spawnTyped (markers, shots, trails, effects).
    */
   int actorType;
   /**
    * Identifier for findById, findActor and the save data; spawnTyped actors get -1000 -
    * spawnIndex, and negative ids are never matched by findById or findActor.
    */
   int actorId;
   int posX;
   int posY;
   /**
    * Drawing order key; packedState puts it in the top bits so it outranks position.
    */
   int zOrder;
   int accelX;
   int accelY;
   int velocityX;
   int velocityY;
   /**
    * Position in 8-bit fixed point (posX << 8 after setX). tryMoveCore and setSubPosition work in
    * these units, so 1.5 pixels is 384.
    */
   int subX;
   int subY;
   /**
    * Bits read in this class: 1 horizontal mirror, 2 vertical mirror, 32 toggled by enable/disable
    * and reported to SpriteUpdater, 1024 cleared once in view, 2048 high priority, 4096 removed or
    * dead, 16384 set by requestRemoval, 524288 an unfinished tryMoveCore approach, 4194304 the
    * current animation loops.
    */
   int stateFlags;
   /**
    * Flags from spawnParams[5] whose meaning depends on the type; triggers and exits read bits 1
    * to 256 as options, and markers use bit 2 for highlighting.
    */
   int renderFlags;
   /**
    * Per-type integer slots sized by column 16 of the type table. Health and other named counters
    * are located through TileUtil.getTileAOuter; the player also uses fixed slots: 10 bonus total,
    * 35 weapon, 36 ammo, 37 frame of last shot, 38 previous weapon, 42 move timer, 43 stamina, 44
    * stamina cap, 45 pickups, 46 and 47 the timed event.
    */
   int[] counters;
   /**
    * The spawn record: [0] id, [1] x, [2] y, [3] first animation, [4] state flags, [5] render
    * flags; later entries hold per-type settings such as route limits, box sizes, link ids and
    * script ids.
    */
   int[] spawnParams = null;
   /**
    * Per-type link slots sized by column 16 of the B table; null for types given none.
    */
   Actor[] linkedActors = null;
   /**
    * World rectangle left, top, right, bottom, rebuilt by updateBounds; null until the first
    * successful update, and read by almost every hit, aim and tile test.
    */
   int[] bounds;
   /**
    * actionId holds the action in its upper 16 bits (65536, 131072, 524288 ...) and actionState
    * the state number; tryMove and tryMoveTo request changes through SpriteUpdater.setState, and
    * enterState and the update methods switch on them.
    */
   int actionId;
   int actionState;
   /**
    * Split into its upper (action) and lower (state) halves by getSequenceHigh and getSequenceLow.
    */
   public int sequenceId;
   public int frameCounter;
   public int tickCounter;
   Animator animator;
   /**
    * spawnCount counts live spawnTyped actors (removeFromLists gives a slot back); spawnIndex
    * supplies the next id offset and restarts from spawnCount when nothing spawned is live or it
    * has passed 1024.
    */
   static int spawnCount;
   static int spawnIndex;
   static Actor[][] layerTable = new Actor[16][];
   /**
    * Shared result array of getMargins; its values are good only until the next call.
    */
   static int[] scratchInts = new int[4];
   static int[] stateTable = new int[150];
   /**
    * Per-type option bits read by hasTableFlag; it must be loaded before targeting reaches
    * canBeTargeted.
    */
   static int[] flagTable = null;
   static byte[] codeTable;
   static byte[] codeTableB;
   /**
    * Shared rectangle filled by getBoundsScratch and handed to fillBoundsAt/fillBoundsAtXY by
    * callers; each fill overwrites the last.
    */
   static int[] scratchBounds = new int[4];
   static int[] scratchRect2 = new int[4];
   static int[] scratchRect3 = new int[4];
   /**
    * Tile codes around the player, cached by chooseDirection when a dash is chosen; the dash code
    * treats 20 as a blocking wall.
    */
   static int tileAbove;
   static int tileBelow;
   static int tileLeft;
   static int tileRight;
   static int spareA;
   static int spareB;
   static boolean isInvulnerable;
   static boolean extraFlag = false;
   public static int playCounter;
   public static boolean showFlag = true;
   public static boolean toggleB = false;
   public static boolean toggleC = false;
   public static int speedSetting = -86065491;
   public static long longState = -86065491L;
   public static boolean toggleD = false;
   /**
    * Set from event arguments shifted left by 8 (1024 is 4 << 8); event 51 changes only its sign.
    */
   public static int scaleFactor = 1024;
   /**
    * Speed given to tryMoveWithRange when the player closes in for a dash attack (state 42); 5120
    * gives an arrival range of 3201 fixed-point units.
    */
   public static int rangeLimit = 5120;
   /**
    * Input gate for updateFrameLogic: 1 is cleared by any of several buttons and lets the frame
    * run; 2 and 3 stop the rest of the frame until interactKey or ultimateKey is held.
    */
   public static int pendingState;
   /**
    * 0 turns on stamina regeneration in updateFrameLogic and the /100 heal rate in drainStamina;
    * other values halve the heal.
    */
   static int modeIndex = 0;
   static final int[] staminaSteps = new int[]{100, 150, 200};
   static int defaultLevel = 2;
   static final int[] cornerDefaults = new int[]{-86065491, -86065491, 5};
   static boolean flagG = false;
   static boolean skipLogic = false;
   static boolean frozen = false;
   static boolean skipEdgeCheck = false;
   /**
    * Set to 5 by event 1025 and 10 by the hit state; event 1025 deals damage only while it is 0 or
    * less.
    */
   static int cooldownA;
   static boolean hasOverride = false;
   static int defaultSpeed = 256;
   /**
    * Stamina spent per guard step by tryDrainHealth.
    */
   static int staminaCost = 10;
   static int unusedLimit = 30;
   static boolean isDisabled = false;
   /**
    * Second animator for the player, created in initActor; the dash launch plays its trail
    * animations (184 to 187) on it.
    */
   public static Animator pendingAnimator = null;
   public static int savedX;
   public static int savedY;
   /**
    * Time left or right must be held in action 65536 state 1 before the player lifts 20 pixels
    * into action 524288.
    */
   public static int idleWait = 1500;
   /**
    * Vertical acceleration given to action 131072 (see applyStateBits); its sign also chooses
    * which way is down: 0 or more tests the tile under bounds[3], negative the tile over
    * bounds[1].
    */
   static int globalFacing = 768;
   /**
    * Tile code under the player at the end of the previous frame; the walking state snaps to the
    * tile grid when it was 12 or more.
    */
   static int lastTile;
   /**
    * Forces animation scale 128 in setAnimScale and makes fireShot skip odd frames unless
    * interactKey is held; handleSlide sets it and applyStateBits clears it.
    */
   static boolean slowMode = false;
   static int resetTimer;
   /**
    * itemBits collects the bits passed to handleItemFlags and is saved; itemMask names bits whose
    * handleSlide step is skipped.
    */
   static int itemBits;
   static int itemMask;
   /**
    * Accumulates frameDelta while modeIndex is 0 and adds 10 stamina each time it passes
    * lowHealthLimit.
    */
   public static int lowHealthTimer;
   public static int lowHealthLimit = 8000;
   /**
    * Animation queued for the melee combo: set to the opening animation on entering state 25,
    * advanced when interact is pressed during the matching animation, -1 when idle.
    */
   public static int queuedAction = -1;
   /**
    * Distance to nearestTarget as last measured by isTargetClose; shouldChooseAttack reads it.
    */
   public static int targetDistance;
   /**
    * Set when ammo runs out; lowered once per frame in the idle states of action 65536.
    */
   static int cooldownB;
   /**
    * Several states reuse it for their own hold time (charge start, charge release, walk-to-lift
    * delay), resetting it to 0 when that hold ends.
    */
   public int chargeTimer;
   /**
    * When false, the buttons that normally move the player from action 65536 into action 524288 do
    * nothing; event 101 sets it and, when clearing it, sends the player to action 65536 state 0.
    */
   public static boolean canAct = true;
   /**
    * True when the tile at the player's feet has code 0; recorded in the idle state and required
    * before pressing down drops into action 65536.
    */
   public static boolean groundClear = true;
   /**
    * Target of the previous aim; aimAtTargetWith re-aims only when nearestTarget differs from it.
    */
   static Actor prevTarget = null;
   /**
    * Closest visible target found by updateTargetSearch, or null; aiming, dash attacks and player
    * shots use it.
    */
   static Actor nearestTarget = null;
   /**
    * Marker last attached by updateTargetSearch; attachMarker moves it to the next target instead
    * of spawning another.
    */
   static Actor savedLinked = null;
   /**
    * Up to 15 unblocked candidates from the last updateTargetSearch, in scan order.
    */
   static Actor[] candidates = new Actor[15];
   /**
    * Dash heading in degrees with screen y downward, so 90 points down and 270 up;
    * rotateTowardsTarget turns currentAngle toward targetAngle by 15 per call.
    */
   public static int targetAngle;
   public static int currentAngle;
   /**
    * Last key from MathUtil.getPressedKey and the time since the last press; hasNewInput treats a
    * repeat within 500 as a double tap.
    */
   public static int lastKeyCode = -1;
   public static int keyHoldTimer = -1;
   /**
    * Dash animation chosen from the keys (158 up, 159 up-diagonal, 160 sideways, 161
    * down-diagonal, 162 down), read by enterState case 41; -1 when none.
    */
   public static int pendingDir = -1;
   /**
    * Time moving in state 1 after which the player enters state 23.
    */
   public static int chargeLimit = 1000;
   /**
    * Source and arguments of the event being handled, stored by receiveEvent before dispatch. They
    * are static, so a nested receiveEvent call replaces them; enterState reads evArg1 as the
    * damage for the hit states.
    */
   static Actor eventSource = null;
   static int evArg1;
   static int evArg2;
   static int evArg3;
   /**
    * Save header: shorts at offsets 0 to 10 written by updateSavePoint, plus shorts at odd offsets
    * 27 to 43 on grid-size-2 tracks.
    */
   public static byte[] saveBuffer = new byte[64];
   public static boolean saveDirty = false;
   public static boolean saveValid = false;
   public static int spareY;
   public static int thresholdZ = 3000;
   /**
    * Cleared while the ultimate (state 31) launches its trails, set again by state 32 and by a
    * trail reaching its target.
    */
   public static boolean canTurn = true;
   static final int angle15 = MathUtil.toAngle(15);
   static final int[] kData = new int[]{3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};
   public static boolean flagS;
   /**
    * frameRate times 1.8 in integer math, multiplying before dividing: a frameRate of 20 gives 36.
    */
   public static int frameRateScaled = ScreenConstants.frameRate * 18 / 10;
   public static final int[] scaledTable = new int[]{ScreenConstants.frameRate * 18 / 10, ScreenConstants.frameRate * 18 / 10, ScreenConstants.frameRate};
   /**
    * Set while the player overlaps a door without pressing key 6.
    */
   public boolean noTargetFlag = false;
   /**
    * actorId of the actor whose off-screen indicator is showing (spawnIndicator), 0 when none;
    * updateDoor also zeroes it.
    */
   public static int attackRange;
   /**
    * Spike trap timers; both are static, so every spike trap shares them.
    */
   public static int walkTimer;
   public static int countdown;
   static final int angle45;
   /**
    * Reward state shared by spawnReward, drawReward and updateRewardSound: the particle count,
    * whether the single-animation form is drawn, and the timer, active flag, stack count and first
    * kind used to play one sound for rewards that come close together.
    */
   public static int fxCount;
   static boolean fxSpecial;
   static int fxTimer;
   static boolean fxActive;
   static int fxStack;
   static int fxKind;
   public static long timeStamp;
   public static int spareK;
   int randomPhase;
   static final int[] pointTable;


   final void updateClearFlag() {
      if(this.hasStateFlag(1024) && this.isInsideView()) {
         this.clearStateFlag(1024);
      }

   }

   public final boolean isInsideView() {
      int[] rect;
      (rect = viewRect)[0] = GameState.cameraX;
      rect[1] = GameState.cameraY;
      rect[2] = GameState.cameraX + ScreenConstants.screenWidth;
      rect[3] = GameState.cameraY + ScreenConstants.screenHeight;
      int[] actorBounds;
      if((actorBounds = this.bounds) == null) {
         return false;
      } else {
         return TileUtil.rectsIntersect(rect, actorBounds);
      }
   }

   static void setAnimScale(Actor actor, int scale) {
      if(slowMode) {
         scale = 128;
      }

      if(actor.animator != null) {
         int speed = scale == 256 ? ScreenConstants.rowHeight : ScreenConstants.rowHeight * scale >> 8;
         actor.animator.setSpeed(speed);
      }

   }

   public static Actor findById(int id, boolean skipHidden) {
      if(id < 0) {
         return null;
      } else {
         for(Actor actor = actorsByLayer[1]; actor != null; actor = actor.nextActor) {
            if(actor.actorId == id && (!skipHidden || !actor.hasStateFlag(32))) {
               return actor;
            }
         }

         return null;
      }
   }

   final void removeFromDefaultList() {
      this.removeFromLists(1);
   }

   /**
    * Sets flag 4096 before unlinking and clears all four links afterwards. layer must be the list
    * the actor was inserted into, since as head that list's head pointer is replaced. Spawned
    * actors (flag 8192, id -1000 or below) give back one spawnCount slot.
    */
   final void removeFromLists(int layer) {
      SpriteUpdater.performAction(this, 9, 0, 0);
      if(this.hasStateFlag(8192) && this.actorId <= -1000) {
         --spawnCount;
      }

      this.stateFlags |= 4096;
      if(this.prevActor != null) {
         this.prevActor.nextActor = this.nextActor;
      } else {
         actorsByLayer[layer] = this.nextActor;
      }

      if(this.nextActor != null) {
         this.nextActor.prevActor = this.prevActor;
      }

      this.nextActor = null;
      this.prevActor = null;
      if(this.prevTail != null) {
         this.prevTail.nextTail = this.nextTail;
      } else {
         actorsByLayerTail[layer] = this.nextTail;
      }

      if(this.nextTail != null) {
         this.nextTail.prevTail = this.prevTail;
      }

      this.nextTail = null;
      this.prevTail = null;
   }

   static void findHitTarget(int x, int y) {
      for(int i = 0; i < idList.length && idList[i] != -1; ++i) {
         Actor actor;
         if((actor = SpriteUpdater.getSprite(idList[i])) != null && TileUtil.containsPoint(x, y, actor.bounds)) {
            targetActor = actor;
            GameState.mapData = targetActor;
            return;
         }
      }

   }

   private void allocateTables() {
      int linkCount = TileUtil.getTileB(this.actorType, 16);
      int counterCount = TileUtil.getTileA(this.actorType, 16);
      if(linkCount > 0) {
         this.linkedActors = new Actor[linkCount];
      }

      if(counterCount > 0) {
         this.counters = new int[counterCount];
      }

   }

   public final void initFromSpawn(int type, int[] params) {
      this.initWithFrames(type, params, (SpriteFrames)null);
   }

   private void initWithFrames(int type, int[] params, SpriteFrames frames) {
      this.initActor(type, params, frames, true);
   }

   public final void initActor(int type, int[] params, SpriteFrames frames, boolean create) {
      this.actorType = type;
      this.actorId = params[0];
      this.anchorX2 = this.posX = params[1];
      this.anchorY2 = this.posY = params[2];
      this.subX = this.posX << 8;
      this.subY = this.posY << 8;
      this.clearMotion();
      this.stateFlags = params[4];
      this.renderFlags = params[5];
      this.zOrder = 200;
      this.spawnParams = params;
      if(create) {
         this.allocateTables();
      }

      SpriteFrames resolved = frames;
      short spriteSet;
      if(frames == null && this.actorType > -1 && this.actorType < 500 && (spriteSet = Drawable.nextStates[this.actorType]) != -1) {
         resolved = GameState.panels[spriteSet];
      }

      if(resolved != null) {
         if(create) {
            this.animator = new Animator(resolved, this.posX, this.posY);
         } else {
            this.animator.setFrames(resolved);
         }

         if(this.animator != null) {
            this.setAnimId(params[3]);
         }
      }

      this.updateBounds();
      if(this.actorType > -1 && this.actorType < 500) {
         this.tryMoveTo(0, 0);
      }

      switch(this.actorType) {
      case -11:
      case -8:
      case -2:
         this.addStateFlag(32768);
         this.zOrder = 202;
         break;
      case -6:
         this.addStateFlag(768);
         this.zOrder = 1000;
         return;
      case -4:
         this.addStateFlag(512);
         this.setAnimWithDir2(this.getFrameIndex(), -1);
         return;
      case 0:
         GameState.player = this;
         player = GameState.player;
         this.counters[43] = 100;
         this.counters[44] = 100;
         this.zOrder = 201;
         this.stateFlags |= 256;
         pendingAnimator = new Animator(resolved, this.posX, this.posY);
         if(GameState.gridSizes[GameState.currentTrack] == 2) {
            this.tryMoveTo(524288, 0);
            return;
         }

         this.tryMoveTo(65536, 0);
         if(GameState.firstVisit && GameState.currentTrack == 0) {
            this.posX = 120;
            this.posY = 245;
         }

         this.placeOnGround();
         return;
      case 1:
         this.zOrder = 30;
         return;
      case 12:
         this.animator.setFrames(GameState.panels[8]);
         this.setAnimId(params[3]);
         this.zOrder = this.spawnParams[12];
         return;
      case 44:
         this.zOrder = 1000;
         return;
      case 48:
         this.zOrder = 50;
         return;
      case 60:
         this.zOrder = 11;
         return;
      case 76:
         this.zOrder = 31;
         this.addStateFlag(32768);
         return;
      case 500:
         this.zOrder = 0;
         return;
      case 501:
         this.zOrder = 20;
         Animator.setView(0, this.posX, this.posY);
         return;
      case 503:
         this.zOrder = 31;
         Animator.setView(1, this.posX, this.posY);
         return;
      default:
         break;
      }

   }

   final void endFrame() {
      SpriteUpdater.applyVelocity(this);
      this.updateBounds();
      SpriteUpdater.performAction(this, 0, -1, -1);
   }

   final boolean tryMove(int state) {
      return this.actorType == 0 && this.actionState == 3 && state == 3?false:SpriteUpdater.setState(this, this.actionId, state, -1, -86065491, -86065491);
   }

   final boolean tryMoveTo(int action, int state) {
      return SpriteUpdater.setState(this, action, state, -1, -86065491, -86065491);
   }

   final void killSelfIfDone() {
      if(this.animator != null && this.pendingSeq != -86065491 && this.isAnimFinished()) {
         int sequence = this.pendingSeq;
         if((this.pendingSeq & -65536) == this.actionId && (this.pendingSeq & 0xffff) == this.actionState) {
            --this.actionState;
         }

         this.pendingSeq = -86065491;
         this.tryMoveTo(sequence & -65536, sequence & 0xffff);
      }

   }

   final void moveBy(int dx, int dy) {
      this.moveWith(dx, dy, false, false);
   }

   private void moveWith(int dx, int dy, boolean addX, boolean addY) {
      if(this.facingLeft()) {
         dx = -dx;
      }

      if(this.hasStateFlag(2)) {
         dy = -dy;
      }

      if(addX) {
         dx += this.velocityX;
      }

      if(addY) {
         dy += this.velocityY;
      }

      this.setVelocity(dx, dy);
   }

   final void drawAnimator() {
      if(this.animator != null) {
         int x = this.posX - Animator.offsetX(0);
         int y = this.posY - Animator.offsetY(0);
         this.animator.setPosition(x, y);
         this.animator.draw();
      }

   }

   final int packedState() {
      return (this.zOrder << 20) + (MathUtil.clampCoord(this.posY) << 10) + MathUtil.clampCoord(this.posX);
   }

   final void setPos(int x, int y) {
      if(x != this.posX || y != this.posY) {
         this.setX(x);
         this.setY(y);
      }

   }

   final void shiftX(int to, int from) {
      this.setX(this.posX - from + to);
   }

   private void shiftY(int to, int from) {
      this.setY(this.posY - from + to);
   }

   final void setX(int x) {
      if(x != this.posX) {
         this.posX = x;
         this.anchorX2 = x;
         this.subX = x << 8;
         this.refreshBounds();
      }

   }

   final void setY(int y) {
      if(y != this.posY) {
         this.posY = y;
         this.anchorY2 = y;
         this.subY = y << 8;
         this.refreshBounds();
      }

   }

   public final void centerOn(boolean horizontal, boolean vertical) {
      int[] rect = this.getBoundsScratch();
      this.setPos(horizontal?rect[0] + rect[2] >> 1:this.posX, vertical?rect[1] + rect[3] >> 1:this.posY);
   }

   private void setSubPosition(int x, int y) {
      if(x != this.subX || y != this.subY) {
         this.posX = x;
         this.subX = x;
         this.subY = y;
         this.anchorX2 = this.posX = x >> 8;
         this.anchorY2 = this.posY = y >> 8;
         this.refreshBounds();
      }

   }

   private void refreshBounds() {
      if(this.bounds != null) {
         this.updateBounds();
      }

   }

   final void setVelocity(int vx, int vy) {
      this.velocityX = vx;
      this.velocityY = vy;
   }

   final void setAccel(int ax, int ay) {
      this.accelX = ax;
      this.accelY = ay;
   }

   final void clearAccelX() {
      this.accelX = 0;
      this.velocityX = 0;
   }

   private void clearOffsetY() {
      this.accelY = 0;
      this.velocityY = 0;
   }

   final void clearMotion() {
      this.accelY = 0;
      this.accelX = 0;
      this.velocityY = 0;
      this.velocityX = 0;
   }

   final int getSequenceHigh() {
      return this.sequenceId & -65536;
   }

   final int getSequenceLow() {
      return this.sequenceId & 0xffff;
   }

   public static Actor createAt(int type, int[] params) {
      return spawnWith(type, 1, params, (SpriteFrames)null);
   }

   public static Actor spawnTyped(int type, int x, int y, int vx, int vy, SpriteFrames frames) {
      if(spawnCount == 0 || spawnIndex > 1024) {
         spawnIndex = spawnCount;
      }

      Actor actor = SpriteUpdater.obtainSprite(type, -1000 - spawnIndex, x, y, vx, 24576, vy, frames);
      ++spawnCount;
      ++spawnIndex;
      return actor;
   }

   public static Actor spawnWith(int type, int layer, int[] params, SpriteFrames frames) {
      Actor actor;
      (actor = new Actor()).initWithFrames(type, params, frames);
      SpriteUpdater.insertByPriority(actor, layer);
      return actor;
   }

   final void unlink() {
      EntityUtil.unlinkEntity(this);
   }

   public final boolean hasRenderFlag(int flag) {
      return (this.renderFlags & flag) != 0;
   }

   public final void addRenderFlag(int flag) {
      this.renderFlags |= flag;
   }

   public final void clearRenderFlag(int flag) {
      this.renderFlags &= ~flag;
   }

   public final boolean hasStateFlag(int flag) {
      return (this.stateFlags & flag) != 0;
   }

   public final void addStateFlag(int flag) {
      this.stateFlags |= flag;
      if(flag == 32) {
         SpriteUpdater.performAction(this, 3, flag, 0);
      } else if(flag == 4096) {
         SpriteUpdater.performAction(this, 3, flag, 0);
      }

   }

   private void setStateFlagRaw(int flag) {
      this.stateFlags |= flag;
   }

   public final void clearStateFlag(int flag) {
      this.stateFlags &= ~flag;
      if(flag == 32) {
         SpriteUpdater.performAction(this, 4, flag, 0);
      }

   }

   private static Actor findActor(int id) {
      if(id < 0) {
         return null;
      } else {
         for(Actor actor = actorsByLayer[2]; actor != null; actor = actor.nextActor) {
            if(actor.actorId == id) {
               return actor;
            }
         }

         return null;
      }
   }

   private boolean isFacingRight() {
      return this.hasStateFlag(1);
   }

   public final void setFacingRight(boolean flipped) {
      if(flipped) {
         this.addStateFlag(1);
      } else {
         this.clearStateFlag(1);
      }

   }

   public final void faceRight() {
      this.clearStateFlag(1);
   }

   public final void faceLeft() {
      this.addStateFlag(1);
   }

   public final boolean facingRight() {
      if(this.actorType != 1 && this.actorType != 10) {
         return !this.hasStateFlag(1);
      } else {
         return this.hasStateFlag(1);
      }
   }

   public final boolean facingLeft() {
      return !this.facingRight();
   }

   private boolean isAheadOf(Actor other) {
      return other.facingRight() && other.centerX() <= this.centerX()?true:(other.facingLeft() && other.centerX() >= this.centerX()?true:false);
   }

   public final boolean isFacingTowards(Actor other) {
      return other.isAheadOf(this);
   }

   final void chaseTarget(Actor target) {
      if(target != null && !this.isFacingTowards(target)) {
         this.setFacingRight(!this.isFacingRight());
         if(this.actorType == 71) {
            this.setX(this.posX - (this.facingRight()?10:-10));
         }

      }
   }

   final void turnAround() {
      this.setFacingRight(!this.isFacingRight());
   }

   public final void setHighPriority(boolean high) {
      if(high) {
         this.addStateFlag(2048);
      } else {
         this.clearStateFlag(2048);
      }

   }

   public final boolean isHighPriority() {
      return this.hasStateFlag(2048);
   }

   public final boolean isDead() {
      return this.hasStateFlag(4096);
   }

   public final void setNextAnimFrame(int index) {
      if(index < this.spawnParams.length) {
         runSpawnCommand(this.spawnParams[index]);
      }

   }

   // negative ids run the script in its reversed form; otherwise scripts take precedence over actors
   private static void runSpawnCommand(int command) {
      int reversed = 0;
      if(command == -1) {
         return;
      } else {
         if(command < 0) {
            reversed = 1;
            command = -command;
         }

         int scriptIndex;
         if((scriptIndex = GameState.findScriptIndex(command)) >= 0) {
            if(reversed != 0) {
               GameState.runScript(scriptIndex, false, false, true);
               GameState.hasProgress = false;
            } else {
               GameState.startScript(scriptIndex);
            }

         } else {
            Actor actor;
            if((actor = SpriteUpdater.getSprite(command)) != null) {
               if(actor.hasStateFlag(32)) {
                  actor.disableActor();
               } else {
                  actor.enableActor();
               }
            }

         }
      }
   }

   public final void disableActor() {
      this.clearStateFlag(32);
      this.clearStateFlag(128);
      if(this.actorType == 17) {
         targetActor = this;
         EntityUtil.collectVisibleEntities();
      }

   }

   private void addFlag32() {
      this.addStateFlag(32);
   }

   public final void enableActor() {
      this.addStateFlag(32);
      this.addStateFlag(128);
   }

   public final void requestRemoval() {
      if(!this.hasStateFlag(4096)) {
         this.addStateFlag(16384);
      }

   }

   public final boolean isAtEdge() {
      return globalFacing >= 0?TileUtil.isSolidTile(this.posX, this.bounds[3] + 1):TileUtil.isSolidTile(this.posX, this.bounds[1] - 1);
   }

   public final boolean hasTableFlag(int bit) {
      int index;
      if((index = this.actorType >= 0?this.actorType:-this.actorType + Drawable.nextStatesLength - 1) < Drawable.nextStatesLength + 15) {
         return (flagTable[index] & 1 << bit) != 0;
      } else {
         return false;
      }
   }

   private boolean tryMoveWithRange(int targetX, int targetY, int speed) {
      return this.tryMoveCore(targetX, targetY, speed, (Math.abs(speed) >> 1) + (Math.abs(speed) >> 3) + 1, true, true, this.subX, this.subY);
   }

   private boolean tryMoveAxes(int targetX, int targetY, int speed, int range, boolean useX, boolean useY) {
      return this.tryMoveCore(targetX, targetY, speed, range, useX, useY, this.subX, this.subY);
   }

   private boolean tryMoveCore(int targetX, int targetY, int speed, int range, boolean useX, boolean useY, int fromX, int fromY) {
      int dx = targetX - fromX;
      int dy = targetY - fromY;
      int distance = TileUtil.maxApprox(useX?dx:0, useY?dy:0);
      boolean arrived = distance <= range;
      if(!arrived) {
         // overshoot check against the previous step
         if(this.hasStateFlag(524288) && MathUtil.dot(useX?TileUtil.shiftRight8(fromX) - TileUtil.shiftRight8(targetX):0, useY?TileUtil.shiftRight8(fromY) - TileUtil.shiftRight8(targetY):0, this.anchorX2 - TileUtil.shiftRight8(this.subX), this.anchorY2 - TileUtil.shiftRight8(this.subY)) < 0) {
            arrived = true;
         }

         this.addStateFlag(524288);
      }

      if(arrived) {
         this.clearStateFlag(524288);
      }

      if(arrived) {
         switch(this.actorType) {
         case 6:
            if(useX) {
               this.velocityX = targetX - fromX;
            }

            if(useY) {
               this.velocityY = targetY - fromY;
            }
            break;
         default:
            this.clearMotion();
            if(useX) {
               this.setSubPosition(targetX + this.subX - fromX, this.subY);
            }

            if(useY) {
               this.setSubPosition(this.subX, targetY + this.subY - fromY);
            }
         }

         return true;
      } else {
         if(dx != 0 && useX) {
            this.velocityX = MathUtil.divide(MathUtil.multiply(speed, dx), distance);
         }

         if(dy != 0 && useY) {
            this.velocityY = MathUtil.divide(MathUtil.multiply(speed, dy), distance);
         }

         return false;
      }
   }

   final int distanceTo(Actor other) {
      if(other == null) {
         return 0;
      } else {
         int gap;
         if(other.centerX() > this.centerX()) {
            gap = other.bounds[0] - this.bounds[2];
         } else {
            gap = this.bounds[0] - other.bounds[2];
         }

         return Math.abs(gap);
      }
   }

   private int euclidDistance(Actor other) {
      if(other == null) {
         return 0;
      } else {
         return TileUtil.maxApprox(MathUtil.abs(this.centerX() - other.centerX()), MathUtil.abs(this.centerY() - other.centerY()));
      }
   }

   final void snapToRoute() {
      if(this.posX < this.spawnParams[7] + this.spawnParams[1]) {
         this.setX(this.spawnParams[7] + this.spawnParams[1]);
      } else if(this.posX > this.spawnParams[8] + this.spawnParams[1]) {
         this.setX(this.spawnParams[8] + this.spawnParams[1]);
      }

   }

   final boolean isOutsideRange(int x) {
      return x >= this.spawnParams[7] + this.spawnParams[1] && x <= this.spawnParams[8] + this.spawnParams[1]?false:true;
   }

   final boolean isOffRoute() {
      return this.posX < this.spawnParams[7] + this.spawnParams[1] || this.posX > this.spawnParams[8] + this.spawnParams[1];
   }

   public final int getHealth() {
      int index = TileUtil.getTileAOuter(this.actorType, 9);
      return this.counters[index];
   }

   public final void setHealth(int value) {
      int index = TileUtil.getTileAOuter(this.actorType, 9);
      this.counters[index] = value;
      GameState.hudBatteryDirty = true;
   }

   private int getSecondaryCounter() {
      int index = 1 + TileUtil.getTileAOuter(this.actorType, 9);
      return this.counters[index];
   }

   public final void setMaxHealth(int value) {
      int index = 1 + TileUtil.getTileAOuter(this.actorType, 9);
      this.counters[index] = value;
      this.setHealth(value);
   }

   public final int getCounterA() {
      int index = TileUtil.getTileAOuter(this.actorType, 11);
      return this.counters[index];
   }

   public final void setCounterA(int value) {
      int index = TileUtil.getTileAOuter(this.actorType, 11);
      this.counters[index] = value;
   }

   public final int getCounterB() {
      int index = TileUtil.getTileAOuter(this.actorType, 12);
      return this.counters[index];
   }

   public final void setCounterB(int value) {
      int index = TileUtil.getTileAOuter(this.actorType, 12);
      this.counters[index] = value;
   }

   public final void setAnimWithDir(int normalPalette, int flashPalette) {
      int remaining;
      if((remaining = this.getCounterA()) > 0 && this.isCollidable()) {
         this.setCounterA(remaining - 1);
         if(remaining % 2 == 1) {
            this.animator.palette = flashPalette;
         } else {
            this.animator.palette = normalPalette;
         }
      } else {
         this.animator.palette = normalPalette;
      }
   }

   private void turnTowardsWall(boolean pushSelf) {
      this.pushBy(pushSelf, true);
   }

   private void pushBy(boolean pushSelf, boolean resolve) {
      Actor hero = GameState.player;
      int selfCenter = this.bounds[0] + this.bounds[2] >> 1;
      int heroCenter = hero.bounds[0] + hero.bounds[2] >> 1;
      if(this.bounds[0] != this.bounds[2] && TileUtil.rectsIntersect(this.bounds, hero.bounds)) {
         if(heroCenter <= selfCenter && hero.velocityX > 0) {
            hero.posX -= hero.bounds[2] - this.bounds[0];
            if(GeometryUtil.lookupRatio((hero.bounds[0] - (hero.bounds[2] - this.bounds[0])) / 20, hero.bounds[1] / 20) >= 12 && this.velocityX < 0) {
               this.setX(this.anchorX2);
               this.counters[42] = 0;
            }
         } else if(heroCenter >= selfCenter && hero.velocityX < 0) {
            hero.posX += this.bounds[2] - hero.bounds[0];
            if(GeometryUtil.lookupRatio((hero.bounds[2] + (this.bounds[2] - hero.bounds[0])) / 20, hero.bounds[1] / 20) >= 12 && this.velocityX > 0) {
               this.setX(this.anchorX2);
               this.counters[42] = 0;
            }
         } else if(pushSelf) {
            if(heroCenter <= selfCenter) {
               this.posX += hero.bounds[2] - this.bounds[0];
            } else {
               this.posX -= this.bounds[2] - hero.bounds[0];
            }
         } else if(resolve) {
            if(heroCenter <= selfCenter) {
               if(GeometryUtil.lookupRatio((hero.bounds[0] - (hero.bounds[2] - this.bounds[0])) / 20, hero.bounds[1] / 20) >= 12 && this.velocityX < 0) {
                  this.posX += hero.bounds[2] - this.bounds[0];
               } else {
                  hero.posX -= hero.bounds[2] - this.bounds[0];
               }
            } else if(heroCenter >= selfCenter) {
               if(GeometryUtil.lookupRatio((hero.bounds[2] + (this.bounds[2] - hero.bounds[0])) / 20, hero.bounds[1] / 20) >= 12 && this.velocityX > 0) {
                  this.posX -= this.bounds[2] - hero.bounds[0];
               } else {
                  hero.posX += this.bounds[2] - hero.bounds[0];
               }
            }
         }

         hero.updateBounds();
         this.updateBounds();
      }
   }

   public final void moveLinkedTo(int index) {
      Actor linked;
      if(index < this.spawnParams.length && this.spawnParams[index] != -1 && (linked = SpriteUpdater.getSprite(this.spawnParams[index])) != null) {
         linked.setPos(this.posX, this.posY);
      }

   }

   static boolean boxesIntersect(int[] segment, int[] box) {
      return MathUtil.segmentsIntersect(segment[0], segment[1], segment[2], segment[3], box[0], box[1], box[0], box[3]) == 1?true:(MathUtil.segmentsIntersect(segment[0], segment[1], segment[2], segment[3], box[2], box[1], box[2], box[3]) == 1?true:(MathUtil.segmentsIntersect(segment[0], segment[1], segment[2], segment[3], box[0], box[1], box[2], box[1]) == 1?true:MathUtil.segmentsIntersect(segment[0], segment[1], segment[2], segment[3], box[0], box[3], box[2], box[3]) == 1));
   }

   private static int slopeBetween(int x1, int y1, int x2, int y2) {
      return GeometryUtil.computeRatio(x2 - x1, y2 - y1);
   }

   static int searchIndex(int value) {
      int low = 0;
      int high = MathUtil.quarterTurn;

      while(low + 1 < high) {
         int middle = low + high >> 1;
         if(value > MathUtil.tanAt(middle)) {
            low = middle;
         } else {
            high = middle;
         }
      }

      return value >= MathUtil.tanAt(high)?high:low;
   }

   final int getFrameIndex() {
      return this.animator.animId;
   }

   private int getFrameDuration() {
      return this.animator.frame;
   }

   final void setAnimId(int anim) {
      this.setAnim(anim, -86065491, -86065491);
   }

   final void setAnimAndNotify(int anim) {
      this.animator.play(-1, -1);
      this.setAnimId(anim);
      SpriteUpdater.performAction(this, 6, 0, 0);
   }

   public final void setAnimWithDir2(int anim, int nextState) {
      if(nextState != -86065491) {
         this.setAnim(anim, this.actionId, nextState);
      } else {
         this.setAnimId(anim);
      }

   }

   public final void setAnim(int anim, int nextAction, int nextState) {
      int current = this.animator.animId;
      int loops = -1;
      if(nextAction != -86065491 && nextState != -86065491) {
         this.animator.play(-1, -1);
         this.pendingSeq = nextAction | nextState & 0xffff;
         loops = 1;
      }

      if(current == anim && !this.hasStateFlag(4194304) && loops == -1) {
         this.animator.play(-1, -1);
      }

      if(loops == -1) {
         this.addStateFlag(4194304);
      } else {
         this.clearStateFlag(4194304);
      }

      this.animator.play(anim, loops);
      if(current != anim && anim != -1) {
         this.animator.setSpeed(ScreenConstants.rowHeight);
      }

      if(current != anim && anim != -1) {
         this.refreshBounds();
      }

   }

   public final void forceAnim(int anim) {
      this.pendingSeq = -86065491;
      this.setAnimId(-1);
      this.setAnimId(anim);
   }

   public final void forceAnimWith(int anim, int nextState) {
      this.pendingSeq = -86065491;
      this.setAnimId(-1);
      this.setAnimWithDir2(anim, nextState);
   }

   public final SpriteFrames currentSequence() {
      return this.animator != null?this.animator.frames:null;
   }

   public final int centerX() {
      return this.bounds[0] + this.bounds[2] >> 1;
   }

   public final int centerY() {
      return this.bounds[1] + this.bounds[3] >> 1;
   }

   private static int centerOfX(int[] rect) {
      return rect[0] + rect[2] >> 1;
   }

   private boolean setBoundsByType() {
      if(this.bounds == null) {
         this.bounds = new int[4];
      }

      switch(this.actorType) {
      case -2:
         this.bounds[0] = this.counters[0];
         this.bounds[1] = this.counters[1];
         this.bounds[2] = this.counters[2];
         this.bounds[3] = this.counters[3];
         return true;
      case 0:
         switch(this.actionId) {
         case 65536:
            switch(this.actionState) {
            case 5:
               return false;
            default:
               this.bounds[0] = -7;
               this.bounds[1] = -66;
               this.bounds[2] = 7;
               this.bounds[3] = 0;
               return true;
            }
         case 131072:
            this.bounds[0] = -7;
            this.bounds[1] = -66;
            this.bounds[2] = 7;
            this.bounds[3] = 0;
            return true;
         case 524288:
            switch(this.actionState) {
            case 24:
               if(currentAngle != 0 && currentAngle != 180) {
                  this.bounds[0] = -7;
                  this.bounds[1] = -66;
                  this.bounds[2] = 7;
                  this.bounds[3] = 0;
               } else {
                  this.bounds[0] = -27;
                  this.bounds[1] = -15;
                  this.bounds[2] = 25;
                  this.bounds[3] = 0;
               }

               return true;
            case 27:
               this.bounds[0] = -7;
               this.bounds[1] = -15;
               this.bounds[2] = 7;
               this.bounds[3] = 0;
               return true;
            default:
               this.bounds[0] = -7;
               this.bounds[1] = -66;
               this.bounds[2] = 7;
               this.bounds[3] = 0;
               return true;
            }
         default:
            this.bounds[0] = -7;
            this.bounds[1] = -66;
            this.bounds[2] = 7;
            this.bounds[3] = 0;
            return true;
         }
      case 1:
         if(this.currentSequence().rectCount(this.currentSequence().frameIndex(this.animator.animId, this.animator.frame)) == 0) {
            this.bounds[0] = 0;
            this.bounds[1] = 0;
            this.bounds[2] = 0;
            this.bounds[3] = 0;
            return true;
         }

         return false;
      case 2:
      case 3:
      case 4:
      case 10:
      case 57:
      case 76:
      case 88:
         this.bounds[0] = 0;
         this.bounds[1] = 0;
         this.bounds[2] = this.spawnParams[6];
         this.bounds[3] = this.spawnParams[7];
         return true;
      case 8:
      case 54:
         this.bounds[0] = 0;
         this.bounds[1] = 0;
         this.bounds[2] = 1;
         this.bounds[3] = 1;
         return true;
      case 11:
         this.bounds[0] = -7;
         this.bounds[1] = -66;
         this.bounds[2] = 7;
         this.bounds[3] = 0;
         return true;
      case 12:
         this.bounds[0] = this.spawnParams[6];
         this.bounds[1] = this.spawnParams[7];
         this.bounds[2] = this.spawnParams[6] + this.spawnParams[8];
         this.bounds[3] = this.spawnParams[7] + this.spawnParams[9];
         if(this.linkedActors[1] != null) {
            Actor anchor;
            int offsetX = (anchor = this.linkedActors[1]).posX - anchor.spawnParams[1];
            int offsetY = anchor.posY - anchor.spawnParams[2];
            this.bounds[0] += offsetX;
            this.bounds[1] += offsetY;
            this.bounds[2] += offsetX;
            this.bounds[3] += offsetY;
         }

         return true;
      case 17:
         this.bounds[0] = this.spawnParams[6];
         this.bounds[1] = this.spawnParams[7];
         this.bounds[2] = this.spawnParams[8];
         this.bounds[3] = this.spawnParams[9];
         return true;
      case 56:
         if(this.actionState != 1) {
            this.bounds[0] = -12;
            this.bounds[1] = -51;
            this.bounds[2] = 12;
            this.bounds[3] = 4;
         } else {
            this.bounds[0] = 0;
            this.bounds[1] = 0;
            this.bounds[2] = 0;
            this.bounds[3] = 0;
         }

         return true;
      case 59:
         this.bounds[0] = -11;
         this.bounds[1] = -23;
         this.bounds[2] = 11;
         this.bounds[3] = 0;
         return true;
      case 63:
         this.bounds[0] = -7;
         this.bounds[1] = -66;
         this.bounds[2] = 7;
         this.bounds[3] = 0;
         return true;
      case 89:
         this.bounds[0] = -20;
         this.bounds[1] = -45;
         this.bounds[2] = 20;
         this.bounds[3] = -15;
         break;
      default:
         break;
      }

      return false;
   }

   private int[] getBoundsScratch() {
      return this.fillBounds(scratchBounds);
   }

   private int[] fillBounds(int[] rect) {
      SpriteFrames frames;
      if((frames = this.currentSequence()) != null) {
         this.computeFrameRect(frames, rect, this.animator.animId, this.animator.frame, -1, this.stateFlags & 7);
         rect[0] += this.posX;
         rect[1] += this.posY;
         rect[2] += this.posX;
         rect[3] += this.posY;
         return rect;
      } else {
         return null;
      }
   }

   private boolean computeFrameBounds() {
      if(this.animator == null) {
         return false;
      } else {
         if(this.bounds == null) {
            this.bounds = new int[4];
         }

         SpriteFrames frames = this.currentSequence();
         int anim = this.animator.animId;
         int frame = this.animator.frame;
         if(frames.rectCount(frames.frameIndex(anim, frame)) <= 0) {
            this.computeFrameRect(frames, this.bounds, anim, frame, -1, this.stateFlags & 7);
         } else {
            this.computeFrameRect(frames, this.bounds, anim, frame, 0, this.stateFlags & 7);
         }

         return true;
      }
   }

   public final int[] updateBounds() {
      if(this.setBoundsByType()) {
         int swap;
         if(this.actorType != 10 && this.isFacingRight()) {
            swap = this.bounds[0];
            this.bounds[0] = -this.bounds[2];
            this.bounds[2] = -swap;
         }

         if(this.hasStateFlag(2)) {
            swap = this.bounds[1];
            this.bounds[1] = -this.bounds[3];
            this.bounds[3] = -swap;
         }
      } else if(!this.computeFrameBounds()) {
         return null;
      }

      this.bounds[0] += this.posX;
      this.bounds[1] += this.posY;
      this.bounds[2] += this.posX;
      this.bounds[3] += this.posY;
      GeometryUtil.sortRectCorners(this.bounds);
      return this.bounds;
   }

   public final int[] fillBoundsAt(int[] rect, int rectIndex) {
      this.computeFrameRect(this.currentSequence(), rect, this.animator.animId, this.animator.frame, rectIndex, this.stateFlags & 7);
      rect[0] += this.posX;
      rect[1] += this.posY;
      rect[2] += this.posX;
      rect[3] += this.posY;
      return rect;
   }

   private int[] fillBoundsAtXY(int[] rect, int anim, int frame, int rectIndex) {
      this.computeFrameRect(this.currentSequence(), rect, anim, frame, rectIndex, this.stateFlags & 7);
      rect[0] += this.posX;
      rect[1] += this.posY;
      rect[2] += this.posX;
      rect[3] += this.posY;
      return rect;
   }

   public final boolean isAnimFinished() {
      return this.animator.isFinished();
   }

   private void computeFrameRect(SpriteFrames frames, int[] rect, int anim, int frame, int rectIndex, int flip) {
      if(frames.rectCount(frames.frameIndex(anim, frame)) <= rectIndex) {
         for(int i = 0; i < 4; ++i) {
            rect[i] = 0;
         }

      } else if(rectIndex != -1) {
         frames.getRect(anim, frame, rectIndex, rect, flip);
         int left = rect[0];
         int top = rect[1];
         int width = rect[2];
         int height = rect[3];
         int flags = frames.frameFlags(anim, frame);
         int offsetX = frames.offsetX(anim, frame);
         int offsetY = frames.offsetY(anim, frame);
         if(this.hasStateFlag(1)) {
            offsetX = -offsetX;
         }

         if(this.hasStateFlag(2)) {
            offsetY = -offsetY;
         }

         if((flags & 4) != 0) {
            // frame is rotated by a quarter turn
            rect[0] = left;
            rect[2] = left + width;
            rect[1] = top;
            rect[3] = top + height;
            int bottom = rect[3];
            rect[3] = rect[2];
            rect[2] = -rect[1];
            rect[1] = rect[0];
            rect[0] = -bottom;
            int swap;
            if(this.hasStateFlag(1)) {
               swap = rect[0];
               rect[0] = -(rect[2] - left) + -left;
               rect[2] = -(swap - left) + -left;
            }

            if(this.hasStateFlag(2)) {
               swap = rect[1];
               rect[1] = -(rect[3] - top) + -top;
               rect[3] = -(swap - top) + -top;
            }

            rect[0] += offsetX;
            rect[2] += offsetX;
            rect[1] += offsetY;
            rect[3] += offsetY;
         } else {
            rect[0] = left + offsetX;
            rect[2] = left + width + offsetX;
            rect[1] = top + offsetY;
            rect[3] = top + height + offsetY;
         }

      } else {
         frames.getBounds(rect, anim, frame, 0, 0, flip);
      }
   }

   public final void placeOnGround() {
      this.updateBounds();
      int x = this.bounds[0] + this.bounds[2] >> 1;

      int y;
      for(y = this.bounds[3] + 1; y < GameState.mapHeight && !GeometryUtil.isAtLeast12(tileAt(x, y)); y += 20) {
         ;
      }

      int groundY = this.posY - this.bounds[3] + GeometryUtil.roundDownTo20(y) - 1;
      this.setPos(this.posX, groundY);
      this.clearOffsetY();
   }

   public static int tileAt(int x, int y) {
      return GameState.getTileType(x / 20, y / 20);
   }

   private boolean canStepDown() {
      if(globalFacing >= 0) {
         if(this.velocityY < 0) {
            return false;
         } else {
            return TileUtil.isSolidTile(this.posX, this.bounds[3] + 1);
         }
      } else if(this.velocityY > 0) {
         return false;
      } else {
         return TileUtil.isSolidTile(this.posX, this.bounds[1] - 1);
      }
   }

   private static void applyKeyInput() {
      if(ActorAi.matchesAnyKey(2)) {
         player.tryMoveTo(458752, 701);
      } else if(ActorAi.matchesAnyKey(3)) {
         player.tryMoveTo(458752, 703);
      }
   }

   private void moveToTarget(Actor target) {
      this.moveAgainst(target, 0);
   }

   private void moveAgainst(Actor target, int mode) {
      if(target == GameState.player) {
         SpriteUpdater.followCamera(mode);
      } else if(GameState.focusEntity != null) {
         if(target == GameState.player) {
            this.posX = target.posX - (target.hasStateFlag(1)?MathUtil.getScreenWidth() * 3 / 4:MathUtil.getScreenWidth() * 1 / 4);
         } else {
            this.posX = target.posX - MathUtil.getScreenWidth() * 3 / 4;
         }

         this.posY = target.posY - MathUtil.getScreenHeight() * 3 / 4;
         int speed;
         if(GameState.transitionH != target.posX) {
            if(GameState.statCursor < 20) {
               speed = ++GameState.statCursor;
            } else {
               speed = 20;
            }
         } else {
            speed = 12;
         }

         if(target.velocityX == 0 && target == GameState.player) {
            speed = 0;
         }

         GameState.transitionH = target.posX;
         GameState.setMoveState(this.posX, this.posY, speed, mode, 0);
      }

   }

   public static boolean alwaysTrue(int value) {
      return true;
   }

   final boolean handleCommand(int command, int arg1, int arg2) {
      switch(command) {
      case -2:
         this.actionId = 0;
         this.actionState = 0;
         if(GameState.gridSizes[GameState.currentTrack] == 2) {
            this.tryMoveTo(524288, 0);
         } else {
            this.tryMoveTo(65536, 0);
         }

         this.updateBounds();
         this.clearRenderFlag(Integer.MIN_VALUE);
         if(GameState.gridSizes[GameState.currentTrack] == 2) {
            this.tryMoveTo(524288, 0);
         } else {
            this.tryMoveTo(65536, 0);
         }

         this.updateBounds();
         this.counters[37] = 0;
      case -1:
         GameState.focusEntity.moveAgainst(this, 3);
         this.setMaxHealth(640);
         this.setHealth(640);
         this.counters[44] = 100;
         this.counters[43] = 100;
         itemBits = 0;
         this.clearStateFlag(2);
         break;
      case 0:
         hasOverride |= interactKey;
         this.updateFrameLogic();
         lastTile = tileBelow;
         this.killSelfIfDone();
         SpriteUpdater.resetFrameFlags();
         if(this.actionId != 458752) {
            GameState.focusEntity.moveToTarget(this);
         }
         break;
      case 1:
         return SpriteUpdater.handleCommand(this, arg1, arg2);
      case 2:
         SpriteUpdater.runStateMachine(this, arg1, arg2);
         break;
      default:
         this.handleSpecialEvent(command);
      }

      return true;
   }

   private void handleSpecialEvent(int event) {
      if(event >= 1000) {
         if(eventSource.actorType == 3) {
            this.linkedActors[1] = eventSource;
         }

         switch(event) {
         case 1003:
         case 1028:
            if(this.actionState != 24 && this.actionState != 27 && this.actionState != 40 && this.actionState != 33) {
               if(this.actionState == 37) {
                  SpriteUpdater.addStat(this, -evArg1);
                  if(this.getHealth() <= 0) {
                     this.tryMoveTo(458752, 701);
                     return;
                  }
                  break;
               }

               if(player.actionId == 524288) {
                  this.tryMoveTo(524288, 6);
                  return;
               }

               this.tryMoveTo(65536, 6);
               return;
            }

            if(this.actionState == 24) {
               return;
            }

            SpriteUpdater.addStat(this, -evArg1);
            if(this.getHealth() <= 0) {
               this.tryMoveTo(458752, 701);
            }

            GameState.showInfo(15);
            return;
         case 1006:
            if(this.actionState == 37) {
               SpriteUpdater.addStat(this, -evArg1);
               if(this.getHealth() <= 0) {
                  this.tryMoveTo(458752, 701);
                  return;
               }
               break;
            }

            if(player.actionId == 524288) {
               this.tryMoveTo(524288, 6);
               return;
            }

            this.tryMoveTo(131072, 205);
            return;
         case 1012:
            return;
         case 1014:
            handleItemFlags(2);
            return;
         case 1019:
            handleItemFlags(4);
            return;
         case 1020:
            handleItemFlags(8);
            return;
         case 1025:
            if(cooldownA <= 0) {
               cooldownA = 5;
               SpriteUpdater.addStat(this, -evArg1);
               GameState.showInfo(15);
               if(this.getHealth() <= 0) {
                  this.tryMoveTo(458752, 701);
                  return;
               }

               player.setAnimWithDir2(2, player.actionState);
               return;
            }
            break;
         case 1033:
            this.counters[36] = evArg2;
            this.counters[38] = this.counters[35];
            this.counters[35] = evArg1;
            return;
         case 1034:
            this.counters[38] = this.counters[35];
            this.counters[35] = 0;
            return;
         case 1035:
            this.counters[45] += evArg2;
            GameState.hudExtraDirty = true;
            break;
         case 1036:
            if(this.actionState != 24) {
               this.tryMove(44);
            }
            return;
         default:
            break;
         }

      }
   }

   public final void setTimedEvent(int threshold, int command) {
      this.counters[47] = command;
      this.counters[46] = threshold;
   }

   final void applyStateBits(int bits) {
      if((bits & 4) != 0) {
         slowMode = false;
      }

      if((bits & 128) != 0) {
         slowMode = false;
      }

      if((bits & 8) != 0 && this.actionId != 327680) {
         resetTimer = 0;
      }

      if((bits & 2) != 0) {
         ActorAi.setSpeed(768);
         if(globalFacing < 0) {
            GameState.replayCurrent();
         } else {
            GameState.restartCurrent();
         }

         if(globalFacing == 768 && this.hasStateFlag(2)) {
            this.setY(this.bounds[3]);
            this.clearStateFlag(2);
            this.updateBounds();
         }

         if(this.actionId == 131072) {
            this.setAccel(0, globalFacing);
            return;
         }

         if(this.actionState == 3) {
            this.tryMove(0);
         }
      }

   }

   private void handleSlide(int bits) {
      if((bits & 128) != 0) {
         slowMode = true;
      }

      if((bits & 2) != 0) {
         if(evArg1 < 0) {
            if(!this.hasStateFlag(2)) {
               this.setY(this.bounds[1] - 1);
               this.addStateFlag(2);
               this.updateBounds();
            }
         } else if(this.hasStateFlag(2)) {
            this.setY(this.bounds[3] + 1);
            this.clearStateFlag(2);
            this.updateBounds();
         }

         ActorAi.setSpeed(Math.abs(evArg1) <= 32?TileUtil.shiftLeft8(evArg1):TileUtil.shiftLeft8(evArg1) / 100);
         if(globalFacing < 0) {
            GameState.replayCurrent();
         } else {
            GameState.restartCurrent();
         }

         if(this.actionId == 131072) {
            this.setAccel(0, globalFacing);
            return;
         }

         if(this.actionState == 3) {
            this.tryMove(0);
         }
      }

   }

   private static void handleItemFlags(int bits) {
      itemBits |= bits;
      if((bits & itemMask) == 0) {
         player.handleSlide(bits);
      }

      if((bits & 8) != 0) {
         return;
      }

      if((bits & 4) != 0) {
         if(player.actionId == 327680 || player.actionState == 1 || player.actionState == 0) {
            ActorAi.setStep(128);
            return;
         }

         ActorAi.setStep(256);
      }

   }

   private void updateFrameLogic() {
      if(pendingState == 1) {
         if(cancelKey || menuKey || selectKey || itemKey || skillKey || extraKey || dodgeKey || shieldKey) {
            pendingState = 0;
         }
      } else if(pendingState == 2) {
         if(!interactKey) {
            return;
         }

         pendingState = 0;
      } else if(pendingState == 3) {
         if(!ultimateKey) {
            return;
         }

         pendingState = 0;
      }

      if(!skipEdgeCheck && this.actionId != 327680 && this.actionId != 458752) {
         SpriteUpdater.moveWithCollision(this, true);
      }

      applyKeyInput();
      skipEdgeCheck = false;
      if(skipLogic) {
         return;
      }

      tickKeyHold();
      if(this.counters[47] != -1 && this.counters[46] > 0 && this.counters[45] >= this.counters[46]) {
         if(this.counters[47] != -1) {
            runSpawnCommand(this.counters[47]);
         }

         this.counters[47] = -1;
      }

      if(modeIndex == 0) {
         lowHealthTimer += MathUtil.frameDelta;
         if(lowHealthTimer > lowHealthLimit) {
            lowHealthTimer = 0;
            addStamina(10);
         }
      }

      switch(this.actionId) {
      case 65536:
         this.updateTargetSearch();
         this.updateEnemyLogic();
         return;
      case 131072:
         this.updateRunState();
         if(this.actionId == 131072) {
            if(!frozen) {
               if(!upRightKey && !rightKey) {
                  if(upLeftKey || leftKey) {
                     if(this.facingRight()) {
                        this.velocityX = 0;
                     }

                     this.faceLeft();
                  }
               } else {
                  if(this.facingLeft()) {
                     this.velocityX = 0;
                  }

                  this.faceRight();
               }

               if(chargeKey) {
                  if(this.getCounterB() == 0) {
                     this.fireAt(0, this.getFrameIndex());
                  }

                  this.setCounterB(this.getCounterB() + 1);
                  if(this.getCounterB() >= this.weaponValue(3)) {
                     this.setCounterB(0);
                  }
               } else {
                  this.setCounterB(0);
               }
            }

            if(this.velocityY > 6144) {
               this.velocityY = 6144;
               return;
            }
         }
         break;
      case 458752:
         switch(this.actionState) {
         case 703:
            if(!this.isInsideView()) {
               GameState.queueState(27);
            }
            break;
         case 706:
            if(this.tickCounter >= 15) {
               GameState.queueState(27);
               return;
            }

            return;
         default:
            break;
         }

         return;
      case 524288:
         this.updateTargetSearch();
         this.updateMotion();
         break;
      default:
         break;
      }

   }

   private void aimAt(int baseFrame, int nextState) {
      int fromX = originX(this);
      int fromY = anchorYOf(this);
      int aimX = this.facingRight()?fromX + 150:fromX - 150;
      int aimY = fromY;
      if(this == player) {
         this.updateTargetSearch();
      }

      if(nearestTarget != null) {
         prevTarget = nearestTarget;
         aimX = targetX(nearestTarget);
         aimY = targetY(nearestTarget);
      }

      int frame;
      if(nearestTarget != null) {
         this.chaseTarget(nearestTarget);
         if(MathUtil.abs((frame = computeAngle(aimX - fromX, aimY - fromY, baseFrame, MathUtil.toAngle(15))) - baseFrame) > 6) {
            frame = baseFrame;
         }
      } else {
         frame = baseFrame;
      }

      this.setAnimWithDir2(frame, nextState);
   }

   private void launchProjectile(int rectIndex, int baseFrame) {
      if(this == player) {
         this.updateTargetSearch();
      }

      if(this.animator.frames.rectCount(this.animator.frames.frameIndex(this.getFrameIndex(), this.animator.frame)) > rectIndex) {
         int[] rect;
         int x = (rect = this.fillBoundsAt(scratchBounds, rectIndex))[0] + rect[2] >> 1;
         int y = rect[1] + rect[3] >> 1;
         int angle = (baseFrame - this.getFrameIndex()) * MathUtil.toAngle(15);
         if(globalFacing < 0) {
            angle = -angle;
         }

         if(nearestTarget == null) {
            angle = 0;
         }

         int wrapped = angle % MathUtil.fullTurn;
         int[] offset = GeometryUtil.rotateVector(30, wrapped);
         Actor shot;
         (shot = this.spawnProjectile(x - offset[0], y - offset[1], wrapped, 0)).setSpriteAngle(6, wrapped, MathUtil.toAngle(15));
         GameState.showInfo(13);
         shot.hitsWall();
      }
   }

   private void updateMotion() {
      if(MathUtil.abs(this.velocityX) <= TileUtil.shiftLeft8(1)) {
         this.velocityX = 0;
      }

      if(MathUtil.abs(this.velocityY) <= TileUtil.shiftLeft8(1)) {
         this.velocityY = 0;
      }

      int anim;
      switch(this.actionState) {
      case 0:
      case 14:
         pendingDir = -1;
         if(chargeKey && getStamina() >= 25) {
            this.chargeTimer += MathUtil.frameDelta;
            if(this.chargeTimer >= 300) {
               this.tryMove(37);
               this.chargeTimer = 0;
               return;
            }
         } else {
            this.chargeTimer = 0;
         }

         if(attackKey) {
            this.setAccel(0, 0);
            if(this.isTargetClose()) {
               this.tryMove(25);
               break;
            }

            if(shouldChooseAttack()) {
               this.tryMove(42);
               break;
            }

            this.tryMoveTo(524288, 3);
            break;
         }

         if(ultimateKey) {
            if(getStamina() >= 50) {
               this.pendingState();
            }
            break;
         }

         if(guardKey) {
            this.clearMotion();
            if(tryDrainHealth()) {
               this.tryMove(34);
            }
            break;
         }

         if(!upKey && !upLeftKey && !upRightKey && !downKey && !downLeftKey && !downRightKey && !rightKey && !leftKey) {
            if(pauseKey) {
               break;
            }

            this.velocityX = 0;
            this.velocityY = 0;
            break;
         }

         int tile;
         if((tile = tileAt(this.posX, this.posY)) == 0) {
            groundClear = true;
         } else {
            groundClear = false;
         }

         if(hasNewInput()) {
            chooseDirection();
            break;
         }

         this.tryMoveTo(524288, 1);
         break;
      case 1:
         this.counters[42] += MathUtil.frameDelta;
         if(this.counters[42] >= chargeLimit) {
            this.tryMove(23);
            this.counters[42] = 0;
            return;
         }

         this.forceAnim(157);
         anim = this.getFrameIndex();
         if(!upKey && !upLeftKey && !upRightKey && !downKey && !downLeftKey && !downRightKey && !rightKey && !leftKey || !hasNewInput()) {
            if(interactKey) {
               if(this.isTargetClose()) {
                  this.tryMove(25);
               } else {
                  this.tryMoveTo(524288, 3);
               }
            } else if(ultimateKey) {
               if(getStamina() >= 50) {
                  this.pendingState();
               }
            } else if(guardKey) {
               this.clearMotion();
               if(tryDrainHealth()) {
                  this.tryMove(34);
               }
            } else if(!upKey && !upLeftKey && !upRightKey) {
               if(!downKey && !downLeftKey && !downRightKey) {
                  if(rightKey) {
                     if(this.velocityX < 0) {
                        break;
                     }

                     anim = 160;
                     if(this.facingLeft()) {
                        this.faceRight();
                     }

                     this.velocityX = 2048;
                  } else {
                     if(!leftKey) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.setAccel(0, 0);
                        this.tryMoveTo(524288, 14);
                        break;
                     }

                     if(this.velocityX > 0) {
                        break;
                     }

                     anim = 160;
                     if(this.facingRight()) {
                        this.faceLeft();
                     }

                     this.velocityX = -2048;
                  }
               } else {
                  if(this.velocityY < 0) {
                     break;
                  }

                  if(this.canStepDown() && groundClear) {
                     this.tryMoveTo(65536, 4);
                     break;
                  }

                  anim = 162;
                  if(downLeftKey) {
                     if(this.velocityX > 0) {
                        break;
                     }

                     anim = 161;
                     if(this.facingRight()) {
                        this.faceLeft();
                     }

                     this.velocityX = -2048;
                  } else if(downRightKey) {
                     if(this.velocityX < 0) {
                        break;
                     }

                     anim = 161;
                     if(this.facingLeft()) {
                        this.faceRight();
                     }

                     this.velocityX = 2048;
                  }

                  this.velocityY = 2048;
               }
            } else {
               if(this.velocityY > 0) {
                  break;
               }

               if(upRightKey && tileRight == 20 || upLeftKey && tileLeft == 20) {
                  this.clearMotion();
                  break;
               }

               anim = 158;
               if(upLeftKey) {
                  if(this.velocityX > 0) {
                     break;
                  }

                  anim = 159;
                  if(this.facingRight()) {
                     this.faceLeft();
                  }

                  this.velocityX = -2048;
               } else if(upRightKey) {
                  if(this.velocityX < 0) {
                     break;
                  }

                  anim = 159;
                  if(this.facingLeft()) {
                     this.faceRight();
                  }

                  this.velocityX = 2048;
               }

               this.velocityY = -2048;
            }

            this.setAnimWithDir2(anim, 1);
            break;
         }

         chooseDirection();
         break;
      case 8:
         if(this.isAnimFinished() && pauseKey) {
            this.setAnimWithDir2(this.getFrameIndex(), 0);
         }
         break;
      case 11:
         if(this.isAnimFinished()) {
            this.tryMoveTo(524288, 0);
         }
         break;
      case 23:
         anim = this.getFrameIndex();
         if(tileLeft != 20 && tileRight != 20 || anim == 145 || anim == 153) {
            if(this.canStepDown()) {
               this.tryMoveTo(65536, 4);
            }
            break;
         }

         this.tryMove(0);
         this.setX(this.posX + (this.facingLeft()?20:-20));
         break;
      case 24:
         anim = this.getFrameIndex();
         if((tileLeft != 20 && tileRight != 20 || anim == 69 || anim == 81) && (anim != 75 || tileBelow != 20) && (anim != 69 || tileAbove != 20)) {
            if(this.canStepDown() && anim != 72) {
               this.tryMoveTo(65536, 4);
               pendingDir = -1;
               break;
            }

            if(targetAngle != currentAngle) {
               rotateTowardsTarget();
            }

            boolean moving = true;
            if(targetAngle == currentAngle) {
               moving = updateDiveInput();
               if(targetAngle == 360) {
                  targetAngle = 0;
               }
            }

            if(moving) {
               this.moveAtAngle(3328, currentAngle, true);
               this.setAngledAnim(75, currentAngle);
            }

            if(attackKey) {
               this.tryMove(0);
            }

            this.setAccel(0, 0);
            if(moving && this.velocityX == 0 && this.velocityY == 0) {
               this.tryMoveTo(524288, 14);
            }
            break;
         }

         this.tryMove(0);
         this.setX(this.posX + (this.facingLeft()?20:-20));
         GameState.showInfo(15);
         break;
      case 25:
         if(interactKey && queuedAction != 98 && queuedAction == this.getFrameIndex()) {
            ++queuedAction;
            queuedAction %= 99;
         }

         if(this.isAnimFinished()) {
            if(queuedAction != -1 && queuedAction != this.getFrameIndex()) {
               this.setAnimWithDir2(queuedAction, 0);
               break;
            }

            queuedAction = -1;
            if(shouldChooseAttack()) {
               this.tryMoveTo(524288, 42);
               break;
            }

            this.tryMove(0);
         }
         break;
      case 26:
         this.velocityX = 2560;
         break;
      case 27:
         this.velocityX = 2560;
         if(downKey) {
            this.velocityY = 2048;
            break;
         }

         if(upKey) {
            this.velocityY = -2048;
            break;
         }

         this.velocityY = 0;
         break;
      case 31:
         int hits = 0;

         for(int i = 0; i < actorsList.length; ++i) {
            Actor target;
            if((target = actorsList[i]) != null && target.isUltimateTarget()) {
               int inFront = 1;
               int startX;
               int startY;
               int angle;
               if(this.facingRight()) {
                  startX = this.bounds[0];
                  startY = this.bounds[3];
                  angle = MathUtil.random(106, 110);
                  if(centerOfX(target.bounds) < centerOfX(this.bounds)) {
                     inFront = 0;
                  }
               } else {
                  startX = this.bounds[2];
                  startY = this.bounds[1];
                  angle = MathUtil.random(286, 290);
                  if(centerOfX(target.bounds) > centerOfX(this.bounds)) {
                     inFront = 0;
                  }
               }

               canTurn = false;

               for(int spark = 0; spark < 6; ++spark) {
                  Actor trail;
                  (trail = spawnTyped(-15, startX, startY, 0, 0, GameState.panels[69])).counters[13] = 20;

                  for(int slot = 0; slot < trail.counters[13]; ++slot) {
                     trail.counters[14 + slot] = -1;
                  }

                  trail.counters[12] = 14;
                  int[] direction = GeometryUtil.rotateVector(TileUtil.shiftLeft8(15), MathUtil.toAngle(angle));
                  trail.setVelocity(direction[0], direction[1]);
                  if(inFront != 0) {
                     trail.accelX = -direction[0] / 5;
                  } else {
                     trail.accelX = direction[0] / 25;
                  }

                  trail.counters[10] = TileUtil.shiftLeft8(MathUtil.random(target.bounds[0], target.bounds[2]));
                  trail.counters[11] = TileUtil.shiftLeft8(MathUtil.random(target.bounds[1], target.bounds[3]));
                  trail.addStateFlag(256);
                  trail.counters[4] = 4;
                  angle = (angle + 25) % 360;
                  if(spark == 2) {
                     if(this.facingRight()) {
                        startY = this.bounds[1];
                     } else {
                        startY = this.bounds[3];
                     }
                  }

                  hits = 1;
               }

               GameState.showInfo(12);
            }
         }

         if(hits == 1) {
            addStamina(-50);
         }

         this.tryMove(32);
         break;
      case 32:
         canTurn = true;
         break;
      case 33:
         this.velocityY = -2560;
         if(rightKey) {
            this.velocityX = 2048;
            break;
         }

         if(leftKey) {
            this.velocityX = -2048;
            break;
         }

         this.velocityX = 0;
         break;
      case 34:
         if(guardKey) {
            this.clearMotion();
            if(!tryDrainHealth()) {
               this.tryMove(35);
            }
         } else {
            this.tryMove(35);
         }

         GameState.hudBatteryDirty = true;
         GameState.hudSignalDirty = true;
         break;
      case 37:
         if(chargeKey) {
            this.chargeTimer += MathUtil.frameDelta;
            break;
         }

         if(this.chargeTimer >= 200) {
            this.tryMove(38);
            addStamina(-25);
         } else {
            this.tryMove(0);
         }

         this.chargeTimer = 0;
         break;
      case 40:
         this.velocityY = 2560;
         if(rightKey) {
            this.velocityX = 2048;
            break;
         }

         if(leftKey) {
            this.velocityX = -2048;
            break;
         }

         this.velocityX = 0;
         break;
      case 41:
         anim = this.getFrameIndex();
         if(tileLeft != 20 && tileRight != 20 || anim == 146 || anim == 154) {
            if(this.canStepDown()) {
               this.tryMoveTo(65536, 4);
            }
            break;
         }

         this.tryMove(0);
         this.setX(this.posX + (this.facingLeft()?20:-20));
         break;
      case 42:
         if(nearestTarget != null && this.tryMoveWithRange(this.posX < nearestTarget.posX?TileUtil.shiftLeft8(nearestTarget.bounds[0] - 20):TileUtil.shiftLeft8(nearestTarget.bounds[2] + 20), nearestTarget.subY, rangeLimit)) {
            this.tryMove(43);
         }
         break;
      case 43:
         if(nearestTarget != null) {
            nearestTarget.receiveEvent(1002, 350, 0, 0, this);
         }

         if(this.isAnimFinished()) {
            this.posX += this.facingRight()?30:-30;
            this.posY -= 25;
            this.tryMove(0);
         }
         break;
      default:
         break;
      }

      if(this.bounds[1] - GameState.cameraY - 50 <= (this.getMargins()[1] >> 8) + 8 && this.velocityY < 0) {
         this.setY(GameState.cameraY + (this.bounds[3] - this.bounds[1]) + 50);
         if(this.actionState != 26 && this.actionState != 27 && this.actionState != 33 && this.actionState != 40) {
            this.tryMove(0);
            this.clearMotion();
         } else {
            this.velocityY = 0;
         }
      }

      if(this.bounds[3] - GameState.cameraY >= GameState.pageSizes[3] - TileUtil.shiftRight8(this.velocityY) - GameState.cameraY && this.velocityY > 0) {
         this.setY(GameState.pageSizes[3] - TileUtil.shiftRight8(this.velocityY));
         if(this.actionState != 26 && this.actionState != 27 && this.actionState != 33 && this.actionState != 40) {
            this.tryMove(0);
            this.clearMotion();
         } else {
            this.velocityY = 0;
         }
      }

      if(this.bounds[0] - GameState.cameraX - 26 <= this.getMargins()[0] >> 8 && this.velocityX < 0) {
         this.setX(this.posX + (this.getMargins()[0] >> 8));
         this.counters[42] = 0;
         if(this.actionState != 27 && this.actionState != 33 && this.actionState != 40) {
            this.tryMove(0);
            this.clearMotion();
         } else {
            this.velocityY = 0;
         }
      }

      if(this.bounds[2] - TileUtil.shiftRight8(this.velocityX) - GameState.cameraX + 26 >= ScreenConstants.screenWidth - (this.getMargins()[0] >> 8) && this.velocityX > 0) {
         this.setX(this.posX - (this.getMargins()[0] >> 8));
         if(this.actionState == 41) {
            this.setX(this.posX - (this.velocityX >> 8));
            this.velocityX = 0;
         }

         this.counters[42] = 0;
         if(this.actionState != 27 && this.actionState != 33 && this.actionState != 40) {
            this.tryMove(0);
            this.clearMotion();
            return;
         }

         this.velocityY = 0;
      }

   }

   private boolean isUltimateTarget() {
      return this.isInsideView() && (this.actorType == 63 || this.actorType == 45 || this.actorType == 89 || this.actorType == 11);
   }

   private static boolean shouldChooseAttack() {
      if(nearestTarget != null && MathUtil.random(0, 100) >= 70) {
         int melee = nearestTarget.actorType != 11 && nearestTarget.actorType != 63 && nearestTarget.actorType != 89?0:1;
         return melee != 0 && targetDistance <= 100;
      } else {
         return false;
      }
   }

   private boolean isTargetClose() {
      targetDistance = 0;
      if(nearestTarget == null) {
         return true;
      } else {
         int close = nearestTarget.actorType != 11 && nearestTarget.actorType != 63 && nearestTarget.actorType != 30 && nearestTarget.actorType != 89 && nearestTarget.actorType != 45 && nearestTarget.actorType != 71?0:1;
         targetDistance = nearestTarget.euclidDistance(this);
         return close != 0 && targetDistance <= 30;
      }
   }

   private void updateEnemyLogic() {
      switch(this.actionState) {
      case 0:
      case 4:
      case 14:
         this.clearMotion();
         if(cooldownB > 0) {
            --cooldownB;
         }

         if(this.isAnimFinished()) {
            this.setAnimId(0);
         }

         if(chargeKey && getStamina() >= 25) {
            this.chargeTimer += MathUtil.frameDelta;
            if(this.chargeTimer >= 300) {
               this.tryMove(37);
               this.chargeTimer = 0;
               return;
            }
         } else {
            this.chargeTimer = 0;
         }

         if(interactKey) {
            if(this.isTargetClose()) {
               this.tryMove(25);
            } else if(shouldChooseAttack()) {
               this.tryMoveTo(524288, 42);
            } else {
               this.tryMoveTo(65536, 3);
            }
         } else if(!cancelKey && !dodgeKey && !shieldKey) {
            if(!menuKey && !skillKey && !extraKey || tileBelow != 23) {
               if(rightKey) {
                  this.tryMoveTo(65536, 1);
               } else if(leftKey) {
                  this.tryMoveTo(65536, 1);
               }
            } else {
               this.posY += 20;
               this.tryMoveTo(524288, 0);
            }
         } else if(canAct) {
            this.tryMoveTo(524288, 0);
         }

         if(ultimateKey) {
            if(getStamina() >= 50) {
               this.pendingState();
            }
            break;
         }

         if(pauseKey || !guardKey) {
            break;
         }

         this.clearMotion();
         if(tryDrainHealth()) {
            this.tryMove(34);
         }
         break;
      case 1:
         if(!cancelKey && !dodgeKey && !shieldKey) {
            if(!interactKey && !chargeKey) {
               if(!rightKey && !leftKey) {
                  this.chargeTimer = 0;
                  this.tryMoveTo(65536, 14);
               } else if(canAct) {
                  this.chargeTimer += MathUtil.frameDelta;
                  if(this.chargeTimer >= idleWait) {
                     this.posY -= 20;
                     this.tryMoveTo(524288, 0);
                     this.chargeTimer = 0;
                  }
               }
            } else {
               if(this.isTargetClose()) {
                  this.tryMove(25);
               } else if((!rightKey || !this.facingRight()) && (!leftKey || !this.facingLeft())) {
                  if(this.counters[35] != 0 && GameState.frameNum - this.counters[37] <= this.weaponValue(0)) {
                     this.tryMoveTo(65536, 0);
                  } else {
                     this.tryMoveTo(65536, 3);
                  }
               }

               this.chargeTimer = 0;
            }

            if(!this.isAtEdge()) {
               if(GeometryUtil.isAtLeast12(lastTile)) {
                  if(globalFacing >= 0) {
                     this.setY(GeometryUtil.roundDownTo20(this.bounds[3] + 20 - 1));
                  } else {
                     this.setY(GeometryUtil.roundDownTo20(this.bounds[1] - 20 + 1) + 20);
                  }
               }

               if(!this.isAtEdge()) {
                  this.tryMoveTo(524288, 0);
               }
            }
            break;
         }

         this.chargeTimer = 0;
         if(canAct) {
            this.tryMoveTo(524288, 0);
         }
         break;
      case 3:
         this.aimAtTarget(16);
         this.fireShot(0, 16, this.getFrameIndex(), this.animator.frame, 12);
         ++this.frameCounter;
         if(this.frameCounter > 8) {
            this.tryMove(0);
         }
         break;
      case 5:
         ActorAi.tick();
         break;
      case 7:
         if(this.tickCounter > 250) {
            this.tryMoveTo(65536, 0);
         }
         break;
      case 25:
         if(interactKey && queuedAction != 93 && queuedAction == this.getFrameIndex()) {
            ++queuedAction;
            queuedAction %= 94;
         }

         if(this.isAnimFinished()) {
            if(queuedAction != -1 && queuedAction != this.getFrameIndex()) {
               this.setAnimWithDir2(queuedAction, 0);
               break;
            }

            queuedAction = -1;
            if(shouldChooseAttack()) {
               this.tryMoveTo(524288, 42);
               break;
            }

            this.tryMove(0);
         }
         break;
      case 30:
         this.tryMoveTo(524288, 30);
         break;
      case 34:
         if(guardKey) {
            this.clearMotion();
            if(!tryDrainHealth()) {
               this.tryMove(35);
            }
         } else {
            this.tryMove(35);
         }

         GameState.hudBatteryDirty = true;
         GameState.hudSignalDirty = true;
         break;
      case 37:
         if(chargeKey) {
            this.chargeTimer += MathUtil.frameDelta;
            break;
         }

         if(this.chargeTimer >= 200) {
            this.tryMove(38);
            addStamina(-25);
         } else {
            this.tryMove(0);
         }

         this.chargeTimer = 0;
         break;
      case 702:
         this.setAnimId(4);
         GameState.queueState(27);
         break;
      default:
         break;
      }

      if(this.bounds[0] - GameState.cameraX - 26 <= this.getMargins()[0] >> 8 && this.velocityX < 0) {
         this.setX(this.posX + (this.getMargins()[0] >> 8));
         this.counters[42] = 0;
         if(this.actionState != 27 && this.actionState != 33 && this.actionState != 40) {
            this.tryMove(0);
            this.clearMotion();
         } else {
            this.velocityY = 0;
         }
      }

      if(this.bounds[2] - TileUtil.shiftRight8(this.velocityX) - GameState.cameraX + 26 >= ScreenConstants.screenWidth - (this.getMargins()[0] >> 8) && this.velocityX > 0) {
         this.setX(this.posX - (this.getMargins()[0] >> 8));
         this.counters[42] = 0;
         if(this.actionState != 27 && this.actionState != 33 && this.actionState != 40) {
            this.tryMove(0);
            this.clearMotion();
            return;
         }

         this.velocityY = 0;
      }

   }

   private void updateRunState() {
      switch(this.actionState) {
      case 202:
      case 203:
      case 204:
      case 205:
         if(this.canStepDown()) {
            int edge = globalFacing >= 0?this.bounds[3]:this.bounds[1];
            if(this.distanceCheck < 4032) {
               if(!leftKey && !rightKey) {
                  this.tryMoveTo(65536, 4);
               } else {
                  this.tryMoveTo(65536, 1);
               }
            } else if(this.distanceCheck < 6144 && (leftKey || rightKey)) {
               this.tryMoveTo(65536, 1);
            } else {
               this.tryMoveTo(65536, 4);
            }

            this.shiftY(edge, globalFacing >= 0?this.bounds[3]:this.bounds[1]);
         }
         break;
      default:
         break;
      }

   }

   private static int targetX(Actor target) {
      switch(target.actorType) {
      case 1:
         if(target.facingRight()) {
            return target.bounds[2] - 8;
         }

         return target.bounds[0] + 8;
      default:
         return target.centerX();
      }
   }

   private static int targetY(Actor target) {
      switch(target.actorType) {
      case 1:
         return GeometryUtil.roundDownTo20(TileUtil.isSolidTile(target.posX, target.bounds[3])?target.bounds[3]:target.bounds[3] + 20) + (anchorYOf(player) - player.bounds[3]);
      default:
         if(player.actionId == 524288) {
            return target.centerY();
         } else if(globalFacing >= 0) {
            return target.bounds[1] + 11;
         } else {
            return target.bounds[3] - 11;
         }
      }
   }

   private static int originX(Actor actor) {
      return actor.centerX();
   }

   private static int anchorYOf(Actor actor) {
      return globalFacing >= 0?actor.bounds[1] + 8:actor.bounds[3] - 8;
   }

   final void aimWeapon(int baseFrame, int nextState) {
      int fromX = originX(this);
      int fromY = anchorYOf(this);
      int aimX = this.facingRight()?fromX + 150:fromX - 150;
      int aimY = fromY;
      if(nearestTarget != null) {
         prevTarget = nearestTarget;
         aimX = targetX(nearestTarget);
         aimY = targetY(nearestTarget);
      }

      if((this.actionId == 65536 || this.actionId == 393216) && !interactKey) {
         if(this.getFrameIndex() >= 23 && this.getFrameIndex() <= 35) {
            int frame;
            if((frame = this.getFrameIndex()) >= 23 && frame <= 28 && nearestTarget != null) {
               frame = this.bestAimFrame(frame);
            }

            this.setAnimWithDir2(frame + 16 - 29, nextState);
            return;
         }

         if(this.getFrameIndex() >= 10 && this.getFrameIndex() <= 17) {
            this.setAnimWithDir2(this.getFrameIndex(), nextState);
            return;
         }
      }

      int frame;
      int aimFrame;
      if((aimFrame = (frame = computeAngle(aimX - fromX, aimY - fromY, baseFrame, MathUtil.toAngle(15))) + 29 - 16) >= 23 && aimFrame <= 28) {
         frame = this.bestAimFrame(aimFrame) - 29 + 16;
      }

      if(baseFrame == 16 && frame < 16 && nearestTarget != null && GeometryUtil.roundDownTo20(nearestTarget.bounds[3] + 1) == GeometryUtil.roundDownTo20(this.bounds[3] + 1)) {
         frame += 23;
      }

      this.setAnimWithDir2(frame, nextState);
   }

   private void fireShot(int rectIndex, int baseFrame, int anim, int frame, int spread) {
      if(slowMode && (GameState.frameNum & 1) == 1 && !interactKey) {
         return;
      }

      if(anim >= 37 && anim <= 42) {
         baseFrame = 43;
      }

      if(this.animator.frames.rectCount(this.animator.frames.frameIndex(anim, frame)) > rectIndex) {
         int[] rect;
         int x = (rect = player.fillBoundsAtXY(scratchBounds, anim, frame, rectIndex))[0] + rect[2] >> 1;
         int y = rect[1] + rect[3] >> 1;
         int angle = (baseFrame - anim) * MathUtil.toAngle(15);
         if(globalFacing < 0) {
            angle = -angle;
         }

         if(x < this.centerX()) {
            angle = MathUtil.halfTurn - angle;
         }

         int[] offset = GeometryUtil.rotateVector(30, angle);
         Actor shot = this.spawnProjectile(x - offset[0], y - offset[1], angle, spread);
         this.counters[37] = GameState.frameNum;
         switch(this.counters[35]) {
         case 1:
            consumeAmmo();
            break;
         case 3:
            shot.setAnimId(5);
            consumeAmmo();
            return;
         default:
            break;
         }

         shot.setSpriteAngle(6, angle, MathUtil.toAngle(15));
         GameState.showInfo(13);
      }
   }

   private static void consumeAmmo() {
      --player.counters[36];
      if(player.counters[36] <= 0) {
         cooldownB = 5;
         player.receiveEvent(1034, -1, -1, -1, player);
      }

   }

   final void fireAt(int rectIndex, int baseFrame) {
      this.fireShot(rectIndex, baseFrame, this.getFrameIndex(), this.animator.frame, 0);
   }

   private void aimAtTarget(int baseFrame) {
      this.aimAtTargetWith(baseFrame, -86065491);
   }

   private void aimAtTargetWith(int baseFrame, int nextState) {
      if(nearestTarget != null) {
         this.chaseTarget(nearestTarget);
         if(prevTarget != nearestTarget && nearestTarget.isCollidable()) {
            int frame;
            if((frame = computeAngle(targetX(nearestTarget) - originX(this), targetY(nearestTarget) - anchorYOf(player), baseFrame, MathUtil.toAngle(15))) < 16 && nearestTarget != null && GeometryUtil.roundDownTo20(nearestTarget.bounds[3] + 1) == GeometryUtil.roundDownTo20(this.bounds[3] + 1)) {
               frame += 23;
            }

            this.setAnimWithDir2(frame, nextState);
         }
      }

   }

   private void updateTargetSearch() {
      if(player.actionId != 524288 && !interactKey && prevTarget != null && (prevTarget.isDead() || !prevTarget.isCollidable())) {
         return;
      }

      int bestDistance = 6400;
      Actor best = null;
      int count = 0;

      Actor candidate;
      for(int i = 0; i < actorsList.length && (candidate = actorsList[i]) != null; ++i) {
         if(candidate.canBeTargeted() && this.euclidDistance(candidate) <= bestDistance && (this.facingRight()?candidate.centerX() >= this.centerX():candidate.centerX() <= this.centerX())) {
            boolean inRange = SpriteUpdater.performAction(candidate, 7, -1, -1);
            int dx = candidate.centerX() - this.centerX();
            int dy = candidate.centerY() - this.centerY();
            int distanceSq = dx * dx + dy * dy;
            int checkBlocking = 1;
            boolean visible = inRange?(player.actionId != 524288?TileUtil.rectCornersInside(candidate.bounds):TileUtil.rectOverlapsCamera(candidate.bounds)):!inRange && SpriteUpdater.performAction(candidate, 8, distanceSq, -1);
            if(overrideFlags != -1) {
               if((overrideFlags & 2) != 0) {
                  distanceSq = -100;
               }

               if((overrideFlags & 4) != 0) {
                  checkBlocking = 0;
               }
            }

            if(!visible) {
               int slot = TileUtil.getTileB(candidate.actorType, 2);
               if(candidate.linkedActors[slot] != null) {
                  candidate.linkedActors[slot] = null;
               }
            } else if(candidate.isCollidable()) {
               int blocked = 0;
               int[] tiles = GeometryUtil.computeLinePath(originX(this), anchorYOf(this), targetX(candidate), targetY(candidate));

               for(int step = 1; step <= tiles[0]; ++step) {
                  int tileX = tiles[step] >> 16;
                  int tileY = tiles[step] & 0xffff;
                  if((GeometryUtil.lookupRatio(tileX, tileY) >= 20 || player.actionId == 524288 && GeometryUtil.lookupRatio(tileX, tileY) == 1) && (checkBlocking != 0 || !TileUtil.containsPoint(tileX * 20 + 10, tileY * 20 + 10, candidate.bounds))) {
                     blocked = 1;
                     break;
                  }
               }

               if(blocked == 0) {
                  if(best == null) {
                     best = candidate;
                     bestDistance = distanceSq;
                  } else if(distanceSq < bestDistance) {
                     best = candidate;
                     bestDistance = distanceSq;
                  }

                  if(count < candidates.length) {
                     candidates[count++] = candidate;
                  }
               }
            }
         }
      }

      nearestTarget = best;
      if(best != null) {
         if(!this.isTargetClose()) {
            this.attachMarker(best, true);
            int slot = TileUtil.getTileB(nearestTarget.actorType, 2);
            savedLinked = best.linkedActors[slot];
         }
      } else {
         savedLinked = null;
      }
   }

   /**
    * Keeps the target's own marker, else moves the marker kept in savedLinked over from its old
    * target, else spawns a new one at zOrder 400 in the target's marker slot.
    */
   private Actor attachMarker(Actor target, boolean highlight) {
      int slot = TileUtil.getTileB(target.actorType, 2);
      if(target.linkedActors[slot] == null && savedLinked != null) {
         Actor previous = savedLinked.linkedActors[0];
         if(previous != null && previous.linkedActors[TileUtil.getTileB(previous.actorType, 2)] == savedLinked) {
            previous.linkedActors[TileUtil.getTileB(previous.actorType, 2)] = null;
         }

         target.linkedActors[slot] = savedLinked;
         savedLinked.linkedActors[0] = target;
      }

      if(target.linkedActors[slot] == null) {
         Actor marker;
         (marker = spawnTyped(-3, targetX(target), targetY(target), 21, 0, GameState.panels[8])).setAnimId(21);
         marker.linkedActors[0] = target;
         if(this.facingLeft()) {
            marker.faceLeft();
         }

         if(highlight) {
            marker.addRenderFlag(2);
            marker.requestRemoval();
         }

         target.linkedActors[TileUtil.getTileB(target.actorType, 2)] = marker;
         marker.zOrder = 400;
         return marker;
      } else {
         if(highlight) {
            target.linkedActors[slot].addRenderFlag(2);
         }

         target.linkedActors[slot].requestRemoval();
         return null;
      }
   }

   final void updateMarker() {
      this.clearRenderFlag(2);
      Actor target;
      if((target = this.linkedActors[0]) == null || target.isDead()) {
         SpriteUpdater.handleDefeat(this);
      }

      switch(this.actionState) {
      case 0:
         this.tryMoveAxes(TileUtil.shiftLeft8(targetX(target)), TileUtil.shiftLeft8(targetY(target)), 7680, 3840, true, true);
         SpriteUpdater.applyVelocity(this);
         this.clearMotion();
         return;
      case 1:
         this.tryMoveAxes(TileUtil.shiftLeft8(targetX(target)), TileUtil.shiftLeft8(targetY(target)), 7680, 3840, true, true);
         SpriteUpdater.applyVelocity(this);
         this.clearMotion();
         break;
      default:
         break;
      }

   }

   private int bestAimFrame(int frame) {
      int bestDifference = Integer.MAX_VALUE;
      int best = frame;

      for(int candidate = Math.max(23, best - 1); candidate <= Math.min(28, frame + 1); ++candidate) {
         int[] rect;
         int angle = slopeBetween((rect = player.fillBoundsAtXY(scratchBounds, candidate + 16 - 29, 0, 0))[0] + rect[2] >> 1, rect[1] + rect[3] >> 1, targetX(nearestTarget), targetY(nearestTarget));
         int frameAngle = (29 - candidate) * MathUtil.toAngle(15);
         if(this.facingLeft()) {
            frameAngle = MathUtil.halfTurn - frameAngle;
            if(angle > MathUtil.threeQuarterTurn) {
               angle = MathUtil.halfTurn;
            }
         } else if(angle > MathUtil.halfTurn) {
            angle = 0;
         }

         if(Math.abs(angle - frameAngle) < bestDifference) {
            bestDifference = Math.abs(angle - frameAngle);
            best = candidate;
         }
      }

      return best;
   }

   static int computeAngle(int dx, int dy, int baseFrame, int step) {
      int rise = -dy;
      if(globalFacing < 0) {
         rise = -rise;
      }

      int negative = 0;
      if(rise < 0) {
         rise = -rise;
         negative = 1;
      }

      int angle = 0;
      if(dx != 0) {
         if(rise > 0) {
            angle = GeometryUtil.computeRatio(dx, rise);
         }
      } else {
         angle = rise >= 0?MathUtil.quarterTurn:MathUtil.threeQuarterTurn;
      }

      if(angle >= MathUtil.quarterTurn + step) {
         angle = MathUtil.halfTurn - angle;
      }

      int index;
      if((index = (angle + (angle > 0?step >> 1:-step >> 1)) / step) == MathUtil.quarterTurn / step + 1) {
         index = MathUtil.quarterTurn / step;
      }

      if(negative != 0) {
         index = -index;
      }

      return baseFrame + index;
   }

   private static int angleToFrame(int angle, int baseFrame, int step) {
      if(angle < 0) {
         angle += MathUtil.fullTurn;
      }

      int lowerHalf;
      if((lowerHalf = angle > MathUtil.halfTurn?1:0) != 0) {
         angle = MathUtil.fullTurn - angle;
      }

      if(angle > MathUtil.quarterTurn) {
         angle = MathUtil.halfTurn - angle;
      }

      int rounded = angle + (angle > 0?step >> 1:-step >> 1);
      int index = rounded / step;
      if(lowerHalf != 0) {
         index = -index;
      }

      return baseFrame + index;
   }

   public final void drawShadowed() {
      if(this.actionId != 524288) {
         this.drawShadow();
      }

      this.currentSequence().mirrorMode = 0;
      this.animator.palette = 0;
      int x = this.posX - Animator.offsetX(0);
      int y = this.posY - Animator.offsetY(0);
      this.animator.setPosition(x, y);
      this.animator.draw();
      if(pendingState == 1 && !GameState.hasActiveScripts()) {
         GameState.panels[8].drawFrame(MathUtil.graphics, 35, x, y, 0);
      }

   }

   private void drawShadow() {
      int width = this.bounds[2] - this.bounds[0] + 13;
      int centerX = this.bounds[0] + this.bounds[2] >> 1;
      if(this.hasStateFlag(1)) {
         centerX -= 4;
      } else {
         centerX += 2;
      }

      if(width < 2) {
         width = 2;
      }

      int groundY = GeometryUtil.roundDownTo20(this.posY + 1);
      int outOfLevel = 0;
      if(this.counters[11] != -86065491) {
         groundY = this.counters[11];
         this.counters[11] = -86065491;
      } else if(!this.isAtEdge() || this.actionId == 131072 || this.actionId == 196608 || globalFacing < 0) {
         while(tileAt(centerX, groundY) < 12) {
            groundY += 20;
            if(!GeometryUtil.inRange(groundY, GameState.pageSizes[1], GameState.pageSizes[3])) {
               outOfLevel = 1;
               break;
            }
         }

         int tile;
         if((tile = tileAt(centerX, groundY)) >= 12 && tile <= 17) {
            int[] rect;
            (rect = scratchBounds)[0] = centerX / 20 * 20;
            rect[1] = groundY - 1;
            rect[2] = rect[0] + 20;
            rect[3] = groundY + 20;
         }
      } else {
         groundY = this.posY;
      }

      if(outOfLevel == 0) {
         MathUtil.graphics.setColor(6579300);
         MathUtil.graphics.fillArc(centerX - Animator.offsetX(0) - width / 2, groundY - Animator.offsetY(0) - 4, width, 8, 0, 360);
      }

   }

   public static void addStamina(int amount) {
      player.counters[43] += amount;
      if(player.counters[43] > player.counters[44]) {
         player.counters[43] = player.counters[44];
      } else if(player.counters[43] < 0) {
         player.counters[43] = 0;
      }

      GameState.hudSignalDirty = true;
   }

   public static int getStamina() {
      return player.counters[43];
   }

   private static boolean tryDrainHealth() {
      return drainStamina(staminaCost);
   }

   // converts stamina into health
   private static boolean drainStamina(int amount) {
      if(player.counters[43] > 0 && player.getHealth() != player.getSecondaryCounter()) {
         int used = player.counters[43] > amount?amount:player.counters[43];
         addStamina(-amount);
         if(modeIndex == 0) {
            SpriteUpdater.addStat(player, used * player.getSecondaryCounter() / 100);
         } else {
            SpriteUpdater.addStat(player, used * player.getSecondaryCounter() / 200);
         }

         if(player.getHealth() >= player.getSecondaryCounter()) {
            player.setHealth(player.getSecondaryCounter());
         }

         return true;
      } else {
         return false;
      }
   }

   public final boolean isAttacking() {
      return this.actionState == 25;
   }

   /**
    * Turns currentAngle toward targetAngle by 15 degrees per call the short way round, lifting the
    * smaller angle by 360 when they are more than 180 apart, then folds 360 and above back by 360. Example:
    * current 315 and target 0 lift the target to 360 and step 330, 345, 360, which becomes 0.
    */
   private static void rotateTowardsTarget() {
      int difference;
      if((difference = targetAngle - currentAngle) > 180) {
         currentAngle += 360;
      } else if(difference < -180) {
         targetAngle += 360;
      }

      if(currentAngle < targetAngle) {
         currentAngle += 15;
         if(currentAngle >= targetAngle) {
            currentAngle = targetAngle;
         }
      } else {
         currentAngle -= 15;
         if(currentAngle <= targetAngle) {
            currentAngle = targetAngle;
         }
      }

      if(currentAngle >= 360) {
         currentAngle -= 360;
      }

      if(targetAngle >= 360) {
         targetAngle -= 360;
      }

   }

   private static boolean updateDiveInput() {
      if(hasNewInput()) {
         int direction = -1;
         if(upLeftKey) {
            if(player.velocityY >= 0) {
               direction = 159;
               if(player.facingRight()) {
                  player.faceLeft();
               }
            }
         } else if(downLeftKey) {
            if(player.velocityY <= 0) {
               direction = 161;
               if(player.facingRight()) {
                  player.faceLeft();
               }
            }
         } else if(upRightKey) {
            if(player.velocityY >= 0) {
               direction = 159;
               if(player.facingLeft()) {
                  player.faceRight();
               }
            }
         } else if(downRightKey) {
            if(player.velocityY <= 0) {
               direction = 161;
               if(player.facingLeft()) {
                  player.faceRight();
               }
            }
         } else if(upKey) {
            if(player.velocityY >= 0) {
               direction = 158;
            }
         } else if(downKey) {
            if(player.velocityY <= 0) {
               direction = 162;
            }
         } else if(leftKey) {
            if(player.velocityX >= 0) {
               direction = 160;
               if(player.facingRight()) {
                  player.faceLeft();
               }
            }
         } else if(rightKey && player.velocityX <= 0) {
            direction = 160;
            if(player.facingLeft()) {
               player.faceRight();
            }
         }

         if(direction == -1) {
            return true;
         } else {
            pendingDir = direction;
            player.tryMove(41);
            return false;
         }
      } else {
         if(keyHoldTimer >= 100) {
            if(upLeftKey) {
               targetAngle = 225;
            } else if(downLeftKey) {
               targetAngle = 135;
            } else if(upRightKey) {
               targetAngle = 315;
            } else if(downRightKey) {
               targetAngle = 45;
            } else if(upKey) {
               targetAngle = 270;
            } else if(downKey) {
               targetAngle = 90;
            } else if(leftKey) {
               targetAngle = 180;
            } else if(rightKey) {
               targetAngle = 0;
            }
         }

         return true;
      }
   }

   private void moveAtAngle(int speed, int degrees, boolean turn) {
      int vx = speed * MathUtil.cos(MathUtil.toAngle(degrees)) >> 8;
      int vy = speed * MathUtil.sin(MathUtil.toAngle(degrees)) >> 8;
      if(turn) {
         if(vx > 0) {
            this.faceRight();
         } else if(vx < 0) {
            this.faceLeft();
         }
      }

      this.setVelocity(vx, vy);
   }

   private void setAngledAnim(int baseFrame, int degrees) {
      if(degrees >= 270) {
         degrees -= 360;
      } else if(degrees >= 90) {
         degrees = 180 - degrees;
      }

      this.setAnimId(baseFrame + degrees / 15);
   }

   public final boolean isSpecialActive() {
      return this.actionState == 30 || this.actionState == 31 || this.actionState == 38;
   }

   private void pendingState() {
      if(GameState.currentTrack == 0) {
         return;
      }

      int count = 0;

      for(int i = 0; i < actorsList.length; ++i) {
         Actor target;
         if((target = actorsList[i]) != null && target.isUltimateTarget()) {
            ++count;
         }
      }

      if(count > 0) {
         this.tryMove(30);
      }

   }

   private static void tickKeyHold() {
      keyHoldTimer += MathUtil.frameDelta;
   }

   // true when the same key is pressed twice within a short time
   private static boolean hasNewInput() {
      int key;
      if((key = MathUtil.getPressedKey()) == -1) {
         return false;
      } else if(lastKeyCode == key && keyHoldTimer < 500) {
         keyHoldTimer = 0;
         return true;
      } else {
         lastKeyCode = key;
         keyHoldTimer = 0;
         return false;
      }
   }

   private static void chooseDirection() {
      if(!upKey && !upLeftKey && !upRightKey) {
         if(!downKey && !downLeftKey && !downRightKey) {
            if(rightKey) {
               tileRight = GeometryUtil.lookupRatio((player.bounds[2] + 20) / 20, player.centerY() / 20);
               if(tileRight == 20) {
                  return;
               }

               pendingDir = 160;
               if(player.facingLeft()) {
                  player.faceRight();
               }
            } else if(leftKey) {
               tileLeft = GeometryUtil.lookupRatio((player.bounds[0] - 20) / 20, player.centerY() / 20);
               if(tileLeft == 20) {
                  return;
               }

               pendingDir = 160;
               if(player.facingRight()) {
                  player.faceLeft();
               }
            }
         } else {
            tileBelow = GeometryUtil.lookupRatio(player.centerX() / 20, (player.bounds[3] + 20) / 20);
            tileLeft = GeometryUtil.lookupRatio((player.bounds[0] - 20) / 20, player.centerY() / 20);
            tileRight = GeometryUtil.lookupRatio((player.bounds[2] + 20) / 20, player.centerY() / 20);
            if(tileBelow == 20) {
               return;
            }

            if(downLeftKey) {
               if(tileLeft == 20) {
                  return;
               }

               pendingDir = 161;
               if(player.facingRight()) {
                  player.faceLeft();
               }
            } else if(downRightKey) {
               if(tileRight == 20) {
                  return;
               }

               pendingDir = 161;
               if(player.facingLeft()) {
                  player.faceRight();
               }
            } else {
               pendingDir = 162;
            }
         }
      } else {
         tileAbove = GeometryUtil.lookupRatio(player.centerX() / 20, (player.bounds[1] - 20) / 20);
         tileLeft = GeometryUtil.lookupRatio((player.bounds[0] - 20) / 20, player.centerY() / 20);
         tileRight = GeometryUtil.lookupRatio((player.bounds[2] + 20) / 20, player.centerY() / 20);
         if(tileAbove == 20) {
            return;
         }

         if(upLeftKey) {
            if(tileLeft == 20) {
               return;
            }

            pendingDir = 159;
            if(player.facingRight()) {
               player.faceLeft();
            }
         } else if(upRightKey) {
            if(tileRight == 20) {
               return;
            }

            pendingDir = 159;
            if(player.facingLeft()) {
               player.faceRight();
            }
         } else {
            pendingDir = 158;
         }
      }

      player.tryMoveTo(524288, 41);
   }

   final void enterState() {
      this.counters[42] = 0;
      int anim;
      int frame;
      switch(this.actionState) {
      case 0:
         this.clearMotion();
         this.setAnimId(157);
         return;
      case 1:
         if(!upKey && !upLeftKey && !upRightKey) {
            if(!downKey && !downLeftKey && !downRightKey) {
               if(rightKey) {
                  if(this.facingLeft()) {
                     this.faceRight();
                     return;
                  }
                  break;
               }

               if(leftKey && this.facingRight()) {
                  this.faceLeft();
                  return;
               }
               break;
            }

            if(downLeftKey) {
               if(this.facingRight()) {
                  this.faceLeft();
                  return;
               }
               break;
            }

            if(downRightKey && this.facingLeft()) {
               this.faceRight();
               return;
            }
            break;
         }

         if(upLeftKey) {
            if(this.facingRight()) {
               this.faceLeft();
               return;
            }
            break;
         }

         if(upRightKey && this.facingLeft()) {
            this.faceRight();
            return;
         }
         break;
      case 3:
         this.aimAt(29, 0);
         this.launchProjectile(0, 29);
         GameState.showInfo(13);
         if(this.frameCounter > 8) {
            this.tryMove(0);
            return;
         }
         break;
      case 6:
         this.forceAnimWith(87, 0);
         this.clearMotion();
         cooldownA = 10;
         SpriteUpdater.addStat(this, -evArg1);
         if(this.getHealth() <= 0) {
            this.tryMoveTo(458752, 701);
         }

         GameState.showInfo(15);
         Actor effect;
         (effect = EntityUtil.createEntity(-6, 0, 0)).actionId = 6;
         return;
      case 14:
         this.setAnimWithDir2(157, 0);
         return;
      case 23:
         this.setAccel(0, 0);
         if((anim = this.getFrameIndex()) == 158 && this.anchorY2 != this.posY) {
            frame = 145;
         } else if(anim == 159 && this.anchorY2 != this.posY) {
            frame = 147;
         } else if(anim == 160 && this.anchorX2 != this.posX) {
            frame = 149;
         } else if(anim == 161 && this.anchorY2 != this.posY) {
            frame = 151;
         } else {
            if(anim != 162 || this.anchorY2 == this.posY) {
               this.setAnimWithDir2(157, 0);
               return;
            }

            frame = 153;
         }

         this.setAnimWithDir2(frame, 24);
         return;
      case 24:
         groundClear = true;
         if((anim = this.getFrameIndex()) != 145 && anim != 146) {
            if(anim != 147 && anim != 148) {
               if(anim != 149 && anim != 150) {
                  if(anim != 151 && anim != 152) {
                     if(anim != 153 && anim != 154) {
                        this.setAnimWithDir2(157, 0);
                        return;
                     }

                     targetAngle = 90;
                     frame = 81;
                  } else {
                     if(this.facingRight()) {
                        targetAngle = 45;
                     } else {
                        targetAngle = 135;
                     }

                     frame = 78;
                  }
               } else {
                  if(this.facingRight()) {
                     targetAngle = 0;
                  } else {
                     targetAngle = 180;
                  }

                  frame = 75;
               }
            } else {
               if(this.facingRight()) {
                  targetAngle = 315;
               } else {
                  targetAngle = 225;
               }

               frame = 72;
            }
         } else {
            targetAngle = 270;
            frame = 69;
         }

         currentAngle = targetAngle;
         this.setAnimId(frame);
         this.updateBounds();
         return;
      case 25:
         this.chaseTarget(nearestTarget);
         this.clearMotion();
         queuedAction = 96;
         this.setAnimWithDir2(queuedAction, 0);
         return;
      case 26:
         this.clearMotion();
         this.setAnimWithDir2(149, 27);
         return;
      case 27:
         this.setAnimId(119);
         return;
      case 28:
         this.setAnimWithDir2(83, 0);
         return;
      case 29:
         this.setAnimWithDir2(158, 0);
         return;
      case 30:
         this.setAnimWithDir2(113, 31);
         return;
      case 31:
         this.animator.play(115, -1);
         return;
      case 32:
         this.setAnimWithDir2(116, 0);
         return;
      case 33:
         this.setAnimId(117);
         return;
      case 34:
         this.animator.play(165, -1);
         GameState.showInfo(17);
         return;
      case 35:
         this.setAnimWithDir2(163, 0);
         return;
      case 37:
         this.setAnimId(165);
         GameState.showInfo(17);
         return;
      case 38:
         this.setAnimWithDir2(167, 0);
         GameState.showInfo(16);
         return;
      case 40:
         this.setAnimId(121);
         return;
      case 41:
         this.setAccel(0, 0);
         int direction;
         if((direction = pendingDir) == 158) {
            frame = 146;
            pendingAnimator.play(186, 1);
            this.velocityY = -4608;
         } else if(direction == 159) {
            frame = 148;
            this.velocityX = this.facingLeft()?-4608:4608;
            this.velocityY = -4608;
            pendingAnimator.play(this.facingLeft()?185:184, 1);
         } else if(direction == 160) {
            frame = 150;
            this.velocityX = this.facingLeft()?-4608:4608;
            pendingAnimator.play(this.facingLeft()?185:184, 1);
         } else if(direction == 161) {
            frame = 152;
            pendingAnimator.play(this.facingLeft()?185:184, 1);
            this.velocityX = this.facingLeft()?-4608:4608;
            this.velocityY = 4608;
         } else {
            if(direction != 162) {
               this.setAnimWithDir2(157, 0);
               return;
            }

            frame = 154;
            pendingAnimator.play(187, 1);
            this.velocityY = 4608;
         }

         this.setAnimWithDir2(frame, 24);
         savedX = this.posX;
         savedY = this.posY;
         return;
      case 42:
         if(nearestTarget != null) {
            this.chaseTarget(nearestTarget);
            this.clearMotion();
            this.animator.play(95, -1);
            return;
         }

         this.tryMove(0);
         return;
      case 43:
         this.clearMotion();
         this.animator.play(123, 1);
         break;
      case 44:
         if(this.actionState == 24) {
            return;
         }

         this.forceAnimWith(83, 0);
         this.velocityX = this.facingLeft()?2048:-2048;
         SpriteUpdater.addStat(this, -evArg1);
         if(this.getHealth() <= 0) {
            this.tryMoveTo(458752, 701);
         }

         GameState.showInfo(15);
         return;
      default:
         break;
      }

   }

   private static boolean consumeKeys(int mask, boolean consume) {
      boolean pressed = false;
      if((mask & 1) != 0) {
         pressed = false | dodgeKey;
         dodgeKey &= !consume;
      }

      if((mask & 2) != 0) {
         pressed |= cancelKey;
         cancelKey &= !consume;
      }

      if((mask & 4) != 0) {
         pressed |= shieldKey;
         shieldKey &= !consume;
      }

      if((mask & 8) != 0) {
         pressed |= selectKey;
         selectKey &= !consume;
      }

      if((mask & 16) != 0) {
         pressed |= interactKey;
         interactKey &= !consume;
      }

      if((mask & 32) != 0) {
         pressed |= itemKey;
         itemKey &= !consume;
      }

      if((mask & 64) != 0) {
         pressed |= skillKey;
         skillKey &= !consume;
      }

      if((mask & 128) != 0) {
         pressed |= menuKey;
         menuKey &= !consume;
      }

      if((mask & 256) != 0) {
         pressed |= extraKey;
         extraKey &= !consume;
      }

      if((mask & 1024) != 0) {
         pressed |= MathUtil.isKeyPressed(16);
      }

      if((mask & 512) != 0) {
         pressed |= MathUtil.isKeyPressed(6);
      }

      if((mask & 512) != 0) {
         pressed |= MathUtil.isKeyPressed(6);
      }

      return pressed;
   }

   public final boolean updateTrigger(int event) {
      if(event == 1004) {
         boolean flagA = this.hasRenderFlag(2);
         if(this.hasRenderFlag(1)) {
            GameState.requestReset();
         }

         boolean flagB = this.hasRenderFlag(4);
         boolean flagC = this.hasRenderFlag(8);
         GameState.runScript(GameState.findScriptIndex(this.spawnParams[9]), flagA, flagB, flagC);
         if(this.hasRenderFlag(16)) {
            this.tryMove(2);
         } else {
            SpriteUpdater.handleDefeat(this);
         }

         return true;
      } else if(event == -1) {
         if(this.linkedActors[0] == null) {
            if(this.spawnParams[8] > 0) {
               this.linkedActors[0] = SpriteUpdater.getSprite(this.spawnParams[8]);
            } else {
               this.linkedActors[0] = GameState.player;
            }
         }

         if(this.spawnParams[3] == 1) {
            this.addStateFlag(32768);
         }

         return true;
      } else if(event != 0) {
         return true;
      } else if(this.hasRenderFlag(64) && player.counters[34] == GameState.frameNum - 1) {
         SpriteUpdater.handleDefeat(this);
         return true;
      } else {
         Actor target = this.linkedActors[0];
         switch(this.actionState) {
         case 0:
            boolean triggered = false;
            switch(this.spawnParams[3]) {
            case 0:
               if(TileUtil.rectsIntersect(target.bounds, this.bounds)) {
                  triggered = true;
               }
               break;
            case 1:
               if(this.frameCounter >= 5) {
                  if(target == null) {
                     triggered = true;
                  } else {
                     triggered = isTargetCleared(target);
                  }

                  this.frameCounter = 0;
               }
               break;
            case 2:
               if(TileUtil.rectsIntersect(target.bounds, this.bounds) && consumeKeys(this.spawnParams[10], true)) {
                  triggered = true;
               }
               break;
            case 5:
               if(TileUtil.rectsIntersect(GameState.pageSizes, this.bounds)) {
                  triggered = true;
               }
               break;
            default:
               break;
            }

            if(triggered) {
               boolean waitForGround = this.hasRenderFlag(32) && !player.isAtEdge();
               if(!waitForGround) {
                  this.receiveEvent(1004, 0, 0, 0, this);
                  break;
               }

               this.tryMove(1);
            }
            break;
         case 1:
            if(player.isAtEdge()) {
               this.receiveEvent(1004, 0, 0, 0, this);
            }
            break;
         case 2:
            if(!TileUtil.rectsIntersect(target.bounds, this.bounds)) {
               this.tryMove(0);
            }
            break;
         default:
            break;
         }

         return true;
      }
   }

   private static boolean isTargetCleared(Actor target) {
      boolean cleared;
      if(target.actorType == 17) {
         target.updateBounds();
         int remaining = 0;

         for(int i = 0; i < allActors.length && allActors[i] != null; ++i) {
            Actor other;
            if((other = allActors[i]).isEnemy() && !other.hasStateFlag(4096) && !other.hasStateFlag(32) && other.isCollidable() && TileUtil.containsPoint(other.posX, other.posY, target.bounds)) {
               ++remaining;
            }
         }

         cleared = remaining == 0;
      } else {
         cleared = target.isDead() || target.isEnemy() && !target.isCollidable() || target.hasStateFlag(32);
      }

      return cleared;
   }

   public final boolean updateSwitch(int event, int param) {
      switch(event) {
      case -2:
      case -1:
         if(this.linkedActors[0] == null) {
            if(this.spawnParams[8] > 0) {
               this.linkedActors[0] = SpriteUpdater.getSprite(this.spawnParams[8]);
            } else {
               this.linkedActors[0] = GameState.player;
            }
         }

         if(this.spawnParams[3] == 1) {
            this.addStateFlag(32768);
         }

         int action;
         if((action = this.spawnParams[10]) == 15 || action == 41 || action == 42 || action == 46 || action == 57 || action == 70) {
            this.addRenderFlag(1);
            this.addStateFlag(32768);
         }

         if(action == 41) {
            this.spawnParams[3] = 4;
         }
         break;
      case 0:
         if(this.hasRenderFlag(64) && player.counters[34] == GameState.frameNum - 1) {
            SpriteUpdater.handleDefeat(this);
            break;
         }

         switch(this.actionState) {
         case 0:
            Actor target = this.linkedActors[0];
            boolean triggered = false;
            switch(this.spawnParams[3]) {
            case 0:
               if(GameState.gridSizes[GameState.currentTrack] == 2 && target == null) {
                  if(TileUtil.rectsIntersect(GameState.pageSizes, this.bounds)) {
                     triggered = true;
                  }
                  break;
               }

               if(target != null && TileUtil.rectsIntersect(target.bounds, this.bounds)) {
                  triggered = true;
               }
               break;
            case 1:
               if(this.frameCounter >= 5) {
                  triggered = target == null || isTargetCleared(target);
                  this.frameCounter = 0;
               }
               break;
            case 4:
               triggered = TileUtil.containsPoint(target.posX, target.posY, this.bounds);
               break;
            case 5:
               if(TileUtil.rectsIntersect(GameState.pageSizes, this.bounds)) {
                  triggered = true;
               }
               break;
            default:
               break;
            }

            if(triggered) {
               boolean waitForGround = this.hasRenderFlag(32) && !player.isAtEdge();
               if(!waitForGround) {
                  this.receiveEvent(1004, 0, 0, 0, this);
               } else {
                  this.tryMove(1);
               }
            }

            return true;
         case 1:
            if(player.isAtEdge()) {
               this.receiveEvent(1004, 0, 0, 0, this);
            }

            return true;
         default:
            return true;
         }
      case 3:
      case 4:
         if(param == 32) {
            int direction;
            int targetFrame = (direction = this.spawnParams[11]) > 0 && event == 3 || direction < 0 && event == 4?2:0;
            if(this.spawnParams[10] == 41) {
               Actor other;
               for(int i = 0; i < actorsList.length && (other = actorsList[i]) != null; ++i) {
                  if(other.actorType == 5 && isInArena(other) && other.getFrameIndex() >= 0 && other.getFrameIndex() <= 3 && other.spawnParams[8] == this.actorId && other.getFrameIndex() != targetFrame && other.actionState != 1) {
                     other.tryMove(3);
                  }
               }
            }
         }
         break;
      case 1004:
         Actor receiver;
         if(this.spawnParams[10] == 99) {
            receiver = findActor(this.spawnParams[9]);
         } else if(this.spawnParams[9] <= 0) {
            receiver = player;
         } else {
            receiver = SpriteUpdater.getSprite(this.spawnParams[9]);
         }

         if(receiver == null) {
            receiver = this.linkedActors[0];
         }

         receiver.receiveEvent(this.spawnParams[10], this.spawnParams[11], this.spawnParams[12], this.spawnParams[13], this);
         if(this.hasRenderFlag(1)) {
            this.tryMove(0);
            break;
         }

         SpriteUpdater.handleDefeat(this);
         break;
      default:
         break;
      }

      return true;
   }

   final boolean updateDoor(int event) {
      if(event != -1 && event != -2) {
         if(event == 2) {
            return true;
         } else if(event != 0) {
            return true;
         } else {
            Actor hero = GameState.player;
            Actor door = this.linkedActors[0];
            Actor partner = this.linkedActors[1];
            switch(this.actionState) {
            case 0:
               if(TileUtil.rectsIntersect(GameState.player.bounds, this.bounds)) {
                  if(MathUtil.isKeyPressed(6)) {
                     this.noTargetFlag = false;
                     attackRange = 0;
                     boolean exitRight;
                     int exitX = (exitRight = door.facingRight())?GeometryUtil.roundDownTo20(door.bounds[2]) + 20:GeometryUtil.roundDownTo20(door.bounds[0]);
                     int exitY = GeometryUtil.roundDownTo20(door.bounds[3]) - 1;
                     if(this.hasRenderFlag(64)) {
                        hero.setPos(exitX, exitY);
                        this.moveToTarget(hero);
                     } else {
                        hero.tryMoveTo(524288, 0);
                        hero.clearMotion();
                        if(exitRight) {
                           hero.faceRight();
                        } else {
                           hero.faceLeft();
                        }

                        hero.setPos(exitX, exitY);
                        hero.velocityX = exitRight?2048:-2048;
                        GameState.setMoveState(exitX - ScreenConstants.centerX, exitY - ScreenConstants.centerY - (ScreenConstants.centerY >> 1), -1, 3, 2);
                        GameState.queueState(28);
                     }

                     door.tryMove(1);
                     if(partner != null) {
                        partner.tryMove(5);
                     }

                     if(door.linkedActors[1] != null) {
                        door.linkedActors[1].tryMove(4);
                     }

                     EntityUtil.selectTarget();
                     EntityUtil.collectVisibleEntities();
                     break;
                  }

                  this.noTargetFlag = true;
                  break;
               }

               this.noTargetFlag = false;
               break;
            case 1:
               if(hero.actionState != 7) {
                  this.tryMove(0);
                  if(this.linkedActors[1] != null && this.linkedActors[1].actionState != 6) {
                     this.linkedActors[1].tryMove(5);
                  }
               }
               break;
            default:
               break;
            }

            return true;
         }
      } else {
         if(this.linkedActors[0] == null && this.spawnParams[8] > 0) {
            this.linkedActors[0] = SpriteUpdater.getSprite(this.spawnParams[8]);
         }

         if(this.linkedActors[1] == null && this.spawnParams[9] > 0) {
            this.linkedActors[1] = SpriteUpdater.getSprite(this.spawnParams[9]);
         }

         return true;
      }
   }

   public final boolean updateExit(int event) {
      switch(event) {
      case -1:
         if(this.linkedActors[0] == null) {
            if(this.spawnParams[8] > 0) {
               this.linkedActors[0] = SpriteUpdater.getSprite(this.spawnParams[8]);
            } else {
               this.linkedActors[0] = GameState.player;
            }
         }

         return true;
      case 0:
         Actor target = this.linkedActors[0];
         switch(this.actionState) {
         case 0:
            int inside = 0;
            if(TileUtil.rectsIntersect(target.bounds, this.bounds)) {
               inside = 1;
            }

            if(inside != 0) {
               this.tryMove(1);
            }
            break;
         case 1:
            if(((1 & (this.hasRenderFlag(32) && !target.isAtEdge()?0:1)) & (this.spawnParams[10] != 0 && !consumeKeys(this.spawnParams[10], false)?0:1)) != 0) {
               this.receiveEvent(1004, 0, 0, 0, this);
               break;
            }

            if(!this.hasRenderFlag(64) && !this.hasRenderFlag(128)) {
               break;
            }

            if(this.hasRenderFlag(64)) {
               EntityUtil.requestReset();
            }

            Actor hint;
            if((hint = this.getLink(0)) != null) {
               hint.setPos(this.linkedActors[0].posX, this.linkedActors[0].bounds[1] - 30);
               hint.requestRemoval();
            }
            break;
         case 2:
            if(!this.hasRenderFlag(256) && !TileUtil.rectsIntersect(target.bounds, this.bounds) || this.hasRenderFlag(256)) {
               this.tryMove(0);
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.actionState) {
         case 1:
            if(!this.hasRenderFlag(64) && !this.hasRenderFlag(128) || !this.hasRenderFlag(64)) {
               break;
            }

            EntityUtil.requestReset();
            break;
         default:
            break;
         }
         break;
      case 1004:
         if(this.spawnParams[9] > 0) {
            Actor trigger;
            if((trigger = findActor(this.spawnParams[9])) != null) {
               trigger.fireLink(this);
            } else {
               boolean flagA = this.hasRenderFlag(2);
               if(this.hasRenderFlag(1)) {
                  GameState.requestReset();
               }

               boolean flagB = this.hasRenderFlag(4);
               boolean flagC = this.hasRenderFlag(8);
               GameState.runScript(GameState.findScriptIndex(this.spawnParams[9]), flagA, flagB, flagC);
            }
         }

         if(this.hasRenderFlag(16)) {
            this.tryMove(2);
         } else {
            SpriteUpdater.handleDefeat(this);
         }

         return true;
      default:
         break;
      }

      return true;
   }

   public final boolean updateGroupTrigger(int event) {
      switch(event) {
      case 0:
         int allDone = 1;
         switch(this.spawnParams[3]) {
         case 1:
            int i = 8;

            while(true) {
               if(i >= 11) {
                  break;
               }

               Actor member;
               if(this.spawnParams[i] != -1 && (member = SpriteUpdater.getSprite(this.spawnParams[i])) != null && !member.isDead()) {
                  allDone = 0;
                  break;
               }

               ++i;
            }
            break;
         default:
            break;
         }

         if(allDone != 0) {
            SpriteUpdater.handleDefeat(this);
            this.setNextAnimFrame(12);
         }
         break;
      case 3:
      case 4:
         if(this.spawnParams[3] == 1) {
            this.addStateFlag(32768);

            for(int index = 8; index < 11; ++index) {
               Actor member;
               if(this.spawnParams[index] != -1 && (member = SpriteUpdater.getSprite(this.spawnParams[index])) != null && !member.hasStateFlag(4096) && member.hasStateFlag(32)) {
                  member.disableActor();
               }
            }
         }
         break;
      default:
         break;
      }

      return true;
   }

   public final void receiveEvent(int event, int arg1, int arg2, int arg3, Actor source) {
      evArg1 = arg1;
      evArg2 = arg2;
      evArg3 = arg3;
      eventSource = source;
      switch(event) {
      case 1:
         this.turnAround();
         return;
      case 2:
         this.clearStateFlag(32);
         return;
      case 3:
         this.addStateFlag(32);
         return;
      case 4:
         SpriteUpdater.performAction(this, 1029, -1, -1);
         return;
      case 5:
         SpriteUpdater.performAction(this, 1022, -1, -1);
         return;
      case 7:
         Actor current = actorsByLayer[1];

         Actor next;
         for(; current != null; current = next) {
            next = current.nextActor;
            if(!current.hasStateFlag(32) && !current.hasStateFlag(4096) && current.actorType == 1 && current.actionState == 6) {
               current.receiveEvent(4, arg1, arg2, arg3, source);
            }
         }

         return;
      case 8:
         int reset = arg2 != 0?1:0;
         boolean flagA = (arg3 & 1) != 0;
         if(reset != 0) {
            GameState.requestReset();
         }

         boolean flagB = (arg3 & 2) != 0;
         GameState.runScript(GameState.findScriptIndex(this.spawnParams[9]), flagA, flagB, true);
         GameState.runScript(GameState.findScriptIndex(arg1), flagA, flagB, true);
         return;
      case 13:
         GameState.queueState(32);
         return;
      case 14:
         if(arg1 == -1) {
            GameState.speed = 0;
            GameState.focusEntity.clearRenderFlag(this.renderFlags);
            this.clearMotion();
            this.clearRenderFlag(this.renderFlags);
            if(this.actorType == 74) {
               this.tryMove(2);
               return;
            }
            break;
         }

         if(arg1 == 0) {
            GameState.speed = -3;
            if(arg2 != 0) {
               GameState.speed = -arg2;
            }

            this.addRenderFlag(4);
         } else if(arg1 == 3) {
            GameState.speed = 3;
            if(arg2 != 0) {
               GameState.speed = arg2;
            }

            this.addRenderFlag(2);
         } else if(arg1 == 6) {
            GameState.speed = 3;
            if(arg2 != 0) {
               GameState.speed = arg2;
            }

            this.addRenderFlag(4);
         } else if(arg1 == 9) {
            GameState.speed = -3;
            if(arg2 != 0) {
               GameState.speed = -arg2;
            }

            this.addRenderFlag(2);
         }

         if(arg3 == 1) {
            this.addRenderFlag(8);
            return;
         }

         this.clearRenderFlag(8);
         return;
      case 15:
         SpriteUpdater.performAction(player, 1012, 0, 0);
         return;
      case 20:
         player.addRenderFlag(32);
         return;
      case 41:
         SpriteUpdater.performAction(player, 1014, TileUtil.shiftLeft8(arg1), 0);
         return;
      case 42:
         SpriteUpdater.performAction(player, 1019, TileUtil.shiftLeft8(arg1), 0);
         return;
      case 45:
         for(int i = 0; i < actorsList.length; ++i) {
            Actor actor;
            if((actor = actorsList[i]) == null) {
               return;
            }

            if(actor.actorType == 11 || actor.actorType == 37 || actor.actorType == 36 || actor.actorType == 77) {
               actor.zOrder = 100;
               actor.tryMoveTo(65536, 114);
            }
         }

         return;
      case 46:
         SpriteUpdater.performAction(player, 1020, TileUtil.shiftLeft8(arg1), 0);
         return;
      case 49:
         showFlag = !showFlag;
         if(showFlag) {
            playCounter = 0;
            return;
         }
         break;
      case 50:
         toggleB = !toggleB;
         scaleFactor = TileUtil.shiftLeft8(arg1);
         return;
      case 51:
         speedSetting = arg1;
         if(arg2 == 1) {
            scaleFactor = MathUtil.abs(scaleFactor);
         }

         if(arg2 == 0) {
            scaleFactor = -MathUtil.abs(scaleFactor);
            return;
         }
         break;
      case 52:
         toggleD = !toggleD;
         return;
      case 58:
         Actor label;
         (label = spawnTyped(-13, 0, 0, 0, 0, GameState.panels[8])).counters[0] = arg1;
         label.counters[1] = 0;
         GameState.panels[75].prepareText(GameState.getTableText(1 + GameState.currentTrack, arg1));
         label.counters[2] = SpriteFrames.lastWidth() + 10;
         label.counters[3] = arg2;
         label.addStateFlag(768);
         label.tryMove(1);
         label.zOrder = 1001;
         return;
      case 64:
         GameState.inputLocked = true;
         GameState.dragX = arg1;
         GameState.setupMenu(0, 1 + GameState.currentTrack, arg2, arg3);
         return;
      case 65:
         return;
      case 66:
         this.tryMoveTo(65536, 114);
         return;
      case 69:
         if(arg1 == 1) {
            player.tryMoveTo(65536, 0);
            return;
         }

         if(arg1 == 0) {
            player.tryMoveTo(524288, 0);
            showFlag = !showFlag;
            scaleFactor = TileUtil.shiftLeft8(arg2);
            if(showFlag) {
               playCounter = 0;
               return;
            }
         }
         break;
      case 70:
         handleItemFlags(128);
         return;
      case 71:
         return;
      case 99:
         this.fireLink(this);
         return;
      case 100:
         if(arg2 < 0) {
            this.tryMove(arg1);
            return;
         }

         this.tryMoveTo(arg1 << 16, arg2);
         if(arg1 == 8 && arg2 == 26 && GameState.player.facingLeft()) {
            GameState.player.faceRight();
            return;
         }
         break;
      case 101:
         canAct = arg1 == 1;
         if(!canAct) {
            player.tryMoveTo(65536, 0);
            return;
         }
         break;
      default:
         if(event >= 1000) {
            SpriteUpdater.performAction(this, event, -1, -1);
         }
      }

   }

   private void fireLink(Actor source) {
      if(!this.hasStateFlag(4096)) {
         int targetId;
         Actor receiver;
         if((receiver = (targetId = this.spawnParams[2]) == -1?null:SpriteUpdater.getSprite(targetId)) == null) {
            receiver = source;
         }

         receiver.receiveEvent(this.spawnParams[3], this.spawnParams[4], this.spawnParams[5], this.spawnParams[6], source);
         if((this.spawnParams[1] & 1) != 0) {
            this.addStateFlag(4096);
         }
      }

      fireLinkTarget(source, this.spawnParams[7]);
   }

   private static void fireLinkTarget(Actor source, int id) {
      if(id > 0) {
         Actor trigger;
         if((trigger = findActor(id)) != null) {
            trigger.fireLink(source);
         } else {
            Actor target;
            if((target = SpriteUpdater.getSprite(id)) != null) {
               if(target.actorType == 2) {
                  target.receiveEvent(1004, 0, 0, 0, source);
                  return;
               }

               if(target.actorType == 3 && target.hasRenderFlag(1)) {
                  if(target.hasStateFlag(32)) {
                     target.disableActor();
                     return;
                  }

                  target.addFlag32();
                  return;
               }

               GameState.startScript(GameState.findScriptIndex(id));
            }

         }
      }
   }

   final boolean updateSavePoint(int event) {
      switch(event) {
      case -2:
      case -1:
         return true;
      default:
         if(this.isDead()) {
            return true;
         } else if(event != 0) {
            return true;
         } else {
            if(GameState.currentTrack == 1) {
               if(this.hasStateFlag(32)) {
                  return true;
               }
            } else if(!TileUtil.rectsIntersect(this.bounds, GameState.player.bounds)) {
               return true;
            }

            saveDirty = true;
            saveValid = true;
            MathUtil.writeShort(saveBuffer, 0, (short)this.actorId);
            MathUtil.writeShort(saveBuffer, 2, (short)GameState.player.posX);
            MathUtil.writeShort(saveBuffer, 4, (short)GameState.player.posY);
            MathUtil.writeShort(saveBuffer, 6, (short)GameState.player.zOrder);
            MathUtil.writeShort(saveBuffer, 8, (short)this.spawnParams[7]);
            MathUtil.writeShort(saveBuffer, 10, (short)(GameState.player.hasStateFlag(1)?1:0));
            if(GameState.gridSizes[GameState.currentTrack] == 2) {
               MathUtil.writeShort(saveBuffer, 27, (short)(extraFlag?1:0));
               MathUtil.writeShort(saveBuffer, 29, (short)playCounter);
               MathUtil.writeShort(saveBuffer, 31, (short)(showFlag?1:0));
               MathUtil.writeShort(saveBuffer, 33, (short)(toggleB?1:0));
               MathUtil.writeShort(saveBuffer, 35, (short)(toggleC?1:0));
               MathUtil.writeShort(saveBuffer, 37, (short)speedSetting);
               MathUtil.writeShort(saveBuffer, 39, (short)((int)longState));
               MathUtil.writeShort(saveBuffer, 41, (short)(toggleD?1:0));
               MathUtil.writeShort(saveBuffer, 43, (short)scaleFactor);
            }

            SpriteUpdater.handleDefeat(this);
            Actor current = actorsByLayer[1];
            GameState.clearAudioBuffer();
            writeSaveData();

            for(; current != null; current = current.nextActor) {
               if(current.actorId > 0 && current != GameState.player || current == GameState.focusEntity) {
                  GameState.saveEntity(current);
               }
            }

            Actor trigger = actorsByLayer[2];
            GameState.clearRecords();
            if(trigger != null) {
               for(; trigger != null; trigger = trigger.nextActor) {
                  if(trigger.actorId > 0 && trigger != GameState.player || trigger == GameState.focusEntity) {
                     GameState.writeRecord(trigger);
                  }
               }
            }

            return true;
         }
      }
   }

   private static void writeSaveData() {
      for(int i = 0; i < 48; ++i) {
         MathUtil.writeInt(GameState.audioBuffer, i * 4, player.counters[i]);
      }

      MathUtil.writeInt(GameState.audioBuffer, 192, player.stateFlags);
      MathUtil.writeInt(GameState.audioBuffer, 196, player.renderFlags);
      MathUtil.writeInt(GameState.audioBuffer, 200, itemBits);
      MathUtil.writeInt(GameState.audioBuffer, 204, itemMask);
      MathUtil.writeInt(GameState.audioBuffer, 208, (int)GameState.elapsedMillis);
      MathUtil.writeShort(GameState.audioBuffer, 212, (short)GameState.retryCount);
   }

   public static void readSaveData() {
      for(int i = 0; i < 48; ++i) {
         player.counters[i] = MathUtil.readInt(GameState.audioBuffer, i * 4);
      }

      GameState.retryCount = MathUtil.readShort(GameState.audioBuffer, 212);
   }

   final boolean updateTurret(int event, int param) {
      int anim = this.animator.animId;
      switch(event) {
      case -1:
         if(this.linkedActors[0] == null) {
            this.linkedActors[0] = SpriteUpdater.getSprite(this.spawnParams[6]);
         }

         this.addStateFlag(32768);
         break;
      case 0:
         if(this.getCounterA() > 0) {
            this.setCounterA(this.getCounterA() - 1);
         }

         switch(this.actionState) {
         case 0:
            if(alwaysFalse()) {
               this.tryMove(1);
               break;
            }

            if(alwaysFalse()) {
               this.tryMove(1);
            }
            break;
         case 1:
         case 3:
            this.killSelfIfDone();
            break;
         case 2:
            if(anim != this.spawnParams[3] && this.spawnParams[7] >= 0) {
               if(!alwaysFalse() && !alwaysFalse()) {
                  if(this.tickCounter >= this.spawnParams[7] * 1000) {
                     this.tryMove(1);
                  }
               } else {
                  this.tickCounter = 0;
               }
            }
            break;
         default:
            break;
         }
         break;
      case 1:
         if(param != 1 && param != 3) {
            break;
         }

         if(this.getCounterA() <= 0) {
            return true;
         }

         return false;
      case 2:
         switch(this.actionState) {
         case 0:
            this.setAnimId(anim - 1);
            break;
         case 1:
         case 3:
            this.setCounterA(ScreenConstants.frameRate);
            int current = this.animator.animId;
            if(this.actionState == 1) {
               if(current == this.spawnParams[3]) {
                  fireLinkTarget(this, this.spawnParams[8]);
               } else {
                  fireLinkTarget(this, this.spawnParams[9]);
               }
            }

            this.setAnimWithDir2(current / 4 * 4 + (current % 4 + 3) % 4, current == this.spawnParams[3]?2:0);
            break;
         case 2:
            this.setAnimId(anim - 1);
            break;
         default:
            break;
         }
         break;
      case 1002:
         this.tryMove(1);
         break;
      default:
         break;
      }

      return true;
   }

   private static boolean alwaysFalse() {
      return false;
   }

   public final boolean updateTimer(int event, int param) {
      switch(event) {
      case -2:
      case -1:
         this.addStateFlag(32768);
         break;
      case 4:
         if((param & 32) != 0 && this.spawnParams[10] != 0) {
            this.tryMove(1);
         }
         break;
      default:
         break;
      }

      if(event != 0) {
         return true;
      } else {
         switch(this.actionState) {
         case 1:
            if(this.tickCounter >= this.spawnParams[10]) {
               this.tryMove(0);
            }
            break;
         case 2:
            if(this.tickCounter >= this.spawnParams[7]) {
               this.tryMove(4);
            }
            break;
         case 4:
            this.tryMove(0);
            break;
         default:
            break;
         }

         return true;
      }
   }

   public final Actor spawnBullet(int kind, int speed, int x, int y, int angle) {
      int vx = speed * MathUtil.cos(angle) >> 8;
      int vy = speed * MathUtil.sin(angle) >> 8;
      int spriteSet = 13;
      switch(kind) {
      case 4:
         spriteSet = 7;
         break;
      case 11:
         spriteSet = 69;
         break;
      default:
         break;
      }

      Actor bullet;
      (bullet = spawnTyped(-2, this.posX, this.posY, 0, 0, GameState.panels[spriteSet])).velocityX = vx;
      bullet.velocityY = vy;
      bullet.counters[4] = kind;
      bullet.counters[5] = 100;
      bullet.counters[0] = -3;
      bullet.counters[1] = -3;
      bullet.counters[2] = 3;
      bullet.counters[3] = 3;
      switch(kind) {
      case 0:
         bullet.animator.palette = 1;
         bullet.setSpriteAngle(6, angle, MathUtil.toAngle(15));
         break;
      case 4:
         bullet.setAnimId(1);
         bullet.animator.palette = 0;
         bullet.counters[0] = -11;
         bullet.counters[1] = -11;
         bullet.counters[2] = 11;
         bullet.counters[3] = 11;
         break;
      case 11:
         bullet.setSpriteAngle(6, angle, MathUtil.toAngle(15));
         break;
      default:
         break;
      }

      bullet.setPos(x, y);
      return bullet;
   }

   private void setSpriteAngle(int baseFrame, int angle, int step) {
      this.setAnimId(angleToFrame(angle, baseFrame, step));
      if(angle < 0) {
         angle += MathUtil.fullTurn;
      }

      if(angle > MathUtil.quarterTurn && angle < MathUtil.threeQuarterTurn) {
         this.faceLeft();
      }

   }

   public final void updateBullet() {
      if(isDisabled) {
         return;
      }

      boolean hitWall = this.hitsWall();
      if(this.counters[4] != 4 && hitWall) {
         return;
      }

      if(!this.hasStateFlag(1024)) {
         this.requestRemoval();
      }

      int hit = 0;
      if(TileUtil.rectsIntersect(this.bounds, player.bounds)) {
         hit = 1;
      }

      if(hit != 0) {
         player.receiveEvent(1003, this.counters[5], 0, 0, this);
         this.clearMotion();
         this.addStateFlag(4096);
      }

   }

   private boolean hitsWall() {
      boolean hit = false;
      int centerX = this.centerX();
      int centerY = this.centerY();
      if(GameState.player.counters[35] == 0) {
         if(tileAt(this.bounds[0], this.bounds[1]) >= 20 || tileAt(this.bounds[2], this.bounds[3]) >= 20) {
            hit = true;
         }
      } else if(tileAt(centerX, centerY) >= 20) {
         hit = true;
      }

      if(hit) {
         this.clearStateFlag(16384);
      }

      return hit;
   }

   private int weaponValue(int defaultValue) {
      int weapon;
      if((weapon = this.counters[35]) == 1) {
         return 5;
      } else if(weapon == 3) {
         return 12;
      } else {
         return defaultValue;
      }
   }

   private Actor spawnProjectile(int x, int y, int angle, int spread) {
      int kind = 0;
      switch(this.counters[35]) {
      case 1:
         kind = 4;
         break;
      default:
         break;
      }

      int[] velocity = GeometryUtil.rotateVector(8192, MathUtil.random(angle - spread, angle + spread));
      return this.createProjectile(13, x, y, velocity[0], velocity[1], 200, kind);
   }

   private Actor createProjectile(int spriteSet, int x, int y, int vx, int vy, int damage, int kind) {
      Actor shot;
      (shot = spawnTyped(-8, x, y, 0, 0, GameState.panels[spriteSet])).counters[4] = -8;
      shot.counters[5] = damage;
      if(this != player) {
         shot.counters[5] = 0;
      }

      shot.counters[7] = kind;
      if(player.facingLeft()) {
         shot.velocityX = -vx;
         shot.velocityY = vy;
      } else {
         shot.velocityX = vx;
         shot.velocityY = vy;
      }

      shot.zOrder = player.zOrder - 1;
      return shot;
   }

   // trail positions are kept in a ring buffer starting at counters[14]
   public final void updateHoming() {
      this.updateRotation();
      int previous = (this.counters[12] - 14 - 2 + this.counters[13]) % this.counters[13] + 14;
      if(this.counters[previous] != -1) {
         this.counters[this.counters[12]++] = this.bounds[0] + this.counters[previous] >> 1;
         this.counters[this.counters[12]++] = this.bounds[1] + this.counters[previous + 1] >> 1;
         this.counters[12] = (this.counters[12] - 14) % this.counters[13] + 14;
      }

      this.counters[this.counters[12]++] = this.bounds[0];
      this.counters[this.counters[12]++] = this.bounds[1];
      this.counters[12] = (this.counters[12] - 14) % this.counters[13] + 14;
      this.requestRemoval();
      if(this.frameCounter == 7) {
         this.clearMotion();
      }

      if(this.frameCounter >= 7 && this.tryMoveWithRange(this.counters[10], this.counters[11], TileUtil.shiftLeft8(25))) {
         canTurn = true;

         for(int i = 0; i < remoteActors.length; ++i) {
            Actor target;
            if((target = remoteActors[i]) != null && target.isUltimateTarget()) {
               if(target != null && target.canBeTargeted()) {
                  target.receiveEvent(1002, target.getHealth(), 0, 0, this);
               } else {
                  this.dropItem();
               }
            }
         }

         SpriteUpdater.handleDefeat(this);
      }

   }

   public final void updatePlayerShot() {
      this.zOrder = player.zOrder + 1;
      int hit = 0;
      Actor victim = null;

      Actor candidate;
      for(int i = 0; i < actorsList.length && (candidate = actorsList[i]) != null; ++i) {
         if(candidate.isTargetable() && candidate.isCollidable()) {
            if(!candidate.hasStateFlag(1024) && candidate.isInsideView()) {
               if(TileUtil.rectsIntersect(this.bounds, candidate.bounds) || this.actorType == -8) {
                  hit = 1;
               }

               if(hit != 0 && (nearestTarget == null || nearestTarget == candidate)) {
                  victim = candidate;
                  break;
               }
            } else {
               candidate.addStateFlag(1024);
            }
         }
      }

      if(hit != 0 && victim != null) {
         victim.receiveEvent(1002, this.counters[5], 0, 0, this);
         this.clearMotion();
         this.addStateFlag(4096);
      } else if(!this.hitsWall()) {
         if(!this.hasStateFlag(1024)) {
            this.requestRemoval();
         }
      }
   }

   final void spawnEffectAt(int spriteSet, int vx) {
      spawnTyped(-7, this.posX, this.bounds[1], vx, 0, GameState.panels[spriteSet]);
   }

   public final boolean updatePickup() {
      if(!this.hasStateFlag(4096) && player != null && TileUtil.rectsIntersect(this.bounds, player.bounds)) {
         this.setStateFlagRaw(4096);
         player.receiveEvent(1035, -1, 1, 0, this);
         return true;
      } else {
         return true;
      }
   }

   private void updateRotation() {
      int degrees;
      if((degrees = MathUtil.toDegrees(GeometryUtil.computeAngleStep(this.velocityX, this.velocityY))) > 180) {
         this.addStateFlag(2);
         degrees = 360 - degrees;
      } else {
         this.clearStateFlag(2);
      }

      int step = degrees / 15;
      if(degrees % 15 > 7) {
         ++step;
      }

      this.setAnimId(6 + step);
   }

   final boolean isCollidable() {
      if(this.isEnemy()) {
         return this.actionState != 114 && this.actionState != 115;
      } else {
         return true;
      }
   }

   final boolean isEnemy() {
      return this.actorType == 11 || this.actorType == 29 || this.actorType == 30 || this.actorType == 89 || this.actorType == 35 || this.actorType == 54 || this.actorType == 56 || this.actorType == 59 || this.actorType == 63;
   }

   final boolean isHeavyEnemy() {
      return this.actorType == 11 || this.actorType == 56;
   }

   private boolean isTargetable() {
      return this.canBeTargeted();
   }

   final boolean canBeTargeted() {
      if(this.actorType == 56 && this.actionState == 1) {
         return false;
      } else if(this.actorType == 45 && (this.actionState == 4 || this.getFrameIndex() == 4)) {
         return false;
      } else if(this.actorType == 63) {
         return true;
      } else {
         return this.hasTableFlag(2);
      }
   }

   private int getFlashCounter(int offset) {
      int index = TileUtil.getTileAOuter(this.actorType, 14 + offset);
      return this.counters[index];
   }

   private void setFlashCounter(int offset, int value) {
      int index = TileUtil.getTileAOuter(this.actorType, 14 + offset);
      this.counters[index] = value;
   }

   public final int getCounterC() {
      int index = 1 + TileUtil.getTileAOuter(this.actorType, 14);
      return this.counters[index];
   }

   public final void setCounterC(int value) {
      int index = 1 + TileUtil.getTileAOuter(this.actorType, 14);
      this.counters[index] = value;
   }

   final boolean canSeePlayer(int mode) {
      Actor hero = GameState.player;
      int fromX = this.centerX();
      int fromY = globalFacing > 0?this.bounds[1] + 5:this.bounds[3] - 5;
      int toX = hero.centerX();
      int toY = hero.centerY();
      if(mode == 3 && this.bounds[3] < toY) {
         return false;
      } else {
         int[] tiles = GeometryUtil.computeLinePath(fromX, fromY, toX, toY);

         for(int step = 1; step <= tiles[0]; ++step) {
            if(GeometryUtil.lookupRatio(tiles[step] >> 16, tiles[step] & 0xffff) >= 20) {
               return false;
            }
         }

         return true;
      }
   }

   // table rows are (value, minDistance, maxDistance)
   final int pickByDistance(int[] table) {
      int distance = this.distanceTo(GameState.player);

      for(int row = 0; row < table.length / 3; ++row) {
         if(distance >= table[row * 3 + 1] && distance < table[row * 3 + 2]) {
            return table[row * 3];
         }
      }

      return -1;
   }

   private void drawFrame(int animOffset) {
      int x = this.posX - Animator.offsetX(0);
      int y = this.posY - Animator.offsetY(0);
      if(this.animator.palette != -1) {
         int savedPalette = this.currentSequence().paletteIndex;
         this.currentSequence().setPalette(this.animator.palette);
         this.currentSequence().drawFrame(MathUtil.graphics, this.getFrameIndex() + animOffset, this.getFrameDuration(), x, y, this.animator.drawFlags, 0, 0);
         this.currentSequence().setPalette(savedPalette);
      } else {
         this.currentSequence().drawFrame(MathUtil.graphics, this.getFrameIndex() + animOffset, this.getFrameDuration(), x, y, this.animator.drawFlags, 0, 0);
      }
   }

   final void drawWithFlash(int animOffset) {
      int flash = this.getFlashCounter(0);
      if(flash > 0 && 4 - flash < 4) {
         this.drawFrame(animOffset);
         this.setFlashCounter(0, flash - 1);
      } else {
         this.drawFrame(animOffset);
      }

      if(this.actionState != 112 && this.getCounterA() > 0) {
         this.setCounterA(this.getCounterA() - 1);
      }

   }

   // shows an off-screen marker when the line of fire crosses the view
   public final Actor spawnIndicator(int x1, int y1, int x2, int y2, int slot, int baseFrame) {
      if(!this.isInsideView()) {
         scratchRect2[0] = GameState.cameraX;
         scratchRect2[1] = GameState.cameraY;
         scratchRect2[2] = GameState.cameraX + ScreenConstants.screenWidth;
         scratchRect2[3] = GameState.cameraY + ScreenConstants.screenHeight;
         if(TileUtil.rectOverlaps(x1, y1, x2, y2, scratchRect2)) {
            Actor marker = this.spawnLinked(ScreenConstants.centerX + (x1 < x2?60:-60), ScreenConstants.centerY + (y1 < y2?60:-60), 8, 0, slot);
            attackRange = this.actorId;
            int angle;
            marker.setAnimId(angleToFrame(angle = GeometryUtil.computeAngleStep(x1 - x2, y1 - y2), baseFrame, MathUtil.toAngle(45)));
            if(angle < 0) {
               angle += MathUtil.fullTurn;
            }

            if(angle > MathUtil.quarterTurn && angle < MathUtil.threeQuarterTurn) {
               marker.faceLeft();
            }

            marker.updateClearFlag();
            return marker;
         }
      } else {
         this.setLink(0, (Actor)null);
         attackRange = 0;
      }

      return null;
   }

   public final boolean updateSpikeTrap(int event) {
      switch(event) {
      case -1:
         this.zOrder = 50;
         this.tryMove(0);
         this.updateBounds();
         return true;
      case 0:
         this.turnTowardsWall(false);
         switch(this.actionState) {
         case 0:
            walkTimer = 0;
            switch(this.spawnParams[11]) {
            case 0:
               this.setAnimId(1);
               break;
            case 1:
               this.setAnimId(3);
               break;
            case 2:
               this.setAnimId(5);
               break;
            case 3:
               this.setAnimId(7);
               break;
            default:
               break;
            }

            this.tryMove(2);
            return true;
         case 1:
            walkTimer += MathUtil.frameDelta;
            if(walkTimer > this.spawnParams[9]) {
               this.tryMove(2);
               this.setAnimWithDir2(this.getFrameIndex() + 1, 0);
            }

            return true;
         case 2:
            --countdown;
            if(countdown < 0 && TileUtil.rectsIntersect(this.bounds, player.bounds)) {
               if(player.actionState == 24) {
                  player.tryMove(0);
               }

               countdown = 5;
               player.receiveEvent(1003, 125, 0, 0, this);
               player.posX += player.facingLeft()?20:-20;
            }

            return true;
         default:
            return true;
         }
      case 1:
         return true;
      case 2:
         switch(this.actionState) {
         case 2:
            countdown = -1;
            break;
         default:
            break;
         }

         return true;
      default:
         return true;
      }
   }

   public final int[] getMargins() {
      int[] margins = scratchInts;
      int index = TileUtil.getTileAOuter(this.actorType, 10);
      margins[0] = this.counters[index];
      margins[1] = this.counters[index + 1];
      return margins;
   }

   private static boolean isInArena(Actor actor) {
      return GameState.mapData != null && TileUtil.rectsIntersect(actor.bounds, GameState.mapData.bounds);
   }

   private Actor getLink(int offset) {
      int slot = TileUtil.getTileBOuter(this.actorType, 6 + offset);
      return this.linkedActors[slot];
   }

   private void setLink(int offset, Actor linked) {
      int slot;
      if((slot = TileUtil.getTileBOuter(this.actorType, 6 + offset)) < 0) {
         slot = 0;
      }

      this.linkedActors[slot] = linked;
   }

   private Actor spawnLinked(int x, int y, int spriteSet, int vx, int slot) {
      Actor linked = spawnTyped(-5, x, y, vx, 0, GameState.panels[spriteSet]);
      this.setLink(slot, linked);
      linked.zOrder = 400;
      return linked;
   }

   final Actor dropItem() {
      return this.spawnItem(2);
   }

   private Actor spawnItem(int vx) {
      Actor item;
      (item = spawnTyped(-4, this.posX, this.posY, vx, 0, GameState.panels[23])).zOrder = 401;
      int[] rect;
      if((rect = this.getBoundsScratch()) == null) {
         rect = this.bounds;
      }

      item.setPos(rect[0] + rect[2] >> 1, rect[1] + rect[3] >> 1);
      return item;
   }

   public static final boolean sameSign(int a, int b) {
      return a >= 0 && b >= 0 || a <= 0 && b <= 0;
   }

   final void collectBonus() {
      this.spawnReward(5);
      GameState.player.counters[10] += 5;
      GameState.hudSpecialDirty = true;
   }

   final void spawnReward(int amount) {
      if(!fxActive) {
         fxActive = true;
         fxKind = this.animator.animId;
      } else {
         ++fxStack;
      }

      if(this.actorType != 70) {
         ++GameState.retryCount;
      }

      if(this.actorType == 70) {
         fxCount = 1;
      } else {
         fxCount = 0;

         for(int i = 0; i < amount; ++i) {
            if(MathUtil.random(0, 100) < 70) {
               ++fxCount;
            }
         }
      }

      Actor effect;
      if(this.animator.animId != 9 && GameState.hintId != 2) {
         effect = spawnTyped(32, this.posX, this.posY, 0, 0, GameState.panels[28]);
      } else {
         effect = spawnTyped(32, this.posX, this.posY, 10, 0, GameState.panels[28]);
      }

      fxSpecial = false;
      if(this.actorType == 70) {
         fxSpecial = true;
      }

      effect.counters[0] = 125;
      effect.counters[1] = 76800;
      effect.counters[2] = 100;
      effect.counters[3] = MathUtil.random(-10, 10);
      effect.counters[4] = MathUtil.random(-10, 10);
      effect.posX = this.bounds[0] + this.bounds[2] >> 1;
      effect.posY = this.bounds[1] + this.bounds[3] >> 1;
      effect.addRenderFlag(2);
      ActorAi.registerPickup(this);
   }

   final void drawReward() {
      if(fxSpecial) {
         this.animator.setPosition(this.posX - GameState.cameraX, this.posY - GameState.cameraY);
         this.animator.draw();
      } else {
         int count = fxCount / 2 + fxCount % 2;

         for(int i = 0; i < count; ++i) {
            int x = this.posX + this.tickCounter * this.counters[3] / 500 + MathUtil.random(-10, 10);
            int y = this.posY + this.tickCounter * this.counters[4] / 500 + MathUtil.random(-10, 10);
            if(GameState.hintId == 2) {
               this.animator.frames.drawFrame(MathUtil.graphics, 3, x - GameState.cameraX, y - GameState.cameraY, 0);
            } else {
               this.animator.frames.drawFrame(MathUtil.graphics, 0, x - GameState.cameraX, y - GameState.cameraY, 0);
            }
         }

      }
   }

   public static void updateRewardSound() {
      if(fxActive) {
         fxTimer += MathUtil.frameDelta;
      }

      if(fxTimer > 200) {
         if(fxStack >= 1) {
            GameState.showInfo(23);
         } else if(fxKind == 9) {
            GameState.showInfo(22);
         } else if(fxKind == 8) {
            GameState.showInfo(21);
         }

         resetReward();
      }

   }

   private static void resetReward() {
      fxTimer = 0;
      fxActive = false;
      fxStack = 0;
      fxKind = 0;
   }

   public final boolean updateBoss(int event) {
      bossLogic:
      switch(event) {
      case -2:
      case -1:
         this.addStateFlag(32768);
         this.setMaxHealth(40000);
         this.tryMoveTo(65536, 0);
         this.counters[0] = 0;
         this.placeOnGround();
         break;
      case 0:
         if(TileUtil.rectsIntersect(this.bounds, player.bounds) && this.counters[0] + this.tickCounter >= 3000) {
            player.receiveEvent(1003, 75, 0, 0, this);
         }

         int[] rect;
         int x;
         int y;
         switch(this.actionId) {
         case 65536:
            if(this.linkedActors[3] != null && !this.linkedActors[3].isDead() && this.linkedActors[3].actorType == -2 && this.linkedActors[3].counters[4] == 4) {
               scratchRect3[0] = this.linkedActors[3].bounds[0] - (this.linkedActors[3].velocityX > 0?0:80);
               scratchRect3[1] = this.linkedActors[3].bounds[1] - ((this.counters[2] & 1) != 0?0:80);
               scratchRect3[2] = this.linkedActors[3].bounds[2] + (this.linkedActors[3].velocityX < 0?0:80);
               scratchRect3[3] = this.linkedActors[3].bounds[3] + ((this.counters[2] & 1) == 0?0:80);
            }

            switch(this.actionState) {
            case 0:
               this.chaseTarget(player);
               if(this.counters[2] >= 2) {
                  this.tryMove(1);
                  break bossLogic;
               }

               if(this.counters[0] + this.tickCounter >= 3000) {
                  this.tryMove(3);
                  break bossLogic;
               }

               if(TileUtil.maxApprox(this.centerX() - player.centerX(), this.centerY() - player.centerY()) < 120 && this.counters[1] < 1) {
                  this.counters[0] += this.tickCounter;
                  this.tryMove(1);
                  ++this.counters[1];
               }
               break bossLogic;
            case 1:
               if(this.counters[2] >= 2 && this.tickCounter >= 1000 || this.counters[2] < 2) {
                  break;
               }
               break bossLogic;
            case 2:
               this.killSelfIfDone();
               break bossLogic;
            case 3:
               if(this.animator.frames.rectCount(this.animator.frames.frameIndex(this.getFrameIndex(), this.animator.frame)) > 1) {
                  x = (rect = this.fillBoundsAt(scratchBounds, 1))[0] + rect[2] >> 1;
                  y = rect[1] + rect[3] >> 1;
                  this.linkedActors[3] = this.spawnBullet(4, 1792, x, y, this.facingRight()?0:MathUtil.halfTurn);
               }
               break;
            default:
               break bossLogic;
            }

            this.killSelfIfDone();
            break;
         case 131072:
            switch(this.actionState) {
            case 0:
               this.chaseTarget(player);
               if(this.getSequenceLow() != 2) {
                  this.tryMove(1);
                  break;
               }

               if(this.tickCounter >= 1500) {
                  this.tryMove(3);
               }
               break;
            case 1:
               if(this.counters[2] >= 2 && this.tickCounter >= 3000) {
                  this.killSelfIfDone();
                  break;
               }

               if(this.counters[2] < 2 && this.tickCounter >= 1000) {
                  this.killSelfIfDone();
               }
               break;
            case 2:
               this.killSelfIfDone();
               break;
            case 3:
               if(this.isAnimFinished()) {
                  x = (rect = this.fillBoundsAt(scratchBounds, 1))[0] + rect[2] >> 1;
                  y = rect[1] + rect[3] >> 1;
                  int aim = slopeBetween(x, y, player.centerX(), player.centerY());
                  this.spawnBullet(4, 3840, x, y, aim);
                  int[] rectB;
                  int xB = (rectB = this.fillBoundsAt(scratchBounds, 0))[0] + rectB[2] >> 1;
                  int yB = rectB[1] + rectB[3] >> 1;
                  int angleB = aim - (this.facingRight()?MathUtil.toAngle(35):-MathUtil.toAngle(35));
                  this.spawnBullet(4, 3840, xB, yB, angleB);
                  int[] rectC;
                  this.spawnBullet(4, 3840, (rectC = this.fillBoundsAt(scratchBounds, 2))[0] + rectC[2] >> 1, rectC[1] + rectC[3] >> 1, angleB + (this.facingRight()?MathUtil.toAngle(80):-MathUtil.toAngle(80)));
                  ++this.counters[2];
               }

               this.killSelfIfDone();
               break;
            default:
               this.tryMove(0);
            }
         default:
            break;
         }
         break;
      case 1:
         switch(this.actionId) {
         case 65536:
            switch(this.actionState) {
            case 1:
               this.counters[0] += this.tickCounter;
               break;
            case 2:
               this.counters[0] += this.tickCounter;
               break;
            case 3:
               this.counters[0] = 0;
               break;
            default:
               break;
            }
         default:
            break;
         }
         break;
      case 2:
         switch(this.actionId) {
         case 65536:
            switch(this.actionState) {
            case 0:
               this.setAnimId(0);
               break;
            case 1:
               this.setAnimWithDir2(3, 2);
               break;
            case 2:
               if(this.counters[2] >= 2) {
                  this.counters[0] = 0;
                  this.setY(this.posY - 80);
                  if(this.posX > player.posX) {
                     this.setX(player.posX - 90);
                     if(this.posX < GameState.mapData.bounds[0] + 45) {
                        this.setX(GameState.mapData.bounds[0] + 45 + 40);
                     }
                  } else {
                     this.setX(player.posX + 90);
                     if(this.posX > GameState.mapData.bounds[2] - 45) {
                        this.setX(GameState.mapData.bounds[2] - 45 - 40);
                     }
                  }

                  this.counters[1] = 0;
                  this.counters[2] = 0;
                  this.setAnim(4, 131072, 0);
                  break;
               }

               if(this.posX > player.posX) {
                  this.setX(player.posX - 90);
                  if(this.posX < GameState.mapData.bounds[0] + 45) {
                     this.setX(GameState.mapData.bounds[0] + 45 + 40);
                  }
               } else {
                  this.setX(player.posX + 90);
                  if(this.posX > GameState.mapData.bounds[2] - 45) {
                     this.setX(GameState.mapData.bounds[2] - 45 - 40);
                  }
               }

               this.setAnimWithDir2(4, 0);
               break;
            case 3:
               this.setAnimWithDir2(1 + (this.counters[2] & 1), 1);
               this.counters[2] = ++this.counters[2];
               this.counters[1] = 0;
               break;
            default:
               break;
            }
            break;
         case 131072:
            switch(this.actionState) {
            case 0:
               this.setAnimId(5);
               break;
            case 1:
               this.setAnimWithDir2(3, 2);
               break;
            case 2:
               if(this.counters[2] >= 2) {
                  this.placeOnGround();
                  this.setX(GameState.mapData.bounds[0] + GameState.mapData.bounds[2] >> 1);
                  this.setAnim(4, 65536, 0);
                  this.counters[2] = 0;
                  Actor trigger;
                  if(this.spawnParams[7] > 0 && (trigger = SpriteUpdater.getSprite(this.spawnParams[7])) != null && trigger.actorType == 2) {
                     trigger.receiveEvent(1004, 0, 0, 0, trigger);
                  }
                  break;
               }

               if(this.posX > player.posX) {
                  this.setX(player.posX - 90);
                  if(this.posX < GameState.mapData.bounds[0] + 45) {
                     this.setX(GameState.mapData.bounds[0] + 45 + 40);
                  }
               } else {
                  this.setX(player.posX + 90);
                  if(this.posX > GameState.mapData.bounds[2] - 45) {
                     this.setX(GameState.mapData.bounds[2] - 45 - 40);
                  }
               }

               this.setAnimWithDir2(4, 0);
               break;
            case 3:
               this.setAnimWithDir2(6, 0);
               break;
            default:
               break;
            }
         default:
            break;
         }
         break;
      case 6:
         if(this.getFrameIndex() == 4) {
            this.tryMove(4);
         }
         break;
      case 7:
      case 8:
         if(this.actionId == 196608) {
            return false;
         }

         if(this.actionState == 1 && this.isAnimFinished()) {
            return false;
         }

         return true;
      case 1001:
      case 1002:
         if(this.actionState == 1 && !this.isAnimFinished()) {
            break;
         }

         SpriteUpdater.addStat(this, -evArg1);
         this.setCounterA(4);
         // Health at or below 0 counts as defeated; the boss then drops an item and is removed.
         if(this.getHealth() <= 0) {
            this.dropItem();
            SpriteUpdater.handleDefeat(this);
         }
         break;
      default:
         break;
      }

      return true;
   }

   public final void draw() {
      this.drawAnimator();
   }

   public final boolean updateChest(int event) {
      switch(event) {
      case -2:
      case -1:
         this.setMaxHealth(500);
         this.tryMove(0);
         this.randomPhase = MathUtil.random(0, 3);
         this.currentSequence().setPalette(this.randomPhase);
         break;
      case 0:
         switch(this.actionState) {
         case 0:
            if(player.isAttacking() && TileUtil.rectsIntersect(this.bounds, player.fillBoundsAt(scratchBounds, 0))) {
               this.receiveEvent(1002, 350, 0, 0, this);
               break;
            }

            if(player.actionState == 24) {
               if(TileUtil.rectsIntersect(this.bounds, player.bounds)) {
                  this.tryMove(2);
               }
               break;
            }

            if(player.actionState == 38 && TileUtil.rectsIntersect(this.bounds, player.fillBoundsAt(scratchBounds, 0))) {
               this.tryMove(2);
            }
            break;
         case 1:
            this.killSelfIfDone();
            break;
         case 2:
            this.killSelfIfDone();
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.actionState) {
         case 0:
            this.setAnimId(0);
            break;
         case 1:
            GameState.hintId = this.currentSequence().paletteIndex;
            if(GameState.hintId != 2) {
               GameState.hintId = -1;
            }

            this.setAnimWithDir2(1, 0);
            GameState.showInfo(15);
            break;
         case 2:
            GameState.showInfo(15);
            GameState.hintId = this.currentSequence().paletteIndex;
            if(GameState.hintId == 2) {
               addStamina(25);
            } else {
               GameState.player.counters[10] += (this.randomPhase + 1) * 5;
            }

            this.spawnReward(15);
            GameState.hudSpecialDirty = true;
            this.setAnimWithDir2(2, 3);
            break;
         case 3:
            this.setAnimId(3);
            break;
         default:
            break;
         }
         break;
      case 1002:
         SpriteUpdater.addStat(this, -evArg1);
         if(this.getHealth() <= 0) {
            this.tryMove(2);
            break;
         }

         this.tryMove(1);
         break;
      default:
         break;
      }

      return true;
   }

   public final void drawWithHealthBar() {
      if(this.spawnParams[6] == 1) {
         this.currentSequence().mirrorMode = 1;
         this.animator.palette = 0;
      } else {
         this.currentSequence().mirrorMode = 0;
         this.animator.palette = 1;
      }

      this.drawAnimator();
      this.drawHealthBar();
   }

   final void onHit(int direction) {
      this.chaseTarget(GameState.player);
      if(isDisabled) {
         this.tryMove(111);
      } else {
         switch(direction) {
         case -1:
            this.tryMove(106);
            break;
         case 1:
            this.tryMove(109);
            return;
         case 3:
            this.tryMove(105);
            return;
         default:
            break;
         }

      }
   }

   private void drawHealthBar() {
      if(!this.hasStateFlag(32)) {
         Graphics graphics = MathUtil.graphics;
         int width = ScreenConstants.contentWidth;
         int x = ScreenConstants.leftMargin;
         graphics.setColor(-1);
         graphics.fillRect(x, 50, width + 2, 10);
         graphics.setColor(-16711936);
         graphics.fillRect(x + 1, 51, this.getHealth() * width / this.getSecondaryCounter(), 8);
      }
   }

   static {
      int[] spawnPattern = new int[]{3, 0, 0, 1, 0, 80};
      int[] rangePattern = new int[]{0, 0, 150};
      int[] sequencePattern = new int[]{1, 0, 0, 5, 4, 0, 110, 33, 0, 112, 24, 0, 114, 25, 0};
      angle45 = MathUtil.toAngle(45);
      fxSpecial = false;
      fxActive = false;
      pointTable = new int[]{3, 0, 30, 1, 0, 176};
   }
}
