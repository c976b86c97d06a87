/*
 * Holds the static state for a tile-based level and its on-screen indicators. loadLevel2 reads
 * table entries through readEntry, sets up animation slots 0 and 1, and fills the tile grid and
 * its size, which tileAt then reads. parseLevelRecords turns packed unit records into Unit.create
 * calls and sums a byte count used to allocate cutsceneData. setMessage and clearMessage set the
 * indicator values that drawMessage paints. The release methods null shared sprite and image
 * references and then ask for garbage collection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    public static int level;
    public static int animFrame;
    private static int frameCounter;
    private static int frame;
    public static int pixelWidth;
    public static int pixelHeight;
    private static byte[] tileData;
    static int currentSpriteId;
    private static int menuCursor;
    private static int bottomMessage;
    private static boolean messageVisible;
    private static int[] flags;
    private static byte[] byteBuffer;
    private static byte[] levelTable;
    private static boolean finished;
    private static boolean busy;
    public static Image logoImage;
    private static Graphics backGraphics;
    private static int[] actorStates;
    private static int[] actorTimers;
    private static boolean dirty3;
    public static byte[] cutsceneData;
    private static Sprite[] animationSets;
    static boolean idleFlag;
    public static Sprite[] layers;
    private static short[] helpLayout;
    public static Graphics screenGraphics = null;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Display display;

    // Tiles outside the map read as 20.
    public static int tileAt(int x, int y) {
        // frameCounter is the map width in tiles and frame the height. Both stay 0 until
        // loadLevel2 runs, so every lookup returns 20 before then.
        if (x < 0 || y < 0 || x >= frameCounter || y >= frame) return 20;
        // Row-major index: with a width of 10, cell (3,2) reads index 23.
        return tileData[x + y * frameCounter];
    }

  private static void loadLevel2() {
    // The 20 by 20 size matches the 20-pixel tiles used for pixelWidth and pixelHeight below.
    Animation.init(screenWidth, screenHeight, 20, 20);
    byte[] animationBuffer;
    // Level 9 and above, and any negative level, fall to the 80000-byte default. The one buffer is
    // handed to both animation slots.
    switch (level) {
      case 0: animationBuffer = new byte[63460]; break;
      case 1: animationBuffer = new byte[62812]; break;
      case 2: animationBuffer = new byte[65000]; break;
      case 3: animationBuffer = new byte[52000]; break;
      case 4: animationBuffer = new byte[65000]; break;
      case 5: animationBuffer = new byte[65170]; break;
      case 6: animationBuffer = new byte[48910]; break;
      case 7: animationBuffer = new byte[71200]; break;
      case 8: animationBuffer = new byte[56340]; break;
      default: animationBuffer = new byte[80000]; break;
    }

    // levelTable holds five bytes per level. A -1 in byte 1 or byte 2 skips slot 0 or slot 1. Slot
    // 0 takes isActiveLevel() where slot 1 passes false.
    if (levelTable[level * 5 + 1] != -1) {
            Animation.load(0,
                readEntry(4),
                readEntry(2),
                readEntry(3),
                layers[105], isActiveLevel(), 16,
                0, 0);
            Animation.setState(0, 1, 1);
            Animation.setBuffer(0, animationBuffer);
        }

    if (levelTable[level * 5 + 2] != -1) {
            Animation.load(1,
                readEntry(7),
                readEntry(5),
                readEntry(6),
                layers[106], false, 16,
                0, 0);
            Animation.setState(1, 1, 1);
            Animation.setBuffer(1, animationBuffer);
        }

    byte[] headerData = readEntry(10);
    // Entry 10 holds the width short at offset 0 and the height at offset 2. A width of 30 tiles
    // gives a pixelWidth of 600.
    frameCounter = readShortAt(headerData, 0);
    frame = readShortAt(headerData, 2);
    pixelWidth = frameCounter * 20;
    pixelHeight = frame * 20;

    tileData = readEntry(8);

    // Cells stored as -1 are set to 0, so in-map lookups never return -1.
    for (int i = 0; i < tileData.length; i++) {
      if (tileData[i] == -1) tileData[i] = 0;
    }
  }

    private static void releaseLevel() {
        layers[currentSpriteId] = null;
        logoImage = null;
        backGraphics = null;

        // System.gc is only a hint to the VM. Memory is reclaimed only when nothing else still
        // holds these objects.
        System.gc();
    }

    private static void releaseSprites() {
        layers[105] = null;
        layers[106] = null;
        layers[107] = null;
        // activateSlot is called once for each of the 12 slots, 0 to 11.
        for (int i = 0; i < 12; i++) {
            activateSlot("/8", i);
        }
        System.gc();
    }

    public static boolean isActiveLevel() {
        // The bounds check keeps an out-of-range level from indexing flags. Only flag values 1 and
        // 2 count as active.
        if (level >= 0 && level < flags.length && (flags[level] == 1 || flags[level] == 2)) return true;
        return false;
    }

    public static void setMessage(int bottom, int cursor, boolean boss) {
        menuCursor = cursor;
        bottomMessage = bottom;
        messageVisible = boss;
    }

    private static void drawMessage() {
        // Nothing is drawn until layers and layers[102] exist.
        if (layers == null || layers[102] == null) {
            return;
        }
        layers[102].setFrame(0);
        // A value of -1 hides an indicator and -2 picks the animated frame set 14. With animFrame
        // 7 and 4 frames, frame 3 is shown. The cursor draws at x 0 and the bottom message at x
        // tileSize.
        if (menuCursor != -1) {
            if (menuCursor == -2) {
                layers[10].drawFrame(screenGraphics, 14,
                        animFrame % layers[10].getFrameCount(14),
                        0, ScreenSize.displayHeight, 0);
            } else {
                animationSets[3].drawFrame(screenGraphics, 10, 0, 0, ScreenSize.displayHeight, 0);
            }
        }
        if (bottomMessage != -1) {
            if (bottomMessage == -2) {
                layers[10].drawFrame(screenGraphics, 14,
                        animFrame % layers[10].getFrameCount(14),
                        ScreenSize.tileSize, ScreenSize.displayHeight, 1);
                return;
            }
            // Values 5, 7 and 107 pick frames 42, 41 and 46. Any other value besides -1 and -2
            // uses frame 11.
            if (bottomMessage == 5) {
                animationSets[3].drawFrame(screenGraphics, 42, 0, ScreenSize.tileSize, ScreenSize.displayHeight, 0);
                return;
            }
            if (bottomMessage == 7) {
                animationSets[3].drawFrame(screenGraphics, 41, 0, ScreenSize.tileSize, ScreenSize.displayHeight, 0);
                return;
            }
            if (bottomMessage == 107) {
                animationSets[3].drawFrame(screenGraphics, 46, 0, ScreenSize.tileSize, ScreenSize.displayHeight, 0);
                return;
            }
            animationSets[3].drawFrame(screenGraphics, 11, 0, ScreenSize.tileSize, ScreenSize.displayHeight, 0);
        }
    }

    private static void clearMessage() {
        // -1 is the value drawMessage treats as hidden.
        bottomMessage = -1;
        menuCursor = -1;
        messageVisible = false;
    }

  // Each record: type byte, three shorts, count byte, then that many shorts of extra parameters.
  private static void parseLevelRecords(byte[] data) {
    int offset = 0;
    // Every level starts from a 26-byte base before the per-unit bytes are added.
    int cutsceneSize = 26;

    // data must hold only whole 8-byte headers and their extra shorts. Reads past the end throw.
    while (offset < data.length) {
        int type = data[offset] & 0xFF;
        offset++;

        // x is masked to read unsigned, from 0 to 65535, while center and range stay signed.
        int x = readShortAt(data, offset) & 0xFFFF;
        offset += 2;

        short center = readShortAt(data, offset);
        offset += 2;

        short range = readShortAt(data, offset);
        offset += 2;

        int extraCount = data[offset] & 0xFF;
        offset++;

        // At least six slots are kept, so indices 3 to 5 exist even for short records. A count of
        // 1 gives six slots, with params[4] and params[5] left 0. A count of 5 gives eight slots.
        int paramsSize = extraCount + 3;
        if (paramsSize < 6) paramsSize = 6;
        int[] params = new int[paramsSize];
        params[0] = x;
        params[1] = center;
        params[2] = range;

        for (int i = 3; i < extraCount + 3; i++) {
            params[i] = readShortAt(data, offset);
            offset += 2;
        }

        Unit.create(type, params);

        // This local flags hides the static field of the same name. Each set bit adds bytes: 0x12
        // adds 4 + 8 = 12. Bit 8 adds 4 bytes per unit of lookupCost(type, 20).
        int flags = Unit.distanceTable[type];
        if ((flags & 2) != 0) cutsceneSize += 4;
        if ((flags & 0x10) != 0) cutsceneSize += 8;
        if ((flags & 0x20) != 0) cutsceneSize += 12;
        if ((flags & 4) != 0) cutsceneSize += 8;
        if ((flags & 8) != 0 && Unit.lookupCost(type, 20) > 0) cutsceneSize += Unit.lookupCost(type, 20) << 2;
        if ((flags & 0x40) != 0) cutsceneSize += 8;
        if ((flags & 0x80) != 0) cutsceneSize++;
        if ((flags & 0x100) != 0) cutsceneSize++;
    }

    // cutsceneData is allocated only when it is null. A later call keeps the first size even if it
    // now computes a larger one.
    Unit.processPendingMobs(0);
    if (cutsceneData == null) cutsceneData = new byte[cutsceneSize];
  }

}
