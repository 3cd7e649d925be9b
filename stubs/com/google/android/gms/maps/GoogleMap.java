/*
 * Stand-in for the map library's GoogleMap (stubs/, not Google's code). No map service, tiles or
 * renderer can be had here: a plain view shows the camera's place as a flat Web Mercator sheet with
 * the markers on it. A tap is turned into a LatLng from the camera target and zoom, the camera
 * moves at once, and a snapshot is the view drawn into a bitmap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    private final ArrayList<LatLng> markers = new ArrayList<LatLng>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener onMapClickListener;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * The plain view has nothing to fetch: it counts as loaded once it is on screen.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        view.invalidate();
        return new Marker();
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    // Web Mercator: the whole world is 256 dp wide at zoom 0 and doubles with each zoom step.
    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private LatLng fromScreen(float x, float y) {
        double wx = worldX(target.longitude) + x - view.getWidth() / 2.0;
        double wy = worldY(target.latitude) + y - view.getHeight() / 2.0;
        double longitude = wx / worldSize() * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
        return new LatLng(latitude, longitude);
    }

    private final class MapView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_NORMAL ? Color.rgb(0xe8, 0xe4, 0xd8) : Color.rgb(0x9c, 0xb8, 0x8c));
            float radius = 8 * getResources().getDisplayMetrics().density;
            paint.setColor(Color.rgb(0xd0, 0x30, 0x30));
            for (LatLng marker : markers) {
                float x = (float) (worldX(marker.longitude) - worldX(target.longitude) + getWidth() / 2.0);
                float y = (float) (worldY(marker.latitude) - worldY(target.latitude) + getHeight() / 2.0);
                canvas.drawCircle(x, y, radius, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null) {
                onMapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
            }
            return true;
        }
    }
}
