/*
 * Stand-in for Google Play's licensing service interface (an AIDL file apps copy in), written for
 * this app; the service itself is not on this machine, see LicensingServiceStandIn.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    /**
     * Base of an in-process service; asInterface finds it through the binder it is bound with.
     */
    abstract class Stub extends Binder implements ILicensingService {
        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicensingService asInterface(IBinder binder) {
            // A remote binder yields null here, whereas the AIDL-generated asInterface wraps it in
            // a Proxy.
            return binder == null ? null : (ILicensingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
