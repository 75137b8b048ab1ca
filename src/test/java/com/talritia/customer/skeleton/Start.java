package com.talritia.customer.skeleton;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app the way a user does, in its host: the backend stand-in is up, no web app is
 * unpacked yet, the archive is downloaded and unpacked, "/" is loaded and the page reports that it
 * is ready. Prints what the app shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        WebViewActivity activity = startActivity().get();
        waitFor("the home page", () -> page(activity) != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        if (page(activity) != null) {
            send(activity, "app:webViewReady", "{}");
            String page = page(activity);
            System.out.println("Page:  " + shadowOf(webView(activity)).getLastLoadDataWithBaseURL().baseUrl + " (" + activity.getUrl() + ")");
            System.out.println("Title: " + page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        }
    }
}
