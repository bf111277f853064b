/*
 * Tests small library pieces under Robolectric: EnumList's lookups and range errors, backward and
 * forward seeks on SeekableByteOrderedInputStream, the pair-state message WearableLogTask sends
 * through UniversalBleCallbackChannel, and how RemoteCallOrReply and ChannelReply turn a reply
 * into a ResultEnvelope. The reply tests share replyAll, which sends a one-element list, a
 * three-element list and null through the same reply object and expects exactly one envelope per
 * reply, in that order. The pair-state test stands up its own Dart handlers on a bare engine and
 * records what arrives.
 */
package org.lantevik.oronbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.channel.WearableLogTask;
import app.channel.reply.ChannelReply;
import app.channel.reply.FlutterError;
import app.channel.reply.UniversalBleCallbackChannel;
import app.channel.reply.UniversalBleHost;
import app.collections.EnumList;
import app.core.NoValue;
import app.exif.SeekableByteOrderedInputStream;
import app.function.UnaryFunction;
import com.xiaomi.xms.wearable.message.RemoteCallOrReply;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pigeon.DataReplyCallback;
import pigeon.DataResultCallback;
import pigeon.ItemReplyCallback;
import pigeon.ItemResultCallback;
import pigeon.ResultData;
import pigeon.ResultItem;
import result.ErrorEnvelope;
import result.ResultEnvelope;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
  /**
   * Two and Three overlap in ordinals 0 and 1, so the tests can tell a match by identity from a
   * match by ordinal; Z's ordinal 2 lies past Two's end.
   */
  enum Two { A, B }
  enum Three { X, Y, Z }

  /**
   * Base name of the pair-state channel; a non-empty suffix is appended after a dot, as the second
   * registered handler shows.
   */
  private static final String PAIR =
      "dev.flutter.pigeon.universal_ble.UniversalBleCallbackChannel.onPairStateChange";

  @Test
  public void enumListMatchesOnlyItsOwnConstants() {
    EnumList list = new EnumList(Two.values());
    assertTrue(list.contains(Two.B));
    assertEquals(1, list.indexOf(Two.B));
    assertEquals(1, list.lastIndexOf(Two.B));
    // Same ordinal, other enum; and an ordinal past the end.
    assertFalse(list.contains(Three.Y));
    assertEquals(-1, list.indexOf(Three.Y));
    assertEquals(-1, list.lastIndexOf(Three.Y));
    assertFalse(list.contains(Three.Z));
    assertEquals(-1, list.indexOf(Three.Z));
    // A String holding a constant's name is not that constant.
    assertFalse(list.contains("A"));
  }

  @Test
  public void enumListGetOutOfRangeNamesIndexAndSize() {
    EnumList list = new EnumList(Two.values());
    assertSame(Two.A, list.get(0));
    // 5 is past the end and -1 below zero; both must throw with a message naming the index and
    // size 2.
    for (int index : new int[] {5, -1}) {
      try {
        list.get(index);
        fail();
      } catch (IndexOutOfBoundsException e) {
        assertEquals("index: " + index + ", size: 2", e.getMessage());
      }
    }
  }

  @Test
  public void seekGoesBackwardsAndForwards() throws Exception {
    byte[] bytes = new byte[10];
    // Byte i holds 10 + i, so each value read shows where it came from: position 2 gives 12.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (10 + i);
    SeekableByteOrderedInputStream in = new SeekableByteOrderedInputStream(bytes);
    // Reading six bytes moves position from 0 to 6.
    in.read(new byte[6], 0, 6);
    assertEquals(6, in.position);
    in.seek(2);
    assertEquals(2, in.position);
    assertEquals(12, in.read());
    in.seek(8);
    assertEquals(8, in.position);
    assertEquals(18, in.read());
    // After the read at 8 the position is 9, so seeking to 1 checks a long backward move.
    in.seek(1);
    assertEquals(11, in.read());
    try {
      // The stream has only 10 bytes, so a seek to 11 must throw EOFException.
      in.seek(11);
      fail();
    } catch (EOFException expected) {
    }
  }

  @Test
  public void pairStateChangeIsSentWithAndWithoutSuffix() {
    // A bare engine is enough, since the test registers the Dart-side handlers itself.
    DartExecutor dart = new FlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor();
    List<Object> seen = new ArrayList<>();
    for (String name : new String[] {PAIR, PAIR + ".7"}) {
      // Each handler records its channel name with the decoded message and answers an empty list.
      dart.setDartMessageHandler(name, (message, reply) -> {
        seen.add(Arrays.asList(name, message));
        reply.reply(Arrays.asList());
      });
    }
    UniversalBleHost host = new UniversalBleHost();
    // With callbackChannel still null the run sends nothing, so seen ends with only two entries.
    new WearableLogTask(host, "dev1", true, "p1").run(); // no callback channel: nothing sent
    // An empty suffix sends on PAIR as is; suffix 7 sends on PAIR + ".7".
    host.callbackChannel = new UniversalBleCallbackChannel(dart, "");
    new WearableLogTask(host, "dev1", true, "p1").run();
    host.callbackChannel = new UniversalBleCallbackChannel(dart, "7");
    new WearableLogTask(host, "dev2", false, null).run();
    // Each message is the list of device id, flag and last string, with a null string passed
    // through unchanged.
    assertEquals(Arrays.asList(Arrays.asList(PAIR, Arrays.asList("dev1", true, "p1")),
        Arrays.asList(PAIR + ".7", Arrays.asList("dev2", false, null))), seen);
  }

  /**
   * Item implements both result types, so one instance serves every callback kind.
   */
  static final class Item implements ResultItem, ResultData {}

  /**
   * An error reply becomes a ResultEnvelope whose value is an ErrorEnvelope wrapping a
   * FlutterError with code, message and details.
   */
  private static void assertError(ResultEnvelope r, String code, String message, Object details) {
    assertTrue(r.value instanceof ErrorEnvelope);
    FlutterError e = (FlutterError) ((ErrorEnvelope) r.value).exception;
    assertEquals(code, e.code);
    assertEquals(message, e.getMessage());
    assertEquals(details, e.details);
  }

  /** Replies a list of one, a list of three and no list (nothing answered) through reply. */
  private static void replyAll(BasicMessageChannel.Reply<Object> reply, Object value) {
    reply.reply(Arrays.asList(value));
    // A three-element list is read as error code, message and details.
    reply.reply(Arrays.asList("E1", "bad", "more"));
    reply.reply(null);
  }

  @Test
  public void pigeonReplyOfEachKindGivesTheRightEnvelope() {
    List<ResultEnvelope> got = new ArrayList<>();
    // callbacks[kind - 2] pairs kinds 2 to 5 with the item reply, item result, data reply and data
    // result callbacks in that order; each cast fixes which interface the method reference
    // implements, and all feed got.
    UnaryFunction[] callbacks = {(ItemReplyCallback) got::add, (ItemResultCallback) got::add,
        (DataReplyCallback) got::add, (DataResultCallback) got::add};
    Item item = new Item();
    for (int kind = 2; kind <= 5; kind++) {
      got.clear();
      // The channel name given here reappears in the channel-error message, so each kind gets its
      // own name.
      replyAll(new RemoteCallOrReply(callbacks[kind - 2], "chan" + kind, kind), item);
      assertEquals(3, got.size());
      assertSame(item, got.get(0).value);
      assertError(got.get(1), "E1", "bad", "more");
      assertError(got.get(2), "channel-error",
          "Unable to establish connection on channel: 'chan" + kind + "'.", "");
    }
  }

  @Test
  public void channelReplyOfEachModeGivesTheRightEnvelope() {
    List<Object> got = new ArrayList<>();
    // For modes 0, 1 and 3 a successful reply delivers NoValue.INSTANCE instead of the replied
    // element.
    for (int mode : new int[] {0, 1, 3}) {
      got.clear();
      // ChannelReply hands Objects to got::add, which are cast back to ResultEnvelope below.
      replyAll(new ChannelReply(got::add, "ch" + mode, mode), null);
      assertEquals(3, got.size());
      assertSame(NoValue.INSTANCE, ((ResultEnvelope) got.get(0)).value);
      assertError((ResultEnvelope) got.get(1), "E1", "bad", "more");
      assertError((ResultEnvelope) got.get(2), "channel-error",
          "Unable to establish connection on channel: 'ch" + mode + "'.", "");
    }
  }
}
