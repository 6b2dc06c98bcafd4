import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Hotspot R1 of location 12 runs script 105 with type 1: the powder-then-brush game (state 19).
 * Holding fire over the target powders it, and the brush that follows clears it; the game ends
 * and play returns to the location.
 */
public class RevealPowderTest {

	@Test
	public void powderThenBrushRevealsTheTargetAndReturns() throws Exception {
		// Powder and brush work on a 42 x 42 box whose corner is at the cursor: aim it at the
		// 32 x 24 target at (48, 42) so the brush circle covers it.
		reveal(6, 19, 44, 34);
		// powderState is -1 once the powder game has ended.
		assertEquals(-1, Phone.num("powderState"));
	}

	/** Opens the reveal game of hotspot entities[i], moves the cursor to (x, y) and holds fire until play resumes. */
	static void reveal(int i, int state, int x, int y) throws Exception {
		ExploreTest.enterLocation12();
		TravelTest.aimAt(i);
		Phone.press(Phone.FIRE);
		Phone.waitForState(state);
		// At most 40 presses. Within 2 pixels counts as there, and x is moved before y.
		for (int n = 0; n < 40; n++) {
			// Cursor positions carry 8 fraction bits, so 11264 >> 8 is pixel 44.
			int dx = x - (((int[]) Phone.get("cursorPixelX"))[Phone.num("activeCursor")] >> 8);
			int dy = y - (((int[]) Phone.get("cursorPixelY"))[Phone.num("activeCursor")] >> 8);
			if (Math.abs(dx) > 2) {
				Phone.press(dx > 0 ? Phone.RIGHT : Phone.LEFT);
			} else if (Math.abs(dy) > 2) {
				Phone.press(dy > 0 ? Phone.DOWN : Phone.UP);
			}
		}
		// Fire is held in strokes of a second: the scrub starts one second of brushing per press.
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		// At most 60 strokes, stopping early once play (state 1) is back.
		for (int n = 0; n < 60 && Phone.state() != 1; n++) {
			display.keyPressed(Phone.FIRE);
			Thread.sleep(1000);
			display.keyReleased(Phone.FIRE);
			Thread.sleep(100);
		}
		// Times out if the strokes did not end the game.
		Phone.waitForState(1);
	}
}
