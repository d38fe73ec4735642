/*
 * Ignores the intent's action and extras: every broadcast it receives calls updateTileState, so
 * the IntentFilter it is registered with alone decides which broadcasts refresh the tile.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.atlas.app.service.AtlasTileService;

/**
 * Refreshes the tile when the VPN service broadcasts a state change.
 */
public final class VpnStateReceiver extends BroadcastReceiver {

    private final AtlasTileService tileService;

    public VpnStateReceiver(AtlasTileService tileService) {
        this.tileService = tileService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.tileService.updateTileState();
    }
}
