/*
 * A one-argument Kotlin function source whose get returns the value for a key.
 */
package app.sources;

import kotlin.jvm.functions.Function1;

public interface KeyedValueSource extends BaseSource, Function1 {
    Object get(Object key);
}
