/*
 * Holds and runs one game object per slot: loadObject fills it from a scene record, spawn sets it
 * up as a skill shot, and update, called each tick, advances its frame and runs the logic for its
 * type. The statics player and target are shared by every slot. Enemies chase and strike player,
 * items test touches against it, and a kill's exp and money go to it whoever struck. Hits and
 * shots go through strike, which lowers hp and at zero marks the victim dead or removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One game object in a slot of MainCanvas.sprites: the player, an enemy, an item or a spawned
 * skill shot. Flags: 1 active, 4 dead, 16 hidden, 64 removed at the end of the tick.
 */
public final class Cache {
	public static final int PLAYER = 0;
	public static final int ENEMY = 1;
	public static final int WEAPON = 2;
	public static final int SAVE_POINT = 3;
	public static final int SKILL_SHOT = 4;
	/**
	 * An enemy counts as in front within REACH pixels ahead and DEPTH up or down; enemies stop
	 * closing in at REACH - 4 = 24 and DEPTH / 2 = 5.
	 */
	public static final int REACH = 28;
	public static final int DEPTH = 10;
	public static final int HIT_TICKS = 4;
	public static final int COMBO_TICKS = 6;
	public static final int ENEMY_HIT_TICKS = 20;
	public static final int WEAPON_BONUS = 10;
	public static final int WEAPON_FULL = 20;
	public static final int SKILL_COST = 10;
	public static final int SKILL_SPEED = 6;
	public static final int SKILL_ANIM = 18;
	public static Cache player;
	public static Cache target;
	public int index;
	public int type;
	public int flags;
	public int x;
	public int y;
	public int viewY;
	public int lookX;
	public int lookY;
	public int lookSpeedX;
	public int lookSpeedY;
	public AnimData anim;
	public int animId;
	public Image[] images;
	public int frame;
	public int sortFactor;
	/**
	 * Collision box relative to (x, y): x offset, y offset, width, height.
	 */
	public short[] box = new short[4];
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attack;
	public int defense;
	public int exp;
	public int money;
	public int speed;
	public int weaponDurability;
	public int direction = 1;
	/**
	 * 0 while free to move, 25 to 27 for the three hits of the combo.
	 */
	public int action;
	public int actionTicks;
	public int lastHit;
	public int comboTicks;
	public boolean comboNext;
	public boolean touching;

	/**
	 * Reads object record i of MainCanvas.sceneData (see the README for its layout). A player
	 * takes the saved values in place of the record's when MainCanvas.savedX is not -1.
	 */
	public final void loadObject(int i) {
		reset();
		byte[] data = MainCanvas.sceneData;
		int pos = MainCanvas.objectOffsets[i];
		type = data[pos + 2];
		direction = data[pos + 3];
		x = MainCanvas.readShort(data, pos + 10);
		y = MainCanvas.readShort(data, pos + 12);
		for (int k = 0; k < 4; k++) {
			// The box comes from objectSlots, four entries per object, not from the record bytes.
			box[k] = MainCanvas.objectSlots[i * 4 + k];
		}
		maxHp = MainCanvas.readShort(data, pos + 22);
		hp = maxHp;
		maxMp = MainCanvas.readShort(data, pos + 24);
		mp = maxMp;
		attack = MainCanvas.readShort(data, pos + 26);
		defense = MainCanvas.readShort(data, pos + 28);
		exp = MainCanvas.readShort(data, pos + 30);
		money = MainCanvas.readShort(data, pos + 32);
		speed = MainCanvas.readShort(data, pos + 34);
		// Items lie on the ground, so they draw under the fighters whatever their y.
		sortFactor = type == WEAPON || type == SAVE_POINT ? 0 : 1;
		index = i;
		setAnim(MainCanvas.readShort(data, pos + 8));
		// A player restored onto the save point has already been asked there.
		touching = (type == SAVE_POINT) && (touches(player));
		if (type == PLAYER) {
			player = this;
			target = null;
			// enterGame leaves the view closed (a finished closing wipe); the player's entry opens it.
			MainCanvas.startWipe(2);
			// savedX of -1 means there is no save to restore.
			if (MainCanvas.savedX != -1) {
				x = MainCanvas.savedX;
				y = MainCanvas.savedY;
				direction = MainCanvas.savedDirection;
				exp = MainCanvas.savedExp;
				maxHp = MainCanvas.savedMaxHp;
				maxMp = MainCanvas.savedMaxMp;
				hp = MainCanvas.savedHp;
				mp = MainCanvas.savedMp;
				defense = MainCanvas.savedDefense;
				attack = MainCanvas.savedAttack;
				money = MainCanvas.savedMoney;
				weaponDurability = MainCanvas.savedWeaponDurability;
			} else {
				MainCanvas.resetItemLabels();
				MainCanvas.refreshItemLabels();
			}
			look();
		}
	}

	private void setAnim(int id) {
		animId = id;
		anim = MainCanvas.anims[id];
		images = new Image[anim.imageIds.length];
		// Maps the animation's own image list onto the shared sheets; draw indexes this array with
		// each frame's first short.
		for (int k = 0; k < images.length; k++) {
			images[k] = MainCanvas.animImages[anim.imageIds[k]];
		}
	}

	public final void activate() {
		setFlag(1, true);
		frame = 0;
	}

	public final void reset() {
		type = 0;
		flags = 0;
		x = 0;
		y = 0;
		viewY = 0;
		lookX = 0;
		lookY = 0;
		lookSpeedX = 0;
		lookSpeedY = 0;
		anim = null;
		animId = 0;
		frame = 0;
		sortFactor = 1;
		box = new short[4];
		hp = 0;
		maxHp = 0;
		mp = 0;
		maxMp = 0;
		attack = 0;
		defense = 0;
		exp = 0;
		money = 0;
		speed = 0;
		weaponDurability = 0;
		direction = 1;
		action = 0;
		actionTicks = 0;
		lastHit = 0;
		comboTicks = 0;
		comboNext = false;
		touching = false;
	}

	/**
	 * Sets this slot up as a spawned object of the given type with anim param.
	 */
	public final Cache spawn(int index, int type, int param) {
		reset();
		this.index = index;
		this.type = type;
		setAnim(param);
		return this;
	}

	public final boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	public final void setFlag(int mask, boolean on) {
		if (on) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
	}

	/**
	 * Active, and not dead, hidden or removed.
	 */
	private boolean isLive() {
		return (hasFlag(1)) && (!hasFlag(4 | 16 | 64));
	}

	public final void restoreHealth() {
		hp = maxHp;
	}

	public final void restoreMana() {
		mp = maxMp;
	}

	public final void setAction(int action) {
		this.action = action;
		actionTicks = 0;
	}

	public final void update() {
		if (!isLive()) {
			return;
		}
		if ((anim != null) && (anim.frameCount > 0)) {
			// Frames wrap, so with 4 frames frame 3 goes back to 0.
			frame = (frame + 1) % anim.frameCount;
		}
		switch (type) {
			case PLAYER:
				updatePlayer();
				break;
			case ENEMY:
				updateEnemy();
				break;
			case WEAPON:
				if (touches(player)) {
					// A pickup refills durability to 20 whatever was left, and the item goes.
					player.weaponDurability = WEAPON_FULL;
					setFlag(64, true);
				}
				break;
			case SAVE_POINT:
				// Asks once each time the player steps on.
				if (touches(player)) {
					if (!touching) {
						touching = true;
						MainCanvas.instance().showSavePrompt(true);
					}
				} else {
					touching = false;
				}
				break;
			case SKILL_SHOT:
				updateSkillShot();
				break;
		}
	}

	private void updatePlayer() {
		// Mid-hit, fire is buffered in comboNext; after HIT_TICKS = 4 ticks the hit ends and opens
		// a COMBO_TICKS window, and a buffered fire after hit 25 or 26 starts the next hit at
		// once, while after 27 the combo ends.
		if (action >= 25) {
			if (KeyCanvas.wasPressed(KeyCanvas.BIT_FIRE)) {
				comboNext = true;
			}
			if (++actionTicks >= HIT_TICKS) {
				lastHit = action;
				comboTicks = COMBO_TICKS;
				setAction(0);
				target = null;
				if ((comboNext) && (lastHit < 27)) {
					startHit(lastHit + 1);
				}
			}
			return;
		}
		if (comboTicks > 0) {
			comboTicks--;
		}
		if (KeyCanvas.wasPressed(KeyCanvas.BIT_FIRE)) {
			// Fire soon after hit 25 or 26 goes on with the next; after 27 the combo starts over.
			startHit((comboTicks > 0) && (lastHit < 27) ? lastHit + 1 : 25);
			return;
		}
		// Casting does not return, so the player still moves this tick.
		if (KeyCanvas.wasPressed(KeyCanvas.BIT_SKILL)) {
			castSkill();
		}
		int dx = 0;
		int dy = 0;
		// Left wins over right and up over down when both are held.
		if (KeyCanvas.isHeld(KeyCanvas.BIT_LEFT)) {
			dx = -speed;
		} else if (KeyCanvas.isHeld(KeyCanvas.BIT_RIGHT)) {
			dx = speed;
		}
		if (KeyCanvas.isHeld(KeyCanvas.BIT_UP)) {
			dy = -speed;
		} else if (KeyCanvas.isHeld(KeyCanvas.BIT_DOWN)) {
			dy = speed;
		}
		if (dx != 0) {
			direction = dx > 0 ? 1 : -1;
		}
		// Keeps the body on the map: with width 16 and mapPxW 256, x stays in 8 to 248; y, the
		// bottom edge, stays between the box height and mapPxH.
		x = Math.max(box[2] / 2, Math.min(x + dx, MainCanvas.mapPxW - box[2] / 2));
		y = Math.max(box[3], Math.min(y + dy, MainCanvas.mapPxH));
		look();
	}

	private void look() {
		viewY = y;
		lookX = direction * 24;
		lookSpeedX = 4;
		lookSpeedY = 4;
	}

	private void startHit(int action) {
		setAction(action);
		comboNext = false;
		target = nearestEnemyInFront();
		if (target != null) {
			strike(target);
		}
	}

	private Cache nearestEnemyInFront() {
		Cache nearest = null;
		for (int i = 0; i < MainCanvas.spriteCount; i++) {
			Cache other = MainCanvas.sprites[i];
			// dx is the distance in the facing direction, negative behind: facing left from x 100,
			// an enemy at 90 gives 10. A tie keeps the earlier slot.
			int dx = (other.x - x) * direction;
			if ((other.type == ENEMY) && (other.isLive()) &&
					(dx >= 0) && (dx <= REACH) && (Math.abs(other.y - y) <= DEPTH) &&
					((nearest == null) || (dx < (nearest.x - x) * direction))) {
				nearest = other;
			}
		}
		return nearest;
	}

	private void castSkill() {
		if (mp < SKILL_COST) {
			return;
		}
		mp -= SKILL_COST;
		Cache shot = MainCanvas.spawnSprite(SKILL_SHOT, SKILL_ANIM);
		// The shot starts at the front edge, so width 16 facing left puts it 8 pixels left of x.
		// It carries attack but no durability, so it gets no weapon bonus.
		shot.x = x + direction * box[2] / 2;
		shot.y = y;
		shot.direction = direction;
		shot.attack = attack;
		shot.box[0] = -4;
		shot.box[1] = -12;
		shot.box[2] = 8;
		shot.box[3] = 8;
	}

	private void updateSkillShot() {
		x += direction * SKILL_SPEED;
		if ((x < 0) || (x > MainCanvas.mapPxW)) {
			setFlag(64, true);
			return;
		}
		// A shot strikes only the first live enemy it touches, then goes.
		for (int i = 0; i < MainCanvas.spriteCount; i++) {
			Cache other = MainCanvas.sprites[i];
			if ((other.type == ENEMY) && (other.isLive()) && (touches(other))) {
				strike(other);
				setFlag(64, true);
				return;
			}
		}
	}

	private void updateEnemy() {
		if (player.hasFlag(4)) {
			return;
		}
		int dx = player.x - x;
		int dy = player.y - y;
		if (dx != 0) {
			direction = dx > 0 ? 1 : -1;
		}
		// Closes in until within 24 across and 5 up or down; the vertical step is at most speed,
		// so dy 3 at speed 2 moves 2. Moving restarts the attack count.
		if ((Math.abs(dx) > REACH - 4) || (Math.abs(dy) > DEPTH / 2)) {
			if (Math.abs(dx) > REACH - 4) {
				x += direction * speed;
			}
			if (dy != 0) {
				y += dy > 0 ? Math.min(dy, speed) : Math.max(dy, -speed);
			}
			actionTicks = 0;
			return;
		}
		// Once in range, strikes every ENEMY_HIT_TICKS = 20 ticks.
		if (++actionTicks >= ENEMY_HIT_TICKS) {
			actionTicks = 0;
			strike(player);
		}
	}

	/**
	 * Damage is attack less the victim's defense, at least 1; a weapon with durability left adds
	 * WEAPON_BONUS and wears by 1.
	 */
	private void strike(Cache victim) {
		// For example, attack 12 against defense 5 deals 7, or 17 with a weapon; attack 3 against
		// defense 10 still deals 1.
		int damage = Math.max(1, attack - victim.defense);
		if (weaponDurability > 0) {
			damage += WEAPON_BONUS;
			weaponDurability--;
		}
		victim.hp = Math.max(0, victim.hp - damage);
		if (victim.hp > 0) {
			return;
		}
		// A dead player sets overlayPending and offers purchase record 4; a slain enemy is removed
		// and its exp and money go to player.
		if (victim.type == PLAYER) {
			victim.setFlag(4, true);
			victim.setAction(0);
			MainCanvas.instance().overlayPending = true;
			MainCanvas.smsCanvas.offer(4);
		} else {
			victim.setFlag(64, true);
			player.exp += victim.exp;
			player.money += victim.money;
		}
	}

	private boolean touches(Cache other) {
		// Strict comparisons, so boxes that only share an edge do not touch.
		return (x + box[0] < other.x + other.box[0] + other.box[2]) && (other.x + other.box[0] < x + box[0] + box[2]) &&
				(y + box[1] < other.y + other.box[1] + other.box[3]) && (other.y + other.box[1] < y + box[1] + box[3]);
	}

	public final void draw(Sprite sprite, Graphics graphics) {
		if ((anim == null) || (anim.frameCount == 0)) {
			return;
		}
		// Each frame is five shorts; transform 2 is the mirror, and the bottom centre anchor makes
		// (x, y) the foot point.
		int f = frame * 5;
		// Frames stand on the object's place, mirrored when it faces left.
		sprite.drawRegion(images[anim.frames[f]], anim.frames[f + 1], anim.frames[f + 2], anim.frames[f + 3], anim.frames[f + 4],
				direction < 0 ? 2 : 0, x - MainCanvas.camera.getX(), y - MainCanvas.camera.getY(), Graphics.BOTTOM | Graphics.HCENTER);
	}
}
