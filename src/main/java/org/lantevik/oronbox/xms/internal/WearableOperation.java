/*
 * Pairs a RemoteCall with the TaskImpl that reports its outcome; the manager fails that task when
 * the call throws.
 */
package org.lantevik.oronbox.xms.internal;

public final class WearableOperation implements Operation {

    public final RemoteCall remoteCall;

    public final TaskImpl task;

    public WearableOperation(RemoteCall remoteCall, TaskImpl task) {
        this.remoteCall = remoteCall;
        this.task = task;
    }
}
