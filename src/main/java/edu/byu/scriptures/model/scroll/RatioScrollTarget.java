/*
 * A scroll target stored as a share of the page height in units of 1/10000. It is saved in Parcels
 * as one int and applied by scrolling the SciWebView vertically to that share of its content
 * height.
 */
package edu.byu.scriptures.model.scroll;

import android.os.Parcel;
import android.util.Log;

import edu.byu.scriptures.view.SciWebView;

public class RatioScrollTarget extends ScrollTarget {

    /**
     * Rebuilds instances through the private Parcel constructor, which reads the single int
     * written by writeToParcel.
     */
    public static final Creator<RatioScrollTarget> CREATOR = new Creator<RatioScrollTarget>() {
        @Override
        public RatioScrollTarget createFromParcel(Parcel in) {
            return new RatioScrollTarget(in);
        }

        @Override
        public RatioScrollTarget[] newArray(int size) {
            return new RatioScrollTarget[size];
        }
    };
    /**
     * 0 is the top of the content and 10000 is its full height.
     */
    private final int mScrollRatio;

    public RatioScrollTarget(int scrollRatio) {
        mScrollRatio = scrollRatio;
    }

    private RatioScrollTarget(Parcel in) {
        mScrollRatio = in.readInt();
        Log.d("SciApplication", "Built RatioScrollTarget from parcel: "
                + mScrollRatio);
    }

    @Override
    public void scrollToTarget(SciWebView webView) {
        int totalHeight = webView.getContentHeight();
        // mScrollRatio is between 0 and 10000, not 0 and 1, so we divide by
        // 10000 instead of multiplying by doubles
        int contentY = mScrollRatio * totalHeight / 10000;
        // With ratio 2500 and content height 8000, contentY is 2500 * 8000 / 10000 = 2000.
        // Multiplying before dividing keeps the integer division from dropping the fraction, and x
        // stays 0.
        webView.scrollTo(0, contentY);
    }

    @Override
    public String toString() {
        return "RatioScrollTarget(" + mScrollRatio + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mScrollRatio);
        Log.d("SciApplication", "Wrote RatioScrollTarget to parcel: "
                + mScrollRatio);
    }
}
