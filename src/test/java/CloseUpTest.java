import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hotspot F runs command 170, a close-up that the right soft key leaves. */
public class CloseUpTest {

	@Test
	public void closeUpOpensAndRightSoftLeaves() throws Exception {
		ExploreTest.enterLocation12();
		// Index 5 is hotspot F.
		TravelTest.aimAt(5);
		Phone.press(Phone.FIRE);
		Phone.waitForState(2);
		// Hotspot filter value while the close-up is open.
		assertEquals(0x010900A3, Phone.num("hotspotFilter"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(1);
		// The location keeps its cursor level and gets its own flags back.
		assertEquals(0, Phone.num("activeCursor"));
		assertEquals(1, Phone.num("hotspotFilter"));
		assertEquals(0x01010031, ((int[]) Phone.get("cursorStateFlags"))[0]);
	}
}
