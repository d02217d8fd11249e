/*
 * Works the weight log as a user does. The home screen's weight entry opens WeightDetialActivity,
 * whose dialog adds weights, whose trend graph picks one and whose delete button removes it. After
 * each step the test checks the shown weight, BMI and difference, and the Weight value in running
 * data, first in kg and then in lb. A second test stores today's sport records and follows the
 * cards tab's calorie card to the calorie list. Both tests start with ScreenRun.fresh and then
 * Phone.start.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static com.lanratra.ibraceletplus.smartwristband2.jobs.ScreenRun.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.main.CalorieActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.WeightDetialActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Screens;

/** The weight log with BMI from the home tab (add, trend, delete; kg and lb), and the calories of the day's sports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeightJobTest {

    /** Adds a weight through the screen's dialog; weights are kept one a second. */
    static void add(WeightDetialActivity weight, String value) throws InterruptedException {
        Thread.sleep(1000);
        click(weight, R.id.tv_addWeight);
        // The latest alert dialog is the one the add button just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_weight_input)).setText(value);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Screens.shot(weight, "weight");
    }

    /**
     * Sends a down and an up 100 ms apart, at the view's horizontal middle and 10 px from its top,
     * so the graph sees a short tap there rather than a drag.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() / 2f, 10, 0));
        Screens.idle();
    }

    @Test
    public void weightLogWithBmiInKgAndLb() throws Exception {
        fresh("");
        IBraceletplusSQLiteHelper.addRunningData(null, "Height", "170");
        MainActivity main = start();
        // the profile's 60 kg is the first record
        click(main.findViewById(R.id.weight_history_layout));
        WeightDetialActivity weight = next(main);
        // 250 is expected to be refused with the weight_add_tip_kg toast, leaving the 60 kg record
        // as the newest.
        add(weight, "250");
        assertEquals(str(R.string.weight_add_tip_kg), ShadowToast.getTextOfLatestToast());
        add(weight, "72.5");
        // 72.5 kg at 170 cm gives 72.5 / 2.89 = 25.09. It is 12.5 kg over the 60 kg record, and it
        // becomes the profile weight.
        assertEquals("72.5", text(weight, R.id.tv_cureent_weight));
        assertEquals("25.09", text(weight, R.id.tv_bmi));
        assertEquals("12.5", text(weight, R.id.tv_compare_last_value));
        assertEquals("72.5", runningData("Weight"));

        // the record is chosen on the trend graph, then deleted
        tap(weight.findViewById(R.id.weighttrendbargraph));
        click(weight, R.id.iv_delete);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Screens.shot(weight, "weight");
        // With 72.5 kg deleted, 60 kg is the newest again: 60 / 2.89 = 20.76.
        assertEquals("60.0", text(weight, R.id.tv_cureent_weight));
        assertEquals("20.76", text(weight, R.id.tv_bmi));
        // A further delete is expected to be answered with the weight_delete_tip2 toast.
        click(weight, R.id.iv_delete);
        assertEquals(str(R.string.weight_delete_tip2), ShadowToast.getTextOfLatestToast());
        // The screen is closed and opened again after the unit changes, so the new screen reads
        // the lb setting when it starts.
        weight.finish();

        // in lb: 176.37 lb is kept as 80 kg
        IBraceletplusSQLiteHelper.addRunningData(null, "DistanceUnit", "1");
        click(main.findViewById(R.id.weight_history_layout));
        weight = next(main);
        assertEquals(str(R.string.weight_unit_lb), text(weight, R.id.tv_cureent_weight_unit));
        add(weight, "176.37");
        assertEquals("176.37", text(weight, R.id.tv_cureent_weight));
        // 176.37 lb / 2.2046 = 80.0 kg is stored, and 80 / 2.89 = 27.68, while the screen keeps
        // showing the value in lb.
        assertEquals(80f, Float.parseFloat(runningData("Weight")), 0.01f);
        assertEquals("27.68", text(weight, R.id.tv_bmi));
    }

    @Test
    public void caloriesOfTheDaysSportsFromTheCards() {
        fresh("");
        // today 10:00 and 10:01 running (160 and 170 steps), 16:00 bicycle
        record(1, 0, 10, 0, 160);
        record(1, 0, 10, 1, 170);
        record(2, 0, 16, 0, 90);
        MainActivity main = start();
        GridView cards = tab(main, R.id.main_tab_cards, "card").getView().findViewById(R.id.gvCard);
        // running: 60 kg * 330 steps * 45 cm * 78 / 10^7 = 6.95; bicycle: 60 kg * 35 / 2000 = 1.05 a record
        View sport = cards.getAdapter().getView(2, null, cards);
        // The card total is 6.9498 + 1.05 = 7.9998, within 0.001 of 8.
        assertEquals(8f, Float.parseFloat(text(sport, R.id.tvData)), 0.001f);
        // The calorie card sits at grid position 2. The list of the screen it opens fills later,
        // so the test waits until it has rows.
        cards.performItemClick(sport, 2, 2);
        CalorieActivity calories = next(main);
        ListView sports = calories.findViewById(R.id.lvCalorie);
        Screens.waitFor(() -> sports.getAdapter().getCount() > 0, WAIT);
        // Running comes first in the list, then bicycle.
        assertEquals("6.95", text(sports.getAdapter().getView(0, null, sports), R.id.step_text));
        assertEquals("1.05", text(sports.getAdapter().getView(1, null, sports), R.id.step_text));
        Screens.shot(calories, "calories");
    }
}
