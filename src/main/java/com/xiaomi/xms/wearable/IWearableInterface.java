/*
 * Binder IPC glue for the wearable service. Callers get an IWearableInterface from
 * Stub.asInterface. In the same process, calls go straight to the Stub. Across processes, Proxy
 * writes the token, the arguments and the callback binders into a Parcel and transacts, and
 * Stub.onTransact reads them back in the same order and calls the method. Results never come back
 * in the reply parcel; each method passes a callback binder for the implementation to call.
 * _Parcel holds the marker encoding used for DataItem and NotificationData.
 */
package com.xiaomi.xms.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.IDataListener;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;

/**
 * The wearable service's binder interface. Every call answers through the callback binder it
 * carries, so none of them returns a value.
 */
public interface IWearableInterface extends IInterface {
    /**
     * Every Proxy call writes this as its interface token and onTransact checks it with
     * enforceInterface, so both sides need the same string; queryLocalInterface also looks it up.
     */
    public static final String DESCRIPTOR = "com.xiaomi.xms.wearable.IWearableInterface";

    void getConnectedNodes(INodeCallback callback) throws RemoteException;

    void sendNotify(String nodeId, NotificationData data, INotifyCallback callback) throws RemoteException;

    void sendMessage(String nodeId, byte[] message, IMessageCallback callback) throws RemoteException;

    void registerMessageListener(IMessageListener listener, IMessageCallback callback) throws RemoteException;

    void registerDataListener(DataItem item, IDataListener listener) throws RemoteException;

    void query(String nodeId, DataItem item, IDataCallback callback) throws RemoteException;

    void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) throws RemoteException;

    /**
     * No-op implementation. asBinder returns null, so it cannot be sent to another process.
     */
    public static class Default implements IWearableInterface {
        @Override
        public void getConnectedNodes(INodeCallback callback) {
        }

        @Override
        public void sendNotify(String nodeId, NotificationData data, INotifyCallback callback) {
        }

        @Override
        public void sendMessage(String nodeId, byte[] message, IMessageCallback callback) {
        }

        @Override
        public void registerMessageListener(IMessageListener listener, IMessageCallback callback) {
        }

        @Override
        public void registerDataListener(DataItem item, IDataListener listener) {
        }

        @Override
        public void query(String nodeId, DataItem item, IDataCallback callback) {
        }

        @Override
        public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Receives transactions for the wearable interface and passes them to the methods a subclass
     * implements.
     */
    public static abstract class Stub extends Binder implements IWearableInterface {
        /**
         * These codes are the wire contract. Renumbering breaks peers that use the current values.
         */
        static final int TRANSACTION_getConnectedNodes = 1;
        static final int TRANSACTION_sendNotify = 2;
        static final int TRANSACTION_sendMessage = 3;
        static final int TRANSACTION_registerMessageListener = 4;
        static final int TRANSACTION_registerDataListener = 5;
        static final int TRANSACTION_query = 6;
        static final int TRANSACTION_isWearAppInstalled = 7;

        public Stub() {
            // attachInterface records this object under DESCRIPTOR, which lets asInterface in the
            // same process return the Stub itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise wraps it in a
         * Proxy. A null binder gives null.
         */
        public static IWearableInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object registered under the same descriptor but not implementing this
            // interface falls through to a Proxy.
            if (iInterface != null && iInterface instanceof IWearableInterface) {
                return (IWearableInterface) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION come without one and would fail the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                // Answers a descriptor query without calling any method.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Each case reads its arguments in the order the Proxy writes them.
            switch (code) {
                case TRANSACTION_getConnectedNodes: {
                    // Reads only the callback binder, matching the single writeStrongBinder in
                    // Proxy.getConnectedNodes.
                    this.getConnectedNodes(INodeCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_sendNotify: {
                    String nodeId = data.readString();
                    // The value is read with the marker that _Parcel writes, so a null
                    // NotificationData from the Proxy arrives as null.
                    NotificationData notificationData = (NotificationData) _Parcel.readTypedValue(data, NotificationData.CREATOR);
                    this.sendNotify(nodeId, notificationData, INotifyCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_sendMessage: {
                    String nodeId = data.readString();
                    // createByteArray reads the length-prefixed array that writeByteArray wrote,
                    // and a null array on the sender side arrives as null.
                    byte[] message = data.createByteArray();
                    this.sendMessage(nodeId, message, IMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_registerMessageListener: {
                    // The listener binder is read first and the callback second; changing the
                    // order on only one side would swap the two.
                    IMessageListener listener = IMessageListener.Stub.asInterface(data.readStrongBinder());
                    this.registerMessageListener(listener, IMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_registerDataListener: {
                    // DataItem comes first with no node id here, unlike query, where the node id
                    // comes before it.
                    DataItem item = (DataItem) _Parcel.readTypedValue(data, DataItem.CREATOR);
                    this.registerDataListener(item, IDataListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_query: {
                    String nodeId = data.readString();
                    DataItem item = (DataItem) _Parcel.readTypedValue(data, DataItem.CREATOR);
                    this.query(nodeId, item, IDataCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_isWearAppInstalled: {
                    String nodeId = data.readString();
                    this.isWearAppInstalled(nodeId, IWearAppInstalledCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                default: {
                    // Unknown codes go to Binder, which handles its own system transactions and
                    // returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // This header lets readException in Proxy.call return normally.
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IWearableInterface {
            /**
             * Every call goes through this binder, and asBinder returns it too, so passing a Proxy
             * on to another process hands over the original remote binder.
             */
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IWearableInterface; it returns the constant without a remote call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getConnectedNodes(INodeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // A null callback is written as a null binder rather than refused, so the parcel
                // keeps one binder slot either way.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_getConnectedNodes, data);
            }

            @Override
            public void sendNotify(String nodeId, NotificationData notificationData, INotifyCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Written in order: token, node id, marked NotificationData, callback binder, the
                // same order in which onTransact reads them.
                data.writeString(nodeId);
                _Parcel.writeTypedValue(data, notificationData);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_sendNotify, data);
            }

            @Override
            public void sendMessage(String nodeId, byte[] message, IMessageCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(nodeId);
                // writeByteArray stores the length before the bytes, so an empty message and a
                // null one stay distinct.
                data.writeByteArray(message);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_sendMessage, data);
            }

            @Override
            public void registerMessageListener(IMessageListener listener, IMessageCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerMessageListener, data);
            }

            @Override
            public void registerDataListener(DataItem item, IDataListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // The marker int is written even for a null item, so the reader always consumes
                // one int before deciding.
                _Parcel.writeTypedValue(data, item);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerDataListener, data);
            }

            @Override
            public void query(String nodeId, DataItem item, IDataCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(nodeId);
                _Parcel.writeTypedValue(data, item);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_query, data);
            }

            @Override
            public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(nodeId);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_isWearAppInstalled, data);
            }

            /**
             * Blocks until the service returns, and rethrows an exception it wrote into the reply.
             * Both parcels are recycled even when transact or readException throws.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the transaction two-way: transact blocks the calling thread
                    // until onTransact has finished on the other side.
                    mRemote.transact(code, data, reply, 0);
                    // Throws if the remote side wrote an exception into the reply. Otherwise it
                    // returns and nothing more is read, since no method returns data.
                    reply.readException();
                } finally {
                    reply.recycle();
                    // Both parcels come from Parcel.obtain, so each is recycled exactly once here
                    // and must not be used after call returns.
                    data.recycle();
                }
            }
        }
    }

    /**
     * Encodes a Parcelable that may be null as an int marker followed by the object's own fields;
     * Proxy and Stub both use it, so the two ends agree.
     */
    static class _Parcel {
        /**
         * The Creator decides which class is built, and the caller casts the result to the type it
         * expects.
         */
        public static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        public static void writeTypedValue(Parcel parcel, Parcelable value) {
            // Flags 0 tells writeToParcel this is not a return value.
            writeTypedObject(parcel, value, 0);
        }

        private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
            // A 0 marker means null. Any other value means a payload follows.
            if (0 != in.readInt()) {
                // createFromParcel has to read exactly what writeToParcel wrote, or the fields
                // after it would be read from the wrong place.
                return c.createFromParcel(in);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                // Example: a present DataItem is sent as 1 followed by its fields, and a null one
                // as the single int 0.
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }
    }
}
