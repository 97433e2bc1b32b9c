package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation of /a.bin: a flags byte, an image count and that many image ids (unsigned bytes),
 * then a frame count and, for each frame, five shorts: the image (index into imageIds) and the
 * region x, y, width and height on that sheet.
 */
public final class AnimData {
	public int flags;
	public int[] imageIds;
	public int frameCount;
	public short[] frames;

	public final void read(DataInputStream stream) throws IOException {
		flags = stream.readUnsignedByte();
		imageIds = new int[stream.readUnsignedByte()];
		for (int i = 0; i < imageIds.length; i++) {
			imageIds[i] = stream.readUnsignedByte();
		}
		frameCount = stream.readUnsignedByte();
		frames = new short[frameCount * 5];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = stream.readShort();
		}
	}
}
