/*
 * Drives the front end through GameTest's press and frames helpers, then reads screen, phase,
 * cursor, subState, scroll and sound fields straight off the canvas and Game. It covers the logos
 * and music prompt, the main menu's fade-in and cursor wrap, the new game confirm and story
 * scroll, the continue notice, the volume screen, the two text screens and the pause after an
 * interruption. Each test starts from a fresh canvas, so only the order of presses and frames sets
 * the state each assertion reads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest extends GameTest {
    @Test
    public void startUpSkipsLogosAndAsksForMusic() {
        assertSame(canvas.storyScreen, canvas.currentScreen);
        // Waiting exactly logoFrameDelay frames, with no key, moves the logo index from 0 to 1.
        frames(Game.logoFrameDelay);
        assertEquals("a logo stays logoFrameDelay frames", 1, Game.logoIndex);
        // FIRE skips the logos to phase 1, the music prompt; there SOFT_LEFT turns music on and
        // SOFT_RIGHT turns it off.
        press(FIRE);
        assertEquals(1, canvas.storyScreen.phase);
        press(SOFT_LEFT);
        assertSame(canvas.menuScreen, canvas.currentScreen);
        assertTrue(Game.musicEnabled);
    }

    @Test
    public void titleBackTurnsMusicOff() {
        press(FIRE);
        press(FIRE);
        press(SOFT_RIGHT);
        assertSame(canvas.menuScreen, canvas.currentScreen);
        assertFalse(Game.musicEnabled);
        // Declining also sets volume to 0, though the setup left it at 5.
        assertEquals(0, Game.volume);
    }

    @Test
    public void mainMenuFadesInAndCyclesSixItems() {
        press(FIRE);
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(0, canvas.menuScreen.phase);
        // The pixel is sampled while the transition tiles still cover it; after twelve frames
        // phase is 3 and the colour there must have changed.
        int covered = pixel(10, 100);
        frames(12);
        assertEquals(3, canvas.menuScreen.phase);
        assertTrue("the transition tiles are gone", covered != pixel(10, 100));
        // The cursor wraps both ways over six items: LEFT from 0 gives 5, and two RIGHTs from 5
        // give 1.
        press(LEFT);
        assertEquals(5, canvas.menuScreen.cursor);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, canvas.menuScreen.cursor);
    }

    @Test
    public void newGameConfirmsThenPlaysTheStory() {
        toMainMenu();
        press(FIRE);
        assertEquals(1, canvas.menuScreen.subState);
        // subState 1 is the confirm box; both back and the right-hand choice return to 0, and only
        // LEFT then FIRE starts the story in phase 2.
        press(SOFT_RIGHT);
        assertEquals("back cancels", 0, canvas.menuScreen.subState);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals("no cancels", 0, canvas.menuScreen.subState);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertSame(canvas.storyScreen, canvas.currentScreen);
        assertEquals(2, canvas.storyScreen.phase);
        // One plain frame lowers introOffset by 1; with FIRE pressed and not released, one frame
        // lowers it by 6.
        int offset = Game.introOffset;
        frames(1);
        assertEquals(offset - 1, Game.introOffset);
        canvas.keyPressed(FIRE);
        frames(1);
        assertEquals("OK held speeds it", offset - 6, Game.introOffset);
        // The loop stops at 400 frames so a stuck story fails the asserts instead of hanging; FIRE
        // stays held until the story screen is left.
        for (int i = 0; i < 400 && canvas.currentScreen == canvas.storyScreen; i++) {
            frames(1);
        }
        canvas.keyReleased(FIRE);
        // Index 2 means the third picture was reached; one more frame hands over to the level
        // screen.
        assertEquals("all three pictures shown", 2, Game.storyImageIndex);
        frames(1);
        assertSame(canvas.levelScreen, canvas.currentScreen);
    }

    @Test
    public void storyBackSkipsToTheLevel() {
        toMainMenu();
        press(FIRE);
        press(LEFT);
        press(FIRE);
        press(SOFT_RIGHT);
        assertSame(canvas.levelScreen, canvas.currentScreen);
    }

    @Test
    public void continueWithoutSaveShowsNotice() {
        toMainMenu();
        // RIGHT moves to the second item; the setup deleted the save store, so FIRE opens notice
        // subState 2, which LEFT closes without leaving the menu.
        press(RIGHT);
        press(FIRE);
        assertEquals(2, canvas.menuScreen.subState);
        press(LEFT);
        assertEquals(0, canvas.menuScreen.subState);
        assertSame(canvas.menuScreen, canvas.currentScreen);
    }

    @Test
    public void volumeTurnsMusicOffAtZeroAndOnAgain() {
        toMainMenu();
        // Starting at 1 shows that the first LEFT reaches 0 with music still on, the second LEFT
        // turns it off, and RIGHT from 0 turns it on again.
        Game.volume = 1;
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(3, canvas.menuScreen.state);
        press(LEFT);
        assertEquals(0, Game.volume);
        assertTrue(Game.musicEnabled);
        press(LEFT);
        assertFalse(Game.musicEnabled);
        press(RIGHT);
        assertEquals(1, Game.volume);
        assertTrue(Game.musicEnabled);
        // Twelve presses from 1 are meant to run past maxVolume, so the assert checks that volume
        // stops there.
        for (int i = 0; i < 12; i++) {
            press(RIGHT);
        }
        assertEquals(Game.maxVolume, Game.volume);
        press(SOFT_RIGHT);
        assertEquals(1, canvas.menuScreen.state);
    }

    @Test
    public void textListScrollsAndDeveloperInfoShows() {
        toMainMenu();
        // Setting the cursor skips key presses; state 4 is a list where each DOWN or UP moves
        // scrollOffset by one.
        canvas.menuScreen.cursor = 3;
        press(FIRE);
        assertEquals(4, canvas.menuScreen.state);
        press(DOWN);
        press(DOWN);
        assertEquals(2, canvas.scrollOffset);
        press(UP);
        assertEquals(1, canvas.scrollOffset);
        press(SOFT_RIGHT);
        assertEquals(1, canvas.menuScreen.state);
        press(RIGHT);
        press(FIRE);
        assertEquals(5, canvas.menuScreen.state);
        // Opening state 5 resets scrollOffset to 0, though the previous list left it at 1.
        assertEquals("the list screen starts at the top", 0, canvas.scrollOffset);
        press(SOFT_RIGHT);
        assertEquals(1, canvas.menuScreen.state);
    }

    @Test
    public void interruptionWaitsForAKey() {
        toMainMenu();
        // checkStart sets paused; frames alone keep it set, and any key clears it.
        canvas.currentScreen.checkStart();
        assertTrue(Game.paused);
        frames(3);
        assertTrue(Game.paused);
        press(LEFT);
        assertFalse(Game.paused);
    }

    @Test
    public void interruptionOnTheTitleArmsThePrompt() {
        press(FIRE);
        press(FIRE);
        // Running transitionTotal frames first finishes the title transition; the pause is checked
        // one frame after checkStart.
        frames(canvas.transitionTotal);
        canvas.currentScreen.checkStart();
        frames(1);
        assertTrue(Game.paused);
        press(FIRE);
        assertFalse(Game.paused);
    }
}
