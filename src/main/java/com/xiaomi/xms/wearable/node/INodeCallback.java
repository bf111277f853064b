/*
 * Reports the list of connected nodes, or a failure status, back across a Binder connection.
 * Stub.asInterface gives a local callback directly or a Proxy around a remote binder. The Proxy
 * writes the token and the arguments and transacts synchronously, and Stub.onTransact checks the
 * token and decodes them in the same order. The list goes out as a count followed by one marked
 * element per entry, and createTypedArrayList reads it back on the receiving side in that shape.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.xms.wearable.Status;

import java.util.List;

public interface INodeCallback extends IInterface {
  /**
   * The Proxy writes this token into each call and enforceInterface compares it, so the string
   * must be identical in both processes.
   */
  public static final String DESCRIPTOR = "com.xiaomi.xms.wearable.node.INodeCallback";

  public void onNodesConnected(List<Node> nodes);

  public void onFailure(com.xiaomi.xms.wearable.Status status);

  /**
   * A no-op implementation, and its null asBinder means it is only of use inside one process.
   */
  public static class Default implements com.xiaomi.xms.wearable.node.INodeCallback {
    public void onNodesConnected(java.util.List<Node> nodes) {
    }

    public void onFailure(com.xiaomi.xms.wearable.Status status) {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }

  abstract class Stub extends Binder implements INodeCallback {
    /**
     * Proxy and onTransact must agree on these values, because an unknown code goes to
     * super.onTransact and is not dispatched.
     */
    static final int TRANSACTION_onNodesConnected = 1;
    static final int TRANSACTION_onFailure = 2;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static INodeCallback asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // Finds the Stub attached in this process, if there is one, so a local caller avoids
      // marshalling.
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      if (((iInterface != null) && (iInterface instanceof INodeCallback))) {
        return ((INodeCallback) iInterface);
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      // User call codes carry the descriptor token and are checked here, while system codes carry
      // none.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == android.os.IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case Stub.TRANSACTION_onNodesConnected: {
          // The count that writeTypedList wrote comes first, and -1 gives a null list. Each
          // element then follows behind its own marker, and a 0 marker gives a null entry.
          List<Node> nodes = data.createTypedArrayList(Node.CREATOR);
          this.onNodesConnected(nodes);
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

    public static class Proxy implements com.xiaomi.xms.wearable.node.INodeCallback {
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
      public void onNodesConnected(List<Node> nodes) {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Writes the count and then every node, with each node preceded by its presence
            // marker.
            _Parcel.writeTypedListValue(data, nodes);
            mRemote.transact(Stub.TRANSACTION_onNodesConnected, data, reply, 0);
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          }
        } catch (Throwable e) {
          // onNodesConnected declares no checked exceptions, so any RemoteException from transact
          // leaves through rethrow unwrapped.
          throw rethrow(e);
        }
      }

      @Override
      public void onFailure(com.xiaomi.xms.wearable.Status status) {
        try {
          android.os.Parcel data = android.os.Parcel.obtain();
          android.os.Parcel reply = android.os.Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The status goes out behind a 0/1 marker, and onTransact reads it back with
            // readTypedValue.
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

  public static class _Parcel {
    public static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
      return readTypedObject(parcel, creator);
    }

    public static void writeTypedListValue(Parcel parcel, List value) {
      writeTypedList(parcel, value, 0);
    }

    public static void writeStatus(Parcel parcel, Status value) {
      writeTypedObject(parcel, value, 0);
    }

    /**
     * A marker of 0 yields null without touching the creator, and any other value reads one
     * object.
     */
    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
      if ((0 != in.readInt())) {
        return c.createFromParcel(in);
      } else {
        return null;
      }
    }

    private static <T extends Parcelable> void writeTypedList(Parcel out, List<T> value, int parcelableFlags) {
      // -1 marks a null list, so the receiver can tell it apart from an empty list, which is
      // written as count 0 with no elements. For example, [a, null] becomes 2, 1, a's fields, 0.
      if ((value == null)) {
        out.writeInt(-1);
        return;
      }
      int N = value.size();
      out.writeInt(N);
      // Each element gets its own marker, so null entries inside the list are kept as nulls.
      for (int i = 0; (i < N); i++) {
        writeTypedObject(out, value.get(i), parcelableFlags);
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
  }
}
