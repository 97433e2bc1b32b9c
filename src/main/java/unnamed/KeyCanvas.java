package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Turns key events into bits: 1 left, 2 right, 4 up, 8 down, 16 fire or 5, 32 left soft key,
 * 64 right soft key, 128 key 3. A press counts in the frame after it, from updateKeys on.
 */
public abstract class KeyCanvas
		extends Canvas {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int UP = 4;
	public static final int DOWN = 8;
	public static final int FIRE = 16;
	public static final int SOFT_LEFT = 32;
	public static final int SOFT_RIGHT = 64;
	public static final int SKILL = 128;
	private static int pressed;
	private static int latched;
	private static int held;
	private final int softLeftCode;
	private final int softRightCode;
	private boolean keyRepeat = true;

	/**
	 * The soft keys send the negated numbers as key codes, so 6 and 7 give -6 and -7.
	 */
	public KeyCanvas(int softLeft, int softRight) {
		softLeftCode = -softLeft;
		softRightCode = -softRight;
	}

	public abstract void drawFrame(Sprite sprite, Graphics graphics);

	public abstract Sprite spriteFor(Graphics graphics);

	protected void paint(Graphics graphics) {
		drawFrame(spriteFor(graphics), graphics);
	}

	public final void setKeyRepeat(boolean repeat) {
		keyRepeat = repeat;
	}

	protected void keyPressed(int code) {
		press(keyBit(code));
	}

	protected void keyRepeated(int code) {
		if (keyRepeat) {
			press(keyBit(code));
		}
	}

	protected void keyReleased(int code) {
		release(keyBit(code));
	}

	private static synchronized void press(int bit) {
		pressed |= bit;
		held |= bit;
	}

	private static synchronized void release(int bit) {
		held &= ~bit;
	}

	public static synchronized void updateKeys() {
		latched = pressed;
		pressed = 0;
	}

	public static boolean wasPressed(int mask) {
		return (latched & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static synchronized void clearKeys() {
		latched = 0;
		pressed = 0;
	}

	private int keyBit(int code) {
		if (code == softLeftCode) {
			return SOFT_LEFT;
		}
		if (code == softRightCode) {
			return SOFT_RIGHT;
		}
		switch (code) {
			case KEY_NUM2:
				return UP;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM5:
				return FIRE;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM8:
				return DOWN;
			case KEY_NUM3:
				return SKILL;
		}
		try {
			switch (getGameAction(code)) {
				case Canvas.UP:
					return UP;
				case Canvas.DOWN:
					return DOWN;
				case Canvas.LEFT:
					return LEFT;
				case Canvas.RIGHT:
					return RIGHT;
				case Canvas.FIRE:
					return FIRE;
			}
		} catch (IllegalArgumentException e) {
			Logger.log(e, "key");
		}
		return 0;
	}
}
