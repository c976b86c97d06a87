/*
 * Holds the whole game's shared state as fields of one LCDUI canvas: camera and scroll values,
 * input bits, level and tile data, effect and enemy arrays, menu and dialog data, resource
 * streams, sound tables and save buffers. Every field except startTime is static, so all code
 * reads and writes a single copy through the class rather than through an object. Values with
 * initializers start from those literals; the rest begin at the language defaults of 0, false or
 * null until some code assigns them. Because most fields are public or package-private, any class
 * in the same package can change them directly.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extending Canvas lets an instance be shown on a Display and receive the key, pointer and paint
 * callbacks that Canvas defines. Implementing Runnable obliges the class to provide run(), so an
 * instance can be passed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static TouchMenuController menuController;
    /**
     * levelGrid is public and two-dimensional, so its rows can be replaced or have different
     * lengths. Any caller holding a row reference sees later writes to that row.
     */
    public static int[][] levelGrid;
    /**
     * The copy is private, unlike levelGrid, so only this class can reach it. A second array
     * reference does not by itself duplicate the contents; the two share data unless code fills
     * the copy element by element.
     */
    private static int[][] levelGridCopy;
    public static int cameraX;
    public static int cameraY;
    public static int cameraWidth;
    public static int cameraHeight;
    static int cameraMode;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStepX;
    private static int scrollStepY;
    private static int scrollLimitX;
    private static int scrollLimitY;
    private static int scrollTimer;
    /**
     * Each of these boolean flags starts as false because none has an initializer.
     */
    public static boolean lowDetail;
    public static boolean autoAim;
    public static boolean autoFire;
    public static boolean soundOn;
    public static boolean playing;
    public static boolean pauseRequested;
    public static boolean inShop;
    public static boolean gameOver;
    public static boolean bossDefeated;
    public static boolean debugDraw;
    public static boolean showFps;
    public static boolean titleShown;
    public static int lastHitIndex;
    public static int animFrame;
    public static boolean musicOn;
    public static int coins;
    /**
     * This is a long, so it can hold a full System.currentTimeMillis() value. The int time fields
     * declared further down top out at 2,147,483,647.
     */
    public static long elapsedTime;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    public static int levelIndex;
    public static boolean sfxOn;
    public static int gameMode;
    public static int difficulty;
    private static int fadeStep;
    public static boolean paused;
    private static boolean hudDirty;
    public static int rank;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    public static int missionObj;
    public static int missionChain;
    /**
     * Java bytes are signed, ranging from -128 to 127. A stored 200 therefore reads back as -56
     * unless it is masked with & 0xFF, and this holds for every byte array in the class.
     */
    private static byte[] saveBuffer;
    private static byte[] skipBuffer;
    private static int keyTimer;
    private static int fadeLevel;
    private static boolean exitConfirmed;
    private static int[] keyCodeTable;
    private static int[] dialogStarts;
    private static int[] dialogEnds;
    private static int[] tileIndexTable;
    private static int[] jumpHeights;
    private static String[] dialogLines;
    private static int[] itemTypes;
    private static byte[] itemFlags;
    private static byte[] itemStates;
    private static int[] itemSizes;
    private static int choiceX;
    private static int choiceY;
    private static int choiceCount;
    private static boolean dialogActive;
    private static boolean blendInProgress;
    private static boolean transitionScheduled;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static byte[] tileFlags;
    /**
     * Short elements cover -32768 to 32767, so an index above 32767 wraps negative when narrowed
     * into this array.
     */
    private static short[] tileIndices;
    private static int[] taskFlags;
    private static byte[] effectTypes;
    /**
     * Each effect attribute is a separate array with its own length. Nothing in these declarations
     * forces effectX, effectY and the others to be allocated at the same size.
     */
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectSpeedX;
    private static int[] effectSpeedY;
    private static int[] effectLife;
    private static int[] effectColor;
    private static int[] effectDecay;
    private static int[] effectGravity;
    private static int[] effectSize;
    private static int[] effectFrame;
    private static int[] effectDelay;
    /**
     * Being public and mutable, the array reference and its elements can both be replaced or
     * changed by code outside this class.
     */
    public static int[] savedVars;
    public static int deadlineMs;
    public static int deadlineCounter;
    public static int deadlineTick;
    private static int blinkPhase;
    private static int scrollCooldown;
    private static int frameDelay;
    public static boolean infoVisible;
    private static boolean hintVisible;
    public static int missionState;
    private static int pauseTimer;
    private static String lastLabel;
    public static int comboScore;
    private static boolean confirmPending;
    private static int loadTimeout;
    public static int[] scoreTable;
    public static byte[] saveData;
    private static byte[] backgroundLayer;
    private static byte[] foregroundLayer;
    private static byte[] collisionLayer;
    public static int pixelHeight;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static int jumpPressAt;
    private static int scrollDelta;
    private static boolean leftHeld;
    public static boolean debugOverlay;
    private static int spawnRate;
    public static byte[] levelFlags;
    private static int itemCount;
    private static short[][][] animFrames;
    private static short[][][] animOffsets;
    /**
     * Package-private, so classes in the same package can reach the sprite array without an
     * accessor.
     */
    static Sprite2[] sprites;
    private static short[][] frameRects;
    private static short[][] frameAnchors;
    private static Sprite[] layerSprites;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapTileWidth;
    private static int mapTileHeight;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapColumns;
    private static int mapRows;
    private static boolean mapLoaded;
    private static int spawnTimer;
    private static int spawnCountPerWave;
    private static boolean spawnActive;
    private static boolean bossActive;
    private static boolean bossVisible;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossFrames;
    static boolean isPlaying;
    static int hitX;
    static int hitY;
    public static int pixelWidth;
    private static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static boolean flashActive;
    private static int flashColor;
    private static int flashTimer;
    static int originX;
    static int originY;
    static int sizeByte;
    public static boolean npcVisible;
    private static Sprite dialogBox;
    private static int dialogPage;
    private static int dialogCount;
    private static short[][] hudRects;
    private static short[][] hudAnchors;
    private static int[] eventTable;
    public static boolean inGame;
    private static int currentEvent;
    private static int eventTimer;
    private static int eventX;
    private static int eventY;
    private static Sprite heartSprite;
    private static byte currentDirection;
    public static int stageCount;
    private static int[][] spawnPoints;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemySpeedX;
    private static int[] enemySpeedY;
    private static int[] enemyType;
    private static int[] enemyState;
    private static int[] enemyFrame;
    private static int[] enemyHealth;
    private static int enemyCount;
    public static boolean npcAlive;
    private static int npcY;
    private static int npcFrame;
    private static int npcTimer;
    public static int npcX;
    private static int delay;
    public static boolean levelFailed;
    public static boolean levelCleared;
    private static boolean timeFrozen;
    private static int freezeTimer;
    private static long pauseStartTime;
    private static boolean timerRunning;
    public static int minutes;
    public static int seconds;
    public static int timeLimit;
    private static int[] layerScrollX;
    private static int[] layerScrollY;
    private static boolean soundLoaded;
    private static boolean musicLoaded;
    private static boolean musicPlaying;
    private static int[][] soundTable;
    private static int currentSound;
    public static int cursorIndexA;
    public static int cursorIndexB;
    public static int menuIndex;
    public static int menuPage;
    private static boolean menuOpen;
    private static int menuScroll;
    private static int menuItems;
    private static int menuSelection;
    private static boolean keyLocked;
    private static boolean softKeysVisible;
    private static boolean exitPending;
    private static int exitState;
    public static int screenOffsetX;
    public static int screenOffsetY;
    private static String currentResource;
    private static byte[] resourceBuffer;
    private static int resourceLength;
    private static boolean resourceLoaded;
    private static boolean loadFailed;
    public static Sprite2[] layers;
    private static String titleText;
    private static String subtitleText;
    private static int titleX;
    private static int titleY;
    private static short[] altTiles;
    private static short[] tileAnimations;
    private static boolean hudVisible;
    private static boolean scoreVisible;
    public static String bannerText;
    private static int bannerX;
    private static int bannerTimer;
    private static long lastFrameTime;
    private static int frameDelta;
    private static int frameCounter;
    public static int savedVolume;
    public static int musicVolume;
    private static int autoSaved;
    public static boolean saveFailed;
    private static Sprite cursorSprite;
    private static int[] menuItemIds;
    private static String[] menuLabels;
    private static int[] menuItemX;
    private static int[] menuItemY;
    private static int[] menuItemWidth;
    private static int[] menuItemHeight;
    private static int menuItemCount;
    private static int menuHighlight;
    private static boolean menuDirty;
    private static int menuAnimTimer;
    private static Entity[] entities;
    public static int playerX;
    public static int playerY;
    private static Sprite itemSprite;
    public static boolean showMinimap;
    private static int[] rngTaps;
    private static int rng;
    private static int globalPhase;
    private static int[][] tileColors;
    private static int[][] tilePalettes;
    private static byte[][] tileData;
    /**
     * The explicit null initializers here match the default a static reference would get anyway.
     * These Graphics references stay null until assigned, so calling methods on them before then
     * throws NullPointerException.
     */
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    private static Graphics bufferGraphics = null;
    static boolean hasPendingLoad;
    static int state;
    private static long currentTime;
    private static boolean forceRedraw;
    /**
     * Starting size is 400 by 240, which is 96,000 pixels. Neither field is final, so other code
     * in the package may change them.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    private static boolean rendering;
    private static MIDlet midlet;
    /**
     * 71 is only the starting value; the field is static and not final.
     */
    private static int frameInterval = 71;
    /**
     * The only instance field. Each GameCanvas object keeps its own startTime, while everything
     * else is shared across all instances.
     */
    private long startTime;
    /**
     * Starts at -1 rather than the default 0, so the first read can tell it apart from a field
     * nobody initialized.
     */
    private static int lastKey = -1;
    private static Image image = null;
    private static Graphics overlayGraphics = null;
    private static boolean autoRepeat = true;
    static int scrollOffset;
    private static long lastTickTime;
    private static int lastTouchTime;
    private static int touchHoldCount;
    /**
     * A static reference to one GameCanvas. If more than one object is ever created, only the last
     * one assigned here is reachable through it.
     */
    static GameCanvas instance;
    static boolean wantsFullScreen = false;
    private static String url = null;
    private static int keyPressedBits;
    private static int keyHeldBits;
    private static int keyReleasedBits;
    private static int padPressedBits;
    private static int padHeldBits;
    private static int padReleasedBits;
    /**
     * Only the X coordinate gets -9999; lastMouseY keeps the default 0, so a check for "no
     * position yet" has to look at lastMouseX.
     */
    private static int lastMouseX = -9999;
    private static int lastMouseY;
    /**
     * Hashtable methods are synchronized, so single calls are safe from several threads, for
     * example the Runnable thread and the event thread. Sequences of calls are not atomic, and
     * Hashtable rejects null keys and values with NullPointerException.
     */
    private static Hashtable cache;
    private static Hashtable defaultKeyMap;
    /**
     * These tuning values start from fixed literals but none is final. 0xFF00 is 65280, with bits
     * 8 through 15 set, and paletteSize 256 equals 2 to the 8th.
     */
    private static int bitCount = 25;
    private static int tickMillis = 500;
    private static int repeatDelay = 5;
    private static int colorMask = 0xFF00;
    private static int dirtyCount = 0;
    private static boolean soundMuted = false;
    private static boolean vibrateOn = true;
    /**
     * Starts at -1 like lastKey, so it differs from slot 0 before anything is stored.
     */
    private static int lastSlot = -1;
    private static int paletteSize = 256;
    /**
     * java.util.Random is separate from the int fields randomSeed, randomState, rng and rngTaps.
     * The object stays null until constructed, so using it earlier throws NullPointerException.
     */
    static Random random;
    static int randomSeed;
    static int randomState;
    private static int[] keyStates;
    static final int MAX_SPRITES;
    static final int MAX_SOUNDS;
    static final int MAX_LAYERS;
    static final int MAX_ITEMS;
    static final int MAX_EVENTS;
    private static int loadStep;
    private static final int LOAD_STEPS;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static byte[] streamBuffer;
    private static int bufferOffset;
    private static int bufferLength;
    /**
     * chunkId and chunkCount are shorts, so counts above 32767 cannot be stored without wrapping
     * negative.
     */
    private static short chunkId;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    static int loadPercent;
    private static boolean streamOpen;
    private static byte[] packData;
    private static byte[][] packEntries;
    private static byte[] packHeader;
    private static int packSize;
    /**
     * Long fields give 64 bits, so values above the int range, such as millisecond timestamps, fit
     * without overflow.
     */
    private static long packChecksum;
    private static long packTimestamp;
    private static byte[] decodeBuffer;
    private static int decodeLength;
    private static short[] decodeTable;
    private static int decodeIndex;
    private static InputStream soundStream;
    private static int soundLength;
    private static String soundName;
    private static int[] soundIds;
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static int[][] textOffsets;
    private static String[][] texts;
    /**
     * RecordStore is the MIDP persistent record store. The reference is null until a store is
     * opened and assigned, and recordId and recordSize both start at 0.
     */
    private static RecordStore recordStore;
    private static int recordId;
    private static int recordSize;
    private static int[] imageIds;
    private static int[][] imageRegions;
    /**
     * Image slots start null once the array exists, and drawing a null Image through Graphics
     * throws NullPointerException.
     */
    private static Image[] images;
    private static boolean imagesLoaded;
    static final boolean TOUCH_SUPPORTED;
    private static boolean touchEnabled;
    /**
     * The pointer fields are package-private and start at 0 and false, so a read before any
     * pointer event reports position (0, 0) with pointerDown false.
     */
    static int pointerX;
    static int[][] touchZones;
    static boolean pointerDown;
    static int pointerY;
    static int pointerStartX;
    static int pointerStartY;
    static int pointerHoldTime;
    /**
     * offscreenImage and offscreenGraphics are separate fields. Neither is linked to the other by
     * these declarations, so both must be set before the Graphics can draw into that image.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    static Image screenImage;
    /**
     * Counters and debug values start at 0 and have no initializer of their own.
     */
    private static int fpsCounter;
    private static int fpsValue;
    private static int fpsTimer;
    private static int memoryFree;
    private static int memoryTotal;
    private static int debugLine;
    private static int debugColor;
}
