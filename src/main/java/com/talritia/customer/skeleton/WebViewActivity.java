/*
 * Hosts the app's web pages in Crosswalk-backed fragments and serves as the native side of the
 * page bridge: page requests arrive as EventBus events and answers go back through fireEvent on
 * the current fragment. onCreate sets Crosswalk preferences and starts asynchronous init. When
 * init completes, the activity starts from the local manifest, downloads the bundle, or shows an
 * offline dialog. doStart and doOpenPage create a WebViewFragment keyed by its normalized URL and
 * add it through loadFragment; the WebViewReadyEvent that follows shows it through showFragment
 * and releases notifications queued before the first page was ready. Events are only received
 * between onResume and onPause, and onActivityResult routes each result to location, file upload,
 * QR scan, share, login or the fragment.
 */
package com.talritia.customer.skeleton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talritia.customer.skeleton.base.BaseActivity;
import com.talritia.customer.skeleton.base.BaseFragment;
import com.talritia.customer.skeleton.base.NotificationDatabase;
import com.talritia.customer.skeleton.base.Statistic;
import com.talritia.customer.skeleton.base.ZipDownloader;
import com.talritia.customer.skeleton.events.AlertEvent;
import com.talritia.customer.skeleton.events.BlockUIEvent;
import com.talritia.customer.skeleton.events.CloseEvent;
import com.talritia.customer.skeleton.events.GetCurrentLocationEvent;
import com.talritia.customer.skeleton.events.GetNotificationsEvent;
import com.talritia.customer.skeleton.events.GoBackEvent;
import com.talritia.customer.skeleton.events.GoHomeEvent;
import com.talritia.customer.skeleton.events.HandleNotificationEvent;
import com.talritia.customer.skeleton.events.NotificationAddedEvent;
import com.talritia.customer.skeleton.events.OpenEmailDialogEvent;
import com.talritia.customer.skeleton.events.OpenExternalEvent;
import com.talritia.customer.skeleton.events.OpenLinkEvent;
import com.talritia.customer.skeleton.events.OpenWebViewEvent;
import com.talritia.customer.skeleton.events.QrCodeScannerEvent;
import com.talritia.customer.skeleton.events.RemoveNotificationEvent;
import com.talritia.customer.skeleton.events.RequestCallEvent;
import com.talritia.customer.skeleton.events.ShowShareEvent;
import com.talritia.customer.skeleton.events.StartUpdatingLocationEvent;
import com.talritia.customer.skeleton.events.StatsTrackEvent;
import com.talritia.customer.skeleton.events.StopUpdatingLocationEvent;
import com.talritia.customer.skeleton.events.UnblockUIEvent;
import com.talritia.customer.skeleton.events.WebViewReadyEvent;
import com.talritia.customer.skeleton.fragments.WebViewFragment;
import com.talritia.customer.skeleton.location.LocationService;
import com.talritia.customer.skeleton.login.LoginHandler;
import com.talritia.customer.skeleton.login.LoginToken;
import com.talritia.customer.skeleton.web.BrownieWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkInitializer;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUpdater;
import org.xwalk.core.XWalkView;

public class WebViewActivity extends BaseActivity implements BrownieWebChromeClient.WebViewFileUploadCallback,
        FragmentManager.OnBackStackChangedListener, XWalkInitializer.XWalkInitListener, XWalkUpdater.XWalkUpdateListener {
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches
     * INPUT_FILE_REQUEST_CODE and SHARE_RESULT to route the file-chooser and share-chooser
     * results, so the values must stay distinct.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 0xF01;
    /**
     * Milliseconds a share chooser must stay open before it counts. If the chooser opens at t,
     * mShareTimeout becomes t+5000; a SHARE_RESULT at t+3000 is not counted, while one at t+6000
     * stores "shared" = "true".
     */
    public final static int SHARE_TIMEOUT = 5000;
	public final static int SHARE_RESULT = 0xF02;
    public final static int REQUEST_EXTERNAL_STORAGE = 0xF03;
    
    private XWalkUpdater mXWalkUpdater;
    private ProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    /**
     * Normalized path of the page last opened, starting at home "/". It serves as the fragment map
     * key, the back stack entry name and the page reported to Statistic.
     */
    private String mUrl = "/";
    private View mWebViewBase;
    /**
     * "file:" URI of the temporary photo created for the camera, used when the chooser returns no
     * data.
     */
    private String mCameraPhotoPath;
	private SharedPreferences mPreferences;
    /**
     * Zero means no share is pending; otherwise it holds the time after which a returning share
     * result is counted.
     */
    private long mShareTimeout = 0;
    private LoginHandler mLoginHandler;
    private CustomTabsClient mCustomTabsClient;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;
    private CustomTabsSession mCustomTabsSession;
    private LocationService mLocationService;

    /**
     * Fragment that receives fireEvent, handleEvent and forwarded activity results; it is replaced
     * whenever a page is opened or the back stack is popped.
     */
    private BaseFragment mFragment = null;
    /**
     * Set by onGoHomeEvent so the next WebViewReadyEvent shows the page with the home animation
     * and without a back stack entry; it is reset right after that show.
     */
    private boolean mBack = false;
    /**
     * At most one pending upload callback; each one gets exactly one onReceiveValue call, with
     * null when nothing was picked.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * URL to fragment map, using the same key as the fragment tag and the back stack entry name,
     * so a popped entry can be resolved back to its fragment. Opening the same URL again
     * overwrites the earlier entry.
     */
    private Map<String, BaseFragment> mFragmentMap = new HashMap<>();
    /**
     * False until the first WebViewReadyEvent; until then, notifications go into
     * mPendingNotifications instead of to the page.
     */
    private boolean mReady = false;
    private ConcurrentLinkedQueue<JSONObject> mPendingNotifications = new ConcurrentLinkedQueue<JSONObject>();

    public String getUrl() { return mUrl; }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("WebViewActivity", "onCreate()");

        try {
            // Setting this preference can throw a RuntimeException, which is ignored so the
            // remaining preferences are still applied before init.
            XWalkPreferences.setValue("animatable-xwalk-view",  true);
        } catch (RuntimeException e) { /* do nothing */ }
        XWalkPreferences.setValue("allow-universal-access-from-file", false);
        XWalkPreferences.setValue("remote-debugging",  false);
        XWalkPreferences.setValue("support-multiple-windows", true);

		setContentView(R.layout.activity_web_view);

        // Init runs asynchronously; the activity continues in onXWalkInitCompleted, or in
        // onXWalkInitFailed, which tries to update the runtime.
        XWalkInitializer xWalkInitializer = new XWalkInitializer(this, this);
        xWalkInitializer.initAsync();

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mWebViewBase = findViewById(R.id.web_view_base);
        // The color comes from the "theme.backgroundColor" config key; Color.parseColor throws
        // IllegalArgumentException for a value it cannot parse.
        if (mWebViewBase != null)
            mWebViewBase.setBackgroundColor(Color.parseColor(getConfig().get("theme.backgroundColor")));
		
		mPreferences = getCustomerApplication().getProperties();
        mLoginHandler = new LoginHandler(this);

        // setup bindings for chrome custom tabs
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mCustomTabsClient = client;
                mCustomTabsClient.warmup(0L);
                mCustomTabsSession = mCustomTabsClient.newSession(null);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mCustomTabsClient = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", mCustomTabsServiceConnection);
        mLocationService = LocationService.create(this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the custom tabs binding made in onCreate.
        unbindService(mCustomTabsServiceConnection);
    }

    @Override
    public void onXWalkInitCompleted() {
        // Chooses one of three starts: a manifest already on disk loads directly; otherwise a
        // connection is needed to download the bundle, and without one the offline dialog ends the
        // activity.
        if (getManifestIfAvailable().exists()) {
            doStart();
        } else if (checkConnectivity()) {
            doDownload();
        } else {
            doShowOffline();
        }
    }

    @Override
    public void onXWalkInitStarted() {
    }

    @Override
    public void onXWalkInitCancelled() {
    }

    @Override
    public void onXWalkInitFailed() {
        // The updater is created lazily and reused if init fails again.
        if (mXWalkUpdater == null)
            mXWalkUpdater = new XWalkUpdater(this, this);
        mXWalkUpdater.updateXWalkRuntime();
    }

    @Override
    public void onXWalkUpdateCancelled() {
        Toast.makeText(this, getString(R.string.error_webview), Toast.LENGTH_LONG).show();
    }

    /**
     * Detaches the back stack listener so that back stack changes from the new page's
     * addToBackStack do not re-show a fragment. goBack attaches the listener again only for the
     * next pop. The fragment is added under its URL tag; when hidden is true it stays invisible
     * until showFragment runs on WebViewReadyEvent.
     */
    private void loadFragment(String url, BaseFragment baseFragment, boolean hidden) {
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        mFragmentMap.put(url, baseFragment);
        
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.add(R.id.web_view_base, baseFragment, url);
        if (hidden)
            transaction.hide(baseFragment);
        transaction.commit();
    }

	/**
	 * Removes every other attached fragment in the map, so only baseFragment stays added; removed
	 * fragments stay in the map for later back navigation. With isHome, only enter and exit
	 * animations are set and no back stack entry is pushed. Otherwise pop animations are set too,
	 * and a WebViewFragment is pushed under its URL so onBackStackChanged can look it up.
	 */
	private void showFragment(BaseFragment baseFragment, boolean isHome) {
        mWebViewBase.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (isHome)
            transaction.setCustomAnimations(R.anim.slide_out_1, R.anim.slide_out_2);
        else
            transaction.setCustomAnimations(R.anim.slide_in_1, R.anim.slide_in_2, R.anim.slide_out_1, R.anim.slide_out_2);

        for (BaseFragment previousFragment: mFragmentMap.values()) {
            Log.i("WebViewActivity", "Fragment for remove: " + previousFragment + " <> " + baseFragment);
            if (previousFragment.isAdded() && previousFragment != baseFragment) {
                transaction.remove(previousFragment);
            }
        }
        transaction.show(baseFragment);
		if (!isHome && (baseFragment instanceof WebViewFragment))
		    transaction.addToBackStack(((WebViewFragment) baseFragment).getUrl());
		transaction.commit();
	}
	
	@Override
	public void onBackStackChanged() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if(fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0){
			FragmentManager.BackStackEntry lastEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
			if(lastEntry != null){
				String tag = lastEntry.getName();
				BaseFragment fragment = mFragmentMap.get(tag);
				if(fragment != null){
                    mFragment = fragment;
                    mUrl = tag;
                    showFragment(fragment, true);
				}
			}
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        mLocationService.connect();

        Intent intent = getIntent();
        // The extra carries a key into the notification database. Removing it keeps a later resume
        // from handling the same notification again, and the notification is queued if no page is
        // ready yet.
        if (intent != null && intent.hasExtra("notification")) {
            NotificationDatabase database = getNotificationDatabase();
            JSONObject notification = database.get(intent.getStringExtra("notification"));
            intent.removeExtra("notification");
            if (notification != null) {
                if (!mReady) {
                    mPendingNotifications.add(notification);
                } else {
                    handleNotification(notification);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationService.disconnect();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onApplicationResumed() {
        super.onApplicationResumed();
        Log.d("WebViewActivity", "onApplicationResumed()");
        if (checkConnectivity() && getManifestIfAvailable().exists() && !getConfig().isStatic()) {
            getManifest().isUpdateAvailable(new com.talritia.customer.skeleton.base.Manifest.CheckUpdateCallback() {
                @Override
                public void isUpdateAvailable(boolean available) {
                    if (available) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doAskForDownload();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Pops every entry, because the name is null and the flag is inclusive; the pop is
     * asynchronous.
     */
    public void clearBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * With a static config, the back action goes to the page as "app:onBackButton". Otherwise the
     * back stack decides. With two or more entries, the top entry is popped immediately, with the
     * listener attached so the previous page is shown. With one entry that is not "/", the stack
     * is cleared and home is opened. With one entry at "/" or an empty stack, the activity
     * finishes.
     */
    private void goBack() {
        if (getConfig().isStatic()) {
            fireEvent("app:onBackButton", new JSONObject());
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 1) {
                getSupportFragmentManager().addOnBackStackChangedListener(this);
                fragmentManager.popBackStackImmediate();
            } else if (count > 0 && !fragmentManager.getBackStackEntryAt(0).getName().equals("/")) {
                clearBackStack();
                doOpenPage("/");
            } else {
                supportFinishAfterTransition();
            }
        }
    }

    @Override
	public void onBackPressed() {
        Log.i("WebViewActivity", "onBackPressed()");
        goBack();
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getManifestIfAvailable().isStatic() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseEvent event) {
        supportFinishAfterTransition();
    }

    @Override
    public void pickFile(ValueCallback<Uri[]> filePathCallback) {
        // Double check that we don't have any existing callbacks
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        // throw intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("BrownieWebChromeClient", "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The "file:" path is kept so onActivityResult can return it when the camera
                // delivers no data intent.
                mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                // When the photo file cannot be created, the intent is dropped, so the camera
                // option is left out of the chooser.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent[] intentArray;
        if(takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_chooser));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * A fixed locale keeps the timestamp digits in the yyyyMMdd_HHmmss pattern ASCII.
     * createTempFile adds a unique suffix before ".jpg" in the public Pictures directory.
     */
    private File createImageFile() throws IOException{
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMAN).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile( imageFileName, ".jpg", storageDir);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("WebViewActivity", "onActivityResult " + requestCode + " " + resultCode + " " + data);

        if (LocationService.handleOnActivityResult(requestCode, resultCode, data)) {
            // do nothing here, everything is done by the service
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // Picks the result source. No data means the camera photo, ClipData without a
                // single URI means a multiple selection, and otherwise the one data URI is used.
                // The results stay null when the user cancels.
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getData() == null) {
                    // if there is not data, then we're either multiselecting or taking several images with the camera
                    ClipData clipData = data.getClipData();
                    int itemCount = clipData.getItemCount();
                    results = new Uri[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else {
                    Uri dataUri = data.getData();
                    if (dataUri != null) {
                        results = new Uri[]{dataUri};
                    }
                }
            }
            // no matter what, we callback
            mFilePathCallback.onReceiveValue(results);
            // Cleared after answering, so the next pickFile does not cancel a callback that has
            // already been answered.
            mFilePathCallback = null;
        } else {
            Log.i("WebViewActivity", "onActivityResult #2");
            super.onActivityResult(requestCode, resultCode, data);

            Log.i("WebViewActivity", "onActivityResult #3");
            // parseActivityResult returns null for request codes that are not scanner requests,
            // which lets those fall through to the share and login branches.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanningResult != null && scanningResult.getContents() != null) {
                // handle scan result
                Uri url = Uri.parse(scanningResult.getContents());
                // Each "qrCode" config entry holds a "match" regex, optional "flags" (an 'i' makes
                // it case-insensitive), optional "group" names and an event "name". Entries are
                // tried in order and the first one that matches wins. The regex must match the
                // whole scanned text before any "?".
                JSONArray qrCode = getConfig().getJSONArray("qrCode");
                boolean didMatch = false;
                if (qrCode != null) {
                    for (int index = 0, length = qrCode.length(); index < length && !didMatch; index++) {
                        JSONObject entry = qrCode.optJSONObject(index);
                        if (entry.has("match") && !entry.isNull("match")) {
                            int flags = 0;
                            if (entry.has("flags") && !entry.isNull("flags")) {
                                String set = entry.optString("flags");
                                if (set.indexOf('i') > -1) {
                                    flags |= Pattern.CASE_INSENSITIVE;
                                }
                            }
                            Pattern pattern = Pattern.compile(entry.optString("match"), flags);
                            Matcher matcher = pattern.matcher(url.toString().split("\\?")[0]);
                            if (matcher.matches()) {
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("url", url.toString());
                                    // Query parameters are added after "url", and group keys after
                                    // those, so a later key overwrites an earlier one of the same
                                    // name. For the text "shop/item/42?ref=a" and the match
                                    // "shop/item/(\d+)" without names, the page gets url, ref=a,
                                    // group_0="shop/item/42" and group_1="42".
                                    for (String name : url.getQueryParameterNames()) {
                                        obj.put(name, url.getQueryParameter(name));
                                    }
                                    if (entry.has("group") && !entry.isNull("group")) {
                                        // Name i receives matcher.group(i), so the first name gets
                                        // the whole match (group 0), not the first capture group.
                                        JSONArray group = entry.optJSONArray("group");
                                        for (int i = 0, l = group.length(); i < l; i++) {
                                            String key = group.optString(i);
                                            obj.put(key, matcher.group(i));
                                        }
                                    } else {
                                        for (int i = 0, l = matcher.groupCount(); i <= l; i++) {
                                            String key = "group_" + i;
                                            obj.put(key, matcher.group(i));
                                        }
                                    }
                                    fireEvent(entry.optString("name"), obj);
                                    didMatch = true;
                                    break;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // When no rule matches, a mailto text opens a compose screen and any other text is
                // viewed as a URI; a missing handler is only logged.
                if (!didMatch) {
                    try {
                        if ("mailto".equals(url.getScheme())) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, url);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        Log.w("WebViewActivity", "No activity found", e);
                    }
                }
            } else if (requestCode == SHARE_RESULT && mShareTimeout > 0 && mShareTimeout < System.currentTimeMillis()) {
                mShareTimeout = 0;
                mPreferences.edit().putString("shared", "true").apply();
            } else {
            	// Any other result goes to the login handler and then to the current fragment, if
            	// there is one.
            	mLoginHandler.onActivityResult(requestCode, resultCode, data);
                if (mFragment != null)
            	    mFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationService.handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showLoadingScreen() {
        showLoadingScreen(false);
    }

    /**
     * In modal mode, one lazily created ProgressDialog is reused and the inline bar is hidden;
     * otherwise only the inline bar is shown.
     */
    public void showLoadingScreen(boolean modal) {
        if (modal) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getString(R.string.loading));
            }
            mProgressBar.setVisibility(View.GONE);
            mProgressDialog.show();
        } else {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide() rather than dismiss() keeps the dialog instance for the next modal show.
     */
    public void hideLoadingScreen() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
        if (mProgressDialog != null)
            mProgressDialog.hide();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockUIEvent(BlockUIEvent e) {
        showLoadingScreen(e.getModal());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnblockUIEvent(UnblockUIEvent e) {
        hideLoadingScreen();
    }

    @Subscribe
    public void onGetCurrentLocationEvent(final GetCurrentLocationEvent event) {
        event.bindListener(mLocationService, new StartUpdatingLocationEvent.Callback() {
            @Override
            public void onLocationResult(final JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("app:onCurrentLocation", response);
                    }
                });
            }
        });
    }

    @Subscribe
    public void onStartUpdatingLocationEvent(final StartUpdatingLocationEvent event) {
        event.bindListener(mLocationService, new StartUpdatingLocationEvent.Callback() {
            @Override
            public void onLocationResult(final JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("app:onCurrentLocation", response);
                    }
                });
            }
        });
    }

    @Subscribe
    public void onStopUpdatingLocationEvent(StopUpdatingLocationEvent event) {
        event.stop();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStatsTrackEvent(StatsTrackEvent e) {
        Statistic.track(mUrl, e.getAction(), e.getCampaign(), "", e.getCustom());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebViewReadyEvent(WebViewReadyEvent event) {
        showFragment(mFragment, mBack);
        mBack = false;
        if (!mReady) {
            mReady = true;
            if (mPendingNotifications.size() > 0) {
                for (;;) {
                    JSONObject notification = mPendingNotifications.poll();
                    if (notification == null) {
                        break;
                    }
                    handleNotification(notification);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenLinkEvent(OpenLinkEvent e) {
        // Uses the null-tolerant normalizeURL, so a null link opens home; the exact path "/qrcode"
        // opens a choice dialog instead of a page.
        String url = normalizeURL(e.getUrl());
        if (url.equals("/qrcode")) {
            doAskForQrCode(url);
        } else {
            doOpenPage(url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoHomeEvent(GoHomeEvent event) {
        // The flag is set before the page opens so the coming WebViewReadyEvent shows home without
        // pushing it onto the cleared back stack.
        mBack = true;
        clearBackStack();
        doOpenPage("/");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoBackEvent(GoBackEvent e) {
        goBack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenExternalEvent(OpenExternalEvent e) {
        doOpenExternalUrl(e.getUrl());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewEvent(OpenWebViewEvent e) {
        // The toolbar takes "theme.headBackgroundColor" from config. The session is null if the
        // custom tabs service has not connected yet.
        CustomTabsIntent customTabsIntent = new  CustomTabsIntent.Builder(mCustomTabsSession)
                .setToolbarColor(getConfig().getColor("theme.headBackgroundColor"))
                .setShowTitle(true).setStartAnimations(this, R.anim.slide_in_1, R.anim.slide_in_2)
                .setExitAnimations(this, R.anim.slide_out_1, R.anim.slide_out_2)
                .build();
        customTabsIntent.launchUrl(this, Uri.parse(e.getUrl()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQrCodeScannerEvent(QrCodeScannerEvent e) {
        doOpenQrCodeScanner();
    }

    public void doOpenExternalUrl(String url) {
        // Tracks the link, then tries ACTION_VIEW. If no app can handle it, the MIME type is
        // guessed from the path only for the toast text, and it stays null when guessing fails.
        String target = normalizeUrl(url);

        Log.d("WebViewActivity", "External link: " + target);
        Statistic.track(mUrl, "external", "", target);

        String mime = null;
        try {
        Intent intent = new  Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(target));
        startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                mime = URLConnection.guessContentTypeFromName(Uri.parse(target).getPath());
            } catch (Exception ex) { /* do nothing */ }
            Log.w("WebViewActivity", "No activity found", e);
            Toast.makeText(this, getString(R.string.no_activity_to_handle_file, mime), Toast.LENGTH_LONG).show();
        }
    }

    protected String normalizeUrl(String url) {
        String target = url;
        if (target.startsWith("assets/")) {
            target = "content://" + getPackageName() + ".content/" + target;
        } else if (target.indexOf(':') == -1) {
            target = target.replaceAll("/+", "/");
            if (target.indexOf('/') != 0) {
                target = "/" + target;
            }
        }
        return target;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onShowShareEvent(ShowShareEvent event) {
        String url = event.getUrl();
        if (url == null || url.isEmpty())
            url = getCustomerApplication().getPlayStoreURL();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, event.getTitle(), url));

        Statistic.track(mUrl, "share", "", url);
        mShareTimeout = System.currentTimeMillis() + SHARE_TIMEOUT;
        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.share_title)), SHARE_RESULT);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onOpenEmailDialogEvent(OpenEmailDialogEvent e) {
        Statistic.track(mUrl, "email", "", e.getUrl());
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(e.getUrl())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestCallEvent(RequestCallEvent e) {
        // The dialog shows the number without the "tel:" prefix. Confirming opens the dialer
        // through ACTION_DIAL, which does not place the call itself.
        final String phoneNumber = e.getUrl();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.take_a_call))
                .setMessage(getString(R.string.request_call, phoneNumber.replace("tel:", "")))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(phoneNumber));
                        Statistic.track(mUrl, "phone", "", phoneNumber);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertEvent(AlertEvent e) {
        new AlertDialog.Builder(this)
                .setMessage(e.getMessage())
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private NotificationDatabase getNotificationDatabase() {
        return getCustomerApplication().getNotificationDatabase();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationAdded(NotificationAddedEvent event) {
        // Holds notifications until the first page reports ready, so the page does not miss the
        // event.
        if (!mReady) {
            mPendingNotifications.add(event.getNotification());
        } else {
            handleNotification(event.getNotification());
        }
    }

    /**
     * Informs the page first, then shows the native alert for the same notification.
     */
    private void handleNotification(JSONObject notification) {
        fireEvent("webview:notificationAdded", notification);
        getNotificationDatabase().showAlertNotification(this, notification);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleNotification(HandleNotificationEvent event) {
        getNotificationDatabase().showAlertNotification(this, event.getNotification());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveNotification(RemoveNotificationEvent event) {
        // Deletes by the "uuid" field; optString yields "" when that field is missing.
        getNotificationDatabase().remove(event.getNotification().optString("uuid"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetNotifications(GetNotificationsEvent event) {
        JSONObject response = new JSONObject();
        try {
            response.put("notifications", getNotificationDatabase().getNotifications());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fireEvent("app:notifications", response);
    }

    protected void doOpenQrCodeScanner() {
        // Starts the ZXing scanner; the scanned text comes back through onActivityResult.
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.initiateScan();
    }

    protected void doAskForQrCode(final String url) {
        AlertDialog.Builder builder = new  AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.qrcode));
        // The item indexes 0 (scan), 1 (open page) and 2 (cancel) must match the order of
        // R.array.qrcode_select.
        builder.setItems(R.array.qrcode_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // open camera
                        doOpenQrCodeScanner();
                        break;
                    case 1:
                        // open details page
                        doOpenPage(url);
                        break;
                    case 2:
                        // cancel
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.create().show();
    }

    protected void doAskForDownload() {
        // The dialog is not cancelable, so the user must choose; "yes" downloads the bundle and
        // restarts from it through doStart.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_available))
                .setMessage(getString(R.string.do_you_want_to_download))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doDownload();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create().show();
    }

	/**
	 * An intent "url" replaces mUrl unless login is required and the user is not logged in. In
	 * that case the login flow gets both URLs and the current mUrl (home by default) still loads.
	 * The fragment is added visible here, unlike in doOpenPage.
	 */
	public void doStart() {
        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            boolean requireLogin = intent.getBooleanExtra("requireLogin", false);
            if (requireLogin && !LoginToken.inst().isLoggedIn()) {
                mLoginHandler.showLogin(normalizeUrl(intent.getStringExtra("loginUrl")), normalizeUrl(intent.getStringExtra("url")));
            } else {
                mUrl = normalizeUrl(intent.getStringExtra("url"));
            }
        }
        mFragment = WebViewFragment.createFragment(this, mUrl);
        loadFragment(mUrl, mFragment, false);
	}

    /**
     * Opens only targets the manifest knows, either as local files or as sub-resources of an
     * online URL. The new fragment is added hidden and becomes current at once, and
     * WebViewReadyEvent later shows it.
     */
    public void doOpenPage(String url) {
        String target = normalizeUrl(url);
        Log.i("WebViewActivity", "Open URL: " + target);
        Log.i("WebViewActivity", "Current URL: " + mUrl);
        if (getManifest().exists(target) || getManifest().isSubResourceOfOnlineUrl(target)) {
            mFragment = WebViewFragment.createFragment(this, target);
            mUrl = target;
            loadFragment(target, mFragment, true);
        } else {
            doShowNotFound();
        }
    }

    protected void clearBrowserHistory() {
        // A temporary XWalkView is used to clear form data, cache and SSL preferences, then
        // destroyed.
        XWalkView view = new XWalkView(this);
        view.clearFormData();
        view.clearCache(true);
        view.clearSslPreferences();
        view.onDestroy();
    }

    /**
     * After a successful download and unpack, the manifest is reloaded, old fragments are dropped,
     * browser data and the back stack are cleared, and the app restarts with doStart.
     */
    protected void doDownload() {
        ZipDownloader downloader = new ZipDownloader(this, getConfig());
        downloader.download(getManifestIfAvailable(), new ZipDownloader.OnDownloadedAndUnpacked() {
            @Override
            public void onSuccess() {
                getManifest(true);
                mFragmentMap.clear();
                clearBrowserHistory();
                clearBackStack();
                doStart();
            }
        });
    }

    protected void doShowNotFound() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.not_found))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    protected void doShowOffline() {
        // Not cancelable; the only button finishes the activity, since there is no content to
        // show.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.offline))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WebViewActivity.this.finish();
                    }
                }).create().show();
    }

	/**
	 * Unlike normalizeUrl, it accepts null (which becomes "/") and has no scheme or assets cases.
	 * For example, "a//b" becomes "/a/b" and "tel:1" becomes "/tel:1".
	 */
	protected String normalizeURL(String url) {
        if (url == null) {
            url = "/";
        }
        url = url.replaceAll("/+", "/");
        if (url.indexOf('/') != 0) {
            url = "/" + url;
        }
		return url;
	}

    /**
     * Without a current fragment the event is dropped silently.
     */
    public void fireEvent(String event, JSONObject jsonObject) {
        if (mFragment != null)
            mFragment.fireEvent(event, jsonObject);
    }

    public void handleEvent(String event, JSONObject jsonObject) {
        if (mFragment != null)
            mFragment.handleEvent(event, jsonObject);
    }
}
