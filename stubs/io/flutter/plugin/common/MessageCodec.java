// Stand-in for the Flutter embedding (no registry serves it): the stand-in messenger carries objects
// as they are, so a codec only names the format a channel uses.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
