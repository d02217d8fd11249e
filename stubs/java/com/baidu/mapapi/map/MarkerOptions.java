// Stands in for the Baidu map SDK's MarkerOptions: an icon at a point, placed by its anchor (bottom centre
// unless set).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorX = 0.5f;
    private float anchorY = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    @Override
    void draw(MapView view, Canvas canvas) {
        if (position == null || icon == null) return;
        Drawable d = view.icon(icon);
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 24;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 24;
        PointF p = view.toScreen(position);
        int left = Math.round(p.x - anchorX * w);
        int top = Math.round(p.y - anchorY * h);
        d.setBounds(left, top, left + w, top + h);
        d.draw(canvas);
    }
}
