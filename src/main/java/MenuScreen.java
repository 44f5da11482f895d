/*
 * Runs the main menu: paint is called every frame and both draws and reads keys, dispatching on
 * state to the intro-and-menu view (1), the volume view (3) or the two scrolling lists (4 and 5).
 * In state 1, paintIntro steps a phase counter through a tile overlay, or a slide-in and a pause,
 * before reaching phase 3. In phase 3, handleInput moves the cursor, opens the confirm and no-save
 * dialogs and calls onMenuSelect. loadResources(1) must run before painting: it loads the images
 * and text lists kept on the canvas and reads the save that decides the starting cursor.
 * unloadResources(-1) drops the images, and checkStart raises a pause that paint shows as an
 * overlay until a key is pressed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 主菜单界面
 */
public final class MenuScreen extends BaseScreen {

    /**
     * 开发商信息
     */
    public String developerInfo = "开发商：示例工作室\n客服电话：000-00000000"
            + "\n客服邮箱：\nsupport@studio.example";

    // ===================================分支状态变量
    /*
     *   cursor: 主菜单当前选中项
     *       0-开始游戏
     *       1-继续游戏
     *       2-音乐音量
     *       3-文本列表
     *       4-开发商信息
     *       5-退出游戏
     *   subState: 主菜单的子菜单
     *       0-无对话框
     *       1-清空存档确认框
     *       2-无存档提示
     *   selection: 确认框中的选择
     *       0-否
     *       1-是
     */
    public byte cursor = 0;
    public byte subState = 0;
    public byte selection = 0;
    /**
     * Raw save record read in loadResources. When it is null, the cursor starts on the first item,
     * and choosing continue opens the no-save notice instead of loading.
     */
    public byte[] saveData = null;

    // ===================================画面状态变量
    /**
     * 当前绘制阶段
     */
    public byte phase = 0;

    /**
     * Frame counter shared by the intro phases: phase 0 counts down from 12, while phases 1 and 2
     * count up after being reset to 0.
     */
    public int transitionFrames = 12;
    /**
     * Positions of six sliding items, all starting at (240, 320) and overwritten in place by
     * moveToward on each frame of phase 1.
     */
    public int[] slideX = new int[]{240, 240, 240, 240, 240, 240};

    public int[] slideY = new int[]{320, 320, 320,
                                    320, 320, 320};

    public MenuScreen(GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Clears the keys before the switch. The two list screens (4 and 5) also reset the canvas
     * scroll offset.
     */
    public final void setState(byte screenType) {
        state = screenType;
        // Clearing here keeps the key that caused the switch from being read again by the new
        // screen.
        clearInput();
        switch (screenType) {
            case 4:
            case 5:
                canvas.scrollOffset = 0;
                break;
        }
    }

    public final void paint(Graphics g) {
        // While paused, only the prompt is drawn, and the early return keeps the menu from reading
        // keys or advancing its animation.
        if (Game.paused) {
            GameCanvas.drawBackground(g, 0x6C2D03, null);
            g.setColor(0x00FFFFFF);
            Game.drawBorderedString(g, "按任意键继续", 160, 120, Graphics.HCENTER | Graphics.TOP, 0x00FFFFFF, 0x235E8);
            // Any key resumes; the music restarts only if it was left enabled.
            if (canvas.anyKey != 0) {
                Game.paused = false;
                if (Game.musicEnabled) {
                    Game.bgm.play(true);
                }
            }
            return;
        }

        // States without a case, such as 2, draw nothing here.
        switch (state) {
            case 1:
                paintIntro(g);
                break;
            case 3:
                paintVolumeMenu(g);
                break;
            case 4:
            case 5:
                paintListMenu(g);
                break;
        }
    }

    public final void loadResources(byte flag) {
        switch (flag) {
            case 1:
                Game.bgm = new BgmPlayer("/res/backmenu.mid");
                canvas.menuBackground = Game.loadBackground("mainmenu.png", 30);
                canvas.menuWords = Game.loadImage("mainmenuword.png");
                canvas.menuArrow = Game.loadImage("mainmenuarrow.png");
                Game.loadImage("menuplayer.png");
                Game.loadImage("menuplayers.png");
                Game.loadImage("menuplayer1.png");
                Game.loadImage("menuplayer1s.png");
                Game.hud.yesWord = Game.loadImage("wordshi.png");
                Game.hud.noWord = Game.loadImage("wordfou.png");
                Game.hud.selector = Game.loadImage("pselect.png");
                saveData = Game.readRecord(true, null, "save"); // 存档
                // The cursor starts on continue when a save exists and on start otherwise, with
                // any dialog closed and the selection reset to no.
                cursor = saveData == null ? (byte) 0 : (byte) 1;
                subState = 0;
                selection = 0;
                MenuBuilder builder = new MenuBuilder();
                // Both lists are built only when missing, so loading the menu again keeps the ones
                // already on the canvas.
                if (canvas.menuEntries == null)
                    canvas.menuEntries = builder.build(Game.getText(17), 131);
                if (canvas.developerLines == null)
                    canvas.developerLines = Game.wrapText(developerInfo, 131, canvas.font, true);
                break;
        }
    }

    public final void unloadResources(byte flag) {
        switch (flag) {
            // Only flag -1 clears the menu images; the garbage collection request runs for every
            // flag.
            case -1:
                canvas.menuBackground = null;
                canvas.menuWords = null;
                canvas.menuArrow = null;
                break;
        }
        System.gc();
    }

    public final void checkStart() {
        // Pauses only while this screen is showing; paint then shows the resume prompt until a key
        // is pressed.
        if (canvas.currentScreen == canvas.menuScreen) {
            Game.paused = true;
            Game.bgm.stop();
        }
    }

    private void paintSaveDialog(Graphics g) {
        // Label strips are stacked 15 pixels apart in menuWords, so the current item's label
        // starts at row 15 * cursor; for example, cursor 4 starts at 60.
        canvas.menuWords.drawRegion(g, 130, 210, 0, 15 * cursor, 61, 15, 0);
        // Folds frame % 7 into 0, 1, 2, 3, 2, 1, 0, so both arrows move in and out by up to 3
        // pixels.
        int offsetx = Game.frame % 7;
        if (offsetx > 3) {
            offsetx = 6 - offsetx;
        }
        canvas.menuArrow.drawRegion(g, 115 + offsetx - 10, 210, 0, 0, 10, 16, Sprite.TRANS_MIRROR);
        canvas.menuArrow.draw(g, 205 - offsetx, 210, Graphics.LEFT | Graphics.TOP);
        if (subState == 1) {
            g.setColor(0x00CECCCC);
            g.fillRect(101, 93, 118, 54);
            g.setColor(0x00242024);
            g.fillRect(104, 94, 112, 52);
            g.setColor(0x00FFFFFF);
            g.drawString("清空存档？", 160, 95, Graphics.HCENTER | Graphics.TOP);

            // Selection 0 shifts the selector 75 pixels, from the left word at 123 to the right
            // word at 198; selection 1 leaves it on the left.
            int offsetx1 = 0;
            if (selection == 0)
                offsetx1 = 75;
            Game.hud.yesWord.draw(g, 123, 130, Graphics.HCENTER | Graphics.VCENTER);
            Game.hud.noWord.draw(g, 198, 130, Graphics.HCENTER | Graphics.VCENTER);

            // Alternates between two 23-pixel-tall selector frames, switching every three game
            // frames.
            int frame = (Game.frame / 3) % 2;
            Game.hud.selector.drawRegion(g, 123 + offsetx1 - 12, 119, 0, 23 * frame, 24, 23, 0);
        } else if (subState == 2) {
            g.setColor(0x00CECCCC);
            g.fillRect(101, 93, 118, 54);
            g.setColor(0x00242024);
            g.fillRect(104, 94, 112, 52);
            g.setColor(0x00FFFFFF);
            g.drawString("无存档", 160, 105, Graphics.HCENTER | Graphics.TOP);
        }
    }
//-------------------------------------------------------------------------------------------------

    private void paintListMenu(Graphics g) {
        canvas.menuBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
        Game.hud.drawFrame(g);
        MenuEntry[] menu = null;
        int index = 3;
        String[] developer = null;
        // State 5 shows the developer lines under title strip 4; state 4 shows the menu entries
        // under strip 3.
        if (state == 5) {
            developer = canvas.developerLines;
            index = 4;
        } else {
            menu = canvas.menuEntries;
        }
        canvas.menuWords.drawRegion(g, 80, 24, 0, 15 * index, 61, 15, 0);
        int offset = 95;
        if (state == 5) {
            canvas.drawScrollText(g, developer, offset, 45, 0x000000AB, 0x00FFFFFF);
        } else {
            canvas.drawMenuEntries(g, menu, offset, 45, 0x000000AB, 0x00FFFFFF);
        }
        Image.resetClip(g, 0, 0, 320, 240);
        canvas.softKeys[1].draw(g, 314, 238, Graphics.RIGHT | Graphics.BOTTOM);
        // Back is checked after drawing, so the list is still shown this frame and state 1 takes
        // over on the next.
        if (isKeyPressed(GameCanvas.keyBack))
            setState((byte) 1);
    }
//-------------------------------------------------------------------------------------------------

    private void paintVolumeMenu(Graphics g) {
        canvas.menuBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
        Game.hud.drawFrame(g);
        canvas.softKeys[1].draw(g, 314, 238, Graphics.RIGHT | Graphics.BOTTOM);
        // Back returns before the volume keys or clearInput run, since setState already clears
        // input.
        if (isKeyPressed(GameCanvas.keyBack)) {
            setState((byte) 1);
            return;
        }
        if (isKeyPressed(GameCanvas.keyLeft)) {
            // Left lowers the volume one step and sets the player to ten times the step; for
            // example, 3 becomes 2 and gives 20. At 0, a further press stops the music and marks
            // it disabled.
            if (Game.volume > 0) {
                Game.volume--;
                Game.bgm.setVolume(Game.volume * 10);
            } else if (Game.volume == 0) {
                Game.bgm.stop();
                Game.musicEnabled = false;
            }
        } else if (isKeyPressed(GameCanvas.keyRight)) {
            // Right raises the volume up to maxVolume. Any volume above zero with music off
            // restarts looping play, so Right at 0 goes to 1 and turns the music back on.
            if (Game.volume < Game.maxVolume) {
                Game.volume++;
                Game.bgm.setVolume(Game.volume * 10);
            }
            if (Game.volume > 0 && !Game.musicEnabled) {
                Game.bgm.play(true);
                Game.musicEnabled = true;
            }
        }
        // Clearing after the checks means each press is acted on in a single frame.
        clearInput();
        g.setColor(0x00FFFFFF);
        g.drawString("音量设置", 120, 100, Graphics.LEFT | Graphics.BOTTOM);

        Game.drawVolume(g, Game.volume, 122, 120);
    }
//-------------------------------------------------------------------------------------------------

    private void onMenuSelect() {
        // Start is reached only through the confirm dialog in handleInput, and continue only when
        // a save is present; the other items switch this screen's state or exit.
        switch (cursor) {
            case 0: //开始游戏
                canvas.resetLevel();
                canvas.scrollOffset = 0;
                Game.checkpoint = 0;
                Game.progressFlag = 0;
                canvas.changeScreen(canvas.storyScreen, (byte) 2, (byte) -1);
                break;
            case 1: //继续游戏
                // Checked again, so a null save never reaches the save loading calls.
                if (saveData != null) {
                    canvas.resetLevel();
                    GameCanvas.loadSaveData();
                    LevelLoader.load(Game.savedLevel);
                    Game.checkpoint = 99;
                    Game.hud.stats.set(147, 1000);
                    Game.hud.stats.set(148, 1000);
                    clearInput();
                    canvas.changeScreen(canvas.levelScreen, (byte) 19, (byte) -1);
                }
                break;
            case 2: //音乐音量
                setState((byte) 3);
                break;
            case 3: //文本列表
                setState((byte) 4);
                break;
            case 4: //开发商信息
                setState((byte) 5);
                break;
            case 5: //退出游戏
                // The canvas is shut down before the MIDlet exits.
                canvas.shutdown();
                canvas.midlet.exit();
                break;
        }
    }
//-------------------------------------------------------------------------------------------------

    private boolean handleInput() {
        // With no key state, the method returns before clearInput.
        if (canvas.keyState == 0)
            return false;

        // Only phase 3 reacts to keys; during the intro phases, keys fall through to clearInput
        // and are dropped.
        switch (phase) {
            case 3:
                switch (subState) {
                    case 0:
                        if (isKeyPressed(GameCanvas.keyOk)) {
                            // Start opens the clear-save confirmation first, and continue without
                            // a save opens the notice; every other item acts at once.
                            if (cursor == 0) {
                                subState = 1;
                            } else if (cursor == 1) {
                                if (saveData == null)
                                    subState = 2;
                                else
                                    onMenuSelect();
                            } else {
                                onMenuSelect();
                            }
                        } else if (isKeyPressed(GameCanvas.keyLeft)) {
                            // cursor is a byte: stepping below 0 wraps to the last label, so with
                            // six labels Left on 0 gives 5, and Right on 5 gives 0.
                            cursor--;
                            if (cursor < 0)
                                cursor = (byte) (Game.menuLabels[0].length - 1);
                        } else if (isKeyPressed(GameCanvas.keyRight)) {
                            cursor++;
                            if (cursor > Game.menuLabels[0].length - 1) {
                                cursor = 0;
                            }
                        }
                        break;
                    case 1:
                        // Left picks the yes word drawn on the left (1), and Right picks the no
                        // word (0). Ok on yes starts a new game through onMenuSelect with cursor
                        // 0; Ok on no, or Back, closes the dialog.
                        if (isKeyPressed(GameCanvas.keyLeft)) {
                            selection = 1;
                        } else if (isKeyPressed(GameCanvas.keyRight)) {
                            selection = 0;
                        } else if (isKeyPressed(GameCanvas.keyOk)) {
                            if (selection == 0) {
                                subState = 0;
                            } else {
                                onMenuSelect();
                            }
                        } else if (isKeyPressed(GameCanvas.keyBack)) {
                            selection = 0;
                            subState = 0;
                        }
                        break;
                    case 2:
                        // Any key dismisses the no-save notice.
                        if (canvas.keyState != 0) {
                            subState = 0;
                        }
                        break;
                }
                break;
        }
        clearInput();
        return false;
    }

    /**
     * Runs one frame of the intro phase machine: phase 0 leads straight to phase 3, while phases 1
     * and 2 lead there through the slide-in and a pause.
     */
    private void paintIntro(Graphics g) {
        if (handleInput()) return;
        switch (phase) {
            case 0:
                canvas.menuBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                // Draws the overlay tile over a 6 by 5 grid of 60 by 80 cells, repeated
                // transitionFrames / 2 times. The number of passes falls from 6 to 0 as the
                // counter runs from 12 down to 1.
                for (int i = 0; i < (transitionFrames >> 1); i++)
                    for (int j = 0; j < 6; j++)
                        for (int k = 0; k < 5; k++)
                            canvas.transitionTile.draw(g, j * 60, k * 80, Graphics.LEFT | Graphics.TOP);
                transitionFrames--;
                if (transitionFrames == 0) {
                    // Reset to 12 before moving on, so entering phase 0 again replays the whole
                    // overlay.
                    transitionFrames = 12;
                    phase = 3;
                }
                break;
            case 1:
                canvas.menuBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);

                boolean transitionComplete = true;
                for (int i = 0; i < slideX.length; i++) {
                    // Speed grows with the counter and with the item index; for example, at
                    // counter 4 item 0 moves at 2 and item 5 at 12, so later items close in
                    // faster.
                    int[] data = moveToward(240 - 211, 320 - 234, slideX[i], slideY[i], (transitionFrames >> 1) + (i << 1));
                    slideX[i] = data[0];
                    slideY[i] = data[1];
                    // Only item 0's arrival ends the phase; moveToward counts an axis as arrived
                    // when its step is zero or would pass the target.
                    if (i == 0) {
                        if (data[2] == 0)
                            transitionComplete = false;
                    }
                }
                transitionFrames++;
                if (transitionComplete) {
                    transitionFrames = 0;
                    phase = 2;
                }
                break;
            case 2:
                canvas.menuBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                transitionFrames++;
                // Holds the plain background for 21 frames, as the counter rises from 0 until it
                // passes 20.
                if (transitionFrames > 20) {
                    transitionFrames = 0;
                    phase = 3;
                }
                break;
            case 3:
                canvas.menuBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintSaveDialog(g);
                break;
        }
    }

    //-------------------------------------------------------------------------------------------------
    private static int[] moveToward(int targetX, int targetY, int x, int y, int speed) {
        // Moves (x, y) one step of the given speed toward the target. Returns {x, y, arrived},
        // where arrived is 1 only when both axes have reached the target.
        boolean arrivedX = false;
        boolean arrivedY = false;
        int left = Game.toFixed(targetX);
        int top = Game.toFixed(targetY);
        int fixedX = Game.toFixed(x);
        int fixedY = Game.toFixed(y);
        speed = Game.toFixed(speed);
        // The differences are shifted down by 3 before squaring to keep the sum of squares small.
        // The ratio dx / length is unchanged, so each component is the speed scaled by that axis's
        // share of the direction.
        int dx = (left - fixedX) >> 3;
        int dy = (top - fixedY) >> 3;
        int distance = dx * dx + dy * dy;
        short stepX = 0;
        short stepY = 0;
        // From (240, 320) to (29, 86), the pixel gaps are -211 and -234, with a length of about
        // 315. The steps are then about -0.67 and -0.74 times the speed, truncated toward zero by
        // the integer division.
        int length = Game.sqrt(distance);
        // A zero length leaves both steps at 0, so both axes report arrival.
        if (length != 0) {
            stepX = (short) (speed * dx / length);
            stepY = (short) (speed * dy / length);
        }
        // 未越过目标时前进一步，否则停在目标点并标记到达
        if ((stepX < 0 && fixedX + stepX >= left) || (stepX > 0 && fixedX + stepX <= left)) {
            fixedX += stepX;
            left = fixedX;
        } else {
            arrivedX = true;
        }
        if ((stepY < 0 && fixedY + stepY >= top) || (stepY > 0 && fixedY + stepY <= top)) {
            fixedY += stepY;
            top = fixedY;
        } else {
            arrivedY = true;
        }
        int[] data = new int[]{left >> 7, top >> 7, 0};
        if (arrivedX && arrivedY) {
            data[2] = 1;
        }
        return data;
    }
}
