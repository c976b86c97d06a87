/*
 * Runs the game as a state machine over mostly static fields. tick2 calls updateGame, which
 * applies a state queued by queueState: event 3 goes to the old state, then event 0 to the new
 * one, then event 1 updates it. updateIntro then sends event 2 to paint, and hideNotify and
 * showNotify send 5 and 4. Loading runs as lists of step codes in activeItemTable, one step per
 * frame, with sprite panels and sound streams queued in slot tables. In a level, loadScript
 * creates the actors, updateScripts plays scripted scenes, and saveEntity and loadEntity serialize
 * actor state in one fixed field order.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Only started is an instance field; every other field is static, so the handlers that run on this
 * instance still read and write shared class state.
 */
public final class GameState extends MathUtil implements GameFlags, MenuLayout,
		HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable {
	/**
	 * State that was current before the last transition. updateGame copies currentState here on
	 * each switch, so an enter handler can test where it came from, for example currentMode == 4
	 * after the loading screen.
	 */
	public static int currentMode;
	/**
	 * Key that dispatchState switches on. Ids without a case, such as 13, 15 or 18, receive no
	 * events at all.
	 */
	public static int currentState;
	/**
	 * Next state requested through queueState, or -1 when no change is waiting.
	 */
	public static int animTicks;
	/**
	 * Set by queueState and consumed at the start of the next updateGame call, so a state change
	 * never happens in the middle of a handler.
	 */
	public static boolean pendingFlag;
	/**
	 * True while the current state still owes its enter event (0). updateGame clears it after
	 * resetting the frame counters and sending that event.
	 */
	public static boolean paused;
	/**
	 * Frames spent in the current state. It is reset on entry and counted after each update, so
	 * the first update sees 0.
	 */
	public static int frameCounter;
	/**
	 * Sum of MathUtil.frameDelta since the state was entered; the splash state compares it with
	 * 4000 and 8000.
	 */
	public static int elapsedTicks;

	/**
	 * Used here only as the tileTable column that loadTrack reads, where column 0 holds the sprite
	 * pack entry.
	 */
	public static int lives;
	/**
	 * Column of tileTable that holds the palette index passed to setPalette.
	 */
	public static int modeReady = 1;
	/**
	 * Column of tileTable that holds the pack entry read into itemKindTable.
	 */
	public static int modeRunning = 2;
	/**
	 * One row per level, indexed by currentTrack: sprite pack entry, palette index and item kind
	 * pack entry. Row 2, for example, means entry 10, palette 0 and item kinds from entry 14.
	 */
	static byte[][] tileTable = {{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14}, {15, 0, 18}, {15, 0, 18}};
	/** Buffer holding the serialized actor state. */
	public static byte[] audioBuffer;
	/** Current read or write offset within audioBuffer. */
	public static int bufferPos;
	/** Six-byte records holding an actor id and its state flags. */
	public static byte[] recordBuffer;
	/** Number of records written to recordBuffer. */
	public static int cursor;
	/** Menu item table in use. */
	public static int[] activeItemTable;
	/**
	 * State entered once a loading run finishes (runPendingState), or when handleMenuAction runs
	 * focus action 4. The loading path sets it back to -1 after using it.
	 */
	public static int queuedState;
	/**
	 * Length of activeItemTable. Steps run while pageCode is below it.
	 */
	public static int pageCount;
	/**
	 * Set by resetQueue and cleared by runPendingState. Together with hasBonus it means the step
	 * list has finished but the queued state has not been entered yet.
	 */
	public static boolean hasSave;
	/**
	 * Set by runNextStep when pageCode moves past the last step, marking the step list as done.
	 */
	public static boolean hasBonus;
	/**
	 * Set by steps 140 and 141 while slots or sounds still wait. runNextStep then repeats the same
	 * step next frame instead of moving on.
	 */
	public static boolean isFinished;
	/**
	 * Number of slots or sounds still flagged for loading when step 140 or 141 first runs.
	 */
	public static int barWidthUnits;
	/**
	 * Sprite made from entry 1 of /7. drawItemList uses its frames for the main menu rows and the
	 * item description box.
	 */
	public static SpriteFrames currentLevel;
	/**
	 * Raw placement records of the level from pack entry 0. buildEnabledFlags and loadScript both
	 * walk it with the same record layout.
	 */
	static byte[] levelBytes;
	/**
	 * Eight layer sprites. loadTrack fills index 1 with the level tiles, and releaseAll clears
	 * indexes 0 to 4.
	 */
	public static SpriteFrames[] layerSprites;
	/**
	 * Map size in pixels, set by loadTiles at 20 pixels per tile; 40 columns give 800.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/** Index of the current level, used as the row into tileTable and gridSizes. */
	public static int currentTrack;
	/**
	 * One entry per character, indexed by Actor.modeIndex: the highest level reached.
	 * updateResults caps it at 6, and saveState writes the three entries to bytes 8 to 10.
	 */
	public static int[] enemyIds;
	/**
	 * Number of extra characters unlocked. updateLevelSelect hides choiceIds entries above it, and
	 * it is saved in byte 11.
	 */
	public static int bonusCount;
	/**
	 * Per level, the sound slots from 1 to 5 that step 46 releases; the other slots in that range
	 * are opened.
	 */
	static byte[][] trackSlots;
	/** Per-slot load flags: bit 0 load, bit 1 unload, bit 2 keep, higher bits load options. */
	static byte[] slotFlags;
	/**
	 * Per panel slot, the bank mask to load or unload. loadSlot passes it as the palette mask of
	 * the new sprite, and 65535 in an unload request releases the whole panel.
	 */
	static short[] glyphWidths;
	/** Pending open and release flags per sound slot. */
	static byte[] soundFlags;
	/** Tracks above this index never interrupt music that is playing. */
	public static int bonusCount2;
	/** Index of the currently playing background music track. -1 indicates
	 *  none is scheduled. */
	public static int lastTrack;
	/** The platform's audio player instance. */
	public static Player bgmPlayer;
	/** Loaded audio streams, indexed by track number. */
	static ByteArrayInputStream[] soundStreams;
	/**
	 * Size of each loaded sound stream, taken from MathUtil.lastResourceSize, or -1 after a
	 * release or a failed read.
	 */
	public static int[] frameCounts;
	/**
	 * Text ids of the two characters offered by the character choice (state 7).
	 */
	public static final int[] choiceIds;
	/**
	 * Text ids of the pages shown by onPageEvent. onLoadingScreen also picks one at random as the
	 * loading tip.
	 */
	public static final int[] menuOrder;
	/**
	 * Main menu entries in display order; onMainMenu hides or rewrites some of them on entry.
	 */
	public static final int[] menuItems;
	/**
	 * Entries of the state 34 list; choosing 114 sets isSpecialItem.
	 */
	public static final int[] menuLabels;
	/**
	 * Entries of the state 8 list.
	 */
	public static final int[] levelMenu;
	/**
	 * Level choices of state 10, text ids 38 to 44. The chosen level is the id minus 38.
	 */
	public static final int[] optionsMenu;
	/**
	 * Entries of the in-level menu, state 17.
	 */
	public static final int[] urlMenu;
	/**
	 * Entries of the state 16 on/off list.
	 */
	public static final int[] pauseMenu;
	/**
	 * Entries of the state 14 settings list.
	 */
	public static final int[] shopMenu;
	/**
	 * Its single entry is copied into saveVersion.
	 */
	public static final int[] defaultSlots;
	/**
	 * Remembered cursor index per list, indexed by the slot argument that setPlaylist receives.
	 */
	public static int[] cursorSlots;
	/** Item list last passed to setPlaylist. */
	public static int[] itemIds;
	/** Working copy of the item list; hidden entries have the top bit set. */
	public static int[] itemCodes;
	/**
	 * Text id used as each row's prefix when drawItemList runs with itemIds null. Rows then read
	 * as that text followed by the row number.
	 */
	public static int countdown;
	/** Currently visible item index within the playlist. */
	public static int cursorIndex;
	/**
	 * Cursor index before the last navigation step, so drawItemList can repaint the row the cursor
	 * just left.
	 */
	public static int previousCursor;
	/** Scroll offset within the playlist for paged display. */
	public static int scrollOffset;
	/** Number of playlist entries in the current item playlist. */
	public static int entryCount;
	/** Maximum number of items shown in the selector at once. */
	public static int visibleRows;
	/**
	 * Action that handleMenuAction runs once: 1 calls resetFrame and queues the loading state 4, 2
	 * shows the prompt, 3 hides it, 4 enters queuedState. 0 does nothing.
	 */
	public static int focusIndex;
	/**
	 * Only value 1 has an effect, in onDialogEvent.
	 */
	public static int subSelection;
	/**
	 * Set when the cursor moves or the list is reset. drawItemList clears it after drawing.
	 */
	public static boolean needsRedraw;
	/**
	 * While set, updateGame sends keys to handleInput instead of the state handler, and
	 * updateIntro paints the message box instead of the state.
	 */
	public static boolean promptShown;
	/** Set when a prompt has been answered. */
	public static boolean actionPending;
	/**
	 * Kind of message on screen: 0 is plain text from showMessage or showText, 1 is a prompt from
	 * showPrompt.
	 */
	public static int frameCount2;
	/** Prompt that was answered and the chosen answer. */
	public static int actionCode;
	/**
	 * Unwrapped text of the current message or prompt.
	 */
	public static String statusText;
	/**
	 * Second text shown under statusText, or null when there is none.
	 */
	public static String messageDetail;
	/**
	 * Answer to the last prompt. handleInput stores 1 for a confirm key and 2 for the back key.
	 */
	public static int actionArg;
	/**
	 * Whether the current prompt accepts the back key (19).
	 */
	public static boolean active;
	/**
	 * SpriteFrames tick at the moment the message was shown.
	 */
	public static int frameCounter2;
	public static byte[] levelFlags;
	public static byte[] levelScores;
	public static byte[] levelTimes;
	public static byte[] levelStars;
	/**
	 * Gate for sound effects (indexes above 7) in applyStep. saveState writes it to byte 2.
	 */
	public static boolean effectsOn;
	/**
	 * Gate for music tracks 0 to 7 in applyStep. saveState does not write it.
	 */
	public static boolean musicOn;
	public static long lastTime;
	/**
	 * Height of the scrolling text area used by the blackout text in tick.
	 */
	public static final int listHeight;
	/**
	 * Scroll state shared by tick and updateLoading: backX is the pixel scroll, backY the 20-pixel
	 * row under it, backWidth the next row to fill and backHeight the next text line to draw.
	 */
	public static int backX;
	public static int backY;
	public static int backWidth;
	public static int backHeight;
	/**
	 * Graphics of the off-screen image that the scrolling text is drawn into; null when no
	 * scroller is active.
	 */
	public static Graphics screenGraphics;
	/**
	 * Text row that the blackout scroller currently draws. tick rewraps the text when hintCount
	 * differs from it.
	 */
	public static int bgColor;
	/**
	 * Set by script commands 7 and 8 through applyCommand. The level is then replaced by a black
	 * screen with scrolling text.
	 */
	public static boolean blackout;
	/**
	 * Frames ticked in levels. The level paint stays black until it passes 2.
	 */
	static int frameNum;
	/**
	 * Keeps the blackout scroll image drawn by drawFrame. When it is false, drawFrame resets the
	 * scroller state every frame.
	 */
	public static boolean paused2;
	/**
	 * Text row requested for the blackout scroller. updateCredits also shifts it by each sideways
	 * scroll step.
	 */
	public static int hintCount;
	/**
	 * Top-left corner of the view in map pixels. updateMovement keeps it inside the map.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Target camera x, read from moveState by updateMovement.
	 */
	public static int frameTicks;
	/**
	 * Target camera y, read from moveState by updateMovement.
	 */
	public static int flashColor;
	/**
	 * Last per-frame camera step on x. It is zeroed when the camera hits a map edge, and scripts
	 * also set it.
	 */
	public static int cursorX;
	public static int cursorY;
	/**
	 * Largest x step per frame for the easing modes, read from moveState.
	 */
	public static int lastDirection;
	public static int transitionH;
	/**
	 * Visible map rectangle after each camera update: left, top, right, bottom.
	 */
	public static int[] pageSizes;
	public static int idxX;
	public static int idxY;
	public static int idxDir;
	public static int idxStep;
	public static int idxFlag;
	/**
	 * Length of moveState, and also the fixed camera step per frame in modes 5 and 6.
	 */
	public static int speed;
	public static int statCursor;
	/**
	 * Queued camera request. setMoveState fills it; updateMovement consumes it and then resets it.
	 */
	public static int[] moveState;
	/**
	 * Frames left during which the y step limit is 12 instead of 20.
	 */
	public static int slowTicks;
	/**
	 * When set, the next updateMovement call clears it and returns at once.
	 */
	static boolean loading;
	/**
	 * Shake frames left. While it is above 0, updateMovement adds a vertical offset.
	 */
	static int lastSegment;
	/**
	 * Chooses a constant shake that flips sign with frameCounter parity, instead of the decaying
	 * one.
	 */
	static boolean restoreFlag;
	/**
	 * Shake size in pixels. The decaying offset is this amplitude times frames left divided by
	 * shakeInitial.
	 */
	static int shakeAmplitude;
	static int shakeInitial;
	/**
	 * Key sequence that checkTitleCode watches on the main menu.
	 */
	public static final int[] titleSeq;
	/**
	 * Key sequence watched in the in-level menu; completing it sets cheatFound.
	 */
	public static final int[] konamiSeq;
	/**
	 * Key sequence watched in the in-level menu; completing it queues state 32.
	 */
	public static final int[] secretSeq;
	/**
	 * Progress through each key sequence.
	 */
	public static int titleSeqPos;
	public static int konamiSeqPos;
	public static int secretSeqPos;
	/**
	 * Enables the FPS display in tick2 and the key 17 freeze toggle in tick.
	 */
	public static boolean cheatFound;
	/**
	 * Set by the title key sequence; onOptionsEvent then shows every level.
	 */
	public static boolean levelCompleted;
	/**
	 * While set, tick requests a reset and refreshes sprite flags every frame.
	 */
	public static boolean freezePlayer;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean lockedView;
	/**
	 * Actor of type 500 created with every level. saveEntity and loadEntity skip it, and the
	 * camera goes to it after a checkpoint restore.
	 */
	public static Actor focusEntity;
	/**
	 * The player actor; load step 22 clears it.
	 */
	static Actor player;
	/**
	 * Its spawnParams 1, 2 and 8 bound the camera in modes 5 and 6.
	 */
	static Actor mapData;
	/**
	 * Set when a new game starts from level 0. Dialogue is then skipped at once, and entering
	 * level 0 plays track 4.
	 */
	public static boolean needsClear;
	/**
	 * True once a game has been started. It is saved in byte 12, and it turns main menu item 84
	 * into 65.
	 */
	public static boolean firstVisit;
	/**
	 * Set before the version screen (state 21) that follows the end prompt. That screen then waits
	 * for a confirm key instead of the back key.
	 */
	public static boolean menuOpen2;
	/**
	 * Per panel slot below 73, 1 when the current level needs it. buildEnabledFlags fills it and
	 * initSpecials queues the flagged slots.
	 */
	static int[] enabledFlags;
	/**
	 * Placement codes that loadScript does not create and that buildEnabledFlags does not map to a
	 * slot.
	 */
	static final int[] excludedIds;
	public static byte[] collisionMap;
	/**
	 * Forces a full-screen clip on the first title paint; later paints redraw only the hint row.
	 */
	boolean started;
	/**
	 * Set when state 12 starts. The next main menu entry then puts the cursor on item 46.
	 */
	static boolean exitRequested;
	static boolean restoreFlag2;
	/**
	 * Rows in the overview list of state 9, so its cursor runs from 0 to 7 minus this value.
	 */
	public static int visibleItemCount;
	/**
	 * Set when the settings or state 34 list is opened from the in-level menu. Their back key then
	 * returns to state 17 instead of the main menu.
	 */
	public static boolean bossDefeated;
	/**
	 * Value of the URL-SUPPORT app property, or null when it is missing or "0".
	 */
	public static String serverUrl;
	/**
	 * Off-screen image, screenWidth wide and gridRowY tall, that holds the version scroller.
	 */
	public static Image backBuffer;
	/**
	 * First value of the wrapText result for the version text. The scroll position pageCode stops
	 * at its negative.
	 */
	public static int textWidth;
	public static int hintId;
	/**
	 * Set when the last level unlocks an extra character, so the end message shows text 87 once.
	 */
	public static boolean bonusUnlocked;
	/**
	 * Set while a dialogue (state 31) runs. The in-level menu back key then returns to 31.
	 */
	public static boolean confirming;
	/**
	 * When set, drawFrame draws the current dialogue line and tick advances it every levelTimer
	 * frames.
	 */
	public static boolean animating;
	/**
	 * Frames between automatic dialogue steps; 0 turns them off.
	 */
	public static int levelTimer;
	/**
	 * Set by script command 105. The dialogue then scrolls the registered actors sideways.
	 */
	public static boolean scrolling;
	/**
	 * Sideways shift that the scrolling dialogue has built up since the last wrap.
	 */
	public static int scrollAcc;
	/**
	 * Shift at which the scrolling dialogue moves all actors back: twice the screen width.
	 */
	public static final int maxScroll;
	/** Dialogue lines, their speaker types, first shown line and drawn length. */
	public static String[] labels;
	public static int[] labelTypes;
	static int[] cursorPos;
	public static int[] cursorOffset;
	/**
	 * Dialogue line shown now. The dialogue ends when it equals labelCount.
	 */
	public static int labelIndex;
	public static int labelCount;
	/**
	 * Speaker names, text ids 89 to 109, loaded on first use by setupMenu.
	 */
	static String[] speakerNames;
	/**
	 * Animator drawn with panel 8 frames. The dialogue banner, the key prompt and showMenuAt all
	 * share it.
	 */
	public static Animator gameMap;
	/**
	 * Play time of the level in milliseconds, shown by the results screen.
	 */
	public static long elapsedMillis;
	/**
	 * Retries shown on the results screen. setTarget also stores the success script id here.
	 */
	public static int retryCount;
	/**
	 * Attempts shown on the results screen. setTarget also stores the other script id here, and
	 * loadLevel(true) adds one per restore.
	 */
	public static int attemptCount;
	/**
	 * Set once every results line has been revealed. Until then, a confirm only speeds up the
	 * reveal.
	 */
	public static boolean statsDone;
	/**
	 * Key code the key prompt expects, 6 to 15, or -1 when none.
	 */
	public static int targetId;
	/**
	 * Animation played by the key prompt, or -1.
	 */
	public static int targetType;
	public static int dragX;
	public static int dragY;
	/**
	 * True while the key prompt is up; drawFrame draws it and tick checks the key.
	 */
	public static boolean menuOpen;
	/**
	 * Per script, one byte block per track copied from the level data. Each block ends with two
	 * bytes that store the offset of its first frame.
	 */
	public static byte[][][] scriptData;
	/**
	 * Id of each script, matched by findScriptIndex.
	 */
	public static short[] scriptIds;
	/**
	 * Per script: -1 idle, -2 finished, 0 or more is the number of ticks run.
	 */
	public static short[] scriptTimers;
	/**
	 * Read position inside each track block.
	 */
	public static int[][] scriptPositions;
	/**
	 * When set, no script runs and hasActiveScripts reports none.
	 */
	public static boolean scriptsStopped;
	/**
	 * Set by the skip key or a skipped dialogue. tick then runs the scripts to their end within
	 * one frame.
	 */
	public static boolean exitRequested2;
	/**
	 * Script to start when the running one ends: -1 for none, -2 when runScript blocked a pending
	 * one.
	 */
	public static int pendingScript;
	/**
	 * Set by requestReset while a script holds the player. tick then refreshes sprite flags
	 * instead of updating the frame, and hasActiveScripts clears it when no script runs.
	 */
	public static boolean hasProgress;
	/**
	 * Whether the running script can be skipped with key 19. It also stops the level clock in
	 * updateGame.
	 */
	static boolean hasSaved;
	/**
	 * When false, finishScript rewinds the finished script so it can run again.
	 */
	static boolean clearEvents;
	/**
	 * Index into keyCodes that script tracks of type 0 compare with the held key; 0 or less turns
	 * the check off.
	 */
	public static int stepIndex;
	public static boolean keyMatched;
	/**
	 * Key codes that stepIndex selects from.
	 */
	public static final int[] keyCodes;
	/**
	 * Capacity of sprites and actorOrder; registerActor ignores actors past it.
	 */
	public static int maxActors;
	public static Actor[] sprites;
	/**
	 * Track number each registered actor belongs to, parallel to sprites.
	 */
	public static int[] actorOrder;
	public static int actorCount;
	/**
	 * Target height of the bottom bar drawn by updateFade. Scripts set 50 while they run and 0
	 * when all finish; while it is above 0, drawHud draws nothing.
	 */
	public static int fadeTarget;
	/**
	 * Height of the black bars that close in from the top and bottom during a fade.
	 */
	public static int fadeOffset;
	/**
	 * Current height of the bottom bar, moved toward fadeTarget by 20 pixels a frame.
	 */
	public static int fadeCurrent;
	/**
	 * Set while the fade bars move; updateFade clears it when they are gone.
	 */
	public static boolean inputLocked;
	/**
	 * Fade step used when a script gives 0, or 0 or less for a fade out.
	 */
	public static int defaultFade;
	/**
	 * Pixels the fade bars move each frame; a negative value opens them.
	 */
	public static int fadeStep;
	/**
	 * Set when item 114 opens the page screen.
	 */
	public static boolean isSpecialItem;
	/**
	 * Written to byte 1 of the saved settings.
	 */
	public static int saveVersion;
	/**
	 * Set when the game is hidden in several states and when the in-level menu opens, and cleared
	 * on show. A system interrupt opens the in-level menu only while it is clear.
	 */
	public static boolean muted;
	/**
	 * Set when no valid save was found or progress was reset. The character choice then starts
	 * level 0 without asking.
	 */
	public static boolean bonusPending;
	/**
	 * Sprite panels by slot. Throughout this code, 75 draws text and 2 draws interface frames.
	 */
	public static SpriteFrames[] panels;
	/**
	 * Title image, created by load step 33 and drawn by states 3 and 5.
	 */
	public static SpriteFrames fadePanel;
	/**
	 * Text being shown now, wrapped by wrapText into textWidths.
	 */
	public static String currentText;
	/**
	 * Width of the message box in five-hundredths of the screen, read by drawDialog.
	 */
	public static int screenTimer;
	public static short[] textWidths;
	/**
	 * Set when the screen must be repainted; most paint events check it.
	 */
	public static boolean dirty;
	/**
	 * Turned into dirty at the next main menu paint.
	 */
	public static boolean dirtyRequest;
	/**
	 * Frames counted toward the FPS figure, plus the last figure and the time counting began.
	 */
	public static int fpsFrames;
	public static int fps;
	public static long fpsStartTime;
	/**
	 * Set to 8000 by hideNotify. While it is above 0, tick2 forces a repaint and counts it down by
	 * frameDelta.
	 */
	static int idleTimer;
	/**
	 * Playback thread created by the constructor; music requests go through PlaybackThread.
	 */
	public static PlaybackThread hud;
	/**
	 * Player health last read for the heart frame.
	 */
	public static int batteryLevel;
	/**
	 * Stamina last read for the gauge frame, never below 0.
	 */
	public static int signalLevel;
	/**
	 * Which HUD parts drawHud paints. resetRedrawFlags sets all four, and drawHud sets them back
	 * to true after drawing.
	 */
	public static boolean hudBatteryDirty;
	public static boolean hudSignalDirty;
	public static boolean hudSpecialDirty;
	public static boolean hudExtraDirty;
	/**
	 * Time left for the banner text, in frameDelta units.
	 */
	public static int bannerTimer;
	/**
	 * Horizontal position of the banner, or -86065491 when none is showing.
	 */
	public static int bannerX;

	static {
		byte[] scratch = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0};
		// Entity data in audioBuffer starts at offset 215; clearAudioBuffer, loadScript and
		// loadLevel use the same start.
		bufferPos = 215;
		recordBuffer = null;
		layerSprites = new SpriteFrames[8];
		enemyIds = new int[3];
		bonusCount = 0;
		// Row 0 is empty, so for level 0 step 46 opens every sound slot from 1 to 5.
		trackSlots = new byte[][]{new byte[0], {1, 4}, {4, 5}, {4, 5}, {4, 5}, {4, 5}, {4}};
		// Matches the 7 entries of trackSlots, tileTable and resourcePaths.
		bonusCount2 = 7;
		// No music track has been requested yet.
		lastTrack = -1;
		choiceIds = new int[]{31, 32};
		menuOrder = new int[]{115, 116, 117, 118, 151, 152, 153, 154, 155, 156};
		menuItems = new int[]{84, 124, 50, 53, 46, 47};
		menuLabels = new int[]{114, 52};
		levelMenu = new int[]{45, 28};
		optionsMenu = new int[]{38, 39, 40, 41, 42, 43, 44};
		urlMenu = new int[]{73, 50, 67, 68, 36, 55};
		pauseMenu = new int[]{16, 17};
		int[] spareIds = {6, 7};
		shopMenu = new int[]{11, 12, 51, 56};
		defaultSlots = new int[]{0};
		cursorSlots = new int[15];
		itemCodes = new int[20];
		needsRedraw = false;
		// levelFlags, levelScores, levelTimes and levelStars hold two entries per level, indexed
		// level * 2 + Actor.slot: 7 levels x 2 = 14 bytes each.
		levelFlags = new byte[14];
		levelScores = new byte[14];
		levelTimes = new byte[14];
		levelStars = new byte[14];
		lastTime = -1L;
		listHeight = ScreenConstants.screenHeight - 100;
		screenGraphics = null;
		bgColor = -86065491;
		blackout = false;
		paused2 = false;
		hintCount = -86065491;
		pageSizes = new int[4];
		// idxX to idxFlag are fixed indexes into moveState, not counters; speed is its length.
		idxY = 1;
		idxDir = 2;
		idxStep = 3;
		idxFlag = 4;
		speed = 5;
		moveState = new int[speed];
		loading = false;
		titleSeq = new int[]{6, 8, 8, 10, 10, 6, 17, 16};
		konamiSeq = new int[]{6, 7, 9, 13, 15, 6, 17, 16};
		secretSeq = new int[]{6, 8, 10, 10, 8, 6, 17, 16};
		levelCompleted = false;
		freezePlayer = false;
		keyRight = false;
		keyFire = false;
		lockedView = false;
		focusEntity = null;
		needsClear = false;
		firstVisit = false;
		menuOpen2 = false;
		// One flag per slot below 73, while panels and slotFlags hold 78 entries.
		enabledFlags = new int[73];
		excludedIds = new int[]{16, 23, 26, 31, 46, 58, 55, 48, 22, 50, 38, 44, 26, 28, 36, 35, 37, 39, 40, 41, 43, 47, 51,
				53, 52, 60, 61, 66, 73, 76, 78, 20, 69, 68, 80, 65, 72, 64, 74, 201, 202, 79, 82, 83, 84, 75, 54, 6};
		exitRequested = false;
		restoreFlag2 = false;
		visibleItemCount = 4;
		bossDefeated = false;
		backBuffer = null;
		hintId = -1;
		bonusUnlocked = false;
		confirming = false;
		animating = false;
		scrolling = false;
		maxScroll = ScreenConstants.screenWidth * 2;
		// labels and labelTypes are parallel arrays with 19 entries each.
		labels = new String[19];
		labelTypes = new int[19];
		cursorPos = new int[2];
		cursorOffset = new int[2];
		speakerNames = null;
		statsDone = false;
		targetId = -1;
		targetType = -1;
		dragX = -1;
		dragY = -1;
		menuOpen = false;
		hasSaved = true;
		clearEvents = true;
		stepIndex = -1;
		keyMatched = false;
		keyCodes = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
		maxActors = 10;
		// sprites and actorOrder are parallel arrays, both sized by maxActors.
		sprites = new Actor[maxActors];
		actorOrder = new int[maxActors];
		inputLocked = false;
		defaultFade = 10;
		isSpecialItem = false;
		fadePanel = null;
		idleTimer = -1;
		hudBatteryDirty = false;
		hudSignalDirty = false;
		hudSpecialDirty = false;
		hudExtraDirty = false;
		bannerX = -86065491;
		char[][] profileLabels = {"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(),
				"prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "aerUpd".toCharArray(),
				"aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(),
				"tmp".toCharArray(), "tmp2".toCharArray()};
	}

	/**
	 * Boots the machine in state 1 with paused set, so the first updateGame call sends event 0 to
	 * onStateChange.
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
	 * Only records the request; updateGame switches on its next call. A second call before then
	 * replaces the first request.
	 */
	public static void queueState(int state) {
		animTicks = state;
		pendingFlag = true;
	}

	/**
	 * Event codes: 0 enter, 1 update, 2 paint, 3 leave, 4 shown again, 5 hidden. Each case hands
	 * the same event to one state's handler.
	 */
	private void dispatchState(int state) {
		switch (currentState) {
			case 1:
				onStateChange(state);
				break;
			case 2:
				paintStage(state);
				break;
			case 3:
				handleLoadEvent(state);
				break;
			case 4:
				onLoadingScreen(state);
				break;
			case 5:
				onIntroScreen(state);
				break;
			case 6:
				onMainMenu(state);
				break;
			case 7:
				updateLevelSelect(state);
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
				updateGame(state);
				break;
			case 21:
				updateLoading(state);
				break;
			case 26:
				drawSplash(state);
				break;
			case 27:
				handleOptionsInput(state);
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
				updateResults(state);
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
	 * Runs one frame of logic. A queued state first sends its leave event to the old state, then
	 * becomes current with currentMode set to the old one. For example, after queueState(6) in
	 * state 5, this call runs onIntroScreen(3), then onMainMenu(0) and onMainMenu(1).
	 */
	private void updateGame() throws Exception {
		if (pendingFlag) {
			dispatchState(3);
			pendingFlag = false;
			paused = true;
			currentMode = currentState;
			currentState = animTicks;
			animTicks = -1;
		}
		// paused is set at boot and by every switch, so the enter event comes right after the
		// switch and before the first update.
		if (paused) {
			paused = false;
			frameCounter = 0;
			elapsedTicks = 0;
			dispatchState(0);
		}
		// While promptShown is set, handleInput runs every frame and the update event is
		// withheld. Updates resume only on the frame that handleInput clears the flag, after
		// the resume call.
		if (promptShown) {
			handleInput();
			if (!promptShown) {
				MathUtil.clearKeys();
				dispatchState(1);
			}
		} else {
			dispatchState(1);
		}
		frameCounter++;
		elapsedTicks += MathUtil.frameDelta;
	}

	public static final int[] noItemTable = null;
	public static final int[] dirKeys = new int[]{30, 1, 31, 32, 0};
	public static final int[] hintKeys = new int[]{52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
	public static final int[] levelMenuItems = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
	public static final int[] menuTableB = new int[]{24, 22, 21, 20, 23, 25, 57, 52, 6, 140, 0, 55};
	public static final int[] downKeys = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};

	private void updateIntro() throws Exception {
		// With promptShown set, repainting happens only when something marked the screen dirty or a
		// repaint was forced. dirty is held true across both release calls and is cleared only
		// after they return.
		if (promptShown) {
			if (dirty || MathUtil.forceRepaint) {
				dispatchState(2);
				dirty = true;
				drawDialog();
				dirty = true;
				leaveScreen();
				dirty = false;
			}
		} else {
			// Soft keys go last so they sit on top of whatever the state painted.
			dispatchState(2);
			drawOverlay();
		}
	}

	/**
	 * Left soft-key icon: -1 none, -2 white triangle, 5 frame 52, any other value frame 48.
	 */
	public static int pendingAction = -1;
	/**
	 * Right soft-key icon: -1 none, -2 triangle, -3 frame 51 on the main menu and 50 elsewhere, 5
	 * frame 52, any other value frame 49.
	 */
	public static int pendingState = -1;
	/**
	 * Third argument of the last setSoftKeys call, kept so leaveScreen can restore it.
	 */
	public static boolean savedDirty = false;

	/**
	 * When GameFlags.notPaused is set, the two commands trade sides so each one is drawn at the
	 * other position.
	 */
	private static void setSoftKeys(int left, int right, boolean dirtyFlag) {
		if (GameFlags.notPaused) {
			pendingAction = right;
			pendingState = left;
		} else {
			pendingAction = left;
			pendingState = right;
		}
		savedDirty = dirtyFlag;
	}

	/**
	 * Draws the soft-key icons from pendingAction and pendingState. Nothing is drawn until the
	 * boot steps have created panel 75, and each call clears dirty.
	 */
	private static void drawOverlay() {
		if (panels != null) {
			if (panels[75] != null) {
				dirty = false;
				if (pendingAction != -1) {
					if (pendingAction == -2) {
						// The triangles are hidden while the player's actionState is 458752, and
						// in state 28.
						if (player.actionState != 458752 && currentState != 28) {
							MathUtil.setColor(16777215);
							MathUtil.fillTriangle(2, 307, 12, 307, 7, 315);
						}
					} else if (pendingAction == 5) {
						panels[2].drawFrame(MathUtil.graphics, 52, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
					} else {
						panels[2].drawFrame(MathUtil.graphics, 48, ScreenConstants.screenWidth - ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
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
								panels[2].drawFrame(MathUtil.graphics, 51, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
							} else {
								panels[2].drawFrame(MathUtil.graphics, 50, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
							}
						} else if (pendingState == 5) {
							panels[2].drawFrame(MathUtil.graphics, 52, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
						} else {
							panels[2].drawFrame(MathUtil.graphics, 49, ScreenConstants.rightEdge, ScreenConstants.screenHeight - 2, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes both soft-key icons.
	 */
	private static void clearSelection() {
		pendingState = -1;
		pendingAction = -1;
		savedDirty = false;
	}

	/**
	 * Level pack paths indexed by currentTrack, opened by load step 2.
	 */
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

	/**
	 * Every entry is 2, so with this table the code that tests for 2 always runs, and the code
	 * that tests for any other value never does.
	 */
	static final int[] gridSizes = new int[]{2, 2, 2, 2, 2, 2, 2};

	// Restarts the loading sequence held in activeItemTable.
	private static void resetQueue() {
		hasBonus = false;
		hasSave = true;
		pageCode = 0;
		// activeItemTable must be set before this runs, since its length becomes pageCount.
		pageCount = activeItemTable.length;
		isFinished = false;
	}

	/**
	 * Enters queuedState once, after loading has finished. Returns whether it did so.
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
		// Codes without a case, such as 3 to 5, do nothing. The lists combine them: dirKeys builds
		// the text panel, hintKeys loads menus, settings and sounds, levelMenuItems loads a level,
		// downKeys tears a level down and loads the next one, and menuTableB tears a level down
		// and returns to the menus.
		switch (step) {
			case 0:
				MathUtil.closePack();
				break;
			case 1:
				MathUtil.openPack("/2");
				break;
			case 2:
				// currentTrack indexes resourcePaths, so it must be 0 to 6. The same index is used
				// for trackSlots and tileTable, which also hold 7 entries.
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
			// Marks every slot that is not kept for unloading, then applies all pending slot
			// changes at once, with no per-frame limit.
			case 20:
				unloadUnused();
				loadPending();
				break;
			// Stops both animators and drops the layer sprites and the item kind table.
			case 21:
				Animator.stop(0);
				Animator.stop(1);
				releaseAll();
				clearData();
				break;
			// Drops every actor list and the three sprite caches that the level used.
			case 22:
				SpriteUpdater.flushAll();
				EntityUtil.clearEntityArrays();
				player = null;
				SpriteFrames.clearCache(1);
				SpriteFrames.clearCache(2);
				SpriteFrames.clearCache(3);
				for (index = 0; index < Actor.remoteActors.length; index++) {
					Actor.remoteActors[index] = null;
				}
				for (index = 0; index < Actor.allActors.length; index++) {
					Actor.allActors[index] = null;
				}
				for (index = 0; index < Actor.layerTable.length; index++) {
					Actor.layerTable[index] = null;
				}
				break;
			// Drops all script data; needsClear is cleared here as well.
			case 23:
				needsClear = false;
				clearScripts();
				break;
			case 24:
				reset();
				break;
			case 25:
				break;
			// dirKeys runs 30, 1, 31, 32 and 0 to build the text panel 75: data from /18, the
			// sprite from entry 0 of /2, then its frame data from pack object 1.
			case 30:
				MathUtil.loadPackData("/18", 0);
				break;
			case 31:
				panels[75] = createSpriteFlags(0, 7, false, false);
				SpriteFrames.allocCache(0, 30);
				panels[75].useBuffer(0);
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
				ResourceLoader.init(GloftIRO3.app, MathUtil.display, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
				break;
			case 35:
				break;
			case 36:
				queuedState = 5;
				queuedState = 3;
				break;
			case 37:
				MathUtil.loadPackRange("/1", 0, 1);
				TileUtil.buildTileTables();
				TileUtil.buildHeightMap();
				break;
			case 38:
				loadState();
				break;
			// Queues all 24 sound slots for opening; step 141 later opens them one per frame.
			case 39:
				MathUtil.openIndexedPack("/0");
				for (index = 0; index < 24; index++) {
					requestSound(index);
				}
				MathUtil.openPack("/3");
				break;
			case 40:
				loadLevel(currentTrack);
				break;
			case 41:
				loadTiles();
				break;
			// Creates the two fixed actors 501 and 500, keeping 500 as focusEntity, then the
			// level's own actors. levelBytes must already hold the level, so step 40 or 54 comes
			// first.
			case 42:
				int offset = 0;
				int[] spawnParams = {-10, 0, 0, -1, 768, 0};
				Actor.createAt(501, spawnParams);
				focusEntity = Actor.createAt(500, spawnParams);
				loadScript(levelBytes);
				Actor.saveDirty = false;
				break;
			case 43:
				loadTrack();
				break;
			case 44:
				initSpecials();
				break;
			case 45:
				break;
			// Releases sound slot 0. Of slots 1 to 5, those listed in trackSlots for this level
			// are released and the rest opened, each at once. Menu sprites are then dropped.
			case 46:
				MathUtil.openIndexedPack("/0");
				MathUtil.openPack("/3");
				setAndProcess(0, 1);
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
			// Loads interface panel 2 and currentLevel from /7 into cache 0, which step 31
			// allocated.
			case 52:
				MathUtil.openPack("/7");
				panels[2] = createSpriteSimple(2, 3, false, false, false);
				panels[2].useBuffer(0);
				currentLevel = createSpriteSimple(1, 3, false, false, false);
				currentLevel.useBuffer(0);
				MathUtil.closePack();
				break;
			case 53:
				initLabels();
				break;
			// Reads the level placement data from the open level pack and maps it to slot flags;
			// step 44 (initSpecials) then queues those slots.
			case 54:
				byte[] data = MathUtil.readPackEntry(0);
				levelBytes = data;
				buildEnabledFlags();
				break;
			case 55:
				runGc();
				break;
			case 56:
				Animator.setViewport(MathUtil.getScreenWidth(), MathUtil.getScreenHeight(), 20, 20);
				break;
			// Opens sound slot 0 again after a level.
			case 57:
				MathUtil.openIndexedPack("/0");
				MathUtil.openPack("/3");
				setAndProcess(0, 0);
				MathUtil.closePack();
				break;
			// The first call counts the slots waiting to load. Each call then loads the next slot,
			// and isFinished stays set while more wait.
			case 140:
				if (!isFinished) {
					isFinished = true;
					barWidthUnits = countActiveSlots();
				}
				isFinished = hasPendingLoads();
				break;
			// Same pattern as step 140, for the sound slots.
			case 141:
				if (!isFinished) {
					isFinished = true;
					barWidthUnits = countActiveSounds();
				}
				isFinished = hasPendingSounds();
				break;
		}
	}

	/**
	 * Runs the current step. A thrown exception is printed, and loading goes on as if the step had
	 * succeeded.
	 */
	private static void runNextStep() {
		try {
			runLoadStep(activeItemTable[pageCode]);
		} catch (Exception e1) {
			Exception caught = e1;
			e1.printStackTrace();
		}
		if (!hasBonus) {
			// A step that leaves isFinished set is repeated next frame; stepTicks counts those
			// repeats.
			if (isFinished) {
				stepTicks++;
				return;
			}
			// Example: with pageCount 5, the fifth step finishes at pageCode 4, pageCode becomes
			// 5, and hasBonus is set.
			pageCode++;
			stepTicks = 0;
			if (pageCode >= pageCount) {
				hasBonus = true;
			}
		}
	}

	/**
	 * Forwards to createSpriteBase with no palette operation.
	 */
	private static SpriteFrames createSpriteSimple(int entryIndex, int paletteMask, boolean buildImages, boolean releaseRaw, boolean cached) {
		SpriteFrames sprite;
		sprite = createSpriteBase(entryIndex, paletteMask, buildImages, releaseRaw);
		return sprite;
	}

	private static SpriteFrames createSpriteFlags(int entryIndex, int paletteMask, boolean buildImages, boolean releaseRaw) {
		return createSpriteBase(entryIndex, paletteMask, buildImages, releaseRaw);
	}

	/**
	 * Common path of the simpler helpers: palette operation 0 and no image flags.
	 */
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
		// Visits every bit up to the highest set one. Mask 7 handles palettes 0, 1 and 2; mask 5
		// handles 0 and 2 and skips 1.
		for (int bit = 0; paletteMask >> bit != 0; bit++) {
			if ((paletteMask >> bit & 1) != 0) {
				// Operation 1 applies paletteParam to the palette, 2 mirrors it, and 0 leaves it
				// alone.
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
		// Raw data is freed only after images were built from it.
		if (buildImages && releaseRaw) {
			sprite.freeRawData();
		}
		return sprite;
	}

	/**
	 * Needs the level pack open, so load step 2 runs before step 40. Entry 0 holds the placements
	 * and entry 1 the scripts; /18 entry 1 + levelIndex is loaded after them, so level 3 reads
	 * entry 4.
	 */
	private static void loadLevel(int levelIndex) throws Exception {
		byte[] bytesA = MathUtil.readPackEntry(0);
		byte[] bytesB = MathUtil.readPackEntry(1);
		levelBytes = bytesA;
		buildEnabledFlags();
		loadScripts(bytesB);
		MathUtil.loadPackData("/18", 1 + levelIndex);
		gameMap = null;
		Actor.attackRange = 0;
	}

	/**
	 * Layer 0 is built from entries 5 and 6 of the open pack using tile sprite layer 1, so
	 * loadTrack (step 43) must run first.
	 */
	private static void loadTiles() throws Exception {
		Animator.loadLayer(0, MathUtil.readPackEntry(5), MathUtil.readPackEntry(6), null, layerSprites[1], true, 16, 0, 0);
		byte[] bytes;
		// Entry 5 starts with the column and row counts as shorts; 40 by 12 gives an 800 by 240
		// map.
		mapCols = MathUtil.readShort(bytes = MathUtil.readPackEntry(5), 0);
		mapRows = MathUtil.readShort(bytes, 2);
		mapWidth = mapCols * 20;
		mapHeight = mapRows * 20;
	}

	/**
	 * Queues every slot the level needs. The third argument holds load options: 8 builds images
	 * and 16 frees raw data after building, so 24 does both; 32 is passed on and lets getSlotMask
	 * count extended banks. Slot 39 asks for banks 0 to 2 (mask 7), every other slot for bank 0.
	 */
	private static void initSpecials() throws Exception {
		SpriteFrames.allocCache(2, 70);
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

	/** Game state helpers: actor state save and restore, asset slot and sound
	 *  stream management, music playback, item lists and title drawing. */

	/*#region Core Methods*/

	/** Releases the item kind table. */
	private static void clearData() {
		itemKindTable = null;
	}

	/**
	 * Reapplies the level palette to the tile sprite when it exists. replayCurrent and
	 * restartCurrent do the same without the null check.
	 */
	public static void playCurrent() {
		if (layerSprites[1] != null) {
			layerSprites[1].setPalette(tileTable[currentTrack][modeReady]);
		}
	}

	public static void replayCurrent() {
		layerSprites[1].setPalette(tileTable[currentTrack][modeReady]);
	}

	public static void restartCurrent() {
		layerSprites[1].setPalette(tileTable[currentTrack][modeReady]);
	}

	/** Loads panel 1 and the item kind table for the current level. */
	private static void loadTrack() throws Exception {
		// Example for level 2 with lives 0: sprite entry 10, palette 0, item kinds from entry 14.
		layerSprites[1] = createSpriteSimple(tileTable[currentTrack][lives], 7, false, false, false);
		layerSprites[1].setPalette(tileTable[currentTrack][modeReady]);
		// The tile sprite's frames go into cache 3, which has 50 entries.
		SpriteFrames.allocCache(3, 50);
		layerSprites[1].useBuffer(3);
		itemKindTable = MathUtil.readPackEntry(tileTable[currentTrack][modeRunning]);
		runGc();
	}

	/** Releases the panels and the screen graphics. */
	private static void releaseAll() {
		// Layers 0 to 4 are dropped; layers 5 to 7 are kept.
		layerSprites[1] = null;
		layerSprites[2] = null;
		layerSprites[3] = null;
		layerSprites[4] = null;
		layerSprites[0] = null;
		screenGraphics = null;
		Animator.clear(0, true);
		runGc();
	}

	private static void reset() {
		runGc();
	}
	/*#endregion*/

	/*#region Entity Save/Restore*/

	static void clearRecords() {
		// recordBuffer must already exist; loadScript allocates it.
		for (int i = 0; i < GameState.recordBuffer.length; i++) {
			GameState.recordBuffer[i] = 0;
		}
		GameState.cursor = 0;
	}

	/**
	 * Zeroes all entity data and rewinds bufferPos to 215, the first entity offset.
	 */
	static void clearAudioBuffer() {
		for (int i = 0; i < GameState.audioBuffer.length; i++) {
			GameState.audioBuffer[i] = 0;
		}
		GameState.bufferPos = 215;
	}

	/** Serializes an entity's runtime state into the save buffer. */
	public static void saveEntity(Actor actor) {
		// Skipped actors write nothing, so the reader must skip the same ones. loadEntity does not
		// test flag 2097152; loadLevel removes such actors from the list before restoring.
		if (actor.hasStateFlag(8192) || actor.hasStateFlag(2097152) || actor == focusEntity) {
			return;
		}
		// The class mask picks the fields. Bits are written in the order 2, 16, 4, 8, 64, 32, 128,
		// and loadEntity reads them in the same order.
		short flags = Drawable.classMasks[actor.actorType];
		if ((flags & 2) != 0) {
			// Positions are stored as 16-bit values.
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.posX);
			GameState.bufferPos += 2;
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.posY);
			GameState.bufferPos += 2;
		}
		if ((flags & 16) != 0) {
			MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.stateFlags);
			GameState.bufferPos += 4;
			MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.renderFlags);
			GameState.bufferPos += 4;
		}
		if ((flags & 4) != 0) {
			// Motion values keep only their bits above the lowest 8: 0x1280 saves as 0x12 and
			// comes back as 0x1200.
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.velocityX >> 8));
			GameState.bufferPos += 2;
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.velocityY >> 8));
			GameState.bufferPos += 2;
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.accelX >> 8));
			GameState.bufferPos += 2;
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.accelY >> 8));
			GameState.bufferPos += 2;
		}
		if ((flags & 8) != 0) {
			// The number of counters is not written, so the reader relies on actor.counters having
			// the same length.
			if (actor.counters != null) {
				for (int i = 0; i < actor.counters.length; i++) {
					MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.counters[i]);
					GameState.bufferPos += 4;
				}
			}
		}
		if ((flags & 64) != 0) {
			// Animation page, frame and pendingSeq: 8 bytes in all.
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.getFrameIndex());
			GameState.bufferPos += 2;
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.animator.frame);
			GameState.bufferPos += 2;
			MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.pendingSeq);
			GameState.bufferPos += 4;
		}
		if ((flags & 32) != 0) {
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.actionId);
			GameState.bufferPos += 2;
			MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.actionState);
			GameState.bufferPos += 2;
			// Both counters are cut to 16 bits before being written as 4-byte ints.
			MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, (short) actor.frameCounter);
			GameState.bufferPos += 4;
			MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, (short) actor.tickCounter);
			GameState.bufferPos += 4;
		}
		if ((flags & 128) != 0) {
			// One byte: 1 when the actor is dead, 0 otherwise.
			GameState.audioBuffer[GameState.bufferPos++] = (byte) (actor.isDead() ? 1 : 0);
		}
	}

	/** Returns the byte size of an entity's serialized form.
	 *  param type entity type; */
	private static int getEntitySize(int type) {
		// Must match what saveEntity writes for the same mask. The counter size comes from
		// TileUtil.getTileA(type, 16) and has to equal the actor's counters length. Example: mask
		// bits 2, 16 and 128 give 4 + 8 + 1 = 13 bytes.
		int size = 0;
		short flags = Drawable.classMasks[type];
		if ((flags & 2) != 0) {
			size += 4;
		}
		if ((flags & 16) != 0) {
			size += 8;
		}
		if ((flags & 32) != 0) {
			size += 12;
		}
		if ((flags & 4) != 0) {
			size += 8;
		}
		if ((flags & 8) != 0) {
			// A count of 0 or less adds nothing.
			if (TileUtil.getTileA(type, 16) > 0) {
				size += TileUtil.getTileA(type, 16) * 4;
			}
		}
		if ((flags & 64) != 0) {
			size += 8;
		}
		if ((flags & 128) != 0) {
			size += 1;
		}
		return size;
	}
	/*#endregion*/

	/** Restores an entity's runtime state from the save buffer. */
	private static void loadEntity(Actor actor) {
		// focusEntity is skipped here too, so no bytes are read for it.
		if (actor.hasStateFlag(8192) || actor == focusEntity) {
			return;
		}
		short flags = Drawable.classMasks[actor.actorType];
		// Each missing field falls back to the spawn data; position comes from spawnParams 1 and
		// 2.
		if ((flags & 2) != 0) {
			actor.setX(MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos));
			GameState.bufferPos += 2;
			actor.setY(MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos));
			GameState.bufferPos += 2;
		} else {
			actor.setX(actor.spawnParams[1]);
			actor.setY(actor.spawnParams[2]);
		}
		if ((flags & 16) != 0) {
			actor.stateFlags = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 4;
			actor.renderFlags = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 4;
		} else {
			// Without saved flags, the spawn flags from spawnParams 4 are used, but bits 0x8300 of
			// the current flags are kept.
			int k = actor.stateFlags & 0x8300;
			actor.stateFlags = actor.spawnParams[4];
			actor.stateFlags |= k;
			actor.renderFlags = actor.spawnParams[5];
		}
		if ((flags & 4) != 0) {
			// The saved high bits are shifted back up by 8.
			actor.velocityX = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
			GameState.bufferPos += 2;
			actor.velocityY = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
			GameState.bufferPos += 2;
			actor.accelX = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
			GameState.bufferPos += 2;
			actor.accelY = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
			GameState.bufferPos += 2;
		} else {
			actor.clearMotion();
		}
		if ((flags & 8) != 0) {
			if (actor.counters != null) {
				for (int i = 0; i < actor.counters.length; i++) {
					actor.counters[i] = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
					GameState.bufferPos += 4;
				}
			}
		}
		if ((flags & 64) != 0) {
			short logicPage = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 2;
			short renderPage = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 2;
			int renderFlags = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 4;
			// The saved sequence splits into its high 16 bits and low 16 bits for setAnim. The
			// marker -86065491 instead sets flag 4194304 and uses the plain animation id.
			int highBits = renderFlags & 0xffff0000;
			int spriteType = renderFlags & 0xffff;
			if (renderFlags != -86065491) {
				actor.pendingSeq = renderFlags;
				actor.clearStateFlag(4194304);
				actor.setAnim(logicPage, highBits, spriteType);
				actor.animator.setCurrentFrame(renderPage);
			} else {
				actor.pendingSeq = renderFlags;
				actor.addStateFlag(4194304);
				actor.setAnimId(logicPage);
				actor.animator.setCurrentFrame(renderPage);
			}
		} else {
			if (actor.animator != null) {
				actor.setAnimId(actor.spawnParams[3]);
			}
			actor.pendingSeq = -86065491;
		}
		// Actions are cleared first, so an actor without saved action data, or a dead one, starts
		// idle.
		actor.actionId = 0;
		actor.actionState = 0;
		actor.frameCounter = 0;
		actor.tickCounter = 0;
		// The four values are read even when flag 4096 leaves them unused, so bufferPos stays in
		// step with what the writer produced.
		if ((flags & 32) != 0) {
			short aId = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 2;
			short aState = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 2;
			int agv = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 4;
			int ahv = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
			GameState.bufferPos += 4;
			if (!actor.hasStateFlag(4096)) {
				actor.tryMoveTo(aId, aState);
				actor.frameCounter = agv;
				actor.tickCounter = ahv;
			}
		}
		// The dead byte comes last. A dead actor gets flag 4096 and skips the final update below.
		if ((flags & 128) != 0) {
			byte isDead = GameState.audioBuffer[GameState.bufferPos++];
			if (isDead != 0) {
				actor.addStateFlag(4096);
			}
		}
		if (!actor.hasStateFlag(4096)) {
			SpriteUpdater.performAction(actor, -2, 0, 0);
		}
	}

	/*#region Entity Records*/

	private static void appendRecord(byte[] data) {
		// Each record is 6 bytes at cursor × 6, so cursor 3 writes bytes 18 to 23. More records
		// than loadScript counted would run past the end of recordBuffer, and arraycopy would
		// throw.
		System.arraycopy(data, 0, GameState.recordBuffer, GameState.cursor++ * 6, 6);
	}

	/** Appends a record of the actor's id and state flags. */
	public static void writeRecord(Actor actor) {
		// Layout: a 2-byte id, then the flags as a 4-byte int.
		byte[] data = new byte[6];
		MathUtil.writeShort(data, 0, (short) actor.actorId);
		// The flags are cut to 16 bits and sign-extended, so higher flag bits are not kept.
		MathUtil.writeInt(data, 2, (short) actor.stateFlags);
		appendRecord(data);
	}

	/** Restores the actor's state flags from its record. */
	private static void readRecord(Actor actor) {
		byte[] buffer = new byte[6];
		// Matches only the first byte of each record. If none matches, buffer stays zero and the
		// flags become 0.
		for (int i = 0; i < GameState.recordBuffer.length; i += 6) {
			if (GameState.recordBuffer[i] == actor.actorId) {
				System.arraycopy(GameState.recordBuffer, i, buffer, 0, 6);
				break;
			}
		}
		actor.stateFlags = MathUtil.readInt(buffer, 2);
	}
	/*#endregion*/

	/*#region Helpers*/

	private static void initLabels() {
		// Panels 3 and 53, when loaded, get extra data from entries 0 to 5 of the open pack.
		if (panels[3] != null) {
			panels[3].setData(0, MathUtil.readPackEntry(0));
			panels[3].setData(1, MathUtil.readPackEntry(1));
			panels[3].setData(2, MathUtil.readPackEntry(2));
			panels[3].setData(3, MathUtil.readPackEntry(3));
		}
		if (panels[53] != null) {
			panels[53].setData(0, MathUtil.readPackEntry(4));
			panels[53].setData(1, MathUtil.readPackEntry(5));
		}
	}

	private static boolean containsByte(int value, byte[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the slots with bit 0 (load requested) over all 78 slots.
	 */
	private static int countActiveSlots() {
		int count = 0;
		for (int i = 0; i < 78; i++) {
			if ((GameState.slotFlags[i] & 1) != 0) {
				count++;
			}
		}
		return count;
	}
	/*#endregion*/
	/*#region Slot Management*/

	private static void allocateSlots() {
		// 78 entries, one per panel slot.
		GameState.slotFlags = new byte[78];
		GameState.glyphWidths = new short[78];
	}

	/** Processes queued slots; returns true while a slot is still pending. */
	private static boolean hasPendingLoads() {
		// Unloads and kept slots cost nothing, so the loop goes on past them, but it stops right
		// after one real load, giving at most one new sprite per frame. Example: with loads
		// pending on slots 3 and 7, the first call loads 3 and returns true, and the second loads
		// 7 and returns false.
		int slot = findNextSlot(0);
		boolean stop = slot == -1;
		while (!stop) {
			boolean loaded = loadSlot(slot);
			slot = findNextSlot(slot + 1);
			stop = !(loaded && slot != -1);
		}
		if (slot < 0) {
			return false;
		}
		return true;
	}

	/** Loads all queued asset slots into memory. */
	private static void loadPending() {
		// No per-frame limit: every pending slot is processed in one call.
		int slot = findNextSlot(0);
		while (slot != -1) {
			loadSlot(slot);
			slot = findNextSlot(slot + 1);
		}
	}

	/** Loads or unloads a single asset slot.
	 *  Returns true if the slot operation should continue. */
	private static boolean loadSlot(int slot) {
		boolean done = false;
		// Slot 2 is never changed here and always reports not done.
		if (slot == 2) {
			return false;
		}
		// Load request: any old panel is released first, so a reload always gives a fresh sprite.
		if ((GameState.slotFlags[slot] & 0b0000_0001) != 0) {
			if (panels[slot] != null) {
				panels[slot].release();
				panels[slot] = null;
			}
			if (panels[slot] == null) {
				boolean flag1 = (GameState.slotFlags[slot] & 0b0000_1000) != 0;
				boolean flag2 = (GameState.slotFlags[slot] & 0b0001_0000) != 0;
				boolean flag3 = (GameState.slotFlags[slot] & 0b0010_0000) != 0;
				// Slot 3 and protected slots never build images or use the other load options.
				if (slot == 3) {
					flag1 = false;
					flag2 = false;
					flag3 = false;
				}
				if (isSlotProtected(slot)) {
					flag1 = false;
					flag2 = false;
					flag3 = false;
				}
				panels[slot] = createSpriteSimple(slot, GameState.glyphWidths[slot], flag1, flag2, flag3);
				// Clears request bits 0 to 2 but keeps the option bits, which updateSlot compares
				// on later requests.
				GameState.slotFlags[slot] &= ~0b0000_0111;
				if (slot == 3) {
					SpriteFrames.allocCache(1, 200);
					panels[3].useBuffer(1);
				}
				if (isSlotProtected(slot)) {
					panels[slot].useBuffer(2);
				}
			}
		} else if ((GameState.slotFlags[slot] & 0b0000_0010) != 0) {
			// A full-mask unload releases the panel and clears all its flags. A partial one only
			// empties the banks that are both loaded and named in the mask, keeping the sprite.
			if ((GameState.glyphWidths[slot] & 0xffff) == 65535) {
				panels[slot].release();
				panels[slot] = null;
				GameState.slotFlags[slot] = 0;
			} else {
				int oldBanks = getSlotMask(slot);
				for (int bank = 0; bank < 16; bank++) {
					if ((oldBanks & GameState.glyphWidths[slot] & 1 << bank) != 0) {
						panels[slot].setBank(bank, -1);
					}
				}
				GameState.slotFlags[slot] &= ~0b0000_0010;
			}
			GameState.glyphWidths[slot] = 0;
			done = true;
		} else if ((GameState.slotFlags[slot] & 0b0000_0100) != 0) {
			done = true;
		}
		// Runs after every call: on levels of grid size 2, panel 12 gets palette entry 0 set to
		// 153.
		if (panels[12] != null) {
			if (gridSizes[currentTrack] == 2) {
				panels[12].setPaletteEntry(0, 153);
			}
		}
		return done;
	}
	/*#endregion*/

	/*#region Slot Memory*/

	private static void unloadUnused() {
		// Slots 73 to 77 are not visited. Slot 2 and slots with bit 2 or 0x40 set are kept; every
		// other slot gets an unload of all banks.
		for (int i = 0; i < 73; i++) {
			if (i == 2) {
				continue;
			}
			if ((GameState.slotFlags[i] & (0b0000_0100 | 0b0100_0000)) != 0) {
				continue;
			}
			updateSlot(i, 65535, 1, 0);
		}
	}
	/*#endregion*/

	/*#region Slot State*/

	private static void setSlotFlags(int slot, int banks, int loadFlags) {
		updateSlot(slot, banks, 0, loadFlags);
	}

	private static void updateSlot(int slot, int banks, int op, int loadFlags) {
		// A load (op 0) is dropped when the panel exists, already has every requested bank, and
		// already has every requested option bit.
		if (op == 0) {
			boolean banksChanged = ((~getSlotMask(slot)) & banks) != 0;
			boolean loadFlagsChanged = ((~(GameState.slotFlags[slot] & ~0b0000_0111)) & loadFlags) != 0;
			if (panels[slot] != null && !banksChanged && !loadFlagsChanged) {
				return;
			}
		} else if (op == 1) {
			// An unload (op 1) cancels a pending load, and does nothing more when no panel exists.
			if ((GameState.slotFlags[slot] & 0b0000_0001) != 0) {
				GameState.slotFlags[slot] = 0b0000_0000;
			}
			if (panels[slot] == null) {
				return;
			}
		}
		// The request bit is 1 << op: op 0 sets bit 0, op 1 bit 1. Example: setSlotFlags(39, 7,
		// 24) stores flags 25 and banks 7.
		GameState.slotFlags[slot] = (byte) ((1 << op) | loadFlags);
		GameState.glyphWidths[slot] = (short) banks;
	}

	/** Returns the first slot from fromSlot on with a pending load or unload,
	 *  or -1 if there is none. */
	private static int findNextSlot(int fromSlot) {
		// Bits 0 and 1 are the load and unload requests; the keep bit alone does not count as
		// pending.
		for (int i = fromSlot; i < 78; i++) {
			if ((GameState.slotFlags[i] & 0b0000_0011) != 0) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the bitmask of banks currently loaded for the given slot,
	 *  including extended banks when flag 0x20 is set. */
	private static int getSlotMask(int slot) {
		if (panels[slot] == null) {
			return 0;
		}
		int bitmask = 0;
		for (int i = 0; i < 16; i++) {
			if (panels[slot].isBankLoaded(i) || (GameState.slotFlags[slot] & 0x20) != 0
					&& panels[slot].isBankExtended(i)) {
				bitmask |= 1 << i;
			}
		}
		return bitmask;
	}

	/** Returns true if the slot is listed in ScreenConstants.pieceCounts. */
	private static boolean isSlotProtected(int slot) {
		for (int i = ScreenConstants.pieceCounts.length - 1; i >= 0; i--) {
			if (slot == ScreenConstants.pieceCounts[i]) {
				return true;
			}
		}
		return false;
	}
	/*#endregion*/

	/*#region Slot Links*/

	/** Applies the bank links recorded for the given slot; each entry holds
	 *  the bank in its top six bits and the value in the low ten bits. */
	private static void applySlotLinks(int slot) {
		if (SpriteFrames.links[slot] != null) {
			for (int i = 0; i < SpriteFrames.links[slot].length; i++) {
				SpriteFrames sprite = SpriteFrames.linkTargets[slot][i];
				short data = SpriteFrames.links[slot][i];
				if (sprite != null && data != -1) {
					// Example: 0x0C05 sets bank 3 to 5.
					sprite.setBank(data >> 10, data & 0x3ff);
				}
			}
		}
	}
	/*#endregion*/

	/*#region Music Management*/

	private static void allocateSounds() {
		// 24 sound slots; the stream table gets the same size.
		GameState.soundFlags = new byte[24];
		allocateStreams(24);
	}

	/** Processes queued sound slots; returns true while a slot is still pending. */
	private static boolean hasPendingSounds() {
		// Same shape as hasPendingLoads: each open costs a frame, while releases and already-open
		// slots let the loop go on.
		int slot = findNextSound(0);
		boolean stop = slot == -1;
		while (!stop) {
			boolean processed = processSound(slot);
			slot = findNextSound(slot + 1);
			stop = !(processed && slot != -1);
		}
		if (slot < 0) {
			return false;
		}
		return true;
	}

	/** Opens or releases the stream of one sound slot as requested. */
	private static boolean processSound(int slot) {
		boolean done = false;
		// Flags of 0 mean nothing to do.
		if (GameState.soundFlags[slot] == 0) {
			return true;
		}
		// Open (1) or keep (4): opens the stream if it is missing. Bit 0 is cleared even when the
		// read failed, so a failed stream is not retried, and the open counts as not done.
		if ((GameState.soundFlags[slot] & 0b0000_0101) != 0) {
			if (isStreamOpen(slot)) {
				return true;
			}
			try {
				openStream(slot);
				GameState.soundFlags[slot] &= ~0b0000_0001;
			} catch (Exception e) {
			}
		} else if ((GameState.soundFlags[slot] & 0b0000_1010) != 0) {
			// Release (2) or bit 8: the stream is dropped and the call counts as done. The flags
			// stay set, so later calls return true at once.
			if (!isStreamOpen(slot)) {
				return true;
			}
			try {
				releaseStream(slot);
			} catch (Exception e) {
			}
			done = true;
		}
		return done;
	}

	/**
	 * Asks for the slot to be opened unless it already is.
	 */
	private static void requestSound(int slot) {
		setSoundState(slot, 0);
	}

	/**
	 * Stores 1 << op: op 0 open (1), op 1 release (2), op 2 keep (4), op 3 release (8).
	 */
	private static void setSoundState(int slot, int op) {
		switch (op) {
			case 0: {
				if (isStreamOpen(slot)) {
					return;
				}
				break;
			}
			case 1: {
				// A release is ignored for an open slot marked keep. For a closed slot it cancels
				// any pending open instead of being stored.
				if (isStreamOpen(slot)) {
					if ((GameState.soundFlags[slot] & 0b0000_0100) == 4) {
						return;
					}
				}
				if (!isStreamOpen(slot)) {
					if ((GameState.soundFlags[slot] & 0b0000_0101) != 0) {
						GameState.soundFlags[slot] = 0;
					}
					return;
				}
				break;
			}
			case 3: {
				// Op 3 acts the same way but ignores the keep mark.
				if (!isStreamOpen(slot)) {
					if ((GameState.soundFlags[slot] & 0b0000_0101) != 0) {
						GameState.soundFlags[slot] = 0;
					}
					return;
				}
				break;
			}
		}
		GameState.soundFlags[slot] = (byte) (1 << op);
	}

	/**
	 * Requests and applies the change at once, without waiting for step 141.
	 */
	private static void setAndProcess(int slot, int op) {
		setSoundState(slot, op);
		processSound(slot);
	}

	private static int findNextSound(int fromSlot) {
		for (int i = fromSlot; i < 24; i++) {
			if (GameState.soundFlags[i] != 0) {
				return i;
			}
		}
		return -1;
	}

	private static int countActiveSounds() {
		int count = 0;
		for (int i = 0; i < 24; i++) {
			if ((GameState.soundFlags[i] & 1) != 0) {
				count++;
			}
		}
		return count;
	}
	/*#endregion*/

	/*#region Audio Streams*/

	private static void allocateStreams(int count) {
		// lastTrack is reset because no stream is loaded any more.
		GameState.lastTrack = -1;
		GameState.soundStreams = new ByteArrayInputStream[count];
		GameState.frameCounts = new int[count];
	}

	/**
	 * Drops the stream; -1 marks that no size is known.
	 */
	private static void releaseStream(int track) {
		GameState.soundStreams[track] = null;
		GameState.frameCounts[track] = -1;
	}

	/**
	 * Reads the entry with the track's number from whichever pack is open at that moment. On any
	 * exception the slot is left empty.
	 */
	private static void openStream(int track) {
		try {
			if (GameState.soundStreams[track] == null) {
				byte[] data = MathUtil.readPackEntry(track);
				GameState.frameCounts[track] = MathUtil.lastResourceSize;
				GameState.soundStreams[track] = new ByteArrayInputStream(data);
			}
		} catch (Exception e) {
			GameState.soundStreams[track] = null;
			GameState.frameCounts[track] = -1;
		}
	}

	/** Returns true when the audio stream for the given track is loaded. */
	private static boolean isStreamOpen(int track) {
		if (GameState.soundStreams[track] != null) {
			return true;
		}
		return false;
	}
	/*#endregion*/

	/*#region BGM Playback*/

	private static boolean canPlay(int track) {
		// Playback is always allowed when nothing is playing: no player, no track yet, or a player
		// that is not started.
		if (GameState.bgmPlayer == null) {
			return true;
		}
		if (GameState.lastTrack < 0) {
			return true;
		}
		if (!isPlayerStarted()) {
			return true;
		}
		// While a track plays, a request is refused for tracks above bonusCount2, for the same
		// track, and for a track with a higher priority number than the current one.
		if (track > GameState.bonusCount2 || track == GameState.lastTrack
				|| TrackInfo.priorities[track] > TrackInfo.priorities[GameState.lastTrack]) {
			return false;
		}
		return true;
	}

	private static void playIfAllowed(int track) {
		if (!canPlay(track)) {
			return;
		}
		// The index is handed to PlaybackThread, and lastTrack is updated only when playback is
		// allowed.
		PlaybackThread.setPendingIndex(track);
		GameState.lastTrack = track;
	}

	/** Stops the player unless the current track index is 8 or above. */
	private static void flushPending() {
		if (GameState.lastTrack >= 8) {
			return;
		}
		PlaybackThread.stopPlayer();
	}

	/**
	 * Maps a format code to the MIME type given to the platform player. Unknown codes give an
	 * empty string.
	 */
	public static String getMimeType(int type) {
		switch (type) {
			case 0: {
				return "audio/x-wav";
			}
			case 1: {
				return "audio/midi";
			}
			case 2: {
				return "audio/amr";
			}
			case 3: {
				return "audio/mpeg";
			}
		}
		return "";
	}

	/** Returns true when the BGM player is currently playing. */
	private static boolean isPlayerStarted() {
		if (GameState.bgmPlayer == null) {
			return false;
		}
		if (GameState.bgmPlayer.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
	/*#endregion*/

	/*#region Item Management*/

	/** Playlist setup for items */
	private static void setPlaylist(int slot, int[] items, int page) {
		// itemCodes holds 20 entries, and removeItem reads one entry past the list, so a list must
		// be shorter than 20. Each list shown here has at most 10.
		GameState.itemIds = items;
		GameState.entryCount = items.length;
		for (int i = 0; i < entryCount; i++) {
			GameState.itemCodes[i] = items[i];
		}
		// Cursor and scroll position come from the remembered slot.
		setWindow(slot, page);
	}

	private static void setWindow(int slot, int page) {
		GameState.scrollOffset = 0;
		GameState.visibleRows = page;
		// A negative slot starts at entry 0, and a stored index past the list end also falls back
		// to 0. The window scrolls so that the cursor is the last visible row. For example, page 5
		// with cursor 7 gives scrollOffset 3, showing rows 3 to 7.
		GameState.cursorIndex = slot < 0 ? 0 : GameState.cursorSlots[slot];
		if (GameState.cursorIndex > GameState.entryCount) {
			GameState.cursorIndex = 0;
		}
		if (GameState.cursorIndex > GameState.visibleRows - 1) {
			GameState.scrollOffset = GameState.cursorIndex - (GameState.visibleRows - 1);
		}
	}

	/** Hides an item in the playlist, compacting the list when it was used. */
	private static void removeItem(int item, boolean used) {
		// With used false the entry is only hidden and keeps its index, so callers can still map
		// indexes to items. Example with used true: {84, 124, 50} with item 124 becomes {84, 50}
		// and entryCount 2.
		boolean skip = false;
		for (int i = 0; i < entryCount; i++) {
			if (GameState.itemCodes[i] == item) {
				// Setting the top bit hides the entry from navigation. When used is true, every
				// entry from the match onward takes the value of the next one, so itemCodes needs
				// one element past entryCount.
				GameState.itemCodes[i] |= 0x80000000;
				if (used) {
					skip = true;
				}
			}
			if (skip) {
				GameState.itemCodes[i] = GameState.itemCodes[i + 1];
			}
		}
		if (skip) {
			GameState.entryCount--;
			if (GameState.cursorIndex >= GameState.entryCount) {
				GameState.cursorIndex = 0;
			}
			if (GameState.cursorIndex > GameState.visibleRows - 1) {
				GameState.scrollOffset = GameState.cursorIndex - (GameState.visibleRows - 1);
			}
		}
	}

	/** Iterates through the playlist and replaces an item code. */
	private static void replaceItem(int oldItem, int newItem) {
		// Only the first match is replaced. Replacing 46 with 1610612782 keeps text id 46 in the
		// low 28 bits and adds bits 0x40000000 and 0x20000000.
		for (int i = 0; i < entryCount; i++) {
			if (GameState.itemCodes[i] == oldItem) {
				GameState.itemCodes[i] = newItem;
				break;
			}
		}
	}

	/** Handles scrolling the visible list according to player input. */
	private static void handleNavigation() {
		// Keys 1 and 8 move up, 2 and 14 move down, each with sound 19.
		int key = MathUtil.getPressedKey();
		if (key == 1 || key == 8) {
			showInfo(19);
			GameState.previousCursor = GameState.cursorIndex;
			// Hidden entries are skipped, so at least one entry must be visible or this loop does
			// not end. Wrapping to the last entry scrolls to the final page. For example, 10
			// entries with visibleRows 4 gives scrollOffset 6.
			do {
				GameState.cursorIndex--;
				if (GameState.cursorIndex < GameState.scrollOffset) {
					GameState.scrollOffset--;
				}
				if (GameState.cursorIndex < 0) {
					GameState.cursorIndex = GameState.entryCount - 1;
					GameState.scrollOffset = 0 > GameState.entryCount - GameState.visibleRows ? 0 : GameState.entryCount - GameState.visibleRows;
				}
			} while ((GameState.itemCodes[GameState.cursorIndex] & 0x80000000) == 0x80000000);
			GameState.needsRedraw = true;
			// previousCursor holds the index before the move, so dirty is set only when moving up
			// from the first entry.
			if (GameState.previousCursor == 0) {
				GameState.dirty = true;
			}
		}
		if (key == 2 || key == 14) {
			showInfo(19);
			GameState.previousCursor = GameState.cursorIndex;
			// Moving down past the last entry wraps to 0 and resets the scroll; hidden entries are
			// skipped here too.
			do {
				GameState.cursorIndex++;
				if (GameState.cursorIndex > GameState.scrollOffset + GameState.visibleRows - 1) {
					GameState.scrollOffset++;
				}
				if (GameState.cursorIndex == GameState.entryCount) {
					GameState.cursorIndex = 0;
					GameState.scrollOffset = 0;
				}
			} while ((GameState.itemCodes[GameState.cursorIndex] & 0x80000000) == 0x80000000);
			GameState.needsRedraw = true;
		}
	}
	/*#endregion*/

	/*#region Reusable UI*/

	/** Runs the focused menu action when activated, then clears the focus. */
	private static boolean handleMenuAction(boolean activate) {
		// Most handlers call this once per update with true. It always clears focusIndex and
		// returns true.
		if (activate) {
			if (GameState.focusIndex == 4) {
				queueState(GameState.queuedState);
			} else if (GameState.focusIndex == 1) {
				resetFrame();
				queueState(4);
			} else if (GameState.focusIndex == 2) {
				GameState.promptShown = true;
				GameState.dirty = true;
			} else if (GameState.focusIndex == 3) {
				GameState.promptShown = false;
				GameState.dirty = true;
			}
		}
		GameState.focusIndex = 0;
		return true;
	}

	/*#endregion*/

	/*#region Screen*/

	/** Draws the upper-cased text for the given id as a title bar. */
	private static void drawTitle(int id) {
		// Same title bar as drawOverlay with a title: a 2-pixel line at y 15, frame 4, and the
		// text in upper case at x 80.
		panels[75].setPalette(0);
		String title = getText(id);
		String upper = title.toUpperCase();
		MathUtil.setColor(0x77d1ff);
		MathUtil.fillRect(0, 15, ScreenConstants.screenWidth, 2);
		panels[2].drawFrame(MathUtil.graphics, 4, 80, 15, 0);
		panels[75].drawString(MathUtil.graphics, upper, 80, 15, 3);
	}
	/*#endregion*/

	/**
	 * Draws at most min(entryCount, visibleRows) rows, 40 px apart and centred on centerY. With 3
	 * visible rows, listTop is centerY - 40 + offsetY and the rows sit at -40, 0 and +40. The
	 * arrows sit 38 px beyond the first and last rows.
	 */
	private static void drawItemList(int offsetY) {
		int visible = entryCount < visibleRows ? entryCount : visibleRows;
		int centerX = HudLayout.hudCenterX;
		// listTop centers the rows; for 5 rows it is centerY - 80 + offsetY.
		int listTop = ScreenConstants.centerY - (visible - 1) * 20 + offsetY;
		int y = listTop;
		int upperArrowY = listTop - 38;
		int lowerArrowY = ScreenConstants.centerY + (visible - 1) * 20 + offsetY + 38;
		if (currentState == 6 && dirty) {
			currentLevel.drawFrame(MathUtil.graphics, 11, ScreenConstants.screenWidth >> 1, ScreenConstants.screenHeight >> 1, 0);
		}
		int focusedCode = 0;

		for(int row = 0; row < visible; ++row) {
			int i;
			// The index wraps modulo entryCount, so a window starting at scrollOffset can run past
			// the end. If entryCount is 0, visible is 0 and the loop never reaches this modulo.
			if ((i = (scrollOffset + row) % entryCount) >= 0) {
				// The low 28 bits of an item code are its text id.
				String label = itemIds != null ? getText(itemCodes[i] & 268435455) : getText(countdown) + " " + (i + 1);
				// Items 11 and 12 show the effects and music settings, using text 16 or 17.
				if ((itemCodes[i] & 268435455) == 11) {
					label = label + ": " + (effectsOn ? getText(16) : getText(17));
				}

				if ((itemCodes[i] & 268435455) == 12) {
					label = label + ": " + (musicOn ? getText(16) : getText(17));
				}

				// Hidden entries are drawn with palette 2.
				if ((itemCodes[i] & -2147483648) == -2147483648) {
					panels[75].setPalette(2);
				} else {
					panels[75].setPalette(0);
				}

				// On the main menu the cursor row uses levelRows positions. Entries with bit
				// 0x40000000 show a frame with their text; the others show image frames picked by
				// row and cursor.
				if (row + scrollOffset == cursorIndex) {
					if (currentState == 6) {
						if ((itemCodes[i] & 1073741824) == 1073741824) {
							panels[2].drawFrame(MathUtil.graphics, 54, UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
							panels[75].drawString(MathUtil.graphics, label.toUpperCase(), UiLayout.levelRows[row][0], UiLayout.levelRows[row][1] - 0, 3);
						} else {
							panels[2].drawFrame(MathUtil.graphics, 1, UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
							currentLevel.drawFrame(MathUtil.graphics, (row << 1) + 1, UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
							currentLevel.drawFrame(MathUtil.graphics, 12 + (cursorIndex << 1) + 1, UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
						}

						focusedCode = itemCodes[i];
					} else {
						panels[2].drawFrame(MathUtil.graphics, 3, centerX, y, 0);
						panels[75].drawString(MathUtil.graphics, label.toUpperCase(), centerX, y, 3);
					}
				} else if (dirty || row + scrollOffset == previousCursor || (cursorIndex == scrollOffset + visible - 1 || cursorIndex == scrollOffset) && visible < entryCount) {
					if (currentState == 6) {
						if ((itemCodes[i] & 1073741824) == 1073741824) {
							panels[2].drawFrame(MathUtil.graphics, 53, UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
							panels[75].drawString(MathUtil.graphics, label.toUpperCase(), UiLayout.levelRows[row][0], UiLayout.levelRows[row][1] - 0, 3);
						} else {
							panels[2].drawFrame(MathUtil.graphics, 0, UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
							currentLevel.drawFrame(MathUtil.graphics, (row << 1), UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
							currentLevel.drawFrame(MathUtil.graphics, UiLayout.levelRows[row][2], UiLayout.levelRows[row][0], UiLayout.levelRows[row][1], 0);
						}
					} else {
						panels[2].drawFrame(MathUtil.graphics, 2, centerX, y, 0);
						panels[75].drawString(MathUtil.graphics, label.toUpperCase(), centerX, y, 3);
					}
				}

				panels[75].setPalette(0);
			}

			y += 40;
		}

		// State 6 also prints the focused entry's description, except for entries with bit
		// 0x40000000.
		if (currentState == 6 && (dirty || needsRedraw)) {
			currentLevel.drawFrame(MathUtil.graphics, 10, 162, 130, 0);
			panels[75].setPalette(0);
			if ((focusedCode & 1073741824) != 1073741824) {
				currentText = getText(focusedCode & 268435455);
				textWidths = panels[75].wrapText(currentText, 80, 0);
				panels[75].drawWrapped(MathUtil.graphics, currentText, textWidths, 170, 145, 0, -1, 3);
			}
		}

		// Outside state 6, scroll arrows appear only when more than 3 rows are shown.
		if (currentState != 6 && visible > 3) {
			panels[2].drawFrame(MathUtil.graphics, 6, 120, upperArrowY, 0);
			panels[2].drawFrame(MathUtil.graphics, 8, 120, lowerArrowY, 0);
		}

		needsRedraw = false;
	}

	/**
	 * Puts the cursor at the top and asks for a redraw.
	 */
	private static void resetScroll() {
		cursorIndex = 0;
		scrollOffset = 0;
		needsRedraw = true;
	}

	private static void showMessage(int code) {
		showMessageWithDetail(code, -1);
	}

	/**
	 * Shows a plain message. With a second code it adds a blank line and the second text, all
	 * wrapped to hudTopOffset - 12.
	 */
	private static void showMessageWithDetail(int code, int secondCode) {
		frameCount2 = 0;
		actionCode = code;
		statusText = getText(code);
		messageDetail = secondCode != -1 ? getText(secondCode) : null;
		currentText = panels[75].wrapText(secondCode == -1 ? statusText : statusText + "\n\n" + messageDetail, HudLayout.hudTopOffset - 12);
		panels[75].prepareText(currentText);
		frameCounter2 = SpriteFrames.currentTick();
		dirty = true;
	}

	/**
	 * Shows a message from ready-made text, with no action code.
	 */
	private static void showText(String text) {
		frameCount2 = 0;
		actionCode = -1;
		statusText = text;
		currentText = panels[75].wrapText(statusText, HudLayout.hudTopOffset - 12);
		panels[75].prepareText(currentText);
		frameCounter2 = SpriteFrames.currentTick();
		dirty = true;
	}

	/**
	 * Shows a prompt with frameCount2 1; the back key is accepted when active is true. The caller
	 * also sets focusIndex 2 so that handleMenuAction raises promptShown.
	 */
	private static void showPrompt(int code, int yes, boolean active) {
		frameCount2 = 1;
		GameState.active = active;
		actionCode = code;
		statusText = getText(code);
		if (actionCode == 67) {
			statusText = statusText + "?";
		}

		actionArg = yes;
		currentText = panels[75].wrapText(statusText, HudLayout.hudTopOffset - 12);
		panels[75].prepareText(currentText);
		frameCounter2 = SpriteFrames.currentTick();
		dirty = true;
	}

	/**
	 * Confirm keys (18, 5, 11) answer 1; the back key (19) answers 2, but only for prompts that
	 * accept it. Either one sets focusIndex 3, so the handleMenuAction call below closes the
	 * prompt. With no key pressed, nothing changes.
	 */
	private static void handleInput() {
		int key = MathUtil.getPressedKey();
		if (key == 18 || key == 5 || key == 11) {
			// Prompt 10 is answered without a sound.
			if (actionCode != 10) {
				showInfo(20);
			}

			actionArg = 1;
			focusIndex = 3;
			actionPending = true;
			dirty = true;
		}

		if (frameCount2 == 1 && active && key == 19) {
			actionPending = true;
			focusIndex = 3;
			dirty = true;
			actionArg = 0;
			actionArg = 2;
			showInfo(18);
		}

		handleMenuAction(true);
	}

	private static void drawDialog() {
		// The clip width scales the view by screenTimer / 500. For example, a 240-wide view with
		// 250 units gives a 120-px clip at x = 60. Both branches below reset the clip to the full
		// screen, so it stays in effect only when frameCount2 is neither 0 nor 1.
		int scaledWidth = MathUtil.getScreenWidth() * screenTimer / 500;
		MathUtil.setClip((MathUtil.getScreenWidth() - scaledWidth) >> 1, 0, scaledWidth, MathUtil.getScreenHeight());
		int centerY = HudLayout.hudCenterY;
		if (frameCount2 == 0) {
			MathUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
			// The message background is drawn unless a script runs; after the results screen it is
			// drawn anyway.
			if (!hasActiveScripts() || currentMode == 32) {
				drawOverlay(MathUtil.graphics, -1);
			}

			panels[75].drawString(MathUtil.graphics, currentText, (MathUtil.getScreenWidth() >> 1), centerY, 3);
		} else if (frameCount2 == 1) {
			MathUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
			// Prompt 10 appears over the title image without the menu background.
			if (actionCode != 10) {
				drawOverlay(MathUtil.graphics, -1);
			}

			int listHeight = ScreenConstants.screenHeight / 2;
			panels[75].drawString(MathUtil.graphics, currentText, MathUtil.getScreenWidth() >> 1, listHeight, 3);
		}

	}

	/**
	 * Swaps in the dialog's soft keys for one draw, then restores the screen's own: OK alone for
	 * messages, and OK with Back for prompts that accept it. In state 3 the screen's keys are
	 * kept.
	 */
	private static void leaveScreen() {
		int tmpMode = pendingAction;
		int tmpState = pendingState;
		boolean tmpDirty = savedDirty;
		if (currentState != 3) {
			if (frameCount2 == 1) {
				if (active) {
					setSoftKeys(0, 2, true);
				} else {
					setSoftKeys(0, -1, true);
				}
			} else {
				setSoftKeys(1, -1, true);
			}
		}

		drawOverlay();
		// When GameFlags.notPaused is set, the state and mode arguments are swapped.
		if (GameFlags.notPaused) {
			// This swap cancels setSoftKeys's own swap, so the saved values come back unchanged.
			setSoftKeys(tmpState, tmpMode, tmpDirty);
		} else {
			setSoftKeys(tmpMode, tmpState, tmpDirty);
		}

	}

	public static final String getText(int idx) {
		return MathUtil.getString(idx);
	}

	private static void runGc() {
		System.gc();
	}

	static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	private static void saveStateQuiet() {
		saveState();
	}

	/**
	 * Writes the 83-byte settings record: 0 valid marker 1, 1 saveVersion, 2 effectsOn, 4
	 * Animator.mode, 7 level, 8 to 10 enemyIds, 11 bonusCount, 12 firstVisit, 13 character, then
	 * four 14-byte tables from byte 27: scores, times, stars, flags. Exceptions are printed and
	 * the write is dropped.
	 */
	private static void saveState() {
		try {
			byte[] buf = new byte[83];
			buf[0] = 1;
			buf[1] = (byte)saveVersion;
			buf[2] = (byte)(effectsOn ? 1 : 0);
			buf[4] = (byte)Animator.mode;
			buf[8] = (byte)enemyIds[0];
			buf[9] = (byte)enemyIds[1];
			buf[10] = (byte)enemyIds[2];
			// Before any game the current character's entry is stored as 0. The stored value is
			// capped at 6.
			if (!firstVisit) {
				buf[8 + Actor.modeIndex] = 0;
			} else {
				buf[8 + Actor.modeIndex] = (byte)enemyIds[Actor.modeIndex];
			}

			if (buf[8 + Actor.modeIndex] > 6) {
				buf[8 + Actor.modeIndex] = 6;
			}

			// From the results screen the next level is stored: finishing level 3 saves 4, while
			// level 6 stays 6.
			if (currentState == 32) {
				buf[7] = (byte)(currentTrack + 1);
			} else {
				buf[7] = (byte)currentTrack;
			}

			if (buf[7] > 6) {
				buf[7] = 6;
			}

			buf[12] = (byte)(firstVisit ? 1 : 0);
			buf[13] = (byte)Actor.modeIndex;
			buf[11] = (byte)bonusCount;
			byte[] old = MathUtil.readRecord("IM3_COMMON");
			// Copies the old tables first, so only the current character's entries change below
			// and the other character's results survive.
			if (old != null && old.length >= 83 && old[0] == 1) {
				System.arraycopy(old, 27, buf, 27, 56);
			}
			for (int i = 0; i < 7; ++i) {
				buf[27 + i * 2 + Actor.modeIndex] = levelScores[i * 2 + Actor.modeIndex];
				buf[41 + i * 2 + Actor.modeIndex] = levelTimes[i * 2 + Actor.modeIndex];
				buf[55 + i * 2 + Actor.modeIndex] = levelStars[i * 2 + Actor.modeIndex];
				buf[69 + i * 2 + Actor.modeIndex] = levelFlags[i * 2 + Actor.modeIndex];
			}
			MathUtil.writeRecord("IM3_COMMON", buf);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads only the current character's table entries. Without a valid record it sets
	 * bonusPending and writes a fresh one.
	 */
	private static void loadState() {
		try {
			byte[] data = MathUtil.readRecord("IM3_COMMON");
			if (data != null && data.length >= 83 && data[0] == 1) {
				bonusPending = false;
				saveVersion = data[1];
				firstVisit = data[12] > 0;
				saveVersion = defaultSlots[0];
				enemyIds[0] = data[8];
				enemyIds[1] = data[9];
				enemyIds[2] = data[10];
				bonusCount = data[11];

				int i;
				for(i = 0; i < 7; ++i) {
					levelFlags[i * 2 + Actor.modeIndex] = data[69 + i * 2 + Actor.modeIndex];
				}

				for(i = 0; i < 7; ++i) {
					levelScores[i * 2 + Actor.modeIndex] = data[27 + i * 2 + Actor.modeIndex];
				}

				for(i = 0; i < 7; ++i) {
					levelTimes[i * 2 + Actor.modeIndex] = data[41 + i * 2 + Actor.modeIndex];
				}

				for(i = 0; i < 7; ++i) {
					levelStars[i * 2 + Actor.modeIndex] = data[55 + i * 2 + Actor.modeIndex];
				}

				// A mode value the animator rejects is ignored.
				try {
					Animator.setMode(data[4]);
				} catch (Exception ignored) {
				}
			} else {
				bonusPending = true;
				saveStateQuiet();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the saved level and restores the character from byte 13. Without a valid record it
	 * writes a fresh one and returns 0.
	 */
	private static int loadScreenId() {
		byte[] data = MathUtil.readRecord("IM3_COMMON");
		if (data != null && data.length >= 83 && data[0] == 1) {
			bonusPending = false;
			Actor.modeIndex = data[13];
			return data[7];
		} else {
			bonusPending = true;
			saveStateQuiet();
			return 0;
		}
	}

	/**
	 * Clears progress for both characters and writes it at once.
	 */
	private static void resetState() {
		firstVisit = false;
		bonusPending = true;
		enemyIds[0] = 0;
		enemyIds[1] = 0;
		enemyIds[2] = 0;

		for(int i = 0; i < 14; ++i) {
			levelFlags[i] = 0;
			levelScores[i] = 0;
			levelTimes[i] = 0;
			levelStars[i] = 0;
		}

		bonusCount = 0;
		saveState();
	}

	/**
	 * Stores the level checkpoint buffer as its own record.
	 */
	private static void saveRecords() {
		try {
			MathUtil.writeRecord("IM3_RECORD", Actor.saveBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void showLabel(int index, int visible, String text, int x, int y, int anchor) {
		panels[index].setPalette(visible);
		panels[index].drawString(MathUtil.graphics, text, x, y, anchor);
	}

	/**
	 * Draws a filled triangle from lines, each one pixel shorter at both ends than the last.
	 * colorIndex 0 points up, 1 down, 2 left, any other value right. Width 3 gives lines of 7, 5,
	 * 3 and 1 pixels.
	 */
	private static void drawStripe(int dir, int y, int width, int colorIndex) {
		if (colorIndex != 0 && colorIndex != 1) {
			int x1 = dir;
			int y1 = y - width;

			for(int y2 = y + width; y1 <= y2; --y2) {
				MathUtil.drawLine(x1, y1, x1, y2);
				++y1;
				x1 += colorIndex == 2 ? -1 : 1;
			}
		} else {
			int x1 = dir - width;
			int x2 = dir + width;

			for(int y1 = y; x1 <= x2; --x2) {
				MathUtil.drawLine(x1, y1, x2, y1);
				++x1;
				y1 += colorIndex == 0 ? -1 : 1;
			}
		}

	}

	/**
	 * Paints the menu background as two vertical gradients meeting in the middle, plus a title bar
	 * when title is not -1.
	 */
	private static void drawOverlay(Graphics g, int title) {
		MathUtil.graphics.setColor(16745);
		// While needsRedraw is set, the clip is left as it is.
		if (!needsRedraw) {
			MathUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
		}

		MathUtil.fillGradient(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight >> 1, 30624, 15716, 32);
		MathUtil.fillGradient(0, ScreenConstants.screenHeight >> 1, ScreenConstants.screenWidth, ScreenConstants.screenHeight >> 1, 15716, 30624, 32);
		if (title != -1) {
			panels[75].setPalette(0);
			String str = getText(title);
			str = str.toUpperCase();
			MathUtil.setColor(7852543);
			MathUtil.fillRect(0, 15, ScreenConstants.screenWidth, 2);
			panels[2].drawFrame(g, 4, 80, 15, 0);
			panels[75].drawString(g, str, 80, 15, 3);
		}

	}

	public static void showInfo(int index) {
		applyStep(index, false);
	}

	private static void applyStepChecked(int indexNoSound, boolean isPlaying) {
		applyStep(indexNoSound, isPlaying);
	}

	/**
	 * Indices 0-7 play only when music is on. All other indices play only when effects are on.
	 * Indices 0-7 never fall through to the sound branch with an effect.
	 */
	private static void applyStep(int indexNoSound, boolean isPlaying) {
		if (musicOn) {
			switch (indexNoSound) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					playIfAllowed(indexNoSound);
					return;
				default:
			}
		}

		if (effectsOn) {
			switch (indexNoSound) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					return;
				default:
					playIfAllowed(indexNoSound);
			}
		}

	}

	private static void resetFrame() {
		flushPending();
	}

	/**
	 * Paints a level frame in this order: world or black screen with the HUD, the blackout
	 * scroller, the dialogue line, fade bars, key prompt and banner.
	 */
	private static void drawFrame() {
		dirty = true;
		if (blackout) {
			setClip(0, 0, screenWidth, screenHeight);
			MathUtil.graphics.setColor(0);
			MathUtil.graphics.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			if (hasActiveScripts() && MathUtil.forceRepaint) {
				setClip(0, 0, screenWidth, screenHeight);
			} else if (currentState == 31) {
				setClip(0, 50, screenWidth, 280);
			}

			SpriteUpdater.updateAll();
			setClip(0, 0, screenWidth, screenHeight);
			drawHud(MathUtil.graphics);
		}

		if (paused2) {
			if (hasActiveScripts()) {
				drawScrolledImage(Animator.getImage(0), 0, 50, screenWidth, listHeight);
			}
		} else {
			paused2 = false;
			backX = 0;
			backY = 0;
			backWidth = 0;
			backHeight = 0;
			blackout = false;
			bgColor = -86065491;
		}

		if (animating) {
			// The label animation ends when labelIndex reaches labelCount. In states 17-19 it
			// also counts frameCounter and the offset down.
			if (labelIndex == labelCount) {
				animating = false;
			} else {
				if ((currentState == 17 || currentState == 18 || currentState == 19) && cursorOffset[0] > 0) {
					--frameCounter;
					cursorOffset[0]--;
				}

				drawLabel();
			}
		}

		updateFade();
		if (menuOpen) {
			updateMenuCursor();
		}

		if (bannerX != -86065491) {
			drawBanner();
		}

	}

	/**
	 * Level logic for one frame: blackout scroller, scripts, freeze toggle, sprite updates, forced
	 * script completion, automatic dialogue steps and the key prompt.
	 */
	private static void tick() {
		Actor.updateRewardSound();
		if (blackout) {
			if (screenGraphics == null) {
				screenGraphics = Animator.getGraphics(0);
			}

			// A new text row rewraps the text and clears the buffer.
			if (bgColor != hintCount) {
				currentText = getTableText(1, hintCount);
				textWidths = panels[75].wrapText(currentText, ScreenConstants.barY, listHeight);
				bgColor = hintCount;
				backX = 0;
				backY = 0;
				backWidth = 0;
				backHeight = 0;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, listHeight);
			}

			// The scroll moves 2 pixels a frame and wraps at listHeight. A new row is drawn when
			// the scroll enters the row that backWidth names; backX 40, for example, is row 2.
			backX += 2;
			if (backX >= listHeight) {
				backX = 0;
			}

			backY = backX / 20;
			if (backWidth == listHeight / 20) {
				backWidth = 0;
			}

			if (backY == backWidth) {
				drawScrollRow(75);
			}
		}

		++frameNum;
		if (hasActiveScripts()) {
			// On grid size 2 levels, the play counter is held at 0 while a script holds the
			// player.
			if (gridSizes[currentTrack] == 2 && hasProgress) {
				Actor.playCounter = 0;
			}

			updateScripts();
		}

		if (cheatFound && MathUtil.isKeyPressed(17)) {
			freezePlayer = !freezePlayer;
		}

		if (freezePlayer) {
			requestReset();
			SpriteUpdater.refreshFlags(1);
		}

		if (!hasProgress) {
			SpriteUpdater.updateFrame();
		} else {
			SpriteUpdater.refreshFlags(1);
		}

		if (exitRequested2) {
			// Runs every script to its end within this frame, one tick per pass.
			while(hasActiveScripts() && exitRequested2) {
				updateScripts();
			}

			exitRequested2 = false;
		}

		// The levelTimer check keeps the modulo from dividing by zero. Every levelTimer frames,
		// the label shown advances by a window of three lines.
		if (animating && levelTimer != 0 && frameCounter != 0 && frameCounter % levelTimer == 0) {
			// metrics[0] is the line count, then three values per line
			short[] metrics = panels[75].wrapText(labels[labelIndex], ScreenConstants.anchorX, -1);
			short itemCount = metrics[0];
			short step;
			// The step is taken from the last line of the current window, or from the final line
			// when fewer remain. With 7 lines and cursorPos 0, it is metrics[7].
			if (itemCount > cursorPos[0] + 3) {
				step = metrics[(cursorPos[0] + 3 - 1) * 3 + 1];
			} else {
				step = metrics[(itemCount - 1) * 3 + 1];
			}

			if (cursorPos[0] < itemCount - 3) {
				if (cursorOffset[0] >= step) {
					cursorPos[0] += 3;
					cursorOffset[0] = 0;
				} else {
					cursorOffset[0] = step;
				}
			} else if (cursorOffset[0] >= step) {
				++labelIndex;
				cursorPos[0] = 0;
				cursorOffset[0] = 0;
			} else {
				cursorOffset[0] = step;
			}
		}

		if (menuOpen) {
			checkTargetReached();
		}

	}

	/**
	 * Clears a 22-pixel band at backX, in the state 21 background color or black, then draws text
	 * line backHeight at row backY and advances both counters.
	 */
	private static void drawScrollRow(int slot) {
		if (screenGraphics != null) {
			screenGraphics.setColor(currentState != 21 ? 0 : 29596);
			screenGraphics.fillRect(0, backX, screenWidth, 22);
			panels[slot].setPalette(0);
			panels[slot].drawWrapped(screenGraphics, currentText, textWidths, screenWidth / 2, backY * 20 + 3, backHeight, 1, 17);
			++backHeight;
			++backWidth;
		}

	}

	/**
	 * Draws the buffer twice, offset by height, so it wraps around: with height 200 and backX 50
	 * the copies start at y - 50 and y + 150. The clip leaves out the top 20 pixels.
	 */
	private static void drawScrolledImage(Image img, int x, int y, int width, int height) {
		if (screenGraphics != null) {
			MathUtil.graphics.setClip(x, y + 20, width, height - 20);
			MathUtil.graphics.drawImage(img, x, y - backX, 20);
			MathUtil.graphics.drawImage(img, x, y + (height - backX), 20);
			MathUtil.graphics.setClip(0, 0, screenWidth, screenHeight);
		}

	}

	/**
	 * Builds a goal label from text 125 + textId. A '*' splits the text and the value goes in its
	 * place; with '@' and no '*', the last character is dropped. Ids 0, 5 and 16 show the value as
	 * minutes and seconds, and ids 9 and 14 add text 145.
	 */
	private static String getMenuLabel(int menuId, int entryIndex) {
		int textId = LayoutTable.rowData[menuId][entryIndex * 2];
		String label = getText(125 + textId);
		String result = label;
		int marker1 = label.indexOf(42);
		if (label.indexOf(64) != -1) {
			result = label.substring(0, label.length() - 1);
		}

		if (marker1 != -1) {
			result = label.substring(0, marker1);
		}

		if (LayoutTable.rowData[menuId][entryIndex * 2 + 1] > 0) {
			if (textId == 0 || textId == 5 || textId == 16) {
				result = result + formatTime(menuId, entryIndex);
			} else {
				result = result + " " + LayoutTable.rowData[menuId][entryIndex * 2 + 1];
			}
		}

		if (textId == 9 || textId == 14) {
			result = result + " " + getText(145);
		}

		if (marker1 != -1) {
			result = result + "" + label.substring(marker1 + 1);
		}

		return result;
	}

	/**
	 * The value in seconds as m:ss with a leading space: 125 gives " 2:05", 600 gives " 10:00".
	 */
	private static String formatTime(int menuId, int entryIndex) {
		int level = LayoutTable.rowData[menuId][entryIndex * 2 + 1] / 60;
		int left = LayoutTable.rowData[menuId][entryIndex * 2 + 1] % 60;
		String text;
		if (left < 10) {
			text = " " + level + ":" + "0" + left;
		} else {
			text = " " + level + ":" + left;
		}

		return text;
	}

	/**
	 * Category 0 reads levelTimes, 1 levelStars and 2 levelScores for the level and the current
	 * character; a stored 1 means achieved.
	 */
	private static boolean isSlotFlag(int slot, int category) {
		switch (category) {
			case 0:
				if (levelTimes[slot * 2 + Actor.modeIndex] == 1) {
					return true;
				}

				return false;
			case 1:
				if (levelStars[slot * 2 + Actor.modeIndex] == 1) {
					return true;
				}

				return false;
			case 2:
				if (levelScores[slot * 2 + Actor.modeIndex] == 1) {
					return true;
				}

				return false;
			default:
				return false;
		}
	}

	/**
	 * True when the category is achieved in all 7 levels.
	 */
	private static boolean isLevelDone(int levelId) {
		return countMatches(levelId) == 7;
	}

	private static int countMatches(int tileCode) {
		int count = 0;
		for (int i = 0; i < 7; i++) {
			if (isSlotFlag(i, tileCode)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Aims the camera so the point lands at x centerX and y 1.5 × centerY on screen; with centerY
	 * 160 that is y 240. Mode 3 jumps there.
	 */
	private static void queueMove(int x, int y) {
		setMoveState(x - ScreenConstants.centerX, y - ScreenConstants.centerY - (ScreenConstants.centerY >> 1), -1, 3, 2);
	}

	// Only replaces the queued move when the new step has at least the same priority
	public static void setMoveState(int x, int y, int dir, int step, int flag) {
		if (step >= moveState[idxStep]) {
			moveState[idxX] = x;
			moveState[idxY] = y;
			moveState[idxDir] = dir;
			moveState[idxStep] = step;
			moveState[idxFlag] = flag;
		}
	}

	/**
	 * Leaves the camera where it is with priority 0, so any request in the next frame replaces it.
	 */
	public static void resetMoveState() {
		moveState[idxX] = cameraX;
		moveState[idxY] = cameraY;
		moveState[idxDir] = 0;
		moveState[idxStep] = 0;
		moveState[idxFlag] = 0;
	}

	private static void updateMove() {
		updateMovement();
	}

	private static void skipNextUpdate() {
		loading = true;
	}

	// Moves the camera toward the queued target, keeps it inside the map and applies screen shake
	public static void updateMovement() {
		if (loading) {
			loading = false;
			return;
		}
		int rate = 20;
		int mode;
		frameTicks = moveState[idxX];
		flashColor = moveState[idxY];
		lastDirection = moveState[idxDir];
		// Modes 0, 1, 2, 5 and 6 ease toward the target: x by at most lastDirection, y by at most
		// 20 (12 while slowTicks lasts). Mode 1 then snaps x and mode 2 snaps y, while 5 and 6
		// scroll by speed instead. Modes 3 and 4 jump. Example: 50 pixels away with limit 20 moves
		// 20.
		switch (mode = moveState[idxStep]) {
		case 5:
		case 6:
		case 2:
		case 1:
		case 0:
			if (slowTicks > 0) {
				rate = 12;
				slowTicks--;
			}
			cursorX = clampSpeed(frameTicks - cameraX, lastDirection);
			cursorY = clampSpeed(flashColor - cameraY, rate);
			if (mode == 5) {
				cameraX += speed;
				if (cameraX < mapData.spawnParams[1]) {
					cameraX = mapData.spawnParams[1];
				} else if (cameraX + ScreenConstants.screenWidth > mapData.spawnParams[1] + mapData.spawnParams[8]) {
					cameraX = mapData.spawnParams[1] + mapData.spawnParams[8] - ScreenConstants.screenWidth;
				}
			} else {
				cameraX += cursorX;
			}
			if (mode == 6) {
				cameraY += speed;
				if (cameraY < mapData.spawnParams[2]) {
					cameraY = mapData.spawnParams[2];
				}
			} else {
				cameraY += cursorY;
			}
			if (mode == 1) {
				cameraX = frameTicks;
			} else if (mode == 2) {
				cameraY = flashColor;
			}
			break;
		case 4:
		case 3:
			cameraX = frameTicks;
			cameraY = flashColor;
			break;
		}
		int mapWidth = Animator.getLayerWidth(0);
		int mapHeight = Animator.getLayerHeight(0);
		// Keeps the view inside layer 0 and stops the step at an edge.
		if (cameraX < 0) {
			cameraX = 0;
			cursorX = 0;
		} else if (cameraX > mapWidth - ScreenConstants.innerWidth) {
			cameraX = mapWidth - ScreenConstants.innerWidth;
			cursorX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
			cursorY = 0;
		} else if (cameraY > mapHeight - ScreenConstants.innerHeight) {
			cameraY = mapHeight - ScreenConstants.innerHeight;
			cursorY = 0;
		}
		// Decaying shake: amplitude × frames left ÷ initial length, with the sign flipping on each
		// count. Amplitude 8 over 4 frames gives +8, -6, +4, -2. The constant kind does not count
		// lastSegment down here.
		if (lastSegment > 0) {
			if (restoreFlag) {
				int amplitude;
				if (frameCounter % 2 == 1) {
					amplitude = shakeAmplitude;
				} else {
					amplitude = -shakeAmplitude;
				}
				cameraY += amplitude;
			} else {
				int offset = (shakeInitial == 0) ? shakeAmplitude : (shakeAmplitude * lastSegment) / shakeInitial;
				if ((lastSegment & 1) != 0) {
					offset = -offset;
				}
				cameraY += offset;
				lastSegment--;
			}
		}
		pageSizes[0] = cameraX;
		pageSizes[1] = cameraY;
		pageSizes[2] = cameraX + ScreenConstants.innerWidth;
		pageSizes[3] = cameraY + ScreenConstants.innerHeight;
		// Only layer 0 follows the camera; layer 1 is skipped.
		for (int i = 0; i < 2; i++) {
			if (i != 1) {
				Animator.setView(i, cameraX, cameraY);
			}
		}
		resetMoveState();
	}

	/**
	 * Halves the step on levels whose grid size is not 2, then clamps it to ±limit.
	 */
	private static int clampSpeed(int value, int limit) {
		if (gridSizes[currentTrack] != 2) {
			value /= 2;
		}
		if (value > limit) {
			value = limit;
		} else if (value < -limit) {
			value = -limit;
		}
		return value;
	}

	/**
	 * The length is taken as its absolute value; horizontal chooses the constant kind.
	 */
	private static void startShake(int length, int amplitude, boolean horizontal) {
		restoreFlag = horizontal;
		lastSegment = Math.abs(length);
		shakeAmplitude = amplitude;
		shakeInitial = lastSegment;
	}

	/**
	 * Both sequences advance on matching keys, and any other key restarts that sequence, while no
	 * key (-1) keeps progress. In state 6 the second sequence always restarts; elsewhere,
	 * completing it queues state 32.
	 */
	private static boolean checkCheatCode() {
		int key;
		if ((key = getPressedKey()) == konamiSeq[konamiSeqPos]) {
			konamiSeqPos++;
			if (konamiSeqPos == konamiSeq.length) {
				konamiSeqPos = 0;
				cheatFound = true;
				return true;
			}
		} else if (key != -1) {
			konamiSeqPos = 0;
		}
		if (key == secretSeq[secretSeqPos] && currentState != 6) {
			secretSeqPos++;
			if (secretSeqPos == secretSeq.length) {
				secretSeqPos = 0;
				queueState(32);
				return true;
			}
		} else if (key != -1) {
			secretSeqPos = 0;
		}
		return false;
	}

	/**
	 * Completing the sequence unlocks every level choice and shows text 61.
	 */
	private static boolean checkTitleCode() {
		int key;
		if ((key = getPressedKey()) == titleSeq[titleSeqPos]) {
			titleSeqPos++;
			if (titleSeqPos == titleSeq.length) {
				titleSeqPos = 0;
				levelCompleted = true;
				focusIndex = 2;
				showText(getText(61));
				return true;
			}
		} else if (key != -1) {
			titleSeqPos = 0;
		}
		return false;
	}

	/**
	 * Walks levelBytes without creating anything. Codes 18 and 20 have a 2-byte id, a count byte
	 * and that many shorts; other codes add x and y shorts, so a code with 2 arguments takes 1 + 6
	 * + 1 + 4 = 12 bytes. Other codes map to a slot through Drawable.nextStates unless excluded.
	 */
	private static void buildEnabledFlags() {
		for (int j = 0; j < 73; j++) {
			enabledFlags[j] = 0;
		}
		int pos = 0;
		while (pos < levelBytes.length) {
			int code = readByte(levelBytes, pos) & 0xFF;
			pos++;
			if (code == 18 || code == 20) {
				pos += 2;
				int argCount = readByte(levelBytes, pos) & 0xFF;
				pos++;
				int argTotal = 1 + argCount;
				for (int k = 1; k < argTotal; k++) {
					pos += 2;
				}
			} else {
				pos += 2;
				pos += 2;
				pos += 2;
				int argCount = readByte(levelBytes, pos) & 0xFF;
				pos++;
				for (int argIndex = 3; argIndex < 3 + argCount; argIndex++) {
					pos += 2;
				}
				if (code < Drawable.nextStates.length && Drawable.nextStates[code] != -1 && !isExcludedId(code)) {
					enabledFlags[Drawable.nextStates[code]] = 1;
				}
			}
		}
		// Slots needed by every level are forced on. Slot 49 is used only on level 0, slot 54
		// never, 30 follows 31, and 67 copies 66.
		enabledFlags[13] = 1;
		enabledFlags[8] = 1;
		enabledFlags[16] = 1;
		enabledFlags[33] = 1;
		enabledFlags[28] = 1;
		enabledFlags[49] = (currentTrack == 0) ? 1 : 0;
		enabledFlags[30] |= enabledFlags[31];
		enabledFlags[23] = 1;
		enabledFlags[54] = 0;
		enabledFlags[67] = enabledFlags[66];
		enabledFlags[69] = 1;
		enabledFlags[70] = 1;
	}

	/**
	 * Same record walk as buildEnabledFlags, but it creates actors and sizes the save buffers.
	 */
	private static void loadScript(byte[] script) {
		int start = 0;
		int pos = 0;
		int audioSize = 215;
		int recordCount = 0;
		int trackIndex = 0;
		while (pos < script.length) {
			int code = readByte(script, pos) & 0x000000FF;
			pos++;
			int id = readShort(script, pos) & 0x0000FFFF;
			pos += 2;
			// Codes 18 and 20 go to EntityUtil, and each one gets a 6-byte record.
			if (code == 18 || code == 20) {
				int argc = readByte(script, pos) & 0x000000FF;
				pos++;
				int[] args = new int[1 + argc];
				args[0] = id;
				for (int j = 1; j < 1 + argc; j++) {
					args[j] = readShort(script, pos);
					pos += 2;
				}
				EntityUtil.createEntityWithData(code, args);
				recordCount++;
			} else {
				int x = readShort(script, pos);
				pos += 2;
				int y = readShort(script, pos);
				pos += 2;
				int argc = readByte(script, pos) & 0x000000FF;
				pos++;
				// Arrays have at least 6 entries, so spawnParams 3 to 5 exist even with fewer
				// arguments.
				int size = 3 + argc;
				if (size < 6) {
					size = 6;
				}
				int[] args = new int[size];
				args[0] = id;
				args[1] = x;
				args[2] = y;
				for (int j = 3; j < 3 + argc; j++) {
					args[j] = readShort(script, pos);
					pos += 2;
				}
				if (!isExcludedId(code)) {
					Actor actor = Actor.createAt(code, args);
					// Each created actor adds its serialized size to the 215 reserved bytes.
					audioSize += getEntitySize(code);
					// Code 17 actors are listed in Actor.idList in placement order.
					if (code == 17) {
						Actor.idList[trackIndex] = actor.actorId;
						trackIndex++;
					}
				}
			}
		}
		EntityUtil.removeEntityList(1);
		EntityUtil.selectTarget();
		EntityUtil.collectVisibleEntities();
		// Buffers are only created when absent. onMainMenu and updateResults drop them, so the
		// next level sizes them again.
		if (audioBuffer == null) {
			audioBuffer = new byte[audioSize];
		}
		if (recordBuffer == null) {
			recordBuffer = new byte[recordCount * 6];
		}
	}

	private static void finishLoad() {
		EntityUtil.clearEntityArrays();
	}

	private static boolean isExcludedId(int id) {
		for (int i = 0; i < excludedIds.length; i++) {
			if (id == excludedIds[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * State 1, boot: event 0 sets up panels and the slot and sound tables with effects and music
	 * off, and the first update moves on to state 2.
	 */
	private static void onStateChange(int state) {
		if (state == 0) {
			setEncoding("UTF-8");
			panels = new SpriteFrames[78];
			allocateSlots();
			allocateSounds();
			effectsOn = false;
			musicOn = false;
			muted = false;
			saveVersion = defaultSlots[0];
		}
		if (state == 1) {
			queueState(2);
		}
		if (state == 4) {
			muted = false;
		}
		if (state == 5) {
			muted = true;
		}
	}

	/**
	 * State 2, splash: shows two images and runs the dirKeys boot steps, then moves to state 4
	 * with hintKeys.
	 */
	private static void paintStage(int stage) {
		if (stage == 0) {
			openPack("/4");
			panels[0] = createSpriteFlags(0, 1, true, true);
			panels[1] = createSpriteFlags(1, 1, true, true);
			closePack();
			forceRepaint = true;
			dirty = true;
			activeItemTable = dirKeys;
			resetQueue();
		}
		if (stage == 1) {
			// Steps start only after 8000 ticks, then run one per frame.
			if (elapsedTicks > 8000 && frameCounter > 2) {
				if (hasSave && hasBonus) {
					dirty = true;
				} else {
					runNextStep();
				}
			}
			// Once the boot steps are done and the time has passed, the loading screen takes over
			// with the menu steps.
			if (hasSave && hasBonus && elapsedTicks >= 8000) {
				activeItemTable = hintKeys;
				queueState(4);
			}
		}
		if (stage == 2 && (dirty || forceRepaint)) {
			// The first image shows for 4000 ticks, then the second.
			if (elapsedTicks < 4000) {
				setColor(0);
				fillRect(0, 0, getScreenWidth(), getScreenHeight());
				panels[0].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
			} else {
				setColor(0);
				fillRect(0, 0, getScreenWidth(), getScreenHeight());
				panels[1].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
			}
		}
		if (stage == 4) {
			// When shown again, an unfinished step list restarts from its first step.
			if (!hasSave || !hasBonus) {
				pageCode = 0;
				resetQueue();
			}
			clearKeys();
		}
		if (stage == 5) {
			forceRepaint = true;
		}
		if (stage == 3) {
			panels[0] = null;
			panels[1] = null;
		}
	}

	// Tile type at the given map cell, 20 outside the map or for unknown tiles
	public static int getTileType(int x, int y) {
		// Cells outside the map and tile indices past itemKindTable both give 20. The tile index is
		// masked to 0..255.
		if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
			int tile;
			if ((tile = Animator.getTileAt(0, x, y) & 0xff) < itemKindTable.length) {
				return itemKindTable[tile];
			}
			return 20;
		}
		return 20;
	}

	/**
	 * State 4, loading screen: runs activeItemTable one step per frame behind a progress bar, then
	 * enters queuedState.
	 */
	private static void onLoadingScreen(int event) {
		if (event == 0) {
			setSoftKeys(-1, -1, false);
			dirty = true;
			resetQueue();
			setBusyState(1);
			resetFrame();
			// Before a level loads, slot 0's bank links are applied and currentLevel is dropped.
			if (activeItemTable == levelMenuItems) {
				applySlotLinks(0);
				currentLevel = null;
			}
			currentText = getText(menuOrder[random(0, menuOrder.length)]);
			textWidths = panels[75].wrapText(currentText, ScreenConstants.screenWidth - 35, 0);
			Actor.spawnEnabled = true;
		}
		if (event == 3) {
			setBusyState(-1);
			elapsedMillis = 0L;
		}
		if (event == 1) {
			if (!hasBonus) {
				runNextStep();
				// Menu lists move on by themselves once done; level lists wait for a confirm key.
				if (activeItemTable != levelMenuItems && activeItemTable != downKeys) {
					runPendingState();
				}
			} else {
				int key;
				if ((key = getPressedKey()) == 5 || key == 11) {
					runPendingState();
					showInfo(20);
				}
				dirty = true;
			}
		}
		if (event == 2) {
			setClip(0, 0, getScreenWidth(), getScreenHeight());
			int barOffset = 0;
			// pageCount must be nonzero here or the division throws. The bar advances through 21
			// frames starting at frame 14; 10 of 40 loaded draws frame 19.
			int progress = pageCode * 21 / pageCount;
			if (!hasBonus || activeItemTable != levelMenuItems && activeItemTable != downKeys) {
				if (dirty || forceRepaint) {
					drawOverlay(graphics, -1);
					if (activeItemTable == levelMenuItems || activeItemTable == downKeys) {
						panels[75].drawString(graphics, getText(LayoutTable.rowValues[currentTrack]).toUpperCase(), ScreenConstants.centerX, 20, 3);
						panels[75].drawWrapped(graphics, currentText, textWidths, ScreenConstants.centerX, ScreenConstants.centerY, 0, -1, 3);
					}
					dirty = false;
				}
				// Progress bar frame and background
				graphics.setColor(16777215);
				graphics.fillRect(17, ScreenConstants.screenHeight - 20, ScreenConstants.screenWidth - 34, 14);
				graphics.setColor(0);
				graphics.fillRect(18, ScreenConstants.screenHeight - 20 + 1, ScreenConstants.screenWidth - 36, 12);
				panels[2].drawFrame(graphics, 14 + progress, 120, ScreenConstants.screenHeight - 20 + 2, 0);
			}
			if (hasBonus && (activeItemTable == levelMenuItems || activeItemTable == downKeys)) {
				if (dirty || forceRepaint) {
					drawOverlay(graphics, -1);
					if (activeItemTable == levelMenuItems || activeItemTable == downKeys) {
						panels[75].drawString(graphics, getText(LayoutTable.rowValues[currentTrack]).toUpperCase(), ScreenConstants.centerX, 20, 3);
						panels[75].drawWrapped(graphics, currentText, textWidths, ScreenConstants.centerX, ScreenConstants.centerY, 0, -1, 3);
					}
					dirty = false;
				}
				if ((currentTimeMillis() & 0x200L) != 0L) {
					panels[75].drawString(graphics, getText(82), ScreenConstants.centerX, (178 + HudLayout.hudBottomY >> 1) + 25, 3);
				}
			}
		}
		if (event == 4) {
			forceRepaint = true;
		}
		if (event == 5) {
			forceRepaint = true;
		}
	}

	private void onIntroScreen(int event) {
		if (event == 0) {
			started = true;
			setSoftKeys(-1, -1, false);
			screenTimer = 0;
			applyStepChecked(0, false);
		}
		int key;
		if (event == 1 && ((key = getPressedKey()) == 5 || key == 11)) {
			showInfo(20);
			queueState(6);
		}
		if (event == 2) {
			if (!started && !forceRepaint) {
				setClip(0, ScreenConstants.hintY - 10 - 10, ScreenConstants.screenWidth, 20);
			} else {
				setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
				started = false;
			}
			fadePanel.setPalette(0);
			fadePanel.drawFrame(graphics, 0, ScreenConstants.screenWidth / 2, ScreenConstants.screenHeight / 2, 0);
			showLabel(75, 0, getText(26), getScreenWidth() >> 1, getScreenHeight() - 15, 3);
			if ((currentTimeMillis() & 0x200L) != 0L) {
				showLabel(75, 0, getText(20), (ScreenConstants.screenWidth >> 1), ScreenConstants.hintY - 10, 3);
			}
		}
		if (event == 3) {
			fadePanel = null;
		}
		if (event == 5) {
			resetFrame();
		}
	}

	private void onMainMenu(int event) {
		if (event == 0) {
			setPlaylist(0, menuItems, 6);
			setSoftKeys(0, -3, false);
			screenTimer = 0;
			dirty = true;
			recordBuffer = null;
			audioBuffer = null;
			if (currentMode == 4) {
				applyStepChecked(0, false);
			}
			if (ResourceLoader.hasContinue()) {
				replaceItem(46, 1610612782);
			} else {
				removeItem(46, true);
			}
			if (!ResourceLoader.hasExtra()) {
				removeItem(47, true);
			} else {
				replaceItem(47, 1610612783);
			}
			if (firstVisit) {
				replaceItem(84, 65);
			}
			restoreFlag2 = false;
			if (exitRequested) {
				cursorIndex = 0;
				while (cursorIndex < itemIds.length) {
					if (itemIds[cursorIndex] == 46) {
						cursorSlots[0] = cursorIndex;
						break;
					}
					cursorIndex++;
				}
				if (restoreFlag2) {
					cursorSlots[0] = --cursorIndex;
					restoreFlag2 = false;
				}
				exitRequested = false;
			}
		}
		if (event == 3) {
			cursorSlots[0] = cursorIndex;
		}
		if (event == 1) {
			checkTitleCode();
			if (actionPending) {
				actionPending = false;
				screenTimer = 0;
				if (actionCode == 21 && actionArg == 1) {
					try {
						Thread.sleep(800L);
					} catch (Exception ex) {
						Exception caught = ex;
						ex.printStackTrace();
					}
					requestExit();
					dirty = false;
					return;
				} else if (actionCode == 59 && actionArg == 1) {
					resetState();
					saveState();
					if (needsClear) {
						focusIndex = 1;
						queuedState = 20;
						activeItemTable = levelMenuItems;
						currentTrack = 0;
						needsClear = true;
						cursorSlots[1] = 0;
						return;
					} else {
						queueState(7);
						currentTrack = 0;
						cursorSlots[1] = 0;
						return;
					}
				}
			} else {
				handleNavigation();
				int key;
				if ((key = getPressedKey()) == 18 || key == 5 || key == 11) {
					if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 84) {
						resetFrame();
						if (firstVisit) {
							needsClear = true;
							focusIndex = 2;
							showPrompt(59, 0, false);
						} else {
							focusIndex = 1;
							queuedState = 20;
							activeItemTable = levelMenuItems;
							currentTrack = 0;
							needsClear = true;
							bonusPending = false;
							cursorSlots[1] = 0;
							firstVisit = true;
							saveState();
						}
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 65) {
						resetFrame();
						focusIndex = 1;
						queuedState = 20;
						activeItemTable = levelMenuItems;
						currentTrack = loadScreenId();
						cursorSlots[1] = 0;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 45) {
						resetFrame();
						needsClear = false;
						focusIndex = 1;
						queuedState = 20;
						activeItemTable = levelMenuItems;
						currentTrack = 0;
						cursorSlots[1] = 0;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 124) {
						focusIndex = 4;
						queuedState = 8;
						currentTrack = -1;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 46) {
						resetFrame();
						focusIndex = 4;
						queuedState = 12;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 47) {
						resetFrame();
						ResourceLoader.prepareExtra();
						ResourceLoader.showExtra(graphics);
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 50) {
						focusIndex = 4;
						queuedState = 14;
						cursorSlots[8] = 0;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 51) {
						focusIndex = 4;
						queuedState = 34;
						cursorSlots[5] = 0;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 53) {
						focusIndex = 4;
						queuedState = 21;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 37) {
						focusIndex = 4;
						queuedState = 10;
						currentTrack = -1;
					} else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 55) {
						focusIndex = 2;
						showPrompt(21, 0, true);
					}
					if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 84 || (itemCodes[cursorIndex] & 0xFFFFFFF) == 65) {
						showInfo(20);
					} else if (!((itemCodes[cursorIndex] & 0xFFFFFFF) == 46 || (itemCodes[cursorIndex] & 0xFFFFFFF) == 47)) {
						showInfo(20);
					}
				} else if (key == 19) {
					focusIndex = 2;
					showPrompt(21, 0, true);
					showInfo(20);
				}
			}
			handleMenuAction(true);
		}
		if (event == 2) {
			if (dirtyRequest) {
				dirty = true;
				dirtyRequest = false;
			}
			if (dirty || forceRepaint || needsRedraw) {
				setClip(0, 0, getScreenWidth(), getScreenHeight());
				if (!promptShown) {
					drawItemList(0);
					setClip(0, 0, getScreenWidth(), getScreenHeight());
				}
			}
		}
		if (event == 4) {
			dirty = true;
		}
		if (event == 5) {
			resetFrame();
		}
	}

	/**
	 * Menu screens written as event handlers over shared static state. Event 0 sets a screen up, 1
	 * reads a key and acts on it, and 2 redraws only when dirty, forceRepaint or needsRedraw is set.
	 * Events 3 to 5 do per-screen housekeeping.
	 */

	private void onHomeEvent(int event) {
		if (event == 0) {
			setPlaylist(2, levelMenu, 5);
			setSoftKeys(0, 2, false);
			screenTimer = 0;
			dirty = true;
		}
		if (event == 3) {
			cursorSlots[2] = 0;
		}
		if (event == 1) {
			if (actionPending) {
				actionPending = false;
				screenTimer = 0;
				if ((actionCode == 59) && (actionArg == 1)) {
					resetState();
					saveState();
					showText(getText(60));
					promptShown = true;
					removeItem(56, true);

					cursorIndex = 0;
					levelCompleted = false;
					cursorSlots[0]--;
				}
			}
			else {
				handleNavigation();
				int key = getPressedKey();

				if ((key == 18) || (key == 5) || (key == 11)) {
					showInfo(20);
					// The low 28 bits of an item code hold the item's text id.
					if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 28) {
						focusIndex = 4;
						queuedState = 7;
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 75) {
						focusIndex = 4;
						queuedState = 7;
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 45) {
						needsClear = false;
						currentTrack = 0;
						focusIndex = 4;
						queuedState = 7;
					}
				}
				else if (key == 19) {
					focusIndex = 4;
					queuedState = 6;
					showInfo(18);
				}
			}
			handleMenuAction(true);
		}
		// Nothing is drawn while promptShown is set. The overlay is skipped when only needsRedraw asks for
		// the redraw.
		if ((event == 2) && (dirty || forceRepaint || needsRedraw) && !promptShown) {
			if (!needsRedraw) {
				drawOverlay(graphics, -1);
			}
			drawTitle(124);
			drawItemList(0);
			setClip(0, 0, getScreenWidth(), getScreenHeight());
		}
		if (event == 5) {
			resetFrame();
		}
	}

	private void onLevelSelectEvent(int event) {
		if (event == 0) {
			setSoftKeys(-1, 2,
																									false);
			screenTimer = 0;
			dirty = true;
			cursorIndex = 0;
			currentTrack = -1;
		}
		if (event == 1) {
			int key;
			if ((key = getPressedKey()) == 19) {
				focusIndex = 4;
				queuedState = 7;
				dirty = true;
				showInfo(18);
			}
			else if ((key == 3) || (key == 10)) {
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
				panels[2]
						.drawFrame(graphics, 7, UiLayout.dialogY, 245, 0);
				panels[2].
						drawFrame(graphics, 5, UiLayout.dialogY, 125, 0);
				if (cursorIndex > 0) {
					panels[2]
							.drawFrame(graphics, 6, UiLayout.dialogY, 125, 0);
				}
				if (cursorIndex < 7 - visibleItemCount) {
					panels[2]
							.drawFrame(graphics, 8, UiLayout.dialogY, 245, 0);
				}
			}
			panels[75]
					.drawString(graphics, "" + (currentTrack + 2),
						 ScreenConstants.screenWidth / 2,
						 ScreenConstants.footerY, 3);
			setColor(-1);
			if (currentTrack >= 0) {
				drawStripe(ScreenConstants.leftButtonX,
									 ScreenConstants.footerY,
									 2, 5);
			}
			drawStripe(ScreenConstants.rightButtonX,
								 ScreenConstants.footerY, 3,
								 5);
		}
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
		for (i = 0; i < 3; i++)
			panels[75].drawString(graphics, countMatches(i) + "/" + 7, 93 + i * 40, 50, 0);

		if (isLevelDone(0))
			panels[2].drawFrame(graphics, 42, 108, 90, 0);
		else
			panels[2].drawFrame(graphics, 45, 108, 90, 0);

		if (isLevelDone(1))
			panels[2].drawFrame(graphics, 43, 148, 90, 0);
		else
			panels[2].drawFrame(graphics, 46, 148, 90, 0);

		if (isLevelDone(2))
			panels[2].drawFrame(graphics, 44, 188, 90, 0);
		else
			panels[2].drawFrame(graphics, 47, 188, 90, 0);

		for (i = 0; i < visibleItemCount; i++) {
			int drawY = i * 40;
			panels[75]
					.drawString(graphics, getText(38 + cursorIndex + i).toUpperCase(), 5, 120 + drawY,
						 0);
			if (isSlotFlag(cursorIndex + i, 0))
				panels[2]
						.drawFrame(graphics, 36, 105, 125 + drawY, 0);
			else
				panels[2]
						.drawFrame(graphics, 39, 105, 125 + drawY, 0);
			if (isSlotFlag(cursorIndex + i, 1))
				panels[2]
						.drawFrame(graphics, 37, 145, 125 + drawY, 0);
			else
				panels[2]
						.drawFrame(graphics, 40, 145, 125 + drawY, 0);
			if (isSlotFlag(cursorIndex + i, 2))
				panels[2]
						.drawFrame(graphics, 38, 185, 125 + drawY, 0);
			else
				panels[2]
						.drawFrame(graphics, 41, 185, 125 + drawY, 0);
		}
	}

	private void onOptionsEvent(int event) {
		if (event == 0) {
			int maxIndex = enemyIds[Actor.modeIndex];
			setPlaylist(3, optionsMenu, 5);

			if (levelCompleted) { maxIndex = 6; }

			for (int j = 0; j < optionsMenu.length; j++) {
				if ((j > maxIndex) || (j > 6)) { removeItem(optionsMenu[j], false); }
			}

			setSoftKeys(0, 2, false);
			screenTimer = 0;
			scrollOffset = 0;

			dirty = true;

			cursorIndex = 0;
		}

		if (event == 3) {
			cursorSlots[3] = cursorIndex;
		}
		if (event == 1) {
			handleNavigation();
			int key = getPressedKey();

			if ((key == 18) || (key == 5) || (key == 11)) {
				focusIndex = 1;
				queuedState = 20;
				activeItemTable = levelMenuItems;
				currentTrack = ((itemCodes[cursorIndex] & 0xFFFFFFF) - 38);
				needsClear = false;
				bonusPending = false;
				firstVisit = true;
				saveState();
				showInfo(20);
				return;
			}
			if (key == 19) {
				focusIndex = 4;
				queuedState = 7;
				showInfo(18);
			}

			handleMenuAction(true);
		}

		if ((event == 2) && (dirty || forceRepaint || needsRedraw)) {
			if (!needsRedraw) {
				drawOverlay(graphics, -1);
				drawTitle(28);
			}
			// The overlay and title can be drawn while promptShown is set, but the list and the repaint wait
			// until it is cleared.
			if (!promptShown) {
				drawItemList(10);
				setClip(0, 0, getScreenWidth(), getScreenHeight());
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
			if ((!firstVisit) || (bossDefeated))
				removeItem(56, true);
			setSoftKeys(0, 2, false);
			screenTimer = 0;

			dirty = true;
		}

		if (event == 3) {
			cursorSlots[8] = 0;
			if (queuedState == 17)
				bossDefeated = false;
		}

		if (event == 1) {
			if (actionPending) {
				actionPending = false;
				screenTimer = 0;

				if ((actionCode == 59) && (actionArg == 1)) {
					resetState();
					saveState();
					showText(getText(60));
					promptShown = true;
					removeItem(56, true);
					cursorIndex = 0;
					levelCompleted = false;
					bonusCount = 0;
					bonusPending = true;
				}
				else {
					promptShown = false;
				}
				dirty = true; needsRedraw = false;
			} else {
				handleNavigation();
				int key;
				if (((key = getPressedKey()) == 18) || (key == 5) || (key == 11)) {
					if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 56) {
						focusIndex = 2;
						showPrompt(59, 0, true);
						resetScroll();
						showInfo(20);
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 11) {
						effectsOn = (!effectsOn);
						if (effectsOn) {
							resetFrame();
							showInfo(20);
						}
						dirty = true;
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 12) {
						musicOn = (!musicOn);
						// Turning musicOn off resets the frame. Turning it on applies step 2 when
						// bossDefeated is set, and step 0 otherwise.
						if (!musicOn)
							resetFrame();
						else if (!bossDefeated)
							applyStepChecked(0, false);
						else
							applyStepChecked(2, false);
						dirty = true;
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 51) {
						focusIndex = 4;
						queuedState = 33;
						cursorSlots[1] = 0;
						showInfo(20);
						cursorSlots[5] = 0;
					}
				}
				else if (key == 19) {
					focusIndex = 4;
					if (bossDefeated) {
						queuedState = 17;
					}
					else {
						queuedState = 6;
					}
					showInfo(18);
				}
			}
			handleMenuAction(true);
		}

		if ((event == 2) && (dirty || forceRepaint || needsRedraw)) {
			if (!needsRedraw) {
				drawOverlay(graphics, 50);
			}
			if (!promptShown) {
				drawItemList(10);
				setClip(0, 0, getScreenWidth(), getScreenHeight());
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
			// The cursor starts on the entry that matches the current effectsOn value.
			cursorIndex = (effectsOn ? 0 : 1);
			setSoftKeys(0, 2, false);
			screenTimer = 0;

			dirty = true;
		}
		if (event == 1) {
			handleNavigation();
			int key;
			if (((key = getPressedKey()) == 18) || (key == 5) || (key == 11)) {
				// Items 16 and 17 change effectsOn only when subSelection is 1. Both keys then leave to
				// mode 14 either way.
				if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 16)
					switch (subSelection) {
						case 1:
							effectsOn = true;
							saveState();
							break;
					}
				else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 17)
					switch (subSelection) {
						case 1:
							resetFrame();
							effectsOn = false;
							saveState();
							break;
					}
				focusIndex = 4;
				queuedState = 14;
				showInfo(20);
			}
			else if (key == 19) {
				focusIndex = 4;
				queuedState = 14;
			}
			handleMenuAction(true);
		}
		if ((event == 2) && (dirty || forceRepaint || needsRedraw)) {
			if (!needsRedraw)
				drawOverlay(graphics, 11);
			switch (subSelection) {
				case 1:
					panels[75]
							.drawString(graphics, getText(11), getScreenWidth() >> 1, 40, 3);
					break;
			}
			drawItemList(10);
			setClip(0, 0, getScreenWidth(), getScreenHeight());
		}
	}

	private void onMainMenuEvent(int event)
	{
		if (event == 0) {
			setPlaylist(9, urlMenu, 4);
			serverUrl = ((MIDlet) GloftIRO3.app)
					.getAppProperty("URL-SUPPORT");
			if ((serverUrl == null) || (serverUrl.equals("0"))) {
				serverUrl = null;
			}
			if (serverUrl == null)
				removeItem(73, true);
			if (!Actor.saveDirty)
				removeItem(68, true);

			setSoftKeys(0, 2, false);
			screenTimer = 0;

			dirty = true;
			resetFrame();
		}
		if (event == 3)
			cursorSlots[9] = 0;
		if (event == 1) {
			checkCheatCode();
			if (actionPending) {
				actionPending = false;
				screenTimer = 0;
				if ((actionCode == 70) && (actionArg == 1)) {
					activeItemTable = menuTableB;
					queuedState = 6;
					dirty = false;
					if (confirming)
						confirming = false;
					queueState(4);
					return;
				}
				if ((actionCode == 67) && (actionArg == 1)) {
					if (fadeOffset != 0) {
						fadeOffset = 0;
						fadeStep = 0;
						fadeCurrent = 0;
						inputLocked = false;
					}
					loadLevel(false);

					if ((currentTrack == 0) && (!needsClear)) {
						Graphics gr = Animator.getGraphics(0);
						gr.setColor(0);
						gr
								.fillRect(0, 0, Animator.getWidth(0),
													Animator.getHeight(0));
					}

					dirty = false;
					attemptCount = 0;
					elapsedMillis = 0L;
					if (Actor.pendingState != 0)
						Actor.pendingState = 0;
					if (labelIndex != 0)
						labelIndex = 0;
					if (labelCount != 0)
						labelCount = 0;
					if (Actor.pendingLoad)
						Actor.pendingLoad = false;
					queueState(20);
					return;
				}
				if ((actionCode == 69) && (actionArg == 1)) {
					if (Actor.pendingState != 0)
						Actor.pendingState = 0;
					if (fadeOffset != 0) {
						fadeOffset = 0;
						fadeStep = 0;
						fadeCurrent = 0;
						inputLocked = false;
					}
					if (Actor.pendingLoad)
						Actor.pendingLoad = false;
					loadLevel(true);
					gameMap = null;
					queueState(20); return;
				}
				if ((actionCode == 21) && (actionArg == 1)) {
					try {
						Thread.sleep(800L);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					requestExit();
					dirty = false; return;
				}

				dirty = true; needsRedraw = false;
				promptShown = false;
			}
			else {
				handleNavigation();
				int key;
				if (((key = getPressedKey()) == 18) || (key == 5) || (key == 11)) {
					if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 73) {
						UrlLauncher.configure(GloftIRO3.app, serverUrl);
						new Thread(new UrlLauncher()).start();
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 66) {
						focusIndex = 4;
						queuedState = 20;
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
						effectsOn = (!effectsOn);
						if (!effectsOn)
							resetFrame();
						dirty = true;
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 12) {
						musicOn = (!musicOn);
						if (!musicOn)
							resetFrame();
						else
							applyStepChecked(0, false);
						dirty = true;
					}
					else if ((itemCodes[cursorIndex] & 0xFFFFFFF) == 51) {
						focusIndex = 4;
						queuedState = 34;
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
						queuedState = 14;
						cursorSlots[8] = 0;
					}
					showInfo(20);
				}
				else if (key == 19) {
					focusIndex = 4;
					if (confirming) {
						queuedState = 31;
					}
					else {
						queuedState = 20;
						resetRedrawFlags();
					}
					showInfo(18);
				}
				handleMenuAction(true);
			}
		}
		if ((event == 2) && (dirty || forceRepaint || needsRedraw)) {
			if (!needsRedraw) {
				drawOverlay(graphics, -1);
			}
			if (!promptShown) {
				if (!needsRedraw)
					drawTitle(63);
				drawItemList(15);
				setClip(0, 0, getScreenWidth(), getScreenHeight());
			}
		}
	}

	// Resumes from the saved data when asked to and when there is any; otherwise starts a new game.
	private static void loadLevel(boolean fromSave) {
		Actor.counter = 0;
		fadeTarget = 0;

		resetFrame();
		EntityUtil.resetGameState();
		resetScripts();

		if (fromSave) {
			attemptCount += 1;
			lastSegment = 0;
			restoreFlag = false;

			short scriptSize;
			if ((scriptSize = MathUtil.readShort(Actor.saveBuffer, 0)) != 0) {
				Actor.readSaveData();
				player.posX =
						MathUtil.readShort(Actor.saveBuffer, 2);
				player.posY =
						MathUtil.readShort(Actor.saveBuffer, 4);
				player.zOrder =
						MathUtil.readShort(Actor.saveBuffer, 6);

				if (gridSizes[currentTrack] == 2) {
					Actor.extraFlag = (MathUtil.readShort(Actor.saveBuffer, 27) == 1);
					Actor.playCounter =
							MathUtil.readShort(Actor.saveBuffer, 29);
					Actor.showFlag = (MathUtil.readShort(Actor.saveBuffer, 31) == 1);
					Actor.toggleB = (MathUtil.readShort(Actor.saveBuffer, 33) == 1);
					Actor.toggleC = (MathUtil.readShort(Actor.saveBuffer, 35) == 1);
					Actor.speedSetting = -86065491;
					Actor.longState = -86065491L;
					Actor.toggleD = (MathUtil.readShort(Actor.saveBuffer, 41) == 1);
					Actor.scaleFactor =
							MathUtil.readShort(Actor.saveBuffer, 43);
				}

				EntityUtil.selectTarget();
				EntityUtil.collectVisibleEntities();

				player.setFacingRight((MathUtil.readShort(
						Actor.saveBuffer, 10) == 1));

				Actor cur = Actor.actorsByLayer[1];

				bufferPos = 215;
				while (cur != null) {
					// Flagged actors are dropped from the list while walking it.
					if (cur.hasStateFlag(2097152)) {
						Actor next = cur.nextActor;
						cur.removeFromDefaultList();
						cur = next;
						continue;
					}
					if (((cur.actorId > 0) && (cur != player)) || (cur == focusEntity)) {
						loadEntity(cur);
					}

					cur = cur.nextActor;
				}

				Actor other;
				if ((other = Actor.actorsByLayer[2]) != null) {
					for (; other != null; other = other.nextActor) {
						if (((other.actorId > 0) && (other != player)) || (other == focusEntity)) {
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
		Actor.saveDirty = false;
		EntityUtil.resetAll();
		SpriteUpdater.flushAll();
		finishLoad();
		int[] xywh = { -10, 0, 0, -1, 768, 0 };
		Actor.createAt(501, xywh);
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
		backX = (backY = backWidth = backHeight = 0);
	}

	private static void releaseBuffers() {
		screenGraphics = null;
		backBuffer = null;
		textWidths = null;
		currentText = null;

		System.gc();
	}

	/**
	 * Game state machine.
	 */

	/** Title screen with the scrolling version text. */
	private static void updateLoading(int phase)
	{
		if (phase == 0)
		{
			initBackBuffer();

			if (menuOpen2)
			{
				if (ResourceLoader.isReady())
				{
					setSoftKeys(4, -1, false);
				}
				else
				{
					setSoftKeys(4, -1, false);
				}
			}
			else
			{
				setSoftKeys(-1, 2, false);
			}

			currentText = getText(74);
			currentText = MathUtil.insertArg(currentText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
			textWidths = panels[75].wrapText(currentText, ScreenConstants.barY, 0);
			textWidth = textWidths[0];
			pageCode = 30 + ScreenConstants.gridRowY;
			dirty = true;
		}

		if (phase == 1)
		{
			int key = MathUtil.getPressedKey();
			int step = 2;

			if (key == 19)
			{
				if (!menuOpen2)
				{
					queueState(6);
					showInfo(18);
				}
			}
			else if ((MathUtil.isKeyHeld(2) || (MathUtil.isKeyHeld(14))))
			{
				step = 4;
			}
			else if ((key == 18) || (key == 5) || (key == 11))
			{
				if (menuOpen2 && ResourceLoader.isReady())
				{
					menuOpen2 = false;
					queueState(26);
					showInfo(20);
				}
				else if (menuOpen2)
				{
					queueState(6);
					menuOpen2 = false;
					showInfo(20);
				}
			}

			MathUtil.clearKeys();

			if (pageCode > -textWidth)
			{
				pageCode -= step;
			}

			if (backHeight >= (textWidth + 5))
			{
				backHeight = 0;
			}

			backX += step;

			if (backX >= ScreenConstants.gridRowY)
			{
				backX = 0;
			}

			backY = backX / 20;

			if (backWidth == (ScreenConstants.gridRowY / 20))
			{
				backWidth = 0;
			}

			if (backY == backWidth)
			{
				drawScrollRow(75);
			}

			applyStepChecked(0, false);
		}

		if (phase == 2)
		{
			MathUtil.setColor(0x3f66);
			MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), ScreenConstants.screenHeight);
			drawTitle(53);
			MathUtil.setClip(0, 30, ScreenConstants.screenWidth, ScreenConstants.gridRowY);
			drawScrolledImage(backBuffer, 0, 30, ScreenConstants.screenWidth, ScreenConstants.gridRowY);
			MathUtil.graphics.setColor(0x28e7f3);
			MathUtil.graphics.drawRect(0, 50, ScreenConstants.screenWidth, 0);
			MathUtil.graphics.drawRect(0, 30 + ScreenConstants.gridRowY, ScreenConstants.screenWidth, 0);
			MathUtil.setColor(0xffffffff);
			drawStripe(ScreenConstants.screenWidth / 2, ScreenConstants.screenHeight - 14, 1, 5);
			dirty = true;
			drawOverlay();
		}

		if (phase == 3)
		{
			releaseBuffers();
		}

		if (phase == 4)
		{
			muted = false;
		}

		if (phase == 5)
		{
			muted = true;
			resetFrame();
		}
	}

	/** Running level: timing, pause key and painting. */
	private void updateGame(int phase)
	{
		if (phase == 0)
		{
			activeItemTable = noItemTable;

			if (currentMode == 4)
			{
				saveState();
				elapsedMillis = 0L;
				retryCount = 0;
				attemptCount = 0;
				fadeTarget = 0;
				paused2 = false;
				levelTimer = 0;
				animating = false;
				Actor.pendingState = 0;
				Actor.canAct = true;
			}

			if (hasActiveScripts())
			{
				if (hasSaved)
				{
					setSoftKeys(-2, 5, false);
				}
				else
				{
					setSoftKeys(-2, -1, false);
				}

				if (blackout)
				{
					currentText = getTableText(1, bgColor);
					textWidths = panels[75].wrapText(currentText, ScreenConstants.barY, listHeight);
				}
			}
			else
			{
				setSoftKeys(-2, -1, false);
			}

			resetRedrawFlags();

			if ((currentTrack == 0) && needsClear && (currentMode != 17))
			{
				showInfo(4);
			}
		}

		if (phase == 1)
		{
			if (!hasActiveScripts() || !hasSaved)
			{
				elapsedMillis += (long) MathUtil.frameDelta;
			}

			tick();

			int code;

			if (((code = MathUtil.getPressedKey()) == 18) && (player.actionId != 458752) || MathUtil.interrupted && !muted)
			{
				if (player.actionId == 458752)
				{
					queueState(27);
				}
				else
				{
					muted = true;
					showInfo(20);
					queueState(17);
				}
			}
		}

		if (phase == 2)
		{
			if (((currentMode == 28) || (currentMode == 30)) && (frameCounter <= 3) && (gridSizes[currentTrack] != 2))
			{
				drawFrame();
				MathUtil.graphics.setColor(0);
				MathUtil.graphics.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
				return;
			}

			if (frameNum <= 2)
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
				return;
			}

			drawFrame();

			if (fadeTarget > 0)
			{
				return;
			}
		}

		if (phase == 4)
		{
			muted = false;
			resetRedrawFlags();
		}

		if (phase == 5)
		{
			muted = true;
			resetFrame();
		}
	}

	private void updatePause(int phase)
	{
		if (phase == 1)
		{
			if (frameCounter > 3)
			{
				EntityUtil.selectTarget();
				EntityUtil.collectVisibleEntities();
				queueState(20);
				updateMove();
				return;
			}
		}
		else
		{
			if (phase == 2)
			{
				SpriteUpdater.refreshFlags(1);
				drawFrame();
				MathUtil.graphics.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
				return;
			}

			updateGame(phase);
		}
	}

	private void updateMenu(int phase)
	{
		if (phase == 0)
		{
			skipNextUpdate();
			return;
		}

		if (phase == 1)
		{
			if (frameCounter > 3)
			{
				if (gridSizes[currentTrack] != 2)
				{
					Actor.findHitTarget(player.centerX(), player.bounds[1]);
					EntityUtil.collectVisibleEntities();
				}

				queueState(20);
			}

			EntityUtil.requestReset();
			skipNextUpdate();
			updateGame(phase);
			return;
		}

		if (phase == 2)
		{
			SpriteUpdater.refreshFlags(1);
			drawFrame();
			MathUtil.graphics.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
			return;
		}

		ActorAi.update();
		updateGame(phase);
	}

	/** Prompt shown over the level; handles the answer to it. */
	private void handleOptionsInput(int phase)
	{
		if (phase == 0)
		{
			focusIndex = 2;

			if (currentMode == 32)
			{
				if (needsClear)
				{
					showMessage(76);
					needsClear = false;
				}
				else
				{
					showMessageWithDetail(86, bonusUnlocked ? 87 : -1);
					bonusUnlocked = false;
				}
			}
			else
			{
				applyStepChecked(6, false);
				showPrompt(71, 1, true);
			}
		}

		if (phase == 1)
		{
			if (actionPending)
			{
				actionPending = false;

				if (actionCode == 71)
				{
					if (Actor.pendingState != 0)
					{
						Actor.pendingState = 0;
					}

					if ((actionArg == 0) || (actionArg == 2))
					{
						activeItemTable = menuTableB;
						queuedState = 6;
						queueState(4);
						return;
					}

					if (actionArg == 1)
					{
						loadLevel(true);
						Actor.spareK++;
						clearSelection();
					}
				}

				if (actionCode == 22)
				{
					activeItemTable = menuTableB;
					queuedState = 6;
					queueState(4);
					return;
				}

				if (currentMode == 32)
				{
					saveState();
					menuOpen2 = true;
					activeItemTable = menuTableB;
					queuedState = 21;
					queueState(4);
					return;
				}
			}
			else
			{
				handleMenuAction(true);
			}
		}
	}

	/** Full-screen text page closed by a confirm key. */
	private static void drawSplash(int phase)
	{
		if (phase == 0)
		{
			setSoftKeys(1, -1, false);
			currentText = getText(119);
			textWidths = panels[75].wrapText(currentText, ScreenConstants.screenWidth - 0, 0);
			dirty = true;
		}

		int key;

		if (phase == 1)
		{
			if (((key = MathUtil.getPressedKey()) == 18) || (key == 5) || (key == 11))
			{
				queueState(12);
				showInfo(20);
			}
		}

		if (phase == 2)
		{
			if (dirty || MathUtil.interrupted)
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
				panels[75].setPalette(0);
				panels[75].drawWrapped(MathUtil.graphics, currentText, textWidths, ScreenConstants.centerX, ScreenConstants.centerY, 0, -1, 3);
			}
		}
	}

	/** Dialogue sequence: pages through the lines and scrolls the actors. */
	private void updateCredits(int phase)
	{
		if (phase == 0)
		{
			if (labelCount > 1)
			{
				setSoftKeys(-2, 5, false);
			}
			else
			{
				setSoftKeys(-2, -1, false);
			}

			dirty = true;
			confirming = true;
		}

		if ((phase == 3) && (labelIndex == labelCount))
		{
			scrolling = false;
			confirming = false;
			resetRedrawFlags();
		}

		if (phase == 1)
		{
			int code;

			if (((code = MathUtil.getPressedKey()) == 5) || (code == 11))
			{
				short[] widths;
				short width;
				short offset;

				if ((width = (widths = panels[75].wrapText(labels[labelIndex], (labelTypes[labelIndex] == -1) ? UiLayout.buttonRight : ScreenConstants.anchorX, -1))[0]) > (cursorPos[0] + 3))
				{
					offset = widths[((cursorPos[0] + 3) - 1) * 3 + 1];
				}
				else
				{
					offset = widths[(width - 1) * 3 + 1];
				}

				// First press completes the visible lines, the next one moves to the following page or line.
				if (cursorPos[0] < (width - 3))
				{
					if (cursorOffset[0] >= offset)
					{
						cursorPos[0] = cursorPos[0] + 3;
						cursorOffset[0] = 0;
					}
					else
					{
						cursorOffset[0] = offset;
					}
				}
				else
				{
					if (cursorOffset[0] >= offset)
					{
						labelIndex++;
						cursorPos[0] = cursorOffset[0] = 0;
					}
					else
					{
						cursorOffset[0] = offset;
					}
				}

				showInfo(19);
			}

			// The skip key counts only with more than one line, the same case in which phase 0
			// passes 5 to setSoftKeys. A set needsClear skips at once without playing the
			// sound.
			if (((code == 19) && (labelCount > 1)) || needsClear)
			{
				labelIndex = labelCount;
				exitRequested2 = true;

				if (!needsClear)
				{
					showInfo(19);
				}

				queueState(20);
				MathUtil.clearKeys();
				return;
			}

			if ((code == 18) || MathUtil.interrupted)
			{
				showInfo(20);
				queueState(17);
				MathUtil.clearKeys();
				return;
			}

			if (labelIndex == labelCount)
			{
				queueState(20);
			}

			if ((labelIndex != labelCount) && scrolling)
			{
				int delta = 0;
				int step = 25;
				Actor actor;

				for (int idx = 0; (idx < sprites.length) && ((actor = sprites[idx]) != null); idx++)
				{
					// Once a left-facing actor of type 73 or 0 is found, step stays -25 for it and
					// every later actor, while earlier actors have already moved by +25. The final
					// step is what scrollAcc and hintCount receive.
					if ((actor != null) && actor.facingLeft() && ((actor.actorType == 73) || (actor.actorType == 0)))
					{
						step = -25;
					}

					if (actor != null)
					{
						actor.setX(actor.posX + step);
					}

					if (actor != null)
					{
						SpriteUpdater.cycleState(actor);
					}
				}

				scrollAcc += step;
				hintCount += step;

				// When the accumulated shift reaches maxScroll, every actor moves back by it and
				// hintCount loses the same amount, so positions stay bounded. After the wrap,
				// hintCount is back to its value at the previous wrap.
				if (MathUtil.abs(scrollAcc) >= maxScroll)
				{
					hintCount -= scrollAcc;

					Actor shifted;

					for (int idx = 0; (idx < sprites.length) && ((shifted = sprites[idx]) != null); idx++)
					{
						if (shifted != null)
						{
							shifted.setX(shifted.posX - scrollAcc);
						}
					}

					scrollAcc = 0;
				}

				updateMove();
			}
			else
			{
				scrollAcc = 0;
			}
		}

		if (phase == 2)
		{
			dirty = true;

			if (dirty || MathUtil.interrupted)
			{
				if (labelIndex == labelCount)
				{
					return;
				}

				SpriteUpdater.refreshFlags(1);
				drawFrame();
				drawLabel();
			}
		}

		if (phase == 5)
		{
			muted = true;
			resetFrame();
		}
	}

	/** Draws the current dialogue line with its speaker. */
	private static void drawLabel()
	{
		Graphics graphics = MathUtil.graphics;
		SpriteFrames frames = panels[75];
		String label = labels[labelIndex];
		short[] widths;
		short lineCount = (widths = frames.wrapText(label, (labelTypes[labelIndex] == -1) ? UiLayout.buttonRight : ScreenConstants.anchorX, -1))[0];
		int start = 0;
		short end;

		if (lineCount > (cursorPos[0] + 3))
		{
			end = widths[((cursorPos[0] + 3) - 1) * 3 + 1];
		}
		else
		{
			end = widths[(lineCount - 1) * 3 + 1];
		}

		cursorOffset[0] = end;

		int type;

		drawBanner(type = labelTypes[labelIndex]);
		frames.setPalette(0);
		frames.drawWrappedLines(graphics, label, widths, (type == -1) ? 12 : 70, 8, cursorPos[0], 3, 20, cursorOffset[0]);
		frames.resetState();
		frames.finishDraw();
	}

	private static void loadLabels()
	{
		speakerNames = new String[21];

		for (int i = 0; i < speakerNames.length; i++)
		{
			speakerNames[i] = getText(89 + i);
		}
	}

	/** Loads the dialogue lines firstRow..lastRow of a text table; the first character of each line selects the speaker. */
	public static boolean setupMenu(int menuId, int table, int firstRow, int lastRow)
	{
		if (firstRow == -1)
		{
			return false;
		}

		if (speakerNames == null)
		{
			loadLabels();
		}

		if (lastRow < firstRow)
		{
			lastRow = firstRow;
		}

		labelCount = (lastRow - firstRow) + 1;

		for (int i = 0; i < labelCount; i++)
		{
			String entry = getTableText(table, firstRow + i);

			labelTypes[i] = entry.charAt(0) - 0x30 - 1;

			if (labelTypes[i] == -1)
			{
				labels[i] = entry.substring(2, entry.length()).trim();
			}
			else
			{
				labels[i] = new StringBuffer().append(speakerNames[labelTypes[i]]).append(" : ").append(entry.substring(2, entry.length()).trim()).toString();
			}
		}

		labelIndex = 0;

		for (int i = 0; i < 2; i++)
		{
			cursorOffset[i] = 0;
			cursorPos[i] = 0;
		}

		cursorX = 0;
		cursorY = 0;

		if (gameMap == null)
		{
			gameMap = new Animator();
			gameMap.setFrames(panels[8]);
		}

		gameMap.play(19, -1);
		gameMap.setPosition(220, 80);
		return true;
	}

	/** Text key is the table number in the upper bits and the row in the lower ten. */
	static String getTableText(int table, int row)
	{
		int key;

		return MathUtil.getString(key = ((table << 10) | row));
	}

	private static void drawBanner(int iconIndex)
	{
		panels[8].drawFrame(MathUtil.graphics, 65, 120, 40, 0);

		if (iconIndex != -1)
		{
			panels[16].drawFrame(MathUtil.graphics, iconIndex, 0, 35, 45, 0, 0, 0);
		}

		gameMap.draw();
		gameMap.setSpeed(MathUtil.frameDelta);
	}

	/** Level results: records progress and reveals the statistics one after another. */
	private static void updateResults(int phase)
	{
		if (phase == 0)
		{
			firstVisit = true;

			if ((currentTrack == 6) && (bonusCount < 1) && (Actor.modeIndex == 0))
			{
				bonusCount++;
				bonusUnlocked = true;
			}

			if (enemyIds[Actor.modeIndex] <= currentTrack)
			{
				enemyIds[Actor.modeIndex] = (currentTrack + 1 > 6) ? 6 : currentTrack + 1;
			}

			for (int i = 0; i < Actor.saveBuffer.length; i++)
			{
				Actor.saveBuffer[i] = 0;
			}

			if (currentTrack == 6)
			{
				setSoftKeys(0, -1, false);
			}
			else
			{
				setSoftKeys(0, 2, false);
			}

			dirty = true;
			recordBuffer = null;
			audioBuffer = null;
			MathUtil.stateTicks = 0;
			statsDone = false;
			applyStepChecked(7, false);
			saveRecords();
			saveState();
			MathUtil.clearKeys();
		}

		if (phase == 1)
		{
			int code;

			if (((code = MathUtil.getPressedKey()) != 5) && (code != 11) && (code != 18))
			{
				if (code == 19)
				{
					if (currentTrack < 6)
					{
						currentTrack++;
						activeItemTable = menuTableB;
						queuedState = 6;
						queueState(4);
					}

					showInfo(18);
				}
			}
			else
			{
				showInfo(20);

				// The first confirm only skips the reveal of the statistics.
				if (!statsDone)
				{
					MathUtil.stateTicks = 200;
					return;
				}

				int lastLevel;

				if ((lastLevel = (currentTrack == 6) ? 1 : 0) == 0)
				{
					queuedState = 20;
					activeItemTable = downKeys;
					currentTrack++;
					queueState(4);
				}
				else
				{
					queueState(27);
				}
			}
		}

		if ((phase == 2) && !pendingFlag)
		{
			int valueX = ScreenConstants.hintX;

			screenTimer = 500;
			drawOverlay(MathUtil.graphics, -1);
			drawTitle(77);
			panels[75].drawString(MathUtil.graphics, getText(LayoutTable.rowValues[currentTrack]).toUpperCase(), ScreenConstants.centerX, 55, 3);
			panels[75].setPalette(0);
			panels[75].drawString(MathUtil.graphics, getText(78), 3, 114, 6);

			int minutes = (int) (elapsedMillis / 60L / 1000L);
			int seconds = (int) (elapsedMillis / 1000L % 60L);

			panels[75].drawString(MathUtil.graphics,
					new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(" : ").append(seconds < 10 ? "0" : "")
					.append(seconds).toString(), valueX, 114, 10);

			// Each further line appears once the state timer has passed its threshold.
			if (MathUtil.stateTicks <= 15)
			{
				return;
			}

			panels[75].drawString(MathUtil.graphics, getText(79), 3, 148, 6);
			panels[75].drawString(MathUtil.graphics, new StringBuffer().append("").append(player.counters[10]).toString(), valueX, 148, 10);

			if (MathUtil.stateTicks <= 30)
			{
				return;
			}

			panels[75].drawString(MathUtil.graphics, getText(80), 3, 182, 6);
			panels[75].drawString(MathUtil.graphics, new StringBuffer().append("").append(retryCount).toString(), valueX, 182, 10);

			if (MathUtil.stateTicks <= 45)
			{
				return;
			}

			panels[75].drawString(MathUtil.graphics, getText(81), 3, 216, 6);
			panels[75].drawString(MathUtil.graphics, new StringBuffer().append("").append(attemptCount).toString(), valueX, 216, 10);

			if (MathUtil.stateTicks <= 60)
			{
				return;
			}

			statsDone = true;
		}

		if (phase == 5)
		{
			resetFrame();
		}
	}

	/** Level selection list. */
	private void updateLevelSelect(int phase)
	{
		if (phase == 0)
		{
			setPlaylist(6, choiceIds, 5);
			setSoftKeys(0, 2, false);
			screenTimer = 0;
			dirty = true;

			for (int i = 0; i < choiceIds.length; i++)
			{
				if (i > bonusCount)
				{
					removeItem(choiceIds[i], false);
				}
			}
		}

		if (phase == 3)
		{
			cursorSlots[3] = cursorIndex;
		}

		if (phase == 1)
		{
			if (actionPending)
			{
				actionPending = false;
				screenTimer = 0;

				if ((actionCode == 25) && (actionArg == 1))
				{
					if (actionCode == 25)
					{
						enemyIds[Actor.modeIndex] = 0;
						currentTrack = 0;
						needsClear = false;
						firstVisit = true;
						bonusPending = false;
						saveState();
						cursorIndex = 0;
						levelCompleted = false;
						cursorSlots[0]--;
						focusIndex = 1;
						queuedState = 20;
						activeItemTable = levelMenuItems;
						showInfo(20);
						cursorSlots[1] = 0;
						promptShown = false;
						return;
					}
					else
					{
						queuedState = 20;
						activeItemTable = levelMenuItems;
						currentTrack = 0;
						cursorSlots[1] = 0;
						promptShown = false;
						queueState(4);
						return;
					}
				}
			}
			else
			{
				handleNavigation();
				int code;

				if (((code = MathUtil.getPressedKey()) == 18) || (code == 5) || (code == 11))
				{
					Actor.modeIndex = cursorIndex;

					if ((currentTrack < 0) && (enemyIds[cursorIndex] > 0))
					{
						focusIndex = 4;
						queuedState = 10;
					}
					else
					{
						if (focusIndex == 1)
						{
							return;
						}

						if (currentTrack == 0)
						{
							if (!bonusPending)
							{
								focusIndex = 2;
								showPrompt(25, 0, true);
							}
							else
							{
								focusIndex = 1;
								queuedState = 20;
								activeItemTable = levelMenuItems;
								needsClear = false;
								bonusPending = false;
								firstVisit = true;
								saveState();
								showInfo(20);
							}
						}
						else
						{
							focusIndex = 4;
							queuedState = 10;
						}
					}

					showInfo(20);
				}
				else if (code == 19)
				{
					currentTrack = -1;
					focusIndex = 4;
					queuedState = 8;
					showInfo(18);
				}
			}

			handleMenuAction(true);
		}

		if (phase == 2)
		{
			if (needsRedraw)
			{
				dirty = true;
			}

			if (dirty || MathUtil.interrupted || needsRedraw)
			{
				drawOverlay(MathUtil.graphics, 29);

				if (!promptShown)
				{
					drawItemList(0);
					MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
				}

				if (((itemCodes[cursorIndex] & 0xfffffff) == 31) && ((itemCodes[1] & 0x80000000) == Integer.MIN_VALUE))
				{
					String text = getText(88).toUpperCase();
					short[] widths = panels[75].wrapText(text, ScreenConstants.screenWidth - 10, 0);

					panels[75].drawWrapped(MathUtil.graphics, text, widths, ScreenConstants.centerX, ScreenConstants.centerY + 70, 0, -1, 3);
				}
			}
		}

		if (phase == 4)
		{
			dirty = true;
		}

		if (phase == 5)
		{
			resetFrame();
		}
	}


	private void handleMenuEvent(int event) {
		if (event == 0) {
			if (bonusPending) {
				setSoftKeys(0, -1, false);
			} else {
				setSoftKeys(0, 2, false);
			}

			screenTimer = 0;
			dirty = true;
		}

		if (event == 1) {
			int key;
			if ((key = getPressedKey()) == 18 || key == 5 || key == 11) {
				focusIndex = 1;
				queuedState = 20;
				activeItemTable = levelMenuItems;
				dirty = true;
				firstVisit = true;
				saveState();
				bonusPending = false;
				showInfo(20);
			}

			if (key == 19) {
				if (bonusPending) {
					return;
				}

				focusIndex = 4;
				queuedState = 10;
				dirty = true;
				showInfo(18);
			}

			handleMenuAction(true);
		}

		if (event == 2 && dirty) {
			drawOverlay(graphics, -1);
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
		panels[75].drawString(graphics, getText(rowValues[currentTrack]).toUpperCase(), centerX, 55, 3);

		for(int row = 0; row < 3; ++row) {
			int offsetY = row * 60;
			currentText = getMenuLabel(currentTrack, row).toUpperCase();
			textWidths = panels[75].wrapText(currentText, screenWidth - 35, 0);
			panels[75].drawWrapped(graphics, currentText, textWidths, 30, 100 + offsetY, 0, -1, 4);
			if (isSlotFlag(currentTrack, row)) {
				panels[2].drawFrame(graphics, 12, 12, 100 + offsetY, 0);
			} else {
				panels[2].drawFrame(graphics, 13, 12, 100 + offsetY, 0);
			}
		}

	}

	private static void setTarget(int row, int col, int type) {
		retryCount = row;
		attemptCount = col;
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
		if (gameMap == null) {
			gameMap = new Animator();
			gameMap.setFrames(panels[8]);
		}

		gameMap.setPosition(centerX, centerY);
		gameMap.play(targetType, -1);
	}

	private static void clearTarget() {
		menuOpen = false;
		retryCount = -1;
		attemptCount = -1;
		targetId = -1;
		targetType = -1;
	}

	private static void confirmTarget() {
		if (menuOpen) {
			pendingScript = findScriptIndex(attemptCount);
			clearTarget();
			showInfo(8);
		}

	}

	private static void updateMenuCursor() {
		gameMap.draw();
		gameMap.setSpeed(MathUtil.frameDelta);
		if (gameMap.isFinished()) {
			clearTarget();
		}

	}

	private static void checkTargetReached() {
		if (targetId == 14 && isKeyPressed(2)) {
			targetId = 2;
		}

		if (isKeyPressed(targetId) && pendingScript == -1) {
			pendingScript = findScriptIndex(retryCount);
			gameMap.play(gameMap.animId + 1, 1);
			showInfo(9);
		}

	}

	public static void showMenuAt(int animation, int x, int y) {
		if (gameMap == null) {
			gameMap = new Animator();
			gameMap.setFrames(panels[8]);
		}

		if (gameMap.animId != animation) {
			gameMap.play(animation, -1);
		}

		gameMap.setPosition(x, y);
		gameMap.draw();
		gameMap.setSpeed(MathUtil.frameDelta);
	}

	private void handleLoadEvent(int event) {
		if (event == 0) {
			setSoftKeys(0, -3, false);
			showPrompt(10, 0, false);
			promptShown = true;
			active = true;
			screenTimer = 0;
			this.needsClear = true;
		}

		if (event == 1) {
			if (actionPending) {
				actionPending = false;
				// Action 10 turns effects and music on together only when its argument is 1. Any
				// other argument turns both off.
				if (actionCode == 10) {
					if (actionArg == 1) {
						effectsOn = true;
						musicOn = true;
					} else {
						effectsOn = false;
						musicOn = false;
					}
				}
			}

			queueState(5);
		}

		if (event == 2 && (this.needsClear || forceRepaint)) {
			fadePanel.setPalette(1);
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
			setSoftKeys(-1, -1, false);
			ResourceLoader.showMessage(getText(18), 0);
			exitRequested = true;
			applySlotLinks(0);
			currentLevel = null;
		}

		if (event == 1) {
			int key = getPressedKey();
			int stage = 0;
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

			if (ResourceLoader.loadStage(stage)) {
				openPack("/7");
				SpriteFrames.allocCache(0, 30);
				currentLevel = createSpriteSimple(1, 3, false, false, false);
				currentLevel.setPalette(0);
				closePack();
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
		short count = (short)data[pos++];
		scriptData = new byte[count][][];
		scriptIds = new short[count];
		scriptPositions = new int[count][];

		for(int script = 0; script < count; ++script) {
			scriptIds[script] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
			pos += 2;
			byte trackCount = data[pos++];
			pos += 2;
			scriptData[script] = new byte[trackCount][];
			scriptPositions[script] = new int[trackCount];

			for(int track = 0; track < trackCount; ++track) {
				int start = pos;
				byte type = data[pos++];
				++pos;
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

				for(int frame = 0; frame < frameCount; ++frame) {
					pos += 2;
					byte commandCount = data[pos++];

					for(int command = 0; command < commandCount; ++command) {
						byte op;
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
				scriptData[script][track] = new byte[length + 2];
				scriptPositions[script][track] = bodyStart - start;
				System.arraycopy(data, start, scriptData[script][track], 0, length);
				scriptData[script][track][length] = (byte)(scriptPositions[script][track] & 255);
				scriptData[script][track][length + 1] = (byte)(scriptPositions[script][track] >> 8 & 255);
			}
		}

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
		if (index >= 0) {
			hasSaved = allowSkip;
			clearEvents = keepPositions;
			if (hasProgress) {
				player.accelX = 0;
				player.velocityX = 0;
				player.accelY = 0;
				player.velocityY = 0;
			}

			if (allowSkip || fadeIn) {
				fadeTarget = 50;
			}

			scriptTimers[index] = 0;
			if (pendingScript >= 0 && index != pendingScript) {
				pendingScript = -2;
			}

			if (hasSaved) {
				setSoftKeys(-2, 5, false);
			} else {
				setSoftKeys(-2, -1, false);
			}

			paused2 = false;
		}
	}

	private static void finishScript(int index) {
		boolean allDone = true;
		scriptTimers[index] = -2;

		for(int other = 0; other < scriptTimers.length; ++other) {
			if (scriptTimers[other] >= 0) {
				allDone = false;
			}
		}

		if (allDone) {
			fadeTarget = 0;
			resetRedrawFlags();
		}

		clearActors();
		if (!clearEvents) {
			resetScript(index);
		}

		setSoftKeys(-2, -1, false);
		blackout = false;
		screenGraphics = null;
		resetRedrawFlags();
	}

	public static int findScriptIndex(int id) {
		for(int index = 0; index < scriptIds.length; ++index) {
			if (scriptIds[index] == id) {
				return index;
			}
		}

		return -1;
	}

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
				short time = scriptTimers[script]++;

				for(int track = 0; track < tracks.length; ++track) {
					Actor actor = null;
					byte[] data = tracks[track];
					if (scriptPositions[script][track] >= data.length - 2) {
						removeActor(track);
					} else {
						byte type;
						switch(type = data[0]) {
						case 0:
							if (stepIndex > 0 && getHeldKey() == keyCodes[stepIndex] && !keyMatched) {
								keyMatched = true;
							}
							break;
						case 2:
							if ((actor = SpriteUpdater.getSprite((data[2] & 255) + ((data[3] & 255) << 8))) == null) {
								continue;
							}
							break;
						case 3: {
							short objectId = (short)((data[2] & 255) + ((data[3] & 255) << 8));
							if ((actor = findActor((objectId << 16) + (script << 8) + track)) == null) {
								continue;
							}
							break;
						}
						default:
							break;
						}

						if (actor != null) {
							actor.setHighPriority(true);
							actor.addStateFlag(65536);
							registerActor(actor, track);
						}

						int pos = scriptPositions[script][track];
						int targetX = 0;
						int targetY = 0;
						short targetCounter = 0;
						short moveEnd = -1;
						short counterEnd = -1;
						short frameTime = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
						pos += 2;
						byte commandCount = data[pos++];

						for(int command = 0; command < commandCount; ++command) {
							byte op;
							if ((op = data[pos++]) >= 100) {
								pos += runOpcode(op, data, pos, time, frameTime, actor);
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
									if (time <= frameTime) {
										targetX = valueX;
										targetY = valueY;
										if (op == 21) {
											if (valueX < 0) {
												targetX = actor.posX;
											}

											if (valueY < 0) {
												targetY = actor.posY;
											}
										}

										if (op == 12) {
											targetX -= innerCenterX;
											targetY -= innerCenterY;
										}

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

									if (type == 3 && time == 0 && frameTime == 0) {
										actor.setPos(valueX, valueY);
										actor.clearMotion();
									}
									continue;
								}
								case 22:
								case 32:
								case 42:
									if (frameTime <= time) {
										int value = data[pos];
										if (op == 22) {
											value = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
										}

										if (value < 0) {
											value += 256;
										}

										actor.setAnimAndNotify(value);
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
										actor.addStateFlag((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
									}

									pos += 4;
									continue;
								case 24:
								case 44:
									if (frameTime <= time) {
										actor.clearStateFlag((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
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

								if (argCount >= 3) {
									pos += 2;
								}

								if (linked != null) {
									linked = null;
								} else if (frameTime == time) {
									applyCommand(first, second, argCount);
								}
							}
						}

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
								cursorX = (targetX - cameraX) / (moveEnd - time + 1);
								cameraX += cursorX;
								cursorY = (targetY - cameraY) / (moveEnd - time + 1);
								cameraY += cursorY;
								setMoveState(cameraX, cameraY, 0, 3, 2);
							} else if (actor != null) {
								actor.setPos(actor.posX + (targetX - actor.posX) / (moveEnd - time + 1), actor.posY + (targetY - actor.posY) / (moveEnd - time + 1));
							}
						}

						if (counterEnd >= 0 && actor != null) {
							actor.setCounterC(actor.getCounterC() + (targetCounter - actor.getCounterC()) / (counterEnd - time + 1));
						}
					}
				}

				if (finished) {
					finishScript(script);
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

	private static void applyCommand(int opcode, int p1, int p2)
		{
			if (p2 == 1)
				return;
			switch (p2)
			{
			case 2:
				switch (opcode)
				{
				case 0:
					fadeTarget = screenHeight >> 1;
					break;

				case 1:
					fadeTarget = 50;
					break;

				case 2:
					fadeTarget = 0;
					break;

				case 3:
					break;

				case 4:
					break;

				case 5:
					break;

				case 7:
					paused2 = true;
					hintCount = p1;
					blackout = true;
					break;

				case 8:
					paused2 = true;
					hintCount = p1;
					blackout = true;
					break;

				default:
					break;
				}
				break;
			}
		}

	private static int lookupOpcode(int opcode)
	{
		return slotCodes[opcode - 100];
	}

	// Runs one script command; its arguments are little-endian 16-bit values starting at pos.
	private static int runOpcode(int opcode, byte data[], int pos,
								 int step, int flag, Actor actor) {
		int slotIndex = lookupOpcode(opcode);
		if (step != flag)
			return slotIndex;
		switch (opcode)
		{
		case 100:
		{
			int level = 0;
			int currency = 0;
			int health = 0;
			break;
		}
		case 101:
		{
			short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			if (pendingScript != -2)
				pendingScript = findScriptIndex(actorId);
			else
				pendingScript = -1;
			break;
		}

		case 102:
		{
			short switchId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			int slotId = 0;
			resetFrame();
			showInfo(switchId);
			break;
		}
		case 103:
			resetFrame();
			break;
		case 104:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			if (!exitRequested2)
				startShake(arg1, arg2, (data[pos] & 0xff) == 0);
			break;
		}
		case 105:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			if (arg1 == 1)
				scrolling = true;
			else
				scrolling = false;
			pos += 2;
			short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			short arg3 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			if (!exitRequested2 && setupMenu(0, 1 + currentTrack, arg2, arg3))
				if (!needsClear)
					queueState(31);
				else
				{
					labelIndex = labelCount;
					exitRequested2 = true;
				}
			break;
		}
		case 106:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			short arg3 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			actor.receiveEvent(arg1, arg2, arg3, (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)), actor);
			break;
		}
		case 108:
		{
			short textId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			if (exitRequested2)
				break;
			showText(getTableText(1 + currentTrack, textId));
			promptShown = true;
			break;
		}
		case 109:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			if (arg1 > 0)
			{
				Actor target = SpriteUpdater.getSprite(arg1);
				if (target != null)
					if (target.hasStateFlag(32))
						target.disableActor();
					else
						target.enableActor();
			}
			break;
		}
		case 110:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			startFadeIn(arg1);
			break;
		}
		case 111:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			startFadeOut(arg1);
			break;
		}
		case 112:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			setTarget(arg1, arg2, (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)));
			break;
		}
		case 113:
			confirmTarget();
			break;
		case 114:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			short arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			player.setTimedEvent(arg1, arg2);
			break;
		}
		case 115:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			Actor.spawnEnabled = arg1 == 1;
			break;
		}
		case 116:
		{
			short arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			Actor.pendingState = arg1;
			break;
		}
		default:
			break;
		}
		return slotIndex;
	}

	private static void registerActor(Actor actor, int slot)
	{
		for (int index = 0; index < actorCount; index++)
			if (sprites[index] == actor)
				return;

		if (actorCount >= maxActors)
			return;
		actorOrder[actorCount] = slot;
		sprites[actorCount++] = actor;
	}

	private static void removeActor(int slot) {
		for (int index = 0; index < actorCount; index++) {
			if (actorOrder[index] != slot)
				continue;
			sprites[index].clearStateFlag(65536);
			// -86065491 marks an actor without a stored move target
			if (sprites[index].pendingSeq != -86065491)
				sprites[index].setAnim(
						sprites[index].getFrameIndex(),
						sprites[index].pendingSeq & 0xffff0000,
						sprites[index].pendingSeq & 0xffff);
			else if ((sprites[index] == Actor.player)
					&& ((Actor.player.actionId == 65536) || (Actor.player.actionId == 131072))) {
				sprites[index].velocityY = -1;
				int yAdjust = SpriteUpdater
						.findGroundOffset(sprites[index]);
				sprites[index]
						.setY(sprites[index].posY - yAdjust);
				sprites[index].clearMotion();
				if (Actor.player.actionId != 131072) {
					sprites[index].tryMoveTo(65536, 0);
				}
			}
			if (sprites[index].hasTableFlag(14))
				sprites[index].setCounterC(0);
			for (int j = index; j < actorCount; j++) {
				if (j == maxActors - 1) {
					sprites[j] = null;
					actorOrder[j] = 0;
					break;
				}
				sprites[j] = sprites[j + 1];
				actorOrder[j] = actorOrder[j + 1];
			}

			actorCount--;
			sprites[actorCount] = null;
			break;
		}
	}

	public static void clearActors() {
		while (actorCount > 0) {
			removeActor(actorOrder[actorCount - 1]);
		}
		actorCount = 0;
	}

	private static Actor findActor(int uniqueId) {
		for (int index = 0; index < actorCount; index++) {
			if ((sprites[index] != null)
					&& (sprites[index].actorId == uniqueId)) {
				return sprites[index];
			}
		}
		return null;
	}

	private static void startFadeIn(int type) {
		inputLocked = true;
		if (type == -1) {
			fadeOffset = centerY;
			fadeStep = 0;
		} else {
			fadeOffset = 0;
			fadeStep = type == 0 ? defaultFade : type;
		}
	}

	private static void startFadeOut(int type) {
		inputLocked = true;
		fadeStep = type <= 0 ? defaultFade : type;
		fadeStep = -fadeStep;
	}

	/**
	 * While input is locked, two black bars close in from the top and bottom by fadeStep per
	 * frame. They stop once fadeOffset reaches centerY and may pass it by up to one step.
	 * Input unlocks only after a negative or zero step has brought the offset to zero or
	 * below.
	 */
	private static void updateFade() {
		if (inputLocked) {
			if (fadeStep > 0) {
				if (fadeOffset < centerY) {
					fadeOffset += fadeStep;
				}
			} else if (fadeOffset > 0) {
				fadeOffset += fadeStep;
			} else {
				inputLocked = false;
				resetRedrawFlags();
			}
			MathUtil.setClip(0, 0, screenWidth, screenHeight);
			if (fadeOffset > 0) {
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, screenWidth, fadeOffset);
				MathUtil.fillRect(0, screenHeight - fadeOffset, screenWidth, fadeOffset);
			}
		} else {
			if ((fadeTarget <= 0) && (fadeCurrent <= 0)) {
				return;
			}
			if (fadeTarget != fadeCurrent) {
				int distance = fadeTarget - fadeCurrent;
				if ((distance > -20) && (distance < 20)) {
					fadeCurrent = fadeTarget;
				} else {
					fadeCurrent += distance > 0 ? 20 : -20;
				}
				resetRedrawFlags();
			}
			MathUtil.setClip(0, 0, screenWidth, screenHeight);
			if (fadeCurrent > 0)
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(0, height - fadeCurrent, width, fadeCurrent);
				if (fadeCurrent <= (screenHeight >> 1))
				{
					MathUtil.setColor(9221549);
					MathUtil.fillRect(0, height - fadeCurrent, width, 1);
				}
			}
		}
	}

	private void onMenuEvent(int arg)
	{
		if (arg == 0)
		{
			setPlaylist(5, menuLabels, 5);
			setSoftKeys(0, 2, false);
			screenTimer = 0;
			dirty = true;
		}
		if (arg == 3)
		{
			cursorSlots[3] = cursorIndex;
			if (queuedState == 17)
			{
				bossDefeated = false;
				cursorSlots[9] = 3;
			}
		}
		if (arg == 1)
		{
			handleNavigation();
			int keyCode = MathUtil.getPressedKey();
			if (keyCode == 18 || keyCode == 5 || keyCode == 11)
			{
				focusIndex = 4;
				queuedState = 33;
				isSpecialItem = (itemCodes[cursorIndex] & 0xfffffff) == 114;
				cursorSlots[1] = 0;
				showInfo(20);
			} else
			if (keyCode == 19)
			{
				focusIndex = 4;
				queuedState = 14;
				showInfo(18);
			}
			handleMenuAction(true);
		}
		if (arg == 2 && (dirty || MathUtil.forceRepaint || needsRedraw))
		{
			if (!bossDefeated)
				drawOverlay(MathUtil.graphics, 51);
			if (!promptShown)
			{
				if (bossDefeated)
					drawOverlay(MathUtil.graphics, -1);
				if (bossDefeated)
					drawTitle(51);
				drawItemList(10);
				MathUtil.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

	private static void onPageEvent(int arg)
	{
		if (arg == 0)
		{
			setPlaylist(7, menuOrder, 5);
			setSoftKeys(-1, 2, false);
			screenTimer = 0;
			dirty = true;
			currentText = getString(menuOrder[cursorIndex]);
			textWidths = panels[75].wrapText(currentText, contentWidth, 0);
		}
		if (arg == 3)
			cursorSlots[3] = cursorIndex;
		if (arg == 1)
		{
			int keyCode = MathUtil.getPressedKey();
			if (keyCode == 3 || keyCode == 10)
			{
				showInfo(19);
				// skip entries flagged in the top bit
				do
				{
					cursorIndex--;
					if (cursorIndex < 0)
						cursorIndex = entryCount - 1;
					if (cursorIndex < scrollOffset)
						scrollOffset--;
				} while ((itemCodes[cursorIndex] & 0x80000000) == 0x80000000);
				dirty = true;
			}
			if (keyCode == 4 || keyCode == 12)
			{
				showInfo(19);
				do
				{
					cursorIndex++;
					if (cursorIndex >= entryCount)
						cursorIndex = 0;
					if (cursorIndex > (scrollOffset + visibleRows) - 1)
						scrollOffset++;
				} while ((itemCodes[cursorIndex] & 0x80000000) == 0x80000000);
				dirty = true;
			}
			currentText = getString(menuOrder[cursorIndex]);
			textWidths = panels[75].wrapText(currentText, contentWidth, 0);
			if (keyCode == 19)
			{
				if (focusIndex == 4)
					return;
				focusIndex = 4;
				queuedState = 14;
				showInfo(18);
			}
			handleMenuAction(true);
		}
		if (arg == 2 && (dirty || MathUtil.forceRepaint))
		{
			drawOverlay(MathUtil.graphics, -1);
			if (isSpecialItem)
			{
			}
			drawTitle(51);

			panels[75].drawWrapped(MathUtil.graphics, currentText, textWidths, screenWidth / 2, (footerY + 15) / 2, 0, -1, 3);
			panels[75].drawString(MathUtil.graphics, "" + (cursorIndex + 1) + "/" + entryCount, screenWidth / 2, footerY, 3);
			MathUtil.setColor(-1);
			drawStripe(leftButtonX, footerY, 2, 5);
			drawStripe(rightButtonX, footerY, 3, 5);
			MathUtil.setClip(0, 0, screenWidth, screenHeight);
		}
		if (arg == 5)
			resetFrame();
	}

	GameState(Object midlet, Object canvas)
	{
		super(midlet, canvas);
		MathUtil.bindKey(false, 50, 8);
		MathUtil.bindKey(false, 52, 10);
		MathUtil.bindKey(false, 54, 12);
		MathUtil.bindKey(false, 56, 14);
		MathUtil.bindKey(false, 53, 11);
		resetState2();
		SpriteFrames.setFrameSet(5);
		hud = new PlaybackThread();
		(new Thread(hud)).start();
		}
	final void tick2()
		throws Exception
	{
		updateGame();
		updateIntro();
		if (cheatFound)
		{
			fpsFrames++;
			long currentTime;
			if ((currentTime = currentTimeMillis()) - fpsStartTime > 1000L)
			{
				fps = 1000 * fpsFrames / (int)(currentTime - fpsStartTime);
				fpsFrames = 0;
				fpsStartTime = currentTime;
			}
			if (panels != null && panels[75] != null && panels[75].image != null)
			{
				MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
				MathUtil.setColor(-16777216);
				MathUtil.fillRect(0, 0, MathUtil.getScreenWidth() / 3, 20);
				panels[75].setPalette(1);
				panels[75].drawString(MathUtil.graphics, "FPS = " + fps, 5, 5, 20);
			}
		}
		if (idleTimer > 0)
		{
			dirty = true;
			idleTimer -= MathUtil.frameDelta;
		} else
		{
			idleTimer = -1;
		}
	}
	public final void hideNotify()
	{
		idleTimer = 8000;
		super.hideNotify();
		dispatchState(5);
	}

	public final void showNotify()
	{
		dirty = true;
		if (actionCode == 72)
			actionArg = 1;
		else
			actionArg = 0;
		super.showNotify();
		dispatchState(4);
	}
	private static void resetRedrawFlags()
	{
		hudBatteryDirty = true;
		hudSignalDirty = true;
		hudSpecialDirty = true;
		hudExtraDirty = true;
	}

	private static void drawHud(Graphics graphics)
	{
		if (fadeTarget > 0 || fadeOffset > 0)
			return;
		MathUtil.graphics.setClip(0, 0, screenWidth, screenHeight);
		Actor actor = player;

		int heartIndex = 0;
		int flagPoleIndex = 0;
		int coinIndex = 0;
		if (hudBatteryDirty)
		{
			batteryLevel = actor.getHealth();
			int percent;
			if ((percent = batteryLevel * 100 / 640) <= 0)
				heartIndex = 10;
			else
			if (percent >= 100)
				heartIndex = 0;
			else
			if (percent >= 90)
				heartIndex = 1;
			else
			if (percent >= 80)
				heartIndex = 2;
			else
			if (percent >= 70)
				heartIndex = 3;
			else
			if (percent >= 60)
				heartIndex = 4;
			else
			if (percent > 50)
				heartIndex = 5;
			else
			if (percent > 40)
				heartIndex = 6;
			else
			if (percent > 30)
				heartIndex = 7;
			else
			if (percent > 20)
				heartIndex = 8;
			else
			if (percent > 10)
				heartIndex = 9;
			else
			if (percent > 0)
				heartIndex = 9;
		}

		if (hudSignalDirty)
		{
			signalLevel = Actor.getStamina();
			if (signalLevel < 0)
				signalLevel = 0;
			flagPoleIndex = (100 - signalLevel) / 10;
		}

		boolean clearedExtra = hudBatteryDirty && hudSignalDirty && hudSpecialDirty && hudExtraDirty;
		if (hudBatteryDirty)
			panels[33].drawFrame(graphics, 13 + heartIndex, 34, 19, 0);

		if (hudSignalDirty)
			panels[33].drawFrame(graphics, 1 + flagPoleIndex, 38, 25, 0);

		if (hudBatteryDirty || hudSignalDirty || clearedExtra)
			panels[33].drawFrame(graphics, 34, 20, 25, 0);

		if (hudSpecialDirty)
		{
			if (!clearedExtra)
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(200, 0, 40, 48);
			}
			panels[28].drawFrame(graphics, 1, 180, 21, 0);
			panels[75].draw(graphics, player.counters[10], 0, 205, 16, 0);
		}

		if (hudExtraDirty && currentTrack == 1)
		{
			if (!clearedExtra)
				MathUtil.fillRect(110, 0, 50, 48);
			panels[70].drawFrame(graphics, 6, 125, 21, 0);
			panels[75].draw(graphics, player.counters[45], 0, 143, 16, 0);
		}

		hudBatteryDirty = true;
		hudSignalDirty = true;
		hudSpecialDirty = true;
		hudExtraDirty = true;
	}

	private static void drawBanner()
	{
			if (bannerTimer > 0)
			{
				if (frameCounter % 5 != 0)
					panels[75].drawString(MathUtil.graphics, getString(85), centerX, 60, 17);
				bannerX += 7;
				if (bannerX >= screenWidth)
					bannerX = -86065491;
				bannerTimer -= MathUtil.frameDelta;
			}
	}
}
