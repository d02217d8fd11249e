// Stands in for Google Maps' UiSettings. The plain map has no zoom or my-location buttons to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
