/*
 * Base for the app's activities. It reports each onStart and onStop to CustomerApplication's
 * activity counter and calls onApplicationResumed when the application reports a return from the
 * background. It also offers shortcuts to the config and manifest and a network check.
 */
package com.talritia.customer.skeleton.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import com.talritia.customer.skeleton.CustomerApplication;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // super.onStart runs first; the hook does nothing unless a subclass overrides it.
        if (getCustomerApplication().onActivityStarted()) {
            onApplicationResumed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each onStop balances the onStart count, so a missing call would leave the app believing
        // it is still in the foreground.
        getCustomerApplication().onActivityStopped();
    }

    /**
     * Called when the app comes back to the foreground, not at its first start.
     */
    public void onApplicationResumed() {
    }

    public CustomerApplication getCustomerApplication() {
        return (CustomerApplication) getApplication();
    }

    public Config getConfig() {
        return getCustomerApplication().getConfig();
    }

    public Manifest getManifest() {
        return getCustomerApplication().getManifest();
    }

    public Manifest getManifest(boolean reload) {
        return getCustomerApplication().getManifest(reload);
    }

    /**
     * The manifest whether or not a web app is unpacked yet; callers test exists().
     */
    public Manifest getManifestIfAvailable() {
        return getManifest();
    }

    public boolean checkConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null with no active network, which counts as offline.
        return info != null && info.isConnected();
    }
}
