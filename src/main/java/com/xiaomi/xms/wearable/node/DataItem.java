/*
 * Parcelable wrapper for a single int type code, passed to NodeApi.query to choose which value the
 * service reports. The parcel carries only that int, which the creator reads back.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A kind of data a wearable reports, named by type: 1 connection, 2 charging, 3 sleep, 4 wearing,
 * 5 battery.
 */
public final class DataItem implements Parcelable {
    public static final Parcelable.Creator<DataItem> CREATOR = new Parcelable.Creator<DataItem>() {
        @Override
        public DataItem createFromParcel(Parcel parcel) {
            return new DataItem(parcel.readInt());
        }

        @Override
        public DataItem[] newArray(int size) {
            return new DataItem[size];
        }
    };

    /**
     * No setter exists, so an item's type cannot change after construction.
     */
    private final int type;

    public DataItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type);
    }
}
