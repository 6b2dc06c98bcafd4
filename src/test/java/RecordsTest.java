import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The records row shows once a difficulty has a score in column 0 (only a rated case writes one),
 * so a score is put in before the main menu opens; page 21 then switches difficulty with left/right.
 */
public class RecordsTest {

	@Test
	public void recordsSwitchDifficulty() throws Exception {
		Phone.start();
		Phone.waitForState(24);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(10);
		((short[][]) Phone.get("scoreTable"))[1][0] = 1234;
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(11);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		assertEquals(21, Phone.page());
		assertEquals(0x1307, value(6));
		Phone.press(Phone.RIGHT);
		assertEquals(0x1308, value(6));
		assertEquals(1234, value(8));
		// Two lefts from 0x1308 go past 0x1307 to 0x1309, so the difficulties wrap around. This
		// one has no score.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(0x1309, value(6));
		assertEquals(0, value(8));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(11);
	}

	static int value(int element) throws Exception {
		// Each element takes 8 shorts of the page's row, with its value at offset 1, so element 6
		// is at index 49.
		return ((short[][]) Phone.get("pageElements"))[21][(element << 3) + 1];
	}
}
