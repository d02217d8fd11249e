// Stands in for the Baidu map SDK's LatLngBounds. The app collects points into a builder but never builds it.
package com.baidu.mapapi.model;

public class LatLngBounds {

    public static class Builder {

        public Builder include(LatLng point) {
            return this;
        }
    }
}
