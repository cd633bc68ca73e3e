/*
 * Stand-in, not the market's code: the market's AIDL binder interface for in-app billing
 * (com.android.vending.billing.IMarketBillingService), as the app calls it. Only a binder in the
 * same process is served (Stub.asInterface of a local Stub), which is all the host here binds.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, where the AIDL-generated Stub would wrap
         * it in a proxy.
         */
        public static IMarketBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
