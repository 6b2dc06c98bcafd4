import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Hotspot I ends the game: the difficulty played is marked done, a win on the middle row (the one a
 * new game starts on) unlocks the third, and the credits roll before the main menu.
 */
public class EndTest {

	@Test
	public void endShowsTheCreditsAndUnlocksTheThirdDifficulty() throws Exception {
		ExploreTest.enterLocation12();
		assertEquals(1, ((short[]) Phone.get("caseStats"))[25]);
		assertEquals(0, Phone.num("gameFlags") & 0x20);
		TravelTest.aimAt(11);
		Phone.press(Phone.FIRE);
		// The end hotspot travels to location 0 before the credits roll.
		TravelTest.arriveAt(0);
		Phone.waitForState(9);
		assertEquals(7, Phone.page());
		assertEquals(0x20, Phone.num("gameFlags") & 0x20);
		assertEquals(1, ((short[]) Phone.get("difficultiesDone"))[1]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(11);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		// Each command row has 2 values per entry. Entry 4 of row 2 holds 4 when open and 2 when
		// shut.
		assertEquals(4, ((short[][]) Phone.get("commandTable"))[2][2 * 4]); // the third row is open (2 = shut)
		assertEquals(2, Phone.num("menuRow")); // and the list starts on it
	}
}
