/*
 * Drives the game through a level using GameTest's key presses, frame steps and screen pixel
 * reads, and checks both the static game state and what is drawn. Most tests start with toLevel
 * and then steer by keys. Small helpers read MainScene's private mode by reflection, count pixels
 * of one colour, and walk the player to the stage NPC. Game, Role and LevelLoader keep static
 * state, so each test sets any values it relies on, such as stageId or autoHealPercent, before
 * stepping frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends GameTest {
    /** MainScene's private screen mode. */
    static int mode() throws Exception {
        // Field.getByte only accepts a field declared as byte, so this read works only while mode
        // stays a byte.
        java.lang.reflect.Field f = MainScene.class.getDeclaredField("mode");
        f.setAccessible(true);
        return f.getByte(Game.mainScene);
    }

    /** Pixels of the colour in the rectangle. */
    final int count(int x0, int y0, int x1, int y1, int color) {
        int n = 0;
        // The rectangle is half open, from x0 to x1-1 and from y0 to y1-1, so (40,140,80,195)
        // checks 40 by 55 pixels, and an empty range returns 0.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                n += pixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /** Holds Right until the player stands 12 px left of the NPC. */
    final void walkToNpc() {
        canvas.keyPressed(RIGHT);
        // The distance is divided by 4 px a frame: with the NPC at 200 and the player at 100,
        // (200-12-100)/4 gives 22 frames, and truncation can stop up to 3 px short.
        frames((LevelLoader.npc.x - 12 - canvas.levelScreen.playerX) / 4);
        canvas.keyReleased(RIGHT);
    }

    final ItemBag bag() {
        return Game.mainScene.bag.slots[0];
    }

    @Test
    public void newGameStartsStageOneWithGearAndPet() {
        toLevel();
        assertEquals(72, bag().capacity);
        int[] gear = {177, 180, 115, 107, 123};
        for (int i = 0; i < 5; i++) {
            assertEquals(gear[i], Game.mainScene.getItemAt(i).id);
        }
        assertEquals(149, Game.mainScene.pets.slots[0].items[0].id);
        assertEquals(0, Game.petIndex);
        // base 100 + the pet's life 20; shoot 8 + the crossbow's 5 << 3
        assertEquals(120, Game.player.maxHp);
        assertEquals(120, Game.player.hp);
        assertEquals(48, Game.player.shoot);
        assertEquals(1, Game.stageId);
        assertEquals(0, LevelLoader.npc.id);
    }

    @Test
    public void stageShowsPlayerNpcHudAndOpensMenus() throws Exception {
        toLevel();
        assertEquals(20, canvas.levelScreen.state);
        assertFalse(Game.stageUi.loading);
        // The player sheet's colour (see the "player" check in spriteSheets) must show near the
        // start position, with a second colour further right.
        assertTrue(count(40, 140, 80, 195, 0x326EDC) > 0);
        assertTrue(count(200, 150, 240, 192, 0x8C50AA) > 0);
        assertEquals(0xFF3030, pixel(5, 5));
        assertEquals(0x30A0FF, pixel(5, 13));
        press(SOFT_LEFT);
        assertTrue(canvas.levelScreen.sceneOpen);
        assertEquals(0, mode());
        press(SOFT_RIGHT);
        assertFalse(canvas.levelScreen.sceneOpen);
        // Away from the NPC, Fire leaves the scene closed; only after walkToNpc does it open the
        // NPC menu, mode 5, and store Game.npc.
        press(FIRE);
        assertFalse(canvas.levelScreen.sceneOpen);
        walkToNpc();
        press(FIRE);
        assertSame(LevelLoader.npc, Game.npc);
        assertTrue(canvas.levelScreen.sceneOpen);
        assertEquals(5, mode());
        press(SOFT_RIGHT);
        assertFalse(canvas.levelScreen.sceneOpen);
    }

    final int textSum() {
        int sum = 0;
        // Sums raw RGB values over the text band, so it detects that the drawn text changed, not
        // which text is shown.
        for (int y = 176; y < 200; y++) {
            for (int x = 18; x < 300; x++) {
                sum += pixel(x, y);
            }
        }
        return sum;
    }

    @Test
    public void npcTalkShowsTheDialogLineByLine() {
        toLevel();
        walkToNpc();
        press(FIRE);
        // In the NPC menu, Right then Fire starts dialog1 and closes the scene; the next Fire
        // draws a new line and the one after ends the dialog.
        press(RIGHT);
        press(FIRE);
        assertTrue(Game.dialogPending);
        assertEquals("dialog1", Game.dialogName);
        assertFalse(canvas.levelScreen.sceneOpen);
        assertEquals(0x101010, pixel(300, 225));
        int first = textSum();
        press(FIRE);
        assertTrue(Game.dialogPending);
        assertTrue(first != textSum());
        press(FIRE);
        assertFalse(Game.dialogPending);
        press(SOFT_LEFT);
        assertTrue(canvas.levelScreen.sceneOpen);
    }

    @Test
    public void savedGameComesBackThroughContinue() {
        toLevel();
        Game.stageId = 10;
        canvas.levelScreen.setState((byte) 19);
        frames(6);
        Role.chips = 345;
        Role.crystals = 7;
        Game.mainScene.bag.addItem(new Item(129));
        Game.mainScene.pets.slots[1].add(new Item(150));
        QuestData.quests[0].state = 3;
        walkToNpc();
        press(FIRE);
        // Right, Down, Fire in the NPC menu saves (QuestsTest sees the save message from the same
        // keys); the fresh GameCanvas then has to restore everything through Continue at cursor 1.
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        canvas = new GameCanvas(midlet);
        toMainMenu();
        assertEquals(1, canvas.menuScreen.cursor);
        press(FIRE);
        frames(8);
        assertSame(canvas.levelScreen, canvas.currentScreen);
        assertEquals(20, canvas.levelScreen.state);
        assertEquals(10, Game.stageId);
        assertEquals(3, LevelLoader.npc.id);
        assertEquals(345, Role.chips);
        assertEquals(7, Role.crystals);
        assertEquals(129, bag().items[0].id);
        assertEquals(1, bag().itemCount);
        // Gear is rebuilt with its stats, not just its id; the pet stored in pet slot 1 leaves
        // maxHp at 120 because petIndex stays 0.
        assertEquals(180, Game.mainScene.getItemAt(1).id);
        assertEquals(40, Game.mainScene.getItemAt(1).stats.attack);
        assertEquals(150, Game.mainScene.pets.slots[1].items[0].id);
        assertEquals(0, Game.petIndex);
        assertEquals(3, QuestData.quests[0].state);
        assertEquals(120, Game.player.maxHp);
    }

    @Test
    public void pauseInTheLevelWaitsForAKey() {
        toLevel();
        // Frames alone never resume; while paused the HUD pixel at (5,5) turns darker, and its
        // colour returns one frame after Fire.
        canvas.hideNotify();
        assertTrue(Game.paused);
        frames(3);
        assertTrue(Game.paused);
        assertEquals(0x6C2D03, pixel(5, 5));
        press(FIRE);
        assertFalse(Game.paused);
        frames(1);
        assertEquals(0xFF3030, pixel(5, 5));
    }

    @Test
    public void defeatShowsStoryPhaseFourThenMainMenu() {
        toLevel();
        // Zero hp moves to story phase 4 within 2 frames; after 4 more frames, Fire leads to the
        // main menu within a frame.
        Game.player.hp = 0;
        frames(2);
        assertSame(canvas.storyScreen, canvas.currentScreen);
        assertEquals(4, canvas.storyScreen.phase);
        frames(4);
        press(FIRE);
        frames(1);
        assertSame(canvas.menuScreen, canvas.currentScreen);
    }

    @Test
    public void timeStopFromTheBagLastsUntilItEnds() throws Exception {
        toLevel();
        // The menu keys use item 132 from the first bag position; the item leaves the bag and one
        // type 4 effect sets timeStopped.
        Game.mainScene.bag.addItem(new Item(132));
        press(SOFT_LEFT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertNull(bag().items[0]);
        assertEquals(1, Game.player.effects.size());
        assertEquals(4, ((TimedEffect) Game.player.effects.elementAt(0)).type);
        assertTrue(Game.timeStopped);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // The stop outlasts 140 frames, ends by frame 152, and takes its effect out of the list.
        frames(140);
        assertTrue(Game.timeStopped);
        frames(12);
        assertFalse(Game.timeStopped);
        assertEquals(0, Game.player.effects.size());
    }

    @Test
    public void autoHealUsesAHealItemWhenHpFallsBelowThePercent() {
        toLevel();
        // With maxHp 120, hp 70 is about 58% and is left alone, while 50 is about 42%, below 50%,
        // so a heal item adds 50, reaching 100.
        Game.autoHealPercent = 50;
        Game.mainScene.bag.addItem(new Item(131));
        Game.mainScene.bag.addItem(new Item(128));
        Game.mainScene.bag.addItem(new Item(128));
        Game.player.hp = 70;
        frames(1);
        assertEquals(70, Game.player.hp);
        Game.player.hp = 50;
        frames(1);
        assertEquals(100, Game.player.hp);
        // The heal is taken from the 128 stack at index 1, which drops from 2 to 1, while item 131
        // at index 0 is kept.
        assertEquals(1, bag().counts[1]);
        assertEquals(131, bag().items[0].id);
    }

    @Test
    public void spriteSheetsLoadAndAvatarDrawsThem() {
        // Only "pet" is packed; each sheet draws over a black screen so only its own colour counts
        // in the box around (160,200).
        String[] names = {"player", "player2", "pet"};
        int[] colors = {0x326EDC, 0x3CA050, 0xE67828};
        for (int i = 0; i < 3; i++) {
            SpriteSheet sheet = new SpriteSheet(names[i]);
            assertEquals(i == 2, sheet.packed);
            Avatar avatar = new Avatar();
            avatar.load(sheet);
            avatar.setAction(i == 2 ? 2 : 1);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            avatar.draw(g, 160, 200);
            assertTrue(names[i], count(130, 150, 190, 210, colors[i]) > 0);
        }
        // the palette replaces the PNG's own entry 3
        assertEquals(0, count(130, 150, 190, 210, 0xC83232));
    }

    @Test
    public void saveRecordRoundTrip() {
        toLevel();
        Game.unlockAchievement((byte) 3);
        Game.unlockAchievement((byte) 22);
        Game.autoHealPercent = 40;
        Game.autoItemPercent = 20;
        Game.stageId = 5;
        Role.level = 2;
        Game.player.hp = 33;
        // Between save and load, resetLevel and newGame wipe the live state; maxHp comes back
        // recomputed as 140 from level 2, against 120 in a new game.
        GameCanvas.saveGame();
        canvas.resetLevel();
        Game.mainScene.newGame();
        GameCanvas.loadSaveData();
        assertTrue(Game.achievements[3] && Game.achievements[22] && !Game.achievements[4]);
        assertEquals(2, Game.achievedCount);
        assertEquals(40, Game.autoHealPercent);
        assertEquals(20, Game.autoItemPercent);
        assertEquals(5, Game.savedLevel);
        assertEquals(2, Role.level);
        assertEquals(140, Game.player.maxHp);
        assertEquals(33, Game.player.hp);
    }

    @Test
    public void timedEffectEndActions() {
        toLevel();
        Game.mainScene.bag.addItem(new Item(133));
        // Item 133's effect ends within 452 frames, takes hp from 100 to 60 and empties the list.
        bag().useItem(0);
        Game.player.hp = 100;
        frames(452);
        assertEquals(60, Game.player.hp);
        assertEquals(0, Game.player.effects.size());
        Game.player.hp = 20;
        TimedEffect effect = new TimedEffect((byte) 3);
        TimedEffect stop = new TimedEffect((byte) 4);
        // Updated 451 times by hand, with no frames, the type 3 effect reaches state 2; the effect
        // ends leave hp at 1 from 20 and timeStopped false.
        for (int i = 0; i <= 450; i++) {
            effect.update();
            stop.update();
        }
        assertEquals(2, effect.state);
        assertEquals(1, Game.player.hp);
        assertFalse(Game.timeStopped);
    }

    @Test
    public void stageLoadsInOrderBehindTheLoadingScreen() {
        toLevel();
        Game.stageId = 5;
        // Clearing playerSprite makes its reload visible; each frame runs one load step: the NPC
        // while the screen stays black, then the sprite, then one more frame at 19, then 20, then
        // the first stage frame.
        Game.playerSprite = null;
        canvas.levelScreen.setState((byte) 19);
        assertTrue(Game.stageUi.loading);
        frames(1);
        assertEquals(2, LevelLoader.npc.id);
        assertNull(Game.playerSprite);
        assertEquals(0, pixel(5, 5));
        frames(1);
        assertNotNull(Game.playerSprite);
        frames(1);
        assertEquals(19, canvas.levelScreen.state);
        assertTrue(Game.stageUi.loading);
        frames(1);
        assertEquals(20, canvas.levelScreen.state);
        assertFalse(Game.stageUi.loading);
        frames(1);
        assertEquals(0x3A3A5A, pixel(300, 100));
    }
}
