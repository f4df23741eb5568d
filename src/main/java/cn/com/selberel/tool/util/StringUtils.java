/*
 * String checks used by the handlers.
 */
package cn.com.selberel.tool.util;

public class StringUtils {

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

}
