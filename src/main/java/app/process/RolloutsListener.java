/*
 * Subscribes a rollouts-state subscriber for the given user metadata to the remote-config interop
 * once the deferred registrar supplies it. Null metadata only logs a warning.
 */
package app.process;

import deferred.Deferred;
import interop.RemoteConfigInterop;
import metadata.UserMetadata;

public class RolloutsListener {
    private final Deferred registrar;

    public RolloutsListener(Deferred registrar) {
        this.registrar = registrar;
    }

    public void registerRolloutsListener(UserMetadata userMetadata) {
        // Ensure userMetadata is not null
        if (userMetadata == null) {
            Logger.getLogger().warn("Didn't successfully register with UserMetadata for rollouts listener");
            return;
        }

        // Create RolloutsStateSubscriber
        RolloutsStateSubscriber subscriber = new RolloutsStateSubscriber(userMetadata);

        // Register with the registrar
        Deferred registrar = this.registrar;

        // The subscriber is built before deferring so that the callback captures it. Registration
        // and its debug log happen only when the registrar invokes this callback with a provider.
        registrar.whenAvailable(provider -> {
            // Resolve the RemoteConfigInterop instance
            RemoteConfigInterop remoteConfigInteropDeferred = (RemoteConfigInterop) provider.get();

            // Subscribe using the registered subscriber
            remoteConfigInteropDeferred.registerRolloutsStateSubscriber("firebase", subscriber);

            // Log registration
            Logger logger = Logger.getLogger();
            logger.debug("Registering RemoteConfig Rollouts subscriber");
        });
    }
}
