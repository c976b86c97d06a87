import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: palettes, images of palette indices, frames placing one image with hit
 * rectangles, and animations of frames. With a character map it is also the bitmap font. Images
 * are built per palette when first drawn and kept in the sprite's cache bank.
 */
final class SpriteFrames {
	/**
	 * Per cache bank, values (bank << 10 | value) to apply with setBank to the sprites of
	 * linkTargets when the bank is restored.
	 */
	static short[][] links;
	static SpriteFrames[][] linkTargets;
	private static int[] bankSizes;
	private static SpriteFrames[][] bankSprites;
	private static int lastTextWidth;
	/**
	 * Images of the current palette once built; null before.
	 */
	Image image;
	/**
	 * 1 draws every frame mirrored left to right.
	 */
	int mirrorMode;
	int paletteIndex;
	private int[][] palettes;
	private boolean[] derivedPalettes;
	private int[] imageWidths;
	private int[] imageHeights;
	private byte[][] pixels;
	private Image[][] images;
	private short[][] frames;
	private short[][] animations;
	private short[] charMap;
	private int fontHeight;
	private boolean cached;
	private int bank = -1;

	/**
	 * Sets the number of cache banks.
	 */
	static void setFrameSet(int count) {
		links = new short[count][];
		linkTargets = new SpriteFrames[count][];
		bankSizes = new int[count];
		bankSprites = new SpriteFrames[count][];
	}

	/**
	 * A bank keeps the built images of at most size sprites; the oldest are dropped first.
	 */
	static void allocCache(int bankIndex, int size) {
		bankSizes[bankIndex] = size;
		bankSprites[bankIndex] = new SpriteFrames[size];
	}

	static void clearCache(int bankIndex) {
		SpriteFrames[] sprites = bankSprites[bankIndex];
		for (int i = 0; sprites != null && i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].dropImages();
				sprites[i] = null;
			}
		}
	}

	static int currentTick() {
		return (int) System.currentTimeMillis();
	}

	/**
	 * Width of the text measured by the last prepareText.
	 */
	static int lastWidth() {
		return lastTextWidth;
	}

	/**
	 * Reads a sprite, all values little-endian:
	 * u8 palette count, u8 colors per palette, then the colors as s32 ARGB;
	 * u8 image count, then per image u16 width, u16 height and width * height u8 color indices;
	 * u16 frame count, then per frame u8 image (255: none), s16 x, s16 y, u16 width, u16 height,
	 * u8 rectangle count and per rectangle s16 x, s16 y, u16 width, u16 height;
	 * u16 animation count, then per animation u8 length and per step u16 frame, u8 duration in
	 * ticks, s16 x offset, s16 y offset and u8 flags (1 mirror, 2 flip, 4 quarter turn).
	 */
	void load(byte[] data, int offset) {
		int paletteCount = data[offset++] & 0xFF;
		int colors = data[offset++] & 0xFF;
		palettes = new int[paletteCount][colors];
		derivedPalettes = new boolean[paletteCount];
		for (int p = 0; p < paletteCount; p++) {
			for (int c = 0; c < colors; c++) {
				palettes[p][c] = MathUtil.readInt(data, offset);
				offset += 4;
			}
		}
		int imageCount = data[offset++] & 0xFF;
		imageWidths = new int[imageCount];
		imageHeights = new int[imageCount];
		pixels = new byte[imageCount][];
		for (int i = 0; i < imageCount; i++) {
			imageWidths[i] = MathUtil.readShort(data, offset) & 0xFFFF;
			imageHeights[i] = MathUtil.readShort(data, offset + 2) & 0xFFFF;
			offset += 4;
			pixels[i] = new byte[imageWidths[i] * imageHeights[i]];
			System.arraycopy(data, offset, pixels[i], 0, pixels[i].length);
			offset += pixels[i].length;
		}
		images = new Image[paletteCount][imageCount];
		frames = new short[MathUtil.readShort(data, offset) & 0xFFFF][];
		offset += 2;
		for (int f = 0; f < frames.length; f++) {
			// image, x, y, width, height, then four values per rectangle
			int rects = data[offset + 9] & 0xFF;
			short[] frame = frames[f] = new short[5 + rects * 4];
			frame[0] = (short) (data[offset] & 0xFF);
			for (int k = 0; k < 4; k++) {
				frame[1 + k] = MathUtil.readShort(data, offset + 1 + k * 2);
			}
			offset += 10;
			for (int k = 0; k < rects * 4; k++) {
				frame[5 + k] = MathUtil.readShort(data, offset);
				offset += 2;
			}
		}
		animations = new short[MathUtil.readShort(data, offset) & 0xFFFF][];
		offset += 2;
		for (int a = 0; a < animations.length; a++) {
			// frame, duration, x offset, y offset and flags per step
			short[] steps = animations[a] = new short[(data[offset++] & 0xFF) * 5];
			for (int s = 0; s < steps.length; s += 5) {
				steps[s] = MathUtil.readShort(data, offset);
				steps[s + 1] = (short) (data[offset + 2] & 0xFF);
				steps[s + 2] = MathUtil.readShort(data, offset + 3);
				steps[s + 3] = MathUtil.readShort(data, offset + 5);
				steps[s + 4] = (short) (data[offset + 7] & 0xFF);
				offset += 8;
			}
		}
	}

	/**
	 * Cached images outlive finishDraw.
	 */
	void setCached(boolean keep) {
		cached = keep;
	}

	/**
	 * Turns palette into palette 0 with every visible color replaced by color.
	 */
	void applyPalette(int palette, int color) {
		for (int c = 0; c < palettes[palette].length; c++) {
			palettes[palette][c] = (palettes[0][c] >>> 24) == 0 ? palettes[0][c] : 0xFF000000 | color;
		}
		derivedPalettes[palette] = true;
		images[palette] = new Image[pixels.length];
	}

	/**
	 * Turns palette into a copy of palette 0 whose colors run in reverse order.
	 */
	void mirrorPalette(int palette) {
		int count = palettes[0].length;
		for (int c = 0; c < count; c++) {
			palettes[palette][c] = palettes[0][count - 1 - c];
		}
		derivedPalettes[palette] = true;
		images[palette] = new Image[pixels.length];
	}

	/**
	 * Builds the images of palette now instead of on first draw; the other arguments are not used.
	 */
	void buildImages(int palette, int flags, int extra, int unused) {
		for (int i = 0; i < pixels.length; i++) {
			imageOf(palette, i);
		}
	}

	/**
	 * Drops the color indices; only images already built can be drawn afterwards.
	 */
	void freeRawData() {
		pixels = new byte[pixels.length][];
	}

	/**
	 * Puts the sprite's images in cache bank bankIndex, dropping the oldest sprite's images when
	 * the bank is full.
	 */
	void useBuffer(int bankIndex) {
		SpriteFrames[] sprites = bankSprites[bankIndex];
		if (sprites == null) {
			sprites = bankSprites[bankIndex] = new SpriteFrames[bankSizes[bankIndex] > 0 ? bankSizes[bankIndex] : 1];
		}
		bank = bankIndex;
		int last = sprites.length - 1;
		for (int i = 0; i < last; i++) {
			if (sprites[i] == this) {
				last = i;
			}
		}
		if (sprites[last] != null && sprites[last] != this) {
			sprites[last].dropImages();
		}
		System.arraycopy(sprites, 0, sprites, 1, last);
		sprites[0] = this;
	}

	/**
	 * The font's character map: entry c is the frame drawn for character c, -1 for none.
	 */
	void setFrameData(short[] map) {
		charMap = map;
		fontHeight = 0;
		for (int c = 0; c < map.length; c++) {
			if (map[c] >= 0 && frames[map[c]][4] > fontHeight) {
				fontHeight = frames[map[c]][4];
			}
		}
	}

	void setPalette(int palette) {
		paletteIndex = palette;
		image = images == null || palette >= images.length || pixels.length == 0 ? null : images[palette][0];
	}

	void setPaletteEntry(int color, int rgb) {
		palettes[paletteIndex][color] = 0xFF000000 | rgb;
		images[paletteIndex] = new Image[pixels.length];
	}

	/**
	 * Loads the colors of palette bankIndex from data: s32 ARGB values.
	 */
	void setData(int bankIndex, byte[] data) {
		int[] colors = new int[data.length / 4];
		for (int c = 0; c < colors.length; c++) {
			colors[c] = MathUtil.readInt(data, c * 4);
		}
		palettes[bankIndex] = colors;
		images[bankIndex] = new Image[pixels.length];
	}

	/**
	 * value -1 drops the built images of palette bankIndex; any other value gives it the colors of
	 * palette value.
	 */
	void setBank(int bankIndex, int value) {
		if (value != -1) {
			palettes[bankIndex] = palettes[value];
		}
		images[bankIndex] = new Image[pixels.length];
	}

	boolean isBankLoaded(int bankIndex) {
		if (images == null || bankIndex >= images.length) {
			return false;
		}
		for (int i = 0; i < images[bankIndex].length; i++) {
			if (images[bankIndex][i] != null) {
				return true;
			}
		}
		return false;
	}

	boolean isBankExtended(int bankIndex) {
		return derivedPalettes != null && bankIndex < derivedPalettes.length && derivedPalettes[bankIndex];
	}

	void release() {
		dropImages();
		pixels = new byte[0][];
		palettes = new int[0][];
	}

	/**
	 * Back to palette 0, not mirrored.
	 */
	void resetState() {
		mirrorMode = 0;
		setPalette(0);
	}

	/**
	 * Ends a batch of drawing: images that are not cached are dropped.
	 */
	void finishDraw() {
		if (!cached) {
			dropImages();
		}
	}

	private void dropImages() {
		for (int p = 0; images != null && p < images.length; p++) {
			images[p] = new Image[pixels.length];
		}
		image = null;
	}

	private Image imageOf(int palette, int index) {
		Image built = images[palette][index];
		if (built == null && pixels[index] != null) {
			int[] argb = new int[pixels[index].length];
			for (int i = 0; i < argb.length; i++) {
				argb[i] = palettes[palette][pixels[index][i] & 0xFF];
			}
			built = images[palette][index] = Image.createRGBImage(argb, imageWidths[index], imageHeights[index], true);
			if (bank >= 0 && bankSprites[bank][0] != this) {
				useBuffer(bank);
			}
		}
		if (palette == paletteIndex && index == 0) {
			image = built;
		}
		return built;
	}

	/**
	 * Draws frame with its origin at (x, y); flags 1 mirrors, 2 flips, 4 turns by a quarter.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		short[] f = frames[frame];
		flags ^= mirrorMode;
		int fx = f[1];
		int fy = f[2];
		int w = f[3];
		int h = f[4];
		if ((flags & 4) != 0) {
			// A quarter turn clockwise: the frame's left edge becomes its top.
			int turned = fx;
			fx = -(fy + h);
			fy = turned;
			turned = w;
			w = h;
			h = turned;
		}
		if ((flags & 1) != 0) {
			fx = -(fx + w);
		}
		if ((flags & 2) != 0) {
			fy = -(fy + h);
		}
		if (f[0] != 255) {
			Image img = imageOf(paletteIndex, f[0]);
			if (img != null) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flags & 7], x + fx, y + fy, 20);
			}
		}
	}

	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90,
			Sprite.TRANS_ROT270};

	/**
	 * Draws step aframe of animation anim, moved by the step's offset, with the step's flags.
	 */
	void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
		short[] steps = animations[anim];
		int s = aframe * 5;
		int ox = (flags & 1) != 0 ? -steps[s + 2] : steps[s + 2];
		int oy = (flags & 2) != 0 ? -steps[s + 3] : steps[s + 3];
		drawFrame(g, steps[s], x + ox + dx, y + oy + dy, flags ^ steps[s + 4]);
	}

	int animationLength(int anim) {
		return animations[anim].length / 5;
	}

	int duration(int anim, int aframe) {
		return animations[anim][aframe * 5 + 1];
	}

	int frameIndex(int anim, int aframe) {
		return animations[anim][aframe * 5];
	}

	int frameFlags(int anim, int aframe) {
		return animations[anim][aframe * 5 + 4];
	}

	int offsetX(int anim, int aframe) {
		return animations[anim][aframe * 5 + 2];
	}

	int offsetY(int anim, int aframe) {
		return animations[anim][aframe * 5 + 3];
	}

	int rectCount(int frame) {
		return (frames[frame].length - 5) / 4;
	}

	/**
	 * Rectangle rect of the step's frame as x, y, width, height, mirrored by flip.
	 */
	void getRect(int anim, int aframe, int rect, int[] out, int flip) {
		short[] f = frames[frameIndex(anim, aframe)];
		out[0] = f[5 + rect * 4];
		out[1] = f[6 + rect * 4];
		out[2] = f[7 + rect * 4];
		out[3] = f[8 + rect * 4];
		if ((flip & 1) != 0) {
			out[0] = -(out[0] + out[2]);
		}
		if ((flip & 2) != 0) {
			out[1] = -(out[1] + out[3]);
		}
	}

	/**
	 * Box of the step's frame as left, top, right, bottom, moved by the step's offset and by (x,
	 * y), mirrored by flip.
	 */
	void getBounds(int[] out, int anim, int aframe, int x, int y, int flip) {
		short[] f = frames[frameIndex(anim, aframe)];
		int left = f[1] + offsetX(anim, aframe);
		int top = f[2] + offsetY(anim, aframe);
		if ((flip & 1) != 0) {
			left = -(left + f[3]);
		}
		if ((flip & 2) != 0) {
			top = -(top + f[4]);
		}
		out[0] = x + left;
		out[1] = y + top;
		out[2] = x + left + f[3];
		out[3] = y + top + f[4];
	}

	private int charWidth(char c) {
		int frame = c < charMap.length ? charMap[c] : -1;
		return frame < 0 ? fontHeight >> 1 : frames[frame][3] + 1;
	}

	private int textWidth(String text, int start, int end) {
		int width = 0;
		for (int i = start; i < end; i++) {
			width += charWidth(text.charAt(i));
		}
		return width;
	}

	/**
	 * Measures a text of lines split at '\n'; lastWidth gives its widest line.
	 */
	void prepareText(String text) {
		lastTextWidth = 0;
		int start = 0;
		for (int end; start <= text.length(); start = end + 1) {
			if ((end = text.indexOf('\n', start)) < 0) {
				end = text.length();
			}
			lastTextWidth = Math.max(lastTextWidth, textWidth(text, start, end));
		}
	}

	/**
	 * Breaks text into lines no wider than width, at spaces where it can and always at '\n'. The
	 * result holds the line count, then per line its end, its start and its width. flags is not
	 * used.
	 */
	short[] wrapText(String text, int width, int flags) {
		short[] lines = new short[1 + 3 * (text.length() + 1)];
		int count = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = start;
			int lastSpace = -1;
			int lineWidth = 0;
			while (end < text.length() && text.charAt(end) != '\n') {
				int w = charWidth(text.charAt(end));
				if (lineWidth + w > width && end > start) {
					break;
				}
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				lineWidth += w;
				end++;
			}
			int next = end + 1;
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else if (end < text.length() && text.charAt(end) != '\n') {
				next = end;
			}
			lines[1 + count * 3] = (short) end;
			lines[2 + count * 3] = (short) start;
			lines[3 + count * 3] = (short) textWidth(text, start, end);
			count++;
			start = next;
		}
		lines[0] = (short) count;
		return lines;
	}

	/**
	 * The text with '\n' at the ends of the lines wrapText finds.
	 */
	String wrapText(String text, int width) {
		short[] lines = wrapText(text, width, 0);
		StringBuffer wrapped = new StringBuffer();
		for (int i = 0; i < lines[0]; i++) {
			if (i > 0) {
				wrapped.append('\n');
			}
			wrapped.append(text.substring(lines[2 + i * 3], lines[1 + i * 3]));
		}
		return wrapped.toString();
	}

	/**
	 * Draws a text, its lines split at '\n', placed by a Graphics anchor.
	 */
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawWrapped(g, text, wrapText(text, Integer.MAX_VALUE, 0), x, y, 0, -1, anchor);
	}

	/**
	 * Draws value, padded with zeros to digits.
	 */
	void draw(Graphics g, int value, int digits, int x, int y, int anchor) {
		String text = String.valueOf(value);
		while (text.length() < digits) {
			text = "0" + text;
		}
		drawString(g, text, x, y, anchor);
	}

	/**
	 * Draws count lines (-1: all) of a wrapText result from line first on, as a block placed by a
	 * Graphics anchor.
	 */
	void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
		drawWrappedLines(g, text, lines, x, y, first, count, anchor, Integer.MAX_VALUE);
	}

	/**
	 * As drawWrapped, drawing only the characters before position limit.
	 */
	void drawWrappedLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor,
	                      int limit) {
		if (count < 0 || first + count > lines[0]) {
			count = lines[0] - first;
		}
		int lineHeight = fontHeight + 1;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= count * lineHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= count * lineHeight;
		}
		for (int line = first; line < first + count; line++, y += lineHeight) {
			int end = Math.min(lines[1 + line * 3], limit);
			int start = lines[2 + line * 3];
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				lx -= lines[3 + line * 3] >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lx -= lines[3 + line * 3];
			}
			for (int i = start; i < end; i++) {
				char c = text.charAt(i);
				int frame = c < charMap.length ? charMap[c] : -1;
				if (frame >= 0) {
					drawFrame(g, frame, lx, y, 0);
				}
				lx += charWidth(c);
			}
		}
	}
}
