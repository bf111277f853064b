/*
 * Like SocketWriteTask, one Runnable whose kind decides how its three Object fields are cast. Kind
 * 3 reads a result, an ObjectRef and bytes. Kind 4 reads an activity, a result and a URL string.
 * Every other kind reads a manager, an interface and an Operation. Kind 3 calls success directly,
 * so it has to run on Flutter's platform thread. Kind 4 only starts a worker that calls the static
 * resolve, and returns at once.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

import app.core.ObjectRef;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.xiaomi.xms.wearable.IWearableInterface;

import org.lantevik.oronbox.MainActivity;
import org.lantevik.oronbox.xms.internal.Operation;
import org.lantevik.oronbox.xms.internal.WearableConnectionManager;

/**
 * Kind 3 answers a wearable log ZIP's name and bytes; kind 4 resolves a URL to the address it
 * settles on after its redirects; kind 7 runs an operation on a connected wearable service.
 */
public final class UrlResolveTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;

  public UrlResolveTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 3: {
        Map<String, Object> answer = new HashMap<>();
        // The name is taken from the ObjectRef when the task runs, so a value assigned to element
        // after construction is the one answered.
        answer.put("name", ((ObjectRef) second).element);
        answer.put("bytes", third);
        ((MethodChannel.Result) first).success(answer);
        return;
      }
      case 4: {
        MainActivity activity = (MainActivity) first;
        MethodChannel.Result result = (MethodChannel.Result) second;
        String url = (String) third;
        // The network is not used on the main thread; the answer comes back on it.
        new Thread(() -> {
          try {
            String resolved = resolve(url);
            activity.mainHandler.post(() -> result.success(resolved));
          } catch (IOException | RuntimeException e) {
            activity.mainHandler.post(() -> result.error("RESOLVE_FAILED", e.getMessage(), null));
          }
        }).start();
        return;
      }
      default:
        ((WearableConnectionManager) first).runOperation((IWearableInterface) second, (Operation) third);
    }
  }

  // Follows up to 10 redirects by hand, so a change of scheme is followed too.
  public static String resolve(String address) throws IOException {
    URL url = new URL(address);
    // hop counts requests, and 0 to 10 allows 11 of them. A chain of exactly 10 redirects still
    // resolves, and an eleventh redirect ends the loop and throws.
    for (int hop = 0; hop <= 10; hop++) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        int code = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        // Any status outside 300 to 399, errors such as 404 included, or a 3xx without Location
        // ends the chain at the current URL. Example: a 301 to /b followed by a 200 answers the /b
        // address, because a relative Location is resolved against the current URL.
        if (code < 300 || code >= 400 || location == null) {
          return url.toString();
        }
        url = new URL(url, location);
      } finally {
        connection.disconnect();
      }
    }
    throw new IOException("Too many redirects: " + address);
  }
}
