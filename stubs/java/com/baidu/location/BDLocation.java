// Stands in for the Baidu location SDK's BDLocation: one fix of Android's GPS provider, kept in the GPS
// coordinates it came in (the map stand-in draws them as they are). It counts as a GPS fix inside the
// service area (location type 61, "where" 1) and carries no address.
package com.baidu.location;

import android.location.Location;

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
        return 61;
    }

    public int getSatelliteNumber() {
        return location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
    }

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
