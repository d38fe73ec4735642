package io.atlas.app.stubs;

import android.net.ConnectivityManager;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Stand-in for the system's connection-owner lookup, ConnectivityManager.getConnectionOwnerUid: it
 * answers from a table of open connections that the run or test declares, and -1 for a connection
 * not in it, as the device does.
 */
@Implements(ConnectivityManager.class)
public class ShadowConnectionOwners extends ShadowConnectivityManager {

    private static final Map<List<Object>, Integer> owners = new HashMap<>();

    public static void addConnection(int protocol, InetSocketAddress source, InetSocketAddress target, int uid) {
        owners.put(Arrays.asList(protocol, source, target), uid);
    }

    @Resetter
    public static void reset() {
        ShadowConnectivityManager.reset();
        owners.clear();
    }

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        // Answers any caller and any protocol, whereas ConnectivityManager throws
        // SecurityException unless the caller runs the active VPN.
        return owners.getOrDefault(Arrays.asList(protocol, local, remote), -1);
    }
}
