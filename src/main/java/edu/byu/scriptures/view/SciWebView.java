/*
 * A WebView that calls a single listener once its content is loaded and drawn. It also drops a
 * document request's pending scroll target as soon as the user touches the view. A gesture
 * detector lets the view intercept touches only for mostly vertical scrolls.
 */
package edu.byu.scriptures.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import edu.byu.scriptures.model.request.DocumentRequest;
import edu.byu.scriptures.model.scroll.ScrollTarget;

public class SciWebView extends WebView {

    private OnFinishRenderListener mOnFinishRenderListener;
    private DocumentRequest mRequest;

    /**
     * Reports a scroll as handled only when vertical movement exceeds horizontal movement.
     */
    private class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

    private final GestureDetector mGestureDetector;

    public SciWebView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    public SciWebView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    public SciWebView(final Context context, final AttributeSet attributeSet, final int i) {
        super(context, attributeSet, i);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Every redraw request after the page reaches 100% with nonzero content height runs the
        // listener again, so it can fire many times.
        if (getContentHeight() > 0 && getProgress() >= 100) {
            if (mOnFinishRenderListener != null) {
                mOnFinishRenderListener.run();
            }
        }
    }

    public void addOnFinishRenderListener(final OnFinishRenderListener onFinishRenderListener) {
        // Only one listener is kept; a new one replaces the old one.
        mOnFinishRenderListener = onFinishRenderListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any touch clears a pending scroll target.
        if (mRequest != null && mRequest.getScrollTarget() != null) {
            mRequest.setScrollTarget((ScrollTarget) null);
        }

        // Because && short-circuits, the gesture detector only sees events that the superclass
        // would intercept. Interception then also needs a vertical-dominant scroll.
        return super.onInterceptTouchEvent(event)
                && mGestureDetector.onTouchEvent(event);
    }

    public void setRequest(final DocumentRequest request) {
        mRequest = request;
    }

    /**
     * Callback with no arguments, run from invalidate once rendering looks complete.
     */
    public interface OnFinishRenderListener {
        void run();
    }
}
