// Stands in for the Baidu map SDK's BitmapDescriptor: a marker icon, kept as the app's drawable resource.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resId;

    protected BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
