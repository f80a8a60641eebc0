/*
 * Holds the app-wide search settings in one lazily created shared instance: query text, match
 * type, talks or scriptures scope, the corpora enabled in each, speaker and year filters, and sort
 * order. Setters change one setting and call notifyUpdate only when its value actually changes.
 * Corpus setters first switch a default corpus back on when the last one in a group is cleared.
 * getProcessedQueryString turns plain queries into all-words or exact-phrase syntax, and
 * optionsDescription builds a readable summary, looking up speaker names through
 * CitationsProvider. saveState and restoreState pack everything except the search type into a
 * Bundle as a 16-int array plus the query.
 */
package edu.byu.scriptures.model.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import edu.byu.scriptures.R;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.NotifyingModel;
import edu.byu.scriptures.util.StringUtil;

import java.util.Calendar;

public class SearchModel extends NotifyingModel {

    /**
     * Earliest selectable year. setYearStart stores it as 0, and optionsDescription describes a
     * start year only when it is above this value.
     */
    public static final int YEAR_MIN = 1830;

    /**
     * Values for mSearchType. Only ALL and PHRASE rewrite the query in getProcessedQueryString;
     * ANY passes it through unchanged.
     */
    public static final int SEARCH_TYPE_ALL = 0;
    public static final int SEARCH_TYPE_ANY = 1;
    public static final int SEARCH_TYPE_PHRASE = 2;

    /**
     * Values for mScope. optionsDescription and toString treat any value other than SEGMENT_TALKS
     * as the scriptures scope.
     */
    public static final int SEGMENT_TALKS = 0;
    public static final int SEGMENT_SCRIPTURES = 1;

    /**
     * Bundle keys shared by saveState and restoreState. PARAM_INTS holds the 16-slot array of
     * numeric and boolean settings.
     */
    private static final String PARAM_INTS = "ints";
    private static final String PARAM_QUERY = "query";
    private static SearchModel sInstance = null;

    private boolean mCorpusBookOfMormon;

    private boolean mCorpusDoctrineCovenants;

    private boolean mCorpusGeneralConference;

    private boolean mCorpusJournalOfDiscourses;

    private boolean mCorpusJST;

    private boolean mCorpusJSTFootnotes;

    private boolean mCorpusNewTestament;

    private boolean mCorpusOldTestament;

    private boolean mCorpusPearlGreatPrice;

    private boolean mCorpusScripturalTeachings;

    /**
     * Holds the text as typed, or trimmed when set through setQueryStringWithForcedUpdate.
     * getProcessedQueryString derives the search syntax from it.
     */
    private String mQueryString;

    /**
     * Decides which corpus flags and which sort flag optionsDescription and toString report.
     */
    private int mScope;

    private int mSearchType;

    private boolean mSortScripturesByRelevance;

    private boolean mSortTalksByRelevance;

    /**
     * 0 means no speaker filter. hasSpeakerId and optionsDescription count only positive ids as a
     * filter.
     */
    private int mSpeakerId;

    /**
     * 0 means open-ended, here and in mYearStart. A nonzero end year at or after the current
     * calendar year is also not described as a limit.
     */
    private int mYearEnd;

    private int mYearStart;

    /**
     * Defaults: talks scope, all-words matching, every talk corpus on and sorted by relevance,
     * every scripture corpus except JST on and not sorted by relevance, no speaker or year filter,
     * and an empty query.
     */
    private SearchModel() {
        mScope = SEGMENT_TALKS;
        mSearchType = SEARCH_TYPE_ALL;
        mCorpusGeneralConference = true;
        mCorpusJournalOfDiscourses = true;
        mCorpusScripturalTeachings = true;
        mSortTalksByRelevance = true;
        mYearEnd = 0;
        mYearStart = 0;
        mSpeakerId = 0;

        mCorpusOldTestament = true;
        mCorpusNewTestament = true;
        mCorpusJSTFootnotes = true;
        mCorpusBookOfMormon = true;
        mCorpusDoctrineCovenants = true;
        mCorpusPearlGreatPrice = true;
        mCorpusJST = false;
        mSortScripturesByRelevance = false;

        mQueryString = "";
    }

    /**
     * Creates the instance on the first call. Every later call returns the same object, so all
     * callers read and change one shared set of settings.
     */
    public static SearchModel getInstance() {
        if (sInstance == null) {
            sInstance = new SearchModel();
        }
        return sInstance;
    }

    /**
     * PHRASE quotes the trimmed text when it contains none of + " ~ ? *, and ALL prefixes each
     * word with + when it contains none of + " ~. In every other case, and always for ANY, the
     * stored query is returned as is. For example, ALL with faith hope gives +faith +hope.
     */
    public String getProcessedQueryString() {
        switch (mSearchType) {
            case SEARCH_TYPE_PHRASE:
                if (queryStringIsBasicPhrase()) {
                    return makeQueryExactPhrase();
                }
                break;
            case SEARCH_TYPE_ALL:
                if (queryStringIsBasic()) {
                    return makeQueryAll();
                }
                break;
        }
        return mQueryString;
    }

    public String getQueryString() {
        return mQueryString;
    }

    public int getScope() {
        return mScope;
    }

    public int getSearchType() {
        return mSearchType;
    }

    public int getSpeakerId() {
        return mSpeakerId;
    }

    public int getYearEnd() {
        return mYearEnd;
    }

    public int getYearStart() {
        return mYearStart;
    }

    /**
     * Positive ids count as a speaker filter; 0 and negative values do not.
     */
    public boolean hasSpeakerId() {
        return (mSpeakerId > 0);
    }

    public boolean isCorpusBookOfMormon() {
        return mCorpusBookOfMormon;
    }

    public boolean isCorpusDoctrineCovenants() {
        return mCorpusDoctrineCovenants;
    }

    public boolean isCorpusGeneralConference() {
        return mCorpusGeneralConference;
    }

    public boolean isCorpusJournalOfDiscourses() {
        return mCorpusJournalOfDiscourses;
    }

    public boolean isCorpusJST() {
        return mCorpusJST;
    }

    public boolean isCorpusJSTFootnotes() {
        return mCorpusJSTFootnotes;
    }

    public boolean isCorpusNewTestament() {
        return mCorpusNewTestament;
    }

    public boolean isCorpusOldTestament() {
        return mCorpusOldTestament;
    }

    public boolean isCorpusPearlGreatPrice() {
        return mCorpusPearlGreatPrice;
    }

    public boolean isCorpusScripturalTeachings() {
        return mCorpusScripturalTeachings;
    }

    public boolean isSortScripturesByRelevance() {
        return mSortScripturesByRelevance;
    }

    public boolean isSortTalksByRelevance() {
        return mSortTalksByRelevance;
    }

    /**
     * Splits on single whitespace characters, prefixes every token with +, and joins the tokens
     * with single spaces, so faith hope charity becomes +faith +hope +charity. A query with no
     * whitespace yields one token and is returned unchanged.
     */
    private String makeQueryAll() {
        String[] tokens = mQueryString.split("\\s");
        if (tokens.length <= 1) return mQueryString;
        StringBuilder processed = new StringBuilder();
        // False only before the first token, so no leading space is written.
        boolean prefixSpace = false;
        for (String token : tokens) {
            if (prefixSpace) {
                processed.append(" ");
            } else {
                prefixSpace = true;
            }
            processed.append("+");
            processed.append(token);
        }
        return processed.toString();
    }

    /**
     * Wraps the trimmed query in double quotes; surrounding spaces are removed but inner spacing
     * is kept.
     */
    private String makeQueryExactPhrase() {
        return "\"" + mQueryString.trim() + "\"";
    }

    /**
     * Builds a readable summary of the current filters from string resources. For talks it adds
     * speaker, corpus and year parts only when they narrow the search, and otherwise returns just
     * the in-talks text. For scriptures it lists the enabled corpora unless the default set is
     * selected.
     */
    public String optionsDescription(Context c) {
        StringBuilder optionsDescription = new StringBuilder();
        if (mScope == SEGMENT_TALKS) {
            // True when any of the three talk corpora is off.
            boolean subsetOfTalks = !(mCorpusGeneralConference
                    && mCorpusJournalOfDiscourses && mCorpusScripturalTeachings);
            boolean bySpeaker = (mSpeakerId > 0);
            // A start year counts only when it is above YEAR_MIN, and an end year only when it is
            // before the current year. With start 1900 and end 0, only afterStartYear holds, so
            // the since branch is chosen.
            boolean afterStartYear = (mYearStart != 0) && (mYearStart > YEAR_MIN);
            boolean beforeEndYear = (mYearEnd != 0)
                    && (mYearEnd < Calendar.getInstance().get(Calendar.YEAR));
            boolean specificYears = (afterStartYear || beforeEndYear);
            if (subsetOfTalks || bySpeaker || specificYears) {
                optionsDescription.append(c
                        .getString(R.string.search_option_in_talks));
                if (bySpeaker) {
                    // Queries the CitationsProvider speaker table for the row with this id. Name
                    // columns pass through StringUtil.fromHtml, while Info is appended raw and
                    // only when it is non-empty.
                    Uri speakerUri = Uri.withAppendedPath(
                            CitationsProvider.CONTENT_URI, "speaker");
                    Cursor speakerCursor = c.getContentResolver().query(
                            speakerUri,
                            new String[]{"ID",
                                    "GivenNames",
                                    "LastNames",
                                    "Info"}, "ID = ?",
                            new String[]{"" + mSpeakerId},
                            null);
                    if (speakerCursor != null) {
                        try {
                            // Without a matching row only the in-talks text remains. The finally
                            // block closes the cursor even if a column lookup throws.
                            if (speakerCursor.moveToFirst()) {
                                optionsDescription.append(c
                                        .getString(R.string.search_option_by));
                                CharSequence givenNames = StringUtil.fromHtml(speakerCursor
                                        .getString(speakerCursor
                                                .getColumnIndexOrThrow("GivenNames")));
                                optionsDescription.append(givenNames);
                                optionsDescription.append(" ");
                                CharSequence lastNames = StringUtil.fromHtml(speakerCursor
                                        .getString(speakerCursor
                                                .getColumnIndexOrThrow("LastNames")));
                                optionsDescription.append(lastNames);
                                String info = speakerCursor
                                        .getString(speakerCursor
                                                .getColumnIndexOrThrow("Info"));
                                if (!TextUtils.isEmpty(info)) {
                                    optionsDescription.append(" ");
                                    optionsDescription.append(info);
                                }
                            }
                        } finally {
                            speakerCursor.close();
                        }
                    }
                }
                if (subsetOfTalks) {
                    String comma = c.getString(R.string.search_option_comma);
                    optionsDescription.append(c
                            .getString(R.string.search_option_from));
                    // The first listed corpus gets no leading comma; every later one is preceded
                    // by the comma resource through appendString. General Conference is always
                    // first, so it is appended directly.
                    boolean prependComma = false;
                    if (mCorpusGeneralConference) {
                        optionsDescription.append(c
                                .getString(R.string.search_option_gen_conf));
                        prependComma = true;
                    }
                    if (mCorpusJournalOfDiscourses) {
                        appendString(optionsDescription, c
                                .getString(R.string.search_option_jod), comma,
                                prependComma);
                        prependComma = true;
                    }
                    if (mCorpusScripturalTeachings) {
                        appendString(optionsDescription, c
                                .getString(R.string.search_option_tpjs), comma,
                                prependComma);
                    }
                }
                // specificYears guarantees at least one bound here, so reaching the before branch
                // means only the end year applies: start 0 with end 1950 gives before 1950.
                if (specificYears) {
                    if (afterStartYear && !beforeEndYear) {
                        optionsDescription.append(c
                                .getString(R.string.search_option_since));
                        optionsDescription.append(mYearStart);
                    } else if (!afterStartYear) {
                        optionsDescription.append(c
                                .getString(R.string.search_option_before));
                        optionsDescription.append(mYearEnd);
                    } else {
                        // implied: if (afterStartYear && beforeEndYear)
                        optionsDescription.append(c
                                .getString(R.string.search_option_between));
                        optionsDescription.append(mYearStart);
                        optionsDescription.append(c
                                .getString(R.string.search_option_and));
                        optionsDescription.append(mYearEnd);
                    }
                }
            } else {
                optionsDescription.append(c
                        .getString(R.string.search_option_in_talks));
            }
        } else {
            // The default scripture set is all six standard corpora on with JST off. Any other
            // combination is spelled out item by item.
            boolean defaultCorpusScriptures = mCorpusOldTestament
                    && mCorpusNewTestament && mCorpusJSTFootnotes
                    && mCorpusBookOfMormon && mCorpusDoctrineCovenants
                    && mCorpusPearlGreatPrice && !mCorpusJST;
            if (defaultCorpusScriptures) {
                optionsDescription.append(c
                        .getString(R.string.search_option_in_scriptures));
            } else {
                // Enabled corpora are listed in a fixed order, with JST footnotes before JST and
                // JST before Book of Mormon, separated by the comma resource.
                String comma = c.getString(R.string.search_option_comma);
                optionsDescription.append(c
                        .getString(R.string.search_option_in));
                boolean prependComma = false;
                if (mCorpusOldTestament) {
                    optionsDescription.append(c
                            .getString(R.string.search_option_ot));
                    prependComma = true;
                }
                if (mCorpusNewTestament) {
                    appendString(optionsDescription,
                            c.getString(R.string.search_option_nt), comma,
                            prependComma);
                    prependComma = true;
                }
                if (mCorpusJSTFootnotes) {
                    appendString(optionsDescription,
                            c.getString(R.string.search_option_jst_footnotes),
                            comma, prependComma);
                    prependComma = true;
                }
                if (mCorpusJST) {
                    appendString(optionsDescription,
                            c.getString(R.string.search_option_jst), comma,
                            prependComma);
                    prependComma = true;
                }
                if (mCorpusBookOfMormon) {
                    appendString(optionsDescription,
                            c.getString(R.string.search_option_bm), comma,
                            prependComma);
                    prependComma = true;
                }
                if (mCorpusDoctrineCovenants) {
                    appendString(optionsDescription,
                            c.getString(R.string.search_option_dc), comma,
                            prependComma);
                    prependComma = true;
                }
                if (mCorpusPearlGreatPrice) {
                    appendString(optionsDescription,
                            c.getString(R.string.search_option_pgp), comma,
                            prependComma);
                }
            }
        }
        return optionsDescription.toString();
    }

    /**
     * A query containing +, a double quote or ~ is treated as already written in search syntax and
     * is not rewritten.
     */
    private boolean queryStringIsBasic() {
        boolean basic = !(mQueryString.contains("+")
                || mQueryString.contains("\"") || mQueryString.contains("~"));
        return basic;
    }

    /**
     * Exact-phrase quoting also requires that the query has no ? or * wildcards.
     */
    private boolean queryStringIsBasicPhrase() {
        boolean patternFreePhrase = queryStringIsBasic()
                && !(mQueryString.contains("?") || mQueryString.contains("*"));
        return patternFreePhrase;
    }

    /**
     * Reads back what saveState wrote. The int array must hold at least 16 entries; otherwise
     * every numeric and boolean field keeps its current value. The query is always replaced, and a
     * missing one becomes the empty string. notifyUpdate is not called.
     */
    public void restoreState(Bundle bundle) {
        int[] ints = bundle.getIntArray(PARAM_INTS);
        if (ints != null && ints.length >= 16) {
            mScope = ints[0];
            mYearEnd = ints[1];
            mYearStart = ints[2];
            mSpeakerId = ints[3];

            mCorpusGeneralConference = intToBoolean(ints[4]);
            mCorpusJournalOfDiscourses = intToBoolean(ints[5]);
            mCorpusScripturalTeachings = intToBoolean(ints[6]);
            mSortTalksByRelevance = intToBoolean(ints[7]);

            mCorpusOldTestament = intToBoolean(ints[8]);
            mCorpusNewTestament = intToBoolean(ints[9]);
            mCorpusJSTFootnotes = intToBoolean(ints[10]);
            mCorpusBookOfMormon = intToBoolean(ints[11]);
            mCorpusDoctrineCovenants = intToBoolean(ints[12]);
            mCorpusPearlGreatPrice = intToBoolean(ints[13]);
            mCorpusJST = intToBoolean(ints[14]);
            mSortScripturesByRelevance = intToBoolean(ints[15]);
        }
        mQueryString = bundle.getString(PARAM_QUERY);
        if (mQueryString == null) {
            mQueryString = "";
        }
    }

    /**
     * Packs the settings into a fixed 16-slot layout: scope, end year, start year, speaker id,
     * then four talk flags, then eight scripture flags, with booleans stored as 1 or 0. The order
     * must match the indexes read in restoreState. mSearchType is not stored.
     */
    public void saveState(Bundle bundle) {
        int[] ints = new int[16];
        int i = 0;
        int scope = mScope;
        int yearStart = mYearStart;
        int yearEnd = mYearEnd;
        int speakerId = mSpeakerId;

        int booleanGeneralConference = booleanToInt(mCorpusGeneralConference);
        int booleanJournalOfDiscourses = booleanToInt(mCorpusJournalOfDiscourses);
        int booleanScripturalTeachings = booleanToInt(mCorpusScripturalTeachings);
        int booleanSortTalksByRelevance = booleanToInt(mSortTalksByRelevance);

        int booleanOldTestament = booleanToInt(mCorpusOldTestament);
        int booleanNewTestament = booleanToInt(mCorpusNewTestament);
        int booleanJSTFootnotes = booleanToInt(mCorpusJSTFootnotes);
        int booleanBookOfMormon = booleanToInt(mCorpusBookOfMormon);
        int booleanDoctrineCovenants = booleanToInt(mCorpusDoctrineCovenants);
        int booleanPearlGreatPrice = booleanToInt(mCorpusPearlGreatPrice);
        int booleanJST = booleanToInt(mCorpusJST);
        int booleanSortScripturesByRelevance = booleanToInt(mSortScripturesByRelevance);

        ints[i++] = scope;
        ints[i++] = yearEnd;
        ints[i++] = yearStart;
        ints[i++] = speakerId;

        ints[i++] = booleanGeneralConference;
        ints[i++] = booleanJournalOfDiscourses;
        ints[i++] = booleanScripturalTeachings;
        ints[i++] = booleanSortTalksByRelevance;

        ints[i++] = booleanOldTestament;
        ints[i++] = booleanNewTestament;
        ints[i++] = booleanJSTFootnotes;
        ints[i++] = booleanBookOfMormon;
        ints[i++] = booleanDoctrineCovenants;
        ints[i++] = booleanPearlGreatPrice;
        ints[i++] = booleanJST;
        ints[i++] = booleanSortScripturesByRelevance;

        bundle.putIntArray(PARAM_INTS, ints);
        bundle.putString(PARAM_QUERY, mQueryString);
    }

    /**
     * Each corpus setter acts only on a real change, re-enables a default corpus if its group
     * became empty, and then calls notifyUpdate. Here, clearing the last scripture corpus turns
     * Old Testament back on.
     */
    public void setCorpusBookOfMormon(boolean b) {
        if (mCorpusBookOfMormon != b) {
            mCorpusBookOfMormon = b;
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusDoctrineCovenants(boolean b) {
        if (mCorpusDoctrineCovenants != b) {
            mCorpusDoctrineCovenants = b;
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusGeneralConference(boolean b) {
        if (mCorpusGeneralConference != b) {
            mCorpusGeneralConference = b;
            // If this cleared the last talk corpus, Journal of Discourses is switched on. The
            // scripture check changes nothing unless that group is already empty.
            ensureTalksCorpusSelected(true);
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusJournalOfDiscourses(boolean b) {
        if (mCorpusJournalOfDiscourses != b) {
            mCorpusJournalOfDiscourses = b;
            // Clearing the last talk corpus here switches General Conference back on.
            ensureTalksCorpusSelected(false);
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusJST(boolean b) {
        if (mCorpusJST != b) {
            mCorpusJST = b;
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusJSTFootnotes(boolean b) {
        if (mCorpusJSTFootnotes != b) {
            mCorpusJSTFootnotes = b;
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusNewTestament(boolean b) {
        if (mCorpusNewTestament != b) {
            mCorpusNewTestament = b;
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusOldTestament(boolean b) {
        if (mCorpusOldTestament != b) {
            mCorpusOldTestament = b;
            // Clearing Old Testament when it was the only scripture corpus turns New Testament on
            // instead, because Old Testament is the fallback in every other setter.
            ensureScripturesCorpusSelected(true);
            notifyUpdate();
        }
    }

    public void setCorpusPearlGreatPrice(boolean b) {
        if (mCorpusPearlGreatPrice != b) {
            mCorpusPearlGreatPrice = b;
            ensureScripturesCorpusSelected(false);
            notifyUpdate();
        }
    }

    public void setCorpusScripturalTeachings(boolean b) {
        if (mCorpusScripturalTeachings != b) {
            mCorpusScripturalTeachings = b;
            // If this leaves no talk corpus selected, General Conference is turned back on.
            ensureTalksCorpusSelected(false);
            notifyUpdate();
        }
    }

    /**
     * Stores the text as given, without trimming and without calling notifyUpdate.
     */
    public void setQueryStringAvoidingUpdate(String query) {
        mQueryString = query;
    }

    /**
     * Trims the text and calls notifyUpdate every time, even if the text is unchanged. query must
     * be non-null for trim.
     */
    public void setQueryStringWithForcedUpdate(String query) {
        mQueryString = query.trim();
        notifyUpdate();
    }

    public void setScope(int scope) {
        if (mScope != scope) {
            mScope = scope;
            notifyUpdate();
        }
    }

    /**
     * Only stores the value; notifyUpdate is not called.
     */
    public void setSearchType(int searchType) {
        if (mSearchType != searchType) {
            mSearchType = searchType;
        }
    }

    public void setSortScripturesByRelevance(boolean b) {
        if (mSortScripturesByRelevance != b) {
            mSortScripturesByRelevance = b;
            notifyUpdate();
        }
    }

    public void setSortTalksByRelevance(boolean b) {
        if (mSortTalksByRelevance != b) {
            mSortTalksByRelevance = b;
            notifyUpdate();
        }
    }

    public void setSpeakerId(int speakerId) {
        if (speakerId != mSpeakerId) {
            mSpeakerId = speakerId;
            notifyUpdate();
        }
    }

    public void setYearEnd(int yearEnd) {
        if (mYearEnd != yearEnd) {
            mYearEnd = yearEnd;
            notifyUpdate();
        }
    }

    /**
     * YEAR_MIN is stored as 0, so choosing the earliest year is the same as having no start bound
     * and compares equal to the unset value.
     */
    public void setYearStart(int yearStart) {
        if (yearStart == YEAR_MIN) {
            yearStart = 0;
        }
        if (mYearStart != yearStart) {
            mYearStart = yearStart;
            notifyUpdate();
        }
    }

    /**
     * Compact debug form: one letter per enabled corpus, followed by the filters and sort mode for
     * talks, or by the sort mode alone for scriptures.
     */
    @Override
    public String toString() {
        if (mScope == SEGMENT_TALKS) {
            return "Talks: "
                    + (isCorpusGeneralConference() ? "G" : "")
                    + (isCorpusJournalOfDiscourses() ? "J" : "")
                    + (isCorpusScripturalTeachings() ? "T" : "")
                    + " "
                    + (mSpeakerId > 0 ? (mSpeakerId + " ") : "") + mYearStart
                    + " to " + mYearEnd + " "
                    + (mSortTalksByRelevance ? "relevance" : "order");
        }
        return "Scriptures: "
                + (isCorpusOldTestament() ? "O" : "")
                + (isCorpusNewTestament() ? "N" : "")
                + (isCorpusJSTFootnotes() ? "F" : "")
                + (isCorpusBookOfMormon() ? "B" : "")
                + (isCorpusDoctrineCovenants() ? "D" : "")
                + (isCorpusPearlGreatPrice() ? "P" : "")
                + (isCorpusJST() ? "J" : "") + " "
                + (mSortScripturesByRelevance ? "relevance" : "order");
    }

    /**
     * Writes comma before s only when prependComma is set, which lets callers list items with
     * separators between them.
     */
    private void appendString(StringBuilder sb, String s, String comma,
                              boolean prependComma) {
        if (prependComma) {
            sb.append(comma);
        }
        sb.append(s);
    }

    /**
     * When every scripture corpus, JST included, is off, turns one back on: New Testament if
     * selectNewTestament is true, otherwise Old Testament. Does nothing while any of them is on.
     */
    private void ensureScripturesCorpusSelected(boolean selectNewTestament) {
        if (!mCorpusOldTestament && !mCorpusNewTestament
                && !mCorpusBookOfMormon && !mCorpusDoctrineCovenants
                && !mCorpusPearlGreatPrice && !mCorpusJSTFootnotes && !mCorpusJST) {
            if (selectNewTestament) {
                mCorpusNewTestament = true;
            } else {
                mCorpusOldTestament = true;
            }
        }
    }

    /**
     * When all three talk corpora are off, turns Journal of Discourses back on if
     * selectJournalOfDiscourses is true, otherwise General Conference.
     */
    private void ensureTalksCorpusSelected(boolean selectJournalOfDiscourses) {
        if (!mCorpusGeneralConference && !mCorpusJournalOfDiscourses
                && !mCorpusScripturalTeachings) {
            if (selectJournalOfDiscourses) {
                mCorpusJournalOfDiscourses = true;
            } else {
                mCorpusGeneralConference = true;
            }
        }
    }

    /**
     * Booleans are saved in the int array as 1 or 0. intToBoolean reads any nonzero value as true.
     */
    private int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }

    private boolean intToBoolean(int value) {
        return value != 0;
    }

}
