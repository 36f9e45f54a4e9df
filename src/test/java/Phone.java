import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's headless device in the test JVM, and the game loaded as the phone loads it.
 */
final class Phone
{
	/**
	 * Setting up the emulator twice in one JVM is avoided by this flag; start is synchronized so
	 * threads see it set.
	 */
	static boolean started;

	static synchronized void start()
	{
		if (started)
			return;
		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources are read from the test class path.
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			// No platform request is ever served.
			public boolean platformRequest(String url) { return false; }
		};
		// With "--rms memory", record stores live only in this JVM, so a game saved by one test is
		// seen by later ones.
		new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
			new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		started = true;
	}

	// a new MIDlet: its constructor reads the index and the header
	static CLMIDlet midlet()
	{
		start();
		return new CLMIDlet();
	}

	// a new game, with no saved one
	static Sfx game() throws Exception
	{
		try
		{
			// This throws when no record exists yet; that case is ignored, since either way there
			// is no saved game.
			RecordStore.deleteRecordStore(Sfx.RECORD);
		}
		catch (Exception ex) { }
		return load(midlet());
	}

	// what CLMIDlet.run does: the loading screen, its loader, then the game scene
	static Sfx load(CLMIDlet midlet) throws Exception
	{
		midlet.dataBlock = ResourceLoader.readResource(0, null, 0);
		Sfx.init();
		ScriptedScene loading = new ScriptedScene();
		midlet.pushState(loading);
		// The first update starts the loader thread, join waits for it to finish, and the second
		// update lets the loading scene give way to the game scene.
		loading.update(1000);
		loading.loader.join();
		loading.update(1000);
		return (Sfx)midlet.currentState();
	}

	// adds an entry to the loaded index, for a test data file "/res.dat" + file in src/test/data
	static int addResource(int file, int offset, int length)
	{
		// The new id is the old entry count; the three arrays grow together so they keep one
		// length. Offset and length are cast to short, so values over 32767 wrap.
		int id = ResourceLoader.offsets.length;
		ResourceLoader.offsets = grow(ResourceLoader.offsets, (short)offset);
		ResourceLoader.lengths = grow(ResourceLoader.lengths, (short)length);
		byte[] files = new byte[id + 1];
		System.arraycopy(ResourceLoader.fileIndexes, 0, files, 0, id);
		files[id] = (byte)file;
		ResourceLoader.fileIndexes = files;
		return id;
	}

	/**
	 * Returns a copy one longer with last appended; the array passed in is left as it was.
	 */
	static short[] grow(short[] array, short last)
	{
		short[] grown = new short[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[array.length] = last;
		return grown;
	}

	static FontSet bitmapFont;

	/**
	 * The bitmap font at the start of src/test/data/res.dat9: 3 char map entries, 2 images, cells 4
	 * high, 1 bit of image index; '1' is cell 0 and 'A' cell 1 of image 0 (3 by 8 pixels), 'B' is
	 * cell 0 of image 1 (5 by 4); each image is a white PNG of 2 palette colours with a tRNS chunk.
	 * After it, at 212, a 15-byte text segment: "ONE\r\nTWO\nTHREE\n".
	 */
	static synchronized FontSet bitmapFont()
	{
		if (bitmapFont == null)
		{
			start();
			// The index is loaded first, so the font's entry is added after its entries.
			ResourceLoader.initIndex();
			(bitmapFont = FontSet.getGlyphFont(addResource(9, 0, 212))).load();
		}
		return bitmapFont;
	}
}
