/*
 * Marker interface joining Kotlin callable references into one source base type.
 */
package app.sources;

import kotlin.reflect.KCallable;

public interface BaseSource extends KCallable {
}
