/*
 * Runs one stage as a state machine that advances on each paint call. State 1 resets the game and
 * switches to 19, which does one loading step per frame until it sets state 20; from then on every
 * frame draws the stage, ages the player's timed effects, auto-uses items when hp drops and
 * handles one input. Nearly all shared state lives in static fields of Game: the player, the menu
 * scene, the stage UI, the music and the pending dialog. runEvent grants an event's items only
 * once, guarded by a bit of Game.progressFlag, and it queues the event's dialog for play to show.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The level screen, and the controller of MainScene. States: 1 starts a new game, 19 loads
 * Game.stageId in steps behind a loading screen, 20 plays the stage. The in-game menu (MainScene)
 * is painted over the stage while it is open.
 */
public final class GameController extends BaseScreen {
    private static final int FIRST_STAGE = 1;
    /**
     * The y of the ground line where the NPC and the avatar stand; the ground fill runs from here
     * to the screen bottom at 240.
     */
    private static final int GROUND_Y = 190;
    private Avatar player = null;
    /**
     * Horizontal position of the avatar in pixels. play moves it in steps of 4 and keeps it
     * between 16 and 304, and each load resets it to 60.
     */
    int playerX = 60;
    /**
     * hp on the last frame, so that auto-use runs when hp falls.
     */
    private int lastHp = 0;
    /**
     * While this is true, play passes each frame to the menu instead of handling stage input.
     * setState clears it.
     */
    boolean sceneOpen = false;
    /**
     * Only openScene sets this, and nothing resets it, so the menu pictures are loaded a single
     * time.
     */
    private boolean imagesLoaded = false;
    private Image npcImage = null;
    /**
     * The current dialog's lines without the row's key column. Null means drawDialog still has to
     * look the row up.
     */
    private String[] dialogLines = null;
    private int dialogLine = 0;

    public GameController(GameCanvas canvas) {
        super(canvas);
        Game.mainScene = new MainScene(this);
        Game.stageUi = new StageUi();
    }

    /**
     * Input is cleared so that the key which caused the change does nothing in the new state.
     * Entering 19 restarts loading at step 0.
     */
    public final void setState(byte state) {
        this.state = state;
        sceneOpen = false;
        clearInput();
        if (state == 19) {
            Game.loadStep = 0;
            Game.stageUi.loading = true;
        }
    }

    /**
     * The level's music starts whatever the state.
     */
    public final void loadResources(byte state) {
        Game.bgm = new BgmPlayer("/res/backboss.mid");
    }

    public final void unloadResources(byte flag) {
        npcImage = null;
        player = null;
        System.gc();
    }

    /**
     * While this screen is showing, it pauses the game and stops the music. paint then shows only
     * the resume prompt.
     */
    public final void checkStart() {
        if (canvas.currentScreen == this) {
            Game.paused = true;
            Game.bgm.stop();
        }
    }

    public final void paint(Graphics g) {
        if (Game.paused) {
            GameCanvas.drawBackground(g, 0x6C2D03, null);
            Game.drawBorderedString(g, "按任意键继续", 160, 120, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x235E8);
            // A key resumes the game. Input is cleared so that the same press does not also count
            // as stage input. The music restarts only when it is enabled.
            if (canvas.anyKey != 0) {
                Game.paused = false;
                clearInput();
                if (Game.musicEnabled) {
                    Game.bgm.play(true);
                }
            }
            return;
        }
        switch (state) {
            case 1:
                Game.stageId = FIRST_STAGE;
                Game.mainScene.newGame();
                Game.selectPet((byte) 0);
                // The role is recalculated before hp and energy are filled, so both start at the
                // maxima that follow the chosen pet.
                Role.recalc(Game.player);
                Game.player.hp = Game.player.maxHp;
                Game.player.energy = Game.player.maxEnergy;
                setState((byte) 19);
                break;
            case 19:
                load(g);
                break;
            default:
                play(g);
                break;
        }
    }

    /**
     * One loading step a frame: the stage data, the sprite sheets, the stage pictures, then the
     * player.
     */
    private void load(Graphics g) {
        GameCanvas.drawBackground(g, 0, null);
        g.setColor(0xFFFFFF);
        g.drawString("载入中", 160, 110, Graphics.HCENTER | Graphics.TOP);
        g.drawRect(99, 139, 121, 7);
        // The bar grows 30 pixels per finished step. For example, while step 2 runs it is 60 of
        // the frame's 120 pixels wide.
        g.fillRect(100, 140, 30 * Game.loadStep, 6);
        switch (Game.loadStep) {
            case 0:
                LevelLoader.load(Game.stageId);
                break;
            case 1:
                // The sprite sheets are loaded only the first time and are kept for later stages.
                if (Game.playerSprite == null) {
                    Game.playerSprite = new SpriteSheet("player");
                    Game.altPlayerSprite = new SpriteSheet("player2");
                    Game.petSprite = new SpriteSheet("pet");
                }
                break;
            case 2:
                npcImage = Game.loadImage("npc.png");
                break;
            default:
                // This is the last step. Stage type 2 uses the alternate player sheet. state is
                // set directly instead of through setState, so input is not cleared and loadStep
                // stays at 3.
                player = new Avatar();
                player.load(Game.getStageType(Game.stageId) == 2 ? Game.altPlayerSprite : Game.playerSprite);
                player.setAction(1);
                playerX = 60;
                lastHp = Game.player.hp;
                Game.stageUi.loading = false;
                state = 20;
                return;
        }
        Game.loadStep++;
    }

    private void play(Graphics g) {
        drawStage(g);
        // The loop runs backwards, so removing a finished effect (state 2) does not skip the
        // effect after it.
        for (int i = Game.player.effects.size() - 1; i >= 0; i--) {
            TimedEffect effect = (TimedEffect) Game.player.effects.elementAt(i);
            effect.update();
            if (effect.state == 2) {
                Game.player.effects.removeElementAt(i);
            }
        }
        // Auto-use runs only on frames where hp fell. The percent test avoids division: with maxHp
        // 200 and autoHealPercent 30, it fires when hp*100 < 6000, that is when hp is below 60.
        // Both kinds can fire on the same frame.
        if (Game.player.hp < lastHp) {
            if (Game.player.hp * 100 < Game.player.maxHp * Game.autoHealPercent) {
                autoUse(true);
            }
            if (Game.player.hp * 100 < Game.player.maxHp * Game.autoItemPercent) {
                autoUse(false);
            }
        }
        lastHp = Game.player.hp;
        // Death leaves for the story screen in state 4 before any input is handled.
        if (Game.player.hp <= 0) {
            canvas.changeScreen(canvas.storyScreen, (byte) 4, (byte) 0);
            return;
        }
        // Priority order: the open menu, a pending dialog, the menu key, OK within 39 pixels of
        // the NPC, then movement. Only one of these acts per frame.
        if (sceneOpen) {
            Game.mainScene.paint(g);
            if (Game.mainScene.closed) {
                sceneOpen = false;
            }
        } else if (Game.dialogPending) {
            drawDialog(g);
        } else if (isKeyPressed(GameCanvas.keyMenu)) {
            openScene(0);
        } else if (isKeyPressed(GameCanvas.keyOk) && Game.abs(playerX - LevelLoader.npc.x) < 40) {
            Game.npc = LevelLoader.npc;
            openScene(5);
        } else if (isHeld(GameCanvas.keyLeft) && playerX > 16) {
            playerX -= 4;
        } else if (isHeld(GameCanvas.keyRight) && playerX < 304) {
            playerX += 4;
        }
        // Input is cleared every frame, so each press acts only once.
        clearInput();
    }

    /**
     * Uses the first auto-usable item of the bag that heals (ids 128 to 130 and 147), or that
     * does not.
     */
    private void autoUse(boolean heal) {
        // Only the bag's first grid is searched. The id test is compared with heal: true picks an
        // item in the id set, false picks any auto-usable item outside it.
        ItemBag bag = Game.mainScene.bag.slots[0];
        for (int i = 0; i < bag.capacity; i++) {
            Item item = bag.items[i];
            if (item != null && item.autoUsable
                    && (item.id == 128 || item.id == 129 || item.id == 130 || item.id == 147) == heal) {
                bag.useItem(i);
                return;
            }
        }
    }

    /**
     * The menu's pictures are loaded the first time it opens.
     */
    private void openScene(int mode) {
        if (!imagesLoaded) {
            Game.mainScene.loadImages();
            Game.mainScene.stageFrame = Game.loadImage("stageframe.png");
            Game.mainScene.stageIcons = Game.loadImage("stageicons.png");
            Game.mainScene.stageCursorImage = Game.loadImage("stagecursor.png");
            Game.stageUi.title = Game.loadImage("stagetitle.png");
            Game.stageUi.titleBar = Game.loadImage("stagetitlebar.png");
            // The stageNames and npcMenuWords arrays must already have their sizes. Entry i is
            // loaded from the file with suffix i.
            for (int i = 0; i < Game.stageUi.stageNames.length; i++) {
                Game.stageUi.stageNames[i] = Game.loadImage("stagename" + i + ".png");
            }
            for (int i = 0; i < Game.stageUi.npcMenuWords.length; i++) {
                Game.stageUi.npcMenuWords[i] = Game.loadImage("npcmenu" + i + ".png");
            }
            Game.stageUi.npcCursor = Game.loadImage("npccursor.png");
            imagesLoaded = true;
        }
        Game.mainScene.setMode(mode);
        sceneOpen = true;
    }

    private void drawStage(Graphics g) {
        int type = Game.getStageType(Game.stageId);
        GameCanvas.drawBackground(g, type == 0 ? 0x2E4A6E : type == 1 ? 0x3A3A5A : 0x5A2E2E, null);
        g.setColor(0x4A3A20);
        g.fillRect(0, GROUND_Y, 320, 240 - GROUND_Y);
        // The NPC bobs a pixel up and down, except while time is stopped.
        int bob = Game.timeStopped ? 0 : Game.frame / 4 % 2;
        npcImage.draw(g, LevelLoader.npc.x, GROUND_Y - bob, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0xFFFFFF);
        // The name sits above the picture: the ground line minus the image height, the font height
        // and 2 pixels.
        g.drawString(LevelLoader.npc.name, LevelLoader.npc.x, GROUND_Y - npcImage.height - GameCanvas.fontHeight - 2, Graphics.HCENTER | Graphics.TOP);
        player.draw(g, playerX, GROUND_Y);
        // The avatar is drawn before it is updated, so its animation advances after the frame that
        // was shown.
        player.update();
        // HUD: hp and energy bars with their numbers, the chips, the menu soft key.
        g.setColor(0x600000);
        g.fillRect(4, 4, 100, 6);
        g.setColor(0xFF3030);
        // Bars scale to 100 pixels. For example, hp 50 of a maxHp of 200 gives a 25-pixel bar.
        g.fillRect(4, 4, 100 * Game.player.hp / Game.player.maxHp, 6);
        g.setColor(0x000060);
        g.fillRect(4, 12, 100, 6);
        g.setColor(0x30A0FF);
        g.fillRect(4, 12, 100 * Game.player.energy / Game.player.maxEnergy, 6);
        Game.drawNumber(g, canvas.digits, Game.player.hp, 110, 3, true);
        Game.drawNumber(g, canvas.digits, Role.chips, 316, 3, false);
        if (Game.timeStopped) {
            g.setColor(0xFFFF00);
            g.drawString("时间停止", 160, 4, Graphics.HCENTER | Graphics.TOP);
        }
        canvas.softKeys[0].draw(g, 7, 238, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * The pending dialog, a line at a time; OK shows the next, and the stage goes on after the
     * last.
     */
    private void drawDialog(Graphics g) {
        if (dialogLines == null) {
            // row[0] is the dialog's key, so only columns 1 and after are copied as lines.
            String[] row = LevelLoader.find(Game.dialogName);
            dialogLines = new String[row.length - 1];
            System.arraycopy(row, 1, dialogLines, 0, dialogLines.length);
            dialogLine = 0;
        }
        g.setColor(0x101010);
        g.fillRect(10, 170, 300, 60);
        g.setColor(0xB2AF6E);
        g.drawRect(10, 170, 299, 59);
        // Each line is wrapped to 284 pixels, and only the first three wrapped lines fit in the
        // box.
        String[] lines = Game.wrapText(dialogLines[dialogLine], 284, GameCanvas.font, false);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length && i < 3; i++) {
            g.drawString(lines[i], 18, 176 + i * (GameCanvas.fontHeight + 2), Graphics.LEFT | Graphics.TOP);
        }
        // OK moves to the next line. Past the last line, the dialog is dropped and
        // Game.dialogPending is cleared, so play takes stage input again on the next frame.
        if (isKeyPressed(GameCanvas.keyOk) && ++dialogLine >= dialogLines.length) {
            dialogLines = null;
            Game.dialogPending = false;
        }
    }

    public final boolean isFlagSet(byte flag) {
        // flag is a bit index into an int, so flags 0 to 31 are usable.
        return (Game.progressFlag & (1 << flag)) != 0;
    }

    /**
     * Runs scripted event n once: it gives its items, queues its dialog, closes the menu and sets
     * flag n. Returns false when the event has run before.
     */
    public final boolean runEvent(byte event) {
        if (isFlagSet(event)) {
            return false;
        }
        // The event row holds the dialog name in column 1 and comma-separated item ids in column
        // 2. Each id adds one item. QuestData.onItemChanged does nothing when lost is false.
        String[] row = LevelLoader.find("e" + event);
        String[] ids = Game.split(row[2], ',');
        for (int i = 0; i < ids.length; i++) {
            Item item = new Item(Integer.parseInt(ids[i]));
            Game.mainScene.bag.addItem(item);
            Game.mainScene.questData.onItemChanged(item.id, 1, false);
        }
        Game.dialogPending = true;
        Game.dialogName = row[1];
        // play sees closed and clears sceneOpen, and on the next frame the queued dialog shows.
        Game.mainScene.closed = true;
        Game.progressFlag |= 1 << event;
        return true;
    }

    /**
     * True when the bag has at least n empty slots.
     */
    public static boolean hasFreeSlots(int n) {
        // Only the first grid counts. For example, capacity 24 with 22 items gives true for n up
        // to 2.
        ItemBag bag = Game.mainScene.bag.slots[0];
        return bag.capacity - bag.itemCount >= n;
    }
}
