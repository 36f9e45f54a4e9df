/*
 * Moves, fights and draws the actors on a scrolling stage, keeping them in a singly linked chain
 * through next that starts at stage.actorHead. Each tick, update advances the animation and
 * handles dying. It then deals damage to the focus target and to up to three held units,
 * regenerates one hp, and runs a state machine for the actor's kind. Kind 0 earns gold for kills,
 * and any other kind costs 60 gold per kill. draw renders the sprite, a health bar and beams to
 * held units and the target. write and read serialize the whole chain recursively, ending it with
 * a zero byte.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor {
	/**
	 * Indexed by kind; the constructor reads the tile heights of entries 0 and 1, so they must be
	 * loaded before any Actor is built.
	 */
	static TileSet[] sprites;

	Actor next;
	int kind;
	int x;
	int y;
	int hp;
	int maxHp;
	int deathProgress;
	int damage;
	int drift;
	int sway;
	int targetX;
	int targetY;
	int frame;
	/**
	 * Packs the frame count in the bits above the low four and the first frame in the low four
	 * bits: 33 loops 2 frames from frame 1, 52 loops 3 frames from frame 4, and 19 or 16 show a
	 * single frame, 3 or 0.
	 */
	int animBase;
	int state;
	int timer;
	int kills;
	Unit[] slots = new Unit[3];
	/**
	 * -1 means no stage slot; readShort sign-extends, so -1 survives a write/read round trip.
	 */
	int slotIndex = -1;
	Actor target;
	int barOffset;

	Actor(Stage stage, int kind) {
		this.kind = kind;
		state = 0;
		animBase = 16;
		switch (kind) {
		default:
			break;
		case 0:
			// With stats 12, 10 and 11 at 0, 0 and 1 the sum is 6, giving hp 540 and damage 6
			// times the multiplier.
			hp = 90 * (stage.stats[12] + 4 + stage.stats[10] + (stage.stats[11] << 1));
			damage = stage.multiplier * (stage.stats[12] + 4 + stage.stats[10] + (stage.stats[11] << 1));
			// Unary minus applies before the shift, so a height of 31 gives -16 and the beam
			// anchor sits above the sprite's centre.
			barOffset = -sprites[0].tileHeight >> 1;
			break;
		case 1:
			hp = 60;
			damage = 1;
			barOffset = sprites[1].tileHeight >> 2;
			break;
		case 2:
			hp = 180;
			damage = 2;
			break;
		}
		maxHp = hp;
	}

	void draw(GameScreen screen, Stage stage) {
		int screenX = x - stage.scrollX;
		int screenY = y;
		screen.drawTile(screenX, screenY, sprites[kind], frame, Graphics.HCENTER | Graphics.VCENTER);
		// A dead actor draws only a 3-frame overlay that advances every 200 ticks, with no bar and
		// no beams.
		if (hp == 0) {
			screen.drawTile(screenX, screenY, TileSet.get(101), stage.tick % 600 / 200,
					Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		if (hp < maxHp) {
			int barY = screenY - (sprites[kind].tileHeight >> 1) - 4;
			// filled runs from 0 to 20 px; the bar turns red at a quarter or less, e.g. maxHp 60
			// and hp 15 gives 60 <= 60.
			int filled = hp * 20 / maxHp;
			screen.fillRect(screenX - 10, barY + 1, screenX + 10, barY + 3, 0xFF9F6E31);
			screen.fillRect(screenX - 10, barY + 1, screenX - 10 + filled, barY + 3,
					hp << 2 <= maxHp ? 0xFFFF0000 : 0xFFFFFD29);
		}

		// beams to held units
		int beamY = screenY + barOffset;
		for (int i = 0; i < 3; i++) {
			if (slots[i] != null) {
				Unit unit = slots[i];
				int targetScreenX = Stage.slotX[unit.slot] - stage.scrollX + 18;
				int targetScreenY = Stage.slotY[unit.slot] - TileSet.get(unit.tile + 17).tileHeight * 3 / 4 + 18;
				// The same 0x20 flag makes update drain stage.energy instead of the unit's hp.
				if ((stage.slotFlags[unit.slot] & 0x20) != 0) {
					screen.drawTile(targetScreenX, targetScreenY, TileSet.get(12), stage.tick / 200 % 5,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				screen.drawLine(screenX - 1, beamY, targetScreenX - 1, targetScreenY, 0xFF7F0000);
				screen.drawLine(screenX + 1, beamY, targetScreenX + 1, targetScreenY, 0xFF7F0000);
				// Adding random(50)*257 (0x101) raises green and blue equally, so the beam
				// flickers between red and pink.
				screen.drawLine(screenX, beamY, targetScreenX, targetScreenY, 0xFFFF0000 + Stage.random(50) * 257);
			}
		}

		// combat link to focus target
		if (target == null) {
			return;
		}
		int tgtScreenX = target.x - stage.scrollX;
		int tgtScreenY = target.y + target.barOffset;
		int color1 = 0xFF7F0000;
		int color2 = 0xFFFF0000;
		if (kind == 0) {
			color1 = 0xFF002D7F;
			color2 = 0xFF0055FF;
			beamY -= 3;
			tgtScreenY -= 3;
		}
		screen.drawLine(screenX - 1, beamY, tgtScreenX - 1, tgtScreenY, color1);
		screen.drawLine(screenX + 1, beamY, tgtScreenX + 1, tgtScreenY, color1);
		screen.drawLine(screenX, beamY, tgtScreenX, tgtScreenY, color2 + Stage.random(50) * 257);
	}

	void update(Stage stage) {
		// animBase drops back to 16 only at the start of the kind 0 branch, so other kinds keep
		// animation 52 once hurt.
		if (hp < maxHp >> 1) {
			animBase = 52;
		}
		frame = stage.tick / 400 % (animBase >> 4) + (animBase & 15);
		// Once the unit at slotIndex is gone, activate(18) runs with activeSlot pointed at that
		// slot, and activeSlot is restored afterwards.
		if (slotIndex >= 0 && stage.units[slotIndex] == null) {
			int savedSlot = stage.activeSlot;
			stage.activeSlot = slotIndex;
			stage.activate(18);
			stage.activeSlot = savedSlot;
		}

		if (hp <= 0) {
			if (stage.focus == this) {
				stage.focus = null;
			}
			deathProgress += 10;
			if (deathProgress > 100) {
				deathProgress = 100;
			}
			if (kind != 2) {
				return;
			}
			// Eases kind 2 toward slotY[120]; the divisor stays at 10 or more, so at deathProgress
			// 10 it moves a tenth of the gap and at 100 the whole gap.
			y += 10 * (Stage.slotY[120] - y) / (110 - deathProgress);
			// The unit sweep below runs only on the tick deathProgress reaches 80.
			if (deathProgress != 80) {
				return;
			}
			Unit[] units = stage.units;
			// shift the random mask until at most four bits remain set
			int mask = Stage.random(1 << 30);
			// The loop shifts at least once, then keeps shifting until the mask's population count
			// is four or fewer.
			int bits;
			do {
				bits = 0;
				mask >>= 1;
				for (int bit = 31; bit >= 0; bit--) {
					if ((1 << bit & mask) != 0) {
						bits++;
					}
				}
			} while (bits > 4);
			for (int u = 195; u >= 0; u--) {
				Unit unit = units[u];
				if (unit == null || unit.tile >= 16) {
					continue;
				}
				int dx = Stage.slotX[u] + 18 - x;
				// At state 10 or above, only units within 36 px are hit, and each in-range unit
				// consumes one mask bit that decides it; below 10, every unit with tile under 16
				// is destroyed.
				if (state >= 10) {
					if (dx < -36 || dx > 36) {
						continue;
					}
					mask >>= 1;
					if ((mask & 1) == 0) {
						continue;
					}
				}
				unit.hp = 0;
				stage.gold -= 100;
				int sfxId = 17;
				Sfx.effects[sfxId].play(Sfx.priorities[sfxId]);
			}
			return;
		}

		if (target != null) {
			if (target.hp <= 0) {
				target = null;
			} else {
				int sfxId = 15;
				Sfx.effects[sfxId].play(Sfx.priorities[sfxId]);
				target.hp -= damage;
				// A kind 2 target loses damage twice per tick.
				if (target.kind == 2) {
					target.hp -= damage;
				}
				if (target.hp <= 0) {
					if (target.kind != 2) {
						int sfxEnd = 18;
						Sfx.effects[sfxEnd].play(Sfx.priorities[sfxEnd]);
					}
					// A kind 0 kill pays 200 or 500 at level 0 and 25 or 100 at level 1, for a
					// kind 1 target or any other kind; at level 2 or higher it pays nothing.
					int level = stage.score / 10000;
					int gain = 0;
					if (kind != 0) {
						gain = -60;
					} else if (level < 2) {
						if (target.kind == 1) {
							gain = 200 - level * 175;
						} else {
							gain = 500 - level * 400;
						}
					}
					stage.gold += gain;
					target.hp = 0;
					target = null;
				}
			}
		}
		for (int slot = 0; slot < 3; slot++) {
			if (slots[slot] != null) {
				Unit unit = slots[slot];
				int sfxId = 15;
				Sfx.effects[sfxId].play(Sfx.priorities[sfxId]);
				if ((stage.slotFlags[unit.slot] & 0x20) == 0) {
					unit.hp -= damage;
					if (unit.hp <= 0) {
						unit.hp = 0;
						slots[slot] = null;
						stage.gold -= 100;
						int sfxDead = 17;
						Sfx.effects[sfxDead].play(Sfx.priorities[sfxDead]);
					}
				} else {
					// A held unit in a 0x20 slot is never hurt; energy pays four times the damage
					// instead, floored at 0.
					stage.energy -= damage * 4;
					if (stage.energy < 0) {
						stage.energy = 0;
					}
				}
			}
		}

		if (hp < maxHp) {
			hp++;
		}
		switch (kind) {
		case 0:
			animBase = 16;
			// The loop runs once: only state 1, and state 4 while y is at least the sprite height,
			// leave the switch and reach the ascent below; every other state returns.
			while (true) {
				switch (state) {
				case 0:
					animBase = 19;
					if (stage.focus != null) {
						state = 2;
						return;
					}
					// Idle keeps x inside the window from scrollX+17 to scrollX+158.
					if (x > stage.scrollX + 158) {
						x -= 7;
						animBase = 33;
					}
					if (x < stage.scrollX + 17) {
						x += 7;
						animBase = 33;
					}
					if (stage.queued != null) {
						return;
					}
					if (slotIndex < 0) {
						return;
					}
					state = 3;
					return;
				case 2:
					animBase = 33;
					Actor foe = stage.focus;
					target = null;
					if (foe == null || foe.hp <= 0) {
						state = 0;
						return;
					}
					if (foe.x < x - 72) {
						x -= 7;
						return;
					}
					if (foe.x > x + 72) {
						x += 7;
						return;
					}
					animBase = 19;
					target = foe;
					return;
				case 3:
					animBase = 33;
					if (slotIndex < 0) {
						return;
					}
					targetX = Stage.slotX[slotIndex] + 18;
					targetY = Stage.slotY[slotIndex] - (sprites[0].tileHeight >> 1) + 12;
					if (targetX < x - 72) {
						x -= 7;
						return;
					}
					if (targetX > x + 72) {
						x += 7;
						return;
					}
					if (targetY <= y + 8) {
						x = targetX;
						y = targetY;
						state = 5;
						return;
					}
					// Since 208/25 is about 8.32 px against the fixed 8 px descent, the path is
					// close to straight, e.g. dx 50 and dy 80 gives 50*208/2000 = 5.
					x += (targetX - x) * 208 / (25 * (targetY - y));
					y += 8;
					return;
				case 4:
					if (y < sprites[0].tileHeight) {
						state = 0;
						return;
					}
					break;
				case 5:
					if (stage.queued == null) {
						return;
					}
					state = 4;
					drift = 0;
					return;
				case 1:
					break;
				case 6:
					frame = 0;
					if (!stage.ready) {
						return;
					}
					// Repair adds 85 hp per ready tick; on reaching maxHp it marks the unit dead,
					// moves 100 from coins to bonus and parks in state 5.
					hp += 85;
					if (hp < maxHp) {
						return;
					}
					if (slotIndex < 0) {
						return;
					}
					stage.units[slotIndex].dead = true;
					hp = maxHp;
					state = 5;
					stage.coins -= 100;
					stage.bonus += 100;
					return;
				default:
					return;
				}
				break;
			}
			y -= 8;
			x += drift;
			animBase = 33;
			return;
		case 1:
			stage.flags |= 8;
			animBase = 33;
			// sway cycles -5 to 6, bobbing y a few pixels, while positive drift sinks the actor 5
			// px per tick until spent.
			if (sway > 0) {
				y += sway - 3;
			} else {
				y -= sway + 3;
			}
			sway++;
			if (sway > 6) {
				sway -= 12;
			}
			if (drift > 0) {
				drift -= 5;
				y += 5;
			}
			timer--;
			// Kind 1 runs a grab cycle: patrol (13/14, 18/19), choose (15), approach (16/21), hold
			// (17), drain (10), flee (11), attack the chain head (22 and the default 23).
			switch (state) {
			case 13:
			case 18:
				// When the timer expires, 13 and 14 both jump to 15 and 18 and 19 both jump to 20.
				if (timer <= 0) {
					state += 2;
					return;
				}
				// fall through
			case 8:
				x += 5;
				if (x < stage.scrollX + 158) {
					return;
				}
				state++;
				return;
			case 14:
			case 19:
				if (timer <= 0) {
					state++;
					return;
				}
				// fall through
			case 9:
				x -= 5;
				if (x > stage.scrollX + 17) {
					return;
				}
				state--;
				return;
			case 10: {
				animBase = 19;
				Unit unit = slots[0];
				unit.hp -= damage >> 1;
				if (unit.hp > 0) {
					return;
				}
				unit.hp = 0;
				slots[0] = null;
				state = 12;
				return;
			}
			case 11:
				x -= 7;
				y -= 3;
				if (y + sprites[1].tileHeight >= 0) {
					return;
				}
				hp = 0;
				deathProgress = 100;
				return;
			case 12:
				return;
			case 15: {
				Unit unit;
				if (stage.level >= 11) {
					// From level 18 on, with no unit or only a 0x20-slot unit, the actor stays in
					// state 23 to hunt the chain head if there is one.
					unit = stage.claimUnit(-65536, 65536);
					state = 23;
					if (stage.level >= 18
							&& (unit == null || (stage.slotFlags[unit.slot] & 0x20) != 0)
							&& stage.actorHead != null) {
						return;
					}
				} else {
					unit = stage.unitAt(kills & 255);
				}
				if (unit == null) {
					timer = 65536;
					state = 13;
					return;
				}
				targetX = Stage.slotX[unit.slot] + 18;
				// targetY is reused to hold the chosen slot index, which state 17 reads back.
				targetY = unit.slot;
				state = 16;
				return;
			}
			case 20:
				Actor head = stage.actorHead;
				state = 11;
				if (head == null) {
					return;
				}
				targetX = head.x;
				state = 21;
				return;
			case 16:
			case 21:
				// Re-armed on every approach tick, so the hold in state 17 lasts about 15 ticks.
				timer = 15;
				if (x + 36 < targetX) {
					x += 5;
					return;
				}
				if (x > targetX + 36) {
					x -= 5;
					return;
				}
				state++;
				return;
			case 17:
				animBase = 19;
				if (slots[0] == null) {
					Unit unit2 = stage.units[targetY];
					if (unit2 == null) {
						state = 13;
						timer = 10;
					} else {
						slots[0] = unit2;
						kills++;
						// The low byte counts grabs and each 0x20 grab adds 256 more; six such
						// grabs (6*257 = 1542) pass the 1536 threshold that sends the actor off
						// for good.
						if ((stage.slotFlags[targetY] & 32) != 0) {
							kills += 256;
						}
					}
				}
				if (timer > 0) {
					return;
				}
				slots[0] = null;
				state = 11;
				if (kills >= 1536) {
					return;
				}
				state = 13;
				timer = 10;
				return;
			case 22:
				animBase = 19;
				head = stage.actorHead;
				target = head;
				if (head != null) {
					return;
				}
				state = 11;
				return;
			default:
				head = stage.actorHead;
				target = null;
				if (head == null) {
					state = 13;
					timer = 10;
					return;
				}
				animBase = 33;
				if (x + 72 < head.x) {
					x += 5;
					return;
				}
				if (x > head.x + 72) {
					x -= 5;
					return;
				}
				animBase = 19;
				target = head;
				return;
			}
		default:
			stage.flags |= 8;
			animBase = 33;
			if (sway > 0) {
				y += sway - 3;
			} else {
				y -= sway + 3;
			}
			sway++;
			if (sway > 6) {
				sway -= 12;
			}
			if (drift > 0) {
				drift -= 5;
				y += 5;
			}
			switch (state) {
			case 8:
				if (stage.stats[11] < 3) {
					stage.focus = this;
				}
				// While in state 8 or 9, kind 2 pins energy at 10000 and claims focus while
				// stats[11] is under 3; both states stop at x = 207.
				stage.energy = 10000;
				x += 5;
				if (x < 207) {
					return;
				}
				x = 207;
				return;
			case 9:
				if (stage.stats[11] < 3) {
					stage.focus = this;
				}
				stage.energy = 10000;
				x -= 5;
				if (x > 207) {
					return;
				}
				x = 207;
				return;
			case 13:
				x += 5;
				// States 13 and 14 patrol between slotX[126] and slotX[9] and then fall into the
				// grabbing code.
				if (x >= Stage.slotX[9]) {
					state++;
				}
				break;
			case 14:
				x -= 5;
				if (x <= Stage.slotX[126]) {
					state--;
				}
				break;
			case 18:
				x += 5;
				if (x < stage.scrollX + 158) {
					return;
				}
				state++;
				return;
			case 19:
				x -= 5;
				if (x > stage.scrollX + 17) {
					return;
				}
				state--;
				return;
			}
			timer--;
			if (timer > 0) {
				return;
			}
			// An empty slot claims a unit from x-90 to x+54, and a held unit more than 72 px away
			// is released.
			for (int slot = 2; slot >= 0; slot--) {
				if (slots[slot] == null) {
					slots[slot] = stage.claimUnit(x - 90, x + 54);
				} else {
					int ux = Stage.slotX[slots[slot].slot] + 18;
					if (ux - x < -72 || ux - x > 72) {
						slots[slot] = null;
					}
				}
			}
			if (target != null) {
				int dx = target.x - x;
				if (dx >= -72 && dx <= 72) {
					return;
				}
				target = null;
				return;
			}
			// The first actor in the chain within 72 px becomes the target.
			for (Actor actor = stage.actorHead; actor != null; actor = actor.next) {
				int dx = actor.x - x;
				if (dx >= -72 && dx <= 72) {
					target = actor;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Format: a kind+1 byte (0 ends the chain), seven shorts and bytes, two zero ints, then the
	 * remaining fields; recursion depth equals the chain length.
	 */
	static void write(DataOutputStream stream, Actor actor) throws IOException {
		if (actor == null) {
			stream.write(0);
			return;
		}
		stream.write(actor.kind + 1);
		stream.writeShort(actor.slotIndex);
		stream.writeShort(actor.x);
		stream.writeShort(actor.y);
		stream.writeShort(actor.hp);
		stream.writeShort(actor.maxHp);
		stream.writeShort(actor.damage);
		stream.write(actor.deathProgress);
		stream.writeInt(0);
		stream.writeInt(0);
		stream.writeInt(actor.drift);
		stream.writeInt(actor.sway);
		stream.writeInt(actor.targetX);
		stream.writeInt(actor.targetY);
		stream.write(actor.state);
		stream.writeInt(actor.timer);
		stream.writeShort(actor.kills);
		write(stream, actor.next);
	}

	static Actor read(DataInputStream stream, Stage stage) throws IOException {
		int read = stream.read();
		if (read == 0) {
			return null;
		}
		// The constructor runs first, so the stats-based values are overwritten; slots, target,
		// frame and animBase are not stored and restart at their defaults.
		Actor actor = new Actor(stage, read - 1);
		actor.slotIndex = stream.readShort();
		actor.x = stream.readShort();
		actor.y = stream.readShort();
		actor.hp = stream.readShort();
		actor.maxHp = stream.readShort();
		actor.damage = stream.readShort();
		actor.deathProgress = stream.read();
		stream.readInt();
		stream.readInt();
		actor.drift = stream.readInt();
		actor.sway = stream.readInt();
		actor.targetX = stream.readInt();
		actor.targetY = stream.readInt();
		actor.state = stream.read();
		actor.timer = stream.readInt();
		actor.kills = stream.readShort();
		actor.next = read(stream, stage);
		return actor;
	}
}
