public final class TileUtil {
	public static int shiftLeft8(int value) {
		return value << 8;
	}

	/**
	 * All four edges are inclusive, and a null rect contains no point.
	 */
	static boolean containsPoint(int x, int y, int[] rect) {
		if (rect == null) {
			return false;
		}
		if (x < rect[0]) {
			return false;
		} else if (x > rect[2]) {
			return false;
		}
		if (y < rect[1]) {
			return false;
		} else if (y > rect[3]) {
			return false;
		}
		return true;
	}

	// Negative rows are stored after the non-negative ones; the last entry of each row holds its total.
	public static void buildTileTables() {
		// The tables are built once; a rebuild is skipped only when both already exist.
		if (Actor.heightMapA != null && Actor.heightMapB != null) {
			return;
		}
		// One column per pair of piece counts plus a final total column. For example, 25 counts
		// give 13 + 1 = 14.
		int stride = (Drawable.pieceCounts.length + 1) / 2 + 1;
		Actor.heightMapA = new byte[(Drawable.mapHeight + 15) * stride];
		Actor.heightMapB = new byte[(Drawable.mapHeight + 15) * stride];
		for (int yRow = -15; yRow < Drawable.mapHeight; yRow++) {
			int srcRow = yRow;
			// Rows -1 to -15 map to mapHeight to mapHeight + 14, which is why the table has
			// mapHeight + 15 rows.
			int dstRow = yRow >= 0 ? srcRow : -srcRow + Drawable.mapHeight - 1;
			int offsetBase = 0;
			int baseA = computeTileValue(srcRow, 16);
			for (int idx = 0; idx < Drawable.rowOffsets.length; idx += 3) {
				if (srcRow == Drawable.rowOffsets[idx]) {
					offsetBase += Drawable.rowOffsets[idx + 1];
					break;
				}
			}
			int acc = 0;
			int pairs = (Drawable.pieceCounts.length + 1) / 2;
			for (int piece = 0; piece < pairs; piece++) {
				int tile = piece + 1;
				// -1 marks a piece with no tile on this row. Otherwise the entry is the running
				// offset, stored as a byte, so values above 127 wrap.
				Actor.heightMapA[dstRow * stride + tile - 1] = -1;
				for (int col = 0; col < Drawable.rowTiles[tile].length; col++) {
					if (Drawable.rowTiles[tile][col] == srcRow) {
						Actor.heightMapA[dstRow * stride + tile - 1] = (byte) (offsetBase + acc);
						// Table A sums the even-indexed counts and table B the odd-indexed ones.
						acc += Drawable.pieceCounts[piece * 2];
						break;
					}
				}
			}
			Actor.heightMapA[dstRow * stride + stride - 1] = (byte) baseA;
		}
		for (int yRow = -15; yRow < Drawable.mapHeight; yRow++) {
			int srcRow = yRow;
			int dstRow = yRow >= 0 ? srcRow : -srcRow + Drawable.mapHeight - 1;
			int offsetBase = 0;
			int baseB = computeTileBValue(srcRow, 16);
			for (int idx = 0; idx < Drawable.rowOffsets.length; idx += 3) {
				if (srcRow == Drawable.rowOffsets[idx]) {
					offsetBase = Drawable.rowOffsets[idx + 2];
					break;
				}
			}
			int acc = 0;
			int pairs = (Drawable.pieceCounts.length + 1) / 2;
			for (int piece = 0; piece < pairs; piece++) {
				int tile = piece + 1;
				Actor.heightMapB[dstRow * stride + tile - 1] = -1;
				for (int col = 0; col < Drawable.rowTiles[tile].length; col++) {
					if (Drawable.rowTiles[tile][col] == srcRow) {
						Actor.heightMapB[dstRow * stride + tile - 1] = (byte) (offsetBase + acc);
						acc += Drawable.pieceCounts[piece * 2 + 1];
						break;
					}
				}
			}
			Actor.heightMapB[dstRow * stride + stride - 1] = (byte) baseB;
		}
	}

	/**
	 * col is 1-based; col equal to the stride reads the row total. A row that maps to mapHeight +
	 * 15 or beyond returns 0.
	 */
	public static int getTileA(int row, int col) {
		int index = row >= 0 ? row : -row + Drawable.mapHeight - 1;
		int stride = (Drawable.pieceCounts.length + 1) / 2 + 1;
		if (index < Drawable.mapHeight + 15) {
			return Actor.heightMapA[index * stride + col - 1];
		}
		return 0;
	}

	public static int getTileB(int row, int col) {
		int index = row >= 0 ? row : -row + Drawable.mapHeight - 1;
		int stride = (Drawable.pieceCounts.length + 1) / 2 + 1;
		if (index < Drawable.mapHeight + 15) {
			return Actor.heightMapB[index * stride + col - 1];
		}
		return 0;
	}

	/**
	 * Row offset plus the counts of pieces whose tile number is below bit; with bit 16 that covers
	 * tiles 1 to 15.
	 */
	private static int computeTileValue(int row, int bit) {
		int sum = 0;
		for (int idx = 0; idx < Drawable.rowOffsets.length; idx += 3) {
			if (row == Drawable.rowOffsets[idx]) {
				sum += Drawable.rowOffsets[idx + 1];
				break;
			}
		}
		int acc = sum;
		int pairs = (Drawable.pieceCounts.length + 1) / 2;
		for (int piece = 0; piece < pairs; piece++) {
			int tile = piece + 1;
			if (bit > tile) {
				for (int col = 0; col < Drawable.rowTiles[tile].length; col++) {
					if (Drawable.rowTiles[tile][col] == row) {
						acc += Drawable.pieceCounts[piece * 2];
						break;
					}
				}
			}
		}
		return acc;
	}

	public static int getTileBOuter(int row, int col) {
		return getTileB(row, col);
	}

	/**
	 * Sets bit b of a row's flags when rowTiles[b] lists that row, using the same negative-row
	 * mapping as the tile tables. Bits are only added, so a repeat call changes nothing. Always
	 * returns false.
	 */
	public static boolean buildHeightMap() {
		if (Actor.tileFlags == null) {
			Actor.tileFlags = new int[Drawable.mapHeight + 15];
		}
		for (int row = -15; row < Drawable.mapHeight; row++) {
			int index = row >= 0 ? row : -row + Drawable.mapHeight - 1;
			for (int bit = 0; bit < 16; bit++) {
				for (int col = 0; col < Drawable.rowTiles[bit].length; col++) {
					if (Drawable.rowTiles[bit][col] == row) {
						Actor.tileFlags[index] |= 1 << bit;
					}
				}
			}
		}
		return false;
	}

	public static int getTileAOuter(int row, int col) {
		return getTileA(row, col);
	}

	/**
	 * Overwrites the shared scratchRect on every call.
	 */
	static boolean rectOverlaps(int x0, int y0, int x1, int y1, int[] rect) {
		Actor.scratchRect[0] = x0;
		Actor.scratchRect[1] = y0;
		Actor.scratchRect[2] = x1;
		Actor.scratchRect[3] = y1;
		return Actor.rectsIntersect(Actor.scratchRect, rect);
	}

	/**
	 * The camera view is screenWidth by screenHeight from (cameraX, cameraY), with inclusive
	 * edges.
	 */
	static boolean rectOverlapsCamera(int[] rect) {
		if (rect == null) {
			return false;
		}
		Actor.scratchRect[0] = GameState.cameraX;
		Actor.scratchRect[1] = GameState.cameraY;
		Actor.scratchRect[2] = Actor.scratchRect[0] + ScreenConstants.screenWidth;
		Actor.scratchRect[3] = Actor.scratchRect[1] + ScreenConstants.screenHeight;
		return rectsIntersect(Actor.scratchRect, rect);
	}

	// Approximate length of the vector (a, b) without a square root.
	public static final int maxApprox(int a, int b) {
		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		int small, large;
		if (a < b) {
			large = b;
			small = a;
		} else {
			large = a;
			small = b;
		}
		// The weights come to 246/256 of large plus 102/256 of small. For (3, 4): (4 * 246 + 3 *
		// 102) >> 8 = 1290 >> 8 = 5.
		return large * 256 + large * 8 - large * 16 - large * 2 + small * 128
				- small * 32 + small * 8 - small * 2 >> 8;
	}

	public static boolean isSolidTile(int x, int y) {
		// Tile values of 12 or more count as solid.
		if (Actor.tileAt(x, y) >= 12) {
			return true;
		}
		return false;
	}

	/**
	 * True only when all four corners lie in the camera view, that is, when the whole rect is on
	 * screen.
	 */
	static boolean rectCornersInside(int[] rect) {
		if (rect == null) {
			return false;
		}
		Actor.scratchRect[0] = GameState.cameraX;
		Actor.scratchRect[1] = GameState.cameraY;
		Actor.scratchRect[2] = Actor.scratchRect[0] + ScreenConstants.screenWidth;
		Actor.scratchRect[3] = Actor.scratchRect[1] + ScreenConstants.screenHeight;
		if (!containsPoint(rect[0], rect[1], Actor.scratchRect)) {
			return false;
		}
		if (!containsPoint(rect[0], rect[3], Actor.scratchRect)) {
			return false;
		}
		if (!containsPoint(rect[2], rect[1], Actor.scratchRect)) {
			return false;
		}
		if (!containsPoint(rect[2], rect[3], Actor.scratchRect)) {
			return false;
		}
		return true;
	}

	private static int computeTileBValue(int row, int bit) {
		int sum = 0;
		for (int idx = 0; idx < Drawable.rowOffsets.length; idx += 3) {
			if (row == Drawable.rowOffsets[idx]) {
				sum += Drawable.rowOffsets[idx + 2];
				break;
			}
		}
		int acc = sum;
		int pairs = (Drawable.pieceCounts.length + 1) / 2;
		for (int piece = 0; piece < pairs; piece++) {
			int tile = piece + 1;
			if (bit > tile) {
				for (int col = 0; col < Drawable.rowTiles[tile].length; col++) {
					if (Drawable.rowTiles[tile][col] == row) {
						acc += Drawable.pieceCounts[piece * 2 + 1];
						break;
					}
				}
			}
		}
		return acc;
	}

	public static int shiftRight8(int value) {
		return value >> 8;
	}

	/**
	 * Touching edges count as overlap, but a rect collapsed to a single point never intersects.
	 */
	static boolean rectsIntersect(int[] rectA, int[] rectB) {
		if (rectA == null || rectB == null) {
			return false;
		}
		if (rectA[0] > rectB[2]) {
			return false;
		} else if (rectA[2] < rectB[0]) {
			return false;
		}
		if (rectA[1] > rectB[3]) {
			return false;
		} else if (rectA[3] < rectB[1]) {
			return false;
		}
		if (rectA[0] == rectA[2] && rectA[1] == rectA[3]) {
			return false;
		}
		if (rectB[0] == rectB[2] && rectB[1] == rectB[3]) {
			return false;
		}
		return true;
	}
}
