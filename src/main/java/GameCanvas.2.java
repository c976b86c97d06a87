/*
 * Holds the shared state of a MIDP Canvas game as static fields and gives them their starting
 * values in one static initializer, which the JVM runs once, when the class is first initialized.
 * That initializer derives the angle constants from TILE_PX, fills fixed lookup tables (level
 * resources, per-level values, difficulty rows, events, tile and special ids), sizes the zeroed
 * work buffers, and sets most key, cursor and menu trackers to -1. Every field is static, so all
 * instances share this state. The initializer never runs again for the same loaded class, so only
 * later assignments can reset a value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The unqualified baseWidth and baseHeight read in the static block are not declared in this
 * class, so they come from an inherited type; textStyle, mapWidth2 and mapHeight2 take their first
 * values from them.
 */
public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {

    /**
     * All four last-key fields start at -1 in the static block rather than the JVM default of 0.
     */
    public static int lastKeyA;    // 前回のキーA
    public static int lastKeyB;    // 前回のキーB
    public static int lastKeyC;
    public static int lastKeyD;
    static int scrollOffset;    // スクロールオフセット
    private static int animFrame2;    // アニメーションフレーム
    private static int animDelay;    // アニメーション遅延
    private static int fontColor;    // フォントカラー
    private static int scrollBase;    // スクロールベースY
    private static int scrollMin;
    public static boolean active;
    public static int frameCounter2;    // フレームカウンタ 2
    public static int focusIndex2;    // フォーカスインデックス
    public static int lastHitIndex;    // 前回のヒットインデックス
    public static long elapsedTime;
    private static int cursorX;
    private static int cursorY;
    private static int focusIndex;    // フォーカスインデックス
    private static int hoverIndex;    // ホバーインデックス
    private static boolean initialized;    // 初期化済みフラグ
    /**
     * pageFlags is still null after class initialization, so it must be assigned before it is
     * indexed.
     */
    private static int pageFlags[];
    private static int spriteIds[];
    private static int itemIds[];
    private static int cooldowns[];
    private static int flags[];    // フラグ
    /**
     * Ten paths, "/9" through "/18". itemVisible, enemySpeedTable, enemyHealthTable and the rows
     * of collisionMapB also hold ten entries each, so lengthening one table and not the others
     * makes an index valid in one but out of range in another.
     */
    private static String levelNames[];    // レベルファイル
    private static int itemVisible[];    // アイテム表示
    private static byte collisionMapA[];    // 衝突判定マップ A
    private static byte collisionMapB[];    // 衝突判定マップ B
    private static int lastLevel;    // 最後のレベル
    private static int neededFlags[];    // 必要なフラグ数
    private static int enemyTypes[];    // 敵の種類
    private static int itemTypes[];    // アイテムの種類
    private static int doorTypes[];    // ドアの種類
    private static int bossFrames[];    // ボスアニメーション
    private static int bannerIds[];    // バナーID
    private static int powerUpTypes[];    // パワーアップの種類
    private static int ammoTypes[];    // 残弾タイプ
    private static int iconIds[];    // アイコンID
    private static int labelIds[];    // ラベルID
    private static int musicIds[];    // BGM ID
    private static int effectBuffer[];    // エフェクトバッファ
    public static int codes[];    // コード
    public static int counters[];
    public static byte flagBits[];
    private static byte bitPlaneA[];
    private static byte bitPlaneB[];
    private static byte bitPlaneC[];
    public static int escIndex;
    private static boolean soundEnabled;    // サウンド有効フラグ
    private static boolean flagL;
    private static boolean confirmPending;    // 確認待ちフラグ
    private static int difficulty;    // 難易度
    private static int difficulty2;
    public static boolean inGame2;
    private static int delay;
    private static int playerLives;    // プレイヤーの残機数
    /**
     * These six structures start null and the initializer never builds them, so each must be
     * assigned before use, or any index into it throws NullPointerException.
     */
    private static short[][][] mapLayers;    // マップレイヤーデータ
    private static short[][][] frameData;    // フレームデータ
    static Sprite2[] sprites;    // スプライトたち
    private static short[][] itemData;    // アイテムデータ
    private static short[][] mapTilesB;    // マップタイル B
    private static Sprite[] sprites2;    // スプライトたち 2
    private static int highlightIndex;    // ハイライトインデックス
    private static int menuId;    // メニューID
    private static int menuSub;    // メニューサブ
    private static int menuItemBase;    // メニューアイテムベース
    private static int menuItemOffset;    // メニューアイテムオフセット
    private static int menuItemCount;    // メニューアイテムカウント
    private static boolean audioReady;
    private static int textStyle;    // テキストスタイル
    private static int textWobble;
    private static int lastMusicTrack;
    private static int lastSfxTrack;
    private static int currentTrack;
    private static int frameCounter;    // フレームカウンタ
    static boolean gameOver2;    // ゲームオーバーフラグ
    static int pauseTime;
    static int animFrame4;    // アニメーションフレーム
    public static int scrollX;
    private static boolean backEnabled;
    private static int levelTimer;    // レベルタイマー
    private static int bonusTimer;    // ボーナスタイマー
    private static int pendingAction2;    // 保留アクション
    private static boolean actionPending;    // アクション保留フラグ
    private static int actionTimer;    // アクションタイマー
    private static int musicVolume;
    static int cursorX3;    // カーソルX
    static int cursorY2;    // カーソルY
    static int frameCounter3;    // フレームカウンタ
    public static boolean pauseRequested;
    private static int lastKey;    // 前回のキー
    private static int keyTimer;    // キータイマー
    private static int rowOffsets[];    // 行オフセット
    public static boolean infoVisible;
    private static int boxY;    // ウィンドウY座標
    private static int boxTimer;    // ウィンドウタイマー
    private static int boxHeight;    // ウィンドウ高さ
    private static int boxX;    // ウィンドウX座標
    private static byte checksum;
    public static int coins;    // コイン数
    /**
     * Filled in the static block with five rows of six ints.
     */
    private static int difficultyTable[][]; // 難易度テーブル
    private static int enemySpeedTable[];
    private static int enemyHealthTable[];
    private static int itemScoreTable[];
    private static int[] itemTimeTable; // アイテム時間テーブル
    private static int[] bonusTable; // ボーナステーブル
    private static int[] ammoCounts; // 弾数
    private static int[] bossAttackTable; // ボス攻撃テーブル
    private static int[] doorTable; // ドアテーブル

    // ゲームフラグ群
    public static boolean bossDefeated;
    public static boolean levelCleared;
    private static boolean flagU;
    private static int comboCount;
    private static long comboTimeMillis;
    public static int prevKeyA;
    public static int prevKeyB;
    public static int activeSlot;
    private static int[] heartFrames;
    private static int[] heartOffsets;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean flagY;
    private static int[][] eventTable; // イベントテーブル
    private static int currentEvent;    // 現在実行中のイベント
    public static int deadlineMs;
    public static int coins2;
    public static int keys;
    public static int ammo;
    private static boolean dirty;
    private static int pickupDelay;
    private static int lastChoice;
    public static int hudX;
    public static int currentLevel; // 現在のレベル
    private static String encoding;
    private static byte[] specialIds;
    private static int specialCount;
    private static int specialIndex;
    public static int exitX;
    public static int exitY;
    private static int exitState;
    public static boolean dirty4;
    private static Sprite dialogBox;
    private static int[] tileIndexTable;
    private static String[] assetNames;
    private static int[] dialogStarts;
    private static int[] dialogEnds;
    private static int[] choiceX;
    private static int[] choiceY;
    private static boolean dialogActive;
    private static int dialogPage;
    private static GameEngine[] actors;
    public static int npcX;
    public static int animFrame;
    public static boolean npcTalking;
    private static int[] jumpHeights;
    private static int mapWidth2;
    private static int mapHeight2;
    private static int[][] mapFlagsA;
    private static int[][] mapFlagsB;
    private static byte[][] blobs;
    /**
     * These are blank finals. Each must be assigned exactly once in the static block. Because they
     * are not compile-time constant expressions, they cannot be used as switch case labels.
     */
    static final int TILE_PX;
    static final int quarterTurn;
    static final int ANGLE_180;
    static final int ANGLE_270;
    static final int ANGLE_360;
    private static int frameDelay;
    private static final int scale;
    private static int spawnCountA;
    private static int bytesRead2;
    private static String charset;
    private static int maxEnemies;
    private static boolean flagAO;
    /**
     * Set in the static block rather than at its declaration, so it is not a constant expression
     * and javac does not drop branches guarded by it.
     */
    static final boolean DEBUG_ENABLED;
    private static boolean flagAP;
    static int effectFlags; // エフェクトフラグ
    static int[][] effectParams; // エフェクトパラメータ
    private static Image logoImage;
    private static Graphics backBufferGraphics;
    static Image backgroundImage;
    private static int cacheCount; // キャッシュ数
    private static int cameraY;


    static {
        // 一周 (360 度) を TILE_PX 単位で表す角度
        TILE_PX = 256;
        // Multiplying before dividing keeps precision. With TILE_PX at 256 every step is exact:
        // 90*256/360 = 64, 180*256/360 = 128, 270*256/360 = 192, and ANGLE_360 comes back to 256.
        // A TILE_PX that is not a multiple of 4 truncates; 10, for example, gives 900/360 = 2 for
        // quarterTurn.
        quarterTurn = 90 * TILE_PX / 360;
        ANGLE_180 = 180 * TILE_PX / 360;
        ANGLE_270 = 270 * TILE_PX / 360;
        ANGLE_360 = 360 * TILE_PX / 360;
        frameDelay = 804;
        scale = 182;
        spawnCountA = 0;
        bytesRead2 = 0;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        charset = "UTF-8";
        maxEnemies = 200;
        flagAO = false;
        DEBUG_ENABLED = true;
        flagAP = false;
        effectFlags = 0;
        effectParams = null;
        logoImage = null;
        backBufferGraphics = null;
        backgroundImage = null;
        cacheCount = 0;
        cameraY = 0;

        // No field has an initializer at its declaration, so the statements in this block, in
        // textual order, are the only source of first values beyond the JVM defaults.
        lastKeyA = -1;
        lastKeyB = -1;
        lastKeyC = -1;
        lastKeyD = -1;
        scrollOffset = 0;
        animFrame2 = 0;
        animDelay = 0;
        fontColor = 0;
        scrollBase = 0;
        scrollMin = -255;
        frameCounter2 = 0;
        focusIndex2 = 0;
        lastHitIndex = -1;
        elapsedTime = 0L;

        cursorX = 0;
        cursorY = 0;

        // focusIndex and hoverIndex start at -1, which is not a valid array index, so code must
        // test for it before indexing with either one.
        focusIndex = -1;
        hoverIndex = -1;

        initialized = false;
        pageFlags = null;

        int menuSubset[] = {30, 1, 31, 32, 0};
        spriteIds = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 36, 40, 7, 41, 170, 0, 57, 39, 141, 63, 34};
        itemIds = new int[]{93, 91, 49, 50, 0, 60, 51, 52, 53, 0, 54, 6, 56, 140, 0, 58, 59, 0, 55, 62, 48, 57};
        cooldowns = new int[]{93, 22, 21, 61, 49, 50, 0, 51, 52, 53, 0, 100, 54, 6, 56, 140, 0, 55, 62, 48, 0, 58, 59, 0};

        // ゲームアイテム種類テーブル
        flags = new int[]{
                22, 21, 23, 20, 7, 41, 0, 64,
        };

        levelNames = new String[]{
                "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17",
                "/18",
        };

        // アイテム表示テーブル
        itemVisible = new int[]{0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0,
        };

        // 衝突判定マップ
        collisionMapA = new byte[]{
                0, 0, 0, 0, 0, 0, 1, 1,
                0, 0, 0, 2, 2, 0, 0, 0,

                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,


                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0,
        };

        // Ten rows of five bytes, 50 bytes in all, the same length as collisionMapA. Every row
        // begins with 83, and rows with fewer entries are padded with -1. Stored as a byte, -1
        // reads back as 255 if the value is masked with 0xFF.
        collisionMapB = new byte[]{
                83, 0, 1, 2, -1,
                83, 0, 1, 2, -1,
                83, 0, 1, 2, -1,
                83, 3, 4, -1, -1,
                83, 5, 6, 7, -1,
                83, 5, 6, 7, -1,
                83, 8, 9, 2, -1,
                83, 3, 4, -1, -1,
                83, 10, 11, 2, -1,
                83, 10, 11, -1, -1,
        };
        // Starts at -1, a value that matches no index into the ten-entry level tables.
        lastLevel = -1;

        // 97 ints, all zero from array creation; this block writes none of them.
        neededFlags = new int[97];
        enemyTypes = new int[]{81, 121, 89, 105, 83, 86};
        itemTypes = new int[]{137, 89, 157, 153,
                140, 80, 107
        };
        doorTypes = new int[]{31, 32};
        int boostTypes[] = {6, 7};
        bossFrames = new int[]{111, 112, 113, 114,
                115, 116, 117, 118,
                119, 120
        };
        bannerIds = new int[]{82, 62, 122, 35};
        powerUpTypes = new int[]{65, 66};
        ammoTypes = new int[]{33, 26, 108, 90};
        iconIds = new int[]{158, 159, 160};
        labelIds = new int[]{133, 139};

        musicIds = new int[]{0};
        // 11 << 1 is 22 and 5 << 2 is 20. effectBuffer therefore holds 22 ints, while codes,
        // flagBits and the three bit planes hold 20 elements each, all zeroed at creation.
        effectBuffer = new int[11 << 1];
        codes = new int[5 << 2];
        counters = new int[3];
        flagBits = new byte[5 << 2];

        bitPlaneA = new byte[5 << 2];
        bitPlaneB = new byte[5 << 2];
        bitPlaneC = new byte[5 << 2];

        escIndex = 0;
        soundEnabled = false;
        flagL = false;
        confirmPending = false;

        difficulty = 0;
        difficulty2 = 0;
        inGame2 = false;
        delay = 0;
        playerLives = 26;
        mapLayers = null;
        frameData = null;
        sprites = null;
        itemData = null;

        mapTilesB = null;
        sprites2 = null;

        // The highlight and menu indexes all start at -1, which is not a valid array index, so
        // each must be set to a real position before it is used as one.
        highlightIndex = -1;
        menuId = -1;
        menuSub = -1;
        menuItemBase = -1;
        menuItemOffset = -1;
        menuItemCount = -1;
        audioReady = false;
        // Shifting left by two multiplies by four, so textStyle is four times the inherited
        // baseWidth; a baseWidth of 176 would give 704.
        textStyle = baseWidth << 2;
        textWobble = 0;

        lastMusicTrack = -1;
        lastSfxTrack = -1;
        currentTrack = 32;
        frameCounter = 0;
        gameOver2 = false;

        pauseTime = 0;
        animFrame4 = 0;
        scrollX = -1;
        backEnabled = false;

        levelTimer = 0;
        bonusTimer = 0;
        pendingAction2 = 1;
        actionPending = false;
        actionTimer = 0;
        musicVolume = 80;

        cursorX3 = -1;
        cursorY2 = -1;
        frameCounter3 = -1;
        pauseRequested = false;
        lastKey = -1;
        keyTimer = -1;
        rowOffsets = new int[]{1024, 1027, 1037};
        infoVisible = false;

        boxY = 0;
        boxTimer = 0;
        // Reading Layout's static fields here triggers Layout's own initialization first, unless
        // these fields are compile-time constants. If Layout in turn read GameCanvas statics
        // during its initialization, it would see values this block has not assigned yet.
        boxHeight = Layout.rowOffsetNeg;
        boxX = Layout.tinyMargin;
        checksum = 0;
        coins = 0;

        // Rows are picked by index, so any row index must stay within 0 to 4, and any column index
        // within 0 to 5, or an ArrayIndexOutOfBoundsException is thrown.
        difficultyTable = new int[][]{
                {100, 100, 100, 100, 54, 0},
                {120, 120, 120, 90, 54, 2},
                {150, 120, 120, 80, 56, 4},
                {150, 180, 150, 70, 55, 3},
                {200, 200, 200, 50, 57, 5},
        };

        // Both tables hold ten entries. Inserting into one and not the other shifts every later
        // entry relative to its partner.
        enemySpeedTable = new int[]{1043, 1043, 1043, 1044, 1045, 1045, 1046, 1044, 1046, 1046};
        enemyHealthTable = new int[]{22, 22, 22, 28, 24, 24, 26, 30, 26, 26};
        // The remaining tables differ in length: 8, 6, 1, 6, 6 and 7 entries. ammoCounts and
        // bossAttackTable hold the same six values, but at indexes 3 and 4 the order 9, 13 is
        // swapped to 13, 9.
        itemScoreTable = new int[]{8, 14, 13, 14, 9, 9, 17, 16};
        itemTimeTable = new int[]{12, 8, 10, 10, 8, 17};
        bonusTable = new int[]{17};
        ammoCounts = new int[]{8, 11, 14, 9, 13, 16};
        bossAttackTable = new int[]{8, 11, 14, 13, 9, 16};
        doorTable = new int[]{10, 14, 13, 14, 9, 9, 17};

        bossDefeated = false;
        levelCleared = false;
        flagU = false;
        comboCount = 0;
        comboTimeMillis = 0L;
        prevKeyA = -1;
        prevKeyB = -1;
        activeSlot = -1;

        // Three and two entries respectively, so an index of 3 or more into heartFrames, or 2 or
        // more into heartOffsets, throws ArrayIndexOutOfBoundsException.
        heartFrames = new int[]{1, 1, 1};
        heartOffsets = new int[]{10, 10};

        flagW = false;
        flagX = false;
        flagY = false;

        // 各行の先頭はリソース名 ("/N") の番号部分
        int[][] eventTableB = {
                {Integer.parseInt("/2".substring(1)), 0, 1, 100},
                {Integer.parseInt("/6".substring(1)), 2, 0, 3},
                {Integer.parseInt("/6".substring(1)), 1, 0, 3},
                {Integer.parseInt("/5".substring(1)), 91, 0, 3},
                {Integer.parseInt("/5".substring(1)), 1, 0, 3},
                {Integer.parseInt("/5".substring(1)), 2, 0, 3},
                {Integer.parseInt("/5".substring(1)), 3, 0, 3},
                {Integer.parseInt("/5".substring(1)), 4, 0, 3},
                {Integer.parseInt("/5".substring(1)), 5, 0, 3},
                {Integer.parseInt("/5".substring(1)), 7, 0, 3},
                {Integer.parseInt("/5".substring(1)), 8, 0, 3},

                {Integer.parseInt("/5".substring(1)), 10, 0, 3},
                {Integer.parseInt("/5".substring(1)), 11, 0, 3},

                {Integer.parseInt("/5".substring(1)), 12, 0, 3},
                {Integer.parseInt("/5".substring(1)), 13, 0, 3},
                {Integer.parseInt("/5".substring(1)), 15, 0, 3},
                {Integer.parseInt("/5".substring(1)), 16, 0, 3},

                {Integer.parseInt("/5".substring(1)), 18, 0, 3},
                {Integer.parseInt("/5".substring(1)), 19, 0, 3},
                {Integer.parseInt("/5".substring(1)), 20, 0, 3},

                {Integer.parseInt("/5".substring(1)), 21, 0, 3},
                {Integer.parseInt("/5".substring(1)), 23, 0, 3},
                {Integer.parseInt("/5".substring(1)), 25, 0, 3},

                {Integer.parseInt("/5".substring(1)), 27, 0, 3},
                {Integer.parseInt("/5".substring(1)), 29, 0, 3},
                {Integer.parseInt("/5".substring(1)), 30, 0, 3},

                {Integer.parseInt("/5".substring(1)), 32, 0, 3},
                {Integer.parseInt("/5".substring(1)), 33, 0, 3},
                {Integer.parseInt("/5".substring(1)), 35, 0, 3},

                {Integer.parseInt("/5".substring(1)), 37, 0, 3},
                {Integer.parseInt("/5".substring(1)), 36, 0, 3},
                {Integer.parseInt("/5".substring(1)), 38, 0, 3},

                {Integer.parseInt("/5".substring(1)), 39, 0, 3},
                {Integer.parseInt("/5".substring(1)), 40, 0, 3},
                {Integer.parseInt("/5".substring(1)), 41, 0, 3},

                {Integer.parseInt("/5".substring(1)), 44, 0, 3},
                {Integer.parseInt("/5".substring(1)), 45, 0, 3},
                {Integer.parseInt("/5".substring(1)), 43, 0, 3},

                {Integer.parseInt("/5".substring(1)), 47, 0, 3},
                {Integer.parseInt("/5".substring(1)), 46, 0, 3},
                {Integer.parseInt("/5".substring(1)), 50, 0, 3},

                {Integer.parseInt("/5".substring(1)), 52, 0, 3},
                {Integer.parseInt("/5".substring(1)), 55, 0, 3},
                {Integer.parseInt("/5".substring(1)), 53, 0, 3},

                {Integer.parseInt("/5".substring(1)), 58, 0, 3},
                {Integer.parseInt("/5".substring(1)), 59, 0, 3},
                {Integer.parseInt("/5".substring(1)), 60, 0, 3},

                {Integer.parseInt("/5".substring(1)), 63, 0, 3},
                {Integer.parseInt("/5".substring(1)), 61, 0, 3},
                {Integer.parseInt("/5".substring(1)), 62, 0, 3},

                {Integer.parseInt("/5".substring(1)), 67, 0, 3},
                {Integer.parseInt("/5".substring(1)), 66, 0, 3},
                {Integer.parseInt("/5".substring(1)), 68, 0, 3},

                {Integer.parseInt("/5".substring(1)), 70, 0, 3},
                {Integer.parseInt("/5".substring(1)), 72, 0, 3},
                {Integer.parseInt("/5".substring(1)), 73, 0, 3},

                {Integer.parseInt("/5".substring(1)), 75, 0, 3},
                {Integer.parseInt("/5".substring(1)), 76, 0, 3},
                {Integer.parseInt("/5".substring(1)), 80, 0, 3},

                {Integer.parseInt("/5".substring(1)), 78, 0, 3},
                {Integer.parseInt("/5".substring(1)), 79, 0, 3},
                {Integer.parseInt("/5".substring(1)), 81, 0, 3},

                {Integer.parseInt("/5".substring(1)), 86, 0, 3},
                {Integer.parseInt("/5".substring(1)), 85, 0, 3},
                {Integer.parseInt("/5".substring(1)), 92, 0, 3},

                {Integer.parseInt("/5".substring(1)), 88, 0, 3},
                {Integer.parseInt("/5".substring(1)), 84, 0, 3},
                {Integer.parseInt("/5".substring(1)), 89, 0, 3},


                {Integer.parseInt("/8".substring(1)), 0, 0, 3},

                {Integer.parseInt("/8".substring(1)), 1, 0, 3},

                {Integer.parseInt("/8".substring(1)), 3, 0, 3},

                {Integer.parseInt("/8".substring(1)), 5, 0, 3},

                {Integer.parseInt("/8".substring(1)), 6, 0, 3},
                {Integer.parseInt("/8".substring(1)), 8, 0, 3},
                {Integer.parseInt("/8".substring(1)), 9, 0, 3},
                {Integer.parseInt("/8".substring(1)), 10, 0, 3},
                {Integer.parseInt("/8".substring(1)), 11, 0, 3},

        };

        // eventTable receives the same array reference, not a copy, so writes through either name
        // change the one table. Each first column is parsed at class load: "/5".substring(1) is
        // "5", and parseInt returns 5. A string there without digits would throw
        // NumberFormatException, which surfaces as ExceptionInInitializerError and leaves the
        // class unusable. The first row alone ends with 1, 100; every other row ends with 0, 3.
        eventTable = eventTableB;

        // Starts at -1, so no row of eventTable is current until code assigns an index.
        currentEvent = -1;
        deadlineMs = 0;
        coins2 = 0;
        keys = 0;
        ammo = 0;
        dirty = false;
        pickupDelay = 10;
        lastChoice = 1;
        hudX = 0;
        currentLevel = 0;
        encoding = null;

        // Twelve ids in ascending order, from 1 up to 30; specialCount and specialIndex both start
        // at 0.
        specialIds = new byte[]{1, 3, 4, 10,
                12, 13, 14, 15,
                16, 21, 29, 30};
        specialCount = 0;
        specialIndex = 0;
        // Both exit coordinates start at -1, outside any non-negative position.
        exitX = -1;
        exitY = -1;
        exitState = 0;
        dirty4 = false;
        dialogBox = null;
        // 22 entries, written as seven groups of three plus one. Three of them are -1, which
        // cannot be used as an array index, so code must test a looked-up value before indexing
        // with it.
        tileIndexTable = new int[]{168, 169, 170,
                168, 169, 170,
                171, -1, -1,
                173, 172, 172,
                174, 177, -1,
                175, 177, 178,
                179, 176, 180,
                181};

        // assetNames, dialogStarts and dialogEnds all have length 3 * 5 = 15. assetNames starts as
        // 15 null references and the two int arrays as zeros, so an index valid for one is valid
        // for all three.
        assetNames = new String[3 * 5];
        dialogStarts = new int[3 * 5];
        dialogEnds = new int[3 * 5];
        // Two slots each.
        choiceX = new int[2];
        choiceY = new int[2];
        dialogActive = false;
        dialogPage = 0;
        actors = null;
        npcX = 0;
        animFrame = 0;
        npcTalking = false;

        // Fifteen values, rising by 6 from 19 to 97 and then by 13 to a final 110.
        jumpHeights = new int[]{19, 25, 31, 37, 43, 49, 55, 61, 67, 73, 79, 85, 91, 97, 110};
        // Copied once from the inherited base dimensions at class load; a later change to the
        // sources does not reach these copies.
        mapWidth2 = baseWidth;
        mapHeight2 = baseHeight;
        // mapFlagsA and mapFlagsB are each 3 by 25, and blobs is 3 by 125, five times 25 per row.
        // All start zeroed.
        mapFlagsA = new int[3][25];
        mapFlagsB = new int[3][25];
        blobs = new byte[3][125];
    }
}
