package band;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.SplashActivity;
import com.lanratra.ibraceletplus.smartwristband2.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Backend;
import host.Screens;

/** What the band tests share: a fresh phone with the band stand-in near, the app run as a user runs it. */
final class BandRun {

    private static final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();

    private BandRun() {
    }

    /** An empty app, the backend, the band installed with the given data (null: the data file) and, if bound, paired before. */
    static Band fresh(String data, boolean bound) throws IOException {
        ReflectionHelpers.setStaticField(IBraceletplusSQLiteHelper.class, "db", null);
        MainActivity.FirstStartAppByDevice = true;
        screens.clear();
        Backend.start();
        Band band = data == null ? Band.install() : Band.install(data);
        Context app = RuntimeEnvironment.getApplication();
        // a returning user: the splash goes straight to the main screen
        app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
        new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
        if (bound) {
            IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        }
        return band;
    }

    /** The launcher screen, its delay, then the main screen. */
    static MainActivity start() {
        SplashActivity splash = open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        idleFor(1500);
        MainActivity main = next(splash);
        idle();
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup();
            screens.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
        return open(intent);
    }

    /** Lets the main looper run; screens that finished are closed, as the system closes them. */
    static void idle() {
        Screens.idle();
        closeFinished();
    }

    static void idleFor(long millis) {
        Screens.idleFor(millis);
        closeFinished();
    }

    private static void closeFinished() {
        for (Map.Entry<Activity, ActivityController<?>> e : new ArrayList<>(screens.entrySet())) {
            if (e.getKey().isFinishing()) {
                screens.remove(e.getKey());
                e.getValue().pause().stop().destroy();
            }
        }
        Screens.idle();
    }

    /** Pulls the home tab down, as a user asks for a sync, and opens the sync screen it starts. */
    static SyncDataActivity pullToSync(MainActivity main) {
        View pull = main.findViewById(R.id.PullScrollView);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 460; y += 100) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
        return next(main);
    }

    /** The Back key, pressed and let go. */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static String runningData(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(null, key, "");
    }

    /** The first column of the first row of a query on the app's database (-1: no row). */
    static long query(String sql, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        try (Cursor c = IBraceletplusSQLiteHelper.getInstance().rawQuery(sql, strings)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A row of a settings table (its rows sit between divider lines) tapped. */
    static void row(Activity activity, int tableId, int index) {
        ((ViewGroup) activity.findViewById(tableId)).getChildAt(index * 2).performClick();
        idle();
    }

    /** A view of the alert dialog shown last. */
    @SuppressWarnings("unchecked")
    static <T extends View> T inDialog(int id) {
        return (T) ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    /** A button of the alert dialog shown last, pressed. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A picker turned to a value, as a user's swipe leaves it there: its listener hears of it. */
    static void pick(NumberPicker picker, int value) {
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value),
                ClassParameter.from(boolean.class, true));
    }
}
