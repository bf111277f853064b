/*
 * Tells a caller in another process whether an app is installed, or why the check failed, over a
 * Binder connection. Stub.asInterface returns the in-process object when one is attached and
 * otherwise wraps the binder in a Proxy. The Proxy writes the token and either a boolean or a
 * status and transacts synchronously. Stub.onTransact checks the token, decodes the value in the
 * same order and calls onWearAppInstalled or onFailure.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

public interface IWearAppInstalledCallback extends IInterface {

    /**
     * The Proxy writes this token on every call and enforceInterface checks it on receipt, so a
     * mismatch between the two processes breaks every transaction.
     */
    public static final java.lang.String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IWearAppInstalledCallback";

    void onWearAppInstalled(boolean installed);

    void onFailure(com.xiaomi.xms.wearable.Status status);

    /**
     * Both callbacks do nothing here, and the null binder from asBinder means this object cannot
     * be sent across processes.
     */
    public static class Default implements IWearAppInstalledCallback {
        
        @Override
        public void onWearAppInstalled(boolean installed) {
        }
        
        @Override
        public void onFailure(Status status) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IWearAppInstalledCallback {

        /**
         * These codes select the method on the receiving side, and both Proxy and onTransact must
         * use the same numbers.
         */
        static final int TRANSACTION_onWearAppInstalled = 1;
        static final int TRANSACTION_onFailure = 2;

        public static IWearAppInstalledCallback asInterface(IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            // The Stub constructor's attachInterface makes this lookup succeed for an in-process
            // callback, which then gets direct calls.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof IWearAppInstalledCallback))) {
                return ((IWearAppInstalledCallback) iInterface);
            }
            return new IWearAppInstalledCallback.Stub.Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only calls in the user code range carry the descriptor token, so only those are
            // checked.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case Stub.TRANSACTION_onWearAppInstalled: {
                    // The boolean travels as an int. The Proxy writes 1 for true and 0 for false,
                    // and any nonzero value reads back as true.
                    boolean installed = (0 != data.readInt());
                    this.onWearAppInstalled(installed);
                    reply.writeNoException();
                    break;
                }
                case Stub.TRANSACTION_onFailure: {
                    // The status is read behind its marker, so a null status written by the Proxy
                    // reaches onFailure as null.
                    com.xiaomi.xms.wearable.Status status = (com.xiaomi.xms.wearable.Status) _Parcel.readTypedValue(data, com.xiaomi.xms.wearable.Status.CREATOR);
                    this.onFailure(status);
                    reply.writeNoException();
                    break;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        /**
         * Registers this object under DESCRIPTOR, and asInterface relies on that for in-process
         * calls.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static class Proxy implements IWearAppInstalledCallback {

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
            public void onWearAppInstalled(final boolean installed) {
                try {
                    // Both parcels come from Android's pool and go back to it in finally, even
                    // when transact throws.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt((installed) ? 1 : 0);
                        // Flags 0 makes the call synchronous, so the caller blocks until the
                        // receiver has handled it.
                        mRemote.transact(Stub.TRANSACTION_onWearAppInstalled, data, reply, 0);
                        // Surfaces here any exception that the receiver reported through
                        // writeException.
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable e) {
                    // The interface method declares no checked exceptions, so RemoteException and
                    // anything else are rethrown as-is without a wrapper.
                    throw rethrow(e);
                }
            }

            @Override
            public void onFailure(com.xiaomi.xms.wearable.Status status) {
                try {
                    android.os.Parcel data = Parcel.obtain();
                    android.os.Parcel reply = Parcel.obtain();

                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Writes 1 followed by the status fields, or only 0 when the status is
                        // null.
                        _Parcel.writeStatus(data, status);
                        mRemote.transact(Stub.TRANSACTION_onFailure, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            // Rethrows any throwable, checked ones included, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    static class _Parcel {
        /**
         * Takes a raw Creator, so the caller casts the Object it returns to Status.
         */
        public static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        public static void writeStatus(Parcel parcel, Status value) {
            writeTypedObject(parcel, value, 0);
        }

        /**
         * 0 means null was sent, and any other marker means a serialized object follows.
         */
        private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
            if ((0 != in.readInt())) {
                return c.createFromParcel(in);
            } else {
                return null;
            }
        }

        /**
         * Passes 0 as the flags to writeToParcel, so the object writes itself with no special
         * write flags.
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
