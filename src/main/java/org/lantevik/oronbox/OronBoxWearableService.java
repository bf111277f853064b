/*
 * Service that other apps bind through IWearableInterface, with the Dart side doing the real work.
 * Each binder call becomes a Dart call via invokeMethod, which posts to the main thread and uses
 * the static channel that MainActivity set; answers return through UnaryFunction callbacks that
 * reach the caller's AIDL callback. In the other direction Dart calls onMessageReceived and
 * onDataChanged on the same channel, and onDartCall delivers them to listeners stored in the
 * running instance's maps. The instance is set in onCreate and cleared in onDestroy, so with no
 * running service Dart's events reach nobody.
 */
package org.lantevik.oronbox;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import app.channel.DataCallbackFunction;
import app.channel.DataItemFunction;
import app.channel.MessageRegistration;
import app.channel.MessageSentCallback;
import app.channel.ResultForwarder;
import app.channel.WearAppInstalledFunction;
import app.channel.WearableCallbackTask;
import app.collectionsupport.MapFactory;
import app.core.KeyValue;
import app.core.NoValue;
import app.function.UnaryFunction;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.IDataListener;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The wearable service other apps bind, answered by the Dart side over the xms channel. Calls that
 * act for a caller (listeners, messages, queries) run only after Dart's "verifyCaller" allows the
 * caller's package.
 */
public class OronBoxWearableService extends Service {
    /**
     * Channel calls are made from the main thread, as Flutter method channels require.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until MainActivity configures its engine; until then invokeMethod fails every call with
     * RESULT_DISCONNECTED.
     */
    private static volatile MethodChannel channel;

    // The running service, whose listeners hear what Dart sends on the channel.
    public static volatile OronBoxWearableService instance;

    // Keyed by "package:type", one listener per package and data type.
    public final Map<String, IDataListener> dataListeners = new ConcurrentHashMap<>();

    /**
     * Keyed by package name, one registration per package, as onMessageReceived looks it up by
     * "packageName".
     */
    public final ConcurrentHashMap<String, MessageRegistration> messageListeners = new ConcurrentHashMap<>();

    /**
     * Its methods run on binder threads; each hands the work on rather than calling Dart directly.
     */
    public final IWearableInterface.Stub binder = new IWearableInterface.Stub() {
        @Override
        public void getConnectedNodes(final INodeCallback callback) {
            // Dart answers a list of maps, each with the node's "id" and "name".
            invokeMethod("getConnectedNodes", null, value -> {
                List<Node> nodes = new ArrayList<>();
                // An answer that is not a list gives an empty node list rather than a failure.
                if (value instanceof List) {
                    for (Object item : (List) value) {
                        Map node = (Map) item;
                        nodes.add(new Node((String) node.get("id"), (String) node.get("name")));
                    }
                }
                callback.onNodesConnected(nodes);
                return NoValue.INSTANCE;
            }, status -> {
                // The failure is the Status that invokeMethod produced, passed on unchanged.
                callback.onFailure((Status) status);
                return NoValue.INSTANCE;
            });
        }

        @Override
        public void sendNotify(String nodeId, NotificationData data, final INotifyCallback callback) {
            // Only the notification's title and message go to Dart, with the target node id.
            Map args = MapFactory.mapOf(new KeyValue("nodeId", nodeId),
                    new KeyValue("title", data.getTitle()), new KeyValue("message", data.getMessage()));
            invokeMethod("sendNotify", args, value -> {
                // Any success answer reports RESULT_SUCCESS, whatever value Dart returned.
                callback.onResult(Status.RESULT_SUCCESS);
                return NoValue.INSTANCE;
            }, status -> {
                callback.onResult((Status) status);
                return NoValue.INSTANCE;
            });
        }

        @Override
        public void sendMessage(String nodeId, byte[] message, IMessageCallback callback) {
            // The first function runs once the caller is allowed; the second receives the refusal
            // Status, built around the same callback.
            checkCaller(new WearableCallbackTask(nodeId, message, OronBoxWearableService.this, callback),
                    new MessageSentCallback(callback, 2));
        }

        @Override
        public void registerMessageListener(IMessageListener listener, IMessageCallback callback) {
            checkCaller(new WearableCallbackTask(listener, OronBoxWearableService.this, callback, 2),
                    new MessageSentCallback(callback, 2));
        }

        @Override
        public void registerDataListener(DataItem item, IDataListener listener) {
            // Nobody hears a refusal: the call has no callback.
            checkCaller(new WearableCallbackTask(OronBoxWearableService.this, item, listener, 1),
                    status -> NoValue.INSTANCE);
        }

        @Override
        public void query(String nodeId, DataItem item, IDataCallback callback) {
            // Allowed, DataItemFunction answers the query through the callback; refused,
            // DataCallbackFunction gets the Status.
            checkCaller(new DataItemFunction(item, callback, OronBoxWearableService.this),
                    new DataCallbackFunction(callback, 0));
        }

        @Override
        public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) {
            // The same class serves both outcomes through its two constructors.
            checkCaller(new WearAppInstalledFunction(OronBoxWearableService.this, callback),
                    new WearAppInstalledFunction(callback, 0));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so Dart's events reach the listeners registered through this instance's binder.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when still this one, so a newer instance created first stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder, so all share one set of listener maps.
        return binder;
    }

    /**
     * Asks Dart whether the calling package may use the service. onAllowed gets the package name;
     * onRejected gets RESULT_SIGNATURE_VERIFY_FAILED, also when Dart cannot be asked. Must run on
     * the binder thread of the call, where the calling uid is the caller's.
     */
    private void checkCaller(UnaryFunction onAllowed, UnaryFunction onRejected) {
        // The uid is read now, because work posted to the main thread would see this process's own
        // uid there.
        String[] packages = getPackageManager().getPackagesForUid(Binder.getCallingUid());
        // A shared uid can hold several packages; the first is asked about, and with none Dart is
        // asked about null.
        String packageName = packages != null && packages.length > 0 ? packages[0] : null;
        // The check holds both outcomes; ResultForwarder passes an invokeMethod failure into it,
        // so a missing channel rejects the caller too.
        WearableCallbackTask check = new WearableCallbackTask(packageName, onAllowed, onRejected, 0);
        invokeMethod("verifyCaller", Collections.singletonMap("packageName", packageName), check,
                new ResultForwarder(check, 0));
    }

    /**
     * Calls method on the Dart side, on the main thread. onSuccess gets the answer; onFailure gets
     * a Status: RESULT_DISCONNECTED without a channel or when Dart does not implement the method,
     * and an interrupted Status carrying the error for an error answer.
     */
    public static void invokeMethod(final String method, final Map args, final UnaryFunction onSuccess, final UnaryFunction onFailure) {
        // Always posted, even from the main thread, so callbacks run later and always on the main
        // thread.
        mainHandler.post(() -> {
            MethodChannel channel = OronBoxWearableService.channel;
            if (channel == null) {
                // Without a channel Dart is never asked; the failure comes straight back.
                onFailure.resume(Status.RESULT_DISCONNECTED);
                return;
            }
            channel.invokeMethod(method, args, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    onSuccess.resume(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    // Code "DENIED" with message "no" gives a Status with the interrupted code and
                    // text "DENIED: no".
                    onFailure.resume(new Status(Status.RESULT_INTERRUPTED.statusCode, errorCode + ": " + errorMessage));
                }

                @Override
                public void notImplemented() {
                    onFailure.resume(Status.RESULT_DISCONNECTED);
                }
            });
        });
    }

    /**
     * Keeps the channel for invokeMethod and hears on it what Dart sends to the listeners.
     */
    public static void setChannel(MethodChannel channel) {
        OronBoxWearableService.channel = channel;
        // Dart's calls on this channel are dispatched by onDartCall on the main thread.
        channel.setMethodCallHandler(OronBoxWearableService::onDartCall);
    }

    /**
     * "onMessageReceived" {packageName, nodeId, payload} goes to that package's message listener,
     * and "onDataChanged" {nodeId, type, value} to every data listener of the type, its value in a
     * Bundle as a query answers it. Both answer whether a listener heard it.
     */
    private static void onDartCall(MethodCall call, MethodChannel.Result result) {
        // Read once, so an onDestroy clearing it during this call cannot change which service is
        // used.
        OronBoxWearableService service = instance;
        switch (call.method) {
            case "onMessageReceived": {
                // No running service or no listener for the package both answer false.
                MessageRegistration entry = service == null ? null : service.messageListeners.get((String) call.argument("packageName"));
                if (entry == null) {
                    result.success(Boolean.FALSE);
                    return;
                }
                try {
                    // A RemoteException, as when the listening app's process has died, answers
                    // DELIVERY_FAILED.
                    entry.listener.onMessageReceived(call.argument("nodeId"), call.argument("payload"));
                    result.success(Boolean.TRUE);
                } catch (RemoteException e) {
                    result.error("DELIVERY_FAILED", e.getMessage(), null);
                }
                return;
            }
            case "onDataChanged": {
                final String nodeId = call.argument("nodeId");
                // Dart ints can arrive as Integer or Long, so the type is read through Number.
                final DataItem item = new DataItem(((Number) call.argument("type")).intValue());
                boolean heard = false;
                if (service != null) {
                    for (Map.Entry<String, IDataListener> entry : service.dataListeners.entrySet()) {
                        // The colon anchors the match: type 3 matches key "pkg:3" but not
                        // "pkg:13".
                        if (!entry.getKey().endsWith(":" + item.getType())) {
                            continue;
                        }
                        final IDataListener listener = entry.getValue();
                        // The query conversion is reused, so listeners get their Bundle in the
                        // same shape a query answers with.
                        new DataItemFunction(item, new IDataCallback.Default() {
                            @Override
                            public void onResult(DataItem dataItem, Bundle bundle) {
                                try {
                                    listener.onDataChanged(nodeId, dataItem, bundle);
                                } catch (RemoteException e) {
                                    // A listener that cannot be reached is logged, and the others
                                    // still get the change.
                                    Log.w("OronBoxXmsService", "data listener unreachable", e);
                                }
                            }
                        }).resume(call.arguments);
                        heard = true;
                    }
                }
                // True when any key matched, even if every delivery then failed.
                result.success(heard);
                return;
            }
            default:
                // Any other method is reported back as not implemented.
                result.notImplemented();
        }
    }
}
