import org.junit.Test;

/** The MIDlet starts: splash, loading, the sound question, the title screen and the main menu. */
public class StartTest {

	@Test
	public void startsIntoTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitForState(24);
		Phone.press(Phone.FIRE);
		Phone.waitForState(10);
		Phone.press(Phone.FIRE);
		Phone.waitForState(11);
	}
}
