/*
 * Turns elapsed download time and progress on a 0–10000 scale into a localized "time remaining"
 * string. It works out total time by straight-line extrapolation and formats the rest in days,
 * hours, minutes and seconds, or seconds alone. Results are cached in instance fields and
 * recomputed at most once per second, so one instance should track a single ongoing task.
 */
package edu.byu.scriptures.util;

import android.content.Context;

import edu.byu.scriptures.R;

public class TimeEstimator {

    private static final long MS_PER_SECOND = 1000;
    private static final long MS_PER_MINUTE = MS_PER_SECOND * 60;
    private static final long MS_PER_HOUR = MS_PER_MINUTE * 60;
    private static final long MS_PER_DAY = MS_PER_HOUR * 24;
    /**
     * Full-scale progress value; progress is taken as a fraction of this number.
     */
    private static final int MAX_PROGRESS = 10000;

    // Wait until this much time has passed before showing an estimate.
    private static final int MIN_ELAPSED_SECONDS = 5;

    // Wait until at least this much progress is made before showing an estimate.
    private static final int MIN_ELAPSED_PROGRESS = 750;

    private String mTimeRemaining;
    private long mLastProgressTime;

    public String estimateTimeRemaining(final Context context, final long elapsedTimeInMs, final int progress) {
        // calculate time remaining
        final long time = System.currentTimeMillis();
        // Calls made within a second of the last computation get the cached string back. The first
        // call always computes, because mLastProgressTime starts at 0.
        if (mLastProgressTime > 0 && time - mLastProgressTime < MS_PER_SECOND) {
            return mTimeRemaining;
        }

        mLastProgressTime = time;
        // Cleared before the threshold check, so an empty string is returned until more than 5 s
        // have passed and progress exceeds 750.
        mTimeRemaining = "";
        if (elapsedTimeInMs > MIN_ELAPSED_SECONDS * MS_PER_SECOND && progress > MIN_ELAPSED_PROGRESS) {
            // Example: 20000 ms elapsed at progress 2000 gives 20000*10000/2000 = 100000 ms
            // projected in total, so 80000 ms remain, which shows as 1 minute 20 seconds.
            long remainingTime = Math.max(0, (elapsedTimeInMs * MAX_PROGRESS / progress) - elapsedTimeInMs);
            // days
            if (remainingTime > MS_PER_DAY) {
                // Ceiling division, so 25 hours remaining shows as 2 days. The minutes branch
                // truncates instead.
                long days = (remainingTime + (MS_PER_DAY - 1)) / MS_PER_DAY;
                mTimeRemaining = days + context.getString(R.string.download_activity_time_remaining_days);
            // hours
            } else if (remainingTime > MS_PER_HOUR) {
                long hours = (remainingTime + (MS_PER_HOUR - 1)) / MS_PER_HOUR;
                mTimeRemaining = hours + context.getString(R.string.download_activity_time_remaining_hours);
            // minutes & seconds
            } else if (remainingTime > MS_PER_MINUTE) {
                long minutes = (remainingTime) / MS_PER_MINUTE;
                long seconds = ((remainingTime % MS_PER_MINUTE)) / MS_PER_SECOND;
                if (seconds > 0) {
                    mTimeRemaining = minutes + context.getString(R.string.download_activity_time_remaining_minsecmin) + " " + seconds + context.getString(R.string.download_activity_time_remaining_seconds);
                } else {
                    mTimeRemaining = minutes + context.getString(R.string.download_activity_time_remaining_minutes);
                }
            // seconds
            } else {
                long seconds = (remainingTime + (MS_PER_SECOND - 1)) / MS_PER_SECOND;
                mTimeRemaining = seconds + context.getString(R.string.download_activity_time_remaining_seconds);
            }
        }
        return mTimeRemaining;
    }
}
