/*
 * Full-screen canvas that places a play area between black left and right margins and gives the
 * current scene drawing helpers. Each paint moves the origin to the left margin, clips to the play
 * area, hands itself to the scene from midlet.currentState(), then blacks out the margins while
 * borderDirty is set. The helpers draw through the Graphics stored by paint. Key presses and
 * releases go straight to the midlet's queues, and show/hide notifications update midlet.paused
 * and re-enter the current scene.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas {

    public int viewWidth;
    public int viewHeight;

    CLMIDlet midlet;
    /**
     * Set by each paint call and read by every draw helper, so the helpers must run while paint is
     * drawing; before the first paint it is null.
     */
    Graphics graphics;
    int leftMargin;
    int rightMargin;
    /**
     * When true, the next paint refills both margins black; it starts true and is set again on
     * every show, so the margins are redrawn after the canvas returns to view.
     */
    boolean borderDirty;

    GameScreen(CLMIDlet midlet, int leftMargin, int rightMargin) {
        this.midlet = midlet;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.viewWidth = (getWidth() - leftMargin - rightMargin);
        this.viewHeight = getHeight();
        this.borderDirty = true;
    }

    protected void showNotify() {
        midlet.paused = false;
        this.borderDirty = true;
        Scene scene = midlet.currentState();
        if (scene == null) {
            return;
        }
        scene.onEnter(this.midlet);
    }

    protected void hideNotify() {
        // Runs the same steps as a show, including onEnter, and then marks the midlet paused, so
        // paused ends up true after a hide.
        this.showNotify();
        midlet.paused = true;
    }

    public synchronized void paint(Graphics g) {
        // When the paint was not requested through the midlet's flag, the show steps run first,
        // which also sets borderDirty so the margins get repainted.
        if (!midlet.repaintRequested) {
            this.showNotify();
        }
        midlet.repaintRequested = false;
        this.graphics = g;

        Scene scene = midlet.currentState();

        // translate is relative, so subtracting the current translation and adding leftMargin puts
        // the origin at the play area's left edge whatever earlier translations were left behind.
        g.translate(this.leftMargin - g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        if (scene != null) {
            scene.paint(this);
        }
        
        if (this.borderDirty) {
            // Back to screen coordinates with a full-width clip, because the margin rectangles lie
            // outside the play-area clip.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, this.viewWidth + this.leftMargin + this.rightMargin, this.viewHeight);
            g.setColor(0x00000000);
            if (this.leftMargin > 0) {
                g.fillRect(0, 0, this.leftMargin, this.viewHeight);
            }
            if (this.rightMargin > 0) {
                g.fillRect(this.viewWidth + this.leftMargin, 0, this.rightMargin, this.viewHeight);
            }
            this.borderDirty = false;
        }
    }

    public void keyPressed(int keycode) {
        this.midlet.enqueue(keycode);
    }

    public void keyReleased(int keycode) {
        this.midlet.enqueueTimed(keycode);
    }

    public void drawLine(int x, int y, int x2, int y2, int color) {
        this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        // The top byte is masked off, so an ARGB value such as 0xFF000000 is drawn as black
        // 0x000000.
        this.graphics.setColor(color & 0x00FFFFFF);
        this.graphics.setStrokeStyle(Graphics.SOLID);
        this.graphics.drawLine(x, y, x2, y2);
    }
    
    /**
     * Draws one bitmap glyph and returns the pen advance: glyph width plus one pixel of spacing
     * (width 5 returns 6), or 0 when the font lacks the character. The code is cut to its low byte
     * first, and a space only advances. With rightAlign, x is the glyph's right edge. The clip is
     * the x_from..x_to band intersected with the glyph cell, and the image is drawn cy pixels
     * higher so the glyph's part lands at y.
     */
    int drawChar(int x, int y, int code, FontSet fs, int x_from, int x_to, boolean rightAlign) {
        code &= 0xFF;
        if(!fs.hasChar(code)) return 0;
        int cy = fs.getCellOffset(code);
        int advance = fs.getCharWidth(code);
        int h = fs.cellHeight;
        int result = advance + 1;
        if(code==0x20) return result;
        Image img = fs.getImage(code);
        if(rightAlign) x -= advance;
        this.graphics.setClip(x_from, 0, x_to - x_from, this.viewHeight);
        this.graphics.clipRect(x, y, advance, h);
        this.graphics.drawImage(img, x, y-cy, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    // Style takes the Graphics anchor bits HCENTER, VCENTER, RIGHT and BOTTOM.
    public void drawClippedString(int x, int y, String text, FontSet fontSet, int style,
        int left, int right) {
        // Vertical anchoring: with cellHeight 12, y 40 becomes 28 for BOTTOM or 34 for VCENTER; a
        // string wholly above or below the view is then skipped.
        if ((style & Graphics.BOTTOM) != 0) {
            y -= fontSet.cellHeight;
        } else if ((style & Graphics.VCENTER) != 0) {
            y -= fontSet.cellHeight / 2;
        }
        int length = text.length();
        if (y >= this.viewHeight || (y + fontSet.cellHeight) <= 0) {
            return;
        }
        if ((style & Graphics.HCENTER) != 0) {
            x -= fontSet.measureWidth(text) / 2;
        }
        if(fontSet.font == null) {
            // Bitmap fonts: right-aligned text is drawn last character first, each glyph ending at
            // x, and stops once the pen reaches the left bound; left-aligned text stops at the
            // right bound.
            if ((style & Graphics.RIGHT) != 0) {
                for (int i = length - 1; i >= 0; i--) {
                    int len = drawChar(x, y, text.charAt(i), fontSet, left, right, true);
                    if ((x -= len) <= left) {
                        return;
                    }
                }
            } else {
                for (int i = 0; i < length; i++) {
                    int len = drawChar(x, y, text.charAt(i), fontSet, left, right, false);
                    if ((x += len) >= right) {
                        return;
                    }
                }
            }
            return;
        }
        if ((style & Graphics.RIGHT) != 0) {
            x -= fontSet.measureWidth(text);
        }
        this.graphics.setClip(left, 0, (right - left), this.viewHeight);
        this.graphics.setFont(fontSet.font);
        this.graphics.setColor(fontSet.getColor());
        // Several characters are swapped for other code points before the native font draws them;
        // the bitmap path draws the original characters.
        text = text.replace('\u00d7', '\u0153').replace('\u00f7', '\u0152')
                   .replace('\u00b6', '\u0178').replace('{', '\u2191').replace('}', '\u2193')
                   .replace('@', '\u2190').replace('|', '\u2191').replace('$', '\u2192');
        this.graphics.drawString(text, x,
        y + fontSet.getCellOffset(0),
        Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(int x, int y, String text, FontSet fontSet, int style) {
        if ((style & Graphics.BOTTOM) != 0) {
            y -= fontSet.cellHeight;
        } else if ((style & Graphics.VCENTER) != 0) {
            y -= fontSet.cellHeight / 2;
        }
        if (y >= this.viewHeight || (y + fontSet.cellHeight) <= 0) {
            return;
        }
        int length = text.length();
        if ((style & Graphics.HCENTER) != 0) {
            x -= fontSet.measureWidth(text) / 2;
        }
        if(fontSet.font == null) {
            if ((style & Graphics.RIGHT) != 0) {
                for (int i = length - 1; i >= 0; i--) {
                    int len = drawChar(x, y, text.charAt(i), fontSet, 0, this.viewWidth, true);
                    if ((x -= len) <= 0) {
                        return;
                    }
                }
            } else {
                for (int i = 0; i < length; i++) {
                    int len = drawChar(x, y, text.charAt(i), fontSet, 0, this.viewWidth, false);
                    if ((x += len) >= this.viewWidth) {
                        return;
                    }
                }
            }
            return;
        }
        if ((style & Graphics.RIGHT) != 0) {
            x -= fontSet.measureWidth(text);
        }
        this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        this.graphics.setFont(fontSet.font);
        this.graphics.setColor(fontSet.getColor());
        text = text.replace('\u00d7', '\u0153').replace('\u00f7', '\u0152')
                   .replace('\u00b6', '\u0178').replace('{', '\u2191').replace('}', '\u2193')
                   .replace('@', '\u2190').replace('|', '\u2191').replace('$', '\u2192');
        this.graphics.drawString(text, x,
        y + fontSet.getCellOffset(0),
        Graphics.TOP | Graphics.LEFT);
    }

    public void drawStringBuffer(int x, int y, StringBuffer sb, FontSet fontSet, int style) {
        // Only native fonts need a String; bitmap fonts read the buffer character by character
        // with charAt.
        if(fontSet.font != null) {
            drawString(x, y, sb.toString(), fontSet, style);
            return;
        }
        if ((style & Graphics.BOTTOM) != 0) {
            y -= fontSet.cellHeight;
        } else if ((style & Graphics.VCENTER) != 0) {
            y -= fontSet.cellHeight / 2;
        }
        if (y >= this.viewHeight || (y + fontSet.cellHeight) <= 0) {
            return;
        }
        int length = sb.length();
        if ((style & Graphics.HCENTER) != 0) {
            x -= fontSet.measureWidth(sb) / 2;
        }
        if ((style & Graphics.RIGHT) != 0) {
            for (int i = length - 1; i >= 0; i--) {
                int len = drawChar(x, y, sb.charAt(i), fontSet, 0, this.viewWidth, true);
                if ((x -= len) <= 0) {
                    return;
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                int len = drawChar(x, y, sb.charAt(i), fontSet, 0, this.viewWidth, false);
                if ((x += len) >= this.viewWidth) {
                    return;
                }
            }
        }
    }

    public void drawRect(int x, int y, int x2, int y2, int color) {
        // Corners may come in either order; since MIDP drawRect covers width+1 pixels, the outline
        // passes through both corners.
        int width = x < x2 ? x2 - x : x - x2;
        int height = y < y2 ? y2 - y : y - y2;
        this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        this.graphics.setColor(color & 0x00FFFFFF);
        this.graphics.setStrokeStyle(Graphics.SOLID);
        this.graphics.drawRect(x < x2 ? x : x2, y < y2 ? y : y2, width, height);
    }

    public void fillRect(int x, int y, int x2, int y2, int color) {
        // fillRect fills exactly width pixels, so one is added to include both corners: x 2 and x2
        // 5 give width 4, covering columns 2 to 5.
        int width = x < x2 ? x2 - x + 1 : x - x2 + 1;
        int height = y < y2 ? y2 - y + 1 : y - y2 + 1;
        this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        this.graphics.setColor(color & 0x00FFFFFF);
        this.graphics.fillRect(x < x2 ? x : x2, y < y2 ? y : y2, width, height);
    }

    /**
     * Draws the width by height part of a tile starting xoff, yoff inside it, at that same offset
     * from the anchored tile position; the clip works out to x + xoff, y + yoff.
     */
    public void drawTileClipped(int x, int y, TileSet ts, int index, int style, int xoff,
        int yoff, int width, int height) {
        Image img = ts.image;
        int col = index % ts.columns;
        int row = index / ts.columns;
        int tx = col * ts.tileWidth;
        int ty = row * ts.tileHeight;
        int wt = ts.tileWidth;
        int ht = ts.tileHeight;
        if ((style & Graphics.RIGHT) != 0) {
            x -= wt;
        } else if ((style & Graphics.HCENTER) != 0) {
            x -= wt / 2;
        }
        if ((style & Graphics.BOTTOM) != 0) {
            y -= ht;
        } else if ((style & Graphics.VCENTER) != 0) {
            y -= ht / 2;
        }
        int zx = xoff + tx;
        int zy = yoff + ty;
        int xc = x - tx;
        int yc = y - ty;
        this.graphics.setClip(zx + xc, zy + yc, width, height);
        this.graphics.drawImage(img, xc, yc, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTile(int x, int y, TileSet ts, int index, int style) {
        Image img = ts.image;
        // Tiles are numbered row by row: with 4 columns and 16-pixel tiles, index 6 is column 2,
        // row 1, at source pixel (32, 16). columns stays 0 until initGrid runs, and this division
        // then fails.
        int col = index % ts.columns;
        int row = index / ts.columns;
        int tx = col * ts.tileWidth;
        int ty = row * ts.tileHeight;
        int wt = ts.tileWidth;
        int ht = ts.tileHeight;
        if ((style & Graphics.RIGHT) != 0) {
            x -= wt;
        } else if ((style & Graphics.HCENTER) != 0) {
            x -= wt / 2;
        }
        if ((style & Graphics.BOTTOM) != 0) {
            y -= ht;
        } else if ((style & Graphics.VCENTER) != 0) {
            y -= ht / 2;
        }
        // The whole sheet is drawn shifted so the chosen tile's top-left lands at x, y, and the
        // clip, where tx + xc equals x, shows only that tile.
        int xc = x - tx;
        int yc = y - ty;
        this.graphics.setClip(tx + xc, ty + yc, wt, ht);
        this.graphics.drawImage(img, xc, yc, Graphics.TOP | Graphics.LEFT);
    }
}
