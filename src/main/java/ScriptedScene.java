import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Loading screen. It shows an image and plays music, loads the resources listed in gameData on a
 * thread, then replaces itself with the game.
 */
final class ScriptedScene extends Scene implements Runnable
{
	static ScriptedScene current;
	CLMIDlet midlet;
	int scriptPos, scriptLength;
	TileSet spriteSet;
	SoundEffect sound;
	int loadedMask;
	Thread loader;

	public void onEnter (CLMIDlet midlet)
	{
		// popState calls onEnter again, so setup runs only on the first entry.
		if (this.midlet != null)
			return;
		
		current = this;
		this.midlet = midlet;
		// Bytes 6 to 25 hold the paint layout, and the load script starts at byte 26.
		scriptPos = 26;
		scriptLength = midlet.gameData.length;
		
		// load and show the image while the rest loads in the background
		try
		{
			(spriteSet = TileSet.get (midlet.gameData[4])).initGrid(1, 1);
			// Bit 1 marks the splash image and bit 2 the music as loaded here; the game's own list
			// clears a bit to keep that resource.
			loadedMask = 1;
		}
		catch (Exception ex) { }
		
		// play the music while the rest loads in the background
		try
		{
			(sound = SoundEffect.getSound (midlet.gameData[5])).load();
			loadedMask += 2;
			sound.play(0);
		}
		catch (Exception ex) { }
		
		// load the resources listed after the header, one update per second
		if (scriptLength > 26)
		{
			// One update per second advances the progress bar.
			this.midlet.frameDelay = 1000L;
			// The extra count is used by the final scriptPos++ in run(), so scriptPos reaches
			// scriptLength only after everything has loaded.
			scriptLength++;
			loader = new Thread(this);
		}
	}
	
	public void run()
	{
		// load all necessary texts and graphics
		int len;
		int id;
		id = midlet.gameData[scriptPos++]; if (id >= 0) ResourceLoader.loadText (id); // text
		for (len = midlet.gameData[scriptPos++]; len > 0; len--) FontSet.getGlyphFont(midlet.gameData[scriptPos++]).load(); // fonts
		for (len = midlet.gameData[scriptPos++]; len > 0; len--)
		{
			id = midlet.gameData[scriptPos];
			// Each tile entry has 3 bytes: an id and two initGrid arguments.
			scriptPos += 3;
			if (id == midlet.gameData[4]) // already loaded in onEnter(), keep it
				loadedMask--;
			else
				TileSet.get (id).initGrid (midlet.gameData[scriptPos - 2], midlet.gameData[scriptPos - 1]);
		}
		for (len = midlet.gameData[scriptPos++]; len > 0; len--)
		{
			id = midlet.gameData[scriptPos++];
			if (id == midlet.gameData[5]) // already loaded in onEnter(), keep it
				loadedMask -= 2;
			else
				SoundEffect.getSound(id).load();
		}
		scriptPos++; // marks loading as done
	}

	public void update (int elapsed)
	{
		if (sound != null)
			sound.play(0);
		if (scriptPos < scriptLength)
		{
			// Starts the loader once; scriptPos stays at 26 until the thread begins reading.
			if (scriptPos == 26 && !loader.isAlive())
				loader.start();
		}
		else
		{
			if (loader != null)
				try { loader.join(); } catch (Exception ex) { }

			midlet.clearStates();
			// Releases the loading data; paint catches the resulting failures.
			midlet.gameData = null;

			// switch to the game
			ScriptedScene.current = null;
			midlet.pushState(new Sfx());
			
			// free the loading screen's image and music unless the game uses them
			if ((loadedMask & 1) != 0)
			{
				spriteSet.columns = 0;
				spriteSet.image = null;
			}
			if ((loadedMask & 2) != 0)
			{
				sound.stopAndWait();
				sound.release();
			}
			
			System.gc();
		}
	}

	public void paint (GameScreen canvas)
	{
		int winW = canvas.viewWidth, winH = canvas.viewHeight;
		DataInputStream stream;
		short barX, barY;
		int barW, barH;
		
		try
		{
			// Layout: background color, image x and y, bar left, top, right and bottom, then bar
			// color.
			stream = new DataInputStream(new ByteArrayInputStream(midlet.gameData, 6, 20));
			
			canvas.fillRect(0, 0, winW - 1, winH - 1, stream.readInt());
			
			if (spriteSet != null)
				canvas.drawTile(stream.readShort(), stream.readShort(), spriteSet, 0, Graphics.TOP | Graphics.LEFT);
			else
				stream.readInt();
			
			if (scriptLength <= 0)
				return;
			
			// progress bar: left, top, right, bottom and color
			barX = stream.readShort();
			barY = stream.readShort();
			barW = stream.readShort() - barX;
			barH = stream.readShort() - barY;
			canvas.fillRect
			(				
				barX, barY,
				barX + barW * scriptPos / scriptLength - 1, barY + barH - 1,
				stream.readInt()
			);
		}
		catch (Exception e)
		{
		}
	}
}
