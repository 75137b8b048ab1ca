/*
 * Checks that with the web app unpacked and a stored "name" property, the activity loads the
 * unpacked index.html as base URL with the Home title and the properties as JSON.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void startShowsTheUnpackedHomePageWithTheProperties() throws Exception {
        unpackWebApp();
        // commit writes synchronously, so the property is stored before the activity starts.
        app().getProperties().edit().putString("name", "Ada").commit();

        WebViewActivity activity = startActivity().get();

        String base = shadowOf(webView(activity)).getLastLoadDataWithBaseURL().baseUrl;
        assertTrue(base, base.endsWith("/webapp/index.html"));
        assertTrue(page(activity), page(activity).contains("<title>Home</title>"));
        assertTrue(page(activity), page(activity).contains("\"name\":\"Ada\""));
    }
}
