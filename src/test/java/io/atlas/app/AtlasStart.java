/*
 * Runs one full on-off cycle of the tile and the VPN service under Robolectric and prints the
 * tile's state after each step. IPv6 is switched on in the service's preferences, the tile service
 * is created and starts listening, consent is granted, a tap starts the service and builds the
 * tunnel, and a second tap stops it. deliverStartedService plays the system's part after each tap,
 * so every tap that starts a service must be followed by one call to it, in order.
 * AtlasTileServiceTest reuses the same helper.
 */
package io.atlas.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import io.atlas.app.service.AtlasTileService;
import io.atlas.app.service.AtlasVpnService;
import io.atlas.app.stubs.ShadowVpnBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

/**
 * The start: runs the app in the Robolectric host, doing the system's part and no more.
 * mvn -B -q test -Dtest=AtlasStart
 */
@RunWith(RobolectricTestRunner.class)
public class AtlasStart {

    @Test
    public void run() {
        // Settings, as the settings screen of the larger app writes them.
        RuntimeEnvironment.getApplication().getSharedPreferences(AtlasVpnService.NETWORK_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(AtlasVpnService.PREF_IPV6_ENABLED, true).commit();

        // The Quick Settings host (its stand-in is in effect) creates the tile and starts it listening.
        AtlasTileService tileService = Robolectric.buildService(AtlasTileService.class).create().get();
        // Listening must begin before any tap, because the tile follows the state broadcast only
        // while it listens; the first print shows the state before any service exists.
        tileService.onStartListening();
        print("listening", tileService.getQsTile());

        // The user grants VPN consent, then taps the tile; the system delivers the start intent.
        ShadowVpnService.setPrepareResult(null);
        // With a null prepare result consent is already held, so this click takes the start path
        // and does not open MainActivity.
        tileService.onClick();
        // Null makes the helper build a new controller from the recorded intent; the returned
        // controller is kept so that the second tap reaches the same service instance.
        ServiceController<AtlasVpnService> vpn = deliverStartedService(null);
        print("tapped", tileService.getQsTile());
        // established() is the builder whose establish succeeded last, so after the first tap it
        // holds the tunnel settings, including the IPv6 address and route that the preference
        // adds.
        ShadowVpnBuilder tunnel = ShadowVpnBuilder.established();
        System.out.println("tunnel: addresses " + tunnel.addresses + ", routes " + tunnel.routes
                + ", DNS " + tunnel.dnsServers + ", MTU " + tunnel.mtu + ", session " + tunnel.session
                + ", blocking " + tunnel.blocking);

        tileService.onClick();
        // Passing the existing controller delivers the second tap's intent to the running instance
        // instead of to a new service that was never started.
        deliverStartedService(vpn);
        print("tapped again", tileService.getQsTile());
    }

    /**
     * The system's part of a service start: hands the intent the tile sent last to AtlasVpnService.
     * Robolectric records a foreground start twice, so the record is cleared after each delivery.
     */
    public static ServiceController<AtlasVpnService> deliverStartedService(ServiceController<AtlasVpnService> vpn) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = app.getAllStartedServices();
        // With nothing recorded, size() - 1 is -1 and get throws IndexOutOfBoundsException, so a
        // tap that starts a service must come first.
        Intent intent = started.get(started.size() - 1);
        app.clearStartedServices();
        if (vpn == null) {
            // create() runs onCreate only for a new controller; a controller passed in is already
            // created, so only the start command is repeated.
            vpn = Robolectric.buildService(AtlasVpnService.class, intent).create();
        }
        // Flags 0 and start id 1 are passed every time, the second delivery included.
        vpn.withIntent(intent).startCommand(0, 1);
        // Idling the main looper runs the work the service posted, such as broadcast delivery,
        // before the caller reads the tile.
        shadowOf(Looper.getMainLooper()).idle();
        return vpn;
    }

    private static void print(String step, Tile tile) {
        // Any state but STATE_ACTIVE, STATE_UNAVAILABLE included, prints as inactive.
        String state = tile.getState() == Tile.STATE_ACTIVE ? "active" : "inactive";
        System.out.println(step + ": tile " + state + ", subtitle " + tile.getSubtitle());
    }
}
