/*
 * String helpers: find the first array element containing a substring (null if none), and join the
 * pieces left after splitting on a regex.
 */
package com.en.oniontech.common.util;

public class StringFilter
{
	public static String getSearchTextFromStringArray(String[] list, String find)
	{
		int idx;
		for (idx = 0; idx < list.length; idx++)
			if (list[idx].indexOf(find) >= 0)
				return list[idx];

		return null;
	}

	/**
	 * regx is a regular expression, and its matches are removed. For example, ("a-b-c", "-") gives
	 * "abc".
	 */
	public static String getMergeString(String str, String regx)
	{
		String[] localarray = str.split(regx);
		StringBuilder buff = new StringBuilder();
		int length = localarray.length;

		for (int idx = 0; idx < length; idx++)
			buff.append(localarray[idx]);

		return buff.toString();
	}
}
