/*
 * Tests a sync started by pulling on the home tab. The simulated band serves the DATA records, and
 * the app's SQLite tables and its last-read time are checked afterwards. The second test slows the
 * band's frames and presses Back part way through, to check that the sync stops, that the screen
 * stays open showing the cancelled state, and that only some rows were stored.
 */
package band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** A sync asked for on the home tab: the band's records land in the app's tables; Back cancels one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandSyncTest {

    /**
     * Each line gives a record kind, a day offset of -1 with a time, then values. Per the asserts
     * below, the two step lines sum to 1500, the sleep line yields 30 rows of type 12, and the
     * session typed 8 has distance 4200.
     */
    static final String DATA = "steps,-1 08:00,1000\n"
            + "steps,-1 08:01,500\n"
            + "sleep,-1 23:00,30,5\n"
            + "heart,-1 09:00,72\n"
            + "bp,-1 09:05,121,79\n"
            + "sport,-1 18:00,1,160\n"
            + "session,-1 07:00,1024,2700,12500,0,420\n"
            + "session,-1 18:00,8,1800,4200,5100,310\n";

    @Test
    public void syncFromHome() throws Exception {
        BandRun.fresh(DATA, true);
        MainActivity main = BandRun.start();
        long before = System.currentTimeMillis();

        SyncDataActivity sync = BandRun.pullToSync(main);
        BandRun.idle();
        // A completed sync closes its own screen.
        assertTrue(sync.isFinishing());

        // The history tables key the band by its address without colons, while
        // running_history_keyinfo is queried with the colon form.
        String mac = "C01D2E3F4A5B";
        assertEquals(1500, BandRun.query("SELECT sum(step) FROM sport_history WHERE type = 0 AND macid = ?", mac));
        assertEquals(30, BandRun.query("SELECT count(*) FROM sport_history WHERE type = 12 AND macid = ?", mac));
        assertEquals(160, BandRun.query("SELECT step FROM sport_history WHERE type = 1 AND macid = ?", mac));
        assertEquals(72, BandRun.query("SELECT value FROM health_data_history WHERE type = 1 AND macid = ?", mac));
        assertEquals(79, BandRun.query("SELECT shrinkvalue FROM health_data_history WHERE type = 4 AND value = 121 AND macid = ?", mac));
        assertEquals(2, BandRun.query("SELECT count(*) FROM running_history_keyinfo WHERE closed = 1 AND type IN (8, 1024) AND macid = ?",
                "C0:1D:2E:3F:4A:5B"));
        assertEquals(4200, BandRun.query("SELECT totaldistance FROM running_history_keyinfo WHERE type = ?", 8));
        // The stored last-read time must be no earlier than the start of the test.
        assertTrue(Long.parseLong(BandRun.runningData("User__Mac_" + mac + "_Last_Read_Band_Data_Time")) >= before);
    }

    @Test
    public void backCancelsSync() throws Exception {
        Band band = BandRun.fresh(DATA, true);
        MainActivity main = BandRun.start();
        // Set after the start, so only the sync is slowed. With frames 100 apart, 250 of idle time
        // lets only some arrive before Back.
        band.frameDelay = 100;

        SyncDataActivity sync = BandRun.pullToSync(main);
        BandRun.idleFor(250);
        BandRun.back(sync);
        BandRun.idleFor(1000);

        assertEquals(sync.getString(R.string.app_history_data_canceled), BandRun.text(sync, R.id.tvState));
        // Unlike a finished sync, a cancelled one stays open and shows its close button.
        assertFalse(sync.isFinishing());
        assertEquals(View.VISIBLE, sync.findViewById(R.id.llClose).getVisibility());
        long stored = BandRun.query("SELECT count(*) FROM sport_history");
        // A full sync stores 2 step rows, 30 sleep rows and 1 sport row, which is 33. So any count
        // from 1 to 32 shows the sync stopped part way.
        assertTrue("stopped part way: " + stored, stored > 0 && stored < 33);
    }
}
