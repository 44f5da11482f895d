import javax.microedition.lcdui.Graphics;

/**
 * An animated figure over a SpriteSheet. Action a is the frame row frameIndex[a] = [count, delay,
 * part ids...]: the animation cycles through the count part ids, each shown for delay updates
 * (at least one). A part's placement groups of four (image, x offset, y offset, transform) are
 * drawn relative to the given point, with drawPart, or drawPartLazy for packed sheets whose
 * groups index whole frame images.
 */
public final class Avatar {

    public int action = -1;
    public int posX;
    public int posY;
    private SpriteSheet sheet = null;
    private int step = 0;
    private int timer = 0;

    /** Uses the sheet's data; the current action is kept and restarted. */
    public final void load(SpriteSheet sheet) {
        this.sheet = sheet;
        step = 0;
        timer = 0;
    }

    /** Sets the action and restarts its animation at the first part. */
    public final void setAction(int action) {
        this.action = action;
        step = 0;
        timer = 0;
    }

    /** Draws the current part with its origin at (x, y). */
    public final void draw(Graphics g, int x, int y) {
        short[] row = sheet.frameIndex[action];
        int part = row[2 + step % row[0]];
        short[] data = sheet.partData[part];
        boolean lazy = sheet.packed;
        for (int i = 0; i < data[0]; i++) {
            if (lazy) {
                sheet.drawPartLazy(g, x, y, part, 0, 3 + i * 4);
            } else {
                sheet.drawPart(g, x, y, part, 0, 3 + i * 4);
            }
        }
    }

    /** Advances the animation by one update; after delay updates the next part is shown. */
    public final void update() {
        short[] row = sheet.frameIndex[action];
        timer++;
        if (timer >= row[1]) {
            timer = 0;
            step = (step + 1) % row[0];
        }
    }
}
