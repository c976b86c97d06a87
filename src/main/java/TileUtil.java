/**
 * Builds byte lookup tables from Drawable's rule table and follow sets, and tests points and
 * rectangles laid out as {left, top, right, bottom}. buildTileTables must run before getTileA or
 * getTileB, which index the tables it allocates. Rows run from -15 up to nextStatesLength - 1,
 * with negative rows folded in after the others. The camera and overlap tests write
 * Actor.scratchInts, so callers must not keep that array across calls.
 */
public final class TileUtil {
	public static int shiftLeft8(int value) {
		return value << 8;
	}

	/**
	 * Edges are inclusive; a null rect contains nothing.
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
		// Returns early once both tables exist, so later calls keep the first build.
		if (Actor.codeTable != null && Actor.codeTableB != null) {
			return;
		}
		// One byte per follow-set pair plus the total column; for example six lengths give three
		// pairs and a stride of 4.
		int stride = (Drawable.followSetLengths.length + 1) / 2 + 1;
		Actor.codeTable = new byte[(Drawable.nextStatesLength + 15) * stride];
		Actor.codeTableB = new byte[(Drawable.nextStatesLength + 15) * stride];
		for (int yRow = -15; yRow < Drawable.nextStatesLength; yRow++) {
			int srcRow = yRow;
			// Rows -1 to -15 map to nextStatesLength to nextStatesLength + 14, which is why the
			// table has nextStatesLength + 15 rows.
			int dstRow = yRow >= 0 ? srcRow : -srcRow + Drawable.nextStatesLength - 1;
			int offsetBase = 0;
			int baseA = computeTileValue(srcRow, 16);
			// offsetBase is the second field of the first rule for this row, or 0 if the row has
			// no rule.
			for (int idx = 0; idx < Drawable.ruleTable.length; idx += 3) {
				if (srcRow == Drawable.ruleTable[idx]) {
					offsetBase += Drawable.ruleTable[idx + 1];
					break;
				}
			}
			int acc = 0;
			int pairs = (Drawable.followSetLengths.length + 1) / 2;
			for (int piece = 0; piece < pairs; piece++) {
				int tile = piece + 1;
				// -1 marks a tile whose follow set does not list the row. Otherwise the entry is
				// offsetBase plus the even-indexed lengths of earlier listed tiles. For example
				// offsetBase 2, with tiles 1 and 3 listed and tile 1 of length 4, gives 2, -1, 6.
				// The byte cast wraps values above 127.
				Actor.codeTable[dstRow * stride + tile - 1] = -1;
				for (int col = 0; col < Drawable.followSets[tile].length; col++) {
					if (Drawable.followSets[tile][col] == srcRow) {
						Actor.codeTable[dstRow * stride + tile - 1] = (byte) (offsetBase + acc);
						acc += Drawable.followSetLengths[piece * 2];
						break;
					}
				}
			}
			Actor.codeTable[dstRow * stride + stride - 1] = (byte) baseA;
		}
		for (int yRow = -15; yRow < Drawable.nextStatesLength; yRow++) {
			int srcRow = yRow;
			int dstRow = yRow >= 0 ? srcRow : -srcRow + Drawable.nextStatesLength - 1;
			int offsetBase = 0;
			// The second table repeats the first but uses the rule's third field and the
			// odd-indexed lengths.
			int baseB = computeTileBValue(srcRow, 16);
			for (int idx = 0; idx < Drawable.ruleTable.length; idx += 3) {
				if (srcRow == Drawable.ruleTable[idx]) {
					offsetBase = Drawable.ruleTable[idx + 2];
					break;
				}
			}
			int acc = 0;
			int pairs = (Drawable.followSetLengths.length + 1) / 2;
			for (int piece = 0; piece < pairs; piece++) {
				int tile = piece + 1;
				Actor.codeTableB[dstRow * stride + tile - 1] = -1;
				for (int col = 0; col < Drawable.followSets[tile].length; col++) {
					if (Drawable.followSets[tile][col] == srcRow) {
						Actor.codeTableB[dstRow * stride + tile - 1] = (byte) (offsetBase + acc);
						acc += Drawable.followSetLengths[piece * 2 + 1];
						break;
					}
				}
			}
			Actor.codeTableB[dstRow * stride + stride - 1] = (byte) baseB;
		}
	}

	/**
	 * col is 1-based; col equal to the stride reads the row total. A row that maps to
	 * nextStatesLength + 15 or beyond returns 0.
	 */
	public static int getTileA(int row, int col) {
		int index = row >= 0 ? row : -row + Drawable.nextStatesLength - 1;
		int stride = (Drawable.followSetLengths.length + 1) / 2 + 1;
		if (index < Drawable.nextStatesLength + 15) {
			return Actor.codeTable[index * stride + col - 1];
		}
		return 0;
	}

	/**
	 * Same row folding and 0 fallback as getTileA, reading codeTableB.
	 */
	public static int getTileB(int row, int col) {
		int index = row >= 0 ? row : -row + Drawable.nextStatesLength - 1;
		int stride = (Drawable.followSetLengths.length + 1) / 2 + 1;
		if (index < Drawable.nextStatesLength + 15) {
			return Actor.codeTableB[index * stride + col - 1];
		}
		return 0;
	}

	/**
	 * Only tiles numbered below bit are added. The sum is the rule's second field plus the
	 * even-indexed lengths of the listed tiles, which matches the running offset of the first
	 * table.
	 */
	private static int computeTileValue(int row, int bit) {
		int sum = 0;
		for (int idx = 0; idx < Drawable.ruleTable.length; idx += 3) {
			if (row == Drawable.ruleTable[idx]) {
				sum += Drawable.ruleTable[idx + 1];
				break;
			}
		}
		int acc = sum;
		int pairs = (Drawable.followSetLengths.length + 1) / 2;
		for (int piece = 0; piece < pairs; piece++) {
			int tile = piece + 1;
			if (bit > tile) {
				for (int col = 0; col < Drawable.followSets[tile].length; col++) {
					if (Drawable.followSets[tile][col] == row) {
						acc += Drawable.followSetLengths[piece * 2];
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
	 * Sets bit b of a row's flags when followSets[b] lists that row, using the same negative-row
	 * mapping as the tile tables. Bits are only added, so a repeat call changes nothing. Always
	 * returns false.
	 */
	public static boolean buildHeightMap() {
		// Allocated only when absent. followSets must have at least 16 entries, since bits 0 to 15
		// are all read.
		if (Actor.flagTable == null) {
			Actor.flagTable = new int[Drawable.nextStatesLength + 15];
		}
		for (int row = -15; row < Drawable.nextStatesLength; row++) {
			int index = row >= 0 ? row : -row + Drawable.nextStatesLength - 1;
			for (int bit = 0; bit < 16; bit++) {
				for (int col = 0; col < Drawable.followSets[bit].length; col++) {
					if (Drawable.followSets[bit][col] == row) {
						Actor.flagTable[index] |= 1 << bit;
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
	 * Overwrites the shared scratchInts on every call.
	 */
	static boolean rectOverlaps(int x0, int y0, int x1, int y1, int[] rect) {
		Actor.scratchInts[0] = x0;
		Actor.scratchInts[1] = y0;
		Actor.scratchInts[2] = x1;
		Actor.scratchInts[3] = y1;
		return Actor.boxesIntersect(Actor.scratchInts, rect);
	}

	/**
	 * The camera box spans cameraX to cameraX + screenWidth and cameraY to cameraY + screenHeight.
	 */
	static boolean rectOverlapsCamera(int[] rect) {
		if (rect == null) {
			return false;
		}
		Actor.scratchInts[0] = GameState.cameraX;
		Actor.scratchInts[1] = GameState.cameraY;
		Actor.scratchInts[2] = Actor.scratchInts[0] + ScreenConstants.screenWidth;
		Actor.scratchInts[3] = Actor.scratchInts[1] + ScreenConstants.screenHeight;
		return rectsIntersect(Actor.scratchInts, rect);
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
		// The terms reduce to (246 * large + 102 * small) >> 8; for (3, 4) that is (984 + 306) >>
		// 8 = 5.
		return large * 256 + large * 8 - large * 16 - large * 2 + small * 128
				- small * 32 + small * 8 - small * 2 >> 8;
	}

	public static boolean isSolidTile(int x, int y) {
		// Uses the same threshold of 12 as GeometryUtil.isAtLeast12.
		if (Actor.tileAt(x, y) >= 12) {
			return true;
		}
		return false;
	}

	/**
	 * All four corners must lie inside the camera box, edges included; a null rect gives false.
	 */
	static boolean rectCornersInside(int[] rect) {
		if (rect == null) {
			return false;
		}
		Actor.scratchInts[0] = GameState.cameraX;
		Actor.scratchInts[1] = GameState.cameraY;
		Actor.scratchInts[2] = Actor.scratchInts[0] + ScreenConstants.screenWidth;
		Actor.scratchInts[3] = Actor.scratchInts[1] + ScreenConstants.screenHeight;
		if (!containsPoint(rect[0], rect[1], Actor.scratchInts)) {
			return false;
		}
		if (!containsPoint(rect[0], rect[3], Actor.scratchInts)) {
			return false;
		}
		if (!containsPoint(rect[2], rect[1], Actor.scratchInts)) {
			return false;
		}
		if (!containsPoint(rect[2], rect[3], Actor.scratchInts)) {
			return false;
		}
		return true;
	}

	/**
	 * Counterpart of computeTileValue that uses the rule's third field and the odd-indexed
	 * lengths, matching the running offset of codeTableB.
	 */
	private static int computeTileBValue(int row, int bit) {
		int sum = 0;
		for (int idx = 0; idx < Drawable.ruleTable.length; idx += 3) {
			if (row == Drawable.ruleTable[idx]) {
				sum += Drawable.ruleTable[idx + 2];
				break;
			}
		}
		int acc = sum;
		int pairs = (Drawable.followSetLengths.length + 1) / 2;
		for (int piece = 0; piece < pairs; piece++) {
			int tile = piece + 1;
			if (bit > tile) {
				for (int col = 0; col < Drawable.followSets[tile].length; col++) {
					if (Drawable.followSets[tile][col] == row) {
						acc += Drawable.followSetLengths[piece * 2 + 1];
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
	 * Touching edges count as overlap. A rect that is a single point never intersects anything,
	 * though a zero-width line can.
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
