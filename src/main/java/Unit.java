/**
 * Unit holds one game entity's state, and a large block of static game-wide settings, input flags
 * and timers. The entity state covers an integer position kept in step with a 24.8 fixed-point
 * copy, two flag bit sets (anchor and extraFlagBits), a per-type stats array and the level
 * parameter array it was built from. Units live in per-index doubly linked lists: headsByType
 * starts a chain linked through parent and leader, and layerTails starts a second chain linked
 * through nextInCategory and childUnit. createEntity and spawnFromPool run initialize and then
 * insert the unit with ActorUpdater.insertSortedByPriority. unlinkFromList splices a unit out of
 * both chains and sets bit 4096, which is what spawnFromPool looks for when it recycles a pooled
 * unit. The position setters refresh neighbours whenever bounds exist, and adding or removing
 * certain single flags dispatches ActorUpdater events.
 */
final class Unit implements GameFlags, ScreenLayout, Renderable {
    static boolean frozen = false;
    static int tick;
    /**
     * Start of the parent-linked chain for each list index; findById walks index 1 and
     * findInSecondList walks index 2.
     */
    static Unit[] headsByType = new Unit[4];
    /**
     * Entry of the second chain for each list index, linked forward through nextInCategory and
     * back through childUnit; unlinkFromList moves it on when the first unit is removed.
     */
    static Unit[] layerTails = new Unit[4];
    static Unit playerUnit;
    /**
     * Shared rectangle reused by every overlapsBounds call, so each call overwrites the previous
     * camera rectangle.
     */
    private static int[] scratchBounds = new int[4];
    static Unit[] activeSlots = new Unit[25];
    static Unit[] reserveSlots = new Unit[25];
    public static boolean soundEnabled = true;
    static int[] selectableIds = new int[25];
    static Unit[] allUnits = new Unit[100];
    static Unit lastTarget;
    static boolean dirty = false;
    public static int KIND_TANK = 7;
    public static int KIND_JET = 13;
    public static int KIND_SHIP = 15;
    public static int KIND_INFANTRY = 9;
    public static int KIND_BASE = 1;
    public static int KIND_HQ = 2;
    public static int KIND_MINE = 6;
    public static boolean musicOn;
    public static boolean effectsOn;
    public static boolean isLocked;
    public static boolean isTutorial;
    public static boolean downHeld;
    public static boolean debug;
    public static boolean fullscreen;
    public static boolean gameOver;
    public static boolean drawGrid;
    public static boolean attackUp;
    public static boolean attackDown;
    public static boolean attackLeft;
    public static boolean attackRight;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySelect;
    public static boolean keyBack;
    public static boolean keyStar;
    public static boolean keyHash;
    int tileX;
    int tileY;
    int elapsed;
    int stepX;
    public static int noIndex = -1;
    // pending state: high 16 bits the state, low 16 bits the step; -86065491 means none
    int flags = -86065491;
    /**
     * Next unit in the headsByType chain; lookups advance through this field.
     */
    Unit parent;
    /**
     * Previous unit in the headsByType chain; null means this unit is the head.
     */
    Unit leader;
    Unit nextInCategory;
    Unit childUnit;
    int type;
    /**
     * Acts as the unit's id: lookups compare it to the requested id, and pooled units get ids of
     * -1000 and below.
     */
    int health;
    int posX;
    int posY;
    int cooldown;
    int offsetX;
    int offsetY;
    int moveDX;
    int moveDY;
    /**
     * 24.8 fixed-point copy of posX, so posX 12 is stored as 3072.
     */
    int preciseX;
    int preciseY;
    /**
     * Main flag bit set read and written by hasFlag, addFlag and removeFlag; initialize loads it
     * from props[4].
     */
    int anchor;
    int extraFlagBits;
    /**
     * Sized by MathHelper.tableValueA(type, 16) on a fresh initialize; the property accessors
     * index it at per-type offsets.
     */
    int[] stats;
    /**
     * The props array passed to initialize, kept by reference: 0 id, 1 and 2 position, 3 initial
     * state, 4 anchor flags, 5 extra flags; 7 and 8 bound the x range and 12 supplies the type 12
     * cooldown.
     */
    int[] levelParams = null;
    Unit[] children = null;
    int[] bounds;
    int currentFrame;
    int frameStep;
    public int packedPosition;    // group id (high 16) + index (low 16)
    public int packedTarget;
    public int packedExtra;
    Sprite sprite;
    /**
     * Live count of pooled units: spawnFromPool raises it, and unlinkFromList lowers it for ids at
     * or below -1000 that carry flag 8192.
     */
    private static int createdCount;
    /**
     * Base for the next pooled id; spawnFromPool resets it to createdCount when no pooled unit is
     * live or it passes 1024.
     */
    private static int lastCreatedCount;
    /**
     * One ten-unit pool per slot: typeId 32 shares slot 0, and any other typeId uses slot -typeId,
     * so typeIds -15 through 0 map to slots 15 through 0.
     */
    static Unit[][] pool = new Unit[16][];
    static int[] layerCounts = new int[4];
    static int[] cache = new int[150];
    /**
     * Read by hasStatusBit, so it must be assigned before that method is called.
     */
    static int[] altCache = null;
    static byte[] byteBuffer;
    static byte[] paletteData;
    static int[] posBuffer = new int[4];
    private static int[] lastPerLayer = new int[4];
    private static int[] cacheB = new int[4];
    static int killCount;
    static int downLane;
    static int buildCount;
    static int rightLane;
    static int waveIndex;
    static int spawnTimer;
    static boolean flagged;
    static boolean bonusFlag = false;
    public static int activeSprites;
    public static boolean showHints = true;
    public static boolean paused = false;
    public static boolean cheatsEnabled = false;
    public static int lastSeed = -86065491;
    public static long seed = -86065491L;
    public static boolean replayMode = false;
    public static int bufferSize = 1024;
    private static int mapWidthCap = 5120;
    public static int playerLimit;
    static int difficulty = 0;
    static final int[] difficultyLimits = {100, 150, 200};
    static int difficultyDefault = 2;
    static boolean isCameraLocked;
    private static boolean isPlacing;
    static int dragCount;
    private static boolean isDragging;
    static int baseVolume;
    private static int scrollStep;
    static int frameDelay;
    public static Sprite board;
    public static int score;
    public static int bestScore;
    private static int flashDuration;
    static int direction;
    private static int lastLayer;
    static boolean fastForward;
    static int moveTimer;
    private static int hoverLimit;
    private static int refreshTimerA;
    private static int refreshInterval;
    private static int selectedIndex;
    private static int eventCount;
    private static int eventState;
    private int tickCounter;
    public static boolean hasFocus;
    private static boolean canInteract;
    static Unit guardUnit;
    private static Unit enemyUnit;
    private static Unit dragEntity;
    static Unit[] candidateList;
    private static int hoverX;
    private static int hoverY;
    private static int lastSlotA;
    private static int lastSlotC;
    private static int holdTicks;
    private static int idleLimit;
    static Unit cursorEntity;
    static int cursorX;
    static int cursorY;
    static int cursorMode;
    public static byte[] buffer;
    public static boolean isSplitScreen;
    public static boolean dirtyFlag;
    public static int spawnedCount;
    public static int messageDuration;
    public static boolean vibrationEnabled;
    static final int baseHeight;
    static final int[] layoutSpans;
    public static boolean isRepairing;
    public static int tileSize;
    public static final int[] sizes;
    public boolean isAlive = false;
    public static int refreshTimerB;
    private static int cooldownTimer;
    private static int eventTimer;
    static final int buttonRow;
    public static int buttonCount;
    private static boolean isHovering;
    private static int hoverTicks;
    private static boolean eventActive;
    private static int pickRange;
    private static int killSpeed;
    public static long frameTimeNs;
    public static int lastIndex;
    private int entityGroup;
    static final int[] compactLayout;

    static {
        int[] seedDefaults = {-86065491, -86065491, 5};
        isCameraLocked = false;
        isPlacing = false;
        isDragging = false;
        baseVolume = 256;
        scrollStep = 10;
        frameDelay = 30;
        board = null;
        flashDuration = 1500;
        direction = 768;
        fastForward = false;
        refreshInterval = 8000;
        selectedIndex = -1;
        hasFocus = true;
        canInteract = true;
        guardUnit = null;
        enemyUnit = null;
        dragEntity = null;
        candidateList = new Unit[15];
        lastSlotA = -1;
        lastSlotC = -1;
        holdTicks = -1;
        idleLimit = 1000;
        cursorEntity = null;
        buffer = new byte[64];
        isSplitScreen = false;
        dirtyFlag = false;
        messageDuration = 3000;
        vibrationEnabled = true;
        baseHeight = ByteIO.scale(15);
        layoutSpans = new int[]{3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};
        // Integer arithmetic gives 1.8 times the cell size, so a cellSize of 20 yields 36.
        tileSize = ScreenLayout.cellSize * 18 / 10;
        sizes = new int[]{ScreenLayout.cellSize * 18 / 10, ScreenLayout.cellSize * 18 / 10, ScreenLayout.cellSize};
        int[] barDefaults = {3, 0, 0, 1, 0, 80};
        int[] rangeDefaults = {0, 0, 150};
        int[] entryDefaults = {1, 0, 0, 5, 4, 0, 110, 33, 0, 112, 24, 0, 114, 25, 0};
        buttonRow = ByteIO.scale(45);
        isHovering = false;
        eventActive = false;
        compactLayout = new int[]{3, 0, 30, 1, 0, 176};
    }

    /**
     * Clears flag 1024 only once the unit's bounds have come into the camera view.
     */
    final void refreshIfDirty() {
        if (this.hasFlag(1024) && this.overlapsBounds()) {
            this.removeFlag(1024);
        }
    }

    /**
     * Builds the camera rectangle from GameWorld's camera position and the screen size, then tests
     * it against the unit's own bounds; a unit without bounds counts as not overlapping.
     */
    public final boolean overlapsBounds() {
        int[] rect;
        (rect = scratchBounds)[0] = GameWorld.cameraX;
        rect[1] = GameWorld.cameraY;
        rect[2] = GameWorld.cameraX + ScreenLayout.screenWidth;
        rect[3] = GameWorld.cameraY + ScreenLayout.screenHeight;
        int[] ownBounds;
        if ((ownBounds = this.bounds) == null) {
            return false;
        }
        return MathHelper.rectsOverlap(rect, ownBounds);
    }

    /**
     * Scales ScreenLayout.rowHeight by volume/256 and skips the multiply at the full 256;
     * fast-forward forces 128, so a rowHeight of 40 becomes 20.
     */
    static void setVolume(Unit unit, int volume) {
        if (fastForward) {
            volume = 128;
        }
        if (unit.sprite != null) {
            int scaled = volume == 256 ? ScreenLayout.rowHeight : ScreenLayout.rowHeight * volume >> 8;
            unit.sprite.setVolume(scaled);
        }
    }

    /**
     * Linear scan of list 1 comparing ids; negative ids return null at once, so pooled units with
     * ids of -1000 and below cannot be found here. The boolean is not read.
     */
    public static Unit findById(int id, boolean unused) {
        if (id < 0) {
            return null;
        }
        for (Unit unit = headsByType[1]; unit != null; unit = unit.parent) {
            if (unit.health == id) {
                return unit;
            }
        }
        return null;
    }

    final void removeFromMainList() {
        unlinkFromList(1);
    }

    /**
     * Event 9 is dispatched first, while the links are still intact. Bit 0x1000 is set directly
     * rather than through addFlag, so no flag event fires, and the bit marks the unit for reuse in
     * spawnFromPool. When the unit had no leader or childUnit, the list entry moves on to its
     * successor.
     */
    final void unlinkFromList(int listIndex) {
        ActorUpdater.dispatchEvent(this, 9, 0, 0);
        // Only pooled ids at or below -1000 with flag 8192 give back a createdCount.
        if (hasFlag(8192) && this.health <= -1000) {
            createdCount--;
        }
        this.anchor |= 0x1000;
        if (this.leader != null) {
            this.leader.parent = this.parent;
        } else {
            headsByType[listIndex] = this.parent;
        }
        if (this.parent != null) {
            this.parent.leader = this.leader;
        }
        this.parent = null;
        this.leader = null;
        if (this.childUnit != null) {
            this.childUnit.nextInCategory = this.nextInCategory;
        } else {
            layerTails[listIndex] = this.nextInCategory;
        }
        if (this.nextInCategory != null) {
            this.nextInCategory.childUnit = this.childUnit;
        }
        this.nextInCategory = null;
        this.childUnit = null;
    }

    /**
     * Scans selectableIds up to the first -1 or the end of the array; the first unit whose bounds
     * contain the point becomes both lastTarget and GameWorld.selectedUnit, and a miss changes
     * neither.
     */
    static void selectEntityAt(int x, int y) {
        for (int i = 0; i < selectableIds.length && selectableIds[i] != -1; i++) {
            Unit unit;
            if ((unit = findById(selectableIds[i], false)) != null && MathHelper.isInsideBounds(x, y, unit.bounds)) {
                lastTarget = unit;
                GameWorld.selectedUnit = unit;
                return;
            }
        }
    }

    public final void initFromData(int type, int[] data) {
        initWithLayout(type, data, null);
    }

    private void initWithLayout(int typeId, int[] props, Animation layout) {
        initialize(typeId, props, layout, true);
    }

    /**
     * When fresh is false the unit comes from the pool, so children, stats and the existing sprite
     * are reused and only the animation is swapped; that path needs a sprite already present. When
     * no layout is given, the sprite comes from spriteIndexByType, but only for types 0 to 499.
     * The switch then sets per-type cooldowns, and cooldown feeds the high bits of computeSortKey.
     */
    private void initialize(int typeId, int[] props, Animation layout, boolean fresh) {
        this.type = typeId;
        this.health = props[0];
        this.tileX = this.posX = props[1];
        this.tileY = this.posY = props[2];
        this.preciseX = this.posX << 8;
        this.preciseY = this.posY << 8;
        // Zeroes offsets and velocity so that a recycled unit does not keep the motion it had
        // before.
        this.prepareAttack();
        this.anchor = props[4];
        this.extraFlagBits = props[5];
        this.cooldown = 200;
        this.levelParams = props;
        if (fresh) {
            Unit self = this;
            int childCount = MathHelper.tableValueB(this.type, 16);
            int statCount = MathHelper.tableValueA(self.type, 16);
            if (childCount > 0) {
                self.children = new Unit[childCount];
            }
            if (statCount > 0) {
                self.stats = new int[statCount];
            }
        }
        Animation anim = layout;
        short spriteIndex;
        if (layout == null && this.type > -1 && this.type < 500 && (spriteIndex = Renderable.spriteIndexByType[this.type]) != -1) {
            anim = GameWorld.animations[spriteIndex];
        }
        if (anim != null) {
            if (fresh) {
                this.sprite = new Sprite(anim, this.posX, this.posY);
            } else {
                this.sprite.setAnimation(anim);
            }
            // props[3] is the initial state, applied only when a sprite exists.
            if (this.sprite != null) {
                this.clearAndSet(props[3]);
            }
        }
        this.getNeighbours();
        if (this.type > -1 && this.type < 500) {
            this.tryMoveTo(0, 0);
        }
        switch (this.type) {
            case -11:
            case -8:
            case -2:
                this.addFlag(32768);
                this.cooldown = 202;
                break;
            case -6:
                this.addFlag(768);
                this.cooldown = 1000;
                return;
            case -4:
                this.addFlag(512);
                // Reads the sprite's current frame, so type -4 needs an animation to resolve.
                this.setTarget(this.sprite.currentFrameId(), -1);
                return;
            // Hero setup: stats needs at least 45 entries for slots 43 and 44. The hero enters
            // state 524288 in level mode 2 and state 65536 otherwise, and a first visit to level 0
            // also places it at (120, 245) before snapping.
            case 0:
                {
                    GameWorld.heroUnit = this;
                    playerUnit = this;
                    this.stats[43] = 100;
                    this.stats[44] = 100;
                    this.cooldown = 201;
                    this.anchor |= 0x100;
                    board = new Sprite(anim, this.posX, this.posY);
                    if (GameWorld.levelModes[GameWorld.levelIndex] == 2) {
                        this.tryMoveTo(524288, 0);
                        return;
                    }
                    this.tryMoveTo(65536, 0);
                    if (GameWorld.firstVisit && GameWorld.levelIndex == 0) {
                        this.posX = 120;
                        this.posY = 245;
                    }
                    this.snapToGrid();
                    return;
                }
            case 1:
                this.cooldown = 30;
                return;
            case 12:
                this.sprite.setAnimation(GameWorld.animations[8]);
                this.clearAndSet(props[3]);
                this.cooldown = this.levelParams[12];
                return;
            case 44:
                this.cooldown = 1000;
                return;
            case 48:
                this.cooldown = 50;
                return;
            case 60:
                this.cooldown = 11;
                return;
            case 76:
                this.cooldown = 31;
                this.addFlag(32768);
                return;
            case 500:
                this.cooldown = 0;
                return;
            case 501:
                this.cooldown = 20;
                Sprite.spawnEffect(0, this.posX, this.posY);
                return;
            case 503:
                this.cooldown = 31;
                Sprite.spawnEffect(1, this.posX, this.posY);
                return;
            default:
                break;
        }
    }

    final void resetAnimation() {
        ActorUpdater.updatePosition(this);
        this.getNeighbours();
        ActorUpdater.dispatchEvent(this, 0, -1, -1);
    }

    /**
     * The hero (type 0) refuses to re-enter step 3 while already on step 3. Otherwise the current
     * state is kept and only the step is requested.
     */
    final boolean tryStep(int step) {
        if (this.type == 0 && this.frameStep == 3 && step == 3) {
            return false;
        }
        return ActorUpdater.setActorState(this, this.currentFrame, step, -1, -86065491);
    }

    final boolean tryMoveTo(int x, int y) {
        return ActorUpdater.setActorState(this, x, y, -1, -86065491);
    }

    /**
     * Applies the stored pending state once the sprite's animation has finished. For example,
     * pending 65538 splits into state 65536 and step 2. If that equals the current state and step,
     * frameStep is stepped back one so the request differs from the current one. The sentinel is
     * restored before tryMoveTo runs, so the pending state is applied once.
     */
    final void cancelPendingMove() {
        if (this.sprite != null && this.flags != -86065491 && this.sprite.isFinished()) {
            int pending = this.flags;
            if ((this.flags & ~0xffff) == this.currentFrame && (this.flags & 0xffff) == this.frameStep) {
                this.frameStep--;
            }
            this.flags = -86065491;
            this.tryMoveTo(pending & ~0xffff, pending & 0xffff);
        }
    }

    /**
     * Mirrors the column when facing right and the row when flag 2 is set, so (5, 3) with both
     * conditions true becomes a velocity of (-5, -3).
     */
    final void moveByOffset(int column, int row) {
        Unit self = this;
        if (self.isFacingRight()) {
            column = -column;
        }
        if (self.hasFlag(2)) {
            row = -row;
        }
        self.setMoveVelocity(column, row);
    }

    /**
     * Converts the world position into screen coordinates by subtracting the view origin, then
     * advances the sprite.
     */
    final void updateSpriteOffset() {
        if (this.sprite != null) {
            int screenX = this.posX - Sprite.viewOriginX();
            int screenY = this.posY - Sprite.viewOriginY();
            this.sprite.setPosition(screenX, screenY);
            this.sprite.update();
        }
    }

    /**
     * Cooldown occupies bits 20 and up, packed Y bits 10 to 19 and packed X the low bits. For
     * example, cooldown 1, packed Y 3 and packed X 5 give 1048576 + 3072 + 5 = 1051653. Cooldown
     * orders first only while the packed coordinates stay below 1024.
     */
    final int computeSortKey() {
        return (this.cooldown << 20) + (ByteIO.packCoord(this.posY) << 10) + ByteIO.packCoord(this.posX);
    }

    final void setPosition(int x, int y) {
        if (x == this.posX && y == this.posY) {
            return;
        }
        this.setX(x);
        this.setY(y);
    }

    /**
     * Moves posX by x - offset, so posX 100 with offset 20 and x 30 becomes 110.
     */
    final void setXFromOffset(int x, int offset) {
        this.setX(this.posX - offset + x);
    }

    /**
     * Keeps posX, tileX and preciseX in step; an unchanged value returns early and skips the
     * neighbour refresh.
     */
    final void setX(int x) {
        if (x == this.posX) {
            return;
        }
        this.posX = x;
        this.tileX = x;
        this.preciseX = x << 8;
        this.updateFrame();
    }

    final void setY(int y) {
        if (y == this.posY) {
            return;
        }
        this.posY = y;
        this.tileY = y;
        this.preciseY = y << 8;
        this.updateFrame();
    }

    final void setMoveDX(int value) {
        this.moveDX = value;
    }

    final void setMoveDY(int value) {
        this.moveDY = value;
    }

    // takes 24.8 fixed-point coordinates
    private void setPreciseXY(int x, int y) {
        if (x == this.preciseX && y == this.preciseY) {
            return;
        }
        this.posX = x;
        this.preciseX = x;
        this.preciseY = y;
        this.tileX = this.posX = x >> 8;
        this.tileY = this.posY = y >> 8;
        this.updateFrame();
    }

    /**
     * Neighbours are refreshed only for units that already have bounds.
     */
    private void updateFrame() {
        if (this.bounds != null) {
            this.getNeighbours();
        }
    }

    private void setMoveVelocity(int column, int row) {
        this.moveDX = column;
        this.moveDY = row;
    }

    final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    private void setOffsetX(int x) {
        this.offsetX = x;
    }

    final void clearOffsets() {
        this.offsetX = 0;
        this.moveDX = 0;
    }

    final void prepareAttack() {
        this.offsetY = 0;
        this.offsetX = 0;
        this.moveDY = 0;
        this.moveDX = 0;
    }

    /**
     * Keeps the high 16 bits in place without shifting, so 0x30005 gives 0x30000 here and 5 from
     * getLocalId.
     */
    final int getGroupId() {
        return this.packedPosition & ~0xffff;
    }

    final int getLocalId() {
        return this.packedPosition & 0xffff;
    }

    public static Unit createEntity(int typeId, int[] data) {
        return createWithData(typeId, 1, data, null);
    }

    /**
     * Ids run down from -1000, so with no pooled unit live the first id is -1000. The scan counts
     * occupied slots and stops at the first unit flagged 4096. New units fill index used, which
     * assumes the slots fill from 0 upward. A full pool returns an unpooled unit that is still
     * counted in createdCount.
     */
    public static Unit spawnFromPool(int typeId, int x, int y, int initialState, int reserved, Animation layout) {
        if (createdCount == 0 || lastCreatedCount > 1024) {
            lastCreatedCount = createdCount;
        }
        int id = -1000 - lastCreatedCount;
        boolean shared = typeId == 32;
        int slot = shared ? 0 : -typeId;
        if (pool[slot] == null) {
            if (shared) {
                pool[0] = new Unit[10];
            } else {
                pool[slot] = new Unit[10];
            }
        }
        Unit reusable = null;
        int used = 0;
        for (int i = 0; i < 10; i++) {
            if (pool[slot][i] != null) {
                used++;
                if (pool[slot][i].hasFlag(4096)) {
                    reusable = pool[slot][i];
                    break;
                }
            }
        }
        Unit result;
        if (reusable == null) {
            if (used < 10) {
                // The anchor value 24576 combines 16384 and 8192, and the 8192 bit lets
                // unlinkFromList lower createdCount later.
                Unit created = createWithData(typeId, 3, new int[]{id, x, y, initialState, 24576, 0}, layout);
                pool[slot][used] = created;
                result = created;
            } else {
                result = createWithData(typeId, 3, new int[]{id, x, y, initialState, 24576, 0}, layout);
            }
        } else {
            // A recycled unit is taken out of its old place, its params array is overwritten in
            // place, and it is reinserted into list 3. Reloading anchor from params[4] also clears
            // the 4096 reuse mark.
            GameState.unlinkNode(reusable);
            int[] params;
            (params = reusable.levelParams)[0] = id;
            params[1] = x;
            params[2] = y;
            params[3] = initialState;
            params[4] = 24576;
            params[5] = 0;
            reusable.initialize(typeId, params, layout, false);
            ActorUpdater.insertSortedByPriority(reusable, 3);
            result = reusable;
        }
        createdCount++;
        lastCreatedCount++;
        return result;
    }

    private static Unit createWithData(int typeId, int listId, int[] data, Animation layout) {
        Unit unit;
        (unit = new Unit()).initWithLayout(typeId, data, layout);
        ActorUpdater.insertSortedByPriority(unit, listId);
        return unit;
    }

    final void notifyRemoved() {
        GameState.unlinkNode(this);
    }

    public final boolean hasExtraFlag(int mask) {
        return (this.extraFlagBits & mask) != 0;
    }

    public final void addExtraFlag(int mask) {
        this.extraFlagBits |= mask;
    }

    public final void removeExtraFlag(int mask) {
        this.extraFlagBits &= ~mask;
    }

    public final boolean hasFlag(int mask) {
        return (this.anchor & mask) != 0;
    }

    /**
     * Only an exact mask of 32 or 4096 dispatches event 3; a combined mask such as 32 | 128 sets
     * the bits silently.
     */
    public final void addFlag(int mask) {
        this.anchor |= mask;
        if (mask == 32) {
            ActorUpdater.dispatchEvent(this, 3, mask, 0);
            return;
        }
        if (mask == 4096) {
            ActorUpdater.dispatchEvent(this, 3, mask, 0);
        }
    }

    /**
     * Only an exact mask of 32 dispatches event 4 on removal.
     */
    public final void removeFlag(int mask) {
        this.anchor &= ~mask;
        if (mask == 32) {
            ActorUpdater.dispatchEvent(this, 4, mask, 0);
        }
    }

    /**
     * Same scan as findById, over list 2.
     */
    private static Unit findInSecondList(int id) {
        if (id < 0) {
            return null;
        }
        for (Unit unit = headsByType[2]; unit != null; unit = unit.parent) {
            if (unit.health == id) {
                return unit;
            }
        }
        return null;
    }

    public final void setActive(boolean active) {
        if (active) {
            this.addFlag(1);
            return;
        }
        this.removeFlag(1);
    }

    public final void deactivate() {
        this.removeFlag(1);
    }

    public final void activate() {
        this.addFlag(1);
    }

    // types 1 and 10 have the facing bit inverted
    public final boolean isFacingLeft() {
        if (this.type != 1 && this.type != 10) {
            return !this.hasFlag(1);
        }
        return this.hasFlag(1);
    }

    public final boolean isFacingRight() {
        return !this.isFacingLeft();
    }

    /**
     * True when the unit faces left with its centre at or left of the other's, or faces right with
     * its centre at or right of it, so equal centres give true.
     */
    public final boolean isAbove(Unit other) {
        Unit self = this;
        if (self.isFacingLeft() && self.getCenterX() <= other.getCenterX()) {
            return true;
        }
        if (self.isFacingRight() && self.getCenterX() >= other.getCenterX()) {
            return true;
        }
        return false;
    }

    /**
     * Flips facing when the other unit fails isAbove. Type 71 then shifts 10 pixels, moving left
     * if it now faces left and right otherwise.
     */
    final void followTarget(Unit other) {
        if (other != null && !this.isAbove(other)) {
            this.setActive(!this.hasFlag(1));
            if (this.type == 71) {
                this.setX(this.posX - (this.isFacingLeft() ? 10 : -10));
            }
        }
    }

    final void clearTargets() {
        this.setActive(!this.hasFlag(1));
    }

    public final void setShielded(boolean shielded) {
        if (shielded) {
            this.addFlag(2048);
            return;
        }
        this.removeFlag(2048);
    }

    public final boolean isShielded() {
        return this.hasFlag(2048);
    }

    public final boolean isHighlighted() {
        return this.hasFlag(4096);
    }

    /**
     * Indexes past the end of levelParams are ignored.
     */
    public final void triggerSpawnSlot(int index) {
        if (index < this.levelParams.length) {
            triggerEvent(this.levelParams[index]);
        }
    }

    // a negative id switches the trigger off instead of firing it
    private static void triggerEvent(int eventId) {
        // When the id names a trigger, a negative id switches it off and clears
        // GameWorld.triggerChanged. When the id names a unit instead, that unit's alive state is
        // toggled whatever the sign.
        boolean negate = false;
        if (eventId == -1) {
            return;
        }
        if (eventId < 0) {
            negate = true;
            eventId = -eventId;
        }
        int triggerIndex;
        if ((triggerIndex = GameWorld.findTriggerIndex(eventId)) >= 0) {
            if (negate) {
                GameWorld.setTriggerState(triggerIndex, false, false, true);
                GameWorld.triggerChanged = false;
                return;
            }
            GameWorld.fireTrigger(triggerIndex);
            return;
        }
        Unit unit;
        if ((unit = findById(eventId, false)) != null) {
            if (unit.hasFlag(32)) {
                unit.markDead();
                return;
            }
            unit.markAlive();
        }
    }

    /**
     * Clearing 32 dispatches event 4. Type 17 also becomes lastTarget and triggers
     * GameState.collectVisible.
     */
    public final void markDead() {
        this.removeFlag(32);
        this.removeFlag(128);
        if (this.type == 17) {
            lastTarget = this;
            GameState.collectVisible();
        }
    }

    public final void markAlive() {
        this.addFlag(32);
        this.addFlag(128);
    }

    /**
     * Units marked 4096 for reuse are not given flag 16384.
     */
    public final void advanceTurn() {
        if (!this.hasFlag(4096)) {
            this.addFlag(16384);
        }
    }

    /**
     * Tests the column just past the right edge (bounds[3] + 1) for a non-negative direction and
     * just before bounds[1] otherwise; bounds must be set.
     */
    public final boolean hasPendingAction() {
        if (direction >= 0) {
            return MathHelper.isWithinRange(this.posX, this.bounds[3] + 1);
        }
        return MathHelper.isWithinRange(this.posX, this.bounds[1] - 1);
    }

    public final boolean hasStatusBit(int bit) {
        int index;
        // Non-negative types index directly, and type -t maps to typeCount + t - 1, so with
        // typeCount 100 type -3 reads index 102; only types down to -15 pass the limit.
        if ((index = this.type >= 0 ? this.type : -this.type + Renderable.typeCount - 1) < Renderable.typeCount + 15) {
            return (altCache[index] & 1 << bit) != 0;
        }
        return false;
    }

    /**
     * The arrival radius is half plus an eighth of the range, plus one, so a range of 1024 gives
     * 512 + 128 + 1 = 641.
     */
    private boolean tryMoveWithinRange(int targetX, int targetY, int range) {
        return this.tryMoveToward(targetX, targetY, range, (Math.abs(range) >> 1) + (Math.abs(range) >> 3) + 1, true, true, this.preciseX, this.preciseY);
    }

    private boolean tryMoveDefault(int x, int y) {
        // In 24.8 units the speed is 30 pixels and the arrival radius is 15 pixels.
        return this.tryMoveToward(x, y, 7680, 3840, true, true, this.preciseX, this.preciseY);
    }

    /**
     * All coordinates are 24.8 fixed point. Flag 524288 records that the previous call was still
     * travelling, so the overshoot test applies only from the second step on. On arrival, type 6
     * takes the remaining delta as its velocity, and other types stop and snap onto the target one
     * axis at a time.
     */
    private boolean tryMoveToward(int targetX, int targetY, int speed, int arriveRadius, boolean limitX, boolean limitY, int fromX, int fromY) {
        int dx = targetX - fromX;
        int dy = targetY - fromY;
        int distance;
        boolean arrived = (distance = MathHelper.approxDistance(dx, dy)) <= arriveRadius;
        if (!arrived) {
            // overshoot: the target now lies behind the last step
            if (this.hasFlag(524288) && ByteIO.dot((fromX >> 8) - (targetX >> 8), (fromY >> 8) - (targetY >> 8), this.tileX - (this.preciseX >> 8), this.tileY - (this.preciseY >> 8)) < 0) {
                arrived = true;
            }
            this.addFlag(524288);
        }
        if (arrived) {
            this.removeFlag(524288);
        }
        if (arrived) {
            switch (this.type) {
                case 6:
                    this.moveDX = dx;
                    this.moveDY = dy;
                    break;
                default:
                    this.prepareAttack();
                    this.setPreciseXY(targetX + this.preciseX - fromX, this.preciseY);
                    this.setPreciseXY(this.preciseX, targetY + this.preciseY - fromY);
                    break;
            }
            return true;
        }
        if (dx != 0) {
            // Velocity is the speed scaled by dx/distance, so speed 7680 with dx 3000 and distance
            // 5000 gives 4608; an axis with zero delta keeps its previous velocity.
            this.moveDX = ByteIO.fixedDiv(ByteIO.fixedMul(speed, dx), distance);
        }
        if (dy != 0) {
            this.moveDY = ByteIO.fixedDiv(ByteIO.fixedMul(speed, dy), distance);
        }
        return false;
    }

    /**
     * Gap between facing edges, with bounds[0] as the left edge and bounds[2] as the right. For
     * example, boxes 0..10 and 15..25 give 5, and the absolute value makes overlaps positive too.
     */
    final int distanceToEntity(Unit other) {
        if (other == null) {
            return 0;
        }
        return Math.abs(other.getCenterX() > this.getCenterX() ? other.bounds[0] - this.bounds[2] : this.bounds[0] - other.bounds[2]);
    }

    /**
     * Larger of the horizontal and vertical centre differences; a null unit gives 0.
     */
    private int chebyshevDistance(Unit other) {
        if (other == null) {
            return 0;
        }
        return ByteIO.maxOf(ByteIO.absOf(this.getCenterX() - other.getCenterX()), ByteIO.absOf(this.getCenterY() - other.getCenterY()));
    }

    /**
     * The allowed x range is the spawn x plus offsets 7 and 8, so spawn 100 with offsets -20 and
     * 30 clamps to 80..130.
     */
    final void clampX() {
        if (this.posX < this.levelParams[7] + this.levelParams[1]) {
            this.setX(this.levelParams[7] + this.levelParams[1]);
            return;
        }
        if (this.posX > this.levelParams[8] + this.levelParams[1]) {
            this.setX(this.levelParams[8] + this.levelParams[1]);
        }
    }

    final boolean isOutOfRange(int x) {
        if (x >= this.levelParams[7] + this.levelParams[1] && x <= this.levelParams[8] + this.levelParams[1]) {
            return false;
        }
        return true;
    }

    final boolean isOutsideRangeX() {
        if (this.posX >= this.levelParams[7] + this.levelParams[1] && this.posX <= this.levelParams[8] + this.levelParams[1]) {
            return false;
        }
        return true;
    }

    /**
     * Stats slot at the type's table-9 offset; getProperty1 and setProperty1 use the next slot.
     */
    public final int getLinkedCount() {
        int index = 0 + MathHelper.tableValueA(this.type, 9);
        return this.stats[index];
    }

    public final void setProperty0(int value) {
        int index = 0 + MathHelper.tableValueA(this.type, 9);
        this.stats[index] = value;
        GameWorld.statsDirty = true;
    }

    private int getProperty1() {
        int index = 1 + MathHelper.tableValueA(this.type, 9);
        return this.stats[index];
    }

    /**
     * Writes the second slot and then copies the value into the first through setProperty0, which
     * also marks GameWorld.statsDirty.
     */
    public final void setProperty1(int value) {
        int index = 1 + MathHelper.tableValueA(this.type, 9);
        this.stats[index] = value;
        this.setProperty0(value);
    }

    /**
     * Property 2 lives at the type's table-11 offset and property 3 at its table-12 offset in
     * stats.
     */
    public final int getProperty2() {
        int index = 0 + MathHelper.tableValueA(this.type, 11);
        return this.stats[index];
    }

    public final void setProperty2(int value) {
        int index = 0 + MathHelper.tableValueA(this.type, 11);
        this.stats[index] = value;
    }

    public final int getProperty3() {
        int index = 0 + MathHelper.tableValueA(this.type, 12);
        return this.stats[index];
    }

    public final void setProperty3(int value) {
        int index = 0 + MathHelper.tableValueA(this.type, 12);
        this.stats[index] = value;
    }
}
