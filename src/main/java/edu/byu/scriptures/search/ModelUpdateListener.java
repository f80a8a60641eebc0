/*
 * Callback interface with one no-argument method for update notifications.
 */
package edu.byu.scriptures.search;

public interface ModelUpdateListener {
    void update();
}
