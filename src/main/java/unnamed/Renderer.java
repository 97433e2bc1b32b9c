/*
 * Draws on one Graphics, turning every anchor into a top left position through anchorOffset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
		extends Sprite {
	private final Graphics graphics;

	private Renderer(Graphics graphics) {
		this.graphics = graphics;
	}

	public static Sprite create(Graphics graphics) {
		return new Renderer(graphics);
	}

	public final void drawImage(Image image, int x, int y, int transform, int anchor) {
		// The whole image is drawn as one region.
		drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public final void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		int offset = anchorOffset(anchor, transform, w, h);
		// Subtracts the packed shifts: a 16 x 24 region anchored BOTTOM | HCENTER is drawn from 8
		// left of and 24 above the point.
		graphics.drawRegion(image, srcX, srcY, w, h, transform, x - (offset >> 16), y - (offset & 0xFFFF), Graphics.TOP | Graphics.LEFT);
	}

	public final void drawButton(int which, Image image, int x, int y, int transform, int anchor, int w, int h) {
		// Icons 1, 2 and 4 stand in columns 0, 1 and 2 of the sheet.
		drawRegion(image, (which >> 1) * w, 0, w, h, transform, x, y, anchor);
	}
}
