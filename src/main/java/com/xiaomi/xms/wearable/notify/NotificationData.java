/*
 * Mutable Parcelable holding a notification's title and message, filled through setters and sent
 * by ApiCallTask to NotifyApi. The creator rebuilds it by reading the title and then the message,
 * the same order writeToParcel writes.
 */
package com.xiaomi.xms.wearable.notify;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification for a wearable: its title and message.
 */
public final class NotificationData implements Parcelable {
    public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel parcel) {
            NotificationData data = new NotificationData();
            data.setTitle(parcel.readString());
            data.setMessage(parcel.readString());
            return data;
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    /**
     * Both fields start null and stay null unless set; Parcel.writeString and readString carry
     * null through.
     */
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(message);
    }
}
