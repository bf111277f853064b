// Stand-in for the universal_ble Flutter plugin's callback channel (the plugin is not served here):
// the messenger, the channel-name suffix, and the codec its messages use.
package app.channel.reply;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public class UniversalBleCallbackChannel {
    public static final Companion Companion = new Companion();

    public final BinaryMessenger binaryMessenger;
    public final String messageChannelSuffix;

    public UniversalBleCallbackChannel(BinaryMessenger binaryMessenger, String messageChannelSuffix) {
        this.binaryMessenger = binaryMessenger;
        this.messageChannelSuffix = messageChannelSuffix;
    }

    public static final class Companion {
        private final MessageCodec<Object> codec = new MessageCodec<Object>() { };

        public MessageCodec<Object> getCodec() {
            return codec;
        }
    }
}
