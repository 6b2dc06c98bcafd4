import java.lang.reflect.Field;

/**
 * Starts the MIDlet GloftCSIV in MicroEmulator's headless phone, as the emulator itself does, and
 * presses its keys. Each test class runs in a JVM of its own (see pom.xml), so each starts a fresh
 * game.
 */
final class Phone {

	/**
	 * Navigation and soft keys are negative codes. Number keys and '*' are pressed as their
	 * character codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The game's class as the emulator loaded it, with the MIDlet's own class loader. */
	static Class<?> game;

	/** MicroEmulator's record stores: "memory", or "file" to keep them under user.home/.microemulator. */
	static String rms = "memory";

	/** Starts the MIDlet; after it ended, starts it again with a fresh class loader. */
	static void start() throws Exception {
		// Cleared first, so the check below waits for the new run's class and not the one left
		// from the last run.
		game = null;
		Thread emulator = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "GloftCSIV", "--propertiesjad", "target/game.jad"});
			}
		};
		// A daemon thread does not keep the JVM alive once the tests end.
		emulator.setDaemon(true);
		emulator.start();
		waitFor("the game canvas", new Check() {
			public boolean done() throws Exception {
				javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
				if (game == null && midlet != null && midlet.getClass().getName().equals("GloftCSIV")) {
					// Loaded through the MIDlet's own class loader, so the statics read are the
					// ones the running game writes.
					game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
				}
				// The canvas instance and its game thread exist only once the game loop is up.
				return game != null && get("instance") != null && get("gameThread") != null;
			}
		}, 60000);
	}

	/** Starts the game and answers the sound question and the title screen. */
	static void toMainMenu() throws Exception {
		start();
		waitForState(24);
		press(LEFT_SOFT);
		waitForState(10);
		press(LEFT_SOFT);
		waitForState(11);
	}

	interface Check {
		boolean done() throws Exception;
	}

	static void waitFor(String what, Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.done()) {
			// The check runs at least once before the deadline can fail it.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the game's state stack has the given state on top, and its first frames ran. */
	static void waitForState(final int state) throws Exception {
		waitFor("state " + state, new Check() {
			public boolean done() throws Exception {
				return state() == state;
			}
		}, 60000);
		Thread.sleep(300);
	}

	/** Presses and releases a key through the emulator's display, leaving the game a few frames to see each edge. */
	static void press(int keyCode) throws Exception {
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// The key is held for some frames, so the game's loop sees the press before the release.
		Thread.sleep(150);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** The state on top of the game's state stack, or -1 while it is empty. */
	static int state() throws Exception {
		if (game == null) {
			return -1;
		}
		int level = num("stateTop");
		// The top bit of a stack entry is masked off, so 0x8000000E reads as state 14.
		return level < 0 ? -1 : ((int[]) get("stateStack"))[level] & 0x7FFFFFFF;
	}

	/** The page shown by the state on top of the stack. */
	static int page() throws Exception {
		// Unlike state(), an empty stack (stateTop -1) throws here.
		return ((int[]) get("statePages"))[num("stateTop")];
	}

	static int num(String field) throws Exception {
		// Read as a Number, so byte, short and int fields all work.
		return ((Number) get(field)).intValue();
	}

	static Object get(String field) throws Exception {
		// Reads static fields only, and throws NullPointerException before start() has found the
		// class.
		Field f = game.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}
}
