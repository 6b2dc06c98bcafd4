import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Only the first start creates and shows the canvas. Later calls reuse GameCanvas.instance.
 */
public final class GloftCSIV extends MIDlet {

    public final synchronized void startApp() {
        boolean wasPaused;

        GameCanvas.midlet = this;

        if (GameCanvas.instance == null) {
            new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }

        // A live game thread means this call is resuming the app rather than starting it.
        if (GameCanvas.gameThread == null) {
            wasPaused = false;
            (GameCanvas.gameThread = new Thread(GameCanvas.instance)).start();
        } else {
            wasPaused = true;
        }

        // Only pauseApp sets running, so this block runs after a pause and then clears the flag.
        if (GameCanvas.running) {
            GameCanvas.updateState(GameCanvas.currentLevel2, 7);
            if (wasPaused) {
                GameCanvas.startTime = System.currentTimeMillis();
                GameCanvas.updateState(GameCanvas.currentLevel2, 2);
                GameCanvas.updateState(GameCanvas.currentLevel2, 3);
            }
            GameCanvas.running = false;
        }

    }

    public final void pauseApp() {
        // The flag makes repeated pause calls send state 6 only once.
        if (!GameCanvas.running) {
            System.out.println("PAUSEDAPP");
            GameCanvas.running = true;
            GameCanvas.updateState(GameCanvas.currentLevel2, 6);
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (GameCanvas.active) {
            GameCanvas.popToState(-1);
        }
        if (GameState.platformUrl != null) {
            try {
                GameCanvas.midlet.platformRequest(GameState.platformUrl);
            } catch (Exception e) {
            }
        }
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
