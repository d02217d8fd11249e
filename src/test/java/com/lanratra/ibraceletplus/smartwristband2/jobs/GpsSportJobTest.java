package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static com.lanratra.ibraceletplus.smartwristband2.jobs.ScreenRun.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsCheckActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsDetailActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsSportActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import band.ShadowServices;
import host.Screens;

/** A GPS run from the GPS tab: time, distance, pace and calories from location fixes; pause, resume, end, detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowServices.class)
public class GpsSportJobTest {

    static final double LAT = 22.5548, LON = 113.9556;

    /** A GPS fix the phone's location service reports, metres north of the start; it reaches the app a real second after the last. */
    static void fix(double north) throws InterruptedException {
        Thread.sleep(1100);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + north / 111195.08);
        l.setLongitude(LON);
        l.setAccuracy(8);
        l.setSpeed(3);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    static void gpsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void runFromTheGpsTab() throws Exception {
        fresh("");
        gpsOn();
        MainActivity main = start();
        View gps = tab(main, R.id.main_tab_gps, "gps").getView();
        click(gps.findViewById(R.id.bStart));
        GpsCheckActivity check = next(main);
        assertEquals("0.00", text(check, R.id.tvDistance));
        click(check, R.id.ivStart);
        GpsSportActivity sport = next(check);
        fix(0);
        // the 3-2-1 countdown runs on a timer of its own
        Screens.waitFor(() -> sport.findViewById(R.id.tvCountdown).getVisibility() == View.GONE, WAIT);
        keepTicking(sport);

        fix(120);
        Screens.idleFor(1000);
        fix(240);
        Screens.idleFor(58000);
        assertEquals("00:01:00", text(sport, R.id.start_walk_times));
        assertEquals("0.24", text(sport, R.id.tvDistance));
        // 60 s over 240 m: 250 s a km; 0.24 km * 60 kg * 1.036 kcal
        assertEquals("04'10\"", text(sport, R.id.tvPace));
        assertEquals("14.92", text(sport, R.id.tvRunningCalories));
        Screens.shot(sport, "gps-sport");

        click(sport, R.id.llPauseRunning);
        Screens.idleFor(30000);
        assertEquals("00:01:00", text(sport, R.id.start_walk_times));
        click(sport, R.id.llContinueRunning);
        keepTicking(sport);
        Screens.idleFor(19000);
        assertEquals("00:01:20", text(sport, R.id.start_walk_times));

        click(sport, R.id.llEndRunning);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        GpsDetailActivity detail = next(sport);
        assertEquals("0.24", text(detail, R.id.tvDistance));
        assertEquals("00:01:20", text(detail, R.id.tvTotalTime));
        assertEquals("05'33\"", text(detail, R.id.tvPace));
        assertEquals("14.92", text(detail, R.id.tvRunningCalories));
        Screens.shot(detail, "gps-detail");
    }
}
