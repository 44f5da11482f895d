import javax.microedition.media.Manager;

/**
 * Sound cues of the effects.
 */
public final class Effects {
    /**
     * The time-stop cue: a falling pair of tones when sound is on, a lower pair when the player
     * is weak (below a third of max hp).
     */
    public static void play(boolean sound, Role target) {
        if (!sound) {
            return;
        }
        int note = target != null && target.hp * 3 < target.maxHp ? 60 : 72;
        try {
            Manager.playTone(note, 120, Game.volume * 10);
            Manager.playTone(note - 5, 200, Game.volume * 10);
        } catch (Throwable e) {
            Game.log("tone: " + e);
        }
    }
}
