/*
 * Parcelable value for a wearable, returned in NodeApi.getConnectedNodes' list. Its id is what the
 * other calls take as nodeId.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A connected wearable: the id that calls address it by, and its name.
 */
public final class Node implements Parcelable {
    public static final Parcelable.Creator<Node> CREATOR = new Parcelable.Creator<Node>() {
        @Override
        public Node createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the first string read becomes id and the
            // second becomes name, matching writeToParcel.
            return new Node(parcel.readString(), parcel.readString());
        }

        @Override
        public Node[] newArray(int size) {
            return new Node[size];
        }
    };

    public final String id;
    public final String name;

    public Node(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(name);
    }
}
