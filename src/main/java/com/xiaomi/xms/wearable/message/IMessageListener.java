/*
 * Delivers an incoming message, made of a node id string and a byte array, across a Binder
 * boundary to an IMessageListener implementation. Stub.asInterface returns the local listener when
 * it lives in this process and a Proxy otherwise. The Proxy writes the token, the id and the bytes
 * and sends call code 1, and Stub.onTransact reads them back in that order before calling
 * onMessageReceived.
 */
package com.xiaomi.xms.wearable.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessageListener extends IInterface {
    /**
     * enforceInterface checks this token, so a Parcel built for another interface is rejected
     * before any argument is read.
     */
    public static final String DESCRIPTOR = "com.xiaomi.xms.wearable.message.IMessageListener";

    /**
     * Because RemoteException is declared here, the Proxy lets transact failures propagate without
     * wrapping them.
     */
    void onMessageReceived(String nodeId, byte[] message) throws RemoteException;

    public static class Default implements IMessageListener {
        @Override // com.xiaomi.xms.wearable.message.IMessageListener
        public void onMessageReceived(String nodeId, byte[] message) {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IMessageListener {
        static final int TRANSACTION_onMessageReceived = 1;

        public Stub() {
            attachInterface(this, IMessageListener.DESCRIPTOR);
        }

        public static IMessageListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IMessageListener.DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IMessageListener)) {
                return new Proxy(iBinder);
            }
            return (IMessageListener) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // As in the callback stub, the interface token is enforced only for user call codes.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IMessageListener.DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(IMessageListener.DESCRIPTOR);
                return true;
            } else if (code != TRANSACTION_onMessageReceived) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The reads must follow the Proxy's write order: the string first, then the
                // length-prefixed byte array.
                onMessageReceived(data.readString(), data.createByteArray());
                reply.writeNoException();
                return true;
            }
        }

        public static class Proxy implements IMessageListener {
            private IBinder mRemote;

            public String getInterfaceDescriptor() {
                return IMessageListener.DESCRIPTOR;
            }

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.xiaomi.xms.wearable.message.IMessageListener
            public void onMessageReceived(String nodeId, byte[] message) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMessageListener.DESCRIPTOR);
                    obtain.writeString(nodeId);
                    // writeByteArray stores the length before the bytes, and a null array comes
                    // back as null from createByteArray.
                    obtain.writeByteArray(message);
                    // Flag 0 blocks until the remote listener has returned and written its reply.
                    this.mRemote.transact(TRANSACTION_onMessageReceived, obtain, obtain2, 0);
                    // Surfaces any exception the remote side recorded in the reply.
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
