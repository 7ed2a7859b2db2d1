/*
 * Shows a pannable, zoomable image with marker icons and an optional highlight dot drawn over it,
 * all placed by source-image coordinates. setMarkers and showHighlight store state and invalidate
 * the view, and onDraw converts each source point to view coordinates through the base view, only
 * once the view reports it is ready. Every touch goes to a GestureDetector before the base view
 * handles panning. A confirmed single tap picks the nearest marker within a hit radius, cycles
 * through markers stacked at the same spot, records the selection, and notifies the listener.
 */
package com.multi.appspace.app.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.theme.ThemeColors;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

public final class MarkerImageView extends SubsamplingScaleImageView {

    /**
     * Immutable marker description. The constructor resolves typeKey through MarkerType.fromKey,
     * which throws IllegalArgumentException for an unknown or null key, so every Marker that
     * exists carries a valid type. Equality is object identity, because equals is not overridden.
     */
    public static final class Marker {
        public final String id;
        public final String typeKey;
        final MarkerType type;
        public final String label;
        public final float sourceX;
        public final float sourceY;
        /**
         * Bounds are stored for callers and are not read anywhere in this view.
         */
        public final double boundsMinX;
        public final double boundsMinY;
        public final double boundsMaxX;
        public final double boundsMaxY;

        public Marker(String id, String typeKey, String label, float sourceX, float sourceY,
                double boundsMinX, double boundsMinY, double boundsMaxX, double boundsMaxY) {
            this.id = id;
            this.typeKey = typeKey;
            this.type = MarkerType.fromKey(typeKey);
            this.label = label;
            this.sourceX = sourceX;
            this.sourceY = sourceY;
            this.boundsMinX = boundsMinX;
            this.boundsMinY = boundsMinY;
            this.boundsMaxX = boundsMaxX;
            this.boundsMaxY = boundsMaxY;
        }

        /**
         * These helpers compare the raw typeKey string rather than the resolved type.
         */
        public boolean isFishingSpot() {
            return "fishing_spot".equals(typeKey);
        }

        public boolean isRerorero() {
            return "rerorero".equals(typeKey);
        }

        public boolean isWertheimerTower() {
            return "wertheimer_tower".equals(typeKey);
        }
    }

    public interface OnMarkerSelectedListener {
        void onMarkerSelected(Marker marker);
    }

    /**
     * Paints, points and the rect are allocated once and reused on every draw and tap, so no
     * objects are created per frame. For the same reason, scratchPoint is overwritten by each
     * coordinate conversion.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PointF scratchPoint = new PointF();
    private final PointF highlightPoint = new PointF();
    private final PointF highlightScreenPoint = new PointF();
    private final RectF markerRect = new RectF();
    private final EnumMap<MarkerType, Bitmap> markerBitmaps = new EnumMap<>(
            MarkerType.class);
    /**
     * Sizes in pixels, derived from dp values in the constructor.
     */
    private final float markerSize;
    private final float hitRadius;
    private final float innerRadius;
    private final float outerRadius;

    private List<Marker> markers = Collections.emptyList();
    private Marker selectedMarker;
    /**
     * True while a highlight dot should be drawn at highlightPoint, which is in source
     * coordinates.
     */
    private boolean highlightPending;
    private OnMarkerSelectedListener markerListener;
    private final GestureDetector gestureDetector;

    public MarkerImageView(Context context) {
        this(context, null);
    }

    public MarkerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dp values are multiplied by the display density. At density 2, for example,
        // markerSize is 72 px and hitRadius is 56 px.
        float density = getResources().getDisplayMetrics().density;
        markerSize = 36f * density;
        hitRadius = 28f * density;
        innerRadius = 5f * density;
        outerRadius = 7.5f * density;

        // One bitmap is decoded for every MarkerType when the view is built. If a decode returns
        // null, that type simply draws no icon.
        for (MarkerType type : MarkerType.values()) {
            markerBitmaps.put(
                    type,
                    BitmapFactory.decodeResource(
                            getResources(),
                            type.iconRes));
        }

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3f * density);
        // The ring colour is read from the theme once, at construction, so a later theme change
        // does not affect this view.
        ringPaint.setColor(ThemeColors.getInstance().getSurfaceColor());

        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);

        orangePaint.setStyle(Paint.Style.FILL);
        orangePaint.setColor(Color.rgb(0xFF, 0x8A, 0x00));

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return handleTap(event.getX(), event.getY());
            }
        });
    }

    /**
     * The list is copied, so later changes by the caller do not reach the view. A selection that
     * is not in the new list, compared by identity, is dropped.
     */
    public void setMarkers(List<Marker> nextMarkers) {
        if (nextMarkers == null || nextMarkers.isEmpty()) {
            markers = Collections.emptyList();
        } else {
            markers = new ArrayList<>(nextMarkers);
        }
        if (!markers.contains(selectedMarker)) {
            selectedMarker = null;
        }
        invalidate();
    }

    public void setOnMarkerSelectedListener(OnMarkerSelectedListener listener) {
        markerListener = listener;
    }

    /**
     * NaN or infinite coordinates cannot be placed, so they clear any current highlight instead.
     */
    public void showHighlight(float sourceX, float sourceY) {
        if (Float.isNaN(sourceX) || Float.isInfinite(sourceX)
                || Float.isNaN(sourceY) || Float.isInfinite(sourceY)) {
            clearHighlight();
            return;
        }
        highlightPoint.set(sourceX, sourceY);
        highlightPending = true;
        invalidate();
    }

    public void clearHighlight() {
        // When nothing is highlighted, this returns early and skips a needless redraw.
        if (!highlightPending) {
            return;
        }
        highlightPending = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the image is ready, source-to-view conversion is not meaningful, so only the base
        // image is drawn.
        if (!isReady()) {
            return;
        }

        if (!markers.isEmpty()) {
            for (Marker marker : markers) {
                if (marker != selectedMarker) {
                    drawMarker(canvas, marker, false);
                }
            }
            // The selected marker is drawn last so that it sits on top of any overlapping markers.
            if (selectedMarker != null) {
                drawMarker(canvas, selectedMarker, true);
            }
        }

        if (highlightPending) {
            drawHighlight(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes the touch, which blocks both taps and panning.
        if (!isEnabled()) {
            return true;
        }
        // Both handlers are called before the results are combined. Writing them inline with ||
        // would skip super.onTouchEvent once a gesture is handled and break panning.
        boolean handledGesture = gestureDetector.onTouchEvent(event);
        boolean handledMap = super.onTouchEvent(event);
        return handledGesture || handledMap;
    }

    private void drawMarker(Canvas canvas, Marker marker, boolean selected) {
        PointF viewPoint = sourceToViewCoord(marker.sourceX, marker.sourceY, scratchPoint);
        if (viewPoint == null) {
            return;
        }
        // Markers more than one icon size outside the view are skipped. The margin keeps icons
        // that are partly visible.
        if (viewPoint.x < -markerSize
                || viewPoint.x > getWidth() + markerSize
                || viewPoint.y < -markerSize
                || viewPoint.y > getHeight() + markerSize) {
            return;
        }

        Bitmap bitmap = getMarkerBitmap(marker.type);
        float left = viewPoint.x - markerSize / 2f;
        float top = viewPoint.y - markerSize;
        // The icon is anchored at its bottom centre on the marker position.
        markerRect.set(left, top, left + markerSize, viewPoint.y);

        if (selected) {
            // The ring is centred on the icon's middle, half an icon above the anchor, with a
            // radius of 0.62 icon sizes so it clears the icon's edges.
            canvas.drawCircle(
                    viewPoint.x,
                    viewPoint.y - markerSize / 2f,
                    markerSize * 0.62f,
                    ringPaint);
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, markerRect, bitmapPaint);
        }
    }

    private void drawHighlight(Canvas canvas) {
        // A dedicated PointF is used so that the highlight does not share scratchPoint with the
        // marker drawing.
        PointF viewPoint = sourceToViewCoord(
                highlightPoint.x,
                highlightPoint.y,
                highlightScreenPoint);
        if (viewPoint == null) {
            return;
        }
        if (viewPoint.x < -outerRadius
                || viewPoint.x > getWidth() + outerRadius
                || viewPoint.y < -outerRadius
                || viewPoint.y > getHeight() + outerRadius) {
            return;
        }
        canvas.drawCircle(viewPoint.x, viewPoint.y, outerRadius, whitePaint);
        canvas.drawCircle(viewPoint.x, viewPoint.y, innerRadius, orangePaint);
    }

    private boolean handleTap(float screenX, float screenY) {
        // The tap is only consumed when it selects a marker, so misses return false.
        if (!isEnabled() || !isReady() || markers.isEmpty()) {
            return false;
        }
        // The search starts at the hit radius, so only markers within it can win. Because the
        // comparison is <=, a later marker in the list wins a tie.
        float bestDistanceSq = hitRadius * hitRadius;
        Marker nearest = null;
        for (Marker marker : markers) {
            PointF viewPoint = sourceToViewCoord(marker.sourceX, marker.sourceY, scratchPoint);
            if (viewPoint == null) {
                continue;
            }
            // Distance is measured to the icon's visual centre, not to its bottom anchor.
            float iconCenterY = viewPoint.y - markerSize / 2f;
            float dx = viewPoint.x - screenX;
            float dy = iconCenterY - screenY;
            float distanceSq = dx * dx + dy * dy;
            if (distanceSq <= bestDistanceSq) {
                bestDistanceSq = distanceSq;
                nearest = marker;
            }
        }
        if (nearest != null) {
            // The anchor of the nearest marker is copied into locals because the loop below
            // overwrites scratchPoint.
            sourceToViewCoord(nearest.sourceX, nearest.sourceY, scratchPoint);
            float clusterX = scratchPoint.x;
            float clusterY = scratchPoint.y;
            // Markers whose anchors lie within one sixth of an icon size of the nearest one count
            // as stacked; the nearest marker is always among them.
            float clusterRadius = markerSize / 6f;
            // Repeated taps on overlapping markers cycle through them.
            List<Marker> cluster = new ArrayList<>();
            for (Marker marker : markers) {
                PointF viewPoint = sourceToViewCoord(marker.sourceX, marker.sourceY, scratchPoint);
                if (viewPoint == null) {
                    continue;
                }
                float dx = viewPoint.x - clusterX;
                float dy = viewPoint.y - clusterY;
                if (dx * dx + dy * dy <= clusterRadius * clusterRadius) {
                    cluster.add(marker);
                }
            }
            if (cluster.size() > 1) {
                // When the current selection is not in the cluster, indexOf returns -1, so index 0
                // is chosen. With three stacked markers and the third selected, (2 + 1) % 3 = 0
                // wraps back to the first.
                int currentIndex = cluster.indexOf(selectedMarker);
                nearest = cluster.get((currentIndex + 1) % cluster.size());
            }
            selectedMarker = nearest;
            invalidate();
            if (markerListener != null) {
                markerListener.onMarkerSelected(nearest);
            }
            return true;
        }
        return false;
    }

    /**
     * May return null when a type's bitmap failed to decode.
     */
    Bitmap getMarkerBitmap(MarkerType type) {
        return markerBitmaps.get(type);
    }
}
