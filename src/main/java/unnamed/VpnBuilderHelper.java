/*
 * Sets an API 29 option on a VpnService.Builder; it must run before establish, which applies the
 * builder's settings.
 */
package unnamed;

import android.net.VpnService;

/**
 * Builder settings that need API 29.
 */
public final class VpnBuilderHelper {

    private VpnBuilderHelper() {
    }

    public static void configure(VpnService.Builder builder) {
        // The tunnel itself costs nothing; the underlying network decides whether it is metered.
        builder.setMetered(false);
    }
}
