package unnamed;

// The context of a task that runs with no context of its own.
public enum EmptyContext {
    INSTANCE
}
