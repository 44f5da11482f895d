import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas shows. GameCanvas makes the same five calls on every screen: paint
 * each frame, setState when the screen is entered, loadResources before and unloadResources after
 * it is shown, and checkStart when the phone hides or shows the canvas.
 */
public abstract class BaseScreen {
    public GameCanvas canvas;
    public byte state = 0;

    public BaseScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public abstract void paint(Graphics g);

    public abstract void setState(byte state);

    public abstract void loadResources(byte state);

    public abstract void unloadResources(byte flag);

    public abstract void checkStart();

    /**
     * True when the key was pressed since the last clearInput.
     */
    public final boolean isKeyPressed(int key) {
        return (canvas.keyState & key) != 0;
    }

    /**
     * True while the key is held down.
     */
    public final boolean isHeld(int key) {
        return (canvas.heldKeys & key) != 0;
    }

    public final void clearInput() {
        canvas.keyState = 0;
        canvas.anyKey = 0;
    }

    public final void changeScreen(byte newState, byte releaseFlag) {
        canvas.changeScreen(this, newState, releaseFlag);
    }
}
