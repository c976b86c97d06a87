/*
 * A slice of the game's canvas class that holds shared static helpers. It draws images and raw
 * ARGB arrays either into the software target of RenderLayer or through a Graphics with manual
 * edge clamping. It packs and reads little-endian numbers, decodes a tagged binary resource stream
 * into nested primitive arrays, and loads localized string packs into per-slot String caches. It
 * also persists a single RecordStore record and builds solid 128x128 tiles for filling rectangles.
 * Reads from the data stream advance shared position counters (spawnCountA, bytesRead2), so
 * callers go through readResource rather than touching dataStream2 directly.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable, CanvasConstants, GameConstants {
  static final void fillArc(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6) {
    var0.fillArc(var1, var2, var3, var4, var5, var6);
  }

  static final void drawArc(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6) {
     var0.drawArc(var1, var2, var3, var4, var5, var6);
   }

  static final void drawTiledImage(Graphics g, Image img, int x, int y, int dstAnchor, boolean flipX) {
    // The software path draws in horizontal bands. The band height is the line buffer length
    // divided by the image width, e.g. a 4096-int buffer and 100-pixel width give 40 rows, so a
    // 90-row image is drawn as 40, 40 and 10 rows. The next pass clamps the band to 0 remaining
    // rows, which ends the loop. A buffer shorter than one row gives a band height of 0, and
    // nothing is drawn.
    if (RenderLayer.target != null) {
      // software target: copy the image in row chunks through the shared line buffer
      int imgW = img.getWidth();
      int imgH = img.getHeight();
      int[] row;
      int chunkH = (row = RenderLayer.getLineBuffer((int[])null)).length / imgW;
      int drawnRows = 0;

      while(chunkH != 0) {
         int remaining = imgH - drawnRows;
         chunkH = chunkH < remaining ? chunkH : remaining;
         getImageRgb(img, row, 0, imgW, 0, drawnRows, imgW, chunkH);
         drawRgbSprite(g, row, 0, imgW, x, y + drawnRows, imgW, chunkH, false, true, 0, -1, true);
         drawnRows += chunkH;
      }

    } else {
      try {
        // Anchor 20 is Graphics.TOP | LEFT, so x and y are the image's top-left corner; drawing
        // failures are swallowed.
        g.drawImage(img, x, y, 20);
      } catch (Exception ignored) {
      }

    }
  }

  /**
   * Outlines the three edges with drawLine before filling, so the edge pixels follow drawLine's
   * rules as well as fillTriangle's.
   */
  static final void drawTriangle(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6) {
     drawLine(var0, var1, var2, var3, var4);
     drawLine(var0, var1, var2, var5, var6);
     drawLine(var0, var5, var6, var3, var4);
     var0.fillTriangle(var1, var2, var3, var4, var5, var6);
   }

  static final void drawRgbSprite(Graphics g, int[] rgbData, int off, int scanlen, int x, int y, int w, int h, boolean flipX, boolean flipY, int transform, int pivot, boolean pivotFlag) {
    if (RenderLayer.target != null) {
      // The two flip flags collapse into one mode: 0 with no X flip, 1 for X flip only, 2 for
      // both. On this path only w and h describe the source, so rgbData is read as rows of w
      // starting at index 0.
      RenderLayer.blit(RenderLayer.target, RenderLayer.targetWidth, RenderLayer.targetHeight, RenderLayer.targetStride, x, y, rgbData, w, h, flipX ? (flipY ? 2 : 1) : 0, transform, -1);
    } else {
      int _w;
      if (transform != 0) {
        _w = 0;
        // bit 4 swaps width and height
        if ((transform & 4) != 0) {
          _w = w;
          w = h;
          h = scanlen;
          scanlen = w;
        }

        rgbData = RenderLayer.transformPixels(rgbData, w, h, transform, (int[])null);
        if ((transform & 4) != 0) {
          h = _w;
        }
      }

      // The back buffer is bounded by the full screen size. Any other Graphics is bounded by the
      // right and bottom edges of its current clip. The flat offset is split into a column (off %
      // scanlen) and a row (off / scanlen).
      if (g == backBuffer) {
        drawRegion(g, screenWidth, screenHeight, rgbData, scanlen, off % scanlen, off / scanlen, x, y, w, h, flipX);
      } else {
        int dstH = g.getClipX() + g.getClipWidth();
        _w = g.getClipY() + g.getClipHeight();
        drawRegion(g, dstH, _w, rgbData, scanlen, off % scanlen, off / scanlen, x, y, w, h, flipX);
      }
    }

  }

  private static void drawRegion(Graphics g, int dstW, int dstH, int[] rgbData, int scanlen, int offX, int offY, int x, int y, int w, int h, boolean transform) {
    // srcW is the start index into rgbData, not a width; it moves as the left and top edges are
    // trimmed.
    int srcW = offX + offY * scanlen;
    if (x >= dstW || x + w <= 0 || y >= dstH || y + h <= 0) {
      return;
    }

    int clipX = getClipLeft(screenGraphics, true);
    int clipY = getClipTop(screenGraphics, true);
    int clipW = getClipWidth(screenGraphics, true);
    int clipH = getClipHeight(screenGraphics, true);
    if (clipX >= dstW || clipX + clipW <= 0 || clipY >= dstH || clipY + clipH <= 0) {
      return;
    }

    // Trims pixels hanging off the left edge. For x=-5, w=20 the start index moves 5 pixels right,
    // w becomes 15 and x becomes 0.
    if (x <= 0) {
      srcW -= x;
      w += x;
      x = 0;
    }

    if (x + w >= dstW) {
      w = dstW - x;
    }

    if (y + h >= dstH) {
      h = dstH - y;
    }

    // The top trim skips whole source rows, so it moves the start index by y * scanlen.
    if (y <= 0) {
      srcW -= y * scanlen;
      h += y;
      y = 0;
    }

    // The boolean given to drawRegion is passed as drawRGB's processAlpha argument.
    g.drawRGB(rgbData, srcW, scanlen, x, y, w, h, transform);
  }

  static final void getImageRgb(Image var0, int[] var1, int var2, int var3, int var4, int var5, int var6, int var7) {
     var0.getRGB(var1, var2, var3, var4, var5, var6, var7);
   }

  /**
   * screenWidth and screenHeight are the bounds that drawRgbSprite uses when it draws into
   * backBuffer.
   */
  public static Graphics screenGraphics = null;
  private static Graphics backBuffer = null;
  static int screenWidth = 400;
  static int screenHeight = 240;
  private static Display display;
  private static MIDlet midlet;
  private static Archive archive;
  public static RenderLayer[] layers;
  private static GameEngine[] actors;
  private static boolean loaded;
  private static boolean dirty;
  private static boolean autoFire;
  private static int[][] grid;
  private static int[][] difficultyTable;
  private static boolean inShop;
  public static boolean paused;
  public static TouchMenuController engine;
  private long startTime2;
  static MainCanvas instance;
  private static byte[][] blobs;

  /**
   * All write helpers store values little-endian and return the position just past the written
   * bytes, so calls can be chained.
   */
  static int writeByte(byte[] buf, int pos, byte b) {
    buf[pos++] = b;
    return pos;
  }

  static int writeShort(byte[] buf, int pos, short s) {
    buf[pos++] = (byte)s;
    buf[pos++] = (byte)(s >>> 8);
    return pos;
  }

  static int writeInt(byte[] buf, int pos, int val) {
    buf[pos++] = (byte)val;
    buf[pos++] = (byte)(val >>> 8);
    buf[pos++] = (byte)(val >>> 16);
    buf[pos++] = (byte)(val >>> 24);
    return pos;
  }

  static byte readByte(byte[] buf, int pos) {
    return buf[pos];
  }

  static short readShort(byte[] buf, int pos) {
    // Little-endian and signed: bytes 0x34, 0x12 give 0x1234, and a high byte of 0x80 or more
    // gives a negative short.
    return (short)(buf[pos++] & 255 | (buf[pos] & 255) << 8);
  }

  static int readInt(byte[] buf, int pos) {
    return buf[pos++] & 255 |
           (buf[pos++] & 255) << 8 |
           (buf[pos++] & 255) << 16 |
           (buf[pos] & 255) << 24;
  }

  private static Hashtable cache;
  private static boolean fromRecords;
  private static long cacheStamp;

  /**
   * id is a byte offset into the "/888" stream, and spawnCountA holds the offset the stream is
   * currently at. A forward request only skips the gap. A backward request reopens the stream from
   * 0, since it cannot be rewound. Returns null on an I/O error.
   */
  protected static Object readResource(int id) {
    Object obj = null;

    try {
      // reopen the data file when seeking backwards
      if (dataStream2 == null || id < spawnCountA) {
        if (dataStream2 != null) {
          dataStream2.close();
        }

        dataStream2 = openResourceStream("/888");
        spawnCountA = 0;
      }

      dataStream2.skip(id - spawnCountA);
      int before = dataStream2.available();
      obj = readObject(dataStream2);
      int after = dataStream2.available();
      // The new position is id plus the bytes the object used, measured through available(). From
      // position 100, id 150 skips 50, and a 12-byte object leaves the position at 162.
      spawnCountA = id + (before - after);
    } catch (IOException ignored) {
    }

    return obj;
  }

  /**
   * Header 0x1A gives variant 1, a 16-bit length (bit 3), and kind 2, which is an int array whose
   * elements are signed 16-bit values. Kinds 3 to 7 build arrays of sub-objects read recursively.
   * Any exception yields null, because result is only set once an array is complete.
   */
  private static Object readObject(InputStream in) {
    Object result = null;

    try {
      // header: high nibble selects element width or nesting, bit 3 a 16-bit length, low bits the kind
      int header = readUnsignedByte(in);
      int variant = header >> 4;
      int kind = header & 7;

      int length;
      if ((header & 8) != 0) {
        length = readUnsignedShort(in);
      } else {
        length = readUnsignedByte(in);
      }

      switch(kind) {
      default:
        Object[] coll1;
        // The element type comes from kind & 3: 0 gives byte, 1 gives short, and 2 or 3 give int.
        // Variant 2 builds an array of rows, and any other variant builds an array of 2-D arrays.
        switch(kind & 3) {
        case 0:
          if (variant == 2) {
            coll1 = new byte[length][];
          } else {
            coll1 = new byte[length][][];
          }
          break;
        case 1:
          if (variant == 2) {
            coll1 = new short[length][];
          } else {
            coll1 = new short[length][][];
          }
          break;
        default:
          if (variant == 2) {
            coll1 = new int[length][];
          } else {
            coll1 = new int[length][][];
          }
        }

        for(int i = 0; i < length; ++i) {
          coll1[i] = readObject(in);
        }

        result = coll1;
        break;
      case 0:
        byte[] coll = new byte[length];

        for(int i = 0; i < length; ++i) {
          coll[i] = (byte)readUnsignedByte(in);
        }

        result = coll;
        break;
      case 1:
        short[] coll3 = new short[length];
        int i;
        if (variant == 0) {
          for(i = 0; i < length; ++i) {
            // Variant 0 stores each element as one byte, sign-extended through the byte cast.
            coll3[i] = (byte)readUnsignedByte(in);
          }
        } else {
          for(i = 0; i < length; ++i) {
            coll3[i] = (short)readUnsignedShort(in);
          }
        }

        result = coll3;
        break;
      case 2:
        int[] coll2 = new int[length];
        if (variant == 0) {
          for(int k = 0; k < length; ++k) {
            coll2[k] = (byte)readUnsignedByte(in);
          }
        } else if (variant == 1) {
          for(int k = 0; k < length; ++k) {
            coll2[k] = (short)readUnsignedShort(in);
          }
        } else {
          for(int k = 0; k < length; ++k) {
            coll2[k] = readStreamInt(in);
          }
        }

        result = coll2;
      }
    } catch (Exception ignored) {
    }

    return result;
  }

  /**
   * Returns -1 at end of stream without counting it; only bytes actually read raise bytesRead2.
   */
  private static int readUnsignedByte(InputStream in) throws IOException {
    int result = in.read();
    if (result >= 0) {
      ++bytesRead2;
    }

    return result;
  }

  private static int readUnsignedShort(InputStream in) throws IOException {
    return readUnsignedByte(in) & 255 | (readUnsignedByte(in) & 255) << 8;
  }

  private static int readStreamInt(InputStream in) throws IOException {
    return readUnsignedByte(in) & 255 |
           (readUnsignedByte(in) & 255) << 8 |
           (readUnsignedByte(in) & 255) << 16 |
           (readUnsignedByte(in) & 255) << 24;
  }

  /**
   * Adds the requested len to bytesRead2 whether or not all bytes arrived.
   */
  private static int readFully(InputStream in, byte[] out, int pos, int len) {
    try {
      int left = len;

      int count;
      for(int off = 0; left > 0; left -= count) {
        count = in.read(out, off, left);
        off += count;
      }
    } catch (Exception ignored) {
    }

    bytesRead2 += len;
    return len;
  }

  private static InputStream dataStream;
  private static int spawnCountA;
  private static InputStream dataStream2;
  private static int bytesRead2;

  /**
   * Maps language indexes 0 to 17 to two-letter codes; any other index gives null.
   */
  private static String languageCode(int id) {
    switch(id) {
    case 0:
      return "EN";
    case 1:
      return "DE";
    case 2:
      return "FR";
    case 3:
      return "IT";
    case 4:
      return "ES";
    case 5:
      return "BR";
    case 6:
      return "PT";
    case 7:
      return "JP";
    case 8:
      return "CN";
    case 9:
      return "KR";
    case 10:
      return "RU";
    case 11:
      return "TR";
    case 12:
      return "PL";
    case 13:
      return "CZ";
    case 14:
      return "NL";
    case 15:
      return "TH";
    case 16:
      return "VI";
    case 17:
      return "AR";
    default:
      return null;
    }
  }

  private static String encoding;
  private static int[] packIndex;
  private static byte[][] packData;
  private static int[] packCounts;
  private static int[][] packOffsets;
  private static String[][] packStrings;

  /**
   * Stream layout: a slot byte, a string count, then one cumulative end offset per string (the
   * first string starts at 0), then the string bytes. Returns the slot byte, which becomes the
   * pack's page number.
   */
  private static int loadStringPackFromStream(InputStream in) {
    int locale = 0;

    try {
      locale = readUnsignedByte(in);
      int total = readStreamInt(in);
      packCounts[locale] = total;
      // Capped at 1024 because getString2 keeps only 10 bits for the string number within a page.
      if (packCounts[locale] > 1024) {
        packCounts[locale] = 1024;
      }

      packOffsets[locale] = new int[packCounts[locale] + 1];

      for(int i = 1; i < packCounts[locale] + 1; ++i) {
        packOffsets[locale][i] = readStreamInt(in);
      }

      // Offsets past the cap are still read so that the stream sits at the start of the string
      // data.
      for(int i = packCounts[locale]; i < total; ++i) {
        readStreamInt(in);
      }

      // The last kept end offset is the size of the data. For offsets 5, 9, 9, string 0 is bytes 0
      // to 5, string 1 is bytes 5 to 9, and string 2 is empty.
      packData[locale] = new byte[packOffsets[locale][packCounts[locale]]];
      readFully(in, packData[locale], 0, packData[locale].length);
    } catch (Exception ignored) {
    }

    return locale;
  }

  /**
   * Clears whatever slot this locale used before, then reads the pack from record bytes or from
   * dataStream depending on fromRecords. packIndex[locale] records the slot number read from the
   * pack, which can differ from locale.
   */
  private static void loadStringPack(String resourceName, int locale) {
    releaseStrings(locale);
    setResourceName(resourceName);
    seekToBlock(locale);
    // The 32-slot tables are created on first use, with every locale mapped to -1, meaning nothing
    // is loaded.
    if (packIndex == null) {
      packIndex = new int[32];

      for(int i = 0; i < 32; ++i) {
        packIndex[i] = -1;
      }

      packData = new byte[32][];
      packOffsets = new int[32][];
      packCounts = new int[32];
      packStrings = new String[32][];
    }

    if (fromRecords) {
      byte[] resBytes = loadResource(locale);
      ByteArrayInputStream bin = new ByteArrayInputStream(resBytes);
      packIndex[locale] = loadStringPackFromStream(bin);
    } else {
      packIndex[locale] = loadStringPackFromStream(dataStream);
    }

    resetStream();
    cacheStrings(packIndex[locale]);
  }

  /**
   * Decodes 1-, 2- and 3-byte sequences; any malformed or truncated sequence makes the whole
   * result "". For example, bytes C3 A9 give (3 << 6) | 41 = 0xE9. The char array is sized to len
   * because each char uses at least one byte.
   */
  private static String decodeUtf8(byte[] data, int start, int len) {
    char[] out = new char[len];
    int i = 0;
    int pos = start;

    for(int end = start + len; pos < end; ++i) {
      if ((data[pos] & 128) == 0) {
        out[i] = (char)data[pos++];
      } else if ((data[pos] & 224) == 224 && pos + 2 < end && (data[pos + 1] & 192) == 128 && (data[pos + 2] & 192) == 128) {
        out[i] = (char)((data[pos] & 15) << 12 | (data[pos + 1] & 63) << 6 | data[pos + 2] & 63);
        pos += 3;
      } else {
        if ((data[pos] & 192) != 192 || pos + 1 >= end || (data[pos + 1] & 192) != 128) {
          return "";
        }

        out[i] = (char)((data[pos] & 31) << 6 | data[pos + 1] & 63);
        pos += 2;
      }
    }

    return new String(out, 0, i);
  }

  private static String getString2(int index) {
    // Index 2053 splits into page 2 and string 5.
    int page = index >> 10;
    int offset = index & 1023;
    if (packStrings != null && packStrings[page] != null) {
      return packStrings[page][offset];
    } else {
      try {
        int len = packOffsets[page][offset + 1] - packOffsets[page][offset];
        // An empty string in the pack reads as null, as does any decoding exception.
        if (len == 0) {
          return null;
        } else {
          return !encoding.equals("UTF-8") ? new String(packData[page], packOffsets[page][offset], len, encoding) : decodeUtf8(packData[page], packOffsets[page][offset], len);
        }
      } catch (Exception ignored) {
        return null;
      }
    }
  }

  /**
   * Has to run while packStrings[index] is still null, so that getString2 decodes from the raw
   * bytes. The raw offsets and data are then dropped, and later lookups use only the cache. A pack
   * with no strings keeps its raw arrays.
   */
  private static void cacheStrings(int index) {
    if (packCounts[index] != 0) {
      String[] arr = new String[packCounts[index]];

      for(int i = 0; i < packCounts[index]; ++i) {
        arr[i] = getString2(i + (index << 10));
      }

      packStrings[index] = arr;
      packOffsets[index] = null;
      packData[index] = null;
    }
  }

  /**
   * Does nothing before any pack has been loaded or when the locale has no slot; otherwise it
   * empties that slot and unmaps the locale.
   */
  private static void releaseStrings(int locale) {
    if (packIndex != null) {
      int idx = packIndex[locale];
      if (idx != -1) {
        if (packStrings[idx] != null) {
          for(int i = 0; i < packCounts[idx]; ++i) {
            packStrings[idx][i] = null;
          }

          packStrings[idx] = null;
        }

        packOffsets[idx] = null;
        packData[idx] = null;
        packCounts[idx] = 0;
        packIndex[locale] = -1;
      }
    }
  }

  // replaces %s0 .. %s9 with the matching argument
  private static String formatString(String fmt, String[] args) {
    String out = "";
    // 37 is '%'. With no '%' at all, fmt itself is returned.
    if (fmt.indexOf(37) < 0) {
      return fmt;
    } else {
      int start = 0;
      int pos = 0;

      do {
        // For example, "Hi %s0, %s1!" with {"A", "B"} gives "Hi A, B!". A '%' that is not followed
        // by 's' and a digit is copied unchanged. The text after the last marker is appended once
        // no further '%' is found, or when '%' is the final character.
        if ((pos = fmt.indexOf(37, pos)) >= 0 && pos != fmt.length() - 1) {
          if (fmt.charAt(pos + 1) == 's') {
            int argIdx = -1;
            if (pos + 2 < fmt.length()) {
              argIdx = fmt.charAt(pos + 2) - '0';
            }

            if (argIdx >= 0 && argIdx <= 9) {
              out = out + fmt.substring(start, pos);
              out = out + args[argIdx];
              pos = start = pos + 3;
            } else {
              ++pos;
            }
          } else {
            ++pos;
          }
        } else {
          out = out + fmt.substring(start);
          pos = -1;
        }
      } while(pos >= 0);

      return out;
    }
  }

  private static RecordStore recordStore;

  private static void closeRecordStore() {
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ignored) {
      }

      recordStore = null;
    }
  }

  /**
   * Opens with createIfNecessary set to true, so reading a store that does not exist creates it
   * empty.
   */
  private static void openRecordStore(String name) throws RecordStoreException {
    recordStore = RecordStore.openRecordStore(name, true);
  }

  private static byte[] loadRecord(String name) {
    String id = "";
    byte[] inData = null;
    if (!"".equals(id) && id != null) {
      return readRecordData(name, id.getBytes());
    } else {
      return readRecordData(name, inData);
    }
  }

  /**
   * Only record id 1 is used. The result is null when the store has no records or when any
   * RecordStoreException occurs. The store is closed on both paths.
   */
  private static byte[] readRecordData(String name, byte[] key) {
    byte[] data = null;

    try {
      openRecordStore(name);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }
    } catch (RecordStoreException e) {
      data = null;
    }

    closeRecordStore();
    return data;
  }

  private static void saveRecord(String name, byte[] data) {
    String idOrKey = "";
    byte[] outData = null;
    if (!"".equals(idOrKey) && idOrKey != null) {
      outData = idOrKey.getBytes();
      writeRecordData(name, data, 0, data.length, outData);
    } else {
      writeRecordData(name, data, 0, data.length, outData);
    }

  }

  /**
   * Overwrites record 1 if it exists, otherwise adds it as the first record. Failures are ignored,
   * and the store is closed afterwards.
   */
  private static void writeRecordData(String name, byte[] data, int offset, int length, byte[] key) {
    try {
      openRecordStore(name);
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, offset, length);
      } else {
        recordStore.addRecord(data, offset, length);
      }
    } catch (RecordStoreException ignored) {
    }

    closeRecordStore();
  }

  private static int imageSlot;
  private static int[] imageKeys;
  private static int[][] effectDefaults;
  private static Image[] tileImages;

  // builds (or reuses) a solid 128x128 tile filled with the given value
  static void createTileImage(int value) {
    // The key, pixel and image tables have one entry each, so a newly built tile always goes into
    // slot 0.
    if (imageKeys == null) {
      imageKeys = new int[1];
      effectDefaults = new int[1][];
      tileImages = new Image[1];
    }

    int index = -1;

    for(int i = 0; i < imageKeys.length; ++i) {
      if (imageKeys[i] == value) {
        index = i;
        break;
      }
    }

    int slot = index;
    // Reuses a tile whose key matches and whose image exists. Otherwise slot 0 is refilled with
    // value as ARGB for all 128 * 128 = 16384 pixels, and its pixel buffer is reused across
    // rebuilds.
    if (index == -1 || tileImages[index] == null) {
      imageSlot++;
      slot = 0;
      imageKeys[slot] = value;
      if (effectDefaults[slot] == null) {
        effectDefaults[slot] = new int[16384];
      }

      int n = 16384;

      while(n > 0) {
        int[] pixels = effectDefaults[slot];
        --n;
        pixels[n] = value;
      }

      tileImages[slot] = Image.createRGBImage(effectDefaults[slot], 128, 128, true);
    }

    // drawTiledRegion draws whichever tile imageSlot selects, so this call must come before it.
    imageSlot = slot;
  }

  /**
   * Draws the selected tile over the rectangle where it overlaps the current clip. With a clip of
   * (0,0,400,240) and a rectangle of (-10,200,50,100), the drawn area is from (0,200) to (40,240),
   * so 40x40.
   */
  static void drawTiledRegion(Graphics g, int x, int y, int w, int h) {
    int clipX = getClipLeft(g, true);
    int clipY = getClipTop(g, true);
    int clipW = getClipWidth(g, true);
    int clipH = getClipHeight(g, true);
    int startX = x > clipX ? x : clipX;
    int startY = y > clipY ? y : clipY;
    int endX = x + w < clipX + clipW ? x + w : clipX + clipW;
    int endY = y + h < clipY + clipH ? y + h : clipY + clipH;
    w = endX - startX;
    h = endY - startY;
    if (w > 0 && h > 0) {
      // Tiles are stepped 128 pixels from the corner of the overlap, and the temporary clip trims
      // the last partial tiles. The caller's clip is restored afterwards; nothing is drawn when
      // there is no overlap.
      setClipRect(g, startX, startY, w, h, true);

      for(int xx = startX; xx < startX + w; xx += 128) {
        for(int yy = startY; yy < startY + h; yy += 128) {
          Image img = tileImages[imageSlot];
          drawTiledImage(g, img, xx, yy, 20, true);
        }
      }

      setClipRect(g, clipX, clipY, clipW, clipH, true);
    }

  }
}
