/*
 * Holds one verse's book id, chapter, verse number, flag string and HTML.
 */
package edu.byu.scriptures.model;

public class VerseRecord {

    public int bookId;
    public int chapter;
    public String flag;
    public String html;
    public int verse;
}
