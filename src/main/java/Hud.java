import javax.microedition.lcdui.Graphics;

/**
 * The panel frame of the menu screens, the yes/no words and selector of the dialogs, and the
 * values the head-up display keeps.
 */
public final class Hud {
    public Image yesWord = null;
    public Image noWord = null;
    public Image selector = null;
    public final Stats stats = new Stats();

    /**
     * A table of values by key.
     */
    public static final class Stats {
        private final int[] values = new int[256];

        public final void set(int key, int value) {
            values[key] = value;
        }
    }

    /**
     * The frame around the 176 x 204 panel in the middle of the screen.
     */
    public final void drawFrame(Graphics g) {
        g.setColor(0x1E1E28);
        g.fillRect(72, 18, 176, 204);
        g.setColor(0x7F9232);
        g.drawRect(72, 18, 175, 203);
        g.setColor(0xB2AF6E);
        g.drawRect(74, 20, 171, 199);
    }
}
