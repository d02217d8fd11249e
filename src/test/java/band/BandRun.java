package band;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.SplashActivity;
import com.lanratra.ibraceletplus.smartwristband2.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

import host.Backend;
import host.Screens;

/** What the band tests share: a fresh phone with the band stand-in near, the app run as a user runs it. */
final class BandRun {

    /**
     * Static helpers only.
     */
    private BandRun() {
    }

    /** An empty app, the backend, the band installed with the given data (null: the data file) and, if bound, paired before. */
    static Band fresh(String data, boolean bound) throws IOException {
        // The backend runs before the phone is set up, so the app finds it from the first screen
        // on.
        Backend.start();
        // a returning user: the splash goes straight to the main screen
        return Screens.freshPhone(data, false, bound);
    }

    /** The launcher screen, its delay, then the main screen. */
    static MainActivity start() {
        SplashActivity splash = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // 1500 ms cover the splash delay before it opens the main screen.
        idleFor(1500);
        MainActivity main = Screens.next(splash);
        idle();
        return main;
    }

    /** Lets the main looper run; screens that finished are closed, as the system closes them. */
    static void idle() {
        Screens.idle();
        // Finished screens are closed here, so isFinishing checks and the next Screens.next see
        // what the system would leave.
        Screens.closeFinished();
    }

    static void idleFor(long millis) {
        Screens.idleFor(millis);
        Screens.closeFinished();
    }

    /** Pulls the home tab down, as a user asks for a sync, and opens the sync screen it starts. */
    static SyncDataActivity pullToSync(MainActivity main) {
        Screens.pull(main);
        return Screens.next(main);
    }

    /** The Back key, pressed and let go. */
    static void back(Activity activity) {
        // Both events are sent, since the activity acts on Back when the key is let go.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static String runningData(String key) {
        // "" when the key was never written.
        return IBraceletplusSQLiteHelper.getRunningData(null, key, "");
    }

    /** The first column of the first row of a query on the app's database (-1: no row). */
    static long query(String sql, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // rawQuery binds strings only, so numbers are passed as text.
            strings[i] = String.valueOf(args[i]);
        }
        try (Cursor c = IBraceletplusSQLiteHelper.getInstance().rawQuery(sql, strings)) {
            // -1 marks a missing row, so it stays apart from a row holding 0.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A row of a settings table (its rows sit between divider lines) tapped. */
    static void row(Activity activity, int tableId, int index) {
        ((ViewGroup) activity.findViewById(tableId)).getChildAt(index * 2).performClick();
        // Lets the screen the tap opens settle before the caller looks.
        idle();
    }

    /** A view of the alert dialog shown last. */
    @SuppressWarnings("unchecked")
    static <T extends View> T inDialog(int id) {
        // This is the latest dialog of any kind, so call it right after the tap that opens it.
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
        // setValue would not tell the listener. setValueInternal with true does, as a swipe does.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value),
                ClassParameter.from(boolean.class, true));
    }
}
