/*
 * Common base for Parcelable scroll targets: each subclass scrolls a SciWebView itself and may
 * supply a URL suffix, which is empty by default.
 */
package edu.byu.scriptures.model.scroll;

import android.os.Parcelable;

import edu.byu.scriptures.view.SciWebView;

public abstract class ScrollTarget implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    public abstract void scrollToTarget(SciWebView webView);

    public String urlModifier() {
        return "";
    }
}
