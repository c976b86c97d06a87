import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
 public static int status;
 private static int counter;
 private static int[] valueTable;
 private static int[] indexTable;
 private static boolean enabled;
 private static boolean active;
 private static int[] dataTable;
 public static byte[] byteBuffer;
 private static boolean initialized;
 private static String currentName;
 private static short[] shortData;
 private static String label;
 public static boolean ready;
 private static Graphics screenGraphics = null;
 private static int screenWidth = 240;
 private static int screenHeight = 320;
 private static Display display;
 private static MIDlet midlet;
 static GameEngine instance;
 private static String pendingText = null;
 private static Hashtable keyMap;
 private static Random random;
 private static String resourceName;
 private static InputStream archiveStream;
 private static boolean compressed;
 private static byte[] archiveData;
 private static int bytesRead = 0;
 private static String encoding;
 private static int[] chunkSlots;
 private static byte[][] chunkData;
 private static int[] chunkSizes;
 private static int[][] chunkOffsets;
 private static RecordStore recordStore;
 private static int currentImage;
 private static int[] imageIds;
 private static int[][] imagePixels;
 private static Image[] images;

static final void drawPixels(Graphics g, int[] pixels, int offset, int stride, int x, int y, int w, int h, boolean processAlpha, boolean blend, int transform) {
    drawPixelsClipped(g, pixels, offset, stride, x, y, w, h, processAlpha, blend, transform, -1, true);
}

    static final void drawPixelsClipped(Graphics g, int[] pixels, int offset, int stride, int x, int y, int w, int h, boolean processAlpha, boolean blend, int transform, int color, boolean option) {
        // an active render target takes the pixels instead of the screen
        if(Sprite.targetPixels != null)
        {
            // Mode is 0 without alpha, 1 with alpha, 2 with alpha and blending; blend has no
            // effect when processAlpha is false.
            Sprite.drawToTarget(Sprite.targetPixels, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetStride, x, y, pixels, w, h, processAlpha ? blend ? 2 : 1 : 0, transform, -1);
            return;
        }
        if(transform != 0)
        {
            int saved = 0;
            // With bit 4 set, width and height trade places; afterwards w is the old height, h the
            // old width and stride the new w.
            if((transform & 4) != 0)
            {
                saved = w;
                w = h;
                h = stride;
                stride = w;
            }
            pixels = Sprite.transformPixels(pixels, w, h, transform);
            if((transform & 4) != 0)
            {
                h = saved;
            }
        }
        // The screen is bounded by its full size, other targets by the right and bottom edges of
        // their clip.
        if(g == screenGraphics)
        {
            // offset is split into a source column and row. Example: stride 100 and offset 250
            // give column 50, row 2.
            drawPixelRect(g, screenWidth, screenHeight, pixels, stride, offset % stride, offset / stride, x, y, w, h, processAlpha);
            return;
        }
        drawPixelRect(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), pixels, stride, offset % stride, offset / stride, x, y, w, h, processAlpha);
    }

 private static void drawPixelRect(Graphics g, int clipRight, int clipBottom, int[] pixels, int stride, int srcX, int srcY, int dstX, int dstY, int w, int h, boolean processAlpha){
  int tmp, clipX, clipY, clipW, clipH, x, y, s;

  final int dx = g.getTranslateX();
  final int dy = g.getTranslateY();
  // Drawing works in untranslated coordinates; every return path must restore the translation
  // first.
  g.translate(-dx, -dy);
  x = dstX + dx;
  y = dstY + dy;
  s = srcX + srcY * stride;
  
  if(x >= clipRight || x + w <= 0 || y >= clipBottom || y + h <= 0) {
    g.translate(dx, dy);
    return; // no intersection. return.
  }
  clipX = getDefaultClipX();
  clipY = getDefaultClipY();
  clipW = getDefaultClipWidth();
  clipH = getDefaultClipHeight();

 if(clipX >= clipRight || clipX + clipW <= 0 || clipY >= clipBottom || clipY + clipH <= 0) {
   g.translate(dx, dy);
   return;
  }
  // Left clipping moves the source start right by the same amount. Example: x = -5 skips 5 source
  // columns and narrows w by 5.
  if(x <= 0){
    s -= x;
    w += x;
    x = 0;
  }
  if(x + w >= clipRight){
    w = clipRight - x;
  }
  if(y + h >= clipBottom){
    h = clipBottom - y;
  }
  // Top clipping skips whole source rows; it runs after the bottom clip, which already used the
  // unclipped y.
  if(y <= 0){
    s -= y * stride;
    h += y;
    y = 0;
  }
  
  // Once the source start is past index 0, the rows are first copied into the temporary buffer so
  // drawRGB always reads from offset 0.
  if(s > 0){
   
    int[] buffer = Sprite.getTempBuffer(pixels);
    if(buffer.length < pixels.length - s) // pixels will not fit into the buffer. do it in parts.
    {
      // Bands are dh rows tall, as many whole rows as fit in the buffer; c counts the bands drawn
      // in the loop, leaving the last for after it. Example: buffer 1000, stride 100 and h 25 give
      // dh 10 and c 2, while h 20 gives c 1.
      int dh = buffer.length / stride;
      int c = h / dh + ((h % dh == 0) ? -1 : 0);
      int ds = stride * dh;
      // Each band copies ds values minus the offset of s within its row.
      int len = ds - s % stride;

    for(tmp = y + h; c-- > 0; y += dh, s += ds)
      {
        System.arraycopy(pixels, s, buffer, 0, len);
         g.drawRGB(buffer, 0, stride, x, y, w, dh, processAlpha);
      }
      // Shortens the last band to the rows left. Example: with h 25 the loop covers 20 rows, so dh
      // drops from 10 to 5 and len by 5 strides.
      if(y + dh > tmp){
        tmp = (y + dh) - tmp;
        dh -= tmp;
        len -= stride * tmp;
      }
   System.arraycopy(pixels, s, buffer, 0, len);
      // The final band is drawn by the drawRGB below, from the start of the buffer.
      h = dh;
    }
    else{
      System.arraycopy(pixels, s, buffer, 0, pixels.length - s);
    }
    pixels = buffer;  // use pixel buffer instead
  s = 0;
  }
  g.drawRGB(pixels, s, stride, x, y, w, h, processAlpha);
  g.translate(dx, dy);
 }

 static final void getPixels(Image image, int[] pixels, int offset, int stride, int x, int y, int w, int h){
  image.getRGB(pixels, offset, stride, x, y, w, h);
 }

 /**
  * Write byte into byte array, then return the offset after it. 
  */
 static int writeByte(byte[] output, int offset, byte y){
  output[offset ++] = y;
  return offset;
 }

 /**
  * Write short into byte array, then return the offset after it. 
  */
 static int writeShort(byte[] output, int offset, short y){
  // Little-endian, low byte first, matching readShortAt and readIntAt.
  output[offset ++] = (byte)y;
  output[offset ++] = (byte)(y >>> 0x08);
  return offset;
 }

 /**
  * Write integer into byte array, then return the offset after it. 
  */
 static int writeInt(byte[] output, int offset, int y){
  output[offset ++] = (byte)y;
  output[offset ++] = (byte)(y >>> 0x08);
  output[offset ++] = (byte)(y >>> 0x10);
  output[offset ++] = (byte)(y >>> 0x18);
  return offset;
 }

 /**
  * Read byte from byte array at the given offset. 
  */
 static byte readByteAt(byte[] input, int offset){
  return input[offset ++];
 }

 /**
  * Read little-endian short from byte array at the given offset. 
  */
 static short readShortAt(byte[] input, int offset){
    // Masking with 0xFF stops the signed byte from extending into the upper bits.
    return (short)((input[offset ++] & 0xFF) | ((input[offset ++] & 0xFF) << (0x08 & 31)));
 }

 /**
  * Read little-endian integer from byte array at the given offset.  
  */
 static int readIntAt(byte[] input, int offset){
  return ((input[offset ++] & 0xFF) 
        | ((input[offset ++] & 0xFF) << (0x08 & 31)) 
        | ((input[offset ++] & 0xFF) << (0x10 & 31)) 
        | ((input[offset ++] & 0xFF) << (0x18 & 31)));
 }

 /**
  * Read byte array or multidimensional array from input stream. 
    * The available data types are array of byte, short or integer type.
  */
 private static Object readObject(InputStream i){

  // initialize array.
  Object array = null;

  // Any failure returns null for this level, and a failed nested level leaves null in its parent's
  // slot. At end of stream byte reads yield -1, so a byte-sized count of -1 makes the allocation
  // fail.
  try{
   
   // read data type.
   int dataType = readUnsignedByte(i); // unsigned byte
   // Header byte: the high nibble is the output type, bit 3 selects a 16-bit count, the low 3 bits
   // the element type. Example: 0x1C gives output type 1, a 16-bit count and type 4, a byte[][][]
   // of nested objects.
   int outputType = dataType >> 4;
   boolean stride = ((dataType & 0x0F) >> 3) != 0;
   int dataCount = stride ? readUnsignedShort(i) : readUnsignedByte(i);  // max 65535 : max 255 
   
   // bytes.
  switch(dataType &= 0x07){
    case 0x00:
     byte[] y1 = new byte[dataCount];
     for(int z = 0; z < dataCount; ++ z) y1[z] = (byte)readUnsignedByte(i);
     array = y1;
     break;
    case 0x01:
     short[] y2= new short[dataCount];
     
     // output type 0 stores the values as signed bytes.
     if(outputType == 0)
     {
      // Each stored byte is sign-extended, so 0xFF becomes -1.
      for(int z = 0; z < dataCount; ++ z) y2[z] = (byte) readUnsignedByte(i);
     }
     else{
      for(int z = 0; z < dataCount; ++ z) y2[z] = (short) readUnsignedShort(i);
     }
     array = y2;
     break;
    case 0x02:
     int[] y = new int[dataCount];
      if(outputType == 0){
       for(int z = 0; z < dataCount; ++ z)
     {
       y[z] = (byte) readUnsignedByte(i);
     }
     }
     else if(outputType == 1){
      for(int z = 0; z < dataCount; ++ z)
    {
      y[z] = (short) readUnsignedShort(i);
    }
     }
     else{
     for(int z = 0; z < dataCount; ++ z)
     {
       y[z] = (int) readInt(i);
     }
     }
     array = y;
     break;
    // Types 3 to 7 are nested arrays whose element kind comes from the low two bits: 0 byte, 1
    // short, otherwise int. Each element is read recursively with its own header.
    default:
     // nested arrays: output type 2 means two dimensions, otherwise three.
     Object[] arrays;
     switch(dataType & 0x03){
      case 0x00:
       if(outputType == 2){
        arrays = new byte[dataCount][];
        break;
       }
       arrays = new byte[dataCount][][];
       break;
      case 0x01:
       if(outputType == 2){
        arrays = new short[dataCount][];
        break;
       }
       arrays = new short[dataCount][][];
       break;
      default:
       if(outputType == 2){
        arrays = new int[dataCount][];
        break;
       }
       arrays = new int[dataCount][][];
       break;
     }
     for(int z = 0; z < dataCount; ++ z){
      arrays[z] = readObject(i);
     }
     array = arrays;
        break;
       }
  }catch(Exception ex){
  }
  return array;
 }

 /**
  * Read unsigned byte from input stream, return it as integer value.
  */
 static private int readUnsignedByte(InputStream i) throws IOException{
  int byte2 = 0;
  if((byte2 = i.read()) >= 0){
   // Only bytes actually returned are counted, not the end-of-stream -1.
   bytesRead ++;
  }
  return byte2;
 }

 /**
  * Read unsigned short from input stream, return it as integer value.
  */
 static private int readUnsignedShort(InputStream i) throws IOException{
  return (int)((readUnsignedByte(i) & 0xFF) | ((readUnsignedByte(i) & 0xFF) << (0x08 & 31)));
 }

 /**
  * Read integer from input stream.
  */
 static private int readInt(InputStream i) throws IOException{
  return (int)((readUnsignedByte(i) & 0xFF) | ((readUnsignedByte(i) & 0xFF) << (0x08 & 31)) | ((readUnsignedByte(i) & 0xFF) << (0x10 & 31)) | ((readUnsignedByte(i) & 0xFF) << (0x18 & 31)));
 }

 static private int readFully(InputStream input, byte[] y, int offset, int length){
  int offset2 = 0;
  int len = length;
  try{
   // read may return fewer bytes than asked, hence the loop.
   while(len > 0){
    int byte2 = input.read(y, offset2, len);
    len -= byte2;
    offset2 += byte2;
   }
  }catch(Exception ex){
  }
  // bytesRead grows by the full length, and length is returned, whatever was actually read.
  bytesRead += length;
  return length;
 }

 private static String countryCode(int language){
  String code = null;
  // Languages 0 to 17 have a code; any other value returns null.
  switch(language){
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
   }
  return code;
 }

 /**
  * Read next chunk from input stream. Return chunk index.
  */
 private static int readChunk(InputStream input){
  int chunkIndex = 0;
  try{

   // read chunk index.
   chunkIndex = readUnsignedByte(input);

   // read size of file_offsets array.
   chunkSizes[chunkIndex] = readInt(input);
   // Capped at 1024 so every position fits the 10 bits getChunkString takes from a string index.
   if(chunkSizes[chunkIndex] > 1024) chunkSizes[chunkIndex] = 1024;

   // read file_offsets array.
   chunkOffsets[chunkIndex] = new int[chunkSizes[chunkIndex] + 1];
   // Entry 0 stays 0, so string n spans offsets n to n+1 and the last offset is the data length.
   for(int z = 1; z < chunkSizes[chunkIndex] + 1; ++ z)
    chunkOffsets[chunkIndex][z] = readInt(input);

   // read chunk_data array.
   chunkData[chunkIndex] = new byte[chunkOffsets[chunkIndex][chunkSizes[chunkIndex]]]; // file_offsets array specifies length of chunk_data array.
   readFully(input, chunkData[chunkIndex], 0, chunkData[chunkIndex].length);
  }catch(Exception ex){
  }
  return chunkIndex;
 }

 /**
  * Load the chunk for the given slot from the archive, from an extracted entry
  * when the archive is compressed, otherwise straight from the archive stream.
  */
 private static void loadChunk(String path, int language){
  // The slot's previous chunk is dropped before reading, so its arrays can be reclaimed before the
  // new ones are allocated.
  clearChunk(language);
  openArchive(path);
  seekEntry(language);
  if(chunkSlots == null){
   // 32 slots, each holding the chunk index loaded for a language, -1 meaning none.
   chunkSlots = new int[32];
   for(int z = 0; z < 32; ++ z)
    chunkSlots[z] = -1;
   chunkData = new byte[32][];
   chunkOffsets = new int[32][];
   chunkSizes = new int[32];
  }
  if(compressed)
  {
   ByteArrayInputStream input = new ByteArrayInputStream(readEntry(language));
   // The slot records the chunk index read from the data, which need not equal the slot number.
   chunkSlots[language] = readChunk(input);
  }
  else
  {
   chunkSlots[language] = readChunk(archiveStream);
  }
  closeArchive();
 }

 /**
  * Decode UTF-8 bytes and construct string with decoded characters.  
  */
 private static String decodeUtf8(byte[] y, int offset, int length){

  // max length of output characters.
  char[] outputChars = new char[length]; 

  int count = 0;
  int c_0, c_1, c_2;
  int i = offset;

  while(i < offset + length){
   /* 0xxxxxxx */
   if((y[i] & 0x80) == 0){ // 0x80 = 0b1000 (we only need to check first bit)
    outputChars[count ++] = (char) y[i ++];
   }

   /* 1110xxxx 10xxxxxx 10xxxxxx */
   else if(((y[i] & 0xE0) == 0xE0 && i + 2 < offset + length) // 0xE0 = 0b11100000 (we have to check first 3 bits)
     && ((y[i + 1] & 0xC0) == 0x80) && ((y[i + 2] & 0xC0) == 0x80)){ // 0xC0 = 0b11000000
    // The three-byte test must come before the two-byte one, since a three-byte lead also passes
    // the 0xC0 check.
    c_0 = (y[i] & 0x0F) << 12; // 0x0F = 0b00001111
    c_1 = (y[i + 1] & 0x3F) << 6; // 0x3F = 0b00111111
    c_2 = y[i + 2] & 0x3F;
    outputChars[count ++] = (char) (c_0 | c_1 | c_2);
    i += 3;
   }

   /* 110xxxxx 10xxxxxx */
   else if(((y[i] & 0xC0) == 0xC0 && i + 1 < offset + length)
     && (y[i + 1] & 0xC0) == 0x80){
    // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
    c_0 = (y[i] & 0x1F) << 6; // 0x1F = 0b00011111
    c_1 = y[i + 1] & 0x3F;
    outputChars[count ++] = (char) (c_0 | c_1);
    i += 2;
   }
   else{
    // A byte outside these patterns, or a sequence cut off by the end, discards the whole result.
    return "";
   }
  }

  // output 
  return new String(outputChars, 0, count);
 }

 /**
  * Get string from current chunk.
  */
 private static String getChunkString(int index){
  String string = null;
  // The upper bits pick the chunk, the low 10 bits the string. Example: 0x0C05 is chunk 3, string
  // 5.
  final int chunkIndex = index >> 10;
  final int chunkPosition = index & 0x03FF;
  try{

   // check if string exists.
   int count = chunkOffsets[chunkIndex][chunkPosition + 1] - chunkOffsets[chunkIndex][chunkPosition];
   // An empty entry yields null; so does any failure, such as an unknown encoding or an unloaded
   // chunk.
   if(count == 0){
    string = null;
   }

   // read string in current encoding.
   else if(!encoding.equals("UTF-8")){
    string = new String(chunkData[chunkIndex], chunkOffsets[chunkIndex][chunkPosition], count, encoding);
   }

   // read string in UTF-8.
   else{
          // Any malformed sequence in this path yields an empty string rather than null.
          string = decodeUtf8(chunkData[chunkIndex], chunkOffsets[chunkIndex][chunkPosition], count);
   }
  }catch(Exception ex){
  }
  return string;
 }

 /**
  * Free the memory inside chunk.
  */
 private static void clearChunk(int language){
  if(chunkSlots == null) return;
  
  // discard loaded chunk.
  int chunk = chunkSlots[language];
  if(chunk == -1) return; // chunk wasn't loaded yet. do nothing.

  // Empty the chunk to get its memory freed.
  chunkOffsets[chunk] = null;
  chunkData[chunk] = null;
  chunkSizes[chunk] = 0;
  chunkSlots[language] = -1;
 }

// %s followed by a single numeric digit, representing the argument ordinal.
 private static String formatMessage(String format, String argument){
  int i = format.indexOf('%');
  if(i < 0){
   return format;
  }
  int o = 0;
  int offset = 0;
        String[] argv={argument};
  String output = "";
  int digit;
  do{
   offset = format.indexOf('%', offset);
   if(offset >= 0 && offset != format.length() - 1){
    if(format.charAt(offset + 1) == 's'){
     digit = -1;
     if(offset + 2 < format.length())
    {
      digit = format.charAt(offset + 2) - '0';
    }
     // A %s without a following digit stays in the output as literal text.
     if(digit < 0 || digit > 9){
      ++ offset;
      continue;
     }
     output += format.substring(o, offset);
     // Only %s0 maps to an argument; %s1 to %s9 index past the one-element array and throw.
     output += argv[digit];
     // Skips the three-character marker. Example: "Score %s0" with "12" gives "Score 12".
     offset += 3;
     o = offset;
     continue;
    }
    ++ offset;
    continue;
   }
   output += format.substring(o);
   offset = -1;
  }while(offset >= 0);
  return output;
 }

 /**
  * Close record storage.
  */
 private static void closeRecordStore(){
  if(recordStore == null) return;
  try{
   recordStore.closeRecordStore();
  }catch(RecordStoreException ex){
  }
  recordStore = null;
 }

 /**
  * Open record storage.
  */
 private static void openRecordStore(String name) throws RecordStoreException{
  // true creates the store when it does not exist yet.
  recordStore = RecordStore.openRecordStore(name, true);
 }

 /**
  * Load data from record storage.
  */
 private static byte[] loadRecord(String name){
  String password="";
  byte[] b = null;
  if(!"".equals(password) && password!=null) b = password.getBytes();
  
  return readRecord(name, b);
 }

 /**
  * Read data from record storage.
  */
 private static byte[] readRecord(String name, byte[] password){
  byte[] y = null;
  try{
   openRecordStore(name);
   if(recordStore.getNumRecords() > 0){
    // Only record 1 is used; an empty store or any store error gives null.
    y = recordStore.getRecord(1);
   }
  }catch(RecordStoreException ex){
   y = null;
  }
  // Closed after every access, so each call reopens the store.
  closeRecordStore();
  return y;
 }
  
 /**
  * Save array as a record of the record storage. 
  */
 private static void saveRecord(String name, byte[] y){
                String password="";
  byte[] b = null;
  
  if(!"".equals(password) && password!=null)
  {
   b = password.getBytes();
  }
  
  writeRecord(name, y, 0, y.length, b);
 }

 /**
  * Save array as a record of the record storage. 
  */
 private static void writeRecord(String name, byte[] y, int offset, int length, byte[] password){
  
  try{
   openRecordStore(name);
   
   // save information to existing record.
   if(recordStore.getNumRecords() > 0){
    // Record 1 is overwritten once the store has records; otherwise the first record is added.
    // Store errors are dropped.
    recordStore.setRecord(1, y, offset, length);
   }
   
   // add information to record storage.
   else{
    recordStore.addRecord(y, offset, length);
   }
  }catch(RecordStoreException ex){
  }
  closeRecordStore();
 }
 
 /**
  * If the colour is cached, make it the current image index. 
  * Otherwise build a new tile image for it. 
  */
 static void cacheImage(int id){
  
  // create image cache.
  if(imageIds == null){
   // The cache holds a single entry, so a miss always replaces slot 0 and the previous tile.
   imageIds = new int[1];
   imagePixels = new int[1][];
   images = new Image[1];
  }
  
  // get cache index.
  int index = -1;
  for(int z = 0; z < imageIds.length; ++ z){
   if(imageIds[z] == id){
    index = z;
    break;
   }
  }
  
  // cache is missing. create a 32x32 tile filled with the colour.
  if(index == -1 || images == null || images[index] == null){
   ++ currentImage;
   index = 0;
   imageIds[index] = id;
   
   // The tile is written into Sprite.sharedPixels when that exists, replacing its first 1024
   // values; that array must hold at least 1024 ints.
   imagePixels[index] = Sprite.sharedPixels;
   if(imagePixels[index] == null){
    imagePixels[index] = new int[1024];
   }
   int length = 1024;
   while(length > 0){
    // Every one of the 32x32 pixels is the id itself, used as the colour value.
    imagePixels[index][-- length] = id;
   }
   images[index] = createImage(imagePixels[index], 32, 32, true);
  }
  // Set on both paths, so currentImage always ends as the found or rebuilt index.
  currentImage = index;
 }

 /**
  * Tiling the clipping area with the current 32x32 tile image. 
  */
 static void fillTiles(Graphics g, int x, int y, int w, int h){

  // get initial clipping values.
  final int clipX = clipLeftOf(g, true);
  final int clipY = clipTopOf(g, true);
  final int clipW = clipWidthOf(g, true);
  final int clipH = clipHeightOf(g, true);

  // intersect current clipping area with requested area.
  final int x_ = (int) (x > clipX ? x : clipX);
  final int y_ = (int) (y > clipY ? y : clipY);
  w = (int) ((x + w < clipX + clipW ? x + w : clipX + clipW) - x_);
  h = (int) ((y + h < clipY + clipH ? y + h : clipY + clipH) - y_);
  // The area is clamped to the current clip; nothing is drawn when the two don't overlap.
  if(w <= 0 || h <= 0) return; // intersection doesn't exist.

  // set new clipping area matching to the requested area.
  setClipOn(g, x_, y_, w, h);

  // loop through requested area.
  w += x_;
  h += y_;
  // Tiles start at the clipped corner every 32 pixels and the clip trims the last row and column.
  // Example: width 70 draws tiles at offsets 0, 32 and 64.
  for(int xx = x_; xx < w; xx += 32){
   for(int yy = y_; yy < h; yy += 32){
    // 0x14 equals Graphics.TOP | Graphics.LEFT.
    drawImageTiled(g, images[currentImage], xx, yy, 0x14);
   }
  }

  // restore clipping to initial values.
  setClipOn(g, clipX, clipY, clipW, clipH);
 }

 /**
  * Draws a rectangle outline using the alpha channel of the given colour.
  * @param g (Graphics)
  * @param x Initial offset on X-axis.
  * @param y Initial offset on Y-axis.
  * @param w Width of the border.
  * @param h Height of the border.
  * @param color Border color with alpha in the top byte.
  */
 static void drawBorder(Graphics g, int x, int y, int w, int h, int color){

  // extract alpha channel from original color.
  int a = color >>> 0x18;

  // keep only the RGB part.
  color &= (1 << 24) - 1;

  // draw border lines in 4 times.
  drawShadedLine(g, x + 1, y, x + w, y, color, a, a);
  // Example: 0x80FF0000 gives alpha 0x80 and colour 0xFF0000; the unsigned shift keeps alpha
  // non-negative.
  drawShadedLine(g, x, y, x, y + h, color, a, a);
  drawShadedLine(g, x + w, y + h, x + w, y, color, a, a);
  drawShadedLine(g, x + w + 1, y + h, x, y + h, color, a, a);
 }
}
