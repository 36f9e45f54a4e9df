import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game scene. It runs the stage, passes the player's commands to it and draws it; quitting
 * saves the stage in one record, and the next start goes on from it.
 */
final class Sfx extends Scene
{
	/**
	 * The sound effects that Actor plays, by number (15 hit, 17 unit lost, 18 enemy destroyed),
	 * and their priorities.
	 */
	static SoundEffect[] effects;
	static int[] priorities;
	static final String RECORD = "save";
	CLMIDlet midlet;
	Stage stage;

	// The entries are made here and loaded by the load script.
	static void init()
	{
		// The size is 19 so that index 18 is valid; the indexes are Actor's sound numbers, not
		// resource numbers.
		effects = new SoundEffect[19];
		priorities = new int[19];
		effects[15] = SoundEffect.getSound(13);
		// A higher priority cuts off a lower one that is playing, but an equal one does not.
		priorities[15] = 1;
		effects[17] = SoundEffect.getSound(14);
		priorities[17] = 3;
		effects[18] = SoundEffect.getSound(15);
		priorities[18] = 2;
	}

	public void onEnter (CLMIDlet midlet)
	{
		// The scene is entered again after a text box or a hidden screen; setup runs only once.
		if (this.midlet != null)
			return;

		this.midlet = midlet;
		midlet.frameDelay = 100L;
		// the whole key table holds the game's (key, command) pairs
		midlet.packedRange = midlet.dataBlock.length >> 1;
		// This must be set before any Stage is built, because newHero reads sprites[0].
		Actor.sprites = new TileSet[] { TileSet.get(6), TileSet.get(7), TileSet.get(8) };

		// go on from the saved game, if there is one that can be read whole
		byte[] record = ResourceLoader.readRecord(RECORD);
		if (record != null)
		{
			try
			{
				// The constructor also rebuilds the static slot positions, which read does not
				// restore.
				stage = new Stage();
				stage.read(new DataInputStream(new ByteArrayInputStream(record)));
			}
			catch (Exception ex)
			{
				// A record that cannot be read whole is dropped, and the game starts afresh.
				stage = null;
			}
		}
		if (stage == null)
			stage = new Stage();
	}

	public void update (int elapsed)
	{
		stage.update(elapsed);
	}

	public void onKeyPressed (int command)
	{
		if (command != Stage.QUIT)
		{
			stage.activate(command);
			return;
		}

		// save the game and end it
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			stage.write(new DataOutputStream(bytes));
		}
		catch (Exception ex) { }
		ResourceLoader.writeRecord(RECORD, bytes.toByteArray());
		midlet.clearStates();
	}

	public void onKeyReleased (int command)
	{
		// heal is the only command held while its key is down
		stage.ready = false;
	}

	public void paint (GameScreen screen)
	{
		// a paint may come between pushState and the end of onEnter
		if (stage != null)
			stage.draw(screen);
	}
}
