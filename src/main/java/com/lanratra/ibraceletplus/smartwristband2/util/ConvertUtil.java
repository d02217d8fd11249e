package com.lanratra.ibraceletplus.smartwristband2.util;

public class ConvertUtil {

	/**
	 * s with the characters at i and j swapped, e.g. exchange("0123", 1, 3) gives "0321".
	 */
	public static String exchange(String s, int i, int j) {
		// If i equals j, s comes back unchanged. An index outside s throws
		// ArrayIndexOutOfBoundsException.
		char[] chars = s.toCharArray();
		char c = chars[i];
		chars[i] = chars[j];
		chars[j] = c;
		return new String(chars);
	}
}
