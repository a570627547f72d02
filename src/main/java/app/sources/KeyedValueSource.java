package app.sources;

import invokers.SingleArgInvoker;

/**
 * A source whose value depends on one key, passed to get(key).
 */
public interface KeyedValueSource extends BaseSource, SingleArgInvoker {
    Object get(Object key);
}
