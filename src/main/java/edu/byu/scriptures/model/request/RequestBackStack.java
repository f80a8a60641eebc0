/*
 * Keeps a browsing history of document requests with a cursor index, so back and forward only move
 * the cursor and leave the entries in place. Adding appends at the end, moves the cursor there and
 * drops the oldest entries beyond 100, while trimPastCurrentPosition discards the entries ahead of
 * the cursor. The list and cursor are parceled together, each entry through the DocumentRequest
 * CREATOR so subclasses come back as their own types.
 */
package edu.byu.scriptures.model.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Maintains a stack of requests for backtracking.
 *
 * @see DocumentRequest
 */
public class RequestBackStack implements Parcelable {

    private final ArrayList<DocumentRequest> mBackStack;
    private int mCurrentBackPosition;

    /**
     * A null request is replaced by the help page request, so the stack starts with one entry and
     * getCurrent has something to return.
     */
    public RequestBackStack(DocumentRequest request) {
        mBackStack = new ArrayList<>();
        mCurrentBackPosition = 0;
        mBackStack.add(request == null ?
                new DocumentRequest(DocumentRequest.URL_HELP) : request);
    }

    /**
     * Reads the cursor then the list, matching the order writeToParcel writes them.
     */
    private RequestBackStack(Parcel source) {
        mCurrentBackPosition = source.readInt();
        mBackStack = source.createTypedArrayList(DocumentRequest.CREATOR);
    }

    /**
     * Appends after the last entry, not after the cursor, and leaves any forward entries in place.
     */
    public void add(DocumentRequest request) {
        mBackStack.add(request);
        mCurrentBackPosition = mBackStack.size() - 1;
        trimToMaxSize();
    }

    /**
     * With 5 entries and the cursor at 2, this removes indices 4 and 3, leaving 3 entries with the
     * cursor on the last.
     */
    public void trimPastCurrentPosition() {
        // Remove the forward history
        while (mBackStack.size() > mCurrentBackPosition + 1) {
            mBackStack.remove(mBackStack.size() - 1);
        }
    }

    public boolean canGoBack() {
        return mCurrentBackPosition > 0;
    }

    public boolean canGoForward() {
        return mCurrentBackPosition + 1 < mBackStack.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DocumentRequest get(int location) {
        return mBackStack.get(location);
    }

    public DocumentRequest getCurrent() {
        return mBackStack.get(mCurrentBackPosition);
    }

    public DocumentRequest goBack() {
        if(!canGoBack()) {
            return null;
        }
        // Pre-decrement moves the cursor before reading, so the entry returned is the one now
        // current.
        return mBackStack.get(--mCurrentBackPosition);
    }

    public DocumentRequest goForward() {
        if (!canGoForward()) {
            return null;
        }
        return mBackStack.get(++mCurrentBackPosition);
    }

    public void pop() {
        if (mBackStack.size() > 0) {
            mBackStack.remove(mBackStack.size() - 1);
        }
    }

    public int size() {
        return mBackStack.size();
    }

    /**
     * With 101 entries, index 0 is removed and the cursor lands on index 99; the cursor always
     * ends on the last entry.
     */
    private void trimToMaxSize() {
        while(mBackStack.size() > 100) {
            mBackStack.remove(0);
        }
        mCurrentBackPosition = mBackStack.size() - 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCurrentBackPosition);
        dest.writeTypedList(mBackStack);
    }

    public static final Parcelable.Creator<RequestBackStack> CREATOR = new Parcelable.Creator<RequestBackStack>() {

        @Override
        public RequestBackStack createFromParcel(Parcel source) {
            return new RequestBackStack(source);
        }

        @Override
        public RequestBackStack[] newArray(int size) {
            return new RequestBackStack[size];
        }
    };
}
