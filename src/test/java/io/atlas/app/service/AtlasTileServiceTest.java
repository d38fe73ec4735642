package io.atlas.app.service;

import static org.junit.Assert.assertEquals;

import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtlasTileServiceTest {

    @Test
    public void startListeningShowsTheStoppedVpn() {
        AtlasVpnService.isRunning = false;
        AtlasTileService service = Robolectric.setupService(AtlasTileService.class);

        service.onStartListening();

        Tile tile = service.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Atlas", tile.getLabel());
    }
}
