/*
 * Base class for rows in the search options list. Each subclass pairs inflateLayout, which creates
 * its row view, with configure, which binds that view. getType returns an ordinal the adapter can
 * use as a view type. The base keeps the adapter, through which rows reach MainActivity, and
 * optional title and subtitle string resource ids that default to 0.
 */
package edu.byu.scriptures.search;

import android.view.View;
import android.view.ViewGroup;

import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;

public abstract class SearchOptionItem {
    public enum Type {
        Controls,
        Header,
        Speaker,
        Switch,
        SubtitleSwitch,
        Action,
        YearRange;

        /**
         * The count comes from the last constant's ordinal, so a new constant must go before
         * YearRange or the count will miss it.
         */
        public static int getCount() {
            return YearRange.ordinal() + 1;
        }
    }

    private final SearchOptionsListAdapter mAdapter;
    private final int mTitleId;
    private final int mSubtitleId;

    SearchOptionItem(SearchOptionsListAdapter adapter) {
        this(adapter, 0, 0);
    }

    SearchOptionItem(SearchOptionsListAdapter adapter, int titleId) {
        this(adapter, titleId, 0);
    }

    SearchOptionItem(SearchOptionsListAdapter adapter, int titleId, int subtitleId) {
        mAdapter = adapter;
        mTitleId = titleId;
        mSubtitleId = subtitleId;
    }

    public abstract void configure(View layout);
    public abstract int getType();
    public abstract View inflateLayout(MainActivity mainActivity, ViewGroup parent);

    public SearchOptionsListAdapter getAdapter() {
        return mAdapter;
    }

    public MainActivity getMainActivity() {
        return getAdapter().getMainActivity();
    }

    int getSubtitleId() {
        return mSubtitleId;
    }

    int getTitleId() {
        return mTitleId;
    }
}
