/*
 * Opens pack /11 and checks that entry 2 reads as zero bytes and that entry 7 throws; closePack
 * runs in finally either way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PackTest {
	@Test
	public void anEmptyEntryReadsAsNoBytesAndAMissingEntryFails() {
		MathUtil.openPack("/11");
		assertEquals(0, MathUtil.readPackEntry(2).length);
		try {
			MathUtil.readPackEntry(7);
			fail("a level pack has entries 0 to 6");
		} catch (RuntimeException expected) {
		} finally {
			MathUtil.closePack();
		}
	}
}
