/*
 * Opens the stored URL through the stored MIDlet's platformRequest when run; configure sets both
 * static fields beforehand, and failures are ignored.
 */
import javax.microedition.midlet.MIDlet;

final class UrlLauncher implements Runnable {
	public static String url = null;
	public static MIDlet midlet = null;
	
	public static void configure(MIDlet aMidlet, String aUrl) {
		midlet = aMidlet;
		url = aUrl;
	}
	
	public final void run() {
		if(url!=null) {
			try {
				midlet.platformRequest(url);
			} catch (Exception e) {
				
			}
		}
	}
}
