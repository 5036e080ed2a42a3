/*
 * Wraps Objects.equals, which counts two nulls as equal, and reads a whole file into memory with
 * Files.readAllBytes.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

public final class Util {
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
