import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside ad service's "more games" screen. It opens no link and fetches
 * nothing: it draws a plain screen with the title it was opened with, and closes on confirm
 * (key type 25) or back (key type 26).
 */
public final class SoundManager2 {

	/** True while the promotion screen can be shown; the stand-in always has its plain screen. */
	public static boolean active = true;

	private static String title;

	public static void open(String name, int page) {
		title = name;
	}

	/** Returns true when the screen is to be left. */
	public static boolean handleKey(int type) {
		return type == 25 || type == 26;
	}

	public static void draw(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xffffff);
		if (title != null) {
			g.drawString(title, 64, 80, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}
