/*
 * Drives whole GPS runs through the app's screens under Robolectric, feeding simulated location
 * fixes and advancing the scheduler clock so that the time, distance, pace and calories shown can
 * be checked against hand-worked figures. fix and gpsOn work through the shadow LocationManager,
 * and every test calls gpsOn after fresh and before start. sportTabRun is the shared set-up for
 * the two sport-tab tests, which then read the saved run back through IBraceletplusSQLiteHelper.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static com.lanratra.ibraceletplus.smartwristband2.jobs.ScreenRun.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsCheckActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsDetailActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsSportActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.RunningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import host.Screens;

/** A GPS run from the GPS tab: time, distance, pace and calories from location fixes; pause, resume, end, detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsSportJobTest {

    /**
     * Start point of every fix; fix offsets only the latitude, so each track runs due north.
     */
    static final double LAT = 22.5548, LON = 113.9556;

    /** A GPS fix the phone's location service reports, metres north of the start; it reaches the app a real second after the last. */
    static void fix(double north) throws InterruptedException {
        // Real wall-clock sleep, not scheduler time, so consecutive fixes carry setTime stamps at
        // least 1.1 s apart.
        Thread.sleep(1100);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // 111195.08 m per degree of latitude turns metres into degrees: 240 m north is about
        // 0.0021584 degrees.
        l.setLatitude(LAT + north / 111195.08);
        l.setLongitude(LON);
        l.setAccuracy(8);
        l.setSpeed(3);
        l.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is read from SystemClock, the clock Robolectric's idling
        // moves, while setTime above uses the wall clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands this fix to the listeners registered for the GPS
        // provider.
        shadowOf(lm).simulateLocation(l);
    }

    static void gpsOn() {
        // Grants both location permissions and turns the GPS provider on in the shadow
        // LocationManager.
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
        // The GPS tab's start button opens the check screen first, and that screen shows 0.00 km
        // before any fix.
        GpsCheckActivity check = next(main);
        assertEquals("0.00", text(check, R.id.tvDistance));
        click(check, R.id.ivStart);
        GpsSportActivity sport = next(check);
        // The first fix, at the start point, is sent before the countdown is waited out.
        fix(0);
        // the 3-2-1 countdown runs on a timer of its own
        Screens.waitFor(() -> sport.findViewById(R.id.tvCountdown).getVisibility() == View.GONE, WAIT);
        keepTicking(sport);

        // Two more fixes, 120 m and 240 m north, with 1 s of scheduler time between them plus the
        // 1.1 s real sleep inside each fix.
        fix(120);
        Screens.idleFor(1000);
        fix(240);
        // The checks below read the screen once its clock shows one full minute.
        Screens.idleFor(58000);
        assertEquals("00:01:00", text(sport, R.id.start_walk_times));
        assertEquals("0.24", text(sport, R.id.tvDistance));
        // 60 s over 240 m: 250 s a km; 0.24 km * 60 kg * 1.036 kcal
        assertEquals("04'10\"", text(sport, R.id.tvPace));
        assertEquals("14.92", text(sport, R.id.tvRunningCalories));
        click(sport, R.id.ivExpand);
        Screens.shot(sport, "gps-sport");

        // While paused, 30 s of scheduler time pass and the clock stays at one minute.
        click(sport, R.id.llPauseRunning);
        Screens.idleFor(30000);
        assertEquals("00:01:00", text(sport, R.id.start_walk_times));
        click(sport, R.id.llContinueRunning);
        // keepTicking is called again after resuming, as it was after the countdown.
        keepTicking(sport);
        Screens.idleFor(19000);
        // 20 s more on the clock after the pause: the paused 30 s are not counted.
        assertEquals("00:01:20", text(sport, R.id.start_walk_times));

        click(sport, R.id.llEndRunning);
        // Ending asks for confirmation; the positive button confirms it and opens the detail
        // screen.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        GpsDetailActivity detail = next(sport);
        assertEquals("0.24", text(detail, R.id.tvDistance));
        assertEquals("00:01:20", text(detail, R.id.tvTotalTime));
        // The detail pace uses the whole 80 s: 80 s over 0.24 km is 333 s a km, 5'33", while the
        // calories match the sport screen's 14.92.
        assertEquals("05'33\"", text(detail, R.id.tvPace));
        assertEquals("14.92", text(detail, R.id.tvRunningCalories));
        // the band's heart rate while running, and the track from the start to 240 m north
        assertEquals("75", text(detail, R.id.tvHeartAvg));
        // Runs the detail screen's queued work before its private field pts is read by reflection.
        Screens.idle();
        List<LatLng> track = ReflectionHelpers.getField(detail, "pts");
        // A tolerance of 1e-5 degrees is about 1.1 m of latitude.
        assertEquals(LAT, track.get(0).latitude, 1e-5);
        assertEquals(LAT + 240 / 111195.08, track.get(track.size() - 1).latitude, 1e-5);
        Screens.shot(detail, "gps-detail");
    }

    /** From the start to a sport-tab run under way: Google Play services are missing, so the Baidu map screen runs it. */
    static RunningActivity sportTabRun() throws InterruptedException {
        // Same set-up as the GPS-tab test, but the run starts on the sport tab; the first tap on
        // llPauseRunning starts it, which is why the next test keeps that view as start.
        fresh("");
        gpsOn();
        MainActivity main = start();
        View tab = tab(main, R.id.main_tab_sport, "sport").getView();
        click(tab.findViewById(R.id.start_gps_sport_tv));
        RunningActivity run = next(main);
        click(run, R.id.llPauseRunning);
        keepTicking(run);
        return run;
    }

    /** The sport tab's run: a long press pauses, End saves. */
    @Test
    public void runFromTheSportTab() throws Exception {
        RunningActivity run = sportTabRun();
        View start = run.findViewById(R.id.llPauseRunning);
        // this screen asks for a fix every 2 s
        fix(0);
        // Two fixes 150 m apart, with 2 s of scheduler time between them.
        Screens.idleFor(2000);
        fix(150);
        Screens.idleFor(57000);
        assertEquals("00:01:00", text(run, R.id.start_walk_times));
        assertEquals("0.15", text(run, R.id.tvDistance));
        // 60 s over 0.15 km is 400 s a km, 6'40"; calories are 0.15 km * 60 kg * 1.036 kcal =
        // 9.324, shown as 9.32.
        assertEquals("06'40\"", text(run, R.id.tvPace));
        assertEquals("9.32", text(run, R.id.tvRunningCalories));
        Screens.shot(run, "gps-running-baidu");

        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, never ACTION_UP, so the button stays held through the 2 s idle
        // that follows, which is the long press that brings up the end panel.
        start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Screens.idleFor(2000);
        assertEquals(View.VISIBLE, run.findViewById(R.id.llEndRunningPanel).getVisibility());
        click(run, R.id.llEndRunning);
        assertEquals(true, run.isFinishing());
        // Reads the stored run records back and takes the first entry of the returned map.
        RunningHistoryKeyInfoItem saved = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(null, 6, "", "").getAllItem().values().iterator().next();
        // the clock ran on while the pause button was held
        assertEquals(62, saved.totaltime);
        assertEquals(150, saved.totaldistance);
    }

    /** The back arrow during a sport-tab run asks first, then saves the run; the part metres of each step add up. */
    @Test
    public void backDuringARunAsksThenSaves() throws Exception {
        RunningActivity run = sportTabRun();
        // Four fixes at 0, 7.5, 15 and 22.5 m; 7.5 is exact in binary, so the double loop reaches
        // 22.5 exactly and stops after it.
        for (double north = 0; north <= 22.5; north += 7.5) {
            fix(north);
            Screens.idleFor(2000);
        }
        click(run, R.id.llBack);
        // The first press on back only raises the prompt, and the screen stays open.
        assertEquals(false, run.isFinishing());
        assertEquals(str(R.string.exit_running_prompt), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(true, run.isFinishing());
        RunningHistoryKeyInfoItem saved = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(null, 6, "", "").getAllItem().values().iterator().next();
        // 22.5 m is stored as 22; had each 7.5 m step been cut to 7 m before adding, the sum would
        // be 21.
        assertEquals(22, saved.totaldistance);
    }
}
