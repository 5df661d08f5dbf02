import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound, music and vibration settings, and the one music player slot that the menus and play
 * share. A media or vibration failure of the host is caught, so the game goes on silent.
 */
public final class Options {

    static boolean soundOn;
    static int soundVolume;
    static boolean musicOn;
    static int musicVolume;
    static boolean vibrationOn;
    private static javax.microedition.media.Player music = null;
    private static String tune = null;

    /**
     * Puts the menu tune in the slot, unless it is there already, and applies the settings.
     */
    final void playMenuTune() {
        // Comparing the tune name keeps the menu tune playing on, instead of reloading it from the
        // start on each call.
        if (!"/menu.mid".equals(Options.tune)) {
            Options.load("/menu.mid");
        }

        Options.apply();
    }

    /**
     * Puts the play tune in the slot; it starts with the next apply().
     */
    final void loadPlayTune() {
        Options.load("/play.mid");
    }

    private static void load(String name) {
        // The old player is closed first, so at most one music player is held.
        Options.reset();
        // Kept even when the host cannot play it, so playMenuTune does not retry every tick.
        Options.tune = name;
        try {
            InputStream in = Assets.resourceClass.getResourceAsStream(name);
            Options.music = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats the tune until it is stopped.
            Options.music.setLoopCount(-1);
            // Realizing here means apply() only has to start it. Any failure leaves music null,
            // and the game stays silent.
            Options.music.realize();
        } catch (Throwable e) {
            Options.music = null;
        }
    }

    /**
     * Plays the tune at musicVolume when music is on, else stops it.
     */
    static void apply() {
        // Music off maps to volume 0, which stops the tune.
        Options.applyMusic(Options.musicOn ? Options.musicVolume : 0);
    }

    /**
     * Sets the tune's volume; 0 stops it.
     */
    static void applyMusic(int volume) {
        if (Options.music == null) {
            return;
        }

        try {
            if (volume <= 0) {
                // stop keeps the player, so a later start resumes the same tune.
                Options.music.stop();
                return;
            }

            Options.setVolume(Options.music, volume);
            // Starting only when not started avoids restarting a tune already playing.
            if (Options.music.getState() != javax.microedition.media.Player.STARTED) {
                Options.music.start();
            }
        } catch (Throwable e) {
        }
    }

    private static void setVolume(javax.microedition.media.Player player, int volume) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    /**
     * Closes the slot.
     */
    static void reset() {
        if (Options.music != null) {
            try {
                Options.music.close();
            } catch (Throwable e) {
            }
        }

        Options.music = null;
        Options.tune = null;
    }

    /**
     * Plays the sound effect once at soundVolume when sound is on.
     */
    final void playSound() {
        if (!Options.soundOn || Options.soundVolume <= 0) {
            return;
        }

        try {
            InputStream in = Assets.resourceClass.getResourceAsStream("/fx.mid");
            // Each effect gets a new player of its own, separate from the music slot.
            javax.microedition.media.Player effect = Manager.createPlayer(in, "audio/midi");
            effect.realize();
            Options.setVolume(effect, Options.soundVolume);
            effect.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Vibrates for ms milliseconds when vibration is on.
     */
    static void buzz(int ms) {
        if (!Options.vibrationOn) {
            return;
        }

        try {
            // The host may lack a vibrator; any failure here is ignored.
            Display.getDisplay(MidletMain.midlet).vibrate(ms);
        } catch (Throwable e) {
        }
    }
}
