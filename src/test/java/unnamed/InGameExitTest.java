/*
 * Starts play, opens the in-game menu, fires on its fourth entry and waits for the MIDlet to exit.
 */
package unnamed;

import static unnamed.Game.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class InGameExitTest {
	@Test
	public void inGameMenuExitEndsTheMidlet() {
		enter(0);
		press(SOFT_LEFT);
		waitScreen(20);
		MainCanvas.menuCursor = 3;
		press(FIRE);
		LaunchAndExitTest.waitForExit();
	}
}
