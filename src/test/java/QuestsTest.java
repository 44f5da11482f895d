/*
 * Checks quests, achievements, stage select and the ending by pressing keys on the level and
 * MainScene menus, reading private MainScene fields by reflection. shown paints one frame through
 * a Graphics subclass that logs each drawString into the shared drawn buffer, so tests can check
 * which strings appear and in what order. openNpc reloads only when the stage differs from
 * Game.stageId, so staying on one stage walks on from where the player already is. Quest states
 * are set straight on QuestData's static table before the menus are driven.
 */
import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Quests, achievements, stage select and the ending, driven through the level and the menus.
 */
public class QuestsTest extends GameTest {
    /**
     * Shared with the recording Graphics in shown and cleared at each call, so it holds only the
     * last frame's strings.
     */
    final StringBuffer drawn = new StringBuffer();

    /**
     * Paints one frame and returns the strings drawn in it, each followed by '|'.
     */
    final String shown() {
        J2SEMutableImage img = (J2SEMutableImage) screen;
        Graphics2D g2 = (Graphics2D) img.getImage().getGraphics();
        g2.setClip(0, 0, 320, 240);
        Graphics rec = new J2SEDisplayGraphics(g2, img) {
            public void drawString(String s, int x, int y, int anchor) {
                // The '|' after each string lets a test match neighbours, such as a quest name
                // followed by its status.
                drawn.append(s).append('|');
                super.drawString(s, x, y, anchor);
            }
        };
        drawn.setLength(0);
        canvas.paint(rec);
        return drawn.toString();
    }

    static Object scene(String name) throws Exception {
        Field f = MainScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Game.mainScene);
    }

    static int mode() throws Exception {
        // The value is unboxed from Byte, so the mode field has to stay a byte.
        return ((Byte) scene("mode")).intValue();
    }

    /**
     * The message popup's text, or null when no message is up.
     */
    static String message() throws Exception {
        return ((Byte) scene("popup")).intValue() == 5 ? (String) scene("messageText") : null;
    }

    static QuestData.Quest q(int i) {
        return QuestData.quests[i];
    }

    static Inventory bag() {
        return Game.mainScene.bag;
    }

    /**
     * Loads the stage unless it is the current one, walks to its NPC and opens the NPC menu.
     */
    final void openNpc(int stage) {
        if (stage != Game.stageId) {
            Game.stageId = (byte) stage;
            canvas.levelScreen.setState((byte) 19);
            frames(6);
        }
        canvas.keyPressed(RIGHT);
        // Stops 2 frames short at 4 px a frame: with the NPC at 200 and the player at 100, 100/4 -
        // 2 = 23 frames, about 8 px left of it.
        frames((LevelLoader.npc.x - canvas.levelScreen.playerX) / 4 - 2);
        canvas.keyReleased(RIGHT);
        press(FIRE);
    }

    @Test
    public void npcQuestsListDetailAcceptAndHandIn() throws Exception {
        toLevel();
        openNpc(1);
        assertEquals(5, mode());
        // Fire goes from the NPC menu (5) to the quest list (3), then to the detail (6); the third
        // Fire accepts, setting state 3 and starting dialog1.
        press(FIRE);
        assertEquals(3, mode());
        assertTrue(shown().contains("初次委托|"));
        press(FIRE);
        assertEquals(6, mode());
        assertTrue(shown().contains("领取|"));
        press(FIRE);
        assertEquals(3, q(0).state);
        assertTrue(Game.dialogPending);
        assertEquals("dialog1", Game.dialogName);
        press(FIRE);
        press(FIRE);
        assertFalse(Game.dialogPending);
        // Handing in at stage 20 leaves 1 of the 3 items, so it takes 2; it also adds item 136,
        // 100 chips and achievement 14, and moves quest 1 to state 2.
        bag().addItems(new Item(128), 3);
        int chips = Role.chips;
        openNpc(20);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertTrue(shown().contains("完成|"));
        press(FIRE);
        assertEquals(4, q(0).state);
        assertEquals(1, bag().countItem(128));
        assertEquals(1, bag().countItem(136));
        assertEquals(chips + 100, Role.chips);
        assertTrue(Game.achievements[14]);
        assertEquals(2, q(1).state);
    }

    @Test
    public void questTabMarksDetailAndAbandon() throws Exception {
        toLevel();
        q(0).state = 3;
        q(1).state = 3;
        bag().addItem(new Item(140));
        bag().addItems(new Item(128), 2);
        press(SOFT_LEFT);
        press(LEFT);
        press(LEFT);
        assertTrue(shown().contains("初次委托|完成|锻造材料|"));
        // Discarding item 140, the first one added, marks quest 1 failed; abandoning it from mode
        // 7 returns it to state 2, clears failed and resets questIndex.
        bag().slots[0].discardAt(0);
        assertTrue(shown().contains("锻造材料|失败|"));
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(7, mode());
        assertTrue(shown().contains("锻造材料"));
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals(2, q(1).state);
        assertFalse(q(1).failed);
        assertEquals(0, mode());
        assertEquals(1, QuestData.getCount(1));
        assertEquals(0, ((Byte) scene("questIndex")).intValue());
    }

    @Test
    public void achievementsTabBarDetailAndCount() throws Exception {
        toLevel();
        for (int i = 1; i <= 12; i++) {
            Game.unlockAchievement((byte) i);
        }
        // A repeat unlock leaves achievedCount at 12.
        Game.unlockAchievement((byte) 1);
        assertEquals(12, Game.achievedCount);
        press(SOFT_LEFT);
        press(LEFT);
        // The list starts at achievement 0, still locked, then 1, unlocked, each followed by its
        // status string.
        assertTrue(shown().contains("初出茅庐|未成|小有积蓄|达成|"));
        // 137 * 12 / 24 = 68 pixels of bar from x 91
        assertEquals(0x3CAA46, pixel(158, 70));
        assertEquals(0x969696, pixel(159, 70));
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(8, mode());
        // Soft Right leaves the detail (mode 8) for mode 0 with the achievements tab, index 4,
        // still chosen.
        assertTrue(shown().contains(Game.achievementTexts[1][1].substring(0, 4)));
        press(SOFT_RIGHT);
        assertEquals(0, mode());
        assertEquals(4, ((Byte) scene("tabIndex")).intValue());
    }

    @Test
    public void stageSelectGatesRunsEventOnceThenLoads() throws Exception {
        toLevel();
        openNpc(1);
        press(DOWN);
        press(FIRE);
        assertEquals(9, mode());
        // The entry refuses while quest 0 is not taken; the 8 frames let the message close before
        // the next key.
        press(FIRE);
        assertEquals("需任务开启", message());
        frames(8);
        press(LEFT);
        // With quest 0 at 3, the same entry runs its event: flag 0 is set, 7 items are added,
        // dialog0 starts and the stage stays 1; the keys that follow load stage 20 via state 19.
        q(0).state = 3;
        press(FIRE);
        assertTrue(canvas.levelScreen.isFlagSet((byte) 0));
        assertEquals(7, bag().countItem(128) + bag().countItem(131) + bag().countItem(136)
                + bag().countItem(140) + bag().countItem(100) + bag().countItem(102));
        assertEquals("dialog0", Game.dialogName);
        assertEquals(1, Game.stageId);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(19, canvas.levelScreen.state);
        frames(4);
        assertEquals(20, canvas.levelScreen.state);
        assertEquals(20, Game.stageId);
        assertEquals(1, LevelLoader.npc.id);
    }

    @Test
    public void endingScrollAfterTheLastQuestThenTheLevel() throws Exception {
        toLevel();
        for (int text = 37; text <= 38; text++) {
            q(10).state = 3;
            // Quest 11 decides the text: 37 while it is at 3, 38 at 4; either way quest 10's
            // hand-in consumes item 162 and shows phase 7.
            q(11).state = (byte) (text == 37 ? 3 : 4);
            bag().addItem(new Item(162));
            openNpc(10);
            press(RIGHT);
            press(FIRE);
            press(FIRE);
            press(FIRE);
            assertSame(canvas.storyScreen, canvas.currentScreen);
            assertEquals(7, canvas.storyScreen.phase);
            assertArrayEquals(Game.wrapText(Game.getText(text), 240, GameCanvas.font, true), canvas.storyScreen.lines);
            assertEquals(4, q(10).state);
            assertEquals(0, bag().countItem(162));
            if (text == 37) {
                // Only the text 37 round leaves by Soft Right, reloading the level, which then
                // plays dialog5.
                press(SOFT_RIGHT);
                assertEquals(19, canvas.levelScreen.state);
                frames(4);
                assertEquals("dialog5", Game.dialogName);
                press(FIRE);
                assertFalse(Game.dialogPending);
            }
        }
        // Holding Fire moves the text 38 ending on until the level screen returns, capped at 200
        // frames; the stage then reloads on 10.
        canvas.keyPressed(FIRE);
        for (int i = 0; i < 200 && canvas.currentScreen != canvas.levelScreen; i++) {
            frames(1);
        }
        canvas.keyReleased(FIRE);
        assertEquals(19, canvas.levelScreen.state);
        frames(4);
        assertEquals(20, canvas.levelScreen.state);
        assertEquals(10, Game.stageId);
    }

    @Test
    public void statusFollowsTheBagAndLosses() {
        toLevel();
        q(1).state = 3;
        // Quest 1 needs item 136 and two of 140: one 140 gives 0, two give 1 and "2/2"; losing
        // item 128 changes nothing.
        assertEquals(0, QuestData.getStatus(0, 1));
        bag().addItem(new Item(128));
        bag().addItem(new Item(136));
        bag().addItem(new Item(140));
        assertEquals(0, QuestData.getStatus(0, 1));
        bag().addItem(new Item(140));
        assertEquals(1, QuestData.getStatus(0, 1));
        assertEquals("一级改良石 2/2", QuestData.getObjectives(0, 1)[1]);
        bag().slots[0].discardAt(0);
        assertEquals(1, QuestData.getStatus(0, 1));
        bag().slots[0].removeAt(2, 1);
        // The removal is reported to onItemChanged by the test itself; one 140 gone drops the
        // status to 0, and discarding 136 makes it -1.
        Game.mainScene.questData.onItemChanged(140, -1, false);
        assertEquals(0, QuestData.getStatus(0, 1));
        bag().slots[0].discardAt(1);
        assertEquals(-1, QuestData.getStatus(0, 1));
        q(1).state = 2;
        assertEquals(0, QuestData.getCount(1));
    }

    @Test
    public void acceptNeedsTheQuestBeforeHandedIn() throws Exception {
        toLevel();
        q(3).state = 2;
        openNpc(10);
        press(RIGHT);
        press(FIRE);
        // Quest 3 and quest 11 are listed, and canTake(1) is false for quest 11. Accepting quest 3
        // keeps it at 2 with the detail open until quest 2 is at 4.
        assertEquals(2, QuestData.getCount(0));
        assertEquals(3, QuestData.getQuestIndex(0, 0));
        assertEquals(11, QuestData.getQuestIndex(1, 0));
        assertFalse(QuestData.canTake(1));
        press(FIRE);
        press(FIRE);
        assertEquals(2, q(3).state);
        assertEquals(6, mode());
        q(2).state = 4;
        press(FIRE);
        assertEquals(3, q(3).state);
    }

    @Test
    public void handInNeedsBagRoom() throws Exception {
        toLevel();
        q(0).state = 3;
        // Every slot is full, and taking 2 from a stack of 99 frees none, so the hand-in is
        // refused and nothing is taken.
        for (int i = 0; i < 72; i++) {
            bag().slots[0].putAt(i, new Item(128), 99);
        }
        openNpc(20);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("背包空间不足", message());
        assertEquals(3, q(0).state);
        assertEquals(72 * 99, bag().countItem(128));
        press(SOFT_RIGHT);
        // One empty slot lets the repeated Fire finish the hand-in.
        bag().slots[0].clearAt(71);
        press(FIRE);
        press(FIRE);
        assertEquals(4, q(0).state);
        assertEquals(1, bag().countItem(136));
    }

    @Test
    public void stageEntryFiveNeedsAchievementAndPageSixUsesItsRows() throws Exception {
        toLevel();
        q(0).state = 3;
        // 66 single items leave too little room for the event's items, so entry is refused and
        // flag 0 stays clear.
        for (int i = 0; i < 66; i++) {
            bag().slots[0].putAt(i, new Item(177), 1);
        }
        openNpc(1);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("背包空间不足", message());
        assertFalse(canvas.levelScreen.isFlagSet((byte) 0));
        frames(8);
        press(LEFT);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        // This entry needs achievement 22; once it is unlocked, the same Fire loads stage 59.
        assertEquals("进入需完成-细察入微-的成就", message());
        frames(8);
        press(LEFT);
        Game.unlockAchievement((byte) 22);
        press(FIRE);
        frames(4);
        assertEquals(59, Game.stageId);
        q(0).state = 4;
        // Stage 59 is already current, so there is no reload; its entry needs quest 8 at 4 and
        // then loads stage 16.
        openNpc(59);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("需任务开启", message());
        frames(8);
        press(LEFT);
        q(8).state = 4;
        press(FIRE);
        frames(4);
        assertEquals(16, Game.stageId);
        assertEquals(20, canvas.levelScreen.state);
    }

    @Test
    public void questStateSurvivesSaveAndContinue() throws Exception {
        toLevel();
        q(0).state = 4;
        q(1).state = 3;
        q(1).failed = true;
        // A fresh GameCanvas puts quest 0 back at 2; Continue restores 4 and the failed flag, read
        // back as status -1.
        openNpc(1);
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals("保存完毕", message());
        canvas = new GameCanvas(midlet);
        assertEquals(2, q(0).state);
        toMainMenu();
        press(FIRE);
        frames(6);
        assertEquals(20, canvas.levelScreen.state);
        assertEquals(4, q(0).state);
        assertEquals(-1, QuestData.getStatus(0, 1));
        // A hand-built record passed to load overwrites the states that Continue restored.
        Game.mainScene.questData.load(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 1, 3, 0})));
        assertEquals(3, q(0).state);
        assertEquals(0, q(1).state);
        assertEquals(1, q(11).state);
    }
}
