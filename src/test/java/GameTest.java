/*
 * Drives the game scene as the MIDlet would: run() gives Stage a number of 100 ms updates, and
 * onKeyPressed and onKeyReleased send the key table's commands. enemy() pushes a hand-set actor
 * onto the head of the enemy list. park() adds a far-off hovering raider. Stage.update starts a
 * new wave whenever no enemy sets bit 8, so without the parked raider the next wave would spawn
 * raiders into the test. Each test follows one rule through enough updates to see its result.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * The game scene as the MIDlet drives it: updates of 100 ms and the commands of the key table.
 */
public class GameTest
{
	static void run(Sfx game, int updates)
	{
		for (int i = 0; i < updates; i++)
			game.update(100);
	}

	static Actor enemy(Stage stage, int kind, int state, int x)
	{
		Actor enemy = new Actor(stage, kind);
		enemy.state = state;
		enemy.x = x;
		enemy.y = 60;
		enemy.next = stage.enemyHead;
		stage.enemyHead = enemy;
		return enemy;
	}

	// a raider far away that only hovers (state 12) keeps the wave from ending
	static void park(Stage stage)
	{
		enemy(stage, 1, 12, 5000);
	}

	static boolean contains(Actor list, Actor actor)
	{
		for (; list != null; list = list.next)
			if (list == actor)
				return true;
		return false;
	}

	static int liveUnits(Stage stage)
	{
		int count = 0;
		// unitAt counts only live units, so the first index it returns null for is the count.
		while (stage.unitAt(count) != null)
			count++;
		return count;
	}

	@Test
	public void heroLandsOnAUnitHealsWhileTheKeyIsHeldAndRisesWhenItIsUsedUp() throws Exception
	{
		Sfx game = Phone.game();
		Stage stage = game.stage;
		park(stage);
		Actor hero = stage.actorHead;
		int slot = stage.activeSlot;
		// Leaves 300 hp missing so the healing has room to show.
		hero.hp = hero.maxHp - 300;
		game.onKeyPressed(Stage.SEND);
		run(game, 1);
		// The hero is in state 0 after the first update, so Stage.update moves the queued unit's
		// slot to him and clears the queue.
		assertEquals(slot, hero.slotIndex);
		assertNull(stage.queued);
		for (int i = 0; i < 100 && hero.state != 5; i++)
			run(game, 1);
		// State 5 is reached with the hero standing on the slot's centre, 18 pixels in from its x.
		assertEquals(Stage.slotX[slot] + 18, hero.x);

		int hp = hero.hp;
		game.onKeyPressed(Stage.HEAL);
		run(game, 1);
		// While the key is held the test expects 1 + 85 hp per update, and after release 1.
		assertEquals(hp + 1 + 85, hero.hp);
		game.onKeyReleased(Stage.HEAL);
		run(game, 1);
		assertEquals(hp + 1 + 85 + 1, hero.hp);
		game.onKeyPressed(Stage.HEAL);
		for (int i = 0; i < 10 && stage.units[slot] != null; i++)
			run(game, 1);
		// Healing uses up the unit. Stage.update then removes it, and the test expects 100 bonus
		// and 100 coins spent.
		assertNull(stage.units[slot]);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(100, stage.bonus);
		assertEquals(900, stage.coins);

		run(game, 1);
		// With the unit gone, the hero is called back to state 4 and rises to the top.
		assertEquals(-1, hero.slotIndex);
		assertEquals(4, hero.state);
		for (int i = 0; i < 100 && hero.state != 0; i++)
			run(game, 1);
		assertTrue(hero.y < Actor.sprites[0].tileHeight);
	}

	@Test
	public void commandsMoveTheActiveSlotCallTheHeroBackAndMute() throws Exception
	{
		Sfx game = Phone.game();
		Stage stage = game.stage;
		// The first live unit is slot 129, which is row 9, column 3; column 3 is 5 high, so it
		// fills rows 9 to 13.
		assertEquals(129, stage.activeSlot);
		game.onKeyPressed(Stage.NEXT);
		// Slots 130 to 133 have no unit that high, so the next live unit is slot 134 in column 8.
		// Its x is 288, and 288 + 36 > 176 scrolls the view to 288 + 36 - 176 = 148.
		assertEquals(134, stage.activeSlot);
		assertEquals(288 + 36 - 176, stage.scrollX);
		game.onKeyPressed(Stage.PREVIOUS);
		assertEquals(129, stage.activeSlot);
		// Going back to slot 129 at x 108, which is less than 148, scrolls left to 108.
		assertEquals(108, stage.scrollX);

		Actor hero = stage.actorHead;
		hero.slotIndex = 129;
		hero.state = 5;
		// SEND on the hero's own slot calls him back instead of queuing the unit.
		game.onKeyPressed(Stage.SEND);
		assertEquals(-1, hero.slotIndex);
		assertEquals(4, hero.state);
		assertNull(stage.queued);

		game.onKeyPressed(Stage.MUTE);
		assertTrue(SoundEffect.muted);
		game.onKeyPressed(Stage.MUTE);
		assertFalse(SoundEffect.muted);
	}

	@Test
	public void raiderAbductsAUnitAndLeaves() throws Exception
	{
		Sfx game = Phone.game();
		Stage stage = game.stage;
		park(stage);
		Unit first = stage.unitAt(0);
		stage.slotFlags[first.slot] |= 0x20;
		Actor raider = enemy(stage, 1, 15, 100);
		// five shielded units taken before: the sixth makes it leave
		raider.kills = 5 << 8;
		boolean held = false;
		for (int i = 0; i < 200 && contains(stage.enemyHead, raider); i++)
		{
			run(game, 1);
			held |= raider.slots[0] == first;
		}
		assertTrue(held);
		assertFalse(contains(stage.enemyHead, raider));
		// The test expects energy to fall by 4 for each of 14 updates, and the taken unit is left
		// in its slot.
		assertEquals(500 - 14 * 4, stage.energy);
		assertSame(first, stage.units[first.slot]);
	}

	@Test
	public void raiderKilledByTheHeroPaysGold() throws Exception
	{
		Sfx game = Phone.game();
		Stage stage = game.stage;
		park(stage);
		Actor raider = enemy(stage, 1, 12, stage.actorHead.x + 40);
		game.onKeyPressed(Stage.ATTACK);
		assertSame(raider, stage.focus);
		for (int i = 0; i < 50 && raider.hp > 0; i++)
			run(game, 1);
		assertEquals(0, raider.hp);
		// The raider is worth 200 gold.
		assertEquals(1000 + 200, stage.gold);
	}

	@Test
	public void shieldedUnitDrainsEnergyUntilShieldsDrop() throws Exception
	{
		Sfx game = Phone.game();
		Stage stage = game.stage;
		Unit unit = stage.unitAt(0);
		stage.slotFlags[unit.slot] |= 0x20;
		Actor raider = enemy(stage, 1, 12, 5000);
		raider.slots[0] = unit;
		stage.energy = 8;
		run(game, 1);
		// A shielded unit costs 4 energy per update and loses no hp.
		assertEquals(4, stage.energy);
		assertEquals(60, unit.hp);
		run(game, 1);
		assertEquals(0, stage.energy);
		assertEquals(0, stage.slotFlags[unit.slot] & 0x20);
		// Once energy reaches 0, Stage.update clears the shield bit in every slot, including slot
		// 186 (row 13, column 4), which MakeData shields.
		assertEquals(0, stage.slotFlags[13 * 14 + 4] & 0x20);
		run(game, 1);
		// Without its shield, the unit loses 1 hp.
		assertEquals(59, unit.hp);
	}

	@Test
	public void bossTakesTheFocusDrainsUnitsAndSinksOnThemWhenKilled() throws Exception
	{
		Sfx game = Phone.game();
		Stage stage = game.stage;
		park(stage);
		Actor boss = enemy(stage, 2, 8, 197);
		run(game, 1);
		assertSame(boss, stage.focus);
		assertEquals(10000, stage.energy);
		run(game, 1);
		// Stage.update switches a boss in state 8 or 9 to state 13 once its x is exactly 207,
		// which this boss reaches from 197 by the second update.
		assertEquals(13, boss.state);

		boolean drained = false;
		for (int i = 0; i < 300 && boss.hp > 0; i++)
		{
			run(game, 1);
			for (int slot = 0; slot < 3; slot++)
				drained |= boss.slots[slot] != null && boss.slots[slot].hp < 60;
		}
		assertTrue(drained);
		assertEquals("killed by the hero", 0, boss.hp);

		int units = liveUnits(stage);
		// A seeded generator makes the boss's sinking repeat the same way on every run.
		Stage.randomizer = new Random(1);
		run(game, 10);
		assertFalse(contains(stage.enemyHead, boss));
		// slotY[120] is 20 + 8 * 12 = 116.
		assertTrue(boss.y > Stage.slotY[120] - 10);
		assertTrue(liveUnits(stage) < units);
	}

	@Test
	public void waveEndsAndTheNextBiggerOneComes() throws Exception
	{
		Sfx game = Phone.game();
		Stage stage = game.stage;
		stage.bonus = 100;
		// With no hero, nextWave has to make a new one.
		stage.actorHead = null;
		StringBuffer waves = new StringBuffer();
		for (int wave = 1; wave <= 3; wave++)
		{
			run(game, 1);
			for (Actor enemy = stage.enemyHead; enemy != null; enemy = enemy.next)
			{
				waves.append(enemy.kind);
				assertTrue(enemy.kind == 1 ? enemy.state == 13 || enemy.state == 18 : enemy.state == (enemy.x < 207 ? 8 : 9));
				// Actors with 0 hp and deathProgress 100 are dropped by removeFinished, so the
				// next update finds no enemy setting bit 8 and starts the next wave.
				enemy.hp = 0;
				enemy.deathProgress = 100;
			}
			waves.append(' ');
		}
		// Level n spawns n / 2 + 1 raiders, so 1, 2 and 2, and level 3 adds a boss. spawn pushes
		// each new enemy on the front of the list, so the boss, spawned last, is listed first.
		assertEquals("1 11 211 ", waves.toString());
		assertEquals(3, stage.level);
		// The bonus is added to the score once and then reset to 0.
		assertEquals(100, stage.score);
		assertNotNull(stage.actorHead);
	}

	@Test
	public void claimUnitSkipsHeldUnitsAndThoseOutOfRange() throws Exception
	{
		Stage stage = Phone.game().stage;
		// the units of column 3 stand in slots 129, 143, ..., their centres at 126
		assertSame(stage.units[129], stage.claimUnit(126, 126));
		stage.actorHead.slots[1] = stage.units[129];
		assertSame(stage.units[143], stage.claimUnit(126, 126));
		// The range 127 to 161 misses column 3's centre at 126 and column 4's at 162, so there is
		// nothing to claim.
		assertNull(stage.claimUnit(127, 161));
	}
}
