/*
 * Checks the opening scene's layout, objects and drawing, continuing without a save, the in-game
 * menu, pausing, pack table lookups and the camera. Pixel counts read the current frame, so tests
 * that need a fixed frame use hold() and tick(). Camera is tested alone, away from the running
 * game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class SceneTest {
	/**
	 * The player's colour; the 16 by 24 box below fills exactly 384 such pixels.
	 */
	static final int PLAYER_BLUE = 0x1E3CE6;

	@Test
	public void startShowsTheSceneAroundThePlayer() {
		enter(0);
		assertEquals(5, MainCanvas.spriteCount);
		assertEquals(16 * 24, count(PLAYER_BLUE));
		assertTrue(count(0x785A32) > 1000);
		assertTrue(count(0xFF0000) > 0);
		assertTrue(count(0x00FFFF) > 0);
		assertEquals(0, MainCanvas.camera.getX());
		// Vertically, the camera sits 128 pixels above the player.
		assertEquals(Cache.player.y - 128, MainCanvas.camera.getY());
	}

	@Test
	public void continueWithNoSaveStartsWithTheDefaults() {
		enter(1);
		assertEquals(40, Cache.player.x);
		assertEquals(180, Cache.player.y);
		assertEquals(100, Cache.player.hp);
		assertEquals(12, Cache.player.attack);
	}

	@Test
	public void inGameMenuContinuesHelpsAndLeaves() {
		enter(0);
		press(SOFT_LEFT);
		waitScreen(20);
		press(FIRE);
		waitScreen(10);
		press(SOFT_LEFT);
		waitScreen(20);
		press(DOWN);
		press(FIRE);
		waitScreen(6);
		press(SOFT_RIGHT);
		waitScreen(20);
		// Returning from help leaves the cursor on item 1, so one more press down selects the item
		// that leaves the game.
		assertEquals(1, MainCanvas.menuCursor);
		press(DOWN);
		press(FIRE);
		toMenu();
		assertEquals(0, MainCanvas.spriteCount);
		enter(0);
		assertEquals(16 * 24, count(PLAYER_BLUE));
	}

	@Test
	public void pauseHoldsTheGameUntilTheRightSoftKey() {
		enter(0);
		press(SOFT_RIGHT);
		assertTrue(canvas().pauseOpen);
		int x = object(1).x;
		sleep(300);
		assertEquals(x, object(1).x);
		press(SOFT_RIGHT);
		assertFalse(canvas().pauseOpen);
		// Hiding the canvas sets paused; showing it again clears paused but leaves the pause
		// screen open until the right soft key.
		canvas().hideNotify();
		assertTrue(MainCanvas.paused);
		canvas().showNotify();
		assertFalse(MainCanvas.paused);
		assertTrue(canvas().pauseOpen);
		press(SOFT_RIGHT);
		assertFalse(canvas().pauseOpen);
		waitPlay();
	}

	@Test
	public void packTableFollowsLinksAndSkipsMissingEndOffsets() throws Exception {
		// openStreamAt is private, so call() invokes it by name.
		DataInputStream stream = (DataInputStream) call(null, "openStreamAt", "/a.bin", 7);
		assertEquals(0, stream.readUnsignedShort());
		stream = (DataInputStream) call(null, "openStreamAt", "/a.bin", 18);
		assertEquals(18, stream.readUnsignedShort());
		stream = (DataInputStream) call(null, "openStreamAt", "/a.bin", 2);
		assertEquals(2, stream.readUnsignedShort());
		call(null, "openStreamAt", "/c.bin", 0);
		assertEquals(194, call(null, "tableSize", 0));
	}

	@Test
	public void shippedSceneParses() {
		enter(0);
		assertEquals(5, MainCanvas.objectCount);
		assertArrayEquals(new short[]{0, 1, 2, 3}, MainCanvas.pointIds);
		assertArrayEquals(new int[]{1, 2, 3, 4, 5}, MainCanvas.objectIds);
		// The box's offsets are -8 and -24 and its size is 16 by 24.
		assertArrayEquals(new short[]{-8, -24, 16, 24}, Cache.player.box);
		assertEquals(0, MainCanvas.groupCount);
		assertEquals(MainCanvas.sceneData.length - 1, MainCanvas.dataEnd);
		assertEquals(384, MainCanvas.mapPxW);
		assertEquals(224, MainCanvas.mapPxH);
	}

	@Test
	public void cameraFollowsWithinItsBounds() {
		Camera camera = new Camera(0, 0, 128, 160, 64, 128);
		camera.setBounds(0, 0, 384, 224);
		// With the last flag false, each update moves at most 4 pixels toward the target.
		camera.followX(300, 24, 4, false);
		camera.followY(200, 0, 4, false);
		assertTrue(camera.update());
		assertEquals(4, camera.getX());
		assertEquals(4, camera.getY());
		// With the flag true, the camera jumps: x is held to 256, which is 384 minus the view's
		// width of 128, and y to 0.
		camera.followX(300, 24, 4, true);
		camera.followY(10, 0, 4, true);
		camera.update();
		assertEquals(256, camera.getX());
		assertEquals(0, camera.getY());
		// update returns false when nothing moved.
		assertFalse(camera.update());
		camera.setBounds(0, 0, 100, 100);
		camera.update();
		// With 100-pixel bounds narrower than the 128-pixel view, x is held at 0.
		assertEquals(0, camera.getX());
	}

	@Test
	public void itemsDrawFirstThenFightersByDepth() {
		enter(0);
		hold();
		try {
			object(1).y = 100;
			object(2).y = 220;
			tick();
			Cache[] order = MainCanvas.visibleSprites;
			// Items with sortFactor 0 come first, then fighters by rising y: the enemy at 100, the
			// player, then the enemy at 220.
			assertEquals(0, order[0].sortFactor);
			assertEquals(0, order[1].sortFactor);
			assertEquals(object(1), order[2]);
			assertEquals(object(0), order[3]);
			assertEquals(object(2), order[4]);
		} finally {
			release();
		}
	}
}
