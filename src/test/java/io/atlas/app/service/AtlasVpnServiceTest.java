/*
 * Tests AtlasVpnService on its own. Each test builds a created service from an ACTION_START
 * intent, with consent granted and isRunning cleared. It then runs onStartCommand or calls start
 * directly and reads the tunnel settings from ShadowVpnBuilder.established(), the last builder
 * whose establish succeeded. Preferences and installed packages are set through Robolectric before
 * start is called. The cases cover the notification and the base tunnel, the IPv6 preference,
 * per-app allow and deny lists with a missing package or malformed JSON, missing consent, the
 * connection-owner lookup, and teardown on destroy.
 */
package io.atlas.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.system.OsConstants;

import io.atlas.app.stubs.ShadowConnectionOwners;
import io.atlas.app.stubs.ShadowVpnBuilder;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.VpnBinder;

@RunWith(RobolectricTestRunner.class)
public class AtlasVpnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AtlasVpnService> controller;
    private AtlasVpnService service;

    @Before
    public void setUp() {
        AtlasVpnService.isRunning = false;
        ShadowVpnService.setPrepareResult(null);
        this.controller = Robolectric.buildService(AtlasVpnService.class, new Intent(AtlasVpnService.ACTION_START)).create();
        this.service = this.controller.get();
    }

    @Test
    public void startCommandPostsTheNotificationAndBuildsTheTunnel() {
        // Runs onStartCommand with the ACTION_START intent given at build time; the checks below
        // show it posts a foreground notification and starts the tunnel.
        this.controller.startCommand(0, 1);

        // The channel id is compared as a literal, so changing CHANNEL_ID also breaks this check.
        assertEquals("atlas_vpn_channel", shadowOf(this.service).getLastForegroundNotification().getChannelId());
        ShadowVpnBuilder tunnel = ShadowVpnBuilder.established();
        assertEquals(List.of("172.19.0.1/30"), tunnel.addresses);
        assertEquals(List.of("0.0.0.0/0"), tunnel.routes);
        assertEquals(List.of("172.19.0.2"), tunnel.dnsServers);
        assertEquals(9000, tunnel.mtu);
        assertEquals("Atlas", tunnel.session);
        // This proves setBlocking(false) was called, since the builder shadow's field starts out
        // true.
        assertFalse(tunnel.blocking);
        assertTrue(AtlasVpnService.isRunning);
        // Index 0 shows the state-change broadcast is the first one sent after the start.
        assertEquals(AtlasVpnService.ACTION_VPN_STATE_CHANGED, shadowOf(this.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void ipv6SettingAddsItsAddressAndRoute() {
        // The preference is written before start reads it; commit writes synchronously, so the
        // value is already in place.
        this.app.getSharedPreferences(AtlasVpnService.NETWORK_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(AtlasVpnService.PREF_IPV6_ENABLED, true).commit();

        // start is called directly, skipping onStartCommand and its notification; it returns true
        // once the tunnel is established.
        assertTrue(this.service.start());

        // IPv6 adds to IPv4 and does not replace it: the lists keep the IPv4 entry first, then
        // fe80::1/10 and ::/0, and the List equality checks that order.
        assertEquals(List.of("172.19.0.1/30", "fe80::1/10"), ShadowVpnBuilder.established().addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), ShadowVpnBuilder.established().routes);
    }

    @Test
    public void perAppRulesSkipPackagesThatAreNotInstalled() {
        for (String name : new String[] {"com.example.browser", "com.example.mail"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Only these two packages are installed; for com.example.missing the builder's
            // addAllowedApplication and addDisallowedApplication throw NameNotFoundException.
            shadowOf(this.app.getPackageManager()).installPackage(info);
        }
        // Both modes share this JSON tail; the missing package sits between the installed ones, so
        // the test shows one failure does not drop the package listed after it.
        String packages = "\"packages\":[\"com.example.browser\",\"com.example.missing\",\"com.example.mail\"]}";

        this.writePerAppConfig("{\"enabled\":true,\"mode\":\"allowed\"," + packages);
        assertTrue(this.service.start());
        // Allowed mode passes the installed packages in their listed order and skips the missing
        // one, and start still succeeds.
        assertEquals(List.of("com.example.browser", "com.example.mail"), ShadowVpnBuilder.established().allowedApplications);
        assertEquals(List.of(), ShadowVpnBuilder.established().disallowedApplications);

        // stop comes first so the second start builds a new tunnel; established() then points at a
        // new builder whose lists start empty.
        this.service.stop();
        this.writePerAppConfig("{\"enabled\":true,\"mode\":\"disallowed\"," + packages);
        assertTrue(this.service.start());
        assertEquals(List.of("com.example.browser", "com.example.mail"), ShadowVpnBuilder.established().disallowedApplications);
        assertEquals(List.of(), ShadowVpnBuilder.established().allowedApplications);
    }

    @Test
    public void malformedPerAppConfigStillStartsWithoutRules() {
        // The JSON is cut off mid-value; start must treat an unparsable config as having no
        // per-app rules instead of failing.
        this.writePerAppConfig("{\"enabled\":true,\"mode\":");

        assertTrue(this.service.start());

        assertEquals(List.of(), ShadowVpnBuilder.established().allowedApplications);
        assertEquals(List.of(), ShadowVpnBuilder.established().disallowedApplications);
    }

    @Test
    public void startWithoutConsentFails() {
        // A non-null prepare result means consent is missing, so the builder's establish returns
        // null.
        ShadowVpnService.setPrepareResult(new Intent());

        assertFalse(this.service.start());

        // A failed start leaves isRunning false and sends no state broadcast.
        assertFalse(AtlasVpnService.isRunning);
        assertTrue(shadowOf(this.app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void resolverProcessNamesTheOwnersFirstPackageOnce() {
        // createUnresolved builds addresses without a DNS lookup; the owner table matches them by
        // equals, so these same objects find the entry.
        InetSocketAddress source = InetSocketAddress.createUnresolved("phone.test", 40000);
        InetSocketAddress target = InetSocketAddress.createUnresolved("server.test", 443);
        // Records uid 10123 as the owner of this TCP connection, from source to target.
        ShadowConnectionOwners.addConnection(OsConstants.IPPROTO_TCP, source, target, 10123);
        ShadowPackageManager packages = shadowOf(this.app.getPackageManager());
        // The uid maps to two packages, and the first in the list is the one expected.
        packages.setPackagesForUid(10123, "com.example.browser", "com.example.shared");

        assertEquals("com.example.browser", this.service.resolverProcess(OsConstants.IPPROTO_TCP, source, target, 0));
        packages.setPackagesForUid(10123, "com.example.other");
        // After the uid's packages change, the same connection still gives com.example.browser, so
        // the first answer is kept and not looked up again.
        assertEquals("com.example.browser", this.service.resolverProcess(OsConstants.IPPROTO_TCP, source, target, 0));
        // With source and target swapped the connection is not in the table, so the owner is -1
        // and the result is an empty string, not null.
        assertEquals("", this.service.resolverProcess(OsConstants.IPPROTO_TCP, target, source, 0));
    }

    @Test
    public void bindReturnsTheBinderAndDestroyStopsTheTunnel() {
        // onBind is called directly, so no ServiceConnection takes part.
        assertTrue(this.service.onBind(new Intent()) instanceof VpnBinder);
        this.service.start();

        // destroy runs onDestroy, which must stop the tunnel and clear the static instance.
        this.controller.destroy();

        assertFalse(AtlasVpnService.isRunning);
        assertNull(AtlasVpnService.instance);
    }

    private void writePerAppConfig(String json) {
        // Writes the per-app rules under the preference file per_app_proxy and key config, which
        // is where the service reads them.
        this.app.getSharedPreferences("per_app_proxy", Context.MODE_PRIVATE).edit().putString("config", json).commit();
    }
}
