import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * In a JVM of its own (the MIDlet does not come back after it ends).
 */
public class ExitTest extends GameTest {
    @Test
    public void exitEndsTheMidlet() {
        toMainMenu();
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        canvas.menuScreen.cursor = 4;
        press(RIGHT);
        press(FIRE);
        assertFalse(canvas.running);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
