import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A save from the pause menu survives exiting and starting the MIDlet again: the main menu then
 * has the continue row, a new game asks first, and continue goes back to the saved location, where
 * play answers confirm also after leaving it for the main menu, whose help page then draws whole.
 */
public class SaveTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void pauseSaveSurvivesARestartAndContinueGoesBack() throws Exception {
		// File record stores, kept under user.home/.microemulator across the two starts.
		System.setProperty("user.home", home.getRoot().getPath());
		Phone.rms = "file";
		Phone.toMainMenu();
		assertEquals(0x0C01, row(0)); // no save yet: no continue row
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		Phone.press(Phone.FIRE);
		ExploreTest.playLoaded(12);
		Phone.press(Phone.RIGHT_SOFT);
		waitForBox(1);
		// One down from the first pause row selects the save row.
		Phone.press(Phone.DOWN);
		assertEquals(0x1800, selected());
		Phone.press(Phone.FIRE);
		waitForBox(2);
		// Confirming returns to the pause menu at its first row, as toMainMenu() expects.
		Phone.press(Phone.FIRE);
		toMainMenu();
		// Right soft in the main menu ends the MIDlet.
		Phone.press(Phone.RIGHT_SOFT);
		// The second start must wait for the first run to end, so it reads the saved store afresh.
		Phone.waitFor("the MIDlet to end", () -> Phone.get("gameThread") == null, 10000);

		Phone.toMainMenu();
		assertEquals(0x0C00, row(0)); // the continue row
		// With the continue row first, new game is the second row.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		Phone.press(Phone.FIRE);
		Phone.waitForState(14);
		waitForBox(2);
		assertEquals(0x1009, selected()); // a new game over the save asks first
		// Declining the question backs out to the difficulty page and then to the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(13);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(11);
		assertEquals(0x0C00, selected());
		Phone.press(Phone.FIRE);
		ExploreTest.playLoaded(12);
		assertEquals(1, ((short[]) Phone.get("caseStats"))[25]); // the difficulty chosen before
		// The emulator prints what a frame throws and goes on: keep what it prints.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		Phone.press(Phone.RIGHT_SOFT); // the main menu, its help and continue again, in the same run
		toMainMenu();
		// Four downs reach the help row, one row lower than without the continue row.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(14);
		HelpTest.waitForTheBox();
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		// Page 23 is help. No exception may have been printed while it drew.
		assertEquals(23, Phone.page());
		assertFalse(printed.toString(), printed.toString().contains("Exception"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(11);
		assertEquals(0x0C00, selected());
		Phone.press(Phone.FIRE);
		ExploreTest.playLoaded(12);
		// The location still reacts after it was left for the main menu.
		TravelTest.aimAt(2);
		Phone.press(Phone.FIRE); // hotspot C still answers
		DialogueTest.waitForText(0x0721);
	}

	/** From the pause menu, at its first row, chooses its main menu row. */
	static void toMainMenu() throws Exception {
		waitForBox(1);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(0x1502, selected());
		Phone.press(Phone.FIRE);
		Phone.waitForState(11);
	}

	/** Waits until the box at this depth of the state stack has opened; it takes keys only then. */
	static void waitForBox(final int level) throws Exception {
		// A box counts as open once its opening height has grown to the full height.
		Phone.waitFor("box " + level, () -> Phone.num("stateTop") == level && Phone.num("boxOpenHeight") == Phone.num("boxFullHeight"), 10000);
		Thread.sleep(150);
	}

	/** Text id of a row of the menu list on screen. */
	static int row(int index) throws Exception {
		// Each menu has its own row of text ids, and menuSelections holds its selected index.
		return ((short[][]) Phone.get("menuItemLabels"))[Phone.num("activeMenu")][index];
	}

	static int selected() throws Exception {
		return row(((int[]) Phone.get("menuSelections"))[Phone.num("activeMenu")]);
	}
}
