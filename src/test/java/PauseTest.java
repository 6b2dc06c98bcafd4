import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The phone pausing the MIDlet during play freezes the game; resuming opens the pause menu. */
public class PauseTest {

	@Test
	public void resumeDuringPlayOpensThePauseMenu() throws Exception {
		ExploreTest.enterLocation12();
		org.microemu.MIDletAccess midlet = org.microemu.MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		// The MIDlet flags its own pause in the static field midletPaused.
		assertEquals(Boolean.TRUE, Phone.get("midletPaused"));
		midlet.startApp();
		// Resuming opens the pause menu (14). Right soft closes it to play (1), and a second press
		// opens it again.
		Phone.waitForState(14);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(14);
	}
}
