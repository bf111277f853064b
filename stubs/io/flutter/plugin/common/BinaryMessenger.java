// Stand-in for the Flutter embedding (no registry serves it): carries messages between the app and
// the Dart side as Java objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives a message sent to a channel; reply answers it once. */
    interface MessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    void setMessageHandler(String channel, MessageHandler handler);

    /** Sends a message from the app to the Dart side; callback may be null. */
    void send(String channel, Object message, BinaryReply callback);
}
