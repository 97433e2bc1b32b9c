package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
	/**
	 * Breaks text at each breakChar and before a character that would make a line wider than
	 * width. CJK text has no spaces, so any two characters may be parted.
	 */
	public static String[] wrap(String text, Font font, int width, char breakChar) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == breakChar) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			if ((lineWidth + w > width) && (line.length() > 0)) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += w;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
