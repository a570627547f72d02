/*
 * Declares a binder interface for a wrapped object. Stub's asInterface turns an IBinder into one,
 * returning the in-process implementation when the binder holds one, and otherwise an
 * ObjectWrapperProxy that forwards calls to the remote side.
 */
package dynamic;

import com.google.android.gms.internal.common.zzb;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {
    public static abstract class Stub extends zzb implements ObjectWrapper {
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        // Returns the local implementation if present, otherwise a proxy for the remote binder
        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The descriptor must match the one passed in both constructors, or the local lookup
            // misses.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(iBinder);
        }
    }
}
