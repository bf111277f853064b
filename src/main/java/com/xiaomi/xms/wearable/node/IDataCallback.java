/*
 * Carries a callback that reports either a data item with a status bundle or a failure status
 * across a Binder connection. A holder of an IBinder passes it to Stub.asInterface, which returns
 * the object itself when it lives in this process and otherwise wraps the binder in a Proxy. The
 * Proxy writes the interface token and the arguments into a Parcel and transacts synchronously. On
 * the receiving side, Stub.onTransact checks the token, reads the arguments in the same order and
 * calls the matching method. Both sides rely on _Parcel's marker-then-payload layout, so a null
 * argument arrives as null.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public interface IDataCallback extends IInterface {
  /**
   * The Proxy writes this string as the interface token, and onTransact checks it with
   * enforceInterface, so both processes must hold the same value or every call fails that check.
   */
  public static final java.lang.String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IDataCallback";

  public void onResult(com.xiaomi.xms.wearable.node.DataItem item, Bundle status);
  public void onFailure(com.xiaomi.xms.wearable.Status status);

  /**
   * A no-op implementation whose asBinder yields null, so it has no binder to hand across
   * processes and only serves local callers.
   */
  public static class Default implements com.xiaomi.xms.wearable.node.IDataCallback {
    public void onResult(com.xiaomi.xms.wearable.node.DataItem item, Bundle status) {
    }

    public void onFailure(com.xiaomi.xms.wearable.Status status) {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends android.os.Binder implements com.xiaomi.xms.wearable.node.IDataCallback {

    /**
     * Proxy and onTransact share these codes, and changing one side alone routes a call to the
     * wrong method or to super.onTransact.
     */
    static final int TRANSACTION_onResult = 1;
    static final int TRANSACTION_onFailure = 2;

    public static com.xiaomi.xms.wearable.node.IDataCallback asInterface(android.os.IBinder binder) {
      if ((binder == null)) {
        return null;
      }
      // queryLocalInterface finds the object attached by the Stub constructor, so a same-process
      // caller gets a direct reference and nothing is parceled.
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (((iInterface != null) && (iInterface instanceof com.xiaomi.xms.wearable.node.IDataCallback))) {
        return ((com.xiaomi.xms.wearable.node.IDataCallback) iInterface);
      }
      return new com.xiaomi.xms.wearable.node.IDataCallback.Stub.Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      // Only user call codes carry the token from writeInterfaceToken, so system codes such as
      // INTERFACE_TRANSACTION skip the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == android.os.IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case Stub.TRANSACTION_onResult: {
          // The reads must follow the Proxy's write order, item first and then status, and either
          // one comes back null when its marker int is 0.
          com.xiaomi.xms.wearable.node.DataItem item = (com.xiaomi.xms.wearable.node.DataItem) _Parcel.readTypedValue(data, com.xiaomi.xms.wearable.node.DataItem.CREATOR);
          Bundle status = (Bundle) _Parcel.readTypedValue(data, Bundle.CREATOR);
          this.onResult(item, status);
          reply.writeNoException();
          break;
        }
        case Stub.TRANSACTION_onFailure: {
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

    public static class Proxy implements com.xiaomi.xms.wearable.node.IDataCallback {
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
      public void onResult(com.xiaomi.xms.wearable.node.DataItem item, Bundle status) {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            _Parcel.writeTypedValue(data, item);
            _Parcel.writeTypedValue(data, status);
            // Flags 0 makes the call synchronous, so it blocks until the receiving onTransact has
            // finished and written the reply.
            mRemote.transact(Stub.TRANSACTION_onResult, data, reply, 0);
            // Any exception the remote side recorded with writeException is thrown again here in
            // the caller.
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          }
        } catch (Throwable e) {
          // onResult declares no checked exceptions, so rethrow passes RemoteException and
          // anything else out unchanged instead of wrapping it.
          throw rethrow(e);
        }
      }

      @Override
      public void onFailure(com.xiaomi.xms.wearable.Status status) {
        try {
          android.os.Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            _Parcel.writeTypedValue(data, status);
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

    /**
     * Attaching itself under DESCRIPTOR is what lets asInterface hand this object back directly
     * in-process.
     */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }
  }

  static class _Parcel {
    private static <T> T readTypedObject
            (Parcel in, Parcelable.Creator<T> c) {
      // A leading 0 means null was written, and any other value means a payload follows. For
      // example, writeTypedObject(out, null, 0) emits only 0, and this read then returns null
      // without calling the creator.
      if ((0 != in.readInt())) {
        return c.createFromParcel(in);
      } else {
        return null;
      }
    }

    private static <T extends Parcelable> void writeTypedObject
            (Parcel out, T value, int parcelableFlags) {
      if (value != null) {
        out.writeInt(1);
        value.writeToParcel(out, parcelableFlags);
      } else {
        out.writeInt(0);
      }
    }

    /**
     * Takes a raw Creator, and the caller casts the Object it returns to the expected type.
     */
    public static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
      return readTypedObject(parcel, creator);
    }
    public static void writeTypedValue(Parcel parcel, Parcelable value) {
      writeTypedObject(parcel, value, 0);
    }
  }
}
