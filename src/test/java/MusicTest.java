/*
 * Checks music in the flow of a game and then through direct calls to MusicPlayer. heard waits
 * until a track's player is the current one and its media time has moved past 0. The first test
 * reuses PlayTest's helpers to get through dialogs, end a level and quit. It turns sound off, so
 * the second test turns it back on.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

// Job 14: the title music, the get-ready and level-complete jingles, and silence with the sound off.
@RunWith(OnPhone.class)
public class MusicTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
    }

    static void heard(int track) {
        // The player must first be current and playing, then its media time must advance, which
        // shows the sound really started.
        Phone.until(() -> MusicPlayer.isPlaying() && MusicPlayer.currentPlayer == MusicPlayer.players[track]);
        Phone.until(() -> MusicPlayer.currentPlayer.getMediaTime() > 0);
    }

    static void newGame() {
        Phone.toMainMenu();
        Phone.open(0, MenuScreen.STATE_NEW_GAME);
        // New Game, then item 0 on its panel leads to the difficulty choice, where the first
        // difficulty is picked.
        Phone.open(0, MenuScreen.STATE_DIFFICULTY);
        Phone.pick(0);
        Phone.until(() -> GameScreen.state == GameScreen.STATE_PLAY && DialogBox.isActive());
    }

    @Test
    public void job14MusicAtTitleLevelStartAndEndAndNoneWithSoundOff() {
        // Every track loaded a player; the track name is the failure message.
        for (int i = 0; i < MusicPlayer.TRACKS.length; i++) {
            assertNotNull(MusicPlayer.TRACKS[i], MusicPlayer.players[i]);
        }
        heard(MusicPlayer.TRACK_TITLE);

        newGame();
        heard(MusicPlayer.TRACK_GET_READY);
        PlayTest.atHelm();
        Phone.until(() -> !MusicPlayer.isPlaying());
        // The SKIP cheat ends the level, which starts the level-complete jingle.
        PlayTest.type(PlayTest.SKIP);
        heard(MusicPlayer.TRACK_LEVEL_COMPLETE);
        Phone.until(() -> !MusicPlayer.isPlaying());
        // the jingle plays again at the next level
        for (int i = 0; i < 40 && GameLevel.currentLevel == 0; i++) {
            PlayTest.dismiss();
            Phone.frames(5);
        }
        heard(MusicPlayer.TRACK_GET_READY);

        PlayTest.atHelm();
        PlayTest.pause();
        // Pause item 3 quits to the menu; options item 0 turns sound off and item 2 leaves.
        Phone.pick(3);
        Phone.toMainMenu();
        Phone.open(3, MenuScreen.STATE_OPTIONS);
        Phone.pick(0);
        Phone.pick(2);
        assertFalse(GameScreen.soundOn);
        newGame();
        Phone.frames(40);
        assertFalse(MusicPlayer.isPlaying());
    }

    @Test
    public void ruleOneTrackAtATimeAndStopStopsIt() {
        // Forces sound on, since the test before turned it off, and clears any playing track.
        GameScreen.soundOn = true;
        MusicPlayer.stopTrack();
        assertTrue(MusicPlayer.startTrack(false, MusicPlayer.TRACK_TITLE));
        assertTrue(MusicPlayer.isPlaying());
        // A second start is refused while a track plays, and the current player stays the same.
        assertFalse(MusicPlayer.startTrack(false, MusicPlayer.TRACK_GET_READY));
        assertSame(MusicPlayer.players[MusicPlayer.TRACK_TITLE], MusicPlayer.currentPlayer);
        assertTrue(MusicPlayer.stopTrack());
        assertFalse(MusicPlayer.isPlaying());
        // Stopping leaves the player prefetched, ready to start again.
        assertEquals(Player.PREFETCHED, MusicPlayer.players[MusicPlayer.TRACK_TITLE].getState());
        assertFalse("no such track", MusicPlayer.startTrack(false, MusicPlayer.TRACKS.length));
    }
}
