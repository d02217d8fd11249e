package band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.main.BloodPressureActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.HeartActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Screens;


/** Measuring heart rate and blood pressure on the band, from the home tab's measure buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandMeasureTest {

    // A measurement takes its time: the screens keep one reading per clock second of any kind, and the
    // screens opened just before may have stored something in this second.
    private static void measuring() throws InterruptedException {
        // Just over one second, so the first reading falls in a clock second of its own.
        Thread.sleep(1100);
    }

    @Test
    public void heartRate() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.RoundGeneralBbView_heart).performClick();
        HeartActivity heart = Screens.next(main);
        measuring();

        heart.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        // Starting turns the band's sensor to 1 for heart rate; stopping turns it back to 0.
        assertEquals(1, band.sensor);
        assertEquals(heart.getString(R.string.sport_stop), BandRun.text(heart, R.id.tvSportPlay));
        // Three seconds let the band send its reading of 76, which is shown and stored as a type 1
        // row.
        BandRun.idleFor(3000);
        assertEquals("76", BandRun.text(heart, R.id.tvSportCount));
        assertTrue(BandRun.query("SELECT count(*) FROM health_data_history WHERE type = ? AND value = ?", 1, 76) >= 1);

        heart.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        assertEquals(0, band.sensor);
        assertEquals(heart.getString(R.string.sport_start), BandRun.text(heart, R.id.tvSportPlay));
    }

    @Test
    public void bloodPressure() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.RoundGeneralBbView_blood).performClick();
        BloodPressureActivity pressure = Screens.next(main);
        measuring();

        pressure.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        // Blood pressure sets the sensor to 2.
        assertEquals(2, band.sensor);
        BandRun.idleFor(3000);
        // The type 4 row with value 118 keeps 78 in shrinkvalue.
        assertEquals(78, BandRun.query("SELECT shrinkvalue FROM health_data_history WHERE type = ? AND value = ?", 4, 118));
        // one reading ends the test: the screen switched the band's sensor off
        assertEquals(0, band.sensor);
        assertEquals(pressure.getString(R.string.sport_start), BandRun.text(pressure, R.id.tvSportPlay));
    }
}
