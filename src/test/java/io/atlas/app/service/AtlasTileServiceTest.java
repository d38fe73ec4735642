/*
 * Exercises AtlasTileService under Robolectric together with the Quick Settings host shadow: the
 * tile following state broadcasts only while it listens, and what a tap does with consent, without
 * consent and while the service runs. Each test starts from a newly created tile service that is
 * already listening.
 */
package io.atlas.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import io.atlas.app.AtlasStart;
import io.atlas.app.MainActivity;
import io.atlas.app.stubs.ShadowQuickSettingsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AtlasTileServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AtlasTileService tileService;

    @Before
    public void setUp() {
        // The static flag is cleared first so that a value left by an earlier test cannot carry
        // over into this one.
        AtlasVpnService.isRunning = false;
        this.tileService = Robolectric.buildService(AtlasTileService.class).create().get();
        this.tileService.onStartListening();
    }

    @Test
    public void tileFollowsTheStateBroadcastWhileListening() {
        Tile tile = this.tileService.getQsTile();
        // Right after onStartListening the tile already shows the service as stopped and carries
        // the label Atlas.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Atlas", tile.getLabel());

        AtlasVpnService.isRunning = true;
        this.broadcastState();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        // Once listening stops, the broadcast no longer updates the tile, so it stays active even
        // though the service now reports stopped.
        this.tileService.onStopListening();
        AtlasVpnService.isRunning = false;
        this.broadcastState();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
    }

    @Test
    public void tapWithConsentStartsAndBindsTheService() {
        ShadowVpnService.setPrepareResult(null);

        this.tileService.onClick();

        // peekNextStartedService leaves the record in place, so deliverStartedService below still
        // finds the start intent.
        assertEquals(AtlasVpnService.ACTION_START, shadowOf(this.app).peekNextStartedService().getAction());
        // The same tap also binds the service, through exactly one connection.
        assertEquals(1, shadowOf(this.app).getBoundServiceConnections().size());
        AtlasStart.deliverStartedService(null);
        // The tile turns active once delivery has run the start command and idled the looper.
        assertEquals(Tile.STATE_ACTIVE, this.tileService.getQsTile().getState());
    }

    @Test
    public void tapWithoutConsentOpensTheLauncherActivity() {
        // No prepare result is set here, so this test relies on the default being non-null,
        // meaning consent is missing.
        this.tileService.onClick();

        // Shadow.extract returns the host shadow that recorded the PendingIntent given to
        // startActivityAndCollapse; the intent saved in it names the activity the tap would open.
        ShadowQuickSettingsHost host = Shadow.extract(this.tileService);
        Intent opened = shadowOf(host.getStartedActivity()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // On this path no service start is recorded.
        assertNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void tapWhileRunningStopsTheTunnel() {
        ShadowVpnService.setPrepareResult(null);
        this.tileService.onClick();
        ServiceController<AtlasVpnService> vpn = AtlasStart.deliverStartedService(null);

        // This click sees the service running and asks it to stop; delivering to the same
        // controller makes the stop reach the running instance.
        this.tileService.onClick();
        AtlasStart.deliverStartedService(vpn);

        assertFalse(AtlasVpnService.isRunning);
        assertEquals(Tile.STATE_INACTIVE, this.tileService.getQsTile().getState());
    }

    private void broadcastState() {
        // setPackage limits the broadcast to this app; idling the main looper then delivers it to
        // the registered receivers before the caller asserts.
        this.app.sendBroadcast(new Intent(AtlasVpnService.ACTION_VPN_STATE_CHANGED).setPackage(this.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
