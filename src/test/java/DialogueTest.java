import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hotspot C of location 12 opens a dialogue with a portrait, paged with right, left and fire. */
public class DialogueTest {

	@Test
	public void dialoguePagesForwardAndBackThenCloses() throws Exception {
		ExploreTest.enterLocation12();
		TravelTest.aimAt(2);
		Phone.press(Phone.FIRE);
		waitForText(0x0721);
		// Slot 8 holds the portrait animation; -1 would mean none is shown.
		assertTrue(((short[]) Phone.get("animationIds"))[8] != -1); // the portrait of block-41 row 0
		assertEquals(0, Phone.num("textProgress"));
		Phone.press(Phone.RIGHT);
		waitForText(0x0721);
		int second = Phone.num("textProgress");
		assertTrue(second > 0);
		Phone.press(Phone.LEFT);
		waitForText(0x0721);
		assertEquals(0, Phone.num("textProgress"));
		// Bounded to 10 presses so a dialogue that never closes fails at waitForState instead of
		// hanging.
		for (int n = 0; n < 10 && Phone.state() == 0; n++) { // fire pages on, then closes
			Phone.press(Phone.FIRE);
			Thread.sleep(300);
		}
		Phone.waitForState(1);
		assertEquals(0, Phone.num("historyCount"));
	}

	/** Waits until a dialogue shows the text id and its page is complete (fire is ignored before). */
	static void waitForText(final int id) throws Exception {
		Phone.waitFor("dialogue " + Integer.toHexString(id), () -> Phone.state() == 0
				&& ((short[]) Phone.get("dialogHistory"))[Phone.num("historyPos") - 1] == id, 20000);
		Thread.sleep(300); // dialogTextComplete still holds the previous page's value until the first draw
		Phone.waitFor("the page text", () -> (Boolean) Phone.get("dialogTextComplete"), 20000);
	}
}
