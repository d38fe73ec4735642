/*
 * Drives a Quick Settings tile that shows and toggles the VPN run by AtlasVpnService. The tile's
 * state comes only from the static AtlasVpnService.isRunning flag. While the tile is listening, a
 * receiver for the service's state-change broadcast keeps it current. A tap either sends a stop
 * intent or, when VPN consent is still missing, opens the app's launcher activity. Otherwise it
 * starts the service in the foreground and binds to it.
 */
package io.atlas.app.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import mom.ioio.app.R;

import unnamed.AtlasTileServiceCompanion;
import unnamed.VpnServiceConnection;
import unnamed.VpnStateReceiver;
import unnamed.CompatHelper;

public final class AtlasTileService extends TileService {

    public static final AtlasTileServiceCompanion Companion = new AtlasTileServiceCompanion();
    private static final String TAG = "AtlasTileService";

    private final VpnStateReceiver vpnStateReceiver = new VpnStateReceiver(this);
    /**
     * Guards against registering or unregistering the same receiver twice, since onStartListening
     * and onStopListening can each run many times over the tile's life.
     */
    private boolean isReceiverRegistered = false;

    public final void updateTileState()  {
        Tile tile = this.getQsTile();
        // getQsTile returns null when the tile is not bound, so the update is skipped silently.
        if (tile == null) return;

        boolean isVpnRunning = AtlasVpnService.isRunning;
        tile.setState(isVpnRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(this.getString(R.string.app_name));
        tile.setContentDescription(isVpnRunning ? "VPN 已连接" : "VPN 未连接");

        // Tile.setSubtitle only exists from API 29, so older devices show just the label and
        // state.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            tile.setSubtitle(isVpnRunning ? "已连接" : "未连接");
        }

        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();

        if (AtlasVpnService.isRunning) {
            this.stopVpn();
        } else {
            // A non-null result means the user has not yet granted VPN permission; the consent
            // dialog must come from an activity, so the app is opened instead of starting the
            // tunnel.
            if (VpnService.prepare(this) != null) {
                this.openApp();
                return;
            }

            this.startVpn();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (!this.isReceiverRegistered) {
            IntentFilter filter = new IntentFilter(AtlasVpnService.ACTION_VPN_STATE_CHANGED);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                CompatHelper.registerReceiverCompat(this, this.vpnStateReceiver, filter);
            } else {
                this.registerReceiver(this.vpnStateReceiver, filter);
            }

            this.isReceiverRegistered = true;
        }
        // Refreshes on every return to listening, so a state change that happened while no
        // receiver was registered still shows.
        this.updateTileState();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();

        if (this.isReceiverRegistered) {
            try {
                this.unregisterReceiver(this.vpnStateReceiver);
            } catch (Exception ignored) {
            }

            // The flag is cleared even if unregistering threw, so the next onStartListening
            // registers afresh.
            this.isReceiverRegistered = false;
        }
    }

    private void openApp() {
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());

        if (intent == null) return;

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From API 34 the tile must launch through a PendingIntent; older releases use the Intent
        // overload below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            this.startActivityAndCollapse(pending);
            return;
        }

        this.startActivityAndCollapse(intent);
    }

    private void startVpn() {
        Intent startIntent = new Intent(this, AtlasVpnService.class);
        startIntent.setAction(AtlasVpnService.ACTION_START);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CompatHelper.startForegroundServiceCompat(this, startIntent);
        } else {
            this.startService(startIntent);
        }

        // BIND_AUTO_CREATE also keeps the service alive while the binding lasts.
        this.bindService(startIntent, new VpnServiceConnection(this), Context.BIND_AUTO_CREATE);
    }

    private void stopVpn() {
        Intent stopIntent = new Intent(this, AtlasVpnService.class);
        stopIntent.setAction(AtlasVpnService.ACTION_STOP);
        this.startService(stopIntent);
        // startService only queues the stop command, so the flag may still read true here; the
        // broadcast sent from stop() triggers a later refresh.
        this.updateTileState();
    }
}
