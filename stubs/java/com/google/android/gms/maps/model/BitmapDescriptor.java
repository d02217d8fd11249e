// Stands in for Google Maps' BitmapDescriptor: a marker icon. The Google map stand-in draws through the Baidu
// map stand-in, so it is that library's icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor extends com.baidu.mapapi.map.BitmapDescriptor {

    BitmapDescriptor(int resId) {
        super(resId);
    }
}
