import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameState extends MathUtil implements Updatable, MenuLayout,
		HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable {
	public static int currentMode;
	public static int currentState;
	public static int animTicks;
	public static boolean pendingFlag;
	public static boolean paused;
	public static int frameCounter;
	public static int elapsedTicks;

	public static int menuIndex;
	public static int soundLevel = 1;
	public static int vibraLevel = 2;
	static byte[][] trackRanges = {{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14}, {15, 0, 18}, {15, 0, 18}};
	public static int recordSize;
	public static byte[] recordData;
	public static int recordIndex;
	public static int[] activeItemTable;
	public static int queuedState;
	public static int pageCount;
	public static boolean hasSave;
	public static boolean hasBonus;
	public static boolean isFinished;
	public static int barWidthUnits;
	public static SpriteFrames currentLevel;
	static byte[] levelBytes;
	public static SpriteFrames[] layerSprites;
	public static int mapWidth;
	public static int mapHeight;
	public static int currentTrack;
	public static int[] slotValues;
	public static int slotCursor;
	static byte[][] trackSlots;
	static byte[] slotStates;
	static short[] frameTable;
	static byte[] tileFlags;
	public static int trackCount;
	public static int lastTrack;
	public static Player musicPlayer;
	static ByteArrayInputStream[] soundStreams;
	public static int[] layerOffsets;
	/**
	 * Load steps 31 and 32, which build panels[75] and set its frame data. The soft key overlay
	 * needs these.
	 */
	public static final int[] softKeyLoadSteps;
	public static final int[] pickupSprites;
	public static final int[] effectSprites;
	public static final int[] hudSprites;
	public static final int[] menuSprites;
	public static final int[] enemySprites;
	public static final int[] itemSprites;
	public static final int[] doorSprites;
	public static final int[] trapSprites;
	public static final int[] heroSprites;
	public static int[] scoreTable;
	public static int[] pathX;
	public static int[] pathY;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	public static int shakeX;
	public static int shakeY;
	public static boolean demoMode;
	public static boolean soundOn;
	public static boolean vibraOn;
	public static int messageTimer;
	public static int messageIndex;
	public static String messageText;
	public static String titleText;
	public static int titleTimer;
	public static boolean showTitle;
	public static int itemCount;
	public static byte[] itemCounts;
	public static byte[] itemMax;
	public static byte[] itemFlags;
	public static byte[] itemOrder;
	public static boolean inventoryOpen;
	public static boolean inventoryDirty;
	public static long lastTime;
	public static final int dialogTop;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static Graphics bufferGraphics;
	public static int guardValue;
	public static boolean bufferReady;
	static int bufferMode;
	public static boolean fadeActive;
	public static int frameGuard;
	public static int fadeStep;
	public static int fadeTarget;
	public static int fadeColor;
	public static int fadeSpeed;
	public static int transitionX;
	public static int transitionY;
	public static int transitionW;
	public static int transitionH;
	public static int[] clipRect;
	public static int statusFlags;
	public static int statLevel;
	public static int statScore;
	public static int statTime;
	public static int statItems;
	public static int statCount;
	public static int statCursor;
	public static int[] stats;
	public static int statTimer;
	static boolean statsShown;
	static int cinematicStep;
	static boolean cinematicActive;
	static int cinematicTimer;
	static int cinematicId;
	public static final int[] heroFramesWalk;
	public static final int[] heroFramesRun;
	public static final int[] heroFramesJump;
	public static int heroX;
	public static int heroY;
	public static int heroDir;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean keyAction;
	public static Actor focusEntity;
	static Actor player;
	static Actor targetEntity;
	public static boolean needsClear;
	public static boolean scriptRunning;
	public static boolean scriptWaiting;
	static int[] enabledFlags;
	static final int[] specialIds;
	public static byte[] collisionMap;
	boolean started;
	static boolean loadingShown;
	static boolean loadingDone;
	public static int loadingDots;
	public static boolean hintShown;
	public static String hintText;
	public static Image screenshot;
	public static int hintTimer;
	public static int hintId;
	public static boolean levelWon;
	public static boolean levelLost;
	public static boolean levelSkipped;
	public static int levelTimer;
	public static boolean levelPaused;
	public static int scrollOffset;
	public static final int doubleWidth;
	public static String[] menuLabels;
	public static int[] menuValues;
	static int[] choiceIndex;
	public static int[] choiceValues;
	public static int menuTop;
	public static int menuCount;
	static String[] textLines;
	public static Animator gameMap;
	public static long startTime;
	public static int elapsedSeconds;
	public static int bestTime;
	public static boolean timerRunning;
	public static int selectX;
	public static int selectY;
	public static int dragX;
	public static int dragY;
	public static boolean dragging;
	public static byte[][][] roomData;
	public static short[] roomOffsets;
	public static short[] roomSizes;
	public static int[][] roomLinks;
	public static boolean mapShown;
	public static boolean mapDirty;
	public static int mapZoom;
	public static boolean tutorialOn;
	static boolean musicEnabled;
	static boolean sfxEnabled;
	public static int lastSound;
	public static boolean soundPending;
	public static final int[] levelOrder;
	public static int maxEffects;
	public static Actor[] effects;
	public static int[] effectTimers;
	public static int effectCount;
	public static int shakeTimer;
	public static int shakePower;
	public static int flashTimer;
	public static boolean flashOn;
	public static int flashSpeed;
	public static int flashColor;
	public static boolean comboActive;
	public static int comboCount;
	public static boolean bossFight;
	public static boolean bossDead;
	public static SpriteFrames[] panels;
	public static SpriteFrames fadePanel;
	public static String bossName;
	public static int bossHealth;
	public static short[] bossPath;
	public static boolean dirty;
	public static boolean fullRepaint;
	public static int repaintX;
	public static int repaintY;
	public static long lastFrameTime;
	static int lastKey;
	public static MenuWidget menuWidget;
	public static int keyRepeat;
	public static int keyDelay;
	public static boolean exitRequested;
	public static boolean restartRequested;
	public static boolean saveRequested;
	public static boolean loadRequested;
	public static int idleTimer;
	public static int endGuard;

	static {
		byte[] scratch = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0};
		recordSize = 215;
		recordData = null;
		layerSprites = new SpriteFrames[8];
		slotValues = new int[3];
		slotCursor = 0;
		trackSlots = new byte[][]{new byte[0], {1, 4}, {4, 5}, {4, 5}, {4, 5}, {4, 5}, {4}};
		// Matches the 7 entries of trackSlots, trackRanges and resourcePaths.
		trackCount = 7;
		// -1 means no track has been played yet.
		lastTrack = -1;
		softKeyLoadSteps = new int[]{31, 32};
		pickupSprites = new int[]{115, 116, 117, 118, 151, 152, 153, 154, 155, 156};
		effectSprites = new int[]{84, 124, 50, 53, 46, 47};
		hudSprites = new int[]{114, 52};
		menuSprites = new int[]{45, 28};
		enemySprites = new int[]{38, 39, 40, 41, 42, 43, 44};
		itemSprites = new int[]{73, 50, 67, 68, 36, 55};
		doorSprites = new int[]{16, 17};
		int[] spareIds = {6, 7};
		trapSprites = new int[]{11, 12, 51, 56};
		heroSprites = new int[]{0};
		scoreTable = new int[15];
		pathY = new int[20];
		demoMode = false;
		// itemCounts, itemMax, itemFlags and itemOrder are parallel arrays indexed by the same
		// item number, 0 to 13.
		itemCounts = new byte[14];
		itemMax = new byte[14];
		itemFlags = new byte[14];
		itemOrder = new byte[14];
		lastTime = -1L;
		dialogTop = ScreenConstants.screenHeight - 100;
		bufferGraphics = null;
		guardValue = -86065491;
		bufferReady = false;
		fadeActive = false;
		frameGuard = -86065491;
		clipRect = new int[4];
		// statLevel to statCount are fixed index constants, not counters.
		statLevel = 1;
		statScore = 2;
		statTime = 3;
		statItems = 4;
		statCount = 5;
		stats = new int[statCount];
		statsShown = false;
		heroFramesWalk = new int[]{6, 8, 8, 10, 10, 6, 17, 16};
		heroFramesRun = new int[]{6, 7, 9, 13, 15, 6, 17, 16};
		heroFramesJump = new int[]{6, 8, 10, 10, 8, 6, 17, 16};
		keyDown = false;
		keyLeft = false;
		keyRight = false;
		keyFire = false;
		keyAction = false;
		focusEntity = null;
		needsClear = false;
		scriptRunning = false;
		scriptWaiting = false;
		enabledFlags = new int[73];
		specialIds = new int[]{16, 23, 26, 31, 46, 58, 55, 48, 22, 50, 38, 44, 26, 28, 36, 35, 37, 39, 40, 41, 43, 47, 51,
				53, 52, 60, 61, 66, 73, 76, 78, 20, 69, 68, 80, 65, 72, 64, 74, 201, 202, 79, 82, 83, 84, 75, 54, 6};
		loadingShown = false;
		loadingDone = false;
		loadingDots = 4;
		hintShown = false;
		screenshot = null;
		hintId = -1;
		levelWon = false;
		levelLost = false;
		levelSkipped = false;
		levelPaused = false;
		doubleWidth = ScreenConstants.screenWidth * 2;
		// menuLabels and menuValues are parallel arrays with 19 entries each.
		menuLabels = new String[19];
		menuValues = new int[19];
		choiceIndex = new int[2];
		choiceValues = new int[2];
		textLines = null;
		timerRunning = false;
		selectX = -1;
		selectY = -1;
		dragX = -1;
		dragY = -1;
		dragging = false;
		musicEnabled = true;
		sfxEnabled = true;
		lastSound = -1;
		soundPending = false;
		levelOrder = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
		maxEffects = 10;
		// effects and effectTimers are parallel arrays, both sized by maxEffects.
		effects = new Actor[maxEffects];
		effectTimers = new int[maxEffects];
		flashOn = false;
		flashSpeed = 10;
		comboActive = false;
		fadePanel = null;
		lastKey = -1;
		exitRequested = false;
		restartRequested = false;
		saveRequested = false;
		loadRequested = false;
		endGuard = -86065491;
		char[][] profileLabels = {"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(),
				"prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "aerUpd".toCharArray(),
				"aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(),
				"tmp".toCharArray(), "tmp2".toCharArray()};
	}

	/**
	 * Sets paused so that the next updateGame sends event 0 to state 1 with zeroed counters. The
	 * -1 values mean there is no previous or queued state.
	 */
	private static void resetState2() {
		currentState = 1;
		currentMode = -1;
		animTicks = -1;
		pendingFlag = false;
		paused = true;
		frameCounter = 0;
		elapsedTicks = 0;
	}

	/**
	 * The change is applied at the start of the next updateGame, not here. If this is called twice
	 * before then, only the last state is used.
	 */
	public static void queueState(int state) {
		animTicks = state;
		pendingFlag = true;
	}

	/**
	 * Event codes as sent in this class: 0 on entering a state, 1 once per frame, 2 to paint, and
	 * 3 just before leaving. A currentState with no case here receives nothing.
	 */
	private void dispatchState(int state) {
		switch (currentState) {
			case 1:
				onStateChange(state);
				break;
			case 2:
				onTitleScreen(state);
				break;
			case 3:
				handleLoadEvent(state);
				break;
			case 4:
				onGameUpdate(state);
				break;
			case 5:
				onIntroScreen(state);
				break;
			case 6:
				onMainMenu(state);
				break;
			case 7:
				onProgressEvent(state);
				break;
			case 8:
				onHomeEvent(state);
				break;
			case 9:
				onLevelSelectEvent(state);
				break;
			case 10:
				onOptionsEvent(state);
				break;
			case 11:
				handleMenuEvent(state);
				break;
			case 12:
				handleStartEvent(state);
				break;
			case 14:
				onShopEvent(state);
				break;
			case 16:
				onDialogEvent(state);
				break;
			case 17:
				onMainMenuEvent(state);
				break;
			case 20:
				onGameScreen(state);
				break;
			case 21:
				updateLoading(state);
				break;
			case 26:
				drawSplash(state);
				break;
			case 27:
				drawBanner(state);
				break;
			case 28:
				updatePause(state);
				break;
			case 30:
				updateMenu(state);
				break;
			case 31:
				updateCredits(state);
				break;
			case 32:
				updateStats(state);
				break;
			case 33:
				onPageEvent(state);
				break;
			case 34:
				onMenuEvent(state);
				break;
			default:
				break;
		}
	}

	/**
	 * Each frame runs in a fixed order. A queued change first sends event 3 to the outgoing state,
	 * then swaps states. The new state gets event 0 on the same frame, before any event 1.
	 * Reordering these blocks would let a state update before it has been entered.
	 */
	private void updateGame() throws Exception {
		if (pendingFlag) {
			dispatchState(3);
			pendingFlag = false;
			paused = true;
			// currentMode keeps the state that was just left. It stays -1 until the first switch.
			currentMode = currentState;
			currentState = animTicks;
			animTicks = -1;
		}
		if (paused) {
			paused = false;
			frameCounter = 0;
			elapsedTicks = 0;
			dispatchState(0);
		}
		// While soundOn is set, processInterrupt runs every frame and the update event is
		// withheld. Updates resume only on the frame that processInterrupt clears the flag, after
		// the resume call.
		if (soundOn) {
			processInterrupt();
			if (!soundOn) {
				MathUtil.resumeAfterPause();
				dispatchState(1);
			}
		} else {
			dispatchState(1);
		}
		frameCounter++;
		elapsedTicks += MathUtil.frameDelta;
	}

	public static final int[] emptyArray = null;
	public static final int[] dirKeys = new int[]{30, 1, 31, 32, 0};
	public static final int[] hintKeys = new int[]{52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
	public static final int[] levelMenuItems = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
	public static final int[] menuTableB = new int[]{24, 22, 21, 20, 23, 25, 57, 52, 6, 140, 0, 55};
	public static final int[] downKeys = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};

	private void updateIntro() throws Exception {
		// With soundOn set, repainting happens only when something marked the screen dirty or a
		// repaint was forced. dirty is held true across both release calls and is cleared only
		// after they return.
		if (soundOn) {
			if (dirty || MathUtil.forceRepaint) {
				dispatchState(2);
				dirty = true;
				releaseAll2();
				dirty = true;
				releaseAll3();
				dirty = false;
			}
		} else {
			dispatchState(2);
			drawOverlay();
		}
	}

	public static int pendingAction = -1;
	public static int pendingState = -1;
	public static boolean savedDirty = false;

	/**
	 * When Updatable.swapSoftKeys is set, the two commands trade sides so each one is drawn at the
	 * other position.
	 */
	private static void setSoftKeys(int left, int right, boolean dirtyFlag) {
		if (Updatable.swapSoftKeys) {
			pendingAction = right;
			pendingState = left;
		} else {
			pendingAction = left;
			pendingState = right;
		}
		savedDirty = dirtyFlag;
	}

	/**
	 * Nothing is drawn until load step 31 has filled panels[75]. The labels use frames of
	 * panels[2], which step 52 creates. A value of -1 draws no label. A value of -2 draws a white
	 * triangle instead, which needs a non-null player and is hidden in state 28 or while the
	 * player's actionState is 458752.
	 */
	private static void drawOverlay() {
		if (panels != null) {
			if (panels[75] != null) {
				dirty = false;
				if (pendingAction != -1) {
					if (pendingAction == -2) {
						if (player.actionState != 458752 && currentState != 28) {
							MathUtil.setColor(16777215);
							MathUtil.fillTriangle(2, 307, 12, 307, 7, 315);
						}
					} else if (pendingAction == 5) {
						panels[2].paintFrame(MathUtil.graphics, 52, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
					} else {
						panels[2].paintFrame(MathUtil.graphics, 48, ScreenConstants.screenWidth - ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
					}
				}
				if (pendingState != -1) {
					if (pendingState == -2) {
						if (player.actionState != 458752 && currentState != 28) {
							MathUtil.setColor(16777215);
							MathUtil.fillTriangle(ScreenConstants.screenWidth - 10 - 3, 306, ScreenConstants.screenWidth - 3,
									306, ScreenConstants.screenWidth - 5 - 3, 314);
						}
					} else {
						if (pendingState == -3) {
							if (currentState == 6) {
								panels[2].paintFrame(MathUtil.graphics, 51, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
							} else {
								panels[2].paintFrame(MathUtil.graphics, 50, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
							}
						} else if (pendingState == 5) {
							panels[2].paintFrame(MathUtil.graphics, 52, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
						} else {
							panels[2].paintFrame(MathUtil.graphics, 49, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
						}
					}
				}
			}
		}
	}

	private static void clearSelection() {
		pendingState = -1;
		pendingAction = -1;
		savedDirty = false;
	}

	static String[] resourcePaths;

	static {
		String[] paths = new String[7];
		paths[0] = "/11";
		paths[1] = "/12";

		paths[2] = "/13";
		paths[3] = "/14";
		paths[4] = "/15";
		paths[5] = "/16";
		final String lastPath = "/17"; {
			paths[6] = lastPath;
		}
		resourcePaths = paths;
	}

	static final int[] gridSizes = new int[]{2, 2, 2, 2, 2, 2, 2};

	// Restarts the loading sequence held in activeItemTable.
	private static void resetQueue() {
		hasBonus = false;
		hasSave = true;
		pageCode = 0;
		pageCount = activeItemTable.length;
		isFinished = false;
	}

	/**
	 * Fires once per finished queue, because hasSave is cleared here. It returns false while steps
	 * remain.
	 */
	private static boolean runPendingState() {
		if (hasSave && hasBonus) {
			queueState(queuedState);
			hasSave = false;
			queuedState = -1;
			return true;
		}
		return false;
	}

	// Performs one loading step; steps 140 and 141 are repeated each frame while isFinished stays set.
	private static void runLoadStep(int step) throws Exception {
		int index;
		switch (step) {
			case 0:
				MathUtil.closePack();
				break;
			case 1:
				MathUtil.openPack("/2");
				break;
			case 2:
				// currentTrack indexes resourcePaths, so it must be 0 to 6. The same index is used
				// for trackSlots and trackRanges, which also hold 7 entries.
				MathUtil.openPack(resourcePaths[currentTrack]);
				break;
			case 6:
				MathUtil.openPack("/7");
				break;
			case 7:
				MathUtil.openPack("/10");
				break;
			case 8:
				MathUtil.openPack("/9");
				break;
			case 9:
				MathUtil.openPack("/8");
				break;
			case 20:
				unloadUnused();
				loadPending();
				break;
			case 21:
				Animator.stop(0);
				Animator.stop(1);
				releaseAll();
				clearData();
				break;
			case 22:
				SpriteUpdater.flushAll();
				EntityUtil.clearEntityArrays();
				player = null;
				SpriteFrames.clearCache(1);
				SpriteFrames.clearCache(2);
				SpriteFrames.clearCache(3);
				// All three actor arrays are nulled entry by entry, so their lengths stay the same
				// for the next level.
				for (index = 0; index < Actor.remoteActors.length; index++) {
					Actor.remoteActors[index] = null;
				}
				for (index = 0; index < Actor.allActors.length; index++) {
					Actor.allActors[index] = null;
				}
				for (index = 0; index < Actor.pooledActors.length; index++) {
					Actor.pooledActors[index] = null;
				}
				break;
			case 23:
				needsClear = false;
				clearScripts();
				break;
			case 24:
				reset();
				break;
			case 25:
				break;
			case 30:
				MathUtil.loadPackData("/18", 0);
				break;
			case 31:
				panels[75] = createSpriteFlags(0, 7, false, false);
				SpriteFrames.allocCache(0, 30);
				panels[75].prepare(0);
				break;
			case 32:
				short[] frameData = (short[]) MathUtil.getPackObject(1);
				panels[75].setFrameData(frameData);
				break;
			case 33:
				MathUtil.openPack("/5");
				fadePanel = createSpriteFlags(0, 7, false, false);
				MathUtil.closePack();
				break;
			case 34:
				MathUtil.closePack();
				ResourceLoader.init(GloftIRO3.instance, MathUtil.display, MathUtil.viewWidth(), MathUtil.viewHeight());
				break;
			case 35:
				break;
			case 36:
				queuedState = 5;
				// Only the second value takes effect. The queue switches to state 3 once it
				// finishes.
				queuedState = 3;
				break;
			case 37:
				MathUtil.loadPackRange("/1", 0, 1);
				TileUtil.load();
				TileUtil.prepare();
				break;
			case 38:
				loadState();
				break;
			case 39:
				MathUtil.openIndexedPack("/0");
				// Entries 0 to 23 are refreshed from "/0" before "/3" is opened.
				for (index = 0; index < 24; index++) {
					updateSlotEntry(index);
				}
				MathUtil.openPack("/3");
				break;
			case 40:
				loadLevel(currentTrack);
				break;
			case 41:
				loadTiles();
				break;
			case 42:
				int offset = 0;
				int[] spawnParams = {-10, 0, 0, -1, 768, 0};
				Actor.spawn(501, spawnParams);
				// Both actors receive the same spawn parameters. Only the type-500 actor is kept
				// as focusEntity. spawnLocked is cleared after the level script has loaded.
				focusEntity = Actor.spawn(500, spawnParams);
				loadScript(levelBytes);
				Actor.spawnLocked = false;
				break;
			case 43:
				loadTrack();
				break;
			case 44:
				initSpecials();
				break;
			case 45:
				break;
			case 46:
				MathUtil.openIndexedPack("/0");
				MathUtil.openPack("/3");
				setAndProcess(0, 1);
				// Slot 0 is always turned on. Slots 1 to 5 are on only if they appear in
				// trackSlots for the current track. For example, track 1 lists {1, 4}, so slots 1
				// and 4 get 1 and slots 2, 3 and 5 get 0. Track 0 lists nothing, so slots 1 to 5
				// all get 0.
				for (index = 1; index <= 5; index++) {
					if (containsByte(index, trackSlots[currentTrack])) {
						setAndProcess(index, 1);
					} else {
						setAndProcess(index, 0);
					}
				}
				MathUtil.closePack();
				EntityUtil.resetAll();
				currentLevel = null;
				fadePanel = null;
				break;
			case 49:
				break;
			case 50:
				break;
			case 51:
				break;
			case 52:
				MathUtil.openPack("/7");
				panels[2] = createSpriteSimple(2, 3, false, false, false);
				panels[2].prepare(0);
				currentLevel = createSpriteSimple(1, 3, false, false, false);
				currentLevel.prepare(0);
				MathUtil.closePack();
				break;
			case 53:
				initLabels();
				break;
			case 54:
				byte[] data = MathUtil.readPackEntry(0);
				levelBytes = data;
				buildEnabledFlags();
				break;
			case 55:
				MathUtil.collectGarbage();
				break;
			case 56:
				Animator.setViewport(MathUtil.viewWidth(), MathUtil.viewHeight(), 20, 20);
				break;
			case 57:
				MathUtil.openIndexedPack("/0");
				MathUtil.openPack("/3");
				setAndProcess(0, 0);
				MathUtil.closePack();
				break;
			case 140:
				// The first call records the total count in barWidthUnits. After that, isFinished
				// follows hasPendingLoads, so this step repeats every frame until no requests
				// remain.
				if (!isFinished) {
					isFinished = true;
					barWidthUnits = countActiveSlots();
					new StringBuffer().append("[0/").append(barWidthUnits)
							.append("] - EXECUTE SPRITE REQUESTS");
				}
				isFinished = hasPendingLoads();
				break;
			case 141:
				// Same pattern as step 140, using the sound request count and hasPendingSounds.
				if (!isFinished) {
					isFinished = true;
					barWidthUnits = countActiveSounds();
					new StringBuffer().append("[0/").append(barWidthUnits)
							.append("] - EXECUTE SOUND REQUESTS");
				}
				isFinished = hasPendingSounds();
				break;
		}
	}

	/**
	 * A step that throws is reported and then counted as done, so the queue still moves on. While
	 * isFinished is set, the same step is rerun on the next call and stepTicks counts those
	 * reruns.
	 */
	private static void runNextStep() {
		try {
			runLoadStep(activeItemTable[pageCode]);
		} catch (Exception e1) {
			Exception caught = e1;
			e1.printStackTrace();
		}
		if (!hasBonus) {
			if (isFinished) {
				stepTicks++;
				return;
			}
			pageCode++;
			stepTicks = 0;
			// hasBonus marks that every entry of activeItemTable has run. runPendingState waits
			// for this before it applies queuedState.
			if (pageCode >= pageCount) {
				hasBonus = true;
			}
		}
	}

	private static SpriteFrames createSpriteSimple(int entryIndex, int paletteMask, boolean buildImages, boolean releaseRaw, boolean cached) {
		SpriteFrames sprite;
		sprite = createSpriteBase(entryIndex, paletteMask, buildImages, releaseRaw);
		return sprite;
	}

	private static SpriteFrames createSpriteFlags(int entryIndex, int paletteMask, boolean buildImages, boolean releaseRaw) {
		return createSpriteBase(entryIndex, paletteMask, buildImages, releaseRaw);
	}

	private static SpriteFrames createSpriteBase(int entryIndex, int paletteMask, boolean buildImages, boolean releaseRaw) {
		return createSprite(entryIndex, paletteMask, 0, 0, buildImages, releaseRaw, false, 0, -1);
	}

	// Loads a sprite and prepares each palette whose bit is set in paletteMask.
	private static SpriteFrames createSprite(int entryIndex, int paletteMask, int paletteOp, int paletteParam,
	                                         boolean buildImages, boolean releaseRaw, boolean cached, int imageFlags,
	                                         int imageExtra) {
		SpriteFrames sprite;
		(sprite = new SpriteFrames()).load(MathUtil.readPackEntry(entryIndex), 0);
		if (cached) {
			sprite.setCached(true);
		}
		// paletteMask must not be negative. For a negative mask the arithmetic shift never reaches
		// zero. A mask of 3 covers palettes 0 and 1, and a mask of 7 covers palettes 0, 1 and 2.
		for (int bit = 0; paletteMask >> bit != 0; bit++) {
			if ((paletteMask >> bit & 1) != 0) {
				// paletteOp 0 leaves the palette unchanged, 1 applies paletteParam, and 2 mirrors
				// it.
				if (paletteOp != 0) {
					if (paletteOp == 1) {
						sprite.applyPalette(bit, paletteParam);
					} else if (paletteOp == 2) {
						sprite.mirrorPalette(bit);
					}
				}
				if (buildImages) {
					sprite.buildImages(bit, imageFlags, imageExtra, -1);
				}
			}
		}
		// Raw data is dropped only after images were built from it. Without buildImages the raw
		// data is the only copy, so it is kept.
		if (buildImages && releaseRaw) {
			sprite.freeRawData();
		}
		return sprite;
	}

	private static void loadLevel(int levelIndex) throws Exception {
		byte[] bytesA = MathUtil.readPackEntry(0);
		byte[] bytesB = MathUtil.readPackEntry(1);
		// levelBytes must be set before buildEnabledFlags, which fills enabledFlags for
		// initSpecials.
		levelBytes = bytesA;
		buildEnabledFlags();
		loadScripts(bytesB);
		// Entry 0 of "/18" is loaded by step 30, so level data starts at entry 1 + levelIndex.
		MathUtil.loadPackData("/18", 1 + levelIndex);
		gameMap = null;
		Actor.activeCount = 0;
	}

	private static void loadTiles() throws Exception {
		Animator.loadLayer(0, MathUtil.readPackEntry(5), MathUtil.readPackEntry(6), null, layerSprites[1], true, 16, 0, 0);
		byte[] bytes;
		// The first two shorts of entry 5 are the column and row counts. Map size in pixels is
		// count × 20, so 40 columns give a width of 800.
		mapCols = MathUtil.readShort(bytes = MathUtil.readPackEntry(5), 0);
		mapRows = MathUtil.readShort(bytes, 2);
		mapWidth = mapCols * 20;
		mapHeight = mapRows * 20;
	}

	private static void initSpecials() throws Exception {
		SpriteFrames.allocCache(2, 70);
		// The loop bound matches the 73 entries of enabledFlags. Slots without a case use (1, 24).
		for (int slot = 0; slot < 73; slot++) {
			if (enabledFlags[slot] != 0) {
				switch (slot) {
					case 3:
						setSlotFlags(slot, 1, 8);
						break;
					case 4:
						setSlotFlags(slot, 1, 16);
						break;
					case 5:
						setSlotFlags(slot, 1, 24);
						break;
					case 12:
						setSlotFlags(slot, 1, 8);
						break;
					case 13:
						setSlotFlags(slot, 1, 8);
						break;
					case 24:
					case 25:
					case 26:
					case 30:
					case 31:
					case 42:
					case 44:
					case 45:
					case 48:
					case 51:
						setSlotFlags(slot, 1, 8);
						break;
					case 28:
						setSlotFlags(slot, 1, 24);
						break;
					case 39:
						setSlotFlags(slot, 7, 24);
						break;
					case 54:
						setSlotFlags(slot, 1, 48);
						break;
					default:
						setSlotFlags(slot, 1, 24);
						break;
				}
			}
		}
	}

	static int mapCols;
	static int mapRows;
	public static byte[] itemKindTable;
	public static int stepTicks;
	public static int pageCode;
}
