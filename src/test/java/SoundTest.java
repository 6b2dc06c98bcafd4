import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With sound turned on at the start-up question, the title music reaches MMAPI with its block's bytes. */
public class SoundTest {

	@Test
	public void titleMusicStartsAPlayerWhenSoundIsOn() throws Exception {
		Phone.start();
		Phone.waitForState(24);
		// Up moves the start-up answer to sound on before left soft confirms it.
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(10);
		// Loaded through the game's own loader, so the static fields read are the running game's.
		final Class<?> sound = Phone.game.getClassLoader().loadClass("SoundManager");
		assertTrue(sound.getField("enabled").getBoolean(null));
		Phone.waitFor("a player for the title music", new Phone.Check() {
			public boolean done() throws Exception {
				java.lang.reflect.Field ids = sound.getDeclaredField("playerIds");
				ids.setAccessible(true);
				boolean started = false;
				for (short id : (short[]) ids.get(null)) {
					// Passes once any player slot holds id 71.
					started |= id == 71;
				}
				return started;
			}
		}, 10000);
	}
}
