/*
 * Returns the last in_leng characters, so "abcdef" with 3 gives "def"; shorter input comes back
 * unchanged.
 */
package net.selvavik.Netlogger;

public class Mystr {

	public static String rightstring(String in_src, int in_leng) {
		try {
			if (in_src.length() >= in_leng) {
				in_src = in_src.substring(in_src.length() - in_leng);
			}
		} catch (Exception e) {

		}
		return in_src;
	}

}
