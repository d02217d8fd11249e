// Stands in for the Baidu map SDK's MapView: a plain map without tiles. It draws the markers and polylines
// given to its BaiduMap around the map's centre (Web Mercator at the map's zoom), reports the map loaded
// once after its first layout, and draws itself into a bitmap for a snapshot.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final SparseArray<Drawable> icons = new SparseArray<>();
    private boolean laidOut;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEAE6DC);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!laidOut) {
            laidOut = true;
            post(map::loaded);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (map.center == null) return;
        for (OverlayOptions overlay : map.overlays) overlay.draw(this, canvas);
    }

    // The world is 256 dp wide at zoom 0 and twice as wide at each next level.
    PointF toScreen(LatLng point) {
        double size = 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.zoom);
        return new PointF((float) ((x(point) - x(map.center)) * size + getWidth() / 2f),
                (float) ((y(point) - y(map.center)) * size + getHeight() / 2f));
    }

    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    Drawable icon(BitmapDescriptor descriptor) {
        Drawable icon = icons.get(descriptor.resId);
        if (icon == null) {
            icon = getResources().getDrawable(descriptor.resId);
            icons.put(descriptor.resId, icon);
        }
        return icon;
    }

    void snapshot(BaiduMap.SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        post(() -> callback.onSnapshotReady(bitmap));
    }
}
