/*
 * Carries one notification, onMessageSent with a Status, across a Binder boundary. A sender wraps
 * the remote IBinder with Stub.asInterface, which returns the local object when it lives in the
 * same process and a Proxy otherwise. The Proxy writes the interface token and the Status into a
 * Parcel and sends call code 1. On the receiving side, Stub.onTransact checks the token, reads the
 * Status back through _Parcel and calls the implementer's onMessageSent.
 */
package com.xiaomi.xms.wearable.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

public interface IMessageCallback extends IInterface {
    /**
     * Both sides must use this same string, because it is the token written before each call and
     * the key that asInterface looks up.
     */
    public static final String DESCRIPTOR = "com.xiaomi.xms.wearable.message.IMessageCallback";

    void onMessageSent(Status status);

    public static class Default implements IMessageCallback {
        @Override // com.xiaomi.xms.wearable.message.IMessageCallback
        public void onMessageSent(Status status) {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IMessageCallback {
        static final int TRANSACTION_onMessageSent = 1;

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface in the same process find
            // this object, so asInterface returns it directly instead of a Proxy.
            attachInterface(this, IMessageCallback.DESCRIPTOR);
        }

        public static IMessageCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IMessageCallback.DESCRIPTOR);
            // A null result means the binder is remote or registered under another descriptor, so
            // calls must be marshalled through a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IMessageCallback)) {
                return new Proxy(iBinder);
            }
            return (IMessageCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token to check. System codes such as the
            // descriptor query skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IMessageCallback.DESCRIPTOR);
            }
            // The reply to IBinder.INTERFACE_TRANSACTION is only the descriptor string.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(IMessageCallback.DESCRIPTOR);
                return true;
            } else if (code != TRANSACTION_onMessageSent) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Reads the presence flag first; a 0 passes null to onMessageSent, and anything
                // else makes Status.CREATOR build the object from the fields that follow.
                onMessageSent((Status) _Parcel.readTypedValue(data, Status.CREATOR));
                reply.writeNoException();
                return true;
            }
        }

        public static class Proxy implements IMessageCallback {
            private IBinder mRemote;

            public String getInterfaceDescriptor() {
                return IMessageCallback.DESCRIPTOR;
            }

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.xiaomi.xms.wearable.message.IMessageCallback
            public void onMessageSent(Status status) {
                try {
                    Parcel obtain = Parcel.obtain();
                    // The first Parcel holds the request and the second the reply; the finally
                    // block recycles both whether transact succeeds or throws.
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken(IMessageCallback.DESCRIPTOR);
                        _Parcel.writeStatus(obtain, status);
                        // Flag 0 makes the call synchronous, so it waits until the remote
                        // onTransact has written the reply.
                        this.mRemote.transact(TRANSACTION_onMessageSent, obtain, obtain2, 0);
                        // Rethrows on this side any exception the remote end recorded in the
                        // reply.
                        obtain2.readException();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable th) {
                    // sneakyThrow never returns, so this throw exists only to satisfy the
                    // compiler; a RemoteException from transact leaves the method unchecked.
                    throw sneakyThrow(th);
                }
            }

            // Rethrows a checked exception without declaring it, since onMessageSent declares none.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
                throw (T) th;
            }
        }
    }

    public static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int i) {
            if (t != null) {
                // The leading 1 tells readTypedObject to call the creator, while a null Status
                // travels as a lone 0.
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }

        public static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        public static void writeStatus(Parcel parcel, Status status) {
            writeTypedObject(parcel, status, 0);
        }
    }
}
