import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Hotspot G opens the code terminal: two drop-downs and two three-digit codes typed on the number
 * keys. A wrong code shows its message, the right one closes the terminal and runs the success script.
 */
public class TerminalTest {

	@Test
	public void terminalRefusesAWrongCodeAndAcceptsTheRightOne() throws Exception {
		ExploreTest.enterLocation12();
		TravelTest.aimAt(9);
		Phone.press(Phone.FIRE);
		Phone.waitForState(17);
		// The first click opens the drop-down. The wait lets it unfold before a row is clicked.
		click(80, 60, 120, 66); // drop-down 1 opens,
		Thread.sleep(500);
		click(80, 60, 120, 66); // its row 0
		click(80, 82, 120, 90); // drop-down 2 opens,
		Thread.sleep(500);
		click(80, 92, 120, 99); // its row 1
		click(0, 60, 50, 68); // the first code: 0 is preset
		// Digits are pressed as character codes, so '3' is key 51.
		type("38");
		click(0, 82, 50, 90);
		type("117");
		click(40, 104, 90, 112); // OK
		Phone.waitForState(14);
		// A wrong code opens a message box (state 14) instead of running the script.
		assertEquals(0x160D, topField());
		Phone.press(Phone.FIRE);
		// Back in the terminal, the drop-downs and first code keep their entries, so only the
		// second code is retyped.
		Phone.waitForState(17);
		click(0, 82, 50, 90);
		type("116");
		click(40, 104, 90, 112);
		Phone.waitForState(0);
		// historyPos points past the last dialogue shown.
		assertEquals(0x0724, ((short[]) Phone.get("dialogHistory"))[Phone.num("historyPos") - 1]); // the success script's dialogue
	}

	static int topField() throws Exception {
		return ((short[]) Phone.get("boxRecords"))[(Phone.num("boxDepth") - 1) * 14];
	}

	static void type(String digits) throws Exception {
		for (char c : digits.toCharArray()) {
			Phone.press(c);
		}
	}

	/** Moves the cursor into the screen rectangle x1..x2, y1..y2 and presses fire. */
	static void click(int x1, int y1, int x2, int y2) throws Exception {
		// At most 40 presses, stopping once the cursor is inside the rectangle.
		for (int n = 0; n < 40 && !(screen(true) >= x1 && screen(true) <= x2 && screen(false) >= y1 && screen(false) <= y2); n++) {
			// The gap to the nearest edge, 0 when inside: x 30 against 40..90 gives 10.
			int dx = Math.max(x1 - screen(true), 0) + Math.min(x2 - screen(true), 0);
			int dy = Math.max(y1 - screen(false), 0) + Math.min(y2 - screen(false), 0);
			// The larger gap is closed first.
			if (Math.abs(dx) > Math.abs(dy)) {
				Phone.press(dx > 0 ? Phone.RIGHT : Phone.LEFT);
			} else {
				Phone.press(dy > 0 ? Phone.DOWN : Phone.UP);
			}
		}
		// Fire is pressed even if 40 moves did not reach the rectangle.
		Phone.press(Phone.FIRE);
	}

	/** The cursor's screen x (or y), as worldToScreenX/Y compute it. */
	static int screen(boolean x) throws Exception {
		int box = Phone.num("cameraIndex");
		int world = ((int[]) Phone.get(x ? "cursorPixelX" : "cursorPixelY"))[Phone.num("activeCursor")] >> 8;
		int left = ((Number) java.lang.reflect.Array.get(Phone.get(x ? "cameraCenterX" : "cameraCenterY"), box)).intValue()
				+ Phone.num(x ? "viewShakeX" : "viewShakeY")
				- (((Number) java.lang.reflect.Array.get(Phone.get(x ? "cameraWidth" : "cameraHeight"), box)).intValue() >> 1);
		// For example, world 100, centre 80, no shake and width 128 give a left edge of 16, so the
		// cursor is at 84 plus viewX.
		return world - left + Phone.num(x ? "viewX" : "viewY");
	}
}
