import org.junit.Test;

/** The main menu's "more games" row opens the promotion screen, which confirm and back leave. */
public class MoreGamesTest {

	@Test
	public void opensAndLeavesThePromotionScreen() throws Exception {
		Phone.toMainMenu();
		// More games is the second row of the main menu.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(12);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(11);
	}
}
