import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The credits scroll with the MIDlet's version put in, and back returns to the main menu. */
public class CreditsTest {

	@Test
	public void showsTheCreditsWithTheVersion() throws Exception {
		Phone.toMainMenu();
		// The credits are the fifth row of the main menu.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(9);
		assertEquals(7, Phone.page());
		byte[] text = ((byte[][][]) Phone.get("chunkTable"))[32][0];
		// Chunk 32 holds the credits text, which must include the version.
		assertEquals(true, new String(text, "UTF-8").indexOf("1.0.0") >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(11);
	}
}
