/*
 * Copies the game descriptor, appends a URL-SUPPORT entry and starts the emulator with it. After
 * pausing the game it chooses 73 and expects the URL among the messages the emulator reports.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class SupportUrlTest {
	@Test
	public void pauseItemOpensTheSupportUrlThroughPlatformRequest() throws Exception {
		File descriptor = new File("target/support-url.jad");
		Files.copy(new File("src/main/jad/GloftIRO3.jad").toPath(), descriptor.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Opening in append mode keeps the copied attributes, and the trailing newline ends the
		// new entry.
		FileWriter writer = new FileWriter(descriptor, true);
		writer.write("URL-SUPPORT: http://localhost/support\n");
		writer.close();
		// MicroEmulator's headless device reports each platformRequest as a message.
		final List<String> messages = new ArrayList<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});

		Phone.start(descriptor.getPath());
		Phone.expect(3, 30000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.expect(6, 5000);
		Phone.choose(84);
		Phone.play();
		Phone.pause();
		Phone.choose(73);
		// Gives the request time to be reported; the failure text lists every message that
		// arrived.
		Thread.sleep(500);
		assertTrue(messages.toString(), messages.toString().indexOf("http://localhost/support") >= 0);
	}
}
