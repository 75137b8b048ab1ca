/*
 * Hosts one XWalkView in a fragment and loads its pages through the activity's Manifest. A page
 * can be rendered from stored HTML, downloaded when online, replaced by a fallback page, or
 * replaced by an error dialog. createFragment builds the web view before any URL is set, and the
 * load itself waits for onAttach, which also registers the fragment on the EventBus. Bus events
 * for load, file pick and form submit are handled only when they come from this fragment's own web
 * view, matched by identity. Shared preferences are sent to the page as a JSON string whenever any
 * of them changes.
 */
package com.talritia.customer.skeleton.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import com.talritia.customer.skeleton.CustomerApplication;
import com.talritia.customer.skeleton.R;
import com.talritia.customer.skeleton.WebViewActivity;
import com.talritia.customer.skeleton.base.BaseFragment;
import com.talritia.customer.skeleton.base.Config;
import com.talritia.customer.skeleton.base.Manifest;
import com.talritia.customer.skeleton.base.Statistic;
import com.talritia.customer.skeleton.events.FormSubmissionEvent;
import com.talritia.customer.skeleton.events.FormUploadFileEvent;
import com.talritia.customer.skeleton.events.LoadEvent;
import com.talritia.customer.skeleton.events.SetPropertyEvent;
import com.talritia.customer.skeleton.http.HttpWrapper;
import com.talritia.customer.skeleton.login.LoginToken;
import com.talritia.customer.skeleton.web.BrownieJavaScriptInterface;
import com.talritia.customer.skeleton.web.BrownieWebChromeClient;
import com.talritia.customer.skeleton.web.BrownieXWalkResourceClient;
import com.talritia.customer.skeleton.web.BrownieXWalkUIClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

public class WebViewFragment extends BaseFragment {


	private XWalkView mWebView;
	private BrownieXWalkUIClient mWebViewClient;
    private BrownieXWalkResourceClient mResourceClient;
    private String mUrl;
    /**
     * New random value per fragment instance, so the "start" and "stop" statistics of one visit
     * share the same id.
     */
    private UUID mTrackID = UUID.randomUUID();
    /**
     * The same secret encodes the picked file URIs and is later passed to getParams on submission,
     * so both steps must see this one value.
     */
    private UUID mFileSecret = UUID.randomUUID();
    private SharedPreferences mPreferences;

    /**
     * Gains one entry, duplicates included, for each file-pick request, and is passed whole to
     * getParams on every form submission.
     */
    private List<String> mFileFields = new ArrayList<>();
    /**
     * Default callbacks show the activity's loading screen before a load and hide it on ready;
     * setLoadEvent may swap them or set null, and callers check for null.
     */
    private OnLoadEvent mLoadEvent = new OnLoadEvent() {
        @Override
        public void onPreLoad() {
           getWebViewActivity().showLoadingScreen(false);
        }
        @Override
        public void onReady() {
            getWebViewActivity().hideLoadingScreen();
        }
    };

    public static WebViewFragment createFragment(WebViewActivity activity, String url) {
        WebViewFragment fragment = new WebViewFragment();
        // Only stores the URL, because a new fragment is not yet added; the actual load happens in
        // onAttach.
        fragment.initWebView(activity);
        fragment.setUrl(url);
        return fragment;
    }

    public static WebViewFragment createFragment(WebViewActivity activity, String url, OnLoadEvent loadEvent) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.initWebView(activity);
        fragment.setLoadEvent(loadEvent);
        fragment.setUrl(url);
        return fragment;
    }

    public void setLoadEvent(OnLoadEvent loadEvent){
        mLoadEvent = loadEvent;
    }

    @Override
    public WebViewActivity getWebViewActivity() {
        // When no activity was stored, for example for an instance not made by createFragment, a
        // new web view is built from the hosting activity, which must be a WebViewActivity or the
        // cast throws.
        if (mWebViewActivity == null) {
            initWebView((WebViewActivity)getActivity());
        }

        return mWebViewActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
        // The page is loaded only after the fragment has registered on the bus, so the load and
        // form events it raises reach this fragment.
        loadUrl(mUrl);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    public void initWebView(WebViewActivity activity) {
        final CustomerApplication application = activity.getCustomerApplication();
        this.mWebViewActivity = activity;
		mWebView = new XWalkView(activity);
        mWebViewClient = new BrownieXWalkUIClient(mWebView);
		mResourceClient = new BrownieXWalkResourceClient(mWebView, mWebViewClient);
        mPreferences = application.getProperties();
        // SharedPreferences holds its listeners weakly, so the listener is kept in a field;
        // registering the same object again, as loadUrl does, adds no second entry.
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);

		mWebView.setDownloadListener(new XWalkDownloadListener(getContext()) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Log.i("WebViewFragment", "Download: " + url + ", " + userAgent + ", " + contentDisposition + ", " + mimeType + ", " + contentLength);
            }
        });
	    mWebView.setUIClient(mWebViewClient);
        mWebView.setResourceClient(mResourceClient);
        // Gives a user agent like "talriTia/<app version> Android/<release> <device>
        // CrossWalk/<xwalk version>".
        mWebView.setUserAgentString(
                "talriTia/" + application.getVersion() + " " +
                "Android/" + Build.VERSION.RELEASE + " " +
                Build.DEVICE + " " +
                "CrossWalk/" + mWebView.getXWalkVersion());
        // Page scripts reach the bridge through the global name BrownieApp.
        mWebView.addJavascriptInterface(new BrownieJavaScriptInterface(mWebViewClient), "BrownieApp");
        mWebView.clearFormData();
        final XWalkSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The web view outlives the fragment's views, so on a view rebuild it can still sit in the
		// old container; addView throws for a view that already has a parent.
		if (mWebView.getParent() instanceof  ViewGroup) {
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
		}
		((ViewGroup)view.findViewById(R.id.web_view_fragment)).addView(mWebView);
	}

    public void setUrl(String url) {
        mUrl = url;
        // Before attachment the URL is only stored; onAttach loads it.
        if (isAdded()) {
            loadUrl(mUrl);
        }
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void fireEvent(String name, JSONObject arguments) {
        mWebViewClient.fireEvent(name, arguments);
	}

	@Override
	public void handleEvent(String name, JSONObject arguments) {
        mWebViewClient.handleEvent(name, arguments);
	}



	@Override
	public void onResume() {
		super.onResume();
        Statistic.track(mUrl, "start", mTrackID.toString());
        if (mWebView != null) {
            mWebView.resumeTimers();
            // Timers are resumed first, so the page's scripts can run when it is told it resumed.
            fireEvent("app:onResume", new JSONObject());
		}
	}

	@Override
	public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // The page is told about the pause while its timers still run, and only then are they
            // paused.
            fireEvent("app:onPause", new JSONObject());
            mWebView.pauseTimers();
		}
	}

    @Override
    public void onStop() {
        super.onStop();
        Statistic.track(mUrl, "stop", mTrackID.toString());
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mWebView != null) {
            // Releases the web view's resources once the fragment itself is destroyed.
            mWebView.onDestroy();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("WebViewFragment", "onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);
		if (mWebView != null) {
			// Forwarded so the web view gets the results of activities it started itself.
			mWebView.onActivityResult(requestCode, resultCode, data);
		}
	}

    public void loadUrl(String url) {
        mPreferences = CustomerApplication.getInstance().getProperties();
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        // Runs onPreLoad first, then takes one of five paths. If the manifest has no entry, it
        // shows "not found". If the status is OFFLINE, it renders the stored HTML. If online, it
        // downloads. If offline with status FALLBACK, it renders the fallback page when that page
        // is in the manifest, and otherwise shows "not found". In every other case it shows the
        // offline dialog.
        mUrl = normalizeURL(url);

        if (mLoadEvent != null) {
            mLoadEvent.onPreLoad();
        }

		final Manifest manifest = getManifest();

		if (manifest.exists(mUrl)) {
            final Manifest.Status status = manifest.getStatus(mUrl);
            if (status == Manifest.Status.OFFLINE) {
                // The current properties JSON goes along with the stored page.
                loadData(mUrl, manifest.loadHTML(mUrl, getPropertiesAsString()));
            }
            else if (getWebViewActivity().checkConnectivity()) {
                // Download content
                doDownloadData(mUrl);
            }
            else {
                if (status == Manifest.Status.FALLBACK) {
                    final String fallback = manifest.getFallback(mUrl);
                    if (fallback != null && manifest.exists(fallback)) {
                        loadData(fallback, manifest.loadHTML(fallback, getPropertiesAsString()));
                    }
                    else {
                        doShowNotFound();
                    }
                }
                else {
                    doShowOffline();
                }
            }
		}
		else {
            doShowNotFound();
		}
    }

    protected void loadData(String filename, String data) {
        // Renders the HTML under the manifest's URL for the given file.
        mWebView.load(getManifest().getURL(filename), data);
    }

    protected void doDownloadData(final String url) {
        getManifest().downloadContent(url, getPropertiesAsString(), new Manifest.OnDownloadCallback() {
            @Override
            public void onDownloaded(final String content) {
                // The download reports through a callback, and the web view is touched on the UI
                // thread; runOnUiThread runs at once when already on it.
                getWebViewActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadData(url, content);
                    }
                });
            }
        });
    }

    protected void doShowOffline() {
        // No page will report ready on this path, so the loading screen is hidden here; the same
        // holds for doShowNotFound.
        getWebViewActivity().hideLoadingScreen();
        new AlertDialog.Builder(getWebViewActivity())
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.offline))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    protected void doShowNotFound() {
        getWebViewActivity().hideLoadingScreen();
        new AlertDialog.Builder(getWebViewActivity())
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.not_found))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEvent(LoadEvent event) {
        Log.i("WebViewFragment", "LoadEvent fired");
        // Every registered fragment receives every LoadEvent, so only the one whose web view
        // raised it reacts.
        if (event.getWebView() == mWebView && mLoadEvent != null) {
            mLoadEvent.onReady();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetPropertyEvent(SetPropertyEvent event) {
        // This handler does not check which web view the event came from. Each write fires the
        // preference listener, which sends the updated properties to the page.
        mPreferences.edit().putString(event.getName(), event.getValue()).apply();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFormUploadFileEvent(final FormUploadFileEvent event) {
        if (event.getWebView() != mWebView) {
            return;
        }
        mFileFields.add(event.getFieldName());
        ((BrownieWebChromeClient.WebViewFileUploadCallback)getActivity()).pickFile(new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] values) {
                // A null result means nothing was picked, and then no event is sent to the page.
                if (values != null) {
                    final JSONObject arguments = new JSONObject();
                    final JSONArray files = new JSONArray();
                    for (Uri value : values) {
                        // Each URI is encoded with mFileSecret, the same secret getParams receives
                        // on submit.
                        files.put(FormSubmissionEvent.encodePath(mFileSecret.toString(), value.toString()));
                    }

                    try {
                        arguments.put("name", event.getFieldName());
                        arguments.put("files", files);

                        // The event name is "app:form.file.uploaded." followed by EVENT_HASH. A
                        // null field name makes put throw, and then no event is sent.
                        mWebViewClient.fireEvent("app:form.file.uploaded." + BrownieXWalkUIClient.EVENT_HASH, arguments);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFormSubmissionEvent(final FormSubmissionEvent event) {
        if (event.getWebView() != mWebView) {
            return;
        }
        Log.i("WebViewFragment", "Form submitted: " + event.getFormUrl() + " " + event.getParams());

        // The parameters are built with the file secret and field list, and the session token goes
        // in a header.
        HttpWrapper.POST(event.getFormUrl(), event.getParams(mFileSecret.toString(), mFileFields))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("X-Session-ID", LoginToken.inst().getToken())
                .asyncExecute(new HttpWrapper.JSONHandler() {
                    @Override
                    public void onResponse(HttpWrapper.Response response, final JSONObject content) {
                        // the page is gone when the user left it while the form was sent
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The response goes back on the UI thread under
                                // "app:form.submitted.<event id>.<EVENT_HASH>".
                                mWebViewClient.fireEvent("app:form.submitted." + event.getEventId() + "." + BrownieXWalkUIClient.EVENT_HASH, content);
                            }
                        });
                    }
                });
    }

	public Manifest getManifest() {
		return getWebViewActivity().getManifest();
	}

	public Config getConfig() {
		return getWebViewActivity().getConfig();
	}

    protected String normalizeURL(String url) {
        // Turns null or "" into "/", collapses repeated slashes and adds a leading one; for
        // example "pages//home" becomes "/pages/home".
        if (url == null) {
            url = "/";
        }
        url = url.replaceAll("/+", "/");
        if (url.indexOf('/') != 0) {
            url = "/" + url;
        }
        return url;
    }

    protected String getPropertiesAsString() {
        StringBuilder json = new StringBuilder();
        json.append('{');

        // i starts at -1 so the first entry gets no leading comma.
        int i = -1;

        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            i++;
            if (i > 0) {
                json.append(',');
            }
            json.append(JSONObject.quote(entry.getKey()));
            json.append(':');
            // Every value is turned into a quoted string, so a stored true becomes "true"; with no
            // preferences the result is "{}".
            json.append(JSONObject.quote(entry.getValue().toString()));
        }
        json.append('}');
        return json.toString();
    }

    @Override
    public String toString() {
        String debug = super.toString();
        // Drops the last character of the inherited string and appends mUrl and a closing brace.
        return debug.substring(0, debug.length() - 1) + " mUrl=" + mUrl + "}";
    }

    /**
     * onPreLoad runs at the start of every loadUrl; onReady runs when a LoadEvent from this
     * fragment's web view arrives.
     */
    public interface OnLoadEvent {
        void onPreLoad();
        void onReady();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                final JSONObject obj = new JSONObject();
                obj.put("properties", getPropertiesAsString());
                mWebViewClient.fireEvent("app:updateProperties", obj);
            }
            catch (JSONException e) {
                // never reached
            }
        }
    };
}
