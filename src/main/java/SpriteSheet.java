import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data read from /res/<name>.spk: an optional rectangle table, part layouts, frame index
 * lists and images.
 */
public final class SpriteSheet {

    public Image[] frames = null;
    public boolean packed = false;
    public short[][] frameIndex;
    public int frameCount;
    public short[][] rects;
    public int rectCount;
    public short[][] partData;
    public int partCount;
    public byte[][] rawFrames = (byte[][]) null;
    public short[] lazyIndices = null;

    public SpriteSheet(String palette) {
        // If the resource is missing, the stream wraps null and the first read throws. readSheet
        // then returns false, and only a log line is written.
        DataInputStream is = new DataInputStream(((java.lang.Object) (this)).getClass().getResourceAsStream(new StringBuffer().append("/res/").append(palette).append(".spk").toString()));
        // Always passes true, so every image is decoded at once and the lazy raw-data path is
        // never taken from here.
        if (!readSheet(is, true)) {
            Game.log(new StringBuffer().append("spritex (").append(palette).append(") load failed.").toString());
        }
    }

    private boolean readSheet(DataInputStream in, boolean setIgnore) {
        try {
            // The file must start with 's','p', then 'k' (header and images) or 'r' (header only).
            // Anything else returns false.
            if (in.readByte() != 115 || in.readByte() != 112) {
                return false;
            }
            boolean setBindTexture = true;
            switch (in.readByte()) {
                case 107: // 'k'
                    break;

                case 114: // 'r'
                    setBindTexture = false;
                    break;

                default:
                    return false;
            }
            readHeader(in);
            if (setBindTexture) {
                if (in.readBoolean()) {
                    short i2;
                    int i;

                    byte ai1[][];
                    byte ais[][] = (byte[][]) null;
                    // A non-positive palette count leaves the palette null. Each entry is three
                    // bytes.
                    if ((i2 = in.readShort()) > 0) {
                        ai1 = new byte[i2][];
                        for (i = 0; i < ai1.length; i++) {
                            ai1[i] = new byte[]{
                                    in.readByte(), in.readByte(), in.readByte()
                            };
                        }
                    } else {
                        ai1 = ais;
                    }

                    int j = in.readShort();
                    int k = in.readShort();
                    // Slots 0 to k-1 stay null. Images fill indices k to j + k - 1.
                    frames = new Image[j + k];
                    short i3;
                    if (setIgnore) {
                        i = k;
                        while (i < frames.length) {
                            // The per-image flag is read and ignored so the stream stays aligned.
                            in.readBoolean();
                            frames[i] = Game.readImage(in, ai1);
                            i++;
                        }
                    } else {
                        rawFrames = new byte[frames.length][];
                        i3 = (short) k;
                        while (i3 < rawFrames.length) {
                            // A true flag decodes the image now. Otherwise the raw bytes are kept
                            // and the index recorded, so drawPartLazy can build the image on first
                            // use.
                            if (in.readBoolean()) {
                                frames[i3] = Game.readImage(in, ai1);
                                rawFrames[i3] = null;
                            } else {
                                lazyIndices = appendIndex(lazyIndices, i3);
                                rawFrames[i3] = Game.readImageData(in, ai1);
                            }
                            i3++;
                        }
                    }
                } else {
                    short word0;
                    // A count of 1 means a single image, and no second count is read.
                    if ((word0 = in.readShort()) == 1) {
                        byte ai[][] = (byte[][]) null;
                        frames = new Image[]{
                                Game.readImage(in, ai)
                        };
                    } else {
                        int k = in.readShort();
                        frames = new Image[word0 + k];

                        short i4;
                        if (setIgnore) {
                            for (int i1 = k; i1 < frames.length; i1++) {
                                in.readBoolean();
                                byte ai2[][] = (byte[][]) null;
                                frames[i1] = Game.readImage(in, ai2);
                            }
                        } else {
                            rawFrames = new byte[frames.length][];
                            i4 = (short) k;
                            while (i4 < rawFrames.length) {
                                if (in.readBoolean()) {
                                    byte ai3[][] = (byte[][]) null;
                                    frames[i4] = Game.readImage(in, ai3);
                                    rawFrames[i4] = null;
                                } else {
                                    lazyIndices = appendIndex(lazyIndices, i4);
                                    rawFrames[i4] = Game.readImageData(in, (byte[][]) null);
                                }
                                i4++;
                            }
                        }
                    }
                }
            }
            in.close();
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    private void readHeader(DataInputStream in) {
        try {
            // Byte 84 ('T') marks a packed sheet with no rectangle table, which leaves rects null.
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
                byte byte0 = in.readByte();
                byte byte1 = in.readByte();
                byte byte2 = in.readByte();
                // Each part row is [n0, n1, n2], then n0 groups of four (three shorts and a byte),
                // n1 groups of four shorts and n2 pairs. For n0=2, n1=1, n2=0 that is 3 + 8 + 4 =
                // 15 shorts.
                partData[i] = new short[3 + byte0 * 4 + byte1 * 4 + byte2 * 2];
                partData[i][0] = byte0;
                partData[i][1] = byte1;
                partData[i][2] = byte2;
                int j = 3;
                for (int k = 0; k < byte0; k++) {
                    partData[i][0 + j] = in.readShort();
                    partData[i][1 + j] = in.readShort();
                    partData[i][2 + j] = in.readShort();
                    partData[i][3 + j] = in.readByte();
                    j += 4;
                }
                for (int l = 0; l < byte1; l++) {
                    partData[i][0 + j] = in.readShort();
                    partData[i][1 + j] = in.readShort();
                    partData[i][2 + j] = in.readShort();
                    partData[i][3 + j] = in.readShort();
                    j += 4;
                }
                for (int i1 = 0; i1 < byte2; i1++) {
                    partData[i][0 + j] = in.readShort();
                    partData[i][1 + j] = in.readShort();
                    j += 2;
                }
            }
            frameCount = in.readShort();
            frameIndex = new short[frameCount][];
            for (int j = 0; j < frameCount; j++) {
                int k = in.readByte();
                // Each frame row is [count, one byte value, count shorts].
                frameIndex[j] = new short[2 + k];
                frameIndex[j][0] = (short) k;
                frameIndex[j][1] = (short) in.readByte();
                int l = 2;
                for (int i1 = 0; i1 < k; i1++) {
                    frameIndex[j][l] = in.readShort();
                    l++;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * adj is the offset of a four-value group in the part row: rectangle index, x offset, y
     * offset, transform 0-7. Every rectangle is cut from frames[0].
     */
    public final void drawPart(Graphics g, int x, int y, int idx, int position, int adj) {
        int i = 0;
        int j = 0;
        short w1 = partData[idx][0 + adj];
        short w3 = partData[idx][3 + adj];
        short w4 = partData[idx][1 + adj];
        short w5 = partData[idx][2 + adj];
        short w6 = rects[w1][0];
        short w7 = rects[w1][1];
        short w8 = rects[w1][2];
        short w9 = rects[w1][3];
        short w10;
        short w11;
        // Transforms 4 to 7 swap the drawn width and height.
        if (w3 > 3) {
            w10 = w9;
            w11 = w8;
        } else {
            w10 = w8;
            w11 = w9;
        }
        // Position 0 draws at the offset as given. Positions 1 to 3 mirror it about the anchor
        // vertically, horizontally or both, and 4 to 7 also swap the offset axes. The +1 keeps the
        // mirrored edge on the anchor pixel.
        switch (position) {
            case 0: // '\0'
                frames[0].drawRegion(g, w4 + x, w5 + y, w6, w7, w8, w9, w3);
                break;

            case 1: // '\001'
                i = x + w4;
                j = y - (w11 + w5) + 1;
                break;

            case 2: // '\002'
                i = x - (w10 + w4) + 1;
                j = y + w5;
                break;

            case 3: // '\003'
                i = x - (w10 + w4) + 1;
                j = y - (w11 + w5) + 1;
                break;

            case 4: // '\004'
                i = x + w5;
                j = y + w4;
                break;

            case 5: // '\005'
                i = x - (w11 + w5) + 1;
                j = y + w4;
                break;

            case 6: // '\006'
                i = x + w5;
                j = y - (w10 + w4) + 1;
                break;

            case 7: // '\007'
                i = x - (w11 + w5) + 1;
                j = y - (w10 + w4) + 1;
                break;
        }
        if (position != 0) {
            frames[0].drawRegion(g, i, j, w6, w7, w8, w9, TRANSFORMS[w3][position]);
        }
    }

    /**
     * The row is the part's own transform and the column the placement position. The entry is the
     * combined transform passed on for drawing. Both indices must be 0-7.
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
     * Places parts the same way as drawPart, but the group's first value indexes a whole frame.
     * That frame is decoded from rawFrames on first use and cached in frames, and the raw bytes
     * are kept.
     */
    public final void drawPartLazy(Graphics g, int x, int y, int idx, int position, int adj) {
        int i = 0;
        int j = 0;
        short w1 = partData[idx][0 + adj];
        if (frames[w1] == null) {
            frames[w1] = new Image(rawFrames[w1]);
        }
        short w3 = partData[idx][3 + adj];
        short w4 = partData[idx][1 + adj];
        short w5 = partData[idx][2 + adj];
        int w10;
        int w11;
        if (w3 > 3) {
            w10 = frames[w1].height;
            w11 = frames[w1].width;
        } else {
            w10 = frames[w1].width;
            w11 = frames[w1].height;
        }
        switch (position) {
            case 0: // '\0'
                frames[w1].drawTransformed(g, w4 + x, w5 + y, w3);
                break;

            case 1: // '\001'
                i = x + w4;
                j = y - (w11 + w5) + 1;
                break;

            case 2: // '\002'
                i = x - (w10 + w4) + 1;
                j = y + w5;
                break;

            case 3: // '\003'
                i = x - (w10 + w4) + 1;
                j = y - (w11 + w5) + 1;
                break;

            case 4: // '\004'
                i = x + w5;
                j = y + w4;
                break;

            case 5: // '\005'
                i = x - (w11 + w5) + 1;
                j = y + w4;
                break;

            case 6: // '\006'
                i = x + w5;
                j = y - (w10 + w4) + 1;
                break;

            case 7: // '\007'
                i = x - (w11 + w5) + 1;
                j = y - (w10 + w4) + 1;
                break;
        }
        if (position != 0) {
            frames[w1].drawTransformed(g, i, j, TRANSFORMS[w3][position]);
        }
    }

    /**
     * Returns a new array one longer with i appended, keeping order. Null starts a one-element
     * array. Each call copies the whole array.
     */
    private static short[] appendIndex(short short0[], short i) {
        if (short0 == null) {
            return new short[]{i};
        }
        short short1[] = short0;
        short ai[] = new short[short0.length + 1];
        for (int k = 0; k < short1.length; k++) {
            ai[k] = short1[k];
        }

        ai[short1.length] = i;
        return ai;
    }
}
