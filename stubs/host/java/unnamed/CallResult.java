/*
 * Stand-in for the Flutter embedding's method call result, which can also say that the method is
 * not implemented.
 */
package unnamed;

public interface CallResult extends ResultCallback {
    void notImplemented();
}
