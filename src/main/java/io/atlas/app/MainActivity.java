/*
 * onCreate asks VpnService.prepare and takes one of two paths, and both end in finish, so the
 * activity never sets content of its own and keeps no state between launches.
 */
package io.atlas.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Launcher activity. The tile opens it when VPN consent is missing: it shows the system's consent
 * dialog and finishes once the user has answered, or at once when consent is already given.
 */
public final class MainActivity extends Activity {

    /**
     * onActivityResult compares neither this code nor the result code, so a denial closes the
     * activity just as a grant does.
     */
    private static final int REQUEST_VPN_CONSENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            this.finish();
            // Returning here keeps a finishing activity from also launching the consent intent.
            return;
        }
        this.startActivityForResult(consent, REQUEST_VPN_CONSENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.finish();
    }
}
