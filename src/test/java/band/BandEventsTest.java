package band;

import static com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.NLService;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.newui.AppShowNotificationActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.HelpRecordActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.HelpRecordMapActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.Screens;

/** What happens on the phone and on the band reaches the other side: notifications, calls, SMS, reminders, SOS, camera key, the link itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandEventsTest {

    /**
     * smsPdu's header carries this number too, so changing it means changing those bytes.
     */
    static final String NUMBER = "+15551234567";

    /** A notification as the system hands it to the app's listener. */
    static StatusBarNotification posted(String pkg, CharSequence title, String text) {
        // "chat" is a notification channel id, which Notification.Builder needs from API 26.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** What the band shows of one kind of message: "title|body". */
    static List<String> shown(Band band, int kind) {
        List<String> shown = new ArrayList<>();
        for (Band.Message m : band.messages) {
            // Only messages of the kind asked for, in the order the band received them.
            if (m.kind == kind) {
                // An empty body shows as "title|", as for a ringing call.
                shown.add(m.title + "|" + m.body);
            }
        }
        return shown;
    }

    /** An SMS as the network delivers it: a GSM deliver PDU from NUMBER, the text in UCS-2. */
    static byte[] smsPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UCS-2 takes two bytes a character: "Running late" gives 24 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Twenty header bytes; the last is the body length in bytes as a single byte, so the text
        // must stay within 127 characters.
        pdu.write(new byte[] { 0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x08,
                0x42, 0x60, 0x51, 0x21, 0x00, 0x00, 0x00, (byte) body.length }, 0, 20);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    @Test
    public void notificationsCallsAndSmsInTheBackground() throws Exception {
        Band band = BandRun.fresh(null, true);
        Context app = RuntimeEnvironment.getApplication();
        // Marks NLService as an enabled notification listener in the system settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        MainActivity main = BandRun.start();
        main.findViewById(R.id.menu_notifications).performClick();
        AppShowNotificationActivity apps = Screens.next(main);
        ListView list = (ListView) apps.findViewById(R.id.lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the com.whatsapp switch is flipped, through its row's view holder; the Ben
            // message below must then not reach the band.
            if (((TextView) row.findViewById(R.id.packageName)).getText().toString().equals("com.whatsapp")) {
                ((CompoundButton) ReflectionHelpers.getField(row.getTag(), "MsgSwitchButton")).performClick();
            }
        }
        apps.finish();
        BandRun.idle();
        // the app goes to the background: silence mode on, the band still hears everything
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        BandRun.idle();

        // Built directly, and its methods are called as the system would call them.
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        listener.onNotificationPosted(posted("com.tencent.mm", "Anna", "Lunch at one?"));
        listener.onNotificationPosted(posted("com.whatsapp", "Ben", "Switched off"));
        BandRun.idle();
        // The com.tencent.mm message goes through; the com.whatsapp one is held back by its
        // switch.
        assertEquals("[Anna|Lunch at one?]", shown(band, MESSAGE_APP).toString());
        // a title in bold type reaches the band as its text
        SpannableString bold = new SpannableString("Cara");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        listener.onNotificationPosted(posted("com.tencent.mm", bold, "See you"));
        BandRun.idle();
        assertEquals("[Anna|Lunch at one?, Cara|See you]", shown(band, MESSAGE_APP).toString());

        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        BandRun.idle();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing names the caller; the band shows the number with an empty body.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        BandRun.idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
        BandRun.idle();
        assertEquals("[" + NUMBER + "|]", shown(band, MESSAGE_CALL_RINGING).toString());
        // answered: the phone names no number then; the band (a three-state one) hears of it all the same
        assertEquals(1, shown(band, MESSAGE_CALL_OFFHOOK).size());

        // "3gpp" has the platform read the pdus as GSM.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { smsPdu("Running late") })
                .putExtra("format", "3gpp"));
        BandRun.idle();
        assertEquals("[" + NUMBER + "|Running late]", shown(band, MESSAGE_SMS).toString());
    }

    /** A reminder of the day stored for this minute plus the given ones; the time of the minute given. */
    static Calendar reminders(int minutes, String name) throws InterruptedException {
        // Within the last 5 seconds of a minute, waits into the next, so the minute cannot turn
        // between storing and checking.
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(6000);
        }
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        // Whole minutes: the alarm is expected exactly at the minute's start.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        IBraceletplusSQLiteHelper.insertCalendarAlarmData(null, minutes, 1, name, new SimpleDateFormat("yyyy-MM-dd").format(at.getTime()),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0, REMINDER_ALARM_TYPE, BandRulesTest.MAC, "");
        return at;
    }

    @Test
    public void remindersOfTheDayReachTheBandOnTime() throws Exception {
        // the reminders below fall on this day
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) >= 57) {
            // Checked each second until 23:57 to 23:59 has passed, so now plus 2 minutes stays on
            // this day.
            Thread.sleep(1000);
        }
        Band band = BandRun.fresh(null, true);
        Calendar later = reminders(2, "Pills");
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the app's start sets the alarm for the next reminder of the day
        BandRun.start();
        // Only the later reminder exists yet, so it is the one scheduled.
        assertEquals(later.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // the alarm of this minute's reminder goes off: the band shows it, the next alarm stays set
        reminders(0, "Dentist");
        // The broadcast the reminder alarm sends, sent by hand.
        app.sendBroadcast(new Intent("smartwristband2.ACTION_REMINDER_CMD"));
        BandRun.idle();
        assertEquals("[Dentist|]", shown(band, MESSAGE_REMINDER).toString());
        // Firing this minute's reminder leaves the later alarm in place.
        assertEquals(later.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void sosKeyGivesAHelpRecordWithItsMap() throws Exception {
        Band band = BandRun.fresh(null, true);
        IBraceletplusSQLiteHelper.insertEmergencyContact(null, "", BandRulesTest.MAC, 1, "Anna", NUMBER);
        // where the phone was last found
        IBraceletplusSQLiteHelper.addRunningData(null, "latitude", "22.5431");
        IBraceletplusSQLiteHelper.addRunningData(null, "longitude", "114.0579");
        MainActivity main = BandRun.start();
        // The SOS press stores a help record naming the emergency contact and the last position.
        band.pressKey(KEY_SOS);
        BandRun.idle();

        main.findViewById(R.id.menu_help_record).performClick();
        HelpRecordActivity records = Screens.next(main);
        ListView list = (ListView) records.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna needs help!", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("Position: 22.5431,114.0579", ((TextView) row.findViewById(R.id.lat_lon_text)).getText().toString());
        row.findViewById(R.id.map_text).performClick();
        HelpRecordMapActivity map = Screens.next(records);
        // The map's centre is read by reflection and must equal the record's position.
        LatLng centre = ReflectionHelpers.getField(((MapView) map.findViewById(R.id.bmapView)).getMap(), "center");
        assertEquals(22.5431, centre.latitude, 1e-9);
        assertEquals(114.0579, centre.longitude, 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraKeyOpensTheCameraThenTakesAPicture() throws Exception {
        Band band = BandRun.fresh(null, true);
        // the back camera sits a quarter turn off the screen, and the phone is held sideways
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Granted so the camera screen can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        MainActivity main = BandRun.start();
        band.pressKey(KEY_CAMERA);
        BandRun.idle();
        // The first key press only opens the camera screen; the second takes the picture.
        CameraActivity camera = Screens.next(main);
        // the window gives the preview its surface
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.svCameraPreview);
        // Robolectric makes no real surface, so the callbacks are called by hand to start the
        // preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        band.pressKey(KEY_CAMERA);
        BandRun.idle();
        File[] pictures = camera.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);
        // the picture is stored upright
        Camera device = ReflectionHelpers.getField(camera.getFragment(), "camera");
        // Back camera at 90 and display at 90: (90 - 90 + 360) % 360 = 0.
        assertEquals(0, ((ShadowCamera.ShadowParameters) Shadow.extract(device.getParameters())).getRotation());
        // the phone's gallery lists it, and the screen says where it was saved
        Cursor gallery = camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        assertTrue(gallery.moveToFirst() && new File(gallery.getString(0)).length() > 0);
        // The toast names the saved file's path.
        assertEquals(camera.getString(R.string.screens_camera_saved, pictures[0].getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkKeptUntilTheAppIsLeft() throws Exception {
        Band band = BandRun.fresh(null, true);
        MainActivity main = BandRun.start();
        // out of range the link drops; back in range the service connects again on its own
        band.setInRange(false);
        BandRun.idle();
        assertEquals("0", BandRun.runningData("cur_ble_state"));
        band.setInRange(true);
        // 11 seconds is enough for the service's reconnect.
        BandRun.idleFor(11000);
        assertEquals("2", BandRun.runningData("cur_ble_state"));

        // the main screen closed with Back stops the service; the notification listener brings the band back
        BandRun.back(main);
        BandRun.idle();
        assertEquals("0", BandRun.runningData("cur_ble_state"));
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        // Removing a notification is enough to start the service again and reconnect.
        listener.onNotificationRemoved(posted("com.tencent.mm", "Anna", "Lunch at one?"));
        BandRun.idle();
        assertEquals("2", BandRun.runningData("cur_ble_state"));

        // the me tab's exit entry: its steps up to System.exit (which would end this test's JVM)
        main = BandRun.start();
        // The steps run in the exit entry's order; with P_EXIT_APP set, the listener call below
        // must not bring the service back.
        IBraceletplusSQLiteHelper.addRunningData(null, "P_EXIT_APP", "true");
        main.startLocation(false);
        IBraceletplusSQLiteHelper.addRunningData(null, "ble_disconnect_mode", "true");
        main.finishService();
        main.finish();
        // 30 seconds lets any delayed reconnect run; none may happen.
        BandRun.idleFor(30000);
        assertEquals("0", BandRun.runningData("cur_ble_state"));
        assertNull(ShadowServices.get(BluetoothLeService.class));
        // after an exit the listener leaves the band alone
        Robolectric.buildService(NLService.class).create().get().onNotificationRemoved(posted("com.tencent.mm", "Anna", "Bye"));
        // Another 30 seconds after the listener call, the service is still gone.
        BandRun.idleFor(30000);
        assertNull(ShadowServices.get(BluetoothLeService.class));
        assertEquals("0", BandRun.runningData("cur_ble_state"));
        // Nothing was sent to the band at all.
        assertTrue(band.messages.isEmpty());
    }
}
