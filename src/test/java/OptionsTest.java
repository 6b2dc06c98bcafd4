import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The options page opens from the main menu and back returns home. */
public class OptionsTest {

	@Test
	public void opensTheOptionsPage() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(22, Phone.page());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(11);
	}
}
