/*
 * One call made against the bound service binder; the manager treats a RemoteException from it as
 * a lost connection.
 */
package org.lantevik.oronbox.xms.internal;

import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;

@FunctionalInterface
public interface RemoteCall {
    void invoke(final IWearableInterface wearableInterface) throws RemoteException;
}
