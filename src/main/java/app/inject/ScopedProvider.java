/*
 * Wraps a Provider so that after its first get() the same instance is returned from every call,
 * using double-checked locking over a volatile cache that starts at the UNINITIALIZED sentinel.
 * The lock is reentrant, so a recursive call made while the delegate runs can store its own result
 * first. resolve then insists that the outer result is the identical object.
 */
package app.inject;

import javax.inject.Provider;

public final class ScopedProvider implements Provider {

    /** Sentinel object which represents uninitialized state. */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object cachedInstance = UNINITIALIZED;
    private volatile Provider provider;

    private ScopedProvider(Provider p) {
        provider = p;
    }

    public static Provider of(Provider delegate) {
        Preconditions.requireNonNull(delegate);
        // Already-scoped providers are returned unchanged, so wrapping twice never adds a second
        // cache layer.
        if (delegate instanceof ScopedProvider) {
            return delegate;
        }
        return new ScopedProvider(delegate);
    }

    private static Object resolve(Object currentInstance, Object newInstance) {
        if (currentInstance != UNINITIALIZED) {
            if (currentInstance != newInstance) {
                throw new IllegalStateException("Scoped provider was invoked recursively "
                        + "returning different results: "
                        + currentInstance
                        + " & "
                        + newInstance
                        + ". This is likely due to a circular dependency.");
            }
            return newInstance;
        }
        return newInstance;
    }

    @Override
    public Object get() {
        Object resolved = cachedInstance;
        if (resolved == UNINITIALIZED) {
            synchronized (this) {
                resolved = cachedInstance;
                if (resolved == UNINITIALIZED) {
                    resolved = provider.get();
                    // The cache is read again after get() so that a recursive call is detected.
                    cachedInstance = resolve(cachedInstance, resolved);
                    // The delegate is no longer needed once a value is cached, so its reference is
                    // dropped.
                    provider = null;
                }
            }
        }
        return resolved;
    }
}
