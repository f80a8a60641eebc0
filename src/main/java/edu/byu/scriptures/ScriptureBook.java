package edu.byu.scriptures;

/**
 * Model object representing one of the scriptural
 * books.  These are also known as "volumes."
 */
public class ScriptureBook
{
    /** Identifier of the book */
    public int id;

	/** Volume abbreviation */
    public String abbr;

	/** Abbreviation used when citing a volume */
    public String citeAbbr;

	/** The container */
    public String parent;

	/** The volume */
    public String subdivision;

	/** Volume name */
    public String title;

	/** Number of chapters */
    public int numChapters;

	/** Gridview name */
    public String gridName;

	/** Tocview name */
    public String tocName;

	/** Back button name */
    public String backName;

	/** match pattern */
    public String matchPattern;

	/** Count of citations for this volume */
    public int numCitations;

    /** JST chapters in book */
    public int jstNumChapters;

    /** JST title */
    public String jstTitle;

    /** books fullname */
    public String fullName;
}
