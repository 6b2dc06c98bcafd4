import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** '*' in location 12 runs command 7: the box of window template 3, with its title; confirm closes it. */
public class StarBoxTest {

	@Test
	public void starOpensTheTemplate3BoxAndConfirmCloses() throws Exception {
		ExploreTest.enterLocation12();
		// '*' is passed as its character code.
		Phone.press('*');
		Phone.waitForState(14);
		SaveTest.waitForBox(1);
		short[] boxes = (short[]) Phone.get("boxRecords");
		// Box records are 14 shorts each. The top box starts at (boxDepth - 1) * 14, and its first
		// short is the title.
		assertEquals(0x1213, boxes[(Phone.num("boxDepth") - 1) * 14]);
		Phone.press(Phone.FIRE);
		Phone.waitForState(1);
	}
}
