package io.atlas.app.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's VPN subsystem behind VpnService.Builder, which Robolectric lacks. It
 * keeps what the service asks for and, once VPN consent is given, establishes a tun stand-in (a
 * temporary file). The last builder established is kept for the run and the tests.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    private static ShadowVpnBuilder established;

    @RealObject
    private VpnService.Builder realBuilder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    public String session;
    /**
     * Starts out true, unlike VpnService.Builder, whose established descriptor is non-blocking
     * unless setBlocking(true) is called; here the flag is only recorded, and the temp file is
     * opened the same way either way.
     */
    public boolean blocking = true;

    public static ShadowVpnBuilder established() {
        return established;
    }

    @Resetter
    public static void reset() {
        established = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        this.addresses.add(address + "/" + prefixLength);
        return this.realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        this.routes.add(address + "/" + prefixLength);
        return this.realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        this.dnsServers.add(address);
        return this.realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        this.allowedApplications.add(installed(packageName));
        return this.realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Accepted even after addAllowedApplication, whereas the real Builder throws
        // UnsupportedOperationException when allowed and disallowed applications are mixed.
        this.disallowedApplications.add(installed(packageName));
        return this.realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return this.realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return this.realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return this.realBuilder;
    }

    /** Null while VPN consent is missing, as on the device. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        established = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** The device refuses a package that is not installed. */
    private static String installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return packageName;
    }
}
