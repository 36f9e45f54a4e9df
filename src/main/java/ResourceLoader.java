/*
 * Loads game resources from packed data files through an index read from res.dat0, keeps decoded
 * images in a linked-list cache, holds the current text as indexed lines, and reads and writes
 * single-record stores. initIndex must run before readResource, because readResource looks up each
 * resource's file, offset and length in the index tables. loadText fills textData and the line
 * tables that getString and appendString read, leaving spare bytes and line slots that
 * loadTextSegment fills later.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader
{
	/**
	 * Parallel index tables: entry i lies at offsets[i] within file res.dat followed by
	 * fileIndexes[i], and is lengths[i] bytes long.
	 */
	static short[] offsets, lengths;
	static byte[] fileIndexes;
	static int lineCount, currentTextId;
	static short[] lineStarts, lineLengths;
	// bytes of the loaded text
	static byte[] textData;
	/**
	 * Set by the MIDlet from game data: extraLines is the number of spare line slots loadText
	 * reserves, headerLength the number of spare bytes kept after the text.
	 */
	public static int extraLines, headerLength;
	/**
	 * Each instance is one image cache node, and cacheHead is the most recently added one.
	 */
	static ResourceLoader cacheHead;
	int resourceId;
	Image image;
	ResourceLoader next;

	// cached image loader; returns null if the image can't be created
	static Image loadImage (int resourceId)
	{
		byte[] png;
		Image image;
		ResourceLoader entry;

		// A failed image is never stored, so the next call for the same id reads and decodes it
		// again.
		for (entry = cacheHead; entry != null; entry = entry.next)
			if (entry.resourceId == resourceId)
				return entry.image;

		png = readResource (resourceId, null, 0);

		try
		{
			image = Image.createImage (png, 0, png.length);
		}
		catch (Throwable throwable)
		{
			return null;
		}

		// New entries go to the front of the list.
		entry = new ResourceLoader();
		entry.next = cacheHead;
		entry.image = image;
		entry.resourceId = resourceId;
		cacheHead = entry;

		return image;
	}

	static void initIndex()
	{
		DataInputStream stream;
		int count;

		// Only the first call builds the index; later calls return at once.
		if (offsets != null)
			return;

		currentTextId = -1;
		FontSet.fonts = new FontSet[0x80];
		TileSet.cache = new TileSet[0x80];

		try
		{
			// res.dat0 starts with a one-byte entry count, then five bytes per entry: offset and
			// length as big-endian shorts, then the file number; an error leaves the tables partly
			// filled.
			stream = new DataInputStream (Runtime.getRuntime().getClass().getResourceAsStream("/res.dat0"));
			offsets = new short[count = stream.read() & 0xff];
			lengths = new short[count];
			fileIndexes = new byte[count];
			for (int i = 0; i < count; i++)
			{
				offsets[i] = stream.readShort();
				lengths[i] = stream.readShort();
				fileIndexes[i] = (byte)stream.read();
			}
			stream.close();
		}
		catch (Throwable thrown) { }
	}

	// reads a resource into a new buffer, or into dstBuffer at dstOffset; null on failure
	public static byte[] readResource (int index, byte[] dstBuffer, int dstOffset)
	{
		DataInputStream stream;

		try
		{
			stream = new DataInputStream (Runtime.getRuntime().getClass().getResourceAsStream("/res.dat" + fileIndexes[index]));
			// skip and read may stop short of the count asked for; readByte throws at the end
			for (int left = offsets[index], skipped; left > 0; left -= skipped)
				if ((skipped = (int)stream.skip(left)) <= 0)
				{
					stream.readByte();
					skipped = 1;
				}
			if (dstBuffer == null)
			{
				// A new buffer holds the data at its start, with dstOffset spare bytes after it.
				stream.readFully (dstBuffer = new byte[lengths[index] + dstOffset], 0, lengths[index]);
			}
			else
			{
				// Into an existing buffer, the read is cut to fit the space left after dstOffset.
				stream.readFully (dstBuffer, dstOffset, (lengths[index] <= (dstBuffer.length - dstOffset)) ? lengths[index] : (dstBuffer.length - dstOffset));
			}
			stream.close();
			return dstBuffer;
		}
		catch (Throwable thrown)
		{
		}
		return null;
	}

	public static void loadText (int textIndex)
	{
		byte[] buffer;
		int bytes, i, count, lineStart;

		buffer = readResource (textIndex, null, headerLength); // every line ends with a newline
		// Example: the text "AB\nC\n" gives bytes 5 and count 2, then lines starting at 0 and 3
		// with lengths 2 and 1, so lineCount is 2.
		for (i = 0, count = 0, bytes = buffer.length - headerLength; i < bytes; i++)
			if (buffer[i] == '\n')
				count++;

		// The extraLines slots beyond the counted lines are left for segments loaded later.
		lineStarts = new short[count += extraLines];
		lineLengths = new short[count];
		for (i = lineStart = 0; lineStart < bytes; )
		{
			lineStarts[i] = (short)lineStart;
			while (lineStart < bytes && buffer[lineStart] != '\n')
				lineStart++;
			lineLengths[i] = (short)(lineStart - lineStarts[i]);
			i++;
			if (buffer[lineStart] == '\n')
				lineStart++;
		}

		lineCount = i;
		textLength = bytes;
		currentTextId = textIndex;
		textData = buffer;
	}

	static int textLength;

	// reads a text resource after the loaded text and indexes its lines
	public static int loadTextSegment (int textIndex)
	{
		int bytes, i, count, lineStart, line;
		byte[] buffer;
		buffer = textData;

		// The segment is read into the spare bytes after the text; a failed read returns 0.
		if (readResource (textIndex, buffer, textLength) == null)
			return 0;

		// The segment is placed right after the loaded text, inside the headerLength spare bytes;
		// a longer one was cut at the buffer's end.
		bytes = Math.min (textLength + lengths[textIndex], buffer.length);
		for (i = textLength, count = 0; i < bytes; i++)
			if (buffer[i] == '\n')
				count++;
		if (buffer[bytes - 1] != '\n')
			count++;
		// Segment lines go into the slots after lineCount, which is not changed, so each new
		// segment overwrites the previous segment's lines.
		line = lineCount;
		for (lineStart = textLength; lineStart < bytes; )
		{
			lineStarts[line] = (short)lineStart;
			// Lines end at a \r or a \n, and a \r\n pair is skipped as one break.
			while (lineStart < bytes && buffer[lineStart] != '\n' && buffer[lineStart] != '\r')
				lineStart++;
			lineLengths[line] = (short)(lineStart - lineStarts[line]);
			line++;
			// Stops once every line slot is filled or the data runs out.
			if (line >= lineStarts.length || lineStart >= bytes)
				break;
			if (buffer[lineStart] == '\r')
				lineStart++;
			if (lineStart >= bytes)
				break;
			if (buffer[lineStart] == '\n')
				lineStart++;
		}

		// This is the index of the segment's first line.
		return lineCount;
	}

	public static String getString (int index)
	{
		return appendString (new StringBuffer(20), index).toString();
	}

	public static StringBuffer appendString (StringBuffer dstBuf, int index)
	{
		// An empty line leaves the buffer unchanged.
		int i = lineLengths[index];
		if (i <= 0)
			return dstBuf;

		if ((i += dstBuf.length() + 1) > dstBuf.capacity())
			dstBuf.ensureCapacity(i);
		i = lineStarts[index];
		for (int len = i + lineLengths[index]; i < len; i++)
			dstBuf.append ((char)(textData[i] & 0xff));
		return dstBuf;
	}

	// ---------------------------------------------------------------------
	// | Record management									|
	// ---------------------------------------------------------------------

	public static byte[] readRecord (String name)
	{
		RecordStore store;
		String[] names;
		byte[] record;

		store = null;
		record = null;
		if ((names = RecordStore.listRecordStores()) == null)
			return null;

		// Only an existing store is opened, so reading never creates one; the data is always
		// record 1.
		for (int i = names.length - 1; i >= 0; i--)
			if (names[i].equals (name))
			{
				try
				{
					store = RecordStore.openRecordStore (name, false);
					record = store.getRecord (1);
				}
				catch (RecordStoreException exception) { record = null; }

				// A failure while closing also discards the record.
				try
				{
					if (store != null)
						store.closeRecordStore();
				}
				catch (RecordStoreException exception) { record = null; }

				return record;
			}

		return null;
	}

	public static boolean writeRecord (String name, byte[] record)
	{
		boolean succeed = false;
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(name, true);

			// A new store gets a first record added, then record 1 is set in either case.
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, record.length);

			store.setRecord(1, record, 0, record.length);
			succeed = true;
		}
		catch (RecordStoreException exception)
		{
		}

		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (RecordStoreException exception)
		{
			// Failing to close counts as a failed write.
			succeed = false;
		}

		return succeed;
	}
}
