/*
 * Requests one scripture chapter identified by a book id and chapter, with optional highlighted
 * verse ranges and a jst flag. Each constructor and setHighlightVerses rebuild the URL from these
 * fields, and the first highlighted verse above 1 sets an element scroll target one verse before
 * it. Contents come from ScriptureRenderer, which also supplies the titles stored on the request.
 * Neighbouring chapters are encoded as book id times 1000 plus chapter, fetched from the citations
 * provider on first use and handed to the new request, so moving back from it needs no second
 * lookup.
 */
package edu.byu.scriptures.model.request;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.CoreDatabase;
import edu.byu.scriptures.model.ScriptureRenderer;
import edu.byu.scriptures.model.scroll.ElementScrollTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Represents a request for a chapter of scriptures.
 *
 * @see DocumentRequest
 * @see TalkRequest
 */
public class ScriptureRequest extends DocumentRequest {

    private static final String URL_SCRIPTURE =
            URL_BASE + "getscrip2.php?book=";
    private static final String URL_SCRIPTURE_CHAP = "&chap=";
    private static final String URL_SCRIPTURE_HIGHLIGHTS = "&range=";
    private static final String URL_SCRIPTURE_JST = "&jst=y";

    private static final int VERSE_ENDNOTE = 1000;

    /**
     * Separators for highlight strings such as "5-7,10": commas split ranges and a hyphen splits a
     * range's bounds.
     */
    private static final Pattern sCommaSplit = Pattern.compile(",");
    private static final Pattern sHyphenSplit = Pattern.compile("-");

    /**
     * Splits an encoded neighbour id: 101005 gives book 101 (101005 / 1000) and chapter 5 (101005
     * % 1000).
     */
    private static final int BOOK_SCALE_FACTOR = 1000;

    private int mBookId;
    private int mChapter;
    private String mHighlightVerses;
    private boolean mIsJst;

    /**
     * Keys may come in any order because the URL is built only once, after the loop; keys other
     * than the listed ones are ignored.
     */
    public ScriptureRequest(Map<String, String> params) {
        for (String item: params.keySet()) {
            switch(item) {
                case "verses":
                case "range":
                    // When both "verses" and "range" are present, whichever is visited last wins.
                    mHighlightVerses = params.get(item);
                    updateScrollTarget();
                    break;
                case "book":
                    // The value is tried first as a book abbreviation, then as a numeric id; a
                    // value that is neither makes parseInt throw NumberFormatException, and an
                    // unknown id leaves mBookId at 0.
                    Book book = CoreDatabase.bookForAbbr(params.get(item));
                    if(book == null) { // try a book ID
                        String bookIdString = params.get(item);
                        if(bookIdString != null) {
                            book = CoreDatabase.bookForId(Integer.parseInt(bookIdString));
                        }
                    }
                    if(book != null) {
                        mBookId = book.id;
                    }
                    break;
                case "chap":
                    String chapterString = params.get(item);
                    // A key present with a null value defaults to chapter 1; non-numeric text
                    // throws NumberFormatException.
                    if(chapterString == null) {
                        chapterString = "1";
                    }
                    mChapter = Integer.parseInt(chapterString);
                    break;
                case "jst":
                    mIsJst = true;
                    break;
            }
        }
        updateUrlFromStateVariables();
    }

    public ScriptureRequest(int bookId, int chapter, boolean isJst) {
        mBookId = bookId;
        mChapter = chapter;
        // The jst flag is kept only for book ids below 201.
        mIsJst = bookId < 201 && isJst;
        updateUrlFromStateVariables();
    }

    /**
     * Used by nextDocumentRequest and previousDocumentRequest.
     */
    private ScriptureRequest(int bookId, int chapter, boolean isJst, int nextId, int previousId) {
        // The delegated constructor leaves both ids at UNDEFINED_ID; the known neighbour is then
        // stored so it needs no lookup.
        this(bookId, chapter, isJst);
        mNextId = nextId;
        mPreviousId = previousId;
    }

    /**
     * Reads its own fields after the base fields, in the order writeToParcel writes them.
     */
    ScriptureRequest(Parcel m) {
        super(m);
        mBookId = m.readInt();
        mChapter = m.readInt();
        mHighlightVerses = m.readString();
        mIsJst = m.readInt() == 1;
    }

    public int getBookId() {
        return mBookId;
    }

    public int getChapter() {
        return mChapter;
    }

    public String getHighlightVerses() {
        return mHighlightVerses;
    }

    public boolean getIsJst() {
        return mIsJst;
    }

    @Override
    public String getContents(MainActivity activity) {
        ScriptureRenderer.Bundle bundle;
        HashMap<String, String> params = new HashMap<>();
        // A positive citation id is passed alone, and the book, chapter, range and jst parameters
        // are then not sent.
        if(getCitationId() > 0) {
            params.put("cid", String.valueOf(getCitationId()));
        } else {
            params.put("book", String.valueOf(mBookId));
            params.put("chap", String.valueOf(mChapter));
            if(!TextUtils.isEmpty(mHighlightVerses)) {
                params.put("range", mHighlightVerses);
            }
            if(mIsJst) {
                params.put("jst", "y");
            }
        }

        // Only an element target gives the renderer a tag to scroll to; a ratio target or none
        // gives "".
        String scrollTag = getScrollTarget() instanceof ElementScrollTarget ?
                ((ElementScrollTarget) getScrollTarget()).getElement() : "";

        bundle = ScriptureRenderer.renderScripturesForParameters(params, activity, scrollTag);

        // Titles are filled in only by rendering, so they stay empty until getContents has run.
        setShortTitle(bundle.getAbbreviatedTitle());
        setMediumTitle(bundle.getAbbreviatedTitle());
        setTitle(bundle.getTitle());

        return bundle.getContents();
    }

    @Override
    public boolean matches(DocumentRequest other) {
        if (!(other instanceof ScriptureRequest)) {
            return false;
        }
        ScriptureRequest otherScripture = (ScriptureRequest) other;
        // Compares book, chapter, jst and highlights only; the URL and citation id are not part of
        // the match.
        return mBookId == otherScripture.getBookId() &&
                mChapter == otherScripture.getChapter() &&
                mIsJst == otherScripture.getIsJst() &&
                highlightMatchesRequest(other);
    }

    private boolean highlightMatchesRequest(DocumentRequest other) {
        if(other instanceof ScriptureRequest) {
            ScriptureRequest otherScriptureRequest = (ScriptureRequest)other;
            // Null and an empty string count as different, so a request with "" highlights does
            // not match one with none.
            if(mHighlightVerses == null && otherScriptureRequest.mHighlightVerses == null) {
                return true;
            }
            if(mHighlightVerses != null &&
                    otherScriptureRequest.mHighlightVerses != null) {
                return mHighlightVerses
                        .equalsIgnoreCase(otherScriptureRequest.mHighlightVerses);
            }
        }
        return false;
    }


    @Override
    public DocumentRequest nextDocumentRequest(Context context) {
        // The lookup runs only while the id is still UNDEFINED_ID; if the provider returns no row
        // it stays -1, so the query is repeated on the next call.
        if (mNextId == UNDEFINED_ID) {
            readNextPreviousIds(context);
        }

        if(mNextId > 0) {
            final int nextBookId = mNextId / BOOK_SCALE_FACTOR;
            final int nextChapter = mNextId % BOOK_SCALE_FACTOR;
            // The new request's previous id is set to this chapter's encoded id, so going back
            // from it skips the provider query.
            return new ScriptureRequest(nextBookId, nextChapter, mIsJst, UNDEFINED_ID,
                    mBookId * 1000 + mChapter);
        } else {
            return null;
        }
    }

    @Override
    public DocumentRequest previousDocumentRequest(Context context) {
        if (mPreviousId == UNDEFINED_ID) {
            readNextPreviousIds(context);
        }

        if(mPreviousId > 0) {
            final int previousBookId = mPreviousId / BOOK_SCALE_FACTOR;
            final int previousChapter = mPreviousId % BOOK_SCALE_FACTOR;
            return new ScriptureRequest(previousBookId, previousChapter, mIsJst,
                    mBookId * 1000 + mChapter, UNDEFINED_ID);
        } else {
            return null;
        }
    }

    private void readNextPreviousIds(Context context) {
        // Builds a URI ending in next_chapter/<encoded id>, for example next_chapter/101005 for
        // book 101 chapter 5.
        final Uri nextChapterUri =
                ContentUris.withAppendedId(
                        Uri.withAppendedPath(CitationsProvider.CONTENT_URI,
                                "next_chapter"),
                        mBookId * 1000 + mChapter);
        final String[] projection = new String[] { "NextBookChapter",
                "PrevBookChapter" };
        // try-with-resources closes the cursor even if a column is missing and
        // getColumnIndexOrThrow throws.
        try (Cursor cursor = context
                .getContentResolver()
                .query(nextChapterUri, projection, null, null, null)) {
            if(cursor != null && cursor.moveToFirst()) {
                mNextId = cursor.getInt(cursor.getColumnIndexOrThrow(projection[0]));
                mPreviousId = cursor.getInt(cursor.getColumnIndexOrThrow(projection[1]));
            }
        }
    }

    public void setHighlightVerses(String highlightVerses) {
        mHighlightVerses = highlightVerses;
        updateScrollTarget();
        // A first verse of 1 or lower leaves no target, so element "0" is set; for example "1-3"
        // scrolls to element 0, while "5-7" already set element 4.
        if(!TextUtils.isEmpty(mHighlightVerses) && getScrollTarget() == null) {
            setScrollTarget("0");
        }
        // The URL is rebuilt after the scroll target settles because the target's urlModifier is
        // part of it.
        updateUrlFromStateVariables();
    }

    @Override
    public int getRequestType() {
        return TYPE_SCRIPTURE;
    }

    @Override
    public boolean isBookmarkable() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields, type code included, come first so CREATOR and the base Parcel
        // constructor can read them before the chapter fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(mBookId);
        dest.writeInt(mChapter);
        dest.writeString(mHighlightVerses);
        dest.writeInt(mIsJst ? 1 : 0);
    }

    public static final Parcelable.Creator<ScriptureRequest> CREATOR = new Parcelable.Creator<ScriptureRequest>() {

        @Override
        public ScriptureRequest createFromParcel(Parcel source) {
            return new ScriptureRequest(source);
        }

        @Override
        public ScriptureRequest[] newArray(int size) {
            return new ScriptureRequest[size];
        }
    };

    private void updateScrollTarget() {
        if(!TextUtils.isEmpty(mHighlightVerses)) {
            // Only the first range is used: for "5-7,10" the first range is "5-7" and its first
            // verse is 5.
            final String[] verseRanges = TextUtils.split(mHighlightVerses, sCommaSplit);
            if(verseRanges != null && verseRanges.length > 0) {
                final String[] verseFirstVerseOfRange = TextUtils.split(verseRanges[0], sHyphenSplit);
                // A non-numeric first verse makes parseInt throw NumberFormatException.
                int firstVerse = Integer.parseInt(verseFirstVerseOfRange[0]);
                // Verse 1 or lower sets nothing and keeps any earlier target; a verse from 2 to
                // 999 targets the one before it (5 gives "4"), and 1000 or more targets "1000".
                if(firstVerse > 1) {
                    if(firstVerse >= VERSE_ENDNOTE) {
                        setScrollTarget(String.valueOf(VERSE_ENDNOTE));
                    } else {
                        setScrollTarget(String.valueOf(firstVerse - 1));
                    }
                }
            }
        }
    }

    private void updateUrlFromStateVariables() {
        // An unknown book id puts "gen" in the URL instead of an abbreviation.
        Book book = CoreDatabase.bookForId(mBookId);
        // Chapter parameter omitted when the chapter is 0 or negative; for example book
        // abbreviation "x", chapter 3 and range "5-7" give the base followed by x&chap=3&range=5-7
        // and then the scroll target's modifier.
        StringBuilder url = new StringBuilder(URL_SCRIPTURE)
                .append(book == null ? "gen" : book.abbr)
                .append(mChapter <= 0 ? "" : URL_SCRIPTURE_CHAP + mChapter)
                .append(!mIsJst ? "" : URL_SCRIPTURE_JST)
                .append(TextUtils.isEmpty(mHighlightVerses) ? "" : URL_SCRIPTURE_HIGHLIGHTS + mHighlightVerses)
                .append(getScrollTarget() != null ? getScrollTarget().urlModifier() : "");
        setUrl(url.toString());
    }

}
