package unnamed;

/**
 * The paths that MainCanvas.hudImage loads, by index: 3, 6 and 1 are the logos in the order
 * shown, 4 the soft-key sheet (left, right and back icons, 18 x 18 each).
 */
public final class ImageTable {
	public static final String[] names = {null, "/logo3.png", null, "/logo1.png", "/buttons.png", null, "/logo2.png"};
}
