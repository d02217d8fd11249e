/*
 * Drives the records screens on a phone with the band bound. Test records go straight into the
 * app's database through IBraceletplusSQLiteHelper; then the test opens the screens as a user
 * would and checks the texts they show. The GPS tab's history leads to a list of days, one day's
 * sports, the GPS runs with their detail, and the band's sports. The day's share button is checked
 * by reading back the image it hands on. A second test picks sports on the GPS selection screen
 * and checks the stored choice. Each test starts from ScreenRun.fresh and reaches the main screen
 * through Phone.start.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static com.lanratra.ibraceletplus.smartwristband2.jobs.ScreenRun.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsDetailActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsSelectActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.DeviceSportHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MoreSportHistorTheDayActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.RunningHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import band.Band;
import host.Screens;

/** Sport records: the days' list, one day, a GPS run and its detail, a band sport; the band's sport pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsJobTest {

    /**
     * Turns seconds since 1970 into the local "yyyy-MM-dd HH:mm:ss" text that run records are
     * stored with; at(1, 7, 0) gives yesterday at 07:00:00.
     */
    static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(seconds * 1000);
    }

    /**
     * Taps a list row as a user would. The first idle lets pending work fill the adapter, and the
     * click carries a row view built fresh from the adapter. The second idle lets the screen the
     * tap opens come up.
     */
    static void row(ListView list, int position) {
        Screens.idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Screens.idle();
    }

    @Test
    public void yesterdaysGpsRunAndBandRun() throws Exception {
        Band band = fresh("");
        // yesterday 07:00 a 30 min GPS run of 5 km with its track, saved as the GPS screen saves it
        String id = String.valueOf(at(1, 7, 0) * 1000);
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(null, id, time(at(1, 7, 0)), 6, 0, 0, 0, 0, 0, 0, band.address, "");
        // Two track points at the same longitude and 0.045 degrees of latitude apart (about 5 km)
        // make the route.
        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(null, id, 22.5548, 113.9556, 0, 0, 61, 8, 0, 0, "", band.address);
        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(null, id, 22.5998, 113.9556, 0, 0, 61, 8, 0, 0, "", band.address);
        // The run's totals, 1800 s and 5000 m ending at 07:30, are the figures the run screens
        // below are checked against.
        IBraceletplusSQLiteHelper.updateRunningHistoryGps(id, 6, 1800, 5000, 0, 0, 0, 1, band.address, "", time(at(1, 7, 30)));
        // yesterday 18:00 a band run of 30 min, 4.2 km, 310 kcal, stored as a sync stores it
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(null, String.valueOf(at(1, 18, 0) * 1000), time(at(1, 18, 0)), 8,
                1800, 4200, 5100, 310, 428, 1, band.address, "");
        MainActivity main = start();

        View gps = tab(main, R.id.main_tab_gps, "gps").getView();
        click(gps.findViewById(R.id.ivHistory));
        MainHistoryActivity history = next(main);
        ListView days = history.findViewById(R.id.history_more_listview);
        // Both sports fall on yesterday, so the list holds one day. Its time is 30 min of GPS run
        // plus 30 min of band run. Its calories come to 571.87 + 310 = 881.87, shown as 882.
        assertEquals(1, days.getAdapter().getCount());
        View day = days.getAdapter().getView(0, null, days);
        assertEquals(day(1), text(day, R.id.addtime_text));
        assertEquals("01:00:00", text(day, R.id.totaltime_text));
        // 9.2 km * 60 kg * 1.036 kcal + the band's 310 kcal
        assertEquals("882" + str(R.string.calorie_unit), text(day, R.id.totalcal_text));
        Screens.shot(history, "records-days");

        row(days, 0);
        MoreSportHistorTheDayActivity theDay = next(history);
        ListView sports = theDay.findViewById(R.id.root_listview);
        // The day's list has the band run at row 0 and the GPS run at row 1, as the taps below
        // expect.
        assertEquals(2, sports.getAdapter().getCount());
        Screens.shot(theDay, "records-day");
        // share: a screenshot of the day goes to the system's share sheet
        click(theDay, R.id.share_layout);
        // The share button is expected to start the system chooser wrapping an ACTION_SEND intent.
        // The image it carries is read back and must be as wide as the screen's decor view.
        Intent chooser = started(theDay);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        byte[] image = sharedImage(chooser);
        assertEquals(theDay.getWindow().getDecorView().getWidth(), BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        row(sports, 1);
        RunningHistoryActivity runs = next(theDay);
        // One GPS run of 5.00 km; its calories are 60 kg * 5 km * 1.036 = 310.80.
        assertEquals("5.00", text(runs, R.id.tvDistance));
        assertEquals("1", text(runs, R.id.tvCount));
        assertEquals("310.80", text(runs, R.id.tvCalories));
        row(runs.findViewById(R.id.lvHistory), 0);
        GpsDetailActivity detail = next(runs);
        // 1800 s over 5 km is 6 min a km, shown as 06'00".
        assertEquals("06'00\"", text(detail, R.id.tvPace));
        assertEquals("00:30:00", text(detail, R.id.tvTotalTime));
        assertEquals("310.80", text(detail, R.id.tvRunningCalories));

        // The day's list view is still held from before the run screens opened; its row 0 opens
        // the band's sport history.
        row(sports, 0);
        DeviceSportHistoryActivity bandRuns = next(theDay);
        ListView list = bandRuns.findViewById(R.id.root_listview);
        View run = list.getAdapter().getView(0, null, list);
        assertEquals(day(1), text(run, R.id.addtime_text));
        // The band run's 1800 s shows as 00:30:00 after the day-time label, and its stored 310
        // kcal shows unchanged.
        assertEquals(str(R.string.moresport_history_the_day_time) + "00:30:00", text(run, R.id.total_time_text));
        assertEquals("310" + str(R.string.calorie_unit), text(run, R.id.consumption_cal_text));
        Screens.shot(bandRuns, "records-band-sport");
    }

    @Test
    public void bandSportPagesAtMostThree() {
        fresh("device,Smart Watch,C0:1D:2E:3F:4A:5B,JJT_S4C_V012,82,-58\n");
        MainActivity main = start();
        click(main, R.id.menu_gps_select);
        GpsSelectActivity select = next(main);
        ListView list = select.findViewById(R.id.lvSport);
        // the stored choice: bicycle (id 67); then running (64) and hike (65)
        for (int i : new int[] { 0, 1, 4 }) {
            click(list.getChildAt(i).findViewById(R.id.cbSelect));
        }
        assertEquals("64_65_67_", runningData("Customize_Ui_sport"));
        assertEquals(str(R.string.sport_custom_hint), ShadowToast.getTextOfLatestToast());
        Screens.shot(select, "gps-select");
    }
}
