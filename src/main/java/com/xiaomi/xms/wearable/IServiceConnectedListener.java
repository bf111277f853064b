/*
 * Defines a Binder interface identified by a descriptor string, with a Default that has no binder,
 * a local Stub and a remote Proxy. Callers hand an IBinder to Stub.asInterface, which returns the
 * local object when the binder lives in the same process and otherwise wraps it in a Proxy. The
 * Stub answers the interface-descriptor query itself and passes every other transaction code up to
 * Binder.
 */
package com.xiaomi.xms.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceConnectedListener extends IInterface {
    static final String DESCRIPTOR = "com.xiaomi.xms.wearable.IServiceConnectedListener";

    public static class Default implements IServiceConnectedListener {
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IServiceConnectedListener {
        public Stub() {
            // Registering the descriptor makes queryLocalInterface on this binder return this
            // object, which asInterface relies on to skip the Proxy.
            attachInterface(this, IServiceConnectedListener.DESCRIPTOR);
        }

        public static IServiceConnectedListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(IServiceConnectedListener.DESCRIPTOR);
            // A binder from another process yields no local interface, so calls must go through a
            // Proxy that holds the remote binder.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IServiceConnectedListener)) {
                return new Proxy(binder);
            }
            return (IServiceConnectedListener) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Replying with the descriptor lets a remote caller check which interface this binder
            // implements.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(IServiceConnectedListener.DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IServiceConnectedListener {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return IServiceConnectedListener.DESCRIPTOR;
            }
        }
    }
}
