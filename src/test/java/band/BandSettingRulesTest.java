/*
 * Robolectric tests that drive the app's settings screens, its notification listener and its
 * phone-event broadcasts against the simulated band from BandRun, then read back what the band
 * recorded. Each test first calls BandRun.fresh to set up the band, and only then BandRun.start to
 * open MainActivity. Stored settings are seeded with IBraceletplusSQLiteHelper.addRunningData,
 * either before the start or between two steps. After each action, BandRun.idle lets queued work
 * finish before any assertion. The checks read the band's fields (messages, received frames,
 * alarms, mode) or the screens the app started.
 */
package band;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.NLService;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.main.BloodPressureSetActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.HeartSetActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.AppShowNotificationActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.DupSettingAlarmsInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.Screens;

/** The rules the settings and phone events rest on: which notifications reach the band, weekday flags, alarm threshold ranges, band mode bits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandSettingRulesTest {

    /** Only the apps the notifications screen lists, each while its switch is on; the extra three and answered/ended calls only on three-state bands. */
    @Test
    public void whatReachesABandWithoutThreeStateNotices() throws Exception {
        // The device line describes a band whose firmware string contains E09. The comment further
        // down relies on that model for the count of listed apps.
        Band band = BandRun.fresh("device,Smart Watch,C0:1D:2E:3F:4A:5B,JJT_E09_V012,82,-58\n", true);
        MainActivity main = BandRun.start();
        main.findViewById(R.id.menu_notifications).performClick();
        AppShowNotificationActivity apps = Screens.next(main);
        ListView list = (ListView) apps.findViewById(R.id.lv);
        // the E09 lists SMS and seven apps; the SMS row (first) switched off
        assertEquals(8, list.getAdapter().getCount());
        ((CompoundButton) ReflectionHelpers.getField(list.getAdapter().getView(0, null, list).getTag(), "MsgSwitchButton")).performClick();

        // The listener is built directly rather than bound by the system, so the test can feed it
        // posted notifications by hand.
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        // The final assertion expects only the first two packages to be forwarded, in the order
        // they were posted. The last two are posted to show which notifications are dropped.
        String[] packages = { "com.tencent.mm", "com.skype.raider", "com.instagram.android", "com.example.game" };
        for (String pkg : packages) {
            listener.onNotificationPosted(BandEventsTest.posted(pkg, "From", pkg));
        }
        Context app = RuntimeEnvironment.getApplication();
        // An incoming SMS with one PDU. It must not reach the band, because the SMS row's switch
        // was turned off above.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { BandEventsTest.smsPdu("Hi") }).putExtra("format", "3gpp"));
        // A bare PHONE_STATE broadcast with no extras. The call states that matter are set on the
        // shadow telephony manager below.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        BandRun.idle();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The call goes ringing, then answered (off-hook), then ended (idle). Without three-state
        // notices, only the ringing step should produce a band message.
        for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE }) {
            shadowOf(phone).setCallState(state, BandEventsTest.NUMBER);
        }
        BandRun.idle();
        List<String> shown = new ArrayList<>();
        for (Band.Message m : band.messages) {
            shown.add(m.kind + ":" + m.body);
        }
        // The call message carries an empty body, so its entry ends in a bare colon.
        assertEquals("[" + MESSAGE_APP + ":com.tencent.mm, " + MESSAGE_APP + ":com.skype.raider, " + MESSAGE_CALL_RINGING + ":]",
                shown.toString());
    }

    /** Weekday flag n of an alarm is bit n-1 of its frame; the four alarms follow the profile, in order. */
    @Test
    public void alarmWeekdayFlags() throws Exception {
        Band band = BandRun.fresh(null, true);
        // Row n lists the weekday flags stored for alarm n+1: day 1 only, day 7 only, all seven,
        // and none.
        String[][] periods = { { "1" }, { "7" }, { "1", "2", "3", "4", "5", "6", "7" }, {} };
        for (int alarm = 1; alarm <= 4; alarm++) {
            for (String day : periods[alarm - 1]) {
                // Keys take the form Enable_Alarm_<alarm>_Clock_Period_<day>, for example
                // Enable_Alarm_4_... is never written because its list is empty.
                IBraceletplusSQLiteHelper.addRunningData(null, "Enable_Alarm_" + alarm + "_Clock_Period_" + day, "true");
            }
        }
        // The smart-alarm flag is set on alarm 3 only, which the alarm == 3 check below matches.
        IBraceletplusSQLiteHelper.addRunningData(null, "Enable_Alarm_3_Clock_Smart_Alarm_1", "true");
        MainActivity main = BandRun.start();
        main.findViewById(R.id.menu_alarms).performClick();
        DupSettingAlarmsInfoActivity alarms = Screens.next(main);
        // The frame count before the sync lets the frames it sends be indexed relative to it.
        int sent = band.received.size();
        alarms.findViewById(R.id.llSync).performClick();
        // The sync click starts another screen, which is taken from the started queue so the send
        // can finish.
        Screens.next(alarms);
        BandRun.idle();

        // Day n sets bit n-1. So {1} gives 0x01, {7} gives bit 6 = 0x40, days 1 to 7 give 0x7F,
        // and no days give 0x00.
        int[] days = { 0x01, 0x40, 0x7F, 0x00 };
        // The first frame after the sync is the personal-profile frame. The four alarm frames
        // follow at offsets 1 to 4.
        assertEquals(OP_PERSONAL, band.received.get(sent)[0] & 0xFF);
        for (int alarm = 1; alarm <= 4; alarm++) {
            byte[] frame = band.received.get(sent + alarm);
            assertEquals(OP_ALARM, frame[0] & 0xFF);
            // Byte 2 of each alarm frame carries the alarm's number.
            assertEquals(alarm, frame[2]);
            assertEquals(days[alarm - 1], band.alarms[alarm].days);
            assertEquals(alarm == 3, band.alarms[alarm].smart);
        }
    }

    /** The blood-pressure pickers span what the band takes. */
    @Test
    public void bloodPressurePickerBounds() throws Exception {
        BandRun.fresh(null, true);
        BandRun.start();
        BloodPressureSetActivity pressure = Screens.open(new Intent(RuntimeEnvironment.getApplication(), BloodPressureSetActivity.class));
        // Each row holds the layout to click, then the expected minimum and maximum: systolic 100
        // to 280, diastolic 30 to 100.
        int[][] ranges = { { R.id.bloodpressure_SYSLayout, 100, 280 }, { R.id.bloodpressure_DIALayout, 30, 100 } };
        for (int[] range : ranges) {
            pressure.findViewById(range[0]).performClick();
            // Both pickers are looked up by the same id inside the dialog, so the dialog layout is
            // shared.
            NumberPicker picker = BandRun.inDialog(R.id.set_heart);
            assertEquals(range[1], picker.getMinValue());
            assertEquals(range[2], picker.getMaxValue());
            // Confirming closes the dialog before the next row opens its own.
            BandRun.press(BUTTON_POSITIVE);
        }
    }

    /** The band-mode frame: 80 sleeping, 40 vibrate, 20 ring (vibrate and ring on unless turned off). */
    @Test
    public void bandModeBits() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        // With no mode settings stored, the frame is 0x60, which is vibrate 0x40 plus ring 0x20.
        main.updateBandMode(false);
        BandRun.idle();
        assertEquals(0x60, band.mode);
        IBraceletplusSQLiteHelper.addRunningData(null, "Sleeping_Mode", "true");
        IBraceletplusSQLiteHelper.addRunningData(null, "Enable_Ring_Mode", "false");
        main.updateBandMode(false);
        BandRun.idle();
        // Sleeping adds 0x80 and ring off removes 0x20, so 0x80 + 0x40 = 0xC0.
        assertEquals(0xC0, band.mode);
    }

    /** With the remote camera off, the band's camera key opens nothing. */
    @Test
    public void cameraKeyWithTheRemoteCameraOff() throws Exception {
        Band band = BandRun.fresh(null, true);
        // The setting is stored before the app starts.
        IBraceletplusSQLiteHelper.addRunningData(null, "Enable_Remote_Control_Camera", "false");
        MainActivity main = BandRun.start();
        band.pressKey(KEY_CAMERA);
        BandRun.idle();
        // No queued activity start means the key press launched no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
