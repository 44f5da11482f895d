import javax.microedition.lcdui.Graphics;

/**
 * A picture of the game, made from PNG bytes. Transforms are the MIDP Sprite ones (2 mirror, 3
 * rotate 180, and so on).
 */
public final class Image {
    public javax.microedition.lcdui.Image image;
    public int width;
    public int height;

    public Image(byte[] png) {
        this(javax.microedition.lcdui.Image.createImage(png, 0, png.length));
    }

    public Image(javax.microedition.lcdui.Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Draws the w x h region at (srcX, srcY) with its top-left corner at (x, y).
     */
    public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawTransformed(Graphics g, int x, int y, int transform) {
        drawRegion(g, x, y, 0, 0, width, height, transform);
    }

    public static void resetClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}
