import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hotspot R2 runs 105 with type 6: holding fire over the target sprays it (state 20) until it shows. */
public class RevealSprayTest {

	@Test
	public void sprayRevealsTheTargetAndReturns() throws Exception {
		RevealPowderTest.reveal(7, 20, 64, 54);
		// splashState is -1 once the spray game has ended.
		assertEquals(-1, Phone.num("splashState"));
	}
}
