/*
 * Stand-in for the Flutter embedding's named message channel on a messenger.
 */
package unnamed;

public final class MessageChannel {
    public final Messenger messenger;
    public final String name;
    public final Object codec;

    public MessageChannel(Messenger messenger, String name, Object codec, Object taskQueue, int version) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }
}
