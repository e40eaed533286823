import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. It creates the one GameCanvas (whose constructor makes
 * itself current and starts the game thread) and hands the MIDlet life cycle on to it.
 */
public class GloftPG09 extends MIDlet {
    private static GloftPG09 instance;
    private GameCanvas canvas;

    public GloftPG09() {
        // Kept so other classes can reach the MIDlet, for example to call destroyApp.
        instance = this;
    }

    public static GloftPG09 getInstance() {
        return instance;
    }

    protected void startApp() {
        // Only the first startApp builds the canvas; after pauseApp the same canvas is resumed.
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        GameCanvas.pause();
        GameCanvas.stopAndSave();
    }

    // Called by the game thread once its loop has ended, and by the host.
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
