/*
 * Tests of bridge messages that leave the page or change the screen: external links, custom tabs,
 * mail, dialling, sharing, alerts, blocking the UI and closing. Each test sends a message and then
 * inspects the intent the shadow activity recorded, or the latest dialog or toast. The share test
 * also reads the app properties to see when a share counts as done.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeActionsTest extends AppTestCase {
    private WebViewActivity activity;

    @Before
    public void start() throws Exception {
        activity = openHome();
    }

    /**
     * Pops the next intent the activity started, or null when none is left; the call test relies
     * on the null.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOutOpenTheViewerTheCustomTabAndTheMailApp() throws Exception {
        send(activity, "app:openExternal", "{\"url\": \"https://example.org/menu.pdf\"}");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/menu.pdf", view.getDataString());

        send(activity, "app:openWebView", "{\"url\": \"https://example.org/\"}");
        Intent tab = nextStarted();
        assertEquals("https://example.org/", tab.getDataString());
        // getIntExtra falls back to 0, so a missing toolbar colour extra fails the comparison with
        // #3F51B5.
        assertEquals(Color.parseColor("#3F51B5"), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        send(activity, "app:openEmailDialog", "{\"url\": \"mailto:shop@example.org\"}");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:shop@example.org", mail.getDataString());
    }

    @Test
    public void withNoAppForAnExternalLinkAToastNamesItsType() throws Exception {
        // With checkActivities on, Robolectric only resolves installed activities, so no viewer
        // exists for the PDF; the toast must then name the type derived from the .pdf ending.
        shadowOf(app()).checkActivities(true);

        send(activity, "app:openExternal", "{\"url\": \"https://example.org/menu.pdf\"}");

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("application/pdf"));
    }

    @Test
    public void aCallIsDialledOnlyAfterYes() throws Exception {
        // The confirmation shows the number without its tel: scheme, and nothing may be started
        // before the user answers.
        send(activity, "app:requestCall", "{\"url\": \"tel:0301234\"}");
        assertEquals(app().getString(R.string.request_call, "0301234"), dialogMessage());
        assertNull(nextStarted());

        // Idling after the click runs the dialog's handler; the intent must be ACTION_DIAL, which
        // opens the dialler rather than placing the call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0301234", dial.getDataString());
    }

    @Test
    public void aShareThatTookLongerThanTheTimeoutSetsSharedAndAnEmptyUrlSharesTheStoreLink() throws Exception {
        // The share goes through a chooser started for a result; the inner EXTRA_INTENT holds the
        // text formatted from share_text with the title and url.
        send(activity, "app:showShare", "{\"title\": \"Offer\", \"url\": \"https://example.org/offer\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.share_text, "Offer", "https://example.org/offer"), share.getStringExtra(Intent.EXTRA_TEXT));
        // A result right after the start must leave "shared" unset.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNull(app().getProperties().getString("shared", null));

        // Without a url, the shared text must end with the Play Store URL.
        send(activity, "app:showShare", "{\"title\": \"App\"}");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app().getPlayStoreURL()));
        // Real time passes through Thread.sleep, not the looper clock, to get past
        // WebViewActivity.SHARE_TIMEOUT by 100 ms before the result arrives.
        Thread.sleep(WebViewActivity.SHARE_TIMEOUT + 100);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("true", app().getProperties().getString("shared", null));
    }

    @Test
    public void alertCloseAndBlockingTheUi() throws Exception {
        send(activity, "app:alert", "{\"message\": \"Saved\"}");
        assertEquals("Saved", dialogMessage());

        View progressBar = activity.findViewById(R.id.progress_bar);
        // With modal false, only the progress bar shows; unblockUI hides it.
        send(activity, "app:blockUI", "{\"modal\": false}");
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        send(activity, "app:unblockUI", "{}");
        assertEquals(View.GONE, progressBar.getVisibility());

        // Without the modal flag, a dialog with the loading text is shown instead, and unblockUI
        // must dismiss it.
        send(activity, "app:blockUI", "{}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.loading), dialogMessage());
        send(activity, "app:unblockUI", "{}");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        send(activity, "app:close", "{}");
        assertTrue(activity.isFinishing());
    }
}
