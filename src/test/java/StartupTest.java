import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
	@Test
	public void leavesTheFirstStateAndRunsTheBootToTheSoundQuestion() throws Exception {
		Phone.start();
		assertTrue(Phone.waitState(2, 10000));
		assertTrue(Phone.waitState(3, 20000));
	}
}
