/*
 * Carries an attempt count and an error delay across Android process boundaries as a Parcelable.
 * Both values are set at construction and exposed only through getters.
 */
package net.gotev.uploadservice;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeoutErrorInfo implements Parcelable {

    private int attempts;
    private long errorDelay;

    public TimeoutErrorInfo(int attempts, long errorDelay) {
        this.attempts = attempts;
        this.errorDelay = errorDelay;
    }
    /**
     * Reads fields in the same order writeToParcel writes them, int then long; changing the order
     * on only one side would corrupt both values.
     */
    protected TimeoutErrorInfo(Parcel in) {
        attempts = in.readInt();
        errorDelay = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(attempts);
        dest.writeLong(errorDelay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android reads this static field to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TimeoutErrorInfo> CREATOR = new Parcelable.Creator<TimeoutErrorInfo>() {
        @Override
        public TimeoutErrorInfo createFromParcel(Parcel in) {
            return new TimeoutErrorInfo(in);
        }

        @Override
        public TimeoutErrorInfo[] newArray(int size) {
            return new TimeoutErrorInfo[size];
        }
    };

    public int getAttempts() {
        return attempts;
    }

    public long getErrorDelay() {
        return errorDelay;
    }

}
