package band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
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
        Thread.sleep(1100);
    }

    /** Twenty earlier readings of a type, more than a screen's list shows at once, as a sync stores them. */
    private static void earlierReadings(Band band, int type) {
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 20; i++) {
            IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(null, 120, 80, now - i * 3600, type,
                    BandRun.runningData("userid"), band.address.replace(":", ""));
        }
    }

    /** The list scrolled while the reload that a new reading starts is held (the database busy), then the reload let go. */
    private static void scrollWhileReloading(ListView history) {
        SQLiteDatabase db = IBraceletplusSQLiteHelper.getInstance();
        db.beginTransaction();
        try {
            BandRun.idleFor(3000);
            history.scrollListBy(300);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Test
    public void heartRate() throws Exception {
        Band band = BandRun.fresh(null, true);
        earlierReadings(band, 1);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.RoundGeneralBbView_heart).performClick();
        HeartActivity heart = Screens.next(main);
        ListView history = heart.findViewById(R.id.lvContent);
        Screens.waitFor(() -> history.getAdapter().getCount() == 20, Screens.WAIT);
        measuring();

        heart.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        assertEquals(1, band.sensor);
        assertEquals(heart.getString(R.string.sport_stop), BandRun.text(heart, R.id.tvSportPlay));
        scrollWhileReloading(history);
        assertEquals("76", BandRun.text(heart, R.id.tvSportCount));
        assertTrue(BandRun.query("SELECT count(*) FROM health_data_history WHERE type = ? AND value = ?", 1, 76) >= 1);
        Screens.waitFor(() -> history.getAdapter().getCount() > 20, Screens.WAIT);

        heart.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        assertEquals(0, band.sensor);
        assertEquals(heart.getString(R.string.sport_start), BandRun.text(heart, R.id.tvSportPlay));
    }

    @Test
    public void bloodPressure() throws Exception {
        Band band = BandRun.fresh(null, true);
        earlierReadings(band, 4);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.RoundGeneralBbView_blood).performClick();
        BloodPressureActivity pressure = Screens.next(main);
        ListView history = pressure.findViewById(R.id.lvContent);
        Screens.waitFor(() -> history.getAdapter().getCount() == 20, Screens.WAIT);
        measuring();

        pressure.findViewById(R.id.tvSportPlay).performClick();
        BandRun.idle();
        assertEquals(2, band.sensor);
        scrollWhileReloading(history);
        assertEquals(78, BandRun.query("SELECT shrinkvalue FROM health_data_history WHERE type = ? AND value = ?", 4, 118));
        // one reading ends the test: the screen switched the band's sensor off
        assertEquals(0, band.sensor);
        assertEquals(pressure.getString(R.string.sport_start), BandRun.text(pressure, R.id.tvSportPlay));
        Screens.waitFor(() -> history.getAdapter().getCount() == 21, Screens.WAIT);
    }
}
