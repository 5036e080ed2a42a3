package unnamed;

public final class StreamUtils {
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean areEqual(Object a, Object b) {
        return Util.equal(a, b);
    }

    /**
     * Closes the resource after its block: when the block failed with cause, a failure to close
     * is added to cause instead of hiding it.
     */
    public static void closeFinally(AutoCloseable resource, Throwable cause) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Throwable error) {
            if (cause == null) {
                throw sneakyThrow(error);
            }
            cause.addSuppressed(error);
        }
    }

    public static void closeStream(AutoCloseable stream, Throwable cause) {
        closeFinally(stream, cause);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
