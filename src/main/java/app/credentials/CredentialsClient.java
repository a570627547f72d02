/*
 * Connects to the credentials service named by E and F through the superclass, passing 68, the
 * common settings and both callbacks to its constructor. The constructor feeds the given options,
 * or r1.g_2.d when they are null, into an f_2 builder, adds Scopes.defaultScopes(), and keeps the
 * built settings, which A returns as a Bundle. s turns the service binder into a
 * CredentialsService.
 */
package app.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import x1.f_2.a_2;
import x1.f_2.b_2;

import r1.f_2;

import z1.d_2;
import z1.g_2;

public final class CredentialsClient extends g_2 {
    private final r1.g_2 clientSettings;

    public CredentialsClient(Context context, Looper looper, d_2 commonSettings, r1.g_2 options, a_2 connectionCallbacks, b_2 connectionFailedListener) {
        super(context, looper, 68, commonSettings, connectionCallbacks, connectionFailedListener);
        f_2 builder = new f_2(options == null ? r1.g_2.d : options);
        builder.a(Scopes.defaultScopes());
        clientSettings = new r1.g_2(builder);
    }

    @Override
    protected final Bundle A() {
        return clientSettings.a();
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int g() {
        return 12800000;
    }

    @Override
    protected final IInterface s(IBinder iBinder) {
        // A null binder yields null rather than a wrapper.
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the service was attached in this same
        // process; otherwise the binder is wrapped in a new CredentialsService.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        if (localInterface instanceof CredentialsService) {
            return (CredentialsService) localInterface;
        }
        return new CredentialsService(iBinder);
    }
}
