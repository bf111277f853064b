/*
 * Multi-purpose Runnable whose constructor fixes a kind and stores its arguments in the shared
 * value, owner, target and flag fields, which run casts back according to that kind. Kind 1 finds
 * and reads a wearable log ZIP under a document tree and posts every outcome to the activity's
 * mainHandler. Success goes as a UrlResolveTask, a SecurityException as a kind-0 WearableLogTask,
 * and any other exception as a ResultFailureTask. Kind 0 either removes the saved log directory
 * and starts picking a new one, or reports READ_FAILED. Kind 2 pushes a characteristic change
 * through a GATT server, and any other kind sends a pair-state update over a Flutter message
 * channel.
 */
package app.channel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.lantevik.oronbox.MainActivity;

import app.core.ObjectRef;
import collections.ListUtil;
import files.Streams;
import text.TextUtil;

import app.channel.reply.ChannelReply;
import app.channel.reply.GattServerHolder;
import app.channel.reply.IgnoredReply;
import app.channel.reply.UniversalBleCallbackChannel;
import app.channel.reply.UniversalBleHost;

public final class WearableLogTask implements Runnable {
  public final int kind;

  public final Object value;
  public final Object owner;

  public final Object target;

  public final boolean flag;

  /**
   * Kind 1: clearPath is carried into the kind-0 task so that a permission failure can clear the
   * saved directory.
   */
  public WearableLogTask(
      Uri fileUri,
      MainActivity activity,
      MethodChannel.Result result,
      boolean clearPath) {
    this.kind = 1;
    value = fileUri;
    owner = activity;
    target = result;
    flag = clearPath;
  }

  public WearableLogTask(
      boolean clearPath,
      MainActivity activity,
      MethodChannel.Result result,
      SecurityException error) {
    this.kind = 0;
    owner = activity;
    target = result;
    value = error;
    flag = clearPath;
  }

  /**
   * Kind 2: confirm becomes the indicate argument of notifyCharacteristicChanged.
   */
  public WearableLogTask(
      GattServerHolder gattServerHolder,
      BluetoothDevice device,
      BluetoothGattCharacteristic characteristic,
      boolean confirm) {
    this.kind = 2;
    owner = gattServerHolder;
    target = device;
    value = characteristic;
    flag = confirm;
  }

  /**
   * Kind 3: the host supplies the callback channel used for the pair-state message.
   */
  public WearableLogTask(
      UniversalBleHost host,
      String deviceId,
      boolean paired,
      String pairingId) {
    this.kind = 3;
    owner = host;
    target = deviceId;
    flag = paired;
    value = pairingId;
  }

  @Override
  public final void run() {
    switch (kind) {
      default:
        {
          UniversalBleHost universalBleHost = (UniversalBleHost) owner;
          String deviceId = (String) target;
          boolean paired = flag;
          String pairingId = (String) value;

          UniversalBleCallbackChannel callbackChannel = universalBleHost.callbackChannel;
          // Without a callback channel the pair-state update is dropped.
          if (callbackChannel != null) {
            IgnoredReply replyHolder = new IgnoredReply(7);
            String channelSuffix = callbackChannel.messageChannelSuffix;
            String nameSuffix = "";
            // An empty suffix keeps the base name; otherwise a dot and the suffix are appended, so
            // suffix "a" gives "...onPairStateChange.a".
            if (channelSuffix.length() > 0) {
              nameSuffix = ".".concat(channelSuffix);
            }
            String channelName =
                "dev.flutter.pigeon.universal_ble.UniversalBleCallbackChannel.onPairStateChange"
                    + nameSuffix;

            BasicMessageChannel channel = new BasicMessageChannel(
                callbackChannel.binaryMessenger, channelName, UniversalBleCallbackChannel.Companion.getCodec());

            // Arguments are sent as a positional list in the order deviceId, paired, pairingId,
            // and the reply goes to a ChannelReply that holds the channel name.
            channel.send(
                ListUtil.listOf(deviceId, Boolean.valueOf(paired), pairingId),
                new ChannelReply(replyHolder, channelName, 3));
            return;
          }
          break;
        }
      case 2:
        {
          GattServerHolder gattServerHolder = (GattServerHolder) owner;
          BluetoothDevice bluetoothDevice = (BluetoothDevice) target;
          BluetoothGattCharacteristic bluetoothGattCharacteristic =
              (BluetoothGattCharacteristic) value;
          BluetoothGattServer server = gattServerHolder.gattServer;
          // Without a GATT server the notification is skipped.
          if (server != null) {
            boolean indicate = flag;
            server.notifyCharacteristicChanged(
                bluetoothDevice, bluetoothGattCharacteristic, indicate);
            return;
          }
          break;
        }
      case 1:
        {
          Uri fileUri = (Uri) value;
          MainActivity activity = (MainActivity) owner;
          Handler handler = activity.mainHandler;
          MethodChannel.Result result = (MethodChannel.Result) target;
          boolean clearPath = flag;

          byte[] zipContent = null;
          try {
            // fileUri must be a tree URI; otherwise getTreeDocumentId throws
            // IllegalArgumentException, which reaches the generic Exception handler below.
            String treeId = DocumentsContract.getTreeDocumentId(fileUri);
            Uri childDocumentsUri = DocumentsContract.buildChildDocumentsUriUsingTree(fileUri, treeId);
            // ref ends up holding the display name of the chosen file and is passed on with the
            // bytes.
            ObjectRef ref = new ObjectRef();
            String selectedId = null;
            String[] projection = new String[] {
              "document_id",
              "_display_name",
              "last_modified",
              "_size"
            };
            Cursor cursor = activity.getContentResolver().query(
                    childDocumentsUri, projection, null, null, null);
            if (cursor != null) {
              try {
                int idIndex = cursor.getColumnIndexOrThrow("document_id");
                int nameIndex = cursor.getColumnIndexOrThrow("_display_name");
                int lastModifiedIndex = cursor.getColumnIndexOrThrow("last_modified");
                int sizeIndex = cursor.getColumnIndexOrThrow("_size");
                // Paired with the selectedId null check, this makes the first matching file always
                // selected.
                long bestLastModified = Long.MIN_VALUE;

                // Pick the newest "*log.zip" of at most 64 MiB; on equal times the greater name wins.
                while (cursor.moveToNext()) {
                  String name = cursor.getString(nameIndex);
                  if (name == null) continue;
                  String nameLower = name.toLowerCase(Locale.ROOT);
                  // Matching uses the lowercased name, so "Watch_LOG.ZIP" qualifies, while ties
                  // compare the names in their original case.
                  if (!TextUtil.endsWith(nameLower, "log.zip", false)) continue;
                  long size;
                  // A null size or time counts as 0, so such a file passes the size limit and
                  // ranks as oldest.
                  if (cursor.isNull(sizeIndex)) size = 0L;
                  else size = cursor.getLong(sizeIndex);
                  if (size > 67108864L) continue;
                  long lastModified;
                  if (cursor.isNull(lastModifiedIndex)) lastModified = 0L;
                  else lastModified = cursor.getLong(lastModifiedIndex);
                  // For example, a.log.zip at 100 followed by b.log.zip at 100 selects b, because
                  // "b" sorts after "a". A later c.log.zip at 90 is then skipped.
                  if (selectedId != null && lastModified <= bestLastModified) {
                    if (lastModified != bestLastModified) continue;
                    String refString = (String) ref.element;
                    if (refString == null) refString = "";
                    if (name.compareTo(refString) <= 0) continue;
                  }
                  selectedId = cursor.getString(idIndex);
                  ref.element = name;
                  bestLastModified = lastModified;
                }
              } catch (Throwable t) {
                // On an error the cursor is closed together with the throwable before rethrowing;
                // the normal path closes it after the loop.
                Streams.closeFinally(cursor, t);
                throw t;
              }
              cursor.close();
            }
            // Both a null cursor and a listing with no matching file end here.
            if (selectedId == null) {
              throw new IOException("No wearable log ZIP was found");
            }
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(fileUri, selectedId);
            InputStream inputStream = activity.getContentResolver().openInputStream(documentUri);
            if (inputStream == null) {
              throw new IOException("Unable to open wearable log ZIP");
            }
            try {
              ByteArrayOutputStream output = new ByteArrayOutputStream();
              long totalBytesRead = 0L;
              // The listed size can be missing or wrong, so the byte count is rechecked while
              // reading: exactly 64 MiB passes and one more byte fails.
              int maxZipSize = 67108864;
              byte[] buffer = new byte[65536];
              while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead < 0) break;
                totalBytesRead += bytesRead;
                if (totalBytesRead > maxZipSize) {
                  throw new IOException("Wearable log ZIP is too large");
                }
                output.write(buffer, 0, bytesRead);
              }
              zipContent = output.toByteArray();
            } catch (Throwable t) {
              Streams.closeFinally(inputStream, t);
              throw t;
            }
            inputStream.close();
            if (zipContent != null) {
              // The bytes and the name in ref go to a kind-3 UrlResolveTask that runs on the main
              // handler.
              handler.post(new UrlResolveTask(result, ref, zipContent, 3));
              return;
            }
            throw new IOException("Unable to open wearable log ZIP");
          } catch (SecurityException e) {
            handler.post(new WearableLogTask(clearPath, activity, result, e));
            return;
          } catch (Exception e) {
            // All other failures, including the IOExceptions above, report READ_FAILED through
            // kind 0 of ResultFailureTask.
            handler.post(new ResultFailureTask(result, e, 0));
          }
          break;
        }
      case 0:
        {
          boolean clearPath = flag;
          MainActivity activity = (MainActivity) owner;
          MethodChannel.Result result = (MethodChannel.Result) target;
          SecurityException securityException = (SecurityException) value;

          // With clearPath the stored "wearable_log_directory" entry is removed and result is
          // handed to pickLogDirectory rather than answered here.
          if (clearPath) {
            activity.getPreferences(Context.MODE_PRIVATE).edit().remove("wearable_log_directory").apply();
            activity.pickLogDirectory(result);
            return;
          }
          // Without clearPath the permission failure is reported directly, and its message may be
          // null.
          result.error("READ_FAILED", securityException.getMessage(), null);
          break;
        }
    }
  }
}
