/*
 * Builds Lucene queries from a SearchModel, runs them against an index opened once in the
 * constructor, and turns each hit into a SearchResult with a citation title and a short
 * highlighted snippet. lookupQuery must run before collectResultForDoc, because it stores the
 * SearchHighlights that every snippet path uses. Each hit's corpus code picks the path: talks and
 * teachings load HTML through TalkRequest, and scripture verses come from the citations content
 * provider. Every snippet then loses its markup, gets its matches marked, is trimmed around the
 * first match and has those marks turned into bold tags. The label fields are set once per locale,
 * while mDescriptionString and mContextString are rewritten on every lookup, so calls on one
 * instance share that state.
 */
package edu.byu.scriptures.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.Constants;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.model.request.TalkRequest;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.model.search.SearchResult;
import edu.byu.scriptures.util.Toaster;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Coordinates search query processing tasks.
 */
class QueryProcessor extends Thread {

	/**
	 * Verse text longer than this goes through trimContext with the scripture window; shorter text
	 * is highlighted whole and not trimmed.
	 */
	private static final int MAX_SCRIPTURE_CONTENT_LENGTH = 500;
	/**
	 * Number of characters kept after the first match in talk, discourse and teachings snippets,
	 * since trimContext ends the snippet at pivot + window.
	 */
	private static final int CONTEXT_WINDOW = 120;
	private static final int CONTEXT_WINDOW_SCRIPTURES = 300;

	/**
	 * Makes both ends of the year range inclusive.
	 */
	private static final boolean INCLUSIVE = true;
	/**
	 * The defaults fill in whichever end of the year range the model leaves at 0. Terms compare as
	 * strings, and four-digit years sort the same way as numbers do.
	 */
	private static final String YEAR_MINIMUM = "1830";
	private static final String YEAR_MAXIMUM = "3000";
	/**
	 * Gives the filter clauses a near-zero boost, so they restrict matches while the parsed text
	 * query decides the relevance score.
	 */
	private static final float MINIMIZE_FIELD_BOOST = 0.0001f;

	/**
	 * Year value stored for documents that have no date; narrowQueryToYears excludes it whenever a
	 * year range is set.
	 */
	private static final String YEAR_MISSING = "x";

	/**
	 * These codes are compared against the stored "corpus" field, both when building filters and
	 * when collectResultForDoc chooses a result path.
	 */
	private static final String CORPUS_OT_KJV							= "O";
	private static final String CORPUS_NT_KJV							= "N";
	private static final String CORPUS_BOOK_OF_MORMON					= "B";
	private static final String CORPUS_DOCTRINE_AND_COVENANTS			= "D";
	private static final String CORPUS_PEARL_OF_GREAT_PRICE				= "C";
	private static final String CORPUS_OT_JST_NOT_FOOTNOTED				= "H";
	private static final String CORPUS_NT_JST_NOT_FOOTNOTED				= "I";
	private static final String CORPUS_OT_JST_FOOTNOTED					= "K";
	private static final String CORPUS_NT_JST_FOOTNOTED					= "L";
	private static final String CORPUS_GENERAL_CONFERENCE				= "G";
	private static final String CORPUS_IMPROVEMENT_ERA					= "E";
	private static final String CORPUS_JOURNAL_OF_DISCOURSES			= "J";
	private static final String CORPUS_TEACHINGS						= "T";

	/**
	 * Field names used both for reading stored values and for sorting, so they must match the
	 * names used in the index.
	 */
	private static final String FIELD_ID			= "id";
	private static final String FIELD_CHAPTER		= "chapter";
	private static final String FIELD_VERSE			= "verse";
	private static final String FIELD_BOOK			= "book";
	private static final String FIELD_FLAG			= "flag";			// Scriptures only
	private static final String FIELD_CORPUS		= "corpus";
	private static final String FIELD_YEAR			= "year";
	private static final String FIELD_ANNUAL		= "annual";
	private static final String FIELD_PAGE			= "page";
	private static final String FIELD_VOLUME		= "volume";

	/**
	 * Scratch strings that the description and context helpers reset and rebuild on every call,
	 * then return.
	 */
	private String mDescriptionString;
	private String mContextString;

	/**
	 * Used both as the process-wide BooleanQuery clause limit and as the number of top hits
	 * requested from each search.
	 */
	private static final int MAX_BOOLEAN_CLAUSES = 10000;

	/**
	 * Set by lookupQuery and read by stringByHighlighting, so snippets follow the terms of the
	 * most recent query.
	 */
	private SearchHighlights mSearchHighlights;
	/**
	 * Searches the "content" field by default. The StandardAnalyzer is given an empty stop-word
	 * set, so no query word is dropped as a stop word.
	 */
	private final QueryParser mParser = new QueryParser(Version.LUCENE_36, "content", new StandardAnalyzer(Version.LUCENE_36, new HashSet<String>()));
	/**
	 * Stays null when the index cannot be opened; lookupQuery checks this before searching.
	 */
	private IndexSearcher mSearcher = null;
	private ScriptureBookCache mBookCache;

	/**
	 * Localized label fragments filled by initEnglish or initSpanish and concatenated straight
	 * into citations and descriptions.
	 */
	private String mHeadnote;
	private String mEndnote;
	private String mEnsign;
	private String mImprovementEra;
	private String mJodTitle1;
	private String mJodTitle2;
	private String mTpjsTitle;
	private String mUndated;
	private String mJst;
	private String[] mMediumMonths;

	/**
	 * Loads lucene directory for the preferred locale and initializes labels for that locale.
	 */
	QueryProcessor(MainActivity activity) {
		// When external storage is unavailable or the index fails to open, mSearcher and the
		// labels stay null, and later searches end in the search error message.
		IndexReader reader;
		try {
			File file = activity.getExternalFilesDir(null);
			if (file != null) {
				// The index lives under the app's external files directory, in a subdirectory
				// chosen by the current locale constants.
				final String directory = file.getPath() + "/" + Constants.getLocaleConstants().getLuceneDirectory();
				reader = IndexReader.open(FSDirectory.open(new File(directory)));
				mSearcher = new IndexSearcher(reader);
				mBookCache = ScriptureBookCache.getSingleton(activity);
				// An empty language suffix selects the English labels; any other suffix selects
				// the Spanish ones.
				if (TextUtils.isEmpty(Constants.getLocaleConstants().getLanguageSuffix())) {
					initEnglish();
				} else {
					initSpanish();
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Takes a snippet in which each match is wrapped as "<term>" and real tags have already been
	 * stripped, and turns each pair into bold tags. For example, "the <faith> of" becomes "the
	 * <b>faith</b> of". The pattern allows no '>' inside a marker.
	 */
	private String applyBoldToSearchTermsInString(String string) {

		StringBuilder retval = new StringBuilder(string);

		final Matcher matcher = Pattern.compile("<([^>]*)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(string);
		final ArrayList<Integer> offsets = new ArrayList<Integer>();
		while (matcher.find()) {
			offsets.add(matcher.start());
			offsets.add(matcher.end());
		}

		// Offsets are walked from last to first in start/end pairs, so each replacement, which
		// lengthens the builder, leaves the earlier offsets still valid. The end offset points
		// just past '>', hence j - 1.
		for (int i = offsets.size() - 1; i >= 0; i -= 2) {
			int j = offsets.get(i);
			retval.replace(j - 1, j, "</b>");

			j = offsets.get(i - 1);
			retval.replace(j, j + 1, "<b>");
		}
		return retval.toString();
	}

	/**
	 * Reads the hit's stored fields and lets the corpus code choose the talk, discourse, teachings
	 * or scripture path. If reading fails, the error is logged and the placeholder result is
	 * returned with whatever was already set on it.
	 */
	SearchResult collectResultForDoc(MainActivity activity, ScoreDoc scoreDoc) {
		String body, bookId, chapter, verse, corpus, flag;
		String citation;
		SearchResult retval = new SearchResult("no title", "", 0);

		// From Lucene indexed object, get database lookup fields and return.
		try {
			final Document doc = mSearcher.doc(scoreDoc.doc);
			final long longId = longFromField(FIELD_ID, doc);
			corpus = stringFromField(FIELD_CORPUS, doc);
			retval.setId(longId);

			// Generate a result object for a talk.
			if (corpus.equalsIgnoreCase(CORPUS_GENERAL_CONFERENCE) || corpus.equalsIgnoreCase(CORPUS_IMPROVEMENT_ERA)) {
				citation = getDescriptionForTalkId(activity, longId);
				body = getEnsignContext(activity, longId);
				retval.setTitle(citation);
				retval.setContext(applyBoldToSearchTermsInString(body));
			} else if (corpus.equalsIgnoreCase(CORPUS_JOURNAL_OF_DISCOURSES)) {
				citation = getDescriptionForJoDTalkId(activity, longId);
				body = getJournalOfDiscoursesContext(activity, longId);
				body = applyBoldToSearchTermsInString(body);

				retval.setTitle(citation);
				retval.setContext(body);
			} else if (corpus.equalsIgnoreCase(CORPUS_TEACHINGS)) {
				// Teachings documents are keyed by page number. The result id, and the TalkRequest
				// id used for the snippet, is 270000 + page, so page 15 gives 270015.
				final int page = (int) longFromField(FIELD_PAGE, doc);
				retval.setId(270000 + page);
				retval.setTitle(mTpjsTitle + page);
				body = getScripturalTeachingsContext(activity, page);
				retval.setContext(applyBoldToSearchTermsInString(body));
			} else {
				// Generate a result object for a scripture reference.
				bookId = stringFromField(FIELD_BOOK, doc);
				chapter = stringFromField(FIELD_CHAPTER, doc);
				verse = stringFromField(FIELD_VERSE, doc);
				flag = stringFromField(FIELD_FLAG, doc);
				// Every JST corpus, footnoted or not, shows the localized JST label as its flag.
				// That label is also used for the verse lookup and the reference.
				if (corpus.equalsIgnoreCase(CORPUS_OT_JST_FOOTNOTED) || corpus.equalsIgnoreCase(CORPUS_OT_JST_NOT_FOOTNOTED) ||
					corpus.equalsIgnoreCase(CORPUS_NT_JST_FOOTNOTED) || corpus.equalsIgnoreCase(CORPUS_NT_JST_NOT_FOOTNOTED)) {
					flag = mJst;
				}
				citation = formatCitation(bookId, chapter, verse, flag);
				body = getScriptureContext(activity, bookId, chapter, verse, flag);

				retval.setTitle(citation);
				retval.setContext(applyBoldToSearchTermsInString(body));
				// The reference is pipe-joined, for example "101|1|3|" when the flag is empty.
				retval.setReference(bookId + "|" + chapter + "|" + verse + "|" + flag);
			}
		} catch (IOException e) {
			Log.e("SciApplication", "Unable to retrieve info for doc " + scoreDoc);
		}
		return retval;
	}

	/**
	 * Builds the citation from the book's abbreviation. Chapter "1" and verse "3" give "Abbr 1:3".
	 * A verse of 1000 or more gives the endnote label instead. A verse of 0 in a chapter above 0
	 * of book "302" gives the headnote label. A non-empty flag is appended as " (flag)". Chapter
	 * and verse must be numeric strings when present. An unknown book id leaves the abbreviation
	 * empty.
	 */
	private String formatCitation(String book, String chapter, String verse, String flag) {
		int iVerse;
		int iChapter;
		String retval;

		Book b = mBookCache.booksById.get(book);
		if (b != null) {
			retval = b.citeAbbr;
		} else {
			retval = "";
		}
		if (chapter != null && chapter.length() > 0) {
			iChapter = Integer.parseInt(chapter);
			retval += " " + chapter;
			if (verse == null || verse.equals("") || verse.equals("0")) {
				iVerse = 0;
			} else {
				iVerse = Integer.parseInt(verse);
			}
			if (iVerse > 0)  {
				if (iVerse >= 1000) {
					retval += mEndnote;
				} else {
					retval += ":" + verse;
				}
			} else if (iChapter > 0 && book.equals("302"))  {
				// Doc&Cov section
				retval += mHeadnote;
			}
		}
		if (flag != null && !flag.equals("")) {
			retval += " (" + flag + ")";
		}
		return retval;
	}

	/**
	 * Asks the provider's QP2 path for the title, speaker and date of a talk by TalkID. The id
	 * encodes volume * 10000 + number, so 120345 is shown as Vol. 12, No. 345. Returns an empty
	 * string when no row matches.
	 */
	private String getDescriptionForJoDTalkId(Context context, long joDTalkId) {

		Cursor cursor = null;
		mDescriptionString = "";

		try {
			final String[] fields = {"Title", "FullName", "Date"};
			final String[] conditions = {"" + joDTalkId};

			final Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "QP2");
			cursor = context.getContentResolver().query(uri, fields, "TalkID", conditions, null);
			final String dateUndated = mUndated;

			if (cursor != null && cursor.moveToFirst()) {
				final String title = cursor.getString(0);
				final String speaker = cursor.getString(1);
				final String date = cursor.getString(2);
				// A missing or empty date shows the undated label; otherwise a "YYYY-MM-DD" date
				// is formatted with the localized month names.
				final String datePrint = date == null || date.length() <= 0 ? dateUndated : mediumDateForDatabaseDate(date);
				mDescriptionString =  title + mJodTitle1 + (joDTalkId / 10000) + mJodTitle2 + (joDTalkId % 10000) + " (" + speaker + ", " + datePrint + ")";
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mDescriptionString;
	}

	/**
	 * Asks the provider's QP1 path for a talk's title and year, then appends a label by year. A
	 * year of 1970 or earlier gets the Improvement Era label and 1971 or later gets the Ensign
	 * label. Returns an empty string when no row matches.
	 */
	private String getDescriptionForTalkId(Context context, long longId) {
		mDescriptionString = "";
		Cursor cursor = null;

		try {
			String[] colNames = {"Title", "Year"};
			String[] args = {longId + ""};

			Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "QP1");
			cursor = context.getContentResolver().query(uri, colNames, "TalkID", args, null);

			if (cursor != null && cursor.moveToFirst()) {
				mDescriptionString += cursor.getString(0);
				final int year = cursor.getInt(1);
				if (year <= 1970) {
					mDescriptionString += mImprovementEra;
				} else {
					mDescriptionString += mEnsign;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mDescriptionString;
	}

	/**
	 * Loads the talk HTML and cleans it before trimming. The head is removed first, then
	 * everything before the article body is dropped, unless that div is absent, in which case the
	 * whole text is kept. Navigation, pagination, noPrint links and media bars are then replaced
	 * by spaces.
	 */
	private String getEnsignContext(MainActivity activity, long longId) {

		final TalkRequest talkRequest = new TalkRequest((int) longId);
		final String contextString = talkRequest.getContents(activity);

		mContextString = contextString;
		mContextString = stringByReplacingDestination(mContextString, "<head>.*</head>", "");
		mContextString = stringByExtractingFromString(mContextString);
		// The non-greedy .*? with DOTALL makes each removal stop at the first closing tag after
		// its opening tag, even across line breaks.
		mContextString = stringByReplacingDestination(mContextString, "<div[ ]+id=.(skipnav|navheader|contentheader|footer|navigation)[^>]+>.*?</div>", " ");
		mContextString = stringByReplacingDestination(mContextString, "<div[ ]+class=.chapter-pagination[^>]+>.*?</div>", " ");
		mContextString = stringByReplacingDestination(mContextString, "<a[ ]+class=.noPrint[^>]+>.*?</a>", " ");
		mContextString = stringByReplacingDestination(mContextString, "<ul[ ]+class=.mediaformatbar2[^>]+>.*?</ul>", " ");

		return trimContext(mContextString, CONTEXT_WINDOW);
	}

	/**
	 * Removes the column-break and page-break markers from a discourse before trimming it to a
	 * snippet.
	 */
	private String getJournalOfDiscoursesContext(MainActivity activity, long longId) {
		final TalkRequest talkRequest = new TalkRequest((int) longId);
		final String contextString =  talkRequest.getContents(activity);
		mContextString = contextString;
		mContextString = stringByReplacingDestination(mContextString, "<div\\s*class=\"columnbreak\">.*?</div>", "");
		mContextString = stringByReplacingDestination(mContextString, "<div\\s*class=\"pagebreak\">.*?</div>", "");
		return trimContext(mContextString, CONTEXT_WINDOW);
	}

	/**
	 * Loads a teachings page, which uses the same 270000 + page id as collectResultForDoc. It then
	 * removes page numbers, footnote references, images, links, footnotes and text marks, so they
	 * do not show up in the snippet.
	 */
	private String getScripturalTeachingsContext(MainActivity activity, int page) {
		final TalkRequest talkRequest = new TalkRequest(270000 + page);
		mContextString = talkRequest.getContents(activity);
		mContextString = stringByReplacingDestination(mContextString, "<div\\s*class=\"pageNum\">.*STPJS\\s*[0-9]*</div>", "");
		mContextString = stringByReplacingDestination(mContextString, "<span\\s*class=\"footRef\">[^<]*</span>", "");
		mContextString = stringByReplacingDestination(mContextString, "<span\\s*class=\"textFootRef\">[^<]*</span>", "");
		mContextString = stringByReplacingDestination(mContextString, "<img\\s*[^>]*>", "");
		mContextString = stringByReplacingDestination(mContextString, "<a\\s*[^>]*>[^<]*</a>", "");
		mContextString = stringByReplacingDestination(mContextString, "<div\\s*class=\"footnote\">[^<]*</div>", "");
		mContextString = stringByReplacingDestination(mContextString, "<span\\s*class=\"textMark\">[^<]*</span>", "");
		return trimContext(mContextString, CONTEXT_WINDOW);
	}

	/**
	 * An empty verse is treated as "0". Verse 0 of book "302" switches the flag to "H" so that the
	 * section heading is fetched. The verse text has already had its HTML stripped by
	 * scriptureForBookChapterVerse, so short verses need only highlighting, while long ones are
	 * trimmed around the first match.
	 */
	private String getScriptureContext(Context context, String book, String chapter, String verse, String flag) {
		String retval;
		String theVerse = verse;
		String theFlag = flag;

		if (theVerse == null || theVerse.length() <= 0) {
			theVerse = "0";
		}
		if (book.equals("302") && theVerse.equals("0")) {
			// It's a Doc & Cov section heading...
			theFlag = "H";
		}
		final String scripture = scriptureForBookChapterVerse(context, book, chapter, theVerse, theFlag);
		if (scripture.length() > MAX_SCRIPTURE_CONTENT_LENGTH) {
			retval = trimContext(scripture, CONTEXT_WINDOW_SCRIPTURES);
		} else {
			retval = stringByHighlightingAndTrimmingTerms(scripture);
		}
		return retval;
	}

	/**
	 * Each locale initializer must set every label and all twelve month names, because the
	 * formatting code concatenates them and indexes months 0 to 11.
	 */
	private void initEnglish() {
		mEndnote = " Endnote";
		mEnsign = "<i>Ensign</i>)";
		mHeadnote = " Headnote";
		mImprovementEra = "<i>Improvement Era</i>)";
		mJodTitle1 = " <i>Journal of Discourses</i>, Vol. ";
		mJodTitle2 = ", No. ";
		mJst = "JST";
		mMediumMonths = new String[]{"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};
		mTpjsTitle = "<i>Teachings of the Prophet Joseph Smith</i>, p.\u00A0";
		mUndated = "Undated";
	}

	private void initSpanish() {
		mEndnote = " Nota Final";
		mEnsign = "<i>Ensign</i>)";
		mHeadnote = " Encabezamiento";
		mImprovementEra = "<i>Improvement Era</i>)";
		mJodTitle1 = " <i>Journal of Discourses</i>, Tomo ";
		mJodTitle2 = ", N\u00fam. ";
		mJst = "TJS";
		mMediumMonths = new String[]{"Enero", "Feb.", "Marzo", "Abr.", "Mayo", "Jun.", "Jul.", "Agosto", "Set.", "Oct.", "Nov.", "Dic."};
		mTpjsTitle = "<i>Ense\u00F1anzas del Profeta Jos\u00E9 Smith</i>, p.\u00A0";
		mUndated = "Sin fecha";
	}

	/**
	 * Returns 0 when the document lacks the field. A stored value that is not a whole number makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private long longFromField(String fieldName, Document doc) {
		long retval = 0;
		final Fieldable field = doc.getFieldable(fieldName);
		if (field != null) {
			retval = Long.parseLong(field.stringValue());
		}
		return retval;
	}

	/*
	 * Lucene lowercases all words for analysis.  However,
	 * those terms that identify fields must NOT be lowercased.  E.g.
	 * 'YEAR: 1991 TO 1995 word word'.  Words outside fields are
	 * lowercased before passing to the query parser.
	 */
	private String lowerCaseNonField(String queryString) {
		// Splits on single whitespace characters and re-joins with spaces, leaving a trailing
		// space. Field clauses stay as typed, and so does the range keyword "TO", which the parser
		// needs in upper case. For example, "Faith year:[1991 TO 1995]" becomes "faith year:[1991
		// TO 1995] ".
		StringBuilder retval = new StringBuilder();
		for (String term: queryString.split("\\s")) {
			if (term.contains(":") || term.equals("TO")) {
				retval.append(term).append(" ");
			} else {
				retval.append(term.toLowerCase()).append(" ");
			}
		}
		return retval.toString();
	}

	/**
	 * Turns "1857-04-06" into "Apr. 6, 1857" using the locale's month names. A string with fewer
	 * than three dash-separated parts is returned unchanged. The month must be between 1 and 12.
	 */
	private String mediumDateForDatabaseDate(String date) {
		String retval = date;
		final String[] parts = date.split("-");
		if (parts.length >= 3) {
			int month = Integer.parseInt(parts[1]) - 1;
			int day = Integer.parseInt(parts[2]);
			retval = mMediumMonths[month] + " " + day + ", " + parts[0];
		}
		return retval;
	}

	/**
	 * Adds a required group of SHOULD clauses, so a hit must belong to at least one enabled talk
	 * corpus. The conference option enables both the General Conference code and the Improvement
	 * Era code. If no option is set, the required group is empty and matches no documents.
	 */
	private void narrowQueryToCorpora(BooleanQuery query, SearchModel searchModel) {
		BooleanQuery corpora = new BooleanQuery();
		corpora.setBoost(MINIMIZE_FIELD_BOOST);
		if (searchModel.isCorpusGeneralConference()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_GENERAL_CONFERENCE)), BooleanClause.Occur.SHOULD);
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_IMPROVEMENT_ERA)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusJournalOfDiscourses()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_JOURNAL_OF_DISCOURSES)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusScripturalTeachings()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_TEACHINGS)), BooleanClause.Occur.SHOULD);
		}
		query.add(corpora, BooleanClause.Occur.MUST);
	}

	/**
	 * Requires an exact speakerId term, and only when the model carries a speaker id.
	 */
	private void narrowQueryToSpeaker(BooleanQuery query, SearchModel searchModel) {
		if (searchModel.hasSpeakerId()) {
			final Term term = new Term("speakerId", "" + searchModel.getSpeakerId());
			final TermQuery speakerQuery = new TermQuery(term);
			speakerQuery.setBoost(MINIMIZE_FIELD_BOOST);
			query.add(speakerQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * Start 1990 with end 0 gives the range "1990" to "3000". Start 0 with end 1900 gives "1830"
	 * to "1900". When both are 0, no year clause is added at all.
	 */
	private void narrowQueryToYears(BooleanQuery query, SearchModel searchModel) {
		int startYear = searchModel.getYearStart();
		int endYear = searchModel.getYearEnd();

		// If year range exists...
		if (startYear > 0 || endYear > 0) {

			// Create a term range query for year using end points given, or minimum, maximum defaults.
			final String startYearString = startYear > 0 ? "" + startYear : YEAR_MINIMUM;
			final String endYearString = endYear > 0 ? "" + endYear : YEAR_MAXIMUM;
			final TermRangeQuery yearQuery =  new TermRangeQuery(FIELD_YEAR, startYearString, endYearString, INCLUSIVE, INCLUSIVE);

			yearQuery.setBoost(MINIMIZE_FIELD_BOOST);
			query.add(yearQuery, BooleanClause.Occur.MUST);

			// Exclude documents whose year is marked as missing.
			final TermQuery missingQuery = new TermQuery(new Term(FIELD_YEAR, YEAR_MISSING));

			missingQuery.setBoost(MINIMIZE_FIELD_BOOST);
			query.add(missingQuery, BooleanClause.Occur.MUST_NOT);
		}
	}

	/**
	 * Works like narrowQueryToCorpora for scripture volumes. The footnoted JST option adds both
	 * the OT and NT footnoted codes, and the plain JST option adds the two non-footnoted codes.
	 */
	private void narrowScripturesQuery(BooleanQuery query, SearchModel searchModel) {
		BooleanQuery corpora = new BooleanQuery();
		corpora.setBoost(MINIMIZE_FIELD_BOOST);

		if (searchModel.isCorpusOldTestament()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_OT_KJV)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusNewTestament()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_NT_KJV)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusBookOfMormon()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_BOOK_OF_MORMON)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusDoctrineCovenants()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_DOCTRINE_AND_COVENANTS)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusPearlGreatPrice()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_PEARL_OF_GREAT_PRICE)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusJSTFootnotes()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_OT_JST_FOOTNOTED)), BooleanClause.Occur.SHOULD);
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_NT_JST_FOOTNOTED)), BooleanClause.Occur.SHOULD);
		}
		if (searchModel.isCorpusJST()) {
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_OT_JST_NOT_FOOTNOTED)), BooleanClause.Occur.SHOULD);
			corpora.add(new TermQuery(new Term(FIELD_CORPUS, CORPUS_NT_JST_NOT_FOOTNOTED)), BooleanClause.Occur.SHOULD);
		}
		query.add(corpora, BooleanClause.Occur.MUST);
	}

	/**
	 * All of these clauses are required or prohibited, so the order in which they are added does
	 * not change which documents match.
	 */
	private void narrowTalksQuery(BooleanQuery query, SearchModel searchModel) {
		narrowQueryToSpeaker(query, searchModel);
		narrowQueryToYears(query, searchModel);
		narrowQueryToCorpora(query, searchModel);
	}

	/**
	 * Replaces the one-half sign with "1/2" and the right single quote with a plain apostrophe
	 * before the string is parsed and highlighted.
	 */
	private String rewriteQueryString(String queryString) {
		return queryString.replace("½", "1/2").replace("’", "'");
	}

	/**
	 * Queries the provider's S1 path with book, chapter, verse and flag as arguments and no
	 * projection or selection. It decodes the first column's blob as UTF-8 and strips its HTML.
	 * Returns an empty string when no row matches.
	 */
	private String scriptureForBookChapterVerse(Context context, String book, String chapter, String verse, String flag) {
		String retval = "";

		Cursor cursor = null;

		try {
			String[] args = {book, chapter, verse, flag};
			Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "S1");
			cursor = context.getContentResolver().query(uri, null, null, args, null);

			if (cursor != null && cursor.moveToFirst()) {
				try {
					retval = new String(cursor.getBlob(0), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					retval = "Unable to read text from database.";
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stripHtml(retval);
	}

	/**
	 * Returns the text after the first opening tag of the article's inner div, matched
	 * case-insensitively, or the whole text unchanged when there is no such tag.
	 */
	private String stringByExtractingFromString(String string) {
		String retval = string;
		Pattern pattern = Pattern.compile("<div\\s+class=\"inner\\s+article\">", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(retval);
		if (matcher.find()) {
			retval = retval.substring(matcher.end());
		}
		return retval;
	}

	// Parses search term regular expressions and inserts editor highlights
	// into original text where highlights match.
	private String stringByHighlighting(String queryString, SearchHighlights searchHighlights) {
		// Marks each character of queryString with a highlight number. Each term that has a
		// regular expression gets termIndex % 10 + 1, so the numbers cycle from 1 to 10, and the
		// 12th such term gets 2. Characters inside tags are never marked, and since only unmarked
		// characters are assigned, earlier terms win where matches overlap. Offsets found in the
		// cleaned text are used directly as positions in queryString.
		int termIndex = 0;
		byte[] htmlMask = tagVectorForHtmlString(queryString);
		StringBuilder stripped = SearchTerm.cleanHtmlString(queryString);
		StringBuilder terri = new StringBuilder(queryString);
		byte[] positions = new byte[queryString.length()];

		for (SearchTerm searchTerm : searchHighlights.getSearchTerms()) {
			if (searchTerm.getRegularExpression() != null) {
				Matcher matcher = Pattern.compile(searchTerm.getRegularExpression(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(stripped);
				while (matcher.find()) {
					int begin = matcher.start();
					if (begin >= 0) {
						int end = matcher.end();
						byte highlightIndex = (byte) (termIndex % 10 + 1);
						for (int position = begin; position < end; position++) {
							if (positions[position] == 0 && htmlMask[position] == 0) {
								positions[position] = highlightIndex;
							}
						}
					}
				}
				termIndex++;
			}
		}

		// Insert ...span> and <span ...> tags from highest to lowest index to preserve prior indexes of remaining insertion locations.
		byte previousHighlight = 0;
		// Walking backwards, a change in value between i and i+1 is a run boundary. The opening
		// tag for the run on the right and the closing tag for the run on the left both go at i+1,
		// with the closing tag ending up first. "a faith b" with "faith" marked 1 becomes "a <span
		// id="search" class="hg1">faith</span> b".
		for (int i = queryString.length() - 1 ; i >= 0 ; i--) {
			byte currentHighlight = positions[i];
			if (currentHighlight != previousHighlight) {
				if (previousHighlight > 0) {
					terri.insert(i + 1, "<span id=\"search\" class=\"hg" + previousHighlight + "\">");
				}
				previousHighlight = currentHighlight;
				if (previousHighlight != 0) {
					terri.insert(i + 1, "</span>");
				}
			}
		}
		// A run that reaches the first character still needs its opening tag at the very start.
		if (previousHighlight != 0) {
			terri.insert(0, "<span id=\"search\" class=\"hg" + previousHighlight + "\">");
		}
		return terri.toString();
	}

	/**
	 * Collapses the highlight spans into bare "<" and ">" markers around each match, which
	 * trimContext uses to find the first match and applyBoldToSearchTermsInString later turns into
	 * bold. A null input is returned as null.
	 */
	private String stringByHighlightingAndTrimmingTerms(String queryString) {
		String retString = queryString;
		if (retString != null) {
			retString = stringByHighlighting(queryString, mSearchHighlights);
			retString = retString.replace("</span>", ">");
			if (retString.length() > 0) {
				retString = retString.replaceAll("<[sS][pP][aA][nN][^>]*>", "<");
			}
		}
		return retString;
	}

	/**
	 * Replaces every match case-insensitively, and DOTALL lets '.' cross line breaks. replaceAll
	 * reads "$" and "\" in the replacement specially, and none of the callers' replacements
	 * contain them.
	 */
	private String stringByReplacingDestination(String destination, String find, String replace) {
		Pattern pattern = Pattern.compile(find, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(destination);
		return matcher.replaceAll(replace);
	}

	/**
	 * Returns an empty string when the document lacks the field.
	 */
	private String stringFromField(String fieldName, Document document) {
		String retval = "";

		final Fieldable field = document.getFieldable(fieldName);
		if (field != null) {
			retval = field.stringValue();
		}
		return retval;
	}

	/**
	 * Drops every character from '<' through the next '>', so "a<b>c" becomes "ac". A '<' with no
	 * closing '>' drops the rest of the string.
	 */
	private String stripHtml(String scripture) {
		String retval = scripture;
		if (retval != null && retval.length() > 0) {
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < retval.length(); i++) {
				char c = retval.charAt(i);
				if (c == '<') {
					while (retval.charAt(i) != '>' && i < retval.length() - 1) {
						i++;
					}
				} else {
					buff.append(c);
				}
			}
			retval = buff.toString();
		}
		return retval;
	}

	// Create a mask array matching each character of an html string
	// into 0: not an html proper tag, 1: is an html tag.
	private byte[] tagVectorForHtmlString(String string) {
		// For example, "x<b>y" gives 0,1,1,1,0. A '<' that is never closed marks everything after
		// it as tag.
		int m = string.length();
		byte[] retval = new byte[m];
		boolean locked = false;
		for (int i = 0 ; i < m ; i++) {
			char c = string.charAt(i);
			if (c == '<') {
				retval[i] = 1;
				locked = true;
			} else if (c == '>') {
				retval[i] = 1;
				locked = false;
			} else if (locked) {
				retval[i] = 1;
			} else {
				retval[i] = 0;
			}
		}
		return retval;
	}

	/**
	 * First removes the head, hidden display:none spans and all tags, turns line breaks into
	 * spaces and collapses runs of whitespace, then highlights so that each match is wrapped in
	 * "<" and ">". The first "<" is the pivot, and the snippet ends window characters after it.
	 * When no match starts after index 0, the first window characters are kept instead.
	 */
	private String trimContext(String text, int window) {
		String trimmed = text;
		if (text != null && text.length() > 0) {
			trimmed = stringByHighlightingAndTrimmingTerms(
				stringByReplacingDestination(
					stringByReplacingDestination(
						stringByReplacingDestination(
							stringByReplacingDestination(
								stringByReplacingDestination(trimmed, "<head>.*</head>", ""),
								"<[^>]+display[:]\\s*none[^>]+>[^<]*</span>", "")
									, "<[^>]+>", ""), "[\\r\\n]+", " "), "\\s{2,}", " "));

			if (trimmed.length() > 0) {
				int b = 0, pivot, left, right;
				int a = trimmed.indexOf("<");
				if (a < 0) {
					a = -1;
				}
				if (a > 0) {
					pivot = a;
					left = pivot - 1;
					right = pivot + window;
					int counter = window;
					// The same counter limits both backward scans, so together they move at most
					// window characters to the left of the match.
					while (counter > 0 && left > 0 && trimmed.charAt(left) != ' ') {
						left--;
						counter--;
					}
					// Look first for sentence-ending punctuation, as cleaner break point.
					while (counter > 0 && left > 0 && !isPunctuation(trimmed.charAt(left))) {
						left--;
						counter--;
					}
					// After stopping inside the text, the start moves past the rest of the word
					// and the spaces that follow. In "end. Next <word>", it starts at "Next".
					if (left > 0) {
						left += 1;

						// Move past the rest of the current word and the spaces after it.
						while (left < trimmed.length() && trimmed.charAt(left) != ' ') {
							left++;
						}
						while (left < trimmed.length() && trimmed.charAt(left) == ' ') {
							left++;
						}
						b = left;
					} else {
						// When the scan reached the start of the text, a match in the first half
						// window keeps everything from index 0. Otherwise the snippet starts after
						// the last space found more than 10 characters before the match.
						if (a < window / 2) {
							b = 0;
						} else {
							b = a;
							a -= 10;
							left = trimmed.substring(0, a).lastIndexOf(" ");
							if (left >= 0) {
								b = left + 1;
							}
						}
					}
				} else {
					right = window;
				}
				// Keeps the end within the text before taking the substring.
				if (right >= trimmed.length()) {
					right = trimmed.length() - 1;
				}
				if (right > b) {
					trimmed = trimmed.substring(b, right).trim();
				}

				// Cuts the last word, which may be partial, and always ends the snippet with "
				// ...".
				left = trimmed.lastIndexOf(" ");
				if (left >= 0) {
					trimmed = trimmed.substring(0, left);
				}
				trimmed += " ...";
			}
		}

		return trimmed;
	}

	/**
	 * Stores the highlights for the query first, so later calls to collectResultForDoc can mark
	 * matches. It then requires the parsed text and adds the scope filters. Returns up to
	 * MAX_BOOLEAN_CLAUSES hits, or null after showing a toast when parsing fails or the index is
	 * missing.
	 */
	TopDocs lookupQuery(MainActivity activity, SearchModel searchModel) {
		// This limit is static, so it applies to every BooleanQuery in the process. A query that
		// expands past it throws TooManyClauses.
		BooleanQuery.setMaxClauseCount(MAX_BOOLEAN_CLAUSES);
		BooleanQuery query = new BooleanQuery();
		TopDocs retval = null;

		String queryString = rewriteQueryString(searchModel.getProcessedQueryString());
		mSearchHighlights = SearchHighlights.createWithQuery(queryString);
		try {
			if (mSearcher == null) {
				throw new IOException("The search index could not be opened");
			}
			query.add(mParser.parse(lowerCaseNonField(queryString)), BooleanClause.Occur.MUST);

			// Scope 0: talks, scope 1: scriptures.
			if (searchModel.getScope() == 0) {
				narrowTalksQuery(query, searchModel);
			} else {
				narrowScripturesQuery(query, searchModel);
			}

			if (searchModel.getScope() == 1 && (!searchModel.isSortScripturesByRelevance())) {
				// The canonical order compares volume as a string, then book, chapter and verse as
				// integers.
				final SortField field1 = new SortField(FIELD_VOLUME, SortField.STRING);
				final SortField field2 = new SortField(FIELD_BOOK, SortField.INT);
				final SortField field3 = new SortField(FIELD_CHAPTER, SortField.INT);
				final SortField field4 = new SortField(FIELD_VERSE, SortField.INT);
				final SortField[] sortFields = new SortField[] { field1, field2, field3, field4};
				final Sort sort = new Sort(sortFields);
				retval = mSearcher.search(query, MAX_BOOLEAN_CLAUSES, sort);
				} else if (searchModel.getScope() == 0 && (!searchModel.isSortTalksByRelevance())) {
				// Newest first: year and annual both sort descending as strings, and ties are
				// broken by ascending id.
				final SortField field1 = new SortField(FIELD_YEAR, SortField.STRING, true);
				final SortField field2 = new SortField(FIELD_ANNUAL, SortField.STRING, true);
				final SortField field3 = new SortField(FIELD_ID, SortField.INT);
				final SortField[] sortFields = new SortField[] { field1, field2, field3};
				final Sort sort = new Sort(sortFields);
				retval = mSearcher.search(query, MAX_BOOLEAN_CLAUSES, sort);
			} else {
				retval = mSearcher.search(query, MAX_BOOLEAN_CLAUSES);
			}
		} catch (ParseException e) {
			Toaster.display(activity, R.string.search_exception);
		} catch (IOException e) {
			Toaster.display(activity, R.string.search_exception);
		}

		return retval;
	}

	/**
	 * These are the marks trimContext prefers as snippet break points; a comma does not count.
	 */
	private boolean isPunctuation(char c) {
		return (c == '!' || c == '.' || c == '?' || c == ':' || c == ';');
	}
}
