/*
 * Routes Flutter method-channel calls to Android features. The integer channelId picks one of
 * eleven branches, cases 0 to 9 plus a default: phone finder, screenshot saving, task and
 * connection status, widget and queue-notification updates, log sharing and export, APK install,
 * Bluetooth scanning and SPP links, URL resolving, the launch file, an embedded web app, and
 * wearable log scanning. Each branch reads and writes fields of the MainActivity it was given,
 * such as task ids, scan generation, the SPP socket and the web app view, so routers built over
 * one activity share that state. Unknown method names get notImplemented. Calls handed to a task,
 * executor, thread or the main handler leave the reply to that task.
 */
package app.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.lantevik.oronbox.BackgroundTaskService;
import org.lantevik.oronbox.DeviceStatusWidgetProvider;
import org.lantevik.oronbox.HealthStatusWidgetProvider;
import org.lantevik.oronbox.MainActivity;
import org.lantevik.oronbox.R;

import app.channel.reply.MathUtil;
import app.runtime.ObjectChecks;
import collections.ListUtil;
import files.FileExtensions;
import files.FileProviderRoots;
import files.Streams;
import result.ErrorEnvelope;
import text.TextUtil;
import widget.WidgetSupport;

/**
 * One instance serves one channel. The same class is built once per channel id with the same
 * activity, and the switch on channelId keeps the method sets apart.
 */
public final class MethodChannelRouter implements MethodChannel.MethodCallHandler {
    // Selects which platform channel this handler serves.
    public final int channelId;
    /**
     * Holds every piece of mutable state the branches touch, from activeTaskIds and lastTaskId to
     * sppSocket and webAppView, and the executors and handler used for deferred work.
     */
    public final MainActivity activity;

    /**
     * The channelId must match the channel the handler is registered on. An id outside 0 to 9
     * falls to the default branch, which only knows scanLatest.
     */
    public MethodChannelRouter(MainActivity activity, int channelId) {
        this.channelId = channelId;
        this.activity = activity;
    }

    /**
     * Runs on the thread that delivers channel messages. Branches that do slow I/O or Bluetooth
     * work pass the result object on to a task instead of answering here.
     */
    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.channelId) {
            case 0: {
                String method = methodCall.method;
                if (ObjectChecks.areEqual(method, "start")) {
                    try {
                        // If the start throws, the failure goes back to Dart as an error with the
                        // exception message. Stop has no such guard, so an exception from it
                        // propagates.
                        activity.startPhoneFinder();
                        result.success(null);
                    } catch (Exception exception) {
                        result.error("PHONE_FINDER_START_FAILED", exception.getMessage(), null);
                    }
                    return;
                }
                if (ObjectChecks.areEqual(method, "stop")) {
                    activity.stopPhoneFinder();
                    result.success(null);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 1: {
                if (ObjectChecks.areEqual(methodCall.method, "save")) {
                    byte[] bytes = methodCall.argument("bytes");
                    String fileName = methodCall.argument("fileName");
                    // Needs non-null, non-empty bytes and a non-blank name. Anything else,
                    // including an empty byte array, gets INVALID_ARGUMENT.
                    if (bytes != null && bytes.length != 0 && fileName != null && !TextUtil.isBlank(fileName)) {
                        // Strip any directory part, keeping only the last path segment.
                        String baseName = TextUtil.substringAfterLast(fileName, '/', fileName);
                        // Both separators are handled, so "shots/a\\b.jpg" becomes "b.jpg", and
                        // the check below then turns it into "b.jpg.png".
                        String name = TextUtil.substringAfterLast(baseName, '\\', baseName);
                        if (!TextUtil.endsWith(name, ".png", true)) {
                            name = name.concat(".png");
                        }
                        // Below Android 10, writing to shared storage needs
                        // WRITE_EXTERNAL_STORAGE. From Android 10 on, the save goes straight
                        // through with no permission check.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            // Only one permission round-trip is tracked at a time. A second
                            // request while one is open is refused rather than overwriting the
                            // stored bytes and result.
                            if (activity.pendingScreenshotSave != null) {
                                result.error("PERMISSION_REQUEST_PENDING", "A screenshot permission request is already pending", null);
                                return;
                            }
                            // The result is not answered here. It stays inside the pending record,
                            // tied to the REQUEST_SCREENSHOT_STORAGE request code.
                            activity.pendingScreenshotSave = new PendingScreenshotSave(bytes, name, result);
                            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, MainActivity.REQUEST_SCREENSHOT_STORAGE);
                            return;
                        }
                        activity.saveScreenshot(bytes, name, result);
                        return;
                    }
                    result.error("INVALID_ARGUMENT", "screenshot bytes and fileName are required", null);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 2: {
                // Live set of ids handed out by "begin". When it empties and no connection label
                // is set, the background service is stopped.
                Set<Integer> activeTaskIds = activity.activeTaskIds;
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        case "updateConnection": {
                            String label = methodCall.argument("label");
                            // A missing label falls back to a default text. The battery value may
                            // be null and is stored as given.
                            activity.connectionLabel = label != null ? label : "Device connected";
                            activity.connectionBattery = methodCall.argument("battery");
                            // A running task takes priority in the status notification, so a
                            // connection update only redraws it when no task label is set.
                            if (activity.taskLabel == null) {
                                activity.showStatusNotification(activity.connectionLabel, "connection", (Integer) methodCall.argument("battery"));
                            }
                            result.success(null);
                            return;
                        }
                        case "endConnection": {
                            activity.connectionLabel = null;
                            activity.connectionBattery = null;
                            String taskLabel = activity.taskLabel;
                            if (taskLabel != null) {
                                // Once the connection is gone, the notification falls back to the
                                // current task label, if there is one.
                                activity.showStatusNotification(taskLabel, "task", null);
                            }
                            // connectionLabel was just set to null above, so in this branch the
                            // service stops exactly when no task ids remain.
                            if (activeTaskIds.isEmpty() && activity.connectionLabel == null) {
                                activity.stopService(new Intent(activity, BackgroundTaskService.class));
                            }
                            result.success(null);
                            return;
                        }
                        case "beginConnection": {
                            String label = methodCall.argument("label");
                            activity.connectionLabel = label != null ? label : "Device connected";
                            activity.connectionBattery = methodCall.argument("battery");
                            String text = activity.taskLabel;
                            if (text == null) {
                                text = activity.connectionLabel;
                            }
                            // With a task running, the task label is shown with type "task" while
                            // the new battery value is still passed. Otherwise the connection
                            // label is shown.
                            activity.showStatusNotification(text, activity.taskLabel == null ? "connection" : "task", (Integer) methodCall.argument("battery"));
                            result.success(null);
                            return;
                        }
                        case "end": {
                            Number id = (Integer) methodCall.argument("id");
                            // A missing id removes nothing, but the emptiness checks below still
                            // run. Calling "end" with no id while no tasks are active can
                            // therefore still stop the service.
                            if (id != null) {
                                activeTaskIds.remove(id.intValue());
                            }
                            // Only when the last task ends is the task label dropped and the
                            // notification switched back to the stored connection label and
                            // battery.
                            if (activeTaskIds.isEmpty()) {
                                activity.taskLabel = null;
                                String connectionLabel = activity.connectionLabel;
                                if (connectionLabel != null) {
                                    activity.showStatusNotification(connectionLabel, "connection", activity.connectionBattery);
                                }
                            }
                            if (activeTaskIds.isEmpty() && activity.connectionLabel == null) {
                                activity.stopService(new Intent(activity, BackgroundTaskService.class));
                            }
                            result.success(null);
                            return;
                        }
                        case "begin": {
                            // Ids grow from lastTaskId. If lastTaskId was 7, this task gets 8, and
                            // that id is returned to Dart so it can be passed back to "end".
                            int taskId = activity.lastTaskId + 1;
                            activity.lastTaskId = taskId;
                            activeTaskIds.add(taskId);
                            String label = methodCall.argument("label");
                            if (label == null) {
                                label = "Installing resources";
                            }
                            activity.taskLabel = label;
                            activity.showStatusNotification(label, "task", null);
                            result.success(taskId);
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            case 3: {
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        case "updateDeviceStatus": {
                            Object arguments = methodCall.arguments;
                            // Arguments must be a map. Any other shape, including null, is
                            // rejected before anything is written.
                            Map map = arguments instanceof Map ? (Map) arguments : null;
                            if (map == null) {
                                result.error("INVALID_ARGUMENT", "Device status is required", null);
                                return;
                            }
                            SharedPreferences.Editor editor = activity.getApplicationContext()
                                    .getSharedPreferences("oronbox_status_surfaces", Context.MODE_PRIVATE).edit();
                            // Boolean flags count as true only when the value equals Boolean.TRUE.
                            // A missing key or a non-boolean value is stored as false.
                            SharedPreferences.Editor deviceEditor = editor.putBoolean("device.has", ObjectChecks.areEqual(map.get("hasDevice"), Boolean.TRUE));
                            Object deviceName = map.get("deviceName");
                            String name;
                            // A missing device name is stored as an empty string, and any other
                            // value through its toString.
                            if (deviceName == null || (name = deviceName.toString()) == null) {
                                name = "";
                            }
                            // Everything goes in one editor with a single apply(), so all fields
                            // land together. Numeric fields go through WidgetSupport for their int
                            // or long conversion.
                            deviceEditor.putString("device.name", name)
                                    .putBoolean("device.connected", ObjectChecks.areEqual(map.get("connected"), Boolean.TRUE))
                                    .putBoolean("device.connecting", ObjectChecks.areEqual(map.get("connecting"), Boolean.TRUE))
                                    .putInt("device.battery", WidgetSupport.intValue(map, "battery"))
                                    .putBoolean("device.charging", ObjectChecks.areEqual(map.get("charging"), Boolean.TRUE))
                                    .putLong("device.storageUsed", WidgetSupport.longValue(map, "storageUsed"))
                                    .putLong("device.storageTotal", WidgetSupport.longValue(map, "storageTotal"))
                                    .putInt("device.appCount", WidgetSupport.intValue(map, "appCount"))
                                    .putInt("device.watchfaceCount", WidgetSupport.intValue(map, "watchfaceCount"))
                                    .putLong("device.updatedAt", WidgetSupport.longValue(map, "updatedAt")).apply();
                            // Refreshing after apply() lets the widget providers read the values
                            // just stored.
                            WidgetSupport.refreshAll(activity, DeviceStatusWidgetProvider.class);
                            result.success(null);
                            return;
                        }
                        case "updateHealthStatus": {
                            Object arguments = methodCall.arguments;
                            Map map = arguments instanceof Map ? (Map) arguments : null;
                            if (map == null) {
                                result.error("INVALID_ARGUMENT", "Health status is required", null);
                                return;
                            }
                            // Same preferences file as the device status, but with the key prefix
                            // "health."; only the health widget provider is refreshed.
                            activity.getApplicationContext().getSharedPreferences("oronbox_status_surfaces", Context.MODE_PRIVATE).edit()
                                    .putInt("health.steps", WidgetSupport.intValue(map, "steps"))
                                    .putInt("health.activeCalories", WidgetSupport.intValue(map, "activeCalories"))
                                    .putInt("health.standingHours", WidgetSupport.intValue(map, "standingHours"))
                                    .putInt("health.heartRate", WidgetSupport.intValue(map, "heartRate"))
                                    .putLong("health.heartRateAt", WidgetSupport.longValue(map, "heartRateAt"))
                                    .putInt("health.bloodOxygen", WidgetSupport.intValue(map, "bloodOxygen"))
                                    .putLong("health.bloodOxygenAt", WidgetSupport.longValue(map, "bloodOxygenAt"))
                                    .putInt("health.stress", WidgetSupport.intValue(map, "stress"))
                                    .putLong("health.stressAt", WidgetSupport.longValue(map, "stressAt"))
                                    .putInt("health.vitality", WidgetSupport.intValue(map, "vitality"))
                                    .putInt("health.sleepDuration", WidgetSupport.intValue(map, "sleepDuration"))
                                    .putLong("health.sleepStart", WidgetSupport.longValue(map, "sleepStart"))
                                    .putLong("health.sleepEnd", WidgetSupport.longValue(map, "sleepEnd"))
                                    .putLong("health.updatedAt", WidgetSupport.longValue(map, "updatedAt")).apply();
                            WidgetSupport.refreshAll(activity, HealthStatusWidgetProvider.class);
                            result.success(null);
                            return;
                        }
                        case "clearQueueActivity": {
                            // 2402 is the queue notification id. "updateQueueActivity" uses the
                            // same id to post, replace and cancel, and as the PendingIntent
                            // request code.
                            activity.getSystemService(NotificationManager.class).cancel(2402);
                            result.success(null);
                            return;
                        }
                        case "updateQueueActivity": {
                            Object arguments = methodCall.arguments;
                            Map map = arguments instanceof Map ? (Map) arguments : null;
                            if (map == null) {
                                result.error("INVALID_ARGUMENT", "Queue status is required", null);
                                return;
                            }
                            int sdkInt = Build.VERSION.SDK_INT;
                            // The permission request is not awaited. The notification below is
                            // still built and posted in this same call, whatever the grant state.
                            if (sdkInt >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 23058);
                            }
                            // A map whose "active" is not Boolean.TRUE removes the notification
                            // instead of drawing it, and still answers success.
                            if (!ObjectChecks.areEqual(map.get("active"), Boolean.TRUE)) {
                                activity.getSystemService(NotificationManager.class).cancel(2402);
                            } else {
                                NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                                // On Android 8 and later a notification needs an existing channel.
                                // Creating it again with the same id on each update leaves a
                                // single channel with that id.
                                if (sdkInt >= Build.VERSION_CODES.O) {
                                    NotificationChannel channel = new NotificationChannel("oronbox_queue_activity", "Queue activity", NotificationManager.IMPORTANCE_LOW);
                                    channel.setShowBadge(false);
                                    notificationManager.createNotificationChannel(channel);
                                }
                                Object titleValue = map.get("title");
                                String title = titleValue != null ? titleValue.toString() : null;
                                // A null, missing or blank title falls back to the localized queue
                                // title resource. Status follows the same rule with the waiting
                                // string.
                                if (title != null && TextUtil.isBlank(title)) {
                                    title = null;
                                }
                                if (title == null) {
                                    title = activity.getString(R.string.widget_queue_title);
                                }
                                Object statusValue = map.get("status");
                                String status = statusValue != null ? statusValue.toString() : null;
                                if (status != null && TextUtil.isBlank(status)) {
                                    status = null;
                                }
                                if (status == null) {
                                    status = activity.getString(R.string.widget_queue_waiting);
                                }
                                Object progressValue = map.get("progress");
                                // Non-numeric progress or total values count as 0. Progress then
                                // goes through MathUtil.clamp with bound 100.
                                Number progressNumber = progressValue instanceof Number ? (Number) progressValue : null;
                                int progress = MathUtil.clamp(progressNumber != null ? progressNumber.intValue() : 0, 100);
                                Object totalValue = map.get("total");
                                Number totalNumber = totalValue instanceof Number ? (Number) totalValue : null;
                                // The total is only shown when positive. For progress 42, title
                                // "Queue", status "Sending" and total 3, the title is "42% ·
                                // Queue" and the text "Sending · 3".
                                int total = totalNumber != null ? totalNumber.intValue() : 0;
                                boolean isActive = ObjectChecks.areEqual(map.get("active"), Boolean.TRUE);
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
                                // later. FLAG_UPDATE_CURRENT swaps in this intent for the one
                                // already stored under code 2402.
                                PendingIntent contentIntent = PendingIntent.getActivity(activity, 2402, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "oronbox_queue_activity");
                                builder.setSmallIcon(R.mipmap.ic_launcher);
                                builder.setContentTitle(progress + "% \u00b7 " + title);
                                builder.setContentText(total > 0 ? status + " \u00b7 " + total : status);
                                // Only active maps reach this branch, so isActive is true here and
                                // the progress is determinate.
                                builder.setProgress(100, progress, !isActive);
                                // Ongoing keeps the notification from being swiped away, and
                                // onlyAlertOnce stops repeated progress updates from sounding
                                // again.
                                builder.setOngoing(true);
                                builder.setOnlyAlertOnce(true);
                                builder.setContentIntent(contentIntent);
                                builder.setCategory("progress");
                                notificationManager.notify(2402, builder.build());
                            }
                            result.success(null);
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            case 4: {
                // Authority of the app's own log documents provider. "share" and "open" both build
                // their URIs against it.
                String authority = activity.getApplicationContext().getPackageName() + ".logs";
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        case "share": {
                            String name = methodCall.argument("name");
                            File file = null;
                            // Only bare file names ending in ".log" or ".zip" are accepted, so the
                            // file always sits directly in filesDir/logs. Names with '/' or '\\'
                            // never resolve to a file.
                            if (name != null
                                    && !TextUtil.contains(name, '/') && !TextUtil.contains(name, '\\')
                                    && (TextUtil.endsWith(name, ".log", false) || TextUtil.endsWith(name, ".zip", false))) {
                                file = new File(activity.getFilesDir(), "logs/".concat(name));
                            }
                            if (file != null && file.isFile()) {
                                // The document id is the file name alone, matching the flat logs
                                // directory checked above.
                                Uri uri = DocumentsContract.buildDocumentUri(authority, file.getName());
                                Intent intent = new Intent("android.intent.action.SEND");
                                // "x.zip" is sent as application/zip, and any other accepted name,
                                // i.e. ".log", as text/plain.
                                intent.setType(!FileExtensions.extensionOf(file).equals("zip") ? "text/plain" : "application/zip");
                                intent.putExtra("android.intent.extra.STREAM", uri);
                                // The URI goes both in the stream extra and in the ClipData, so
                                // the read grant from the flag below reaches whichever app the
                                // chooser hands the intent to.
                                intent.setClipData(ClipData.newRawUri(file.getName(), uri));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    activity.startActivity(Intent.createChooser(intent, file.getName()));
                                    result.success(Boolean.TRUE);
                                } catch (Exception exception) {
                                    result.error("SHARE_LOG_FAILED", exception.getMessage(), null);
                                }
                                return;
                            }
                            // A null name, a rejected name and a missing file all give
                            // LOG_NOT_FOUND, with the name, possibly null, as the message.
                            result.error("LOG_NOT_FOUND", name, null);
                            return;
                        }
                        case "open": {
                            // Tries the documents BROWSE action on the logs root first. Only when
                            // that fails does it try a plain VIEW, and only when both fail does it
                            // report OPEN_LOGS_FAILED.
                            Uri uri = DocumentsContract.buildRootUri(authority, "logs");
                            Intent intent = new Intent("android.provider.action.BROWSE");
                            intent.setDataAndType(uri, "vnd.android.document/root");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                activity.startActivity(intent);
                                result.success(Boolean.TRUE);
                            } catch (Exception exception) {
                                try {
                                    activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                                    result.success(Boolean.TRUE);
                                } catch (Exception exception2) {
                                    result.error("OPEN_LOGS_FAILED", exception2.getMessage(), null);
                                }
                            }
                            return;
                        }
                        case "export": {
                            String name = methodCall.argument("name");
                            File file = null;
                            // Export accepts only ".zip" archives, using the same separator rules
                            // as "share".
                            if (name != null
                                    && !TextUtil.contains(name, '/') && !TextUtil.contains(name, '\\')
                                    && TextUtil.endsWith(name, ".zip", false)) {
                                file = new File(activity.getFilesDir(), "logs/".concat(name));
                            }
                            if (file == null || !file.isFile()) {
                                result.error("LOG_EXPORT_NOT_FOUND", name, null);
                                return;
                            }
                            // MediaStore relative_path and is_pending need Android 10, so older
                            // systems get an explicit error instead of a write.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                result.error("LOG_EXPORT_UNSUPPORTED", "Android 10 or newer is required", null);
                                return;
                            }
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_display_name", file.getName());
                            contentValues.put("mime_type", "application/zip");
                            contentValues.put("relative_path", Environment.DIRECTORY_DOCUMENTS);
                            // The row is created as pending so other apps do not see a
                            // half-written file. It is flipped to 0 only after the copy and close
                            // succeed.
                            contentValues.put("is_pending", Integer.valueOf(1));
                            Uri uri = null;
                            try {
                                // The "external_primary" volume with relative_path Documents
                                // places the new file in the shared Documents folder.
                                uri = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external_primary"), contentValues);
                                if (uri == null) {
                                    throw new IOException("Unable to create exported log file");
                                }
                                OutputStream outputStream = activity.getContentResolver().openOutputStream(uri, "w");
                                try {
                                    if (outputStream == null) {
                                        throw new IOException("Unable to open exported log file");
                                    }
                                    // Nested try blocks close each stream on failure through
                                    // Streams.closeFinally and then rethrow. On success, the input
                                    // is closed before the output.
                                    FileInputStream inputStream = new FileInputStream(file);
                                    try {
                                        Streams.copy(inputStream, outputStream);
                                    } catch (Throwable throwable) {
                                        Streams.closeFinally(inputStream, throwable);
                                        throw throwable;
                                    }
                                    inputStream.close();
                                } catch (Throwable throwable) {
                                    Streams.closeFinally(outputStream, throwable);
                                    throw throwable;
                                }
                                outputStream.close();
                                // Cleared so the update below changes only is_pending and leaves
                                // the name, type and path as inserted.
                                contentValues.clear();
                                contentValues.put("is_pending", Integer.valueOf(0));
                                activity.getContentResolver().update(uri, contentValues, null, null);
                                // The returned path is built from the storage root, the Documents
                                // folder and the source file name. It is not read back from the
                                // inserted row.
                                result.success(Environment.getExternalStorageDirectory().getPath()
                                        + "/" + Environment.DIRECTORY_DOCUMENTS + "/" + file.getName());
                                return;
                            } catch (Exception exception) {
                                // On any failure after the insert, the pending row is deleted, so
                                // no empty or partial entry is left in Documents.
                                if (uri != null) {
                                    activity.getContentResolver().delete(uri, null, null);
                                }
                                result.error("LOG_EXPORT_FAILED", exception.getMessage(), null);
                                return;
                            }
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            case 5: {
                String method = methodCall.method;
                if (ObjectChecks.areEqual(method, "getSupportedAbi")) {
                    String[] supportedAbis = Build.SUPPORTED_ABIS;
                    // SUPPORTED_ABIS is ordered by preference, so the first entry is the device's
                    // primary ABI. An empty array answers null.
                    result.success(supportedAbis.length != 0 ? supportedAbis[0] : null);
                    return;
                }
                if (ObjectChecks.areEqual(method, "installApk")) {
                    String path = methodCall.argument("path");
                    if (path == null) {
                        result.error("INVALID_ARGUMENT", "path is required", null);
                        return;
                    }
                    File apkFile = new File(path);
                    if (!apkFile.isFile()) {
                        result.error("APK_NOT_FOUND", path, null);
                        return;
                    }
                    // Reads the path roots configured for the provider with authority
                    // "<package>.apk". Each root maps a name to a directory.
                    FileProviderRoots providerRoots = FileProviderRoots.read(activity, activity.getPackageName() + ".apk");
                    String canonicalPath;
                    try {
                        // Canonical form resolves ".." and symlinks before the prefix match, so a
                        // path that only looks like it sits under a root does not match it.
                        canonicalPath = apkFile.getCanonicalPath();
                    } catch (IOException e) {
                        // This and the no-root case below throw out of onMethodCall instead of
                        // answering through result.error.
                        throw new IllegalArgumentException("Failed to resolve canonical path for " + apkFile);
                    }
                    // Pick the most specific configured root containing the file.
                    Map.Entry mostSpecific = null;
                    for (Object item : providerRoots.roots.entrySet()) {
                        Map.Entry root = (Map.Entry) item;
                        String rootPath = ((File) root.getValue()).getPath();
                        // Appending "/" makes the match respect path boundaries: root "/a/b"
                        // matches "/a/b/c.apk" but not "/a/bc.apk". With roots "/x" and "/x/y",
                        // file "/x/y/z.apk" picks "/x/y" as the longer path.
                        if (FileProviderRoots.withoutTrailingSlash(canonicalPath).startsWith(FileProviderRoots.withoutTrailingSlash(rootPath).concat("/"))
                                && (mostSpecific == null || rootPath.length() > ((File) mostSpecific.getValue()).getPath().length())) {
                            mostSpecific = root;
                        }
                    }
                    if (mostSpecific == null) {
                        throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
                    }
                    String rootPath = ((File) mostSpecific.getValue()).getPath();
                    // With root "/d/cache" and file "/d/cache/apk/a.apk", this gives "apk/a.apk".
                    // A root already ending in "/" is cut at its own length, so no character is
                    // lost.
                    String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length()) : canonicalPath.substring(rootPath.length() + 1);
                    // The root name and relative path are encoded separately, with '/' kept in the
                    // relative part. Root name "cache" gives "cache/apk/a.apk".
                    String encodedPath = Uri.encode((String) mostSpecific.getKey()) + "/" + Uri.encode(relativePath, "/");
                    Uri uri = new Uri.Builder().scheme("content").authority(providerRoots.authority).encodedPath(encodedPath).build();
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK starts the package installer in its own task. The read grant lets
                    // it open the content URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                        result.success(Boolean.TRUE);
                    } catch (Exception exception) {
                        result.error("INSTALL_FAILED", exception.getMessage(), null);
                    }
                    return;
                }
                result.notImplemented();
                return;
            }
            case 6: {
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        case "startScan": {
                            int sdkInt = Build.VERSION.SDK_INT;
                            // From Android 12 scanning needs BLUETOOTH_SCAN plus
                            // BLUETOOTH_CONNECT. Before that, discovery needs ACCESS_FINE_LOCATION
                            // only.
                            boolean canScan = sdkInt >= Build.VERSION_CODES.S
                                    ? activity.checkSelfPermission("android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                                    : activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                            if (canScan && (sdkInt < Build.VERSION_CODES.S || activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED)) {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter == null) {
                                    result.error("ADAPTER_UNAVAILABLE", "BluetoothAdapter is unavailable", null);
                                    return;
                                }
                                // Any earlier scan is stopped before the generation is bumped. The
                                // new generation goes to the timeout task created below.
                                activity.stopScan();
                                long generation = activity.scanGeneration += 1L;
                                activity.discoveredDevices.clear();
                                // Bonded devices are added first, so they appear in the list even
                                // if discovery never reports them.
                                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                                if (bondedDevices != null) {
                                    for (BluetoothDevice device : bondedDevices) {
                                        activity.addDevice(device);
                                    }
                                }
                                // The receiver is registered and stored before discovery starts,
                                // so FOUND and DISCOVERY_FINISHED broadcasts from this scan are
                                // not missed.
                                DiscoveryReceiver receiver = new DiscoveryReceiver(activity, adapter);
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("android.bluetooth.device.action.FOUND");
                                filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // RECEIVER_EXPORTED exists from Android 13, so older systems
                                    // use the two-argument form.
                                    activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                                } else {
                                    activity.registerReceiver(receiver, filter);
                                }
                                activity.discoveryReceiver = receiver;
                                // A discovery already in progress is cancelled so that the
                                // startDiscovery call below begins a fresh one.
                                if (adapter.isDiscovering()) {
                                    adapter.cancelDiscovery();
                                }
                                if (!adapter.startDiscovery()) {
                                    // If discovery cannot start, stopScan runs again before the
                                    // error is reported.
                                    activity.stopScan();
                                    result.error("SCAN_FAILED", "startDiscovery() failed", null);
                                    return;
                                }
                                Integer timeoutMs = methodCall.argument("timeoutMs");
                                // The timeout defaults to 15000 ms. The task is kept in
                                // scanTimeout and posted on the main handler.
                                int timeout = timeoutMs != null ? timeoutMs.intValue() : 15000;
                                ScanTimeoutTask timeoutTask = activity.scanTimeout = new ScanTimeoutTask(activity, generation);
                                activity.mainHandler.postDelayed(timeoutTask, timeout);
                                result.success(null);
                                return;
                            }
                            // Missing permissions trigger a request and an immediate
                            // MISSING_PERMISSION error. The caller has to call startScan again
                            // after the grant.
                            activity.requestBluetoothPermissions();
                            result.error("MISSING_PERMISSION", "Bluetooth permission is required", null);
                            return;
                        }
                        case "send": {
                            byte[] data = methodCall.argument("data");
                            if (data == null) {
                                result.error("INVALID_ARGUMENT", "data is required", null);
                                return;
                            }
                            BluetoothSocket socket = activity.sppSocket;
                            // Writes need a socket that reports connected. The write runs on
                            // sppExecutor, and SocketWriteTask answers the result.
                            if (socket != null && socket.isConnected()) {
                                activity.sppExecutor.execute(new SocketWriteTask(activity, socket, data, result, 0));
                                return;
                            }
                            result.error("NOT_CONNECTED", "SPP socket is not connected", null);
                            return;
                        }
                        case "disconnect": {
                            // The attempt counter is bumped before the socket is closed.
                            activity.connectionAttempt.incrementAndGet();
                            activity.closeSppConnection();
                            result.success(null);
                            return;
                        }
                        case "connect": {
                            String address = methodCall.argument("addr");
                            // A null or blank address is rejected before any permission check or
                            // thread start.
                            if (address == null || TextUtil.isBlank(address)) {
                                result.error("INVALID_ARGUMENT", "addr is required", null);
                                return;
                            }
                            String serviceUuid = methodCall.argument("serviceUuid");
                            UUID uuid;
                            if (serviceUuid != null) {
                                if (TextUtil.isBlank(serviceUuid)) {
                                    serviceUuid = null;
                                }
                                // A blank UUID is treated as absent. A malformed one is caught and
                                // also becomes null rather than an error, so the connect goes
                                // ahead without a service UUID.
                                if (serviceUuid != null) {
                                    Object parsed;
                                    try {
                                        parsed = UUID.fromString(serviceUuid);
                                    } catch (Throwable throwable) {
                                        parsed = new ErrorEnvelope(throwable);
                                    }
                                    uuid = (UUID) (parsed instanceof ErrorEnvelope ? null : parsed);
                                } else {
                                    uuid = null;
                                }
                            } else {
                                uuid = null;
                            }
                            List<Number> fallbackChannels = methodCall.argument("fallbackChannels");
                            List channels;
                            if (fallbackChannels != null) {
                                // Keep only valid RFCOMM channels (1..30), without duplicates.
                                ArrayList<Integer> validChannels = new ArrayList<>();
                                // For example, [5, 0, 31, 5, 3] becomes [5, 3]. The LinkedHashSet
                                // drops repeats but keeps first-seen order. An argument where
                                // every entry is out of range yields an empty list, not the
                                // default.
                                for (Number number : fallbackChannels) {
                                    int channel = number.intValue();
                                    Integer candidate = channel;
                                    if (1 > channel || channel >= 31) {
                                        candidate = null;
                                    }
                                    if (candidate != null) {
                                        validChannels.add(candidate);
                                    }
                                }
                                channels = ListUtil.toList(new LinkedHashSet<>(validChannels));
                            } else {
                                // Used only when fallbackChannels is absent: channel 5 is tried
                                // before 1.
                                channels = ListUtil.listOf(5, 1);
                            }
                            Boolean removeBondArgument = methodCall.argument("removeBond");
                            boolean removeBond = removeBondArgument != null ? removeBondArgument : false;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                                // Connecting blocks, so it runs on its own thread, and
                                // BluetoothConnectTask answers the result. Below Android 12 no
                                // runtime permission is checked here.
                                new Thread(new BluetoothConnectTask(activity, address, removeBond, uuid, channels, result)).start();
                                return;
                            }
                            activity.requestBluetoothPermissions();
                            result.error("MISSING_PERMISSION", "Bluetooth permission is required", null);
                            return;
                        }
                        case "requestPermissions": {
                            activity.requestBluetoothPermissions();
                            result.success(null);
                            return;
                        }
                        case "stopScan": {
                            // Answers with whatever stopScan returns.
                            result.success(activity.stopScan());
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            case 7: {
                if (ObjectChecks.areEqual(methodCall.method, "resolve")) {
                    String url = methodCall.argument("url");
                    if (url != null && !TextUtil.isBlank(url)) {
                        // The work is posted to the main handler, and UrlResolveTask answers the
                        // result. A null or blank url is rejected first.
                        activity.mainHandler.post(new UrlResolveTask(activity, result, url, 4));
                        return;
                    }
                    result.error("INVALID_ARGUMENT", "url is required", null);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 8: {
                if (ObjectChecks.areEqual(methodCall.method, "getInitialFile")) {
                    // Returns the activity's initialFile as stored, which may be null.
                    result.success(activity.initialFile);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 9: {
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        case "close": {
                            activity.closeWebApp();
                            result.success(null);
                            return;
                        }
                        case "open": {
                            Number appIdNumber = methodCall.argument("appId");
                            Long appId;
                            if (appIdNumber != null) {
                                appId = appIdNumber.longValue();
                            } else {
                                appId = null;
                            }
                            String html = methodCall.argument("html");
                            Number contentTopNumber = methodCall.argument("contentTop");
                            // contentTop defaults to 0 when absent. appId and html are both
                            // required, while contentTop is optional.
                            float contentTop = contentTopNumber != null ? contentTopNumber.floatValue() : 0.0f;
                            if (appId != null && html != null) {
                                // Opening runs on the main handler, and WebOpenTask answers the
                                // result.
                                activity.mainHandler.post(new WebOpenTask(activity, appId, html, result, contentTop));
                                return;
                            }
                            result.error("INVALID_ARGUMENT", "appId and html are required", null);
                            return;
                        }
                        case "settingsChanged": {
                            Number appIdNumber = methodCall.argument("appId");
                            Long appId = appIdNumber != null ? Long.valueOf(appIdNumber.longValue()) : null;
                            String settingsJson = methodCall.argument("settingsJson");
                            // Settings go only to the web app currently open, matched by appId. A
                            // mismatch, a null settingsJson or a missing view is silently skipped.
                            if (ObjectChecks.areEqual(appId, activity.webAppId) && settingsJson != null) {
                                WebView webView = activity.webAppView;
                                if (webView != null) {
                                    // settingsJson is placed into the script as-is, so it must
                                    // already be a valid script expression such as a JSON object.
                                    webView.evaluateJavascript("globalThis.__oronboxSettingsChanged(" + settingsJson + ")", null);
                                }
                            }
                            // Success is returned even when nothing was forwarded.
                            result.success(null);
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            default: {
                if (ObjectChecks.areEqual(methodCall.method, "scanLatest")) {
                    // The chosen log directory is stored as a URI string in the activity's own
                    // preferences.
                    String directory = activity.getPreferences(Context.MODE_PRIVATE).getString("wearable_log_directory", null);
                    if (directory == null) {
                        // Without a saved directory, the user is asked to pick one and
                        // pickLogDirectory takes over the result.
                        activity.pickLogDirectory(result);
                    } else {
                        Uri uri = Uri.parse(directory);
                        // The scan runs on logScanExecutor, and WearableLogTask answers result.
                        activity.logScanExecutor.execute(new WearableLogTask(uri, activity, result, true));
                    }
                    return;
                }
                result.notImplemented();
                return;
            }
        }
    }
}
