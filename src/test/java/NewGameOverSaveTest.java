/*
 * Starts a game so that a save exists, then leaves through the box the right soft key opens and
 * returns to the main menu. It then opens the new-game page, picks a row and checks that the
 * confirmation box is on top. Fire then loads a game with caseStats[25] back at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With a save, a new game asks first (command 8 opens the confirmation box) and yes starts it. */
public class NewGameOverSaveTest {

	@Test
	public void yesInTheConfirmationBoxStartsANewGame() throws Exception {
		ExploreTest.enterLocation12();
		assertEquals(1, ((short[]) Phone.get("caseStats"))[25]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(14);
		HelpTest.waitForTheBox();
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(11);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(25, Phone.page());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForState(14);
		HelpTest.waitForTheBox();
		short[] boxes = (short[]) Phone.get("boxRecords");
		// Each box record is 14 shorts long, so boxDepth - 1 selects the top box.
		int top = (Phone.num("boxDepth") - 1) * 14;
		assertEquals(0x100E, boxes[top]);
		assertEquals(4, boxes[top + 11]);
		Phone.press(Phone.FIRE);
		Phone.waitForState(8);
		assertEquals(0, ((short[]) Phone.get("caseStats"))[25]);
	}
}
