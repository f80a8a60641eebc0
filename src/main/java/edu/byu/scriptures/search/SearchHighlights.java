/*
 * Parses a query string into SearchTerm objects and writes them back out. createWithQuery scans
 * the query with a regex that matches an optional + or - flag, followed by either a quoted phrase
 * with an optional ~N proximity or a bare word, and drops terms flagged with -. createWithUrlTerms
 * rewrites a comma-separated list into that query syntax and passes it to createWithQuery.
 * getDescription and toUrlString join each term's own output with spaces or commas.
 */
package edu.byu.scriptures.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchHighlights {
    /**
     * Capture group numbers in the regex below: 1 is the flag, 2 is the phrase body, 3 is the
     * proximity digits and 4 is the bare word.
     */
    private static final int NONPHRASE_TERM_RANGE_IX = 4;
    private static final int PROXIMITY_COUNT_RANGE_IX = 3;
    private static final int TERM_RANGE_IX = 2;
    private static final int FLAG_RANGE_IX = 1;

    private final List<SearchTerm> searchTerms;

    private SearchHighlights(List<SearchTerm> terms) {
        super();
        searchTerms = terms;
    }

    public static SearchHighlights createWithQuery(String queryString) {
        List<SearchTerm> searchTerms = new ArrayList<>();

        // For example, +"faith hope"~3 -charity grace yields ("faith hope", 3) and ("grace", 0),
        // and charity is skipped. Phrases cannot contain quotes, + or -.
        Pattern p = Pattern.compile("([+-])?(?:\"\\s*([^\"\\s+-]+(?:\\s+[^\"\\s+-]+)*?)\\s*\"(?:~(\\d+))?|([^\"\\s+-]+))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(queryString);
        int ix = 1;
        while (m.find()) {
            String flag = m.group(FLAG_RANGE_IX);
            if (flag == null || flag.length() <= 0 || flag.equals("+")) {
                String nonPhraseTerm = m.group(TERM_RANGE_IX);
                // For a bare word, group 2 is null, so the term comes from group 4.
                if (nonPhraseTerm == null || nonPhraseTerm.length() <= 0) {
                    nonPhraseTerm = m.group(NONPHRASE_TERM_RANGE_IX);
                }

                String proximityString = m.group(PROXIMITY_COUNT_RANGE_IX);
                int proximityCount = 0;
                if (proximityString != null && proximityString.length() > 0) {
                    proximityCount = Integer.parseInt(proximityString);
                }

                SearchTerm term = new SearchTerm(nonPhraseTerm, proximityCount);
                searchTerms.add(term);
                ix++;
                ix %= 10;
            }
        }

        return new SearchHighlights(searchTerms);
    }

    public static SearchHighlights createWithUrlTerms(String urlTerms) {
        // For example, "faith,hope charity~2" becomes faith +"hope charity"~2: terms containing a
        // space are quoted, and the part after the tilde is moved outside the closing quote.
        String[] terms = urlTerms.split(",");
        for (int ix=0;ix<terms.length;ix++) {
            if (terms[ix].indexOf(" ") >= 0) {
                int ixTilde = terms[ix].indexOf("~");
                if (ixTilde >= 0) {
                    terms[ix] = "\"" + terms[ix].substring(0, ixTilde) + "\"~" + terms[ix].substring(ixTilde + 1);
                } else {
                    terms[ix] = "\"" + terms[ix] + "\"";
                }
            }
        }
        StringBuilder urlTermsBuilder = new StringBuilder();
        boolean first = true;
        for (String term : terms) {
            if (!first) {
                // Joining with " +" flags every term after the first as required, so
                // createWithQuery keeps all of them.
                urlTermsBuilder.append(" +");
            } else {
                first = false;
            }
            urlTermsBuilder.append(term);
        }

        return createWithQuery(urlTermsBuilder.toString());
    }

    public String getDescription() {
        StringBuilder combinedDescription = new StringBuilder();
        for (SearchTerm term : searchTerms) {
            if (combinedDescription.length() > 0) {
                combinedDescription.append(" ");
            }
            combinedDescription.append(term.getDescription());
        }
        return combinedDescription.toString();
    }

    public List<SearchTerm> getSearchTerms() {
        return searchTerms;
    }

    public String toUrlString() {
        StringBuilder urlString = new StringBuilder();
        for (SearchTerm term : searchTerms) {
            if (urlString.length() > 0) {
                urlString.append(",");
            }
            urlString.append(term.toUrlString());
        }

        return urlString.toString();
    }
}
