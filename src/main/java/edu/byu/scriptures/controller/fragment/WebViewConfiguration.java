package edu.byu.scriptures.controller.fragment;

import edu.byu.scriptures.model.request.DocumentRequest;
import edu.byu.scriptures.view.SciWebView;

/**
 * Holds the web view showing the currently opened document, its client and
 * the request that was rendered into it.
 */
public class WebViewConfiguration {

    public SciWebView webview;
    public DocumentFragment.SciWebViewClient webviewClient;
    public DocumentRequest request;

    /**
     * True only once a request has been rendered; before that, request is null and nothing
     * matches.
     */
    public boolean requestMatches(DocumentRequest request) {
        return (this.request !=null
              && this.request.matches(request) );
    }

    /**
     * Scroll position as a fraction of the content height, scaled to 0..10000.
     */
    public int scrollOffsetRatio() {
        int offsetRatio = 0;
        if (webview != null) {
            int webHeight = webview.getContentHeight();
            if (webHeight > 0) {
                // Multiplying first keeps integer precision, e.g. scrollY 450 on height 3000 gives
                // 1500. A scrollY above about 214748 would overflow the int product.
                offsetRatio = (webview.getScrollY()*10000)/webHeight;
            }
        }
        return offsetRatio;
    }
}
