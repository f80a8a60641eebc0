/*
 * Base for fragments that hosts can restart by title. It gives typed access to the hosting
 * MainActivity and its SciApplication, failing fast if either is the wrong type. It also holds a
 * title and default no-parent navigation for subclasses to override.
 */
package edu.byu.scriptures.controller.fragment.restartable;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;

public abstract class RestartableFragment extends Fragment {
    private String mTitle;

    /**
     * Throws when the fragment is detached too, since getActivity() then returns null and fails
     * the instanceof test.
     */
    public MainActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            throw new RuntimeException("Invalid activity for fragment");
        }

        return ((MainActivity) activity);
    }

    protected SciApplication getSciApplication() {
        Application application = getMainActivity().getApplication();
        if (!(application instanceof SciApplication)) {
            throw new RuntimeException("Invalid application");
        }

        return (SciApplication) application;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Subclasses that return true here also override navigateToParent to say where "up" goes.
     */
    public boolean hasParent() {
        return false;
    }

    public void navigateToParent() {}

    public void setTitle(String title) {
        mTitle = title;
    }
}
