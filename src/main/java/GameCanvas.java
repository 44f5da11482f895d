import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full 320 x 240 screen: the frame loop, the keys, the screen changes and the pictures and
 * texts that several screens share.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // key bits of keyState and heldKeys
    public static final int keyUp = 1;
    public static final int keyDown = 2;
    public static final int keyLeft = 4;
    public static final int keyRight = 8;
    /**
     * Fire, 5 and the left soft key.
     */
    public static final int keyOk = 16;
    /**
     * The right soft key.
     */
    public static final int keyBack = 32;
    /**
     * The left soft key alone, which opens the menu in the level.
     */
    public static final int keyMenu = 64;
    private static final int FRAME_TIME = 66;

    public static Font font = null;
    public static int fontHeight = 0;
    public GameMidlet midlet = null;
    public boolean running = true;
    /**
     * Keys pressed since the last clear, keys held down now, and 1 when any key was pressed.
     */
    public int keyState = 0;
    public int heldKeys = 0;
    public int anyKey = 0;

    public StoryScreen storyScreen = null;
    public MenuScreen menuScreen = null;
    public GameController levelScreen = null;
    public BaseScreen currentScreen = null;
    public BaseScreen pendingScreen = null;
    private byte pendingState = 0;
    private byte pendingRelease = 0;
    /**
     * Frames since the last screen change, up to transitionTotal.
     */
    public int transitionTimer = 0;
    public int transitionTotal = 6;

    public Image[] logos = null;
    public Image[] softKeys = null;
    public Image transitionTile = null;
    public Image menuBackground = null;
    public Image menuWords = null;
    public Image menuArrow = null;
    public MenuEntry[] menuEntries = null;
    public String[] developerLines = null;
    /**
     * Small digits 0 to 9, and '/' at index 10.
     */
    public Image[] digits = null;
    /**
     * First line shown by drawScrollText.
     */
    public int scrollOffset = 0;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        Game.canvas = this;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        softKeys = new Image[]{Game.loadImage("softkey0.png"), Game.loadImage("softkey1.png")};
        transitionTile = Game.loadImage("transition.png");
        digits = new Image[11];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = Game.loadImage("digit" + i + ".png");
        }
        Game.hud = new Hud();
        Game.bgm = new BgmPlayer("/res/backmenu.mid");
        menuScreen = new MenuScreen(this);
        levelScreen = new GameController(this);
        storyScreen = new StoryScreen(this);
        currentScreen = storyScreen;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /**
     * One frame: a pending screen change first, then the current screen.
     */
    protected final void paint(Graphics g) {
        if (pendingScreen != null) {
            BaseScreen next = pendingScreen;
            currentScreen.unloadResources(pendingRelease);
            next.loadResources(pendingState);
            currentScreen = next;
            next.setState(pendingState);
            pendingScreen = null;
            transitionTimer = 0;
        }
        g.setFont(font);
        g.setClip(0, 0, 320, 240);
        currentScreen.paint(g);
        if (transitionTimer < transitionTotal) {
            transitionTimer++;
        }
        Game.frame++;
        if (--Game.blinkTimer < 0) {
            Game.blinkTimer = 18;
        }
    }

    /**
     * Shows target in newState from the next frame on. The screen shown now first releases what
     * releaseFlag names.
     */
    public final void changeScreen(BaseScreen target, byte newState, byte releaseFlag) {
        pendingScreen = target;
        pendingState = newState;
        pendingRelease = releaseFlag;
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keyState |= bit;
        heldKeys |= bit;
        anyKey = 1;
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -6:
                return keyOk | keyMenu;
            case -7:
                return keyBack;
            case KEY_NUM5:
                return keyOk;
            default:
                break;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return keyUp;
                case DOWN:
                    return keyDown;
                case LEFT:
                    return keyLeft;
                case RIGHT:
                    return keyRight;
                case FIRE:
                    return keyOk;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected final void hideNotify() {
        currentScreen.checkStart();
    }

    protected final void showNotify() {
        currentScreen.checkStart();
    }

    public static void drawBackground(Graphics g, int color, Image image) {
        g.setClip(0, 0, 320, 240);
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        if (image != null) {
            image.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The title's backdrop.
     */
    public final void render(Graphics g) {
        drawBackground(g, 0x6C2D03, null);
        g.setColor(0xA05A20);
        g.fillRect(0, 40, 320, 60);
    }

    /**
     * Draws the lines that fit in the band of the given height from scrollOffset on. Up and Down
     * scroll them a line at a time.
     */
    public final void drawScrollText(Graphics g, String[] lines, int x, int y, int height, int color) {
        int lineHeight = fontHeight + 2;
        int visible = height / lineHeight;
        if ((keyState & keyUp) != 0 && scrollOffset > 0) {
            scrollOffset--;
        } else if ((keyState & keyDown) != 0 && scrollOffset < lines.length - visible) {
            scrollOffset++;
        }
        keyState &= ~(keyUp | keyDown);
        g.setClip(x, y, 320 - x, height);
        g.setColor(color);
        for (int i = scrollOffset; i < lines.length && i < scrollOffset + visible; i++) {
            g.drawString(lines[i], x, y + (i - scrollOffset) * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * The entries' lines as one scrolling text, an empty line between two entries.
     */
    public final void drawMenuEntries(Graphics g, MenuEntry[] entries, int x, int y, int height, int color) {
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            count += entries[i].lines.length + 1;
        }
        String[] lines = new String[count];
        count = 0;
        for (int i = 0; i < entries.length; i++) {
            for (int j = 0; j < entries[i].lines.length; j++) {
                lines[count++] = entries[i].lines[j];
            }
            lines[count++] = "";
        }
        drawScrollText(g, lines, x, y, height, color);
    }

    public final void releaseAll() {
        logos = null;
        System.gc();
    }

    /**
     * A fresh level and game state, before New game and Continue.
     */
    public final void resetLevel() {
        Role.level = 1;
        Role.chips = 0;
        Role.crystals = 0;
        Game.player = new Role();
        Game.petIndex = -1;
        Game.progressFlag = 0;
        Game.achievements = new boolean[Game.achievements.length];
        Game.achievedCount = 0;
        Game.autoHealPercent = 0;
        Game.autoItemPercent = 0;
        Game.timeStopped = false;
        Game.dialogPending = false;
        levelScreen = new GameController(this);
    }

    /**
     * Before the MIDlet ends: the loop and the music stop.
     */
    public final void shutdown() {
        running = false;
        Game.bgm.stop();
    }

    /**
     * Writes the "save" record: the game state, then the level's inventories and quests.
     */
    public static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Role.level);
            out.writeInt(Role.chips);
            out.writeInt(Role.crystals);
            out.writeInt(Game.player.hp);
            out.writeInt(Game.player.energy);
            out.writeByte(Game.petIndex);
            for (int i = 0; i < Game.achievements.length; i++) {
                out.writeBoolean(Game.achievements[i]);
            }
            out.writeByte(Game.autoHealPercent);
            out.writeByte(Game.autoItemPercent);
            out.writeByte(Game.stageId);
            Game.mainScene.save(out);
            out.close();
            Game.readRecord(false, bytes.toByteArray(), "save");
        } catch (Exception e) {
            Game.log("save failed: " + e);
        }
    }

    /**
     * Reads the "save" record in the order saveGame writes it; the stage goes to Game.savedLevel.
     */
    public static void loadSaveData() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.readRecord(true, null, "save")));
            Role.level = in.readInt();
            Role.chips = in.readInt();
            Role.crystals = in.readInt();
            int hp = in.readInt();
            int energy = in.readInt();
            Game.petIndex = in.readByte();
            Game.achievedCount = 0;
            for (int i = 0; i < Game.achievements.length; i++) {
                if (Game.achievements[i] = in.readBoolean()) {
                    Game.achievedCount++;
                }
            }
            Game.autoHealPercent = in.readByte();
            Game.autoItemPercent = in.readByte();
            Game.savedLevel = in.readByte();
            Game.mainScene.load(in);
            Role.recalc(Game.player);
            Game.player.hp = hp;
            Game.player.energy = energy;
        } catch (Exception e) {
            Game.log("load failed: " + e);
        }
    }
}
