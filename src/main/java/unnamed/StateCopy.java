/*
 * Wraps a Frame through FrameBuilder, returns it as a FrameSource, and clones through copy().
 */
package unnamed;

public final class StateCopy extends FrameBuilder implements FrameSource {
    @Override
    public final Frame getFrame() { return frame; }

    @Override
    public final Object clone() { return copy(); }

    public StateCopy(Frame frame) {
        super(frame);
    }
}
