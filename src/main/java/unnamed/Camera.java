package unnamed;

/**
 * A width x height view that keeps the followed point at (targetX, targetY) on screen, inside the
 * bounds set by setBounds.
 */
public final class Camera {
	public final int width;
	public final int height;
	private final int targetX;
	private final int targetY;
	private int x;
	private int y;
	private int goalX;
	private int goalY;
	private int speedX;
	private int speedY;
	private boolean snapX;
	private boolean snapY;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	public Camera(int x, int y, int width, int height, int targetX, int targetY) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.targetX = targetX;
		this.targetY = targetY;
		goalX = x;
		goalY = y;
		minX = Integer.MIN_VALUE;
		minY = Integer.MIN_VALUE;
		maxX = Integer.MAX_VALUE;
		maxY = Integer.MAX_VALUE;
	}

	public final void setBounds(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public final void followX(int pos, int look, int lookSpeed, boolean snap) {
		goalX = pos + look - targetX;
		speedX = lookSpeed;
		snapX = snap;
	}

	public final void followY(int pos, int look, int lookSpeed, boolean snap) {
		goalY = pos + look - targetY;
		speedY = lookSpeed;
		snapY = snap;
	}

	/**
	 * Moves toward the goal, at once on snap and otherwise by at most the look speed, then keeps
	 * the view inside the bounds. Returns whether the view moved.
	 */
	public final boolean update() {
		int oldX = x;
		int oldY = y;
		x = clamp(step(x, goalX, speedX, snapX), minX, maxX - width);
		y = clamp(step(y, goalY, speedY, snapY), minY, maxY - height);
		return (x != oldX) || (y != oldY);
	}

	private static int step(int from, int to, int speed, boolean snap) {
		if (snap) {
			return to;
		}
		if (to > from) {
			return Math.min(to, from + speed);
		}
		return Math.max(to, from - speed);
	}

	private static int clamp(int value, int min, int max) {
		// A map smaller than the view keeps the view at the minimum.
		return Math.max(min, Math.min(value, max));
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}
}
