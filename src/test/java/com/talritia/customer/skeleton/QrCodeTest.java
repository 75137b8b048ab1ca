/*
 * Tests of the QR scanner message. Setup installs a package answering the SCAN action so the
 * scanner intent resolves. scan sends app:qrCodeScanner, checks the started intent and returns a
 * SCAN_RESULT. A code that matches a configured pattern fires its webview event with the url, its
 * query values and its regex groups. Any other code is opened with ACTION_VIEW, or with
 * ACTION_SENDTO for mailto.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest extends AppTestCase {
    private WebViewActivity activity;

    @Before
    public void installTheScannerAndOpenHome() throws Exception {
        // Registers an activity for the SCAN action with the DEFAULT category, so starting the
        // scanner resolves to it.
        installApp(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT),
                "com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        activity = openHome();
    }

    private void scan(String contents) throws Exception {
        send(activity, "app:qrCodeScanner", "{}");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void aMatchingCodeFiresItsEventWithTheQueryAndTheNamedGroupsCaseInsensitively() throws Exception {
        // Upper-case scheme and host still match, so this pattern ignores case; the event carries
        // the full url, the query value table, the match without the query and the named groups id
        // and code.
        scan("HTTPS://TALRITIA.EXAMPLE/item/42/abc?table=7");

        JSONObject event = fired(activity, "webview:qrItem");
        assertEquals("HTTPS://TALRITIA.EXAMPLE/item/42/abc?table=7", event.getString("url"));
        assertEquals("7", event.getString("table"));
        assertEquals("HTTPS://TALRITIA.EXAMPLE/item/42/abc", event.getString("match"));
        assertEquals("42", event.getString("id"));
        assertEquals("abc", event.getString("code"));
    }

    @Test
    public void withoutNamedGroupsEveryGroupIsSentUpToTheLast() throws Exception {
        // Without named groups, group_0 is the whole match and group_1, group_2 follow up to the
        // last group.
        scan("talritia://coupon/SPRING/10");

        JSONObject event = fired(activity, "webview:qrCoupon");
        assertEquals("talritia://coupon/SPRING/10", event.getString("group_0"));
        assertEquals("SPRING", event.getString("group_1"));
        assertEquals("10", event.getString("group_2"));
    }

    @Test
    public void anyOtherCodeOpensTheUrlOrTheMailApp() throws Exception {
        // The same coupon with different letter case does not fire webview:qrCoupon, so it falls
        // through to a plain ACTION_VIEW.
        scan("Talritia://Coupon/SPRING/10");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Talritia://Coupon/SPRING/10", view.getDataString());

        scan("mailto:shop@example.org");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:shop@example.org", mail.getDataString());
    }

    @Test
    public void plainTextThatNoAppOpensIsLeftAlone() throws Exception {
        send(activity, "app:qrCodeScanner", "{}");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // Activity checking is turned on only after the scanner was started, so the scanner still
        // resolved, but plain text then finds no handler and nothing may be started.
        shadowOf(app()).checkActivities(true);

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "table 7"));

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
