/*
 * Holds the game's shared state as static fields of one final class: mode and screen-state values,
 * menu and item tables, timers, key codes, camera and shake values, sprite references and a small
 * priority queue. Field initializers and then the static block run once, in textual order, when
 * the class is first loaded, so every table below has its default contents before any caller reads
 * it. The only method, requestState, records a wanted screen state and raises a flag instead of
 * switching screenState itself. Apart from the instance flag dirty, all fields are static and
 * shared by every caller.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameWorld extends ByteIO implements GameFlags, ScreenLayout, ActionTable, MenuConstants, Layout, Renderable, Navigable
{
    private static int gameMode;
    public static int screenState;
    /**
     * Written only by requestState, together with stateChanged; screenState is not touched there,
     * so any code reading screenState sees the old value until it acts on this pair.
     */
    private static int pendingState;
    /**
     * Public so that code outside this class can check and clear it; requestState only ever sets
     * it to true.
     */
    public static boolean stateChanged;
    private static boolean paused;
    private static int frameCount;
    private static int elapsedFrames;
    /**
     * Starts at -1, not zero, so a later zero can be told apart from the initial value;
     * bottomPromptMode below starts the same way.
     */
    private static int dirtyState = -1;
    private static int bottomPromptMode = -1;
    private static boolean pendingFlag = false;
    /**
     * Five entries, the last one 0; the zero entries in the menu arrays below are stored alongside
     * the other ids.
     */
    private static int[] mainMenuItems = {30, 1, 31, 32, 0};
    private static int[] menuLayout = {52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    private static int[] gameMenuItems = {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55,
            9, 53, 0, 42};
    /**
     * Begins with six ids (24, 22, 21, 20, 23, 25), then repeats the first four entries of
     * menuLayout (52, 6, 140, 0) and ends with 55.
     */
    private static int[] extendedMenuLayout = {24, 22, 21, 20, 23, 25, 52, 6, 140, 0, 55};
    /**
     * The same six-id prefix and a 55, then 46, then gameMenuItems from its fifth entry (55, 56,
     * 2, 54, ...) to its end, so the 8, 45, 0 run after 46 is left out.
     */
    private static int[] extendedGameMenuItems = {24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55,
            2, 41, 40, 0, 55, 9, 53, 0, 42};
    /**
     * Seven paths, the same length as resourceKinds and as the number of rows in byteState, so one
     * index in the range 0 to 6 is valid for all three.
     */
    private static String[] resourcePaths = {"/11", "/12", "/13", "/14", "/15", "/16", "/17"};
    /**
     * Every entry is 2.
     */
    static final int[] resourceKinds = {2, 2, 2, 2, 2, 2, 2};
    private static int frameColumn = 1;
    private static int cursorStep = 2;
    /**
     * Seven rows of three bytes each; rows 2 and 3 are identical, and so are rows 5 and 6.
     */
    private static byte[][] byteState = {{1, 0, 5}, {1, 1, 5}, {10, 0, 14}, {10, 0, 14}, {10, 1, 14}, {15, 0, 18},
            {15, 0, 18}};
    public static byte[] cachedSaveData;
    private static int totalScore;
    private static byte[] itemBuffer;
    private static int itemCount;
    private static int[] rankTableUnused;
    private static int pendingAction;
    private static int scriptIndex;
    private static int scriptLength;
    private static boolean hasSavedGame;
    private static boolean exitRequested;
    private static boolean needUser;
    private static int waitCounter;
    private static int requestTotal;
    private static Animation currentScene;
    private static byte[] pendingData;
    private static Animation[] tileSprites;
    private static int mapWidth;
    public static int currentStage;
    public static int cameraOffset;
    private static int[] itemCounts;
    private static int menuScrollIndex;
    private static byte[] slotFlags;
    private static short[] scriptBytes;
    private static byte[] inventoryFlags;
    private static int maxTrack;
    private static int animationTick;
    public static Player bgmPlayer;
    static ByteArrayInputStream[] soundStreams;
    public static int[] paletteIndices;
    private static int[] toggleMenuItems;
    private static int[] menuItemIds;
    private static int[] shopItemIds;
    private static int[] creditsItemIds;
    private static int[] colOffsets;
    private static int[] potionIds;
    private static int[] extrasItemIds;
    private static int[] pageItemIds;
    private static int[] columnHeights;
    private static int[] bankValues;
    private static int[] itemOrder;
    private static int[] itemRows;
    private static int[] itemFlags2;
    private static int menuIndex;
    private static int subIndex;
    private static int pageIndex;
    private static int listTop;
    private static int listCount;
    private static int listSelected;
    private static boolean needsRedraw2;
    private static boolean dialogOpen;
    private static boolean actionPending;
    private static int fadeTimer;
    private static int fadeStep;
    private static String messageText;
    private static String messageSubtext;
    private static int pendingKey;
    private static boolean handledKey;
    private static byte[] colorTableA;
    private static byte[] colorTableB;
    private static byte[] colorTableC;
    private static byte[] colorTableD;
    private static boolean soundOn;
    private static boolean musicOn;
    public static long elapsedMillis;
    private static int loadedTimer;
    private static int introTimer;
    private static int exitTimer;
    private static int pauseTimer;
    private static int hintTimer;
    private static Graphics screenGraphics;
    private static int loadedStage;
    private static boolean overlayShown;
    static int battleTotal;
    private static boolean confirmPending;
    private static int choiceIndex;
    public static int hudX;
    public static int hudY;
    private static int cameraX;
    private static int cameraY;
    private static int mapOffsetX;
    private static int mapOffsetY;
    public static int rowIndex;
    public static int languageId;
    public static int[] itemFlags;
    public static int leftKey;
    public static int rightKey;
    public static int fireKey;
    private static int bombKey;
    public static int selectKey;
    public static int[] rankTable;
    private static int pendingCount;
    private static boolean inventoryOpen;
    static int shakeAmount;
    static boolean shakeEnabled;
    static int shakeTime;
    static int shakeDuration;
    private static int[] levelSizes;
    private static int[] cheatSeqA;
    private static int[] cheatSeqB;
    private static int cheatIndexA;
    private static int cheatIndexB;
    private static int cheatIndexC;
    public static boolean cheatUnlocked;
    private static boolean mapLoaded;
    public static Unit mainLayer;
    static Unit fxPanel;
    static Unit bossSprite;
    public static boolean gameOver;
    private static boolean victory;
    private static boolean showIntro;
    private static int[] expTable;
    private static int[] itemPrices;
    private static int goldDrop;
    private static int dropChance;
    private static byte[] levelBlob;
    /**
     * The only non-static field, so it is the only state that each GameWorld object holds for
     * itself.
     */
    private boolean dirty;
    private static boolean needsInit;
    private static int visibleItemCount;
    private static boolean isHardMode;
    private static String updateUrl;
    private static Image backgroundImage;
    private static int logoWidth;
    public static int maxItems;
    private static boolean isRetry;
    private static boolean isBonusMode;
    public static boolean multiplayerOn;
    public static int retryCount;
    private static boolean menuActive;
    private static int scrollSum;
    private static int scrollLimit;
    private static String[] stageTitles;
    private static int[] stageFlags;
    private static int[] stageCursor;
    private static int[] stageDelay;
    private static int currentStageIdx;
    private static int maxProgress;
    private static String[] difficultyNames;
    private static Sprite gameView;
    public static long elapsedMillisB;
    public static int speedLevel;
    private static int exitCounter;
    private static boolean statsShown;
    private static int basePower;
    private static int fadeStart;
    private static int fadeEnd;
    private static int chainKey;
    private static boolean chainActive;
    private static byte[][][] scriptData;
    private static short[] mapCoordsA;
    private static short[] mapCoordsB;
    private static int[][] scriptOffsets;
    private static boolean finishRequested;
    private static int pendingPower;
    public static boolean hasPending;
    private static boolean saveAfterRun;
    private static boolean saveEnabled;
    private static int choiceDepth;
    private static boolean choiceChosen;
    private static int[] choiceStack;
    private static int queueCapacity;
    private static Unit[] queueItems;
    private static int[] queuePriorities;
    private static int queueHead;
    private static int queueTail;
    private static int spriteCount;
    private static int exitDelay;
    private static boolean spriteDirty;
    private static int defaultAnimDelay;
    private static int animDelay;
    private static int bankIndex;
    private static boolean animPending;
    private static boolean isSuspended;
    public static Animation[] allPanels;
    private static Animation backgroundSprite;
    private static String currentText;
    private static int questIndex;
    private static short[] textWidths;
    private static boolean questDone;
    private static int lastSlot;
    private static AudioController audioManager;
    private static int volumeLevel;
    public static boolean muteOn;
    public static boolean pauseRequested;
    public static boolean exitRequestedB;
    public static boolean restartRequested;
    public static int shakeTimer;
    public static int shakeOffset;

    static {
        // zeroBytes, unusedPair and profileLabels are built but never used
        byte[] zeroBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0};
        // Starts at 215, not zero.
        totalScore = 215;
        itemBuffer = null;
        // Eight slots, each null until assigned.
        tileSprites = new Animation[8];
        itemCounts = new int[3];
        menuScrollIndex = 0;
        maxTrack = 7;
        animationTick = -1;
        toggleMenuItems = new int[]{31, 32};
        // Ten ids: a run of four (115 to 118) followed by a run of six (151 to 156).
        menuItemIds = new int[]{115, 116, 117, 118, 151, 152, 153, 154, 155, 156};
        shopItemIds = new int[]{84, 124, 50, 53, 46, 47};
        creditsItemIds = new int[]{114, 52};
        colOffsets = new int[]{45, 28};
        potionIds = new int[]{38, 39, 40, 41, 42, 43, 44};
        extrasItemIds = new int[]{73, 50, 67, 68, 36, 55};
        pageItemIds = new int[]{16, 17};
        int[] unusedPair = {6, 7};
        columnHeights = new int[]{11, 12, 51, 56};
        bankValues = new int[]{0};
        // itemOrder and itemFlags2 start as zero-filled arrays of 15 and 20; only the lengths are
        // fixed here.
        itemOrder = new int[15];
        itemFlags2 = new int[20];
        needsRedraw2 = false;
        // Four zero-filled byte tables of equal length 14, so one index below 14 fits each of
        // them.
        colorTableA = new byte[14];
        colorTableB = new byte[14];
        colorTableC = new byte[14];
        colorTableD = new byte[14];
        // -1 rather than zero, so that a real elapsed time of zero is not mistaken for the
        // starting value.
        elapsedMillis = -1L;
        // Derived from the screen height, e.g. a 320-pixel height gives 320 - 36 = 284.
        loadedTimer = ScreenLayout.SCREEN_HEIGHT - 36;
        screenGraphics = null;
        // loadedStage, choiceIndex and shakeOffset all start at this same large negative value
        // rather than at zero or -1.
        loadedStage = -86065491;
        overlayShown = false;
        confirmPending = false;
        choiceIndex = -86065491;
        itemFlags = new int[4];
        // The four key codes take the values 1 to 4 in this order; selectKey is not assigned here
        // and keeps the default 0.
        leftKey = 1;
        rightKey = 2;
        fireKey = 3;
        bombKey = 4;
        // Five zero entries, kept in a separate field from rankTableUnused.
        rankTable = new int[5];
        inventoryOpen = false;
        // levelSizes, cheatSeqA and cheatSeqB each have eight entries, and all three share their
        // first entry (6) and their last three (6, 17, 16).
        levelSizes = new int[]{6, 8, 8, 10, 10, 6, 17, 16};
        cheatSeqA = new int[]{6, 7, 9, 13, 15, 6, 17, 16};
        cheatSeqB = new int[]{6, 8, 10, 10, 8, 6, 17, 16};
        cheatUnlocked = false;
        mapLoaded = false;
        mainLayer = null;
        gameOver = false;
        victory = false;
        showIntro = false;
        // 73 zero entries; only the length is set here.
        expTable = new int[73];
        // 48 entries, most between 6 and 84, with two larger values (201 and 202) near the end.
        itemPrices = new int[]{16, 23, 26, 31, 46, 58, 55, 48, 22, 50, 38, 44, 26, 28, 36, 35, 37, 39, 40, 41, 43, 47, 51, 53,
                52, 60, 61, 66, 73, 76, 78, 20, 69, 68, 80, 65, 72, 64, 74, 201, 202, 79, 82, 83, 84, 75, 54, 6};
        needsInit = false;
        visibleItemCount = 4;
        isHardMode = false;
        backgroundImage = null;
        maxItems = -1;
        isRetry = false;
        isBonusMode = false;
        multiplayerOn = false;
        menuActive = false;
        // Shifting left by one doubles the line height, e.g. a 16-pixel line gives 32.
        scrollLimit = ScreenLayout.LINE_HEIGHT << 1;
        // stageTitles and stageFlags both have 19 slots, so one stage index below 19 fits both;
        // the titles start as null.
        stageTitles = new String[19];
        stageFlags = new int[19];
        // Two-entry arrays, both zero-filled.
        stageCursor = new int[2];
        stageDelay = new int[2];
        difficultyNames = null;
        statsShown = false;
        // basePower, fadeStart, fadeEnd, chainKey, choiceDepth and lastSlot all start at -1 rather
        // than zero.
        basePower = -1;
        fadeStart = -1;
        fadeEnd = -1;
        chainKey = -1;
        chainActive = false;
        // Both saving flags start as true, unlike most of the booleans in this block.
        saveAfterRun = true;
        saveEnabled = true;
        choiceDepth = -1;
        choiceChosen = false;
        // Ten entries, the ids 7 to 15 followed by 6; the same length as queueCapacity.
        choiceStack = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
        queueCapacity = 10;
        // queueItems is sized with a literal 10 while queuePriorities is sized from queueCapacity,
        // so the two arrays match in length only while queueCapacity is 10 when this block runs.
        queueItems = new Unit[10];
        queuePriorities = new int[queueCapacity];
        spriteDirty = false;
        // Gives a default delay of 10; animDelay is not set here and keeps 0.
        defaultAnimDelay = 10;
        backgroundSprite = null;
        lastSlot = -1;
        muteOn = false;
        pauseRequested = false;
        exitRequestedB = false;
        restartRequested = false;
        shakeOffset = -86065491;
        char[][] profileLabels = {"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(), "prept".toCharArray(),
                "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "aerUpd".toCharArray(), "aerPnt".toCharArray(),
                "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(), "tmp".toCharArray(),
                "tmp2".toCharArray()};
    }

    /**
     * Does not switch screenState itself: it stores the new state and sets stateChanged, so a
     * second call before anything reads the pair replaces the first request, and only the latest
     * one is kept.
     */
    public static void requestState(int state)
    {
        pendingState = state;
        stateChanged = true;
    }
}
