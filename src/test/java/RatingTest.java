import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Hotspot H rates the case: page 18, then page 20, then play resumes. The right tool used once
 * gives a rating, which the records then show for the difficulty played.
 */
public class RatingTest {

	@Test
	public void ratingShowsItsPagesAndTheRecordKeepsIt() throws Exception {
		ExploreTest.enterLocation12();
		TravelTest.aimAt(4); // E: the tool wheel, its first tool is the right one
		Phone.press(Phone.FIRE);
		Phone.waitForState(16);
		Phone.press(Phone.FIRE);
		Phone.waitForState(0);
		Thread.sleep(1000);
		Phone.press(Phone.FIRE);
		Phone.waitForState(1);
		TravelTest.aimAt(10);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(18, Phone.page());
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(20, Phone.page());
		Phone.press(Phone.FIRE);
		Phone.waitForState(1);
		// caseStats[25] is the difficulty played, which picks the scoreTable row the rating goes
		// to.
		int difficulty = ((short[]) Phone.get("caseStats"))[25];
		int rating = ((short[]) Phone.get("latestRatings"))[0];
		assertEquals(true, rating > 0);
		// Column 0 of that row keeps the rating just given.
		assertEquals(rating, ((short[][]) Phone.get("scoreTable"))[difficulty][0]);
		// The pause menu's quit row goes back to the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		SaveTest.waitForBox(1);
		// Four downs from the pause menu's first row reach its main menu row, checked by its text
		// id.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(0x1502, SaveTest.selected());
		Phone.press(Phone.FIRE);
		Phone.waitForState(11);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(0x0C04, SaveTest.selected()); // records, shown once a score is kept
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(21, Phone.page());
		// Right steps through the three difficulties; the page's record follows the one shown.
		for (int i = 0; i < 3 && RecordsTest.value(6) != 0x1307 + difficulty; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(0x1307 + difficulty, RecordsTest.value(6));
		// Element 8 of the records page shows the kept score.
		assertEquals(rating, RecordsTest.value(8));
	}
}
