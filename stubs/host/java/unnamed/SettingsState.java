/*
 * Stand-in for the Flutter embedding's holder of the settings sent on the settings channel.
 */
package unnamed;

public final class SettingsState {
}
