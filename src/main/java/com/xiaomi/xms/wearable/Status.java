/*
 * Immutable code-and-message pair that crosses process boundaries as a Parcelable. Shared
 * constants cover codes 0 to 3. The creator rebuilds an instance by reading the int and then the
 * string, in the order writeToParcel wrote them.
 */
package com.xiaomi.xms.wearable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a wearable call: a code, 0 for success, and a message. It travels in the callbacks'
 * parcels, so both sides must keep the field order.
 */
public final class Status implements Parcelable {
    /**
     * Shared constants. Both fields are final, so these instances can be handed to any caller
     * without copying.
     */
    public static final Status RESULT_SUCCESS = new Status(0, "success");
    public static final Status RESULT_INTERRUPTED = new Status(1, "interrupted");
    public static final Status RESULT_DISCONNECTED = new Status(2, "disconnected");
    public static final Status RESULT_SIGNATURE_VERIFY_FAILED = new Status(3, "signature verify failed");

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel parcel) {
            // Reads the int before the string, matching writeToParcel. Swapping the order on
            // either side would misread every parcel.
            return new Status(parcel.readInt(), parcel.readString());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    public final int statusCode;
    public final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success, so any unknown positive or negative code is treated as a
        // failure.
        return statusCode == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(statusCode);
        parcel.writeString(statusMessage);
    }

    @Override
    public String toString() {
        return "Status(" + statusCode + ", " + statusMessage + ")";
    }
}
