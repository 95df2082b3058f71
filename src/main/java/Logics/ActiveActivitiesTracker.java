/*
 * Counts started minus stopped activities in static state. When that count is zero,
 * resetSingletonIfAppStopped clears the secure postbox singleton and flags the reset. The flag
 * stays set until the next activity starts.
 */
package Logics;

import Objects.SecurePostboxSingleton;

public class ActiveActivitiesTracker {
    private static int mActiveActivities = 0;
    private static boolean mJustResetted = false;

    public static void activityStarted() {
        mActiveActivities++;
        mJustResetted = false;
    }

    public static void activityStopped() {
        mActiveActivities--;
    }

    /**
     * Only resets when no activity is started, so a check made between one activity stopping and
     * the next starting does nothing.
     */
    public static void resetSingletonIfAppStopped() {
        if (mActiveActivities == 0){
            SecurePostboxSingleton.instance().clearSingleton();
            mJustResetted = true;
        }
    }

    public static boolean getJustResetted() {
        return mJustResetted;
    }
}
