package edu.byu.scriptures.controller.fragment;

import android.support.v4.app.Fragment;

import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Preferences;

/**
 * The RestartableFragment superclass encapsulates common data and functionality. Fragments
 * deriving from it use it to access the preferences and the main activity.
 */

public abstract class RestartableFragment extends Fragment {
    private String mTitle;

    public String getTitle() { return mTitle; }

    void setTitle(String newTitle) { mTitle = newTitle; }

    /**
     * @return true if the Fragment should have the Up button enabled
     */
    public boolean hasParent() {
        return false;
    }

    /**
     * Not all fragments will need to implement the parent navigation. For those that do, this
     * implementation should be overridden.
     */
    public void navigateToParent() {
    }

    public Preferences getPreferences() {
        // This returns null when the application is not a SciApplication, and it throws if the
        // fragment is detached.
        return (getActivity().getApplication() instanceof SciApplication)
                ? ((SciApplication) getActivity().getApplication()).getPreferences() : null;
    }

    /**
     * The cast fails unless the host activity is a MainActivity.
     */
    public MainActivity getMainActivity() { return (MainActivity) getActivity(); }
}
