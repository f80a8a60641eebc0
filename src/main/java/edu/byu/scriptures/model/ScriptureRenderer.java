/*
 * Turns a request, given either as a citation id or as book, chapter and verse-range parameters,
 * into a full HTML page plus full and abbreviated plain-text titles, returned together in a
 * Bundle. The book is resolved through CoreDatabase, and the Bundle derives both titles from the
 * book names, chapter and range. The page gets two heading divs with a sync link, then either a
 * note or the chapter's verses, then an optional scroll script. Verses in the requested range get
 * a match class, and the first of them gets an id. Localized labels are read once into static
 * fields on the first call.
 */
package edu.byu.scriptures.model;

import android.content.Context;
import android.text.TextUtils;

import edu.byu.scriptures.R;
import edu.byu.scriptures.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScriptureRenderer
{
    // volume ids
	public static final int VolumeOldTestament = 1;
	public static final int VolumeNewTestament = 2;
	public static final int VolumeBookOfMormon = 3;
	public static final int VolumeDoctrineCovenants = 4;
	public static final int VolumePearlOfGreatPrice = 5;

    // book ids
	public static final int BookBMTitlePage = 201;
	public static final int BookBMIntroduction = 202;
	public static final int BookThreeWitnesses = 203;
	public static final int BookEightWitnesses = 204;
	public static final int BookDCIntroduction = 301;
	public static final int BookSections = 302;
	private static final int BookOfficialDeclarations = 303;
	public static final int BookFacsimiles = 403;


    public static final String DEFAULT_ABBR					= "gen";  // Genesis
    private static final int BookPsalms = 119;

	private static final int BookJSMatthew                  = 404;
	private static final int BookJSHistory                  = 405;
	private static final int BookArticlesOfFaith            = 406;

	/**
	 * Range values standing for a chapter's headnote and endnote; the endnote string must stay
	 * equal to FOOTNOTE_VERSE so titles and verse numbering agree.
	 */
	private static final String HEADNOTE_VERSE_STRING					= "0";
	private static final String FOOTNOTE_VERSE_STRING					= "1000";
	private static final int FOOTNOTE_VERSE = 1000;

	// param constants
	public static final String PARAM_BOOK			= "book";
	public static final String PARAM_CHAPTER		= "chap";
	public static final String PARAM_CITATION_ID	= "cid";
	public static final String PARAM_JST			= "jst";
	public static final String PARAM_RANGE			= "range";
	public static final String PARAM_IS_JST         = "y";
	public static final String PARAM_VERSES			= "verses";

	// localized strings
	private static String sChapter;
	private static String sEndnote;
	private static String sHeadnote;
	private static String sJst;
	private static String sNo;
	private static String sNote;
	private static String sOD;
	private static String sPsalm;
	private static String sSection;
	private static String sSync;

	// Rendered page contents together with its full and abbreviated titles
	public static class Bundle
	{
		private String mAbbreviatedTitle;
		private String mContents;
		private String mTitle;

		public Bundle()
		{
			mTitle = "";
			mAbbreviatedTitle = "";
			mContents = "";
		}

		public Bundle(String contents, String abbreviatedTitle, String title)
		{
			mContents = contents;
			mAbbreviatedTitle = abbreviatedTitle;
			mTitle = title;
		}

		public String getContents()	{ return mContents; }
		public String getAbbreviatedTitle()	{ return mAbbreviatedTitle; }
		public String getTitle()	{ return mTitle; }

		public void setContents(String contents)	{ mContents = contents; }
		private void setAbbreviatedTitle(String abbreviatedTitle)	{ mAbbreviatedTitle = abbreviatedTitle; }
		public void setTitle(String title)	{ mTitle = title; }

		/**
		 * Both titles get the same suffix and have "&amp;" turned back into "&" for plain-text
		 * display.
		 */
		private void injectTitlesForBook(Book book, int chapter, String range, boolean isJST)
		{
			String abbreviatedTitle, title;

			abbreviatedTitle = book.citeAbbr + remainingTitleForBook(book, chapter, range, isJST);
			title = book.backName + remainingTitleForBook(book, chapter, range, isJST);

			setAbbreviatedTitle(abbreviatedTitle.replace("&amp;", "&"));
			setTitle(title.replace("&amp;", "&"));
		}

		/**
		 * Builds the text after the book name. Chapter 3 with range "5-7" gives " 3:5-7", range
		 * "1000" gives " 3" plus the endnote label, and range "0" gives " 3" plus the headnote
		 * label. A JST request appends a space and the JST label. Chapter 0 and Articles of Faith
		 * get no chapter part.
		 */
		private String remainingTitleForBook(Book book, int chapter, String range, boolean isJST)
		{
			String remainingTitle = "";

			if (chapter > 0 && book.id != ScriptureRenderer.BookArticlesOfFaith) {
				remainingTitle += " " + chapter;
				if (range != null && range.length() > 0)
				{
					if (range.equalsIgnoreCase(FOOTNOTE_VERSE_STRING)) {
						remainingTitle += sEndnote;
					} else if (range.equalsIgnoreCase(HEADNOTE_VERSE_STRING)) {
						remainingTitle += sHeadnote;
					} else {
						remainingTitle += ":" + range;
					}
				}
			}

			if (isJST) {
				remainingTitle += " " + sJst;
			}

			return remainingTitle;
		}
	}

	/**
	 * Returns an empty Bundle with blank titles and contents when no book resolves; a non-numeric
	 * citation id, chapter or verse-range piece throws NumberFormatException out of this method.
	 */
	public static ScriptureRenderer.Bundle renderScripturesForParameters(HashMap<String, String> parameters, Context pContext, String anchor)
	{
		ScriptureRenderer.Bundle bundle = new ScriptureRenderer.Bundle();

        String citationId = parameters.get(PARAM_CITATION_ID);

		// load localized strings once
		if (sChapter == null) {
			sChapter = pContext.getString(R.string.scripture_chapter);
			sEndnote = pContext.getString(R.string.scripture_endnote);
			sHeadnote = pContext.getString(R.string.scripture_headnote);
			sJst = pContext.getString(R.string.scripture_jst);
			sNo = pContext.getString(R.string.scripture_no);
			sNote = pContext.getString(R.string.scripture_note);
			sOD = pContext.getString(R.string.scripture_od);
			sPsalm = pContext.getString(R.string.scripture_psalm);
			sSection = pContext.getString(R.string.scripture_section);
			sSync = pContext.getString(R.string.scripture_sync);
		}

		int chapter = 0;
		Book book;
		String range;
		boolean isJST;

		// A citation id takes precedence and every other parameter is then ignored; JST is set
		// only when the citation flag is "J".
		if (citationId != null)
		{
            // Get book, chapter, and range out of CitationRecord
            CitationRecord citation = CoreDatabase.readCitationForId(Integer.parseInt(citationId), pContext);
            book = CoreDatabase.bookForId(citation.bookId);
            chapter = citation.chapter;
            range = citation.verses;
			isJST = citation.flag != null && citation.flag.equalsIgnoreCase("J");
		}
		else
		{
			// If given book id or book abbr, instantiate corresponding book
			String chapterString = parameters.get(PARAM_CHAPTER);
            String jstYesNo = parameters.get(PARAM_JST); // 'Y' or null

            try {
				String bookIdString = parameters.get(PARAM_BOOK);
				// Without a book parameter, book id 101 is used; a value that is not an integer is
				// looked up as an abbreviation instead.
				int bookId = bookIdString != null ? Integer.parseInt(bookIdString) : 101; // default book
                book = CoreDatabase.bookForId(bookId);
            } catch (NumberFormatException e) { // book abbreviation could not be parsed as an integer
                book = CoreDatabase.bookForAbbr(parameters.get(PARAM_BOOK));
            }

            if (chapterString != null) {
                chapter = Integer.parseInt(chapterString);
            }
			range = parameters.get(PARAM_RANGE);
			// An empty or missing range parameter falls back to the verses parameter.
			if (range == null || range.length() <= 0) {
				range = parameters.get(PARAM_VERSES);
			}
			isJST = jstYesNo != null && jstYesNo.equalsIgnoreCase(PARAM_IS_JST);
		}

		if (book == null) {
			return bundle;
		}

		// The Bundle titles are fixed here, so the later edits to the local heading title do not
		// reach them.
		bundle.injectTitlesForBook(book, chapter, range, isJST);

		// heading title: JST title when available, none for Official Declarations
		String title = "";
		if (isJST && book.jstTitle != null && book.jstTitle.length() > 0) {
			title = book.jstTitle;
		} else if (book.id != BookOfficialDeclarations) {
			title = book.title;
		}

        CharSequence syncImage = ResourceUtil.getThemeString(pContext, R.attr.nameSyncImage);
        CharSequence scripturesCss = ResourceUtil.getThemeString(pContext, R.attr.nameScripturesCss);

		String syncLink;
		String syncString;
        // Regular books link to a book-and-chapter sync target and put a chapter label in the
        // second heading; the supplementary books link to the book alone.
        if (!isSupplementaryBook(book)) {
            syncLink = "<a href=\"https://docs.example/sync/" + book.id + "/" + chapter + "\" title=\"" + sSync + "\"><img src=\"" + syncImage + "\" border=\"0\" height=\"17\" width=\"22\"></a>";

            // The label depends on the book: for BookSections chapter 76, the second heading reads
            // the link, the section label and 76. The Official Declarations label is joined to the
            // number with no space. For Articles of Faith, BookJSHistory and BookJSMatthew, the
            // link moves in front of the first heading and the second heading is left empty.
            switch (book.id) {
                case ScriptureRenderer.BookSections:
                    syncString = syncLink.concat(" " + sSection + " " + chapter);
                    break;

                case ScriptureRenderer.BookOfficialDeclarations:
                    syncString = syncLink.concat(" " + sOD + chapter);
                    break;

                case ScriptureRenderer.BookPsalms:
                    syncString = syncLink.concat(" " + sPsalm + " " + chapter);
                    break;

                case ScriptureRenderer.BookArticlesOfFaith:
                case ScriptureRenderer.BookJSHistory:
                case ScriptureRenderer.BookJSMatthew:
                    title = syncLink + " " + title;
                    syncString = "";
                    break;

                case ScriptureRenderer.BookFacsimiles:
                    syncString = syncLink + " " + sNo + " " + chapter;
                    break;

                default:
                    syncString = syncLink + " " + sChapter + " " + chapter;
                    break;
            }

            // This also runs when the heading was emptied above, leaving just a space and the JST
            // label.
            if (isJST) {
                syncString = syncString + " " + sJst;
            }
        } else {
            syncLink = "<a href=\"https://docs.example/sync/" + book.id + "\" title=\"" + sSync + "\"><img src=\"" + syncImage + "\" border=\"0\" height=\"17\" width=\"22\"></a>";

            if (book.id == ScriptureRenderer.BookBMTitlePage) {
                // The title page shows its title in the second heading, after the sync link.
                syncString = syncLink + " " + title;
                title = "";
            } else {
                title = syncLink + " " + title;
                syncString = "";
            }
        }

		StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<!doctype html>\n<html>");
		stringBuilder.append("<head><title>");
		// The title had "&amp;" turned into "&", and htmlEncode escapes it again for the title
		// element; the heading divs below insert title and syncString as raw HTML.
		stringBuilder.append(TextUtils.htmlEncode(bundle.getTitle()));
		stringBuilder.append("</title>");
		stringBuilder.append("<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\" initial-scale=1.0 />");
		stringBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		stringBuilder.append(scripturesCss);
		stringBuilder.append("\" />\n");
        stringBuilder.append("</head>").append("<body>");

		stringBuilder.append("<div class=\"heading1\">");
		stringBuilder.append(title);
		stringBuilder.append("</div>");

		stringBuilder.append("<div class=\"heading2\">");
		stringBuilder.append(syncString);
		stringBuilder.append("</div>");

        // For a JST request on book id 122, the localized note replaces the verses and none are
        // read.
        if (isJST && (book.id == 122)) {
            stringBuilder.append("<div class=\"note\">");
            stringBuilder.append(sNote);
            stringBuilder.append("</div>");
        } else {
            // Expands the range into single verse numbers: "5-7,10" becomes [5, 6, 7, 10] and "12"
            // becomes [12]; a piece whose end is below its start adds nothing.
            List<Integer> verseList = new ArrayList<>();
            if (range != null && range.length() > 0) {  // "20-25" or null
                String[] ranges = range.split(",");
                if (ranges.length > 0) {
                    for (String range1 : ranges) {
                        String[] minMax = range1.split("-");
                        int min = Integer.parseInt(minMax[0]);
                        int max = minMax.length > 1 ? Integer.parseInt(minMax[1]) : min;

                        for (int i = min; i <= max; i++) {
                            verseList.add(i);
                        }
                    }
                }
            }

            VerseRecord[] verses = CoreDatabase.readVersesForBook(book.id, chapter, isJST, pContext);

            stringBuilder.append("<div class=\"chapter\">");

            boolean needsMatchId = true;

            // Each verse becomes an anchor named by its number that wraps a div, in the order
            // CoreDatabase returns them.
            for (VerseRecord verse : verses) {
                String theDiv = "verse";
                // Flag F marks footnote rows and flag H headnote rows; any other flag renders as a
                // plain verse.
                if (verse.flag.equalsIgnoreCase("F")) {
                    theDiv = "footVerse";
                } else if (verse.flag.equalsIgnoreCase("H")) {
                    theDiv = "headVerse";
                }

                String classes = theDiv;
                boolean isRange = false;

                // Test if the verse is in the requested range
                for (Integer integer : verseList) {
                    if (integer == verse.verse) {
                        isRange = true;
                        break;
                    }
                }

                if (isRange) {
                    classes = classes.concat(" match");
                }

                stringBuilder.append("<a name=\"");
                stringBuilder.append(verse.verse);
                stringBuilder.append("\"");

                // only the first matching verse gets the anchor id
                if (isRange && needsMatchId) {
                    stringBuilder.append(" id=\"match\"");
                    needsMatchId = false;
                }

                stringBuilder.append("><div class=\"");
                stringBuilder.append(classes);
                stringBuilder.append("\">");

                // Verse 1 also gets no number span, so numbers appear only for verses 2 to 999.
                if ((verse.verse > 1) && verse.verse < FOOTNOTE_VERSE) { // 0 = headnote, 1000 = footnotes
                    stringBuilder.append("<span class=\"verseNumber\">");
                    stringBuilder.append(verse.verse);
                    stringBuilder.append("</span>");
                }

                stringBuilder.append(verse.html);
                stringBuilder.append("</div>");
            }
            stringBuilder.append("</div>");
        }

        stringBuilder.append("<script type=\"text/javascript\" src=\"sci.js\"></script>\n");

        // A leading '#' is dropped, and once the page loads, scrollToElement is called with the
        // rest; for example, "#v12" becomes scrollToElement('v12').
        if(!TextUtils.isEmpty(anchor)) {
            stringBuilder.append("<script type=\"text/javascript\">");
            stringBuilder.append("window.onload = function () {\nscrollToElement('");
            stringBuilder.append(escapeJavaScriptString(anchor.startsWith("#") ? anchor.substring(1) : anchor));
            stringBuilder.append("');\n}\n");
            stringBuilder.append("</script>");
        }

        stringBuilder.append("</body></html>");

		// Entity replacement runs over the finished page, verse html included; the escaped anchor
		// is pure ASCII and so is left unchanged.
		bundle.setContents(insertHtmlEntities(stringBuilder.toString()));

		return bundle;
	}


    /**
     * Replaces a fixed set of punctuation marks and accented letters with named entities; every
     * other character passes through unchanged.
     */
    private static String insertHtmlEntities(final String html) {
        return html
                .replace("¶", "&para;")
                .replace("—", "&mdash;")
                .replace("–", "&ndash;")
                .replace("“", "&ldquo;")
                .replace("”", "&rdquo;")
                .replace("‘", "&lsquo;")
                .replace("’", "&rsquo;")
                .replace("…", "&hellip;")
                .replace("é", "&eacute;")
                .replace("á", "&aacute;")
                .replace("í", "&iacute;")
                .replace("ó", "&oacute;")
                .replace("ú", "&uacute;")
                .replace("ñ", "&ntilde;");
    }

    private static String escapeJavaScriptString(final String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ' ') {
                escaped.append(c);
            } else {
                escaped.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return escaped.toString();
    }

    /**
     * The five book ids whose sync link carries no chapter and whose headings get no chapter
     * label.
     */
    private static boolean isSupplementaryBook(Book book) {
        return book.id == ScriptureRenderer.BookBMTitlePage || book.id == ScriptureRenderer.BookBMIntroduction
                || book.id == ScriptureRenderer.BookThreeWitnesses || book.id == ScriptureRenderer.BookEightWitnesses
                || book.id == ScriptureRenderer.BookDCIntroduction;
    }
}
