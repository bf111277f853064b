package pigeon;

import result.ResultEnvelope;

public interface ItemReplyCallback {
  void deliver(ResultEnvelope result);
}
