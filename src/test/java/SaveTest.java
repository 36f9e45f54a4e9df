/*
 * Checks that quitting saves the stage and that a new MIDlet loaded afterwards restores it,
 * comparing the two through a text description; a record cut by ten bytes must instead yield a new
 * game at level 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest
{
	/**
	 * Lists the counters, then each filled slot of the 196 as index:tile/hp/flags, so equal
	 * strings mean equal saved state.
	 */
	static String describe(Stage stage)
	{
		StringBuffer text = new StringBuffer();
		int[] values = { stage.level, stage.score, stage.gold, stage.energy, stage.coins, stage.bonus,
			stage.multiplier, stage.activeSlot, stage.scrollX, stage.stats[12] };
		for (int i = 0; i < values.length; i++)
			text.append(values[i]).append(' ');
		for (int i = 0; i < 196; i++)
			if (stage.units[i] != null)
				text.append(i).append(':').append(stage.units[i].tile).append('/').append(stage.units[i].hp)
					.append('/').append(stage.slotFlags[i]).append(' ');
		describe(text.append("heroes "), stage.actorHead);
		describe(text.append("enemies "), stage.enemyHead);
		return text.toString();
	}

	static void describe(StringBuffer text, Actor actor)
	{
		// Follows next to the list's end; each actor writes 15 comma-joined values closed by a
		// space.
		for (; actor != null; actor = actor.next)
		{
			int[] values = { actor.kind, actor.slotIndex, actor.x, actor.y, actor.hp, actor.maxHp,
				actor.damage, actor.deathProgress, actor.drift, actor.sway, actor.targetX, actor.targetY,
				actor.state, actor.timer, actor.kills };
			for (int i = 0; i < values.length; i++)
				text.append(values[i]).append(i + 1 < values.length ? ',' : ' ');
		}
	}

	@Test
	public void quittingSavesTheGameAndTheNextStartGoesOnFromIt() throws Exception
	{
		Sfx game = Phone.game();
		assertEquals("no record gives a new game", 0, game.stage.level);
		game.onKeyPressed(Stage.NEXT);
		game.onKeyPressed(Stage.SEND);
		GameTest.run(game, 30);
		String played = describe(game.stage);
		// The game must have moved on, with enemies and a hero out of state 0, or the round trip
		// would compare a fresh stage with itself.
		assertTrue(played, game.stage.enemyHead != null && game.stage.actorHead.state != 0);

		game.onKeyPressed(Stage.QUIT);
		assertNull(game.midlet.currentState());
		assertEquals(played, describe(Phone.load(Phone.midlet()).stage));

		// a record cut short starts a new game
		byte[] record = ResourceLoader.readRecord(Sfx.RECORD);
		byte[] cut = new byte[record.length - 10];
		System.arraycopy(record, 0, cut, 0, cut.length);
		ResourceLoader.writeRecord(Sfx.RECORD, cut);
		assertEquals(0, Phone.load(Phone.midlet()).stage.level);
	}
}
