import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game loads location 12, whose panel is painted, and moving the cursor over it focuses its hotspots. */
public class ExploreTest {

	@Test
	public void newGameEntersLocation12AndTheCursorFindsHotspots() throws Exception {
		enterLocation12();
		// Play paints the bottom panel (page 8) it flags each frame, from its first frame on.
		Phone.waitFor("the panel", () -> ((int[]) Phone.get("pageRepaintFlags"))[8] == 0, 2000);
		// Play shows the case HUD's row 9: its hidden flag (0x1000) is clear.
		assertEquals(0, ((short[][]) Phone.get("pageElements"))[10][9 * 8 + 2] & 0x1000);
		// Moving the cursor right must change the focused hotspot.
		int before = Phone.num("focusIndex");
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertTrue(Phone.num("focusIndex") != before);
	}

	/** Starts a new game on the first difficulty and waits for location 12. */
	static void enterLocation12() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		Phone.press(Phone.FIRE);
		playLoaded(12);
	}

	/** Waits for a location's loading page to finish, starts play and checks the location. */
	static void playLoaded(int location) throws Exception {
		Phone.waitForState(8);
		Phone.waitFor("the loading queue", new Phone.Check() {
			public boolean done() throws Exception {
				// Waits until one step is left, the step that waits for fire.
				return Phone.num("loadStepCount") - Phone.num("loadStepsDone") == 1;
			}
		}, 60000);
		// Gives the loading page time to start taking keys before fire is pressed.
		Thread.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.waitForState(1);
		assertEquals(location, Phone.num("currentLocation"));
	}
}
