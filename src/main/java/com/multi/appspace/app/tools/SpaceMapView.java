package com.multi.appspace.app.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.DrawableFactory;
import app.theme.ThemeColors;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.AsyncTaskRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The map, built in code: the map image with its markers (res/raw/space_map_markers.txt). A tapped
 * marker is the teleport target; teleporting takes the player's height from a fresh snapshot and
 * moves to the centre of the marker's world bounds through AgentSelector (MTP2).
 */
public final class SpaceMapView {
    private static final String TAG = "SpaceMap";

    /** The window that shows the map. */
    public interface MapCallback {
        void onMapCloseRequested();

        void onMapTeleportSucceeded();
    }

    private final Context context;
    private final MapCallback callback;
    private final AgentSelector agentSelector;
    private MarkerImageView mapView;
    private TextView statusView;
    private Button teleportButton;
    private MarkerImageView.Marker selectedMarker;
    private boolean released;

    public SpaceMapView(Context context, MapCallback callback, AgentSelector agentSelector) {
        this.context = context;
        this.callback = callback;
        this.agentSelector = agentSelector;
    }

    public View createView() {
        ThemeColors colors = ThemeColors.getInstance();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = EvraNiaPanel.dp(context, 10);
        root.setPadding(padding, padding, padding, padding);
        root.setBackground(DrawableFactory.createRoundedDrawable(context.getResources(),
                colors.getSheetColor(), 10f, colors.getSurfaceColor()));

        LinearLayout header = new LinearLayout(context);
        TextView title = EvraNiaPanel.createText(context, context.getString(R.string.tools_map), 18,
                colors.getWarningColor());
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(EvraNiaPanel.createButton(context, R.string.tools_close, v -> callback.onMapCloseRequested()));
        root.addView(header);

        mapView = new MarkerImageView(context);
        mapView.setImage(ImageSource.resource(R.drawable.space_map));
        mapView.setMarkers(readMarkers());
        mapView.setOnMarkerSelectedListener(this::onMarkerSelected);
        root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout footer = new LinearLayout(context);
        statusView = EvraNiaPanel.createText(context, context.getString(R.string.map_pick_marker), 13,
                colors.getScrimColor());
        footer.addView(statusView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        teleportButton = EvraNiaPanel.createButton(context, R.string.map_teleport, v -> teleport());
        teleportButton.setEnabled(false);
        footer.addView(teleportButton);
        root.addView(footer);
        return root;
    }

    /** Drops the map's tiles; answers that arrive later are ignored. */
    public void release() {
        released = true;
        if (mapView != null) {
            mapView.recycle();
        }
    }

    private void onMarkerSelected(MarkerImageView.Marker marker) {
        selectedMarker = marker;
        statusView.setText(context.getString(marker.type.labelRes) + " · " + marker.label);
        teleportButton.setEnabled(true);
    }

    private void teleport() {
        MarkerImageView.Marker target = selectedMarker;
        double x = (target.boundsMinX + target.boundsMaxX) / 2d;
        double y = (target.boundsMinY + target.boundsMaxY) / 2d;
        teleportButton.setEnabled(false);
        statusView.setText(R.string.tools_working);
        // The work answers null on success, else the text of what failed.
        AsyncTaskRunner.create().submit(() -> {
            AgentSelector.SnapshotResult here = agentSelector.snapshot(null);
            if (!here.ok) {
                return here.message;
            }
            AgentSelector.ControlResult moved = agentSelector.teleportMtp2(here.agent, x, y, here.snapshotZ, false);
            return moved.ok ? null : moved.message;
        }).onSuccess(failure -> {
            if (released) {
                return;
            }
            if (failure == null) {
                callback.onMapTeleportSucceeded();
                return;
            }
            statusView.setText(ResultText.buildCompactText("Map", context.getString(R.string.map_teleport),
                    failure, failure, true));
            teleportButton.setEnabled(true);
        });
    }

    /** Lines "id|type|label|map x|map y|world min x|world min y|world max x|world max y"; # comments. */
    private List<MarkerImageView.Marker> readMarkers() {
        List<MarkerImageView.Marker> markers = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.space_map_markers), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                markers.add(new MarkerImageView.Marker(f[0], f[1], f[2],
                        Float.parseFloat(f[3]), Float.parseFloat(f[4]),
                        Double.parseDouble(f[5]), Double.parseDouble(f[6]),
                        Double.parseDouble(f[7]), Double.parseDouble(f[8])));
            }
        } catch (IOException error) {
            Log.w(TAG, "read map markers failed", error);
        }
        return markers;
    }
}
