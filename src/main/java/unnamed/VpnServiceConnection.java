/*
 * Both callbacks ignore the component name and the binder and only call updateTileState, so
 * nothing in the binder ever affects the tile.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import io.atlas.app.service.AtlasTileService;

/**
 * Refreshes the tile when the VPN service it started connects or disconnects.
 */
public final class VpnServiceConnection implements ServiceConnection {

    private final AtlasTileService tileService;

    public VpnServiceConnection(AtlasTileService tileService) {
        this.tileService = tileService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.tileService.updateTileState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process dies, not on a normal unbind, so a crash
        // also refreshes the tile.
        this.tileService.updateTileState();
    }
}
