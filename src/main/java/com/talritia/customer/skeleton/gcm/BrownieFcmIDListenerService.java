/*
 * When Firebase reports a refreshed instance ID token, starts BrownieFcmRegistrationIntentService
 * so the new token gets registered.
 */
package com.talritia.customer.skeleton.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class BrownieFcmIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, BrownieFcmRegistrationIntentService.class));
    }

}
