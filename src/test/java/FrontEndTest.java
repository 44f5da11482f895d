import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest extends GameTest {
    @Test
    public void startUpShowsLogosTitleThenMenu() {
        assertSame(canvas.storyScreen, canvas.currentScreen);
        assertEquals(0, Game.logoIndex);
        press(FIRE);
        assertEquals(1, Game.logoIndex);
        press(FIRE);
        assertEquals(1, canvas.storyScreen.phase);
        press(SOFT_LEFT);
        assertSame(canvas.menuScreen, canvas.currentScreen);
        assertTrue(Game.musicEnabled);
    }

    @Test
    public void newGameReachesTheLevel() {
        toLevel();
        assertSame(canvas.levelScreen, canvas.currentScreen);
        assertEquals(20, canvas.levelScreen.state);
        press(LEFT);
        press(UP);
    }
}
