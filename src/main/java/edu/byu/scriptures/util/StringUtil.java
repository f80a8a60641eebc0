/*
 * Small string helpers for joining, splitting, HTML parsing, query-string parsing and truncation.
 */
package edu.byu.scriptures.util;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class StringUtil {
	public static String componentsJoinedByString(String[] components, String delimiter) {
		String result = "";
		for (String each : components) {
			// A delimiter is added only once the result is non-empty, so leading empty components
			// add none: ["", "a", "b"] with "," gives "a,b".
			if (!TextUtils.isEmpty(result)) result += delimiter;
			result += each;
		}
		return result;
	}

	public static String componentsJoinedByString(List<String> components, String delimiter) {
		String result = "";
		for (String each : components) {
			if (!TextUtils.isEmpty(result)) result += delimiter;
			result += each;
		}
		return result;
	}

	public static List<String> componentsSeparatedByString(String string, String separator) {
		// The separator is a regular expression, trailing empty pieces are dropped, and the
		// returned list has fixed size.
		return Arrays.asList(string.split(separator));
	}

	public static Spanned fromHtml(String htmlString) {
		if (htmlString == null) return new SpannedString("");

		return Html.fromHtml(htmlString);
	}

	public static Map<String, String> parseQueryStringToMap(String queryString) {
		Map<String, String> result = new HashMap<String, String>();
		String[] components = queryString.split("&");
		for (String each : components) {
			int indexOfEqual = each.indexOf('=');
			// Pairs with a key before '=' and at least three characters are kept, undecoded:
			// "a=1&b=&=x" yields only a→1, and a repeated key keeps its last value.
			if (indexOfEqual > 0 && each.length() > 2) {
				result.put(each.substring(0, indexOfEqual), each.substring(indexOfEqual + 1));
			}
		}

		return result;
	}

	public static String trimStringToCharacter(String string, int character) {
		if (string == null) return string;
		int index = string.indexOf(character);
		if (index < 0) return string;
		return string.substring(0, index);
	}
}
