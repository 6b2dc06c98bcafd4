import org.junit.Test;

/** The MIDlet starts: splash, loading, the sound question, the title screen and the main menu. */
public class StartTest {

	@Test
	public void startsIntoTheMainMenu() throws Exception {
		// Fails by timeout if any state on the way never shows.
		Phone.toMainMenu();
	}
}
