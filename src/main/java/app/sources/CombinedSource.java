/*
 * Combines Kotlin's callable-reference and function interfaces, adding no members of its own.
 */
package app.sources;

import kotlin.Function;
import kotlin.reflect.KCallable;

public interface CombinedSource extends KCallable, Function {
}
