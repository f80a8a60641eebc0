/*
 * Runs searches on a dedicated background thread and serves their results to the UI. performSearch
 * posts a task to that thread which clears the previous search, sets the searching flag, asks
 * QueryProcessor for TopDocs, collects results for up to the first 20 hits, clears the flag and
 * notifies the listener. mHits and mSearching are volatile so UI-thread reads see the search
 * thread's writes. getResultAtIndex builds SearchResults on demand and caches them by hit index.
 * getHeaderText turns the current state, query and options into a status line.
 */
package edu.byu.scriptures.search;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.model.search.SearchResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.search.TopDocs;

public class SearchHelper {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static SearchHelper sInstance;
    
    /**
     * Keyed by the decimal string of the hit index, so result 5 is stored under "5".
     */
    private final Map<String, SearchResult> mCachedResults;
    private final Handler mSearchHandler;
    private final HandlerThread mSearchThread;
    private final QueryProcessor mQueryProcessor;
    private final SearchModel mSearchModel;

    private volatile boolean mSearching;
    private volatile TopDocs mHits;

    private SearchHelper(MainActivity activity, SearchModel searchModel) {
        mCachedResults = new ConcurrentHashMap<String, SearchResult>();
        mHits = null;
        mSearching = false;
        mQueryProcessor = new QueryProcessor(activity);
        mSearchModel = searchModel;

        // Tasks posted to mSearchHandler run one at a time on this thread's Looper, so two
        // searches never run at once.
        mSearchThread = new HandlerThread("SciSearchThread");
        mSearchThread.start();
        mSearchHandler = new Handler(mSearchThread.getLooper());
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance; after that, the
     * activity argument is not used.
     */
    public static synchronized SearchHelper getInstance(MainActivity mainActivity) {
        if (sInstance == null) {
            sInstance = new SearchHelper(mainActivity, SearchModel.getInstance());
        }
        return sInstance;
    }
    
    public String getHeaderText(Context context) {
        if (mSearching) {
            return context.getString(R.string.search_searching);
        }

        // With 3 hits the text becomes the count, a space, the n-results string, a space, suffix1,
        // the query, suffix2 and the options description.
        String result = " " + context.getString(R.string.search_suffix1);
        result += mSearchModel.getQueryString();
        result += context.getString(R.string.search_suffix2);
        result += mSearchModel.optionsDescription(context);

        // A local copy makes the null check and the totalHits read use the same object, even if
        // the search thread replaces mHits in between.
        TopDocs hits = mHits;
        if (hits == null)
            result = context.getString(R.string.search_0_results) + result;

        else if (hits.totalHits == 1)
            result = context.getString(R.string.search_1_result) + result;

        else
            result = hits.totalHits + " " + context.getString(R.string.search_n_results) + result;

        return result;
    }
    
    public TopDocs getHits() {
    	return mHits;
    }

    /**
     * Precondition: a search has produced hits and i is within scoreDocs; otherwise the lookup
     * throws.
     */
    public SearchResult getResultAtIndex(MainActivity mainActivity, int i) {
        String key = "" + i;
        SearchResult result = mCachedResults.get(key);
        if (result == null) {
            TopDocs hits = mHits;
            result = mQueryProcessor.collectResultForDoc(mainActivity, hits.scoreDocs[i]);
            // clearSearch takes the same lock when it nulls mHits. If the hits were replaced while
            // the result was being built, the result is returned but not cached, so a stale entry
            // cannot enter the cache of a newer search.
            synchronized (mCachedResults) {
                if (hits == mHits) {
                    mCachedResults.put(key, result);
                }
            }
        }

        return result;
    }
    
    public SearchModel getSearchModel() {
        return mSearchModel;
    }

    public boolean isSearching() {
        return mSearching;
    }

    public void setHits(TopDocs hits) {
        mHits = hits;
    }

    public void clearSearch(QueryCompletionListener listener) {
        // Read before clearing so the listener learns how many results went away.
        int oldCount = mHits == null ? 0 : mHits.totalHits;

        mSearching = false;
        synchronized (mCachedResults) {
            mHits = null;
            mCachedResults.clear();
        }
        listener.queryCleared(oldCount);
    }

    public void performSearch(final MainActivity mainActivity, final QueryCompletionListener listener) {
        // A null or empty query posts nothing and produces no listener callbacks.
        if (!TextUtils.isEmpty(mSearchModel.getQueryString())) {
            mSearchHandler.post(new Runnable () {
                public void run() {
                    // Called on the search thread, so queryCleared also arrives on that thread
                    // here.
                    clearSearch(listener);
                    mSearching = true;
                    listener.queryStarted();
                    mHits = mQueryProcessor.lookupQuery(mainActivity, mSearchModel);
                    if (mHits != null) {
                        for (int i = 0; i < 20 && i < mHits.totalHits; i++) {
                            mQueryProcessor.collectResultForDoc(mainActivity, mHits.scoreDocs[i]);
                        }
                    }
                    // Cleared before queryUpdated so that a getHeaderText call from the callback
                    // shows the count, not the searching text.
                    mSearching = false;
                    listener.queryUpdated();
                }
            });
        }
    }

    /**
     * When performSearch drives these callbacks they run on the search thread, not the UI thread.
     */
    public interface QueryCompletionListener {
        void queryCleared(int oldCount);
        void queryStarted();
        void queryUpdated();
    }
}
