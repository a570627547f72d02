/*
 * Service-side base for binder calls that registers itself under the descriptor, so
 * queryLocalInterface in the same process returns this object directly. onTransact lets Binder
 * handle system codes and checks the caller's interface token on codes at or below 0xFFFFFF before
 * passing them to dispatchTransact.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    protected abstract boolean dispatchTransact(int i, Parcel parcel, Parcel parcel2, int i2);

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above 0xFFFFFF are system transactions, offered to Binder first.
        if (i > 16777215) {
            if (super.onTransact(i, parcel, parcel2, i2)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the request's token is not this
            // descriptor, so such a call never reaches dispatchTransact.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        // System codes that Binder does not handle also fall through to here.
        return dispatchTransact(i, parcel, parcel2, i2);
    }
}
