package pigeon;

import result.ResultEnvelope;

public interface ItemResultCallback {
  void deliver(ResultEnvelope result);
}
