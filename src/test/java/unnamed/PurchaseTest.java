/*
 * Checks SMS purchases: the revive offered on death, items bought through the shop, and the unlock
 * whose refusal leaves the game. answer() bypasses the billing service by setting the result
 * state, calling the canvas's completion handler and clearing the busy flag itself. Owned flags
 * are static, so tests reset them in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.Main;

@RunWith(MidletRunner.class)
public class PurchaseTest {
	/**
	 * Label suffixes that shop entries end with when owned or not owned.
	 */
	static final String OWNED = "(\u62e5\u6709)";
	static final String NOT_OWNED = "(\u672a\u8d2d\u4e70)";

	/**
	 * Offers the purchase, then answers for the billing service with the given state, as test
	 * code alone may; the canvas comes back showing its pause screen, which the right soft key
	 * closes.
	 */
	static void answer(int recordIndex, int state) throws Exception {
		MainCanvas.smsCanvas.offer(recordIndex);
		waitShown(MainCanvas.smsCanvas);
		MainCanvas.smsCanvas.state = state;
		canvas().onSmsDone(MainCanvas.smsCanvas);
		// busy is private and static, so it is cleared by reflection; SmsCanvas.isBusy reads it in
		// the death test.
		Field busy = SmsCanvas.class.getDeclaredField("busy");
		busy.setAccessible(true);
		busy.set(null, Boolean.FALSE);
		waitShown(canvas());
		press(SOFT_RIGHT);
	}

	static void waitShown(final Displayable displayable) {
		waitFor("display", new Condition() {
			public boolean holds() {
				return displayable.isShown();
			}
		});
	}

	static void own(boolean owned) {
		MainCanvas.ownedB = MainCanvas.ownedC = MainCanvas.ownedD = MainCanvas.ownedE = MainCanvas.ownedBundle = owned;
	}

	@Test
	public void deathOffersAReviveThatGoesUnpaidToGameOver() {
		// Both soft keys are tried, and each must lead to game over unpaid.
		int[] keys = {SOFT_LEFT, SOFT_RIGHT};
		for (int i = 0; i < keys.length; i++) {
			enter(0);
			Cache.player.hp = 1;
			PlayTest.enemyInFront(1);
			waitFor("the offer", new Condition() {
				public boolean holds() {
					return SmsCanvas.isBusy();
				}
			});
			// Running out of hp opens the offer for record 4 and sets flag 4 on the player.
			assertEquals(4, MainCanvas.smsCanvas.recordIndex);
			assertTrue(Cache.player.hasFlag(4));
			waitShown(MainCanvas.smsCanvas);
			MainCanvas.smsCanvas.keyPressed(keys[i]);
			waitFor("the answer", new Condition() {
				public boolean holds() {
					return !SmsCanvas.isBusy();
				}
			});
			// The refusal ends in state 4, the same state answer() passes for unpaid.
			assertEquals(4, MainCanvas.smsCanvas.state);
			waitShown(canvas());
			assertTrue(canvas().pauseOpen);
			press(SOFT_RIGHT);
			waitScreen(34);
			press(FIRE);
			// Confirming on screen 34 returns to screen 4, the same screen the unpaid unlock test
			// waits for.
			waitScreen(4);
		}
	}

	@Test
	public void boughtPurchasesGrantTheirItemsAndLastAcrossStarts() throws Exception {
		enter(0);
		try {
			Cache p = Cache.player;
			p.setFlag(4, true);
			p.hp = 0;
			p.mp = 0;
			// A paid record 4 clears flag 4 and refills hp and mp to their maximums.
			answer(4, 3);
			assertFalse(p.hasFlag(4));
			assertEquals(p.maxHp, p.hp);
			assertEquals(p.maxMp, p.mp);
			answer(1, 3);
			answer(2, 3);
			// Records 1 and 2 raise attack to 48 (12 * 4) and defense to 12.
			assertEquals(48, p.attack);
			assertEquals(12, p.defense);
			assertTrue(MainCanvas.shopItems[1].endsWith(OWNED));
			// Record 6 marks all four labels owned just once and leaves attack and defense where
			// they were.
			answer(6, 3);
			assertEquals(48, p.attack);
			assertEquals(12, p.defense);
			for (int i = 0; i < 4; i++) {
				assertTrue(MainCanvas.shopItems[i].endsWith(OWNED));
				assertFalse(MainCanvas.shopItems[i].endsWith(OWNED + OWNED));
			}
			own(false);
			// After the flags are cleared, onCanvasCreated must restore all five of them.
			Main.onCanvasCreated();
			assertTrue(MainCanvas.ownedB && MainCanvas.ownedC && MainCanvas.ownedD && MainCanvas.ownedE && MainCanvas.ownedBundle);
		} finally {
			own(false);
			Main.onPurchaseDone();
		}
	}

	@Test
	public void unpaidUnlockLeavesTheGameForTheMenu() throws Exception {
		enter(0);
		answer(5, 4);
		waitScreen(4);
		// The unpaid unlock of record 5 also empties the sprite list.
		assertEquals(0, MainCanvas.spriteCount);
	}

	@Test
	public void itemLabelsTellWhatIsOwned() {
		enter(0);
		MainCanvas.ownedB = true;
		MainCanvas.resetItemLabels();
		// Labels are rebuilt from the flags, so ownedB alone marks the first entry owned and sets
		// attack to 48.
		MainCanvas.refreshItemLabels();
		MainCanvas.ownedB = false;
		assertArrayEquals(new String[]{"\u65e0\u53cc\u795e\u529b" + OWNED, "\u7cbe\u94a2\u5b9d\u7532" + NOT_OWNED,
				"\u5fc3\u80f8\u5bbd\u5e7f" + NOT_OWNED, "\u8d85\u503c\u793c\u5305" + NOT_OWNED}, MainCanvas.shopItems);
		assertEquals(12 * 4, Cache.player.attack);
	}
}
