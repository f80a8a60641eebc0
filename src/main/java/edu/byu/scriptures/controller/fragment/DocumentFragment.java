package edu.byu.scriptures.controller.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.core.os.BundleCompat;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.restartable.DocumentLoaderCallbacks;
import edu.byu.scriptures.controller.fragment.restartable.RestartableFragment;
import edu.byu.scriptures.model.CitationRecord;
import edu.byu.scriptures.model.CoreDatabase;
import edu.byu.scriptures.model.request.DocumentRequest;
import edu.byu.scriptures.model.request.RequestBackStack;
import edu.byu.scriptures.model.request.ScriptureRequest;
import edu.byu.scriptures.model.request.TalkRequest;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.ResourceUtil;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.Toaster;
import edu.byu.scriptures.view.SciWebView;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This fragment shows a Document's details and contains the logic for how to
 * display the Document's details.
 */
public class DocumentFragment extends RestartableFragment implements DocumentLoaderCallbacks
{
    public static final boolean ADD_TO_HISTORY = false;

    private static final boolean ALREADY_IN_HISTORY = true;
    private static final String COPY_HTML = "COPYHTML";
    private static final boolean DEVELOPER_MODE = false;
    private static final String PAGE_ENCODING = "UTF-8";
    public static final String PARAM_REQUEST = "request";
    public static final String PARAM_REQUEST_BACK_STACK = "requestBackStack";
    private static final int WIX_CURRENT = 0;
    private static final int WIX_NEXT = 1;
    private static final int WIX_PREVIOUS = 2;

    private static final int[] WEB_VIEW_IDS = new int[] { R.id.webview0, R.id.webview1, R.id.webview2 };

    private static int sFlingSensitivity;
    private static int sMenuDisabledAlpha;
    private static int sMenuEnabledAlpha;

    private Animation mAnimationBounceLeft;
    private Animation mAnimationBounceRight;
    private Animation mAnimationSlideLeftIn;
    private Animation mAnimationSlideLeftOut;
    private Animation mAnimationSlideRightIn;
    private Animation mAnimationSlideRightOut;
    private View mDetailContainer;
    private DocumentLoader mDocumentLoader;
    private GestureDetector mGestureDetector;
    private MenuItem mMenuItemHelp;
    private MenuItem mMenuItemNext;
    private MenuItem mMenuItemPrevious;
    private boolean mNeedsScrollbarReEnable;
    private RequestBackStack mRequestBackStack;
    private Bundle mSavedState;
    private ViewFlipper mViewFlipper;
    private final WebViewConfiguration[] mWebViewConfiguration =
    {
        new WebViewConfiguration(),
        new WebViewConfiguration(),
        new WebViewConfiguration()
    };

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (null != savedInstanceState)
            restoreArguments(savedInstanceState);
        else if (mSavedState != null)
        {
            restoreArguments(mSavedState);
            mSavedState = null;
        }

        // Posted to the UI thread instead of being loaded immediately
        getMainActivity().runOnUiThread(new Runnable() {
            // The first load is posted to run after view creation. The current stack entry is not
            // added to history again.
            @Override
            public void run()
            {
                loadRequest(mRequestBackStack.getCurrent(), ALREADY_IN_HISTORY);
            }
        });

        AnalyticsManager.report("sci_document", "");
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.RestartableFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restore UI State
        if (null != savedInstanceState)
            restoreArguments(savedInstanceState);
        else if (mSavedState != null)
        {
            restoreArguments(mSavedState);
            mSavedState = null;
        }

        setHasOptionsMenu(true);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.document_fragment, container, false);

        // Restore UI State
        if (null != savedInstanceState)
            restoreArguments(savedInstanceState);
        else if (mSavedState != null)
        {
            restoreArguments(mSavedState);
            mSavedState = null;
        }

        // mRequestBackStack will only be null on first pass
        if (null == mRequestBackStack)
            mRequestBackStack = new RequestBackStack(null);

        mGestureDetector = new GestureDetector(getMainActivity(), new SciGestureDetector());

        mViewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        configureAllWebViews(view);

        MainActivity mainActivity = getMainActivity();
        mDetailContainer = mainActivity.findViewById(R.id.detail_container);

        Resources resources = mainActivity.getResources();
        // These values are stored in static fields, so every instance uses the most recently read
        // ones.
        sFlingSensitivity = resources.getInteger(R.integer.flingSensitivity);
        sMenuDisabledAlpha = resources.getInteger(R.integer.menuDisabledAlpha);
        sMenuEnabledAlpha = resources.getInteger(R.integer.menuEnabledAlpha);

        return view;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        mMenuItemNext = menu.findItem(R.id.action_next);
        mMenuItemPrevious = menu.findItem(R.id.action_previous);
        mMenuItemHelp = menu.findItem(R.id.action_help);
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.RestartableFragment#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && mGestureDetector != null)
            mainActivity.unregisterTouchListener(mGestureDetector);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView()
    {
        // State is captured before the web views are destroyed, because saving the scroll position
        // reads the current web view.
        mSavedState = new Bundle();
        saveState(mSavedState);

        if (mDocumentLoader != null)
        {
            // This interrupts the loader thread, and the flag stops any pending posts to this
            // fragment.
            mDocumentLoader.cancel(true);
            mDocumentLoader = null;
        }

        if (mWebViewConfiguration != null)
        {
            for (WebViewConfiguration config : mWebViewConfiguration)
            {
                if (null != config && null != config.webview)
                {
                    // We do these tasks to reduce memory leaks
                    config.webview.setWebChromeClient(null);
                    config.webview.setWebViewClient(new WebViewClient());
                    config.webview.removeJavascriptInterface(COPY_HTML);
                    // Passing null clears the render listener added in configureWebView.
                    config.webview.addOnFinishRenderListener(null); // Removes the one passed in
                    config.webview.destroy();
                    config.webview = null;
                    config.webviewClient = null;
                }
            }
        }

        super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ignore menu actions while this fragment sits in a hidden detail container
        if(mDetailContainer != null && getView() != null )
        {
            if(getView().getParent() == mDetailContainer && mDetailContainer.getVisibility() != View.VISIBLE)
                return false;
        }

        // Handle actions
        int itemId = item.getItemId();

        if (itemId == R.id.action_next)
        {
            goForward();

            return true;
        }
        else if (itemId == R.id.action_previous)
        {
            goBack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        configureMenuItemStatus();
        super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.RestartableFragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        getMainActivity().registerTouchListener(mGestureDetector);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        saveState(savedState);
    }

    /**
     * This method is used to provide the arguments required by the Bookmark Dialog
     * @return Bundle containing all of the necessary arguments
     */
    public Bundle getBookmarkDialogArguments()
    {
        Bundle arguments = new Bundle();

        WebViewConfiguration configuration = mWebViewConfiguration[WIX_CURRENT];
        DocumentRequest request = configuration.request;
        int scrollOffsetRatio = configuration.scrollOffsetRatio();

        arguments.putBoolean("BFA", true);
        arguments.putString("IL", request.getTitle());
        arguments.putString("EID", "" + scrollOffsetRatio);

        // Non-bookmarkable and scripture requests yield null. The caller must handle a null
        // result.
        if (!request.isBookmarkable())
            return null;

        // Add request specific arguments
        if (request instanceof TalkRequest)
        {
            TalkRequest talk = (TalkRequest)request;
            arguments.putString("ID", talk.getMediumTitle());
            arguments.putString("IID", "" + talk.getTalkId());
            arguments.putString("IT", "T");
        }
        else if (request instanceof ScriptureRequest)
        {
            return null;
        }

        return arguments;
    }

    /**
     * Returns the current document request
     * @return the current document request
     */
    public DocumentRequest getRequest()
    {
        return mWebViewConfiguration[WIX_CURRENT].request;
    }

    /**
     * Returns the request back stack
     * @return the request back stack
     */
    public RequestBackStack getRequestBackStack()
    {
        return mRequestBackStack;
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.RestartableFragment#hasParent()
     */
    @Override
    public boolean hasParent()
    {
        return getMainActivity().isSinglePane();
    }

    /**
     * Load a document request into the web view
     * @param loadRequest the document to load into the web view
     * @param alreadyInHistory true if the request is already
     * in the document history; false otherwise
     */
    public synchronized void loadRequest(DocumentRequest loadRequest, boolean alreadyInHistory)
    {
        WebViewConfiguration currentConfig = mWebViewConfiguration[WIX_CURRENT];
        // The same document is requested again. In that case only the scroll target is updated, or
        // the page is reloaded at its present scroll ratio; the back stack and flipping are left alone.
        if (null != currentConfig && currentConfig.requestMatches(loadRequest))
        {
            if (null != loadRequest.getScrollTarget())
            {
                if (currentConfig.request instanceof ScriptureRequest)
                {
                    ScriptureRequest myRequest = (ScriptureRequest) currentConfig.request;
                    myRequest.setHighlightVerses(((ScriptureRequest) loadRequest).getHighlightVerses());
                }

                currentConfig.request.setScrollTarget(loadRequest.getScrollTarget());

                // Need to scroll to the right position
                Activity activity = getActivity();
                if (null != activity)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            currentConfig.request.scrollToTarget(currentConfig.webview);
                        }
                    });
                }
            }
            else
            {
                // This logic reloads the page from the previous position, if it has changed
                loadRequest.setScrollTarget(currentConfig.scrollOffsetRatio());
                // The new request replaces the shown one, so it needs its titles too
                loadRequest.addToHistory(getMainActivity());
                // The request's load flags are not altered here, so this reload also refreshes the
                // adjacent views.
                mDocumentLoader = new DocumentLoader(mWebViewConfiguration, this).execute(loadRequest);
            }

            return;
        }

        // The outgoing page's position must be stored before any flip or load replaces slot 0.
        saveScrollPosition();

        // While a flip animation or a previous load is in progress the request is dropped, not
        // queued.
        if (isFlippingOrLoading())
            return;

        // History and titles are updated before the views change, so the menu state matches the
        // new request.
        addToHistory(loadRequest, alreadyInHistory);

        // Check to see how much work we have to do
        if (adjacentViewMatches(WIX_NEXT, loadRequest))
        {
            // Will only need to roll forward to the next
            rollAdjacentView(WIX_NEXT, loadRequest);
        }
        else if (adjacentViewMatches(WIX_PREVIOUS, loadRequest))
        {
            // Will only need to roll backwards to the previous
            rollAdjacentView(WIX_PREVIOUS, loadRequest);
        }
        else
        {
            // Need to load everything newly
            mDocumentLoader = new DocumentLoader(mWebViewConfiguration, this).execute(loadRequest);
        }
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.RestartableFragment#navigateToParent()
     */
    @Override
    public void navigateToParent()
    {
        if (hasParent()) {
            getMainActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    public void notifyTextZoomLevelChanged()
    {
        MainActivity mainActivity = getMainActivity();
        int newTextZoom = mainActivity.getPreferences().getTextZoom();
        for (WebViewConfiguration viewConfig : mWebViewConfiguration)
        {
            viewConfig.webview.getSettings().setTextZoom(newTextZoom);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#setArguments(android.os.Bundle)
     */
    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        restoreArguments(args);
    }

    /**
     * Syncs up the next and previous menu items to reflect their enabled or disabled status
     */
    public void setNextPreviousMenuItemStatus()
    {
        if (null != mMenuItemNext && null != mMenuItemPrevious)
            configureMenuItemStatus();
    }

    //*** Local Methods ********************************************************

    /**
     * Add a request to the history
     * @param request the request to be added to the history
     * @param alreadyInHistory true if the request is already in the history; false otherwise
     */
    private void addToHistory(final DocumentRequest request, boolean alreadyInHistory)
    {
        MainActivity mainActivity = getMainActivity();

        // Allow the request to do whatever it wants in order to add to the history
        request.addToHistory(mainActivity);

        // TODO: Does the following statement also need to be in a runOnUiThread()? Consider and test once all works.
        setTitle(request.getMediumTitle());
        mainActivity.setDocumentTitle(request.getShortTitle(), request.getMediumTitle());
        mainActivity.invalidateOptionsMenu();

        if (!alreadyInHistory)
        {
            // Entries ahead of the current position are discarded before adding, as in browser
            // history.
            mRequestBackStack.trimPastCurrentPosition();
            mRequestBackStack.add(request);
        }
    }

    /**
     * Determine if the WebView at the wix index, if not null, matches the specified request
     * @param wix the wix index of the adjacent web view
     * @param request the DocumentRequest to be compared to the wix index for a loadRequest
     * @return true, if wix matches request loadRequest; false otherwise
     */
    private boolean adjacentViewMatches(int wix, DocumentRequest request)
    {
        WebViewConfiguration config = mWebViewConfiguration[wix];

        return (null != config && config.requestMatches(request));
    }

    /**
     * This method locates all of the WebView fragments in the layout and configure them properly.
     * @param rootView The View which is the main view container.
     */
    private void configureAllWebViews(View rootView)
    {
        for (int i = 0; i < WEB_VIEW_IDS.length; ++i)
        {
            // Slot indices start out matching the layout order webview0, webview1 and webview2,
            // and later rotations change this mapping.
            mWebViewConfiguration[i].webview = (SciWebView) rootView.findViewById(WEB_VIEW_IDS[i]);
            configureWebView(mWebViewConfiguration[i]);
        }
    }

    /**
     * Handle the menu enable/disable state of the Next and Previous menu items
     */
    private void configureMenuItemStatus()
    {
        // Back and forward are disabled while the fragment is hidden.
        final boolean allowBack = mRequestBackStack.canGoBack() && isVisible();
        final boolean allowForward = mRequestBackStack.canGoForward() && isVisible();
        boolean allowHelp = isVisible();

        if (null != mWebViewConfiguration[0].request)
        {
            String url = mWebViewConfiguration[WIX_CURRENT].request.getUrl();

            // Help is disabled while the help screen itself is shown
            if (null != url)
                allowHelp = !url.startsWith("file:///android_asset/help");
        }

        if (null != mMenuItemNext)
        {
            mMenuItemNext.setEnabled(allowForward);
            mMenuItemNext.getIcon().setAlpha(allowForward ? sMenuEnabledAlpha : sMenuDisabledAlpha);
        }

        if (null != mMenuItemPrevious)
        {
            mMenuItemPrevious.setEnabled(allowBack);
            mMenuItemPrevious.getIcon().setAlpha(allowBack ? sMenuEnabledAlpha : sMenuDisabledAlpha);
        }

        if (null != mMenuItemHelp)
        {
            mMenuItemHelp.setEnabled(allowHelp);
            mMenuItemHelp.getIcon().setAlpha(allowHelp ? sMenuEnabledAlpha : sMenuDisabledAlpha);
        }
    }

    /**
     * This method performs all of the required configuration of a WebView fragment. This
     * routine should be called only once for each WebView fragment.
     * @param config the WebViewConfiguration object to configure
     */
    private void configureWebView(final WebViewConfiguration config)
    {
        WebSettings settings = config.webview.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        config.webviewClient = new SciWebViewClient();
        config.webview.setWebChromeClient(new SciWebChromeClient());
        config.webview.setWebViewClient(config.webviewClient);
        // The interface name must match "COPYHTML" as used by the script in copyTalkText.
        config.webview.addJavascriptInterface(new CopyTextHandler(), COPY_HTML);
        config.webview.setBackgroundColor(ResourceUtil.getThemeColor(getMainActivity(), R.attr.talkBackground));
        config.webview.getSettings().setTextZoom(getMainActivity().getPreferences().getTextZoom());

        // Use this callback as a hook for asking WebView to
        // re-instate our desired scroll position
        config.webview.addOnFinishRenderListener(new SciWebView.OnFinishRenderListener() {
            @Override
            public void run()
            {
                // Only care about updating the progress bar for the main
                // WebView.  If the main webview is still loading, then we
                // are done because it will come around again in order
                if (config.webview == mWebViewConfiguration[WIX_CURRENT].webview)
                {
                    View rootView = config.webview.getRootView();
                    if (null != rootView)
                    {
                        View progressView = rootView.findViewById(R.id.loadProgress);
                        if (null != progressView)
                            progressView.setVisibility(View.GONE);
                    }
                }

                // If there is no reason to take the more complicated step of finding the
                // target node, then make use of the easier way by scrolling to the last
                // known location.
                if (null != config.request && config.request.getScrollTarget() != null &&
                    config.webview.getScrollY() <= 0)
                {
                    Activity activity = getActivity();
                    if (null != activity)
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                config.request.scrollToTarget(config.webview);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Inject Javascript into the content document.  The injected Javascript will call back to this
     * object with the entire generated page's HTML to be saved into the clipboard.
     */
    private void copyTalkText()
    {
        mWebViewConfiguration[WIX_CURRENT].webview.loadUrl(
                "javascript:" +
                "COPYHTML.copyHtml((document.getElementsByTagName('body')).length > 0 ? "
                    + "document.getElementsByTagName('body')[0].innerHTML : "
                    + "document.getElementsByTagName('html')[0].innerHTML);");
    }

    /**
     * This method turns off the WebView ScrollBars.  It is used while a flip is occurring.
     */
    private void disableScrollBars()
    {
        mNeedsScrollbarReEnable = true;

        for (int i = 0; i <= 2; ++i)
            mWebViewConfiguration[i].webview.setVerticalScrollBarEnabled(false);
    }

    /**
     * This method turns on the WebView ScrollBars.  It reverses the action of disableScrollBars.
     */
    private void enableScrollBars()
    {
        mNeedsScrollbarReEnable = false;

        for (int i = 0; i <= 2; ++i)
            mWebViewConfiguration[i].webview.setVerticalScrollBarEnabled(true);
    }

    /**
     * Loads the appropriate effect "bounce left"
     * @return the appropriate effect "bounce left"
     */
    private Animation getAnimationBounceLeft()
    {
        if (null == mAnimationBounceLeft)
            mAnimationBounceLeft = AnimationUtils.loadAnimation(getMainActivity().getBaseContext(), R.anim.bounce_left);

        return mAnimationBounceLeft;
    }

    /**
     * Loads the appropriate effect "bounce right"
     * @return the appropriate effect "bounce right"
     */
    private Animation getAnimationBounceRight()
    {
        if (null == mAnimationBounceRight)
            mAnimationBounceRight = AnimationUtils.loadAnimation(getMainActivity().getBaseContext(), R.anim.bounce_right);

        return mAnimationBounceRight;
    }

    /**
     * Loads the appropriate effect "slide left in"
     * @return the appropriate effect "slide left in"
     */
    private Animation getAnimationSlideLeftIn()
    {
        if (null == mAnimationSlideLeftIn)
            mAnimationSlideLeftIn = AnimationUtils.loadAnimation(getMainActivity().getBaseContext(), R.anim.slide_left_in);

        return mAnimationSlideLeftIn;
    }

    /**
     * Loads the appropriate effect "slide left out"
     * @return the appropriate effect "slide left out"
     */
    private Animation getAnimationSlideLeftOut()
    {
        if (null == mAnimationSlideLeftOut)
            mAnimationSlideLeftOut = AnimationUtils.loadAnimation(getMainActivity().getBaseContext(), R.anim.slide_left_out);

        return mAnimationSlideLeftOut;
    }

    /**
     * Loads the appropriate effect "slide right in"
     * @return the appropriate effect "slide right in"
     */
    private Animation getAnimationSlideRightIn()
    {
        if (null == mAnimationSlideRightIn)
            mAnimationSlideRightIn = AnimationUtils.loadAnimation(getMainActivity().getBaseContext(), R.anim.slide_right_in);

        return mAnimationSlideRightIn;
    }

    /**
     * Loads the appropriate effect "slide right out"
     * @return the appropriate effect "slide right out"
     */
    private Animation getAnimationSlideRightOut()
    {
        if (null == mAnimationSlideRightOut)
            mAnimationSlideRightOut = AnimationUtils.loadAnimation(getMainActivity().getBaseContext(), R.anim.slide_right_out);

        return mAnimationSlideRightOut;
    }

    /**
     * Whether a flip animation or a load is still in progress; a new request is dropped meanwhile.
     */
    private boolean isFlippingOrLoading()
    {
        return mViewFlipper.isFlipping() || (null != mDocumentLoader && !mDocumentLoader.isFinished());
    }

    /**
     * Go back in the back stack
     */
    private void goBack()
    {
        if (isFlippingOrLoading())
            return;

        saveScrollPosition();
        DocumentRequest request = mRequestBackStack.goBack();

        if (null != request)
            loadRequest(request, ALREADY_IN_HISTORY);
    }

    /**
     * Go forward in the back stack
     */
    private void goForward()
    {
        if (isFlippingOrLoading())
            return;

        saveScrollPosition();
        DocumentRequest request = mRequestBackStack.goForward();

        if (null != request)
            loadRequest(request, ALREADY_IN_HISTORY);
    }

    private void restoreArguments(Bundle savedState)
    {
        try
        {
            // Back stacks saved by the current version are read first. A lone request saved under
            // the old key is wrapped in a new stack.
            mRequestBackStack = BundleCompat.getParcelable(savedState,
                    PARAM_REQUEST_BACK_STACK, RequestBackStack.class);

            // Try and restore an old style request
            if (null == mRequestBackStack)
            {
                DocumentRequest request = BundleCompat.getParcelable(savedState,
                        PARAM_REQUEST, DocumentRequest.class);
                mRequestBackStack = new RequestBackStack(request);
            }
        }
        catch(Exception e)
        {
            // Sometimes the saved state cannot be read back in
            mRequestBackStack = new RequestBackStack(null);
        }
    }

    /**
     * Perform the flip from the current view to either "next" or "previous" and set the
     * appropriate view as "current", based upon wix.
     * @param wix specifies "next" or "previous" as a WIX_ value
     * @param newRequest the request making up the new view
     */
    private void rollAdjacentView(int wix, DocumentRequest newRequest)
    {
        // The slot opposite the flip direction is the one whose contents get discarded and reused.
        int oldWix = wix == WIX_NEXT ? WIX_PREVIOUS : WIX_NEXT;

        disableScrollBars();

        // TODO: Can I use getInAnimation() and getOutAnimation()?
        if (wix == WIX_NEXT)
        {
            mViewFlipper.setInAnimation(getAnimationSlideLeftIn());
            mViewFlipper.setOutAnimation(getAnimationSlideLeftOut());
            mViewFlipper.showNext();
        }
        else
        {
            mViewFlipper.setInAnimation(getAnimationSlideRightIn());
            mViewFlipper.setOutAnimation(getAnimationSlideRightOut());
            mViewFlipper.showPrevious();
        }

        // Rotate the views
        WebViewConfiguration temp = mWebViewConfiguration[oldWix];
        mWebViewConfiguration[oldWix] = mWebViewConfiguration[0];
        mWebViewConfiguration[0] = mWebViewConfiguration[wix];
        mWebViewConfiguration[wix] = temp;

        // Set the scroll target
        if (null != newRequest.getScrollTarget())
        {
            WebViewConfiguration config = mWebViewConfiguration[0];
            if (config.request instanceof ScriptureRequest)
            {
                ScriptureRequest myRequest = (ScriptureRequest) config.request;
                myRequest.setHighlightVerses(((ScriptureRequest) newRequest).getHighlightVerses());
            }

            config.request.setScrollTarget(newRequest.getScrollTarget());
        }

        // Set the title.  This may involve a minor UI glitch.  TODO: Worry about this.
        if (!TextUtils.isEmpty(newRequest.getMediumTitle()))
            mWebViewConfiguration[0].request = newRequest;

        String mediumTitle = mWebViewConfiguration[0].request.getMediumTitle();
        String shortTitle = mWebViewConfiguration[0].request.getShortTitle();
        setTitle(mediumTitle);
        getMainActivity().setDocumentTitle(shortTitle, mediumTitle);

        // Configure the newRequest to only update the adjacent views
        if (wix == WIX_NEXT)
            newRequest.setLoadOnlyNext();
        else
            newRequest.setLoadOnlyPrevious();

        mDocumentLoader = new DocumentLoader(mWebViewConfiguration, this).execute(newRequest);
    }

    /**
     * This method stores the visible position of a WebView. It is expected that
     * this method be called during pause of the fragment, or when transitioning
     * between tablet and phone modes.
     */
    private void saveScrollPosition()
    {
        WebViewConfiguration config = mWebViewConfiguration[0];
        // The position is stored as a ratio in the current request, so it survives reloads and
        // restores.
        if (null != config.request)
            config.request.setScrollTarget(config.scrollOffsetRatio());
    }

    private void saveState(Bundle savedState)
    {
        saveScrollPosition();
        savedState.putParcelable(PARAM_REQUEST_BACK_STACK, mRequestBackStack);
    }

    //*** Overridden Classes ***************************************************

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.DocumentLoaderCallbacks#getDocumentContents(edu.byu.scriptures.model.request.DocumentRequest)
     */
    @Override
    public String getDocumentContents(DocumentRequest request)
    {
        // A failure yields an empty string, which updateProgress treats as "load the URL".
        String contents = "";
        try
        {
            contents = request.getContents(getMainActivity());
        }
        catch (Exception e)
        {
            AnalyticsManager.report("sci_doc_contents", "Activity null or not main");
        }

        return contents;
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.DocumentLoaderCallbacks#getNextDocumentRequest(edu.byu.scriptures.model.request.DocumentRequest)
     */
    @Override
    public DocumentRequest getNextDocumentRequest(DocumentRequest request)
    {
        // A failure yields null, which the loader treats as "no adjacent document".
        DocumentRequest nextRequest = null;
        try
        {
            nextRequest = request.nextDocumentRequest(getMainActivity());
        }
        catch (Exception e)
        {
            AnalyticsManager.report("sci_doc_next", "Activity null or not main");
        }

        return nextRequest;
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.DocumentLoaderCallbacks#getPreviousDocumentRequest(edu.byu.scriptures.model.request.DocumentRequest)
     */
    @Override
    public DocumentRequest getPreviousDocumentRequest(DocumentRequest request)
    {
        DocumentRequest previousRequest = null;
        try
        {
            previousRequest = request.previousDocumentRequest(getMainActivity());
        }
        catch (Exception e)
        {
            AnalyticsManager.report("sci_doc_prev", "Activity null or not main");
        }

        return previousRequest;
    }

    /* (non-Javadoc)
     * @see edu.byu.scriptures.controller.fragment.restartable.DocumentLoaderCallbacks#updateProgress(java.lang.String, WebViewConfiguration)
     */
    @Override
    public void updateProgress(final String contents, final WebViewConfiguration webViewConfiguration)
    {
        try
        {
            final MainActivity mainActivity = getMainActivity();
            webViewConfiguration.webview.setBackgroundColor(ResourceUtil.getThemeColor(mainActivity,
                    R.attr.talkBackground));

            // No generated contents means the request's URL is loaded directly and the titles are
            // blanked.
            if (TextUtils.isEmpty(contents))
            {
                // Try and load from URL
                webViewConfiguration.webview.loadUrl(webViewConfiguration.request.getUrl());
                mainActivity.setTitle("");
                mainActivity.setDocumentTitle("", "");
            }
            else
            {
                // Base URL under which local assets are intercepted
                webViewConfiguration.webview.loadDataWithBaseURL("https://docs.example/",
                        contents, "text/html", PAGE_ENCODING, webViewConfiguration.request.getUrl());

                // Force a repaint shortly after loading
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        webViewConfiguration.webview.invalidate();
                    }
                }, 150L);

                // TODO: This line updates the title each time an adjacent page load is
                // finished. It should be refactored.
                if (webViewConfiguration == mWebViewConfiguration[WIX_CURRENT])
                {
                    String mediumTitle = webViewConfiguration.request.getMediumTitle();
                    mainActivity.setDocumentTitle(webViewConfiguration.request.getShortTitle(), mediumTitle);
                }
            }
        }
        catch (Exception e)
        {
            AnalyticsManager.report("sci_doc_update", "Activity null or not main");
        }
    }

    //*** Inner Classes ********************************************************

    /**
     * This class is used to get the HTML text of the page.
     */
    private class CopyTextHandler
    {
        /**
         * This method is called by Javascript running in the WebView of the
         * DocumentFragment.  It performs the task of copying all of the text in
         * the page to the clipboard.
         * @param pageHtml the HTML of the entire page in WebView
         */
        @JavascriptInterface
        public void copyHtml(String pageHtml)
        {
            ClipboardManager clipboard = (ClipboardManager) getMainActivity().getSystemService(
                    Activity.CLIPBOARD_SERVICE);

            if (null != clipboard)
            {
                // Strip tags
                pageHtml = pageHtml.replaceAll("[<][/a-zA-Z][^>]*[>]", " ");

                // Fix special characters
                pageHtml = pageHtml.replaceAll("[&]nbsp[;]", " ");

                // Get rid of excess whitespace characters
                pageHtml = pageHtml.replaceAll("\\s\\s\\s*", " ");
                ClipData clipData = new ClipData("text", new String[] {
                    "text/plain"
                }, new ClipData.Item(pageHtml));

                clipboard.setPrimaryClip(clipData);

                Toaster.display(getMainActivity(), R.string.copied_text);
            }
        }
    }

    /**
     * This nested class defines the GestureDetector which catches interesting
     * gestures whenever the user touches the screen and performs the associated
     * actions.
     */
    private final class SciGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Test whether the MotionEvent coordinates are within _this_ fragment.
         * @param motionEvent either the onDown main pointer or onMove current move motion event
         * @return true if within the base View's boundaries; false otherwise
         */
        private boolean isWithinViewBounds(MotionEvent motionEvent)
        {
            boolean withinBounds = false;
            View baseView = getView();

            if (null != baseView && null != motionEvent)
            {
                int[] xy = new int[2];
                baseView.getLocationOnScreen(xy);

                // Raw screen coordinates are used because the detector is registered with the
                // activity, not with this view. Edges are inclusive.
                float x = motionEvent.getRawX();
                float y = motionEvent.getRawY();

                withinBounds = (x >= xy[0] && x <= (xy[0] + baseView.getWidth()) &&
                        y >= xy[1] && y <= (xy[1] + baseView.getHeight()));
            }

            return withinBounds;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (isWithinViewBounds(e1) && !mViewFlipper.isFlipping())
            {
                // The scroll bars turned off for a flip come back on the first scroll gesture
                // after the flip ends.
                if (mNeedsScrollbarReEnable)
                    enableScrollBars();

                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Only allow a fling when not flipping
            if (isWithinViewBounds(e1) && !mViewFlipper.isFlipping())
            {
                float absX = Math.abs(velocityX);
                float absY = Math.abs(velocityY);

                // A fling counts only when the horizontal speed beats the vertical and exceeds the
                // configured sensitivity.
                if (Float.compare(absX, absY) > 0 && Float.compare(absX, sFlingSensitivity) > 0)
                {
                    DocumentRequest newRequest;
                    Animation animation = null;

                    // A positive X velocity is a swipe to the right, which moves to the previous
                    // document. With no previous or next document, the page bounces instead.
                    if (velocityX > 0)
                    {
                        newRequest = mWebViewConfiguration[0].request.previousDocumentRequest(getMainActivity());
                        if (null == newRequest)
                            animation = getAnimationBounceRight();
                    }
                    else
                    {
                        newRequest = mWebViewConfiguration[0].request.nextDocumentRequest(getMainActivity());
                        if (null == newRequest)
                            animation = getAnimationBounceLeft();
                    }

                    if (null != newRequest)
                        loadRequest(newRequest, ADD_TO_HISTORY);
                    else
                        mWebViewConfiguration[WIX_CURRENT].webview.startAnimation(animation);

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Reports the load progress of the current WebView and scrolls it to its
     * target once loading completes.
     */
    private final class SciWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView webview, int newProgress)
        {
            super.onProgressChanged(webview, newProgress);

            // Only care about progress events for the current WebView because the
            // others will come around eventually in their own time
            final WebViewConfiguration config = mWebViewConfiguration[0]; // WIX_CURRENT
            if (webview == config.webview)
            {
                // Update the progress on the base View of the WebView
                View baseView = webview.getRootView();
                ProgressBar progressBar = (ProgressBar) baseView.findViewById(R.id.loadProgress);
                if (progressBar != null)
                {
                    if (progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);

                    progressBar.setProgress(newProgress);
                }

                // If we have reached the last of the progress, then scroll to the
                // last known location.  The finish render listener will
                // perform more complicated processing
                if (newProgress >= 100 && null != config.request.getScrollTarget())
                    config.request.scrollToTarget(config.webview);
            }
        }
    }

    public final class SciWebViewClient extends WebViewClient
    {
        //*** Constants **********************************************************

        private static final String EXTENSION_CSS = ".css";
        private static final String EXTENSION_HTML = ".html";
        private static final String EXTENSION_ICON = ".ico";
        private static final String EXTENSION_JAVASCRIPT = ".js";
        private static final String EXTENSION_JPEG = ".jpg";
        private static final String EXTENSION_PNG = ".png";

        private static final String MIME_TYPE_CSS = "text/css";
        private static final String MIME_TYPE_HTML = "text/html";
        private static final String MIME_TYPE_JAVASCRIPT = "application/javascript";
        private static final String MIME_TYPE_JPG = "image/jpg";
        private static final String MIME_TYPE_PNG = "image/png";

        private static final String PATH_IMAGES = "images/";
        private static final String PATH_IMAGES_CACHE = "images/cache/";

        //*** Instance Variables ****************************************************

        private final AssetManager mAssetManager = getResources().getAssets();

        //*** Public Methods ********************************************************

        @SuppressWarnings("deprecation") /* shouldInterceptRequest() */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Everything is prefaced with this protocol domain.
            if (url.startsWith("https://docs.example/"))
            {
                String filename = url.substring(url.lastIndexOf('/') + 1);
                filename = StringUtil.trimStringToCharacter(filename, '?');
                filename = StringUtil.trimStringToCharacter(filename, '#');

                try
                {
                    if (filename.endsWith(EXTENSION_HTML))
                        return new WebResourceResponse(MIME_TYPE_HTML, PAGE_ENCODING, mAssetManager.open(filename));
                    else if (filename.endsWith(EXTENSION_CSS))
                        return new WebResourceResponse(MIME_TYPE_CSS, PAGE_ENCODING, mAssetManager.open(filename));
                    else if (filename.endsWith(EXTENSION_PNG) || filename.endsWith(EXTENSION_ICON))
                        return new WebResourceResponse(MIME_TYPE_PNG, PAGE_ENCODING, mAssetManager.open(filename));
                    else if (filename.endsWith(EXTENSION_JAVASCRIPT))
                        return new WebResourceResponse(MIME_TYPE_JAVASCRIPT, PAGE_ENCODING, mAssetManager.open(filename));
                    else if (filename.endsWith(EXTENSION_JPEG))
                    {
                        // Colons in image names are replaced by dots before the lookup.
                        filename = filename.replace(':', '.');

                        // Try the local device cache
                        try
                        {
                            return new WebResourceResponse(MIME_TYPE_JPG, PAGE_ENCODING,
                                    mAssetManager.open(PATH_IMAGES_CACHE + filename));
                        }
                        catch (IOException ex)
                        {
                            // Ignore
                        }

                        // Try the local device images root folder
                        try
                        {
                            return new WebResourceResponse(MIME_TYPE_JPG, PAGE_ENCODING,
                                    mAssetManager.open(filename));
                        }
                        catch (IOException ex)
                        {
                            // Ignore
                        }

                        // Read it from the application package local asset
                        return new WebResourceResponse(MIME_TYPE_JPG, PAGE_ENCODING,
                                mAssetManager.open(PATH_IMAGES + filename));
                    }
                }
                catch (Throwable t)
                {
                    // Returning null on any failure lets the WebView fetch the URL itself. Unknown
                    // extensions reach the same null below.
                    return null;
                }
            }

            // Let the WebView handle requests on the web
            return null;
        }

        @SuppressWarnings("deprecation") /* shouldOverrideUrlLoading() */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(request.getUrl().toString());
        }

        //*** Private Methods ********************************************************

        private boolean handleUrl(String url)
        {
            if (url.startsWith("https://docs.example/sync/"))
            {
                url = url.replaceAll("%20", " ");

                String[] parts = url.split("/");
                int lastBook = 0;
                int lastChapter = 0;
                int lastCitationId = 0;

                // A sync URL with no segment after "sync/" is not handled here and falls through
                // to the WebView.
                if (parts.length >= 5)
                {
                    if (parts[4].equalsIgnoreCase("id"))
                    {
                        if (parts.length >= 6)
                        {
                            lastCitationId = Integer.parseInt(parts[5]);

                            MainActivity mainActivity = getMainActivity();
                            Toaster.display(mainActivity, R.string.synchronizing_index);
                            mainActivity.navigateToIndexSyncCitationId(lastCitationId);
                        }
                    }
                    else
                    {
                        lastBook = Integer.parseInt(parts[4]);
                        // A missing or empty chapter leaves the chapter at 0.
                        if (parts.length >= 6 && !TextUtils.isEmpty(parts[5]))
                            lastChapter = Integer.parseInt(parts[5]);

                        MainActivity mainActivity = getMainActivity();
                        Toaster.display(mainActivity, R.string.synchronizing_index);
                        mainActivity.navigateToIndexSyncBookChapter(lastBook, lastChapter);
                    }

                    AnalyticsManager.reportLink(url, "o", "sync_index");

                    return true;
                }
            }
            else if (url.contains("getscrip.php"))
            {
                // The first "ID=" followed by digits in the URL picks the citation. Other getscrip
                // URLs fall back to query-parameter parsing.
                Pattern pattern = Pattern.compile(".*ID=(\\d+).*$");
                Matcher matcher = pattern.matcher(url);
                if (matcher.matches())
                {
                    int citationId = Integer.parseInt(matcher.group(1));
                    CitationRecord citationRecord = CoreDatabase.readCitationForId(
                            citationId, getMainActivity());

                    ScriptureRequest request =
                            new ScriptureRequest(citationRecord.bookId, citationRecord.chapter,
                                    citationRecord.isJst());
                    if (!TextUtils.isEmpty(citationRecord.verses))
                        request.setHighlightVerses(citationRecord.verses);

                    MainActivity mainActivity = getMainActivity();
                    // When the activity takes the request elsewhere, it is not loaded in this
                    // fragment.
                    if (mainActivity.navigateToScriptureContentGospelLibrary(request))
                        return true;

                    loadRequest(request, ADD_TO_HISTORY);

                    return true;
                }
                else
                {
                    // A getscrip URL without a '?' is not handled and is passed on to the WebView.
                    String[] urlVariables = url.split("\\?");
                    if (urlVariables.length > 1)
                    {
                        String searchVariables = urlVariables[1];

                        // Get rid of the hash fragment (has to go after the variables)
                        int hashPosition = searchVariables.indexOf('#');
                        if (hashPosition >= 0)
                            searchVariables = searchVariables.substring(0, hashPosition);

                        String[] searchPairs = searchVariables.split("&");
                        HashMap<String, String> params = new HashMap<String, String>();
                        for (String searchPair : searchPairs)
                        {
                            // Pairs without a value after '=' are dropped. For a repeated key, the
                            // last value wins.
                            String[] pair = searchPair.split("=");
                            if (pair.length > 1)
                                params.put(pair[0], pair[1]);
                        }
                        ScriptureRequest scriptureRequest = new ScriptureRequest(params);
                        MainActivity mainActivity = getMainActivity();
                        if (mainActivity.navigateToScriptureContentGospelLibrary(scriptureRequest))
                            return true;
                        else
                            loadRequest(scriptureRequest, ADD_TO_HISTORY);
                        return true;
                    }
                }
            }
            else if (url.contains("Malachi4.jpg"))
            {
                DocumentRequest request = new DocumentRequest(url);
                loadRequest(request, ADD_TO_HISTORY);

                return true;
            }
            else if (url.contains(".pdf") || url.contains("archive.example"))
            {
                // But handle if this is already google drive URL
                if (url.contains("drive.google.com"))
                {
                    return false;
                }

                AnalyticsManager.reportLink(url, "e", "web_link");
                // The target URL is appended as is, without encoding.
                DocumentRequest request = new DocumentRequest("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url);
                loadRequest(request, ADD_TO_HISTORY);

                return true;
            }
            else if (url.contains("deseretbook"))
            {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return true;
            }

            // False => WebView will continue loading URL
            return false;
        }
    }

    /**
     * The DocumentLoader is a private static helper class that handles the loading of documents
     * in the background in a separate thread
     */
    private static class DocumentLoader
    {
        /**
         * One executor thread is shared by every loader, so loads run one at a time in submit
         * order. A new loader's work waits until any earlier one returns or sees its cancel flag.
         */
        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
        private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

        private final DocumentLoaderCallbacks mCallbacks;
        private volatile boolean mCancelled;
        private volatile Future<?> mFuture;
        private final WebViewConfiguration[] mWebViewConfiguration;

        /**
         * Construct a DocumentLoader passing in an array of WebConfiguration objects
         * and the callbacks to use to generate the documents
         * @param webViewConfiguration the array of WebConfiguration objects to use
         * @param callbacks the callbacks to actually generate the documents
         */
        DocumentLoader(WebViewConfiguration[] webViewConfiguration, DocumentLoaderCallbacks callbacks)
        {
            mWebViewConfiguration = webViewConfiguration;
            mCallbacks = callbacks;
        }

        /**
         * Execute runs the document loading as specified by the request in a separate thread
         * @param request the request to be processed potentially containing adjacent requests
         * @return this DocumentLoader
         */
        DocumentLoader execute(DocumentRequest request)
        {
            // Order matters: the main page loads first, then next, then previous. Each stage
            // re-checks the cancel flag so a cancelled loader stops between documents.
            mFuture = EXECUTOR.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mCancelled)
                    {
                        // Main processing with the biggest priority
                        if (request.isLoadAll())
                            loadMainRequest(request);

                        // If they allow it, try and process the next
                        if (!mCancelled)
                        {
                            // Next is skipped only for a previous-only request, and previous is
                            // skipped only for a next-only request. A load-all request does all
                            // three.
                            if (!request.isLoadPrevious())
                                loadOtherRequest(mCallbacks.getNextDocumentRequest(request), WIX_NEXT);

                            // If they allow it, try and process the previous
                            if (!mCancelled)
                            {
                                if (!request.isLoadNext())
                                    loadOtherRequest(mCallbacks.getPreviousDocumentRequest(request), WIX_PREVIOUS);

                                // The load flags are cleared only when no cancel occurred, so a
                                // cancelled request keeps its only-next or only-previous mode.
                                request.clearLoadFlag();
                            }
                        }
                    }
                }
            });

            return this;
        }

        /**
         * Cancel cancels any pending document loads and interrupts the loading thread
         * @param mayInterruptSafely true if can safely interrupt the thread; false otherwise
         */
        void cancel(boolean mayInterruptSafely)
        {
            mCancelled = true;

            if (null != mFuture)
                mFuture.cancel(mayInterruptSafely);
        }

        /**
         * Returns true if the document loader has managed to load all of its documents; false
         * if any are still pending
         * @return true if the document loader has managed to load all of its documents; false
         * if any are still pending
         */
        boolean isFinished()
        {
            // A loader that never submitted counts as finished, so it never blocks new requests.
            return mFuture == null || mFuture.isDone();
        }

        //*** Local Methods ********************************************************

        /**
         * Load the request on the current view with the highest priority
         * @param request the request to be loaded
         */
        private void loadMainRequest(DocumentRequest request)
        {
            WebViewConfiguration config = mWebViewConfiguration[WIX_CURRENT];

            // Slightly raised priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            // The configuration and the view are assigned before the contents are generated, so
            // callbacks and render listeners see the new request.
            config.request = request;
            config.webview.setRequest(request);
            postProgress(mCallbacks.getDocumentContents(request), config);
        }

        /**
         * Load the request on the adjacent view with the loading at a low priority
         * @param request the request to be loaded
         * @param wix the WIX_* for the adjacent view to be loaded
         */
        private void loadOtherRequest(DocumentRequest request, int wix)
        {
            if (null != request)
            {
                WebViewConfiguration config = mWebViewConfiguration[wix];

                // An adjacent view that already shows this request is not regenerated.
                if (!config.requestMatches(request))
                {
                    // Slightly lowered priority
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
                    config.request = request;
                    config.webview.setRequest(request);
                    postProgress(mCallbacks.getDocumentContents(request), config);
                }
            }
        }

        /**
         * Post the progress of the generation back to the currently set callback
         * @param contents the document contents to be posted if not cancelled
         * @param webViewConfiguration the webViewConfiguration to push the updates to if not cancelled
         */
        private void postProgress(final String contents,
                final WebViewConfiguration webViewConfiguration)
        {
            // The cancel flag is checked here and again on the main thread, because cancel may be
            // called after the post but before the runnable runs.
            if (mCancelled)
                return;

            MAIN_HANDLER.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mCancelled)
                        mCallbacks.updateProgress(contents, webViewConfiguration);
                }
            });
        }
    }
}
