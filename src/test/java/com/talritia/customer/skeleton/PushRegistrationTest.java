/*
 * Tests of sending the push token to the backend. The app start queues
 * BrownieFcmRegistrationIntentService, and running it records one registration holding the current
 * FirebaseInstanceId token and old_token "null". A token refresh restarts the registration, but an
 * unchanged token is not sent again. A run while the backend is down returns without recording,
 * and a later run sends.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talritia.customer.skeleton.gcm.BrownieFcmIDListenerService;
import com.talritia.customer.skeleton.gcm.BrownieFcmRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends AppTestCase {

    /**
     * Takes the next started service and asserts it is the registration service; with none queued,
     * the null intent fails the test.
     */
    private Intent nextRegistration() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(BrownieFcmRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theAppStartSendsTheTokenOnceAndATokenRefreshStartsTheRegistration() throws Exception {
        Intent started = nextRegistration();
        Robolectric.buildIntentService(BrownieFcmRegistrationIntentService.class, started).create().handleIntent();

        assertEquals(1, backend.registrations.size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.registrations.get(0).get("token"));
        assertEquals("null", backend.registrations.get(0).get("old_token"));

        // The refresh queues another registration, but the token has not changed, so the count
        // stays at one.
        Robolectric.buildService(BrownieFcmIDListenerService.class).create().startCommand(0, 1);
        Robolectric.buildIntentService(BrownieFcmRegistrationIntentService.class, nextRegistration()).create().handleIntent();
        assertEquals(1, backend.registrations.size());
    }

    @Test
    public void withTheBackendDownTheRegistrationReturnsAndTheNextRunSends() throws Exception {
        // With the backend stopped, handleIntent must return normally and record nothing.
        backend.stop();
        Robolectric.buildIntentService(BrownieFcmRegistrationIntentService.class, nextRegistration()).create().handleIntent();

        startBackend();
        // After the restart, a run with an empty Intent sends the token, giving exactly one
        // registration.
        Robolectric.buildIntentService(BrownieFcmRegistrationIntentService.class, new Intent()).create().handleIntent();
        assertEquals(1, backend.registrations.size());
    }
}
