/**
 * Sound priorities, one per sound id 0 to 23. A sound with a larger value than the music that
 * plays does not interrupt it; all sounds rank the same here, so the newest request plays.
 */
interface TrackInfo {
	static final int[] priorities = new int[24];
}
