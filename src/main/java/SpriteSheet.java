/*
 * Loads a sprite pack resource and draws its parts. The constructor opens the resource and passes
 * it to readSheet, which checks the signature and lets readHeader fill the rectangle, part and
 * frame tables. When images are present, readSheet decodes them into frames, or, when not decoding
 * everything, keeps some as raw bytes listed in lazyIndices. drawPart cuts a rectangle out of
 * frames[0], while drawPartLazy draws a whole frame that it decodes on first use. Both take a
 * placement from partData and combine its transform with a position through TRANSFORMS, moving the
 * anchor so the part lands reflected or turned about (x, y).
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

    /**
     * Decoded images: drawPart uses only slot 0, drawPartLazy indexes by the first short of a
     * placement, and slots below firstImage stay null.
     */
    public Image[] frames = null;
    /**
     * Set from the first header byte; when true, no rectangle table is read and rects stays null,
     * while drawPart needs rects.
     */
    public boolean packed = false;
    /**
     * Per-frame rows of [count, one byte, then count shorts], filled by readHeader.
     */
    public short[][] frameIndex;
    public int frameCount;
    /**
     * Source rectangles as {x, y, width, height}, indexed by the first short of a placement in
     * drawPart.
     */
    public short[][] rects;
    public int rectCount;
    /**
     * Part rows laid out as described in readHeader; the drawing methods take adj as the start of
     * one placement group, so 3 for the first group and 7 for the second.
     */
    public short[][] partData;
    public int partCount;
    /**
     * Undecoded image bytes kept when readSheet runs without decodeAll; a slot is null when its
     * image was decoded at load.
     */
    public byte[][] rawFrames = null;
    /**
     * Ascending indices of the slots left as raw bytes, grown one entry at a time by appendIndex.
     */
    public short[] lazyIndices = null;

    public SpriteSheet(String name) {
        // A missing resource gives a null stream, and the first read then throws inside readSheet,
        // which returns false, so this case also ends in the log line.
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/res/" + name + ".spk"));
        if (!readSheet(is, true)) {
            Game.log("spritex (" + name + ") load failed.");
        }
    }

    private boolean readSheet(DataInputStream in, boolean decodeAll) {
        try {
            // Two fixed signature bytes come first; any other value stops loading before the
            // header is read.
            if (in.readByte() != 115 || in.readByte() != 112) {
                return false;
            }
            // The third byte says whether image data follows the header; with the second value,
            // only the tables are read.
            boolean hasImages = true;
            switch (in.readByte()) {
                case 107: // 'k'
                    break;

                case 114: // 'r'
                    hasImages = false;
                    break;

                default:
                    return false;
            }
            // readHeader catches and prints its own errors, so reading continues here even after a
            // short header.
            readHeader(in);
            if (hasImages) {
                // A true flag means the images share a palette of three-byte entries; a size of
                // zero or less gives a null palette.
                if (in.readBoolean()) {
                    short paletteSize;
                    int i;

                    byte palette[][];
                    if ((paletteSize = in.readShort()) > 0) {
                        palette = new byte[paletteSize][];
                        for (i = 0; i < palette.length; i++) {
                            palette[i] = new byte[]{
                                    in.readByte(), in.readByte(), in.readByte()
                            };
                        }
                    } else {
                        palette = null;
                    }

                    int imageCount = in.readShort();
                    int firstImage = in.readShort();
                    // Slots 0 to firstImage-1 stay null. Images fill indices firstImage to
                    // imageCount + firstImage - 1.
                    frames = new Image[imageCount + firstImage];
                    // The flag before each image is read and ignored here, so every slot from
                    // firstImage onward is decoded now.
                    if (decodeAll) {
                        i = firstImage;
                        while (i < frames.length) {
                            in.readBoolean();
                            frames[i] = Game.readImage(in, palette);
                            i++;
                        }
                    } else {
                        // Otherwise, each flag picks eager decoding (true) or keeping the raw
                        // bytes for drawPartLazy (false).
                        rawFrames = new byte[frames.length][];
                        i = firstImage;
                        while (i < rawFrames.length) {
                            if (in.readBoolean()) {
                                frames[i] = Game.readImage(in, palette);
                                rawFrames[i] = null;
                            } else {
                                lazyIndices = appendIndex(lazyIndices, (short) i);
                                rawFrames[i] = Game.readImageData(in, palette);
                            }
                            i++;
                        }
                    }
                } else {
                    short imageCount;
                    // A count of exactly one has no firstImage short and puts the single image in
                    // slot 0.
                    if ((imageCount = in.readShort()) == 1) {
                        frames = new Image[]{
                                Game.readImage(in, null)
                        };
                    } else {
                        int firstImage = in.readShort();
                        frames = new Image[imageCount + firstImage];

                        int i;
                        if (decodeAll) {
                            for (i = firstImage; i < frames.length; i++) {
                                in.readBoolean();
                                frames[i] = Game.readImage(in, null);
                            }
                        } else {
                            rawFrames = new byte[frames.length][];
                            i = firstImage;
                            while (i < rawFrames.length) {
                                if (in.readBoolean()) {
                                    frames[i] = Game.readImage(in, null);
                                    rawFrames[i] = null;
                                } else {
                                    lazyIndices = appendIndex(lazyIndices, (short) i);
                                    rawFrames[i] = Game.readImageData(in, null);
                                }
                                i++;
                            }
                        }
                    }
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void readHeader(DataInputStream in) {
        try {
            // The packed flag is true for one fixed byte value; any other value means the
            // rectangle table follows.
            packed = in.readByte() == 84;
            rectCount = in.readShort();
            if (!packed) {
                rects = new short[rectCount][4];
                for (int i = 0; i < rectCount; i++) {
                    rects[i][0] = in.readShort();
                    rects[i][1] = in.readShort();
                    rects[i][2] = in.readShort();
                    rects[i][3] = in.readShort();
                }
            }
            partCount = in.readShort();
            partData = new short[partCount][];
            for (int i = 0; i < partCount; i++) {
                byte placements = in.readByte();
                byte quads = in.readByte();
                byte pairs = in.readByte();
                // Each part row is [placements, quads, pairs], then the placements as groups of
                // four (three shorts and a byte), the quads as four shorts and the pairs. For 2
                // placements, 1 quad and no pairs that is 3 + 8 + 4 = 15 shorts.
                partData[i] = new short[3 + placements * 4 + quads * 4 + pairs * 2];
                partData[i][0] = placements;
                partData[i][1] = quads;
                partData[i][2] = pairs;
                int j = 3;
                for (int k = 0; k < placements; k++) {
                    partData[i][j] = in.readShort();
                    partData[i][1 + j] = in.readShort();
                    partData[i][2 + j] = in.readShort();
                    partData[i][3 + j] = in.readByte();
                    j += 4;
                }
                for (int k = 0; k < quads; k++) {
                    partData[i][j] = in.readShort();
                    partData[i][1 + j] = in.readShort();
                    partData[i][2 + j] = in.readShort();
                    partData[i][3 + j] = in.readShort();
                    j += 4;
                }
                for (int k = 0; k < pairs; k++) {
                    partData[i][j] = in.readShort();
                    partData[i][1 + j] = in.readShort();
                    j += 2;
                }
            }
            frameCount = in.readShort();
            frameIndex = new short[frameCount][];
            // Each frame row has length 2 + count; for example, count 3 gives [3, b, s0, s1, s2].
            for (int j = 0; j < frameCount; j++) {
                int count = in.readByte();
                frameIndex[j] = new short[2 + count];
                frameIndex[j][0] = (short) count;
                frameIndex[j][1] = in.readByte();
                for (int k = 0; k < count; k++) {
                    frameIndex[j][2 + k] = in.readShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the placement of part idx whose group starts at adj, cutting its rectangle out of
     * frames[0]. Position 0 draws at the stored offset with the stored transform. Positions 1 to 7
     * move the anchor so the part is reflected or turned about (x, y), and combine the transforms
     * through TRANSFORMS.
     */
    public final void drawPart(Graphics g, int x, int y, int idx, int position, int adj) {
        int i = 0;
        int j = 0;
        short rect = partData[idx][adj];
        short transform = partData[idx][3 + adj];
        short offsetX = partData[idx][1 + adj];
        short offsetY = partData[idx][2 + adj];
        short srcX = rects[rect][0];
        short srcY = rects[rect][1];
        short width = rects[rect][2];
        short height = rects[rect][3];
        short drawnWidth;
        short drawnHeight;
        // Transforms 4 to 7 turn the region a quarter turn, so the drawn size swaps width and
        // height.
        if (transform > 3) {
            drawnWidth = height;
            drawnHeight = width;
        } else {
            drawnWidth = width;
            drawnHeight = height;
        }
        switch (position) {
            case 0:
                frames[0].drawRegion(g, offsetX + x, offsetY + y, srcX, srcY, width, height, transform);
                break;

            case 1:
                i = x + offsetX;
                j = y - (drawnHeight + offsetY) + 1;
                break;

            // Mirroring across x: with x 100, offsetX 5 and a drawn width of 20, the left edge is
            // 100 - 25 + 1 = 76. The part then covers 76 to 95, the mirror of 105 to 124 about x.
            case 2:
                i = x - (drawnWidth + offsetX) + 1;
                j = y + offsetY;
                break;

            case 3:
                i = x - (drawnWidth + offsetX) + 1;
                j = y - (drawnHeight + offsetY) + 1;
                break;

            // Positions 4 to 7 swap the roles of offsetX and offsetY, since the placement itself
            // is turned a quarter turn.
            case 4:
                i = x + offsetY;
                j = y + offsetX;
                break;

            case 5:
                i = x - (drawnHeight + offsetY) + 1;
                j = y + offsetX;
                break;

            case 6:
                i = x + offsetY;
                j = y - (drawnWidth + offsetX) + 1;
                break;

            case 7:
                i = x - (drawnHeight + offsetY) + 1;
                j = y - (drawnWidth + offsetX) + 1;
                break;
        }
        if (position != 0) {
            // TRANSFORMS[transform][position] gives the combined transform. Row 0 and column 0
            // pass the other value through, so an untransformed part simply takes the position's
            // transform.
            frames[0].drawRegion(g, i, j, srcX, srcY, width, height, TRANSFORMS[transform][position]);
        }
    }

    /**
     * Eight-by-eight table of combined transform codes; every row is a reordering of 0 to 7.
     */
    public static final byte TRANSFORMS[][]={
    		{0, 1, 2, 3, 4, 5, 6, 7},
    		{1, 0, 3, 2, 5, 4, 7, 6}, 
    		{2, 3, 0, 1, 6, 7, 4, 5}, 
    		{3, 2, 1, 0, 7, 6, 5, 4}, 
    		{4, 6, 5, 7, 0, 2, 1, 3}, 
    		{5, 7, 4, 6, 1, 3, 0, 2}, 
    		{6, 4, 7, 5, 2, 0, 3, 1}, 
    		{7, 5, 6, 4, 3, 1, 2, 0}
    };
    
    /**
     * Same placement and position rules as drawPart, but the first short selects a whole image in
     * frames, and the drawn size comes from that image.
     */
    public final void drawPartLazy(Graphics g, int x, int y, int idx, int position, int adj) {
        int i = 0;
        int j = 0;
        short image = partData[idx][adj];
        // A null slot is decoded from rawFrames on first use and stored, so later draws reuse it;
        // rawFrames must hold that slot.
        if (frames[image] == null) {
            frames[image] = new Image(rawFrames[image]);
        }
        short transform = partData[idx][3 + adj];
        short offsetX = partData[idx][1 + adj];
        short offsetY = partData[idx][2 + adj];
        int drawnWidth;
        int drawnHeight;
        if (transform > 3) {
            drawnWidth = frames[image].height;
            drawnHeight = frames[image].width;
        } else {
            drawnWidth = frames[image].width;
            drawnHeight = frames[image].height;
        }
        switch (position) {
            case 0:
                frames[image].drawTransformed(g, offsetX + x, offsetY + y, transform);
                break;

            case 1:
                i = x + offsetX;
                j = y - (drawnHeight + offsetY) + 1;
                break;

            case 2:
                i = x - (drawnWidth + offsetX) + 1;
                j = y + offsetY;
                break;

            case 3:
                i = x - (drawnWidth + offsetX) + 1;
                j = y - (drawnHeight + offsetY) + 1;
                break;

            case 4:
                i = x + offsetY;
                j = y + offsetX;
                break;

            case 5:
                i = x - (drawnHeight + offsetY) + 1;
                j = y + offsetX;
                break;

            case 6:
                i = x + offsetY;
                j = y - (drawnWidth + offsetX) + 1;
                break;

            case 7:
                i = x - (drawnHeight + offsetY) + 1;
                j = y - (drawnWidth + offsetX) + 1;
                break;
        }
        if (position != 0) {
            frames[image].drawTransformed(g, i, j, TRANSFORMS[transform][position]);
        }
    }

    /**
     * Returns a new array one entry longer with i appended, or a one-element array for null. Each
     * call copies, so n appends cost on the order of n squared copies overall.
     */
    private static short[] appendIndex(short indices[], short i) {
        if (indices == null) {
            return new short[]{i};
        }
        short grown[] = new short[indices.length + 1];
        for (int k = 0; k < indices.length; k++) {
            grown[k] = indices[k];
        }

        grown[indices.length] = i;
        return grown;
    }
}
