/*
 * Covers both branches of MainActivity.onCreate by setting what VpnService.prepare returns before
 * each activity is built. With a consent intent, that intent must be started and the activity stay
 * open until a result comes back; with null, nothing may be started and the activity must already
 * be finishing after create.
 */
package io.atlas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void asksForConsentOnlyWhenItIsMissing() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(consent, shadowOf(asking).getNextStartedActivity());
        assertFalse(asking.isFinishing());
        // Robolectric matches the result to the pending request by its intent; RESULT_OK is
        // arbitrary, since MainActivity finishes on any result code.
        shadowOf(asking).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(asking.isFinishing());

        ShadowVpnService.setPrepareResult(null);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).create().get();
        assertNull(shadowOf(granted).getNextStartedActivity());
        assertTrue(granted.isFinishing());
    }
}
