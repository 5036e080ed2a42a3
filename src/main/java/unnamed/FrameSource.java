/*
 * Declares one method that hands a Frame to its caller.
 */
package unnamed;

public interface FrameSource {
    Frame getFrame();
}
