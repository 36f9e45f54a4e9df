/*
 * Checks where GameScreen's drawing calls put their pixels. Each test draws into a 176 by 220
 * off-screen image and reads single pixels back. The @Before method starts the phone harness and
 * makes a fresh image. screen() points the MIDlet canvas's graphics at that image and clears it to
 * black, so a pixel that is still 0 was not drawn. The tests cover bitmap text, tiles, rectangles
 * and the black margins of a screen that has a border.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawingTest
{
	static final int WHITE = 0xFFFFFF, TILE = 0x00E0E0;
	Image image;

	@Before
	public void start()
	{
		Phone.start();
		image = Image.createImage(176, 220);
	}

	/**
	 * Reads one pixel and masks off the alpha byte, so results compare directly with the 0xRRGGBB
	 * constants above.
	 */
	int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	GameScreen screen()
	{
		GameScreen screen = Phone.midlet().canvas;
		screen.graphics = image.getGraphics();
		// fillRect includes both corners, so 175, 219 clears the whole image.
		screen.fillRect(0, 0, 175, 219, 0);
		return screen;
	}

	@Test
	public void stringsAreAlignedAndClipped()
	{
		FontSet font = Phone.bitmapFont();
		GameScreen screen = screen();
		// A is 3 wide, B 5, with a pixel between them
		screen.drawString(10, 10, "AB", font, 0);
		// A covers x 10 to 12, the gap is x 13 and B covers x 14 to 18. The glyph's lowest drawn
		// row is y 13.
		assertEquals(WHITE, pixel(12, 13));
		assertEquals(0, pixel(13, 10));
		assertEquals(WHITE, pixel(18, 10));
		assertEquals(0, pixel(19, 10));
		assertEquals(0, pixel(12, 14));
		// centred: 9 wide in all
		screen.drawString(50, 20, "AB", font, Graphics.HCENTER);
		// With a total width of 9, centring on 50 starts the text at 50 - 9 / 2 = 46.
		assertEquals(0, pixel(45, 20));
		assertEquals(WHITE, pixel(46, 20));
		// right aligned, from the last character back
		screen.drawString(100, 30, "AB", font, Graphics.RIGHT);
		// B ends at x 99, the gap falls at 94 and A ends at 93.
		assertEquals(WHITE, pixel(99, 30));
		assertEquals(0, pixel(100, 30));
		assertEquals(0, pixel(94, 30));
		assertEquals(WHITE, pixel(93, 30));
		// bottom aligned
		screen.drawString(10, 44, "A", font, Graphics.BOTTOM);
		assertEquals(WHITE, pixel(10, 40));
		assertEquals(0, pixel(10, 44));
		// clipped at 12
		screen.drawClippedString(10, 50, "AB", font, 0, 0, 12);
		// Only x 10 and 11 are drawn before the clip.
		assertEquals(WHITE, pixel(11, 50));
		assertEquals(0, pixel(12, 50));
		assertEquals(0, pixel(14, 50));
		screen.drawStringBuffer(10, 60, new StringBuffer("BA"), font, 0);
		// With B first, B covers x 10 to 14, the gap is 15 and A starts at 16.
		assertEquals(WHITE, pixel(14, 60));
		assertEquals(0, pixel(15, 60));
		assertEquals(WHITE, pixel(16, 60));
	}

	@Test
	public void tilesAndRectanglesCoverTheirCells()
	{
		GameScreen screen = screen();
		TileSet set = TileSet.get(6);
		// The 168-pixel-wide hero image cut into 7 columns and 1 row gives 24 by 16 tiles.
		set.initGrid(7, 1);
		// a 24 by 16 tile, centred on 120, 100
		screen.drawTile(120, 100, set, 3, Graphics.HCENTER | Graphics.VCENTER);
		// Centred on 120, 100, the tile covers x 108 to 131 and y 92 to 107.
		assertEquals(TILE, pixel(108, 92));
		assertEquals(TILE, pixel(131, 107));
		assertEquals(0, pixel(107, 100));
		assertEquals(0, pixel(132, 100));
		assertEquals(0, pixel(120, 108));
		// its 5 by 3 window at 4, 2, the tile's bottom right corner at 50, 150
		screen.drawTileClipped(50, 150, set, 6, Graphics.RIGHT | Graphics.BOTTOM, 4, 2, 5, 3);
		// The whole tile would cover x 26 to 49 and y 134 to 149, so the window at 4, 2 draws only
		// x 30 to 34 and y 136 to 138.
		assertEquals(TILE, pixel(30, 136));
		assertEquals(TILE, pixel(34, 138));
		assertEquals(0, pixel(29, 136));
		assertEquals(0, pixel(35, 136));
		assertEquals(0, pixel(30, 139));
		// both corners are inside a filled rectangle, given in any order
		screen.fillRect(4, 4, 2, 2, WHITE);
		// The corners 4, 4 and 2, 2 are swapped, but the fill still covers 2 to 4.
		assertEquals(WHITE, pixel(2, 2));
		assertEquals(WHITE, pixel(4, 4));
		assertEquals(0, pixel(5, 4));
		screen.drawRect(150, 10, 160, 20, WHITE);
		// drawRect draws only an outline, so its far corner is lit and its middle stays black.
		assertEquals(WHITE, pixel(160, 20));
		assertEquals(0, pixel(155, 15));
	}

	@Test
	public void paintLeavesTheMarginsBlack()
	{
		CLMIDlet midlet = Phone.midlet();
		// With 8-pixel margins on each side, the view is 176 - 16 = 160 wide.
		GameScreen screen = new GameScreen(midlet, 8, 8);
		assertEquals(160, screen.viewWidth);
		midlet.pushState(new Scene()
		{
			public void paint(GameScreen screen)
			{
				screen.fillRect(0, 0, screen.viewWidth - 1, screen.viewHeight - 1, WHITE);
			}
		});
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		// The image is painted red first, so the black pixels outside the view show that paint
		// clears the margins itself.
		g.fillRect(0, 0, 176, 220);
		screen.paint(g);
		assertEquals(0, pixel(7, 0));
		assertEquals(WHITE, pixel(8, 0));
		assertEquals(WHITE, pixel(167, 219));
		assertEquals(0, pixel(168, 219));
	}
}
