import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game's state and rules: the units in their 196 slots, the hero, the waves of enemies, the
 * player's commands and the drawing of it all.
 */
public class Stage {
	// the player's commands, as the key table gives them
	static final int PREVIOUS = 16, NEXT = 17, SEND = 18, HEAL = 19, ATTACK = 20, MUTE = 21, QUIT = 22;
	// the width of the view that Actor keeps its actors in (scrollX + 17 to scrollX + 158)
	static final int VIEW_WIDTH = 176;
	/**
	 * These are static and shared by every Stage; each constructor refills them from resource 9.
	 */
	static int[] slotX, slotY;
	static Random randomizer = new Random();

	Unit[] units = new Unit[196];
	int[] slotFlags = new int[196];
	int[] stats = new int[13];
	int multiplier;
	int scrollX;
	int tick;
	int activeSlot;
	Actor focus;
	Actor actorHead;
	Actor enemyHead;
	int gold;
	int score;
	int energy;
	int coins;
	int bonus;
	int flags;
	int level;
	Unit queued;
	boolean ready;
	StringBuffer text = new StringBuffer(20);

	/**
	 * A new game from the stage resource: start values, then each slot's position, unit tile
	 * (-1 for none) and flags.
	 */
	Stage() {
		DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(ResourceLoader.readResource(9, null, 0)));
		try {
			gold = stream.readShort();
			energy = stream.readShort();
			coins = stream.readShort();
			// read() gives 0 to 255, while this field is saved later as an int.
			multiplier = stream.read();
			for (int i = 0; i < stats.length; i++) {
				stats[i] = stream.read();
			}
			int unitHp = stream.readShort();
			slotX = new int[196];
			slotY = new int[196];
			for (int i = 0; i < 196; i++) {
				slotX[i] = stream.readShort();
				slotY[i] = stream.readShort();
				// This is a signed read, so the 0xFF byte gives -1 for an empty slot.
				int tile = stream.readByte();
				slotFlags[i] = stream.read();
				if (tile >= 0) {
					units[i] = new Unit(i, tile, unitHp);
				}
			}
		} catch (IOException e) {
		}
		// the first live unit is the active one
		activeSlot = -1;
		// Starting from -1, NEXT finds the first live unit; with the shipped stage that is slot
		// 129 (row 9, column 3).
		activate(NEXT);
		actorHead = newHero();
	}

	static int random(int n) {
		return randomizer.nextInt(n);
	}

	static boolean isLive(Unit unit) {
		return unit != null && unit.tile < 16;
	}

	Actor newHero() {
		Actor hero = new Actor(this, 0);
		// The hero starts centred in the view: scrollX + 88.
		hero.x = scrollX + VIEW_WIDTH / 2;
		hero.y = Actor.sprites[0].tileHeight;
		return hero;
	}

	/**
	 * A live unit whose centre lies in from..to and that no actor holds; null when none.
	 */
	Unit claimUnit(int from, int to) {
		for (int i = 0; i < 196; i++) {
			// slotX + 18 is the slot's centre, half of the 36-pixel spacing.
			if (isLive(units[i]) && slotX[i] + 18 >= from && slotX[i] + 18 <= to
					&& !isHeld(units[i], actorHead) && !isHeld(units[i], enemyHead)) {
				return units[i];
			}
		}
		return null;
	}

	static boolean isHeld(Unit unit, Actor list) {
		for (Actor actor = list; actor != null; actor = actor.next) {
			for (int i = 0; i < 3; i++) {
				if (actor.slots[i] == unit) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The n-th live unit counting from slot 0; null when there are fewer.
	 */
	Unit unitAt(int n) {
		for (int i = 0; i < 196; i++) {
			// Because of the short-circuit, n counts down only on live units.
			if (isLive(units[i]) && n-- == 0) {
				return units[i];
			}
		}
		return null;
	}

	void activate(int command) {
		Actor hero = actorHead;
		switch (command) {
		case PREVIOUS:
		case NEXT:
			int step = command == NEXT ? 1 : -1;
			// If no live unit lies further in that direction, activeSlot stays as it was.
			for (int i = activeSlot + step; i >= 0 && i < 196; i += step) {
				if (isLive(units[i])) {
					activeSlot = i;
					break;
				}
			}
			// The view scrolls just enough to show the slot's 36-pixel cell; slot 134 at x 288
			// gives scrollX = 288 + 36 - 176 = 148.
			if (slotX[activeSlot] < scrollX) {
				scrollX = slotX[activeSlot];
			}
			if (slotX[activeSlot] + 36 > scrollX + VIEW_WIDTH) {
				scrollX = slotX[activeSlot] + 36 - VIEW_WIDTH;
			}
			return;
		case SEND:
			if (hero == null) {
				return;
			}
			// Sending the hero to his own slot, or to a slot whose unit has gone, calls him back.
			if (hero.slotIndex == activeSlot || units[activeSlot] == null) {
				hero.slotIndex = -1;
				if (hero.state == 3 || hero.state == 5 || hero.state == 6) {
					hero.state = 4;
				}
			} else {
				// The queued unit is handed to the hero only after an update finds him in state 0.
				queued = units[activeSlot];
			}
			return;
		case HEAL:
			if (hero != null && hero.state == 5) {
				hero.state = 6;
			}
			// holds until the key is released
			ready = true;
			return;
		case ATTACK:
			focus = null;
			if (hero == null) {
				return;
			}
			for (Actor enemy = enemyHead; enemy != null; enemy = enemy.next) {
				// The focus is the live enemy nearest in x; on a tie the one earlier in the list
				// stays.
				if (enemy.hp > 0 && (focus == null
						|| Math.abs(enemy.x - hero.x) < Math.abs(focus.x - hero.x))) {
					focus = enemy;
				}
			}
			return;
		case MUTE:
			SoundEffect.muted = !SoundEffect.muted;
			return;
		}
	}

	void update(int elapsed) {
		tick += elapsed;
		// This is cleared every tick so that the bits the actors set describe this tick only.
		flags = 0;
		for (Actor actor = actorHead; actor != null; actor = actor.next) {
			actor.update(this);
		}
		for (Actor actor = enemyHead; actor != null; actor = actor.next) {
			actor.update(this);
		}
		// The queued target is taken only after the actors have updated, so the hero moves on the
		// next tick.
		if (actorHead != null && actorHead.state == 0 && queued != null) {
			actorHead.slotIndex = queued.slot;
			queued = null;
		}
		actorHead = removeFinished(actorHead);
		enemyHead = removeFinished(enemyHead);
		// A used-up or dead unit leaves its slot empty, and claimUnit and unitAt then skip it.
		for (int i = 0; i < 196; i++) {
			if (units[i] != null && (units[i].dead || units[i].hp <= 0)) {
				units[i] = null;
			}
			// When energy reaches 0, every slot loses its shield, not only the held ones.
			if (energy == 0) {
				slotFlags[i] &= ~0x20;
			}
		}
		for (Actor enemy = enemyHead; enemy != null; enemy = enemy.next) {
			if (enemy.kind == 2 && (enemy.state == 8 || enemy.state == 9) && enemy.x == 207) {
				enemy.state = 13;
			}
		}
		// Every enemy that is not dying sets bit 8, so none set means the wave is over.
		if ((flags & 8) == 0) {
			nextWave();
		}
	}

	/**
	 * Drops the actors whose death has played out from the list.
	 */
	static Actor removeFinished(Actor head) {
		if (head == null) {
			return null;
		}
		// The recursion is as deep as the list is long.
		head.next = removeFinished(head.next);
		return head.hp == 0 && head.deathProgress == 100 ? head.next : head;
	}

	void nextWave() {
		level++;
		score += bonus;
		bonus = 0;
		if (actorHead == null) {
			actorHead = newHero();
		}
		// Level 1 brings 1 raider, levels 2 and 3 bring 2, and level 4 brings 3.
		for (int i = level / 2 + 1; i > 0; i--) {
			Actor raider = spawn(1);
			// abduct after patrolling, or hunt the hero
			raider.state = random(2) == 0 ? 13 : 18;
			raider.timer = 20 + random(40);
		}
		// Every third level also brings a boss, spawned last and so at the head of the list.
		if (level % 3 == 0) {
			Actor boss = spawn(2);
			boss.y = 60;
			boss.state = boss.x < 207 ? 8 : 9;
		}
	}

	/**
	 * An enemy of the kind at either edge of the view, added to the enemy list.
	 */
	Actor spawn(int kind) {
		Actor enemy = new Actor(this, kind);
		// New enemies appear 20 pixels beyond either edge of the view.
		enemy.x = random(2) == 0 ? scrollX - 20 : scrollX + VIEW_WIDTH + 20;
		enemy.y = 40 + random(40);
		enemy.next = enemyHead;
		enemyHead = enemy;
		return enemy;
	}

	void draw(GameScreen screen) {
		// fillRect takes inclusive corners, hence the -1.
		screen.fillRect(0, 0, screen.viewWidth - 1, screen.viewHeight - 1, 0xFF101830);
		for (int i = 0; i < 196; i++) {
			if (units[i] != null) {
				// A unit is drawn with its bottom centre at the slot's centre x and at slotY + 18.
				screen.drawTile(slotX[i] - scrollX + 18, slotY[i] + 18, TileSet.get(17 + units[i].tile), 0,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		for (Actor actor = actorHead; actor != null; actor = actor.next) {
			actor.draw(screen, this);
		}
		for (Actor actor = enemyHead; actor != null; actor = actor.next) {
			actor.draw(screen, this);
		}
		// An empty active slot is framed at the size of tile set 17.
		TileSet cell = TileSet.get(17 + (units[activeSlot] == null ? 0 : units[activeSlot].tile));
		int frameX = slotX[activeSlot] - scrollX + 18 - (cell.tileWidth >> 1);
		screen.drawRect(frameX - 1, slotY[activeSlot] + 17 - cell.tileHeight, frameX + cell.tileWidth,
				slotY[activeSlot] + 18, 0xFFFFFF00);

		FontSet font = FontSet.getGlyphFont(3);
		// The two value rows sit at the bottom of the view.
		int top = screen.viewHeight - 2 * font.cellHeight;
		drawValue(screen, font, 0, gold, 2, top, 0);
		drawValue(screen, font, 1, energy, 2, top + font.cellHeight, 0);
		drawValue(screen, font, 2, score, screen.viewWidth - 2, top, Graphics.RIGHT);
		drawValue(screen, font, 3, level, screen.viewWidth - 2, top + font.cellHeight, Graphics.RIGHT);
	}

	/**
	 * Draws a text line as the label, then the value.
	 */
	void drawValue(GameScreen screen, FontSet font, int line, int value, int x, int y, int style) {
		text.setLength(0);
		ResourceLoader.appendString(text, line).append(' ').append(value);
		screen.drawStringBuffer(x, y, text, font, style);
	}

	/**
	 * Writes what the stage needs to go on: its values, each slot's unit and flags, then the hero
	 * list and the enemy list.
	 */
	void write(DataOutputStream stream) throws IOException {
		// read must take these fields in the same order and widths.
		stream.writeInt(level);
		stream.writeInt(score);
		stream.writeInt(gold);
		stream.writeInt(energy);
		stream.writeInt(coins);
		stream.writeInt(bonus);
		for (int i = 0; i < stats.length; i++) {
			stream.write(stats[i]);
		}
		stream.writeInt(multiplier);
		stream.writeShort(activeSlot);
		stream.writeShort(scrollX);
		for (int i = 0; i < 196; i++) {
			// A tile must fit in a signed byte and hp in a short to read back unchanged.
			stream.write(units[i] == null ? -1 : units[i].tile);
			stream.writeShort(units[i] == null ? 0 : units[i].hp);
			stream.write(slotFlags[i]);
		}
		Actor.write(stream, actorHead);
		Actor.write(stream, enemyHead);
	}

	void read(DataInputStream stream) throws IOException {
		level = stream.readInt();
		score = stream.readInt();
		gold = stream.readInt();
		energy = stream.readInt();
		coins = stream.readInt();
		bonus = stream.readInt();
		for (int i = 0; i < stats.length; i++) {
			stats[i] = stream.readUnsignedByte();
		}
		multiplier = stream.readInt();
		activeSlot = stream.readShort();
		scrollX = stream.readShort();
		for (int i = 0; i < 196; i++) {
			int tile = stream.readByte();
			int hp = stream.readShort();
			// Units are rebuilt as new objects carrying their slot index.
			units[i] = tile < 0 ? null : new Unit(i, tile, hp);
			slotFlags[i] = stream.readUnsignedByte();
		}
		// Actor.read builds kind 0 actors from the stats read above.
		actorHead = Actor.read(stream, this);
		enemyHead = Actor.read(stream, this);
	}
}
