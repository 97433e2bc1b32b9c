package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Main;

/**
 * Test helpers that run inside the MIDlet class loader: keys into the canvas, waits on the
 * running loop, and a look at what the canvas draws.
 */
public final class Game {
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int KEY_3 = 51;

	public static MainCanvas canvas() {
		for (int i = 0; (i < 500) && (Main.canvas == null); i++) {
			sleep(20);
		}
		return Main.canvas;
	}

	/**
	 * Presses the key until the run loop has read it, then waits for that frame's update to end.
	 */
	public static void press(int code) {
		hold(code, "key " + code + " to be read", new Condition() {
			public boolean holds() {
				return ((Integer) get(KeyCanvas.class, null, "pressed")).intValue() == 0;
			}
		});
	}

	/**
	 * Holds the key down until the condition holds, then lets it go and waits for the frame's
	 * update to end.
	 */
	public static void hold(int code, String what, Condition until) {
		canvas().keyPressed(code);
		try {
			waitFor(what, until);
		} finally {
			canvas().keyReleased(code);
		}
		waitUpdate();
	}

	/**
	 * Waits until the run loop is out of its key reading and update, where a frame changes the game.
	 */
	public static void waitUpdate() {
		waitFor("the update to end", new Condition() {
			public boolean holds() {
				return !onStack("handleInput", "updateFrame");
			}
		});
	}

	/**
	 * True while a thread runs one of these methods of MainCanvas.
	 */
	public static boolean onStack(String... methods) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getClassName().equals(MainCanvas.class.getName())
						&& Arrays.asList(methods).contains(element.getMethodName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static int screen() {
		return ((Integer) get(MainCanvas.class, canvas(), "screen")).intValue();
	}

	/**
	 * Waits until the given screen is up and neither a transition nor a wipe runs.
	 */
	public static void waitScreen(final int screen) {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				return (screen() == screen) && (!canvas().transitioning) && (!MainCanvas.fading);
			}
		});
	}

	/**
	 * Waits for the main menu; from a later screen it gets there by the game's own ways: the
	 * right soft key backs out, and a scene is left through the in-game menu.
	 */
	public static void toMenu() {
		for (int i = 0; (i < 100) && ((screen() > 4) || (canvas().transitioning) || (canvas().pauseOpen)); i++) {
			if (canvas().pauseOpen) {
				press(SOFT_RIGHT);
			} else if (canvas().transitioning) {
				sleep(100);
			} else if (screen() == 10) {
				press(SOFT_LEFT);
			} else if (screen() == 20) {
				MainCanvas.menuCursor = 2;
				press(FIRE);
			} else {
				press(screen() == 34 ? FIRE : SOFT_RIGHT);
			}
		}
		waitScreen(4);
	}

	/**
	 * Runs main menu item 0 (Start) or 1 (Continue) and waits until the scene has opened: waitScreen
	 * waits for its opening wipe.
	 */
	public static void enter(int item) {
		toMenu();
		canvas().menuIndex = item;
		press(FIRE);
		waitScreen(10);
	}

	/**
	 * Waits until enemy 1 has taken two steps, so at least one whole frame of play has run.
	 */
	public static void waitPlay() {
		final int x = object(1).x;
		waitFor("play to go on", new Condition() {
			public boolean holds() {
				return Math.abs(object(1).x - x) >= 2;
			}
		});
	}

	public static Cache object(int index) {
		return MainCanvas.sprites[index];
	}

	/**
	 * Stops the run loop from handling input and frames, so a test can step the game itself.
	 */
	public static void hold() {
		MainCanvas.paused = true;
		waitUpdate();
		KeyCanvas.clearKeys();
	}

	public static void release() {
		KeyCanvas.clearKeys();
		MainCanvas.paused = false;
	}

	public static void tick() {
		KeyCanvas.updateKeys();
		call(canvas(), "gameTick");
	}

	/**
	 * The frame as the canvas draws it now, 128 x 160 RGB values.
	 */
	public static int[] frame() {
		Image image = Image.createImage(128, 160);
		Graphics graphics = image.getGraphics();
		canvas().drawFrame(canvas().spriteFor(graphics), graphics);
		int[] rgb = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/**
	 * How many pixels of rows top to bottom - 1 are clearly red (text is smoothed).
	 */
	public static int reds(int[] rgb, int top, int bottom) {
		int n = 0;
		for (int i = top * 128; i < bottom * 128; i++) {
			if (((rgb[i] >> 16) > 0x80) && ((rgb[i] >> 8 & 0xFF) < 0x40)) {
				n++;
			}
		}
		return n;
	}

	public static int pixel(int x, int y) {
		return frame()[y * 128 + x];
	}

	/**
	 * How many pixels of the frame have this colour.
	 */
	public static int count(int colour) {
		int n = 0;
		int[] rgb = frame();
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == colour) {
				n++;
			}
		}
		return n;
	}

	public static void waitPixel(final int x, final int y, final int colour) {
		waitFor("colour " + Integer.toHexString(colour), new Condition() {
			public boolean holds() {
				return pixel(x, y) == colour;
			}
		});
	}

	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " at screen " + screen() + ", transitioning " + canvas().transitioning
						+ ", progress " + canvas().progress + ", pause " + canvas().pauseOpen + " " + MainCanvas.paused);
			}
			sleep(20);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object get(Class<?> type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object owner, String name, Object... args) {
		try {
			for (Method method : MainCanvas.class.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(owner, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
