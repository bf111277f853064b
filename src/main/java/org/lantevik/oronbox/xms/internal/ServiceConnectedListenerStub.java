/*
 * Binder stub for the service-connected listener interface; it adds no behaviour of its own.
 */
package org.lantevik.oronbox.xms.internal;

import com.xiaomi.xms.wearable.IServiceConnectedListener;

public final class ServiceConnectedListenerStub extends IServiceConnectedListener.Stub {
}
