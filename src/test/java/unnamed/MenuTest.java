/*
 * Drives the main menu, its help and about dialogs, and key latching, and checks text wrapping and
 * sprite anchor offsets directly. Key events go straight to the canvas while hold() keeps frames
 * from latching them, so each KeyCanvas.updateKeys call is the only latch step.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class MenuTest {
	static final int LEFT_BUTTON = 0x00C800;
	static final int RIGHT_BUTTON = 0xDC0000;

	@Test
	public void menuMovesThroughItsFiveItems() {
		toMenu();
		canvas().menuIndex = 0;
		press(UP);
		assertEquals(0, canvas().menuIndex);
		for (int i = 1; i <= 5; i++) {
			press(DOWN);
			// Down stops at the last item, so the fifth press still leaves index 4.
			assertEquals(Math.min(i, 4), canvas().menuIndex);
		}
		press(UP);
		assertEquals(3, canvas().menuIndex);
	}

	@Test
	public void helpAndAboutScrollUpAndTheRightSoftKeyReturns() {
		for (int item = 2; item <= 3; item++) {
			toMenu();
			canvas().menuIndex = item;
			press(SOFT_LEFT);
			waitScreen(item == 2 ? 6 : 5);
			int start = MainCanvas.dialogY;
			waitFor("the text to rise", new Condition() {
				public boolean holds() {
					// Waits until the dialog's bottom edge rises above 114.
					return MainCanvas.dialogY + MainCanvas.dialogHeight < 114;
				}
			});
			int held = MainCanvas.dialogY;
			sleep(300);
			assertEquals(held, MainCanvas.dialogY);
			assertTrue(held < start);
			// Scrolling stops with the bottom edge at 112, give or take 1.
			assertEquals(112, held + MainCanvas.dialogHeight, 1);
			assertEquals(RIGHT_BUTTON, pixel(119, 150));
			press(SOFT_RIGHT);
			toMenu();
		}
	}

	@Test
	public void keysLatchOncePerFrameAndMapToTheirBits() {
		toMenu();
		hold();
		try {
			// Codes and bits pair by index; 50, 56, 52, 54 and 53 are the MIDP codes for digits 2,
			// 8, 4, 6 and 5, and they share the bits of up, down, left, right and fire.
			int[] codes = {UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, KEY_3, 50, 56, 52, 54, 53};
			int[] bits = {4, 8, 1, 2, 16, 32, 64, 128, 4, 8, 1, 2, 16};
			for (int i = 0; i < codes.length; i++) {
				canvas().keyPressed(codes[i]);
				// A press is seen only after updateKeys latches it.
				assertFalse(KeyCanvas.wasPressed(bits[i]));
				KeyCanvas.updateKeys();
				assertTrue(KeyCanvas.wasPressed(bits[i]));
				// Asking with every other bit set must find none of them pressed.
				assertFalse(KeyCanvas.wasPressed(~bits[i]));
				assertTrue(KeyCanvas.isHeld(bits[i]));
				canvas().keyReleased(codes[i]);
				assertFalse(KeyCanvas.isHeld(bits[i]));
				KeyCanvas.updateKeys();
				// After release, the next latch drops the press.
				assertFalse(KeyCanvas.wasPressed(bits[i]));
			}
			canvas().keyPressed(FIRE);
			KeyCanvas.clearKeys();
			KeyCanvas.updateKeys();
			// clearKeys drops the pending press, so mask 112 (16 | 32 | 64: fire and both soft
			// keys) finds nothing.
			assertFalse(KeyCanvas.wasPressed(112));
			canvas().keyRepeated(FIRE);
			KeyCanvas.updateKeys();
			// A key repeat does not count as a new press.
			assertFalse(KeyCanvas.wasPressed(16));
			canvas().keyReleased(FIRE);
		} finally {
			release();
		}
	}

	@Test
	public void linesBreakAtTheMarkAndAtTheWidth() {
		int w = MainCanvas.cjkWidth;
		// A width of two CJK characters breaks after every second one; each '^' forces a break, so
		// two marks in a row give an empty line.
		String[] lines = TextWrapper.wrap("\u4e00\u4e8c\u4e09\u56db\u4e94^^\u516d", MainCanvas.font, w * 2, '^');
		assertArrayEquals(new String[]{"\u4e00\u4e8c", "\u4e09\u56db", "\u4e94", "", "\u516d"}, lines);
		// Even at width 1 a character still gets its own line, and a trailing mark adds no empty
		// line.
		assertArrayEquals(new String[]{"\u4e00"}, TextWrapper.wrap("\u4e00^", MainCanvas.font, 1, '^'));
	}

	@Test
	public void anchorOffsetsShiftToTheTopLeftCorner() {
		assertEquals(0, Sprite.anchorOffset(0, 0, 10, 20));
		// The x offset sits in the high 16 bits and the y offset in the low 16, so centring a 10
		// by 20 box gives 5 and 10.
		assertEquals(5 << 16 | 10, Sprite.anchorOffset(Graphics.HCENTER | Graphics.VCENTER, 0, 10, 20));
		assertEquals(10 << 16 | 20, Sprite.anchorOffset(Graphics.RIGHT | Graphics.BOTTOM, 2, 10, 20));
		// With 5 instead of 2 as the second argument, the offsets come out swapped, 20 and 10.
		assertEquals(20 << 16 | 10, Sprite.anchorOffset(Graphics.RIGHT | Graphics.BOTTOM, 5, 10, 20));
	}
}
