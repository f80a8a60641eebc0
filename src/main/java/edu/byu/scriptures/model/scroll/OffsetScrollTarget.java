/*
 * Holds a vertical pixel offset and a content height, and scrolls a SciWebView back to that
 * offset. Both values can be passed through an Android Parcel: CREATOR rebuilds an instance with
 * the private Parcel constructor, which reads fields in the same order writeToParcel writes them.
 */
package edu.byu.scriptures.model.scroll;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import edu.byu.scriptures.view.SciWebView;

public class OffsetScrollTarget extends ScrollTarget {

    public static final Parcelable.Creator<OffsetScrollTarget> CREATOR = new Parcelable.Creator<OffsetScrollTarget>() {
        @Override
        public OffsetScrollTarget createFromParcel(Parcel source) {
            return new OffsetScrollTarget(source);
        }

        @Override
        public OffsetScrollTarget[] newArray(int size) {
            return new OffsetScrollTarget[size];
        }
    };

    private final int mContentHeight;
    private final int mOffset;

    public OffsetScrollTarget(final int offset, final int contentHeight) {
        mOffset = offset;
        mContentHeight = contentHeight;
    }

    private OffsetScrollTarget(Parcel source) {
        // The read order must match writeToParcel, content height first and then offset; changing
        // only one side would swap the two values.
        mContentHeight = source.readInt();
        mOffset = source.readInt();
    }

    @Override
    public void scrollToTarget(SciWebView webView) {
        Log.d("SciApplication", "Scroll to offset: " + mOffset);
        // The horizontal position is always reset to zero, and only the vertical offset is
        // restored.
        webView.scrollTo(0, mOffset);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mContentHeight);
        dest.writeInt(mOffset);
    }
}
