package app.sources;

import invokers.NoArgInvoker;

/**
 * A source that produces its value with no argument, via get().
 */
public interface ValueSource extends BaseSource, NoArgInvoker {
    Object get();
}
