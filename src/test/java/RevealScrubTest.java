import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hotspot R3 runs 105 with type 8: each press of fire scrubs the target (state 23) for a second, until it shows. */
public class RevealScrubTest {

	@Test
	public void scrubRevealsTheTargetAndReturns() throws Exception {
		RevealPowderTest.reveal(8, 23, 64, 54);
		assertEquals(true, Phone.get("scrubDone"));
	}
}
