/*
 * Quick Settings tile that opens the main screen when tapped. Each time the panel starts
 * listening, the tile is set to inactive so it accepts taps. A tap launches MainActivity and
 * collapses the panel, unless the tile is missing or unavailable.
 */
package com.draronix.qrcode.service;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.ui.activity.MainActivity;

public class QuickScanService extends TileService {

    private static final String TAG = "QuickScanService";

    public QuickScanService() {
    }

    @Override
    public void onClick() {
        super.onClick();
        BDLog.i(TAG, "onClick");
        Tile tile = this.getQsTile();
        if (tile != null && tile.getState() != Tile.STATE_UNAVAILABLE) { // ignore clicks while the tile is unavailable
            Intent intent = new Intent(this, MainActivity.class);
            // A new-task flag is needed because the activity is started from a service context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(intent);
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        BDLog.i(TAG, "onTileAdded");
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        BDLog.i(TAG, "onStartListening");
        // make the tile clickable
        Tile tile = this.getQsTile();
        if (tile != null) {
            // Inactive rather than active, so the tile looks off but still accepts clicks that
            // pass the check in onClick.
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

}
