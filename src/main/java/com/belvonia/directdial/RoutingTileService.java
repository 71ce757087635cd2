/*
 * A Quick Settings tile that shows whether routing is on and usable, and toggles the enabled
 * setting when tapped.
 */
package com.belvonia.directdial;

import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** Quick-Settings tile: on/off for the direct-dial routing. */
public class RoutingTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile == null) return;
        // The tile shows active only when routing is enabled, the privilege is held and the
        // license is active; enabled but unusable shows inactive.
        boolean active = Config.enabled(this) && Perm.granted(this)
                && License.active(this);
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("ניתוב BELVONIA");
        if (Build.VERSION.SDK_INT >= 29) {
            // setSubtitle exists only from API 29, hence the guard.
            tile.setSubtitle(Config.enabled(this) ? Config.reason(this) : "כבוי");
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        Config.setEnabled(this, !Config.enabled(this));
        // Re-running the refresh makes the tile show the toggled setting at once.
        onStartListening();
    }
}
