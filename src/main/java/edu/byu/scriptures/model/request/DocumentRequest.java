/*
 * Describes one document to show: its URL, three titles, a citation id, the ids of neighbouring
 * chapters, an optional scroll target and a flag that limits loading to one side. The base class
 * builds contents only for the bundled help page, reading a localized asset and swapping
 * stylesheet and image names in night mode; subclasses override getContents, neighbour navigation
 * and matching. Parceling writes a type code first so the shared CREATOR can rebuild the right
 * subclass, and each subclass appends its own fields after the base fields in the order its Parcel
 * constructor reads them back.
 */
package edu.byu.scriptures.model.request;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.scroll.ElementScrollTarget;
import edu.byu.scriptures.model.scroll.RatioScrollTarget;
import edu.byu.scriptures.model.scroll.ScrollTarget;
import edu.byu.scriptures.view.SciWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Document requests hold information about a particular resource request. URL holds the URL of
 * the resource to fetch.
 *
 * @see ScriptureRequest
 * @see TalkRequest
 * @see RequestBackStack
 */
public class DocumentRequest implements Parcelable {

    private static final String HELP_FILENAME = "help";
    private static final String HELP_SUFFIX = ".html";

    private static final String URL_ASSET_BASE = "file:///android_asset/";
    public static final String URL_BASE = "https://citations.example/";

    /**
     * Has no suffix: getContents compares mUrl to this exact string, then builds the real asset
     * name from HELP_FILENAME, a locale suffix and HELP_SUFFIX.
     */
    public static final String URL_HELP = URL_ASSET_BASE + HELP_FILENAME;

    public static final int SCROLL_NOT_INITIALIZED = -1;

    public static final int OFFSET_SCALE = 10000;

    /**
     * Values of mLoadOnly; because an int field starts at 0, which equals LOAD_ALL, a new request
     * loads everything until setLoadOnlyNext or setLoadOnlyPrevious is called.
     */
    private static final int LOAD_ONLY_NEXT = -1;
    private static final int LOAD_ALL = 0;
    private static final int LOAD_ONLY_PREVIOUS = 1;

    /**
     * Marks mNextId and mPreviousId as not yet looked up, which makes ScriptureRequest query for
     * them on first use.
     */
    static final int UNDEFINED_ID = -1;

    /**
     * Type codes that writeToParcel writes first and CREATOR reads to choose which class to
     * construct.
     */
    private static final int TYPE_DOCUMENT = 0;
    static final int TYPE_SCRIPTURE = 1;
    static final int TYPE_TALK = 2;

    private String mMediumTitle = "";
    private String mShortTitle = "";
    private String mTitle = "";
    private String mUrl;
    private int mCitationId;
    /**
     * Package-visible so ScriptureRequest can set the neighbour ids directly.
     */
    int mNextId;
    int mPreviousId;
    private ScrollTarget mScrollTarget;
    private int mLoadOnly;

    DocumentRequest() {
        mNextId = UNDEFINED_ID;
        mPreviousId = UNDEFINED_ID;
    }

    DocumentRequest(int citationId) {
        mCitationId = citationId;
        mNextId = UNDEFINED_ID;
        mPreviousId = UNDEFINED_ID;
    }

    /**
     * The type code has already been consumed by CREATOR, so reading starts at the citation id in
     * the same order writeToParcel writes after it; mLoadOnly is not parceled, so a restored
     * request reports load-all.
     */
    DocumentRequest(Parcel m) {
        mCitationId = m.readInt();
        mNextId = m.readInt();
        mPreviousId = m.readInt();
        mScrollTarget = m.readParcelable(getClass().getClassLoader());
        mUrl = m.readString();
        mShortTitle = m.readString();
        mMediumTitle = m.readString();
        mTitle = m.readString();
    }

    /**
     * Unlike the other constructors, this one leaves mNextId and mPreviousId at 0 rather than
     * UNDEFINED_ID.
     */
    public DocumentRequest(String url) {
        mUrl = url;
    }

    public void addToHistory(Context context) { }

    public void clearLoadFlag() {
        mLoadOnly = LOAD_ALL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    int getCitationId() {
        return mCitationId;
    }

    /**
     * Returns null for any URL other than the help URL and when the asset cannot be opened or
     * read.
     */
    public String getContents(MainActivity activity) {
        String contents = null;
        if (mUrl.equals(URL_HELP)) {
            try {
                SciApplication application = (SciApplication)activity.getApplication();
                StringBuilder helpFileContents = new StringBuilder();

                // If getLocaleSuffix returned "_es", the asset opened would be help_es.html.
                String helpFileName = HELP_FILENAME + application.getLocaleSuffix() +HELP_SUFFIX;

                InputStream is = application.getResources().getAssets()
                        .open(helpFileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line;
                while((line = reader.readLine()) != null) {
                    // readLine drops line endings, so a newline is added back after each line.
                    helpFileContents.append(line).append("\n");
                }

                reader.close();

                contents = helpFileContents.toString();
                if(activity.getPreferences().isNightMode()) {
                    // The general ".png" swap runs first and also renames the two title images, so
                    // the last two replacements undo it for them; for example
                    // CitationIndexTitle.png becomes CitationIndexTitle_night.png and then
                    // CitationIndexTitle.png again.
                    contents = contents.replace("help.css", "help_night.css")
                            .replace(".png", "_night.png")
                            .replace("CitationIndexTitle_night.png", "CitationIndexTitle.png")
                            .replace("CitationIndexTitle_es_night.png", "CitationIndexTitle_es.png");
                }
            } catch (IOException e) {
                contents = null;
            }
        }
        return contents;
    }

    public String getMediumTitle() {
        return mMediumTitle;
    }

    public String getShortTitle() {
        return mShortTitle;
    }

    public ScrollTarget getScrollTarget() {
        return mScrollTarget;
    }

    /**
     * Falls back from full to medium to short title only when a field is null; since the fields
     * start as "", an empty full title is returned as is, and "" is the result only when all three
     * are null.
     */
    public String getTitle() {
        if(mTitle != null) {
            return mTitle;
        }
        if(mMediumTitle != null) {
            return mMediumTitle;
        }
        if (mShortTitle != null) {
            return mShortTitle;
        }
        return "";
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isLoadAll() {
        return mLoadOnly == LOAD_ALL;
    }

    public boolean isLoadNext() {
        return mLoadOnly == LOAD_ONLY_NEXT;
    }

    public boolean isLoadPrevious() {
        return mLoadOnly == LOAD_ONLY_PREVIOUS;
    }

    /**
     * Needs a non-null URL equal to the other request's URL and the same citation id; a request
     * whose URL is null matches nothing.
     */
    public boolean matches(DocumentRequest other) {
        if (other == null) {
            return false;
        }
        final String otherUrl = other.getUrl();
        return (mUrl != null && mUrl.equals(otherUrl)) &&
                mCitationId == other.mCitationId;
    }

    /**
     * The base document has no neighbours, so both directions return null.
     */
    public DocumentRequest nextDocumentRequest(Context context) {
        return null;
    }

    public DocumentRequest previousDocumentRequest(Context context) {
        return null;
    }

    /**
     * Does nothing when no target has been set.
     */
    public void scrollToTarget(SciWebView webView) {
        if (mScrollTarget != null) {
            mScrollTarget.scrollToTarget(webView);
        }
    }

    public void setLoadOnlyNext() {
        mLoadOnly = LOAD_ONLY_NEXT;
    }

    public void setLoadOnlyPrevious() {
        mLoadOnly = LOAD_ONLY_PREVIOUS;
    }

    void setMediumTitle(String mediumTitle) {
        mMediumTitle = mediumTitle;
    }

    void setShortTitle(String shortTitle) {
        mShortTitle = shortTitle;
    }

    /**
     * A string names an element to scroll to, while an int gives a ratio.
     */
    public void setScrollTarget(String element) {
        mScrollTarget = new ElementScrollTarget(element);
    }

    public void setScrollTarget(int ratio) {
        mScrollTarget = new RatioScrollTarget(ratio);
    }

    public void setScrollTarget(ScrollTarget target) {
        mScrollTarget = target;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Subclasses override this with the code that CREATOR maps back to their own class.
     */
    public int getRequestType() {
        return TYPE_DOCUMENT;
    }

    public boolean isBookmarkable() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must come first because CREATOR reads it before handing the parcel to a constructor.
        dest.writeInt(getRequestType());
        dest.writeInt(mCitationId);
        dest.writeInt(mNextId);
        dest.writeInt(mPreviousId);
        // writeParcelable records the target's class along with its data, so the concrete
        // ScrollTarget type survives, and a null target is allowed.
        dest.writeParcelable(mScrollTarget, flags);
        dest.writeString(mUrl);
        dest.writeString(mShortTitle);
        dest.writeString(mMediumTitle);
        dest.writeString(mTitle);
    }

    public static final Parcelable.Creator<DocumentRequest> CREATOR = new Parcelable.Creator<DocumentRequest>() {

        @Override
        public DocumentRequest createFromParcel(Parcel source) {
            int requestType = source.readInt();
            // Unknown type codes fall back to a plain DocumentRequest.
            switch(requestType) {
                case TYPE_SCRIPTURE:
                    return new ScriptureRequest(source);
                case TYPE_TALK:
                    return new TalkRequest(source);
                case TYPE_DOCUMENT:
                default:
                    return new DocumentRequest(source);
            }
        }

        @Override
        public DocumentRequest[] newArray(int size) {
            return new DocumentRequest[size];
        }
    };

}
