/*
 * Declares one operation that maps a byte array and a size to a new byte array.
 */
package unnamed;

public interface ByteTransform {

    byte[] transform(byte[] data, int size);

}
