/*
 * Prints the tag and exception as one line on standard output.
 */
package unnamed;

public final class Logger {
	public static void log(Exception e, String tag) {
		System.out.println(new StringBuffer().append(tag).append(": ").append(e).toString());
	}
}
