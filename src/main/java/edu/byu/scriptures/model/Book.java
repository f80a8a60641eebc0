/*
 * Public-field data holder for a book: id, parent, display names, abbreviations, and chapter and
 * citation counts.
 */
package edu.byu.scriptures.model;

public class Book {

    public int id;
    public String parent;
    public String title;
    public String tocName;
    public String gridName;
    public String backName;
    public String abbr;
    public String citeAbbr;
    public String jstTitle;
    public int numChapters, numCitations;

} // class
