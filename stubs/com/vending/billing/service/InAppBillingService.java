/*
 * Stand-in for the Play Store's in-app billing service interface (no registry serves it):
 * only the calls that IabHelper makes, and a Stub that hands a service in this process to its
 * caller (no remote proxy: there is no store process here).
 */
package com.vending.billing.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface InAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements InAppBillingService {
        private static final String DESCRIPTOR = "com.vending.billing.service.InAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof InAppBillingService ? (InAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
