// Stand-in for the universal_ble Flutter plugin's callback channel (the plugin is not served here):
// the messenger, the channel-name suffix, and the codec its messages use.
package app.channel.reply;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public class q0_2 {
    public static final Codec c = new Codec();

    public final BinaryMessenger a;
    public final String b;

    public q0_2(BinaryMessenger messenger, String suffix) {
        this.a = messenger;
        this.b = suffix;
    }

    public static final class Codec {
        private final MessageCodec<Object> codec = new MessageCodec<Object>() { };

        public MessageCodec<Object> a() {
            return codec;
        }
    }
}
