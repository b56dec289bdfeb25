/*
 * Stand-in for the Play Store's billing service, handed to bindService by the start example and
 * the tests: billing is supported, nothing is owned, and every buy request is answered as not
 * bought (the user cancelled).
 */
package com.vending.billing.service;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidStore extends InAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", OK);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", USER_CANCELED);
        return answer;
    }
}
