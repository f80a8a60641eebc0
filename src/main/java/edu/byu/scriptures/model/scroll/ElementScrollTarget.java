/*
 * A scroll target naming an element in the page. It travels through Parcels as a single string and
 * is applied by calling the page's scrollToElement JavaScript function with that name.
 */
package edu.byu.scriptures.model.scroll;

import android.os.Parcel;
import android.util.Log;

import edu.byu.scriptures.view.SciWebView;

public class ElementScrollTarget extends ScrollTarget {

    /**
     * Rebuilds instances through the private Parcel constructor, which reads back the one string
     * that writeToParcel writes, so both sides must keep the same single field.
     */
    public static final Creator<ElementScrollTarget> CREATOR = new Creator<ElementScrollTarget>() {
        @Override
        public ElementScrollTarget createFromParcel(Parcel in) {
            return new ElementScrollTarget(in);
        }

        @Override
        public ElementScrollTarget[] newArray(int size) {
            return new ElementScrollTarget[size];
        }
    };
    private final String mElement;

    public ElementScrollTarget(String element) {
        mElement = element;
    }

    private ElementScrollTarget(Parcel in) {
        mElement = in.readString();
        Log.d("SciApplication", "Read ElementScrollTarget from parcel: #"
                + mElement);
    }

    public String getElement() {
        return mElement;
    }

    @Override
    public void scrollToTarget(SciWebView webView) {
        // Loads a javascript: URL, so the element name is placed verbatim inside single quotes as
        // the function's argument.
        webView.loadUrl("javascript:scrollToElement('" + mElement + "')");
    }

    @Override
    public String toString() {
        return "ElementScrollTarget(" + mElement + ")";
    }

    /**
     * Fragment suffix for the page URL: an element named abc gives #abc, and a null element adds
     * nothing.
     */
    @Override
    public String urlModifier() {
        if (mElement == null) return "";
        return "#" + mElement;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mElement);
        Log.d("SciApplication", "Wrote ElementScrollTarget to parcel: #"
                + mElement);
    }
}
