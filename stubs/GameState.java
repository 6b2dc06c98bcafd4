import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside ad service's session state (the in-game promotion and its web link).
 * The real service cannot be had here: it never ends the game, never has a page waiting and never
 * asks for a link to be opened.
 */
public final class GameState {

	/** Set by the service when it wants the game to close; the run loop ends once it is set. */
	public static Object phase;

	/** True while the service has a promotion page to show. */
	public static boolean pending;

	/** A web address the MIDlet hands to platformRequest on exit; none here. */
	public static String platformUrl;

	public static void init(MIDlet midlet) {
		phase = null;
		pending = false;
		platformUrl = null;
	}
}
