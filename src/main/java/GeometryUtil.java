/**
 * Integer geometry helpers for rectangles laid out as {left, top, right, bottom}, for vectors and
 * angles, and for walking a line across a grid of 20-pixel cells. rotateVector returns
 * Actor.scratchBounds and computeLinePath returns Actor.stateTable, so each result is overwritten
 * by the next call. computeRatio turns a slope into a table angle through Actor.searchIndex and
 * MathUtil's tangent table.
 */
public final class GeometryUtil {
	/**
	 * Swaps in place so that left <= right and top <= bottom afterwards.
	 */
	static void sortRectCorners(int[] rect) {
		if (rect[0] > rect[2]) {
			int tmp = rect[0];
			rect[0] = rect[2];
			rect[2] = tmp;
		}
		if (rect[1] > rect[3]) {
			int tmp = rect[1];
			rect[1] = rect[3];
			rect[3] = tmp;
		}
	}

	/**
	 * Division truncates toward zero, so 45 gives 40 but -45 gives -40.
	 */
	public static int roundDownTo20(int value) {
		return value / 20 * 20;
	}

	/**
	 * The >> 8 removes the 256 scale of the trig values. The shared scratchBounds is returned and
	 * is overwritten by the next call.
	 */
	public static int[] rotateVector(int length, int angle) {
		int[] result = Actor.scratchBounds;
		int x = length * MathUtil.cos(angle) >> 8;
		int y = length * MathUtil.sin(angle) >> 8;
		result[0] = x;
		result[1] = y;
		return result;
	}

	/**
	 * Inclusive in either order: inRange(5, 10, 0) is true.
	 */
	static boolean inRange(int value, int from, int to) {
		if ((value >= from && value <= to) || (value >= to && value <= from)) {
			return true;
		}
		return false;
	}

	// Collects the 20-pixel grid cells crossed by the line, each packed as (column << 16) + row;
	// element 0 holds the number of cells.
	static int[] computeLinePath(int x0, int y0, int x1, int y1) {
		// Any negative coordinate yields an empty path with count 0.
		if (x0 < 0 || y0 < 0 || x1 < 0 || y1 < 0) {
			Actor.stateTable[0] = 0;
			return Actor.stateTable;
		}
		int[] path;
		(path = Actor.stateTable)[0] = 0;
		int count = 1;
		int steep;
		// Steep lines swap axes so the loop always steps along the longer axis; keys swap back
		// when they are built.
		if ((steep = Math.abs(y1 - y0) > Math.abs(x1 - x0) ? 1 : 0) != 0) {
			int tmp = x0;
			x0 = y0;
			y0 = tmp;
			int tmp2 = x1;
			x1 = y1;
			y1 = tmp2;
		}
		int reversed;
		// Walks left to right; the finished path is reversed at the end so it starts at the
		// caller's first point.
		if ((reversed = x0 > x1 ? 1 : 0) != 0) {
			int tmp = x0;
			x0 = x1;
			x1 = tmp;
			int tmp2 = y0;
			y0 = y1;
			y1 = tmp2;
		}
		int dx = x1 - x0;
		int absDy = Math.abs(y1 - y0);
		int curX = x0;
		int curY = y0;
		int firstKey;
		if (steep != 0) {
			firstKey = ((curY / 20 << 16) + (curX / 20));
		} else {
			firstKey = ((curX / 20 << 16) + (curY / 20));
		}
		count++;
		path[1] = firstKey;
		path[0] = 1;
		if (dx == 0) {
			return path;
		}
		// For example curX 45 gives toBoundary 15 and boundary 60; curX 40 gives 20 and 60.
		int toBoundary = 20 - curX % 20;
		int boundary = curX + toBoundary;
		int half;
		int err;
		// stepA is the minor-axis offset at the first boundary, rounded away from zero when
		// inexact. For example dx 100, absDy 50, toBoundary 15 gives err -700 and stepA 7.
		int stepA = Math.abs((err = (half = dx / 2) - absDy * toBoundary) / dx);
		if (err % dx != 0 && absDy != 0) {
			stepA++;
		}
		int minorPos = curY + ((y0 < y1) ? stepA : -stepA);
		int errRem = err % dx;
		int lastMinor = minorPos / 20;
		int errAcc = errRem;
		int minorStart = minorPos;
		for (; boundary <= x1; boundary += 20) {
			int key;
			if (steep != 0) {
				key = ((minorPos / 20 << 16) + (boundary / 20));
			} else {
				key = ((boundary / 20 << 16) + (minorPos / 20));
			}
			path[count++] = key;
			path[0] = count - 1;
			int stepB = Math.abs(((errAcc -= absDy * 20) - (dx - 1)) / dx);
			// An extra cell is added when the next minor position lands in a new 20-pixel row
			// within the line's span. It is skipped on the row edge: remainder 0 when y0 < y1,
			// remainder 19 otherwise.
			if ((minorPos = minorStart + ((y0 < y1) ? stepB : -stepB)) / 20 != lastMinor
					&& minorPos >= Math.min(y0, y1) && minorPos <= Math.max(y0, y1)) {
				if ((y0 < y1) ? minorPos % 20 != 0 : Math.abs(minorPos % 20) != 19) {
					int key2;
					if (steep != 0) {
						key2 = ((minorPos / 20 << 16) + (boundary / 20));
					} else {
						key2 = ((boundary / 20 << 16) + (minorPos / 20));
					}
					path[count++] = key2;
					path[0] = count - 1;
				}
				lastMinor = minorPos / 20;
			}
		}
		// Reverses entries 1 to path[0] in place; element 0 keeps the count.
		if (reversed != 0) {
			int total = path[0];
			int length = path[0];
			for (int j = 1; j < 1 + length / 2; j++) {
				int swapTmp = path[j];
				path[j] = path[1 + total - j];
				path[1 + total - j] = swapTmp;
			}
		}
		return path;
	}

	public static boolean isAtLeast12(int value) {
		if (value >= 12) {
			return true;
		}
		return false;
	}

	public static int computeAngleStep(int divisor, int value) {
		return computeRatio(divisor, value);
	}

	/**
	 * A zero divisor returns a quarter turn or three-quarter turn, chosen by the sign of value.
	 * Otherwise the first-quadrant angle is found from |value| * 256 / |divisor|. A negative
	 * divisor mirrors it across the half turn and a negative value mirrors it across the full
	 * turn; one more is subtracted when the tangent table has no exact match.
	 */
	static int computeRatio(int divisor, int value) {
		if (divisor == 0) {
			if (value >= 0) {
				return MathUtil.quarterTurn;
			}
			return MathUtil.threeQuarterTurn;
		}
		int result;
		int negDiv = 0;
		if (divisor < 0) {
			divisor = -divisor;
			negDiv = 1;
		}
		int negVal = 0;
		if (value < 0) {
			value = -value;
			negVal = 1;
		}
		int ratio;
		int index;
		result = index = Actor.searchIndex(ratio = value * 256 / divisor);
		if (negDiv != 0) {
			result = MathUtil.halfTurn - index;
			if (ratio != MathUtil.tanAt(index)) {
				result--;
			}
		}
		if (negVal != 0) {
			int negated = -result;
			if (ratio != MathUtil.tanAt(index)) {
				negated--;
			}
			result = negated + MathUtil.fullTurn;
		}
		return result;
	}

	public static int lookupRatio(int a, int b) {
		return GameState.getTileType(a, b);
	}
}
