package com.evsator.text;

import java.util.Vector;

/**
 * Splits a search query into its words for the name indexes.
 */
public final class Tokenizer {

	/**
	 * Words are separated by spaces and '*'. Returns null for a single word without a wildcard, so
	 * the whole query stays one prefix. Otherwise returns the words in order; [0] is the leading
	 * word, which the callers use as the index prefix, and the whole array filters the matches.
	 */
	public static String[] tokenize(String query) {
		Vector words = new Vector();
		StringBuffer word = new StringBuffer();
		for (int i = 0; i <= query.length(); i++) {
			char c = (i < query.length()) ? query.charAt(i) : ' ';
			if (c == ' ' || c == '*') {
				if (word.length() > 0) {
					words.addElement(word.toString());
					word.setLength(0);
				}
			} else {
				word.append(c);
			}
		}
		if (words.size() == 0 || (words.size() == 1 && query.indexOf('*') < 0))
			return null;
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}
}
