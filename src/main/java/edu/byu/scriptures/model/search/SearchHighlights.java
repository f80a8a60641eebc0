/*
 * Parses search query text into a list of SearchTerm objects for highlighting, and renders them
 * back as display text or a URL highlight parameter. A regex picks out quoted phrases, each with
 * an optional ~N proximity count, and bare words, and drops any match prefixed with "-".
 * setUrlTerms decodes a comma-separated URL list, re-quotes its multi-word entries and feeds the
 * result through the same parser. toString and urlString read mSearchTerms, which only
 * initFromQueryString sets.
 */
package edu.byu.scriptures.model.search;

import android.text.TextUtils;

import edu.byu.scriptures.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchHighlights {
    private List<SearchTerm> mSearchTerms;

    public SearchHighlights() {
        // default constructor
    }

    public SearchHighlights(String queryString) {
        initFromQueryString(queryString);
    }

    public List<SearchTerm> getSearchTerms() {
        return mSearchTerms;
    }

    private final static int FLAG_RANGE_IX = 1;
    private final static int TERM_RANGE_IX = 2;
    private final static int PROXIMITY_COUNT_RANGE_IX = 3;
    private final static int NONPHRASE_TERM_RANGE_IX = 4;

    private void initFromQueryString(String queryString) {
        // Terms are collected in a local list and assigned to the field only after the loop,
        // replacing any earlier terms.
        List<SearchTerm> mSearchTerms = new ArrayList<SearchTerm>();

        // Phrase words and bare words cannot contain quotes, whitespace, + or -. For example,
        // +"holy ghost"~3 -baptism faith yields "holy ghost" with proximity 3 and "faith" with 0.
        Pattern pattern = Pattern.compile("([+-])?(?:" + "\"\\s*([^\"\\s+-]+(?:\\s+[^\"\\s+-]+)*?)\\s*\"" + // match a phrase
                "(?:~(\\d+))?" + // proximity count
                "|([^\"\\s+-]+)" +  // non-phrase term
                ")", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(queryString);
        int i = 1;
        while (matcher.find()) {
            String flag = matcher.group(FLAG_RANGE_IX);
            if (flag == null || flag.equals("+")) {
                // Group 2 is set only for a quoted phrase; otherwise the bare word is in group 4.
                String term = matcher.group(matcher.group(TERM_RANGE_IX) != null?
                        TERM_RANGE_IX : NONPHRASE_TERM_RANGE_IX);

                int proximityCount = 0;
                if (matcher.group(PROXIMITY_COUNT_RANGE_IX) != null)
                    proximityCount = Integer.parseInt(matcher.group(PROXIMITY_COUNT_RANGE_IX));

                mSearchTerms.add(new SearchTerm(term, proximityCount));

                i++;
                i %= 10;
            }
        }

        this.mSearchTerms = mSearchTerms;
    }

    public void setUrlTerms(String termsString) {
        String decodedTermsString;
        List<String> terms;
        try {
            decodedTermsString = URLDecoder.decode(termsString, "UTF-8");
            terms = StringUtil.componentsSeparatedByString(decodedTermsString, ",");
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the current terms are left unchanged.
            return;
        }

        for (int i = 0; i < terms.size(); i++) {
            // Entries with a space are quoted so the parser keeps them as one phrase, e.g. holy
            // ghost~3 becomes "holy ghost"~3.
            if (terms.get(i).indexOf(" ") >= 0) {
                int tildeIx = terms.get(i).indexOf("~");
                if (tildeIx >= 0) {
                    String phrase = terms.get(i).substring(0, tildeIx);
                    terms.set(i, "\"" + phrase + "\"~" + terms.get(i).substring(tildeIx + 1));
                } else
                    terms.set(i, "\"" + terms.get(i) + "\"");
            }
        }

        // Joining with "+" gives every entry the + flag, so the parser keeps all of them.
        initFromQueryString(StringUtil.componentsJoinedByString(terms, "+"));
    }

    /**
     * Return string representation of the search terms joined by spaces
     */
    @Override
    public String toString() {
        String str = "";
        for (SearchTerm searchTerm : mSearchTerms) {
            if (!TextUtils.isEmpty(str))
                str += " ";
            str += searchTerm;
        }
        return str;
    }

    /**
     * Return the highlight parameter ("&h=" followed by the comma-separated
     * terms) for the search url, or an empty string if there are no terms.
     */
    public String urlString() {
        String str = "";
        for (SearchTerm searchTerm : mSearchTerms) {
            // The "&h=" prefix goes before the first term and commas go before later ones, so an
            // empty list gives an empty string.
            if (!TextUtils.isEmpty(str))
                str += ",";
            else
                str += "&h=";
            str += searchTerm.urlString();
        }

        return str;
    }
}
