import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** '#' opens the inventory menu; its rows open the item lists, which '#' or back close. */
public class InventoryTest {

	@Test
	public void inventoryMenuOpensTheItemLists() throws Exception {
		ExploreTest.enterLocation12();
		Phone.press('#');
		Phone.waitForState(5);
		assertEquals(2, Phone.page());
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals(0, Phone.num("itemListKind"));
		assertEquals(0, Phone.page());
		// Closing the list also closes the menu: both share slideState, which the menu finds at 4.
		Phone.press('#');
		Phone.waitForState(1);
		Phone.press('#');
		Phone.waitForState(5);
		Phone.press(Phone.RIGHT);
		// RIGHT picks the second inventory row, which opens item list kind 1.
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals(1, Phone.num("itemListKind"));
		assertEquals(1, Phone.page());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(1);
	}
}
