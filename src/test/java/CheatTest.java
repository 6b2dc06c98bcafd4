import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A cheat sequence (cheatCodes, typed on the number keys) restarts on any other key; sequence 4,
 * typed in the main menu, unlocks the third difficulty of the new-game page.
 */
public class CheatTest {

	@Test
	public void wrongKeyRestartsAndTheUnlockAddsTheThirdDifficulty() throws Exception {
		Phone.toMainMenu();
		byte[] code = ((byte[][]) Phone.get("cheatCodes"))[4];
		// Three keys, then '*', then the last three keys: the restart must stop the code from
		// completing.
		type(code, 0, 3);
		Phone.press('*');
		type(code, 3, 6);
		assertEquals(0, Phone.num("gameFlags") & 32);
		Phone.press('*');
		// Only the full six keys typed after a restart set flag 32.
		type(code, 0, 6);
		assertEquals(32, Phone.num("gameFlags") & 32);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(25, Phone.page());
		// The list starts on the middle row, so one DOWN reaches the third difficulty, stored as
		// 2.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(8);
		assertEquals(2, ((short[]) Phone.get("caseStats"))[25]);
	}

	static void type(byte[] code, int from, int to) throws Exception {
		for (int i = from; i < to; i++) {
			// Cheat digits are sent as the number keys '0' to '9'.
			Phone.press('0' + code[i]);
		}
	}
}
