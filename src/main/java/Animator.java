import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the animations of a SpriteFrames at a position. The static part keeps a level's tile
 * layers: a map of tile indices drawn with a tile sprite, a camera offset and an off-screen
 * surface per layer.
 */
final class Animator {
	/**
	 * Display option kept in the settings record.
	 */
	static int mode;
	private static byte[][] layerMaps = new byte[2][];
	private static byte[][] layerCellFlags = new byte[2][];
	private static SpriteFrames[] layerTiles = new SpriteFrames[2];
	private static int[] layerX = new int[2];
	private static int[] layerY = new int[2];
	private static Image[] surfaces = new Image[2];
	private static int viewWidth;
	private static int viewHeight;
	private static int tileWidth = 20;
	private static int tileHeight = 20;
	SpriteFrames frames;
	int animId = -1;
	/**
	 * Step of the animation being shown.
	 */
	int frame;
	/**
	 * Palette to draw with; -1 keeps the sprite's own.
	 */
	int palette = -1;
	/**
	 * 1 mirrors, 2 flips, 4 turns by a quarter.
	 */
	int drawFlags;
	private int x;
	private int y;
	private int elapsed;
	/**
	 * Milliseconds the animation moves on by each draw.
	 */
	private int speed = ScreenConstants.rowHeight;
	private int loops = -1;
	private boolean finished;

	Animator() {
	}

	Animator(SpriteFrames frames, int x, int y) {
		setFrames(frames);
		setPosition(x, y);
	}

	static void setMode(byte value) {
		mode = value;
	}

	void setFrames(SpriteFrames sprite) {
		frames = sprite;
	}

	void setPosition(int px, int py) {
		x = px;
		y = py;
	}

	void setSpeed(int millis) {
		speed = millis;
	}

	/**
	 * Plays anim, looping when loops is -1, else that many times. Asking again for the animation
	 * that plays does not restart it; anim -1 restarts the current one.
	 */
	void play(int anim, int count) {
		if (anim == -1 || anim != animId) {
			frame = 0;
			elapsed = 0;
			finished = false;
		}
		if (anim != -1) {
			animId = anim;
			loops = count;
		}
	}

	void setCurrentFrame(short step) {
		frame = step;
	}

	boolean isFinished() {
		return finished;
	}

	/**
	 * Draws the current step at the position into the frame being painted, then moves the
	 * animation on by speed milliseconds.
	 */
	void draw() {
		if (frames == null || animId < 0) {
			return;
		}
		int saved = frames.paletteIndex;
		if (palette != -1) {
			frames.setPalette(palette);
		}
		frames.drawFrame(MathUtil.graphics, animId, frame, x, y, drawFlags, 0, 0);
		frames.setPalette(saved);
		if (finished) {
			return;
		}
		elapsed += speed;
		int length = frames.animationLength(animId);
		int time;
		// A step lasts its duration in ticks of frameDelay milliseconds.
		while (elapsed >= (time = frames.duration(animId, frame) * ScreenConstants.frameDelay) && time > 0) {
			elapsed -= time;
			if (++frame >= length) {
				if (loops != -1 && --loops <= 0) {
					frame = length - 1;
					finished = true;
					return;
				}
				frame = 0;
			}
		}
	}

	/**
	 * Sets the size of the view that layers are drawn into and of their tiles.
	 */
	static void setViewport(int width, int height, int tileW, int tileH) {
		viewWidth = width;
		viewHeight = height;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	/**
	 * map holds s16 columns, s16 rows, then one tile index byte per cell row by row; cellFlags,
	 * when as long as the cells, one draw flag byte per cell. Tile i is frame i of tiles. The
	 * layer starts with its view at (x, y). The arguments between are not used.
	 */
	static void loadLayer(int layer, byte[] map, byte[] cellFlags, Object unused, SpriteFrames tiles, boolean visible,
	                      int bankSize, int x, int y) {
		layerMaps[layer] = map;
		layerCellFlags[layer] = cellFlags;
		layerTiles[layer] = tiles;
		setView(layer, x, y);
	}

	/**
	 * Releases the layer's map.
	 */
	static void stop(int layer) {
		layerMaps[layer] = null;
		layerCellFlags[layer] = null;
		layerTiles[layer] = null;
	}

	/**
	 * Releases the layer's surface, and its map too when all is set.
	 */
	static void clear(int layer, boolean all) {
		surfaces[layer] = null;
		if (all) {
			stop(layer);
		}
	}

	static void setView(int layer, int viewX, int viewY) {
		layerX[layer] = viewX;
		layerY[layer] = viewY;
	}

	static int offsetX(int layer) {
		return layerX[layer];
	}

	static int offsetY(int layer) {
		return layerY[layer];
	}

	private static int columns(int layer) {
		return layerMaps[layer] == null ? 0 : MathUtil.readShort(layerMaps[layer], 0);
	}

	private static int rows(int layer) {
		return layerMaps[layer] == null ? 0 : MathUtil.readShort(layerMaps[layer], 2);
	}

	static int getLayerWidth(int layer) {
		return columns(layer) * tileWidth;
	}

	static int getLayerHeight(int layer) {
		return rows(layer) * tileHeight;
	}

	static int getTileAt(int layer, int column, int row) {
		return layerMaps[layer][4 + row * columns(layer) + column] & 0xFF;
	}

	/**
	 * Draws the tiles of layer that the view shows, moved by (dx, dy).
	 */
	static void drawAll(Graphics g, int layer, int dx, int dy) {
		if (layerMaps[layer] == null) {
			return;
		}
		int columns = columns(layer);
		int firstColumn = Math.max(0, layerX[layer] / tileWidth);
		int firstRow = Math.max(0, layerY[layer] / tileHeight);
		int lastColumn = Math.min(columns - 1, (layerX[layer] + viewWidth) / tileWidth);
		int lastRow = Math.min(rows(layer) - 1, (layerY[layer] + viewHeight) / tileHeight);
		byte[] cellFlags = layerCellFlags[layer];
		for (int row = firstRow; row <= lastRow; row++) {
			for (int column = firstColumn; column <= lastColumn; column++) {
				int cell = row * columns + column;
				int flags = cellFlags != null && cellFlags.length > cell ? cellFlags[cell] : 0;
				layerTiles[layer].drawFrame(g, layerMaps[layer][4 + cell] & 0xFF, column * tileWidth - layerX[layer] + dx,
						row * tileHeight - layerY[layer] + dy, flags);
			}
		}
	}

	/**
	 * The layer's off-screen surface, the size of the view; made on first use.
	 */
	static Image getImage(int layer) {
		if (surfaces[layer] == null) {
			surfaces[layer] = Image.createImage(viewWidth, viewHeight);
		}
		return surfaces[layer];
	}

	static Graphics getGraphics(int layer) {
		return getImage(layer).getGraphics();
	}

	static int getWidth(int layer) {
		return getImage(layer).getWidth();
	}

	static int getHeight(int layer) {
		return getImage(layer).getHeight();
	}
}
