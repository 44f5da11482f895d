import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's shared state and helpers: counters and flags of the screens, the player, the loaded
 * parts, resource reading, the record store, and the small drawing helpers.
 */
public final class Game {
    public static GameCanvas canvas = null;
    public static MainScene mainScene = null;
    public static Role player = null;
    public static Hud hud = null;
    public static Npc npc = null;
    public static StageUi stageUi = null;
    public static BgmPlayer bgm = null;
    /**
     * Sound effects on or off.
     */
    public static boolean sound = true;
    public static SpriteSheet playerSprite = null;
    public static SpriteSheet altPlayerSprite = null;
    public static SpriteSheet petSprite = null;

    // front end
    public static final int logoCount = 2;
    public static final int logoFrameDelay = 30;
    public static int logoIndex = 0;
    public static int introOffset = 0;
    public static int storyImageIndex = 0;
    public static int fadeFrames = 0;
    public static boolean paused = false;
    public static boolean musicEnabled = false;
    public static int volume = 5;
    public static final int maxVolume = 10;
    public static int frame = 0;
    public static int blinkTimer = 0;
    public static int[] timers = new int[3];
    public static final String[][] menuLabels = {{"开始游戏", "继续游戏", "音乐音量", "文本列表", "开发商信息", "退出游戏"}};

    // level
    public static byte checkpoint = 0;
    public static byte progressFlag = 0;
    public static byte stageId = 1;
    public static byte savedLevel = 1;
    public static int loadStep = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean dialogPending = false;
    public static String dialogName = null;
    public static boolean timeStopped = false;
    public static byte autoHealPercent = 0;
    public static byte autoItemPercent = 0;
    public static byte petIndex = -1;
    /**
     * 0 melee, 1 ranged: the weapon the player fights with.
     */
    public static int weaponMode = 0;
    public static boolean[] achievements = new boolean[24];
    public static int achievedCount = 0;
    public static final String[][] achievementTexts = readTable("/res/achievements.txt");
    public static final int[] qualityColors = {0xFFFFFF, 0x40FF40, 0x40A0FF, 0xD060FF};

    private static final Random randomizer = new Random();
    private static String[][] texts = null;

    public static void log(String text) {
        System.out.println(text);
    }

    // ----------------------------------------------------------------- resources

    public static byte[] readResource(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lines of a UTF-8 text resource, without empty lines and lines starting with '#'. Each
     * line is split at '|'.
     */
    public static String[][] readTable(String name) {
        Vector rows = new Vector();
        try {
            String text = new String(readResource(name), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (line.length() > 0 && line.charAt(0) != '#') {
                    rows.addElement(split(line, '|'));
                }
            }
        } catch (Exception e) {
            log("read " + name + " failed: " + e);
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * A picture from /res/, or null when it is missing.
     */
    public static Image loadImage(String name) {
        byte[] data = readResource("/res/" + name);
        if (data == null) {
            log("image " + name + " missing");
            return null;
        }
        return new Image(data);
    }

    /**
     * A full-screen picture: the named one laid from y = top on a black 320 x 240 screen.
     */
    public static Image loadBackground(String name, int top) {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(320, 240);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        Image picture = loadImage(name);
        if (picture != null) {
            picture.draw(g, 160, top, Graphics.HCENTER | Graphics.TOP);
        }
        return new Image(screen);
    }

    public static Image readImage(DataInputStream in, byte[][] palette) throws Exception {
        return new Image(readImageData(in, palette));
    }

    /**
     * Reads one picture of a sprite sheet: an int length, then that many PNG bytes. A palette
     * replaces the entries of the PNG's PLTE chunk, {r, g, b} each, and the chunk's CRC is made
     * anew.
     */
    public static byte[] readImageData(DataInputStream in, byte[][] palette) throws Exception {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        if (palette != null) {
            int pos = 8;
            while (pos + 8 <= png.length) {
                int length = ((png[pos] & 255) << 24) | ((png[pos + 1] & 255) << 16) | ((png[pos + 2] & 255) << 8) | (png[pos + 3] & 255);
                if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                    for (int i = 0; i < palette.length && i * 3 < length; i++) {
                        png[pos + 8 + i * 3] = palette[i][0];
                        png[pos + 9 + i * 3] = palette[i][1];
                        png[pos + 10 + i * 3] = palette[i][2];
                    }
                    CRC32 crc = new CRC32();
                    crc.update(png, pos + 4, length + 4);
                    long value = crc.getValue();
                    int end = pos + 8 + length;
                    png[end] = (byte) (value >> 24);
                    png[end + 1] = (byte) (value >> 16);
                    png[end + 2] = (byte) (value >> 8);
                    png[end + 3] = (byte) value;
                    break;
                }
                pos += length + 12;
            }
        }
        return png;
    }

    /**
     * Text id from /res/text.txt, lines "id|text", where "\n" in the text is a line break.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = readTable("/res/text.txt");
        }
        for (int i = 0; i < texts.length; i++) {
            if (Integer.parseInt(texts[i][0]) == id) {
                return replace(texts[i][1], "\\n", "\n");
            }
        }
        return "";
    }

    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int end;
        while ((end = text.indexOf(from, start)) >= 0) {
            result.append(text.substring(start, end)).append(to);
            start = end + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Reads the record store when read is true and returns its record, or null when there is
     * none. Otherwise writes data as the store's only record and returns it.
     */
    public static byte[] readRecord(boolean read, byte[] data, String store) {
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore(store, !read);
            if (read) {
                return records.getNumRecords() > 0 ? records.getRecord(1) : null;
            }
            if (records.getNumRecords() > 0) {
                records.setRecord(1, data, 0, data.length);
            } else {
                records.addRecord(data, 0, data.length);
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (records != null) {
                    records.closeRecordStore();
                }
            } catch (Exception e) {
                log("record " + store + ": " + e);
            }
        }
    }

    // ----------------------------------------------------------------- text

    /**
     * Breaks the text at '\n' and wherever a line would pass width pixels. keepEmpty keeps the
     * empty lines of "\n\n".
     */
    public static String[] wrapText(String text, int width, Font font, boolean keepEmpty) {
        Vector lines = new Vector();
        String[] paragraphs = split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String paragraph = paragraphs[p];
            if (paragraph.length() == 0) {
                if (keepEmpty) {
                    lines.addElement("");
                }
                continue;
            }
            int start = 0;
            int lineWidth = 0;
            for (int i = 0; i < paragraph.length(); i++) {
                int w = font.charWidth(paragraph.charAt(i));
                if (lineWidth + w > width && i > start) {
                    lines.addElement(paragraph.substring(start, i));
                    start = i;
                    lineWidth = 0;
                }
                lineWidth += w;
            }
            lines.addElement(paragraph.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the text at (x, y). A text wider than width is clipped to it and scrolls left, one
     * pixel a frame, counted in timers[timerIndex].
     */
    public static void drawText(Graphics g, String text, int x, int y, int width, int timerIndex, Font font, int color) {
        g.setColor(color);
        int textWidth = font.stringWidth(text);
        if (textWidth <= width) {
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int offset = timers[timerIndex]++ - 20;
        if (offset > textWidth - width + 20) {
            timers[timerIndex] = 0;
        }
        if (offset < 0) {
            offset = 0;
        } else if (offset > textWidth - width) {
            offset = textWidth - width;
        }
        g.setClip(x, y, width, font.getHeight());
        g.drawString(text, x - offset, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 320, 240);
    }

    public static void drawBorderedString(Graphics g, String text, int x, int y, int anchor, int color, int border) {
        g.setColor(border);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                g.drawString(text, x + dx, y + dy, anchor);
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the value with digit pictures, ending at x, or starting at x when leftAligned.
     */
    public static void drawNumber(Graphics g, Image[] digits, int value, int x, int y, boolean leftAligned) {
        String number = String.valueOf(value);
        int w = digits[0].width;
        if (!leftAligned) {
            x -= number.length() * w;
        }
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits[c - '0'].draw(g, x + i * w, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * An item's icon centred at (x, y), in its quality colour, with the count when above 1.
     */
    public static void drawItem(Graphics g, int x, int y, Item item, int count, Image[] digits) {
        g.setColor(item.stats != null ? qualityColors[item.stats.quality] : 0xB0B0B0);
        g.fillRect(x - 8, y - 8, 16, 16);
        g.setColor(0x202020);
        g.drawRect(x - 8, y - 8, 15, 15);
        g.drawString(item.name.substring(0, 1), x, y - 7, Graphics.HCENTER | Graphics.TOP);
        if (count > 1) {
            drawNumber(g, digits, count, x + 10, y + 10 - digits[0].height, false);
        }
    }

    public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x1E4F7A);
        g.fillRect(x, y, width, height);
        g.setColor(0x5FA8E0);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * One bar per volume step, rising to the right, lit up to the volume.
     */
    public static void drawVolume(Graphics g, int level, int x, int y) {
        for (int i = 0; i < maxVolume; i++) {
            g.setColor(i < level ? 0x40FF40 : 0x404040);
            g.fillRect(x + i * 8, y + 20 - i * 2, 6, 4 + i * 2);
        }
    }

    // ----------------------------------------------------------------- numbers

    public static int toFixed(int value) {
        return value << 7;
    }

    /**
     * Screen pixels to world units, the fixed-point scale of toFixed.
     */
    public static int toWorld(int value) {
        return toFixed(value);
    }

    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int x = value;
        int y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + value / x) / 2;
        }
        return x;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static int random(int lo, int hi) {
        return lo + (randomizer.nextInt() >>> 1) % (hi - lo + 1);
    }

    // ----------------------------------------------------------------- game rules

    public static int getStageType(int stage) {
        return Integer.parseInt(LevelLoader.find(stage)[1]);
    }

    public static void unlockAchievement(byte index) {
        if (!achievements[index]) {
            achievements[index] = true;
            achievedCount++;
        }
    }

    /**
     * Chooses the pet in the pet slot; an empty slot leaves the choice as it is.
     */
    public static void selectPet(byte slot) {
        if (mainScene.pets.slots[slot].items[0] != null) {
            petIndex = slot;
        }
    }

    public static void setWeaponMode(int mode) {
        weaponMode = mode;
    }

    /**
     * One forge level up: forgeLevel + 1 and a tenth more of each stat, at least 1 of the
     * stats the item has.
     */
    public static void upgradeItem(Item item) {
        ItemStats stats = item.stats;
        stats.forgeLevel++;
        if (stats.attack > 0) {
            stats.attack += stats.attack / 10 + 1;
        }
        if (stats.defense > 0) {
            stats.defense += stats.defense / 10 + 1;
        }
        if (stats.crit > 0) {
            stats.crit += stats.crit / 10 + 1;
        }
    }

    /**
     * A forge base (136 to 139) makes one of the four skill weapons (124 to 127). The modifier
     * (140 to 144) sets its quality, 0 to 3.
     */
    public static Item craftItem(int baseId, int modifierId) {
        Item item = new Item(baseId - 12);
        int quality = modifierId - 140;
        item.stats.quality = quality > 3 ? 3 : quality;
        return item;
    }
}
