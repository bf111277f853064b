/*
 * Drives the phone-side wearable APIs (NotifyApi, NodeApi, MessageApi) under Robolectric and
 * checks that each request crosses the bound OronBoxWearableService and becomes a method call on
 * the xms channel, where a DartExecutor handler answers in Dart's place. setUp wires the binding,
 * the channel and a default answer table. Each test then adds or overrides entries in answers,
 * starts Task objects and pumps the main looper through await. Afterwards it inspects both the
 * Task outcome and the calls the Dart side recorded. Some tests also call from the Dart side into
 * the app through invokeMethod to reach registered listeners.
 */
package org.lantevik.oronbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.notify.NotifyApi;
import com.xiaomi.xms.wearable.tasks.Task;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantevik.oronbox.xms.internal.PackageCandidates;
import org.lantevik.oronbox.xms.internal.WearableConnectionManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The XMS client binds this app's own service, which asks the Dart side (played here). */
@RunWith(RobolectricTestRunner.class)
public class XmsTest {
  private static final String PKG = "org.lantevik.oronbox";
  private static final String CHANNEL = "org.lantevik.oronbox/xms";
  /**
   * Sentinel compared by identity in the Dart handler; an answer function returning it makes Dart
   * reply with error code DART and message refused, which tests then find in Task exceptions.
   */
  private static final Object FAIL = new Object();

  private final DartExecutor dart = new DartExecutor();
  /**
   * Every call the app sent to the Dart side, in arrival order; argsOf reads it after each await,
   * and the copy-on-write list can be iterated while the handler still adds to it.
   */
  private final List<MethodCall> calls = new CopyOnWriteArrayList<>();
  // Dart's answer by method; FAIL answers an error, a missing method is not implemented.
  private final Map<String, Function<Map, Object>> answers = new ConcurrentHashMap<>();
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // These static fields outlive a single test, so they are reset before the service is built and
    // each test starts binding from scratch.
    WearableConnectionManager.instance = null;
    MessageApi.listeners.clear();
    // Makes a package lookup for this process's uid yield PKG; the tests later see PKG arrive as
    // the packageName of verifyCaller and sendMessage.
    shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), PKG);
    OronBoxWearableService service = Robolectric.buildService(OronBoxWearableService.class).create().get();
    // Any bindService with this action and package gets the binder from this service's onBind, so
    // the APIs reach this very service object in-process.
    Intent intent = new Intent("com.xiaomi.wearable.XMS_WEARABLE_SERVICE").setPackage(PKG);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(PKG, OronBoxWearableService.class.getName()), service.onBind(intent));
    // The service's channel shares the DartExecutor whose Dart-side handler is installed next; a
    // call sent before that handler exists would be answered as not implemented.
    OronBoxWearableService.setChannel(new MethodChannel(dart, CHANNEL));
    // Plays Dart: records the call, then answers from the table: no entry gives notImplemented,
    // FAIL gives an error, and any other value, null included, is the success value.
    dart.setDartMethodHandler(CHANNEL, (call, result) -> {
      calls.add(call);
      Function<Map, Object> answer = answers.get(call.method);
      if (answer == null) {
        result.notImplemented();
        return;
      }
      Object value = answer.apply((Map) call.arguments);
      if (value == FAIL) {
        result.error("DART", "refused", null);
      } else {
        result.success(value);
      }
    });
    // Defaults every test relies on: verifyCaller accepts only the packageName PKG, and
    // getConnectedNodes reports one node, id n1 and name Band, as a list of maps.
    answers.put("verifyCaller", args -> PKG.equals(args.get("packageName")));
    answers.put("getConnectedNodes", args -> List.of(Map.of("id", "n1", "name", "Band")));
  }

  /**
   * Polls up to 500 rounds, idling the main looper and sleeping 10 ms each, so a task gets at
   * least about 5 s; a last idle runs posted callbacks, then it asserts completion and returns the
   * result, or null when the task failed.
   */
  private static <T> T await(Task<T> task) {
    for (int i = 0; i < 500 && !task.isComplete(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("task completed", task.isComplete());
    return task.isSuccessful() ? task.getResult() : null;
  }

  /**
   * Arguments of each recorded call to method, in call order; an empty list means that method
   * never reached Dart.
   */
  private List<Map> argsOf(String method) {
    List<Map> found = new ArrayList<>();
    for (MethodCall call : calls) {
      if (call.method.equals(method)) found.add((Map) call.arguments);
    }
    return found;
  }

  @Test
  public void sendNotifyReachesDartAndCompletesTask() {
    // The answer keys on the title, so the "Fails" notification is refused while the other one
    // succeeds.
    answers.put("sendNotify", args -> "Fails".equals(args.get("title")) ? FAIL : null);
    NotifyApi api = new NotifyApi(app);
    Task<?> sent = api.sendNotify("n1", "Hello", "From the phone");
    Task<?> refused = api.sendNotify("n1", "Fails", "x");
    await(sent);
    await(refused);
    assertTrue(sent.isSuccessful());
    assertFalse(refused.isSuccessful());
    assertTrue(refused.getException().getMessage().contains("refused"));
    // Only the first recorded call is checked; the body text arrives under the key message and the
    // node under nodeId.
    Map args = argsOf("sendNotify").get(0);
    assertEquals("n1", args.get("nodeId"));
    assertEquals("From the phone", args.get("message"));
  }

  @Test
  public void nodeApiCallsReachDart() {
    answers.put("isWearAppInstalled", args -> PKG.equals(args.get("packageName")));
    NodeApi api = new NodeApi(app);
    List<Node> nodes = await(api.getConnectedNodes());
    assertEquals("n1", nodes.get(0).id);
    assertEquals("Band", nodes.get(0).name);
    assertEquals(Boolean.TRUE, await(api.isWearAppInstalled("n1")));
    // Overriding the default after the first calls makes Dart refuse the next getConnectedNodes,
    // and the Task reports that as a failure.
    answers.put("getConnectedNodes", args -> FAIL);
    Task<List<Node>> failed = api.getConnectedNodes();
    await(failed);
    assertFalse(failed.isSuccessful());
  }

  @Test
  public void sendMessageReachesDartAndReportsFailure() {
    // An empty payload makes Dart refuse, so one method is seen both to succeed and to fail.
    answers.put("sendMessage", args -> ((byte[]) args.get("payload")).length == 0 ? FAIL : null);
    MessageApi api = new MessageApi(app);
    Task<?> sent = api.sendMessage("n1", new byte[] {1, 2});
    await(sent);
    assertTrue(sent.isSuccessful());
    Map args = argsOf("sendMessage").get(0);
    // sendMessage was given only a node and bytes, yet Dart also receives packageName, equal to
    // PKG.
    assertEquals(PKG, args.get("packageName"));
    assertArrayEquals(new byte[] {1, 2}, (byte[]) args.get("payload"));
    Task<?> failed = api.sendMessage("n1", new byte[0]);
    await(failed);
    assertFalse(failed.isSuccessful());
  }

  @Test
  public void callerRefusedByDartIsNotServed() {
    // With verifyCaller refusing, the Task fails with signature verify failed and sendMessage
    // never reaches Dart, while verifyCaller itself was asked with PKG.
    answers.put("verifyCaller", args -> false);
    answers.put("sendMessage", args -> null);
    Task<?> sent = new MessageApi(app).sendMessage("n1", new byte[] {1});
    await(sent);
    assertFalse(sent.isSuccessful());
    assertTrue(sent.getException().getMessage().contains("signature verify failed"));
    assertTrue(argsOf("sendMessage").isEmpty());
    assertEquals(PKG, argsOf("verifyCaller").get(0).get("packageName"));
  }

  @Test
  public void messageFromDartReachesListenerUntilItsBinderDies() {
    List<String> heard = new CopyOnWriteArrayList<>();
    IMessageListener listener = new IMessageListener.Default() {
      @Override
      public void onMessageReceived(String nodeId, byte[] bytes) {
        heard.add(nodeId + ":" + new String(bytes));
      }
    };
    // The listener is registered and its Task awaited before Dart sends anything.
    assertNotNull(await(new MessageApi(app).addListener("n1", listener)));
    Map<String, Object> message = Map.of("packageName", PKG, "nodeId", "n1", "payload", "hi".getBytes());
    // Dart sends a message for PKG and node n1; the app answers true, and the listener receives
    // the payload, recorded as n1:hi.
    assertEquals(Boolean.TRUE, dart.invokeMethod(CHANNEL, "onMessageReceived", message).value);
    assertEquals(List.of("n1:hi"), heard);

    // The death recipient on MessageApi.dispatcher's binder, once fired, must drop the listener:
    // the same message then answers false and heard keeps a single entry.
    List<IBinder.DeathRecipient> recipients = shadowOf((Binder) MessageApi.dispatcher.asBinder()).getDeathRecipients();
    assertEquals(1, recipients.size());
    recipients.get(0).binderDied();
    assertEquals(Boolean.FALSE, dart.invokeMethod(CHANNEL, "onMessageReceived", message).value);
    assertEquals(1, heard.size());
  }

  @Test
  public void queryAnswersStatusItemsAndInterruptsSleep() {
    // Dart returns 2 for type 1 and 80 for any other type; the app puts the value in the Bundle
    // under connection_status for item 1 and battery_status for item 5.
    answers.put("query", args -> Map.of("value", ((Integer) args.get("type")) == 1 ? 2 : 80));
    NodeApi api = new NodeApi(app);
    Bundle connection = await(api.query("n1", new DataItem(1)));
    assertEquals(2, connection.getInt("connection_status"));
    Bundle battery = await(api.query("n1", new DataItem(5)));
    assertEquals(80, battery.getInt("battery_status"));
    // Item type 3 fails with interrupted without asking Dart: only the two earlier query calls are
    // recorded.
    Task<Bundle> sleep = api.query("n1", new DataItem(3));
    await(sleep);
    assertFalse(sleep.isSuccessful());
    assertTrue(sleep.getException().getMessage().contains("interrupted"));
    assertEquals(2, argsOf("query").size());
  }

  @Test
  public void dataChangeFromDartReachesRegisteredListener() throws Exception {
    List<Integer> heard = new CopyOnWriteArrayList<>();
    // Registers straight on the running service's binder, bypassing the client APIs.
    OronBoxWearableService.instance.binder.registerDataListener(new DataItem(5),
        new com.xiaomi.xms.wearable.node.IDataListener.Default() {
          @Override
          public void onDataChanged(String nodeId, DataItem item, Bundle bundle) {
            heard.add(bundle.getInt("battery_status"));
          }
        });
    // Idling runs anything the registration posted to the main looper before Dart calls in.
    shadowOf(Looper.getMainLooper()).idle();
    // A change of type 2 finds no matching listener and answers false; type 5 matches the
    // registered DataItem, answers true and hands 64 to it under battery_status.
    assertEquals(Boolean.FALSE, dart.invokeMethod(CHANNEL, "onDataChanged", Map.of("type", 2, "value", true)).value);
    assertEquals(Boolean.TRUE, dart.invokeMethod(CHANNEL, "onDataChanged", Map.of("type", 5, "value", 64)).value);
    assertEquals(List.of(64), heard);
  }

  @Test
  public void managerSkipsCandidateWithoutServiceAndFailsQueuedOperationsWhenNoneLeft() throws Exception {
    ComponentName component = new ComponentName(PKG, OronBoxWearableService.class.getName());
    // With the service removed no candidate package offers it, so the queued getConnectedNodes
    // fails with exactly this message.
    android.content.pm.ServiceInfo info = shadowOf(app.getPackageManager()).removeService(component);
    NodeApi api = new NodeApi(app);
    Task<List<Node>> none = api.getConnectedNodes();
    await(none);
    assertEquals("No wearable service to bind", none.getException().getMessage());

    // Next candidates: one without the service, then this app with it back.
    shadowOf(app.getPackageManager()).addOrUpdateService(info);
    // Re-adding the filter lets the service resolve again for the XMS action.
    shadowOf(app.getPackageManager()).addIntentFilterForService(component,
        new android.content.IntentFilter("com.xiaomi.wearable.XMS_WEARABLE_SERVICE"));
    // packageCandidates is private, so it is replaced by reflection on the manager instance left
    // by the failed attempt; the first candidate lacks the service and is skipped, and the
    // connection lands on PKG.
    java.lang.reflect.Field candidates = WearableConnectionManager.class.getDeclaredField("packageCandidates");
    candidates.setAccessible(true);
    candidates.set(WearableConnectionManager.instance,
        new PackageCandidates(new ArrayList<>(Arrays.asList("com.mi.health", PKG))));
    List<Node> nodes = await(api.getConnectedNodes());
    assertEquals("n1", nodes.get(0).id);
    assertEquals(PKG, WearableConnectionManager.instance.connectedPackage);
  }
}
