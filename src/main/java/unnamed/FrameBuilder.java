package unnamed;

public class FrameBuilder {
    public final Frame frame;

    public FrameBuilder(Frame frame) {
        this.frame = frame;
    }

    // A new builder over the same frame.
    public FrameBuilder copy() {
        return new FrameBuilder(frame);
    }
}
