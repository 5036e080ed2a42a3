/*
 * Opens a message channel named "flutter/settings" on the given messenger with the settings codec,
 * next to a fresh SettingsState.
 */
package unnamed;

public final class FlutterSettingsChannel {

    public final SettingsState state = new SettingsState();
    public final MessageChannel channel;

    public FlutterSettingsChannel(Messenger binaryMessenger) {
        channel = new MessageChannel(binaryMessenger, "flutter/settings", Codecs.SETTINGS_CODEC, null, 4);
    }
}
