package edu.byu.scriptures.search;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One term of a query to highlight: a word, or the words of a quoted phrase with the N of "~N"
 * (0 for none). Its regular expression is matched against the text made by cleanHtmlString.
 */
public class SearchTerm {
	/**
	 * Letters and digits make words. These classes are used instead of \w and \b so that accented
	 * letters count as word characters.
	 */
	private static final String WORD_CHAR = "[\\p{L}\\p{Nd}]";
	private static final String NON_WORD_RUN = "[^\\p{L}\\p{Nd}]+";
	/**
	 * A tag up to its closing bracket (to the end when there is none) or a character entity.
	 */
	private static final Pattern MARKUP = Pattern.compile("<[^>]*>?|&#?\\w+;");

	private final String[] mWords;
	private final int mProximityCount;
	private final String mRegularExpression;

	public SearchTerm(String term, int proximityCount) {
		// A blank term still yields one empty word. That word gets no expression, so the term
		// highlights nothing.
		mWords = term.trim().split("\\s+");
		// A proximity only means something between several words.
		mProximityCount = (mWords.length > 1) ? proximityCount : 0;
		mRegularExpression = regularExpressionForWords();
	}

	/**
	 * Returns a copy of the HTML in which every character of a tag or an entity is a space. It has
	 * the same length, so positions found in it index the original, and words separated only by
	 * markup are separated only by spaces. Entities count as spaces, so a word holding one (such as
	 * {@code &eacute;}) does not match.
	 */
	public static StringBuilder cleanHtmlString(String html) {
		StringBuilder clean = new StringBuilder(html);
		Matcher matcher = MARKUP.matcher(html);
		while (matcher.find()) {
			for (int i = matcher.start(); i < matcher.end(); i++) {
				clean.setCharAt(i, ' ');
			}
		}
		return clean;
	}

	/**
	 * The term for people: the word, or the phrase in quotes followed by ~N when it has one.
	 */
	public String getDescription() {
		String words = TextUtils.join(" ", mWords);
		if (mWords.length <= 1) {
			return words;
		}
		return "\"" + words + "\"" + ((mProximityCount > 0) ? "~" + mProximityCount : "");
	}

	/**
	 * Matches the term as whole words, case-insensitively when compiled so:
	 * <ul>
	 * <li>a word matches itself; the wildcard * stands for any letters or digits and ? for one, and
	 * any other character in it (an apostrophe, a bracket, a comma) for a run of non-word
	 * characters. A boost (^2) or fuzzy (~0.8) suffix is ignored;</li>
	 * <li>a phrase matches its words in order, separated by runs of non-word characters (which
	 * include cleaned markup);</li>
	 * <li>a phrase with ~N matches its words in any order, with at most N other words between
	 * neighbours, each match as short as it can be. This is looser than Lucene's slop: a word of
	 * the phrase may also stand for another one.</li>
	 * </ul>
	 * Returns null when there is nothing to highlight: a lone AND, OR, NOT or TO, a term of another
	 * field (year:1991), or a word without letters or digits.
	 */
	public String getRegularExpression() {
		return mRegularExpression;
	}

	/**
	 * The term as carried in a URL: "word", "several words" or "several words~N". Commas separate
	 * the terms there, so any comma becomes a space.
	 */
	public String toUrlString() {
		String words = TextUtils.join(" ", mWords).replace(',', ' ');
		return (mProximityCount > 0) ? words + "~" + mProximityCount : words;
	}

	private String regularExpressionForWords() {
		// The check is case-sensitive, so a lone lowercase "and" is still highlighted as a word.
		if (mWords.length == 1 && (mWords[0].matches("AND|OR|NOT|TO") || mWords[0].contains(":"))) {
			return null;
		}
		String[] words = new String[mWords.length];
		for (int i = 0; i < mWords.length; i++) {
			words[i] = regularExpressionForWord(mWords[i]);
			if (words[i] == null) {
				return null;
			}
		}
		String joined;
		if (mProximityCount > 0) {
			String anyWord = "(?:" + TextUtils.join("|", words) + ")";
			// Example for the phrase "a b"~2: (?:a|b) followed once by up to two reluctant skipped
			// words and then (?:a|b). "a x y b" matches, "a x y z b" does not.
			joined = anyWord + "(?:(?:" + NON_WORD_RUN + WORD_CHAR + "+){0," + mProximityCount + "}?"
					+ NON_WORD_RUN + anyWord + "){" + (words.length - 1) + "}";
		} else {
			joined = TextUtils.join(NON_WORD_RUN, words);
		}
		// The lookarounds stop a match inside a longer word, so "love" does not match in
		// "beloved".
		return "(?<!" + WORD_CHAR + ")" + joined + "(?!" + WORD_CHAR + ")";
	}

	private static String regularExpressionForWord(String word) {
		StringBuilder regex = new StringBuilder();
		boolean hasLetter = false;
		boolean separator = false;
		// Everything from the first ~ or ^ is cut off, so "faith^2" becomes "faith" and "hope~0.8"
		// becomes "hope".
		for (char c : word.replaceFirst("[~^].*", "").toCharArray()) {
			boolean letter = Character.isLetterOrDigit(c);
			if (letter || c == '*' || c == '?') {
				// A run of separators becomes one NON_WORD_RUN, and only between kept characters.
				// So "don't" matches "don" + run + "t", and "(faith)" matches just "faith".
				if (separator && regex.length() > 0) {
					regex.append(NON_WORD_RUN);
				}
				separator = false;
				hasLetter |= letter;
				// Letters and digits go in unescaped. None of them is a regex metacharacter.
				regex.append(letter ? String.valueOf(c) : (c == '*') ? WORD_CHAR + "*" : WORD_CHAR);
			} else {
				separator = true;
			}
		}
		// A word of only wildcards, such as "*", gives null.
		return hasLetter ? regex.toString() : null;
	}
}
