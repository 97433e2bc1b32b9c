package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws images on a target. Transforms are MIDP's game Sprite TRANS_* values; an anchor of 0 is
 * the top left corner.
 */
public abstract class Sprite {
	public abstract void drawImage(Image image, int x, int y, int transform, int anchor);

	public abstract void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor);

	/**
	 * Soft-key icon which (1 left, 2 right, 4 back) from a sheet of w x h icons side by side.
	 */
	public abstract void drawButton(int which, Image image, int x, int y, int transform, int anchor, int w, int h);

	/**
	 * How far the top left corner lies left of and above the anchor point: the x shift in the
	 * high 16 bits, the y shift in the low 16. Transforms 4 to 7 turn the region a quarter, so
	 * width and height swap.
	 */
	public static int anchorOffset(int anchor, int transform, int w, int h) {
		if (transform >= 4) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		int dx = 0;
		int dy = 0;
		if ((anchor & Graphics.HCENTER) != 0) {
			dx = w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			dx = w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			dy = h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			dy = h;
		}
		return dx << 16 | dy;
	}
}
