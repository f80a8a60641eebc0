/*
 * Public-field citation record; isJst is true only for a non-null flag matching CITATION_FLAG_JST,
 * ignoring case.
 */
package edu.byu.scriptures.model;

public class CitationRecord {

	public int bookId, chapter;
	public String verses, flag;
	private final static String CITATION_FLAG_JST = "J";

	public boolean isJst() {
		return (flag != null) && flag.equalsIgnoreCase(CITATION_FLAG_JST);
	}

} // class
