/*
 * Holds one MIDI Player per TRACKS entry, created from files under /res. The constructor must run
 * before preloadTracks, since it sets the instance used to open resources and allocates the
 * players array. Only one track plays at a time through currentPlayer; startTrack refuses while a
 * track is playing and reopens a closed player before starting it. Creation errors go to
 * GameScreen.statusLine1 and statusLine2 for the error screen.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer
{
  public static MusicPlayer instance;
  public static Player[] players;
  public static Player currentPlayer;
  public static final String[] TRACKS = { "Music_Title.mid", "Music_LevelComplete.mid", "Music_LevelGetReady.mid" };
  /**
   * Parallel to TRACKS; a disabled entry leaves its player null, and startTrack then returns
   * false.
   */
  public static final boolean[] TRACK_ENABLED = { true, true, true };
  public static final int TRACK_TITLE = 0;
  public static final int TRACK_LEVEL_COMPLETE = 1;
  public static final int TRACK_GET_READY = 2;
  /**
   * Indices 3 to 8 are at or past the length of players, so startTrack returns false for them.
   */
  public static final int TRACK_4 = 3;
  public static final int TRACK_5 = 4;
  public static final int TRACK_6 = 5;
  public static final int TRACK_7 = 6;
  public static final int TRACK_8 = 7;
  public static final int TRACK_9 = 8;
  
  public static boolean preloadTracks()
  {
    return createPlayers();
  }
  
  /**
   * i is declared outside the loop so the error text names the index of the failing track. Any
   * exception stops creation of the remaining tracks.
   */
  private static boolean createPlayers()
  {
    int i = 0;
    try
    {
      for (; i < TRACKS.length; i++) {
        if (TRACK_ENABLED[i])
        {
          players[i] = Manager.createPlayer(instance.getClass().getResourceAsStream("/res/" + TRACKS[i]), "audio/midi");
          if (players[i] != null) {}
        }
      }
      if (i == TRACKS.length) {
        return true;
      }
    }
    catch (IOException ex)
    {
      GameScreen.statusLine1 = ("Audio file (" + i + ") - IOException");
      System.out.println("Audio file - IOException: " + ex.getMessage());
    }
    catch (MediaException ex)
    {
      GameScreen.statusLine1 = ("Audio file (" + i + ") - MediaException ");
      GameScreen.statusLine2 = ex.getMessage();
      System.out.println("Audio file - MediaException: " + ex.getMessage());
    }
    catch (Exception ex)
    {
      GameScreen.statusLine1 = ("Audio file (" + i + ") - Exception");
      GameScreen.statusLine2 = ex.getMessage();
      System.out.println("Audio file - Extception: " + ex.getMessage());
    }
    if (GameScreen.statusLine1 == null) {
      GameScreen.statusLine1 = ("Audio file (" + i + ") - Uncaught exception");
    }
    return false;
  }
  
  /**
   * Stops playback, then deallocates and closes each created player before dropping the array.
   */
  private static void releasePlayers()
  {
    stopTrack();
    if (players != null)
    {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null)
        {
          players[i].deallocate();
          players[i].close();
          players[i] = null;
        }
      }
      players = null;
    }
  }
  
  /**
   * With sound off it returns true without playing anything. It returns false while a track plays,
   * for an index past the array, for a null player, or on a media or I/O error.
   */
  public static boolean startTrack(boolean loop, int track)
  {
    if (!GameScreen.soundOn) {
      return true;
    }
    if ((isPlaying()) || (track >= players.length)) {
      return false;
    }
    try
    {
      stopTrack();
      if (players[track] == null) {
        return false;
      }
      // MicroEmulator closes a player at the end of its media: open the track again
      if (players[track].getState() == Player.CLOSED) {
        players[track] = Manager.createPlayer(instance.getClass().getResourceAsStream("/res/" + TRACKS[track]), "audio/midi");
      }
      // Realize and prefetch run before start, so the start call follows the player's state order.
      players[track].realize();
      
      players[track].prefetch();
      players[track].start();
      currentPlayer = players[track];
      return true;
    }
    catch (MediaException ex)
    {
      System.out.println("MediaException: " + ex.getMessage());
    }
    catch (IOException ex)
    {
      System.out.println("IOException: " + ex.getMessage());
    }
    return false;
  }
  
  /**
   * Nothing playing, or a closed player, counts as stopped. It spins until the player leaves
   * STARTED; after a MediaException it returns false and keeps currentPlayer.
   */
  public static boolean stopTrack()
  {
    if ((currentPlayer == null) || (currentPlayer.getState() == Player.CLOSED)) {
      return true;
    }
    try
    {
      currentPlayer.stop();
      while (currentPlayer.getState() == Player.STARTED) {}
      currentPlayer = null;
    }
    catch (MediaException ex)
    {
      return false;
    }
    return true;
  }
  
  public static boolean isPlaying()
  {
    // A player that has reached the end of its media is no longer STARTED, so a new track may
    // begin then.
    if ((currentPlayer != null) && (currentPlayer.getState() == Player.STARTED)) {
      return true;
    }
    return false;
  }
  
  public static boolean playTrack(int track)
  {
    return startTrack(false, track);
  }
  
  public static void updateSound(int toAdd, long f)
  {
    if (GameScreen.vibraOn) {}
  }
  
  public static void pauseMusic() {}
  
  public static void resumeMusic() {}
  
  /**
   * Stops the current track and releases every player.
   */
  public static void releaseAll()
  {
    stopTrack();
    releasePlayers();
  }
  
  public MusicPlayer()
  {
    instance = this;
    currentPlayer = null;
    players = new Player[TRACKS.length];
  }
}
