/*
 * A zero-argument Kotlin function source whose get returns a single value.
 */
package app.sources;

import kotlin.jvm.functions.Function0;

public interface ValueSource extends BaseSource, Function0 {
    Object get();
}
