package band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;


/** The rules a sync rests on: sleep depth, step statistics, where the next sync starts, a broken transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandRulesTest {

    /**
     * The band's address without colons. The last-read key below is kept per band.
     */
    static final String MAC = "C01D2E3F4A5B";
    static final String LAST_READ = "User__Mac_" + MAC + "_Last_Read_Band_Data_Time";

    private static String day(String time, String pattern) {
        // Band.time is in seconds and Date wants milliseconds. The default time zone formats the
        // keys the statistic tables are looked up by.
        return new SimpleDateFormat(pattern).format(new Date(Band.time(time) * 1000));
    }

    /** Movement per minute gives the depth: up to 10 deep, to 20 light, to 30 extremely light, above awake. */
    @Test
    public void sleepBucketing() throws Exception {
        // The fields are time, minutes and movement. The pairs sit on each bound (10/11, 20/21,
        // 30/31). Deep is 10 minutes, light 5 + 7 = 12, extremely light 3 + 4 = 7 and awake 2. The
        // tables store seconds, hence the factor of 60.
        BandRun.fresh("sleep,-1 22:00,10,10\nsleep,-1 22:10,5,11\nsleep,-1 22:15,7,20\n"
                + "sleep,-1 22:22,3,21\nsleep,-1 22:25,4,30\nsleep,-1 22:29,2,31\n", true);
        BandRun.pullToSync(BandRun.start());
        BandRun.idle();

        String day = day("-1 22:00", "yyyy-MM-dd");
        String sql = "SELECT %s FROM sleep_history_statistic_day WHERE macid = ? AND adddate = ?";
        assertEquals(10 * 60, BandRun.query(String.format(sql, "deep"), MAC, day));
        assertEquals(12 * 60, BandRun.query(String.format(sql, "light"), MAC, day));
        assertEquals(7 * 60, BandRun.query(String.format(sql, "extremelylight"), MAC, day));
        assertEquals(2 * 60, BandRun.query(String.format(sql, "awake"), MAC, day));
        // All 10 + 12 + 7 + 2 = 31 minutes fall in the 22 o'clock hour.
        assertEquals(31 * 60, BandRun.query("SELECT deep + light + extremelylight + awake FROM sleep_history_statistic_hour"
                + " WHERE macid = ? AND adddate = ?", MAC, day("-1 22:00", "yyyy-MM-dd HH")));
    }

    /** Steps add up per hour, per day and per month. */
    @Test
    public void stepStatistics() throws Exception {
        // The expected sums come from these records: day -3 hour 10 is 100 + 200 = 300, hour 11 is
        // 400, day -3 is 700 and day -1 is 800. Months come out as the calendar puts them.
        String[][] steps = { { "-3 10:00", "100" }, { "-3 10:30", "200" }, { "-3 11:00", "400" }, { "-1 10:00", "800" } };
        StringBuilder data = new StringBuilder();
        Map<String, Long> hours = new TreeMap<>(), days = new TreeMap<>(), months = new TreeMap<>();
        for (String[] s : steps) {
            data.append("steps,").append(s[0]).append(',').append(s[1]).append('\n');
            hours.merge(day(s[0], "yyyy-MM-dd HH"), Long.valueOf(s[1]), Long::sum);
            days.merge(day(s[0], "yyyy-MM-dd"), Long.valueOf(s[1]), Long::sum);
            months.merge(day(s[0], "yyyy-MM"), Long.valueOf(s[1]), Long::sum);
        }
        BandRun.fresh(data.toString(), true);
        // the server remembered a read four days back
        IBraceletplusSQLiteHelper.addRunningData(null, LAST_READ, String.valueOf((Band.time("-4 00:00")) * 1000));
        BandRun.pullToSync(BandRun.start());
        BandRun.idle();

        for (Map.Entry<String, Long> e : hours.entrySet()) {
            assertEquals(e.getKey(), (long) e.getValue(), BandRun.query("SELECT step FROM sport_history_statistic_hour WHERE macid = ? AND adddate = ?",
                    MAC, e.getKey()));
        }
        for (Map.Entry<String, Long> e : days.entrySet()) {
            assertEquals(e.getKey(), (long) e.getValue(), BandRun.query("SELECT step FROM sport_history_statistic_day WHERE macid = ? AND adddate = ?",
                    MAC, e.getKey()));
        }
        for (Map.Entry<String, Long> e : months.entrySet()) {
            assertEquals(e.getKey(), (long) e.getValue(), BandRun.query("SELECT step FROM sport_history_statistic_month WHERE macid = ? AND adddate = ?",
                    MAC, e.getKey()));
        }
    }

    /** A sync reads on from the last read: what was read before is not read again. */
    @Test
    public void lastReadBookkeeping() throws Exception {
        Band band = BandRun.fresh("steps,-1 08:00,100\nsleep,-1 23:00,10,5\n", true);
        MainActivity main = BandRun.start();
        // Taken before the sync starts, so the stored last read cannot be earlier.
        long before = System.currentTimeMillis();
        BandRun.pullToSync(main);
        BandRun.idleFor(1000);
        long lastRead = Long.parseLong(BandRun.runningData(LAST_READ));
        assertTrue(lastRead >= before);

        // asked again within the minute: nothing to read
        SyncDataActivity again = BandRun.pullToSync(main);
        BandRun.idleFor(1000);
        assertTrue(again.isFinishing());

        // two minutes on, the band has walked: only that is read
        IBraceletplusSQLiteHelper.addRunningData(null, LAST_READ, String.valueOf(lastRead - 120000));
        band.walk(50);
        // Frames sent before this sync, to count what the sync sends.
        int frames = band.received.size();
        BandRun.pullToSync(main);
        BandRun.idle();
        // 100 + 50 = 150: only the new 50 are added. The 100 read before are not stored twice, and
        // sleep stays at 10 minutes (600 s).
        assertEquals(150, BandRun.query("SELECT sum(step) FROM sport_history WHERE type = 0 AND macid = ?", MAC));
        assertEquals(600, BandRun.query("SELECT deep FROM sleep_history_statistic_day WHERE macid = ?", MAC));
        byte[] request = band.received.get(band.received.size() - 1);
        // Bytes 3 to 6 of the last frame form a big-endian count of seconds, the time the band is
        // asked to read from.
        long since = (request[3] & 0xFFL) << 24 | (request[4] & 0xFF) << 16 | (request[5] & 0xFF) << 8 | request[6] & 0xFF;
        assertEquals((lastRead - 120000) / 1000, since);
        // clock, profile, records, then the band sport sessions
        assertEquals(frames + 4, band.received.size());
    }

    /** The band drops the link mid-transfer: the sync screen lets the user leave, the next sync reads on from the last record. */
    @Test
    public void brokenOffSync() throws Exception {
        Band band = BandRun.fresh("steps,-1 08:00,100\nsteps,-1 08:01,200\nsteps,-1 08:02,300\nsleep,-1 23:00,10,5\n", true);
        MainActivity main = BandRun.start();
        // The link drops after two records, so 100 + 200 = 300 are stored and the last read stops
        // at 08:01.
        band.breakOffAfter(2);
        SyncDataActivity sync = BandRun.pullToSync(main);
        BandRun.idle();

        assertFalse(sync.isFinishing());
        // The state moves from "0" after the drop to "2" once the service has connected again
        // within the 11 seconds below.
        assertEquals("0", BandRun.runningData("cur_ble_state"));
        assertEquals(Band.time("-1 08:01") * 1000, Long.parseLong(BandRun.runningData(LAST_READ)));
        assertEquals(300, BandRun.query("SELECT sum(step) FROM sport_history WHERE type = ?", 0));
        // with the link down, Back closes the screen instead of cancelling
        BandRun.back(sync);
        BandRun.idle();
        assertTrue(sync.isFinishing());

        // the service connects again on its own; the user syncs again
        BandRun.idleFor(11000);
        assertEquals("2", BandRun.runningData("cur_ble_state"));
        BandRun.pullToSync(main);
        BandRun.idle();
        // The resumed sync adds only the 300 from 08:02, giving 600. The 08:01 record is not
        // counted twice.
        assertEquals(600, BandRun.query("SELECT sum(step) FROM sport_history WHERE type = ?", 0));
        // The ten-minute sleep record yields ten type 12 rows.
        assertEquals(10, BandRun.query("SELECT count(*) FROM sport_history WHERE type = ?", 12));
        assertEquals(600, BandRun.query("SELECT deep FROM sleep_history_statistic_day WHERE macid = ?", MAC));
    }

    /** A step minute and a sleep minute at the same time keep their own rows when that time is read again. */
    @Test
    public void stepAndSleepAtTheSameMinute() throws Exception {
        BandRun.fresh("steps,-1 23:00,100\nsleep,-1 23:00,10,5\n", true);
        MainActivity main = BandRun.start();
        BandRun.pullToSync(main);
        BandRun.idle();
        // Moving the last read back to 22:00 makes the 23:00 minute read again. The step row and
        // the sleep rows must neither double nor replace each other.
        IBraceletplusSQLiteHelper.addRunningData(null, LAST_READ, String.valueOf(Band.time("-1 22:00") * 1000));
        BandRun.pullToSync(main);
        BandRun.idle();
        assertEquals(100, BandRun.query("SELECT sum(step) FROM sport_history WHERE type = ?", 0));
        assertEquals(10, BandRun.query("SELECT count(*) FROM sport_history WHERE type = ?", 12));
    }
}
