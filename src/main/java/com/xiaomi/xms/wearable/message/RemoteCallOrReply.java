/*
 * Dual-purpose object. As a RemoteCall, it either registers MessageApi's dispatcher (kind 0,
 * target a node id) or asks for connected nodes (kind 1, target a NodeApi), handing over the
 * TaskImpl held in callback. As a Flutter BasicMessageChannel.Reply, it decodes a channel reply
 * into a ResultEnvelope and delivers it to a callback. The reply follows a list convention: one
 * element is the result, more is an error triple, and a non-list means no handler answered. The
 * per-instance kind decides the path and the callback and result types.
 */
package com.xiaomi.xms.wearable.message;

import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.node.NodeApi;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import org.lantevik.oronbox.xms.internal.RemoteCall;
import org.lantevik.oronbox.xms.internal.TaskImpl;

import pigeon.DataReplyCallback;
import pigeon.DataResultCallback;
import app.channel.reply.FlutterError;
import pigeon.ItemReplyCallback;
import pigeon.ItemResultCallback;
import pigeon.ResultData;
import pigeon.ResultItem;

import result.ErrorEnvelope;
import result.ResultEnvelope;

import app.function.UnaryFunction;

/**
 * One class serves several small actions chosen by kind, so an instance acts either as a wearable
 * remote call or as a channel reply handler.
 */
public final class RemoteCallOrReply implements RemoteCall, BasicMessageChannel.Reply {
    // Selects the action: 0 and 1 for remote calls, 2 and up for channel replies.
    public final int kind;
    /**
     * A node id or NodeApi for remote-call kinds, the channel name for reply kinds.
     */
    public final Object target;
    /**
     * A TaskImpl for remote-call kinds or a reply callback for channel kinds. It is cast to the
     * required type only when used.
     */
    public final Object callback;

    /**
     * Remote-call constructor. Kind 0 expects a String target, and any other kind expects a
     * NodeApi.
     */
    public RemoteCallOrReply(Object obj, TaskImpl taskImpl, int i) {
        this.kind = i;
        this.target = obj;
        this.callback = taskImpl;
    }

    @Override // org.lantevik.oronbox.xms.internal.RemoteCall
    public final void invoke(IWearableInterface iWearableInterface) throws RemoteException {
        // Kind 0 adds the listener through MessageApi. Every other kind casts target to NodeApi and goes to
        // NodeApi.callGetConnectedNodes.
        switch (this.kind) {
            case 0:
                MessageApi.callAddListener((String) this.target, (TaskImpl) this.callback, iWearableInterface);
                return;
            default:
                NodeApi.callGetConnectedNodes((NodeApi) this.target, (TaskImpl) this.callback, iWearableInterface);
                return;
        }
    }

    // A reply list longer than one element holds an error's code, message and details.
    @Override // io.flutter.plugin.common.BasicMessageChannel.Reply
    public final void reply(Object obj) {
        // Kinds 2 and 3 deliver a ResultItem, and kind 4 and above deliver a ResultData. The four
        // branches differ only in callback type and result type.
        switch (this.kind) {
            case 2: {
                ItemReplyCallback itemReplyCallback = (ItemReplyCallback) this.callback;
                String str = (String) this.target;
                // Any reply that is not a List means nothing answered on the channel named by
                // target. It is reported as a "channel-error".
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        // Error triple: element 0 is the code, 1 the message and 2 the details,
                        // each cast to String.
                        itemReplyCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError((String) list.get(0), (String) list.get(1), (String) list.get(2)))));
                    } else {
                        // The sole element is cast to ResultItem, so an element of another type
                        // throws ClassCastException.
                        itemReplyCallback.deliver(new ResultEnvelope((ResultItem) list.get(0)));
                    }
                } else {
                    // Example: a target of "demo.Api.get" gives the message Unable to establish
                    // connection on channel: 'demo.Api.get'.
                    String message = "Unable to establish connection on channel: '" + str + "'.";
                    // Details are an empty string, not null.
                    itemReplyCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError("channel-error", message, ""))));
                }
                return;
            }
            case 3: {
                // Same decoding as kind 2, but delivered to an ItemResultCallback.
                ItemResultCallback itemResultCallback = (ItemResultCallback) this.callback;
                String str = (String) this.target;
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        itemResultCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError((String) list.get(0), (String) list.get(1), (String) list.get(2)))));
                    } else {
                        itemResultCallback.deliver(new ResultEnvelope((ResultItem) list.get(0)));
                    }
                } else {
                    // A null reply also lands here, since instanceof is false for null.
                    String message = "Unable to establish connection on channel: '" + str + "'.";
                    itemResultCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError("channel-error", message, ""))));
                }
                return;
            }
            case 4: {
                // Same decoding, but the single element is cast to ResultData.
                DataReplyCallback dataReplyCallback = (DataReplyCallback) this.callback;
                String str = (String) this.target;
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        dataReplyCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError((String) list.get(0), (String) list.get(1), (String) list.get(2)))));
                    } else {
                        dataReplyCallback.deliver(new ResultEnvelope((ResultData) list.get(0)));
                    }
                } else {
                    String message = "Unable to establish connection on channel: '" + str + "'.";
                    dataReplyCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError("channel-error", message, ""))));
                }
                return;
            }
            default: {
                // Every kind above 4 lands here and treats callback as a DataResultCallback.
                DataResultCallback dataResultCallback = (DataResultCallback) this.callback;
                String str = (String) this.target;
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        dataResultCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError((String) list.get(0), (String) list.get(1), (String) list.get(2)))));
                    } else {
                        dataResultCallback.deliver(new ResultEnvelope((ResultData) list.get(0)));
                    }
                } else {
                    String message = "Unable to establish connection on channel: '" + str + "'.";
                    dataResultCallback.deliver(new ResultEnvelope(new ErrorEnvelope(new FlutterError("channel-error", message, ""))));
                }
                return;
            }
        }
    }

    /**
     * Channel-reply constructor. The target is the channel name quoted in the connection error
     * message.
     */
    public RemoteCallOrReply(UnaryFunction replyCallback, String str, int i) {
        // The UnaryFunction must be the callback type that reply casts to for the chosen kind,
        // e.g. an ItemReplyCallback for kind 2.
        this.kind = i;
        this.callback = replyCallback;
        this.target = str;
    }
}
