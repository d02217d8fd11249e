/*
 * Seeds stored step, sleep, heart, blood pressure and band-sport rows, opens the history screen
 * from the home tab, and compares its figures with totals worked out in the test. The step test
 * computes its week and month totals from STEPS and the current calendar day, so the expected
 * values follow the day the test runs. drag pages the bar list with synthetic touch events, and
 * stepsOn looks up the steps expected for whatever date it lands on.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static com.lanratra.ibraceletplus.smartwristband2.jobs.ScreenRun.*;
import static host.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.main.AppDataShareActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import host.Screens;

/** History from the home tab: day, week and month over the stored rows, paging to older days, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryJobsTest {

    // {days ago, steps at 09:00 that day}
    static final int[][] STEPS = { { 0, 1000 }, { 1, 3000 }, { 2, 2000 }, { 9, 1500 }, { 40, 700 } };

    @Test
    public void stepsByDayWeekAndMonthThenShare() throws Exception {
        fresh("");
        // Calendar counts SUNDAY as 1 and MONDAY as 2, so (day + 5) % 7 is the number of days
        // since Monday: Monday gives 0, Wednesday 2, Sunday 6.
        int week = 0, month = 0, sinceMonday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int[] s : STEPS) {
            steps(s[0], 9, s[1]);
            // A row counts for this week when its days-ago value is at most sinceMonday; on a
            // Wednesday that is days 0 to 2, so 1000 + 3000 + 2000 = 6000.
            week += s[0] <= sinceMonday ? s[1] : 0;
            // Same month when the first seven characters of the two date strings match; the row 40
            // days back never can, since no month spans 41 days.
            month += day(s[0]).substring(0, 7).equals(day(0).substring(0, 7)) ? s[1] : 0;
        }
        MainActivity main = start();
        click(main.findViewById(R.id.step_history_layout));
        MainHistoryActivity history = next(main);
        // The screen opens on today, so the wait is for today's 1,000 steps.
        Screens.waitFor(() -> text(history, R.id.tvTotalSteps).equals("1,000 steps"), WAIT);
        assertEquals(day(0), text(history, R.id.tvDate));
        // 1000 steps at 45 cm is 450 m, or 0.45 km; calories are 0.45 * 60 kg * 1.036 = 27.972,
        // shown as 27.97.
        assertEquals("0.45", text(history, R.id.tvDistance));
        assertEquals("27.97" + str(R.string.calorie_unit), text(history, R.id.tvCalorie));
        Screens.shot(history, "history-steps-day");

        // paged back to older days, then forth again: each day shows its own steps
        drag(history.findViewById(R.id.hListView), 2);
        String shown = text(history, R.id.tvDate);
        // String order stands in for date order in these comparisons.
        assertEquals(true, shown.compareTo(day(1)) <= 0);
        // stepsOn gives 0 for a day without a row, so an empty day must show 0.
        assertEquals(String.format("%,d", stepsOn(shown)), text(history, R.id.tvStep));
        drag(history.findViewById(R.id.hListView), -3);
        assertEquals(true, text(history, R.id.tvDate).compareTo(shown) > 0);
        assertEquals(String.format("%,d", stepsOn(text(history, R.id.tvDate))), text(history, R.id.tvStep));

        click(history.findViewById(R.id.exercise_trend_week));
        assertEquals(String.format("%,d steps", week), text(history, R.id.tvTotalSteps));
        click(history.findViewById(R.id.exercise_trend_month));
        assertEquals(String.format("%,d steps", month), text(history, R.id.tvTotalSteps));
        Screens.shot(history, "history-steps-month");

        click(history.findViewById(R.id.share_layout));
        AppDataShareActivity share = next(history);
        // The share screen shows the month total the history was on when share was pressed.
        assertEquals(String.valueOf(month), text(share, R.id.step_text));
        Screens.shot(share, "share-steps");
        // a platform's button hands the picture to the share sheet as the share screen wrote it
        click(share, R.id.whatsapp_share);
        File picture = new File(SysUtils.createSDCardDir("/smartwristband2/share"), "share.jpg");
        // sharedImage takes the picture from the intent the button started, and it must equal
        // share.jpg byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), sharedImage(started(share)));
        toast(R.string.app_data_share_completed);
    }

    @Test
    public void sleepHeartAndBloodPressureByDayAndWeek() {
        fresh("");
        // last evening: 1 h awake, 3 h deep, 45 min light; today: two heart rates and two blood pressures
        sleep(1, 19, 60, 40);
        sleep(1, 20, 180, 5);
        sleep(1, 23, 45, 15);
        health(1, 0, 8, 70, 0);
        health(1, 0, 9, 90, 0);
        health(4, 0, 8, 121, 79);
        health(4, 0, 9, 131, 85);
        MainActivity main = start();
        View home = main.findViewById(R.id.main_content);
        // The sleep card is opened first, then its history link.
        click(home.findViewById(R.id.sleep_relativeLayout));
        click(home.findViewById(R.id.sleep_history_layout));
        MainHistoryActivity history = next(main);
        Screens.waitFor(() -> text(history, R.id.textview_deep).equals("3:00"), WAIT);
        assertEquals("0:45", text(history, R.id.textview_light));
        assertEquals("1:00", text(history, R.id.textview_awake));
        // 60 + 180 + 45 = 285 minutes, which is 4h 45min.
        assertEquals(str(R.string.daily_sleep) + " 4h 45min", text(history, R.id.tvTotalSleep));
        Screens.shot(history, "history-sleep-day");
        click(history.findViewById(R.id.exercise_trend_week));
        // the week's bar counts the minutes of its calendar days: last evening is in this week unless today is Monday
        boolean mondayToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        // On a Monday the week starts today, so last evening falls in the previous week and the
        // bar shows 0h 0min.
        assertEquals(str(R.string.daily_sleep) + (mondayToday ? " 0h 0min" : " 4h 45min"), text(history, R.id.tvTotalSleep));

        click(history, R.id.heart_tab);
        // The average of 70 and 90 is 80.
        Screens.waitFor(() -> text(history, R.id.heart_avg).equals("80" + str(R.string.heart_history_unit)), WAIT);
        assertEquals("90" + str(R.string.heart_history_unit), text(history, R.id.heart_max));
        assertEquals("70" + str(R.string.heart_history_unit), text(history, R.id.heart_min));
        assertEquals(str(R.string.heart_rate), text(history, R.id.history_title));
        Screens.shot(history, "history-heart-day");
        history.finish();

        click(home.findViewById(R.id.blood_relativeLayout));
        click(home.findViewById(R.id.blood_history_layout));
        MainHistoryActivity blood = next(main);
        // The higher and lower of the two readings are shown as high~low: 131~121 in one field and
        // 85~79 in the other.
        Screens.waitFor(() -> text(blood, R.id.value_text).equals("131~121mmHg"), WAIT);
        assertEquals("85~79mmHg", text(blood, R.id.shrinkvalue_text));
        Screens.shot(blood, "history-blood-day");
    }

    @Test
    public void bandSportByDayFromTheHomeTab() {
        fresh("");
        // running counted by the band: today 10:00 and 10:01, yesterday 18:00
        record(1, 0, 10, 0, 160);
        record(1, 0, 10, 1, 170);
        record(1, 1, 18, 0, 100);
        MainActivity main = start();
        ListView sports = main.findViewById(R.id.listView_sport);
        Screens.waitFor(() -> sports.getAdapter().getCount() > 0, WAIT);
        sports.performItemClick(sports.getAdapter().getView(0, null, sports), 0, 0);
        MainHistoryActivity history = next(main);
        assertEquals(str(R.string.sport_mode_running), text(history, R.id.history_title));
        // 160 + 170 = 330 steps today; yesterday's 100 are left out.
        assertEquals("330", text(history, R.id.tvStep));
        // The two minute records of today show as 0:02 in the field named tvDistance.
        assertEquals("0:02", text(history, R.id.tvDistance));
        // 60 kg * 330 * 45 cm * 78 / 10^7
        assertEquals("6.95" + str(R.string.calorie_unit), text(history, R.id.tvCalorie));
        Screens.shot(history, "history-band-sport");
    }

    /**
     * Steps stored for the given date string, or 0 when STEPS has no row for it; the first
     * matching row wins.
     */
    static int stepsOn(String date) {
        for (int[] s : STEPS) {
            if (day(s[0]).equals(date)) return s[1];
        }
        return 0;
    }

    /** Drags a history bar list by whole columns (7 to a page): positive shows older bars. */
    static void drag(View list, int columns) {
        // (columns * width) / 7 in int arithmetic, so the multiply comes first: a 700 px list and
        // 2 columns give dx 200, and -3 columns give -300.
        int dx = columns * list.getWidth() / 7, y = list.getHeight() / 2, x = list.getWidth() / 2;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a further tenth of dx and 1 s apart; the last one reaches x + dx at 10
        // s, and the finger lifts there at 12 s.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 1000, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 12000, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
        // Runs the list's queued work before the caller reads the date shown.
        Screens.idle();
    }
}
