import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hotspot B of location 12 takes the player to location 1, whose hotspot Z takes them back. */
public class TravelTest {

	@Test
	public void hotspotsTravelFrom12To1AndBack() throws Exception {
		ExploreTest.enterLocation12();
		aimAt(1);
		// The panel shows the label of the focused hotspot.
		assertEquals(0x0711, Phone.num("panelLabelId"));
		Phone.press(Phone.FIRE);
		arriveAt(1);
		// Z lies under the cursor's start: hovering shows its label and runs its hover script,
		// a message that travels back once it is closed.
		Phone.waitForState(0);
		assertEquals(0x0730, Phone.num("panelLabelId"));
		assertEquals(0x0731, ((short[]) Phone.get("dialogHistory"))[Phone.num("historyPos") - 1]);
		Phone.press(Phone.FIRE);
		arriveAt(12);
		Phone.waitForState(1);
	}

	/** Moves the cursor toward the hotspot entities[i] until it has the focus. */
	static void aimAt(int i) throws Exception {
		// At most 60 presses, re-aiming after each press. Fails below if the focus never arrives.
		for (int n = 0; n < 60 && Phone.num("focusIndex") != i; n++) {
			Object hotspot = ((Object[]) Phone.get("hotspots"))[i];
			int[] at = (int[]) hotspot.getClass().getField("attributes").get(hotspot);
			int[] ex = (int[]) hotspot.getClass().getField("extras").get(hotspot);
			int cursor = Phone.num("activeCursor");
			// Aims at the hotspot's centre: attributes 40 with extras 24 gives 40 + 24 / 2 = 52.
			int dx = at[2] + ex[2] / 2 - (((int[]) Phone.get("cursorPixelX"))[cursor] >> 8);
			int dy = at[3] + ex[3] / 2 - (((int[]) Phone.get("cursorPixelY"))[cursor] >> 8);
			// The larger gap is closed first.
			if (Math.abs(dx) > Math.abs(dy)) {
				Phone.press(dx > 0 ? Phone.RIGHT : Phone.LEFT);
			} else {
				Phone.press(dy > 0 ? Phone.DOWN : Phone.UP);
			}
		}
		assertEquals(i, Phone.num("focusIndex"));
	}

	/** Waits for the loading page of the location, confirms it and checks the location entered. */
	static void arriveAt(int location) throws Exception {
		Phone.waitForState(8);
		assertEquals(location, Phone.num("currentLocation"));
		Phone.waitFor("the loading queue", new Phone.Check() {
			public boolean done() throws Exception {
				// Confirm is pressed only once a single loading step is left in the queue.
				return Phone.num("loadStepCount") - Phone.num("loadStepsDone") == 1;
			}
		}, 60000);
		Thread.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.waitFor("location " + location, new Phone.Check() {
			public boolean done() throws Exception {
				// Leaving state 8 means the loading page has closed.
				return Phone.state() != 8;
			}
		}, 60000);
		assertEquals(location, Phone.num("currentLocation"));
	}
}
