/*
 * Turns key events, which arrive on the event thread, into bit sets that the game loop reads once
 * per frame. press sets a bit in both pressed and held, and release clears it only from held.
 * updateKeys moves the presses gathered since its last call into latched for wasPressed to see, so
 * a tap shorter than a frame is still seen once. The writes are synchronized because input and
 * loop run on different threads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Turns key events into bits: 1 left, 2 right, 4 up, 8 down, 16 fire or 5, 32 left soft key,
 * 64 right soft key, 128 key 3. A press counts in the frame after it, from updateKeys on.
 */
public abstract class KeyCanvas
		extends Canvas {
	public static final int BIT_LEFT = 1;
	public static final int BIT_RIGHT = 2;
	public static final int BIT_UP = 4;
	public static final int BIT_DOWN = 8;
	public static final int BIT_FIRE = 16;
	public static final int BIT_SOFT_LEFT = 32;
	public static final int BIT_SOFT_RIGHT = 64;
	public static final int BIT_SKILL = 128;
	private static int pressed;
	private static int latched;
	private static int held;
	private final int softLeftCode;
	private final int softRightCode;
	/**
	 * When false, auto-repeat events are dropped and only real presses count.
	 */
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

	/**
	 * Drops pending and latched presses but keeps held, so keys still down go on moving.
	 */
	public static synchronized void clearKeys() {
		latched = 0;
		pressed = 0;
	}

	/**
	 * Soft keys come first, then number keys, then game actions; any other key gives 0, which
	 * press and release leave without effect.
	 */
	private int keyBit(int code) {
		if (code == softLeftCode) {
			return BIT_SOFT_LEFT;
		}
		if (code == softRightCode) {
			return BIT_SOFT_RIGHT;
		}
		switch (code) {
			case KEY_NUM2:
				return BIT_UP;
			case KEY_NUM4:
				return BIT_LEFT;
			case KEY_NUM5:
				return BIT_FIRE;
			case KEY_NUM6:
				return BIT_RIGHT;
			case KEY_NUM8:
				return BIT_DOWN;
			case KEY_NUM3:
				return BIT_SKILL;
		}
		try {
			switch (getGameAction(code)) {
				case Canvas.UP:
					return BIT_UP;
				case Canvas.DOWN:
					return BIT_DOWN;
				case Canvas.LEFT:
					return BIT_LEFT;
				case Canvas.RIGHT:
					return BIT_RIGHT;
				case Canvas.FIRE:
					return BIT_FIRE;
			}
		} catch (IllegalArgumentException e) {
			Logger.log(e, "key");
		}
		return 0;
	}
}
