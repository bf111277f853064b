package com.xiaomi.xms.wearable.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that delivers a received message as a string and a byte array.
 */
public interface IMessageListener extends IInterface {
    public static final String DESCRIPTOR = "com.xiaomi.xms.wearable.message.IMessageListener";

    void onMessageReceived(String str, byte[] bArr) throws RemoteException;

    public static class Default implements IMessageListener {
        @Override // com.xiaomi.xms.wearable.message.IMessageListener
        public void onMessageReceived(String str, byte[] bArr) {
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

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // As in the callback stub, the interface token is enforced only for codes 1 to
            // 16777215.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(IMessageListener.DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(IMessageListener.DESCRIPTOR);
                return true;
            } else if (i != 1) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // Reads the arguments in the order the proxy writes them, string then byte array.
                // Either one may be null.
                onMessageReceived(parcel.readString(), parcel.createByteArray());
                parcel2.writeNoException();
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
            public void onMessageReceived(String str, byte[] bArr) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMessageListener.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeByteArray(bArr);
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    // Blocks until the remote side returns, and rethrows an exception that the
                    // remote listener wrote into the reply.
                    obtain2.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
