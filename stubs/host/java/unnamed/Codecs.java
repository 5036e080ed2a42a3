/*
 * Stand-in for the Flutter embedding's message codecs; the settings channel sends JSON.
 */
package unnamed;

public final class Codecs {
    public static final String SETTINGS_CODEC = "json";
}
