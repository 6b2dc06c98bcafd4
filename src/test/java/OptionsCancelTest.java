import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The right soft key (command 27) leaves the options page and undoes the toggles. */
public class OptionsCancelTest {

	@Test
	public void cancelRestoresTheOptions() throws Exception {
		openOptions();
		Phone.press(Phone.RIGHT);
		// RIGHT on row 0 switches sound on, which cancel must undo.
		Phone.waitFor("sound on", () -> sound(), 10000);
		toggleRow1();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(11);
		assertEquals(false, sound());
		assertEquals(4, Phone.num("gameFlags") & 4);
		openOptions();
	}

	/** Opens page 22 from the main menu; sound is off (the sound question was answered no) and the toggles on. */
	static void openOptions() throws Exception {
		// Only the first call goes to the main menu. Later calls start from the main menu the last
		// step returned to.
		if (Phone.game == null) {
			Phone.toMainMenu();
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(22, Phone.page());
		// 3593 is shown for on and 3588 for off.
		assertEquals(sound() ? 3593 : 3588, value(9));
		assertEquals((Phone.num("gameFlags") & 4) != 0 ? 3593 : 3588, value(10));
	}

	/** Moves down to row 1 (option bit 4) and toggles it off with right. */
	static void toggleRow1() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.waitFor("row 1", () -> Phone.num("menuRow") == 1, 10000);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("row 1 off", () -> value(10) == 3588, 10000);
	}

	/** The on (3593) / off (3588) value shown by element 9..12 of page 22. */
	static int value(int element) throws Exception {
		// Each element is 8 shorts, with the shown value at offset 1.
		return ((short[][]) Phone.get("pageElements"))[22][(element << 3) + 1];
	}

	static boolean sound() throws Exception {
		// Sound state is read through the game's own class loader, since the game runs in its own
		// loader.
		return Phone.game.getClassLoader().loadClass("SoundManager").getField("enabled").getBoolean(null);
	}
}
