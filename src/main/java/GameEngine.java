/*
 * Holds the game's global state as static fields of a MIDP Canvas subclass and fills them with
 * fixed lookup tables during class initialisation. Field initialisers that carry a value run
 * first, in declaration order, and the static block runs after them. That block sets starting
 * values, allocates zero-filled buffers of fixed sizes, and builds levelDataTable through
 * parseLevelNumber. Because every field is static, all callers and any instances share one copy of
 * this state. drawPair writes two ints as numerator/denominator text into BitmapFont's shared char
 * buffer and draws it. setLevel stores a screen id and raises debugMode2.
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
 * The class extends Canvas, so the platform paints it and sends it key events. It also implements
 * Runnable, so an instance can be handed to a thread. Since the fields are static, a second
 * instance would share all state with the first rather than get its own.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    /**
     * This field is public, static and mutable, so any class in the program can write it directly
     * without calling a method here.
     */
    public static int level;
    public static boolean dirty;
    private static int screenMode;
    public static int gameMode;
    private static int lastScreenId;
    public static boolean debugMode2;
    private static boolean firstRun;
    public static int animFrame;
    private static int pendingAction;
    private static int frameCounter;
    private static int frame;
    public static int pixelWidth;
    public static int pixelHeight;
    private static byte[] tileData;
    public static int spriteWidth;
    private static int cachedSpriteKey;
    static int currentSpriteId;
    private static byte[] levelData;
    private static int bottomMessage;
    private static int nextScreen;
    private static boolean messageVisible;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] menuOptsA;
    private static int[] aboutSequence;
    private static int[] cellHeight;
    private static String[] labels;
    private static int[] flags;
    private static byte[] byteBuffer;
    private static byte[] deltaTable;
    private static int[] activeOptions;
    private static int compressedSlot;
    private static int cacheIndex;
    private static int progressTotal;
    private static boolean hasSave;
    private static boolean finished;
    private static boolean busy;
    private static int bonusCurrent;
    private static int bonusDivisor;
    private static int scrollY;
    private static int levelIndex;
    public static Image logoImage;
    private static Graphics backGraphics;
    private static byte[] archiveBuf;
    private static short[] frameDelays;
    private static int[] unlockCounts;
    private static byte[] levelData2;
    private static int[] animStart;
    private static int[] cellFlags;
    private static int[] iconIds2;
    private static int[] levelOrder;
    private static int[] bannerIds;
    private static int[] cellCounts;
    private static int[] frameCounters;
    private static int[] optionIds;
    private static int[] buttonIds;
    private static int[] defaultValues;
    private static int[] actorStates;
    private static int[] actorTimers;
    private static int commandIndex;
    private static int commandSub;
    private static int itemCount;
    private static int visibleCount;
    private static int nextState;
    private static int pendingSubMode;
    private static boolean confirmPending;
    private static boolean backPressed;
    private static int dialogType;
    private static int keyCode;
    private static String statusText;
    private static int dialogX;
    private static boolean dirty3;
    private static int dialogY;
    private static int[] actorIds;
    public static byte[] saveData;
    private static byte[] blockFlagsC;
    private static byte[] blockFlagsA;
    private static byte[] animData;
    public static int currentPlayer;
    private static boolean hasEffectB;
    private static boolean fastMode;
    private static boolean checkedSave;
    private static int introStep;
    private static int difficulty;
    private static boolean bonusUnlocked2;
    public static boolean isCutscene;
    private static int animTimer;
    public static byte[] cutsceneData;
    private static int saveOffset;
    private static short[][][] levelTiles;
    private static short[][][] layerAttributes;
    private static BitmapFont[] animationSets;
    private static short[][] collisionMap;
    private static short[][] attackMap;
    private static Entity[] actors;
    private static int actionTimer;
    private static int levelIndex2;
    private static int hoverIndex;
    private static int currentLayer;
    private static int currentCell;
    private static int rowStart;
    private static int colStart;
    private static int rowCount;
    private static boolean isLoaded;
    private static int textWidth;
    private static int scrollOffset;
    private static boolean isPromptShown;
    private static boolean hasMessage;
    private static boolean canGoBack;
    private static int lastTrack;
    private static int lastTrackAlt;
    private static long lastFrameTime;
    private static int idleTicks;
    static boolean idleFlag;
    static int fightLevel;
    static int idleCountB;
    public static int gameTicks;
    private static boolean inGame;
    private static int transitionMode;
    private static int transitionElapsed;
    private static int introOption;
    private static boolean hasSaved;
    private static int transitionTimer;
    static int cursorX;
    static int cursorY;
    static int elapsedMs;
    public static boolean dirtyScreen;
    private static int lastPointerZone;
    private static int messageTimer;
    private static short[][] bonusTableA;
    private static short[][] bonusTableB;
    private static int[] rowOffsets;
    public static boolean dirty2;
    private static int overlayOffset;
    private static int overlayTimer;
    private static Entity currentMenu;
    private static byte lastButton;
    public static int coins;
    private static int[][] frameTable;
    private static int[] levelNames;
    private static int[] levelCost;
    private static int[] unitIds;
    private static int[] cheatSeqB;
    private static int[] cheatSeqC;
    private static int[] cheatSeqD;
    private static int[] cheatSeqE;
    private static int[] cheatSeqF;
    private static int cheatIndexF;
    private static boolean flagA;
    private static int cheatIndexA;
    private static int cheatIndexC;
    private static int cheatIndexB;
    private static int cheatIndexD;
    private static int cheatIndexE;
    private static boolean altMode;
    public static boolean fullscreenFlag;
    private static boolean flagH;
    private static boolean flagI;
    public static int drawCount;
    public static int currentFrame;
    public static int menuIndex;
    private static int[] levelCounts;
    private static int[] fixedSlots;
    private static boolean buttonHeld;
    private static boolean hasEffectA;
    private static boolean isPausableFlag;
    private static int[][] levelDataTable;
    private static int tableIndex;
    public static int bonusDummy1;
    public static int bonusDummy2;
    public static int bonusDummy3;
    public static int bonusDummy4;
    private static boolean flagM;
    private static int flagCount;
    private static int flagCount2;
    private static int chunkCount;
    private static int tempIndex;
    private static boolean optionEnabled;
    private static boolean optionChanged;
    private static boolean optionConfirmed;
    private static int maxIndex;
    public static int selectedOption;
    private static int optionCount;
    private static String tempName;
    private static int menuState;
    private static boolean menuActive;
    public static BitmapFont[] spriteList;
    private static String textA;
    private static String textB;
    private static int frameWidth;
    private static int frameHeight;
    private static short[] shortsA;
    private static short[] shortsB;
    private static boolean flagN;
    private static boolean flagO;
    private static String textC;
    private static int spanA;
    private static int spanB;
    public static int xPos;
    public static int yPos;
    private static int spanC;
    public static boolean hasSound;
    private static Entity tempMenu;
    private static int[] tempAngles;
    private static String[] tempLabels;
    private static int[] tempIds;
    private static int[] tempFlags;
    private static int[] tempSlots;
    private static int[] tempOffsets;
    private static int spawnCount;
    private static int spawnMax;
    private static boolean spawnPending;
    private static int spawnIndex;
    private static Element[] elements;
    public static int spawnX;
    public static int spawnY;
    private static Entity spawnTarget;
    public static boolean hasTimer;
    private static int menuDepth;
    private static int menuDepthMax;
    private static int[][] levelPlan;
    private static int[][] planAux;
    private static byte[][] planBytes;
    /**
     * The three Graphics fields are set to null explicitly and stay null until some code assigns
     * them. screenGraphics is public, so other classes can read or replace it.
     */
    public static Graphics screenGraphics = null;
    private static Graphics graphicsA = null;
    private static Graphics graphicsB = null;
    static boolean paintFlag;
    private static int cellSizeX;
    private static long pendingTime;
    private static boolean pendingFlag;
    /**
     * These declaration initialisers run in textual order before the static block further down. So
     * their values, such as 240 and 320 here, are already in place when that block executes.
     */
    private static int displayWidthA = 240;
    private static int displayHeightA = 320;
    private static Display display;
    private static boolean pendingFlag2;
    private static MIDlet midlet;
    private static int frameMillisA = 62;
    private long lastFrameTimeB;
    private static int sleepMillisA = -1;
    private static Image imageCacheA = null;
    private static Graphics graphicsC = null;
    private static boolean hasGraphicsA = true;
    static int introCount;
    private static long totalElapsedA;
    private static int totalFramesA;
    private static int elapsedFrames;
    static GameEngine instance;
    static boolean debugEnabled = false;
    private static String errorText = null;
    private static int pressedKeysA;
    private static int releasedKeysA;
    private static int heldKeysA;
    private static int prevHeldKeysA;
    private static int pressedLatchA;
    private static int releasedLatchA;
    private static int keyBitsA = -9999;
    private static int shakeTimer;
    private static Hashtable keyMap;
    private static Hashtable buttonToKey;
    private static int mapCountA = 25;
    private static int mapCountB = 500;
    private static int mapCountC = 5;
    private static int mapCountD = 65280;
    private static int mapCountE = 0;
    private static boolean clipEnabled = false;
    private static boolean clipActive = true;
    private static int screenRatio = -1;
    private static int zoomLevel = 256;
    private static Random random;
    static int cameraShift;
    static int scaleShift;
    private static int[] shiftTable;
    private static int angleScale = 256;
    /**
     * These constants are computed during class initialisation in textual order. degreesScaled
     * runs after angleScale has been set to 256 just above, but before the static block. Any field
     * that block assigns still holds its int or null default at this point.
     */
    static final int angle90 = degreesScaled(90);
    static final int angle180 = degreesScaled(180);
    static final int angle270 = degreesScaled(270);
    static final int angle360 = degreesScaled(360);
    private static int bottomLimit = 804;
    /**
     * The same ordering rule applies here. fixedDivide(256, 360) runs while the static block has
     * not yet run, so it sees only fields initialised on lines above it.
     */
    private static final int fixedHalf = fixedDivide(256, 360);
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int archiveMode;
    private static byte[] archiveBytes;
    private static int archiveOffset;
    private static int archivePosition;
    private static short spriteFlagA;
    private static int[] spriteCellsA;
    private static short spriteFlagB;
    private static short[] spriteCellsB;
    private static int currentBlock;
    static int blockCountA;
    private static boolean needsRedraw;
    private static byte[] saveBufferA;
    private static byte[][] dataRowsA;
    private static byte[] dataB;
    private static int inputLength;
    private static long timeStampA;
    private static long timeStampB;
    private static byte[] dataC;
    private static int inputPos;
    private static short[] inputBuffer;
    private static int inputMark = 0;
    private static String encoding;
    private static int[] recordIds;
    private static byte[][] recordData;
    private static int[] recordSizes;
    private static int[][] recordTable;
    private static RecordStore recordStore;
    private static int recordLimit;
    private static int recordIndex;
    private static int[] imageIds;
    private static int[][] imageRegions;
    private static Image[] images;
    private static boolean gameOver2;
    /**
     * This is a blank final, declared without a value. The static block must assign it exactly
     * once, and the compiler rejects any path that leaves it unset or assigns it a second time.
     */
    static final boolean supportsFlagX;
    private static boolean mapsInitialized;
    private static int pixelLimit;
    private static int[][] tileDataTable;
    static boolean isRunning;
    static int debugCounter;
    static int cycleCounter;
    static int frameLimit;
    static int spawnLimit;
    private static Image spriteImageA;
    private static Graphics spriteGraphicsA;
    private static Image spriteImageB;
    private static int spriteBase;
    private static int spriteOffset;
    private static int spriteIndex;
    private static int spriteScale;

    static {
        char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        encoding = "UTF-8";
        recordLimit = 200;
        gameOver2 = false;
        supportsFlagX = true;
        mapsInitialized = false;
        pixelLimit = 0;
        tileDataTable = null;
        spriteImageA = null;
        spriteGraphicsA = null;
        spriteImageB = null;
        spriteBase = 0;
        spriteOffset = 0;
        // These start at -1 instead of the int default of 0. They get that value here in the
        // block, not at their declarations.
        cachedSpriteKey = -1;
        currentSpriteId = -1;
        bottomMessage = -1;
        nextScreen = -1;
        messageVisible = false;
        cellX = null;
        int[] shortMenuIds = {30, 1, 31, 32, 0};
        cellY = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 36, 40, 7, 41, 0, 57, 39, 141, 63, 34};
        menuOptsA = new int[]{93, 91, 49, 50, 0, 60, 51, 52, 53, 0, 54, 6, 56, 140, 0, 58, 59, 0, 55, 62, 48, 57};
        aboutSequence = new int[]{93, 22, 21, 61, 49, 50, 0, 51, 52, 53, 0, 100, 54, 6, 56, 140, 0, 55, 62, 48, 0, 58, 59, 0};
        cellHeight = new int[]{22, 21, 23, 20, 7, 41, 0, 64};
        // labels and flags each hold ten entries, as do levelOrder, levelNames and levelCost
        // below. If any of these arrays is read with one shared index, their lengths must stay
        // equal, or indices 0 to 9 will overrun the shorter one.
        labels = new String[]{"/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18"};
        flags = new int[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0};
        // byteBuffer and deltaTable each hold exactly 50 bytes. Any index used with either must
        // stay within 0 to 49.
        byteBuffer = new byte[]{0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        deltaTable = new byte[]{1, 0, 1, -1, -1, 1, 0, 1, -1, -1, 1, 0, 1, -1, -1, 1, 3, 4, -1, -1, 42, 5, 6, -1, -1, 42, 5, 6,
                -1, -1, 87, 8, 9, -1, -1, 1, 3, 4, -1, -1, 94, 10, 11, -1, -1, 94, 10, 11, -1, -1};
        levelIndex = -1;
        // This allocates 99 ints, all zero, so the valid indices run from 0 to 98.
        unlockCounts = new int[99];
        animStart = new int[]{81, 121, 89, 105, 83, 86};
        cellFlags = new int[]{137, 89, 157, 153, 140, 80, 107};
        iconIds2 = new int[]{31, 32};
        int[] pairIds = {6, 7};
        levelOrder = new int[]{111, 112, 113, 114, 115, 116, 117, 118, 119, 120};
        bannerIds = new int[]{82, 62, 122, 35};
        cellCounts = new int[]{65, 66};
        frameCounters = new int[]{33, 26, 108, 90};
        optionIds = new int[]{158, 159, 160};
        buttonIds = new int[]{133, 139};
        defaultValues = new int[]{0};
        // The sizes differ: actorStates has 22 slots and actorTimers has 20. An index of 20 or 21
        // is valid only for actorStates and throws ArrayIndexOutOfBoundsException on actorTimers.
        actorStates = new int[22];
        actorTimers = new int[20];
        actorIds = new int[3];
        // All four byte arrays start as 20 zeros. saveData is public, so other classes can read
        // and overwrite those 20 bytes directly.
        saveData = new byte[20];
        blockFlagsC = new byte[20];
        blockFlagsA = new byte[20];
        animData = new byte[20];
        currentPlayer = 0;
        hasEffectB = false;
        fastMode = false;
        checkedSave = false;
        introStep = 0;
        difficulty = 0;
        isCutscene = false;
        animTimer = 0;
        saveOffset = 26;
        levelTiles = null;
        layerAttributes = null;
        animationSets = null;
        collisionMap = null;
        attackMap = null;
        actors = null;
        hoverIndex = -1;
        currentLayer = -1;
        currentCell = -1;
        rowStart = -1;
        colStart = -1;
        rowCount = -1;
        isLoaded = false;
        // A left shift by two multiplies by four, so a WIDTH of 240 would give 960. The value is
        // fixed once at class initialisation and does not track later screen changes.
        textWidth = ScreenSize.WIDTH << 2;
        scrollOffset = 0;
        lastTrack = -1;
        lastTrackAlt = -1;
        lastFrameTime = -1L;
        idleTicks = 0;
        idleFlag = false;
        fightLevel = 0;
        idleCountB = 0;
        gameTicks = -1;
        inGame = false;
        transitionMode = 0;
        transitionElapsed = 0;
        introOption = 1;
        hasSaved = false;
        transitionTimer = 0;
        cursorX = -1;
        cursorY = -1;
        elapsedMs = -1;
        dirtyScreen = false;
        lastPointerZone = -1;
        messageTimer = -1;
        rowOffsets = new int[]{1024, 1027, 1037};
        dirty2 = false;
        overlayOffset = 0;
        overlayTimer = 0;
        lastButton = 0;
        coins = 0;
        // frameTable has five rows of six ints each. Row indices run 0 to 4 and column indices 0
        // to 5.
        frameTable = new int[][]{{100, 100, 100, 100, 49, 0}, {120, 120, 120, 90, 49, 2}, {150, 120, 120, 80, 51, 4},
                {150, 180, 150, 70, 50, 3}, {200, 200, 200, 50, 52, 5}};
        // levelNames and levelCost both have ten entries, matching levelOrder above. Position k in
        // one lines up with position k in the others only while all three keep that length.
        levelNames = new int[]{1043, 1043, 1043, 1044, 1045, 1045, 1046, 1044, 1046, 1046};
        levelCost = new int[]{22, 22, 22, 28, 24, 24, 26, 30, 26, 26};
        unitIds = new int[]{8, 14, 13, 14, 9, 9, 17, 16};
        cheatSeqB = new int[]{12, 8, 10, 10, 8, 17};
        cheatSeqC = new int[]{17};
        cheatSeqD = new int[]{8, 11, 14, 9, 13, 16};
        cheatSeqE = new int[]{8, 11, 14, 13, 9, 16};
        cheatSeqF = new int[]{10, 14, 13, 14, 9, 9, 17};
        flagA = false;
        fullscreenFlag = false;
        flagH = false;
        drawCount = -1;
        currentFrame = -1;
        menuIndex = -1;
        levelCounts = new int[]{1, 1, 1};
        fixedSlots = new int[]{10, 10};
        buttonHeld = false;
        hasEffectA = false;
        isPausableFlag = false;
        // parseLevelNumber runs here during class initialisation, once per row, so it cannot depend on
        // fields this block assigns further down. Most rows hold exactly four values. Rows whose
        // fourth value is -1 carry a longer list of values after it instead.
        levelDataTable = new int[][]{{parseLevelNumber("/2"), 0, 1, 40}, {parseLevelNumber("/6"), 3, 1, 6}, {parseLevelNumber("/5"), 93, 1, 6}, {parseLevelNumber("/5"), 2, 1, 50},
                {parseLevelNumber("/5"), 3, 1, 16}, {parseLevelNumber("/5"), 4, 1, 10}, {parseLevelNumber("/5"), 5, 1, 5}, {parseLevelNumber("/5"), 6, 0, 3}, {parseLevelNumber("/5"), 7, 0, 3},
                {parseLevelNumber("/5"), 8, 1, 5}, {parseLevelNumber("/5"), 10, 0, 3}, {parseLevelNumber("/5"), 11, 0, 3}, {parseLevelNumber("/5"), 12, 0, 3},
                {parseLevelNumber("/5"), 13, 1, -1, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15}, {parseLevelNumber("/5"), 14, 1, 5},
                {parseLevelNumber("/5"), 16, 1, 4}, {parseLevelNumber("/5"), 17, 0, 3}, {parseLevelNumber("/5"), 19, 0, 0}, {parseLevelNumber("/5"), 20, 0, 3}, {parseLevelNumber("/5"), 21, 0, 0},
                {parseLevelNumber("/5"), 22, 1, 12}, {parseLevelNumber("/5"), 23, 0, 3}, {parseLevelNumber("/5"), 24, 0, 0}, {parseLevelNumber("/5"), 26, 1, 4},
                {parseLevelNumber("/5"), 28, 0, 3}, {parseLevelNumber("/5"), 31, 0, 0}, {parseLevelNumber("/5"), 32, 1, 10}, {parseLevelNumber("/5"), 33, 0, 0},
                {parseLevelNumber("/5"), 34, 1, 4}, {parseLevelNumber("/5"), 36, 1, 3}, {parseLevelNumber("/5"), 38, 0, 0}, {parseLevelNumber("/5"), 37, 0, 0}, {parseLevelNumber("/5"), 39, 0, 3},
                {parseLevelNumber("/5"), 40, 1, 25}, {parseLevelNumber("/5"), 41, 0, 0}, {parseLevelNumber("/5"), 43, 0, 3}, {parseLevelNumber("/5"), 46, 0, 3},
                {parseLevelNumber("/5"), 47, 1, 50}, {parseLevelNumber("/5"), 45, 0, 3}, {parseLevelNumber("/5"), 49, 1, 40}, {parseLevelNumber("/5"), 48, 1, 4},
                {parseLevelNumber("/5"), 52, 0, 0}, {parseLevelNumber("/5"), 54, 1, 5}, {parseLevelNumber("/5"), 57, 0, 3}, {parseLevelNumber("/5"), 55, 1, 3}, {parseLevelNumber("/5"), 60, 0, 0},
                {parseLevelNumber("/5"), 61, 1, 1}, {parseLevelNumber("/5"), 62, 1, 20}, {parseLevelNumber("/5"), 65, 0, 3}, {parseLevelNumber("/5"), 63, 0, 3},
                {parseLevelNumber("/5"), 64, 1, 11}, {parseLevelNumber("/5"), 69, 1, 15}, {parseLevelNumber("/5"), 68, 1, 10}, {parseLevelNumber("/5"), 70, 0, 3},
                {parseLevelNumber("/5"), 72, 0, 0}, {parseLevelNumber("/5"), 74, 0, 0}, {parseLevelNumber("/5"), 75, 1, 6}, {parseLevelNumber("/5"), 76, 0, 3},
                {parseLevelNumber("/5"), 77, 1, 24}, {parseLevelNumber("/5"), 82, 1, 5}, {parseLevelNumber("/5"), 80, 1, 15}, {parseLevelNumber("/5"), 81, 0, 3},
                {parseLevelNumber("/5"), 83, 0, 3}, {parseLevelNumber("/5"), 88, 0, 3}, {parseLevelNumber("/5"), 86, 0, 3}, {parseLevelNumber("/5"), 95, 0, 3}, {parseLevelNumber("/5"), 90, 0, 3},
                {parseLevelNumber("/5"), 85, 1, 25}, {parseLevelNumber("/5"), 91, 0, 3},
                {parseLevelNumber("/8"), 0, 1, -1, 50, 45, 40, 45, 45, 45, 45, 45, 45, 45, 45},
                {parseLevelNumber("/8"), 1, 1, -1, 55, 45, 45, 50, 50, 50, 50, 50, 50, 50, 50}, {parseLevelNumber("/8"), 3, 0, 3}, {parseLevelNumber("/8"), 4, 0, 3},
                {parseLevelNumber("/8"), 5, 0, 3}, {parseLevelNumber("/8"), 6, 0, 3}, {parseLevelNumber("/8"), 8, 1, 60}, {parseLevelNumber("/8"), 9, 1, 70}, {parseLevelNumber("/8"), 10, 1, 30},
                {parseLevelNumber("/8"), 11, 1, 70}};
        tableIndex = -1;
        bonusDummy1 = 0;
        bonusDummy2 = 0;
        bonusDummy3 = 0;
        bonusDummy4 = 0;
        flagM = false;
        flagCount = 0;
        flagCount2 = 4;
        maxIndex = 1;
        selectedOption = 0;
        optionCount = 0;
        tempName = null;
        spanA = 0;
        spanB = 0;
        xPos = -1;
        yPos = -1;
        spanC = 0;
        hasSound = false;
        tempMenu = null;
        tempAngles = new int[]{168, 169, 170, 168, 169, 170, 171, -1, -1, 173, 172, 172, 174, 177, -1, 175, 177, 178, 179, 176,
                180, 181};
        // tempLabels, tempIds and tempFlags are each allocated with 15 slots. tempLabels starts as
        // 15 nulls and the int arrays as 15 zeros.
        tempLabels = new String[15];
        tempIds = new int[15];
        tempFlags = new int[15];
        // Both arrays have two slots, so only indices 0 and 1 are valid.
        tempSlots = new int[2];
        tempOffsets = new int[2];
        spawnPending = false;
        spawnIndex = 0;
        elements = null;
        spawnX = 0;
        spawnY = 0;
        hasTimer = false;
        // These copy the ScreenSize constants once, at class initialisation. Code that later
        // changes menuDepth or menuDepthMax does not affect WIDTH or HEIGHT.
        menuDepth = ScreenSize.WIDTH;
        menuDepthMax = ScreenSize.HEIGHT;
        // Each of the three plan rows has 25 ints in levelPlan and in planAux. The rows of
        // planBytes are 125 bytes long, five times 25.
        levelPlan = new int[3][25];
        planAux = new int[3][25];
        planBytes = new byte[3][125];
    }

    // Writes "numerator/denominator" right-aligned into the shared char buffer and draws it.
    // Digits are taken from negated values so that the most negative int is handled too.
    private static void drawPair(Graphics graphics, int numerator, int denominator, char ch, int x, int y, int anchor, BitmapFont font) {
        char[] charBuf;
        // The buffer belongs to BitmapFont and is shared with it. It is created here with 33 chars
        // only if no buffer exists yet, and later calls reuse it. Thirty-three chars is enough
        // room for two ten-digit numbers, a slash and a minus sign.
        if ((charBuf = BitmapFont.charBuffer) == null) {
            charBuf = BitmapFont.charBuffer = new char[33];
        }
        int length;
        // Writing starts at the last slot and moves left, so the text ends up right-aligned at the
        // end of the buffer. With a 33-char buffer, pos starts at 32.
        int pos = (length = charBuf.length) - 1;
        int negative;
        // A non-negative denominator makes both values negative before the digits are extracted.
        // The negative flag then records whether a minus sign must be prepended afterwards.
        if ((negative = denominator < 0 ? 1 : 0) == 0) {
            denominator = -denominator;
            numerator = -numerator;
        }
        // In Java, the remainder of a negative int is zero or negative, so 48 minus it gives the
        // character '0' to '9'. For example, with denominator -12, -12 % 10 is -2, which writes
        // '2'. Dividing by ten then leaves -1, and the loop stops.
        for (; denominator <= -10; denominator /= 10) {
            charBuf[pos--] = (char) (48 - denominator % 10);
        }
        // The last remaining digit is written after the loop. For -1 this gives 48 + 1 = 49, which
        // is the character '1'.
        charBuf[pos--] = (char) (48 - denominator);
        // Because the buffer fills from right to left, the slash goes just left of the
        // denominator's digits. The numerator is written to its left next.
        charBuf[pos--] = '/';
        // The numerator is extracted in the same way as the denominator. Each pass writes its
        // lowest remaining digit and divides by ten until a single digit is left.
        for (; numerator <= -10; numerator /= 10) {
            charBuf[pos--] = (char) (48 - numerator % 10);
        }
        // After this write, pos points at the leftmost character of the text. For numerator 3 and
        // denominator 12, slots 29 to 32 hold "3/12" and pos is 29.
        charBuf[pos] = (char) (48 - numerator);
        // The minus sign goes one slot left of the numerator's first digit, so it prefixes the
        // whole pair rather than the denominator alone.
        if (negative != 0) {
            pos--;
            charBuf[pos] = '-';
        }
        // The font's two current values are read first so they can be put back after drawing. This
        // way the call leaves BitmapFont in the state the caller had set.
        int savedA = BitmapFont.savedA;
        int savedB = BitmapFont.savedB;
        // The start position of the formatted text and the fixed end value 33 are passed to the
        // font before drawing.
        BitmapFont.setBufferIndex(pos, 33);
        font.drawChars(graphics, null, BitmapFont.charBuffer, x, y, 24, false, true);
        // This restores the two values read before the draw, undoing the setBufferIndex call
        // above.
        BitmapFont.setBufferIndex(savedA, savedB);
    }

    /**
     * Stores the given id in lastScreenId and sets debugMode2 to true. Both fields are static, so
     * the change is seen by every reader of those fields, and later calls overwrite the id without
     * keeping the earlier value.
     */
    public static void setLevel(int screenId) {
        lastScreenId = screenId;
        debugMode2 = true;
    }
}
