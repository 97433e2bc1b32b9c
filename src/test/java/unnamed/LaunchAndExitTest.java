/*
 * Checks that launching shows three logo colours in turn at one pixel before the menu appears, and
 * that choosing the menu's last item ends the MIDlet. Methods run in name order, so the launch
 * check runs before the exit test stops the MIDlet.
 */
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
	static void waitForExit() {
		waitFor("exit", new Condition() {
			public boolean holds() {
				// The MIDlet counts as exited once onStack no longer finds "run", which
				// InGameExitTest also relies on.
				return !onStack("run");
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
		assertTrue(onStack("run"));
		canvas().menuIndex = 4;
		press(FIRE);
		waitForExit();
		assertFalse(onStack("run"));
	}
}
