/*
 * Handles the MIDlet lifecycle around the shared GameCanvas. startApp creates and shows the canvas
 * once and starts its game thread once. pauseApp and a later startApp pass numbered messages to
 * GameCanvas.updateState. destroyApp unwinds an active interrogation, sends any pending platform
 * request, then exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIV extends MIDlet {

    /**
     * Synchronized so two startApp calls cannot run at once. wasPaused is true only when the game
     * thread already exists, which means this is a resume and not a first start.
     */
    public final synchronized void startApp() {
        boolean wasPaused;

        // Set on every start so that destroyApp and other code can reach this MIDlet through
        // GameCanvas.midlet.
        GameCanvas.midlet = this;

        if (GameCanvas.instance == null) {
            // The new object is not stored here, but GameCanvas.instance is read on the next line,
            // so construction is expected to set it.
            new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }

        if (GameCanvas.gameThread == null) {
            wasPaused = false;
            (GameCanvas.gameThread = new Thread(GameCanvas.instance)).start();
        } else {
            wasPaused = true;
        }

        if (GameCanvas.midletPaused) {
            GameCanvas.updateState(GameCanvas.stateTop, 7);
            if (wasPaused) {
                // Only on a resume with a running thread: lastFrameTime is reset to now, then
                // messages 2 and 3 are sent in that order, after message 7.
                GameCanvas.lastFrameTime = System.currentTimeMillis();
                GameCanvas.updateState(GameCanvas.stateTop, 2);
                GameCanvas.updateState(GameCanvas.stateTop, 3);
            }
            GameCanvas.midletPaused = false;
        }

    }

    public final void pauseApp() {
        // The flag makes repeated pauseApp calls send message 6 only once, until startApp clears
        // it.
        if (!GameCanvas.midletPaused) {
            System.out.println("PAUSEDAPP");
            GameCanvas.midletPaused = true;
            GameCanvas.updateState(GameCanvas.stateTop, 6);
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (GameCanvas.interrogationActive) {
            GameCanvas.popToState(-1);
        }
        if (GameState.platformUrl != null) {
            // Any failure of the platform request is ignored, so notifyDestroyed still runs.
            try {
                GameCanvas.midlet.platformRequest(GameState.platformUrl);
            } catch (Exception e) {
            }
        }
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
