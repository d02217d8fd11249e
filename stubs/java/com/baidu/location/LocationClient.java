// Stands in for the Baidu location SDK's LocationClient: fixes come from Android's LocationManager (the GPS
// provider) and reach the listeners on the main thread, at most once per the option's interval. An interval
// under one second asks for a single fix after start; requestLocation() hands over the latest fix again.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private Location last;
    private boolean started;
    private boolean delivered;

    private final LocationListener gps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            last = location;
            if (option.scanSpan >= 1000 || !delivered) deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        delivered = false;
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(option.scanSpan, 0), 0, gps,
                    Looper.getMainLooper());
        } catch (RuntimeException e) {
            // No location permission or no GPS provider: no fixes arrive.
            Log.w(TAG, "no GPS updates: " + e);
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(gps);
    }

    public boolean isStarted() {
        return started;
    }

    public int requestLocation() {
        MAIN.post(() -> {
            Location location = last;
            if (location == null) {
                try {
                    location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (RuntimeException e) {
                    Log.w(TAG, "no last GPS fix: " + e);
                }
            }
            if (location != null) deliver(location);
        });
        return 0;
    }

    private void deliver(Location location) {
        if (!started) return;
        delivered = true;
        BDLocation fix = new BDLocation(location, option.coorType);
        for (BDLocationListener listener : new ArrayList<>(listeners)) listener.onReceiveLocation(fix);
    }
}
