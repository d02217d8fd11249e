/*
 * Drives the app's settings screens under Robolectric and checks what each save delivers to a
 * simulated Band. Each test starts from BandRun.fresh and BandRun.start, moves from MainActivity
 * to a settings screen through Screens.next, and sets values through dialogs, wheels and pickers.
 * The send is triggered by a sync button, a save button or leaving the screen. After BandRun.idle
 * the test reads the Band object's fields. Adding an operation to band.refused, or setting
 * band.silent, is used to make the screens show their error text instead of the success text.
 */
package band;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.wangjie.wheelview.WheelView;

import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.main.BloodPressureActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.BloodPressureSetActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.HeartActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.HeartSetActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.WeightDetialActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.AaronLiModeActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.FemaleReminderActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.HeartRateIntervalActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MenstruationSetActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.PersonInfoActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.PregnancySetActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.DupSettingAlarmClockInfoActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.DupSettingAlarmsInfoActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.DupSettingScreenShowTimeActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.SetPersonalInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import host.Screens;

/** Settings the app sends to the band: profile, alarms, screen time, do-not-disturb, alarm thresholds, heart-rate interval, female reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandSettingsTest {

    @Test
    public void profileAndWeightFromTheMeTab() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.main_tab_me).performClick();
        BandRun.idle();
        main.findViewById(R.id.person_info_layout).performClick();
        PersonInfoActivity info = Screens.next(main);

        info.findViewById(R.id.llHeight).performClick();
        ((WheelView) BandRun.inDialog(R.id.wheel_view_wv)).setSeletion(181);
        BandRun.press(BUTTON_POSITIVE);
        // The profile goes out through SetPersonalInfoActivity, opened from the info screen; its
        // tvState line reports how the band answered.
        info.findViewById(R.id.llDownloadPersonalInfo).performClick();
        SetPersonalInfoActivity sending = Screens.next(info);
        BandRun.idle();
        assertEquals(182, band.height);
        // Goal steps and birthday are never set by this test, so these are the values a fresh
        // profile sends along with the new height.
        assertEquals(4000, band.goalSteps);
        assertEquals("1980-01-01", band.birthday);
        assertEquals(info.getString(R.string.app_set_personal_info_success), BandRun.text(sending, R.id.tvState));

        // a new weight goes to the band when the weight screen is left
        info.findViewById(R.id.llWeight).performClick();
        WeightDetialActivity weight = Screens.next(info);
        // one weight reading per clock second: the home tab stored the current one on opening
        Thread.sleep(1100);
        weight.findViewById(R.id.tv_addWeight).performClick();
        ((EditText) BandRun.inDialog(R.id.et_weight_input)).setText("72.5");
        BandRun.press(BUTTON_POSITIVE);
        // The weight is sent on leaving through llMenu, so the band is read only after this click
        // and an idle.
        weight.findViewById(R.id.llMenu).performClick();
        BandRun.idle();
        // 72.5 was typed, but the band's weight is a whole number and 72 is expected.
        assertEquals(72, band.weight);

        // the band refuses the profile: the screen says so
        band.refused.add(BluetoothLeService.OP_PERSONAL);
        // The same download as before, now with OP_PERSONAL in band.refused, opens a second
        // sending screen whose state line must show the error text.
        info.findViewById(R.id.llDownloadPersonalInfo).performClick();
        SetPersonalInfoActivity refused = Screens.next(info);
        BandRun.idle();
        assertEquals(info.getString(R.string.app_set_personal_info_error), BandRun.text(refused, R.id.tvState));
    }

    @Test
    public void alarmEditedThenSynced() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.menu_alarms).performClick();
        DupSettingAlarmsInfoActivity alarms = Screens.next(main);
        // Row 1 of the alarm list opens the alarm that is read back below as band.alarms[2].
        BandRun.row(alarms, R.id.alarms, 1);
        DupSettingAlarmClockInfoActivity alarm = Screens.next(alarms);

        // The switch turns this alarm on; checkboxes 2 and 6 set bits 1 and 5, and 0x02 | 0x20
        // gives the 0x22 asserted below.
        alarm.findViewById(R.id.alarmEnableSwitchButton).performClick();
        alarm.findViewById(R.id.cbAlarmPeriod2).performClick();
        alarm.findViewById(R.id.cbAlarmPeriod6).performClick();
        alarm.findViewById(R.id.llAlarmTime).performClick();
        // The time picker is the latest dialog shown; updateTime and then its positive button are
        // what put 06:45 into tvAlarmTime.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 45);
        time.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("06:45", BandRun.text(alarm, R.id.tvAlarmTime));
        alarm.findViewById(R.id.llBack).performClick();
        BandRun.idle();

        // The sync sends the alarm list; alarm 1 is checked as well, so editing one alarm must
        // leave the others as their screens show them.
        alarms.findViewById(R.id.llSync).performClick();
        SetPersonalInfoActivity sending = Screens.next(alarms);
        BandRun.idle();
        assertEquals(alarms.getString(R.string.app_set_alarm_info_success), BandRun.text(sending, R.id.tvState));
        Band.Alarm two = band.alarms[2];
        assertTrue(two.on);
        assertEquals(6, two.hour);
        assertEquals(45, two.minute);
        // Mon and Fri: the second and sixth weekday flags
        assertEquals(0x22, two.days);
        // alarm 1, never touched, as its screen shows it: off, 08:00
        assertFalse(band.alarms[1].on);
        assertEquals(8, band.alarms[1].hour);
    }

    @Test
    public void screenTimeAndDoNotDisturb() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.menu_screen_time).performClick();
        DupSettingScreenShowTimeActivity screen = Screens.next(main);
        // Row 0 of the function list opens the screen-time wheel; position 7 is expected to arrive
        // as 12 seconds.
        BandRun.row(screen, R.id.function_screenshowtime, 0);
        ((WheelView) BandRun.inDialog(R.id.wheel_view_wv)).setSeletion(7);
        BandRun.press(BUTTON_POSITIVE);
        screen.findViewById(R.id.llSync).performClick();
        BandRun.idle();
        assertEquals(12, band.screenSeconds);
        // This screen reports success in a dialog, not on a sending screen.
        assertEquals(screen.getString(R.string.action_save_screen_show_time_success), BandRun.dialogMessage());

        main.findViewById(R.id.menu_aaronli).performClick();
        AaronLiModeActivity dnd = Screens.next(main);
        dnd.findViewById(R.id.AaronLi_mode_switch).performClick();
        dnd.findViewById(R.id.start_layout).performClick();
        // Start and end share the set_hour and set_min pickers, so each time is picked right after
        // its own layout is clicked; 23:30 to 06:15 runs across midnight.
        BandRun.pick((NumberPicker) dnd.findViewById(R.id.set_hour), 23);
        BandRun.pick((NumberPicker) dnd.findViewById(R.id.set_min), 30);
        dnd.findViewById(R.id.end_layout).performClick();
        BandRun.pick((NumberPicker) dnd.findViewById(R.id.set_hour), 6);
        BandRun.pick((NumberPicker) dnd.findViewById(R.id.set_min), 15);
        dnd.findViewById(R.id.save_layout).performClick();
        BandRun.idle();
        assertTrue(band.dnd);
        assertEquals("23:30", band.dndStart);
        assertEquals("06:15", band.dndEnd);
        // Checked again after the do-not-disturb save: that save must leave the earlier screen
        // time as it was.
        assertEquals(12, band.screenSeconds);
        assertEquals(dnd.getString(R.string.action_save_aaronli_success), BandRun.dialogMessage());

        // With OP_PARAMS in band.refused, a repeat save must show the error message instead of the
        // success one.
        band.refused.add(BluetoothLeService.OP_PARAMS);
        dnd.findViewById(R.id.save_layout).performClick();
        BandRun.idle();
        assertEquals(dnd.getString(R.string.action_save_aaronli_error), BandRun.dialogMessage());

        // both screens closed: neither is left listening for the band's answers
        screen.findViewById(R.id.llBack).performClick();
        dnd.findViewById(R.id.llBack).performClick();
        BandRun.idle();
        // Receivers are looked up by the save-success action, and each screen's private receiver
        // field is read by reflection; finding either in the list would mean a closed screen still
        // gets the band's answers.
        List<BroadcastReceiver> listening = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS"));
        assertFalse(listening.contains(ReflectionHelpers.getField(screen, "receiver")));
        assertFalse(listening.contains(ReflectionHelpers.getField(dnd, "receiver")));
    }

    @Test
    public void heartAndBloodPressureAlarms() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.RoundGeneralBbView_heart).performClick();
        HeartActivity heart = Screens.next(main);
        heart.findViewById(R.id.heart_set_layout).performClick();
        HeartSetActivity heartSet = Screens.next(heart);
        heartSet.findViewById(R.id.HeartAlarmSwitchButton).performClick();
        // The threshold dialog's picker is set by value, unlike the wheels, so 150 is expected on
        // the band unchanged.
        heartSet.findViewById(R.id.heart_alarm_value_layout).performClick();
        ((NumberPicker) BandRun.inDialog(R.id.set_heart)).setValue(150);
        BandRun.press(BUTTON_POSITIVE);
        heartSet.findViewById(R.id.llSync).performClick();
        BandRun.idle();
        assertTrue(band.heartAlarm);
        assertEquals(150, band.heartHigh);
        assertEquals(heartSet.getString(R.string.screens_heart_save_success), BandRun.dialogMessage());

        main.findViewById(R.id.RoundGeneralBbView_blood).performClick();
        BloodPressureActivity pressure = Screens.next(main);
        pressure.findViewById(R.id.bloodpressure_set_layout).performClick();
        BloodPressureSetActivity pressureSet = Screens.next(pressure);
        pressureSet.findViewById(R.id.ThresholdSwitchButton).performClick();
        // The systolic and diastolic dialogs both use the set_heart picker id; each is set right
        // after its own layout click, before its positive button closes it.
        pressureSet.findViewById(R.id.bloodpressure_SYSLayout).performClick();
        ((NumberPicker) BandRun.inDialog(R.id.set_heart)).setValue(160);
        BandRun.press(BUTTON_POSITIVE);
        pressureSet.findViewById(R.id.bloodpressure_DIALayout).performClick();
        ((NumberPicker) BandRun.inDialog(R.id.set_heart)).setValue(95);
        BandRun.press(BUTTON_POSITIVE);
        pressureSet.findViewById(R.id.llSync).performClick();
        BandRun.idle();
        assertTrue(band.pressureAlarm);
        assertEquals(160, band.pressureHigh);
        assertEquals(95, band.pressureLow);
        assertEquals(pressureSet.getString(R.string.blood_save_success), BandRun.dialogMessage());

        // With band.silent set, a repeat sync is expected to end in the error message only after
        // ten seconds of idle time.
        band.silent = true;
        pressureSet.findViewById(R.id.llSync).performClick();
        BandRun.idleFor(10000);
        assertEquals(pressureSet.getString(R.string.blood_save_error), BandRun.dialogMessage());
    }

    @Test
    public void heartRateInterval() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.menu_heart_interval).performClick();
        HeartRateIntervalActivity interval = Screens.next(main);
        interval.findViewById(R.id.ll_auto_heart_rate_test_30).performClick();
        BandRun.idle();
        assertEquals(30, band.heartInterval);
        // Closing automatic measuring is expected to reach the band as interval 0.
        interval.findViewById(R.id.ll_auto_heart_rate_test_close).performClick();
        BandRun.idle();
        assertEquals(0, band.heartInterval);
    }

    @Test
    public void femaleRemindersOnLeavingTheirScreens() throws Exception {
        Band band = BandRun.fresh(null, true);
        // Gender is written to running data before the app starts, so the me tab has it when it is
        // first shown.
        IBraceletplusSQLiteHelper.addRunningData(null, "Gender", "2");
        MainActivity main = BandRun.start();
        main.findViewById(R.id.main_tab_me).performClick();
        BandRun.idle();
        // shown on the me tab for a woman whose band has female reminders
        assertEquals(View.VISIBLE, main.findViewById(R.id.female_reminder).getVisibility());
        main.findViewById(R.id.female_reminder).performClick();
        FemaleReminderActivity female = Screens.next(main);
        // The switch turns the reminders on; the band is checked only after the period screen
        // saves, and the switch is turned off again at the end.
        female.findViewById(R.id.femaleSwitchButton).performClick();

        female.findViewById(R.id.llFemaleMenstruation).performClick();
        MenstruationSetActivity period = Screens.next(female);
        // Length and cycle share the set_number picker id; each is set right after its own layout
        // click.
        period.findViewById(R.id.menstruation_length).performClick();
        ((NumberPicker) BandRun.inDialog(R.id.set_number)).setValue(5);
        BandRun.press(BUTTON_POSITIVE);
        period.findViewById(R.id.menstruation_period).performClick();
        ((NumberPicker) BandRun.inDialog(R.id.set_number)).setValue(28);
        BandRun.press(BUTTON_POSITIVE);
        period.findViewById(R.id.save_layout).performClick();
        BandRun.idle();
        assertTrue(band.female);
        assertEquals(5, band.femaleLength);
        assertEquals(28, band.femalePeriod);

        female.findViewById(R.id.llFemalePregnancy).performClick();
        PregnancySetActivity pregnancy = Screens.next(female);
        // Year, month and day are separate pickers; month 3 is expected back zero-padded in the
        // band's due date.
        pregnancy.findViewById(R.id.due_date_layout).performClick();
        ((NumberPicker) BandRun.inDialog(R.id.wheel_view_wv_year)).setValue(2019);
        ((NumberPicker) BandRun.inDialog(R.id.wheel_view_wv_month)).setValue(3);
        ((NumberPicker) BandRun.inDialog(R.id.wheel_view_wv_day)).setValue(14);
        BandRun.press(BUTTON_POSITIVE);
        pregnancy.findViewById(R.id.save_layout).performClick();
        BandRun.idle();
        assertEquals("2019-03-14", band.femaleDue);

        // the reminders off: the band hears it when the female screen is left
        female.findViewById(R.id.femaleSwitchButton).performClick();
        female.findViewById(R.id.llBack).performClick();
        BandRun.idle();
        assertFalse(band.female);
        // Turning the reminders off is expected not to clear the period length saved earlier.
        assertEquals(5, band.femaleLength);
    }
}
