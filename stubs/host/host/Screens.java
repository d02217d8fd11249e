/*
 * Part of the Robolectric host that stands in for a phone: sets up a fresh phone, opens and closes the screens
 * an intent names, lets the main looper run, waits for work on plain threads, and saves what a screen shows as
 * a PNG in target/screens/.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import band.Band;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Screens {

    /** How long to wait for what a screen does after work on another thread (an HTTP call, say). */
    public static final long WAIT = 15000;
    private static final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();

    private Screens() {
    }

    /**
     * A fresh phone: an empty app database and media store, the band stand-in near with the given data (null: the data file) and,
     * if bound, paired before; the splash leads to login on a first start, else to the main screen.
     */
    public static Band freshPhone(String bandData, boolean firstStart, boolean bound) {
        ReflectionHelpers.setStaticField(IBraceletplusSQLiteHelper.class, "db", null);
        MainActivity.FirstStartAppByDevice = true;
        screens.clear();
        Band band = bandData == null ? Band.install() : Band.install(bandData);
        PhoneMediaStore.install();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", firstStart).commit();
        new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
        if (bound) {
            IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        }
        return band;
    }

    /** Opens the activity the intent names, as the system would, through onResume. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            screens.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity this one started; waits for it, as it may start it after an HTTP call. */
    public static Intent started(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, WAIT);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Follows the next activity this one started. */
    public static <T extends Activity> T next(Activity from) {
        return open(started(from));
    }

    /** Ends a screen the way the system does after it finished. */
    public static void close(Activity activity) {
        screens.remove(activity).pause().stop().destroy();
        idle();
    }

    /** Closes the screens that finished, as the system closes them. */
    public static void closeFinished() {
        for (Map.Entry<Activity, ActivityController<?>> e : new ArrayList<>(screens.entrySet())) {
            if (e.getKey().isFinishing()) {
                screens.remove(e.getKey());
                e.getValue().pause().stop().destroy();
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper run until the condition holds (work on other threads finishes on its own time). */
    public static void waitFor(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Pulls the home tab down, as a user asks for a sync. */
    public static void pull(MainActivity main) {
        View pull = main.findViewById(R.id.PullScrollView);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 460; y += 100) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
    }

    /**
     * The GPS screens tick once a second by posting their started (and by then finished) Thread again as a Runnable.
     * Android's Thread still runs its Runnable then; the host JVM's has dropped it. So, once the started Thread has
     * posted its first tick (else it would post the new one too: two ticks a second), the screen gets an unstarted
     * Thread over the same Runnable, and the next tick is posted with it.
     */
    public static void keepTicking(Activity screen) throws InterruptedException {
        ((Thread) ReflectionHelpers.getField(screen, "calcDataThread")).join();
        Thread tick = new Thread((Runnable) ReflectionHelpers.getField(screen, "scaningBand"));
        ReflectionHelpers.setField(screen, "calcDataThread", tick);
        new Handler(Looper.getMainLooper()).postDelayed(tick, 1000);
    }

    /** Draws the activity's window into target/screens/NAME.png and returns the file. */
    public static File shot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
