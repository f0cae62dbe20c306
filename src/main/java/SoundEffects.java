/**
 * Static shortcuts that turn each game sound event into a fixed MusicPlayer call, either playTrack
 * with a track number or updateSound; only stopPlayback touches the shared playing flag.
 */
public class SoundEffects
{
	public static boolean playing;
	
	static public void playShortTone()
	{
		MusicPlayer.updateSound(1, 20L);
	}

	static public void playBeep()
	{
		MusicPlayer.playTrack(4);
	}
	
	static public void playAlarm()
	{
		MusicPlayer.playTrack(4);
	}
	
	static public void playDeath()
	{
		MusicPlayer.playTrack(6);
	}
	
	static public void playWin()
	{
		MusicPlayer.playTrack(7);
	}
	
	static public void playDouble()
	{
		MusicPlayer.playTrack(7);
		// Plays track 7, then the same updateSound call as playTone.
		MusicPlayer.updateSound(1, 50L);
	}
	
	static public void playFire()
	{
		MusicPlayer.playTrack(5);
	}
	
	static public void playBoom()
	{
		MusicPlayer.playTrack(7);
	}
	
	static public void playTone()
	{
		MusicPlayer.updateSound(1, 50L);
	}
	
	static public void playPickup()
	{
		MusicPlayer.playTrack(8);
	}
	
	static public void playIfEnabled()
	{
		// Only this effect checks GameScreen.soundOn.
		if (GameScreen.soundOn)
		{
			MusicPlayer.playTrack(3);
		}
	}
	
	public static void silence()
	{
		stopPlayback();
	}
	
	public static void stopPlayback()
	{
		// The guard means startTrack runs once until playing is set true again.
		if (playing)
		{
			playing = false;
			MusicPlayer.startTrack(false, 0);
		}
	}
}
