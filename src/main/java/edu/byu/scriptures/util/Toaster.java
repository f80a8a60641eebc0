/*
 * Shows a long Snackbar with the given string resource, anchored to the activity's view with id
 * coordinator.
 */
package edu.byu.scriptures.util;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

import edu.byu.scriptures.R;

public class Toaster {

    public static void display(final Activity activity, final int resourceId) {
        Snackbar.make(activity.findViewById(R.id.coordinator), resourceId, Snackbar.LENGTH_LONG)
            .show();
    }

}
