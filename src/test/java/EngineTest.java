/*
 * Runs the engine through the phone harness. The tests cover loading the data pack and its script,
 * text prompts answered from another thread, text segments, font measures, sound priority and the
 * record store. Some tests change static ResourceLoader or SoundEffect values and set them back at
 * the end, because later tests share them.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class EngineTest
{
	@Test
	public void loadingLoadsTheScriptAndHandsOverToTheGame() throws Exception
	{
		Sfx game = Phone.game();
		// 102 index entries, as MakeData writes them.
		assertEquals(102, ResourceLoader.offsets.length);
		// The header's margins are 0, so the view keeps the full screen width.
		assertEquals(176, game.midlet.canvas.viewWidth);
		assertEquals("LEVEL", ResourceLoader.getString(3));
		assertNotNull(FontSet.getGlyphFont(3).font);
		// 168 pixels split into 7 columns gives 24.
		assertEquals(24, TileSet.get(6).tileWidth);
		assertEquals(5, TileSet.get(12).columns);
		assertNotNull(Sfx.effects[18].sound);
		assertNotNull(game.stage.actorHead);
		// the splash and the music are freed
		assertNull(TileSet.get(4).image);
		assertNull(SoundEffect.getSound(5).sound);

		// unless the script lists them
		CLMIDlet midlet = Phone.midlet();
		// Writes the splash and music resource numbers into the loaded script bytes, then loads
		// again so that the script keeps both.
		midlet.gameData[30] = 4;
		midlet.gameData[55] = 5;
		Phone.load(midlet);
		assertNotNull(TileSet.get(4).image);
		assertNotNull(SoundEffect.getSound(5).sound);
		// Stops the music so it does not play on into later tests.
		SoundEffect.getSound(5).stopAndWait();
	}

	@Test
	public void promptsGiveTheAnswerOnOkAndNullOtherwise() throws Exception
	{
		final CLMIDlet midlet = Phone.midlet();
		ResourceLoader.loadText(2);
		// A command of priority 1 is sent as OK, which gives the typed text; priority 2 is sent as
		// BACK, which gives null.
		assertEquals("HELLO", answer(midlet, new Callable() {
			public Object call() { return midlet.promptText(0, 1, 2, "", 10, false); }
		}, "HELLO", 1));
		assertNull(answer(midlet, new Callable() {
			public Object call() { return midlet.promptText(0, 1, 2, "", 10, false); }
		}, "HELLO", 2));
		assertEquals(new Integer(42), answer(midlet, new Callable() {
			public Object call() { return midlet.promptNumber(0, 1, 2, 7, false); }
		}, "42", 1));
		// An empty number box gives null, not 0.
		assertNull(answer(midlet, new Callable() {
			public Object call() { return midlet.promptNumber(0, 1, 2, 7, false); }
		}, "", 1));
	}

	/**
	 * The previous prompt's box. It may still be the current screen when the next prompt starts,
	 * so waiting for a new box has to skip it.
	 */
	static Displayable lastBox;

	// answers the text box with the text and the command of that priority, a key pressed meanwhile
	static Object answer(CLMIDlet midlet, Callable prompt, String text, int priority) throws Exception
	{
		Display display = Display.getDisplay(midlet);
		// The prompt blocks until its box gets a command, so it runs on its own thread while this
		// one answers the box.
		FutureTask task = new FutureTask(prompt);
		new Thread(task).start();
		Displayable box;
		while (!((box = display.getCurrent()) instanceof TextBox) || box == lastBox)
			Thread.sleep(10);
		lastBox = box;
		// A key pressed while the box is up; the check below expects the key queue to be empty
		// afterwards.
		midlet.canvas.keyPressed(-4);
		((TextBox)box).setString(text);
		midlet.commandAction(new Command("", priority == 1 ? Command.OK : Command.BACK, priority), box);
		Object answer = task.get();
		assertEquals("the key is dropped", 0, midlet.queueSize);
		return answer;
	}

	@Test
	public void textSegmentsFillTheReservedLines() throws Exception
	{
		Phone.start();
		ResourceLoader.initIndex();
		// Reserves two extra lines after the 4 lines of text 2, which gives the segment somewhere
		// to go.
		ResourceLoader.extraLines = 2;
		ResourceLoader.headerLength = 256;
		ResourceLoader.loadText(2);
		assertEquals(4, ResourceLoader.lineCount);
		int segment = Phone.addResource(9, 212, 15);
		ResourceLoader.loadTextSegment(segment);
		assertEquals("GOLD", ResourceLoader.getString(0));
		// CRLF and LF line ends; THREE finds no reserved line left
		assertEquals("ONE", ResourceLoader.getString(4));
		assertEquals("x TWO", ResourceLoader.appendString(new StringBuffer("x "), 5).toString());
		// 4 text lines plus 2 reserved lines give 6 line starts.
		assertEquals(6, ResourceLoader.lineStarts.length);
		// a segment longer than the spare bytes is cut at the buffer's end
		ResourceLoader.headerLength = 7;
		ResourceLoader.loadText(2);
		ResourceLoader.loadTextSegment(segment);
		assertEquals("TW", ResourceLoader.getString(5));
		// Puts the shared statics back for the other tests.
		ResourceLoader.extraLines = 0;
		ResourceLoader.headerLength = 0;
	}

	@Test
	public void fontsMeasureTheirGlyphs()
	{
		FontSet system = FontSet.getGlyphFont(3);
		system.load();
		// The system font's line height of 12 from resource 3 becomes its cell height.
		assertEquals(12, system.cellHeight);
		// Blue, green and red are each -1 in the resource, which gives white.
		assertEquals(0xFFFFFF, system.getColor());
		assertTrue(system.hasChar('#'));

		FontSet bitmap = Phone.bitmapFont();
		assertEquals(0, bitmap.getCellOffset('1'));
		assertEquals(4, bitmap.getCellOffset('A'));
		assertEquals(3, bitmap.getCharWidth('A'));
		assertEquals(5, bitmap.getCharWidth('B'));
		// lower case falls back on upper case
		assertEquals(4, bitmap.getCellOffset('a'));
		assertFalse(bitmap.hasChar('C'));
		// Each glyph adds its width plus 1, and the trailing 1 is taken off: A is 3 + 1 and B is 5
		// + 1.
		assertEquals(-1 + 4 + 6, bitmap.measureWidth("AB"));
		// C has no glyph and adds nothing, while b falls back on B; this gives 6 + 6 - 1.
		assertEquals(-1 + 6 + 6, bitmap.measureWidth(new StringBuffer("BCb")));
	}

	@Test
	public void soundPlaysByPriority() throws Exception
	{
		Phone.game();
		SoundEffect low = Sfx.effects[15], high = Sfx.effects[18];
		low.play(1);
		high.play(1);
		// Priority 1 against a playing sound of priority 1 does not interrupt it.
		assertSame("an equal priority does not interrupt", low, SoundEffect.playing);
		high.play(2);
		assertSame(high, SoundEffect.playing);
		assertEquals("the interrupted sound is stopped", 1, low.sound.getState());
		high.stopAndWait();
		assertNull(SoundEffect.playing);
		SoundEffect.muted = true;
		high.play(3);
		assertNull(SoundEffect.playing);
		// Turns muting off again, because it is static and shared with the other tests.
		SoundEffect.muted = false;
	}

	@Test
	public void recordsGiveBackWhatWasWritten()
	{
		Phone.start();
		assertTrue(ResourceLoader.writeRecord("test", new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceLoader.readRecord("test"));
		// A second write replaces the record rather than appending to it.
		assertTrue(ResourceLoader.writeRecord("test", new byte[] { 4 }));
		assertArrayEquals(new byte[] { 4 }, ResourceLoader.readRecord("test"));
		assertNull(ResourceLoader.readRecord("unknown"));
	}
}
