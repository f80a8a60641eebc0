/*
 * Keeps listeners in the order they were added and, when a subclass calls notifyUpdate, calls
 * update on each in that order; duplicates are kept and notified once per copy.
 */
package edu.byu.scriptures.model;

import edu.byu.scriptures.search.ModelUpdateListener;

import java.util.ArrayList;

public class NotifyingModel {

    private final ArrayList<ModelUpdateListener> mListeners = new ArrayList<>();

    public void addModelUpdateListener(ModelUpdateListener listener) {
        mListeners.add(listener);
    }

    /**
     * Gives the earliest-added listener, or null when none is registered.
     */
    public ModelUpdateListener getListener() {
        ModelUpdateListener listener = null;
        if (mListeners.size() > 0) {
            listener = mListeners.get(0);
        }
        return listener;
    }

    public void removeListener(ModelUpdateListener listener) {
        mListeners.remove(listener);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    protected void notifyUpdate() {
        for (ModelUpdateListener listener: mListeners) {
            listener.update();
        }
    }
}
