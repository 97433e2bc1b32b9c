/*
 * Plays the first scene and checks walking and map scrolling, melee combos, the skill shot, weapon
 * pickup and wear, enemy chasing, and how spawned sprites join and leave the object list. Tests
 * that need exact frame counts stop the loop with hold() and advance it with tick(), releasing it
 * in finally so later tests find the game running. enemyInFront is shared with PurchaseTest to set
 * up a fight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PlayTest {
	/**
	 * Colours of map cells 1 to 3, looked up as TILES[cell - 1].
	 */
	static final int[] TILES = {0x5A5A82, 0x785A32, 0x967846};

	/**
	 * Puts enemy i right in front of the player, out of the others' way.
	 */
	static Cache enemyInFront(int i) {
		// Moves the other enemy (object 2 when i is 1) out to x 360.
		object(3 - i).x = 360;
		// Places it 20 pixels ahead in the player's facing direction, which is 1 or -1.
		object(i).x = Cache.player.x + 20 * Cache.player.direction;
		object(i).y = Cache.player.y;
		return object(i);
	}

	@Test
	public void playerWalksAndTheMapScrollsWithIt() {
		enter(0);
		final int y = Cache.player.y;
		hold(RIGHT, "the walk and the scroll", new Condition() {
			public boolean holds() {
				return (Cache.player.x > 100) && (MainCanvas.camera.getX() > 40);
			}
		});
		hold(UP, "the step up", new Condition() {
			public boolean holds() {
				return Cache.player.y < y;
			}
		});
		hold(LEFT, "the turn", new Condition() {
			public boolean holds() {
				return Cache.player.direction == -1;
			}
		});
		hold();
		try {
			// Every tile pixel on screen shows the map cell under it.
			int[] frame = frame();
			int tiles = 0;
			// Skips the top 48 rows of the 128-pixel-wide frame.
			for (int i = 128 * 48; i < frame.length; i++) {
				int wx = MainCanvas.camera.getX() + i % 128;
				int wy = MainCanvas.camera.getY() + i / 128;
				// Pixel i lies at column i % 128 and row i / 128; adding the camera offset gives
				// world pixels, and dividing by 16 gives the map cell.
				int cell = MainCanvas.layers[0][wy / 16][wx / 16];
				if ((frame[i] == TILES[0]) || (frame[i] == TILES[1]) || (frame[i] == TILES[2])) {
					assertEquals(TILES[cell - 1], frame[i]);
					tiles++;
				}
			}
			// More than 80 full rows' worth of pixels must show tile colours.
			assertTrue(tiles > 128 * 80);
		} finally {
			release();
		}
	}

	@Test
	public void comboHitsRemoveAnEnemyAndPayItsExpAndMoney() {
		enter(0);
		Cache enemy = enemyInFront(1);
		// Attacks at most 20 times, stopping once flag 8 is set on the enemy.
		for (int i = 0; (i < 20) && (!enemy.hasFlag(8)); i++) {
			press(FIRE);
		}
		assertTrue(enemy.hasFlag(8));
		assertEquals(10, Cache.player.exp);
		assertEquals(5, Cache.player.money);
		// One fewer than the five sprites the scene starts with.
		assertEquals(4, MainCanvas.visibleCount);
	}

	@Test
	public void skillShotCostsMpFliesAndHurts() {
		enter(0);
		Cache enemy = enemyInFront(1);
		// Sets the enemy 60 pixels ahead, so the shot has to fly before it hits.
		enemy.x += 40;
		press(KEY_3);
		assertEquals(20, Cache.player.mp);
		waitFor("the hit", new Condition() {
			public boolean holds() {
				// The hit has happened once no spawn is pending and the shot has left, bringing
				// objectCount back to spriteCount.
				return (MainCanvas.newSpriteCount == 0) && (MainCanvas.objectCount == MainCanvas.spriteCount);
			}
		});
		// The enemy's hp has dropped from 40 to 30.
		assertEquals(30, enemy.hp);
		Cache.player.mp = Cache.SKILL_COST - 1;
		press(KEY_3);
		// With one MP short, the skill does nothing: MP is unchanged and no sixth sprite appears.
		assertEquals(Cache.SKILL_COST - 1, Cache.player.mp);
		assertEquals(5, MainCanvas.spriteCount);
	}

	@Test
	public void weaponPickupFillsTheBarAndHitsWearIt() {
		enter(0);
		// Puts the player 20 pixels left of the weapon, which is object 3.
		Cache.player.x = object(3).x - 20;
		Cache.player.y = object(3).y;
		hold(RIGHT, "the pickup", new Condition() {
			public boolean holds() {
				return Cache.player.weaponDurability == 20;
			}
		});
		assertEquals(4, MainCanvas.visibleCount);
		Cache enemy = enemyInFront(1);
		press(FIRE);
		// Each hit wears one point off the full 20.
		assertEquals(19, Cache.player.weaponDurability);
		// The enemy's 40 hp, minus the base 10, minus the weapon bonus.
		assertEquals(40 - 10 - Cache.WEAPON_BONUS, enemy.hp);
	}

	@Test
	public void enemiesChaseAndHurtThePlayer() {
		enter(0);
		int distance = object(1).x - Cache.player.x;
		waitPlay();
		assertTrue(object(1).x - Cache.player.x < distance);
		waitFor("a hit", new Condition() {
			public boolean holds() {
				return Cache.player.hp < 100;
			}
		});
		// By the first hit, hp has dropped by at most 2 * (8 - 3) = 10, so it is still 90 or more.
		assertTrue(Cache.player.hp >= 100 - 2 * (8 - 3));
	}

	@Test
	public void combatRules() {
		enter(0);
		hold();
		try {
			Cache enemy = enemyInFront(1);
			// The combo runs through actions 25, 26 and 27; waiting COMBO_TICKS after the third
			// starts it again at 25.
			int[] order = {25, 26, 27, 25};
			for (int i = 0; i < order.length; i++) {
				canvas().keyPressed(FIRE);
				tick();
				canvas().keyReleased(FIRE);
				assertEquals(order[i], Cache.player.action);
				assertEquals(enemy, Cache.target);
				for (int k = 0; k < Cache.HIT_TICKS; k++) {
					tick();
				}
				assertNull(Cache.target);
				// Restoring hp keeps the enemy alive through every round.
				enemy.hp = 40;
				if (i == 2) {
					for (int k = 0; k < Cache.COMBO_TICKS; k++) {
						tick();
					}
				}
			}
			// Attack below the defense still hurts by 1; out of reach or behind, nothing is hit.
			Cache.player.attack = 1;
			// A target exactly REACH away is still hit.
			enemy.x = Cache.player.x + Cache.REACH;
			canvas().keyPressed(FIRE);
			tick();
			canvas().keyReleased(FIRE);
			// An attack of 1 still takes one point off 40.
			assertEquals(39, enemy.hp);
			// These 20 ticks let the swing end before the next press.
			for (int k = 0; k < 20; k++) {
				tick();
			}
			// One pixel past REACH, the swing finds no target.
			enemy.x = Cache.player.x + Cache.REACH + 1;
			canvas().keyPressed(FIRE);
			tick();
			assertNull(Cache.target);
			canvas().keyReleased(FIRE);
		} finally {
			release();
		}
	}

	@Test
	public void spawnedObjectsJoinAndLeaveTheLiveRange() {
		enter(0);
		hold();
		try {
			Cache first = MainCanvas.spawnSprite(Cache.SKILL_SHOT, 18);
			Cache second = MainCanvas.spawnSprite(Cache.SKILL_SHOT, 18);
			Cache third = MainCanvas.spawnSprite(Cache.SKILL_SHOT, 18);
			first.x = 200;
			second.x = 210;
			third.x = 220;
			first.y = second.y = third.y = 10;
			// After one tick, the three shots take slots 5 to 7 in reverse spawn order.
			tick();
			assertEquals(8, MainCanvas.spriteCount);
			assertEquals(third, object(5));
			assertEquals(second, object(6));
			assertEquals(first, object(7));
			assertEquals(8, MainCanvas.visibleCount);
			// The two that follow the removed one both move down a slot and stay live.
			third.setFlag(64, true);
			tick();
			assertEquals(7, MainCanvas.spriteCount);
			assertEquals(second, object(5));
			assertEquals(5, second.index);
			assertEquals(first, object(6));
			assertEquals(6, first.index);
			assertEquals(7, MainCanvas.visibleCount);
			// Past the map's right edge, the shot is gone within two ticks.
			first.x = MainCanvas.mapPxW;
			tick();
			tick();
			assertEquals(6, MainCanvas.spriteCount);
			assertEquals(second, object(5));
		} finally {
			release();
		}
	}
}
