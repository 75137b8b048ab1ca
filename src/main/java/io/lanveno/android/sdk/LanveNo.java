package io.lanveno.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.lanveno.android.sdk.contentserver.ContentServerClient;

import junit.framework.Assert;

/**
 * Use this class to obtain the LanveNoBeaconManager object.
 *
 * Simple Usage:
 * <code>
 *    public class MyApplication extends Application
 *    {
 *      @Override
 *      public void onCreate() {
 *          super.onCreate();
 *          LanveNo.init(this, listener);
 *      }
 *    }
 * </code>
 *
 */
public final class LanveNo {

    /**
     * Always ends with a slash, because setApiUrl appends one when it is missing.
     */
    private static String apiUrl = "https://api.lanveno.io/";
    private static String apiKey;
    private static String apiSecret;

    private static String apiVersion = "v2.0.0";
    /**
     * Built lazily by client(). Each setter clears it, so the next client() call uses the new
     * settings.
     */
    private static ContentServerClient contentServerClient;
    private static LanveNoLifecycleCallbacks lifecycleCallbacks;

    /**
     * Returns if the device is capable to work with Bluetooth LE.
     *
     * @param context The context
     * @return True if the device is capable to work with Bluetooth LE
     */
    public static boolean canUseBluetoothLE(Context context) {
        // API 18 is the first level with Bluetooth LE; the feature check excludes devices without
        // the hardware.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&    //Android 4.3 - API Level 18 - "JELLY_BEAN_MR2"
                (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * Returns if Bluetooth is currently enabled.
     *
     * @return True if Bluetooth is enabled
     */
    public static boolean isBluetoothEnabled(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (null != adapter) && adapter.isEnabled();
    }

    /**
     * Sets Api Credentials used by the SDK.
     *
     * @param apiKey The API key
     * @param apiSecret The API secret
     */
    public static void setApiCredentials(String apiKey, String apiSecret) {
        // junit Assert throws AssertionFailedError on null, not IllegalArgumentException.
        Assert.assertNotNull("ApiKey should not be null", apiKey);
        Assert.assertNotNull("ApiSecret should not be null", apiSecret);
        LanveNo.apiKey = apiKey;
        LanveNo.apiSecret = apiSecret;
        contentServerClient = null; //force refresh
    }

    /**
     * Sets Api URL used by the SDK.
     *
     * @param apiUrl The API URL
     */
    public static void setApiUrl(String apiUrl) {
        Assert.assertNotNull("Api-BaseURL should not be null", apiUrl);
        // E.g. "host/api" becomes "host/api/", and "host/api/" is kept as is.
        LanveNo.apiUrl = apiUrl + (apiUrl.endsWith("/") ? "" : "/"); //force trailing slash
        contentServerClient = null; //force refresh
    }

    /**
     * Sets Api version used by the SDK
     * @param apiVersion The API version
     */
    public static void setApiVersion(String apiVersion){
        Assert.assertNotNull("Api-Version should not be null", apiVersion);
        LanveNo.apiVersion = apiVersion;
        contentServerClient = null; //force refresh
    }

    /**
     * Gets Api version used by the SDK
     */
    public static String getApiVersion(){
        return apiVersion;
    }

    /**
     * Check if App is currently in the Foreground. 
     * Should be called after {@link #init} 
     */
    public static boolean isAppInForeground() {
        // False before init, and also when Bluetooth LE is unavailable, because lifecycleCallbacks
        // then stays null.
        return (lifecycleCallbacks != null) && lifecycleCallbacks.isInForeground();
    }

    /**
     * Initializes the SDK and begins monitoring Beacons.  This method should be called in
     * Application#onCreate; alternatively you can call this from all first Activity#onCreate method
     * of all Activities that will not be launched from Notifications.
     * Please note that the beacon manager is only initialized after invoking listener.onBeaconsInit
     *
     * @param application The application
     * @param lstnr - Listener to handle BeaconsInit, may be used to start Beaconing on demand 
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void init(Application application, Listener lstnr) {            
        // Without Bluetooth LE nothing is registered and the listener is never called.
        if (canUseBluetoothLE(application)) {
            lifecycleCallbacks = new LanveNoLifecycleCallbacks(application, lstnr);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Initializes the SDK and begins monitoring Beacons.  This method is an alternative to
     * init(Application, Listener); you can call this from the first Activity#onCreate method.
     * Since Android Version 14 (Ice Cream Sandwich)
     * Please note that the beacon manager is only initialized after invoking listener.onBeaconsInit
     *
     * @param activity Activity that starts scanning beacons.
     * @param lstnr - Listener to handle BeaconsInit, may be used to start Beaconing on demand 
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void init(Activity activity, Listener lstnr) {
    	// Each call registers another callbacks object; only the latest is kept in
    	// lifecycleCallbacks.
    	Context context = activity.getApplicationContext();
        if (canUseBluetoothLE(context)) {
            lifecycleCallbacks = new LanveNoLifecycleCallbacks(context, lstnr);
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            //within Application will never be called, do it manualy
            lifecycleCallbacks.onActivityCreated(activity, null);
        }
    }
    
    /**
     * Credentials must be set first or LanveNoException is thrown. The context from the first
     * call is kept in the cached client; later contexts are ignored until a setter clears the
     * cache.
     */
    public static ContentServerClient client(Context context) {
        if (contentServerClient == null) {
            if (apiKey == null || apiSecret == null)
                throw new LanveNoException("LanveNo Api Credentials should be provided");
            contentServerClient = new ContentServerClient(context, apiUrl, apiVersion, apiKey, apiSecret);
        }
        return contentServerClient;
    }

    public interface Listener {
        void onBeaconsInit(LanveNoBeaconManager beaconManager);
        void onBeaconsStop(LanveNoBeaconManager beaconManager);
    }
}
