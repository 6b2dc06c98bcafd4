import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fire on hotspot E opens the tool wheel; holding fire on the right tool runs E's script. */
public class ToolWheelTest {

	@Test
	public void rightToolRunsTheHotspotScript() throws Exception {
		ExploreTest.enterLocation12();
		TravelTest.aimAt(4);
		Phone.press(Phone.FIRE);
		Phone.waitForState(16);
		assertEquals(11, Phone.page());
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(Phone.FIRE);
		// Fire is held, not tapped, to take the first tool.
		Thread.sleep(900);
		display.keyReleased(Phone.FIRE);
		Phone.waitForState(0);
		// 0x0722 is the last dialogue, the one hotspot E's script shows.
		assertEquals(0x0722, ((short[]) Phone.get("dialogHistory"))[Phone.num("historyPos") - 1]);
		Phone.press(Phone.FIRE);
		Phone.waitForState(1);
	}
}
