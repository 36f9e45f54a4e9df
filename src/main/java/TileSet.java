/*
 * Caches one tile sheet per index; get creates an empty entry, and initGrid must run before
 * drawing to load its image and size its tiles.
 */
import javax.microedition.lcdui.Image;

public final class TileSet {

    static TileSet[] cache;
    Image image;
    int index;
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;

    public static TileSet get(int index) {
        if (cache[index] != null) {
            return cache[index];
        }
        TileSet tileSet = new TileSet();
        tileSet.index = index;
        tileSet.columns = 0;
        tileSet.rows = 0;
        tileSet.tileWidth = 0;
        tileSet.tileHeight = 0;
        return (cache[index] = tileSet);
    }

    TileSet() {
    }

    public void initGrid(int columns, int rows) {
        this.image = ResourceLoader.loadImage(this.index);
        // A 64 by 32 image split 4 by 2 gives 16 by 16 tiles.
        this.tileWidth = this.image.getWidth() / columns;
        this.tileHeight = this.image.getHeight() / rows;
        this.columns = columns;
        this.rows = rows;
    }
}
