package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchAndExitTest {
	/**
	 * True while the canvas's run loop is alive.
	 */
	static boolean looping() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement element : thread.getStackTrace()) {
				if (element.getClassName().equals(MainCanvas.class.getName()) && element.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	static void waitForExit() {
		waitFor("exit", new Condition() {
			public boolean holds() {
				return !looping();
			}
		});
	}

	@Test
	public void launchShowsTheThreeLogosThenTheMenu() {
		waitPixel(64, 80, 0xC82828);
		waitPixel(64, 80, 0x28A028);
		waitPixel(64, 80, 0x2828C8);
		toMenu();
		assertTrue(reds(frame(), 0, 12) > 0);
		assertEquals(MenuTest.LEFT_BUTTON, pixel(9, 150));
	}

	@Test
	public void menuExitEndsTheMidletAndItsLoop() {
		toMenu();
		assertTrue(looping());
		canvas().menuIndex = 4;
		press(FIRE);
		waitForExit();
		assertFalse(looping());
	}
}
