/*
 * Client-side proxy for a remote ObjectWrapper binder, built by Stub.asInterface with the same
 * descriptor.
 */
package dynamic;

import com.google.android.gms.internal.common.zza;

import android.os.IBinder;

public final class ObjectWrapperProxy extends zza implements ObjectWrapper {
    ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
