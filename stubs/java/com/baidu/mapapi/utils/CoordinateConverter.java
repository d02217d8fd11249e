// Stands in for the Baidu map SDK's CoordinateConverter. The map stand-in draws the points as the location
// stand-in delivers them, so conversion keeps the point as it is and tracks stay in place.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        return coord;
    }

    public enum CoordType {
        COMMON
    }
}
