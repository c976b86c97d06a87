/*
 * Holds the canvas's shared static state and the level-loading, entity-parsing and soft-key HUD
 * drawing code that uses it. loadLevel builds the tile layers, reads the map size and fills
 * saveBuffer, and getTile later reads cells from that buffer. loadEntities walks packed entity
 * records, hands each one's values to GameEngine and totals a byte count used to allocate
 * cacheBytes. setPendingAction and resetPendingAction set hoverIndex and focusIndex, which
 * drawHud3 reads on each draw to choose the soft-key icons. unloadLevel drops the layer sprites
 * and reloads the widgets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static TouchMenuController engine;
    private static int[][] grid;
    public static boolean paused;
    public static int levelIndex;
    public static int animFrame3;
    private static int mapWidth;
    private static int mapHeight;
    public static int equipped;
    public static int pixelHeight;
    private static byte[] saveBuffer;
    private static int focusIndex;
    private static int hoverIndex;
    private static boolean initialized;
    private static int[] itemVisible;
    private static byte[] collisionMapB;
    private static int[] ammoTypes;
    private static int[] iconIds;
    private static int[] labelIds;
    public static byte[] cacheBytes;
    static Sprite2[] sprites;
    public static Sprite2[] layers;
    private static GameEngine[] actors;
    public static Graphics screenGraphics = null;
    static int screenWidth = 400;
    static int screenHeight = 240;

    /**
     * Looks up the map cell at row-major index x + y * mapWidth; for example, with mapWidth 50 the
     * cell (3, 2) is index 103. Any coordinate outside 0..mapWidth-1 or 0..mapHeight-1 returns 20
     * rather than throwing. Before loadLevel has run, mapWidth and mapHeight are 0, so every call
     * returns 20.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return saveBuffer[x + y * mapWidth];
        }
        return 20;
    }

    private static void loadLevel() {
        // Passes the screen size enlarged by 20 pixels in each dimension, together with 20 and 20.
        Sprite.setBounds(screenWidth + 20, screenHeight + 20, 20, 20);
        byte[] buffer;
        // The scratch buffer's size depends only on levelIndex, and any index above 8 gets 80000
        // bytes. The same array is given to both tile layers below.
        switch (levelIndex) {
            case 0: {
                buffer = new byte[100000];
                break;
            }
            case 1: {
                buffer = new byte[62812];
                break;
            }
            case 2: {
                buffer = new byte[65000];
                break;
            }
            case 3: {
                buffer = new byte[52000];
                break;
            }
            case 4: {
                buffer = new byte[65000];
                break;
            }
            case 5: {
                buffer = new byte[100000];
                break;
            }
            case 6: {
                buffer = new byte[48910];
                break;
            }
            case 7: {
                buffer = new byte[71200];
                break;
            }
            case 8: {
                buffer = new byte[56340];
                break;
            }
            default: {
                buffer = new byte[80000];
                break;
            }
        }
        // collisionMapB holds five entries per level, so level 2 reads offsets 11 and 12 for its
        // two layers. An entry of -1 skips that layer's setup completely.
        if (collisionMapB[1 + levelIndex * 5] != -1) {
            int idx1 = 4;
            byte[] bs2 = GameCanvas.loadResource(4);
            int idx2 = 2;
            byte[] bs3 = GameCanvas.loadResource(2);
            int idx3 = 3;
            // Layer 0 is built from resources 4, 2 and 3 with sprite layers[103], so that entry
            // must already be loaded.
            Sprite.init(0, bs2, bs3, GameCanvas.loadResource(3), layers[103], 0, 16, 0, 0);
            Sprite.setFlags(0, 1, 1);
            Sprite.setTiles(0, buffer);
        }
        if (collisionMapB[2 + levelIndex * 5] != -1) {
            int idx1 = 7;
            byte[] bs2 = GameCanvas.loadResource(7);
            int idx2 = 5;
            byte[] bs3 = GameCanvas.loadResource(5);
            int idx3 = 6;
            // Layer 1 mirrors layer 0 but uses resources 7, 5 and 6 and sprite layers[104].
            Sprite.init(1, bs2, bs3, GameCanvas.loadResource(6), layers[104], 0, 16, 0, 0);
            Sprite.setFlags(1, 1, 1);
            Sprite.setTiles(1, buffer);
        }
        int idx1 = 10;
        byte[] bs2 = GameCanvas.loadResource(10);
        // The map header stores the width and height as shorts at bytes 0 and 2.
        mapWidth = GameCanvas.readShort(bs2, 0);
        mapHeight = GameCanvas.readShort(bs2, 2);
        // Converts the tile counts to pixels at 20 per tile, so a map 64 tiles wide gives 1280.
        // The pixel width is stored in equipped.
        equipped = mapWidth * 20;
        pixelHeight = mapHeight * 20;
        int idx2 = 8;
        GameCanvas.saveBuffer = GameCanvas.loadResource(8);
        // Rewrites every -1 byte as 0, so getTile never returns -1 for an in-range cell.
        for (int idx3 = 0; idx3 < GameCanvas.saveBuffer.length; ++idx3) {
            if (GameCanvas.saveBuffer[idx3] == -1) {
                GameCanvas.saveBuffer[idx3] = 0;
            }
        }
    }

    /**
     * Releases layers 103 to 105, then reloads widgets 0 to 11 from "/8". System.gc only asks the
     * VM to collect the freed sprites.
     */
    private static void unloadLevel() {
        layers[103] = null;
        layers[104] = null;
        layers[105] = null;
        for (int i = 0; i < 12; ++i) {
            reloadWidget("/8", i);
        }
        System.gc();
    }

    // Parses entity records and sums up the extra state bytes each one needs.
    private static void loadEntities(byte[] data) {
        // Each record is 1 byte id, an unsigned 2-byte key, two signed shorts, a 1-byte count,
        // then count shorts, so one record spans 8 + 2 * count bytes.
        int pos = 0;
        // The running total starts from a fixed 26 bytes before any per-entity extra is added.
        int size = 26;
        while (pos < data.length) {
            int start = pos;
            byte[] bs2 = data;
            int id = data[start] & 255;
            pos++;
            int key = GameCanvas.readShort(data, pos) & 65535;
            pos += 2;
            short first = GameCanvas.readShort(data, pos);
            pos += 2;
            short second = GameCanvas.readShort(data, pos);
            pos += 2;
            int headStart = pos;
            byte[] bs3 = data;
            int count = data[headStart] & 255;
            pos++;
            int length;
            // The values array always has at least 6 slots. With count 1 the length would be 4, so
            // it is raised to 6; values[3] is read from the data and values[4] and values[5] stay
            // 0.
            if ((length = count + 3) < 6) {
                length = 6;
            }
            int[] values;
            (values = new int[length])[0] = key;
            values[1] = first;
            values[2] = second;
            for (int idx = 3; idx < count + 3; idx++) {
                values[idx] = GameCanvas.readShort(data, pos);
                pos += 2;
            }
            GameEngine.setEntityValues(id, values);
            int base = size;
            int code = id;
            // The extra byte count is chosen by the entity id's flag bits. Bit 2 adds 4, bit 16
            // adds 8, bit 32 adds 12, bit 4 adds 8, bit 64 adds 8, and bits 128 and 256 add 1
            // each. For example, flags 2 | 128 add 5.
            int flags = GameEngine.flagsTable[code];
            int extra = 0;
            if ((flags & 2) != 0) {
                extra += 4;
            }
            if ((flags & 16) != 0) {
                extra += 8;
            }
            if ((flags & 32) != 0) {
                extra += 12;
            }
            if ((flags & 4) != 0) {
                extra += 8;
            }
            // Bit 8 adds 4 bytes for each unit of getCount(code, 20), but only when that count is
            // positive; a count of 3 adds 12.
            if ((flags & 8) != 0 && GameEngine.getCount(code, 20) > 0) {
                extra += (GameEngine.getCount(code, 20) << 2);
            }
            if ((flags & 64) != 0) {
                extra += 8;
            }
            if ((flags & 128) != 0) {
                extra++;
            }
            if ((flags & 256) != 0) {
                extra++;
            }
            size = base + extra;
        }
        GameEngine.reset(0);
        // The cache is allocated only when none exists, so a later call leaves an existing buffer
        // at its earlier size.
        if (cacheBytes == null) {
            cacheBytes = new byte[size];
        }
    }

    /**
     * Returns true only when levelIndex is within itemVisible and its entry is 1 or 2. Any other
     * entry, such as 0, returns false.
     */
    public static boolean isValidLevel() {
        if (levelIndex >= 0 && levelIndex < itemVisible.length && (itemVisible[levelIndex] == 1 || itemVisible[levelIndex] == 2)) {
            return true;
        }
        return false;
    }

    /**
     * The first argument is stored in hoverIndex and the second in focusIndex, so this order is
     * the reverse of the field order. A value of -1 hides that icon in drawHud3.
     */
    public static void setPendingAction(int hover, int focus, boolean pending) {
        focusIndex = focus;
        hoverIndex = hover;
        initialized = pending;
    }

    /**
     * Draws nothing unless layers[100] exists, and resets that sprite to frame 0 on each call.
     */
    private static void drawHud3() {
        if (layers == null || layers[100] == null) {
            return;
        }
        layers[100].setFrame(0);
        // The left icon is drawn at (0, baseHeight) only when focusIndex is neither -1 nor -2 and
        // the left soft key is visible. It uses animation 50 when slot 12 is focused and 10
        // otherwise.
        if (focusIndex != -1 && TouchMenuController.leftSoftKeyVisible && focusIndex != -2) {
            if (engine.isSlotFocused(12)) {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 50;
                int frame = 0;
                int x = 0;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            } else {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 10;
                int frame = 0;
                int x = 0;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            }
        }
        // The right icon is drawn at (baseWidth, baseHeight) and is skipped when hoverIndex is -1
        // or the right soft key is hidden.
        if (hoverIndex == -1 || !TouchMenuController.rightSoftKeyVisible) {
            return;
        }
        // hoverIndex -2 plays the looping animation 14 from layers[9] with transform 1. The frame
        // is animFrame3 modulo that animation's frame count, so 4 frames and animFrame3 10 give
        // frame 2.
        if (hoverIndex == -2) {
            Sprite2 sprite = layers[9];
            Graphics g = screenGraphics;
            int anim = 14;
            int frame = animFrame3 % layers[9].frameCount(14);
            int x = BaseMetrics.baseWidth;
            int y = BaseMetrics.baseHeight;
            int transform = 1;
            int scaleX = 0;
            int scaleY = 0;
            sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
        } else if (hoverIndex == 5) {
            if (engine.isSlotFocused(13)) {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 49;
                int frame = 0;
                int x = BaseMetrics.baseWidth;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            } else {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 42;
                int frame = 0;
                int x = BaseMetrics.baseWidth;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            }
        } else if (hoverIndex == 7) {
            if (engine.isSlotFocused(13)) {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 48;
                int frame = 0;
                int x = BaseMetrics.baseWidth;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            } else {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 41;
                int frame = 0;
                int x = BaseMetrics.baseWidth;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            }
        } else if (hoverIndex == 107) {
            if (engine.isSlotFocused(13)) {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 52;
                int frame = 0;
                int x = BaseMetrics.baseWidth;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            } else {
                Sprite2 sprite = sprites[3];
                Graphics g = screenGraphics;
                int anim = 46;
                int frame = 0;
                int x = BaseMetrics.baseWidth;
                int y = BaseMetrics.baseHeight;
                int transform = 0;
                int scaleX = 0;
                int scaleY = 0;
                sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
            }
        } else if (engine.isSlotFocused(13)) {
            Sprite2 sprite = sprites[3];
            Graphics g = screenGraphics;
            int anim = 51;
            int frame = 0;
            int x = BaseMetrics.baseWidth;
            int y = BaseMetrics.baseHeight;
            int transform = 0;
            int scaleX = 0;
            int scaleY = 0;
            sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
        } else {
            Sprite2 sprite = sprites[3];
            Graphics g = screenGraphics;
            int anim = 11;
            int frame = 0;
            int x = BaseMetrics.baseWidth;
            int y = BaseMetrics.baseHeight;
            int transform = 0;
            int scaleX = 0;
            int scaleY = 0;
            sprite.draw(g, anim, frame, x, y, transform, scaleX, scaleY);
        }
    }

    /**
     * Clears both indices to -1, which hides both soft-key icons in drawHud3, and resets the
     * pending flag.
     */
    private static void resetPendingAction() {
        hoverIndex = -1;
        focusIndex = -1;
        initialized = false;
    }
}
