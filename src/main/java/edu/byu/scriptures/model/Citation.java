package edu.byu.scriptures.model;

/**
 * A citation of scripture in a talk.
 */
class Citation
{
	public String citation;		// Abbreviated verse citation
	public String title;		// Talk title
	/**
	 * Identifies this citation; talkId links it to its talk.
	 */
	public int citationId;		// Unique identifier
	public int talkId;			// Associated talk identifier
}
