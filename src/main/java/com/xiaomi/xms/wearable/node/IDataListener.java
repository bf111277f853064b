/*
 * Delivers a change notice carrying a node id, a data item and a bundle from one process to
 * another over Binder. Stub.asInterface returns a same-process listener directly or wraps a remote
 * binder in a Proxy. The Proxy writes the token and the three arguments and transacts
 * synchronously, and Stub.onTransact verifies the token, reads the arguments in the same order and
 * calls onDataChanged. Unlike the other callbacks in this package, its Proxy declares
 * RemoteException rather than rethrowing it unchecked.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDataListener extends IInterface {
    /**
     * This is the interface token, and it must match on both ends, because enforceInterface in
     * onTransact rejects a parcel that carries any other token.
     */
    public static final java.lang.String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IDataListener";

    void onDataChanged(String nodeId, com.xiaomi.xms.wearable.node.DataItem peerDataItem, Bundle peerBundle) throws RemoteException;


    /**
     * Ignores every notice, and its null asBinder means it cannot be passed to another process.
     */
    public static class Default implements IDataListener {

        @Override
        public void onDataChanged(String nodeId, com.xiaomi.xms.wearable.node.DataItem peerDataItem, Bundle peerBundle) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IDataListener {

        /**
         * This is the only code onTransact handles itself, and any other value falls through to
         * Binder's own handling.
         */
        static final int TRANSACTION_onDataChanged = 1;

        public static IDataListener asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            // A non-null result here is the Stub instance attached in this process, so calls skip
            // parceling entirely.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof IDataListener))) {
                return ((IDataListener) iInterface);
            }
            return new IDataListener.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check runs only for user call codes, since system transactions arrive
            // without one.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case Stub.TRANSACTION_onDataChanged: {
                    // The string comes first with no marker, because Parcel's writeString and
                    // readString carry null themselves. The item and the bundle follow, each
                    // behind a 0/1 marker.
                    String nodeId = data.readString();
                    com.xiaomi.xms.wearable.node.DataItem peerDataItem = (com.xiaomi.xms.wearable.node.DataItem) _Parcel.readTypedValue(data, com.xiaomi.xms.wearable.node.DataItem.CREATOR);
                    Bundle peerBundle = (Bundle) _Parcel.readTypedValue(data, Bundle.CREATOR);
                    this.onDataChanged(nodeId, peerDataItem, peerBundle);
                    reply.writeNoException();
                    break;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static class Proxy implements IDataListener {

            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDataChanged(String nodeId, com.xiaomi.xms.wearable.node.DataItem peerDataItem, Bundle peerBundle) throws RemoteException {
                // The parcels are obtained before the try, so finally recycles them whether
                // transact succeeds or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(nodeId);
                    _Parcel.writeTypedValue(data, peerDataItem);
                    _Parcel.writeTypedValue(data, peerBundle);
                    // Flags 0 makes the call synchronous, so it waits for the listener's
                    // onTransact to return.
                    mRemote.transact(Stub.TRANSACTION_onDataChanged, data, reply, 0);
                    // Raises here any exception the listener side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    static class _Parcel {
        public static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }
        public static void writeTypedValue(Parcel parcel, Parcelable value) {
            writeTypedObject(parcel, value, 0);
        }

        /**
         * The marker int decides the result: 0 gives null and anything else lets the creator read
         * the object.
         */
        private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
            if ((0 != in.readInt())) {
                return c.createFromParcel(in);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 followed by the object's own fields, or only 0 for null, and passes no write
         * flags on to writeToParcel.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }
    }
}
