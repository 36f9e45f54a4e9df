/**
 * A unit standing in one of the stage's 196 slots. Tiles under 16 are live units, drawn with
 * TileSet 17 + tile.
 */
public class Unit {
	/**
	 * The unit's index in Stage.units.
	 */
	int slot;
	/**
	 * Values under 16 are live.
	 */
	int tile;
	int hp;
	boolean dead;

	Unit(int slot, int tile, int hp) {
		this.slot = slot;
		this.tile = tile;
		this.hp = hp;
	}
}
