/*
 * Tests of ContentServerClient and HttpWrapper against the local server. Authorization moves from
 * basic credentials to the session the server hands out, and a session that ends within two hours
 * is not used. An async failure reaches the handler once, on the main thread, and a non-200 answer
 * throws HttpErrorException carrying the status.
 */
package io.lanveno.android.sdk.contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Looper;

import io.lanveno.android.sdk.BeaconDevice;
import io.lanveno.android.sdk.BeaconSdkTestCase;
import io.lanveno.android.sdk.LanveNo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentServerClientTest extends BeaconSdkTestCase {

    private ContentServerClient client(String secret) {
        // The base url ends in a slash while the paths begin with one, so the client has to join
        // them.
        return new ContentServerClient(application, API_URL + "/", LanveNo.getApiVersion(), KEY, secret);
    }

    @Test
    public void basicCredentialsUntilTheServerHandsOutASessionThenTheSession() throws Exception {
        ContentServerClient client = client(SECRET);

        assertEquals(1, client.GET("/beacons/available_uuids", null).getJSONArray("items").length());
        client.GET("/beacons/available_uuids", null);

        // The server records the scheme of each request: basic for the first, then the session it
        // handed out.
        assertEquals(Arrays.asList("basic", "session"), server.authorizations);
    }

    @Test
    public void anAsyncFailureIsReportedOnceOnTheMainThread() throws Exception {
        server.stop();
        List<Boolean> onMainThread = Collections.synchronizedList(new ArrayList<>());

        HttpWrapper.GET(API_URL + "/regions", null).asyncExecute(new HttpWrapper.JSONHandler() {
            @Override
            public void onResponse(HttpWrapper.Response response, JSONObject result) {
            }

            @Override
            public void onError(Exception e) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        BeaconDevice.waitFor("the error", () -> onMainThread.contains(true));
        assertEquals(Arrays.asList(true), onMainThread);
    }

    @Test
    public void aSessionEndingWithinTwoHoursIsRenewed() {
        // A one-hour lifetime falls inside the two-hour renewal window, so the session is not used
        // and both requests send basic credentials.
        server.sessionLifetime = 60 * 60 * 1000L;
        ContentServerClient client = client(SECRET);

        client.GET("/beacons/available_uuids", null);
        client.GET("/beacons/available_uuids", null);

        assertEquals(Arrays.asList("basic", "basic"), server.authorizations);
    }

    @Test
    public void anAnswerOtherThan200RaisesHttpErrorException() {
        try {
            // A wrong secret makes the server answer 401, which the client reports as
            // HttpErrorException.
            client("wrong").GET("/beacons/available_uuids", null);
            fail("no exception");
        } catch (HttpErrorException e) {
            assertEquals(401, e.getStatus());
        }
    }
}
