// Stands in for the Baidu location SDK's BDLocation: one fix of Android's location provider, kept in the GPS
// coordinates it came in (the map stand-in draws them as they are). Its location type follows the provider
// (61 GPS, 161 network); it carries no address.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
    private final Location location;
    private final String coorType;

    BDLocation(Location location, String coorType) {
        this.location = location;
        this.coorType = coorType;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    // Accuracy in metres.
    public float getRadius() {
        return location.getAccuracy();
    }

    // Speed in km/h.
    public float getSpeed() {
        return location.getSpeed() * 3.6f;
    }

    public float getDirection() {
        return location.getBearing();
    }

    public int getLocType() {
        return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
    }

    public int getSatelliteNumber() {
        return location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
    }

    // 1 (inside the service area) always: outside it the callers shift the point from the service's own
    // coordinates (GCJ-02) to GPS ones, and these fixes are GPS coordinates already.
    public int getLocationWhere() {
        return 1;
    }

    public String getAddrStr() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public Object getAddress() {
        return null;
    }

    public String getCoorType() {
        return coorType;
    }
}
