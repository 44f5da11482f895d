import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;

/**
 * Starts GameMidlet once under MicroEmulator's headless host and stops its frame loop. Each test
 * then gets a fresh GameCanvas and steps it frame by frame with the phone's key codes.
 */
public abstract class GameTest {
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static GameMidlet midlet = null;
    static Image screen = null;
    static Graphics g = null;
    GameCanvas canvas;

    @Before
    public final void startGame() throws Exception {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
            for (int i = 0; i < 1000 && Game.canvas == null; i++) {
                Thread.sleep(20);
            }
            midlet = Game.canvas.midlet;
            Game.canvas.running = false;
            Thread.sleep(300);
            screen = Image.createImage(320, 240);
            g = screen.getGraphics();
        }
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // no save yet
        }
        Game.paused = false;
        Game.musicEnabled = false;
        Game.volume = 5;
        canvas = new GameCanvas(midlet);
    }

    final void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /**
     * Presses and releases the key, with one frame between.
     */
    final void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    final int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * From the logos through the title (music on) to the main menu, its fade-in done.
     */
    final void toMainMenu() {
        press(FIRE);
        press(FIRE);
        press(SOFT_LEFT);
        frames(40);
    }

    /**
     * New game from the main menu: confirm, skip the story, and wait out the loading steps.
     */
    final void toLevel() {
        toMainMenu();
        press(FIRE);
        press(LEFT);
        press(FIRE);
        press(SOFT_RIGHT);
        frames(8);
    }
}
