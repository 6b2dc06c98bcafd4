/**
 * Stand-in for the outside ad service's setting that sends the player back into a running game
 * after the credits; the service is not here, so it stays off.
 */
public final class Settings {

	public static boolean resumeGame;
}
