import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: a looping MIDI resource. Where the phone has no audio device the player stays
 * null and every call does nothing, so the game goes on silent.
 */
public final class BgmPlayer {
    private Player player = null;

    /**
     * Replaces the music now playing. The new player starts at once when music is on.
     */
    public BgmPlayer(String resource) {
        if (Game.bgm != null) {
            Game.bgm.stop();
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
        } catch (Throwable e) {
            player = null;
            Game.log("bgm " + resource + ": " + e);
        }
        setVolume(Game.volume * 10);
        if (Game.musicEnabled) {
            play(true);
        }
    }

    public final void play(boolean on) {
        if (!on) {
            stop();
            return;
        }
        try {
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
            Game.log("bgm: " + e);
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
            Game.log("bgm: " + e);
        }
    }

    /**
     * Stops the music and winds it back to the start, ready for play(true).
     */
    public final void restart() {
        stop();
        try {
            if (player != null) {
                player.setMediaTime(0);
            }
        } catch (Throwable e) {
            Game.log("bgm: " + e);
        }
    }

    /**
     * level is 0 to 100.
     */
    public final void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }
}
