import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base class of the game: the run loop on the display thread, painting and key latches,
 * pack and text reading, the record store, little-endian byte access, and the integer trig, fixed
 * point and random helpers. Everything is static except the loop itself; GameState supplies the
 * per-frame hook tick2.
 */
abstract class MathUtil extends Canvas implements Runnable {
	static Display display;
	static MIDlet midlet;
	/**
	 * Graphics of the paint in progress; null outside of it.
	 */
	static Graphics graphics;
	/**
	 * Asks every screen to repaint all of itself on this frame; cleared after the frame.
	 */
	static boolean forceRepaint;
	/**
	 * Set when the canvas was hidden, and cleared after the first frame painted once it is shown
	 * again, so the screen that runs that frame can react to the interruption.
	 */
	static boolean interrupted;
	/**
	 * Milliseconds since the previous frame, clamped to 0..1000.
	 */
	static int frameDelta;
	/**
	 * Milliseconds counted over the frames; screens set it to 0 and read it back.
	 */
	static int stateTicks;
	/**
	 * Header byte of the last pack entry read, less 127 for a compressed entry. Sound entries keep
	 * their type there.
	 */
	static int lastResourceSize;
	private static int engineState = -1;
	private static boolean paused;
	private static boolean inPaint;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static int sleepMillis = -1;
	private static long lastTime;
	private long lastFrameTime;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int heldKeys;
	private static int heldLatch;
	private static int pressedLatch;
	private static int releasedLatch;
	private static Hashtable keyMap;
	private static Hashtable buttonToKey;
	private static final int keyBits = 25;
	private static Random random;
	/**
	 * Must stay above the angle constants, which are computed from it in textual order.
	 */
	private static final int angleScale = 256;
	static final int quarterTurn = toAngle(90);
	static final int halfTurn = toAngle(180);
	static final int threeQuarterTurn = toAngle(270);
	static final int fullTurn = toAngle(360);
	/**
	 * Quarter wave of the sine in 8.8 fixed point, one entry per angle unit from 0 to quarterTurn.
	 */
	private static final int[] sineTable = new int[quarterTurn + 1];
	private static String packName;
	private static InputStream packStream;
	private static int packPosition;
	private static int entryCount;
	private static short partCount;
	private static short[] partFirstEntry;
	private static int currentPart;
	private static int[] entryOffsets;
	private static byte[] skipBuffer;
	private static byte[][] stringTable;
	private static String encoding = "UTF-8";
	private static int[] chunkSlots;
	private static byte[][] chunkData;
	private static int[][] chunkOffsets;

	static {
		for (int i = 0; i <= quarterTurn; i++) {
			sineTable[i] = (int) (Math.sin(i * Math.PI / (quarterTurn << 1)) * 256 + 0.5);
		}
	}

	MathUtil(Object midletObject, Object displayObject) {
		engineState = -1;
		inPaint = true;
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		applyFullScreen();
		buttonToKey = new Hashtable();
		keyMap = new Hashtable();
		// 48 to 57 are KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND, 42 is KEY_STAR and -6 to -8 the soft
		// keys; the d-pad codes -1 to -5 are looked up only when keyMap has no entry.
		keyMap.put(new Integer(48), new Integer(6));
		keyMap.put(new Integer(49), new Integer(7));
		keyMap.put(new Integer(50), new Integer(1));
		keyMap.put(new Integer(51), new Integer(9));
		keyMap.put(new Integer(52), new Integer(3));
		keyMap.put(new Integer(53), new Integer(5));
		keyMap.put(new Integer(54), new Integer(4));
		keyMap.put(new Integer(55), new Integer(13));
		keyMap.put(new Integer(56), new Integer(2));
		keyMap.put(new Integer(57), new Integer(15));
		keyMap.put(new Integer(35), new Integer(17));
		keyMap.put(new Integer(42), new Integer(16));
		keyMap.put(new Integer(-6), new Integer(18));
		keyMap.put(new Integer(-7), new Integer(19));
		keyMap.put(new Integer(-8), new Integer(24));
		buttonToKey.put(new Integer(-5), new Integer(5));
		buttonToKey.put(new Integer(-1), new Integer(1));
		buttonToKey.put(new Integer(-2), new Integer(2));
		buttonToKey.put(new Integer(-3), new Integer(3));
		buttonToKey.put(new Integer(-4), new Integer(4));
		lastTime = System.currentTimeMillis();
		lastFrameTime = lastTime;
	}

	/**
	 * The game's frame: updates and paints the current state into graphics.
	 */
	abstract void tick2() throws Exception;

	final void initialize() {
		// Starts only once: the state becomes 0 here and only shutdown sets it negative again.
		if (engineState >= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		engineState = 0;
		if (display != null) {
			display.callSerially(this);
		}
	}

	static void pause() {
		if (!paused) {
			paused = true;
		}
	}

	final void resume() {
		if (paused) {
			// All timestamps restart at now, so the first delta after a pause leaves out the paused
			// time.
			lastTime = lastFrameTime = System.currentTimeMillis();
			paused = false;
			applyFullScreen();
			forceRepaint = true;
			if (!inPaint) {
				repaint();
			}
			clearKeys();
		}
	}

	static void shutdown() {
		engineState = -1;
	}

	private void applyFullScreen() {
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	protected void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	protected void showNotify() {
		resume();
		forceRepaint = true;
	}

	protected void hideNotify() {
		interrupted = true;
	}

	/**
	 * Each call runs one frame and queues the next through callSerially, so logic and painting stay
	 * on the display thread. A negative engineState or an exception ends the MIDlet.
	 */
	public final void run() {
		try {
			inPaint = false;
			if (engineState >= 0) {
				if (!paused) {
					repaint();
					serviceRepaints();
					long now = System.currentTimeMillis();
					lastFrameTime = Math.min(lastFrameTime, now);
					if (sleepMillis >= 0) {
						if (sleepMillis == 0) {
							Thread.yield();
						} else {
							Thread.sleep(sleepMillis);
						}
					} else {
						// Paces frames to frameDelay, never sleeping less than 1 ms.
						Thread.sleep(Math.max(1L, ScreenConstants.frameDelay - (now - lastFrameTime)));
					}
					lastFrameTime = System.currentTimeMillis();
				} else {
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
				}
				display.callSerially(this);
				return;
			}
		} catch (Exception e) {
			engineState = -1;
		}
		closePack();
		System.gc();
		midlet.notifyDestroyed();
	}

	protected final void paint(Graphics g) {
		if (!paused && !inPaint) {
			inPaint = true;
			// Keys arrive between frames into the latches; the frame reads one fixed snapshot.
			pressedKeys = pressedLatch;
			releasedKeys = releasedLatch;
			heldKeys = heldLatch;
			pressedLatch = 0;
			releasedLatch = 0;
			long now = System.currentTimeMillis();
			frameDelta = (int) (now - lastTime);
			if (frameDelta < 0) {
				frameDelta = 0;
			}
			if (frameDelta > 1000) {
				frameDelta = 1000;
			}
			lastTime = now;
			stateTicks += frameDelta;
			try {
				graphics = g;
				tick2();
			} catch (Exception e) {
				// A failing frame stops the engine; the next run call then ends the MIDlet.
				e.printStackTrace();
				engineState = -1;
			}
			interrupted = false;
			inPaint = false;
			graphics = null;
		}
		forceRepaint = false;
	}

	/**
	 * A negative limit paces frames to frameDelay; 0 only yields and a positive value sleeps that
	 * long between frames.
	 */
	static void setBusyState(int limit) {
		sleepMillis = limit;
	}

	static void requestExit() {
		engineState = -1;
		midlet.notifyDestroyed();
	}

	protected final void keyPressed(int key) {
		int bit = 1 << keyIndex(key);
		pressedLatch |= bit;
		heldLatch |= bit;
	}

	protected final void keyReleased(int key) {
		int bit = 1 << keyIndex(key);
		releasedLatch |= bit;
		heldLatch &= ~bit;
	}

	/**
	 * Maps a device key code to game key number code; the flag is not used.
	 */
	static void bindKey(boolean flag, int key, int code) {
		Integer keyObject = new Integer(key);
		if (keyMap.get(keyObject) != null) {
			keyMap.remove(keyObject);
		}
		keyMap.put(keyObject, new Integer(code));
	}

	private static byte keyIndex(int key) {
		Integer keyObject = new Integer(key);
		if (keyMap == null) {
			return 0;
		}
		Integer mapped;
		if ((mapped = (Integer) keyMap.get(keyObject)) != null) {
			return mapped.byteValue();
		}
		if ((mapped = (Integer) buttonToKey.get(keyObject)) != null) {
			return mapped.byteValue();
		}
		// Unmapped keys all share game key 0.
		return 0;
	}

	static void clearKeys() {
		pressedKeys = 0;
		releasedKeys = 0;
		heldKeys = 0;
		heldLatch = 0;
		pressedLatch = 0;
		releasedLatch = 0;
	}

	static boolean isKeyHeld(int key) {
		return (heldKeys & 1 << key) != 0;
	}

	static boolean isKeyPressed(int key) {
		return (pressedKeys & 1 << key) != 0;
	}

	static boolean isKeyReleased(int key) {
		return (releasedKeys & 1 << key) != 0;
	}

	/**
	 * Highest game key pressed this frame, or -1.
	 */
	static int getPressedKey() {
		return highestKey(pressedKeys);
	}

	/**
	 * Highest game key released this frame, or -1; prompts answer on release.
	 */
	static int getHeldKey() {
		return highestKey(releasedKeys);
	}

	private static int highestKey(int keys) {
		if (keys == 0) {
			return -1;
		}
		int bit = keyBits;
		while (--bit >= 0) {
			if ((keys & 1 << bit) != 0) {
				return bit;
			}
		}
		return -1;
	}

	static int getScreenWidth() {
		return screenWidth;
	}

	static int getScreenHeight() {
		return screenHeight;
	}

	static void setColor(int color) {
		graphics.setColor(color);
	}

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Direction 32 fades from startColor at the top to endColor at the bottom, one line per row;
	 * other directions draw nothing. h must be at least 2.
	 */
	static void fillGradient(int x, int y, int w, int h, int startColor, int endColor, int direction) {
		if (direction != 32) {
			return;
		}
		int right = x + w - 1;
		int bottom = y + h - 1;
		int span = bottom - y;
		// The channels are stepped in 16.16 fixed point.
		int red = (startColor >> 16 & 0xFF) << 16;
		int green = (startColor >> 8 & 0xFF) << 16;
		int blue = (startColor & 0xFF) << 16;
		int redStep = ((endColor >> 16 & 0xFF) - (startColor >> 16 & 0xFF) << 16) / span;
		int greenStep = ((endColor >> 8 & 0xFF) - (startColor >> 8 & 0xFF) << 16) / span;
		int blueStep = ((endColor & 0xFF) - (startColor & 0xFF) << 16) / span;
		for (int py = y; py <= bottom; py++) {
			graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | blue >> 16);
			graphics.drawLine(x, py, right, py);
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	/**
	 * Opens a pack: entry count, part count and each part's first entry as little-endian 16-bit
	 * values, then part 0's entry offsets. Parts after 0 are files named name + "." + part. The
	 * open pack is kept when the name is the same.
	 */
	static void openPack(String name) {
		if (packName == null || name == null || name.compareTo(packName) != 0) {
			closePack();
			packName = name;
			packStream = openStream(packName);
			entryCount = readUnsignedShort();
			partCount = (short) readUnsignedShort();
			partFirstEntry = new short[partCount];
			for (int i = 0; i < partCount; i++) {
				partFirstEntry[i] = (short) readUnsignedShort();
			}
			currentPart = 0;
			readEntryOffsets();
		}
	}

	private static InputStream openStream(String name) {
		return MathUtil.class.getResourceAsStream(name);
	}

	private static void readEntryOffsets() {
		// One offset more than the part's entries, so entry i spans offsets i to i + 1.
		int count = currentPart == partCount - 1 ? entryCount - partFirstEntry[currentPart]
				: partFirstEntry[currentPart + 1] - partFirstEntry[currentPart];
		entryOffsets = new int[count + 1];
		for (int i = 0; i < count + 1; i++) {
			entryOffsets[i] = readUnsignedShort() | readUnsignedShort() << 16;
		}
	}

	static void closePack() {
		closeStream();
		System.gc();
	}

	private static void closeStream() {
		if (packStream != null) {
			try {
				packStream.close();
			} catch (Exception e) {
			}
			packStream = null;
		}
		packPosition = 0;
	}

	/**
	 * Positions the stream at an entry and returns its size without the header byte, which goes to
	 * lastResourceSize.
	 */
	private static int seekEntry(int entry) {
		int part = partCount - 1;
		while (part >= 0 && partFirstEntry[part] > entry) {
			part--;
		}
		if (currentPart != part || packStream == null) {
			currentPart = part;
			closeStream();
			if (currentPart == 0) {
				String name = packName;
				packName = null;
				openPack(name);
			} else {
				packStream = openStream(packName + "." + currentPart);
				readEntryOffsets();
			}
		}
		int local = entry - partFirstEntry[currentPart];
		int offset = entryOffsets[local];
		int size = entryOffsets[local + 1] - offset;
		// The stream only moves forward; seeking back reopens the part and skips from its start.
		if (packPosition > offset) {
			closeStream();
			packStream = openStream(currentPart == 0 ? packName : packName + "." + currentPart);
		}
		skipBytes(offset - packPosition);
		if (size > 0) {
			lastResourceSize = readUnsignedByte() & 0xFF;
			if (lastResourceSize >= 127) {
				lastResourceSize -= 127;
			}
			size--;
		}
		return size;
	}

	static byte[] readPackEntry(int entry) {
		byte[] data = new byte[seekEntry(entry)];
		readFully(packStream, data);
		return data;
	}

	/**
	 * Reads an entry that holds one typed array (see readObject).
	 */
	static Object getPackObject(int entry) {
		seekEntry(entry);
		int start = packPosition;
		objectBytes = 0;
		Object object = readObject(packStream);
		packPosition = start + objectBytes;
		return object;
	}

	/**
	 * Opens a pack, reads the typed arrays of entries first to last and closes it again.
	 */
	static void loadPackRange(String name, int first, int last) {
		openPack(name);
		for (int i = first; i <= last; i++) {
			getPackObject(i);
		}
		closePack();
	}

	/**
	 * Loads the index table of a pack once: a count byte, then per string a length byte and the
	 * bytes. The open pack's stream is kept.
	 */
	static void openIndexedPack(String name) {
		if (stringTable == null) {
			InputStream saved = packStream;
			int savedPosition = packPosition;
			packStream = openStream(name);
			stringTable = new byte[readUnsignedByte() & 0xFF][];
			for (int i = 0; i < stringTable.length; i++) {
				stringTable[i] = new byte[readUnsignedByte() & 0xFF];
				readFully(packStream, stringTable[i]);
			}
			try {
				packStream.close();
			} catch (Exception e) {
			}
			packStream = saved;
			packPosition = savedPosition;
		}
	}

	private static void skipBytes(int count) {
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		while (count > 0) {
			int step = count > 256 ? 256 : count;
			readFully(packStream, skipBuffer, step);
			count -= step;
		}
	}

	private static int readUnsignedByte() {
		int b = 0;
		// A failed read gives 0; the position is counted either way.
		try {
			b = packStream.read();
		} catch (Exception e) {
		}
		packPosition++;
		return b;
	}

	private static int readUnsignedShort() {
		return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8;
	}

	private static void readFully(InputStream in, byte[] buffer) {
		readFully(in, buffer, buffer.length);
	}

	private static void readFully(InputStream in, byte[] buffer, int length) {
		int pos = 0;
		try {
			while (pos < length) {
				int read = in.read(buffer, pos, length - pos);
				if (read < 0) {
					break;
				}
				pos += read;
			}
		} catch (Exception e) {
		}
		if (in == packStream) {
			packPosition += length;
		}
	}

	private static int objectBytes;

	/**
	 * Reads a typed array. The header byte holds the output type in its high nibble, a 16-bit count
	 * flag in bit 3 and the element type in the low 3 bits: 0 byte, 1 short, 2 int, 3 to 7 nested
	 * arrays whose element kind is in the low two bits (output type 2 gives two dimensions, else
	 * three). Output type 0 stores shorts and ints as signed bytes, 1 stores ints as shorts. Any
	 * failure gives null.
	 */
	private static Object readObject(InputStream in) {
		Object array = null;
		try {
			int dataType = readObjectByte(in);
			int outputType = dataType >> 4;
			int count = (dataType & 0x08) != 0 ? readObjectByte(in) | readObjectByte(in) << 8 : readObjectByte(in);
			switch (dataType &= 0x07) {
				case 0:
					byte[] bytes = new byte[count];
					for (int i = 0; i < count; i++) {
						bytes[i] = (byte) readObjectByte(in);
					}
					array = bytes;
					break;
				case 1:
					short[] shorts = new short[count];
					for (int i = 0; i < count; i++) {
						shorts[i] = outputType == 0 ? (byte) readObjectByte(in)
								: (short) (readObjectByte(in) | readObjectByte(in) << 8);
					}
					array = shorts;
					break;
				case 2:
					int[] ints = new int[count];
					for (int i = 0; i < count; i++) {
						if (outputType == 0) {
							ints[i] = (byte) readObjectByte(in);
						} else if (outputType == 1) {
							ints[i] = (short) (readObjectByte(in) | readObjectByte(in) << 8);
						} else {
							ints[i] = readObjectByte(in) | readObjectByte(in) << 8 | readObjectByte(in) << 16
									| readObjectByte(in) << 24;
						}
					}
					array = ints;
					break;
				default:
					Object[] arrays;
					switch (dataType & 0x03) {
						case 0:
							arrays = outputType == 2 ? (Object[]) new byte[count][] : new byte[count][][];
							break;
						case 1:
							arrays = outputType == 2 ? (Object[]) new short[count][] : new short[count][][];
							break;
						default:
							arrays = outputType == 2 ? (Object[]) new int[count][] : new int[count][][];
							break;
					}
					for (int i = 0; i < count; i++) {
						arrays[i] = readObject(in);
					}
					array = arrays;
					break;
			}
		} catch (Exception e) {
		}
		return array;
	}

	private static int readObjectByte(InputStream in) throws java.io.IOException {
		int b = in.read();
		if (b >= 0) {
			objectBytes++;
		}
		return b & 0xFF;
	}

	static void setEncoding(String name) {
		encoding = name;
	}

	/**
	 * Loads text entry slot of a pack: a chunk index byte, a 32-bit string count (at most 1024),
	 * count 32-bit end offsets, then the string bytes. The chunk lands at the index it names and
	 * replaces the one the slot loaded before.
	 */
	static void loadPackData(String name, int slot) {
		if (chunkSlots == null) {
			chunkSlots = new int[32];
			for (int i = 0; i < 32; i++) {
				chunkSlots[i] = -1;
			}
			chunkData = new byte[32][];
			chunkOffsets = new int[32][];
		}
		if (chunkSlots[slot] != -1) {
			chunkData[chunkSlots[slot]] = null;
			chunkOffsets[chunkSlots[slot]] = null;
			chunkSlots[slot] = -1;
		}
		openPack(name);
		byte[] entry = readPackEntry(slot);
		closePack();
		int chunk = entry[0] & 0xFF;
		int count = readInt(entry, 1);
		if (count > 1024) {
			count = 1024;
		}
		int[] offsets = new int[count + 1];
		for (int i = 1; i <= count; i++) {
			offsets[i] = readInt(entry, 1 + 4 * i);
		}
		int start = 5 + 4 * count;
		chunkData[chunk] = new byte[offsets[count]];
		System.arraycopy(entry, start, chunkData[chunk], 0, offsets[count]);
		chunkOffsets[chunk] = offsets;
		chunkSlots[slot] = chunk;
	}

	/**
	 * String id: chunk in the bits above 10, position in the low 10 bits. Empty entries and
	 * unloaded chunks give null.
	 */
	static String getString(int id) {
		try {
			int[] offsets = chunkOffsets[id >> 10];
			int position = id & 0x3FF;
			int count = offsets[position + 1] - offsets[position];
			if (count == 0) {
				return null;
			}
			return new String(chunkData[id >> 10], offsets[position], count, encoding);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the marker %s0 in text by argument.
	 */
	static String insertArg(String text, String argument) {
		int marker = text.indexOf("%s0");
		if (marker < 0) {
			return text;
		}
		return text.substring(0, marker) + argument + text.substring(marker + 3);
	}

	/**
	 * Record 1 of the store, or null when the store is empty or fails.
	 */
	static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			data = null;
		}
		return data;
	}

	/**
	 * Writes data as record 1 of the store, adding it when the store is empty.
	 */
	static void writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
				}
			}
		}
	}

	static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	static short readShort(byte[] data, int offset) {
		return (short) (data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8);
	}

	static int readInt(byte[] data, int offset) {
		return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	/**
	 * Writes value little-endian and returns the offset after it.
	 */
	static int writeShort(byte[] data, int offset, short value) {
		data[offset++] = (byte) value;
		data[offset++] = (byte) (value >>> 8);
		return offset;
	}

	static int writeInt(byte[] data, int offset, int value) {
		data[offset++] = (byte) value;
		data[offset++] = (byte) (value >>> 8);
		data[offset++] = (byte) (value >>> 16);
		data[offset++] = (byte) (value >>> 24);
		return offset;
	}

	static int abs(int value) {
		return Math.abs(value);
	}

	static int minInt(int a, int b) {
		return Math.min(a, b);
	}

	/**
	 * Packs a coordinate into 10 bits: 0 to 1023.
	 */
	static int clampCoord(int value) {
		return value < 0 ? 0 : value > 1023 ? 1023 : value;
	}

	/**
	 * min up to max - 1; equal bounds give max.
	 */
	static int random(int min, int max) {
		if (max != min) {
			int next;
			if ((next = random.nextInt()) < 0) {
				next = -next;
			}
			return min + next % (max - min);
		}
		return max;
	}

	static int toAngle(int degrees) {
		return degrees * angleScale / 360;
	}

	static int toDegrees(int angle) {
		return angle * 360 >> 8;
	}

	static int sin(int angle) {
		// One turn is a power of two, so the mask wraps the angle, negative ones too; the quarter
		// wave is mirrored.
		int index = angle & fullTurn - 1;
		if (index <= quarterTurn) {
			return sineTable[index];
		}
		if (index < halfTurn) {
			return sineTable[halfTurn - index];
		}
		if (index <= threeQuarterTurn) {
			return -sineTable[index - halfTurn];
		}
		return -sineTable[fullTurn - index];
	}

	static int cos(int angle) {
		return sin(quarterTurn - angle);
	}

	/**
	 * Tangent in 8.8 fixed point, rising from 0 to quarterTurn; Integer.MAX_VALUE where the cosine
	 * is 0.
	 */
	static int tanAt(int angle) {
		int cosine;
		if ((cosine = cos(angle)) == 0) {
			return Integer.MAX_VALUE;
		}
		return (sin(angle) << 8) / cosine;
	}

	static int dot(int x1, int y1, int x2, int y2) {
		return x1 * x2 + y1 * y2;
	}

	/**
	 * 1 when the segments cross, 0 when they do not, -1 when they are parallel and overlap.
	 */
	static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long dx1 = x2 - x1;
		long dx3 = x3 - x4;
		int lo = dx1 < 0L ? x2 : x1;
		int hi = dx1 < 0L ? x1 : x2;
		// Bounding box rejection on x, then on y.
		if (dx3 > 0L ? hi < x4 || x3 < lo : hi < x3 || x4 < lo) {
			return 0;
		}
		long dy1 = y2 - y1;
		long dy3 = y3 - y4;
		lo = dy1 < 0L ? y2 : y1;
		hi = dy1 < 0L ? y1 : y2;
		if (dy3 > 0L ? hi < y4 || y3 < lo : hi < y3 || y4 < lo) {
			return 0;
		}
		long ax = x1 - x3;
		long ay = y1 - y3;
		// Both positions along the segments must lie in 0..1, checked against denom with its sign.
		long cross1 = dy3 * ax - dx3 * ay;
		long denom = dy1 * dx3 - dx1 * dy3;
		if (denom > 0L ? cross1 < 0L || cross1 > denom : cross1 > 0L || cross1 < denom) {
			return 0;
		}
		long cross2 = dx1 * ay - dy1 * ax;
		if (denom > 0L ? cross2 < 0L || cross2 > denom : cross2 > 0L || cross2 < denom) {
			return 0;
		}
		return denom == 0L ? -1 : 1;
	}

	/**
	 * 8.8 fixed point product, rounded.
	 */
	static int multiply(int a, int b) {
		return (int) ((long) a * b + 128 >> 8);
	}

	/**
	 * 8.8 fixed point quotient, rounded.
	 */
	static int divide(int a, int b) {
		return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
	}
}
