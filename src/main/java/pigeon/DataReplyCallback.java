package pigeon;

import result.ResultEnvelope;

public interface DataReplyCallback {
  void deliver(ResultEnvelope result);
}
