// STAND-IN for the interface of Google Play's in-app billing service (see the class comment).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * STAND-IN: the interface of Google Play's in-app billing service (API version 3), which the app
 * side normally generates from Google's AIDL file. Only the members that BillingHelper calls are
 * here, and Stub serves a service in the same process only (no Parcel proxy for a remote one).
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder)
        {
            // If the binder has no local interface, this returns null; Google's generated Stub
            // wraps such a binder in a Proxy instead.
            return binder == null ? null : (IInAppBillingService)binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
