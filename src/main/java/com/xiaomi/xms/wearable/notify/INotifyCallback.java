/*
 * Defines a Binder callback that carries one Status result back across processes. The receiving
 * side subclasses Stub and implements onResult, and onTransact unpacks the incoming Parcel and
 * calls it. The sending side gets a Proxy from asInterface when the binder lives in another
 * process. Proxy.onResult writes the interface token and the Status into a Parcel and makes a
 * blocking call. _Parcel fixes the wire form both ends share: an int flag, followed by the object
 * only when the flag is nonzero, and Default is a do-nothing implementation with no binder.
 */
package com.xiaomi.xms.wearable.notify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

public interface INotifyCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.notify.INotifyCallback";

    void onResult(Status status);

    public static class _Parcel {
        public static Object readTyped(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        public static void writeStatus(Parcel parcel, Status status) {
            writeTypedObject(parcel, status, 0);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // A zero flag means the writer sent null and nothing else follows; this must mirror
            // writeTypedObject or the parcel would be read out of step.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int i) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }

    public abstract class Stub extends Binder implements INotifyCallback {
        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION; Proxy sends this code and onTransact matches it,
         * so both must stay in agreement.
         */
        static final int TRANSACTION_onResult = 1;

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in the same
            // process, which asInterface relies on to skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static INotifyCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof INotifyCallback)) ? new Proxy(iBinder) : (INotifyCallback) queryLocalInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token that Proxy writes, so system codes such as
            // INTERFACE_TRANSACTION skip the check; a mismatched token makes enforceInterface
            // throw.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != TRANSACTION_onResult) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // status arrives as null when the sender wrote a zero flag, so implementations
                // must accept null.
                onResult((Status) INotifyCallback._Parcel.readTyped(data, Status.CREATOR));
                reply.writeNoException();
                return true;
            }
        }

        public static class Proxy implements INotifyCallback {
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.xiaomi.xms.wearable.notify.INotifyCallback
            public void onResult(Status status) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken(DESCRIPTOR);
                        INotifyCallback._Parcel.writeStatus(obtain, status);
                        // Flags of 0 make this a blocking two-way call, and readException then
                        // rethrows any exception the receiving side reported instead of a normal
                        // reply.
                        this.mRemote.transact(TRANSACTION_onResult, obtain, obtain2, 0);
                        obtain2.readException();
                    } finally {
                        // Both parcels come from a pool and are returned in finally, so they are
                        // released even when transact or readException throws.
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows the original exception unchanged, even a checked one, since onResult declares none.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    public static class Default implements INotifyCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.xiaomi.xms.wearable.notify.INotifyCallback
        public void onResult(Status status) {
        }
    }
}
