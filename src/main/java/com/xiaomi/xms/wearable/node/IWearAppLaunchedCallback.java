/*
 * Reports the outcome of launching an app, as a Status, from one process to another over Binder.
 * Stub.asInterface returns a same-process callback directly or wraps a remote binder in a Proxy.
 * The Proxy writes the token and the marked status and transacts synchronously. Stub.onTransact
 * checks the token, reads the status back and calls onWearAppLaunched.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

public interface IWearAppLaunchedCallback extends IInterface {

    /**
     * This is the interface token written by the Proxy and verified by enforceInterface, so both
     * processes must use the same string.
     */
    public static final java.lang.String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback";

    void onWearAppLaunched(com.xiaomi.xms.wearable.Status status);

    /**
     * Does nothing with the status and returns null from asBinder, so it works only as a local
     * placeholder.
     */
    public static class Default implements IWearAppLaunchedCallback {
        @Override
        public void onWearAppLaunched(com.xiaomi.xms.wearable.Status status) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IWearAppLaunchedCallback {

        /**
         * This is the only code dispatched here, and every other code goes to Binder's default
         * handling.
         */
        static final int TRANSACTION_onWearAppLaunched = 1;

        public static IWearAppLaunchedCallback asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            // When the binder belongs to a Stub in this process, this returns that Stub, and the
            // caller skips the Proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof IWearAppLaunchedCallback))) {
                return ((IWearAppLaunchedCallback) iInterface);
            }
            return new IWearAppLaunchedCallback.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transactions in the user call range must carry the descriptor token, or
            // enforceInterface rejects them.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case Stub.TRANSACTION_onWearAppLaunched: {
                    // Reads the marker and then the status, in the order the Proxy wrote them, and
                    // a 0 marker gives null.
                    com.xiaomi.xms.wearable.Status status = (com.xiaomi.xms.wearable.Status) _Parcel.readTypedValue(data, com.xiaomi.xms.wearable.Status.CREATOR);
                    this.onWearAppLaunched(status);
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
         * Attaching under DESCRIPTOR makes queryLocalInterface find this object, so asInterface
         * can return it directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static class Proxy implements IWearAppLaunchedCallback {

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
            public void onWearAppLaunched(com.xiaomi.xms.wearable.Status status) {
                try {
                    // The parcels are taken from the pool before the inner try, and finally always
                    // returns them.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeStatus(data, status);
                        // Flags 0 makes the call synchronous, so it returns only after the
                        // receiving side has run onWearAppLaunched.
                        mRemote.transact(Stub.TRANSACTION_onWearAppLaunched, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable e) {
                    // Passes any failure, including a checked RemoteException, up to the caller
                    // undeclared and unwrapped.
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
        public static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        /**
         * Prefixes the status with 1, or writes only 0 when it is null, so the reader can rebuild
         * a null.
         */
        public static void writeStatus(Parcel parcel, Status value) {
            writeTypedObject(parcel, value, 0);
        }

        /**
         * A 0 marker returns null without calling the creator, and any other value reads one
         * object.
         */
        private static <T> T readTypedObject
                (Parcel in, Parcelable.Creator<T> c) {
            if ((0 != in.readInt())) {
                return c.createFromParcel(in);
            } else {
                return null;
            }
        }

        /**
         * Emits the presence marker and then the object's fields, with no write flags passed on.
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
