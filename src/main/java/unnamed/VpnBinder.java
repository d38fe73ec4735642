/*
 * Keeps a reference to the service it was made for but offers no method that reaches it.
 */
package unnamed;

import android.os.Binder;

import io.atlas.app.service.AtlasVpnService;

/**
 * The binder AtlasVpnService returns from onBind.
 */
public final class VpnBinder extends Binder {

    private final AtlasVpnService service;

    public VpnBinder(AtlasVpnService service) {
        this.service = service;
    }
}
