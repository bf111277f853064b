package pigeon;

import result.ResultEnvelope;

public interface DataResultCallback {
  void deliver(ResultEnvelope result);
}
