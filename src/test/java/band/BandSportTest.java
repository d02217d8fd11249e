/*
 * Tests that sport sessions started from app screens switch the simulated band's sport or GPS
 * mode, and that the band's counts come back to the screen and the database. Each test goes fresh
 * band, then MainActivity, then a tab click, then a tile, then the screen returned by
 * Screens.next. On these screens the play button toggles band.sportMode between the mode number
 * and 0. refusedThenOk is shared by two tests: it makes the band refuse one switch, and checks
 * that confirming the error retries that same switch once the refusal is cleared. The GPS test
 * drives a countdown and a self-reposting clock, which need Screens.waitFor and
 * Screens.keepTicking rather than a plain idle.
 */
package band;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsCheckActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsSportActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.SportOtherActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.SportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Screens;

/** The band's sport modes, counted by the band: from the sport tab, the GPS tab's other sports, and a GPS session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandSportTest {

    /**
     * Position i opens sport mode i+1, so jumping rope is 1 and swimming is 5. The tests compare
     * band.sportMode against that number.
     */
    static final int[] TILES = { R.id.jumping_rope_layout, R.id.jumping_jack_layout, R.id.sit_up_layout, R.id.treadmill_layout,
            R.id.swimming_layout };

    @Test
    public void fiveModesFromTheSportTab() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.main_tab_sport).performClick();
        BandRun.idle();
        // Each pass finishes its screen and idles, so the next tile opens a fresh SportActivity
        // from the main screen.
        for (int mode = 1; mode <= 5; mode++) {
            main.findViewById(TILES[mode - 1]).performClick();
            SportActivity sport = Screens.next(main);
            sport.findViewById(R.id.tvSportPlay).performClick();
            BandRun.idle();
            assertEquals(mode, band.sportMode);
            // the band counts one move a second (runs and swims show as distance)
            BandRun.idleFor(4000);
            if (mode <= 3) {
                assertEquals("4", BandRun.text(sport, R.id.tvSportCount));
            }
            // A second click stops the session: the band's mode returns to 0 and the label reverts
            // to the start text.
            sport.findViewById(R.id.tvSportPlay).performClick();
            BandRun.idle();
            assertEquals(0, band.sportMode);
            assertEquals(sport.getString(R.string.sport_start), BandRun.text(sport, R.id.tvSportPlay));
            // Four seconds at one move a second gives 4, stored as totalstep in the row whose type
            // equals the mode number.
            assertEquals(4, BandRun.query("SELECT totalstep FROM running_history_keyinfo WHERE type = ?", mode));
            sport.finish();
            BandRun.idle();
        }
    }

    /** The band refuses the play button's switch; the error is shown, and OK on it asks again, which the band now takes. */
    static void refusedThenOk(Band band, Activity sport) {
        // Putting OP_SPORT in refused makes the band reject the next sport switch. That switch may
        // be a start or a stop, depending on the screen's state.
        band.refused.add(BluetoothLeService.OP_SPORT);
        sport.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        assertEquals(sport.getString(R.string.action_switch_sport_mode_error), BandRun.dialogMessage());
        // The refusal is cleared before OK, so the retry sent by OK is accepted.
        band.refused.clear();
        BandRun.press(BUTTON_POSITIVE);
    }

    @Test
    public void refusedStopIsAskedAgainAsAStop() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.main_tab_sport).performClick();
        BandRun.idle();
        main.findViewById(TILES[0]).performClick();
        SportActivity sport = Screens.next(main);
        sport.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        assertEquals(1, band.sportMode);

        // The session is running here, so the refused switch is a stop, and the retry must also
        // stop it (mode 0).
        refusedThenOk(band, sport);
        assertEquals(0, band.sportMode);
        assertEquals(sport.getString(R.string.sport_start), BandRun.text(sport, R.id.tvSportPlay));
    }

    @Test
    public void otherSportRefusedThenCounted() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.main_tab_gps).performClick();
        BandRun.idle();
        // This reaches the first page of the other-sports pager, then the first tile inside its
        // first child row.
        ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.vpOther)).getChildAt(0);
        ((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
        SportOtherActivity sport = Screens.next(main);

        // OK on the error asks again; now the band takes it
        refusedThenOk(band, sport);
        assertEquals(1, band.sportMode);
        BandRun.idleFor(3000);
        // Three seconds at one move a second gives a count of "3".
        assertEquals("3", BandRun.text(sport, R.id.tvSportCount));
        sport.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        assertEquals(0, band.sportMode);
    }

    @Test
    public void gpsSessionTellsTheBandAndShowsItsHeartRate() throws Exception {
        Band band = BandRun.fresh(null, true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is reported enabled before the session is started.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.main_tab_gps).performClick();
        BandRun.idle();
        main.findViewById(R.id.bStart).performClick();
        GpsCheckActivity check = Screens.next(main);
        check.findViewById(R.id.ivStart).performClick();
        GpsSportActivity gps = Screens.next(check);
        // the 3-2-1 countdown runs on a timer of its own
        Screens.waitFor(() -> gps.findViewById(R.id.tvCountdown).getVisibility() == View.GONE, Screens.WAIT);
        BandRun.idle();
        // Status 1 while running, 2 after pause and 0 after end, as the following asserts step
        // through.
        assertEquals(1, band.gpsStatus);
        // The screen's type extra (defaulting to 0) must be what the band was told.
        assertEquals(gps.getIntent().getIntExtra("type", 0), band.gpsType);
        // The heart-rate view shows the band's reading, expected here to be 76.
        assertEquals("76", BandRun.text(gps, R.id.tvRunningHeart));

        // the screen's once-a-second clock: its first turn comes from a thread of its own, which then posts itself
        // as the next turn
        Screens.waitFor(() -> !"00:00:00".equals(BandRun.text(gps, R.id.start_walk_times)), Screens.WAIT);
        // keepTicking keeps the clock reposting itself while idleFor advances time.
        Screens.keepTicking(gps);
        BandRun.idleFor(4000);
        // The wait above stops at the first tick, 00:00:01. Four more seconds of idle then give
        // 00:00:05.
        assertEquals("00:00:05", BandRun.text(gps, R.id.start_walk_times));
        gps.findViewById(R.id.llPauseRunning).performClick();
        BandRun.idle();
        assertEquals(2, band.gpsStatus);
        assertEquals(5, band.gpsSeconds);
        gps.findViewById(R.id.llEndRunning).performClick();
        BandRun.press(BUTTON_POSITIVE);
        // Ending keeps the same 5 seconds that the pause reported.
        assertEquals(0, band.gpsStatus);
        assertEquals(5, band.gpsSeconds);
    }
}
