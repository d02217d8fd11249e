/*
 * Seeds band data, runs a pull from the home tab and checks today's steps, sleep, heart rate and
 * blood pressure on the home and cards tabs. It then shares the card and changes the step and
 * sleep goals on the me tab. Views fetched early, v and c, are read again after the tab switches,
 * so the goal percentages show the new goals on the same fragments.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static host.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.NumberPicker;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.main.AppDataShareActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.wangjie.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import host.Screens;

/** The home tabs: today's figures from the records a pull synced from the band, and the me tab's goals reflected there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    // last evening's sleep (4 h deep, 1 h awake) and this day's first two minutes (the band hands over what lies before now)
    static final String DATA = "sleep,-1 19:00,240,5\nsleep,-1 23:00,60,35\nsteps,0 00:00,1200\n"
            + "heart,0 00:00,64\nheart,0 00:01,92\nbp,0 00:01,121,79\n";

    @Test
    public void pullSyncsTodaysFiguresAndGoalsFollowTheMeTab() throws Exception {
        ScreenRun.fresh(DATA);
        MainActivity main = start();
        // The pull is started only once the running data flag for the initialization command reads
        // true.
        Screens.waitFor(() -> "true".equals(runningData("smartwristband2.initializationCommand")), WAIT);
        Fragment home = tab(main, R.id.main_tab_home, "main");
        View v = home.getView();

        pull(main);
        next(main);
        // The figures arrive after the pull, so they are waited for rather than read at once.
        Screens.waitFor(() -> text(v, R.id.blood_text).equals("121/79"), WAIT);
        // 240 + 60 minutes of sleep shows as 05:00.
        Screens.waitFor(() -> text(v, R.id.sleep_time).equals("05:00"), WAIT);
        // 62% fits 5 h of an 8 h goal (62.5, cut to 62); after the goal becomes 6 h, the same 5 h
        // gives 83.3, shown as 83.
        assertEquals("62%", text(v, R.id.sleep_rate));
        assertEquals("92", text(v, R.id.max_heart_text));
        assertEquals("92", text(v, R.id.heart_text));
        // 1200 steps of a 4000-step goal is 30%.
        assertEquals(str(R.string.main_person_day_gola) + "30%", text(v, R.id.step_text_goal));
        // the band's model, known once it connected, has heart and blood pressure pages
        assertEquals(View.VISIBLE, v.findViewById(R.id.blood_relativeLayout).getVisibility());
        Screens.shot(main, "home-steps");

        Fragment cards = tab(main, R.id.main_tab_cards, "card");
        View c = cards.getView();
        assertEquals("1200", text(c, R.id.tvValue));
        assertEquals("4000", text(c, R.id.tvGoalValue));
        // 1200 steps at 45 cm is 0.54 km; 0.54 * 60 kg * 1.036 = 33.566, shown as 33.57.
        assertEquals("33.57", text(c, R.id.tvValue21));
        assertEquals("0.54", text(c, R.id.tvValue22));
        Screens.shot(main, "home-cards");
        click(c.findViewById(R.id.ivShare));
        AppDataShareActivity share = next(main);
        assertEquals("1200", text(share, R.id.step_text));
        assertEquals("0.54", text(share, R.id.distance_text));
        // the share sheet gets the card as the share screen wrote it
        click(share, R.id.facebook_share);
        File card = new File(SysUtils.createSDCardDir("/smartwristband2/share"), "share.jpg");
        assertArrayEquals(Files.readAllBytes(card.toPath()), sharedImage(started(share)));

        // the me tab: step goal 6000, sleep goal 6 h
        View me = tab(main, R.id.main_tab_me, "person").getView();
        click(me.findViewById(R.id.set_step_goal_layout));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) dialog.findViewById(R.id.wheel_view_wv)).setSeletion((6000 - 2000) / 100);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        click(me.findViewById(R.id.set_sleep_goal_layout));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.set_hour)).setValue(6);
        ((NumberPicker) dialog.findViewById(R.id.set_min)).setValue(0);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("6000", text(me, R.id.set_step_goal));

        tab(main, R.id.main_tab_cards, "card");
        // c is the cards view kept from earlier, and after the switch back it shows the new goal.
        assertEquals("6000", text(c, R.id.tvGoalValue));
        tab(main, R.id.main_tab_home, "main");
        // 1200 steps of the new 6000-step goal is 20%.
        Screens.waitFor(() -> text(v, R.id.step_text_goal).endsWith(" 20%"), WAIT);
        Screens.waitFor(() -> text(v, R.id.sleep_rate).equals("83%"), WAIT);
    }
}
