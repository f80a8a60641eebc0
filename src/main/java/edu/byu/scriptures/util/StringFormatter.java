/*
 * Formats list and grid labels as styled text. initializeConstants must run first, since
 * discourseListItemTitle and chapterSectionTitle read the localized prefixes and suffixes it loads
 * into static fields. The span-building methods shrink the trailing count or page part relative to
 * the title.
 */
package edu.byu.scriptures.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import edu.byu.scriptures.R;

public class StringFormatter {
	private static final String CITATION_COUNT_LEFT_BRACKET = "[";
	private static final String CITATION_COUNT_RIGHT_BRACKET = "]";
	private static final String DISCOURSE_PAGES_SUFFIX = "]";
	private static final String EN_DASH = "\u2013";
	private static final float CITATION_COUNT_PROPORTION = 0.75f;
	private static final float DISCOURSE_PAGES_PROPORTION = 0.85f;

	private static String sDiscoursePagePrefix;
	private static String sDiscoursePagesPrefix;
	private static String sJstSuffix;
	private static String sKjvSuffix;

	public static void initializeConstants(Context context) {
		sDiscoursePagePrefix = context.getString(R.string.formatter_page_prefix);
		sDiscoursePagesPrefix = context.getString(R.string.formatter_pages_prefix);
		sJstSuffix = context.getString(R.string.formatter_jst_suffix);
		sKjvSuffix = context.getString(R.string.formatter_kjv_suffix);
	}

	/**
	 * Example: title "Genesis" with count 12 yields "Genesis", a newline and "[12]", with the
	 * newline and bracketed count drawn at 0.75 size.
	 */
	public static Spanned citationGridButtonText(String title, int count) {
		SpannableStringBuilder builder = new SpannableStringBuilder(title);

		int countStart = builder.length();
		builder.append("\n");
		builder.append(CITATION_COUNT_LEFT_BRACKET);
		builder.append(String.valueOf(count));
		builder.append(CITATION_COUNT_RIGHT_BRACKET);

		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(CITATION_COUNT_PROPORTION);
		// EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the count outside the
		// smaller size.
		builder.setSpan(sizeSpan, countStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	public static CharSequence citationGridVolumeCount(Integer volumeCount) {
		return CITATION_COUNT_LEFT_BRACKET + volumeCount + CITATION_COUNT_RIGHT_BRACKET;
	}

	/**
	 * The title is parsed as HTML; only the page part after the space gets 0.85 size.
	 */
	public static Spanned discourseListItemTitle(String title, int startPage, int stopPage) {
		SpannableStringBuilder builder = new SpannableStringBuilder(StringUtil.fromHtml(title));
		builder.append(" ");

		int pageStart = builder.length();

		// A stop page above the start gives a range such as 5–7; an equal or lower stop page shows
		// only the start page.
		if (stopPage > startPage) {
			builder.append(sDiscoursePagesPrefix);
			builder.append(String.valueOf(startPage));
			builder.append(EN_DASH);
			builder.append(String.valueOf(stopPage));
			builder.append(DISCOURSE_PAGES_SUFFIX);
		} else {
			builder.append(sDiscoursePagePrefix);
			builder.append(String.valueOf(startPage));
			builder.append(DISCOURSE_PAGES_SUFFIX);
		}

		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(DISCOURSE_PAGES_PROPORTION);
		builder.setSpan(sizeSpan, pageStart, builder.length(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * kjv chooses the loaded KJV suffix, otherwise the JST one; the returned object is a String.
	 */
	public static Object chapterSectionTitle(String sectionTitle, boolean kjv) {
		return  sectionTitle + (kjv ? sKjvSuffix : sJstSuffix);
	}
}
