/*
 * Checks the arithmetic behind the history, run and weight screens against fixed numbers. Week
 * numbering is asked of DateUtil and SysUtils directly. Run figures come from opening
 * GpsDetailActivity with a run given in its intent extras, after the distance unit and weight are
 * set in the app's running data. The weight card is read from the main screen's cards tab after
 * weights are stored one after another. Each expected text is a worked value, traced above its
 * asserts.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static com.lanratra.ibraceletplus.smartwristband2.jobs.ScreenRun.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsDetailActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;


/** The rules the history, run and weight screens rest on: weeks, pace, speed, calories, units, BMI. */
@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest {

    /**
     * Locale.US keeps the parsed and printed dates in Latin digits, whatever the host's default
     * locale.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** A history week runs Monday to Sunday; week 1 is the one holding the year's first Thursday. */
    @Test
    public void weeksRunMondayToSunday() throws Exception {
        // 2020-12-31 is a Thursday, so its week is the last of 2020, week 53, which runs on to
        // Sunday 2021-01-03. Monday 2021-01-04 starts week 1 of 2021.
        assertEquals(53, DateUtil.getYearWeek(DAY.parse("2020-12-31")));
        assertEquals(53, DateUtil.getYearWeek(DAY.parse("2021-01-03")));
        assertEquals(1, DateUtil.getYearWeek(DAY.parse("2021-01-04")));
        // The week of Sunday 2021-01-03 starts on Monday 2020-12-28, so a week's first and last
        // days can fall in different years.
        assertEquals("2020-12-28", SysUtils.convertWeekFirstDayByDate(DAY.parse("2021-01-03"), DAY));
        assertEquals("2021-01-03", SysUtils.convertWeekLastDayByDate(DAY.parse("2020-12-28"), DAY));
        // 2026-01-01 is a Thursday, so its week, Monday 2025-12-29 to Sunday 2026-01-04, is week 1
        // of 2026.
        assertEquals("2026-01-04", SysUtils.convertWeekLastDayByDate(DAY.parse("2026-01-01"), DAY));
        assertEquals(1, SysUtils.convertWeekOfYearByDate("2026-01-01"));
    }

    /**
     * Sets the distance unit first ("0" for km, "1" for miles, as the calls below use it). It then
     * opens the run screen for a run given in extras: 1500 s and 4000 m, from 07:00 to 07:25.
     */
    static GpsDetailActivity run(String unit) {
        IBraceletplusSQLiteHelper.addRunningData(null, "DistanceUnit", unit);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GpsDetailActivity.class)
                .putExtra("running_id", "1").putExtra("starttime", "2026-01-05 07:00:00").putExtra("stoptime", "2026-01-05 07:25:00")
                .putExtra("totaltime", 1500L).putExtra("totaldistance", 4000L);
        return open(intent);
    }

    /** 4 km in 25 min at 70 kg with a 45 cm stride, in km and in miles. */
    @Test
    public void paceSpeedCaloriesAndCadenceOfARun() {
        fresh("");
        IBraceletplusSQLiteHelper.addRunningData(null, "Weight", "70");
        GpsDetailActivity km = run("0");
        assertEquals("4.00", text(km, R.id.tvDistance));
        // 25 min over 4 km is 6.25 min a km, shown as 06'15". 4 km in 25/60 h is 9.60 km/h.
        // Calories are 70 kg * 4 km * 1.036 = 290.08.
        assertEquals("06'15\"", text(km, R.id.tvPace));
        assertEquals("9.60", text(km, R.id.tvSpeed));
        assertEquals("290.08", text(km, R.id.tvRunningCalories));
        // 4000 m at a 45 cm stride is about 8889 steps, or about 355.6 a minute over 25 min, shown
        // as 355.
        assertEquals("355", text(km, R.id.tvStep));
        assertEquals("45", text(km, R.id.tvStride));

        GpsDetailActivity miles = run("1");
        // 4 km is about 2.485 mi, shown as 2.49. 25 min over that is about 10.06 min a mile, shown
        // as 10'03". 9.60 km/h is about 5.97 mph. Calories stay the same, and the 45 cm stride
        // shows as 17 (45 / 2.54 is 17.7).
        assertEquals("2.49", text(miles, R.id.tvDistance));
        assertEquals("10'03\"", text(miles, R.id.tvPace));
        assertEquals("5.97", text(miles, R.id.tvSpeed));
        assertEquals("290.08", text(miles, R.id.tvRunningCalories));
        assertEquals("17", text(miles, R.id.tvStride));

        // a run ended as it began opens too, with no step rate
        GpsDetailActivity none = open(new Intent(RuntimeEnvironment.getApplication(), GpsDetailActivity.class)
                .putExtra("running_id", "2").putExtra("starttime", "2026-01-05 07:00:00").putExtra("stoptime", "2026-01-05 07:00:00")
                .putExtra("totaltime", 0L).putExtra("totaldistance", 0L));
        // With zero time and zero distance, the step rate is expected to show 0.
        assertEquals("0", text(none, R.id.tvStep));
    }

    /** The weight card on top: the newest weight in kg or lb, and the body type its BMI at 170 cm falls in. */
    @Test
    public void weightUnitsAndBodyTypeByBmi() {
        fresh("");
        IBraceletplusSQLiteHelper.addRunningData(null, "MAIN_CARD_QUEUE", "2013456");
        // Each BMI below divides by 1.7 m squared, which is 2.89.
        IBraceletplusSQLiteHelper.addRunningData(null, "Height", "170");
        MainActivity main = start();
        View card = tab(main, R.id.main_tab_cards, "card").getView();
        long t = System.currentTimeMillis();
        // BMIs at 170 cm: 53 kg gives 18.34, 60 kg 20.76, 75 kg 25.95 and 85 kg 29.41, one for
        // each body type level from 1 to 4.
        float[] kg = { 53, 60, 75, 85 };
        int[] type = { R.string.weight_lv1, R.string.weight_lv2, R.string.weight_lv3, R.string.weight_lv4 };
        for (int i = 0; i < kg.length; i++) {
            // Each weight is stamped a second after the one before, so it becomes the newest.
            // Switching to the home tab and back is what the test relies on for the card to show
            // it.
            IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null, kg[i], 0, t + (i + 1) * 1000, 20, "");
            tab(main, R.id.main_tab_home, "main");
            tab(main, R.id.main_tab_cards, "card");
            assertEquals(str(type[i]), text(card, R.id.tvValue22));
        }
        assertEquals("85.0", text(card, R.id.tvValue));
        IBraceletplusSQLiteHelper.addRunningData(null, "DistanceUnit", "1");
        tab(main, R.id.main_tab_home, "main");
        tab(main, R.id.main_tab_cards, "card");
        // 85 kg in lb: 85 * 2.2046 = 187.39.
        assertEquals("187.39", text(card, R.id.tvValue));
        assertEquals(str(R.string.weight_unit_lb), text(card, R.id.tvUnit));
    }
}
