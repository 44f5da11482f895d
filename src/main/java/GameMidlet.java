import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the game canvas once and shows it.
 */
public final class GameMidlet extends MIDlet {
    private GameCanvas canvas = null;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
