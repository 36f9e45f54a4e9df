/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * It makes no noise; it keeps the state of a player: 0 while it plays, 1 once stopped, 3 once
 * released.
 */
package com.nokia.mid.sound;

public class Sound
{
	private static final int PLAYING = 0, STOPPED = 1, RELEASED = 3;
	private volatile int state = STOPPED;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loops)
	{
		// Unlike the Nokia class, nothing plays out here, so state stays 0 until stop or release.
		if (state != RELEASED)
			state = PLAYING;
	}

	public void stop()
	{
		if (state == PLAYING)
			state = STOPPED;
	}

	public void release()
	{
		state = RELEASED;
	}

	public int getState()
	{
		return state;
	}
}
