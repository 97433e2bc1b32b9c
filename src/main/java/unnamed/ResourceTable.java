package unnamed;

public final class ResourceTable {
	/**
	 * Animation sheets, indexed by AnimData.imageIds.
	 */
	public static final String[] animImageNames = {"player.png", "enemy.png", "weapon.png", "savepoint.png", "skill.png"};
	public static final String[] tileImageNames = {"tiles.png"};
	/**
	 * For each scene, one entry per map layer: its index into tileImageNames.
	 */
	public static final int[][] sceneTiles = {{0, 0, 0}};
}
