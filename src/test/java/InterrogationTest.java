import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hotspot D of location 12 opens the interrogation: its one topic and question give the answer, the
 * partner asks for proof, the right evidence is counted and the confession leaves it.
 */
public class InterrogationTest {

	@Test
	public void topicQuestionAnswerEvidenceAndLeave() throws Exception {
		ExploreTest.enterLocation12();
		TravelTest.aimAt(3);
		Phone.press(Phone.FIRE);
		DialogueTest.waitForText(0x0725); // the answer, over the interrogation
		// The top of the state stack is the interrogation (7) with its high bit masked off.
		assertEquals(7, ((int[]) Phone.get("stateStack"))[Phone.num("stateTop") - 1] & 0x7FFFFFFF);
		assertEquals(3, ((int[]) Phone.get("statePages"))[Phone.num("stateTop") - 1]);
		Phone.press(Phone.FIRE);
		DialogueTest.waitForText(0x0726); // the partner asks for proof, with the menu of row 14
		assertTrue((Boolean) Phone.get("isMenuOpen"));
		Phone.press(Phone.FIRE); // "Present"
		Phone.waitForState(4);
		Phone.press(Phone.FIRE); // the evidence
		DialogueTest.waitForText(0x0727);
		short[] stats = (short[]) Phone.get("caseStats");
		// Both evidence counters in caseStats go up by one.
		assertEquals(1, stats[20]);
		assertEquals(1, stats[21]);
		Phone.press(Phone.FIRE); // closes it, and the script's 135 leaves the interrogation
		// interrogationRow returns to -1 only once the interrogation has been left.
		Phone.waitFor("the interrogation to end", () -> Phone.num("interrogationRow") == -1, 20000);
		assertEquals(0, Phone.num("interrogationMode"));
		// The bottom of the stack is back to location play (1).
		assertEquals(1, ((int[]) Phone.get("stateStack"))[0] & 0x7FFFFFFF);
	}
}
