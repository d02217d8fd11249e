/*
 * The start of the app inside the Robolectric host (run with `mvn -B -Pstart test`): starts the backend and
 * band stand-ins, launches the manifest's launcher activity as a phone would, lets the splash delay pass, and
 * walks the screens a user reaches first, saving a PNG of each in target/screens/.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import band.Band;

import com.lanratra.ibraceletplus.smartwristband2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static final int[] TABS = {R.id.main_tab_home, R.id.main_tab_cards, R.id.main_tab_sport,
            R.id.main_tab_gps, R.id.main_tab_moments, R.id.main_tab_me};
    static final int[] MENU = {R.id.menu_connect_device, R.id.menu_wizard, R.id.menu_alarms,
            R.id.menu_screen_time, R.id.menu_aaronli, R.id.menu_notifications, R.id.menu_heart_interval,
            R.id.menu_help_record, R.id.menu_gps_select, R.id.menu_ota};

    /** The launcher intent the manifest declares, as the home screen sends it. */
    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest declares no launcher activity", intent);
        return intent;
    }

    /** Launches the app and follows the splash to the screen it leads to. */
    public static Activity launch(String shotPrefix) {
        Activity splash = Screens.open(launcher());
        Screens.shot(splash, shotPrefix + "-splash");
        Screens.idleFor(1100);
        return Screens.next(splash);
    }

    @Test
    public void start() throws Exception {
        Backend.start();
        Band.install();
        PhoneMediaStore.install();

        Activity login = launch("01");
        Screens.shot(login, "02-login");

        Activity main = launch("03");
        assertEquals("MainActivity", main.getClass().getSimpleName());
        Screens.shot(main, "04-main");
        for (int i = 0; i < TABS.length; i++) {
            main.findViewById(TABS[i]).performClick();
            Screens.idle();
            Screens.shot(main, "05-tab-" + i);
        }
        main.findViewById(R.id.main_title_menu).performClick();
        Screens.idle();
        Screens.shot(main, "06-menu");
        for (int i = 0; i < MENU.length; i++) {
            View entry = main.findViewById(MENU[i]);
            entry.performClick();
            Screens.idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull("menu entry " + i + " started nothing", intent);
            Activity screen = Screens.open(intent);
            Screens.shot(screen, "07-menu-" + i + "-" + screen.getClass().getSimpleName());
            screen.finish();
            Screens.idle();
        }
    }
}
