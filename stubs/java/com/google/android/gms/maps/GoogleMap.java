// Stands in for Google Maps' GoogleMap: keeps markers and polylines and draws them plainly, through the
// Baidu map stand-in's view that the map fragments show.
package com.google.android.gms.maps;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final BaiduMap map;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap(BaiduMap map) {
        this.map = map;
    }

    public void clear() {
        map.clear();
    }

    /**
     * Returns no Marker, unlike Google Maps; addPolyline likewise returns no Polyline.
     */
    public void addMarker(MarkerOptions options) {
        map.addOverlay(new com.baidu.mapapi.map.MarkerOptions().position(point(options.getPosition()))
                .icon(options.getIcon()));
    }

    public void addPolyline(PolylineOptions options) {
        List<com.baidu.mapapi.model.LatLng> points = new ArrayList<>();
        for (LatLng p : options.getPoints()) points.add(point(p));
        map.addOverlay(new com.baidu.mapapi.map.PolylineOptions().points(points).color(options.getColor())
                .width(Math.round(options.getWidth())));
    }

    public void moveCamera(CameraUpdate update) {
        map.animateMapStatus(Float.isNaN(update.zoom) ? MapStatusUpdateFactory.newLatLng(point(update.target))
                : MapStatusUpdateFactory.newLatLngZoom(point(update.target), update.zoom));
    }

    /**
     * Moves at once, exactly as moveCamera does, unlike Google Maps, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    private static com.baidu.mapapi.model.LatLng point(LatLng p) {
        return p == null ? null : new com.baidu.mapapi.model.LatLng(p.latitude, p.longitude);
    }
}
