package io.lanveno.android.sdk.contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.lanveno.android.sdk.BeaconSdkTestCase;
import io.lanveno.android.sdk.LanveNo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentServerClientTest extends BeaconSdkTestCase {

    private ContentServerClient client(String secret) {
        return new ContentServerClient(application, API_URL + "/", LanveNo.getApiVersion(), KEY, secret);
    }

    @Test
    public void basicCredentialsUntilTheServerHandsOutASessionThenTheSession() throws Exception {
        ContentServerClient client = client(SECRET);

        assertEquals(1, client.GET("/beacons/available_uuids", null).getJSONArray("items").length());
        client.GET("/beacons/available_uuids", null);

        assertEquals(Arrays.asList("basic", "session"), server.authorizations);
    }

    @Test
    public void aSessionEndingWithinTwoHoursIsRenewed() {
        server.sessionLifetime = 60 * 60 * 1000L;
        ContentServerClient client = client(SECRET);

        client.GET("/beacons/available_uuids", null);
        client.GET("/beacons/available_uuids", null);

        assertEquals(Arrays.asList("basic", "basic"), server.authorizations);
    }

    @Test
    public void anAnswerOtherThan200RaisesHttpErrorException() {
        try {
            client("wrong").GET("/beacons/available_uuids", null);
            fail("no exception");
        } catch (HttpErrorException e) {
            assertEquals(401, e.getStatus());
        }
    }
}
