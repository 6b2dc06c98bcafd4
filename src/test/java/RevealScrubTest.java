import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Hotspot R3 runs 105 with type 8: each press of fire scrubs the target (state 23) for a second, until it shows. */
public class RevealScrubTest {

	@Test
	public void scrubRevealsTheTargetAndReturns() throws Exception {
		// The emulator prints what a frame throws and goes on: keep what it prints.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Replaces stderr for the rest of this JVM. Each test class has its own, so other classes
		// are unaffected.
		System.setErr(new PrintStream(printed, true));
		RevealPowderTest.reveal(8, 23, 64, 54);
		assertEquals(true, Phone.get("scrubDone"));
		// The printed text is the failure message, so the trace shows on failure.
		assertFalse(printed.toString(), printed.toString().contains("Exception"));
	}
}
