/*
 * List fragment that reloads its scroll position only after its cursor data arrives. onViewCreated
 * keeps the saved state, the first onLoadFinished applies it, and onSaveInstanceState writes the
 * current position for the next restart.
 */
package edu.byu.scriptures.controller.fragment.restartable;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public abstract class RestartableListLoaderFragment
        extends RestartableListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Non-null only between a restart and the first finished load.
     */
    private Bundle mScrollOnLoad;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            mScrollOnLoad = savedInstanceState;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mScrollOnLoad != null) {
            restorePositionFromArguments(mScrollOnLoad);
            // Cleared so later reloads of the same loader don't jump back to the old position.
            mScrollOnLoad = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePositionArguments(outState);
    }
}
