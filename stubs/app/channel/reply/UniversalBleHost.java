// Stand-in for the universal_ble Flutter plugin's host (the plugin is not served here): holds the
// callback channel it reports pair-state changes on, or null.
package app.channel.reply;

public class UniversalBleHost {
    public UniversalBleCallbackChannel callbackChannel;
}
