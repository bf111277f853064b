/*
 * Bundles what a deferred screenshot save needs: the image bytes, the target name and the
 * MethodChannel.Result that must still be answered.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

// A screenshot save waiting for the storage permission.
public final class PendingScreenshotSave {
  public final byte[] bytes;
  public final String name;
  public final MethodChannel.Result result;

  public PendingScreenshotSave(byte[] bytes, String name, MethodChannel.Result result) {
    this.bytes = bytes;
    this.name = name;
    this.result = result;
  }
}
