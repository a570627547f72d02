/*
 * Static guard helpers that throw when a required value is null, either as an
 * IllegalStateException naming the class or as a NullPointerException.
 */
package app.inject;

public abstract class Preconditions {
    public static void checkSet(Object instance, Class clazz) {
        if (instance == null) {
            throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
        }
    }

    public static Object requireNonNull(Object object) {
        // Calling getClass dereferences the argument, so a null argument throws
        // NullPointerException here.
        object.getClass();
        return object;
    }

    public static Object checkNonNullProvided(Object value) {
        if (value == null) {
            throw new NullPointerException(
                "Cannot return null from a non-@Nullable @Provides method");
        }
        return value;
    }
}
