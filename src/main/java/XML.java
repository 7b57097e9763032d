// Reads the plain tag markup of board files and web answers: tags without attributes, and no
// element inside another of the same tag. "<continent>" is not "<continentname>".
public class XML {
	// the text between the first <tag> and the next </tag>, null when there is none
	public static String extract(String tag, String text) {
		return extract(tag, text, 0);
	}

	// the index-th element (from 0), null past the last
	public static String extract(String tag, String text, int index) {
		if (text == null) return null;
		String open = "<" + tag + ">", close = "</" + tag + ">";
		int end = 0;
		for (int i = 0; true; i++) {
			// Each search starts after the last close tag: in "<b>1</b><b>2</b>", index 1 gives
			// "2".
			int start = text.indexOf(open, end);
			if (start == -1) return null;
			end = text.indexOf(close, start + open.length());
			if (end == -1) return null;
			if (i == index) return text.substring(start + open.length(), end);
			end += close.length();
		}
	}

	/**
	 * Each element found makes extract scan again from the start of the text.
	 */
	public static int count(String tag, String text) {
		int n = 0;
		while (extract(tag, text, n) != null) n++;
		return n;
	}
}
