/*
 * Two-step continuation for reading a data item from the wearable service. The kind-0 step either
 * fails types 3 and 4 at once or invokes "query" with the item's type. It passes a kind-1
 * DataItemFunction as the success continuation and a DataCallbackFunction as the failure
 * continuation. The kind-1 step turns the Map reply into a Bundle keyed by the item type and hands
 * it to onResult.
 */
package app.channel;

import app.core.NoValue;
import app.function.UnaryFunction;
import app.runtime.ObjectChecks;
import android.os.Bundle;

import java.util.Collections;
import java.util.Map;

import org.lantevik.oronbox.OronBoxWearableService;

public final class DataItemFunction implements UnaryFunction {
  public final int kind;

  public final com.xiaomi.xms.wearable.node.DataItem item;

  public final com.xiaomi.xms.wearable.node.IDataCallback callback;

  /**
   * Builds the request step (kind 0); the service argument is not stored.
   */
  public DataItemFunction(
          com.xiaomi.xms.wearable.node.DataItem item,
          com.xiaomi.xms.wearable.node.IDataCallback callback,
          OronBoxWearableService service) {
    this.kind = 0;
    this.item = item;
    this.callback = callback;
  }

  /**
   * Builds the reply step (kind 1), which the request step passes to invokeMethod as its success
   * continuation.
   */
  public DataItemFunction(
      com.xiaomi.xms.wearable.node.DataItem item,
      com.xiaomi.xms.wearable.node.IDataCallback callback) {
    this.kind = 1;
    this.item = item;
    this.callback = callback;
  }

  @Override
  public final Object resume(Object value) {
    switch (kind) {
      case 0:
        {
          com.xiaomi.xms.wearable.node.DataItem item = this.item;
          com.xiaomi.xms.wearable.node.IDataCallback callback = this.callback;
          // Types 3 and 4 are never queried; the callback receives RESULT_INTERRUPTED instead.
          if (item != null && item.getType() == 3
              || item != null && item.getType() == 4) {
            if (callback != null) {
              callback.onFailure(com.xiaomi.xms.wearable.Status.RESULT_INTERRUPTED);
            }
          } else {
            // A null item is sent as type 0, and the reply step then adds no key to the Bundle.
            Map queryParams =
                Collections.singletonMap(
                    "type", Integer.valueOf(item != null ? item.getType() : 0));
            OronBoxWearableService.invokeMethod(
                "query",
                queryParams,
                new DataItemFunction(item, callback),
                new DataCallbackFunction(callback, 1));
          }
          break;
        }
      default:
        {
          Bundle bundle = new Bundle();
          // A reply that is not a Map is replaced by an empty map before the lookups below.
          Map map = value instanceof Map ? (Map)value : null;
          if (map == null) {
            map = Collections.emptyMap();
          }
          com.xiaomi.xms.wearable.node.DataItem item = this.item;
          Integer type = item != null ? item.getType() : null;
          // Types 1 and 5 store an int that is 0 when "value" is missing or not a Number. Types 2
          // to 4 store a boolean that is true only for Boolean.TRUE, and any other type leaves the
          // Bundle empty. For example, type 5 with {"value": 87} gives battery_status=87.
          if (type != null && type.intValue() == 1) {
            Object statusValue = map.get("value");
            Number statusNumber = statusValue instanceof Number ? (Number)statusValue : null;
            bundle.putInt(
                "connection_status", statusNumber != null ? statusNumber.intValue() : 0);
          } else if (type != null && type.intValue() == 2) {
            bundle.putBoolean(
                "charging_status", ObjectChecks.areEqual(map.get("value"), Boolean.TRUE));
          } else if (type != null && type.intValue() == 3) {
            bundle.putBoolean(
                "sleep_status", ObjectChecks.areEqual(map.get("value"), Boolean.TRUE));
          } else if (type != null && type.intValue() == 4) {
            bundle.putBoolean(
                "wearing_status", ObjectChecks.areEqual(map.get("value"), Boolean.TRUE));
          } else if (type != null && type.intValue() == 5) {
            Object battValue = map.get("value");
            Number battNumber = battValue instanceof Number ? (Number)battValue : null;
            bundle.putInt("battery_status", battNumber != null ? battNumber.intValue() : 0);
          }
          com.xiaomi.xms.wearable.node.IDataCallback callback = this.callback;
          if (callback != null) {
            // onResult runs whenever a callback exists, even when the Bundle is empty.
            callback.onResult(item, bundle);
          }
          break;
        }
    }
    return NoValue.INSTANCE;
  }
}
