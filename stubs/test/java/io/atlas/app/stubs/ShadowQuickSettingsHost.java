package io.atlas.app.stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/**
 * Stand-in for System UI's Quick Settings host, which Robolectric lacks: it keeps the PendingIntent
 * that the tile asks it to start while collapsing the panel.
 */
@Implements(TileService.class)
public class ShadowQuickSettingsHost extends ShadowTileService {

    private PendingIntent startedActivity;

    public PendingIntent getStartedActivity() {
        return this.startedActivity;
    }

    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        // Only records the intent: it launches nothing and collapses no panel, unlike TileService.
        this.startedActivity = pendingIntent;
    }
}
