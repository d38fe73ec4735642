/*
 * Runs the device VPN: it builds a tun interface and hands its raw descriptor to Core, together
 * with callbacks for socket protection and per-connection owner lookup. Commands arrive as
 * start/stop intents in onStartCommand, or through the binder returned by onBind. start() reads an
 * IPv6 switch and a per-app JSON config from shared preferences before establishing the interface.
 * The static isRunning flag and a package-limited state broadcast publish the result to the tile.
 * instance is set in onCreate and cleared in onDestroy, after onDestroy has stopped the tunnel.
 */
package io.atlas.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import io.atlas.app.core.Core;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mom.ioio.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AtlasVpnServiceCompanion;
import unnamed.Lazy;
import unnamed.LazyImpl;
import unnamed.NotificationHelper;
import unnamed.CompatHelper;
import unnamed.VpnBinder;
import unnamed.VpnBuilderHelper;

public final class AtlasVpnService extends VpnService {

    public static volatile AtlasVpnService instance;
    /**
     * Process-wide run state read by the tile; it is set only after Core.startTun returns and
     * cleared only by a successful stop().
     */
    public static boolean isRunning = false;

    public static final String ACTION_START = "io.atlas.app.action.START_VPN";
    public static final String ACTION_STOP = "io.atlas.app.action.STOP_VPN";
    public static final String ACTION_VPN_STATE_CHANGED = "io.atlas.app.VPN_STATE_CHANGED";
    public static final String NETWORK_PREFS = "network_prefs";
    public static final String PREF_IPV6_ENABLED = "ipv6_enabled";

    private static final String TAG = "AtlasVpnService";

    private static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "atlas_vpn_channel";
    private static final String IPV6_ADDRESS = "fe80::1";
    private static final String IPV4_ADDRESS = "172.19.0.1";
    private static final String IPV6_NET_ANY = "::";
    private static final String NET_ANY = "0.0.0.0";
    private static final int IPV4_PREFIX = 30;
    private static final int IPV6_PREFIX = 10;
    private static final String DNS = "172.19.0.2";

    /**
     * Caches uid to package name for resolverProcess, including an empty string for uids with no
     * package; entries are never removed while the service lives.
     */
    private final Map<Integer, String> uidPackageNameMap = new LinkedHashMap<>();
    private final Lazy connectivity = new LazyImpl(
            () -> this.getSystemService(ConnectivityManager.class)
    );

    /**
     * Holds the detached descriptor number once the tunnel is up, and -1 otherwise.
     */
    private static int currentFd = -1;
    private final VpnBinder binder = new VpnBinder(this);

    public static final AtlasVpnServiceCompanion Companion = new AtlasVpnServiceCompanion();

    /**
     * From API 29 the passed uid is ignored and the owner is looked up from the protocol and both
     * endpoints. Below that, the caller's uid is used as is. The first lookup for a uid, e.g.
     * 10123, asks PackageManager and caches the answer, so later connections from that uid cost
     * one map read.
     */
    public final String resolverProcess(
            int protocol,
            InetSocketAddress source,
            InetSocketAddress target,
            int uid) {
        int finalUid = uid;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ConnectivityManager cm = getConnectivity();
            finalUid = (cm != null) ? cm.getConnectionOwnerUid(protocol, source, target) : Process.INVALID_UID;
        }

        // An unknown owner (INVALID_UID) returns an empty string and is not cached.
        if (finalUid == Process.INVALID_UID) return "";

        if (!uidPackageNameMap.containsKey(finalUid)) {
            String pkg = "";
            PackageManager packageManager = this.getPackageManager();
            if (packageManager != null) {
                String[] packageNames = packageManager.getPackagesForUid(finalUid);
                if (packageNames != null && packageNames.length != 0) {
                    // A shared uid can map to several packages; only the first is reported.
                    pkg = packageNames[0] != null ? packageNames[0] : "";
                }
            }
            uidPackageNameMap.put(finalUid, pkg);
        }
        String result = uidPackageNameMap.get(finalUid);
        return result != null ? result : "";
    }

    private Notification createNotification() {
        // Tapping the ongoing notification opens the app's launcher activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = CompatHelper.createBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(this.getString(R.string.app_name))
                .setContentText("VPN 已连接")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        return builder.build();
    }

    /**
     * On API 26+ the channel must exist before startForeground posts the notification.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationHelper.prepare();

            NotificationChannel channel = CompatHelper.createChannel(this.getString(R.string.app_name));
            CompatHelper.configureChannel(channel);

            NotificationHelper.register(channel);

            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private ConnectivityManager getConnectivity() {
        return (ConnectivityManager) connectivity.getValue();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AtlasVpnService.instance = this;
    }

    @Override
    public void onDestroy() {
        this.stop();
        AtlasVpnService.instance = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Core.INSTANCE.forceGC();
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command on API 26+ enters the foreground first, stop included, because a service
        // launched with startForegroundService must call startForeground promptly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.createNotificationChannel();
            this.startForeground(NOTIFICATION_ID, this.createNotification());
        }

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case ACTION_START:
                        // On failure start() logs and returns false, leaving isRunning false so
                        // the tile shows inactive.
                        this.start();
                        break;
                    case ACTION_STOP:
                        this.stop();
                        this.stopForeground(STOP_FOREGROUND_REMOVE);
                        this.stopSelf();
                        break;
                }
            }
        }

        // After a sticky restart the intent is null and no tunnel runs, so the service stops.
        if (intent == null) {
            this.stopForeground(STOP_FOREGROUND_REMOVE);
            this.stopSelf();
        }
        // With START_STICKY, a restart after the process is killed delivers a null intent, which
        // the branch above turns into a shutdown.
        return START_STICKY;
    }

    /**
     * protect() sends the socket's traffic over the underlying network rather than into this
     * tunnel, so Core's outbound connections do not loop back through it.
     */
    public final boolean protectSocket(Socket socket) {
        return this.protect(socket);
    }

    public final boolean start() {
        // Calling start() again while running is a no-op reporting success.
        if (AtlasVpnService.isRunning) return true;

        try {
            SharedPreferences prefs = getSharedPreferences(NETWORK_PREFS, MODE_PRIVATE);
            boolean isIpv6Enabled = prefs.getBoolean(PREF_IPV6_ENABLED, false);

            try {
                ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                Network net = (cm != null) ? cm.getActiveNetwork() : null;
                LinkProperties lp = (net != null) ? cm.getLinkProperties(net) : null;

                if (lp != null) {
                    for (RouteInfo rt : lp.getRoutes()) {
                        if (rt.isDefaultRoute()) {
                            IpPrefix dest = rt.getDestination();
                            if (dest.getAddress() instanceof Inet4Address) {
                            }
                            if (dest.getAddress() instanceof Inet6Address) {
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            VpnService.Builder builder = new VpnService.Builder()
                    .addAddress(IPV4_ADDRESS, IPV4_PREFIX)
                    .addRoute(NET_ANY, 0)
                    .addDnsServer(DNS);

            // IPv6 is routed only when the preference is on; it defaults to off.
            if (isIpv6Enabled) {
                builder.addAddress(IPV6_ADDRESS, IPV6_PREFIX)
                        .addRoute(IPV6_NET_ANY, 0);
            }

            builder.setMtu(9000).setSession("Atlas").setBlocking(false);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                VpnBuilderHelper.configure(builder);
            }

            try {
                SharedPreferences appProxyPrefs = getSharedPreferences("per_app_proxy", MODE_PRIVATE);
                // The expected shape is {"enabled":true,"mode":"allowed" or
                // "disallowed","packages":[...]}. Nothing is applied unless it is enabled, the
                // mode is non-empty and the list is non-empty, and any other mode string also
                // applies no rule. Only one branch runs, since a VpnService.Builder cannot mix
                // allowed and disallowed lists.
                String json = appProxyPrefs.getString("config", null);

                if (json != null) {
                    JSONObject obj = new JSONObject(json);
                    boolean enabled = obj.optBoolean("enabled", false);
                    String mode = obj.optString("mode", "");
                    JSONArray arr = obj.optJSONArray("packages");

                    if (enabled && mode != null && !mode.isEmpty() && arr != null && arr.length() > 0) {
                        List<String> pkgs = new ArrayList<>();

                        for (int i = 0; i < arr.length(); i++) {
                            pkgs.add(arr.getString(i));
                        }

                        if (mode.equals("allowed")) {
                            for (String p : pkgs) {
                                try {
                                    // An uninstalled package makes this throw; each failure is
                                    // skipped alone, so the rest of the list still applies.
                                    builder.addAllowedApplication(p);
                                } catch (Exception e) {}
                            }

                            PackageManager pm = getPackageManager();

                            for (String p : pkgs) {
                                try {
                                    pm.getApplicationInfo(p, 0).loadLabel(pm).toString();
                                } catch (Exception e) {}
                            }
                        } else if (mode.equals("disallowed")) {
                            for (String p : pkgs) {
                                try {
                                    builder.addDisallowedApplication(p);
                                } catch (Exception e) {}
                            }

                            PackageManager pm = getPackageManager();

                            for (String p : pkgs) {
                                try {
                                    pm.getApplicationInfo(p, 0).loadLabel(pm).toString();
                                } catch (Exception e) {}
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // JSON errors are thrown before any package is added, so a malformed config leaves
                // the tunnel with no per-app rule.
                Log.e(TAG, "读取按应用代理配置失败: " + e.getMessage());
            }

            ParcelFileDescriptor fd = builder.establish();
            // establish() returns null when VPN permission is missing or revoked; the throw lands
            // in the catch below, so start() returns false.
            if (fd == null) {
                throw new NullPointerException("建立 VPN 被系统拒绝");
            }

            // detachFd takes the descriptor out of the ParcelFileDescriptor, so that object will
            // no longer close it and only the raw number is passed on.
            AtlasVpnService.currentFd = fd.detachFd();

            Core.INSTANCE.startTun(
                    AtlasVpnService.currentFd,
                    this::protect,
                    this::resolverProcess,
                    "gvisor",
                    IPV4_ADDRESS + "/" + IPV4_PREFIX,
                    DNS
            );

            AtlasVpnService.isRunning = true;
            // setPackage limits delivery to this app, which is where the tile's receiver runs.
            this.sendBroadcast(new Intent(ACTION_VPN_STATE_CHANGED).setPackage(this.getPackageName()));

            return true;
        } catch (Exception e) {
            Log.e(TAG, "启动 VPN 失败", e);
            return false;
        }
    }

    public final void stop() {
        // If stopTun throws, isRunning stays true and no broadcast is sent, so the tile keeps
        // showing the tunnel as active.
        if (!AtlasVpnService.isRunning) {
            return;
        }

        try {
            Core.INSTANCE.stopTun();
            AtlasVpnService.isRunning = false;
            AtlasVpnService.currentFd = -1;

            this.sendBroadcast(new Intent(ACTION_VPN_STATE_CHANGED).setPackage(this.getPackageName()));
        } catch (Exception e) {
            Log.e(TAG, "停止 VPN 失败", e);
        }
    }
}
