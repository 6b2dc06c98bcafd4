import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Left/right toggle the options on page 22, and the left soft key (command 26) keeps and saves them. */
public class OptionsApplyTest {

	@Test
	public void togglesAreKeptAndSaved() throws Exception {
		OptionsCancelTest.openOptions();
		// The option byte in the save data is 0 before the toggle is applied.
		assertEquals(0, ((byte[]) Phone.get("saveData"))[0]);
		OptionsCancelTest.toggleRow1();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(11);
		assertEquals(0, Phone.num("gameFlags") & 4);
		// Applying the options writes the changed option into the save data.
		assertEquals(1, ((byte[]) Phone.get("saveData"))[0]);
		OptionsCancelTest.openOptions();
		// The option reopens still off, so the change was kept.
		assertEquals(3588, OptionsCancelTest.value(10));
	}
}
