import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Bitmap or system font loaded from a resource; lower-case letters fall back to upper-case glyphs
public final class FontSet
{
	static FontSet[] fonts;

	/**
	 * Creates an unloaded entry on first use; load() must be called before use.
	 */
	public static FontSet getGlyphFont (int index)
	{
		if (fonts[index] != null)
			return fonts[index];

		FontSet f = new FontSet();
		f.resourceId = index;
		return fonts[index] = f;
	}

	int resourceId, cellHeight, indexShift, indexMask, subMask;
	byte[] charMap;
	Image[] images;
	Font font;
	byte[] charWidths;

	FontSet()
	{
	}

	public void load()
	{
		int spriteIndex, charIndex, charShift;
		byte[] map = ResourceLoader.readResource (resourceId, null, 0);

		// is it a system font?
		spriteIndex = map[0] & 0xff;
		if (spriteIndex == 0)
		{
			charMap = map;
			font = Font.getFont (map[1], map[2], map[3]);
			cellHeight = map[4];
			return;
		}

		// bitmap font: spriteIndex holds the number of char map entries
		if (images == null)
			images = new Image[map[1] & 0xff];
		cellHeight = map[2] & 0xff;
		indexShift = 8 - map[3];
		indexMask = (1 << map[3]) - 1;
		// For example, map[3] = 3 gives indexShift 5, indexMask 7 and subMask 31.
		subMask = (1 << indexShift) - 1;
		charMap = new byte[256];

		// decode the delta-encoded char map entries
		for (int i = 0; i < charMap.length; i++)
			charMap[i] = -1;

		charIndex = map[4];
		charShift = map[5];
		charMap[charIndex & 0xff] = (byte)charShift;
		for (int i = 1; i < spriteIndex; i++)
		{
			// Each pair after the first adds a delta to the previous char code and entry.
			charIndex += map[i + i + 4];
			charShift += map[i + i + 5];
			charMap[charIndex & 0xff] = (byte)charShift;
		}
		
		if (images[0] == null) // sprites only need to be loaded once
		{
			spriteIndex += spriteIndex + 4;
			for (int i = 0; i < images.length; i++)
			{
				int k = 0;
				// PNG size: 64 bytes up to the data chunk, the data chunk with its 12 bytes of framing, and 12 bytes of IEND chunk
				{
					int recordSize = 64;
					// The data chunk length is read from the low two bytes of its big-endian
					// length field.
					k = recordSize + (12 + ((map[spriteIndex + recordSize + 3] & 0xff) | ((map[spriteIndex + recordSize + 2] & 0xff) << 8)) + 12);
					byte[] png = new byte[k];
					System.arraycopy(map, spriteIndex, png, 0, k);
					images[i] = Image.createImage(png, 0, k);
				}
				spriteIndex += k;
			}
		}

		// lower-case letters without glyphs use the upper-case ones
		for (int i = 0x61; i <= 0x7a; i++)
			if (charMap[i] == -1)
				charMap[i] = charMap[i - 0x20];
		// The space maps to the last cell of the image used for '1'.
		charMap[0x20] = (byte)(subMask | charMap[0x31]);

		// cache the pixel width of each character
		charWidths = new byte[256];
		for (int i = 0; i < charWidths.length; i++)
			if (charMap[i] != -1)
				charWidths[i] = (byte)(images[(charMap[i] >> indexShift) & indexMask].getWidth());
	}

	Image getImage(int charCode)
	{
		return (font != null) ? null : images[(charMap[charCode] >> indexShift) & indexMask];
	}

	int getCellOffset(int charCode)
	{
		// System fonts take their offset from map byte 5.
		return (font != null) ? charMap[5] : ((charMap[charCode] & subMask) * cellHeight);
	}

	int getCharWidth(int charCode)
	{
		return (font != null) ? (font.charWidth((char)charCode) - 1) : charWidths[charCode];
	}

	boolean hasChar(int charCode)
	{
		return (font != null) ? true : charMap[charCode] != -1;
	}

	public int measureWidth (String s)
	{
		// Starts at -1 so no gap follows the last glyph. Widths 3 and 4 give -1 + 4 + 5 = 8.
		int width = -1;

		if (font != null)
			return font.stringWidth(s) - 1;

		for (int i = s.length() - 1; i >= 0; i--)
		{
			int ch = s.charAt(i) & 0xff;
			if (hasChar(ch))
				width += getCharWidth(ch) + 1;
		}
		return width;
	}

	public int measureWidth (StringBuffer s)
	{
		int width = -1;

		if (font != null)
			return font.stringWidth(s.toString()) - 1;

		for (int i = s.length() - 1; i >= 0; i--)
		{
			int ch = s.charAt(i) & 0xff;
			if (hasChar(ch))
				width += getCharWidth(ch) + 1;
		}
		return width;
	}
	
	int getColor()
	{
		return (charMap[6] & 0xff) | (charMap[7] & 0xff) << 8 | (charMap[8] & 0xff) << 16;
	}
}
