/*
 * Goes five rows down the main menu and presses fire, then waits up to 10 seconds for gameThread
 * to become null.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's exit row saves and ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.toMainMenu();
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", new Phone.Check() {
			public boolean done() throws Exception {
				return Phone.get("gameThread") == null;
			}
		}, 10000);
		// Once the game has ended, the emulator's launcher is the current MIDlet.
		assertEquals("org.microemu.app.launcher.Launcher", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
