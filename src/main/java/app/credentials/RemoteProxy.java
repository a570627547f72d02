/*
 * Client-side base for binder calls. A subclass gets a request Parcel from newRequestParcel, which
 * already carries the interface descriptor token, writes its arguments into it, and passes it to
 * transact with a method code. transact sends it synchronously and rethrows any exception the
 * remote side wrote into the reply. It recycles both parcels, so the request must not be used
 * after the call.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String interfaceDescriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        binder = remote;
        interfaceDescriptor = descriptor;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(interfaceDescriptor);
        return request;
    }

    protected final void transact(int i, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(i, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }
}
