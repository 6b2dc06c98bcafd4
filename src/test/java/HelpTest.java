import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each help list (0-2) opens on page 23 from the help box, and left/right turn its pages. */
public class HelpTest {

	@Test
	public void leftAndRightTurnTheHelpPages() throws Exception {
		Phone.toMainMenu();
		short[][] lists = (short[][]) Phone.get("helpLists");
		for (int list = 0; list < 3; list++) {
			// Three DOWNs reach the help row of the main menu.
			for (int i = 0; i < 3; i++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			Phone.waitForState(14);
			waitForTheBox();
			for (int i = 0; i < list; i++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			Phone.waitForState(13);
			assertEquals(23, Phone.page());
			// Each list entry is 4 shorts, with the text id at offset 2.
			int last = lists[list].length / 4 - 1;
			assertEquals(lists[list][2], text());
			Phone.press(Phone.RIGHT);
			assertEquals(lists[list][4 + 2], text());
			Phone.press(Phone.LEFT);
			// The first LEFT goes back to page one and the second wraps to the last page.
			Phone.press(Phone.LEFT);
			assertEquals(lists[list][last * 4 + 2], text());
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitForState(11);
		}
	}

	/** Waits until the box on top has grown to its full height; it takes no keys before. */
	static void waitForTheBox() throws Exception {
		Phone.waitFor("the box", () -> Phone.num("boxOpenHeight") >= Phone.num("boxFullHeight"), 10000);
	}

	/** The text shown by page 23's scrolling element 6. */
	static int text() throws Exception {
		// Each page element is 8 shorts, with the shown text at offset 1.
		return ((short[][]) Phone.get("pageElements"))[23][(6 << 3) + 1];
	}
}
