/*
 * Checks the save point and loading. Walking onto it must raise the prompt, confirming writes the
 * save, refills hp and resumes play, and cancelling writes nothing. Saving and continuing must
 * restore the player and the progress flags. record() reads the stored save so tests can compare
 * it before and after.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class SaveTest {
	static final String OWNED = "\u65e0\u53cc\u795e\u529b(\u62e5\u6709)";

	static void stepOntoTheSavePoint() {
		// Starts 30 pixels above the save point, which is object 4, and walks down onto it.
		Cache.player.x = object(4).x;
		Cache.player.y = object(4).y - 30;
		hold(DOWN, "the prompt", new Condition() {
			public boolean holds() {
				return screen() == 33;
			}
		});
		waitScreen(33);
		assertEquals(1, MainCanvas.saveState);
	}

	static byte[] record() throws Exception {
		// Opening creates the store when it is missing; record 1 holds the save, and the method
		// returns null when the store has no records.
		RecordStore store = RecordStore.openRecordStore("xyzt", true);
		byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
		store.closeRecordStore();
		return data;
	}

	@Test
	public void confirmAtTheSavePointSavesAndPlayGoesOn() throws Exception {
		enter(0);
		Cache.player.hp = 50;
		stepOntoTheSavePoint();
		press(SOFT_LEFT);
		waitFor("saved", new Condition() {
			public boolean holds() {
				return MainCanvas.saveState == 2;
			}
		});
		waitScreen(10);
		// Confirming also refills hp from 50 to 100.
		assertEquals(100, Cache.player.hp);
		assertNotNull(record());
		waitPlay();
		assertEquals(10, screen());
	}

	@Test
	public void cancelWritesNothingAndAsksOnlyOnStepping() throws Exception {
		enter(0);
		byte[] before = record();
		stepOntoTheSavePoint();
		press(SOFT_RIGHT);
		waitScreen(10);
		waitPlay();
		assertEquals(10, screen());
		// The record is unchanged, including when there was none before.
		assertArrayEquals(before, record());
	}

	@Test
	public void continueRestoresEverySavedField() {
		enter(0);
		Cache p = Cache.player;
		p.x = 123;
		p.y = 150;
		p.direction = -1;
		p.exp = 7;
		p.maxHp = 120;
		p.maxMp = 40;
		p.defense = 4;
		p.attack = 13;
		p.money = 9;
		p.weaponDurability = 5;
		MainCanvas.progressFlags[9] = 2;
		MainCanvas.saveGame();
		// Cleared so that only loading can bring back the 2.
		MainCanvas.progressFlags[9] = 0;
		toMenu();
		enter(1);
		p = Cache.player;
		// hp and mp come back as maxHp and maxMp (120 and 40) rather than as stored values.
		int[] expected = {123, 150, -1, 7, 120, 40, 120, 40, 4, 13, 9, 5, 2};
		int[] actual = {p.x, p.y, p.direction, p.exp, p.maxHp, p.maxMp, p.hp, p.mp, p.defense, p.attack, p.money,
				p.weaponDurability, MainCanvas.progressFlags[9]};
		assertArrayEquals(expected, actual);
	}

	@Test
	public void ownedPurchasesApplyOnceToAFreshPlayerOnly() {
		MainCanvas.ownedB = true;
		try {
			enter(0);
			assertEquals(48, Cache.player.attack);
			assertEquals(OWNED, MainCanvas.shopItems[0]);
			MainCanvas.saveGame();
			toMenu();
			enter(1);
			// Loading keeps 48 instead of applying the owned bonus a second time.
			assertEquals(48, Cache.player.attack);
			assertEquals(OWNED, MainCanvas.shopItems[0]);
		} finally {
			MainCanvas.ownedB = false;
		}
	}
}
