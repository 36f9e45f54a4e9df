import com.nokia.mid.sound.Sound;

/**
 * One cached entry per sound id, kept in a linked list. Only one sound plays at a time, chosen by
 * priority.
 */
public final class SoundEffect implements Runnable
{
	static SoundEffect firstSound;
	
	/**
	 * Creates an unloaded entry on first use; load() must be called before it can play.
	 */
	public static SoundEffect getSound(int index)
	{
		SoundEffect s = firstSound;
		while (s != null)
		{
			if (s.soundId == index)
				return s;
			else
				s = s.next;
		}
		
		s = new SoundEffect();
		s.soundId = index;
		s.next = firstSound;
		return firstSound = s;
	}
	
	
	SoundEffect()
	{
	}
	
	
	public void load()
	{
		byte[] data = ResourceLoader.readResource(soundId, null, 0);
		if (data.length > 0)
		{
			sound = new Sound(data, 1);
			// the last two bytes hold the playing time in milliseconds
			durationMs = (data[data.length - 1] & 0xff) | (data[data.length - 2] << 8);
		}
	}

	public void release()
	{
		if (sound != null)
		{
			sound.stop();
			sound.release();
			sound = null;
		}
	}

	
	// -- player and sound source ----------------------------------------
	//
	public static boolean muted;
	public static volatile SoundEffect playing; // sound currently playing
	public static int playPriority;
	SoundEffect next;
	int soundId;
	int durationMs;
	Sound sound;
	
	// watches the playing sound and stops it once its duration has passed
	public void run()
	{
		try
		{
			long startTime = System.currentTimeMillis();
			// Polls while the state is 0 (playing) and stops the sound after durationMs.
			while (sound.getState() == 0)
			{
				Thread.sleep(5L);
				if (System.currentTimeMillis() - startTime > durationMs)
					sound.stop();
			}
		}
		catch (Exception exception) { }
		// Clearing playing is what releases stopAndWait().
		playing = null;
	}

	public void play (int priority)
	{
		if (muted)
			return;

		SoundEffect current = playing;
		if (current != null)
		{
			// Equal priority does not interrupt, so a sound cannot restart itself while it is
			// playing.
			if (playPriority >= priority)
				return; // a sound of equal or higher priority is playing
			current.stopAndWait();
		}
		if (sound != null)
		{
			sound.play(1);
			playPriority = priority;
			playing = this;
			(new Thread(this)).start();
		}
	}

	/**
	 * Waits for the watcher thread to clear playing, so a new sound never overlaps the old one.
	 */
	public void stopAndWait()
	{
		if (sound != null)
			sound.stop();
		while (playing == this)
			try
			{
				Thread.sleep(1L);
			}
			catch (Exception exception) { }
	}
}
