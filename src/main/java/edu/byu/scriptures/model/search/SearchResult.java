/*
 * A mutable holder for one search hit. Title, context and id come from the constructor, with the
 * int id widened to long, while the reference stays null until setReference is called.
 */
package edu.byu.scriptures.model.search;

public class SearchResult {
    private String mTitle;
    private String mReference;
    private String mContext;
	/**
	 * Stored as a long, so setId can hold values beyond int range even though the constructor
	 * accepts only an int.
	 */
	private long mId;

    public SearchResult(String title, String context, int id) {
        mTitle = title;
        mContext = context;
        mId = id;
    }

    public String getContext() {
        return mContext;
    }

    public long getId() {
        return mId;
    }

    public String getReference() {
        return mReference;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setContext(String context) {
        mContext = context;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setReference(String reference) {
        mReference = reference;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

}
