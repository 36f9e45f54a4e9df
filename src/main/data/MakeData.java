import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the data pack from the readable values below: res.dat0, the index (a count byte, then
 * for each resource a 2-byte offset, a 2-byte length and a 1-byte file number), and res.dat1,
 * which holds every resource. The build runs it (java MakeData.java outputDirectory). The art and
 * sounds are blank placeholders: flat one-colour PNGs, and sound data whose last two bytes give
 * its playing time in ms.
 */
public class MakeData
{
	/**
	 * The index stores the entry count in one byte, so this table must stay at 255 entries or
	 * fewer; the engine expects 102.
	 */
	static byte[][] resources = new byte[102][];

	public static void main(String[] args) throws IOException
	{
		// 0: the key table, (key code, command) pairs; the commands are Stage's
		resources[0] = new byte[] {
			-3, 16,	// left: previous unit
			-4, 17,	// right: next unit
			-5, 18,	// select: send the hero to the unit, or call him back
			-2, 19,	// down: heal, while held
			-1, 20,	// up: attack the enemy nearest the hero
			-6, 21,	// left soft key: mute
			-7, 22,	// right soft key: save and quit
		};

		// 1: the game header and the load script
		ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(headerBytes);
		// The order of these fields is the order in which the engine reads the header.
		header.write(new byte[] {
			0, 0,	// left and right margins
			0,	// extra text lines
			0,	// text room in 256-byte units
			4,	// splash tile set
			5,	// music
		});
		header.writeInt(0xFF000000);	// background colour
		// 28 + 120 = 148, so the progress bar below spans exactly the 120-pixel splash width.
		header.writeShort(28);	// splash image x and y
		header.writeShort(50);
		header.writeShort(28);	// progress bar left, top, right, bottom
		header.writeShort(160);
		header.writeShort(148);
		header.writeShort(168);
		header.writeInt(0xFF00C000);	// progress bar colour
		// Tile set 6 has 7 columns, so its 168-pixel strip gives 24-pixel tiles; tests depend on
		// that width.
		header.write(new byte[] {
			2,	// text
			1, 3,	// fonts
			8,	// tile sets with their columns and rows:
			6, 7, 1,	// hero
			7, 7, 1,	// raider
			8, 7, 1,	// boss
			12, 5, 1,	// shield
			17, 1, 1,	// unit tiles 0 to 2
			18, 1, 1,
			19, 1, 1,
			101, 3, 1,	// explosion
			3, 13, 14, 15,	// sounds: hit, unit lost, enemy destroyed
		});
		resources[1] = headerBytes.toByteArray();

		// 2: the text lines
		resources[2] = "GOLD\nENERGY\nSCORE\nLEVEL\n".getBytes("ISO-8859-1");

		// 3: a system font: 0, face, style, size, line height, y offset, blue, green, red
		resources[3] = new byte[] { 0, 0, 0, 8, 12, 0, -1, -1, -1 };

		// Each size is the frame count times the frame width, matching the columns given in the
		// header.
		resources[4] = png(120, 80, 0x406080);	// splash image
		resources[5] = sound(3000);	// music
		resources[6] = png(7 * 24, 16, 0x00E0E0);	// hero, 7 frames
		resources[7] = png(7 * 20, 14, 0xE02020);	// raider, 7 frames
		resources[8] = png(7 * 40, 24, 0xC020C0);	// boss, 7 frames
		resources[9] = stage();
		resources[12] = png(5 * 16, 16, 0x8080FF);	// shield, 5 frames
		resources[13] = sound(100);	// hit
		resources[14] = sound(400);	// unit lost
		resources[15] = sound(300);	// enemy destroyed
		resources[17] = png(32, 10, 0x20A020);	// unit tiles
		resources[18] = png(32, 10, 0xC0C020);
		resources[19] = png(32, 10, 0xC07020);
		resources[101] = png(3 * 24, 24, 0xFF8000);	// explosion, 3 frames

		ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(indexBytes);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// write(int) keeps only the low eight bits, hence the 255-entry limit.
		index.write(resources.length);
		for (int i = 0; i < resources.length; i++)
		{
			// Unused numbers such as 10, 11 and 16 become empty entries so every resource keeps
			// its number as its position.
			byte[] resource = resources[i] == null ? new byte[0] : resources[i];
			index.writeShort(data.size());
			index.writeShort(resource.length);
			// File number 1 means res.dat1, which holds every resource.
			index.write(1);
			data.write(resource);
		}
		// Offsets and lengths are written as shorts; below 32768 they stay positive 16-bit values.
		if (data.size() >= 32768)
			throw new IOException("res.dat1 is over 32 KB");
		write(new File(args[0], "res.dat0"), indexBytes.toByteArray());
		write(new File(args[0], "res.dat1"), data.toByteArray());
	}

	/**
	 * The stage: gold, energy and coins, the multiplier, 13 stats and the units' hp, then 196
	 * slots, each with x, y, its unit's tile (-1 for none) and its flags (0x20: shielded). The
	 * slots stand in 14 rows of 14 columns, 36 pixels apart; the units fill the lowest rows as a
	 * skyline.
	 */
	static byte[] stage() throws IOException
	{
		// These are the column heights of the skyline: column 0 has units in rows 12 and 13,
		// column 3 in rows 9 to 13.
		int[] heights = { 2, 4, 3, 5, 1, 3, 4, 2, 5, 3, 2, 4, 1, 3 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1000);	// gold
		out.writeShort(500);	// energy
		out.writeShort(1000);	// coins
		out.write(2);	// multiplier
		out.write(new byte[13]);	// stats
		out.writeShort(60);	// units' hp
		for (int slot = 0; slot < 196; slot++)
		{
			int row = slot / 14, column = slot % 14;
			// Column 13 gives x = 468, and row 13 gives y = 20 + 156 = 176.
			out.writeShort(column * 36);
			out.writeShort(20 + row * 12);
			// (row + column) % 3 picks one of the unit tiles 0 to 2; -1 is written as 0xFF, which
			// readByte reads back as -1.
			out.write(row >= 14 - heights[column] ? (row + column) % 3 : -1);
			// Only slots 186 and 191 (row 13, columns 4 and 9) start shielded.
			out.write(row == 13 && column % 5 == 4 ? 0x20 : 0);
		}
		return bytes.toByteArray();
	}

	static byte[] png(int width, int height, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] sound(int milliseconds)
	{
		// The time goes high byte first, so 3000 ms becomes 0x0B, 0xB8, and the most it can hold
		// is 65535.
		return new byte[] { 0, 0, (byte)(milliseconds >> 8), (byte)milliseconds };
	}

	static void write(File file, byte[] data) throws IOException
	{
		// The parent is the output directory from args[0], created if it does not exist.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
