/*
 * Stores CRLF-separated lines in a Vector and later returns, in stored order, those stored lines
 * that appear as substrings of a given string.
 */
package app.pathing;

import java.util.Vector;

public final class LineBuffer {

	public LineBuffer() {
		lines = new Vector(1000);
	}

	public final void addLines(String s) {
		// Only \r\n splits, and split drops trailing empty pieces.
		String[] lins = s.split("\r\n");
		String[] all = lins;
		int count = lins.length;

		for(int i = 0; i < count; i++) {
			String line = all[i];
			lines.add(line);
		}

	}

	// Stored lines that occur somewhere in s.
	public final Vector matchingLines(String s) {
		Vector result = new Vector();
		Vector all = lines;
		int count = all.size();
		for(int i = 0; i < count; i++) {
			String line = (String)all.get(i);
			if(s.contains(line))
				result.add(line);
		}

		return result;
	}

	private Vector lines;
}
