/*
 * Serves one talk as an HTML document request, with the talk id and optional citation,
 * search-highlight and page parameters kept in a URL string. getContents parses that URL's query,
 * then loads the talk's compressed HTML from the content provider and decompresses it. It then
 * applies either search-term highlight spans or a destination-citation marker, and swaps
 * stylesheet names in night mode. Neighbouring talk ids are read lazily from the provider into the
 * inherited next/previous fields, where -1 means not yet looked up. Before a history entry is
 * added, the titles are refreshed from the talk history table.
 */
package edu.byu.scriptures.model.request;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.search.SearchHighlights;
import edu.byu.scriptures.search.SearchTerm;
import edu.byu.scriptures.util.CompressionHandler;
import edu.byu.scriptures.util.StringUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TalkRequest extends DocumentRequest {

    private static final String URL_TALK1 = "https://scriptures.byu.edu/gt5.php?ID=";
    private static final String URL_TALK2 = "&CID=";
    private static final String URL_TALK3 = "&h=";

    private static final String KEY_TALK_ID = "ID";

    /**
     * Identity of the talk; it is fixed at construction and written to and read from the parcel
     * right after the base class state.
     */
    private final int mTalkId;

    /**
     * Search highlight terms in the form carried by the URL. When non-empty, getContents applies
     * them and skips the citation marker.
     */
    private String mHighlights;

    public TalkRequest(final int talkId) {
        mTalkId = talkId;
        setUrl(URL_TALK1 + talkId);
    }

    /**
     * The anchor id goes to the base class and also becomes both the URL's citation parameter and
     * the scroll target. For example, talk 42 with anchor 17 gives "…ID=42&CID=17" and the scroll
     * target "17".
     */
    public TalkRequest(final int talkId, final int anchorId) {
        super(anchorId);
        mTalkId = talkId;
        setUrl(URL_TALK1 + talkId + URL_TALK2 + anchorId);
        setScrollTarget(String.valueOf(anchorId));
    }

    /**
     * Used only by next/previous navigation to pre-seed one neighbour with the talk just left.
     * That direction then needs no provider query, while -1 in the other direction forces a lookup
     * on first use.
     */
    private TalkRequest(final int talkId, final int next, final int prev) {
        mTalkId = talkId;
        mNextId = next;
        mPreviousId = prev;
        setUrl(URL_TALK1 + talkId);
    }


    /************************************************************
     * Base Class Overrides
     ************************************************************/

    @Override
    public int getRequestType() {
        return 2;
    }

    @Override
    public boolean isBookmarkable() {
        return true;
    }

    @Override
    public void addToHistory(final Context context) {
        // Titles are loaded first so the history row gets the current medium and full titles
        // rather than whatever was set before.
        updateTitlesForTalk(context);

        CitationsProvider.addToHistory(context.getContentResolver(),
                getTalkId(), getMediumTitle(), getTitle());
    }

    @Override
    public String getContents(final MainActivity activity) {
        // Stays null when the activity is null, the URL has no ID parameter, the application or
        // resolver is null, or the provider returns no row.
        String contents = null;
        if (activity != null) {
            final String url = getUrl();
            // Without a '?' the index is -1, so the whole URL is parsed as the query string.
            final String params = url.substring(url.indexOf('?') + 1);
            final Map<String, String> request = StringUtil.parseQueryStringToMap(params);
            // The ID parameter is only checked for presence; the row actually queried uses
            // mTalkId.
            if (request.containsKey(KEY_TALK_ID)) {
                final Uri contentUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "talkbody"); // allows itemId appending
                final Uri uri = ContentUris.withAppendedId(contentUri, getTalkId());
                final Application app = activity.getApplication();
                if (app != null) {
                    final ContentResolver resolver = app.getContentResolver();
                    if (resolver != null) {
                        // query for the talk's compressed HTML contents
                        final String[] columns = new String[]{"Text"};
                        try (final Cursor cursor = resolver.query(uri, columns, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                final int index = cursor.getColumnIndexOrThrow("Text");
                                final byte[] bytes = cursor.getBlob(index);
                                contents = CompressionHandler.uncompressTalkContents(bytes);
                                // Search highlights take priority: the citation marker is applied
                                // only when no highlight terms are set.
                                if (!TextUtils.isEmpty(getHighlights())) {
                                    contents = stringByHighlightingTerms(contents, getHighlights());
                                } else if (getCitationId() > 0) {
                                    contents = stringByHighlightingCitation(contents, getCitationId());
                                }
                                if (activity.getPreferences().isNightMode()) {
                                    // Each day stylesheet name is replaced wherever it appears in
                                    // the text, so every link to one of these four sheets points
                                    // at its night variant.
                                    contents = contents.replace("jod.css", "jod_night.css").
                                            replace("gcen.css", "gcen_night.css").
                                            replace("gcera.css", "gcera_night.css").
                                            replace("stpjs.css", "stpjs_night.css");
                                }
                            }
                        }
                    }
                }
            }
        }
        return contents;
    }


    /************************************************************
     * TalkRequest Methods
     ************************************************************/

    private String getHighlights() {
        return mHighlights;
    }

    /**
     * Rebuilds the URL from scratch, which drops any "#page" fragment set earlier. With talk 42,
     * no citation and highlights "x", the URL becomes "…ID=42&h=x". The scroll target "search"
     * matches the id given to each highlight span.
     */
    public void setHighlights(final String highlights) {
        mHighlights = highlights;

        int citationId = getCitationId();
        setScrollTarget("search");
        setUrl(URL_TALK1 + mTalkId + (citationId > 0 ? (URL_TALK2 + citationId) : "")
                + (!TextUtils.isEmpty(highlights) ? (URL_TALK3 + highlights) : ""));
    }

    /**
     * Any existing fragment is cut off before the new one is appended, so repeated calls never
     * stack anchors. For example, "…ID=5#3a" with page 7 becomes "…ID=5#7a", and the scroll target
     * becomes "7a".
     */
    public void setTargetPage(final int page) {
        String url = getUrl();
        final int anchorIndex = url.indexOf("#");
        if (anchorIndex >= 0) {
            url = url.substring(0, anchorIndex);
        }
        setScrollTarget(page + "a");
        setUrl(url + "#" + page + "a");
    }

    @Override
    public boolean matches(final DocumentRequest otherRequest) {
        if (!(otherRequest instanceof TalkRequest)) {
            return false;
        } else {
            TalkRequest otherTalk = (TalkRequest) otherRequest;
            // A null highlight string on this request matches the other talk whatever its
            // highlights are. A non-null one must be equal, so the check is not symmetric.
            return (mHighlights == null || mHighlights.equals(otherTalk.mHighlights))
                    && mTalkId == otherTalk.getTalkId();
        }
    }

    @Override
    public DocumentRequest nextDocumentRequest(Context context) {
        // A lookup that finds no row leaves the id at -1, so every later call queries again. A
        // stored 0 stops further queries and yields null.
        if (mNextId == -1) {
            readNextPreviousIds(context);
        }
        if (mNextId > 0) {
            // The new request already knows its previous talk is this one and marks its own next
            // as unread.
            return new TalkRequest(mNextId, -1, this.mTalkId);
        }
        return null;
    }

    @Override
    public DocumentRequest previousDocumentRequest(Context context) {
        if (mPreviousId == -1) {
            readNextPreviousIds(context);
        }
        if (mPreviousId > 0) {
            return new TalkRequest(mPreviousId, this.mTalkId, -1);
        }
        return null;
    }

    public int getTalkId() {
        return mTalkId;
    }

    public boolean isCorpusGeneralConference() {
        // ids from 2000 through 9999 are General Conference talks
        return mTalkId >= 2000 && mTalkId < 10000;
    }

    /**
     * Returns an empty string when the talk has no row or the stored URL does not fit the pattern.
     */
    public String getUrlComponent(final Context context) {
        String url = "";
        final ContentResolver resolver = context.getContentResolver();
        final Uri historicalTalkUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "talk");
        final String columns[] = new String[]{"URL"};
        final String where = "ID = ?";
        final String[] whereArgs = new String[]{mTalkId + ""};
        try (Cursor cursor = resolver.query(historicalTalkUri, columns, where, whereArgs, null);) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("URL");
                String redirectUrl = cursor.getString(index);
                final String pattern = ".*(/\\d{4}/\\d{2}/)([^/]*/)?(.*)\\?lang.*"; // find "/[year]/[month]/" and the file name before the query parameters
                Matcher matcher = Pattern.compile(pattern).matcher(redirectUrl);
                if (matcher.find()) {
                    // Group 2, an optional middle path segment, is dropped. For example,
                    // ".../2015/04/sat/some-talk?lang=eng" gives "/2015/04/some-talk".
                    url = matcher.group(1) + matcher.group(3);
                    // Check for wrong dates and correct URL
                    url = url.replace("/05/", "/04/").replace("/06/", "/04/").replace("/07/", "/04/");
                    url = url.replace("/11/", "/10/").replace("/12/", "/10/");
                    // The earlier month replacements do not touch "/01/", so these year
                    // corrections still match. For example, "/1973/01/x" becomes "/1972/10/x".
                    url = url.replace("/1973/01/", "/1972/10/").replace("/1974/01/", "/1973/10/");
                }
            }
        }
        return url;
    }

    private void readNextPreviousIds(Context context) {
        final Uri baseUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "next_talk");
        final Uri citationUri = ContentUris.withAppendedId(baseUri, getTalkId());
        final String columns[] = new String[]{"NextTalkID", "PrevTalkID"};
        try (Cursor cursor = context.getContentResolver().query(citationUri, columns, null, null, null);) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("NextTalkID");
                // Both ids are overwritten together from the single row, which fills the cache for
                // both directions at once.
                mNextId = cursor.getInt(index);
                index = cursor.getColumnIndexOrThrow("PrevTalkID");
                mPreviousId = cursor.getInt(index);
            }
        }
    }


    /************************************************************
     * Private Highlighting Methods
     ************************************************************/

    private String stringByHighlighting(String talkContents, final SearchHighlights highlights) {
        String stringWithHits = talkContents;

        // Match offsets found in cleanString index both this tag map and hlVector, which are sized
        // to the original string.
        final boolean[] vector = tagVectorForHtmlString(stringWithHits);
        final StringBuilder cleanString = SearchTerm.cleanHtmlString(stringWithHits);
        // Holds one highlight class per character, where 0 means unhighlighted; the byte value
        // picks the "hgN" class used later.
        final byte[] hlVector = new byte[stringWithHits.length()];

        int termNumber = 0;
        for (final SearchTerm term : highlights.getSearchTerms()) {
            if (TextUtils.isEmpty(term.getRegularExpression())) {
                continue;
            }

            final Pattern p = Pattern.compile(term.getRegularExpression(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            if (p == null) {
                continue;
            }

            final Matcher m = p.matcher(cleanString);
            while (m.find()) {
                final String regexMatch = m.group(0);
                if (regexMatch == null) {
                    continue;
                }

                // Get the start and end location of the match;
                final int end = m.end();
                // Term classes cycle through ten values. Term 0 gets 1, term 9 gets 10 and term 10
                // wraps back to 1.
                final byte termNumberAndBold = (byte) ((termNumber % 10) + 1); // lowest is 1, highest is 10
                for (int i = m.start(); i < end; i++) {
                    // don't set highlights in HTML tags
                    // don't overwrite existing highlights
                    if (hlVector[i] == 0 && !vector[i]) {
                        // The first term to claim a character keeps it, so overlapping matches
                        // from later terms only fill characters still at 0.
                        hlVector[i] = termNumberAndBold;
                    }
                }
            }
            termNumber++;
        }

        // highlights are inserted from the end of the string backward, otherwise
        //  the string index gets off
        byte hlCurrent = 0;
        // Scans right to left, closing a run where it starts on the right and opening it where it
        // ends on the left. For "abcd" with vector [0,1,1,0], i=2 inserts "</span>" after "c", and
        // i=0 inserts the opening span after "a", giving "a<span…hg1>bc</span>d".
        for (int i = stringWithHits.length() - 1; i >= 0; i--) {
            byte hlByte = hlVector[i];

            // Adjacent runs of different terms produce a close and an open at the same boundary,
            // so spans never nest.
            if (hlByte != hlCurrent) {
                if (hlCurrent > 0) {
                    // highlight turns off
                    stringWithHits = stringWithHits.substring(0, i + 1) + "<span id=\"" + "search" + "\" class=\"" +
                            "hg" + hlCurrent + "\">" + stringWithHits.substring(i + 1);
                }
                hlCurrent = hlByte;
                if (hlCurrent != 0) {
                    // highlight turns on
                    stringWithHits = stringWithHits.substring(0, i + 1) + "</span>" + stringWithHits.substring(i + 1);
                }
            }
        }

        // A run reaching index 0 never met a lower-index change, so its opening tag must be added
        // here.
        if (hlCurrent > 0) {
            // string begins with highlight "on"
            stringWithHits = "<span id=\"" + "search" + "\" class=\"" +
                    "hg" + hlCurrent + "\">" + stringWithHits;
        }

        return stringWithHits;
    }

    // marks the citation span with the given id as the destination citation
    private String stringByHighlightingCitation(String talkContents, final int citationId) {
        String input = talkContents;

        if (citationId > 0) {

            // Only the first matching span is rewritten, and its class gains "dest". For citation
            // 17, the span "<span class="citation" id="17">" becomes "<span class="citation dest"
            // id="17">".
            final String pattern = "<span\\s*class=\"citation\"\\s*id=\"" + citationId + "\">";
            final Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            final Matcher m = p.matcher(input);
            if (m.find()) {
                input = input.substring(0, m.start())
                        + "<span class=\"citation dest\" id=\"" + citationId + "\">"
                        + input.substring(m.end());
            }
        }
        return input;
    }

    // Highlight search terms
    private String stringByHighlightingTerms(String talkContents, String urlHighlights) {
        String input = talkContents;
        if (!TextUtils.isEmpty(input)) {
            // An empty or null talk body is returned unchanged without parsing the terms.
            final SearchHighlights highlights = SearchHighlights.createWithUrlTerms(urlHighlights);
            input = stringByHighlighting(input, highlights);
        }
        return input;
    }

    private boolean[] tagVectorForHtmlString(final String aString) {
        // process to find regions within string that are within HTML tags
        final int length = aString.length();
        final boolean[] vector = new boolean[length];
        boolean inTag = false;
        // Both brackets and everything between them are marked. For example, "a<b>c" yields
        // [false, true, true, true, false]. A '>' outside a tag simply marks itself and leaves the
        // state off.
        for (int i = 0; i < length; i++) {
            char ch = aString.charAt(i);
            switch (ch) {
                case '<': {
                    vector[i] = true;
                    inTag = true;
                    break;
                }

                case '>': {
                    vector[i] = true;
                    inTag = false;
                    break;
                }

                default: {
                    if (inTag) {
                        vector[i] = true;
                    }
                }
            }
        }
        return vector;
    }

    // set the short, medium and full titles, using the "Abbr", "Label" and "Description" columns from the "talk_history" table
    private void updateTitlesForTalk(final Context cxt) {
        // The cursor is declared outside the try so the finally block can close it even when the
        // query or a column lookup throws.
        Cursor cursor = null;
        try {
            cursor = cxt.getContentResolver().query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "talk_history"),
                    new String[]{"Label", "Description", "Abbr"}, "",
                    new String[]{String.valueOf(getTalkId())}, null);
            if (cursor == null
                    || !cursor.moveToFirst()) {
                // With no row, all three titles keep their previous values.
                return;
            }

            int index = cursor.getColumnIndexOrThrow("Abbr");
            setShortTitle(cursor.getString(index));

            index = cursor.getColumnIndexOrThrow("Label");
            setMediumTitle(cursor.getString(index));

            index = cursor.getColumnIndexOrThrow("Description");
            setTitle(cursor.getString(index));

        } catch (Throwable e) {
            // Any failure is logged rather than thrown, so adding to history still proceeds with
            // whatever titles are set.
            Log.e("SciApplication", "Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /************************************************************
     * Parcelable Implementation
     ************************************************************/

    TalkRequest(final Parcel p) {
        // Read order must mirror writeToParcel: base class state first, then the talk id, then the
        // highlight string.
        super(p);
        mTalkId = p.readInt();
        mHighlights = p.readString();
    }

    public static final Parcelable.Creator<TalkRequest> CREATOR
            = new Parcelable.Creator<TalkRequest>() {
        @Override
        public TalkRequest createFromParcel(final Parcel in) {
            return new TalkRequest(in);
        }

        @Override
        public TalkRequest[] newArray(final int size) {
            return new TalkRequest[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mTalkId);
        dest.writeString(mHighlights);
    }

}
